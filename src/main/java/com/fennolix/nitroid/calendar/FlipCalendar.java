/*
 * An Android activity that shows the calendar in day, week, month or agenda mode, using a paged
 * day view, an agenda list and an optional month navigation pager. onResume takes the date and
 * mode from the launching intent, or else the account's last used mode. It hooks up status updates
 * and calls updateView, which moves mStartDate to the start of the window and rebuilds the pager
 * through viewDayInitialize. Page swipes, day taps, keys and radio buttons change mStartDate or
 * mMode and redraw. Each move starts either recurrence expansion on a low-priority thread,
 * serialized by a static lock, or a server refresh through StartupReceiver when the account's
 * provider needs one. Context menus store mCurrentEvent or mCurrentTask, and onContextItemSelected
 * and the dialogs act on that item, while static fields carry nav state, the last shown day and a
 * deferred forced refresh across instances.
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
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.DlgMeetingResponse;
import com.fennolix.nitroid.DrawerHolderView;
import com.fennolix.nitroid.LocalizedDatePicker;
import com.fennolix.nitroid.ShowTask;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.calendar.CalendarView.VIEW_MODE;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.StringWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The overridden callbacks further down (daySelected, drillDown, updateSelectedEvent, the
 * long-press handlers) are how the pager pages, which are built with this activity passed in,
 * report user actions back.
 */
public class FlipCalendar extends DrawerHolderView implements ICalendarActionListener
{
	/**
	 * Static, so one lock serializes recurrence expansion across every instance and every thread
	 * that runs processExpansions.
	 */
	protected static ReentrantLock mLockAgenda=new ReentrantLock();
	/**
	 * Set when a refresh is asked for while the background refresh is still running; the runnable
	 * built in onResume reads it to decide whether the deferred refresh must be forced.
	 */
	protected static boolean mbForceRefresh=false;
	/**
	 * Static, so a new instance reopens or closes the month nav pager the way the previous one
	 * left it; onRestoreInstanceState also sets it from the saved check box state.
	 */
	protected static boolean bNavOpened=false;
	/**
	 * Last day shown in day view; viewDay and viewAgenda jump back to it when switching from
	 * another mode.
	 */
	protected static Date mLastShownDay=new Date();

	protected StatusBarUpdater mSBUpdater=null;
	RuntimeSettings mRuntime=null;
	/**
	 * First day of the shown window. In week and month modes updateView moves it back to the start
	 * of the grid, and nCurrDay then holds the distance to the day the user picked.
	 */
	Date mStartDate=null;
	
	/**
	 * Window length in days: 1 for day, 7 or the configured number of week days for week, 42 (six
	 * rows of seven) for month, 30 for agenda.
	 */
	int nDays=1;
	/**
	 * Offset of the chosen day inside the window; it is passed as the selected page to the day
	 * adapter, and normalize adds it back to mStartDate.
	 */
	protected int nCurrDay=0;
	CalendarView.VIEW_MODE mMode=CalendarView.VIEW_MODE.Day;
	static
	Thread mRecurrenceThread=null;
	/**
	 * Item that event context menu actions apply to; the agenda menu sets either this or
	 * mCurrentTask and clears the other.
	 */
	private Event mCurrentEvent=null;
	private Task mCurrentTask=null;
	
