/*
 * Shows one task on a detail screen. onResume loads the task from the intent's object ID or row
 * ID, and refreshTask fills the views and rewires every button through setupHandlers. The
 * IS_BIGSCREEN extra picks the layout and what follows a delete, edit or status change: the normal
 * screen finishes, while the big-screen variant asks mBigParent to blank or reopen. Actions do not
 * talk to a server; they save queued Task rows (Direction 2, Status 2) into the local database and
 * then call StartupReceiver.startRefreshing. Completing a task that has a next occurrence replaces
 * its stored rows with a queued delete, a queued new occurrence and a completed copy.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

public class ShowTask extends BaseActivity {

	/**
	 * The task being shown. It is null until onResume or loadTask finds one. The previous and next
	 * buttons replace it, and every click handler reads it at click time, so handlers always act
	 * on the task currently displayed.
	 */
	Task mTask = null;
	/**
	 * Body text size in pixels, read from the view on the first refreshTask; -1 means not yet
	 * read. Later refreshes scale from this original value, so repeated refreshes do not compound
	 * the scaling.
	 */
	private float mOriginalTextSize = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		
		// With no intent, no content view is set at all.
		if (intent != null)
		{
			boolean bolIsBigScreen = intent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
			if (bolIsBigScreen) {
				StoopidHelpers.setContentViewWithCatch(this, R.layout.big_showtask);
			} else
				StoopidHelpers.setContentViewWithCatch(this, R.layout.showtask);
		}
	}
	
	protected void delTask() {
		//Queue a delete command for the task, then remove the local copy
 	    SQLiteDatabase mDb = BaseServiceProvider.getDatabase(this, false);
 	    // The queued delete carries the shown task's OriginalTaskID and OriginalTaskChangeKey plus
 	    // a fresh TaskID, so it can be stored while the local row is removed by _id. If save
 	    // throws, deleteWhere is skipped, but the refresh below still runs.
 	    try {
            Task objTask = new Task();
            objTask.Operation = 3;
            objTask._id = -1;
            objTask.OriginalTaskID = mTask.TaskID;
            objTask.FolderID = mTask.FolderID;
            objTask.OriginalTaskChangeKey = mTask.TaskChangeKey;
            // Fresh TaskID: the current time in milliseconds written as a decimal string. The same
            // pattern is used for every queued record in this class.
            objTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
            objTask.Direction = 2;
            objTask.Status = 2;
            objTask.save(mDb, "");
		    mTask.deleteWhere(mDb, "_id=" + mTask._id, "");
	    } catch (Exception ex)
	    {
	    	Log.e("WND-DBG", "Exception deleting task:" + ex.getMessage());
	    }
	    // Refresh is started whether or not the database steps succeeded.
	    StartupReceiver.startRefreshing(this, null, true, false, false);
	    
		// The normal screen closes because its task is gone. The big-screen variant stays open and
		// asks its parent to show a blank area instead.
		boolean bolIsBigScreen = this.getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
		if (!bolIsBigScreen)
			finish();
		else {
			if (mBigParent != null)
				mBigParent.showBlankScreen(true);
		}
	}
	
	/**
	 * Does nothing when no task is loaded. Only the Yes button calls delTask; No just dismisses
	 * the dialog.
	 */
	private void delTaskAfterConfirm() {
    	if (mTask != null) {
    		AlertDialog.Builder alert_box = new AlertDialog.Builder(this);
    		alert_box.setTitle(R.string.delete_);
    		alert_box.setMessage(R.string.are_you_sure_you_want_to_delete_this_task_);
    		alert_box.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

    			public void onClick(DialogInterface dialog, int which) {
    				delTask();
    			}
    		}); 

    		alert_box.setNegativeButton(R.string.no, null);
    		alert_box.show();
    	}
	}

	/**
	 * Static, so it works without this activity; it uses MainApp.Instance as the context for the
	 * refresh. A null task is ignored.
	 */
	public static void setTaskStatus(int Status, Task objTask) {
		if (objTask != null)
		{
			setTaskStatusOld(Status, objTask);
			StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
		}
	}
	
	/**
	 * Status 4 means completed; any other value marks the task not complete. Completing first asks
	 * getNextTask for the following occurrence, passing a clone rather than objTask itself. When
	 * there is one and the task has a TaskID, the recurring path queues three records. Otherwise
	 * objTask is updated in place and one queued copy is added.
	 */
	public static void setTaskStatusOld(int Status, Task objTask) {

		if (objTask != null) {
			SQLiteDatabase mDb = BaseServiceProvider.getAppDatabase();
			boolean bolRecurComplete = false;
			
			try {
				boolean bolCompleted = Status == 4;
			    
				Task objUITask = new Task();
				
				if (bolCompleted)
				{
					Task objNextTask = objTask.getNextTask(mDb, (Task)objTask.clone());
					if (objNextTask != null)
					{
						// A null or empty TaskID skips the recurring path even when a next
						// occurrence exists, so the task is saved as a plain completion.
						if (!StoopidHelpers.isNullOrEmpty(objTask.TaskID))
						{
							bolRecurComplete = true;
							// First record: Operation 3 against the current server item, built the
							// same way as delTask's delete.
							Task objDeleteTask = (Task)objTask.clone();
							objDeleteTask._id = -1;
							objDeleteTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
							objDeleteTask.Direction = 2;
							objDeleteTask.Status = 2;
							objDeleteTask.Operation = 3;
                            objDeleteTask.OriginalTaskID = objTask.TaskID;
                            objDeleteTask.OriginalTaskChangeKey = objTask.TaskChangeKey;
				            objDeleteTask.save(mDb, null);

                            // Second record: Operation 1, a copy of the task that takes its dates,
                            // completion, occurrence count and reminder from the next occurrence.
                            Task objNewTask = (Task) objTask.clone();
                            objNewTask._id = -1;
                            objNewTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
                            objNewTask.Direction = 2;
                            objNewTask.Status = 2;
                            objNewTask.Operation = 1;
                            
                            // The recurrence anchor is StartDate when present, otherwise DueDate.
                            // It is also written to objTask so the third record, which copies
                            // objTask.RecurrenceStart, carries the same anchor. StartDate moves
                            // forward only when the task had one.
                            if (!StoopidHelpers.isNullOrEmpty(objTask.StartDate)) {
                                objNewTask.StartDate = objNextTask.StartDate;
                                objNewTask.RecurrenceStart = objTask.StartDate;
                                objTask.RecurrenceStart = objTask.StartDate;
                            }
                            else {
                                objNewTask.RecurrenceStart = objTask.DueDate;
                                objTask.RecurrenceStart = objTask.DueDate;
                            }
                            
                            // A new Date object, so the new task does not share its DueDate
                            // instance with objNextTask.
                            objNewTask.DueDate = new Date(objNextTask.DueDate.getTime());
                            objNewTask.IsComplete = objNextTask.IsComplete;
							objNewTask.RecurrenceOcurrences = objNextTask.RecurrenceOcurrences;
							// The new occurrence starts with RecurrenceDeadOccur 0, while the
							// completed copy below gets 1.
							objNewTask.RecurrenceDeadOccur = 0;
                            
                            objNewTask.ReminderStatus = objNextTask.ReminderStatus;
                            objNewTask.ReminderAt = objNextTask.ReminderAt;

				            objNewTask.save(mDb, null);

				            // Removes every local row with this TaskID. sqlEscapeString quotes the
				            // ID so that an ID containing quotes still forms a valid SQL literal.
				            objTask.deleteWhere(mDb, "TaskID=" + DatabaseUtils.sqlEscapeString(objTask.TaskID), null);
						}
					}
					// Set on both paths, so the completion date and 100 percent flow into the
					// queued copy below.
					objTask.CompletedDate = StoopidHelpers.getTodayDateOnly();
					objTask.CompletePercent = 100;
				}	
				else
				{
					// Any status other than 4 clears the completion date and percent. Completing
					// sets them to today and 100 above.
					objTask.CompletedDate = null;
					objTask.CompletePercent = 0;
				}
				
				// On the recurring path objTask is not saved, because its rows were just deleted.
				if (!bolRecurComplete)
			    {
			    	objTask.IsComplete = bolCompleted;
			    	objTask.save(mDb, null);
			    }
				
			    // Third record, copied field by field from objTask after the updates above.
			    objUITask._id = -1;
			    objUITask.TaskID = "" + Calendar.getInstance().getTime().getTime();
			    objUITask.Direction = 2;
			    objUITask.Status = 2;
			    objUITask.Subject = objTask.Subject;
			    objUITask.Body = objTask.Body;
			    objUITask.BodyFormat = objTask.BodyFormat;
			    objUITask.CompletedDate = objTask.CompletedDate;
			    objUITask.CompletePercent = objTask.CompletePercent;
			    objUITask.DueDate = objTask.DueDate;
			    objUITask.FolderID = objTask.FolderID;
			    objUITask.Importance = objTask.Importance;
			    objUITask.CatIDs = objTask.CatIDs;

			    // Non-recurring: the copy points at the original server item, and Operation is the
			    // given Status (for example 4 or 5). Recurring: it has no original ID and uses
			    // Operation 1 with IsComplete true, so it is queued as a new, already completed
			    // item.
			    if (!bolRecurComplete) {
				    objUITask.OriginalTaskID = objTask.TaskID;
				    objUITask.OriginalTaskChangeKey = objTask.TaskChangeKey;
			        objUITask.IsComplete = bolCompleted;
			        objUITask.Operation = Status;
			    }
			    else {
			        objUITask.IsComplete = true;
			        objUITask.Operation = 1;
			    }

			    objUITask.ReminderAt = objTask.ReminderAt;
			    objUITask.ReminderStatus = 2;
			    objUITask.Sensitivity = objTask.Sensitivity;
			    objUITask.StartDate = objTask.StartDate;
			    objUITask.RecurrenceType = objTask.RecurrenceType;
			    objUITask.RecurrenceStart = objTask.RecurrenceStart;
			    objUITask.RecurrenceUntil = objTask.RecurrenceUntil;
			    objUITask.RecurrenceOcurrences = objTask.RecurrenceOcurrences;
			    objUITask.RecurrenceInterval = objTask.RecurrenceInterval;
			    objUITask.RecurrenceDayOfWeek = objTask.RecurrenceDayOfWeek;
			    objUITask.RecurrenceDayOfMonth = objTask.RecurrenceDayOfMonth;
			    objUITask.RecurrenceWeekOfMonth = objTask.RecurrenceWeekOfMonth;
			    objUITask.RecurrenceMonthOfYear = objTask.RecurrenceMonthOfYear;
			    objUITask.RecurrenceRegenerate = objTask.RecurrenceRegenerate;
			    // For example, IsComplete true gives 1 and false gives 0.
			    objUITask.RecurrenceDeadOccur = (objUITask.IsComplete ? 1 : 0);

				objUITask.save(mDb, "");
		    } catch (Exception ex)
		    {
		    	Log.e("WND-DBG", "Exception deleting task:" + ex.getMessage());
		    }
		    // Runs even when an exception was logged above.
		    StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
		}
	}

	/**
	 * Operation 4 completes, setting today's date and 100 percent; any other value clears both. A
	 * recurring task is not saved locally; only its queued clone is stored.
	 */
	private static void processNonRecurrenceCompletion(int Operation, Task objTask) {    
        SQLiteDatabase mDb = BaseServiceProvider.getAppDatabase();
        try {
            boolean bolCompleted = Operation == 4;
            objTask.IsComplete = bolCompleted;
            
            if (!bolCompleted) {
            	objTask.CompletedDate = null;
            	objTask.CompletePercent = 0;
            }
            else {
            	objTask.CompletedDate = StoopidHelpers.getTodayDateOnly();
            	objTask.CompletePercent = 100;
            }

        	if (!objTask.isRecurrence()) {
                objTask.save(mDb, null);
        	}
        	
            Task objUITask = (Task)objTask.clone();
            objUITask._id = -1;
            objUITask.TaskID = "" + Calendar.getInstance().getTime().getTime();
            objUITask.Direction = 2;
            objUITask.Status = 2;
            objUITask.Operation = Operation;
            objUITask.OriginalTaskChangeKey = objTask.TaskChangeKey;
            objUITask.OriginalTaskID = objTask.TaskID;
            
            if (objTask.isRecurrence())
            {
            	// An empty RecurrenceStart falls back to StartDate, then to DueDate, the same
            	// anchor rule setTaskStatusOld uses.
            	if (StoopidHelpers.isNullOrEmpty(objUITask.RecurrenceStart))
            		if (!StoopidHelpers.isNullOrEmpty(objUITask.StartDate))
            			objUITask.RecurrenceStart = objUITask.StartDate;
            		else
            			objUITask.RecurrenceStart = objUITask.DueDate;
            	
            	// A negative RecurrenceRegenerate becomes 1 when the pattern lacks the field its
            	// type needs. For example, type 2 with RecurrenceDayOfMonth 0 and
            	// RecurrenceWeekOfMonth 0 gets 1. Type 2 with day of month 15 keeps its negative
            	// value.
            	if (objUITask.RecurrenceRegenerate < 0)
            	{
            		if (objUITask.RecurrenceType == 1 && objUITask.RecurrenceDayOfWeek <= 0) {
            			objUITask.RecurrenceRegenerate = 1;
            		}

            		if ((objUITask.RecurrenceType == 2 || objUITask.RecurrenceType == 3)  && (objUITask.RecurrenceDayOfMonth <= 0 && objUITask.RecurrenceWeekOfMonth <= 0)) {
            			objUITask.RecurrenceRegenerate = 1;
            		}

            		if ((objUITask.RecurrenceType == 5 || objUITask.RecurrenceType == 6)  && objUITask.RecurrenceMonthOfYear <= 0) {
            			objUITask.RecurrenceRegenerate = 1;
            		}
            	}
            }
            
            objUITask.save(mDb, null);
        } catch (Exception ex)
        {
            Log.e("WND-DBG", "Exception deleting task:" + ex.getMessage());
        }
	}
	
	/**
	 * Called on every refreshTask, so listeners and button visibility are reset each time the
	 * shown task changes.
	 */
	private void setupHandlers() {
		
		boolean bolIsBigScreen = this.getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
		
		if (!bolIsBigScreen) {
			
			// Captured for the listeners, since this inside an anonymous class refers to the
			// listener.
			BaseActivity activity = this;
			
			ImageButton btnPrev = (ImageButton)findViewById(R.id.BtnPrevious);
			btnPrev.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Steps from the current mTask. On success mTask is replaced and refreshTask
					// redraws, which also reruns this method. At either end only the toast appears
					// and the view is unchanged.
					SQLiteDatabase mDb = BaseServiceProvider.getDatabase(activity, true);
					Task objNextTask = mTask.getPrevTask(mDb);
					if (objNextTask != null) {
						mTask = objNextTask;
						refreshTask();
						UIHelpers.showToastAfterTimeout(activity, getString(R.string.previous_task));
					}
					else {
						UIHelpers.showToastAfterTimeout(activity, getString(R.string.no_more_tasks_));
					}
				}
			});

			ImageButton btnNext = (ImageButton)findViewById(R.id.BtnNext);
			btnNext.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					SQLiteDatabase mDb = BaseServiceProvider.getDatabase(activity, true);
					Task objNextTask = mTask.getNextTask(mDb);
					if (objNextTask != null) {
						mTask = objNextTask;
						refreshTask();
						UIHelpers.showToastAfterTimeout(activity, getString(R.string.next_task));
					}
					else {
						UIHelpers.showToastAfterTimeout(activity, getString(R.string.no_more_tasks_));
					}
				}
			});
		}

		//Add handler to categories	
		ImageButton btnCat = (ImageButton)findViewById(R.id.BtnCategories);
		// The categories button works only when the provider looked up by this account name
		// supports categories. Otherwise its listener is cleared, which also removes one set by an
		// earlier refresh.
		BaseServiceProvider s = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (s.supportsCategories()) {
			BaseActivity activity = this;
			btnCat.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Categorizer().setCategories(mTask, mTask.CatIDs, null, activity);
				}
			});
		}
		else {
			btnCat.setOnClickListener(null);
		}
		
		//handler to delete the task
		ImageButton btnDel = (ImageButton)findViewById(R.id.BtnDelete);
		btnDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				delTaskAfterConfirm();
			}
		});
		// In Lite, delete, edit, complete and uncomplete are all hidden, though their listeners
		// are still set.
		if (LicenseHelpers.IsLite())
			btnDel.setVisibility(View.GONE);

		//handler to edit the task
		ImageButton btnEdit = (ImageButton)findViewById(R.id.BtnEdit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editTask();
			}
		});
		if (LicenseHelpers.IsLite())
			btnEdit.setVisibility(View.GONE);

		//handler to complete the task
		ImageButton btnComplete = (ImageButton)findViewById(R.id.BtnComplete);
		// Complete and uncomplete are mutually exclusive: IsComplete decides which one is visible.
		if (mTask.IsComplete) 
			btnComplete.setVisibility(View.GONE);
		else {
			btnComplete.setVisibility(View.VISIBLE);
			btnComplete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// After the change, the normal screen closes. The big screen reopens its last
					// task and shows a processing toast.
					setTaskStatus(4, mTask);
					boolean bolIsBigScreen = getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
					if (!bolIsBigScreen)
						finish();
					else {
			            if (mBigParent != null)
			            {
							mBigParent.openLastTask();
							UIHelpers.showToast(mBigParent, MainApp.getResString(R.string.processing_));
			            }
					}
				}
			});
			// Applied after the VISIBLE above, so Lite always ends hidden.
			if (LicenseHelpers.IsLite())
				btnComplete.setVisibility(View.GONE);
		}

		//handler to uncomplete the task
		ImageButton btnUncomplete = (ImageButton)findViewById(R.id.BtnIncomplete);
		if (!mTask.IsComplete) 
			btnUncomplete.setVisibility(View.GONE);
		else {
			btnUncomplete.setVisibility(View.VISIBLE);
			btnUncomplete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Uncomplete passes status 5, which setTaskStatusOld treats as not complete.
					setTaskStatus(5, mTask);
					boolean bolIsBigScreen = getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
					if (!bolIsBigScreen)
						finish();
					else {
			            if (mBigParent != null)
			            {
			            	mBigParent.openLastTask();
							UIHelpers.showToast(mBigParent, MainApp.getResString(R.string.processing_));
			            }
					}
				}
			});
			if (LicenseHelpers.IsLite())
				btnUncomplete.setVisibility(View.GONE);
		}

	}
	
	/**
	 * The edit screen receives the local row ID as a long under the EDIT_TASK action. On the
	 * normal screen this activity finishes, so only the edit screen remains.
	 */
	protected void editTask() {
		Intent intent = new Intent();
		intent.putExtra("windroid.extra.ITEM_ID", (long)mTask._id);
		intent.setAction("windroid.EDIT_TASK");
		startActivity(intent);
		boolean bolIsBigScreen = this.getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
		if (!bolIsBigScreen)
			finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * An unknown TaskID leaves the current task and view untouched.
	 */
	public void loadTask(String TaskID) {
        SQLiteDatabase mDb = BaseServiceProvider.getAppDatabase();
        Task objTask = Task.getTaskForTaskID(mDb, TaskID);
        if (objTask != null)
        {
        	mTask = objTask;
        	refreshTask();
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getIntent();
		
	    if (intent != null) {
	    	// A non-empty TaskID extra takes precedence over ITEM_ID, whose default of -1 means
	    	// absent. With neither extra, mTask keeps its previous value.
	    	String strTaskID = intent.getStringExtra("windroid.extra.OBJECT_ID");
	    	long itemId = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
	    	
		    // Reloaded on every resume, so changes saved elsewhere show when the user returns.
		    SQLiteDatabase mDb = BaseServiceProvider.getDatabase(this, true);
		    if (!StoopidHelpers.isNullOrEmpty(strTaskID)) {
		    	mTask = Task.getTaskForTaskID(mDb, strTaskID);
		    } else if (itemId != -1) {
		    	mTask = Task.getTaskForID(mDb, itemId);
		    }

	    	// A missing task closes this screen and opens the task list instead.
	    	if (mTask == null) {
	    		finish();
	    		NitroidMain.showTasksPage(this);
	    	}
	    	else {
	    		refreshTask();
	    	}
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * Redraws from the current mTask without reloading it from the database.
	 */
	@Override
	public void doRefreshView() {
		refreshTask();
	}

	/**
	 * Handlers are set first, so button visibility matches mTask.IsComplete before the text is
	 * filled in.
	 */
	private void refreshTask() {

		//add handlers for all buttons on activity
		setupHandlers();
		
		//Set subject
		TextView txtSubject = (TextView)findViewById(R.id.txtSubjectTask);
		// before setText, which is what makes the links
		if (GlobalPolicies.DisableLinks)
			txtSubject.setAutoLinkMask(0);
		// A single space is shown for a null subject.
		if (mTask.Subject != null)
			txtSubject.setText(mTask.Subject);
		else
			txtSubject.setText(" ");
		
		//set category on activity
		TextView txtCategory = (TextView)findViewById(R.id.txtCategoryTask);
		// The category row is hidden when CategoryManager returns null or empty for the task's
		// CatIDs.
		String strCategory = CategoryManager.getCategoryString(mTask.CatIDs);
		if (!StoopidHelpers.isNullOrEmpty(strCategory)) {
			txtCategory.setText(strCategory);
			txtCategory.setVisibility(View.VISIBLE);
		}
		else {
			txtCategory.setText(" ");
			txtCategory.setVisibility(View.GONE);
		}
		
		//set importance
        TextView txt = (TextView)findViewById(R.id.txtImportance);
        // 0, 1 and 2 map to low, normal and high. Any other value, for example -1, shows "not
        // set".
        switch (mTask.Importance) 
        {
            case 2:
                txt.setText(R.string.high);
                break;

            case 0:
                txt.setText(R.string.low);
                break;

            case 1:
                txt.setText(R.string.normal);
                break;
                
            default:
                txt.setText(R.string.not_set);
                break;
        }

        //set sensitivity
        txt = (TextView)findViewById(R.id.txtSensitivity);
        switch (mTask.Sensitivity) 
        {
            case 2:
                txt.setText(R.string.pvate);
                break;

            case 3:
                txt.setText(R.string.confidential);
                break;

            case 1:
                txt.setText(R.string.personal);
                break;
                
            case 0:
                txt.setText(R.string.normal);
                break;
        }
        
        //set start date
        TextView txtStart = (TextView)findViewById(R.id.txtStartOn);
        // A null date and a date at epoch 0 both show "none". Otherwise the date is formatted as
        // day, abbreviated month and year.
        txtStart.setText((mTask.StartDate != null && mTask.StartDate.getTime() != 0)? 
        		DateFormat.format("dd MMM, yyyy", mTask.StartDate) : 
        			getString(R.string._none_));

        
      //set due date
        TextView txtDue = (TextView)findViewById(R.id.txtDueOn);
        txtDue.setText((mTask.DueDate != null && mTask.DueDate.getTime() != 0)? 
        		DateFormat.format("dd MMM, yyyy", mTask.DueDate) : 
        			getString(R.string._none_));
        
        //set completion
        TextView txtComplete = (TextView)findViewById(R.id.txtCompleted);
        // A completion date shows only when IsComplete is set and the date is non-zero; otherwise
        // the label reads "no".
        txtComplete.setText((mTask.IsComplete && mTask.CompletedDate != null && mTask.CompletedDate.getTime() != 0)? 
        		DateFormat.format("dd MMM, yyyy", mTask.CompletedDate) : 
        			getString(R.string.no));

        
        TextView txtTaskBody = (TextView)findViewById(R.id.txtTaskBody);
		if (GlobalPolicies.DisableLinks)
			txtTaskBody.setAutoLinkMask(0);
        txtTaskBody.setText(mTask.Body != null? mTask.Body : "");
		
    	if (mOriginalTextSize < 0)
    		mOriginalTextSize = txtTaskBody.getTextSize();
    	
    	try {
            // The account's TextSize name is parsed as a WebSettings.TextSize constant and scaled
            // from the original size. valueOf throws for an unknown name; the catch then leaves
            // the body at its current size. Pixel units match getTextSize, which returns pixels.
            float textSize = ViewMessage.updateTextSize(mOriginalTextSize, WebSettings.TextSize.valueOf(mAccountParams.TextSize));
            txtTaskBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        catch (Exception ex) {}
	}

}
