/*
 * Array adapter that draws one row per category: the category name, its gradient as the
 * background, and a checked or unchecked image when the list is built as choosable.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.honey.nitroid.R;

import java.util.ArrayList;

public class  CategoryList extends ArrayAdapter<CategoryInfo>{

	
    /**
     * Set only by the second constructor; while false the check image is hidden.
     */
    boolean bChoices = false;
    
    public CategoryList(Context par, int parentViewID, int textViewResourceId, ArrayList<CategoryInfo> catItems) {
		super(par, parentViewID, textViewResourceId, catItems);
	}

    public CategoryList(Context par, int parentViewID, int textViewResourceId, ArrayList<CategoryInfo> catItems, boolean bChoosable) {
 		super(par, parentViewID, textViewResourceId, catItems);
 		bChoices = bChoosable;
 	}

    /**
     * Reuses convertView when one is given. Otherwise it inflates category_info_row, so every row
     * it handles must come from that layout.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = getItem(position);
		View row = convertView;
		if (row == null) {
			row = StoopidHelpers.inflateWithCatch(getContext(),R.layout.category_info_row, parent, false);
		}
		CategoryInfo cat;
		
		cat = (CategoryInfo)obj;
		
		ImageView chkSel = (ImageView)row.findViewById(R.id.imgcatChecked);
		chkSel.setVisibility(bChoices ? View.VISIBLE : View.GONE);

		if (bChoices) {				
			// Reads bChosen on each bind, so a recycled row always shows the check state of its
			// current item.
			chkSel.setImageResource(cat.bChosen ? R.drawable.btn_checked : R.drawable.btn_unchecked);
		} 			
		
		LinearLayout layCat = (LinearLayout)row.findViewById(R.id.layCatTab);
		Drawable iCatdrw = cat.getGradient();
		if (iCatdrw != null)
			layCat.setBackgroundDrawable(iCatdrw);
		else {
			// A transparent background keeps a recycled row from keeping the previous category's
			// gradient.
			layCat.setBackgroundColor(Color.argb(0, 0, 0, 0));
		}
		TextView tv = (TextView)row.findViewById(R.id.txtCatName);
		tv.setText(cat.CatName);
		
		return row;
		
	}


    
}
