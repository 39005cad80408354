/*
 * Shows calendar reminders as one notification. StartupReceiver enqueues alarm, snooze and dismiss
 * work; onHandleWork applies snooze or dismiss to every active reminder, then showReminders
 * promotes due events to active, rebuilds or cancels the notification and calls
 * enqueueNextReminders. That method keeps a single ACTION_ALARM alarm armed, or queues work
 * straight away when something is already due. Reminder state lives in each event's ReminderStatus
 * and ReminderAt columns, written by setReminder.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;

/**
 * Appointment reminders. An alarm at the next reminder time wakes this service, which turns the
 * reminders that are due into active ones and shows them in one notification with snooze and
 * dismiss actions (snooze for the account's AutoSnoozeMins).
 */
public class AppointmentReminderSvc extends JobIntentService
{
	static final String ACTION_ALARM = "windroid.APPOINTMENT_REMINDER";
	/**
	 * Must differ from the job ids of the other JobIntentService classes;
	 * DatabaseCompactionService uses 2000.
	 */
	private static final int JOB_ID = 3000;

	static void enqueue(Context ctx, Intent work)
	{
		enqueueWork(ctx, AppointmentReminderSvc.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		try
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
			String action = intent.getAction();
			// showReminders still runs afterwards, so the notification and the next alarm reflect
			// the statuses just written.
			if (Constants.ACTION_NOTIF_CAL_SNOOZE.equals(action) || Constants.ACTION_NOTIF_CAL_DISMISS.equals(action))
				snoozeOrDismiss(this, db, Constants.ACTION_NOTIF_CAL_SNOOZE.equals(action));
			showReminders(this, db);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Appointment reminder failed", ex);
		}
		finally
		{
			// Runs in every case, also when showing the reminders failed.
			BaseServiceProvider.cleanupDatabases();
		}
	}

	/** Activates the due reminders, shows the active ones and arms the alarm for the next. */
	static void showReminders(Context ctx, SQLiteDatabase db)
	{
		AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
		// ripe stays null when reminders are off or nothing is due, and null also means nothing
		// new: the update is then silent (setOnlyAlertOnce), with no sound and no widget refresh.
		ArrayList<Event> ripe = ap == null || !ap.isAppointmentReminders() ? null : Event.getRipeAppointments(db);
		// Marking them active before getReminders is read puts them in this notification; each
		// keeps its own ReminderAt.
		if (ripe != null)
			for (Event evt : ripe)
				setReminder(db, evt, Event.EVT_REMINDER_ACTIVE, evt.ReminderAt);
		ArrayList<Event> active = Event.getReminders(db);
		if (active == null || active.size() == 0 || ap == null || !ap.isAppointmentReminders())
			StartupReceiver.notificationManager(ctx).cancel(Constants.NOTIFICATION_ID_APPOINTMENT);
		else
		{
			// The first active event is the tap target and, with several reminders, the content
			// text; for example, three active events give the title for 3 reminders and the first
			// event's text below it.
			Event first = active.get(0);
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			for (Event evt : active)
				style.addLine(evt.getNotificationString(ctx));
			Intent open = new Intent("windroid.SHOW_EVENT");
			open.putExtra("windroid.extra.ITEM_ID", (long) first._id);
			open.setPackage(ctx.getPackageName());
			open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request codes 4, 5 and 6 keep these PendingIntents apart from one another and from
			// the mail actions, which use 0 to 3; swiping the notification away dismisses every
			// reminder.
			NotificationCompat.Builder nb = StartupReceiver.notificationBuilder(ctx, "reminders", R.string.event_reminders, R.drawable.newhome_cal)
					.setContentTitle(active.size() == 1 ? first.getNotificationString(ctx) : ctx.getString(R.string.daemon_d_reminders, active.size()))
					.setContentText(active.size() == 1 ? first.getNotificationLocationString(ctx) : first.getNotificationString(ctx))
					.setStyle(style).setNumber(active.size()).setOnlyAlertOnce(ripe == null)
					.setContentIntent(PendingIntent.getActivity(ctx, Constants.NOTIFICATION_ID_APPOINTMENT, open, PendingIntent.FLAG_UPDATE_CURRENT))
					.addAction(0, ctx.getString(R.string.daemon_snooze), StartupReceiver.actionIntent(ctx, Constants.ACTION_NOTIF_CAL_SNOOZE, null, 4))
					.addAction(0, ctx.getString(R.string.daemon_dismiss), StartupReceiver.actionIntent(ctx, Constants.ACTION_NOTIF_CAL_DISMISS, null, 5))
					.setDeleteIntent(StartupReceiver.actionIntent(ctx, Constants.ACTION_NOTIF_CAL_DISMISS, null, 6));
			if (ripe != null)
				StartupReceiver.setAlert(nb, ap.AppointmentNotificationURL, ap.EventNotificationLEDColor);
			StartupReceiver.notificationManager(ctx).notify(Constants.NOTIFICATION_ID_APPOINTMENT, nb.build());
		}
		if (ripe != null)
			RefreshManager.forceWidgetUpdates();
		// Runs after the new statuses are written, so the next alarm is worked out from them.
		enqueueNextReminders(db, ctx);
	}

