/*
 * Maps one form-definition row, the _id key plus four TEXT columns, between SQLite and public
 * fields through DBBase. loadFromRow fills the fields from a Cursor by column name.
 * saveRowContentMap turns them back into ContentValues without _id, and getPrimaryKeyValues
 * supplies the _id that locates the row. Because every non-key column is a String, each one has a
 * null branch on write.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_FormDefinitionInfo table (imported forms), one public field per column. As in
 * ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_FormDefinitionInfoData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_FORMID = "FormID";
	public static final String FLD_FORMTITLE = "FormTitle";
	public static final String FLD_FORMVERSION = "FormVersion";
	public static final String FLD_FORMXML = "FormXML";

	public int _id;
	public String FormID;
	public String FormTitle;
	public String FormVersion;
	public String FormXML;

	public ND_FormDefinitionInfoData() {
		tableName = "ND_FormDefinitionInfo";
		// Lists _id first and then the four TEXT columns, in the same order as the creation
		// script.
		columnNames = new String[] { FLD__ID, FLD_FORMID, FLD_FORMTITLE, FLD_FORMVERSION, FLD_FORMXML };
	}

	public static String getCreationScript() {
		// FormXML is a plain TEXT column, so the whole XML string is stored and read as one value;
		// the script has no IF NOT EXISTS and fails on an existing table.
		return "CREATE TABLE ND_FormDefinitionInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT,FormID TEXT,FormTitle TEXT,FormVersion TEXT,FormXML TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_FormDefinitionInfoData(); }

	@Override
	protected Integer getItemCode() {
		// Fixed code for this class, distinct from the 60, 63 and 40 returned by the other classes
		// shown.
		return 68;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// Columns absent from the cursor are skipped and per-column exceptions are swallowed, so
		// those fields keep earlier values; the method always returns true.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FORMID); if (ndx!=-1) { FormID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FORMTITLE); if (ndx!=-1) { FormTitle=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FORMVERSION); if (ndx!=-1) { FormVersion=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FORMXML); if (ndx!=-1) { FormXML=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		// Nulls go in through putNull, so saving clears the column; _id is left out, so on insert
		// SQLite assigns it through AUTOINCREMENT.
		if (FormID != null) { cv.put(FLD_FORMID,FormID); } else { cv.putNull(FLD_FORMID); };
		if (FormTitle != null) { cv.put(FLD_FORMTITLE,FormTitle); } else { cv.putNull(FLD_FORMTITLE); };
		if (FormVersion != null) { cv.put(FLD_FORMVERSION,FormVersion); } else { cv.putNull(FLD_FORMVERSION); };
		if (FormXML != null) { cv.put(FLD_FORMXML,FormXML); } else { cv.putNull(FLD_FORMXML); };
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// An unsaved row still has _id 0 and yields the key "0".
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_FORMID,FLD_FORMID);
		map.put(FLD_FORMTITLE,FLD_FORMTITLE);
		map.put(FLD_FORMVERSION,FLD_FORMVERSION);
		map.put(FLD_FORMXML,FLD_FORMXML);
		return map;
	}
}
