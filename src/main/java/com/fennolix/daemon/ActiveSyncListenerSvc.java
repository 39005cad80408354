/*
 * Keeps push mail running as a foreground service. startPush sends a start or wake-up intent, and
 * onStartCommand shows the ongoing notification, checks the account, then either starts the single
 * PushThread held in mThread or wakes the running one. stopPush, pushEnded and onDestroy each take
 * mThread out under the class lock before stopping it, so a given thread is stopped by one caller
 * only. A NetStateChangeReceiver is registered from onCreate until onDestroy.
 */
package com.fennolix.daemon;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Push e-mail: a foreground service (so that it lives on with the app in the background) that
 * runs the PushThread and listens for network changes while it runs.
 */
public class ActiveSyncListenerSvc extends Service
{
	/**
	 * Shared by the static helpers and the service instance; it is only written under the
	 * ActiveSyncListenerSvc.class lock.
	 */
	private static PushThread mThread = null;
	private NetStateChangeReceiver mNetReceiver = null;

	public static boolean isPushActive()
	{
		// Read once into a local, so all three checks see the same thread even if stopPush clears
		// the field meanwhile.
		PushThread t = mThread;
		return t != null && t.isAlive() && !t.isStopped();
	}

	/** Starts push; with bWakeUp a running push starts its Ping round again (new folders or network). */
	public static void startPush(Context ctx, boolean bWakeUp)
	{
		Intent intent = new Intent(ctx, ActiveSyncListenerSvc.class);
		intent.setAction(bWakeUp ? Constants.WAKE_UP_LISTENER : Constants.ACTION_START_LISTENER_SERVICE);
		try
		{
			// A service started this way has to call startForeground soon, which onStartCommand
			// does before anything else.
			ContextCompat.startForegroundService(ctx, intent);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Unable to start push", ex);
		}
	}

	public static void stopPush(Context ctx)
	{
		PushThread t;
		synchronized (ActiveSyncListenerSvc.class)
		{
			t = mThread;
			mThread = null;
		}
		if (t != null)
			t.stopPush();
		ctx.stopService(new Intent(ctx, ActiveSyncListenerSvc.class));
		NitroidMain.liveUpdatePushStatus();
	}

	// the thread ended by itself (push turned off, password refused): the service goes too
	static void pushEnded(Context ctx, PushThread t)
	{
		synchronized (ActiveSyncListenerSvc.class)
		{
			// Only the thread currently held may end the service; a thread already replaced by a
			// newer one leaves it running.
			if (mThread != t)
				return;
		}
		stopPush(ctx);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mNetReceiver = new NetStateChangeReceiver();
		registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Intent open = new Intent(this, NitroidMain.class);
		// This comes before the account check, so even a start that stops at once has gone to the
		// foreground first.
		startForeground(Constants.NOTIFICATION_ID_REFRESH, StartupReceiver.notificationBuilder(this, "push", R.string.lay_push, R.drawable.push_on)
				.setContentTitle(getString(R.string.daemon_push_active)).setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, Constants.NOTIFICATION_ID_REFRESH, open, 0)).build());
		AccountParameters ap = BaseServiceProvider.getAccountInfo(this, Constants.EXCHANGE_ACCOUNT_ID);
		if (ap == null || !ap.isPushEnabled() || LicenseHelpers.IsLite())
		{
			stopPush(this);
			return START_NOT_STICKY;
		}
		synchronized (ActiveSyncListenerSvc.class)
		{
			// Under the lock, a plain start that finds push running does nothing and only
			// WAKE_UP_LISTENER restarts its round; a dead or stopped thread is replaced by a new
			// one.
			if (isPushActive())
			{
				if (intent != null && Constants.WAKE_UP_LISTENER.equals(intent.getAction()))
					mThread.wakeUp();
			}
			else
			{
				mThread = new PushThread(getApplicationContext());
				mThread.start();
			}
		}
		NitroidMain.liveUpdatePushStatus();
		// START_STICKY lets the system recreate the service after it is killed; the intent may
		// then be null, which the check above allows.
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(mNetReceiver);
		PushThread t;
		synchronized (ActiveSyncListenerSvc.class)
		{
			t = mThread;
			mThread = null;
		}
		if (t != null)
			t.stopPush();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
