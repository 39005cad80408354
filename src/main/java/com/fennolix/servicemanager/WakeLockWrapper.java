/*
 * Holds one wake lock reference that a callee can replace in place.
 */
package com.fennolix.servicemanager;

import android.os.PowerManager;

/** The push thread's wake lock, swapped by the connection. */
public class WakeLockWrapper {
	public PowerManager.WakeLock mLock;
}
