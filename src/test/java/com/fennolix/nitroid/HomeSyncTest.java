/*
 * Runs a new account's first sync, then the two ways the home screen gets more mail: the Refresh
 * menu item and push through ActiveSyncListenerSvc. The static helpers read the app database
 * directly with raw SQL. await polls a condition while idling the main looper, so work that
 * background sync threads post to it can run. deliver puts a message on the server without
 * touching the local database, so has() stays false for it until a sync brings it in.
 */
package com.fennolix.nitroid;

import static com.fennolix.daemon.SyncJobsTest.deliver;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.HomePage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeSyncTest
{
	@Before
	public void reset()
	{
		// the account and database handles cached by the last test (one process for all)
		BaseServiceProvider.mLastSavedAccountInfo = null;
		BaseServiceProvider.cleanupDatabases();
	}

	/**
	 * Tries up to 300 times with 50 ms sleeps, about 15 seconds, idling the main looper after each
	 * check. It returns quietly on timeout, so callers assert the condition themselves afterwards.
	 */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle runs tasks posted just before the condition turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The argument is pasted after "from", so it can carry a where clause, as in "ND_Folder where
	 * Name='Inbox'"; count(*) always yields one row, so moveToFirst needs no check.
	 */
	static int count(String sql)
	{
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select count(*) from " + sql, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * True when at least one row has exactly this subject; the subject is passed as a bind
	 * argument, not pasted into the SQL.
	 */
	static boolean has(String subject)
	{
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select 1 from ND_MailMessage where Subject=?", new String[] { subject }))
		{
			return c.moveToFirst();
		}
	}

	@Test
	public void firstSyncFillsDatabaseAndHomeRefreshSyncsAgain() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		// The first sync has stored a policy key in the account's security config.
		assertNotNull(SecurityConfig.getConfig(BaseServiceProvider.getAppDatabase(), "Exchange Mail").PolicyKey);
		assertTrue(count("ND_Folder where Name='Inbox'") == 1);
		for (String table : new String[] { "ND_MailMessage", "ND_Event", "ND_Contact", "ND_TaskData", "ND_NoteData" })
			assertTrue(table, count(table) > 0);
		assertTrue(has("Quarterly report"));
		HomePage.resetPages(); // the home pages as the wizard leaves them

		ActivityController<NitroidMain> c = Robolectric.buildActivity(NitroidMain.class).setup();
		NitroidMain h = c.get();
		shadowOf(Looper.getMainLooper()).idle();
		// With an account in place, the home shows its button strip and hides the background
		// layout that a fresh install shows.
		assertEquals(View.VISIBLE, h.findViewById(R.id.buttonScrollview).getVisibility());
		assertEquals(View.GONE, h.findViewById(R.id.background_layout).getVisibility());
		ListView today = (ListView) h.findViewById(R.id.lstToday);
		assertTrue(today.getAdapter().getCount() > 0);

		deliver(t, "Fresh news");
		assertFalse(has("Fresh news"));
		// The refresh thread is already running when the click returns, so the wait below cannot
		// end before it starts.
		shadowOf(h).clickMenuItem(R.id.mnuRefresh);
		assertTrue(StartupReceiver.isThreadRunning());
		await(() -> !StartupReceiver.isThreadRunning());
		assertTrue(has("Fresh news"));
		c.pause().stop().destroy();
	}

	@Test
	public void pushBringsNewMailWithoutRefresh() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		ActivityController<NitroidMain> c = Robolectric.buildActivity(NitroidMain.class).setup();
		NitroidMain h = c.get();
		// The push item only starts the service's intent; Robolectric records it without running
		// it, so the test builds the service from that intent.
		shadowOf(h).clickMenuItem(R.id.mnuEnableDisablePush);
		Intent push = shadowOf(h).getNextStartedService();
		assertEquals(ActiveSyncListenerSvc.class.getName(), push.getComponent().getClassName());
		// a device with background data and auto-sync on
		ContentResolver.setMasterSyncAutomatically(true);
		shadowOf((ConnectivityManager) h.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		Robolectric.buildService(ActiveSyncListenerSvc.class, push).create().startCommand(0, 1);
		await(ActiveSyncListenerSvc::isPushActive);
		Thread.sleep(300);
		await(() -> !StartupReceiver.isThreadRunning()); // push's own first sync, then its Ping
		// Delivery waits until push's own first sync is over, so the new mail can only come in
		// through push.
		Thread.sleep(1000);
		deliver(t, "Pushed mail");
		await(() -> has("Pushed mail"));
		assertTrue(has("Pushed mail"));
		// No refresh thread is running once the mail is in, so push fetched it and no refresh was
		// involved.
		assertFalse(StartupReceiver.isThreadRunning());
		ActiveSyncListenerSvc.stopPush(h);
		c.pause().stop().destroy();
	}
}
