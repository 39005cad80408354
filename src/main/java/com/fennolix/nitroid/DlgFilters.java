/*
 * Edits the category filter of the contact or task list. onStart loads all categories and ticks
 * those whose ids appear in the stored filter, and OK writes the ticked ids back to
 * RuntimeSettings and saves them to the app database. Mode 3 selects the task filter and any other
 * value the contact filter; setMode takes effect at the next onStart and save.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Category filter of the contact (mode 1) or task (mode 3) list. OK stores the ids of the checked
 * categories, comma separated, in RuntimeSettings; none checked = no filter.
 */
public class DlgFilters extends Dialog
{
	public boolean Cancelled = false;

	private int mMode;
	private ListView mList;
	private ArrayList<CategoryInfo> mCats;

	public DlgFilters(Context context, int mode)
	{
		super(context);
		mMode = mode;
		setTitle(mode == 3 ? R.string.filter_tasks : R.string.filter_contacts);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		mList = new ListView(context);
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lay.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				save();
				dismiss();
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	public void setMode(int mode)
	{
		mMode = mode;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Categories are reread on every show, and save indexes this same list, so save depends on
		// onStart having run.
		mCats = CategoryManager.loadCategories();
		if (mCats == null)
			mCats = new ArrayList<CategoryInfo>();
		ArrayList<String> names = new ArrayList<String>();
		for (CategoryInfo c : mCats)
			names.add(c.CatName);
		mList.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_multiple_choice, names));
		// The stored list and each id are wrapped in commas so only whole ids match: with a filter
		// of "3,12", cur is ",3,12,", which holds ",12," but not ",2,".
		String cur = "," + getCurrent(RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getContext())) + ",";
		for (int i = 0; i < mCats.size(); i++)
			mList.setItemChecked(i, cur.contains("," + mCats.get(i)._id + ","));
	}

	private String getCurrent(RuntimeSettings rts)
	{
		String s = mMode == 3 ? rts.TaskFilterCategories : rts.ContactsFilterCategories;
		// Spaces are dropped so "3, 12" matches as "3,12"; a null setting ticks nothing.
		return s == null ? "" : s.replace(" ", "");
	}

	private void save()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mCats.size(); i++)
			if (mList.isItemChecked(i))
				sb.append(sb.length() > 0 ? "," : "").append(mCats.get(i)._id);
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getContext());
		// Nothing ticked stores null rather than an empty string, and getCurrent reads null back
		// as no filter.
		String val = sb.length() == 0 ? null : sb.toString();
		if (mMode == 3)
			rts.TaskFilterCategories = val;
		else
			rts.ContactsFilterCategories = val;
		RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
