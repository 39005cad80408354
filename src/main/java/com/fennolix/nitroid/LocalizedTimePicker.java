/*
 * Keeps the dialog title in step with the chosen time, at creation and on each change.
 */
package com.fennolix.nitroid;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Time picker in 12 or 24 hour mode whose title is the chosen time in the locale's format.
 */
public class LocalizedTimePicker extends TimePickerDialog
{
	private boolean mIs24;

	public LocalizedTimePicker(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView)
	{
		super(context, callBack, hourOfDay, minute, is24HourView);
		mIs24 = is24HourView;
		setLocalizedTitle(hourOfDay, minute);
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
	{
		super.onTimeChanged(view, hourOfDay, minute);
		setLocalizedTitle(hourOfDay, minute);
	}

	private void setLocalizedTitle(int hourOfDay, int minute)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		cal.set(Calendar.MINUTE, minute);
		// In 24 hour mode the title is hours and minutes padded to two digits, so 7 and 5 give
		// 07:05; otherwise the locale's SHORT time format is applied to a Calendar set to that
		// hour and minute.
		setTitle(mIs24 ? String.format("%02d:%02d", hourOfDay, minute)
				: DateFormat.getTimeInstance(DateFormat.SHORT).format(cal.getTime()));
	}
}
