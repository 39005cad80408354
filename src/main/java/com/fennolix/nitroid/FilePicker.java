/*
 * Builds a path label, a list and, in folder mode, an OK button in code, then shows the start
 * folder. showFolder() fills the list from FileChoiceServer with a ".." row on top; the list calls
 * onRowSelected(), which opens a tapped folder or, for a file outside folder mode, answers through
 * returnPath(). The folder shown is kept in a static field, so the next picker in the same process
 * starts there.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.choosers.ChoiceItemBase;
import com.fennolix.choosers.file.FileChoiceItem;
import com.fennolix.choosers.file.FileChoiceOptions;
import com.fennolix.choosers.file.FileChoicePath;
import com.fennolix.choosers.file.FileChoiceServer;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.FileList;

import java.io.File;
import java.util.ArrayList;

/**
 * Chooses a file, or a folder with windroid.extra.PICK_FOLDER, starting at START_PATH. The path
 * goes back in windroid.extra.SELECTED_PATH with the other extras of the request.
 */
public class FilePicker extends BaseActivity
{
	/**
	 * Shared by all pickers; every showFolder() call sets it.
	 */
	private static String mCurrentPath = null;

	private boolean mbFolderMode = false;
	private TextView mPathView;
	private ListView mList;

	/** The folder browsed last, else the storage card */
	public static String getCurrentPath()
	{
		if (mCurrentPath == null)
			mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return mCurrentPath;
	}

	@Override
	protected void doOnCreate()
	{
		super.doOnCreate();
		mbFolderMode = getIntent().getBooleanExtra("windroid.extra.PICK_FOLDER", false);
		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		mPathView = new TextView(this);
		lay.addView(mPathView);
		mList = new ListView(this);
		lay.addView(mList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		if (mbFolderMode)
		{
			Button ok = new Button(this);
			ok.setText(R.string.ok);
			ok.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Returns the folder currently shown, since showFolder() updates mCurrentPath
					// before filling the list.
					returnPath(mCurrentPath);
				}
			});
			lay.addView(ok);
		}
		setContentView(lay);
		String start = getIntent().getStringExtra("windroid.extra.START_PATH");
		// A start path that is missing or not a directory falls back to the last folder browsed.
		showFolder(start != null && new File(start).isDirectory() ? start : getCurrentPath());
	}

	private void showFolder(String path)
	{
		mCurrentPath = path;
		mPathView.setText(path);
		FileChoicePath fcp = new FileChoicePath();
		fcp.mPath = path;
		FileChoiceOptions opt = new FileChoiceOptions();
		opt.bFolderMode = mbFolderMode;
		ArrayList<ChoiceItemBase> items = new FileChoiceServer().getChoiceList(fcp, opt);
		// A null answer is treated as an empty folder so the ".." row can still be added.
		if (items == null)
			items = new ArrayList<ChoiceItemBase>();
		String parent = new File(path).getParent();
		// The file system root has no parent, so no ".." row is shown there.
		if (parent != null)
		{
			FileChoiceItem up = new FileChoiceItem();
			up.mPath = parent;
			up.mDisplayName = "..";
			up.isFolder = true;
			up.mIconResource = R.drawable.file_folder;
			items.add(0, up);
		}
		mList.setAdapter(new FileList(this, R.layout.sym_file_picker_item_row, R.id.AttachmentName, items));
	}

	/** A tapped folder is opened; a tapped file is the answer */
	public void onRowSelected(ChoiceItemBase item)
	{
		FileChoiceItem fci = (FileChoiceItem) item;
		// In folder mode a tapped file is ignored; only the OK button answers.
		if (fci.isFolder)
			showFolder(fci.mPath);
		else if (!mbFolderMode)
			returnPath(fci.mPath);
	}

	private void returnPath(String path)
	{
		Intent data = new Intent();
		// Copying the request's extras back lets the caller tell which request this answers.
		if (getIntent().getExtras() != null)
			data.putExtras(getIntent().getExtras());
		data.putExtra("windroid.extra.SELECTED_PATH", path);
		setResult(RESULT_OK, data);
		finish();
	}
}
