/*
 * Dialog that lets the user pick one of seven fixed LED colours, each row drawn in its own colour;
 * the choice is stored in mColor and the dialog closes.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks the colour of the notification LED (mColor, ARGB).
 */
public class DlgLightColor extends Dialog
{
	public boolean Cancelled = false;
	public int mColor = Color.GREEN;

	/**
	 * COLORS and NAMES are parallel: a row position indexes both.
	 */
	private static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE };
	private static final String[] NAMES = { "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta", "White" };

	private ListView mList;

	public DlgLightColor(Context context)
	{
		super(context);
		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mList.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, NAMES)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				TextView v = (TextView) super.getView(position, convertView, parent);
				v.setTextColor(COLORS[position]);
				return v;
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Tapping a row stores its colour and dismisses without touching Cancelled, which
				// only cancel sets.
				mColor = COLORS[position];
				dismiss();
			}
		});
		setContentView(mList);
	}

	/**
	 * Checks the row whose colour equals the given value; a colour outside COLORS is kept in
	 * mColor but no row is checked.
	 */
	public void setColor(int color)
	{
		mColor = color;
		mList.clearChoices();
		for (int i = 0; i < COLORS.length; i++)
			if (COLORS[i] == color)
				mList.setItemChecked(i, true);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
