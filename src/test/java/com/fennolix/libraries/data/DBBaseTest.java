/*
 * Exercises the generic persistence of DBBase on two table classes in a fresh in-memory database
 * for each test. The first test shows that save inserts when _id is -1 and updates the same row
 * once _id is set. int, boolean, byte[], Date and String fields survive the round trip, and unset
 * strings stay null. The second test covers loadWhere with an ORDER clause written into the where
 * text, and scalar queries. It also shows that SQL errors come back as -1, null or false rather
 * than as exceptions.
 */
package com.fennolix.libraries.data;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_AccountData;
import com.fennolix.data.dataobjects.ND_RuntimeData;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBBaseTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = SQLiteDatabase.create(null);
		db.execSQL(ND_AccountData.getCreationScript());
		db.execSQL(ND_RuntimeData.getCreationScript());
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void accountRowSavesLoadsAndUpdatesById() {
		ND_AccountData acc = new ND_AccountData();
		// -1 marks a row that has not been saved, so save inserts it and writes the new key back
		// into _id.
		acc._id = -1;
		acc.ServerName = "mail.example.org";
		acc.IsSSL = true;
		acc.Password = new byte[] {1, 2, 3};
		acc.PollInterval = 15;
		acc.InstallationDate = new Date(1700000000000L);
		assertTrue(acc.save(db, null));
		assertTrue(acc._id > 0);

		ArrayList<DBBase> rows = acc.loadWhere(db, false, null, null, null, null, null, null, null, null);
		assertEquals(1, rows.size());
		ND_AccountData back = (ND_AccountData) rows.get(0);
		assertEquals(acc._id, back._id);
		assertEquals("mail.example.org", back.ServerName);
		assertTrue(back.IsSSL);
		assertArrayEquals(new byte[] {1, 2, 3}, back.Password);
		assertEquals(15, back.PollInterval);
		assertEquals(acc.InstallationDate, back.InstallationDate);
		assertNull(back.UserID);

		back.ServerName = "other.example.org";
		back.IsSSL = false;
		// back carries the saved _id, so this save updates the row in place, and the count stays
		// at 1.
		assertTrue(back.save(db, null));
		assertEquals(1, acc.getRowCount(db, "1=1"));
		ND_AccountData upd = (ND_AccountData) acc.loadWhere(db, false, null, "_id=?",
				new String[] {"" + acc._id}, null, null, null, null, null).get(0);
		assertEquals("other.example.org", upd.ServerName);
		assertFalse(upd.IsSSL);
	}

	@Test
	public void runtimeRowsInsertQueryAndDelete() {
		for (int i = 1; i <= 2; i++) {
			ND_RuntimeData rt = new ND_RuntimeData();
			rt.ThemeID = i;
			rt.CurrentSearchTerm = "term" + i;
			rt.WorkStartTime = new Date(i * 3600000L);
			assertTrue(rt.save(db, null));
			// In a fresh table SQLite hands out keys 1 and 2 in turn, so each _id equals i.
			assertEquals(i, rt._id);
		}
		ND_RuntimeData rt = new ND_RuntimeData();
		// a where that carries its own ORDER by is passed through as given
		ArrayList<DBBase> rows = rt.loadWhere(db, false, null, "ThemeID>0 ORDER by ThemeID DESC", null, null,
				null, null, null, null);
		assertEquals(2, rows.size());
		ND_RuntimeData first = (ND_RuntimeData) rows.get(0);
		assertEquals(2, first.ThemeID);
		assertEquals("term2", first.CurrentSearchTerm);
		assertEquals(new Date(7200000L), first.WorkStartTime);

		// Only ThemeID 1 and 2 pass the filter, so the sum is 1+2=3, returned as a number.
		assertEquals(3, rt.doScalarQuery(db, "sum(ThemeID)", "ThemeID>?", new String[] {"0"}, null));
		// Each call reports a bad column in its own way: the scalar query gives -1, loadWhere
		// gives null and doQuery gives false.
		assertEquals(-1, rt.doScalarQuery(db, "count(*)", "NoSuchColumn=1", null, null));
		assertNull(rt.loadWhere(db, false, null, "NoSuchColumn=1", null, null, null, null, null, null));
		assertFalse(rt.doQuery(db, "UPDATE ND_RuntimeData SET NoSuchColumn=1", null));

		// Deleting ThemeID 1 returns true and leaves only the ThemeID 2 row.
		assertTrue(rt.deleteWhere(db, "ThemeID=?", new String[] {"1"}, null));
		assertEquals(1, rt.getRowCount(db, "1=1"));
	}
}
