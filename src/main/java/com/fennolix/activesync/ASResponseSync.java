/*
 * Parses an ActiveSync Sync response, streamed as WBXML, and applies its items to the local store.
 * The base parser calls processResponseNode for each text node with its slash-joined element path,
 * processOpaqueBytes for opaque data and processEndTag as elements close. The field handlers fill
 * one current object (a mail or SMS message, contact, event, task or note), which setClass picks
 * from the collection class. When an Add, Change or Fetch element closes, that object is saved,
 * while Delete and SoftDelete remove local rows at once. Each collection's status and sync key are
 * written back into the folder list given through setFolderArray, and item storing happens only
 * after setSaveResponseMode(true), with database access through the shared provider from
 * setServiceProvider.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.fennolix.activesync.core.JamesParser;
import com.fennolix.activesync.core.MIMEReader;
import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

/**
 * All parse state lives in instance fields that the handlers share. It is reset at each
 * CollectionId node and at each item start, through setClass and the ServerId branches of the
 * field handlers.
 */
public class ASResponseSync
    extends ActiveSyncResponseBase
{
    /**
     * Collection class names are compared case-insensitively with the Class node or the folder
     * type string; CLASS_SMS is also forced for folders whose ASFolderType is "6".
     */
    private static final String CLASS_CALENDAR="calendar";
    private static final String CLASS_CONTACT="contacts";
    private static final String CLASS_EMAIL="email";
    private static final String CLASS_NOTE="notes";
    private static final String CLASS_SMS="sms";
    private static final String CLASS_TASK="tasks";
    /**
     * Operation codes are stored in mOperationType when an Add, a Change or Fetch, or a Delete or
     * SoftDelete ServerId starts an item.
     */
    private static final byte OP_ADD=1;
    private static final byte OP_DEL=3;
    private static final byte OP_EDIT=2;
    
    /**
     * Shared by every instance: it supplies the database, account parameters, context and the save
     * and new-mail registration calls. It is set through setServiceProvider, which ignores null,
     * and by enqueueRequest when it is still null.
     */
    protected static BaseServiceProvider mServiceProvider=null;

    /**
     * Gates all item storing: when false, collection keys and statuses are still tracked and
     * ClientId is still captured, but Add, Change, Delete and field nodes are ignored and
     * processEndTag does nothing.
     */
    protected static boolean bSaveResponses=false;
    
    public static void setSaveResponseMode(boolean bSave)
    {
        bSaveResponses=bSave;
    }

    /**
     * Shared counter, raised once for each unseen mail that closes a Commands/Add element outside
     * folders of ASFolderType 3, 4 or 5; callers swap in their own wrapper with
     * setNewEmailsCounter.
     */
    protected static IntWrapper nNewMails=new IntWrapper(0);
    public static void setNewEmailsCounter(IntWrapper newmails)
    {
        nNewMails=newmails;
    }

    @Override
	protected boolean parseResponse(WBXMLPullParser pp)
    	throws XmlPullParserException, IOException
    {
		// Without a service provider there are no account parameters, so no age cutoff is set.
		AccountParameters params=null;
		if (mServiceProvider!=null)
			params=mServiceProvider.mAccountParams;

		// The cutoff is computed only once per instance, while it is still -1: with MaxDays 30 it
		// becomes the epoch millisecond time of now minus 30 days, and mails received before it
		// are dropped at save time. A MaxDays of zero or less leaves -1, which disables the check.
		if (skipWatermark==-1 && params!=null && params.MaxDays>0)
		{
		    Calendar oneyearago=Calendar.getInstance();
        	oneyearago.add(Calendar.DAY_OF_MONTH,-params.MaxDays);
        	skipWatermark=oneyearago.getTime().getTime();
		}

    	// No object type yet, so processItemForCurrentObject ignores fields until setClass picks a
    	// type for the first item.
    	mObjectType=0;
	    return parseResponse(pp,(byte)0);
    }

    /**
     * Folders of the account, searched by ASFolderID to infer an item's class and to store each
     * collection's new sync key. The list passed in is kept by reference, so key updates land in
     * the caller's Folder objects.
     */
    ArrayList<Folder> mFolders=new ArrayList<Folder>();
    public void setFolderArray(ArrayList fld)
    {
        mFolders=fld;
    }

    /**
     * Per-response and per-item state: sCurrentSyncKey and sCurrentCollectionID follow the
     * collection being parsed, and mClientID holds the current item's ClientId, which the end tag
     * uses to find the matching local record. mCurrentMessageSize sums the estimated body and
     * attachment sizes of the message in progress.
     */
    ArrayList<AttachmentInfo> mAttachmentList=null;
    String sCurrentSyncKey=null;
    String sCurrentClass=null;
    String sCurrentCollectionID=null;
    String mClientID=null;
    String mStatus=null;
    int mCurrentMessageSize=0;
    String CurrentSender=null;
    boolean bAnyCategoriesSeen=false;
    /**
     * Value of Sync/Limit, left at 0 when it does not parse as an integer.
     */
    public int mSyncLimit=0;
    /**
     * Set by MoreAvailable, or by a success status on a folder whose stored key was missing or
     * "0"; this class never sets it back to false.
     */
    boolean mMoreElements=false;
    byte mObjectType=0;
    byte mOperationType=OP_ADD;
    
    /**
     * Called for each text node with its path, e.g.
     * "Sync/Collections/Collection/Commands/Add/ApplicationData/Subject". Branches are tried in
     * order: exact Sync-level paths, then collection key, id and status, then item starts keyed on
     * ServerId, and finally the current object's field handler. Because items start at their
     * ServerId node, that node must come before the item's other fields, or they fill the previous
     * object.
     */
    @Override
    protected void processResponseNode(String currentStack, String sstring)
    {
    	// Every ServerId advances the status bar progress, whether or not items are stored.
    	if (currentStack.endsWith("/ServerId"))
    		StatusBarUpdater.bumpProgress();

    	// Body text is logged only while a message with a known body format is in progress, and
    	// then cut to at most 500 characters; otherwise the body is left out of the log.
    	if (currentStack.endsWith("/Body") || currentStack.endsWith("/Body/Data"))
    	{
    		if (mMessage!=null && mMessage.BodyFormat!=null)
    		{
    		    if (!mMessage.BodyFormat.equals("SMIME"))
    		    {
    		    }
			    CallLogger.Log("Processing response:"+currentStack+"="+sstring.substring(0,Math.min(500, sstring.length())));
    		}
    		else
    			CallLogger.Log("Processing response:"+currentStack+" <BODY SUPPRESSED>");
    	}
    	else
    		CallLogger.Log("Processing response:"+currentStack+"="+sstring);
    	
        if (currentStack.equals("Sync/Status"))
        {
            mStatus=sstring;
        }
        else if (currentStack.equals("Sync/Limit"))
        {
            // Reset first, so a non-numeric limit leaves 0 instead of the previous value.
            mSyncLimit=0;
            try
            {
                mSyncLimit=Integer.parseInt(sstring);
            } catch (Exception e)
            {
            }
        }
        else if (currentStack.equals("Sync/Collections/Collection/Class"))
        {
            // A collection-level Class node starts a new collection context, so the previous
            // collection's key and id are dropped.
            this.sCurrentSyncKey=null;
            sCurrentCollectionID=null;
            sCurrentClass=sstring;
        }
        else if (currentStack.equals("Sync/Collections/Collection/Responses/Add/Class"))
        {
            // A Class inside an Add response sets the class for that item, unless setClass infers
            // it again from the collection id, which takes precedence.
            sCurrentClass=sstring;
        }
        else if (currentStack.equals("Sync/Collections/Collection/MoreAvailable"))
        {
            mMoreElements=true;
        }
        else if (currentStack.endsWith("Collection/SyncKey"))
        {
            // A new key also drops any pending ClientId, so it cannot carry over into the next
            // collection.
            mClientID=null;
            sCurrentSyncKey=sstring;
        }
        else if (currentStack.endsWith("Collection/CollectionId"))
        {
            // Switching collections drops every half-built object, so no field of the new
            // collection lands in an item from the previous one.
            this.sCurrentCollectionID=sstring;
            mMessage=null;
            mEvent=null;
            mContact=null;
            mTask=null;
            mNote=null;
        }
        else if (currentStack.endsWith("Collection/Status"))
        {
            // Writes the collection's outcome into the matching folder; unknown collection ids are
            // ignored. Status "3" replaces the key with "0", so the next request starts this
            // folder over.
            Folder fld=getFolder(sCurrentCollectionID);
            if (fld!=null)
            {
                if (sstring.equals("3"))
                {
                    CallLogger.logSyncEvent("SYNC","Sync key reset due to status 3 on folder id"+this.sCurrentCollectionID);
                    sCurrentSyncKey="0";
                }
                // The answer to key "0" only brings the first key: the items follow in one more round.
                else if (sstring.equals("1") && (fld.ASSyncKey==null || fld.ASSyncKey.equals("0")))
                    mMoreElements=true;
                // The key stored is whatever SyncKey came earlier in this collection, so SyncKey
                // must come before Status. If Class cleared the key and no SyncKey followed, null
                // is stored.
                fld.ASSyncKey=sCurrentSyncKey;
            }
        }
        else if ( bSaveResponses && ( currentStack.endsWith("/Add/ServerId")) )
        {
            // Add starts a fresh, empty object of the collection's class, and the following field
            // nodes fill it until the Add element closes in processEndTag.
            setClass();
            mOperationType=OP_ADD;
            processItemForCurrentObject(currentStack, sstring);
        }
        else if (bSaveResponses && ( currentStack.endsWith("/Delete/ServerId") ))
        {
            // The delete runs at once on local rows with this server id. The empty object made by
            // setClass is never saved, because processEndTag commits only Add, Change and Fetch
            // elements.
            setClass();
            mOperationType=OP_DEL;
            deleteObject(sstring);
        }
        else if (bSaveResponses && ( currentStack.endsWith("/SoftDelete/ServerId") ))
        {
        	// SoftDelete removes the local copy exactly as Delete does.
        	CallLogger.Log("Processing Soft Delte for id :"+sstring);
            setClass();
            mOperationType=OP_DEL;
            deleteObject(sstring);
        }
        else if (bSaveResponses && ( currentStack.endsWith("/Change/ServerId") || currentStack.endsWith("/Fetch/ServerId") )
        		)
        {
            // the object should already exist locally, so load it and apply the changes on top of it.
            setClass(sstring);
            // A Fetch delivers the full item, so the truncation marker is cleared before its
            // fields arrive; a Truncated node inside it can set the marker again.
            if (mMessage!=null && currentStack.contains("/Fetch/"))
                mMessage.TruncatedBodySize=0;
            // CleanupFields runs only for Change or Fetch nodes outside a Responses element.
            if (mContact!=null && !currentStack.contains("/Responses/"))
            {
                mContact.CleanupFields();
            }
            
            mOperationType=OP_EDIT;
            // With the recurrence flag reset, an edited event that has no Recurrence_Type node
            // ends up non-recurring once its StartTime is processed.
            this.bSeenRecurrenceInfo=false;
            processItemForCurrentObject(currentStack, sstring);
        }
        else if (currentStack.endsWith("/ClientId"))
        {
            // The ClientId is kept until the item's end tag, where it links the server id to the
            // local record stored under this client id. It is checked before the catch-all branch,
            // so it is captured even when storing is off.
            mClientID=sstring;
        }
        else if (bSaveResponses)
            processItemForCurrentObject(currentStack,sstring);
    }
    
    /**
     * Only a message's ConversationId opaque node is kept here, as the message's conversation id.
     * Any other opaque data, or any opaque data when no message is in progress, goes to the base
     * handling.
     */
    @Override
    protected void processOpaqueBytes(String currentStack,String sOpaque)
    {
        if (mMessage==null)
        {
            super.processOpaqueBytes(currentStack, sOpaque);
            return;
        }

        if (currentStack != null && currentStack.endsWith("/ApplicationData/ConversationId"))
        {
            CallLogger.Log("Processing Conversation ID :" + currentStack + "=" + sOpaque);
            mMessage.ConversationID = sOpaque;
        }
        else
        {
            super.processOpaqueBytes(currentStack, sOpaque);
        }
    }

    /**
     * Routes a field to the handler for the type set by setClass: 1 contact, 2 mail or SMS, 4
     * event, 9 task, 23 note. Type 0 and any other value drop the field.
     */
    private void processItemForCurrentObject(String currentStack, String sstring)
    {
    	switch(mObjectType)
    	{
    		case 1: processContactField(currentStack,sstring);return;
    		case 23: processNoteField(currentStack,sstring);return;
	        case 4: processEventField(currentStack,sstring);return;
	        case 9: processTaskField(currentStack,sstring);return;
	        case 2: processMailField(currentStack,sstring);return;
    	}
    	
    }

    /**
     * Each field handler ignores every node while its object is null, which is how an abandoned
     * item is skipped until the next item starts.
     */
    private void processNoteField(String currentStack, String sstring)
    {
        if (mNote!=null)
        {
        	
            // The ServerId stores the note id and clears its categories for that id, so the
            // Category nodes that follow rebuild the set from scratch.
            if (currentStack.endsWith("/ServerId"))
            {
                mNote.NoteID=sstring;
                mNote.clearCategories(sstring,mServiceProvider.getDatabase());
            }
            // any field other than a status node, or a status node reporting success
            else if ((!currentStack.endsWith("/Change/Status") && !currentStack.endsWith("/Add/Status")) || sstring.equals("1"))
            {
            	// Inside the status guard, Category adds to the set, Subject becomes the Title,
            	// LastModifiedDate is parsed as a full date, and carriage returns are stripped
            	// from the body, so CRLF line ends become LF.
            	if (currentStack.endsWith("/ApplicationData/Categories/Category"))
                	 mNote.addCategory(sstring);
            	else 
            		if (currentStack.endsWith("/ApplicationData/Subject"))
            		mNote.Title=sstring;
            	else 
            		if (currentStack.endsWith("/Body/Data"))
            		mNote.Body=sstring.replace("\r", "");
            	else
            		if (currentStack.endsWith("/LastModifiedDate"))
            		mNote.LastUpdate=ExchangeDateFormats.parseDate(sstring);
            }
            else
        	{
        		// An Add or Change status other than "1" drops the note, so its later fields are
        		// ignored and the end tag saves nothing.
        		CallLogger.Log("Invalid status, abandoning note:" +currentStack+"="+sstring); 
        		mNote=null;
        	}

        }
    }
    /**
     * Follows the note pattern: ServerId resets categories, an Add or Change status other than "1"
     * abandons the task, and every other node is matched by path suffix.
     */
    private void processTaskField(String currentStack, String sstring)
    {
        if (mTask!=null)
        {
            if (currentStack.endsWith("/ServerId"))
            {
                // The server id is stored and categories are cleared before any Category node of
                // this task arrives.
                mTask.TaskID=sstring;
                mTask.clearCategories(sstring,mServiceProvider.getDatabase());
            }
            else if ((!currentStack.endsWith("/Change/Status") && !currentStack.endsWith("/Add/Status")) || sstring.equals("1"))
            {
                // Suffixes are tried top to bottom and the first match wins. UTC date nodes are
                // parsed as full timestamps while StartDate and DueDate use parseDateOnly, so
                // whichever of each pair comes later overwrites the other.
                if (currentStack.endsWith("/ApplicationData/Categories/Category"))
                	mTask.addCategory(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/Subject"))
                    mTask.Subject=sstring;
                else
                	if (currentStack.endsWith("/Body"))
                    mTask.Body=sstring.replace("\r","");
                else
                	if (currentStack.endsWith("/Body/Data"))
                    mTask.Body=sstring.replace("\r","");
                else
                	if (currentStack.endsWith("/Body/Data"))
                    mTask.Body=sstring.replace("\r","");
                else
                	if (currentStack.endsWith("/ApplicationData/Importance"))
                    mTask.Importance=Integer.parseInt(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/Complete"))
                	{
                    // Complete arrives as "0" or "1". For "0", a percent of 100 or more is reset
                    // to 0, so an open task never shows as fully done.
                    mTask.IsComplete=sstring.equals("1");
                    if (mTask.IsComplete)
                    	// sometimes we get the complete flag, but we might have not seen or didnt have the 
                    	//percent complete field, or a field that indicates 100% complete.
                    	//we force that here.
                    	mTask.CompletePercent=100;
                    else
                    	if (mTask.CompletePercent>=100)
                    		mTask.CompletePercent=0;
                	}                    
                else
                	if (currentStack.endsWith("/ApplicationData/StartDate"))
                    mTask.StartDate=ExchangeDateFormats.parseDateOnly(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/Sensitivity"))
                    mTask.Sensitivity=Integer.parseInt(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/UTCStartDate"))
                    mTask.StartDate=ExchangeDateFormats.parseDate(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/UTCDueDate"))
                    mTask.DueDate=ExchangeDateFormats.parseDate(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/DueDate"))
                    mTask.DueDate=ExchangeDateFormats.parseDateOnly(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/DateCompleted"))
                    mTask.CompletedDate=ExchangeDateFormats.parseDate(sstring);
                else
                	if (currentStack.endsWith("/ApplicationData/ReminderTime"))
                	{
                    // A null or empty parsed reminder gets status 2, the same value ReminderSet
                    // "0" uses. A future reminder gets 1, and one already past gets 12.
                    mTask.ReminderAt=ExchangeDateFormats.parseDate(sstring);
                    if (StoopidHelpers.isNullOrEmpty(mTask.ReminderAt))
                    	mTask.ReminderStatus=2;
                    else
                    {
                    	if (mTask.ReminderAt.getTime()<Calendar.getInstance().getTimeInMillis())
                    		mTask.ReminderStatus=12; // status snoozed, of reminder would go off immediately.
                    	else
                    		mTask.ReminderStatus=1;
                    }
                	}
                else
                	if (currentStack.endsWith("/ApplicationData/ReminderSet"))
                	{
                		// Only an explicit "0" clears the reminder; any other value leaves
                		// ReminderAt and ReminderStatus as ReminderTime set them.
                		if (sstring.equals("0"))
                    {
                    	mTask.ReminderStatus=2;
                    	mTask.ReminderAt=null;
                    }
                	}
                else
                	if (currentStack.endsWith("/RecurrenceStart"))
                	{
                	// Each recurrence field is parsed inside its own try block, so a value that
                	// does not parse leaves the previous value in place.
                	try
                	{
                		mTask.RecurrenceStart=ExchangeDateFormats.parseDateOnly(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceUntil"))
                	{
                	try
                	{
                		mTask.RecurrenceUntil=ExchangeDateFormats.parseDateOnly(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceType"))
                	{
                	try
                	{
                		mTask.RecurrenceType=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceOccurrences"))
                	{
                	try
                	{
                		mTask.RecurrenceOcurrences=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceInterval"))
                	{
                	try
                	{
                		mTask.RecurrenceInterval=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceDayOfWeek"))
                	{
                	try
                	{
                		mTask.RecurrenceDayOfWeek=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceDayOfMonth"))
                	{
                	try
                	{
                		mTask.RecurrenceDayOfMonth=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceWeekOfMonth"))
                	{
                	try
                	{
                		mTask.RecurrenceWeekOfMonth=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceMonthOfYear"))
                	{
                	try
                	{
                		mTask.RecurrenceMonthOfYear=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceRegenerate"))
                	{
                	try
                	{
                		mTask.RecurrenceRegenerate=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                	}
                else
                	if (currentStack.endsWith("/RecurrenceDeadOccur"))
                	{
                	try
                	{
                		mTask.RecurrenceDeadOccur=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                		
                	}
                    }
            }
            	else
            	{
            		CallLogger.Log("Invalid status, abandoning task:" +currentStack+"="+sstring); 
            		mTask=null;
            	}

        }
    }

    /**
     * Fills mEvent and, for nodes under an Exception element, the pending exception from
     * makeException. Exception paths are tested before the general suffix checks, because suffixes
     * such as /Body, /Reminder_MinsBefore or /MeetingStatus would otherwise match them too.
     * mEventFieldsSeen records whether a core event field has already arrived.
     */
    private void processEventField(String currentStack, String sstring)
    {
        if (this.mEvent!=null)
        {
            if (currentStack.endsWith("/ServerId"))
            {
                // A new server id re-arms the one-time field wipe that a TimeZone node can
                // trigger.
                mEvent.EventID=sstring;
                mEventFieldsSeen=false;
            }
            else if ((!currentStack.endsWith("/Change/Status") && !currentStack.endsWith("/Add/Status")) || sstring.equals("1"))
            {
                // The wipe described below is also skipped in Lotus mode and for Google or Live
                // sync accounts. The base64 payload is decoded into a TimeZoneInfo whose biases
                // and transition dates are copied onto the event, and any decode failure skips the
                // whole node.
                if (currentStack.endsWith("/ApplicationData/TimeZone"))
                {
                    try
                    {
                        // we need to wipe all event related data fields (other than extra fields like privacy, etc)
                        //but we do that only if we havent seen an event related field.
                        if (!mEventFieldsSeen && !ActiveSyncRequestBase.getLotusMode() && !mServiceProvider.isGoogleSync() && !mServiceProvider.isLiveSync())
                        {
                            clearEventFields();
                            CallLogger.Log("Clearing event fields");
                        }
                        TimeZoneInfo tzi=TimeZoneInfo.fromBase64String(sstring);
                        CallLogger.Log("TimeZone Info " + tzi.Bias);
                        // The meeting time zone name is the standard name when the standard bias
                        // is 0 and the daylight name when the daylight bias is 0. When both are 0
                        // the daylight name wins because it is assigned last, and when neither is
                        // 0 the name stays as it was.
                        if (tzi.StandardBias == 0)
                            mEvent.MeetingTimezoneName = tzi.StandardName;
                        if (tzi.DaylightBias == 0)
                            mEvent.MeetingTimezoneName = tzi.DaylightName;
                        mEvent.TZBias = (int) tzi.Bias;
                        mEvent.TZBiasDST = (int) tzi.DaylightBias;
                        mEvent.TZBiasStd = (int) tzi.StandardBias;
                        mEvent.TZDSTStart = tzi.DaylightDate;
                        mEvent.TZStdStart = tzi.StandardDate;
                    } catch (Exception ignored) { }
                }
                else if (currentStack.endsWith("/ApplicationData/Categories/Category"))
                	 mEvent.addCategory(sstring);
                else if ((currentStack.endsWith("/ApplicationData/StartTime")))
                {
                	// If reminder minutes of type 1 came earlier, ReminderAt is recomputed from
                	// the new start: a 10:00 start with 15 minutes gives 09:45, which is
                	// 15*60*1000 = 900000 ms earlier.
                	mEventFieldsSeen=true;
                    mEvent.StartDateTime=ExchangeDateFormats.parseDate(sstring);
                    if (mEvent.ReminderMinutes>0 && mEvent.ReminderType==1)
                    {
                    	try
                    	{
                    		int nMins=mEvent.ReminderMinutes;
                    		mEvent.ReminderAt=new Date(mEvent.StartDateTime.getTime()-(nMins*60*1000));
                    	}catch(Exception e)
                    	{
                    		
                    	}
                    }
                    mEvent.IsUTC=true;
                    // Unless a Recurrence_Type node has already been seen for this item, the event
                    // is made non-recurring; a Recurrence_Type arriving after StartTime turns
                    // recurrence back on.
                    if (! bSeenRecurrenceInfo )
                    {
                    	mEvent.IsRecurrence=false;
                    	mEvent.RecType=0;
                    }
                }
                else if (currentStack.endsWith("/Exception/Subject"))
                {
                	// Every exception field goes to one pending copy. makeException clones the
                	// event on the first field of an Exception element and reuses it until
                	// processEndTag files it into mExceptionData and clears it.
                	mException=makeException(mEvent);
                    mException.Subject=sstring;
                }
                else if (currentStack.endsWith("/Exception/StartTime"))
                {
                	            	mException=makeException(mEvent);
                    mException.StartDateTime=ExchangeDateFormats.parseDate(sstring);
                }
                else if (currentStack.endsWith("/Exception/Location"))
                {
                	            	mException=makeException(mEvent);
                        mException.Location=sstring;
                }
                else if (currentStack.endsWith("/Exception/EndTime"))
                {
                	            	mException=makeException(mEvent);
                        mException.EndDateTime=ExchangeDateFormats.parseDate(sstring);
                }
                else if (currentStack.endsWith("/Exception/Exception_StartTime"))
                {
                	            	mException=makeException(mEvent);
                        // The Exception_StartTime value is kept in the exception's RecUntil field.
                        mException.RecUntil=ExchangeDateFormats.parseDate(sstring);
                }
                else if (currentStack.endsWith("/Exception/Sensitivity"))
                {
                	            	mException=makeException(mEvent);
                    try
                    {
                        mException.Privacy=Integer.parseInt(sstring);
                    } catch (Exception e)
                    {
                        
                    }
                }
                else if (currentStack.endsWith("/Exception/BusyStatus"))
                {
                	            	mException=makeException(mEvent);
                    try
                    {
                        mException.FBStatus=Integer.parseInt(sstring);
                    } catch (Exception e)
                    {
                        
                    }
                }
                else if (currentStack.endsWith("/Exception/AllDayEvent"))
                {
                	            	mException=makeException(mEvent);
                    mException.IsAllDay=sstring.equals("1");
                }
                else if (currentStack.endsWith("/Exception/Deleted") || 
                		currentStack.endsWith("/Exception/Is_Deleted") || 
                		currentStack.endsWith("/Exception/Exception_IsDeleted"))
                {
                	            	mException=makeException(mEvent);
                    // A Deleted value of "1" gives Operation 3 and anything else gives 1;
                    // enqueueRequest treats Operation 3 as a cancellation when building a subject
                    // and attachment name.
                    mException.Operation=sstring.equals("1") ? 3 : 1;
                }
                else if (currentStack.endsWith("/Exception/Body"))
                {
                	            	mException=makeException(mEvent);
                    mException.Body=sstring.replace("\r", "");
                }
                else if (currentStack.endsWith("/Exception/Body/Data"))
                {
                	            	mException=makeException(mEvent);
                    mException.Body=sstring.replace("\r", "");
                }
                else if (currentStack.endsWith("/Exception/Reminder_MinsBefore"))
                {
                	            	// The reminder time is taken from mEvent's StartDateTime. If
                	            	// that start is still null, the exception keeps only
                	            	// ReminderMinutes, because the NullPointerException skips the
                	            	// remaining assignments.
                	            	mException=makeException(mEvent);
                    try
                    {
                    	int nMins=Integer.parseInt(sstring);
                        mException.ReminderMinutes=nMins;
                        mException.ReminderAt=new Date(mEvent.StartDateTime.getTime()-(nMins*60*1000));
                        mException.ReminderType=1;
                        mException.ReminderStatus=1;
                        
                    } catch (Exception e)
                    {
                        
                    }
                }
                else if (currentStack.endsWith("/Exception/MeetingStatus"))
                {
                	            	mException=makeException(mEvent);
                        mException.MeetingStatus=sstring;
                }
                else if (currentStack.endsWith("/ApplicationData/Sensitivity"))
                {
                	mEventFieldsSeen=true;
                    try
                    {
                        mEvent.Privacy=Integer.parseInt(sstring);
                    } catch (Exception e)
                    {
                        
                    }
                }
                else if (currentStack.endsWith("/ApplicationData/BusyStatus"))
                {
                	mEventFieldsSeen=true;
                    try
                    {
                        mEvent.FBStatus=Integer.parseInt(sstring);
                    } catch (Exception e)
                    {
                        
                    }
                }
                else if (currentStack.endsWith("/ApplicationData/EndTime"))
                {
                	mEventFieldsSeen=true;
                    mEvent.EndDateTime=ExchangeDateFormats.parseDate(sstring);
                }
                else if (currentStack.endsWith("/ApplicationData/Subject"))
                {
                	mEventFieldsSeen=true;
                    mEvent.Subject=sstring;
                }
                else
                	if (currentStack.endsWith("/ApplicationData/Attendees/Attendee/Attendee_Email"))
                	{
                		// The first Attendee_Email of an item empties all three attendee lists, so
                		// the server's list replaces the stored one instead of adding to it;
                		// setClass resets bAttendeeSeen for each item.
                		if (! bAttendeeSeen )
                		{
                			this.mEvent.Attendees=null;
                			this.mEvent.Optionals=null;
                			this.mEvent.Resources=null;
                			bAttendeeSeen=true;
                			CallLogger.Log("Cleaning up attendees");
                		}
                    // The name arrives after the email and is prepended, so email E1 followed by
                    // name N1 gives "N1<E1>".
                    mCurrentAttendee="<"+sstring+">";
                	}
                else
                	if (currentStack.endsWith("/ApplicationData/Attendees/Attendee/Attendee_Name"))
                    mCurrentAttendee=sstring+mCurrentAttendee;
                else
                	if (currentStack.endsWith("/ApplicationData/Attendees/Attendee/Attendee_Type"))
                	{
                		// Type "1" appends to Attendees, "2" to Optionals and any other type to
                		// Resources, joined with ";", so two required entries give
                		// "N1<E1>;N2<E2>". Clearing mCurrentAttendee afterwards keeps
                		// processEndTag from adding the same entry again.
                		if (sstring.equals("1"))
                		{
                			if (StoopidHelpers.isNullOrEmpty(mEvent.Attendees))
                				mEvent.Attendees=mCurrentAttendee;
                			else
                				mEvent.Attendees=mEvent.Attendees+";"+mCurrentAttendee;
                		}
                		else
                			if (sstring.equals("2"))
                			{
                    			if (StoopidHelpers.isNullOrEmpty(mEvent.Optionals))
                    				mEvent.Optionals=mCurrentAttendee;
                    			else
                    				mEvent.Optionals=mEvent.Optionals+";"+mCurrentAttendee;
                			}
                			else
                			{
                    			if (StoopidHelpers.isNullOrEmpty(mEvent.Resources))
                    				mEvent.Resources=mCurrentAttendee;
                    			else
                    				mEvent.Resources=mEvent.Resources+";"+mCurrentAttendee;
                			}
                	mCurrentAttendee="";
                	}
                else
                	if (currentStack.endsWith("/GlobalObjId"))
                	{
                		// GlobalObjId is base64-decoded and turned into the event GUID, which also
                		// becomes the change key; a UID node sets both to its own text, and
                		// whichever node comes later wins.
                		byte [] buffid=Base64.decode(sstring);
                	    mEvent.UID=Event.makeEventGUID(buffid);
                	    mEvent.EventChangeKey=mEvent.UID;
                	}
                else
                	if (currentStack.endsWith("/UID"))
                	{
                    mEvent.UID=sstring;
                    mEvent.EventChangeKey=sstring;
                	}
                else
                	if (currentStack.endsWith("/Organizer_Name"))
                    mEvent.Organizers="\""+sstring+"\"";
                else
                	if (currentStack.endsWith("/Organizer_Email"))
                	{
                		// Organizer_Name writes a quoted name and Organizer_Email appends
                		// "<email>", so both together give "\"N1\"<E1>". The account counts as
                		// organizer when that email matches its address, ignoring case.
                		String olds=mEvent.Organizers;
                		if (olds==null)
                			olds="";
                		mEvent.Organizers=olds+"<"+sstring+">";
                		try
                		{
                			mEvent.IsOrganizer=sstring.equalsIgnoreCase(mServiceProvider.mAccountParams.EmailAddress);
                		}catch (Exception e)
                		{
                			
                		}
                	}
                else
                	if (currentStack.endsWith("/ApplicationData/Location"))
                	{
                	mEventFieldsSeen=true;
                    mEvent.Location=sstring;
                	}
                else
                	if (currentStack.endsWith("/Body"))
                    mEvent.Body=sstring.replace("\r","");
                else
                	if (currentStack.endsWith("/Body/Data"))
                    mEvent.Body=sstring.replace("\r","");
                else
                	if (currentStack.endsWith("/ApplicationData/AllDayEvent"))
                	{
                	mEventFieldsSeen=true;
                	mEvent.IsAllDay=sstring.equals("1");
                	}
                else
                	if (currentStack.endsWith("/Reminder_MinsBefore"))
                	{
                	// If StartTime has not arrived yet, computing ReminderAt fails on the null
                	// start after minutes, type and status are already set; the StartTime branch
                	// then fills ReminderAt when the start arrives.
                	mEventFieldsSeen=true;
                    try
                    {
                    	int nMins=Integer.parseInt(sstring);
                        mEvent.ReminderMinutes=nMins;
                        mEvent.ReminderType=1;
                        mEvent.ReminderStatus=1;
                        mEvent.ReminderAt=new Date(mEvent.StartDateTime.getTime()-(nMins*60*1000));
                        
                    } catch (Exception e){                 
                    }
                	}
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_Type"))
                	{
                	// Recurrence_Type marks the event recurring and records that recurrence was
                	// seen, so a later StartTime does not clear it.
                	mEvent.RecType=Integer.parseInt(sstring);
                    mEvent.IsRecurrence=true;
                    bSeenRecurrenceInfo=true;
                	}
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_Interval"))
                	{
                    mEvent.RecInterval=Integer.parseInt(sstring);
                	}
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_Occurrences"))
                	{
                    // Occurrence count and end date exclude each other: each one clears the other,
                    // so the later node wins.
                    mEvent.RecUntil=null;
                    mEvent.RecOccurrences=Integer.parseInt(sstring);
                	}
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_Until"))
                	{
                    mEvent.RecUntil=ExchangeDateFormats.parseDate(sstring);
                    mEvent.RecOccurrences=0;
                	}
                
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_DayOfWeek"))
                	{
                    mEvent.RecDayOfWeek=Integer.parseInt(sstring);
                	}
                
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_DayOfMonth"))
                	{
                    mEvent.RecDayOfMonth=Integer.parseInt(sstring);
                	}
                
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_WeekOfMonth"))
                	{
                    mEvent.RecWeekOfMonth=Integer.parseInt(sstring);
                	}
                
                else
                	if (currentStack.endsWith("/Recurrence/Recurrence_MonthOfYear"))
                	{
                    mEvent.RecMonthOfYear=Integer.parseInt(sstring);
                	}
                else
                	if (currentStack.endsWith("/MeetingStatus"))
                	{
                    mEvent.MeetingStatus=sstring;
                	}
            }
            	else
            	{
            		CallLogger.Log("Invalid status, abandoning event:" +currentStack+"="+sstring); 
            		mEvent=null;
            	}

        }
    }

    /**
     * Returns the pending exception. On first use it is created as a clone of the current event
     * with start and end cleared, so only the times given inside the Exception element apply.
     */
    private Event makeException(Event baseEvent)
    {
    	if (this.mException==null)
    	{
    		mException=(Event)mEvent.clone();
    		mException.StartDateTime=null;
    		mException.EndDateTime=null;		
    	}
		return mException;
	}

	/**
	 * Category nodes are handled before the status guard, unlike in the other handlers. Suffixes
	 * are matched with their leading slash, so /Title does not catch JobTitle: /Title fills Prefix
	 * and /JobTitle fills Title.
	 */
	private void processContactField(String currentStack, String sstring)
    {
        if (mContact!=null)
        {
            if (currentStack.endsWith("/ServerId"))
            {
                mContact.ContactID=sstring;
                // reset the address fields since for an edit, they may not be seen.
                BusinessAddress=null;
                HomeAddress=null;
                OtherAddress=null;
                if (mServiceProvider==null)
                	CallLogger.Log("OOPS Service provider null");
                mContact.clearCategories(sstring,mServiceProvider.getDatabase());
            }
            else
            	if (currentStack.endsWith("/ApplicationData/Categories/Category"))
            		mContact.addCategory(sstring);
            	else if ((!currentStack.endsWith("/Change/Status") && !currentStack.endsWith("/Add/Status")) || sstring.equals("1"))
                {
                    // The three email nodes pass through Addressee.tryExtractEmail, and Picture is
                    // base64-decoded into Photo, which becomes null if decoding fails.
                    if (currentStack.endsWith("/Email1Address"))
                        mContact.Email1=Addressee.tryExtractEmail(sstring);
                    else
                    if (currentStack.endsWith("/Email2Address"))
                        mContact.Email2=Addressee.tryExtractEmail(sstring);
                    else
                    if (currentStack.endsWith("/Email3Address"))
                        mContact.Email3=Addressee.tryExtractEmail(sstring);
                    else
                    if (currentStack.endsWith("/FirstName"))
                        mContact.FirstName=sstring;
                    else
                    if (currentStack.endsWith("/LastName"))
                        mContact.LastName=sstring;
                    else
                    if (currentStack.endsWith("/Picture"))
                        mContact.Photo=extractPhoto(sstring);
                    else
                    if (currentStack.endsWith("/MiddleName"))
                        mContact.MI=sstring;
                    else
                    if (currentStack.endsWith("/AssistantName"))
                        mContact.AssistantName=sstring;
                    else
                    if (currentStack.endsWith("/Home2TelephoneNumber"))
                        mContact.HPhone2=sstring;
                    else
                    if (currentStack.endsWith("/Business2TelephoneNumber"))
                        mContact.WPhone2=sstring;
                    else
                    if (currentStack.endsWith("/WeightedRank"))
                    	{
                    	try
                    	{
                    		mContact.WeightedRank=Integer.parseInt(sstring);
                    	} catch (Exception e)
                    	{
                    		
                    	}
                    	}
                    else
                    if (currentStack.endsWith("/PagerNumber"))
                        mContact.Pager=sstring;
                    else
                    if (currentStack.endsWith("/Birthday"))
                        mContact.Birthday=ExchangeDateFormats.parseContactDate(sstring);
                    else
                    if (currentStack.endsWith("/Anniversary"))
                        mContact.WeddingAnniversary=ExchangeDateFormats.parseContactDate(sstring);
                    else
                    if (currentStack.endsWith("/RadioTelephoneNumber"))
                        mContact.RadioPhone=sstring;
                    else
                    if (currentStack.endsWith("/CarTelephoneNumber"))
                        mContact.CarPhone=sstring;
                    else
                    if (currentStack.endsWith("/Webpage"))
                        mContact.WebPage=sstring;
                    else
                    if (currentStack.endsWith("/Department"))
                        mContact.Department=sstring;
                    else
                    if (currentStack.endsWith("/CustomerId"))
                        mContact.CustomerID=sstring;
                    else
                    if (currentStack.endsWith("/GovernmentId"))
                        mContact.GovtID=sstring;
                    else
                    if (currentStack.endsWith("/IMAddress"))
                        mContact.IM1=sstring;
                    else
                    if (currentStack.endsWith("/IMAddress2"))
                        mContact.IM2=sstring;
                    else
                    if (currentStack.endsWith("/IMAddress3"))
                        mContact.IM3=sstring;
                    else
                    if (currentStack.endsWith("/ManagerName"))
                        mContact.ManagerName=sstring;
                    else
                    if (currentStack.endsWith("/Spouse"))
                        mContact.SpouseName=sstring;
                    else
                    if (currentStack.endsWith("/CompanyMainPhone"))
                        mContact.CompanyMainPhone=sstring;
                    else
                    if (currentStack.endsWith("/AccountName"))
                        mContact.AccountName=sstring;
                    else
                    if (currentStack.endsWith("/NickName"))
                        mContact.NickName=sstring;
                    else
                    if (currentStack.endsWith("/MMS"))
                    	mContact.MMS=sstring;
                    else
                    if (currentStack.endsWith("/OfficeLocation"))
                        mContact.OfficeLocation=sstring;
                    else
                    if (currentStack.endsWith("/Alias"))
                        mContact.Alias=sstring;
                    else
                    if (currentStack.endsWith("/Suffix"))
                        mContact.Suffix=sstring;
                    else
                    if (currentStack.endsWith("/Title"))
                        mContact.Prefix=sstring;
                    else
                    if (currentStack.endsWith("/FileAs"))
                    {
                        // FileAs fills both the full name and the file-as value.
                        mContact.FullName=sstring;
                        mContact.FileAs=sstring;
                    }
                    else
                    if (currentStack.endsWith("/BusinessAddressCountry"))
                    	getBizAddress().Country=sstring;
                    else
                    if (currentStack.endsWith("/BusinessAddressCity"))
                    	getBizAddress().City=sstring;
                    else
                    if (currentStack.endsWith("/BusinessAddressState"))
                    	getBizAddress().State=sstring;
                    else
                    if (currentStack.endsWith("/BusinessAddressStreet"))
                    	getBizAddress().Street=sstring;
                    else
                    if (currentStack.endsWith("/BusinessAddressPostalCode"))
                    	getBizAddress().PostalCode=sstring;
                    else
                    if (currentStack.endsWith("/HomeAddressCountry"))
                    	getHomeAddress().Country=sstring;
                    else
                    if (currentStack.endsWith("/HomeAddressCity"))
                    	getHomeAddress().City=sstring;
                    else
                    if (currentStack.endsWith("/HomeAddressState"))
                    	getHomeAddress().State=sstring;
                    else
                    if (currentStack.endsWith("/HomeAddressStreet"))
                    	getHomeAddress().Street=sstring;
                    else
                    if (currentStack.endsWith("/HomeAddressPostalCode"))
                    	getHomeAddress().PostalCode=sstring;
                    else
                    if (currentStack.endsWith("/OtherAddressCountry"))
                    	getOtherAddress().Country=sstring;
                    else
                    if (currentStack.endsWith("/OtherAddressCity"))
                    	getOtherAddress().City=sstring;
                    else
                    if (currentStack.endsWith("/OtherAddressState"))
                    	getOtherAddress().State=sstring;
                    else
                    if (currentStack.endsWith("/OtherAddressStreet"))
                    	getOtherAddress().Street=sstring;
                    else
                    if (currentStack.endsWith("/OtherAddressPostalCode"))
                    	getOtherAddress().PostalCode=sstring;
                    else
                    if (currentStack.endsWith("/HomeTelephoneNumber"))
                        mContact.HPhone=sstring;
                    else
                    if (currentStack.endsWith("/MobileTelephoneNumber"))
                        mContact.MPhone=sstring;
                    else
                    if (currentStack.endsWith("/AssistantTelephoneNumber"))
                        mContact.AssistPhone=sstring;
                    else
                    if (currentStack.endsWith("/BusinessTelephoneNumber"))
                        mContact.WPhone=sstring;
                    else
                    if (currentStack.endsWith("/HomeFaxNumber"))
                        mContact.HFax=sstring;
                    else
                    if (currentStack.endsWith("/BusinessFaxNumber"))
                        mContact.WFax=sstring;
                    else
                    if (currentStack.endsWith("/Body"))
                    {
                        // Contact notes, like task and event bodies, have carriage returns
                        // removed.
                        mContact.Note=sstring.replace("\r","");
                    }
                    else if (currentStack.endsWith("/Body/Data"))
                    {
                        mContact.Note=sstring.replace("\r","");
                    }
                    else
                    if (currentStack.endsWith("/CompanyName"))
                        mContact.Organization=sstring;
                    else
                    if (currentStack.endsWith("/JobTitle"))
                        mContact.Title=sstring;
                	
                }
            	else
            	{
            		CallLogger.Log("Invalid status, abandoning contact:" +currentStack+"="+sstring); 
            		mContact=null;
            	}

        }
    }

    /**
     * Returns the decoded bytes, or null when the text is not valid base64, so a bad picture
     * clears the photo instead of aborting the contact.
     */
    private byte[] extractPhoto(String sstring)
    {
    	byte [] bs=null;
    	try
    	{
    		bs=Base64.decode(sstring);
    	} catch (Exception e)
    	{
    		
    	}
    	
		return bs;
	}

	/**
	 * ServerId sets all three address holders to null, and these getters create one only when a
	 * part of that address appears in the item. processEndTag writes only non-null holders, so an
	 * edit leaves unmentioned addresses as stored.
	 */
	private AddressFields getOtherAddress()
	{
		if (OtherAddress==null)
			OtherAddress=new AddressFields();
		return OtherAddress;
	}

	private AddressFields getHomeAddress()
	{
		if (HomeAddress==null)
			HomeAddress=new AddressFields();
			return HomeAddress;
	}

	private AddressFields getBizAddress()
	{
		if (BusinessAddress==null)
			BusinessAddress=new AddressFields();
		return this.BusinessAddress;
	}

	/**
	 * Mail and SMS fields. There is no status guard here, so Add or Change status nodes never
	 * abandon a message. Fields missing from a change keep their loaded values, except the flag
	 * fields, which ServerId resets.
	 */
	private void processMailField(String currentStack, String sstring)
    {
        if (mMessage!=null)
        {
            if (currentStack.endsWith("/ServerId"))
            {
                // ServerId resets the flag fields, the size total, the category flag and the
                // sender, so a change without a Flag element leaves the message unflagged.
                mMessage.MessageID=sstring;
                mMessage.FlagStatus=0;
                mMessage.FlagDueDate=null;
                mMessage.FlagStartDate=null;
                mMessage.FlagEndDate=null;
                mMessage.FlagType=null;
                mCurrentMessageSize=0;
                bAnyCategoriesSeen=false;
                CurrentSender=null;
            }
            else if (currentStack.endsWith("/Flag/FlagStatus"))
            {
                try
                {
                    mMessage.FlagStatus=Integer.parseInt(sstring);
                } catch (Exception e)
                {
                    
                }
            }
            else if (currentStack.endsWith("/Flag/UTCStartDate"))
                mMessage.FlagStartDate=ExchangeDateFormats.parseDate(sstring);
            else
                if (currentStack.endsWith("/Flag/UTCDueDate"))
                    mMessage.FlagDueDate=ExchangeDateFormats.parseDate(sstring);
            else
                    if (currentStack.endsWith("/Flag/DateCompleted"))
                        {
            		//ignored for now
            		;
                        }
            else
                if (currentStack.endsWith("/Flag/FlagType"))
                    mMessage.FlagType=sstring;
            else
                if (currentStack.endsWith("/To"))
                    mMessage.StrTo=Addressee.canonicalizeAddressList(sstring);
            else
                if (currentStack.endsWith("/CC"))
                    mMessage.StrCC=Addressee.canonicalizeAddressList(sstring);
            else
                if (currentStack.endsWith("/BCC"))
                    mMessage.StrBCC=Addressee.canonicalizeAddressList(sstring);
            else
                if (currentStack.endsWith("/From"))
                    mMessage.StrFrom=Addressee.canonicalizeAddressList(sstring);
            else
                if (currentStack.endsWith("/Importance"))
                {
                	try
                	{
                        mMessage.Importance=Integer.parseInt(sstring);
                	} catch (Exception e)
                	{
                	}
                }
            else
                if (currentStack.endsWith("/LastVerbExecuted"))
                {
                	try
                	{
                		int verb=Integer.parseInt(sstring);
                		// Verb 1 or 2 marks the message replied and 3 marks it forwarded; other
                		// values change nothing.
                		switch (verb)
                		{
                		case 1:
                		case 2:mMessage.IsReplied=true; 
               			 break;
                		case 3:mMessage.IsForwarded=true; break;
                		}
                	}
                	catch (Exception e)
                	{
                		
                	}
                }
            else
                    if (currentStack.endsWith("/ReplyTo"))
                        mMessage.ReplyTo=Addressee.canonicalizeAddressList(sstring);
            else
                        if (currentStack.endsWith("/Sender"))
            			CurrentSender=sstring;
            else
                if (currentStack.endsWith("/Subject"))
                {
                	// An encoded-word subject, starting "=?" and ending "?=", is decoded with the
                	// MIME header decoder; any other subject is stored as is.
                	if (sstring.startsWith("=?") && sstring.endsWith("?="))
                	{
                		mMessage.Subject=StoopidHelpers.decodeMIMEHeader(sstring);
                	}
                	else
                		mMessage.Subject=sstring;
                }
            else
                if (currentStack.endsWith("/ThreadTopic"))
                {
                    // ThreadTopic fills the conversation id only when no opaque ConversationId has
                    // set one.
                    if (StoopidHelpers.isNullOrEmpty(mMessage.ConversationID))
                        mMessage.ConversationID=sstring;
                }
            else
                if (currentStack.endsWith("/DateReceived"))
                {
                	// The received time is cut to whole seconds and given 0 to 998 random
                	// milliseconds, so 12345 ms becomes 12000 plus the random part.
                	Date recv=ExchangeDateFormats.parseDate(sstring);
                	long rand=recv.getTime()/1000*1000;
                    double randmillis=Math.random()*999;
                    rand=rand+ (int)randmillis;
                    mMessage.ReceivedOn=new Date(rand);
                }
            else
                if (currentStack.endsWith("/Read"))
                    mMessage.IsSeen=sstring.equals("1");
            			else
            				if (currentStack.endsWith("/MIMETruncated"))
            					mMessage.TruncatedBodySize=sstring.equals("0") ? 0 : 1 ;            				
            else
            				if (currentStack.endsWith("/Truncated"))
            					mMessage.TruncatedBodySize=sstring.equals("0") ? 0 : 1 ;            				
            else
            				if (currentStack.endsWith("/BodyTruncated"))
            					mMessage.TruncatedBodySize=sstring.equals("0") ? 0 : 1 ;
            else
                if (currentStack.endsWith("/Body"))
                	{
                		// The body arrives either directly or as Body/Data, and both paths mark
                		// the S/MIME state as not yet updated.
                		mMessage.setBody(sstring);
                    mMessage.setSMIMEUpdated(false);
                }
            else
                if (currentStack.endsWith("/Body/Type"))
                {
                	// Body type 4 is stored as SMIME, 2 as HTML and anything else as Text. SMIME
                	// later triggers MIME parsing in processEndTag.
                	if (sstring.equals("4"))
                			mMessage.BodyFormat="SMIME";
            		else
            			if (sstring.equals("2"))
            				mMessage.BodyFormat="HTML";
            		else
            			mMessage.BodyFormat="Text";
                	}
            else
                if (currentStack.endsWith("/Body/Data"))
            	{
                	mMessage.setBody(sstring);
                    mMessage.setSMIMEUpdated(false);
                }
            else
                if (currentStack.endsWith("/Body/EstimatedDataSize"))
			{
				try
				{
				    // Estimated body and attachment sizes are summed into mCurrentMessageSize,
				    // which becomes the message Size when the item closes.
				    mCurrentMessageSize+=Integer.parseInt(sstring);
				} catch (Exception ignored) {
					
				}				
			}
            else
                if (currentStack.endsWith("/Attachment/EstimatedDataSize"))
                {
                    try
                    {
                        // Each size is also stored on the current attachment, which is created
                        // here when no other attachment node came first.
                        mCurrentMessageSize+=Integer.parseInt(sstring);
                        if (mCurrentAttachment==null)
                            mCurrentAttachment=new AttachmentInfo();
                        mCurrentAttachment.Size=Integer.parseInt(sstring);
                    } catch (Exception ignored) {

                    }
                }
            else
                if (currentStack.endsWith("/MIMEData"))
            	{
            		// MIME content is parsed with JamesParser first, falling back to MIMEReader
            		// when that returns null; processEndTag later extracts the body from it and
            		// saves its attachments.
            		mLastMime=JamesParser.parse(sstring);
              	if (mLastMime==null)
               	   mLastMime=new MIMEReader(sstring);
                }
            else
                if (currentStack.endsWith("/MeetingRequest/GlobalObjId"))
                {
                	// The meeting id is the GUID built from the base64 GlobalObjId, the same way
                	// as for events.
                	byte [] buffid=Base64.decode(sstring);
                 mMessage.MeetingID=Event.makeEventGUID(buffid);                
                }
            else
                     if (currentStack.endsWith("/MeetingRequest/Organizer"))
                     {
                         // Meeting nodes build the HTML summary in mMeetingInfo, which becomes the
                         // body of meeting requests and declines at the end tag.
                         appendMeetingInfo("Organizer: ", sstring);
                     }
                else if (currentStack.endsWith("/MeetingRequest/Location"))
                        {
                    appendMeetingInfo("Location: ", sstring);
                        }
                else if (currentStack.endsWith("/MeetingRequest/RecurrenceId"))
                {
                    mMessage.MeetingRecurrenceID=ExchangeDateFormats.parseDate(sstring);
                }
                else if (currentStack.endsWith("/MeetingRequest/AllDayEvent"))
                        {
                            if (sstring.equals("1"))
                                appendMeetingInfo("",MainApp.Instance.getString(R.string._all_day_));
                        }
                else if (currentStack.endsWith("/MeetingRequest/StartTime"))
                {
                    mMessage.MeetingStart=ExchangeDateFormats.parseDate(sstring);
                    // Start and end times are formatted with the account parameters before being
                    // appended.
                    appendMeetingInfo("Starts: ", StoopidHelpers.getDateTimeString(mServiceProvider.mAccountParams,mMessage.MeetingStart));
                }
            	else if (currentStack.endsWith("/MeetingRequest/EndTime"))
                {
                    mMessage.MeetingEnd=ExchangeDateFormats.parseDate(sstring);
                    appendMeetingInfo("Ends: ", StoopidHelpers.getDateTimeString(mServiceProvider.mAccountParams, mMessage.MeetingEnd));
                }
            	else if (currentStack.endsWith("/MessageClass"))
                {
                    // MessageClass sets the MessageType code. The three response classes also set
                    // MeetingStatus "CONFIRMED", with AttendeeStatus 1 for Neg, 2 for Tent and 0
                    // for Pos. The two S/MIME classes set bit 0x80 in MessageFlags and leave
                    // MessageType as it was, and any unlisted class resets MessageType to 0.
                    if (sstring.equals("IPM.Schedule.Meeting.Canceled"))
                    {
                        mMessage.MessageType=17;
                    }
                    else if (sstring.equals("IPM.Schedule.Meeting.Request"))
                        mMessage.MessageType=3;
                    else if (sstring.equals("IPM.Schedule.Meeting.Response"))
                        mMessage.MessageType=1;
                    else if (sstring.equals("IPM.Schedule.Meeting.Resp.Neg"))
                        {
                        	mMessage.MessageType=19;
                            mMessage.MeetingStatus="CONFIRMED";
                            mMessage.AttendeeStatus=1;
                        }
                    else if (sstring.equals("IPM.Schedule.Meeting.Resp.Tent"))
                            {
                                mMessage.MessageType=1;
                                mMessage.MeetingStatus="CONFIRMED";
                                mMessage.AttendeeStatus=2;
                            }
                    else if (sstring.equals("IPM.Schedule.Meeting.Resp.Pos"))
                            {
                                mMessage.MessageType=1;
                                mMessage.MeetingStatus="CONFIRMED";
                                mMessage.AttendeeStatus=0;
                            }
                    else if (sstring.equalsIgnoreCase("IPM.Note.SMIME"))
                    {
                    	mMessage.MessageFlags|=0x80;
                    }
                    else if (sstring.equalsIgnoreCase("IPM.Note.SMIME.MultipartSigned"))
                    {
                    	mMessage.MessageFlags|=0x80;
                    }
                              else 
            		                mMessage.MessageType=0;
                }
            	else if (currentStack.endsWith("/Attachments/Attachment/DisplayName"))
            	{
                    // Attachment nodes can arrive in any order, so each one creates the current
                    // attachment when none is open; processEndTag adds it to the list when the
                    // Attachment element closes.
                    if (mCurrentAttachment==null)
                        mCurrentAttachment=new AttachmentInfo();
            		mCurrentAttachment.setAttachmentName(sstring);
            	}
            else if (currentStack.endsWith("/Attachments/Attachment/AttName"))
            {
                if (mCurrentAttachment==null)
                    mCurrentAttachment=new AttachmentInfo();
                mCurrentAttachment.AttachmentID=sstring;
            }
            else
            	if (currentStack.endsWith("/Attachments/Attachment/ContentId"))
            	{
                    if (mCurrentAttachment==null)
                        mCurrentAttachment=new AttachmentInfo();
                    String s=sstring;
                    // For Google servers, angle brackets are removed from the content id.
                    if (s != null && mServiceProvider.mAccountParams.isGoogleServer())
                        s=s.replace("<","").replace(">","");
                    mCurrentAttachment.ContentID=s;
            	}
            else if (currentStack.endsWith("/Attachments/Attachment/AttSize"))
            {
                if (mCurrentAttachment==null)
                    mCurrentAttachment=new AttachmentInfo();
                try
                {
                    mCurrentAttachment.Size=Integer.parseInt(sstring);
                } catch (Exception e)
                {
                	
                }
            }
            else if (currentStack.endsWith("/Attachments/Attachment/EstimatedDataSize"))
                {
                    if (mCurrentAttachment==null)
                        mCurrentAttachment=new AttachmentInfo();
                    try
                    {
                        mCurrentAttachment.Size=Integer.parseInt(sstring);
                    } catch (Exception e)
                    {
                        
                    }
                }
            else if (currentStack.endsWith("/Attachments/Attachment/FileReference"))
                {
                    if (mCurrentAttachment==null)
                        mCurrentAttachment=new AttachmentInfo();
                    mCurrentAttachment.AttachmentID=sstring;
                }
            
            else if (currentStack.endsWith("/ApplicationData/RightsManagementLicense/Owner"))
                mMessage.setIRMOwner(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ContentOwner"))
                mMessage.IRMOwner=sstring;
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ReplyAllAllowed"))
                mMessage.setIRMReplyAll(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/EditAllowed"))
                mMessage.setIRMEdit(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith("/ApplicationData/RightsManagementLicense/ReplyAllowed"))
                mMessage.setIRMReply(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ForwardAllowed"))
                mMessage.setIRMForward(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ExportAllowed"))
                mMessage.setIRMExport(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ModifyRecipientsAllowed"))
                mMessage.setIRMModRecipients(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/TemplateID"))
                mMessage.IRMTemplateID=sstring;
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ExtractAllowed"))
                mMessage.setIRMExtract(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/TemplateDescription"))
                mMessage.IRMTemplateDesc=sstring;
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ContentExpiryDate"))
			{
				// An expiry date starting with "9999" is stored as null; other values are parsed,
				// and a parse failure leaves the previous value.
				try
				{
					if (sstring.startsWith("9999"))
						mMessage.IRMContentExpires=null;
					else
                    mMessage.IRMContentExpires=ExchangeDateFormats.parseDate(sstring);
				} catch (Exception e)
				{
					
				}
			}
            else
                if (currentStack.endsWith(
                        "/ApplicationData/RightsManagementLicense/TemplateName"))
                    mMessage.IRMTemplateName=sstring;
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/PrintAllowed"))
                mMessage.setIRMPrint(sstring!=null ? sstring.equals("1") : false);
            else if (currentStack.endsWith(
                    "/ApplicationData/RightsManagementLicense/ProgrammaticAccessAllowed"))
                mMessage.setIRMProgAccess(sstring!=null ? sstring.equals("1") : false);            
            else
	            if (currentStack.endsWith("/ApplicationData/Categories"))
	 				mMessage.clearCategories(sstring,mServiceProvider.getDatabase());
            else
            	if (currentStack.endsWith("/ApplicationData/Categories/Category"))
                {
            		// bAnyCategoriesSeen is reset at ServerId, so the clear happens once per
            		// message and later Category nodes accumulate.
            		if (!bAnyCategoriesSeen)
            		{
            			//first category seen for this message, nuke the old ones.
            			mMessage.clearCategories(sstring,mServiceProvider.getDatabase());
            		}
            		bAnyCategoriesSeen=true;
                    mMessage.addCategory(sstring);
                }
        }
    }

    /**
     * Appends one HTML line: a blue label span followed by a bold, HTML-encoded value, with <br/>
     * between lines, so a Location and then a Starts entry give two lines joined by one <br/>. A
     * null value shows as the text "null" because of String.valueOf.
     */
    private void appendMeetingInfo(String Name,String Value)
    {
        if (mMeetingInfo==null)
            mMeetingInfo="";
        if (mMeetingInfo.length()>0)
            mMeetingInfo+="<br/>";
        mMeetingInfo+="<span style='font-family:arial;font-size:14px;color:Blue'>"+Name+"</span>";
        mMeetingInfo+="<span style='font-family:arial;font-size:13px;font-weight:bold'>"+TextUtils.htmlEncode(String.valueOf(Value))+"</span>";
    }

    /**
     * Objects being built: the one matching mObjectType receives the fields. mException is the
     * pending recurrence exception, and mExceptionData collects finished exceptions for SaveEvent.
     */
    Contact mContact=null;
    Event mEvent=null;
    Task mTask=null;
    Event mException=null;
    String mMeetingInfo=null;
    Note mNote=null;
    MailMessage mMessage=null;
    AttachmentInfo mCurrentAttachment=null;
    MIMEReader mLastMime=null;
    /**
     * The address holders start non-null, but each contact ServerId sets them to null and the
     * getters recreate them on demand.
     */
    protected AddressFields BusinessAddress=new AddressFields();
    protected AddressFields HomeAddress=new AddressFields();
    protected AddressFields OtherAddress=new AddressFields();
    protected ArrayList<Event> mExceptionData=null;
    /**
     * Items created during parsing that the caller still has to handle: invitation mails queued
     * for acknowledged events, and outgoing SMS records.
     */
    public ArrayList<DBBase> newChanges=new ArrayList<DBBase>();

    /**
     * Starts a new item for Add and Delete: clears per-item attachment, MIME and meeting state,
     * derives the class from the folder list when the collection id is known, and creates an empty
     * object of that class. A null class returns right after the resets, and an unknown class
     * leaves mObjectType and the objects as they were.
     */
    private void setClass()
    {
    	bAttendeeSeen=false;
    	mLastMime=null;
        mCurrentAttachment=null;
        mAttachmentList=null;
        mMeetingInfo=null;
        
    	if (sCurrentCollectionID!=null)
    	{
    		CallLogger.Log("Going to infer");
    		inferClassFromCollectionID();
    		CallLogger.Log("out of infer, current class :"+sCurrentClass);
    	}
    	
    	
    	if (sCurrentClass==null)
    		return;
    	
    	// SMS items use the same MailMessage object and type 2 as email; processEndTag tells them
    	// apart by the class string.
    	if (sCurrentClass.equalsIgnoreCase(CLASS_EMAIL))
    	{
    		mObjectType=2;
        	mMessage=new MailMessage();
            mCurrentMessageSize=0;
            //default, will update later
            mMessage.BodyFormat="Text";
    	}
    	else
        	if (sCurrentClass.equalsIgnoreCase(CLASS_CONTACT))
        	{
        		mObjectType=1;
            	mContact=new Contact();
        	}
        else
        	if (sCurrentClass.equalsIgnoreCase(CLASS_CALENDAR))
        	{
        		mObjectType=4;
            	mEvent=new Event();
                mEventFieldsSeen=false;
                mExceptionData=null;
                mException=null;
        	}
        else
        	if (sCurrentClass.equalsIgnoreCase(CLASS_TASK))
        	{
        		mObjectType=9;
            	mTask=new Task();
                mExceptionData=null;
                mException=null;
        	}
        else
        	if (sCurrentClass.equalsIgnoreCase(CLASS_NOTE))
        	{
        		mObjectType=23;
            	mNote=new Note();
        	}
    	else 
        	if (sCurrentClass.equalsIgnoreCase(CLASS_SMS))
        	{
        		// Treat SMS like email
        		mObjectType=2;
            	mMessage=new MailMessage();
                mCurrentMessageSize=0;
                //default, will update later
                mMessage.BodyFormat="Text";
        	}
    }
    
    /**
     * Scans every folder, so if two share the id the last one wins; with no match, sCurrentClass
     * keeps its previous value, such as one from a Class node.
     */
    private void inferClassFromCollectionID()
    {
    	
		if (mFolders==null)
			return;
    	if (sCurrentCollectionID==null)
    		return;
		for (int i=0;i<mFolders.size();i++)
		{
			Folder fld=mFolders.get(i);
			if (sCurrentCollectionID.equals(fld.ASFolderID))
			{
				sCurrentClass=fld.getASFolderTypeString();
				CallLogger.Log("Current Class is " + sCurrentClass);
                if (fld.ASFolderType != null && fld.ASFolderType.equals("6"))
                    sCurrentClass="sms";
			}
		}				
	}

	/**
	 * Starts an item for Change and Fetch by loading the stored object with this server id, so
	 * unchanged fields survive; when none is found it falls back to setClass() and a new object.
	 * Only email, contacts, calendar, tasks and notes are looked up, so any other class, or a null
	 * class whose NullPointerException is swallowed, leaves the current type and objects
	 * unchanged.
	 */
	private void setClass(String sstring)
    {
    	bAttendeeSeen=false;
    	mLastMime=null;
        mCurrentAttachment=null;
        mAttachmentList=null;
        mMeetingInfo=null;
    	SQLiteDatabase db=mServiceProvider.getDatabase();
    	try
    	{
	    	if (sCurrentCollectionID!=null)
	    	{
	    		inferClassFromCollectionID();
	    	}
	    	
	    	if (sCurrentClass.equalsIgnoreCase(CLASS_EMAIL))
	    	{
	    		mObjectType=2;
	        	mMessage=MailMessage.getMessageForMessageID(db,sstring);
	        	if (mMessage==null)
	        		setClass();
	    	}
	    	else
	        	if (sCurrentClass.equalsIgnoreCase(CLASS_CONTACT))
	        	{
	        		mObjectType=1;
	            	mContact=Contact.getContactForID(db,sstring);
	            	if (mContact==null)
	            		setClass();
	        	}
	        else
	        	if (sCurrentClass.equalsIgnoreCase(CLASS_CALENDAR))
	        	{
	        		mObjectType=4;
	            	mEvent=Event.getEventForID(db,sstring);
	            	if (mEvent==null)
	            		setClass();
	            	else
			    		CallLogger.Log("Found event :"+mEvent.Subject);
	        	}
	        else
	        	if (sCurrentClass.equalsIgnoreCase(CLASS_TASK))
	        	{
	        		mObjectType=9;
	            	mTask=Task.getTaskForTaskID(db,sstring);
	            	if (mTask==null)
	            		setClass();
	        	}
	        else
	        	if (sCurrentClass.equalsIgnoreCase(CLASS_NOTE))
	        	{
	        		mObjectType=23;
	            	mNote=Note.getNoteForNoteID(db,sstring);
	            	if (mNote==null)
	            		setClass();
	        	}
    	}
    	catch (Exception e)
    	{}
    	mMeetingInfo=null;
    }
    
    protected String mCurrentAttendee=null;
    protected boolean bAttendeeSeen=false;
    boolean bSeenRecurrenceInfo=false;
    protected boolean mEventFieldsSeen=false;
    
    /**
     * Stays -1 until parseResponse computes the cutoff; zero or a negative value means mails are
     * never skipped for age.
     */
    protected long skipWatermark=-1;
    
	/**
	 * Resets the fields a server event replaces (people, recurrence details, text and reminder)
	 * and clears its categories by EventID. Privacy, busy status, times, RecType and IsRecurrence
	 * are left for later nodes to set.
	 */
	private void clearEventFields()
	{
        if (mEvent!=null)
        {
            mEvent.Organizers="";
            mEvent.Attendees="";
            mEvent.Optionals="";
            mEvent.RecInterval=0;
            mEvent.RecOccurrences=0;
            mEvent.RecUntil=null;
            mEvent.RecDayOfMonth=0;
            mEvent.RecDayOfWeek=0;
            mEvent.Location=null;
            mEvent.Body=null;
            mEvent.Subject=null;
            mEvent.ReminderAt=null;
            mEvent.ReminderType=2;
            mEvent.ReminderStatus=2;
            mEvent.clearCategories(mEvent.EventID,mServiceProvider.getDatabase());
        }
	}

	// doubles single quotes so an id can be placed inside a quoted SQL literal
	private static String escapeSql(String s)
	{
		// Null stays null; for example, O'x becomes O''x.
		return s==null ? null : s.replace("'", "''");
	}

	/**
	 * Removes local rows for a server id according to the current class and asks the matching view
	 * to refresh. Every failure is swallowed, and classes other than the five listed, including
	 * SMS, delete nothing.
	 */
	private void deleteObject(String sstring)
	{
    	SQLiteDatabase db=mServiceProvider.getDatabase();
		String error="";
		try
		{
	        if (sCurrentClass.equalsIgnoreCase(CLASS_EMAIL))
	        {
	            mObjectType=2;
	            MailMessage msg=new MailMessage();
	            // The compact lookup runs before the delete, so the row id is still available for
	            // removing the message's attachment files.
	            MailMessage msg2=MailMessage.getMessageForMessageIDCompact(db, sstring);
	            msg.deleteWhere(db, "MessageID='" + escapeSql(sstring) + "'",error);
                if (msg2!=null)
                {
                    CallLogger.Log("Deleting message :"+msg2.Subject);
                    AttachmentCleanupThread.deleteAttachmentForMail(msg2._id);
                }
            RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
	        mServiceProvider.unRegisterNewMail(sstring);
	        }
	        else
	            if (sCurrentClass.equalsIgnoreCase(CLASS_CONTACT))
	            {
	         		mObjectType=1;
	             	Contact cnt=new Contact();
	             	// The contact is read before the delete, so its copy in the phone's contacts
	             	// can be removed afterwards.
	             	Contact oldCnt=Contact.getContactForID(db,sstring);
	             	cnt.deleteWhere(db, "ContactID='" + escapeSql(sstring) + "'",error);
	             	RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
	            	mServiceProvider.deletePhoneContact(oldCnt);
	         	}
	            else
	            	if (sCurrentClass.equalsIgnoreCase(CLASS_CALENDAR))
	            	{
	            		mObjectType=4;
	                	Event evt=new Event();
	                	mEventFieldsSeen=false;
	                    mExceptionData=null;
	                    mException=null;
	                	evt.deleteWhere(db, "EventID='" + escapeSql(sstring) + "'",error);
	                	// Rows whose RecurrenceParent is this id are deleted too, so child rows of
	                	// a series go with it.
	                	evt.deleteWhere(db,  "RecurrenceParent='" + escapeSql(sstring) + "'",error);
	                	RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
	            	}
	            else
	            	if (sCurrentClass.equalsIgnoreCase(CLASS_TASK))
	            	{
	            		mObjectType=9;
	                	Task tsk=new Task();
	                    mExceptionData=null;
	                    mException=null;
	                	tsk.deleteWhere(db, "TaskID='" + escapeSql(sstring) + "'",error);
	                	RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
	            	}
	            else
	            	if (sCurrentClass.equalsIgnoreCase(CLASS_NOTE))
	            	{
	            		mObjectType=23;
	                	Note nt=new Note();
	                	nt.deleteWhere(db, "NoteID='" + escapeSql(sstring) + "'",error);
	                	RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Notes);
	            	}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Runs on each closing element while storing is on. It first flushes a pending attendee,
	 * attachment or exception; then, when an Add, Change or Fetch element closes, it saves the
	 * current object by mObjectType and resets the type to 0. sbProgress gathers step markers for
	 * the caller.
	 */
	@Override
    protected void processEndTag(String currentStack,StringBuilder sbProgress)
    {
        if (bSaveResponses && mServiceProvider!=null)
        {
        	sbProgress.append("Starting end tag proc\n");
            // An attendee with a name or email but no Attendee_Type is added as required when its
            // Attendee element closes.
            if (currentStack.endsWith("Attendee") && !StoopidHelpers.isNullOrEmpty(mCurrentAttendee))
            {
    			if (StoopidHelpers.isNullOrEmpty(mEvent.Attendees))
    				mEvent.Attendees=mCurrentAttendee;
    			else
    				mEvent.Attendees=mEvent.Attendees+";"+mCurrentAttendee;
            	mCurrentAttendee="";
            }
            // An attachment is kept only while a message is in progress.
            if (currentStack.endsWith("/Attachment") && mCurrentAttachment!=null && mMessage!=null)
            {
                if (mAttachmentList==null)
                    mAttachmentList=new ArrayList<AttachmentInfo>();
                mAttachmentList.add(mCurrentAttachment);
                mCurrentAttachment=null;
            }
            // Both times must equal their own getMorningTime value and fall on different days of
            // the month. So 00:00 on the 3rd to 00:00 on the 4th qualifies, while 00:00 on the 3rd
            // to 10:00 on the 4th does not.
            if (currentStack.endsWith("/Exception") && mException!=null)
            {
                if (mExceptionData==null)
                    mExceptionData=new ArrayList<Event>();
                // an exception running from midnight to midnight on different days
                if (mException.EndDateTime!=null && mException.StartDateTime!=null 
                		&&
                	mException.StartDateTime.getDate()!=mException.EndDateTime.getDate()
                	&& mException.StartDateTime.getTime()==StoopidHelpers.getMorningTime(mException.StartDateTime.getTime())
                	&& mException.EndDateTime.getTime()==StoopidHelpers.getMorningTime(mException.EndDateTime.getTime())
                	)
                {
                	//this is apparently an all day event.
                	mException.IsAllDay=true;
                }
                mExceptionData.add(mException);
                mException=null;
            }
            sbProgress.append("Add/Change/Fetch?\n");
            if (currentStack.endsWith("/Add") || currentStack.endsWith("/Change") || currentStack.endsWith("/Fetch"))
            {
	            sbProgress.append("Add/Change/Fetch Processing?\n");
                switch(mObjectType)
                {
	                case 1:
                    if (mContact!=null)
                    {
	                    sbProgress.append("processing Contact change\n");
                        StatusBarUpdater.setStatus(mServiceProvider.getContext().getString(R.string.processed_contact), mContact.getFNameMILName());
                        // A ClientId means the server accepted a contact created here. The local
                        // record stored under the client id takes the server id, Direction 1 and
                        // Status 1, and the parsed object itself is not saved.
                        if ( mClientID!=null && mContact.ContactID!=null)
                        {
                        	SQLiteDatabase db=mServiceProvider.getDatabase();
                        	try
                        	{
                            	Contact cnt=Contact.getContactForID(db, mClientID);
                                String error="";
                            	if (cnt!=null)
                            	{
                            		cnt.ContactID=mContact.ContactID;
                            		cnt.Direction=1;
                            		cnt.Status=1;
                            		cnt.save(db, error);
                            	}
                        	}
                        	catch (Exception e)
                        	{}
                        	mClientID=null;
                        }
                        else
                        {
                            mContact.FolderID=this.sCurrentCollectionID;
                            // Each address holder is flattened by stringizeAddress into one
                            // newline-separated string before SaveContact.
                            if (this.BusinessAddress!=null)
                                mContact.WAddress=BusinessAddress.stringizeAddress();
                            if (this.HomeAddress!=null)
                                mContact.HAddress=HomeAddress.stringizeAddress();
                            if (this.OtherAddress!=null)
                                mContact.OAddress=OtherAddress.stringizeAddress();
                            mServiceProvider.SaveContact("Exchange Mail", mContact);
                        }
                    }
                    break;
	                case 2:
                    if (mMessage!=null)
                    {
                    	sbProgress.append("Processing message\n");
                		CallLogger.Log("Closing Message :"+mMessage.MessageID);
                        // The summed estimated body and attachment sizes become the message size.
                        mMessage.Size=mCurrentMessageSize;
                        //SMS items: only those in the outbox are sent
                        if (sCurrentClass.equalsIgnoreCase(CLASS_SMS))
                        {
                        	sbProgress.append("Processing SMS\n");
                            // SMS items are never stored here. Items in the default outbox are
                            // sent and queued by processOutboundSMS, and the method returns at
                            // once, before mObjectType is reset.
                            SQLiteDatabase db = mServiceProvider.getDatabase();
                            Folder fld=Folder.getFolderForFolderID(db, this.sCurrentCollectionID);
                            if (fld.isDefaultOutbox())
                            {
                            	processOutboundSMS(this.mMessage);
                            }
                            return;
                        }
                        else
                        {
                            boolean bSkip=false;
                            // Search results and messages without a received time are never
                            // skipped; with MaxDays 30, a mail received 40 days ago is logged and
                            // dropped.
                            if (skipWatermark>0 && !mMessage.IsSearchResult && mMessage.ReceivedOn!=null)
                            {
                            	sbProgress.append("Skip checking\n");
                        	if (mMessage.ReceivedOn.getTime()<skipWatermark)
                        	{
                        		bSkip=true;
                        	}
                        	else
                        		bSkip=false;
                            
                            }
                        if (bSkip)
                        {
                        	sbProgress.append("Skipping\n");
                        	CallLogger.Log("Skipping message, too old");
                        }
                        else
                        {
                        	sbProgress.append("NOT Skipping\n");
                            // The attachment count and the serialized attachment list come from
                            // the attachments closed during this item.
                            if (mAttachmentList!=null)
                                {
                                    mMessage.AttachmentCount=mAttachmentList.size();
                                    mMessage.AttachmentList = AttachmentInfo.makeAttachmentString(mAttachmentList);
                                }
                            	sbProgress.append("Folder ID \n");
            				CallLogger.Log("Folder id:"+this.sCurrentCollectionID);
                            mMessage.FolderID=this.sCurrentCollectionID;
                            mMessage.AccountID="Exchange Mail";
                            // An SMIME body with no MIMEData node is parsed from the body text
                            // itself, so the steps below can extract its real content.
                            if (mMessage.BodyFormat.equals("SMIME"))
                            {
                                if (mLastMime==null)
                                {
                                	//we might need to parse mLastMime
                                	if (mMessage.Body!=null)
                                	{
                                    	sbProgress.append("james processing \n");
                                		mLastMime=JamesParser.parse(mMessage.Body);
                                	}
                                }
                            }
                        	sbProgress.append("Checking for SMIME Attachment\n");
                            // Either kind of encrypted attachment name sets bit 0x80, the same bit
                            // the S/MIME message classes set.
                            if (hasSMIMEAttachment(mAttachmentList))
                            {
                            	mMessage.MessageFlags|=0x80;
                            	mMessage.setSMIMEUpdated(false);
                            }
                        	sbProgress.append("Checking for EWS SMIME Attachment\n");
                            if (hasEWSMIMEAttachment(mAttachmentList))
                            {
                            	mMessage.MessageFlags|=0x80;
                            	mMessage.setSMIMEUpdated(false);
                            }
                            if (mLastMime!=null)
                            {
                            	sbProgress.append("Processing Last MIME\n");
                            	StringBuilder sbMime=new StringBuilder();
                            	// extractEML returns the body and writes its content type into
                            	// sbMime, where text/html selects HTML and anything else Text. A
                            	// null body, or the error-view text, is replaced by the
                            	// placeholder when an S/MIME attachment is present.
                            	String strBody=mLastMime.extractEML(sbMime);
                            	CallLogger.Log("Body discovered :"+(strBody==null ? "null!" : "Non empty"));
                                mMessage.setBody(strBody==null ? "Unable to extract email body":strBody);
                                mMessage.setSMIMEUpdated(false);
                                if ((strBody==null || strBody.equals(MainApp.getResString(R.string._error_getting_html_view_please_wait_while_a_text_version_is_fetched_)))
                                        && hasSMIMEAttachment(mAttachmentList))
                                {
                                	//no usable body, but an S/MIME attachment is present: show a placeholder
                            		mMessage.setBody(MainApp.getResString(R.string.this_email_appears_to_contain_signed_or_encrypted_content_s_mime_please_wait_while_we_attempt_to_download_and_process_this_message_));
                                    mMessage.setSMIMEUpdated(false);
                                    mMessage.BodyFormat="Text";
                                    mMessage.MessageFlags|=0x80;
                                }
                                else
                                    if (sbMime!=null && sbMime.toString().equalsIgnoreCase("text/html"))
                                            mMessage.BodyFormat="HTML";
                                    else
                                        mMessage.BodyFormat="Text";
                                        
                            }
                            sbProgress.append("processing meeting request\n");
                            if (!StoopidHelpers.isNullOrEmpty(mMeetingInfo))
                            {
                                // For meeting requests and declines, the summary replaces the
                                // body, a non-blank original body is kept below an <hr/>, and the
                                // format becomes HTML.
                                if (mMessage.IsMeetingRequest() || mMessage.IsMeetingDecline())
                                {
                                    if (mMessage.Body == null || StoopidHelpers.isNullOrEmpty(mMessage.Body.trim()))
                                        ;
                                    else
                                        mMeetingInfo += "<br/><hr/>" + mMessage.Body;
                                    mMessage.Body = mMeetingInfo;
                                    mMessage.BodyFormat = "HTML";
                                }
                            }
                            sbProgress.append("Going to try/catch and save\n");
                            SQLiteDatabase db = mServiceProvider.getDatabase();
                            try
                            {
                            	Folder fld=Folder.getFolderForFolderID(db, this.sCurrentCollectionID);
                            	CallLogger.Log("Folder is:"+fld.Name);
                            	boolean bNoNotify=false;
								// The folder type decides notification: types 3 and 4 mark the
								// message deleted, 5 marks it sent and seen, and 3 also sets flag
								// 8 and the send action; any of these suppresses the new-mail
								// notice.
								if ((fld.ASFolderType != null &&
                                        (fld.ASFolderType.equals("4") || fld.ASFolderType.equals("3"))))
								{
									//mark deleted, we don't notify.
									bNoNotify = true;
	    							mMessage.IsDeleted = true;
								}
								if ((fld.ASFolderType != null &&
                                        (fld.ASFolderType.equals("5"))))
								{
									bNoNotify = true;
                                    mMessage.IsSentItem=true;
                                    mMessage.IsSeen = true;
								}
								if ((fld.ASFolderType != null &&
                                        (fld.ASFolderType.equals("3"))))
								{
									bNoNotify = true;
                                    mMessage.MessageFlags|=8;
                                    mMessage.SendAction=MailMessage.MSG_SEND_ACTION_SEND;
								}
                                CallLogger.Log("Applying color rules");
                                // Notification color rules run on the message before it is saved.
                                Rule.ApplyNotificationColorRules(MainApp.Instance,mMessage);
                                CallLogger.Log("Going to save message :"+mMessage.MessageID);
                            	mServiceProvider.saveMessage(mMessage, "Exchange Mail");
                                CallLogger.Log("Saved message :"+mMessage.MessageID);
                    			// Only unseen mail from a Commands/Add element counts as new, not
                    			// mail from a Change or Fetch. Seen or suppressed mail is removed
                    			// from the new-mail registry, so no notice remains.
                    			if (currentStack.endsWith("Commands/Add") && !mMessage.IsSeen && nNewMails!=null && !bNoNotify)
                            		{
                                	nNewMails.Value++;
                                	mServiceProvider.registerNewMail(mMessage.MessageID,mMessage.FolderID);
                            		}
                            	if (mMessage.IsSeen || bNoNotify)
                                    {
                                    	mServiceProvider.unRegisterNewMail(mMessage.MessageID);
                                    	
                                    }
                                StatusBarUpdater.setStatus(mServiceProvider.getContext().getString(R.string.received_mail), mMessage.Subject);
                            	// With MIME content, the message is reloaded after saving; its
                            	// attachments are stored only when the body was not truncated, and
                            	// then the message is saved again.
                            	if (mLastMime!=null)
                            	{
                            		//re-read the saved message before storing the attachments
                            		mMessage=MailMessage.getMessageForMessageID(db, mMessage.MessageID);
                            		if (mMessage!=null && mMessage.TruncatedBodySize==0)
                            		{
                                        CallLogger.Log("Going to save attachments");
                                		mLastMime.saveAttachments(mMessage,true);	                                		
	                                    String error="";
                                		mMessage.save(db, error);
                            		}
                            		
                            	}
                            }
                            catch (Exception e)
                            {
                            	StoopidHelpers.emergencyLog("Exception saving message :"+e.getMessage());
                            }
                            finally
                          	{
                          		// Cleared in finally, so the MIME content is never left set after
                          		// the save attempt, even when the save throws.
                          		mLastMime=null;
                          	}
                            CallLogger.Log("Done processing message :"+mMessage.MessageID);
                        }
                        mLastMime=null;
                        }
                    }
                else
                	CallLogger.Log("Cant process message node, mMessage was null");
                    break;
	                case 4:
                    if (this.mEvent!=null)
                    {
	                	sbProgress.append("processing Calendar change\n");
                        StatusBarUpdater.setStatus(mServiceProvider.getContext().getString(R.string.processed_event), mEvent.Subject);
                        // A ClientId marks an event created here. The local event takes the server
                        // id, keeps the client id as its change key and, when recurring, is saved
                        // again through SaveEvent with the parsed exceptions. enqueueRequest may
                        // then queue an invitation (only for an organizer with recipients), which
                        // goes into newChanges.
                        if (mClientID!=null && mEvent.EventID!=null)
                    	{
                        	MailMessage msg=null;
                        	SQLiteDatabase db=mServiceProvider.getDatabase();
                        	try
                        	{
                            	Event evt=Event.getEventForID(db, mClientID);
                                String error="";
                            	if (evt!=null)
                            	{
                            		evt.EventID=mEvent.EventID;
                                    evt.EventChangeKey = mClientID;
                            		evt.Direction=1;
                            		evt.Status=1;
                            		evt.save(db, error);
                                    if (evt.IsRecurrence)
                                    {
                                        CallLogger.Log("Going to save updated recurring event:" +mEvent.Subject);
                                	mServiceProvider.SaveEvent("Exchange Mail",evt,true,true,this.mExceptionData);
                                	readAndLogEvent(evt.EventID);                                            
                                    }
                            		msg=enqueueRequest(evt,false,0,null,db);
                            	}
                        	}
                        	catch (Exception e)
                        	{}
                        	mClientID=null;
                            if (msg!=null)
                                newChanges.add(msg);
                    	}
                        else
                        {
                            // Server events are stored in the current collection through
                            // SaveEvent, together with the exceptions gathered for this item, and
                            // then read back into the log.
                            mEvent.FolderID=this.sCurrentCollectionID;
                        	CallLogger.Log("Going to save event:" +mEvent.Subject);
                        	mServiceProvider.SaveEvent("Exchange Mail",mEvent,true,true,this.mExceptionData);
                        	readAndLogEvent(mEvent.EventID);
                        }
                    }
                    break;
	                case 9:
                    if (this.mTask!=null)
                    {
	                	sbProgress.append("processing Task change\n");
                        CallLogger.Log("Task recurrence:"+mTask.makeRecurrenceString());
                        StatusBarUpdater.setStatus(mServiceProvider.getContext().getString(R.string.processed_task_), mTask.Subject);
                        // Tasks follow the same ClientId rule as notes: the local record takes the
                        // server id and keeps the client id as its change key.
                        if (mClientID!=null && mTask.TaskID!=null)
                    	{
                        	SQLiteDatabase db=mServiceProvider.getDatabase();
                        	try
                        	{
                            	Task tsk=Task.getTaskForTaskID(db, mClientID);
                                String error="";
                            	if (tsk!=null)
                            	{
                            		tsk.TaskID=mTask.TaskID;
                                    tsk.TaskChangeKey = mClientID;
                            		tsk.Direction=1;
                            		tsk.Status=1;
                            		tsk.save(db, error);
                            	}
                        	}
                        	catch (Exception e)
                        	{}
                        	mClientID=null;
                    	}
                        else
                        {
                        	mTask.FolderID=this.sCurrentCollectionID;
                        	CallLogger.Log("Going to save task:" +mTask.Subject);                           
                        mServiceProvider.SaveTask(mTask);
                        }
                    }
                    break;
	                case 23:
                    if (this.mNote!=null)
                    {
	                	sbProgress.append("processing Note change\n");
                        StatusBarUpdater.setStatus(mServiceProvider.getContext().getString(R.string.processed_note), mNote.Title);
                        if (mClientID!=null && mNote.NoteID!=null)
                    	{
                        	SQLiteDatabase db=mServiceProvider.getDatabase();
                        	try
                        	{
                            	Note nt=Note.getNoteForNoteID(db, mClientID);
                                String error="";
                            	if (nt!=null)
                            	{
                            		nt.NoteID=mNote.NoteID;
                            		nt.ChangeKey=mClientID;
                            		nt.Direction=1;
                            		nt.Status=1;
                            		nt.save(db, error);
                            	}
                        	}
                        	catch (Exception e)
                        	{}
                        	mClientID=null;
                    	}
                        else
                        {
                            mNote.FolderID=this.sCurrentCollectionID;
                        	CallLogger.Log("Going to save note:" +mNote.Title);
                        	mServiceProvider.SaveNote(mNote);
                        }
                    }
                    break;
                }
                
                // Reset so that fields after this item are ignored until the next Add, Change or
                // Fetch starts one.
                mObjectType=0;
            }
        	sbProgress.append("END Processing End Node\n");
        }
    }

   /**
    * True when any attachment name is recognized by isSMIMEEncryptedFile; a null or empty list
    * gives false.
    */
   private boolean hasSMIMEAttachment(ArrayList<AttachmentInfo> attachments)
	{
   	boolean found=false;
   	if (attachments!=null)
   	{
   		for (AttachmentInfo ai : attachments)
   		{
   			if (StoopidHelpers.isSMIMEEncryptedFile(ai.AttachmentName))
   			{
   				found=true;
   				break;
   			}
   		}
   	}
   	return found;
	}

    /**
     * The same scan as hasSMIMEAttachment, using isEWSMIMEEncryptedFile instead.
     */
    private boolean hasEWSMIMEAttachment(ArrayList<AttachmentInfo> attachments)
    {
        boolean found=false;
        if (attachments!=null)
        {
            for (AttachmentInfo ai : attachments)
            {
                if (StoopidHelpers.isEWSMIMEEncryptedFile(ai.AttachmentName))
                {
                    found=true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Reads the saved event back by id and writes it to the log, or logs that it is missing;
     * errors are ignored.
     */
    private void readAndLogEvent(String eventID)
    {
        CallLogger.Log("Reading back :"+eventID);
            SQLiteDatabase db=mServiceProvider.getDatabase();
            try
            {
                Event evt=Event.getEventForID(db, eventID);
                if (evt!=null)
                {
                    evt.Log();
                }
                else
                {
                    CallLogger.Log("Unable to find event :"+eventID);
                }
            }
            catch (Exception e)
            {}
    }

    /**
     * Returns the first folder whose ASFolderID equals the collection id, or null when either is
     * null or nothing matches.
     */
    private Folder getFolder(String collID)
    {
    	if (collID==null || mFolders==null)
    		return null;
    	for (int i=0;i<mFolders.size();i++)
    	{
    		if (mFolders.get(i).ASFolderID.equals(collID))
    			return mFolders.get(i);
    	}
		return null;
	}

	/**
	 * A null provider is logged and ignored, so the provider already set is kept.
	 */
	public static void setServiceProvider(BaseServiceProvider bsp)
	{
        if (bsp==null)
        {
            CallLogger.Log("Setting null bsp!");
        }
        else
		    mServiceProvider=bsp;
	}

	/**
	 * Builds and saves an outgoing mail carrying an iCalendar attachment for an event, and returns
	 * it reloaded from the database, or null when nothing is to be sent. A response of 0 is an
	 * organizer mail to attendees (To), optionals (CC) and resources (BCC). A positive response
	 * goes to the organizers, with 10 prefixing the subject as declined, 11 as tentative and any
	 * other value as accepted.
	 */
	public static MailMessage enqueueRequest(Event evt,boolean bCancel,int response,String sResponseMessage,SQLiteDatabase db)
	{
		MailMessage msg=null;
		// Nothing is sent when all three recipient lists are empty, or when a non-organizer has no
		// response to send.
		if ((evt.Attendees==null || evt.Attendees.length()==0) &&
            (evt.Optionals == null || evt.Optionals.length()==0) &&
            (evt.Resources==null || evt.Resources.length()==0))
			;// no recipients, nothing to send
		else
			if (!evt.IsOrganizer && response==0)
				// only the organizer sends invitations, others only send responses
				;
		else
		{
			msg=new MailMessage();
			msg.AccountID="Exchange Mail";
			msg.Direction=MailMessage.MSG_DIRECTION_OUT;
			msg.Status=MailMessage.MSG_STATUS_QUEUED;
			msg.AttachmentList=null;
			msg.IsReplied=false;
			msg.IsSeen=true;
			// The message id is the current millisecond count as text, and the same id reloads the
			// saved row below.
			msg.MessageID=""+Calendar.getInstance().getTime().getTime();
			msg.ReceivedOn=Calendar.getInstance().getTime();
			msg.RetryCount=0;
            msg.StrFrom =mServiceProvider!=null ?  mServiceProvider.mAccountParams.EmailAddress : "";
			if (response>0)
			{
				msg.StrTo=evt.Organizers;
			}
			else
			{
				msg.StrTo=evt.Attendees;
				msg.StrCC=evt.Optionals;
		    	if (!StoopidHelpers.isNullOrEmpty(evt.Resources))
			    	msg.StrBCC=evt.Resources;
			}
			msg.Subject=evt.Subject;
			if (evt.Operation==3)
				msg.Subject= MainApp.getResString(R.string.canceled_) + " "+evt.Subject;
			msg.BodyFormat="Text";
            msg.setSMIMEUpdated(false);
			msg.setBody(StoopidHelpers.isNullOrEmpty(sResponseMessage) ?  evt.getInvitationBody() : sResponseMessage);
			msg.BodyAbstract=null;
			if (mServiceProvider!=null)
			{
				// The account signature for Text format is appended on a new line.
				String sign=mServiceProvider.mAccountParams.getSignature(msg.BodyFormat);
				if (!StoopidHelpers.isNullOrEmpty(sign))
					msg.Body=msg.Body+"\n"+sign;
			}
			msg.SendAction=MailMessage.MSG_SEND_ACTION_SEND;
			String error="";
            msg.save(db,error);	
            msg = MailMessage.getMessageForMessageID(db,msg.MessageID);
			if (mServiceProvider==null)
			    mServiceProvider=BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance,"Exchange Mail");
			String ical;
			// bCancel takes priority over a response. Otherwise an exception occurrence
			// (ExceptionStartTime set, no RecurrenceParent) gets a CANCEL iCal, and any other
			// event gets its regular iCal.
			if (bCancel)
			{
				ical=evt.getiCalForCancel(mServiceProvider.mAccountParams.EmailAddress);
			}
			else
			if (response>0)
			{
				ical=evt.getiCalForResponse(mServiceProvider.mAccountParams.EmailAddress,response,sResponseMessage);
				String sPrefix= MainApp.getResString(R.string.accepted_);
				switch(response)
				{
				case 10:
					sPrefix= MainApp.getResString(R.string.declined_);
					break;
				case 11:
					sPrefix= MainApp.getResString(R.string.tentative_);
					break;
				}
				msg.Subject=sPrefix+evt.Subject;
			}
			else
				if (!StoopidHelpers.isNullOrEmpty(evt.ExceptionStartTime) && evt.RecurrenceParent==null)
				{
					//we need to send out a cancel ICS for this exception						
					ical=evt.getiCal(mServiceProvider.mAccountParams.EmailAddress,"CANCEL");
				}
				else
					ical=evt.getiCal(mServiceProvider.mAccountParams.EmailAddress);
			//now let's make a vcs file out of it.
			msg.AttachmentCount=1;
			// The attachment name depends on the kind of mail: reply for responses, cancel for
			// Operation 3, invite otherwise. Once the file is written, AttachmentList is replaced
			// by the file path.
			if (response>0)
				msg.AttachmentList="ICS001\t"+"TDreply.vcs";
			else
				if (evt.Operation==3)
					msg.AttachmentList="ICS001\t"+"TDcancel.vcs";
				else
					msg.AttachmentList="ICS001\t"+"TDinvite.vcs";
			// The iCal text is written as UTF-8 to the attachment path, creating parent folders
			// first. If writing fails, the exception is swallowed and the message is returned
			// without this second save.
			String pth=mServiceProvider.makeAttachmentPath(msg,"ICS001");
			try
			{
			File fl=new File(pth);
			File par=fl.getParentFile();
			par.mkdirs();
            FileOutputStream fos=new FileOutputStream(pth);
            fos.write(ical.getBytes("UTF-8"));
            fos.close();
			msg.AttachmentCount=1;
			msg.AttachmentList=pth;
			CallLogger.Log("Added attachment to message:"+pth);
			msg.save(db,error);	
			}
			catch (Exception e)
			{}
		}
		return msg;
	}

	/**
	 * Sends an outbox SMS to each number in its To list when SMS sync is enabled and the device is
	 * not roaming, logging every send. Afterwards, even when sending was skipped because of the
	 * setting or roaming, the item becomes a queued outgoing message with the delete send action,
	 * is saved and is added to newChanges. Only a missing number list or a failure while sending
	 * stops that.
	 */
	protected void processOutboundSMS(MailMessage sms)
	{
        ArrayList<String> destinationNumbers = parseSMSDestinations(sms.StrTo);
        if (destinationNumbers == null || destinationNumbers.size() == 0)
        {
            CallLogger.Log("SMS NOT SENT, cant get destination number list from (" + sms.StrTo + ")");
        }
        else
        {
            try
            {
                if (mServiceProvider.mAccountParams.getEnableSMSSync())
                {
                    if (!mServiceProvider.isRoaming(MainApp.Instance))
                    {
                        SmsManager msg = SmsManager.getDefault();
                        for (String s : destinationNumbers)
                        {
                            msg.sendTextMessage(s, null, sms.Body, null, null);

                            StoopidHelpers.AddSMSToLog(s, sms.Body);
                        }
                    }
                    else
                    {
                        CallLogger.Log("SMS NOT SENT, device seems to be roaming.");
                    }
                }
                else
                    CallLogger.Log("SMS NOT SENT, Enable SMS Setting is turned off in settings.");
            } catch (Exception e)
            {
				return;
            }
            try
            {
                sms.Direction = MailMessage.MSG_DIRECTION_OUT;
                sms.Status = MailMessage.MSG_STATUS_QUEUED;
                sms.SendAction = MailMessage.MSG_SEND_ACTION_DELETE;

                sms.FolderID = sCurrentCollectionID;

                sms.OriginalMessageID = sms.MessageID;
                sms.AccountID = "Exchange Mail";
                sms.save(BaseServiceProvider.getAppDatabase(), null);
                this.newChanges.add(sms);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * Collects the text of every "[MOBILE:...]" tag and skips empty ones, so "A [MOBILE:123], B
     * [MOBILE:456]" gives 123 and 456. A tag with no closing bracket ends the scan with what was
     * found so far, and a null list text returns null.
     */
    private ArrayList<String> parseSMSDestinations(String strTo)
    {
        ArrayList<String> list=new ArrayList<String>();
        try
        {
            int startIndex = 0;
            while (true)
            {
                int idx = strTo.indexOf("[MOBILE:", startIndex);
                if (idx != -1)
                {
                    idx += "[MOBILE:".length();
                    int endidx=strTo.indexOf("]",idx);
                    if (endidx==-1)
                        return list;
                    String snum=strTo.substring(idx,endidx);
                    if (snum.length()>0)
                        list.add(snum);

                    startIndex=endidx;
                }
                else
                    return list;
            }
        }
        catch(Exception e)
        {
            list=null;
        }
        return list;
    }

    /**
     * Contact address parts collected during parsing; every part starts as an empty string.
     */
    public class AddressFields
    {
    	public String Country="";
    	public String State="";
   	public String City="";
    	public String PostalCode="";
    public String Street="";

		/**
		 * Joins street, city, state, postal code and country in that order, each followed by a
		 * newline, skipping only null parts. Empty parts still add a line, so Street "A" and City
		 * "B" with the rest empty give "A\nB\n\n\n\n".
		 */
		public String stringizeAddress()
		{
			StringBuilder sb=new StringBuilder();
			if (Street!=null)
				sb.append(Street).append("\n");
			if (City!=null)
				sb.append(City).append("\n");
			if (State!=null)
				sb.append(State).append("\n");
			if (PostalCode!=null)
				sb.append(PostalCode).append("\n");
			if (Country!=null)
				sb.append(Country).append("\n");
			return sb.toString();
		}
    }
}
