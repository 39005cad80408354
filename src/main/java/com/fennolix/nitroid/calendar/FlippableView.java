/*
 * Base for the custom-drawn calendar views: the shared range, zoom, paint and event selection.
 * Subclasses call super.onDraw first, which clears the hit lists, then call drawEvent for each
 * block, which draws it and records its rectangle. A press is matched to the last rectangle drawn
 * that contains it (eventAt) and to a time slot (timeAt from the subclass). select then reports
 * the event to the host activity or to the listener. On the host path the activity's detector
 * drives the view. Otherwise PageGestures turns taps and long presses into listener calls.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Custom-drawn calendar surface (DayView, AllDayBlock, MonthView) showing nDays from a start
 * morning. It remembers where each event was drawn, so a press tells which event or time slot was
 * hit. On CalendarView (host) the activity's gesture detector gets the touches; on a pager page
 * the view runs its own detector and reports to the ICalendarActionListener.
 */
public class FlippableView extends View {
	/**
	 * Fill used when the event has no category color.
	 */
	protected static final int EVENT_COLOR = Color.rgb(160, 200, 255);
	protected CalendarView mHost = null;
	protected ICalendarActionListener mListener = null;
	protected GestureDetector mGestureDetector = null;
	protected ArrayList<Event> mEvents = new ArrayList<Event>();
	protected Date mStartDate = new Date();
	protected int mnDays = 1;
	protected int mnCurrDay = 0;
	/**
	 * From the settings percentage. Values below 50% fall back to 1.0, so 0 gives 1.0 and 150
	 * gives 1.5.
	 */
	protected double mZoom = 1.0;
	protected RuntimeSettings mRuntime;
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Event mSelectedEvent = null;
	protected Date mSelectedTime = null;
	protected boolean mbDrillDown = false;
	/** Where each event was last drawn, parallel to mHitEvents. */
	protected ArrayList<RectF> mHitRects = new ArrayList<RectF>();
	protected ArrayList<Event> mHitEvents = new ArrayList<Event>();
	/** Down time of the last touch this view received itself. */
	private long mDownTime = -1;

	public FlippableView(Context ctx, CalendarView host, GestureDetector gd, ICalendarActionListener l) {
		super(ctx);
		mHost = host;
		mListener = l;
		// A host shares the activity's detector. A pager page gets its own PageGestures detector.
		mGestureDetector = gd != null ? gd : new GestureDetector(ctx, new PageGestures());
		mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(ctx);
		mZoom = mRuntime.CalendarZoomPercent / 100.0;
		if (mZoom < 0.5)
			mZoom = 1.0;
		// 12 scaled pixels at 100% zoom, grown or shrunk with it.
		mPaint.setTextSize((float) (12 * mZoom * getResources().getDisplayMetrics().scaledDensity));
		setLongClickable(true);
	}

	protected void setEvents(ArrayList<Event> events, Date start, int nDays, int nCurrDay) {
		// Null becomes an empty list, so the draw loops need no null check. nDays is clamped to 1
		// so the column-width divisions never divide by zero.
		mEvents = events != null ? events : new ArrayList<Event>();
		mStartDate = start;
		mnDays = Math.max(1, nDays);
		mnCurrDay = nCurrDay;
		// requestLayout because the height can depend on the events (AllDayBlock rows).
		requestLayout();
		invalidate();
	}

	/** Initial vertical scroll in px. */
	public int getScrollPosition() {
		return 0;
	}

	/** True when the last press hit no event: a tap then opens the day. */
	public boolean DrillDownOnNextTap() {
		return mbDrillDown;
	}

	/**
	 * Selects the event under a press this view received (false for presses on other views),
	 * and remembers the time slot under it.
	 */
	public boolean onShowPressView(MotionEvent e) {
		// A press is handled only if its down time matches the one this view recorded in
		// onTouchEvent, so presses received by other views are ignored.
		if (e.getDownTime() != mDownTime)
			return false;
		Event evt = eventAt(e.getX(), e.getY());
		mSelectedTime = timeAt(e.getX(), e.getY());
		// A press on empty space marks the next tap as a drill-down.
		mbDrillDown = evt == null;
		select(evt);
		return evt != null;
	}

