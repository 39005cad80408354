/*
 * Opens single events in the event details activity and checks what its buttons and menu items
 * produce. This covers the shown fields, attendee rows, phone links, map and reminder intents,
 * categories, replies, proposals, forwards, series edits, deletions and cancellation. Each test
 * starts from CalendarFixture's data and saves any changes to an event before opening it through
 * show, so the screen loads the saved values. Dialogs are answered through press, and background
 * work is awaited by polling until the daemon thread stops, before the database or the server is
 * read.
 */
package com.fennolix.nitroid.calendar;

import static com.fennolix.nitroid.calendar.CalendarFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.settings.DlgSnoozeSettings;
import com.fennolix.nitroid.EditContact;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.ShowContact;
import com.fennolix.nitroid.ShowEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ShowEvent (windroid.SHOW_EVENT) on alice's synced "Team meeting" and the "Standup" series. */
@RunWith(RobolectricTestRunner.class)
public class ShowEventTest
{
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

	private ShowEvent show(Event e)
	{
		// The item id extra is passed as a long, cast from _id.
		return Robolectric.buildActivity(ShowEvent.class, new Intent("windroid.SHOW_EVENT").putExtra("windroid.extra.ITEM_ID", (long) e._id))
			.setup().get();
	}

	private static long visible(String subject)
	{
		// Counts the stored events with that subject over all times from 1 to Long.MAX_VALUE, as
		// Event.getEvents returns them.
		return Event.getEvents(db(), 1, Long.MAX_VALUE).stream().filter(x -> subject.equals(x.Subject)).count();
	}

	/** The first shown occurrence of the Standup series. */
	private static Event child()
	{
		// Occurrences are the rows whose RecurrenceParent is 'standup' and whose Status is 1.
		// Ordering by StartDateTime with a limit of "1" gives the earliest one, and get(0) throws
		// if there is none.
		return (Event) new Event().loadWhere(db(), false, new Event().getColumnNames(), "RecurrenceParent='standup' AND Status=1", null, null, null,
			"StartDateTime", "1", "").get(0);
	}

