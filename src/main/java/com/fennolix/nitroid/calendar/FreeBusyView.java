/*
 * Draws a scrollable free/busy grid and turns taps into a new meeting time. updateFreeBusyData
 * supplies the attendee rows, grid start and day count, scrollX supplies the horizontal offset,
 * and setTimes supplies the meeting. onDraw walks only the visible 30-minute slots, painting each
 * attendee's bar, the meeting overlay and the hour marks. Touches go to the shared
 * GestureDetector, shifted by the parent's vertical scroll. setTap takes grid coordinates and
 * moves the meeting while keeping its length; the result is read back through getStartTime and
 * getEndTime.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fennolix.nitroid.helpers.FreeBusyData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Availability grid: a date/hour header, then per attendee a label line and a bar of 30-minute
 * slots over nDays coloured by FreeBusyData.getBlockColor. The chosen meeting time is drawn over
 * the bars (green, or cyan where someone is not free). The activity scrolls it sideways (scrollX);
 * a tap moves the meeting to the tapped slot, keeping its length.
 */
public class FreeBusyView extends View {
	private static final long SLOT_MS = 30L * 60 * 1000;
	private GestureDetector mGestureDetector;
	private ArrayList<FreeBusyData> mData = new ArrayList<FreeBusyData>();
	private Date mStart = new Date();
	private int mnDays = 14;
	private int mScrollX = 0;
	private long mSelStart = 0;
	private long mSelEnd = 0;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Pixel width of one slot, 12 dp. At density 2 that is 24 px, so 14 days of 48 slots span
	 * 16128 px.
	 */
	private float mSlotWidth;

