/*
 * Drives the app's local scheduled work: event and task reminders with their notification actions,
 * the PIN inactivity alarm, counting wrong PINs up to a wipe, the management wipe command,
 * attachment-cache clean-up, and database compaction. Alarms are found in Robolectric's alarm
 * shadow by intent action. fire passes an alarm's saved intent to StartupReceiver, confirms the
 * expected job id was scheduled, then cancels it so the test can run the job's onHandleWork
 * itself. The main-looper helpers come from SyncJobsTest.
 */
package com.fennolix.daemon;

import static com.fennolix.daemon.SyncJobsTest.await;
import static com.fennolix.daemon.SyncJobsTest.ctx;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.nitroid.ViewTasks;
import com.fennolix.nitroid.management.ManagementReceiver;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Reminders, the PIN alarm and wrong PINs, the MDM wipe, compaction and attachment clean-up. */
@RunWith(RobolectricTestRunner.class)
public class LocalJobsTest
{
	/**
	 * Returns the first column of the first row as a string, or null when the query yields no row.
	 */
	static String one(String sql)
	{
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery(sql, null))
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent carries this action, or null if none
	 * does.
	 */
	static ScheduledAlarm alarm(String action)
	{
		for (ScheduledAlarm a : shadowOf((AlarmManager) ctx().getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (a.operation != null && action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
				return a;
		return null;
	}

	// the broadcast reaches StartupReceiver, which hands it to the job; the job then runs as the system runs it
	static Intent fire(PendingIntent pi, int jobId)
	{
		// Cancelling after the check keeps the scheduler from holding a pending job once the test
		// runs the work by hand.
		Intent work = shadowOf(pi).getSavedIntent();
		new StartupReceiver().onReceive(ctx(), work);
		JobScheduler js = ctx().getSystemService(JobScheduler.class);
		assertNotNull(js.getPendingJob(jobId));
		js.cancel(jobId);
		return work;
	}

	static void runEventJob(PendingIntent pi)
	{
		// Event reminders are expected under job id 3000.
		Robolectric.buildService(AppointmentReminderSvc.class).create().get().onHandleWork(fire(pi, 3000));
	}

	static void runTaskJob(PendingIntent pi)
	{
		// Task reminders are expected under job id 4000.
		Robolectric.buildService(TaskReminderSvc.class).create().get().onHandleWork(fire(pi, 4000));
	}

	@Test
	public void remindersAtTheirTimeWithSnoozeDismissAndComplete() throws Exception
	{
		TestAccount.create("alice");
		long now = System.currentTimeMillis(), at = now + 1000;
		String evt = one("select min(_id) from ND_Event"), task = one("select min(_id) from ND_TaskData");
		// The event starts ten minutes from now and ends in an hour. Its reminder is due in one
		// second.
		TestAccount.db().execSQL("update ND_Event set StartDateTime=?, EndDateTime=?, ReminderAt=?, ReminderStatus=1 where _id=?",
			new Object[] { now + 600000, now + 3600000, at, evt });
		TestAccount.db().execSQL("update ND_TaskData set ReminderAt=?, ReminderStatus=1, IsComplete=0 where _id=?", new Object[] { at, task });
		AppointmentReminderSvc.enqueueNextReminders(TestAccount.db(), ctx());
		TaskReminderSvc.enqueueNextReminders(TestAccount.db(), ctx());
		ScheduledAlarm ea = alarm(AppointmentReminderSvc.ACTION_ALARM), ta = alarm(TaskReminderSvc.ACTION_ALARM);
		assertEquals(at, ea.triggerAtTime);
		assertEquals(at, ta.triggerAtTime);
		// Sleeping 1.1 s puts both reminders in the past, so the jobs treat them as due.
		Thread.sleep(1100);

		NotificationManager nm = StartupReceiver.notificationManager(ctx());
		runEventJob(ea.operation);
		Notification n = shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_APPOINTMENT);
		// The first action snoozes. Status becomes 11 and the notification is cleared.
		runEventJob(n.actions[0].actionIntent); // snooze
		assertEquals("11", one("select ReminderStatus from ND_Event where _id=" + evt));
		assertNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_APPOINTMENT));
		// Pulling ReminderAt back to now makes the event due again. The rescheduled alarm is used
		// if one exists, otherwise the original.
		TestAccount.db().execSQL("update ND_Event set ReminderAt=? where _id=?", new Object[] { now, evt });
		runEventJob(alarm(AppointmentReminderSvc.ACTION_ALARM) == null ? ea.operation : alarm(AppointmentReminderSvc.ACTION_ALARM).operation);
		// The second action dismisses, giving status 12.
		runEventJob(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_APPOINTMENT).actions[1].actionIntent); // dismiss
		assertEquals("12", one("select ReminderStatus from ND_Event where _id=" + evt));
		assertNull(shadowOf(nm).getNotification(Constants.NOTIFICATION_ID_APPOINTMENT));

