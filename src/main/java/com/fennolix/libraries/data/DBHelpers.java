/*
 * Opens the main SQLite database and, on every create, upgrade or downgrade, brings its schema up
 * to the table classes' creation scripts by adding any missing tables, columns and indexes without
 * touching rows. The static methods around it find file paths through DBProfile. They copy the
 * databases to and from the backup location, delete or empty them, and rebuild settings from the
 * .sxs file beside the main database. Every method that replaces or deletes files first takes
 * DBBase.mLock and calls BaseServiceProvider.clearDatabaseSettings, so open handles are dropped
 * before the files change. SQL errors go through runQuery, which logs them and carries on instead
 * of throwing.
 */
package com.fennolix.libraries.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.Task;
import com.fennolix.data.dataobjects.*;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Open helper of the main database, and the static file work around it (paths, backup, restore,
 * wipe, compaction). The database version is the app's versionCode, so onUpgrade runs on every
 * new version: it adds the columns and tables the table classes name and keeps all data.
 */
public class DBHelpers extends SQLiteOpenHelper
{
	/**
	 * Key in the default shared preferences, not the DBProfiles preferences, that the two legacy
	 * methods at the end read and remove.
	 */
	private static final String LEGACY_LOCATION_KEY = "DatabaseLocation";

	/** Indexes on the id columns that WHERE clauses use: table, column. */
	private static final String[][] INDEXES = {
		{"ND_MailMessage", "MessageID"}, {"ND_MailMessage", "FolderID"}, {"ND_MailMessage", "ConversationID"},
		{"ND_Event", "EventID"}, {"ND_Event", "FolderID"}, {"ND_Event", "RecurrenceParent"},
		{"ND_TaskData", "TaskID"}, {"ND_TaskData", "FolderID"}, {"ND_Contact", "ContactID"},
		{"ND_Contact", "FolderID"}, {"ND_NoteData", "NoteID"}, {"ND_NoteData", "FolderID"},
		{"ND_CategoryData", "ObjectID"}};

	/**
	 * getWritableDatabase checks this before every open; while false, SQLiteOpenHelper creates a
	 * missing file as usual.
	 */
	private boolean mNoCreate;

	/** bNoCreate: as setNoCreateDBMode. */
	public DBHelpers(Context context, String dbPath, SQLiteDatabase.CursorFactory factory, int version, boolean bNoCreate) {
		// dbPath is the name SQLiteOpenHelper opens, and getDatabaseName returns it for the file
		// check in getWritableDatabase.
		super(context, dbPath, factory, version);
		mNoCreate = bNoCreate;
	}

	/** When set, opening fails instead of making a new file where the database file is missing. */
	public void setNoCreateDBMode(boolean bNoCreate) {
		mNoCreate = bNoCreate;
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		// The file is checked before the superclass can create an empty one, so with the mode on a
		// missing file surfaces as SQLiteCantOpenDatabaseException instead of a fresh database
		// with no account in it.
		if (mNoCreate && !new File(getDatabaseName()).exists())
			throw new SQLiteCantOpenDatabaseException("Database file is missing: " + getDatabaseName());
		return super.getWritableDatabase();
	}

	/** The creation script of every table of the main database. */
	private static String[] getCreationScripts() {
		// updateSchema and wipeData both walk this list, so a table added here is created on the
		// next open and emptied by wipeData. Each script must begin with CREATE TABLE and hold its
		// column list between the first and last parenthesis, because getScriptTable and
		// updateSchema parse it by position.
		return new String[] {ND_AccountData.getCreationScript(), ND_RuntimeData.getCreationScript(),
				ND_SecurityConfigData.getCreationScript(), ND_MailMessageData.getCreationScript(),
				ND_EventData.getCreationScript(), ND_TaskData.getCreationScript(), ND_ContactData.getCreationScript(),
				ND_NoteData.getCreationScript(), ND_FolderData.getCreationScript(),
				ND_CategoryData.getCreationScript(), ND_CategoryInfoData.getCreationScript(),
				ND_RuleData.getCreationScript(), ND_RuleConditionData.getCreationScript(),
				ND_RuleActionData.getCreationScript(), ND_EmailKeys.getCreationScript(),
				ND_HomePageData.getCreationScript(), ND_PeakSettingsData.getCreationScript(),
				ND_NotificationMailsData.getCreationScript(), ND_QuickResponseData.getCreationScript(),
				ND_RMTemplateData.getCreationScript(), ND_FormDefinitionInfoData.getCreationScript()};
	}

