/*
 * Runs task reminders as queued background work. An incoming intent either completes the task it
 * names or shows every reminder that is due. showReminders sets each due task's ReminderStatus to
 * active and posts a notification whose id comes from the row id. It then always calls
 * enqueueNextReminders, which cancels the single alarm and either queues new work at once, if
 * tasks are still due, or sets the alarm at the next task's ReminderAt. Each job opens the
 * database and releases it in a finally block.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.ShowTask;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Task reminders: one notification per task (NOTIFICATION_ID_TASK_BASE plus the row id) with a
 * complete action, raised by an alarm at the next reminder time.
 */
public class TaskReminderSvc extends JobIntentService
{
	/**
	 * Action of the alarm PendingIntent and of the work queued when reminders are already due.
	 * Setting and cancelling must use this same action so both refer to one PendingIntent.
	 */
	static final String ACTION_ALARM = "windroid.TASK_REMINDER";
	/**
	 * JobIntentService needs a fixed job id per service class; it must differ from WiperService's
	 * 5000.
	 */
	private static final int JOB_ID = 4000;
	/**
	 * The task row id travels as a string; completeTask parses it with Long.parseLong.
	 */
	private static final String EXTRA_TASK = "windroid.extra.OBJECT_ID";

	static void enqueue(Context ctx, Intent work)
	{
		enqueueWork(ctx, TaskReminderSvc.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		try
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			// Only the complete action is treated specially; any other action, ACTION_ALARM
			// included, shows the due reminders.
			if (Constants.ACTION_NOTIF_TASK_COMPLETE.equals(intent.getAction()))
				completeTask(this, db, intent.getStringExtra(EXTRA_TASK));
			else
				showReminders(this, db);
		}
		catch (Exception ex)
		{
			// Failures, such as an unparsable row id, are logged and swallowed so the job still
			// ends normally.
			CallLogger.Log("Task reminder failed", ex);
		}
		finally
		{
			// Runs after both success and failure, so the database taken above is always released.
			BaseServiceProvider.cleanupDatabases();
		}
	}

	private static int notificationID(Task task)
	{
		// The modulo keeps ids within 1000 of the base. For example, _id 1234 gives base+234, the
		// same id as _id 234, so the later notification replaces the earlier one. The value also
		// serves as the PendingIntent request code.
		return Constants.NOTIFICATION_ID_TASK_BASE + task._id % 1000;
	}

	/** Shows the reminders that are due, marks them active and arms the alarm for the next. */
	static void showReminders(Context ctx, SQLiteDatabase db)
	{
		ArrayList<Task> ripe = Task.getRipeTasks(db);
		AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
		if (ripe != null)
		{
			for (Task task : ripe)
			{
				ContentValues cv = new ContentValues();
				cv.put("ReminderStatus", Task.TASK_REMINDER_ACTIVE);
				// Sets the status by row id before posting, so later queries see the reminder as
				// shown.
				db.update(task.getTableName(), cv, "_id=?", new String[] { String.valueOf(task._id) });
				Intent open = new Intent("windroid.SHOW_TASK");
				open.putExtra("windroid.extra.ITEM_ID", (long) task._id);
				// setPackage restricts the SHOW_TASK action to this app. NEW_TASK is needed to
				// start an activity from a service context.
				open.setPackage(ctx.getPackageName());
				open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Using the per-task request code with FLAG_UPDATE_CURRENT keeps each task's open
				// intent separate and refreshes its extras.
				NotificationCompat.Builder nb = StartupReceiver.notificationBuilder(ctx, "reminders", R.string.event_reminders, R.drawable.newhome_task)
						.setContentTitle(task.getNotificationBigTitleString(ctx)).setContentText(task.getNotificationString(ctx)).setAutoCancel(true)
						.setContentIntent(PendingIntent.getActivity(ctx, notificationID(task), open, PendingIntent.FLAG_UPDATE_CURRENT))
						.addAction(R.drawable.ic_action_tick, ctx.getString(R.string.cmenu_task_complete),
								StartupReceiver.actionIntent(ctx, Constants.ACTION_NOTIF_TASK_COMPLETE, String.valueOf(task._id), notificationID(task)));
				// Without account settings, the notification keeps the builder's defaults for
				// sound and LED.
				if (ap != null)
					StartupReceiver.setAlert(nb, ap.AppointmentNotificationURL, ap.EventNotificationLEDColor);
				StartupReceiver.notificationManager(ctx).notify(notificationID(task), nb.build());
			}
			// The widgets are refreshed once after the loop, and only when getRipeTasks returned a
			// list.
			RefreshManager.forceTaskWidgetUpdates();
		}
		// The alarm is re-armed even when nothing was due.
		enqueueNextReminders(db, ctx);
	}

	private static void completeTask(Context ctx, SQLiteDatabase db, String rowID)
	{
		// A missing extra or an unknown row ends the work without changes.
		Task task = rowID == null ? null : Task.getTaskForID(db, Long.parseLong(rowID));
		if (task == null)
			return;
		StartupReceiver.notificationManager(ctx).cancel(notificationID(task));
		// Passes status 4 to ShowTask.setTaskStatus after the notification has been removed.
		ShowTask.setTaskStatus(4, task);
		RefreshManager.forceTaskWidgetUpdates();
	}

	/** Takes down the task reminder notifications of the tasks still marked active. */
	public static void clearAppointmentReminder(Context ctx)
	{
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(StartupReceiver.alarmIntent(ctx, StartupReceiver.class, ACTION_ALARM));
		Task loader = new Task();
		// Loads only the tasks whose reminder is still active. Their notifications are cancelled
		// under the same ids that notificationID gave them when posted. ReminderStatus itself is
		// left unchanged.
		ArrayList<com.fennolix.libraries.data.DBBase> al = loader.loadWhere(BaseServiceProvider.getDatabase(ctx, true), false, loader.getColumnNames(),
				"ReminderStatus=?", new String[] { String.valueOf(Task.TASK_REMINDER_ACTIVE) }, null, null, null, null, "");
		if (al != null)
			for (com.fennolix.libraries.data.DBBase b : al)
				StartupReceiver.notificationManager(ctx).cancel(notificationID((Task) b));
	}

	/** Arms the alarm for the next task reminder; one already due is shown at once. */
	public static void enqueueNextReminders(SQLiteDatabase db, Context ctx)
	{
		// This PendingIntent matches the one used when arming, so the cancel removes any earlier
		// alarm and at most one stays set.
		PendingIntent pi = StartupReceiver.alarmIntent(ctx, StartupReceiver.class, ACTION_ALARM);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		// Tasks already due are handled by queuing work right away instead of setting an alarm in
		// the past.
		if (Task.getRipeTasks(db) != null)
		{
			enqueue(ctx, new Intent(ACTION_ALARM));
			return;
		}
		Task next = Task.getNextRemindableTask(db);
		// When there is no next task or no reminder time, no alarm remains set.
		if (next != null && next.ReminderAt != null)
			StartupReceiver.setAlarmAt(ctx, next.ReminderAt.getTime(), pi);
	}
}
