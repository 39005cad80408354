/*
 * Keeps a static cache of seven entries indexed by Day. loadPeakInfoIfNotLoaded fills it once from
 * the database, setPeakInfo replaces single days, and savePeakInfo rewrites the table from the
 * cache. These three are synchronized on the class; getDaySettings reads the array without
 * locking.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_PeakSettingsData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Peak sync times, one entry a weekday (Day 0 to 6), cached after the first load.
 */
public class PeakSettings extends ND_PeakSettingsData
{
	private static final long serialVersionUID = 1L;

	private static final PeakSettings[] mDays = new PeakSettings[7];
	private static boolean mLoaded = false;

	@Override
	public DBBase newInstance() {
		return new PeakSettings();
	}

	/** The cached entry of a day; null when none. */
	public static PeakSettings getDaySettings(int day) {
		// A day outside 0 to 6, or a day never set, gives null.
		return (day >= 0 && day < mDays.length) ? mDays[day] : null;
	}

	public static synchronized void loadPeakInfoIfNotLoaded(Context ctx) {
		if (mLoaded)
			return;
		PeakSettings ps = new PeakSettings();
		ArrayList<DBBase> al = ps.loadWhere(BaseServiceProvider.getDatabase(ctx, true), false, ps.getColumnNames(), null, null, null, null, "Day", null, "");
		// A null load leaves mLoaded false, so the next call tries again.
		if (al == null)
			return;
		for (DBBase b : al)
			setPeakInfo((PeakSettings) b);
		mLoaded = true;
	}

	public static synchronized void setPeakInfo(PeakSettings ps) {
		// Entries with a null or out-of-range Day are ignored; a later entry for the same day
		// replaces the earlier one.
		if (ps != null && ps.Day >= 0 && ps.Day < mDays.length)
			mDays[ps.Day] = ps;
	}

	/** Replaces the stored rows with the cached entries. */
	public static synchronized void savePeakInfo(SQLiteDatabase db) {
		PeakSettings ps = new PeakSettings();
		ps.deleteWhere(db, "1=1", "");
		for (PeakSettings day : mDays) {
			if (day != null) {
				// The table was just emptied, so each entry's _id is reset before it is saved
				// again; days with no cached entry end up with no row.
				day._id = 0;
				day.save(db, "");
			}
		}
		// After the rewrite the cache matches the table, so a later load call keeps the cache
		// instead of reading the table again.
		mLoaded = true;
	}
}