	/**
	 * Takes the text between the CREATE TABLE keyword and the first parenthesis, so "CREATE TABLE
	 * ND_Note (a INTEGER, b TEXT)" gives "ND_Note".
	 */
	private static String getScriptTable(String script) {
		return script.substring("CREATE TABLE".length(), script.indexOf('(')).trim();
	}

	/** Creates the missing tables and adds the missing columns of the others, then the indexes. */
	private static void updateSchema(SQLiteDatabase db) {
		for (String script : getCreationScripts()) {
			String table = getScriptTable(script);
			HashSet<String> have = new HashSet<String>();
			Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
			try {
				while (c.moveToNext())
					have.add(c.getString(c.getColumnIndex("name")).toLowerCase());
			}
			finally {
				c.close();
			}
			// No columns were found, so the whole creation script runs and this table's column
			// check is skipped.
			if (have.isEmpty()) {
				runQuery(db, script);
				continue;
			}
			// Each definition's first word is its column name. For "(a INTEGER, b TEXT)" with only
			// a present, "b" is missing and "ALTER TABLE ND_Note ADD COLUMN b TEXT" runs. Names
			// are compared lower-cased because SQLite column names are case-insensitive.
			String[] defs = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')).split(",");
			for (String def : defs) {
				if (!have.contains(def.trim().split(" ")[0].toLowerCase()))
					runQuery(db, "ALTER TABLE " + table + " ADD COLUMN " + def.trim());
			}
		}
		// IF NOT EXISTS lets this run on every open; the pair {"ND_Event", "FolderID"} becomes
		// "CREATE INDEX IF NOT EXISTS NDX_ND_Event_FolderID ON ND_Event(FolderID)".
		for (String[] ndx : INDEXES)
			runQuery(db, "CREATE INDEX IF NOT EXISTS NDX_" + ndx[0] + "_" + ndx[1] + " ON " + ndx[0] + "(" + ndx[1] + ")");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new file goes through the same additive path as an upgrade, so a created schema and an
		// upgraded one come out the same.
		updateSchema(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The versions are not compared: whatever the old version was, the file is checked against
		// the current scripts.
		updateSchema(db);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Overriding this stops SQLiteOpenHelper's default downgrade from throwing when an older
		// build opens a newer file. Only additions are made, so columns the older scripts lack
		// stay in place.
		updateSchema(db);
	}

	/** Opens the database at path (a bare name is taken from the context's database folder), creating it and its folder when absent. */
	public static SQLiteDatabase openDBCreateIfAbsent(Context ctx, String path, int mode, SQLiteDatabase.CursorFactory factory) {
		// A path that begins with the separator is used as given, and any other path resolves in
		// the context's database folder. mkdirs is needed because openOrCreateDatabase creates the
		// file but not missing folders.
		File fl = path.startsWith(File.separator) ? new File(path) : ctx.getDatabasePath(path);
		fl.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(fl, factory);
		// Of the mode flags, only write-ahead logging is honoured.
		if ((mode & Context.MODE_ENABLE_WRITE_AHEAD_LOGGING) != 0)
			db.enableWriteAheadLogging();
		return db;
	}

	public static String getDBPath() {
		return DBProfile.getDBPath();
	}

	public static String getDBPathBLOB() {
		// The BLOB database is the main path plus "_BLOB", and the compact name adds "_compact"
		// after that.
		return DBProfile.getDBPathBLOB(getDBPath());
	}

	public static String getDBPathBLOBCompact() {
		return getDBPathBLOB() + "_compact";
	}

	/**
	 * Any failure is logged with the statement and swallowed, so a batch such as updateSchema goes
	 * on past a failing statement and the caller gets no signal.
	 */
	public static void runQuery(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		}
		catch (Exception ex) {
			CallLogger.Log("Error running query " + sql, ex);
		}
	}

	/**
	 * Same as above, with args bound to the statement's ? placeholders.
	 */
	public static void runQuery(SQLiteDatabase db, String sql, Object[] args) {
		try {
			db.execSQL(sql, args);
		}
		catch (Exception ex) {
			CallLogger.Log("Error running query " + sql, ex);
		}
	}

	public static boolean checkDBExists() {
		return new File(getDBPath()).exists();
	}

