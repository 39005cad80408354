/*
 * Edits calendar display and working-week settings on one screen, loading them in onStart from
 * RuntimeSettings and an account's AccountParameters and writing both back when OK is pressed.
 * onStart copies the stored values into the activity's fields and builds the spinners and
 * checkboxes from them. The spinner, checkbox and time-picker listeners then update those fields
 * as the user edits. saveAndClose checks the fields, copies them onto a clone of the loaded
 * settings, saves that clone and the account flags, then finishes. Cancel finishes without saving.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.LocalizedTimePicker;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.Calendar;
import java.util.Date;

/**
 * The working day's start and end times, the week-day range, zoom and the calendar defaults live
 * in the fields below between onStart and saveAndClose. The checkbox states are read straight from
 * the views at save time.
 */
public class CalendarOptions extends BaseActivity
{
  
    
    private static final int START_DAY_DIALOG_ID = 1;
    private static final int END_DAY_DIALOG_ID = 2;
    private static final int START_TIME_DIALOG_ID = 3;
    private static final int END_TIME_DIALOG_ID = 4;
    
    /**
     * Only the hour and minute of these dates are edited and compared. onStart replaces both
     * objects with copies of the stored times.
     */
    Date mStartTime = new Date();; 
    Date mEndTime = new Date();
    /**
     * Zoom as a percentage. getZoomOffs and getZoomValue convert between it and the zoom spinner
     * position.
     */
    int CalendarZoom = 100;
    /**
     * These three hold spinner positions, not derived values. For example, picking the "30
     * minutes" reminder stores 7, its index in reminders, and that index is what saveAndClose
     * writes to CalendarDefReminder.
     */
    int nReminder = 0;
    int nPrivacy = 0;
    int nFBStatus = 0;
    
