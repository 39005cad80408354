/*
 * Writes one Sync request that resets every given folder by sending SyncKey 0 with its Class and
 * CollectionId. The loop emits one Collection per folder in list order and calls writeOptions
 * inside it. writeOptions does nothing here; version subclasses override it to add an Options
 * element. A failure while writing is logged and the body becomes null.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Sync with SyncKey 0 for every folder given: the server forgets their sync state and hands out
 * new first keys.
 */
public class ASRequestClearSync extends ActiveSyncRequestBaseGZIP
{
	/**
	 * Folders to reset. An empty list produces a Sync with an empty Collections element.
	 */
	protected ArrayList<Folder> mFolderList;

	public ASRequestClearSync(String BaseURL, ArrayList<Folder> FolderList, String User, String Domain)
	{
		super((byte) 0, BaseURL, User, Domain);
		mFolderList = FolderList;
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
			ser.setCodePage((byte) 0);
			ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
			ser.startTag(CodePages.AirSync.Collections.ordinal(), true);
			for (Folder fld : mFolderList)
			{
				// Sets the AirSync page again for each collection, since a subclass's writeOptions
				// may switch to another page.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Collection.ordinal(), true);
				// Notes folders send no Class element; every other folder sends its type string.
				if (!fld.isNotesFolder())
				{
					ser.startTag(CodePages.AirSync.Class.ordinal(), true);
					ser.text(fld.getASFolderTypeString());
					ser.endTag();
				}
				ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
				ser.text("0");
				ser.endTag();
				ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
				ser.text(fld.ASFolderID);
				ser.endTag();
				writeOptions(ser, fld);
				ser.endTag();
			}
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming clear sync request", e);
		}
		return null;
	}

	/**
	 * Hook called after CollectionId, inside the open Collection; at this level it writes nothing.
	 */
	protected void writeOptions(WBXMLSerializer ser, Folder fld) throws IOException
	{
	}
}
