/*
 * 12.1 form of the out-of-office read, whose Get element carries BodyType Text.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;

/**
 * 12.1 asks for the replies as plain text, the form the settings screen edits.
 */
public class ASRequestGetOOF121 extends ASRequestGetOOF
{
	public ASRequestGetOOF121(String BaseURL, OofSettings oof, String User, String Domain)
	{
		super(BaseURL, oof, User, Domain);
	}

	@Override
	protected void writeGet(WBXMLSerializer ser) throws IOException
	{
		// Opened with true because it has a child, and closed here, leaving only Oof and Settings
		// open.
		ser.startTag(CodePages.Settings.Get.ordinal(), true);
		ser.startTag(CodePages.Settings.BodyType.ordinal(), true);
		ser.text("Text");
		ser.endTag();
		ser.endTag();
	}
}
