/*
 * Home screen pages stored as rows keyed by HomePageSequence. getPage reads one position and
 * builds an unsaved welcome page only when the table is empty. resetPages rewrites the table with
 * five default pages at positions 0 to 4. getHomeItems gathers a page's items: it hands the page
 * object to the mail, appointment and task queries and runs the notes query itself from
 * FolderList, Categories and MaxCount.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_HomePageData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.StringWrapper;

import java.util.ArrayList;

/**
 * A page of the home screen, shown in HomePageSequence order. PageType picks the items: 0
 * welcome, 1 today (appointments and tasks), 2 mail, 3 calendar, 4 tasks, 5 notes. FolderList,
 * Categories, FilterCode, SortCode and MaxCount narrow them. Flags: bit 1 filters by importance
 * (level in bits 2-3: 0 low, 1 normal, 2 high), bit 8 keeps past appointments.
 */
public class HomePage extends ND_HomePageData
{
	private static final long serialVersionUID = 1L;

	private static final int PAGE_WELCOME = 0, PAGE_TODAY = 1, PAGE_MAIL = 2, PAGE_CALENDAR = 3, PAGE_TASKS = 4, PAGE_NOTES = 5;

	public HomePage() {
		// MaxCount defaults to 20; getHomeItems uses it as the row limit of the notes query, while
		// the other queries receive the page object itself.
		MaxCount = 20;
	}

	@Override
	public DBBase newInstance() {
		return new HomePage();
	}

	private static int storedCount(SQLiteDatabase db) {
		return new HomePage().getRowCount(db, "1=1");
	}

	/** The page at a position; with no page stored, position 0 is the welcome page. */
	public static HomePage getPage(SQLiteDatabase db, int sequence) {
		HomePage hp = new HomePage();
		// Limit "1" with no ordering, so if two rows share a position, which one is returned is
		// not fixed here.
		ArrayList<DBBase> al = hp.loadWhere(db, false, hp.getColumnNames(), "HomePageSequence=?", new String[] { "" + sequence },
				null, null, null, "1", "");
		if (al != null && al.size() > 0)
			return (HomePage) al.get(0);
		// The welcome page is built in memory and never saved, so storedCount stays 0 and
		// getPageCount still reports 1 for it.
		if (sequence == 0 && storedCount(db) <= 0) {
			hp.PageType = PAGE_WELCOME;
			hp.Title = MainApp.getResString(R.string.app_name);
			return hp;
		}
		return null;
	}

	/** Number of pages; at least 1 (the welcome page). */
	public static int getPageCount() {
		return Math.max(1, storedCount(BaseServiceProvider.getAppDatabase()));
	}

	/** Replaces the stored pages with the default set. */
	public static void resetPages() {
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		HomePage hp = new HomePage();
		hp.deleteWhere(db, "1=1", "");
		// Each entry is page type, title string resource and FilterCode; the array index becomes
		// HomePageSequence, so Today is page 0 and Notes is page 4.
		int[][] defs = { { PAGE_TODAY, R.string.today, 9 }, { PAGE_MAIL, R.string.email, 1 }, { PAGE_CALENDAR, R.string.calendar, 0 },
				{ PAGE_TASKS, R.string.tasks, 2 }, { PAGE_NOTES, R.string.notes, 0 } };
		for (int i = 0; i < defs.length; i++) {
			HomePage p = new HomePage();
			p.HomePageSequence = i;
			p.PageType = defs[i][0];
			p.Title = MainApp.getResString(defs[i][1]);
			p.FilterCode = defs[i][2];
			p.save(db, "");
		}
	}

	public int getFragmentID() {
		// Only the welcome type has its own layout; every other value, including an unknown one,
		// gets the list layout.
		return PageType == PAGE_WELCOME ? R.layout.homepage_welcome : R.layout.homepage_list;
	}

	/** Icon of the page type; -1 for none. */
	public int getIconResource() {
		switch (PageType) {
		case PAGE_TODAY:
		case PAGE_CALENDAR:
			return R.drawable.newhome_cal;
		case PAGE_MAIL:
			return R.drawable.newhome_mail;
		case PAGE_TASKS:
			return R.drawable.newhome_task;
		case PAGE_NOTES:
			return R.drawable.newhome_notes;
		default:
			return -1;
		}
	}

	public boolean HasImportanceFlag() {
		return (Flags & 1) != 0;
	}

	public int GetImportanceFilterOffset() {
		// Reads the two bits above the lowest one; for example Flags 13 (8+4+1) gives (13>>1)&3 =
		// 2, so the importance filter is on, the level is high and past appointments are kept.
		return (Flags >> 1) & 3;
	}

	public boolean getShowPastEvents() {
		return (Flags & 8) != 0;
	}

	/** Adds the page's items (mail, appointments, tasks or notes) to items. */
	public void getHomeItems(ArrayList<Object> items) {
		// Appends to the caller's list without clearing it; a Today page gets appointments first
		// and then tasks.
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
		if (PageType == PAGE_MAIL) {
			ArrayList<DBBase> mails = MailMessage.getHomeMail(db, ap, this);
			if (mails != null)
				items.addAll(mails);
		}
		if (PageType == PAGE_TODAY || PageType == PAGE_CALENDAR) {
			ArrayList<Event> evts = Event.getHomeAppts(db, ap, this);
			if (evts != null)
				items.addAll(evts);
		}
		if (PageType == PAGE_TODAY || PageType == PAGE_TASKS) {
			ArrayList<Task> tsks = Task.getActiveTasksAsFiltered(db, this, new StringWrapper(null));
			if (tsks != null)
				items.addAll(tsks);
		}
		if (PageType == PAGE_NOTES) {
			Note n = new Note();
			// Only notes with Direction 1 or Operation 1 are shown; FolderList is compared as one
			// whole FolderID value, and Categories is matched as a substring anywhere in CatIDs.
			String where = "(Direction=1 OR Operation=1)";
			ArrayList<String> args = new ArrayList<String>();
			if (FolderList != null && FolderList.length() > 0) {
				where += " AND FolderID=?";
				args.add(FolderList);
			}
			if (Categories != null && Categories.length() > 0) {
				where += " AND CatIDs LIKE ?";
				args.add("%" + Categories + "%");
			}
			// Ascending SortOrder lists the most recently updated note first, since
			// Note.beforeSave makes that key fall as LastUpdate grows.
			ArrayList<DBBase> notes = n.loadWhere(db, false, n.getColumnNames(), where, args.toArray(new String[args.size()]), null, null,
					"SortOrder", "" + MaxCount, "");
			if (notes != null)
				items.addAll(notes);
		}
	}
}
