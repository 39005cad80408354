/*
 * Drives the day calendar activity under Robolectric against the account and data that
 * CalendarFixture prepares. It checks where events land in the day, week, month and agenda views,
 * and how the month navigator and the menu items move the start date. It also checks how meeting
 * answers go from the long-press menu to queued and then sent mail. Each test gets a fresh fixture
 * and a fresh activity opened at DEC15 plus five hours in Day mode. The helpers find day-pager
 * pages by their string tag and turn drawn rectangles back into column and hour slots, so
 * assertions compare plain strings. Loading and sync do not finish at once, so most checks poll
 * with waitFor.
 */
package com.fennolix.nitroid.calendar;

import static com.fennolix.nitroid.calendar.CalendarFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.easserver.EasServer;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.DlgMeetingResponse;
import com.fennolix.nitroid.LocalizedDatePicker;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** FlipCalendar (windroid.VIEW_CALENDAR_DAY) on alice's synced calendar. */
@RunWith(RobolectricTestRunner.class)
public class FlipCalendarTest
{
	/**
	 * The activity under test, rebuilt by setUp for every test so that state changed in one test
	 * does not reach the next.
	 */
	private FlipCalendar cal;

	@Before
	public void setUp() throws Exception
	{
		// Runs before the activity is built just below, so the activity opens on the fixture's
		// account and events.
		CalendarFixture.setUp();
		// The calendar mode goes in as the enum's ordinal, not as its name.
		Intent i = new Intent("windroid.VIEW_CALENDAR_DAY").putExtra("windroid.extra.SHOW_DATE", DEC15 + 5 * HOUR)
			.putExtra("windroid.extra.CALENDAR_MODE", CalendarView.VIEW_MODE.Day.ordinal());
		// setup() takes the activity through create, start and resume, so its views exist before a
		// test touches them.
		cal = Robolectric.buildActivity(FlipCalendar.class, i).setup().get();
	}

	@After
	public void tearDown() throws Exception
	{
		CalendarFixture.tearDown();
	}

	/**
	 * Finds a day-pager page by its tag, which is the decimal string of its position. It returns
	 * null while that page is not instantiated, and callers poll until it exists.
	 */
	private ViewGroup page(int pos)
	{
		return (ViewGroup) ((ViewPager) cal.findViewById(R.id.day_pager)).findViewWithTag("" + pos);
	}

	/** Subject@day-column@hour of each event drawn on the page. */
	private List<String> slots(int pos)
	{
		// Each entry reads Subject@column@hour, built from the hit lists of the page's DayView.
		List<String> l = new ArrayList<String>();
		// Returns an empty list while the page is missing or its first child has zero width, so
		// waitFor callers retry instead of drawing into a zero-sized bitmap.
		if (page(pos) == null || page(pos).getChildAt(0).getWidth() == 0)
			return l;
		// The DayView is the first child of the page's second child.
		DayView dv = (DayView) ((ViewGroup) page(pos).getChildAt(1)).getChildAt(0);
		// The page is drawn before mHitEvents and mHitRects are read, and the loop below expects
		// one rectangle per drawn event.
		dv.draw(new Canvas(Bitmap.createBitmap(dv.getWidth(), dv.getHeight(), Bitmap.Config.ARGB_8888)));
		// Column width is the view width left after the zoomed hour header, split among mnDays
		// days. For example, a 720-pixel view with an 80-pixel header and 7 days gives columns of
		// about 91.4 pixels.
		float cw = (dv.getWidth() - dv.zoomedHdrWidth) / (float) dv.mnDays;
		for (int k = 0; k < dv.mHitEvents.size(); k++)
		{
			RectF r = dv.mHitRects.get(k);
			// The column is the rectangle centre's offset past the header divided by the column
			// width, truncated. The hour is the rectangle top divided by the row height and
			// rounded, so a top at 9.02 rows reads as hour 9.
			l.add(dv.mHitEvents.get(k).Subject + "@" + (int) ((r.centerX() - dv.zoomedHdrWidth) / cw) + "@" + Math.round(r.top / dv.zoomedRowHeight));
		}
		return l;
	}

