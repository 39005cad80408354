/*
 * Maps one mail-message row, 58 columns keyed by an AUTOINCREMENT _id, between SQLite and public
 * fields through DBBase. loadFromRow copies each column a Cursor contains into its field and
 * leaves the rest untouched. saveRowContentMap emits the other 57 columns and leaves the key to
 * getPrimaryKeyValues. Values take three storage shapes: Strings as TEXT with explicit NULLs, ints
 * and booleans as INTEGER with no null case, and Dates as INTEGER epoch milliseconds with NULL for
 * a null Date.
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
 * One row of the ND_MailMessage table (the mail messages of every folder), one public field per
 * column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads
 * back as null.
 */
public class ND_MailMessageData extends DBBase implements Serializable
{
	/**
	 * Fixed explicitly, so Java serialization does not derive a UID from this large field set; the
	 * public fields are the whole serialized state.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant is the exact SQL column name; the creation script repeats the names in a
	 * literal string, so a rename must be made in both.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_ATTACHMENTCOUNT = "AttachmentCount";
	public static final String FLD_ATTACHMENTLIST = "AttachmentList";
	public static final String FLD_ATTENDEESTATUS = "AttendeeStatus";
	public static final String FLD_BODY = "Body";
	public static final String FLD_BODYABSTRACT = "BodyAbstract";
	public static final String FLD_BODYFORMAT = "BodyFormat";
	public static final String FLD_CATIDS = "CatIDs";
	public static final String FLD_CONVERSATIONID = "ConversationID";
	public static final String FLD_DIRECTION = "Direction";
	public static final String FLD_EMAILCOLOR = "EmailColor";
	public static final String FLD_ERRORMESSAGE = "ErrorMessage";
	public static final String FLD_FLAGDUEDATE = "FlagDueDate";
	public static final String FLD_FLAGENDDATE = "FlagEndDate";
	public static final String FLD_FLAGSTARTDATE = "FlagStartDate";
	public static final String FLD_FLAGSTATUS = "FlagStatus";
	public static final String FLD_FLAGTYPE = "FlagType";
	public static final String FLD_FOLDERID = "FolderID";
	public static final String FLD_IRMCONTENTEXPIRES = "IRMContentExpires";
	public static final String FLD_IRMFLAGS = "IRMFlags";
	public static final String FLD_IRMOWNER = "IRMOwner";
	public static final String FLD_IRMTEMPLATEDESC = "IRMTemplateDesc";
	public static final String FLD_IRMTEMPLATEID = "IRMTemplateID";
	public static final String FLD_IRMTEMPLATENAME = "IRMTemplateName";
	public static final String FLD_IMPORTANCE = "Importance";
	public static final String FLD_ISDELETED = "IsDeleted";
	public static final String FLD_ISFORWARDED = "IsForwarded";
	public static final String FLD_ISREPLIED = "IsReplied";
	public static final String FLD_ISSEARCHRESULT = "IsSearchResult";
	public static final String FLD_ISSEEN = "IsSeen";
	public static final String FLD_ISSENTITEM = "IsSentItem";
	public static final String FLD_MEETINGEND = "MeetingEnd";
	public static final String FLD_MEETINGID = "MeetingID";
	public static final String FLD_MEETINGRECURRENCEID = "MeetingRecurrenceID";
	public static final String FLD_MEETINGSTART = "MeetingStart";
	public static final String FLD_MEETINGSTATUS = "MeetingStatus";
	public static final String FLD_MESSAGECHANGEKEY = "MessageChangeKey";
	public static final String FLD_MESSAGEFLAGS = "MessageFlags";
	public static final String FLD_MESSAGEID = "MessageID";
	public static final String FLD_MESSAGETYPE = "MessageType";
	public static final String FLD_ORIGINALMESSAGECHANGEKEY = "OriginalMessageChangeKey";
	public static final String FLD_ORIGINALMESSAGEID = "OriginalMessageID";
	public static final String FLD_PRIMARYCATEGORY = "PrimaryCategory";
	public static final String FLD_QUOTEORIGINAL = "QuoteOriginal";
	public static final String FLD_RECEIVEDON = "ReceivedOn";
	public static final String FLD_REPLYTO = "ReplyTo";
	public static final String FLD_RETRYCOUNT = "RetryCount";
	public static final String FLD_SENDACTION = "SendAction";
	public static final String FLD_SIZE = "Size";
	public static final String FLD_STATUS = "Status";
	public static final String FLD_STRBCC = "StrBCC";
	public static final String FLD_STRCC = "StrCC";
	public static final String FLD_STRFROM = "StrFrom";
	public static final String FLD_STRTO = "StrTo";
	public static final String FLD_SUBJECT = "Subject";
	public static final String FLD_SUMMARY = "Summary";
	public static final String FLD_TRUNCATEDBODYSIZE = "TruncatedBodySize";

	/**
	 * Row key; it stays 0 until loadFromRow reads _id or something assigns it, and
	 * saveRowContentMap never writes it.
	 */
	public int _id;
	/**
	 * AccountID and FolderID are TEXT; FolderID has the same name and type as the FolderID column
	 * of ND_Folder, but the script declares no foreign key, so the database does not tie a message
	 * to any folder or account row.
	 */
	public String AccountID;
	/**
	 * AttachmentCount is stored separately from the AttachmentList text; neither method derives
	 * one from the other, so callers set both.
	 */
	public int AttachmentCount;
	public String AttachmentList;
	public int AttendeeStatus;
	/**
	 * Body, BodyAbstract and Summary are independent TEXT columns, each saved and loaded whole;
	 * TruncatedBodySize is a separate int that nothing here computes from Body.
	 */
	public String Body;
	public String BodyAbstract;
	public String BodyFormat;
	/**
	 * CatIDs and PrimaryCategory are separate TEXT values; neither is derived from or checked
	 * against the other here.
	 */
	public String CatIDs;
	public String ConversationID;
	/**
	 * Int code columns such as Direction, EmailColor, FlagStatus and Importance are stored exactly
	 * as given with no range check; an unset field is saved as 0.
	 */
	public int Direction;
	public int EmailColor;
	public String ErrorMessage;
	/**
	 * The eight Date fields are the three Flag dates, IRMContentExpires, the three Meeting dates
	 * and ReceivedOn. All are INTEGER millisecond columns, and a null Date is saved as NULL and
	 * comes back as null.
	 */
	public Date FlagDueDate;
	public Date FlagEndDate;
	public Date FlagStartDate;
	public int FlagStatus;
	public String FlagType;
	public String FolderID;
	public Date IRMContentExpires;
	/**
	 * IRMFlags and the IRM text fields are stored as given; IRMContentExpires is the only IRM
	 * value with date handling.
	 */
	public int IRMFlags;
	public String IRMOwner;
	public String IRMTemplateDesc;
	public String IRMTemplateID;
	public String IRMTemplateName;
	public int Importance;
	/**
	 * The seven booleans, IsDeleted through IsSentItem plus QuoteOriginal, are INTEGER columns;
	 * only a stored 1 loads as true.
	 */
	public boolean IsDeleted;
	public boolean IsForwarded;
	public boolean IsReplied;
	public boolean IsSearchResult;
	public boolean IsSeen;
	public boolean IsSentItem;
	public Date MeetingEnd;
	public String MeetingID;
	/**
	 * A Date, not a String, despite the name; it uses the same millisecond storage as the other
	 * dates.
	 */
	public Date MeetingRecurrenceID;
	public Date MeetingStart;
	/**
	 * MeetingStatus is TEXT while AttendeeStatus and Status are ints; each keeps its own column
	 * type, so they cannot be compared directly.
	 */
	public String MeetingStatus;
	/**
	 * MessageChangeKey, OriginalMessageChangeKey and OriginalMessageID are plain TEXT copies;
	 * nothing here compares them or updates them together.
	 */
	public String MessageChangeKey;
	public int MessageFlags;
	public String MessageID;
	public int MessageType;
	public String OriginalMessageChangeKey;
	public String OriginalMessageID;
	public String PrimaryCategory;
	public boolean QuoteOriginal;
	public Date ReceivedOn;
	public String ReplyTo;
	/**
	 * RetryCount, SendAction, Size and Status are plain ints; RetryCount is only stored and loaded
	 * here, never incremented.
	 */
	public int RetryCount;
	public int SendAction;
	public int Size;
	public int Status;
	/**
	 * Recipient and sender fields each hold one TEXT value; this class does no splitting or
	 * parsing of addresses.
	 */
	public String StrBCC;
	public String StrCC;
	public String StrFrom;
	public String StrTo;
	public String Subject;
	public String Summary;
	public int TruncatedBodySize;

