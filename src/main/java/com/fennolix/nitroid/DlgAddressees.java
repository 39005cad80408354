/*
 * Dialog that lists the sender and recipients of a message under From, To, CC and BCC headers,
 * with one button per address that opens the matching saved contact or starts creating one.
 * populateAttendees drives everything: it parses the four address strings, looks each email up in
 * the local contact database, then rebuilds the list. The lookup has to come before the rows are
 * built, because each row's icon and click action depend on whether a contact was found. Only the
 * close button is wired at construction, and it cancels the dialog.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class DlgAddressees extends Dialog {

	public static enum Operation
	  {
	  none,create,launch
	  };
	  
	  protected Operation mOperation = Operation.none;
	  protected String mContactEmail = null;
	  public boolean Cancelled = false;
	  
	public DlgAddressees(Context context)
	{
		super(context);
        // Window features must be requested before the content view is set, so this has to stay
        // ahead of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		StoopidHelpers.setContentViewWithCatch(this,R.layout.pop_addressees);

       

        setCancelable(true);
        setButtonHandlers();
        
	}
	
	private void setButtonHandlers()
	{
	        Button btn = (Button)findViewById(R.id.btnClose);
	        btn.setOnClickListener(new View.OnClickListener()
	        {
				
				@Override
				public void onClick(View v)
				{
					cancel();			
				}
			});
	}





	public String mStrToContacts = null;
	public String mStrFromContacts = null;
	public String mStrCCContacts = null;
	public String mStrBCCContacts = null;
	ArrayList<Addressee> mToContacts = null;
	ArrayList<Addressee> mFromContacts = null;
	ArrayList<Addressee> mCCContacts = null;
	ArrayList<Addressee> mBCCContacts = null;
	/**
	 * Can be called again on the same dialog, because the list container is cleared before new
	 * rows are added and earlier rows do not pile up. Groups always appear in the order From, To,
	 * CC, BCC.
	 */
	public void populateAttendees(String sFrom,String sTo, String sCC, String sBCC) 
	{
		LinearLayout attlist = (LinearLayout) findViewById(R.id.layAttendeeList);
		
		mStrFromContacts = sFrom;
		mStrToContacts = sTo;
		mStrCCContacts = sCC;
		mStrBCCContacts = sBCC;
		
		mFromContacts = Addressee.ParseAddresses(mStrFromContacts);
		mToContacts = Addressee.ParseAddresses(mStrToContacts);
		mCCContacts = Addressee.ParseAddresses(mStrCCContacts);
		mBCCContacts = Addressee.ParseAddresses(mStrBCCContacts);
		
		loadContacts(mFromContacts);
		loadContacts(mToContacts);
		loadContacts(mCCContacts);
		loadContacts(mBCCContacts);
		
		
		attlist.removeAllViews();
		addContactItems(mFromContacts,"From");
		addContactItems(mToContacts,"To");
		addContactItems(mCCContacts,"CC");
		addContactItems(mBCCContacts,"BCC");
	}	
	

	private void addContactItems(ArrayList<Addressee> atts, String title) 
	{
		final Context ctx = getContext();
		// A group with no addresses gets neither a header nor any rows.
		if (atts == null  || atts.size() == 0) return;
		
        LinearLayout attlist = (LinearLayout) findViewById(R.id.layAttendeeList);
		
		View hdr = StoopidHelpers.inflateWithCatch(this.getContext(),R.layout.attendee_separator_row, null);
		TextView tv = (TextView) hdr.findViewById(R.id.txtHeader);
		tv.setText(title);
		attlist.addView(hdr);
		
		for(int i=0;i<atts.size();i++)
		{
			Addressee ad = atts.get(i);
			
			View row = StoopidHelpers.inflateWithCatch(this.getContext(),R.layout.attendee_selector_row, null);
			
			TextView  tv1 = (TextView) row.findViewById(R.id.ContactName);
			tv1.setText(ad.Name);
			TextView  tv2 = (TextView) row.findViewById(R.id.ContactEmail);
			tv2.setText(ad.Email);
			
			attlist.addView(row);
			ImageButton iv = (ImageButton) row.findViewById(R.id.BtnAddOrView);
			// The row's Addressee travels on the button's tag, so each click handler reads the
			// entry for the row that was tapped.
			iv.setTag(ad);
			// When a contact was found the button opens it; otherwise it opens the contact editor
			// prefilled with this address's email and name.
			if(ad.tdContact != null)
			{
			  setBitmap(iv,R.drawable.open_contact);
			  iv.setOnClickListener(new View.OnClickListener()
		      {			
						@Override
						public void onClick(View v)
						{
							try
							{
								Addressee ad = (Addressee)v.getTag();
								  Intent intent = new Intent(ctx,ShowContact.class);
								  intent.setAction("windroid.SHOW_CONTACT");
								  // The id is widened to long before it is put in the intent, so
								  // it is stored as a long extra.
								  intent.putExtra("windroid.extra.ITEM_ID",(long)ad.tdContact._id);
								  ctx.startActivity(intent);
							}
							catch (Exception e)
							{
							}
						}
					});
			}
			else
			{
				setBitmap(iv,R.drawable.ic_action_addcontact);
				iv.setOnClickListener(new View.OnClickListener()
			      {			
							@Override
							public void onClick(View v)
							{
								try
								{
									Addressee ad = (Addressee)v.getTag();
									Intent intent = new Intent(ctx,EditContact.class);
									intent.setAction("windroid.EDIT_CONTACT");
	                                intent.putExtra("windroid.extra.CONTACT_EMAIL", ad.Email);
	                                intent.putExtra("windroid.extra.CONTACT_NAME", ad.Name);
	                                ctx.startActivity(intent);
								}
								catch (Exception e)
								{
								}
							}
						});
			}
		}
	}
	private void setBitmap(ImageButton iv, int nDraw) 
	{
		try
		{
			// A failed decode is ignored and leaves the button with whatever image the layout gave
			// it.
			Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), nDraw);
			iv.setImageBitmap(bm);
		}
		catch(Exception ee)
		{			
		}
	}

	private void loadContacts(ArrayList<Addressee> atts) 
	{
		if (atts == null) return;

		// One database handle serves every lookup in the group.
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, true);
		for(int i =0; i< atts.size();i++)
		{
			Addressee ad = atts.get(i);
			
			// Entries without an email are skipped, so their tdContact is left as ParseAddresses
			// produced it.
			if(StoopidHelpers.isNullOrEmpty(ad.Email)) continue;
			Contact ct = Contact.getContactForEmail(db, ad.Email);
			// Whatever the lookup returns is stored, including null, which addContactItems treats
			// as no saved contact.
			ad.tdContact = ct;
		}
	}
	
	

}
