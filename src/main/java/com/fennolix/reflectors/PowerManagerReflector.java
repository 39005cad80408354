/*
 * Answers whether the screen is on by picking the PowerManager call that fits the running API
 * level.
 */
package com.fennolix.reflectors;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.fennolix.nitroid.MainApp;

/** Screen state across API levels (isInteractive from API 20, isScreenOn before). */
public class PowerManagerReflector
{
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn()
	{
		PowerManager pm = (PowerManager)MainApp.Instance.getSystemService(Context.POWER_SERVICE);
		// isInteractive does not exist below API 20, so older devices use the deprecated
		// isScreenOn.
		if (Build.VERSION.SDK_INT >= 20)
			return pm.isInteractive();
		return pm.isScreenOn();
	}
}
