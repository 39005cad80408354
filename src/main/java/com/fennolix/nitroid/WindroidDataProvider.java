/*
 * Read-only content provider that maps the five list URIs to their tables and queries the shared
 * app database. The UriMatcher code picks the table (code modulo 100) and tells whether one row is
 * meant (codes 100 and up). where() then adds the _id condition for a single row. query turns a
 * "DISTINCT X" projection entry into GROUP BY X, falls back to the table's default sort, and
 * registers the URI for change notification. The database handle is cached statically and fetched
 * again once it is dropped or closed.
 */
package com.fennolix.nitroid;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.fennolix.data.dataobjects.ND_ContactData;
import com.fennolix.data.dataobjects.ND_EventData;
import com.fennolix.data.dataobjects.ND_MailMessageData;
import com.fennolix.data.dataobjects.ND_NoteData;
import com.fennolix.data.dataobjects.ND_TaskData;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Serves the mail, contact, task, note and event tables to the lists, under Constants.AUTHORITY:
 * ".../emails/", ".../emails/email/42" and so on. Projection, selection, arguments and sort order
 * (which may end in "LIMIT n") are passed through. A projection column "DISTINCT X" groups the
 * rows by X, so aggregates such as "count(*)" count each group (the conversation list).
 */
public class WindroidDataProvider extends ContentProvider
{
	/**
	 * PATHS, ITEMS, SORTS and TABLES are parallel arrays: index i names the same table in each,
	 * and the matcher codes depend on that order.
	 */
	private static final String[] PATHS = { "emails", "contacts", "tasks", "notes", "events" };
	private static final String[] ITEMS = { "email", "contact", "task", "note", "event" };
	private static final String[] SORTS = { EmailColumns.DEFAULT_SORT_ORDER, ContactColumns.DEFAULT_SORT_ORDER,
			TaskColumns.DEFAULT_SORT_ORDER, NoteColumns.DEFAULT_SORT_ORDER, EventColumns.DEFAULT_SORT_ORDER };
	/**
	 * The table names come from the data objects and are read once, when the class loads.
	 */
	private static final String[] TABLES = { new ND_MailMessageData().getTableName(), new ND_ContactData().getTableName(),
			new ND_TaskData().getTableName(), new ND_NoteData().getTableName(), new ND_EventData().getTableName() };

	/** Codes: table index for a directory, 100 + table index for one row. */
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < PATHS.length; i++) {
			sMatcher.addURI(Constants.AUTHORITY, PATHS[i], i);
			// For example ".../tasks/task/7" matches code 102. The # wildcard accepts only a
			// numeric segment.
			sMatcher.addURI(Constants.AUTHORITY, PATHS[i] + "/" + ITEMS[i] + "/#", 100 + i);
		}
	}

	private static SQLiteDatabase mDB = null;

	/** The database handles were dropped: the next operation fetches a fresh one. */
	public static void resetNextOperation() {
		// The next getDB call sees null and fetches a new handle.
		mDB = null;
	}

	/**
	 * Synchronized on the class, so concurrent queries check and replace the cached handle one at
	 * a time.
	 */
	private static synchronized SQLiteDatabase getDB() {
		if (mDB == null || !mDB.isOpen())
			mDB = BaseServiceProvider.getAppDatabase();
		return mDB;
	}

	private static int match(Uri uri) {
		int code = sMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	/** The selection, narrowed to the row an item URI names. */
	private static String where(Uri uri, int code, String selection) {
		if (code < 100)
			return selection;
		// For example, selection "Read=0" on ".../emails/email/42" becomes "_id=42 AND (Read=0)".
		// The parentheses keep an OR in the selection from escaping the id test.
		String id = "_id=" + ContentUris.parseId(uri);
		return selection == null || selection.length() == 0 ? id : id + " AND (" + selection + ")";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		int code = match(uri);
		// Codes below 100 are directories. Code 3 gives
		// "vnd.android.cursor.dir/vnd.windroid.notes", and item codes index ITEMS after
		// subtracting 100.
		return code < 100 ? "vnd.android.cursor.dir/vnd.windroid." + PATHS[code] : "vnd.android.cursor.item/vnd.windroid." + ITEMS[code - 100];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		String groupBy = null;
		if (projection != null) {
			// Cloned so that rewriting entries leaves the caller's array unchanged.
			projection = projection.clone();
			for (int i = 0; i < projection.length; i++) {
				// The prefix test ignores case: "distinct ThreadId" becomes the column "ThreadId"
				// and GROUP BY ThreadId. If several entries carry the prefix, the last one becomes
				// the group column.
				if (projection[i].toUpperCase().startsWith("DISTINCT ")) {
					projection[i] = projection[i].substring(9).trim();
					groupBy = projection[i];
				}
			}
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES[code % 100]);
		// A null or empty sort order falls back to the table's default. For example, tasks then
		// sort by "DueDate ASC".
		Cursor c = qb.query(getDB(), projection, where(uri, code, selection), selectionArgs, groupBy, null,
				sortOrder == null || sortOrder.length() == 0 ? SORTS[code % 100] : sortOrder);
		// Cursors registered this way are told about changes when something notifies this URI.
		if (c != null && getContext() != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** The lists only read; the app objects write through the database. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only provider");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only provider");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only provider");
	}
}
