/*
 * Runs the tablet main screen, where each data type (mail, contacts, calendar, tasks, notes) shows
 * as a list in a navigation pane beside a detail pane. Each pane holds the decor view of a child
 * activity that LocalActivityManager starts or reuses under a string key. Action-bar tabs drive
 * the mode: onTabSelected sets mCurrentMode, shows one navigation container, calls the matching
 * populate method and reopens the last item. Static fields keep the mode, last-open IDs and scroll
 * positions across instances. onResume must set the content view before the splitter, tabs and
 * status updater look up their views. A touch splitter resizes the panes, and each mode's size is
 * stored in GlobalPreferenceManager.
 */
package com.fennolix.nitroid;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolix.crypto.PINManager;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.daemon.DatabaseCompactionService;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.daemon.TaskReminderSvc;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.FormDefinitionInfo;
import com.fennolix.data.appobjects.GlobalPreferenceManager;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.calendar.CalendarView.VIEW_MODE;
import com.fennolix.nitroid.calendar.FlipCalendar;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView.VIEW_TYPE;
import com.fennolix.nitroid.helpers.ShowContactImageTask;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Tab events switch the mode. ActionMode callbacks drive the contextual bar used for email
 * multi-select, which startEmailMultiselect opens.
 */
public class BigNitroidMain extends BaseActivityGroup implements ActionBar.TabListener, ActionMode.Callback
{
	/**
	 * Values of mCurrentMode. They are also appended to the splitter preference keys, so calendar
	 * sizes live under "PANE_WIDTH2" and "PANE_HEIGHT2". Renumbering these would orphan stored
	 * pane sizes.
	 */
	protected static final int VIEW_NONE = 0;
	protected static final int VIEW_EMAIL = 1;
	protected static final int VIEW_CALENDAR = 2;
	protected static final int VIEW_CONTACTS = 3;
	protected static final int VIEW_TASKS = 4;
	protected static final int VIEW_NOTES = 5;
	
	/**
	 * Extra pixels added on every side of the splitter handle by hitNear, so a touch up to 20 px
	 * outside the handle still starts a drag.
	 */
	private static final int HIT_PADDING=20;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int DLG_QUEUE_MANAGER = 1;
	
    /**
     * Keys for LocalActivityManager. List children append "_LIST" or "S_LIST" (for example
     * "TASKS_LIST") and detail children use the bare key. This lets a type's list and detail
     * activities exist at the same time.
     */
    protected static final String ACTIVITY_EMAIL = "EMAIL";
    protected static final String ACTIVITY_EMAIL_CONV = "EMAIL_CONV";
    protected static final String ACTIVITY_CALENDAR = "CALENDAR";
    protected static final String ACTIVITY_CONTACT = "CONTACT";    
    protected static final String ACTIVITY_TASK = "TASK";
    protected static final String ACTIVITY_NOTE = "NOTE";
	
	/**
	 * These statics are shared by every instance and last as long as the process. A new instance
	 * therefore comes back to the same mode, calendar mode and pane state.
	 */
	protected static boolean mPaneExpanded = true;
	protected static VIEW_MODE mCurrentCalendarMode = VIEW_MODE.Agenda;
	
	protected static int mCurrentMode = VIEW_EMAIL;
	protected static int mCurrentFilter = 0;
	
	/**
	 * The message, contact, task or note ID last shown in the detail pane. Null means nothing is
	 * open, and the openLast methods then show the blank pane. The validateCurrent methods reset
	 * an ID to null once its record is gone from the database.
	 */
	static String mLastOpenEmailID = null;
    static String mLastOpenContactID = null;
    static String mLastOpenTaskID = null;
    static String mLastOpenNoteID = null;
    
    /**
     * List scroll positions, where -1 means none recorded. The populate methods save and restore
     * them around doRefreshView so a refresh cannot overwrite them before they are applied.
     */
    static int mEmailScrollPosition = -1;
    static int mEmailScrollPositionConv = -1;
    static int mContactScrollPosition = -1;
    static int mTasksScrollPosition = -1;
    static int mNotesScrollPosition = -1;
    
    public static Hashtable<Integer, Integer> mSelectionIDs = new Hashtable<Integer, Integer>();
    
    /**
     * Set in initializePage and cleared in onPause, so getActiveMainWindow returns null while this
     * screen is not in the foreground.
     */
    protected static BigNitroidMain activeMainWnd = null;
    
    /**
     * True only while CalendarViewChanged checks a radio button from code. The calendar radio
     * listeners then skip setCalendarViewMode and do not feed the change back.
     */
    protected boolean bLockChange = false;
	EmailListAdapter mAdapter = null;
	ItemArrayAdapter mSearchAdapter = null;
	/**
	 * Rebuilt by resetUpdaters each time the content view is set. doRefresh hands it to the
	 * refresh, and onPause deactivates it.
	 */
	StatusBarUpdater mSBUpdater = null;
	Folder mCurrentFolder = null;
	ArrayList<Folder> mActiveFolders = null;

	/**
	 * Records whether the last mail opened as a conversation. When showMailOnPane is called with
	 * bTestConv true, the mail reopens the same way.
	 */
	boolean mWasShowingConversation = false;
	
	/**
	 * These references point to the detail child activities now attached. They are looked up again
	 * each time an item is shown and nulled in onPause after every child is destroyed, so menu
	 * handlers null-check them before use.
	 */
	ShowTask mShowTask = null;
	ShowNote mShowNote = null;
	BigShowContact mShowContact = null;	
	ConversationView mConversation = null;
	ViewMessage mShowMessage = null;
	
	/**
	 * List child activities for each mode, assigned by the populate methods and nulled in onPause.
	 */
	ViewEmail mEmailsView = null;
	ViewContacts mContactsView = null;
	ViewTasks mTasksView = null;
	ViewNotes mNotesView = null;
	FlipCalendar mCalendarView = null;
	
	
    int mCurrentFirstVisibleItem = 0;
	int mSelection = -1;
	int mSelectionOffset = 0;
	int mItemHeight = 0;
	Hashtable<Integer, Folder> mFolderOffsetMap = null;    
	long tempiitem = -1;
    final int INITIAL_LIMIT = 200;
    int mCurrentLimit = INITIAL_LIMIT;
    final int INITIAL_INCREMENT = 200;
    int mCurrentIncrement = INITIAL_INCREMENT;
	protected View mFooterView = null;
	boolean bSearchMode = false;
	/**
	 * Stops startEmailMultiselect from opening a second action mode. onDestroyActionMode resets
	 * it.
	 */
	boolean bActionMode = false;
	
    final Runnable CompletionThread = new Runnable() 
    {
        public void run()
        {
            try 
            {
            	
            }
            catch (Exception e) {}
        }
    };
    
    /**
     * Passed to StatusBarUpdater as its second runnable. When run, it shows the status bar layout,
     * but only while an updater exists; lookup failures are ignored.
     */
    final Runnable RefreshThread = new Runnable() 
    {
        public void run()
        {
        	try
    		{
    			if (mSBUpdater != null)
    			{
    				LinearLayout lay = (LinearLayout)findViewById(R.id.StatusBar);
    				if (lay != null)
    					lay.setVisibility(View.VISIBLE);
    			}
    		}
    		catch (Exception e) {}            
        }
    };    
    
    // splitter drag state
    boolean bDragging = false;
    /**
     * Raw screen coordinates of the touch that began the current splitter drag, or -1 when no drag
     * is active. mOrgPaneSize holds the pane width (side-by-side layout) or height (stacked
     * layout) at that moment.
     */
    int mDragStartX = -1;
    int mDragStartY = -1;
    int mLastDragX = -1;
    int mLastDragY = -1;
    int mOrgPaneSize = -1;
	
	@SuppressLint("NewApi")
	public static void LaunchMainScreen(Context context)
	{
		// Opens NitroidMain with IS_BIGSCREEN false, the non-tablet main screen. CLEAR_TOP closes
		// any activities above an existing instance instead of stacking a new one. Used by the
		// classic-view menu item and by a long press on back.
		Intent launchIntent = new Intent();
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		launchIntent.putExtra("windroid.extra.IS_BIGSCREEN", false);
		launchIntent.setClassName(context, NitroidMain.class.getName());
		context.startActivity(launchIntent);
	}
	
    /**
     * Asks before clearing queued data. "Yes" empties the mail, event and contact queues and the
     * queued attachments in that order. A failure is only logged, so queues cleared before the
     * failing step stay cleared. "No" just closes the box.
     */
    private void cleanupAfterConfirm()
    {
    	AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
    	msgBox.setTitle(R.string.cleanup_);
    	msgBox.setMessage(R.string.are_you_sure_you_want_to_cleanup_all_queued_data_);
    	msgBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    	{
    		public void onClick(DialogInterface dialog, int whichButton) 
    		{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
    			try
    			{
    				MailMessage.cleanQueue(db);
    				Event.cleanQueue(db);
    				Contact.cleanQueue(db);

    				BaseServiceProvider.cleanupAttachment(MainApp.Instance, null);
    			}
    			catch (Exception e)
    			{
    				Log.e("WND-DBG", "Exception dismissing event:" + e.getMessage());
    			}
    		}
    	});
    	
    	msgBox.setNegativeButton(R.string.no, null);
    	
