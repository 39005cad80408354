/*
 * Holds one mail's decoded headers, its bodies and its attachment bytes. It is filled either by
 * JamesParser through the protected constructor and fields, or by the public constructor's
 * line-based split. extractEML and getHeader serve display, and saveAttachments gives each
 * attachment the id MIME plus its index, which both names its cache file and appears in the
 * attachment list, so the two stay matched by position. updateMeetingRequestIfOne does not use the
 * instance and works only on the iCalendar text it is given.
 */
package com.fennolix.activesync.core;

import com.fennolix.crypto.ICryptor;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.component.VEvent;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;

/**
 * A mail read from its MIME text: decoded headers, the text and HTML bodies and the attachments.
 * JamesParser fills it from a full parse; this constructor is the fallback for MIME that parser
 * refuses, and takes the headers and everything after them as a plain text body.
 */
public class MIMEReader
{
	/**
	 * Keys are lower-cased header names and values are already decoded, so lookups ignore case.
	 */
	protected Hashtable<String, String> mHeaders = new Hashtable<String, String>();
	protected String mHtml = null;
	protected String mText = null;
	protected ArrayList<Part> mAttachments = new ArrayList<Part>();

	/**
	 * When JamesParser fills a Part, name is never null and contentId is set only if a Content-ID
	 * header exists.
	 */
	protected static class Part
	{
		String name;
		String contentId;
		byte[] data;
	}

	protected MIMEReader()
	{
	}

	public MIMEReader(String rawMime)
	{
		if (rawMime == null)
			return;
		// CRLF is normalised first so that a single "\n\n" search finds the boundary between
		// headers and body.
		String s = rawMime.replace("\r\n", "\n");
		int end = s.indexOf("\n\n");
		// Without a blank line the whole text is taken as headers and mText stays null.
		String hdrs = end < 0 ? s : s.substring(0, end);
		// Folded lines are joined before the split. Example: "Subject: a\n\tb" becomes "Subject: a
		// b".
		for (String line : hdrs.replaceAll("\n[ \t]+", " ").split("\n"))
		{
			int colon = line.indexOf(':');
			// A line with no colon, or with a colon at position 0, is skipped.
			if (colon > 0)
				addHeader(line.substring(0, colon), line.substring(colon + 1).trim());
		}
		if (end >= 0)
			mText = s.substring(end + 2);
	}

	protected void addHeader(String name, String value)
	{
		// The first occurrence wins; a later duplicate is dropped whatever its letter case.
		if (!mHeaders.containsKey(name.toLowerCase()))
			mHeaders.put(name.toLowerCase(), DecoderUtil.decodeEncodedWords(value, DecodeMonitor.SILENT));
	}

	/** The body to show: HTML when there is one, else text; its type is appended to outType. */
	public String extractEML(StringBuilder outType)
	{
		// outType is left unchanged when both bodies are null.
		if (mHtml != null)
		{
			outType.append("text/html");
			return mHtml;
		}
		if (mText != null)
			outType.append("text/plain");
		return mText;
	}

	/** The decoded value of a header such as "from" or "subject", null when absent. */
	public String getHeader(String name)
	{
		return mHeaders.get(name.toLowerCase());
	}

	/**
	 * Writes the attachments to the message's attachment cache (encrypted when policy asks) and,
	 * with bInsertIntoDB, makes them the message's attachment list ("id\tname\tsize[\tcid]" lines).
	 */
	public void saveAttachments(MailMessage msg, boolean bInsertIntoDB)
	{
		if (mAttachments.size() == 0)
			return;
		if (bInsertIntoDB)
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mAttachments.size(); i++)
			{
				Part p = mAttachments.get(i);
				// Example line: "MIME0\treport.pdf\t2048\timg1@host". The ids match the file names
				// written below.
				sb.append(i == 0 ? "" : "\n").append("MIME" + i).append('\t').append(p.name).append('\t').append(p.data.length);
				if (p.contentId != null)
					sb.append('\t').append(p.contentId);
			}
			msg.AttachmentList = sb.toString();
			msg.AttachmentCount = mAttachments.size();
			msg.UpdateAttachmentInfoList();
		}
		// The files are written even when bInsertIntoDB is false.
		BaseServiceProvider bsp = new BaseServiceProvider();
		for (int i = 0; i < mAttachments.size(); i++)
		{
			String spath = bsp.makeAttachmentPath(msg, "MIME" + i);
			try
			{
				File fl = new File(SecurityConfig.getRealAttachmentName(spath, false));
				fl.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(fl);
				byte[] data = mAttachments.get(i).data;
				// Encryption is decided for each file path on its own.
				if (PolicyManager.polRequireStorageCardEncryption(spath))
				{
					ICryptor crypt = SecurityConfig.getCryptor(fl);
					crypt.beginWriting(fos);
					crypt.writeBytes(data, data.length);
					crypt.endWriting();
				}
				else
					fos.write(data);
				fos.close();
			}
			catch (Exception ex)
			{
				// A failure is only logged, and the loop goes on to the next attachment.
				CallLogger.Log("Error saving attachment " + spath, ex);
			}
		}
	}

	/**
	 * Makes msg a meeting request (or cancellation) when ics is an iCalendar invitation: meeting
	 * id, start and end from its event. False when ics holds no such event.
	 */
	public static boolean updateMeetingRequestIfOne(MailMessage msg, String ics)
	{
		try
		{
			Calendar cal = new CalendarBuilder().build(new StringReader(ics));
			// Only the first VEVENT is read.
			VEvent evt = (VEvent) cal.getComponent(Component.VEVENT);
			// A calendar without METHOD gets "" and so is never treated as a meeting.
			String method = cal.getMethod() == null ? "" : cal.getMethod().getValue();
			if (evt == null || !(method.equalsIgnoreCase("REQUEST") || method.equalsIgnoreCase("CANCEL")))
				return false;
			// The OR keeps the type bits msg already has.
			msg.MessageType |= method.equalsIgnoreCase("CANCEL") ? MailMessage.MSG_TYPE_MEETING_CANCEL : MailMessage.MSG_TYPE_MEETING_REQ;
			if (evt.getUid() != null)
				msg.MeetingID = evt.getUid().getValue();
			if (evt.getStartDate() != null)
				msg.MeetingStart = evt.getStartDate().getDate();
			if (evt.getEndDate() != null)
				msg.MeetingEnd = evt.getEndDate().getDate();
			return true;
		}
		catch (Exception ex)
		{
			// Any parse or cast error is reported as "not a meeting" and never propagates.
			CallLogger.Log("Not a meeting request: " + ex.getMessage());
			return false;
		}
	}
}