	// Snooze (again after AutoSnoozeMins) or dismiss every active reminder
	private static void snoozeOrDismiss(Context ctx, SQLiteDatabase db, boolean bSnooze)
	{
		ArrayList<Event> active = Event.getReminders(db);
		if (active == null)
			return;
		AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
		// An unset or non-positive AutoSnoozeMins falls back to 5; for example, 10 gives now +
		// 600000 ms, the same instant for every reminder.
		int mins = ap == null || ap.AutoSnoozeMins <= 0 ? 5 : ap.AutoSnoozeMins;
		Date at = new Date(System.currentTimeMillis() + mins * 60000L);
		// Dismissing keeps each event's ReminderAt; only snoozing moves it.
		for (Event evt : active)
			setReminder(db, evt, bSnooze ? Event.EVT_REMINDER_SNOOZING : Event.EVT_REMINDER_DISMISSED, bSnooze ? at : evt.ReminderAt);
	}

	private static void setReminder(SQLiteDatabase db, Event evt, int status, Date at)
	{
		ContentValues cv = new ContentValues();
		cv.put("ReminderStatus", status);
		// A null date clears the column rather than storing a time.
		cv.put("ReminderAt", at == null ? null : at.getTime());
		db.update(evt.getTableName(), cv, "_id=?", new String[] { String.valueOf(evt._id) });
	}

	public static void clearAppointmentReminder(Context ctx)
	{
		// The alarm intent is built the same way as in enqueueNextReminders, so this cancels that
		// alarm.
		StartupReceiver.notificationManager(ctx).cancel(Constants.NOTIFICATION_ID_APPOINTMENT);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(StartupReceiver.alarmIntent(ctx, StartupReceiver.class, ACTION_ALARM));
	}

	/** Arms the alarm for the next reminder; one already due is shown at once. */
	public static void enqueueNextReminders(SQLiteDatabase db, Context ctx)
	{
		// Cancelled first, so turning reminders off leaves no alarm behind.
		PendingIntent pi = StartupReceiver.alarmIntent(ctx, StartupReceiver.class, ACTION_ALARM);
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
		AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
		if (ap == null || !ap.isAppointmentReminders())
			return;
		if (Event.getRipeAppointments(db) != null)
		{
			// The queued work runs showReminders, which activates the due events and then comes
			// back here to arm the next alarm.
			enqueue(ctx, new Intent(ACTION_ALARM));
			return;
		}
		Event next = Event.getNextRemindableAppointment(db);
		// setAlarmAt sets an exact wake-up alarm, so the reminder also fires while the device
		// idles.
		if (next != null && next.ReminderAt != null)
			StartupReceiver.setAlarmAt(ctx, next.ReminderAt.getTime(), pi);
	}
}
