/*
 * Maps one ND_NoteData row between SQLite and plain Java fields for the DBBase layer. The
 * constructor fills the inherited table and column names, and getCreationScript gives the matching
 * CREATE TABLE statement. loadFromRow copies a Cursor row into the fields, and saveRowContentMap
 * turns the fields back into ContentValues without _id. LastUpdate is the only date and is kept as
 * epoch milliseconds in an INTEGER column. The int columns have no NULL state in Java, so they
 * always save whatever the field holds, 0 by default.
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
 * One row of the ND_NoteData table (notes), one public field per column. As in ND_AccountData,
 * each column appears in the FLD_ constant, columnNames, getCreationScript, loadFromRow,
 * saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_NoteData extends DBBase implements Serializable
{
	/**
	 * Fixed stream ID for Java serialization; changing it makes objects of this class that were
	 * serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each string must match its column name in getCreationScript exactly, since loadFromRow looks
	 * columns up by this text and saveRowContentMap writes under it.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_BODY = "Body";
	public static final String FLD_CATIDS = "CatIDs";
	public static final String FLD_CHANGEKEY = "ChangeKey";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_LASTUPDATE = "LastUpdate";
	public static final String FLD_NOTEID = "NoteID";
	public static final String FLD_OPERATION = "Operation";
	public static final String FLD_ORIGINALCHANGEKEY = "OriginalChangeKey";
	public static final String FLD_ORIGINALNOTEID = "OriginalNoteID";
	public static final String FLD_PRIMARYCATEGORY = "PrimaryCategory";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_SORTORDER = "SortOrder";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_TEMPFOLDERID = "TempFolderId";
	public static final String FLD_TITLE = "Title";

	public int _id;
	public String Body;
	public String CatIDs;
	public String ChangeKey;
	public int Direction;
	public String FolderID;
	/**
	 * Stored as getTime() epoch milliseconds in the INTEGER column, so a save and load round trip
	 * keeps it to the millisecond.
	 */
	public Date LastUpdate;
	public String NoteID;
	public int Operation;
	public String OriginalChangeKey;
	public String OriginalNoteID;
	public String PrimaryCategory;
	public int RetryCount;
	public String SortOrder;
	public int Status;
	public String TempFolderId;
	public String Title;

	/**
	 * columnNames follows the CREATE TABLE column order, with _id first.
	 */
	public ND_NoteData() {
		tableName = "ND_NoteData";
		columnNames = new String[] { FLD__ID, FLD_BODY, FLD_CATIDS, FLD_CHANGEKEY, FLD_DIRECTION, FLD_FOLDERID, FLD_LASTUPDATE, FLD_NOTEID, FLD_OPERATION, FLD_ORIGINALCHANGEKEY, FLD_ORIGINALNOTEID, FLD_PRIMARYCATEGORY, FLD_RETRYCOUNT, FLD_SORTORDER, FLD_STATUS, FLD_TEMPFOLDERID, FLD_TITLE };
	}

	/**
	 * Static, so it can run before any row object exists. Because _id is INTEGER PRIMARY KEY
	 * AUTOINCREMENT, SQLite gives each insert that leaves _id out a new id that is never reused.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_NoteData (_id INTEGER PRIMARY KEY AUTOINCREMENT,Body TEXT,CatIDs TEXT,ChangeKey TEXT,Direction INTEGER,FolderID TEXT,LastUpdate INTEGER,NoteID TEXT,Operation INTEGER,OriginalChangeKey TEXT,OriginalNoteID TEXT,PrimaryCategory TEXT,RetryCount INTEGER,SortOrder TEXT,Status INTEGER,TempFolderId TEXT,Title TEXT);";
	}

	/**
	 * Returns a new empty row of this same class, with each field at its Java default.
	 */
	@Override
	public DBBase newInstance() { return new ND_NoteData(); }

	/**
	 * Fixed item code for this class, 62; each row class here returns a different number.
	 */
	@Override
	protected Integer getItemCode() {
		return 62;
	}

	/**
	 * The cursor must already be on a row. A column the cursor lacks (index -1) leaves its field
	 * as it was. Each column sits in its own try, so a failure on one is ignored and the rest
	 * still load. The result is always true.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODY); if (ndx!=-1) { Body=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATIDS); if (ndx!=-1) { CatIDs=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CHANGEKEY); if (ndx!=-1) { ChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DIRECTION); if (ndx!=-1) { Direction=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		// isNull is checked first so that NULL gives null. Otherwise the stored milliseconds
		// become a Date: for example, 86400000 becomes new Date(86400000), one day after the
		// epoch.
		try { ndx = curs.getColumnIndex(FLD_LASTUPDATE); if (ndx!=-1) { LastUpdate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_NOTEID); if (ndx!=-1) { NoteID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERATION); if (ndx!=-1) { Operation=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALCHANGEKEY); if (ndx!=-1) { OriginalChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALNOTEID); if (ndx!=-1) { OriginalNoteID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PRIMARYCATEGORY); if (ndx!=-1) { PrimaryCategory=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RETRYCOUNT); if (ndx!=-1) { RetryCount=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SORTORDER); if (ndx!=-1) { SortOrder=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STATUS); if (ndx!=-1) { Status=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TEMPFOLDERID); if (ndx!=-1) { TempFolderId=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TITLE); if (ndx!=-1) { Title=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Builds the map for an insert or update. _id is left out, so SQLite assigns the key on
	 * insert. A null String is written with putNull, which clears that column instead of skipping
	 * it, and the int columns are always written.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (Body != null) { cv.put(FLD_BODY,Body); } else { cv.putNull(FLD_BODY); };
		if (CatIDs != null) { cv.put(FLD_CATIDS,CatIDs); } else { cv.putNull(FLD_CATIDS); };
		if (ChangeKey != null) { cv.put(FLD_CHANGEKEY,ChangeKey); } else { cv.putNull(FLD_CHANGEKEY); };
		cv.put(FLD_DIRECTION,Direction);
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		// Dates go out as epoch milliseconds, to match the INTEGER column and the getLong read in
		// loadFromRow.
		if (LastUpdate != null) { cv.put(FLD_LASTUPDATE,LastUpdate.getTime()); } else { cv.putNull(FLD_LASTUPDATE); };
		if (NoteID != null) { cv.put(FLD_NOTEID,NoteID); } else { cv.putNull(FLD_NOTEID); };
		cv.put(FLD_OPERATION,Operation);
		if (OriginalChangeKey != null) { cv.put(FLD_ORIGINALCHANGEKEY,OriginalChangeKey); } else { cv.putNull(FLD_ORIGINALCHANGEKEY); };
		if (OriginalNoteID != null) { cv.put(FLD_ORIGINALNOTEID,OriginalNoteID); } else { cv.putNull(FLD_ORIGINALNOTEID); };
		if (PrimaryCategory != null) { cv.put(FLD_PRIMARYCATEGORY,PrimaryCategory); } else { cv.putNull(FLD_PRIMARYCATEGORY); };
		cv.put(FLD_RETRYCOUNT,RetryCount);
		if (SortOrder != null) { cv.put(FLD_SORTORDER,SortOrder); } else { cv.putNull(FLD_SORTORDER); };
		cv.put(FLD_STATUS,Status);
		if (TempFolderId != null) { cv.put(FLD_TEMPFOLDERID,TempFolderId); } else { cv.putNull(FLD_TEMPFOLDERID); };
		if (Title != null) { cv.put(FLD_TITLE,Title); } else { cv.putNull(FLD_TITLE); };
		return cv;
	}

	/**
	 * Keys the row by _id alone, as decimal text: _id 42 gives {_id=42}, and an object whose _id
	 * was never set gives {_id=0}.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps each of the seventeen column names to itself, so nothing is renamed or computed.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_BODY,FLD_BODY);
		map.put(FLD_CATIDS,FLD_CATIDS);
		map.put(FLD_CHANGEKEY,FLD_CHANGEKEY);
		map.put(FLD_DIRECTION,FLD_DIRECTION);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_LASTUPDATE,FLD_LASTUPDATE);
		map.put(FLD_NOTEID,FLD_NOTEID);
		map.put(FLD_OPERATION,FLD_OPERATION);
		map.put(FLD_ORIGINALCHANGEKEY,FLD_ORIGINALCHANGEKEY);
		map.put(FLD_ORIGINALNOTEID,FLD_ORIGINALNOTEID);
		map.put(FLD_PRIMARYCATEGORY,FLD_PRIMARYCATEGORY);
		map.put(FLD_RETRYCOUNT,FLD_RETRYCOUNT);
		map.put(FLD_SORTORDER,FLD_SORTORDER);
		map.put(FLD_STATUS,FLD_STATUS);
		map.put(FLD_TEMPFOLDERID,FLD_TEMPFOLDERID);
		map.put(FLD_TITLE,FLD_TITLE);
		return map;
	}
}
