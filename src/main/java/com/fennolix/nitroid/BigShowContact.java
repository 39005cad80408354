package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.BaseContentFile;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.vCardData;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

/// <summary>
/// The activity to view a single contact exposed to the user
/// </summary>
public class BigShowContact extends BaseActivity 
{
	// the global adapter
	protected SimpleCursorAdapter mAdapter = null;

	/// <summary>
	/// the contact to show
	/// </summary>
	protected Contact mContact = null;
	
	/// <summary>
	/// is the contact from the GAL
	/// </summary>
	protected boolean bIsFromGal = false;
	
	/// <summary>
	/// get the contact
	/// </summary>
	/// <returns>the contact</returns>
	public Contact getContact()
	{
		return mContact;
	}
	
	/// <summary>
	/// the SMS phone for the dialog
	/// </summary>
	protected String mSMSPhone = null;
	
	/// <summary>
	/// add the header block if it has not been added yet
	/// </summary>
	/// <param name="col">the collection of blocks</param>
	/// <param name="blockExists">has the header block been added</param>
	/// <param name="headerText">the text of the header block to add</param>
	/// <returns>return if the block exists, always true</returns>
	private boolean addBlockIfNotAdded(ArrayList<ContactInfoBlock> col, boolean blockExists, String headerText)
	{
		if (blockExists == false)
			col.add(new ContactInfoBlock(0, headerText));
		
		// Always returns true, so a caller that stores the result back in its flag adds the header
		// once, before the first entry of the group, and never again.
		return true;
	}
	
