/*
 * Adapts a list of Folder objects into rows of a folder picker, one row per item in the backing
 * list. For each row getView first has the folder refresh its counts, then sets a type icon,
 * optional indentation by depth, the name with counts, an expand arrow and a text colour. The
 * constructor flags decide whether disabled folders are greyed, whether rows indent, and whether
 * the expand arrow is shown. Arrow taps go to the IFolderHost given at construction, which must be
 * non-null for a tap to reach expandFolder.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class FolderList extends ArrayAdapter<Folder> {
	/**
	 * When true, folders whose IsEnabled is false are drawn in grey; when false, every name is
	 * black.
	 */
	boolean bEnabledOnly=false;
	boolean bIndent=true;
	boolean bAlwaysExpand=false;
	IFolderHost mDialog=null;
	public FolderList(Context par, int parentViewID, int textViewResourceId, ArrayList<Folder> fldrs, boolean benabled, boolean Indent, boolean AlwaysExpand, IFolderHost dlg) {
    	super(par, parentViewID,textViewResourceId, fldrs);
    	bEnabledOnly=benabled;
    	bIndent=Indent;
    	mDialog=dlg;
    	bAlwaysExpand=AlwaysExpand;
    }
 
     @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
     	final Object obj = getItem(position);
        	
    		View row = convertView;
    		// A recycled row is reused only when it passes this check; otherwise a fresh
    		// folder_row is inflated.
    		if (row == null || row.getId()!=R.layout.folder_row) {
    			row = StoopidHelpers.inflateWithCatch(getContext(),R.layout.folder_row, parent,false);
    		}
    	try
    	{
	    	final Folder fld=(Folder)obj;
	    	updateFolderCount(fld);
			ImageView ivImage = (ImageView) row.findViewById(R.id.imgFolderType);
			updateFolderIcons(ivImage, fld);
			if (bIndent) {
				// Indentation grows by 25 pixels per level, so a folder at Level 2 gets 50 pixels
				// of left padding on its icon.
				ivImage.setPadding(fld.Level*25, 0, 0, 0);
			}
			
			TextView txtView = (TextView) row.findViewById(R.id.txtFolderName);
			String nm=fld.getNameWithCounts();
			txtView.setText(nm);
			final ImageView ivExpImage = (ImageView) row.findViewById(R.id.imgExpandFolder);
			if (bAlwaysExpand)
				ivExpImage.setVisibility(View.GONE);
			else
				ivExpImage.setVisibility(View.VISIBLE);
			// The background is reset first because a recycled row may still carry the highlight
			// of an expanded folder drawn earlier.
			row.setBackgroundColor(this.getContext().getResources().getColor(R.color.transparent));
			// Expanded parents get a highlighted row and an up arrow, collapsed parents a right
			// arrow, and folders without children a blank image.
			if (fld.hasChildren()) {
				if (fld.bExpanded) {
					row.setBackgroundColor(this.getContext().getResources().getColor(R.color.light_dodgerblue));
					ivExpImage.setImageResource(R.drawable.ic_action_up);
				}
				else
					ivExpImage.setImageResource(R.drawable.ic_action_right);
			}
			else
				ivExpImage.setImageResource(R.drawable.blankarea);
			final Folder fldr=fld;
			ivExpImage.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					mDialog.expandFolder(fldr);
				}
				
			});
	        if (bEnabledOnly==false||fld.IsEnabled==true)
	        	txtView.setTextColor(Color.BLACK);
	        else
	        	txtView.setTextColor(Color.GRAY);
    	}
    	finally
    	{}
    	
        return row;
   }

	private void updateFolderCount(Folder fld) {
		SQLiteDatabase db=null;
		try{
			db = BaseServiceProvider.getAppDatabase();
			// Counts are loaded once per folder, and only for enabled folders whose CountUpdated
			// is still false; any exception while loading is ignored so the row still draws.
			if (fld.IsEnabled && (!fld.CountUpdated)) {
				fld.updateCounts(db);
			}
		}
		catch (Exception e)
    	{}

	}

	/**
	 * Picks a syncing or non-syncing icon from IsEnabled and the folder's type string; a null
	 * type, or any type other than Email, Calendar, Contacts, Tasks or Notes, keeps the generic
	 * folder icon. Does nothing when the image view is null.
	 */
	public static void updateFolderIcons(ImageView iv,
			Folder fld) {
		if (iv != null) {
			String stype = fld.getASFolderTypeString();
			int imgid = R.drawable.folder_syncing;
			if (!fld.IsEnabled) {
				imgid = R.drawable.folder_nonsyncing;
			}
	        if (stype != null &&  stype.equals("Email"))
	        {
	        	if (fld.IsEnabled) {
	        		imgid = R.drawable.email_syncing;
	        	} else
				{
					imgid = R.drawable.email_nonsyncing;
				}
	        }
	        else if (stype != null &&  stype.equals("Calendar"))
	        {
	        	if (fld.IsEnabled) {
	        		imgid = R.drawable.calendar_syncing;
	        	} else
				{
					imgid = R.drawable.calendar_nonsyncing;
				}
	        }
	        else if (stype != null &&  stype.equals("Contacts"))
	        {
	        	if (fld.IsEnabled) {
	        		imgid = R.drawable.contact_syncing;
	        	} else
				{
					imgid = R.drawable.contact_nonsyncing;
				}
	        }
	        else if (stype != null &&  stype.equals("Tasks"))
	        {
	        	if (fld.IsEnabled) {
	        		imgid = R.drawable.task_syncing;
	        	} else
				{
					imgid = R.drawable.task_nonsyncing;
				}
	        }
	        else if (stype != null && stype.equals("Notes"))
	        {
	        	if (fld.IsEnabled) {
	        		imgid = R.drawable.note_syncing;
	        	} else
				{
					imgid = R.drawable.note_nonsyncing;
				}
	        }
			iv.setImageResource(imgid);
		}
	}
}
