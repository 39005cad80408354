/*
 * Supplies a ViewPager with pages that each show a calendar block for one month, counted from a
 * start date. The middle position of a fixed page range maps to the start date's month.
 * instantiateItem inflates a layout and builds a MonthBlock for the page's month. It hands the
 * block the current event list and the first day of its grid, then starts an AsyncCalendarLoader
 * to load that grid's events. getDateForPos and getStartDateForEvents both turn a position into
 * dates by adding a month offset to mStartDate. Pager state is neither saved nor restored.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MonthBlockAdapter  extends PagerAdapter {


	public static int MAX_PAGER_ITEMS = 1000;
	/**
	 * Position 500 shows the start month, leaving 500 months of paging in each direction; position
	 * 499 is one month earlier and 502 is two months later.
	 */
	public static int PAGER_START_OFFSET = MAX_PAGER_ITEMS/2;

	
	private final static int HEADER_WD = 20;
	protected static int mViewWidth = -1;
	Date mStartDate = new Date();
	CalendarView.VIEW_MODE mMode = CalendarView.VIEW_MODE.Day;
	/**
	 * Length of the visible selection in days, chosen per mode in the constructor.
	 */
	int mnDays = 1;
	
	private int zoomedHdrWidth = HEADER_WD;
	
	RuntimeSettings mRuntime=null;
	
    
	ICalendarActionListener mCalendarActionListener = null;
	ArrayList<boolean[]> mDayPops = new ArrayList<boolean[]>();
	
	protected ArrayList<Event> mEvents = null;
	
	
	/**
	 * Number of days of events loaded per page: 42 days, six weeks of seven.
	 */
	private int mnEventDays = 42;


	public MonthBlockAdapter(Context ctx, ICalendarActionListener listener, Date StartDate,
			CalendarView.VIEW_MODE mode) {
		mStartDate = StartDate;
		mMode = mode;

		// Month mode uses 42 days to cover the full six-week grid; any mode not listed keeps the
		// default of 1.
		switch(mMode)
		{
		case Day:
			mnDays = 1;
			break;
		case Month:
			mnDays = 42;
			break;
		case Agenda:
			mnDays = 1;
			break;
		case Week:
			mnDays = 7;
			break;
		}		    	    
		

		mCalendarActionListener = listener;
		// Needed later by getStartDateForEvents, which reads the custom first weekday from it.
		mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(ctx);
	}
	

	
	
	@Override
	public void destroyItem(View view, int position, Object object) {
		if (object != null) {
		  ((ViewPager) view).removeView((View) object);
		}
		
		}    

	@Override
	public void finishUpdate(View container) {
		
	}


	@Override
	public int getCount() {
		return MAX_PAGER_ITEMS;
	}

	
	public java.util.Date getDateForPos(int pos)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		// Calendar.add clamps the day, so a 31st plus one month lands on the last day of a shorter
		// month.
		cal.add(Calendar.MONTH, pos-PAGER_START_OFFSET);
		return cal.getTime();
	}
	
	
	@Override
	public Object instantiateItem(View container, int pos) {
	    LayoutInflater inflater = (LayoutInflater) container.getContext()
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View view = inflater.inflate(R.layout.flip_monthblock, null);
	    
	   
	    LinearLayout llall = (LinearLayout)view.findViewById(R.id.lvViewMonthHolder);
	    
	    // Clears the holder so the new MonthBlock is its only child.
	    llall.removeAllViews();
	    
	    // load the first context to fill out month view
	    Date date = getStartDateForEvents(pos);
	    MonthBlock mb = new MonthBlock(container.getContext());
	    mb.setCalendarActionListener(mCalendarActionListener);
	    Date startDate = getDateForPos(pos);
	    // The selection gets the plain month-offset date, while events use the grid start computed
	    // above.
	    mb.setCurrentSelection(startDate, mnDays, mMode);

	    
	     
		// give the current set of events to the block view
		mb.initEvents(mEvents, date);
		llall.addView(mb);

	    
	    if(view != null){
	        ((ViewPager) container).addView(view,0);
	      }
	    
	    AsyncCalendarLoader acl = new AsyncCalendarLoader();
	    // Loads mnEventDays of events starting at the grid's first day into this block.
	    acl.execute(new CalendarLoaderParam(mb, date, mnEventDays, null));
	    
	    return view;	 
	    
	}



	@Override
	public boolean isViewFromObject(View view, Object object) {
	    // A page matches only when the object returned by instantiateItem is this same view
	    // instance.
	    return view == ((View) object);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
	
	
	public Date getStartDateForEvents(int pos)
	{
		// 1 is Calendar.SUNDAY, the default week start.
		int nFirstDOW = 1;

		
		Calendar cal = Calendar.getInstance();
		// The time is first passed through getMorningTime and then shifted by the page's month
		// offset, the same offset getDateForPos uses.
		cal.setTimeInMillis(StoopidHelpers.getMorningTime(mStartDate.getTime()));
		cal.add(Calendar.MONTH, pos-PAGER_START_OFFSET);

		// go down to first of month
		while(cal.get(Calendar.DAY_OF_MONTH) > 1)
			cal.add(Calendar.DAY_OF_MONTH, -1);
		
		// go down to start of calendar

		if (mRuntime.CustomWeekDays) {
			// FirstDay is shifted by one to fit Calendar's 1..7 DAY_OF_WEEK range; a value outside
			// that range would keep the loop below from ending.
			nFirstDOW = mRuntime.FirstDay+1;
		}
		
		// Steps back day by day from the 1st to the week start; if the 1st is a Wednesday and
		// weeks start on Sunday, it moves back three days.
		while(cal.get(Calendar.DAY_OF_WEEK) != nFirstDOW)
			cal.add(Calendar.DAY_OF_MONTH, -1);

		
		return cal.getTime();
	}
}
