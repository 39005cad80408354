/*
 * Reads a Settings answer element by element. The status and the first SMTP address go to fields,
 * paths under RightsManagementInformation go to processRightsNode, and Oof Get paths go to
 * processOOFNode, which fills the OofSettings passed in. mAudience carries state between the
 * OofMessage children, so their order in the answer matters.
 */
package com.fennolix.activesync;

import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.RMTemplate;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Settings answer: fills the OofSettings given (Oof Get), collects the rights management
 * templates and the user's SMTP address.
 */
public class ASResponseSettings extends ActiveSyncResponseBase
{
	public String mStatus = null;
	public String mSmtpAddress = null;
	/**
	 * Stays null when the answer has no templates element.
	 */
	public ArrayList<RMTemplate> mRightsTemplates = null;
	public boolean bRightsManagementDisabled = false;
	/**
	 * May be null; Oof paths are then ignored.
	 */
	protected OofSettings mOOF;
	// audience of the OofMessage being read: 1 internal, 2 external
	private int mAudience = 0;

	public ASResponseSettings(OofSettings oof)
	{
		mOOF = oof;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 18);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("Settings/Status"))
			mStatus = sstring;
		else if (currentStack.contains("/UserInformation/Get/") && currentStack.endsWith("EmailAddresses/SmtpAddress") && mSmtpAddress == null)
			mSmtpAddress = sstring;
		else if (currentStack.startsWith("Settings/RightsManagementInformation/"))
			processRightsNode(currentStack, sstring);
		else if (currentStack.startsWith("Settings/Oof/Get/") && mOOF != null)
			processOOFNode(currentStack, sstring);
	}

	private void processRightsNode(String currentStack, String sstring)
	{
		// Any status other than "1" marks rights management as disabled.
		if (currentStack.endsWith("RightsManagementInformation/Status"))
			bRightsManagementDisabled = !sstring.equals("1");
		if (currentStack.contains("/RightsManagementTemplates") && mRightsTemplates == null)
			mRightsTemplates = new ArrayList<RMTemplate>();
		// A TemplateID starts a new template. Name and description go to the last one started, so
		// they are dropped if they come before any TemplateID.
		if (currentStack.endsWith("RightsManagementTemplate/TemplateID"))
		{
			RMTemplate t = new RMTemplate();
			t.IRMTemplateID = sstring;
			mRightsTemplates.add(t);
		}
		else if (mRightsTemplates != null && mRightsTemplates.size() > 0)
		{
			RMTemplate t = mRightsTemplates.get(mRightsTemplates.size() - 1);
			if (currentStack.endsWith("RightsManagementTemplate/TemplateName"))
				t.IRMTemplateName = sstring;
			else if (currentStack.endsWith("RightsManagementTemplate/TemplateDescription"))
				t.IRMTemplateDesc = sstring;
		}
	}

	private void processOOFNode(String currentStack, String sstring)
	{
		// "1" means enabled, "2" scheduled, and any other value disabled.
		if (currentStack.endsWith("/OofState"))
			mOOF.mState = sstring.equals("1") ? OofSettings.OOFSTATE.ENABLED
					: sstring.equals("2") ? OofSettings.OOFSTATE.SCHEDULED : OofSettings.OOFSTATE.DISABLED;
		else if (currentStack.endsWith("Get/StartTime"))
			mOOF.OOFStart = ExchangeDateFormats.parseDate(sstring);
		else if (currentStack.endsWith("Get/EndTime"))
			mOOF.OOFEnd = ExchangeDateFormats.parseDate(sstring);
		else if (currentStack.endsWith("OofMessage/AppliesToInternal"))
			mAudience = 1;
		else if (currentStack.endsWith("OofMessage/AppliesToExternalKnown") || currentStack.endsWith("OofMessage/AppliesToExternalUnknown"))
			mAudience = 2;
		else if (currentStack.endsWith("OofMessage/Enabled") && sstring.equals("1"))
		{
			// Enabled only counts after an AppliesTo element has set the audience; with audience 0
			// it is ignored.
			if (mAudience == 1)
				mOOF.bInternalOOFSpecified = true;
			else if (mAudience == 2)
				mOOF.bExternalOOFSpecified = true;
		}
		else if (currentStack.endsWith("OofMessage/ReplyMessage"))
		{
			// A later internal message replaces an earlier one. The external text keeps the first
			// non-empty one, since known and unknown external both map to audience 2.
			if (mAudience == 1)
				mOOF.InternalOOF = sstring;
			else if (mAudience == 2 && (mOOF.ExternalOOF == null || mOOF.ExternalOOF.length() == 0))
				mOOF.ExternalOOF = sstring;
		}
	}
}
