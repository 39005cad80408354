/*
 * Pager adapter for the newer calendar screen. Position 500 is the start date, and each step moves
 * a day, a week or a month. getStartDate and getPositionForDate convert between positions and
 * dates. instantiateItem builds a page's views empty, and refreshPage loads its events from the
 * database. Pages are tagged with their position string, which refreshPage parses back, and it
 * expects the child layout that instantiateItem built. Every view reports to the one
 * ICalendarActionListener.
 */
package com.fennolix.nitroid.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.StringWrapper;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Pages of the calendar pager, as MonthBlockAdapter: 1000 pages, page 500 at the start date. A
 * Day or Week page is the all-day strip over a scrolling DayView of nDays from its start (a day
 * or a week further per page); a Month page is a MonthBlock of the month (a month further per
 * page). Each page is tagged with its position; all actions go to the listener.
 */
public class DayPageAdapter extends PagerAdapter {
	public static int MAX_PAGER_ITEMS = 1000;
	/**
	 * 500, so the 1000 pages reach 500 days, weeks or months each way.
	 */
	public static int PAGER_START_OFFSET = MAX_PAGER_ITEMS / 2;
	private ICalendarActionListener mListener;
	private Date mStartDate;
	private int mnDays;
	CalendarView.VIEW_MODE mMode;
	private int mnSelectedPage;
	private int mScrollPos;
	private RuntimeSettings mRuntime;

	/** nSelectedPage: the selected day's offset in the first page (Week), or in its month grid (Month). */
	public DayPageAdapter(Context ctx, ICalendarActionListener l, Date start, int nDays, CalendarView.VIEW_MODE mode,
			int nSelectedPage, int scrollPos) {
		mListener = l;
		// Normalized to a morning, so every page offset lands on a midnight.
		mStartDate = new Date(StoopidHelpers.getMorningTime(start.getTime()));
		mnDays = nDays;
		mMode = mode;
		mnSelectedPage = nSelectedPage;
		mScrollPos = scrollPos;
		mRuntime = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(ctx);
	}

	@Override
	public int getCount() {
		return MAX_PAGER_ITEMS;
	}

	/** Start of the page at position: a Month page keeps the day of month. */
	public Date getStartDate(int position, IntWrapper pageOffsetOut, StringWrapper pageTagOut) {
		// For example, in Week mode position 503 gives offset 3, which is the start plus 21 days.
		int offset = position - PAGER_START_OFFSET;
		if (pageOffsetOut != null)
			pageOffsetOut.Value = offset;
		if (pageTagOut != null)
			pageTagOut.Value = "" + position;
		Calendar cal = Calendar.getInstance();
		cal.setTime(mStartDate);
		if (mMode == CalendarView.VIEW_MODE.Month)
			cal.add(Calendar.MONTH, offset);
		else
			cal.add(Calendar.DAY_OF_MONTH, offset * (mMode == CalendarView.VIEW_MODE.Week ? 7 : 1));
		return cal.getTime();
	}

	public int getPositionForDate(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		if (mMode == CalendarView.VIEW_MODE.Month)
			return PAGER_START_OFFSET + (cal.get(Calendar.YEAR) * 12 + cal.get(Calendar.MONTH))
					- (mStartDate.getYear() + 1900) * 12 - mStartDate.getMonth();
		// Rounding absorbs the hour a daylight-saving change adds or removes.
		long days = Math.round((StoopidHelpers.getMorningTime(date.getTime()) - mStartDate.getTime()) / 86400000.0);
		int step = mMode == CalendarView.VIEW_MODE.Week ? 7 : 1;
		// floor sends earlier dates to earlier pages. In Week mode a date 3 days before the start
		// gives floor(-3/7) = -1, so page 499, where integer division would give page 500.
		return PAGER_START_OFFSET + (int) Math.floor(days / (double) step);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Context ctx = container.getContext();
		Date start = getStartDate(position, null, null);
		LinearLayout page = new LinearLayout(ctx);
		page.setOrientation(LinearLayout.VERTICAL);
		// refreshPage reads the position back from this tag.
		page.setTag("" + position);
		if (mMode == CalendarView.VIEW_MODE.Month) {
			MonthBlock mb = new MonthBlock(ctx);
			mb.setCalendarActionListener(mListener);
			mb.setCurrentSelection(start, 1, mMode);
			page.addView(mb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} else {
			page.addView(new AllDayBlock(ctx, mListener, null, start, mnDays, selectedDay(position)));
			final ScrollView sv = new ScrollView(ctx);
			// Built with no events. refreshPage below loads them.
			sv.addView(new DayView(ctx, mListener, null, start, mnDays, selectedDay(position)));
			page.addView(sv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
			// Posted so the scroll happens after layout has given the ScrollView its content
			// height. An earlier scrollTo would be clamped to 0.
			sv.post(new Runnable() {
				public void run() {
					sv.scrollTo(0, mScrollPos);
				}
			});
		}
		// Filled before the page is added, so it never shows empty.
		refreshPage("" + position, page);
		container.addView(page);
		return page;
	}

	/** Column of the selected day, on the first page only. */
	private int selectedDay(int position) {
		// Other pages get -1, which matches no column.
		return position == PAGER_START_OFFSET ? mnSelectedPage : -1;
	}

	/** Reloads the page's events from the database (after recurrences were expanded). */
	public void refreshPage(String tag, View page) {
		// The tag must be the position string set in instantiateItem. The casts below rely on the
		// layout built there: child 0 is the block, child 1 the ScrollView holding the DayView.
		int position = Integer.parseInt(tag);
		Date start = getStartDate(position, null, null);
		ViewGroup vg = (ViewGroup) page;
		if (mMode == CalendarView.VIEW_MODE.Month) {
			Date gridStart = monthGridStart(start);
			((MonthBlock) vg.getChildAt(0)).initEvents(loadEvents(gridStart, 42), gridStart);
			return;
		}
		// One load feeds both the strip and the grid.
		ArrayList<Event> evts = loadEvents(start, mnDays);
		((AllDayBlock) vg.getChildAt(0)).init(evts, start, mnDays, selectedDay(position));
		((DayView) ((ViewGroup) vg.getChildAt(1)).getChildAt(0)).update(vg.getContext(), null, null, evts, start, mnDays,
				selectedDay(position));
	}

	private static ArrayList<Event> loadEvents(Date start, int nDays) {
		return Event.getEvents(BaseServiceProvider.getDatabase(MainApp.Instance, false), start, nDays);
	}

	/** First cell of the month grid: the 1st, moved back to the configured first weekday. */
	private Date monthGridStart(Date day) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(StoopidHelpers.getMorningTime(day.getTime()));
		cal.set(Calendar.DAY_OF_MONTH, 1);
		// Calendar numbers Sunday as 1, so a FirstDay of 0 means Sunday and 1 means Monday.
		int nFirstDOW = mRuntime.CustomWeekDays ? mRuntime.FirstDay + 1 : Calendar.SUNDAY;
		// Steps back at most six days. For example, a 1st on a Wednesday with a Monday week start
		// moves back two days.
		while (cal.get(Calendar.DAY_OF_WEEK) != nFirstDOW)
			cal.add(Calendar.DAY_OF_MONTH, -1);
		return cal.getTime();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page layout itself is the key returned by instantiateItem.
		return view == object;
	}
}
