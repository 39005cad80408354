/*
 * Maps one ND_PeakSettings row, a day with a start and an end time, between SQLite and Java fields
 * through DBBase. loadFromRow fills the fields from a Cursor, and saveRowContentMap writes them
 * back as ContentValues, leaving _id to SQLite's AUTOINCREMENT. StartTime and EndTime are Dates
 * held as epoch milliseconds in INTEGER columns, and Reverse is a boolean held as an INTEGER.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_PeakSettings table (peak sync times, one row a weekday), one public field per
 * column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads
 * back as null.
 */
public class ND_PeakSettingsData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_DAY = "Day";
	public static final String FLD_PEAKTYPE = "PeakType";
	public static final String FLD_REVERSE = "Reverse";
	public static final String FLD_STARTTIME = "StartTime";
	public static final String FLD_ENDTIME = "EndTime";

	public int _id;
	public int Day;
	public int PeakType;
	/**
	 * Saved as 1 or 0; loadFromRow treats only 1 as true.
	 */
	public boolean Reverse;
	/**
	 * These are full Date values, not times of day alone: getTime() saves the whole millisecond
	 * count, for example 3600000 for one hour after the epoch.
	 */
	public Date StartTime;
	public Date EndTime;

	public ND_PeakSettingsData() {
		tableName = "ND_PeakSettings";
		columnNames = new String[] { FLD__ID, FLD_DAY, FLD_PEAKTYPE, FLD_REVERSE, FLD_STARTTIME, FLD_ENDTIME };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_PeakSettings (_id INTEGER PRIMARY KEY AUTOINCREMENT,Day INTEGER,PeakType INTEGER,Reverse INTEGER,StartTime INTEGER,EndTime INTEGER);";
	}

	@Override
	public DBBase newInstance() { return new ND_PeakSettingsData(); }

	@Override
	protected Integer getItemCode() {
		return 64;
	}

	/**
	 * A column the cursor lacks leaves its field unchanged. Each column has its own try, so a
	 * failed read is ignored and the method still returns true.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DAY); if (ndx!=-1) { Day=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PEAKTYPE); if (ndx!=-1) { PeakType=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REVERSE); if (ndx!=-1) { Reverse=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		// isNull is checked before getLong so that a missing time stays null instead of becoming a
		// Date.
		try { ndx = curs.getColumnIndex(FLD_STARTTIME); if (ndx!=-1) { StartTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ENDTIME); if (ndx!=-1) { EndTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Day, PeakType and Reverse are always written. Each Date goes out as getTime(), or as NULL
	 * when unset, and _id is left out.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		cv.put(FLD_DAY,Day);
		cv.put(FLD_PEAKTYPE,PeakType);
		cv.put(FLD_REVERSE,Reverse);
		if (StartTime != null) { cv.put(FLD_STARTTIME,StartTime.getTime()); } else { cv.putNull(FLD_STARTTIME); };
		if (EndTime != null) { cv.put(FLD_ENDTIME,EndTime.getTime()); } else { cv.putNull(FLD_ENDTIME); };
		return cv;
	}

	/**
	 * Keys the row by _id text only, for example {_id=3}.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_DAY,FLD_DAY);
		map.put(FLD_PEAKTYPE,FLD_PEAKTYPE);
		map.put(FLD_REVERSE,FLD_REVERSE);
		map.put(FLD_STARTTIME,FLD_STARTTIME);
		map.put(FLD_ENDTIME,FLD_ENDTIME);
		return map;
	}
}
