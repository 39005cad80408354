/*
 * Shows the given sort names as a single-choice list with the current one checked; a tap stores
 * the row's position and closes the dialog, and the caller reads getSortOrder() and Cancelled once
 * it is gone.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Picks a sort order from the names the list screen gives; getSortOrder() is the chosen position.
 */
public class DlgSorting extends Dialog
{
	/**
	 * Set only by cancel(), as on BACK; a tapped row closes through dismiss() and leaves it false.
	 */
	public boolean Cancelled = false;

	private ListView mList;
	private int mSortOrder = 0;

	public DlgSorting(Context context)
	{
		super(context);
		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mSortOrder = position;
				dismiss();
			}
		});
		setContentView(mList);
	}

	public void setSortFieldMap(ArrayList<String> fields, int currentMode)
	{
		// Starting from the current mode means a cancelled dialog still reports the old order.
		mSortOrder = currentMode;
		mList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, fields));
		// An out-of-range mode, such as -1, leaves every row unchecked.
		if (currentMode >= 0 && currentMode < fields.size())
			mList.setItemChecked(currentMode, true);
	}

	public int getSortOrder()
	{
		return mSortOrder;
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
