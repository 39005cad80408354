/*
 * Maps one ND_CategoryData row, which links a CatID to an object named by ObjectID and ObjectType,
 * to public fields and back, in the same pattern as the other generated row classes. Unlike
 * ND_BLOBData, ObjectType here is a TEXT column held in a String.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_CategoryData table (the category ids given to events, contacts, tasks and
 * notes), one public field per column. As in ND_AccountData, each column appears in the FLD_
 * constant, columnNames, getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap.
 */
public class ND_CategoryData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_CATID = "CatID";
	public static final String FLD_OBJECTID = "ObjectID";
	public static final String FLD_OBJECTTYPE = "ObjectType";

	public int _id;
	public int CatID;
	public String ObjectID;
	public String ObjectType;

	public ND_CategoryData() {
		tableName = "ND_CategoryData";
		columnNames = new String[] { FLD__ID, FLD_CATID, FLD_OBJECTID, FLD_OBJECTTYPE };
	}

	/**
	 * Only CatID is typed INTEGER besides the key; ObjectID and ObjectType are TEXT, matching
	 * their String fields.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_CategoryData (_id INTEGER PRIMARY KEY AUTOINCREMENT,CatID INTEGER,ObjectID TEXT,ObjectType TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_CategoryData(); }

	@Override
	protected Integer getItemCode() {
		return 44;
	}

	/**
	 * Columns missing from the cursor are skipped and leave their field unchanged, and read errors
	 * are ignored, so the result is true in every case.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATID); if (ndx!=-1) { CatID=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OBJECTID); if (ndx!=-1) { ObjectID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OBJECTTYPE); if (ndx!=-1) { ObjectType=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * CatID is always written, as 0 if never set; a null ObjectID or ObjectType is stored as NULL,
	 * and _id is not included.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		cv.put(FLD_CATID,CatID);
		if (ObjectID != null) { cv.put(FLD_OBJECTID,ObjectID); } else { cv.putNull(FLD_OBJECTID); };
		if (ObjectType != null) { cv.put(FLD_OBJECTTYPE,ObjectType); } else { cv.putNull(FLD_OBJECTTYPE); };
		return cv;
	}

	/**
	 * Keys the row by _id as a string, e.g. _id 5 gives "5".
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Identity projection over the four columns; a new column needs its own entry here.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_CATID,FLD_CATID);
		map.put(FLD_OBJECTID,FLD_OBJECTID);
		map.put(FLD_OBJECTTYPE,FLD_OBJECTTYPE);
		return map;
	}
}
