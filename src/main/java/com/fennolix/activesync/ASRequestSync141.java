/*
 * For 14.1 mail folders, adds RightsManagementSupport 1 after the mail body preferences, and only
 * while EnableIRM is set.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 14.1 Sync: mail also comes with its rights management license when IRM is enabled.
 */
public class ASRequestSync141 extends ASRequestSync140
{
	public ASRequestSync141(String BaseURL, ArrayList<Folder> FolderList, BaseServiceProvider bsp, ArrayList<DBBase> changeQueue,
			String User, String Domain, boolean bTextMode)
	{
		super(BaseURL, FolderList, bsp, changeQueue, User, Domain, bTextMode);
	}

	@Override
	protected void writeEmailOptions(WBXMLSerializer ser) throws IOException
	{
		if (!EnableIRM)
			return;
		// The page is left at 24; writeSyncOptions sets page 0 again before closing Options.
		ser.setCodePage((byte) 24);
		ser.startTag(CodePages.RightsManagement.RightsManagementSupport.ordinal(), true);
		ser.text("1");
		ser.endTag();
	}
}
