/*
 * Builds the fixed Settings body that asks for rights management information, with Get as an empty
 * element inside RightsManagementInformation; no field changes it, and a serializing failure gives
 * null after logging.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * Settings RightsManagementInformation Get: the server's rights management templates.
 */
public class ASRequestRightsManagement extends ActiveSyncRequestBase
{
	public ASRequestRightsManagement(String BaseURL, String User, String Domain)
	{
		super((byte) 17, BaseURL, User, Domain);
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
			ser.setCodePage((byte) 18);
			ser.startTag(CodePages.Settings.Settings.ordinal(), true);
			ser.startTag(CodePages.Settings.RightsManagementInformation.ordinal(), true);
			// Started with false and given no text, Get is the empty request element. endDocument
			// follows with Settings and RightsManagementInformation still open.
			ser.startTag(CodePages.Settings.Get.ordinal(), false);
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming rights management request", e);
		}
		return null;
	}
}
