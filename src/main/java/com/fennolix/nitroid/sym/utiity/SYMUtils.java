/*
 * Reads and writes a few small app settings. The signature switch and the widget-filter flag live
 * in the default SharedPreferences. The remembered search term lives in RuntimeSettings, which
 * holds one term and the mode it belongs to. Each clear...SearchHistory method passes its mode to
 * clearSearchHistory, which wipes the term only when the mode matches or is ALL.
 */
package com.fennolix.nitroid.sym.utiity;

import android.content.Context;
import android.preference.PreferenceManager;

import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Small state that has no home elsewhere: whether the signature is used, whether the mail widget
 * follows the list filter, and the remembered search of each search mode.
 */
public class SYMUtils
{
	public static boolean getSignatureSetState(Context ctx)
	{
		// Defaults to true, so the signature counts as on until savSignatureSetState stores false.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("SignatureSetState", true);
	}

	public static void savSignatureSetState(Context ctx, boolean bOn)
	{
		// apply() writes in the background, and a read straight after already sees the new value.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("SignatureSetState", bOn).apply();
	}

	public static boolean isFiltersAppliedOnMailWidgetStateEnabled(Context ctx)
	{
		// Defaults to false: unless the key is set to true, the widget ignores the list filter.
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("FiltersAppliedOnMailWidget", false);
	}

	public static void clearEmailSearchHistory()
	{
		clearSearchHistory(Constants.SEARCH_MODE_EMAIL);
	}

	public static void clearContactSearchHistory()
	{
		clearSearchHistory(Constants.SEARCH_MODE_CONTACTS);
	}

	public static void clearCalendarSearchHistory()
	{
		clearSearchHistory(Constants.SEARCH_MODE_CALENDAR);
	}

	public static void clearTaskSearchHistory()
	{
		clearSearchHistory(Constants.SEARCH_MODE_TASKS);
	}

	public static void clearNotesSearchHistory()
	{
		clearSearchHistory(Constants.SEARCH_MODE_NOTES);
	}

	public static void clearAllSearchHistory()
	{
		clearSearchHistory(Constants.SEARCH_HISTORY_CODE_ALL);
	}

	// The search term is remembered with the mode it was made in; ALL (= NOTES) clears any
	private static void clearSearchHistory(int mode)
	{
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
		// Only one term is stored, so a mismatched mode leaves it alone. For example, a term saved
		// in email mode survives clearContactSearchHistory.
		if (mode == Constants.SEARCH_HISTORY_CODE_ALL || rts.CurrentSearchHistoryCode == mode)
		{
			rts.CurrentSearchTerm = null;
			// The term is cleared in memory first and then persisted; without the save it would
			// come back on the next load.
			RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
		}
	}
}
