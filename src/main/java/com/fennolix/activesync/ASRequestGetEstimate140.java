/*
 * 14.x layout of each GetItemEstimate collection. SyncKey is written on the AirSync page and
 * CollectionId on the estimate page. Then comes an AirSync Options element holding the class and
 * filter.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 14.x layout: SyncKey and CollectionId, then the class (SMS outbox only) and filter in Options.
 */
public class ASRequestGetEstimate140 extends ASRequestGetEstimate
{
	public ASRequestGetEstimate140(String BaseURL, BaseServiceProvider bsp, ArrayList<Folder> FolderList, String User, String Domain)
	{
		super(BaseURL, bsp, FolderList, User, Domain);
	}

	@Override
	protected void writeCollection(WBXMLSerializer ser, Folder fld) throws IOException
	{
		// Each page switch must come before the tags of its page. The method ends on AirSync, and
		// the caller's loop restores the estimate page.
		ser.setCodePage((byte) 0);
		writeSyncKey(ser, fld);
		ser.setCodePage((byte) 6);
		ser.startTag(CodePages.GetItemEstimate.CollectionId.ordinal(), true);
		ser.text(fld.ASFolderID);
		ser.endTag();
		ser.setCodePage((byte) 0);
		ser.startTag(CodePages.AirSync.Options.ordinal(), true);
		// Only a folder whose ASFolderType is "6" names a class. Other folders send Options with
		// just the filter, or empty.
		if ("6".equals(fld.ASFolderType))
		{
			ser.startTag(CodePages.AirSync.Class.ordinal(), true);
			ser.text("SMS");
			ser.endTag();
		}
		writeFilterType(ser, fld);
		ser.endTag();
	}
}
