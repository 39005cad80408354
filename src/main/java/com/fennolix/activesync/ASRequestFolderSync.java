/*
 * Serializes a FolderSync request that carries only a SyncKey. Writing errors are logged and give
 * a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * FolderSync: the folder hierarchy changes since SyncKey ("0" for all of it).
 */
public class ASRequestFolderSync extends ActiveSyncRequestBase
{
	protected String mSyncKey;

	public ASRequestFolderSync(String BaseURL, String SyncKey, String User, String Domain)
	{
		super((byte) 9, BaseURL, User, Domain);
		// A null or empty key means no hierarchy state is held, so it becomes "0" and the whole
		// hierarchy is requested.
		mSyncKey = StoopidHelpers.isNullOrEmpty(SyncKey) ? "0" : SyncKey;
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
			ser.setCodePage((byte) 7);
			ser.startTag(CodePages.FolderHierarchy.FolderSync.ordinal(), true);
			ser.startTag(CodePages.FolderHierarchy.SyncKey.ordinal(), true);
			ser.text(mSyncKey);
			// SyncKey and FolderSync are still open when endDocument is called.
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming FolderSync request", e);
		}
		return null;
	}
}
