/*
 * Moves a rule between a cursor row, the public fields and a ContentValues map, using the same
 * read-by-name, write-all-but-_id pattern as ND_RuleConditionData. Its one type conversion is
 * IsActive, a Java boolean kept in an INTEGER column and turned back by comparing the stored
 * number with 1.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_Rule table (mail rules), one public field per column. As in ND_AccountData,
 * each column appears in the FLD_ constant, columnNames, getCreationScript, loadFromRow,
 * saveRowContentMap and getProjectionMap.
 */
public class ND_RuleData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_ISACTIVE = "IsActive";
	public static final String FLD_RULEDESCRIPTION = "RuleDescription";
	public static final String FLD_RULEID = "RuleID";
	public static final String FLD_RULENAME = "RuleName";
	public static final String FLD_SEQUENCE = "Sequence";
	public static final String FLD_STRINGREP = "StringRep";

	public int _id;
	/**
	 * Declared INTEGER in the creation script; saveRowContentMap puts it as a Boolean, which the
	 * platform's SQLite binding stores as 1 or 0.
	 */
	public boolean IsActive;
	public String RuleDescription;
	public int RuleID;
	public String RuleName;
	public int Sequence;
	public String StringRep;

	public ND_RuleData() {
		tableName = "ND_Rule";
		columnNames = new String[] { FLD__ID, FLD_ISACTIVE, FLD_RULEDESCRIPTION, FLD_RULEID, FLD_RULENAME, FLD_SEQUENCE, FLD_STRINGREP };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_Rule (_id INTEGER PRIMARY KEY AUTOINCREMENT,IsActive INTEGER,RuleDescription TEXT,RuleID INTEGER,RuleName TEXT,Sequence INTEGER,StringRep TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_RuleData(); }

	/**
	 * Fixed value 47; ND_RuleConditionData uses 48.
	 */
	@Override
	protected Integer getItemCode() {
		return 47;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		// Only the value 1 reads as true. 0, NULL (which the SQLite cursor returns as 0) and any
		// other number, such as 2, all give false, so a value written by other code must be
		// exactly 1 to count as active.
		try { ndx = curs.getColumnIndex(FLD_ISACTIVE); if (ndx!=-1) { IsActive=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RULEDESCRIPTION); if (ndx!=-1) { RuleDescription=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RULEID); if (ndx!=-1) { RuleID=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RULENAME); if (ndx!=-1) { RuleName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SEQUENCE); if (ndx!=-1) { Sequence=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRINGREP); if (ndx!=-1) { StringRep=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Writes 6 of the 7 columns and leaves _id to AUTOINCREMENT. RuleName and RuleDescription
	 * become explicit NULLs when null, while RuleID and Sequence always carry a number, 0 if never
	 * set.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		cv.put(FLD_ISACTIVE,IsActive);
		if (RuleDescription != null) { cv.put(FLD_RULEDESCRIPTION,RuleDescription); } else { cv.putNull(FLD_RULEDESCRIPTION); };
		cv.put(FLD_RULEID,RuleID);
		if (RuleName != null) { cv.put(FLD_RULENAME,RuleName); } else { cv.putNull(FLD_RULENAME); };
		cv.put(FLD_SEQUENCE,Sequence);
		if (StringRep != null) { cv.put(FLD_STRINGREP,StringRep); } else { cv.putNull(FLD_STRINGREP); };
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// For example, _id 3 yields the one-entry table {_id="3"}.
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * An identity map of all 7 columns, _id included.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ISACTIVE,FLD_ISACTIVE);
		map.put(FLD_RULEDESCRIPTION,FLD_RULEDESCRIPTION);
		map.put(FLD_RULEID,FLD_RULEID);
		map.put(FLD_RULENAME,FLD_RULENAME);
		map.put(FLD_SEQUENCE,FLD_SEQUENCE);
		map.put(FLD_STRINGREP,FLD_STRINGREP);
		return map;
	}
}
