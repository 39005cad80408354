/*
 * Maps one task row between an SQLite cursor, the public fields of this class and the
 * ContentValues used for writing, so that the generic code in DBBase can read, insert and update
 * tasks without knowing their columns. The constructor supplies tableName and columnNames,
 * loadFromRow copies cursor columns into fields, and saveRowContentMap turns the fields back into
 * column values. getPrimaryKeyValues hands DBBase.save the _id that decides between update and
 * insert. Dates travel as millisecond INTEGER values and the one boolean as 1 or 0, and the table
 * from getCreationScript has to exist before DBBase queries it.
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
 * One row of the ND_TaskData table (tasks), one public field per column. As in ND_AccountData,
 * each column appears in the FLD_ constant, columnNames, getCreationScript, loadFromRow,
 * saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_TaskData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Each string equals the name of its field, and is used as the SQL column name and as the key
	 * in ContentValues and in the projection map, so renaming one means renaming the other.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_BODY = "Body";
	public static final String FLD_BODYABSTRACT = "BodyAbstract";
	public static final String FLD_BODYFORMAT = "BodyFormat";
	public static final String FLD_CATIDS = "CatIDs";
	public static final String FLD_COMPLETEPERCENT = "CompletePercent";
	public static final String FLD_COMPLETEDDATE = "CompletedDate";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_DUEDATE = "DueDate";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_IMPORTANCE = "Importance";
	public static final String FLD_ISCOMPLETE = "IsComplete";
	public static final String FLD_OPERATION = "Operation";
	public static final String FLD_ORIGINALTASKCHANGEKEY = "OriginalTaskChangeKey";
	public static final String FLD_ORIGINALTASKID = "OriginalTaskID";
	public static final String FLD_PRIMARYCATEGORY = "PrimaryCategory";
	public static final String FLD_RECURRENCEDAYOFMONTH = "RecurrenceDayOfMonth";
	public static final String FLD_RECURRENCEDAYOFWEEK = "RecurrenceDayOfWeek";
	public static final String FLD_RECURRENCEDEADOCCUR = "RecurrenceDeadOccur";
	public static final String FLD_RECURRENCEINTERVAL = "RecurrenceInterval";
	public static final String FLD_RECURRENCEMONTHOFYEAR = "RecurrenceMonthOfYear";
	public static final String FLD_RECURRENCEOCURRENCES = "RecurrenceOcurrences";
	public static final String FLD_RECURRENCEREGENERATE = "RecurrenceRegenerate";
	public static final String FLD_RECURRENCESTART = "RecurrenceStart";
	public static final String FLD_RECURRENCETYPE = "RecurrenceType";
	public static final String FLD_RECURRENCEUNTIL = "RecurrenceUntil";
	public static final String FLD_RECURRENCEWEEKOFMONTH = "RecurrenceWeekOfMonth";
	public static final String FLD_REMINDERAT = "ReminderAt";
	public static final String FLD_REMINDERSTATUS = "ReminderStatus";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_SENSITIVITY = "Sensitivity";
	public static final String FLD_SORTORDER = "SortOrder";
	public static final String FLD_STARTDATE = "StartDate";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_SUBJECT = "Subject";
	public static final String FLD_TASKCHANGEKEY = "TaskChangeKey";
	public static final String FLD_TASKID = "TaskID";

	/**
	 * Zero on a new object; DBBase.save treats zero or less as not yet stored, inserts, and then
	 * writes the new row id back here by reflection, which is why this field is public, an int and
	 * named exactly _id.
	 */
	public int _id;
	public String Body;
	public String BodyAbstract;
	public String BodyFormat;
	public String CatIDs;
	public int CompletePercent;
	/**
	 * Date fields hold null for no date; a set date is stored as Date.getTime() in an INTEGER
	 * column, so a Date with getTime() 1500 is written as 1500 and read back as new Date(1500),
	 * the same instant.
	 */
	public Date CompletedDate;
	public int Direction;
	public Date DueDate;
	public String FolderID;
	public int Importance;
	public boolean IsComplete;
	public int Operation;
	public String OriginalTaskChangeKey;
	public String OriginalTaskID;
	public String PrimaryCategory;
	public int RecurrenceDayOfMonth;
	public int RecurrenceDayOfWeek;
	public int RecurrenceDeadOccur;
	public int RecurrenceInterval;
	public int RecurrenceMonthOfYear;
	public int RecurrenceOcurrences;
	public int RecurrenceRegenerate;
	public Date RecurrenceStart;
	public int RecurrenceType;
	public Date RecurrenceUntil;
	public int RecurrenceWeekOfMonth;
	public Date ReminderAt;
	public int ReminderStatus;
	public int RetryCount;
	public int Sensitivity;
	public String SortOrder;
	public Date StartDate;
	public int Status;
	public String Subject;
	public String TaskChangeKey;
	public String TaskID;

	/**
	 * DBBase reads tableName and columnNames from each instance, so every object, including each
	 * one made by newInstance, sets its own here.
	 */
	public ND_TaskData() {
		// Must equal the table name in getCreationScript, since DBBase builds every query, insert,
		// update and delete from this value.
		tableName = "ND_TaskData";
		// The 37 columns in the same order as the FLD_ constants and the CREATE TABLE statement,
		// with _id first.
		columnNames = new String[] { FLD__ID, FLD_BODY, FLD_BODYABSTRACT, FLD_BODYFORMAT, FLD_CATIDS, FLD_COMPLETEPERCENT, FLD_COMPLETEDDATE, FLD_DIRECTION, FLD_DUEDATE, FLD_FOLDERID, FLD_IMPORTANCE, FLD_ISCOMPLETE, FLD_OPERATION, FLD_ORIGINALTASKCHANGEKEY, FLD_ORIGINALTASKID, FLD_PRIMARYCATEGORY, FLD_RECURRENCEDAYOFMONTH, FLD_RECURRENCEDAYOFWEEK, FLD_RECURRENCEDEADOCCUR, FLD_RECURRENCEINTERVAL, FLD_RECURRENCEMONTHOFYEAR, FLD_RECURRENCEOCURRENCES, FLD_RECURRENCEREGENERATE, FLD_RECURRENCESTART, FLD_RECURRENCETYPE, FLD_RECURRENCEUNTIL, FLD_RECURRENCEWEEKOFMONTH, FLD_REMINDERAT, FLD_REMINDERSTATUS, FLD_RETRYCOUNT, FLD_SENSITIVITY, FLD_SORTORDER, FLD_STARTDATE, FLD_STATUS, FLD_SUBJECT, FLD_TASKCHANGEKEY, FLD_TASKID };
	}

	/**
	 * Static because the table has to be created before any row object is used.
	 */
	public static String getCreationScript() {
		// With INTEGER PRIMARY KEY AUTOINCREMENT SQLite assigns a rising id on insert and never
		// reuses the id of a deleted row; every Date column and IsComplete are INTEGER, matching
		// the values saveRowContentMap writes.
		return "CREATE TABLE ND_TaskData (_id INTEGER PRIMARY KEY AUTOINCREMENT,Body TEXT,BodyAbstract TEXT,BodyFormat TEXT,CatIDs TEXT,CompletePercent INTEGER,CompletedDate INTEGER,Direction INTEGER,DueDate INTEGER,FolderID TEXT,Importance INTEGER,IsComplete INTEGER,Operation INTEGER,OriginalTaskChangeKey TEXT,OriginalTaskID TEXT,PrimaryCategory TEXT,RecurrenceDayOfMonth INTEGER,RecurrenceDayOfWeek INTEGER,RecurrenceDeadOccur INTEGER,RecurrenceInterval INTEGER,RecurrenceMonthOfYear INTEGER,RecurrenceOcurrences INTEGER,RecurrenceRegenerate INTEGER,RecurrenceStart INTEGER,RecurrenceType INTEGER,RecurrenceUntil INTEGER,RecurrenceWeekOfMonth INTEGER,ReminderAt INTEGER,ReminderStatus INTEGER,RetryCount INTEGER,Sensitivity INTEGER,SortOrder TEXT,StartDate INTEGER,Status INTEGER,Subject TEXT,TaskChangeKey TEXT,TaskID TEXT);";
	}

	/**
	 * DBBase.loadWhere calls this once per cursor row, so each loaded task is a separate object.
	 */
	@Override
	public DBBase newInstance() { return new ND_TaskData(); }

	@Override
	protected Integer getItemCode() {
		return 42;
	}

	/**
	 * Copies each column the cursor carries into its field. A column left out of the query, for
	 * which getColumnIndex gives -1, leaves the field as it was, so on a fresh instance from
	 * loadWhere it stays 0, false or null. Each column has its own try, so a read that throws
	 * skips only that field and the rest still load.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		// Reused for each column's position within the cursor.
		int ndx;
		// The key SQLite assigned, which a later save passes to update.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODY); if (ndx!=-1) { Body=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODYABSTRACT); if (ndx!=-1) { BodyAbstract=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODYFORMAT); if (ndx!=-1) { BodyFormat=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATIDS); if (ndx!=-1) { CatIDs=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_COMPLETEPERCENT); if (ndx!=-1) { CompletePercent=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_COMPLETEDDATE); if (ndx!=-1) { CompletedDate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DIRECTION); if (ndx!=-1) { Direction=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DUEDATE); if (ndx!=-1) { DueDate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IMPORTANCE); if (ndx!=-1) { Importance=curs.getInt(ndx); }} catch (Exception e) {};
		// Only exactly 1 reads as true; 0, 2 or -1 all read as false.
		try { ndx = curs.getColumnIndex(FLD_ISCOMPLETE); if (ndx!=-1) { IsComplete=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERATION); if (ndx!=-1) { Operation=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALTASKCHANGEKEY); if (ndx!=-1) { OriginalTaskChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALTASKID); if (ndx!=-1) { OriginalTaskID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PRIMARYCATEGORY); if (ndx!=-1) { PrimaryCategory=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEDAYOFMONTH); if (ndx!=-1) { RecurrenceDayOfMonth=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEDAYOFWEEK); if (ndx!=-1) { RecurrenceDayOfWeek=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEDEADOCCUR); if (ndx!=-1) { RecurrenceDeadOccur=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEINTERVAL); if (ndx!=-1) { RecurrenceInterval=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEMONTHOFYEAR); if (ndx!=-1) { RecurrenceMonthOfYear=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEOCURRENCES); if (ndx!=-1) { RecurrenceOcurrences=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEREGENERATE); if (ndx!=-1) { RecurrenceRegenerate=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCESTART); if (ndx!=-1) { RecurrenceStart=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCETYPE); if (ndx!=-1) { RecurrenceType=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEUNTIL); if (ndx!=-1) { RecurrenceUntil=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEWEEKOFMONTH); if (ndx!=-1) { RecurrenceWeekOfMonth=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REMINDERAT); if (ndx!=-1) { ReminderAt=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REMINDERSTATUS); if (ndx!=-1) { ReminderStatus=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RETRYCOUNT); if (ndx!=-1) { RetryCount=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SENSITIVITY); if (ndx!=-1) { Sensitivity=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SORTORDER); if (ndx!=-1) { SortOrder=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STARTDATE); if (ndx!=-1) { StartDate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STATUS); if (ndx!=-1) { Status=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SUBJECT); if (ndx!=-1) { Subject=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TASKCHANGEKEY); if (ndx!=-1) { TaskChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TASKID); if (ndx!=-1) { TaskID=curs.getString(ndx); }} catch (Exception e) {};
		// Returns true whatever happened to individual columns, so the result says nothing about
		// how many fields were filled.
		return true;
	}

	/**
	 * Builds the values DBBase.save passes to both update and insert. _id is left out, so an
	 * update never changes the key and an insert lets SQLite assign it. Every other column is
	 * always present.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		// A null string is written as an explicit NULL rather than left out: saving a task whose
		// Subject was set to null clears the stored Subject instead of keeping the old text.
		if (Body != null) { cv.put(FLD_BODY,Body); } else { cv.putNull(FLD_BODY); };
		if (BodyAbstract != null) { cv.put(FLD_BODYABSTRACT,BodyAbstract); } else { cv.putNull(FLD_BODYABSTRACT); };
		if (BodyFormat != null) { cv.put(FLD_BODYFORMAT,BodyFormat); } else { cv.putNull(FLD_BODYFORMAT); };
		if (CatIDs != null) { cv.put(FLD_CATIDS,CatIDs); } else { cv.putNull(FLD_CATIDS); };
		// int columns are written as they stand, so a value never set is stored as 0.
		cv.put(FLD_COMPLETEPERCENT,CompletePercent);
		if (CompletedDate != null) { cv.put(FLD_COMPLETEDDATE,CompletedDate.getTime()); } else { cv.putNull(FLD_COMPLETEDDATE); };
		cv.put(FLD_DIRECTION,Direction);
		if (DueDate != null) { cv.put(FLD_DUEDATE,DueDate.getTime()); } else { cv.putNull(FLD_DUEDATE); };
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		cv.put(FLD_IMPORTANCE,Importance);
		// ContentValues keeps a Boolean, which SQLite stores as 1 or 0, the number loadFromRow
		// compares against.
		cv.put(FLD_ISCOMPLETE,IsComplete);
		cv.put(FLD_OPERATION,Operation);
		if (OriginalTaskChangeKey != null) { cv.put(FLD_ORIGINALTASKCHANGEKEY,OriginalTaskChangeKey); } else { cv.putNull(FLD_ORIGINALTASKCHANGEKEY); };
		if (OriginalTaskID != null) { cv.put(FLD_ORIGINALTASKID,OriginalTaskID); } else { cv.putNull(FLD_ORIGINALTASKID); };
		if (PrimaryCategory != null) { cv.put(FLD_PRIMARYCATEGORY,PrimaryCategory); } else { cv.putNull(FLD_PRIMARYCATEGORY); };
		cv.put(FLD_RECURRENCEDAYOFMONTH,RecurrenceDayOfMonth);
		cv.put(FLD_RECURRENCEDAYOFWEEK,RecurrenceDayOfWeek);
		cv.put(FLD_RECURRENCEDEADOCCUR,RecurrenceDeadOccur);
		cv.put(FLD_RECURRENCEINTERVAL,RecurrenceInterval);
		cv.put(FLD_RECURRENCEMONTHOFYEAR,RecurrenceMonthOfYear);
		cv.put(FLD_RECURRENCEOCURRENCES,RecurrenceOcurrences);
		cv.put(FLD_RECURRENCEREGENERATE,RecurrenceRegenerate);
		if (RecurrenceStart != null) { cv.put(FLD_RECURRENCESTART,RecurrenceStart.getTime()); } else { cv.putNull(FLD_RECURRENCESTART); };
		cv.put(FLD_RECURRENCETYPE,RecurrenceType);
		if (RecurrenceUntil != null) { cv.put(FLD_RECURRENCEUNTIL,RecurrenceUntil.getTime()); } else { cv.putNull(FLD_RECURRENCEUNTIL); };
		cv.put(FLD_RECURRENCEWEEKOFMONTH,RecurrenceWeekOfMonth);
		if (ReminderAt != null) { cv.put(FLD_REMINDERAT,ReminderAt.getTime()); } else { cv.putNull(FLD_REMINDERAT); };
		cv.put(FLD_REMINDERSTATUS,ReminderStatus);
		cv.put(FLD_RETRYCOUNT,RetryCount);
		cv.put(FLD_SENSITIVITY,Sensitivity);
		if (SortOrder != null) { cv.put(FLD_SORTORDER,SortOrder); } else { cv.putNull(FLD_SORTORDER); };
		if (StartDate != null) { cv.put(FLD_STARTDATE,StartDate.getTime()); } else { cv.putNull(FLD_STARTDATE); };
		cv.put(FLD_STATUS,Status);
		if (Subject != null) { cv.put(FLD_SUBJECT,Subject); } else { cv.putNull(FLD_SUBJECT); };
		if (TaskChangeKey != null) { cv.put(FLD_TASKCHANGEKEY,TaskChangeKey); } else { cv.putNull(FLD_TASKCHANGEKEY); };
		if (TaskID != null) { cv.put(FLD_TASKID,TaskID); } else { cv.putNull(FLD_TASKID); };
		return cv;
	}

	/**
	 * DBBase.save looks up "_id" in this table to choose between update and insert. Example: _id
	 * 12 gives "_id" mapped to "12" and save first tries to update row 12; a new object's _id 0
	 * gives "0", which save treats as not stored and inserts.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// Plain string concatenation, so a negative _id such as -1 yields "-1", which save also
		// treats as a new row.
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Every key maps to itself, one entry per name in columnNames, so a lookup returns the bare
	 * column name unchanged.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_BODY,FLD_BODY);
		map.put(FLD_BODYABSTRACT,FLD_BODYABSTRACT);
		map.put(FLD_BODYFORMAT,FLD_BODYFORMAT);
		map.put(FLD_CATIDS,FLD_CATIDS);
		map.put(FLD_COMPLETEPERCENT,FLD_COMPLETEPERCENT);
		map.put(FLD_COMPLETEDDATE,FLD_COMPLETEDDATE);
		map.put(FLD_DIRECTION,FLD_DIRECTION);
		map.put(FLD_DUEDATE,FLD_DUEDATE);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_IMPORTANCE,FLD_IMPORTANCE);
		map.put(FLD_ISCOMPLETE,FLD_ISCOMPLETE);
		map.put(FLD_OPERATION,FLD_OPERATION);
		map.put(FLD_ORIGINALTASKCHANGEKEY,FLD_ORIGINALTASKCHANGEKEY);
		map.put(FLD_ORIGINALTASKID,FLD_ORIGINALTASKID);
		map.put(FLD_PRIMARYCATEGORY,FLD_PRIMARYCATEGORY);
		map.put(FLD_RECURRENCEDAYOFMONTH,FLD_RECURRENCEDAYOFMONTH);
		map.put(FLD_RECURRENCEDAYOFWEEK,FLD_RECURRENCEDAYOFWEEK);
		map.put(FLD_RECURRENCEDEADOCCUR,FLD_RECURRENCEDEADOCCUR);
		map.put(FLD_RECURRENCEINTERVAL,FLD_RECURRENCEINTERVAL);
		map.put(FLD_RECURRENCEMONTHOFYEAR,FLD_RECURRENCEMONTHOFYEAR);
		map.put(FLD_RECURRENCEOCURRENCES,FLD_RECURRENCEOCURRENCES);
		map.put(FLD_RECURRENCEREGENERATE,FLD_RECURRENCEREGENERATE);
		map.put(FLD_RECURRENCESTART,FLD_RECURRENCESTART);
		map.put(FLD_RECURRENCETYPE,FLD_RECURRENCETYPE);
		map.put(FLD_RECURRENCEUNTIL,FLD_RECURRENCEUNTIL);
		map.put(FLD_RECURRENCEWEEKOFMONTH,FLD_RECURRENCEWEEKOFMONTH);
		map.put(FLD_REMINDERAT,FLD_REMINDERAT);
		map.put(FLD_REMINDERSTATUS,FLD_REMINDERSTATUS);
		map.put(FLD_RETRYCOUNT,FLD_RETRYCOUNT);
		map.put(FLD_SENSITIVITY,FLD_SENSITIVITY);
		map.put(FLD_SORTORDER,FLD_SORTORDER);
		map.put(FLD_STARTDATE,FLD_STARTDATE);
		map.put(FLD_STATUS,FLD_STATUS);
		map.put(FLD_SUBJECT,FLD_SUBJECT);
		map.put(FLD_TASKCHANGEKEY,FLD_TASKCHANGEKEY);
		map.put(FLD_TASKID,FLD_TASKID);
		return map;
	}
}
