/*
 * Drives the app's background sync under Robolectric for one account made by TestAccount.create,
 * with ServerPeek putting mail on the account's server at t.port, issuing orders and listing
 * server folders. The helpers share the main looper and the app database. await polls a condition
 * while idling the looper, mail looks up one stored message column by subject, and fire replays a
 * PendingIntent's saved intent into a new StartupReceiver and then waits for its refresh thread to
 * end. Tests change AccountParameters and save them before the boot broadcast, then check alarms,
 * pushed mail, notification actions and wipes through the database and the server.
 */
package com.fennolix.daemon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Boot, poll alarm, push, new-mail notification and remote kill, for alice on the ActiveSync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest
{
	/**
	 * Returns the running app instance, which every helper uses for system services, broadcasts
	 * and account lookup.
	 */
	public static Context ctx()
	{
		return MainApp.Instance;
	}

	public static void await(BooleanSupplier done) throws InterruptedException
	{
		// Checks up to 200 times with 50 ms sleeps, so about 10 seconds, and idles the main looper
		// before each check so posted callbacks can run. On timeout it returns quietly, so the
		// caller's own assertion reports the failure.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A last idle runs main-looper work that the background thread posted during the final
		// sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void settle() throws InterruptedException
	{
		// Fixed 1.5 s wait for background work that has no condition to poll, such as a Ping going
		// out or a change that must not arrive; the looper is drained afterwards.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String mail(String subject, String column)
	{
		// The column name is spliced into the SQL while the subject is bound as a parameter; only
		// the first matching row is read.
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select " + column + " from ND_MailMessage where Subject=?", new String[] { subject }))
		{
			// String.valueOf turns a SQL NULL value into the text "null", so a null return means
			// only that no message has this subject.
			return c.moveToFirst() ? String.valueOf(c.getString(0)) : null;
		}
	}

	// a mail alice sends herself from another device, straight to the stand-in
	public static void deliver(TestAccount t, String subject) throws Exception
	{
		// The raw message uses CRLF line ends and a blank line before the body, as a mail message
		// needs; it lands in alice's server mailbox without passing through the app.
		ServerPeek.send(t.port, "alice", "To: alice@example.com\r\nSubject: " + subject + "\r\nContent-Type: text/plain\r\n\r\nHi\r\n");
	}

	static AccountParameters account()
	{
		// Loads the parameters of the account stored under Constants.EXCHANGE_ACCOUNT_ID through
		// BaseServiceProvider.
		return BaseServiceProvider.getAccountInfo(ctx(), Constants.EXCHANGE_ACCOUNT_ID);
	}

	static void save(AccountParameters ap)
	{
		ap.save(BaseServiceProvider.getAppDatabase(), "");
		// Besides writing the row, the provider's cached last-saved parameters are replaced, so
		// both copies agree after a change.
		BaseServiceProvider.mLastSavedAccountInfo = ap;
	}

	static ScheduledAlarm pollAlarm()
	{
		// Returns the first scheduled alarm whose PendingIntent carries the THREAD_COMMAND_POLL
		// action, skipping alarms without an operation; null when there is none, which await
		// treats as not yet armed.
		for (ScheduledAlarm a : shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (a.operation != null && Constants.THREAD_COMMAND_POLL.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	// the alarm or notification action goes off: its broadcast reaches the receiver named in it
	static void fire(PendingIntent pi) throws Exception
	{
		// onReceive is called directly on the test thread instead of sending a broadcast; await
		// then lets any refresh thread the receiver starts run to its end.
		new StartupReceiver().onReceive(ctx(), shadowOf(pi).getSavedIntent());
		await(() -> !StartupReceiver.isThreadRunning());
	}

	@Test
	public void bootArmsPollAlarmThatSyncsAndPeakTimesChangeIt() throws Exception
	{
		// Peak polling every 15 minutes and off-peak every 120, with off-peak polling on, is saved
		// before the boot broadcast that arms the alarm.
		TestAccount t = TestAccount.create("alice");
		AccountParameters ap = account();
		ap.IsPollingEnabled = true;
		ap.PollInterval = 15;
		ap.NonPeakPollInterval = 120;
		ap.setEnablePollAtNonPeak(true);
		save(ap);
		ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		await(() -> pollAlarm() != null);
		// 15 minutes times 60000 ms gives an interval of 900000 ms.
		assertEquals(15 * 60000L, pollAlarm().interval);

		deliver(t, "Polled mail");
		// Firing the poll alarm runs a sync that must bring the delivered mail into the database.
		fire(pollAlarm().operation);
		assertNotNull(mail("Polled mail", "_id"));

		// no peak time today: off peak, the alarm goes every NonPeakPollInterval
		PeakSettings ps = new PeakSettings();
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; subtracting 1 gives a 0-based day,
		// so Wednesday, 4, becomes 3.
		ps.Day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
		// Start and end at the same instant give a peak window of zero length.
		ps.StartTime = ps.EndTime = new Date(0);
		PeakSettings.setPeakInfo(ps);
		PeakSettings.savePeakInfo(BaseServiceProvider.getAppDatabase());
		// Firing again reschedules with the new peak settings; 120 * 60000 is 7200000 ms.
		fire(pollAlarm().operation);
		assertEquals(120 * 60000L, pollAlarm().interval);
	}

	@Test
	public void pushBringsChangesUntilOffAndFollowsTheNetwork() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		AccountParameters ap = account();
		ap.OptionFlags |= 0x200; // push on
		save(ap);
		LicenseHelpers.CheckLicensing(ctx(), t.bsp); // the trial, as the app's start checks it
		// Master sync and background data are switched on before the boot broadcast, so the start
		// it triggers sees both.
		ContentResolver.setMasterSyncAutomatically(true);
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setBackgroundDataSetting(true);
		ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records a started service instead of running it: the intent left by boot is
		// taken from the app shadow, the listener service is built from it and given start id 1.
		ServiceController<ActiveSyncListenerSvc> svc = Robolectric.buildService(ActiveSyncListenerSvc.class,
			shadowOf(MainApp.Instance).getNextStartedService()).create().startCommand(0, 1);
		settle(); // the first sync, then the Ping goes out
		deliver(t, "Pushed mail");
		await(() -> mail("Pushed mail", "_id") != null);
		assertNotNull(mail("Pushed mail", "_id"));

		// the network goes: no Ping, the change waits; it comes back: push starts again and brings it
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, false, android.net.NetworkInfo.State.DISCONNECTED));
		// The active network now reports disconnected Wi-Fi, and the CONNECTIVITY_ACTION broadcast
		// tells the app about it.
		ctx().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		deliver(t, "Offline mail");
		settle();
		// Two settles later the mail is still only on the server, because nothing reaches the app
		// while offline.
		assertNull(mail("Offline mail", "_id"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		ctx().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Reconnecting queues another service start; the same controller replays that intent with
		// start id 2.
		svc.withIntent(shadowOf(MainApp.Instance).getNextStartedService()).startCommand(0, 2);
		await(() -> mail("Offline mail", "_id") != null);
		assertNotNull(mail("Offline mail", "_id"));

		ActiveSyncListenerSvc.stopPush(ctx());
		// Waits until both the push flag and the refresh thread have cleared, so the check is not
		// made while a sync is still finishing.
		await(() -> !ActiveSyncListenerSvc.isPushActive() && !StartupReceiver.isThreadRunning());
		assertFalse(ActiveSyncListenerSvc.isPushActive());
	}

	@Test
	public void clearedWaterMarkIsSavedAsNull() throws Exception
	{
		TestAccount.create("alice");
		AccountParameters ap = account();
		assertNotNull(ap.LastWaterMark); // the first sync's folder hierarchy key
		ap.LastWaterMark = null; // as changed account settings clear it
		// saveRuntime writes the cleared field; the raw query then checks that the column holds
		// SQL NULL rather than some text.
		ap.saveRuntime(BaseServiceProvider.getAppDatabase(), "");
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select LastWaterMark from ND_Account", null))
		{
			assertTrue(c.moveToFirst());
			assertTrue("stored text: " + c.getString(0), c.isNull(0));
		}
	}

	@Test
	public void newMailNotificationActions() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		// The junk action needs a folder to move mail into; this row adds one whose FolderID,
		// junk, is what the later check expects.
		BaseServiceProvider.getAppDatabase().execSQL("insert into ND_Folder(FolderID,Name,ASFolderType,DistingiushedName) values('junk','Junk E-mail','12','junkemail')");
		android.app.NotificationManager nm = StartupReceiver.notificationManager(ctx());
		String[] actions = { "read", "delete", "junk" };
		// Each pass delivers one mail, refreshes and fires action i of the new notification: 0
		// read, 1 delete, 2 junk, following the order of the actions array.
		for (int i = 0; i < 3; i++)
		{
			deliver(t, "New " + actions[i]);
			StartupReceiver.startRefreshing(ctx(), null, true, false, false);
			await(() -> !StartupReceiver.isThreadRunning());
			Notification n = shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_EMAIL);
			assertNotNull(n);
			fire(n.actions[i].actionIntent);
			assertNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_EMAIL));
		}
		String inbox = ServerPeek.folder(t.port, "alice", "1");
		// Server folder 1 lists each message as its subject followed by fields such as |read=1;
		// the deleted mail must be gone from it.
		assertTrue(inbox, inbox.contains("New read|read=1"));
		assertFalse(inbox, inbox.contains("New delete"));
		assertEquals("junk", mail("New junk", "FolderID"));

		deliver(t, "New cleared");
		StartupReceiver.startRefreshing(ctx(), null, true, false, false);
		await(() -> !StartupReceiver.isThreadRunning());
		// Firing the deleteIntent, which Android sends when the notification is dismissed, must
		// also clear it.
		fire(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_EMAIL).deleteIntent);
		assertNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_EMAIL));
	}

	@Test
	public void killCodeMailWipesTheData() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		AccountParameters ap = account();
		ap.KillCode = "x7k";
		save(ap);
		// The subject is TDKILL: followed by the kill code x7k saved just above.
		deliver(t, "TDKILL:x7k");
		StartupReceiver.startRefreshing(ctx(), null, true, false, false);
		await(() -> !StartupReceiver.isThreadRunning());
		// the database went with the account (the process lives on under Robolectric, so a new empty one may follow);
		// the wipe closes the handles it finds, so a query may meet a closed one, or none, until it is done
		await(() -> {
			try { return mail("Quarterly report", "_id") == null; } catch (IllegalStateException | NullPointerException e) { return false; }
		});
		// Quarterly report is a mail the account starts with, so its absence shows the local data
		// is gone.
		assertNull(mail("Quarterly report", "_id"));
	}

	@Test
	public void serverWipeOrderWipesTheDataAtTheNextSync() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		// ServerPeek.order leaves a wipe order for alice on the server; the app receives it at its
		// next sync.
		ServerPeek.order(t.port, "alice", "wipe alice");
		StartupReceiver.startRefreshing(ctx(), null, true, false, false);
		await(() -> !StartupReceiver.isThreadRunning() && !MainApp.isAppLocked()); // the wipe stops the refresh thread first
		await(() -> {
			try { return mail("Quarterly report", "_id") == null; } catch (IllegalStateException e) { return false; }
		});
		assertNull(mail("Quarterly report", "_id"));
		// The server still holds the mail, so only the device's copy was wiped.
		assertTrue(ServerPeek.folder(t.port, "alice", "1").contains("Quarterly report")); // acknowledged: the order is done
	}
}
