/*
 * Binds a list of ContactInfoBlock items to rows of a contact card. Items with card type 0 become
 * separator rows that show only their subject. Every other item becomes a detail row with an icon,
 * subject text, data text and action buttons. getView chooses the layout, fills the text and shows
 * the buttons that suit the item kind: phone and fax, email, or address. It stores the item's data
 * in each visible button's tag. The setup methods attach click listeners that read that tag back
 * and start a call, SMS, mail or map activity through the activity passed to the constructor.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class ContactInfoCardAdapter extends ArrayAdapter<ContactInfoBlock> {

	/**
	 * Activity used by every button listener to start its intent; it is set once, in the
	 * constructor.
	 */
	Activity parentActivity = null; 
	public ContactInfoCardAdapter(Activity parentAct, int tvresource,
			 ArrayList<ContactInfoBlock> items) {
		super(parentAct, tvresource, items);
		parentActivity = parentAct;
	}
	
	
	/**
	 * A new row is inflated for each call and convertView is not reused, so each row's buttons,
	 * tags and listeners are set from scratch for the item at this position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		ContactInfoBlock item = getItem(position);
		
		
		try
		{
		// Card type 0 selects the separator layout; any other value selects the detail layout with
		// icon and buttons.
		if (item.mCardType == 0)
			v = StoopidHelpers.inflateWithCatch (
								this.getContext(), R.layout.ccardblocksep, null);
   		else
					
				v = StoopidHelpers.inflateWithCatch (
					this.getContext(), R.layout.ccardblock2, null);
   		}
		catch(Exception ex)
		{
			//Do nothing, we could get null exceptions.
		}
			
		// The same type test as above decides which view ids exist in v, so the two checks must
		// agree.
		if (item.mCardType == 0)
		{
			TextView tv = (TextView)v.findViewById(R.id.txtSeparatorType);
			tv.setText(item.mCardSubject); 
		}
		else
		{
			ImageView imgIcon =
		     (ImageView)v.findViewById(R.id.imgIcon);
			
			imgIcon.setImageResource(item.getImageResource());

			
			TextView tvSubject = (TextView)v.findViewById(R.id.txtInfoType);
			tvSubject.setText(item.mCardSubject);
			TextView tv = (TextView)v.findViewById(R.id.txtInfoSubType);
			tv.setText(item.mCardData);
			
			
			ImageButton btnCall = (ImageButton)v.findViewById(R.id.btnCall);
			ImageButton btnSMS = (ImageButton)v.findViewById(R.id.btnSMS);
			ImageButton btnMap = (ImageButton)v.findViewById(R.id.btnShowMap);
			ImageButton btnEmail = (ImageButton)v.findViewById(R.id.btnSendMail);
						
			// The branches are tested in order and the first match wins. Each one tags its visible
			// buttons with mCardData, so the shared listeners need no reference to the item
			// itself.
			if (item.isPhoneType())
		   	{
				btnEmail.setVisibility(View.GONE);
				btnMap.setVisibility(View.GONE);
				btnCall.setVisibility(View.VISIBLE);
				btnSMS.setVisibility(View.VISIBLE);
				btnCall.setTag(item.mCardData);
				this.setupPhoneCallListener(btnCall);
				btnSMS.setTag(item.mCardData);
				this.setupSMSCallListener(btnSMS);
			}
			else if (item.isFaxType())
		   	{
				btnEmail.setVisibility(View.GONE);
				btnMap.setVisibility(View.GONE);
				btnCall.setVisibility(View.VISIBLE);
				btnSMS.setVisibility(View.VISIBLE);
				btnCall.setTag(item.mCardData);
				this.setupPhoneCallListener(btnCall);
				btnSMS.setTag(item.mCardData);
				
				this.setupSMSCallListener(btnSMS);
			}
			else if (item.isEmailType())
			{
		 
				btnEmail.setVisibility(View.VISIBLE);
				btnMap.setVisibility(View.GONE);
				btnCall.setVisibility(View.GONE);
				btnSMS.setVisibility(View.GONE);
				btnEmail.setTag(item.mCardData);
				this.setupEMailListener(btnEmail);
			}
			else if (item.isAddressType())
			  	{
				btnEmail.setVisibility(View.GONE);
				btnMap.setVisibility(View.VISIBLE);
				btnCall.setVisibility(View.GONE);
				btnSMS.setVisibility(View.GONE);
				btnMap.setTag(item.mCardData);
				this.setupMapListener(btnMap);
			}
		 
			else 
			{
				// An item of no known kind hides the subject, the icon and all four buttons,
				// leaving only the data text.
				tvSubject.setVisibility(View.GONE);
				imgIcon.setVisibility(View.GONE);
				btnEmail.setVisibility(View.GONE);
				btnMap.setVisibility(View.GONE);
				btnCall.setVisibility(View.GONE);
				btnSMS.setVisibility(View.GONE);	
			}


			// This runs after the kind branches, so it overrides them. A phone item on a device
			// without a phone ends up with no buttons at all.
			if (!StoopidHelpers.hasPhone()) {
				btnCall.setVisibility(View.GONE);
				btnSMS.setVisibility(View.GONE);
			}
			
			// This also runs after the branches, so an address item on such a device shows no
			// button.
			if (StoopidHelpers.isKindle())
				btnMap.setVisibility(View.GONE);
				
			
		}
				
		return v;
	}
	
	/**
	 * On tap the number is read from the button tag and may be normalized, depending on an account
	 * setting. The call is then started with ACTION_CALL. A null number returns quietly, and any
	 * exception from building or starting the intent is swallowed.
	 */
	private void setupPhoneCallListener(ImageButton btn)
	{
		final Activity parent = parentActivity;
		
		// Create an anonymous implementation of OnClickListener
	    View.OnClickListener ocl
	            = new View.OnClickListener() {
	                          
	        public void onClick(View v) {
	        	String PhoneNo = (String) v.getTag(); 

	        	// The account settings are looked up again on every tap, so a change to the
	        	// normalize option takes effect without rebuilding the row.
	        	AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
	        	if (ap.getNormalizePhoneNumbers())
	        		PhoneNo = StoopidHelpers.normalizePhoneNumber(PhoneNo);
	        	if (PhoneNo == null)
	        		return;
	        	
	        	
	        	try {
	        		Uri u2 = Uri.fromParts("tel", PhoneNo.toLowerCase(), null);
	        		Intent i = new Intent(Intent.ACTION_CALL, u2);
	        		parent.startActivity(i);
	        	} catch (Exception ex)
	        	{}
	        }};

	     //execute the following when the button is tapped        
	     btn.setOnClickListener(ocl);
		
	}
	
	/**
	 * Under a lite license it returns before any listener is set. The email button was already
	 * made visible in getView, so it shows but does nothing when tapped.
	 */
	private void setupEMailListener(ImageButton btn)
	{

		final Activity parent = parentActivity;
		
		if (LicenseHelpers.IsLite())
		{
		    return;
		}
		// Create an anonymous implementation of OnClickListener
	    View.OnClickListener ocl
	            = new View.OnClickListener() {
	                          
	        public void onClick(View v) {
	        	String Email = (String) v.getTag(); 
	        	if (Email == null)
	        		return;
	        	
	        	// A custom action string carries the address in an extra rather than in a mailto
	        	// URI.
	        	Intent i = new Intent("windroid.SEND_MAIL");
	        	i.putExtra("windroid.extra.TO_ADDRESS",Email);
	        	parent.startActivity(i);
	        }};

	     //execute the following when the button is tapped        
	     btn.setOnClickListener(ocl);
	}	

	/**
	 * As with email, under a lite license no listener is attached. Otherwise the tagged number and
	 * the activity are handed to StoopidHelpers.smsNumber.
	 */
	private void setupSMSCallListener(ImageButton btn)
	{

		final Activity parent = parentActivity;
		
		if (LicenseHelpers.IsLite())
		{
		    return;
		}
		// Create an anonymous implementation of OnClickListener
	    View.OnClickListener ocl
	            = new View.OnClickListener() {
	                          
	        public void onClick(View v) {
	        	String phone = (String) v.getTag(); 
	            StoopidHelpers.smsNumber(phone, parent);
	        }};

	     //execute the following when the button is tapped        
	     btn.setOnClickListener(ocl);
	}	
	
	
	/**
	 * On tap the tagged address is turned into a geo URI by getGeoURI and opened with ACTION_VIEW.
	 * A null tag returns early, and a failure to start the activity is ignored.
	 */
	private void setupMapListener(ImageButton btn)
	{
		final Activity parent = parentActivity;
		
		// Create an anonymous implementation of OnClickListener
	    View.OnClickListener ocl
	            = new View.OnClickListener() {
	                          
	        public void onClick(View v) {
	        	String Address = (String) v.getTag(); 
	        	if (Address == null)
	        		return;
	        	
	        	try {
	        	 Intent i = new Intent(Intent.ACTION_VIEW, getGeoURI(Address));
	        	 parent.startActivity(i);
	        	} catch (Exception ex) {}
		        }

		private Uri getGeoURI(String address)
		{
			// Each whitespace character becomes one '+', and the result is percent-encoded for the
			// query (a '+' stays as it is). For example "1 Main St #4" gives "geo:0,0?q=1+Main+St+%234".
			String s = "";
			int l = address.length();
			for (int i=0; i<l; i++)
			{
				char ch = address.charAt(i);
				if (Character.isWhitespace(ch))
					s += "+";
				else
					s += ch;
			}
			  
			return Uri.parse("geo:0,0?q=" + Uri.encode(s, "+"));
		}
	 };

	 //execute the following when the button is tapped        
	 btn.setOnClickListener(ocl);
	}

}