	public Date getSelectedTime() {
		return mSelectedTime;
	}

	protected void select(Event evt) {
		mSelectedEvent = evt;
		invalidate();
		if (mHost != null) {
			mHost.updateSelectedEvent(evt);
			RectF r = rectOf(evt);
			// Only a DayView scrolls vertically inside the host, so only it asks to bring the
			// block into view.
			if (r != null && this instanceof DayView)
				mHost.ensureRectVisible((int) r.top, (int) r.height());
		} else if (mListener != null)
			mListener.updateSelectedEvent(evt);
	}

	protected Event eventAt(float x, float y) {
		// Searched from the end, so the block drawn last (on top) wins where blocks overlap.
		for (int i = mHitRects.size() - 1; i >= 0; i--)
			if (mHitRects.get(i).contains(x, y))
				return mHitEvents.get(i);
		return null;
	}

	private RectF rectOf(Event evt) {
		int i = evt == null ? -1 : mHitEvents.indexOf(evt);
		return i < 0 ? null : mHitRects.get(i);
	}

	/** The time slot at a point, or null. */
	protected Date timeAt(float x, float y) {
		return null;
	}

	protected Date dayAt(int nDay) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		cal.add(Calendar.DAY_OF_MONTH, nDay);
		return cal.getTime();
	}

	/** Draws one event block and records it for hit tests. */
	protected void drawEvent(Canvas canvas, Event evt, RectF r) {
		Integer col = evt.getCategoryColor();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(col != null ? col : EVENT_COLOR);
		canvas.drawRect(r, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		// The selected event gets a thick red border, the others a thin dark one.
		mPaint.setColor(evt == mSelectedEvent ? Color.RED : Color.DKGRAY);
		mPaint.setStrokeWidth(evt == mSelectedEvent ? 3 : 1);
		canvas.drawRect(r, mPaint);
		mPaint.setStrokeWidth(0);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.BLACK);
		canvas.save();
		// The clip keeps long subjects inside the block. save and restore undo it for the next
		// block.
		canvas.clipRect(r);
		canvas.drawText(evt.Subject != null ? evt.Subject : "", r.left + 3, r.top - mPaint.ascent() + 1, mPaint);
		canvas.restore();
		// Recorded as drawn. onDraw clears the lists first, so they always describe the last
		// frame.
		mHitRects.add(r);
		mHitEvents.add(evt);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mHitRects.clear();
		mHitEvents.clear();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Recorded before the detector runs, so onShowPressView, called from its callbacks, sees
		// the current down time.
		if (e.getAction() == MotionEvent.ACTION_DOWN)
			mDownTime = e.getDownTime();
		mGestureDetector.onTouchEvent(e);
		// On the host path the activity handles the selection at the down event.
		if (e.getAction() == MotionEvent.ACTION_DOWN && mHost != null)
			mHost.onShowPressInternal(e);
		// Always consumes the event, so the detector gets the rest of the gesture.
		return true;
	}

	/** Pager pages: tap selects (or, on a free slot of a multi-day view, opens that day), long press opens the menu. */
	class PageGestures extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			onShowPressView(e);
			// Single-day views only select. In multi-day views a tap on a free slot opens the
			// morning of that day.
			if (mbDrillDown && mnDays > 1 && mSelectedTime != null && mListener != null)
				mListener.drillDown(new Date(StoopidHelpers.getMorningTime(mSelectedTime.getTime())));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			onShowPressView(e);
			if (mListener == null)
				return;
			// A long press on an event goes to longPressEvent. A long press on a free slot goes to
			// longPressTime with the slot's time.
			if (mSelectedEvent != null && !mbDrillDown)
				mListener.longPressEvent(FlippableView.this, mSelectedEvent);
			else if (mSelectedTime != null)
				mListener.longPressTime(FlippableView.this, mSelectedTime);
		}
	}
}
