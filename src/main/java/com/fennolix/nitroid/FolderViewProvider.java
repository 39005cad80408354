/*
 * A read-only provider whose only query lists folders with a per-folder count of unread incoming
 * mail. The cursor is registered on CONTENT_URI, and emailChanged() notifies that URI and the mail
 * list URI, so open cursors and their observers hear of each mail change. Inserts, updates and
 * deletes all throw.
 */
package com.fennolix.nitroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.fennolix.data.dataobjects.ND_FolderData;
import com.fennolix.data.dataobjects.ND_MailMessageData;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * The mail folders with their unread counts, under Constants.FLD_EMAIL_AUTHORITY, for views
 * outside the app. Observers are told when mail changes.
 */
public class FolderViewProvider extends ContentProvider
{
	private static final Uri CONTENT_URI = Uri.parse("content://" + Constants.FLD_EMAIL_AUTHORITY + "/");

	/** Tells observers of the folder view and of the mail lists that mail changed. */
	public static void emailChanged() {
		// Before the application object exists there is no resolver to notify, so the call does
		// nothing.
		if (MainApp.Instance == null)
			return;
		MainApp.Instance.getContentResolver().notifyChange(CONTENT_URI, null);
		MainApp.Instance.getContentResolver().notifyChange(EmailColumns.CONTENT_URI, null);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd.windroid.folders";
	}

	/** Rows _id, FolderID, Name, ASFolderType, UnreadCount of the enabled mail folders, by name. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Table names come from the data objects so the query follows the schema's names.
		String f = new ND_FolderData().getTableName(), m = new ND_MailMessageData().getTableName();
		// A mail counts as unread when unseen, with Direction 1, not deleted and not a search
		// result, where a NULL IsSearchResult counts as 0; only enabled folders whose FolderType
		// is NULL or IPF.Note are listed, sorted by name ignoring case.
		Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("SELECT f._id, f.FolderID, f.Name, f.ASFolderType,"
				+ " (SELECT count(*) FROM " + m + " m WHERE m.FolderID=f.FolderID AND m.IsSeen=0 AND m.Direction=1"
				+ " AND m.IsDeleted=0 AND (m.IsSearchResult IS NULL OR m.IsSearchResult=0)) AS UnreadCount"
				+ " FROM " + f + " f WHERE f.IsEnabled=1 AND (f.FolderType IS NULL OR f.FolderType='IPF.Note')"
				+ " ORDER BY f.Name COLLATE NOCASE", null);
		// Without a context the cursor is returned without change notification.
		if (getContext() != null)
			c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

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
