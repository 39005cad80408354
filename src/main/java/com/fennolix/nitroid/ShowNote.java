/*
 * Shows one note read-only; it is loaded in onResume from "windroid.extra.ITEM_ID" or by loadNote
 * from a NoteID, and the screen can move to the previous or next note, set categories, edit or
 * delete. refreshNote re-binds every button and redraws the text views from mNote, so each path
 * sets mNote first and then calls it. Deleting queues an Operation 3 record and removes the local
 * row. In big-screen mode the activity stays open and asks mBigParent for a blank screen instead
 * of finishing.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Note;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;

public class ShowNote extends BaseActivity
{
	Note mNote = null;
	/**
	 * Set to -1 until the first refresh; the body's starting size is captured once, so later
	 * scaling works from that size rather than from an already scaled one.
	 */
	private float mOriginalTextSize = -1;

	private void delNoteAfterConfirm()
	{
		// Does nothing when no note is loaded.
		if (mNote != null)
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);

			b.setTitle(R.string.delete_);
			b.setMessage(R.string.are_you_sure_you_want_to_delete_this_note_);

			b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					delNote();
				}
			});

			b.setNegativeButton(R.string.no, null);
			b.show();
		}
	}

	/**
	 * Expects mNote to be non-null; every field shown is read from it.
	 */
	private void refreshNote()
	{
		setupHandlers();

		TextView txt = (TextView) findViewById(R.id.txtSubjectNote);
		// The mask is cleared before the text is set, as setText is what makes the links.
		if (GlobalPolicies.DisableLinks)
		{
			txt.setAutoLinkMask(0);
		}

		if (mNote.Title != null)
		{
			txt.setText(mNote.Title);
		}
		else
		{
			txt.setText("");
		}

		txt = (TextView) findViewById(R.id.txtCategoryNote);
		String s = CategoryManager.getCategoryString(mNote.CatIDs);
		txt.setVisibility(StoopidHelpers.isNullOrEmpty(s) ? View.GONE : View.VISIBLE);
		txt.setText(s);

		txt = (TextView) findViewById(R.id.txtUpdatedOn);
		txt.setText(mNote.getUpdatedTime());

		txt = (TextView) findViewById(R.id.txtNoteBody);
		if (GlobalPolicies.DisableLinks)
		{
			txt.setAutoLinkMask(0);
		}
		txt.setText(mNote.Body != null ? mNote.Body : "");

		if (mOriginalTextSize < 0)
		{
			mOriginalTextSize = txt.getTextSize();
		}
		// An unknown or null TextSize name makes the enum valueOf throw, and the text keeps its
		// current size.
		try
		{
			txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							ViewMessage.updateTextSize(mOriginalTextSize, WebSettings.TextSize.valueOf(mAccountParams.TextSize)));
		}
		catch (Exception ex)
		{
		}
	}

	private void setupHandlers()
	{
		final ShowNote ctx=this;
		ImageButton btn = (ImageButton) findViewById(R.id.BtnPrevious);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);

				// Previous and Next replace mNote and redraw the screen, or show a "no more notes"
				// toast when the neighbour is null.
				Note next = mNote.getPrevNote(db);
				if (next != null)
				{
					mNote = next;
					refreshNote();
					UIHelpers.showToastAfterTimeout(ctx, getString(R.string.previous_note));
				}
				else
				{
					UIHelpers.showToastAfterTimeout(ctx, getString(R.string.no_more_notes));
				}
			}
		});

		btn = (ImageButton) findViewById(R.id.BtnNext);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);
				Note next = mNote.getNextNote(db);
				if (next != null)
				{
					mNote = next;
					refreshNote();
					UIHelpers.showToastAfterTimeout(ctx, getString(R.string.next_note));
				}
				else
				{
					UIHelpers.showToastAfterTimeout(ctx, getString(R.string.no_more_notes));
				}
			}
		});
		
		btn = (ImageButton) findViewById(R.id.BtnCategories);
		{
			// Without category support the button gets no listener but stays visible.
			if(!BaseServiceProvider.getServiceProviderForAccount(ShowNote.this, "Exchange Mail").supportsCategories())
			{
				btn.setOnClickListener(null);
			}
			else
			{
				btn.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Categorizer Cat = new Categorizer();
						Cat.setCategories(mNote, mNote.CatIDs, null, ctx);
					}
				});
			}
		}
		
		
		btn = (ImageButton) findViewById(R.id.BtnDelete);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				delNoteAfterConfirm();
			}
		});
		// Lite builds hide both the delete and edit buttons.
		if (LicenseHelpers.IsLite())
			btn.setVisibility(View.GONE);

		btn = (ImageButton) findViewById(R.id.BtnEdit);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editNote();
			}
		});
		if (LicenseHelpers.IsLite())
			btn.setVisibility(View.GONE);
	}

	/**
	 * Queues a delete record that points at the server note through OriginalNoteID and
	 * OriginalChangeKey, with a fresh time-based NoteID, then removes the local row by its _ID.
	 */
	protected void delNote()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			Note delOp = new Note();
			delOp.Operation = 3;
			delOp._id = -1;
			delOp.OriginalNoteID = mNote.NoteID;
			delOp.FolderID = mNote.FolderID;
			delOp.OriginalChangeKey = mNote.ChangeKey;
			delOp.NoteID = "" + Calendar.getInstance().getTime().getTime();
			delOp.Direction = 2;
			delOp.Status = 2;
			delOp.save(db, "");

			mNote.deleteWhere(db, android.provider.BaseColumns._ID + "=" + mNote._id, "");
		}
		catch (Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting Note:" + ex.getMessage());
		}
		// The refresh and the close or blank-screen step run even when the delete threw.
		StartupReceiver.startRefreshing(this, null, true, false, false);
		Intent intent = getIntent();
		boolean BigScreen = intent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);

		if (!BigScreen)
		{
			finish();
		}
		else
		{
			if (mBigParent != null)
			{
				mBigParent.showBlankScreen(true);
			}
		}
	}

	@Override
	public void doRefreshView()
	{
		refreshNote();
	}

	/**
	 * Opens the editor through the "windroid.EDIT_NOTE" action with the row id; on a big screen
	 * this activity stays open.
	 */
	protected void editNote()
	{
		Intent intent = new Intent();
		intent.putExtra("windroid.extra.ITEM_ID", (long) mNote._id);
		intent.setAction("windroid.EDIT_NOTE");

		startActivity(intent);

		Intent myintent = getIntent();
		boolean BigScreen = myintent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);

		if (!BigScreen)
		{
			finish();
		}
	}

	public void loadNote(String NoteID)
	{
		// An unknown NoteID leaves the current note on screen.
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		Note temp = Note.getNoteForNoteID(db, NoteID);
		if (temp != null)
		{
			mNote = temp;
			refreshNote();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = this.getIntent();
		if (intent != null)
		{
			// The layout depends on the IS_BIGSCREEN extra; with no intent, no content view is
			// set.
			boolean BigScreen = intent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
			{
				if (BigScreen)
				{
					StoopidHelpers.setContentViewWithCatch(this,R.layout.big_shownote);
				}
				else
				{
					StoopidHelpers.setContentViewWithCatch(this,R.layout.shownote);
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// The note is read again on every resume, so changes saved in the editor appear. Without
		// an item ID, a note set earlier by loadNote is kept, and the screen closes when there is
		// no note at all.
		super.onResume();
		Intent intent = this.getIntent();

		if (intent != null)
		{
			long ID = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			if (ID != -1)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				mNote = Note.getNoteForID(db, ID);
			}
			if (mNote == null)
			{
				finish();
				return;
			}
			refreshNote();
		}

	}

	@Override
	public void
	onStart()
	{
		super.onStart();
	}
}