	/**
	 * Day pager adapter, replaced each time viewDayInitialize runs for a non-agenda mode.
	 */
	DayPageAdapter mAdapter=null;
	/**
	 * Non-null only while the nav is open, since openNav creates it and closeNav clears it; other
	 * code tests it to decide whether to rebuild the month pager.
	 */
	protected MonthBlockAdapter mMBAdapter=null;
	/**
	 * Tag of the day pager page to redraw once recurrence expansion is done; it is the page
	 * position written as a string.
	 */
	protected String RefreshViewTag=null;
	
	
	/**
	 * Result of the goto-date picker: puts the picked day into mStartDate, drops the selection
	 * offset and rebuilds the view with a refresh.
	 */
	private DatePickerDialog.OnDateSetListener mGotoDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	mStartDate.setDate(dayOfMonth);
        	mStartDate.setMonth(monthOfYear);
        	// Date.setYear counts years from 1900, so a picked year of 2024 is stored as 124.
        	mStartDate.setYear(year-1900);
        	nCurrDay=0;
        	normalize();
        	updateView(true);
        }
	};
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The nav layout holds the day pager, month pager, agenda list, status pane and event pane
        // that the rest of the class looks up by ID.
        StoopidHelpers.setContentViewWithCatch(this, R.layout.flip_calendar_nav);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// The drawer has to be set up on each resume, before the nav buttons and panes are used
		// below.
		initializeDrawerControls(R.id.drawer_layout);

		mRuntime=RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		
		Intent i=getIntent();
		if (i!=null)
		{
			// Each date extra is removed once read, so a later resume with the same intent keeps
			// the date the user has moved to instead of jumping back.
			if (i.getBooleanExtra("windroid.extra.SHOW_TODAY", false))
			{
				mStartDate=StoopidHelpers.getTodayDateOnly();
				i.removeExtra(("windroid.extra.SHOW_TODAY"));
			}
			else
			{
				long lDate=i.getLongExtra("windroid.extra.SHOW_DATE",-1);
				if (lDate!=-1)
				{
					try
					{
						// SHOW_DATE is a time in milliseconds; getMorningTime cuts it down to the
						// start of that day. If that fails, mStartDate stays null and falls back
						// to today below.
						mStartDate=new Date(StoopidHelpers.getMorningTime(lDate));
						i.removeExtra(("windroid.extra.SHOW_DATE"));
					}
					catch (Exception e)
					{
						mStartDate=null;
					}
				}

			}

			// Mode comes from the extra first, then the account's stored last view, then Day. The
			// number is used as an index into VIEW_MODE.values(), so it has to be an ordinal: a
			// stored Week ordinal brings back week view.
			int nMode=i.getIntExtra("windroid.extra.CALENDAR_MODE",-1);
			AccountParameters params=BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
			if (params!=null && nMode==-1)
				nMode=params.LastOpenCalendarView;
			if (nMode==-1)
				nMode = VIEW_MODE.Day.ordinal();
			
			mMode = VIEW_MODE.values()[nMode];
			
			// Presets the window length for the mode; updateView sets it again and, in week mode,
			// uses the configured week length.
			switch (mMode)
			{
				case Agenda:
					nDays=30;
					break;
				case Day:
					nDays=1;
					break;
				case Week:
					nDays=7;
					break;
				case Month:
					nDays=42;
					break;					
			}

		}
		if (mStartDate==null)
			mStartDate=StoopidHelpers.getTodayDateOnly();

    	TextView txtMsg=(TextView)findViewById(R.id.txtStatus1);
    	
    	// Given to the status updater. If the last background refresh covered exactly this start
    	// date and length and no forced refresh is pending, it only redraws; otherwise it asks for
    	// a new refresh.
    	Runnable refreshEvents=new Runnable() 
		{
			public void run()
			{
				try
				{
					showStatusPane(false);
					if (StartupReceiver.getCalendarRefreshDate().equals(mStartDate) && (StartupReceiver.getCalendarRefreshDays()==nDays) && !mbForceRefresh)
					{
						normalize();
						updateView(false);
					}
					else
						refreshEvents(mbForceRefresh);
				}
				catch (Exception e)
				{
					
				}
			}
		};
		
		try 
		{
			
			// The status pane shows while a background refresh is already running, so its progress
			// is visible at once.
			if ( StartupReceiver.isThreadRunning() )
				showStatusPane(true);				
			
			// Big-screen hosts get no status updater. showStatusPane then does nothing, and
			// refreshEvents skips its waiting message.
			if (!getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN",false))
			{
		    	mSBUpdater=new StatusBarUpdater(txtMsg, null, refreshEvents, refreshEvents);
		    	StartupReceiver.setUIUpdater(mSBUpdater);
			}
			else
			{
				mSBUpdater=null;
			}

			if (!StartupReceiver.isThreadRunning() )
				showStatusPane(false);
			
			// Full redraw with a refresh, after the updater is in place so that refresh status can
			// reach it.
			updateView(true, true);

			if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN",false))	
			{
				TableLayout llOptions=(TableLayout)findViewById(R.id.tblPopupOptions);
				if (llOptions!=null)
					llOptions.setVisibility(View.GONE);
			}

	    	// setupNavButtons has to run before openNav and closeNav, which change the BtnGoto
	    	// check box whose listener it installs.
	    	setupNavButtons();
	    	if (bNavOpened)
	    		openNav();
	    	else
	    		closeNav();
		} 
		catch (Exception e) 
		{
			CallLogger.Log("Exception resuming calendar view", e);
		}
		
	}

	private void updateNavButtons()
	{
		// The goto check box, which opens the month nav, is hidden in month view.
		CheckBox cb=(CheckBox) findViewById(R.id.BtnGoto);
		cb.setVisibility(mMode==VIEW_MODE.Month ? View.GONE: View.VISIBLE);

		// Checking a radio button fires the listener set in setupNavButtons; that listener tests
		// the mode first, so it does not switch views again.
		switch (mMode)
		{
		case Agenda:
			RadioButton rbtnAgenda=(RadioButton)findViewById(R.id.rbtn_Agenda);
			if (rbtnAgenda!=null)
				rbtnAgenda.setChecked(true);
			break;
		case Day:
			RadioButton rbtnDay=(RadioButton)findViewById(R.id.rbtn_Day);
			if (rbtnDay!=null)
				rbtnDay.setChecked(true);
			break;
		case Month:
			RadioButton rbtnMonth=(RadioButton)findViewById(R.id.rbtn_Month);
			if (rbtnMonth!=null)
				rbtnMonth.setChecked(true);
			break;
		case Week:
			RadioButton rbtnWeek=(RadioButton)findViewById(R.id.rbtn_Week);
			if (rbtnWeek!=null)
				rbtnWeek.setChecked(true);
			break;
		}
	}
    
	private void updatePage()
	{
		updateView(false);
	}
	private void updateView(boolean bRecompute)
	{
		updateView(bRecompute,true);
	}
	/**
	 * Puts mStartDate at the start of the window for the mode, sets nCurrDay to the chosen day's
	 * offset and rebuilds the pages. bRecompute also asks for event data for the new window.
	 */
	public void updateView(boolean bRecompute, boolean bForcePageRefresh)
	{
		
		Calendar c=Calendar.getInstance();
		c.setTime(mStartDate);
		// The week and month loops count every day they step back, so nCurrDay ends as the chosen
		// day's place in the grid and becomes the selected page.
		nCurrDay=0;
        switch (mMode)
        {
        	case Day:
                nDays=1;
                mLastShownDay=mStartDate;
        		viewDayInitialize(bForcePageRefresh,0);
                break;
             
            case Agenda:
                nDays=30;
                viewDayInitialize(bForcePageRefresh,0);
                break;
                            
            case Week:
            	nDays=mRuntime.getNumWeekDays();
				int inFirstWeekday = 1; // default is Sunday. 1=sunday
				// FirstDay is stored zero-based with Sunday as 0, while Calendar numbers Sunday as
				// 1, hence the +1.
				if (mRuntime.CustomWeekDays)
					inFirstWeekday = mRuntime.FirstDay+1;

	        	// Example: on a Wednesday (DAY_OF_WEEK 4) with Sunday first, three steps back
	        	// reach Sunday, and nCurrDay is 3.
	        	while (c.get(Calendar.DAY_OF_WEEK)!=inFirstWeekday)
	        	{	
	        		c.add(Calendar.DATE, -1);
	        		nCurrDay++;
	        	}
	        	mStartDate=c.getTime();
                viewDayInitialize(bForcePageRefresh,nCurrDay);
                break;
            case Month:
            	nDays=42;
            	if (true)
                {
            		// Example: the 17th steps back 16 days to the 1st; if the 1st is a Thursday
            		// (5) and Sunday is first, four more steps reach Sunday, so nCurrDay is 20 in
            		// the 42-day grid.
            		while (c.get(Calendar.DAY_OF_MONTH)>1)
            		{	
            			c.add(Calendar.DATE, -1);
            			nCurrDay++;
            		}
    				inFirstWeekday = 1; // default is Sunday. 1=sunday
    				if (mRuntime.CustomWeekDays)
    					inFirstWeekday = mRuntime.FirstDay+1;
            		
                    while (c.get(Calendar.DAY_OF_WEEK)!=inFirstWeekday)
                    {	
                		c.add(Calendar.DATE, -1);
                		nCurrDay++;
                    }
                   
                }
            	viewDayInitialize(bForcePageRefresh,nCurrDay);
            	
                break;
        }
        // As in CalendarView, a recomputed view also expands the recurrences on its first page.
        if (bRecompute && mMode!=VIEW_MODE.Agenda)
        {
        	// Redraws the page at the pager's start offset, which is the page just shown.
        	RefreshViewTag=""+DayPageAdapter.PAGER_START_OFFSET;
        	refreshEvents(mbForceRefresh);
        }
        updateNavButtons();

        
        // The mode is saved as the account's LastOpenCalendarView only when it changed; a failed
        // save is ignored because the view is already drawn.
        AccountParameters aparam=BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
        if (aparam!=null)
        {
        	if (aparam.LastOpenCalendarView!=mMode.ordinal())
        	{
            	aparam.LastOpenCalendarView=mMode.ordinal();
            	SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false);
            	try { aparam.save(db, ""); } catch(Exception e) {}
        	}
        }
	}

	/**
	 * Week view moves mStartDate back to the week's first day, nCurrDay before the selected day:
	 * step forward to that day again.
	 */
	private void normalize()
	{
		// Applies only when the current day adapter is in week mode; in other modes the offset is
		// dropped without moving mStartDate.
		if (nCurrDay>0 && mAdapter!=null && mAdapter.mMode==VIEW_MODE.Week)
			mStartDate=CalendarView.getOffsetedDate(mStartDate, nCurrDay);
		nCurrDay=0;
	}

	private void viewDayInitialize(boolean bForcePageRefresh,int nSelectedPage)
	{
		// Hides the event pane and clears mCurrentEvent, because the pages it came from are about
		// to be replaced.
		updateSelectedEvent(null);
    	// The last argument hides the month pager here; the agenda branch and onPageSelected show
    	// it again when the nav is open.
    	viewSelect(StoopidHelpers.isVertical(this), (mMode==VIEW_MODE.Agenda || mMode==VIEW_MODE.Month), (mMode!=VIEW_MODE.Agenda), false);
    	if (mMode==VIEW_MODE.Agenda)
    	{
    		// Agenda mode fills the list directly and never builds a day adapter.
    		populateAgenda(mStartDate,nDays,false);
    		if (mMBAdapter!=null)
    		{
	    		ViewPager pager = (ViewPager)findViewById(R.id.month_pager);
	    		pager.setVisibility(View.VISIBLE);
	    		mMBAdapter=new MonthBlockAdapter(this, this, mStartDate, mMode);
	        	pager.setAdapter(mMBAdapter);
		        pager.setCurrentItem(MonthBlockAdapter.PAGER_START_OFFSET,false);   		
    		}
    	}
    	else
    	{
    		final FlipCalendar mThis=this;
    		// nSelectedPage is the chosen day's offset in the window, and getScrollPosition sets
    		// the first visible hour from the work start.
    		mAdapter=new DayPageAdapter(this,this,mStartDate,nDays,mMode,nSelectedPage,getScrollPosition());
    		ViewPager pager = (ViewPager)findViewById(R.id.day_pager);
        	pager.setAdapter(mAdapter);
	        // Jumps to the start offset without animation, so no page-change callback runs for
	        // this jump.
	        pager.setCurrentItem(DayPageAdapter.PAGER_START_OFFSET,false);
	        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
	        {
				@Override
				public void onPageScrollStateChanged(int arg0)
				{
				}
	
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2)
				{
				}
	
				@Override
				public void onPageSelected(int position) 
				{
					// Positions below 4 or above 996 are ignored: no reselection, no expansion and
					// no nav rebuild.
					if (position<4 || position>996)
						return;
					updateSelectedEvent(null);
					
    				IntWrapper pageOffsetOut=new IntWrapper(0);
    				StringWrapper pageTag=new StringWrapper(null);

				    // The adapter turns the pager position into that page's start date.
				    Date startDate=mAdapter.getStartDate(position,pageOffsetOut,pageTag);
				    if (mMode==VIEW_MODE.Day)
				    	mLastShownDay=startDate;
				    mStartDate=startDate;
				    
				    RefreshViewTag=""+position;
		        	// Recurrences are expanded for the new window; when that is done, the page
		        	// tagged with this position is redrawn.
		        	performRecurrenceRefresh(startDate);
		        	
		    		// The month pager is rebuilt around the new date only while the nav is open.
		    		if (mMBAdapter!=null)
		    		{
			    		ViewPager pager = (ViewPager)findViewById(R.id.month_pager);
			    		pager.setVisibility(View.VISIBLE);
			    		
			    		mMBAdapter=new MonthBlockAdapter(mThis, mThis, startDate, mMode);
			        	pager.setAdapter(mMBAdapter);
				        pager.setCurrentItem(MonthBlockAdapter.PAGER_START_OFFSET,false);   		
		    		}

				}
			});
    	}
	}

    
	/**
     * 
     * @param isVertical
     * @param hasAgendaPane
     * @param hasDayPane
     * @param hasEventPane
     */
    private void viewSelect(boolean isVertical,boolean hasAgendaPane,boolean hasDayPane, boolean hasEventPane)
    {
        LinearLayout containerView= (LinearLayout) findViewById(R.id.cal_holder);
        ViewPager monthPane=(ViewPager)findViewById(R.id.month_pager);
        ViewPager dayPane =(ViewPager)findViewById(R.id.day_pager);
        LinearLayout agendaPane=(LinearLayout)findViewById(R.id.agendaHolder);

        LinearLayout.LayoutParams monthParams;
		LinearLayout.LayoutParams dayParams;
        
    	// Day and month pagers both get weight 1; in month mode the agenda gets 0.5, so next to
    	// the grid it takes one third of the space.
    	if (isVertical)
    	{
    		containerView.setOrientation(LinearLayout.VERTICAL);
    		monthParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
			dayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (mMode==CalendarView.VIEW_MODE.Month) ? 0.5f : 1f);
    	}
    	else        	
    	{
	        containerView.setOrientation(LinearLayout.HORIZONTAL);
			monthParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
			dayParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (mMode==CalendarView.VIEW_MODE.Month) ? 0.5f : 1f);
    	}

		monthPane.setLayoutParams(monthParams);
		dayPane.setLayoutParams(monthParams);
		agendaPane.setLayoutParams(dayParams);

		agendaPane.setVisibility(hasAgendaPane ? View.VISIBLE : View.GONE);
		dayPane.setVisibility(hasDayPane ? View.VISIBLE : View.GONE);
		monthPane.setVisibility(hasEventPane ? View.VISIBLE : View.GONE);
    }

	public void viewMonth()
	{
		// Picking the mode already shown gives a full redraw with a refresh; otherwise the mode
		// and window length change first.
		if (mMode==VIEW_MODE.Month)
		{
			updateView(true,true);
		}
		else
		{
			mMode=VIEW_MODE.Month;
			nDays=42;
			normalize();
			updateView(true);
		}
	}

	public void viewWeek()
	{
		if (mMode==VIEW_MODE.Week)
		{
			updateView(true,true);
		}
		else
		{
			mMode=VIEW_MODE.Week;
			nDays=7;
			normalize();
			updateView(true,true);
		}
	}

	public void viewDay()
	{
		if (mMode==VIEW_MODE.Day)
			updateView(true,true);
		else
		{
			mMode=VIEW_MODE.Day;
			nDays=1;
			// Returns to the day last shown in day view rather than to the start of the week or
			// month grid.
			if (mLastShownDay!=null)
				mStartDate=mLastShownDay;
			nCurrDay=0;
			normalize();
			updateView(true,true);
		}
	}

	public void viewAgenda()
	{
		if (mMode==VIEW_MODE.Agenda)
		{
			// Dropping the day adapter makes normalize skip its week offset.
			mAdapter=null;
			updateView(true,true);
		}
		else
		{
			mMode=VIEW_MODE.Agenda;
			// Agenda opens at the last day shown in day view; updateView then sets the length to
			// 30.
			if (mLastShownDay!=null)
				mStartDate=mLastShownDay;
			nCurrDay=0;
			nDays=1;
			normalize();
			updateView(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.cal_dayview, menu);
		// The lite build cannot create events, so its new-event item is removed.
		if (LicenseHelpers.IsLite())
			menu.removeItem(R.id.mnuCalendarNewEvent);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bHandled=true;
		
		if (!super.onOptionsItemSelected(item))
		{
			// On a big-screen host, items the superclass did not handle are left for the host to
			// handle.
			if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN",false))
				bHandled=false;
			else
			{
				Intent i=new Intent();
				
				if (item.getItemId()==R.id.mnuSearch)
				{
					doSearch();
				}
				else
				if (item.getItemId()==R.id.mnuCalendarOptions)
				{
					i.setAction("windroid.CALENDAR_OPTIONS");
					startActivity(i);
				}
				else if (item.getItemId() == R.id.mnuCalendarNewEvent) 
				{
					doAdd();
				} 
				else if (item.getItemId() == R.id.mnuCalendarRefresh)
				{
					doRefresh();
				}
				else if (item.getItemId() == R.id.mnuCalendarGoto) 
				{
					doGoto();
				}
				else if (item.getItemId() == R.id.mnuCalendarToday)
				{
					doToday();
				}
				else if (item.getItemId() == R.id.mnuCalendarDay)
				{
					viewDay();
				}
				
				else if (item.getItemId() == R.id.mnuCalendarWeek)
				{
					viewWeek();
				}
				else if (item.getItemId() == R.id.mnuCalendarMonth)
				{
					viewMonth();
				}
				else if (item.getItemId() == R.id.mnuCalendarAgenda)
				{
					viewAgenda();
				}
			}
		}
		return bHandled;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,	ContextMenu.ContextMenuInfo menuInfo)
	{
		if (LicenseHelpers.IsLite())
			return;
		
		// An exact ListView class means the press came from the agenda list; anything else is a
		// day page showing mCurrentEvent.
		if (v.getClass().equals(ListView.class))
		{
			AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)menuInfo;
			onAgendaContextMenuRequested(menu,(ListView)v,info.position);
		}
		else
		{
			// The order values group the items: add, then edit, copy and series, then categories,
			// delete and respond.
			menu.add(Menu.NONE, R.string.cmenu_event_add, 1,R.string.cmenu_event_add);
			if (mCurrentEvent!=null)
			{
				menu.add(Menu.NONE, R.string.cmenu_event_edit, 2, R.string.cmenu_event_edit);
				menu.add(Menu.NONE, R.string.make_a_copy, 2, R.string.make_a_copy);
				BaseServiceProvider sp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
				// Series editing is offered for a recurring master and for an occurrence that has
				// a parent.
				if (mCurrentEvent.IsRecurrence || mCurrentEvent.RecurrenceParent!=null)
					menu.add(Menu.NONE, R.string.cmenu_event_edit_series, 2, R.string.cmenu_event_edit_series);
				if (sp.supportsCategories())
					menu.add(Menu.NONE, R.string.cmenu_event_categorize, 3, R.string.cmenu_event_categorize);
				
				menu.add(Menu.NONE, R.string.cmenu_event_delete, 4, R.string.cmenu_event_delete);
				// Responding to a meeting is offered only when the user is not its organizer.
				if (!mCurrentEvent.IsOrganizer)
					menu.add(Menu.NONE, R.string.cmenu_event_respond, 5, R.string.cmenu_event_respond );
			}
		}
	}

	private void onAgendaContextMenuRequested(ContextMenu menu, ListView v, int position)
	{
		if (LicenseHelpers.IsLite())
			return;
		
		ListAdapter la=v.getAdapter();
		
		if (la.getClass().equals(WrapperListAdapter.class))
			la=((WrapperListAdapter)la).getWrappedAdapter();
		
		if (la==null)
			return;
		
		// The item at the long-pressed row decides whether the event menu or the task menu is
		// built.
		Object item=la.getItem(position);
		
		// Exact class tests: an item of any other type gets no menu.
		if (item.getClass().equals(Event.class))
		{
			mCurrentTask=null;
			mCurrentEvent=(Event)item;
			
			menu.add(Menu.NONE, R.string.cmenu_event_add, 1,R.string.cmenu_event_add);
			menu.add(Menu.NONE, R.string.cmenu_event_edit, 2, R.string.cmenu_event_edit);
			menu.add(Menu.NONE, R.string.make_a_copy, 2, R.string.make_a_copy);
			BaseServiceProvider sp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			if (mCurrentEvent.IsRecurrence || mCurrentEvent.RecurrenceParent!=null)
				menu.add(Menu.NONE, R.string.cmenu_event_edit_series, 2, R.string.cmenu_event_edit_series);
			if (sp.supportsCategories())
				menu.add(Menu.NONE, R.string.cmenu_event_categorize, 3, R.string.cmenu_event_categorize);
			
			menu.add(Menu.NONE, R.string.cmenu_event_delete, 4, R.string.cmenu_event_delete);
			// As in the pager menu, only a non-organizer can respond.
			if (!mCurrentEvent.IsOrganizer)
				menu.add(Menu.NONE, R.string.cmenu_event_respond, 5, R.string.cmenu_event_respond);
		}
		else if (item.getClass().equals(Task.class))
		{
			mCurrentEvent=null;
			mCurrentTask=(Task)item;
			
			menu.add(0, R.string.cmenu_task_open, 1, R.string.cmenu_task_open);
			menu.add(0, R.string.cmenu_task_edit, 2, R.string.cmenu_task_edit);
			menu.add(0, R.string.cmenu_task_delete, 3, R.string.cmenu_task_delete);
			// Only one of complete or incomplete is shown, depending on the task's current state.
			if (!mCurrentTask.IsComplete)
				menu.add(0, R.string.cmenu_task_complete, 4, R.string.cmenu_task_complete);
			else
				menu.add(0, R.string.cmenu_task_incomplete, 4, R.string.cmenu_task_incomplete);
			if (BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
				menu.add(0, R.string.cmenu_task_categorize, 5, R.string.cmenu_task_categorize);
		}
	}

	private void responseDialog()
	{
		// Clears the dialog's shared response state, then shows dialog 5, which onCreateDialog
		// builds and onPrepareDialog wires up.
		DlgMeetingResponse.clear();
		showDialog(5);
	}

	/**
	 * As the task list does: a delete record goes to the server queue, the local row goes, and
	 * the view is redrawn.
	 */
	private void delTaskAfterConfirm(final Task tsk)
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_);
		builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_task_);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton)
			{
				SQLiteDatabase db=BaseServiceProvider.getDatabase(FlipCalendar.this, false);
				Task del=new Task();
				del.Operation=3;
				del._id=-1;
				// The delete record names the task by its original ID, change key and folder; its
				// own TaskID is the current time in milliseconds, so each delete gets a new one.
				del.OriginalTaskID=tsk.TaskID;
				del.FolderID=tsk.FolderID;
				del.OriginalTaskChangeKey=tsk.TaskChangeKey;
				del.TaskID=""+System.currentTimeMillis();
				del.Direction=2;
				del.Status=2;
				// The local row is removed only if the delete record was saved; the refresh and
				// redraw happen either way.
				if (del.save(db, ""))
					del.deleteWhere(db, "_id="+tsk._id, "");
				invokeRefreshThread();
				updatePage();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	private void categorize()
	{
		try
		{
			// Updates the categories of the selected event, then starts a background refresh
			// unless the account defers updates.
			new Categorizer().setCategories(mCurrentEvent,mCurrentEvent.CatIDs,null,this);
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception marking task:" + e.getMessage());
		}
		invokeRefreshThread();
	}

	@Override
	public void longPressEvent(View eventView, Event mEvent)
	{
		// Registering, opening and then unregistering gives the view a context menu for this one
		// long press only; onCreateContextMenu fills it from mCurrentEvent.
		registerForContextMenu(eventView);
		openContextMenu(eventView);
		unregisterForContextMenu(eventView);
	}
	@Override
	public void longPressTime(View eventView, Date eventTime)
	{
		registerForContextMenu(eventView);
		openContextMenu(eventView);
		unregisterForContextMenu(eventView);
	}
	
	public void doRefresh()
	{
		BaseServiceProvider sp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		// Providers that need no calendar refresh get the full, confirmed refresh instead; the
		// others refresh the current window with force.
		if (!sp.requiresCalendarRefresh())
			fullRefreshCalendar();
		else
			refreshEvents(mStartDate, nDays,true);
		
	}
	
	public void doGoto()
	{
		// Id 14 is the goto-date picker built in onCreateDialog.
		showDialog(14);
	}

	public void doToday()
	{
		// Today becomes the chosen day; for week and month, updateView moves back to the grid
		// start again.
		mStartDate=StoopidHelpers.getTodayDateOnly();
		nCurrDay=0;
		normalize();
		updateView(true);
	}
	
	public boolean addEvent(Date mStartTime)
	{
		boolean bAdded=false;
		// In the lite build no editor is started and false is returned.
		if (!LicenseHelpers.IsLite())
		{
			Calendar c=Calendar.getInstance();
			if (mStartTime!=null)
				c.setTime(mStartTime);
			else
			{
				// No time given: the shown day at the hour after the current one.
				c.setTime(mStartDate);
				// Example: at 14:xx the event starts at 15:00 on the shown day. At hour 23 the
				// lenient Calendar rolls 24 over to 00:00 the next day.
				c.set(Calendar.HOUR_OF_DAY,Calendar.getInstance().get(Calendar.HOUR_OF_DAY)+1);
				c.set(Calendar.MINUTE,0);
				c.set(Calendar.SECOND,0);
				c.set(Calendar.MILLISECOND,0);
			}
			Intent i=new Intent();
			i.putExtra("windroid.extra.START_TIME",c.getTimeInMillis());
			i.setAction("windroid.EDIT_EVENT");
			startActivity(i);
			bAdded=true;
		}
		return bAdded;
	}
	
	public void doAdd()
	{
		// When addEvent declines, the editor is still started, with the start time built by adding
		// the current hour plus one to mStartDate: a midnight start at hour 14 gives 15:00.
		if (!addEvent(null))
		{
            Calendar c1=Calendar.getInstance();
            Calendar c2=Calendar.getInstance();
            c2.setTime(mStartDate);
            c2.set(Calendar.MINUTE,0);
            c2.set(Calendar.SECOND,0);
            c2.set(Calendar.MILLISECOND,0);
            
            c2.add(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY)+1);

            Intent i=new Intent();
			i.putExtra("windroid.extra.START_TIME",c2.getTimeInMillis());
			
			i.setAction("windroid.EDIT_EVENT");
			startActivity(i);
		}
	}

	public void doSearch()
	{
		Intent i = new Intent();
		i.putExtra("windroid.extra.SEARCH_MODE",2);
		i.setAction("windroid.ANY_SEARCH");
		startActivity(i);

	}
	
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog mDlg=null;
		Calendar c = Calendar.getInstance();

		switch (id)
		{

        	case 5:
        		mDlg=new DlgMeetingResponse(this);
        		break;
			
		    // The picker opens on the chosen day, which is the grid start plus nCurrDay.
		    case 14:
		    	c.setTime(mStartDate);
		    	c.add(Calendar.DATE,nCurrDay);
		        mDlg=new LocalizedDatePicker(this, mGotoDateSetListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
		        break;
		    default:
		    	mDlg=super.onCreateDialog(id);
		    	break;
		}
		
		return mDlg;
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog mDlg)
	{
    	Calendar c = Calendar.getInstance();

    	switch (id)
		{
        	// Unlike onCreateDialog, this runs every time the dialog is shown, so the listeners
        	// and flag below are set up again each time.
        	case 5:
        		DlgMeetingResponse dlg=(DlgMeetingResponse)mDlg;
        		// Resetting the flag keeps an earlier cancel from blocking this showing.
        		dlg.Cancelled=false;
        		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
        		{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						DlgMeetingResponse dlg=(DlgMeetingResponse)dialog;
						dlg.Cancelled=true;
					}
				});
        		// Dismiss also fires after a cancel, hence the flag check; otherwise the chosen
        		// response is sent for mCurrentEvent.
        		dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        		{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						DlgMeetingResponse dlg=(DlgMeetingResponse)dialog;
						if (dlg.Cancelled || mCurrentEvent==null)
							return;
						SliderViewBase.deleteOrRespondEvent(mCurrentEvent, dlg.mResponse, dlg.ResponseString);
					}
				});
        		
        		break;
			case 14:
				// Each showing reloads the picker with mStartDate.
				c.setTime(mStartDate);
				((DatePickerDialog)mDlg).updateDate(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

				break;
			default:
				super.onPrepareDialog(id, mDlg);
				break;
		}
	}
	
	@Override
	public boolean onKeyDown(int nKeyCode, KeyEvent mEvent)
	{
		// Letter keys act as view and action shortcuts; every key is still passed to the
		// superclass, and its result is returned.
		switch (nKeyCode)
		{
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
			case KeyEvent.KEYCODE_T:
				doToday();
				break;
			case KeyEvent.KEYCODE_C:
				doAdd();
				break;
			case KeyEvent.KEYCODE_G:
				toggleNav();
				break;
				
		}
		
		return super.onKeyDown(nKeyCode, mEvent);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The search key is handled here on key down and consumed before normal dispatch.
		if ((event.getKeyCode()==KeyEvent.KEYCODE_SEARCH) && (event.getAction()==KeyEvent.ACTION_DOWN))
		{
			doSearch();
			return true;
		}
		
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected String getFolderTypeForView()
	{
		return "IPF.Appointment";
	}
    
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so onRestoreInstanceState can restore the shown window after the activity is
		// recreated.
		outState.putLong("SELDATE", mStartDate.getTime());

		CheckBox cb2=(CheckBox)findViewById(R.id.BtnGoto);
		// The nav's open state is read from its check box.
		outState.putBoolean("NAV_OPENED",cb2.isChecked());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		long ldate=savedInstanceState.getLong("SELDATE",-1);
		// A missing or non-positive saved time falls back to the current moment.
		if (ldate>0)
			mStartDate=new Date(ldate);
		else
			mStartDate=new Date();
		bNavOpened=savedInstanceState.getBoolean("NAV_OPENED",false);

	}

	
	@Override
	protected View getActiveListView()
	{
		// The whole calendar holder stands in as the active view for the superclass.
		return findViewById(R.id.cal_holder);
	}

	
	protected void invokeRefreshThread()
	{
		BaseServiceProvider sp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    	// Nothing starts when there is no provider, no account parameters, or the account defers
    	// updates.
    	if (sp!=null && sp.mAccountParams!=null && !sp.mAccountParams.deferUpdates())
    		StartupReceiver.startRefreshing(this, null, true, false, false);
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
   
    	// Any exception from an action is swallowed, and true is returned for every item.
    	try
    	{
	    	Intent i=new Intent();
	    	
	    	// The menus use string resource IDs as item IDs, so the comparisons here match those
	    	// in the menu builders.
	    	if (item.getItemId()==R.string.cmenu_task_edit)
	    	{
	    		if (mCurrentTask!=null)
	    		{
	    			Intent iNeu=new Intent();
	    			iNeu.putExtra("windroid.extra.ITEM_ID", (long)mCurrentTask._id);
	    			iNeu.setAction("windroid.EDIT_TASK");
	    			startActivity(iNeu);
	    		}
	    	}
	    	else if (item.getItemId()==R.string.cmenu_task_open)
	    	{
	    		if (mCurrentTask!=null)
	    		{
	    			Intent iNeu=new Intent();
	    			iNeu.putExtra("windroid.extra.ITEM_ID", (long)mCurrentTask._id);
	    			iNeu.setAction("windroid.SHOW_TASK");
	    			startActivity(iNeu);
	    		}
	    	}
	    	else if (item.getItemId()==R.string.cmenu_task_delete)
	    	{
	    		if (mCurrentTask!=null)
	    			delTaskAfterConfirm(mCurrentTask);
	    	}
	    	else if (item.getItemId()==R.string.cmenu_task_complete)
	    	{
	    		if (mCurrentTask!=null)
	    		{
	    			// The status code is handed to ShowTask.setTaskStatus, and the window is
	    			// reloaded without force.
	    			ShowTask.setTaskStatus(4,mCurrentTask);
	        		refreshEvents(false);
	    		}
	    	}
	    	else if (item.getItemId()==R.string.cmenu_task_incomplete)
	    	{
	    		if (mCurrentTask!=null)
	    		{
	    			ShowTask.setTaskStatus(5,mCurrentTask);
	        		refreshEvents(false);
	    		}
	    	}
	    	else if (item.getItemId()==R.string.cmenu_task_categorize)
	    	{
	    		if (mCurrentTask!=null)
	    		{
	    			new Categorizer().setCategories(mCurrentTask,mCurrentTask.CatIDs,null,this);
	        		refreshEvents(false);
	    		}
	    	}
	    	else
	    	if (item.getItemId()==R.string.cmenu_event_add)
	    	{
			   	// A new event starts at the selected event's start time, or at mStartDate when no
			   	// event is selected.
			   	Date showDate=mCurrentEvent!=null ? mCurrentEvent.StartDateTime : mStartDate;
			   	addEvent(showDate);
	    	}
	    	else
	    	if (item.getItemId()== R.string.make_a_copy)
	    	{
	    		i.putExtra("windroid.extra.ITEM_ID", (long)mCurrentEvent._id);
	    		i.putExtra("windroid.extra.COPY_ITEM", true);
	        	i.setAction("windroid.EDIT_EVENT");
	        	startActivity(i);
	    	}
	    	else
	    	if (item.getItemId()== R.string.cmenu_event_edit)
	    	{
	    		Intent iNeu=new Intent();
	    		iNeu.putExtra("windroid.extra.ITEM_ID", (long)mCurrentEvent._id);
	    		iNeu.setAction("windroid.EDIT_EVENT");
	    		startActivity(iNeu);
	    	}
	    	else
	    	if (item.getItemId()== R.string.cmenu_event_edit_series)
	    	{
	    		if (mCurrentEvent.IsRecurrence || mCurrentEvent.RecurrenceParent!=null)
	    		{
					Intent iNeu = new Intent();
					SQLiteDatabase mDB=BaseServiceProvider.getDatabase(this, true);
					// For an occurrence, the parent event is loaded by its RecurrenceParent ID; a
					// master is used as it is.
					Event mRecur=mCurrentEvent;
					if (mCurrentEvent.RecurrenceParent!=null)
						mRecur=Event.getEventForID(mDB, mCurrentEvent.RecurrenceParent);
					if (mRecur!=null)
		    		{
		    			iNeu.putExtra("windroid.extra.ITEM_ID", (long)mRecur._id);
						iNeu.putExtra("windroid.extra.EDIT_SERIES",true);
						iNeu.setAction("windroid.EDIT_EVENT");
						startActivity(iNeu);
		    		}
	    		}
			}
	    	else
	    	if (item.getItemId()== R.string.cmenu_event_delete)
	    	{
	    		delEventAfterConfirm();
	    	}
	    	else
	    	if (item.getItemId()== R.string.cmenu_event_respond)
	    	{
	    		responseDialog();
	    	}
	    	else if (item.getItemId()==R.string.cmenu_event_categorize)
	    	{
	    		categorize();
	    	}
	    	
    	}
    	catch(Exception e)
    	{}
    	return true; 	
    	
    }
	private void delEventAfterConfirm()
	{
		if (mCurrentEvent!=null)
		{
			String title=getString(R.string.delete_event);
			String message=getString(R.string.are_you_sure_you_want_to_delete_this_event_);

			if (mCurrentEvent.RecurrenceParent!=null)
			{
				title=getString(R.string.delete_event);
				message=getString(R.string.would_you_like_to_delete_just_this_event_or_the_series_);
			}

			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					SliderViewBase.deleteEvent(mCurrentEvent);
					refreshEvents(false);
				}
			});
			
			// AlertDialog.Builder keeps only the last button set for each slot, so Series replaces
			// Yes here; both delete through deleteEvent, and the neutral button deletes only this
			// occurrence.
			if (mCurrentEvent.RecurrenceParent!=null)
			{
				builder.setPositiveButton(R.string.series, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						SliderViewBase.deleteEvent(mCurrentEvent);
						refreshEvents(false);
					}
				});
				
				builder.setNeutralButton(R.string.this_event, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						SliderViewBase.deleteEventOcurrence(mCurrentEvent);
						refreshEvents(false);
					}
				});
			}
			
			builder.setNegativeButton(R.string.no,null);
			builder.show();
		}
	}
	protected void refreshEvents(boolean bForceUpdate)
	{
		refreshEvents(mStartDate,nDays,bForceUpdate);
	}
	
	private void refreshEvents(Date startDate,int numDays,boolean bForceUpdate)
	{
		BaseServiceProvider sp=BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (sp==null)
			return;
		
		// Providers that need no calendar refresh only get local recurrence expansion for the
		// window.
		if (!sp.requiresCalendarRefresh())
		{
			performRecurrenceRefresh(startDate);
			return;
		}
		
		SQLiteDatabase mDB=BaseServiceProvider.getDatabase(this, false);
		// Counts the window's non-recurring appointments; zero means nothing is stored yet, and
		// that forces a server fetch.
		int nExisting=Event.GetNumAppointmentsForDayNonRecur(mDB, startDate, numDays);
				
		// While a refresh runs, the user sees a waiting message and the force flag is kept for the
		// runnable in onResume.
		if (StartupReceiver.isThreadRunning())
		{
			if (mSBUpdater!=null)
			{
				StartupReceiver.setUIUpdater(mSBUpdater);
				mSBUpdater.setStatusValues(getString(R.string.waiting_for_current_refresh_), null);
			}
			mbForceRefresh=bForceUpdate || (nExisting<1);
		}
		else
		{
			if (nExisting<1 || bForceUpdate)
			{
				showStatusPane(true);
				// Records the window being fetched, so the onResume runnable can later see that it
				// is already covered.
				StartupReceiver.setCalendarRefreshDate(startDate,numDays);
				StartupReceiver.startRefreshing(this,mSBUpdater,false,false,true);
			}
			// Nothing is pending once a refresh has been started or was found unneeded.
			mbForceRefresh=false;
		}
	}

	
	private void fullRefreshCalendar()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm_);
		// The full refresh runs only after the user confirms it; the window is then requested
		// again without force.
		builder.setMessage(R.string.with_this_account_a_calendar_refresh_will_first_remove_all_calendar_entries_and_then_ensure_that_when_the_next_update_happens_the_entire_calendar_is_refreshed_are_you_sure_you_want_to_do_this_);
		final Context ctx=this;
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) 
		    {				    
		    	BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(ctx,	"Exchange Mail");
		    	sp.FullCalendarRefresh();
				refreshEvents(false);
		    }
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
		
	}
	private void performRecurrenceRefresh(final Date stdate)
	{
		// Both runnables are posted to a Handler created on the calling thread, so the status and
		// pager views are changed on that thread.
		final Runnable ShowMessagePane=new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					showStatusPane(true);
					StatusBarUpdater.setStatus(getString(R.string.processing_),null);
				}
				catch(Exception e)
				{
					
				}
			}
		};
		
		final Runnable HideMessagePane=new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					showStatusPane(false);
					// The page is found by RefreshViewTag; if the user has paged away and it is
					// gone, nothing is redrawn.
					View mCalView=((ViewPager)findViewById(R.id.day_pager)).findViewWithTag(RefreshViewTag);
					if (mCalView!=null)
					{
						CallLogger.Log("Refreshing page after recurrence refresh");
						mAdapter.refreshPage(RefreshViewTag,mCalView);
					}
				}
				catch(Exception e)
				{
					CallLogger.Log("Exception after recurrence refresh");
				}
			}
		};
		
		final Handler mRecurrenceHandler=new Handler();
		
		mRecurrenceThread=new Thread()
		{
			public void run() 
			{
				try
				{
					// nDays is the field's value when the thread runs, not when it was started.
					processExpansions(stdate,nDays);
				}
				catch(Exception e)
				{
				}
				finally
				{
					mRecurrenceThread=null;
				}
			}
		
			// Declared synchronized on the thread object; the mLockAgenda block is what keeps
			// other expansion threads out.
			private synchronized void processExpansions(Date stdate, int nDays)
			{
				SQLiteDatabase mDB=null;
				
				try
				{
					synchronized(mLockAgenda)
					{
						Calendar c=Calendar.getInstance();
						c.setTime(stdate);
						// Expansion runs up to the end of the window: a start of 1 March with 42
						// days expands through 12 April.
						c.add(Calendar.DATE, nDays);
						mDB=BaseServiceProvider.getAppDatabase();
					
						ArrayList<Event> events=Event.getUnexpandedEvents(mDB, c.getTime());
					
						// With nothing to expand, returns before any status message is posted.
						if ((events==null) || (events.size()==0))
							return;
						
						//if we got here, we need to pop the refreshing message
						mRecurrenceHandler.post(ShowMessagePane);
						Event.expandEventsToDate(mDB, events, c.getTime());
						mRecurrenceHandler.post(HideMessagePane);
					}
				}
				catch(Exception e)
				{
					return;
				}
				finally
				{
					// Runs on every path, including the early return.
					BaseServiceProvider.cleanupDatabases();
				}
			}
		};
		// Minimum priority, so the expansion competes less with the UI thread.
		mRecurrenceThread.setPriority(Thread.MIN_PRIORITY);
		mRecurrenceThread.start();
	}
	
	@Override
	public void updateSelectedEvent(final Event shownEvent)
	{
		LinearLayout ll=(LinearLayout)findViewById(R.id.paneEvent);
		if (shownEvent==null)
		{
			mCurrentEvent=null;
			ll.setVisibility(View.GONE);
		}
		else
		{
			mCurrentEvent=shownEvent;
			ll.setVisibility(View.VISIBLE);
			TextView txtSubject=(TextView)ll.findViewById(R.id.txtAppointmentName);
			TextView txtTime=(TextView)ll.findViewById(R.id.txtAppointmentTime);
			TextView txtLocation=(TextView)ll.findViewById(R.id.txtAppointmentLocation);
			
			txtSubject.setText(shownEvent.Subject);
			txtTime.setText(shownEvent.getTimingString());
			// A null location is shown as empty text.
			txtLocation.setText(shownEvent.Location!=null ? shownEvent.Location : "");
			
			final Activity act=this;
			ll.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Tapping the pane opens the full view of the shown event.
					SliderViewBase.startEventView(act, shownEvent._id);
				}
			});
		}
	}

	@Override
	public void drillDown(Date startDate)
	{
		// Switches to day view on the given date without asking for a refresh.
		mStartDate=startDate;
		nDays=1;
		nCurrDay=0;
		mMode=VIEW_MODE.Day;
		updateView(false);
	}

	@Override
	protected void setupNavButtons()
	{
		super.setupNavButtons();
		
        ListView fillAgenda = (ListView) findViewById(R.id.lstAppointments);
        registerForContextMenu(fillAgenda);
        
        final Activity thisAct=this;
        fillAgenda.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
        	@Override
        	public void onItemClick(AdapterView<?> arg0, View arg1,int position, long arg3)
            {
        		try
        		{
		    		ListAdapter la=((ListView)arg0).getAdapter();			    
		    		
		    		if (la.getClass().equals(WrapperListAdapter.class))
		    			la=((WrapperListAdapter)la).getWrappedAdapter();
		    		
		    		if (la==null)
		    			return;
		    		
		    		Object item=la.getItem(position);
		    		
		    		// Both checks use the exact class; an event opens the event view and a task
		    		// opens the task view.
		    		if (item!=null && item.getClass().equals(Event.class))
		    		{
			    		Event agendaEvent=(Event)item;	
			    		CalendarView.startEventView(thisAct, agendaEvent._id);
		    		}
		    		
		    		if (item!=null && item.getClass().equals(Task.class))
		    		{
			    		Task agendaTask=(Task)item;	
			    		CalendarView.startTaskView(thisAct, agendaTask._id);
		    		}

        		}
        		catch(Exception e)
        		{}
            }
        });

        try
        {
    		CheckBox cb = (CheckBox) findViewById(R.id.BtnGoto);	
    		if (cb!=null)
    		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton arg0,boolean bChecked)
				{
					// Also fired when openNav or closeNav change the box; they check its state
					// first, so this runs again at most once.
					if (!bChecked)
						closeNav();
					else
						openNav();
				}
			});
    		
    		ImageButton btnaddevent = (ImageButton) findViewById(R.id.BtnAddEvent);
    		if (btnaddevent!=null)
    		btnaddevent.setOnClickListener(new View.OnClickListener() 
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				doAdd();
    			}
    		});

    	    RadioButton rbDay=(RadioButton) findViewById(R.id.rbtn_Day);
    	    if (rbDay!=null)
    	    	rbDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
   			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					// A radio button switches views only when the mode differs, and it always
					// closes the nav.
					if (isChecked && mMode!=VIEW_MODE.Day)
						viewDay();
					closeNav();
				}
			});

    	    RadioButton rbWeek=(RadioButton) findViewById(R.id.rbtn_Week);
    	    if (rbWeek!=null)
    	    	rbWeek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
   			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					if (isChecked && mMode!=VIEW_MODE.Week)
						viewWeek();
					closeNav();
				}
			});

   	    	RadioButton rbMonth=(RadioButton) findViewById(R.id.rbtn_Month);
   	    	if (rbMonth!=null)
   	    		rbMonth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
   			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					if (isChecked && mMode!=VIEW_MODE.Month)
						viewMonth();
					closeNav();
				}
			});

   	    	RadioButton rbAgenda=(RadioButton) findViewById(R.id.rbtn_Agenda);
   	    	if (rbAgenda!=null)
   	    		rbAgenda.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
   			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
				{
					if (isChecked && mMode!=VIEW_MODE.Agenda)
						viewAgenda();
					closeNav();
				}
			});

           
        }
        catch(Exception e)
        {}
        
        	
	}
	protected void openNav()
	{
		try 
		{
			bNavOpened=true;
			CheckBox cb = (CheckBox) findViewById(R.id.BtnGoto);
			// Checking the box re-enters openNav through its listener; that second call sees the
			// box already checked and goes no further.
			if (!cb.isChecked())
				cb.setChecked(true);
			
			ViewPager pager = (ViewPager)findViewById(R.id.month_pager);
    		pager.setVisibility(View.VISIBLE);
    		// The month pager is rebuilt around mStartDate in the current mode.
    		mMBAdapter=new MonthBlockAdapter(this, this, mStartDate, mMode);
        	pager.setAdapter(mMBAdapter);
	        pager.setCurrentItem(MonthBlockAdapter.PAGER_START_OFFSET,false);   

			updatePage();
		} 
		catch (Exception e) 
		{
			
		}
	}

	protected void closeNav()
	{
		try 
		{
			CheckBox cb = (CheckBox) findViewById(R.id.BtnGoto);	
			ViewPager pager = (ViewPager)findViewById(R.id.month_pager);			
			
			bNavOpened=false;
			if (cb.isChecked())
				cb.setChecked(false);
			
			// Work is done only while the pager is visible, so a repeated call does nothing.
			if (pager.getVisibility()!=View.GONE)
			{
				pager.setVisibility(View.GONE);
	    		mMBAdapter=null;
				if (mMode==VIEW_MODE.Agenda)
					populateAgenda(new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())), 30,false);
				updatePage();
			}
		} 
		catch (Exception e) 
		{
			
		}
	}

	protected void toggleNav()
	{
		if (bNavOpened)
			closeNav();
		else
			openNav();
	}

	private void populateAgenda(Date currentDate, int nDays, boolean bDisplayLoading)
	{
		{
	        ListView fillAgenda = (ListView) findViewById(R.id.lstAppointments);
	        
	        AsyncCalendarLoader al=new AsyncCalendarLoader();
	        // The header text is taken from mStartDate, not from currentDate.
	        String strDate=DateFormat.format("EEEE, dd MMM, yyyy", mStartDate).toString(); 
	        // The loader gets the list, the start of currentDate's day, the day count, the header
	        // and the loading flag.
	        al.execute(new CalendarLoaderParam(fillAgenda, new Date(StoopidHelpers.getMorningTime(currentDate.getTime())) , nDays, strDate, bDisplayLoading, this));
		}
         
	}

	@Override
	protected void setChosenFolder(Folder f)
	{
		SQLiteDatabase mDB=BaseServiceProvider.getDatabase(this, false);
		RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		// A null folder clears the chosen event folder.
		rs.CurrentEventFolder = f != null ? f.FolderID : null;
		RuntimeSettings.saveSettings(mDB, rs);	
	    updateSyncBarLogic(Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(), rs.CurrentEventFolder),mSBUpdater);
	    updateView(true);	
	}

	private void showStatusPane(boolean bValue)
	{
		// With no status updater, as on big-screen hosts, the status pane is never touched.
		if (mSBUpdater!=null)
		{
			LinearLayout llStatus=(LinearLayout)findViewById(R.id.paneStatus);
			llStatus.setVisibility( bValue ?  View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void daySelected( Date ndate)
	{
		Date d1 = mStartDate;
		mStartDate = ndate;
		
		if ( mMode == VIEW_MODE.Month )
		{
			// In month view, a tap on a new day (a different month or day of month) only lists
			// that day in the agenda; tapping the same day again opens it in day view. Example:
			// with the 10th shown, tapping the 12th lists the 12th, and a second tap opens it.
			if ( ( d1.getMonth()!= mStartDate.getMonth() ) || ( d1.getDate() != mStartDate.getDate() ) )
			{
				populateAgenda(new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())),1,true);
				return;
			}
			else
				drillDown(mStartDate);
		}
		else
		{
			if (mMode == VIEW_MODE.Agenda)
			{
				populateAgenda(new Date(StoopidHelpers.getMorningTime(mStartDate.getTime())),1,true);
			}
			else
			{
				if (mAdapter != null)
				{
					// Week and day views scroll the pager to the date's page with animation, which
					// fires onPageSelected.
					int nPos=mAdapter.getPositionForDate(mStartDate);
					ViewPager pager=(ViewPager) findViewById(R.id.day_pager);
					pager.setCurrentItem(nPos,true);
				}
			}
		}
	}
	
	@Override
	public RefreshableView.VIEW_TYPE getViewType() { return RefreshableView.VIEW_TYPE.Calendar; }

	private int getScrollPosition()
	{
		// Starts at hour 8; a work start hour from 0 to 19 replaces it.
		int nDefault = 8;
		double dZoom=0;

		try
		{
			if (mRuntime != null && mRuntime.WorkStartTime != null )
			{
				if (mRuntime.WorkStartTime.getHours() < 20 && mRuntime.WorkStartTime.getHours() >= 0)
					nDefault = mRuntime.WorkStartTime.getHours();
			}
		}
		catch (Throwable th)
		{

		}

		// A zoom under 50 percent counts as 100 percent.
		dZoom = ((double) mRuntime.CalendarZoomPercent/100.00);
		if (dZoom < 0.5)
			dZoom = 1;

		// Example: work start at 9 with zoom 150 gives (int)(40*1.5)=60 per hour, so 540; the
		// default hour 8 at zoom 100 gives 320.
		nDefault *= ((int) (40* dZoom));

		return nDefault;
	}
	
	/**
	 * No-op: size changes need no relayout here.
	 */
	@Override
	public void onSizeChanged(View layout, int w, int h, int dw)
	{
	}
}
