/*
 * Dialog listing snooze or reminder lead times; a row tap stores the minutes in SnoozeMinutes and
 * closes it. ReminderSetting must be set before showing, since onStart builds the list from it.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fennolix.honey.nitroid.R;

/**
 * Picks the snooze time of reminders in minutes (SnoozeMinutes; 0 = no automatic snooze). As a
 * reminder setting (ReminderSetting) it also offers hours and days.
 */
public class DlgSnoozeSettings extends Dialog
{
	public boolean Cancelled = false;
	public int SnoozeMinutes = 5;
	public boolean ReminderSetting = false;

	// The first SNOOZE_COUNT entries are the snooze times
	private static final int SNOOZE_COUNT = 8;
	/**
	 * MINUTES and LABELS are parallel, 15 entries each; the first eight run from 0 to 45 minutes,
	 * the rest go up to 10080, one week.
	 */
	private static final int[] MINUTES = { 0, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 720, 1440, 2880, 10080 };
	private static final int[] LABELS = { R.string._0_minutes, R.string._5_minutes, R.string._10_minutes,
			R.string._15_minutes, R.string._20_minutes, R.string._25_minutes, R.string._30_minutes, R.string._45_minutes,
			R.string._1_hour, R.string._2_hours, R.string._3_hours, R.string._12_hours, R.string._24_hours,
			R.string._2_days, R.string._1_week };

	private ListView mList;

	public DlgSnoozeSettings(Context context)
	{
		super(context);
		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes MINUTES directly, which holds because the list shows the
				// leading entries of LABELS in order.
				SnoozeMinutes = MINUTES[position];
				dismiss();
			}
		});
		setContentView(mList);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebuilt on every start so a change of ReminderSetting takes effect; true shows all 15
		// rows.
		int count = ReminderSetting ? LABELS.length : SNOOZE_COUNT;
		String[] names = new String[count];
		for (int i = 0; i < count; i++)
			names[i] = getContext().getString(LABELS[i]);
		mList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, names));
		mList.clearChoices();
		// E.g. SnoozeMinutes 1440 with ReminderSetting true checks the 24-hours row; a value
		// outside the shown range checks nothing.
		for (int i = 0; i < count; i++)
			if (MINUTES[i] == SnoozeMinutes)
				mList.setItemChecked(i, true);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
