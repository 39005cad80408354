/*
 * Maps one folder row between SQLite and public Java fields as a DBBase subclass; the constructor
 * fills the inherited tableName and columnNames. loadFromRow copies each column a Cursor contains
 * into its field. saveRowContentMap turns every field except _id back into ContentValues, and
 * getPrimaryKeyValues supplies the _id that names the row to target. The FLD_ constants,
 * columnNames, the creation script and getProjectionMap list the same thirteen columns, so a new
 * column must be added to all of them and to both row methods.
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
 * One row of the ND_Folder table (the account's folder tree), one public field per column. As in
 * ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_FolderData extends DBBase implements Serializable
{
	/**
	 * Fixed explicitly, so Java serialization does not derive a UID from the class shape; the
	 * public fields are the whole serialized state.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is the exact SQL column name, but the creation script spells the same names in
	 * a literal string, so a rename must be made in both places.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_ASFOLDERID = "ASFolderID";
	public static final String FLD_ASFOLDERTYPE = "ASFolderType";
	public static final String FLD_ASSYNCKEY = "ASSyncKey";
	public static final String FLD_DISTINGIUSHEDNAME = "DistingiushedName";
	public static final String FLD_FOLDERCHANGEKEY = "FolderChangeKey";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_FOLDERTYPE = "FolderType";
	public static final String FLD_ISDISTINGIUSHED = "IsDistingiushed";
	public static final String FLD_ISENABLED = "IsEnabled";
	public static final String FLD_NAME = "Name";
	public static final String FLD_PARENTFOLDERID = "ParentFolderID";
	public static final String FLD_LASTUSED = "LastUsed";

	/**
	 * Row key; Java leaves it 0 until loadFromRow reads the _id column or something assigns it,
	 * and saveRowContentMap never writes it.
	 */
	public int _id;
	public String ASFolderID;
	public String ASFolderType;
	public String ASSyncKey;
	public String DistingiushedName;
	public String FolderChangeKey;
	public String FolderID;
	public String FolderType;
	/**
	 * Booleans live in INTEGER columns: saveRowContentMap puts them as Boolean values, and
	 * loadFromRow treats only a stored 1 as true.
	 */
	public boolean IsDistingiushed;
	public boolean IsEnabled;
	public String Name;
	public String ParentFolderID;
	/**
	 * Stored as epoch milliseconds from Date.getTime; a Date of 1500 ms is written as 1500 and
	 * read back as new Date(1500).
	 */
	public Date LastUsed;

	public ND_FolderData() {
		tableName = "ND_Folder";
		// Same order as the creation script, _id first; this array is the full inherited column
		// list, so it must gain any new column together with the script.
		columnNames = new String[] { FLD__ID, FLD_ASFOLDERID, FLD_ASFOLDERTYPE, FLD_ASSYNCKEY, FLD_DISTINGIUSHEDNAME, FLD_FOLDERCHANGEKEY, FLD_FOLDERID, FLD_FOLDERTYPE, FLD_ISDISTINGIUSHED, FLD_ISENABLED, FLD_NAME, FLD_PARENTFOLDERID, FLD_LASTUSED };
	}

	public static String getCreationScript() {
		// Only returns the DDL, with no IF NOT EXISTS, so executing it against a database that
		// already has ND_Folder fails.
		return "CREATE TABLE ND_Folder (_id INTEGER PRIMARY KEY AUTOINCREMENT,ASFolderID TEXT,ASFolderType TEXT,ASSyncKey TEXT,DistingiushedName TEXT,FolderChangeKey TEXT,FolderID TEXT,FolderType TEXT,IsDistingiushed INTEGER,IsEnabled INTEGER,Name TEXT,ParentFolderID TEXT,LastUsed INTEGER);";
	}

	@Override
	public DBBase newInstance() { return new ND_FolderData(); }

	@Override
	protected Integer getItemCode() {
		// Fixed code for this row class, distinct from the 68, 63 and 40 returned by the other
		// classes shown.
		return 60;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// Each column is looked up by name and skipped when the cursor lacks it (index -1), so a
		// partial projection leaves the other fields at their current values; each lookup has its
		// own try, so one failing column does not stop the rest.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ASFOLDERID); if (ndx!=-1) { ASFolderID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ASFOLDERTYPE); if (ndx!=-1) { ASFolderType=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ASSYNCKEY); if (ndx!=-1) { ASSyncKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DISTINGIUSHEDNAME); if (ndx!=-1) { DistingiushedName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERCHANGEKEY); if (ndx!=-1) { FolderChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERTYPE); if (ndx!=-1) { FolderType=curs.getString(ndx); }} catch (Exception e) {};
		// Any stored value other than 1, such as 0 or 2, reads as false.
		try { ndx = curs.getColumnIndex(FLD_ISDISTINGIUSHED); if (ndx!=-1) { IsDistingiushed=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISENABLED); if (ndx!=-1) { IsEnabled=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_NAME); if (ndx!=-1) { Name=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PARENTFOLDERID); if (ndx!=-1) { ParentFolderID=curs.getString(ndx); }} catch (Exception e) {};
		// isNull is checked before getLong, so a NULL LastUsed becomes null rather than a Date
		// built from whatever getLong returns for NULL.
		try { ndx = curs.getColumnIndex(FLD_LASTUSED); if (ndx!=-1) { LastUsed=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		// Always true, even when columns were missing or threw, so a caller cannot detect a
		// partial load from the result.
		return true;
	}

	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		// A null String is written with putNull, so an update clears the column instead of leaving
		// its old text; _id is not put, so the key column is never set from this map.
		if (ASFolderID != null) { cv.put(FLD_ASFOLDERID,ASFolderID); } else { cv.putNull(FLD_ASFOLDERID); };
		if (ASFolderType != null) { cv.put(FLD_ASFOLDERTYPE,ASFolderType); } else { cv.putNull(FLD_ASFOLDERTYPE); };
		if (ASSyncKey != null) { cv.put(FLD_ASSYNCKEY,ASSyncKey); } else { cv.putNull(FLD_ASSYNCKEY); };
		if (DistingiushedName != null) { cv.put(FLD_DISTINGIUSHEDNAME,DistingiushedName); } else { cv.putNull(FLD_DISTINGIUSHEDNAME); };
		if (FolderChangeKey != null) { cv.put(FLD_FOLDERCHANGEKEY,FolderChangeKey); } else { cv.putNull(FLD_FOLDERCHANGEKEY); };
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		if (FolderType != null) { cv.put(FLD_FOLDERTYPE,FolderType); } else { cv.putNull(FLD_FOLDERTYPE); };
		// Primitive booleans always hold a value, so there is no null branch; a folder never
		// marked saves false.
		cv.put(FLD_ISDISTINGIUSHED,IsDistingiushed);
		cv.put(FLD_ISENABLED,IsEnabled);
		if (Name != null) { cv.put(FLD_NAME,Name); } else { cv.putNull(FLD_NAME); };
		if (ParentFolderID != null) { cv.put(FLD_PARENTFOLDERID,ParentFolderID); } else { cv.putNull(FLD_PARENTFOLDERID); };
		// Dates go in as getTime milliseconds, matching the getLong read in loadFromRow.
		if (LastUsed != null) { cv.put(FLD_LASTUSED,LastUsed.getTime()); } else { cv.putNull(FLD_LASTUSED); };
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key travels as its decimal string; an unsaved row whose _id is still 0 yields "0".
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Every column maps to its own name, so projection keys and SQL column names are identical
		// and nothing is renamed or computed.
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ASFOLDERID,FLD_ASFOLDERID);
		map.put(FLD_ASFOLDERTYPE,FLD_ASFOLDERTYPE);
		map.put(FLD_ASSYNCKEY,FLD_ASSYNCKEY);
		map.put(FLD_DISTINGIUSHEDNAME,FLD_DISTINGIUSHEDNAME);
		map.put(FLD_FOLDERCHANGEKEY,FLD_FOLDERCHANGEKEY);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_FOLDERTYPE,FLD_FOLDERTYPE);
		map.put(FLD_ISDISTINGIUSHED,FLD_ISDISTINGIUSHED);
		map.put(FLD_ISENABLED,FLD_ISENABLED);
		map.put(FLD_NAME,FLD_NAME);
		map.put(FLD_PARENTFOLDERID,FLD_PARENTFOLDERID);
		map.put(FLD_LASTUSED,FLD_LASTUSED);
		return map;
	}
}
