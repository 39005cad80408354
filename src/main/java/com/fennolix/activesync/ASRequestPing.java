/*
 * Serializes a Ping request from a heartbeat in seconds and a list of folders to watch. Each
 * folder is written as its Id and Class, in list order, and the heartbeat is sent as decimal text.
 * Writing errors are logged and give a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Ping: the server holds the request until one of the folders changes or the heartbeat ends.
 */
public class ASRequestPing extends ActiveSyncRequestBase
{
	protected ArrayList<Folder> mFolders;
	/**
	 * Heartbeat in seconds, sent unchanged; the constructor does not clamp it.
	 */
	protected int mHeartbeat;

	public ASRequestPing(String BaseURL, ArrayList<Folder> folders, int heartbeatSecs, String User, String Domain)
	{
		super((byte) 18, BaseURL, User, Domain);
		mFolders = folders;
		mHeartbeat = heartbeatSecs;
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
			ser.setCodePage((byte) 13);
			ser.startTag(CodePages.Ping.Ping.ordinal(), true);
			ser.startTag(CodePages.Ping.HeartbeatInterval.ordinal(), true);
			ser.text("" + mHeartbeat);
			ser.endTag();
			// An empty folder list still writes an empty Folders element.
			ser.startTag(CodePages.Ping.Folders.ordinal(), true);
			for (Folder f : mFolders)
			{
				ser.startTag(CodePages.Ping.Folder.ordinal(), true);
				ser.startTag(CodePages.Ping.Id.ordinal(), true);
				ser.text(f.ASFolderID);
				ser.endTag();
				// Class is written for every folder, notes folders included, unlike the Sync
				// requests, which skip it for them.
				ser.startTag(CodePages.Ping.Class.ordinal(), true);
				ser.text(f.getASFolderTypeString());
				ser.endTag();
				ser.endTag();
			}
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming Ping request", e);
		}
		return null;
	}
}