	public ND_MailMessageData() {
		tableName = "ND_MailMessage";
		// Lists all 58 columns in creation-script order, _id first; a column left out here is
		// missing from the inherited column list even if the table has it.
		columnNames = new String[] { FLD__ID, FLD_ACCOUNTID, FLD_ATTACHMENTCOUNT, FLD_ATTACHMENTLIST, FLD_ATTENDEESTATUS, FLD_BODY, FLD_BODYABSTRACT, FLD_BODYFORMAT, FLD_CATIDS, FLD_CONVERSATIONID, FLD_DIRECTION, FLD_EMAILCOLOR, FLD_ERRORMESSAGE, FLD_FLAGDUEDATE, FLD_FLAGENDDATE, FLD_FLAGSTARTDATE, FLD_FLAGSTATUS, FLD_FLAGTYPE, FLD_FOLDERID, FLD_IRMCONTENTEXPIRES, FLD_IRMFLAGS, FLD_IRMOWNER, FLD_IRMTEMPLATEDESC, FLD_IRMTEMPLATEID, FLD_IRMTEMPLATENAME, FLD_IMPORTANCE, FLD_ISDELETED, FLD_ISFORWARDED, FLD_ISREPLIED, FLD_ISSEARCHRESULT, FLD_ISSEEN, FLD_ISSENTITEM, FLD_MEETINGEND, FLD_MEETINGID, FLD_MEETINGRECURRENCEID, FLD_MEETINGSTART, FLD_MEETINGSTATUS, FLD_MESSAGECHANGEKEY, FLD_MESSAGEFLAGS, FLD_MESSAGEID, FLD_MESSAGETYPE, FLD_ORIGINALMESSAGECHANGEKEY, FLD_ORIGINALMESSAGEID, FLD_PRIMARYCATEGORY, FLD_QUOTEORIGINAL, FLD_RECEIVEDON, FLD_REPLYTO, FLD_RETRYCOUNT, FLD_SENDACTION, FLD_SIZE, FLD_STATUS, FLD_STRBCC, FLD_STRCC, FLD_STRFROM, FLD_STRTO, FLD_SUBJECT, FLD_SUMMARY, FLD_TRUNCATEDBODYSIZE };
	}

