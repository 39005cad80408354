/*
 * Maps one home-page row between SQLite and public fields through DBBase. A Cursor feeds
 * loadFromRow, and saveRowContentMap produces the ContentValues for writes. Six of the ten data
 * columns are Java ints stored as INTEGER and written with no null branch, because an int always
 * has a value. Only Title, Description, FolderList and Categories can be saved as NULL.
 * getPrimaryKeyValues gives the _id used to target the row, and getProjectionMap names every
 * column unchanged.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * One row of the ND_HomePage table (home screen pages), one public field per column. As in
 * ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_HomePageData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String FLD__ID = "_id";
	public static final String FLD_HOMEPAGESEQUENCE = "HomePageSequence";
	public static final String FLD_PAGETYPE = "PageType";
	public static final String FLD_TITLE = "Title";
	public static final String FLD_DESCRIPTION = "Description";
	public static final String FLD_FOLDERLIST = "FolderList";
	public static final String FLD_CATEGORIES = "Categories";
	public static final String FLD_FILTERCODE = "FilterCode";
	public static final String FLD_SORTCODE = "SortCode";
	public static final String FLD_MAXCOUNT = "MaxCount";
	public static final String FLD_FLAGS = "Flags";

	public int _id;
	/**
	 * Plain int columns: a field never set is saved as 0, so a stored 0 cannot be told apart from
	 * an unset value.
	 */
	public int HomePageSequence;
	public int PageType;
	public String Title;
	public String Description;
	/**
	 * FolderList and Categories are each a single TEXT value; nothing here parses or splits them,
	 * so whatever format callers use is stored exactly as given.
	 */
	public String FolderList;
	public String Categories;
	public int FilterCode;
	public int SortCode;
	public int MaxCount;
	public int Flags;

	public ND_HomePageData() {
		tableName = "ND_HomePage";
		// Order matches getCreationScript, _id first; a new column has to be added here as well as
		// in the script.
		columnNames = new String[] { FLD__ID, FLD_HOMEPAGESEQUENCE, FLD_PAGETYPE, FLD_TITLE, FLD_DESCRIPTION, FLD_FOLDERLIST, FLD_CATEGORIES, FLD_FILTERCODE, FLD_SORTCODE, FLD_MAXCOUNT, FLD_FLAGS };
	}

	public static String getCreationScript() {
		// No IF NOT EXISTS, so running it on a database that already has ND_HomePage fails.
		return "CREATE TABLE ND_HomePage (_id INTEGER PRIMARY KEY AUTOINCREMENT,HomePageSequence INTEGER,PageType INTEGER,Title TEXT,Description TEXT,FolderList TEXT,Categories TEXT,FilterCode INTEGER,SortCode INTEGER,MaxCount INTEGER,Flags INTEGER);";
	}

	@Override
	public DBBase newInstance() { return new ND_HomePageData(); }

	@Override
	protected Integer getItemCode() {
		// Fixed code for this class, distinct from the 60, 68 and 40 returned by the other classes
		// shown.
		return 63;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// Each column is found by name and skipped when the cursor lacks it; exceptions are
		// swallowed per column, so a partial or faulty cursor leaves the affected fields
		// unchanged, and the method still returns true.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_HOMEPAGESEQUENCE); if (ndx!=-1) { HomePageSequence=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PAGETYPE); if (ndx!=-1) { PageType=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TITLE); if (ndx!=-1) { Title=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DESCRIPTION); if (ndx!=-1) { Description=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERLIST); if (ndx!=-1) { FolderList=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATEGORIES); if (ndx!=-1) { Categories=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FILTERCODE); if (ndx!=-1) { FilterCode=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SORTCODE); if (ndx!=-1) { SortCode=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXCOUNT); if (ndx!=-1) { MaxCount=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FLAGS); if (ndx!=-1) { Flags=curs.getInt(ndx); }} catch (Exception e) {};
		return true;
	}

	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		// Ints are put directly with no null case; _id is omitted, so the key column is never
		// written from this map and SQLite assigns it on insert.
		cv.put(FLD_HOMEPAGESEQUENCE,HomePageSequence);
		cv.put(FLD_PAGETYPE,PageType);
		// Null Strings use putNull, so saving clears an old value rather than leaving the column
		// out.
		if (Title != null) { cv.put(FLD_TITLE,Title); } else { cv.putNull(FLD_TITLE); };
		if (Description != null) { cv.put(FLD_DESCRIPTION,Description); } else { cv.putNull(FLD_DESCRIPTION); };
		if (FolderList != null) { cv.put(FLD_FOLDERLIST,FolderList); } else { cv.putNull(FLD_FOLDERLIST); };
		if (Categories != null) { cv.put(FLD_CATEGORIES,Categories); } else { cv.putNull(FLD_CATEGORIES); };
		cv.put(FLD_FILTERCODE,FilterCode);
		cv.put(FLD_SORTCODE,SortCode);
		cv.put(FLD_MAXCOUNT,MaxCount);
		cv.put(FLD_FLAGS,Flags);
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key travels as its decimal string, for example _id 7 becomes "7"; an unsaved row
		// gives "0".
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Every column maps to its own name, so there are the same eleven entries as columnNames.
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_HOMEPAGESEQUENCE,FLD_HOMEPAGESEQUENCE);
		map.put(FLD_PAGETYPE,FLD_PAGETYPE);
		map.put(FLD_TITLE,FLD_TITLE);
		map.put(FLD_DESCRIPTION,FLD_DESCRIPTION);
		map.put(FLD_FOLDERLIST,FLD_FOLDERLIST);
		map.put(FLD_CATEGORIES,FLD_CATEGORIES);
		map.put(FLD_FILTERCODE,FLD_FILTERCODE);
		map.put(FLD_SORTCODE,FLD_SORTCODE);
		map.put(FLD_MAXCOUNT,FLD_MAXCOUNT);
		map.put(FLD_FLAGS,FLD_FLAGS);
		return map;
	}
}
