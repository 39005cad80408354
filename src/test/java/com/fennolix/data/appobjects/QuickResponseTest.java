/*
 * Uses an in-memory database holding only the quick response table to show that loadAll fills an
 * empty table with default replies. It also shows that a reply saved afterwards is appended and
 * does not trigger a second round of defaults.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_QuickResponseData;
import com.fennolix.libraries.data.DBBase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QuickResponseTest {

	@Test
	public void defaultsSeededOnceAndSavedReplyLoadsBack() {
		SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL(ND_QuickResponseData.getCreationScript());

		ArrayList<DBBase> first = new QuickResponse().loadAll(db);
		assertFalse(first.isEmpty());

		QuickResponse qr = new QuickResponse();
		qr.Response = "On my way";
		assertTrue(qr.save(db, ""));

		ArrayList<DBBase> again = new QuickResponse().loadAll(db);
		// The count grows by exactly one, so the defaults are not inserted again. The new reply is
		// last in load order and keeps the _id that save gave it.
		assertEquals(first.size() + 1, again.size());
		QuickResponse last = (QuickResponse) again.get(again.size() - 1);
		assertEquals("On my way", last.Response);
		assertEquals(qr._id, last._id);
		db.close();
	}
}
