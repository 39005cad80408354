/*
 * Adapts a list of Rule objects into selector rows that show each rule's name and description,
 * plus a type icon when the rule has one. getView reuses the row it is given or inflates the rule
 * row layout.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Rule;
import com.fennolix.honey.nitroid.R;

import java.util.ArrayList;

public class RuleList extends ArrayAdapter<Rule>
{
	public RuleList(Context par, int parentViewID, int textViewResourceId, ArrayList<Rule> rules) 
	{
		super(par, parentViewID, textViewResourceId,rules);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
    {
		Rule ai = getItem(position);
		View row = convertView;
   	 	if(row == null)
   	 		row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.rule_selector_row, null);
   	 	
       	TextView eml = (TextView)row.findViewById(R.id.RuleName);
       	eml.setText(ai.RuleName);

        TextView nm = (TextView)row.findViewById(R.id.RuleDesc);
        // Concatenating with an empty string turns the description into a String before it is
        // shown.
        nm.setText(""+ai.getDescription());

        ImageView img = (ImageView)row.findViewById(R.id.imgRuleType);
        try
        {
            // -1 marks a rule without an icon, and the image is then left unchanged. Any exception
            // from the icon lookup is ignored so the row still renders.
            if (ai.getRuleIconResource() != -1)
                img.setImageResource(ai.getRuleIconResource());
        }
        catch(Exception e){}

		return row;
	}
}
