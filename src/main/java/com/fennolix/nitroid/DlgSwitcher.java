/*
 * Lists the strings of LABELS and, on a tap, closes and starts the action at the same index of
 * ACTIONS; the null entry opens the home screen instead.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennolix.honey.nitroid.R;

/**
 * "Go to" list shown on a long press of BACK: opens the home screen or one of the lists.
 */
public class DlgSwitcher extends Dialog
{
	public boolean Cancelled = false;

	/**
	 * Same order and length as ACTIONS; the click handler treats index 2 as the calendar.
	 */
	private static final int[] LABELS = { R.string.app_name, R.string.emails, R.string.calendar,
			R.string.contacts, R.string.tasks, R.string.notes };
	private static final String[] ACTIONS = { null, "windroid.VIEW_EMAILLIST", "windroid.VIEW_CALENDAR_DAY",
			"windroid.VIEW_CONTACTS", "windroid.VIEW_TASKS", "windroid.VIEW_NOTES" };

	public DlgSwitcher(final Context context)
	{
		super(context);
		String[] names = new String[LABELS.length];
		for (int i = 0; i < LABELS.length; i++)
			names[i] = context.getString(LABELS[i]);
		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dismiss();
				if (ACTIONS[position] == null)
				{
					// The cast needs the dialog to have been built with an Activity context.
					BaseActivity.LaunchMainScreen((Activity) context);
					return;
				}
				Intent i = new Intent(ACTIONS[position]);
				// Position 2 pairs with VIEW_CALENDAR_DAY; reordering the arrays would move this
				// extra to another list.
				if (position == 2)
					i.putExtra("windroid.extra.SHOW_TODAY", true);
				context.startActivity(i);
			}
		});
		setContentView(list);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
