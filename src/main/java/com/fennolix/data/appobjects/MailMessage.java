/*
 * Represents a stored mail item and the queue of pending outbound operations, both kept as rows of
 * one table; Direction and Status tell them apart. Received mail is inbound with received status,
 * while replies, moves, flag changes and read-state changes are outbound rows queued for a later
 * sync pass. Saving goes through beforeSave, which encrypts sensitive columns when policy, IRM or
 * S/MIME calls for it, writes the body and search text to a separate blob store keyed by
 * MessageID, and leaves only that key in the row. afterLoad reverses this, and afterSave calls
 * afterLoad so the in-memory object is readable again after a save. Static helpers load, count,
 * page through and delete rows together with their blobs. Instance helpers assemble outgoing
 * bodies, turn HTML into plain text, parse the tab-separated attachment list, and read or set bit
 * flags in MessageFlags and IRMFlags.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;

import com.fennolix.activesync.ASAttendee;
import com.fennolix.activesync.ASRequestSync;
import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.attachments.AttachmentManager;
import com.fennolix.crypto.PINManager;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.dataobjects.ND_MailMessageData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.ComposeMessage;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.FolderViewProvider;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.EmailCache;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.sym.utiity.SYMUtils;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class MailMessage extends ND_MailMessageData 
{	 	
    /**
     * Values stored in Direction. The queries below treat IN rows as mailbox content and OUT rows
     * as pending operations.
     */
    public static final int MSG_DIRECTION_IN=1;
    public static final int MSG_DIRECTION_OUT=2;
    public static final int MSG_DIRECTION_NONE=3;
    
    /**
     * Values stored in Status. Only RECEIVED rows count as mailbox content: cleanQueue deletes
     * every other status, and resendQueue moves ERROR and RETRY back to QUEUED with RetryCount
     * reset.
     */
    public static final int MSG_STATUS_RECEIVED=1;
    public static final int MSG_STATUS_QUEUED=2;
    public static final int MSG_STATUS_SENT=3;
    public static final int MSG_STATUS_RETRY=4;
    public static final int MSG_STATUS_ERROR=5;
    public static final int  MSG_STATUS_DRAFT = 6;
    public static final int  MSG_STATUS_AUTOSAVED = 7;
	
	/**
	 * Values stored in SendAction on outbound rows, saying what the queued row asks for. The MOVE,
	 * DELETE and DELETE_AFTER_SENDS constants further down continue this set.
	 */
	public static final int MSG_SEND_ACTION_SEND=1;
	public static final int MSG_SEND_ACTION_REPLY=2;	
	public static final int MSG_SEND_ACTION_REPLYALL=3;
	public static final int MSG_SEND_ACTION_FORWARD=4;
	public static final int MSG_SEND_ACTION_UNUSED1=5;
	public static final int MSG_SEND_ACTION_MARK_READ=6;
	public static final int MSG_SEND_ACTION_MARK_UNREAD=7;
	public static final int MSG_SEND_ACTION_UNUSED2=8;
	public static final int MSG_SEND_ACTION_ACCEPT=9;
	public static final int MSG_SEND_ACTION_DECLINE=10;
	public static final int MSG_SEND_ACTION_TENTATIVE=11;
	public static final int MSG_SEND_ACTION_SET_FLAG=12;
    public static final int MSG_SEND_ACTION_SAVE=13;

    /**
     * Values stored in FlagStatus. queueFlagOperation copies one of these into the queued row.
     */
    public static final int FLAG_CLEAR=0;
    public static final int FLAG_COMPLETE=1;
    public static final int FLAG_SET=2;
    
    /**
     * Values stored in Importance. The constructor defaults to NORMAL, and the home page filter
     * selects on all three.
     */
    public static final int IMPORTANCE_LOW=0;
    public static final int IMPORTANCE_NORMAL=1;
    public static final int IMPORTANCE_HIGH=2;
        
    /**
     * Further SendAction values, spaced apart from the ones above. deleteMarkedMessages removes
     * DELETE_AFTER_SENDS rows by the literal value 40.
     */
    public static final int MSG_SEND_ACTION_MOVE=20;
    public static final int MSG_SEND_ACTION_DELETE = 30;
    public static final int MSG_SEND_ACTION_DELETE_AFTER_SENDS = 40;

	/**
	 * Bit flags in MessageType, tested with a mask so several can be set at once. MEETING_DECLINE
	 * is 18, which is the CANCEL bit plus the MEETING_REQ bit.
	 */
	public static final int MSG_TYPE_NONE=0;
	public static final int MSG_TYPE_CALENDAR=1;
	public static final int MSG_TYPE_MEETING_REQ=2;
	public static final int MSG_TYPE_DELIVERY_NOTIFICATION=4;
	public static final int MSG_TYPE_RECALL_REPORT=8;
	public static final int MSG_TYPE_MEETING_CANCEL=16;
	public static final int MSG_TYPE_MEETING_DECLINE=18;
	
	
	/**
	 * Parsed view of AttachmentList. It stays null until UpdateAttachmentInfoList runs or a helper
	 * such as hasNonSMIMEAttachments fills it lazily, and it is not rebuilt when AttachmentList
	 * changes later.
	 */
	public ArrayList<AttachmentInfo> Attachments= null;

	/**
	 * A new object starts as an inbound, received, normal-importance message that is not a sent
	 * item and has no retries.
	 */
	public MailMessage() {
		Direction = MSG_DIRECTION_IN;
		Status = MSG_STATUS_RECEIVED;
		RetryCount = 0;
		Importance = IMPORTANCE_NORMAL;
		IsSentItem = false;
	}
	
	/**
	 * Marks the body changed so the next beforeSave writes the blob again, and recomputes Summary
	 * from the new text.
	 */
	public void setBody(String bod) {
		Body=bod;
		bBodyChanged = true;
		Summary = makeSummary(Body);
	}
	
	/**
	 * Builds the list preview. StripXML caps the text at 350 characters and newlines and tabs
	 * become spaces. The text is then cut at the first quoted-reply marker unless the marker sits
	 * at index 0. For example, "Thanks. From: Ann" is cut at index 8 to "Thanks. ". A null body
	 * gives null.
	 */
	public static String makeSummary(String body) {
		String Summary = StripXML(body, 350);
		if(Summary!=null) Summary = Summary.replace("\n", " ").replace('\t', ' ');
		if(Summary!=null)
		{
			int ndxfrom = Summary.toLowerCase().indexOf("-----original message");
			if(ndxfrom>0) Summary = Summary.substring(0, ndxfrom);
			
			ndxfrom = Summary.toLowerCase().indexOf("from:");
			if(ndxfrom>0) Summary = Summary.substring(0, ndxfrom);
			while(Summary.contains("  ")) Summary = Summary.replace("  ", " ");
		}
		return Summary;
	}

	
	/**
	 * Returns a fresh MailMessage for the base class to fill.
	 */
	@Override
	public DBBase newInstance() { return(new MailMessage()); }
	
	/**
	 * Plaintext body and its MessageID, captured by beforeSave. afterLoad uses them once to
	 * restore Body without reading the blob, then clears them.
	 */
	protected String mSavedBodyID= null;
	protected String mSavedBody=null;
	/**
	 * True when Body differs from the stored blob. It starts true, so a new object always writes
	 * its blob on the first save, and afterLoad resets it after restoring the body.
	 */
	protected boolean bBodyChanged = true;
	
	@Override
	public boolean beforeSave() {
		mSavedBody = Body;
		mSavedBodyID = MessageID;
		
		// Derived from CatIDs on every save, so the primary category cannot drift from the id
		// list.
		PrimaryCategory = CategoryManager.getPrimaryCategory(CatIDs);
		
		// Search text is built only for messages not going out. For outbound rows it stays null,
		// so their blob carries no search text.
		String srchFields = null;
		if(Direction != MailMessage.MSG_DIRECTION_OUT)
		{
			srchFields="";
			if(ConversationID!=null) srchFields+=ConversationID+" ";
			if(Subject!=null) srchFields+=Subject +" ";
			if(StrBCC!=null) srchFields+=StrBCC+" ";
			if(StrCC!=null) srchFields+=StrCC+" ";
			if(StrFrom!=null) srchFields+=StrFrom +" ";
			if(StrTo!=null) srchFields+=StrTo +" ";
			if(AttachmentList!=null) srchFields+=AttachmentList +" ";
		}

		// Encryption applies when a security config is loaded and policy requires device
		// encryption, or when the message is IRM-protected or S/MIME. afterLoad tests the same
		// condition. IRMFlags and MessageFlags are not encrypted, so the test gives the same
		// answer after loading.
		if((SecurityConfig.mLastGood != null && PolicyManager.polDeviceEncryptionRequired()) || isIRMProtected(IRMFlags) || isSMIME())
		{
			srchFields=SecurityConfig.encrypt(srchFields);
			Body=SecurityConfig.encrypt(Body);
			Summary=SecurityConfig.encrypt(Summary);
			ConversationID=SecurityConfig.encrypt(ConversationID);
			Subject=SecurityConfig.encrypt(Subject);
			BodyAbstract=SecurityConfig.encrypt(BodyAbstract);
			MeetingID=SecurityConfig.encrypt(MeetingID);
			StrBCC=SecurityConfig.encrypt(StrBCC);
			StrCC=SecurityConfig.encrypt(StrCC);
			StrFrom=SecurityConfig.encrypt(StrFrom);
			StrTo=SecurityConfig.encrypt(StrTo);
			AttachmentList=SecurityConfig.encrypt(AttachmentList);
			ReplyTo = SecurityConfig.encrypt(ReplyTo);
		}	
		
		
		// diff is the number of milliseconds from ReceivedOn, or from the epoch when ReceivedOn is
		// null, up to a fixed Date. Later messages therefore get smaller values. It is stored with
		// the blob as a string.
		long yearplus20 = (new Date(2020,1,1)).getTime();
		Date base = new Date(0);
		if(ReceivedOn!=null) base = ReceivedOn;
		long diff = yearplus20-base.getTime();
		
		// The blob is written only when the body changed, so saves that edit only header fields
		// skip the write.
		if(bBodyChanged)
		{
			BlobDBHelper.writeBlob(MessageID, 1, Body,srchFields,diff+"");
			bBodyChanged = false;
		}
		else CallLogger.Log("Skip Saving Blob (Not changed):" + ((Body!=null)?Body.length():"<null>"));

		// Marks the row as split and keeps only the key in the Body column. A null or empty Body
		// is left as is, so afterLoad finds no key and does not look for a blob.
		setBlobSplit(true);
		if(!StoopidHelpers.isNullOrEmpty(Body)) Body= MessageID;
		
		return true;
	}
	
	@Override
	public boolean afterLoad() {
		// Runs after a row is read and after every save. It first decrypts the columns under the
		// same condition beforeSave used.
		boolean bAfter = super.afterLoad();
		if((SecurityConfig.mLastGood != null && PolicyManager.polDeviceEncryptionRequired()) || isIRMProtected(IRMFlags) || isSMIME())
		{
			Body=SecurityConfig.decrypt(Body);
			Summary=SecurityConfig.decrypt(Summary);
			ConversationID=SecurityConfig.decrypt(ConversationID);
			Subject=SecurityConfig.decrypt(Subject);
			BodyAbstract=SecurityConfig.decrypt(BodyAbstract);
			MeetingID=SecurityConfig.decrypt(MeetingID);
			StrBCC=SecurityConfig.decrypt(StrBCC);
			StrCC=SecurityConfig.decrypt(StrCC);
			StrFrom=SecurityConfig.decrypt(StrFrom);
			StrTo=SecurityConfig.decrypt(StrTo);
			AttachmentList=SecurityConfig.decrypt(AttachmentList);		
			ReplyTo = SecurityConfig.decrypt(ReplyTo);
		}		
		
		// On a split row, Body holds the blob key. The real body comes from the snapshot when the
		// snapshot matches this MessageID, which is the save-then-reload path; otherwise it is
		// read from the blob store and decrypted.
		if(isSplitBlob() && !StoopidHelpers.isNullOrEmpty(Body))
		{
			// The snapshot is single use; clearing it keeps a later load of another row from
			// reusing a stale body.
			if(mSavedBody!=null && mSavedBodyID!=null && mSavedBodyID.equals(MessageID))
			{
				Body = mSavedBody;
				CallLogger.Log("Skip Reading Blob:" + ((Body!=null)?Body.length():"<null>"));
				mSavedBody = null;
				mSavedBodyID = null;
			}
			else
			{
				String blob = BlobDBHelper.getBlobString(MessageID);

                // The blob text always passes through decrypt, whether or not the column condition
                // above held.
                Body = SecurityConfig.decrypt(blob);
                CallLogger.Log("Read Blob:" + ((Body!=null)?Body.length():"<null>"));
			}
			bBodyChanged = false;
		}
		
		return bAfter;
	}
	
	@Override
	public boolean afterSave() {
		// afterLoad undoes the encryption and key substitution that beforeSave applied to this
		// same object, so callers keep a readable message after saving.
		boolean b = afterLoad();
		FolderViewProvider.emailChanged();
		return b;
	}

	public static String StripXML(String body) {
		// A cap of -1 disables truncation.
		return(StripXML(body, -1));
	}

	/**
	 * Non-HTML input is only truncated to nMaxChars. HTML input is scanned one character at a
	 * time: text outside tags is kept, tags are dropped, br, p and div tags become newlines,
	 * content from a style tag to its closing tag is skipped, and entities are decoded. With
	 * nMaxChars above zero, the scan stops once a plain character takes the output past the cap.
	 */
	public static String StripXML(String body, int nMaxChars) {
		String sfinal = body;
		
		if(body!=null)
		{
			if(AccountParameters.isHTML(body))
			{
				// Text before the body tag, such as the head section, is dropped so its contents
				// do not reach the output.
				if(body.contains("<body"))
				{
					int idx = body.indexOf("<body");
					if(idx>0) body = body.substring(idx);
				}
	
				
				StringBuilder sb= new StringBuilder();
				String currtag = "";
				boolean bInTag = false;
				boolean bInStyleTag = false;
				for(int i=0; i<body.length(); i++)
				{
					char ch = body.charAt(i);
					// Entities are decoded only in text, not inside tags or style blocks. The
					// index skips nskip-1 characters and the loop adds one more. For example,
					// "&amp;" has nskip 5, so scanning resumes right after the ';'. An unknown
					// entity keeps its '&' as text.
					if(!bInStyleTag && !bInTag && ch=='&')
					{
						int nskip = getEscapeLength(body, i);
						String sEscape = getEscapedString(body, i);
						if(nskip>0)
						{
							i+=(nskip-1);
							sb.append(sEscape);
						}
						else sb.append("&");
					}
					else if(ch=='>')
					{
						bInTag=false;
						// Tags are matched on the start of the recorded tag text, so "br/", "br"
						// with attributes and a bare "br" all count. A closing tag such as "/p"
						// does not start with "p" and adds no newline.
						if(currtag.toLowerCase().startsWith("br ") ||
								currtag.toLowerCase().startsWith("br/") ||
								currtag.equalsIgnoreCase("br")) sb.append("\n");
						else if(currtag.toLowerCase().startsWith("p ") ||
							currtag.toLowerCase().startsWith("p/") ||
							currtag.equalsIgnoreCase("p")) sb.append("\n");
						else if(currtag.toLowerCase().startsWith("div ") ||
								currtag.equalsIgnoreCase("div")) sb.append("\n");

                        // Any tag starting with "style" sets the style flag and "/style" clears
                        // it, so text in between never reaches the output.
                        if(currtag.toLowerCase().startsWith("style")) bInStyleTag= true;
                        if(currtag.toLowerCase().startsWith("/style")) bInStyleTag= false;
					}
					else if(bInTag)
					{
						// Only the first 10 characters of a tag are recorded. That is enough to
						// recognise br, p, div, style and "/style".
						if(currtag.length()<10) currtag+=ch;
					}
					else if(ch=='<')
					{
						bInTag=true;
						currtag = "";
					}
					else
					{
                        if(!bInStyleTag) {
                            sb.append(ch);
                            // The cap is checked only when plain characters are added, so decoded
                            // entities can add a little past it.
                            if(nMaxChars>0 && sb.length()>nMaxChars) break;
                        }
					}
				}
				String str = sb.toString().trim();
				// Carriage returns are removed after trimming, so CRLF line breaks become single
				// newlines.
				str = str.replace("\r", "");
				sfinal = str;
			}
			else if(nMaxChars>0 && body!=null && nMaxChars<body.length())
			{
				sfinal = body.substring(0, nMaxChars);
			}
		}
		return(sfinal);
	}

	/**
	 * Looks at up to 10 characters from the ampersand and returns how many of them form a known
	 * entity, or 0 if none do. Near the end of the body the shorter tail is used instead. This
	 * must stay in step with getEscapedString, because StripXML skips by this length and appends
	 * that text.
	 */
	public static int getEscapeLength(String body, int i) {
		String esc = null;
		try{ esc = body.substring(i, i+10);} catch(Exception x) { try{esc=body.substring(i);} catch(Exception x2){return(0);} }
		try
		{
			if(esc.startsWith("&amp;")) return("&amp;".length());
			else if(esc.startsWith("&gt;")) return("&gt;".length());
			else if(esc.startsWith("&lt;")) return("&lt;".length());
			else if(esc.startsWith("&nbsp;")) return("&nbsp;".length());
			else if(esc.startsWith("&quot;")) return("&quot;".length());
			else if(esc.startsWith("&reg;")) return("&reg;".length());
			else if(esc.startsWith("&trade;")) return("&trade;".length());
			else if(esc.startsWith("&#")) 
			{
				// For example, "&#8364;" returns 7. Without a ';' inside the window, indexOf gives
				// -1 and the result is 0, so the '&' is kept as text.
				int isemi = esc.indexOf(';');
				return(isemi+1);
			}
			
		}
		catch(Exception x){}			
		
		return(0);
	}

	/**
	 * Returns the replacement for the entity at position i, using the same 10-character window as
	 * getEscapeLength. Named entities map to fixed text such as "(TM)" and "(R)", and decimal
	 * numeric ones map to the char with that code. An unknown entity gives "".
	 */
	public static String getEscapedString(String body, int i) {
		String esc = null;
		try{ esc = body.substring(i, i+10);} catch(Exception x) { try{esc=body.substring(i);} catch(Exception x2){return("");}}
		
		try
		{
			if(esc.startsWith("&amp;")) return("&");
			else if(esc.startsWith("&gt;")) return(">");
			else if(esc.startsWith("&lt;")) return("<");
			else if(esc.startsWith("&nbsp;")) return(" ");
			else if(esc.startsWith("&quot;")) return("\"");
			else if(esc.startsWith("&trade;")) return("(TM)");
			else if(esc.startsWith("&reg;")) return("(R)");
			else if(esc.startsWith("&#")) 
			{
				int isemi = esc.indexOf(';');
				// Only decimal numeric entities parse. "&#x41;" throws here and yields "", while
				// getEscapeLength still counts its length, so that entity drops out of the output.
				String num = esc.substring(2, isemi);
				char ch = (char)(Integer.parseInt(num));
				return(""+ch);
			}
		}
		catch(Exception x){}			
		
		return("");
	}
	
	/**
	 * Loads one full row by _id, with Body resolved through afterLoad. No match, more than one
	 * match, or an exception gives null.
	 */
	public static MailMessage getMessageForID(SQLiteDatabase db, long iMessage) {
		try
		{
			MailMessage msg = new MailMessage();
			String error="";

			ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNames(), "_id=?", new String[]{iMessage+""}, null, null, null, null, error);
			
			if(al!=null && al.size()==1)
				return((MailMessage)(al.get(0)));
		}
		catch(Exception ex) {}
		return(null);
	}

	/**
	 * Same lookup as getMessageForID, but without the Body and BodyAbstract columns, for callers
	 * that only need headers and ids.
	 */
	public static MailMessage getMessageForIDCompact(SQLiteDatabase db, long iMessage) {
		try
		{
			MailMessage msg = new MailMessage();
			String error="";

			ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNamesCompact(), "_id=?", new String[]{iMessage+""}, null, null, null, null, error);
			
			if(al!=null && al.size()==1)
				return((MailMessage)(al.get(0)));
		}
		catch(Exception ex) {}
		return(null);
	}

	/**
	 * Deletes every row that is not a received message, which is the whole outbound queue
	 * including drafts. Blobs are deleted first because their keys are read from the rows the
	 * query then removes.
	 */
	public static void cleanQueue(SQLiteDatabase db) { 
		try
		{
			MailMessage obj = new MailMessage();
			String err="";
			String qry = "delete from " + obj.getTableName() + " where Status not in (" + MSG_STATUS_RECEIVED + ")";
			deleteBlobsForCondition("Status not in (" + MSG_STATUS_RECEIVED + ")", null);
			obj.doQuery(db, qry, err);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception cleaning message queue:" + ex.getMessage());
		}
		finally
		{
		}
	}
	/**
	 * Puts failed and retrying queue rows back to queued with RetryCount cleared. Errors are
	 * logged and swallowed.
	 */
	public static void resendQueue(SQLiteDatabase db) { 
		try
		{
			MailMessage obj = new MailMessage();
			String err="";
			String qry = "update " + obj.getTableName() + " set Status=" + MSG_STATUS_QUEUED +", RetryCount=0 where Status in (" + MSG_STATUS_ERROR +", " + MSG_STATUS_RETRY + ")";
			obj.doQuery(db, qry, err);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception cleaning message queue:" + ex.getMessage());
		}
		finally
		{
		}
	}

	/**
	 * Fills nTotal and nUnread for one folder, or for all folders when folderID is null, and
	 * returns false if a query throws. In draft mode the total counts rows of both directions
	 * except queued deletions. Otherwise only received, undeleted, non-sent inbound rows count.
	 * Search results are excluded from both counts.
	 */
	public static boolean getMessageCounts(SQLiteDatabase db, String folderID, IntWrapper nTotal, IntWrapper nUnread, boolean bDraft) {
		try
		{
			MailMessage obj = new MailMessage();
			String err="";
			String qryTotal = null;
			String qryUnread = null;
			long st=0;
			
			String[] folders = null;
			// The folder is bound as a parameter only when given; with null the queries contain no
			// placeholder and folders stays null.
			if(folderID!=null)
			{
				folders=new String[]{folderID};
				if(bDraft) qryTotal = "FolderID=? and Direction in (" + MailMessage.MSG_DIRECTION_IN + "," + MailMessage.MSG_DIRECTION_OUT + ") AND SendAction<>" + MailMessage.MSG_SEND_ACTION_DELETE;
				else qryTotal = "FolderID=? and Direction=" + MailMessage.MSG_DIRECTION_IN+" and Status=" + MailMessage.MSG_STATUS_RECEIVED + " and IsDeleted=0 and IsSentItem=0";
				qryUnread = "FolderID=? and IsSeen=0 and Direction=" + MailMessage.MSG_DIRECTION_IN+" and Status=" + MailMessage.MSG_STATUS_RECEIVED + " and IsDeleted=0 and IsSentItem=0";
			}
			else
			{
				qryTotal = "Direction=" + MailMessage.MSG_DIRECTION_IN+" and Status=" + MailMessage.MSG_STATUS_RECEIVED + " and IsDeleted=0 and IsSentItem=0";
				qryUnread = "Direction=" + MailMessage.MSG_DIRECTION_IN+" and Status=" + MailMessage.MSG_STATUS_RECEIVED + " and IsSeen=0 and IsDeleted=0 and IsSentItem=0";
			}
						
			qryTotal += " AND (IsSearchResult is null OR IsSearchResult=0)";
			qryUnread += " AND (IsSearchResult is null OR IsSearchResult=0)";
	
			st = Calendar.getInstance().getTimeInMillis();
			nTotal.Value=obj.doScalarQuery(db, "count(*)", qryTotal, folders, err);
			CallLogger.Log("COUNT Query: Total Items " + (Calendar.getInstance().getTimeInMillis()-st));
			
			st = Calendar.getInstance().getTimeInMillis();
			nUnread.Value=obj.doScalarQuery(db, "count(*)", qryUnread, folders, err);
			CallLogger.Log("Unread Items in Folder " + (Calendar.getInstance().getTimeInMillis()-st));
	
			
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception getting message count:" + ex.getMessage());
			return(false);
		}
		finally
		{
		}
		
		return(true);
	}


	public static void queueOperation(SQLiteDatabase db, long iitem, int action, boolean bOverwrite, boolean bKeepBody, String Response) 
	{queueOperation(db, iitem, action, bOverwrite, bKeepBody, Response, 0);}
	/**
	 * Queues an outbound operation against row iitem and does nothing when the row is not found.
	 * The full row is loaded only when the body is needed, that is with bKeepBody or a response
	 * text.
	 */
	public static void queueOperation(SQLiteDatabase db, long iitem, int action, boolean bOverwrite, boolean bKeepBody, String Response, int Flags) 
	{  
		MailMessage org;
		if(bKeepBody || !StoopidHelpers.isNullOrEmpty(Response)) org = MailMessage.getMessageForID(db, iitem);
		else org = MailMessage.getMessageForIDCompact(db, iitem);
		if(org!=null)
		{
			// Earlier pending read/unread rows, or earlier flag rows, for the same original are
			// deleted first, so only the latest requested state is queued.
			if(action==MailMessage.MSG_SEND_ACTION_MARK_READ || action==MailMessage.MSG_SEND_ACTION_MARK_UNREAD)
			{
				String qry = String.format("OriginalMessageID=? and Direction=" + MSG_DIRECTION_OUT+" and SendAction in (%s, %s)", 
						MailMessage.MSG_SEND_ACTION_MARK_READ, MailMessage.MSG_SEND_ACTION_MARK_UNREAD);
				org.deleteWhere(db, qry, new String[]{org.MessageID}, null);
			}
			if(action==MailMessage.MSG_SEND_ACTION_SET_FLAG)
			{
				String qry = String.format("OriginalMessageID=? and Direction=" + MSG_DIRECTION_OUT+" and SendAction=%s", 
						MailMessage.MSG_SEND_ACTION_SET_FLAG);
				org.deleteWhere(db, qry, new String[]{org.MessageID}, null);
			}
			MailMessage msg;
			// With bOverwrite, the loaded row itself becomes the queued row and its old blob is
			// removed, so the save must write a new one. Otherwise a new object with _id -1 is
			// filled.
			if(bOverwrite)
			{
				msg = org;
				BlobDBHelper.deleteBlob(org.MessageID);
				msg.bBodyChanged = true;
			}
			else
			{
				msg = new MailMessage();
				msg._id=-1;
			}
			if(!bKeepBody)
			{
				// setBody also marks the body changed, so the emptied body is written to the blob
				// store.
				msg.setBody("");
			}
			String error="";
			msg.OriginalMessageID=org.MessageID;
			msg.OriginalMessageChangeKey=org.MessageChangeKey;
			msg.Direction = MSG_DIRECTION_OUT;
			msg.Status = MSG_STATUS_QUEUED;
			msg.FolderID = org.FolderID;
			msg.SendAction=action;
			msg.IsSeen=true;
			msg.MessageFlags = Flags;
			// Any response text, and every accept, decline or tentative action, is stored as a
			// plain-text body holding Response exactly as given, which may be null or empty.
			if(!StoopidHelpers.isNullOrEmpty(Response) || (action == MailMessage.MSG_SEND_ACTION_ACCEPT) || (action == MailMessage.MSG_SEND_ACTION_DECLINE) || (action == MailMessage.MSG_SEND_ACTION_TENTATIVE))
            {
                msg.BodyFormat = "Text";
                msg.Body = Response;
            }
			// The queued row gets a new MessageID from the current time in milliseconds. Its link
			// to the original is OriginalMessageID plus the change key.
			msg.MessageID = Calendar.getInstance().getTimeInMillis()+"";
			
			msg.save(db, error);
		}		
	}
	/**
	 * Queues a flag change whose FlagStatus carries the new value; read state is copied from the
	 * original and the body is null. Earlier queued flag rows are not removed here.
	 */
	public static void queueFlagOperation(SQLiteDatabase db, long iitem, int flag) 
	{  
		MailMessage org = MailMessage.getMessageForIDCompact(db, iitem);
		if(org!=null)
		{
			MailMessage msg = new MailMessage();
			msg._id=-1;
			msg.setBody(null);
			String error="";
			msg.OriginalMessageID=org.MessageID;
			msg.OriginalMessageChangeKey=org.MessageChangeKey;
			msg.Direction = MSG_DIRECTION_OUT;
			msg.Status = MSG_STATUS_QUEUED;
			msg.FolderID = org.FolderID;
			msg.SendAction=MailMessage.MSG_SEND_ACTION_SET_FLAG;
			msg.FlagStatus=flag;
			msg.IsSeen = org.IsSeen;
			msg.MessageID = Calendar.getInstance().getTimeInMillis()+"";
			
			msg.save(db, error);
		}		
	}
	/**
	 * Queues a category change under the SET_FLAG action. The original's FlagStatus is copied
	 * unchanged and the new category id string rides along in CatIDs.
	 */
	public static void queueCategorizeOperation(SQLiteDatabase db, long iitem, String cats) 
	{  
		MailMessage org = MailMessage.getMessageForIDCompact(db, iitem);
		if(org!=null)
		{
			MailMessage msg = new MailMessage();
			msg._id=-1;
			msg.setBody(null);
			String error="";
			msg.OriginalMessageID=org.MessageID;
			msg.OriginalMessageChangeKey=org.MessageChangeKey;
			msg.Direction = MSG_DIRECTION_OUT;
			msg.Status = MSG_STATUS_QUEUED;
			msg.FolderID = org.FolderID;
			msg.SendAction=MailMessage.MSG_SEND_ACTION_SET_FLAG;
			msg.FlagStatus=org.FlagStatus;
			msg.CatIDs=cats;
			msg.IsSeen = org.IsSeen;
			msg.MessageID = Calendar.getInstance().getTimeInMillis()+"";
			
			msg.save(db, error);
		}		
	}
	

	/**
	 * Loads the full row and delegates. A missing row makes the overload do nothing.
	 */
	public static void queueMoveOperation(SQLiteDatabase db, long iitem, String FolderID) {
		MailMessage org = MailMessage.getMessageForID(db, iitem);
		queueMoveOperation(db, org, FolderID ) ; 
	}

	/**
	 * Queues a move and applies it locally at once. Both the queued row and the original keep the
	 * previous folder in BodyAbstract, and the queued row's FolderID is the target. Nothing
	 * happens when the target is null or equals the current folder.
	 */
	public static void queueMoveOperation(SQLiteDatabase db, MailMessage org, String FolderID) {
		if(org!=null && FolderID != null && !org.FolderID.equals(FolderID))
		{
			MailMessage msg = new MailMessage();
			String error="";
			
			msg._id=-1;
			msg.OriginalMessageID=org.MessageID;
			msg.OriginalMessageChangeKey=org.MessageChangeKey;
			msg.Direction = MSG_DIRECTION_OUT;
			msg.Status = MSG_STATUS_QUEUED;
			msg.SendAction=MailMessage.MSG_SEND_ACTION_MOVE;
			msg.FolderID = FolderID;
			msg.BodyAbstract = org.FolderID;
			msg.IsSeen=true;
			msg.MessageID = Calendar.getInstance().getTimeInMillis()+"";
			
			msg.save(db, error);
			
			org.BodyAbstract = org.FolderID;
			org.FolderID = FolderID;
			org.save(db, error);
		}				
	}
	
	/**
	 * Looks up by server MessageID rather than row id. Returns null unless exactly one row
	 * matches.
	 */
	public static MailMessage getMessageForMessageID(SQLiteDatabase db, String msgid) {
		try
		{
			MailMessage msg = new MailMessage();
			String error="";
			
			ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNames(), "MessageID=?", new String[]{msgid}, null, null, null, null, error);
			
			if(al!=null && al.size()==1)
				return((MailMessage)(al.get(0)));
		}
		catch(Exception ex) {}
		return(null);
	}
	
	/**
	 * Same lookup by MessageID, without the Body and BodyAbstract columns.
	 */
	public static MailMessage getMessageForMessageIDCompact(SQLiteDatabase db, String msgid) {
		try
		{
			MailMessage msg = new MailMessage();
			String error="";
			
			ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNamesCompact(), "MessageID=?", new String[]{msgid}, null, null, null, null, error);
			
			if(al!=null && al.size()==1)
				return((MailMessage)(al.get(0)));
		}
		catch(Exception ex) {}
		return(null);
	}	
	
	/**
	 * Plain-text quote header. Angle brackets in addresses become square brackets, and the Subject
	 * line ends with a blank line before the quoted body.
	 */
	public String getFormattedHeader() {
		String hdr="";
		
		if(StrFrom!=null) hdr+="From: " + StrFrom.replaceAll("<", "[").replaceAll(">", "]") +"\n";
		if(ReceivedOn!=null) hdr+="Received: "+ DateFormat.format(Constants.getDFMT_DATETIME_FULL(), ReceivedOn) + "\n";
		if(StrTo!=null) hdr+="To: " + StrTo.replaceAll("<", "[").replaceAll(">", "]") +"\n";
		if(StrCC!=null) hdr+="CC: " + StrCC.replaceAll("<", "[").replaceAll(">", "]") +"\n";
		if(Subject!=null) hdr+="Subject: " + Subject+"\n\n";
		
		return(hdr);
	}

    /**
     * HTML form of the same header. Address brackets are swapped before XML encoding, and the date
     * uses the app's full date-time pattern.
     */
    public String getHTMLFormattedHeader() {
        String hdr="";

        if(StrFrom!=null) hdr+="<b>From:</b> " + StoopidHelpers.EncodeXML(StrFrom.replaceAll("<", "[").replaceAll(">", "]")) +"<br>";
        if(ReceivedOn!=null) hdr+="<b>Received:</b> "+ DateFormat.format(Constants.getDFMT_DATETIME_FULL(), ReceivedOn) + "<br>";
        if(StrTo!=null) hdr+="<b>To:</b> " + StoopidHelpers.EncodeXML(StrTo.replaceAll("<", "[").replaceAll(">", "]")) +"<br>";
        if(StrCC!=null) hdr+="<b>CC:</b> " + StoopidHelpers.EncodeXML(StrCC.replaceAll("<", "[").replaceAll(">", "]")) +"<br>";
        if(Subject!=null) hdr+="<b>Subject:</b> " + StoopidHelpers.EncodeXML(Subject)+"<br/><br/>";

        return(hdr);
    }

    /**
     * Returns a file-name-friendly name for one attachment. Each list line is ID, tab, name. Names
     * lose characters such as brackets, slashes, quotes and colons, and html, htm or txt names
     * containing spaces get underscores. An empty list returns the ID unchanged.
     */
    public String getUniqueAttachmentName(String AttachmentID) {
        String fname;
        if(AttachmentList==null || AttachmentList.length()==0)
        {
            fname=AttachmentID;
        }
        else
        {
            String atts[] = AttachmentList.split("\n");
            if(atts!=null && atts.length!=0)
            {
                Hashtable<String, String> htnames = new Hashtable<String, String>();
                for(int i=0; i< atts.length; i++)
                {
                    String s = atts[i];
                    try
                    {
                        String pieces[] = s.split("\t");
                        if(pieces!=null && pieces.length>=2)
                        {
                            fname = pieces[1];

                            fname = fname.replace("[", "");
                            fname = fname.replace("]", "");
                            fname = fname.replace("/", "");
                            fname = fname.replace("*", "");
                            fname = fname.replace("\\", "");
                            fname = fname.replace("?", "");
                            fname = fname.replace(";", "");
                            fname = fname.replace("=", "");
                            fname = fname.replace("+", "");
                            fname = fname.replace("<", "");
                            fname = fname.replace(">", "");
                            fname = fname.replace(",", "");
                            fname = fname.replace("\"", "");
                            fname = fname.replace(":", "");

                            String sfname = fname.toLowerCase();
                            if((sfname.endsWith(".html") || sfname.endsWith(".htm") || sfname.endsWith(".txt")) && fname.contains(" "))
                            {
                                fname = fname.replace(" ", "_");
                            }

                            // Names are recorded only for lines before the match, so a match can
                            // collide only with earlier attachments. For example, a second
                            // "doc.pdf" at index 1 becomes "doc1.pdf".
                            if(pieces[0].equals(AttachmentID))
                            {
                                if (i == 0 || !htnames.containsKey(fname))
                                    return fname;

                                int idot = fname.lastIndexOf(".");
                                // A name with no dot, or with only a leading dot, gets the index
                                // at the end instead, so "notes" at index 2 becomes "notes2".
                                if (idot <= 0) {
                                    fname += i;
                                    return fname;
                                }

                                String tfname = fname.substring(0, idot) + i + fname.substring(idot);
                                fname = tfname;
                                return fname;
                            }
                            htnames.put(fname, fname);
                        }
                    }
                    catch(Exception ex)
                    {
                    }
                }

                // When no line has the requested ID, the ID itself is cleaned of the same
                // characters and returned.
                fname=AttachmentID.replace("[", "");
                fname=fname.replace("]", "");
                fname=fname.replace("/", "");
                fname=fname.replace("*", "");
                fname=fname.replace("\\", "");
                fname=fname.replace("?", "");
                fname=fname.replace(";", "");
                fname=fname.replace("=", "");
                fname=fname.replace("+", "");
                fname=fname.replace("<", "");
                fname=fname.replace(">", "");
                fname=fname.replace(",", "");
                fname=fname.replace("\"", "");
                fname=fname.replace(":", "");
            }
            else
            {
                fname=AttachmentID;
            }
        }

        return fname;
    }
	
	/**
	 * Recomputes status text and download state for each parsed attachment. An attachment being
	 * downloaded shows its size and a wait message. Otherwise the expected path is checked under
	 * both the current and the older naming, each with a fallback path when missing. A non-empty
	 * file at the new path wins over the old one and sets cachedPath and isDownloaded; with
	 * neither, the status shows the download prompt.
	 */
	public void refreshAttachmentStatus(BaseServiceProvider bsp) {
		String pth;
		if(Attachments!=null)
		{
			for(int i=0; i<Attachments.size(); i++)
			{
				AttachmentInfo ai = Attachments.get(i);
				// Reset first, so an attachment whose file has gone is not left marked as
				// downloaded.
				ai.isDownloaded=false;

                String sz="";
                // The size text is shown only when the list gave a size above zero.
                if(ai.Size>0) sz="(" + FileType.formatFileSize(ai.Size)+") ";
				if(AttachmentManager.isDownloading(ai.AttachmentID))
					ai.statusString=sz + MainApp.Instance.getString(R.string.downloading_please_wait_);
				else
				{
					if(ai.AttachmentID!=null)
					{
						pth = bsp.makeAttachmentPath(this, ai.AttachmentID);
						CallLogger.Log("MailMesssage:: Attachmentpath " + pth);
						try
						{
							String realPath = SecurityConfig.getRealAttachmentName(pth, isIRMProtected(IRMFlags));
							String realPathOld = SecurityConfig.getRealAttachmentNameOld(pth, isIRMProtected(IRMFlags));
							File fl = new File(realPath);
							if(!fl.exists())
							{
								CallLogger.Log("MailMesssage:: Path " + realPath + " does not exist");
								realPath = StoopidHelpers.getVenusFallBackPath(realPath);
								CallLogger.Log("Real Path does not exist, Falling back to " + realPath);
								fl = new File(realPath);
							}

							File flold = new File(realPathOld);
							if(!flold.exists())
							{
								CallLogger.Log("MailMesssage:: Path " + realPathOld + " does not exist");
								realPathOld = StoopidHelpers.getVenusFallBackPath(realPathOld);
								CallLogger.Log("Old Path does not exist, Falling back to " + realPathOld);
								flold = new File(realPathOld);
							}
							
							if(fl.exists() && fl.length()>0)
							{
								CallLogger.Log("MailMesssage:: realPath exists");
								ai.statusString = MainApp.Instance.getString(R.string.downloaded_) + FileType.formatFileSize(fl.length());
								ai.cachedPath=realPath;
								ai.isDownloaded=true;
							}
							else if(flold.exists() && flold.length()>0)
							{
								CallLogger.Log("MailMesssage:: realPathOld exists");
								ai.statusString = MainApp.Instance.getString(R.string.downloaded_) + FileType.formatFileSize(flold.length());
								ai.cachedPath=realPathOld;
								ai.isDownloaded=true;
							}
							else
								ai.statusString = sz + MainApp.Instance.getString(R.string._click_once_to_download_);
						}
						catch(Exception ex1){}
					}
				}
			}
		}
	}

	/**
	 * Parses the attachment list into AttachmentInfo objects. Each line is ID, name, and
	 * optionally size and content id, separated by tabs. Lines with fewer than two fields are
	 * skipped and a bad size is ignored. A null or empty list gives null.
	 */
	public static ArrayList<AttachmentInfo> getAttachments(String AttList) {
		ArrayList<AttachmentInfo> attlist=null;
		String fname;
		
		if(AttList==null || AttList.length()==0) return(null);
		String atts[] = AttList.split("\n");
		if(atts==null || atts.length==0) return(null);
		
		attlist = new ArrayList<AttachmentInfo>();
		AttachmentInfo ai;

		Hashtable<String, String> htnames = new Hashtable<String, String>();
		for(int i=0; i< atts.length; i++)
		{
			String s = atts[i];
			try
			{
				String pieces[] = s.split("\t");
				if(pieces!=null && pieces.length>=2)
				{
					fname = pieces[1];
					// htnames persists across lines, so a later duplicate name is renumbered with
					// its line index.
					String tfname = getUniqueFileName(fname, htnames, i);
					ai = new AttachmentInfo();
					ai.AttachmentID = pieces[0];
					ai.AttachmentName = pieces[1];
					ai.AttachmentUniqueName = tfname;
					FileType ft = FileType.getFileType(fname);
					if(ft!=null) ai.IconResource = ft.Icon;
					if(pieces.length>=3)
					{
						try
						{
							ai.Size = Integer.parseInt(pieces[2]);
						}
						catch(Exception ex) {}
					}
					if(pieces.length>=4)
					{
						try
						{
							ai.ContentID = pieces[3];
						}
						catch(Exception ex) {}
					}
					
					attlist.add(ai);
				}
			}
			catch(Exception ex){}
		}
		
		return(attlist);
	}

	public static String getUniqueFileName(String fname, Hashtable<String, String> htnames, int offs) {
		String tfname = fname.replace("[", "");
		tfname = tfname.replace("]", "");
		tfname = tfname.replace("/", "");
		tfname = tfname.replace("*", "");
		tfname = tfname.replace("\\", "");
		tfname = tfname.replace("?", "");
		tfname = tfname.replace(";", "");
		tfname = tfname.replace("=", "");
		tfname = tfname.replace("+", "");
		tfname = tfname.replace("<", "");
		tfname = tfname.replace(">", "");
		tfname = tfname.replace(",", "");
		tfname = tfname.replace("\"", "");
		tfname = tfname.replace(":", "");
		if(offs!=0 && htnames.containsKey(tfname)) {
            int idot = tfname.lastIndexOf(".");
            if (idot <= 0)
                tfname += offs;
            else {
                tfname = tfname.substring(0, idot) + offs + tfname.substring(idot);
            }
        }
        htnames.put(tfname, tfname);
		return tfname;
	}
	

	/**
	 * Rebuilds the cached Attachments from AttachmentList; call it after changing the list.
	 */
	public void UpdateAttachmentInfoList() {
		Attachments=getAttachments(AttachmentList);
	}
	
	/**
	 * Each type test masks MessageType with its flag and compares, so other bits set at the same
	 * time do not matter.
	 */
	public boolean IsMeetingRequest() {
		return((MessageType & MSG_TYPE_MEETING_REQ) == MSG_TYPE_MEETING_REQ);
	}
	/**
	 * 18 has two bits, so this is true only when both the cancel and the request bits are set.
	 * Such a message also passes IsMeetingRequest and IsMeetingCancel.
	 */
	public boolean IsMeetingDecline() {
		return((MessageType & MSG_TYPE_MEETING_DECLINE) == MSG_TYPE_MEETING_DECLINE);
	}

	public boolean IsMeetingCancel() {
		return((MessageType & MSG_TYPE_MEETING_CANCEL) == MSG_TYPE_MEETING_CANCEL);
	}
	/**
	 * The static forms take a raw MessageType value, so no object is needed.
	 */
	public static boolean IsMeetingRequest(int typ) {
		return((typ & MSG_TYPE_MEETING_REQ) == MSG_TYPE_MEETING_REQ);
	}
	public static boolean IsMeetingCancel(int typ) {
		return((typ & MSG_TYPE_MEETING_CANCEL) == MSG_TYPE_MEETING_CANCEL);
	}
	public static boolean IsMeetingDecline(int typ) {
		return((typ & MSG_TYPE_MEETING_DECLINE) == MSG_TYPE_MEETING_DECLINE);
	}

	public boolean IsCalendarMessage() {
		return((MessageType & MSG_TYPE_CALENDAR) == MSG_TYPE_CALENDAR);
	}

	public static boolean IsCalendarMessage(int typ) {
		return((typ & MSG_TYPE_CALENDAR) == MSG_TYPE_CALENDAR);
	}

	public boolean IsDeliveryNotification() {
		return((MessageType & MSG_TYPE_DELIVERY_NOTIFICATION) == MSG_TYPE_DELIVERY_NOTIFICATION);
	}
	public static boolean IsDeliveryNotification(int typ) {
		return((typ & MSG_TYPE_DELIVERY_NOTIFICATION) == MSG_TYPE_DELIVERY_NOTIFICATION);
	}
	
	public boolean IsRecallReport() {
		return((MessageType & MSG_TYPE_RECALL_REPORT) == MSG_TYPE_RECALL_REPORT);
	}
	public static boolean IsRecallReport(int typ) {
		return((typ & MSG_TYPE_RECALL_REPORT) == MSG_TYPE_RECALL_REPORT);
	}

	/**
	 * Loads every row that is not a received message, meaning the full outbound queue with drafts,
	 * including bodies. Returns null on exception.
	 */
	public static ArrayList<MailMessage> getMessageQueue(SQLiteDatabase db) {	
		try
		{
			MailMessage msg = new MailMessage();
			String error="";
			
			ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNames(), "Status<>?", new String[]{""+MailMessage.MSG_STATUS_RECEIVED}, null, null, null, null, error);
			if(al!=null)
			{
				ArrayList<MailMessage> list = new ArrayList<MailMessage>();
				for(int i=0; i<al.size(); i++)
					list.add((MailMessage)(al.get(i)));
				return(list);
			}
		}
		catch(Exception ex) {}
		return(null);
	}
	/**
	 * Counts draft and autosaved rows; an exception is logged and gives 0.
	 */
	public static int getMessageDraftsCount(SQLiteDatabase db) {	
		try
		{
			int i=0;
			try
			{
				MailMessage obj = new MailMessage();
				String err="";
				String qry = "Status=? or Status=?";
				i=obj.doScalarQuery(db, "count(*)", qry, new String[]{"" + MailMessage.MSG_STATUS_AUTOSAVED, ""+MailMessage.MSG_STATUS_DRAFT}, err);
	
			}
			catch(Exception ex)
			{
				Log.e("WND-DBG", "Exception getting message count:" + ex.getMessage());
			}
			finally
			{
			}	
			return i;
		}
		finally
		{
		}
	}
	/**
	 * Loads draft and autosaved rows with all columns, or null on exception.
	 */
	public static ArrayList<MailMessage> getMessageDrafts(SQLiteDatabase db) {	
		try
		{
			MailMessage msg = new MailMessage();
			String error="";
			
			ArrayList<DBBase> al = msg.loadWhere(db, false, msg.getColumnNames(),
					"Status=? or Status=?", 
					new String[]{""+ MailMessage.MSG_STATUS_AUTOSAVED, ""+MailMessage.MSG_STATUS_DRAFT}, 
					null, null, null, null, error);
			if(al!=null)
			{
				ArrayList<MailMessage> list = new ArrayList<MailMessage>();
				for(int i=0; i<al.size(); i++)
					list.add((MailMessage)(al.get(i)));
				return(list);
			}
		}
		catch(Exception ex) {}
		return(null);
	}
	/**
	 * Deletes all rows received at or after the given time in milliseconds. Blobs go first, so
	 * their keys can still be read from the rows.
	 */
	public static void deleteItemsFromDate(SQLiteDatabase db, long timeInMillis) { 
		try
		{
			MailMessage obj = new MailMessage();
			String err="";
			String qry = "delete from " + obj.getTableName() + " where ReceivedOn>=" + timeInMillis;
			deleteBlobsForCondition("ReceivedOn>=" + timeInMillis, null);
			obj.doQuery(db, qry, err);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception cleaning message queue:" + ex.getMessage());
		}
		finally
		{
		}
		
	}
	public String getMessageFinalBody(SQLiteDatabase db, AccountParameters ap)
	{ return(getMessageFinalBody(db, ap, true)); }

	/**
	 * Builds the body to send, or returns null when Body is null. The signature is added unless
	 * disabled. For any action other than a plain send with QuoteOriginal set, bMerge true merges
	 * the original's header and body in, while false appends only the original's header. All other
	 * cases are wrapped by HTMLWrap in the account's body style.
	 */
	public String getMessageFinalBody(SQLiteDatabase db, AccountParameters ap, boolean bMerge) {
		String sBody=null;
		if(Body!=null)
		{
			MailMessage orgMessage = null;
			// The original is loaded by server id before it is known whether quoting is needed.
			if(OriginalMessageID!=null) orgMessage= MailMessage.getMessageForMessageID(db, OriginalMessageID);
			
			sBody = Body;
			String sFmt = BodyFormat;
			if(sFmt.equals("HTML"))
			{
				// Text that is not already HTML is XML-encoded and gets <br> for newlines before
				// links are added.
				if(!getBodyIsHTML()) sBody=StoopidHelpers.EncodeXML(sBody).replace("\n", "<br>");
				sBody=StoopidHelpers.linkifyString(sBody);
				
				String sign = ap.getSignature(sFmt);
				if(ap!=null && sign!=null && !isSignatureDisabled())
				{
					// An HTML signature is appended as is, while a plain one is encoded first.
					if(ap.isSignatureHTML()) sBody = sBody + "<br><br>" + sign;
					else sBody = sBody + "<br><br>" + (StoopidHelpers.EncodeXML(sign).replace("\n", "<br>"));
				}
			}
			else
			{
				String sign = ap.getSignature(sFmt);
				if(ap!=null && sign!=null && !isSignatureDisabled())
				{
					sBody = sBody + "\n\n"+sign;
				}
			}
			
			if(SendAction!= MailMessage.MSG_SEND_ACTION_SEND && QuoteOriginal)
			{
				//If merge is false, only the header of the original message is appended
				//If merge is true, the user's text is merged with the original message body
				if(bMerge)
				{		
					if(orgMessage!=null)
					{
						if(sFmt.equals("Text"))
						{
							sBody=MergeTextBodies(sBody, orgMessage);
						}
						else //HTML
						{
							sBody=MergeHTMLBodies(sBody, orgMessage, ap.BodyStyle);
						}
					}
				}
				else
				{
					// Closing html tags are removed from the user's text, so the header appended
					// after it does not land outside the document.
					String sBody1 = removeHTMLTag(sBody);
					if(sFmt.equals("HTML"))
					{
						sBody1+="<br>";
						if(orgMessage!=null)
                            sBody1+="<br><span style=\"color:black\">-----Original Message-----\n<br>"+orgMessage.getHTMLFormattedHeader()+"</span>";
                        if(!StoopidHelpers.isNullOrEmpty(ap.BodyStyle)) sBody1 = "<span style=\"" + ap.BodyStyle + "\">" + sBody1 + "</span>";
					}
					else
					{
						sBody1+="\r\n";
						if(orgMessage!=null)
							sBody1+="\n\n-----Original Message-----\n"+orgMessage.getFormattedHeader();
					}
					
					// The header-only result is wrapped with the format and body style, as in the
					// non-quoting branch.
					sBody = StoopidHelpers.HTMLWrap(sFmt, sBody1, ap.BodyStyle);
				} //if(bMerge)
			}
			else
			{
				//Wrap the whole thing up in HTML if present
				sBody = StoopidHelpers.HTMLWrap(sFmt, sBody, ap.BodyStyle);
			}
		}
		return(sBody);
	}
	
	/**
	 * Works like getMessageFinalBody with merging, but always encodes an HTML body as text and
	 * does not add links. With no original, the own Body is returned as is; with no own Body, the
	 * original's body is returned.
	 */
	public String appendEncryptedBody(AccountParameters ap, MailMessage orgMessage)
	{
		String s;
		if(orgMessage==null) s=Body;
		else if(Body==null) s=orgMessage.Body;
		else
		{
			String sBody = Body;
			String sFmt = BodyFormat;
			if(sFmt.equals("HTML"))
			{
				sBody = StoopidHelpers.EncodeXML(sBody).replace("\n", "<br>");
				
				String sign = ap.getSignature(sFmt);
				if(ap!=null && sign!=null && !isSignatureDisabled())
				{
					if(ap.isSignatureHTML()) sBody = sBody + "<br><br>" + sign;
					else sBody = sBody + "<br><br>" + (StoopidHelpers.EncodeXML(sign)).replace("\n", "<br>");
				}
			}
			else
			{
				String sign = ap.getSignature(sFmt);
				if(ap!=null && sign!=null && !isSignatureDisabled())
				{
					sBody = sBody + "\n\n"+sign;
				}
			}
			
			if(sFmt.equals("Text"))
				s=MergeTextBodies(sBody, orgMessage); else s=MergeHTMLBodies(sBody, orgMessage, ap.BodyStyle);
		}
		
		return(s);
	}
	
	/**
	 * Finds the first closing html tag, ignoring case, and removes every exact copy of it. For
	 * example, "hi</HTML >" becomes "hi". Text without such a tag comes back unchanged.
	 */
	private String removeHTMLTag(String sBody)
	{
		String lowbody = sBody.toLowerCase();
		if(lowbody.contains("</html"))
		{
			int tagstart = lowbody.indexOf("</html");
			
			if(tagstart!=-1)
			{
				int tagend = lowbody.indexOf(">", tagstart);
				if(tagend!=-1)
				{
					String srep = sBody.substring(tagstart, tagend+1);
					sBody = sBody.replace(srep, "");
				}
			}
		}
		return sBody;
	}
	
	/**
	 * Inserts the user's text and the original's header right after the original's opening body
	 * tag, so the reply sits inside the original document. With no body tag, or no '>' after it,
	 * the block goes before the whole original. The block is wrapped in bodyStyle when one is
	 * given. With no original body, only the user's text is returned.
	 */
	private String MergeHTMLBodies(String body, MailMessage org, String bodyStyle) {
		//TODO: Verify that when Orignal Message is MBCS, accented, special chars etc, everything is okay
		String sfinalBody = "";
		String stobeinserted = "";
		if(body!=null) stobeinserted+=body;
		if(org!=null && org.Body!=null) {
			stobeinserted += "<br><br><span style=\"color:black\">\n-----Original Message-----\n<br>" + org.getHTMLFormattedHeader() + "</span>";
            if(!StoopidHelpers.isNullOrEmpty(bodyStyle)) stobeinserted = "<span style=\"" + bodyStyle + "\">" + stobeinserted + "</span>";

			// The original is passed through fixupMBCS before the body tag is searched, so the
			// insert index refers to the processed text.
			String escBody = StoopidHelpers.fixupMBCS(org.Body);

			String orgLow = escBody.toLowerCase();
			int iinsert = orgLow.indexOf("<body");
			boolean bInserted = false;
			if(iinsert>=0)
			{
				iinsert = orgLow.indexOf(">", iinsert+1);
				if(iinsert>0)
				{
					iinsert++;
					String sprefix = escBody.substring(0, iinsert);
					sfinalBody = sprefix; 
					sfinalBody += stobeinserted+"<br>";
					sfinalBody += escBody.substring(iinsert);
					bInserted = true;
				}
			}

			if(!bInserted) {
				sfinalBody = stobeinserted + "<br>" + escBody;
			}
		}
		else sfinalBody = stobeinserted;
		return sfinalBody;
	}

	/**
	 * Plain-text merge: the user's text, then the quote marker, the original's header and its
	 * body. A null original gives just the user's text, or "" if both are null.
	 */
	private String MergeTextBodies(String body, MailMessage org) {
		//TODO: Verify that when Orignal Message is MBCS, accented, special chars etc, everything is okay
		String sfinal = "";
		if(body!=null) sfinal+=body;

		if(org!=null) {
			sfinal += "\n\n-----Original Message-----\n";
			sfinal +=org.getFormattedHeader();
			if(org.Body!=null) sfinal +=org.Body;
		}

		return sfinal;
	}

	/**
	 * True when the attachment list ends with one of the calendar file names, so only the last
	 * listed attachment is checked.
	 */
	public boolean isCalendarRequest() {
		return((AttachmentList!=null) && (AttachmentList.endsWith("TDinvite.vcs") || AttachmentList.endsWith("TDreply.vcs") || (AttachmentList.endsWith("TDcancel.vcs")
				|| AttachmentList.endsWith("TDresp.vcs") || AttachmentList.endsWith("TDPublish.vcs") || AttachmentList.endsWith("TDPropose.vcs"))));
	}
	
	/**
	 * Finds the next inbound message by ReceivedOn, limited to this folder unless the account has
	 * no open folder. The query uses >= and a limit of 2 because the current message itself
	 * usually matches. The loop returns the first row with another _id, or null at the end of the
	 * list.
	 */
	public MailMessage getNextMessage(SQLiteDatabase db, boolean bSearch) {
		String searchResClause = "IsSearchResult is null OR IsSearchResult=0";
		if(bSearch) searchResClause = "IsSearchResult=1";

		// The provider found by the fixed account key holds the open-folder setting that decides
		// between all folders and this folder.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
		String whereClause;
		ArrayList<DBBase> dbs;
		if(bsp.mAccountParams.CurrentOpenFolder==null)
		{
			whereClause =  "ReceivedOn>=? AND Direction=? AND (" + searchResClause + ")";
			dbs = loadWhere(db, true, getColumnNames(), whereClause,
					new String[]{ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""}, null, null, 
					"ReceivedOn ASC,_id ASC", "2", "");
		}
		else
		{
			whereClause = "FolderID =? AND ReceivedOn>=? AND FolderID=? and Direction=? AND (" + searchResClause + ")";
			dbs = loadWhere(db, true, getColumnNames(), whereClause,
					new String[]{FolderID, ReceivedOn.getTime()+"", FolderID, MailMessage.MSG_DIRECTION_IN+""}, null, null, 
					"ReceivedOn ASC,_id ASC", "2", "");
		}
		if(dbs!=null && dbs.size()>0) 
		{
			for(int i=0;i<dbs.size(); i++) {
				if(((MailMessage)(dbs.get(i)))._id!=_id) return((MailMessage)(dbs.get(i)));
			}
		}
		return(null);
	}

	/**
	 * bCheckFolder true defers to the open-folder variant; false always stays within this
	 * message's folder.
	 */
	public MailMessage getNextMessage(SQLiteDatabase db, boolean bSearch, boolean bCheckFolder) {
		if(bCheckFolder) return(getNextMessage(db, bSearch));
		else
		{						
			String searchResClause = "IsSearchResult is null OR IsSearchResult=0";
			if(bSearch) searchResClause = "IsSearchResult=1";

			String whereClause = "FolderID=? AND ReceivedOn>=? AND Direction=? AND (" + searchResClause + ")";
			ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), whereClause,
					new String[]{FolderID, ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""}, null, null, 
					"ReceivedOn ASC,_id ASC", "2", "");
			if(dbs!=null && dbs.size()>0) 
			{
				for(int i=0;i<dbs.size(); i++) {
					if(((MailMessage)(dbs.get(i)))._id!=_id) return((MailMessage)(dbs.get(i)));
				}
			}
		}
		return(null);
	}
	
	/**
	 * Adds an optional conversation filter. The conversation id is encrypted when device
	 * encryption policy is on, so it compares with the value saved under that policy.
	 */
	public MailMessage getNextMessage(SQLiteDatabase db, boolean bSearch, boolean bCheckFolder, boolean isShowAsConversationON) {
		if(bCheckFolder) return(getNextMessage(db, bSearch));
		else
		{
			String searchResClause = "IsSearchResult is null OR IsSearchResult=0";
			if(bSearch) searchResClause = "IsSearchResult=1";

			String convClause = "";
			String args[] = null;
			if(isShowAsConversationON) {
				convClause = "ConversationID=? AND ";
				String convID = ConversationID;
				if(PolicyManager.polDeviceEncryptionRequired()) convID = SecurityConfig.encrypt(convID);
				args = new String[]{convID, FolderID, ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""};
			} else {
				args = new String[]{FolderID, ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""};
			}
			String whereClause = convClause + "FolderID=? AND ReceivedOn>=? AND Direction=? AND (" + searchResClause + ")";
			ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), whereClause,
					args, null, null,
					"ReceivedOn ASC,_id ASC", "2", "");
			if(dbs!=null && dbs.size()>0)
			{
				for(int i=0;i<dbs.size(); i++) {
					if(((MailMessage)(dbs.get(i)))._id!=_id) return((MailMessage)(dbs.get(i)));
				}
			}
		}
		return(null);
	}
	
	/**
	 * Mirror of getNextMessage, using <= on ReceivedOn, descending order and the same skip of the
	 * current row.
	 */
	public MailMessage getPrevMessage(SQLiteDatabase db, boolean bSearch) {
		String searchResClause = "IsSearchResult is null OR IsSearchResult=0";
		if(bSearch) searchResClause = "IsSearchResult=1";

		String whereClause;
		ArrayList<DBBase> dbs;
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
		if(bsp.mAccountParams.CurrentOpenFolder==null)
		{
			whereClause = "ReceivedOn<=? and Direction=? AND (" + searchResClause + ")";
			dbs = loadWhere(db, true, getColumnNames(), whereClause,
					new String[]{ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""}, null, null, 
					"ReceivedOn DESC,_id DESC", "2", "");
		}
		else
		{
			whereClause = "FolderID =? AND ReceivedOn<=? and FolderID=? and Direction=? AND (" + searchResClause + ")";
			dbs = loadWhere(db, true, getColumnNames(), whereClause,
					new String[]{FolderID, ReceivedOn.getTime()+"", FolderID, MailMessage.MSG_DIRECTION_IN+""}, null, null, 
					"ReceivedOn DESC,_id DESC", "2", "");
		}

		if(dbs!=null && dbs.size()>0) 
		{
			for(int i=0;i<dbs.size(); i++) {
				if(((MailMessage)(dbs.get(i)))._id!=_id) return((MailMessage)(dbs.get(i)));
			}
		}
		return(null);
	}
	
	/**
	 * bCheckFolder true defers to the open-folder variant; false stays within this message's
	 * folder.
	 */
	public MailMessage getPrevMessage(SQLiteDatabase db, boolean bSearch, boolean bCheckFolder) {
		if(bCheckFolder) return(getPrevMessage(db, bSearch));
		else
		{
			String searchResClause = "IsSearchResult is null OR IsSearchResult=0";
			if(bSearch) searchResClause = "IsSearchResult=1";
			
			String whereClause = "FolderID =? AND ReceivedOn<=? and Direction=? AND (" + searchResClause + ")";
			ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), whereClause,
					new String[]{FolderID, ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""}, null, null, 
					"ReceivedOn DESC,_id DESC", "2", "");
			if(dbs!=null && dbs.size()>0) 
			{
				for(int i=0;i<dbs.size(); i++) {
					if(((MailMessage)(dbs.get(i)))._id!=_id) return((MailMessage)(dbs.get(i)));
				}
			}
		}
		return(null);
	}
	
	/**
	 * Previous-message lookup with the same optional conversation filter and id encryption as the
	 * matching getNextMessage.
	 */
	public MailMessage getPrevMessage(SQLiteDatabase db, boolean bSearch, boolean bCheckFolder, boolean isShowAsConversationOn) {
		if(bCheckFolder) return(getPrevMessage(db, bSearch));
		else
		{
			String searchResClause = "IsSearchResult is null OR IsSearchResult=0";
			if(bSearch) searchResClause = "IsSearchResult=1";

			String convClause = "";
			String args[] = null;
			if(isShowAsConversationOn) {
				convClause = "ConversationID =? AND ";
				String convID = ConversationID;
				if(PolicyManager.polDeviceEncryptionRequired()) convID = SecurityConfig.encrypt(convID);
				args = new String[]{convID, FolderID, ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""};
			} else {
				args = new String[]{FolderID, ReceivedOn.getTime()+"", MailMessage.MSG_DIRECTION_IN+""};
			}
			String whereClause = convClause + "FolderID =? AND ReceivedOn<=? and Direction=? AND (" + searchResClause + ")";
			ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), whereClause, args, null, null,
					"ReceivedOn DESC,_id DESC", "2", "");
			if(dbs!=null && dbs.size()>0)
			{
				for(int i=0;i<dbs.size(); i++) {
					if(((MailMessage)(dbs.get(i)))._id!=_id) return((MailMessage)(dbs.get(i)));
				}
			}
		}
		return(null);
	}

	public static ArrayList<DBBase> getHomeMail(SQLiteDatabase db, AccountParameters ap) {
		// Defaults to at most six messages.
		return getHomeMail(db, ap, 6);
	}

	/**
	 * Column list without Body and BodyAbstract. The new array is sized two shorter, so both names
	 * must be present in getColumnNames.
	 */
	public String[] getColumnNamesCompact() {
		String cols[] = getColumnNames();
		String nc[] = new String[cols.length-2];
		int curr=0;
		for(int i=0; i<cols.length; i++)
			if(!cols[i].equals("Body") && !cols[i].equals("BodyAbstract")) nc[curr++]=cols[i];
		return(nc);
	}

	/**
	 * Unread, undeleted inbound messages from the last 24 hours, newest first, at most MaxMails,
	 * loaded without bodies.
	 */
	public static ArrayList<DBBase> getHomeMail(SQLiteDatabase db, AccountParameters ap, int MaxMails) {

		MailMessage msg = new MailMessage();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		long lreceivetime = cal.getTimeInMillis();

		ArrayList<DBBase> dbs = msg.loadWhere(db, true, msg.getColumnNamesCompact(),
				"ReceivedOn>? AND IsSeen=0 AND IsDeleted=0 AND Direction=? AND (IsSearchResult is null OR IsSearchResult=0)",
				new String[]{lreceivetime+"", MailMessage.MSG_DIRECTION_IN+""}, null, null, "ReceivedOn DESC",
				MaxMails+"", "");

		return dbs;
	}
	
	/**
	 * Inbound, undeleted, non-sent messages for the widget, newest first and without bodies. When
	 * widget filters are enabled, the stored email filter mode picks one extra condition on flag
	 * status, attachments, importance or read state; other modes add none.
	 */
	public static ArrayList<DBBase> getWidgetMail(SQLiteDatabase db, int MaxMails) {
		MailMessage msg = new MailMessage();
		String FilterSuffix = "";
		if(SYMUtils.isFiltersAppliedOnMailWidgetStateEnabled(MainApp.Instance)){
            RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
            int mCurrentFilter = rts.EmailFilterMode;
            switch(mCurrentFilter){
                case 2: FilterSuffix = " AND FlagStatus=2 "; break;
                case 6: FilterSuffix = " AND FlagStatus NOT IN (1,2) "; break;
                case 3: FilterSuffix = " AND AttachmentCount<>0 "; break;
                case 5: FilterSuffix = " AND Importance=2 "; break;
                case 1: FilterSuffix = " AND IsSeen=0 "; break;
                case 7: FilterSuffix = " AND (IsSeen=0 OR FlagStatus=2 )";break;
            }
        }
		ArrayList<DBBase> dbs = msg.loadWhere(db, true, msg.getColumnNamesCompact(),
				"IsDeleted=0 AND IsSentItem=0 AND Direction=? AND (IsSearchResult is null OR IsSearchResult=0)" + FilterSuffix,
				new String[]{MailMessage.MSG_DIRECTION_IN+""}, null, null, "ReceivedOn DESC",
				MaxMails+"", "");

		return dbs;
	}
	/**
	 * Inbound, undeleted, non-sent messages from the last nDays days with all columns, newest
	 * first, at most nMax.
	 */
	public static ArrayList<DBBase> getRecentMail(SQLiteDatabase db, AccountParameters ap, int nDays, int nMax) {
		
		MailMessage msg = new MailMessage();
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -nDays);
		long lreceivetime = cal.getTimeInMillis();
		
		ArrayList<DBBase> dbs = msg.loadWhere(db, true, msg.getColumnNames(), 
				"ReceivedOn>? AND IsDeleted=0 AND IsSentItem=0 AND Direction=? AND (IsSearchResult is null OR IsSearchResult=0)",
				new String[]{lreceivetime+"", MailMessage.MSG_DIRECTION_IN+""}, null, null, "ReceivedOn DESC", 
				nMax+"", "");
		
		return(dbs);
	}
	
	/**
	 * Writes a meeting reply calendar file beside the original's attachments and lists it as this
	 * message's single attachment.
	 */
	public void formMeetingResponseVCal(BaseServiceProvider bsp, MailMessage orgMessage, int ResponseAction) {
		String ical = getVCalStringForMeetingResponse(bsp, orgMessage,ResponseAction);
			
		AttachmentCount = 1;
		// Provisional list entry in the tab-separated ID and name form. A successful write
		// replaces it with the file path; a failed write leaves it.
		AttachmentList = "ICS001"+"\t" + "TDresp.vcs";
		
		String pth = bsp.makeAttachmentPath(orgMessage, "TDresp.vcs");
		
		try
		{
			File fl = new File(pth);
			File par = fl.getParentFile();
			// Parent directories are created first; an existing directory does no harm.
			par.mkdirs();
			FileOutputStream fos = new FileOutputStream(pth);
			fos.write(ical.getBytes("UTF-8"));
			fos.close();
			AttachmentCount = 1;
			AttachmentList = pth;
		}
		catch(Exception ex)
		{
		}		
	}
	
	/**
	 * Builds the reply calendar text. The attendee status comes from the action (declined,
	 * tentative, otherwise accepted), and times come from the original meeting in UTC. The UID is
	 * the original meeting id, or a GUID built from its Base64-decoded bytes when the sync layer's
	 * mode flag is set. An empty body is first set to a line break.
	 */
	private String getVCalStringForMeetingResponse(BaseServiceProvider bsp, MailMessage orgMessage, int responseAction) {
		String ResponseVal = "ACCEPTED";
		switch(responseAction)
		{			
			case MailMessage.MSG_SEND_ACTION_DECLINE: ResponseVal = "DECLINED"; break;
			case MailMessage.MSG_SEND_ACTION_TENTATIVE: ResponseVal = "TENTATIVE"; break;
		}
		
		String sEmail = bsp.mAccountParams.EmailAddress;
		
		if(StoopidHelpers.isNullOrEmpty(Body)) setBody("\r\n");

		String UID = orgMessage.MeetingID;
		if(ActiveSyncRequestBase.getLotusMode())
		{
			byte[] buffid = Base64.decode(orgMessage.MeetingID);
			UID = Event.makeEventGUID(buffid);
		}
		
		String sResp = 
				"BEGIN:VCALENDAR\r\n" + 
				"METHOD:REPLY\r\n" +
				"VERSION:2.0\r\n" + 
				"PRODID:-//examplesoft//TOUCHDOWN FOR ANDROID//EN\r\n" +
				"BEGIN:VEVENT\r\n" +
				"DTSTART:" + ExchangeDateFormats.convertToASExchangeDateZulu(orgMessage.MeetingStart, true) + "\r\n" +
				"DTEND:" + ExchangeDateFormats.convertToASExchangeDateZulu(orgMessage.MeetingEnd, true) + "\r\n" +
				"DTSTAMP:" + ExchangeDateFormats.convertToASExchangeDateZulu(new Date(), true) + "\r\n" +
				"UID:" + UID + "\r\n" +
				getOrganizerLine(orgMessage) +
				"ATTENDEE;PARTSTAT=" + ResponseVal + ":MAILTO:" + sEmail + "\r\n" +
				"SEQUENCE:0\r\n" +
				"END:VEVENT\r\n" +
				"END:VCALENDAR";
		return sResp;
	}

	/**
	 * Builds the ORGANIZER line from the first address in the original's From field, with a quoted
	 * CN when a name is present. It is empty when no address parses.
	 */
	private String getOrganizerLine(MailMessage orgMessage) {
        ArrayList<ASAttendee> organizers = ASRequestSync.makeAttendeeArray(orgMessage.StrFrom, 1);
        String s="";
        if(organizers!=null && organizers.size()>0) {
            String CN="";
            ASAttendee asatt = organizers.get(0);
            if(asatt.Name!=null && asatt.Name.length()>0)
                CN = ";CN=\""+asatt.Name+"\"";
            s="ORGANIZER"+CN+":MAILTO:"+asatt.Email+"\r\n";
        }
        return s;
    }

	/**
	 * Text for speech: sender name, subject and stripped body, cut to 3584 characters.
	 */
	public String getSpeakString() {
		StringBuilder sb = new StringBuilder();
		
		String from = Addressee.tryExtractName(StrFrom);
		if(!StoopidHelpers.isNullOrEmpty(from)) sb.append("Message from : " + from + ",");
		if(!StoopidHelpers.isNullOrEmpty(Subject)) sb.append("\n" +Subject + ",");
		sb.append("\n" + getSpeakBody());
		
		String sbod = sb.toString().substring(0, Math.min(3584, sb.length()));
		return(sbod);
	}
	
	public CharSequence getSpeakBody() {
		String s="";
		if(!StoopidHelpers.isNullOrEmpty(Body))
		{
			String sbod;
			// Only the first 10240 characters are stripped, which bounds the work on large bodies.
			sbod=Body.substring(0, Math.min(10240, Body.length()));
			s=StripXML(sbod);
		}
		return s;
	}	

	/**
	 * Returns the distinct row ids of all unseen rows in any direction, read under the shared lock
	 * and inside a transaction. Returns null when db is null or the query fails. The transaction
	 * is marked successful and ended in finally on every path.
	 */
	public static ArrayList<Long> getUnreadMessageIDs(SQLiteDatabase db) {	
		synchronized (mLock) {			
			try
			{
				if(db==null) 
				{
					CallLogger.Log("Error in load : database is null ");
					return(null);
				}
				MailMessage msg = new MailMessage();			
				String[] columns = {"_id"};
				
				ArrayList<Long> al = new ArrayList<Long>();
				
				Cursor curs = null;
				try
				{
					db.beginTransaction();
					curs = db.query(true, msg.getTableName(), columns, "IsSeen=0",
							null, null, null, 
							null, null);
					if(curs!=null)
					{
						if(curs.moveToFirst())
						{
							do {
								Long lng = curs.getLong(0);
								al.add(lng);
							} while(curs.moveToNext() && !curs.isAfterLast());
						}
					}
					else
					{
						al=null;
					} 
				}
				catch(Exception ex)
				{
					String error="Exception performing query on table '" + msg.getTableName() + "' :" + ex.getMessage();
					Log.e("WND-DBG", error);				
					al=null;
				}
				finally
				{
					try
					{
						if(curs!=null) curs.close();
						try{db.setTransactionSuccessful();} catch(Exception ex){}
						db.endTransaction();
					}
					catch(Exception ex)
					{
						String error="Exception performing query on table '" + msg.getTableName() + "' :" + ex.getMessage();
						Log.e("WND-DBG", error);
					}
				}
				return(al);
			}
			finally
			{
			}
		}		
	}

	/**
	 * Strips reply and forward prefixes repeatedly, ignoring case and surrounding spaces: "RE:
	 * Fwd: AW: Plan" becomes "Plan". Null or "" comes back as given.
	 */
	public static String makeConversationID(String subject) {
		try
		{
			while(subject!=null && subject.length()>0)
			{
				subject = subject.trim();
				String lowsubject = subject.toLowerCase();
                String prefix="fw:";
                if(lowsubject.startsWith(prefix))
                {
                    subject = subject.substring(prefix.length());
                    continue;
                }
                prefix="aw:";
                if(lowsubject.startsWith(prefix))
                {
                    subject = subject.substring(prefix.length());
                    continue;
                }
                prefix="re:";
                if(lowsubject.startsWith(prefix))
                {
                    subject = subject.substring(prefix.length());
                    continue;
                }
                prefix="fwd:";
                if(lowsubject.startsWith(prefix))
                {
                    subject = subject.substring(prefix.length());
                    continue;
                }
                break;
			}
		}
		catch(Exception ex) {}
		return subject;
	}

	/**
	 * MessageFlags bits used in this class: 1 signature off, 2 no response, 4 split blob, 8 draft,
	 * 0x10 delivery confirmation, 0x20 read receipt, 0x80 S/MIME signed, 0x100 encrypted, 0x200
	 * S/MIME updated, 0x400 body is HTML, 0x800 search response. This setter is inverted: passing
	 * true clears bit 1.
	 */
	public void setSignature(boolean bSign) {
		if(!bSign) MessageFlags|=1;
		else MessageFlags &= ~1;
	}
	
	public boolean isSignatureDisabled() {
		return (MessageFlags & 1)==1;
	}
	
	public void setNoResponse(boolean bNoResponse) {
		if(bNoResponse) MessageFlags|=2;
		else MessageFlags &= ~2;		
	}
	public boolean isResponseDisabled() {
		return (MessageFlags & 2)==2;
	}	
	public void setSearchResponse(boolean bNoResponse) {
		if(bNoResponse) MessageFlags|=0x800;
		else MessageFlags &= ~0x800;		
	}
	public boolean isSearchResponse() {
		return (MessageFlags & 0x800)==0x800;
	}
	/**
	 * Removes all search-result rows and their blobs from the app database.
	 */
	public static void clearSearchResults() {
		SQLiteDatabase db= BaseServiceProvider.getAppDatabase();
		MailMessage msg= new MailMessage();
		deleteBlobsForCondition("IsSearchResult=1", null); 
		msg.deleteWhere(db, "IsSearchResult=1", null);		
	}
	/**
	 * Bit 4 tells afterLoad that Body holds the blob key rather than the text.
	 */
	public void setBlobSplit(boolean bSplit) {
		if(bSplit) MessageFlags|=4;
		else MessageFlags &= ~4;		
	}
	
	public boolean isSplitBlob() {
		return (MessageFlags & 4)==4;
	}

	/**
	 * Collects the MessageIDs of rows matching cond and deletes their blobs. It always reads from
	 * the app database, whatever database the caller uses, and it must run before the rows
	 * themselves are deleted.
	 */
	public static void deleteBlobsForCondition(String cond, String[] condargs) {
		SQLiteDatabase db= BaseServiceProvider.getAppDatabase();
		MailMessage msg= new MailMessage();
		ArrayList<DBBase> dbs = msg.loadWhere(db, false, new String[]{"_id","MessageID"}, cond, condargs, null, null, null, null, null);
		if(dbs!=null && dbs.size()!=0)
		{
			ArrayList<String> strIDs = new ArrayList<String>();
			for(int i=0; i<dbs.size(); i++)
			{
				MailMessage mm = (MailMessage)(dbs.get(i));
				strIDs.add(mm.MessageID);
			}
			BlobDBHelper.deleteBlobs(strIDs);
		}
	}

	@Override
	public boolean deleteWhere(SQLiteDatabase db, String where, String error) {
		// Every delete by condition on this type also removes matching blobs, and the blobs go
		// first while the rows still exist.
		deleteBlobsForCondition(where, null);
		return(super.deleteWhere(db, where, error));
	}



	/**
	 * Parallel lists. mSortFldNames has a "none" entry at index 0, so display index n lines up
	 * with mSortFlds[n-1].
	 */
	protected static ArrayList<String> mSortFldNames=null;
    protected static ArrayList<String> mSortFlds=null;

	static {
		// Filled at class load, which reads string resources, so MainApp.Instance must be set
		// before this class is first used.
		getSortFieldMap();
	}
	public static ArrayList<String> getSortFieldMap() {
		if(mSortFldNames!=null) return mSortFldNames;
		
		mSortFldNames = new ArrayList<String>();

		mSortFlds=new ArrayList<String>();
        mSortFlds.add("ReceivedOn COLLATE NOCASE ASC");
        mSortFlds.add("ReceivedOn COLLATE NOCASE DESC");                
        mSortFlds.add("StrFrom ASC");
        mSortFlds.add("StrFrom DESC");
        mSortFlds.add("Subject COLLATE NOCASE ASC");
        mSortFlds.add("Subject COLLATE NOCASE DESC");                  
        mSortFlds.add("Size ASC");
        mSortFlds.add("Size DESC");                   
        
        mSortFldNames.add(MainApp.Instance.getString(R.string.none));
        mSortFldNames.add(MainApp.Instance.getString(R.string.date_ascending_));
        mSortFldNames.add(MainApp.Instance.getString(R.string.date_descending_));
		mSortFldNames.add(MainApp.Instance.getString(R.string.sender_ascending_));
		mSortFldNames.add(MainApp.Instance.getString(R.string.sender_descending_));
		mSortFldNames.add(MainApp.Instance.getString(R.string.subject_ascending_));
		mSortFldNames.add(MainApp.Instance.getString(R.string.subject_descending_));
		mSortFldNames.add(MainApp.Instance.getString(R.string.size_ascending_));
		mSortFldNames.add(MainApp.Instance.getString(R.string.size_descending_));
		
		return(mSortFldNames);
	}


	/**
	 * Decodes a sort mode packed as two-digit fields, lowest first. For example, 302 gives field 2
	 * and then field 3, which is "ReceivedOn COLLATE NOCASE DESC,StrFrom ASC". A zero field is
	 * skipped, and a mode with no fields gives null.
	 */
	public static String getSortString(int taskSortMode) {
		String sSort="";
		
		int currorder = taskSortMode;
		while(currorder>0) {
			int currfld = currorder%100;
			currorder/=100;
			
			if(currfld<1) continue;
			
			if(sSort.length()!=0) sSort+=",";
			String sfld = mSortFlds.get(currfld-1);
			sSort+=sfld;
		}
		if(sSort.length()==0) sSort=null;
		return(sSort);
	}
	

	public boolean isDraftMessage()
	{
		return(((MessageFlags & 8)==8));
	}

	public boolean getDeliveryConfirmation() {
		return(((MessageFlags & 0x10)==0x10));
	}
	
	public boolean getReadReceipt() {
		return(((MessageFlags & 0x20)==0x20));
	}

	public void setReadReceipt(boolean bReadReceipt) {
		if(bReadReceipt) MessageFlags|=0x20;
		else MessageFlags&= ~0x20;
	}
	
	public void setDeliveryConfirmation(boolean bDeliveryConf) {
		if(bDeliveryConf) MessageFlags|=0x10;
		else MessageFlags&= ~0x10;
	}

    /**
     * isSMIMESigned and getSigned test the same bit.
     */
    public boolean isSMIMESigned() {
        return((MessageFlags & 0x80)==0x80);
    }

    public boolean getSigned() {
        return((MessageFlags & 0x80)==0x80);
    }

    /**
     * Either S/MIME bit makes the message count as S/MIME, which turns on field encryption in
     * beforeSave and afterLoad.
     */
    public boolean isSMIME() { return(isSMIMESigned() || getEncrypted()); }
	public void setSigned(boolean bsign) {
		if(bsign) MessageFlags|=0x80;
		else MessageFlags &= ~0x80;		
	}

	public boolean getEncrypted() {
		return((MessageFlags & 0x100)==0x100);
	}
	
	public void setEncrypted(boolean benc) {
		if(benc) MessageFlags|=0x100;
		else MessageFlags &= ~0x100;		
	}

	/**
	 * Looks up one attachment by id in a newly parsed list; the result is not cached in
	 * Attachments.
	 */
	public AttachmentInfo getAttachmentForID(String attachmentID) {
		ArrayList<AttachmentInfo> atts = getAttachments(this.AttachmentList);
		for(AttachmentInfo info : atts) 
        {
            if(info.AttachmentID.equals(attachmentID)) return info;
        }
        return null;
	}

	public HashMap<String,String> getColumnNamesExt() {
		return getProjectionMap();
	}

	public static boolean isSMIMESigned(int messageFlags) {
        return((messageFlags & 0x80)==0x80);
	}
	public static boolean isSMIMEEncrypted(int messageFlags) {
        return((messageFlags & 0x100)==0x100);
	}

	/**
	 * Returns true as soon as any attachment name is not an S/MIME signature file, and false for
	 * an empty or missing list.
	 */
	public boolean hasSMIMECert() {
		if(Attachments==null) Attachments = getAttachments(AttachmentList);
		if(Attachments!=null)
		{
			for(AttachmentInfo ai : Attachments) 
			{
				String name = ai.AttachmentName.toLowerCase();
				if(!StoopidHelpers.isSMIMESignatureFile(name)) return true;
			}
		}
		return false;
	}

	/**
	 * True when any attachment name is not an S/MIME file. The parsed list is cached in
	 * Attachments.
	 */
	public boolean hasNonSMIMEAttachments() {
		if(Attachments==null) Attachments = getAttachments(AttachmentList);
		if(Attachments!=null)
		{
			for(AttachmentInfo ai : Attachments) 
			{
				String name = ai.AttachmentName.toLowerCase();
				if(!StoopidHelpers.isSMIMEFile(name)) return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the cached files of attachments that are not S/MIME files; the list entries
	 * themselves stay. With Attachments still null, the exception is swallowed and nothing is
	 * deleted.
	 */
	public void deleteNonSMIMEAttachments() {
		try
		{
			for(AttachmentInfo ai : Attachments) 
			{
				String name = ai.AttachmentName.toLowerCase();
				if(StoopidHelpers.isSMIMEFile(name)) continue;
				if(ai.cachedPath!=null) {
					try{
						File fl = new File(ai.cachedPath);
						fl.delete();
					}
					catch(Exception ex){}
				}
			}
		}
		catch(Exception x) {}
		
	}

	public boolean getBodyIsHTML() {
		return((MessageFlags & 0x400)==0x400);		
	}
	public void setBodyIsHTML(boolean b) {
		if(b) MessageFlags|=0x400;
		else MessageFlags&= ~0x400;
	}

	public boolean isSMIMEUpdated() {
		return((MessageFlags & 0x200)==0x200);
	}

    public static boolean isSMIMEUpdated(int MessageFlags) {
        return((MessageFlags & 0x200)==0x200);
    }
	/**
	 * The flag is written only when the value actually changes.
	 */
	public void setSMIMEUpdated(boolean b) {
		if(b!=isSMIMEUpdated())
		{
			if(b) MessageFlags|=0x200;
			else MessageFlags&= ~0x200;
		}
	}

	/**
	 * Deletes rows, and their blobs, whose FolderID is not in fldrlist. The list is placed into
	 * the SQL text as given, so it must already be a quoted, comma-separated list. A null or empty
	 * list deletes nothing.
	 */
	public static void purgeEmails(SQLiteDatabase db, String fldrlist) {
		try
		{
			if(!StoopidHelpers.isNullOrEmpty(fldrlist))
			{
				MailMessage msg = new MailMessage();
				CallLogger.Log("Purging messages that are not in the following folders:" + fldrlist);
				msg.deleteWhere(db, "FolderID not in ("+fldrlist+")", null);
			}
		}
		catch(Exception ex)
		{}
	}
	
	/**
	 * Deletes rows and blobs for the folders in fldrlist, which uses the same format.
	 */
	public static void purgeEmailsInFolder(SQLiteDatabase db, String fldrlist) {
		try
		{
			if(!StoopidHelpers.isNullOrEmpty(fldrlist))
			{
				MailMessage msg = new MailMessage();
				CallLogger.Log("Purging messages that are IN the following folders:" + fldrlist);				
				msg.deleteWhere(db, "FolderID in ("+fldrlist+")", null);
			}
		}
		catch(Exception ex)
		{}
	}

	/**
	 * Queues a quick reply to row itemid and starts a sync, returning false if the save fails.
	 * Recipients are the original's To (reply all only) plus its ReplyTo, or its From when ReplyTo
	 * is empty; reply all also keeps the cleaned CC. The subject gets "RE: " unless it already
	 * starts with it. Signing or encryption is kept only when the original had it and a matching
	 * certificate is active.
	 */
	public static boolean sendMessageWithBody(AccountParameters ap, String body,
			long itemid, boolean replyall, boolean bSignature, boolean bRemoveSelf) {
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		MailMessage mOriginalMessage = MailMessage.getMessageForID(db, itemid);
		MailMessage msg = new MailMessage();
        msg.OriginalMessageID = mOriginalMessage.MessageID;
        msg.FolderID = mOriginalMessage.FolderID;
        msg.OriginalMessageChangeKey = mOriginalMessage.MessageChangeKey;

		msg.AccountID = "Exchange Mail";
        msg.Direction = MailMessage.MSG_DIRECTION_OUT;
        msg.Status = MailMessage.MSG_STATUS_QUEUED;
        msg.MessageFlags=0;
        // The folder copied from the original above is cleared again here, so the queued reply has
        // no FolderID.
        msg.FolderID=null;
        msg.IsReplied=false;
        msg.IsSeen=true;
        msg.MessageID = Calendar.getInstance().getTime().getTime()+"";
        msg.QuoteOriginal=true;
        msg.setSignature(bSignature);
        msg.ReceivedOn = Calendar.getInstance().getTime();
        msg.RetryCount = 0;
        
        msg.StrFrom=ap.EmailAddress;
        ArrayList<Addressee> mToAddresses;
        if(replyall) mToAddresses=Addressee.ParseAddresses(mOriginalMessage.StrTo);
        else mToAddresses = new ArrayList<Addressee>();
        
        ArrayList<Addressee> replytos2 = Addressee.ParseAddresses(mOriginalMessage.ReplyTo);
    	if(replytos2!=null && replytos2.size()>0)
    	{
    		mToAddresses.addAll(replytos2);
    	}
    	else
    	{
            ArrayList<Addressee> fromadd = Addressee.ParseAddresses(mOriginalMessage.StrFrom);
            mToAddresses.addAll(fromadd);
    	}
    	ComposeMessage.cleanupAddressList(mToAddresses,bRemoveSelf);
    	msg.StrTo = Addressee.getAddressesAsString(mToAddresses);
        if(replyall) msg.StrCC=ComposeMessage.cleanupAddressList(mOriginalMessage.StrCC,bRemoveSelf);

		if(ap.alwaysBCCSelf())
		{
			ArrayList<Addressee> mBCCAddresses = new ArrayList<Addressee>();
			mBCCAddresses.add(new Addressee(ap.EmailAddress, ""));
            msg.StrBCC = Addressee.getAddressesAsString(mBCCAddresses);
		}
		else
		{
            msg.StrBCC = null;
		}
        String sSubject = mOriginalMessage.Subject;
        if(sSubject==null) sSubject="";
        if(!sSubject.toUpperCase().trim().startsWith("RE:")) sSubject = "RE: " + sSubject;
        msg.Subject=sSubject;
        msg.Importance=MailMessage.IMPORTANCE_NORMAL;
        msg.setReadReceipt(false);
        msg.setDeliveryConfirmation(false);

		// Replaces the BCC set above with the formatted single address when BCC-to-self is on and
		// the address is not empty.
		if(ap!=null && ap.alwaysBCCSelf() && !StoopidHelpers.isNullOrEmpty(ap.EmailAddress))
		{
			Addressee bcc = new Addressee(ap.EmailAddress, "");
            msg.StrBCC = bcc.getFormattedAddress();
		}
		
		boolean mbSign = (mOriginalMessage.getSigned() && (SMIMECerts.getActiveSigningCert()!=null));
		boolean mbEncrypt = (mOriginalMessage.getEncrypted() && (SMIMECerts.getActiveEncryptionCert()!=null));
		msg.setSigned(mbSign);
        msg.setEncrypted(mbEncrypt);

        
		EmailCache.extractAndAdd(msg.StrTo);
		EmailCache.extractAndAdd(msg.StrCC);
		EmailCache.extractAndAdd(msg.StrBCC);
        
		msg.BodyFormat = mOriginalMessage.BodyFormat;
		msg.setBody(body);
		msg.BodyAbstract=null;
		msg.SendAction = (replyall) ? MailMessage.MSG_SEND_ACTION_REPLYALL : MailMessage.MSG_SEND_ACTION_REPLY;
		
		// The original is marked replied only after the reply row saves.
		if(!msg.save(db, null)) return(false);

        if(mOriginalMessage!=null && mOriginalMessage.IsReplied==false)
        {
        	mOriginalMessage.IsReplied=true;
        	mOriginalMessage.save(db, null);
        }
        
		// Switches the provider to upload-only mode and starts a refresh.
		BaseServiceProvider.setUploadOnlyMode();
		StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
		return(true);
	}
	/**
	 * A missing row does not block the reply.
	 */
	public static boolean checkCanReplyWithoutViewing(Context ctx, long iitem) {
		MailMessage msg= getMessageForIDCompact(BaseServiceProvider.getAppDatabase(), iitem);
		if(msg!=null) return msg.checkCanReplyWithoutViewing(ctx);
		else return true;
	}

	/**
	 * An S/MIME message whose update bit is clear and that still carries an encrypted payload
	 * attachment must be opened first. The user is told by a toast and false is returned.
	 */
	public boolean checkCanReplyWithoutViewing(Context ctx) {
		if(isSMIME() && !isSMIMEUpdated()) //Smime message
		{
			if(hasSMIMEPayloadAttachments()) {
				UIHelpers.showToast(ctx, ctx.getString(R.string.you_have_to_open_this_message_to_reply_or_forward));
				return(false);
			}
		}
		return(true);
	}
	private boolean hasSMIMEPayloadAttachments() {
		String name;
		if(Attachments==null) Attachments = getAttachments(AttachmentList);
		if(Attachments!=null)
		{
			for(AttachmentInfo ai : Attachments) 
			{
				name = ai.AttachmentName.toLowerCase();
				if(StoopidHelpers.isSMIMEEncryptedFile(name)) return(true);
			}
		}
		return(false);
	}

	/**
	 * Loads header columns of every row whose ConversationID contains this message's id. It
	 * searches first for the encrypted value, then for the plain one if that finds nothing.
	 * Returns null when nothing matches or on error.
	 */
	public static ArrayList<MailMessage> getMessagesInSameConversation(SQLiteDatabase db, long iitem) {	
		try
		{
			MailMessage tmsg = MailMessage.getMessageForID(db, iitem);
			String convId = tmsg.ConversationID;
			ArrayList<DBBase> msgs = tmsg.loadWhere(db, false, tmsg.getColumnNamesCompact(), "ConversationID LIKE ? ORDER by _id", new String[]{"%" + SecurityConfig.encrypt(convId) + "%"}, null, null, null, null, null);
			if(msgs==null || msgs.size()==0) {
				msgs = tmsg.loadWhere(db, false, tmsg.getColumnNamesCompact(), "ConversationID LIKE ? ORDER by _id", new String[]{"%" + convId + "%"}, null, null, null, null, null);
				if(msgs==null || msgs.size()==0) return(null);
			}
			ArrayList<MailMessage> list = new ArrayList<MailMessage>();
			for(DBBase m : msgs) 
			{
				MailMessage mm = (MailMessage)m;
				list.add(mm);
			}
			return(list);
		}
		catch(Exception ex) {ex.printStackTrace();}
		return(null);
	}

	/**
	 * returns total conversation count for current email message
	 * @param currentFolder : Pass null, if you want to show results in Unified Inbox else the current folder
	 */

	public static int getConversationsCount(SQLiteDatabase db, MailMessage msg, String currentFolder){
		try
		{
			ArrayList<DBBase> msgs;
			String whereClause = "";
			String conversationId =  msg.ConversationID;
			// The id is encrypted when the message or policy calls for it, so the exact match
			// compares with the stored form. A blank id is treated as null.
			if(msg.isSMIME() || PolicyManager.polDeviceEncryptionRequired() || isIRMProtected(msg.IRMFlags)) conversationId = SecurityConfig.encrypt(conversationId);
			if(conversationId!=null && conversationId.trim().length()<=0) conversationId=null;
			String args[];
			if(currentFolder == null)
			{
				args = new String[]{ MailMessage.MSG_DIRECTION_IN+"",  conversationId};
			}
			else {
				whereClause = "FolderID=? and ";
				args = new String[]{ MailMessage.MSG_DIRECTION_IN+"", currentFolder, conversationId};
			}
			msgs = msg.loadWhere(db, false, msg.getColumnNamesCompact(), "Direction=? and "+whereClause+"ConversationID=? AND (IsSearchResult is null OR IsSearchResult=0)", args, null, null, null, null, null);
			// Returns the number of matching rows, or 0 when there are none or on error.
			if(msgs!=null && msgs.size()>0){
				return msgs.size();
			}
		} catch(Exception ex) {ex.printStackTrace();}
		return 0;
	}

	/**
	 * Each IRM rights setter also sets bit 1, so setting any right marks the message protected.
	 * Rights bits: 2 owner, 4 print, 8 programmatic access, 0x10 edit, 0x20 export, 0x40 extract,
	 * 0x80 forward, 0x100 modify recipients, 0x200 reply all, 0x400 reply.
	 */
	public void setIRMOwner(boolean b) {
	    IRMFlags|=1;
		if(b) IRMFlags|=2; else IRMFlags&=~2;
	}

	public void setIRMEdit(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x10; else IRMFlags&=~0x10;
	}

	public void setIRMExport(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x20; else IRMFlags&=~0x20;
	}

	public void setIRMExtract(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x40; else IRMFlags&=~0x40;
	}

	public void setIRMForward(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x80; else IRMFlags&=~0x80;
	}

	public void setIRMModRecipients(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x100; else IRMFlags&=~0x100;
	}

	public void setIRMPrint(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=4; else IRMFlags&=~4;
	}

	public void setIRMProgAccess(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=8; else IRMFlags&=~8;
	}

	/**
	 * The only IRM setter that can clear bit 1.
	 */
	public void setIRMProtected(boolean b) {
	    if(b) IRMFlags |= 1;
	    else IRMFlags&=~1;
	}

	public void setIRMReply(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x400; else IRMFlags&=~0x400;
	}

	public void setIRMReplyAll(boolean b) {
        IRMFlags|=1;
		if(b) IRMFlags|=0x200; else IRMFlags&=~0x200;
	}
	
	public static boolean isIRMProtected(long iRMFlags) {
		return((iRMFlags & 1) == 1);
	}
	/**
	 * Each IRM check allows the action on an unprotected message, and on a protected one only when
	 * its rights bit is set.
	 */
	public boolean IRMCanReply() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x400) == 0x400);
	}
	public boolean IRMCanReplyAll() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x200) == 0x200);
	}
	public boolean IRMCanForward() {
	    return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x80) == 0x80);
	}
	public boolean IRMCanExtract() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x40) == 0x40);
	}
	public boolean IRMCanEdit() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x10) == 0x10);
	}
	public boolean IRMCanModifyRecipients() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x100) == 0x100);
	}
	public boolean IRMCanExport() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 0x20) == 0x20);
	}
	public boolean IRMCanPrint() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 4) == 4);
	}
	public boolean IRMCanProgAccess() {
		return(!isIRMProtected(IRMFlags) || (IRMFlags & 8) == 8);
	}
	/**
	 * Only protected messages can expire. The result is true when the content expiry time is
	 * before now.
	 */
	public boolean isIRMExpired() {
		boolean bExpired = false;
		if (isIRMProtected(IRMFlags) && !StoopidHelpers.isNullOrEmpty(IRMContentExpires))
        {
            Date now = new Date();
            bExpired = (IRMContentExpires.before(now));
        }
        return bExpired;
	}
	public boolean isIRMProtected() {
		return isIRMProtected(IRMFlags);
	}

	/**
	 * Makes an HTML page for printing. A non-HTML body without an html tag is wrapped in html and
	 * body tags using the account style. The print header is then inserted right after the opening
	 * body tag, matched first as written and then ignoring case. If no body tag is found the page
	 * has no header; an exception gives null.
	 */
	public String getPrintableHTML(AccountParameters ap) {
		String s;
        try
        {
            s = Body;
            StringBuilder sFinal = new StringBuilder();
            if (BodyFormat != null && !BodyFormat.equalsIgnoreCase("HTML") && !Body.contains("<html")) {
                sFinal.append("<html><body style=\"");
                sFinal.append(ap.BodyStyle);
                sFinal.append("\">\n");
                sFinal.append(Body);
                sFinal.append("</body></html>\n");
                s = sFinal.toString();
            }
            int iBody = s.indexOf("<body");
            if (iBody < 0) iBody = s.toLowerCase().indexOf("<body");
            if (iBody >= 0) {
                int iClose = s.indexOf(">", iBody);
                if (iClose > iBody) {
                    iClose++;
                    String sPrefix = s.substring(0, iClose);
                    String sSuffix = s.substring(iClose);
                    s = sPrefix + getPrintHeader() + sSuffix;
                }
            }
        }
        catch(Exception ex){
            CallLogger.Log("Exception forming message for printing", ex);
            s = null;
        }
        return s;
	}

    /**
     * Print header: the subject as a heading, then From, Received, To and CC lines, ending with a
     * horizontal rule.
     */
    public String getPrintHeader() {
        String hdr = "";

        if (Subject != null) hdr += "<H1>" + StoopidHelpers.EncodeXML(Subject) + "</H1><br/>";
        if (StrFrom != null)
            hdr += "<b>From:</b> " + StoopidHelpers.EncodeXML(StrFrom.replaceAll("<", "[").replaceAll(">", "]")) +
                    "<br>";
        if (ReceivedOn != null)
            hdr += "<b>Received:</b> " + DateFormat.format(Constants.getDFMT_DATETIME_FULL(), ReceivedOn) +
                    "<br>";
        if (StrTo != null)
            hdr += "<b>To:</b> " + StoopidHelpers.EncodeXML(StrTo.replaceAll("<", "[").replaceAll(">", "]")) +
                    "<br>";
        if (StrCC != null)
            hdr += "<b>CC:</b> " + StoopidHelpers.EncodeXML(StrCC.replaceAll("<", "[").replaceAll(">", "]")) +
                    "<br>";

        return(hdr  + "<hr/><br/>");
    }

    /**
     * CatIDs keeps each category id between commas. For example, adding ids 3 and 7 gives
     * ",3,,7,", so a LIKE on ",3," matches id 3 but not 13.
     */
    public void addCategory(String sstring) {
        if(!StoopidHelpers.isNullOrEmpty(sstring)) {
            Integer ci = CategoryManager.addCategory(sstring);
            if(ci!=null)
            {
                if(CatIDs==null) CatIDs="";
                CatIDs += ","+ ci.toString() +",";
            }
        }
    }

    /**
     * Clears the ids in memory and deletes the Category rows for ObjectID in the given database.
     */
    public void clearCategories(String ObjectID, SQLiteDatabase database) {
		CatIDs=null;
        Category cat = new Category();
        String error="";
        cat.deleteWhere(database, "ObjectID=?", new String[]{ObjectID}, error);
	}

	/**
	 * When data cannot be decrypted because the PIN has expired, the notification shows that
	 * message instead of sender and subject. An empty subject uses the no-subject text.
	 */
	public Spanned getNotificationString(Context ctx) {
		Spanned s;
        if(!PINManager.isAbleToDecryptData()) {
            s=Html.fromHtml(ctx.getString(R.string.your_pin_has_expired));
        }
		else {
            String from = Addressee.tryExtractName(StrFrom);
            String sub = Subject;
            if (sub == null || sub.trim().length() == 0)
                sub = ctx.getString(R.string._no_subject_);
            String line = "<b>" + from + ": </b>" + sub;
            s = Html.fromHtml(line);
        }
		return(s);
	}

    /**
     * Home page list built from a page definition, newest first and limited to MaxCount rows. Each
     * optional filter ends with " AND " so they chain, in order folder, importance, category, then
     * flag or read state, in front of the fixed inbound, undeleted, non-search condition. Folder
     * and category values go into the SQL text as given.
     */
    public static ArrayList<DBBase> getHomeMail(SQLiteDatabase db, AccountParameters ap, HomePage pagedef) {
        MailMessage msg = new MailMessage();
		String query = "";
		if(!StoopidHelpers.isNullOrEmpty(pagedef.FolderList))
			query = "FolderID='" + pagedef.FolderList +"' AND ";
		String CatQuery = "";
		if(!StoopidHelpers.isNullOrEmpty(pagedef.Categories))
			CatQuery = "CatIDs LIKE '%" + pagedef.Categories +"%' AND ";

        String ImpQuery = "";
        if(pagedef.HasImportanceFlag())
        {
            // Importance offsets 0, 1 and 2 select low, normal and high; any other offset adds no
            // condition.
            switch(pagedef.GetImportanceFilterOffset()) {
                case 1:
                    ImpQuery = "Importance=" + MailMessage.IMPORTANCE_NORMAL + " AND ";
                    break;
                case 2:
                    ImpQuery = "Importance=" + MailMessage.IMPORTANCE_HIGH + " AND ";
                    break;
                case 0:
                    ImpQuery = "Importance=" + MailMessage.IMPORTANCE_LOW + " AND ";
                    break;
            }
        }

        String FilterSuffix = "";
        switch(pagedef.FilterCode){
            case 2: FilterSuffix = "FlagStatus=2 AND "; break;
            case 4: FilterSuffix = "FlagStatus NOT IN (1,2) AND "; break;
            case 16: FilterSuffix = "AttachmentCount<>0 AND "; break;
            case 1: FilterSuffix = "IsSeen=0 AND "; break;
            case 8: FilterSuffix = " (IsSeen=0 OR FlagStatus=2 ) AND ";break;
        }

        String FinalQuery = "";
        if(query.length()>0)
            FinalQuery = FinalQuery + query;
        if(ImpQuery.length()>0)
            FinalQuery = FinalQuery + ImpQuery;
        if(CatQuery.length()>0)
            FinalQuery = FinalQuery + CatQuery;
        if(FilterSuffix.length()>0)
            FinalQuery = FinalQuery + FilterSuffix;

        ArrayList<DBBase> dbs = msg.loadWhere(db, true, msg.getColumnNamesCompact(),
                FinalQuery + "IsDeleted=0 AND Direction=? AND (IsSearchResult is null OR IsSearchResult=0)",
                new String[]{MailMessage.MSG_DIRECTION_IN + ""}, null, null, "ReceivedOn DESC",
                "" + pagedef.MaxCount, "");

        return dbs;
    }

    /**
     * Plain text of up to about 2048 characters, with CRLF turned into newlines and repeated
     * spaces and blank lines collapsed.
     */
    public String getPlainTextBody() {
        String Summary = StripXML(Body, 2048);
        if(Summary!=null)
        {
            Summary = Summary.replace("\r\n", "\n");
            while(Summary.contains("  ")) Summary = Summary.replace("  ", " ");
            while(Summary.contains("\n\n")) Summary = Summary.replace("\n\n", "\n");
        }
        return Summary;
    }

	/**
	 * Removes outbound rows whose action is DELETE_AFTER_SENDS, written here as the literals 2 and
	 * 40, along with their blobs.
	 */
	public static void deleteMarkedMessages(SQLiteDatabase db) {
		MailMessage msg= new MailMessage();
		CallLogger.Log("Deleting marked messages now"); 
		msg.deleteWhere(db, "Direction=2 and SendAction=40", null); 
	}

	/**
	 * Turns rows matching delQuery into queued, seen, outbound rows with the given action. The SET
	 * clause copies columns, so each row's own MessageID and change key become its
	 * OriginalMessageID and change key. delQuery is placed after "where" as given, and no blobs
	 * are touched.
	 */
	public static void markForDeletion(SQLiteDatabase db, String delQuery, int SendAction) {
		MailMessage msg = new MailMessage();
        String qry = String.format("Update %s set %s=1, %s=%d, %s=%d, %s=%d, %s=%s, %s=%s where %s",
            msg.getTableName(), "IsSeen", "Status", MSG_STATUS_QUEUED, "Direction", MSG_DIRECTION_OUT,
            "SendAction", SendAction, "OriginalMessageID", "MessageID", "OriginalMessageChangeKey",
            "MessageChangeKey", delQuery
        );
		msg.doQuery(db, qry, null);
	}
}
