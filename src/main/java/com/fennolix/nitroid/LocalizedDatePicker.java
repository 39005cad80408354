/*
 * Sets the picker's first weekday from the default Calendar and rewrites the title with the
 * default locale's FULL date format on creation and on every date change.
 */
package com.fennolix.nitroid;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date picker whose title is the chosen date written the locale's way and whose calendar starts
 * the week on the locale's first day.
 */
public class LocalizedDatePicker extends DatePickerDialog
{
	public LocalizedDatePicker(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth)
	{
		super(context, callBack, year, monthOfYear, dayOfMonth);
		getDatePicker().setFirstDayOfWeek(Calendar.getInstance().getFirstDayOfWeek());
		setLocalizedTitle(year, monthOfYear, dayOfMonth);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth)
	{
		super.onDateChanged(view, year, month, dayOfMonth);
		setLocalizedTitle(year, month, dayOfMonth);
	}

	private void setLocalizedTitle(int year, int month, int day)
	{
		// Months are zero-based in both DatePicker and GregorianCalendar, so they pass straight
		// through.
		setTitle(DateFormat.getDateInstance(DateFormat.FULL).format(new GregorianCalendar(year, month, day).getTime()));
	}
}