	/** The month block on the navigator's page in view. */
	private static View shown(ViewPager nav)
	{
		// The page in view is the child whose left edge equals the pager's scroll offset. The
		// month block is the first child of that page's month holder, and null comes back until
		// such a child exists.
		for (int k = 0; k < nav.getChildCount(); k++)
			if (nav.getChildAt(k).getLeft() == nav.getScrollX())
				return ((ViewGroup) nav.getChildAt(k).findViewById(R.id.lvViewMonthHolder)).getChildAt(0);
		return null;
	}

	@Test
	public void dayWeekMonthAndAgendaShowEachEventInItsSlotWithRecurrencesExpanded() throws Exception
	{
		// Page 500 holds the start date. The weekly Standup must be drawn in column 0 at hour 11
		// next to the Team meeting at 9.
		waitFor(() -> slots(500).contains("Standup@0@11"));
		assertTrue(slots(500).contains("Team meeting@0@9"));

		((ViewPager) cal.findViewById(R.id.day_pager)).setCurrentItem(507);
		// Seven pages on, still in Day mode, the start date moves by seven days and the Standup
		// shows again at the same hour, so its recurrence is expanded.
		waitFor(() -> page(507) != null && slots(507).contains("Standup@0@11"));
		assertEquals(new Date(DEC15 + 7 * DAY), cal.mStartDate);

		((ViewPager) cal.findViewById(R.id.day_pager)).setCurrentItem(500);
		// Week mode keeps page 500 but starts the week two days before DEC15. DEC15 therefore
		// falls in column 2, and the Dentist event two days later falls in column 4.
		cal.findViewById(R.id.rbtn_Week).performClick();
		waitFor(() -> slots(500).size() == 3);
		assertTrue(slots(500).containsAll(List.of("Team meeting@2@9", "Standup@2@11", "Dentist@4@15")));
		assertEquals(new Date(DEC15 - 2 * DAY), cal.mStartDate);

		cal.findViewById(R.id.rbtn_Month).performClick();
		// The month block has to be laid out before it can be drawn, so the wait is for a nonzero
		// width.
		waitFor(() -> page(500) != null && page(500).getChildAt(0).getWidth() > 0);
		final MonthBlock mb = (MonthBlock) page(500).getChildAt(0);
		final List<String> drawn = new ArrayList<String>();
		// This Canvas records text instead of rendering it. Each string below the header band is
		// tagged with its column (x over a seventh of the width) and its row (offset below the
		// band over a sixth of the remaining height).
		Canvas rec = new Canvas(Bitmap.createBitmap(mb.getWidth(), mb.getHeight(), Bitmap.Config.ARGB_8888))
		{
			@Override
			public void drawText(String text, float x, float y, Paint paint)
			{
				// The header band is taken as two text lines, each the font's descent minus ascent
				// plus 4. For a 12-pixel line that is 32 pixels, and text at or above the band is
				// not recorded.
				float top = 2 * (paint.descent() - paint.ascent() + 4);
				if (y > top)
					drawn.add(text + "@" + (int) (x / (mb.getWidth() / 7f)) + "@" + (int) ((y - top) / ((mb.getHeight() - top) / 6f)));
			}
		};
		// The block is redrawn and re-recorded until the Standup shows in row 5, the last row of
		// the grid, so the whole month is loaded before the broader assertion.
		waitFor(() -> {
			drawn.clear();
			mb.draw(rec);
			return drawn.contains("Standup@2@5");
		});
		// The Standup in rows 0, 4 and 5 shows the weekly series expanded across the whole month
		// grid, not only near DEC15.
		assertTrue(drawn.containsAll(List.of("Standup@2@0", "Standup@2@4", "Team meeting@2@2", "Dentist@4@2")));

		cal.findViewById(R.id.rbtn_Agenda).performClick();
		final ListView agenda = (ListView) cal.findViewById(R.id.lstAppointments);
		waitFor(() -> agenda.getCount() > 0);
		List<String> subjects = new ArrayList<String>();
		// Rows that are not Event objects are skipped by the instanceof check.
		for (int k = 0; k < agenda.getCount(); k++)
			if (agenda.getItemAtPosition(k) instanceof Event)
				subjects.add(((Event) agenda.getItemAtPosition(k)).Subject);
		// The collected subjects are the failure message, so a failing run shows what the agenda
		// held.
		assertTrue(subjects.toString(), subjects.containsAll(List.of("Team meeting", "Standup", "Dentist")));
	}

