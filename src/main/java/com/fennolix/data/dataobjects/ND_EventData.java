/*
 * Carries one calendar event between an ND_Event row and public fields, in both directions.
 * loadFromRow fills the fields from a cursor by column name, one column at a time.
 * saveRowContentMap builds ContentValues from every column except _id, getPrimaryKeyValues names
 * the row by _id, and getProjectionMap lists every column under its own name. Times are Java Dates
 * kept as epoch milliseconds, flags as integers, and everything else as TEXT or INTEGER as
 * getCreationScript declares. The methods share only the public fields and need no particular call
 * order.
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
 * One row of the ND_Event table (calendar events), one public field per column. As in
 * ND_AccountData, each column appears in the FLD_ constant, columnNames, getCreationScript,
 * loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_EventData extends DBBase implements Serializable
{
	/**
	 * Kept at 1 so serialized objects stay readable after compatible field changes; fields absent
	 * from a stream take their default values.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * These constants are the exact SQL column names used for cursor lookups, ContentValues keys,
	 * columnNames and the projection map. getCreationScript spells the same names out as literals,
	 * so a rename must be made there by hand as well.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_ATTENDEES = "Attendees";
	public static final String FLD_BODY = "Body";
	public static final String FLD_BODYABSTRACT = "BodyAbstract";
	public static final String FLD_CATIDS = "CatIDs";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_ENDDATETIME = "EndDateTime";
	public static final String FLD_ERRORMESSAGE = "ErrorMessage";
	public static final String FLD_EVENTCHANGEKEY = "EventChangeKey";
	public static final String FLD_EVENTID = "EventID";
	public static final String FLD_EXCEPTIONENDTIME = "ExceptionEndTime";
	public static final String FLD_EXCEPTIONSTARTTIME = "ExceptionStartTime";
	public static final String FLD_EXPANSIONSEQUENCENUMBER = "ExpansionSequenceNumber";
	public static final String FLD_FBSTATUS = "FBStatus";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_ISALLDAY = "IsAllDay";
	public static final String FLD_ISFULLYEXPANDED = "IsFullyExpanded";
	public static final String FLD_ISORGANIZER = "IsOrganizer";
	public static final String FLD_ISRECURRENCE = "IsRecurrence";
	public static final String FLD_ISUTC = "IsUTC";
	public static final String FLD_LASTEXPANSIONTIME = "LastExpansionTime";
	public static final String FLD_LOCATION = "Location";
	public static final String FLD_MEETINGSTATUS = "MeetingStatus";
	public static final String FLD_MEETINGTIMEZONENAME = "MeetingTimezoneName";
	public static final String FLD_OPERATION = "Operation";
	public static final String FLD_OPTIONALS = "Optionals";
	public static final String FLD_ORGANIZERS = "Organizers";
	public static final String FLD_ORIGINALEVENTCHANGEKEY = "OriginalEventChangeKey";
	public static final String FLD_ORIGINALEVENTID = "OriginalEventID";
	public static final String FLD_PARENTIDIFEXCEPTION = "ParentIDIfException";
	public static final String FLD_PRIVACY = "Privacy";
	public static final String FLD_RECDAYOFMONTH = "RecDayOfMonth";
	public static final String FLD_RECDAYOFWEEK = "RecDayOfWeek";
	public static final String FLD_RECINTERVAL = "RecInterval";
	public static final String FLD_RECMONTHOFYEAR = "RecMonthOfYear";
	public static final String FLD_RECOCCURRENCES = "RecOccurrences";
	public static final String FLD_RECTYPE = "RecType";
	public static final String FLD_RECUNTIL = "RecUntil";
	public static final String FLD_RECWEEKOFMONTH = "RecWeekOfMonth";
	public static final String FLD_RECURRENCEPARENT = "RecurrenceParent";
	public static final String FLD_REMINDERAT = "ReminderAt";
	public static final String FLD_REMINDERMINUTES = "ReminderMinutes";
	public static final String FLD_REMINDERSTATUS = "ReminderStatus";
	public static final String FLD_REMINDERTYPE = "ReminderType";
	public static final String FLD_RESOURCES = "Resources";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_STARTDATETIME = "StartDateTime";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_SUBJECT = "Subject";
	public static final String FLD_TZBIAS = "TZBias";
	public static final String FLD_TZBIASDST = "TZBiasDST";
	public static final String FLD_TZBIASSTD = "TZBiasStd";
	public static final String FLD_TZDSTSTART = "TZDSTStart";
	public static final String FLD_TZSTDSTART = "TZStdStart";
	public static final String FLD_UID = "UID";

	/**
	 * The row key assigned by AUTOINCREMENT. saveRowContentMap never writes it, so it gets a value
	 * only from loadFromRow or a direct assignment.
	 */
	public int _id;
	/**
	 * String fields map to TEXT columns, and a null field is written as an explicit NULL.
	 */
	public String AccountID;
	public String Attendees;
	public String Body;
	public String BodyAbstract;
	public String CatIDs;
	/**
	 * The int and boolean fields are primitives read without an isNull check, so they cannot hold
	 * a missing value; a new object starts them at 0 or false.
	 */
	public int Direction;
	/**
	 * Every Date field maps to an INTEGER column of epoch milliseconds, and a null Date is written
	 * as NULL and loaded back as null.
	 */
	public Date EndDateTime;
	public String ErrorMessage;
	public String EventChangeKey;
	public String EventID;
	public Date ExceptionEndTime;
	public Date ExceptionStartTime;
	public int ExpansionSequenceNumber;
	public int FBStatus;
	public String FolderID;
	public boolean IsAllDay;
	/**
	 * Unlike the other Is columns this one stays an int, so any stored integer round-trips
	 * unchanged instead of collapsing to true or false.
	 */
	public int IsFullyExpanded;
	public boolean IsOrganizer;
	public boolean IsRecurrence;
	public boolean IsUTC;
	public Date LastExpansionTime;
	public String Location;
	public String MeetingStatus;
	public String MeetingTimezoneName;
	public int Operation;
	public String Optionals;
	public String Organizers;
	public String OriginalEventChangeKey;
	public String OriginalEventID;
	public String ParentIDIfException;
	public int Privacy;
	public int RecDayOfMonth;
	public int RecDayOfWeek;
	public int RecInterval;
	public int RecMonthOfYear;
	public int RecOccurrences;
	public int RecType;
	public Date RecUntil;
	public int RecWeekOfMonth;
	public String RecurrenceParent;
	public Date ReminderAt;
	public int ReminderMinutes;
	public int ReminderStatus;
	public int ReminderType;
	public String Resources;
	public int RetryCount;
	public Date StartDateTime;
	public int Status;
	public String Subject;
	/**
	 * TZBias, TZBiasDST and TZBiasStd are plain INTEGER columns, and TZDSTStart and TZStdStart are
	 * TEXT. This class stores them exactly as given and does not convert between them.
	 */
	public int TZBias;
	public int TZBiasDST;
	public int TZBiasStd;
	public String TZDSTStart;
	public String TZStdStart;
	public String UID;

	/**
	 * Sets the table name and the column list used by the inherited DBBase code. The list holds
	 * all 56 columns in the same order as getCreationScript.
	 */
	public ND_EventData() {
		tableName = "ND_Event";
		columnNames = new String[] { FLD__ID, FLD_ACCOUNTID, FLD_ATTENDEES, FLD_BODY, FLD_BODYABSTRACT, FLD_CATIDS, FLD_DIRECTION, FLD_ENDDATETIME, FLD_ERRORMESSAGE, FLD_EVENTCHANGEKEY, FLD_EVENTID, FLD_EXCEPTIONENDTIME, FLD_EXCEPTIONSTARTTIME, FLD_EXPANSIONSEQUENCENUMBER, FLD_FBSTATUS, FLD_FOLDERID, FLD_ISALLDAY, FLD_ISFULLYEXPANDED, FLD_ISORGANIZER, FLD_ISRECURRENCE, FLD_ISUTC, FLD_LASTEXPANSIONTIME, FLD_LOCATION, FLD_MEETINGSTATUS, FLD_MEETINGTIMEZONENAME, FLD_OPERATION, FLD_OPTIONALS, FLD_ORGANIZERS, FLD_ORIGINALEVENTCHANGEKEY, FLD_ORIGINALEVENTID, FLD_PARENTIDIFEXCEPTION, FLD_PRIVACY, FLD_RECDAYOFMONTH, FLD_RECDAYOFWEEK, FLD_RECINTERVAL, FLD_RECMONTHOFYEAR, FLD_RECOCCURRENCES, FLD_RECTYPE, FLD_RECUNTIL, FLD_RECWEEKOFMONTH, FLD_RECURRENCEPARENT, FLD_REMINDERAT, FLD_REMINDERMINUTES, FLD_REMINDERSTATUS, FLD_REMINDERTYPE, FLD_RESOURCES, FLD_RETRYCOUNT, FLD_STARTDATETIME, FLD_STATUS, FLD_SUBJECT, FLD_TZBIAS, FLD_TZBIASDST, FLD_TZBIASSTD, FLD_TZDSTSTART, FLD_TZSTDSTART, FLD_UID };
	}

	/**
	 * Returns a fixed CREATE TABLE statement rather than building it from the constants. Dates and
	 * flags are declared INTEGER, and _id is an AUTOINCREMENT primary key.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_Event (_id INTEGER PRIMARY KEY AUTOINCREMENT,AccountID TEXT,Attendees TEXT,Body TEXT,BodyAbstract TEXT,CatIDs TEXT,Direction INTEGER,EndDateTime INTEGER,ErrorMessage TEXT,EventChangeKey TEXT,EventID TEXT,ExceptionEndTime INTEGER,ExceptionStartTime INTEGER,ExpansionSequenceNumber INTEGER,FBStatus INTEGER,FolderID TEXT,IsAllDay INTEGER,IsFullyExpanded INTEGER,IsOrganizer INTEGER,IsRecurrence INTEGER,IsUTC INTEGER,LastExpansionTime INTEGER,Location TEXT,MeetingStatus TEXT,MeetingTimezoneName TEXT,Operation INTEGER,Optionals TEXT,Organizers TEXT,OriginalEventChangeKey TEXT,OriginalEventID TEXT,ParentIDIfException TEXT,Privacy INTEGER,RecDayOfMonth INTEGER,RecDayOfWeek INTEGER,RecInterval INTEGER,RecMonthOfYear INTEGER,RecOccurrences INTEGER,RecType INTEGER,RecUntil INTEGER,RecWeekOfMonth INTEGER,RecurrenceParent TEXT,ReminderAt INTEGER,ReminderMinutes INTEGER,ReminderStatus INTEGER,ReminderType INTEGER,Resources TEXT,RetryCount INTEGER,StartDateTime INTEGER,Status INTEGER,Subject TEXT,TZBias INTEGER,TZBiasDST INTEGER,TZBiasStd INTEGER,TZDSTStart TEXT,TZStdStart TEXT,UID TEXT);";
	}

	/**
	 * Returns a fresh, empty object of this type with tableName and columnNames already set by the
	 * constructor, so code holding only a DBBase can make new rows of the same kind.
	 */
	@Override
	public DBBase newInstance() { return new ND_EventData(); }

	/**
	 * Returns the fixed code 41 for every instance, which differs from the 46 that ND_EmailKeys
	 * returns.
	 */
	@Override
	protected Integer getItemCode() {
		return 41;
	}

	/**
	 * Reads each column by name, not position, so a cursor holding only some columns in any order
	 * still works. Columns the cursor lacks keep their current field values. The method always
	 * returns true, even if every read failed, because each read swallows its own exception.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// _id is read like any other column. A cursor without it leaves _id as it was, and
		// getPrimaryKeyValues then reports that old value.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACCOUNTID); if (ndx!=-1) { AccountID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ATTENDEES); if (ndx!=-1) { Attendees=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODY); if (ndx!=-1) { Body=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODYABSTRACT); if (ndx!=-1) { BodyAbstract=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATIDS); if (ndx!=-1) { CatIDs=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DIRECTION); if (ndx!=-1) { Direction=curs.getInt(ndx); }} catch (Exception e) {};
		// The isNull test comes first so a NULL end time gives a null Date. A stored 3600000 gives
		// a Date one hour after the epoch.
		try { ndx = curs.getColumnIndex(FLD_ENDDATETIME); if (ndx!=-1) { EndDateTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ERRORMESSAGE); if (ndx!=-1) { ErrorMessage=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EVENTCHANGEKEY); if (ndx!=-1) { EventChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EVENTID); if (ndx!=-1) { EventID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EXCEPTIONENDTIME); if (ndx!=-1) { ExceptionEndTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EXCEPTIONSTARTTIME); if (ndx!=-1) { ExceptionStartTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EXPANSIONSEQUENCENUMBER); if (ndx!=-1) { ExpansionSequenceNumber=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FBSTATUS); if (ndx!=-1) { FBStatus=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		// Boolean columns are true only for a stored 1; a stored 0, -1 or 2 all give false.
		try { ndx = curs.getColumnIndex(FLD_ISALLDAY); if (ndx!=-1) { IsAllDay=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		// This column is read as a raw int and not compared with 1, so a stored 2 stays 2.
		try { ndx = curs.getColumnIndex(FLD_ISFULLYEXPANDED); if (ndx!=-1) { IsFullyExpanded=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISORGANIZER); if (ndx!=-1) { IsOrganizer=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISRECURRENCE); if (ndx!=-1) { IsRecurrence=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISUTC); if (ndx!=-1) { IsUTC=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		// LastExpansionTime follows the same NULL-first rule as the other dates.
		try { ndx = curs.getColumnIndex(FLD_LASTEXPANSIONTIME); if (ndx!=-1) { LastExpansionTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_LOCATION); if (ndx!=-1) { Location=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MEETINGSTATUS); if (ndx!=-1) { MeetingStatus=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MEETINGTIMEZONENAME); if (ndx!=-1) { MeetingTimezoneName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERATION); if (ndx!=-1) { Operation=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPTIONALS); if (ndx!=-1) { Optionals=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORGANIZERS); if (ndx!=-1) { Organizers=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALEVENTCHANGEKEY); if (ndx!=-1) { OriginalEventChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALEVENTID); if (ndx!=-1) { OriginalEventID=curs.getString(ndx); }} catch (Exception e) {};
		// ParentIDIfException, like RecurrenceParent and OriginalEventID, is read as a plain
		// string, and nothing here resolves it to another row.
		try { ndx = curs.getColumnIndex(FLD_PARENTIDIFEXCEPTION); if (ndx!=-1) { ParentIDIfException=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PRIVACY); if (ndx!=-1) { Privacy=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECDAYOFMONTH); if (ndx!=-1) { RecDayOfMonth=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECDAYOFWEEK); if (ndx!=-1) { RecDayOfWeek=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECINTERVAL); if (ndx!=-1) { RecInterval=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECMONTHOFYEAR); if (ndx!=-1) { RecMonthOfYear=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECOCCURRENCES); if (ndx!=-1) { RecOccurrences=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECTYPE); if (ndx!=-1) { RecType=curs.getInt(ndx); }} catch (Exception e) {};
		// A NULL RecUntil loads as a null Date, so code reading the field must handle null.
		try { ndx = curs.getColumnIndex(FLD_RECUNTIL); if (ndx!=-1) { RecUntil=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECWEEKOFMONTH); if (ndx!=-1) { RecWeekOfMonth=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECURRENCEPARENT); if (ndx!=-1) { RecurrenceParent=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REMINDERAT); if (ndx!=-1) { ReminderAt=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REMINDERMINUTES); if (ndx!=-1) { ReminderMinutes=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REMINDERSTATUS); if (ndx!=-1) { ReminderStatus=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REMINDERTYPE); if (ndx!=-1) { ReminderType=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RESOURCES); if (ndx!=-1) { Resources=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RETRYCOUNT); if (ndx!=-1) { RetryCount=curs.getInt(ndx); }} catch (Exception e) {};
		// Start and end times load independently; nothing here checks that StartDateTime comes
		// before EndDateTime.
		try { ndx = curs.getColumnIndex(FLD_STARTDATETIME); if (ndx!=-1) { StartDateTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STATUS); if (ndx!=-1) { Status=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SUBJECT); if (ndx!=-1) { Subject=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TZBIAS); if (ndx!=-1) { TZBias=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TZBIASDST); if (ndx!=-1) { TZBiasDST=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TZBIASSTD); if (ndx!=-1) { TZBiasStd=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TZDSTSTART); if (ndx!=-1) { TZDSTStart=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TZSTDSTART); if (ndx!=-1) { TZStdStart=curs.getString(ndx); }} catch (Exception e) {};
		// UID is the last column read. A column added to the table needs its own read here, or its
		// field silently keeps its default after every load.
		try { ndx = curs.getColumnIndex(FLD_UID); if (ndx!=-1) { UID=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Builds the values for an insert or update from every column except _id, so AUTOINCREMENT
	 * assigns the key on insert and the map never carries a key.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		// A null reference becomes an explicit NULL rather than a missing key, so writing the map
		// clears that column instead of keeping its old value.
		if (AccountID != null) { cv.put(FLD_ACCOUNTID,AccountID); } else { cv.putNull(FLD_ACCOUNTID); };
		if (Attendees != null) { cv.put(FLD_ATTENDEES,Attendees); } else { cv.putNull(FLD_ATTENDEES); };
		if (Body != null) { cv.put(FLD_BODY,Body); } else { cv.putNull(FLD_BODY); };
		if (BodyAbstract != null) { cv.put(FLD_BODYABSTRACT,BodyAbstract); } else { cv.putNull(FLD_BODYABSTRACT); };
		if (CatIDs != null) { cv.put(FLD_CATIDS,CatIDs); } else { cv.putNull(FLD_CATIDS); };
		// Primitive ints are always written, so a field left at 0 overwrites the stored value with
		// 0.
		cv.put(FLD_DIRECTION,Direction);
		// Dates are written as getTime() milliseconds, the same unit that loadFromRow turns back
		// into a Date.
		if (EndDateTime != null) { cv.put(FLD_ENDDATETIME,EndDateTime.getTime()); } else { cv.putNull(FLD_ENDDATETIME); };
		if (ErrorMessage != null) { cv.put(FLD_ERRORMESSAGE,ErrorMessage); } else { cv.putNull(FLD_ERRORMESSAGE); };
		if (EventChangeKey != null) { cv.put(FLD_EVENTCHANGEKEY,EventChangeKey); } else { cv.putNull(FLD_EVENTCHANGEKEY); };
		if (EventID != null) { cv.put(FLD_EVENTID,EventID); } else { cv.putNull(FLD_EVENTID); };
		if (ExceptionEndTime != null) { cv.put(FLD_EXCEPTIONENDTIME,ExceptionEndTime.getTime()); } else { cv.putNull(FLD_EXCEPTIONENDTIME); };
		if (ExceptionStartTime != null) { cv.put(FLD_EXCEPTIONSTARTTIME,ExceptionStartTime.getTime()); } else { cv.putNull(FLD_EXCEPTIONSTARTTIME); };
		cv.put(FLD_EXPANSIONSEQUENCENUMBER,ExpansionSequenceNumber);
		cv.put(FLD_FBSTATUS,FBStatus);
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		// Booleans go in as Boolean values, and loadFromRow reads them back as true only when the
		// column gives 1.
		cv.put(FLD_ISALLDAY,IsAllDay);
		// IsFullyExpanded is written as its int, keeping values other than 0 and 1.
		cv.put(FLD_ISFULLYEXPANDED,IsFullyExpanded);
		cv.put(FLD_ISORGANIZER,IsOrganizer);
		cv.put(FLD_ISRECURRENCE,IsRecurrence);
		cv.put(FLD_ISUTC,IsUTC);
		if (LastExpansionTime != null) { cv.put(FLD_LASTEXPANSIONTIME,LastExpansionTime.getTime()); } else { cv.putNull(FLD_LASTEXPANSIONTIME); };
		if (Location != null) { cv.put(FLD_LOCATION,Location); } else { cv.putNull(FLD_LOCATION); };
		if (MeetingStatus != null) { cv.put(FLD_MEETINGSTATUS,MeetingStatus); } else { cv.putNull(FLD_MEETINGSTATUS); };
		if (MeetingTimezoneName != null) { cv.put(FLD_MEETINGTIMEZONENAME,MeetingTimezoneName); } else { cv.putNull(FLD_MEETINGTIMEZONENAME); };
		cv.put(FLD_OPERATION,Operation);
		if (Optionals != null) { cv.put(FLD_OPTIONALS,Optionals); } else { cv.putNull(FLD_OPTIONALS); };
		if (Organizers != null) { cv.put(FLD_ORGANIZERS,Organizers); } else { cv.putNull(FLD_ORGANIZERS); };
		if (OriginalEventChangeKey != null) { cv.put(FLD_ORIGINALEVENTCHANGEKEY,OriginalEventChangeKey); } else { cv.putNull(FLD_ORIGINALEVENTCHANGEKEY); };
		if (OriginalEventID != null) { cv.put(FLD_ORIGINALEVENTID,OriginalEventID); } else { cv.putNull(FLD_ORIGINALEVENTID); };
		if (ParentIDIfException != null) { cv.put(FLD_PARENTIDIFEXCEPTION,ParentIDIfException); } else { cv.putNull(FLD_PARENTIDIFEXCEPTION); };
		cv.put(FLD_PRIVACY,Privacy);
		cv.put(FLD_RECDAYOFMONTH,RecDayOfMonth);
		cv.put(FLD_RECDAYOFWEEK,RecDayOfWeek);
		cv.put(FLD_RECINTERVAL,RecInterval);
		cv.put(FLD_RECMONTHOFYEAR,RecMonthOfYear);
		cv.put(FLD_RECOCCURRENCES,RecOccurrences);
		cv.put(FLD_RECTYPE,RecType);
		// A null RecUntil is written as NULL, which loadFromRow reads back as null rather than as
		// a date.
		if (RecUntil != null) { cv.put(FLD_RECUNTIL,RecUntil.getTime()); } else { cv.putNull(FLD_RECUNTIL); };
		cv.put(FLD_RECWEEKOFMONTH,RecWeekOfMonth);
		if (RecurrenceParent != null) { cv.put(FLD_RECURRENCEPARENT,RecurrenceParent); } else { cv.putNull(FLD_RECURRENCEPARENT); };
		if (ReminderAt != null) { cv.put(FLD_REMINDERAT,ReminderAt.getTime()); } else { cv.putNull(FLD_REMINDERAT); };
		cv.put(FLD_REMINDERMINUTES,ReminderMinutes);
		cv.put(FLD_REMINDERSTATUS,ReminderStatus);
		cv.put(FLD_REMINDERTYPE,ReminderType);
		if (Resources != null) { cv.put(FLD_RESOURCES,Resources); } else { cv.putNull(FLD_RESOURCES); };
		cv.put(FLD_RETRYCOUNT,RetryCount);
		if (StartDateTime != null) { cv.put(FLD_STARTDATETIME,StartDateTime.getTime()); } else { cv.putNull(FLD_STARTDATETIME); };
		cv.put(FLD_STATUS,Status);
		if (Subject != null) { cv.put(FLD_SUBJECT,Subject); } else { cv.putNull(FLD_SUBJECT); };
		cv.put(FLD_TZBIAS,TZBias);
		cv.put(FLD_TZBIASDST,TZBiasDST);
		cv.put(FLD_TZBIASSTD,TZBiasStd);
		if (TZDSTStart != null) { cv.put(FLD_TZDSTSTART,TZDSTStart); } else { cv.putNull(FLD_TZDSTSTART); };
		if (TZStdStart != null) { cv.put(FLD_TZSTDSTART,TZStdStart); } else { cv.putNull(FLD_TZSTDSTART); };
		// UID ends the list; every column in getCreationScript except _id has a matching put
		// above.
		if (UID != null) { cv.put(FLD_UID,UID); } else { cv.putNull(FLD_UID); };
		return cv;
	}

	/**
	 * Identifies the row by _id alone, as decimal text. An _id of 512 gives the single entry _id
	 * to "512", and an object never loaded gives "0".
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps all 56 column names to themselves, the same set as columnNames. A new column needs an
	 * entry here, just as it does there.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ACCOUNTID,FLD_ACCOUNTID);
		map.put(FLD_ATTENDEES,FLD_ATTENDEES);
		map.put(FLD_BODY,FLD_BODY);
		map.put(FLD_BODYABSTRACT,FLD_BODYABSTRACT);
		map.put(FLD_CATIDS,FLD_CATIDS);
		map.put(FLD_DIRECTION,FLD_DIRECTION);
		map.put(FLD_ENDDATETIME,FLD_ENDDATETIME);
		map.put(FLD_ERRORMESSAGE,FLD_ERRORMESSAGE);
		map.put(FLD_EVENTCHANGEKEY,FLD_EVENTCHANGEKEY);
		map.put(FLD_EVENTID,FLD_EVENTID);
		map.put(FLD_EXCEPTIONENDTIME,FLD_EXCEPTIONENDTIME);
		map.put(FLD_EXCEPTIONSTARTTIME,FLD_EXCEPTIONSTARTTIME);
		map.put(FLD_EXPANSIONSEQUENCENUMBER,FLD_EXPANSIONSEQUENCENUMBER);
		map.put(FLD_FBSTATUS,FLD_FBSTATUS);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_ISALLDAY,FLD_ISALLDAY);
		map.put(FLD_ISFULLYEXPANDED,FLD_ISFULLYEXPANDED);
		map.put(FLD_ISORGANIZER,FLD_ISORGANIZER);
		map.put(FLD_ISRECURRENCE,FLD_ISRECURRENCE);
		map.put(FLD_ISUTC,FLD_ISUTC);
		map.put(FLD_LASTEXPANSIONTIME,FLD_LASTEXPANSIONTIME);
		map.put(FLD_LOCATION,FLD_LOCATION);
		map.put(FLD_MEETINGSTATUS,FLD_MEETINGSTATUS);
		map.put(FLD_MEETINGTIMEZONENAME,FLD_MEETINGTIMEZONENAME);
		map.put(FLD_OPERATION,FLD_OPERATION);
		map.put(FLD_OPTIONALS,FLD_OPTIONALS);
		map.put(FLD_ORGANIZERS,FLD_ORGANIZERS);
		map.put(FLD_ORIGINALEVENTCHANGEKEY,FLD_ORIGINALEVENTCHANGEKEY);
		map.put(FLD_ORIGINALEVENTID,FLD_ORIGINALEVENTID);
		map.put(FLD_PARENTIDIFEXCEPTION,FLD_PARENTIDIFEXCEPTION);
		map.put(FLD_PRIVACY,FLD_PRIVACY);
		map.put(FLD_RECDAYOFMONTH,FLD_RECDAYOFMONTH);
		map.put(FLD_RECDAYOFWEEK,FLD_RECDAYOFWEEK);
		map.put(FLD_RECINTERVAL,FLD_RECINTERVAL);
		map.put(FLD_RECMONTHOFYEAR,FLD_RECMONTHOFYEAR);
		map.put(FLD_RECOCCURRENCES,FLD_RECOCCURRENCES);
		map.put(FLD_RECTYPE,FLD_RECTYPE);
		map.put(FLD_RECUNTIL,FLD_RECUNTIL);
		map.put(FLD_RECWEEKOFMONTH,FLD_RECWEEKOFMONTH);
		map.put(FLD_RECURRENCEPARENT,FLD_RECURRENCEPARENT);
		map.put(FLD_REMINDERAT,FLD_REMINDERAT);
		map.put(FLD_REMINDERMINUTES,FLD_REMINDERMINUTES);
		map.put(FLD_REMINDERSTATUS,FLD_REMINDERSTATUS);
		map.put(FLD_REMINDERTYPE,FLD_REMINDERTYPE);
		map.put(FLD_RESOURCES,FLD_RESOURCES);
		map.put(FLD_RETRYCOUNT,FLD_RETRYCOUNT);
		map.put(FLD_STARTDATETIME,FLD_STARTDATETIME);
		map.put(FLD_STATUS,FLD_STATUS);
		map.put(FLD_SUBJECT,FLD_SUBJECT);
		map.put(FLD_TZBIAS,FLD_TZBIAS);
		map.put(FLD_TZBIASDST,FLD_TZBIASDST);
		map.put(FLD_TZBIASSTD,FLD_TZBIASSTD);
		map.put(FLD_TZDSTSTART,FLD_TZDSTSTART);
		map.put(FLD_TZSTDSTART,FLD_TZSTDSTART);
		map.put(FLD_UID,FLD_UID);
		return map;
	}
}
