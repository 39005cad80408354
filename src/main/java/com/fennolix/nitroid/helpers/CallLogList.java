/*
 * Adapts a list of CallLogItem entries to rows showing name, number, time and a call-type icon,
 * reusing inflated rows through a ViewHolder kept in each row's tag.
 */
package com.fennolix.nitroid.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.ViewEmail;

import java.util.List;

public class CallLogList extends ArrayAdapter<CallLogItem> 
{
	public CallLogList(Context context, int parentViewID, int textViewResourceId, List<CallLogItem> objects) 
	{
		super(context,parentViewID, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CallLogItem cli = getItem(position);
		View row = convertView;
		
		// Only new rows look up their child views; recycled rows reuse the holder from their tag,
		// so every row must come from call_log_row.
		if(row == null)
		{
			//In case we do not have a row to reuse, load up a new view.
			row = StoopidHelpers.inflateWithCatch(getContext(), R.layout.call_log_row, null);
			
			ViewHolder holder = new ViewHolder();

			holder.mDisplayName = (TextView)row.findViewById(R.id.CallerName);
			holder.mDisplayNumber = (TextView)row.findViewById(R.id.CallerNumber);
			holder.mDateTime = (TextView)row.findViewById(R.id.CallDate);
			holder.mCallLogType = (ImageView)row.findViewById(R.id.imgCallType);
			
			//Cache the view composition
			row.setTag(holder);
		}
		
		ViewHolder holder = (ViewHolder)row.getTag();
		
		// A blank or missing name puts the number in the name slot and clears the number slot,
		// which a recycled row would otherwise keep.
		if (cli.DisplayName == null || cli.DisplayName.trim().length() <= 0)
		{
			holder.mDisplayName.setText(cli.Number);
			holder.mDisplayNumber.setText("");
		}
		else
		{
			holder.mDisplayNumber.setText(cli.Number);
			holder.mDisplayName.setText(cli.DisplayName);
		}
		
		
		// Uses ViewEmail's date formatting rather than CallLogItem.getDateFormatted.
		holder.mDateTime.setText(cli.CallDate != null ? ViewEmail.getDateString(cli.CallDate.getTime()) : "");
		
		ImageView img = holder.mCallLogType;
		
		// Types outside these four set no image, so a reused row keeps its previous icon.
		switch (cli.CallType)
		{
		case android.provider.CallLog.Calls.INCOMING_TYPE:
			img.setImageResource(R.drawable.call_incoming);
			break;
		case android.provider.CallLog.Calls.OUTGOING_TYPE:
			img.setImageResource(R.drawable.call_outgoing);
			break;
		case android.provider.CallLog.Calls.MISSED_TYPE:
			img.setImageResource(R.drawable.call_missed);
			break;
		case CallLogItem.TYPE_SMS:
			img.setImageResource(R.drawable.speak);
			break;
		}
		
		return row;
	}
	
	class ViewHolder
	{
		TextView mDisplayName;
		TextView mDisplayNumber;
		TextView mDateTime;
		ImageView mCallLogType;
	}
}
