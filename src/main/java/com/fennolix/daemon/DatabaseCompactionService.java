/*
 * Compacts the main and blob databases in a JobIntentService that StartupReceiver wakes on
 * ACTION_ALARM. compactIfIdle checks the conditions and, when any of them fails, schedules itself
 * an hour later through scheduleNext; after a compaction, whether it succeeded or not, it
 * schedules nothing.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Compacts the databases while the app is idle: an alarm an hour after the last schedule wakes
 * the service, which compacts when no screen was used for 15 minutes and no sync runs, and
 * otherwise tries again an hour later.
 */
public class DatabaseCompactionService extends JobIntentService
{
	static final String ACTION_ALARM = "windroid.COMPACT_DATABASE";
	private static final int JOB_ID = 2000;
	/**
	 * One hour: 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final long DELAY = 60L * 60 * 1000;

	static void enqueue(Context ctx, Intent work)
	{
		enqueueWork(ctx, DatabaseCompactionService.class, JOB_ID, work);
	}

	public static void scheduleNext(Context ctx)
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Setting an alarm with the same PendingIntent replaces the earlier one, so repeated calls
		// keep a single pending alarm.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DELAY, StartupReceiver.alarmIntent(ctx, StartupReceiver.class, ACTION_ALARM));
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		compactIfIdle(this);
	}

	static void compactIfIdle(Context ctx)
	{
		// Deferred while a screen is in use, a sync is running or no database exists yet.
		if (!BaseActivity.isOKForBackground() || StartupReceiver.isThreadRunning() || !DBHelpers.checkDBExists())
		{
			scheduleNext(ctx);
			return;
		}
		try
		{
			CallLogger.Log("Compacting databases");
			DBHelpers.compactDatabase();
			BlobDBHelper.compactDatabase();
		}
		catch (Exception ex)
		{
			CallLogger.Log("Database compaction failed", ex);
		}
		finally
		{
			BaseServiceProvider.cleanupDatabases();
		}
	}
}
