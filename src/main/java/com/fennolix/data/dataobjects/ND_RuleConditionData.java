/*
 * Converts a rule condition between a cursor row, the public fields and a ContentValues map for
 * writing. loadFromRow fills fields by column name, saveRowContentMap builds values for every
 * column except _id, and getPrimaryKeyValues names the row by _id, so the key only matches an
 * existing row once _id holds that row's id, for instance after loadFromRow.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_RuleCondition table (the conditions of the mail rules), one public field per
 * column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap.
 */
public class ND_RuleConditionData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_CONDITIONTYPE = "ConditionType";
	public static final String FLD_DESCRIPTION = "Description";
	public static final String FLD_FLAGS = "Flags";
	public static final String FLD_OPERANDLHS = "OperandLHS";
	public static final String FLD_OPERANDRHS = "OperandRHS";
	public static final String FLD_OPERANDRHSINT = "OperandRHSInt";
	public static final String FLD_OPERATOR = "Operator";
	public static final String FLD_RULEID = "RuleID";
	public static final String FLD_SEQUENCE = "Sequence";
	public static final String FLD_STRINGREP = "StringRep";

	public int _id;
	public String ConditionType;
	public String Description;
	public int Flags;
	public String OperandLHS;
	public String OperandRHS;
	public int OperandRHSInt;
	public String Operator;
	/**
	 * Held as a plain INTEGER column; the creation script declares no foreign key or index on it,
	 * so nothing here checks that a matching ND_Rule row exists.
	 */
	public int RuleID;
	public int Sequence;
	public String StringRep;

	public ND_RuleConditionData() {
		tableName = "ND_RuleCondition";
		// Lists _id first, then the other columns in the same order as the creation script, 11
		// names in all.
		columnNames = new String[] { FLD__ID, FLD_CONDITIONTYPE, FLD_DESCRIPTION, FLD_FLAGS, FLD_OPERANDLHS, FLD_OPERANDRHS, FLD_OPERANDRHSINT, FLD_OPERATOR, FLD_RULEID, FLD_SEQUENCE, FLD_STRINGREP };
	}

	/**
	 * Static, so it can be called without an instance; _id is AUTOINCREMENT, so SQLite assigns
	 * increasing ids and does not reuse one freed by a delete.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_RuleCondition (_id INTEGER PRIMARY KEY AUTOINCREMENT,ConditionType TEXT,Description TEXT,Flags INTEGER,OperandLHS TEXT,OperandRHS TEXT,OperandRHSInt INTEGER,Operator TEXT,RuleID INTEGER,Sequence INTEGER,StringRep TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_RuleConditionData(); }

	@Override
	protected Integer getItemCode() {
		return 48;
	}

	/**
	 * Looks up each column by name, so the cursor may carry any subset of columns in any order; an
	 * absent column (index -1) leaves its field as it was, and an exception on one column skips
	 * only that field. For example, a cursor projecting only _id and Sequence updates just those
	 * two fields. Returns true in every case.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CONDITIONTYPE); if (ndx!=-1) { ConditionType=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DESCRIPTION); if (ndx!=-1) { Description=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FLAGS); if (ndx!=-1) { Flags=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERANDLHS); if (ndx!=-1) { OperandLHS=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERANDRHS); if (ndx!=-1) { OperandRHS=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERANDRHSINT); if (ndx!=-1) { OperandRHSInt=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERATOR); if (ndx!=-1) { Operator=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RULEID); if (ndx!=-1) { RuleID=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SEQUENCE); if (ndx!=-1) { Sequence=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRINGREP); if (ndx!=-1) { StringRep=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Writes 10 of the 11 columns; _id is left out, so an insert lets AUTOINCREMENT choose it and
	 * an update never changes the key. Null strings go in as explicit NULLs, so an update clears
	 * the column instead of keeping its old text; ints are always written, so an unset one stores
	 * 0.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (ConditionType != null) { cv.put(FLD_CONDITIONTYPE,ConditionType); } else { cv.putNull(FLD_CONDITIONTYPE); };
		if (Description != null) { cv.put(FLD_DESCRIPTION,Description); } else { cv.putNull(FLD_DESCRIPTION); };
		cv.put(FLD_FLAGS,Flags);
		if (OperandLHS != null) { cv.put(FLD_OPERANDLHS,OperandLHS); } else { cv.putNull(FLD_OPERANDLHS); };
		if (OperandRHS != null) { cv.put(FLD_OPERANDRHS,OperandRHS); } else { cv.putNull(FLD_OPERANDRHS); };
		cv.put(FLD_OPERANDRHSINT,OperandRHSInt);
		if (Operator != null) { cv.put(FLD_OPERATOR,Operator); } else { cv.putNull(FLD_OPERATOR); };
		cv.put(FLD_RULEID,RuleID);
		cv.put(FLD_SEQUENCE,Sequence);
		if (StringRep != null) { cv.put(FLD_STRINGREP,StringRep); } else { cv.putNull(FLD_STRINGREP); };
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key is the decimal text of _id: _id 12 gives "12", and an object whose _id was never
		// set gives "0".
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps every column name, _id included, to itself, 11 entries in all.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_CONDITIONTYPE,FLD_CONDITIONTYPE);
		map.put(FLD_DESCRIPTION,FLD_DESCRIPTION);
		map.put(FLD_FLAGS,FLD_FLAGS);
		map.put(FLD_OPERANDLHS,FLD_OPERANDLHS);
		map.put(FLD_OPERANDRHS,FLD_OPERANDRHS);
		map.put(FLD_OPERANDRHSINT,FLD_OPERANDRHSINT);
		map.put(FLD_OPERATOR,FLD_OPERATOR);
		map.put(FLD_RULEID,FLD_RULEID);
		map.put(FLD_SEQUENCE,FLD_SEQUENCE);
		map.put(FLD_STRINGREP,FLD_STRINGREP);
		return map;
	}
}
