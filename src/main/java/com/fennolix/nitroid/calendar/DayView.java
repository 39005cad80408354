/*
 * Draws the timed grid: an hour gutter, then nDays columns of 24 hour rows, with today and the
 * selected column tinted. Each column draws its own events (drawDay). The events are sorted by
 * start and cut into clusters of overlaps, and each event takes the first lane free at its start.
 * A cluster's column width is split evenly among its lanes, and yFor turns times into pixels at
 * zoomedRowHeight per hour. The FlippableView base records the blocks for hit tests, and timeAt
 * maps a point back to a half-hour slot.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.widget.ScrollView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Timed grid: an hour gutter, then nDays columns of 24 hour rows; each event that is not shown as
 * spanning (all-day or crossing midnight, see AllDayBlock) is drawn in its slot, overlapping ones
 * side by side.
 */
public class DayView extends FlippableView {
	private static final int ROW_HT = 40;
	private static final int HEADER_WD = 20;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	/**
	 * Scaled by zoom in init. Hour h starts at h * zoomedRowHeight pixels.
	 */
	public int zoomedRowHeight = ROW_HT;
	protected int zoomedHdrWidth = HEADER_WD;

	public DayView(Context ctx, CalendarView host, GestureDetector gd, ArrayList<Event> events, Date start, int nDays,
			int nCurrDay, ScrollView sv) {
		super(ctx, host, gd, null);
		init(events, start, nDays, nCurrDay);
	}

	/** A pager page reporting to the listener. */
	public DayView(Context ctx, ICalendarActionListener l, ArrayList<Event> events, Date start, int nDays, int nCurrDay) {
		super(ctx, null, null, l);
		init(events, start, nDays, nCurrDay);
	}

	public void update(Context ctx, CalendarView host, GestureDetector gd, ArrayList<Event> events, Date start, int nDays,
			int nCurrDay) {
		mHost = host;
		if (gd != null)
			mGestureDetector = gd;
		init(events, start, nDays, nCurrDay);
	}

	private void init(ArrayList<Event> events, Date start, int nDays, int nCurrDay) {
		// Set before setEvents, whose requestLayout measures with the new row height.
		zoomedRowHeight = (int) (ROW_HT * mZoom);
		zoomedHdrWidth = (int) (HEADER_WD * mZoom);
		setEvents(events, start, nDays, nCurrDay);
	}

	/** The work start hour (8 when unset or after 19:00) at the top. */
	@Override
	public int getScrollPosition() {
		int hour = 8;
		// For example, a 07:30 work start gives hour 7, so 280px at 100% zoom. A start at 20:00 or
		// later falls back to 8.
		if (mRuntime.WorkStartTime != null && mRuntime.WorkStartTime.getHours() < 20)
			hour = mRuntime.WorkStartTime.getHours();
		return hour * zoomedRowHeight;
	}

	private float colWidth() {
		return (getWidth() - zoomedHdrWidth) / (float) mnDays;
	}

