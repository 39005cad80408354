/*
 * Adapts Contact objects into contactrow views, showing each contact's FullName, Title, Email1 and
 * WPhone in four text fields.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;

import java.util.List;

public class GALContactList extends ArrayAdapter<Contact> {

    public GALContactList(Context context, int parentViewID, int textViewResourceId, List<Contact> objects) {
        super(context, parentViewID,textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A row is inflated only when none is recycled; every field is set below, so no value from
        // an earlier contact stays visible.
        if (row == null) {
            row = StoopidHelpers.inflateWithCatch(getContext(),R.layout.contactrow, null);
            
        }

        TextView txt = (TextView) row.findViewById(R.id.fullName);
        // Each field fetches the item again through getItem(position); all four reads return the
        // same Contact.
        txt.setText(((Contact)getItem(position)).FullName);

        txt = (TextView) row.findViewById(R.id.Company);
        txt.setText(((Contact)getItem(position)).Title);

        txt = (TextView) row.findViewById(R.id.emailAddress);
        txt.setText(((Contact)getItem(position)).Email1);

        txt = (TextView) row.findViewById(R.id.PhoneNo);
        txt.setText(((Contact)getItem(position)).WPhone);
        
        return row;
    }

}
