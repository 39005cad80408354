/*
 * 12.1 variant of the single-item fetch. Its options are only an AirSyncBase BodyPreference, and
 * no MIME settings are written.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 12.1 fetch: a body preference without truncation, HTML for mail unless in text mode.
 */
public class ASRequestFetchMessage121 extends ASRequestFetchMessage
{
	public ASRequestFetchMessage121(String BaseURL, String User, String Domain, String ServerId, Folder fld, boolean bTextMode, BaseServiceProvider bsp)
	{
		super(BaseURL, User, Domain, ServerId, fld, bTextMode, bsp);
	}

	@Override
	protected void writeFetchOptions(WBXMLSerializer ser, boolean bEmail) throws IOException
	{
		// Written for every folder type, not only mail, and left on the AirSyncBase page for the
		// caller to reset.
		ser.setCodePage((byte) 17);
		ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
		ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
		// Mail outside text mode gets Type 2. Mail in text mode, and every other folder type, gets
		// Type 1.
		ser.text(bEmail && !bForceTextMode ? "2" : "1");
		ser.endTag();
		ser.endTag();
	}
}
