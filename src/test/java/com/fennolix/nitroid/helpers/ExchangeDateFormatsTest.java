/*
 * Checks the Exchange date helpers with New York as the default zone. The parsers read all three
 * UTC spellings to one instant. The Zulu writer formats in UTC, while the other two writers print
 * the date's local fields. The date-only and contact parsers settle on a local calendar day. Bad
 * text is either rejected with IllegalArgumentException or mapped to null.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExchangeDateFormatsTest
{
	/**
	 * Holds the default zone found before each test, so the JVM-wide change in setZone does not
	 * leak into later test classes.
	 */
	private TimeZone saved;

	@Before
	public void setZone()
	{
		saved = TimeZone.getDefault();
		// A zone with daylight saving makes any mix-up of UTC and local fields visible: in May,
		// New York is four hours behind UTC, so 08:30 UTC is 04:30 local.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
	}

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(saved);
	}

	private static Date local(int y, int m, int d, int h, int min)
	{
		// Builds a date in the current default zone. The month is taken 1-based and shifted to
		// Calendar's 0-based months, so m=5 becomes Calendar month 4, which is May.
		return new GregorianCalendar(y, m - 1, d, h, min).getTime();
	}

	@Test
	public void parsesBothFormsAsUtcAndWritesThemBack()
	{
		// 2024-05-15 08:30 UTC is 04:30 in New York (EDT)
		Date symbols = ExchangeDateFormats.parseDate("2024-05-15T08:30:00.000Z");
		assertEquals(local(2024, 5, 15, 4, 30), symbols);
		assertEquals(symbols, ExchangeDateFormats.parseDate("20240515T083000Z"));
		assertEquals(symbols, ExchangeDateFormats.parseDate("2024-05-15T08:30:00Z"));

		assertEquals("20240515T083000Z", ExchangeDateFormats.convertToASExchangeDateZulu(symbols, true));
		assertEquals("20240515", ExchangeDateFormats.convertToASExchangeDateZulu(symbols, false));
		// the other writers print the local fields of a date the caller already moved to GMT
		Date movedToGmt = local(2024, 5, 15, 8, 30);
		assertEquals("20240515T083000Z", ExchangeDateFormats.convertToASExchangeDate(movedToGmt));
		assertEquals("2024-05-15T08:30:00.000Z", ExchangeDateFormats.convertToASExchangeDateSymbols(movedToGmt));
	}

	@Test
	public void dateOnlyAndContactDatesKeepTheCalendarDay()
	{
		// Midnight UTC read as a date-only value lands on local midnight of the same day, not at
		// 20:00 the evening before.
		assertEquals(local(2024, 5, 15, 0, 0), ExchangeDateFormats.parseDateOnly("2024-05-15T00:00:00.000Z"));
		assertEquals(local(2024, 5, 15, 0, 0), ExchangeDateFormats.parseDateOnly("20240515T000000Z"));
		// a birthday written at midnight in UTC+2 is 22:00 UTC of the day before
		assertEquals(local(1970, 5, 15, 0, 0), ExchangeDateFormats.parseContactDate("1970-05-14T22:00:00.000Z"));
		// 05:00 UTC is also read as the same calendar day, so times on either side of midnight UTC
		// keep the day that was meant.
		assertEquals(local(1970, 5, 15, 0, 0), ExchangeDateFormats.parseContactDate("1970-05-15T05:00:00.000Z"));
	}

	@Test
	public void malformedTextIsRejected()
	{
		// Contact dates give null on bad text, while parseDate and parseDateOnly throw. Each try
		// block fails through AssertionError if no exception arrives.
		assertNull(ExchangeDateFormats.parseContactDate("not a date"));
		try
		{
			ExchangeDateFormats.parseDate("2024-13-45T99:00:00.000Z");
			throw new AssertionError("accepted a bad date");
		}
		catch (IllegalArgumentException expected)
		{
		}
		try
		{
			ExchangeDateFormats.parseDateOnly("2024");
			throw new AssertionError("accepted a bad date");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
