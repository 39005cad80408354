/*
 * Shows a single contact and lets the user act on it. onResume loads mContact from a database row
 * ID, a Contact object passed in the intent, or a contact file in the intent data, then
 * refreshContact fills the layout. It hides each row whose field is empty and stores each phone,
 * email, address or web value in its button's tag for the click listeners to read. Contacts that
 * did not come from a database row (bIsFromGal) can be saved locally from the menu, while stored
 * ones can be edited, deleted or categorized; both saving and deleting write change rows with
 * save() and then start StartupReceiver's refresh. Picked or captured photos go to
 * ContactPhotoHelper.startCropPhoto, and the crop result is applied in onActivityResult, while the
 * DLG_GET_SMS dialog texts mSMSPhone when it is dismissed without being cancelled.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.gsm.SmsManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.contacthelpers.ContactsBridge;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.BaseContentFile;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.vCardData;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class ShowContact extends BaseActivity {

	protected SimpleCursorAdapter mAdapter = null;
	/**
	 * The contact on screen, replaced on every onResume and read by every refresh, menu and button
	 * handler, so it must be set before refreshContact runs.
	 */
	protected Contact mContact = null;
	/**
	 * True when the contact came from an intent object or a contact file rather than a stored row;
	 * onCreateOptionsMenu uses it to choose between the Save item and the Edit/Delete/Categorize
	 * items.
	 */
	protected boolean bIsFromGal = false;
	/**
	 * Dialog ID shared by onCreateDialog, which builds the text-entry dialog, and onPrepareDialog,
	 * which wires its cancel and dismiss handling.
	 */
	protected static final int DLG_GET_SMS = 1;
	/**
	 * Target number for the SMS dialog; the dismiss listener sends only while this is non-null and
	 * resets it to null afterwards, so each showing needs it set again.
	 */
	protected String mSMSPhone = null;
	
	/**
	 * Only the layout is set here; the contact is loaded in onResume, so returning to this screen
	 * (for example after editing) reads the intent and redraws each time.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		StoopidHelpers.setContentViewWithCatch(this, R.layout.showcontact);
	}

	/**
	 * Offers to replace an existing contact before saving the shown one. The lookup tries Email1
	 * first and falls back to WPhone only when the email search returns null; if neither field has
	 * text, no lookup is made and a new contact is saved directly.
	 */
	private void checkSaveGALAsContact()
	{
		if( (mContact.Email1 != null && mContact.Email1.length() > 0) 
			|| (mContact.WPhone != null && mContact.WPhone.length() > 0) )	
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this,true);
			Contact c = Contact.getContactForEmail(db, mContact.Email1);
			if(c == null)
			{
				c = Contact.getContactForPhone(db, mContact.WPhone);
			}
			
			if(c != null)
			{
				// Add saves a new row, Replace passes the match so its row takes the new values,
				// and Cancel (null listener) just closes the dialog without saving.
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
				ad.setTitle(R.string.contact_exists);
				ad.setMessage(String.format(
						getString(R.string.a_contact_0_already_exists_with_the_same_email_address_would_you_like_to_add_a_new_contact_or_replace_the_existing_one_),
						c.FullName));
				ad.setPositiveButton(R.string.add, new AlertDialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveGALAsContact(null);
						
					}});
				// Final copy of the match so the Replace listener can capture it.
				final Contact dupContact =c; 
				ad.setNeutralButton(R.string.replace, new AlertDialog.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveGALAsContact(dupContact);
						
					}});
				ad.setNegativeButton(R.string.cancel, null);
				ad.show();
			}
			else
			{				
				saveGALAsContact(null);
			}
		}
		else
			saveGALAsContact(null);
	
	}
	
	/**
	 * Starts the app's search with mode 1 and the contact's Email1 as the term, titled with the
	 * "emails with" text plus the full name; findEvents below does the same with mode 2, so both
	 * search on the first email address only.
	 */
	public static void findEmails(Context ctx, Contact contact) 
	{
		Intent i = new Intent();
		i.setAction("windroid.ANY_SEARCH");
		i.putExtra("windroid.extra.SEARCH_MODE", 1);
		i.putExtra("windroid.extra.SEARCH_TERM", contact.Email1);
		i.putExtra("windroid.extra.SEARCH_TITLE", MainApp.getResString(R.string.emails_with) + " " + contact.FullName);
		ctx.startActivity(i);
		
	}
	
	/**
	 * Appends one "Label: value" line, each ending in '\n', for every filled field in a fixed
	 * order: birthday, anniversary, spouse, assistant, manager, location, department. A null
	 * contact leaves the builder untouched, and an exception stops the appending but keeps the
	 * lines already added.
	 */
	static public void getAdditionalInfo(Contact contact, StringBuilder additional)
	{
		if(contact != null)
			try{
				// A date whose epoch time is 0 counts as unset, the same as null; set dates print
				// as full weekday name, two-digit day, short month and four-digit year.
				if(contact.Birthday != null && contact.Birthday.getTime() != 0)
				{
					Date d = contact.getBirthday();
					
					additional.append(MainApp.Instance.getString(R.string.birthday) + ": "
						+ DateFormat.format("EEEE, dd MMM, yyyy",d) + '\n');
				}
				if(contact.WeddingAnniversary != null && contact.WeddingAnniversary.getTime() != 0)
				{
					Date d = contact.getAnniversary();
					
					additional.append(MainApp.Instance.getString(R.string.anniversary) + ": "
							+ DateFormat.format("EEEE, dd MMM, yyyy",d) + '\n');
				}
				if(!StoopidHelpers.isNullOrEmpty(contact.SpouseName))
					additional.append(MainApp.Instance.getString(R.string.spouse) + ": " 
							 + contact.SpouseName + '\n');
				if(!StoopidHelpers.isNullOrEmpty(contact.AssistantName))
					additional.append(MainApp.Instance.getString(R.string.assistant) + ": " 
							 + contact.AssistantName + '\n');
				if(!StoopidHelpers.isNullOrEmpty(contact.ManagerName))
					additional.append(MainApp.Instance.getString(R.string.manager) + ": " 
							 + contact.ManagerName + '\n');
				if(!StoopidHelpers.isNullOrEmpty(contact.OfficeLocation))
					additional.append(MainApp.Instance.getString(R.string.location) + ": " 
					+ contact.OfficeLocation + '\n');
				if(!StoopidHelpers.isNullOrEmpty(contact.Department))
					additional.append(MainApp.Instance.getString(R.string.department) + ": " 
							 + contact.Department + '\n');
				
			}
			catch(Exception e)
			{
				
			}
	}
	
	public static void findEvents(Context ctx, Contact contact) 
	{
		Intent i = new Intent();
		i.setAction("windroid.ANY_SEARCH");
		i.putExtra("windroid.extra.SEARCH_MODE", 2);
		i.putExtra("windroid.extra.SEARCH_TERM", contact.Email1);
		i.putExtra("windroid.extra.SEARCH_TITLE", MainApp.getResString(R.string.events_with) + " " + contact.FullName);
		ctx.startActivity(i);
	}

	/**
	 * Opens the event editor with one attendee: the bare email address when FullName is empty,
	 * otherwise the form FullName<address> with no space before the bracket.
	 */
	public static void makeAppt(Activity activity, Contact contact) {
		Intent i = new Intent();
		i.putExtra("windroid.extra.ATTENDEES", 
				StoopidHelpers.isNullOrEmpty(contact.FullName) ?
					contact.getEmailAddress() : 
					contact.FullName + "<" + contact.getEmailAddress() + ">");
		i.setAction("windroid.EDIT_EVENT");
		activity.startActivity(i);
	}
	
	private void refreshContact()
	{
		// A refresh shows again what an earlier one hid for a field that was empty then.
		for (int id : new int[] { R.id.Company, R.id.Title, R.id.primaryPhone, R.id.barCalls, R.id.barEmails, R.id.barAddresses,
				R.id.barWorkPhone, R.id.barWorkPhoneSep, R.id.barHomePhone, R.id.barHomePhoneSep, R.id.barMobilePhone, R.id.barMobilePhoneSep,
				R.id.barWorkPhone2, R.id.barWorkPhone2Sep, R.id.barHomePhone2, R.id.barHomePhone2Sep, R.id.barCarPhone, R.id.barCarPhoneSep,
				R.id.barRadioPhone, R.id.barRadioPhoneSep, R.id.barPager, R.id.barPagerSep, R.id.barAssistantPhone, R.id.barAssistantPhoneSep,
				R.id.barCompanyPhone, R.id.barCompanyPhoneSep, R.id.barHomeFax, R.id.barHomeFaxSep, R.id.barOfficeFax, R.id.barOfficeFaxSep,
				R.id.barOtherFax, R.id.barOtherFaxSep, R.id.barEmail1, R.id.barEmail1Sep, R.id.barEmail2, R.id.barEmail2Sep,
				R.id.barEmail3, R.id.barEmail3Sep, R.id.barWAddress, R.id.barWAddressSep, R.id.barHAddress, R.id.barHAddressSep,
				R.id.barOAddress, R.id.barOAddressSep, R.id.barWebSite, R.id.barNote, R.id.barAdditionalInfo })
			findViewById(id).setVisibility(View.VISIBLE);

		// Every field below follows one pattern: text present means fill the view and tag its
		// buttons with the raw value; text absent means hide the row and its separator. Group bars
		// are hidden only when all their rows are empty.
		TextView fn = (TextView) findViewById(R.id.fullName);
		fn.setText(mContact.FullName);
		
		TextView comp = (TextView)findViewById(R.id.Company);
		// Company, title, main phone, web page and note test length without trimming, so a value
		// of only spaces is shown, while the phone, email and address rows below trim first and
		// hide such a value.
		if(mContact.Organization != null && mContact.Organization.length()>0)
			comp.setText(mContact.Organization);
		else
			comp.setVisibility(View.GONE);
		
		TextView title = (TextView)findViewById(R.id.Title);
		if(mContact.Title != null && mContact.Title.length()>0)
			title.setText(mContact.Title);
		else
			title.setVisibility(View.GONE);

		TextView mainPhone = (TextView)findViewById(R.id.primaryPhone);
		// The header number is always the work phone; the other numbers appear only in the call
		// bar below.
		if(mContact.WPhone != null && mContact.WPhone.length()>0)
			mainPhone.setText(mContact.WPhone);
		else
			mainPhone.setVisibility(View.GONE);

		// The category line is not in the reset list above, so it is made visible explicitly here
		// when the category string has text.
		TextView catBlock = (TextView)findViewById(R.id.txtCatBlock);
		String strCats = CategoryManager.getCategoryString(mContact.CatIDs);
		if(!StoopidHelpers.isNullOrEmpty(strCats))
		{
			catBlock.setVisibility(View.VISIBLE);
			catBlock.setText(strCats);
		}
		else
			catBlock.setVisibility(View.GONE);
		// Sets the picture and, when the account's provider supports photos, a click listener for
		// changing it.
		ImageView photo = (ImageView)findViewById(R.id.imgPhoto);
		updateContactPhoto(this, photo, mContact);
		
		// Stays true only if every phone and fax field below is empty after trimming; then the
		// whole call group is hidden at the end.
		boolean hideCallBar = true;
				
		if(mContact.WPhone != null && mContact.WPhone.trim().length()>0)
		{
			
			hideCallBar=false;
			TextView txt = (TextView)findViewById(R.id.txtWorkPhone);
			txt.setText(mContact.WPhone);
			
			
			// The number travels in the button's tag; the shared listener reads it back from the
			// clicked view, so one listener type serves every row.
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallWorkPhone);
			btn.setTag(mContact.WPhone);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSWorkPhone);
			btn.setTag(mContact.WPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barWorkPhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barWorkPhoneSep)).setVisibility(View.GONE);
		}

		if(mContact.HPhone != null && mContact.HPhone.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtHomePhone);
			txt.setText(mContact.HPhone);
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallHomePhone);
			btn.setTag(mContact.HPhone);
			setupPhoneCallListener(btn);
			btn = (ImageButton) findViewById(R.id.btnSMSHomePhone);
			btn.setTag(mContact.HPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barHomePhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barHomePhoneSep)).setVisibility(View.GONE);
		}

		if(mContact.MPhone != null && mContact.MPhone.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtMobilePhone);
			txt.setText(mContact.MPhone);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallMobilePhone);
			btn.setTag(mContact.MPhone);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSMobilePhone);
			btn.setTag(mContact.MPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barMobilePhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barMobilePhoneSep)).setVisibility(View.GONE);
		}
		
		if(mContact.WPhone2 != null && mContact.WPhone2.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtWorkPhone2);
			txt.setText(mContact.WPhone2);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallWorkPhone2);
			btn.setTag(mContact.WPhone2);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSWorkPhone2);
			btn.setTag(mContact.WPhone2);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barWorkPhone2)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barWorkPhone2Sep)).setVisibility(View.GONE);
		}

		if(mContact.HPhone2 != null && mContact.HPhone2.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtHomePhone2);
			txt.setText(mContact.HPhone2);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallHomePhone2);
			btn.setTag(mContact.HPhone2);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSHomePhone2);
			btn.setTag(mContact.HPhone2);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barHomePhone2)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barHomePhone2Sep)).setVisibility(View.GONE);
		}		

		if(mContact.CarPhone != null && mContact.CarPhone.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtCarPhone);
			txt.setText(mContact.CarPhone);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallCarPhone);
			btn.setTag(mContact.CarPhone);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSCarPhone);
			btn.setTag(mContact.CarPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barCarPhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barCarPhoneSep)).setVisibility(View.GONE);
		}

		if(mContact.RadioPhone != null && mContact.RadioPhone.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtRadioPhone);
			txt.setText(mContact.RadioPhone);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallRadioPhone);
			btn.setTag(mContact.RadioPhone);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSRadioPhone);
			btn.setTag(mContact.RadioPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barRadioPhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barRadioPhoneSep)).setVisibility(View.GONE);
		}

		if(mContact.Pager != null && mContact.Pager.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtPager);
			txt.setText(mContact.Pager);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallPager);
			btn.setTag(mContact.Pager);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSPager);
			btn.setTag(mContact.Pager);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barPager)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barPagerSep)).setVisibility(View.GONE);
		}		

		if(mContact.AssistPhone != null && mContact.AssistPhone.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtAssistantPhone);
			txt.setText(mContact.AssistPhone);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallAssistantPhone);
			btn.setTag(mContact.AssistPhone);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSAssistantPhone);
			btn.setTag(mContact.AssistPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barAssistantPhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barAssistantPhoneSep)).setVisibility(View.GONE);
		}		

		if(mContact.CompanyMainPhone != null && mContact.CompanyMainPhone.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtCompanyPhone);
			txt.setText(mContact.CompanyMainPhone);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallCompanyPhone);
			btn.setTag(mContact.CompanyMainPhone);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSCompanyPhone);
			btn.setTag(mContact.CompanyMainPhone);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barCompanyPhone)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barCompanyPhoneSep)).setVisibility(View.GONE);
		}		

		// Fax numbers get the same call and SMS buttons as the phone numbers above and also keep
		// the call group visible.
		if(mContact.HFax != null && mContact.HFax.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtHomeFax);
			txt.setText(mContact.HFax);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallHomeFax);
			btn.setTag(mContact.HFax);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSHomeFax);
			btn.setTag(mContact.HFax);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barHomeFax)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barHomeFaxSep)).setVisibility(View.GONE);
		}		

		if(mContact.WFax != null && mContact.WFax.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtOfficeFax);
			txt.setText(mContact.WFax);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallOfficeFax);
			btn.setTag(mContact.WFax);
			setupPhoneCallListener(btn);

			btn = (ImageButton) findViewById(R.id.btnSMSOfficeFax);
			btn.setTag(mContact.WFax);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barOfficeFax)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barOfficeFaxSep)).setVisibility(View.GONE);
		}		

		if(mContact.OFax != null && mContact.OFax.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtOtherFax);
			txt.setText(mContact.OFax);
			
			hideCallBar=false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnCallOtherFax);
			btn.setTag(mContact.OFax);
			setupPhoneCallListener(btn);
			
			btn = (ImageButton) findViewById(R.id.btnSMSOtherFax);
			btn.setTag(mContact.OFax);
			setupSMSCallListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barOtherFax)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barOtherFaxSep)).setVisibility(View.GONE);
		}		

		// Hidden only after all eleven number fields have been checked.
		if(hideCallBar)
		{
			LinearLayout callBar = (LinearLayout) findViewById(R.id.barCalls);
			callBar.setVisibility(View.GONE);
		}

		// Same rule as the call group: the email group disappears only when all three addresses
		// are empty after trimming.
		boolean hideEMailBar = true; 
		if(mContact.Email1 != null && mContact.Email1.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtEmail1);
			// cleanupEmail changes only the displayed text; the tag keeps the raw field, which is
			// what the mail intent receives.
			txt.setText(ViewContacts.cleanupEmail(mContact.Email1));

			hideEMailBar = false;

			ImageButton btn = (ImageButton) findViewById(R.id.btnSendEmail1);
			btn.setTag(mContact.Email1);
			setupEMailListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barEmail1)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barEmail1Sep)).setVisibility(View.GONE);
		}
		
		if(mContact.Email2 != null && mContact.Email2.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtEmail2);
			txt.setText(ViewContacts.cleanupEmail(mContact.Email2));
			hideEMailBar = false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnSendEmail2);
			btn.setTag(mContact.Email2);
			setupEMailListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barEmail2)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barEmail2Sep)).setVisibility(View.GONE);
		}

		if(mContact.Email3 != null && mContact.Email3.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtEmail3);
			txt.setText(ViewContacts.cleanupEmail(mContact.Email3));
			hideEMailBar = false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnSendEmail3);
			btn.setTag(mContact.Email3);
			setupEMailListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barEmail3)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barEmail3Sep)).setVisibility(View.GONE);
		}
		
		if(hideEMailBar)
		{
			((LinearLayout) findViewById(R.id.barEmails)).setVisibility(View.GONE);
		}

		// The address group follows the same rule, with map buttons instead of call buttons.
		boolean hideAddressBar = true; 
		if(mContact.WAddress != null && mContact.WAddress.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtWAddress);
			txt.setText(mContact.WAddress);
			hideAddressBar = false;

			ImageButton btn = (ImageButton) findViewById(R.id.btnMapWAddress);
			btn.setTag(mContact.WAddress);
			setupMappingListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barWAddress)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barWAddressSep)).setVisibility(View.GONE);
		}

		if(mContact.HAddress != null && mContact.HAddress.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtHAddress);
			txt.setText(mContact.HAddress);
			hideAddressBar = false;
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnMapHAddress);
			btn.setTag(mContact.HAddress);
			setupMappingListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barHAddress)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barHAddressSep)).setVisibility(View.GONE);
		}

		if(mContact.OAddress != null && mContact.OAddress.trim().length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtOAddress);
			txt.setText(mContact.OAddress);
			hideAddressBar = false;

			ImageButton btn = (ImageButton) findViewById(R.id.btnMapOAddress);
			btn.setTag(mContact.OAddress);
			setupMappingListener(btn);
		}
		else
		{
			((LinearLayout) findViewById(R.id.barOAddress)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.barOAddressSep)).setVisibility(View.GONE);
		}

		if(hideAddressBar)
		{
			((LinearLayout) findViewById(R.id.barAddresses)).setVisibility(View.GONE);
		}

		// With links disabled the address text still shows; only the Go button is hidden, after
		// its listener is already set.
		if(mContact.WebPage != null && mContact.WebPage.length()>0)
		{
			TextView txt = (TextView)findViewById(R.id.txtWebSite);
			txt.setText(mContact.WebPage);
			
			ImageButton btn = (ImageButton) findViewById(R.id.btnGo);
			btn.setTag(mContact.WebPage);
			
			setupSiteListener(btn);
			
			if(GlobalPolicies.DisableLinks)
			{
				btn.setVisibility(View.GONE);
			}
		}
		else
			((LinearLayout) findViewById(R.id.barWebSite)).setVisibility(View.GONE);

		// The auto-link mask is changed only when links are disabled; otherwise the mask from the
		// layout stays in effect.
		if(mContact.Note != null && mContact.Note.length() >0)
		{
			TextView txt = (TextView)findViewById(R.id.txtNote);
			
			if(GlobalPolicies.DisableLinks)
			{
				// A mask of 0 turns off automatic link detection in the note text set next.
				txt.setAutoLinkMask(0);
			}
			txt.setText(mContact.Note);
		}
		else
			((LinearLayout) findViewById(R.id.barNote)).setVisibility(View.GONE);
		
		// Both run on every refresh, so listeners set on an earlier pass are replaced rather than
		// stacked.
		showAdditionalInfo();
		setButtonHandlers();
	}
	
	/**
	 * Writes the shown contact as a local change record. Without a duplicate one row is saved as
	 * an addition; with one, the existing comment's two saves apply. When the Exchange account
	 * syncs contacts to the phone constantly, the duplicate is removed from the phone first and
	 * the photo is pushed afterwards.
	 */
	private void saveGALAsContact(Contact duplicateContact)
	{
		// -1 makes save() treat this as a new row. On replace, the duplicate's row is saved after it.
		mContact._id = -1;
		AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
		// The ID comes from the current time in milliseconds with a "GAL_" prefix, so two saves in
		// the same millisecond would share it.
		mContact.ContactID = "GAL_" + Calendar.getInstance().getTimeInMillis();
		mContact.Status = 2;
		mContact.Direction = 2;
		mContact.Operation = 1;
		
		if(duplicateContact != null)
		{
			if(ap != null && ap.isConstantContactSync())
			{
				ContactsBridge.deleteContactFromPhone(this, duplicateContact);
			}
			//we are replacing an existing contact
			mContact.Operation = 2;
			// Replacing keeps the duplicate's folder and ID: the change goes out as its own record
			// (deleted once sent) and the duplicate's row takes the new values in place.
			mContact.FolderID = duplicateContact.FolderID;
			mContact.OriginalContactID = duplicateContact.ContactID;
		}
		
		mContact.copyInternalFields(new Contact());
		
		// First save writes the change row; in the replace case the same object is then retargeted
		// and saved again below.
		mContact.save(db, "");
		if(duplicateContact != null)
		{
			// The second save reuses the duplicate's _id and ContactID with Operation 0, Direction
			// 1 and Status 1, and clears OriginalContactID, which was set only for the change row.
			mContact._id = duplicateContact._id;
			mContact.ContactID = duplicateContact.ContactID;
			mContact.OriginalContactID = null;
			mContact.Operation = 0;
			mContact.Direction = 1;
			mContact.Status = 1;
			mContact.save(db, "");
		}
		
		if(ap != null && ap.isConstantContactSync())
		{
			ContactsBridge.insertContactPhotoToPhone(this, mContact);
		}
		// Runs only after all rows are written, so the refresh started here sees them.
		StartupReceiver.startRefreshing(this, null, true, false, false);
		Toast.makeText(this,getString(R.string.gal_contact_saved), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sends one text message and reports its outcome in toasts. Both receivers are registered
	 * before sendTextMessage so neither result broadcast can arrive unheard. Each PendingIntent
	 * uses request code 0 and flags 0 on a fixed action, so later sends get the same PendingIntent
	 * back from the platform.
	 */
	private void sendSMS(String phoneNumber, String messageBody) 
	{ 
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED"; 

		Intent sentIntent = new Intent(SENT); 
		/*Create Pending Intents*/ 
		PendingIntent sentPI = PendingIntent.getBroadcast( 
				getApplication(), 0, sentIntent, 
				0); 

		Intent deliveryIntent = new Intent(DELIVERED); 

		PendingIntent deliverPI = PendingIntent.getBroadcast( 
				getApplication(), 0, deliveryIntent, 
				0); 

		/* Register for SMS send action */ 
		registerReceiver(new BroadcastReceiver(){ 

			public void onReceive(Context context, Intent intent) { 
				// each send registers its own receiver, released here once its result has come
				unregisterReceiver(this);
				String result = "";
				// Only the listed codes produce a toast; any other result code returns silently,
				// and the receiver has already unregistered itself by then.
				switch (getResultCode()){ 
				case Activity.RESULT_OK: 
					result = "SMS sent"; 
					break; 
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE: 
					result = "Generic failure"; 
					break; 
				case SmsManager.RESULT_ERROR_RADIO_OFF: 
					result = "Radio off"; 
					break; 
				case SmsManager.RESULT_ERROR_NULL_PDU: 
					result = "Null PDU"; 
					break; 
				case SmsManager.RESULT_ERROR_NO_SERVICE: 
					result = "No service"; 
					break; 
				default:
					return;
				} 
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show(); 
			} 
		}, new IntentFilter(SENT)); 

		/* Register for Delivery event */ 
		registerReceiver(new BroadcastReceiver(){ 

			// The delivery receiver also unregisters on its first broadcast, so one receiver
			// serves exactly one report and no receiver stays registered afterwards.
			public void onReceive(Context context, Intent intent) { 
				unregisterReceiver(this);
				String result = "";
				
				switch (getResultCode()){ 
				case Activity.RESULT_OK: 
					result = "SMS delivered"; 
					break; 
				case Activity.RESULT_CANCELED: 
					result = "SMS not delivered"; 
					break; 
				default:
					return;
				} 
				Toast.makeText(getBaseContext(), result, Toast.LENGTH_SHORT).show(); 
			} 
		}, new IntentFilter(DELIVERED)); 

		/*Send SMS*/ 
		SmsManager.getDefault().sendTextMessage(phoneNumber, null, messageBody, 
		        sentPI, deliverPI); 

		} 

	
	/**
	 * Wires the five toolbar buttons: edit, delete after confirmation, categorize, invite to an
	 * appointment, and close.
	 */
	private void setButtonHandlers()
	{
		ImageButton btn = (ImageButton)findViewById(R.id.btnEdit);
		btn.setOnClickListener(new OnClickListener(){
			public void	onClick(View v)
			{
				doEdit();				
			}});
		
		btn = (ImageButton)findViewById(R.id.btnDelete);
		btn.setOnClickListener(new OnClickListener(){
			public void	onClick(View v)
			{
				delContactAfterConfirm();				
			}});
		btn = (ImageButton)findViewById(R.id.btnTag);
		btn.setOnClickListener(new OnClickListener(){
			public void	onClick(View v)
			{
				doCategorize();
			}});
		btn = (ImageButton)findViewById(R.id.btnInvite);
		btn.setOnClickListener(new OnClickListener(){
			public void	onClick(View v)
			{
				doMakeAppt();	
			}});
		btn = (ImageButton)findViewById(R.id.btnClose);
		btn.setOnClickListener(new OnClickListener(){
			public void	onClick(View v)
			{
				finish();				
			}});
	}
	

	/**
	 * In the Lite build no listener is attached, but the button stays visible and does nothing
	 * when tapped.
	 */
	private void setupEMailListener(ImageButton btn) 
	{
		if(!LicenseHelpers.IsLite())
		{
			btn.setOnClickListener(new OnClickListener(){
				public void	onClick(View v)
				{
					String em = (String) v.getTag();
					if(em != null)
					{
						Intent i = new Intent ();
						i.setAction("windroid.SEND_MAIL");
						i.putExtra("windroid.extra.TO_ADDRESS", em);
						startActivity(i);
					}
				}
			});
		}
	}
	
	/**
	 * On Kindle devices the map button is hidden and gets no listener; elsewhere a click opens a
	 * geo: query for the tagged address.
	 */
	private void setupMappingListener(ImageButton btn) 
	{
		if(StoopidHelpers.isKindle())
		{
			btn.setVisibility(View.GONE);
			return;
		}
		
		btn.setOnClickListener(new OnClickListener() {
			
			private Uri getGeoURI(String data)
			{
				String parsedData = "";
				// Each whitespace character becomes '+' and the result is percent-encoded for the query
				// (a '+' stays as it is). For example, "1 Main St #4" gives "geo:0,0?q=1+Main+St+%234".
				for(int i=0;i<data.length();i++)
				{
					char c = data.charAt(i);
					if(Character.isWhitespace(c))
						parsedData += "+";
					else
						parsedData += c;
				}
				// Passing "+" as an allowed character keeps the '+' signs from being encoded as
				// %2B.
				return Uri.parse("geo:0,0?q=" + Uri.encode(parsedData, "+"));
			}
			@Override
			public void	onClick(View v)
			{
				String add = (String) v.getTag();
				if(add != null)
				{
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, getGeoURI(add));
	                startActivity(i);                                   					
				}
			}
		});
	}
	
	/**
	 * On devices without telephony the call button is hidden. Otherwise a click dials the tagged
	 * number directly with ACTION_CALL, after normalizing it when the account's normalize setting
	 * is on, and lowercases it before building the tel: Uri.
	 */
	private void setupPhoneCallListener(ImageButton btn) 
	{
		if(!StoopidHelpers.hasPhone())
		{
			btn.setVisibility(View.GONE);
			return;
		}
		
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void	onClick(View v)
			{
				String number = (String)v.getTag();
				if(mAccountParams.getNormalizePhoneNumbers())
					number = StoopidHelpers.normalizePhoneNumber(number);
					
				// Checked after normalizing, so a null tag skips the call only if
				// normalizePhoneNumber passes null through.
				if(number != null)
				{
					Uri uri = Uri.fromParts("tel", number.toLowerCase(), null);
					Intent intent = 
						new Intent("android.intent.action.CALL", uri);
					startActivity(intent);
				}
			}});
	}

	/**
	 * Lite builds leave the SMS button visible with no listener; full builds hide it on devices
	 * without telephony and otherwise hand the tagged number to StoopidHelpers.smsNumber with this
	 * activity.
	 */
	private void setupSMSCallListener(ImageButton btn) 
	{
		if(!LicenseHelpers.IsLite())
		{
			if(StoopidHelpers.hasPhone())
			{
				final Activity ctx = this;
				btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void	onClick(View v)
					{
						String number = (String) v.getTag();
						StoopidHelpers.smsNumber(number, ctx);
					}});
			}
			else
				btn.setVisibility(View.GONE);
			
		}
	}

	private void setupSiteListener(ImageButton btn) {
		btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void	onClick(View v)
			{
				String add = (String) v.getTag();
				if(add != null)
				{
					if(!add.toLowerCase().startsWith("http://") && !add.toLowerCase().startsWith("https://"))
						add = "http://" + add;
					try
					{
						Intent i = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(add));
	                    startActivity(i);
					}
					catch(Exception e)
					{	
						
					}
				}
			}
			
			});
			}
	
	/**
	 * Builds the same text that getAdditionalInfo gives other callers and hides the whole section
	 * when it comes out empty.
	 */
	private void showAdditionalInfo() 
	{
		StringBuilder additional = new StringBuilder();
		getAdditionalInfo(mContact, additional);
		String builtAdditional = additional.toString();

		if(!StoopidHelpers.isNullOrEmpty(builtAdditional))
		{
			TextView txt = (TextView)findViewById(R.id.txtAdditionalInfo);
			txt.setText(builtAdditional);
		}
		else
			((LinearLayout) findViewById(R.id.barAdditionalInfo)).setVisibility(View.GONE);
	
	}

	
	/**
	 * Static so other screens can reuse it. Stored photo bytes are decoded, resized and shown, and
	 * a decode failure is swallowed, leaving whatever image the view already had. Without bytes
	 * the blank-person image is used. A click listener is added only when the Exchange provider
	 * supports photos; otherwise any earlier listener is left in place.
	 */
	public static void updateContactPhoto(Activity activity, ImageView photo, Contact contact)
	{
	    final Context ctx = activity;
		if(contact.Photo != null)
	    {
	    	try
	    	{
				Bitmap photoBmp = BitmapFactory.decodeByteArray(contact.Photo, 0, contact.Photo.length);
				
				photo.setImageBitmap(ContactPhotoHelper.resizePhoto(photoBmp));
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	    }
	    else
	    	photo.setImageResource(R.drawable.ic_action_blankperson);
		
		BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(activity,"Exchange Mail");
		
		if(sp.supportsContactPhotos())
		{
			photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					ContactPhotoHelper.setContactPhoto(ctx, contact);				
				}
			});
		}
	}
	

	/**
	 * Deletion is a two-step write: a new change row (Operation 3, Direction 2, Status 2) carrying
	 * the old ContactID, folder, phone-book ID and change key is saved, then the local row is
	 * removed by _id. An exception is only logged; the refresh and finish still run.
	 */
	protected void delContact() {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try {
			Contact c = new Contact();
			c.Operation = 3;
			c._id = -1;
			c.OriginalContactID = mContact.ContactID;
			c.FolderID = mContact.FolderID;
			c.PhoneBookID = mContact.PhoneBookID;
			c.OriginalContactChangeKey = mContact.ContactChangeKey;
			// A fresh time-based ID for the change row itself; the contact being deleted is named
			// by OriginalContactID.
			c.ContactID = "" + java.util.Calendar.getInstance().getTime().getTime();
			c.Direction = 2;
			c.Status = 2;
			c.save(db,"");
			mContact.deleteWhere(db, "_id=" + mContact._id, "");
		} catch (Exception e) {
			Log.e("WND-DBG",
					"Exception deleting message:" + e.getMessage());
		}
		StartupReceiver.startRefreshing(this, null, true,false,false);
		finish();

	}

	/**
	 * Does nothing when no contact is loaded; only "Yes" reaches delContact, and "No" simply
	 * closes the dialog.
	 */
	void delContactAfterConfirm() {
		if(mContact != null)
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.delete_);
			ad.setMessage(R.string.are_you_sure_you_want_to_delete_this_contact_);
			ad.setPositiveButton(R.string.yes, new AlertDialog.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					delContact();
				}
			});
			ad.setNegativeButton(R.string.no, null);
			ad.show();
		}
	}

	void doMakeAppt()
	{
		makeAppt(this, mContact);
	}
	
	/**
	 * Hands the contact and its current category IDs to a new Categorizer with this activity; no
	 * list is passed for the third argument.
	 */
	void doCategorize() {
		
		Categorizer cat = new Categorizer();
		cat.setCategories(mContact, mContact.CatIDs, null, this);
		
	}
	
	
	/**
	 * Opens the contact editor for the row with this _id, passed as a long to match the extra that
	 * onResume reads.
	 */
	void doEdit()
	{
		Intent i = new Intent();
		i.putExtra("windroid.extra.ITEM_ID", (long) mContact._id);
		i.setAction("windroid.EDIT_CONTACT");
		startActivity(i);		
	}

	/**
	 * Mails the contact as a vCard attachment named after FileAs, with the subject "FW: " plus
	 * FileAs; an empty serialization sends nothing.
	 */
	void shareContact()
	{
		String card = vCardData.getSerializedCard(mContact);
		if(!StoopidHelpers.isNullOrEmpty(card))
		{
			Intent i = new Intent();
			i.setAction("windroid.SEND_MAIL");
			i.putExtra("windroid.extra.VCFATTACHMENT_NAME", mContact.FileAs);
			i.putExtra("windroid.extra.VCFATTACHMENT", card);
			i.putExtra("windroid.extra.SUBJECT","FW: " + mContact.FileAs);
			startActivity(i);
		}
	}
	
	/**
	 * Picks the contact source in a fixed order: a row ID extra other than -1, then a Contact
	 * object extra, then a contact file in the intent data. A missing file, a failed parse or an
	 * ID with no matching row finishes the activity.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Intent i = getIntent();
		if (i != null) 
		{
			long itemID = i.getLongExtra("windroid.extra.ITEM_ID", -1);
			if(itemID != -1)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
				mContact = Contact.getContactForID(db, itemID);
			}
			else
			{
				Serializable o = i.getSerializableExtra("windroid.extra.CONTACT_OBJECT");
				// The class must be exactly Contact; an instance of a subclass falls through to
				// the file path below.
				if(o != null && o.getClass() != null && o.getClass().equals(Contact.class))
				{
					mContact = (Contact)o;
					// FullName is rebuilt from the name parts and organization, because the passed
					// object's own FullName is not used as it stands.
					mContact.FullName = EditContact.getFullName(mContact.LastName, mContact.MI, mContact.FirstName, mContact.Organization);
					bIsFromGal = true;
				}
				else
				{
					if(i.getData() != null && i.getData().getPath() != null)
					{
						mContact = BaseContentFile.parseContactData(i);
						if(mContact != null)
							bIsFromGal = true;
						else
						{
							finish();
							return;
						}
					}
					else
					{
						finish();
						return;
					}
				}
			}
			
			if(mContact == null)
				finish();
			else
			{
				refreshContact();
				
				Button btnMails = (Button)findViewById(R.id.btnFindMails);
				Button btnEvents = (Button)findViewById(R.id.btnFindEvents);
				// When the device-encryption policy is on, both search buttons are hidden and get
				// no listeners.
				if(PolicyManager.polDeviceEncryptionRequired())
				{
					btnMails.setVisibility(View.GONE);
					btnEvents.setVisibility(View.GONE);
				}
				else
				{
					final Context ctx = this;
					btnMails.setOnClickListener(new OnClickListener(){
						public void	onClick(View v)
						{
							findEmails(ctx, mContact);				
						}
					});
	
					btnEvents.setOnClickListener(new OnClickListener(){
						public void	onClick(View v)
						{
							findEvents(ctx, mContact);				
						}
					});
				}
				// Allow click to bring categorize popup
				BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
				final BaseActivity act = this;
				LinearLayout catBar = (LinearLayout)findViewById(R.id.layCatBar);
				// The category bar gets a click listener only when the provider supports
				// categories; otherwise its listener is cleared so earlier resumes leave nothing
				// behind.
				if(sp.supportsCategories())
				{
					catBar.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
							Categorizer cat = new Categorizer();
							cat.setCategories(mContact, mContact.CatIDs, null, act);
						}
					});
				}
				else
					catBar.setOnClickListener(null);
			}
		} 

	}

	/**
	 * The flag is set before super.onStart(), so the base class already sees it as true during its
	 * own onStart.
	 */
	@Override
	public void onStart() {
		mDontClearStagedFiles = true;
		super.onStart();
		
	}

	/**
	 * Lite builds get only the base menu and the base return value. Full builds inflate this menu
	 * and always return true: Save is enabled only for contacts not stored locally, Edit, Delete
	 * and Categorize only for stored ones, Categorize also needs provider support, and Create
	 * Appointment needs an email address.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean rv = super.onCreateOptionsMenu(menu);
		if(!LicenseHelpers.IsLite())
		{
			getMenuInflater().inflate(R.menu.showcontact, menu);

			if(bIsFromGal)
			{
				menu.findItem(R.id.mnuEditContact).setEnabled(false);
				menu.findItem(R.id.mnuDeleteContact).setEnabled(false);
				menu.findItem(R.id.mnuCategorizeContact).setEnabled(false);
			}
			else
			{
				menu.findItem(R.id.mnuSaveContact).setEnabled(false);
			}

			BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			if(!sp.supportsCategories())
				menu.findItem(R.id.mnuCategorizeContact).setEnabled(false);
			
			
			menu.findItem(R.id.mnuCreateAppt).setEnabled(mContact.hasEmailAddress());
			return true;
		}
		else
			return rv;
	}
	
	/**
	 * The base class gets the first chance at the item. Launches with the big-screen extra set
	 * return false without handling anything here, and every other item returns true whether or
	 * not it matched a case below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(super.onOptionsItemSelected(item))
			return true;
		Intent launchIntent = getIntent();
		boolean bIsFromSearch = launchIntent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
		if(bIsFromSearch)
			return false;
		
		
		if(item.getItemId() == R.id.mnuSaveContact)
		{
			checkSaveGALAsContact();
		}
		else if(item.getItemId() == R.id.mnuCategorizeContact)
		{
			doCategorize();
		}
		else if(item.getItemId() == R.id.mnuEditContact)
		{
			doEdit();
		}
		else if (item.getItemId() == R.id.mnuDeleteContact) 
		{
			delContactAfterConfirm();
		}
		else if (item.getItemId() == R.id.mnuShareContact) 
		{
			shareContact();
		}
		else if (item.getItemId() == R.id.mnuCreateAppt) 
		{
			doMakeAppt();
		}
		return true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}
	
	/**
	 * Redraws from the contact already held in mContact without reloading it from the intent or
	 * the database.
	 */
	@Override
	public void doRefreshView()
	{
		refreshContact();
	}


	/**
	 * Runs before every showing of the SMS dialog, so Cancelled starts false each time. A cancel
	 * also dismisses the dialog, so the dismiss listener runs on both paths; the flag set in
	 * onCancel is what keeps a cancelled dialog from sending.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) 
	{
		switch(id)
		{
		case DLG_GET_SMS:
			{
				DlgGetString gs = (DlgGetString) dialog;
				gs.Cancelled = false;
				gs.setOnCancelListener(new OnCancelListener(){

				public void onCancel(DialogInterface dialog) {
					DlgGetString dlg = (DlgGetString)dialog;
					dlg.Cancelled = true;
					
				}});
				gs.setOnDismissListener(new OnDismissListener(){

					public void onDismiss(DialogInterface dialog) {
						DlgGetString dlg = (DlgGetString)dialog;
						if(dlg.Cancelled == false && mSMSPhone != null)
							sendSMS(mSMSPhone, dlg.mEnteredText);
						//make sure this is reset when popped up again
						mSMSPhone = null;
					}});
			}
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}
	
	/**
	 * Builds the dialog only when it is first needed; later showings reuse it, which is why the
	 * per-showing setup lives in onPrepareDialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id)
		{
		case DLG_GET_SMS:

				dialog = new DlgGetString(this, getString(R.string.send_sms), getString(R.string.enter_your_message));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;		
		}
		return dialog;
	}

	/**
	 * Handles the three photo steps. The 1012 result carries a picked image Uri whose file path is
	 * looked up and decoded; the 1013 result is a camera capture; both are passed to
	 * startCropPhoto, and the 1014 result applies the cropped bitmap to the contact. Any
	 * exception, including a null data intent, is swallowed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		try
		{
			if (requestCode == 1012) 
			{
	            Uri galleryUri = data.getData();
	            Cursor cursor = null; 
	    		String filePath = null;
	    		try
	    		{
		    		cursor = getContentResolver().query(galleryUri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
		    		if (cursor != null && cursor.moveToFirst()) 
		            {

		                filePath = cursor.getString(0);

		    			// The cursor is closed and nulled here so the finally block does not close
		    			// it a second time.
		    			cursor.close(); 
		    			cursor = null;

		    			Bitmap image = BitmapFactory.decodeFile(filePath);
		    			ContactPhotoHelper.startCropPhoto(this,image);
		            }

	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	    		finally
	    		{
	    			if(cursor != null)
	    				cursor.close();
	    		}
	        }
			else if(requestCode == 1013)
			{
	            Bitmap image = null;
	            // When data with a "data" thumbnail is returned, only that small image is used.
	            // Otherwise the full image is loaded from the Uri saved before capture.
	            if (data != null && data.hasExtra("data"))
                	// Just bring the thumbnail image
                     image = (Bitmap) data.getExtras().get("data");
	            else if(ContactPhotoHelper.mCurrentUriPic != null)
	            {
	            	Uri uri = ContactPhotoHelper.mCurrentUriPic;
	            	// Cleared before the bitmap is read, so a later result cannot reuse the same
	            	// Uri even if loading fails.
	            	ContactPhotoHelper.mCurrentUriPic = null;
	            	image = MediaStore.Images.Media.getBitmap(
                            this.getContentResolver(), uri);

	            	
	            }
	            else
	            	return;
	                                	
                ContactPhotoHelper.startCropPhoto(this,image);
			}
			else if(requestCode == 1014)
			{
				// The bitmap comes from ImageCropView rather than from data, but a null data
				// intent still skips the update.
				if(data != null)
				{
					Bitmap thePhoto = ImageCropView.getCroppedPhoto();
					ContactPhotoHelper.resizeAndUsePhoto(this,mContact, thePhoto);
				}
				
			}
			
		}
		catch(Exception e)
		{
		}
	}

}
