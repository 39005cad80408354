/*
 * Converts between a java TimeZone and the 172-byte little-endian base64 time zone blob in both
 * directions. The constructor takes the raw and daylight offsets from the zone and finds this
 * year's two transitions by scanning it hour by hour. fromBase64String and getBase46String read
 * and write the fields in one fixed blob order. The two SYSTEMTIME fields are kept as 32-digit hex
 * strings that round-trip through toHex and fromHex. getZoneName and getZoneForName translate
 * names using the paired ZONES table.
 */
package com.fennolix.nitroid.helpers;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The ActiveSync TimeZone element: a base64 TIME_ZONE_INFORMATION of 172 bytes (little endian):
 * Bias, StandardName[32 WCHAR], StandardDate (SYSTEMTIME), StandardBias, DaylightName,
 * DaylightDate, DaylightBias. Biases are minutes (UTC = local + Bias). StandardDate and
 * DaylightDate hold the SYSTEMTIME as 32 hex digits; a transition is month, day of week
 * (0 = Sunday), week of the month (5 = last) and hour.
 */
public class TimeZoneInfo
{
	/**
	 * 4 (Bias) + 64 (32 UTF-16 chars) + 16 (SYSTEMTIME) + 4, twice over, plus the final 4 gives
	 * 172.
	 */
	private static final int BLOB_SIZE = 172;

	// Windows (Exchange) zone name, java zone id
	private static final String[] ZONES = {
		"Dateline Standard Time", "Etc/GMT+12", "UTC-11", "Etc/GMT+11",
		"Hawaiian Standard Time", "Pacific/Honolulu", "Alaskan Standard Time", "America/Anchorage",
		"Pacific Standard Time", "America/Los_Angeles", "Pacific Standard Time (Mexico)", "America/Tijuana",
		"US Mountain Standard Time", "America/Phoenix", "Mountain Standard Time", "America/Denver",
		"Mountain Standard Time (Mexico)", "America/Mazatlan", "Central America Standard Time", "America/Guatemala",
		"Central Standard Time", "America/Chicago", "Central Standard Time (Mexico)", "America/Mexico_City",
		"Canada Central Standard Time", "America/Regina", "SA Pacific Standard Time", "America/Bogota",
		"Eastern Standard Time", "America/New_York", "US Eastern Standard Time", "America/Indiana/Indianapolis",
		"Venezuela Standard Time", "America/Caracas", "Atlantic Standard Time", "America/Halifax",
		"SA Western Standard Time", "America/La_Paz", "Central Brazilian Standard Time", "America/Cuiaba",
		"Pacific SA Standard Time", "America/Santiago", "Newfoundland Standard Time", "America/St_Johns",
		"E. South America Standard Time", "America/Sao_Paulo", "Argentina Standard Time", "America/Argentina/Buenos_Aires",
		"SA Eastern Standard Time", "America/Cayenne", "Greenland Standard Time", "America/Godthab",
		"Montevideo Standard Time", "America/Montevideo", "UTC-02", "Etc/GMT+2",
		"Azores Standard Time", "Atlantic/Azores", "Cape Verde Standard Time", "Atlantic/Cape_Verde",
		"Morocco Standard Time", "Africa/Casablanca", "UTC", "UTC",
		"GMT Standard Time", "Europe/London", "Greenwich Standard Time", "Atlantic/Reykjavik",
		"W. Europe Standard Time", "Europe/Berlin", "Central Europe Standard Time", "Europe/Budapest",
		"Romance Standard Time", "Europe/Paris", "Central European Standard Time", "Europe/Warsaw",
		"W. Central Africa Standard Time", "Africa/Lagos", "Namibia Standard Time", "Africa/Windhoek",
		"Jordan Standard Time", "Asia/Amman", "GTB Standard Time", "Europe/Bucharest",
		"Middle East Standard Time", "Asia/Beirut", "Egypt Standard Time", "Africa/Cairo",
		"Syria Standard Time", "Asia/Damascus", "South Africa Standard Time", "Africa/Johannesburg",
		"FLE Standard Time", "Europe/Kiev", "Israel Standard Time", "Asia/Jerusalem",
		"E. Europe Standard Time", "Europe/Chisinau", "Arabic Standard Time", "Asia/Baghdad",
		"Arab Standard Time", "Asia/Riyadh", "Russian Standard Time", "Europe/Moscow",
		"E. Africa Standard Time", "Africa/Nairobi", "Iran Standard Time", "Asia/Tehran",
		"Arabian Standard Time", "Asia/Dubai", "Azerbaijan Standard Time", "Asia/Baku",
		"Caucasus Standard Time", "Asia/Yerevan", "Afghanistan Standard Time", "Asia/Kabul",
		"Pakistan Standard Time", "Asia/Karachi", "West Asia Standard Time", "Asia/Tashkent",
		"India Standard Time", "Asia/Kolkata", "Sri Lanka Standard Time", "Asia/Colombo",
		"Nepal Standard Time", "Asia/Kathmandu", "Central Asia Standard Time", "Asia/Almaty",
		"Bangladesh Standard Time", "Asia/Dhaka", "Myanmar Standard Time", "Asia/Yangon",
		"SE Asia Standard Time", "Asia/Bangkok", "N. Central Asia Standard Time", "Asia/Novosibirsk",
		"China Standard Time", "Asia/Shanghai", "North Asia Standard Time", "Asia/Krasnoyarsk",
		"Singapore Standard Time", "Asia/Singapore", "W. Australia Standard Time", "Australia/Perth",
		"Taipei Standard Time", "Asia/Taipei", "North Asia East Standard Time", "Asia/Irkutsk",
		"Tokyo Standard Time", "Asia/Tokyo", "Korea Standard Time", "Asia/Seoul",
		"Yakutsk Standard Time", "Asia/Yakutsk", "Cen. Australia Standard Time", "Australia/Adelaide",
		"AUS Central Standard Time", "Australia/Darwin", "E. Australia Standard Time", "Australia/Brisbane",
		"AUS Eastern Standard Time", "Australia/Sydney", "West Pacific Standard Time", "Pacific/Port_Moresby",
		"Tasmania Standard Time", "Australia/Hobart", "Vladivostok Standard Time", "Asia/Vladivostok",
		"Central Pacific Standard Time", "Pacific/Guadalcanal", "New Zealand Standard Time", "Pacific/Auckland",
		"Fiji Standard Time", "Pacific/Fiji", "Tonga Standard Time", "Pacific/Tongatapu",
		"Samoa Standard Time", "Pacific/Apia",
	};

