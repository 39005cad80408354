/*
 * Backs a spinner with two fixed rows ahead of the Recents list, mapping a position p of 2 or more
 * to Recents.get(p - 2). The closed view and the drop-down rows are both built by makeView, each
 * with its own platform layout.
 */
package com.fennolix.nitroid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;

import java.util.ArrayList;

/**
 * Folder drop-down of the mail list's action bar: 0 "all folders", 1 "choose a folder", then the
 * recent folders.
 */
public class DropDownFolders extends BaseAdapter implements SpinnerAdapter
{
	public ArrayList<Folder> Recents;

	public DropDownFolders(ArrayList<Folder> recents, Folder current)
	{
		Recents = recents;
	}

	public int getCount()
	{
		// With three recent folders this gives five rows.
		return Recents.size() + 2;
	}

	public Object getItem(int position)
	{
		// The two fixed rows have no folder, so callers get null for positions 0 and 1.
		return position < 2 ? null : Recents.get(position - 2);
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return makeView(position, convertView, parent, android.R.layout.simple_spinner_item);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return makeView(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
	}

	private View makeView(int position, View convertView, ViewGroup parent, int layout)
	{
		// A recycled view is reused as is, so both layouts must be plain TextViews, as the
		// platform spinner layouts are.
		TextView v = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
		if (position == 0)
			v.setText(R.string._all_folders_);
		else if (position == 1)
			v.setText(R.string.select_folder);
		else
			v.setText(Recents.get(position - 2).Name);
		return v;
	}
}
