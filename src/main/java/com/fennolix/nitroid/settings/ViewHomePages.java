/*
 * Activity listing all home pages in HomePageSequence order through HomePageList and swapping
 * neighbours on request. moveItem saves both swapped pages and reloads the whole list from the
 * database, so the adapter always shows the stored order.
 */
package com.fennolix.nitroid.settings;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.fennolix.data.appobjects.HomePage;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.helpers.HomePageList;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Orders the pages of the home screen (windroid.MANAGE_HOMES): each row moves its page up or
 * down by one place.
 */
public class ViewHomePages extends BaseActivity
{
	private ListView mList;

	@Override
	protected void doOnCreate()
	{
		super.doOnCreate();
		mList = new ListView(this);
		setContentView(mList);
		showPages();
	}

	private ArrayList<HomePage> loadPages(SQLiteDatabase db)
	{
		HomePage hp = new HomePage();
		// The 1=1 filter loads every HomePage row, ascending by sequence.
		ArrayList<DBBase> al = hp.loadWhere(db, false, hp.getColumnNames(), "1=1", null, null, null, "HomePageSequence ASC", null, "");
		ArrayList<HomePage> pages = new ArrayList<HomePage>();
		for (int i = 0; al != null && i < al.size(); i++)
			pages.add((HomePage) al.get(i));
		return pages;
	}

	private void showPages()
	{
		mList.setAdapter(new HomePageList(this, R.layout.home_selector_row, R.id.PageName,
				loadPages(BaseServiceProvider.getAppDatabase())));
	}

	/** Swaps the page at position sequence with the one above (up) or below it */
	public void moveItem(int sequence, boolean up)
	{
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		// Pages are found by sequence number, so a move only finds its neighbour when sequences
		// are unique and consecutive.
		HomePage page = HomePage.getPage(db, sequence);
		HomePage other = HomePage.getPage(db, up ? sequence - 1 : sequence + 1);
		// A move with no page at the target sequence changes nothing.
		if (page == null || other == null)
			return;
		// E.g. moving page 3 up gives it sequence 2 and gives the former page 2 sequence 3.
		page.HomePageSequence = other.HomePageSequence;
		other.HomePageSequence = sequence;
		page.save(db, "");
		other.save(db, "");
		showPages();
	}
}
