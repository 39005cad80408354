/*
 * Maps a profile id to its database file names and folders using shared preferences. "Profiles"
 * holds the comma-separated ids, "Current" the active one, and "Name.<id>" and "OnCard.<id>" each
 * profile's label and location. Paths are worked out again from the preferences on every call. A
 * change of profile or location therefore only takes effect once
 * BaseServiceProvider.clearDatabaseSettings has dropped the open handles, which every changing
 * method does first. Moving a profile's files holds DBBase.mLock, the same lock DBHelpers' file
 * work uses.
 */
package com.fennolix.libraries.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A data profile: its own main and BLOB database, kept either in the app's database folder or on
 * the storage card. Profile "1" is the default; the list, the current profile and each profile's
 * location live in shared preferences.
 */
public class DBProfile
{
	/**
	 * local is the profile's working location; backup is a fixed folder on the card.
	 */
	public enum DB_PATH_MODE { local, backup }

	private static final String PREFS_NAME = "DBProfiles";
	private static final String DEFAULT_ID = "1";
	private static final String DB_NAME = "WINDROID";

	public String mProfileID;
	public String mProfileName;

	private DBProfile(String id) {
		mProfileID = id;
		// A profile without a stored name shows "Default" for id 1 and its own id otherwise.
		mProfileName = prefs().getString("Name." + id, DEFAULT_ID.equals(id) ? "Default" : id);
	}

	private static SharedPreferences prefs() {
		return MainApp.Instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** The app's folder on the storage card. */
	static File getCardRoot() {
		return new File(Environment.getExternalStorageDirectory(), "fennolix");
	}

	private static boolean isOnCard(String id) {
		return prefs().getBoolean("OnCard." + id, false);
	}

	private static String getDBName(String id) {
		// "1" gives "WINDROID" and "2" gives "WINDROID2", so the default profile keeps the plain
		// name.
		return DEFAULT_ID.equals(id) ? DB_NAME : DB_NAME + id;
	}

	private static String getDBPath(String id) {
		// The device folder is the parent of getDatabasePath, which is the app's database folder.
		File dir = isOnCard(id) ? getCardRoot() : MainApp.Instance.getDatabasePath(DB_NAME).getParentFile();
		return new File(dir, getDBName(id)).getPath();
	}

	public static String getDBPath() {
		return getDBPath(DB_PATH_MODE.local);
	}

	public static String getDBPath(DB_PATH_MODE mode) {
		String id = getCurrentProfileID();
		// Backup ignores OnCard and always resolves to the card's fennolix/backup/<name>.
		if (mode == DB_PATH_MODE.backup)
			return new File(new File(getCardRoot(), "backup"), getDBName(id)).getPath();
		return getDBPath(id);
	}

	public static String getDBPathBLOB(String dbPath) {
		return dbPath + "_BLOB";
	}

	public static String getAttachmentsPath() {
		String id = getCurrentProfileID();
		File dir = new File(getCardRoot(), "attachments");
		// The default profile uses fennolix/attachments; profile "2" uses fennolix/attachments/2.
		return (DEFAULT_ID.equals(id) ? dir : new File(dir, id)).getPath();
	}

	public static String getCurrentProfileID() {
		// "1" until another profile is made current.
		return prefs().getString("Current", DEFAULT_ID);
	}

	public static DBProfile getCurrProfile() {
		return new DBProfile(getCurrentProfileID());
	}

	private static List<String> getProfileIDs() {
		// With no list stored there is only "1". Ids are split on commas exactly as stored, so an
		// id cannot contain one.
		return Arrays.asList(prefs().getString("Profiles", DEFAULT_ID).split(","));
	}

	public static ArrayList<DBProfile> getProfiles() {
		ArrayList<DBProfile> list = new ArrayList<DBProfile>();
		for (String id : getProfileIDs())
			list.add(new DBProfile(id));
		return list;
	}

	/** Makes the profile current; the next database open uses its files. */
	public static void setCurrentProfile(String id) {
		BaseServiceProvider.clearDatabaseSettings();
		prefs().edit().putString("Current", id).commit();
	}

	public static boolean hasProfiles() {
		// True only with more than one id; the default profile alone does not count.
		return getProfileIDs().size() > 1;
	}

	/** Forgets every profile; the default profile in the app's database folder is current again. */
	public static void resetProfiles() {
		BaseServiceProvider.clearDatabaseSettings();
		// Clearing removes every key, so profile 1 in the app's database folder becomes current
		// again. Other profiles' files are left on disk.
		prefs().edit().clear().commit();
	}

	/**
	 * Moves the profile's databases and their side files to the storage card (bOnCard) or to the
	 * app's database folder. False with the reason in err when a file cannot be moved.
	 */
	public static boolean setProfileDBLocation(boolean bOnCard, String profileID, StringBuilder err) {
		// Already in place: returns true without closing any handle.
		if (isOnCard(profileID) == bOnCard)
			return true;
		synchronized (DBBase.mLock) {
			BaseServiceProvider.clearDatabaseSettings();
			File from = new File(getDBPath(profileID));
			File toDir = bOnCard ? getCardRoot() : MainApp.Instance.getDatabasePath(DB_NAME).getParentFile();
			toDir.mkdirs();
			File[] files = from.getParentFile().listFiles();
			String name = from.getName();
			ArrayList<File> moved = new ArrayList<File>();
			for (int i = 0; files != null && i < files.length; i++) {
				String fn = files[i].getName();
				// Matches the database and its side files, such as WINDROID.sxs, WINDROID_BLOB,
				// WINDROID-journal and WINDROID_BLOB-wal. WINDROID2 matches none of the patterns,
				// so other profiles' files in the same folder stay put.
				if (!fn.equals(name) && !fn.startsWith(name + ".") && !fn.startsWith(name + "_")
						&& !fn.startsWith(name + "-"))
					continue;
				try {
					DBHelpers.moveFile(files[i], new File(toDir, fn));
					moved.add(files[i]);
				}
				catch (Exception ex) {
					err.append("Unable to move " + files[i].getPath() + " : " + ex.getMessage());
					CallLogger.Log("Moving database failed", ex);
					// On the first failure, the files already moved are moved back one by one and
					// the OnCard flag stays as it was; failures while moving back are only logged.
					for (File f : moved) {
						try {
							DBHelpers.moveFile(new File(toDir, f.getName()), f);
						}
						catch (Exception ex2) {
							CallLogger.Log("Moving database back failed", ex2);
						}
					}
					return false;
				}
			}
			// The flag is written only after the move loop ends, so getDBPath keeps pointing where
			// the files are.
			prefs().edit().putBoolean("OnCard." + profileID, bOnCard).commit();
			return true;
		}
	}

	public String getStatusString() {
		File fl = new File(getDBPath(mProfileID));
		if (!fl.exists())
			return "Not configured";
		// Size in whole KB, rounded down.
		return (isOnCard(mProfileID) ? "On storage card" : "On device") + ", " + (fl.length() / 1024) + " KB";
	}
}
