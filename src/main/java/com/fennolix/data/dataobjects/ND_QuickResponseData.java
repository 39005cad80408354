/*
 * Maps one ND_QuickResponse row, an _id and a Response text, between SQLite and Java fields
 * through DBBase. loadFromRow reads both values from a Cursor. saveRowContentMap writes only
 * Response, so SQLite assigns _id on insert.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_QuickResponse table (quick reply texts), one public field per column. As in
 * ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_QuickResponseData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_RESPONSE = "Response";

	public int _id;
	public String Response;

	public ND_QuickResponseData() {
		tableName = "ND_QuickResponse";
		columnNames = new String[] { FLD__ID, FLD_RESPONSE };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_QuickResponse (_id INTEGER PRIMARY KEY AUTOINCREMENT,Response TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_QuickResponseData(); }

	@Override
	protected Integer getItemCode() {
		return 66;
	}

	/**
	 * A Response column the cursor lacks leaves the field unchanged. A failure reading it is
	 * ignored, and the method still returns true.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RESPONSE); if (ndx!=-1) { Response=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * A null Response is written as SQL NULL with putNull, so a save clears the stored text
	 * instead of leaving the column out.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (Response != null) { cv.put(FLD_RESPONSE,Response); } else { cv.putNull(FLD_RESPONSE); };
		return cv;
	}

	/**
	 * _id as decimal text is the only key, for example {_id=12}.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps both column names to themselves.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_RESPONSE,FLD_RESPONSE);
		return map;
	}
}
