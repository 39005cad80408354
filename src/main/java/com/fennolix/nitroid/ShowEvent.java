/*
 * Shows one calendar event from the local database and offers the actions that can be taken on it.
 * onNewIntent and onResume pick the event from the intent extras (OBJECT_ID first, then
 * EVENT_GUID, then ITEM_ID) into mEvent, and refreshView fills every view from it. Menu items
 * reply, forward, edit, propose a new time or delete, mostly by starting other screens through
 * custom intent actions. Deleting stores a cancellation record and a sync request before the local
 * rows are removed. The body is turned into HTML in a WebView with phone numbers wrapped in
 * tdphone links, and shouldOverrideUrlLoading uses SelectedPhoneNumber to join a number and a
 * follow-up code across two taps into one dial string.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.activesync.ASResponseSync;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.calendar.SliderViewBase;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.URLClickHandler;
import com.fennolix.nitroid.settings.DlgSnoozeSettings;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements URLClickHandler so that getWebClient can hand this activity to CustomWebView, and
 * tapped body links come back to shouldOverrideUrlLoading.
 */
public class ShowEvent extends BaseActivity implements URLClickHandler
{  
	
    /**
     * The event on screen. It stays null until onNewIntent or onResume finds a row, and
     * refreshView and the methods it calls dereference it without a check.
     */
    private Event mEvent = null;
    SimpleCursorAdapter mAdapter = null;

    /**
     * Static, so one value is shared by every instance of this screen. refreshView overwrites it
     * from the account preference and toggleAttendees flips it and saves it.
     */
    private static boolean mbShowAttendees = false;
    /**
     * Set once populateAttendees has built the list and cleared by clearAttendees, so the list is
     * built at most once per refresh.
     */
    private boolean mbAttendeesLoaded = false;
    /**
     * The first number tapped in the body. Null or empty means no dial is in progress; a second
     * tap adds its code to this number.
     */
    private String SelectedPhoneNumber = null;    

    @Override
    public void onCreate(Bundle icicle)
    {
    	
        super.onCreate(icicle);
        
        // Only the layout is set here. The event is loaded and drawn in onResume, which runs after
        // every creation.
        StoopidHelpers.setContentViewWithCatch(this, R.layout.showevent);
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    }
    
