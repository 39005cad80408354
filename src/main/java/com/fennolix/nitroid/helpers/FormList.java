/*
 * Adapts FormDefinitionInfo items into form_selector_row views, showing each form's title, its ID
 * and its version, the last prefixed with "Version ".
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.FormDefinitionInfo;
import com.fennolix.honey.nitroid.R;

import java.util.ArrayList;

public class FormList extends ArrayAdapter<FormDefinitionInfo> {
	public FormList(Context par, int parentViewID, int textViewResourceId, ArrayList<FormDefinitionInfo> fdi) {
    	super(par, parentViewID,textViewResourceId, fdi);
    }
 
     @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
     	final FormDefinitionInfo ai = (FormDefinitionInfo) getItem(position);
        
    		View row = convertView;
    		// Only a missing view is inflated; a recycled row is refilled below, and every text
    		// field is overwritten on each call.
    		if (row == null)
    		{
    			row = StoopidHelpers.inflateWithCatch(getContext(),R.layout.form_selector_row, null);
    		}
    		TextView eml = (TextView) row.findViewById(R.id.FormName);
            eml.setText(ai.FormTitle);
            TextView eml1 = (TextView) row.findViewById(R.id.FormID);
            eml1.setText(ai.FormID);
            TextView eml2 = (TextView) row.findViewById(R.id.FormVersion);
            // A FormVersion of 3, for example, is shown as "Version 3".
            eml2.setText("Version " + ai.FormVersion);
        return row;
   }


}
