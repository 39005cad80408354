/*
 * Looks up contacts in the global address list of the Exchange Mail account. The search button
 * runs SearchAddresses on a background thread and posts the results back through a Handler to fill
 * the list, and tapping a row stores that contact and dismisses. onStart clears the previous
 * selection and results, so callers read mSelectedContact after dismiss and check Cancelled for
 * BACK.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.GALContactList;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

/**
 * Searches the server's global address list; the tapped contact is left in mSelectedContact.
 */
public class DlgGAL extends Dialog
{
	public boolean Cancelled = false;
	public Contact mSelectedContact = null;

	private EditText mText;
	private ListView mList;
	/**
	 * Created with the dialog, so it posts to the looper of the thread that built it, where the
	 * views are touched.
	 */
	private Handler mHandler = new Handler();

	public DlgGAL(Context context)
	{
		super(context);
		setTitle(R.string.gal_search);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(context);
		mText = new EditText(context);
		mText.setSingleLine(true);
		row.addView(mText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		Button search = new Button(context);
		search.setText(R.string.gal_search);
		search.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				search(mText.getText().toString().trim());
			}
		});
		row.addView(search);
		lay.addView(row);
		mList = new ListView(context);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				mSelectedContact = (Contact) parent.getItemAtPosition(position);
				dismiss();
			}
		});
		lay.addView(mList);
		setContentView(lay);
	}

	/** Starts with the text of an address box: its last, unfinished entry is the search term */
	public void setInitialText(String text)
	{
		String s = text == null ? "" : text;
		s = s.substring(Math.max(s.lastIndexOf(','), s.lastIndexOf(';')) + 1).trim();
		mText.setText(s);
	}

	private void search(final String term)
	{
		// A blank term starts no request.
		if (term.length() == 0)
			return;
		final Context ctx = getContext();
		// The box stays disabled until the posted runnable re-enables it, so the term cannot be
		// edited while its search runs.
		mText.setEnabled(false);
		new Thread(new Runnable()
		{
			public void run()
			{
				final StringBuilder err = new StringBuilder();
				ArrayList<Contact> res = null;
				try
				{
					res = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail").SearchAddresses(null, term, err);
				}
				catch (Exception e)
				{
					// Any exception, including one from the provider lookup, becomes toast text
					// instead of ending the thread before the box is enabled again.
					err.append(e.getMessage());
				}
				// An empty list stands in for null so the adapter always gets a list and old
				// results are cleared.
				final ArrayList<Contact> found = res == null ? new ArrayList<Contact>() : res;
				mHandler.post(new Runnable()
				{
					public void run()
					{
						mText.setEnabled(true);
						mList.setAdapter(new GALContactList(ctx, R.layout.contactrow, R.id.fullName, found));
						if (err.length() > 0)
							UIHelpers.showToast(ctx, err.toString());
					}
				});
			}
		}).start();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mSelectedContact = null;
		mList.setAdapter(null);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
