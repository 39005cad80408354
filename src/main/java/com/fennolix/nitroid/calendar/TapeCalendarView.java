/*
 * Puts a horizontal date tape on the calendar screen and keeps the tape and the calendar's start
 * date in step. setContent builds the tape over the server held in dts. Picking a day on the tape
 * calls gotoDate, which moves the calendar to the morning of that day. goToToday must run after
 * setContent, because it uses both dts and mTape.
 */
package com.fennolix.nitroid.calendar;

import android.widget.LinearLayout;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.tapeview.DateTapeServer;
import com.fennolix.tapeview.TapeChangeListener;
import com.fennolix.tapeview.TapeView;

import java.util.Calendar;
import java.util.Date;

public class TapeCalendarView extends CalendarView
{
	TapeView mTape=null;
	DateTapeServer dts=new DateTapeServer();
	@Override
	protected void setContent()
	{    StoopidHelpers.setContentViewWithCatch(this, R.layout.view_flipper_tape);
  		 MAX_AGENDA_DAYS=7;
  		 
  		LinearLayout ll=(LinearLayout)findViewById(R.id.vwTickerBlock);
	    ll.removeAllViews();
	    // A fresh server is made here so the tape and goToToday drive the same object.
	    dts=new DateTapeServer();
	    mTape = new TapeView(this,dts);
	    
		ll.addView(mTape);
		
		mTape.setTapeChangeListener(new TapeChangeListener()
		{
			public void OnSelectionChanged(Object value)
			{
				gotoDate((Calendar)value);
			
			}
			
		});
		
		
	}

	
	
	protected void goToToday()
	{
		Calendar cal=Calendar.getInstance();
		gotoDate(cal);
		// The server keeps this very Calendar, so later tape moves change it in place; gotoDate
		// has already copied its time.
		dts.goTo(cal);
		mTape.invalidate();
		
	}

	
	protected void gotoDate(Calendar cal)
	{
		
		mStartDate = cal.getTime();
		// Cuts the chosen moment back to the morning of its day before the inherited view is
		// refreshed.
		mStartDate = new Date(StoopidHelpers.getMorningTime(mStartDate.getTime()));
		nCurrDay=0;
		normalize();
		updateView(true);
	}

	@Override
	protected boolean lockAgendaView()
	{
		return true;
	}

	@Override
	protected boolean lockAgendaViewDates()
	{
		return false;
	}

}
