/*
 * Base activity for list screens that slide a folder-picker panel over the list and wire the
 * bottom navigation buttons to other screens. ShowFolderPopup loads folders lazily through
 * updateFolders. showFolders then builds a FolderList adapter from mFolders, and a row click hands
 * the chosen Folder to setChosenFolder before hideBar collapses the panel. The back key, a swipe
 * right and a configuration change all open or close this same panel. Subclasses fill in the empty
 * or default hooks: the active list view, the folder type filter, selection clearing and the
 * handling of the chosen folder.
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.FolderList;
import com.fennolix.nitroid.helpers.IFolderHost;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class ListHolderWithPopup extends BaseActivity implements IFolderHost
{
	protected boolean bSwiping = false;
	protected boolean bWaitingForSwipe = false;
	protected float HistoricX = -1;
	/**
	 * Tracks whether the panel was last shown. activateBar, showBar and setBarOffset set it, and
	 * only hideBar clears it.
	 */
	protected boolean bBarVisible=false;
	public boolean Cancelled = false;
	public boolean bMailOnly = true;
	/**
	 * When true, loading, child visibility and click acceptance are limited to enabled folders.
	 */
	public boolean bEnabledOnly = false;
	public Folder mSelectedFolder = null;
	public ArrayList<Folder> mChangedFolders = null;
	/**
	 * Null means not loaded yet. ShowFolderPopup then loads it, and showFolders clears the
	 * adapter.
	 */
	ArrayList<Folder> mFolders = null;
	/**
	 * Recreated empty on every updateFolders call.
	 */
	Hashtable<String, Folder> mExpandedFolders = null;
	/**
	 * When true, showFolders passes every loaded folder through without the parent or visibility
	 * filtering.
	 */
	boolean bAlwaysExpand = false;
	
  	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		hideBar();
		
		super.onConfigurationChanged(newConfig);
	}

 


	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, after the subclass layout is set. Each view is looked up and
		// skipped if the layout lacks it.
		setupNavButtons();
	}

	protected void setupNavButtons()
	{
		ImageView fldrbtn=(ImageView)findViewById(R.id.BtnFolderList);
		if (fldrbtn!=null)
		{
			fldrbtn.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v)
				{
					ShowFolderPopup();							
				}
			});
		}
		
		TextView tvAll = (TextView)findViewById(R.id.txtAllFolders);
		if (tvAll!=null)
		{
			tvAll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					// Choosing all folders passes null as the selection.
					setChosenFolder(null);
					CloseFolderView();
				}
			});
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.BtnEmails);
		if (btn!=null)
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					showPage("windroid.VIEW_EMAILLIST",data);
				}
			});
		}
		
		btn = (ImageButton)findViewById(R.id.BtnCalendar);
		if (btn!=null)
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					// Asks the day view to open on today.
					data.putExtra("windroid.extra.SHOW_TODAY", true);
					showPage("windroid.VIEW_CALENDAR_DAY",data);
				}
			});
		}

		btn = (ImageButton)findViewById(R.id.BtnContacts);
		if (btn!=null)
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					showPage("windroid.VIEW_CONTACTS",data);
				}
			});
		}

		btn = (ImageButton)findViewById(R.id.BtnTasks);
		if (btn!=null)
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					showPage("windroid.VIEW_TASKS",data);
				}
			});
		}

		btn = (ImageButton)findViewById(R.id.BtnNotes);
		if (btn!=null)
		{
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Intent data = new Intent();
					showPage("windroid.VIEW_NOTES",data);
				}
			});
		}

	}
	
	/**
	 * CLEAR_TOP brings an instance already in the task forward instead of stacking a new one, then
	 * this activity finishes. If startActivity throws, the error is swallowed and finish is
	 * skipped, so the user stays here.
	 */
	protected void showPage(String intent, Intent data)
	{
		
		try
		{
			data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			data.setAction(intent);
			startActivity(data);
			finish();
			
		}
		catch(Exception e)
		{
			
		}
	}


	public static final int MAX_RECENT = 20;
	/**
	 * Static, so recent mode is shared by every instance, and FolderList receives its negation.
	 */
	public static boolean bRecent = false;

	
	/**
	 * Hook for the list whose width sizes the panel. hideBar calls getWidth on the result, so a
	 * subclass that can hide the bar must return a view.
	 */
	protected View getActiveListView()
	{
		return null;
	}	
	
	protected void activateBar()
	{
		bBarVisible = true;
	}
	
	
	
	
	protected void showBar()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.popupFolder);
		
		
		if (ll.getVisibility()!= View.VISIBLE)
			ll.setVisibility(View.VISIBLE);

		bBarVisible = true;
	}
	
	protected void setBarOffset(int offset)
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.popupFolder);
		
		if (ll.getVisibility()!= View.VISIBLE)
			ll.setVisibility(View.VISIBLE);

		bBarVisible = true;
	}
	
	
	protected void hideBar()
	{
		View lst = getActiveListView();
		LinearLayout ll = (LinearLayout)findViewById(R.id.popupFolder);
		// Integer math rounds down before scaling: a 1001 px list gives 250*3 = 750 px, and 1080
		// gives 810.
		ll.getLayoutParams().width = (lst.getWidth()/4)*3;

		ll.setVisibility(View.GONE);
		bBarVisible = false;
	}
	
	protected boolean isBarVisible()
	{
		return bBarVisible;
	}


	
	
	/**
	 * Folders take priority. Swipe-to-delete runs only when swipe-for-folders is off, and with
	 * both off the gesture does nothing.
	 */
	protected void HandleFlingRight(long itemid) 
	{
        //check if folder view enabled
		if (mAccountParams.SwipeForFolders())
			ShowFolderPopup();
		else
		if (mAccountParams.SwipeToDelete())
			customFlingRight(itemid);
	}
	
	
	
	
	protected void customFlingRight(long itemid)
	{
		
	}









	protected void CloseFolderView()
	{
		hideBar();
	}

	protected void ShowFolderPopup()
	{
		// Folders load only on the first show. Later shows reuse mFolders until refreshFolderList
		// reloads them.
		if (mFolders == null)
			updateFolders();
		
		activateBar();
		showFolders();
		clearSelections();
		showBar();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = false;
		
		// Back closes an open panel and consumes the event. A missing or hidden panel falls
		// through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) &&
				(findViewById(R.id.popupFolder)!=null) &&
				(findViewById(R.id.popupFolder).getVisibility()==View.VISIBLE))
		{
			CloseFolderView();
			bRet = true;
		}
		else
		{
			bRet = super.onKeyDown(keyCode, event);
		}
			
		return bRet;
	}


	
	
	
	protected void clearSelections()
	{
		
	}


	/**
	 * Type filter used for loading when not in recent mode. Subclasses override it to list other
	 * item types.
	 */
	protected String getFolderTypeForView()
	{
		return "IPF.Note";
	}
	
	protected void refreshFolderList()
	{
		updateFolders();
		showFolders();
	}






	/**
	 * Fills mFolders with the last MAX_RECENT folders in recent mode, otherwise with all folders
	 * of this view's type and their levels. The adapter is cleared only when the load returns
	 * null, so callers follow with showFolders.
	 */
	protected void updateFolders()
	{
		mExpandedFolders = new Hashtable<String, Folder>();

		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		if (bRecent)
		{
			mFolders = Folder.getLastFolders(db, MAX_RECENT,bEnabledOnly);
		}
		else
		{
			String strFilter = getFolderTypeForView();
			mFolders = Folder.getFolderArrayWithLevels(db, strFilter, bEnabledOnly);
		}
		
		ListView lst = (ListView)findViewById(R.id.lstFolders);


    	if (mFolders==null)
    	{
       		lst.setAdapter(null);
    	}
		
		


	}

	public void showFolders()
	{
		ListView lst = (ListView)findViewById(R.id.lstFolders);
		if (lst!=null)
		{
	    	if (mFolders==null)
	    	{
 		   		lst.setAdapter(null);
	    	}
	    	else
	    	{
				// With the filter empty, bAlwaysExpand alone chooses the branch.
				String strFilter = "";
				ArrayList<Folder> flds = new ArrayList<Folder>();
				//If search filter added Dont add children. Filter directly
				if (bAlwaysExpand || strFilter.length()>0)
				{
					if (strFilter.length()>0)
					{
						for(int i=0; i< mFolders.size(); ++i)
						{
							Folder fld = mFolders.get(i);
							if (fld.Name.toLowerCase().contains(strFilter))
								flds.add(fld);
						}	
					}
					else
						flds = mFolders;
				}
				else
				{
					// Top-level folders are always kept. A child is kept when
					// IsFolderVisible(bEnabledOnly) is true or the account's alwaysExpandFolders
					// setting is on.
					for(int i=0; i< mFolders.size(); ++i)
					{
						Folder fld = mFolders.get(i);
						if (fld.mParent == null)
							flds.add(fld);
						else
						if ((fld.IsFolderVisible(bEnabledOnly)) || mAccountParams.alwaysExpandFolders())
							flds.add(fld);
					}	
				}

				// A new adapter is built on every call, so each expand or collapse rebuilds the
				// whole list. This activity is passed in as the IFolderHost callback.
				FolderList fl = new FolderList(this, R.layout.folder_row, R.id.txtFolderName, flds,bEnabledOnly,!ListHolderWithPopup.bRecent,bAlwaysExpand, this);
				lst.setAdapter(fl);

				lst.setOnItemClickListener(listClickListener);
	    	}
		}
	}	

	@Override
	public void expandFolder(Folder fldr) {
		
		
		ListView lst = (ListView)findViewById(R.id.lstFolders);

		int scroll = lst.getFirstVisiblePosition();
		View v = lst.getChildAt(0);
		// An empty list has no child 0, so the offset falls back to 0.
		int i = (v == null ? 0 : v.getTop());
				
		fldr.bExpanded = !fldr.bExpanded; 
		
		showFolders();
		
		lst.setSelectionFromTop(scroll, i);
	}



		/**
		 * A click counts when the list isn't limited to enabled folders, or the folder is enabled
		 * or is the default drafts folder. Other rows are ignored and the panel stays open. Any
		 * exception, including a failed cast, is swallowed.
		 */
		AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() 
		{

		@Override
		public void onItemClick(AdapterView<?> adapter, View arg1, int pos,
				long arg3)
		{
				Object itm =  adapter.getItemAtPosition(pos);
				
				try
				{
					if (itm!=null)
					{
					   	BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
						Folder fld = (Folder)itm;
						if (!bEnabledOnly || fld.IsEnabled || fld.isDefaultDrafts())
						{
						   	setChosenFolder(fld);
							
							CloseFolderView();
						}		
					}
				}
				catch(Exception ex)
				{
						
				}
		}
	};
	
	/**
	 * Hook receiving the picked folder, or null for all folders.
	 */
	protected void setChosenFolder(Folder mSelectedFolder)
	{
		
	}
	
	/**
	 * Shows the bar only for a non-null disabled folder and hides it otherwise. The link enables
	 * the folder, saves it, starts a refresh reporting to mSBUpdater, restarts push if it is
	 * active, and reloads the panel.
	 */
	protected void updateSyncBarLogic(final Folder cntFolder, final StatusBarUpdater mSBUpdater)
	{
		// If the folder is disabled, show the bar that lets the user enable syncing it
		final LinearLayout llSyncBar = (LinearLayout)findViewById(R.id.llSyncBar);
		if (llSyncBar!=null)
		{
			if ((cntFolder!=null) && !cntFolder.IsEnabled)
			{
	        	llSyncBar.setVisibility(View.VISIBLE);

	        	TextView tvSyncLink = (TextView)findViewById(R.id.txtSyncLine1);

	        	final Folder syncFolder = cntFolder;
	        	
	        	if (tvSyncLink!=null)
	        	{
	            	tvSyncLink.setOnClickListener(new View.OnClickListener() {
	        			
	        			@Override
	        			public void onClick(View v)
	        			{
	        				syncFolder.IsEnabled = true;
	        				llSyncBar.setVisibility(View.GONE);
	        				// The flag is set before the save, so the stored row is enabled.
	        				syncFolder.save(BaseServiceProvider.getAppDatabase(),null);
	        				StartupReceiver.startRefreshing(MainApp.Instance, mSBUpdater,true,false,false);

	    					if (ActiveSyncListenerSvc.isPushActive())
	    					{
	    						ActiveSyncListenerSvc.startPush(MainApp.Instance, true);
	    					}

	        				refreshFolderList();
	        			}
	        		});
	        	}
     
			}
			else
			{
				//Make sure sync bar is cleared
				llSyncBar.setVisibility(View.GONE);
			}
		}

	}

}
