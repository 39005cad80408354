/*
 * Built on the UI thread with the local result cursors and the typed text, and run with the
 * adapter as its only argument. The search runs in doInBackground and its hits become rows of a
 * MatrixCursor; onPostExecute then merges the kept local cursors with it and passes both to
 * setGALCursor.
 */
package com.fennolix.nitroid;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.AsyncTask;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Looks the typed text up in the server's global address list and hands the hits to the address
 * box's adapter, after its local matches (the "searching" row, id -2, is dropped).
 */
public class GALSearchTask extends AsyncTask<ComposeMessage.ContactListAdapter, Void, Cursor>
{
	private ArrayList<Cursor> mLocalCursors = new ArrayList<Cursor>();
	private String mConstraint;
	private ComposeMessage.ContactListAdapter mAdapter;

	public GALSearchTask(ArrayList<Cursor> localCursors, String constraint)
	{
		// Moving a MatrixCursor to its first row is what lets its id be read; one whose first id
		// is -2 is dropped.
		for (Cursor c : localCursors)
			if (!(c instanceof MatrixCursor && c.moveToFirst() && c.getLong(0) == -2))
				mLocalCursors.add(c);
		mConstraint = constraint;
	}

	@Override
	protected Cursor doInBackground(ComposeMessage.ContactListAdapter... adapters)
	{
		mAdapter = adapters[0];
		MatrixCursor gal = new MatrixCursor(ComposeMessage.CONTACT_PROJECTION);
		try
		{
			StringBuilder err = new StringBuilder();
			ArrayList<Contact> found = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail")
					.SearchAddresses(null, mConstraint, err);
			for (int i = 0; found != null && i < found.size(); i++)
			{
				Contact c = found.get(i);
				// Hits get id -1 and blank columns apart from name and e-mail, in
				// CONTACT_PROJECTION's column order.
				gal.addRow(new Object[] { Long.valueOf(-1), c.FullName, c.Email1, "", "", null });
			}
		}
		catch (Exception e)
		{
			// A failed search leaves the cursor empty, so the adapter still gets the local
			// matches.
			CallLogger.Log("GAL search failed", e);
		}
		return gal;
	}

	@Override
	protected void onPostExecute(Cursor gal)
	{
		ArrayList<Cursor> all = new ArrayList<Cursor>(mLocalCursors);
		all.add(gal);
		mAdapter.setGALCursor(gal, new MergeCursor(all.toArray(new Cursor[all.size()])), mConstraint);
	}
}
