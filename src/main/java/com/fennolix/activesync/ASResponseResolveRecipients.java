/*
 * Builds one FreeBusyData per Response of a ResolveRecipients answer. The To text starts a
 * response and clears the values of the previous one, and processEndTag appends the entry when the
 * Response element closes.
 */
package com.fennolix.activesync;

import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ResolveRecipients answer: one FreeBusyData per address asked (To) is appended to the caller's
 * list, with the merged free/busy and certificate of its first recipient.
 */
public class ASResponseResolveRecipients extends ActiveSyncResponseBase
{
	/**
	 * Owned by the caller and filled in place; when null, nothing is appended.
	 */
	ArrayList<FreeBusyData> mResults;
	private String mTo = null;
	private String mFreeBusy = null;
	private String mCert = null;

	public ASResponseResolveRecipients(ArrayList<FreeBusyData> results)
	{
		mResults = results;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 10);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("ResolveRecipients/Response/To"))
		{
			// A new To resets free/busy and certificate, so values never carry over from one
			// address to the next.
			mTo = sstring;
			mFreeBusy = null;
			mCert = null;
		}
		else if (currentStack.endsWith("/Recipient/Availability/MergedFreeBusy") && mFreeBusy == null)
			mFreeBusy = sstring;
		else if (currentStack.endsWith("/Recipient/Certificates/Certificate") && mCert == null)
			mCert = sstring;
	}

	@Override
	protected void processEndTag(String currentStack, StringBuilder sbProgress)
	{
		if (currentStack.equals("ResolveRecipients/Response") && mTo != null && mResults != null)
		{
			mResults.add(new FreeBusyData(mTo, null, null, 0, mFreeBusy, mCert));
			// Cleared so that a Response without its own To adds no entry.
			mTo = null;
		}
	}
}
