/*
 * Builds fast-scroll sections for the contact list by running a second query over the same rows
 * and recording where each first letter first appears. updateCountsForQuery must be called with
 * the list's own query for the sections to line up with its rows. Until then, or after a failed
 * query, there are no sections.
 */
package com.fennolix.nitroid;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;

/**
 * Contact list rows with fast-scroll sections: one section per first letter of the leading sort
 * field, starting at the row where that letter first appears.
 */
public class ContactsListAdapter extends SimpleCursorAdapter implements SectionIndexer {
	/**
	 * Parallel arrays: the section mTitles[i] starts at row mPositions[i], and the positions
	 * ascend.
	 */
	public String[] mTitles = null;
	public int[] mPositions = null;

	public ContactsListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to) {
		super(ctx, layout, c, from, to);
	}

	/**
	 * Reads the leading sort field (decrypted) of the same rows the list shows (same where, args,
	 * sort and limit) and builds the sections. True when any were built.
	 */
	public boolean updateCountsForQuery(String where, String[] args, String sortOrder, String limitPhrase) {
		mTitles = null;
		mPositions = null;
		if (StoopidHelpers.isNullOrEmpty(sortOrder))
			sortOrder = ContactColumns.DEFAULT_SORT_ORDER;
		// First word of the sort order: "FullName ASC" gives "FullName", and "LastName,FirstName
		// DESC" gives "LastName".
		String field = sortOrder.trim().split("[,\\s]+")[0];
		Cursor c = StoopidHelpers.doPlatformQuery(mContext, ContactColumns.CONTENT_URI, new String[] { field }, where, args,
				sortOrder + (limitPhrase != null ? limitPhrase : ""));
		if (c == null)
			return false;
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<Integer> positions = new ArrayList<Integer>();
		try {
			while (c.moveToNext()) {
				String val = SecurityConfig.decrypt(c.getString(0));
				val = val != null ? val.trim() : "";
				// Values that are empty, only whitespace or start with a non-letter go under "#";
				// "émile" goes under "É".
				char ch = val.length() > 0 ? Character.toUpperCase(val.charAt(0)) : '#';
				String title = Character.isLetter(ch) ? "" + ch : "#";
				// A title is recorded only where it first appears, so rows "Anna", "Bob", "alan"
				// give A at 0 and B at 1.
				if (!titles.contains(title)) {
					titles.add(title);
					positions.add(c.getPosition());
				}
			}
		} finally {
			c.close();
		}
		mTitles = titles.toArray(new String[titles.size()]);
		mPositions = new int[positions.size()];
		for (int i = 0; i < mPositions.length; i++)
			mPositions[i] = positions.get(i);
		return mTitles.length > 0;
	}

	public Object[] getSections() {
		return mTitles != null ? mTitles : new String[0];
	}

	public int getPositionForSection(int section) {
		if (mPositions == null || mPositions.length == 0)
			return 0;
		// Out-of-range sections are clamped: with three sections, 5 gives the third start and -1
		// gives the first.
		return mPositions[Math.max(0, Math.min(section, mPositions.length - 1))];
	}

	/** The last section starting at or before position; -1 when there are none. */
	public int getSectionForPosition(int position) {
		int ix = -1;
		// With starts {0, 4, 9}, position 6 gives section 1. The loop stops at the first start
		// past the position, which depends on the starts ascending.
		for (int i = 0; mPositions != null && i < mPositions.length && mPositions[i] <= position; i++)
			ix = i;
		return ix;
	}
}
