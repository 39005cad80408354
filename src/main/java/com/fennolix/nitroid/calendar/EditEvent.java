/*
 * Runs the screen that creates, edits, copies or proposes a new time for a calendar event, and
 * saves the result through the mail account's service provider. The first onResume fills the form
 * once, from an event loaded by ID or GUID, calendar data in the intent URI, a static proposal
 * event, or plain intent extras, and then wires up the pickers, attendee lists and spinners. The
 * fields mStartTime and mEndTime, together with the three attendee lists, hold the working state
 * that the dialog listeners change and updateTimes keeps consistent. Saving goes through
 * saveEvent: proposals mail the organizer through proposeEvent, and everything else runs SaveInBG,
 * whose saveEventBG copies the form into the Event, stores it, cancels removed attendees and
 * starts a refresh.
 */
package com.fennolix.nitroid.calendar;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fennolix.activesync.ASResponseSync;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.ComposeMessage;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.ContactColumns;
import com.fennolix.nitroid.DlgGAL;
import com.fennolix.nitroid.DlgRecurrences;
import com.fennolix.nitroid.LocalizedDatePicker;
import com.fennolix.nitroid.LocalizedTimePicker;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.BaseContentFile;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.EmailCache;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.UUID;

public class EditEvent extends BaseActivity {
	
	/**
	 * Columns read from the contacts provider for the three autocomplete boxes. The item-click
	 * handlers read index 1 as the display name and index 2 as the address, passing both through
	 * SecurityConfig.decrypt, so reordering these columns changes the Addressee those handlers
	 * build.
	 */
	private static final String[]	CONTACT_PROJECTION	= new String[]
			                                                    {
			"_id",
			"FullName",
			"Email1",
			"Email2",
			"Email3",
                                                                };

	/**
	 * Target folder for an event that has none yet. The folder spinner sets it, and saveEventBG
	 * falls back to the calendar folder when it is still empty while creating a new, non-copied
	 * event.
	 */
	private String FolderID = null;
	
	/**
	 * Category IDs as text. Categorizer.pickCategories receives this builder and edits it, and
	 * saveEventBG stores its contents in CatIDs.
	 */
	private StringBuilder mCurrentCats = new StringBuilder();

	/**
	 * The event being edited; it is null while a new event is created. Calendar data opened from
	 * the intent is moved into mRecurrenceData at the end of the first onResume, so that it is
	 * saved as a new event.
	 */
	private Event mEvent = null;

	/**
	 * Holds a new event before its first save: the recurrence dialog writes into it, and parsed
	 * calendar data is parked here. When saveEventBG creates an event, it adopts this object as
	 * mEvent instead of building an empty one.
	 */
	private Event mRecurrenceData = null;
	
	/**
	 * Start and end as the user last chose them. The recurrence dialog's dismiss handler writes
	 * these into the event before the dialog recalculates the times. Every picker listener
	 * reassigns them to the objects now in mStartTime and mEndTime, so the two pairs share the
	 * same Date instances.
	 */
	private Date	mUserStartTime = new Date();

	private Date	mUserEndTime = new Date();

	/**
	 * Working start and end that the buttons show and saveEventBG stores. updateTimes keeps the
	 * end no earlier than the start, and snaps both to the morning when the all-day box is
	 * checked.
	 */
	private Date mStartTime = new Date();

	private Date mEndTime = new Date();

	/**
	 * Reminder lead in minutes, looked up from ReminderMins by spinner index; -1 means no
	 * reminder. The default is 10 until the spinner reports a selection.
	 */
	private long nReminderMins = 10;

	/**
	 * Privacy spinner index, which is stored as Event.Privacy without conversion.
	 */
	private int nPrivacy = 0;

	/**
	 * Spinner index into the fbstatus labels. The default 2 selects the third label, the one read
	 * from R.string.busy.
	 */
	private int nFBStatus = 2;

	/**
	 * Set when the event was parsed from calendar data in the intent URI. saveEventBG then creates
	 * the event with IsOrganizer false and MeetingStatus "3" instead of "1".
	 */
	boolean biCal = false;

	/**
	 * Proposal mode, taken from the intent or from a handed-over proposal event. In this mode most
	 * fields are locked, saveEvent calls proposeEvent instead of saving, and categorizing is
	 * disabled.
	 */
	private boolean bProposing= false;

	/**
	 * When set, onResume loads the series master, saveEventBG skips the occurrence-exception
	 * linking, and the recurrence button stays available.
	 */
	private boolean bEditSeries = false;

	/**
	 * Copy mode: saveEventBG stores the loaded event as a new item with operation 1, _id -1 and a
	 * fresh EventID. The folder step is skipped, so the copy keeps the FolderID of the loaded
	 * event.
	 */
	private boolean bMakeCopy = false;

	/**
	 * Ensures the form is filled from the intent only once. Later resumes, for example after
	 * returning from a picker or from the availability screen, keep the user's edits.
	 */
	private boolean bResumedOnce = false;

	/**
	 * Times the event had before the proposal edits. They are copied into new Date objects and
	 * passed, together with the new times, to generateProposal.
	 */
	private Date mProposalStartTime = new Date();
	private Date mProposalEndTime = new Date();

	/**
	 * Required, optional and resource attendees as they are currently shown. The update*List
	 * methods redraw the rows from these lists, and saveEventBG joins them into Attendees,
	 * Optionals and Resources.
	 */
	protected ArrayList<Addressee>	mToAddresses = new ArrayList<Addressee>();
	protected ArrayList<Addressee>	mCCAddresses= new ArrayList<Addressee>();
	protected ArrayList<Addressee>	mResAddresses= new ArrayList<Addressee>();

	/**
	 * Snapshot of the three lists taken at the end of the first onResume. sendCancellations
	 * compares these against the current lists to find the people who were removed.
	 */
	protected ArrayList<Addressee>	mOriginalToAddresses = new ArrayList<Addressee>();
	protected ArrayList<Addressee>	mOriginalCCAddresses= new ArrayList<Addressee>();
	protected ArrayList<Addressee>	mOriginalResAddresses= new ArrayList<Addressee>();
	
	
	/**
	 * Contact cursors that feed the To, CC and resource autocomplete adapters. Each is set by its
	 * set*Handlers method.
	 */
	Cursor toCursor = null; Cursor ccCursor = null; Cursor resCursor = null;
	
	/**
	 * Target list for a contact picked in DlgGAL. addToGal, addCCGal and addResGal set mbAddGAL
	 * before they show the dialog, and the dialog's dismiss handler reads it to choose the list.
	 */
	protected final int ADD_GAL_TO = 1; protected final int ADD_GAL_CC = 2;
	protected final int ADD_GAL_RES = 3;

	int mbAddGAL = ADD_GAL_TO;

	/**
	 * Taken from the account parameters in onResume. When it is false the resource row is hidden,
	 * and setResHandlers returns before it wires anything up or opens a cursor.
	 */
	boolean bShowRes = false;
	
	/**
	 * Static, so that another screen can hand over an event before it starts this activity. The
	 * first onResume takes it, turns on proposal mode and clears it, so each handed-over event is
	 * used only once.
	 */
	public static Event	mProposalEvent = null;

	/**
	 * Times returned by the availability screen. Only the first-time setup in onResume applies
	 * them over the loaded times; that setup, and any later resume, sets both back to null.
	 */
	protected static Date	mForceStart = null;
	protected static Date mForceEnd = null;

	
	/**
	 * Set the proposal event.
	 * @param val
	 */
	public static void setProposalEvent(Event val)
	{
		mProposalEvent = val;
	}

