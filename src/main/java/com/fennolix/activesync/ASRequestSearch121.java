/*
 * Extends the mailbox search by adding a BodyPreference of type 2 to the search Options, so
 * results come with an HTML body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 12.1 mailbox search: results come with their body (HTML) so they can be shown at once.
 */
public class ASRequestSearch121 extends ASRequestSearch
{
	public ASRequestSearch121(String BaseURL, String Term, String FolderId, boolean bRecursive, int HistoryCode, String User, String Domain)
	{
		super(BaseURL, Term, FolderId, bRecursive, HistoryCode, User, Domain);
	}

	@Override
	protected void writeOptions(WBXMLSerializer ser) throws IOException
	{
		// The page is left at AirSyncBase 17 on return. getRequestBody calls endDocument next, and
		// ASRequestSearch141 switches pages itself before adding more.
		ser.setCodePage((byte) 17);
		ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
		ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
		ser.text("2");
		ser.endTag();
		ser.endTag();
	}
}
