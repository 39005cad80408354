/*
 * Carries one contact as public fields and converts it to and from the ND_Contact table.
 * loadFromRow pulls each column out of a cursor by name, saveRowContentMap turns the fields into
 * the values written back, getPrimaryKeyValues identifies the row by _id and getProjectionMap
 * lists the columns a query may select. TEXT columns map to String, INTEGER columns to int, long
 * or Date, and the one BLOB column to byte[]. The two Date fields travel as millisecond counts in
 * INTEGER columns, so they are the only fields converted in both directions.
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
 * One row of the ND_Contact table (contacts), one public field per column. As in ND_AccountData,
 * each column appears in the FLD_ constant, columnNames, getCreationScript, loadFromRow,
 * saveRowContentMap and getProjectionMap. A NULL date column reads back as null.
 */
public class ND_ContactData extends DBBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The constant values are the literal column names that loadFromRow looks up, so each must
	 * match its name in the CREATE TABLE script. Constants, fields, columnNames, the schema and
	 * every method list the columns in one order, sorted with capitals before lower case
	 * (AssistPhone before AssistantName, MPhone before ManagerName, WPhone2 before WebPage), which
	 * lets the lists be compared side by side.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_ACCOUNTNAME = "AccountName";
	public static final String FLD_ALIAS = "Alias";
	public static final String FLD_ASSISTPHONE = "AssistPhone";
	public static final String FLD_ASSISTANTNAME = "AssistantName";
	public static final String FLD_BIRTHDAY = "Birthday";
	public static final String FLD_CARPHONE = "CarPhone";
	public static final String FLD_CATIDS = "CatIDs";
	public static final String FLD_COMPANYMAINPHONE = "CompanyMainPhone";
	public static final String FLD_CONTACTCHANGEKEY = "ContactChangeKey";
	public static final String FLD_CONTACTID = "ContactID";
	public static final String FLD_CUSTOMERID = "CustomerID";
	public static final String FLD_DEPARTMENT = "Department";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_EMAIL1 = "Email1";
	public static final String FLD_EMAIL2 = "Email2";
	public static final String FLD_EMAIL3 = "Email3";
	public static final String FLD_FILEAS = "FileAs";
	public static final String FLD_FIRSTNAME = "FirstName";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_FULLNAME = "FullName";
	public static final String FLD_GOVTID = "GovtID";
	public static final String FLD_HADDRESS = "HAddress";
	public static final String FLD_HFAX = "HFax";
	public static final String FLD_HPHONE = "HPhone";
	public static final String FLD_HPHONE2 = "HPhone2";
	public static final String FLD_IM1 = "IM1";
	public static final String FLD_IM2 = "IM2";
	public static final String FLD_IM3 = "IM3";
	public static final String FLD_LASTNAME = "LastName";
	public static final String FLD_MI = "MI";
	public static final String FLD_MMS = "MMS";
	public static final String FLD_MPHONE = "MPhone";
	public static final String FLD_MANAGERNAME = "ManagerName";
	public static final String FLD_NICKNAME = "NickName";
	public static final String FLD_NOTE = "Note";
	public static final String FLD_OADDRESS = "OAddress";
	public static final String FLD_OFAX = "OFax";
	public static final String FLD_OFFICELOCATION = "OfficeLocation";
	public static final String FLD_OPERATION = "Operation";
	public static final String FLD_ORGANIZATION = "Organization";
	public static final String FLD_ORIGINALCONTACTCHANGEKEY = "OriginalContactChangeKey";
	public static final String FLD_ORIGINALCONTACTID = "OriginalContactID";
	public static final String FLD_PAGER = "Pager";
	public static final String FLD_PHONEBOOKID = "PhoneBookID";
	public static final String FLD_PHOTO = "Photo";
	public static final String FLD_PREFIX = "Prefix";
	public static final String FLD_RADIOPHONE = "RadioPhone";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_SPOUSENAME = "SpouseName";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_SUFFIX = "Suffix";
	public static final String FLD_TEMPFOLDERID = "TempFolderId";
	public static final String FLD_TITLE = "Title";
	public static final String FLD_WADDRESS = "WAddress";
	public static final String FLD_WFAX = "WFax";
	public static final String FLD_WPHONE = "WPhone";
	public static final String FLD_WPHONE2 = "WPhone2";
	public static final String FLD_WEBPAGE = "WebPage";
	public static final String FLD_WEDDINGANNIVERSARY = "WeddingAnniversary";
	public static final String FLD_WEIGHTEDRANK = "WeightedRank";

	/**
	 * Row key read from the AUTOINCREMENT _id column; a new object holds 0 until a value is
	 * assigned or loaded.
	 */
	public int _id;
	/**
	 * String fields are stored verbatim as TEXT: an empty string is saved as an empty string and
	 * only a null reference becomes NULL, so the two stay distinct after a round trip.
	 */
	public String AccountID;
	public String AccountName;
	public String Alias;
	public String AssistPhone;
	public String AssistantName;
	/**
	 * Null when the column is NULL; otherwise stored as Date.getTime() milliseconds, e.g. a Date
	 * 86,400,000 ms past the epoch is saved as 86400000 and read back as new Date(86400000).
	 */
	public Date Birthday;
	public String CarPhone;
	/**
	 * A single TEXT value; any list it holds is neither parsed nor checked here, only saved and
	 * loaded as given.
	 */
	public String CatIDs;
	public String CompanyMainPhone;
	public String ContactChangeKey;
	public String ContactID;
	public String CustomerID;
	public String Department;
	/**
	 * The int fields (Direction, Operation, RetryCount, Status, WeightedRank) cannot hold null, so
	 * saving always writes a number, 0 when never set.
	 */
	public int Direction;
	public String Email1;
	public String Email2;
	public String Email3;
	public String FileAs;
	public String FirstName;
	public String FolderID;
	public String FullName;
	public String GovtID;
	public String HAddress;
	public String HFax;
	public String HPhone;
	public String HPhone2;
	public String IM1;
	public String IM2;
	public String IM3;
	public String LastName;
	public String MI;
	public String MMS;
	public String MPhone;
	public String ManagerName;
	public String NickName;
	public String Note;
	public String OAddress;
	public String OFax;
	public String OfficeLocation;
	public int Operation;
	public String Organization;
	public String OriginalContactChangeKey;
	public String OriginalContactID;
	public String Pager;
	/**
	 * The one long field; it is read with getLong and written as a long, so values beyond the int
	 * range survive a round trip, while the int fields go through getInt.
	 */
	public long PhoneBookID;
	/**
	 * Raw image bytes kept in the BLOB column; a null array is saved as NULL.
	 */
	public byte[] Photo;
	public String Prefix;
	public String RadioPhone;
	public int RetryCount;
	public String SpouseName;
	public int Status;
	public String Suffix;
	public String TempFolderId;
	public String Title;
	public String WAddress;
	public String WFax;
	public String WPhone;
	public String WPhone2;
	public String WebPage;
	/**
	 * Handled like Birthday: NULL maps to null and any other value is milliseconds since the
	 * epoch.
	 */
	public Date WeddingAnniversary;
	public int WeightedRank;

	/**
	 * Sets the table name ND_Contact, which differs from the class name, and lists all 62 columns
	 * in the same order as the CREATE TABLE script, with _id first.
	 */
	public ND_ContactData() {
		tableName = "ND_Contact";
		columnNames = new String[] { FLD__ID, FLD_ACCOUNTID, FLD_ACCOUNTNAME, FLD_ALIAS, FLD_ASSISTPHONE, FLD_ASSISTANTNAME, FLD_BIRTHDAY, FLD_CARPHONE, FLD_CATIDS, FLD_COMPANYMAINPHONE, FLD_CONTACTCHANGEKEY, FLD_CONTACTID, FLD_CUSTOMERID, FLD_DEPARTMENT, FLD_DIRECTION, FLD_EMAIL1, FLD_EMAIL2, FLD_EMAIL3, FLD_FILEAS, FLD_FIRSTNAME, FLD_FOLDERID, FLD_FULLNAME, FLD_GOVTID, FLD_HADDRESS, FLD_HFAX, FLD_HPHONE, FLD_HPHONE2, FLD_IM1, FLD_IM2, FLD_IM3, FLD_LASTNAME, FLD_MI, FLD_MMS, FLD_MPHONE, FLD_MANAGERNAME, FLD_NICKNAME, FLD_NOTE, FLD_OADDRESS, FLD_OFAX, FLD_OFFICELOCATION, FLD_OPERATION, FLD_ORGANIZATION, FLD_ORIGINALCONTACTCHANGEKEY, FLD_ORIGINALCONTACTID, FLD_PAGER, FLD_PHONEBOOKID, FLD_PHOTO, FLD_PREFIX, FLD_RADIOPHONE, FLD_RETRYCOUNT, FLD_SPOUSENAME, FLD_STATUS, FLD_SUFFIX, FLD_TEMPFOLDERID, FLD_TITLE, FLD_WADDRESS, FLD_WFAX, FLD_WPHONE, FLD_WPHONE2, FLD_WEBPAGE, FLD_WEDDINGANNIVERSARY, FLD_WEIGHTEDRANK };
	}

	/**
	 * Declares the two date columns as INTEGER to hold milliseconds, PhoneBookID as INTEGER for
	 * the long and Photo as BLOB, with every other column TEXT or INTEGER to match its Java type;
	 * editing this string does not alter a table that already exists.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_Contact (_id INTEGER PRIMARY KEY AUTOINCREMENT,AccountID TEXT,AccountName TEXT,Alias TEXT,AssistPhone TEXT,AssistantName TEXT,Birthday INTEGER,CarPhone TEXT,CatIDs TEXT,CompanyMainPhone TEXT,ContactChangeKey TEXT,ContactID TEXT,CustomerID TEXT,Department TEXT,Direction INTEGER,Email1 TEXT,Email2 TEXT,Email3 TEXT,FileAs TEXT,FirstName TEXT,FolderID TEXT,FullName TEXT,GovtID TEXT,HAddress TEXT,HFax TEXT,HPhone TEXT,HPhone2 TEXT,IM1 TEXT,IM2 TEXT,IM3 TEXT,LastName TEXT,MI TEXT,MMS TEXT,MPhone TEXT,ManagerName TEXT,NickName TEXT,Note TEXT,OAddress TEXT,OFax TEXT,OfficeLocation TEXT,Operation INTEGER,Organization TEXT,OriginalContactChangeKey TEXT,OriginalContactID TEXT,Pager TEXT,PhoneBookID INTEGER,Photo BLOB,Prefix TEXT,RadioPhone TEXT,RetryCount INTEGER,SpouseName TEXT,Status INTEGER,Suffix TEXT,TempFolderId TEXT,Title TEXT,WAddress TEXT,WFax TEXT,WPhone TEXT,WPhone2 TEXT,WebPage TEXT,WeddingAnniversary INTEGER,WeightedRank INTEGER);";
	}

	/**
	 * Returns a new empty ND_ContactData; a subclass that should come back as its own type
	 * overrides this, as QuickResponse and RMTemplate do for their row classes.
	 */
	@Override
	public DBBase newInstance() { return new ND_ContactData(); }

	/**
	 * Fixed code for contact rows, distinct from the 43, 44 and 45 returned by the other row
	 * classes here.
	 */
	@Override
	protected Integer getItemCode() {
		return 61;
	}

	/**
	 * Copies only the columns the cursor contains: getColumnIndex gives -1 for an absent column
	 * and that field keeps its current value, so reusing one instance for several cursors can
	 * carry values over into fields the query did not select. Each of the 62 reads sits in its own
	 * try, so one failing column does not stop the rest.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// _id is read with getInt, so this class handles keys within the int range.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACCOUNTID); if (ndx!=-1) { AccountID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACCOUNTNAME); if (ndx!=-1) { AccountName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALIAS); if (ndx!=-1) { Alias=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ASSISTPHONE); if (ndx!=-1) { AssistPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ASSISTANTNAME); if (ndx!=-1) { AssistantName=curs.getString(ndx); }} catch (Exception e) {};
		// The isNull check keeps a NULL column as a null Date instead of turning whatever getLong
		// yields for NULL into a date.
		try { ndx = curs.getColumnIndex(FLD_BIRTHDAY); if (ndx!=-1) { Birthday=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CARPHONE); if (ndx!=-1) { CarPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATIDS); if (ndx!=-1) { CatIDs=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_COMPANYMAINPHONE); if (ndx!=-1) { CompanyMainPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CONTACTCHANGEKEY); if (ndx!=-1) { ContactChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CONTACTID); if (ndx!=-1) { ContactID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CUSTOMERID); if (ndx!=-1) { CustomerID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DEPARTMENT); if (ndx!=-1) { Department=curs.getString(ndx); }} catch (Exception e) {};
		// int columns use getInt with no null check, unlike the two dates, so a NULL here yields
		// whatever the cursor returns for getInt.
		try { ndx = curs.getColumnIndex(FLD_DIRECTION); if (ndx!=-1) { Direction=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EMAIL1); if (ndx!=-1) { Email1=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EMAIL2); if (ndx!=-1) { Email2=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EMAIL3); if (ndx!=-1) { Email3=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FILEAS); if (ndx!=-1) { FileAs=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FIRSTNAME); if (ndx!=-1) { FirstName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FULLNAME); if (ndx!=-1) { FullName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_GOVTID); if (ndx!=-1) { GovtID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_HADDRESS); if (ndx!=-1) { HAddress=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_HFAX); if (ndx!=-1) { HFax=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_HPHONE); if (ndx!=-1) { HPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_HPHONE2); if (ndx!=-1) { HPhone2=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IM1); if (ndx!=-1) { IM1=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IM2); if (ndx!=-1) { IM2=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IM3); if (ndx!=-1) { IM3=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_LASTNAME); if (ndx!=-1) { LastName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MI); if (ndx!=-1) { MI=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MMS); if (ndx!=-1) { MMS=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MPHONE); if (ndx!=-1) { MPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MANAGERNAME); if (ndx!=-1) { ManagerName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_NICKNAME); if (ndx!=-1) { NickName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_NOTE); if (ndx!=-1) { Note=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OADDRESS); if (ndx!=-1) { OAddress=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OFAX); if (ndx!=-1) { OFax=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OFFICELOCATION); if (ndx!=-1) { OfficeLocation=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_OPERATION); if (ndx!=-1) { Operation=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORGANIZATION); if (ndx!=-1) { Organization=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALCONTACTCHANGEKEY); if (ndx!=-1) { OriginalContactChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALCONTACTID); if (ndx!=-1) { OriginalContactID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PAGER); if (ndx!=-1) { Pager=curs.getString(ndx); }} catch (Exception e) {};
		// Read with getLong to keep the full 64-bit value that saveRowContentMap writes.
		try { ndx = curs.getColumnIndex(FLD_PHONEBOOKID); if (ndx!=-1) { PhoneBookID=curs.getLong(ndx); }} catch (Exception e) {};
		// Photo comes back as the raw bytes that were saved from the byte array.
		try { ndx = curs.getColumnIndex(FLD_PHOTO); if (ndx!=-1) { Photo=curs.getBlob(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PREFIX); if (ndx!=-1) { Prefix=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RADIOPHONE); if (ndx!=-1) { RadioPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RETRYCOUNT); if (ndx!=-1) { RetryCount=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SPOUSENAME); if (ndx!=-1) { SpouseName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STATUS); if (ndx!=-1) { Status=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SUFFIX); if (ndx!=-1) { Suffix=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TEMPFOLDERID); if (ndx!=-1) { TempFolderId=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_TITLE); if (ndx!=-1) { Title=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_WADDRESS); if (ndx!=-1) { WAddress=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_WFAX); if (ndx!=-1) { WFax=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_WPHONE); if (ndx!=-1) { WPhone=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_WPHONE2); if (ndx!=-1) { WPhone2=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_WEBPAGE); if (ndx!=-1) { WebPage=curs.getString(ndx); }} catch (Exception e) {};
		// Same null handling as Birthday, so an unset anniversary stays null after a round trip
		// through the table.
		try { ndx = curs.getColumnIndex(FLD_WEDDINGANNIVERSARY); if (ndx!=-1) { WeddingAnniversary=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		// Last column in schema order; a new column's read belongs in this method too, or its
		// field is never loaded.
		try { ndx = curs.getColumnIndex(FLD_WEIGHTEDRANK); if (ndx!=-1) { WeightedRank=curs.getInt(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Builds the values for every column except _id, in schema order, always the full row and
	 * never just the changed fields. A null reference is written as an explicit NULL rather than
	 * being skipped, so a cleared field becomes NULL in what is written.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		ContentValues cv = new ContentValues();
		if (AccountID != null) { cv.put(FLD_ACCOUNTID,AccountID); } else { cv.putNull(FLD_ACCOUNTID); };
		if (AccountName != null) { cv.put(FLD_ACCOUNTNAME,AccountName); } else { cv.putNull(FLD_ACCOUNTNAME); };
		if (Alias != null) { cv.put(FLD_ALIAS,Alias); } else { cv.putNull(FLD_ALIAS); };
		if (AssistPhone != null) { cv.put(FLD_ASSISTPHONE,AssistPhone); } else { cv.putNull(FLD_ASSISTPHONE); };
		if (AssistantName != null) { cv.put(FLD_ASSISTANTNAME,AssistantName); } else { cv.putNull(FLD_ASSISTANTNAME); };
		// Dates are stored as epoch milliseconds from getTime, the form loadFromRow turns back
		// into a Date.
		if (Birthday != null) { cv.put(FLD_BIRTHDAY,Birthday.getTime()); } else { cv.putNull(FLD_BIRTHDAY); };
		if (CarPhone != null) { cv.put(FLD_CARPHONE,CarPhone); } else { cv.putNull(FLD_CARPHONE); };
		if (CatIDs != null) { cv.put(FLD_CATIDS,CatIDs); } else { cv.putNull(FLD_CATIDS); };
		if (CompanyMainPhone != null) { cv.put(FLD_COMPANYMAINPHONE,CompanyMainPhone); } else { cv.putNull(FLD_COMPANYMAINPHONE); };
		if (ContactChangeKey != null) { cv.put(FLD_CONTACTCHANGEKEY,ContactChangeKey); } else { cv.putNull(FLD_CONTACTCHANGEKEY); };
		if (ContactID != null) { cv.put(FLD_CONTACTID,ContactID); } else { cv.putNull(FLD_CONTACTID); };
		if (CustomerID != null) { cv.put(FLD_CUSTOMERID,CustomerID); } else { cv.putNull(FLD_CUSTOMERID); };
		if (Department != null) { cv.put(FLD_DEPARTMENT,Department); } else { cv.putNull(FLD_DEPARTMENT); };
		// Direction is written unconditionally, so a stored 0 cannot be told apart from a value
		// never set.
		cv.put(FLD_DIRECTION,Direction);
		if (Email1 != null) { cv.put(FLD_EMAIL1,Email1); } else { cv.putNull(FLD_EMAIL1); };
		if (Email2 != null) { cv.put(FLD_EMAIL2,Email2); } else { cv.putNull(FLD_EMAIL2); };
		if (Email3 != null) { cv.put(FLD_EMAIL3,Email3); } else { cv.putNull(FLD_EMAIL3); };
		if (FileAs != null) { cv.put(FLD_FILEAS,FileAs); } else { cv.putNull(FLD_FILEAS); };
		if (FirstName != null) { cv.put(FLD_FIRSTNAME,FirstName); } else { cv.putNull(FLD_FIRSTNAME); };
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		if (FullName != null) { cv.put(FLD_FULLNAME,FullName); } else { cv.putNull(FLD_FULLNAME); };
		if (GovtID != null) { cv.put(FLD_GOVTID,GovtID); } else { cv.putNull(FLD_GOVTID); };
		if (HAddress != null) { cv.put(FLD_HADDRESS,HAddress); } else { cv.putNull(FLD_HADDRESS); };
		if (HFax != null) { cv.put(FLD_HFAX,HFax); } else { cv.putNull(FLD_HFAX); };
		if (HPhone != null) { cv.put(FLD_HPHONE,HPhone); } else { cv.putNull(FLD_HPHONE); };
		if (HPhone2 != null) { cv.put(FLD_HPHONE2,HPhone2); } else { cv.putNull(FLD_HPHONE2); };
		if (IM1 != null) { cv.put(FLD_IM1,IM1); } else { cv.putNull(FLD_IM1); };
		if (IM2 != null) { cv.put(FLD_IM2,IM2); } else { cv.putNull(FLD_IM2); };
		if (IM3 != null) { cv.put(FLD_IM3,IM3); } else { cv.putNull(FLD_IM3); };
		if (LastName != null) { cv.put(FLD_LASTNAME,LastName); } else { cv.putNull(FLD_LASTNAME); };
		if (MI != null) { cv.put(FLD_MI,MI); } else { cv.putNull(FLD_MI); };
		if (MMS != null) { cv.put(FLD_MMS,MMS); } else { cv.putNull(FLD_MMS); };
		if (MPhone != null) { cv.put(FLD_MPHONE,MPhone); } else { cv.putNull(FLD_MPHONE); };
		if (ManagerName != null) { cv.put(FLD_MANAGERNAME,ManagerName); } else { cv.putNull(FLD_MANAGERNAME); };
		if (NickName != null) { cv.put(FLD_NICKNAME,NickName); } else { cv.putNull(FLD_NICKNAME); };
		if (Note != null) { cv.put(FLD_NOTE,Note); } else { cv.putNull(FLD_NOTE); };
		if (OAddress != null) { cv.put(FLD_OADDRESS,OAddress); } else { cv.putNull(FLD_OADDRESS); };
		if (OFax != null) { cv.put(FLD_OFAX,OFax); } else { cv.putNull(FLD_OFAX); };
		if (OfficeLocation != null) { cv.put(FLD_OFFICELOCATION,OfficeLocation); } else { cv.putNull(FLD_OFFICELOCATION); };
		// Operation, RetryCount and Status go out with the rest of the row on every save, so
		// changing one of them on a loaded contact writes all the other columns as well.
		cv.put(FLD_OPERATION,Operation);
		if (Organization != null) { cv.put(FLD_ORGANIZATION,Organization); } else { cv.putNull(FLD_ORGANIZATION); };
		if (OriginalContactChangeKey != null) { cv.put(FLD_ORIGINALCONTACTCHANGEKEY,OriginalContactChangeKey); } else { cv.putNull(FLD_ORIGINALCONTACTCHANGEKEY); };
		if (OriginalContactID != null) { cv.put(FLD_ORIGINALCONTACTID,OriginalContactID); } else { cv.putNull(FLD_ORIGINALCONTACTID); };
		if (Pager != null) { cv.put(FLD_PAGER,Pager); } else { cv.putNull(FLD_PAGER); };
		// PhoneBookID is written as a long, matching the getLong read.
		cv.put(FLD_PHONEBOOKID,PhoneBookID);
		// Photo bytes go in as a BLOB; a null array becomes NULL.
		if (Photo != null) { cv.put(FLD_PHOTO,Photo); } else { cv.putNull(FLD_PHOTO); };
		if (Prefix != null) { cv.put(FLD_PREFIX,Prefix); } else { cv.putNull(FLD_PREFIX); };
		if (RadioPhone != null) { cv.put(FLD_RADIOPHONE,RadioPhone); } else { cv.putNull(FLD_RADIOPHONE); };
		cv.put(FLD_RETRYCOUNT,RetryCount);
		if (SpouseName != null) { cv.put(FLD_SPOUSENAME,SpouseName); } else { cv.putNull(FLD_SPOUSENAME); };
		cv.put(FLD_STATUS,Status);
		if (Suffix != null) { cv.put(FLD_SUFFIX,Suffix); } else { cv.putNull(FLD_SUFFIX); };
		if (TempFolderId != null) { cv.put(FLD_TEMPFOLDERID,TempFolderId); } else { cv.putNull(FLD_TEMPFOLDERID); };
		if (Title != null) { cv.put(FLD_TITLE,Title); } else { cv.putNull(FLD_TITLE); };
		if (WAddress != null) { cv.put(FLD_WADDRESS,WAddress); } else { cv.putNull(FLD_WADDRESS); };
		if (WFax != null) { cv.put(FLD_WFAX,WFax); } else { cv.putNull(FLD_WFAX); };
		if (WPhone != null) { cv.put(FLD_WPHONE,WPhone); } else { cv.putNull(FLD_WPHONE); };
		if (WPhone2 != null) { cv.put(FLD_WPHONE2,WPhone2); } else { cv.putNull(FLD_WPHONE2); };
		if (WebPage != null) { cv.put(FLD_WEBPAGE,WebPage); } else { cv.putNull(FLD_WEBPAGE); };
		// Same epoch-millisecond conversion as Birthday.
		if (WeddingAnniversary != null) { cv.put(FLD_WEDDINGANNIVERSARY,WeddingAnniversary.getTime()); } else { cv.putNull(FLD_WEDDINGANNIVERSARY); };
		// WeightedRank, like the other int fields, is written even at its default 0.
		cv.put(FLD_WEIGHTEDRANK,WeightedRank);
		// The map now holds 61 entries: every one of the 62 columns except _id.
		return cv;
	}

	/**
	 * Returns the key as a one-entry table of column name to text, e.g. _id 42 gives "_id" mapped
	 * to "42"; only _id identifies the row, not ContactID.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps every column name to itself in the same order as columnNames, 62 entries in all, with
	 * no aliases or computed columns.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// _id is included here though saveRowContentMap leaves it out, so queries can still select
		// the key.
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ACCOUNTID,FLD_ACCOUNTID);
		map.put(FLD_ACCOUNTNAME,FLD_ACCOUNTNAME);
		map.put(FLD_ALIAS,FLD_ALIAS);
		map.put(FLD_ASSISTPHONE,FLD_ASSISTPHONE);
		map.put(FLD_ASSISTANTNAME,FLD_ASSISTANTNAME);
		// Date columns appear under their own names, so a query returns the raw millisecond values
		// that loadFromRow converts.
		map.put(FLD_BIRTHDAY,FLD_BIRTHDAY);
		map.put(FLD_CARPHONE,FLD_CARPHONE);
		map.put(FLD_CATIDS,FLD_CATIDS);
		map.put(FLD_COMPANYMAINPHONE,FLD_COMPANYMAINPHONE);
		map.put(FLD_CONTACTCHANGEKEY,FLD_CONTACTCHANGEKEY);
		map.put(FLD_CONTACTID,FLD_CONTACTID);
		map.put(FLD_CUSTOMERID,FLD_CUSTOMERID);
		map.put(FLD_DEPARTMENT,FLD_DEPARTMENT);
		map.put(FLD_DIRECTION,FLD_DIRECTION);
		map.put(FLD_EMAIL1,FLD_EMAIL1);
		map.put(FLD_EMAIL2,FLD_EMAIL2);
		map.put(FLD_EMAIL3,FLD_EMAIL3);
		map.put(FLD_FILEAS,FLD_FILEAS);
		map.put(FLD_FIRSTNAME,FLD_FIRSTNAME);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_FULLNAME,FLD_FULLNAME);
		map.put(FLD_GOVTID,FLD_GOVTID);
		map.put(FLD_HADDRESS,FLD_HADDRESS);
		map.put(FLD_HFAX,FLD_HFAX);
		map.put(FLD_HPHONE,FLD_HPHONE);
		map.put(FLD_HPHONE2,FLD_HPHONE2);
		map.put(FLD_IM1,FLD_IM1);
		map.put(FLD_IM2,FLD_IM2);
		map.put(FLD_IM3,FLD_IM3);
		map.put(FLD_LASTNAME,FLD_LASTNAME);
		map.put(FLD_MI,FLD_MI);
		map.put(FLD_MMS,FLD_MMS);
		map.put(FLD_MPHONE,FLD_MPHONE);
		map.put(FLD_MANAGERNAME,FLD_MANAGERNAME);
		map.put(FLD_NICKNAME,FLD_NICKNAME);
		map.put(FLD_NOTE,FLD_NOTE);
		map.put(FLD_OADDRESS,FLD_OADDRESS);
		map.put(FLD_OFAX,FLD_OFAX);
		map.put(FLD_OFFICELOCATION,FLD_OFFICELOCATION);
		map.put(FLD_OPERATION,FLD_OPERATION);
		map.put(FLD_ORGANIZATION,FLD_ORGANIZATION);
		map.put(FLD_ORIGINALCONTACTCHANGEKEY,FLD_ORIGINALCONTACTCHANGEKEY);
		map.put(FLD_ORIGINALCONTACTID,FLD_ORIGINALCONTACTID);
		map.put(FLD_PAGER,FLD_PAGER);
		map.put(FLD_PHONEBOOKID,FLD_PHONEBOOKID);
		map.put(FLD_PHOTO,FLD_PHOTO);
		map.put(FLD_PREFIX,FLD_PREFIX);
		map.put(FLD_RADIOPHONE,FLD_RADIOPHONE);
		map.put(FLD_RETRYCOUNT,FLD_RETRYCOUNT);
		map.put(FLD_SPOUSENAME,FLD_SPOUSENAME);
		map.put(FLD_STATUS,FLD_STATUS);
		map.put(FLD_SUFFIX,FLD_SUFFIX);
		map.put(FLD_TEMPFOLDERID,FLD_TEMPFOLDERID);
		map.put(FLD_TITLE,FLD_TITLE);
		map.put(FLD_WADDRESS,FLD_WADDRESS);
		map.put(FLD_WFAX,FLD_WFAX);
		map.put(FLD_WPHONE,FLD_WPHONE);
		map.put(FLD_WPHONE2,FLD_WPHONE2);
		map.put(FLD_WEBPAGE,FLD_WEBPAGE);
		map.put(FLD_WEDDINGANNIVERSARY,FLD_WEDDINGANNIVERSARY);
		map.put(FLD_WEIGHTEDRANK,FLD_WEIGHTEDRANK);
		return map;
	}
}