	/** Appends what is known about the main database file, for an error report. */
	public static void checkDatabaseStatus(StringBuilder sb) {
		File fl = new File(getDBPath());
		sb.append("Database: ").append(fl.getPath()).append("\nExists: ").append(fl.exists());
		sb.append("\nSize: ").append(fl.length()).append(" bytes\nWritable: ").append(fl.canWrite());
		sb.append("\nFree space: ").append(getAvailableSpaceKB()).append(" KB");
		SQLiteDatabase db = null;
		try {
			// The file is opened read-only and closed in finally, so the report does not change
			// it; a failure to open is added to the text instead of thrown.
			db = SQLiteDatabase.openDatabase(fl.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			sb.append("\nVersion: ").append(db.getVersion());
		}
		catch (Exception ex) {
			sb.append("\nOpen failed: ").append(ex.getMessage());
		}
		finally {
			if (db != null)
				db.close();
		}
	}

	/** True when the settings file beside the database exists but the database holds no account. */
	public static boolean areSettingsLost() {
		// Without the .sxs file there is nothing to restore from, so settings do not count as
		// lost.
		if (!new File(getDBPath() + ".sxs").exists())
			return false;
		if (!checkDBExists())
			return true;
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(getDBPath(), null, SQLiteDatabase.OPEN_READONLY);
			// An account table with no rows counts as lost, and so does any failure to open or
			// count, because the settings file is known to exist.
			return new ND_AccountData().getRowCount(db, "1=1") <= 0;
		}
		catch (Exception ex) {
			return true;
		}
		finally {
			if (db != null)
				db.close();
		}
	}

	/** Rebuilds the account, runtime settings, peak times and rules from the settings file beside the database. */
	public static boolean doRestoreSettingsIfWiped(String password) {
		File sxs = new File(getDBPath() + ".sxs");
		StringBuilder sbError = new StringBuilder();
		AccountParameters ap = new AccountParameters();
		ArrayList<String> fldrs = new ArrayList<String>();
		RuntimeSettings rts = new RuntimeSettings();
		ArrayList<PeakSettings> peaks = new ArrayList<PeakSettings>();
		ArrayList<Rule> rules = new ArrayList<Rule>();
		// restoreSettings fills ap and the lists from the file. A missing file or a failed read is
		// logged with whatever sbError holds, and nothing is written.
		if (!sxs.exists() || !ap.restoreSettings(sbError, fldrs, rts, peaks, rules, sxs)) {
			CallLogger.Log("Settings not restored: " + sbError);
			return false;
		}
		// Before saving, the restored account gets id 0 and the password passed in.
		ap._id = 0;
		ap.StrPassword = password;
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		// The account is saved first; if that fails, the runtime settings, peak times and rules
		// are not written either.
		if (!ap.save(db, null))
			return false;
		// Cleared once the restored account row has been saved.
		BaseServiceProvider.mLastSavedAccountInfo = null;
		RuntimeSettings.saveSettings(db, rts);
		// Each restored peak is set in memory, and then one savePeakInfo call writes them all.
		for (PeakSettings ps : peaks)
			PeakSettings.setPeakInfo(ps);
		PeakSettings.savePeakInfo(db);
		if (rules.size() > 0)
			Rule.saveAllRules(db, rules);
		return true;
	}

