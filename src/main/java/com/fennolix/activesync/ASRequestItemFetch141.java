/*
 * 14.1 item fetch: the 12.1 options followed by RightsManagementSupport 1.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 14.1: also asks for the rights management license.
 */
public class ASRequestItemFetch141 extends ASRequestItemFetch121
{
	public ASRequestItemFetch141(String BaseURL, String User, String Domain, MailMessage msg, boolean bTextMode, BaseServiceProvider bsp)
	{
		super(BaseURL, User, Domain, msg, bTextMode, bsp);
	}

	@Override
	protected void writeOptions(WBXMLSerializer ser) throws IOException
	{
		super.writeOptions(ser);
		// Unlike the Sync-based 14.1 fetch, this adds the rights element for every item. It is
		// written after the body preference, inside Options.
		ser.setCodePage((byte) 24);
		ser.startTag(CodePages.RightsManagement.RightsManagementSupport.ordinal(), true);
		ser.text("1");
		ser.endTag();
	}
}
