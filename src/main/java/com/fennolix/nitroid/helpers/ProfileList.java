/*
 * Adapts a list of DBProfile objects into selector rows that show each profile's name and status,
 * highlighting the profile whose ID matches DBProfile.getCurrentProfileID().
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBProfile;

import java.util.ArrayList;

public class ProfileList extends ArrayAdapter<DBProfile> {
	    
	Activity mParentView=null;
	
	/**
	 * The resource IDs go only to ArrayAdapter; getView below inflates profile_selector_row
	 * itself.
	 */
	public ProfileList(Activity par,int parentViewID,int textViewResourceId,ArrayList<DBProfile> profiles) {
		super(par,parentViewID, textViewResourceId, profiles);
        mParentView = par;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
	// Get the data item for this position
		DBProfile item = getItem(position);
			
	// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) 
		{
            // A row is inflated only when no recycled one is offered; recycled rows are restyled
            // below.
            convertView = StoopidHelpers.inflateWithCatch(this.getContext(),R.layout.profile_selector_row, null); 
		}
			
			TextView nameView = (TextView) convertView.findViewById(R.id.ProfileName);		
						        
	        nameView.setText(item.mProfileName);
	        
	        ImageView img=(ImageView) convertView.findViewById(R.id.imgDefaultProfile);
	        
	        try {
	        // Both branches set the typeface, colour and image, because a recycled row may still
	        // carry the current-profile styling. Any exception here, such as from a null profile
	        // ID, is swallowed and leaves the row's previous styling.
	        if(item.mProfileID.equals(DBProfile.getCurrentProfileID())) {
	        	nameView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	        	nameView.setTextColor(Color.BLACK);
	        	
	        	img.setImageResource(R.drawable.profile_selected);
	        } else {
	        	nameView.setTypeface(Typeface.DEFAULT);
	        	nameView.setTextColor(Color.DKGRAY);
	        	
	        	img.setImageBitmap(null);
	        }
	        } catch (Exception ep) {
	        	//Do nothing
	        }	        	        
	        
	        TextView stat = (TextView) convertView.findViewById(R.id.ProfileStatus);		
	        stat.setText(item.getStatusString());
	                	  
		return convertView;
	}	
}
