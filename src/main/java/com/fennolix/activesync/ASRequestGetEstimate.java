/*
 * Serializes a GetItemEstimate request for a list of folders, giving each the same filter and
 * SyncKey the later Sync will use. getRequestBody writes one Collection per folder and leaves its
 * contents to writeCollection, which the 14.x subclass replaces with its own layout. The static
 * writeSyncKey and writeFilterType are shared by both layouts. Writing errors are logged and give
 * a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * GetItemEstimate for the folders about to be synced, with the same filters as the Sync (12.x
 * layout).
 */
public class ASRequestGetEstimate extends ActiveSyncRequestBase
{
	protected ArrayList<Folder> mFolderList;

	public ASRequestGetEstimate(String BaseURL, BaseServiceProvider bsp, ArrayList<Folder> FolderList, String User, String Domain)
	{
		super((byte) 14, BaseURL, User, Domain);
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
			ser.setCodePage((byte) 6);
			ser.startTag(CodePages.GetItemEstimate.GetItemEstimate.ordinal(), true);
			ser.startTag(CodePages.GetItemEstimate.Collections.ordinal(), true);
			for (Folder fld : mFolderList)
			{
				// writeCollection ends on the AirSync page, so the GetItemEstimate page is set
				// again before each Collection tag.
				ser.setCodePageIfChanged((byte) 6);
				ser.startTag(CodePages.GetItemEstimate.Collection.ordinal(), true);
				writeCollection(ser, fld);
				ser.endTag();
			}
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming GetItemEstimate request", e);
		}
		return null;
	}

	/**
	 * 12.x order: Class (except for notes folders), CollectionId, then FilterType and SyncKey from
	 * the AirSync page.
	 */
	protected void writeCollection(WBXMLSerializer ser, Folder fld) throws IOException
	{
		if (!fld.isNotesFolder())
		{
			ser.startTag(CodePages.GetItemEstimate.Class.ordinal(), true);
			ser.text(fld.getASFolderTypeString());
			ser.endTag();
		}
		ser.startTag(CodePages.GetItemEstimate.CollectionId.ordinal(), true);
		ser.text(fld.ASFolderID);
		ser.endTag();
		// FilterType and SyncKey are AirSync tags, so the page changes for them. It is still
		// changed when the method returns.
		ser.setCodePage((byte) 0);
		writeFilterType(ser, fld);
		writeSyncKey(ser, fld);
	}

	protected static void writeSyncKey(WBXMLSerializer ser, Folder fld) throws IOException
	{
		ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
		// A folder without a key asks for the estimate with key 0.
		ser.text(fld.ASSyncKey != null ? fld.ASSyncKey : "0");
		ser.endTag();
	}

	/** The Sync's filter: mail by the history setting (drafts all), calendar by its own. */
	protected static void writeFilterType(WBXMLSerializer ser, Folder fld) throws IOException
	{
		String type = fld.getASFolderTypeString();
		String filter = null;
		// Example: a non-draft mail folder with EmailHistorySetting 3 writes FilterType 3. The
		// default drafts folder writes 0 whatever the setting is.
		if (type.equalsIgnoreCase("Email"))
			filter = fld.isDefaultDrafts() ? "0" : "" + ASRequestSync.EmailHistorySetting;
		else if (type.equalsIgnoreCase("Calendar"))
			filter = "" + ASRequestSync.CalendarHistorySetting;
		// Folder types other than mail and calendar get no FilterType element at all.
		if (filter != null)
		{
			ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
			ser.text(filter);
			ser.endTag();
		}
	}
}
