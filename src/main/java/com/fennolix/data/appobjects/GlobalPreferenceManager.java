/*
 * Static getters and setters for one private SharedPreferences file, looked up through
 * MainApp.Instance on every call, so that instance must be set before any use. Each write uses
 * commit, which stores the change before returning and blocks the calling thread until then.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennolix.nitroid.MainApp;

/**
 * Values kept in shared preferences instead of the database, so they survive a database wipe.
 */
public class GlobalPreferenceManager
{
	private static final String PREFS_NAME = "GlobalPreferences";

	private static SharedPreferences prefs() {
		return MainApp.Instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringPreference(String key) {
		// Null when the key was never set or has been deleted.
		return prefs().getString(key, null);
	}

	public static void setStringPreference(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static long getLongPreference(String key, long def) {
		return prefs().getLong(key, def);
	}

	public static void setLongPreference(String key, long value) {
		prefs().edit().putLong(key, value).commit();
	}

	public static void deletePreference(String key) {
		prefs().edit().remove(key).commit();
	}
}
