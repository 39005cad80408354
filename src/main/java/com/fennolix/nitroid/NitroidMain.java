/*
 * Runs the home screen. It builds a paged today view, wires the shortcut buttons to intents that
 * open the other screens, and fills two status lines and a push icon from the account settings and
 * licensing state. onCreate may hand off to the big-screen activity and finish; otherwise it loads
 * the layout, checks licensing and database health, and may open the email list at once. onStart
 * binds the button listeners and picks the layout, onResume creates the status updater and
 * refreshes licensing and the list, and onPause drops the updater and clears the static
 * activeMainWnd that liveUpdatePushStatus reaches from other threads. Item actions change local
 * rows, refresh the list and widgets, then usually request a sync through invokeRefreshThread,
 * with tempiitem carrying the chosen message id from a menu action to the dialog that completes
 * it.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennolix.activesync.ActiveSyncServiceProvider;
import com.fennolix.crypto.PINManager;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.daemon.DatabaseCompactionService;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.daemon.TaskReminderSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.libraries.data.ExternalContentProvider;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.HomePageAdapter;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.ShowContactImageTask;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TodayList;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.helpers.ZoomOutPageTransformer;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.nitroid.widgets.TaskWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

/**
 * the main home screen
 */
public class NitroidMain extends BaseActivity {
    /**
     * Set in initializePage and onProfileChanged and cleared in onPause, so liveUpdatePushStatus
     * only posts to an activity that is in the foreground. It is static so code without a
     * reference to this activity can still reach it.
     */
    protected static NitroidMain activeMainWnd = null;

    /**
     * Passed negated as an argument to the folder chooser built in onCreateDialog case 4. No
     * method in this class assigns it, so it keeps its false default unless other code sets it.
     */
    static boolean bMoveToAny = false;
    /**
     * When true, deleteItem marks with 40 instead of 30, the confirmation text speaks of removing
     * the message from the device, and no sync is requested after the delete.
     */
    static boolean bNoServerDelete = false;
    /**
     * When true, markItem changes only the local IsSeen column, queues no server operation and
     * requests no sync afterward.
     */
    static boolean bNoServerRead = false;

    /**
     * this handles the profiles button
     */
    private static View.OnClickListener mProfileClickListener = new View.OnClickListener() {

        // The listener is static, so it uses the clicked view's context rather than holding a
        // reference to an activity instance.
        public void onClick(View v) {
            ProfileManager.pickProfile(v.getContext());
        }
    };

    /**
     * handles the activate button on home screen
     */
    private static View.OnClickListener mOnClickActivate = new View.OnClickListener() {

        public void onClick(View v) {
            // Like the other shortcut listeners, this builds an implicit intent with only an
            // action string, and the system resolves the target activity from the declared intent
            // filters.
            Intent intent = new Intent();
            intent.setAction("windroid.ACTIVATE");
            v.getContext().startActivity(intent);
        }
    };

    /**
     * handles the email button on home screen
     */
    private static View.OnClickListener mOnClickEmail = new View.OnClickListener() {

        public void onClick(View v) {
            showEmailPage(v.getContext());
        }
    };

