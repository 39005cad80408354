/*
 * Callbacks from the calendar's pages, navigator and agenda loader to their host screen, carrying
 * a pressed view with an event or time, a selection change, or a chosen day.
 */
package com.fennolix.nitroid.calendar;

import android.view.View;

import com.fennolix.data.appobjects.Event;

import java.util.Date;

/**
 * What the pager pages (DayView, AllDayBlock, MonthBlock) and the agenda loader report to the
 * calendar screen.
 */
public interface ICalendarActionListener {
	void longPressEvent(View eventView, Event evt);

	void longPressTime(View eventView, Date time);

	/** null clears the selection. */
	void updateSelectedEvent(Event evt);

	/** Show the given day alone in Day view. */
	void drillDown(Date day);

	void daySelected(Date day);

	/** dw is the width of one day column. */
	void onSizeChanged(View layout, int w, int h, int dw);
}