		runTaskJob(ta.operation);
		// Each task gets its own notification id. Task id 1234, for example, maps to
		// NOTIFICATION_ID_TASK_BASE + 234.
		int id = Constants.NOTIFICATION_ID_TASK_BASE + Integer.parseInt(task) % 1000;
		runTaskJob(shadowOf(nm).getNotification(id).actions[0].actionIntent); // complete
		assertNull(shadowOf(nm).getNotification(id));
		assertEquals("1", one("select IsComplete from ND_TaskData where _id=" + task));
		// Waits for the completion work to end so it does not reach into the next test.
		await(() -> !StartupReceiver.isThreadRunning());
	}

	@Test
	public void pinAlarmEndsTheSessionSoThePinIsAskedAndWrongPinsWipe() throws Exception
	{
		TestAccount.create("alice");
		SecurityConfig sc = SecurityConfig.getConfig(TestAccount.db(), Constants.EXCHANGE_ACCOUNT_ID);
		// A lock after 60 s of inactivity and a wipe after 2 failed attempts.
		sc.DevicePasswordEnabled = true;
		sc.MaxInactivityTimeDeviceLock = 60;
		sc.MaxDevicePasswordFailedAttempts = 2;
		sc.save(TestAccount.db(), "");
		BaseActivity.mPINOKForSession = true;
		// The last open time is 61 s back, one second past the 60 s limit, so the alarm ends the
		// session.
		BaseActivity.LastOpenTime = System.currentTimeMillis() - 61000;
		PINLockSvc.setPINAlarm();
		ScheduledAlarm a = alarm("windroid.PIN_LOCK");
		new PINLockSvc().onReceive(ctx(), shadowOf(a.operation).getSavedIntent());
		assertFalse(BaseActivity.mPINOKForSession);

		ActivityController<ViewTasks> next = Robolectric.buildActivity(ViewTasks.class).setup();
		assertEquals("windroid.PIN", shadowOf(next.get()).getNextStartedActivity().getAction()); // the next screen asks for it
		next.pause().stop().destroy();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// The first wrong PIN reports true. The second reaches the limit of 2, and the wipe runs
		// asynchronously, hence the wait.
		assertTrue(BaseActivity.increaseAttemptCount(act));
		BaseActivity.increaseAttemptCount(act);
		await(() -> !new File(DBHelpers.getDBPath()).exists());
		assertFalse(new File(DBHelpers.getDBPath()).exists());
	}

	@Test
	public void managementWipeRefusedFromAnotherSenderAndDoneByTheWiper() throws Exception
	{
		TestAccount.create("alice");
		Intent cmd = new Intent("com.fennolix.nitroid.MANAGEMENT").putExtra("MGMT_COMMAND", "MGMT_CMD_WIPEDATA")
			.putExtra("MGMT_PACKAGE_NAME", "com.example.other").putExtra("MGMT_WIPE_RESPONSE_CLASS", "com.example.other.Answer");
		// The sender's package is not allowed, so no job 5000 is queued and the database survives.
		new ManagementReceiver().onReceive(ctx(), cmd);
		assertNull(ctx().getSystemService(JobScheduler.class).getPendingJob(5000));
		assertTrue(new File(DBHelpers.getDBPath()).exists());
		// the job an allowed sender's command enqueues
		Robolectric.buildService(WiperService.class).create().get().onHandleWork(cmd);
		assertFalse(new File(DBHelpers.getDBPath()).exists());
		// The last broadcast to that class carries the wipe status.
		Intent answer = shadowOf(MainApp.Instance).getBroadcastIntents().stream().filter(i -> i.getComponent() != null
			&& "com.example.other.Answer".equals(i.getComponent().getClassName())).reduce((x, y) -> y).get();
		assertEquals(Constants.MGMT_RESULT_WIPE_DONE, answer.getIntExtra(Constants.MGMT_PARAM_WIPE_STATUS, 0));
	}

	@Test
	public void compactionAndAttachmentCleanupOnTheirSchedule() throws Exception
	{
		TestAccount.create("alice");
		File root = new File(AccountParameters.getAttachmentCacheFolder());
		// The kept folder is named after a real message id. The other is named 999999, meant to
		// match no message.
		File kept = new File(root, one("select min(_id) from ND_MailMessage")), gone = new File(root, "999999");
		assertTrue(kept.mkdirs() && gone.mkdirs());
		new AttachmentCleanupThread(-1).run(); // the daily sweep of startAttachmentCleanup
		assertFalse(gone.exists());
		assertTrue(kept.exists());

		DatabaseCompactionService.scheduleNext(ctx());
		ScheduledAlarm a = alarm(DatabaseCompactionService.ACTION_ALARM);
		// The next compaction is at least 59 minutes away.
		assertTrue(a.triggerAtTime > System.currentTimeMillis() + 59 * 60000L);
		AlarmManager am = ctx().getSystemService(AlarmManager.class);
		// Each cancel clears the alarm, so a later lookup sees only what the job itself scheduled
		// again.
		am.cancel(a.operation); // gone off while a screen is in use: tried again an hour later
		// A screen opened just now counts as busy, so the job reschedules instead of compacting.
		BaseActivity.LastOpenTime = System.currentTimeMillis();
		Robolectric.buildService(DatabaseCompactionService.class).create().get().onHandleWork(fire(a.operation, 2000));
		assertNotNull(alarm(DatabaseCompactionService.ACTION_ALARM));
		am.cancel(a.operation); // gone off when idle: compacted, nothing more scheduled
		// A zero open time counts as idle, so the job compacts and arms nothing further.
		BaseActivity.LastOpenTime = 0;
		Robolectric.buildService(DatabaseCompactionService.class).create().get().onHandleWork(fire(a.operation, 2000));
		assertNull(alarm(DatabaseCompactionService.ACTION_ALARM));
	}
}
