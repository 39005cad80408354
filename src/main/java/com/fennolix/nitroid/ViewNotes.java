/*
 * Shows the notes list as an activity with two modes. In normal mode, refreshList queries the
 * notes content provider, using folder and category filters and a sort order built by
 * getFilterSettings from the runtime settings, and binds rows through a SimpleCursorAdapter with a
 * custom ViewBinder. In search mode, it fills an ItemArrayAdapter from BlobDBHelper.searchFor with
 * the typed prefix. Many paths re-run refreshList: resume, text edits, folder choice, sort dialog
 * dismissal, deletion and status-bar callbacks. Row clicks and context-menu picks either go to
 * mBigParent when one exists or start intents that show or edit a note. Static fields keep the
 * scroll position across refreshes and instances.
 */
package com.fennolix.nitroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.StringWrapper;

import java.util.ArrayList;
import java.util.Calendar;

public class ViewNotes extends DrawerHolderView {

	/**
	 * Static, so every instance of this activity shares the scroll state. The scroll listener
	 * writes this field, and the offset math in onItemClick and onContextItemSelected reads it.
	 */
	static int mCurrentFirstVisibleItem = 0;
	/**
	 * A value of -1 means no remembered row. refreshList only restores a selection that falls
	 * within 0 to count-1 of the cursor.
	 */
	static int mSelection = -1;
	/**
	 * This is the pixel distance from the list top that is passed to setSelectionFromTop when the
	 * remembered row is restored.
	 */
	static int mSelectionOffset = 0;
	static int mItemHeight = 0;
	/**
	 * This adapter is non-null only in normal mode and mSearchAdapter is non-null only in search
	 * mode. The click handler and selectNoteID use whichever one is set to tell which mode
	 * produced the current rows.
	 */
	SimpleCursorAdapter mAdapter = null;
	ItemArrayAdapter mSearchAdapter=null;

	/**
	 * This updater is created in onResume only when not on a big screen. Its runnables refresh the
	 * list only while this field is set, so clearing it in onPause or onStop stops background
	 * updates from touching the list.
	 */
	StatusBarUpdater mSBUpdater=null;
	String mSortStr=null;
	String mFilterStr=null;
	String mCatFilterStr=null;
	String mFilterFolderStr=null;
	String mFilterDesc=null;
	/**
	 * This is the _id of the note a pending delete targets. At -1, delNoteAfterConfirm shows
	 * nothing.
	 */
	int mCurrentNoteID=-1;

	/**
	 * While this flag is true, refreshList builds the search adapter instead of querying the
	 * provider.
	 */
	boolean bSearchMode=false;
	/**
	 * The row whose _id equals this value gets the selected-row background in the ViewBinder. Only
	 * selectNoteID sets it.
	 */
	protected long mHighLightNote=-1;
	/**
	 * Cached themed resource id. The value -1 means it has not been resolved yet.
	 */
	private int selResource=-1;
	private int noteResource=-1;

	/**
	 * The same id links showDialog, onCreateDialog and onPrepareDialog for the sort dialog.
	 */
	private static final int DLG_SORT_NOTES = 1;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		StoopidHelpers.setContentViewWithCatch(this, R.layout.viewnotes_nav);

		ListView lstV = (ListView)findViewById(R.id.lstNotes);

		mCurrentNoteID=-1;

		lstV.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean bHandled = true;
				// getUnicodeChar returns 0 for keys without a printable character, such as arrows.
				// Those keys are left unhandled so normal list navigation still works.
				int i=event.getUnicodeChar();
				if (i != 0)
				{
					//search mode
					((LinearLayout)findViewById(R.id.searchBar)).setVisibility(View.VISIBLE);
					EditText et = (EditText)findViewById(R.id.txtNoteSearch);
					et.requestFocus();
					// setText fires the TextWatcher, which refreshes while bSearchMode is still at
					// its old value. The refresh after bSearchMode is set to true is what shows
					// the search results.
					et.setText(""+(char)i);
					// The cursor is placed after the seeded character so further typing appends to
					// it.
					Selection.setSelection(et.getText(), 1);//place cursor at last character
					bSearchMode=true;
					refreshList();
				}
				else bHandled=false;

