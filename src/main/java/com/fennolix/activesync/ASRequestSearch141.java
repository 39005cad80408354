/*
 * Adds RightsManagementSupport 1 to the search Options, after the body preference written by
 * ASRequestSearch121.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 14.1 mailbox search: also asks for the rights management license of protected results.
 */
public class ASRequestSearch141 extends ASRequestSearch121
{
	public ASRequestSearch141(String BaseURL, String Term, String FolderId, boolean bRecursive, int HistoryCode, String User, String Domain)
	{
		super(BaseURL, Term, FolderId, bRecursive, HistoryCode, User, Domain);
	}

	@Override
	protected void writeOptions(WBXMLSerializer ser) throws IOException
	{
		// The body preference is written first, on page 17, before the switch to the
		// RightsManagement page 24.
		super.writeOptions(ser);
		ser.setCodePage((byte) 24);
		ser.startTag(CodePages.RightsManagement.RightsManagementSupport.ordinal(), true);
		ser.text("1");
		ser.endTag();
	}
}