	/** The half hour under the point. */
	@Override
	protected Date timeAt(float x, float y) {
		if (x < zoomedHdrWidth || y < 0)
			return null;
		int nDay = Math.min(mnDays - 1, (int) ((x - zoomedHdrWidth) / colWidth()));
		// Clamped to slot 47, 23:30. For example, y = 100 with 40px rows gives slot 5, 02:30.
		int nHalf = Math.min(47, (int) (y * 2 / zoomedRowHeight));
		// Each of the 48 slots is DAY_MS / 48, 30 minutes, after that day's start.
		return new Date(dayAt(nDay).getTime() + nHalf * DAY_MS / 48);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		if (w == 0)
			w = getResources().getDisplayMetrics().widthPixels;
		// The full 24 hours. The enclosing ScrollView shows only part of it.
		setMeasuredDimension(w, 24 * zoomedRowHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A pager page also gets the column width, cast to int.
		if (mListener != null)
			mListener.onSizeChanged(this, w, h, (int) colWidth());
		else if (mHost != null)
			mHost.resized(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cw = colWidth();
		long today = StoopidHelpers.getMorningTime(System.currentTimeMillis());
		canvas.drawColor(Color.WHITE);
		for (int d = 0; d < mnDays; d++) {
			long morning = StoopidHelpers.getMorningTime(dayAt(d).getTime());
			float left = zoomedHdrWidth + d * cw;
			// Today is tinted green. In multi-day views the column mnCurrDay is tinted light blue,
			// and today's color wins when both apply.
			if (morning == today || (mnDays > 1 && d == mnCurrDay)) {
				mPaint.setColor(morning == today ? Color.rgb(235, 255, 235) : Color.rgb(240, 240, 255));
				canvas.drawRect(left, 0, left + cw, getHeight(), mPaint);
			}
			mPaint.setColor(Color.LTGRAY);
			canvas.drawLine(left, 0, left, getHeight(), mPaint);
		}
		for (int h = 0; h < 24; h++) {
			int y = h * zoomedRowHeight;
			mPaint.setColor(Color.LTGRAY);
			canvas.drawLine(0, y, getWidth(), y, mPaint);
			mPaint.setColor(Color.DKGRAY);
			// The baseline is one ascent below the hour line, so the label sits just under it.
			canvas.drawText("" + h, 2, y - mPaint.ascent(), mPaint);
		}
		// Drawn after the grid, so the event blocks cover the lines.
		for (int d = 0; d < mnDays; d++)
			drawDay(canvas, d, zoomedHdrWidth + d * cw, cw);
	}

	/** Overlapping events share the column: each cluster is split into as many lanes as it needs. */
	private void drawDay(Canvas canvas, int d, float left, float cw) {
		long morning = StoopidHelpers.getMorningTime(dayAt(d).getTime());
		ArrayList<Event> day = new ArrayList<Event>();
		// An event ending exactly at this midnight is skipped unless it also starts there. So
		// 22:00 to 00:00 shows only on its own day, and a zero-length event at 00:00 still shows.
		for (Event evt : mEvents)
			if (evt.StartDateTime != null && evt.EndDateTime != null && !evt.isShownAsSpanningEvent(mStartDate, mnDays)
					&& evt.StartDateTime.getTime() < morning + DAY_MS && evt.EndDateTime.getTime() >= morning
					&& (evt.EndDateTime.getTime() > morning || evt.StartDateTime.getTime() == morning))
				day.add(evt);
		// Sorting by start is what lets the cluster scan below stop at the first event that starts
		// after the running end.
		Collections.sort(day, new Comparator<Event>() {
			public int compare(Event a, Event b) {
				return a.StartDateTime.compareTo(b.StartDateTime);
			}
		});
		int first = 0;
		while (first < day.size()) {
			ArrayList<Long> laneEnds = new ArrayList<Long>();
			// Sized for the whole day and rebuilt for each cluster. Only indexes first to last-1
			// are used.
			int[] lanes = new int[day.size()];
			long clusterEnd = day.get(first).EndDateTime.getTime();
			int last = first;
			for (; last < day.size(); last++) {
				Event evt = day.get(last);
				// With A 9-10, B 9:30-11 and C 11-12, C starts exactly at clusterEnd 11. So A and
				// B form one cluster in two lanes, and C starts a new cluster at full width.
				if (last > first && evt.StartDateTime.getTime() >= clusterEnd)
					break;
				clusterEnd = Math.max(clusterEnd, evt.EndDateTime.getTime());
				int lane = 0;
				// Reuses the first lane whose last event ended by this start.
				while (lane < laneEnds.size() && laneEnds.get(lane) > evt.StartDateTime.getTime())
					lane++;
				if (lane == laneEnds.size())
					laneEnds.add(0L);
				laneEnds.set(lane, evt.EndDateTime.getTime());
				lanes[last] = lane;
			}
			// Every event in the cluster gets this width, even one that overlaps nothing at its
			// own time.
			float lw = cw / laneEnds.size();
			for (int i = first; i < last; i++) {
				Event evt = day.get(i);
				float top = yFor(evt.StartDateTime.getTime() - morning);
				// At least half an hour tall, so very short events can still be read and tapped.
				float bottom = Math.max(yFor(evt.EndDateTime.getTime() - morning), top + zoomedRowHeight / 2f);
				drawEvent(canvas, evt, new RectF(left + lanes[i] * lw + 1, top, left + (lanes[i] + 1) * lw - 1, bottom));
			}
			first = last;
		}
	}

	private float yFor(long msFromMorning) {
		// Clamped to the day, so parts before this morning or after midnight are cut off. For
		// example, 6 hours with 40px rows gives 240.
		return Math.max(0, Math.min(DAY_MS, msFromMorning)) * 24f * zoomedRowHeight / DAY_MS;
	}
}
