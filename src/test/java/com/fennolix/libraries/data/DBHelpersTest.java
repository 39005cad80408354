/*
 * Opens a database file through DBHelpers and compares each table's real columns with its class's
 * getColumnNames. It then builds an older note table by hand, missing columns and holding one row,
 * and reopens the file at version 2 so the upgrade runs. The missing columns must be added and the
 * row kept. Last, it opens a file that does not exist with the final constructor flag set to true
 * and expects getWritableDatabase to throw.
 */
package com.fennolix.libraries.data;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.*;
import com.fennolix.nitroid.MainApp;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelpersTest
{
	private static HashSet<String> columns(SQLiteDatabase db, String table)
	{
		HashSet<String> have = new HashSet<String>();
		Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (c.moveToNext())
			have.add(c.getString(1));
		c.close();
		return have;
	}

	@Test
	public void freshDatabaseHoldsEveryTableAndUpgradeAddsMissingColumn()
	{
		File fl = new File(MainApp.Instance.getFilesDir(), "t.db");
		SQLiteDatabase db = new DBHelpers(MainApp.Instance, fl.getPath(), null, 1, false).getWritableDatabase();
		DBBase[] tables = {new ND_AccountData(), new ND_RuntimeData(), new ND_SecurityConfigData(), new ND_MailMessageData(),
				new ND_EventData(), new ND_TaskData(), new ND_ContactData(), new ND_NoteData(), new ND_FolderData(),
				new ND_CategoryData(), new ND_CategoryInfoData(), new ND_RuleData(), new ND_RuleConditionData(),
				new ND_RuleActionData(), new ND_EmailKeys(), new ND_HomePageData(), new ND_PeakSettingsData(),
				new ND_NotificationMailsData(), new ND_QuickResponseData(), new ND_RMTemplateData(),
				new ND_FormDefinitionInfoData()};
		for (DBBase t : tables)
			assertEquals(t.getTableName(), new HashSet<String>(Arrays.asList(t.getColumnNames())), columns(db, t.getTableName()));

		// an older file whose note table lacks a column and has a row
		db.execSQL("DROP TABLE ND_NoteData");
		db.execSQL("CREATE TABLE ND_NoteData (_id INTEGER PRIMARY KEY, NoteID TEXT)");
		db.execSQL("INSERT INTO ND_NoteData (NoteID) VALUES (?)", new Object[] {"n1"});
		// The file is closed first so that a new helper opening it at a higher version runs the
		// upgrade on this hand-made schema.
		db.close();
		db = new DBHelpers(MainApp.Instance, fl.getPath(), null, 2, false).getWritableDatabase();
		assertEquals(new HashSet<String>(Arrays.asList(new ND_NoteData().getColumnNames())), columns(db, "ND_NoteData"));
		// The row written before the upgrade is still there, so the upgrade adds columns without
		// dropping existing data.
		assertEquals(1, new ND_NoteData().getRowCount(db, "NoteID='n1'"));
		db.close();

		DBHelpers missing = new DBHelpers(MainApp.Instance, new File(fl.getParent(), "none.db").getPath(), null, 1, true);
		try
		{
			missing.getWritableDatabase();
			fail("no-create mode made a database");
		}
		catch (RuntimeException expected)
		{
		}
	}
}
