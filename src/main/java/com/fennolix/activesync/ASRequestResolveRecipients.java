/*
 * Builds a ResolveRecipients body with one To per address, followed by Options. The Options can
 * ask for each recipient's certificate and, when a start date is set, for availability over a span
 * of days from it. getRequestBody logs and returns null if anything in the try throws, including a
 * null recipient list.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ResolveRecipients for a list of addresses, asking for their certificates (bCerts) and, when a
 * start date is given, their merged free/busy over nDays from it.
 */
public class ASRequestResolveRecipients extends ActiveSyncRequestBase
{
	ArrayList<String> mRecipients;
	Date mStart;
	int mDays;
	boolean mbCerts;

	public ASRequestResolveRecipients(String BaseURL, ArrayList<String> Recipients, String User, String Domain, Date Start, int nDays, boolean bCerts)
	{
		super((byte) 21, BaseURL, User, Domain);
		mRecipients = Recipients;
		mStart = Start;
		mDays = nDays;
		mbCerts = bCerts;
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
			ser.setCodePage((byte) 10);
			ser.startTag(CodePages.ResolveRecipients.ResolveRecipients.ordinal(), true);
			// Recipients are written in list order. Duplicates are sent as they are, and an empty
			// list gives no To at all.
			for (String to : mRecipients)
			{
				ser.startTag(CodePages.ResolveRecipients.To.ordinal(), true);
				ser.text(to);
				ser.endTag();
			}
			ser.startTag(CodePages.ResolveRecipients.Options.ordinal(), true);
			// With bCerts false no certificate options are sent. If mStart is also null, Options
			// is written with no children.
			if (mbCerts)
			{
				// 2: the full certificate
				ser.startTag(CodePages.ResolveRecipients.CertificateRetrieval.ordinal(), true);
				ser.text("2");
				ser.endTag();
				ser.startTag(CodePages.ResolveRecipients.MaxCertificates.ordinal(), true);
				ser.text("1");
				ser.endTag();
			}
			if (mStart != null)
			{
				// The pattern writes milliseconds as a literal .000 and the zone is forced to UTC,
				// so the times sent are UTC to whole seconds.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US);
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				ser.startTag(CodePages.ResolveRecipients.Availability.ordinal(), true);
				ser.startTag(CodePages.ResolveRecipients.StartTime.ordinal(), true);
				ser.text(fmt.format(mStart));
				ser.endTag();
				ser.startTag(CodePages.ResolveRecipients.EndTime.ordinal(), true);
				// The end is mDays whole days after the start: for nDays 7 that is 7 × 86,400,000
				// = 604,800,000 ms. The long literal keeps the product from overflowing int.
				ser.text(fmt.format(new Date(mStart.getTime() + mDays * 86400000L)));
				ser.endTag();
				ser.endTag();
			}
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming ResolveRecipients request", e);
		}
		return null;
	}
}
