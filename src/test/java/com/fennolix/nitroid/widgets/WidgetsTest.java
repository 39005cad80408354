/*
 * Drives the app's widget providers under Robolectric against a test account, checking what each
 * draws and which activity a tap starts. The shadow AppWidgetManager creates each widget and
 * returns its drawn view, and the helpers read or click views by id. The mail test runs a full
 * refresh on the StartupReceiver thread, then drains the main looper so the update broadcasts
 * reach the provider before the views are read.
 */
package com.fennolix.nitroid.widgets;

import static com.fennolix.daemon.SyncJobsTest.await;
import static com.fennolix.daemon.SyncJobsTest.deliver;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets on alice's synced account. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest
{
	static ShadowAppWidgetManager awm()
	{
		return shadowOf(AppWidgetManager.getInstance(MainApp.Instance));
	}

	static int widget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout)
	{
		// Creates one widget bound to the provider and layout and returns its id; the provider
		// draws it at creation, so it shows the data as it stands then.
		return awm().createWidgets(provider, layout, 1)[0];
	}

	static String text(int widget, int id)
	{
		// Fetches the current view each time, so redraws from later update broadcasts are seen.
		return text(awm().getViewFor(widget), id);
	}

	static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Intent tap(View v, int id)
	{
		v.findViewById(id).performClick();
		// Takes the next intent from the started-activity queue; a click that started nothing
		// gives null and fails at the first getAction.
		return shadowOf(MainApp.Instance).getNextStartedActivity();
	}

	@Test
	public void mailAndTaskWidgetsShowTheLatestUpdateAfterSyncAndOpenTheTappedItem() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		// Robolectric hands an explicit update to every provider declared for the action; Android only to the one named
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(MainApp.Instance).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof android.appwidget.AppWidgetProvider && w.broadcastReceiver.getClass() != MailWidgetProvider.class)
				MainApp.Instance.unregisterReceiver(w.broadcastReceiver);
		int mail = widget(MailWidgetProvider.class, R.layout.widget_emails);
		assertEquals(View.GONE, awm().getViewFor(mail).findViewById(R.id.line1).getVisibility()); // only the day's unread mail
		// Five unread mails in all, one more than the small mail layout lists.
		for (int i = 1; i <= 4; i++)
			deliver(t, "News " + i);
		// Puts more than a second between the older mails and the last, so the last is strictly
		// the newest.
		Thread.sleep(1100);
		deliver(t, "Latest news");
		StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
		// Waits for the refresh thread to end, so the sync's writes are done before the looper is
		// drained.
		while (StartupReceiver.isThreadRunning())
			Thread.sleep(50);
		// the widget updates the sync sent (Robolectric throws "Broadcast already finished" for some; the rest go on)
		for (int i = 0; i < 100; i++)
			try
			{
				shadowOf(android.os.Looper.getMainLooper()).idle();
				break;
			}
			catch (IllegalStateException e)
			{
			}
		// Newest first, at most four rows: message5 stays empty though five mails are unread.
		assertEquals("Latest news", text(mail, R.id.message1));
		assertTrue(text(mail, R.id.message4).startsWith("News"));
		assertEquals("", text(mail, R.id.message5));
		// Created after the sync, the larger layout draws at once: five rows filled and the sixth
		// hidden, as there are exactly five mails.
		int mail43 = widget(MailWidgetProvider43.class, R.layout.widget_emails_4_3);
		assertTrue(text(mail43, R.id.message5).startsWith("News"));
		assertEquals(View.GONE, awm().getViewFor(mail43).findViewById(R.id.line6).getVisibility());
		// The 0 default makes a missing extra fail against the stored row id.
		Intent open = tap(awm().getViewFor(mail), R.id.line1);
		assertEquals("windroid.VIEW_MESSAGE", open.getAction());
		assertEquals(TestAccount.db().compileStatement("select _id from ND_MailMessage where Subject='Latest news'").simpleQueryForLong(),
			open.getLongExtra("windroid.extra.ITEM_ID", 0));

		long task = TestAccount.db().compileStatement("select _id from ND_TaskData where Subject='Send the slides'").simpleQueryForLong();
		TestAccount.db().execSQL("update ND_TaskData set DueDate=? where _id=?", new Object[] { System.currentTimeMillis(), task }); // due today
		for (int w : new int[] { widget(TaskWidgetProvider.class, R.layout.widget_task), widget(TaskWidgetProvider43.class, R.layout.widget_task_4_3) })
		{
			assertEquals("Send the slides", text(w, R.id.message1));
			assertEquals(View.GONE, awm().getViewFor(w).findViewById(R.id.line2).getVisibility());
			open = tap(awm().getViewFor(w), R.id.line1);
			assertEquals("windroid.SHOW_TASK", open.getAction());
			assertEquals(task, open.getLongExtra("windroid.extra.ITEM_ID", 0));
		}
	}

	@Test
	public void otherWidgetsDrawTheirs() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		deliver(t, "Fresh");
		// Syncs in line, so the new mail is stored before any widget draws.
		t.sync();
		long now = System.currentTimeMillis();
		TestAccount.db().execSQL("update ND_Event set StartDateTime=?, EndDateTime=? where Subject='Team meeting'", new Object[] { now + 60000, now + 120000 });
		TestAccount.db().execSQL("update ND_TaskData set DueDate=? where Subject='Send the slides'", new Object[] { now });

		assertEquals("3", text(widget(CountWidgetProvider.class, R.layout.widget_count), R.id.txtCount)); // unread in the inbox
		assertEquals("Fresh", text(widget(HCEmailWidgetProvider.class, R.layout.widget_emails_4_3), R.id.message1));
		assertEquals("Fresh", text(widget(MultiWidgetProvider.class, R.layout.widget_emails), R.id.message1)); // mail mode
		assertEquals("Team meeting", text(widget(CalendarWidgetProvider.class, R.layout.widget_calendar), R.id.message1));
		int up = widget(UpcomingWidgetProvider.class, R.layout.widget_calendar);
		assertEquals(MainApp.Instance.getString(R.string.daemon_upcoming), text(up, R.id.txtWidgetTitle));
		assertEquals("Team meeting", text(up, R.id.message1));

		assertEquals(View.GONE, awm().getViewFor(widget(HCTaskWidgetProvider.class, R.layout.widget_hctasks)).findViewById(R.id.layWidgetLock).getVisibility());
		// The task rows are read straight from the service's factory, with onCreate and
		// onDataSetChanged called first as a launcher would.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(TaskWidgetService.class).create().get().onGetViewFactory(new Intent());
		rows.onCreate();
		rows.onDataSetChanged();
		assertEquals(1, rows.getCount());
		View row = rows.getViewAt(0).apply(MainApp.Instance, new FrameLayout(MainApp.Instance));
		assertEquals("Send the slides", text(row, R.id.TaskSubjectBold).trim());
	}
}
