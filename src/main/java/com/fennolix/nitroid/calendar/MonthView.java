/*
 * Draws the month page sized to fill its scroll view and maps touches back to days. The day index
 * passed to dayAt is row * 7 + column in both timeAt and onDraw. When custom week days show fewer
 * columns, the hidden days of each week are therefore skipped, not packed into the row.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.widget.ScrollView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Date;

/**
 * Month grid filling the scroll view: 6 weeks from the grid start, one row per week (only the
 * configured number of week days when custom week days are on), each day cell with its date and
 * one line per event.
 */
public class MonthView extends FlippableView {
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private ScrollView mScrollView;

	public MonthView(Context ctx, CalendarView host, GestureDetector gd, ArrayList<Event> events, Date start, int nDays,
			int nCurrDay, ScrollView sv) {
		super(ctx, host, gd, null);
		mScrollView = sv;
		setEvents(events, start, nDays, nCurrDay);
	}

	private int nCols() {
		return mRuntime.CustomWeekDays ? mRuntime.getNumWeekDays() : 7;
	}

	/** The morning of the day cell under the point. */
	@Override
	protected Date timeAt(float x, float y) {
		// Column width follows the shown column count. Example with 5 columns at 500 px: x = 320
		// is column 3, and row 2 gives index 17.
		int col = (int) (x / (getWidth() / (float) nCols()));
		int row = (int) (y / (getHeight() / 6f));
		return col >= 0 && col < nCols() && row >= 0 && row < 6 ? dayAt(row * 7 + col) : null;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		if (w == 0)
			w = getResources().getDisplayMetrics().widthPixels;
		// The scroll view's height makes the six rows fill it. Before that view is laid out its
		// height is 0, and a 6:7 aspect is used instead.
		int h = mScrollView != null ? mScrollView.getHeight() : 0;
		setMeasuredDimension(w, h > 0 ? h : w * 6 / 7);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.WHITE);
		float cw = getWidth() / (float) nCols(), ch = getHeight() / 6f, lh = mPaint.descent() - mPaint.ascent();
		long today = StoopidHelpers.getMorningTime(System.currentTimeMillis());
		// mnCurrDay is a grid index; its month counts as current, and dates of other months are
		// grey.
		int month = dayAt(mnCurrDay).getMonth();
		for (int row = 0; row < 6; row++)
			for (int col = 0; col < nCols(); col++) {
				Date day = dayAt(row * 7 + col);
				long morning = StoopidHelpers.getMorningTime(day.getTime());
				float left = col * cw, top = row * ch;
				// Today's green fill wins over the current day's blue when both fall on one cell.
				if (morning == today || row * 7 + col == mnCurrDay) {
					mPaint.setColor(morning == today ? Color.rgb(235, 255, 235) : Color.rgb(240, 240, 255));
					canvas.drawRect(left, top, left + cw, top + ch, mPaint);
				}
				mPaint.setColor(Color.LTGRAY);
				canvas.drawLine(left, top, left + cw, top, mPaint);
				canvas.drawLine(left, top, left, top + ch, mPaint);
				mPaint.setColor(day.getMonth() == month ? Color.BLACK : Color.GRAY);
				canvas.drawText("" + day.getDate(), left + 2, top - mPaint.ascent(), mPaint);
				float y = top + lh;
				for (Event evt : mEvents) {
					// An event is left out when it has no times, starts on or after the next
					// morning, or ended by this morning after starting before it.
					if (evt.StartDateTime == null || evt.EndDateTime == null || evt.StartDateTime.getTime() >= morning + DAY_MS
							|| (evt.EndDateTime.getTime() <= morning && evt.StartDateTime.getTime() < morning))
						continue;
					// Lines stop when the next one would pass the cell bottom; each line takes lh
					// plus 1 px.
					if (y + lh > top + ch)
						break;
					drawEvent(canvas, evt, new RectF(left + 1, y, left + cw - 1, y + lh));
					y += lh + 1;
				}
			}
	}
}
