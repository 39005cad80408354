/*
 * Maps one ND_CategoryInfoData row, a category's name and colour keyed by _id, to public fields
 * and back, following the pattern of the other generated row classes. The table carries the same
 * name as the class.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_CategoryInfoData table (category names and colours), one public field per
 * column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap.
 */
public class ND_CategoryInfoData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_CATCOLOR = "CatColor";
	public static final String FLD_CATNAME = "CatName";

	public int _id;
	/**
	 * Kept as an int and written to its INTEGER column without conversion.
	 */
	public int CatColor;
	public String CatName;

	public ND_CategoryInfoData() {
		tableName = "ND_CategoryInfoData";
		columnNames = new String[] { FLD__ID, FLD_CATCOLOR, FLD_CATNAME };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_CategoryInfoData (_id INTEGER PRIMARY KEY AUTOINCREMENT,CatColor INTEGER,CatName TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_CategoryInfoData(); }

	@Override
	protected Integer getItemCode() {
		return 45;
	}

	/**
	 * Only columns present in the cursor are copied; the others keep their previous values and any
	 * read error is ignored, with true returned regardless.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATCOLOR); if (ndx!=-1) { CatColor=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATNAME); if (ndx!=-1) { CatName=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * CatColor is written even when unset, as 0, while a null CatName becomes NULL; _id stays out
	 * of the values.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		cv.put(FLD_CATCOLOR,CatColor);
		if (CatName != null) { cv.put(FLD_CATNAME,CatName); } else { cv.putNull(FLD_CATNAME); };
		return cv;
	}

	/**
	 * The key is _id as text, e.g. 12 becomes "12".
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Each of the three columns maps to itself.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_CATCOLOR,FLD_CATCOLOR);
		map.put(FLD_CATNAME,FLD_CATNAME);
		return map;
	}
}
