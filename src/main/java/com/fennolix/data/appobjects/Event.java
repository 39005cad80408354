/*
 * Represents a calendar item stored as a database row through ND_EventData, along with the
 * queries, reminder handling, recurrence expansion and iCalendar text generation that act on those
 * rows. A save passes through beforeSave, which fills BodyAbstract, writes a search blob and may
 * encrypt text fields. A load passes through afterLoad, which decrypts them again.
 * expandRecurrences turns a recurring master into child rows whose EventID is the master's plus
 * "_REC_" and a sequence number, and whose RecurrenceParent is the master's EventID; the queries
 * tell masters and children apart by these fields. The parsed recurrence rule is cached per
 * instance in mICalRecurrence.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.fennolix.activesync.ASAttendee;
import com.fennolix.activesync.ASRequestSync;
import com.fennolix.crypto.PINManager;
import com.fennolix.data.dataobjects.ND_EventData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.StringWrapper;

import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryImpl;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.property.RRule;

public class Event extends ND_EventData implements Cloneable
{
	/**
	 * MeetingStatus values that isCancelled treats as a cancelled meeting. They are strings
	 * because MeetingStatus is compared as text.
	 */
	public static final String AS_MEETING_STATUS_CANCELLED="5";
	public static final String AS_MEETING_STATUS_CANCELLED_RECVD="7";

	/**
	 * Direction: IN is the default for rows received from the server. OUT marks locally queued
	 * operations, such as the move row built by queueMoveOperation.
	 */
	public static final int EVT_DIRECTION_IN=1;
	public static final int EVT_DIRECTION_OUT=2;

	/**
	 * Row states. cleanQueue keeps only RECEIVED and DISMISSED rows, and getEvents lists only
	 * QUEUED and RECEIVED rows.
	 */
	public static final int EVT_STATUS_RECEIVED=1;
	public static final int EVT_STATUS_QUEUED=2;
	public static final int EVT_STATUS_SENT=3;
	public static final int EVT_STATUS_RETRY=4;
	public static final int EVT_STATUS_ERROR=5;
	public static final int EVT_STATUS_DISMISSED=6;

	/**
	 * Reminder states, used for both ReminderType and ReminderStatus. getRipeAppointments picks
	 * ON, SNOOZING and AUTOSNOOZING rows once ReminderAt is due; getReminders shows ACTIVE and
	 * AUTOSNOOZING rows.
	 */
	public static final int EVT_REMINDER_ON=1;
	public static final int EVT_REMINDER_OFF=2;
	public static final int EVT_REMINDER_ACTIVE=10;
	public static final int EVT_REMINDER_SNOOZING=11;
	public static final int EVT_REMINDER_AUTOSNOOZING=13;
	public static final int EVT_REMINDER_DISMISSED=12;

	/**
	 * Operation codes. getEvents excludes DELETE rows, and an exception carrying DELETE hides its
	 * occurrence in applyExceptions.
	 */
	public static final int EVT_OPERATION_CREATE=1;
	public static final int EVT_OPERATION_UPDATE=2;
	public static final int EVT_OPERATION_DELETE=3;
	public static final int EVT_OPERATION_RESPOND=4;
	public static final int EVT_OPERATION_MOVE=5;

	public static final int EVT_REC_TYPE_DELETED=100;

	/**
	 * Free/busy codes. getFBCode maps text to them, and getiCal writes them as busy-status lines,
	 * with any unknown value written as busy.
	 */
	public static final int EVT_FBSTATUS_FREE=0;
	public static final int EVT_FBSTATUS_TENTATIVE=1;
	public static final int EVT_FBSTATUS_BUSY=2;
	public static final int EVT_FBSTATUS_OOF=3;

	/**
	 * Privacy codes. getiCal writes PRIVATE and CONFIDENTIAL as such and every other value as
	 * PUBLIC.
	 */
	public static final int EVT_PRIVACY_NORMAL=0;
	public static final int EVT_PRIVACY_PERSONAL=1;
	public static final int EVT_PRIVACY_PRIVATE=2;
	public static final int EVT_PRIVACY_CONFIDENTIAL=3;

	/**
	 * Roles passed to ASRequestSync.makeAttendeeArray when getiCal splits the required, optional
	 * and resource lists into attendee lines.
	 */
	public static final int ATTENDEE_REQUIRED=1;
	public static final int ATTENDEE_OPTIONAL=2;
	public static final int ATTENDEE_RESOURCE=3;	

	/**
	 * Stored and returned only through the accessor pair below; nothing else in this class reads
	 * it.
	 */
	private boolean isAllDayOfMultiDayEvent;
	public static boolean mb24HourTimes=false;
	
	/**
	 * getCategoryGradient returns mCachedGradient when it is set; otherwise it looks the category
	 * up again on each call.
	 */
	protected Paint mCachedPaint=null;
    protected Drawable mCachedGradient=null;

    
	/**
	 * Defaults for a new row: incoming, received, no reminder, busy, normal privacy, not
	 * recurring. IsFullyExpanded starts at 0, and beforeSave changes it for everything except
	 * recurring masters.
	 */
	public Event() 
	{
		super();
		Direction=EVT_DIRECTION_IN;
		ReminderType=EVT_REMINDER_OFF;
		ReminderStatus=EVT_REMINDER_OFF;
		Status=EVT_STATUS_RECEIVED;
		FBStatus=EVT_FBSTATUS_BUSY;
		Privacy=EVT_PRIVACY_NORMAL;
		RetryCount=0;
		IsRecurrence=false;
		RecType=0;
		IsFullyExpanded=0;
	}
	
	/**
	 * Copies through super.clone(). A CloneNotSupportedException yields null. expandRecurrences
	 * assigns new Date objects to each clone's start and end rather than changing the shared ones.
	 */
	@Override
	public Object clone() 
	{
		Object o=null;

		try 
		{
			o=super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
		}
		
		return(o);
	}
	
	/**
	 * Returns a fresh Event with the constructor's defaults, typed as DBBase for the generic
	 * loading code.
	 */
	public DBBase newInstance() 
	{
		return new Event();
	}

	public boolean isAllDayOfMultiDayEvent() 
	{
		return isAllDayOfMultiDayEvent;
	}

	public void setAllDayOfMultiDayEvent(boolean dateRangeAvailable) {
		this.isAllDayOfMultiDayEvent = dateRangeAvailable;
	}

	/**
	 * Column list without Body and BodyAbstract, for queries that need no body text, such as
	 * getLastExpansion. The array is sized length minus 2, so both names must appear exactly once
	 * in getColumnNames.
	 */
	public String[] getColumnNamesCompact()
	{
		String[] orgcolnames=getColumnNames();
		String[] nc=new String[orgcolnames.length-2];
		int curr=0;
		for (int i=0;i<orgcolnames.length;i++)
		{
			if (!orgcolnames[i].equals("Body") && !orgcolnames[i].equals("BodyAbstract"))
			{
				nc[curr++]=orgcolnames[i];
			}
		}

		return(nc);
	}
	
	/**
	 * Runs before the row is written. It marks non-masters as fully expanded, rebuilds
	 * BodyAbstract, builds search text and a sort key, encrypts text fields when policy requires,
	 * then stores body and search text in the blob store. It always returns true.
	 */
	@Override
	public boolean beforeSave()
	{
		// Only a recurring master with no parent stays eligible for further expansion. Standalone
		// events and children are flagged done, so getUnexpandedEvents never selects them.
		if (!IsRecurrence || RecurrenceParent!=null)
		{
			this.IsFullyExpanded=1;
		}
		
		// BodyAbstract is rebuilt only while the data can be decrypted; otherwise the stored
		// abstract is kept unchanged.
		if (PINManager.isAbleToDecryptData())
		{
			if (Body==null || Body.length()==0)
			{
				BodyAbstract="";
			}
			else
			{
				// The abstract is Body with XML stripped, cut below to its first 200 characters.
				// For example, a 350-character stripped body keeps characters 0 to 199.
				BodyAbstract=MailMessage.StripXML(Body);
			}
			
			if (BodyAbstract.length()>200)
			{
				BodyAbstract=BodyAbstract.substring(0,200);
			}
		}
		
		// Search text joins subject, location and the three attendee lists, each followed by a
		// space. It is built from the plain values before the encryption step below, which
		// encrypts it separately.
		String srch="";
		if (Subject!=null)
		{
			srch+=Subject+" ";
		}

		if (Location!=null)
		{
			srch+=Location+" ";
		}

		if (Attendees!=null)
		{
			srch+=Attendees+" ";
		}

		if (Optionals!=null)
		{
			srch+=Optionals+" ";
		}

		if (Resources!=null)
		{
			srch+=Resources+" ";
		}
		
		// Sort key: StartDateTime as decimal epoch milliseconds, or empty when there is no start.
		String srt="";
		if (StartDateTime!=null)
		{
			srt+=StartDateTime.getTime();
		}
		
		// When device encryption is required, eight text fields are encrypted in place. afterSave
		// then calls afterLoad, so this object holds plain text again once the write is done.
		if (PolicyManager.polDeviceEncryptionRequired())
		{
			Subject=SecurityConfig.encrypt(Subject);
			Body=SecurityConfig.encrypt(Body);
			BodyAbstract=SecurityConfig.encrypt(BodyAbstract);
			Attendees=SecurityConfig.encrypt(Attendees);
			Organizers=SecurityConfig.encrypt(Organizers);
			Resources=SecurityConfig.encrypt(Resources);
			Optionals=SecurityConfig.encrypt(Optionals);
			Location=SecurityConfig.encrypt(Location);
			
			srch=SecurityConfig.encrypt(srch);
		}
		
		// Only masters, standalone events and exception rows get a blob (see writeToBlob);
		// ordinary expanded children get none of their own. deleteWhere clears the same type code
		// 2 when deleting everything.
		if (writeToBlob())
		{
			BlobDBHelper.writeBlob(EventID,2, Body, srch,srt);
		}	
		
		return(true);
	}

	/**
	 * True when the row has no parent, is its own parent, or carries ParentIDIfException, which
	 * applyExceptions sets on an occurrence changed by an exception.
	 */
	private boolean writeToBlob() 
	{
		return(StoopidHelpers.isNullOrEmpty(RecurrenceParent) || 
				RecurrenceParent.equals(EventID) || 
				!StoopidHelpers.isNullOrEmpty(ParentIDIfException));
	}


	/**
	 * The object must be decrypted again after the write, because beforeSave encrypted these same
	 * fields in this object.
	 */
	@Override
	public boolean afterSave()
	{
		return(afterLoad());
	}
	
	/**
	 * Calls super.afterLoad first, then decrypts the eight fields beforeSave encrypts, and returns
	 * the superclass result. The search text is not restored here; it exists only in the blob.
	 */
	@Override
	public boolean afterLoad()
	{
		boolean bld=super.afterLoad();
		
		if (PolicyManager.polDeviceEncryptionRequired())
		{
			this.Subject=SecurityConfig.decrypt(Subject);
			this.Body=SecurityConfig.decrypt(Body);
			this.BodyAbstract=SecurityConfig.decrypt(BodyAbstract);
			this.Attendees=SecurityConfig.decrypt(Attendees);
			this.Organizers=SecurityConfig.decrypt(Organizers);
			this.Resources=SecurityConfig.decrypt(Resources);
			this.Optionals=SecurityConfig.decrypt(Optionals);			
			this.Location=SecurityConfig.decrypt(Location);
		}
		
		return(bld);
	}
	
	/**
	 * Looks the row up by _id and delegates. A missing row gives null, and the overload then
	 * returns without writing.
	 */
	public static void queueMoveOperation(SQLiteDatabase db,long iitem, String toFolderID) 
	{
		Event org=getEventForID(db,iitem);
		queueMoveOperation(db,org,toFolderID);
	}

	/**
	 * Records a move as two writes: a new outgoing queued row describing the move, then an update
	 * of the original row to the target folder. Nothing happens when the event or folder is null
	 * or the event is already in that folder.
	 */
	public static void queueMoveOperation(SQLiteDatabase db,Event org, String FolderID) 
	{
		if (org==null || FolderID==null || org.FolderID.equals(FolderID))
		{
			return;
		}
		
		String error="";
		
		// The queued row points back to the original through OriginalEventID and
		// OriginalEventChangeKey. Its own EventID is replaced below with the current millisecond
		// time, so it does not share the original's EventID.
		Event event=new Event();
		event._id=-1;
		event.EventID=org.EventID;
		event.Direction=Event.EVT_DIRECTION_OUT;
		event.Status=Event.EVT_STATUS_QUEUED;
		event.Operation=Event.EVT_OPERATION_MOVE;
		event.OriginalEventID=org.EventID;
		event.OriginalEventChangeKey=org.EventChangeKey;
		event.FolderID=FolderID;
		// ErrorMessage holds the previous folder ID on both the queued row and the original.
		event.ErrorMessage=org.FolderID;
		event.EventID=""+Calendar.getInstance().getTimeInMillis();
		event.save(db,error);
		
		org.ErrorMessage=org.FolderID;
		org.FolderID=FolderID;
		org.save(db,error);
	}
	
	/**
	 * Returns the row only when exactly one row has this EventID. Zero rows, several rows or any
	 * exception all yield null.
	 */
	public static Event getEventForID(SQLiteDatabase db, String eventID) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"EventID=?",new String[]{eventID},null,null,null,null,error);
			if (al!=null && al.size()==1)
			{
				return(Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Finds a master's expanded child by exact start time. The epoch millisecond value is bound as
	 * text, so it must match the stored value exactly.
	 */
	public static Event getChildEventForParentID(SQLiteDatabase db, String eventID,long startTime) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"RecurrenceParent=? AND StartDateTime=?",new String[]{eventID,""+startTime},null,null,null,null,error);
			if (al!=null && al.size()==1)
			{
				return(Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Matches on UID only among rows with no RecurrenceParent, so expanded children that copied
	 * the master's UID are excluded.
	 */
	public static Event getEventForGUID(SQLiteDatabase db, String Guid) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"UID=? AND RecurrenceParent is NULL",new String[]{Guid},null,null,null,null,error);
			if (al!=null && al.size()==1)
			{
				return(Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Same single-match rule as the string overload, keyed on the local _id.
	 */
	public static Event getEventForID(SQLiteDatabase db, long iContact) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"_id=?",new String[]{""+iContact},null,null,null,null,error);
			if (al!=null && al.size()==1)
			{
				return(Event)al.get(0);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	
	/**
	 * Time-only range using Constants.getDFMT_TIME, start followed by two spaces and "- end".
	 * All-day events show the localized all-day text instead. A missing end leaves just the start
	 * and its trailing spaces.
	 */
	public String getTimingStringShort()
	{
		String tm="";
		
		if (IsAllDay)
		{
			tm=""+MainApp.Instance.getString(R.string._all_day_);
		}
		else
		{
			if (StartDateTime!=null)
			{
				tm+=android.text.format.DateFormat.format(Constants.getDFMT_TIME(),StartDateTime)+"  ";
			}

			if (EndDateTime!=null)
			{
				tm+="- "+android.text.format.DateFormat.format(Constants.getDFMT_TIME(),EndDateTime);
			}
		}
		return(tm);
	}

	/**
	 * Same shape as getTimingStringShort, but uses the long date-time format and its own spacing.
	 * getEventBody uses it for the "When" line.
	 */
	public String getTimingString() 
	{
		String tm="";
		
		if (IsAllDay)
		{
			tm=""+MainApp.Instance.getString(R.string._all_day_);
		}
		else
		{
			if (StartDateTime!=null)
			{
				tm+=android.text.format.DateFormat.format(Constants.getDFMT_DATETIME_LONG(),StartDateTime)+"  ";
			}

			if (EndDateTime!=null)
			{
				tm+="-  "+android.text.format.DateFormat.format(Constants.getDFMT_DATETIME_LONG(),EndDateTime)+"  ";
			}			
		}
		return(tm);
	}

	public String getWidgetTimingString() 
	{
		return(Event.getWidgetTimingString(IsAllDay, StartDateTime, EndDateTime));
	}

	/**
	 * Returns "today" or "tomorrow" when the start falls on the current or next calendar day
	 * according to isDifferentDate. Otherwise it returns a pattern such as "Mon, 05 Feb". A null
	 * start gives an empty string.
	 */
	private static String getFriendlyDateString(Date StartDateTime) 
	{
		String sDayPrefix="";
		Calendar cal=Calendar.getInstance();
		if (StartDateTime!=null)
		{
			if (!StoopidHelpers.isDifferentDate(cal.getTime(),StartDateTime))
			{
				sDayPrefix=""+MainApp.Instance.getString(R.string.today);
			}
			else
			{
				// Moves the current moment one day ahead to test for tomorrow.
				cal.add(Calendar.DAY_OF_MONTH, 1);
				if (!StoopidHelpers.isDifferentDate(cal.getTime(),StartDateTime))
				{
					sDayPrefix=""+MainApp.Instance.getString(R.string.tomorrow);
				}
				else
				{
					sDayPrefix=android.text.format.DateFormat.format("EEE, dd MMM",StartDateTime).toString();
				}
			}
		}
		return sDayPrefix;
	}

	/**
	 * The day prefix from getFriendlyDateString followed by " start - end" and two spaces, both
	 * times from getDFMT_TIME. For all-day events the all-day text follows the prefix with no
	 * separating space.
	 */
	public static String getWidgetTimingString(boolean IsAllDay,Date StartDateTime,Date EndDateTime) 
	{
		String sDayPrefix=getFriendlyDateString(StartDateTime);
		String tm="";
		if (IsAllDay)
		{
			tm=""+MainApp.Instance.getString(R.string._all_day_);
		}
		else
		{
			if (StartDateTime!=null)
			{
				String tmx=android.text.format.DateFormat.format(Constants.getDFMT_TIME(),StartDateTime).toString();
				tm+=" "+tmx;
			}

			if (EndDateTime!=null)
			{
				String tmx=android.text.format.DateFormat.format(Constants.getDFMT_TIME(),EndDateTime).toString();
				tm+=" - "+tmx+"  ";
			}
		}
		
		return(sDayPrefix+tm);
	}

	
	public String getShortTimingString()
	{
		return(Event.getShortTimingString(IsAllDay, this.StartDateTime, this.EndDateTime));
	}

	/**
	 * Compact "start - end" with no padding; either side is omitted when its date is null.
	 */
	public static String getShortTimingString(boolean bAllDay, Date StartDateTime,Date EndDateTime)
	{
		String tm="";
		if (bAllDay)
		{
			tm=""+MainApp.Instance.getString(R.string._all_day_);
		}
		else
		{
			if (StartDateTime!=null)
			{
				tm+=android.text.format.DateFormat.format(Constants.getDFMT_TIME(),StartDateTime).toString();
			}

			if (EndDateTime!=null)
			{
				tm+=" - "+android.text.format.DateFormat.format(Constants.getDFMT_TIME(),EndDateTime).toString();
			}
		}
		return(tm);
	}

	
	/**
	 * Loads events starting strictly between the morning of date and the next morning, in start
	 * order. It records each EventID's ReminderStatus and Status into whichever map is non-null. A
	 * later row with the same EventID overwrites an earlier one, and an error leaves the maps
	 * partly filled.
	 */
	public static void getStatusMaps(SQLiteDatabase db,long date,Hashtable<String,Integer> ReminderStatus, Hashtable<String,Integer> Status) 
	{
		Event evt=new Event();
		
		try
		{
			String error="";
			ArrayList<DBBase> al=evt.loadWhere(db,false,evt.getColumnNames(),"StartDateTime>? and StartDateTime<?",new String[]{""+StoopidHelpers.getMorningTime(date),""+StoopidHelpers.getNextDayMorningTime(date)},null,null,"StartDateTime ASC",null,error);
			if (al!=null && al.size()>=1)
			{		
				for (int i=0;i<al.size();i++)
				{		
					evt=(Event)al.get(i);
					
					if (ReminderStatus!=null)
					{
						ReminderStatus.put(evt.EventID, evt.ReminderStatus);
					}

					if (Status!=null)
					{
						Status.put(evt.EventID, evt.Status);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Compares the start with now; see the static form.
	 */
	public boolean IsPast()
	{
		return(Event.IsPast(StartDateTime));
	}

	
	/**
	 * True once now is after the start. A null Start throws NullPointerException.
	 */
	public static boolean IsPast(Date Start)
	{
		return(Calendar.getInstance().getTimeInMillis()>Start.getTime());
	}

	/**
	 * A single bulk update turns every dismissed row back into a received one, so getEvents lists
	 * them again.
	 */
	public static void restoreAll(SQLiteDatabase db)
	{
		try
		{
			Event evt=new Event();			
			String err="";
			String qry="update "+evt.getTableName()+" set Status="+EVT_STATUS_RECEIVED+" where Status="+EVT_STATUS_DISMISSED;		
			evt.doQuery(db,qry,err);		
		}
		catch (Exception e)
		{
			Log.e("WND-DBG","Exception restoring events:"+e.getMessage());
		}
	}

	/**
	 * Deletes every row that is neither received nor dismissed, which covers queued, sent, retry
	 * and error rows.
	 */
	public static void cleanQueue(SQLiteDatabase db)
	{
		try
		{
			Event obj=new Event();			
			String err="";
			
			// Must run before the delete: deleteBlobsForCondition reads the EventIDs of the
			// matching rows, and the raw doQuery delete below does not touch blobs.
			deleteBlobsForCondition("Status not in ("+EVT_STATUS_RECEIVED+","+EVT_STATUS_DISMISSED+")",null);
			
			String qry="delete from "+obj.getTableName()+" where Status not in ("+EVT_STATUS_RECEIVED+","+EVT_STATUS_DISMISSED+")";
			obj.doQuery(db,qry,err);		
		}
		catch (Exception e)
		{
			Log.e("WND-DBG","Exception cleaning calendar queue:"+e.getMessage());
		}
	}

		
	/**
	 * Reminders now due: ReminderAt before now and status ON, SNOOZING or AUTOSNOOZING, ordered by
	 * start. When nothing matches it returns null rather than an empty list.
	 */
	public static ArrayList<Event> getRipeAppointments(SQLiteDatabase db) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"ReminderAt<? and (ReminderStatus=? or ReminderStatus=? or ReminderStatus=?)",new String[]{""+Calendar.getInstance().getTimeInMillis(),EVT_REMINDER_ON+"",EVT_REMINDER_SNOOZING+"",EVT_REMINDER_AUTOSNOOZING+""},null,null,"StartDateTime ASC",null,error);
			if (al!=null && al.size()>=1)
			{
				ArrayList<Event> list=new ArrayList<Event>();
				
				for (int i=0;i<al.size();i++)
				{
					list.add((Event)al.get(i));
				}
				
				return(list);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}
	
	/**
	 * Every auto-snoozing row regardless of its time, in start order; null when there are none.
	 */
	public static ArrayList<Event> getAutoSnoozedAppointments(SQLiteDatabase db) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"ReminderStatus=? ",new String[]{EVT_REMINDER_AUTOSNOOZING+""},null,null,"StartDateTime ASC",null,error);
			if (al!=null && al.size()>=1)
			{
				ArrayList<Event> list=new ArrayList<Event>();
				
				for (int i=0;i<al.size();i++)
				{
					list.add((Event)al.get(i));
				}
				
				return(list);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Describes the gap between now and the start. A past start uses the absolute gap and appends
	 * the overdue text. One minute is added before splitting into hours and minutes, so partial
	 * minutes round up: 89.5 minutes ahead becomes 90.5 minutes, shown as one hour and 30 mins.
	 */
	public String getTimeToStr() 
	{
		String appttime="";
		Calendar Now=Calendar.getInstance();
		Calendar tm=Calendar.getInstance();
		tm.setTime(StartDateTime);
		long millidiff=tm.getTimeInMillis()-Now.getTimeInMillis();
		String suffix="";
		if (millidiff<0)
		{
			suffix=MainApp.Instance.getString(R.string.overdue);
			millidiff=-millidiff;
		}

		
		if (millidiff>=0)
		{
			millidiff+=(60*1000);
			long hours=(long)(millidiff/(60*60*1000));
			millidiff-=(hours*60*60*1000);
			long minutes=(long)(millidiff/(60*1000));
			millidiff-=(minutes*1000*60);
			
			// Exactly 1 hour uses the one-hour text. 24 hours or more shows only whole days, so 50
			// hours gives "2 days" and the 2 leftover hours are dropped. 2 to 23 hours gives "N
			// Hrs". Minutes are appended in every case.
			if (hours==1)
			{
				appttime+=" "+MainApp.Instance.getString(R.string._1_hr_)+" ";
			}
			else if (hours>=24)
			{
				if ((long)(hours/24)==1)
				{
					appttime+=(long)(hours/24)+" "+MainApp.Instance.getString(R.string.day)+" ";
				}
				else
				{
					appttime+=(long)(hours/24)+" "+MainApp.Instance.getString(R.string.days)+" ";
				}
			}
			else if (hours>1)
			{
				if (hours%24>0)
				{
					appttime+=hours%24+" Hrs ";
				}
			}
			
			if (minutes==1)
			{
				appttime+=" "+MainApp.Instance.getString(R.string._1_min)+" ";
			}
			else if (minutes>1)
			{
				appttime+=minutes+" "+MainApp.Instance.getString(R.string.mins)+" ";
			}
		}
		
		return(appttime+suffix);
	}

	/**
	 * The next reminder still ahead: the earliest ReminderAt after now among ON, SNOOZING and
	 * AUTOSNOOZING rows, limited to one row. Rows whose MeetingStatus is in the listed set are
	 * skipped; that set includes both cancelled values above.
	 */
	public static Event getNextRemindableAppointment(SQLiteDatabase db) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"ReminderAt>? and (ReminderStatus=? or ReminderStatus=? or ReminderStatus=?) AND (MeetingStatus IS NULL OR MeetingStatus NOT in ('5', '7', '13', '15'))",new String[]{""+Calendar.getInstance().getTimeInMillis(),EVT_REMINDER_ON+"",EVT_REMINDER_SNOOZING+"",EVT_REMINDER_AUTOSNOOZING+""},null,null,"ReminderAt ASC",1+"",error);
			if (al!=null && al.size()>=1)
			{
				return((Event)al.get(0));
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * One update moves active and auto-snoozing reminders to dismissed; snoozing and ON reminders
	 * are left alone.
	 */
	public static void cancelActiveReminders(SQLiteDatabase db)
	{
		try
		{
			Event evt=new Event();			
			String err="";
			String qry="update "+evt.getTableName()+" set ReminderStatus="+Event.EVT_REMINDER_DISMISSED+" where ReminderStatus="+Event.EVT_REMINDER_ACTIVE
							+" or ReminderStatus="+Event.EVT_REMINDER_AUTOSNOOZING;		
			evt.doQuery(db,qry,err);		
		}
		catch (Exception e)
		{
			Log.e("WND-DBG","Exception restoring events:"+e.getMessage());
		}
	}

	/**
	 * Counts events in the day range through getEvents. Any failure, including a null list from
	 * getEvents, yields 0.
	 */
	public static int GetNumAppointmentsForDayNonRecur(SQLiteDatabase db,Date date,long ndays)
	{
		int n=0;	
		try
		{
			ArrayList<Event> al=Event.getEvents(db,date,ndays);
			n=al.size();		
		}
		catch (Exception e)
		{
		}

		return(n);
	}

	
	/**
	 * A value of 0 dismisses the reminder and clears ReminderAt. A negative value means that many
	 * minutes before the start: with a start of 10:00 and -15, the reminder becomes 9:45 unless
	 * that is under a second away, in which case the reminder is turned off. A positive value
	 * snoozes from now. The row is saved in every case.
	 */
	public void snooze(Context ctx,int snoozeMinutes)
	{
		SQLiteDatabase db=BaseServiceProvider.getDatabase(ctx,false);
		try
		{
			String error="";

			if (snoozeMinutes==0)
			{
				ReminderStatus=EVT_REMINDER_DISMISSED;
				ReminderAt=null;
			}
			else if (snoozeMinutes<0)
			{
				long sttime=StartDateTime.getTime();
				// The minute product is computed as an int before it is widened to long, so it is
				// exact only up to about 35,791 minutes either way.
				sttime+=(snoozeMinutes*60*1000);
				long now=Calendar.getInstance().getTimeInMillis();
				if (sttime<now+1000)
				{
					ReminderStatus=EVT_REMINDER_OFF;
					ReminderAt=null;
				}
				else
				{
					ReminderStatus=EVT_REMINDER_SNOOZING;
					ReminderAt=new Date(sttime);
				}
			}
			else
			{
				long rem=Calendar.getInstance().getTimeInMillis();
				rem+=(snoozeMinutes*60*1000);
				ReminderStatus=EVT_REMINDER_SNOOZING;
				ReminderAt=new Date(rem);
			}

			save(db,error);		
		}
		catch (Exception e)
		{
			Log.e("WND-DBG","Exception setting event reminder:"+e.getMessage());
		}
	}

	/**
	 * Same as snooze, except a positive value counts from the start rather than from now. For
	 * example, a start of 10:00 and 5 gives a reminder at 10:05.
	 */
	public void snoozeFromStartDate(Context ctx,int snoozeMinutes)
	{
		SQLiteDatabase db=BaseServiceProvider.getDatabase(ctx,false);
		try
		{
			String error="";

			if (snoozeMinutes==0)
			{
				ReminderStatus=EVT_REMINDER_DISMISSED;
				ReminderAt=null;
			}
			else if (snoozeMinutes<0)
			{
				long sttime=StartDateTime.getTime();
				sttime+=(snoozeMinutes*60*1000);
				long now=Calendar.getInstance().getTimeInMillis();
				if (sttime<now+1000)
				{
					ReminderStatus=EVT_REMINDER_OFF;
					ReminderAt=null;
				}
				else
				{
					ReminderStatus=EVT_REMINDER_SNOOZING;
					ReminderAt=new Date(sttime);
				}
			}
			else
			{
				long rem=StartDateTime.getTime();
				rem+=(snoozeMinutes*60*1000);
				ReminderStatus=EVT_REMINDER_SNOOZING;
				ReminderAt=new Date(rem);
			}

			save(db,error);		
		}
		catch (Exception e)
		{
			Log.e("WND-DBG","Exception setting event reminder:"+e.getMessage());
		}
	}
		
	/**
	 * In-memory auto-snooze; nothing is saved. Positive minutes count from now, negative minutes
	 * from the start, and 0 leaves the reminder untouched. These products use long arithmetic. If
	 * the new time is within 5 seconds or already past, the status becomes ACTIVE so the reminder
	 * shows at once.
	 */
	public void snooze(int autoSnoozeMins)
	{
		if (autoSnoozeMins!=0)
		{
			long now=Calendar.getInstance().getTimeInMillis();
			if (autoSnoozeMins>0)
			{
				this.ReminderAt=new Date(now+(autoSnoozeMins*60L*1000));
				this.ReminderStatus=Event.EVT_REMINDER_AUTOSNOOZING;		
			}
			else
			{
				this.ReminderAt=new Date(this.StartDateTime.getTime()+(autoSnoozeMins*60L*1000));
				this.ReminderStatus=Event.EVT_REMINDER_AUTOSNOOZING;			
			}
			
			if (this.ReminderAt.getTime()<now+5000)
			{
				this.ReminderStatus=Event.EVT_REMINDER_ACTIVE;
			}
		}
	}

	/**
	 * First dismisses stale reminders through suppressRottenAppointments, then loads active and
	 * auto-snoozing rows, earliest ReminderAt first. Each row passes through
	 * dismissEarlierInstances before it is appended, so for one series only the latest instance is
	 * left in the list. Returns null when nothing matches.
	 */
	public static ArrayList<Event> getReminders(SQLiteDatabase db) 
	{
		try
		{
			suppressRottenAppointments(db);
			
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"ReminderStatus=? OR ReminderStatus=?",new String[]{""+EVT_REMINDER_ACTIVE,""+EVT_REMINDER_AUTOSNOOZING},null,null,"ReminderAt ASC",null,error);
			if (al!=null && al.size()>=1)
			{
				ArrayList<Event> list=new ArrayList<Event>();
				
				for (int i=0;i<al.size();i++)
				{
					dismissEarlierInstances(list, (Event)al.get(i));
					list.add((Event)al.get(i));
				}
				
				return(list);
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Applies only when the incoming event is an expanded child. It removes from the list, and
	 * dismisses in the database, the series master and any sibling of the same master that starts
	 * earlier. Removal is collected first and done after the loop, because removing inside the
	 * for-each would throw ConcurrentModificationException.
	 */
	private static void dismissEarlierInstances(ArrayList<Event> evts, Event event) 
	{
		try
		{
			if (event.StartDateTime!=null && !StoopidHelpers.isNullOrEmpty(event.RecurrenceParent))
			{
				ArrayList<Event> toremove=new ArrayList<Event>();
				for (Event e:evts)
				{
					boolean remove1=false;
					if (e.IsRecurrence)
					{
						remove1=e.EventID.equals(event.RecurrenceParent);
					}
					else if (!StoopidHelpers.isNullOrEmpty(e.RecurrenceParent) && 
							 e.RecurrenceParent.equals(event.RecurrenceParent) && 
							 e.StartDateTime!=null && event.StartDateTime.getTime()>e.StartDateTime.getTime())
					{
						remove1=true;
					}
					
					if (remove1)
					{
						toremove.add(e);
						e.dismissEventReminder();
					}
				}
				
				for (Event e:toremove)
				{
					evts.remove(e);
				}
			}
		}
		catch (Exception e)
		{			
		}
	}

	/**
	 * Saves through the application database handle with a null error string, not through the
	 * handle the caller's query used.
	 */
	private void dismissEventReminder() 
	{
		this.ReminderStatus=Event.EVT_REMINDER_DISMISSED;
		save(BaseServiceProvider.getAppDatabase(),null);		
	}

	/**
	 * SNOOZING and AUTOSNOOZING fall through into the ON case, so the snoozing prefix is followed
	 * by the reminder time. With no ReminderAt, the assignment replaces the prefix with the
	 * no-more-reminders text. Any other status gives an empty string.
	 */
	public String getReminderDescription() 
	{
		String stat="";

		switch (this.ReminderStatus)
		{
			case EVT_REMINDER_SNOOZING:
			case EVT_REMINDER_AUTOSNOOZING:
				stat=MainApp.Instance.getString(R.string.snoozing_)+" ";
			case EVT_REMINDER_ON:
				if (this.ReminderAt!=null)
				{
					String st=android.text.format.DateFormat.format(Constants.getDFMT_DATETIME_LONG(),this.ReminderAt).toString();
					stat+=MainApp.Instance.getString(R.string.reminder_)+" "+st;
				}
				else
				{
					stat=MainApp.Instance.getString(R.string.no_more_reminders);
				}
				break;

			case EVT_REMINDER_OFF:
				stat=MainApp.Instance.getString(R.string.no_reminders);
				break;

			case EVT_REMINDER_ACTIVE:
				stat=MainApp.Instance.getString(R.string.reminder_active);
				break;

			case EVT_REMINDER_DISMISSED:
				stat=MainApp.Instance.getString(R.string.reminder_dismissed);
				break;				
		}		
		
		return(stat);
	}

		
	private static final long MAX_REMINDER_HISTORY=1;
	
	/**
	 * Starts a fresh expansion, with no resume point and no cut-off, saving at most nMaxExpansion
	 * recent occurrences.
	 */
	public void expandRecurrences(SQLiteDatabase db, Hashtable<String,Event> oldRecurrences, int nMaxExpansion, ArrayList<Event> exceptions)
	{
		this.expandRecurrences(db,oldRecurrences,nMaxExpansion,true,exceptions, null, null);
	}

	/**
	 * Fresh expansion with a cap of 100 recent occurrences.
	 */
	public void expandRecurrences(SQLiteDatabase db, Hashtable<String, Event> oldRecurrences,	ArrayList<Event> exceptions)
	{
		this.expandRecurrences(db,oldRecurrences,100,true,exceptions, null, null);
	}
    	
	/**
	 * Writes child rows for a recurring master. A fresh run (LastChild null) first deletes
	 * existing children and their blobs; a resumed run continues after LastChild. Each step
	 * advances a calendar in the originator's zone through getNextOcurrence, corrects hour drift,
	 * converts to local time with a DST adjustment, applies exceptions, carries snooze state from
	 * oldRecurrences, and saves the child if it is not too old. It stops on occurrence count,
	 * RecUntil, the saved-count cap, the default 90-day window or CutOff.
	 */
	public void expandRecurrences(SQLiteDatabase db, Hashtable<String,Event> oldRecurrences, int nMaxOccur,	boolean bUnlimited, ArrayList<Event> exceptions, Event LastChild, Date CutOff)
	{
		int nSavedOcurrences=0;
		String error="";
		
		if (LastChild==null)
		{
			// Children may also exist under OriginalEventID, so those and their blobs are removed
			// as well. Blobs are deleted separately because this four-argument deleteWhere is not
			// the blob-aware override below.
			if (OriginalEventID!=null)
			{
				deleteBlobsForCondition("RecurrenceParent=?",new String[]{OriginalEventID});
				this.deleteWhere(db,"RecurrenceParent=?",new String[]{OriginalEventID},error);
			}
			
			deleteBlobsForCondition("RecurrenceParent=?",new String[]{EventID});
			this.deleteWhere(db,"RecurrenceParent=?",new String[]{EventID},error);
		}
		
		// A non-recurring row only gets its stale children removed.
		if (!IsRecurrence)
			return;
		
		// Sequence number of the occurrence being built; the seed occurrence is 1, and
		// getNextOcurrence increments it on each step.
		IntWrapper nOcurrenceCount=new IntWrapper(1);
		
		long startTime=StartDateTime.getTime();

		Calendar defaultLimit=Calendar.getInstance();
		
		if (LastChild!=null)
		{
			startTime=LastChild.StartDateTime.getTime();
			nOcurrenceCount.Value=LastChild.ExpansionSequenceNumber;
			defaultLimit.setTime(LastChild.StartDateTime);
		}

		// No child is written before midnight of the start day, or of LastChild's day when
		// resuming.
		long StartTimeMillis=StoopidHelpers.getMorningTime(startTime);
		long StopTimeMillis=0;
		
		
		// An until date at or before that midnight is ignored: StopTimeMillis stays 0, which means
		// no limit.
		if (RecUntil!=null && RecUntil.getTime()>StartTimeMillis)
		{
			StopTimeMillis=RecUntil.getTime();
		}
		
		// Without a CutOff, expansion stops once it passes 90 days after the start (or after
		// LastChild) and more than 10 occurrences have been counted.
		defaultLimit.add(Calendar.DAY_OF_MONTH,90);
		long defaultLimitMillis=defaultLimit.getTimeInMillis();

		// The rule is stepped in the originator's time zone, so wall-clock rules such as "Mondays
		// 9:00" hold there. Both zones' offsets at the seed instant are recorded so later DST
		// changes can be detected.
		Calendar cal=getOriginatorTime(startTime);
		Date dtorg=cal.getTime();
		CallLogger.Log("Originator Time : "+dtorg.toLocaleString());
		
		TimeZone tz=Calendar.getInstance().getTimeZone();
		long originaloffset=tz.getOffset(dtorg.getTime());

		TimeZone orgtz=getOriginatorTimeZone();
		long orgOriginatorOffset=orgtz.getOffset(dtorg.getTime());

		Calendar seed=(Calendar)cal.clone(); 
		
		// Hour of the seed in the device's default zone, since Date.getHours uses that zone. The
		// loop uses it to restore the hour after each step.
		int orghours=cal.getTime().getHours();
		
		
		// A resumed expansion starts at LastChild, which is already saved.
		if (LastChild==null && cal.getTimeInMillis()>=StartTimeMillis)
		{
			// Each child copies the master's fields, then gets its own ID such as
			// "<EventID>_REC_1", a parent link, and IsRecurrence false so it is never expanded
			// itself.
			Event evt=(Event)this.clone();
			evt.ExpansionSequenceNumber=nOcurrenceCount.Value;
			evt.Direction=EVT_DIRECTION_IN;
			evt.Status=EVT_STATUS_RECEIVED;
			evt._id=-1;
			evt.EventID+="_REC_"+nOcurrenceCount.Value;
			evt.RecurrenceParent=EventID;
			evt.IsRecurrence=false;
			// The master's duration is kept, so the child's end is its new start plus the same
			// length.
			long duration=evt.EndDateTime.getTime()-evt.StartDateTime.getTime();
			// Make time local
			Calendar cal2=fromOriginatorTimeCal(cal); 

			// Adjust for DST
			Date dtNew=cal.getTime();
			long newoffset=tz.getOffset(dtNew.getTime());
			// If the local zone and the originator zone have shifted their offsets by different
			// amounts since the seed, the local time is moved by the difference. For example, a
			// local offset that grew by one hour while the originator's stayed the same gives
			// diffdiff 3,600,000 ms, so 3600 seconds are added.
			long diffoffset=newoffset-originaloffset;
			long newOriginatorOffset=orgtz.getOffset(dtNew.getTime());
			long difforgoffset=newOriginatorOffset-orgOriginatorOffset;
				
			if (diffoffset!=difforgoffset)
			{
				long diffdiff=diffoffset-difforgoffset;
				CallLogger.Log("Timezone slipped : "+diffdiff);
				cal2.add(Calendar.SECOND,(int)(diffdiff/1000L));
			}						
			
			evt.StartDateTime=cal2.getTime();
			evt.EndDateTime=new Date(evt.StartDateTime.getTime()+duration);	
			
			// An all-day child whose end lands exactly on midnight is pulled back 1 ms, so it ends
			// on the previous day.
			if (evt.IsAllDay && evt.EndDateTime.getHours()==0)
			{
				evt.EndDateTime=new Date(evt.EndDateTime.getTime()-1);
			}
			
			String fTime=DateFormat.format("MM-dd-yyyy k:mm",cal2).toString();
			String sTime=DateFormat.format("MM-dd-yyyy k:mm",cal).toString();
			String eTime=DateFormat.format("MM-dd-yyyy k:mm",cal).toString();
			
			String strans="Transform ["+sTime+"]-->["+eTime+"]-->["+fTime+"]";
			
			CallLogger.Log(String.format("REC:%s - %s", strans, this.Subject));
			
			// The master's reminder lead time is reapplied to the child: a master at 10:00 with a
			// 9:45 reminder gives a 14:00 child a 13:45 reminder.
			if (ReminderAt!=null && ReminderType==EVT_REMINDER_ON)
			{		
				long reminderdiff=StartDateTime.getTime()-ReminderAt.getTime();
				evt.ReminderAt=new Date(evt.StartDateTime.getTime()-reminderdiff);
				evt.ReminderStatus=EVT_REMINDER_ON;
			}			
						
			int maxCalendarAgeDays=AccountParameters.getMaxCalendarAgeDays();
			
			// applyExceptions returns false for a deleted occurrence. Such a child is still saved,
			// as dismissed, but it does not inherit snooze state from an old child.
			boolean bDeleted=!evt.applyExceptions(exceptions);
			
			// Children older than the account's calendar age are not saved. With bUnlimited the
			// saved count is reset to 0, so old history never uses up the cap.
			if (!evt.isOlderThan(maxCalendarAgeDays))
			{	
				if (oldRecurrences!=null && !bDeleted) // Dont want to override delete on exception
				{
					Event rchild=oldRecurrences.get(evt.EventID);
					if (rchild!=null)
					{
						// Carries over the reminder state from the previous child with the same
						// ID, including the snooze time for snoozing and auto-snoozing rows.
						evt.ReminderStatus=rchild.ReminderStatus;
						
						if (rchild.ReminderStatus==EVT_REMINDER_SNOOZING)
						{
							evt.ReminderStatus=EVT_REMINDER_SNOOZING;
							evt.ReminderAt=rchild.ReminderAt;
						}
	
						if (rchild.ReminderStatus==EVT_REMINDER_AUTOSNOOZING)
						{
							evt.ReminderStatus=EVT_REMINDER_AUTOSNOOZING;
							evt.ReminderAt=rchild.ReminderAt;
						}						
					}
				}
				
				evt.save(db,error);
				// LastExpansionTime records the latest saved child start; getUnexpandedEvents
				// compares it with its stop date.
				this.LastExpansionTime=evt.StartDateTime;
				// Only children from the last 30 days onward count toward nMaxOccur.
				if (!evt.isOlderThan(30))
				{
					nSavedOcurrences++;
				}
			}
			else
			{
				if (bUnlimited)
				{
					nSavedOcurrences=0;
				}
			}
		}
		
		do
		{
			if (CutOff==null && cal.getTimeInMillis()>defaultLimitMillis && nOcurrenceCount.Value>10)
			{				
				CallLogger.Log("Stopping expansion for default expansion period");
				return;
			}
			
			// The seed counts as occurrence 1, so reaching RecOccurrences here means every
			// occurrence has been produced.
			if (RecOccurrences>0 && nOcurrenceCount.Value==RecOccurrences)
			{
				this.IsFullyExpanded=1;
				return;
			}
			
			String sTime=DateFormat.format("MM-dd-yyyy k:mm",cal).toString();
			// Advances cal, or returns null at the end of the series, and increments
			// nOcurrenceCount. Time-zone and DST effects can move the local hour, which the block
			// below corrects.
			cal=getNextOcurrence(seed,cal,nOcurrenceCount);
			if (cal==null)
			{
				return;
			}
			String eTime=DateFormat.format("MM-dd-yyyy k:mm",cal).toString();
			
			int nowhours=cal.getTime().getHours();
			// The hour is moved back toward the seed's hour, and the move is undone if the hour
			// still does not match. Differences of 12 hours or more are treated as wrapping past
			// midnight: a seed hour of 0 and a current hour of 23 add 24 - 23 = 1 hour.
			if (orghours!=nowhours)
			{
				if (Math.abs(orghours-nowhours)<12)
				{
					cal.add(Calendar.HOUR_OF_DAY, (orghours-nowhours));
					int newhours=cal.getTime().getHours();
					if (newhours!=orghours)
					{
						cal.add(Calendar.HOUR_OF_DAY, -(orghours-nowhours));
					}
					
					CallLogger.Log("Fixed UP sliding time to : "+cal.getTime());					
				}
				else
				{
					int hrdiff=24-Math.abs(orghours-nowhours);
					cal.add(Calendar.HOUR_OF_DAY, hrdiff);
					int newhours=cal.getTime().getHours();
					if (newhours!=orghours)
					{
						cal.add(Calendar.HOUR_OF_DAY, -hrdiff);
					}
					CallLogger.Log("Fixed DOWN sliding time to : "+cal.getTime());
				}				
			}
			
			// Checked again after the step because getNextOcurrence has just incremented the
			// count.
			if (RecOccurrences>0 && nOcurrenceCount.Value>RecOccurrences)
			{
				this.IsFullyExpanded=1;
				return;
			}
			
			// The saved-count cap ends this run without marking the master fully expanded, so a
			// later resumed run can continue it.
			if (nSavedOcurrences>nMaxOccur)
			{
				return;
			}

			// Passing the until date marks the series complete.
			if (StopTimeMillis>0 && cal.getTimeInMillis()>StopTimeMillis)
			{
				this.IsFullyExpanded=1;
				return;
			}


			// Same per-occurrence steps as the seed block above: clone, DST adjustment, reminder,
			// exceptions, carried snooze state and age check.
			if (cal.getTimeInMillis()>=StartTimeMillis)
			{
				Event evt=(Event)this.clone();
				evt.ExpansionSequenceNumber=nOcurrenceCount.Value;
				evt.Direction=EVT_DIRECTION_IN;
				evt.Status=EVT_STATUS_RECEIVED;
				evt._id=-1;
				evt.EventID+="_REC_"+nOcurrenceCount.Value;
				evt.RecurrenceParent=EventID;
				evt.IsRecurrence=false;
				long duration=evt.EndDateTime.getTime()-evt.StartDateTime.getTime();
				Calendar cal2=fromOriginatorTimeCal(cal); 

				Date dtNew=cal.getTime();
				long newoffset=tz.getOffset(dtNew.getTime());
				long diffoffset=newoffset-originaloffset;
				long newOriginatorOffset=orgtz.getOffset(dtNew.getTime());
				long difforgoffset=newOriginatorOffset-orgOriginatorOffset;
					
				if (diffoffset!=difforgoffset)
				{
					long diffdiff=diffoffset-difforgoffset;
					CallLogger.Log("Timezone slipped : "+diffdiff);
					cal2.add(Calendar.SECOND,(int)(diffdiff/1000L));
				}						
				
				
				evt.StartDateTime=cal2.getTime();
				evt.EndDateTime=new Date(evt.StartDateTime.getTime()+duration);	

				if (evt.IsAllDay && evt.EndDateTime.getHours()==0)
				{
					evt.EndDateTime=new Date(evt.EndDateTime.getTime()-1);
				}
				
				String fTime=DateFormat.format("MM-dd-yyyy k:mm",cal2).toString();
				String strans="Transform ["+sTime+"]-->["+eTime+"]-->["+fTime+"]";
				
				CallLogger.Log(String.format("REC:%s - %s", strans, this.Subject));
				
				if (ReminderAt!=null && ReminderType==EVT_REMINDER_ON)
				{		
					long reminderdiff=StartDateTime.getTime()-ReminderAt.getTime();
					evt.ReminderAt=new Date(evt.StartDateTime.getTime()-reminderdiff);
					evt.ReminderStatus=EVT_REMINDER_ON;
				}			
							
				int maxCalendarAgeDays=AccountParameters.getMaxCalendarAgeDays();
				
				boolean bDeleted=!evt.applyExceptions(exceptions);
				
				if (!evt.isOlderThan(maxCalendarAgeDays))
				{	
					if (oldRecurrences!=null && !bDeleted) // Dont want to override delete on exception
					{
						Event rchild=oldRecurrences.get(evt.EventID);
						if (rchild!=null)
						{
							evt.ReminderStatus=rchild.ReminderStatus;
							
							if (rchild.ReminderStatus==EVT_REMINDER_SNOOZING)
							{
								evt.ReminderStatus=EVT_REMINDER_SNOOZING;
								evt.ReminderAt=rchild.ReminderAt;
							}
		
							if (rchild.ReminderStatus==EVT_REMINDER_AUTOSNOOZING)
							{
								evt.ReminderStatus=EVT_REMINDER_AUTOSNOOZING;
								evt.ReminderAt=rchild.ReminderAt;
							}						
						}
					}
					
					evt.save(db,error);
					this.LastExpansionTime=evt.StartDateTime;
					if (!evt.isOlderThan(30))
					{
						nSavedOcurrences++;
					}
				}
				else
				{
					if (bUnlimited)
					{
						nSavedOcurrences=0;
					}
				}
			}									
		}
		while (CutOff==null || cal.getTimeInMillis()<=CutOff.getTime());
	}
	
	/**
	 * Builds an originator-zone calendar and a default-zone calendar on the same instant, so the
	 * returned Date holds the same instant as dt.
	 */
	public Date AdjustToLocalTime(Date dt)
	{
		Calendar cal=getOriginatorTime(dt.getTime());
		Calendar cal2=fromOriginatorTimeCal(cal);
		
		return cal2.getTime();
	}

	
	/**
	 * A cutoff of 10000 days or more means no age limit. Otherwise the event counts as older when
	 * it has no start or starts before now minus that many days.
	 */
	private boolean isOlderThan(int eventAgeCutoff) 
	{
		boolean bOlder=true;
		if (eventAgeCutoff>=10000)
		{
			bOlder=false;
		}
		else
		{
			Calendar calCutOff=Calendar.getInstance();
			calCutOff.add(Calendar.DATE, -eventAgeCutoff);
			long cut=calCutOff.getTimeInMillis(); 
			if (StartDateTime!=null && StartDateTime.getTime()>=cut)
			{
				bOlder=false;
			}
		}
		
		return bOlder;
	}

	/**
	 * Applies the first exception whose RecUntil falls on the same year, month and day as this
	 * occurrence's start, using the default zone. It copies the overriding fields and sets
	 * ParentIDIfException, so the row gets its own blob. Returns false only when that exception is
	 * a DELETE.
	 */
	public boolean applyExceptions(ArrayList<Event> exceptions) 
	{
		// Cleared first, so a clone does not keep the value left on the master.
		ParentIDIfException=null;
		if (exceptions!=null)
		{
			for (int i=0;i<exceptions.size();i++)
			{				
				Event ex=exceptions.get(i);
				if (ex.RecUntil.getYear()==this.StartDateTime.getYear() && 
					ex.RecUntil.getMonth()==this.StartDateTime.getMonth() && 
					ex.RecUntil.getDate()==this.StartDateTime.getDate())
				{
					if (ex.Location!=null)
					{
						this.Location=ex.Location;
					}

					if (ex.Body!=null)
					{
						this.Body=ex.Body;
					}

					if (ex.Subject!=null)
					{
						this.Subject=ex.Subject;
					}

					if (ex.MeetingStatus!=null)
					{
						this.MeetingStatus=ex.MeetingStatus;
					}
					
					this.ParentIDIfException=this.RecurrenceParent;
					
					if (ex.StartDateTime!=null)
					{
						this.StartDateTime=ex.StartDateTime;
					}
					
					if (ex.EndDateTime!=null)
					{
						this.EndDateTime=ex.EndDateTime;
					}
					
					this.IsAllDay=ex.IsAllDay;
					this.ReminderMinutes=ex.ReminderMinutes;
					
					// ReminderAt is recomputed from the exception's minutes. The two lines after
					// this block then overwrite ReminderType and ReminderStatus with the
					// exception's own values.
					if (ex.ReminderMinutes>=0)
					{
						this.ReminderAt=new Date(this.StartDateTime.getTime()-(this.ReminderMinutes*60*1000));
						this.ReminderStatus=Event.EVT_REMINDER_ON;
						this.ReminderType=Event.EVT_REMINDER_ON;
					}
					
					this.ReminderType=ex.ReminderType;
					this.ReminderStatus=ex.ReminderStatus;
					this.FBStatus=ex.FBStatus;
					this.Privacy=ex.Privacy;

					// A deleted occurrence collapses to zero length at the exception's date and
					// becomes dismissed with no reminder. getEvents lists only QUEUED and RECEIVED
					// rows, so it drops out of listings.
					if (ex.Operation==EVT_OPERATION_DELETE)
					{
						this.StartDateTime=ex.RecUntil;
						this.EndDateTime=ex.RecUntil;
						this.Status=EVT_STATUS_DISMISSED;
						this.ReminderStatus=EVT_REMINDER_OFF;
						this.ReminderType=EVT_REMINDER_OFF;						
					}
					
					// Exception times are replaced only when their date differs from the current
					// end or start, so an existing value on the same day keeps its time of day.
					// getiCal uses them for RECURRENCE-ID.
					if (this.ExceptionEndTime==null || this.ExceptionEndTime.getYear()!=this.EndDateTime.getYear() || 
							this.ExceptionEndTime.getMonth()!=this.EndDateTime.getMonth() ||
							this.ExceptionEndTime.getDate()!=this.EndDateTime.getDate())
					{
						this.ExceptionEndTime=new Date(this.EndDateTime.getTime());
					}
					
					if (this.ExceptionStartTime==null || this.ExceptionStartTime.getYear()!=this.StartDateTime.getYear() || 
							this.ExceptionStartTime.getMonth()!=this.StartDateTime.getMonth() ||
							this.ExceptionStartTime.getDate()!=this.StartDateTime.getDate())
					{
						this.ExceptionStartTime=new Date(this.StartDateTime.getTime());
					}

					return ex.Operation!=EVT_OPERATION_DELETE;
				}
			}			
		}
		
		return true;
	}
	/**
	 * Days are counted from the morning of startDate: days = 1 covers midnight to the next
	 * midnight. startDate must not be null, because the end bound dereferences it.
	 */
	public static ArrayList<Event> getEvents(SQLiteDatabase db, Date startDate, long days, String cat) 
	{
		 return (getEvents(db, startDate == null ? 0 : StoopidHelpers.getMorningTime(startDate.getTime()), (24l*days*60*60*1000)+StoopidHelpers.getMorningTime(startDate.getTime()), cat));
	}
	
	/**
	 * Same range rule without a category filter; startDate must not be null here either.
	 */
	public static ArrayList<Event> getEvents(SQLiteDatabase db, Date startDate, long days) 
	{		
		return(Event.getEvents(db, startDate==null?0:StoopidHelpers.getMorningTime(startDate.getTime()),StoopidHelpers.getMorningTime(startDate.getTime())+(24l*days*60*60*1000))); 
	}
	
	public static ArrayList<Event> getEvents(SQLiteDatabase db, long startDate, long endDate)
	{
		return getEvents(db,startDate,endDate,null);
	}

	/**
	 * Returns events overlapping [startDate, endDate), meaning they start before the end and end
	 * after the start, that are not DELETE operations and are queued or received. A categories
	 * value of "3,7" adds "CatIDs LIKE ? OR CatIDs LIKE ?" with "%,3,%" and "%,7,%", matching the
	 * ",id," form written by addCategory. Errors return null.
	 */
	public static ArrayList<Event> getEvents(SQLiteDatabase db, long startDate, long endDate,String categories)
	{
		try
		{
			Event cnt=new Event();
			StringBuffer appliedCategoriesFiltersSuffix = new StringBuffer();
			ArrayList<String> categoryArgs=new ArrayList<String>();
			if (categories!=null && categories.trim().length()>0)
			{
				String[] scats=categories.split(",");
				if (scats!=null)
				{
					int i=0;
					StringBuffer categoryFilters=new StringBuffer();
					for (String catId:scats) {
						i++;
						if(null != catId && catId.trim().length() > 0) {
							categoryFilters.append("CatIDs" + " LIKE ?");
							categoryArgs.add("%," + catId.trim() + ",%");
							if(i != scats.length) {
								categoryFilters.append(" OR ");
							}
						}
					}
					
					if(null != categoryFilters && categoryFilters.toString().trim().length() > 0) {
						appliedCategoriesFiltersSuffix = new StringBuffer(" AND ( ");
						appliedCategoriesFiltersSuffix.append(categoryFilters.toString().trim());
						appliedCategoriesFiltersSuffix.append(" )");
					}
				}
			}
			String error="";
			ArrayList<String> args=new ArrayList<String>();
			// Argument order must follow the placeholders: end, start, delete operation, the two
			// statuses, then the category patterns.
			args.add(""+endDate);
			args.add(""+startDate);
			args.add(EVT_OPERATION_DELETE+"");
			args.add(EVT_STATUS_QUEUED+"");
			args.add(EVT_STATUS_RECEIVED+"");
			args.addAll(categoryArgs);
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"StartDateTime<? and EndDateTime>? "+
					" and Operation<>? and (Status=? or Status=?)" + appliedCategoriesFiltersSuffix,
					args.toArray(new String[args.size()]),null,null,"StartDateTime ASC",null,error);	
			
			
			// Skip recurrence masters, only their expanded instances are listed
			ArrayList<Event> evts=new ArrayList<Event>();
			// A startDate of 0 yields an empty list even when rows match.
			if (al!=null && al.size()>=1 && startDate>0)
			{
				for (int i=0;i<al.size();i++)
				{
					Event ev=(Event)al.get(i);
					if (!ev.IsRecurrence || ev.RecurrenceParent!=null)
					{
						evts.add(ev);
					}
				}
			}
			return(evts);
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Moves cal, in place, to the next occurrence for RecType, and increments the count on
	 * success. Returns null when the count is already reached, the type is unknown, the result
	 * passes RecUntil (which also sets IsFullyExpanded), or any exception occurs. An interval of 0
	 * or below is treated as 1.
	 */
	public Calendar getNextOcurrence(Calendar seed, Calendar cal,IntWrapper ocurrenceCount) 
	{	
		try
		{
			
			if (RecOccurrences>0 && ocurrenceCount.Value>=RecOccurrences)
			{
				cal=null;
			}
			else
			{
				int iInterval=RecInterval<=0?1:RecInterval;
			
				switch (RecType)
				{
					case 3: // monthly, nth weekday
						skipMonthlyNth(seed, cal,iInterval);
						break;
						
					case 0: // daily
						if (RecDayOfWeek>0)
						{
							do
							{
								cal.add(Calendar.DAY_OF_MONTH, iInterval);
								// RecDayOfWeek is a bit mask with Sunday as bit 0, so Sunday is 1,
								// Monday 2 and Saturday 64. A mask of 62 selects Monday to Friday.
								// Daily steps repeat until they land on a selected weekday.
								int wkday=(int)Math.pow(2,cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY);						
								if ((RecDayOfWeek&wkday)==wkday)
									break;
							}
							while (true);
						}
						else
						{
							cal.add(Calendar.DAY_OF_MONTH, iInterval);
						}
						break;
						
					case 1: // weekly
						skipWeekly(seed,cal,iInterval);
						break;
						
					case 2: // monthly
						skipMonthly(cal,iInterval);
						break;
						
					case 4:
						break;
						
					case 5:
						skipYearlyNth(cal,iInterval);
						break;
									
					case 6:
						skipYearly(cal,iInterval);
						break;
						
					default:
						return null;
				}
				
				// The until check compares instants, so converting to the default zone does not
				// change the result.
				Calendar cal2=fromOriginatorTimeCal(cal);
				
				if (RecUntil!=null && RecUntil.getTime()>0 && RecUntil.getTime()<cal2.getTimeInMillis())
				{
					IsFullyExpanded=1;
					cal=null;
				}
				else
				{
					ocurrenceCount.Value++;
				}	
			}
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception getting next ocurrence", e);
			cal=null;
		}

		return(cal);
	}
	
	/**
	 * Calendar in the originator's zone, set to the given instant; its fields read as originator
	 * wall-clock time.
	 */
	private Calendar getOriginatorTime(long currStart) 
	{
		TimeZone ndt=getOriginatorTimeZone();
		
		Calendar cal=Calendar.getInstance(ndt);
		cal.setTimeInMillis(currStart);
		return cal;
	}

	/**
	 * Resolves the zone by MeetingTimezoneName through TimeZoneInfo first. Failing that, it builds
	 * a SimpleTimeZone from TZBias in minutes with the sign inverted: a bias of 300 gives an
	 * offset of -18,000,000 ms. DST rules are added only when TZBiasDST is non-zero.
	 */
	private TimeZone getOriginatorTimeZone() 
	{
		TimeZone ndt=null;
		
		try
		{
			CallLogger.Log("Finding timezone for name:"+this.MeetingTimezoneName);
			ndt=TimeZoneInfo.getZoneForName(MeetingTimezoneName);
			if (ndt!=null)
			{
				return(ndt);
			}
			else
			{
				CallLogger.Log("TZ NOT FOUND");
			}
		}
		catch (Exception e)
		{
			
		}
		
		byte[] daylightbuff=TimeZoneInfo.extractBytes(TZDSTStart);
		byte[] stdbuff=TimeZoneInfo.extractBytes(TZStdStart);
				
		if (TZBiasDST==0)
		{
			ndt=new SimpleTimeZone(-TZBias*60*1000,"CUSTOM_ND");
		}
		else
		{
			// The extracted bytes fill SimpleTimeZone's start and end rule parameters. A week
			// value of 5 is passed as -1, which SimpleTimeZone reads as the last such weekday of
			// the month.
			ndt=new SimpleTimeZone(
					-TZBias*60*1000,
			        "CUSTOM_ND",
			        daylightbuff[0]-1,
			        daylightbuff[2]==5?-1:daylightbuff[2],  
			        daylightbuff[1]+1,
			        daylightbuff[3]*60*60*1000, 
			        stdbuff[0]-1,
			        stdbuff[2]==5?-1:stdbuff[2],
			        stdbuff[1]+1,
			        stdbuff[3]*60*60*1000,
			        Math.abs(TZBiasDST)*60*1000);
		}

		return(ndt);
	}
	
	/**
	 * Same instant in a default-zone Calendar; only the field view changes.
	 */
	private Calendar fromOriginatorTimeCal(Calendar cal) 
	{
		Calendar cal2=Calendar.getInstance();
		cal2.setTimeInMillis(cal.getTimeInMillis());
		return cal2;
	}

	/**
	 * Jumps to January 1 of the next year, then adds RecMonthOfYear-1 months and RecDayOfMonth-1
	 * days. If the day overflows the month, it steps back to that month's last day: month 2, day
	 * 30 in a non-leap year first reaches March 2, then returns to February 28.
	 */
	private void skipYearlyNth(Calendar cal, int interval) 
	{
		// go to the first of the next year
		cal.add(Calendar.YEAR,1);
		cal.add(Calendar.DAY_OF_YEAR,-cal.get(Calendar.DAY_OF_YEAR)+1);
		
		cal.add(Calendar.MONTH,RecMonthOfYear-1);
		cal.add(Calendar.DAY_OF_MONTH,RecDayOfMonth-1);		

		while (cal.get(Calendar.MONTH)!=RecMonthOfYear-1)
		{
			cal.add(Calendar.DAY_OF_MONTH,-1);
		}		
	}

	/**
	 * Goes to January 1, adds interval years and moves to RecMonthOfYear. With a weekday mask it
	 * picks the RecWeekOfMonth-th matching day of that month, where 5 means the last one and
	 * larger values are capped to the number of matches. Otherwise it uses RecDayOfMonth capped to
	 * the month's length, so 31 in April gives 30.
	 */
	private void skipYearly(Calendar cal, int interval) 
	{
		// go back to the first of the year
		cal.add(Calendar.DAY_OF_YEAR,-cal.get(Calendar.DAY_OF_YEAR)+1);
		
		cal.add(Calendar.YEAR,interval);
		
		if (RecMonthOfYear!=1 && RecMonthOfYear>1)
		{
			cal.add(Calendar.MONTH,RecMonthOfYear-1);
		}
		
		if (RecDayOfWeek>0)
		{
			Calendar cal2=(Calendar)cal.clone();
			ArrayList<Integer> days=new ArrayList<Integer>();
			
			while (cal2.get(Calendar.MONTH)==cal.get(Calendar.MONTH))
			{
				int wkday=(int)Math.pow(2,cal2.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY);						
				if ((RecDayOfWeek&wkday)==wkday)
				{
					days.add(new Integer(cal2.get(Calendar.DAY_OF_MONTH)));
				}
				
				cal2.add(Calendar.DAY_OF_MONTH, 1);
			}
			int ioffs=Math.min(RecWeekOfMonth, days.size())-1;
			if (RecWeekOfMonth==5)
			{
				ioffs=days.size()-1;
			}
			cal.set(Calendar.DAY_OF_MONTH, days.get(ioffs));			
		}
		else if (RecDayOfMonth>0)
		{
			int ioffs=Math.min(RecDayOfMonth, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.DAY_OF_MONTH, ioffs);						
		}
	}

	/**
	 * First asks the cached ical4j Recur, built from getRecurrenceRules, for the next date after
	 * cal, using the seed plus one day as the base, and takes only its date part. If that yields
	 * nothing or the rule fails to parse, it falls back to stepping manually. Other runtime
	 * exceptions propagate to getNextOcurrence, which returns null.
	 */
	private void skipMonthlyNth(Calendar seed, Calendar cal, int interval) 
	{			
		try
		{
			if (mICalRecurrence==null)
			{
				RRule rr;
			
					rr = new RRule(getRecurrenceRules().trim().replace("RRULE:",""));
					mICalRecurrence=rr.getRecur();
			}
			
			Calendar seed2=(Calendar) seed.clone();
			seed2.add(Calendar.DAY_OF_MONTH, 1);
			
			Date dtseed=StoopidHelpers.makeZoneInsensitiveDate(seed2);
			Date dtstart=StoopidHelpers.makeZoneInsensitiveDate(cal);
			DateTime base=new DateTime(dtseed);
			DateTime start=new DateTime(dtstart);
			
			DateTime dt=(DateTime)mICalRecurrence.getNextDate(base, start);
			if (dt!=null)
			{
				StoopidHelpers.setCalendarDateOnly(cal,dt);
				return;
			}
		} catch (ParseException e) {
		}
		
		// go back to the first of the month
		cal.add(Calendar.DAY_OF_MONTH,-cal.get(Calendar.DAY_OF_MONTH)+1);		
		cal.add(Calendar.MONTH,interval);
		
		int iMonth=cal.get(Calendar.MONTH);

		if (RecDayOfWeek>0)
		{
			int iSkip=RecWeekOfMonth;

			long lastValidDate=cal.getTimeInMillis();
			
			while (iSkip>0)
			{
				int wkday=(int)Math.pow(2,cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY);						
				while ((RecDayOfWeek&wkday)!=wkday)
				{
					cal.add(Calendar.DAY_OF_MONTH, 1);

					wkday=(int)Math.pow(2,cal.get(Calendar.DAY_OF_WEEK)-Calendar.SUNDAY);										
				}
				
				if (cal.get(Calendar.MONTH)!=iMonth)
				{
					cal.setTimeInMillis(lastValidDate);
					return;
				}
				
				lastValidDate=cal.getTimeInMillis();
				
				if (--iSkip>0)
				{
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}					
			}
		}		
	}
		
	/**
	 * Adds interval months, goes to the 1st, then scans forward for RecDayOfMonth. If the month
	 * ends first, it uses the last day: day 31 in June gives June 30, and a RecDayOfMonth of 0
	 * always gives the last day.
	 */
	private void skipMonthly(Calendar cal, int interval) 
	{
		cal.add(Calendar.MONTH,interval);
				
		// go back to the first of the month
		cal.add(Calendar.DAY_OF_MONTH,-cal.get(Calendar.DAY_OF_MONTH)+1);		
		
		int iOrgMonth=cal.get(Calendar.MONTH);
		
		cal.add(Calendar.DAY_OF_MONTH, -1);
		do
		{
			cal.add(Calendar.DAY_OF_MONTH, 1);
			if (cal.get(Calendar.DAY_OF_MONTH)==RecDayOfMonth)
			{
				break;
			}
			
			if (iOrgMonth!=cal.get(Calendar.MONTH))
			{
				cal.add(Calendar.DAY_OF_MONTH, -1);
				break;
			}
		}
		while (true);		
	}

	/**
	 * ical4j rule shared by skipWeekly and skipMonthlyNth. It is built once per instance and is
	 * not rebuilt if the recurrence fields change afterwards.
	 */
	Recur mICalRecurrence=null;
	
	/**
	 * The ical4j path shifts times by the difference between the local and originator offsets, so
	 * the rule sees originator wall-clock times, and shifts the result back. If no date comes back
	 * or parsing fails, it falls back to walking the weekday mask below.
	 */
	private void skipWeekly(Calendar seed, Calendar cal, int interval) 
	{
		try
		{
			if (mICalRecurrence==null)
			{
				String rstring=getRecurrenceRules().trim().replace("RRULE:","");
					RRule rr=new RRule(rstring);
					mICalRecurrence=rr.getRecur();
					CallLogger.Log("Recurrence info :"+rstring+":"+mICalRecurrence.toString());
			}
			
			TimeZone tzorg=seed.getTimeZone();
			TimeZone tzhere=TimeZone.getDefault();
			
			long there=tzhere.getOffset(cal.getTimeInMillis());
			long tthere=tzorg.getOffset(cal.getTimeInMillis());
			
			long diff=there-tthere;
			
			CallLogger.Log("tzdiff:"+diff);
			
			DateTime base=new DateTime(seed.getTimeInMillis()-diff);
			DateTime start=new DateTime(cal.getTimeInMillis()-diff);
			DateTime dt=(DateTime)mICalRecurrence.getNextDate(base, start);
			if (dt!=null)
			{
				CallLogger.Log("Weekly next date:"+dt.toLocaleString());
				cal.setTimeInMillis(dt.getTime()+diff);
				return;
			}
		} catch (ParseException e) {
		}
		
		while (true)
		{			
			int wkday=getDayOfWeek(cal);
			int maskval=(int)Math.pow(2,wkday-Calendar.SUNDAY);
			
			int orghours=cal.getTime().getHours();						
			
			// True when the mask still has a bit above the current day's bit, meaning later days
			// are selected this week. With Monday and Wednesday (mask 10) on a Monday (2): 10 - 2
			// = 8 >= 2, so it steps to Tuesday, which is not selected, loops, and reaches
			// Wednesday.
			if (RecDayOfWeek-maskval>=maskval)
			{
				// We have some more bits to go this week
				cal.add(Calendar.DAY_OF_MONTH, 1);				
				wkday=getDayOfWeek(cal);
				maskval=(int)Math.pow(2,wkday-Calendar.SUNDAY);
				if ((RecDayOfWeek&maskval)==maskval)
				{
					// Still in same week
					break;
				}
			}
			else
			{
				// No later day this week: it steps back to the previous Saturday, adds interval
				// weeks, then one day to reach Sunday. It stops if Sunday is selected; otherwise
				// it restores the hour and loops forward from Sunday.
				cal.add(Calendar.DAY_OF_MONTH, -wkday);
				cal.add(Calendar.WEEK_OF_YEAR,interval);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				
				maskval=(int)Math.pow(2,getDayOfWeek(cal)-Calendar.SUNDAY);
				if ((RecDayOfWeek&maskval)==maskval)
				{
					break;
				}

				int nowhours=cal.getTime().getHours();						
				if (orghours!=nowhours)
				{
					cal.add(Calendar.HOUR_OF_DAY, (orghours-nowhours));
				}
			}
		}
	}

	/**
	 * Weekday of the moment 10 hours later, so 15:00 on a Tuesday reports Wednesday.
	 */
	private int getDayOfWeek(Calendar cal) 
	{
		Calendar cal2=(Calendar)cal.clone();
		cal2.add(Calendar.HOUR_OF_DAY, 10);
		return cal2.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * True for all-day events and for events whose start and end fall on different days. Both
	 * parameters are ignored.
	 */
	public boolean isShownAsSpanningEvent(Date startDate, int mnDays) 
	{
		return(IsAllDay || StoopidHelpers.getMorningTime(StartDateTime.getTime())!=StoopidHelpers.getMorningTime(EndDateTime.getTime()));
	}

	/**
	 * Maps each child's EventID to the child. It returns null, not an empty map, when there are no
	 * children or on error.
	 */
	public Hashtable<String,Event> getRecurrenceChildren(SQLiteDatabase db) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"RecurrenceParent=?",new String[]{EventID},null,null,"StartDateTime ASC",null,error);
			Hashtable<String,Event> hashtable = new Hashtable<String, Event>();

			if (al!=null && al.size()>=1)
			{
				for (int i=0;i<al.size();i++)
				{
					Event ch=(Event)al.get(i);
				    hashtable.put(ch.EventID, ch);
				}
				
				return hashtable;
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Children in start order; null when there are none or on error.
	 */
	public ArrayList<Event> getRecurrenceChildrenArray(SQLiteDatabase db) 
	{
		try
		{
			Event cnt=new Event();
			String error="";
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"RecurrenceParent=?",new String[]{EventID},null,null,"StartDateTime ASC",null,error);
			ArrayList<Event> 
		    list = new ArrayList<Event>();
			if (al!=null && al.size()>=1)
			{
				for (int i=0;i<al.size();i++)
				{
					Event ch=(Event)al.get(i);
					list.add(ch);
				}
				return list;
			}
		}
		catch (Exception e)
		{
			
		}
		return null;
	}

	/**
	 * Localized when/where/body text for invitations. All-day events use a day-only date format.
	 * It is empty when there is no start, and a null location shows the not-specified text.
	 */
	public String getInvitationBody() 
	{
		StringBuilder sb=new StringBuilder();
		
		if (this.StartDateTime!=null)
		{
			if (!IsAllDay)
			{
				String st=DateFormat.format(Constants.getDFMT_DATETIME_LONG(),StartDateTime).toString();
				String et=DateFormat.format(Constants.getDFMT_DATETIME_LONG(),EndDateTime).toString();
				sb.append(String.format(MainApp.Instance.getString(R.string.when_s_s_where_s_s_),st ,et ,Location==null?MainApp.Instance.getString(R.string.not_specified):Location ,Body==null?"":Body));
			}
			else
			{
				String st=DateFormat.format("EEEE, dd MMM, yyyy",StartDateTime).toString();
				sb.append(String.format(MainApp.Instance.getString(R.string.when_s_all_day_where_s_s_),st ,Location==null?MainApp.Instance.getString(R.string.not_specified):Location ,Body==null?"":Body));				
			}
		}
		
		return sb.toString(); 
	}

	
	public String getiCal(String sender)
	{
		return(getiCal(sender,"REQUEST"));
	}

	/**
	 * Reply whose status code selects the participation text inside getiCal.
	 */
	public String getiCalForResponse(String sender, int status, String responseString)
	{
		return(getiCal(null,sender,"REPLY",null,null,status,responseString));
	}

	public String getiCalForCancel(String sender)
	{
		return(getiCal(sender,"CANCEL"));
	}

	public String getiCal(String sender,String Method)
	{
		return(getiCal(null,sender,Method,null,null,0,null));
	}
	
	public String getiCal(String forwarder, String sender,String Method)
	{
		return(getiCal(forwarder,sender,Method,null,null,0,null));
	}

	/**
	 * Builds a full VCALENDAR text with CRLF line ends. Recurring, all-day and exception rows get
	 * a VTIMEZONE block and floating times tagged with its TZID; other events use UTC times. The
	 * method picks the organizer line, attendee or reply lines, privacy, busy status, optional
	 * RRULE, escaped description, status and an optional alarm.
	 */
	public String getiCal(String forwarder, String sender, String Method, Date OrgStart, Date OrgEnd, int iResponse, String Response)
	{
		StringBuilder sb=new StringBuilder();
		
		sb.append("BEGIN:VCALENDAR\r\n");
		sb.append("PRODID:-//Example Vendor//TouchDown//EN\r\n");
		sb.append("VERSION:2.0\r\n");
		sb.append("METHOD:"+Method+"\r\n");

			
		StringWrapper tzName=new StringWrapper(null);
		if (IsRecurrence || IsAllDay || !StoopidHelpers.isNullOrEmpty(ParentIDIfException))
		{
			sb.append(getTZBlock(tzName));
		}

		sb.append("BEGIN:VEVENT\r\n");
		
		String tzidStr="";
		if (IsRecurrence || IsAllDay || !StoopidHelpers.isNullOrEmpty(ParentIDIfException))
		{
			if (tzName!=null && tzName.Value!=null)
			{
				tzidStr=";TZID=\""+tzName.Value+"\"";
			}
		}
		
		String stDate = null;
		String endDate = null;

		// Cancelling a single occurrence needs both exception times, a row that is not a child,
		// and method CANCEL. It writes RECURRENCE-ID, takes its times from the exception fields,
		// writes SEQUENCE 1 and omits the RRULE.
		boolean bIsOcurrenceCancel=!StoopidHelpers.isNullOrEmpty(ExceptionStartTime) && !StoopidHelpers.isNullOrEmpty(ExceptionEndTime) && RecurrenceParent==null && Method.equalsIgnoreCase("CANCEL");
		
		// Cancellation of a single occurrence uses the exception times
		if (bIsOcurrenceCancel)
		{
			String exceptionID=ExchangeDateFormats.convertToASExchangeDate(ExceptionStartTime).replace("Z","");
			sb.append("RECURRENCE-ID:"+exceptionID+"\r\n");
			stDate=ExchangeDateFormats.convertToASExchangeDate(this.ExceptionStartTime).replace("Z","");
			endDate=ExchangeDateFormats.convertToASExchangeDate(this.ExceptionEndTime).replace("Z", "");
		}
		else
		{
			if (!StoopidHelpers.isNullOrEmpty(ExceptionStartTime))
			{
				String exceptionID=ExchangeDateFormats.convertToASExchangeDate(ExceptionStartTime).replace("Z","");
				sb.append("RECURRENCE-ID:"+exceptionID+"\r\n");
			}
			
			if (!this.IsAllDay)
			{
				if (!IsRecurrence && StoopidHelpers.isNullOrEmpty(ParentIDIfException))
				{
					stDate=ExchangeDateFormats.convertToASExchangeDateZulu(this.StartDateTime, true);
					endDate=ExchangeDateFormats.convertToASExchangeDateZulu(this.EndDateTime, true);
				}
				else
				{
					// Local times without the trailing Z, read against the TZID parameter set
					// above.
					stDate=ExchangeDateFormats.convertToASExchangeDate(this.StartDateTime).replace("Z","");
					endDate=ExchangeDateFormats.convertToASExchangeDate(this.EndDateTime).replace("Z","");
				}
			}
			else
			{
				stDate=ExchangeDateFormats.convertToASExchangeDateZulu(this.StartDateTime, true);
				endDate=ExchangeDateFormats.convertToASExchangeDateZulu(this.EndDateTime, true);
			}
		}
			
		
		sb.append("DTSTART"+tzidStr+":"+stDate+"\r\n");
		sb.append("DTEND"+tzidStr+":"+endDate+"\r\n");
		
		
		// Only proposals from generateProposal pass OrgStart. They report the original times as
		// extra properties, and the ORGANIZER block below is skipped for them.
		if (OrgStart!=null)
		{
			String stOrgDate=null;
			String stOrgEndDate=null;
			
			if (!this.IsAllDay)
			{
				if (IsRecurrence)
				{
					stOrgDate=ExchangeDateFormats.convertToASExchangeDate(OrgStart).replace("Z","");
					stOrgEndDate=ExchangeDateFormats.convertToASExchangeDate(OrgEnd).replace("Z", "");
				}
				else
				{
					stOrgDate=ExchangeDateFormats.convertToASExchangeDateZulu(OrgStart, true);
					stOrgEndDate=ExchangeDateFormats.convertToASExchangeDateZulu(OrgEnd, true);
				}				
			}
			else
			{
				stOrgDate=ExchangeDateFormats.convertToASExchangeDateZulu(OrgStart, true);
				stOrgEndDate=ExchangeDateFormats.convertToASExchangeDateZulu(OrgEnd, true);
			}
			
			sb.append("X-MS-OLK-ORIGINALSTART:"+stOrgDate+"\r\n");		
			sb.append("X-MS-OLK-ORIGINALEND:"+stOrgEndDate+"\r\n");
		}
		
		sb.append("DTSTAMP:"+ExchangeDateFormats.convertToASExchangeDateZulu(new Date(), true)+"\r\n");
		
		// A REPLY names the first address parsed from Organizers; every other method names sender.
		// With a forwarder, a SENT-BY parameter and a sender property are added.
		if (OrgStart==null && sender!=null && sender.length()>0)
		{
			String fwd=":";
			if (!StoopidHelpers.isNullOrEmpty(forwarder))
			{				
				fwd=";SENT-BY=\"MAILTO:"+forwarder+"\":";
			}			
			
			if (Method.equalsIgnoreCase("REPLY"))
			{
				ArrayList<Addressee> adds=Addressee.ParseAddresses(Organizers);
				if (adds!=null && adds.size()>0)
				{
					Addressee ad=adds.get(0);
					sb.append("ORGANIZER"+fwd+"mailto:"+ad.Email+"\r\n");
				}
			}
			else
			{
				sb.append("ORGANIZER"+fwd+"mailto:"+sender+"\r\n");
			}
			
			if (!StoopidHelpers.isNullOrEmpty(forwarder))
			{
				sb.append("X-MS-OLK-SENDER:MAILTO:"+forwarder+"\r\n");
			}
		}
		
		// The UID written is EventChangeKey, not the UID field.
		sb.append("UID:"+EventChangeKey+"\r\n");
		
		if (Method.equalsIgnoreCase("REPLY"))
		{
			String ReplyAction="ACCEPTED";
			// Response code 10 gives DECLINED, 11 gives TENTATIVE, and any other value gives
			// ACCEPTED.
			if (iResponse==10)
				ReplyAction="DECLINED";
			else if (iResponse==11)
				ReplyAction="TENTATIVE";

			sb.append("ATTENDEE;PARTSTAT="+ReplyAction+":MAILTO:"+sender+"\r\n");
			
			if (!StoopidHelpers.isNullOrEmpty(Response))
			{
				sb.append("COMMENT:"+Response+"\r\n");
			}
		}
		else
		{
			
			// Each list is split into attendees with its role. Every attendee line asks for an
			// RSVP and adds CN only when a name is present.
			ArrayList<ASAttendee> resources=ASRequestSync.makeAttendeeArray(Resources, Event.ATTENDEE_RESOURCE);
			ArrayList<ASAttendee> requireds=ASRequestSync.makeAttendeeArray(Attendees, Event.ATTENDEE_REQUIRED);
			ArrayList<ASAttendee> optionals=ASRequestSync.makeAttendeeArray(Optionals, Event.ATTENDEE_OPTIONAL);
	
			if (requireds!=null && requireds.size()>0)
			{
				for (int i=0;i<requireds.size();i++)
				{
					String CN="";
					ASAttendee asatt=requireds.get(i);
					if (asatt.Name!=null && asatt.Name.length()>0)
					{
						CN=";CN=\""+asatt.Name+"\"";
					}
					sb.append("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE"+CN+":MAILTO:"+asatt.Email+"\r\n");
				}
			}
	
			if (optionals!=null && optionals.size()>0)
			{
				for (int i=0;i<optionals.size();i++)
				{
					String CN="";
					ASAttendee asatt=optionals.get(i);
					if (asatt.Name!=null && asatt.Name.length()>0)
					{
						CN=";CN=\""+asatt.Name+"\"";
					}
					sb.append("ATTENDEE;ROLE=OPT-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE"+CN+":MAILTO:"+asatt.Email+"\r\n");
				}
			}
	
			if (resources!=null && resources.size()>0)
			{
				for (int i=0;i<resources.size();i++)
				{
					String CN="";
					ASAttendee asatt=resources.get(i);
					if (asatt.Name!=null && asatt.Name.length()>0)
					{
						CN=";CN=\""+asatt.Name+"\"";
					}
					sb.append("ATTENDEE;CUTYPE=RESOURCE;ROLE=NON-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE"+CN+":MAILTO:"+asatt.Email+"\r\n");
				}
			}			
		}
		
		switch (Privacy)
		{
			case EVT_PRIVACY_PRIVATE:
				sb.append("CLASS:PRIVATE\r\n");
				break;
		
			case EVT_PRIVACY_CONFIDENTIAL:
				sb.append("CLASS:CONFIDENTIAL\r\n");
				break;
		
			case EVT_PRIVACY_NORMAL:
			case EVT_PRIVACY_PERSONAL:
			default:
				sb.append("CLASS:PUBLIC\r\n");
				break;
		}
		
		switch (FBStatus)
		{
			case EVT_FBSTATUS_BUSY:
			default:
				sb.append("X-MICROSOFT-CDO-BUSYSTATUS:BUSY\r\n");
				sb.append("X-MICROSOFT-CDO-INTENDEDSTATUS:BUSY\r\n");
				break;
		
		
				
			case EVT_FBSTATUS_FREE:
				sb.append("X-MICROSOFT-CDO-BUSYSTATUS:FREE\r\n");
				sb.append("X-MICROSOFT-CDO-INTENDEDSTATUS:FREE\r\n");
				break;

			case EVT_FBSTATUS_TENTATIVE:
				sb.append("X-MICROSOFT-CDO-BUSYSTATUS:TENTATIVE\r\n");
				sb.append("X-MICROSOFT-CDO-INTENDEDSTATUS:TENTATIVE\r\n");
				break;

			case EVT_FBSTATUS_OOF:
				sb.append("X-MICROSOFT-CDO-BUSYSTATUS:OOF\r\n");
				sb.append("X-MICROSOFT-CDO-INTENDEDSTATUS:OOF\r\n");
				break;
		}
		
		if (IsRecurrence && !bIsOcurrenceCancel)
		{
			this.addRecurrenceRules(sb);
		}
		
		sb.append("CREATED:"+ExchangeDateFormats.convertToASExchangeDateZulu(new Date(), true)+"\r\n");
		sb.append("SUMMARY:"+Subject+"\r\n");

		// Newlines, commas and semicolons are backslash-escaped as iCalendar text values require,
		// so the invitation body fits on one property line.
		String sBody=this.getInvitationBody().replace("\n","\\n").replace(",","\\,").replace(";","\\;");
		
		if (OrgStart!=null)
		{
			// Proposals put a "new time proposed" note and the proposed timing ahead of the body.
			sBody=MainApp.Instance.getString(R.string.new_time_proposed_)+"\\n"+getWidgetTimingString(IsAllDay, StartDateTime, EndDateTime)+"\\n\\n"+sBody;
		}
		
		if (sBody.length()>0)
		{				
			sb.append("DESCRIPTION:"+sBody+"\r\n");
		}
		
		if (OrgStart!=null)
		{
			sb.append("LAST-MODIFIED:"+ExchangeDateFormats.convertToASExchangeDateZulu(new Date(), true)+"\r\n");
		}
		
		if (Location!=null)
		{
			sb.append("LOCATION:"+Location+"\r\n");
		}
		
		if (bIsOcurrenceCancel)
		{
			sb.append("SEQUENCE:"+1+"\r\n");
		}
		else
		{
			sb.append("SEQUENCE:"+0+"\r\n");
		}
		
		if (Method.equals("CANCEL"))
		{
			sb.append("STATUS:CANCELLED\r\n");
		}
		else if (OrgStart!=null || IsRecurrence)
		{
			sb.append("STATUS:CONFIRMED\r\n");
		}
		
		sb.append("TRANSP:OPAQUE\r\n");
		
		if (IsAllDay)
		{
			sb.append("X-MICROSOFT-CDO-ALLDAYEVENT:TRUE\r\n");
		}
		
		// Alarm trigger in minutes before the start, from getReminderOffset: a 10:00 start with a
		// 9:45 reminder gives "-PT15M". A reminder after the start gives a negative offset, which
		// skips the alarm. END:VEVENT is written on both branches.
		if (ReminderType==EVT_REMINDER_ON && getReminderOffset()>=0)
		{
			sb.append("BEGIN:VALARM\r\n");
			sb.append("ACTION:DISPLAY\r\n");
			sb.append("DESCRIPTION:REMINDER\r\n");

			sb.append("TRIGGER;RELATED=START:-PT"+getReminderOffset()+"M\r\n");
			sb.append("END:VALARM\r\n");
			sb.append("END:VEVENT\r\n");
		}
		else
		{
			sb.append("END:VEVENT\r\n");
		}
		
		sb.append("END:VCALENDAR\r\n");
		
		
		return(sb.toString());
	}

	/**
	 * Loads the VTIMEZONE for the device zone ID from the classpath file
	 * "zoneinfo-outlook/<id>.ics", or else from an ical4j registry with that prefix, and stores
	 * its TZID in tzName. Every RDATE line is then stripped. Any error returns an empty string,
	 * and tzName may stay null, in which case getiCal writes no TZID.
	 */
	private Object getTZBlock(StringWrapper tzName)
	{
        String stz;

		try 
		{			       
	 		ClassLoader cl=Thread.currentThread().getContextClassLoader();
	 		URL resource = cl.getResource("zoneinfo-outlook/"+TimeZone.getDefault().getID()+".ics");
	 		if (resource!=null)
	 		{
	        	CalendarBuilder builder = new CalendarBuilder();
	        	net.fortuna.ical4j.model.Calendar calendar = builder.build(resource.openStream());
	            VTimeZone vTimeZone= (VTimeZone)calendar.getComponent("VTIMEZONE");
	            stz=vTimeZone.toString();
	            tzName.Value=vTimeZone.getTimeZoneId().getValue();
	 		}
	 		else
	 		{
	 			TimeZoneRegistry registry = new TimeZoneRegistryImpl("zoneinfo-outlook/");
	 			net.fortuna.ical4j.model.TimeZone timezone = registry.getTimeZone(TimeZone.getDefault().getID());
	 			VTimeZone tz = timezone.getVTimeZone();
		        stz=tz.toString();
		        tzName.Value=tz.getTimeZoneId().getValue();
	 		}
        
            // Strip RDATE lines from the timezone block
            int iRDATE=0;
            do
			{
				iRDATE=stz.indexOf("RDATE");
				if (iRDATE>=0)
				{
                    // Each cut runs from "RDATE" to just past the following CR LF pair (crlf + 2),
                    // so RDATE lines must end with CR LF.
                    int crlf = stz.indexOf("\r", iRDATE);

                    String stmp=stz.substring(0, iRDATE);
                    String send=stz.substring(crlf+2);
                    stz=stmp+send;
				}
			}
			while (iRDATE>=0);

		        return stz;
		} catch (Exception e) {
			stz="";
		}
		return stz;
	}

	private void addRecurrenceRules(StringBuilder sb) 
	{
		sb.append(getRecurrenceRules());
	}

	/**
	 * Builds one RRULE line for RecType. COUNT is used when RecOccurrences is positive; otherwise
	 * UNTIL is added only if it is still in the future. Other types give an empty string. The
	 * result goes both into getiCal output and, after stripping "RRULE:", into the cached ical4j
	 * Recur.
	 */
	private String getRecurrenceRules() 
	{
		StringBuilder sb=new StringBuilder();
		Date now=new Date();

		switch (this.RecType)
		{
			case 0: // daily
		        sb.append("RRULE:FREQ=DAILY");
		        if (RecInterval>=1)
		        {
		            sb.append(";INTERVAL="+RecInterval);
		        }
		        
		        if (RecOccurrences>0)
		        {
		            sb.append(";COUNT="+RecOccurrences);
		        }
		        else
		        {
		            // No occurrence count specified
		            if (RecUntil!=null && RecUntil.getTime()>now.getTime())
		                sb.append(";UNTIL="+ExchangeDateFormats.convertToASExchangeDateZulu(RecUntil, true)+";");
		        }
		        
		        sb.append("\r\n");
		        break;
		        
			case 1: // weekly
		        sb.append("RRULE:FREQ=WEEKLY");
		        if (RecInterval>=1)
		        {
		            sb.append(";INTERVAL="+RecInterval);
		        }
		        
		        if (RecOccurrences>0)
		        {
		            sb.append(";COUNT="+RecOccurrences);
		        }
		        else
		        {
		            // No occurrence count specified
		            if (RecUntil!=null && RecUntil.getTime()>now.getTime())
		                sb.append(";UNTIL="+ExchangeDateFormats.convertToASExchangeDateZulu(RecUntil, true));
		        }
		        
		        if (RecDayOfWeek>0)
		        {
		        	sb.append(";BYDAY="+getWeekDaysVCal(RecDayOfWeek));
		        }
		        
		        sb.append("\r\n");
		        break;
		        
			case 2: // monthly
		        sb.append("RRULE:FREQ=MONTHLY");
		        if (RecInterval>=1)
		        {
		            sb.append(";INTERVAL="+RecInterval);
		        }
		        
		        if (RecOccurrences>0)
		        {
		            sb.append(";COUNT="+RecOccurrences);
		        }
		        else
		        {
		            // No occurrence count specified
		            if (RecUntil!=null && RecUntil.getTime()>now.getTime())
		                sb.append(";UNTIL="+ExchangeDateFormats.convertToASExchangeDateZulu(RecUntil, true));
		        }
		        
		        if (RecDayOfMonth>0)
		        {
		        	sb.append(";BYMONTHDAY="+RecDayOfMonth);
		        }
		        
		        sb.append("\r\n");
		        break;
		        
			case 3: // monthly, nth weekday
		        sb.append("RRULE:FREQ=MONTHLY");
		        if (RecInterval>=1)
		        {
		            sb.append(";INTERVAL="+RecInterval);
		        }
		        
		        if (RecOccurrences>0)
		        {
		            sb.append(";COUNT="+RecOccurrences);
		        }
		        else
		        {
		            // No occurrence count specified
		            if (RecUntil!=null && RecUntil.getTime()>now.getTime())
		                sb.append(";UNTIL="+ExchangeDateFormats.convertToASExchangeDateZulu(RecUntil, true));
		        }
		        
		        if (RecDayOfWeek>0 && RecWeekOfMonth>0)
		        {
		        	sb.append(";BYSETPOS="+getWeekOffset(RecWeekOfMonth)+";BYDAY="+getWeekDaysVCal(RecDayOfWeek));
		        }
		        
		        sb.append("\r\n");
		        break;		        

			case 5: // yearly
		        sb.append("RRULE:FREQ=YEARLY");
		        if (RecInterval>=1)
		        {
		            sb.append(";INTERVAL="+RecInterval);
		        }
		        
		        if (RecOccurrences>0)
		        {
		            sb.append(";COUNT="+RecOccurrences);
		        }
		        else
		        {
		            // No occurrence count specified
		            if (RecUntil!=null && RecUntil.getTime()>now.getTime())
		                sb.append(";UNTIL="+ExchangeDateFormats.convertToASExchangeDateZulu(RecUntil, true));
		        }
		        
		        if (RecDayOfMonth>0)
		        {
		        	sb.append(";BYMONTHDAY="+RecDayOfMonth);
		        }
		        
		        if (RecMonthOfYear>0)
		        {
		        	sb.append(";BYMONTH="+RecMonthOfYear);		        	
		        }
		        
		        sb.append("\r\n");
				break;
			
			case 6: // yearly, nth weekday
		        sb.append("RRULE:FREQ=YEARLY");
		        if (RecInterval>=1)
		        {
		            sb.append(";INTERVAL="+RecInterval);
		        }
		        
		        if (RecOccurrences>0)
		        {
		            sb.append(";COUNT="+RecOccurrences);
		        }
		        else
		        {
		            // No occurrence count specified
		            if (RecUntil!=null && RecUntil.getTime()>now.getTime())
		                sb.append(";UNTIL="+ExchangeDateFormats.convertToASExchangeDateZulu(RecUntil, true));
		        }
		        
		        if (RecDayOfWeek>0 && RecWeekOfMonth>0)
		        {
		        	sb.append(";BYSETPOS="+getWeekOffset(RecWeekOfMonth)+";BYDAY="+getWeekDaysVCal(RecDayOfWeek));
		        }
		        
		        if (RecMonthOfYear>0)
		        {
		        	sb.append(";BYMONTH="+RecMonthOfYear);
		        }		        

		        
		        sb.append("\r\n");
		        break;		        
		}
		return sb.toString();
	}

	/**
	 * Values above 4 become "-1", meaning the last week; 1 to 4 pass through unchanged.
	 */
	private String getWeekOffset(int WOM)
	{
		return(WOM>4?"-1":""+WOM);
	}
	private static String[] wkdays={"SU","MO","TU","WE","TH","FR","SA"};

	/**
	 * Converts the Sunday-first weekday mask to iCalendar day codes: 10 gives "MO,WE".
	 */
	private String getWeekDaysVCal(int DOW) 
	{
		String srec="";
		for (int i=0;i<7;i++)
		{
			int maskval=(int)Math.pow(2,i);
			if ((DOW & maskval)==maskval)
			{
				if (srec.length()>0)
				{
					srec+=",";
				}
				srec+=wkdays[i];
			}
		}
		return srec;
	}

	/**
	 * Whole minutes between reminder and start, truncated; -1 when either date is missing.
	 */
	private int getReminderOffset() 
	{
		return(this.StartDateTime == null || this.ReminderAt == null ? -1:(int)((StartDateTime.getTime()-ReminderAt.getTime())/60000));
	}

	/**
	 * Events from today's date for nDays days.
	 */
	public static ArrayList<Event> getHomeAppts(SQLiteDatabase db,int nDays) 
	{
		return getEvents(db,StoopidHelpers.getTodayDateOnly(),nDays);
	}

	/**
	 * Same as the two-argument form; the account parameters are ignored.
	 */
	public static ArrayList<Event> getHomeAppts(SQLiteDatabase db, AccountParameters ap,int nDays) 
	{
		return getEvents(db,StoopidHelpers.getTodayDateOnly(),nDays);
	}

	public void Log() 
	{
		CallLogger.Log(	"Event :"+this.Subject);
		CallLogger.Log(	"Starts :"+this.StartDateTime.toLocaleString());
		CallLogger.Log(	"Ends :"+this.EndDateTime.toLocaleString());
		CallLogger.Log(	"Status :"+this.Status);
		CallLogger.Log(	"Operation:"+this.Operation);
	}

	/**
	 * Dismisses ON or ACTIVE reminders set after the event ends, or more than 24 hours in the
	 * past. It always returns null.
	 */
	public static ArrayList<Event> suppressRottenAppointments(SQLiteDatabase db)
	{
		try
		{
			Event evt=new Event();			
			String error="";
	
			long cutOff=Calendar.getInstance().getTimeInMillis()-(24*60*60*1000); 
			String qry="update "+evt.getTableName()+" set ReminderStatus="+Event.EVT_REMINDER_DISMISSED
							+" where ReminderStatus in ("+Event.EVT_REMINDER_ACTIVE+","+Event.EVT_REMINDER_ON+") and ReminderAt>EndDateTime";		
			evt.doQuery(db,qry,error);
	
			qry="update "+evt.getTableName()+" set ReminderStatus="+Event.EVT_REMINDER_DISMISSED
					+" where ReminderStatus in ("+Event.EVT_REMINDER_ACTIVE+","+Event.EVT_REMINDER_ON+") and ReminderAt<"+cutOff;
			
			evt.doQuery(db,qry,error);
		}
		catch (Exception e)
		{
		}
		
		return(null);
	}

	/**
	 * True once the end has passed, and also when the end is missing, because the exception path
	 * returns true.
	 */
	public boolean IsEndPast() 
	{
		try
		{
			return(Calendar.getInstance().getTimeInMillis()>EndDateTime.getTime());
		}
		catch (Exception e)
		{
			
		}
		return(true);
	}

	/**
	 * Plain-text summary with labelled lines for each non-empty field, followed by the body after
	 * two blank lines.
	 */
	public String getEventBody()
	{
		StringBuilder sb=new StringBuilder();		
			
		sb.append("-----------------------------------------\n");

		if (!StoopidHelpers.isNullOrEmpty(Subject))
		{
			sb.append("Subject: "+Subject+"\n");
		}
		if (!StoopidHelpers.isNullOrEmpty(Organizers))
		{
			sb.append("Organizer: "+Organizers+"\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(Attendees))
		{
			sb.append("Required: "+Attendees+"\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(Optionals))
		{
			sb.append("Optional: "+Optionals+"\n");
		}
		
		if (!StoopidHelpers.isNullOrEmpty(Resources))
		{
			sb.append("Resources: "+Resources+"\n");
		}

		String stime=getTimingString();
		if (!StoopidHelpers.isNullOrEmpty(stime))
		{
			sb.append("When : "+stime+"\n");
		}

		if (!StoopidHelpers.isNullOrEmpty(Location))
		{
			sb.append("Where : "+Location+"\n");
		}

		if (!StoopidHelpers.isNullOrEmpty(Body))
		{
			sb.append("\n\n"+Body);
		}
			
		return(sb.toString());
	}

	/**
	 * Clears the in-memory list and deletes the Category link rows for the given object ID. The
	 * caller must save for CatIDs to be stored empty.
	 */
	public void clearCategories(String ObjectID, SQLiteDatabase sdb) 
	{
		this.CatIDs=null;
		Category cat=new Category();
		String error="";
		cat.deleteWhere(sdb, "ObjectID=?", new String[]{ObjectID}, error);
	}

	/**
	 * Registers the name through CategoryManager and appends ",id,". Two additions give a string
	 * such as ",3,,7,". A null id adds nothing.
	 */
	public void addCategory(String sstring) 
	{
		Integer ci=CategoryManager.addCategory(sstring);
		if (ci!=null)
		{
			if (CatIDs==null)
			{
				CatIDs="";
			}
			CatIDs+=","+ci.toString()+",";
		}
		
	}

	/**
	 * After a successful write, rebuilds the Category link rows: it deletes all rows for this
	 * EventID, then saves one row for each numeric entry in CatIDs. Entries that fail to parse are
	 * skipped silently. Returns the base save result.
	 */
	@Override
	public boolean save(SQLiteDatabase db, String error) 
	{
		boolean bSaved=super.save(db, error);
		
		if (bSaved)
		{
			Category cat=new Category();
			cat.deleteWhere(db,"ObjectID=?",new String[]{this.EventID},error);
			
			if (!StoopidHelpers.isNullOrEmpty(CatIDs))
			{
				String[] strs = CatIDs.split(",");
				for (int i=0;strs!=null && i<strs.length;i++)
				{
					if (!StoopidHelpers.isNullOrEmpty(strs[i]))
					{
						try
						{
							Category cat1=new Category();
							cat1.CatID=Integer.parseInt(strs[i]);
							cat1.ObjectID=EventID;
							cat1.ObjectType="1";
							cat1.save(db,error);
						}
						catch (Exception e)
						{
						}
					}
				}
					
			}
		}
		
		return bSaved;
	}

	/**
	 * Uses the first non-empty entry in CatIDs: ",3,,7," splits into "", "3", "", "7", so category
	 * 3 supplies the gradient. An unknown category or a parse error gives null.
	 */
	public Drawable getCategoryGradient() 
	{
		Drawable drawable=null;
		if (mCachedGradient!=null)
		{
			drawable=mCachedGradient;
		}
		else if (this.CatIDs!=null)
		{
			try
			{
				String[] scats = CatIDs.split(",");
				if (scats!=null && scats.length>0)
				{
					int i=0;
					for (;i<scats.length;i++)
					{
						if (!StoopidHelpers.isNullOrEmpty(scats[i]))
						{
							break;
						}
					}
					
					if (i<scats.length)
					{
						CategoryInfo ci=CategoryManager.getCategory(Integer.parseInt(scats[i]));
						if (ci!=null)
						{
							drawable=ci.getGradient();
						}
					}
				}
			}
			catch (Exception e)
			{				
			}		
		}

		return(drawable);
	}

	/**
	 * Same first-entry rule as getCategoryGradient, returning that category's color or null.
	 */
	public Integer getCategoryColor() 
	{
		Integer integer=null;

		if (this.CatIDs!=null)
		{
			try
			{
				String[] scats = CatIDs.split(",");
				if (scats!=null && scats.length>0)
				{
					int i=0;
					for (;i<scats.length;i++)
					{
						if (!StoopidHelpers.isNullOrEmpty(scats[i]))
						{
							break;
						}
					}
					
					if (i<scats.length)
					{
						CategoryInfo ci=CategoryManager.getCategory(Integer.parseInt(scats[i]));
						if (ci!=null)
						{
							integer=new Integer(ci.CatColor);
						}
					}
				}
			}
			catch (Exception e)
			{				
			}		
		}

		return(integer);
	}

	public boolean isCancelled() 
	{
		return(MeetingStatus!=null && (MeetingStatus.equals(AS_MEETING_STATUS_CANCELLED_RECVD)||MeetingStatus.equals(AS_MEETING_STATUS_CANCELLED)));
	}

	/**
	 * An all-day start with an hour above 0 moves to its own midnight. An end with an hour above 1
	 * moves to the next midnight, so ends at 00:xx or 01:xx are left as they are.
	 */
	public void fixupAllDayTimes()
	{
		if (IsAllDay)
		{
			Calendar cal=Calendar.getInstance();
			
			cal.setTime(StartDateTime);
			if (cal.get(Calendar.HOUR_OF_DAY)>0)
			{
				this.StartDateTime=new Date(StoopidHelpers.getMorningTime(StartDateTime.getTime()));
			}

			cal.setTime(EndDateTime);
			if (cal.get(Calendar.HOUR_OF_DAY)>1)
			{
				this.EndDateTime=new Date(StoopidHelpers.getNextDayMorningTime(EndDateTime.getTime()));
			}			
		}
	}

	/**
	 * The condition "1=1" means everything, so every blob of type 2 is dropped. Otherwise the
	 * blobs of matching rows are deleted before the rows, while their EventIDs can still be read.
	 */
	public boolean deleteWhere(SQLiteDatabase db, String where, String error) 
	{
		if (where.equals("1=1"))
		{
			BlobDBHelper.deleteBlobsForType(2);
		}
		else
		{
			deleteBlobsForCondition(where,null);
		}			
		
		return super.deleteWhere(db, where, error);
	}

	/**
	 * Loads only _id and EventID for rows matching the condition, always through the application
	 * database, and deletes the blobs of those IDs in one call.
	 */
	public static void deleteBlobsForCondition(String cond, String[] condargs) 
	{
		SQLiteDatabase db=BaseServiceProvider.getAppDatabase();
		Event cnt=new Event();
		ArrayList<DBBase> dbs = cnt.loadWhere(db, false, new String[]{"_id","EventID"}, cond, condargs, null, null, null, null, null);
		if (dbs!=null && dbs.size()!=0)
		{
			ArrayList<String> strIDs=new ArrayList<String>();
			for (int i=0;i<dbs.size();i++)
			{
				Event mm=(Event)dbs.get(i);
				if (mm.writeToBlob())
				{
					strIDs.add(mm.EventID);
				}
			}
			
			BlobDBHelper.deleteBlobs(strIDs);
		}
	}

	/**
	 * Localized description chosen by RecType. Daily rules with a weekday mask list only the days.
	 * Monthly and yearly forms take the day and month from StartDateTime. Non-recurring rows and
	 * other types give an empty string.
	 */
	public String getRecurrenceDescription()
	{
		String srec="";

		if (!IsRecurrence)
		{
			srec="";
		}
		else
    	{
    		switch (this.RecType)
    		{
    			case 0: // daily
    			{
    				if (RecDayOfWeek>0)
    				{
    					srec=getWeekDayList(this.RecDayOfWeek);				
    				}
    				else
					{    				
						srec+=String.format(MainApp.Instance.getString(R.string.every_d_days),RecInterval);
					}
    				break;
    			}
    			
    			case 1: // weekly
    			{
    				if (RecDayOfWeek>0)
    				{
    					String sdays=getWeekDayList(this.RecDayOfWeek);
    					srec+=String.format(MainApp.Instance.getString(R.string.weekly_on_s_),RecInterval,sdays);
    				}
    				break;
    			}

    			case 2: // monthly
    				srec+=String.format(MainApp.Instance.getString(R.string.monthly_every_s_months_on_s),RecInterval,StoopidHelpers.formatNumberSuffix(StartDateTime.getDate()));
    				break;
    				
    			case 3: // monthly, nth weekday
    				if (this.RecDayOfWeek>0)
    				{
    					String sdays=getWeekDayList(this.RecDayOfWeek);
    					srec+=String.format(MainApp.Instance.getString(R.string.monthly_s_s_of_every_d_month_s_),StoopidHelpers.formatNumberSuffix(RecWeekOfMonth),sdays,RecInterval);
    				}
    				break;
    				
    			case 5:
    				srec+=String.format(MainApp.Instance.getString(R.string.yearly_on_s_s),StoopidHelpers.formatNumberSuffix(StartDateTime.getDate()),DateUtils.getMonthString(StartDateTime.getMonth(), DateUtils.LENGTH_SHORT));
    				break;
    	    		
    			case 6:
    				srec+=String.format(MainApp.Instance.getString(R.string.every_d_year_on_s_s),this.RecInterval,StoopidHelpers.formatNumberSuffix(StartDateTime.getDate()),DateUtils.getMonthString(StartDateTime.getMonth(), DateUtils.LENGTH_SHORT));
    				break;
    	            		
    		}    		
    	}
		
		return srec;
	}
	
	/**
	 * Bit i of the mask maps to DateUtils weekday i+1, with Sunday as 1: a mask of 10 gives the
	 * short names for Monday and Wednesday, joined by ", ".
	 */
	public static String getWeekDayList(int DOW)
	{
		String srec="";
		
		for (int i=0;i<7;i++)
		{
			int maskval=(int)Math.pow(2,i);
			if ((DOW & maskval)==maskval)
			{
				if (srec.length()>0)
				{
					srec+=", ";
				}

				srec+=DateUtils.getDayOfWeekString(i+1, DateUtils.LENGTH_SHORT);
			}
		}		
		
		return srec;
	}

	/**
	 * Seven flags, Sunday first, taken from the argument rather than from RecDayOfWeek.
	 */
	public boolean[] getRecDaySelections(int DOW) 
	{
		boolean[] bsel=new boolean[7];
		
		for (int i=0;i<7;i++)
		{
			int maskval=(int)Math.pow(2,i);
			bsel[i]=(DOW & maskval)==maskval;
		}		
		
		return bsel;
	}

	/**
	 * A COUNTER message addressed to the organizers, carrying the original times through getiCal's
	 * OrgStart path.
	 */
	public String generateProposal(Date orgStart, Date orgEnd) 
	{
		return(this.getiCal(null,this.Organizers,"COUNTER",orgStart,orgEnd,0,null));
	}

	/**
	 * Case-insensitive match of the status text; unknown text maps to busy. A null argument throws
	 * NullPointerException.
	 */
	public static int getFBCode(String stringProperty)
	{
		int i=EVT_FBSTATUS_BUSY;
		
		if (stringProperty.equalsIgnoreCase("Free"))
		{
			i=EVT_FBSTATUS_FREE;
		}
		else if (stringProperty.equalsIgnoreCase("Tentative"))
		{
			i=EVT_FBSTATUS_TENTATIVE;
		}
		else if (stringProperty.equalsIgnoreCase("Busy"))
		{
			return i;
		}
		else if (stringProperty.equalsIgnoreCase("OOF"))
		{
			i=EVT_FBSTATUS_OOF;
		}
		
		return i;
	}

	/**
	 * The projection map with the Body entry removed from the map that getProjectionMap returned.
	 */
	public HashMap<String, String> getColumnNamesExt()
	{
		HashMap<String, String> map = this.getProjectionMap();
		map.remove("Body");
		return map;
	}

	/**
	 * Duration text built from whole minutes. 1590 minutes gives "P1DT2H30M", 45 minutes gives
	 * "PT45M", exactly 2 days gives "P2D", and zero gives "P".
	 */
	public String getDuration2445() 
	{
		String s="P";
		
		long diffMinTotal=(EndDateTime.getTime()-StartDateTime.getTime())/60000;
		
		long diffMin=diffMinTotal%60;
		long diffDays=(long)(diffMinTotal/(60*24));
		long diffHrs=(long)(diffMinTotal/60)%24;
		
		if (diffDays>0)
		{
			s+=diffDays+"D";
		}
		
		if (diffHrs>0)
		{
			s+="T"+diffHrs+"H";
			
			if (diffMin>0)
			{
				s+=diffMin+"M";
			}
		}
		else if (diffMin>0)
		{
			s+="T"+diffMin+"M";
		}
		
		return s;
	}

    /**
     * Returns null for a null or empty array. Arrays that pass isOutLookID are turned into hex by
     * getOutlookID; the rest go to getVCalID to extract an embedded text id.
     */
    public static String makeEventGUID(byte[] buffid)
    {
		if (buffid==null || buffid.length==0)
		{
			return null;
		}

		String guid=null;
		
		if (isOutLookID(buffid))
		{
        	// Outlook IDs are returned in hex form
        	guid=getOutlookID(buffid);
		}
		else
		{
			guid=getVCalID(buffid);
		}

		return(guid);
    }
    

    /**
     * A 32-character uid becomes UID_PREFIX, then each character's byte in hex, then "00"; for
     * ASCII each byte gives two digits, so 'A' becomes "41". Other lengths are returned unchanged,
     * and a null uid returns null through the exception path.
     */
    public static String getVCalGlobalID(String uid)
	{
    	    try
    		{
    			if (uid.length()==32)
    			{
    				StringBuilder bldr=new StringBuilder();
    				bldr.append(UID_PREFIX);
    				byte[] buff=uid.getBytes();
					for (byte b:buff)
					{
    					bldr.append(Integer.toHexString(b));							
					}
    				bldr.append("00");
    				
    				uid=bldr.toString();
    			}
    		}
    		catch (Exception e)
    		{
    			uid=null;
    		}

    		return(uid);
	}

	/**
	 * Fixed hex header that getVCalGlobalID places in front of the encoded uid.
	 */
	private static final String UID_PREFIX="040000008200E00074C5B7101A82E00800000000000000000000000000000000000000002D0000007643616C2D55696401000000";
    
    /**
     * Parses hex pairs into bytes, so "0A1B" becomes {0x0A, 0x1B}, then passes them to
     * makeEventGUID. Odd lengths or non-hex characters are logged and return null.
     */
    public static String convertGuidToUID(String guid)
	{
    	String s=null;
    	
    	try
    	{
    		byte[] buffid = new byte[guid.length()/2];
    		int i;
    		for (i=0;i<guid.length();i+=2)
    		{
    			String str=""+guid.charAt(i)+guid.charAt(i+1);
    			buffid[i/2]=(byte)Integer.parseInt(str, 16);
    		}			
    		s=makeEventGUID(buffid);
    	}
    	catch (Exception e)
    	{
    		CallLogger.Log("Exception parsing Event id from GUID :"+guid+" -"+e.getMessage());
    	}
    	return(s);
	}

    /**
     * The byte at offset 36 minus 13 gives the length of the text copied from offset 52 in the
     * default charset; a byte value of 20 copies 7 bytes, offsets 52 to 58. Any bounds or size
     * error returns null.
     */
    public static String getVCalID(byte[] buffid)
    {
		String s=null;

		try
		{
			byte sz=buffid[36];
			int realsz=sz-13;
			byte[] buff=new byte[realsz];
			copyBytes(buffid,buff,52,realsz);
			s=new String(buff);
		}
		catch (Exception e)
		{
		}
    	
		return s;
    }

    /**
     * Zeroes bytes 16 to 19 of the caller's array itself before converting it to hex.
     */
    private static String getOutlookID(byte[] buffid)
    {
    	buffid[16]=0;
    	buffid[17]=0;
    	buffid[18]=0;
    	buffid[19]=0;
		return(makeHex(buffid));
    }
    
    /**
     * Needs at least 53 bytes. Otherwise the answer is false and the bytes are read as text
     * through getVCalID. The 8 bytes at offset 40 are compared with "vCal-Uid", and anything else
     * counts as true. If that read fails, the length byte at 36 is range-checked instead.
     */
    private static boolean isOutLookID(byte[] buffid) 
    {
    	boolean bOutlook=false;

    	if (buffid.length>=53)
    	{
			try
			{
				byte[] buff=new byte[8];
				copyBytes(buffid,buff,8*5,8);
				String check=new String(buff);
				bOutlook=!check.equals("vCal-Uid");
			}
			catch (Exception e)
			{
				byte sz=buffid[36];
				if (sz>=13 && sz<=buffid.length-40)
				{
					bOutlook=true;
				}
			}    			
    	}

    	return(bOutlook);
	}

		/**
		 * Copies len bytes from src starting at offs into dest starting at 0, and returns len. It
		 * throws ArrayIndexOutOfBoundsException when either array is too short.
		 */
		private static int copyBytes(byte[] src, byte[] dest,int offs,int len)
		{
			for (int i=offs;i<offs+len;i++)
			{
				dest[i-offs]=src[i];
			}
			
			return(len);
		}
		
    /**
     * Two uppercase hex digits per byte. Negative bytes are shifted by 256, so -1 becomes 255 and
     * then "FF". Null or empty input returns null.
     */
    public static String makeHex(byte[] buffid)
	{
    	String s=null;
    	
		if (buffid!=null && buffid.length!=0)
		{
			StringBuffer sb = new StringBuffer();
			for (int i=0;i<buffid.length;i++)
			{
				byte b=buffid[i];
				int ib=b;
				if (b<0)
				{
					ib=b+128+128;
				}
				String s1=Integer.toHexString(ib);
				sb.append((s1.length()<2)?"0":"");
				sb.append(s1);
			}
			s=sb.toString().toUpperCase();
		}
		
    	return s;		
	}

	/**
	 * Candidates are recurring masters that are not fully expanded and have no LastExpansionTime,
	 * or one at or before stopDate. Masters without a time are kept only if their last child ends
	 * before stopDate; the rest only if their time is strictly before it. Returns null when none
	 * qualify or on error.
	 */
	public static ArrayList<Event> getUnexpandedEvents(SQLiteDatabase db,Date stopDate) 
	{
		ArrayList<Event> unfinished;
		try
		{
			Event cnt=new Event();
			String error=null;
			
			long now=Calendar.getInstance().getTimeInMillis();
			
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),"RecurrenceParent IS NULL AND IsFullyExpanded=0 AND IsRecurrence=1 AND (LastExpansionTime IS NULL OR LastExpansionTime<="+stopDate.getTime()+")",null,null,null,null,null,error);
			long done=Calendar.getInstance().getTimeInMillis();

			if (al!=null && al.size()!=0)
			{				
				CallLogger.Log("Total Expansion candidates : "+al.size()+" ("+(done-now)+"ms)");
				unfinished=new ArrayList<Event>();
				for (DBBase e:al)
				{
					Event evt=(Event)e;
					CallLogger.Log("Expansion candidate : "+evt.Subject);
					if (evt.LastExpansionTime==null || evt.LastExpansionTime.getTime()<=0)
					{
						Event lastChild=evt.getLastExpansion(db);
						if (lastChild!=null && lastChild.EndDateTime.getTime()<stopDate.getTime())
						{
							CallLogger.Log("Confirmed candidate : "+evt.Subject);
							unfinished.add(evt);
						}
					}
					else if (evt.LastExpansionTime.getTime()<stopDate.getTime())
					{						
							unfinished.add(evt);
					}
				}
			}
			else
			{
				unfinished=null;
			}
		}
		catch (Exception e)
		{
			unfinished=null;
		}
		
		return unfinished;
	}

	/**
	 * The child with the highest ExpansionSequenceNumber, loaded without body columns; null when
	 * there are no children or on error.
	 */
	private Event getLastExpansion(SQLiteDatabase db) 
	{
		Event event=null;
		try
		{
			Event cnt=new Event();
			String error=null;
			long now=Calendar.getInstance().getTimeInMillis();
			ArrayList<DBBase> al=cnt.loadWhere(db,false,getColumnNamesCompact(),"RecurrenceParent=?",new String[]{EventID},null,null,"ExpansionSequenceNumber DESC","1",error);
			event=(al!=null && al.size()!=0)?(Event)al.get(0):null;
		}
		catch (Exception e)
		{			
		}
		
		return event;
	}

	/**
	 * For each master whose last child ends before stopDate, resumes expansion from that child up
	 * to stopDate. Masters with no children are skipped.
	 */
	public static void expandEventsToDate(SQLiteDatabase db,	ArrayList<Event> recs, Date stopDate) 
	{
		for (DBBase e:recs)
		{
			Event evt=(Event)e;
			Event lastChild=evt.getLastExpansion(db);
			
			if (lastChild!=null && lastChild.EndDateTime.getTime()<stopDate.getTime())
			{
				expandEventFrom(db,evt,lastChild,stopDate);
			}
		}
	}

	/**
	 * Resumes with a cap of 500, count reset for old occurrences, no exceptions and stopDate as
	 * CutOff. It then saves the master so LastExpansionTime and IsFullyExpanded are stored.
	 */
	private static void expandEventFrom(SQLiteDatabase db, Event evt,Event lastChild, Date stopDate) 
	{
		CallLogger.Log("Expanding recurrences for event : "+evt.Subject+": till date :"+stopDate.toLocaleString());
		evt.expandRecurrences(db, null, 500, true, null, lastChild, stopDate);
		evt.save(db, null);
	}

	/**
	 * Minutes from reminder to start as a long. A missing date yields 0 rather than -1.
	 */
	public long getReminderMinutes() 
	{
		long l=0;
		
		try
		{
			l=((StartDateTime.getTime()-ReminderAt.getTime())/(60*1000));
		}
		catch (Exception e)
		{
		}
		
		return l;
	}

	public String generateCancellation() 
	{
		return null;
	}

	/**
	 * True as soon as any event that overlaps the calendar day of cal is all-day or crosses
	 * midnight, according to isShownAsSpanningEvent; false otherwise.
	 */
	public static boolean hasSpanningEventsOn(Calendar cal,ArrayList<Event> dayEvents) 
	{
		boolean bSpanning=false;
		
		if (dayEvents!=null)
		{
			long sttime=StoopidHelpers.getMorningTime(cal.getTimeInMillis());
			long entime=sttime+(24*60*60*1000);
			
			for (int i=0;i<dayEvents.size();i++)
			{
				Event evt=dayEvents.get(i);
				if (evt.StartDateTime.getTime()<entime && evt.EndDateTime.getTime()>sttime)
				{
					if (evt.isShownAsSpanningEvent(cal.getTime(),1))
					{
						return(true);
					}
				}
			}
		}
		
		return(bSpanning);
	}

	/**
	 * Bold timing followed by the subject, rendered as HTML. When data cannot be decrypted, the
	 * PIN-expired text replaces the subject, and an empty subject shows the no-title text.
	 */
	public Spanned getNotificationString(Context ctx) 
	{
		String time=getNotificationTimingString(IsAllDay, StartDateTime, EndDateTime);
		String sub=Subject;
		
		if (!PINManager.isAbleToDecryptData())
		{
			sub=ctx.getString(R.string.your_pin_has_expired);
		}
		
		if (sub==null || sub.trim().length()==0)
		{
			sub=ctx.getString(R.string._no_title_);
		}

		
		String line="<b>"+time+" </b>"+sub;
        return(Html.fromHtml(line));
	}

	/**
	 * A bold location label and value, or an empty Spanned when there is no location.
	 */
	public Spanned getNotificationLocationString(Context ctx) 
	{
		Spanned spanned=null;
		
		String sub=Location;
		
		if (sub==null || sub.trim().length()==0)
		{
			spanned=Html.fromHtml("");
		}		
		else
		{
			String line="<b>"+ctx.getResources().getString(R.string.location)+": </b>"+sub;
	        spanned=Html.fromHtml(line);
		}
		
        return(spanned);
	}
	

	/**
	 * The first i characters of the subject, or "--" when the subject is null.
	 */
	public String getShortName(int i) 
	{
		return(Subject==null?"--":Subject.substring(0, Math.min(i, Subject.length())));
	}

	/**
	 * "start ~ end: " using getDFMT_TIME for timed events; the all-day text carries no trailing
	 * colon.
	 */
	public static String getNotificationTimingString(boolean IsAllDay,Date StartDateTime,Date EndDateTime) 
	{
		String tm="";
		if (IsAllDay)
		{
			tm=""+MainApp.Instance.getString(R.string._all_day_);
		}
		else
		{
			if (StartDateTime!=null)
			{
				tm+=android.text.format.DateFormat.format(Constants.getDFMT_TIME(),StartDateTime);
			}

			if (EndDateTime!=null)
			{
				tm+=" ~ ";
				tm+=android.text.format.DateFormat.format(Constants.getDFMT_TIME(),EndDateTime);
			}			
			
			tm+=": ";
		}
		
        return(tm);
	}

	/**
	 * Inserts ev before the first event that starts later, so equal starts go after existing ones.
	 * An EventID already in the list is not added again, and an error such as a null start leaves
	 * the list unchanged.
	 */
	public static void InsertEvent(ArrayList<Event> remindables, Event ev) 
	{
		try
		{
			int offset=-1;
			int i=0;

			for (Event orgev:remindables)
			{
				if (ev.EventID.equals(orgev.EventID))
				{
					return;
				}
				
				if (offset<0 && orgev.StartDateTime.getTime()>ev.StartDateTime.getTime())
				{
					offset=i;
				}
				i++;
			}
			
			if (offset>=0)
			{
				remindables.add(offset, ev);
			}
			else
			{
				remindables.add(ev);
			}
		}
		catch (Exception e)
		{			
		}
	}

	/**
	 * Events ending after today's midnight that are not DELETE operations and are queued or
	 * received. Filters by one folder ID and a category substring are optional. The query limits
	 * rows to MaxCount before past events are removed unless shown, so fewer than MaxCount may
	 * come back. Errors return null.
	 */
	public static ArrayList<Event> getHomeAppts(SQLiteDatabase db,AccountParameters accountInfo, HomePage pagedef) 
	{
		ArrayList<Event> list=null;

		try
		{
			Event cnt=new Event();
			
			String error="";
			String query="";
			ArrayList<String> args=new ArrayList<String>();
			if (!StoopidHelpers.isNullOrEmpty(pagedef.FolderList))
			{
				// FolderList is compared for equality as a single folder ID.
				query="FolderID=? AND ";
				args.add(pagedef.FolderList);
			}
			
			String CatQuery="";
			if (!StoopidHelpers.isNullOrEmpty(pagedef.Categories))
			{
				CatQuery="CatIDs LIKE ? AND ";
				args.add("%"+pagedef.Categories+"%");
			}
			
			
			long now=Calendar.getInstance().getTimeInMillis();
			args.add(""+StoopidHelpers.getMorningTime(now));
			args.add(EVT_OPERATION_DELETE+"");
			args.add(EVT_STATUS_QUEUED+"");
			args.add(EVT_STATUS_RECEIVED+"");
			// The argument order follows the optional folder, then the optional category, then the
			// fixed placeholders.
			ArrayList<DBBase> al=cnt.loadWhere(db,false,cnt.getColumnNames(),
					query+CatQuery+"EndDateTime>?  and Operation<>? and (Status=? or Status=?)",args.toArray(new String[args.size()]),null,null,
					"StartDateTime ASC",""+pagedef.MaxCount,error);
			list=new ArrayList<Event>();

			if (al!=null && al.size()>=1)
			{
				for (int i=0;i<al.size();i++)
				{
					Event ev=((Event)al.get(i));
					if (pagedef.getShowPastEvents() || !ev.IsEndPast())
					{
						list.add(ev);
					}
				}
			}
		}
		catch (Exception e)
		{
			list=null;
		}
		
		return(list);
	}

	/**
	 * True when the two intervals share any time. Touching ends do not count: 9 to 10 and 10 to 11
	 * do not overlap. Null start or end dates throw NullPointerException.
	 */
	public boolean overlapsEvent(Event other)
	{
		long thisstart=this.StartDateTime.getTime();
		long thisend=this.EndDateTime.getTime();
		long otherstart=other.StartDateTime.getTime();
		long otherend=other.EndDateTime.getTime();
		
		return( // Does the 'other' starttime lie within 'this' time
						(thisstart<=otherstart && thisend>otherstart) ||
						(thisstart<otherend && thisend>=otherend) ||
						(otherstart<=thisstart && otherend>thisstart) ||
						(otherstart<thisend && otherend>=thisend)
				);
	}
}