	public static String getCreationScript() {
		// Dates and booleans are declared INTEGER, matching the getLong and getInt reads; the
		// script has no IF NOT EXISTS and fails if ND_MailMessage already exists.
		return "CREATE TABLE ND_MailMessage (_id INTEGER PRIMARY KEY AUTOINCREMENT,AccountID TEXT,AttachmentCount INTEGER,AttachmentList TEXT,AttendeeStatus INTEGER,Body TEXT,BodyAbstract TEXT,BodyFormat TEXT,CatIDs TEXT,ConversationID TEXT,Direction INTEGER,EmailColor INTEGER,ErrorMessage TEXT,FlagDueDate INTEGER,FlagEndDate INTEGER,FlagStartDate INTEGER,FlagStatus INTEGER,FlagType TEXT,FolderID TEXT,IRMContentExpires INTEGER,IRMFlags INTEGER,IRMOwner TEXT,IRMTemplateDesc TEXT,IRMTemplateID TEXT,IRMTemplateName TEXT,Importance INTEGER,IsDeleted INTEGER,IsForwarded INTEGER,IsReplied INTEGER,IsSearchResult INTEGER,IsSeen INTEGER,IsSentItem INTEGER,MeetingEnd INTEGER,MeetingID TEXT,MeetingRecurrenceID INTEGER,MeetingStart INTEGER,MeetingStatus TEXT,MessageChangeKey TEXT,MessageFlags INTEGER,MessageID TEXT,MessageType INTEGER,OriginalMessageChangeKey TEXT,OriginalMessageID TEXT,PrimaryCategory TEXT,QuoteOriginal INTEGER,ReceivedOn INTEGER,ReplyTo TEXT,RetryCount INTEGER,SendAction INTEGER,Size INTEGER,Status INTEGER,StrBCC TEXT,StrCC TEXT,StrFrom TEXT,StrTo TEXT,Subject TEXT,Summary TEXT,TruncatedBodySize INTEGER);";
	}

