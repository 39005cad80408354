/*
 * Draws a six-week month navigator and reports tapped days. initEvents must come first because it
 * sets the grid start; until then nothing is drawn and taps find no day. The gesture detector maps
 * a tap through dayAt to a day, selects it and tells the listener, or the CalendarView when no
 * listener is set. setCurrentSelection lets the host highlight its own range, and drawEvents fills
 * each cell with subjects or a dot.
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

import com.fennolix.data.appobjects.Event;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * One month of the navigator: title, weekday initials and 42 day cells from the grid start.
 * Days with events are marked (or, when the cells are tall enough, list the subjects), the
 * selection is highlighted, and a tapped day goes to the listener (daySelected) or to the
 * CalendarView (showDay).
 */
public class MonthBlock extends View {
	/**
	 * Used for day ranges on morning times. day(n) steps with Calendar instead, which keeps local
	 * midnights on DST days.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private ICalendarActionListener mListener = null;
	private CalendarView mCalendarView = null;
	private ArrayList<Event> mEvents = new ArrayList<Event>();
	private Date mGridStart = null;
	private long mSelStart = 0;
	private int mnSelDays = 1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GestureDetector mGestureDetector;

	public MonthBlock(Context ctx) {
		super(ctx);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		mGestureDetector = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true makes onTouchEvent accept the down, so the view also receives the
				// up that onSingleTapUp needs.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Date day = dayAt(e.getX(), e.getY());
				if (day != null) {
					mSelStart = day.getTime();
					mnSelDays = 1;
					invalidate();
					// The listener takes precedence; the CalendarView is told only when no
					// listener was set.
					if (mListener != null)
						mListener.daySelected(day);
					else if (mCalendarView != null)
						mCalendarView.showDay(day);
				}
				return true;
			}
		});
	}

	public void setCalendarActionListener(ICalendarActionListener l) {
		mListener = l;
	}

	public void setCalendarView(CalendarView cv) {
		mCalendarView = cv;
	}

	/** Week mode highlights nDays from start, the other modes the start day only. */
	public void setCurrentSelection(Date start, int nDays, CalendarView.VIEW_MODE mode) {
		// Normalised to the morning so it compares equal with the cell mornings in onDraw.
		mSelStart = StoopidHelpers.getMorningTime(start.getTime());
		mnSelDays = mode == CalendarView.VIEW_MODE.Week ? nDays : 1;
		invalidate();
	}

	/** events may be null (no marks yet). */
	public void initEvents(ArrayList<Event> events, Date gridStart) {
		mEvents = events != null ? events : new ArrayList<Event>();
		// Also normalised, so day(n) yields mornings and each cell index maps to one whole day.
		mGridStart = new Date(StoopidHelpers.getMorningTime(gridStart.getTime()));
		invalidate();
	}

	private Date day(int n) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(mGridStart);
		cal.add(Calendar.DAY_OF_MONTH, n);
		return cal.getTime();
	}

	private float lineHeight() {
		return mPaint.descent() - mPaint.ascent() + 4;
	}

	private Date dayAt(float x, float y) {
		float top = 2 * lineHeight();
		// Cells are width/7 by (height - header)/6 below a two-line header. Example: 700 px wide
		// gives 100 px columns, so x = 250 is column 2, and row 1 of that column is cell 9.
		int col = (int) (x / (getWidth() / 7f)), row = (int) ((y - top) / ((getHeight() - top) / 6f));
		return mGridStart == null || y < top || col < 0 || col > 6 || row > 5 ? null : day(row * 7 + col);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = MeasureSpec.getSize(widthSpec);
		// With no height limit the cells come out about square: w = 700 gives 600 px of rows plus
		// the header.
		int h = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? (int) (w * 6 / 7 + 2 * lineHeight())
				: MeasureSpec.getSize(heightSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mGridStart == null)
			return;
		float lh = lineHeight(), cw = getWidth() / 7f, top = 2 * lh, ch = (getHeight() - top) / 6f;
		// The month of the seventh cell titles the block, and cells of other months are drawn
		// grey.
		int month = day(6).getMonth();
		long today = StoopidHelpers.getMorningTime(System.currentTimeMillis());
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setColor(Color.BLACK);
		canvas.drawText(DateFormat.format("MMMM yyyy", day(6)).toString(), getWidth() / 2f, -mPaint.ascent() + 2, mPaint);
		for (int col = 0; col < 7; col++)
			canvas.drawText(DateFormat.format("EEE", day(col)).toString(), col * cw + cw / 2, lh - mPaint.ascent() + 2, mPaint);
		for (int n = 0; n < 42; n++) {
			Date d = day(n);
			long morning = StoopidHelpers.getMorningTime(d.getTime());
			float left = (n % 7) * cw, y = top + (n / 7) * ch;
			// Week mode covers mnSelDays mornings from the selection start: starting on a Monday
			// with 5 days highlights Monday to Friday.
			if (morning >= mSelStart && morning < mSelStart + mnSelDays * DAY_MS) {
				mPaint.setColor(Color.rgb(190, 210, 255));
				canvas.drawRect(left, y, left + cw, y + ch, mPaint);
			}
			if (morning == today) {
				// The outline needs STROKE, and FILL is restored because the other shapes rely on
				// it.
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(Color.rgb(0, 160, 0));
				canvas.drawRect(left + 1, y + 1, left + cw - 1, y + ch - 1, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
			}
			mPaint.setColor(d.getMonth() == month ? Color.BLACK : Color.GRAY);
			canvas.drawText("" + d.getDate(), left + cw / 2, y - mPaint.ascent() + 1, mPaint);
			drawEvents(canvas, morning, left, y + lh, cw, y + ch);
		}
		mPaint.setTextAlign(Paint.Align.LEFT);
	}

	/** A line per event while they fit below the date, else a dot for a day that has any. */
	private void drawEvents(Canvas canvas, long morning, float left, float y, float cw, float bottom) {
		float lh = lineHeight();
		mPaint.setTextAlign(Paint.Align.LEFT);
		for (Event evt : mEvents) {
			// Skips events without times, events starting on or after the next morning, and events
			// that end by this morning after starting before it. A zero-length event at this exact
			// midnight still counts.
			if (evt.StartDateTime == null || evt.EndDateTime == null || evt.StartDateTime.getTime() >= morning + DAY_MS
					|| (evt.EndDateTime.getTime() <= morning && evt.StartDateTime.getTime() < morning))
				continue;
			mPaint.setColor(Color.rgb(0, 0, 160));
			// Less than two lines of space gives one dot for a day with events. Example with lh 20
			// and a 60 px cell: 40 px remains below the date, so two subjects fit and a third
			// stops the loop.
			if (bottom - y < 2 * lh) {
				canvas.drawCircle(left + cw / 2, y + 3, 3, mPaint);
				break;
			}
			if (y + lh > bottom)
				break;
			canvas.save();
			// Clipping to the cell keeps a long subject from running into the next day.
			canvas.clipRect(left, y, left + cw, y + lh);
			canvas.drawText(evt.Subject != null ? evt.Subject : "", left + 2, y - mPaint.ascent(), mPaint);
			canvas.restore();
			y += lh;
		}
		// Restored to CENTER because onDraw draws the next date centered after this call.
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return mGestureDetector.onTouchEvent(e);
	}
}
