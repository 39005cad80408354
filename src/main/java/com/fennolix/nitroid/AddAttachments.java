/*
 * Shows the attachment paths of a mail being composed in a list. Users add files through the
 * windroid.PICK_FILE picker and remove one by tapping it. The static mSelectedAttachments carries
 * the list between screens. The caller sets it before starting this screen, doOnCreate splits it
 * into mPaths, and the OK button joins mPaths back into it before returning RESULT_OK. Leaving
 * without OK keeps the earlier value.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Edits the attachment list of the mail being composed (windroid.ADD_ATTACHMENTS): files are
 * added through the file picker and removed by a tap. The list, one path a line, is passed in and
 * out through mSelectedAttachments. With windroid.extra.ITEM_ID the downloaded attachments of that
 * mail are offered first.
 */
public class AddAttachments extends BaseActivity
{
	/**
	 * Newline-separated paths; null stands for no attachments both on entry and after OK.
	 */
	public static String mSelectedAttachments = null;

	/**
	 * Backing list of mAdapter; each change has to be followed by notifyDataSetChanged for the
	 * list to redraw.
	 */
	private ArrayList<String> mPaths = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void doOnCreate()
	{
		super.doOnCreate();
		if (!StoopidHelpers.isNullOrEmpty(mSelectedAttachments))
			mPaths.addAll(Arrays.asList(mSelectedAttachments.split("\n")));
		// -1 means no item id was passed, so no mail's attachments are offered.
		long id = getIntent().getLongExtra("windroid.extra.ITEM_ID", -1);
		if (id != -1)
			addOriginalAttachments(id);

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		ListView lst = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mPaths);
		lst.setAdapter(mAdapter);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
			{
				mPaths.remove(position);
				mAdapter.notifyDataSetChanged();
			}
		});
		// Height 0 with weight 1 gives the list all the height the button row does not take.
		lay.addView(lst, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout buttons = new LinearLayout(this);
		Button add = new Button(this);
		add.setText(R.string.file);
		add.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent data = new Intent("windroid.PICK_FILE");
				data.putExtra("windroid.extra.PICK_FOLDER", false);
				data.putExtra("windroid.extra.START_PATH", FilePicker.getCurrentPath());
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(data, 1);
			}
		});
		buttons.addView(add);
		Button ok = new Button(this);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				StringBuilder sb = new StringBuilder();
				for (String p : mPaths)
					sb.append(sb.length() > 0 ? "\n" : "").append(p);
				// An empty list is stored as null rather than an empty string, matching the
				// isNullOrEmpty check on entry.
				mSelectedAttachments = sb.length() == 0 ? null : sb.toString();
				setResult(RESULT_OK);
				finish();
			}
		});
		buttons.addView(ok);
		lay.addView(buttons);
		setContentView(lay);
	}

	private void addOriginalAttachments(long id)
	{
		MailMessage msg = MailMessage.getMessageForID(BaseServiceProvider.getAppDatabase(), id);
		if (msg == null || msg.Attachments == null)
			return;
		// The status is refreshed through the Exchange Mail provider before isDownloaded is read.
		// Only attachments already cached on the device are added, by cachedPath, and paths
		// already in the list are skipped.
		msg.refreshAttachmentStatus(BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail"));
		for (AttachmentInfo ai : msg.Attachments)
			if (ai.isDownloaded && !mPaths.contains(ai.cachedPath))
				mPaths.add(ai.cachedPath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK && data != null)
		{
			String path = data.getStringExtra("windroid.extra.SELECTED_PATH");
			// Only an existing regular file is added, and a path already listed is ignored, so
			// picking the same file twice adds it once.
			if (path != null && new File(path).isFile() && !mPaths.contains(path))
			{
				mPaths.add(path);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