	public FreeBusyView(Context ctx, GestureDetector gd) {
		super(ctx);
		mGestureDetector = gd;
		float density = getResources().getDisplayMetrics().density;
		mSlotWidth = 12 * density;
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void updateFreeBusyData(ArrayList<FreeBusyData> d, int scrollX, int scrollY, int nDays, Date start) {
		mData = d != null ? d : new ArrayList<FreeBusyData>();
		mScrollX = scrollX;
		mnDays = nDays;
		mStart = start;
		// The row count sets the measured height, so a new layout is needed as well as a redraw.
		requestLayout();
		invalidate();
	}

	public void setTimes(long start, long end) {
		mSelStart = start;
		mSelEnd = end;
		invalidate();
	}

	public long getStartTime() {
		return mSelStart;
	}

	public long getEndTime() {
		return mSelEnd;
	}

	public void scrollX(int x) {
		mScrollX = x;
		invalidate();
	}

	/** x, y in grid coordinates; true when a slot was chosen. */
	public boolean setTap(int x, int y) {
		int slot = (int) (x / mSlotWidth);
		// The x < 0 test is needed because the cast truncates toward zero: x = -5 still gives slot
		// 0. A y in the header or below the view is not a slot.
		if (x < 0 || slot >= nSlots() || y < headerHeight() || y > getHeight())
			return false;
		// An empty or inverted meeting becomes one slot long. Example at 24 px slots: x = 100
		// gives slot 4, so a 10:00–11:00 meeting on a grid starting at midnight moves to
		// 02:00–03:00.
		long len = mSelEnd > mSelStart ? mSelEnd - mSelStart : SLOT_MS;
		mSelStart = mStart.getTime() + slot * SLOT_MS;
		mSelEnd = mSelStart + len;
		invalidate();
		return true;
	}

	private int nSlots() {
		return mnDays * 48;
	}

	/**
	 * One text line plus 4 px. The header holds two such lines (dates, then hours), and each
	 * attendee row holds a label line over a bar line plus a 4 px gap.
	 */
	private float lineHeight() {
		return mPaint.descent() - mPaint.ascent() + 4;
	}

	private float headerHeight() {
		return 2 * lineHeight();
	}

	private float rowHeight() {
		return 2 * lineHeight() + 4;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		if (w == 0)
			w = getResources().getDisplayMetrics().widthPixels;
		// A width of 0 means no size was given, so the screen width is used. An empty list still
		// reserves one row.
		setMeasuredDimension(w, (int) (headerHeight() + Math.max(1, mData.size()) * rowHeight()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		float lh = lineHeight();
		// Drawing starts at the slot under the scroll offset. The two extra slots cover slots cut
		// at both edges, and the end is capped at the last slot of the grid.
		int first = (int) (mScrollX / mSlotWidth), last = Math.min(nSlots(), first + (int) (getWidth() / mSlotWidth) + 2);
		Calendar cal = Calendar.getInstance();
		for (int slot = first; slot < last; slot++) {
			cal.setTimeInMillis(mStart.getTime() + slot * SLOT_MS);
			float x = slot * mSlotWidth - mScrollX;
			for (int row = 0; row < mData.size(); row++) {
				float top = headerHeight() + row * rowHeight() + lh;
				mPaint.setColor(mData.get(row).getBlockColor(cal));
				canvas.drawRect(x, top, x + mSlotWidth, top + lh, mPaint);
			}
			long t = cal.getTimeInMillis();
			// A slot belongs to the meeting when its start lies in [start, end), so a meeting
			// ending on a slot boundary does not colour the next slot.
			if (t >= mSelStart && t < mSelEnd) {
				mPaint.setColor(isFree(cal) ? FreeBusyData.FB_COLOR_SELECTED : FreeBusyData.FB_COLOR_SELECTED_DANGER);
				// Alpha is set after setColor, which replaces it, so the bars show through the
				// overlay that runs from the header down.
				mPaint.setAlpha(160);
				canvas.drawRect(x, headerHeight(), x + mSlotWidth, getHeight(), mPaint);
				mPaint.setAlpha(255);
			}
			mPaint.setColor(Color.DKGRAY);
			if (cal.get(Calendar.MINUTE) == 0) {
				canvas.drawLine(x, lh, x, getHeight(), mPaint);
				if (cal.get(Calendar.HOUR_OF_DAY) % 2 == 0)
					canvas.drawText("" + cal.get(Calendar.HOUR_OF_DAY), x + 2, 2 * lh - mPaint.descent(), mPaint);
				// The date goes at midnight, and also at the first drawn slot when that slot
				// starts on the hour, so the day stays named after its midnight scrolls off.
				if (cal.get(Calendar.HOUR_OF_DAY) == 0 || slot == first)
					canvas.drawText(DateFormat.format("EEE, dd MMM", cal.getTime()).toString(), x + 2, lh - mPaint.descent(), mPaint);
			}
		}
		mPaint.setColor(Color.BLACK);
		// Labels sit at a fixed x that ignores the scroll, and they are drawn last, so they lie
		// over the hour lines and the overlay.
		for (int row = 0; row < mData.size(); row++)
			canvas.drawText(mData.get(row).getLabel(), 2, headerHeight() + row * rowHeight() + lh - mPaint.descent(), mPaint);
	}

	private boolean isFree(Calendar cal) {
		// Free means every attendee is available or not fetched yet; with no attendees every slot
		// counts as free.
		for (FreeBusyData d : mData) {
			int c = d.getBlockColor(cal);
			if (c != FreeBusyData.FB_COLOR_AVAILABLE && c != FreeBusyData.FB_COLOR_NOT_FETCHED)
				return false;
		}
		return true;
	}

	/** The detector gets the touch relative to the visible part, as the activity adds both scrolls. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The shift is made on a copy, leaving the delivered event unchanged; the copy is recycled
		// once the detector is done with it.
		MotionEvent ev = MotionEvent.obtain(e);
		if (getParent() instanceof View)
			ev.offsetLocation(0, -((View) getParent()).getScrollY());
		mGestureDetector.onTouchEvent(ev);
		ev.recycle();
		// Always true, so this view keeps receiving the rest of the gesture after the down.
		return true;
	}
}
