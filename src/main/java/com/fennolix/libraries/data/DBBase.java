/*
 * Turns the per-table mapping of each subclass into SQL: save runs beforeSave, writes with
 * saveRowContentMap and getPrimaryKeyValues, then afterSave, while loadWhere makes one instance
 * per row with newInstance, then calls loadFromRow and afterLoad. Failures are logged and returned
 * as false, -1 or null instead of being thrown.
 */
package com.fennolix.libraries.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base of every table row class. Subclasses name their table and columns and map a row to their
 * fields; this class reads, inserts, updates and deletes rows. Each ND class has a static
 * getCreationScript(), so none is declared here.
 */
public abstract class DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String TAG = "DBBase";

	/** Process-wide database monitor, used only with synchronized. */
	public static final ReentrantLock mLock = new ReentrantLock(true);

	protected String tableName;

	/** Every column of the table, _id first. */
	protected String[] columnNames;

	public String getTableName() {
		return tableName;
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public ReentrantLock getLock() {
		return mLock;
	}

	public abstract DBBase newInstance();

	public abstract boolean loadFromRow(Cursor curs);

	public abstract ContentValues saveRowContentMap();

	public abstract Hashtable<String, String> getPrimaryKeyValues();

	protected abstract HashMap<String, String> getProjectionMap();

	protected abstract Integer getItemCode();

	public boolean afterLoad() {
		return true;
	}

	public boolean beforeSave() {
		return true;
	}

	public boolean afterSave() {
		return true;
	}

	/**
	 * Inserts the row when _id is 0 or negative and then sets _id to the new row id, else updates
	 * the row with that _id (inserting it when no such row exists).
	 */
	public boolean save(SQLiteDatabase db, String error) {
		synchronized (getLock()) {
			try {
				if (!beforeSave())
					return false;
				ContentValues cv = saveRowContentMap();
				String id = getPrimaryKeyValues().get("_id");
				long rowId = -1;
				// The || stops early: the update runs only for a positive id, and the insert only
				// when the update matched no row. Example: _id 12 with row 12 present updates it;
				// _id 12 after that row was deleted updates 0 rows, so a new row is inserted and
				// _id takes its new id; _id 0 skips the update entirely.
				if (id == null || Long.parseLong(id) <= 0
						|| db.update(tableName, cv, "_id=?", new String[] {id}) == 0) {
					rowId = db.insert(tableName, null, cv);
					// insert returns -1 on failure; afterSave is then not run.
					if (rowId == -1)
						return false;
					setId(rowId);
				}
				return afterSave();
			}
			catch (Exception ex) {
				Log.e(TAG, "Error saving to " + tableName + " " + error, ex);
				return false;
			}
		}
	}

	/**
	 * Uses reflection because this class has no _id field; getField finds only public fields, so a
	 * subclass without a public int _id gets the error logged and keeps its old _id.
	 */
	private void setId(long rowId) {
		try {
			getClass().getField("_id").setInt(this, (int) rowId);
		}
		catch (Exception ex) {
			Log.e(TAG, "No _id field in " + getClass().getName(), ex);
		}
	}

	/** Runs a statement; false when it fails. */
	public boolean doQuery(SQLiteDatabase db, String sql, String error) {
		try {
			db.execSQL(sql);
			return true;
		}
		catch (Exception ex) {
			Log.e(TAG, "Error running query " + sql + " " + error, ex);
			return false;
		}
	}

	public int getRowCount(SQLiteDatabase db, String where) {
		// Example: where "IsComplete=0" on ND_TaskData runs SELECT count(*) FROM ND_TaskData WHERE
		// IsComplete=0; a null where counts every row.
		return doScalarQuery(db, "count(*)", where, null, null);
	}

	/** The first column of "SELECT expr FROM table WHERE where" as an int; -1 on error. */
	public int doScalarQuery(SQLiteDatabase db, String expr, String where, String[] args, String error) {
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT " + expr + " FROM " + tableName
					+ (where == null ? "" : " WHERE " + where), args);
			// -1 also when the query returns no row at all.
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
		catch (Exception ex) {
			Log.e(TAG, "Error in scalar query on " + tableName + " " + error, ex);
			return -1;
		}
		finally {
			// Runs on success and on error alike, so the cursor is always closed.
			if (c != null)
				c.close();
		}
	}

	/** Rows as objects of this class, each loaded and afterLoad()ed; null on error. */
	public ArrayList<DBBase> loadWhere(SQLiteDatabase db, boolean distinct, String[] columns, String where,
			String[] whereArgs, String groupBy, String having, String orderBy, String limit, String error) {
		// An empty list returned means no matching rows; null from the catch means the query
		// failed.
		ArrayList<DBBase> list = new ArrayList<DBBase>();
		Cursor c = null;
		try {
			// A null columns array selects every column; a subset leaves the other fields of each
			// new object at their defaults.
			c = db.query(distinct, tableName, columns, where, whereArgs, groupBy, having, orderBy, limit);
			while (c.moveToNext()) {
				DBBase o = newInstance();
				o.loadFromRow(c);
				o.afterLoad();
				list.add(o);
			}
			return list;
		}
		catch (Exception ex) {
			Log.e(TAG, "Error loading from " + tableName + " " + error, ex);
			return null;
		}
		finally {
			if (c != null)
				c.close();
		}
	}

	public boolean deleteWhere(SQLiteDatabase db, String where, String error) {
		return deleteWhere(db, where, null, error);
	}

	/**
	 * Returns true however many rows were removed, zero included; a null where deletes every row
	 * of the table.
	 */
	public boolean deleteWhere(SQLiteDatabase db, String where, String[] args, String error) {
		try {
			db.delete(tableName, where, args);
			return true;
		}
		catch (Exception ex) {
			Log.e(TAG, "Error deleting from " + tableName + " " + error, ex);
			return false;
		}
	}
}