	@Test
	public void detailsAttendeesDialMapReminderAndCategories() throws Exception
	{
		Event e = event("Team meeting");
		e.Organizers = "Bob Brown <bob@example.com>";
		e.Attendees = "Carol Clark <carol@example.org>;Dan Dale <dan@example.net>";
		e.Body = "Bridge +1 555 0100, then the code.";
		e.save(db(), "");
		ShowEvent se = show(e);
		assertEquals("Team meeting", ((TextView) se.findViewById(R.id.txtSubjectAppointment)).getText().toString());
		assertEquals(e.getWidgetTimingString(), ((TextView) se.findViewById(R.id.txtFromTo)).getText().toString());
		assertEquals("Bob Brown <bob@example.com>", ((TextView) se.findViewById(R.id.txtOrganizer)).getText().toString());

		se.findViewById(R.id.btnShowAttendees).performClick();
		ViewGroup list = (ViewGroup) se.findViewById(R.id.layAttendeeList);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(5, list.getChildCount()); // two headers, three parties
		// The assertions require ShowContact for row 3 and EditContact for row 4, with dan's
		// address filled in as the extra.
		list.getChildAt(3).findViewById(R.id.BtnAddOrView).performClick();
		assertEquals(ShowContact.class.getName(), shadowOf(se).getNextStartedActivity().getComponent().getClassName());
		list.getChildAt(4).findViewById(R.id.BtnAddOrView).performClick();
		Intent add = shadowOf(se).getNextStartedActivity();
		assertEquals(EditContact.class.getName(), add.getComponent().getClassName());
		assertEquals("dan@example.net", add.getStringExtra("windroid.extra.CONTACT_EMAIL"));

		WebView notes = (WebView) se.findViewById(R.id.htmlEventBody);
		// The phone number in the body must be rendered as a tdphone: link.
		assertTrue(shadowOf(notes).getLastLoadDataWithBaseURL().data.contains("<a href=\"tdphone:+1 555 0100\">"));
		// The first tdphone link opens the dial panel, and the second, with only 4711, places the
		// call. The number loses its spaces, the extra follows a ';', and a '#' is encoded as %23.
		se.shouldOverrideUrlLoading(notes, "tdphone:+1 555 0100");
		assertEquals(View.VISIBLE, se.findViewById(R.id.layDialMode).getVisibility());
		se.shouldOverrideUrlLoading(notes, "tdphone:4711");
		Intent call = shadowOf(se).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+15550100;4711%23", call.getDataString());
		// The dialed URI is also stored in the event's ErrorMessage field.
		assertEquals("tel:+15550100;4711%23", event("Team meeting").ErrorMessage);

		se.findViewById(R.id.btnMapLocation).performClick();
		// The map intent is a geo query on the event's location with spaces as '+', which here
		// gives Room+1.
		assertEquals("geo:0,0?q=Room+1", shadowOf(se).getNextStartedActivity().getDataString());

		se.findViewById(R.id.btnReminder).performClick();
		DlgSnoozeSettings snooze = (DlgSnoozeSettings) ShadowDialog.getLatestDialog();
		// The dialog's choice is taken from SnoozeMinutes when it is dismissed, and idling the
		// looper runs the dismiss handling before the event is read.
		snooze.SnoozeMinutes = 30;
		snooze.dismiss();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Event after = event("Team meeting");
		assertEquals(Event.EVT_REMINDER_SNOOZING, after.ReminderStatus);
		// The reminder must fall 30 minutes from now within one minute, because the clock moves
		// between the save and the check.
		assertEquals(System.currentTimeMillis() + 30 * 60000L, after.ReminderAt.getTime(), 60000);
		assertEquals(after.getReminderDescription(), ((Button) se.findViewById(R.id.btnReminder)).getText().toString());

		// A category is added first, so the dialog's list has an entry at position 0. Confirming
		// must give the event a category string that includes Project X.
		CategoryManager.addCategory("Project X");
		se.findViewById(R.id.layCatBar).performClick();
		AlertDialog cats = (AlertDialog) ShadowDialog.getLatestDialog();
		cats.getListView().performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(CategoryManager.getCategoryString(event("Team meeting").CatIDs), ((TextView) se.findViewById(R.id.txtCatBlock)).getText().toString());
		assertTrue(CategoryManager.getCategoryString(event("Team meeting").CatIDs).contains("Project X"));
	}

