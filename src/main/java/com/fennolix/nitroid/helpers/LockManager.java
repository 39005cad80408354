/*
 * Thin helpers around partial wake locks from PowerManager. acquireWakeLock creates a lock tagged
 * with the given name and takes it. The other methods take or release a lock only when its held
 * state allows, so a null or unheld lock never throws here. Wake locks count their acquires by
 * default, which is why waitAndRelease can loop to drop every hold.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.os.PowerManager;

import com.fennolix.nitroid.MainApp;

/** Partial wake locks for push and wipe work. */
public class LockManager
{
	public static PowerManager.WakeLock acquireWakeLock(String tag)
	{
		PowerManager pm = (PowerManager)MainApp.Instance.getSystemService(Context.POWER_SERVICE);
		// PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nitroid:" + tag);
		wl.acquire();
		return wl;
	}

	public static void acquireIfNotHeld(PowerManager.WakeLock wl)
	{
		if (wl != null && !wl.isHeld())
			wl.acquire();
	}

	public static void release(PowerManager.WakeLock wl)
	{
		if (wl != null && wl.isHeld())
			wl.release();
	}

	/** Waits waitMs, then releases once, or every hold when force is set. */
	public static void waitAndRelease(PowerManager.WakeLock wl, long waitMs, boolean force)
	{
		if (wl == null)
			return;
		try
		{
			// An interrupt ends the wait early; the lock is then released as usual, and the
			// interrupt is not raised again.
			Thread.sleep(waitMs);
		}
		catch (InterruptedException ignored)
		{
		}
		release(wl);
		// With force, the loop releases until the lock is no longer held, however many times it
		// was acquired.
		while (force && wl.isHeld())
			wl.release();
	}
}