    /**
     * handles the calendar button on home screen
     */
    private static View.OnClickListener mOnClickCalendar = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("windroid.VIEW_CALENDAR_DAY");
            // The day view is asked, through the SHOW_TODAY extra set to true, to open on the
            // current day.
            intent.putExtra("windroid.extra.SHOW_TODAY", true);
            v.getContext().startActivity(intent);
        }
    };

    /**
     * handles the contacts button on home screen
     */
    private static View.OnClickListener mOnClickContacts = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("windroid.VIEW_CONTACTS");
            v.getContext().startActivity(intent);
        }
    };

    /**
     * handles the notes button on home screen
     */
    private static View.OnClickListener mOnClickNotes = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("windroid.VIEW_NOTES");
            v.getContext().startActivity(intent);
        }
    };


    /**
     * handles the tasks button on home screen
     */
    private static View.OnClickListener mOnClickTasks = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("windroid.VIEW_TASKS");
            v.getContext().startActivity(intent);
        }
    };
    
    /**
     * handles the setting button on home screen
     */
    private static View.OnClickListener mOnClickSettings = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
			intent.setAction("windroid.NEW_PREFERENCES");
            v.getContext().startActivity(intent);
        }
    };

    /**
     * handles the compose button on home screen
     */
    private static View.OnClickListener mOnClickSendEmail = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setAction("windroid.SEND_MAIL");
            v.getContext().startActivity(intent);
        }
    };    
    
    /**
     * handles a click on the list item
     */
    protected static AdapterView.OnItemClickListener mHomeListClicklistener = new AdapterView.OnItemClickListener() {
        // Dispatches on the exact runtime class of the clicked entry, tested with
        // getClass().equals, so a subclass of MailMessage, Event or Task matches none of the
        // branches and the click does nothing. A null entry is ignored.
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Object selObject = parent.getItemAtPosition(position);

            if (selObject != null) {
                if (selObject.getClass().equals(MailMessage.class)) {
                    MailMessage selMessage = (MailMessage) selObject;
                    // The account settings are read on every click, so a change to the
                    // open-as-conversation option applies to the very next click without reopening
                    // this screen.
                    AccountParameters accParam = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
                    if(accParam.openAsConversation())
                    {
                    	ConversationView.startConversationView(view.getContext(), selMessage, accParam);
                    }
                    else {
                        // Only in the single-message branch is an unread message removed from the
                        // new-message tracking in StartupReceiver, keyed by its server MessageID,
                        // before the viewer opens.
                        if (selMessage.IsSeen == false) {
                            StartupReceiver.removeNewMessage(view.getContext(),
                                    selMessage.MessageID);
                        }

                        Intent intent = new Intent();
                        // The cast makes the extra a long rather than an int; Intent extras are
                        // typed, so the receiving screen must read it as a long to find it.
                        intent.putExtra("windroid.extra.ITEM_ID", (long) selMessage._id);
                        intent.setAction("windroid.VIEW_MESSAGE");
                        view.getContext().startActivity(intent);
                    }
                }

                if (selObject.getClass().equals(Event.class)) {
                    Event ev = (Event) selObject;

                    Intent intent = new Intent();
                    intent.putExtra("windroid.extra.ITEM_ID", (long) ev._id);
                    intent.setAction("windroid.SHOW_EVENT");
                    view.getContext().startActivity(intent);
                }

                if (selObject.getClass().equals(Task.class)) {
                    Task tk = (Task) selObject;

                    Intent intent = new Intent();
                    intent.putExtra("windroid.extra.ITEM_ID", (long) tk._id);
                    intent.setAction("windroid.SHOW_TASK");
                    view.getContext().startActivity(intent);
                }

            }
        }
    };

    /**
     * the ui thread callback
     */
    Handler uiThreadCallback = new Handler();
    /**
     * the list we want to display the today screen in
     */
    TodayList mTodayList = null;

    /**
     * temporary id of the item currently being worked with
     */
    long tempiitem = -1;

    /**
     * the update agent
     */
    StatusBarUpdater mSBUpdater = null;

    /**
     * copy progress
     */
    ProgressDialog copyProgress = null;

    /**
     * the thread to do lazy refresh
     */
    final Runnable LazyRefreshThread = new Runnable() {
        // Calls updateAdapter and discards any exception, so a failure there never propagates to
        // the thread that runs this Runnable.
        public void run() {
            try {
                updateAdapter();
            } catch (Exception ex) {
            }
        }
    };

    /**
     * progress shown while recovering data
     */
    ProgressDialog refreshProgress = null;

    /**
     * switch to the big screen activity when the device and settings allow it
     */
    private boolean CheckLaunchBigScreen() {
        // Returns true only after the big-screen activity has been started, which tells onCreate
        // to finish this one instead of loading the layout.
        boolean bResult = false;

        try {
            BaseServiceProvider s = BaseServiceProvider
                    .getServiceProviderForAccount(this, "Exchange Mail");

            // All conditions must hold: account settings exist, the account is configured (the USB
            // provider class or a non-empty server name), the launching intent does not set
            // IS_BIGSCREEN to false (absent means true), the device is a big screen, and tablet
            // mode is not disabled. If s is null, the resulting exception is caught and false is
            // returned.
            if ((s.mAccountParams != null)
                    && (s.mAccountParams.ServerClass
                            .equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB") || (s.mAccountParams.ServerName != null && s.mAccountParams.ServerName.length() != 0))
                    && this.getIntent().getBooleanExtra(
                            "windroid.extra.IS_BIGSCREEN", true)
                    && StoopidHelpers.isBigScreenDevice(this)
                    && s.mAccountParams.getDisableTabletMode() == false) {
                Intent intent = new Intent();
                // CLEAR_TOP makes an existing big-screen activity in the task come to the top with
                // the ones above it removed, instead of a second copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("windroid.BIG_SCREEN");
                this.startActivity(intent);
                bResult = true;
            }
        } catch (Exception ex) {
        }

        return bResult;
    }

    /**
     * check licensing for active sync
     */
    private void checkLicensingForActiveSync() {
        // The check applies only to the lite edition; a missing provider is treated the same as
        // one that reports it needs a license.
        if (LicenseHelpers.IsLite()) {
            BaseServiceProvider s = BaseServiceProvider
                    .getServiceProviderForAccount(this, "Exchange Mail");

            if ((s == null) || (s.requiresLicense())) {
                UIHelpers
                        .showMessage(
                                getString(R.string.licensing),
                                getString(R.string.free_edition_does_not_support_activesync_mode_you_have_the_following_options_1_purchase_and_activate_the_product_2_change_the_connection_mode_in_settings_to_another_option_),
                                this);

                // These buttons are disabled after the message is shown. This method is called
                // last in initLicensing, so this disabling overrides the enabled state set earlier
                // there.
                ImageButton bEmail = (ImageButton) findViewById(R.id.BtnEmail);
                ImageButton bCalendar = (ImageButton) findViewById(R.id.BtnCalendar);
                ImageButton bContacts = (ImageButton) findViewById(R.id.BtnContacts);

                bCalendar.setEnabled(false);
                bEmail.setEnabled(false);
                bContacts.setEnabled(false);
            }
        }
    }

    /**
     * runtime check for licensing
     */
    public static boolean checkLicensingForOutlook(Activity c) {
        // Returns false after showing a message on c when the lite edition runs and the provider
        // is missing or isOutlookSync reports true; otherwise returns true. Callers such as
        // doRefresh skip the refresh on false. The provider is looked up with MainApp.Instance, so
        // the method works from static callers.
        boolean bResult = true;

        if (LicenseHelpers.IsLite()) {
            BaseServiceProvider s = BaseServiceProvider
                    .getServiceProviderForAccount(MainApp.Instance,
                            "Exchange Mail");

            if ((s == null) || (s.isOutlookSync())) {
                UIHelpers.showMessage(MainApp.getResString(R.string.licensing),
                        MainApp
                                .getResString(R.string.outlook_licensing_message),
                        c);
                bResult = false;
            }
        }

        return bResult;
    }

    public static void checkUpdate(Activity activity) {
    	
    	// Opens the updates screen through its action; whether the menu entry that leads here is
    	// offered is decided in onPrepareOptionsMenu.
    	Intent intent = new Intent();
    	intent.setAction("windroid.GET_UPDATES");
    	activity.startActivity(intent);
	}

	/**
	 * Nothing is cleared unless the user answers Yes. The mail, event and contact queues and the
	 * attachments are cleaned in that order on one database handle; an exception in any step skips
	 * the steps after it and is only logged.
	 */
	private void cleanupAfterConfirm() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.cleanup_);
        alert.setMessage(R.string.are_you_sure_you_want_to_cleanup_all_queued_data_);
        alert.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SQLiteDatabase db = BaseServiceProvider
                                .getDatabase(MainApp.Instance, false);

                        try {
                            MailMessage.cleanQueue(db);
                            Event.cleanQueue(db);
                            Contact.cleanQueue(db);
                            BaseServiceProvider.cleanupAttachment(
                                    MainApp.Instance, null);
                        } catch (Exception ex) {
                            Log.e("WND-DBG",
                                    "Exception dismissing event:"
                                            + ex.getMessage());
                        }

                    }
                });

        alert.setNegativeButton(R.string.no, null);

        alert.show();
    }

    /**
     * need to confirm that task is to be deleted before continuing
     */
    private void deleteTaskAfterConfirm(final int iID) {
        // An id of -1 means no task is selected, so no dialog appears; otherwise delTask runs only
        // after the user confirms.
        if (iID != -1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.delete_);
            alert.setMessage(R.string.are_you_sure_you_want_to_delete_this_task_);
            alert.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            delTask(iID);
                        }
                    });

            alert.setNegativeButton(R.string.no, null);

            alert.show();
        }
    }

    /**
     * recover data in background device has been wiped
     */
    private void doAttemptRestoreBG(final String sPassword) {
        // An indeterminate progress dialog stays up while the restore runs on a worker thread, and
        // the worker dismisses it when it finishes.
        refreshProgress = ProgressDialog.show(this,
                getString(R.string.please_wait),
                getString(R.string.recovering_your_data_), true);

        // The Handler is created here on the UI thread so the worker can post onProfileChanged
        // back to it; onProfileChanged touches views and must run on the UI thread.
        final Handler cb = new Handler();
        final Runnable mUpdateResults = new Runnable() {
            public void run() {
                onProfileChanged();
            }
        };

        Thread t = new Thread() {
            public void run() {
                try {
                    // Only a true result reloads the screen through onProfileChanged; a false
                    // result or an exception just closes the progress dialog.
                    boolean bResult = DBHelpers.doRestoreSettingsIfWiped(sPassword);

                    if (bResult) {
                        cb.post(mUpdateResults);
                    }
                } catch (Exception ex) {

                } finally {
                    // Runs whether the restore succeeded or threw, so the database handles are
                    // always cleaned up before the dialog is dismissed.
                    BaseServiceProvider.cleanupDatabases();
                }

                if (refreshProgress != null) {
                    refreshProgress.dismiss();
                }
            }
        };

        t.start();
    }

    private void doRefresh() {
        // While a refresh thread is already running, the user must confirm before it is killed and
        // restarted through forceRefresh. Otherwise a refresh starts only if
        // checkLicensingForOutlook passes, and its progress is reported through mSBUpdater.
        if (StartupReceiver.isThreadRunning()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.refresh_in_progress);
            alert
                    .setMessage(R.string.it_is_not_recommended_to_kill_a_running_refresh_do_you_want_to_force_it_to_stop_and_start_a_new_one_);
            alert.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            forceRefresh();
                        }
                    });

            alert.setNegativeButton(R.string.no, null);

            alert.show();
        } else {
            if (checkLicensingForOutlook(NitroidMain.this)) {
                StartupReceiver.startRefreshing(NitroidMain.this, mSBUpdater,
                        true, false, false);
            }
        }
    }

    private void doSearch() {
        Intent intent = new Intent();
        intent.setAction("windroid.ANY_SEARCH");
        startActivity(intent);
    }
    
    /**
     * Static so the confirm dialog and other callers can use it. It kills the running refresh,
     * waits 200 ms, then starts a new refresh with no status updater, so the home screen status
     * lines are not updated by it. An interrupt during the wait is ignored and the restart still
     * happens.
     */
    public static void forceRefresh() {
        StartupReceiver.killThread();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {

        }

        StartupReceiver.startRefreshing(MainApp.Instance, null, true, false,
                false);
    }
    
    /**
     * licensing for page display
     */
    private void initLicensing() {
        // Run mode 0 skips the licensing check; any other mode runs it. Mode 2 disables the email,
        // calendar and contacts buttons, and every other mode enables them.
        int iMode = LicenseHelpers.getRunMode();

        if (iMode != 0) {
            LicenseHelpers.CheckLicensing(this);
        }

        ImageButton bEmail = (ImageButton) findViewById(R.id.BtnEmail);
        ImageButton bCalendar = (ImageButton) findViewById(R.id.BtnCalendar);
        ImageButton bContacts = (ImageButton) findViewById(R.id.BtnContacts);

        bCalendar.setEnabled(iMode != 2);
        bEmail.setEnabled(iMode != 2);
        bContacts.setEnabled(iMode != 2);

        TextView txtStatus1 = (TextView) findViewById(R.id.mainViewStatusLine1);
        TextView txtStatus2 = (TextView) findViewById(R.id.mainViewStatusLine2);
        AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");

        // A nonzero run mode puts the licensing message on the first line; with mode 0 it shows
        // the last refresh time, or empty text when no refresh time is known.
        if (LicenseHelpers.getRunMode() != 0) {
            txtStatus1.setText(LicenseHelpers.getLicensingMessage());
        } else {
            txtStatus1.setText((ap != null) && (ap.LastRefreshTime != null)
                    ? getString(R.string.last_update_)
                    + " "
                    + DateFormat.format(Constants.getDFMT_TIME(),
                            ap.LastRefreshTime)
                    : "");
        }

        if ((ap != null) && (ap.LastRefreshTime != null)
                && (ap.IsPollingEnabled) && (ap.PollInterval > 0)) {
            // The next poll is the last refresh plus the interval in minutes: a refresh at 10:00
            // with PollInterval 15 adds 15 × 60000 = 900000 ms, so the line shows 10:15. Without
            // polling the second line shows the purchase message instead.
            long iTime = ap.LastRefreshTime.getTime() + (ap.PollInterval * 60000);
            txtStatus2.setText(getString(R.string.next_poll_)
                    + DateFormat.format(Constants.getDFMT_TIME(), new Date(
                            iTime)));
        } else {
            txtStatus2.setText(LicenseHelpers.getPurchaseLocationMessage());
        }

        if ((ap != null) && (ap.isPushEnabled()) && LicenseHelpers.IsLite()) {
            // push is not available in the lite edition, so turn it off
            updatePush(false);
        }

        // Fills mAccountParams only while it is still null, so settings already loaded are kept.
        // In onCreate this method runs before mAccountParams is assigned, so this lets
        // updatePushStatus below see an account there.
        if ((mAccountParams == null) && (ap != null)) {
            mAccountParams = ap;
        }

        updatePushStatus();

        // Any nonzero run mode turns the compose button into the activation button.
        showActivationUI(LicenseHelpers.getRunMode() != 0);
        checkLicensingForActiveSync();
    }

	/**
	 * Safe to call from any thread: it posts the icon update to the Handler created with the
	 * activity, so the view is touched only on the UI thread. When no home screen is in the
	 * foreground it does nothing.
	 */
	public static void liveUpdatePushStatus() {
        if (activeMainWnd != null) {
            try {
                activeMainWnd.updatePushStatusThread();
            } catch (Exception ex) {
                // pushStatusUpdate is working on the UI Thread, no need to
                // protect this any extra
            }
        }
    }
    
    /**
     * invoke the screen to manage profiles
     */
    private void manageProfiles() {
        // Opens the profile management screen by its action; the profiles button and menu entry
        // are hidden or disabled when the account suppresses feature 400.
        Intent intent = new Intent();
        intent.setAction("windroid.MANAGE_PROFILES");
        startActivity(intent);
    }

    /**
     * mark a task as complete
     */
    private void markTask(long taskID, boolean bMarkComplete) {
        // Passes status 4 when bMarkComplete is true and 5 when false; the context menu here only
        // ever passes true.
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        try {
            Task tk = Task.getTaskForID(db, taskID);
            ShowTask.setTaskStatus(bMarkComplete ? 4 : 5, tk);
            doRefreshView();
        } catch (Exception e) {
            Log.e("WND-DBG", "Exception marking task:" + e.getMessage());
        }
        
        // The sync is requested even if the status update threw; invokeRefreshThread(true) starts
        // it only when the provider reports instant refresh.
        invokeRefreshThread(true);
    }

    /**
     * handle context menu request
     */
    private void onContextMenuRequestedEvent(Menu menu, Event msg) {
        // Each entry uses its string resource id as both item id and title, which is how
        // onContextItemSelectedEvent recognizes the choice; the third argument sets the order. New
        // event is always offered, the other entries only for an existing event.
        menu.add(0, R.string.new_event, 1, R.string.new_event);
        
        if (msg != null) {
            menu.add(0, R.string.cmenu_event_edit, 2,
                    R.string.cmenu_event_edit);

            // Editing the series is offered only for recurring events or occurrences that have a
            // RecurrenceParent.
            if ((msg != null)
                    && ((msg.IsRecurrence) || (msg.RecurrenceParent != null))) {
                menu.add(0, R.string.cmenu_event_edit_series, 3,
                        R.string.cmenu_event_edit_series);
            }

            menu.add(0, R.string.make_a_copy, 4, R.string.make_a_copy);
        }
    }

    /**
     * handle context menu request
     */
    private void onContextMenuRequestedTask(Menu menu, Task msg) {
        // All four task entries are offered for every task, and onContextItemSelectedTask matches
        // them by these same string resource ids.
        menu.add(0, R.string.cmenu_task_complete, 1,
                R.string.cmenu_task_complete);
        menu.add(0, R.string.cmenu_task_edit, 2, R.string.cmenu_task_edit);
        menu.add(0, R.string.cmenu_task_delete, 3, R.string.cmenu_task_delete);
        menu.add(0, R.string.new_task, 4, R.string.new_task);
        
    }

    /**
     * prepare list of items to show in the home screen
     */
    private void prepareHomeList() {
        // Nothing is shown while PIN-protected data can't be decrypted; onDataAvailable calls this
        // again once it can. The adapter and zoom-out transformer are set only on the first call,
        // and later calls from onResume, onDataAvailable and doRefreshView ask the existing
        // adapter to refresh instead of replacing it.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.vwPager);
	        
	        if (!PINManager.isAbleToDecryptData()) {
	            CallLogger.Log("Cant decrypt, so returning");
	        } else {
	            CallLogger.Log("adding page adapters on prepare home list");
	            
	            if(mViewPager.getAdapter() == null)
	            {
	            	mViewPager.setPageTransformer(false, new ZoomOutPageTransformer());
	            
	            	mViewPager.setAdapter(new HomePageAdapter(getSupportFragmentManager()));
	            }
	            else
	            {
	            	((HomePageAdapter)mViewPager.getAdapter()).refreshView();
	            }
	        }
    }

    /**
     * show email page
     */
    protected static void showEmailPage(Context c) {
        // Static so the static email listener can open the email list from any context; the
        // instance overload below passes this activity.
        Intent intent = new Intent();
        intent.setAction("windroid.VIEW_EMAILLIST");
        c.startActivity(intent);
    }
    /**
     * show tasks page
     */
    public static void showTasksPage(Context c) {
        // Public and static so other screens can open the task list without an instance of this
        // activity.
        Intent intent = new Intent();
        intent.setAction("windroid.VIEW_TASKS");
        c.startActivity(intent);
    }
    
    /**
     * update button layout
     */
    private void updateLayouts() {
        // An account counts as configured when it uses the USB provider class or has a non-empty
        // server name, the same test used in CheckLaunchBigScreen and the options menu. Configured
        // accounts get the today view and button row; others get the quick-configuration panel
        // with its own settings button.
        LinearLayout bgLayout = (LinearLayout)findViewById(R.id.background_layout);
        LinearLayout layTodayTile = (LinearLayout)findViewById(R.id.layTodayTile);
        LinearLayout layToday = (LinearLayout)findViewById(R.id.layToday);
        ScrollView mainButtonScrollView = (ScrollView)findViewById(R.id.buttonScrollview);
        
        ImageButton btnEmail = (ImageButton) findViewById(R.id.BtnEmail);

        /**
         * email is not supported for USB
         */
        if ((mAccountParams != null) && (mAccountParams.ServerClass.equals(
                "com.fennolix.outlook.usb.OutLookServiceProviderUSB"))) {
            btnEmail.setVisibility(View.GONE);
        } else {
        	btnEmail.setVisibility(View.VISIBLE);
        }

        if ((mAccountParams != null) &&
        	((mAccountParams.ServerClass.equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB")) ||
        		((mAccountParams.ServerName != null) && (mAccountParams.ServerName.length() != 0)))) {
            // no need for quick config
        	bgLayout.setVisibility(View.GONE);
        	layTodayTile.setVisibility(View.GONE);
        	layToday.setVisibility(View.VISIBLE);
        	mainButtonScrollView.setVisibility(View.VISIBLE);

        } else {
        	bgLayout.setVisibility(View.VISIBLE);
        	layTodayTile.setVisibility(View.GONE);
        	layToday.setVisibility(View.GONE);
        	mainButtonScrollView.setVisibility(View.GONE);
	        // The listeners are set every time the unconfigured layout is chosen; setting the same
	        // listener again just replaces the previous one.
	        Button btnQConfig = (Button) findViewById(R.id.btnQConfig);
	        btnQConfig.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View view) {
	            	// When MDMBase.onUserConfigRequest returns true, the wizard is not launched;
	            	// otherwise the configuration wizard starts for a result with request code
	            	// 1010.
	            	if(!MDMBase.onUserConfigRequest(false))
	            	{
		                Intent intent = new Intent();
		                intent.setAction("windroid.EZ_CONFIG");
		                startActivityForResult(intent, 1010);
	            	}
	            }
	        });
	        
	        Button btnSettings = (Button)findViewById(R.id.btnSettingsBig);
	        btnSettings.setOnClickListener(mOnClickSettings);
        }
    }
    
    /**
     * Hides the notes button when the account's provider does not support notes, and shows it
     * otherwise; onResume calls this each time the screen returns.
     */
    private void updateNotesButton() {
        BaseServiceProvider s = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        ImageButton imgb = (ImageButton) findViewById(R.id.BtnNotes);
        imgb.setVisibility(s.supportsNotes() ? View.VISIBLE : View.GONE);
    }

    /**
     * update push status correctly
     */
    private void updatePushStatus() {
    	// Chooses the push icon. Server type "Three" shows the data icon while a refresh runs,
    	// otherwise the on icon. Other types with push enabled show data while a refresh or sync
    	// update runs, on when the push listener is active, and off otherwise. With push disabled
    	// the icon is not-available when push is blocked, else off. Without account settings or a
    	// server type the icon is left as it was.
    	ImageView imgPushStatus = (ImageView) findViewById(R.id.imgPushCheck);

    	// Any click listener is removed so the icon never acts as a button.
    	imgPushStatus.setOnClickListener(null);
    	
        if ((mAccountParams != null) && (mAccountParams.ServerType != null)) {
            boolean bIsThree = (mAccountParams != null) && mAccountParams.ServerType.equals("Three");

            if (bIsThree) {
                if (StartupReceiver.isThreadRunning()) {
                    imgPushStatus.setImageResource(R.drawable.push_data);
                } else {
                    imgPushStatus.setImageResource(R.drawable.push_on);
                }
            } else {
                boolean bPushEnabled = ((mAccountParams != null) && mAccountParams
                        .isPushEnabled());

                if (bPushEnabled) {
                    if (StartupReceiver.isThreadRunning()
                            || ActiveSyncServiceProvider.isUpdating()) {
                        imgPushStatus.setImageResource(R.drawable.push_data);
                    } else {
                        if (ActiveSyncListenerSvc.isPushActive()) {
                            imgPushStatus.setImageResource(R.drawable.push_on);
                        } else {
                            imgPushStatus.setImageResource(R.drawable.push_off);
                        }
                    }
                } else {
                    // Push counts as blocked in the lite edition, with no account or provider
                    // class, with the USB provider, with no security config, or when PolicyStatus
                    // is neither 1 nor 2; the same 1-or-2 rule decides whether the push menu entry
                    // is enabled.
                    boolean bPushBlocked = (LicenseHelpers.IsLite()
                            || (mAccountParams == null)
                            || (mAccountParams.ServerClass == null)
                            || (mAccountParams.ServerClass.equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB")) || (mSecurityConfig == null)) ? true
                            : ((mSecurityConfig.PolicyStatus != 1) && (mSecurityConfig.PolicyStatus != 2));

                    if (bPushBlocked) {
                        imgPushStatus.setImageResource(R.drawable.push_na);
                    } else {
                        imgPushStatus.setImageResource(R.drawable.push_off);
                    }
                }
            }
        }
    }

    /**
     * update push status icon in thread
     */
    private void updatePushStatusThread() {
        // Posting through uiThreadCallback lets background threads request the update through
        // liveUpdatePushStatus without touching views themselves.
        uiThreadCallback.post(new Runnable() {
            public void run() {
                updatePushStatus();
            }
        });
    }

    /**
     * need to ask user to run wizard to recover settings locally
     */
    protected void askAndRecoverData() {
        // Reconfigure opens dialog 2, the password prompt whose dismiss handler in onPrepareDialog
        // starts doAttemptRestoreBG; No just closes; Kill ends this process at once.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.error);
        alert
                .setMessage(R.string.unable_to_read_data_this_could_be_because_of_a_database_corruption_you_can_try_the_following_1_kill_application_2_re_configure_with_last_known_settings);
        alert.setPositiveButton(R.string.reconfigure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showDialog(2);
                    }
                });
        alert.setNegativeButton(R.string.no, null);
        alert.setNeutralButton(R.string.kill,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        android.os.Process.killProcess(android.os.Process
                                .myPid());
                    }
                });

        alert.show();
    }

    /**
     * Run at the start of onResume before the status updater is created, so text left from the
     * previous visit is cleared; initLicensing then writes both lines again.
     */
    protected void cleanupStatus() {
        TextView txtStatus1 = (TextView) findViewById(R.id.mainViewStatusLine1);
        TextView txtStatus2 = (TextView) findViewById(R.id.mainViewStatusLine2);

        txtStatus1.setText("");
        txtStatus2.setText(R.string.ready_);
    }

    /**
     * Deletes at once when the account turns off delete confirmation; otherwise asks first, with
     * wording that depends on bNoServerDelete.
     */
    public void confirmDeleteItem(final long itm) {
        if (this.mAccountParams.noDeleteConfirmation()) {
            deleteItem(itm);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setTitle(R.string.delete_);
            alert.setMessage(bNoServerDelete ? getString(R.string.are_you_sure_you_want_to_delete_the_selected_message_from_device_)
                    : getString(R.string.are_you_sure_you_want_to_delete_the_selected_message_));
            alert.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            deleteItem(itm);
                        }
                    });

            alert.setNegativeButton(R.string.no, null);

            alert.show();
        }
    }

    /**
     * The id is kept in tempiitem for folder dialog 4, whose dismiss handler reads it; it is reset
     * to -1 on cancel or after the move.
     */
    public void confirmMoveMessage(long itm) {
        tempiitem = itm;

        showDialog(4);
    }

    /**
     * Does not delete on the server here: a new Task row with operation 3, direction 2 and status
     * 2 carries the original server TaskID, folder and change key, and then the local task row is
     * removed. A missing task returns early, but the finally block still runs.
     */
    protected void delTask(int itemToDelete) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        try {
            Task tk;

            tk = Task.getTaskForID(db, itemToDelete);

            if (tk == null) {
                return;
            }

            Task itemToQueue = new Task();
            itemToQueue.Operation = 3;
            itemToQueue._id = -1;
            itemToQueue.OriginalTaskID = tk.TaskID;
            itemToQueue.FolderID = tk.FolderID;
            itemToQueue.OriginalTaskChangeKey = tk.TaskChangeKey;
            // The queued row needs a TaskID of its own, so the current time in epoch milliseconds
            // is used as a string.
            itemToQueue.TaskID = "" + Calendar.getInstance().getTime().getTime();
            itemToQueue.Direction = 2;
            itemToQueue.Status = 2;
            // The queue row is saved before the local delete, so if saving throws, the original
            // task is not removed.
            itemToQueue.save(db, "");
            itemToQueue.deleteWhere(db, "_id=" + tk._id, "");
            android.widget.Toast.makeText(this,
                    R.string.task_marked_for_deletion,
                    android.widget.Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            Log.e("WND-DBG", "Exception deleting task:" + e.getMessage());
        } finally {
            // Runs on success, failure and early return alike: the list, both widgets and
            // content-provider observers are refreshed and a sync is requested.
            doRefreshView();
            TaskWidgetProvider.forceUpdate(MainApp.Instance);
            MultiWidgetProvider.forceUpdate(MainApp.Instance);
            ExternalContentProvider.notifyTaskChange();
            invokeRefreshThread(true);
        }
    }

    /**
     * Marks the message rather than removing the row, with 40 when bNoServerDelete is set, then
     * deletes its attachments and clears its new-message notice using the MessageID read before
     * marking.
     */
    protected void deleteItem(long itemToDelete) {

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        try {
            MailMessage msg = new MailMessage();
            msg = MailMessage.getMessageForID(db, itemToDelete);

            if (!bNoServerDelete) {
                // 30 for real delete
                String strWhere = "_id=" + itemToDelete;
                MailMessage.markForDeletion(db, strWhere, 30);
            } else {
                MailMessage.markForDeletion(db, "_id=" + itemToDelete, 40);
            }
            AttachmentCleanupThread.deleteAttachmentForMail(itemToDelete);
            StartupReceiver
                    .clearSingleNewMessage(this, this.mAccountParams
                            .isNotifyOnNewEmail(), msg.MessageID);
        } catch (Exception e) {
            Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
        } finally {
            doRefreshView();
            android.widget.Toast.makeText(this,
                    R.string.message_marked_for_deletion,
                    android.widget.Toast.LENGTH_SHORT).show();
            MailWidgetProvider.forceUpdate(MainApp.Instance);
            MultiWidgetProvider.forceUpdate(MainApp.Instance);
            // A device-only deletion needs no server round trip, so no sync is requested.
            if (!bNoServerDelete) {
                invokeRefreshThread(true);
            }
        }
    }

    /**
     * The search key opens search on key-down and is consumed; its key-up and all other keys go to
     * the default handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	boolean bResult = true;
    	
    	if ((event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
    			&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
    		doSearch();
    	} else {
    		bResult = super.dispatchKeyEvent(event);
    	}
    	return bResult;
    }

    /**
     * The item actions in this class call this after changing data; it re-runs prepareHomeList,
     * which also waits until data can be decrypted.
     */
    @Override
    public void doRefreshView() {
        prepareHomeList();
    }

    /**
     * Title and text follow the requested state, and Yes applies it through updatePush; No leaves
     * push unchanged.
     */
    protected void enableDisablePush(final boolean bPushON) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        String strTitle = bPushON ? getString(R.string.enable_push_)
                : getString(R.string.disable_push_);
        String strMsg = bPushON ? getString(R.string.do_you_want_to_enable_push_email_)
                : getString(R.string.do_you_want_to_disable_push_email_);

        alert.setTitle(strTitle);
        alert.setMessage(strMsg);

        alert.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                        updatePush(bPushON);
                    }
                });

        alert.setNegativeButton(R.string.no, null);

        alert.show();

    }

    /**
     * Identifies this screen as the main screen to the shared refresh logic.
     */
    @Override
    public RefreshableView.VIEW_TYPE getViewType() {
        return RefreshableView.VIEW_TYPE.MainScreen;
    }

    /**
     * Registers this activity as activeMainWnd and starts the push listener when push is enabled
     * but not active, a security config exists and the edition is not lite. Returns false when the
     * security config is missing, even though the base setup ran.
     */
    @Override
    protected boolean initializePage() {
        boolean bInited = true;

        super.initializePage();

        activeMainWnd = this;

        if ((mAccountParams != null) && (mSecurityConfig != null)
                && (mAccountParams.isPushEnabled())
                && (ActiveSyncListenerSvc.isPushActive() == false)
                && (LicenseHelpers.IsLite() == false)) {
            ActiveSyncListenerSvc.startPush(this, true);
        }

        if (mSecurityConfig == null) {
            bInited = false;
        }
        
        return bInited;
    }

    /**
     * With b false a refresh always starts; with b true it starts only when the provider reports
     * instant refresh, so item actions sync immediately only for such accounts.
     */
    protected void invokeRefreshThread(boolean b) {
        BaseServiceProvider s = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		
        if(!b || s.instantRefresh())
        	StartupReceiver.startRefreshing(this, mSBUpdater, true, false, false);
    }
    
    /**
     * Unless bNoServerRead is set, queues operation 6 to mark read or 7 to mark unread, then sets
     * IsSeen in the local table directly and clears the new-message notice for the reloaded
     * message.
     */
    public void markItem(long itemToDelete, boolean bMark) {

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        try {
            MailMessage msg = new MailMessage();

            if (!bNoServerRead) {
                MailMessage.queueOperation(db, itemToDelete,
                        bMark ? 6 : 7, false,
                        false, null);
            }

            // For message 42 marked read this builds "Update <table> set IsSeen=1 where _id=42";
            // the 1 or 0 is joined into the format string itself because it is not one of the
            // format arguments.
            String strQuery = String.format("Update %s set %s="
                    + (bMark ? "1" : "0") + " where %s=%d", msg.getTableName(),
                    "IsSeen", "_id", itemToDelete);
            if (!msg.doQuery(db, strQuery, "")) {
                Log.e("WND-DBG", "");
            }

            MailMessage newmssg = MailMessage.getMessageForIDCompact(db,
                    itemToDelete);
            StartupReceiver
                    .clearSingleNewMessage(this, this.mAccountParams
                            .isNotifyOnNewEmail(), newmssg.MessageID);
        } catch (Exception e) {
            Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
        } finally {
            doRefreshView();
            String strToast = getString(R.string.item_marked_read);
            // The toast text starts as marked-read and switches to marked-unread when bMark is
            // false.
            strToast = !bMark ? getString(R.string.item_marked_unread)
                    : strToast;
            android.widget.Toast.makeText(this, strToast,
                    android.widget.Toast.LENGTH_SHORT).show();
            MailWidgetProvider.forceUpdate(MainApp.Instance);
            MultiWidgetProvider.forceUpdate(MainApp.Instance);

            if (!bNoServerRead) {
                invokeRefreshThread(true);
            }
        }
    }

    /**
     * Acts only when tempiitem holds a message id; the move is queued with the folder's server
     * FolderID. tempiitem is reset in finally, so the same message can't be moved twice by a later
     * dismissal.
     */
    protected void moveItemToFolder(final Folder fldr) {
        if (tempiitem != -1) {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

            try {
    			MailMessage.queueMoveOperation(db, tempiitem, fldr.FolderID);
            } catch (Exception ex) {
            } finally {
                doRefreshView();
                android.widget.Toast.makeText(this, R.string.message_moved,
                        android.widget.Toast.LENGTH_SHORT).show();
                tempiitem = -1;
                MailWidgetProvider.forceUpdate(MainApp.Instance);
                MultiWidgetProvider.forceUpdate(MainApp.Instance);
                invokeRefreshThread(true);
            }
        }
    }

    /**
     * The dialog is always built but shown only when the account asks to confirm moves; otherwise
     * the move happens at once.
     */
    protected void moveItemToFolderConfirm(final Folder fldr) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.confirm);
        alert.setMessage(String.format(getString(R.string.move_item_s_to_folder_s_),
                fldr.Name));
        alert.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        moveItemToFolder(fldr);
                    }
                });

        alert.setNegativeButton(R.string.no, null);

        if (mAccountParams.confirmMoveMessage()) {
            alert.show();
        } else {
            moveItemToFolder(fldr);
        }
    }

    /**
     * Result code 101 starts a refresh; the two flags after true both receive the inverse of the
     * push setting, so with push off both are true. Other results go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 101) {
            StartupReceiver.startRefreshing(this, null, true, !this.mAccountParams.isPushEnabled(), !this.mAccountParams.isPushEnabled());
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finds the entry in mTodayList at the menu position and dispatches on its exact class. Any
     * exception, including a null list or missing menu info, returns false, so the system keeps
     * looking for a handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            Object selObject = mTodayList.getItem(info.position);

            if (selObject.getClass().equals(MailMessage.class)) {
                return onContextItemSelectedEmail(item, (MailMessage) selObject);
            }

            if (selObject.getClass().equals(Task.class)) {
                return onContextItemSelectedTask(item, (Task) selObject);
            }

            if (selObject.getClass().equals(Event.class)) {
                return onContextItemSelectedEvent(item, (Event) selObject);
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * Matches the string resource ids added in onContextMenuRequestedEmail. New task and new event
     * reload the message from the app database by its local id and pass its subject and body on.
     * Always returns true, so the selection counts as handled even if an action failed.
     */
    public boolean onContextItemSelectedEmail(MenuItem item, MailMessage msg) {
        try {
            if (item.getItemId() == R.string.cmenu_email_speak) {
                speakMail(msg._id);
            } else if (item.getItemId() == R.string.cmenu_email_delete) {
                confirmDeleteItem(msg._id);
            } else if (item.getItemId() == R.string.cmenu_email_mark_read) {
                markItem(msg._id, true);
            } else if (item.getItemId() == R.string.cmenu_email_move) {
                confirmMoveMessage(msg._id);
            }
            else if(item.getItemId() == R.string.menu_email_newtask)
            {
              	try
	           	 {
	    			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
	    			MailMessage mailmsg = MailMessage.getMessageForID(db,msg._id);
	    			ViewMessage.makeTask(this, mailmsg.Subject, mailmsg.Body);
	           	 }catch(Exception ex)
	           	 {
	           	 }
            }
            else if(item.getItemId() == R.string.menu_email_newevent)
            {
              	try
            	 {
	    			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
	    			MailMessage mailmsg = MailMessage.getMessageForID(db,msg._id);
	    			ViewMessage.makeEvent(this, mailmsg.Subject, mailmsg.Body);
	           	 }catch(Exception ex)
	           	 {
	           	 }
            }
        } catch (Exception ex) {

        }
        return true;
    }

    public boolean onContextItemSelectedEvent(MenuItem item, Event cal) {
        try {
            Intent intent = new Intent();

            // The intent made above is reused for edit and new event; series edit and copy make a
            // fresh one.
            if (item.getItemId() == R.string.cmenu_event_edit_series) {
                if ((cal != null)
                        && ((cal.IsRecurrence) || (cal.RecurrenceParent != null))) {
                    intent = new Intent();
                    // Series edit opens the parent event found through RecurrenceParent; when no
                    // parent event is returned, nothing opens.
                    Event ev = Event.getEventForID(BaseServiceProvider
                            .getDatabase(this, true), cal.RecurrenceParent);

                    if (ev != null) {
                        intent.putExtra("windroid.extra.ITEM_ID", (long) ev._id);
                        intent.putExtra("windroid.extra.EDIT_SERIES", true);
                        intent.setAction("windroid.EDIT_EVENT");
                        startActivity(intent);
                    }
                }
            } else if (item.getItemId() == R.string.cmenu_event_edit) {
                if (cal != null) {
                    intent.putExtra("windroid.extra.ITEM_ID", (long) cal._id);
                    intent.setAction("windroid.EDIT_EVENT");
                    startActivity(intent);
                }
            } else if (item.getItemId() == R.string.make_a_copy) {
                if (cal != null) {
                    intent = new Intent();
                    intent.putExtra("windroid.extra.ITEM_ID", (long) cal._id);
                    intent.putExtra("windroid.extra.COPY_ITEM", true);
                    intent.setAction("windroid.EDIT_EVENT");
                    startActivity(intent);
                }
            } else if (item.getItemId() == R.string.new_event) {
                // A new event starts at the current time, given in epoch milliseconds.
                intent.putExtra("windroid.extra.START_TIME", 
                		Calendar.getInstance().getTimeInMillis());
                intent.setAction("windroid.EDIT_EVENT");
                startActivity(intent);
            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * Complete always passes true to markTask; delete goes through the confirmation dialog. Always
     * returns true.
     */
    public boolean onContextItemSelectedTask(MenuItem item, Task tsk) {
        try {
            if (item.getItemId() == R.string.cmenu_task_complete) {
                markTask(tsk._id, true);
            } else if (item.getItemId() == R.string.cmenu_task_edit) {
                ViewTasks.startTaskEdit(this, tsk._id);
            } else if (item.getItemId() == R.string.new_task) {
                ViewTasks.newTask(this);
            } else if (item.getItemId() == R.string.cmenu_task_delete) {
                deleteTaskAfterConfirm(tsk._id);
            }
        } catch (Exception ex) {

        }
        return true;
    }

    /**
     * The lite edition gets no context menu; a negative id or a missing mTodayList gives none
     * either. Entries are chosen by the item's exact class, as in the click handler.
     */
    protected void onContextMenuRequested(Menu menu, int position, long id) {
        if (!LicenseHelpers.IsLite()) {
            if ((id >= 0) && (mTodayList != null)) {
                Object selObject = mTodayList.getItem(position);

                if (selObject.getClass().equals(MailMessage.class)) {
                    onContextMenuRequestedEmail(menu, (MailMessage) selObject);
                }

                if (selObject.getClass().equals(Task.class)) {
                    onContextMenuRequestedTask(menu, (Task) selObject);
                }
                
                if (selObject.getClass().equals(Event.class)) {
                    onContextMenuRequestedEvent(menu, (Event) selObject);
                }
            }
        }
    }

    /**
     * Create-task and create-event entries appear only when policy does not disable copy and paste
     * and the message, when given, reports IRMCanExtract.
     */
    protected void onContextMenuRequestedEmail(Menu menu, MailMessage msg) {
        menu.add(0, R.string.cmenu_email_speak, 0, R.string.cmenu_email_speak);
        menu.add(0, R.string.cmenu_email_mark_read, 1,
                R.string.cmenu_email_mark_read);
        menu.add(0, R.string.cmenu_email_delete, 2, R.string.cmenu_email_delete);
        menu.add(0, R.string.cmenu_email_move, 3, R.string.cmenu_email_move);
        
        if (!PolicyManager.polDisableCopyPaste() && 
        		(msg == null || msg.IRMCanExtract())) {
            menu.add(0, R.string.menu_email_newtask, 4, R.string.menu_email_newtask);
            menu.add(0, R.string.menu_email_newevent, 5, R.string.menu_email_newevent);
        }

    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        // When the big-screen activity has been started this one finishes without loading its
        // layout.
        if (CheckLaunchBigScreen()) {
            this.finish();
        } else {
	        StoopidHelpers.setContentViewWithCatch(this, R.layout.today_paging);
    
	        try {
	            // Existence is checked before any database is opened, so only a database that
	            // already existed but can't be opened reports an error; a first run does not.
	            boolean bDBAlreadyInitialized = DBHelpers.checkDBExists();
	            
	            // Reset first; it is set below when the email list opens straight away, so
	            // onProfileChanged skips the PIN prompt in that case.
	            mbSuppressPINPrompt = false;
	            BaseServiceProvider s = BaseServiceProvider
	                    .getServiceProviderForAccount(this, "Exchange Mail");
	
	            initLicensing();

	            mAccountParams = s.mAccountParams;
	
	            if (DBHelpers.areSettingsLost()) {
	                askAndRecoverData();
	            } else {
	                boolean bDatabaseAvailable = (BaseServiceProvider.getDatabase(
	                        this, false, false) != null);
	                if (bDBAlreadyInitialized && !bDatabaseAvailable) {
	                    StringBuilder retValue = new StringBuilder();
	                    DBHelpers.checkDatabaseStatus(retValue);
	                    String strDetails = retValue.toString();
	                    UIHelpers.showMessage(getString(R.string.database_error),
	                            strDetails, this);
	                }
	
	                if (!s.supportsTasks()) {
	                    ImageButton bTasks = (ImageButton) findViewById(R.id.BtnTasks);
	                    bTasks.setVisibility(View.GONE);
	                }
	
	                LicenseHelpers.showEULAIfNecessary(this);

	                // Opens the email list at start when the account asks for it and the run mode
	                // is neither 2 nor 3.
	                if ((s != null) && (s.mAccountParams != null) && s.mAccountParams.isOpenEmailOnStart()
	                        && (LicenseHelpers.getRunMode() != 2) && (LicenseHelpers.getRunMode() != 3)) {
	                    this.mbSuppressPINPrompt = true;
	                    showEmailPage();
	                }
	            }
	        } catch (Exception ex) {
	            CallLogger.Log("Exception during activity creation:"
	                    + ex.getMessage());
	        }        
        }
    }

    /**
     * Only adapter views supply AdapterContextMenuInfo; for any other view the cast fails and no
     * menu is built.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            onContextMenuRequested(menu, info.position, info.id);
        } catch (Exception ex) {
        }
    }

    /**
     * Ids used here: 2 password prompt, 4 folder chooser, 8 queue manager, 10 speak dialog. Their
     * listeners are attached in onPrepareDialog, which runs before every show.
     */
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case 2:
                dlg = new DlgGetString(this,
                        getString(R.string.enter_password),
                        getString(R.string.enter_your_exchange_password), true);
                break;

            case 4:
                dlg = new DlgChooseFolder(this,
                        DlgChooseFolder.DISPLAY_STYLE.moveto_folder,
                        getString(R.string.move_to), !bMoveToAny, mAccountParams.alwaysExpandFolders());
                break;

            case 10:
                dlg = new DlgSpeakMessage(this, false);
                break;
            case 8:
                dlg = new DlgQueueManager(this, false);
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }


    /**
     * The profiles entry is disabled when the account suppresses feature 400, the same check
     * onResume uses to hide the profiles button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater infl = this.getMenuInflater();
        infl.inflate(R.menu.homeview, menu);

        boolean isOutlookSync = (mAccountParams != null)
                && ((mAccountParams.ServerClass.equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB")) || ((mAccountParams.ServerName != null) && (mAccountParams.ServerName
                        .length() != 0)));

        if ((mAccountParams != null)
                && (mAccountParams.isFeatureSuppressed(400))) {
            menu.findItem(R.id.mnuProfiles).setEnabled(false);
        }

        return true;
    }

    /**
     * Runs once data becomes available, so the licensing text and the list that prepareHomeList
     * skipped while data could not be decrypted are filled in.
     */
    @Override
    public void onDataAvailable() {
        super.onDataAvailable();
        CallLogger
                .Log("data became available, so preparing home list again and checking for licensing");
        initLicensing();
        prepareHomeList();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Cleans up the database handles, resets LastOpenTime to 0 and schedules the next database
        // compaction.
        super.onDestroy();
        BaseServiceProvider.cleanupDatabases();

        LastOpenTime = 0;
        DatabaseCompactionService.scheduleNext(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuSearch) {
        	doSearch();
        } else if (item.getItemId() == R.id.mnuRefresh) {
            doRefresh();
        } else if (item.getItemId() == R.id.mnuSettings) {
            Intent intent = new Intent();
			intent.setAction("windroid.NEW_PREFERENCES");
			startActivity(intent);

        } else if (item.getItemId() == R.id.mnuAbout) {
            Intent intent = new Intent();
            intent.setAction("windroid.ABOUT");
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnuDiagnostics) {
            Intent intent = new Intent();
            intent.setAction("windroid.DIAGNOSTICS");
            startActivity(intent);
        } else if (item.getItemId() == R.id.mnuEnableDisablePush) {
            // Push toggles only when allowed: not the lite edition and a security config with
            // PolicyStatus 1 or 2; otherwise the selection does nothing.
            boolean bPushAllowed = (!LicenseHelpers.IsLite())
                    && ((mSecurityConfig != null) && ((mSecurityConfig.PolicyStatus == 1) || (mSecurityConfig.PolicyStatus == 2)));
            boolean bPushEnabled = (mAccountParams != null)
                    && (mAccountParams.isPushEnabled());

            if (bPushAllowed) {
                updatePush(!bPushEnabled);
            }
        } else if (item.getItemId() == R.id.mnuCleanupQueue) {
            cleanupAfterConfirm();

        } else if (item.getItemId() == R.id.mnuChangePIN) {
            // This activity is passed twice, as the context and as the second argument changePIN
            // expects.
            changePIN(this, this);
        } else if (item.getItemId() == R.id.mnuOutbound) {
            showDialog(8);
        } else if (item.getItemId() == R.id.mnuProfiles) {
            manageProfiles();
        } else if (item.getItemId() == R.id.mnuUpdates) {
            checkUpdate(this);
        }

        return true;
    }
    
    /**
     * Deactivates and drops the updater so running refreshes stop writing to this activity's
     * views, and clears activeMainWnd so liveUpdatePushStatus stops posting here; onResume creates
     * a new updater.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mSBUpdater != null) {
            mSBUpdater.Deactivate();
        }

        mSBUpdater = null;
        activeMainWnd = null;
   }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // Cancelled is reset on each show because Android reuses a managed dialog across
            // showDialog calls. On cancel, onCancel sets the flag before onDismiss reads it, so
            // cancelling finishes the activity and starts no restore.
            case 2:
                DlgGetString getPassDlg = (DlgGetString) dialog;
                getPassDlg.Cancelled = false;
                getPassDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                DlgGetString d = (DlgGetString) dialog;
                                d.Cancelled = true;
                                finish();
                            }
                        });

                getPassDlg
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                DlgGetString d = (DlgGetString) dialog;

                                if (!d.Cancelled) {
                                    String sPassword = d.mEnteredText;

                                    // A null or empty password starts no restore.
                                    if ((sPassword != null)
                                            && (sPassword.length() > 0)) {
                                        doAttemptRestoreBG(sPassword);
                                    }
                                }
                            }
                        });

                break;

            // Cancelling clears tempiitem. A folder choice asks to move only while tempiitem still
            // holds a message id.
            case 4:
                DlgChooseFolder moveDlg = (DlgChooseFolder) dialog;
                moveDlg.Cancelled = false;
                moveDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                DlgChooseFolder d = (DlgChooseFolder) dialog;
                                d.Cancelled = true;

                                tempiitem = -1;
                            }
                        });

                final Context ctx = this;
                
                moveDlg
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                DlgChooseFolder d = (DlgChooseFolder) dialog;

                                if (!d.Cancelled) {
                                    Folder selFldr = d.mSelectedFolder;

                                    if (selFldr != null) {
                                        if (tempiitem != -1) {
                                            moveItemToFolderConfirm(selFldr);
                                        }

                                        if (selFldr != null) {
                                            // The chosen folder is stored as the last folder even
                                            // when no message is waiting to be moved.
                                            Folder.setLastFolder(BaseServiceProvider.getDatabase(ctx, false), selFldr.FolderID);
                                        }
                                    }
                                }
                            }
                        });
                break;

            // Picking a queued message opens the compose screen on it as a draft, by its local id;
            // cancelling opens nothing.
            case 8:
                dialog.setTitle(R.string.queued_messages);
                DlgQueueManager qDlg = (DlgQueueManager) dialog;
                qDlg.Cancelled = false;
                qDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                DlgQueueManager d = (DlgQueueManager) dialog;
                                d.Cancelled = true;
                            }
                        });

                qDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        DlgQueueManager d = (DlgQueueManager) dialog;

                        if (!d.Cancelled) {
                            MailMessage msg = d.ItemToLaunch;

                            if (msg != null) {
                                Intent intent = new Intent();
                                intent.setAction("windroid.SEND_MAIL");

                                intent.putExtra(
                                        "windroid.extra.DRAFT_ITEMID",
                                        (long) msg._id);
                                startActivity(intent); // open the queued message for editing
                            }
                        }
                    }
                });

                break;

            // The speak dialog reads the message id from tempiitem, which speakMail set just
            // before showDialog; cancelling clears it.
            case 10:
                DlgSpeakMessage spdlg = (DlgSpeakMessage) dialog;
                spdlg.Cancelled = false;
                spdlg.mCurrentMessageID = tempiitem;
                spdlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                DlgSpeakMessage d = (DlgSpeakMessage) dialog;
                                d.Cancelled = true;
                                tempiitem = -1;
                            }
                        });

                spdlg
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                DlgSpeakMessage d = (DlgSpeakMessage) dialog;

                                if (d.Cancelled) {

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
     * Runs before each display, so entries reflect current state. An unconfigured account gets
     * refresh, cleanup, PIN, outbound and push all disabled; a configured one enables refresh and
     * cleanup and checks the rest.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isOutlookSync = (mAccountParams != null)
                && ((mAccountParams.ServerClass.equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB")) || ((mAccountParams.ServerName != null) && (mAccountParams.ServerName.length() != 0)));

        if (isOutlookSync) {
            menu.findItem(R.id.mnuRefresh).setEnabled(true);
            menu.findItem(R.id.mnuCleanupQueue).setEnabled(true);
            MenuItem itmPush = menu.findItem(R.id.mnuEnableDisablePush);

            boolean bPushAllowed = (!LicenseHelpers.IsLite())
                    && ((mSecurityConfig != null) && ((mSecurityConfig.PolicyStatus == 1) || (mSecurityConfig.PolicyStatus == 2)));
            boolean bPushEnabled = (mAccountParams != null)
                    && (mAccountParams.isPushEnabled());

            // When push isn't allowed the entry stays visible but disabled with a no-push title;
            // otherwise its title and icon offer the opposite of the current push state.
            if (bPushAllowed == false) {
                itmPush.setEnabled(false);
                itmPush.setTitle(R.string.no_push);
            } else {
                itmPush.setEnabled(true);
                itmPush
                        .setTitle(bPushEnabled ? R.string.disable_push
                                : R.string.enable_push);
                itmPush
                        .setIcon(bPushEnabled ? R.drawable.ic_menu_pushoff
                                : R.drawable.ic_menu_push);
            }

            // Change PIN needs a non-lite edition, a security config and PIN enabled on the
            // account.
            menu.findItem(R.id.mnuChangePIN).setEnabled(
                    (!LicenseHelpers.IsLite()) && (mSecurityConfig != null)
                            && (mAccountParams.enablePIN()));
            menu.findItem(R.id.mnuOutbound).setEnabled(
                    !LicenseHelpers.IsLite());

            // The updates entry is removed, not just disabled, when updates are off; once removed,
            // findItem returns null and the check is skipped on later passes.
            if ((menu.findItem(R.id.mnuUpdates) != null)
                    && (StoopidHelpers.updatesEnabled(mAccountParams) == false)) {
                menu.removeItem(R.id.mnuUpdates);
            }
        } else {
            menu.findItem(R.id.mnuRefresh).setEnabled(false);
            menu.findItem(R.id.mnuCleanupQueue).setEnabled(false);
            menu.findItem(R.id.mnuChangePIN).setEnabled(false);
            menu.findItem(R.id.mnuOutbound).setEnabled(false);
            menu.findItem(R.id.mnuEnableDisablePush).setEnabled(false);

            if ((menu.findItem(R.id.mnuUpdates) != null)
                    && (StoopidHelpers.updatesEnabled(mAccountParams) == false)) {
                menu.removeItem(R.id.mnuUpdates);
            }
        }

        return true;
    }

    /**
     * Rebuilds the screen for a changed profile or restored data: base setup, contact image cache
     * cleared, push restarted if needed, licensing, list and layout redone, new-mail notices and
     * reminders rebuilt from this profile's database, then the PIN prompt unless suppressed.
     */
    public void onProfileChanged() {
        super.initializePage();

        ShowContactImageTask.clear();

        activeMainWnd = this;

        if ((mAccountParams != null) && (mSecurityConfig != null)
                && (mAccountParams.isPushEnabled())
                && (ActiveSyncListenerSvc.isPushActive() == false)
                && (LicenseHelpers.IsLite() == false)) {
            ActiveSyncListenerSvc.startPush(this, true);
        }
        
        try {
            initLicensing();
        } catch (Exception ex) {
            CallLogger.Log("Exception during activity resume:" + ex.getMessage());
        }
        
        prepareHomeList();
        
        updateLayouts();
        StartupReceiver.handleNewMail(this, mAccountParams.isNotifyOnNewEmail(), null);
	    AppointmentReminderSvc.clearAppointmentReminder(this);
	    TaskReminderSvc.clearAppointmentReminder(this);
	    
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        
    	// A failure while queuing reminders is ignored so the PIN check below still runs.
    	try {
            AppointmentReminderSvc.enqueueNextReminders(db, this);
            TaskReminderSvc.enqueueNextReminders(db, this);
        } catch (Exception e) {
        } 
        if(!mbSuppressPINPrompt)
        {
	        if (needsPINPrompt()) {
	            popPinQuestion(this, this);
	        }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            TextView txtStatus1 = (TextView) findViewById(R.id.mainViewStatusLine1);
            TextView txtStatus2 = (TextView) findViewById(R.id.mainViewStatusLine2);
            ProgressBar pb = (ProgressBar) findViewById(R.id.DownloadProgress);

            // The updater receives an empty callback.
            Runnable callback = new Runnable() {
                public void run() {

                }
            };

            cleanupStatus();
            mSBUpdater = new StatusBarUpdater(txtStatus1, txtStatus2, pb,
                    callback, null);

            try {
                initLicensing();
            } catch (Exception ex) {
                CallLogger.Log("Exception during activity resume:"
                        + ex.getMessage());
            }
            
            prepareHomeList();
            updateNotesButton();
            ImageButton bProfiles = (ImageButton) findViewById(R.id.BtnSwitchProfile);

            // Profile switching is offered when profiles exist and feature 400 is not suppressed;
            // with no account settings it is allowed.
            boolean bProfileAllowed = (DBProfile.hasProfiles()) &&
                    ((mAccountParams == null) || (!mAccountParams.isFeatureSuppressed(400)));
            bProfiles.setVisibility(bProfileAllowed ? View.VISIBLE : View.GONE);
            
            ImageButton bSend = (ImageButton) findViewById(R.id.BtnSendEmail);
            // With the profiles button shown and run mode 0, the compose button is hidden.
            if(bProfileAllowed && LicenseHelpers.getRunMode() == 0)
            	bSend.setVisibility(View.GONE);
        } catch (Exception ex) {
            CallLogger.Log("Exception resuming main activity :"
                    + ex.getMessage());
        }
    }
    
    /**
     * Binds the static listeners to both the button row and the Tile button ids, then
     * updateLayouts chooses which layout is visible. Any missing view ends the binding, which is
     * only logged.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        try {
            ImageButton bEmail = (ImageButton) findViewById(R.id.BtnEmail);
            bEmail.setOnClickListener(mOnClickEmail);
            bEmail = (ImageButton) findViewById(R.id.TileBtnEmail);
            bEmail.setOnClickListener(mOnClickEmail);
            
            ImageButton bCalendar = (ImageButton) findViewById(R.id.BtnCalendar);
            bCalendar.setOnClickListener(mOnClickCalendar);            
            bCalendar = (ImageButton) findViewById(R.id.TileBtnCalendar);
            bCalendar.setOnClickListener(mOnClickCalendar);

            ImageButton bContacts = (ImageButton) findViewById(R.id.BtnContacts);
            bContacts.setOnClickListener(mOnClickContacts);
            bContacts = (ImageButton) findViewById(R.id.TileBtnContacts);
            bContacts.setOnClickListener(mOnClickContacts);
            
            ImageButton bTasks = (ImageButton) findViewById(R.id.BtnTasks);
            bTasks.setOnClickListener(mOnClickTasks);
            bTasks = (ImageButton) findViewById(R.id.TileBtnTasks);
            bTasks.setOnClickListener(mOnClickTasks);

            ImageButton bNotes = (ImageButton) findViewById(R.id.BtnNotes);
            bNotes.setOnClickListener(mOnClickNotes);
            bNotes = (ImageButton) findViewById(R.id.TileBtnNotes);
            bNotes.setOnClickListener(mOnClickNotes);

            ImageButton bProfiles = (ImageButton) findViewById(R.id.BtnSwitchProfile);
            bProfiles.setOnClickListener(mProfileClickListener);

            ImageButton bSend = (ImageButton) findViewById(R.id.BtnSendEmail);
            bSend.setOnClickListener(mOnClickSendEmail);
            
            bSend = (ImageButton) findViewById(R.id.tilebtnSettingsBig);
            bSend.setOnClickListener(mOnClickSettings);
            
            updateLayouts();
		} catch (Exception ex) {
			CallLogger.Log("Exception starting main activity :" + ex.getMessage());
		}
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setCurrentItem(long itm) {
        tempiitem = -1;
    }

    /**
     * The icon and listener change together, so the shop icon starts activation and the compose
     * icon starts a new mail.
     */
    protected void showActivationUI(boolean bNeedsActivation) {
        ImageButton bSend = (ImageButton) findViewById(R.id.BtnSendEmail);

        if (bNeedsActivation) {
            bSend.setImageResource(R.drawable.newhome_shop);
        } else {
            bSend.setImageResource(R.drawable.newhome_compose);
        }

        if (bNeedsActivation) {
            bSend.setOnClickListener(mOnClickActivate);
        } else {
            bSend.setOnClickListener(mOnClickSendEmail);
        }
    }

    protected void showEmailPage() {
        showEmailPage(this);
    }

    /**
     * The id is handed over in tempiitem, and onPrepareDialog copies it into the speak dialog.
     */
    public void speakMail(long itemid) {
        tempiitem = itemid;
        showDialog(10);
    }

    protected void updateAdapter() {

    }

    /**
     * Reloads the stored settings before changing push and saving, so the saved row reflects the
     * database rather than an older copy. The listener is started or stopped in finally even if
     * the save fails, then the icon is updated.
     */
    protected void updatePush(boolean bEnable) {
        SQLiteDatabase db = BaseServiceProvider
                .getDatabase(this, false);

        try {
            mAccountParams.reload(db);
            mAccountParams.enablePush(bEnable);
            mAccountParams.save(db, "");
        } catch (Exception e) {

        } finally {
            if (bEnable) {
                ActiveSyncListenerSvc.startPush(this, false);
            } else {
                ActiveSyncListenerSvc.stopPush(this);
            }
        }

        updatePushStatus();
    }
}
