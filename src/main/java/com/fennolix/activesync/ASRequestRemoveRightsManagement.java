/*
 * Builds the WBXML body of an ItemOperations Fetch for one stored mail, found by its folder and
 * server id. The Fetch carries the empty RemoveRightsManagementProtection flag and asks in its
 * Options for rights management data. getRequestBody returns the bytes, or null after logging when
 * serializing throws.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * ItemOperations Fetch of a protected mail asking the server to remove its rights management
 * protection.
 */
public class ASRequestRemoveRightsManagement extends ActiveSyncRequestBase
{
	/**
	 * Read only by getRequestBody. Its FolderID and MessageID become the CollectionId and ServerId
	 * of the fetch, so both should be filled before the body is built.
	 */
	MailMessage mMessage;

	public ASRequestRemoveRightsManagement(String BaseURL, String User, String Domain, MailMessage msg)
	{
		super((byte) 19, BaseURL, User, Domain);
		mMessage = msg;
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
			// CollectionId and ServerId belong to the AirSync page 0, so the page leaves
			// ItemOperations page 20 for them.
			ser.setCodePage((byte) 0);
			ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
			ser.text(mMessage.FolderID);
			ser.endTag();
			ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
			ser.text(mMessage.MessageID);
			ser.endTag();
			ser.setCodePage((byte) 24);
			// Started with false and given no text or endTag, it stands as an empty flag inside
			// Fetch. The page then returns to 20 for Options, which is still a child of Fetch.
			ser.startTag(CodePages.RightsManagement.RemoveRightsManagementProtection.ordinal(), false);
			ser.setCodePage((byte) 20);
			ser.startTag(CodePages.ItemOperations.Options.ordinal(), true);
			ser.setCodePage((byte) 24);
			ser.startTag(CodePages.RightsManagement.RightsManagementSupport.ordinal(), true);
			ser.text("1");
			// No endTag comes before endDocument, so RightsManagementSupport, Options, Fetch and
			// ItemOperations are all still open at this point.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming remove rights request", e);
		}
		return null;
	}
}
