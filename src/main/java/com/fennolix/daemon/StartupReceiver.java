/*
 * Central receiver and static coordinator for background work. onReceive handles boot, poll and
 * refresh commands and mail notification actions, and passes calendar, task and compaction work to
 * their JobIntentServices. At most one RefreshThread runs: startRefreshing merges requests into
 * the running thread under the class lock, and the thread loops until finishPass finds no new
 * work. Static fields hold what the UI sets (status updater, account parameters, calendar window)
 * and the new-mail ids behind the mail notification, which handleNewMail, the clear methods and
 * the action handlers keep in step. It also provides the alarm, PendingIntent, channel and alert
 * helpers the other daemon classes use.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.LockManager;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Boot, alarm and notification-action receiver, and the owner of the one background sync thread
 * and of the new-mail notification. Alarms and notification actions use explicit intents, so only
 * BOOT_COMPLETED needs a filter.
 */
public class StartupReceiver extends BroadcastReceiver
{
	/**
	 * Extra holding the MessageID of a notification action; null when the action concerns all new
	 * mails.
	 */
	private static final String EXTRA_MESSAGE_ID = "windroid.extra.OBJECT_ID";

	/**
	 * Accessed through static synchronized methods; null or a finished thread means no sync is
	 * running.
	 */
	private static RefreshThread mThread = null;
	/**
	 * The last updater a screen handed in; it gets the progress and the onCompleted of every pass
	 * until replaced.
	 */
	private static StatusBarUpdater mUIUpdater = null;
	/**
	 * Set by setAccountParameters; while null, polling keeps the interval it was given and
	 * new-mail alerts get no sound or LED settings.
	 */
	private static AccountParameters mAccountParams = null;
	/**
	 * Calendar window used by every calendar refresh; it is the epoch with 0 days until
	 * setCalendarRefreshDate is called.
	 */
	private static Date mCalendarRefreshDate = new Date(0);
	private static int mCalendarRefreshDays = 0;
	/**
	 * Time of the last sweep started by startAttachmentCleanup, kept in memory only; 0 lets the
	 * first call run.
	 */
	private static long mLastAttachmentCleanup = 0;
	// MessageIDs of the new mails in the notification, newest first
	private static final ArrayList<String> mNewMessages = new ArrayList<String>();
	/**
	 * Lets updates that bring no new mail refresh a notification already shown without posting one
	 * that was dismissed.
	 */
	private static boolean mMailNotificationShown = false;

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		String action = intent.getAction();
		CallLogger.Log("StartupReceiver: " + action);
		// An explicit broadcast without an action carries no command.
		if (action == null)
			return;
		// Actions are routed by family: NOTIF_EMAIL_ prefixes are handled here, NOTIF_CAL_
		// prefixes and the reminder alarm go to AppointmentReminderSvc, and task and compaction
		// work to their services.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED))
			onBoot(ctx);
		else if (action.equals(Constants.THREAD_COMMAND_POLL))
		{
			AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
			// A poll alarm that fires after polling was turned off is ignored and not re-armed.
			if (ap == null || !ap.IsPollingEnabled)
				return;
			// re-armed each time, so the interval follows the peak times
			setPollingParameters(ctx, true, ap.PollInterval);
			// Off peak the alarm still fires, but it syncs only when the account polls off peak.
			if (isPeakTime(ctx) || ap.getEnablePollAtNonPeak())
				startRefreshing(ctx, null, true, false, false);
		}
		else if (action.equals(Constants.THREAD_COMMAND_REFRESH_CONTACTS))
			startRefreshing(ctx, null, false, true, false);
		else if (action.equals(Constants.THREAD_COMMAND_REFRESH_CALENDAR))
			startRefreshing(ctx, null, false, false, true);
		else if (action.startsWith("windroid.NOTIF_EMAIL_"))
			onEmailAction(ctx, action, intent.getStringExtra(EXTRA_MESSAGE_ID));
		else if (action.startsWith("windroid.NOTIF_CAL_") || action.equals(AppointmentReminderSvc.ACTION_ALARM))
			AppointmentReminderSvc.enqueue(ctx, intent);
		else if (action.equals(Constants.ACTION_NOTIF_TASK_COMPLETE) || action.equals(TaskReminderSvc.ACTION_ALARM))
			TaskReminderSvc.enqueue(ctx, intent);
		else if (action.equals(DatabaseCompactionService.ACTION_ALARM))
			DatabaseCompactionService.enqueue(ctx, intent);
	}

	/** Re-arms the alarms lost at reboot and restarts push. */
	private void onBoot(Context ctx)
	{
		// Before the first account setup there are no alarms to re-arm.
		if (!DBHelpers.checkDBExists())
			return;
		try
		{
			AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
			if (ap == null)
				return;
			// IsPollingEnabled is passed as it is, so an account that does not poll has its alarm
			// cancelled.
			setPollingParameters(ctx, ap.IsPollingEnabled, ap.PollInterval);
			SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
			AppointmentReminderSvc.enqueueNextReminders(db, ctx);
			TaskReminderSvc.enqueueNextReminders(db, ctx);
			DatabaseCompactionService.scheduleNext(ctx);
			if (ap.isPushEnabled() && !LicenseHelpers.IsLite())
				ActiveSyncListenerSvc.startPush(ctx, false);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Boot initialization failed", ex);
		}
	}

	/**
	 * Starts the background sync of the account's provider: mail (a full fetchChanges), contacts,
	 * and the calendar window set by setCalendarRefreshDate. While a sync runs, the request is
	 * added to it and done when the running pass ends.
	 */
	public static synchronized void startRefreshing(Context ctx, StatusBarUpdater sbUpdater, boolean bMail, boolean bContacts, boolean bCalendar)
	{
		if (sbUpdater != null)
			mUIUpdater = sbUpdater;
		// Merging keeps one sync at a time; because finishPass holds the same class lock, a
		// request either lands before the thread's final check or finds no thread running and
		// starts a new one.
		if (isThreadRunning())
		{
			mThread.addWork(bMail, bContacts, bCalendar);
			return;
		}
		// The application context is kept, so the thread does not hold on to a receiver or
		// activity context.
		mThread = new RefreshThread(ctx == null ? MainApp.Instance : ctx.getApplicationContext());
		mThread.addWork(bMail, bContacts, bCalendar);
		mThread.start();
	}

	public static synchronized boolean isThreadRunning()
	{
		return mThread != null && mThread.isAlive();
	}

	public static synchronized void killThread()
	{
		if (mThread != null)
		{
			CallLogger.Log("Killing refresh thread");
			// The killed thread checks mKilled between steps and skips the rest; clearing mThread
			// lets a new sync start while it winds down.
			mThread.mKilled = true;
			mThread.interrupt();
			mThread = null;
		}
	}

	// Ends the thread unless work came in meanwhile; under the class lock, so none is lost.
	private static synchronized boolean finishPass(RefreshThread thread)
	{
		// Work added during the pass keeps the thread for another pass; a killed thread ends
		// regardless.
		if (!thread.mKilled && thread.hasWork())
			return false;
		// A killed thread may already have a successor, which it must not clear.
		if (mThread == thread)
			mThread = null;
		return true;
	}

	private static class RefreshThread extends Thread
	{
		private final Context mCtx;
		/**
		 * Pending requests, guarded by this thread's monitor: addWork ORs them in, and each pass
		 * takes them and resets them.
		 */
		private boolean mMail, mContacts, mCalendar;
		volatile boolean mKilled = false;

		RefreshThread(Context ctx)
		{
			super("RefreshThread");
			mCtx = ctx;
		}

		synchronized void addWork(boolean bMail, boolean bContacts, boolean bCalendar)
		{
			// Repeated requests collapse: three mail requests during one pass give one more mail
			// pass.
			mMail |= bMail;
			mContacts |= bContacts;
			mCalendar |= bCalendar;
		}

		synchronized boolean hasWork()
		{
			return mMail || mContacts || mCalendar;
		}

		@Override
		public void run()
		{
			PowerManager.WakeLock wl = LockManager.acquireWakeLock("REFRESH");
			try
			{
				NitroidMain.liveUpdatePushStatus();
				do
				{
					boolean bMail, bContacts, bCalendar;
					synchronized (this)
					{
						bMail = mMail;
						bContacts = mContacts;
						bCalendar = mCalendar;
						// Reset under the same lock, so a request that arrives during syncOnce is
						// kept for the next pass.
						mMail = mContacts = mCalendar = false;
					}
					syncOnce(bMail, bContacts, bCalendar);
				} while (!finishPass(this));
			}
			catch (Exception ex)
			{
				CallLogger.Log("Refresh thread failed", ex);
				// Clears mThread only when no work is pending; otherwise the field keeps the dead
				// thread, which isThreadRunning treats as not running.
				finishPass(this);
			}
			finally
			{
				// Copied to a local, since setUIUpdater may change the field at the same time.
				StatusBarUpdater sbu = mUIUpdater;
				if (sbu != null)
					sbu.onCompleted();
				BaseServiceProvider.cleanupDatabases();
				NitroidMain.liveUpdatePushStatus();
				LockManager.release(wl);
			}
		}

		private void syncOnce(boolean bMail, boolean bContacts, boolean bCalendar)
		{
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(mCtx, Constants.EXCHANGE_ACCOUNT_ID);
			if (bsp == null || mKilled)
				return;
			// Read once, so the whole pass uses the same account settings.
			AccountParameters ap = mAccountParams;
			StringBuilder sbError = new StringBuilder();
			if (bMail)
			{
				IntWrapper nNewMails = new IntWrapper(0);
				// A negative result skips the notification update; the mail list is refreshed in
				// either case.
				if (bsp.fetchChanges(mUIUpdater, nNewMails, sbError) >= 0 && !mKilled)
					handleNewMail(mCtx, ap != null && ap.isNotifyOnNewEmail(), nNewMails);
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
			}
			if (bContacts && !mKilled)
			{
				bsp.fetchAllContacts(mUIUpdater, ap, sbError);
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
			}
			if (bCalendar && !mKilled)
			{
				bsp.refreshCalendar(mUIUpdater, mCalendarRefreshDate, mCalendarRefreshDays, sbError);
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
			}
			if (sbError.length() > 0)
				CallLogger.logSyncEvent("SYNC", "Refresh ended with: " + sbError);
			// The tasks view and the queued view refreshes are updated after every pass, whatever
			// was synced.
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
			RefreshManager.performRefresh();
		}
	}

	public static void setUIUpdater(StatusBarUpdater sbUpdater)
	{
		mUIUpdater = sbUpdater;
	}

	public static void setAccountParameters(AccountParameters ap)
	{
		mAccountParams = ap;
	}

	public static Date getCalendarRefreshDate()
	{
		return mCalendarRefreshDate;
	}

	public static int getCalendarRefreshDays()
	{
		return mCalendarRefreshDays;
	}

	public static void setCalendarRefreshDate(Date startDate, int days)
	{
		mCalendarRefreshDate = startDate;
		mCalendarRefreshDays = days;
	}

	/**
	 * The poll alarm: every nMinutes while polling is enabled, otherwise none; off peak every
	 * NonPeakPollInterval when the account polls off peak.
	 */
	public static void setPollingParameters(Context ctx, boolean bEnabled, int nMinutes)
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = alarmIntent(ctx, StartupReceiver.class, Constants.THREAD_COMMAND_POLL);
		am.cancel(pi);
		AccountParameters ap = mAccountParams;
		// For example, PollInterval 15 with NonPeakPollInterval 60 gives an hourly alarm off peak;
		// the poll handler re-arms on every alarm, which switches the interval back at peak time.
		if (ap != null && ap.getEnablePollAtNonPeak() && ap.NonPeakPollInterval > 0 && !isPeakTime(ctx))
			nMinutes = ap.NonPeakPollInterval;
		if (bEnabled && nMinutes > 0)
		{
			// Minutes to milliseconds in long arithmetic: 15 gives 900000.
			long interval = nMinutes * 60000L;
			// Inexact elapsed-time alarm: the system may batch it, and wall-clock changes do not
			// move it.
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pi);
		}
	}

	/** Peak time: within today's StartTime-EndTime (outside it when Reverse); a day without peak times is all peak. */
	static boolean isPeakTime(Context ctx)
	{
		PeakSettings.loadPeakInfoIfNotLoaded(ctx);
		Calendar now = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so days are looked up as 0 to 6.
		PeakSettings ps = PeakSettings.getDaySettings(now.get(Calendar.DAY_OF_WEEK) - 1);
		if (ps == null || ps.StartTime == null || ps.EndTime == null)
			return true;
		int m = minuteOfDay(now.getTime());
		// Start is inclusive and end exclusive, by minute: 08:00–18:00 makes 17:59 peak and 18:00
		// not, and Reverse flips the result. A window whose end comes before its start never
		// matches unless reversed.
		return (m >= minuteOfDay(ps.StartTime) && m < minuteOfDay(ps.EndTime)) != ps.Reverse;
	}

	private static int minuteOfDay(Date d)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
	}

	/** An alarm broadcast to one of the daemon receivers, by explicit component. */
	static PendingIntent alarmIntent(Context ctx, Class<?> receiver, String action)
	{
		Intent intent = new Intent(ctx, receiver);
		intent.setAction(action);
		// Request code 0 with FLAG_UPDATE_CURRENT: alarms are told apart by component and action,
		// so the same call later finds the same PendingIntent to cancel or replace.
		return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/** An exact wake-up alarm at an RTC time. */
	static void setAlarmAt(Context ctx, long when, PendingIntent pi)
	{
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// setExactAndAllowWhileIdle (API 23) also fires in Doze, setExact (API 19) avoids
		// batching, and set is exact on older versions.
		if (Build.VERSION.SDK_INT >= 23)
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
		else if (Build.VERSION.SDK_INT >= 19)
			am.setExact(AlarmManager.RTC_WAKEUP, when, pi);
		else
			am.set(AlarmManager.RTC_WAKEUP, when, pi);
	}

	/** A notification action handled here, carrying the message it is about (or null). */
	static PendingIntent actionIntent(Context ctx, String action, String objectID, int requestCode)
	{
		Intent intent = new Intent(ctx, StartupReceiver.class);
		intent.setAction(action);
		intent.putExtra(EXTRA_MESSAGE_ID, objectID);
		// With FLAG_UPDATE_CURRENT, a newer MessageID replaces the extra of an earlier
		// PendingIntent with the same action and request code.
		return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	static NotificationCompat.Builder notificationBuilder(Context ctx, String channel, int channelName, int icon)
	{
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// A channel is created once per id; an existing channel keeps its settings.
			if (nm.getNotificationChannel(channel) == null)
				nm.createNotificationChannel(new NotificationChannel(channel, ctx.getString(channelName), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return new NotificationCompat.Builder(ctx, channel).setSmallIcon(icon).setWhen(System.currentTimeMillis());
	}

	/** Sound from the account's ringtone URL (default sound when none), vibration and the LED colour. */
	static void setAlert(NotificationCompat.Builder nb, String url, int ledColor)
	{
		// With a ringtone URL the default sound is left out, so the setSound below takes effect.
		nb.setDefaults(NotificationCompat.DEFAULT_VIBRATE | (StoopidHelpers.isNullOrEmpty(url) ? NotificationCompat.DEFAULT_SOUND : 0));
		if (!StoopidHelpers.isNullOrEmpty(url))
			nb.setSound(Uri.parse(url));
		// ORing with Color.BLACK makes the alpha byte opaque: 0x00FF0000 becomes 0xFFFF0000; the
		// light blinks 500 ms on and 2000 ms off.
		if (ledColor != 0)
			nb.setLights(ledColor | Color.BLACK, 500, 2000);
	}

	static NotificationManager notificationManager(Context ctx)
	{
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Takes the mails of the last sync round (NotificationMails) into the new-mail notification;
	 * with nNewMails null it only drops the mails that are gone or read since, and shows the rest
	 * without alerting.
	 */
	public static void handleNewMail(Context ctx, boolean bNotify, IntWrapper nNewMails)
	{
		try
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);
			synchronized (mNewMessages)
			{
				if (nNewMails != null)
				{
					ArrayList<NotificationMails> fresh = NotificationMails.getFreshMails(db);
					// Walking backwards while inserting at 0 keeps fresh's order at the front:
					// fresh [A, B] over [C] gives [A, B, C]; ids already listed are skipped.
					for (int i = fresh.size() - 1; i >= 0; i--)
					{
						String id = fresh.get(i).MessageID;
						if (id != null && !mNewMessages.contains(id))
							mNewMessages.add(0, id);
					}
				}
				else
				{
					// Walking backwards, so removing index i leaves the indexes still to visit
					// unchanged.
					for (int i = mNewMessages.size() - 1; i >= 0; i--)
					{
						MailMessage msg = MailMessage.getMessageForMessageIDCompact(db, mNewMessages.get(i));
						if (msg == null || msg.IsSeen)
							mNewMessages.remove(i);
					}
				}
			}
			// Alerts only when the round reported new mail (Value > 0).
			showNewMailNotification(ctx, bNotify, nNewMails != null && nNewMails.Value > 0);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Unable to update the new-mail notification", ex);
		}
	}

	private static void showNewMailNotification(Context ctx, boolean bNotify, boolean bAlert)
	{
		ArrayList<String> ids;
		synchronized (mNewMessages)
		{
			// A copy taken under the lock, so the notification is built without holding it.
			ids = new ArrayList<String>(mNewMessages);
		}
		NotificationManager nm = notificationManager(ctx);
		if (!bNotify || ids.size() == 0)
		{
			nm.cancel(Constants.NOTIFICATION_ID_EMAIL);
			mMailNotificationShown = false;
			return;
		}
		// without new mail only a notification already shown is brought up to date
		if (!bAlert && !mMailNotificationShown)
			return;
		// ids.get(0) is the newest mail; it gives the content text and, for a single mail, the
		// target and the actions.
		MailMessage latest = MailMessage.getMessageForMessageIDCompact(BaseServiceProvider.getDatabase(ctx, true), ids.get(0));
		String title = ctx.getString(R.string.daemon_d_new_messages, ids.size());
		// Swiping the notification away sends ACTION_NOTIF_EMAIL_CLEAR, which empties the list
		// through onEmailAction.
		NotificationCompat.Builder nb = notificationBuilder(ctx, "mail", R.string.emails, R.drawable.newhome_mail)
				.setContentTitle(title).setNumber(ids.size()).setAutoCancel(true).setOnlyAlertOnce(!bAlert)
				.setDeleteIntent(actionIntent(ctx, Constants.ACTION_NOTIF_EMAIL_CLEAR, null, 0));
		if (latest != null)
			nb.setContentText((latest.StrFrom == null ? "" : latest.StrFrom + ": ") + (latest.Subject == null ? "" : latest.Subject));
		// One mail opens that message; several open the mail list.
		Intent open = new Intent(ids.size() == 1 && latest != null ? "windroid.VIEW_MESSAGE" : "windroid.VIEW_EMAILLIST");
		if (ids.size() == 1 && latest != null)
		{
			open.putExtra("windroid.extra.ITEM_ID", (long) latest._id);
			nb.addAction(R.drawable.ic_action_read, ctx.getString(R.string.cmenu_email_mark_read), actionIntent(ctx, Constants.ACTION_NOTIF_EMAIL_READ, latest.MessageID, 1));
			nb.addAction(R.drawable.ic_action_delete, ctx.getString(R.string.delete), actionIntent(ctx, Constants.ACTION_NOTIF_EMAIL_DELETE, latest.MessageID, 2));
			nb.addAction(R.drawable.ic_action_thumbsdown, ctx.getString(R.string.menu_email_junk), actionIntent(ctx, Constants.ACTION_NOTIF_EMAIL_JUNK, latest.MessageID, 3));
		}
		open.setPackage(ctx.getPackageName());
		open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		nb.setContentIntent(PendingIntent.getActivity(ctx, Constants.NOTIFICATION_ID_EMAIL, open, PendingIntent.FLAG_UPDATE_CURRENT));
		if (bAlert)
		{
			AccountParameters ap = mAccountParams;
			if (ap != null)
				setAlert(nb, ap.EmailNotificationURL, ap.MailNotificationLEDColor);
		}
		nm.notify(Constants.NOTIFICATION_ID_EMAIL, nb.build());
		mMailNotificationShown = true;
	}

	// Mark read, delete or junk the mail of a notification action (all new mails for none); clear.
	private static void onEmailAction(Context ctx, String action, String messageID)
	{
		ArrayList<String> ids = new ArrayList<String>();
		synchronized (mNewMessages)
		{
			// With a MessageID the action applies to that mail only; without one it applies to
			// every listed new mail, except clear, which touches no mail.
			if (messageID != null)
				ids.add(messageID);
			else if (!action.equals(Constants.ACTION_NOTIF_EMAIL_CLEAR))
				ids.addAll(mNewMessages);
		}
		if (!action.equals(Constants.ACTION_NOTIF_EMAIL_CLEAR))
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
			Folder junk = action.equals(Constants.ACTION_NOTIF_EMAIL_JUNK) ? Folder.getJunkFolder(db) : null;
			for (String id : ids)
			{
				MailMessage msg = MailMessage.getMessageForMessageIDCompact(db, id);
				if (msg == null)
					continue;
				if (action.equals(Constants.ACTION_NOTIF_EMAIL_READ))
				{
					// Queued for the server and marked seen locally at once, so the list and the
					// widget show it read before any sync.
					MailMessage.queueOperation(db, msg._id, MailMessage.MSG_SEND_ACTION_MARK_READ, false, false, null);
					ContentValues cv = new ContentValues();
					cv.put("IsSeen", true);
					db.update(msg.getTableName(), cv, "_id=?", new String[] { String.valueOf(msg._id) });
				}
				else if (action.equals(Constants.ACTION_NOTIF_EMAIL_DELETE))
				{
					MailMessage.markForDeletion(db, "_id=" + msg._id, MailMessage.MSG_SEND_ACTION_DELETE);
					// A deleted mail's attachments are removed now rather than at the daily sweep.
					AttachmentCleanupThread.deleteAttachmentForMail(msg._id);
				}
				else if (junk != null)
					MailMessage.queueMoveOperation(db, msg._id, junk.FolderID);
			}
			MailWidgetProvider.forceUpdate(ctx);
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
			RefreshManager.performRefresh();
			// Every action except clear ends with a mail sync.
			startRefreshing(ctx, null, true, false, false);
		}
		if (messageID == null)
			clearTotalNewMessages(ctx);
		else
			clearSingleNewMessage(ctx, true, messageID);
	}

	public static void clearSingleNewMessage(Context ctx, boolean bNotify, String messageID)
	{
		synchronized (mNewMessages)
		{
			mNewMessages.remove(messageID);
		}
		showNewMailNotification(ctx, bNotify, false);
	}

	public static void removeNewMessage(Context ctx, String messageID)
	{
		// Null account parameters count as notifications being on.
		clearSingleNewMessage(ctx, mAccountParams == null || mAccountParams.isNotifyOnNewEmail(), messageID);
	}

	public static void clearTotalNewMessages(Context ctx)
	{
		synchronized (mNewMessages)
		{
			mNewMessages.clear();
		}
		mMailNotificationShown = false;
		notificationManager(ctx).cancel(Constants.NOTIFICATION_ID_EMAIL);
	}

	public static void clearAllNotifications()
	{
		synchronized (mNewMessages)
		{
			mNewMessages.clear();
		}
		mMailNotificationShown = false;
		// cancelAll acts on all of the app's notifications, reminders and problem notices
		// included, not only the mail one.
		notificationManager(MainApp.Instance).cancelAll();
	}

	/** Tells of a rejected password, unless the account turned that notice off. */
	public static void notifyPasswordFailure(AccountParameters ap)
	{
		// A null account still gets the notice; only the OptionFlags bit turns it off.
		if (ap != null && (ap.OptionFlags & Constants.OPTION_NO_NOTIFY_PASSWORD_FAILURE) != 0)
			return;
		notifyProblem(Constants.NOTIFICATION_ID_PASSWORD, R.string.access_denied_please_update_your_password_in_settings);
	}

	public static void notifyQuotaExceeded(AccountParameters ap)
	{
		notifyProblem(Constants.NOTIFICATION_ID_SENDFAIL, R.string.daemon_mailbox_quota_exceeded);
	}

	// A notice that opens the settings
	private static void notifyProblem(int id, int text)
	{
		Context ctx = MainApp.Instance;
		Intent settings = new Intent("windroid.NEW_PREFERENCES");
		settings.setPackage(ctx.getPackageName());
		settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		NotificationCompat.Builder nb = notificationBuilder(ctx, "account", R.string.synchronization_error, R.drawable.push_na)
				.setContentTitle(ctx.getString(R.string.synchronization_error)).setContentText(ctx.getString(text))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(ctx.getString(text))).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(ctx, id, settings, PendingIntent.FLAG_UPDATE_CURRENT));
		// The same id replaces an earlier notice of that kind rather than adding another.
		notificationManager(ctx).notify(id, nb.build());
	}

	/** At most once a day, deletes the cached attachments whose mail is gone. */
	public static void startAttachmentCleanup(AccountParameters ap)
	{
		long now = System.currentTimeMillis();
		// A day is 86,400,000 ms; the time is recorded before the thread starts, so a failed sweep
		// still waits a day.
		if (now - mLastAttachmentCleanup < 24L * 60 * 60 * 1000)
			return;
		mLastAttachmentCleanup = now;
		new AttachmentCleanupThread(-1).start();
	}
}