	@Test
	public void navigatorGotoTodayRefreshAndOptions() throws Exception
	{
		// BtnGoto makes the month navigator pager visible, and it must be laid out before a touch
		// on it can be mapped to a cell.
		cal.findViewById(R.id.BtnGoto).performClick();
		final ViewPager nav = (ViewPager) cal.findViewById(R.id.month_pager);
		assertEquals(View.VISIBLE, nav.getVisibility());
		waitFor(() -> shown(nav) != null && shown(nav).getWidth() > 0);
		View mb = shown(nav);
		// Thursday 17th: row 2, column 4 of the December grid.
		float top = 8, x = mb.getWidth() / 7f * 4.5f, y = top + (mb.getHeight() - top) / 6f * 2.5f;
		// The tap point is the centre of the cell in column 4, row 2, with an 8-pixel header band:
		// x is 4.5 column widths and y is 8 plus 2.5 row heights.
		long t = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at the same point make a tap.
		mb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		mb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Tapping the 17th moves the day pager from 500 to 502, two pages on, which matches a
		// start date two days after DEC15.
		waitFor(() -> page(502) != null && ((ViewPager) cal.findViewById(R.id.day_pager)).getCurrentItem() == 502);
		assertEquals(new Date(DEC15 + 2 * DAY), cal.mStartDate);

		shadowOf(cal).clickMenuItem(R.id.mnuCalendarGoto);
		// DatePicker months count from 0, so this sets 5 January 2027, and confirming moves the
		// start date 21 days past DEC15.
		LocalizedDatePicker dp = (LocalizedDatePicker) ShadowDialog.getLatestDialog();
		dp.updateDate(2027, 0, 5);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(new Date(DEC15 + 21 * DAY), cal.mStartDate);

		shadowOf(cal).clickMenuItem(R.id.mnuCalendarToday);
		// Today sets the start date to the same value that StoopidHelpers.getTodayDateOnly gives.
		assertEquals(StoopidHelpers.getTodayDateOnly(), cal.mStartDate);

		shadowOf(cal).clickMenuItem(R.id.mnuCalendarRefresh);
		// Refresh asks for confirmation first. The daemon thread is then polled until it stops, so
		// the database reads below see the finished refresh.
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());
		assertNull(event("Standup"));
		assertNotNull(event("Team meeting")); // the reset folder's items come with the same refresh