    	msgBox.show();
    }    

	private void closeSubActivities()
	{
		
	}
	
	/**
	 * If StartupReceiver reports a refresh thread running, asks whether to hand over to
	 * NitroidMain.forceRefresh. Otherwise a new refresh starts only after NitroidMain's licensing
	 * check passes, and mSBUpdater receives its status output.
	 */
	private void doRefresh()
	{
		if (StartupReceiver.isThreadRunning())
		{
	    	AlertDialog.Builder msgBox = new AlertDialog.Builder(this);
	    	msgBox.setTitle(R.string.refresh_in_progress);
	    	msgBox.setMessage(R.string.it_is_not_recommended_to_kill_a_running_refresh_do_you_want_to_force_it_to_stop_and_start_a_new_one_);
	    	msgBox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int whichButton) 
	    		{
	    			NitroidMain.forceRefresh();
	    		}
	    	});
	    	
	    	msgBox.setNegativeButton(R.string.no, null);			
			msgBox.show();
		}
		else
		{
			if (NitroidMain.checkLicensingForOutlook(this))
			{
				StartupReceiver.startRefreshing(this, mSBUpdater, true, false, false);
			}
		}
	}
	
	/**
	 * Starts search through an implicit action, so whichever activity declares
	 * "windroid.ANY_SEARCH" handles it.
	 */
	private void doSearch() 
	{
        Intent intent = new Intent();
        intent.setAction("windroid.ANY_SEARCH");
        startActivity(intent);
	}
	
	public static BigNitroidMain getActiveMainWindow()
	{
		return(activeMainWnd);
	}
	
	/**
	 * The new pane size is the size at drag start plus the distance moved. Example: the pane was
	 * 500 px wide, the touch went down at x=400 and moved to x=460, so the width becomes 500 + 60
	 * = 560. In the side-by-side layout, moves with an unchanged x are skipped.
	 */
	private void handleDragTo(int x, int y)
	{
		boolean bIsVertical = StoopidHelpers.isVertical(this);
		
		if (!bIsVertical)
		{
			if (mLastDragX == x)
				return;
		}
		
		int xDiff = x - mDragStartX;
		int yDiff = y - mDragStartY;
		
		mLastDragX = x;
		mLastDragY = x;
		
		LinearLayout main = (LinearLayout)findViewById(R.id.layMainView);
		
		if (!bIsVertical)
		{
			LinearLayout left = (LinearLayout) findViewById(R.id.layLeftPane);
			
			ViewGroup.LayoutParams lp = left.getLayoutParams();
			if (lp != null)
			{
				lp.width = mOrgPaneSize + xDiff;
			}
			else
			{
				lp = new LinearLayout.LayoutParams(mOrgPaneSize + xDiff, LinearLayout.LayoutParams.MATCH_PARENT);
			}
			
			// Saved on every move under the current mode's key, so relayoutSplitter later restores
			// this exact size even if the drag never ends cleanly.
			GlobalPreferenceManager.setLongPreference("PANE_WIDTH" + mCurrentMode, lp.width);
			
			left.setLayoutParams(lp);
			main.invalidate();
		}
		else
		{
			LinearLayout top = (LinearLayout) findViewById(R.id.layTopPane);
			
			ViewGroup.LayoutParams lp = top.getLayoutParams();
			if (lp != null)
			{
				lp.height = mOrgPaneSize + yDiff;
			}
			else
			{
				lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mOrgPaneSize + yDiff);
			}
			
			GlobalPreferenceManager.setLongPreference("PANE_HEIGHT" + mCurrentMode, lp.height);
			
			top.setLayoutParams(lp);
			main.invalidate();
		}
	}
	
	/**
	 * Grows the view's on-screen rectangle by HIT_PADDING and tests the point with strict
	 * comparisons. Example: a handle at (600,100) sized 10x700 gives left 580, right 630, top 80
	 * and bottom 820. So x=590,y=500 hits, and x=580 lies on the edge and misses.
	 */
	private boolean hitNear(View vw, int x, int y)
	{
		int[] coords = new int[2];
		vw.getLocationOnScreen(coords);
		
		boolean bHit = true;
		
		int left = coords[0] - HIT_PADDING;
		int top = coords[1] - HIT_PADDING;
		int right = coords[0] + vw.getWidth() + HIT_PADDING;
		int bottom = coords[1] + vw.getHeight() + HIT_PADDING;
		
		if (x <= left)
			bHit = false;
		
		if (x >= right)
			bHit = false;
		
		if (y <= top)
			bHit = false;
		
		if (y >= bottom)
			bHit = false;
		
		return(bHit);
	}
	
	/**
	 * Adds the icon-only mode tabs once, only while the bar has no tabs and PINManager can decrypt
	 * data. Each tab's tag is a string resource id, and onTabSelected and setMode use that tag to
	 * tell which mode a tab is. The notes tab exists only if the provider supports notes.
	 */
	@SuppressLint("NewApi")
	private void initHoneyComb()
	{
    	
		ActionBar bar = getActionBar();
    	if (bar.getTabCount() < 1 && PINManager.isAbleToDecryptData())
    	{
    		BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    		
    		bar.addTab(bar.newTab().setTag(R.string.emails).setIcon(R.drawable.newhome_mail).setTabListener(this));
    		bar.addTab(bar.newTab().setTag(R.string.contacts).setIcon(R.drawable.newhome_contact).setTabListener(this));
    		bar.addTab(bar.newTab().setTag(R.string.calendar).setIcon(R.drawable.newhome_cal).setTabListener(this));
    		bar.addTab(bar.newTab().setTag(R.string.tasks).setIcon(R.drawable.newhome_task).setTabListener(this));
    		 
    		if (provider.supportsNotes())
    			bar.addTab(bar.newTab().setTag(R.string.notes).setIcon(R.drawable.newhome_notes).setTabListener(this));
    		
    		bar.setBackgroundDrawable(new ColorDrawable(UIHelpers.getThemedColor(this, R.attr.EmailToolbarBG, Color.BLUE)));
    		
    		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_USE_LOGO);
    		
    		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    		bar.setDisplayShowHomeEnabled(true);
    	}
	}
	
	/**
	 * A run mode of 0 skips the license check. In the lite edition, the alert (when requested)
	 * appears if there is no provider or the provider needs a license. onCreate and
	 * onDataAvailable pass true; onResume and onProfileChanged pass false, so the alert stays out
	 * of every resume.
	 */
	private void initLicensing(boolean bShowAlert)
	{
		if (LicenseHelpers.getRunMode() != 0)
		{		
			LicenseHelpers.CheckLicensing(this);
		}
		
		if (LicenseHelpers.IsLite() && bShowAlert)
		{
			BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			if (provider == null || provider.requiresLicense())
			{
				UIHelpers.showMessage(getString(R.string.licensing), getString(R.string.free_edition_does_not_support_activesync_mode_you_have_the_following_options_1_purchase_and_activate_the_product_2_change_the_connection_mode_in_settings_to_another_option_), this);
			}
		}
	}
	
	/**
	 * Replays onTabSelected for the selected tab, with no fragment transaction, so the navigation
	 * pane is filled again after onResume rebuilds the content view. It then sizes the splitter
	 * for the resulting mode.
	 */
	private void initPageLayout()
	{
		ActionBar actionBar = getActionBar();
		
		if (actionBar.getTabCount() >= 1)
		{
			Tab tab = actionBar.getSelectedTab();
			if (tab != null)
			{
				onTabSelected(tab, null);
			}
		}
		
		relayoutSplitter();
	}
	
	/**
	 * Makes sure the runtime settings are loaded and copies their email filter mode into the
	 * shared mCurrentFilter. The result of the provider lookup is not used.
	 */
	private void initSettings()
	{
		BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		RuntimeSettings sets = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		
		mCurrentFilter = sets.EmailFilterMode;
	}
	
	private void manageProfiles()
	{
        Intent launchIntent = new Intent();
        launchIntent.setAction("windroid.MANAGE_PROFILES");
        startActivity(launchIntent);		
	}
	
	private void onShowBlank(boolean bBlank)
	{
		
	}
	
	/**
	 * showContactDetails returns false when the ID no longer matches a contact; in that case, as
	 * with a null ID, the blank pane is shown.
	 */
	private void openLastContact()
	{
		if (mLastOpenContactID == null || !showContactDetails(mLastOpenContactID))
		{
			showBlankScreen(false);
		}
	}
	
	/**
	 * Passes bTestConv true so a message last shown as a conversation reopens as one.
	 */
	private void openLastEmail()
	{
		if (mLastOpenEmailID == null)
		{
			showBlankScreen(false);
		}
		else
		{
			showMailOnPane(mLastOpenEmailID, true);
		}
	}
	
	private void openLastNote()
	{
		if (mLastOpenNoteID == null)
		{
			showBlankScreen(false);
		}
		else
		{
			showNoteDetails(mLastOpenNoteID);
		}
	}	
	
	/**
	 * Fills the blank detail pane. It shows mail totals and today's appointments that have not
	 * ended, and wires taps to switch tabs through setMode. The activation link is hidden when the
	 * run mode is 0. Any exception stops the rest of the filling without notice, so later fields
	 * keep their layout defaults.
	 */
	private void populateBlankScreenData()
	{
		try
		{
			BaseServiceProvider.cleanupDatabases();
			
			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
			
			TextView txt = (TextView)findViewById(R.id.txtEmailUnread);
			IntWrapper total = new IntWrapper(0);
			IntWrapper unread = new IntWrapper(0);
			MailMessage.getMessageCounts(db, null, total, unread, false);
			
			String cnt = "";
			
			// Example: total 12 and unread 3 produce "12 " plus the emails string, followed by "
			// (3 " plus the unread string and ")". A total of 0 uses the no-emails string instead,
			// and the unread part is still added when unread is not zero.
			if (total.Value == 0)
				cnt = MainApp.getResString(R.string.no_emails);
			else
				cnt = total.Value + " " + MainApp.getResString(R.string.emails);
			
			if (unread.Value != 0)
				cnt += " (" + unread.Value + " " + MainApp.getResString(R.string.unread) + ")";
			
			txt.setText(cnt);
			
			ArrayList<Event> appts = Event.getHomeAppts(db, mAccountParams, 1);
			ArrayList<Event> liveAppts = new ArrayList<Event>();
			// Keeps only appointments whose end is not in the past, so the count shows what is
			// still ahead today.
			for (int i=0; (appts != null && i < appts.size()); i++)
			{
				if (!appts.get(i).IsEndPast())
					liveAppts.add(appts.get(i));
			}
			
			txt = (TextView)findViewById(R.id.txtApptCount);
			if (liveAppts.size() == 0)
				txt.setText(MainApp.getResString(R.string.no_more_appointments_today));
			else
				txt.setText(MainApp.getResString(R.string.appointment_s_) + ": " + liveAppts.size());		
			
			LinearLayout lay = (LinearLayout)findViewById(R.id.layEmailUnread);
			lay.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) 
				{
					setMode(VIEW_EMAIL);
				}
			});

			lay = (LinearLayout)findViewById(R.id.layApptCount);
			lay.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0) 
				{
					setMode(VIEW_CALENDAR);
				}
			});
			
			lay = (LinearLayout)findViewById(R.id.layActivate);
			if (LicenseHelpers.getRunMode() == 0)
				lay.setVisibility(View.GONE);
			else
			{
				lay.setOnClickListener(new OnClickListener()
				{
					public void onClick(View arg0)  
					{
						Intent launchIntent = new Intent();
						launchIntent.setAction("windroid.ACTIVATE");
						arg0.getContext().startActivity(launchIntent);
					}
				});
				
				txt = (TextView)findViewById(R.id.txtDemoMode);
				txt.setText(LicenseHelpers.getLicensingMessage() + "\n" + MainApp.getResString(R.string._tap_for_options_));
			}

			// Not every layout has this checkbox, hence the null check. Checking it saves the
			// disable-tablet flag to the account parameters at once.
			CheckBox chk = (CheckBox)findViewById(R.id.chkDisableTablet);
			
			if (chk != null)
			{
				chk.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton arg0, boolean arg1)
					{
						CheckBox chk = (CheckBox)findViewById(R.id.chkDisableTablet);
						mAccountParams.setDisableTabletMode(chk.isChecked());
						mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
						if (chk.isChecked())
							UIHelpers.showToast(MainApp.Instance, MainApp.Instance.getString(R.string.tablet_mode_disabled_press_back_button_and_then_reopen_the_app_to_continue));
						
					}
				});
			}
			
			ImageView img = (ImageView)findViewById(R.id.imgNDLogo);
			img.setOnClickListener(new OnClickListener()
			{
				public void onClick(View arg0)
				{
			        Intent launchIntent = new Intent();
			        launchIntent.setAction("windroid.ABOUT");
			        arg0.getContext().startActivity(launchIntent);					
				}
			});
		}
		catch (Exception e) {}
	}
	
	/**
	 * Rebuilds the current mode's list and reopens the last item if it still exists in the
	 * database. Otherwise the list selection is cleared and the blank pane's summary is refreshed.
	 * The calendar has no detail item. The menu is invalidated first so it matches the mode.
	 */
	@SuppressLint("NewApi")
	private void refreshLists()
	{
		invalidateOptionsMenu();
		
		boolean bNeedsPopulate = false;
		
		switch(mCurrentMode)
		{
		case VIEW_EMAIL:
			populateEmails();
			if (validateCurrentEmail())
				showMailOnPane(mLastOpenEmailID, true);
			else
			{
				bNeedsPopulate = true;
				if (mEmailsView != null)
				{
					mEmailsView.selectEmailID(-1);
				}
			}
			break;
		case VIEW_CONTACTS:
			populateContacts();
			if (validateCurrentContact())
				openLastContact();
			else
			{
				bNeedsPopulate = true;
				if (mContactsView != null)
				{
					mContactsView.selectContactID(-1);
				}				
			}
			break;
		case VIEW_TASKS:
			populateTasks();
			if (validateCurrentTask())
				openLastTask();
			else
			{
				bNeedsPopulate = true;
				if (mTasksView != null)
				{
					mTasksView.selectTaskID(-1);
				}				
			}
			break;
		case VIEW_NOTES:
			populateNotes();
			if (validateCurrentNote())
				openLastNote();
			else
			{
				bNeedsPopulate = true;
				if (mNotesView != null)
				{
					mNotesView.selectNoteID(-1);
				}				
			}
			break;
		case VIEW_CALENDAR:
			populateCalendar();
			break;
		}
		
		if (bNeedsPopulate)
		{
			populateBlankScreenData();
		}
	}
	
	/**
	 * Pane size order: the stored per-mode size; otherwise 40% of the screen size (1280 px wide
	 * gives 512); on isSonyP a fixed size with the handle hidden. Calendar mode last takes the
	 * full width or height, which is why the split button is hidden for it.
	 */
	private void relayoutSplitter()
	{
		IntWrapper width = new IntWrapper(0);
		IntWrapper height = new IntWrapper(0);
		
		ImageView splitButton = (ImageView)findViewById(R.id.btnSplitFix);
		splitButton.setVisibility(mCurrentMode == VIEW_CALENDAR ? View.GONE :  View.VISIBLE);
		
		if (!StoopidHelpers.isVertical(this, width, height))
		{
			long storedPaneWidth = (int)GlobalPreferenceManager.getLongPreference("PANE_WIDTH" + mCurrentMode, -1);
			int nPaneWidth = (int)storedPaneWidth;
			
			if (nPaneWidth <= 0)
				nPaneWidth = width.Value*4/10;
			
			if (StoopidHelpers.isSonyP())
			{
				nPaneWidth = width.Value / 2;
				findViewById(R.id.laySplitterHandle).setVisibility(View.GONE);
			}
			
			if (mCurrentMode == VIEW_CALENDAR)
				nPaneWidth = width.Value;
			
			ViewGroup.LayoutParams lp = null;
			if (nPaneWidth >= 0)
			{
				LinearLayout left = (LinearLayout) findViewById(R.id.layLeftPane);
				lp = left.getLayoutParams();
				if (lp != null)
				{
					lp.width = nPaneWidth;
				}
				else
				{
					lp = new LinearLayout.LayoutParams(nPaneWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				}
				
				left.setLayoutParams(lp);
			}
		}
		else
		{
			long storedPaneHeight = GlobalPreferenceManager.getLongPreference("PANE_HEIGHT" + mCurrentMode, -1);
			int nPaneHeight = (int)storedPaneHeight;
			
			if (nPaneHeight <= 0)
				nPaneHeight = height.Value*4/10;
			
			if (StoopidHelpers.isSonyP())
			{
				nPaneHeight = 426;
				findViewById(R.id.laySplitterHandle).setVisibility(View.GONE);
			}
			
			if (mCurrentMode == VIEW_CALENDAR)
				nPaneHeight = height.Value;
			
			if (nPaneHeight >= 0)
			{
				LinearLayout top = (LinearLayout) findViewById(R.id.layTopPane);
				ViewGroup.LayoutParams lp = top.getLayoutParams();
				if (lp != null)
				{
					lp.height = nPaneHeight;
				}
				else
				{
					lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, nPaneHeight);
				}
				
				top.setLayoutParams(lp);
			}
		}	
	}
	
	/**
	 * Deletes only the current mode's stored sizes, so relayoutSplitter falls back to 40% here
	 * while the other modes keep their own sizes.
	 */
	private void resetPanes()
	{
		GlobalPreferenceManager.deletePreference("PANE_WIDTH" + mCurrentMode);
		GlobalPreferenceManager.deletePreference("PANE_HEIGHT" + mCurrentMode);
		relayoutSplitter();
	}
	
	/**
	 * Must run after the content view is set because it looks up the status views. Each resume
	 * builds a new updater bound to the new views.
	 */
	private void resetUpdaters()
	{		
		TextView txt1 = (TextView)findViewById(R.id.mainViewStatusLine1);
		TextView txt2 = (TextView)findViewById(R.id.mainViewStatusLine2);
		ProgressBar prog = (ProgressBar)findViewById(R.id.DownloadProgress);
		mSBUpdater = new StatusBarUpdater(txt1, txt2, prog, CompletionThread, RefreshThread);
	}
	
	/**
	 * Checks the radio button that matches mCurrentCalendarMode. This fires the listener, which
	 * sets the bold typeface. Any setCalendarViewMode call it makes passes the mode already set,
	 * so the calendar is not reloaded.
	 */
	private void selectLastCalendarMode()
	{
		try
		{
			switch(mCurrentCalendarMode)
			{
			case Agenda:
				RadioButton rb = (RadioButton)findViewById(R.id.rbCalendarAgenda);
				rb.setChecked(true);				
				break;
			case Week:
				rb = (RadioButton)findViewById(R.id.rbCalendarWeek);
				rb.setChecked(true);				
				break;
			case Month:
				rb = (RadioButton)findViewById(R.id.rbCalendarMonth);
				rb.setChecked(true);				
				break;
				
			case Day:
				rb = (RadioButton)findViewById(R.id.rbCalendarDay);
				rb.setChecked(true);				
				break;
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Selects the tab whose tag matches the mode; the tab listener then does the real switch in
	 * onTabSelected. If no tab matches, for example notes when that tab was never added, nothing
	 * happens. Errors are swallowed.
	 */
	private void setMode(int nMode)
	{
		try
		{
			ActionBar actionBar = getActionBar();

			Tab sel = null;
			for (int i=0; i < actionBar.getTabCount(); i++)
			{
				Tab tab = actionBar.getTabAt(i);
				
				if (
					(tab.getTag().equals(R.string.emails) && nMode == VIEW_EMAIL) ||
					(tab.getTag().equals(R.string.contacts) && nMode == VIEW_CONTACTS) ||
					(tab.getTag().equals(R.string.calendar) && nMode == VIEW_CALENDAR) ||
					(tab.getTag().equals(R.string.tasks) && nMode == VIEW_TASKS) ||
					(tab.getTag().equals(R.string.notes) && nMode == VIEW_NOTES)
					)
				{
					sel = tab;
					break;
				}
			}
			
			if (sel != null)
			{
				actionBar.selectTab(sel);
			}			
		}
		catch (Exception e) {}
	}
	
	/**
	 * Each radio button changes the calendar mode only when it becomes checked, bLockChange is
	 * false and the calendar tab is active. The typeface update runs on both check and uncheck, so
	 * exactly the checked option is bold.
	 */
	private void setupCalendarModeHandlers()
	{
		try
		{
			RadioButton rb = (RadioButton)findViewById(R.id.rbCalendarAgenda);
			rb.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton arg0, boolean arg1)
				{
					if (!bLockChange && arg1 && mCurrentMode == VIEW_CALENDAR)
					{
						setCalendarViewMode(VIEW_MODE.Agenda);
					}
					
					arg0.setTypeface(Typeface.SANS_SERIF, arg1 ? Typeface.BOLD : Typeface.NORMAL);
				}
			});
			
			rb = (RadioButton)findViewById(R.id.rbCalendarDay);
			rb.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton arg0, boolean arg1)
				{
					if (!bLockChange && arg1 && mCurrentMode == VIEW_CALENDAR)
					{
						setCalendarViewMode(VIEW_MODE.Day);
					}

					arg0.setTypeface(Typeface.SANS_SERIF, arg1 ? Typeface.BOLD : Typeface.NORMAL);
				}
			});
			
			rb = (RadioButton)findViewById(R.id.rbCalendarWeek);
			rb.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton arg0, boolean arg1)
				{
					if (!bLockChange && arg1 && mCurrentMode == VIEW_CALENDAR)
					{
						setCalendarViewMode(VIEW_MODE.Week);
					}

					arg0.setTypeface(Typeface.SANS_SERIF, arg1 ? Typeface.BOLD : Typeface.NORMAL);
				}
			});
			
			rb = (RadioButton)findViewById(R.id.rbCalendarMonth);
			rb.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton arg0, boolean arg1)
				{
					if (!bLockChange && arg1 && mCurrentMode == VIEW_CALENDAR)
					{
						setCalendarViewMode(VIEW_MODE.Month);
					}
					
					arg0.setTypeface(Typeface.SANS_SERIF, arg1 ? Typeface.BOLD : Typeface.NORMAL);
				}
			});		
		}
		catch (Exception e) {}
	}	
	
	private void setupTabHandlers()
	{
	}
	
	/**
	 * populateCalendar reads the mode back from LastOpenCalendarView, so callers must save that
	 * field before calling this.
	 */
	private void updateCalendarViewMode()
	{
		populateCalendar();
	}
	
	/**
	 * Opens the item named by a launching intent and sets the mode to match. The extras are then
	 * removed so a later onResume with the same intent does not reopen the item. Other object
	 * types leave the mode unchanged.
	 */
	private void updateForIntent(Intent intent)
	{
		int nObjectType = intent.getIntExtra("windroid.extra.OBJECT_TYPE", 0);
		// 1 = mail
		if (nObjectType == 1)
		{
			StartupReceiver.clearTotalNewMessages(this);
			setEmailToOpen(intent.getStringExtra("windroid.extra.OBJECT_ID"));			
			mCurrentMode = VIEW_EMAIL;
		}
		// 4 = task
		if (nObjectType == 4)
		{
			setTaskToOpen(intent.getStringExtra("windroid.extra.OBJECT_ID"));			
			mCurrentMode = VIEW_TASKS;
		}
		
		intent.removeExtra("windroid.extra.OBJECT_TYPE");
		intent.removeExtra("windroid.extra.OBJECT_ID");
	}
	
	/**
	 * Reloads the account parameters before changing push, so other fields are not saved from a
	 * stale copy. The push service is started or stopped in finally, so it follows the requested
	 * state even when the save throws.
	 */
	private void updatePush(boolean bEnable)
	{
		SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this, false);
		
		try
		{
			mAccountParams.reload(sdb);
			mAccountParams.enablePush(bEnable);
			mAccountParams.save(sdb, "");
		}
		catch (Exception e) {}
		finally
		{
			if (bEnable)
				ActiveSyncListenerSvc.startPush(this, false);
			else
				ActiveSyncListenerSvc.stopPush(this);
		}
	}
	
	/**
	 * The split button toggles the navigation pane and updateExpand applies it. The flag is
	 * static, so every instance shares the collapsed state.
	 */
	private void updateTabHandlers()
	{
		ImageView btn = (ImageView)findViewById(R.id.btnSplitFix);
		btn.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				mPaneExpanded = !mPaneExpanded;
				updateExpand();
			}
		});
	}
	
	/**
	 * Returns true only when the stored ID still maps to a contact. A lookup exception counts as
	 * not found. A stale ID is cleared and the blank pane shown, but a null ID returns false at
	 * once without touching the pane. The email, note and task versions below follow the same
	 * pattern.
	 */
	private boolean validateCurrentContact()
	{
		try
		{
			if (mLastOpenContactID == null)
				return(false);
			
			if (Contact.getContactForID(BaseServiceProvider.getAppDatabase(), mLastOpenContactID) == null)
				mLastOpenContactID = null;
		}
		catch (Exception e)
		{
			mLastOpenContactID = null;
		}
		
		if (mLastOpenContactID == null)
		{
			showBlankScreen(false);
			return(false);
		}
		
		return(true);		
	}
	
	private boolean validateCurrentEmail()
	{
		try
		{
			if (mLastOpenEmailID == null)
				return(false);
			
			if (MailMessage.getMessageForMessageIDCompact(BaseServiceProvider.getAppDatabase(), mLastOpenEmailID) == null)
				mLastOpenEmailID = null;
		}
		catch (Exception e)
		{
			mLastOpenEmailID = null;
		}
		
		if (mLastOpenEmailID == null)
		{
			showBlankScreen(false);
			return(false);
		}
		
		return(true);
	}
	
	private boolean validateCurrentNote()
	{
		try
		{
			if (mLastOpenNoteID == null)
				return(false);
			
			if (Note.getNoteForNoteID(BaseServiceProvider.getAppDatabase(), mLastOpenNoteID) == null)
				mLastOpenNoteID = null;
		}
		catch (Exception e)
		{
			mLastOpenNoteID = null;
		}
		
		if (mLastOpenNoteID == null)
		{
			showBlankScreen(false);
			return(false);
		}
		
		return(true);		
	}
	
	private boolean validateCurrentTask()
	{
		try
		{
			if (mLastOpenTaskID == null)
				return(false);
			
			if (Task.getTaskForTaskID(BaseServiceProvider.getAppDatabase(), mLastOpenTaskID) == null)
				mLastOpenTaskID = null;
		}
		catch (Exception e)
		{
			mLastOpenTaskID = null;
		}
		
		if (mLastOpenTaskID == null)
		{
			showBlankScreen(false);
			return(false);
		}
		
		return(true);		
	}
	
	/**
	 * Called when the calendar changes its own view mode. It records the new mode and syncs the
	 * radio buttons under bLockChange, so the change is not sent back to the calendar.
	 */
	public void CalendarViewChanged(VIEW_MODE newMode)
	{
		mCurrentCalendarMode = newMode;

		bLockChange = true;
		try 
		{ 
			selectLastCalendarMode(); 
		}
		catch (Exception e) {}
		bLockChange = false;
	}
	
	/**
	 * On a back key press the activity is finished. On a search key press the search screen opens
	 * and the event is consumed. Every event except search goes on to the default dispatch. Any
	 * Throwable is swallowed and the method returns false.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
    {
    	boolean bToRet = false;
        try 
        {
             if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
             {
             	finish();
             }
             else if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) && (event.getAction() == KeyEvent.ACTION_DOWN))
             {
             	doSearch();
             	return true;
            }
        	
             bToRet = super.dispatchKeyEvent(event);
        } 
        catch (Throwable e) {}
    	
        return bToRet;    	
    }	
	
	/**
	 * Handles splitter drags before child views see the touch. Dragging is off on isSonyP, in
	 * calendar mode and when the layout has no handle. Only the move events during a drag are
	 * consumed; the down that starts a drag and the event that ends it still reach the children.
	 */
	@Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
		boolean bToReturn = true;
    	
    	if (StoopidHelpers.isSonyP() || mCurrentMode == VIEW_CALENDAR)
    		return(super.dispatchTouchEvent(event));
    	
    	View vw = findViewById(R.id.laySplitterHandle);
    	if (vw == null)
    		return(super.dispatchTouchEvent(event));
    	
    	View screen = findViewById(R.id.background_layout);
    	
		int[] coords = new int[2];
    	screen.getLocationOnScreen(coords);
    	
    	// ACTION_MASK removes the pointer-index bits, so multi-touch events still compare equal to
    	// the plain action constants. Raw coordinates are used because hitNear compares against
    	// on-screen locations.
    	int action = event.getAction() & MotionEvent.ACTION_MASK;
    	int x = (int) event.getRawX();
    	int y =  (int) event.getRawY();    	
    	
    	// While dragging, each move resizes the panes. Any other action ends the drag, sets the
    	// handle back to its idle colour and clears the start point.
    	if (bDragging)
    	{
    		if (action == MotionEvent.ACTION_MOVE)
    		{
    			handleDragTo(x, y);
    			return(bToReturn);
    		}
    		else
    		{
    			vw.setBackgroundColor(Color.argb(160, 255, 255, 255));
    			bDragging = false;
    			mDragStartX = -1;
    			mDragStartY = -1;
    		}
    	}
    	else 
    	{
    		// A press near the handle starts a drag. The handle turns blue and the pane's current
    		// size is stored as the base for handleDragTo.
    		if (action == MotionEvent.ACTION_DOWN && hitNear(vw, x, y))
    		{
    			boolean bIsVertical = StoopidHelpers.isVertical(this);
    			vw.setBackgroundColor(Color.BLUE);
    			bDragging = true;
    			mDragStartX = x;
    			mDragStartY = y;
    			
    			if (!bIsVertical)
    			{
    				LinearLayout left = (LinearLayout) findViewById(R.id.layLeftPane);
    				mOrgPaneSize = left.getWidth();
    			}
    			else
    			{
    				LinearLayout top = (LinearLayout) findViewById(R.id.layTopPane);
    				mOrgPaneSize = top.getHeight();
    			}
    		}
    	}
    		
    	bToReturn = super.dispatchTouchEvent(event);
    	return(bToReturn);
    }
    
    @Override
	public void doRefreshView()
	{
		refreshLists();
	}
    
	@Override
	public VIEW_TYPE getViewType()
	{
		return(VIEW_TYPE.MainScreen);
	}
	
	/**
	 * Makes this the active main window. Push is started when it is enabled in settings, not
	 * already running and this is not the lite edition. The result is false when there is no
	 * security configuration.
	 */
	@Override
	protected boolean initializePage()
	{
		super.initializePage();
		
		activeMainWnd = this;
		
		if (mAccountParams != null && mSecurityConfig != null && mAccountParams.isPushEnabled() && !ActiveSyncListenerSvc.isPushActive() && !LicenseHelpers.IsLite())
		{
			ActiveSyncListenerSvc.startPush(this, true);
		}		
		
		return(mSecurityConfig != null);
	}
	
	/**
	 * The action-mode items have no ids, so they are matched by title against the same resource
	 * strings used in onCreateActionMode. Every matching action closes the mode. The junk item
	 * also needs a junk folder to exist at click time.
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item)
	{
		boolean bSuccess = false;
		
		if (mEmailsView != null)
		{
			if (item.getTitle().equals(getString(R.string.delete)))
			{
				mEmailsView.confirmDeleteSelections();
				mode.finish();
				bSuccess = true;
			}
			else if (item.getTitle().equals(getString(R.string.move_to)))
			{
				mEmailsView.confirmMoveMessages();
				mode.finish();
				bSuccess = true;
			}
			else if (item.getTitle().equals(getString(R.string.menu_email_mark_read)))
			{
				mEmailsView.confirmMarkSelections(true);
				mode.finish();
				bSuccess = true;
			}
			else if (item.getTitle().equals(getString(R.string.menu_email_mark_unread)))
			{
				mEmailsView.confirmMarkSelections(false);
				mode.finish();
				bSuccess = true;
			}
			else if (item.getTitle().equals(getString(R.string.menu_email_junk)))
			{
				Folder fol = Folder.getJunkFolder(BaseServiceProvider.getAppDatabase());
				if (fol != null)
					mEmailsView.moveItemToFolderConfirm(fol, true);
				
				mode.finish();
				bSuccess = true;				
			}			
		}
		
		return(bSuccess);
	}	
	
	/**
	 * Photo flow for the open contact: gallery (1012) or camera (1013) produce a bitmap for
	 * cropping, and the crop result (1014) is applied to the contact named by mLastOpenContactID.
	 * All failures are swallowed.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent i) 
	{
		super.onActivityResult(requestCode, resultCode, i);
		
		try
		{
			// photo picked from the gallery
			if (requestCode == 1012)
			{
				Cursor cursor = null;
				try 
				{
					cursor = getContentResolver().query(i.getData(), new String[] { "_data" }, null, null, null);
					if (cursor != null && cursor.moveToFirst())
					{
						// The path is read from the "_data" column. The cursor is closed and
						// nulled here so the finally block does not close it again.
						String fname = cursor.getString(0);
						cursor.close();
						cursor = null;
						
						Bitmap bitmap = BitmapFactory.decodeFile(fname);
						ContactPhotoHelper.startCropPhoto(this, bitmap);
					} 
				}
				catch (Exception e) {} 
				finally 
				{
					if (cursor != null)
						cursor.close();
				}
			}
			// photo taken with the camera: the thumbnail extra, or without it the photo at the Uri saved before capture
			else if (requestCode == 1013)
			{
				Bitmap photo = i != null && i.hasExtra("data") ? (Bitmap)i.getExtras().get("data")
						: android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), ContactPhotoHelper.mCurrentUriPic);
				ContactPhotoHelper.startCropPhoto(this, photo);
			}
			// cropped photo ready
			else if (requestCode == 1014)
			{
				if (i != null && mLastOpenContactID != null)
				{
					Bitmap photo = ImageCropView.getCroppedPhoto();
					Contact cont = Contact.getContactForID(BaseServiceProvider.getAppDatabase(), mLastOpenContactID);
					if (cont != null)
						ContactPhotoHelper.resizeAndUsePhoto(this, cont, photo);
				}
			}
		}
		catch (Exception e) {}
	}
	

	/**
	 * Records whether the database file existed before opening it. A file that exists but fails to
	 * open is reported with the status details from DBHelpers. Then the EULA is shown if needed.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
    	
    	try
    	{
        	boolean bDBExists = DBHelpers.checkDBExists();
			
			mPaneExpanded = true;
		
			initLicensing(true);
			
			SQLiteDatabase dbAppDatabase = (BaseServiceProvider.getDatabase(this, false, false));
			if (bDBExists && dbAppDatabase == null)
			{
				StringBuilder details = new StringBuilder();
				DBHelpers.checkDatabaseStatus(details);
				String msg = details.toString();
				UIHelpers.showMessage(getString(R.string.database_error), msg, this);
			}
			
			LicenseHelpers.showEULAIfNecessary(this);
    	}
    	catch (Exception e)
    	{
    		CallLogger.Log("Exception during activity creation:" + e.getMessage());
    	}
    }
	
	/**
	 * Items are added by title only; onActionItemClicked matches them by those titles. The junk
	 * item appears only if a junk folder exists, the same test the click handler repeats.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu)
	{
		menu.add(R.string.delete).setIcon(R.drawable.ic_action_delete);
		menu.add(R.string.move_to).setIcon(R.drawable.ic_action_folder);
		menu.add(R.string.menu_email_mark_read).setIcon(R.drawable.ic_action_read);
		menu.add(R.string.menu_email_mark_unread).setIcon(R.drawable.ic_action_unread);
		if (Folder.getJunkFolder(BaseServiceProvider.getAppDatabase()) != null)
			menu.add(R.string.menu_email_junk).setIcon(R.drawable.ic_action_thumbsdown);
		
		return(true);
	}	
	
	/**
	 * Builds the outbound queue dialog for its id; every other id goes to the base class.
	 */
	@Override
	public Dialog onCreateDialog(int nID)
	{
		Dialog dlg = null;
		
		switch(nID)
		{
		case DLG_QUEUE_MANAGER:
			dlg = new DlgQueueManager(this, false);
			break;
			
		default:
			dlg = super.onCreateDialog(nID);
			break;
		}
		
		return(dlg);
	}	
	
	/**
	 * Runs the licensing check again, with the alert, once data becomes available.
	 */
	@Override
	public void onDataAvailable()
	{
		super.onDataAvailable();
		
		initLicensing(true);
	}
	
	/**
	 * Releases the shared databases, resets BaseActivity.LastOpenTime to 0 and schedules the next
	 * database compaction.
	 */
	@Override
    public void onDestroy()
    {
		super.onDestroy();
		
		BaseServiceProvider.cleanupDatabases();

		BaseActivity.LastOpenTime = 0;
		
		DatabaseCompactionService.scheduleNext(this);
    }
	
	@Override
	public void onDestroyActionMode(ActionMode arg0)
	{
		bActionMode = false;
	}	
	

	/**
	 * A long press on back opens the non-tablet main screen.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			LaunchMainScreen(this);
		}
		
		return super.onKeyLongPress(keyCode, event);
	}

	/**
	 * After a delete, opens the next message and then the previous one, as the account settings
	 * allow. The list is redrawn so its selection follows the new message. With neither found, the
	 * blank pane is shown and the lists are refreshed.
	 */
	public void onMailDeleted(MailMessage curMsg)
	{
        mLastOpenEmailID = null;        
        if (curMsg == null)
        	showBlankScreen(true);

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this,  false);
			
		MailMessage newMsg = null;
        try
        {
			if (mAccountParams.openNextEmailOnDelete())
			{
				newMsg = curMsg.getNextMessage(db, false);
			}
			
			if (newMsg == null)
			{
				if (mAccountParams.openPrevEmailOnDelete())
					newMsg = curMsg.getPrevMessage(db, false);
			}
        }
        catch (Exception e) {}
        
        if (newMsg != null)
        {
        	mLastOpenEmailID = newMsg.MessageID;
        	openLastEmail();			
			redrawEmailList();
        }
        else
        {
        	showBlankScreen(true);
        }		
	}
	
	/**
	 * Applies the new intent's object before the base call. getIntent() still returns the first
	 * intent, whose extras updateForIntent has already removed.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		updateForIntent(intent);
		
		super.onNewIntent(intent);
	}	
	
	/**
	 * The base class handles its items first. The return value is false for print, unselect,
	 * select all, card capture, activate and the whole final group, and true for everything else.
	 */
	@SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	if (!super.onOptionsItemSelected(item))
    	{
	    	Intent launchIntent = new Intent();
	    	
	    	if (item.getItemId() == R.id.mnuClassicView)
	    	{
	    		LaunchMainScreen(this);
	    	}
	    	else if (item.getItemId() == R.id.mnuExpandCollapse)
	    	{
	    		// Ignored in calendar mode because the calendar already fills the screen. The menu
	    		// is invalidated so the expand/collapse title and icon flip.
	    		if (mCurrentMode != VIEW_CALENDAR)
	    		{
		    		mPaneExpanded = !mPaneExpanded ? true : false;
		    		updateExpand();
		    		
		    		this.invalidateOptionsMenu();
	    		}
	    	}
	        else if (item.getItemId() == R.id.mnuEmailCompose)
			{
				ViewMessage.composeMessage(this);
			}
	        else if (item.getItemId() == R.id.mnuMsgPrint)
	        {
	        	if (mShowMessage != null)
	        		mShowMessage.printMessage();
	        	return(false);
	        }
			else if (item.getItemId() == R.id.mnuEmailDelete)
			{
				// A delete acts on the multi-selection first, otherwise on the single open
				// message.
				if (mEmailsView != null && mEmailsView.getNumSelections() > 0)
				{
					mEmailsView.confirmDeleteSelections();					
				}
				else if (mShowMessage != null)
				{
					mShowMessage.deleteMessage();
					
			        // Clearing the ID before reloading means later refreshes show the blank pane
			        // rather than a deleted message.
			        mLastOpenEmailID = null;        
			        populateEmails();
			        showBlankScreen(false);
				}
				else if (mConversation != null)
				{
			        mLastOpenEmailID = null;        
			        populateEmails();
			        showBlankScreen(false);
				}
			}		
			else if (item.getItemId() == R.id.mnuEmailMarkRead)
			{
				if (mEmailsView != null && mEmailsView.getNumSelections() > 0)
				{
					mEmailsView.confirmMarkSelections(true);
				}
				else if (mShowMessage != null)
				{
					mShowMessage.markAsRead(true);
				}
				else if (mConversation != null)
				{
					mConversation.doRefreshView();
				}
			}
			else if (item.getItemId() == R.id.mnuEmailMove)
			{
				if (mEmailsView != null && mEmailsView.getNumSelections() > 0)
				{
					mEmailsView.confirmMoveMessages();
				}
				else if (mShowMessage != null)
				{
					mShowMessage.moveMessage();
				}
			}
			else if (item.getItemId() == R.id.mnuEmailMarkUnread)
			{
				if (mEmailsView != null && mEmailsView.getNumSelections() > 0)
				{
					mEmailsView.confirmMarkSelections(false);
				}
				else if (mShowMessage != null)
				{
					mShowMessage.markUnread();
					
			        mLastOpenEmailID = null;        
			        populateEmails();
			        showBlankScreen(false);
				}
				else if (mConversation != null)
				{
					mConversation.doRefreshView();
				}
			}
			else if (item.getItemId() == R.id.mnuEmailSort)
			{
				if (mEmailsView != null)
					mEmailsView.doSort();
			}
			else if (item.getItemId() == R.id.mnuEmailFilter)
			{
				if (mEmailsView != null)
					mEmailsView.filterDialog();
			}
			else if (item.getItemId() == R.id.mnuEmailFolders)
			{
				if (mEmailsView != null)
					mEmailsView.folderDialog();
			}	
			else if (item.getItemId() == R.id.mnuEmailServerSearch)
			{
				if (mEmailsView != null)
					ViewEmail.showServerSearch(this);
			}
			else if (item.getItemId() == R.id.mnuEmailChooseFolders)
			{
				if (mEmailsView != null)
					mEmailsView.chooseFolders(mEmailsView);
			}	
			else if (item.getItemId() == R.id.mnuEmailOptions)
			{
				ViewEmail.showEmailOptions(this);
			}
			else if (item.getItemId() == R.id.mnuEmailNewTask)
			{
				if (mShowMessage != null)
				{
					mShowMessage.makeTask();
				}
			}
			else if (item.getItemId() == R.id.mnuEmailNewEvent)
			{
				if (mShowMessage != null)
				{
					mShowMessage.makeEvent();
				}
			}
			else if (item.getItemId() == R.id.mnuEmailForms)
			{
				if (mEmailsView != null)
					mEmailsView.launchForm(mEmailsView);
			}
			else if (item.getItemId() == R.id.mnuEmailUnselect)
			{
				if (mEmailsView != null)
					mEmailsView.clearSelections();
				return(false);
			}
			else if (item.getItemId() == R.id.mnuEmailSelectAll)
			{
				if (mEmailsView != null)
				{
					mEmailsView.selectAll();
					startEmailMultiselect();
				}
				return(false);
			}
			else if (item.getItemId() == R.id.mnuSearch)
			{
				if (mCalendarView != null)
				{
					mCalendarView.doSearch();
				}
			}
			else if (item.getItemId() == R.id.mnuCalendarOptions)
			{
				launchIntent.setAction("windroid.CALENDAR_OPTIONS");
				startActivity(launchIntent);
			}
			else if (item.getItemId() == R.id.mnuCalendarNewEvent)
			{
				if (mCalendarView != null)
				{
					mCalendarView.doAdd();
				}
			}	
			else if (item.getItemId() == R.id.mnuCalendarRefresh)
			{
				if (mCalendarView != null)
				{
					mCalendarView.doRefresh();
				}
			}	
			else if (item.getItemId() == R.id.mnuCalendarGoto)
			{
				if (mCalendarView != null)
				{
					mCalendarView.doGoto();
				}
			}	
			else if (item.getItemId() == R.id.mnuCalendarToday)
			{
				if (mCalendarView != null)
				{
					mCalendarView.doToday();
				}
			}
			else if (item.getItemId() == R.id.mnuContactsSearch)
			{
				if (mContactsView != null)
					mContactsView.invokeSearchBar(null);
			}
			else if (item.getItemId() == R.id.mnuContactsGAL)
			{
				if (mContactsView != null)
					mContactsView.galSearch();
			}
			else if (item.getItemId() == R.id.mnuContactsRefresh)
			{
				if (mContactsView != null)
					mContactsView.confirmRefresh();
			}			
			else if (item.getItemId() == R.id.mnuContactNew)
			{
				if (mContactsView != null)
					mContactsView.doEdit();
			}	
			else if (item.getItemId() == R.id.mnuContactsFilters)
			{
				if (mContactsView != null)
					mContactsView.doFilters();
			}
			else if (item.getItemId() == R.id.mnuContactsSort)
			{
				if (mContactsView != null)
					mContactsView.doSort();
			}				
			else if (item.getItemId() == R.id.mnuContactsCopyAll)
			{
				if (mContactsView != null)
					mContactsView.confirmCopyAll();
			}
			else if (item.getItemId() == R.id.mnuCallLog)
			{
				if (mContactsView != null)
					mContactsView.doCallLog();
			}
			else if (item.getItemId() == R.id.mnuCaptureCard)
			{
				if (mContactsView != null)
					mContactsView.startCardCapture();
				return(false);
			}			
			else if (item.getItemId() == R.id.mnuCategorizeContact)
			{
				if (mShowContact != null)
					mShowContact.doCategorize();				
			}
			else if (item.getItemId() == R.id.mnuEditContact)
			{
				if (mShowContact != null)
					mShowContact.doEdit();				
			}
			else if (item.getItemId() == R.id.mnuDeleteContact)
			{
				if (mShowContact != null)
					mShowContact.delContactAfterConfirm();					
			}
			else if (item.getItemId() == R.id.mnuShareContact)
			{
				if (mShowContact != null)
					mShowContact.shareContact();					
			}

			else if (item.getItemId() == R.id.mnuCreateAppt)
			{
				if (mShowContact != null)
					mShowContact.doMakeAppt();					
			}
			else if (item.getItemId() == R.id.mnuSearchTasks)
			{
				if (mTasksView != null)
					mTasksView.doSearch();
			}
			else if (item.getItemId() == R.id.mnuTaskRefresh)
			{
				if (mTasksView != null)
					mTasksView.confirmRefresh();
			}
			else if (item.getItemId() == R.id.mnuTaskFilter)
			{
				if (mTasksView != null)
					mTasksView.filterTasks();
			}
			else if (item.getItemId() == R.id.mnuTaskSort)
			{
				if (mTasksView != null)
					mTasksView.doSort();
			}
			else if (item.getItemId() == R.id.mnuTaskNew)
			{
				if (mTasksView != null)
					ViewTasks.newTask(mTasksView);
			}		
			else if (item.getItemId() == R.id.mnuSearchNotes)
			{
				if (mNotesView != null)
					mNotesView.doSearch();
			}
			else if (item.getItemId() == R.id.mnuNotesRefresh)
			{
				if (mNotesView != null)
					mNotesView.confirmRefresh();
			}
			else if (item.getItemId() == R.id.mnuNotesSort)
			{
				if (mNotesView != null)
					mNotesView.doSort();
			}
			else if (item.getItemId() == R.id.mnuNotesNew)
			{
				if (mNotesView != null)
					mNotesView.newNote();
			}
			else if (item.getItemId() == R.id.mnuRefresh)
			{
				doRefresh();
			}			
	        else if (item.getItemId() == R.id.mnuSettings) 
	        { 
	            launchIntent.setAction("windroid.NEW_PREFERENCES");
	            startActivity(launchIntent);
	        }
	    	else if (item.getItemId() == R.id.mnuAbout)
	    	{
	    		launchIntent.setAction("windroid.ABOUT");
	    		startActivity(launchIntent);
	    	}
	    	else if (item.getItemId() == R.id.mnuDiagnostics)
	    	{
	    		launchIntent.setAction("windroid.DIAGNOSTICS");
	    		startActivity(launchIntent);
	    	}
	    	else if (item.getItemId() == R.id.mnuActivate)
	    	{
	    		launchIntent.setAction("windroid.ACTIVATE");
	    		startActivity(launchIntent);
	    		return(false);
	    	}
	    	else if (item.getItemId() == R.id.mnuEnableDisablePush)
	    	{
	    		// Uses the same availability test as onPrepareOptionsMenu, so the two must change
	    		// together. The PolicyStatus values are taken as the code lists them. Push is
	    		// switched to the opposite of its stored state.
	    		boolean bAvailable = false;
	    		if (!LicenseHelpers.IsLite()) 
	    		{
	    			if (mSecurityConfig != null && (mSecurityConfig.PolicyStatus == 1 || mSecurityConfig.PolicyStatus == 2))
	    			{
	    				bAvailable = true;
	    			}
	    		}
	    		
	    		boolean bPushActive = (mAccountParams != null && mAccountParams.isPushEnabled()) ? true : false;
	    		
	    		if (bAvailable)
	    		{
	    			updatePush(!bPushActive);
	        		this.invalidateOptionsMenu();	    			
	    		}
	    	}
	    	else
	    	{
	    		// Less-used actions. Every branch here returns false.
	    		if (item.getItemId() == R.id.mnuCleanupQueue)
	    		{
	    			cleanupAfterConfirm();
	    		}
	    		else if (item.getItemId() == R.id.mnuChangePIN)
	    		{
	    			changePIN(this, this);
	    		}
	    		else if (item.getItemId() == R.id.mnuOutbound)
	    		{
	    			showDialog(DLG_QUEUE_MANAGER);
	    		}
	    		else if (item.getItemId() == R.id.mnuProfiles)
	    		{
	    			manageProfiles();
	    		}
	    		else if (item.getItemId() == R.id.mnuUpdates)
	    		{
	    			NitroidMain.checkUpdate(this);
	    		}
	    		else if (item.getItemId() == R.id.mnuResetPanes)
	    		{
	    			resetPanes();
	    		}
	        	return(false);
	        }
    	}
    	
        return(true);
    }

	
	/**
	 * removeAllActivities destroys every embedded child, so every reference to one is nulled.
	 * onResume rebuilds them through the populate methods.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (mSBUpdater != null)
			mSBUpdater.Deactivate();
		
		activeMainWnd = null;

		getLocalActivityManager().removeAllActivities();
		
		mShowNote = null;
		mShowTask = null;
		mShowContact = null;
		mShowMessage = null;
		mConversation = null;	
		
		mEmailsView = null;
		mContactsView = null;
		mTasksView = null;
		mNotesView = null;
		mCalendarView = null;		
	}
	
	@Override
	public boolean onPrepareActionMode(ActionMode arg0, Menu arg1)
	{
		return(true);
	}
	
	/**
	 * Cancelled is reset on every show. Cancelling sets it before the dismiss listener runs, so
	 * only a dismissal without cancel opens the chosen queued message in the send screen as a
	 * draft.
	 */
	@Override
	public void onPrepareDialog(int nID, Dialog dialog)
	{
    	switch(nID)
		{	
		case DLG_QUEUE_MANAGER:
			dialog.setTitle(R.string.queued_messages);
			DlgQueueManager qry = (DlgQueueManager)dialog;
			qry.Cancelled = false;
			qry.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface arg0)
				{
					DlgQueueManager dlg = (DlgQueueManager)arg0;
					dlg.Cancelled = true;
				}
			});
			qry.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface arg0)
				{
					DlgQueueManager dlg = (DlgQueueManager)arg0;
					
					if (!dlg.Cancelled)
					{
						MailMessage msg = dlg.ItemToLaunch;
						if (msg != null)
						{
							Intent launchIntent = new Intent();
							launchIntent.setAction("windroid.SEND_MAIL");
							launchIntent.putExtra("windroid.extra.DRAFT_ITEMID", (long)msg._id);
							startActivity(launchIntent);
						}
					}
				}
			});
			break;
			
		default:
			super.onPrepareDialog(nID, dialog);
			break;
		}		
	}	
	
	/**
	 * Rebuilds the menu from scratch on each call, according to the mode. The calendar menu
	 * appears only once the calendar child exists.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		menu.clear();
		
		MenuInflater mi = getMenuInflater();
		
		if (mCurrentMode == VIEW_EMAIL)
		{
		    mi.inflate(R.menu.big_email, menu);
			try
			{
				BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
				
				if (provider != null && provider.mAccountParams != null)
				{
					// The refresh and filter items move to the action bar when push is off, or
					// when roaming with manual sync on roaming.
					if ((provider.isRoaming(this) && provider.mAccountParams.manualSyncOnRoaming()) || (!provider.mAccountParams.isPushEnabled()))
					{
						MenuItem mnuFilter = menu.findItem(R.id.mnuEmailFilter);
						mnuFilter.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

						MenuItem mnuRefresh = menu.findItem(R.id.mnuRefresh);
						mnuRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					}
				}
				
				if (mEmailsView != null && mEmailsView.cannotSelectAll())
					menu.findItem(R.id.mnuEmailSelectAll).setEnabled(false);
				
				if (!provider.supportsSearch())
					menu.removeItem(R.id.mnuEmailServerSearch);
				
				{
					java.util.ArrayList<FormDefinitionInfo> forms = new FormDefinitionInfo().getFormList();
					if (forms == null || forms.size() == 0)
						menu.removeItem(R.id.mnuEmailForms);
				}
				
				// With conversation view on, the items that create a task or event from the open
				// message are removed.
				if (mAccountParams.openAsConversation())
				{
					menu.removeItem(R.id.mnuEmailNewEvent);
					menu.removeItem(R.id.mnuEmailNewTask);
				}
			}
			catch (Exception e) {}
		}
		else if (mCurrentMode == VIEW_CALENDAR && mCalendarView != null)
		{
		    mi.inflate(R.menu.big_calendar, menu);
		}
		else if (mCurrentMode == VIEW_CONTACTS)
		{
		    mi.inflate(R.menu.big_contacts, menu);
		    if (PolicyManager.polDisableCopyToPhoneBook())
	    		menu.findItem(R.id.mnuContactsCopyAll).setEnabled(false);
	   	}
		else if (mCurrentMode == VIEW_TASKS)
		{
		    mi.inflate(R.menu.big_tasks, menu);
	   	}
		else if (mCurrentMode == VIEW_NOTES)
		{
		    mi.inflate(R.menu.big_notes, menu);
	   	}
		
		MenuItem mnuExpand = menu.findItem(R.id.mnuExpandCollapse);
		if (mnuExpand != null)
		{
			mnuExpand.setTitle(mPaneExpanded ? R.string.menu_expand : R.string.menu_collapse);
			mnuExpand.setIcon(mPaneExpanded ? R.drawable.tb_action_expand : R.drawable.tb_action_compact);
		}
		
		MenuItem mnuUpdate = menu.findItem(R.id.mnuUpdates);
		if (mnuUpdate != null)
		{
			if (!StoopidHelpers.updatesEnabled(mAccountParams))
				menu.removeItem(R.id.mnuUpdates);				
		}
		
		// Removed in run mode 0, like the activation link hidden in populateBlankScreenData.
		MenuItem mnuActivate = menu.findItem(R.id.mnuActivate);
		int runMode = LicenseHelpers.getRunMode();
		if (mnuActivate != null && runMode == 0)
		{
			menu.removeItem(R.id.mnuActivate);
		}
		
		// Shown only when push is available. Its title and icon offer the opposite of the current
		// stored push state.
		MenuItem mnuPush = menu.findItem(R.id.mnuEnableDisablePush);
		if (mnuPush != null)
		{
			boolean bAvailable = false;
			if (!LicenseHelpers.IsLite()) 
			{
				if (mSecurityConfig != null && (mSecurityConfig.PolicyStatus == 1 || mSecurityConfig.PolicyStatus == 2))
				{
					bAvailable = true;
				}
			}
			
			boolean bPushActive = (mAccountParams != null && mAccountParams.isPushEnabled()) ? true : false;			
			
			if (!bAvailable)
			{
				menu.removeItem(R.id.mnuEnableDisablePush);
			}
			else
			{
				mnuPush.setEnabled(true);
				mnuPush.setTitle(bPushActive ? R.string.disable_push : R.string.enable_push);
				mnuPush.setIcon(bPushActive ? R.drawable.ic_action_pushoff : R.drawable.ic_action_push);
			}
		}
		
    	return true;
	}
	
	/**
	 * Re-initialises the screen for a newly chosen profile. It clears cached contact images,
	 * reapplies new-mail notification and clears then requeues appointment and task reminders from
	 * the database. A PIN prompt follows when one is needed and not suppressed.
	 */
	public void onProfileChanged()
	{
		initializePage();
		
		ShowContactImageTask.clear();
		
		try
		{
			initLicensing(false);
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception during activity resume:" + e.getMessage());
		}

		StartupReceiver.handleNewMail(this, mAccountParams.isNotifyOnNewEmail(), null);
		AppointmentReminderSvc.clearAppointmentReminder(this);
		TaskReminderSvc.clearAppointmentReminder(this);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			AppointmentReminderSvc.enqueueNextReminders(db, this);
			TaskReminderSvc.enqueueNextReminders(db, this);
		}
		catch (Exception e) {}
		
		if (!mbSuppressPINPrompt && needsPINPrompt())
			popPinQuestion(this, this);
	}
	
	/**
	 * The order matters. The content view is rebuilt on every resume according to orientation,
	 * then the splitter, tabs and status updater attach to it. If any of those steps throws, the
	 * side-by-side layout is set instead.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		updateForIntent(getIntent());
		
		// Captured after updateForIntent, because initPageLayout replays the selected tab and may
		// change mCurrentMode. setMode then restores this value.
		int oldMode = mCurrentMode;
		
		try
		{
			initLicensing(false);
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception during activity resume:" + e.getMessage());
		}
			
		try
		{
			initSettings();
			
			try
			{
				if (!StoopidHelpers.isVertical(this))
				{
					StoopidHelpers.setContentViewWithCatch(this, R.layout.big_homeview);
				}
				else
				{
					StoopidHelpers.setContentViewWithCatch(this, R.layout.big_homeview_vert);
				}
				
				relayoutSplitter();
				initHoneyComb();
				resetUpdaters();
			}
			catch (Exception efallback)
			{
				StoopidHelpers.setContentViewWithCatch(this, R.layout.big_homeview);
			}
			
			setupTabHandlers();
			initPageLayout();				
			
			updateTabHandlers();
			setupCalendarModeHandlers();
			
			// -1 in LastOpenCalendarView means unset and maps to Day. The value indexes
			// VIEW_MODE.values(), so the enum order must not change.
			int nViewIndex;
			if (mAccountParams != null)
			{
				nViewIndex = mAccountParams.LastOpenCalendarView;
				if (nViewIndex == -1)
					nViewIndex = VIEW_MODE.Day.ordinal();
				mCurrentCalendarMode = VIEW_MODE.values()[nViewIndex];
			}
			
			selectLastCalendarMode();
			
			updateExpand();
			
			if (mCurrentMode != oldMode)
			{
				setMode(oldMode);
			}
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception resuming main activity :" + e.getMessage());
		}

	}
	
	
	/**
	 * Opens the message given by a child screen and redraws the list to move the selection; a null
	 * message shows the blank pane with a list refresh.
	 */
	public void onShowMessage(MailMessage msg)
	{
        if (msg != null)
        {
        	mLastOpenEmailID = msg.MessageID;
        	openLastEmail();
	        redrawEmailList();
        }
        else
        {
        	showBlankScreen(true);
        }		
	}	
	
	/**
	 * Same push start condition as initializePage, checked again whenever the activity becomes
	 * visible.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		try
		{
			if (mAccountParams != null && mSecurityConfig != null && mAccountParams.isPushEnabled() && !ActiveSyncListenerSvc.isPushActive() && !LicenseHelpers.IsLite())
				ActiveSyncListenerSvc.startPush(this, true);
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception starting main activity :" + e.getMessage());
		}
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}	

	public void onTabReselected(Tab tab, FragmentTransaction ft)
 	{
 		
 	}
	
	/**
	 * Switching to mail from another tab clears the new-message count. Each branch shows one
	 * navigation container, fills it and reopens the last item. The calendar has no detail pane,
	 * so it hides the splitter handle. Pane sizes are per mode, hence the relayout at the end.
	 */
	@SuppressLint("NewApi")
	public void onTabSelected(Tab tab, FragmentTransaction ft)
 	{
 		if (tab.getTag().equals(R.string.emails))
 		{
        	if (mCurrentMode != VIEW_EMAIL)
 				StartupReceiver.clearTotalNewMessages(this);
        	
        	mCurrentMode = VIEW_EMAIL;
 			findViewById(R.id.layNavViewEmails).setVisibility(View.VISIBLE);
 			findViewById(R.id.layNavViewContacts).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewTasks).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewNotes).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewCalendar).setVisibility(View.GONE);
 			findViewById(R.id.layNavView).setVisibility(View.VISIBLE);
 			findViewById(R.id.laySplitterHandle).setVisibility(View.VISIBLE);
	        populateEmails();
	        openLastEmail();
 		}
 		else if (tab.getTag().equals(R.string.contacts))
 		{
        	mCurrentMode = VIEW_CONTACTS;
 			findViewById(R.id.layNavViewEmails).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewContacts).setVisibility(View.VISIBLE);
 			findViewById(R.id.layNavViewTasks).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewNotes).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewCalendar).setVisibility(View.GONE);
 			findViewById(R.id.layNavView).setVisibility(View.VISIBLE);
 			findViewById(R.id.laySplitterHandle).setVisibility(View.VISIBLE);
	        populateContacts();
	        openLastContact();
 		}
 		else if (tab.getTag().equals(R.string.calendar))
 		{
        	mCurrentMode = VIEW_CALENDAR;
 			findViewById(R.id.layNavViewEmails).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewContacts).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewTasks).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewNotes).setVisibility(View.GONE);
 			findViewById(R.id.laySplitterHandle).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewCalendar).setVisibility(View.VISIBLE);
 			findViewById(R.id.layNavView).setVisibility(View.VISIBLE);
	        populateCalendar();
 		}	
 		else if (tab.getTag().equals(R.string.tasks))
 		{
        	mCurrentMode = VIEW_TASKS;
 			findViewById(R.id.layNavViewEmails).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewContacts).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewTasks).setVisibility(View.VISIBLE);
 			findViewById(R.id.layNavViewNotes).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewCalendar).setVisibility(View.GONE);
 			findViewById(R.id.layNavView).setVisibility(View.VISIBLE);
 			findViewById(R.id.laySplitterHandle).setVisibility(View.VISIBLE);
	        populateTasks();
	        openLastTask();
 		}	
 		else if (tab.getTag().equals(R.string.notes))
 		{
        	mCurrentMode = VIEW_NOTES;
 			findViewById(R.id.layNavViewEmails).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewContacts).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewTasks).setVisibility(View.GONE);
 			findViewById(R.id.layNavViewNotes).setVisibility(View.VISIBLE);
 			findViewById(R.id.layNavViewCalendar).setVisibility(View.GONE);
 			findViewById(R.id.layNavView).setVisibility(View.VISIBLE);
 			findViewById(R.id.laySplitterHandle).setVisibility(View.VISIBLE);
	        populateNotes();
	        openLastNote();
 		}	        	        
 		
 		relayoutSplitter();
 		invalidateOptionsMenu();
 	}

	public void onTabUnselected(Tab tab, FragmentTransaction ft)
	{
		
	}

	/**
	 * Shows the blank pane when no task ID is stored.
	 */
	public void openLastTask()
	{
		if (mLastOpenTaskID == null)
			showBlankScreen(false);
		else
			showTaskDetails(mLastOpenTaskID);
	}
	
	/**
	 * Releases the shared databases and reads the security configuration again, then prompts for
	 * the PIN if needed. It is called after every child view is attached, so each newly shown
	 * screen goes through the PIN check.
	 */
	protected void popPIN()
	{
		BaseServiceProvider.cleanupDatabases();
		mSecurityConfig = SecurityConfig.getConfig(BaseServiceProvider.getAppDatabase(), "Exchange Mail");        
		if (!mbSuppressPINPrompt && needsPINPrompt())
			popPinQuestion(this, this);
	}
	
	/**
	 * The mode comes from the account parameters, not from the radio buttons. An existing calendar
	 * child is switched to that mode and its decor view is attached again. Otherwise a new one is
	 * started with the mode's ordinal and the container's width.
	 */
	protected void populateCalendar()
	{
		View vw = null;
		
		onShowBlank(false);
		
		int nViewIndex = 0;
		if (mAccountParams != null)
		{
			nViewIndex = mAccountParams.LastOpenCalendarView;
			if (nViewIndex == -1)
				nViewIndex = VIEW_MODE.Day.ordinal() ;				
			mCurrentCalendarMode = VIEW_MODE.values()[nViewIndex];
		}		
		
		Activity emailActivity = getLocalActivityManager().getActivity(ACTIVITY_CALENDAR);
		if (emailActivity != null && emailActivity.getClass().equals(FlipCalendar.class))
		{
			FlipCalendar gui = (FlipCalendar)emailActivity;
			gui.setBigParent(this);
			mCalendarView = gui;
			
			switch(mCurrentCalendarMode)
			{
			case Agenda:
				mCalendarView.viewAgenda();
				break;
				
			case Day:
				mCalendarView.viewDay();
				break;
				
			case Week:
				mCalendarView.viewWeek();
				break;
				
			case Month:
				mCalendarView.viewMonth();
				break;
			}
			
			LinearLayout lay = (LinearLayout)findViewById(R.id.layNavViewCalendar);
			lay.setVisibility(View.VISIBLE);
			lay.getVisibility();
			
			lay.removeAllViews();
			
			Window wnd = emailActivity.getWindow();
			if (wnd != null)
				vw = wnd.getDecorView();				
			
			lay.addView(vw);
			
			popPIN();
		}
		else
		{
			LinearLayout lay = (LinearLayout)findViewById(R.id.layNavViewCalendar);
			lay.setVisibility(View.VISIBLE); 
			
			Intent intent = new Intent().setClass(this, FlipCalendar.class);
			intent.putExtra("windroid.extra.CALENDAR_MODE", mCurrentCalendarMode.ordinal());
			intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
			intent.putExtra("windroid.extra.VIEW_WIDTH", lay.getWidth());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window wnd = getLocalActivityManager().startActivity(ACTIVITY_CALENDAR, intent); 
            if (wnd != null)
                vw = wnd.getDecorView();
            
            if (vw != null) 
            {
                try { lay.removeView(vw); }
                catch (Exception e) {}
                
        		ViewGroup.LayoutParams lp = vw.getLayoutParams();
        		if (lp == null)
        			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        		vw.setLayoutParams(lp);

        		lay.removeAllViews();
        		
        		lay.addView(vw);
                Activity activity = getLocalActivityManager().getActivity(ACTIVITY_CALENDAR);
                if (activity.getClass().equals(FlipCalendar.class))
                {
                	FlipCalendar gui = (FlipCalendar)activity;
                	gui.setBigParent(this);
                	mCalendarView = gui;
                }		
                
                popPIN();
            }
		}
	}
	
	/**
	 * An existing list child is refreshed in place with its scroll position kept. Otherwise any
	 * old entry under the key is destroyed and a new one started. Its decor view fills the
	 * container and it gets this activity as its parent. Tasks and notes below work the same way.
	 */
	protected void populateContacts()
	{
		View vw = null;
		
		Intent intent = new Intent().setClass(this, ViewContacts.class);
		intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
		
		Activity emailActivity = getLocalActivityManager().getActivity(ACTIVITY_CONTACT+"_LIST");
		if (emailActivity != null && emailActivity.getClass().equals(ViewContacts.class))
		{
			ViewContacts lst = (ViewContacts)emailActivity;
			lst.setBigParent(this);
			mContactsView = lst;
			
			int nSave = mContactScrollPosition;
			lst.doRefreshView();
			mContactScrollPosition = nSave;
			scrollContacts();
			
			popPIN();
		}
		else
		{
			mShowContact = null;
			getLocalActivityManager().destroyActivity(ACTIVITY_CONTACT+"_LIST", true);
			Window wnd2 = getLocalActivityManager().startActivity(ACTIVITY_CONTACT+"_LIST", intent); 
			if (wnd2 != null)
				vw = wnd2.getDecorView();
			
			if (vw != null) 
            {
				LinearLayout lay = (LinearLayout)findViewById(R.id.layNavViewContacts);
                // A view that has a parent cannot be added again, so it is detached first.
                // Failures are ignored because the container is cleared next anyway.
                try { lay.removeView(vw); }
                catch (Exception e) {}

                ViewGroup.LayoutParams lp = vw.getLayoutParams();
                if (lp == null)
                	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                vw.setLayoutParams(lp);
        		
        		lay.removeAllViews();
        		
        		lay.addView(vw);
        		
        		Activity activity = getLocalActivityManager().getActivity(ACTIVITY_CONTACT+"_LIST");
                if (activity.getClass().equals(ViewContacts.class))
                {
                	ViewContacts lst = (ViewContacts)activity;
                	lst.setBigParent(this);
                	mContactsView = lst;
                	scrollContacts();
                }   
                
                popPIN();
            }
		}		
	}
	
	/**
	 * Like populateContacts, but a new email list also clears the adapter selection and drops the
	 * detail references tied to the old list.
	 */
	protected void populateEmails()
	{
		View vw = null;
		
		Activity emailActivity = getLocalActivityManager().getActivity(ACTIVITY_EMAIL+"_LIST");
		if (emailActivity != null && emailActivity.getClass().equals(ViewEmail.class))
		{
			ViewEmail lst = (ViewEmail)emailActivity;
			lst.setBigParent(this);
			mEmailsView = lst;
			
			int nSave = mEmailScrollPosition;
			lst.doRefreshView();
			mEmailScrollPosition = nSave;
			scrollEmail();
			
			popPIN();
		}
		else
		{
			mConversation = null;
			mShowMessage = null;
			EmailListAdapter.selectID(-1);
			
			Intent intent = new Intent().setClass(this, ViewEmail.class);
			intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
			getLocalActivityManager().destroyActivity(ACTIVITY_EMAIL+"_LIST", true);
			Window wnd = getLocalActivityManager().startActivity(ACTIVITY_EMAIL+"_LIST", intent); 
			if (wnd != null)
                vw = wnd.getDecorView();
            
            if (vw != null) 
            {
				LinearLayout lay = (LinearLayout)findViewById(R.id.layNavViewEmails);
                try { lay.removeView(vw); }
                catch (Exception e) {}
        		
        		
        		ViewGroup.LayoutParams lp = vw.getLayoutParams();
        		if (lp == null)
        			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        		vw.setLayoutParams(lp);

        		lay.removeAllViews();
        		
        		lay.addView(vw);
        		
        		Activity activity = getLocalActivityManager().getActivity(ACTIVITY_EMAIL+"_LIST");
                if (activity.getClass().equals(ViewEmail.class))
                {
                	ViewEmail lst = (ViewEmail)activity;
                	lst.setBigParent(this);
                	mEmailsView = lst;
                	scrollEmail();
                }         
                
                popPIN();
            }
		}	
	}
	
	protected void populateNotes()
	{
		View vw = null;
		
		Intent intent = new Intent().setClass(this, ViewNotes.class);
		intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
		
		Activity emailActivity = getLocalActivityManager().getActivity(ACTIVITY_NOTE+"S_LIST");
		if (emailActivity != null && emailActivity.getClass().equals(ViewNotes.class))
		{
			ViewNotes lst = (ViewNotes)emailActivity;
			lst.setBigParent(this);
			mNotesView = lst;

			int nSave = mNotesScrollPosition;			
			lst.doRefreshView();
			mNotesScrollPosition = nSave;
			
			scrollNotes();
			
			popPIN();
		}
		else
		{
			getLocalActivityManager().destroyActivity(ACTIVITY_NOTE+"S_LIST", true);
			Window wnd2 = getLocalActivityManager().startActivity(ACTIVITY_NOTE+"S_LIST", intent); 
			if (wnd2 != null)
                vw = wnd2.getDecorView();
            
            if (vw != null) 
            {
				LinearLayout lay = (LinearLayout)findViewById(R.id.layNavViewNotes);
                try { lay.removeView(vw); }
                catch (Exception e) {}

                ViewGroup.LayoutParams lp = vw.getLayoutParams();
                if (lp == null)
                	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                vw.setLayoutParams(lp);
        		
        		lay.removeAllViews();
        		
        		lay.addView(vw);
        		
        		Activity activity = getLocalActivityManager().getActivity(ACTIVITY_NOTE+"S_LIST");
                if (activity.getClass().equals(ViewNotes.class))
                {
                	ViewNotes lst = (ViewNotes)activity;
                	lst.setBigParent(this);
                	mNotesView = lst;
                	scrollNotes();
                }      
                
                popPIN();
            }
		}		
	}	
	
	protected void populateTasks()
	{
		View vw = null;
		
		Intent intent = new Intent().setClass(this, ViewTasks.class);
		intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
		
		Activity emailActivity = getLocalActivityManager().getActivity(ACTIVITY_TASK+"S_LIST");
		if (emailActivity != null && emailActivity.getClass().equals(ViewTasks.class))
		{
			ViewTasks lst = (ViewTasks)emailActivity;
			lst.setBigParent(this);
			mTasksView = lst;			

			int nSave = mTasksScrollPosition;
			lst.doRefreshView();
			mTasksScrollPosition = nSave;
			
			scrollTasks();
			
			popPIN();
		}
		else
		{
			getLocalActivityManager().destroyActivity(ACTIVITY_TASK+"S_LIST", true);
			Window wnd2 = getLocalActivityManager().startActivity(ACTIVITY_TASK+"S_LIST", intent); 
			if (wnd2 != null)
                vw = wnd2.getDecorView();
            
            if (vw != null) 
            {
				LinearLayout lay = (LinearLayout)findViewById(R.id.layNavViewTasks);
                try { lay.removeView(vw); }
                catch (Exception e) {}

                ViewGroup.LayoutParams lp = vw.getLayoutParams();
                if (lp == null)
                	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                vw.setLayoutParams(lp);
        		
        		lay.removeAllViews();
        		
        		lay.addView(vw);
        		
        		Activity activity = getLocalActivityManager().getActivity(ACTIVITY_TASK+"S_LIST");
                if (activity.getClass().equals(ViewTasks.class))
                {
                	ViewTasks lst = (ViewTasks)activity;
                	lst.setBigParent(this);
                	mTasksView = lst;
                	scrollTasks();
                }
                
                popPIN();
            }
		}		
	}		
	
	/**
	 * Asks the email list to redraw itself when one is attached; otherwise does nothing.
	 */
	void redrawEmailList()
	{
		if (mEmailsView != null)
			mEmailsView.redrawList();
	}
	
	public void refreshContacts()
	{
		if (mContactsView != null)
		{
			mContactsView.doRefreshView();
		}
	}
	
	/**
	 * The scroll helpers swallow every exception, including a null list, so a missing list simply
	 * does not scroll.
	 */
	void scrollContacts()
	{
		try { mContactsView.scrollTo(mContactScrollPosition); } catch (Exception e) {}
	}	
	
	void scrollEmail()
	{
		try { mEmailsView.scrollTo(mEmailScrollPosition, mEmailScrollPositionConv); } catch (Exception e) {}
	}
	
	void scrollNotes()
	{
		try { mNotesView.scrollTo(mNotesScrollPosition); } catch (Exception e) {}
	}	
	
	void scrollTasks()
	{
		try { mTasksView.scrollTo(mTasksScrollPosition); } catch (Exception e) {}
	}	

	/**
	 * A mode equal to the current one changes nothing. Otherwise the account parameters are
	 * reloaded and the new ordinal saved before updateCalendarViewMode runs, because
	 * populateCalendar reads the mode back from LastOpenCalendarView.
	 */
	protected void setCalendarViewMode(VIEW_MODE newMode)
	{ 
		if (mCurrentCalendarMode != newMode)
		{
			mCurrentCalendarMode = newMode;
			if (mAccountParams != null)
			{
				if (mAccountParams.LastOpenCalendarView != mCurrentCalendarMode.ordinal())
				{
					SQLiteDatabase db =  BaseServiceProvider.getDatabase(this,  false);
					mAccountParams.reload(db);
					mAccountParams.LastOpenCalendarView = mCurrentCalendarMode.ordinal();
					try
					{
						mAccountParams.save(db, "");
					}
					catch (Exception e){}
				}
			}
			
			updateCalendarViewMode();
		}
	}
	
	/**
	 * The position setters record a value only while the matching list view is attached.
	 */
	public void setContactScrollPosition(int nPos)
	{
        if (mContactsView != null)
        {
        	mContactScrollPosition = nPos;
        }		
	}	
	
	public void setEmailScrollPosition(int nPos)
	{
        if (mEmailsView != null)
        {
        	mEmailScrollPosition = nPos;
        }		
	}
	
	public void setEmailScrollPositionConv(int nPos)
	{
        if (mEmailsView != null)
        {
        	mEmailScrollPositionConv = nPos;
        }		
	}	
	
	/**
	 * Only an ID that matches a stored message is used. The mode switches to email and the filter
	 * resets to 0. Null, empty or unknown IDs change nothing.
	 */
	public void setEmailToOpen(String strMessageID)
	{
    	if (!StoopidHelpers.isNullOrEmpty(strMessageID))
    	{
    		MailMessage pendingMessage = MailMessage.getMessageForMessageIDCompact(BaseServiceProvider.getAppDatabase(), strMessageID);
    		if (pendingMessage != null)
    		{
    			mLastOpenEmailID = pendingMessage.MessageID;
    			
    			mCurrentMode = VIEW_EMAIL;
    			mCurrentFilter = 0;
    		}
    	}		
	}
	
	public void setNotesScrollPosition(int nPos)
	{
        if (mNotesView != null)
        {
        	mNotesScrollPosition = nPos;
        }		
	}	
	
	public void setTaskToOpen(String taskID)
	{
    	if (!StoopidHelpers.isNullOrEmpty(taskID))
    	{
    		Task pendingTask = Task.getTaskForTaskID(BaseServiceProvider.getAppDatabase(), taskID);
    		if (pendingTask != null)
    		{
    			mLastOpenTaskID = pendingTask.TaskID;
    			
    			mCurrentMode = VIEW_TASKS;
    		}
    	}		
	}	
	
	public void setTasksScrollPosition(int nPos)
	{
        if (mTasksView != null)
        {
        	mTasksScrollPosition = nPos;
        }		
	}	
	
	/**
	 * Re-entry guard. refreshLists may reach showBlankScreen again through the validateCurrent
	 * methods, and the nested call returns at once. finally clears the flag even on an exception.
	 */
	protected static boolean bIsShowingBlank = false;
	/**
	 * Replaces the detail pane with the blank layout and optionally rebuilds the lists and runs
	 * the PIN check. It then fills the blank pane's summary fields.
	 */
	public void showBlankScreen(boolean bRefreshList)
	{
		if (bIsShowingBlank)
			return;
		
		bIsShowingBlank = true;
		try
		{
			onShowBlank(true);
			
	        LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
	        try {  lay.removeAllViews(); }
	        catch (Exception e) {}
	        
	        closeSubActivities();
	        
	        LinearLayout blankLay = (LinearLayout)getLayoutInflater().inflate(R.layout.blank_pane, null);
	        
	        ViewGroup.LayoutParams lp = blankLay.getLayoutParams();
	        if (lp == null)
	        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
	        blankLay.setLayoutParams(lp);
	        
	        lay.addView(blankLay);
	        
	        if (bRefreshList)
	        {
	        	refreshLists();
	        	popPIN();
	        }
	        
	        populateBlankScreenData();
		}
		finally
		{
			bIsShowingBlank = false;
		}
	}
	
	public boolean showContactDetails(long nItemID)
	{
		return(showContactDetails(Contact.getContactForID(BaseServiceProvider.getAppDatabase(), nItemID)));
	}	
	
	/**
	 * Clears the open contact first, so a null contact leaves nothing recorded. An existing detail
	 * child is reloaded with loadContact; otherwise one is started with the contact's row id. The
	 * result is true only when a detail view was attached.
	 */
	public boolean showContactDetails(Contact cnt)
	{
		boolean bOK = false;
		
		View vw = null;
		
		mShowContact = null;
		mLastOpenContactID = null;
		
		if (cnt != null)
		{
			onShowBlank(false);
			
			mLastOpenContactID = cnt.ContactID;
			
			if (mContactsView != null)
			{
				mContactsView.selectContactID(cnt._id);
			}
			
	        Activity activity = getLocalActivityManager().getActivity(ACTIVITY_CONTACT);
	        mShowContact = null;
	        if (activity != null && activity.getClass().equals(BigShowContact.class))
	        {
	       		mShowContact = (BigShowContact)activity;
	       		mShowContact.loadContact(cnt);
	       		mShowContact.setBigParent(this);
		
	       		LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
	       		lay.removeAllViews();
	       		
	       		Window wnd = activity.getWindow();
	       		if (wnd != null)
	       			vw = wnd.getDecorView();
	       		
	       		lay.addView(vw);
	       		bOK = true;
	       		
	       		popPIN();
	        }
	        else
	        {
				Intent intent = new Intent().setClass(this, BigShowContact.class);
				intent.putExtra("windroid.extra.ITEM_ID", (long)cnt._id);
				intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Window wnd = getLocalActivityManager().startActivity(ACTIVITY_CONTACT, intent);
	            if (wnd != null)
	                vw = wnd.getDecorView();
	            
	            if (vw != null)
	            {
					LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
					try
					{
						lay.removeView(vw);
				    }
					catch (Exception e) {}
					
					ViewGroup.LayoutParams lp = vw.getLayoutParams();
			        if (lp == null)
			        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			        vw.setLayoutParams(lp);
					
					lay.removeAllViews();
					lay.addView(vw);
					
	                Activity activity2 = getLocalActivityManager().getActivity(ACTIVITY_CONTACT);
	                if (activity2.getClass().equals(BigShowContact.class))
	                {
	                	mShowContact = (BigShowContact)activity2;
	                	mShowContact.setBigParent(this);
	                }
	                
	                bOK = true;
	                
	                popPIN();
	            }	        	
	        }			
		}
		
		return(bOK);
	}
	
	public boolean showContactDetails(String strItemID)
	{
		return(showContactDetails(Contact.getContactForID(BaseServiceProvider.getAppDatabase(), strItemID)));
	}	

	/**
	 * Destroys the single-message child so only one kind of mail detail is alive. An existing
	 * conversation child is given the new message; otherwise one is started with the conversation,
	 * IRM flags, ID and subject extras.
	 */
	protected void showMailConversationOnPane(MailMessage msg)
	{
        mLastOpenEmailID = null;		
		
		if (msg != null)
		{
        	mLastOpenEmailID = msg.MessageID;
        	if (mEmailsView != null)
        	{
        		mEmailsView.selectEmailID(msg._id);
        	}			
			
	        if (getLocalActivityManager().getActivity(ACTIVITY_EMAIL) != null)
	        	getLocalActivityManager().destroyActivity(ACTIVITY_EMAIL, true);
	        
	        Activity activity = getLocalActivityManager().getActivity(ACTIVITY_EMAIL_CONV);
	        mConversation = null;
	        if (activity != null && activity.getClass().equals(ConversationView.class))
	        {
	       		mConversation = (ConversationView)activity;
	       		mConversation.setBigParent(this);
	       		mConversation.showAnotherMessage(msg);
		
	       		LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
	       		lay.removeAllViews();
	       		
	       		Window wnd = activity.getWindow();
	       		lay.addView(wnd != null ? wnd.getDecorView() : null);
	       		
	       		popPIN();
	        }
	        else
	        {
				View vw = null;
	
				Intent intent = new Intent().setClass(this, ConversationView.class);
	
				Intent intent2 = new Intent();
				intent2.putExtra("windroid.extra.CONVERSATION_ID", msg.ConversationID);
				intent2.putExtra("windroid.extra.IRM_FLAGS", msg.IRMFlags);
				intent2.putExtra("windroid.extra.OBJECT_ID", msg.MessageID);
				intent2.putExtra("windroid.extra.SUBJECT", msg.Subject);
				intent2.setAction("windroid.VIEW_MESSAGE_CONVERSATION");
				
				intent2.putExtra("windroid.extra.IS_BIGSCREEN", true);
				intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            Window wnd = getLocalActivityManager().startActivity(ACTIVITY_EMAIL_CONV, intent2);
	            if (wnd != null)
	                vw = wnd.getDecorView();
	            
	            if (vw != null)
	            {
					LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
					try
					{
						lay.removeView(vw);
				    }
					catch (Exception e) {}
					
					ViewGroup.LayoutParams lp = vw.getLayoutParams();
			        if (lp == null)
			        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
			        vw.setLayoutParams(lp);
					
					lay.removeAllViews();
					lay.addView(vw);
					
					Activity activity2 = getLocalActivityManager().getActivity(ACTIVITY_EMAIL_CONV);
					mConversation = null;
	                if (activity2.getClass().equals(ConversationView.class))
	                {
	                	mConversation = (ConversationView)activity2;
	                	mConversation.setBigParent(this);
	                }
	                
	                popPIN();
	            }		        	
	        }		
		}
	}	
	
	public void showMailOnPane(long nItemID)
	{
		showMailOnPane(MailMessage.getMessageForID(BaseServiceProvider.getAppDatabase(), nItemID));
	}
	
	protected void showMailOnPane(MailMessage msg)
	{
		showMailOnPane(msg, false);
	}
	
	/**
	 * Opens a conversation when the last mail was a conversation and bTestConv is set, when the
	 * account opens mail as conversations, or after a fling in the list. Drafts always open
	 * singly. Example: a draft with conversation view on still takes the single-message path.
	 */
	protected void showMailOnPane(MailMessage msg, boolean bTestConv)
	{
        mLastOpenEmailID = null;		
		
		if (msg != null)
		{
			onShowBlank(false);
			
			if (
				(
					(mWasShowingConversation & bTestConv) || 
					mAccountParams.openAsConversation() ||
					(mEmailsView != null && mEmailsView.mbFlingGesture)
				)
			    && 
					
				!msg.isDraftMessage()
			)
			{
				// The fling flag applies to one open only and is reset here.
				if (mEmailsView != null)
					mEmailsView.mbFlingGesture = false;
				showMailConversationOnPane(msg);
				mWasShowingConversation = true;
			}
			else
			{
				mWasShowingConversation = false;
				mLastOpenEmailID = msg.MessageID;
				
		        if (mEmailsView != null)
		        {
		        	mEmailsView.selectEmailID(msg._id);
		        }
				
		        // Destroys any conversation child, the reverse of showMailConversationOnPane, so
		        // only one mail detail kind stays alive.
		        if (getLocalActivityManager().getActivity(ACTIVITY_EMAIL_CONV) != null)
		        	getLocalActivityManager().destroyActivity(ACTIVITY_EMAIL_CONV, true);
		        
		        Activity activity = getLocalActivityManager().getActivity(ACTIVITY_EMAIL);
		        mShowMessage = null;
		        if (activity != null && activity.getClass().equals(ViewMessage.class))
		        {
		       		mShowMessage = (ViewMessage)activity;
		       		mShowMessage.setBigParent(this);
		       		mShowMessage.showAnotherMessage(msg);
			
		       		LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
		       		lay.removeAllViews();
		       		
		       		Window wnd = activity.getWindow();
		       		lay.addView(wnd != null ? wnd.getDecorView() : null);
		       		
		       		popPIN();
		        }
		        else
		        {
					View vw = null;
		
					Intent intent = new Intent().setClass(this, ViewMessage.class);
					intent.putExtra("windroid.extra.ITEM_ID", (long)msg._id);
					intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		       		
		            Window wnd = getLocalActivityManager().startActivity(ACTIVITY_EMAIL, intent);
		            if (wnd != null)
		                vw = wnd.getDecorView();
		            
		            if (vw != null)
		            {
						LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
						try
						{
							lay.removeView(vw);
					    }
						catch (Exception e) {}
						
						ViewGroup.LayoutParams lp = vw.getLayoutParams();
				        if (lp == null)
				        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				        vw.setLayoutParams(lp);
						
						lay.removeAllViews();
						lay.addView(vw);
						
		                Activity activity2 = getLocalActivityManager().getActivity(ACTIVITY_EMAIL);
		                mShowMessage = null;
		                if (activity2.getClass().equals(ViewMessage.class))
		                {
		                	mShowMessage = (ViewMessage)activity2;
		                	mShowMessage.setBigParent(this);
		                }
		                
		                popPIN();
		            }	        	
		        }
			}
		}
	}

	
	public void showMailOnPane(String strMessageID)
	{
		showMailOnPane(strMessageID, false);
	}	
	
	/**
	 * Looks up the message by its message ID. A miss passes null, and showMailOnPane then only
	 * clears the open ID.
	 */
	public void showMailOnPane(String strMessageID, boolean bTestConv)
	{
		showMailOnPane(MailMessage.getMessageForMessageID(BaseServiceProvider.getAppDatabase(), strMessageID), bTestConv);
	}
	
	public void showNoteDetails(long nItemID)
	{
        showNoteDetails(Note.getNoteForID(BaseServiceProvider.getAppDatabase(), nItemID));	
	}
	
	/**
	 * A null note clears the open ID and returns. An existing detail child reloads by NoteID;
	 * otherwise one is started with the row id and parented to this activity.
	 */
	public void showNoteDetails(Note note)
	{
		View vw = null;
		mLastOpenNoteID = null;
		if (note == null)
			return;
		
		onShowBlank(false);
		
		mLastOpenNoteID = note.NoteID;
		if (mNotesView != null)
		{
			mNotesView.selectNoteID(note._id);
		}		
		
        Activity activity = getLocalActivityManager().getActivity(ACTIVITY_NOTE);
        mShowNote = null;
        if (activity != null && activity.getClass().equals(ShowNote.class))
        {
       		mShowNote = (ShowNote)activity;
       		mShowNote.loadNote(mLastOpenNoteID);
       		mShowNote.setBigParent(this);
	
       		LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
       		lay.removeAllViews();
       		
       		Window wnd = activity.getWindow();
       		lay.addView(wnd != null ? wnd.getDecorView() : vw);
       		
       		popPIN();
        }
        else
        {
			Intent intent = new Intent().setClass(this, ShowNote.class);
			intent.putExtra("windroid.extra.ITEM_ID", (long)note._id);
			intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window wnd = getLocalActivityManager().startActivity(ACTIVITY_NOTE, intent);
            if (wnd != null)
                vw = wnd.getDecorView();
            
            if (vw != null)
            {
				LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
				try
				{
					lay.removeView(vw);
			    }
				catch (Exception e) {}
				
				ViewGroup.LayoutParams lp = vw.getLayoutParams();
		        if (lp == null)
		        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		        vw.setLayoutParams(lp);
				
				lay.removeAllViews();
				lay.addView(vw);
				
                Activity activity2 = getLocalActivityManager().getActivity(ACTIVITY_NOTE);
                if (activity2.getClass().equals(ShowNote.class))
                {
                	((ShowNote)activity2).setBigParent(this);
                }
                
                popPIN();
            }	        	
        }		
	}
	
	public void showNoteDetails(String strNoteID)
	{
        showNoteDetails(Note.getNoteForNoteID(BaseServiceProvider.getAppDatabase(), strNoteID));	
	}
		
	public void showTaskDetails(long nItemID)
	{
		showTaskDetails(Task.getTaskForID(BaseServiceProvider.getAppDatabase(), nItemID));
	}
	
	/**
	 * Same flow as showNoteDetails: a null task only clears the open ID, an existing child reloads
	 * by TaskID, and otherwise a new one is started.
	 */
	public void showTaskDetails(Task tsk)
	{
		View vw = null;
		mLastOpenTaskID = null;
		if (tsk == null)
			return;
		
		onShowBlank(false);
		
		mLastOpenTaskID = tsk.TaskID;
		if (mTasksView != null)
		{
			mTasksView.selectTaskID(tsk._id);
		}
		
        Activity activity = getLocalActivityManager().getActivity(ACTIVITY_TASK);
        mShowTask = null;
        if (activity != null && activity.getClass().equals(ShowTask.class))
        {
       		mShowTask = (ShowTask)activity;
       		mShowTask.loadTask(mLastOpenTaskID);
       		mShowTask.setBigParent(this);
	
       		LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
       		lay.removeAllViews();
       		
       		Window wnd = activity.getWindow();
       		lay.addView(wnd != null ? wnd.getDecorView() : vw);
       		
       		popPIN();
        }
        else
        {
			Intent intent = new Intent().setClass(this, ShowTask.class);
			intent.putExtra("windroid.extra.ITEM_ID", (long)tsk._id);
			intent.putExtra("windroid.extra.IS_BIGSCREEN", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Window wnd = getLocalActivityManager().startActivity(ACTIVITY_TASK, intent);
            if (wnd != null)
                vw = wnd.getDecorView();
            
            if (vw != null)
            {
				LinearLayout lay = (LinearLayout)findViewById(R.id.layMainView);
				try
				{
					lay.removeView(vw);
			    }
				catch (Exception e) {}
				
				ViewGroup.LayoutParams lp = vw.getLayoutParams();
		        if (lp == null)
		        	lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		        vw.setLayoutParams(lp);
				
				lay.removeAllViews();
				lay.addView(vw);
				
                Activity activity2 = getLocalActivityManager().getActivity(ACTIVITY_TASK);
                if (activity2.getClass().equals(ShowTask.class))
                {
                	((ShowTask)activity2).setBigParent(this);
                }
                
                popPIN();
            }	        	
        }		
	}
	
	public void showTaskDetails(String strTaskID)
	{
		showTaskDetails(Task.getTaskForTaskID(BaseServiceProvider.getAppDatabase(), strTaskID));
	}
	
	/**
	 * Opens the contextual action bar only when messages are selected and no action mode is
	 * active.
	 */
	public void startEmailMultiselect()
	{
		if (mEmailsView != null && !bActionMode && mEmailsView.getNumSelections() > 0)
		{
			startActionMode(this);
			bActionMode = true;
		}
	}
	
	/**
	 * Shows or hides the side pane or the top pane according to orientation. The split button's
	 * arrow points toward the hidden or visible edge in each state.
	 */
	protected void updateExpand()
	{
    	boolean bIsVertical = StoopidHelpers.isVertical(this); 
	    	
    	if (!bIsVertical)
    	{
			LinearLayout lay = (LinearLayout)findViewById(R.id.layLeftPane);
			lay.setVisibility(mPaneExpanded ? View.VISIBLE : View.GONE);    	
    	}
    	else
    	{
			LinearLayout lay = (LinearLayout)findViewById(R.id.layTopPane);
			lay.setVisibility(mPaneExpanded ? View.VISIBLE : View.GONE);    	    		
    	}
    	
		ImageView btn = (ImageView)findViewById(R.id.btnSplitFix);   
		if (mPaneExpanded)
		{
			btn.setImageResource(bIsVertical ? R.drawable.tab_up : R.drawable.tab_left);
		}
		else
		{
			btn.setImageResource(bIsVertical ? R.drawable.tab_down : R.drawable.tab_right);
		} 	    	
	}
}
