/*
 * Reads the enterprise preference file no more often than the account's refresh interval allows,
 * and only when the file is newer than the last import. Each leaf element is applied to the
 * account through applyPreference, with the shared RuntimeSettings. The runtime settings are saved
 * here, and the caller must persist the account.
 */
package com.fennolix.servicemanager;

import android.os.Environment;
import android.util.Xml;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;

import java.io.File;
import java.io.FileReader;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;

/**
 * Applies the enterprise preference file: an XML file on external storage whose leaf elements
 * are preferences, <Name>value</Name>, read through AccountParameters.applyPreference.
 */
public class PreferenceChecker
{
	/**
	 * Looks at the file once TDPrefRefreshInterval minutes have passed since TDPrefLastUpdate and
	 * applies it when it changed since then. True when applied: the caller saves the account.
	 */
	public static boolean updatePreferenceIfNeeded(AccountParameters ap)
	{
		long now = System.currentTimeMillis();
		// The L suffix keeps the product long. With an interval of 60, a check 30 minutes after
		// the last import returns false without touching the file.
		if (ap.TDPrefLastUpdate != null && now - ap.TDPrefLastUpdate.getTime() < ap.TDPrefRefreshInterval * 60000L)
			return false;
		File f = new File(Environment.getExternalStorageDirectory(), Constants.getTDPreferencePath());
		// The first run, with no last update, reads any existing file. After that, a file not
		// modified since the last import is skipped.
		if (!f.exists() || (ap.TDPrefLastUpdate != null && f.lastModified() <= ap.TDPrefLastUpdate.getTime()))
			return false;
		FileReader rd = null;
		try
		{
			RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
			XmlPullParser xpp = Xml.newPullParser();
			rd = new FileReader(f);
			xpp.setInput(rd);
			String tag = null;
			for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next())
			{
				if (ev == XmlPullParser.START_TAG)
					tag = xpp.getName();
				else if (ev == XmlPullParser.END_TAG)
					tag = null;
				else if (ev == XmlPullParser.TEXT && tag != null && xpp.getText().trim().length() > 0)
					ap.applyPreference(tag, xpp.getText().trim(), rts);
			}
			// Settings are saved before the account fields are marked. A failed parse therefore
			// leaves TDPrefLastUpdate unchanged, and the file is read again on the next eligible
			// call.
			RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
			ap.TDPrefFound = true;
			// Uses the time the check started, not the file's modification time, as the next
			// baseline.
			ap.TDPrefLastUpdate = new Date(now);
			return true;
		}
		catch (Exception ex)
		{
			CallLogger.Log("Error reading preference file " + f, ex);
			return false;
		}
		finally
		{
			// Closes the reader on every path. An error while closing is ignored so that it can't
			// change the result.
			try
			{
				if (rd != null)
					rd.close();
			}
			catch (Exception ex)
			{
			}
		}
	}
}
