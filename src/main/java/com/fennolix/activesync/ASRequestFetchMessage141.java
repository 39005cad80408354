/*
 * 14.1 variant of the single-item fetch. It keeps the 12.1 body preference and, for mail folders
 * only, adds RightsManagementSupport 1.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 14.1 fetch: mail also comes with its rights management license.
 */
public class ASRequestFetchMessage141 extends ASRequestFetchMessage121
{
	public ASRequestFetchMessage141(String BaseURL, String User, String Domain, String ServerId, Folder fld, boolean bTextMode, BaseServiceProvider bsp)
	{
		super(BaseURL, User, Domain, ServerId, fld, bTextMode, bsp);
	}

	@Override
	protected void writeFetchOptions(WBXMLSerializer ser, boolean bEmail) throws IOException
	{
		// The body preference comes first and the rights element follows it inside Options.
		// Non-mail folders stop after the body preference.
		super.writeFetchOptions(ser, bEmail);
		if (!bEmail)
			return;
		// Leaves the serializer on the rights management page; writeRequest switches back to
		// AirSync before closing Options.
		ser.setCodePage((byte) 24);
		ser.startTag(CodePages.RightsManagement.RightsManagementSupport.ordinal(), true);
		ser.text("1");
		ser.endTag();
	}
}
