/*
 * Serializes an ItemOperations Fetch of one Mailbox item, identified by the message's MessageID
 * sent as a Search LongId. The Options element is always opened and writeOptions fills it. Here
 * writeOptions writes nothing, so the base request asks for no particular body form. Writing
 * errors are logged and give a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * ItemOperations Fetch of a search result by its LongId (kept as the message id); the answer goes
 * to ASResponseItemFetch for that message.
 */
public class ASRequestItemFetch extends ActiveSyncRequestBaseGZIP
{
	protected MailMessage mMessage;
	/**
	 * Read by subclasses, which pick a plain-text body when it is set.
	 */
	protected boolean bForceTextMode;

	public ASRequestItemFetch(String BaseURL, String User, String Domain, MailMessage msg, boolean bTextMode, BaseServiceProvider bsp)
	{
		super((byte) 19, BaseURL, User, Domain);
		mMessage = msg;
		bForceTextMode = bTextMode;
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
			ser.setCodePage((byte) 20);
			ser.startTag(CodePages.ItemOperations.ItemOperations.ordinal(), true);
			ser.startTag(CodePages.ItemOperations.Fetch.ordinal(), true);
			ser.startTag(CodePages.ItemOperations.Store.ordinal(), true);
			ser.text("Mailbox");
			ser.endTag();
			// LongId is a Search tag, so the page switches for it and back again for Options.
			ser.setCodePage((byte) 15);
			ser.startTag(CodePages.Search.LongId.ordinal(), true);
			ser.text(mMessage.MessageID);
			ser.endTag();
			ser.setCodePage((byte) 20);
			ser.startTag(CodePages.ItemOperations.Options.ordinal(), true);
			writeOptions(ser);
			// Options, Fetch and ItemOperations are still open when endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming item fetch request", e);
		}
		return null;
	}

	protected void writeOptions(WBXMLSerializer ser) throws IOException
	{
	}
}
