package com.fennolix.libraries.data;

import android.net.Uri;

import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;

/**
 * Tells outside observers (third-party widgets) that calendar, task or mail data changed, unless
 * the policy forbids exporting to them.
 */
public class ExternalContentProvider
{
	private static void notifyChange(String path) {
		// The null observer means no registered observer is skipped as the source of the change.
		if (PolicyManager.getEnableExportTo3rdPartyWidgets())
			MainApp.Instance.getContentResolver().notifyChange(Uri.parse("content://" + Constants.EXT_AUTHORITY + "/" + path), null);
	}

	public static void notifyCalendarChange() {
		notifyChange("calendar");
	}

	public static void notifyTaskChange() {
		notifyChange("tasks");
	}

	public static void notifyEmailChange() {
		notifyChange("email");
	}
}