	/// <summary>
	/// refresh the contact information, and pass it to the array adapter
	/// </summary>
	private void refreshContact()
	{
		TextView cmpName = (TextView)findViewById(R.id.fullName);
		cmpName.setText(mContact.FullName);
		TextView tvTmp = (TextView)findViewById(R.id.CompanyTitle);
		
		// Joins title and organization with a comma. For example, Title "Lead" and Organization
		// "Sales" give "Lead, Sales"; an empty organization leaves only the title.
		String compTitle = "";
		if (mContact.Title != null)
			compTitle = mContact.Title;
		
		if (mContact.Organization != null && mContact.Organization.length() > 0)
		{
			if (compTitle.length() > 0)
			{
				compTitle += ", ";
			}
			
			compTitle += mContact.Organization;
		}
		
		// Hidden when there is neither a title nor an organization; shown again for the next contact that has one.
		tvTmp.setVisibility(View.VISIBLE);
		if (StoopidHelpers.isNullOrEmpty(compTitle) == true)
			tvTmp.setVisibility(View.GONE);
		else
			tvTmp.setText(compTitle);
		
		tvTmp = (TextView)findViewById(R.id.txtCatBlock);
		compTitle = CategoryManager.getCategoryString(mContact.CatIDs);
		if (StoopidHelpers.isNullOrEmpty(compTitle) == false)
		{
			tvTmp.setVisibility(View.VISIBLE);
			tvTmp.setText(compTitle);
		}
		else
			tvTmp.setVisibility(View.GONE);
		
		// On a big screen the photo is not loaded here; setBigParent loads it using the parent
		// activity.
		if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false) == false)
			ShowContact.updateContactPhoto(this, (ImageView)findViewById(R.id.imgPhoto), mContact);
		
		updateContactCards();
	}
	
	/**
	 * update the contact cards that are shown
	 */
	private void updateContactCards()
	{
		// create the card collection that will be added into the grid
		ArrayList<ContactInfoBlock> infoCol = new ArrayList<ContactInfoBlock>();
		// Each flag records whether its group header is already in the list. Headers follow the
		// fixed group order phone, IM, email, address, and the order inside a group is the order
		// of the checks below.
		boolean phoneHeaderBlock = false;
		boolean emailHeaderBlock = false;
		boolean imHeaderBlock = false;
		boolean addressHeaderBlock = false;
		
		// load all the other stuff
		if (StoopidHelpers.isNullOrEmpty(mContact.WPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(3, mContact.WPhone, getString(R.string.work)));
		}
		
		if (StoopidHelpers.isNullOrEmpty(mContact.WPhone2) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(3, mContact.WPhone2, getString(R.string.work_2)));
		}
		
		if (StoopidHelpers.isNullOrEmpty(mContact.MPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(4, mContact.MPhone, getString(R.string.mobile)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.HPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(2, mContact.HPhone, getString(R.string.home_phone)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.HPhone2) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(2, mContact.HPhone2, getString(R.string.home_phone_2)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.CarPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(6, mContact.CarPhone, getString(R.string.car_phone)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.RadioPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(7, mContact.RadioPhone, getString(R.string.radio_phone)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.Pager) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(5, mContact.Pager, getString(R.string.pager)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.WFax) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(19, mContact.WFax, getString(R.string.work_fax)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.CompanyMainPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(3, mContact.CompanyMainPhone, getString(R.string.main_phone)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.HFax) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(20, mContact.HFax, getString(R.string.home_fax)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.OFax) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(21, mContact.OFax, getString(R.string.other_fax)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.AssistPhone) == false)
		{
			phoneHeaderBlock = addBlockIfNotAdded(infoCol, phoneHeaderBlock, getString(R.string.phone));
			infoCol.add(new ContactInfoBlock(8, mContact.AssistPhone, getString(R.string.assistant_phone)));
		}
		
		// the IM addresses
		if (StoopidHelpers.isNullOrEmpty(mContact.IM1) == false)
		{
			imHeaderBlock = addBlockIfNotAdded(infoCol, imHeaderBlock, getString(R.string.im));
			infoCol.add(new ContactInfoBlock(13, mContact.IM1, "IM 1"));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.IM2) == false)
		{
			imHeaderBlock = addBlockIfNotAdded(infoCol, imHeaderBlock, getString(R.string.im));
			infoCol.add(new ContactInfoBlock(14, mContact.IM2, "IM 2"));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.IM3) == false)
		{
			imHeaderBlock = addBlockIfNotAdded(infoCol, imHeaderBlock, getString(R.string.im));
			infoCol.add(new ContactInfoBlock(15, mContact.IM3, "IM 3"));
		}


		// the email addresses
		if (StoopidHelpers.isNullOrEmpty(mContact.Email1) == false)
		{
			emailHeaderBlock = addBlockIfNotAdded(infoCol, emailHeaderBlock, getString(R.string.email));
			infoCol.add(new ContactInfoBlock(10, mContact.Email1, getString(R.string.email)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.Email2) == false)
		{
			emailHeaderBlock = addBlockIfNotAdded(infoCol, emailHeaderBlock, getString(R.string.email));
			infoCol.add(new ContactInfoBlock(11, mContact.Email2, getString(R.string.email_2)));
		}

		if (StoopidHelpers.isNullOrEmpty(mContact.Email3) == false)
		{
			emailHeaderBlock = addBlockIfNotAdded(infoCol, emailHeaderBlock, getString(R.string.email));
			infoCol.add(new ContactInfoBlock(12, mContact.Email3, getString(R.string.email_3)));
		}
		
		// the address blocks
		if (StoopidHelpers.isNullOrEmpty(mContact.HAddress) == false)
		{
			addressHeaderBlock = addBlockIfNotAdded(infoCol, addressHeaderBlock, getString(R.string.address));
			infoCol.add(new ContactInfoBlock(16, mContact.HAddress, getString(R.string.home_address)));
		}
		
		if (StoopidHelpers.isNullOrEmpty(mContact.WAddress) == false)
		{
			addressHeaderBlock = addBlockIfNotAdded(infoCol, addressHeaderBlock, getString(R.string.address));
			infoCol.add(new ContactInfoBlock(17, mContact.WAddress, getString(R.string.work_address)));
		}
		
		if (StoopidHelpers.isNullOrEmpty(mContact.OAddress) == false)
		{
			addressHeaderBlock = addBlockIfNotAdded(infoCol, addressHeaderBlock, getString(R.string.address));
			infoCol.add(new ContactInfoBlock(18, mContact.OAddress, getString(R.string.other_address)));
		}
				
		// the additional information blocks
		StringBuilder additionInfoBlock = new StringBuilder();
		
		// get all the additional information
		ShowContact.getAdditionalInfo(mContact, additionInfoBlock);

		// get the additional information text
		String additionalInfo = additionInfoBlock.toString();
		if (StoopidHelpers.isNullOrEmpty(additionalInfo) == false)
		{
			// Passing false always adds the header; this is safe because this section is added at
			// most once.
			addBlockIfNotAdded(infoCol, false, getString(R.string.more_information));
			infoCol.add(new ContactInfoBlock(22, additionalInfo, ""));
		}

		// see if this has a note
		String trimmedNote = mContact.Note;
		if (trimmedNote != null)
		{
			trimmedNote = trimmedNote.trim();
		}
		
		// The trimmed note is used only to skip notes that are entirely whitespace; the untrimmed
		// Note is what gets shown.
		if (StoopidHelpers.isNullOrEmpty(trimmedNote) == false)
		{
			addBlockIfNotAdded(infoCol, false, getString(R.string.notes));
			infoCol.add(new ContactInfoBlock(23, mContact.Note, ""));
		}
		
		// A new adapter is built on every refresh, so the grid always matches the current contact.
		ContactInfoCardAdapter inf = new ContactInfoCardAdapter(this, R.id.txtInfoSubType, infoCol);
		((GridView)findViewById(R.id.cntGrid)).setAdapter(inf);
	}
	
	/// <summary>
	/// sets the contact to show
	/// </summary>
	/// <param name="contact">the contact to show</param>
	public void loadContact(Contact contact)
	{
		// A null contact is ignored and the fields and buttons keep their previous state; onResume
		// relies on this after it calls finish().
		if (contact == null)
			return;

		mContact = contact;
		refreshContact();		
		
		// the contact is not from the gal
		bIsFromGal = false;
				
		ImageButton btnEdit = ((ImageButton)findViewById(R.id.BtnEditContact));
		btnEdit.setOnClickListener(new View.OnClickListener() 
		{		
			public void onClick(View arg0) 
			{
				doEdit();
			}
		});
						
		ImageButton btnAppt = ((ImageButton)findViewById(R.id.BtnAddAppt));
		// makeAppt puts the contact's email address into the attendees, so the button is hidden
		// when there is none.
		if (mContact.hasEmailAddress() == false)
		{
			btnAppt.setVisibility(View.GONE);
		}
		else
		{
			// add the appointment
			final BigShowContact ctx = this;
			btnAppt.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					BigShowContact.makeAppt((Activity)ctx, mContact);
				}
			});			
		}

		ImageButton btnEmails = ((ImageButton)findViewById(R.id.BtnFindEmails));
		ImageButton btnEvents = ((ImageButton)findViewById(R.id.BtnFindEvents));
		
		// When the policy requires device encryption, the email and event search buttons are
		// hidden and get no listeners.
		if (PolicyManager.polDeviceEncryptionRequired() == true)
		{
			btnEmails.setVisibility(View.GONE);
			btnEvents.setVisibility(View.GONE);
		}
		else	
		{
			btnEmails.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					ShowContact.findEmails((Activity)BigShowContact.this, mContact);
				}
			});
			
			// find the events
			btnEvents.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View arg0) 
				{
					ShowContact.findEvents((Activity)BigShowContact.this, mContact);
				}
			});
		}
	}
	
	/// <summary>
	/// make an appointment with the contact
	/// </summary>
	/// <param name="ctx">the calling activity</param>
	/// <param name="c">the contact to make the appointment for</param>
	public static void makeAppt(Activity ctx, Contact c)
	{
		// create the appointment that will be used
		Intent i = new Intent();
		i.putExtra("windroid.extra.ATTENDEES", StoopidHelpers.isNullOrEmpty(c.FullName) ? c.getEmailAddress() : c.FullName + "<" + c.getEmailAddress() + ">");
		i.setAction("windroid.EDIT_EVENT");
		ctx.startActivity(i);
	}
	
	/// <summary>
	/// delete a contact
	/// </summary>
	protected void delContact()
	{
		SQLiteDatabase msgDB = BaseServiceProvider.getDatabase(this, false);
		try
		{
			// get and mark the contact for removal
			Contact remContact = new Contact();
			remContact.Operation = 3;
			remContact._id = -1;
			remContact.OriginalContactID = mContact.ContactID;
			remContact.FolderID = mContact.FolderID;
			remContact.PhoneBookID = mContact.PhoneBookID;
			remContact.OriginalContactChangeKey = mContact.ContactChangeKey;			
			// The new record's ContactID is the current time in milliseconds as a decimal string;
			// the deleted contact's ID is kept in OriginalContactID.
			remContact.ContactID = Long.toString(Calendar.getInstance().getTime().getTime());
			remContact.Direction = 2;
			remContact.Status = 2;
			remContact.save(msgDB, "");			
			// The removal record is saved before the local row is deleted, in one try block; if
			// the save throws, the local row is kept and only a log line is written.
			mContact.deleteWhere(msgDB, "_id=" + mContact._id, "");						
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
		}
		
		// start the refreshing now
		StartupReceiver.startRefreshing(this, null, true, false, false);
		
		if (this.mBigParent != null)
		{
			mBigParent.refreshContacts();
		}
	}
	
	/// <summary>
	/// delete the contact after confirmation
	/// </summary>
	void delContactAfterConfirm()
	{
		// Without a loaded contact no dialog is shown.
		if (mContact != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.delete_);
			builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_contact_);
			
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{	
				public void onClick(DialogInterface arg0, int arg1) 
				{
					delContact();				
				}
			});
			
			builder.setNegativeButton(R.string.no, null);				
			builder.show();
		}
	}
	
	/// <summary>
	/// categorize the contact deemed to be current
	/// </summary>
	void doCategorize()
	{
		// set the categories
		Categorizer cat = new Categorizer();
		cat.setCategories(mContact, mContact.CatIDs, null, this);
	}
	
	/// <summary>
	/// do edit 
	/// </summary>
	void doEdit()
	{
		// create the intent used to launch the edit
		Intent intent = new Intent();
		// The cast makes the extra a long; onResume reads this key with getLongExtra, which would
		// return the default -1 for an int extra.
		intent.putExtra("windroid.extra.ITEM_ID", (long)mContact._id);
		intent.setAction("windroid.EDIT_CONTACT");
		startActivity(intent);
	}
	
	/// <summary>
	/// make an appointment with the contact
	/// </summary>
	void doMakeAppt()
	{
		makeAppt(this, mContact);
	}
	
	/// <summary>
	/// refresh the contact
	/// </summary>
	@Override
	public void doRefreshView()
	{
		refreshContact();
	}
	
	/// <summary>
	/// called when created
	/// </summary>
	/// <param name="icicle">the bundle state that is built when bringing up the app</param>		
	@Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // use the show contact layout
        StoopidHelpers.setContentViewWithCatch(this, R.layout.big_showcontact);
    }
    
	/// <summary>
	/// on resume, load the contact from the intent
	/// </summary>
	@Override
	public void onResume()
	{
		super.onResume();
		
		// get the intent that was sent
		Intent intent = getIntent();
		
		// if no intent, just exit here
		if (intent != null){
			
			// The contact source is tried in order: a database item ID, then a serialized Contact,
			// then the intent's data URI; -1 means no ID was sent.
			long itemID = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			if (itemID != -1){
				mContact = Contact.getContactForID(BaseServiceProvider.getDatabase(this, true), itemID);
			}
			else{
				Serializable receivecontact = intent.getSerializableExtra("windroid.extra.CONTACT_OBJECT");
	    		// Requires the exact Contact class, so a subclass instance is not accepted and
	    		// falls through to the data URI branch.
	    		if (receivecontact != null && receivecontact.getClass() != null && receivecontact.getClass().equals(Contact.class)){
	    			mContact = (Contact)receivecontact;
	    			// FullName is rebuilt from the name parts because it is shown directly by
	    			// refreshContact.
	    			mContact.FullName = EditContact.getFullName(mContact.LastName, mContact.MI, mContact.FirstName, mContact.Organization);
	    			bIsFromGal = true;
	    		}
	    		else{
	    			if (intent.getData() != null && intent.getData().getPath() != null){	    				
	    				Contact vCard = BaseContentFile.parseContactData(intent);
	    				mContact = vCard;
	    				if (vCard == null){
	    	    			// finish() does not stop this method: execution still reaches
	    	    			// loadContact with a null contact, and its null check is what prevents
	    	    			// a crash.
	    	    			finish();	    					
	    				}
	    				else{
	        				bIsFromGal = true;	    					
	    				}
	    			}
	    			else{
		    			finish();
	    			}
	    		}
			}
		
    		// load the contact
    		loadContact(mContact);
		}				
	}

	/// <summary>
	/// set the parent class of the activity
	/// </summary>
	/// <param name="bigParent">the big screen parent activity</param>
	@Override
	public void setBigParent(BigNitroidMain bigParent)
	{
		super.setBigParent(bigParent);		
		// Big-screen counterpart of the photo load in refreshContact, using the parent as context.
		if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false))
		{
			ShowContact.updateContactPhoto(bigParent, (ImageView)findViewById(R.id.imgPhoto), mContact);
		}
	}
	
	/// <summary>
	/// share the contact by mail as a vCard attachment
	/// </summary>
	void shareContact()
	{
		// get the vcard data, and send the email with it
		String vCard = vCardData.getSerializedCard(mContact);
		// If serialization gives nothing, no mail is started and the user sees no response.
		if (StoopidHelpers.isNullOrEmpty(vCard) == false)
		{
			// create the intent used to send the mail
			Intent intent = new Intent();
			intent.setAction("windroid.SEND_MAIL");
			
			intent.putExtra("windroid.extra.VCFATTACHMENT_NAME", mContact.FileAs);
			intent.putExtra("windroid.extra.VCFATTACHMENT", vCard);
			intent.putExtra("windroid.extra.SUBJECT", "FW: " + mContact.FileAs);
			
			startActivity(intent);
		}
	}

	protected static final int DLG_GET_SMS = 1;
	
}
