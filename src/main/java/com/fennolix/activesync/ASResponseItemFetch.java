/*
 * Applies an ItemOperations fetch answer to a mail. Each value under Fetch/Properties, attachments
 * and rights data included, goes through applyMailProperty by its relative path. When Fetch closes
 * with status 1, finishMessage sets the attachment list and unpacks an S/MIME body, and the
 * message is saved through the shared service provider. finishMessage and applyMailProperty are
 * static with package access and take the message and attachment list as arguments.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.core.JamesParser;
import com.fennolix.activesync.core.MIMEReader;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ItemOperations answer to a fetch by LongId: the whole body and attachments of the mail given
 * (a search result) are applied to it and it is saved.
 */
public class ASResponseItemFetch extends ActiveSyncResponseBase
{
	private static final String PROPS = "ItemOperations/Response/Fetch/Properties/";
	/**
	 * Static and shared by all instances. While it is null, a fetch is parsed but never saved.
	 */
	protected static BaseServiceProvider mServiceProvider = null;
	MailMessage mMessage;
	private ArrayList<AttachmentInfo> mAttachments = new ArrayList<AttachmentInfo>();
	private String mStatus = null;

	public ASResponseItemFetch(MailMessage msg)
	{
		mMessage = msg;
	}

	public static void setServiceProvider(BaseServiceProvider bsp)
	{
		mServiceProvider = bsp;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 20);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("ItemOperations/Response/Fetch/Status"))
		{
			// The status comes before the properties, so this reset happens before any
			// Body/Truncated that sets the size again.
			mStatus = sstring.trim();
			// the fetch is whole unless the server says otherwise
			mMessage.TruncatedBodySize = 0;
		}
		else if (currentStack.startsWith(PROPS))
			applyMailProperty(mMessage, mAttachments, currentStack.substring(PROPS.length()), sstring);
	}

	@Override
	protected void processEndTag(String currentStack, StringBuilder sbProgress)
	{
		// Acts once, at the close of Fetch, and only for status 1 with a service provider set.
		if (!currentStack.equals("ItemOperations/Response/Fetch") || !"1".equals(mStatus) || mServiceProvider == null)
			return;
		MIMEReader mime = finishMessage(mMessage, mAttachments);
		mServiceProvider.saveMessage(mMessage, "Exchange Mail");
		// Only an S/MIME body gives a parsed MIME. Its parts are saved as attachments, and the
		// message is then saved again.
		if (mime != null)
		{
			mime.saveAttachments(mMessage, true);
			mMessage.save(mServiceProvider.getDatabase(), "");
		}
	}

	/**
	 * Sets the attachment list and, for an S/MIME body (type 4), replaces the MIME by its
	 * readable part; returns the parsed MIME whose parts are to be saved, else null.
	 */
	static MIMEReader finishMessage(MailMessage msg, ArrayList<AttachmentInfo> atts)
	{
		// An empty list leaves the message's attachment count and list unchanged.
		if (atts.size() > 0)
		{
			msg.AttachmentCount = atts.size();
			msg.AttachmentList = AttachmentInfo.makeAttachmentString(atts);
		}
		if (!"SMIME".equals(msg.BodyFormat) || msg.Body == null)
			return null;
		// If JamesParser gives null, a MIMEReader is built from the raw body instead.
		MIMEReader mime = JamesParser.parse(msg.Body);
		if (mime == null)
			mime = new MIMEReader(msg.Body);
		StringBuilder sbType = new StringBuilder();
		String body = mime.extractEML(sbType);
		msg.setBody(body == null ? "Unable to extract email body" : body);
		// extractEML reports the content type of the part in sbType. Only text/html makes the body
		// HTML; anything else makes it Text.
		msg.BodyFormat = sbType.toString().equalsIgnoreCase("text/html") ? "HTML" : "Text";
		msg.MessageFlags |= 0x80;
		msg.setSMIMEUpdated(false);
		return mime;
	}

	/** Applies one mail property, named by its path below Properties (or ApplicationData). */
	static void applyMailProperty(MailMessage msg, ArrayList<AttachmentInfo> atts, String name, String value)
	{
		try
		{
			// Names are paths relative to Properties, such as Body/Data. A subject wrapped in =?
			// and ?= is decoded as a MIME header. Body/Type 4 becomes SMIME, 2 becomes HTML and
			// anything else Text, and any Body/Truncated other than "0" sets TruncatedBodySize to
			// 1. The offsets 23 and 24 are the lengths of "Attachments/Attachment/" and
			// "RightsManagementLicense/", so only the rest of the path is passed on. Unknown names
			// are ignored.
			if (name.equals("To"))
				msg.StrTo = Addressee.canonicalizeAddressList(value);
			else if (name.equals("CC"))
				msg.StrCC = Addressee.canonicalizeAddressList(value);
			else if (name.equals("From"))
				msg.StrFrom = Addressee.canonicalizeAddressList(value);
			else if (name.equals("ReplyTo"))
				msg.ReplyTo = Addressee.canonicalizeAddressList(value);
			else if (name.equals("Subject"))
				msg.Subject = value.startsWith("=?") && value.endsWith("?=") ? StoopidHelpers.decodeMIMEHeader(value) : value;
			else if (name.equals("DateReceived"))
				msg.ReceivedOn = ExchangeDateFormats.parseDate(value);
			else if (name.equals("Read"))
				msg.IsSeen = value.equals("1");
			else if (name.equals("Importance"))
				msg.Importance = Integer.parseInt(value.trim());
			else if (name.equals("Body/Type"))
				msg.BodyFormat = value.equals("4") ? "SMIME" : value.equals("2") ? "HTML" : "Text";
			else if (name.equals("Body/Data"))
			{
				// The new text replaces the old body. For S/MIME it stays raw MIME until
				// finishMessage unpacks it.
				msg.setBody(value);
				msg.setSMIMEUpdated(false);
			}
			else if (name.equals("Body/Truncated"))
				msg.TruncatedBodySize = value.equals("0") ? 0 : 1;
			else if (name.equals("Body/EstimatedDataSize"))
				msg.Size = Integer.parseInt(value.trim());
			else if (name.startsWith("Attachments/Attachment/"))
				applyAttachmentProperty(atts, name.substring(23), value);
			else if (name.startsWith("RightsManagementLicense/"))
				applyRightsProperty(msg, name.substring(24), value);
		}
		catch (Exception e)
		{
			// A bad value, such as a non-numeric Importance or size, skips only this property, and
			// parsing of the rest goes on.
			CallLogger.Log("Skipping mail property " + name + ": " + e.getMessage());
		}
	}

	// A field already set on the last attachment starts the next one.
	private static void applyAttachmentProperty(ArrayList<AttachmentInfo> atts, String name, String value)
	{
		// Fields go to the last attachment in the list, which starts out empty.
		AttachmentInfo ai = atts.size() > 0 ? atts.get(atts.size() - 1) : null;
		// FileReference and AttName both set the id; EstimatedDataSize and AttSize both set the
		// size.
		boolean bName = name.equals("DisplayName"), bRef = name.equals("FileReference") || name.equals("AttName");
		boolean bSize = name.equals("EstimatedDataSize") || name.equals("AttSize"), bCid = name.equals("ContentId");
		// Any other attachment field is ignored and never starts an entry.
		if (!bName && !bRef && !bSize && !bCid)
			return;
		// Example: DisplayName a, FileReference r1, DisplayName b gives two entries, a with r1 and
		// then b. A Size of -1 counts as not yet set.
		if (ai == null || (bName && ai.AttachmentName != null) || (bRef && ai.AttachmentID != null) || (bSize && ai.Size != -1)
				|| (bCid && ai.ContentID != null))
		{
			ai = new AttachmentInfo();
			atts.add(ai);
		}
		if (bName)
			ai.setAttachmentName(value);
		else if (bRef)
			ai.AttachmentID = value;
		else if (bSize)
			ai.Size = Integer.parseInt(value.trim());
		else
			ai.ContentID = value;
	}

	private static void applyRightsProperty(MailMessage msg, String name, String value)
	{
		// b is used only by the permission flags, each true for "1" and false for anything else.
		boolean b = value.equals("1");
		// ContentOwner and the template fields are kept as text. A ContentExpiryDate beginning
		// with 9999 is stored as null instead of being parsed as a date.
		if (name.equals("Owner"))
			msg.setIRMOwner(b);
		else if (name.equals("ContentOwner"))
			msg.IRMOwner = value;
		else if (name.equals("TemplateID"))
			msg.IRMTemplateID = value;
		else if (name.equals("TemplateName"))
			msg.IRMTemplateName = value;
		else if (name.equals("TemplateDescription"))
			msg.IRMTemplateDesc = value;
		else if (name.equals("ContentExpiryDate"))
			msg.IRMContentExpires = value.startsWith("9999") ? null : ExchangeDateFormats.parseDate(value);
		else if (name.equals("EditAllowed"))
			msg.setIRMEdit(b);
		else if (name.equals("ReplyAllowed"))
			msg.setIRMReply(b);
		else if (name.equals("ReplyAllAllowed"))
			msg.setIRMReplyAll(b);
		else if (name.equals("ForwardAllowed"))
			msg.setIRMForward(b);
		else if (name.equals("ModifyRecipientsAllowed"))
			msg.setIRMModRecipients(b);
		else if (name.equals("ExtractAllowed"))
			msg.setIRMExtract(b);
		else if (name.equals("PrintAllowed"))
			msg.setIRMPrint(b);
		else if (name.equals("ExportAllowed"))
			msg.setIRMExport(b);
		else if (name.equals("ProgrammaticAccessAllowed"))
			msg.setIRMProgAccess(b);
	}
}