	@Test
	public void replyEditProposeAndForward() throws Exception
	{
		Event e = event("Team meeting");
		e.Organizers = "Bob Brown <bob@example.com>";
		e.Attendees = "Carol Clark <carol@example.org>";
		e.Optionals = "Dan Dale <dan@example.net>";
		e.save(db(), "");
		ShowEvent se = show(e);
		// Reply all sends to the organizer and copies the attendees and optionals joined by ';',
		// while a plain reply leaves CC unset.
		shadowOf(se).clickMenuItem(R.id.mnuEvtReplyAll);
		Intent mail = shadowOf(se).getNextStartedActivity();
		assertEquals("windroid.SEND_MAIL", mail.getAction());
		assertEquals("Bob Brown <bob@example.com>", mail.getStringExtra("windroid.extra.TO_ADDRESS"));
		assertEquals("Carol Clark <carol@example.org>;Dan Dale <dan@example.net>", mail.getStringExtra("windroid.extra.CC_ADDRESS"));
		assertEquals("RE: Team meeting", mail.getStringExtra("windroid.extra.SUBJECT"));
		shadowOf(se).clickMenuItem(R.id.mnuEvtReply);
		assertNull(shadowOf(se).getNextStartedActivity().getStringExtra("windroid.extra.CC_ADDRESS"));

		// Propose opens the event editor in proposal mode.
		shadowOf(se).clickMenuItem(R.id.mnuEvtPropose);
		Intent prop = shadowOf(se).getNextStartedActivity();
		assertEquals("windroid.EDIT_EVENT", prop.getAction());
		assertTrue(prop.getBooleanExtra("windroid.extra.PROPOSAL_MODE", false));

		shadowOf(se).clickMenuItem(R.id.mnuEvtForward);
		Intent fw = shadowOf(se).getNextStartedActivity();
		assertEquals("FW: Team meeting", fw.getStringExtra("windroid.extra.SUBJECT"));
		// Forward attaches the event as iCalendar text published with METHOD:PUBLISH.
		String ical = fw.getStringExtra("windroid.extra.ICALATTACHMENT");
		assertTrue(ical, ical.contains("METHOD:PUBLISH") && ical.contains("SUMMARY:Team meeting") && ical.contains("BEGIN:VEVENT"));

		Event occ = child();
		ShowEvent so = show(occ);
		// For an occurrence, Edit asks about the series. Positive opens the editor with
		// EDIT_SERIES true and the occurrence's own id, and neutral opens it without that extra.
		shadowOf(so).clickMenuItem(R.id.mnuEditEvent);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent series = shadowOf(so).getNextStartedActivity();
		assertEquals(occ._id, series.getLongExtra("windroid.extra.ITEM_ID", -1));
		assertTrue(series.getBooleanExtra("windroid.extra.EDIT_SERIES", false));
		shadowOf(so).clickMenuItem(R.id.mnuEditEvent);
		press(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(shadowOf(so).getNextStartedActivity().hasExtra("windroid.extra.EDIT_SERIES"));
		shadowOf(so).clickMenuItem(R.id.mnuEvtForwardSeries);
		// Forwarding the series attaches a weekly RRULE, which the single forward does not check
		// for.
		assertTrue(shadowOf(so).getNextStartedActivity().getStringExtra("windroid.extra.ICALATTACHMENT").contains("RRULE:FREQ=WEEKLY"));
	}

	@Test
	public void deleteOccurrenceThenSeriesAndASyncedEventFromTheServer() throws Exception
	{
		// The Standup series is expanded first, so there are several occurrences to count and
		// delete.
		event("Standup").expandRecurrences(db(), null, 3, null);
		long before = visible("Standup");
		ShowEvent so = show(child());
		shadowOf(so).clickMenuItem(R.id.mnuDeleteEvent);
		// Neutral deletes only this occurrence: the activity finishes and the visible count drops
		// by exactly one.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(so.isFinishing());
		assertEquals(before - 1, visible("Standup"));
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());

		so = show(child());
		shadowOf(so).clickMenuItem(R.id.mnuDeleteEvent);
		// Positive deletes the whole series: nothing stays visible, and every Standup row is left
		// with Operation 3.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, visible("Standup"));
		assertEquals(0, new Event().loadWhere(db(), false, null, "Subject='Standup' AND Operation<>3", null, null, null, null, null, "").size());
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());

		// The CANCELEVENT extra opens the activity straight into a cancel confirmation. Confirming
		// returns CANCELEVENT_DONE as "true", and after the background work the event is gone from
		// the server.
		ShowEvent st = Robolectric.buildActivity(ShowEvent.class, new Intent("windroid.SHOW_EVENT")
			.putExtra("windroid.extra.ITEM_ID", (long) event("Team meeting")._id).putExtra("windroid.extra.CANCELEVENT", "yes")).setup().get();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true", shadowOf(st).getResultIntent().getStringExtra("windroid.extra.CANCELEVENT_DONE"));
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());
		assertFalse(serverSubjects().contains("Team meeting"));
	}

	@Test
	public void cancelledOccurrenceIsStoredAsDeleted() throws Exception
	{
		Event occ = child();
		// as a cancellation mail for that one occurrence removes it (ViewMessage.cancelAppointmentAfterConfirm)
		SliderViewBase.deleteEventInstance(event("Standup"), occ.StartDateTime);
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());
		// The occurrence's row stays in the table with Status 6.
		assertEquals(6, Event.getEventForID(db(), (long) occ._id).Status);
	}
}
