/*
 * Supplies the list of canned replies from the database, first writing a fixed set of defaults
 * into the table whenever it is found empty, then reading every row back.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_QuickResponseData;
import com.fennolix.libraries.data.DBBase;

import java.util.ArrayList;

/**
 * A canned reply offered by the quick reply list.
 */
public class QuickResponse extends ND_QuickResponseData
{
	private static final long serialVersionUID = 1L;

	/** Stored the first time the list is read while the table is empty. */
	private static final String[] DEFAULT_RESPONSES = { "Thanks!", "Got it, thanks.", "I will get back to you soon.",
			"I am in a meeting, I will call you later.", "Running late, sorry.", "Yes.", "No." };

	@Override
	public DBBase newInstance() {
		return new QuickResponse();
	}

	/** Every stored reply in stored order; the default set is stored first when there is none. */
	public ArrayList<DBBase> loadAll(SQLiteDatabase db) {
		// The condition 1=1 counts every row, so seeding happens only on an empty table, and
		// deleting every reply brings the defaults back on the next load.
		if (getRowCount(db, "1=1") == 0) {
			for (String s : DEFAULT_RESPONSES) {
				QuickResponse qr = new QuickResponse();
				qr.Response = s;
				qr.save(db, "");
			}
		}
		return loadWhere(db, false, getColumnNames(), null, null, null, null, "_id", null, "");
	}
}
