/*
 * Shows the contact list as a ListView backed by a content-provider query, with paging, a
 * single-letter name filter, folder and category filters, a sort mode and a search mode.
 * refreshList is the hub: it reads the saved settings through getFilterString, builds a cursor
 * adapter (list mode) or a search-result adapter (search mode), and reapplies the saved scroll
 * position. Lifecycle callbacks, dialog dismissals, search-box edits, flings and folder changes
 * all end in refreshList. The fields mSelection, mSelectionOffset and mCurrentLimit carry the
 * scroll position and page size across rebuilds, and mCurrentContactID carries the context-menu
 * target into the confirm dialogs. onCreate must inflate mFooterView before any refresh, because
 * the footer helpers dereference it.
 */
package com.fennolix.nitroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.contacthelpers.ContactsBridge;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.IntegrationHelpers;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.ShowContactImageTask;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements OnGestureListener so the GestureDetector built with this activity in onCreate sends
 * flings to onFling, which steps the letter filter or toggles the seek slider.
 */
public class ViewContacts extends DrawerHolderView implements GestureDetector.OnGestureListener {
	/**
	 * Dialog ids used by showDialog, onCreateDialog and onPrepareDialog; each dialog is created
	 * once per id and prepared again on every show.
	 */
	private static final int DLG_FILTERS = 2;
	private static final int DLG_SORT_CONTACTS = 3;	
	private static final int DLG_GET_GAL = 1;
	private static final int DLG_CALL_LOG = 4;
	/**
	 * Static, so the zoom level is shared by every instance and survives rebuilds; the base sizes
	 * below are multiplied by it, e.g. 16 * 1.2 gives a 19.2sp full name. onZoomIn and onZoomOut
	 * keep it between 0.5 and 5.
	 */
	static float mCurrentZoomFactor =1.0f;
	static float mBaseFullNameSP =16.0f;
	static float mBaseCompanySP =13.0f;
	static float mBaseEmailSP =13.0f;
	static float mBasePhoneSP =13.0f;
	/**
	 * Row _id whose row gets the selected background in the view binder; -1 highlights nothing.
	 */
	protected long mHighLightContact = -1;
	/**
	 * Set and cleared by the copy-all thread and read by confirmCopyAll, so a second copy is
	 * refused while one is running.
	 */
	public static boolean copyInProgress=false;
	

	ContactsListAdapter mAdapter = null;
	ItemArrayAdapter mSearchAdapter = null;
	StatusBarUpdater mSBUpdater = null;
	Toast mSeekToast =null;
	GestureDetector mGestureDetector = null;
	/**
	 * Either null (no letter filter) or a single lowercase letter 'a'..'z' that names must start
	 * with.
	 */
	String mFilterStr = null;
	String mSortStr = null;
	String mCatFilterStr = null;
	String mFilterDesc = null;
	String mFilterFolderStr = null;
	/**
	 * Contact row id chosen from the context menu, read later by the delete, call, email and
	 * add-to-phone confirm dialogs; -1 means none.
	 */
	int mCurrentContactID = -1;
	/**
	 * bFastScrollEnabled decides whether section counts are computed; bFastScroll holds the result
	 * and also gates the section headers and the fling gestures.
	 */
	boolean bFastScrollEnabled = true;
	boolean bFastScroll = true;
	/**
	 * Scroll bookkeeping: the first visible row, the row to restore, its pixel offset from the top
	 * and the last measured row height.
	 */
	int mCurrentFirstVisibleItem = 0;
	int mSelection = -1;
	int mSelectionOffset = 0;
	int mItemHeight = 0;
	int mLimitSize = 500;
	boolean bSearchMode = false;
	ArrayList<CharSequence> mContactNumbersToCall = null;
	ArrayList<CharSequence> mContactEmailsToSend = null;
	/**
	 * mCurrentLimit is the LIMIT of the unfiltered list query and grows by mCurrentIncrement each
	 * time the footer button is pressed, e.g. 20000 becomes 20100.
	 */
	final int INITIAL_LIMIT = 20000;
	int mCurrentLimit = 20000;
	final int INITIAL_INCREMENT = 100;
	int mCurrentIncrement = 100;
	protected View mFooterView = null;
	