	@Override
	public DBBase newInstance() { return new ND_MailMessageData(); }

	@Override
	protected Integer getItemCode() {
		// Fixed code for this class, distinct from the 60, 68 and 63 returned by the other classes
		// shown.
		return 40;
	}

	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// Each read looks the column up by name and skips it when the cursor lacks it. A cursor
		// projecting only _id and Subject sets just those two fields and leaves the other 56 as
		// they were.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		// Each statement has its own try with an empty catch, so a column that throws on read
		// leaves its field unchanged and the remaining columns still load.
		try { ndx = curs.getColumnIndex(FLD_ACCOUNTID); if (ndx!=-1) { AccountID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ATTACHMENTCOUNT); if (ndx!=-1) { AttachmentCount=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ATTACHMENTLIST); if (ndx!=-1) { AttachmentList=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ATTENDEESTATUS); if (ndx!=-1) { AttendeeStatus=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODY); if (ndx!=-1) { Body=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODYABSTRACT); if (ndx!=-1) { BodyAbstract=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_BODYFORMAT); if (ndx!=-1) { BodyFormat=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CATIDS); if (ndx!=-1) { CatIDs=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_CONVERSATIONID); if (ndx!=-1) { ConversationID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DIRECTION); if (ndx!=-1) { Direction=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_EMAILCOLOR); if (ndx!=-1) { EmailColor=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ERRORMESSAGE); if (ndx!=-1) { ErrorMessage=curs.getString(ndx); }} catch (Exception e) {};
		// isNull is tested before getLong, so a NULL date becomes null rather than a Date built
		// from whatever getLong returns; a stored 86400000 becomes new Date(86400000).
		try { ndx = curs.getColumnIndex(FLD_FLAGDUEDATE); if (ndx!=-1) { FlagDueDate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FLAGENDDATE); if (ndx!=-1) { FlagEndDate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FLAGSTARTDATE); if (ndx!=-1) { FlagStartDate=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FLAGSTATUS); if (ndx!=-1) { FlagStatus=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FLAGTYPE); if (ndx!=-1) { FlagType=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_FOLDERID); if (ndx!=-1) { FolderID=curs.getString(ndx); }} catch (Exception e) {};
		// Same null-then-getLong pattern as the Flag dates, so a missing expiry stays null instead
		// of becoming a concrete Date.
		try { ndx = curs.getColumnIndex(FLD_IRMCONTENTEXPIRES); if (ndx!=-1) { IRMContentExpires=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMFLAGS); if (ndx!=-1) { IRMFlags=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMOWNER); if (ndx!=-1) { IRMOwner=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMTEMPLATEDESC); if (ndx!=-1) { IRMTemplateDesc=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMTEMPLATEID); if (ndx!=-1) { IRMTemplateID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IRMTEMPLATENAME); if (ndx!=-1) { IRMTemplateName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_IMPORTANCE); if (ndx!=-1) { Importance=curs.getInt(ndx); }} catch (Exception e) {};
		// Comparing getInt with 1 makes 1 true and every other stored number, including 0 and 2,
		// false.
		try { ndx = curs.getColumnIndex(FLD_ISDELETED); if (ndx!=-1) { IsDeleted=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISFORWARDED); if (ndx!=-1) { IsForwarded=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISREPLIED); if (ndx!=-1) { IsReplied=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISSEARCHRESULT); if (ndx!=-1) { IsSearchResult=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISSEEN); if (ndx!=-1) { IsSeen=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ISSENTITEM); if (ndx!=-1) { IsSentItem=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MEETINGEND); if (ndx!=-1) { MeetingEnd=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MEETINGID); if (ndx!=-1) { MeetingID=curs.getString(ndx); }} catch (Exception e) {};
		// MeetingRecurrenceID is read through getLong like the other dates, not through getString.
		try { ndx = curs.getColumnIndex(FLD_MEETINGRECURRENCEID); if (ndx!=-1) { MeetingRecurrenceID=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MEETINGSTART); if (ndx!=-1) { MeetingStart=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MEETINGSTATUS); if (ndx!=-1) { MeetingStatus=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MESSAGECHANGEKEY); if (ndx!=-1) { MessageChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MESSAGEFLAGS); if (ndx!=-1) { MessageFlags=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MESSAGEID); if (ndx!=-1) { MessageID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MESSAGETYPE); if (ndx!=-1) { MessageType=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALMESSAGECHANGEKEY); if (ndx!=-1) { OriginalMessageChangeKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ORIGINALMESSAGEID); if (ndx!=-1) { OriginalMessageID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PRIMARYCATEGORY); if (ndx!=-1) { PrimaryCategory=curs.getString(ndx); }} catch (Exception e) {};
		// QuoteOriginal follows the same rule as the Is flags: only 1 is true.
		try { ndx = curs.getColumnIndex(FLD_QUOTEORIGINAL); if (ndx!=-1) { QuoteOriginal=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RECEIVEDON); if (ndx!=-1) { ReceivedOn=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REPLYTO); if (ndx!=-1) { ReplyTo=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_RETRYCOUNT); if (ndx!=-1) { RetryCount=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SENDACTION); if (ndx!=-1) { SendAction=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SIZE); if (ndx!=-1) { Size=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STATUS); if (ndx!=-1) { Status=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRBCC); if (ndx!=-1) { StrBCC=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRCC); if (ndx!=-1) { StrCC=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRFROM); if (ndx!=-1) { StrFrom=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_STRTO); if (ndx!=-1) { StrTo=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SUBJECT); if (ndx!=-1) { Subject=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SUMMARY); if (ndx!=-1) { Summary=curs.getString(ndx); }} catch (Exception e) {};
		// An int read; there is no null check, unlike the Date columns.
		try { ndx = curs.getColumnIndex(FLD_TRUNCATEDBODYSIZE); if (ndx!=-1) { TruncatedBodySize=curs.getInt(ndx); }} catch (Exception e) {};
		// Returns true unconditionally, so a failed or partial load is not reported.
		return true;
	}

	@Override
	public ContentValues saveRowContentMap() {
		// Built fresh on every call. _id is never put, so an insert lets SQLite assign the next
		// AUTOINCREMENT key and this map never changes the key column.
		ContentValues cv = new ContentValues();
		// Strings use putNull when null, so saving clears a stale value instead of leaving the
		// column out.
		if (AccountID != null) { cv.put(FLD_ACCOUNTID,AccountID); } else { cv.putNull(FLD_ACCOUNTID); };
		// Ints are put unconditionally; a primitive field cannot be null, so 0 is written for
		// anything never set.
		cv.put(FLD_ATTACHMENTCOUNT,AttachmentCount);
		if (AttachmentList != null) { cv.put(FLD_ATTACHMENTLIST,AttachmentList); } else { cv.putNull(FLD_ATTACHMENTLIST); };
		cv.put(FLD_ATTENDEESTATUS,AttendeeStatus);
		if (Body != null) { cv.put(FLD_BODY,Body); } else { cv.putNull(FLD_BODY); };
		if (BodyAbstract != null) { cv.put(FLD_BODYABSTRACT,BodyAbstract); } else { cv.putNull(FLD_BODYABSTRACT); };
		if (BodyFormat != null) { cv.put(FLD_BODYFORMAT,BodyFormat); } else { cv.putNull(FLD_BODYFORMAT); };
		if (CatIDs != null) { cv.put(FLD_CATIDS,CatIDs); } else { cv.putNull(FLD_CATIDS); };
		if (ConversationID != null) { cv.put(FLD_CONVERSATIONID,ConversationID); } else { cv.putNull(FLD_CONVERSATIONID); };
		cv.put(FLD_DIRECTION,Direction);
		cv.put(FLD_EMAILCOLOR,EmailColor);
		if (ErrorMessage != null) { cv.put(FLD_ERRORMESSAGE,ErrorMessage); } else { cv.putNull(FLD_ERRORMESSAGE); };
		// Dates are written as getTime milliseconds; new Date(86400000) is stored as 86400000,
		// which loadFromRow turns back into an equal Date.
		if (FlagDueDate != null) { cv.put(FLD_FLAGDUEDATE,FlagDueDate.getTime()); } else { cv.putNull(FLD_FLAGDUEDATE); };
		if (FlagEndDate != null) { cv.put(FLD_FLAGENDDATE,FlagEndDate.getTime()); } else { cv.putNull(FLD_FLAGENDDATE); };
		if (FlagStartDate != null) { cv.put(FLD_FLAGSTARTDATE,FlagStartDate.getTime()); } else { cv.putNull(FLD_FLAGSTARTDATE); };
		cv.put(FLD_FLAGSTATUS,FlagStatus);
		if (FlagType != null) { cv.put(FLD_FLAGTYPE,FlagType); } else { cv.putNull(FLD_FLAGTYPE); };
		if (FolderID != null) { cv.put(FLD_FOLDERID,FolderID); } else { cv.putNull(FLD_FOLDERID); };
		if (IRMContentExpires != null) { cv.put(FLD_IRMCONTENTEXPIRES,IRMContentExpires.getTime()); } else { cv.putNull(FLD_IRMCONTENTEXPIRES); };
		cv.put(FLD_IRMFLAGS,IRMFlags);
		if (IRMOwner != null) { cv.put(FLD_IRMOWNER,IRMOwner); } else { cv.putNull(FLD_IRMOWNER); };
		if (IRMTemplateDesc != null) { cv.put(FLD_IRMTEMPLATEDESC,IRMTemplateDesc); } else { cv.putNull(FLD_IRMTEMPLATEDESC); };
		if (IRMTemplateID != null) { cv.put(FLD_IRMTEMPLATEID,IRMTemplateID); } else { cv.putNull(FLD_IRMTEMPLATEID); };
		if (IRMTemplateName != null) { cv.put(FLD_IRMTEMPLATENAME,IRMTemplateName); } else { cv.putNull(FLD_IRMTEMPLATENAME); };
		cv.put(FLD_IMPORTANCE,Importance);
		// Booleans are put as Boolean values, which Android's SQLite layer binds as 1 or 0, the
		// form loadFromRow tests for.
		cv.put(FLD_ISDELETED,IsDeleted);
		cv.put(FLD_ISFORWARDED,IsForwarded);
		cv.put(FLD_ISREPLIED,IsReplied);
		cv.put(FLD_ISSEARCHRESULT,IsSearchResult);
		cv.put(FLD_ISSEEN,IsSeen);
		cv.put(FLD_ISSENTITEM,IsSentItem);
		if (MeetingEnd != null) { cv.put(FLD_MEETINGEND,MeetingEnd.getTime()); } else { cv.putNull(FLD_MEETINGEND); };
		if (MeetingID != null) { cv.put(FLD_MEETINGID,MeetingID); } else { cv.putNull(FLD_MEETINGID); };
		// MeetingRecurrenceID follows the same Date-to-milliseconds path as the other dates, with
		// NULL for null.
		if (MeetingRecurrenceID != null) { cv.put(FLD_MEETINGRECURRENCEID,MeetingRecurrenceID.getTime()); } else { cv.putNull(FLD_MEETINGRECURRENCEID); };
		if (MeetingStart != null) { cv.put(FLD_MEETINGSTART,MeetingStart.getTime()); } else { cv.putNull(FLD_MEETINGSTART); };
		if (MeetingStatus != null) { cv.put(FLD_MEETINGSTATUS,MeetingStatus); } else { cv.putNull(FLD_MEETINGSTATUS); };
		if (MessageChangeKey != null) { cv.put(FLD_MESSAGECHANGEKEY,MessageChangeKey); } else { cv.putNull(FLD_MESSAGECHANGEKEY); };
		cv.put(FLD_MESSAGEFLAGS,MessageFlags);
		if (MessageID != null) { cv.put(FLD_MESSAGEID,MessageID); } else { cv.putNull(FLD_MESSAGEID); };
		cv.put(FLD_MESSAGETYPE,MessageType);
		if (OriginalMessageChangeKey != null) { cv.put(FLD_ORIGINALMESSAGECHANGEKEY,OriginalMessageChangeKey); } else { cv.putNull(FLD_ORIGINALMESSAGECHANGEKEY); };
		if (OriginalMessageID != null) { cv.put(FLD_ORIGINALMESSAGEID,OriginalMessageID); } else { cv.putNull(FLD_ORIGINALMESSAGEID); };
		if (PrimaryCategory != null) { cv.put(FLD_PRIMARYCATEGORY,PrimaryCategory); } else { cv.putNull(FLD_PRIMARYCATEGORY); };
		// QuoteOriginal is written like the other booleans, so a false value is stored explicitly
		// rather than left NULL.
		cv.put(FLD_QUOTEORIGINAL,QuoteOriginal);
		// ReceivedOn is written as milliseconds or NULL, so a message with no received time reads
		// back with a null date.
		if (ReceivedOn != null) { cv.put(FLD_RECEIVEDON,ReceivedOn.getTime()); } else { cv.putNull(FLD_RECEIVEDON); };
		if (ReplyTo != null) { cv.put(FLD_REPLYTO,ReplyTo); } else { cv.putNull(FLD_REPLYTO); };
		cv.put(FLD_RETRYCOUNT,RetryCount);
		cv.put(FLD_SENDACTION,SendAction);
		cv.put(FLD_SIZE,Size);
		cv.put(FLD_STATUS,Status);
		// The address Strings are each saved whole, or as NULL when unset.
		if (StrBCC != null) { cv.put(FLD_STRBCC,StrBCC); } else { cv.putNull(FLD_STRBCC); };
		if (StrCC != null) { cv.put(FLD_STRCC,StrCC); } else { cv.putNull(FLD_STRCC); };
		if (StrFrom != null) { cv.put(FLD_STRFROM,StrFrom); } else { cv.putNull(FLD_STRFROM); };
		if (StrTo != null) { cv.put(FLD_STRTO,StrTo); } else { cv.putNull(FLD_STRTO); };
		if (Subject != null) { cv.put(FLD_SUBJECT,Subject); } else { cv.putNull(FLD_SUBJECT); };
		if (Summary != null) { cv.put(FLD_SUMMARY,Summary); } else { cv.putNull(FLD_SUMMARY); };
		// TruncatedBodySize is saved as given, with no check against the length of Body.
		cv.put(FLD_TRUNCATEDBODYSIZE,TruncatedBodySize);
		return cv;
	}

	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		// The key travels as its decimal string, so _id 42 gives "42" and an unsaved row gives
		// "0".
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		// Every column maps to its own name, so the map has the same 58 entries as columnNames; a
		// column added elsewhere but not here is left out of this map.
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ACCOUNTID,FLD_ACCOUNTID);
		map.put(FLD_ATTACHMENTCOUNT,FLD_ATTACHMENTCOUNT);
		map.put(FLD_ATTACHMENTLIST,FLD_ATTACHMENTLIST);
		map.put(FLD_ATTENDEESTATUS,FLD_ATTENDEESTATUS);
		map.put(FLD_BODY,FLD_BODY);
		map.put(FLD_BODYABSTRACT,FLD_BODYABSTRACT);
		map.put(FLD_BODYFORMAT,FLD_BODYFORMAT);
		map.put(FLD_CATIDS,FLD_CATIDS);
		map.put(FLD_CONVERSATIONID,FLD_CONVERSATIONID);
		map.put(FLD_DIRECTION,FLD_DIRECTION);
		map.put(FLD_EMAILCOLOR,FLD_EMAILCOLOR);
		map.put(FLD_ERRORMESSAGE,FLD_ERRORMESSAGE);
		map.put(FLD_FLAGDUEDATE,FLD_FLAGDUEDATE);
		map.put(FLD_FLAGENDDATE,FLD_FLAGENDDATE);
		map.put(FLD_FLAGSTARTDATE,FLD_FLAGSTARTDATE);
		map.put(FLD_FLAGSTATUS,FLD_FLAGSTATUS);
		map.put(FLD_FLAGTYPE,FLD_FLAGTYPE);
		map.put(FLD_FOLDERID,FLD_FOLDERID);
		map.put(FLD_IRMCONTENTEXPIRES,FLD_IRMCONTENTEXPIRES);
		map.put(FLD_IRMFLAGS,FLD_IRMFLAGS);
		map.put(FLD_IRMOWNER,FLD_IRMOWNER);
		map.put(FLD_IRMTEMPLATEDESC,FLD_IRMTEMPLATEDESC);
		map.put(FLD_IRMTEMPLATEID,FLD_IRMTEMPLATEID);
		map.put(FLD_IRMTEMPLATENAME,FLD_IRMTEMPLATENAME);
		map.put(FLD_IMPORTANCE,FLD_IMPORTANCE);
		map.put(FLD_ISDELETED,FLD_ISDELETED);
		map.put(FLD_ISFORWARDED,FLD_ISFORWARDED);
		map.put(FLD_ISREPLIED,FLD_ISREPLIED);
		map.put(FLD_ISSEARCHRESULT,FLD_ISSEARCHRESULT);
		map.put(FLD_ISSEEN,FLD_ISSEEN);
		map.put(FLD_ISSENTITEM,FLD_ISSENTITEM);
		map.put(FLD_MEETINGEND,FLD_MEETINGEND);
		map.put(FLD_MEETINGID,FLD_MEETINGID);
		map.put(FLD_MEETINGRECURRENCEID,FLD_MEETINGRECURRENCEID);
		map.put(FLD_MEETINGSTART,FLD_MEETINGSTART);
		map.put(FLD_MEETINGSTATUS,FLD_MEETINGSTATUS);
		map.put(FLD_MESSAGECHANGEKEY,FLD_MESSAGECHANGEKEY);
		map.put(FLD_MESSAGEFLAGS,FLD_MESSAGEFLAGS);
		map.put(FLD_MESSAGEID,FLD_MESSAGEID);
		map.put(FLD_MESSAGETYPE,FLD_MESSAGETYPE);
		map.put(FLD_ORIGINALMESSAGECHANGEKEY,FLD_ORIGINALMESSAGECHANGEKEY);
		map.put(FLD_ORIGINALMESSAGEID,FLD_ORIGINALMESSAGEID);
		map.put(FLD_PRIMARYCATEGORY,FLD_PRIMARYCATEGORY);
		map.put(FLD_QUOTEORIGINAL,FLD_QUOTEORIGINAL);
		map.put(FLD_RECEIVEDON,FLD_RECEIVEDON);
		map.put(FLD_REPLYTO,FLD_REPLYTO);
		map.put(FLD_RETRYCOUNT,FLD_RETRYCOUNT);
		map.put(FLD_SENDACTION,FLD_SENDACTION);
		map.put(FLD_SIZE,FLD_SIZE);
		map.put(FLD_STATUS,FLD_STATUS);
		map.put(FLD_STRBCC,FLD_STRBCC);
		map.put(FLD_STRCC,FLD_STRCC);
		map.put(FLD_STRFROM,FLD_STRFROM);
		map.put(FLD_STRTO,FLD_STRTO);
		map.put(FLD_SUBJECT,FLD_SUBJECT);
		map.put(FLD_SUMMARY,FLD_SUMMARY);
		map.put(FLD_TRUNCATEDBODYSIZE,FLD_TRUNCATEDBODYSIZE);
		return map;
	}
}
