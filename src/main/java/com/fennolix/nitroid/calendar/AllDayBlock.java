/*
 * Draws the events shown as spanning (all-day or crossing midnight), each as a bar across its
 * days. init keeps the spanning events that overlap the shown range and puts each one in the first
 * row that is free at its start, taking them in list order. The row count sets the measured
 * height. onDraw turns each event's first and last day into column edges counted from the start
 * morning and draws them through drawEvent, which records the hit rectangles. When a listener is
 * set (a pager page), an extra top row holds the day labels.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.text.format.DateFormat;
import android.view.GestureDetector;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Date;

/**
 * Strip above the DayView with the events shown as spanning (all-day or crossing midnight), each
 * a bar across its days, stacked in rows. On a pager page it also labels the day columns.
 */
public class AllDayBlock extends FlippableView {
	/**
	 * The same unzoomed gutter width as DayView's, scaled by mZoom in hdrWidth.
	 */
	private static final int HEADER_WD = 20;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/**
	 * mSpanning and mRows are parallel: mRows.get(i) is the row of mSpanning.get(i).
	 */
	private ArrayList<Event> mSpanning = new ArrayList<Event>();
	private ArrayList<Integer> mRows = new ArrayList<Integer>();
	private int mnRows = 0;

	public AllDayBlock(Context ctx, CalendarView host, GestureDetector gd, ArrayList<Event> events, Date start, int nDays,
			int nCurrDay) {
		super(ctx, host, gd, null);
		init(events, start, nDays, nCurrDay);
	}

	/** A pager page reporting to the listener. */
	public AllDayBlock(Context ctx, ICalendarActionListener l, ArrayList<Event> events, Date start, int nDays, int nCurrDay) {
		super(ctx, null, null, l);
		init(events, start, nDays, nCurrDay);
	}

	/**
	 * setEvents runs first, so mnDays is already clamped to at least 1 when the range end is
	 * computed.
	 */
	void init(ArrayList<Event> events, Date start, int nDays, int nCurrDay) {
		setEvents(events, start, nDays, nCurrDay);
		mSpanning.clear();
		mRows.clear();
		ArrayList<Long> rowEnds = new ArrayList<Long>();
		// Exclusive end of the shown range. For example, a Monday 00:00 start with 7 days ends at
		// the next Monday 00:00.
		long end = start.getTime() + mnDays * DAY_MS;
		for (Event evt : mEvents) {
			if (evt.StartDateTime == null || evt.EndDateTime == null || !evt.isShownAsSpanningEvent(start, mnDays)
					|| evt.StartDateTime.getTime() >= end || evt.EndDateTime.getTime() <= start.getTime())
				continue;
			int row = 0;
			// Takes the first row whose last end is not after this start. With A from Mon to Wed
			// 00:00 in row 0, B from Tue to Thu goes to row 1, and C starting Wed 00:00 fits back
			// into row 0.
			while (row < rowEnds.size() && rowEnds.get(row) > evt.StartDateTime.getTime())
				row++;
			if (row == rowEnds.size())
				rowEnds.add(0L);
			rowEnds.set(row, evt.EndDateTime.getTime());
			mSpanning.add(evt);
			mRows.add(row);
		}
		// The row count drives the height in onMeasure. With no spanning events only the label row
		// and 2px remain.
		mnRows = rowEnds.size();
	}

	private int hdrWidth() {
		return (int) (HEADER_WD * mZoom);
	}

	private float rowHeight() {
		return mPaint.descent() - mPaint.ascent() + 6;
	}

	private float labelHeight() {
		return mListener != null ? rowHeight() : 0;
	}

	private float colWidth() {
		// A float, so for example (720 - 20) / 7 gives 100 per column, with no rounding built up
		// across columns.
		return (getWidth() - hdrWidth()) / (float) mnDays;
	}

	/** The morning of the day column under the point. */
	@Override
	protected Date timeAt(float x, float y) {
		if (x < hdrWidth())
			return null;
		// min keeps the rightmost pixels from landing in a column index equal to nDays. dayAt(n)
		// is the start date plus n days.
		return dayAt(Math.min(mnDays - 1, (int) ((x - hdrWidth()) / colWidth())));
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		if (w == 0)
			w = getResources().getDisplayMetrics().widthPixels;
		// For example, two rows on a pager page measure as three row heights plus 2px.
		setMeasuredDimension(w, (int) (labelHeight() + mnRows * rowHeight() + 2));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cw = colWidth();
		long morning = StoopidHelpers.getMorningTime(mStartDate.getTime());
		if (mListener != null) {
			mPaint.setColor(Color.DKGRAY);
			// One label per column. A single-day page gets the long form with weekday, day, month
			// and year.
			for (int d = 0; d < mnDays; d++)
				canvas.drawText(DateFormat.format(mnDays > 1 ? "E dd" : "EEEE, dd MMM, yyyy", dayAt(d)).toString(),
						hdrWidth() + d * cw + 2, -mPaint.ascent() + 2, mPaint);
		}
		for (int i = 0; i < mSpanning.size(); i++) {
			Event evt = mSpanning.get(i);
			// The column where the bar starts, clamped to 0 for events that began before the
			// range.
			float first = Math.max(0, (StoopidHelpers.getMorningTime(evt.StartDateTime.getTime()) - morning) / (float) DAY_MS);
			// An all-day event ends at the next midnight; other spanning ones cover their last day too.
			long last = evt.IsAllDay ? evt.EndDateTime.getTime() - 1 : evt.EndDateTime.getTime();
			// days is the exclusive end column, not a count. For an all-day event from Tue 00:00
			// to Wed 00:00, with a Monday start, last falls on Tuesday, so days = 1 + 1 = 2 and
			// the bar covers column 1 only. The value is clamped to mnDays.
			float days = Math.min(mnDays, (StoopidHelpers.getMorningTime(last) - morning) / (float) DAY_MS + 1);
			float top = labelHeight() + mRows.get(i) * rowHeight();
			// Math.round absorbs days that are not exactly DAY_MS long across daylight-saving
			// changes. For example, 23/24 ≈ 0.96 rounds to 1.
			drawEvent(canvas, evt, new RectF(hdrWidth() + Math.round(first) * cw + 1, top + 1,
					hdrWidth() + Math.round(days) * cw - 1, top + rowHeight() - 1));
		}
	}
}
