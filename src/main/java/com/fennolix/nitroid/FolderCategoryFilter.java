/*
 * Shows a tabbed filter screen whose tabs depend on the kind of data being filtered. The launching
 * intent must carry extras: the type is read from them, and a missing key falls back to contact
 * filters. Folders and Categories tabs are always added. A third Other tab appears only for task
 * filters. Each tab's content is a view id inside the folder_cat_filter layout.
 */
package com.fennolix.nitroid;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

public class FolderCategoryFilter extends TabActivity
{
	public static int REQ_CONTACT_FILTERS=1;
	public static int REQ_EVENT_FILTERS=2;
	public static int REQ_TASK_FILTERS=3;
	
	/**
	 * Holds one of the three REQ_ values; only REQ_TASK_FILTERS changes which tabs are built.
	 */
	protected int mDataType=REQ_CONTACT_FILTERS;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		 super.onCreate(savedInstanceState);		
		 StoopidHelpers.setContentViewWithCatch(this, R.layout.folder_cat_filter);		    
		 TabHost mTabHost = getTabHost();			       
		 Intent data=getIntent();
		 // getExtras() returns null for an intent without extras, so the caller must always put
		 // this extra or some other one.
		 mDataType=data.getExtras().getInt("windroid.extra.ACTION_TYPE", REQ_CONTACT_FILTERS);
		   
		 mTabHost.addTab(mTabHost.newTabSpec("tab_folder")
			        .setIndicator("Folders", getResources().getDrawable(R.drawable.btnfolder))
			        .setContent(R.id.textview1));															
		  mTabHost.addTab(mTabHost.newTabSpec("tab_categories")
			        .setIndicator("Categories", getResources().getDrawable(R.drawable.btncategories))
			        .setContent(R.id.textview2));
		  if (mDataType==REQ_TASK_FILTERS)
		  {
			  mTabHost.addTab(mTabHost.newTabSpec("tab_other")
				        .setIndicator("Other", getResources().getDrawable(R.drawable.btn_filter))
				        .setContent(R.id.textview3));
		  }

		  // Selecting index 0 makes Folders the opening tab whatever the data type.
		  mTabHost.setCurrentTab(0);
	}
}
