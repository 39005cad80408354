/*
 * Static helpers shared by the screens and services. They cover null-safe string and value
 * parsing, HTML linking and cleanup for message bodies, date math around local midnight, and a
 * time-ordered list of events and tasks. There are inflation and content-view calls that log
 * instead of throwing, and checks of the device and build. A screenshot watcher collects files
 * written to the capture folders while a screen is up and can delete them afterwards. The rest
 * covers data wipe and an authenticated AES cipher keyed from the device. The watchers and the
 * collected paths are static lists under one lock.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.Task;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import org.apache.james.mime4j.codec.DecodeMonitor;
import org.apache.james.mime4j.codec.DecoderUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The app's small shared helpers: text, dates, views, device checks, wipe and its cipher. */
public final class StoopidHelpers
{
	/**
	 * A web link may not end in punctuation or ')', so a trailing "." or ")" stays outside the
	 * link. The other branch matches mail addresses.
	 */
	private static final Pattern URL_OR_MAIL = Pattern.compile(
			"\\b(?:(?:https?://|www\\.)[^\\s<>\"]+[^\\s<>\".,;:!?)\\]]|[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+)");
	/**
	 * Optional + and (, a digit, at least five digits or separators, then a digit: at least 7
	 * characters. The digit count is checked later.
	 */
	private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d\\-. ()]{5,}\\d");
	/**
	 * Either a whole a element, case-insensitive and across lines, or any single tag.
	 * linkifyString copies these unchanged, so existing links and attribute text are never linked
	 * again.
	 */
	private static final Pattern TAG_OR_ANCHOR = Pattern.compile("(?is)<a\\b.*?</a>|<[^>]*>");
	/**
	 * Matches only the exact anchor form that linkifyPhones writes. Group 1 is the dialled number
	 * and group 2 the shown text.
	 */
	private static final Pattern TEL_ANCHOR = Pattern.compile("<a href=\"tel:([^\"]*)\">([^<]*)</a>");

	/**
	 * The observers of the capture folders. This list is also the lock for mScreencaps.
	 */
	private static final ArrayList<FileObserver> mScreencapObservers = new ArrayList<FileObserver>();
	/**
	 * Full paths of the files finished in the capture folders while they were watched.
	 */
	private static final ArrayList<String> mScreencaps = new ArrayList<String>();

	// ---------------------------------------------------------------- strings and values

	public static boolean isNullOrEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(Date dt)
	{
		return dt == null;
	}

	/** "true" or "1" (any case, spaces ignored). */
	public static boolean getBool(String s)
	{
		return s != null && (s.trim().equalsIgnoreCase("true") || s.trim().equals("1"));
	}

	public static int getIntOrDefault(String s, int def)
	{
		try
		{
			// A null or non-numeric string, such as "12abc", throws inside the try and gives def.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return def;
		}
	}

	public static boolean isYes(String s)
	{
		// Unlike getBool, "yes" is not trimmed: " yes " is false, while " true " is true.
		return s != null && (s.equalsIgnoreCase("yes") || getBool(s));
	}

	public static String StringOrEmpty(String s)
	{
		return s == null ? "" : s;
	}

	/** Null-safe equality; null equals null. */
	public static boolean compareStrings(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isDifferent(String a, String b)
	{
		return !compareStrings(a, b);
	}

	public static String EncodeXML(String s)
	{
		if (s == null)
			return null;
		// The & must be replaced first; otherwise the & of every entity added later would be
		// escaped again into &amp;lt;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** An HTML body (fmt "HTML") becomes a whole page in the body style; other text is left as is. */
	public static String HTMLWrap(String fmt, String body, String style)
	{
		// The body is returned unchanged when the format is not HTML, when it is null, or when it
		// already holds "<html" anywhere, in any case.
		if (!"HTML".equalsIgnoreCase(fmt) || body == null || body.toLowerCase(Locale.US).contains("<html"))
			return body;
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"></head><body"
				+ (isNullOrEmpty(style) ? "" : " style=\"" + style + "\"") + ">" + body + "</body></html>";
	}

	/** Links web addresses, mail addresses and phone numbers in the text outside tags and links. */
	public static String linkifyString(String html)
	{
		if (html == null)
			return null;
		StringBuilder sb = new StringBuilder();
		Matcher m = TAG_OR_ANCHOR.matcher(html);
		int last = 0;
		// The text between tags is linked; the tags and whole links themselves are copied as they
		// are.
		while (m.find())
		{
			sb.append(linkifyText(html.substring(last, m.start()))).append(m.group());
			last = m.end();
		}
		return sb.append(linkifyText(html.substring(last))).toString();
	}

	private static String linkifyText(String text)
	{
		StringBuilder sb = new StringBuilder();
		Matcher m = URL_OR_MAIL.matcher(text);
		int last = 0;
		while (m.find())
		{
			String s = m.group();
			String href = s.contains("@") && !s.contains("/") ? "mailto:" + s : (s.startsWith("www.") ? "http://" + s : s);
			// Only the gaps between links go through linkifyPhones, so digits inside a linked
			// address are never turned into phone links.
			sb.append(linkifyPhones(text.substring(last, m.start()))).append("<a href=\"").append(href).append("\">").append(s).append("</a>");
			last = m.end();
		}
		return sb.append(linkifyPhones(text.substring(last))).toString();
	}

	/** Runs of 7 or more digits (with + ( ) - . and spaces) that are not dates. */
	private static String linkifyPhones(String text)
	{
		StringBuffer sb = new StringBuffer();
		Matcher m = PHONE.matcher(text);
		while (m.find())
		{
			String s = m.group();
			// At least 7 digits are needed, and text that starts like yyyy-MM-dd is left alone.
			// For example, "555-1234" becomes a tel link, while "2024-05-15" has 8 digits but is
			// left as text.
			boolean phone = s.replaceAll("[^0-9]", "").length() >= 7 && !s.matches("\\d{4}-\\d\\d-\\d\\d.*");
			// quoteReplacement keeps any '$' or '\' in the match from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(phone ? "<a href=\"tel:" + s + "\">" + s + "</a>" : s));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Plain text from Exchange: drops the &lt;http...&gt;, &lt;mailto:...&gt; and &lt;tel:...&gt;
	 * notes that follow link texts, and turns [cid:name@id] image references into [name].
	 */
	public static String removeTelAndHTTPTagsReplaceCID(String text)
	{
		if (text == null)
			return null;
		String s = text.replaceAll("(?i)<(?:https?://|mailto:|tel:)[^>]*>", "");
		// Example: [cid:image001.png@01D2] becomes [image001.png]. A reference with no '@' part
		// keeps its whole name.
		return s.replaceAll("(?i)\\[cid:([^@\\]]*)(?:@[^\\]]*)?\\]", "[$1]");
	}

	/** Drops phone links of fewer than 7 digits; with normalize, dials the number in its plain form. */
	public static String fixupPhoneHighlights(String html, boolean normalize)
	{
		if (html == null)
			return null;
		StringBuffer sb = new StringBuffer();
		Matcher m = TEL_ANCHOR.matcher(html);
		while (m.find())
		{
			String number = normalizePhoneNumber(m.group(1));
			String rep;
			// Only digits count toward the 7. For example, "+123" is too short, so the anchor is
			// replaced by its shown text alone. "(555) 123-4567" is kept, and with normalize it
			// dials 5551234567.
			if (number.replace("+", "").length() < 7)
				rep = m.group(2);
			else
				rep = "<a href=\"tel:" + (normalize ? number : m.group(1)) + "\">" + m.group(2) + "</a>";
			m.appendReplacement(sb, Matcher.quoteReplacement(rep));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Characters outside ASCII as numeric HTML entities. */
	public static String fixupMBCS(String s)
	{
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			// At a high surrogate, codePointAt returns the full code point. The i++ below then
			// skips the low surrogate, so one emoji becomes a single entity, not two.
			int cp = s.codePointAt(i);
			if (cp > 127)
				sb.append("&#").append(cp).append(';');
			else
				sb.append((char)cp);
			if (cp > 0xffff)
				i++;
		}
		return sb.toString();
	}

	/** RFC 2047 encoded words (=?charset?B|Q?...?=) decoded. */
	public static String decodeMIMEHeader(String s)
	{
		if (s == null || !s.contains("=?"))
			return s;
		// Text without "=?" is returned as is. Otherwise the mime4j decoder handles every encoded
		// word and ignores the ones it cannot decode.
		return DecoderUtil.decodeEncodedWords(s, DecodeMonitor.SILENT);
	}

	public static String httpEscape(String s)
	{
		try
		{
			// This is form encoding: a space becomes '+', and null encodes as "".
			return URLEncoder.encode(StringOrEmpty(s), "UTF-8");
		}
		catch (Exception e)
		{
			return s;
		}
	}

	/** Host (and port) of a URL or server name: no scheme, no path. */
	public static String getHostNameOnly(String urlOrHost)
	{
		if (urlOrHost == null)
			return null;
		String s = urlOrHost.trim();
		int i = s.indexOf("://");
		if (i >= 0)
			s = s.substring(i + 3);
		i = s.indexOf('/');
		return i >= 0 ? s.substring(0, i) : s;
	}

	public static String getDomainForEmail(String email)
	{
		if (email == null)
			return "";
		// Without an '@', lastIndexOf gives -1 and the whole trimmed string is returned.
		return email.substring(email.lastIndexOf('@') + 1).trim();
	}

	/** Digits only, with a leading + kept. */
	public static String normalizePhoneNumber(String number)
	{
		if (number == null)
			return null;
		String digits = number.replaceAll("[^0-9]", "");
		// Example: "+1 (555) 010-9999" becomes "+15550109999". The + is kept only when it comes
		// first after trimming.
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	public static String formatNumberSuffix(int n)
	{
		// 11, 12 and 13 take "th" in every hundred, so 112 gives "112th", while 21 gives "21st"
		// and 102 gives "102nd".
		int mod100 = n % 100;
		if (mod100 >= 11 && mod100 <= 13)
			return n + "th";
		switch (n % 10)
		{
			case 1: return n + "st";
			case 2: return n + "nd";
			case 3: return n + "rd";
			default: return n + "th";
		}
	}

	/** A notify rule's parameter is "sound path or speech text|vibration pattern". */
	public static String getSpeechOrURL(String param)
	{
		if (param == null)
			return null;
		int i = param.indexOf('|');
		// Example: "ring.mp3|0,200,100" gives "ring.mp3" here and "0,200,100" from getVibPattern.
		// A parameter such as "|0,200" has no sound part, so this returns null.
		String s = i >= 0 ? param.substring(0, i) : param;
		return s.length() == 0 ? null : s;
	}

	public static String getVibPattern(String param)
	{
		if (param == null || param.indexOf('|') < 0)
			return null;
		String s = param.substring(param.indexOf('|') + 1);
		return s.length() == 0 ? null : s;
	}

	/**
	 * Sort key of a subject that may be stored encrypted: its first 4 letters (lower case) as hex
	 * code points, so it orders like the subject without holding it.
	 */
	public static String hashit(String subject)
	{
		if (subject == null)
			return "";
		// The subject is lower-cased in the device locale.
		String s = subject.trim().toLowerCase(Locale.getDefault());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.min(4, s.length()); i++)
			sb.append(String.format(Locale.US, "%04x", (int)s.charAt(i)));
		return sb.toString();
	}

	/** The same file under the other name of the external storage root (/sdcard or the real path). */
	public static String getVenusFallBackPath(String path)
	{
		if (path == null)
			return null;
		String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path.startsWith("/sdcard"))
			return ext + path.substring("/sdcard".length());
		// This works both ways. A path under neither root is returned unchanged.
		if (path.startsWith(ext))
			return "/sdcard" + path.substring(ext.length());
		return path;
	}

	public static CharSequence[] getCharSequenceArray(ArrayList<CharSequence> items)
	{
		return items.toArray(new CharSequence[items.size()]);
	}

	/** A public method of that name, or null; never throws. */
	public static Method getMethod(Class<?> cls, String name)
	{
		try
		{
			// getMethods includes inherited public methods. With overloads, whichever one the
			// runtime lists first is returned, and that order is not defined.
			for (Method m : cls.getMethods())
				if (m.getName().equals(name))
					return m;
		}
		catch (Throwable ignored)
		{
		}
		return null;
	}

	public static boolean checkBinaryPrefix(byte[] data, byte[] prefix)
	{
		// An empty prefix matches any non-null data.
		if (data == null || prefix == null || data.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
			if (data[i] != prefix[i])
				return false;
		return true;
	}

	private static boolean endsWith(String name, String... exts)
	{
		if (name == null)
			return false;
		// The name is trimmed and lower-cased before matching; the extensions are compared as
		// given.
		String s = name.trim().toLowerCase(Locale.US);
		for (String ext : exts)
			if (s.endsWith(ext))
				return true;
		return false;
	}

	public static boolean isSMIMEFile(String name)
	{
		// Encrypted, signature and .p7c files all count as S/MIME.
		return endsWith(name, Constants.SMIME_FILE_EXT, Constants.SMIME_FILE_SIG_EXT, ".p7c");
	}

	public static boolean isSMIMESignatureFile(String name)
	{
		return endsWith(name, Constants.SMIME_FILE_SIG_EXT);
	}

	public static boolean isSMIMEEncryptedFile(String name)
	{
		return endsWith(name, Constants.SMIME_FILE_EXT);
	}

	/** An Echoworx encrypted-mail attachment. */
	public static boolean isEWSMIMEEncryptedFile(String name)
	{
		return endsWith(name, Constants.SMIME_FILE_EXT_ECHOWORX);
	}

	// ---------------------------------------------------------------- dates (local midnight = morning)

	public static long getMorningTime(long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		// All fields below a day are zeroed in the device zone, which gives that day's local
		// midnight.
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	public static long getNextDayMorningTime(long time)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getMorningTime(time));
		// A calendar day is added, not 86400000 ms, so a day of 23 or 25 hours still ends at a
		// midnight.
		cal.add(Calendar.DAY_OF_MONTH, 1);
		return cal.getTimeInMillis();
	}

	public static Date getTodayDateOnly()
	{
		return new Date(getMorningTime(System.currentTimeMillis()));
	}

	public static Date getTomorrowDateOnly()
	{
		return new Date(getNextDayMorningTime(System.currentTimeMillis()));
	}

	/** Moves a local time by the zone's offset, so its local fields read as GMT. */
	public static long toGMT(long localMillis)
	{
		// The offset is the one in force at that instant. Example: in UTC+2, 10:00 local becomes
		// the instant whose local fields read 08:00, the GMT time.
		return localMillis - TimeZone.getDefault().getOffset(localMillis);
	}

	/** Different local calendar days; a null date differs from any date. */
	public static boolean isDifferentDate(Date a, Date b)
	{
		// Two nulls count as the same date, and one null as different.
		if (a == null || b == null)
			return a != b;
		return getMorningTime(a.getTime()) != getMorningTime(b.getTime());
	}

	/** The calendar's date and time of day as the same fields in the device zone. */
	public static Date makeZoneInsensitiveDate(Calendar cal)
	{
		Calendar local = Calendar.getInstance();
		// clear() zeroes the milliseconds and every field not set below.
		local.clear();
		local.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		return local.getTime();
	}

	/** Copies the local date of dt into cal, which keeps its time of day. */
	public static void setCalendarDateOnly(Calendar cal, Date dt)
	{
		Calendar src = Calendar.getInstance();
		src.setTime(dt);
		// set(year, month, day) touches only the date fields, so cal keeps its hour and minute.
		cal.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DAY_OF_MONTH));
	}

	public static String getDateTimeString(AccountParameters ap, Date dt)
	{
		if (dt == null)
			return "";
		// A null date gives an empty string; otherwise the app's long date-time pattern is used.
		return DateFormat.format(Constants.getDFMT_DATETIME_LONG(), dt).toString();
	}

	/**
	 * Events and (when the account shows them) due tasks of maxDays from start, and at least up to
	 * the day shown (lockedStart), ordered by time.
	 */
	public static ArrayList<Object> getAgendaListItems(Date start, Date lockedStart, int maxDays)
	{
		ArrayList<Object> items = new ArrayList<Object>();
		long days = maxDays;
		// start must not be null. Example: start May 10 08:00, lockedStart May 20 and maxDays 7
		// give (May 20 midnight - May 10 midnight) / one day + 1 = 11 days.
		if (lockedStart != null && lockedStart.after(start))
			days = Math.max(days, (getMorningTime(lockedStart.getTime()) - getMorningTime(start.getTime())) / 86400000L + 1);
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, true);
		ArrayList<Event> events = Event.getEvents(db, start, days);
		if (events != null)
			items.addAll(events);
		AccountParameters ap = BaseServiceProvider.mLastSavedAccountInfo;
		// Tasks are added only when an account is saved and set to show them. Its second setting
		// decides whether overdue tasks are included.
		if (ap != null && ap.showTasksOnAgenda())
			items.addAll(Task.getDueTasksForDateRange(db, start, days, ap.showOverDueTasksOnAgenda()));
		// Collections.sort is stable, so items with the same time keep their order, with events
		// before tasks.
		Collections.sort(items, new Comparator<Object>()
		{
			public int compare(Object a, Object b)
			{
				return Long.compare(agendaTime(a), agendaTime(b));
			}
		});
		return items;
	}

	private static long agendaTime(Object o)
	{
		// Every non-Event item is cast to Task, so the list must hold only these two types. A null
		// date sorts first as 0.
		Date dt = o instanceof Event ? ((Event)o).StartDateTime : ((Task)o).DueDate;
		return dt == null ? 0 : dt.getTime();
	}

	// ---------------------------------------------------------------- views and screens

	public static View inflateWithCatch(Context ctx, int layout, ViewGroup root)
	{
		// A view is attached only when a root is given.
		return inflateWithCatch(ctx, layout, root, root != null);
	}

	/** LayoutInflater.inflate; null (logged) when the layout cannot be built. */
	public static View inflateWithCatch(Context ctx, int layout, ViewGroup root, boolean attach)
	{
		try
		{
			// Any Throwable is caught, including errors raised while building the layout, so
			// callers must check for null.
			return LayoutInflater.from(ctx).inflate(layout, root, attach);
		}
		catch (Throwable t)
		{
			emergencyLog("Unable to inflate layout " + layout + ": " + t);
			return null;
		}
	}

	public static void setContentViewWithCatch(Activity act, int layout)
	{
		try
		{
			act.setContentView(layout);
		}
		catch (Throwable t)
		{
			emergencyLog("Unable to set the content of " + act.getClass().getName() + ": " + t);
		}
	}

	public static void setContentViewWithCatch(Dialog dlg, int layout)
	{
		try
		{
			dlg.setContentView(layout);
		}
		catch (Throwable t)
		{
			emergencyLog("Unable to set the content of " + dlg.getClass().getName() + ": " + t);
		}
	}

	/** The view itself or its nearest parent with that id; null when none. */
	public static View getParentWithID(View v, int id)
	{
		View cur = v;
		// The search starts with v itself and stops at the first parent that is not a View.
		while (cur != null && cur.getId() != id)
		{
			ViewParent p = cur.getParent();
			cur = p instanceof View ? (View)p : null;
		}
		return cur;
	}

	/** ContentResolver.query; null (logged) when it fails. */
	public static Cursor doPlatformQuery(Context ctx, Uri uri, String[] projection, String selection, String[] args, String sort)
	{
		try
		{
			return ctx.getContentResolver().query(uri, projection, selection, args, sort);
		}
		catch (Exception e)
		{
			CallLogger.Log("Query of " + uri + " failed", e);
			return null;
		}
	}

	public static void showMessage(Context ctx, String title, String msg)
	{
		UIHelpers.showMessage(title, msg, ctx);
	}

	public static void smsNumber(String number, Context ctx)
	{
		// Uri.encode keeps '+' and spaces in the number intact. NEW_TASK allows starting from a
		// non-activity context.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);
	}

	public static void sendSMS(String address, String text)
	{
		try
		{
			SmsManager sms = SmsManager.getDefault();
			// divideMessage splits long text into the parts the radio can send. A failure is only
			// logged.
			sms.sendMultipartTextMessage(address, null, sms.divideMessage(text), null, null);
		}
		catch (Exception e)
		{
			emergencyLog("Unable to send SMS to " + address + ": " + e);
		}
	}

	/** Stores a synced text message in the phone's SMS inbox, unread. */
	public static void AddSMSToLog(String address, String body)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("address", address);
			cv.put("body", body);
			cv.put("date", System.currentTimeMillis());
			cv.put("read", 0);
			// Type 1 is the inbox, and read 0 marks the message unread.
			cv.put("type", 1);
			MainApp.Instance.getContentResolver().insert(Uri.withAppendedPath(Constants.SMS_CONTENT_URI, "inbox"), cv);
		}
		catch (Exception e)
		{
			CallLogger.Log("Unable to add SMS to the phone log", e);
		}
	}

	public static void vibrateShort()
	{
		Vibrator vib = (Vibrator)MainApp.Instance.getSystemService(Context.VIBRATOR_SERVICE);
		if (vib != null)
			vib.vibrate(50);
	}

	public static Bitmap getCircularBitmap(Bitmap bmp)
	{
		if (bmp == null)
			return null;
		// The largest centred square is kept. Example: 200x100 gives size 100 with left 50 and top
		// 0.
		int size = Math.min(bmp.getWidth(), bmp.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// The circle is drawn first; SRC_IN then keeps the bitmap's pixels only where the circle
		// is, which leaves the corners transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (bmp.getWidth() - size) / 2;
		int top = (bmp.getHeight() - size) / 2;
		canvas.drawBitmap(bmp, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return out;
	}

	public static boolean isBigScreenDevice(Activity act)
	{
		int size = act.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Large and extra-large layouts both count as big.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isVertical(Activity act)
	{
		return isVertical(act, new IntWrapper(0), new IntWrapper(0));
	}

	/** Portrait (height at least width); also gives the screen size in pixels. */
	public static boolean isVertical(Activity act, IntWrapper width, IntWrapper height)
	{
		DisplayMetrics dm = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		width.Value = dm.widthPixels;
		height.Value = dm.heightPixels;
		// A square screen counts as vertical.
		return dm.heightPixels >= dm.widthPixels;
	}

	public static boolean isICSOrAbove()
	{
		// API level 14 and above.
		return Build.VERSION.SDK_INT >= 14;
	}

	public static boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)MainApp.Instance.getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without a phone radio report PHONE_TYPE_NONE and give false.
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** An HTC pen tablet. */
	public static boolean canDoodle()
	{
		String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(Locale.US);
		// Both the manufacturer and a model substring must match; the model is compared in lower
		// case.
		return "htc".equalsIgnoreCase(Build.MANUFACTURER)
				&& (model.contains("flyer") || model.contains("evo view") || model.contains("jetstream"));
	}

	public static boolean isKindle()
	{
		return Constants.IS_KINDLE_BUILD || ("amazon".equalsIgnoreCase(Build.MANUFACTURER)
				&& Build.MODEL != null && (Build.MODEL.startsWith("Kindle") || Build.MODEL.startsWith("KF")));
	}

	public static boolean isNook()
	{
		return Constants.PRODUCT_MODEL_NOOK.equalsIgnoreCase(Build.MODEL) || Constants.PRODUCT_MODEL_NOOK_COL.equalsIgnoreCase(Build.MODEL);
	}

	/** Sony's dual-screen Tablet P. */
	public static boolean isSonyP()
	{
		return isAnySonyDevice() && Build.MODEL != null && Build.MODEL.toLowerCase(Locale.US).contains("tablet p");
	}

	public static boolean isAnySonyDevice()
	{
		return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.US).contains(Constants.PRODUCT_MANUF_SONY);
	}

	public static boolean isDell()
	{
		return "Dell".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isFujitsu()
	{
		return "Fujitsu".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The build made for Domino (Lotus Traveler) servers, told by its package name. */
	public static boolean isDomino()
	{
		return MainApp.Instance != null && MainApp.Instance.getPackageName().toLowerCase(Locale.US).contains("domino");
	}

	public static boolean isSiemens(AccountParameters ap)
	{
		if (ap == null)
			return false;
		String mail = StringOrEmpty(ap.EmailAddress).toLowerCase(Locale.US);
		String server = getHostNameOnly(StringOrEmpty(ap.ServerName)).toLowerCase(Locale.US);
		return mail.endsWith(Constants.SIEMENS_ALIAS_SUFFIX) || server.endsWith(Constants.SIEMENS_SERVER_SUFFIX);
	}

	/** The in-app update item: not for store builds, and only when a newer version is offered. */
	public static boolean updatesEnabled(AccountParameters ap)
	{
		// All four conditions must hold.
		return ap != null && Constants.SOURCE != Constants.SOURCE_MARKET && !isKindle() && ap.isUpdateReady();
	}

	/** The platform's background-data setting decides. */
	public static boolean isBackgroundDataOK(boolean platformSetting)
	{
		return platformSetting;
	}

	// ---------------------------------------------------------------- screenshots

	/** The data-leak policy (no copy and paste) also bars screenshots. */
	public static boolean preventScreenshots()
	{
		return PolicyManager.polDisableCopyPaste();
	}

	public static void PreventScreenShots(Window wnd)
	{
		// FLAG_SECURE blocks screenshots of the window and its display on non-secure screens.
		wnd.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
	}

	/** Watches the screenshot folders while a screen is up. */
	public static void startScreencapListener()
	{
		synchronized (mScreencapObservers)
		{
			// A second start while already watching is a no-op, so nested screens do not register
			// the folders twice.
			if (!mScreencapObservers.isEmpty())
				return;
			for (final String dir : new String[] { Constants.SCREEN_CAPTURE_PATH, Constants.SCREEN_CAPTURE_PATH_ICS })
			{
				// CLOSE_WRITE fires when a file has been fully written. The path is relative to
				// the watched folder, so it is joined to dir.
				FileObserver fo = new FileObserver(dir, FileObserver.CLOSE_WRITE)
				{
					@Override
					public void onEvent(int event, String path)
					{
						// Events arrive on the observer's own thread, so adding to the shared list
						// takes the same lock.
						if (path != null)
							synchronized (mScreencapObservers)
							{
								mScreencaps.add(dir + File.separator + path);
							}
					}
				};
				fo.startWatching();
				// Keeping each observer in the list keeps it reachable; an observer that is
				// garbage collected stops delivering events.
				mScreencapObservers.add(fo);
			}
		}
	}

	public static void endScreencapListener()
	{
		endScreencapListener(preventScreenshots());
	}

	/** Stops watching; with block, deletes the screenshots taken meanwhile. */
	public static void endScreencapListener(boolean block)
	{
		synchronized (mScreencapObservers)
		{
			for (FileObserver fo : mScreencapObservers)
				fo.stopWatching();
			mScreencapObservers.clear();
			// Without block, the collected paths are simply forgotten. Either way the list is
			// cleared so the next watch starts empty.
			if (block)
				for (String path : mScreencaps)
				{
					CallLogger.Log(true, "Deleting screenshot " + path);
					new File(path).delete();
				}
			mScreencaps.clear();
		}
	}

	// ---------------------------------------------------------------- wipe and logs

	/** Wipes the app's data on a background thread (too many wrong PINs). */
	public static void startBGWipe(final String reason)
	{
		emergencyLog("Starting wipe: " + reason);
		new Thread()
		{
			@Override
			public void run()
			{
				BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, Constants.EXCHANGE_ACCOUNT_ID);
				// With an account service provider, its own remote wipe does the work.
				if (bsp != null)
				{
					bsp.remoteWipeData(reason);
					return;
				}
				// Without one, the folder that holds the databases and the files folder are
				// deleted. The process is then killed so no data held in memory survives.
				deleteDirectory(MainApp.Instance.getDatabasePath("WINDROID").getParentFile());
				deleteDirectory(MainApp.Instance.getFilesDir());
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();
	}

	/** The app's folders on external storage. */
	public static void wipeSDCard()
	{
		deleteDirectory(new File(Constants.SDCARD_DATA_ROOT));
		File ext = MainApp.Instance.getExternalFilesDir(null);
		if (ext != null)
			deleteDirectory(ext);
	}

	/** Deletes the folder with everything in it. */
	public static void deleteDirectory(File dir)
	{
		if (dir == null)
			return;
		// listFiles returns null for a plain file or an unreadable folder. In that case only the
		// delete of dir itself is tried.
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
			{
				// Contents are deleted depth first, because a folder that still has entries cannot
				// be deleted. Failed deletes are ignored.
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		dir.delete();
	}

	/** Deletes the decrypted staged copies (SECURE_*) in that folder. */
	public static void deleteSecureFiles(File dir)
	{
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File f : files)
			if (f.isFile() && f.getName().startsWith(Constants.STAGING_PATH))
				f.delete();
	}

	/** Always logged, even when logging is off (critical.ap). */
	public static void emergencyLog(String msg)
	{
		CallLogger.critical(msg);
	}

	public static void emergencyLogStack(String msg)
	{
		StringWriter sw = new StringWriter();
		// A new Throwable records the current call stack without being thrown.
		new Throwable().printStackTrace(new PrintWriter(sw));
		CallLogger.critical(msg + "\n" + sw);
	}

	/** Device, app and account summary with the logs. */
	public static String getDiagnosticsString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
				.append(" (").append(Build.DEVICE).append(")\nAndroid: ").append(Build.VERSION.RELEASE)
				.append(" SDK ").append(Build.VERSION.SDK_INT).append("\nApp version: ").append(MainApp.getVersion())
				.append("\nTime: ").append(new Date()).append(" ").append(TimeZone.getDefault().getID()).append('\n');
		AccountParameters ap = BaseServiceProvider.mLastSavedAccountInfo;
		if (ap != null)
			sb.append("Server: ").append(ap.ServerName).append("\nE-mail: ").append(ap.EmailAddress).append('\n');
		sb.append("Logging: ").append(CallLogger.isEnabled() ? "on" : "off").append('\n');
		return sb.append(CallLogger.getLogText()).toString();
	}

	// ---------------------------------------------------------------- cipher

	/**
	 * Key of the dynamic licence file: a SHA-256 of the device's ANDROID_ID and model, in hex.
	 */
	public static String getEncryptionKey(Context ctx)
	{
		String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The same ANDROID_ID and model always give the same 64-hex-digit key. Data encrypted with
		// it decrypts only where both values match. A null id takes part as the text "null".
		return toHex(sha256("nitroid:" + id + ":" + Build.MODEL));
	}

	/** With the device key. */
	public static byte[] encrypt(String text)
	{
		return encrypt(text, getEncryptionKey(MainApp.Instance));
	}

	public static String decrypt(byte[] data)
	{
		return decrypt(data, getEncryptionKey(MainApp.Instance));
	}

	/**
	 * AES-128-CBC under the first half of SHA-256(key), with a random IV in front and an
	 * HMAC-SHA256 (second half of the hash as its key, 16 bytes kept) behind.
	 */
	public static byte[] encrypt(String text, String key)
	{
		if (text == null || key == null)
			return null;
		try
		{
			// One SHA-256 of the key string gives 32 bytes: bytes 0-15 become the AES key and
			// bytes 16-31 the HMAC key.
			byte[] k = sha256(key);
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
			byte[] ct = c.doFinal(text.getBytes("UTF-8"));
			// Layout: a 16-byte IV, then the ciphertext in 16-byte blocks, then a 16-byte MAC.
			// Example: a 5-byte text pads to one block, so the output is 48 bytes; a 16-byte text
			// gets a second, padding-only block and gives 64 bytes.
			byte[] out = Arrays.copyOf(iv, 16 + ct.length + 16);
			System.arraycopy(ct, 0, out, 16, ct.length);
			// The MAC covers the IV and the ciphertext, so changing either is detected.
			System.arraycopy(mac(k, out, 16 + ct.length), 0, out, 16 + ct.length, 16);
			return out;
		}
		catch (Exception e)
		{
			CallLogger.Log("encrypt failed", e);
			return null;
		}
	}

	/** The text of encrypt(text, key); null for another key or damaged data. */
	public static String decrypt(byte[] data, String key)
	{
		// The shortest valid input is 48 bytes, an IV plus one block plus the MAC, and the middle
		// part must be whole blocks.
		if (data == null || key == null || data.length < 48 || (data.length - 32) % 16 != 0)
			return null;
		try
		{
			byte[] k = sha256(key);
			int n = data.length - 16;
			// The MAC is checked before decrypting, with a constant-time comparison. A wrong key
			// or changed bytes give null here.
			if (!MessageDigest.isEqual(mac(k, data, n), Arrays.copyOfRange(data, n, data.length)))
				return null;
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(data, 0, 16));
			// The ciphertext is the n - 16 bytes that start after the IV.
			return new String(c.doFinal(data, 16, n - 16), "UTF-8");
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static byte[] mac(byte[] k, byte[] data, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		// The HMAC key is bytes 16-31 of the hash, separate from the AES key in bytes 0-15.
		mac.init(new SecretKeySpec(k, 16, 16, "HmacSHA256"));
		mac.update(data, 0, len);
		return Arrays.copyOf(mac.doFinal(), 16);
	}

	private static byte[] sha256(String s)
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			// Every Java platform must provide SHA-256 and UTF-8, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