    /**
     * All the various time picker callback methods
     */
   
    
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        // Changes the hour and minute of the existing mStartTime object in place, so its date part
        // is kept, then refreshes the button text through updateTimes.
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mStartTime.setHours(hourOfDay);
            mStartTime.setMinutes(minute);
            updateTimes();
        }
    };
    /**
     * Same as the start listener, but for mEndTime, the end of the working day.
     */
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mEndTime.setHours(hourOfDay);
            mEndTime.setMinutes(minute);
            updateTimes();
        }
    };
   
    
    
    /**
     * These field initialisers run when the activity is constructed, so MainApp.Instance must
     * already be set by then. The index order defines the stored day numbers: 0 is Sunday and 6 is
     * Saturday, so a Monday start saves FirstDay as 1.
     */
    final String[] wkdays = new String[] { 
    		
    		MainApp.Instance.getString(R.string.sunday),
    		MainApp.Instance.getString(R.string.monday),
    		MainApp.Instance.getString(R.string.tuesday),
    		MainApp.Instance.getString(R.string.wednesday),
    		MainApp.Instance.getString(R.string.thursday),
    		MainApp.Instance.getString(R.string.friday),
    		MainApp.Instance.getString(R.string.saturday),
    };

    /**
     * The order here fixes the meaning of each stored reminder index. Index 0 is the "none" entry,
     * which is also what onNothingSelected falls back to.
     */
    final String[] reminders = new String[] { 
      	  MainApp.Instance.getString(R.string.none),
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
    		MainApp.Instance.getString(R.string._1_week),  
    };
    
    final int[] ReminderMins = new int[] { -1,0,5,10,15,20,25,30,45,60,120,180,720,1440,2880,4320,5760,7200,8640,10080 };
    
    /**
     * Index 0, the first entry, is what onNothingSelected in handlePrivacySpinner resets to.
     */
    final String[] privacy = new String[] { MainApp.Instance.getString(R.string.normal), 
    										MainApp.Instance.getString(R.string.personal),
    										MainApp.Instance.getString(R.string.pvate),
    										MainApp.Instance.getString(R.string.confidential),
    										};
    /**
     * The position chosen here is stored as CalendarDefStatus. Index 0 is the fallback when
     * nothing is selected.
     */
    final String[] fbstatus = new String[] { MainApp.Instance.getString(R.string.free), 
    										 MainApp.Instance.getString(R.string.tentative),
    										 MainApp.Instance.getString(R.string.busy),
    										 MainApp.Instance.getString(R.string.out_of_office),
    										 };
    
    
    /**
     * The chosen first and last week days as wkdays indexes. They are shared by handleSpinner's
     * listener, updateSpinner and saveAndClose.
     */
    IntWrapper WkDayStart = new IntWrapper(0);
    IntWrapper WkDayEnd= new IntWrapper(0);
    
    @Override
	protected void doOnCreate() {
		
	}

    /**
     * Only sets the layout. All loading and listener wiring happens in onStart, because the views
     * it touches must exist first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this,R.layout.calendar_options);
    }
    
    /**
     * Fills the zoom spinner from the calendar_zoom array resource and selects the entry matching
     * CalendarZoom. Later selections overwrite CalendarZoom with the percentage for the new
     * position.
     */
    private void handleZoomSpinner()
    {
        Spinner spn = (Spinner) findViewById(R.id.spn_CalZoom);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.calendar_zoom, android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            
            spn.setAdapter(adapter);
            
            // The selection is set before the listener is attached. For example, a stored 200 maps
            // through getZoomOffs to position 3.
            spn.setSelection(getZoomOffs());
            spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
            {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                           int pos, long arg3) 
                {
                    int oldZoom = CalendarZoom;
                    CalendarZoom = getZoomValue(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) 
                {
                }
            });
    }
    
    /**
     * Maps a zoom spinner position to a percentage. Position 1, and any position not listed, gives
     * 100. Example: position 4 gives 250. It must stay the exact inverse of getZoomOffs, or a
     * saved zoom will reopen at a different entry.
     */
    protected int getZoomValue(int pos)
    {
      // The default covers position 1, which is why that case is absent from the switch.
      int zoom = 100;
      switch(pos)
      {
          
        case 0:
            zoom = 50;
            break;
            
        case 2:
            zoom = 150;    
            break;
        case 3:
            zoom = 200;    
            break;
        case 4:
            zoom = 250;    
            break;
        case 5:
            zoom = 300;    
            break;
        case 6:
            zoom = 400;    
            break;
        case 7:
            zoom = 500;    
            break;
            
      }
      return zoom;
    }
    
    /**
     * Inverse of getZoomValue. A percentage not in the table, such as 100 or 75, falls back to
     * position 1, which is the 100 percent entry.
     */
    private int getZoomOffs()
    {
      // Offset 1 is the 100 percent position, matching the default in getZoomValue.
      int offset = 1;  
        
      switch(CalendarZoom)
      {
        case 50:
            offset = 0;
            break;
        case 150:
            offset = 2;
            break;
          
        case 200:
            offset = 3;
            break;
        case 250:
            offset = 4;
            break;
        case 300:
            offset = 5;
            break;  
        case 400:
            offset = 6;
            break;  
        case 500:
            offset = 7;
            break; 
      }
        
      return offset;  
    }
    
    /**
     * Updates the activity UI with the set values
     */
    protected void updateTimes() 
    {
        // Re-applies the stored day indexes, for example after the 5-day checkbox toggles and the
        // spinners reappear.
        updateSpinner(R.id.spn_WWeekStartDay,true);
        updateSpinner(R.id.spn_WWeekEndDay,false);
        
        // The two day spinners and their two labels are visible only while the custom-week
        // checkbox is ticked, and they are hidden otherwise.
        findViewById(R.id.spn_WWeekStartDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked()?View.VISIBLE:View.GONE);
        findViewById(R.id.spn_WWeekEndDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked()?View.VISIBLE:View.GONE);
        findViewById(R.id.lbl_WWeekStartDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked()?View.VISIBLE:View.GONE);
        findViewById(R.id.lbl_WWeekEndDay).setVisibility(((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked()?View.VISIBLE:View.GONE);
        Button btn = (Button) findViewById(R.id.btnWorkdayStart);
       
        // The button text is the only visible copy of the working hours. Each time listener calls
        // updateTimes so the text follows the edited Date.
        btn.setText(DateFormat.format(Constants.getDFMT_TIME(), mStartTime));

        Button btn1 = (Button) findViewById(R.id.btnWorkdayEnd);
        btn1.setText(DateFormat.format(Constants.getDFMT_TIME(), mEndTime));
    }
    
    /**
     * Binds a week-day spinner to wkdays. bStart chooses whether its selections go to WkDayStart
     * or WkDayEnd, and the spinner starts on that field's current value.
     */
    private void handleSpinner(int SpinnerID, final boolean bStart)
    {
        
        Spinner spn = (Spinner) findViewById(SpinnerID);
        
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,wkdays );
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(spinnerArrayAdapter);
        
        // A final copy so the anonymous listener can capture which field it updates.
        final boolean bStartWeek = bStart;
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long arg3) 
            {
                if (bStartWeek)
                WkDayStart.Value = pos;
                else
               WkDayEnd.Value = pos; 
           
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
            }
        });
        // The stored index is applied after the adapter is set, so it lands on a valid entry: 0 to
        // 6 for the seven days.
        if (bStart)
            spn.setSelection(WkDayStart.Value);
        else
            spn.setSelection(WkDayEnd.Value);
        
    }
    
    /**
     * Only moves the selection to the stored index. It does not rebuild the adapter or listener,
     * so handleSpinner must have run on this spinner first.
     */
    private void updateSpinner(int SpinnerID, final boolean bStart)
    {
        
        Spinner spn = (Spinner) findViewById(SpinnerID);
       
        if (bStart)
            spn.setSelection(WkDayStart.Value);
        else
            spn.setSelection(WkDayEnd.Value);
        
    }
    /**
     * Attaches the checkbox, OK/Cancel and time-button listeners. onStart calls it after the
     * spinners are filled, so it does not depend on them.
     */
    private void setupHandlers()
    {
        CheckBox chk5day = (CheckBox) findViewById(R.id.chk5DayWeek);
       
        // Toggling the 5-day box reruns updateTimes, which shows or hides the day spinners and
        // their labels.
        chk5day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
            {
               updateTimes();     
            }
        });
       
        Button btnOK = (Button) findViewById(R.id.btnOK);
        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        
        btnCancel.setOnClickListener(new View.OnClickListener() 
        {
            
            @Override
            public void onClick(View v) 
            {
                finish();
            }
        });
        
        btnOK.setOnClickListener(new View.OnClickListener() 
        {
            
            @Override
            public void onClick(View v) 
            {
                saveAndClose(); 
            }
        });
        
        // Each time button opens its managed dialog. The dialog is built by onCreateDialog and
        // refreshed by onPrepareDialog before every showing.
        Button btn = (Button) findViewById(R.id.btnWorkdayStart);
        btn.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                showDialog(START_TIME_DIALOG_ID);
            }
        });

        Button btn1 = (Button) findViewById(R.id.btnWorkdayEnd);
        btn1.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                showDialog(END_TIME_DIALOG_ID);
            }
        });
      
    }
    
    /**
     * Validates and then saves. Either failed check shows a message and returns with the activity
     * still open, so the user can correct the values.
     */
    protected void saveAndClose()
    {
        // The same-day check applies only when a custom week is ticked. For example, Monday to
        // Monday is rejected, while Monday to Friday (1 and 5) passes.
        if (((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked())
            if (WkDayStart.Value == WkDayEnd.Value)
            {
               
               UIHelpers.showMessage(getString(R.string.error),getString(R.string.week_day_cannot_start_and_end_on_the_same_day), this);     
               return;
            }
        // The day must not end before it starts. Example: 09:30 to 09:15 is rejected.
        if (mStartTime.getHours() * 60 + mStartTime.getMinutes() > mEndTime.getHours() * 60 + mEndTime.getMinutes())
        {
            UIHelpers.showMessage(getString(R.string.error),getString(R.string.invalid_working_hours_specified), this);     
            return;
        }
        try
        {
           RuntimeSettings org = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
           // All edits go onto the clone, and saveSettings receives the clone, not org.
           RuntimeSettings rts  =  (RuntimeSettings) org.clone();
           rts.CustomWeekDays = ((CheckBox)findViewById(R.id.chk5DayWeek)).isChecked();
           rts.FirstDay = WkDayStart.Value;
           rts.CalendarZoomPercent = CalendarZoom;
           rts.LastDay =  WkDayEnd.Value;
           rts.LockAgendaView = ((CheckBox)findViewById(R.id.chkLockAgenda)).isChecked();
            
           // Date.clone gives the saved object its own copies, so later edits to mStartTime or
           // mEndTime on this screen do not touch it.
           rts.WorkStartTime = (Date)mStartTime.clone();
           rts.WorkEndTime = (Date)mEndTime.clone();
           rts.AllDaysOnTop =  ((CheckBox)findViewById(R.id.chkAllDaysOnTop)).isChecked();
           // The three defaults are saved as spinner positions, as collected by the handlers
           // below.
           rts.CalendarDefPrivacy = nPrivacy;
           rts.CalendarDefReminder = nReminder; 
           rts.CalendarDefStatus = nFBStatus;
           
           // The same database handle is passed to both saveSettings and ap.save.
           SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this,false);
           RuntimeSettings.saveSettings(sdb,rts);
           // These account flags come straight from the checkboxes. The account is looked up by
           // the same name string that onStart uses to fill them.
           AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
           ap.setEnableResources(((CheckBox)findViewById(R.id.chkSelResources)).isChecked());
           ap.setShowAllDaysInWidget(((CheckBox)findViewById(R.id.chkAllDaysInWidget)).isChecked());
           ap.setShowOverDueTasksOnAgenda(((CheckBox)findViewById(R.id.chkShowOverdueTasks)).isChecked());
           ap.setShowTasksOnAgenda(((CheckBox)findViewById(R.id.chkShowTasksInAgenda)).isChecked());
           ap.setRichCalendar(((CheckBox)findViewById(R.id.chkRichCalendar)).isChecked());
           String error ="";
           ap.save(sdb,error);
           finish();
        }
        catch(Exception ex)
        {
            // Any exception from loading, cloning or saving shows its toString text. Because the
            // method returns here, finish is skipped and the screen stays open.
            UIHelpers.showMessage(getString(R.string.error), ex.toString(), this);
            return;
        }
    }
    
    

    /**
     * Called the first time showDialog is used for an id. Each time dialog gets its own listener
     * and the app's 24-hour setting. Ids this activity does not handle are passed to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog;
        Calendar cal = Calendar.getInstance();
        switch (id) {
            case START_TIME_DIALOG_ID:
                cal.setTime(mStartTime);
                dialog = new LocalizedTimePicker(
                        this,
                        mStartTimeSetListener, 
                        cal.get(Calendar.HOUR),
                        cal.get(Calendar.MINUTE),
                        MainApp.Instance.is24HourFormat());
                break;
             
            case END_TIME_DIALOG_ID:
                cal.setTime(mEndTime);
                dialog = new LocalizedTimePicker(
                        this,
                        mEndTimeSetListener, 
                        cal.get(Calendar.HOUR),
                        cal.get(Calendar.MINUTE),
                        MainApp.Instance.is24HourFormat());
                break;
                
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog, so a dialog built once still opens at the
     * current mStartTime or mEndTime. The cast relies on LocalizedTimePicker being a
     * TimePickerDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
        Calendar cal = Calendar.getInstance();
        switch (id) 
        {
            case START_TIME_DIALOG_ID:
                cal.setTime(mStartTime);
                ((TimePickerDialog)dialog).updateTime(
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE));
                break;
            
            case END_TIME_DIALOG_ID:
                cal.setTime(mEndTime);
                ((TimePickerDialog)dialog).updateTime(
                        cal.get(Calendar.HOUR_OF_DAY),
                        cal.get(Calendar.MINUTE));
                break;
                
            default:
                super.onPrepareDialog(id, dialog);
        }
    }
    
    /**
     * Reloads state each time the activity starts. The order matters: the fields are filled first,
     * then the spinners are built from them, then the listeners are attached, and the checkboxes
     * are set last.
     */
    @Override
    public void onStart() 
    {
        super.onStart();
                
        RuntimeSettings rts  = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
        // With saved settings, every field is copied over. Without them, only the times and zoom
        // get defaults, and the day and default indexes keep their current values, initially 0.
        if (rts != null)
        {
            mStartTime = (Date)rts.WorkStartTime.clone();
            mEndTime = (Date)rts.WorkEndTime.clone();
            WkDayStart.Value = rts.FirstDay;
            WkDayEnd.Value = rts.LastDay;
            CalendarZoom = rts.CalendarZoomPercent;
            nReminder = rts.CalendarDefReminder;
            nPrivacy = rts.CalendarDefPrivacy;
            nFBStatus = rts.CalendarDefStatus;
        }
        else 
        {
            // Default working day, 09:00 to 17:00, on today's date.
            mStartTime.setHours(9);
            mStartTime.setMinutes(0);
            
            mEndTime.setHours(17);
            mEndTime.setMinutes(0);
            CalendarZoom = 100;
        }
       
        // The spinners read WkDayStart, WkDayEnd, CalendarZoom and the n fields, so these calls
        // must follow the load above.
        handleSpinner(R.id.spn_WWeekStartDay,true);
        handleSpinner(R.id.spn_WWeekEndDay,false);
       
        handleZoomSpinner();
        handleReminderSpinner();
        handlePrivacySpinner();
        handleFBStatusSpinner();
       
        // Sets the time button text and the day-spinner visibility from the checkbox's state at
        // this moment.
        updateTimes();
        setupHandlers();
        // These boxes are set after setupHandlers, so a change in the 5-day box fires its listener
        // and runs updateTimes again with the loaded state.
        if (rts != null)
        {
            CheckBox chk = (CheckBox)findViewById(R.id.chk5DayWeek);
            chk.setChecked(rts.CustomWeekDays);
            chk = (CheckBox)findViewById(R.id.chkLockAgenda);
            chk.setChecked(rts.LockAgendaView);
            chk = (CheckBox)findViewById(R.id.chkAllDaysOnTop);
            chk.setChecked(rts.AllDaysOnTop);
           
        }
        // The task, resource and widget checkboxes come from the account record rather than
        // RuntimeSettings. The overdue-tasks box is shown only while tasks-on-agenda is on.
        AccountParameters ap =  BaseServiceProvider.getAccountInfo(this,"Exchange Mail");
        ((CheckBox)findViewById(R.id.chkSelResources)).setChecked(ap.getEnableResources());
        ((CheckBox)findViewById(R.id.chkAllDaysInWidget)).setChecked(ap.showAllDaysInWidget());
        ((CheckBox)findViewById(R.id.chkShowOverdueTasks)).setChecked(ap.showOverDueTasksOnAgenda());
        ((CheckBox)findViewById(R.id.chkShowTasksInAgenda)).setChecked(ap.showTasksOnAgenda());
        ((CheckBox)findViewById(R.id.chkRichCalendar)).setChecked(ap.getRichCalendar());
        ((CheckBox)findViewById(R.id.chkShowOverdueTasks)).setVisibility(ap.showTasksOnAgenda() ?View.VISIBLE:View.GONE);
       
        ((CheckBox)findViewById(R.id.chkShowTasksInAgenda)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
            {
                
                // Keeps the overdue-tasks option hidden whenever tasks are not shown on the
                // agenda. Its checked state is kept and saved either way.
                @Override
                public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) 
                {
                    ((CheckBox)findViewById(R.id.chkShowOverdueTasks)).setVisibility(isChecked ?View.VISIBLE:View.GONE);     
                }
            });
       
    }
    /**
     * Builds the default-reminder spinner from reminders and selects the stored index. For
     * example, nReminder 9 shows "1 hour".
     */
    private void handleReminderSpinner() 
    {
        Spinner spn = (Spinner) findViewById(R.id.spn_DefReminder);
        
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,reminders );
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(spinnerArrayAdapter);
        // The stored index must lie within the 20 entries of reminders, 0 to 19.
        spn.setSelection(nReminder);
      
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long arg3) 
            {
               nReminder = pos;
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
                // With nothing selected, the reminder falls back to index 0, the "none" entry.
                nReminder = 0;
            }
        });
       
        
    }
    
    /**
     * Builds the privacy spinner from the four privacy labels and selects the stored index. Later
     * choices are written to nPrivacy.
     */
    private void handlePrivacySpinner() 
    {
    	int isel = nPrivacy;
        Spinner spn = (Spinner) findViewById(R.id.spn_DefPrivacy);
        
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,privacy );
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(spinnerArrayAdapter);
        spn.setSelection(isel);
        spn.setSelection(nPrivacy);
      
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long arg3) 
            {
               nPrivacy = pos;
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
                // Falls back to the first entry when nothing is selected.
                nPrivacy = 0;
            }
        });
       
        
    }
    
    /**
     * Builds the free/busy spinner from the four fbstatus labels and selects the stored index. For
     * example, 2 shows the busy entry.
     */
    private void handleFBStatusSpinner() 
    {
    	int isel = nFBStatus;
        Spinner spn = (Spinner) findViewById(R.id.spn_DefStatus);
        
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
            this, android.R.layout.simple_spinner_item,fbstatus );
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        spn.setAdapter(spinnerArrayAdapter);
        spn.setSelection(isel);
        spn.setSelection(nFBStatus);
      
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long arg3) 
            {
               nFBStatus = pos;
               
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) 
            {
                // Falls back to index 0, the free entry, when nothing is selected.
                nFBStatus = 0;
            }
        });
       
        
    }
}