	/**
	 * Wires the toolbar buttons; each lookup is checked for null, so only buttons present in the
	 * inflated layout get a handler.
	 */
	private void setToolbarHandlers()
	{
		ImageButton btnGAL = (ImageButton)findViewById(R.id.BtnGAL);
		if (btnGAL != null)
		{
			btnGAL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					galSearch();
				}});
		}
		
		ImageButton btnSearch = (ImageButton)findViewById(R.id.BtnSearch);
		if (btnSearch != null)
		{
			btnSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					invokeSearchBar(null);
				}});
		}
		
		ImageButton btnFilter = (ImageButton)findViewById(R.id.BtnFilter);
		if (btnFilter != null)
		{
			btnFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showDialog(DLG_FILTERS);
				}});
		}
		
		ImageButton btnSort = (ImageButton)findViewById(R.id.BtnSort);
		if (btnSort != null)
		{
			btnSort.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showDialog(DLG_SORT_CONTACTS);
				}});
		}
		ImageButton btnNewContact = (ImageButton)findViewById(R.id.BtnNewContact);
		if (btnNewContact != null)
		{
			btnNewContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent();
					i.setAction("windroid.EDIT_CONTACT");
					startActivity(i);
				}});
		}

	}

	/**
	 * Re-attaches the footer and switches it to button mode, with the label formatted from the
	 * count, e.g. "100" with the default increment.
	 */
	private void setFooterButtonText(int nDisplayCount)
	{
		showFooterLayout();
		TextView st = (TextView)mFooterView.findViewById(R.id.txtStatus);
		st.setVisibility(View.GONE);
		Button nextButton = (Button)mFooterView.findViewById(R.id.btnNext);
		nextButton.setVisibility(View.VISIBLE);
		nextButton.setText(String.format(getString(R.string.show_next_d_items), nDisplayCount));
	}
	
	/**
	 * Detaches the footer and switches its contents to status-text mode with the next button
	 * hidden.
	 */
	private void setFooterStatusText(String text)
	{
		hideFooterLayout();
		TextView st = (TextView)mFooterView.findViewById(R.id.txtStatus);
		st.setVisibility(View.VISIBLE);
		st.setText(text);
		Button nextButton = (Button)mFooterView.findViewById(R.id.btnNext);
		nextButton.setVisibility(View.GONE);
	}
	
	/**
	 * Maps a filter choice to a letter: 0 clears the filter, 1 gives 'a' (1 + 96 is the code of
	 * 'a') and 26 gives 'z'.
	 */
	protected void setFilter(int which)
	{
		if (which==0)
		{
			mFilterStr=null;
		}
		else
		{
			mFilterStr ="" + (char)(which+96);
		}
	}

	/**
	 * Rebuilds the sort clause, the folder clause, the category clause and the title text from
	 * RuntimeSettings; refreshList calls it on every rebuild, so settings changes are picked up
	 * without other notice.
	 */
	private void getFilterString()
	{
		mCatFilterStr= "";
		mFilterDesc = "";
		RuntimeSettings s = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		
		// Name ascending is the fallback when the saved sort mode has no sort string.
		mSortStr = "FullName ASC ";
		String sortStr = Contact.getSortString(s.ContactsSortMode);
		if (sortStr!=null)
		{
			mSortStr=sortStr;
		}
		mFilterFolderStr = "";
		if (!StoopidHelpers.isNullOrEmpty(s.CurrentContactFolder))
		{
			// The folder id is placed inside quotes in the SQL text itself rather than passed as a
			// bound argument.
			mFilterFolderStr = "FolderID='" + s.CurrentContactFolder + "' ";
			Folder f = Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(),s.CurrentContactFolder);
			if (f!=null)
			{
				mFilterDesc += f.Name;
			}
		}
		
		// When the device-encryption policy is on, this overrides whatever sort mode was chosen.
		if (PolicyManager.polDeviceEncryptionRequired())
		{
			mSortStr="FullName ASC" ;
		}
		if (!StoopidHelpers.isNullOrEmpty(s.ContactsFilterCategories))
		{
			// Each trimmed, non-empty id becomes a LIKE test on comma-wrapped ids, so "3, 7"
			// yields (CatIDs LIKE '%,3,%' OR CatIDs LIKE '%,7,%'); a stored value matches only if
			// its ids are written with commas on both sides. If every entry is empty, no clause
			// and no title text is added.
			String[] arr = s.ContactsFilterCategories.split(",");
			String cond = "";
			for (int i=0; arr!=null && i<arr.length; i++)
			{
				String ss = arr[i].trim();
				if (ss!=null && ss.length()>0)
				{
					if (cond.length()>0)
						cond += " OR ";
					cond += "CatIDs LIKE '%," + ss + ",%' ";
				}
			}
			if (cond.length()>0)
			{
				mCatFilterStr += "(" + cond + ")";
				if (!StoopidHelpers.isNullOrEmpty(mFilterDesc))
					mFilterDesc += " / ";
				mFilterDesc += getString(R.string.category);
			}
		}
	}
	
	/**
	 * Asks before a refresh; only Yes starts it, and it passes true for the deep variant.
	 */
	protected void confirmRefresh() 
	{
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(R.string.refresh_);
        dlg.setMessage(R.string.are_you_sure_you_want_to_refresh_all_your_contacts_this_may_take_a_long_time_);
        dlg.setPositiveButton(R.string.yes, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                    	invokeRefreshThread(true);
                    }});
        dlg.setNegativeButton(R.string.no, 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {
                    }});
        dlg.show();
	}
	
	/**
	 * Refuses while copyInProgress is set; otherwise Yes shows the status bar first so the copy
	 * thread's progress is visible.
	 */
	protected void confirmCopyAll() 
	{
		if (copyInProgress) {
			UIHelpers.showMessage(getString(R.string.unavailable),
					getString(R.string.touchdown_is_already_processing_this_request), this);
		} else {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.copy_all_);
			dlg.setMessage(R.string.are_you_sure_you_want_to_copy_all_your_contacts_to_the_phone_book_this_may_take_a_long_time_);
			dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					LinearLayout statusbar = (LinearLayout) findViewById(R.id.StatusBar);
					statusbar.setVisibility(View.VISIBLE);
					invokeCopyAllThread();
				}
			});
			dlg.setNegativeButton(R.string.no, null);
			dlg.show();
		}
	}

	
	protected String getPrefix()
	{
		EditText txtSearch = (EditText)findViewById(R.id.txtContactSearch);
		String prefix = txtSearch.getText().toString();
		return prefix;
	}
	
	/**
	 * Tells the activity to stop managing the old cursor and detaches it before the adapter is
	 * dropped; exceptions are swallowed so a broken adapter cannot stop a rebuild.
	 */
	private void cleanupCursor()
	{
		if (mAdapter!=null)
		{
			try
			{
				Cursor c = mAdapter.getCursor();
				if (c!=null)
				{
					stopManagingCursor(c);
				}
				mAdapter.changeCursor(null);
				mAdapter=null;
			}
			catch(Exception ex)
			{
				
			}
		}
		if (mSearchAdapter!=null)
		{
			mSearchAdapter.clear();
			mSearchAdapter = null;
		}
	}
	
	/**
	 * Tears down the current adapter and builds a new one from scratch; the scroll position
	 * survives only through mSelection and mSelectionOffset.
	 */
	protected void refreshList()
	{
		ListView vList = (ListView)findViewById(R.id.lstContacts);
		// Fast scroll stays off until the new adapter reports section titles further down.
		vList.setFastScrollEnabled(false);
		
		// The column order matters: the view binder reads by index, with 0 for _id, 2 to 4 for the
		// phones, 5 to 7 for the e-mails and 9 for CatIDs.
		String[] arrColumnNames = {"_id","FullName","WPhone","MPhone","HPhone","Email1","Email2","Email3","Organization","CatIDs"};
		
		cleanupCursor();

		// A row to restore that lies past the current page raises the limit so that row gets
		// loaded, e.g. selection 20050 with limit 20000 and increment 100 gives limit 20150.
		if (mSelection>=0)
		{
			if (mSelection >= mCurrentLimit)
			{
				mCurrentLimit = mSelection+mCurrentIncrement;
			}
		}
		hideFooterLayout();
		
		getFilterString();
		Cursor c = null;
		
		
		// The returned time is not stored.
		Calendar.getInstance().getTimeInMillis();
		// Each extra filter is appended with a leading " and ", so the clauses attach to the
		// Direction=? test built below.
		String existingWhere = "";
		String extendedWhere = existingWhere;
		if (!StoopidHelpers.isNullOrEmpty(mCatFilterStr))
		{
			extendedWhere += " and " + mCatFilterStr;
		}
		
		if (!StoopidHelpers.isNullOrEmpty(mFilterFolderStr))
		{
			extendedWhere += " and " + mFilterFolderStr;
		}
		
		mAdapter = null;
		mSearchAdapter = null;
		bFastScroll = false;
		// List mode queries the contacts provider; search mode is handled in the else branch.
		if (!bSearchMode)
		{
			String where = "";
			String[] args = null;
			String sortOrder = mSortStr;
			String limitPhrase = " LIMIT " + mCurrentLimit;
			// Without a letter filter the query is paged by LIMIT; with one it is a prefix LIKE
			// such as "a%" and loads every match with no limit.
			if (mFilterStr==null)
			{
				where = "Direction=?" + extendedWhere;
				args = new String[] { "1" };
				sortOrder = mSortStr;
			}
			else
			{
				where = "FullName LIKE ? and Direction=?" + extendedWhere;
				args = new String[] { mFilterStr + "%" , "1" };
				sortOrder = mSortStr;
				limitPhrase = "" ;
			}
			// The LIMIT phrase rides on the end of the sort-order argument, because that string is
			// appended after ORDER BY.
			c = StoopidHelpers.doPlatformQuery(this, ContactColumns.CONTENT_URI, arrColumnNames, where, args, sortOrder+limitPhrase);
			Calendar.getInstance().getTimeInMillis();
			int layout_res =R.layout.contactrow;
			// Big-screen hosts pass this extra to get the larger row layout.
			if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false))
			{
				layout_res =R.layout.big_contactrow;
			}
			// From-columns and view ids pair by position; the two Email2 entries only make the
			// binder run for the photo and header views, whose branches ignore the column value.
			mAdapter = new ContactsListAdapter(this,layout_res,c,new String[] {"FullName","Organization","Email1","WPhone","CatIDs","Email2","Email2"},
	                new int[] {R.id.fullName,R.id.Company,R.id.emailAddress,R.id.PhoneNo,R.id.layCatText, R.id.imgPhoto, R.id.txtBlockHeader});
			if (bFastScrollEnabled)
			{
				// The section counts come from the same where clause, arguments, sort and limit,
				// so the sections line up with the cursor rows.
				bFastScroll = mAdapter.updateCountsForQuery(where, args, sortOrder, limitPhrase);
			}
			else
			{
				bFastScroll = false;
			}
			vList.setFastScrollEnabled(bFastScroll && mAdapter.mTitles!=null && mAdapter.mTitles.length>0);
			// Column 1 (FullName) is what the adapter converts a row to when text is needed.
			mAdapter.setStringConversionColumn(1);
			mAdapter.runQueryOnBackgroundThread(null);
			
	       
	        // Returning true means the binder filled the view itself; false lets
	        // SimpleCursorAdapter apply its default text binding.
	        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	        	
				@Override
				public boolean setViewValue(View view, Cursor cursor,
						int columnIndex) {
					long curID=cursor.getLong(0);
					// A header shows only on the first row of its section, tested by
					// getPositionForSection(section of row) == row; with sections A and B starting
					// at rows 0 and 42, row 42 shows "B" and row 43 hides it.
					if (view.getId()==R.id.txtBlockHeader)
					{
						if (!bFastScroll || mAdapter.mTitles==null || mAdapter.mPositions == null || 
							mAdapter.mTitles.length==0 || mAdapter.mPositions.length==0)
						{
							view.setVisibility(View.GONE);
							return true;
						}
						
						int cur_position = cursor.getPosition();
						int ix = mAdapter.getSectionForPosition(cur_position);
						if (ix<0 || mAdapter.getPositionForSection(ix)!=cur_position)
						{
							view.setVisibility(View.GONE);
							return true;
						}
						
						String title = mAdapter.mTitles[ix];
						
						TextView txtView = (TextView)view;
						txtView.setText(title);
						
						view.setVisibility(View.VISIBLE);
						return true;
					}
					// Uses a cached bitmap when one exists; otherwise it clears the image and
					// starts an async load. The tag holds the row id while a load is pending and
					// is cleared when a cached image is shown.
					if (view.getId()==R.id.imgPhoto)
					{
						try
						{
							ImageView imgView = (ImageView)view;
							Bitmap bmp = ShowContactImageTask.getImage(curID);
						
							if (bmp!=null)
							{
								imgView.setImageBitmap(bmp);
								view.setTag(null);
							}
							else
							{
								imgView.setImageBitmap(null);
								view.setTag(curID);
								(new ShowContactImageTask((ImageView)view,curID)).execute((ImageView)view);
							}
						}
						catch(Exception ex)
						{
							
						}
						return true;
					}
					// Sets the row background for the highlighted contact, then falls through so
					// the name text is still bound below.
					if (view.getId()==R.id.fullName)
					{
						// set selection color
						try
						{
							LinearLayout rowLayout = null;
							View v = StoopidHelpers.getParentWithID(view, R.id.layRowBG);
							// The class is compared exactly, so a subclass of LinearLayout is not
							// treated as the row layout.
							if (v.getClass().equals(LinearLayout.class))
							{
								rowLayout = (LinearLayout)v;
							}
							if (rowLayout != null) {
								if (mHighLightContact == curID) {
									rowLayout.setBackgroundResource(getSelResource());
								} else {
									rowLayout.setBackgroundResource(0);
								}
							}
						}
						catch(Exception ex)
						{
						}
					}
					// Stored values are decrypted before display and sized by the zoom factor; a
					// null value falls through to the default binding.
					if ((view.getId()==R.id.fullName) || (view.getId()==R.id.Company))
					{
						String s = cursor.getString(columnIndex);
						if (s!=null)
						{
							s = SecurityConfig.decrypt(s);
							TextView tv = (TextView)view;
							tv.setText(s);
							if (view.getId()==R.id.fullName) {
								tv.setTextSize(mBaseFullNameSP * mCurrentZoomFactor);
							} else {
								tv.setTextSize(mBaseCompanySP * mCurrentZoomFactor);
							}
							return true;
						}
					}
					// The category drawable is set on the parent row, so the whole row takes the
					// category look; with no categories or no drawable the row becomes
					// transparent.
					if ((view.getId()==R.id.layCatText))
					{
						String s = cursor.getString(9);
						LinearLayout vParent = (LinearLayout)view.getParent();
						if (!StoopidHelpers.isNullOrEmpty(s))
						{
							Drawable cd = CategoryManager.getCategoryDrawable(s);
							if (cd!=null)
							{
								vParent.setBackgroundDrawable(cd);
							}
							else
							{
								vParent.setBackgroundColor(Color.argb(0,0,0,0));
							}
						}
						else
						{
							vParent.setBackgroundColor(Color.argb(0,0,0,0));
						}
						return true;
					}
					// Shows the first non-null of Email1, Email2 and Email3, decrypted and passed
					// through cleanupEmail.
					if ((view.getId()==R.id.emailAddress))
					{
						String s = cursor.getString(5);
						if (s==null)
							s = cursor.getString(6);
						if (s==null)
							s = cursor.getString(7);
						if (s!=null)
						{
							s = SecurityConfig.decrypt(s);
							TextView tv = (TextView)view;
							tv.setText(cleanupEmail(s));
		                	tv.setTextSize(mBaseEmailSP * mCurrentZoomFactor);

							return true;
						}
					}
					// Shows the first non-null of WPhone, MPhone and HPhone, in that column order.
					if ((view.getId()==R.id.PhoneNo))
					{
						String s = cursor.getString(2);
						if (s==null)
							s = cursor.getString(3);
						if (s==null)
							s = cursor.getString(4);
						if (s!=null)
						{
							s = SecurityConfig.decrypt(s);
							TextView tv = (TextView)view;
							tv.setText(s);
							tv.setTextSize(mBasePhoneSP * mCurrentZoomFactor);
							return true;
						}
					}
					return false;
				}
			});
		}
		else
		{
			// Search mode replaces the cursor with BlobDBHelper results for the typed prefix;
			// results of type 3 are later resolved as contacts.
			String prefix = getPrefix();
			ArrayList<ObjectRef> arrSearchResults = new ArrayList<ObjectRef>();
			arrSearchResults.addAll(BlobDBHelper.searchFor(prefix,3,100));
			mSearchAdapter = new ItemArrayAdapter(this, 0, arrSearchResults,mAccountParams.isShowEmailSummary(),false,false,mAccountParams.isHighlightSender(), mAccountParams.getHighlightUnread());
		}
		// The next button appears only when the list query filled its limit, e.g. 20000 rows at
		// limit 20000; in search mode c stays null, so the footer shows status mode.
		if (c!=null && c.getCount()>=mCurrentLimit)
		{
			setFooterButtonText(mCurrentIncrement);
		}
		else
		{
			setFooterStatusText("");
		}
		// The search adapter takes precedence because at most one of the two is built per pass.
		if (mSearchAdapter!=null)
			vList.setAdapter(mSearchAdapter);
		else if (mAdapter!=null)
		{
			vList.setAdapter(mAdapter);
		}
		final Activity thisact = this;
		// Records the clicked row and its pixel offset for later restores, e.g. first visible 10,
		// clicked 14 and row height 60 give an offset of 240.
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelection = position;
				mItemHeight =view.getHeight();
				int offset =0;
				if (mCurrentFirstVisibleItem<mSelection && mCurrentFirstVisibleItem>=0 && mItemHeight>0)
					offset = (mSelection-mCurrentFirstVisibleItem)*mItemHeight;
				mSelectionOffset = offset;
				
				// Inside a big-screen container the details open in place; otherwise a separate
				// contact view is started.
				if (mBigParent!=null)
				{
					if (mAdapter !=null)
					{
						// In list mode the click id is the cursor's _id column.
						mBigParent.showContactDetails((int)id);
					}
					else if (mSearchAdapter!=null)
					{
						ObjectRef objRef = mSearchAdapter.getItem(position);
						SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
						if (objRef.ObjectType == 3) 
						{
							Contact c = Contact.getContactForID(db, objRef.ObjectID);
							if(c!=null)
								mBigParent.showContactDetails(c._id);
						}
						
					}
				}
				else
				{
				
					if (mAdapter!=null)
					{
						ViewContacts.startContactView(thisact,id);
					}
					else if (mSearchAdapter!=null)
					{
						ObjectRef objRef = mSearchAdapter.getItem(position);
						SQLiteDatabase db = BaseServiceProvider.getAppDatabase(); 
						if (objRef.ObjectType == 3) 
						{
							Contact c = Contact.getContactForID(db, objRef.ObjectID);
							if(c!=null)
								ViewContacts.startContactView(thisact, c._id);
						}
						
					}
				}
			}
		});
		// Keeps mCurrentFirstVisibleItem current for the offset math and forwards the position to
		// a big-screen container.
		vList.setOnScrollListener(new AbsListView.OnScrollListener() 
        {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
                {
                         // Here ysou have the indexes of the first visible item and visible items in the list.
                         mCurrentFirstVisibleItem =firstVisibleItem;
                         if (mBigParent!=null)
                         {
                        	 mBigParent.setContactScrollPosition(firstVisibleItem);
                         }
                }
                public void onScrollStateChanged(AbsListView view,int scrollState) 
                {
                }
        });		

		
		// Restores the row only when it exists in the new cursor.
		if (c!=null && c.getCount()>0 && mSelection >=0 && mSelection < c.getCount())
		{
			vList.setSelectionFromTop(mSelection, mSelectionOffset);
		}

		// Registration is repeated on each rebuild; the menu is built in onCreateContextMenu.
		registerForContextMenu(vList);

		
		// The title tells which mode is active: search prefix, letter filter, or folder/category
		// text, with "all contacts" when there is none.
		if (bSearchMode)
		{
			String prefix = getPrefix();
			this.setTitle(getString(R.string.contacts_matching_) + " " + prefix);
		}
		else
		{
			if (mFilterStr==null)
			{
				String baseText = getString(R.string.all_contacts);
				this.setTitle(StoopidHelpers.isNullOrEmpty(mFilterDesc) ? baseText : mFilterDesc);
			}
			else
				this.setTitle(getString(R.string.contacts_starting_with_) + " " + mFilterStr.toUpperCase());
		}
		if (c!=null && c.getCount()>0 && mSelection >=0 && mSelection < c.getCount())
		{
			vList.setSelectionFromTop(mSelection, mSelectionOffset);
		}
		// The pinch handler sees each touch first; a handled pinch turns off long-click so it
		// cannot open the context menu, and other touches are forwarded to the list by hand.
		// Returning true always makes that manual call the list's only touch handling.
		vList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				boolean bHandled = ViewContacts.this.onHandlePinchTouch(event);
				v.setLongClickable(!bHandled);
				if(!bHandled)
				{
					try
					{
						v.onTouchEvent(event);
					}
					catch(Exception ex)
					{
						
					}
				}
				return true;
			}
		});
	}
	

	/**
	 * Marker searched for in e-mail values; cleanupEmail keeps only the text after its last
	 * occurrence.
	 */
	private static final String COMMON_NAME_STR = "cn=";
	
	/**
	 * Strips everything up to and including the last "cn=", e.g. "/o=x/ou=y/cn=jdoe" becomes
	 * "jdoe"; a value that starts with "cn=" (index 0) or lacks it is returned unchanged.
	 */
	public static String cleanupEmail(String email)
	{
		int cn_index =email.lastIndexOf(COMMON_NAME_STR);
		if (cn_index>0)
		{
			email = email.substring(cn_index+COMMON_NAME_STR.length());
		}
		return email;
	}
	

	/**
	 * Clears the image cache, inflates the footer once for reuse, and wires the key, text and
	 * close-search listeners that drive search mode.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		ShowContactImageTask.clear();
		StoopidHelpers.setContentViewWithCatch(this, R.layout.viewcontacts_nav);
		mFooterView = StoopidHelpers.inflateWithCatch(this,R.layout.emailfooterrow,null);
		ListView vList = (ListView)findViewById(R.id.lstContacts);
		Button nextButton = (Button)mFooterView.findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				    loadNextBatch();
				 }
		});
		// This detector is fed from dispatchTouchEvent and calls back into this activity's gesture
		// methods.
		mGestureDetector  =new GestureDetector(this);
		mCurrentContactID = -1;
		vList.setOnKeyListener(new View.OnKeyListener() {

			 @Override
			 public boolean onKey(View v, int keyCode, KeyEvent event) {
			   boolean bHandled=false;
			   // Builds a one-character string from the key's Unicode value; only printing keys
			   // open the search bar, with that character already typed.
			   String schar = new String(new int[] {event.getUnicodeChar()} ,0, 1);
			   if (event.isPrintingKey() && !StoopidHelpers.isNullOrEmpty(schar))
			   {
				   bHandled = true;
			       invokeSearchBar(schar);
			   }
			   return bHandled;
			 }});
		
		EditText txtInnerCapture = (EditText)findViewById(R.id.txtContactSearch);
		// Every edit of the search box rebuilds the list, so search results follow each keystroke.
		txtInnerCapture.addTextChangedListener(new TextWatcher()
	      {    
	          public void afterTextChanged(Editable s) 
	          { 
	        	  ViewContacts.this.refreshList();
	        	  
	          } 

	          public void beforeTextChanged(CharSequence s, 
	              int start, int count, int after) 
	          {

	          } 

	          public void onTextChanged(CharSequence s, 
	              int start, int before, int count) 
	               
	          { 

	          } 
	      });
		ImageView btnCloseSearch = (ImageView)findViewById(R.id.btnClearSearch);
		btnCloseSearch.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View view) {
				 hideSearchBar();
			 }
		});
				
	}
	
	/**
	 * Applies the theme, enables the home button on ICS and later, and colours the action bar from
	 * the theme, with blue as the fallback.
	 */
	@Override
	protected void doOnCreate()
	{
		setTheme(mThemeId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (StoopidHelpers.isICSOrAbove())
			{
				actionBar.setHomeButtonEnabled(true);
			}
			actionBar.setBackgroundDrawable(new ColorDrawable(UIHelpers.getThemedColor(this, R.attr.EmailToolbarBG, Color.BLUE)));
		}
	}
	
	/**
	 * Clears search mode before emptying the text, so the rebuild triggered by the text watcher
	 * already runs in list mode; it then rebuilds once more and hides the keyboard.
	 */
	protected void hideSearchBar()
	{
		this.bSearchMode=false;
    	LinearLayout searchBar = (LinearLayout)this.findViewById(R.id.searchBar);
    	searchBar.setVisibility(View.GONE);
    	EditText txtSearch = (EditText)this.findViewById(R.id.txtContactSearch); 
    	txtSearch.setText("");
    	this.refreshList();
    	final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), 0);		
	}

	/**
	 * Targets the first row of the new page, raises the limit, and rebuilds; with limit 20000 the
	 * selection becomes 20000 and the limit 20100.
	 */
	protected void loadNextBatch()
	{
		mSelection = mCurrentLimit;
		mCurrentLimit += mCurrentIncrement;		
		int offset =0;
		if (mCurrentFirstVisibleItem<mSelection && mCurrentFirstVisibleItem>=0 && mItemHeight>0)
			offset = (mSelection-mCurrentFirstVisibleItem)*mItemHeight;
		mSelectionOffset = offset;
		refreshList();
		
	}
	
	/**
	 * Checks the phone book for a matching contact and asks before adding a possible duplicate;
	 * with no match it adds directly, and a null contact does nothing.
	 */
	private void checkAddContactToPhone()
	{
		Contact cnt = getContact(mCurrentContactID);
		if (cnt != null)
		{
			if (ContactsBridge.ContactExists(this, cnt))
			{
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		        dlg.setTitle(R.string.add_);
		        dlg.setMessage(R.string.a_person_with_the_same_name_exists_in_the_contacts_list_do_you_still_want_to_add_the_contact_);
		        dlg.setPositiveButton(R.string.yes, 
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int whichButton) {
		                    	addContactToPhone(cnt);
		                    }});
		        dlg.setNegativeButton(R.string.no, null);
		        dlg.show();				
			}
			else
			{
				addContactToPhone(cnt);
			}
		}
	}

	private void addContactToPhone(Contact cnt) {
		ContactsBridge.insertContactToPhone(this, cnt,null,true);
	}
	
	/**
	 * Returns null when the lookup throws, after logging the message.
	 */
	private Contact getContact(int contactID)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		Contact c = null;
		try
		{
			c = Contact.getContactForID(db, contactID);
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception getting contact:" + ex.getMessage());
		}
		return c;
	}
	
	/**
	 * Looks the contact up and hands it to ShowContact; this and the two methods below swallow any
	 * exception, so a failure shows nothing.
	 */
	private void findEmails( int contactID)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try 
		{
			Contact c = Contact.getContactForID(db, contactID);
			ShowContact.findEmails(this, c);
		} catch (Exception e) 
		{
		}
	}
	
	private void findEvents(int contactID)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try 
		{
			Contact c = Contact.getContactForID(db, contactID);
			ShowContact.findEvents(this, c);
		} 
		catch (Exception e) 
		{
		}
	}

	private void createMeeting(int contactID)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try 
		{
			Contact c = Contact.getContactForID(db, contactID);
			ShowContact.makeAppt(this,c);
		} 
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Opens the categorizer with the contact's current CatIDs; a missing contact throws inside the
	 * try and is logged.
	 */
	private void categorize(long contactID)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try 
		{
			Contact c = Contact.getContactForID(db, contactID);
			Categorizer cat = new Categorizer();
			cat.setCategories(c, c.CatIDs,null, this);
		} 
		catch (Exception e) 
		{
		    Log.e("WND-DBG", "Exception marking contact:" + e.getMessage());
		}
	}
	
	/**
	 * Lists the non-empty numbers in the order mobile, work, home; bText chooses SMS over a call,
	 * and the tapped index is read back from mContactNumbersToCall, which is a field so the
	 * listener can reach it.
	 */
	private void callContactAfterConfirm(final boolean bText)
	{
		if (mCurrentContactID != -1)
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			if (bText)
				dlg.setTitle(R.string.select_number);
			else
				dlg.setTitle(R.string.select_phone_number_to_call);
			
			final ViewContacts ctx = this;
			Contact c = getContact(mCurrentContactID);
			if (c!=null)
			{
				mContactNumbersToCall = new ArrayList<CharSequence>();
				if (c.MPhone!=null && c.MPhone.length()>0)
				{
					mContactNumbersToCall.add(c.MPhone);
				}
				if (c.WPhone!=null && c.WPhone.length()>0)
				{
					mContactNumbersToCall.add(c.WPhone);
				}
				if (c.HPhone!=null && c.HPhone.length()>0)
				{
					mContactNumbersToCall.add(c.HPhone);
				}
				
				dlg.setSingleChoiceItems(StoopidHelpers.getCharSequenceArray(mContactNumbersToCall), -1, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) 
						 {
							 if (!bText){
								 callNumber(mContactNumbersToCall.get(which).toString());
							 }
							 else {
								 StoopidHelpers.smsNumber(mContactNumbersToCall.get(which).toString(),ctx);
							 }
				            dialog.dismiss();
				        }
				        
				        // Normalizes the number when the account asks for it, then dials with
				        // ACTION_CALL; exceptions from starting the call are swallowed.
				        private void callNumber(String toString) {
							if (toString!=null)
							{
								if (mAccountParams.getNormalizePhoneNumbers()) {
									toString = StoopidHelpers.normalizePhoneNumber(toString); 
								}
								try
								{
									Uri uri = Uri.fromParts("tel", toString.toString(), null);
									Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
									startActivity(callIntent);
								}
								catch(Exception ex)
								{
								}
							}
						}
				 });     
				dlg.setNegativeButton(R.string.cancel, null);
				dlg.show();
			}
		}
	}
	
	/**
	 * Lists the non-empty addresses after cleanupEmail, in the order Email1, Email2, Email3, and
	 * sends the chosen one to the compose screen as the recipient.
	 */
	private void emailContactAfterConfirm()
	{
		if (mCurrentContactID!=-1)
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.select_email_address);
			final ViewContacts ctx = this;
			Contact c = getContact(mCurrentContactID);
			if (c != null)
			{
				mContactEmailsToSend = new ArrayList<CharSequence>();
				if (c.Email1 != null && c.Email1.length() > 0) {
					mContactEmailsToSend.add(ViewContacts.cleanupEmail(c.Email1));
				}
				if (c.Email2 != null && c.Email2.length() > 0) {
					mContactEmailsToSend.add(ViewContacts.cleanupEmail(c.Email2));
				}
				if (c.Email3 != null && c.Email3.length() > 0) {
					mContactEmailsToSend.add(ViewContacts.cleanupEmail(c.Email3));
				}
				dlg.setSingleChoiceItems(
					StoopidHelpers.getCharSequenceArray(mContactEmailsToSend), -1,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which) {
							sendEmail(mContactEmailsToSend.get(which));
							dialog.dismiss();
						}

						private void sendEmail(CharSequence toEmailAddress)
						{
			    			if (toEmailAddress!=null)
							{
			    			  Intent i = new Intent("windroid.SEND_MAIL");
			    			  i.putExtra("windroid.extra.TO_ADDRESS", toEmailAddress);
			    			  ctx.startActivity(i);
							}
						}});
				dlg.setNegativeButton(R.string.cancel, null);
				dlg.show();
			}
		}
	}
	
	/**
	 * Runs only when the context menu has set mCurrentContactID; Yes calls delContact.
	 */
	private void delContactAfterConfirm()
	{
		if (mCurrentContactID != -1)
		{
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
	        dlg.setTitle(R.string.delete_);
	        dlg.setMessage(R.string.are_you_sure_you_want_to_delete_this_contact_);
	        dlg.setPositiveButton(R.string.yes, 
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	delContact();
	                    }});
	        dlg.setNegativeButton(R.string.no, null);
	        dlg.show();
		}
	}
	
	/**
	 * Removes the footer before adding it, so repeated calls never attach it twice; a failed
	 * removal is ignored.
	 */
	private void showFooterLayout() 
	{
		ListView lv = (ListView) findViewById(R.id.lstContacts);
		try
		{
			lv.removeFooterView(mFooterView);
		}
		catch(Exception ex)
		{
			
		}

		lv.addFooterView(mFooterView,null,true);
	    LinearLayout lytLayout = (LinearLayout)mFooterView.findViewById(R.id.lytLayout);
	    lytLayout.setVisibility(View.VISIBLE);
	}
	/**
	 * Detaches the footer and also hides its inner layout.
	 */
	private void hideFooterLayout() 
	{
		ListView lv = (ListView) findViewById(R.id.lstContacts);
		try
		{
			lv.removeFooterView(mFooterView);
		}
		catch(Exception ex)
		{
		}
	    LinearLayout lytLayout = (LinearLayout)mFooterView.findViewById(R.id.lytLayout);
	    lytLayout.setVisibility(View.GONE);
	}
	private void startContactEdit(long contactID)
	{
		Intent i = new Intent();
		i.putExtra("windroid.extra.ITEM_ID", contactID);
		i.setAction("windroid.EDIT_CONTACT");
	    this.startActivity(i);
	}
	
	/**
	 * Saves a marker row that points at the original contact's ids and change key, then deletes
	 * the original row by _id. The marker gets Direction 2, so the Direction=1 list query never
	 * shows it. Its ContactID is the current time in milliseconds.
	 */
	protected void delContact()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		try
		{
			Contact c = Contact.getContactForID(db, mCurrentContactID);
			if (c==null)return;
			// a delete marker that is synced to the server
			Contact marker = new Contact();
			marker.Operation = 3;
			marker._id = -1;
			marker.OriginalContactID = c.ContactID;
			marker.FolderID = c.FolderID;
			marker.PhoneBookID = c.PhoneBookID;
			marker.OriginalContactChangeKey= c.ContactChangeKey;
			marker.ContactID = "" + Calendar.getInstance().getTime().getTime(); 
			marker.Direction = 2;
			marker.Status = 2;
			marker.save(db,"");
			marker.deleteWhere(db, "_id=" + c._id,"");
			Toast.makeText(this, R.string.contact_marked_for_deletion, Toast.LENGTH_SHORT).show();
		}
		catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
		}
		finally
		{
			// Rebuilds the list whether or not the delete succeeded, keeping the row to restore,
			// and then starts a non-deep refresh.
			int oldSelection = mSelection;
			refreshList();
			mSelection = oldSelection;
		}
		this.invokeRefreshThread(false);
	}
	
	
	/**
	 * Resets the target contact, resolves the real id, records the row and offset for restore,
	 * then dispatches by item id, which is the string resource id used when the menu was built. It
	 * always returns true, and exceptions are swallowed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		try
		{
			mCurrentContactID =-1;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int contactID = getRealItemID(info.id);
			mSelection = info.position;
			mItemHeight =info.targetView.getHeight();
			int offset =0;
			if (mCurrentFirstVisibleItem<mSelection && mCurrentFirstVisibleItem>=0 && mItemHeight>0)
				offset = (mSelection-mCurrentFirstVisibleItem)*mItemHeight;
			mSelectionOffset = offset;
			if (item.getItemId() == R.string.cmenu_contact_open)
			{
				startContactView(this, contactID);
			}
			else if (item.getItemId() == R.string.cmenu_contact_edit)
			{
				startContactEdit(contactID);
			}
			else if (item.getItemId() == R.string.cmenu_contact_delete)
			{
				mCurrentContactID = contactID;
				delContactAfterConfirm();
			}
			else if (item.getItemId() == R.string.cmenu_contact_call)
			{
				mCurrentContactID = contactID;
				callContactAfterConfirm(false);
			}
			else if (item.getItemId() == R.string.cmenu_contact_text)
			{
				mCurrentContactID = contactID;
				callContactAfterConfirm(true);
			}			
			else if (item.getItemId() == R.string.cmenu_contact_email)
			{
				mCurrentContactID = contactID;
				emailContactAfterConfirm();
			}
			else if (item.getItemId() == R.string.cmenu_contact_add2phone)
			{
				mCurrentContactID = contactID;
				checkAddContactToPhone();
			}
			else if (item.getItemId() == R.string.cmenu_contact_categorize)
			{
				categorize(contactID);
			}
			else if (item.getItemId() == R.string.create_meeting)
			{
				createMeeting(contactID);
			}
			else if (item.getItemId() == R.string.cmenu_contact_findemails)
			{
				findEmails(contactID);
			}
			else if (item.getItemId() == R.string.cmenu_contact_findevents)
			{
				findEvents(contactID);
			}
		}
		catch(Exception ex)
		{
			
		}
		return true;
	}

	// maps a search result position to the contact row id
	private int getRealItemID(long mItemID)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false,false);

		// In list mode this is the raw value cast to int. In search mode it is -1 for non-contact
		// results and when the lookup throws.
		int contactID = mSearchAdapter!=null ? -1 : (int)mItemID;
		try
		{
			if(mSearchAdapter!=null)
			{
				ObjectRef objRef = mSearchAdapter.getItem((int)mItemID);
				
				if (objRef.ObjectType == 3) 
				{
					Contact c= Contact.getContactForID(db, objRef.ObjectID);
					contactID = c._id;
				}
			}
		}
		catch(Exception ex)
		{
			
		}
		return contactID;
	}
	
	  /**
	   * Builds nothing for Lite builds or when the contact cannot be loaded. Categorize needs an
	   * "Exchange Mail" provider that supports categories. Call and text appear only on phone
	   * devices and are disabled without a number. Meeting needs an e-mail address, and the find
	   * items are hidden under the encryption policy.
	   */
	  protected void onContextMenuRequested(Menu menu, int index, long itemID) 
	  {
		  if (!LicenseHelpers.IsLite())
		  {
			  Contact c = getContact(getRealItemID(itemID));
			  if (c==null) return;
			  menu.add(0,R.string.cmenu_contact_open,1,R.string.cmenu_contact_open);
			  menu.add(0,R.string.cmenu_contact_edit,2,R.string.cmenu_contact_edit);
			  menu.add(0,R.string.cmenu_contact_delete,3,R.string.cmenu_contact_delete);
			  if (BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
			  {
				  menu.add(0,R.string.cmenu_contact_categorize,4,R.string.cmenu_contact_categorize);
			  }
		      if (StoopidHelpers.hasPhone())
		      {
				  MenuItem menuItem = menu.add(0,R.string.cmenu_contact_call,5,R.string.cmenu_contact_call);
				  if (!c.hasPhoneNo())
				  {
					  menuItem.setEnabled(false);
				  }
				  MenuItem textItem = menu.add(0,R.string.cmenu_contact_text,6,R.string.cmenu_contact_text);
				  if (!c.hasPhoneNo())
				  {
					  textItem.setEnabled(false);
				  }
		      }
			  MenuItem menuItema = menu.add(0, R.string.cmenu_contact_email, 7,
						R.string.cmenu_contact_email);
			  if (!c.hasEmailAddress())
			  {
				  menuItema.setEnabled(false);
			  }
		      if (!PolicyManager.polDisableCopyToPhoneBook())
		      {
		    	  menu.add(0, R.string.cmenu_contact_add2phone, 8,R.string.cmenu_contact_add2phone);
		      }
		      if (c.hasEmailAddress())
		      {
		    	  menu.add(0, R.string.create_meeting, 9,R.string.create_meeting);
		      }
		      if (!PolicyManager.polDeviceEncryptionRequired())
		      {
		    	  menu.add(0, R.string.cmenu_contact_findemails, 10,R.string.cmenu_contact_findemails);
		    	  menu.add(0, R.string.cmenu_contact_findevents, 11,R.string.cmenu_contact_findevents);
		      }
		  }
		  
	  }
	  
	  /**
	   * Opens the contact view by row id; static so other activities can use it.
	   */
	  public static void startContactView(Activity ctx,long contactID)
	  {
		  Intent intent = new Intent();
		  intent.putExtra("windroid.extra.ITEM_ID", contactID);
		  intent.setAction("windroid.SHOW_CONTACT");
		  ctx.startActivity(intent);
	  }

	/**
	 * A failing menu-info cast or lookup is swallowed and leaves the menu empty.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	  try
	  { 
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		  onContextMenuRequested(menu, info.position, info.id);
	  }
	  catch(Exception ex)
	  {
		  
	  }
	}

	/**
	 * A search-key press toggles search mode and is consumed; other keys go to the base class. If
	 * that throws, the initial true is returned and the key counts as handled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		boolean bRet = true;
		try
		{
			if (event.getKeyCode()==KeyEvent.KEYCODE_SEARCH && event.getAction()==KeyEvent.ACTION_DOWN)
			{
				bRet = true;
				toggleSearch();
			}
			else
			{
				bRet = super.dispatchKeyEvent(event);
			}
		}
		catch(Exception ex)
		{
			
		}
		return bRet;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// the gesture detector always sees the event, even when the view consumed it
		return super.dispatchTouchEvent(event) | mGestureDetector.onTouchEvent(event);
	}

	/**
	 * Switches between list mode and search mode.
	 */
	protected void toggleSearch()
	{
		if (bSearchMode)
		{
			hideSearchBar();
		}
		else
		{
			invokeSearchBar(null);
		}
	}
	
	/**
	 * Jumps the list to a row; failures are ignored.
	 */
	public void scrollTo(int position)
	{
		try
		{
			ListView vList = (ListView) findViewById(R.id.lstContacts);
			vList.setSelection(position);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Highlights a row only in list mode; notifyDataSetChanged re-runs the binder, which compares
	 * each row id with mHighLightContact.
	 */
	public void selectContactID(long contactID)
	{
		mHighLightContact = -1;
		if (mAdapter!=null)
		{
			mHighLightContact=contactID;
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * -1 means not yet resolved; the getters below look up the themed resource once and cache it.
	 */
	private int selResource =-1;
	
	private int contactBGResource =-1;
	
	protected int getContactBGResource() {
		if (contactBGResource ==-1) {
			contactBGResource = UIHelpers.getThemedResource(this,
					R.attr.TaskRowResource, R.color.translucentwhite);
		}
		return contactBGResource;
	}

	protected int getSelResource() {
		if (selResource==-1)
		{
			selResource = UIHelpers.getThemedResource(this, R.attr.SelectedRowResource, R.drawable.aagrad_selrow);
		}
		return selResource;
	}
	
	/**
	 * Rebuilds starting from the row now at the top, with zero pixel offset.
	 */
	@Override
	public void doRefreshView()
	{
		ListView vList = (ListView)findViewById(R.id.lstContacts);
		mSelection = vList.getFirstVisiblePosition();
		mCurrentFirstVisibleItem =mSelection;
		mSelectionOffset = 0;
		refreshList();
	}
	

	
	/**
	 * Saves the chosen folder id (null when no folder is given), resets the scroll state, updates
	 * the sync bar and rebuilds; getFilterString reads the saved folder on that rebuild.
	 */
	@Override
	protected void setChosenFolder(Folder f)
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
		RuntimeSettings s = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
		s.CurrentContactFolder = (f!=null? f.FolderID : null);
		RuntimeSettings.saveSettings(db, s);
		mCurrentFirstVisibleItem =0;
		mSelection = -1;
		mSelectionOffset = 0;
		Folder parentFolder = Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(), s.CurrentContactFolder);
		updateSyncBarLogic(parentFolder,mSBUpdater);
		refreshList();
	}

	@Override
	protected String getFolderTypeForView() 
	{
		  return "IPF.Contact";
	}


	@Override
	protected View getActiveListView() 
	{
		ListView vList = (ListView)findViewById(R.id.lstContacts);
		return vList;
	}


	public void doCallLog()
	{
		showDialog(DLG_CALL_LOG);
	}

	public void doFilters()
	{
		showDialog(DLG_FILTERS);
	}

	public void doSort() 
	{
		showDialog(DLG_SORT_CONTACTS);
	}

	public void doEdit() 
	{
		Intent i = new Intent();
		i.setAction("windroid.EDIT_CONTACT");
		startActivity(i);
	}

	/**
	 * Creates each dialog once per id; per-show setup happens in onPrepareDialog.
	 */
	@Override
	 //Create the dialog associated with this activity
	 public Dialog onCreateDialog(int id)
	 {
	     Dialog dialog;
	     switch(id)
	     {
	     case DLG_GET_GAL:
	         dialog = new DlgGAL(this);
		     break;
	     case DLG_FILTERS:
		         dialog = new DlgFilters(this,1);
			     break;
	     case DLG_SORT_CONTACTS:
	         dialog = new DlgSorting(this);
	         break;
	     case DLG_CALL_LOG:
	         dialog = new DlgCallLog(this);
	         break;
	     default:
	         dialog = super.onCreateDialog(id);
	         break;
	     }
	     return dialog;
	 }
	 
	 /**
	  * Each case clears the dialog's Cancelled flag, sets it again on cancel, and acts on dismiss
	  * only when not cancelled. Cancel also triggers dismiss, and the flag tells the two apart.
	  */
	 @Override
	 public void onPrepareDialog (int id, Dialog dialog)
	 {
		 switch(id)
		 {
	     case DLG_GET_GAL:
	         {
	    		 dialog.setTitle(R.string.gal_search);
	        	 final DlgGAL ctlDlg = (DlgGAL)dialog;
	        	 ctlDlg.Cancelled=false;
	    		 dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						((DlgGAL)dialog).Cancelled =true;
					}
				});
	    		 
	    		 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						
						DlgGAL d = (DlgGAL)dialog;
						// Opens the selected directory entry as a contact object; a cancelled
						// dialog or one with no selection does nothing.
						if (d.Cancelled || d.mSelectedContact==null)
							{
							return;
							}

						else
							{
							ViewContacts.this.startContactView(d.mSelectedContact);
							}
					}
				});
	        	 
	        	 break;
	         }
	     case DLG_SORT_CONTACTS:
	         {
	        	 DlgSorting ctlDlg = (DlgSorting)dialog;
	        	 RuntimeSettings s = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
	        	 ctlDlg.setSortFieldMap(Contact.getSortFieldMap(), s.ContactsSortMode);
	        	 ctlDlg.Cancelled=false;
	        	 ctlDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							((DlgSorting)dialog).Cancelled =true;
						}
					});
	        	 ctlDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
					        DlgSorting d = (DlgSorting)dialog;
					        if (!d.Cancelled)
					        {
				        		 RuntimeSettings s2 = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
					        	
						    	 // Stores the chosen sort mode and rebuilds; getFilterString turns
						    	 // that mode into the ORDER BY clause.
						    	 s2.ContactsSortMode = d.getSortOrder();
						    	 SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
						    	 RuntimeSettings.saveSettings(db, s2);
						    	 ViewContacts.this.refreshList();
					        }
						}
					});
	        	 break;
	         }
	     case DLG_FILTERS:
	         {
	    		 dialog.setTitle(R.string.filter_contacts);
	        	 final DlgFilters ctlDlg = (DlgFilters)dialog;
	        	 ctlDlg.setMode(1);
	        	 ctlDlg.Cancelled=false;
	    		 dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						((DlgFilters)dialog).Cancelled =true;
					}
				});
	    		 
	    		 dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						
						DlgFilters d = (DlgFilters)dialog;
						if (d.Cancelled)
							return;
						// Rebuilds so getFilterString picks up the saved filter settings.
						ViewContacts.this.refreshList();
					}
				});
	        	 
	        	 break;
	         }
	     case DLG_CALL_LOG:
	         {
	    		 dialog.setTitle(R.string.call_log_import);
	        	 final DlgCallLog ctlDlg = (DlgCallLog)dialog;
	        	 ctlDlg.Cancelled=false;
	        	 ctlDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							((DlgCallLog)dialog).Cancelled =true;
						}
					});
	        	 ctlDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
					        DlgCallLog d = (DlgCallLog)dialog;
					        if (!d.Cancelled)
					        {
					        	// Opens a new-contact editor prefilled with the chosen call-log
					        	// number and name.
					        	Intent i = new Intent();
					        	i.putExtra("windroid.extra.CONTACT_PHONE", d.SelectedNumber);
					        	i.putExtra("windroid.extra.CONTACT_NAME", d.SelectedName);
					        	i.setAction("windroid.EDIT_CONTACT");
					        	ViewContacts.this.startActivity(i);
					        }
						}
					});
	        	 break;
	         }
	     default:
	    	 super.onPrepareDialog(id, dialog);
		 }
	 }
	 
	 void galSearch()
	 {
		 showDialog(DLG_GET_GAL);
	 }
	 
	/**
	 * Hides the slider, clears the letter filter and forces the keyboard open. With a first
	 * character it types that character, puts the cursor after it and rebuilds. Setting the text
	 * also triggers the text watcher, which rebuilds in search mode.
	 */
	public void invokeSearchBar(String firstChar)
	{
		hideSlider();
		setFilter(0);
    	LinearLayout searchBar = (LinearLayout)this.findViewById(R.id.searchBar);
    	searchBar.setVisibility(View.VISIBLE);
    	EditText txtSearch = (EditText)this.findViewById(R.id.txtContactSearch);
    	txtSearch.requestFocus();
    	final InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    	this.bSearchMode=true;
    	if (!StoopidHelpers.isNullOrEmpty(firstChar))
    	{
    		txtSearch.setText(firstChar);
    		Selection.setSelection(txtSearch.getText(), 1);
    		this.refreshList();
    	}
    	else
    	{
    		txtSearch.setText("");
    	}
	}
	
	
    /**
     * Lite builds disable several items; the call log goes without a phone, card capture goes when
     * the BCR integration is absent, and copy-all is disabled by policy.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.viewcontacts, menu);
        if (LicenseHelpers.IsLite())
        {
        	try
        	{
	        	MenuItem mi = menu.findItem(R.id.mnuContactNew);
	        	mi.setEnabled(false);
	        	mi = menu.findItem(R.id.mnuContactsCopyAll);
	        	mi.setEnabled(false);
	        	mi = menu.findItem(R.id.mnuContactsGAL);
	        	mi.setEnabled(false);
	        	mi = menu.findItem(R.id.mnuContactsFilters);
	        	mi.setEnabled(false);
		    	 mi = menu.findItem(R.id.mnuCaptureCard);
		    	 mi.setEnabled(false);
        	}
        	catch(Exception ex)
        	{
        		
        	}
        }
        if (!StoopidHelpers.hasPhone())
        {
        	menu.removeItem(R.id.mnuCallLog);
        }
    	if (!IntegrationHelpers.isBCRInstalled())
    	{
        	menu.removeItem(R.id.mnuCaptureCard);
    	}
		if (PolicyManager.polDisableCopyToPhoneBook())
		{
			MenuItem mi = menu.findItem(R.id.mnuContactsCopyAll);
        	mi.setEnabled(false);
		}
        return true;
    }
    
    /**
     * Only items the base class left unhandled are dispatched here; big-screen hosts get false
     * back so their container can handle the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) 
    {
    	boolean bHandled = super.onOptionsItemSelected(aItem);
        if (!bHandled) {
        	bHandled=true;
            if (this.getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN",false))
            {
            	bHandled=false;
            }
            else if(aItem.getItemId() == R.id.mnuCaptureCard) 
            {
            	startCardCapture();
            } 
            else if(aItem.getItemId() == R.id.mnuContactsSearch) 
            {
            	invokeSearchBar(null);
            } 
            else if(aItem.getItemId() == R.id.mnuContactsGAL) 
            {
            	galSearch();
            } 
            else if(aItem.getItemId() == R.id.mnuContactsRefresh) 
            {
            	confirmRefresh();
            } 
            else if(aItem.getItemId() == R.id.mnuContactNew) 
            {
                Intent i = new Intent();
                i.setAction("windroid.EDIT_CONTACT");
                startActivity(i);
                
            }
            else if(aItem.getItemId() == R.id.mnuContactsFilters) 
            {
           	 showDialog(DLG_FILTERS);
            }
            else if(aItem.getItemId() == R.id.mnuContactsSort) 
            {
           	 showDialog(DLG_SORT_CONTACTS);
            }
            else if(aItem.getItemId() == R.id.mnuContactsCopyAll) 
            {
            	confirmCopyAll();
            }
            else if(aItem.getItemId() == R.id.mnuCallLog) 
            {
           	 	showDialog(DLG_CALL_LOG);
            }
       }
        return bHandled;
    }

	
	/**
	 * A big-screen container keeps the cursor across pauses and cleans up in onStop instead;
	 * otherwise the footer, cursor and status updater are released here.
	 */
	@Override
	public void onPause() 
	{
		super.onPause();
		if (mBigParent!=null)
		{
			return;
		}
		hideFooterLayout();
	    cleanupCursor();
		if (mSBUpdater!=null)
			mSBUpdater.Deactivate();
		mSBUpdater = null;
	}
	public void startCardCapture()
	{
		Intent i = new Intent();
		i.setAction("windroid.EDIT_CONTACT");
		i.putExtra("windroid.extra.START_BCR", true);
		startActivity(i);
	}

	protected void startContactView(Contact contact)
	{
		Intent intent = new Intent();
		intent.putExtra("windroid.extra.CONTACT_OBJECT", contact);
		intent.setAction("windroid.SHOW_CONTACT");
		startActivity(intent);
	}

	/**
	 * Hides the status bar and wires the start and complete callbacks, which toggle it and rebuild
	 * only while an updater exists. Big-screen hosts get no updater. The final refreshList
	 * rebuilds the cursor that onPause released.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		initializeDrawerControls(R.id.drawer_layout);
		
		LinearLayout statusbar = (LinearLayout)findViewById(R.id.StatusBar);
		statusbar.setVisibility(View.GONE);
        TextView vStatusLabel1 = (TextView)findViewById(R.id.contactViewStatusLine1);
        TextView vStatusLabel2 = (TextView)findViewById(R.id.contactViewStatusLine2);
        Runnable onStatusComplete = new Runnable(){

			@Override
			public void run() 
			{
				LinearLayout statusbar = (LinearLayout)findViewById(R.id.StatusBar);
				statusbar.setVisibility(View.GONE);
				if (mSBUpdater!=null)
					refreshList();

			}};        
        Runnable onStatusStart = new Runnable(){

			@Override
			public void run() 
			{
				LinearLayout statusbar = (LinearLayout)findViewById(R.id.StatusBar);
				statusbar.setVisibility(View.VISIBLE);
				if (mSBUpdater!=null)
					refreshList();

			}};        
        if (this.getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN",false))
        {
        	TableLayout vPopupOptions = (TableLayout)this.findViewById(R.id.tblPopupOptions);
        	if (vPopupOptions!=null)
        	{
        		vPopupOptions.setVisibility(View.GONE);
        	}
        }
        this.setToolbarHandlers();        
        if (!this.getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN",false))
        {
        	mSBUpdater = new StatusBarUpdater(vStatusLabel1,vStatusLabel2,onStatusComplete,onStatusStart);
        }
        else
        {
        	mSBUpdater = null;
        }
		refreshList();

	}

	/**
	 * Shows the status bar, then starts the refresh with the updater; the two leading boolean
	 * arguments receive opposite values derived from bDeep.
	 */
	protected void invokeRefreshThread(final boolean bDeep)
	{
		LinearLayout statusbar = (LinearLayout)findViewById(R.id.StatusBar);
		statusbar.setVisibility(View.VISIBLE);
		StartupReceiver.startRefreshing(this, mSBUpdater, !bDeep,bDeep,false);
	}
		

	/**
	 * Runs the copy on a new thread; the finally clause resets copyInProgress even when the copy
	 * throws, and databases are cleaned up afterwards.
	 */
	protected void invokeCopyAllThread()
	{
		Thread t = new Thread() {    
		    public void run() {
		    	try
		    	{
		    		copyInProgress = true;
			    	ContactsBridge.copyAllContacts(MainApp.Instance, mSBUpdater);
		    	}
			    catch(Exception ex)
			    {
			    	CallLogger.Log("Exception copying contacts :",ex);
			    }
		    	finally 
		    	{
		    		copyInProgress = false;
		    	}
		    	BaseServiceProvider.cleanupDatabases();
		    }};
		    t.start();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Acts only in list mode without fast scroll. A horizontal fling needs |vx| above 5 * |vy| and
	 * above 1000, e.g. vx 1500 with vy 200 steps the letter forward, and a leftward fling steps it
	 * back. A mostly vertical fling of the same strength toggles the slider. It returns false so
	 * the event is never consumed.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
        if (!bSearchMode && !bFastScroll)
        {
	        // note: velocityX/Y are in pixels per second
	        if (Math.abs(velocityX) > Math.abs(velocityY)*5.0 && Math.abs(velocityX) > 1000.0)
	        {
	        	if (velocityX>0)
	        	{
	        		flingFilter(1);
	        	}
	        	else
	        	{
	        		flingFilter(-1);
	        	}
	        }
	        else if (Math.abs(velocityY)> 0.0 && Math.abs(velocityY)>Math.abs(velocityX)*5.0 && Math.abs(velocityY)>1000.0)
	        {
	        	flipSlider();
	        }
        }
		return false;
	}

	private void hideSlider() 
	{
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekContact);
		seekBar.setVisibility(View.GONE);		
	}
    
	/**
	 * While fast scroll is active the slider is always hidden; otherwise each call toggles it.
	 */
	private void flipSlider() 
	{
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekContact);
		if (this.bFastScroll)
			seekBar.setVisibility(View.GONE);
		else if (seekBar.getVisibility()==View.GONE)
		{
			seekBar.setVisibility(View.VISIBLE);
		}
		else
		{
			seekBar.setVisibility(View.GONE);		
		}
	}

	/**
	 * Steps the letter filter and clamps it to 'a'..'z', rebuilding and showing the new letter
	 * only when it changed; 'z' stepped +1 stays 'z'. It does nothing without an active letter
	 * filter. The toast is created once and reused.
	 */
	private void flingFilter(int nDelta) 
	{
		if (mFilterStr==null)
			return;
		char ch = mFilterStr.charAt(0);
		char newCh = ch;
		if (ch+nDelta>'z')
			newCh='z';
		else if (ch+nDelta<'a')
			newCh='a';
		else
			newCh = (char) (ch+nDelta);
		if (newCh!=ch)
		{
			mFilterStr = "" + newCh;
			this.refreshList();
			if (this.mSeekToast==null)
				this.mSeekToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			this.mSeekToast.setText(this.mFilterStr.toUpperCase());
			this.mSeekToast.show();
		}
		hideSlider();
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}


	/**
	 * Each start drops the letter filter, so the list reopens unfiltered.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		this.mFilterStr=null;

	}

	/**
	 * Releases resources only for big-screen containers, whose cleanup onPause skips.
	 */
	@Override
	public void onStop() 
	{
		super.onStop();
		if (mBigParent!=null)
		{
			hideFooterLayout();
		    cleanupCursor();
			if (mSBUpdater!=null)
				mSBUpdater.Deactivate();
			mSBUpdater = null;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Steps down by 0.1 to a floor of 0.5, e.g. 1.0 becomes 0.9; invalidateViews re-binds the rows
	 * so the new text sizes apply.
	 */
	@Override
	protected void onZoomOut() {
		if (mCurrentZoomFactor <= 0.5f) {
			mCurrentZoomFactor = 0.5f;
		} else {
			mCurrentZoomFactor -= 0.1f;
			ListView vList = (ListView) findViewById(R.id.lstContacts);
			vList.invalidateViews();
		}
	}

	/**
	 * Steps up by 0.1 to a ceiling of 5 and re-binds the visible rows.
	 */
	@Override
	protected void onZoomIn() {
		if (mCurrentZoomFactor >= 5f) {
			mCurrentZoomFactor = 5f;
		} else {
			mCurrentZoomFactor += 0.1f;
			ListView vList = (ListView) findViewById(R.id.lstContacts);
			vList.invalidateViews();
		}
	}

	@Override
	public RefreshableView.VIEW_TYPE getViewType() {
		return RefreshableView.VIEW_TYPE.ContactsList;
	}
	

}
