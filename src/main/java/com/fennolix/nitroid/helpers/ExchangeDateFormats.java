/*
 * Formats and parses the two date text forms. Every call builds a fresh SimpleDateFormat, which is
 * US-locale and strict. UTC is used only where a method treats the text as an instant. parseDate
 * picks the pattern by looking for '-' and '.'. parseDateOnly and parseContactDate build on it to
 * get calendar days at local midnight. Bad text always becomes IllegalArgumentException, except in
 * parseContactDate, which returns null.
 */
package com.fennolix.nitroid.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ActiveSync date text: the compact form 20240515T083000Z and the symbol form
 * 2024-05-15T08:30:00.000Z. Parsers throw IllegalArgumentException on text of neither form.
 */
public class ExchangeDateFormats
{
	private static final String FMT_COMPACT = "yyyyMMdd'T'HHmmss'Z'";
	private static final String FMT_SYMBOLS = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static SimpleDateFormat format(String fmt, boolean utc)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);
		if (utc)
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Strict parsing rejects out-of-range fields, such as a month of 13, instead of rolling
		// them into the next year.
		sdf.setLenient(false);
		return sdf;
	}

	/** Compact form of the date's local fields (callers pass a date already moved to GMT). */
	public static String convertToASExchangeDate(Date dt)
	{
		return format(FMT_COMPACT, false).format(dt);
	}

	/** Symbol form of the date's local fields (callers pass a date already moved to GMT). */
	public static String convertToASExchangeDateSymbols(Date dt)
	{
		return format(FMT_SYMBOLS, false).format(dt);
	}

	/** withTime: the instant in UTC, compact form; else only the local date, yyyyMMdd. */
	public static String convertToASExchangeDateZulu(Date dt, boolean withTime)
	{
		// Without time, the date is formatted in the device zone. For example, 23:30 local on May
		// 15 gives 20240515 even when UTC has already reached May 16.
		return withTime ? format(FMT_COMPACT, true).format(dt) : format("yyyyMMdd", false).format(dt);
	}

	/** The UTC instant of either form; the milliseconds of the symbol form are optional. */
	public static Date parseDate(String s)
	{
		String txt = s == null ? "" : s.trim();
		String fmt;
		// A '-' after the first character selects the symbol form; a '.' then selects the pattern
		// with milliseconds. For example, 2024-05-15T08:30:00Z has no '.', so it is parsed without
		// milliseconds. Null becomes "", which fails to parse.
		if (txt.indexOf('-') > 0)
			fmt = txt.indexOf('.') > 0 ? FMT_SYMBOLS : "yyyy-MM-dd'T'HH:mm:ss'Z'";
		else
			fmt = FMT_COMPACT;
		try
		{
			return format(fmt, true).parse(txt);
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Not an ActiveSync date: " + s);
		}
	}

	/** The date part of either form at local midnight (task start and due dates). */
	public static Date parseDateOnly(String s)
	{
		// Dashes are removed so both forms start with yyyyMMdd. For example,
		// 2024-05-15T08:30:00.000Z becomes 20240515T083000.000Z, and its first 8 characters are
		// 20240515.
		String txt = s == null ? "" : s.trim().replace("-", "");
		if (txt.length() < 8)
			throw new IllegalArgumentException("Not an ActiveSync date: " + s);
		try
		{
			return format("yyyyMMdd", false).parse(txt.substring(0, 8));
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Not an ActiveSync date: " + s);
		}
	}

	/**
	 * Birthday or anniversary: the server sends the day's midnight of the writer's zone in UTC, so
	 * the calendar day is that of the instant plus 12 hours; returned at local midnight. Null when
	 * the text is not a date.
	 */
	public static Date parseContactDate(String s)
	{
		try
		{
			Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// Example: a writer in UTC+2 stores May 15 as 2024-05-14T22:00Z, and adding 12 hours
			// gives May 15 10:00. A writer in UTC-8 stores 2024-05-15T08:00Z, which becomes 20:00
			// on the same day. Both land on May 15.
			utc.setTimeInMillis(parseDate(s).getTime() + 12 * 3600000L);
			Calendar local = Calendar.getInstance();
			// clear() zeroes the time fields, so the result is exactly local midnight of that day.
			local.clear();
			local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
			return local.getTime();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
