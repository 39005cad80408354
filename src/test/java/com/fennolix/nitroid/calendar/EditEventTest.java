/*
 * Opens EditEvent with an intent carrying a start time, an item id with copy or series flags, or
 * an ICS file. Each test fills the form through views, buttons and dialog controls, saves, and
 * checks the saved Event row. Where needed it also checks the server's contents through a full
 * calendar resync. setUp gives every test the fixture's account and recurring event in UTC, and
 * tearDown waits out syncs. save presses Save and waits until the activity finishes and the sync
 * thread stops, so later reads see settled data.
 */
package com.fennolix.nitroid.calendar;

import static com.fennolix.nitroid.calendar.CalendarFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.DlgGAL;
import com.fennolix.nitroid.DlgRecurrences;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.FreeBusyData;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** EditEvent (windroid.EDIT_EVENT) saving to alice's calendar on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EditEventTest
{
	/**
	 * Three days and ten hours after DEC15; new events start at this time.
	 */
	private static final long DEC18_10 = DEC15 + 3 * DAY + 10 * HOUR;

	@Before
	public void setUp() throws Exception
	{
		CalendarFixture.setUp();
	}

	@After
	public void tearDown() throws Exception
	{
		CalendarFixture.tearDown();
	}

	private static EditEvent open(Intent i)
	{
		// Every intent gets the editor's action before the activity is built and taken through
		// setup.
		return Robolectric.buildActivity(EditEvent.class, i.setAction("windroid.EDIT_EVENT")).setup().get();
	}

	private static Spinner firstSpinner(View v)
	{
		// Depth-first search that returns the first Spinner in the view tree, or null when there
		// is none.
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++)
			if (firstSpinner(((ViewGroup) v).getChildAt(k)) != null)
				return firstSpinner(((ViewGroup) v).getChildAt(k));
		return null;
	}

	/** Checks only the n-th weekday box (0 = Sunday) of the recurrence dialog. */
	private static void checkDay(View v, int[] k, int n)
	{
		// k[0] counts checkboxes across the whole walk in tree order. Only the box whose position
		// equals n ends up checked; all others are cleared.
		if (v instanceof CheckBox)
			((CheckBox) v).setChecked(k[0]++ == n);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			checkDay(((ViewGroup) v).getChildAt(i), k, n);
	}

	private static void save(EditEvent ee) throws Exception
	{
		ee.findViewById(R.id.btnSave).performClick();
		// Saving finishes the activity and starts a sync, and both must be complete before the
		// database is read.
		waitFor(() -> ee.isFinishing() && !StartupReceiver.isThreadRunning());
	}

	@Test
	public void newEventWithRecurrenceOptionsAndAttendeesReachesTheServer() throws Exception
	{
		EditEvent ee = open(new Intent().putExtra("windroid.extra.START_TIME", DEC18_10));
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Planning");
		((EditText) ee.findViewById(R.id.edtLocation)).setText("Room 3");
		((AutoCompleteTextView) ee.findViewById(R.id.txtToEmail)).setText("bob@example.com");
		// Adds the typed address to the attendee list.
		ee.findViewById(R.id.btnAddTo).performClick();
		((Spinner) ee.findViewById(R.id.spn_Reminders)).setSelection(4);
		((Spinner) ee.findViewById(R.id.spn_Privacy)).setSelection(Event.EVT_PRIVACY_PRIVATE);
		((Spinner) ee.findViewById(R.id.spn_FBStatus)).setSelection(1);
		// The recurrence dialog is read back as the latest dialog. Its first spinner picks the
		// pattern and the day boxes pick one weekday. It is closed by dismissing it, and the
		// assertions below show the choices still reach the event.
		ee.findViewById(R.id.btnSetRecurrence).performClick();
		DlgRecurrences rec = (DlgRecurrences) ShadowDialog.getLatestDialog();
		firstSpinner(rec.getWindow().getDecorView()).setSelection(2);
		// n = 5 checks the sixth box, counting from Sunday at 0.
		checkDay(rec.getWindow().getDecorView(), new int[] { 0 }, 5);
		shadowOf(Looper.getMainLooper()).idle();
		rec.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		save(ee);

		// serverSubjects resyncs the calendar, so finding the title shows the event was uploaded.
		assertTrue(serverSubjects().contains("Planning"));
		Event e = event("Planning");
		assertEquals("Room 3", e.Location);
		assertTrue(e.Attendees, e.Attendees.contains("bob@example.com"));
		assertTrue(e.IsRecurrence);
		assertEquals(1, e.RecType);
		assertEquals(Event.EVT_PRIVACY_PRIVATE, e.Privacy);
		assertEquals(Event.EVT_FBSTATUS_TENTATIVE, e.FBStatus);
		// Position 4 of the reminder spinner is saved as 15 minutes.
		assertEquals(15, e.ReminderMinutes);
		assertEquals(new Date(DEC18_10), e.StartDateTime);
	}

	@Test
	public void attendeeFromTheAddressBook() throws Exception
	{
		EditEvent ee = open(new Intent().putExtra("windroid.extra.START_TIME", DEC18_10));
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Review");
		final AutoCompleteTextView to = (AutoCompleteTextView) ee.findViewById(R.id.txtToEmail);
		to.setText("bob");
		ee.findViewById(R.id.btnAddToGAL).performClick();
		DlgGAL gal = (DlgGAL) ShadowDialog.getLatestDialog();
		// The dialog's content has a search row first, whose second child starts the lookup, and
		// the result list second.
		ViewGroup lay = (ViewGroup) ((ViewGroup) gal.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) lay.getChildAt(0)).getChildAt(1).performClick();
		final ListView list = (ListView) lay.getChildAt(1);
		// The directory lookup finishes asynchronously, so the wait ends once the list has exactly
		// one match.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// Picking the match adds its address to the attendees.
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		save(ee);
		String att = event("Review").Attendees;
		assertTrue(att, att.contains("bob@example.com"));
	}

	@Test
	public void endBeforeStartIsMovedAndAllDaySnapsToMidnight() throws Exception
	{
		EditEvent ee = open(new Intent().putExtra("windroid.extra.START_TIME", DEC18_10));
		ee.findViewById(R.id.btnEndTime).performClick();
		TimePickerDialog tp = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// An 8:00 end falls before the 10:00 start, so the editor moves the end to one hour after
		// the start, as the button text shows.
		tp.updateTime(8, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(DateFormat.format(Constants.getDFMT_TIME(), new Date(DEC18_10 + HOUR)).toString(),
			((android.widget.Button) ee.findViewById(R.id.btnEndTime)).getText().toString());
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Early");
		((CheckBox) ee.findViewById(R.id.chkAllDay)).performClick();
		// All day moves the start to midnight of that day and the end to the next midnight.
		save(ee);
		Event e = event("Early");
		assertEquals(new Date(DEC15 + 3 * DAY), e.StartDateTime);
		assertTrue(e.IsAllDay);
		assertEquals(new Date(DEC15 + 4 * DAY), e.EndDateTime);
	}

	@Test
	public void editCopyAndSeries() throws Exception
	{
		Event team = event("Team meeting");
		// Opening by id loads the existing event; renaming it leaves the start time unchanged.
		EditEvent ee = open(new Intent().putExtra("windroid.extra.ITEM_ID", (long) team._id));
		assertEquals("Team meeting", ((EditText) ee.findViewById(R.id.edtTitle)).getText().toString());
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Team meeting moved");
		save(ee);
		assertEquals(new Date(DEC15 + 9 * HOUR), event("Team meeting moved").StartDateTime);

		// The copy flag saves a new event and leaves the opened one as it was, so both subjects
		// reach the server.
		ee = open(new Intent().putExtra("windroid.extra.ITEM_ID", (long) event("Team meeting moved")._id).putExtra("windroid.extra.COPY_ITEM", true));
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Team meeting copy");
		save(ee);

		Event occ = (Event) new Event().loadWhere(db(), false, null, "RecurrenceParent='standup'", null, null, null, null, "1", "").get(0);
		// Opening an occurrence with the series flag edits the series: the start date shows the
		// series' first day and the recurrence button is visible.
		ee = open(new Intent().putExtra("windroid.extra.ITEM_ID", (long) occ._id).putExtra("windroid.extra.EDIT_SERIES", true));
		assertEquals("Tue, 01 Dec", ((android.widget.Button) ee.findViewById(R.id.btnStartDate)).getText().toString());
		assertEquals(View.VISIBLE, ee.findViewById(R.id.btnSetRecurrence).getVisibility());
		assertTrue(serverSubjects().containsAll(java.util.List.of("Team meeting moved", "Team meeting copy")));
	}

	@Test
	public void aPauseKeepsTheEditsAndSavesEachAttendeeOnce() throws Exception
	{
		Event team = event("Team meeting");
		team.Attendees = "bob@example.com";
		// The attendee is stored before opening, so the editor loads it with the event.
		team.save(db(), "");
		ActivityController<EditEvent> ctl = Robolectric.buildActivity(EditEvent.class,
			new Intent("windroid.EDIT_EVENT").putExtra("windroid.extra.ITEM_ID", (long) team._id)).setup();
		EditEvent ee = ctl.get();
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Team meeting with Bob");
		// A pause and resume must neither lose the typed title nor add the loaded attendee a
		// second time.
		ctl.pause().resume();
		save(ee);
		Event saved = Event.getEventForID(db(), team._id);
		// split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// counts the occurrences of the address.
		assertEquals(saved.Attendees, 1, saved.Attendees.split("bob@example.com", -1).length - 1);
		assertEquals("Team meeting with Bob", saved.Subject);
	}

	@Test
	public void aMovedOccurrenceKeepsItsOriginalStartAsTheException() throws Exception
	{
		// Loads the earliest occurrence of the series.
		Event occ = (Event) new Event().loadWhere(db(), false, null, "RecurrenceParent='standup'", null, null, null, "StartDateTime", "1", "").get(0);
		EditEvent ee = open(new Intent().putExtra("windroid.extra.ITEM_ID", (long) occ._id));
		ee.findViewById(R.id.btnStartTime).performClick();
		((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 0);
		// Moves the start from 11:00 to 14:00, three hours later.
		press(DialogInterface.BUTTON_POSITIVE);
		save(ee);
		Event moved = Event.getEventForID(db(), occ._id);
		assertEquals(new Date(occ.StartDateTime.getTime() + 3 * HOUR), moved.StartDateTime);
		// The exception start keeps the occurrence's start from before the move.
		assertEquals(occ.StartDateTime, moved.ExceptionStartTime);
	}

	@Test
	public void importsAnIcsFile() throws Exception
	{
		File ics = new File(MainApp.Instance.getFilesDir(), "invite.ics");
		try (FileWriter w = new FileWriter(ics))
		{
			// A minimal ICS calendar with one event in UTC; its start is asserted below as DEC15
			// plus six days and 13 hours.
			w.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:PUBLISH\r\nBEGIN:VEVENT\r\nUID:ics-1\r\nSUMMARY:Imported review\r\n"
				+ "DTSTART:20261221T130000Z\r\nDTEND:20261221T140000Z\r\nLOCATION:Room 4\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
		}
		// A file URI as the data makes the editor import the event and fill the form from it.
		EditEvent ee = open(new Intent().setData(Uri.fromFile(ics)));
		assertEquals("Imported review", ((EditText) ee.findViewById(R.id.edtTitle)).getText().toString());
		save(ee);
		Event e = event("Imported review");
		// The imported invitation is saved with the user not as its organizer.
		assertFalse(e.IsOrganizer);
		assertEquals(new Date(DEC15 + 6 * DAY + 13 * HOUR), e.StartDateTime);
	}

	@Test
	public void availabilityFromTheServerSetsTheTimes() throws Exception
	{
		ActivityController<EditEvent> ctl = Robolectric.buildActivity(EditEvent.class,
			new Intent("windroid.EDIT_EVENT").putExtra("windroid.extra.START_TIME", DEC15 + 10 * HOUR)).setup();
		EditEvent ee = ctl.get();
		((AutoCompleteTextView) ee.findViewById(R.id.txtToEmail)).setText("bob@example.com");
		ee.findViewById(R.id.btnAddTo).performClick();
		((EditText) ee.findViewById(R.id.edtTitle)).setText("Sync-up");
		shadowOf(ee).clickMenuItem(R.id.mnuAvailability);
		// The menu item starts the free/busy screen for a result. peek reads that intent without
		// removing it.
		Intent fb = shadowOf(ee).peekNextStartedActivityForResult().intent;
		assertEquals("windroid.SHOW_FREEBUSY", fb.getAction());
		// The addresses list the account's own address first, then the attendee.
		assertEquals("alice@example.com;bob@example.com", fb.getStringExtra("windroid.extra.FREEBUSY_EMAILS"));
		// The free/busy activity is built from a copy of the intent and fetches its data in the
		// background.
		Availability av = Robolectric.buildActivity(Availability.class, new Intent(fb)).setup().get();
		// mFBdata holds one entry per address, in the same order. The wait ends when the first
		// entry's block has been fetched.
		waitFor(() -> av.mFBdata.get(0).getBlockColor(at(DEC15 + 9 * HOUR)) != FreeBusyData.FB_COLOR_NOT_FETCHED);
		assertEquals(FreeBusyData.FB_COLOR_BUSY, av.mFBdata.get(0).getBlockColor(at(DEC15 + 9 * HOUR)));
		assertEquals(FreeBusyData.FB_COLOR_AVAILABLE, av.mFBdata.get(0).getBlockColor(at(DEC15 + 11 * HOUR)));
		assertEquals(FreeBusyData.FB_COLOR_BUSY, av.mFBdata.get(1).getBlockColor(at(DEC15 + DAY + 14 * HOUR)));

		float x = 22 * 12 + 2, y = 20; // 11:00, first row
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point select that slot, and Apply returns it as the
		// activity's result.
		av.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		av.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		av.findViewById(R.id.btnApply).performClick();
		// The two activities are built separately, so the result is handed to the editor by hand.
		// The editor is then paused and resumed before saving.
		shadowOf(ee).receiveResult(fb, Activity.RESULT_OK, shadowOf(av).getResultIntent());
		ctl.pause().resume();
		save(ee);
		// The chosen slot becomes a one-hour event from 11:00 to 12:00.
		assertEquals(new Date(DEC15 + 11 * HOUR), event("Sync-up").StartDateTime);
		assertEquals(new Date(DEC15 + 12 * HOUR), event("Sync-up").EndDateTime);
	}

	private static java.util.Calendar at(long t)
	{
		// Uses a Calendar in the default zone, which setUp set to UTC.
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(t);
		return c;
	}
}
