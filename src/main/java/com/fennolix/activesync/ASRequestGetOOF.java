/*
 * Serializes a Settings request that reads the out-of-office state. getRequestBody writes Settings
 * and Oof, then calls writeGet for the Get element; the 12.1 subclass overrides writeGet to add a
 * body type. Writing errors are logged and give a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Settings Oof Get; ASResponseSettings fills the OofSettings from the answer.
 */
public class ASRequestGetOOF extends ActiveSyncRequestBase
{
	OofSettings mOOF = null;

	public ASRequestGetOOF(String BaseURL, OofSettings oof, String User, String Domain)
	{
		super((byte) 17, BaseURL, User, Domain);
		mOOF = oof;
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
			ser.startTag(CodePages.Settings.Oof.ordinal(), true);
			writeGet(ser);
			// Oof and Settings are still open when endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming Get OOF request", e);
		}
		return null;
	}

	protected void writeGet(WBXMLSerializer ser) throws IOException
	{
		// The false flag goes with a Get that has no children and no endTag. The 12.1 form instead
		// opens Get with true and nests BodyType.
		ser.startTag(CodePages.Settings.Get.ordinal(), false);
	}
}
