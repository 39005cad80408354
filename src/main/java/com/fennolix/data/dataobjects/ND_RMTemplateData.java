/*
 * Maps one ND_RMTemplate row, an id, a name and a description held as text, between SQLite and
 * Java fields through DBBase. The constructor sets the inherited table and column names.
 * loadFromRow copies a Cursor row into the fields, and saveRowContentMap writes the three text
 * columns back. IRMTemplateID is an ordinary TEXT column, and the row key is still the integer
 * _id.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_RMTemplate table (rights management templates), one public field per column.
 * As in ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_RMTemplateData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_IRMTEMPLATEID = "IRMTemplateID";
	public static final String FLD_IRMTEMPLATENAME = "IRMTemplateName";
	public static final String FLD_IRMTEMPLATEDESC = "IRMTemplateDesc";

	public int _id;
	/**
	 * Separate from _id: a plain TEXT column with no uniqueness rule in the CREATE TABLE, so two
	 * rows may hold the same value.
	 */
	public String IRMTemplateID;
	public String IRMTemplateName;
	public String IRMTemplateDesc;

	public ND_RMTemplateData() {
		tableName = "ND_RMTemplate";
		columnNames = new String[] { FLD__ID, FLD_IRMTEMPLATEID, FLD_IRMTEMPLATENAME, FLD_IRMTEMPLATEDESC };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_RMTemplate (_id INTEGER PRIMARY KEY AUTOINCREMENT,IRMTemplateID TEXT,IRMTemplateName TEXT,IRMTemplateDesc TEXT);";
	}

	@Override
	public DBBase newInstance() { return new ND_RMTemplateData(); }

	@Override
	protected Integer getItemCode() {
		return 67;
	}

	/**
	 * Reads each column by name. Columns the cursor lacks keep their current field values and read
	 * failures are ignored, so the result is always true.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMTEMPLATEID); if (ndx!=-1) { IRMTemplateID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMTEMPLATENAME); if (ndx!=-1) { IRMTemplateName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMTEMPLATEDESC); if (ndx!=-1) { IRMTemplateDesc=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Each null String becomes SQL NULL. _id is left out so that SQLite assigns it.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (IRMTemplateID != null) { cv.put(FLD_IRMTEMPLATEID,IRMTemplateID); } else { cv.putNull(FLD_IRMTEMPLATEID); };
		if (IRMTemplateName != null) { cv.put(FLD_IRMTEMPLATENAME,IRMTemplateName); } else { cv.putNull(FLD_IRMTEMPLATENAME); };
		if (IRMTemplateDesc != null) { cv.put(FLD_IRMTEMPLATEDESC,IRMTemplateDesc); } else { cv.putNull(FLD_IRMTEMPLATEDESC); };
		return cv;
	}

	/**
	 * Keys on _id, not IRMTemplateID, for example {_id=5}.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps each of the four column names to itself.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_IRMTEMPLATEID,FLD_IRMTEMPLATEID);
		map.put(FLD_IRMTEMPLATENAME,FLD_IRMTEMPLATENAME);
		map.put(FLD_IRMTEMPLATEDESC,FLD_IRMTEMPLATEDESC);
		return map;
	}
}