	/**
	 * Asks before discarding. Yes ends the screen with RESULT_CANCELED, and No just closes the
	 * prompt with the edits kept.
	 */
	private void cancelAfterConfirm()
	{
		AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
		dlgAlert.setTitle(R.string.discard_);
		dlgAlert.setMessage(R.string.are_you_sure_you_want_to_abandon_your_changes_);
		dlgAlert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {              
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		dlgAlert.setNegativeButton(R.string.no, null);
		dlgAlert.show();
	}

	/**
	 * Moves both start and end to the picked day and keeps their clock times, so a date change
	 * does not stretch the event across days. Example: 10:00–11:00 on the 3rd, with the 5th
	 * picked, becomes 10:00–11:00 on the 5th. Date.setYear takes years since 1900, which is why
	 * 1900 is subtracted.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mStartTime.setDate(dayOfMonth);
			mStartTime.setMonth(monthOfYear);
			mStartTime.setYear(year - 1900);
			
			mEndTime.setDate(dayOfMonth);
			mEndTime.setMonth(monthOfYear);
			mEndTime.setYear(year - 1900); 
			
			// updateTimes runs before the user times are recorded, because it may replace mEndTime
			// with a new Date; the assignments that follow then pick up the corrected objects.
			updateTimes();
			mUserStartTime = mStartTime;
			mUserEndTime = mEndTime;
		}
	};

	/**
	 * Changes only the end day. If that puts the end before the start, updateTimes resets the end
	 * to one hour after the start.
	 */
	private DatePickerDialog.OnDateSetListener mEndDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

			mEndTime.setDate(dayOfMonth);
			mEndTime.setMonth(monthOfYear);
			mEndTime.setYear(year - 1900); 
			
			updateTimes();
			mUserStartTime = mStartTime;
			mUserEndTime = mEndTime;
		}
	};

	private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		{
			// Duration in milliseconds, measured before the start moves so that it can be kept.
			// Example: 09:00–10:30 gives 90 minutes; picking 14:00 then sets the end to 15:30.
			long ltime = mEndTime.getTime() - mStartTime.getTime();
			mStartTime.setHours(hourOfDay);
			mStartTime.setMinutes(minute);
	
			// Only try to the move the end date if the original end date is after the original start time.
			// We just match the distance by matching the large time values and adding back the original 
			// time difference.
			if	(ltime >= 0) {
				// When the end was before the start, ltime is negative and the end is left alone;
				// updateTimes then moves it to one hour after the new start.
				mEndTime.setTime( mStartTime.getTime() + ltime);
			}
			
			updateTimes();
			mUserStartTime = mStartTime;
			mUserEndTime = mEndTime;
		}
	};
	
	/**
	 * Changes only the end clock time. An end before the start is corrected by updateTimes to the
	 * start plus one hour.
	 */
	private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mEndTime.setHours(hourOfDay);
			mEndTime.setMinutes(minute);

			updateTimes();
			mUserStartTime = mStartTime;
			mUserEndTime = mEndTime;
		}
	};	

	/**
	 * Fills the reminder spinner, whose index 0 means no reminder. An existing event with
	 * ReminderType 1 selects the entry whose minutes equal its lead time, and no match leaves
	 * index 0. A new event uses the default index from the runtime settings, and an existing event
	 * without a type-1 reminder stays at index 0.
	 */
	private void handleReminderSpinner()
	{
		Spinner sp = (Spinner) findViewById(R.id.spn_Reminders);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminders);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(0);

        if	(mEvent != null)
        {
        	if	(mEvent.ReminderType == 1 && mEvent.ReminderAt != null)
        	{
        		// Lead time in whole minutes between the start and the reminder. Example: start
        		// 10:00 and ReminderAt 09:45 give 15, which is index 4 in ReminderMins.
        		long minutes = (mEvent.StartDateTime.getTime() - mEvent.ReminderAt.getTime() ) / (60 * 1000);
        	
        		int i = 0;
        		for	(int nm : ReminderMins)
        		{
        			if	(minutes == nm)
        			{
        				sp.setSelection(i); break;
        			}
        			
        			i++;
        		}
        	}
        }
                
    	if	(mEvent == null)
    	{
    		RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
    		
    		if	(rs!= null)
    			sp.setSelection(rs.CalendarDefReminder);
    	}

    	// nReminderMins is updated only through this listener, from the same index into
    	// ReminderMins. When nothing is selected it becomes -1, which saveEventBG treats as no
    	// reminder.
    	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int which, long id) 
            {
            	nReminderMins = ReminderMins[which];
            }

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            	nReminderMins = -1;
            }
         });
	}

	/**
	 * Selects the privacy index from the existing event, or for a new event from the settings
	 * default. nPrivacy is assigned directly as well, so saving does not depend on the listener
	 * having been called.
	 */
	private void handlePrivacySpinner()
	{
		int def = nPrivacy;

		Spinner sp = (Spinner) findViewById(R.id.spn_Privacy);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, privacy);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(def);
		
        if	(mEvent != null)
        {
        	nPrivacy = mEvent.Privacy;
        	sp.setSelection(nPrivacy);
        }
        else
        {
    		RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
    		if (rs != null)
    		{
    			sp.setSelection(rs.CalendarDefPrivacy);
    			nPrivacy = rs.CalendarDefPrivacy;
    		}
        }
        
    	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int which, long id) 
            {
            	nPrivacy = which;
            }

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            	nPrivacy = 0;
            }
         });
	}

	/**
	 * Same pattern as the privacy spinner. A new event uses the settings default, and falls back
	 * to index 2 when no settings could be loaded.
	 */
	private void handleFBStatusSpinner()
	{
		int def = nFBStatus;

		Spinner sp = (Spinner) findViewById(R.id.spn_FBStatus);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fbstatus);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(def);
		
        if	(mEvent != null)
        {
        	nFBStatus = mEvent.FBStatus;
        	sp.setSelection(nFBStatus);
        }
        else
        {
    		RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
    		if (rs != null)
    		{
    			sp.setSelection(rs.CalendarDefStatus);
    			nFBStatus = rs.CalendarDefStatus;
    		}
    		else
    		{
    			sp.setSelection(2);
    			nFBStatus = 2;
    		}
        }
        
    	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int which, long id) 
            {
            	nFBStatus = which;
            }

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            	nFBStatus = 0;
            }
         });
	}

	/**
	 * The folder choice is offered only for events that have no folder; an existing event with a
	 * FolderID hides the row and keeps its folder. When getEventFolders returns nothing, the
	 * spinner is left without an adapter and FolderID is unchanged.
	 */
	private void handleFolderSpinner()
	{
		if	(mEvent != null && StoopidHelpers.isNullOrEmpty(mEvent.FolderID) == false)
		{
			findViewById(R.id.spn_Folders).setVisibility(View.GONE);

			findViewById(R.id.lay_Folders).setVisibility(View.GONE);
			
			return;
		}
		
		final Folder[] Folders = Folder.getEventFolders(true);
		
		if	(Folders == null || Folders.length == 0)
			return;
		
		Spinner sp = (Spinner) findViewById(R.id.spn_Folders);
		
		ArrayAdapter<Folder> adapter = new ArrayAdapter<Folder>(this, android.R.layout.simple_spinner_item, Folders);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        
        // Start with the default folder.
        int def = 0;
        
        if	(mEvent != null && StoopidHelpers.isNullOrEmpty(FolderID) == true)
        	FolderID = mEvent.FolderID;
        
        // Now select a custom folder if we need to.
        for	(int i = 0; Folders != null && i < Folders.length; i++)
        {
        	if	(StoopidHelpers.isNullOrEmpty(FolderID) == true)
        		break;
        	
        	try {
				if	(Folders[i].FolderID.equals(FolderID) == true)
				{
					def = i;

					break;
				}
			} catch (Exception e) {
			}
        }
        
        sp.setSelection(def);
        
        
    	sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int which, long id) 
            {
            	// Records the picked folder's ID. An index outside the array, or any other
            	// exception, is ignored, and FolderID keeps its previous value.
            	try {
					Folder f = Folders[which];
					
					FolderID = f.FolderID;
				} catch (Exception e) {
					// Do nothing.
				}
            }

            public void onNothingSelected(AdapterView<?> arg0) 
            {
            	FolderID = null;
            }
         });
	}

	/**
	 * Returns true only in proposal mode, because proposeEvent runs at once and the caller can
	 * finish. The background save returns false here and finishes the activity itself in
	 * onPostExecute after a successful save. When getControlText returns null for the title, an
	 * error prompt is shown and nothing is saved.
	 */
	private boolean saveEvent()
	{
		boolean ret = false;
        
        if (getControlText(R.id.edtTitle) == null)
        {
        	// Need a title
           AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
           dlgAlert.setTitle(R.string.error_);
           dlgAlert.setMessage(R.string.cannot_save_event_without_a_title_);
           dlgAlert.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {              
               public void onClick(DialogInterface dialog,  int which) {
               }
           });
           dlgAlert.setCancelable(false);
           dlgAlert.show();
        }
        else if	(bProposing == true)
        {
        	proposeEvent();
        	
        	ret = true;
        }
        else
        {
        	SaveInBG bgSave = new SaveInBG();
			
        	bgSave.context = this;
			bgSave.execute();
        }
        
        return ret;
	}

	/**
	 * Disables every field except the title and the date and time buttons, which are the only
	 * values a proposal sends.
	 */
	private void hideUIForProposals()
	{
		Button btn = (Button)findViewById(R.id.btnSetRecurrence);
		btn.setEnabled(false);

		EditText txt = (EditText)findViewById(R.id.edtLocation);
		txt.setEnabled(false);

		txt = (EditText)findViewById(R.id.edtNote);
		txt.setEnabled(false);
		
		Spinner sp = (Spinner)findViewById(R.id.spn_Reminders);
		sp.setEnabled(false);

		sp = (Spinner)findViewById(R.id.spn_Privacy);
		sp.setEnabled(false);

		sp = (Spinner)findViewById(R.id.spn_FBStatus);
		sp.setEnabled(false);
		
		btn = (Button)findViewById(R.id.btnAddTo);
		btn.setEnabled(false);

		txt = (EditText)findViewById(R.id.txtToEmail);
		txt.setEnabled(false);
		
		btn = (Button)findViewById(R.id.btnAddToGAL);
		btn.setEnabled(false);

		btn = (Button)findViewById(R.id.btnAddCC);
		btn.setEnabled(false);

		txt = (EditText)findViewById(R.id.txtCCEmail);
		txt.setEnabled(false);
		
		btn = (Button)findViewById(R.id.btnAddCCGAL);
		btn.setEnabled(false);

		btn = (Button)findViewById(R.id.btnAddRes);
		btn.setEnabled(false);

		txt = (EditText)findViewById(R.id.txtResEmail);
		txt.setEnabled(false);
		
		btn = (Button)findViewById(R.id.btnAddResGAL);
		btn.setEnabled(false);
	}

	/**
	 * Hides the participant section, so people who are not the organizer cannot change the
	 * attendees.
	 */
	private void hideUIForNonOrganizer()
	{
		LinearLayout lytOrg = (LinearLayout)findViewById(R.id.llyParticipants);
		lytOrg.setVisibility(View.GONE);
	}
	
	/**
	 * Reminder labels. Each index lines up with ReminderMins, so both arrays must keep the same
	 * length and order.
	 */
	final String[]		reminders = new String[]{MainApp.Instance.getString(R.string.none),
											 MainApp.Instance.getString(R.string._0_minutes),
											 MainApp.Instance.getString(R.string._5_minutes),
											 MainApp.Instance.getString(R.string._10_minutes),
											 MainApp.Instance.getString(R.string._15_minutes),
											 MainApp.Instance.getString(R.string._20_minutes),
											 MainApp.Instance.getString(R.string._25_minutes),
											 MainApp.Instance.getString(R.string._30_minutes),
											 MainApp.Instance.getString(R.string._45_minutes),
											 MainApp.Instance.getString(R.string._1_hour),
											 MainApp.Instance.getString(R.string._2_hours),
											 MainApp.Instance.getString(R.string._3_hours),
											 MainApp.Instance.getString(R.string._12_hours),
											 MainApp.Instance.getString(R.string._24_hours),
											 MainApp.Instance.getString(R.string._2_days),
											 MainApp.Instance.getString(R.string._3_days),
										     MainApp.Instance.getString(R.string._4_days),									     
											 MainApp.Instance.getString(R.string._5_days),
											 MainApp.Instance.getString(R.string._6_days),
											 MainApp.Instance.getString(R.string._1_week)
	};

	/**
	 * Minutes for each reminder label; -1 stands for none. Examples: 1440 is one day and 10080 is
	 * seven days.
	 */
	final int[]			ReminderMins = new int[]{-1, 0, 5,10,15,20,25,30,45,
			 	60, 120, 180, 720, 1440, 2880, 4320, 5760, 7200, 8640, 10080
	};

	/**
	 * Privacy labels; the selected index is stored as Event.Privacy.
	 */
	final String[]		privacy =  new String[]{MainApp.Instance.getString(R.string.normal),
												MainApp.Instance.getString(R.string.personal),
												MainApp.Instance.getString(R.string.pvate),
												MainApp.Instance.getString(R.string.confidential)};

	/**
	 * Status labels; the selected index is stored as Event.FBStatus.
	 */
	final String[]		fbstatus =  new String[]{MainApp.Instance.getString(R.string.free),
												 MainApp.Instance.getString(R.string.tentative),
												 MainApp.Instance.getString(R.string.busy),
												 MainApp.Instance.getString(R.string.out_of_office)};

	/**
	 * Finds the people in the original To, CC and resource lists whose address no longer appears
	 * in any current list, comparing without regard to case; moving a person between lists
	 * therefore does not cancel them. Example: originally a@x and b@x, now A@x only, so b@x gets a
	 * cancellation. It reads mEvent, which saveEventBG has already set when it calls this method.
	 */
	private void	sendCancellations()
	{
		ArrayList<Addressee> alOriginal = new ArrayList<Addressee>(); 
		ArrayList<Addressee> alNew = new ArrayList<Addressee>();
		alOriginal.addAll(mOriginalToAddresses); alOriginal.addAll(mOriginalCCAddresses);
		alOriginal.addAll(mOriginalResAddresses);
		alNew.addAll(mToAddresses);alNew.addAll(mCCAddresses); alNew.addAll(mResAddresses);
		
		// Now, find out the people that were there before, but not be available now.
		ArrayList<Addressee> alRemoved = new ArrayList<Addressee>();
		for	(Addressee ao : alOriginal)
		{
			boolean bstillPresent = false;
			
			for	(Addressee an : alNew)
			{
				if	(ao.Email.equalsIgnoreCase(an.Email))
				{
					bstillPresent = true;
					
					break;
				}
			}
			
			if	(bstillPresent == false)
				alRemoved.add(ao);
		}
		
		// Now, send the cancellation.
		if	(alRemoved.size() > 0)
		{
			// The cancellation goes out on a clone, so replacing Attendees with the removed people
			// does not alter the saved event. Its body carries the canceled text and the event's
			// timing, and the queued request is saved to the app database.
			Event evt = (Event)mEvent.clone();
			
			evt.Attendees= getAsString(alRemoved);
			
			String body = "\n\n" + MainApp.Instance.getString(R.string.canceled_) + "\n" +
			Event.getWidgetTimingString(mEvent.IsAllDay , mEvent.StartDateTime, 
					mEvent.EndDateTime); 
					

			ASResponseSync.enqueueRequest(evt, true, 0, body,
					BaseServiceProvider.getAppDatabase()).save(BaseServiceProvider.getAppDatabase(), null);
		}
	}
	
	/**
	 * Joins formatted addresses with ";" and no leading or trailing separator; a null or empty
	 * list gives "". Example: two entries give "first;second".
	 */
	private String	getAsString(ArrayList<Addressee> lst)
	{
		String ret = "";
		
		if	(lst == null || lst.size() <= 0)
			return ret;
		
		for (int i = 0; i < lst.size(); i++)
		{
			Addressee a = lst.get(i);
			
			if	(ret.length() > 0)
			{
				ret += ";";
			}
			
			ret += a.getFormattedAddress();
		}
		
		return ret;
	}
	
	/**
	 * Rebuilds the CC rows from scratch on each call and hides the container when the list is
	 * empty. Each delete button carries its Addressee as a tag, removes it with ArrayList.remove
	 * and redraws. Exceptions in the delete handler are ignored.
	 */
	protected void	updateCCList()
	{
		LinearLayout lytAttendeeList = (LinearLayout)findViewById(R.id.lytCCAttendeeList);
		lytAttendeeList.removeAllViews();
		
		if	(mCCAddresses == null || mCCAddresses.size() <=0)
		{
			lytAttendeeList.setVisibility(View.GONE);

			return;
		}
		else
		{
			lytAttendeeList.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mCCAddresses.size(); i++)
		{
			Addressee a = mCCAddresses.get(i);
			
			View lAttLine = (View)StoopidHelpers.inflateWithCatch(this,R.layout.address_selector_row, null);
			
			lytAttendeeList.addView(lAttLine);
			
			TextView txtName = (TextView)lAttLine.findViewById(R.id.ContactName);
			
			txtName.setText(a.Name);
			txtName.setTextColor(Color.BLACK);
			
			TextView txtEmail  = (TextView)lAttLine.findViewById(R.id.ContactEmail);
			
			txtEmail.setText(a.Email);

			ImageButton btnDelete = (ImageButton)lAttLine.findViewById(R.id.BtnDeleteAddress);
			btnDelete.setTag(a);
			
			btnDelete.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					try{
					Addressee a = (Addressee)v.getTag();
					
					mCCAddresses.remove(a);
					
					updateCCList();
					}catch(Exception ex)
					{
						
					}
				}
			}
			);
		}
	}

	/**
	 * Same row rebuilding as updateCCList, applied to the To list and its container.
	 */
	protected void	updateToList()
	{
		LinearLayout lytAttendeeList = (LinearLayout)findViewById(R.id.lytToAttendeeList);
		lytAttendeeList.removeAllViews();
		
		if	(mToAddresses == null || mToAddresses.size() <=0)
		{
			lytAttendeeList.setVisibility(View.GONE);

			return;
		}
		else
		{
			lytAttendeeList.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mToAddresses.size(); i++)
		{
			Addressee a = mToAddresses.get(i);
			
			View lAttLine = (View)StoopidHelpers.inflateWithCatch(this,R.layout.address_selector_row, null);
			
			lytAttendeeList.addView(lAttLine);
			
			TextView txtName = (TextView)lAttLine.findViewById(R.id.ContactName);
			
			txtName.setText(a.Name);
			txtName.setTextColor(Color.BLACK);
			
			TextView txtEmail  = (TextView)lAttLine.findViewById(R.id.ContactEmail);
			
			txtEmail.setText(a.Email);

			ImageButton btnDelete = (ImageButton)lAttLine.findViewById(R.id.BtnDeleteAddress);
			btnDelete.setTag(a);
			
			btnDelete.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					try{
					Addressee a = (Addressee)v.getTag();
					
					mToAddresses.remove(a);
					
					updateToList();
					}catch(Exception ex)
					{
						
					}
				}
			}
			);
		}
	}
	
	/**
	 * Same row rebuilding as updateCCList, applied to the resource list and its container.
	 */
	private void	updateResList()
	{
		getLayoutInflater();

		LinearLayout lytAttendeeList = (LinearLayout)findViewById(R.id.lytResAttendeeList);
		lytAttendeeList.removeAllViews();
		
		if	(mResAddresses == null || mResAddresses.size() <=0)
		{
			lytAttendeeList.setVisibility(View.GONE);

			return;
		}
		else
		{
			lytAttendeeList.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < mResAddresses.size(); i++)
		{
			Addressee a = mResAddresses.get(i);
			
			View lAttLine = (View)StoopidHelpers.inflateWithCatch(this,R.layout.address_selector_row, null);
			
			lytAttendeeList.addView(lAttLine);
			
			TextView txtName = (TextView)lAttLine.findViewById(R.id.ContactName);
			
			txtName.setText(a.Name);
			txtName.setTextColor(Color.BLACK);
			
			TextView txtEmail = (TextView)lAttLine.findViewById(R.id.ContactEmail);
			
			txtEmail.setText(a.Email);

			ImageButton btnDelete = (ImageButton)lAttLine.findViewById(R.id.BtnDeleteAddress);
			btnDelete.setTag(a);
			
			btnDelete.setOnClickListener(new View.OnClickListener(){
				
				public void onClick(View v) {
					try{
						Addressee a = (Addressee)v.getTag();
						
						mResAddresses.remove(a);
						
						updateResList();
					}catch(Exception ex)
					{
						
					}
				}
			}
			);
		}
	}
	
	/**
	 * Wires the To box. The add button is enabled only while the box holds text, a picked
	 * suggestion becomes an Addressee built from the decrypted cursor columns, typed text is added
	 * with an empty name, and the directory button opens DlgGAL for this list.
	 */
	private void setToHandlers(boolean bSupportsInvite)
	{
		
		final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);
		Button btnAddGAL = (Button)findViewById(R.id.btnAddToGAL);
		
		final Button btnAddTo = (Button)findViewById(R.id.btnAddTo);

		
		btnAddTo.setEnabled(toBox.getText().length() > 0);
		
		final TextWatcher onAddressChanged = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				btnAddTo.setEnabled(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		};

		toBox.addTextChangedListener(onAddressChanged);
		
		toBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
			{
				try{
				// The adapter item is the cursor positioned on the picked row. Any exception, such
				// as a failed decrypt, is swallowed, and in that case nothing is added and the box
				// keeps its text.
				MergeCursor c = (MergeCursor)adapter.getItemAtPosition(pos);
				
				Addressee a = new Addressee(SecurityConfig.decrypt(c.getString(2)), SecurityConfig.decrypt(c.getString(1)));
		
				mToAddresses.add(a);
				
				toBox.setText("");					
				
				updateToList();
				}catch(Exception ex)
				{
					
				}
			}

			
		});
		
		btnAddTo.setOnClickListener(new Button.OnClickListener()
		{

			public void onClick(View v)
			{
				String address = toBox.getText().toString();
				if ( address != null && address.length() > 0)
				{
					// Typed text is taken as the address as it stands, with a blank display name;
					// no format check happens here.
					Addressee a = new Addressee(address,"");	
					mToAddresses.add(a);

					toBox.setText("");					
				
					updateToList();
				}
				
			}
				
		});
		
		btnAddGAL.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				addToGal();
			}
			
		});
		
		// Contacts for the autocomplete list.
		toCursor = getContentResolver().query(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null, "FullName ASC");
		toBox.setAdapter(new ComposeMessage.ContactListAdapter(this, toCursor));
	}
	
	/**
	 * Same wiring as setToHandlers, but additions go into mCCAddresses and the directory button
	 * targets the CC list.
	 */
	private void setCCHandlers(boolean bSupportsInvite)
	{
		final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
		Button btnAddGAL = (Button)findViewById(R.id.btnAddCCGAL);
		
		final Button btnAddcc = (Button)findViewById(R.id.btnAddCC);

		
		btnAddcc.setEnabled(ccBox.getText().length() > 0);
		
		final TextWatcher onAddressChanged = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				btnAddcc.setEnabled(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		};

		ccBox.addTextChangedListener(onAddressChanged);
		
		ccBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
			{
				try{
					MergeCursor c = (MergeCursor)adapter.getItemAtPosition(pos);
					
					Addressee a = new Addressee(SecurityConfig.decrypt(c.getString(2)), SecurityConfig.decrypt(c.getString(1)));
			
					mCCAddresses.add(a);
					
					ccBox.setText("");					
					
					updateCCList();
					}catch(Exception ex)
					{
						
					}
				
			}

			
		});
			
		btnAddcc.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				String address = ccBox.getText().toString();
				if ( address != null && address.length() > 0)
				{
					Addressee a = new Addressee(address,"");	
					mCCAddresses.add(a);
					
					ccBox.setText("");					
					
					updateCCList();
				}
				
			}
				
		});
		
		btnAddGAL.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				addCCGal();
			}
			
		});		
		
		ccCursor = getContentResolver().query(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null, "FullName ASC");
		ccBox.setAdapter(new ComposeMessage.ContactListAdapter(this, ccCursor));
	}

	/**
	 * Shows or hides the resource row according to bShowRes. When the row is hidden, the method
	 * returns before any listener or cursor is set up; otherwise it does the same wiring as
	 * setToHandlers for mResAddresses.
	 */
	private void setResHandlers(boolean bSupportsInvite)
	{
		final LinearLayout lyt = ((LinearLayout)findViewById(R.id.llyResources));
		
		if	(bShowRes == true)
			lyt.setVisibility(View.VISIBLE);
		else
			lyt.setVisibility(View.GONE);
		
		if	(bShowRes == false)
			return;
		
		final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtResEmail);
		Button btnAddGAL = (Button)findViewById(R.id.btnAddResGAL);
		
		final Button btnAddcc = (Button)findViewById(R.id.btnAddRes);

		
		btnAddcc.setEnabled(ccBox.getText().length() > 0);
		
		final TextWatcher onAddressChanged = new TextWatcher() {

			public void afterTextChanged(Editable s) {
				btnAddcc.setEnabled(s.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
		};

		ccBox.addTextChangedListener(onAddressChanged);
		
		ccBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
			{
				try{
					MergeCursor c = (MergeCursor)adapter.getItemAtPosition(pos);
					
					Addressee a = new Addressee(SecurityConfig.decrypt(c.getString(2)), SecurityConfig.decrypt(c.getString(1)));
			
					mResAddresses.add(a);
					
					ccBox.setText("");					
					
					updateResList();
					}catch(Exception ex)
					{
						
					}
				
			}

			
		});
			
		btnAddcc.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				String address = ccBox.getText().toString();
				if ( address != null && address.length() > 0)
				{
					Addressee a = new Addressee(address,"");	
					mResAddresses.add(a);
					
					ccBox.setText("");					
					
					updateResList();
				}
				
			}
				
		});
		
		btnAddGAL.setOnClickListener(new Button.OnClickListener(){

			public void onClick(View v) {
				addResGal();
			}
			
		});		
		
		resCursor = getContentResolver().query(ContactColumns.CONTENT_URI, CONTACT_PROJECTION, null, null, "FullName ASC");
		ccBox.setAdapter(new ComposeMessage.ContactListAdapter(this, resCursor));
	}
	
	
	/**
	 * Each of these three methods records the target list and then shows the shared directory
	 * dialog. The order matters, because onPrepareDialog and the dismiss handler read mbAddGAL.
	 */
	protected void addToGal ()
	{
		mbAddGAL = ADD_GAL_TO;
		
		showDialog(DLG_GET_GAL);
	}
	
	protected void addCCGal()
	{
		mbAddGAL = ADD_GAL_CC;
		
		showDialog(DLG_GET_GAL);
	}	

	protected void addResGal()
	{
		mbAddGAL = ADD_GAL_RES;
		
		showDialog(DLG_GET_GAL);
	}	

	/**
	 * These three helpers turn the current lists into the strings that saveEventBG stores in
	 * Attendees, Optionals and Resources.
	 */
	private String	getAttendees()
	{
		return getAsString(mToAddresses);
	}
	
	private String	getOptionals()
	{
		return getAsString(mCCAddresses);
	}

	private String	getResourcesList()
	{
		return getAsString(mResAddresses);
	}
	
	/**
	 * Runs on the SaveInBG worker thread. It copies the form state into mEvent, stores the event
	 * through the provider, and on success puts the result intent in place, sends cancellations
	 * and starts a refresh. It returns false when the provider's SaveEvent reports failure.
	 */
	private boolean saveEventBG()
	{
		boolean ret = false;
        
        CheckBox chk = (CheckBox) findViewById(R.id.chkAllDay);

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        
        // Operation stays 2 for an existing event and becomes 1 for a new or copied one.
        int operation = 2;

        if	(mEvent == null || bMakeCopy == true)
        {
        	// A new event adopts mRecurrenceData when present, which holds the recurrence settings
        	// or parsed calendar data. Otherwise it starts from an empty Event. In copy mode the
        	// loaded mEvent is reused.
        	if	(mRecurrenceData != null)
        	{
        		mEvent = mRecurrenceData;
        		
        		mRecurrenceData = null;
        	}
        	else if	(mEvent == null)
        	{
	        	mEvent = new Event();
        	}
        	
        	operation = 1;
        	
        	// Resetting _id and assigning a fresh EventID below gives a copy its own identity
        	// instead of the loaded event's.
        	mEvent._id = -1;
        	
            // Time zone fields come from the device default zone. The TimeZoneInfo is built by a
            // round trip through its base-64 string, and its biases and switch dates are then
            // copied onto the event.
            mEvent.MeetingTimezoneName = TimeZoneInfo.getZoneName(TimeZone.getDefault().getID());
            
            TimeZoneInfo tzi = TimeZoneInfo.fromBase64String(new TimeZoneInfo().getBase46String());
            
            mEvent.TZBias = (int)tzi.Bias;
            mEvent.TZBiasDST = (int)tzi.DaylightBias;
            mEvent.TZBiasStd = (int)tzi.StandardBias;    
            		
            mEvent.TZDSTStart = tzi.DaylightDate; mEvent.TZStdStart = tzi.StandardDate;

    		// A random UUID with the dashes removed, which is 32 hex characters. The same value
    		// serves as UID.
    		mEvent.EventID = UUID.randomUUID().toString().replace("-", "");
    		mEvent.UID = mEvent.EventID;
    		
    		mEvent.IsOrganizer = !biCal;
    		mEvent.MeetingStatus = biCal == false ? "1" : "3";

    		// Copy mode skips this step, so the copy keeps its folder. Otherwise an empty FolderID
    		// becomes the calendar folder's ID; any exception leaves the event's FolderID
    		// unchanged.
    		try {
    			if	(bMakeCopy == false)
    			{
    				if	(StoopidHelpers.isNullOrEmpty(FolderID) == true)
    		    		FolderID = Folder.getCalendarFolder(db).FolderID;
    				
    				mEvent.FolderID = FolderID;
    			}
			} catch (Exception e) {
			}
        }
        else
        {
        	// The ID the event had before this save is kept as OriginalEventID before a new
        	// EventID is assigned. The change key is recorded the same way.
        	mEvent.OriginalEventID = mEvent.EventID;

        	// Keep the original occurrence times for exceptions.
        	if	((mEvent.ExceptionStartTime == null || mEvent.ExceptionStartTime.getTime() < 1) && mEvent.RecurrenceParent != null)
        		mEvent.ExceptionStartTime = mEvent.StartDateTime;

        	// A missing exception time or one below 1 ms means it was never set. Only occurrences of a series
        	// get their current times recorded as the original occurrence times.
        	if	((mEvent.ExceptionEndTime == null || mEvent.ExceptionEndTime.getTime() < 1) && mEvent.RecurrenceParent != null)
        		mEvent.ExceptionEndTime = mEvent.EndDateTime;

            mEvent.EventChangeKey = mEvent.EventChangeKey;
            mEvent.OriginalEventChangeKey = mEvent.EventChangeKey;

        	mEvent.EventID = UUID.randomUUID().toString().replace("-", "");
        	
        	// Editing one occurrence links it to its series as an exception. RecurrenceParent is
        	// used when no parent is set yet. A recurrence event takes OriginalEventID, the ID it
        	// had before this save, and that second rule wins when both conditions hold.
        	if	(bEditSeries == false &&
            		!StoopidHelpers.isNullOrEmpty(mEvent.RecurrenceParent) &&
            		 StoopidHelpers.isNullOrEmpty(mEvent.ParentIDIfException))
        	{

        		mEvent.ParentIDIfException = mEvent.RecurrenceParent;
        	}

        	if	(bEditSeries == false &&  mEvent.IsRecurrence == true &&
           		 StoopidHelpers.isNullOrEmpty(mEvent.OriginalEventID) == false)
        	{

        		mEvent.ParentIDIfException = mEvent.OriginalEventID;
        	}
        }
        
        mEvent.Operation = operation;
        mEvent.Direction = 2;
        mEvent.Status = 2;

        mEvent.IsAllDay = chk.isChecked();

        mEvent.Subject = getControlText(R.id.edtTitle);
        mEvent.Location = getControlText(R.id.edtLocation);
        mEvent.Body = getControlText(R.id.edtNote);
        mEvent.Attendees = getAttendees();
        mEvent.Optionals = getOptionals();
        mEvent.Resources = getResourcesList();

        // The Date objects are assigned as they are, not copied, so the event and the form share
        // them after this line.
        mEvent.StartDateTime = mStartTime;
        mEvent.EndDateTime = mEndTime;
        mEvent.IsUTC = true;
        
        mEvent.CatIDs = mCurrentCats.toString();

        EmailCache.extractAndAdd(mEvent.Attendees);
        EmailCache.extractAndAdd(mEvent.Optionals);
        EmailCache.extractAndAdd(mEvent.Resources);
        
        // All-day events run from the morning of the start day to the morning after the end day,
        // according to getMorningTime. Example: start on the 3rd and end on the 4th are stored as
        // the 3rd's morning and the 5th's morning. onResume later subtracts 1 ms from the end, so
        // the end shows the 4th again.
        if	(mEvent.IsAllDay)
        {
        	mEvent.StartDateTime = new Date(StoopidHelpers.getMorningTime(mStartTime.getTime()));
        	mEvent.EndDateTime = new Date(StoopidHelpers.getMorningTime(mEndTime.getTime()) + (24 * 60 * 60 * 1000L));
        }
        
        CallLogger.Log("Saving event with :" + mStartTime.toLocaleString() + " - " + mEndTime.toLocaleString());
        
        // Type and status are 1 when a reminder is set and 2 when none is. ReminderAt is counted
        // back from the start, which has already been adjusted for all-day events. Example: start
        // 10:00 with a 15-minute lead gives 09:45.
        mEvent.ReminderType = (nReminderMins != -1 ? 1 : 2);
        mEvent.ReminderStatus = (nReminderMins != -1 ? 1 : 2);

        if	(nReminderMins != -1)
        {
        	mEvent.ReminderAt =  new Date(mEvent.StartDateTime.getTime() - nReminderMins * 60L * 1000L);
        
        	mEvent.ReminderMinutes = (int)nReminderMins;
        }
        else
        {
        	mEvent.ReminderMinutes = 0;
        }
        
        mEvent.Privacy = nPrivacy;
        mEvent.FBStatus = nFBStatus;

		// If the provider reports a failed save, none of the result, cancellation or refresh steps
		// run.
		BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		
		if	(sp.SaveEvent("Exchange Mail", mEvent, true, true, 10, null) == false)
		{
			ret = false;
		}
		else
		{
        	// The result reuses the launching intent and adds the GUID, the subject, the body and
        	// the times in epoch milliseconds; a missing time is sent as 0.
        	Intent intent = getIntent();
        	
        	intent.putExtra("windroid.extra.EVENT_GUID", Event.getVCalGlobalID(mEvent.EventID));

        	intent.putExtra(Intent.EXTRA_SUBJECT, mEvent.Subject);
        	intent.putExtra(Intent.EXTRA_TEXT, mEvent.Body);
        	intent.putExtra("windroid.extra.START_TIME", (mEvent.StartDateTime != null ? mEvent.StartDateTime.getTime() : 0L));
        	intent.putExtra("windroid.extra.END_TIME", (mEvent.EndDateTime != null ? mEvent.EndDateTime.getTime() : 0L));
        	
        	setResult(RESULT_OK, intent);

			// Cancellations are sent only after a successful save, so the comparison uses what was
			// actually stored.
			sendCancellations();

            StartupReceiver.startRefreshing(this, null, true, false, false);
			
			ret = true;
		}
			
		return ret;
	}
	
	/**
	 * Dialog IDs for showDialog. RECURRENCE_END_DATE_DIALOG_ID is public because its dialog is
	 * built from the static mRecurenceDialog.
	 */
	static final private int START_DATE_DIALOG_ID = 1;
	static final private int END_DATE_DIALOG_ID = 2;
	static final private int START_TIME_DIALOG_ID = 3;
	static final private int END_TIME_DIALOG_ID = 4;
	static final private int DLG_GET_GAL = 5;
	static final private int DLG_SET_RECURRENCE = 6;
	static final public int RECURRENCE_END_DATE_DIALOG_ID = 7;
	
	/**
	 * Builds each managed dialog once per ID; onPrepareDialog refreshes it every time it is shown.
	 * The date pickers start from the current working times.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    Calendar c = Calendar.getInstance();
	    
	    switch(id) {
	    case START_DATE_DIALOG_ID:
	    	c.setTime(mStartTime);
	    	
	        dialog = new LocalizedDatePicker(this, mStartDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        break;
	    case END_DATE_DIALOG_ID:
	        c.setTime(mEndTime);
	        dialog = new LocalizedDatePicker(this, mEndDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        break;
	    case START_TIME_DIALOG_ID:
	        
	    	c.setTime(mStartTime);
	        
	    	dialog = new LocalizedTimePicker(this, mStartTimeSetListener, c.get(Calendar.HOUR), c.get(Calendar.MINUTE),  MainApp.Instance.is24HourFormat());
	        break; 
	    case END_TIME_DIALOG_ID:
	        
	    	c.setTime(mEndTime);
	        
	    	dialog = new LocalizedTimePicker(this, mEndTimeSetListener, c.get(Calendar.HOUR), c.get(Calendar.MINUTE),  MainApp.Instance.is24HourFormat());
	        break;
	    case DLG_GET_GAL:
	    	dialog = new DlgGAL(this);
	    	break;
	    case RECURRENCE_END_DATE_DIALOG_ID:
	        
	    	// This case reads mRecurenceDialog.mRecurrenceUntil, so the static dialog reference
	    	// must be set before this ID is shown.
	    	c.setTime(mRecurenceDialog.mRecurrenceUntil);
	        
	    	dialog = new LocalizedDatePicker(this, mRecurenceDialog.mRecurUntilDateSetListener,
	    						c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        break; 
	        
	    case DLG_SET_RECURRENCE:
	    	// The recurrence dialog edits mEvent, or mRecurrenceData for a new event. When neither
	    	// exists, a fresh Event is created and kept in mRecurrenceData, so that the chosen
	    	// recurrence is still there at save time.
	    	Event evt = mEvent;
	    	
	    	if	(evt == null)
	    		evt = mRecurrenceData;
	    	
	    	if	(evt == null)
	    	{
	    		mRecurrenceData = new Event();
	    		
	    		evt = mRecurrenceData;
	    	}
	    	
	    	dialog = new DlgRecurrences(this, evt);
	    	break;
	    default:
	        dialog = super.onCreateDialog(id);
	        break;
	    }
	    return dialog;
	}
	 
	/**
	 * Static reference to the recurrence dialog, which the until-date picker case in
	 * onCreateDialog reads.
	 */
	public static DlgRecurrences	mRecurenceDialog = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the layout and provisional times of now to one hour later. The first onResume
		// replaces both.
		super.onCreate(savedInstanceState);
		
		StoopidHelpers.setContentViewWithCatch(this, R.layout.editevent);
		
	    // get the current date
		mStartTime = new Date();
		
		mUserStartTime = mStartTime;

	    // set the mEndTime to one hour later
		mEndTime =  new Date(mStartTime.getTime() + (60*60*1000));
		
		mUserEndTime = mEndTime;

	}
	
	/**
	 * Categorizing is disabled when the provider does not support categories, and also in proposal
	 * mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.editevent, menu);
	    
		if	(BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories() == false || bProposing)
			menu.findItem(R.id.mnuCategorize).setEnabled(false);
	    
	    return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * The base class gets the first chance to handle the item. Saving finishes the activity here
	 * only when saveEvent returns true, which happens in proposal mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if	(super.onOptionsItemSelected(item))
			return true;

	    /* Handle item selection */
	    if	(item.getItemId() == R.id.mnuSaveEvent)
	    {
	    	if	(saveEvent() == true)
	    		finish();
	    }
	    else if	(item.getItemId() == R.id.mnuDiscardEvent)
	    {
	    	cancelAfterConfirm();
	    }
	    else if	(item.getItemId() == R.id.mnuAvailability)
	    {
	    	showAvailability();
	    }
	    else if	(item.getItemId()  == R.id.mnuCategorize)
	    {
			Categorizer cat = new Categorizer();
			
			cat.pickCategories(mCurrentCats, this);
	    }
	    return true;
	}
	
	/**
	 * Managed dialogs are reused, so the pickers are reset here from the current times each time
	 * they are shown. The time pickers take the 24-hour HOUR_OF_DAY field.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Calendar c = Calendar.getInstance();
		
	    switch(id) {
	    case START_DATE_DIALOG_ID:
	    	c.setTime(mStartTime);
	        ((DatePickerDialog)dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	        break;
	    case END_DATE_DIALOG_ID:
	        c.setTime(mEndTime);
	        ((DatePickerDialog)dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    
	        break;
	    case START_TIME_DIALOG_ID:
	        
	    	c.setTime(mStartTime);
	        
	    	((TimePickerDialog)dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	    	break; 
	    case END_TIME_DIALOG_ID:
	        
	    	c.setTime(mEndTime);
	        
	    	((TimePickerDialog)dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	    	break;
	    case DLG_GET_GAL:
	    	dialog.setTitle(R.string.gal_search);
	    	// Set the initial text if any to the search box.
	    	final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
	    	AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);
	    	AutoCompleteTextView resBox = (AutoCompleteTextView) findViewById(R.id.txtResEmail);

	    	// The directory search starts from whatever is typed in the box of the target list.
	    	DlgGAL gal = (DlgGAL)dialog;
	    	
	    	switch(mbAddGAL)
	    	{
	    		case	ADD_GAL_CC:
	    			gal.setInitialText(ccBox.getText().toString());
	    			break;
	    			
	    		case	ADD_GAL_TO:
	    			gal.setInitialText(toBox.getText().toString());
	    			break;
	    			
	    		case	ADD_GAL_RES:
	    			gal.setInitialText(resBox.getText().toString());
	    			
	    		default:
	    			break;
	    	}
	    	
	    	// The cancel flag is cleared on every showing and set only by the cancel listener. On
	    	// dismissal, a selected contact is therefore added only when the dialog was not
	    	// cancelled, and it goes into the list named by mbAddGAL.
	    	gal.Cancelled = false;
	    	
	        gal.setOnCancelListener(new DlgGAL.OnCancelListener() {
	        	public void onCancel(DialogInterface dialog) {
	                ((DlgGAL)dialog).Cancelled = true;
	            }
	        });
	        
	        gal.setOnDismissListener(new DlgGAL.OnDismissListener() {
	            public void onDismiss(DialogInterface dialog) {
	            	DlgGAL dlg = (DlgGAL)dialog;
	            	if	(dlg.Cancelled == false && dlg.mSelectedContact!= null)
	            	{
	            		// The selected contact is added by its first address (Email1) and its
	            		// FullName.
	            		Addressee a = new Addressee(dlg.mSelectedContact.Email1, dlg.mSelectedContact.FullName);
	            		
	            		switch(mbAddGAL)
	                	{
	                		case	ADD_GAL_CC:
	                			mCCAddresses.add(a);
	                			updateCCList();
	                			break;
	                			
	                		case	ADD_GAL_TO:
	                			mToAddresses.add(a);
	                			updateToList();

	                			break;
	                		case	ADD_GAL_RES:
	                			mResAddresses.add(a);
	                			updateResList();
	                }

	            	}
	            }
	        });
	    	break;
	    case DLG_SET_RECURRENCE:
	    	dialog.setTitle(R.string.set_recurrence);
	    	
	    	DlgRecurrences dlg = (DlgRecurrences)dialog;
	    	
	    	// The recurrence dialog uses the same cancel-flag pattern as the directory dialog.
	    	dlg.Cancelled = false;

	        dlg.setOnCancelListener(new DlgRecurrences.OnCancelListener() {
	        	public void onCancel(DialogInterface dialog) {
	                ((DlgRecurrences)dialog).Cancelled = true;
	            }
	        });

	        dlg.setOnDismissListener(new DlgRecurrences.OnDismissListener() {
	            public void onDismiss(DialogInterface dialog) {
	            	DlgRecurrences dlg = (DlgRecurrences)dialog;
	            	if	(dlg.Cancelled == false)
	            	{
	            		// On an accepted dismissal, the user's last times go into the event before
	            		// updateRecurrenceInfo runs, and that call may change them. The working
	            		// times are then read back from the event, and the button text and time
	            		// labels are refreshed.
	            		Event evtReq = mEvent;
	            		
	            		if	(evtReq == null)
	            			evtReq = mRecurrenceData;
	            		
	            		if	(evtReq != null)
	            		{
	            			evtReq.StartDateTime = mUserStartTime;
	            			evtReq.EndDateTime = mUserEndTime;
	            			dlg.updateRecurrenceInfo(evtReq);
	            			
	            			mStartTime = evtReq.StartDateTime;
	            			mEndTime = evtReq.EndDateTime;
	            			
		    				updateRecurrenceButton();
		    		        
		    		        updateTimes();
	            		}
	            	}
	            }
	        });
	        break;

	   default:
		   super.onPrepareDialog(id, dialog);
		   break;
	    }
	}
	
	/**
	 * Wires the date, time, save and close buttons. Checking all-day disables the time buttons and
	 * snaps both times to the morning through updateTimes; unchecking re-enables the buttons but
	 * leaves the times as they are.
	 */
	private void setButtonHandlers() {
		((Button)findViewById(R.id.btnStartDate)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(START_DATE_DIALOG_ID);
            }
        });

		((Button)findViewById(R.id.btnEndDate)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(END_DATE_DIALOG_ID);
            }
        });

		((Button)findViewById(R.id.btnStartTime)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(START_TIME_DIALOG_ID);
            }
        });

		((Button)findViewById(R.id.btnEndTime)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(END_TIME_DIALOG_ID);
            }
        });
		
		((ImageButton)findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if	(saveEvent() == true)
            		finish();
            }
        });

		((ImageButton)findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	cancelAfterConfirm();
            }
        });
		
		((CheckBox)findViewById(R.id.chkAllDay)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				((Button)findViewById(R.id.btnEndTime)).setEnabled(!isChecked);
				((Button)findViewById(R.id.btnStartTime)).setEnabled(!isChecked);
				
				if	(isChecked == true)
				{
					updateTimes();
				}
			}
			
		});
	}
	
	/**
	 * The recurrence control is hidden when the provider cannot handle recurrence, or when a
	 * single occurrence (RecurrenceParent set, or IsRecurrence) is edited outside series mode.
	 * Otherwise the button shows the event's recurrence description, or the default label when
	 * that description is empty.
	 */
	private  void	updateRecurrenceButton()
	{
		Button btn = (Button)findViewById(R.id.btnSetRecurrence);
		
		BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");

		if	(sp.supportsRecurrence() == false || 
				(bEditSeries == false && mEvent != null && StoopidHelpers.isNullOrEmpty(mEvent.RecurrenceParent) == false) ||
				(bEditSeries == false && mEvent != null && mEvent.IsRecurrence == true))
		{
			findViewById(R.id.lblSetRecurrence).setVisibility(View.GONE);
		
			btn.setVisibility(View.GONE);
		}
		else
		{
			String recDesc = "";
			
			if	(mEvent != null)
				recDesc = mEvent.getRecurrenceDescription();
			else if (mRecurrenceData != null)
				recDesc = mRecurrenceData.getRecurrenceDescription();
			
			if	(recDesc.length() > 0)
				btn.setText(recDesc);
			else
				btn.setText(R.string.set_recurrence_);
		}

	}
	
	/**
	 * Opens the availability screen with the attendee addresses, the morning of the start day and
	 * the current times. Request code 1011 is what onActivityResult matches to take the chosen
	 * times back.
	 */
	private void showAvailability()
	{
		String emails = getEmailIDsForAvailability();
		
		Intent intent = new Intent();
		intent.setAction("windroid.SHOW_FREEBUSY");
		
		intent.putExtra("windroid.extra.FREEBUSY_EMAILS", emails); 
		
		try {
			intent.putExtra("windroid.extra.FREEBUSY_START_TIME", StoopidHelpers.getMorningTime(mStartTime.getTime()));
			intent.putExtra("windroid.extra.START_TIME", mStartTime.getTime());
			intent.putExtra("windroid.extra.END_TIME", mEndTime.getTime());

		} catch (Exception e) {
		}

		startActivityForResult(intent, 1011);
	}	

	
	/**
	 * Builds a ";"-joined address list: the account's own address first, then To, CC and
	 * resources. Only valid addresses are kept, and the table drops exact repeats, which are
	 * case-sensitive. Example: account u@x and To u@x, v@x give "u@x;v@x".
	 */
	private String getEmailIDsForAvailability()
	{
		String emails= "";
		
		Hashtable<String, String> hmEmails = new Hashtable<String, String>();
		
		// Start with the current user; the table skips duplicate addresses.
		if	(Addressee.IsValidEmail(mAccountParams.EmailAddress) == true)
		{
			emails += mAccountParams.EmailAddress;
			
			hmEmails.put(mAccountParams.EmailAddress, mAccountParams.EmailAddress);
		}
		
		for	(int i = 0; mToAddresses != null &&  i < mToAddresses.size(); i++)
		{
			Addressee a = mToAddresses.get(i);  
			
			if	(Addressee.IsValidEmail(a.Email) == true &&
				hmEmails.containsKey(a.Email) == false)
			{
				if	(emails.length()>0)
					emails += ";";
				
				emails += a.Email;
				
				hmEmails.put(a.Email, a.Email);
			}
		}

		for	(int i = 0; mCCAddresses != null && i < mCCAddresses.size(); i++)
		{
			Addressee a = mCCAddresses.get(i);  
			
			if	(Addressee.IsValidEmail(a.Email) == true &&
				 hmEmails.containsKey(a.Email) == false )
			{
				if	(emails.length()>0)
					emails += ";";
				
				emails += a.Email;
				
				hmEmails.put(a.Email, a.Email);
			}
		}		
		
		for	(int i = 0; mResAddresses != null && i < mResAddresses.size(); i++)
		{
			Addressee a = mResAddresses.get(i);  
			
			if	(Addressee.IsValidEmail(a.Email) == true &&
				 hmEmails.containsKey(a.Email) == false)
			{
				if	(emails.length()>0)
					emails += ";";
				
				emails += a.Email;
				
				hmEmails.put(a.Email, a.Email);
			}
		}		
		
		return emails;
	}

	
	/**
	 * Applies times returned by the availability screen only when both are positive. They are also
	 * kept as forced times, so that onResume does not override them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if	(requestCode == 1011 &&  
				resultCode == RESULT_OK)
		{
			long start = data.getLongExtra("windroid.extra.START_TIME", 0);
			long end = data.getLongExtra("windroid.extra.END_TIME", 0);
    		
			if	(start > 0 && end > 0)
			{
				mStartTime = new Date(start);
				mEndTime = new Date(end);
				
				updateTimes();
				
				mUserStartTime = mStartTime;
				mUserEndTime = mEndTime;
				
				mForceStart = mStartTime;
				mForceEnd = mEndTime;				
			}
		}
	}

	/**
	 * Fills the form on the first resume only, in this order: load the source event or the extras,
	 * pick up a handed-over proposal, wire the controls and lists, set the spinners, apply forced
	 * times, refresh the labels, then take the attendee snapshots.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// The screen is filled from the event and intent once; later resumes keep the user's edits.
		if	(bResumedOnce)
		{
			mForceStart = null;
			mForceEnd = null;
			return;
		}
		bResumedOnce = true;
		
		Intent intent = getIntent();
		
		if	(intent != null)
		{
			bProposing = intent.getBooleanExtra("windroid.extra.PROPOSAL_MODE", false);
			bEditSeries = intent.getBooleanExtra("windroid.extra.EDIT_SERIES", false);
			bMakeCopy = intent.getBooleanExtra("windroid.extra.COPY_ITEM", false);
			
			long id = intent.getLongExtra("windroid.extra.ITEM_ID", -1);

			String guid = intent.getStringExtra("windroid.extra.EVENT_GUID");
	        
	        // The GUID is converted with convertGuidToUID before it is used as the lookup key.
	        guid = Event.convertGuidToUID(guid);
	        
			// An item ID takes precedence over a GUID when both are present.
			if	(id != -1 || StoopidHelpers.isNullOrEmpty(guid) == false)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				
				if	(id != -1)
				{
					mEvent = Event.getEventForID(db, id);
				}
				else
				{
					mEvent = Event.getEventForGUID(db, guid);
				}
				
				// For edit series, we ALWAYS get the master event.
				if	(bEditSeries == true && mEvent != null &&
					 StoopidHelpers.isNullOrEmpty(mEvent.RecurrenceParent) == false &&
					 mEvent.RecurrenceParent.equalsIgnoreCase(mEvent.EventID) == false)
					mEvent = Event.getEventForID(db, mEvent.RecurrenceParent);
				// A lookup that finds nothing ends the screen with result code 103. A calendar
				// parse failure further down finishes without setting a result.
				if	(mEvent == null)
				{
					setResult(103);
					
					finish(); return;
				}
				
				if	(bProposing)
				{
					// Copies are made, so later edits to the working times leave the original
					// proposal times unchanged.
					mProposalStartTime = new Date(mEvent.StartDateTime.getTime());
					mProposalEndTime = new Date(mEvent.EndDateTime.getTime());
				}
			}
			else if	(intent.getData() != null && intent.getData().getPath() != null)
			{
				mEvent = BaseContentFile.parseCalendarData(intent);
				
				if	(mEvent == null)
				{
					finish(); return;
				}

				biCal = true;
			}
			else
			{
			    // With no event to load, the form is prefilled from the extras: subject, note and
			    // location (the latter two passed through StripXML), plus the To and optional
			    // lists.
			    String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
		        
			    EditText txt = (EditText) findViewById(R.id.edtTitle);
		        
		        if	(StoopidHelpers.isNullOrEmpty(subject) == false)
		        {
		        	txt.setText(subject);
		        }
		        
		        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		        
		        txt = (EditText) findViewById(R.id.edtNote);
		        
		        if	(StoopidHelpers.isNullOrEmpty(text) == false)
		        {
		        	text = MailMessage.StripXML(text);
		        	
		        	txt.setText(text);
		        }
		        
		        String location = intent.getStringExtra("windroid.extra.EVENT_LOCATION");
		        
		        txt = (EditText) findViewById(R.id.edtLocation);
		        
		        if	(StoopidHelpers.isNullOrEmpty(location) == false)
		        {
		        	location = MailMessage.StripXML(location);
		        	
		        	txt.setText(location);
		        }

		        String attlist = intent.getStringExtra("windroid.extra.ATTENDEES");
		        
		        if	(StoopidHelpers.isNullOrEmpty(attlist) == false)
		        {
		        	ArrayList<Addressee> lst = Addressee.ParseAddresses(attlist);
		        	if	(lst != null)
		        	{
		        		mToAddresses.addAll(lst);
		        		
		        		updateToList();
		        	}
		        }

		        String optionals = intent.getStringExtra("windroid.extra.OPTIONALS");
		        
		        if	(StoopidHelpers.isNullOrEmpty(optionals) == false)
		        {
		        	ArrayList<Addressee> lst = Addressee.ParseAddresses(optionals);
		        	if	(lst != null)
		        	{
		        		mCCAddresses.addAll(lst);
		        		
		        		updateCCList();
		        	}
		        }
			}
			
		    // A given start is rounded down to the whole minute. Example: 10:07:42.500 becomes
		    // 10:07:00.000, and the end is one hour later.
		    long starttime = intent.getLongExtra("windroid.extra.START_TIME", -1);
		        
		    if	(starttime > 0)
		    {
		    	// To make sure we get a clean time
		    	starttime = starttime - (starttime % 60000);
		    	
		    	mStartTime = new Date(starttime);
		        
		    	// Lets set the end time to be the next hour thingy.
		        Calendar c = Calendar.getInstance();
		        
		        // Lets move to the requested start time;
		        c.setTime(mStartTime);
		        
		        // Lets strip the seconds and ms away.
		        c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
		        c.add(Calendar.MILLISECOND, -c.get(Calendar.MILLISECOND));
		        mStartTime = c.getTime();
		        
		        // Lets move one hour for the end. 
		        c.add(Calendar.HOUR_OF_DAY, 1);		        
		        mEndTime = c.getTime();
		    }
		    else
		    {
		        // get the current date
		    	Calendar c = Calendar.getInstance();
		        
		        // Lets establish a start date.
		        c.add(Calendar.HOUR_OF_DAY, 1);
		        
		        // Lets move clean the minutes, seconds and ms
		        c.add(Calendar.MINUTE, -c.get(Calendar.MINUTE));
		        c.add(Calendar.SECOND, -c.get(Calendar.SECOND));
		        c.add(Calendar.MILLISECOND, -c.get(Calendar.MILLISECOND));
		        mStartTime = c.getTime();
		        
		        // Lets move one hour. Again.
		        c.add(Calendar.HOUR_OF_DAY, 1);
		        
		        mEndTime = c.getTime();
		    }		        
		    
		    // An end extra is used only when it is not before the start extra. With neither extra,
		    // both values are -1, so the test passes and endtime becomes 0. updateTimes later
		    // replaces that end with the start plus one hour, because the start is after it.
		    long endtime = intent.getLongExtra("windroid.extra.END_TIME", -1);
		        
		    if	(endtime >= starttime)
		    {
		    	// To make sure we get a clean time
		    	endtime = endtime - (endtime % 60000);
		    	mEndTime = new Date(endtime);
		    }
		    else
		    {
		    	mEndTime = new Date(mStartTime.getTime() + (60*60*1000));
		    }
		}

		// A handed-over proposal event overrides whatever was loaded above and is cleared at once,
		// so it is used only once.
		if	(mProposalEvent != null)
		{
			mEvent = mProposalEvent;
			
			bProposing = true;
			
			mProposalEvent = null;
			
			mProposalStartTime = new Date(mEvent.StartDateTime.getTime());
			mProposalEndTime = new Date(mEvent.EndDateTime.getTime());
			
		}

		// The provider decides whether participants can be invited, and its account parameters
		// decide whether resources are shown.
		BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		
		boolean bMeetingInvites;
		
		if	(sp != null && sp.supportsInvites())
			bMeetingInvites = true;
		else
			bMeetingInvites = false;
		
		bShowRes = sp.mAccountParams.getEnableResources();
		
		setButtonHandlers();
		
		final Button btn = (Button)findViewById(R.id.btnSetRecurrence);
		updateRecurrenceButton();
		
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				
				showDialog(DLG_SET_RECURRENCE);

			}
		});

		if	(mEvent != null)
		{
			((EditText)findViewById(R.id.edtTitle)).setText(mEvent.Subject != null ?  mEvent.Subject :"");
			
			((EditText)findViewById(R.id.edtLocation)).setText(mEvent.Location != null ? mEvent.Location :"");
			((EditText)findViewById(R.id.edtNote)).setText(mEvent.Body != null ? mEvent.Body :"");

			// The times are copied into new Date objects, so picker edits do not change the loaded
			// event until it is saved.
			mStartTime = new Date(mEvent.StartDateTime.getTime());
			mEndTime = new Date(mEvent.EndDateTime.getTime());
			
			if	(mEvent.CatIDs != null)
				mCurrentCats = new StringBuilder(mEvent.CatIDs);
			
			// Move an all-day end back by one millisecond so it falls on the last day.
			if	(mEvent.IsAllDay && mEndTime.getTime() > mStartTime.getTime())
				mEndTime.setTime(mEndTime.getTime() - 1);

			// A proposal is addressed to the organizers and its title is prefixed with the
			// new-time text. Other events load all three attendee lists.
			if	(bProposing)
			{
				ArrayList<Addressee> lst = Addressee.ParseAddresses(mEvent.Organizers);
	        	if	(lst != null)
	        	{
	        		mToAddresses.addAll(lst);
	        		
	        		updateToList();
	        	}	
				
	        	((EditText)findViewById(R.id.edtTitle)).setText(MainApp.Instance.getString(R.string.new_time_proposed_) + " " + (mEvent.Subject != null ?  mEvent.Subject :""));
			}
			else
			{
				ArrayList<Addressee> lst = Addressee.ParseAddresses(mEvent.Attendees);
	        	if	(lst != null)
	        	{
	        		mToAddresses.addAll(lst);
	        		
	        		updateToList();
	        	}

	        	lst = Addressee.ParseAddresses(mEvent.Optionals);
	        	if	(lst != null)
	        	{
	        		mCCAddresses.addAll(lst);
	        		
	        		updateCCList();
	        	}
	        	
	        	lst = Addressee.ParseAddresses(mEvent.Resources);
	        	if	(lst != null)
	        	{
	        		mResAddresses.addAll(lst);
	        		
	        		updateResList();
	        	}
			}
			// Checking the box fires the all-day listener set in setButtonHandlers. That listener
			// disables the time buttons and snaps the times.
			if	(mEvent.IsAllDay)
			{
				CheckBox chk = (CheckBox)findViewById(R.id.chkAllDay); 
				chk.setChecked(true);
			}
			
			if	(mEvent.IsOrganizer == false)
				hideUIForNonOrganizer();
		}

		// Without invite support, the participant section is hidden and no autocomplete cursors
		// are opened.
		if	(bMeetingInvites == false)
		{
			((LinearLayout)findViewById(R.id.llyParticipants)).setVisibility(View.GONE);
		}
		else
		{
			setToHandlers(bMeetingInvites);
			setCCHandlers(bMeetingInvites);
			setResHandlers(bMeetingInvites);
		}
		
		// The spinners are filled after mEvent is final, because they read its reminder, privacy,
		// status and folder values.
		handleReminderSpinner();
		handlePrivacySpinner();
		handleFBStatusSpinner();
		handleFolderSpinner();

		// Times forced by the availability screen override the ones loaded above.
		if	(mForceStart != null)
			mStartTime = mForceStart;

		if	(mForceEnd != null)
			mEndTime = mForceEnd;
		
		mForceStart = null;
		mForceEnd = null;
		
        updateTimes();
        
        mUserStartTime = mStartTime;
        mUserEndTime = mEndTime;
        
        if	(bProposing)
        {
        	hideUIForProposals();
        }

        // Parsed calendar data is moved into mRecurrenceData, so that saveEventBG treats it as a
        // new event.
        if	(biCal)
        {
        	// iCal data is saved as a new event.
        	mRecurrenceData = mEvent;
        	
        	mEvent = null;
        }
        
        ImageButton btnTag = (ImageButton)findViewById(R.id.btnTag);
       
        // The tag button is shown only when the provider supports categories.
        if	(sp.supportsCategories() == false )
        	btnTag.setVisibility(View.GONE);
        else
        {
        	btnTag.setVisibility(View.VISIBLE);
        	
        	final EditEvent ctx = this;
        	
        	btnTag.setOnClickListener(new View.OnClickListener(){

    			public void onClick(View v) {
    				Categorizer cat = new Categorizer();
    				
    				cat.pickCategories(mCurrentCats, ctx);
    			}
            });
        }
        
		// The snapshots are taken last, after every list is filled, so that only people removed
		// during this session receive cancellations. ArrayList.clone copies the list but not the
		// Addressee objects.
		mOriginalCCAddresses = (ArrayList<Addressee>)mCCAddresses.clone() ;
		mOriginalToAddresses = (ArrayList<Addressee>)mToAddresses.clone();
		mOriginalResAddresses = (ArrayList<Addressee>)mResAddresses.clone();

	}	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
    @Override
    public void onStart() {
        mDontClearStagedFiles = true;            
        super.onStart();

        // The edit options table is hidden on every start. mDontClearStagedFiles is set before the
        // base class's onStart runs.
        findViewById(R.id.tblEditOptions).setVisibility(View.GONE);
    }	
    
    /**
     * The progress dialog runs on the UI thread around the save. The activity is finished after
     * a successful save; a failed one keeps it open with a message.
     */
    class SaveInBG extends AsyncTask<String, Integer, Integer>
    {

    	/**
    	 * Progress dialog shown in onPreExecute and dismissed in onPostExecute.
    	 */
    	ProgressDialog		fetchProgress = null;
		
		public Context		context = null;
    	
		@Override
		protected Integer doInBackground(String... arg0)
		{
			// The result is 1 on success and null on failure; onPostExecute tests for null.
			// Database cleanup runs after either result.
			Integer saved = saveEventBG() ? 1 : null;

			BaseServiceProvider.cleanupDatabases();
			
			return saved;
		}

		@Override
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
			
			fetchProgress.dismiss();
			
			// A failed save keeps the screen open with a toast, and a successful one finishes it.
			if (result == null)
				com.fennolix.nitroid.helpers.UIHelpers.showToast(context, getString(R.string.cannot_save));
			else
				finish();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			fetchProgress = ProgressDialog.show(context, getString(R.string.please_wait), 
					getString(R.string.processing_), true);		

		}

    	
    }
    
    /**
     * Writes the new times and title into mEvent and builds the body from the proposal text and
     * the new timing. It produces the proposal from the original and new times, and starts a
     * send-mail intent addressed to the organizers.
     */
    private void	proposeEvent()
    {
		mEvent.StartDateTime = mStartTime;
		mEvent.EndDateTime = mEndTime;
		
		mEvent.Subject = getControlText(R.id.edtTitle);
		
		mEvent.Body = "\n\n" + MainApp.Instance.getString(R.string.new_time_proposed_) + "\n" +
		Event.getWidgetTimingString(mEvent.IsAllDay , mEvent.StartDateTime, 
				mEvent.EndDateTime); 
		
		String prop = mEvent.generateProposal(mProposalStartTime, mProposalEndTime);

		Intent intent = new Intent();
		
		intent.setAction("windroid.SEND_MAIL");
			
		intent.putExtra("windroid.extra.ICALATTACHMENT_PROP", prop);
		intent.putExtra("windroid.extra.TO_ADDRESS", mEvent.Organizers);
		intent.putExtra("windroid.extra.SUBJECT", getControlText(R.id.edtTitle));
		intent.putExtra("windroid.extra.BODY", mEvent.Body);
		
		startActivity(intent);

    }
    
	/**
	 * Forces the end to one hour after the start when it is earlier. Example: start 15:00 with end
	 * 14:00 gives an end of 16:00. All-day mode snaps both times to the morning, and the buttons
	 * then show dates such as "Tue, 05 Mar" and times in the app's time format. New Date objects
	 * are assigned instead of changing the old ones.
	 */
	protected void updateTimes()
	{
		if	(mStartTime.getTime() > mEndTime.getTime())
			mEndTime = new Date(mStartTime.getTime() + (60*60*1000));
		
		CheckBox chk = (CheckBox) findViewById(R.id.chkAllDay);

		if	(chk.isChecked())
		{
			mStartTime = new Date(StoopidHelpers.getMorningTime(mStartTime.getTime()));
			mEndTime = new Date(StoopidHelpers.getMorningTime(mEndTime.getTime()));
		}
		
		((Button)findViewById(R.id.btnStartDate)).setText(DateFormat.format("EEE, dd MMM", mStartTime) );
		((Button)findViewById(R.id.btnEndDate)).setText(DateFormat.format("EEE, dd MMM", mEndTime) );
		((Button)findViewById(R.id.btnStartTime)).setText(DateFormat.format(Constants.getDFMT_TIME(), mStartTime)
				);
		((Button)findViewById(R.id.btnEndTime)).setText(DateFormat.format(Constants.getDFMT_TIME(), mEndTime) );
	}
}
