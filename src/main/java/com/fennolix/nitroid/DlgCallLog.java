/*
 * Dialog that lists recent phone calls and recent SMS addresses together, newest first, so the
 * user can pick a number. Each onStart reloads the list: it reads the call log, merges in SMS
 * addresses by date, then binds the result to the list view. A tapped row sets SelectedNumber and
 * SelectedName before dismissing, while a tap on the background sets Cancelled instead, and
 * callers read these public fields after the dialog closes.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogItem;
import com.fennolix.nitroid.helpers.CallLogList;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class DlgCallLog extends Dialog
{

    public boolean Cancelled = false;
    
    Cursor mCursor = null;
    public String SelectedNumber = null;
    public String SelectedName = null;
	private TextView mTitleTextView = null;
	public boolean bItemSelected = false;

	public DlgCallLog(Context context)
	{
		// Uses the call-log import string as the default title.
		this(context, context.getString(R.string.call_log_import));
	}

	public DlgCallLog(Context context, String Title)
	{
		// Translucent theme without a title bar; the layout supplies its own title view.
		super(context,android.R.style.Theme_Translucent_NoTitleBar);

		StoopidHelpers.setContentViewWithCatch(this,R.layout.pop_calllog);
        setCancelable(true);
        
        View view = findViewById(R.id.dialogBackground);
        // The background view is optional in the layout; when it is present, tapping it counts as
        // a cancel rather than a selection.
        if(view != null)
        {
        	view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Cancelled = true;
			        dismiss();
				}
			});
        }
        
        mTitleTextView = (TextView) findViewById(R.id.titleTV);
        // A do-nothing handler makes the title clickable, so a tap on it is consumed there and has
        // no effect.
        mTitleTextView.setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View arg0)
        	{
        		
        	}
        });
        mTitleTextView.setText(Title);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        // Loading here rebuilds the list each time the dialog is shown.
        fillUpCallLog();
	}
	
    @Override
    protected void onStop()
    {
        // The field is still set only when a load threw before its own close, because
        // fillUpCallLog clears it after each read that completes.
        if (mCursor != null)
        {
            try
            {
                mCursor.close();
                mCursor.deactivate();
                mCursor = null;
            }
            catch (Exception ee)
            {
            }
        }
    }

    
    private void fillUpCallLog()
    {
        ArrayList<CallLogItem> callList = new ArrayList<CallLogItem>();
        try
        {
	    	// DEFAULT_SORT_ORDER sorts by date descending, and appending LIMIT 100 to the sort
	    	// order asks the provider for at most 100 rows.
	    	mCursor = this.getContext().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
	            null, null, null, android.provider.CallLog.Calls.DEFAULT_SORT_ORDER+" LIMIT 100");
	    	
	    	// Column indexes are looked up once. A missing column gives -1 and makes the first
	    	// read throw, which the catch logs while keeping whatever was already collected.
	    	int numberColumn = mCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
	        int nameColumn = mCursor.getColumnIndex(android.provider.CallLog.Calls.CACHED_NAME);
	        int dateColumn = mCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
	        int typeColumn = mCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
	        
	        if (mCursor.moveToFirst())
	        {
	            int i = 0;
	            do
	            {
		            String callerName = mCursor.getString(nameColumn);
		            String callerPhoneNumber = mCursor.getString(numberColumn);
		            long millis = mCursor.getLong(dateColumn);
		            Date callDate = new Date(millis);
		            int callType = mCursor.getInt(typeColumn);
		            callList.add(new CallLogItem(callerName, callerPhoneNumber, callDate, callType));
		        
	            } while (mCursor.moveToNext() && i++ < 200);
	        }
	        
            mCursor.close();
            mCursor = null;
        }
        catch (Exception e)
        {
        	CallLogger.Log("Exception importing Call logs :"+e.getMessage());
        }
        
        // Also add SMS addresses to the call list
        try
        {
	    	// SMS rows are also read newest first, so the first row seen for an address carries
	    	// its latest date.
	    	mCursor = this.getContext().getContentResolver().query(Constants.SMS_CONTENT_URI,
	            null, null, null, "date DESC LIMIT 100");

	    	Hashtable<String,String> seenNums = new Hashtable<String,String>();
	    	
	        if (mCursor.moveToFirst())
	        {
	            int i = 0;
	            do
	            {
	            	String callerPhoneNumber = mCursor.getString(mCursor.getColumnIndex("address"));
		            long millis = mCursor.getLong(mCursor.getColumnIndex("date"));
		            Date callDate = new Date(millis);
		            
		            // Format the number so duplicate addresses match
		            callerPhoneNumber = PhoneNumberUtils.formatNumber(callerPhoneNumber);
		            // Each formatted address is added only once, and later, older messages from
		            // the same address are skipped.
		            if (!seenNums.containsKey(callerPhoneNumber))
		            {
			            seenNums.put(callerPhoneNumber, callerPhoneNumber);
			            // Every entry from this query gets an empty name and type code 4, and
			            // insertToCallList places each one by date instead of appending it.
			            this.insertToCallList(callList,new CallLogItem("",callerPhoneNumber, callDate, 4));
		            }
	            } while (mCursor.moveToNext() && i++ < 100);
	        }
	        
            mCursor.close();
            mCursor = null;
        }
        catch (Exception e)
        {
        	CallLogger.Log("Exception importing SMS address :"+e.getMessage());
        }


        ListView lv = (ListView)findViewById(R.id.lstCallLog);
        // The adapter receives the merged list, already ordered newest first.
        CallLogList cll = new CallLogList(this.getContext(),0,0, callList);
        lv.setAdapter(cll);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
			{
				try
				{
					// The clicked item's number and name are copied to public fields before
					// dismissing so the caller can read them; Cancelled stays false on this path.
					CallLogItem cli = (CallLogItem)arg0.getItemAtPosition(pos);
					SelectedNumber = cli.Number;
					SelectedName = cli.DisplayName;
					dismiss();
				}
				catch(Exception yyy)
				{
				}
			}
		});
  
	
    }

    /**
     * Keeps the list newest first by putting the item before the first entry with an older date
     * and after any entry with the same date. For dates 10, 8, 5 and a new item dated 7, offs
     * reaches 2 and the list becomes 10, 8, 7, 5. An item older than every entry is appended at
     * the end.
     */
    private void insertToCallList(ArrayList<CallLogItem> callList, CallLogItem callLogItem)
    {
        int offs = 0;
        for (CallLogItem cli : callList)
        {
        	if (cli.CallDate.getTime() < callLogItem.CallDate.getTime())
        	{
        		callList.add(offs, callLogItem);
        		return;
        	}
        	offs++;
        }
        callList.add(callLogItem);
        
    }

}
