/*
 * Adapts a list of MailMessage objects into list rows that show each message's subject and a
 * status line. getView reuses the row it is given when there is one, otherwise inflates the queue
 * row layout. It then fills in the subject and picks the status text from the message's numeric
 * Status.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.honey.nitroid.R;

import java.util.List;

public class QueuedMessagesList extends ArrayAdapter<MailMessage>
{
    public QueuedMessagesList(Context context, int parentViewID, int textViewResourceId, List<MailMessage> objects)
    {
        super(context, parentViewID, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        // A recycled row still holds the text of its previous item, so each field set below
        // overwrites it. A new row is inflated without a parent.
        if (row == null)
            row = StoopidHelpers.inflateWithCatch(getContext(),R.layout.queuerow, null);

        MailMessage msg = getItem(position);

        TextView txt = (TextView)row.findViewById(R.id.subject);
        txt.setText(msg.Subject);

        TextView txt1 = (TextView)row.findViewById(R.id.errorMsg);
        // Built for every row but appended only in the status 2 case; for example, RetryCount 3
        // gives " (Retries :3)".
        String retrycount = " (Retries :"+msg.RetryCount+")";
        // Status values outside 2 to 7 leave the status text as it already is.
        switch (msg.Status)
        {
            case 2:
                txt1.setText(getContext().getString(R.string.queued_not_sent_yet)+retrycount);
                break; // sending in background, just queued...
            case 4:
                txt1.setText(getContext().getString(R.string.retry_)+msg.ErrorMessage);
                break;
            case 5:
                txt1.setText(getContext().getString(R.string.error_)+msg.ErrorMessage);
                break;
            case 3:
                txt1.setText(R.string.sent);
                break; // sent
            case 6:
                txt1.setText(R.string.saved_as_draft);
                break;
            case 7:
                txt1.setText(R.string.auto_saved_click_to_recover);
                break;
        }
        return row;
    }
}
