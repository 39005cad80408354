/*
 * Carries one certificate record between a SQLite row and plain Java fields. loadFromRow copies
 * cursor columns into the fields and saveRowContentMap turns the fields back into ContentValues
 * for writing. getPrimaryKeyValues identifies the row by _id alone. The constructor sets the
 * tableName and columnNames that the inherited DBBase code works with. Dates travel as
 * epoch-millisecond INTEGERs and the flag as an integer.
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
 * One row of the ND_EmailKeys table (S/MIME certificates per e-mail address), one public field per
 * column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads
 * back as null.
 */
public class ND_EmailKeys extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_CERTIFICATES = "Certificates";
	public static final String FLD_EMAIL = "Email";
	public static final String FLD_ISVALID = "IsValid";
	public static final String FLD_LASTUPDATE = "LastUpdate";
	public static final String FLD_VALIDFROM = "ValidFrom";
	public static final String FLD_VALIDTO = "ValidTo";

	public int _id;
	/**
	 * Raw BLOB bytes, stored and read back unchanged with no parsing here.
	 */
	public byte[] Certificates;
	public String Email;
	public boolean IsValid;
	public Date LastUpdate;
	public Date ValidFrom;
	public Date ValidTo;

	public ND_EmailKeys() {
		tableName = "ND_EmailKeys";
		// The column order follows getCreationScript.
		columnNames = new String[] { FLD__ID, FLD_CERTIFICATES, FLD_EMAIL, FLD_ISVALID, FLD_LASTUPDATE, FLD_VALIDFROM, FLD_VALIDTO };
	}

	public static String getCreationScript() {
		return "CREATE TABLE ND_EmailKeys (_id INTEGER PRIMARY KEY AUTOINCREMENT,Certificates BLOB,Email TEXT,IsValid INTEGER,LastUpdate INTEGER,ValidFrom INTEGER,ValidTo INTEGER);";
	}

	@Override
	public DBBase newInstance() { return new ND_EmailKeys(); }

	@Override
	protected Integer getItemCode() {
		return 46;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// Each column has its own try, so a failing read skips only that field. A column absent
		// from the cursor (index -1) leaves its field at the previous value.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CERTIFICATES); if (ndx!=-1) { Certificates=curs.getBlob(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EMAIL); if (ndx!=-1) { Email=curs.getString(ndx); }} catch (Exception e) {};
		// Only a stored 1 gives true; 0 or any other number gives false.
		try { ndx = curs.getColumnIndex(FLD_ISVALID); if (ndx!=-1) { IsValid=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		// isNull is tested first so a NULL column becomes a null Date rather than a Date built
		// from getLong. A stored 86400000 becomes a Date one day after the epoch.
		try { ndx = curs.getColumnIndex(FLD_LASTUPDATE); if (ndx!=-1) { LastUpdate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_VALIDFROM); if (ndx!=-1) { ValidFrom=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_VALIDTO); if (ndx!=-1) { ValidTo=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		return true;
	}

	@Override
	public ContentValues saveRowContentMap() {
		// _id is left out, so an insert lets AUTOINCREMENT choose it. putNull for null fields
		// makes a write clear the column rather than omit it.
		ContentValues cv = new ContentValues();
		if (Certificates != null) { cv.put(FLD_CERTIFICATES,Certificates); } else { cv.putNull(FLD_CERTIFICATES); };
		if (Email != null) { cv.put(FLD_EMAIL,Email); } else { cv.putNull(FLD_EMAIL); };
		cv.put(FLD_ISVALID,IsValid);
		if (LastUpdate != null) { cv.put(FLD_LASTUPDATE,LastUpdate.getTime()); } else { cv.putNull(FLD_LASTUPDATE); };
		if (ValidFrom != null) { cv.put(FLD_VALIDFROM,ValidFrom.getTime()); } else { cv.putNull(FLD_VALIDFROM); };
		if (ValidTo != null) { cv.put(FLD_VALIDTO,ValidTo.getTime()); } else { cv.putNull(FLD_VALIDTO); };
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key travels as decimal text, so _id 17 becomes "17", and an object never loaded
		// gives "0".
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_CERTIFICATES,FLD_CERTIFICATES);
		map.put(FLD_EMAIL,FLD_EMAIL);
		map.put(FLD_ISVALID,FLD_ISVALID);
		map.put(FLD_LASTUPDATE,FLD_LASTUPDATE);
		map.put(FLD_VALIDFROM,FLD_VALIDFROM);
		map.put(FLD_VALIDTO,FLD_VALIDTO);
		return map;
	}
}
