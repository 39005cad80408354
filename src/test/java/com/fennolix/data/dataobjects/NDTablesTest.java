/*
 * Checks eleven table classes by reflection against an in-memory database in which setUp runs each
 * class's static getCreationScript. The public instance fields count as column fields. The first
 * test requires four sets to match: the table's real columns, those fields, getColumnNames and the
 * keys of getProjectionMap. The second test fills every field with a value derived from its
 * position, saves, reloads by _id and compares field by field. It then nulls the strings and dates
 * on the copy, saves again, and checks that one row remains with those columns null.
 */
package com.fennolix.data.dataobjects;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.libraries.data.DBBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The eleven table classes: schema, field list and projection agree, and every column round-trips. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NDTablesTest {
	/**
	 * These instances serve only as samples: each one supplies its class, table name, column names
	 * and fresh rows through newInstance.
	 */
	private static final DBBase[] TABLES = {new ND_MailMessageData(), new ND_EventData(), new ND_TaskData(),
			new ND_SecurityConfigData(), new ND_BLOBData(), new ND_CategoryData(), new ND_CategoryInfoData(),
			new ND_EmailKeys(), new ND_RuleData(), new ND_RuleConditionData(), new ND_RuleActionData()};

	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = SQLiteDatabase.create(null);
		// The script is invoked with a null receiver, so getCreationScript must be a public static
		// method declared on each class.
		for (DBBase t : TABLES)
			db.execSQL((String) t.getClass().getMethod("getCreationScript").invoke(null));
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * getDeclaredFields leaves out inherited fields, so only columns declared on the table class
	 * itself are compared.
	 */
	private static ArrayList<Field> columnFields(DBBase t) {
		ArrayList<Field> fl = new ArrayList<Field>();
		for (Field f : t.getClass().getDeclaredFields())
			if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
				fl.add(f);
		return fl;
	}

	@Test
	public void tableColumnsFieldsAndProjectionAgree() throws Exception {
		for (DBBase t : TABLES) {
			HashSet<String> table = new HashSet<String>();
			Cursor c = db.rawQuery("PRAGMA table_info(" + t.getTableName() + ")", null);
			while (c.moveToNext())
				table.add(c.getString(1));
			c.close();
			HashSet<String> fields = new HashSet<String>();
			for (Field f : columnFields(t))
				fields.add(f.getName());
			// getDeclaredMethod needs the method to be declared on the class itself, and
			// setAccessible lets the test call it even when it is not public.
			Method pm = t.getClass().getDeclaredMethod("getProjectionMap");
			pm.setAccessible(true);
			HashSet<String> cols = new HashSet<String>(Arrays.asList(t.getColumnNames()));
			String name = t.getClass().getSimpleName();
			// If the array length equals the set size, getColumnNames lists no column twice.
			assertEquals(name, t.getColumnNames().length, cols.size());
			assertEquals(name, cols, table);
			assertEquals(name, cols, fields);
			assertEquals(name, cols, ((HashMap<?, ?>) pm.invoke(t)).keySet());
		}
	}

	@Test
	public void everyColumnSavesAndLoadsBackAndNullDatesStayNull() throws Exception {
		for (DBBase t : TABLES) {
			DBBase row = t.newInstance();
			ArrayList<Field> fields = columnFields(row);
			// n goes up before each field, so the first field gets 2. A third field would get the
			// int 4, the string "v4" or the date 4000 ms. Distinct values make a swapped pair of
			// columns fail the comparison.
			int n = 1;
			for (Field f : fields) {
				n++;
				Class<?> ty = f.getType();
				// _id -1 makes save insert a new row, and the key it assigns is then read back
				// through getPrimaryKeyValues.
				if (f.getName().equals("_id")) f.setInt(row, -1);
				else if (ty == int.class) f.setInt(row, n);
				else if (ty == boolean.class) f.setBoolean(row, true);
				else if (ty == String.class) f.set(row, "v" + n);
				else if (ty == Date.class) f.set(row, new Date(1000L * n));
				else if (ty == byte[].class) f.set(row, new byte[] {(byte) n, 0, 7});
				else fail(f.getName() + " has type " + ty);
			}
			assertTrue(row.save(db, null));
			String id = row.getPrimaryKeyValues().get("_id");
			DBBase back = row.loadWhere(db, false, null, "_id=?", new String[] {id}, null, null, null, null, null).get(0);
			for (Field f : fields) {
				String what = t.getClass().getSimpleName() + "." + f.getName();
				if (f.getType() == byte[].class) assertArrayEquals(what, (byte[]) f.get(row), (byte[]) f.get(back));
				else assertEquals(what, f.get(row), f.get(back));
				// Strings and dates are nulled on the loaded copy. Because the copy keeps its _id,
				// the next save updates the same row, which the row count of 1 confirms.
				if (f.getType() == Date.class || f.getType() == String.class) f.set(back, null);
			}
			assertTrue(back.save(db, null));
			assertEquals(1, back.getRowCount(db, "1=1"));
			DBBase cleared = row.loadWhere(db, false, null, null, null, null, null, null, null, null).get(0);
			for (Field f : fields)
				if (f.getType() == Date.class || f.getType() == String.class)
					assertNull(t.getClass().getSimpleName() + "." + f.getName(), f.get(cleared));
		}
	}
}