    @Override
    protected void onNewIntent(Intent newIntent)
    {
    	super.onNewIntent(newIntent);
    	// Replaces the stored intent so the getIntent call in onResume, which runs next, reads
    	// these extras and not the ones that first started the screen.
    	setIntent(newIntent);
    	String SelectedEventID = newIntent.getStringExtra("windroid.extra.OBJECT_ID");
        newIntent.getStringExtra("windroid.extra.CANCELEVENT");
        String eventGuid = newIntent.getStringExtra("windroid.extra.EVENT_GUID");
        long itemid = newIntent.getLongExtra("windroid.extra.ITEM_ID", -1);
        
        // Any one of the three identifiers is enough to load. OBJECT_ID wins over the GUID and the
        // GUID wins over the row id, as in onResume.
        if (!StoopidHelpers.isNullOrEmpty(eventGuid) || !StoopidHelpers.isNullOrEmpty(SelectedEventID) || itemid != -1)
        {
             // now pull this event
            SQLiteDatabase db = (SQLiteDatabase)BaseServiceProvider.getDatabase(this, true);
        	if(!StoopidHelpers.isNullOrEmpty(SelectedEventID))
        		mEvent = Event.getEventForID(db, SelectedEventID);
        	else if (!StoopidHelpers.isNullOrEmpty(eventGuid))
        		mEvent = Event.getEventForGUID(db, eventGuid);
        	else
        		mEvent = Event.getEventForID(db, itemid);
        }    	
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean menuCreated = super.onCreateOptionsMenu(menu);
        // The menu is only inflated for the full version with an event loaded; otherwise only the
        // menu built by the base class is shown.
        if (!LicenseHelpers.IsLite() && mEvent != null)
        {
            getMenuInflater().inflate(R.menu.showevent, menu);
            
           // The organizer has no "propose new time" entry, and the forward-series entry is
           // removed for events with no recurrence parent.
           if (mEvent.IsOrganizer)
            	menu.removeItem(R.id.mnuEvtPropose);
           
           if (mEvent.RecurrenceParent == null)
        	   menu.removeItem(R.id.mnuEvtForwardSeries);
            
           // Categorizing stays visible but disabled when the account's provider reports no
           // category support.
           if (!BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
               menu.findItem(R.id.mnuCategorize).setEnabled(false);

            menuCreated = true;
        }
        return menuCreated;
    }
    /**
     * Forwards the event as an iCal attachment on a new mail. For a series the parent row named by
     * RecurrenceParent is loaded and sent instead of this occurrence; if that row is missing
     * nothing is sent.
     */
    private void forwardEvent(boolean isSeries)
    {
        // pull the right event to sync
    	if (mEvent == null)
    		return;
    	
    	if (isSeries && mEvent.RecurrenceParent == null)
    		return;
    	
    	
    	Event eventToSend = null;
        if (!isSeries)
            eventToSend = mEvent;

        else
        {
            SQLiteDatabase db = (SQLiteDatabase)BaseServiceProvider.getDatabase(this, false);
        	eventToSend = Event.getEventForID(db, mEvent.RecurrenceParent);
        	
        	if (isSeries && (eventToSend == null))
        		return;
        }
                
        // The iCal text is built for this account's address with the PUBLISH method, and the mail
        // screen receives it as ICALATTACHMENT together with an "FW: " subject.
        String body = eventToSend.getiCal(mAccountParams.EmailAddress, eventToSend.Organizers, "PUBLISH");
        
        String subject = "FW: " + eventToSend.Subject;
        
    	Intent sendMail = new Intent();
    	sendMail.setAction("windroid.SEND_MAIL");
    	
    	sendMail.putExtra("windroid.extra.ICALATTACHMENT", body);
    	sendMail.putExtra("windroid.extra.SUBJECT", subject);
    	
    	startActivity(sendMail);
    }
    
    /**
     * Opens the event editor in proposal mode. An occurrence of a recurring event is sent on its
     * series parent, found by the RecurrenceParent id.
     */
    private void proposeNewTime()
    {
         // pull the right event to sync
    	if (mEvent == null)
    		return;
    	
    	// A recurring event with no parent reference cannot be resolved to a series, so the
    	// request is dropped.
    	if (mEvent.IsRecurrence && (mEvent.RecurrenceParent == null))
    		return;
    	
        Event eventToSend = mEvent;
         // a single occurrence of a recurring event proposes on its series parent
        if (mEvent.IsRecurrence && !mEvent.RecurrenceParent.equals(mEvent.EventID))
        {
            SQLiteDatabase db = (SQLiteDatabase)BaseServiceProvider.getDatabase(this, false);
        	eventToSend = Event.getEventForID(db, mEvent.RecurrenceParent);
        	
        	if (eventToSend == null)
        		return;
        }
        
    			   
    	Intent editEvent = new Intent();
    	editEvent.setAction("windroid.EDIT_EVENT");
    	editEvent.putExtra("windroid.extra.ITEM_ID", (long)eventToSend._id);
    	editEvent.putExtra("windroid.extra.PROPOSAL_MODE", true);
    	startActivity(editEvent);

    }
    
    /**
     * Opens a mail compose screen addressed to the organizers, with "RE: " before the subject and
     * the event body as text.
     */
    private void replyEvent(boolean IsAll)
    {
    	if (mEvent == null)
    	{
    		return;
    	}
    	
    	Intent sendMail = new Intent();
    	sendMail.setAction("windroid.SEND_MAIL");
    	if (!StoopidHelpers.isNullOrEmpty(mEvent.Organizers))
    	{
    		sendMail.putExtra("windroid.extra.TO_ADDRESS", mEvent.Organizers);
    	}
    	
    	if (IsAll)
    	{
    		// Reply-all copies required and optional attendees, joined with ";". For example
    		// Attendees "a@x;b@x" and Optionals "c@x" give "a@x;b@x;c@x", and if Attendees is
    		// empty only Optionals are used. Resources are never copied.
    		String CcAddresses = mEvent.Attendees;
    		if (StoopidHelpers.isNullOrEmpty(CcAddresses))
    			CcAddresses = mEvent.Optionals;
    		else if (!StoopidHelpers.isNullOrEmpty(mEvent.Optionals))
    				CcAddresses = CcAddresses + ";" + mEvent.Optionals;
    		
    		if (!StoopidHelpers.isNullOrEmpty(CcAddresses))
    		{
    	    	sendMail.putExtra("windroid.extra.CC_ADDRESS", CcAddresses);    			
    		}
    	}
    	
    	if (!StoopidHelpers.isNullOrEmpty(mEvent.Subject))
    	{
    		sendMail.putExtra("windroid.extra.SUBJECT", "RE: " + mEvent.Subject);
    	}
    	
    	String eventBody = mEvent.getEventBody();
    	if (!StoopidHelpers.isNullOrEmpty(eventBody))
    	{
    		sendMail.putExtra("windroid.extra.BODY", eventBody);
    	}
    	
    	startActivity(sendMail);    	
    }
    
    /**
     * Needs mEvent to be set. The editor finds the event by row id, and EDIT_SERIES is only added
     * when true, so for a single occurrence the extra is simply absent.
     */
    private void editEvent(boolean IsSeries)
    {
        Intent editEvent = new Intent();
        editEvent.putExtra("windroid.extra.ITEM_ID", (long) mEvent._id);
        editEvent.setAction("windroid.EDIT_EVENT");
        if (IsSeries)
        	editEvent.putExtra("windroid.extra.EDIT_SERIES", true);
        startActivity(editEvent);  	
    }
    
    /**
     * Offers series, this occurrence or cancel. The cancel button has no listener and just closes
     * the dialog.
     */
    private void askEditSeries()
    {
        if (mEvent != null)
        {
            String title = getString(R.string.edit_event);
            String description = getString(R.string.would_you_like_to_edit_this_occurrence_or_the_series_);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(description);

            builder.setPositiveButton(R.string.series, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    editEvent(true);
                }
            });
            builder.setNeutralButton(R.string.this_event, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    editEvent(false);
                }
            });

            builder.setNegativeButton(R.string.cancel, null);
            
            builder.show();            
        }
    }
    
    /**
     * Asks for confirmation before deleting. Each confirming button sets CANCELEVENT_DONE on the
     * launching intent, returns RESULT_OK and closes the screen, so the caller can tell the event
     * is gone.
     */
    private void delEventAfterConfirm()
    {
        if (mEvent != null)
        {
            String title = getString(R.string.delete_event);
            String description = getString(R.string.are_you_sure_you_want_to_delete_this_event_);
            
            if (mEvent.RecurrenceParent != null)
            {
                title = getString(R.string.delete_event);
                description = getString(R.string.would_you_like_to_delete_just_this_event_or_the_series_);
            }
            
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(description);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	deleteEvent(mEvent);
                    
                     // now close this screen
                    Intent resultVal = getIntent();
                    resultVal.putExtra("windroid.extra.CANCELEVENT_DONE", "true");
                    setResult(Activity.RESULT_OK, resultVal);
                    finish();                        
                }
            });

            // For an occurrence, calling setPositiveButton again replaces the earlier yes button
            // with a series button that runs the same full delete. The neutral button removes only
            // this occurrence through SliderViewBase.
            if (mEvent.RecurrenceParent != null)
            {
	            builder.setPositiveButton(R.string.series, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    deleteEvent(mEvent);
	                    
	                     // now close this screen
	                    Intent resultVal = getIntent();
	                    resultVal.putExtra("windroid.extra.CANCELEVENT_DONE", "true");
	                    setResult(Activity.RESULT_OK, resultVal);
	                    finish();
	                    
	                }
	            });
	            builder.setNeutralButton(R.string.this_event, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    SliderViewBase.deleteEventOcurrence(mEvent);

                         // now close this screen
	                    Intent resultVal = getIntent();
	                    resultVal.putExtra("windroid.extra.CANCELEVENT_DONE", "true");
	                    setResult(Activity.RESULT_OK, resultVal);
	                    finish();                        
	                }
	            });
            }

            builder.setNegativeButton(R.string.no, null);
            
            builder.show();            
        }
    }
    
    /**
     * Static and built on MainApp.Instance so it can be called without this screen. It builds a
     * cancellation record from the event, enqueues a sync request, then deletes the local rows and
     * starts a refresh.
     */
    public static void deleteEvent(Event eventToDel)
    {
    	
        SQLiteDatabase db = (SQLiteDatabase)BaseServiceProvider.getDatabase(MainApp.Instance, false);
        
        try
        {
             // 1st create a deleted message for it
            Event eventToRem = new Event();
            // Copies what the cancellation needs from the event being deleted: the original id and
            // change key, folder, subject, times and every party list.
            eventToRem.Operation = 3; // meeting cancellation
            eventToRem._id = -1;
            eventToRem.OriginalEventID = eventToDel.EventID;
            eventToRem.FolderID = eventToDel.FolderID;
            eventToRem.OriginalEventChangeKey = eventToDel.EventChangeKey;

             // the cancellation record gets a new ID
            eventToRem.EventID = UUID.randomUUID().toString().replace("-", "");
            
            eventToRem.Direction = 2;
            eventToRem.Status = 2;
            eventToRem.Subject = eventToDel.Subject;
            eventToRem.StartDateTime = eventToDel.StartDateTime;
            eventToRem.EndDateTime = eventToDel.EndDateTime;
            eventToRem.Attendees = eventToDel.Attendees;
            eventToRem.Optionals = eventToDel.Optionals;
            eventToRem.Resources = eventToDel.Resources;
            eventToRem.IsOrganizer = eventToDel.IsOrganizer;
            
             // an occurrence refers to its series
            if (eventToDel.RecurrenceParent != null)
                eventToRem.OriginalEventID = eventToDel.RecurrenceParent;

            // Only a non-null result is saved.
            MailMessage msgSent = ASResponseSync.enqueueRequest(eventToDel, true, 0, null, db);
            if (msgSent != null)
            	msgSent.save(db, null);                

            // The cancellation record is saved before the deletes, so it stays in the database
            // even if a later delete throws.
            eventToRem.save(db, "");
            
            // Removes this row by row id, then any row with the original EventID, then every row
            // whose RecurrenceParent is that id.
            eventToDel.deleteWhere(db, "_id=" + eventToDel._id, "");
            eventToDel.deleteWhere(db, "EventID='" + eventToRem.OriginalEventID + "'", "");
            eventToDel.deleteWhere(db, "RecurrenceParent='" + eventToRem.OriginalEventID + "'", "");
        }
        catch(Exception ex)
        {
            // Any failure is only logged. The rows that were already written or deleted stay as
            // they are.
            Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
        }
        
        // Runs whether the try block finished or not, so the queued work is picked up by the next
        // refresh.
        StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
    }
    
    protected void loadPhoneURL(String Phone)
    {
        // Encoded spaces are removed before parsing so the dialer gets a continuous number. Phone
        // must not be null.
        Uri phone = Uri.parse(Phone.replace("%20", ""));
        Intent phoneIntent = new Intent(Intent.ACTION_CALL,  phone);
        startActivity(phoneIntent);      	
    }
    
    private WebViewClient getWebClient()
    {
    	return CustomWebView.GetWebViewClient(this, this);
    }

    @Override
    public void doRefreshView()
    {
    	refreshView();
    }
    
    /**
     * Redraws the whole screen from mEvent and needs the event to be loaded. It is called from
     * onResume, doRefreshView and setReminderTime after a reminder change.
     */
    private void refreshView()
    {
        TextView txtSubject = (TextView) findViewById(R.id.txtSubjectAppointment);
        txtSubject.setText(mEvent.Subject);
        
        TextView txtTimes = (TextView) findViewById(R.id.txtFromTo);
        txtTimes.setText(mEvent.getWidgetTimingString());
        
        TextView txtCategories = (TextView) findViewById(R.id.txtCatBlock);
        txtCategories.setText(CategoryManager.getCategoryString(mEvent.CatIDs));
        
        TextView txtCancel = (TextView) findViewById(R.id.txtCancel);
        // Cancel leaves dial mode: it hides the dial panel, forgets the first number and redraws
        // the body in the normal (non-conference) mode.
        txtCancel.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view) {
	              findViewById(R.id.layDialMode).setVisibility(View.GONE);
	              SelectedPhoneNumber = null;
	          	  updateBody(false);
	          }
	      });

        // The map listener reads the location from the button tag, so it is only installed when
        // there is a location to search for.
        if (mEvent.Location != null && mEvent.Location.length() > 0)
        {
        	Button btnMapLocation = (Button) findViewById(R.id.btnMapLocation);
            btnMapLocation.setTag(mEvent.Location);
            setupMappingListener(btnMapLocation);
        }
        
        Button btnMapLocation = (Button) findViewById(R.id.btnMapLocation);
        // The button is shown only when a location exists and the helper device check is false,
        // and the DisableLinks policy hides it in every case.
        btnMapLocation.setVisibility(!StoopidHelpers.isKindle() && mEvent.Location != null && mEvent.Location.length() > 0 ? View.VISIBLE : View.GONE);
        
        if (GlobalPolicies.DisableLinks)
        	findViewById(R.id.btnMapLocation).setVisibility(View.GONE);
                
        Button btnRedial = (Button) findViewById(R.id.btnRedial);
        // Redial uses the URL saved after the last dial. With no saved URL the button is hidden.
        if (mEvent.ErrorMessage != null && mEvent.ErrorMessage.length() > 0)
        {
            // ErrorMessage holds the last dialed URL
            btnRedial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse(mEvent.ErrorMessage));
                    startActivity(phoneIntent);              
                }
            });
        }
        else
        {
            btnRedial.setVisibility(View.GONE);
        }
   

        TextView txtOrganizer = (TextView) findViewById(R.id.txtOrganizer);
        if (mEvent.Organizers == null || mEvent.Organizers.length() == 0)
        	txtOrganizer.setVisibility(View.GONE);
        else
        {
        	// The organizers are stored separated by ";" and shown one per line.
        	txtOrganizer.setText(mEvent.Organizers.replace(";", "\n"));
        	txtOrganizer.setVisibility(View.VISIBLE);        	
        }
        
        mbShowAttendees = BaseServiceProvider.getAccountInfo(this, "Exchange Mail").showPartiesEvent();
            
        // The list is cleared before updateAttendees runs so that, if parties are shown,
        // populateAttendees builds it again from the current event.
        clearAttendees();
        updateAttendees(mbShowAttendees);
        // Draws the body in normal mode, so a refresh in the middle of a conference dial shows the
        // default number links again.
        updateBody(false);
          
          Button btnMapLocation2 = (Button) findViewById(R.id.btnReminder);
          // The label shows the event's current reminder and is updated when setReminderTime
          // refreshes the view.
          btnMapLocation2.setText(mEvent.getReminderDescription());
          btnMapLocation2.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                popupReminder();
              }
          });          
          
          LinearLayout layCategories = (LinearLayout) findViewById(R.id.layCatBar);
          if (!BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
          	layCategories.setOnClickListener(null);
          else
          {
          	// Keeps the activity in a variable so the listener can give it to Categorizer as the
          	// BaseActivity.
          	final BaseActivity me = this;
          	layCategories.setOnClickListener(new View.OnClickListener() {
          		public void onClick(View view2)
          		{
          			new Categorizer().setCategories(mEvent, mEvent.CatIDs, null, me);
          		}
          	});
          }

          Button btnShowAttendees = (Button) findViewById(R.id.btnShowAttendees);
          btnShowAttendees.setOnClickListener(new View.OnClickListener() {
              public void onClick(View view) {
                  toggleAttendees();
              }
          });
      }
             
    
    /**
     * Uses a managed dialog. onCreateDialog builds it once for this ID and onPrepareDialog resets
     * it before each showing.
     */
    protected void popupReminder()
    {
    	showDialog(17);
    }
    
        /**
         * Minutes left until ReminderAt, rounded down, and only for ReminderStatus 1, 13 or 11.
         * For example a reminder 150,000 ms away gives 2, while one 59,000 ms away or already past
         * gives 0.
         */
        private int getEventReminderTime()
        {
        	int nMins = 0;
        	if (mEvent != null && mEvent.ReminderAt != null && (mEvent.ReminderStatus == 1 || mEvent.ReminderStatus == 13 || mEvent.ReminderStatus == 11))
        	{
        		long millisTill = mEvent.ReminderAt.getTime() - Calendar.getInstance().getTimeInMillis();
        		millisTill /= 60000; // divide by milliseconds per minute
        		if (millisTill > 0)
        			nMins = (int)millisTill;
        	}
        	
        	return nMins;
        }
        
        /**
         * Resets Cancelled and the minutes on every showing, because the same dialog object is
         * reused. Android calls the cancel listener before the dismiss listener, so a cancelled
         * dialog reaches onDismiss with the flag already set and no reminder is stored.
         */
        @Override
        public void onPrepareDialog(int ID, Dialog dlg)
        {
        	switch(ID)
        	{
        		case 17:
        			dlg.setTitle(R.string.reminder);
        			DlgSnoozeSettings snzSettings = (DlgSnoozeSettings)dlg;
        			snzSettings.SnoozeMinutes = getEventReminderTime();
        			snzSettings.Cancelled = false;
        			snzSettings.ReminderSetting = true;
        			snzSettings.setOnCancelListener(new DialogInterface.OnCancelListener()
        			{
						@Override
						public void onCancel(DialogInterface dialog) {
							((DlgSnoozeSettings)dialog).Cancelled = true;
						}
        			});
        			snzSettings.setOnDismissListener(new DialogInterface.OnDismissListener()
        			{
						@Override
						public void onDismiss(DialogInterface dialog) {
							if (!((DlgSnoozeSettings)dialog).Cancelled)
							{
								//set reminder
								setReminderTime(((DlgSnoozeSettings)dialog).SnoozeMinutes);									
							}
						}
        				
        			});
        				
        			break;
        		default:
        			super.onPrepareDialog(ID, dlg);
        	}
        }

        @Override
        public Dialog onCreateDialog(int ID)
        {
        	// This ID gets a DlgSnoozeSettings; any other ID is passed to the base class.
        	Dialog retDialog = null;
        	
        	switch(ID)
        	{
        		case 17:
        			retDialog = new DlgSnoozeSettings(this);
        			break;
        		default:
        			retDialog = super.onCreateDialog(ID);
        			break;
        	}
        	
        	return retDialog;
        }
        
    /**
     * If decoding fails the exception is ignored and the button keeps its previous image.
     */
    private void setBitmap(ImageButton imgButton, int resID)
    {
        try
        {
            Bitmap bmpResIcon = BitmapFactory.decodeResource(getResources(), resID);
            imgButton.setImageBitmap(bmpResIcon);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Fills tdContact for each addressee that has an email, with the matching local contact.
     * Addressees with no email are left unchanged, and a null list does nothing.
     */
    private void loadContacts(ArrayList<Addressee> cntList)
    {
        if (cntList != null)
        {
        	SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
        	
            for (int sCnt = 0; sCnt < cntList.size(); sCnt++)
            {
                Addressee addr = cntList.get(sCnt);
                if (!StoopidHelpers.isNullOrEmpty(addr.Email))
                {
                    addr.tdContact = Contact.getContactForEmail(db, addr.Email);
                }
            }
        }
    }
    
    /**
     * Adds a header row, then one row for each addressee. Empty or null lists are skipped so no
     * header appears without rows under it.
     */
    private void addContactItems(ArrayList<Addressee> cntList, String Group)
    {
        if (cntList == null || cntList.size() == 0)
            return;
        
        LinearLayout llAttendees = (LinearLayout) findViewById(R.id.layAttendeeList);

        View newTxtView = StoopidHelpers.inflateWithCatch(this, R.layout.attendee_separator_row , null);
        ((TextView) newTxtView.findViewById(R.id.txtHeader)).setText(Group);
        llAttendees.addView(newTxtView);
        
        for (int sCnt = 0; sCnt < cntList.size(); sCnt++)
        {
            Addressee addr = cntList.get(sCnt);

                 // create this into a contact view
                View cntView = StoopidHelpers.inflateWithCatch(this, R.layout.attendee_selector_row , null);
                ((TextView)cntView.findViewById(R.id.ContactName)).setText(addr.Name);
                ((TextView)cntView.findViewById(R.id.ContactEmail)).setText(addr.Email);

                llAttendees.addView(cntView);
                
                ImageButton ImageDetail = (ImageButton) cntView.findViewById(R.id.BtnAddOrView);
                // Each row's button carries its Addressee in the tag, and the listener reads it
                // from there when tapped.
                ImageDetail.setTag(addr);
                
                // A matched contact opens ShowContact by its row id. Without a match the button
                // opens EditContact filled with the addressee's email and name. Failures to start
                // either screen are ignored.
                if(addr.tdContact!=null)
                {
                	setBitmap(ImageDetail, R.drawable.open_contact);
                	final Context ctx = this;
                	ImageDetail.setOnClickListener(new View.OnClickListener() {
                          public void onClick(View v) {
                              try
                              {
                                  Addressee addr = (Addressee)v.getTag();
                                  Intent i = new Intent(ctx, ShowContact.class);
                                  int itmid = addr.tdContact._id;
                                  i.putExtra("windroid.extra.ITEM_ID", (long)itmid);
                                  ctx.startActivity(i);
                              }
                              catch (Exception ex)
                              {
                              }
                          }

                    });
             
                }
                else
                {
                	setBitmap(ImageDetail, R.drawable.ic_action_addcontact);
                	final Context ctx = this;
                	ImageDetail.setOnClickListener(new View.OnClickListener() {
                          public void onClick(View v) {
                              try
                              {
                                  Addressee addr = (Addressee)v.getTag();
                                  Intent i = new Intent(ctx, EditContact.class);
                                  i.putExtra("windroid.extra.CONTACT_EMAIL", addr.Email);
                                  i.putExtra("windroid.extra.CONTACT_NAME", addr.Name);
                                  ctx.startActivity(i);
                              }
                              catch (Exception ex)
                              {
                              }
                          }

                    });             	
                }
        }
    }
    
    private void clearAttendees()
    {
    	mbAttendeesLoaded = false;
        LinearLayout llAttendees = (LinearLayout) findViewById(R.id.layAttendeeList);
        llAttendees.removeAllViews();    	
    }
    
    /**
     * Parses the four ";" lists, matches them to contacts, and then draws them in the order
     * organizer, required, optional, resources. The early return keeps the rows from being added
     * twice until clearAttendees runs.
     */
    private void populateAttendees(String organizers, String attendees, String optionals, String resources)
    {
    	if (mbAttendeesLoaded)
    		return;

    	CallLogger.Log("Populating attendees");
    	ArrayList<Addressee> a1 = Addressee.ParseAddresses(attendees);
        ArrayList<Addressee> a2 = Addressee.ParseAddresses(optionals);
        ArrayList<Addressee> a3 = Addressee.ParseAddresses(resources);
        ArrayList<Addressee> a4 = Addressee.ParseAddresses(organizers);
        
        loadContacts(a1);
        loadContacts(a2);
        loadContacts(a3);
        loadContacts(a4);
    	
    	LinearLayout llAttendees = (LinearLayout) findViewById(R.id.layAttendeeList);
        // Clears any rows left over before adding new ones, so the list never holds two copies.
        llAttendees.removeAllViews();
        
        addContactItems(a4, getString(R.string.organizer));
        addContactItems(a1, getString(R.string.required));
        addContactItems(a2, getString(R.string.optional));
        addContactItems(a3, getString(R.string.resources)); 
        mbAttendeesLoaded = true;
    }
    
    /**
     * Builds the HTML for the notes view, or hides the notes bar when subject, location and body
     * are all empty. A body that already contains "<html" is shown as it is, without the labels or
     * phone links.
     */
    private void updateBody(boolean ConfMode)
    {
        if (!StoopidHelpers.isNullOrEmpty(mEvent.Body) || !StoopidHelpers.isNullOrEmpty(mEvent.Location) || !StoopidHelpers.isNullOrEmpty(mEvent.Subject))
        {
            String html = StoopidHelpers.linkifyString(mEvent.Body);
            String loc = StoopidHelpers.linkifyString(mEvent.Location);
            String sub = StoopidHelpers.linkifyString(mEvent.Subject);

            if (StoopidHelpers.isNullOrEmpty(html))
                html = "";
            // Plain-text line breaks become <br/> so the WebView keeps them.
            html = html.replace("\n", "<br/>\n");

            if (!html.contains("<html"))
            {
                String additional = "";

                if (!StoopidHelpers.isNullOrEmpty(sub))
                    additional += "<b>" + getString(R.string.what_) + "</b> " + sub.replace("\n", "<br/>\n");

                if (!StoopidHelpers.isNullOrEmpty(loc))
                {
                    if (additional.length() > 0)
                        additional += "<br/>\n";

                    additional += "<b>" + getString(R.string.where_) + "</b> <i>" + loc.replace("\n", "<br/>\n") + "</i>\n";

                }

                if (additional.length() > 0)
                    additional += "<br/>\n";

                // The labelled what and where lines come before the notes label and the body.
                // Phone links are added after all the text is joined, so numbers in the subject
                // and location become tappable too.
                html = additional + "<b>" + getString(R.string.notes_) + "</b><br/>\n" + html;
                // ConfMode broadens the number pattern once dial mode is on, so that a short code
                // can be tapped as the second part of a dial.
                html = processForConfDialing(html, ConfMode);
                html = "<html><body>\n" + html + "</body></html>\n";
            }

            WebView wwEventBody = (WebView) findViewById(R.id.htmlEventBody);
            wwEventBody.setWebViewClient(this.getWebClient());

            WebSettings ws = wwEventBody.getSettings();
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // LOAD_NO_CACHE and loading the HTML with a base URL make every refresh draw from the
            // string just built.
            wwEventBody.loadDataWithBaseURL("http://www.app.example/fake", html, "text/html", "utf-8", null);  

        }
        else
        {
            // nothing to show, hide the notes bar
            LinearLayout layEventNotes = (LinearLayout) findViewById(R.id.barEventNotes);
            layEventNotes.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the chosen number in the dial panel. Tapping it dials the number alone; with no number
     * chosen, the tap listener is removed.
     */
    private void updateSelectedPhone()
    {
    	TextView txtDialingNumber = (TextView) findViewById(R.id.txtDialingNumber);
    	txtDialingNumber.setText(this.SelectedPhoneNumber);
    	    	
    	if (StoopidHelpers.isNullOrEmpty(SelectedPhoneNumber))
    		txtDialingNumber.setOnClickListener(null);
    	else
    	txtDialingNumber.setOnClickListener(new View.OnClickListener() {
	          public void onClick(View view) {
	        	  // Spaces are removed, the number is percent-encoded, and then the commas are
	        	  // decoded again. For example "555 0100,,12#" becomes "tel:5550100,,12%23".
	        	  String dialURL = "tel:" + Uri.encode(SelectedPhoneNumber.replace(" ", ""));
	        	  dialURL = dialURL.replace("#", "%23").replace("%2C", ",").replace("%20", "");
	        	  CallLogger.Log("Dialing URL : " + dialURL);
	        	  Intent phoneIntent = new Intent(Intent.ACTION_CALL,  Uri.parse(dialURL));
	        	  startActivity(phoneIntent);
	        	  
	        	  findViewById(R.id.layDialMode).setVisibility(View.GONE);
	        	  // The dial URL is saved in ErrorMessage and the event is stored, so the redial
	        	  // button can use it after the screen is drawn again.
	        	  mEvent.ErrorMessage = dialURL;
	        	  SelectedPhoneNumber = null;
	        	  ((TextView) findViewById(R.id.txtDialingNumber)).setText("");
	        	  mEvent.save(BaseServiceProvider.getAppDatabase(), null);
	          }
    	});
    }
    
    /**
     * Replaces each URL in the HTML with a placeholder and records placeholder to URL in
     * mangledLinks, so the phone patterns cannot link digits inside addresses. The loop ends
     * because a placeholder never matches the URL pattern, so each pass uses up one URL.
     */
    private String MangleLinks(String htmlStr, HashMap<String,String> mangledLinks)
    {
        Pattern linkPattern = Pattern.compile("\\b(https?|ftp|file):/[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
        
        for (;;)
        {
            Matcher mtcLinks = linkPattern.matcher(htmlStr);
            String uid = makeMangledUID();
            // The placeholder ends with the digits of the map size plus one, in reverse order,
            // written as letters 'a' to 'j', so every link gets its own key. For example a size of
            // 11 gives n = 12 and the letters "cb".
            for (int n = mangledLinks.size() + 1; n > 0; n /= 10)
                uid += (char)('a' + n % 10);
            uid += "__";

                 // now find the next one
                if (mtcLinks.find())
                {
                    String originalLink = mtcLinks.group();
                    htmlStr = mtcLinks.replaceFirst(uid);
                     
                    mangledLinks.put(uid, originalLink);
                }
                else
                    return htmlStr;
        }
    }
    
    /**
     * Writes the current millisecond time as letters, lowest digit first, between "__" marks. For
     * example 1205 gives "__fach__". The result has no digits, so no number pattern can match
     * inside it.
     */
    private String makeMangledUID()
    {
        String val = "";
        long ticks = Calendar.getInstance().getTimeInMillis();
        int i = 0;

        while (ticks > 0)
        {
            i = (int)(ticks % 10);
            ticks /= 10;

            char c = 'a';
            c += i;

            val += c;
        }

        return "__" + val + "__";
    }
    
    /**
     * Hides the links, wraps every number match in a tdphone anchor, then puts the original links
     * back. The default pattern needs at least 8 characters (1 + 6 + 1), so a code such as "4321"
     * is only linked by the extra ConfMode pattern, which accepts any run of 4 or more digits,
     * spaces, dashes or dots.
     */
    private String processForConfDialing(String htmlStr, boolean ConfMode)
    {
        HashMap<String,String> m = new HashMap<String,String>();
        String r = MangleLinks(htmlStr, m);

        Pattern number = null;
        if (ConfMode)
        	number = Pattern.compile("([\\(\\+[0-9]\\)]+[0-9\\- \\,;#\\*\\.\\(\\)]{6,}[0-9#\\*,;]+)|([0-9\\- \\.]{4,}+)", Pattern.CASE_INSENSITIVE);
        else
        	number = Pattern.compile("[\\(\\+[0-9]\\)]+[0-9\\- \\,;#\\*\\.\\(\\)]{6,}[0-9#\\*,;]+", Pattern.CASE_INSENSITIVE);
        Matcher mtcNumber = number.matcher(r);

        // $0 puts the matched text into both the link target and the visible text, so tapping it
        // passes the same number to shouldOverrideUrlLoading.
        r = mtcNumber.replaceAll("<a href=\"tdphone:$0\">$0</a>");

        for (String mangledVal : m.keySet())
        {
            r = r.replace(mangledVal, m.get(mangledVal));
        }

        return r;
    }

    /**
     * Shows the parties section when any of the four lists is non-empty. The list itself is only
     * built when it is shown, and the button says hide or show to match.
     */
    private void updateAttendees(boolean ShowButton)
    {
        LinearLayout layAttendees = (LinearLayout) findViewById(R.id.layAttendees);
        if ((mEvent.Attendees != null && mEvent.Attendees.length() > 0) || (mEvent.Optionals!=null && mEvent.Optionals.length() > 0)
        	|| (mEvent.Resources != null && mEvent.Resources.length() > 0) || (mEvent.Organizers != null && mEvent.Organizers.length() > 0))
        {
        	layAttendees.setVisibility(LinearLayout.VISIBLE);

            LinearLayout layAttendeeList = (LinearLayout) findViewById(R.id.layAttendeeList);
        	layAttendeeList.setVisibility(ShowButton ? View.VISIBLE  : View.GONE);
            Button btnShowAttendees = (Button) findViewById(R.id.btnShowAttendees);
            if (ShowButton)
            {
            	btnShowAttendees.setText(R.string.hide_parties);
                populateAttendees(mEvent.Organizers, mEvent.Attendees, mEvent.Optionals, mEvent.Resources);             	
            }
            else
            	btnShowAttendees.setText(R.string.show_parties);
            
        }
        else
        {
        	// no attendees hide the layout
        	layAttendees.setVisibility(LinearLayout.GONE);
        }    	
    }
    
    /**
     * Flips the setting and stores it for the account. The account is reloaded first so that only
     * this flag changes in what is saved. Save failures are ignored and the view is updated
     * anyway.
     */
    protected void toggleAttendees()
    {
        mbShowAttendees = !mbShowAttendees;
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try
        {
            mAccountParams.reload(db);
            mAccountParams.setShowPartiesEvent(mbShowAttendees);
            mAccountParams.save(db, "");
        }
        catch (Exception ex)
        {
        	
        }

        updateAttendees(mbShowAttendees);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean eventHandled = false;

        Uri uri = Uri.parse(url);
        // Only tdphone links are handled here. Any other scheme returns false, so the WebView
        // loads it as usual.
        if (uri.getScheme() != null && uri.getScheme().equalsIgnoreCase("tdphone"))
        {
            // short circuit to the default local stuff
            int cln = url.indexOf(':');
            if (cln <= 0)
                return false;

            // Everything after the first ':' with spaces removed. A ConfMode match may start with
            // a space, and removing spaces handles that.
            String Phone = url.substring(cln + 1).replace(" ", "").replace("%20","");
            
            if(StoopidHelpers.isNullOrEmpty(SelectedPhoneNumber))
            {
            	SelectedPhoneNumber = Phone;
            	
            	// A number that already holds '#' is treated as complete and dialed at once, with
            	// '#' encoded as %23.
            	if(SelectedPhoneNumber.contains("#"))
            	{
              	  String dialURL = "tel:" + Uri.encode(SelectedPhoneNumber.replace(" ", ""));
              	  dialURL = dialURL.replace("#", "%23").replace("%2C", ",").replace("%20", "");
            	  CallLogger.Log("Dialing URL : " + dialURL);
            	  Intent phoneIntent = new Intent(Intent.ACTION_CALL,  Uri.parse(dialURL));
            	  startActivity(phoneIntent);
            	  eventHandled = true;
            	}
            	else
            	{
            		// Otherwise dial mode starts: the panel shows the number, and the body is
            		// drawn in ConfMode so that short codes become links for the second tap.
            		findViewById(R.id.layDialMode).setVisibility(View.VISIBLE);
            		updateSelectedPhone();
              	  	updateBody(true);
              	  	eventHandled = true;            		
            	}
              }
            else
            {
            	  // On the second tap, with the "don't dial" box checked, ";code#" is added to the
            	  // number shown, and tapping the number dials the joined string.
            	  if(((CheckBox)findViewById(R.id.chkDontDial)).isChecked())
            	  {
	            	  SelectedPhoneNumber += ";" + uri.getSchemeSpecificPart().trim().replace(" ", "") + "#";
	            	  SelectedPhoneNumber = SelectedPhoneNumber.replace(" ", "");
	                  updateSelectedPhone();
            	  }
            	  else
            	  {
	            	  // Otherwise the number and code are dialed together. For example "5550100"
	            	  // and then "4321" give "tel:5550100;4321%23". The URL is then saved for
	            	  // redial and dial mode is cleared.
	            	  String dialURL = "tel:" + SelectedPhoneNumber.replace(" ", "") + ";" + uri.getSchemeSpecificPart().trim().replace(" ", "") + "#";
		              dialURL = dialURL.replace("#", "%23").replace("%2C", ",").replace("%20", "");
		              CallLogger.Log("Dialing URL : " + dialURL);
		              Intent phoneIntent = new Intent(Intent.ACTION_CALL,  Uri.parse(dialURL));
		              startActivity(phoneIntent);
		              
		              findViewById(R.id.layDialMode).setVisibility(View.GONE);
		              
		        	  mEvent.ErrorMessage = dialURL;
		        	  SelectedPhoneNumber = null;
		        	  ((TextView) findViewById(R.id.txtDialingNumber)).setText("");
		        	  mEvent.save(BaseServiceProvider.getAppDatabase(), null);
            	  }
            	  eventHandled = true;
            }
        }

        return eventHandled;
    }

    
    /**
     * Stores the new reminder, asks the account's provider to set its appointment alarms again,
     * and redraws so the reminder label shows the change.
     */
    protected void setReminderTime(int Minutes)
    {
    	mEvent.snooze(this, Minutes);
    	BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").RefreshAppointmentAlarms();
    	refreshView();    	
    }

    @Override
    public void onResume()
    {
        super.onResume();      

         // see if a new message was sent from the meeting
        Intent i = getIntent();
        // The event is looked up again on every resume, so changes made in the editor show up on
        // return. The GUID extra is converted with Event.convertGuidToUID before the lookup.
        if (i != null)
        {
            String SelectedEventID = i.getStringExtra("windroid.extra.OBJECT_ID");
            long selAppID = i.getLongExtra("windroid.extra.ITEM_ID", -1);
            String SelectedEventAction = i.getStringExtra("windroid.extra.CANCELEVENT");
            String eventGuid = Event.convertGuidToUID(i.getStringExtra("windroid.extra.EVENT_GUID"));

            if (!StoopidHelpers.isNullOrEmpty(eventGuid) || !StoopidHelpers.isNullOrEmpty(SelectedEventID) || selAppID != -1)
            {
                 // now pull this event
                SQLiteDatabase db = (SQLiteDatabase)BaseServiceProvider.getDatabase(this, true);
            	if(!StoopidHelpers.isNullOrEmpty(SelectedEventID))
            		mEvent = Event.getEventForID(db, SelectedEventID);
            	else if (!StoopidHelpers.isNullOrEmpty(eventGuid))
            		mEvent = Event.getEventForGUID(db, eventGuid);
            	else
            		mEvent = Event.getEventForID(db, selAppID);
            	
            	// If no row matches, the screen closes at once and no views are filled.
            	if (mEvent == null)
            	{
            		finish();
            		return;
            	}

                 // see if there is an action to be performed 
                if (StoopidHelpers.isYes(SelectedEventAction))
                    delEventAfterConfirm();

                refreshView();
            }
        }
    }

    /**
     * Removes the custom web client while paused. updateBody sets it again when the body is drawn
     * with content.
     */
    @Override
    public void onPause()
    {
    	((WebView)findViewById(R.id.htmlEventBody)).setWebViewClient(null);
    	super.onPause();
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Only items the base class did not handle reach these branches, and true is returned for
        // every item.
        if (!super.onOptionsItemSelected(item))
        {
            if (item.getItemId() == R.id.mnuEvtReply)
            {
            	replyEvent(false);
            }
            else if (item.getItemId() == R.id.mnuEvtReplyAll)
            {
            	replyEvent(true);
            }
            else if (item.getItemId() == R.id.mnuEditEvent)
            {
            	// A one-off event with no recurrence parent is edited directly. Anything recurring
            	// first asks whether to edit the occurrence or the series.
            	if (!mEvent.IsRecurrence && (mEvent.RecurrenceParent == null))
            		editEvent(false);
            	else
            		askEditSeries();
            }
            else if (item.getItemId() == R.id.mnuDeleteEvent)
            {
            	delEventAfterConfirm();
            }
            else if (item.getItemId() == R.id.mnuEvtPropose)
            {
            	proposeNewTime();
            }
            else if (item.getItemId() == R.id.mnuEvtForward)
            {
            	forwardEvent(false);
            }
            else if (item.getItemId() == R.id.mnuEvtForwardSeries)
            {
            	forwardEvent(true);
            }
            else if (item.getItemId() == R.id.mnuCategorize)
            {
            	new Categorizer().setCategories(mEvent, mEvent.CatIDs, null, this);
            }   
            
           
        }
        return true;
    }
    
    /**
     * The search text comes from the button's tag, which refreshView sets to the location. If no
     * app can show the geo URI, the exception is ignored.
     */
    private void setupMappingListener(Button btnShowMap)
    {
        btnShowMap.setOnClickListener(new View.OnClickListener() {
            private Uri getGeoURI(String query) {
                // Whitespace becomes '+' and the result is percent-encoded for the query (a '+' stays
                // as it is). For example, "1 Main St #4" gives "geo:0,0?q=1+Main+St+%234".
                String geoStr = "";
                for (int i = 0; i < query.length(); i++) {
                    char c = query.charAt(i);
                    if (Character.isWhitespace(c))
                        geoStr += "+";
                    else
                        geoStr += c;
                }
                return Uri.parse("geo:0,0?q=" + Uri.encode(geoStr, "+"));
            }
              public void onClick(View view) {
                  String searchString = (String) view.getTag();
                  if (searchString != null)
                  {
                      try
                      {
                    	  Intent sendMapLoc = new Intent(Intent.ACTION_VIEW, getGeoURI(searchString));
                    	  startActivity(sendMapLoc);
                      }
                      catch (Exception ex)
                      {

                      }
                  }
              }
          });
    }    
    

}
