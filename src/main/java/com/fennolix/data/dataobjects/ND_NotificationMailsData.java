/*
 * Maps one ND_NotificationMails row between SQLite and Java fields through DBBase. loadFromRow
 * fills the fields from a Cursor, and saveRowContentMap turns them back into ContentValues,
 * leaving _id to SQLite. IsFresh is the only value that is not text; it is kept as an INTEGER and
 * read back as a boolean.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_NotificationMails table (new mail waiting for a notification), one public
 * field per column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads
 * back as null.
 */
public class ND_NotificationMailsData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_MESSAGEID = "MessageID";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_ISFRESH = "IsFresh";

	public int _id;
	public String MessageID;
	public String FolderID;
	/**
	 * Stored in the INTEGER IsFresh column, where ContentValues writes true as 1 and false as 0.
	 */
	public boolean IsFresh;

	public ND_NotificationMailsData() {
		tableName = "ND_NotificationMails";
		columnNames = new String[] { FLD__ID, FLD_MESSAGEID, FLD_FOLDERID, FLD_ISFRESH };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_NotificationMails (_id INTEGER PRIMARY KEY AUTOINCREMENT,MessageID TEXT,FolderID TEXT,IsFresh INTEGER);";
	}

	@Override
	public DBBase newInstance() { return new ND_NotificationMailsData(); }

	@Override
	protected Integer getItemCode() {
		return 65;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MESSAGEID); if (ndx!=-1) { MessageID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		// Only a stored 1 reads as true; 0 or any other number, such as 2, reads as false.
		try { ndx = curs.getColumnIndex(FLD_ISFRESH); if (ndx!=-1) { IsFresh=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Writes MessageID and FolderID, using putNull for null so the column is cleared, and always
	 * writes IsFresh. _id is left out so that SQLite assigns it.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (MessageID != null) { cv.put(FLD_MESSAGEID,MessageID); } else { cv.putNull(FLD_MESSAGEID); };
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		cv.put(FLD_ISFRESH,IsFresh);
		return cv;
	}

	/**
	 * Keys the row by _id as decimal text, for example {_id=7}.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		// Maps each of the four column names to itself.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_MESSAGEID,FLD_MESSAGEID);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_ISFRESH,FLD_ISFRESH);
		return map;
	}
}