	/**
	 * Minutes; getBase46String narrows all three biases to int.
	 */
	public long Bias;
	public long StandardBias;
	public long DaylightBias;
	public String StandardName;
	public String DaylightName;
	/**
	 * All 32 digits zero means the zone has no transition.
	 */
	public String StandardDate;
	public String DaylightDate;

	/** The device's zone, with this year's daylight-saving transitions. */
	public TimeZoneInfo()
	{
		this(TimeZone.getDefault());
	}

	/**
	 * A null zone leaves every field at its default, so fromBase64String can fill each one from
	 * the blob.
	 */
	private TimeZoneInfo(TimeZone tz)
	{
		if (tz == null)
			return;
		// Milliseconds to minutes, negated: a raw offset of +3600000 gives -60.
		Bias = -tz.getRawOffset() / 60000;
		StandardName = DaylightName = getZoneName(tz.getID());
		// These zeros stay in place for zones without daylight time.
		StandardDate = DaylightDate = toHex(new byte[16]);
		if (!tz.useDaylightTime())
			return;
		// StandardBias stays 0, so only daylight time shifts away from Bias: a 3600000 saving
		// gives -60.
		DaylightBias = -tz.getDSTSavings() / 60000;
		Calendar cal = Calendar.getInstance(tz);
		// Local midnight on January 1 of the current year.
		cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
		long t = cal.getTimeInMillis();
		// 366 days also covers a leap year.
		long end = t + 366 * 86400000L;
		// A zone that starts the year in daylight time finds its DST end first.
		boolean dst = tz.inDaylightTime(new java.util.Date(t));
		for (; t < end; t += 3600000L)
		{
			// The hourly step only brackets a change to within an hour.
			if (tz.inDaylightTime(new java.util.Date(t)) == dst)
				continue;
			// Step back one hour, then forward a minute at a time, so tr becomes the first minute
			// in the new state.
			long tr = t - 3600000L;
			while (tz.inDaylightTime(new java.util.Date(tr)) == dst)
				tr += 60000L;
			// wall time just before the change: standard time when DST starts, daylight time when it ends
			long wall = tr + tz.getRawOffset() + (dst ? tz.getDSTSavings() : 0);
			// Leaving daylight time is the standard transition.
			if (dst)
				StandardDate = toSystemTime(wall);
			else
				DaylightDate = toSystemTime(wall);
			// Flipping makes the next match the opposite change.
			dst = !dst;
		}
	}

	public static TimeZoneInfo fromBase64String(String s)
	{
		byte[] blob = Base64.decode(s, Base64.DEFAULT);
		// Bytes after the first 172 are ignored.
		if (blob.length < BLOB_SIZE)
			throw new IllegalArgumentException("TimeZone blob has " + blob.length + " bytes");
		// Each read advances the position, so the read order must match the blob layout.
		ByteBuffer bb = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
		TimeZoneInfo tzi = new TimeZoneInfo(null);
		tzi.Bias = bb.getInt();
		tzi.StandardName = readName(bb);
		tzi.StandardDate = readSystemTime(bb);
		tzi.StandardBias = bb.getInt();
		tzi.DaylightName = readName(bb);
		tzi.DaylightDate = readSystemTime(bb);
		tzi.DaylightBias = bb.getInt();
		return tzi;
	}

