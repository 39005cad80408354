/*
 * Serializes a Search against the GAL store for one query string with a fixed result range. The
 * request is written in one pass using only the Search page. Any writing error is logged and
 * produces a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;

/**
 * Search of the global address list for a name or address prefix; at most 100 entries.
 */
public class ASRequestGAL extends ActiveSyncRequestBase
{
	String mTerm;

	public ASRequestGAL(String BaseURL, String Term, String User, String Domain)
	{
		super((byte) 16, BaseURL, User, Domain);
		mTerm = Term;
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
			ser.setCodePage((byte) 15);
			ser.startTag(CodePages.Search.Search.ordinal(), true);
			ser.startTag(CodePages.Search.Store.ordinal(), true);
			ser.startTag(CodePages.Search.Name.ordinal(), true);
			ser.text("GAL");
			ser.endTag();
			ser.startTag(CodePages.Search.Query.ordinal(), true);
			// The term is sent as given, with no trimming or escaping here.
			ser.text(mTerm);
			ser.endTag();
			ser.startTag(CodePages.Search.Options.ordinal(), true);
			ser.startTag(CodePages.Search.Range.ordinal(), true);
			// The range is inclusive at both ends, so 0 to 99 asks for the first 100 matches.
			// Range, Options, Store and Search are still open when endDocument is called.
			ser.text("0-99");
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming GAL search request", e);
		}
		return null;
	}
}
