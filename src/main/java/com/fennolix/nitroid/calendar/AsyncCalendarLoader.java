/*
 * Loads calendar data on a worker thread and hands it to the UI thread. doInBackground stores the
 * request, reads under the shared agenda lock, and returns either the events for a month block or
 * the agenda items for a list. onPostExecute, on the UI thread, passes the events to the block or
 * builds the list adapter with the header row first. For a list with showLoading, publishProgress
 * shows the header and a "please wait" row until the result arrives.
 */
package com.fennolix.nitroid.calendar;

import android.os.AsyncTask;

import com.fennolix.data.appobjects.Event;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.EventAgendaList;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Loads the events (and, for an agenda list, the due tasks) of nDays from the start off the UI
 * thread, then fills the month block or sets the list's adapter: the header text first, then the
 * items by time. With showLoading the list shows the header and a "please wait" row meanwhile.
 */
public class AsyncCalendarLoader extends AsyncTask<CalendarLoaderParam, Void, ArrayList<Object>> {
	/**
	 * Set at the start of doInBackground, before publishProgress can be called, so
	 * onProgressUpdate and onPostExecute always see it.
	 */
	CalendarLoaderParam mParam = null;

	@Override
	protected ArrayList<Object> doInBackground(CalendarLoaderParam... params) {
		mParam = params[0];
		// Only the list path shows the interim row, since onProgressUpdate uses mList.
		if (mParam.mList != null && mParam.mbShowLoading)
			publishProgress();
		ArrayList<Object> items = new ArrayList<Object>();
		// Shares the calendar screens' lock, so nothing is read while recurrences are expanded.
		synchronized (FlipCalendar.mLockAgenda) {
			try {
				if (mParam.mBlock != null) {
					ArrayList<Event> evts = Event.getEvents(BaseServiceProvider.getAppDatabase(), mParam.mStart, mParam.mnDays);
					if (evts != null)
						items.addAll(evts);
				} else
					items.addAll(StoopidHelpers.getAgendaListItems(mParam.mStart, null, mParam.mnDays));
			} catch (Exception e) {
			} finally {
				// Runs even when loading throws. The result then holds whatever was added before
				// the failure, possibly nothing, and the UI is still filled.
				BaseServiceProvider.cleanupDatabases();
			}
		}
		return items;
	}

	@Override
	protected void onProgressUpdate(Void... v) {
		ArrayList<Object> rows = headerRows();
		rows.add(mParam.mList.getContext().getString(R.string.please_wait));
		setList(rows);
	}

	@Override
	protected void onPostExecute(ArrayList<Object> items) {
		// Only Events are added on the block path, so the cast holds.
		if (mParam.mBlock != null) {
			ArrayList<Event> evts = new ArrayList<Event>();
			for (Object o : items)
				evts.add((Event) o);
			mParam.mBlock.initEvents(evts, mParam.mStart);
		} else {
			// The header comes first, then the items in the order getAgendaListItems returned
			// them.
			ArrayList<Object> rows = headerRows();
			rows.addAll(items);
			setList(rows);
		}
	}

	private ArrayList<Object> headerRows() {
		ArrayList<Object> rows = new ArrayList<Object>();
		// A null or empty header adds no row.
		if (!StoopidHelpers.isNullOrEmpty(mParam.mHeader))
			rows.add(mParam.mHeader);
		return rows;
	}

	private void setList(ArrayList<Object> rows) {
		mParam.mList.setAdapter(new EventAgendaList(mParam.mList.getContext(), R.layout.day_event_row, R.id.txtSubject, rows));
	}
}