	/** The blob in base64 (the name is spelt as callers spell it). */
	public String getBase46String()
	{
		// Writes must follow the same order as fromBase64String to fill exactly 172 bytes.
		ByteBuffer bb = ByteBuffer.allocate(BLOB_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt((int)Bias);
		writeName(bb, StandardName);
		// fromHex always yields 16 bytes, so a null or short date cannot shift the later fields.
		bb.put(fromHex(StandardDate));
		bb.putInt((int)StandardBias);
		writeName(bb, DaylightName);
		bb.put(fromHex(DaylightDate));
		bb.putInt((int)DaylightBias);
		// NO_WRAP keeps the result on a single line.
		return Base64.encodeToString(bb.array(), Base64.NO_WRAP);
	}

	/** {month, day of week, week of month, hour} of a StandardDate/DaylightDate; zeros when unset. */
	public static byte[] extractBytes(String systemTime)
	{
		// Skips the year, then narrows the month, day-of-week, week and hour shorts, so a
		// last-Sunday-of-March 02:00 transition gives {3, 0, 5, 2}.
		ByteBuffer bb = ByteBuffer.wrap(fromHex(systemTime)).order(ByteOrder.LITTLE_ENDIAN);
		bb.getShort();
		return new byte[] { (byte)bb.getShort(), (byte)bb.getShort(), (byte)bb.getShort(), (byte)bb.getShort() };
	}

	/** Windows name of a java zone id (or of a zone with the same offsets this year); the id itself when none. */
	public static String getZoneName(String javaZoneId)
	{
		// An exact java id match wins before any offset comparison.
		for (int i = 0; i < ZONES.length; i += 2)
			if (ZONES[i + 1].equals(javaZoneId))
				return ZONES[i];
		TimeZone tz = TimeZone.getTimeZone(javaZoneId);
		// The first entry in table order whose offsets match wins.
		for (int i = 0; i < ZONES.length; i += 2)
			if (sameOffsetsThisYear(TimeZone.getTimeZone(ZONES[i + 1]), tz))
				return ZONES[i];
		return javaZoneId;
	}

	private static boolean sameOffsetsThisYear(TimeZone a, TimeZone b)
	{
		// The raw offsets are compared first as a quick rejection before sampling 366 days, one
		// day apart, from now.
		if (a.getRawOffset() != b.getRawOffset())
			return false;
		long t = System.currentTimeMillis();
		for (int day = 0; day < 366; day++, t += 86400000L)
			if (a.getOffset(t) != b.getOffset(t))
				return false;
		return true;
	}

	/** Zone for a Windows standard or daylight name, or a java id; null when unknown. */
	public static TimeZone getZoneForName(String name)
	{
		if (name == null || name.trim().length() == 0)
			return null;
		// "Pacific Daylight Time" becomes "Pacific Standard Time" and is then matched ignoring
		// case.
		String std = name.trim().replace("Daylight Time", "Standard Time");
		for (int i = 0; i < ZONES.length; i += 2)
			if (ZONES[i].equalsIgnoreCase(std))
				return TimeZone.getTimeZone(ZONES[i + 1]);
		// getTimeZone falls back to GMT for an unknown id, so the id comparison turns that
		// fallback into null.
		TimeZone tz = TimeZone.getTimeZone(name.trim());
		return tz.getID().equals(name.trim()) ? tz : null;
	}

	private static String toSystemTime(long wallMillis)
	{
		// wallMillis already contains the zone offset, so a UTC calendar reads its fields as local
		// wall time.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(wallMillis);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// In a 31-day month, day 31 gives 38 > 31 and so week 5 (last), while day 10 gives 9 / 7 +
		// 1 = 2.
		int week = day + 7 > c.getActualMaximum(Calendar.DAY_OF_MONTH) ? 5 : (day - 1) / 7 + 1;
		ByteBuffer bb = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
		// Year 0, then the 1-based month, day of week with Sunday = 0, week, hour and minute;
		// seconds and milliseconds stay zero.
		bb.putShort((short)0).putShort((short)(c.get(Calendar.MONTH) + 1))
				.putShort((short)(c.get(Calendar.DAY_OF_WEEK) - 1)).putShort((short)week)
				.putShort((short)c.get(Calendar.HOUR_OF_DAY)).putShort((short)c.get(Calendar.MINUTE));
		return toHex(bb.array());
	}

	private static String readName(ByteBuffer bb)
	{
		// Reads UTF-16 chars until a zero or 32 chars.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++)
		{
			char ch = bb.getChar();
			if (ch == 0)
			{
				// Skips the rest of the field so the position lands 64 bytes on: a zero at index 5
				// consumes 6 chars and skips 26 × 2 bytes.
				bb.position(bb.position() + (31 - i) * 2);
				break;
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	private static void writeName(ByteBuffer bb, String name)
	{
		String s = name == null ? "" : name;
		for (int i = 0; i < 32; i++)
			bb.putChar(i < Math.min(31, s.length()) ? s.charAt(i) : 0);
	}

	private static String readSystemTime(ByteBuffer bb)
	{
		// The 16 bytes are kept uninterpreted as hex.
		byte[] st = new byte[16];
		bb.get(st);
		return toHex(st);
	}

	private static String toHex(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	private static byte[] fromHex(String s)
	{
		byte[] b = new byte[16];
		// A null or short string leaves the remaining bytes zero, and digits past 32 are ignored.
		for (int i = 0; s != null && i < 16 && i * 2 + 1 < s.length(); i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}
}
