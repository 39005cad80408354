/*
 * Version 12.1 form of the folder reset. It adds an Options element to each collection asking for
 * a plain-text body (BodyPreference Type 1).
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 12.1: each collection also states its body preference (plain text) for the new sync state.
 */
public class ASRequestClearSync121 extends ASRequestClearSync
{
	public ASRequestClearSync121(String BaseURL, ArrayList<Folder> FolderList, String User, String Domain)
	{
		super(BaseURL, FolderList, User, Domain);
	}

	@Override
	protected void writeOptions(WBXMLSerializer ser, Folder fld) throws IOException
	{
		ser.startTag(CodePages.AirSync.Options.ordinal(), true);
		// BodyPreference belongs to AirSyncBase, so the page changes for it. It goes back to
		// AirSync before Options is closed, which leaves the caller on the page it expects.
		ser.setCodePage((byte) 17);
		ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
		ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
		ser.text("1");
		ser.endTag();
		ser.endTag();
		ser.setCodePage((byte) 0);
		ser.endTag();
	}
}
