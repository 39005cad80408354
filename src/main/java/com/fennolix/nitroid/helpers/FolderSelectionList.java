/*
 * Binds Folder objects to list rows that each show a name and a checkbox. Ticking a box writes
 * IsEnabled straight into the Folder, which the checkbox carries as its tag. If a settings page is
 * attached, it is then told to enable saving. Rows are reused when the list offers one. The parent
 * must be a ListView, because its checked state is mirrored too.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.settings.PgSettings;

import java.util.List;

public class FolderSelectionList extends ArrayAdapter<Folder>
{
	/**
	 * Optional; when null, checkbox changes update the folders but notify no page.
	 */
	public PgSettings mSettingsPage=null;
	public FolderSelectionList(Context context,int parentViewID, int textViewResourceId,List<Folder> objects)
	{
		super(context,parentViewID, textViewResourceId, objects);
		
	}
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row=convertView;
		if (row==null)
		{
			row=StoopidHelpers.inflateWithCatch(getContext(), R.layout.folder_selector_row, null);
		}

		TextView eml=(TextView)row.findViewById(R.id.FolderName);
		eml.setText(getItem(position).Name);
		
		CheckBox cb=(CheckBox)row.findViewById(R.id.chkSelectFolder);
		// The tag is set before setChecked on purpose. When a reused row fires its earlier
		// listener, the listener then writes the new folder's own value back to it instead of
		// changing the folder the row showed before.
		cb.setTag(getItem(position));
		cb.setChecked(getItem(position).IsEnabled);
		
		// Throws a ClassCastException if this adapter is used by any parent other than a ListView.
		ListView lvParent=(ListView)parent;
		lvParent.setItemChecked(position, getItem(position).IsEnabled);
		
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
        	
        	public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)	        	
        	{
        			if (buttonView.getTag()==null)
        			{
        				return;
        			}
        			Object tag=buttonView.getTag();
        			Folder fld=(Folder)tag;
        			fld.IsEnabled=isChecked;
        			          
        			if (mSettingsPage!=null)
        			{
        				mSettingsPage.enableSaving(true,true);
        			}
        	}
        });
		
		return row;
	}

}
