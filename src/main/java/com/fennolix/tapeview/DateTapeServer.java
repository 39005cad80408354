/*
 * Serves days to the tape: the current Calendar is the centre, and offsets count whole days.
 * Display strings show only the day of month, so an offset of -1 from the 1st rolls to the
 * previous month's last day. savePosition and restorePosition bracket a temporary move.
 */
package com.fennolix.tapeview;

import java.util.Calendar;

public class DateTapeServer extends TapeServer
{
	Calendar mCurrentDate=Calendar.getInstance();
	Calendar mSavedDate=null;
	public Object getTapeValue()
	{
		return mCurrentDate;
	}

	
	@Override
	public Object getTapeValueAtOffset(int offset)
	{
		Calendar cal=(Calendar)mCurrentDate.clone();
		cal.add(Calendar.DATE,offset);
		return cal;		
	}

	@Override
	public boolean offsetTape(int offset)
	{
		mCurrentDate.add(Calendar.DATE, offset);
		return true;
	}

	@Override
	public String getDisplayString(Object value)
	{
		Calendar cal=(Calendar)value;
		return ""+cal.get(Calendar.DATE);
	}

	@Override
	public void savePosition()
	{
		mSavedDate=(Calendar)mCurrentDate.clone();
	}

	@Override
	public void restorePosition()
	{
		if (mSavedDate!=null)
		{
			// The saved clone itself becomes current, so a further save is needed before the next
			// restore.
			mCurrentDate=mSavedDate;
		}
	}


	public void goTo(Calendar cal)
	{
		mCurrentDate=cal;
		
	}

}
