/*
 * Adapts a list of QuickResponse objects into selector rows that show only the response text.
 * getView reuses the row it is given, or inflates the quick reply row layout when none is passed.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.QuickResponse;
import com.fennolix.honey.nitroid.R;

import java.util.ArrayList;

public class QuickReplyList extends ArrayAdapter<QuickResponse>
{
	public QuickReplyList(Context par, int parentViewID, int textViewResourceId, ArrayList<QuickResponse> replies) 
	{
		super(par, parentViewID, textViewResourceId,replies);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		QuickResponse ai = getItem(position);
		View row = convertView;
   	 	// Recycled rows are reused as they are, since the response text is overwritten for every
   	 	// position.
   	 	if(row == null)
   	 		row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.quickreply_selector_row, null);
         
       	TextView eml = (TextView)row.findViewById(R.id.Response);
       	eml.setText(ai.Response);
       	
		return row;
	}
}
