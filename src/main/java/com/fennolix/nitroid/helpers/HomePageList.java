/*
 * Adapts HomePage entries into home_selector_row views with a title, description and type icon.
 * When the adapter is created by a ViewHomePages screen, each row also gets up and down buttons
 * that ask that screen to move the page by its HomePageSequence.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.HomePage;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.settings.ViewHomePages;

import java.util.ArrayList;

public class HomePageList extends ArrayAdapter<HomePage> {
	ViewHomePages MainView=null;
	public HomePageList(Context par, int parentViewID, int textViewResourceId, ArrayList<HomePage> pages) {
    	super(par, parentViewID,textViewResourceId, pages);
    	// Only a context whose class is exactly ViewHomePages enables the reorder buttons; a
    	// subclass or any other context leaves MainView null.
    	if (par.getClass()==ViewHomePages.class)
    		MainView=(ViewHomePages)par;
    }
 
     @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
     	final HomePage ai = (HomePage) getItem(position);
        
    		View row = convertView;
    		if (row == null)
    		{
    			row = StoopidHelpers.inflateWithCatch(getContext(),R.layout.home_selector_row, null);
    		}
    		TextView eml = (TextView) row.findViewById(R.id.PageName);
            eml.setText(ai.Title);
            TextView nm = (TextView) row.findViewById(R.id.PageDesc);
            if (ai.Description != null)
            	nm.setText("" + ai.Description);
            else
            	nm.setText("");
            ImageView img=(ImageView)row.findViewById(R.id.imgPageType);
            try
            {
	            // A value of -1 means the page has no icon, and the image is then not set;
	            // exceptions while setting the icon are ignored.
	            if (ai.getIconResource()!=-1)
	            	img.setImageResource(ai.getIconResource());
            }
            catch(Exception ex)
			{
            	
			}
            
            if (MainView!=null)
            {
	            ImageView up = (ImageView) row.findViewById(R.id.BtnUp);
	            // The first page, sequence 0, hides its up button; the last page has its down
	            // button disabled, so with 4 pages sequence 3 cannot move down.
	            if (ai.HomePageSequence==0)
	            	up.setVisibility(View.GONE);
	            else
	            {
		            up.setVisibility(View.VISIBLE);
		            up.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The up button passes true and the down button false, each with the
							// page's current sequence.
							MainView.moveItem(ai.HomePageSequence,true);
						}
					});
	            }
	            
	            ImageView down = (ImageView) row.findViewById(R.id.BtnDown);
	            if (ai.HomePageSequence>=HomePage.getPageCount()-1)
	            	down.setEnabled(false);
	            else
	            {
	            	down.setEnabled(true);
	            	down.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							MainView.moveItem(ai.HomePageSequence,false);
						}
					});
	            }
            }
        return row;
   }


}
