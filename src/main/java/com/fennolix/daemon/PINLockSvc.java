/*
 * Ends the PIN session after a period of inactivity. setPINAlarm and setAlarm arm one exact alarm
 * through StartupReceiver.setAlarmAt. onReceive compares the time since BaseActivity.LastOpenTime
 * with the policy's time: if a screen was used meanwhile it re-arms for the remainder, and
 * otherwise it clears mPINOKForSession and refreshes the widgets.
 */
package com.fennolix.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.RefreshManager;

/**
 * The PIN inactivity alarm. It fires the policy's inactivity time after the last use of a screen
 * and ends the PIN session, so the next screen asks for the PIN and the widgets show their lock.
 */
public class PINLockSvc extends BroadcastReceiver
{
	private static final String ACTION_ALARM = "windroid.PIN_LOCK";

	/** Arms the alarm for the policy's inactivity time, when the policy asks for a PIN. */
	public static void setPINAlarm()
	{
		int seconds = PolicyManager.polMaxInactivityTimeDeviceLock();
		if (PolicyManager.polDevicePasswordEnabled() && seconds > 0)
			setAlarm(seconds * 1000, MainApp.Instance);
	}

	public static void setAlarm(int millis, Context ctx)
	{
		PendingIntent pi = StartupReceiver.alarmIntent(ctx, PINLockSvc.class, ACTION_ALARM);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The PendingIntent is built the same way each time, so cancelling first leaves a single
		// pending alarm.
		am.cancel(pi);
		StartupReceiver.setAlarmAt(ctx, System.currentTimeMillis() + millis, pi);
	}

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		int seconds = PolicyManager.polMaxInactivityTimeDeviceLock();
		long idle = System.currentTimeMillis() - BaseActivity.LastOpenTime;
		// a screen was used since the alarm was set: wait for the rest of the time
		if (seconds > 0 && idle < seconds * 1000L)
		{
			// For example, a 300-second policy with a screen used 120 s ago re-arms for 300000 −
			// 120000 = 180000 ms.
			setAlarm((int) (seconds * 1000L - idle), ctx);
			return;
		}
		CallLogger.Log("PIN inactivity time reached, ending the PIN session");
		// With a policy time of 0 or less, the session ends whenever the alarm fires.
		BaseActivity.mPINOKForSession = false;
		RefreshManager.forceWidgetUpdates();
	}
}