		shadowOf(cal).clickMenuItem(R.id.mnuCalendarOptions);
		// The options item starts an activity instead of opening a dialog. Its intent is then
		// given to CalendarOptions to check that the activity opens without finishing at once.
		Intent opt = shadowOf(cal).getNextStartedActivity();
		assertEquals("windroid.CALENDAR_OPTIONS", opt.getAction());
		assertFalse(Robolectric.buildActivity(com.fennolix.nitroid.settings.CalendarOptions.class, opt).setup().get().isFinishing());
	}

	/** Answers the selected meeting through the long-press menu's Respond item and DlgMeetingResponse. */
	private void respond(Event e, int code)
	{
		// The context item acts on the selected event, so the event is selected before the Respond
		// item is passed in, with no real long press.
		cal.updateSelectedEvent(e);
		cal.onContextItemSelected(new RoboMenuItem(R.string.cmenu_event_respond));
		DlgMeetingResponse dlg = (DlgMeetingResponse) ShadowDialog.getLatestDialog();
		// code is the view id of an answer choice in the dialog. The tests assert tentative for
		// 11, accepted for 9 and declined for 10.
		dlg.findViewById(code).performClick();
		// The confirm button is taken as the last child of the choice's grandparent layout, so
		// this step depends on how that dialog nests its views.
		ViewGroup lay = (ViewGroup) dlg.findViewById(code).getParent().getParent();
		lay.getChildAt(lay.getChildCount() - 1).performClick();
		// Idling the main looper runs whatever the click posted, so the event is updated before
		// the caller reads it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void meetingResponsesFromTheLongPressMenu() throws Exception
	{
		Event e = event("Team meeting");
		// An organizer other than alice and alice as attendee are saved first, so the Respond path
		// has a meeting to answer.
		e.Organizers = "Bob Brown <bob@example.com>";
		e.Attendees = "Alice Adams <alice@example.com>";
		e.save(db(), "");
		// Offline, so the answers stay queued until the next sync sends them.
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) cal.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored before the final sync.
		android.net.NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Tentative and accept change FBStatus on the stored event, while decline removes the
		// event from that day's list.
		respond(e, 11);
		assertEquals(Event.EVT_FBSTATUS_TENTATIVE, event("Team meeting").FBStatus);
		respond(e, 9);
		assertEquals(Event.EVT_FBSTATUS_BUSY, event("Team meeting").FBStatus);
		respond(e, 10);
		assertTrue(Event.getEvents(db(), DEC15, DAY).stream().noneMatch(x -> "Team meeting".equals(x.Subject)));
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());
		List<String> queued = new ArrayList<String>();
		// Filtering on Direction=2 AND Status=2 and ordering by _id gives the three answers in the
		// order they were made. Each subject is the localized answer prefix followed by the
		// meeting's subject.
		for (Object o : new MailMessage().loadWhere(db(), false, null, "Direction=2 AND Status=2", null, null, null, "_id", null, ""))
			queued.add(((MailMessage) o).Subject);
		assertEquals(List.of(cal.getString(R.string.tentative_) + "Team meeting", cal.getString(R.string.accepted_) + "Team meeting",
			cal.getString(R.string.declined_) + "Team meeting"), queued);
		shadowOf(cm).setActiveNetworkInfo(net);
		// Back online, a sync must leave no mail with Direction=2, which shows that every queued
		// answer went out.
		acc.sync();
		assertEquals(0, new MailMessage().loadWhere(db(), false, null, "Direction=2", null, null, null, null, null, "").size());
	}

	@Test
	public void acceptOfTheSeededMeetingReachesTheOrganizer() throws Exception
	{
		// alice's copy of bob's meeting, its organizer's address before the name in the seed
		Path seed = Files.createTempFile("seed", ".txt");
		// The standard seed is copied unchanged and one meeting item is appended in the server's
		// text format, with its fields on indented lines, so the other seeded items stay as the
		// fixture expects.
		Files.write(seed, (new String(Files.readAllBytes(Paths.get(TestAccount.SEED))) + "item alice Calendar\n Subject=Design review\n"
			+ " StartTime=20261216T140000Z\n EndTime=20261216T150000Z\n UID=design-review-2026-12-16\n Organizer_Email=bob@example.com\n"
			+ " Organizer_Name=Bob Brown\n MeetingStatus=3\n Attendees/Attendee+/Attendee_Email=alice@example.com\n").getBytes());
		// acc, from CalendarFixture, is replaced by an alice account on a server started from this
		// seed.
		acc = TestAccount.create("alice", EasServer.start(0, seed.toString()));
		// 9 is the accept choice, as in meetingResponsesFromTheLongPressMenu.
		respond(event("Design review"), 9);
		waitFor(() -> !com.fennolix.daemon.StartupReceiver.isThreadRunning());
		// Bob's folder "1" on the server must hold the accept reply, so the reply was sent to the
		// organizer taken from the seeded fields.
		assertTrue(ServerPeek.folder(acc.port, "bob", "1").contains(cal.getString(R.string.accepted_) + "Design review"));
	}
}