	/** Copies the main and BLOB databases to the backup location; null on success, else the error. */
	public static String doBackup() {
		// The backup path belongs to the current profile and always sits under the card's backup
		// folder, even when the profile itself is on the device.
		return copyDatabases(getDBPath(), DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup));
	}

	/** Replaces the main and BLOB databases with the backup; null on success, else the error. */
	public static String doRestore() {
		// A missing backup is reported as text, before any handle is closed.
		if (!backupExists())
			return "No backup found";
		return copyDatabases(DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup), getDBPath());
	}

	private static String copyDatabases(String from, String to) {
		synchronized (DBBase.mLock) {
			// every handle is closed first, so the files are complete and none is written meanwhile
			BaseServiceProvider.clearDatabaseSettings();
			try {
				new File(to).getParentFile().mkdirs();
				String blobTo = DBProfile.getDBPathBLOB(to);
				File blob = new File(DBProfile.getDBPathBLOB(from));
				// Both files are first copied to .tmp names. A failure in either copy throws
				// before anything at the target is deleted, so the old target stays usable.
				copyFile(from, to + ".tmp");
				if (blob.exists())
					copyFile(blob.getPath(), blobTo + ".tmp");
				// SQLiteDatabase.deleteDatabase also removes the -journal, -shm and -wal files, so
				// no stale journal is applied to the new file.
				SQLiteDatabase.deleteDatabase(new File(to));
				moveFile(new File(to + ".tmp"), new File(to));
				// The target BLOB database is deleted even when the source has none, so the target
				// ends up matching the source.
				SQLiteDatabase.deleteDatabase(new File(blobTo));
				if (blob.exists())
					moveFile(new File(blobTo + ".tmp"), new File(blobTo));
				// doBackup and doRestore pass this through: null means success, and any exception
				// becomes the returned message.
				return null;
			}
			catch (Exception ex) {
				CallLogger.Log("Copying database failed", ex);
				return "Copying " + from + " to " + to + " failed: " + ex.getMessage();
			}
		}
	}

	public static long getBackupTime() {
		File fl = new File(DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup));
		// 0 when there is no backup; otherwise the file's modification time in milliseconds.
		return fl.exists() ? fl.lastModified() : 0;
	}

	public static boolean backupExists() {
		return new File(DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup)).exists();
	}

	public static void compactDatabase() {
		// VACUUM rewrites the database file; through runQuery, a failure is only logged.
		runQuery(BaseServiceProvider.getAppDatabase(), "VACUUM");
	}

	/** Drops the synchronized items and the folders' sync keys, so that the next sync fetches everything again. */
	public static void clearDataForResync() {
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		// "1=1" matches every row of each item table.
		new MailMessage().deleteWhere(db, "1=1", null);
		new Event().deleteWhere(db, "1=1", null);
		new Task().deleteWhere(db, "1=1", null);
		new Contact().deleteWhere(db, "1=1", null);
		new Note().deleteWhere(db, "1=1", null);
		new Category().deleteWhere(db, "1=1", null);
		// Folders stay and only their ASSyncKey column is nulled. CategoryManager's cache is
		// cleared last so it holds no categories whose rows were just deleted.
		runQuery(db, "UPDATE " + new ND_FolderData().getTableName() + " SET ASSyncKey=NULL");
		CategoryManager.clearCategories();
	}

	/** Deletes the rows of every table of the main database. */
	public static void wipeData(SQLiteDatabase db) {
		// Tables and indexes stay. Each DELETE runs on its own, so a failure on one table is
		// logged and the others are still emptied.
		for (String script : getCreationScripts())
			runQuery(db, "DELETE FROM " + getScriptTable(script));
	}

	/** Empties the BLOB database and the cached categories. */
	public static void clearDatabase(Context ctx) {
		// The main database is not touched here.
		BlobDBHelper.clearData();
		CategoryManager.clearCategories();
	}

	/** Deletes the main and BLOB database files, and the settings file beside them when deleteSXS. */
	public static void deleteDatabase(Context ctx, boolean deleteSXS) {
		synchronized (DBBase.mLock) {
			// As in copyDatabases, handles are dropped under the lock before the files go, and
			// deleteDatabase also removes their journal files.
			BaseServiceProvider.clearDatabaseSettings();
			SQLiteDatabase.deleteDatabase(new File(getDBPath()));
			SQLiteDatabase.deleteDatabase(new File(getDBPathBLOB()));
			if (deleteSXS)
				new File(getDBPath() + ".sxs").delete();
		}
	}

	/** Free space in KB where the main database lives. */
	public static long getAvailableSpaceKB() {
		File dir = new File(getDBPath()).getParentFile();
		// getUsableSpace returns 0 for a path that does not exist, so the loop climbs to the
		// nearest existing folder. With the database at /sdcard/fennolix/WINDROID and no fennolix
		// folder yet, /sdcard is measured.
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		// 0 when no ancestor exists; otherwise bytes divided by 1024, rounded down.
		return dir == null ? 0 : dir.getUsableSpace() / 1024;
	}

	public static void copyFile(String src, String dst) throws IOException {
		InputStream in = new FileInputStream(src);
		try {
			// The destination is created or truncated. Up to 64 KiB is copied per pass, and read
			// returns -1 at the end of the stream, which ends the loop.
			OutputStream out = new FileOutputStream(dst);
			try {
				byte[] buf = new byte[65536];
				int n;
				while ((n = in.read(buf)) > 0)
					out.write(buf, 0, n);
			}
			finally {
				// out is closed before in, and each close runs even when the copy throws.
				out.close();
			}
		}
		finally {
			in.close();
		}
	}

	public static void moveFile(File src, File dst) throws IOException {
		// renameTo fails across file systems, for example between the app's database folder and
		// the storage card, so the data is copied and the source removed instead.
		if (!src.renameTo(dst)) {
			copyFile(src.getPath(), dst.getPath());
			src.delete();
		}
	}

	/** The database location older versions kept in the preferences; null when there is none. */
	public static String getCurrentDatabaseLocationLegacy() {
		return PreferenceManager.getDefaultSharedPreferences(MainApp.Instance).getString(LEGACY_LOCATION_KEY, null);
	}

	public static void clearCurrentDatabaseLocationLegacy() {
		// commit writes to storage before returning.
		PreferenceManager.getDefaultSharedPreferences(MainApp.Instance).edit().remove(LEGACY_LOCATION_KEY).commit();
	}
}
