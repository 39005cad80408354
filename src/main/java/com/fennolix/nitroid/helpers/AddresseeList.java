/*
 * Adapter that shows each Addressee as a row with its address, its name and a delete button.
 * Tapping the button removes that Addressee from the adapter. setCanModify(false) hides the button
 * on rows drawn after the call.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;

import java.util.List;

public class AddresseeList extends ArrayAdapter<Addressee>	
{
	protected boolean bCanModify = true;
	
	
	public AddresseeList(Context context, int parentViewID, int textViewResourceId,
			List<Addressee> objects) {
		super(context, parentViewID, textViewResourceId, objects);
		
	}
	
	
	

    public void setCanModify(boolean bMod)
    {
    	bCanModify = bMod;
    }
    
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		    View row = convertView;
		    if(row == null)
		    {
		        row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.address_selector_row, null);
		    }
		    
		    TextView eml = (TextView)row.findViewById(R.id.ContactEmail);;
			eml.setText(getItem(position).Email);
			TextView nm = (TextView)row.findViewById(R.id.ContactName);;
			nm.setText(getItem(position).Name);

			ImageButton btn = (ImageButton)row.findViewById(R.id.BtnDeleteAddress);
			// The tag carries the row's Addressee, so a click removes the correct entry even when
			// the row view was recycled for another position.
			btn.setTag(getItem(position));
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(v.getTag() != null)
					{
						
						AddresseeList.this.remove((Addressee)v.getTag());
					}
				}
			});
			
			// The button is only ever hidden here, never made visible.
			if(!bCanModify)
				btn.setVisibility(View.GONE);
		    
		return row;
	}
	

}
