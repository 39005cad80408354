/*
 * Builds a Search body for the Mailbox store: an And query of class Email, an optional folder id,
 * the free text term and, for a known history code, a lower bound on DateReceived. Options follow,
 * asking for results 0-99. Subclasses add more Options children through writeOptions, which
 * getRequestBody calls last while Options is still open on page 15. Any exception ends in a log
 * entry and a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Free text search of one mail folder (and its subfolders when recursive). historyCode is the
 * mail FilterType: 1 one day, 2 three days, 3 a week, 4 two weeks, 5 a month, else no limit.
 */
public class ASRequestSearch extends ActiveSyncRequestBase
{
	/**
	 * Indexed by history code. Entry 0 is never read, because code 0 writes no date bound.
	 */
	private static final int[] HISTORY_DAYS = { 0, 1, 3, 7, 14, 31 };
	String mTerm;
	String mFolderId;
	boolean mbRecursive;
	int mHistoryCode;

	public ASRequestSearch(String BaseURL, String Term, String FolderId, boolean bRecursive, int HistoryCode, String User, String Domain)
	{
		super((byte) 16, BaseURL, User, Domain);
		mTerm = Term;
		mFolderId = FolderId;
		mbRecursive = bRecursive;
		mHistoryCode = HistoryCode;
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
			ser.text("Mailbox");
			ser.endTag();
			ser.startTag(CodePages.Search.Query.ordinal(), true);
			ser.startTag(CodePages.Search.And.ordinal(), true);
			ser.setCodePage((byte) 0);
			ser.startTag(CodePages.AirSync.Class.ordinal(), true);
			ser.text("Email");
			ser.endTag();
			// A null or empty folder id writes no CollectionId, leaving only the class, text and
			// date conditions in the And.
			if (!StoopidHelpers.isNullOrEmpty(mFolderId))
			{
				ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
				ser.text(mFolderId);
				ser.endTag();
			}
			ser.setCodePage((byte) 15);
			ser.startTag(CodePages.Search.FreeText.ordinal(), true);
			ser.text(mTerm);
			ser.endTag();
			// Codes outside 1-5 skip the bound. For code 3 the bound is now minus 7 × 86,400,000
			// ms, that is, mail received within the last week, formatted in UTC.
			if (mHistoryCode > 0 && mHistoryCode < HISTORY_DAYS.length)
			{
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US);
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ser.startTag(CodePages.Search.GreaterThan.ordinal(), true);
				ser.setCodePage((byte) 2);
				// DateReceived belongs to the Email page 2 and is an empty element naming the
				// property that Value is compared with. The page returns to 15 for Value.
				ser.startTag(CodePages.Email.DateReceived.ordinal(), false);
				ser.setCodePage((byte) 15);
				ser.startTag(CodePages.Search.Value.ordinal(), true);
				ser.text(fmt.format(new Date(System.currentTimeMillis() - HISTORY_DAYS[mHistoryCode] * 86400000L)));
				ser.endTag();
				ser.endTag();
			}
			// These close And and then Query, in that order, so Options becomes a sibling of Query
			// under Search.
			ser.endTag();
			ser.endTag();
			ser.startTag(CodePages.Search.Options.ordinal(), true);
			ser.startTag(CodePages.Search.Range.ordinal(), true);
			ser.text("0-99");
			ser.endTag();
			if (mbRecursive)
				ser.startTag(CodePages.Search.DeepTraversal.ordinal(), false);
			// RebuildResults is always sent as an empty element, DeepTraversal only for a
			// recursive search.
			ser.startTag(CodePages.Search.RebuildResults.ordinal(), false);
			writeOptions(ser);
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming search request", e);
		}
		return null;
	}

	/** Further Search/Options children of later versions. */
	protected void writeOptions(WBXMLSerializer ser) throws IOException
	{
	}
}
