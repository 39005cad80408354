/*
 * Maps one ND_RuleAction row between SQLite and Java fields through DBBase. The row holds a type,
 * four int and four text parameter slots, a description, a string form, and the RuleID and
 * Sequence ints. loadFromRow copies a Cursor row into the fields, and saveRowContentMap writes
 * them back, leaving _id to SQLite's AUTOINCREMENT. The int slots have no NULL state in Java; they
 * are always saved, so an unused slot stores 0.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_RuleAction table (the actions of the mail rules), one public field per column.
 * As in ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap.
 */
public class ND_RuleActionData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each name must match getCreationScript exactly, since loading looks columns up by this text.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_ACTIONPARAMINT1 = "ActionParamInt1";
	public static final String FLD_ACTIONPARAMINT2 = "ActionParamInt2";
	public static final String FLD_ACTIONPARAMINT3 = "ActionParamInt3";
	public static final String FLD_ACTIONPARAMINT4 = "ActionParamInt4";
	public static final String FLD_ACTIONPARAMSTRING1 = "ActionParamString1";
	public static final String FLD_ACTIONPARAMSTRING2 = "ActionParamString2";
	public static final String FLD_ACTIONPARAMSTRING3 = "ActionParamString3";
	public static final String FLD_ACTIONPARAMSTRING4 = "ActionParamString4";
	public static final String FLD_ACTIONTYPE = "ActionType";
	public static final String FLD_DESCRIPTION = "Description";
	public static final String FLD_RULEID = "RuleID";
	public static final String FLD_SEQUENCE = "Sequence";
	public static final String FLD_STRINGREP = "StringRep";

	public int _id;
	/**
	 * Generic integer slots whose meaning is not fixed in this class; an unset one saves as 0.
	 */
	public int ActionParamInt1;
	public int ActionParamInt2;
	public int ActionParamInt3;
	public int ActionParamInt4;
	/**
	 * Text counterparts of the int slots; a null one saves as SQL NULL.
	 */
	public String ActionParamString1;
	public String ActionParamString2;
	public String ActionParamString3;
	public String ActionParamString4;
	public String ActionType;
	public String Description;
	/**
	 * A plain INTEGER column with no foreign key in the CREATE TABLE, so the schema does not tie
	 * it to another table.
	 */
	public int RuleID;
	public int Sequence;
	public String StringRep;

	/**
	 * columnNames follows the CREATE TABLE order, with _id first.
	 */
	public ND_RuleActionData() {
		tableName = "ND_RuleAction";
		columnNames = new String[] { FLD__ID, FLD_ACTIONPARAMINT1, FLD_ACTIONPARAMINT2, FLD_ACTIONPARAMINT3, FLD_ACTIONPARAMINT4, FLD_ACTIONPARAMSTRING1, FLD_ACTIONPARAMSTRING2, FLD_ACTIONPARAMSTRING3, FLD_ACTIONPARAMSTRING4, FLD_ACTIONTYPE, FLD_DESCRIPTION, FLD_RULEID, FLD_SEQUENCE, FLD_STRINGREP };
	}

	/**
	 * _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite gives each insert that leaves _id out a
	 * new id, never reused after a deletion.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_RuleAction (_id INTEGER PRIMARY KEY AUTOINCREMENT,ActionParamInt1 INTEGER,ActionParamInt2 INTEGER,ActionParamInt3 INTEGER,ActionParamInt4 INTEGER,ActionParamString1 TEXT,ActionParamString2 TEXT,ActionParamString3 TEXT,ActionParamString4 TEXT,ActionType TEXT,Description TEXT,RuleID INTEGER,Sequence INTEGER,StringRep TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_RuleActionData(); }

	@Override
	protected Integer getItemCode() {
		return 49;
	}

	/**
	 * Copies each column present in the cursor's current row. For a cursor holding only _id and
	 * RuleID, the other twelve fields keep their previous values. Each column has its own try, so
	 * one failed read is ignored and the method still returns true.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMINT1); if (ndx!=-1) { ActionParamInt1=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMINT2); if (ndx!=-1) { ActionParamInt2=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMINT3); if (ndx!=-1) { ActionParamInt3=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMINT4); if (ndx!=-1) { ActionParamInt4=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMSTRING1); if (ndx!=-1) { ActionParamString1=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMSTRING2); if (ndx!=-1) { ActionParamString2=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMSTRING3); if (ndx!=-1) { ActionParamString3=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONPARAMSTRING4); if (ndx!=-1) { ActionParamString4=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACTIONTYPE); if (ndx!=-1) { ActionType=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DESCRIPTION); if (ndx!=-1) { Description=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RULEID); if (ndx!=-1) { RuleID=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SEQUENCE); if (ndx!=-1) { Sequence=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRINGREP); if (ndx!=-1) { StringRep=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Writes all thirteen non-key columns: ints always, and Strings as their value or with
	 * putNull. _id is left out, so an insert takes its id from SQLite.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		cv.put(FLD_ACTIONPARAMINT1,ActionParamInt1);
		cv.put(FLD_ACTIONPARAMINT2,ActionParamInt2);
		cv.put(FLD_ACTIONPARAMINT3,ActionParamInt3);
		cv.put(FLD_ACTIONPARAMINT4,ActionParamInt4);
		if (ActionParamString1 != null) { cv.put(FLD_ACTIONPARAMSTRING1,ActionParamString1); } else { cv.putNull(FLD_ACTIONPARAMSTRING1); };
		if (ActionParamString2 != null) { cv.put(FLD_ACTIONPARAMSTRING2,ActionParamString2); } else { cv.putNull(FLD_ACTIONPARAMSTRING2); };
		if (ActionParamString3 != null) { cv.put(FLD_ACTIONPARAMSTRING3,ActionParamString3); } else { cv.putNull(FLD_ACTIONPARAMSTRING3); };
		if (ActionParamString4 != null) { cv.put(FLD_ACTIONPARAMSTRING4,ActionParamString4); } else { cv.putNull(FLD_ACTIONPARAMSTRING4); };
		if (ActionType != null) { cv.put(FLD_ACTIONTYPE,ActionType); } else { cv.putNull(FLD_ACTIONTYPE); };
		if (Description != null) { cv.put(FLD_DESCRIPTION,Description); } else { cv.putNull(FLD_DESCRIPTION); };
		cv.put(FLD_RULEID,RuleID);
		cv.put(FLD_SEQUENCE,Sequence);
		if (StringRep != null) { cv.put(FLD_STRINGREP,StringRep); } else { cv.putNull(FLD_STRINGREP); };
		return cv;
	}

	/**
	 * _id alone forms the key, as decimal text: _id 8 gives {_id=8}.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps all fourteen column names to themselves, so nothing is renamed or computed.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ACTIONPARAMINT1,FLD_ACTIONPARAMINT1);
		map.put(FLD_ACTIONPARAMINT2,FLD_ACTIONPARAMINT2);
		map.put(FLD_ACTIONPARAMINT3,FLD_ACTIONPARAMINT3);
		map.put(FLD_ACTIONPARAMINT4,FLD_ACTIONPARAMINT4);
		map.put(FLD_ACTIONPARAMSTRING1,FLD_ACTIONPARAMSTRING1);
		map.put(FLD_ACTIONPARAMSTRING2,FLD_ACTIONPARAMSTRING2);
		map.put(FLD_ACTIONPARAMSTRING3,FLD_ACTIONPARAMSTRING3);
		map.put(FLD_ACTIONPARAMSTRING4,FLD_ACTIONPARAMSTRING4);
		map.put(FLD_ACTIONTYPE,FLD_ACTIONTYPE);
		map.put(FLD_DESCRIPTION,FLD_DESCRIPTION);
		map.put(FLD_RULEID,FLD_RULEID);
		map.put(FLD_SEQUENCE,FLD_SEQUENCE);
		map.put(FLD_STRINGREP,FLD_STRINGREP);
		return map;
	}
}
