/*
 * Maps one ND_BLOB row to public fields and back. loadFromRow copies cursor columns in by name,
 * saveRowContentMap builds the values to write, getPrimaryKeyValues names the row by _id and
 * getCreationScript gives the schema. Binary content sits in BinaryBlob and text in StringBlob,
 * and the table name ND_BLOB differs from the class name.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_BLOB table (text bodies kept in the BLOB database; the full-text table beside
 * it is ND_BLOB_FTS), one public field per column. As in ND_AccountData, each column appears in
 * the FLD_ constant, columnNames, getCreationScript, loadFromRow, saveRowContentMap and
 * getProjectionMap.
 */
public class ND_BLOBData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_BINARYBLOB = "BinaryBlob";
	public static final String FLD_LENGTH = "Length";
	public static final String FLD_OBJECTID = "ObjectID";
	public static final String FLD_OBJECTTYPE = "ObjectType";
	public static final String FLD_SORTCOLUMN = "SortColumn";
	public static final String FLD_STRINGBLOB = "StringBlob";

	public int _id;
	public byte[] BinaryBlob;
	public int Length;
	public String ObjectID;
	public int ObjectType;
	public String SortColumn;
	public String StringBlob;

	public ND_BLOBData() {
		tableName = "ND_BLOB";
		columnNames = new String[] { FLD__ID, FLD_BINARYBLOB, FLD_LENGTH, FLD_OBJECTID, FLD_OBJECTTYPE, FLD_SORTCOLUMN, FLD_STRINGBLOB };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_BLOB (_id INTEGER PRIMARY KEY AUTOINCREMENT,BinaryBlob BLOB,Length INTEGER,ObjectID TEXT,ObjectType INTEGER,SortColumn TEXT,StringBlob TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_BLOBData(); }

	/**
	 * A fixed code for this row type; the other row classes here return 44, 45 and 61, so the
	 * values are distinct within this set.
	 */
	@Override
	protected Integer getItemCode() {
		return 43;
	}

	/**
	 * Reads each column only if the cursor has it, so a query with fewer columns fills only those
	 * fields and leaves the rest as they were; a failing read is swallowed and the method still
	 * returns true.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BINARYBLOB); if (ndx!=-1) { BinaryBlob=curs.getBlob(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_LENGTH); if (ndx!=-1) { Length=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OBJECTID); if (ndx!=-1) { ObjectID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OBJECTTYPE); if (ndx!=-1) { ObjectType=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SORTCOLUMN); if (ndx!=-1) { SortColumn=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRINGBLOB); if (ndx!=-1) { StringBlob=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * _id is left out, so the key is never among the written values; a null reference is written
	 * as an explicit NULL, BinaryBlob goes in as raw bytes, and the ints always go in, an unset
	 * one as 0.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (BinaryBlob != null) { cv.put(FLD_BINARYBLOB,BinaryBlob); } else { cv.putNull(FLD_BINARYBLOB); };
		cv.put(FLD_LENGTH,Length);
		if (ObjectID != null) { cv.put(FLD_OBJECTID,ObjectID); } else { cv.putNull(FLD_OBJECTID); };
		cv.put(FLD_OBJECTTYPE,ObjectType);
		if (SortColumn != null) { cv.put(FLD_SORTCOLUMN,SortColumn); } else { cv.putNull(FLD_SORTCOLUMN); };
		if (StringBlob != null) { cv.put(FLD_STRINGBLOB,StringBlob); } else { cv.putNull(FLD_STRINGBLOB); };
		return cv;
	}

	/**
	 * The key as decimal text, e.g. _id 17 gives "_id" mapped to "17"; a freshly constructed row
	 * gives "0".
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps each column name to itself, so every column is exposed under its own name with no
	 * aliases.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_BINARYBLOB,FLD_BINARYBLOB);
		map.put(FLD_LENGTH,FLD_LENGTH);
		map.put(FLD_OBJECTID,FLD_OBJECTID);
		map.put(FLD_OBJECTTYPE,FLD_OBJECTTYPE);
		map.put(FLD_SORTCOLUMN,FLD_SORTCOLUMN);
		map.put(FLD_STRINGBLOB,FLD_STRINGBLOB);
		return map;
	}
}
