/*
 * Shows a calendar screen in agenda, day, week or month mode over a static start date, building
 * the matching view from events read from the app database. onResume takes the zoom, start date
 * and mode from the launching intent or the account's last-used mode. It installs a status-bar
 * updater whose completion callback either redraws or fetches again, then calls updateView.
 * updateView moves mStartDate back to the first shown day for week and month, rebuilds headers and
 * views through viewDayInitialize, can ask refreshEvents to sync, and saves the mode to the
 * account. Recurrence expansion and agenda loading run on background threads under mLockAgenda and
 * post back through Handlers; navigation, menus, keys, taps and tilt change mMode, mStartDate,
 * nDays and nCurrDay and then call updateView.
 */
package com.fennolix.nitroid.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.DlgMeetingResponse;
import com.fennolix.nitroid.LocalizedDatePicker;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.EventAgendaList;
import com.fennolix.nitroid.helpers.Jerker;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.widgets.CalendarWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class CalendarView extends SliderViewBase implements Jerker.JerkHandler {

    /**
     * Month block shared by all instances; set through setMonthBlockView and given the current
     * date range and mode on every viewDayInitialize call.
     */
    protected static MonthBlock mMonthBlock = null;
    /**
     * Held by the recurrence-expansion thread and the agenda-loading thread while they read or
     * write the database, so the two never run at the same time.
     */
    protected static ReentrantLock mLockAgenda = new ReentrantLock();
    /**
     * Number of days of agenda items asked from getAgendaListItems on each agenda reload.
     */
    protected static int MAX_AGENDA_DAYS = 30;
    /**
     * First visible agenda row, kept by the scroll listener and restored by AgendaRunnable after
     * each reload; paging and entering agenda mode reset it to 0.
     */
    static int mCurrentFirstVisibleItem = 0;
    /**
     * Start of the shown range, static so it outlives this activity instance; in week and month
     * mode updateView moves it back to the first grid day, and nCurrDay holds the distance to the
     * chosen day.
     */
    protected static Date mStartDate = new Date();
    /**
     * Width used to size the weekday header columns; -1 means unknown, and updateHeaders then
     * falls back to the display width.
     */
    protected static int mViewWidth = -1;
    /**
     * Set when a refresh was wanted while the sync thread was already busy, so the completion
     * callback built in onResume runs refreshEvents again with force instead of only redrawing.
     */
    protected static boolean mbForceRefresh = false;
    Jerker mJerker=null;
    /**
     * Non-null while a recurrence-expansion thread is running; that thread clears it in its
     * finally block.
     */
    static Thread mRecurrenceThread = null;
    /**
     * Raw x of the last ACTION_DOWN on the agenda list, used to tell a sideways swipe from a tap;
     * reset to -1 on ACTION_UP.
     */
    protected static int lastx = -1;
    /**
     * Width in pixels of the hour header column at 100% zoom.
     */
    private static final int HEADER_WD = 20;
    /**
     * HEADER_WD scaled by the zoom factor in onResume, e.g. 150% zoom gives 30 pixels; used as
     * header padding and as the tap offset in week mode.
     */
    private int zoomedHdrWidth = HEADER_WD;
    RuntimeSettings mRuntime = null;
    protected VIEW_MODE mMode = VIEW_MODE.Day;
    /**
     * Days covered by the current view: 1 for day and agenda, the configured weekday count for
     * week, 42 (six rows of seven) for month.
     */
    protected int nDays = 1;
    /**
     * Days from mStartDate to the day the user is on, counted while updateView steps mStartDate
     * back; normalize folds it back into mStartDate.
     */
    protected int nCurrDay = 0;
    EventAgendaList mEventList = null;
    /**
     * Cleared once a touch on the agenda list moves 20 or more pixels sideways, so the following
     * item click is ignored and the move is treated as a swipe.
     */
    protected boolean bOKToClick = true;
    /**
     * Created on the UI thread, so runnables posted to it from the agenda thread run on the UI
     * thread.
     */
    Handler uiAgendaThreadCallback = new Handler();

    // for date selector
    private DatePickerDialog.OnDateSetListener mGotoDateSetListener = new DatePickerDialog.OnDateSetListener() {

        // Writes the picked day, month and year into mStartDate, keeping its time of day;
        // Date.setYear takes years since 1900, so the year is reduced by 1900. The offset is
        // cleared and the view is redrawn with a refresh.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mStartDate.setDate(dayOfMonth);
            mStartDate.setMonth(monthOfYear);
            mStartDate.setYear(year - 1900);
            nCurrDay = 0;            
            normalize();
            updateView(true);
        }
    };

    /**
     * Ordinals of these values are stored in the account's LastOpenCalendarView and read from the
     * intent's mode extra, so changing their order changes which saved mode opens; None has no
     * case in any switch here.
     */
    public static enum VIEW_MODE {

        Agenda,
        Day,
        Week,
        Month,
        None
    };

    public void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu,
            View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // In agenda mode the long-pressed view is a list row, so the adapter position picks the
        // event or task; other modes leave the menu to the base class. Any exception is dropped
        // and the menu stays as built.
        try {
            if (mMode != VIEW_MODE.Agenda) {
                super.onCreateContextMenu(menu, v, menuInfo);
            } else {
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                onContextMenuRequested(menu, acmi.position);

            }
        } catch (Exception e) {
        }

    }

    /**
     * Fills the context menu for the agenda item at pos and records it as mCurrentEvent or
     * mCurrentTask, clearing the other, so later menu handlers act on it. Lite licenses get no
     * items; each item id is the same resource as its title.
     */
    protected void onContextMenuRequested(Menu mnu, int pos) {
        if (!LicenseHelpers.IsLite()) {
            if (mEventList != null) {

                Object obj = mEventList.getItem(pos);
                // Compares exact classes, so only items whose runtime class is Event or Task get a
                // menu.
                if (obj.getClass().equals(Event.class)) {

                    mCurrentTask = null;
                    mCurrentEvent = (Event) obj;

                    mnu.add(0, R.string.cmenu_event_add, 1, R.string.cmenu_event_add);
                    mnu.add(0, R.string.cmenu_event_edit, 2, R.string.cmenu_event_edit);
                    mnu.add(0, R.string.make_a_copy, 2, R.string.make_a_copy);
                    // The provider for the fixed account name decides whether the categorize item
                    // is offered.
                    BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
                    // Series editing is offered for a recurring event and for an occurrence that
                    // has a recurrence parent.
                    if (mCurrentEvent.IsRecurrence
                            || mCurrentEvent.RecurrenceParent != null) {
                        mnu.add(0, R.string.cmenu_event_edit_series, 2, R.string.cmenu_event_edit_series);
                    }
                    if (bsp.supportsCategories()) {
                        mnu.add(0, R.string.cmenu_event_categorize, 3, R.string.cmenu_event_categorize);
                    }
                    mnu.add(0, R.string.cmenu_event_delete, 4, R.string.cmenu_event_delete);
                    // Responding to a meeting is offered only when the user is not the organizer.
                    if (!mCurrentEvent.IsOrganizer)
                        mnu.add(0, R.string.cmenu_event_respond, 5, R.string.cmenu_event_respond);

                } else if (obj.getClass().equals(Task.class)) {

                    mCurrentEvent = null;
                    mCurrentTask = (Task) obj;

                    mnu.add(0, R.string.cmenu_task_open, 1, R.string.cmenu_task_open);
                    mnu.add(0, R.string.cmenu_task_edit, 2, R.string.cmenu_task_edit);
                    mnu.add(0, R.string.cmenu_task_delete, 3, R.string.cmenu_task_delete);
                    // The fourth task item toggles: mark complete for open tasks, mark incomplete
                    // for completed ones.
                    if (!mCurrentTask.IsComplete)
                        mnu.add(0, R.string.cmenu_task_complete, 4, R.string.cmenu_task_complete);
                    else
                        mnu.add(0, R.string.cmenu_task_incomplete, 4, R.string.cmenu_task_incomplete);
                    
                    BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
                    if (bsp.supportsCategories()) {
                        mnu.add(0, R.string.cmenu_task_categorize, 5, R.string.cmenu_task_categorize);
                    }
                }

            }
        }
    }

    @Override
    public void onResume() {

        // Every resume rebuilds the views, so the cached flip views are dropped first.
        super.onResume();

        /// reset

        mFlipView = null;
        mAllDayFlipView = null;

        // get runtime
        mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);

        // Zoom comes as a percent; a factor below 0.5, which includes an unset 0, falls back to
        // 1.0. Example: 150 gives 1.5 and a header width of 30.
        double factor = mRuntime.CalendarZoomPercent / 100.0;

        // can't be 0
        if (factor < 0.5) {
            factor = 1.0;
        }


        // The cast truncates, e.g. 125% gives 25 and 133% gives 26.
        zoomedHdrWidth = (int) (HEADER_WD * factor);

        // initialize
        if (mStartDate == null) {
            // mStartDate can be null only if an earlier resume failed to parse an intent date.
            mStartDate = StoopidHelpers.getTodayDateOnly();
        }

        // get date from intent
        Intent intent = getIntent();
        if (intent != null) {

            // Extras from the launcher or widget: jump to today, a view width, or a specific date.
            boolean btoday = intent.getBooleanExtra("windroid.extra.SHOW_TODAY", false);
            int newwd = intent.getIntExtra("windroid.extra.VIEW_WIDTH", -1);
            // A positive width from the intent always wins; otherwise it is stored only while no
            // width is known, so -1 can be kept.
            if (newwd > 0 || mViewWidth < 0)
                mViewWidth = newwd;
            // The date extras are removed after use so a later resume with the same intent does
            // not jump back to that date.
            if (btoday) {
                mStartDate = StoopidHelpers.getTodayDateOnly();
                intent.removeExtra("windroid.extra.SHOW_TODAY");
            } else {
                long iidate = intent.getLongExtra("windroid.extra.SHOW_DATE", -1);
                if (iidate != -1) {
                    try {
                        // Uses the morning time of the given milliseconds; on any failure
                        // mStartDate is set to null and replaced with today below.
                        mStartDate = new Date(StoopidHelpers.getMorningTime(iidate));
                        intent.removeExtra("windroid.extra.SHOW_DATE");
                    } catch (Exception ee) {
                        mStartDate = null;
                    }
                }
            }
            // Mode comes from the intent, else from the account's last open view, else Day; the
            // value must be a valid ordinal of VIEW_MODE for values() to index.
            int iMode = intent.getIntExtra("windroid.extra.CALENDAR_MODE", -1);

            AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
            if (ap != null && iMode == -1) {
                iMode = ap.LastOpenCalendarView;
            }

            if (iMode == -1) {
                iMode = VIEW_MODE.Day.ordinal();
            }

            mMode = VIEW_MODE.values()[iMode];
            // Sets a first day count for the mode; updateView later replaces the week count with
            // the configured weekday count.
            switch (mMode) {
                case Agenda:
                    nDays = 1;
                    break;
                case Day:
                    nDays = 1;
                    break;
                case Week:
                    nDays = 7;
                    break;
                case Month:
                    nDays = 42;
                    break;
            }
        }

        // just in case
        if (mStartDate == null) {
            // Covers a missing intent and a failed date parse.
            mStartDate = StoopidHelpers.getTodayDateOnly();
        }


        TextView tvLine1 = (TextView) findViewById(R.id.txtStatus1);

        // Runs when the background sync finishes. If the sync covered exactly the current start
        // date and day count and no forced refresh is pending, it only redraws from the database;
        // otherwise it calls refreshEvents, which may start another sync.
        Runnable CompletionThread =
                new Runnable() {

                    public void run() {

                        try {
                            showStatusPane(false);
                            if (StartupReceiver.getCalendarRefreshDate().equals(mStartDate)
                                    && StartupReceiver.getCalendarRefreshDays() == nDays
                                    && !mbForceRefresh) {
                                normalize();
                                updateView(false);
                            } else {
                                refreshEvents(mbForceRefresh);
                            }
                        } catch (Exception ee) {
                        }
                    }
                };



        try {
            
            // The status pane is shown only while a sync thread is running.
            if (StartupReceiver.isThreadRunning()) {
                showStatusPane(true);
            }
            
            // StatusBar updater
            mSBUpdater = new StatusBarUpdater(tvLine1,
                            null,
                            CompletionThread,
                            CompletionThread);
            
            // Registers the updater so a running sync reports its status and completion to this
            // screen.
            StartupReceiver.setUIUpdater(mSBUpdater);
            
            if (!StartupReceiver.isThreadRunning()){
                showStatusPane(false);
            }
            
            // Draws with refresh and scrolling; refreshEvents may start a sync whose completion
            // calls the callback above.
            updateView(true, true);
            // Brings the home-screen calendar widget in line with the data.
            CalendarWidgetProvider.forceUpdate(MainApp.Instance);

            // Tilt scrolling is registered on every resume because onPause and onStop unregister
            // it.
            initJerker();

            setupNavButtons();
            
        } catch (Exception e) {
            CallLogger.Log("Exception resuming calendar view", e);
        }

    }

    /**
     * Checks the radio button that matches mMode; missing buttons are skipped. The listeners set
     * in setupNavButtons ignore a check for the mode already active, so this does not switch views
     * again.
     */
    private void updateNavButtons() {

        switch (mMode) {
            case Agenda: {
                // get agenda rb
                RadioButton rbtnAgenda = (RadioButton) findViewById(R.id.rbtn_Agenda);
                if (rbtnAgenda != null) {
                    rbtnAgenda.setChecked(true);
                }
                break;
            }
            case Day: {
                // get day rb
                RadioButton rbtnDay = (RadioButton) findViewById(R.id.rbtn_Day);
                if (rbtnDay != null) {
                    rbtnDay.setChecked(true);
                }
                break;
            }
            case Week: {
                // get week rb
                RadioButton rbtnWeek = (RadioButton) findViewById(R.id.rbtn_Week);
                if (rbtnWeek != null) {
                    rbtnWeek.setChecked(true);
                }
                break;
            }
            case Month: {
                // get month rb
                RadioButton rbtnMonth = (RadioButton) findViewById(R.id.rbtn_Month);
                if (rbtnMonth != null) {
                    rbtnMonth.setChecked(true);
                }
                break;
            }
        }
    }

    /**
     * Wires each mode radio button to its view method, acting only when the button becomes checked
     * and the mode differs, which stops the loop with updateNavButtons. Any exception leaves the
     * remaining buttons unwired.
     */
    private void setupNavButtons() {
        try {

            RadioButton rbtnDay = (RadioButton) findViewById(R.id.rbtn_Day);
            if (rbtnDay != null) {
                rbtnDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton arg0, boolean bChecked) {
                        if (bChecked && mMode != VIEW_MODE.Day) {
                            viewDay();
                        }
                    }
                });
            }

            RadioButton rbtnWeek = (RadioButton) findViewById(R.id.rbtn_Week);
            if (rbtnWeek != null) {
                rbtnWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton arg0, boolean bChecked) {
                        if (bChecked && mMode != VIEW_MODE.Week) {
                            viewWeek();
                        }
                    }
                });
            }
            RadioButton rbtnMonth = (RadioButton) findViewById(R.id.rbtn_Month);
            if (rbtnMonth != null) {
                rbtnMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton arg0, boolean bChecked) {
                        if (bChecked && mMode != VIEW_MODE.Month) {
                            viewMonth();
                        }
                    }
                });
            }


            RadioButton rbtnAgenda = (RadioButton) findViewById(R.id.rbtn_Agenda);
            if (rbtnAgenda != null) {
                rbtnAgenda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton arg0, boolean bChecked) {
                        if (bChecked && mMode != VIEW_MODE.Agenda) {
                            viewAgenda();
                        }
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Expands recurring events on a low-priority thread up to the end of the shown range, showing
     * a processing status before the expansion and redrawing after it through a Handler.
     */
    private void performRecurrenceRefresh() {

        Runnable ShowMessagePane = new Runnable() {

            public void run() {
                try {

                    showStatusPane(true);
                    StatusBarUpdater.setStatus(getString(R.string.processing_), null);
                } catch (Exception e) {
                }
            }
        };

        Runnable HideMessagePane = new Runnable() {

            public void run() {
                try {

                    showStatusPane(false);
                    normalize();
                    updateView(false);
                } catch (Exception e) {
                    CallLogger.Log("Exception after recurrence refresh");
                }
            }
        };

        // Created on the calling UI thread, so both panes' runnables run there.
        final Handler mRecurrenceHandler = new Handler();
        mRecurrenceThread = new Thread() {

            public void run() {
                try {
                    processExpansions(mStartDate, nDays);
                } catch (Exception e) {
                } finally {
                    // Cleared whether the expansion finished or threw.
                    mRecurrenceThread = null;
                }
            }

            // Synchronized on the thread object and also holds mLockAgenda so agenda loading waits
            // until the expansion is done.
            private synchronized void processExpansions(Date stDate, int nCount) {
                try {
                    synchronized (mLockAgenda) {

                        // initialize
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(stDate);
                        // The end date is the start plus nCount days, e.g. a month grid of 42 days
                        // expands up to six weeks after the grid start.
                        cal.add(Calendar.DAY_OF_MONTH, nCount);

                        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                        // step 1 - get all recurring events
                        ArrayList<Event> expandthese = Event.getUnexpandedEvents(db, cal.getTime());

                        // step 1 - check on whether the loop
                        // should go on
                        if (expandthese == null || expandthese.size() == 0) {
                            // With nothing to expand no status is shown and no redraw is posted;
                            // the finally block still cleans up the databases.
                            return;
                        }

                        // step 3 - call refresh 
                        mRecurrenceHandler.post(ShowMessagePane);

                        Event.expandEventsToDate(db,
                                expandthese,
                                cal.getTime());

                        // Posted only when expandEventsToDate returned without throwing; otherwise
                        // the status pane stays as ShowMessagePane left it.
                        mRecurrenceHandler.post(HideMessagePane);
                    }
                } catch (Exception e) {
                } finally {
                    BaseServiceProvider.cleanupDatabases();
                }

            }
        };

        // Low priority keeps the UI thread responsive during expansion.
        mRecurrenceThread.setPriority(Thread.MIN_PRIORITY);
        mRecurrenceThread.start();
    }

    protected void updateView(boolean bRefresh) {
        updateView(bRefresh, false);
    }

    /**
     * Moves mStartDate to the first shown day for the mode, rebuilds the views, optionally starts
     * a refresh, syncs the radio buttons and saves the mode to the account. bScroll is passed on
     * to viewDayInitialize.
     */
    protected void updateView(boolean bRefresh, boolean bScroll) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);
        // nCurrDay restarts at 0 and counts each day mStartDate is stepped back, so mStartDate
        // plus nCurrDay stays on the chosen day.
        nCurrDay = 0;
        boolean bskip = true;
        // setup menu
        try {
            // The agenda list loses its context menu here and the pane gains it; AgendaRunnable
            // reverses this in agenda mode.
            unregisterForContextMenu(findViewById(R.id.lstAppointments));
        } catch (Exception e) {
        }
        registerForContextMenu(mflipperPane);

        // get proper dates
        switch (mMode) {

            case Agenda:
            case Day:
                nDays = 1;
                viewDayInitialize(bScroll);
                break;
            case Week: {
                nDays = mRuntime.getNumWeekDays();
                // FirstDay is zero-based while DAY_OF_WEEK numbers Sunday as 1, hence the +1; e.g.
                // FirstDay 1 gives Monday. A Wednesday start with a Sunday week steps back 3 days
                // and leaves nCurrDay at 3.
                int nFirstDOW = (mRuntime.CustomWeekDays ? mRuntime.FirstDay + 1 : Calendar.SUNDAY);
                while (cal.get(Calendar.DAY_OF_WEEK) != nFirstDOW) {
                    cal.add(Calendar.DATE, -1);
                    nCurrDay++;
                }
                mStartDate = cal.getTime();
                viewDayInitialize(bScroll);
                break;
            }
            case Month:
                nDays = 42;
                // bskip is always true, so month mode always steps back.
                if (bskip) {
                    // Steps back to the 1st, then back to the first weekday, so the grid can start
                    // in the previous month. Example: the 15th of a month whose 1st is a Thursday,
                    // with Sunday first, steps back 14 then 4 days, giving nCurrDay 18.
                    while (cal.get(Calendar.DATE) > 1) {
                        cal.add(Calendar.DATE, -1);
                        nCurrDay++;
                    }
                    int nFirstDOW = (mRuntime.CustomWeekDays ? mRuntime.FirstDay + 1 : Calendar.SUNDAY);
                    while (cal.get(Calendar.DAY_OF_WEEK) != nFirstDOW) {
                        cal.add(Calendar.DATE, -1);
                        nCurrDay++;
                    }
                }
                mStartDate = cal.getTime();
                viewDayInitialize(bScroll);
                break;
        }

        // perform refresh
        if (bRefresh) {
            // Uses the pending force flag, so a refresh wanted during an earlier sync is carried
            // out now.
            refreshEvents(mbForceRefresh);
        }

        updateNavButtons();

        AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
        // Writes the account only when the stored mode differs; save errors are dropped.
        if (ap != null && ap.LastOpenCalendarView != mMode.ordinal()) {
            ap.LastOpenCalendarView = mMode.ordinal();
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
            try {
                String error = "";
                ap.save(db, error);
            } catch (Exception e) {
            } finally {
            }
        }
    }

    protected void refreshEvents(boolean bForce) {
        refreshEvents(mStartDate, nDays, bForce);
    }

    /**
     * Providers that need no calendar refresh only get local recurrence expansion. Otherwise the
     * range's non-recurring appointments are counted and zero means a sync is needed. If a sync is
     * already running, the need is kept in mbForceRefresh for the completion callback; if not, a
     * sync is started for this exact date and count, which the callback compares against. A null
     * provider does nothing.
     */
    private void refreshEvents(Date startDate,
            int pd,
            boolean bForce) {
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");

        if (bsp != null) {
            if (!bsp.requiresCalendarRefresh()) {
                performRecurrenceRefresh();
            } else {


                SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
                boolean bRefreshNeeded = false;

                try {
                    // get number of events
                    int count = Event.GetNumAppointmentsForDayNonRecur(db, startDate, (long) pd);
                    // Any appointment in the range counts as data present, so a range with one
                    // stored event is not synced unless forced.
                    bRefreshNeeded = (count < 1);
                } finally {
                }

                // start refreshing, if needed
                if (StartupReceiver.isThreadRunning()) {

                    if (mSBUpdater != null) {
                        StartupReceiver.setUIUpdater(mSBUpdater);
                        mSBUpdater.setStatusValues(getString(R.string.waiting_for_current_refresh_), null);
                    }

                    // The running sync's completion callback reads this flag and calls
                    // refreshEvents again.
                    mbForceRefresh = bForce || bRefreshNeeded;
                } else {
                    if (bRefreshNeeded || bForce) {
                        showStatusPane(true);
                        StartupReceiver.setCalendarRefreshDate(startDate, pd);
                        StartupReceiver.startRefreshing(this, mSBUpdater, false, false, true);
                    }
                    mbForceRefresh = false;
                }

            }
        }
    }

    /**
     * Asks for confirmation, then has the provider reset its calendar and calls refreshEvents;
     * doRefresh reaches this only for providers that need no calendar refresh, so refreshEvents
     * then takes the recurrence branch.
     */
    private void fullRefreshCalendar() {

        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle(R.string.confirm_);
        bldr.setMessage(R.string.with_this_account_a_calendar_refresh_will_first_remove_all_calendar_entries_and_then_ensure_that_when_the_next_update_happens_the_entire_calendar_is_refreshed_are_you_sure_you_want_to_do_this_);
        final CalendarView calendarView = this;
        bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // if exchange, force refresh
                BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(calendarView, "Exchange Mail");

                bsp.FullCalendarRefresh();

                refreshEvents(false);
            }
        });
        bldr.setNegativeButton(R.string.no, null);
        bldr.show();

    }

    /**
     * Loads events from the morning of mStartDate for nDays, none in agenda mode, updates the
     * month block and headers, then builds the view for the mode. The month block's exceptions are
     * dropped so they do not stop the redraw.
     */
    private void viewDayInitialize(boolean bScrollTo) {

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        ArrayList<Event> dayEvents = null;
        try {
            if (mMode != VIEW_MODE.Agenda) {
                dayEvents = Event.getEvents(db, new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())), nDays);
            }
        } finally {
        }

        if (mMonthBlock != null) {
            try {
                mMonthBlock.setCalendarView(this);
                mMonthBlock.setCurrentSelection(mStartDate, nDays, mMode);
            } catch (Exception e) {
            }
        }

        // update headers
        updateHeaders(dayEvents);

        switch (mMode) {

            // agenda mode
            case Agenda: {

                // reset flip the view this way
                mFlipView = null;
                mAllDayFlipView = null;

                // hide/show as appro
                showList(true);

                initializeAgendaView();

                // With the agenda locked, the list always starts today, so the header shows
                // today's date.
                if (lockAgendaViewDates()) {
                    // TODO: Localize this
                    mHeader.setText(DateFormat.format("EEEE, dd MMM, yyyy", new Date()) + " " + getString(R.string._today_));
                } else {
                    mHeader.setText(DateFormat.format("EEEE, dd MMM, yyyy", getOffsetedDate(mStartDate, nCurrDay)));
                }
                break;
            }

            // normal modes, day, wk, month
            case Day:
            case Week: {
                DayView dayView = null;

                // An existing DayView is updated in place and invalidated; a new one is made only
                // when the cached flip view is absent or of another class, and dayView is left
                // null when the old one is reused.
                if (mFlipView != null
                        && mFlipView.getClass().equals(DayView.class)) {
                    ((DayView) mFlipView).update(this,
                            this, mGestureDetector,
                            dayEvents,
                            new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())),
                            nDays,
                            nCurrDay);
                    mFlipView.invalidate();
                } else {

                    // hide/show as appro
                    showList(false);

                    dayView = new DayView(this, this, mGestureDetector,
                            dayEvents,
                            new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())),
                            nDays,
                            nCurrDay,
                            null);
                    mFlipView = dayView;
                }

                boolean bReverse = false;

                // Only day mode asks whether the day has spanning events; the answer goes to
                // initializeView as bReverse.
                if (mMode == VIEW_MODE.Day) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mStartDate);
                    bReverse = Event.hasSpanningEventsOn(cal, dayEvents);
                }

                // The all-day block is rebuilt on each call with the same range as the day view.
                AllDayBlock alldayBlock = new AllDayBlock(this, this, mGestureDetector,
                        dayEvents,
                        new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())),
                        nDays,
                        nCurrDay);

                mAllDayFlipView = alldayBlock;

                initializeView(DateFormat.format("EEEE, dd MMM, yyyy", getOffsetedDate(mStartDate, nCurrDay)).toString(), dayView, alldayBlock, bScrollTo, bReverse);

                break;
            }
            case Month: {
                // no place for allday events in month view
                // setting to null will result in not viewing them
                mAllDayFlipView = null;

                // hide/show as appro
                showList(false);

                ScrollView sv = (ScrollView) findViewById(R.id.viewScroll);

                // The month view is rebuilt on each call and is given the scroll view it draws in.
                MonthView monthview = new MonthView(this, this, mGestureDetector,
                        dayEvents,
                        new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())),
                        nDays,
                        nCurrDay,
                        sv);

                mFlipView = monthview;

                // Titled with the chosen day, mStartDate plus nCurrDay, which lies in the intended
                // month even when the grid starts in the previous one.
                initializeView(DateFormat.format("MMM yyyy", getOffsetedDate(mStartDate, nCurrDay)).toString(),
                        monthview,
                        null,
                        bScrollTo,
                        false);

                break;
            }
        }
    }

    /**
     * Agenda list and scroll view are shown one at a time.
     */
    private void showList(boolean bshow) {
        ScrollView scr = (ScrollView) findViewById(R.id.viewScroll);
        mAgendaLayoutView.setVisibility(bshow ? View.VISIBLE : View.GONE);
        scr.setVisibility(!bshow ? View.VISIBLE : View.GONE);
    }

    /**
     * Touch and click listeners are removed until the reload posts AgendaRunnable, which installs
     * them again, so rows are not clicked against a stale adapter.
     */
    private void initializeAgendaView() {
        ListView lst = (ListView) findViewById(R.id.lstAppointments);
        lst.setOnTouchListener(null);
        lst.setOnItemClickListener(null);

        updateAgendaList();
    }

    /**
     * Installs the agenda list handlers. A touch listener feeds ACTION_DOWN to both the list and
     * the gesture detector; later events that moved 20 or more pixels sideways go to the detector
     * and disable the click, and smaller moves go to the list. With the agenda locked no touch
     * listener is set, so swipes do not page.
     */
    protected void setAgendaViewHandlers() {
        // set up handlers
        try {
            final ListView lst = (ListView) findViewById(R.id.lstAppointments);
            if (!lockAgendaView()) {
                lst.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v,
                            MotionEvent event) {

                        try {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                bOKToClick = true;
                                lastx = (int) event.getRawX();
                                lst.onTouchEvent(event);
                                if (mGestureDetector != null) {
                                    return mGestureDetector.onTouchEvent(event);
                                } else {
                                    return onTouchEvent(event);
                                }
                            } else {
                                if (Math.abs((int) event.getRawX() - lastx) >= 20) {
                                    bOKToClick = false;

                                    if (mGestureDetector != null) {
                                        return mGestureDetector.onTouchEvent(event);
                                    } else {
                                        return onTouchEvent(event);
                                    }
                                } else {
                                    return lst.onTouchEvent(event);
                                }
                            }
                        } catch (Exception e) {
                            // An exception still reports the event as consumed.
                            return true;
                        } finally {
                            // Runs after the return value is computed, so every ACTION_UP clears
                            // the swipe start.
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                lastx = -1;
                            }
                        }
                    }
                });
            } else {
                lst.setOnTouchListener(null);
            }

            // Both callbacks record the first visible row so the next reload restores the scroll
            // position.
            lst.setOnScrollListener(new AbsListView.OnScrollListener() {

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    ListView lst = (ListView) findViewById(R.id.lstAppointments);
                    mCurrentFirstVisibleItem = lst.getFirstVisiblePosition();
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    ListView lst = (ListView) findViewById(R.id.lstAppointments);
                    mCurrentFirstVisibleItem = lst.getFirstVisiblePosition();
                }
            });

            final CalendarView calendarView = this;
            AdapterView.OnItemClickListener clicklistener =
                    new AdapterView.OnItemClickListener() {

                        public void onItemClick(AdapterView<?> parent,
                                View view,
                                int pos,
                                long itemid) {
                            try {
                                // A swipe over the row clears bOKToClick, so the click that ends
                                // it opens nothing.
                                if (bOKToClick) {
                                    Object evtortask = mEventList.getItem(pos);
                                    if (evtortask != null
                                            && evtortask.getClass().equals(Event.class)) {
                                        Event evt = (Event) evtortask;
                                        startEventView((Activity) calendarView, evt._id);
                                    }
                                    if (evtortask != null
                                            && evtortask.getClass().equals(Task.class)) {
                                        Task tsk = (Task) evtortask;
                                        startTaskView((Activity) calendarView, tsk._id);
                                    }
                                }
                            } catch (Exception ee) {
                            }
                        }
                    };

            lst.setOnItemClickListener(clicklistener);

        } catch (Exception e) {
        }
    }

    /**
     * Opens the task screen for the given id through an implicit intent action.
     */
    public static void startTaskView(Activity thisAct, long id) {

        Intent data = new Intent();
        data.putExtra("windroid.extra.ITEM_ID", id);
        data.setAction("windroid.SHOW_TASK");
        thisAct.startActivity(data);
    }

    /**
     * Loads agenda items on a background thread holding mLockAgenda, so it waits for any
     * recurrence expansion. It starts today when the agenda is locked, else at mStartDate, and
     * posts the result to the UI thread through AgendaRunnable.
     */
    protected void updateAgendaList() {


        AgendaRunnable ar = new AgendaRunnable(this);

        Thread thrd = new Thread() {

            public void run() {
                synchronized (mLockAgenda) {
                    try {
                        Date startDate = StoopidHelpers.getTodayDateOnly();
                        if (!lockAgendaViewDates()) {
                            startDate = mStartDate;
                        }

                        // get list of nAgenda items back
                        ArrayList<Object> agendaEvents = StoopidHelpers.getAgendaListItems(
                                startDate,
                                mStartDate,
                                MAX_AGENDA_DAYS);

                        ar.setAgendaItems(agendaEvents);
                        // The runnable is posted from inside the lock; it runs later on the UI
                        // thread.
                        uiAgendaThreadCallback.post(ar);

                    } finally {
                        BaseServiceProvider.cleanupDatabases();
                    }
                }

            }
        };

        thrd.setPriority(Thread.MAX_PRIORITY);
        thrd.start();
    }

    /**
     * Both lock checks read the same runtime flag, so date locking and swipe locking change
     * together.
     */
    protected boolean lockAgendaViewDates() {
        return mRuntime.LockAgendaView;
    }

    protected boolean lockAgendaView() {
        return mRuntime.LockAgendaView;
    }

    /**
     * Splits minutes into hours and the remainder and appends singular or plural labels; e.g. 125
     * gives 2 hrs and 5 mins, 60 gives 1 hr only, and 0 leaves only the label.
     */
    protected CharSequence formatDuration(int minutes) {
        int hours = (int) (minutes / 60);
        int minutesLeft = minutes - hours * 60;

        String sdur = getString(R.string.duration_);
        if (hours == 1) {
            sdur += getString(R.string._1_hr_);
        } else if (hours > 1) {
            sdur += (hours + getString(R.string._hrs_));
        }

        if (minutesLeft == 1) {
            sdur += getString(R.string._1_min_);
        } else if (minutesLeft > 1) {
            sdur += (minutesLeft + getString(R.string._mins_));
        }

        return sdur;
    }

    /**
     * Returns a new Date offset by currDay days, letting Calendar roll months and years, e.g. 30
     * January plus 3 gives 2 February; the input is not changed.
     */
    public static Date getOffsetedDate(Date startDate, int currDay) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.DAY_OF_MONTH, currDay);
        return cal.getTime();
    }

    /**
     * Rebuilds headers only when the width really changes; no events are passed, so no day is
     * highlighted in this redraw.
     */
    public void resized(int w, int h) {
        if (mViewWidth != w) {
            mViewWidth = w;
            updateHeaders(null);
        }
    }

    /**
     * Lays out the seven weekday header cells for week and month modes and hides the header
     * otherwise. It finds the first weekday on or before mStartDate, then fills one cell per shown
     * day with an equal share of the width.
     */
    private void updateHeaders(ArrayList<Event> dayEvents) {

        TableLayout tl = (TableLayout) findViewById(R.id.weekdayHdr);
        tl.setPadding(zoomedHdrWidth, 0, 0, 0);

        if (mMode == VIEW_MODE.Week || mMode == VIEW_MODE.Month) {
            tl.setVisibility(View.VISIBLE);
        } else {
            tl.setVisibility(View.GONE);
            return;
        }

        TextView[] vws = new TextView[7];
        vws[0] = (TextView) findViewById(R.id.col1);
        vws[1] = (TextView) findViewById(R.id.col2);
        vws[2] = (TextView) findViewById(R.id.col3);
        vws[3] = (TextView) findViewById(R.id.col4);
        vws[4] = (TextView) findViewById(R.id.col5);
        vws[5] = (TextView) findViewById(R.id.col6);
        vws[6] = (TextView) findViewById(R.id.col7);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(mStartDate.getTime());

        if ((mMode == VIEW_MODE.Week && mRuntime.CustomWeekDays)
                || (mMode == VIEW_MODE.Month && mRuntime.CustomWeekDays)) {
            // for each day before first day
            // get first day in calendar date
            while (cal.get(Calendar.DAY_OF_WEEK) != mRuntime.FirstDay + 1) {
                cal.add(Calendar.DATE, -1);
            }
        } else {
            // for each day before first day
            // get first day in calendar date
            while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                cal.add(Calendar.DATE, -1);
            }
        }

        // day loop starts from -1
        cal.add(Calendar.DATE, -1);

        int displayWidth = mViewWidth;

        // A width of 0 or -1 means none known, so the display width is used.
        if (displayWidth <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            displayWidth = dm.widthPixels;
        }

        // Month has no hour column, so its cells start at the left edge.
        int leftOffset = (mMode == VIEW_MODE.Month ? 0 : zoomedHdrWidth);

        TableLayout tv = (TableLayout) findViewById(R.id.weekdayHdr);
        tv.setPadding(leftOffset, 0, 0, 0);

        int nDays = mRuntime.getNumWeekDays();
        // This local nDays is the weekday count, not the field. Example: 480 pixels, 20 offset, 7
        // days gives 65 pixels per cell.
        int wd = (displayWidth - leftOffset) / nDays;

        Calendar now = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            cal.add(Calendar.DATE, 1);
            String fmtstring;

            if (mMode == VIEW_MODE.Week) {
                fmtstring = "E dd";
            } else {
                fmtstring = "E";
            }

            // Cells past the configured weekday count are hidden and given zero width.
            if (i >= nDays) {
                vws[i].setVisibility(View.GONE);
                vws[i].setWidth(0);
            } else {
                vws[i].setVisibility(View.VISIBLE);
                Date dt = new Date(cal.getTimeInMillis());
                String txtDay = DateFormat.format(fmtstring, dt).toString();
                vws[i].setText(txtDay);
                vws[i].setWidth(wd);

                // highlight appos
                if (dayEvents != null) {

                    if (mMode != VIEW_MODE.Month && Event.hasSpanningEventsOn(cal, dayEvents)) {
                        vws[i].setTextColor(Color.WHITE);
                        vws[i].setBackgroundColor(Color.BLUE);
                    }

                    // Today's cell, matched by date, month and year, gets green; other cells get a
                    // transparent background.
                    if (cal.get(Calendar.DATE) == now.get(Calendar.DATE)
                            && cal.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                            && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
                        vws[i].setTextColor(Color.BLACK);
                        vws[i].setBackgroundColor(Color.GREEN);
                    } else {
                        vws[i].setTextColor(Color.BLACK);
                        vws[i].setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        }
    }

    /**
     * Folds a positive nCurrDay into mStartDate and clears it, e.g. a week grid starting Sunday
     * with offset 3 becomes Wednesday. Mode switches call this so the new mode starts from the
     * chosen day, not the old grid start.
     */
    protected void normalize() {
        // normalize the start date in this manner
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);

        // normalize the date
        // for day, add
        if (nCurrDay > 0) {
            cal.add(Calendar.DAY_OF_MONTH, nCurrDay);
        }

        mStartDate = cal.getTime();
        nCurrDay = 0;
    }

    /**
     * Normalizes, then moves one day, week or month forward from the chosen day; updateView then
     * snaps the result back to the new grid start. Calendar clamps month ends, e.g. 31 January
     * plus one month gives the last day of February.
     */
    protected void nextDay() {
        normalize();
        mCurrentFirstVisibleItem = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);
        switch (mMode) {
            case Agenda:
            case Day:
                cal.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Week:
                cal.add(Calendar.WEEK_OF_YEAR, 1);
                break;
            case Month:
                cal.add(Calendar.MONTH, 1);
                break;
        }

        mStartDate = cal.getTime();
        updateView(true, true);
    }

    /**
     * Mirror of nextDay, moving one unit back.
     */
    protected void prevDay() {
        normalize();
        mCurrentFirstVisibleItem = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);
        switch (mMode) {
            case Agenda:
            case Day:
                cal.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case Week:
                cal.add(Calendar.WEEK_OF_YEAR, -1);
                break;
            case Month:
                cal.add(Calendar.MONTH, -1);
                break;
        }
        mStartDate = cal.getTime();
        updateView(true, true);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cal_dayview, menu);

        // Lite licenses cannot create events, so the new-event item is removed.
        if (LicenseHelpers.IsLite()) {
            menu.removeItem(R.id.mnuCalendarNewEvent);
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles its items first; this method reports every selection as handled.
        if (!super.onOptionsItemSelected(item)) {

            Intent data = new Intent();

            if (item.getItemId() == R.id.mnuSearch) {
                doSearch();
            } else if (item.getItemId() == R.id.mnuCalendarOptions) {
                data.setAction("windroid.CALENDAR_OPTIONS");
                startActivity(data);
            } else if (item.getItemId() == R.id.mnuCalendarNewEvent) {
                doAdd();
            } else if (item.getItemId() == R.id.mnuCalendarRefresh) {
                doRefresh();
            } else if (item.getItemId() == R.id.mnuCalendarGoto) {
                doGoto();
            } else if (item.getItemId() == R.id.mnuCalendarToday) {
                doToday();
            } else if (item.getItemId() == R.id.mnuCalendarDay) {
                viewDay();
            } else if (item.getItemId() == R.id.mnuCalendarWeek) {
                viewWeek();
            } else if (item.getItemId() == R.id.mnuCalendarMonth) {
                viewMonth();
            } else if (item.getItemId() == R.id.mnuCalendarAgenda) {
                viewAgenda();
            }
        }
        return true;
    }

    /**
     * Entering agenda mode jumps to today; pressing it again only refreshes and scrolls.
     */
    public void viewAgenda() {
        mCurrentFirstVisibleItem = 0;
        if (mMode == VIEW_MODE.Agenda) {
            updateView(true, true);
        } else {
            mMode = VIEW_MODE.Agenda;
            mStartDate = StoopidHelpers.getTodayDateOnly();
            nCurrDay = 0;
            nDays = 1;
            normalize();
            updateView(true);
        }
    }

    /**
     * Month mode normalizes in both branches so updateView recomputes the grid from the chosen
     * day.
     */
    public void viewMonth() {
        if (mMode == VIEW_MODE.Month) {
            normalize();
            updateView(true, true);
        } else {
            mMode = VIEW_MODE.Month;
            nDays = 42;
            normalize();
            updateView(true);
        }
    }

    public void viewWeek() {

        if (mMode == VIEW_MODE.Week) {
            updateView(true, true);
        } else {
            mMode = VIEW_MODE.Week;
            // The 7 is replaced by the configured weekday count in updateView.
            nDays = 7;
            normalize();
            updateView(true, true);
        }
    }

    public void viewDay() {
        if (mMode == VIEW_MODE.Day) {
            updateView(true, true);
        } else {
            mMode = VIEW_MODE.Day;
            nDays = 1;
            // Clearing nCurrDay after a week view drops the offset before normalize can fold it
            // in, so day view opens on mStartDate.
            nCurrDay = 0;
            normalize();
            updateView(true, true);
        }
    }

    /**
     * After confirmation, restores all dismissed events in the database and redraws without
     * starting a sync; errors are only logged.
     */
    private void restoreEventsAfterConfirm() {
        final CalendarView calendarView = this;
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle(R.string.restore_);
        bldr.setMessage(R.string.are_you_sure_you_want_to_restore_all_dismissed_events_);

        bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                SQLiteDatabase db = BaseServiceProvider.getDatabase(calendarView, false);
                try {
                    try {
                        Event.restoreAll(db);
                        normalize();
                        updateView(false);
                    } catch (Exception ee) {
                        Log.e("WND-DBG", "Exception restoring events:" + ee.getMessage());
                    }
                } finally {
                }
            }
        });
        bldr.setNegativeButton(R.string.no, null);
        bldr.show();
    }

    /**
     * Does nothing until mSBUpdater has been set.
     */
    private void showStatusPane(boolean b) {
        if (mSBUpdater != null) {
            LinearLayout lvpane = (LinearLayout) findViewById(R.id.paneStatus);
            lvpane.setVisibility(b ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Week mode drills into the tapped column when the flip view allows it, and month mode drills
     * into the tapped cell; either way mode becomes Day at mStartDate plus the cell index.
     * mStartDate is the grid start here because updateView moved it there. The tap is never
     * reported as consumed.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // if this is week mode
        if (mMode == VIEW_MODE.Week
                && mFlipView.DrillDownOnNextTap()) {
            // calculate the day of week
            ScrollView sv = (ScrollView) findViewById(R.id.viewScroll);

            int wd = sv.getWidth() - zoomedHdrWidth;
            if (e.getX() > zoomedHdrWidth && e.getX() < sv.getWidth()) {

                // Columns are the integer share of the width after the header. Example: width 500,
                // header 20, 7 days gives 68-pixel columns, and x 300 gives (280/68) = 4, the
                // fifth day.
                int pos = (int) ((e.getX() - zoomedHdrWidth) / (wd / nDays));

                if (pos >= 0 && pos <= nDays) {

                    // The leftover pixels on the right edge can give pos == nDays, which is
                    // clamped to the last day.
                    if (pos == nDays) {
                        pos = nDays - 1;
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mStartDate);

                    cal.add(Calendar.DATE, pos);
                    mStartDate = cal.getTime();
                    nDays = 1;
                    nCurrDay = 0;
                    mMode = VIEW_MODE.Day;
                    refreshAll();
                    updateView(false);
                }
            }
        } else if (mMode == VIEW_MODE.Month) {

            ScrollView sv = (ScrollView) findViewById(R.id.viewScroll);
            int wd = sv.getWidth();
            int ht = sv.getHeight();

            if (e.getX() > 0 && e.getX() < wd) {
                int nWkDays = 7;
                int firstDay = 0;

                if (mRuntime.CustomWeekDays) {
                    nWkDays = mRuntime.getNumWeekDays();
                    firstDay = mRuntime.FirstDay;
                }

                int xpos = (int) (e.getX() / (wd / nWkDays));
                int ypos = (int) (e.getY() / (ht / 6));

                // Rows step by 7 because the 42-day grid has seven columns. Example: a 490 by 600
                // view gives 70 by 100 cells, so a tap at (150, 250) gives column 2, row 2 and pos
                // 16.
                int pos = ypos * 7 + xpos;
                if (pos >= 0 && pos < 42) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(mStartDate);

                    cal.add(Calendar.DATE, pos);
                    mStartDate = cal.getTime();
                    nDays = 1;
                    nCurrDay = 0;
                    mMode = VIEW_MODE.Day;
                    refreshAll();
                    updateView(false);
                }
            }
        }
        return false;
    }

    public void onShowPress(MotionEvent e) {
        // Empty Function
    }

    /**
     * The main view gets the press first; the all-day block is asked only when the main view
     * reports no hit.
     */
    public void onShowPressInternal(MotionEvent e) {
        CallLogger.Log("CalendarView on showpressinternal");
        boolean bHit = false;
        if (mFlipView != null) {
            bHit = mFlipView.onShowPressView(e);

        }

        if (!bHit && mAllDayFlipView != null) {
            mAllDayFlipView.onShowPressView(e);
        }
    }

    /**
     * Opens the event editor at the given time, or when null at the flip view's selected time or
     * now, rounded up to the next whole hour: 10:25 becomes 11:00 and 10:00 stays. Lite licenses
     * open nothing and return false, which doAdd checks.
     */
    public boolean addEvent(Date date) {
        boolean handled = false;

        if (!LicenseHelpers.IsLite()) {
            if (date == null) {
                if (mFlipView != null) {
                    date = mFlipView.getSelectedTime();
                } else {
                    date = new Date();
                }

                if (date != null) {


                    // This changes the Date returned by getSelectedTime in place; milliseconds are
                    // not cleared.
                    date.setSeconds(0);
                    if (date.getMinutes() > 0) {
                        date.setMinutes(0);
                        long org = date.getTime() + (60 * 60 * 1000);
                        date = new Date(org);
                    }
                }
            }
            Intent data = new Intent();
            data.putExtra("windroid.extra.START_TIME", date.getTime());
            data.setAction("windroid.EDIT_EVENT");
            startActivity(data);
            handled = true;

        }
        return handled;
    }
    
    /**
     * Switches to day view at the given date without a refresh, so only stored events appear.
     */
    public void showDay(Date startDate){
        // switch to day mode
        mStartDate = startDate;
        mMode = VIEW_MODE.Day;
        nDays = 1;
        nCurrDay = 0;
        refreshAll();
        updateView(false);
    }
    
    public RefreshableView.VIEW_TYPE getViewType(){
        return RefreshableView.VIEW_TYPE.Calendar;
    }
    
    public void doRefreshView() {
        normalize();
        updateView(false);
    }

    /**
     * Id 5 builds the meeting-response dialog and id 14 a date picker set to the chosen day,
     * mStartDate plus nCurrDay; doGoto shows 14.
     */
    @Override
    public Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        Calendar cal = Calendar.getInstance();

        switch (id) {

            case 5:
                dialog = new DlgMeetingResponse(this);
                break;

            case 14:
                cal.setTime(mStartDate);
                cal.add(Calendar.DAY_OF_MONTH, nCurrDay);
                dialog = new LocalizedDatePicker(this, mGotoDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {

        Calendar cal = Calendar.getInstance();

        switch (id) {
            case 5: {
                DlgMeetingResponse mres = (DlgMeetingResponse) dialog;
                // Dialogs are reused, so the cancelled flag is cleared on each showing; cancel
                // sets it and dismiss then skips the response.
                mres.Cancelled = false;
                mres.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dlg) {
                        ((DlgMeetingResponse) dlg).Cancelled = true;
                    }
                });

                mres.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    public void onDismiss(DialogInterface dlg) {
                        DlgMeetingResponse chooser = (DlgMeetingResponse) dlg;
                        if (!chooser.Cancelled) {
                            // The response applies to mCurrentEvent, set when the context menu was
                            // built.
                            respondAppointment(chooser.mResponse, chooser.ResponseString, chooser.bSendResponse);
                        }
                    }
                });
                break;
            }

            case 14:
                cal.setTime(mStartDate);
                ((DatePickerDialog) dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    /**
     * Tilt listening stops, and the offset is folded in so the static mStartDate keeps the chosen
     * day for the next resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        closeJerker();
        normalize();
    }

    // our magical search functionality
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Only the search key's down event opens search; its up event and all other keys go to the
        // base class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            doSearch();
            handled = true;
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    public void doSearch() {
        Intent data = new Intent();
        // Opens the shared search screen with its mode extra set to 2.
        data.putExtra("windroid.extra.SEARCH_MODE", 2);
        data.setAction("windroid.ANY_SEARCH");
        startActivity(data);
    }

    public Date getStartDate() {
        return mStartDate;
    }

    /**
     * Providers that need no calendar refresh get the confirmation and full reset; others get a
     * forced sync for the shown range.
     */
    public void doRefresh() {
        showStatusPane(true);

        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        if (!bsp.requiresCalendarRefresh()) {
            fullRefreshCalendar();
        } else {
            refreshEvents(mStartDate, nDays, true);
        }
    }

    public void doGoto() {
        showDialog(14);
    }

    public void doToday() {
        mStartDate = StoopidHelpers.getTodayDateOnly();
        nCurrDay = 0;
        normalize();
        updateView(true);
    }

    public void gotoDate(Date dt) {
        mStartDate = dt;
        nCurrDay = 0;
        normalize();
        updateView(true);
    }

    /**
     * Runs only when addEvent returns false. It takes mStartDate's date with the time cut to the
     * hour and adds the current hour plus one; from midnight at 14:40 this gives 15:00 on the
     * shown day.
     */
    public void doAdd() {
        if (!addEvent(null)) {
            // add basic appo
            Calendar now = Calendar.getInstance();

            Calendar cal = Calendar.getInstance();
            cal.setTime(getStartDate());

            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // move to the hour after the current one
            cal.add(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY) + 1);

            Intent data = new Intent();
            data.putExtra("windroid.extra.START_TIME", cal.getTimeInMillis());
            data.setAction("windroid.EDIT_EVENT");
            startActivity(data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Letter shortcuts switch modes, add an event, open the date picker or jump to today;
        // every key is also passed on to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_A:
                viewAgenda();
                break;
            case KeyEvent.KEYCODE_D:
                viewDay();
                break;
            case KeyEvent.KEYCODE_W:
                viewWeek();
                break;
            case KeyEvent.KEYCODE_M:
                viewMonth();
                break;
            case KeyEvent.KEYCODE_C:
                doAdd();
                break;
            case KeyEvent.KEYCODE_G:
                doGoto();
                break;
            case KeyEvent.KEYCODE_T:
                doToday();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Acts on the event picked through the context menu; bSendResponse is not passed on.
     */
    protected void respondAppointment(int mResponse, String responseString, boolean bSendResponse) {
        if (mCurrentEvent != null) {
            deleteOrRespondEvent(mCurrentEvent, mResponse, responseString);
        }
    }

    public static void setMonthBlockView(MonthBlock b) {
        mMonthBlock = b;
    }

    /**
     * Pages only a DayView, and only for tilts stronger than 10; positive values page down and
     * negative ones page up by the zoomed row height.
     */
    public void onJerkUp(int accel) {

        try {
            DayView dv = null;
            if (mFlipView != null
                    && mFlipView.getClass().equals(DayView.class)) {
                dv = (DayView) mFlipView;
            }

            if (Math.abs(accel) > 10 && dv != null) {
                if (accel > 0) {
                    pageDown(dv.zoomedRowHeight);
                } else {
                    pageUp(dv.zoomedRowHeight);
                }
            }
        } catch (Exception e) {
        }
    }

    public void onJerkRoll(int accel) {
    }

    /**
     * Drops any earlier registration before making a new one, so resumes do not stack listeners;
     * nothing is registered when the account has tilt scrolling off.
     */
    private void initJerker() {

        if (mJerker != null) {
            mJerker.unRegister();
        }
        mJerker = null;

        if (mAccountParams.tiltToScroll()) {
            mJerker = new Jerker();
            mJerker.register(this);
        }
    }

    private void closeJerker() {
        if (mJerker != null) {
            mJerker.unRegister();
        }
        mJerker = null;
    }

    public Context getContext() {
        return this;
    }

    @Override
    public void onStop() {
        super.onStop();
        closeJerker();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        closeJerker();
    }

    /**
     * Posted to the UI thread after each agenda load. When the activity is not finishing it
     * installs the list handlers, sets a new adapter over the loaded items, restores the saved
     * scroll row and moves context-menu registration from the flip pane to the list.
     */
    class AgendaRunnable implements Runnable {

        ArrayList<Object> mAgendaItems = null;
        Activity myContext = null;

        public AgendaRunnable(Activity ctx) {
            myContext = ctx;
        }

        public void setAgendaItems(ArrayList<Object> items) {
            mAgendaItems = items;
        }

        public void run() {
            try {
                // Skipped while the activity finishes, since the load can end after the screen is
                // closing.
                if (!isFinishing()) {
                    setAgendaViewHandlers();
                    ListView lst = (ListView) findViewById(R.id.lstAppointments);
                    mEventList = new EventAgendaList(myContext, R.layout.day_event_row,
                            R.id.txtSubject, mAgendaItems);

                    lst.setAdapter(mEventList);


                    try {
                        lst.setSelectionFromTop(mCurrentFirstVisibleItem, 0);
                    } catch (Exception ee) {
                    }

                    try {
                        unregisterForContextMenu(mflipperPane);
                    } catch (Exception ee) {
                    }

                    registerForContextMenu(lst);
                }
            } catch (Exception e) {
            } finally {
            }
        }
    }
}
