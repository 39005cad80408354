/*
 * Builds the WBXML body of an ItemOperations Fetch that names one attachment by FileReference in
 * the Mailbox store. The Options element asks for rights management support. getRequestBody writes
 * the whole document into a byte buffer in one pass and returns it. Any exception while writing is
 * logged and turns into a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * ItemOperations Fetch of one attachment by its FileReference, with rights management support so
 * the server also serves attachments of protected mail.
 */
public class ASRequestAttachmentFetch140 extends ActiveSyncRequestBaseGZIP
{
	/**
	 * FileReference text, written as given with no escaping or checks here.
	 */
	String mAttachmentId;

	public ASRequestAttachmentFetch140(String BaseURL, String User, String Domain, MailMessage msg, String AttachmentId, BaseServiceProvider bsp)
	{
		super((byte) 19, BaseURL, User, Domain);
		mAttachmentId = AttachmentId;
	}

	@Override
	public byte[] getRequestBody()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer ser = new WBXMLSerializer();
		try
		{
			ser.setOutput(bos, "UTF-8");
			ser.startDocument(null, false);
			// Each page switch must come before the tags of that page. The body moves across three
			// pages and returns to the ItemOperations page for Options.
			ser.setCodePage((byte) 20);
			ser.startTag(CodePages.ItemOperations.ItemOperations.ordinal(), true);
			ser.startTag(CodePages.ItemOperations.Fetch.ordinal(), true);
			ser.startTag(CodePages.ItemOperations.Store.ordinal(), true);
			ser.text("Mailbox");
			ser.endTag();
			ser.setCodePage((byte) 17);
			ser.startTag(CodePages.AirSyncBase.FileReference.ordinal(), true);
			ser.text(mAttachmentId);
			ser.endTag();
			ser.setCodePage((byte) 20);
			ser.startTag(CodePages.ItemOperations.Options.ordinal(), true);
			ser.setCodePage((byte) 24);
			ser.startTag(CodePages.RightsManagement.RightsManagementSupport.ordinal(), true);
			ser.text("1");
			// Options, RightsManagementSupport, Fetch and ItemOperations are still open when
			// endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming attachment fetch request", e);
		}
		return null;
	}
}