				return bHandled;
			}
		}
				);


		((EditText)findViewById(R.id.txtNoteSearch)).addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {refreshList();}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

		}
				);

		((ImageView)findViewById(R.id.btnClearSearch)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The mode flag is reset before the text is cleared. That way the watcher's
				// refresh triggered by setText already rebuilds the normal list.
				bSearchMode=false;
				((LinearLayout)findViewById(R.id.searchBar)).setVisibility(View.GONE);
				((EditText)findViewById(R.id.txtNoteSearch)).setText("");
				refreshList();
			}
		});
	}

	protected String getPrefix()
	{
		// The prefix is read from the field each time it is needed, so a refresh always uses the
		// current search text.
		return ((EditText)findViewById(R.id.txtNoteSearch)).getText().toString();
	}

	protected int getSelResource()
	{
		// If the theme does not define the attribute, the resource falls back to the given
		// drawable. The result is computed once and then reused for every row.
		if (selResource==-1) selResource = UIHelpers.getThemedResource(this, R.attr.SelectedRowResource, R.drawable.aagrad_selrow);
		return selResource;
	}

	protected int getNoteResource()
	{
		if (noteResource==-1) noteResource = UIHelpers.getThemedResource(this, R.attr.TaskRowResource, R.color.translucentwhite);

		return noteResource;
	}

	/**
	 * Drops both adapters before refreshList builds new ones. stopManagingCursor keeps the
	 * activity from requerying a cursor that is being discarded, and changeCursor(null) lets
	 * CursorAdapter close the old cursor. Any failure while detaching is swallowed.
	 */
	private void cleanupCursor()
	{
		if (mAdapter!=null)
		{
			try
			{
				Cursor c = mAdapter.getCursor();
				if (c!=null) stopManagingCursor(c);
				mAdapter.changeCursor( null );
				mAdapter=null;

				ListView lstV = (ListView)findViewById(R.id.lstNotes);
			}
			catch (Exception e)
			{}
		}

		if (mSearchAdapter!=null)
		{
			mSearchAdapter.clear();
			mSearchAdapter=null;
		}

	}



		
	protected void refreshList()
	{
		// Column order matters, because the ViewBinder reads by index: 0 is _id, 1 is Title, 3 is
		// LastUpdate and 4 is CatIDs.
		String projection[] = { "_id", "Title", "Body", "LastUpdate", "CatIDs"};
		ListView lstV = (ListView)findViewById(R.id.lstNotes);
		
		cleanupCursor();

		StringWrapper desc = new StringWrapper(null);
		StringWrapper strFilterFolder = new StringWrapper(null);
		StringWrapper strFilterCats = new StringWrapper(null);
		StringWrapper strSort = new StringWrapper(null);

		// The policy result is passed as the latest-first flag. That flag picks "SortOrder"
		// instead of "Title COLLATE NOCASE" as the default sort, and a sort mode stored in the
		// settings overrides both.
		boolean bSortLatestFirst=PolicyManager.polDeviceEncryptionRequired();
		getFilterSettings(desc, strFilterFolder, strFilterCats,strSort,bSortLatestFirst);
		mFilterDesc = desc.Value;
		mFilterFolderStr = strFilterFolder.Value;
		mCatFilterStr = strFilterCats.Value;
		mSortStr = strSort.Value;

		Cursor cur=null;
		String filterStr = "";


		// Each filter is appended with " and ". For example, a category filter "(CatIDs LIKE
		// '%,7,%' )" gives the selection "(Direction=? OR Operation=?) and (CatIDs LIKE '%,7,%'
		// )".
		if(!StoopidHelpers.isNullOrEmpty(mCatFilterStr)) filterStr +=" and "+mCatFilterStr;
		if(!StoopidHelpers.isNullOrEmpty(mFilterFolderStr)) filterStr +=" and "+mFilterFolderStr;

		if (!bSearchMode)
		{
			// Both placeholders are bound to "1", so a row is included when either Direction or
			// Operation equals 1 and it passes any appended filters.
			cur = StoopidHelpers.doPlatformQuery(this, NoteColumns.CONTENT_URI, projection,
					"(Direction=? OR Operation=?)" + filterStr,
					new String[] { "1", "1"}, mSortStr);

			// The ViewBinder overrides all four of these views by id, so the column pairing here
			// does not decide what is shown. For example, DueDate shows the formatted LastUpdate
			// rather than Body, and layCatTxt only gets a background.
			mAdapter = new SimpleCursorAdapter(this, R.layout.noterow, cur,
					new String[] {"Title","Body","LastUpdate","CatIDs"},
					new int[] {R.id.Subject, R.id.DueDate, R.id.layCatTxt, R.id.bodyCategory});

			// The Title column, at index 1, is the one the adapter uses when converting a row to a
			// string.
			mAdapter.setStringConversionColumn(1);
			mAdapter.runQueryOnBackgroundThread(null);
										
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Cursor cur,
						int columnIndex)
				{
					boolean bRet=false;

					// Both values are read once for whichever view is being bound, since several
					// branches need them.
					long lastUpdate = cur.getLong(3);
					String catIDs = cur.getString(4);
					
					// This Subject check only paints the row background. The later else-if branch
					// for Subject sets the text. The row layout is reached through three parents,
					// which ties this step to the nesting in noterow, and cast failures are
					// ignored.
					if (view.getId() == R.id.Subject)
					{
						//on this ID we also adjust the highlight BG of the row
						try
						{
							long noteID = cur.getLong(0);
							LinearLayout layout = (LinearLayout) ((view.getParent().getParent()).getParent()) ;
							if (layout != null)
							{
								if (mHighLightNote == noteID) layout.setBackgroundResource(ViewNotes.this.getSelResource());
								else
								{
									layout.setBackgroundResource(ViewNotes.this.getNoteResource());
								}
							}

						}
						catch (Exception e){}
					}
					if (view.getId() == R.id.layCatTxt)
					{
						LinearLayout ln = (LinearLayout) view.getParent();
						// The parent background is reset to transparent when there is no category
						// or no drawable. This matters because recycled rows would otherwise keep
						// another note's color.
						if (!StoopidHelpers.isNullOrEmpty(catIDs))
						{
							Drawable d = CategoryManager.getCategoryDrawable(catIDs);
							if (d!=null) ln.setBackgroundDrawable(d);
							else ln.setBackgroundColor(Color.argb(0, 0, 0, 0)); 
						}
						else ln.setBackgroundColor(Color.argb(0, 0, 0, 0));
						bRet=true;
					}
					else if (view.getId() == R.id.DueDate)
					{
						String s = "";

						// A LastUpdate of zero or less produces an empty date string.
						if(lastUpdate>0)
						{
							s = ViewEmail.getDateString(lastUpdate);
						}
						((TextView)view).setText(s);
						bRet=true;
					}
					else if (view.getId() == R.id.Subject)
					{
						String title = cur.getString(1);
						// Null is turned into an empty string before decrypt is called, so the
						// view never shows the text "null".
						if (title==null) title = ""; //otherwise printed as null
						
						TextView tv = ((TextView)view);
						tv.setText(SecurityConfig.decrypt(title));
						tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

						bRet=true;
					}
					else if (view.getId() == R.id.bodyCategory)
					{
						String catTitle = CategoryManager.getCategoryString(catIDs);
						TextView tv = ((TextView)view);
						// Rows without a category title get their text cleared explicitly, because
						// recycled views keep earlier text.
						if ((catTitle!=null) && (catTitle.length()>0))
							tv.setText(catTitle.trim());
						else
							tv.setText("");
						bRet=true;
					}

					// Returning false would let SimpleCursorAdapter do its default binding. Each
					// of the four mapped views returns true, so the default binding is never used
					// for them.
					return bRet;
				}

			});
			
			
			lstV.setAdapter(mAdapter);
		}
		else
		{
			String prefix = getPrefix();				
			ArrayList<ObjectRef> itms = new ArrayList<ObjectRef>();
			// The arguments 5 and 100 are passed through unchanged. The click handler only opens
			// results whose ObjectType is 5.
			itms.addAll (BlobDBHelper.searchFor(prefix, 5, 100));
			mSearchAdapter = new ItemArrayAdapter(this,0,itms, 
					mAccountParams.isShowEmailSummary(), false, false,
					mAccountParams.isHighlightSender(),mAccountParams.getHighlightUnread());
			lstV.setAdapter(mSearchAdapter);

		}
		
		
		final ViewNotes act = this;
		lstV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapView, View view, int position, 
					long arg3)
			{
				// A worked example: with first visible row 10, clicked row 13 and row height 80,
				// the offset is (13-10)*80 = 240. The later restore then puts row 13 back at 240px
				// from the top. A row at or above the first visible one gets offset 0.
				mSelection=position;
				mItemHeight = view.getHeight();
				mSelectionOffset =0;
				if ((mCurrentFirstVisibleItem<mSelection) && (mCurrentFirstVisibleItem>=0))
				{
					if (mItemHeight>0) {mSelectionOffset = (mSelection-mCurrentFirstVisibleItem)*mItemHeight;}
				}

				// When mBigParent is present, the details are shown inside it. Otherwise a
				// separate note activity is started. In normal mode arg3 is the cursor row's _id.
				// In search mode the ObjectRef is resolved to a Note and that note's _id is used.
				if (mBigParent!=null)
				{
					if (mAdapter!=null)
					{
						mBigParent.showNoteDetails((int)arg3);
					}
					else if (mSearchAdapter!=null)
					{
						ObjectRef item = mSearchAdapter.getItem(position);
						SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
						if (item.ObjectType == 5)
						{
							Note note = Note.getNoteForNoteID(db, item.ObjectID);
							if (note!=null)
							{
								mBigParent.showNoteDetails((int)note._id);
							}
						}
					}
				}
				else
				{
					if (mAdapter!=null)
					{
						startNoteView(act, arg3);
					}
					else if (mSearchAdapter!=null)
					{
						ObjectRef item = mSearchAdapter.getItem(position);
						SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
						if (item.ObjectType == 5)
						{
							Note note = Note.getNoteForNoteID(db, item.ObjectID);
							if (note!=null)
							{
								startNoteView(act, note._id);
							}
						}
					}
				}

			}
		}
				);
		lstV.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			
			@Override
			public void onScroll(AbsListView v, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				// The first visible row is recorded for the offset math and, when present, also
				// passed to mBigParent.
				mCurrentFirstVisibleItem = firstVisibleItem;
				if (mBigParent!=null)
				{
					mBigParent.setNotesScrollPosition(firstVisibleItem);
				}
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}
			
		});
		// In search mode cur stays null, so no selection is restored. A remembered index beyond
		// the cursor's row count is also ignored.
		if (cur!=null)
		{
			if ((cur.getCount()>0) && (mSelection>=0) && (mSelection<cur.getCount()))
			{
				lstV.setSelectionFromTop(mSelection, mSelectionOffset);}
		}
		// Registering the list routes long presses to onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(lstV);
		 
		// The title shows the search prefix in search mode. Otherwise it shows the filter
		// description in parentheses, when there is one.
		if (bSearchMode)
		{
			String prefix = getPrefix();
			setTitle(getString(R.string.notes_matching)+" "+prefix);
		}
		else setTitle(getString(R.string.notes)+((!StoopidHelpers.isNullOrEmpty(mFilterDesc))?(" ("+mFilterDesc+")"):""));

		if (cur!=null)
		{
			if ((cur.getCount()>0) && (mSelection>=0) && (mSelection<cur.getCount()))
			{
				lstV.setSelectionFromTop(mSelection, mSelectionOffset);
			}
		}
	}
	
	protected void invokeRefreshThread(final boolean bFullRefresh)
	{
	    // A full refresh fetches all notes from the "Exchange Mail" provider on a new thread and
	    // swallows any error. cleanupDatabases runs in the finally block whether or not the fetch
	    // succeeds.
	    if (bFullRefresh)
	    {
	    	final Context ctx=this;
	    	(new Thread()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			try
	    			{
	    			BaseServiceProvider prov2 = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail");
			    	if (prov2!=null)
			    	{
			    		StringBuilder errResult = new StringBuilder();
				    	prov2.fetchAllNotes(mSBUpdater,prov2.mAccountParams,errResult);
			    	}
	    			}
	    			catch (Exception e)
	    			{}
	    			finally
	    			{
	    				BaseServiceProvider.cleanupDatabases();
	    			}
	    		}
	    	}
	    	).start();
	    }
	    else
	    {
	    	// A partial refresh runs on the calling thread. It only asks StartupReceiver to start
	    	// refreshing when the account has parameters and does not defer updates.
	    	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(ViewNotes.this, "Exchange Mail");
	    	if (bsp!=null)
	    	{
	    		if ((bsp.mAccountParams!=null) && (!bsp.mAccountParams.deferUpdates()))
	    		{
	    			StartupReceiver.startRefreshing(ViewNotes.this, null, true, false, false); 
	    		}
	    	}
	    }
	}

	protected void confirmRefresh()
	{
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		adb.setTitle(R.string.refresh_);
		adb.setMessage(R.string.are_you_sure_you_want_to_refresh_all_your_notes_this_may_take_a_long_time_);

		adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 // Only the confirmed choice starts the full refresh. Choosing No just closes the
				 // dialog.
				 invokeRefreshThread(true);
				}});

		adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			}});

		adb.show();
	}

	@Override
	protected void setChosenFolder(Folder fol)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);

		// Passing a null folder stores null, which clears the folder filter that getFilterSettings
		// builds.
		rs.CurrentNotesFolder=(fol!=null)?fol.FolderID:null;
		RuntimeSettings.saveSettings(db, rs);

		// The scroll state is reset so the list of the new folder opens at the top instead of at
		// the old folder's position.
		mCurrentFirstVisibleItem=0;
		mSelection = -1;
		mSelectionOffset=0;//force top

		updateSyncBarLogic(Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(),rs.CurrentNotesFolder), mSBUpdater);
		refreshList();
	}
	
	@Override
	protected String getFolderTypeForView()
	{
		// This is the folder type string this view reports to DrawerHolderView.
		return "IPF.StickyNote";
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// Cleanup happens on pause only when there is no mBigParent. With a parent, it waits until
		// onStop. Either way the updater is deactivated and cleared, so its runnables stop
		// refreshing.
		if (mBigParent==null)
		{
			cleanupCursor();
			if (mSBUpdater!=null) mSBUpdater.Deactivate();
			mSBUpdater=null;
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// These are cleared on each start. refreshList recomputes mFilterFolderStr from the
		// settings.
		mFilterStr=null;
		mFilterFolderStr=null;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		if (mBigParent!=null)
		{
			cleanupCursor();
			if (mSBUpdater!=null) mSBUpdater.Deactivate();
			mSBUpdater=null;
		}
	}

	@Override
	protected void doOnCreate()
	{
		setTheme(mThemeId);

		// Set toolbar background
		ActionBar bar = getActionBar();
		if(bar != null) 
		{
			// The home button is enabled only when StoopidHelpers reports ICS or above. The
			// toolbar color falls back to blue when the theme lacks the attribute.
			if(StoopidHelpers.isICSOrAbove())
			{
				bar.setHomeButtonEnabled(true);
			}

			ColorDrawable back = new ColorDrawable(UIHelpers.getThemedColor(this, R.attr.EmailToolbarBG, Color.BLUE));
			bar.setBackgroundDrawable(back);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		initializeDrawerControls(R.id.drawer_layout);

	    final Runnable refreshStatus =	new Runnable() {

		   public void run() {
			   // Both runnables do the same thing. They refresh only while mSBUpdater is set,
			   // which lets onPause or onStop silence late callbacks.
			   if (mSBUpdater!=null) refreshList();
		   }};

		final Runnable updateListCtx =	new Runnable() {
				
		   public void run() {
			   if (mSBUpdater!=null) refreshList();
		   }};
	   
	   boolean bBigScreen = getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
	   
	   // Only the non-big-screen case gets a status bar updater. On a big screen the popup options
	   // table is hidden and no updater exists.
	   if (!bBigScreen) mSBUpdater = new StatusBarUpdater(null, null, refreshStatus, updateListCtx); 
	   else 
	   {
		   TableLayout tblP = (TableLayout)(findViewById(R.id.tblPopupOptions));
		   if (tblP!=null) tblP.setVisibility(View.GONE);
		   
		   mSBUpdater = null;
	   }
		
		setToolbarHandlers();
		
		refreshList(); 
	}

	private void setToolbarHandlers()
	{
		ImageButton ib = (ImageButton) findViewById(R.id.BtnSearch);
		// The layout may lack any of these buttons, so each one is wired up only if it is found.
		if(ib != null)
		{
			ib.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doSearch();
				}
			});
		}
				
		ib = (ImageButton) findViewById(R.id.BtnSort);
		if(ib != null)
		{
			ib.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					doSort();
				}
			});
		}

		ib = (ImageButton) findViewById(R.id.BtnNewNote);
		if(ib != null)
		{
			ib.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					newNote();
				}
			});
		}


	}

	public void doSort()
	{
		// onCreateDialog builds the dialog the first time it is shown, and onPrepareDialog resets
		// it before every showing.
		showDialog(DLG_SORT_NOTES);		
	}

	void newNote()	
	{
		// Unlike startNoteEdit, this intent carries no item id extra.
		Intent x=new Intent();
		x.setAction("windroid.EDIT_NOTE");

		startActivity(x);		
	}

	void doSearch()
	{
		Intent navScr = new Intent();
		navScr.putExtra("windroid.extra.SEARCH_MODE", 5);

		navScr.setAction("windroid.ANY_SEARCH");
		startActivity(navScr);

	}
	private void startNoteEdit(long id)
	{
		Intent x=new Intent();
		x.putExtra("windroid.extra.ITEM_ID",id);

		x.setAction("windroid.EDIT_NOTE");

		startActivity(x);
	}

	/**
	 * Static so callers can open a note from any activity by its _id.
	 */
	public static void startNoteView(Activity parentAct, long id)
	{
		Intent x=new Intent();

		x.putExtra("windroid.extra.ITEM_ID",id);
		x.setAction("windroid.SHOW_NOTE");

		parentAct.startActivity(x);		
	}

	private void categorize(long id)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			// The note's current CatIDs are handed to Categorizer as the starting selection. Any
			// failure, including a missing note, is only logged.
			Note note = Note.getNoteForID(db, id);
			Categorizer catter = new Categorizer();
			catter.setCategories(note, note.CatIDs, null, this);
			
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception marking Note:"+e.getMessage());
		}
		
	}
	private void delNoteAfterConfirm()
	{
		// This relies on onContextItemSelected having set mCurrentNoteID. Otherwise no dialog
		// appears.
		if (mCurrentNoteID!=-1)
		{
	        AlertDialog.Builder adb=new AlertDialog.Builder(this);
		    adb.setTitle(R.string.delete_);
		    adb.setMessage(R.string.are_you_sure_you_want_to_delete_this_note_);
		
		    adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		    {
			    public void onClick(DialogInterface dialog, int which) 
			    {
				    delNote();
			    }
		    });
		
		    adb.setNegativeButton(R.string.no, null);
		    adb.show();
		}
	}
	
	/**
	 * In search mode the id is used as an index into the search adapter and resolved to the note's
	 * _id, or -1 when that fails. Otherwise the id is returned unchanged and truncated to int.
	 */
	private int getRealItemID(long id)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
		try
		{
			if (mSearchAdapter!=null)
			{
				ObjectRef item = mSearchAdapter.getItem((int)id);
				if (item.ObjectType == 5)
				{
					Note note = Note.getNoteForNoteID(db, item.ObjectID);
					return note._id;
				}
			}
		}
		catch (Exception e){}
		return mSearchAdapter!=null ? -1 : (int)id;
	}

	
	protected void delNote()
	{
		String whereStr="";
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try 
		{
			Note note = Note.getNoteForID(db, mCurrentNoteID);

			// Returning here still runs the finally block, so the list is refreshed even when the
			// note is missing.
			if (note==null) return;
			
			// queue an outbound delete operation for the original note, then drop the local copy
			Note delNote = new Note();
			// Operation 3, Direction 2 and Status 2 are the values this code stores for a queued
			// delete. The new record points back to the original through OriginalNoteID, FolderID
			// and OriginalChangeKey.
			delNote.Operation=3;
			delNote._id = -1;
			delNote.OriginalNoteID=note.NoteID;
			delNote.FolderID=note.FolderID;
			delNote.OriginalChangeKey=note.ChangeKey;

			// The current time in milliseconds is used to fill NoteID for the queued record.
			delNote.NoteID = ""+Calendar.getInstance().getTime().getTime();//put something unique in here
			delNote.Direction = 2;
		    delNote.Status=2;
		    delNote.save(db, "");

			// Only the local row with the deleted note's _id is removed. The queued delete record
			// stays.
			whereStr = "_id="+ note._id;
			delNote.deleteWhere(db, whereStr, "");
			
			Toast.makeText(this, R.string.note_marked_for_deletion, 0).show();
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception deleting Note:"+e.getMessage());
		}
		finally
		{
			int selection = mSelection; //keep this around, refreshList resets all our inputs
			refreshList();
			mSelection=selection;
		}
		
		// After the local change, a partial refresh is requested so the queued delete can be sent
		// unless the account defers updates.
		invokeRefreshThread(false);
	}
	
	
	
	@Override
	public boolean onContextItemSelected(MenuItem itm)
	{
		try
		{
			// The id is reset first so a stale id can never be deleted by a later menu action.
			mCurrentNoteID=-1;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) itm.getMenuInfo();
			long arg3 = getRealItemID(info.id);
			
			// This uses the same offset math as onItemClick, so the list reopens near the row that
			// was long-pressed.
			mSelection=info.position;
			mItemHeight = info.targetView.getHeight();
			mSelectionOffset =0;
			if ((mCurrentFirstVisibleItem<mSelection) && (mCurrentFirstVisibleItem>=0))
			{
				if (mItemHeight>0) {mSelectionOffset = (mSelection-mCurrentFirstVisibleItem)*mItemHeight;}
			}			
			
			
			// The menu items use string resource ids as their item ids, matching what
			// onContextMenuRequested adds.
			if (itm.getItemId() == R.string.cmenu_note_open)
			{
				startNoteView(this, arg3);
			}
			else if (itm.getItemId() == R.string.cmenu_note_edit)
			{
				startNoteEdit(arg3);
			}
			else if (itm.getItemId() == R.string.cmenu_note_delete)
			{
				mCurrentNoteID=(int)arg3;
				delNoteAfterConfirm();				
			}
			else if (itm.getItemId() == R.string.cmenu_note_categorize)
			{
				categorize(arg3);
			}
		}
		catch (Exception e){}
		
		// The method always returns true, even when an exception was swallowed.
		return true;
	}
	
	private Note getNote(int noteID)
	{
		// Stays null when the lookup fails, and the failure is logged.
		Note note = null;

		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try 
		{
			note = Note.getNoteForID(db, noteID);
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception getting Note:"+e.getMessage());
		}
		
		return note;
	}
	

	protected void onContextMenuRequested (Menu menu, int position, long id)
	{
		//show context menu items only for existing notes
		if (!LicenseHelpers.IsLite() && (getNote((int)(long)getRealItemID(id))!=null))
		{
			menu.add(0,R.string.cmenu_note_open,1,R.string.cmenu_note_open);

			if (!LicenseHelpers.IsLite())
			{
				menu.add(0,R.string.cmenu_note_edit,2,R.string.cmenu_note_edit);
				menu.add(0,R.string.cmenu_note_delete,3,R.string.cmenu_note_delete);
			
				// Categorize appears only when the "Exchange Mail" provider supports categories.
				if (BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail").supportsCategories())
				{
					menu.add(0,R.string.cmenu_note_categorize,4,R.string.cmenu_note_categorize);				
				}
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		try
		{
			// If the menu info is not an AdapterContextMenuInfo, the exception is swallowed and
			// the menu stays empty.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			onContextMenuRequested (menu, info.position, info.id);
		}
		catch (Exception e){}
	}
	
	@Override
	public Dialog onCreateDialog (int id)
	{
		Dialog d;
		

		switch (id)
		{
			case DLG_SORT_NOTES:
				DlgSorting dlg = new DlgSorting(this);
				d=dlg;
				break;
			default:
				d=super.onCreateDialog(id);
		}

		return d;
	}
	
	@Override
	public void onPrepareDialog (int id, Dialog dialog)
	{
		switch (id)
		{
			case DLG_SORT_NOTES:
				DlgSorting dls = (DlgSorting)dialog;
				RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
				dls.setSortFieldMap(Note.getSortFieldMap(), rs.NotesSortMode);
				// Cancelled is reset before each showing. Dismissal fires after both a cancel and
				// a confirm, so this flag is the only way to tell them apart.
				dls.Cancelled=false;
				dls.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {((DlgSorting)dialog).Cancelled=true;}});
				dls.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						DlgSorting dls = (DlgSorting)dialog;
						// Only a non-cancelled dismissal saves the chosen sort mode to the runtime
						// settings and refreshes the list with it.
						if (!dls.Cancelled)
						{
						
							RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
							rs.NotesSortMode=dls.getSortOrder();
								
							SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
							RuntimeSettings.saveSettings(db, rs);
							refreshList();
						}
					}});
				break;				
							
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu men)
	{
		super.onCreateOptionsMenu(men);

		MenuInflater infler = getMenuInflater();

		infler.inflate(R.menu.viewnotes,men);

		// The lite license keeps the menu but disables the new-note and sort items.
		if (LicenseHelpers.IsLite())
		{
			try
			{
				men.findItem(R.id.mnuNotesNew).setEnabled(false);
				men.findItem(R.id.mnuNotesSort).setEnabled(false);

			}
			catch (Exception e){ }
		}

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		//fall through if not handled by the base class
		boolean b = super.onOptionsItemSelected(mi);
		
		if (!b)	
		{
			// On a big screen, items the base class does not handle are left unhandled.
			if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false)) return false;


			  if (mi.getItemId()== R.id.mnuSearchNotes)
				  doSearch();
			  else if (mi.getItemId() == R.id.mnuNotesRefresh)
				  confirmRefresh();
			  else if (mi.getItemId()==R.id.mnuNotesSort)
				  doSort();
			  else if (mi.getItemId()==R.id.mnuNotesNew)
				  newNote();

			  // Returns true even for an item id not matched above.
			  return true;
		}
		
		return b;	
	}

	/**
	 * Static so other code can build the same filters. Results come back through the StringWrapper
	 * arguments: desc is a readable label, filterFolder and filterCats are SQL fragments, and sort
	 * is an ORDER BY clause.
	 */
	static public void getFilterSettings(StringWrapper desc, StringWrapper filterFolder,StringWrapper filterCats,StringWrapper sort,boolean bLatestFirst)
	{
		
		//Folder settings
		desc.Value="";
		RuntimeSettings rs = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
		String defSort = (!bLatestFirst)?"Title COLLATE NOCASE":"SortOrder";
		sort.Value = defSort;

		String sortRefined = Note.getSortString(rs.NotesSortMode);
		if (sortRefined!=null) sort.Value = sortRefined;


		filterFolder.Value="";
		if (!StoopidHelpers.isNullOrEmpty(rs.CurrentNotesFolder))
		{
			// The folder name goes into desc only when the folder is not the default notes folder.
			// desc is still empty at this point, so no " / " separator is added.
			filterFolder.Value="FolderID='"+rs.CurrentNotesFolder+"' ";
			//convert to text from folder id
			Folder fol = Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(), rs.CurrentNotesFolder);
			if ((fol!=null) && !fol.isDefaultNotes())
			{
				if (!StoopidHelpers.isNullOrEmpty(desc.Value)) desc.Value+=" / ";
				desc.Value+=fol.Name;
			}
		}

		filterCats.Value="";

		if (!StoopidHelpers.isNullOrEmpty(rs.NotesFilterCategories))
		{
			String[] cats=rs.NotesFilterCategories.split(",");
			String catFilter="";
			// A worked example: the setting "3, 7" yields "(CatIDs LIKE '%,3,%'  OR CatIDs LIKE
			// '%,7,%' )". Each pattern matches only an id enclosed by commas, so 3 does not match
			// 13. Blank entries between commas are skipped.
			for (int i=0;(cats!=null)&&(i<cats.length);i++)
			{
				String catID=cats[i].trim();
				if (catID!=null&&(catID.length() > 0))
				{
					if (catFilter.length() > 0) catFilter+=" OR ";
					catFilter += "CatIDs LIKE '" + "%," + catID + ",%' ";	
				}
			}

			// If every entry was blank, no filter or label is added.
			if (catFilter.length() > 0)
			{
				filterCats.Value += "("+catFilter+")";

				if (!StoopidHelpers.isNullOrEmpty(desc.Value)) desc.Value+=" / ";
				desc.Value+=MainApp.Instance.getString(R.string.category);
			}
		}
	}
	
	@Override
	protected View getActiveListView()
	{
		return ((ListView)findViewById(R.id.lstNotes));
	}
	@Override
	public void doRefreshView()
	{
		// The list is rebuilt at the current first visible row with offset 0, so it stays where
		// the user was.
		mSelection = ((ListView)findViewById(R.id.lstNotes)).getFirstVisiblePosition();
		mCurrentFirstVisibleItem=mSelection;							
		mSelectionOffset =0;
		refreshList();
	}
	@Override
	public RefreshableView.VIEW_TYPE getViewType()
	{
		return RefreshableView.VIEW_TYPE.Notes;
	}
	
	public void scrollTo(int loc)
	{
		try
		{
			ListView lstV = (ListView)findViewById(R.id.lstNotes);
			// Any failure, such as a missing list, is ignored.
			lstV.setSelection(loc);
		}
		catch (Exception e)
		{}		
	}

	public void selectNoteID(long id)
	{
		mHighLightNote=-1;
		// Highlighting works only in normal mode. notifyDataSetChanged rebinds the rows so the
		// ViewBinder repaints every background, while search mode clears the highlight.
		if (mAdapter!=null)
		{
			mHighLightNote=id;
			mAdapter.notifyDataSetChanged();
		}
	}

	protected void setFilter(int filter)
	{
		// Zero clears the filter. Otherwise the number is mapped to a letter, so 3 gives 'c'.
		if (filter==0) mFilterStr=null;
		else mFilterStr=""+(char)(filter+96); //1 maps to 'a'
	}
	
}
