/*
 * Screen for creating a new task or editing a stored one. On each resume it loads the task named
 * by the ITEM_ID extra, or prefills subject and body from shared text, then sets date defaults and
 * wires checkboxes, date/time dialogs, spinners and buttons. Edits live in the date fields,
 * nImportance, nSensitivity, FolderID and mCurrentCats until saveTask copies them into a Task and
 * writes it. onPause snapshots the form with saveState. Because onResume rebuilds everything from
 * the database and defaults, restoreSavedState puts the snapshot back only when it belongs to the
 * same task.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

/**
 * Uses oldState, getControlText, bundleState and unBundleState, which are not declared here and
 * come from BaseActivity.
 */
public class EditTask extends BaseActivity {
	protected SQLiteDatabase mLastDatabase = null;
	/**
	 * Null while creating a new task. When editing, this is the loaded task, and the m*Date fields
	 * may point at its own Date objects.
	 */
	private Task mTask = null;
	private Date mStartDate = new Date();
	private Date mDueDate = new Date();
	private Date mReminderAt = new Date();
	/**
	 * Null until the folder spinner picks a folder; for a new task saveTask then falls back to the
	 * default tasks folder.
	 */
	private String FolderID = null;
	/**
	 * Codes match ImportanceCodes and PrivacyCodes, so 1 selects the "normal" importance label and
	 * 0 the "normal" privacy label.
	 */
	private int nImportance = 1;
	private int nSensitivity = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StoopidHelpers.setContentViewWithCatch(this, R.layout.edittask);		
		mStartDate = new Date();
		mDueDate = new Date();
		mReminderAt = new Date();
		mCurrentCats = new StringBuilder();
	}

	/**
	 * The same builder is handed to Categorizer, and saveTask stores its final text in CatIDs.
	 */
	private StringBuilder mCurrentCats = new StringBuilder();
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so the options table is always hidden again when the screen comes
		// back.
		findViewById(R.id.tblEditOptions).setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Intent i = getIntent();
		if(i!=null)
		{
			// -1 means no stored task was named, so the screen treats the input as a new task,
			// possibly with shared subject and text.
			long ItemId = i.getLongExtra("windroid.extra.ITEM_ID", -1);
			if(ItemId != -1)
			{
				// The task is reloaded from the database on every resume, which drops unsaved
				// edits; they come back only through restoreSavedState at the end of this method.
				mTask = Task.getTaskForID(BaseServiceProvider.getDatabase(this, true), ItemId);
			}else
			{
				String strText = i.getStringExtra(Intent.EXTRA_SUBJECT);
				EditText EditSubject = (EditText)findViewById(R.id.edtSubject);
				if(!StoopidHelpers.isNullOrEmpty(strText))
					EditSubject.setText(strText);
				strText = i.getStringExtra(Intent.EXTRA_TEXT);
				EditText EditBody = (EditText)findViewById(R.id.edtDescription);
				if(!StoopidHelpers.isNullOrEmpty(strText))
					EditBody.setText(MailMessage.StripXML(strText));				
			}
		}
		// defaults to today date
		mStartDate = StoopidHelpers.getTodayDateOnly();
		// defaults to today date
		mDueDate = StoopidHelpers.getTodayDateOnly();				
		// defaults to tomorrow 8am
		mReminderAt = new Date(StoopidHelpers.getTomorrowDateOnly().getTime() + 60*60*8 * 1000);
		
		
		//Real initial values
		if (mTask!=null) {			
			EditText EditSubject = (EditText)findViewById(R.id.edtSubject);
			EditSubject.setText(mTask.Subject != null ? mTask.Subject : "");
			if(mTask.CatIDs!=null)
				mCurrentCats = new StringBuilder(mTask.CatIDs);
			EditText EditBody = (EditText)findViewById(R.id.edtDescription);
			EditBody.setText(mTask.Body != null ? mTask.Body : "");			
			// getYear counts from 1900, so > 100 accepts only dates in 2001 or later; the epoch
			// (year 70) and older values keep the defaults set above.
			if (mTask.StartDate!=null && mTask.StartDate.getYear() > 100)
				mStartDate = mTask.StartDate;
			if (mTask.DueDate!=null && mTask.DueDate.getYear() > 100)
				mDueDate = mTask.DueDate;
			if (mTask.ReminderAt != null && mTask.ReminderAt.getYear() > 100)
				mReminderAt = mTask.ReminderAt;			
			ImageButton CreateTask = (ImageButton)findViewById(R.id.btnCreate);
			nSensitivity = mTask.Sensitivity;
			nImportance = mTask.Importance;
		}
		
		//Listeners
		updateDateButtons(mStartDate, R.id.btnStartDate, -1);
		updateDateButtons(mDueDate, R.id.btnDueDate, -1);
		updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);

		Button btnStartDate = (Button)findViewById(R.id.btnStartDate);
		Button btnDueDate = (Button)findViewById(R.id.btnDueDate);
		Button btnRemDate = (Button)findViewById(R.id.btnRemDate);
		Button btnRemTime = (Button)findViewById(R.id.btnRemTime);
		CheckBox chkStartDate = (CheckBox)findViewById(R.id.chkStartDate);
		CheckBox chkRemind = (CheckBox)findViewById(R.id.chkRemind);

		// One checkbox governs both start and due buttons, and saveTask drops both dates when it
		// is unchecked.
		chkStartDate.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((Button)findViewById(R.id.btnStartDate)).setEnabled(isChecked);				
				((Button)findViewById(R.id.btnDueDate)).setEnabled(isChecked);				
			}
		});
		
		chkRemind.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((Button)findViewById(R.id.btnRemDate)).setEnabled(isChecked);				
				((Button)findViewById(R.id.btnRemTime)).setEnabled(isChecked);
			}
		});
		
		if(mTask!=null)
		{
			// A stored date counts as set only when it is non-null and its time is non-zero. The box
			// governs start and due, so a task with only a due date keeps it.
			chkStartDate.setChecked((mTask.StartDate!=null && mTask.StartDate.getTime()!=0) || (mTask.DueDate!=null && mTask.DueDate.getTime()!=0));
			chkRemind.setChecked(mTask.ReminderAt!=null && mTask.ReminderAt.getTime()!=0);			
		}else
		{
			chkStartDate.setChecked(false);
			chkRemind.setChecked(false);
		}
		// Runs after updateDateButtons, so the checkbox state, not whether the date is set,
		// decides if these buttons are enabled.
		btnStartDate.setEnabled(chkStartDate.isChecked());				
		btnDueDate.setEnabled(chkStartDate.isChecked());		
		btnRemDate.setEnabled(chkRemind.isChecked());		
		btnRemTime.setEnabled(chkRemind.isChecked());
		
		// showDialog builds each dialog once through onCreateDialog and calls onPrepareDialog
		// before every later showing.
		btnStartDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(START_DATE_DIALOG_ID);
			}
		});

		btnDueDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DUE_DATE_DIALOG_ID);
			}
		});

		btnRemDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(REM_DATE_DIALOG_ID);
			}
		});

		btnRemTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(REM_TIME_DIALOG_ID);
			}
		});

		ImageButton btnCreate = ((ImageButton)findViewById(R.id.btnCreate));
		btnCreate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The screen closes only when the save succeeds; a refused or failed save keeps
				// the input on screen.
				if (saveTask())
					finish();				
			}
		});
		ImageButton btnCancel = ((ImageButton)findViewById(R.id.btnCancel));
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAfterConfirm();				
			}
		});
		ImageButton btnCategorize = (ImageButton)findViewById(R.id.btnCategorize);
		// The button is shown only when the account provider looked up by this name reports
		// category support; onCreateOptionsMenu applies the same test to the menu item.
		if(!BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
		{
			btnCategorize.setVisibility(View.GONE);
		}else
		{
			btnCategorize.setVisibility(View.VISIBLE);
			final BaseActivity ctx = this; 
			btnCategorize.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Categorizer cat = new Categorizer();
					cat.pickCategories(mCurrentCats, ctx);				
				}
			});
		}
		
		
		handleImportanceSpinner();
		handlePrivacySpinner();
		handleFolderSpinner();
		
		// Must come last: it overwrites the dates, checkbox states and spinner selections set
		// above, and the spinners must already have adapters.
		restoreSavedState();		
	}

	@Override
	public void onPause() {
		super.onPause();		
		// A snapshot is taken on every pause, so the next onResume can reapply edits that the
		// reload from the database would otherwise replace.
		saveState();
	}
	
	@Override
	protected void saveState() {
		// A new bundle each time, so keys from an earlier snapshot cannot leak into this one.
		oldState = new Bundle();
		Bundle state = oldState;

		if (mTask != null && !StoopidHelpers.isNullOrEmpty(mTask.TaskID)) {
			oldState.putString("TaskID", mTask.TaskID);
		} else {
			// "###" marks a snapshot of a task with no TaskID yet; restoreSavedState matches on
			// it.
			oldState.putString("TaskID", "###");
		}
		
		String res = null;

		res = getControlText(R.id.edtSubject);
		bundleState(state, "edtSubject", res);

		res = getControlText(R.id.edtDescription);
		bundleState(state, "edtDescription", res);		
		
		// A null date writes no key, so restore reads the -1 default and keeps the value onResume
		// set.
		if (mStartDate != null) {			
			bundleState(state, "mStartDate", mStartDate.getTime());
		}
		if (mDueDate != null) {			
			bundleState(state, "mDueDate", mDueDate.getTime());			
		}
		if (mReminderAt != null) {			
			bundleState(state, "mReminderAt", mReminderAt.getTime());
		}
		state.putInt("nImportance", nImportance);
		state.putInt("nSensitivity", nSensitivity);
		// The checkbox states are saved because onResume resets them from the task before restore
		// runs.
		state.putBoolean("chkStartDate", ((CheckBox)findViewById(R.id.chkStartDate)).isChecked());
		state.putBoolean("chkRemind", ((CheckBox)findViewById(R.id.chkRemind)).isChecked());
	}
	
	@Override
	protected void restoreSavedState() {
		if (oldState == null)
			return;
		String strRes = "";
		try {
			strRes = oldState.getString("TaskID");
			if (oldState.getString("TaskID") == null)
				return;
			// Restores only when the snapshot matches the current task: either both lack a TaskID
			// ("###"), or the TaskIDs are equal. A snapshot taken while editing task A is ignored
			// when the screen resumes on task B.
			boolean bRestore = false;
			if (mTask != null) {
				if (StoopidHelpers.isNullOrEmpty(mTask.TaskID) && strRes.equals("###"))
					bRestore = true;
				if (!StoopidHelpers.isNullOrEmpty(mTask.TaskID) && strRes.equals(mTask.TaskID))
					bRestore = true;				
			} else if (strRes.equals("###")) {
				bRestore = true;
			}

			long dtLast = 0;
			if (bRestore) {
				unBundleState(oldState, "edtSubject", R.id.edtSubject);
				unBundleState(oldState, "edtDescription", R.id.edtDescription);
				dtLast = oldState.getLong("mStartDate", -1);
				// > 0 rejects both the -1 default for a missing key and a zero epoch time.
				if (dtLast > 0) {					
					mStartDate = new Date(dtLast);
					updateDateButtons(mStartDate, R.id.btnStartDate, -1);
				}
				dtLast = oldState.getLong("mDueDate", -1);
				if (dtLast > 0) {
					mDueDate = new Date(dtLast);
					updateDateButtons(mDueDate, R.id.btnDueDate, -1);
				}
				dtLast = oldState.getLong("mReminderAt", -1);
				if (dtLast > 0) {
					mReminderAt = new Date(dtLast);
					updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
				}				
				
				CheckBox chkStartDate = (CheckBox)findViewById(R.id.chkStartDate);
				CheckBox chkRemind = (CheckBox)findViewById(R.id.chkRemind);
				// After a restore, the checkboxes take the states they had when the snapshot was
				// taken.
				chkStartDate.setChecked(oldState.getBoolean("chkStartDate"));
				chkRemind.setChecked(oldState.getBoolean("chkRemind"));
				nImportance = oldState.getInt("nImportance", nImportance);
				// getInt falls back to the current field when a key is missing. The spinners are
				// then set explicitly because their listeners only write to the fields, never read
				// from them.
				nSensitivity = oldState.getInt("nSensitivity", nSensitivity);
				((Spinner)findViewById(R.id.spn_Importance)).setSelection(getImportanceSelection());
				((Spinner)findViewById(R.id.spn_Sensitivity)).setSelection(getPrivacySelection());
			}
		} catch (Exception e) {
		}
		// The snapshot is cleared after it is applied, so it is used once; a later restore needs a
		// new pause to snapshot again.
		oldState = null;
	}
	
	private boolean saveTask() {
		Task task = null;
		
		String strText = getControlText(R.id.edtSubject);
		// Saving is refused only when getControlText returns null for the subject. The dialog's
		// button does nothing, and the method returns false so the form stays open.
		if(strText == null){
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.error_);
            adb.setMessage(R.string.cannot_save_task_without_a_title_);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ 
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DO NOTHING
					}
                });
            adb.setCancelable(false);
            adb.show();			
			return false;
		}
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		// 1 = new task, 2 = update of an existing task
		int nOperation = 1;
		int nOldID = -1;
		if (mTask == null) {
			
			task = new Task();
			mTask = task;
			nOperation = 1;
			task._id = -1;
			// The new TaskID is the current epoch time in milliseconds, written as a decimal
			// string.
			task.TaskID = "" + Calendar.getInstance().getTime().getTime();
			try
			{
				// A new task goes to the spinner's folder or else the default tasks folder. Any
				// exception here is swallowed, and the task keeps whatever FolderID it already
				// has.
				if(StoopidHelpers.isNullOrEmpty(FolderID))
					FolderID = Folder.getTasksFolder(db).FolderID;
				task.FolderID = FolderID;
			}catch(java.lang.Exception exc){}
			
		} else {
			// An edit is stored as a new row. The same object as mTask gets _id -1 and a fresh
			// TaskID. OriginalTaskID keeps the first TaskID in the chain, and the change key is
			// copied into OriginalTaskChangeKey. The old row id stays in nOldID for the second
			// save below.
			nOldID = mTask._id;
			nOperation = 2;
			task = mTask;
			task._id = -1;
			if(StoopidHelpers.isNullOrEmpty(mTask.OriginalTaskID))
				task.OriginalTaskID = mTask.TaskID;
			else
				task.OriginalTaskID = mTask.OriginalTaskID;
			task.TaskChangeKey = mTask.TaskChangeKey;
			task.OriginalTaskChangeKey = task.TaskChangeKey;
			task.TaskID = "" + Calendar.getInstance().getTime().getTime();
		}

		task.Operation = nOperation;
		task.Direction = 2;

		task.Status = 2;
		task.Importance = nImportance;
		task.Sensitivity = nSensitivity;

		task.CatIDs = mCurrentCats.toString();
		
		CheckBox chkStartDate = (CheckBox)findViewById(R.id.chkStartDate);
		// When unchecked, both dates are cleared, even if a due date was picked.
		if (chkStartDate.isChecked()) {
			task.StartDate = mStartDate;
			task.DueDate = mDueDate;
		} else {
			task.StartDate = null;
			task.DueDate = null;
		}
		task.Subject = strText;
		task.Body = getControlText(R.id.edtDescription);
		
		CheckBox chkRemind = (CheckBox)findViewById(R.id.chkRemind);
		// ReminderStatus is 1 with a reminder and 2 without; in the second case ReminderAt is also
		// cleared.
		task.ReminderStatus = chkRemind.isChecked() ? 1 : 2;
		if (chkRemind.isChecked())
			task.ReminderAt = mReminderAt;
		else
			task.ReminderAt = null;
		
		// If the new row fails to save, the old row is left untouched and the screen stays open.
		if (!task.save(db, ""))
			return false;
		
		// For an edit, the original row is loaded by its saved _id, given the same field values
		// and saved again, so both rows carry the edited content. The result of this second save
		// is not checked.
		if(nOldID!=-1)
		{
			Task taskOld = Task.getTaskForID(db, nOldID);
			if(taskOld!=null)
			{
				taskOld.CatIDs = mCurrentCats.toString();
				taskOld.Subject = task.Subject;
				taskOld.Body = task.Body;
				taskOld.BodyFormat = task.BodyFormat;
				taskOld.CompletedDate = task.CompletedDate;
				taskOld.CompletePercent = task.CompletePercent;
				taskOld.DueDate = task.DueDate;
				taskOld.FolderID = task.FolderID;
				taskOld.Importance = task.Importance;
				taskOld.IsComplete = task.IsComplete;
				taskOld.ReminderAt = task.ReminderAt;
				taskOld.ReminderStatus = task.ReminderStatus;
				taskOld.Sensitivity = task.Sensitivity;
				taskOld.StartDate = task.StartDate;
				taskOld.Status = task.Status;
				taskOld.RecurrenceType = task.RecurrenceType;
				taskOld.RecurrenceStart = task.RecurrenceStart;
				taskOld.RecurrenceUntil = task.RecurrenceUntil;
				taskOld.RecurrenceOcurrences = task.RecurrenceOcurrences;
				taskOld.RecurrenceInterval = task.RecurrenceInterval;
				taskOld.RecurrenceDayOfWeek = task.RecurrenceDayOfWeek;
				taskOld.RecurrenceDayOfMonth = task.RecurrenceDayOfMonth;
				taskOld.RecurrenceWeekOfMonth = task.RecurrenceWeekOfMonth;
				taskOld.RecurrenceMonthOfYear = task.RecurrenceMonthOfYear;
				taskOld.RecurrenceRegenerate = task.RecurrenceRegenerate;
				taskOld.RecurrenceDeadOccur = task.RecurrenceDeadOccur;
				taskOld.save(db, "");
			}
		}		
		
		// A refresh is started only after a successful save.
		StartupReceiver.startRefreshing(this, null, true, false, false);
		
		return true;
	}
	
	/**
	 * Asks before leaving: Yes closes the screen without saving, and No just dismisses the dialog.
	 */
	private void cancelAfterConfirm() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
	  adb.setTitle(R.string.discard_);
	  adb.setMessage(R.string.are_you_sure_you_want_to_abandon_your_changes_);
	  adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          	finish();          		
          }
      });
	  adb.setNegativeButton(R.string.no, null);
	  adb.show();		
	}
	
	/**
	 * Labels and codes line up by index: spinner position i shows Importance[i] and stores
	 * ImportanceCodes[i]. The labels are read through MainApp.Instance when the activity is
	 * constructed, so that instance must exist by then.
	 */
	final String[] Importance = {MainApp.Instance.getString(R.string.low),MainApp.Instance.getString(R.string.normal),MainApp.Instance.getString(R.string.high)};
	final int[] ImportanceCodes = {0, 1, 2};
	final String[] Privacy = {MainApp.Instance.getString(R.string.normal),MainApp.Instance.getString(R.string.personal),MainApp.Instance.getString(R.string.pvate),MainApp.Instance.getString(R.string.confidential)};
	final int[] PrivacyCodes = {0, 1, 2, 3};
	/**
	 * The selection is set from nImportance before the listener is attached. After that the
	 * listener writes each chosen code back to nImportance, which saveTask and saveState read.
	 */
	private void handleImportanceSpinner() {
		Spinner sp = (Spinner) findViewById(R.id.spn_Importance);
		
	    ArrayAdapter<String> ImportanceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Importance);
	    ImportanceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sp.setAdapter(ImportanceAdapter);
	    int nSelect = getImportanceSelection();
	    sp.setSelection(nSelect);
	    sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,   long arg3) {
        	 nImportance = ImportanceCodes[arg2];
          }
          @Override
          public void onNothingSelected(AdapterView<?> arg0) {
           nImportance = 1;
          }
	    });
		
	}

	/**
	 * Finds the spinner position for the current code by linear search. An unknown code falls back
	 * to position 1: nImportance 2 gives 2, and 7 gives 1.
	 */
	private int getImportanceSelection() {
		int NewSelection = 1;
		int nValue = nImportance;		
		for(int i=0;i<ImportanceCodes.length;i++)
		{
			if(ImportanceCodes[i] == nValue)
			{
				NewSelection = i;
				break;
			}			
		}		
		return NewSelection;		
	}
	
	private void handlePrivacySpinner() {
		Spinner sp = (Spinner) findViewById(R.id.spn_Sensitivity);
		
	    ArrayAdapter<String> PrivacAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Privacy);
	    PrivacAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    sp.setAdapter(PrivacAdapter);
	    int nSelect = getPrivacySelection();
	    sp.setSelection(nSelect);
	    sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,   long arg3) {
        	  nSensitivity = PrivacyCodes[arg2];
          }
          @Override
          public void onNothingSelected(AdapterView<?> arg0) {
              nSensitivity = 0;
          }
	    });
		
	}

	/**
	 * Same mapping as getImportanceSelection. An unknown sensitivity code also gives position 1.
	 */
	private int getPrivacySelection() {
		int NewSelection = 1;
		int nValue = nSensitivity;		
		for(int i=0;i<PrivacyCodes.length;i++)
		{
			if(PrivacyCodes[i] == nValue)
			{
				NewSelection = i;
				break;
			}			
		}		
		return NewSelection;		
	}


	/**
	 * The spinner appears only for a new task and only when task folders exist. Otherwise the
	 * spinner and its label are hidden and FolderID is left as it is.
	 */
	private void handleFolderSpinner() {	
		final Folder[] Folders = Folder.getTaskFolders(true);
		
		if(mTask != null || Folders==null || Folders.length==0)
		{
			findViewById(R.id.spn_Folders).setVisibility(View.GONE);
			findViewById(R.id.txtFolders).setVisibility(View.GONE);
			return;
		}	
		
		Spinner sp = (Spinner) findViewById(R.id.spn_Folders);		
	    ArrayAdapter<Folder> FolderAdapter = new ArrayAdapter<Folder>(this, android.R.layout.simple_spinner_item, Folders);
	    FolderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    sp.setAdapter(FolderAdapter);
	    int nSelect = 0;
	    if(mTask!=null && StoopidHelpers.isNullOrEmpty(FolderID))
	    {
	    	FolderID = mTask.FolderID;
	    }
	    // Selects the folder whose FolderID matches, or position 0 if none does. An empty FolderID
	    // ends the search at once. A folder with a null FolderID throws on equals and is skipped.
	    for(int i=0;i<Folders.length;i++)
	    {
	    	if(StoopidHelpers.isNullOrEmpty(FolderID))
	    		break;
	    	try
	    	{
		    	Folder Fold = Folders[i];
		    	String strID = Fold.FolderID;
		    	if(strID.equals(FolderID))
		    	{
		    		nSelect = i;
		    		break;
		    	}	    		
	    	}catch(java.lang.Exception exc){}	    	
	    }
	    
	    sp.setSelection(nSelect);
	    sp.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,   long arg3) {
          	// The position indexes the same Folders array that backs the adapter.
          	try{
          		Folder CurFolder = Folders[arg2];
          		FolderID = CurFolder.FolderID;
          	}catch(java.lang.Exception e){}
          }
          @Override
          public void onNothingSelected(AdapterView<?> arg0) {
         	 FolderID = null;
          }
	    });
		
	}	
	
	/**
	 * Dialog ids passed to showDialog; each one selects the Date field and listener used in
	 * onCreateDialog.
	 */
	private static final int START_DATE_DIALOG_ID = 1;
	private static final int DUE_DATE_DIALOG_ID = 2;
	private static final int REM_DATE_DIALOG_ID = 3;
	private static final int REM_TIME_DIALOG_ID = 4;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Calendar months are zero-based, which matches the month argument DatePicker expects and
		// reports back.
		Calendar cal = Calendar.getInstance();
		switch (id) {
		case START_DATE_DIALOG_ID:
			cal.setTime(mStartDate);
			return new LocalizedDatePicker(this, mStartDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		case DUE_DATE_DIALOG_ID:
			cal.setTime(mDueDate);
			return new LocalizedDatePicker(this, mDueDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		case REM_DATE_DIALOG_ID:
			cal.setTime(mReminderAt);
			return new LocalizedDatePicker(this, mRemDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		case REM_TIME_DIALOG_ID:
			cal.setTime(mReminderAt);
			// The time picker's 12- or 24-hour display follows the app-wide setting.
			boolean is24Hr = MainApp.Instance.is24HourFormat();
			return new LocalizedTimePicker(this, mRemTimeSetListener, cal.get(Calendar.HOUR), cal.get(Calendar.MINUTE), is24Hr);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Calendar cal = Calendar.getInstance();
		switch (id) {
		case START_DATE_DIALOG_ID:
			cal.setTime(mStartDate);
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		case DUE_DATE_DIALOG_ID:
			cal.setTime(mDueDate);
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		case REM_DATE_DIALOG_ID:
			cal.setTime(mReminderAt);
			((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;
		case REM_TIME_DIALOG_ID:
			cal.setTime(mReminderAt);
			((TimePickerDialog) dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
			break;
		default:
			super.onPrepareDialog(id, dialog);
		}
	}

	/**
	 * Writes the date as "EEE, dd MMM" (for example "Mon, 05 Mar") on the first button and the
	 * time in Constants' format on the second. Passing -1 as the second id means there is no time
	 * button. Both buttons are enabled only for a non-null, non-zero date.
	 */
	private void updateDateButtons(Date Value, int nControlID1, int nControlID2) {
		Button btnStartDate = (Button)findViewById(nControlID1);
		Button btnRemTime = null;
		if(nControlID2!=-1)
			btnRemTime = (Button)findViewById(nControlID2);		
		
		if(Value==null || Value.getTime()==0)
		{
			btnStartDate.setEnabled(false);
			if (btnRemTime != null)
				btnRemTime.setEnabled(false);
		}else{
			btnStartDate.setEnabled(true);
			if (btnRemTime != null)
				btnRemTime.setEnabled(true);
		}		
		btnStartDate.setText(DateFormat.format("EEE, dd MMM", Value));
		if (btnRemTime != null)
			btnRemTime.setText(DateFormat.format(Constants.getDFMT_TIME(), Value));		
	}	
	
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The gap is measured before start changes, so due moves with it: start on the 3rd,
			// due on the 5th, new start on the 10th gives due on the 12th. Only the date parts
			// change; the time of day stays.
			long duration = mDueDate.getTime() - mStartDate.getTime();
			mStartDate.setDate(dayOfMonth);
			mStartDate.setMonth(monthOfYear);
			mStartDate.setYear(year - 1900 /* Date years count from 1900 */);
			updateDateButtons(mStartDate, R.id.btnStartDate, -1);			
			mDueDate = new Date(mStartDate.getTime() + duration);
			updateDateButtons(mDueDate, R.id.btnDueDate, -1);			
			// A reminder earlier than the new due date moves to the due date's day and keeps its
			// own hour and minute. For example, a reminder at 08:00 on the 4th with due on the
			// 12th becomes 08:00 on the 12th.
			if (mReminderAt==null || mReminderAt.getTime() < mDueDate.getTime())
			{
				mReminderAt.setDate(mDueDate.getDate());
				mReminderAt.setMonth(mDueDate.getMonth());
				mReminderAt.setYear(mDueDate.getYear());
				updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
			}			
		}
	};

	private DatePickerDialog.OnDateSetListener mDueDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// Changes the Date in place. When it came from mTask, mTask's field changes too, but
			// saveTask sets DueDate again from the checkbox anyway.
			mDueDate.setDate(dayOfMonth);
			mDueDate.setMonth(monthOfYear);
			mDueDate.setYear(year - 1900 /* Date years count from 1900 */);
			updateDateButtons(mDueDate, R.id.btnDueDate, -1);			
			if (mReminderAt==null || mReminderAt.getTime() < mDueDate.getTime())
			{
				mReminderAt.setDate(mDueDate.getDate());
				mReminderAt.setMonth(mDueDate.getMonth());
				mReminderAt.setYear(mDueDate.getYear());
				updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
			}			
		}
	};

	private DatePickerDialog.OnDateSetListener mRemDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mReminderAt.setDate(dayOfMonth);
			mReminderAt.setMonth(monthOfYear);
			mReminderAt.setYear(year - 1900 /* Date years count from 1900 */);	
			updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);						
		}
	};

	private TimePickerDialog.OnTimeSetListener mRemTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Only the hour and minute are replaced; seconds and milliseconds keep their earlier
			// values.
			mReminderAt.setHours(hourOfDay);
			mReminderAt.setMinutes(minute);
			updateDateButtons(mReminderAt, R.id.btnRemDate, R.id.btnRemTime);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.edittask, menu);
		
		// The category item is disabled rather than removed, using the same support test as the
		// category button.
		if(!BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
			menu.findItem(R.id.mnuCategorize).setEnabled(false);
		
	    return true;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class gets the item first. Every item that reaches this method is reported as
		// handled, whether or not it matched.
		if (super.onOptionsItemSelected(item))
			return true;
		if (item.getItemId() == R.id.mnuSaveTask) {
			if (saveTask())
				finish();
		} else if (item.getItemId() == R.id.mnuDiscardTask) {
			cancelAfterConfirm();			
		}else if (item.getItemId() == R.id.mnuCategorize) {
			Categorizer cat = new Categorizer();
			cat.pickCategories(mCurrentCats, this);				
		}
	  return true;
	}

}
