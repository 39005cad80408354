/*
 * Shared static set-up for the calendar tests. setUp sets the default time zone to UTC, creates a
 * synced account and saves a weekly recurring event, then expands its occurrences into the
 * database. tearDown waits for any sync thread to stop. The helpers find events by subject, resync
 * the calendar folder from scratch to list what the server holds, press dialog buttons, and poll a
 * condition while draining the main looper. acc is shared between setUp and serverSubjects, so
 * setUp must run first.
 */
package com.fennolix.nitroid.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Shared set-up of the calendar tests: alice's synced calendar (in UTC) plus a weekly Tuesday 11:00 "Standup". */
class CalendarFixture
{
	/**
	 * HOUR and DAY are in milliseconds; the tests express times as DEC15 plus offsets of these.
	 */
	static final long DEC15 = 1797292800000L, HOUR = 3600000L, DAY = 24 * HOUR;
	static TestAccount acc;

	static SQLiteDatabase db()
	{
		return BaseServiceProvider.getDatabase(MainApp.Instance, false);
	}

	static void setUp() throws Exception
	{
		// UTC makes the day and hour offsets match the times the app formats and stores.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		acc = TestAccount.create("alice");
		Event r = new Event();
		r.EventID = "standup";
		r.Subject = "Standup";
		r.FolderID = "7";
		// Starts 14 days before DEC15 at 11:00 and lasts one hour.
		r.StartDateTime = new Date(DEC15 - 14 * DAY + 11 * HOUR);
		r.EndDateTime = new Date(r.StartDateTime.getTime() + HOUR);
		r.IsRecurrence = true;
		r.RecType = 1;
		r.RecInterval = 1;
		r.RecDayOfWeek = 4;
		r.save(db(), "");
		// Expands the series into occurrence rows, which the tests find through
		// RecurrenceParent='standup'.
		r.expandRecurrences(db(), null, 1, null);
	}

	/** Lets a sync that the test started end before the next test builds its application. */
	static void tearDown() throws Exception
	{
		waitFor(() -> !StartupReceiver.isThreadRunning());
	}

	/** The event (a series' master before its occurrences) of that subject. */
	static Event event(String subject)
	{
		// Ordering by RecurrenceParent IS NOT NULL puts the master (0) before its occurrences (1),
		// then sorts by start. The loop returns the first row, or null when none match.
		for (Object o : new Event().loadWhere(db(), false, new Event().getColumnNames(), "Subject=?", new String[] { subject }, null, null,
				"RecurrenceParent IS NOT NULL, StartDateTime", null, ""))
			return (Event) o;
		return null;
	}

	/** Subjects of the calendar as the server has it: the folder is synced afresh (key reset, then one pass). */
	static List<String> serverSubjects()
	{
		Folder cal = Folder.getCalendarFolder(db());
		// Clearing the sync key makes the next pass fetch the whole folder, not only the changes.
		cal.ASSyncKey = null;
		cal.save(db(), "");
		acc.sync();
		List<String> l = new ArrayList<String>();
		// Keeps only rows without a parent, which are masters and single events, not occurrences.
		for (Object o : new Event().loadWhere(db(), false, null, "RecurrenceParent IS NULL", null, null, null, null, null, ""))
			l.add(((Event) o).Subject);
		return l;
	}

	/** Presses a button of the latest dialog. */
	static void press(int which)
	{
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier c) throws Exception
	{
		// Up to 200 tries at 50 ms each, about 10 seconds, draining the looper each time; the
		// final assert fails if the condition is still false.
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.getAsBoolean());
	}
}
