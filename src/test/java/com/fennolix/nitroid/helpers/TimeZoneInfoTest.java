/*
 * Checks how TimeZoneInfo converts between Java zones and the Base64 time-zone blob exchanged with
 * the server. A hand-built little-endian blob is read field by field and written back unchanged.
 * The device's default zone is turned into biases and transition rules. Zone names are mapped both
 * ways, and a truncated blob must throw.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeZoneInfoTest
{
	/**
	 * Captured when the test instance is created, before any test changes the JVM default zone.
	 */
	private final TimeZone saved = TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(saved);
	}

	/**
	 * Writes a fixed field of 32 UTF-16 chars padded with zero chars, so every name takes 64
	 * bytes.
	 */
	private static void name(ByteBuffer bb, String s)
	{
		for (int i = 0; i < 32; i++)
			bb.putChar(i < s.length() ? s.charAt(i) : 0);
	}

	/**
	 * Writes a 16-byte record of eight shorts: year 0, then month, weekday, week of month and
	 * hour, followed by zeroed minute, second and millisecond.
	 */
	private static void systemTime(ByteBuffer bb, int month, int dow, int week, int hour)
	{
		bb.putShort((short)0).putShort((short)month).putShort((short)dow).putShort((short)week)
				.putShort((short)hour).putShort((short)0).putShort((short)0).putShort((short)0);
	}

	/** US Eastern as an Exchange server sends it. */
	private static String easternBlob()
	{
		// 172 bytes is the bias (4), name (64), date (16) and standard bias (4), then name (64),
		// date (16) and daylight bias (4).
		ByteBuffer bb = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN);
		// 300 is New York's five-hour offset in minutes; the daylight bias of -60 takes one hour
		// off it in summer.
		bb.putInt(300);
		name(bb, "Eastern Standard Time");
		// Standard time starts in month 11, on weekday 0 of week 1 at hour 2. Daylight time starts
		// in month 3, in week 2.
		systemTime(bb, 11, 0, 1, 2);
		bb.putInt(0);
		name(bb, "Eastern Daylight Time");
		systemTime(bb, 3, 0, 2, 2);
		bb.putInt(-60);
		return Base64.getEncoder().encodeToString(bb.array());
	}

	@Test
	public void readsTheServerBlobAndWritesItBack()
	{
		TimeZoneInfo tzi = TimeZoneInfo.fromBase64String(easternBlob());
		assertEquals(300, tzi.Bias);
		assertEquals(0, tzi.StandardBias);
		assertEquals(-60, tzi.DaylightBias);
		assertEquals("Eastern Standard Time", tzi.StandardName);
		assertEquals("Eastern Daylight Time", tzi.DaylightName);
		// extractBytes reduces a transition to month, weekday, week and hour, which is the form
		// these rules are compared in.
		assertArrayEquals(new byte[] { 11, 0, 1, 2 }, TimeZoneInfo.extractBytes(tzi.StandardDate));
		assertArrayEquals(new byte[] { 3, 0, 2, 2 }, TimeZoneInfo.extractBytes(tzi.DaylightDate));
		// Writing back gives the identical Base64 string, so no field is lost or reordered.
		assertEquals(easternBlob(), tzi.getBase46String());
	}

	@Test
	public void describesTheDeviceZone()
	{
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// The device zone goes through getBase46String and back, so the written blob is checked
		// and not only the fields held in memory.
		TimeZoneInfo ny = TimeZoneInfo.fromBase64String(new TimeZoneInfo().getBase46String());
		assertEquals(300, ny.Bias);
		assertEquals(-60, ny.DaylightBias);
		assertEquals("Eastern Standard Time", ny.StandardName);
		assertArrayEquals(new byte[] { 11, 0, 1, 2 }, TimeZoneInfo.extractBytes(ny.StandardDate));
		assertArrayEquals(new byte[] { 3, 0, 2, 2 }, TimeZoneInfo.extractBytes(ny.DaylightDate));

		// last Sunday of March at 02:00 standard time, last Sunday of October at 03:00 summer time
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Amsterdam"));
		TimeZoneInfo ams = new TimeZoneInfo();
		assertEquals(-60, ams.Bias);
		assertEquals("W. Europe Standard Time", ams.StandardName);
		// Week 5 means the last such weekday of the month. The end hour is 3 because it is given
		// in summer time.
		assertArrayEquals(new byte[] { 3, 0, 5, 2 }, TimeZoneInfo.extractBytes(ams.DaylightDate));
		assertArrayEquals(new byte[] { 10, 0, 5, 3 }, TimeZoneInfo.extractBytes(ams.StandardDate));
	}

	@Test
	public void mapsZoneNames()
	{
		assertEquals("America/New_York", TimeZoneInfo.getZoneForName("Eastern Daylight Time").getID());
		assertEquals("Asia/Tokyo", TimeZoneInfo.getZoneForName("Asia/Tokyo").getID());
		// An unknown Windows-style name gives null, while an IANA ID is accepted as it stands.
		assertNull(TimeZoneInfo.getZoneForName("Nowhere Standard Time"));
		assertEquals("Tokyo Standard Time", TimeZoneInfo.getZoneName("Asia/Tokyo"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsAShortBlob()
	{
		// Forty Base64 chars decode to 30 bytes, far short of 172, so parsing must throw
		// IllegalArgumentException.
		TimeZoneInfo.fromBase64String(easternBlob().substring(0, 40));
	}
}
