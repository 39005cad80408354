/*
 * Rows for new mails that still need a notification. The two-argument constructor makes a fresh
 * row; getFreshMails reads the fresh rows in reverse insertion order by _id, and makeMailsStale
 * clears IsFresh on every row in a single update.
 */
package com.fennolix.data.appobjects;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_NotificationMailsData;
import com.fennolix.libraries.data.DBBase;

import java.util.ArrayList;

/**
 * New mail waiting for a notification. A row stays fresh until the next sync round marks all rows
 * stale; the mail's row is dropped when it is read.
 */
public class NotificationMails extends ND_NotificationMailsData
{
	private static final long serialVersionUID = 1L;

	/**
	 * Leaves IsFresh at its default; newInstance uses this constructor to build loaded rows.
	 */
	public NotificationMails() {
	}

	public NotificationMails(String messageID, String folderID) {
		MessageID = messageID;
		FolderID = folderID;
		IsFresh = true;
	}

	@Override
	public DBBase newInstance() {
		return new NotificationMails();
	}

	/** The fresh rows, newest first; empty when none. */
	public static ArrayList<NotificationMails> getFreshMails(SQLiteDatabase db) {
		ArrayList<NotificationMails> res = new ArrayList<NotificationMails>();
		NotificationMails nm = new NotificationMails();
		ArrayList<DBBase> al = nm.loadWhere(db, false, nm.getColumnNames(), "IsFresh=1", null, null, null, "_id DESC", null, "");
		if (al != null) {
			for (DBBase b : al)
				res.add((NotificationMails) b);
		}
		return res;
	}

	public static void makeMailsStale(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put(FLD_ISFRESH, false);
		// A null where clause updates every row, fresh or not, so all rows drop out of
		// getFreshMails.
		db.update(new NotificationMails().getTableName(), cv, null, null);
	}
}
