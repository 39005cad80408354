/*
 * Shows a dialog listing folders from the app database and lets the user pick one or, in sync
 * mode, toggle which folders are enabled. The constructor stores a display style, and
 * setStyleConfiguration shows or hides controls, wires listeners and sets the mail-only and
 * enabled-only flags that later shape the query. onStart restores the recent-folders preference,
 * attaches a filter watcher and calls updateFolders, which loads mFolders; showFolders narrows
 * that list into a new FolderList adapter each time the filter, the recent toggle or an expansion
 * changes. Results are left in the public fields mSelectedFolder and mChangedFolders.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.ToggleButton;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FolderList;
import com.fennolix.nitroid.helpers.IFolderHost;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class DlgChooseFolder extends Dialog implements IFolderHost
{
		/**
		 * Upper bound passed to Folder.getLastFolders when the recent view is on.
		 */
		public static final int MAX_RECENT=20;
		public boolean Cancelled=false;
		public boolean bMailOnly=true;
		/**
		 * Reassigned by setStyleConfiguration; only moveto_folder can keep the constructor value,
		 * and only when no Exchange Mail provider is found.
		 */
		public boolean bEnabledOnly=true;
    public enum DISPLAY_STYLE
    {
     display_folder,
     moveto_folder,
  		sync_folder,
  		server_search_folder,
  		home_folder
    }
   public DISPLAY_STYLE mStyle=DISPLAY_STYLE.display_folder;
	 public Folder mSelectedFolder = null;
	 /**
	  * Stays null until the first toggle in sync_folder mode; a folder is added at most once
	  * however often it is toggled.
	  */
	 public ArrayList<Folder> mChangedFolders=null;
	   ArrayList<Folder> mFolders = null;
	   Hashtable<String, Folder>mExpandedFolders = null;
	 /**
	  * When true and the filter is empty, showFolders passes the whole list through without the
	  * top-level/visibility pass.
	  */
	 public boolean bAlwaysExpand=false;
	
  public DlgChooseFolder(Context context, DISPLAY_STYLE style, String sTitle, boolean bEnabled, boolean alwaysExpand)
  {
      super(context);

      // requestWindowFeature must be called before the content view is set, which is why this
      // comes before setContentViewWithCatch.
      if (sTitle!=null)
          setTitle(sTitle);
      else
          requestWindowFeature(Window.FEATURE_NO_TITLE);

      bAlwaysExpand = alwaysExpand;

      StoopidHelpers.setContentViewWithCatch(this, R.layout.pop_choosefolder);

      mStyle = style;

      bEnabledOnly = bEnabled;

      setCancelable(true);

      // Must follow setting the content view, since it looks up the buttons and table from the
      // inflated layout.
      setStyleConfiguration();
      setButtonHandlers();
  }

    private void setStyleConfiguration()
  {
      Button btnOK = (Button)findViewById(R.id.btnOK);
      Button btnCancel = (Button)findViewById(R.id.btnCancel);
      Button btnShowAll = (Button)findViewById(R.id.btnShowAllFolders);
      TableLayout tblControl =  (TableLayout)findViewById(R.id.tblControls);
      ToggleButton btnRecent = (ToggleButton)findViewById(R.id.tbtnRecent);

      switch (mStyle)
      {
          case moveto_folder:
          {
          	// If the account allows moving to any folder, disabled folders are offered and become
          	// selectable too.
          	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
          	if (bsp != null)
          		bEnabledOnly = !bsp.mAccountParams.isMoveToAnyFolder();

              btnShowAll.setVisibility(View.GONE);
      		tblControl.setVisibility(View.GONE);

              btnShowAll.setOnClickListener(null);
              btnRecent.setOnCheckedChangeListener(recentListener);

              bMailOnly=true;

              break;
          }
          case home_folder:
          {
              btnShowAll.setVisibility(View.GONE);
	      		tblControl.setVisibility(View.GONE);

              btnShowAll.setOnClickListener(showAllListener);
              btnRecent.setOnCheckedChangeListener(recentListener);

              bMailOnly=false;
              bEnabledOnly=false;
              break;
          }
          case server_search_folder:
          {
              btnShowAll.setVisibility(View.GONE);
              tblControl.setVisibility(View.GONE);

              btnShowAll.setOnClickListener(showAllListener);
              btnRecent.setOnCheckedChangeListener(recentListener);

              bMailOnly=true;
              bEnabledOnly=false;

              break;
          }
          // Sync mode toggles folders instead of dismissing, so OK stays disabled until the first
          // toggle and the recent view is turned off.
          case sync_folder:
          {
              btnShowAll.setVisibility(View.GONE);
              btnRecent.setVisibility(View.GONE);

              tblControl.setVisibility(View.VISIBLE);

              btnShowAll.setOnClickListener(null);
              btnRecent.setOnCheckedChangeListener(null);

              // Only this style wires OK and Cancel; cancel() reports a cancellation, while OK
              // dismisses with the toggled folders left in mChangedFolders.
              btnOK.setOnClickListener(okListener);
              btnCancel.setOnClickListener(cancelListener);
              btnOK.setEnabled(false);

              bMailOnly=false;
              bEnabledOnly=false;
              break;
          }
          case display_folder:
          {
              // Only display_folder shows Show All, which dismisses with mSelectedFolder set to
              // null.
              btnShowAll.setVisibility(View.VISIBLE);
              tblControl.setVisibility(View.GONE);


              btnShowAll.setOnClickListener(showAllListener);
              btnRecent.setOnCheckedChangeListener(recentListener);

              bMailOnly=true;
              bEnabledOnly=true;

              break;
          }
      }

  }


    public void onStart()
  {
  	super.onStart();

  	// If reading the account fails, bRecent keeps whatever value the static field already held.
  	try
  	{
      	AccountParameters ap = BaseServiceProvider.getAccountInfo(getContext(), "Exchange Mail");
      	bRecent = ap.showRecentFolders();
  	}
  	catch(Exception ignored){}

      // Sync mode always works on the full folder tree, since toggles must be reachable for every
      // folder.
      if (mStyle==DISPLAY_STYLE.sync_folder)
          bRecent = false;
      else
      {
          ToggleButton btnRecent = (ToggleButton)findViewById(R.id.tbtnRecent);
          btnRecent.setChecked(bRecent);
      }

    EditText etFilter = (EditText)findViewById(R.id.edtFilter);
    // Cleared so each showing starts unfiltered.
    etFilter.setText("");
    etFilter.addTextChangedListener(new TextWatcher()
	{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

		@Override
		public void afterTextChanged(Editable s)
		{
            // Refilters the already loaded mFolders on every edit; no database query runs here.
            showFolders();
		}

	});


      updateFolders();
  }

  View.OnClickListener okListener = new View.OnClickListener()
  {
      public void onClick(View view)
      {
          dismiss();
      }
  };

  View.OnClickListener cancelListener = new View.OnClickListener()
  {
      public void onClick(View view)
      {
          cancel();
      }
  };

    View.OnClickListener showAllListener = new View.OnClickListener()
  {
      public void onClick(View view)
      {
          mSelectedFolder = null;
          dismiss();
      }
  };


    /**
     * Static, so the recent choice is shared by every instance and carries over between dialogs.
     */
    public static boolean bRecent=false;
    CompoundButton.OnCheckedChangeListener recentListener=new CompoundButton.OnCheckedChangeListener()
    {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Save errors are swallowed, but the list is still reloaded in the new mode.
            bRecent=isChecked;

            try
            {
                SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                AccountParameters ap = BaseServiceProvider.getAccountInfo(getContext(),"Exchange Mail");
                ap.setShowRecentFolders(bRecent);
                ap.save(db, null);
            }catch(Exception ignored){}
            updateFolders();
        }
    };


  private void setButtonHandlers()
  {

  }



  /**
   * Recent mode asks for at most MAX_RECENT recently used folders; otherwise the leveled tree is
   * loaded with the style's mail-only and enabled-only flags. A null result clears the list.
   */
  protected void updateFolders()
  {
	  mExpandedFolders = new Hashtable<String, Folder>();

      SQLiteDatabase db = BaseServiceProvider.getDatabase(getContext(),false);

      if (bRecent)
            mFolders = Folder.getLastFolders(db, MAX_RECENT, bEnabledOnly);
      else
        	mFolders = Folder.getFolderArrayWithLevels(db, bMailOnly, bEnabledOnly);

	  	ListView lst = (ListView)findViewById(R.id.lstFolders);


        if (mFolders == null)
            lst.setAdapter(null);
        else
        {
            if (mStyle==DISPLAY_STYLE.display_folder)
            {
            }

          showFolders();
        }
  }

  public void showFolders()
  {
      ListView lst = (ListView)findViewById(R.id.lstFolders);

      if (mFolders == null)
          lst.setAdapter(null);
      else
	  {
    	  EditText etFilter = (EditText)findViewById(R.id.edtFilter);
	      String strFilter = etFilter.getText().toString().toLowerCase();

	      ArrayList<Folder> flds;
	      // A filter ignores hierarchy and expansion: typing "box" keeps both "Inbox" and "Outbox"
	      // at whatever level they sit.
	      if (strFilter.length() > 0)
	      {
	    	  // filter by folder name, case-insensitive
	    	  flds=new ArrayList<Folder>();
	    	  for (int i = 0; i < mFolders.size(); ++i)
	    	  {
	    			Folder fld = mFolders.get(i);

	    			if (fld.Name.toLowerCase().contains(strFilter))
	    				flds.add(fld);
	    	  }
	      }
	      else if (bAlwaysExpand == true)
	    	  flds = mFolders;
	      else
	      {
	    	  // Without a filter, top-level folders are always kept, and child folders only when
	    	  // IsFolderVisible(bEnabledOnly) allows.
	    	  flds=new ArrayList<Folder>();
	    	  for (int i = 0; i < mFolders.size(); ++i)
	    	  {
	    			Folder fld = mFolders.get(i);

	    			if (fld.mParent == null)
	    			{
	    				flds.add(fld);
	    				continue;
	    			}
	    			else if (fld.IsFolderVisible(bEnabledOnly))
		    			flds.add(fld);
	    	  }
	      }

        // The dialog passes itself as the IFolderHost, so the adapter can call expandFolder.
        FolderList fl = new FolderList(getContext(), R.layout.folder_row, R.id.txtFolderName, flds, bEnabledOnly, !bRecent, bAlwaysExpand, this);
        lst.setAdapter(fl);
        lst.setOnItemClickListener(listClickListener);

	  }
  }

	AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick(AdapterView<?> adapter, View view, int pos, long id)
	    {
	        // With bEnabledOnly set, taps on disabled folders are ignored unless the folder is the
	        // default drafts folder.
	        Object item = adapter.getItemAtPosition(pos);

	        try
	        {
	            if (item!=null)
	            {
	                BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
	                Folder fld=(Folder)item;
	                if (bEnabledOnly==false || fld.IsEnabled || fld.isDefaultDrafts())
	                {
	                    mSelectedFolder = fld;

	                    // Every style except sync_folder finishes on a single tap.
	                    if(mStyle==DISPLAY_STYLE.home_folder || mStyle==DISPLAY_STYLE.server_search_folder || mStyle==DISPLAY_STYLE.display_folder || mStyle==DISPLAY_STYLE.moveto_folder)
	                        dismiss();
	                    else
	                    {
	                        if (mChangedFolders==null)
	                            mChangedFolders=new ArrayList<Folder>();
	                        if (mChangedFolders.contains(fld)==false)
	                            mChangedFolders.add(fld);

	                        // After the flip, some type codes are forced back off: "19" always,
	                        // "10" and "6" only when the provider lacks notes or SMS support, so
	                        // those folders cannot be enabled here.
	                        fld.IsEnabled=!fld.IsEnabled;

	                        // some folder types stay disabled, others only when the provider cannot sync them
	                        if (fld.ASFolderType != null)
	                        {
		                        if (fld.ASFolderType.equals("19") ||
	                            (fld.ASFolderType.equals("10")&& !bsp.supportsNotes()) ||
				                (fld.ASFolderType.equals("6")&& !bsp.canSyncSMS()))
		                            fld.IsEnabled=false;
	                        }

	                        // Both keys are cleared on every toggle, whether the folder was just
	                        // turned on or off.
	                        fld.FolderChangeKey=null;
	                        CallLogger.logSyncEvent("SYNC", "User resetting sync key on folder " + fld.Name);
	                        fld.ASSyncKey=null;

	                        // Updates the tapped row's icon in place instead of rebuilding the
	                        // list.
	                        ImageView iv=(ImageView)view.findViewById(R.id.imgFolderType);
	                        FolderList.updateFolderIcons(iv,fld);
	                        ((Button)findViewById(R.id.btnOK)).setEnabled(true);
	                    }
	                }
	            }
	        }
	        catch(Exception ignored)
	        {
	        }
	    }
	};

	/**
	 * Records the first visible position and its pixel offset, flips the folder's expanded state,
	 * rebuilds the list, then restores the view. For example, position 5 scrolled 12 pixels above
	 * the top reopens at that same spot.
	 */
	public void expandFolder(Folder fldr)
	{
		  ListView lst = (ListView)findViewById(R.id.lstFolders);
		  int scroll=lst.getFirstVisiblePosition();
		  View v=lst.getChildAt(0);
		  int i = (v == null) ? 0 : v.getTop();

		  fldr.bExpanded = !fldr.bExpanded;
		  showFolders();
		  lst.setSelectionFromTop(scroll, i);
	}
}
