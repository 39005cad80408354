/*
 * Holds one calendar load request: the range (nDays from start) and a single target. Each
 * constructor sets either mList or mBlock, and AsyncCalendarLoader chooses its path by testing
 * mBlock.
 */
package com.fennolix.nitroid.calendar;

import android.widget.ListView;

import java.util.Date;

/**
 * What AsyncCalendarLoader loads (nDays from start) and where the result goes: an agenda list or a
 * month block.
 */
public class CalendarLoaderParam {
	/**
	 * Exactly one of mList and mBlock is non-null.
	 */
	ListView mList = null;
	MonthBlock mBlock = null;
	Date mStart;
	int mnDays;
	String mHeader;
	/**
	 * Only the list constructor sets this. Month block requests leave it false.
	 */
	boolean mbShowLoading;

	/** The listener's screen wires the list's clicks and context menu itself (setupNavButtons). */
	public CalendarLoaderParam(ListView target, Date start, int nDays, String headerText, boolean showLoading,
			ICalendarActionListener l) {
		mList = target;
		mStart = start;
		mnDays = nDays;
		mHeader = headerText;
		mbShowLoading = showLoading;
	}

	public CalendarLoaderParam(MonthBlock target, Date start, int nDays, String headerText) {
		mBlock = target;
		mStart = start;
		mnDays = nDays;
		mHeader = headerText;
	}
}
