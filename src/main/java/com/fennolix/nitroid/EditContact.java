/*
 * Provides the screen for creating or editing one contact. onResume loads an existing contact from
 * the database, either by item id or by the phone-book id in the intent's URI, or else seeds the
 * fields from intent extras for a new contact. It then wires listeners that keep the header name,
 * company and title in step with the text fields. Scan results and photo picks come back through
 * onActivityResult under request codes 1009 and 1012 to 1014. saveContact checks that a name or
 * company exists, copies every field into mContact and writes its rows before starting a refresh,
 * while onPause snapshots the fields into oldState for the next onResume to reapply.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

public class EditContact extends BaseActivity
{
	protected class CtrlTrio
	{
		public EditText		TextField	= null;
		public ImageButton	ClearButton	= null;
		public ImageButton	AddButton	= null;
	}

	/**
	 * Folder id for a new contact, set by the spinner listener or from mContact. saveContact falls
	 * back to the default contacts folder while it is still empty.
	 */
	private String				FolderID		= null;

	/**
	 * Set after a successful scan result so onResume returns early and does not repaint the fields
	 * from the intent or database over the scanned values.
	 */
	private boolean				bCapturedCard	= false;
	SimpleCursorAdapter			mAdapter		= null;

	/**
	 * Contact being edited. Null means a new contact until saveContact creates one, and
	 * saveContact then mutates this same object through several saves.
	 */
	private Contact				mContact		= null;
	/**
	 * Category ids held as one string. They are handed to the Categorizer for picking and copied
	 * to CatIDs on save, and onResume replaces the builder with the contact's CatIDs when those
	 * are present.
	 */
	private StringBuilder		mCurrentCats	= new StringBuilder();

	/**
	 * Dates chosen in the pickers. saveContact discards each one whose checkbox is unchecked, so a
	 * non-null value here does not by itself mean it will be saved.
	 */
	private Date				mBirthDay		= null;
	private Date				mAnniversary	= null;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	private static final int	ANNIVERSARY_DIALOG_ID	= 1;
	private static final int	BIRTHDAY_DIALOG_ID		= 2;

	/**
	 * Yes finishes the activity without saving anything. No has no listener, so it only dismisses
	 * the dialog.
	 */
	private void cancelAfterConfirm()
	{
		AlertDialog.Builder abandonBuilder = new AlertDialog.Builder(this);
		abandonBuilder.setTitle(R.string.discard_);
		abandonBuilder.setMessage(R.string.are_you_sure_you_want_to_abandon_your_changes_);
		abandonBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				EditContact.this.finish();
			}
		});
		abandonBuilder.setNegativeButton(R.string.no, null);
		abandonBuilder.show();
		return;
	}

	/**
	 * Copies the scan result extras into the form, where each extra is a string array. WorkTel and
	 * HomeTel put a second element into the second phone field, Email fills up to three fields,
	 * and extras that are missing leave their fields as they were.
	 */
	private void getBCRFields(Intent intent)
	{
		EditText txtField;

		String[] Names = intent.getStringArrayExtra("Name");

		if (Names != null && Names.length > 0)
		{
			// Splits on single spaces. "Ann Q Smith" gives first Ann, middle Q and last Smith,
			// while "Ann Smith" gives first Ann and last Smith; only the first three tokens are
			// read.
			String[] parts = Names[0].split(" ");

			if (Names != null)
			{
				if (parts.length > 0)
				{
					txtField = (EditText) findViewById(R.id.edtFirstName);
					txtField.setText(parts[0]);
				}
				if (parts.length > 2)
				{
					txtField = (EditText) findViewById(R.id.edtLastName);
					txtField.setText(parts[2]);
					txtField = (EditText) findViewById(R.id.edtMiddleName);
					txtField.setText(parts[1]);
				} else if (parts.length == 2)
				{
					txtField = (EditText) findViewById(R.id.edtLastName);
					txtField.setText(parts[1]);
				}
			}
		}

		String[] vals = intent.getStringArrayExtra("Mobile");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtMobilePhone);
			txtField.setText(vals[0]);
		}

		vals = intent.getStringArrayExtra("WorkTel");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtWorkPhone);
			txtField.setText(vals[0]);
			if (vals.length > 1)
			{
				txtField = (EditText) findViewById(R.id.txtWorkPhone2);
				txtField.setText(vals[1]);
			}
		}

		vals = intent.getStringArrayExtra("HomeTel");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtHomePhone);
			txtField.setText(vals[0]);
			if (vals.length > 1)
			{
				txtField = (EditText) findViewById(R.id.txtHomePhone2);
				txtField.setText(vals[1]);
			}
		}

		// Fax element 0 goes to the office fax and element 1 to the home fax.
		vals = intent.getStringArrayExtra("Fax");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtOfficeFax);
			txtField.setText(vals[0]);
			if (vals.length > 1)
			{
				txtField = (EditText) findViewById(R.id.txtHomeFax);
				txtField.setText(vals[1]);
			}
		}


		vals = intent.getStringArrayExtra("Email");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtEmail1);
			txtField.setText(vals[0]);
			if (vals.length > 1)
			{
				txtField = (EditText) findViewById(R.id.txtEmail2);
				txtField.setText(vals[1]);
			}
			if (vals.length > 2)
			{
				txtField = (EditText) findViewById(R.id.txtEmail3);
				txtField.setText(vals[2]);
			}
		}

		vals = intent.getStringArrayExtra("Web");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.edtWebSite);
			txtField.setText(vals[0]);
		}

		vals = intent.getStringArrayExtra("JobTitle");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.edtTitle);
			txtField.setText(vals[0]);
		}
		vals = intent.getStringArrayExtra("Company");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.edtCompany);
			txtField.setText(vals[0]);
		}

		// Address element 0 fills the work address and element 1 the home address.
		vals = intent.getStringArrayExtra("Address");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtWAddress);
			txtField.setText(vals[0]);
			if (vals.length > 1)
			{
				txtField = (EditText) findViewById(R.id.txtHAddress);
				txtField.setText(vals[1]);
			}
		}

		vals = intent.getStringArrayExtra("Note");

		if (vals != null && vals.length > 0)
		{
			txtField = (EditText) findViewById(R.id.txtNote);
			txtField.setText(vals[0]);
		}
	}

	/**
	 * Builds "Last, First MI" from whichever parts are non-null, adding a separator only when text
	 * is already present. The company is returned only when both last and first names are null,
	 * even if MI is set. For example, ("Smith", "Q", "Ann", c) gives "Smith, Ann Q", (null, "Q",
	 * "Ann", c) gives "Ann Q", and (null, "Q", null, "Co") gives "Co". An empty but non-null last
	 * name adds no comma, so ("", null, "Ann", c) gives "Ann".
	 */
	public static String getFullName(String LastName, String MI, String FirstName, String Company)
	{
		String FullName = null;

		if (LastName != null || FirstName != null)
		{
			FullName = "";

			if (LastName != null)
			{
				FullName = LastName;
			}

			if (FirstName != null)
			{

				if (FullName.length() > 0)
				{
					FullName += ", ";
				}
				FullName += FirstName;
			}

			if (MI != null)
			{
				if (FullName.length() > 0)
				{
					FullName += " ";
				}
				FullName += MI;
			}

			return FullName;
		}

		return Company;
	}

	/**
	 * Hides the folder picker when the contact already belongs to a folder. Otherwise it lists
	 * Folder.getContactFolders(true) and preselects the folder matching FolderID, falling back to
	 * mContact's folder and then to index 0. With no folders returned, the spinner is left without
	 * an adapter.
	 */
	private void handleFolderSpinner()
	{
		if (mContact != null && !StoopidHelpers.isNullOrEmpty(mContact.FolderID))
		{
			findViewById(R.id.spn_Folders).setVisibility(View.GONE);
			findViewById(R.id.txtFolders).setVisibility(View.GONE);
			return;
		}

		final Folder[] Folders = Folder.getContactFolders(true);

		if (Folders == null || Folders.length == 0)
		{
			return;
		}

		Spinner sp = (Spinner) findViewById(R.id.spn_Folders);

		ArrayAdapter<Folder> aspn = new ArrayAdapter<Folder>(this, android.R.layout.simple_spinner_item, Folders);
		aspn.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(aspn);

		int sel = 0;

		if (mContact != null && StoopidHelpers.isNullOrEmpty(FolderID))
		{
			FolderID = mContact.FolderID;
		}

		// sel stays 0 when FolderID is empty. The try makes a folder whose id cannot be compared
		// be skipped instead of ending the search.
		for (int i = 0; i < Folders.length; i++)
		{
			if (StoopidHelpers.isNullOrEmpty(FolderID))
			{
				break;
			}

			try
			{
				if (Folders[i].FolderID.equals(FolderID))
				{
					sel = i;
					break;
				}
			} catch (Exception e)
			{
			}
		}
		// The selection is set before the listener is attached, but a Spinner still reports its
		// selection to the listener after layout, so FolderID normally ends up as
		// Folders[sel].FolderID.
		sp.setSelection(sel);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					Folder f = Folders[position];
					FolderID = f.FolderID;
				} catch (Exception e)
				{
				}
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				FolderID = null;
			}
		});
		return;
	}

	/**
	 * Turns a null value into an empty string before setting the field's text.
	 */
	private void putTextField(int CtrlID, String TextInit)
	{
		if (TextInit == null)
		{
			TextInit = "";
		}

		EditText EdTxt = (EditText) findViewById(CtrlID);
		EdTxt.setText(TextInit);
	}

	/**
	 * Validates the form, copies every field into mContact and saves it as a change row, then does
	 * a second write that depends on the account's provider. Returns false when validation or a
	 * checked save fails, so callers keep the screen open.
	 */
	private boolean saveContact()
	{
		String newFName = getControlText(R.id.edtFirstName);
		String newLName = getControlText(R.id.edtLastName);
		String newComp = getControlText(R.id.edtCompany);

		// Saving is refused only when all three values come back null. Any single non-null value
		// lets the save go on.
		if (newLName == null && newFName == null && newComp == null)
		{
			/*
			 * Must have a name or company
			 */
			AlertDialog.Builder abandonBuilder = new AlertDialog.Builder(this);
			abandonBuilder.setTitle(R.string.error_);
			abandonBuilder.setMessage(R.string.cannot_save_contact_without_a_name_or_company_);
			abandonBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});

			abandonBuilder.setCancelable(false);
			abandonBuilder.show();
			return false;
		}

		SQLiteDatabase dbMain = BaseServiceProvider.getDatabase(this, false);

		/*
		 * First make a new contact, if this is new.
		 */
		int Operation = 2; // Change
		// A new contact gets Operation 1 and a folder here. A failure looking up the default
		// folder is swallowed and leaves mContact.FolderID as the new Contact had it.
		if (mContact == null)
		{
			Operation = 1;
			mContact = new Contact();

			try
			{
				if (StoopidHelpers.isNullOrEmpty(FolderID))
				{
					FolderID = Folder.getContactsFolder(dbMain).FolderID;
				}
				mContact.FolderID = FolderID;
			} catch (Exception e)
			{
			}
		}

		// shownId keeps the row id the form was loaded from. _id is cleared to -1 before the first
		// save and restored only in the second follow-up branch below.
		mContact.Operation = Operation;
		int shownId = mContact._id;
		mContact._id = -1;

		// Store the original ID in case we're not, and happen to be non exch.
		mContact.OriginalContactID = mContact.ContactID;
		mContact.PhoneBookID = mContact.PhoneBookID;
		mContact.OriginalContactChangeKey = mContact.ContactChangeKey;

		// The change row gets a fresh ContactID from the current time in milliseconds as text, so
		// 123456789 becomes "123456789". The previous id survives only in OriginalContactID.
		mContact.ContactID = Calendar.getInstance().getTime().getTime() + "";
		// Direction and Status 2 apply to this first row only; both follow-up writes set them back
		// to 1.
		mContact.Direction = 2;
		mContact.Status = 2;
		mContact.CatIDs = mCurrentCats.toString();

		mContact.FirstName = getControlText(R.id.edtFirstName);
		mContact.LastName = getControlText(R.id.edtLastName);
		mContact.MI = getControlText(R.id.edtMiddleName);

		TextView txtView = (TextView) findViewById(R.id.fullName);
		// The full name is read from the header TextView, which updateFullName keeps in step with
		// the name fields, so it can hold the new-contact placeholder text.
		mContact.FullName = txtView.getText().toString();
		mContact.Organization = getControlText(R.id.edtCompany);
		mContact.Title = getControlText(R.id.edtTitle);
		mContact.WebPage = getControlText(R.id.edtWebSite);

		mContact.WPhone = getControlText(R.id.txtWorkPhone);
		mContact.HPhone = getControlText(R.id.txtHomePhone);
		mContact.WPhone2 = getControlText(R.id.txtWorkPhone2);
		mContact.HPhone2 = getControlText(R.id.txtHomePhone2);
		mContact.MPhone = getControlText(R.id.txtMobilePhone);
		mContact.CarPhone = getControlText(R.id.txtCarPhone);
		mContact.RadioPhone = getControlText(R.id.txtRadioPhone);
		mContact.Pager = getControlText(R.id.txtPager);
		mContact.AssistPhone = getControlText(R.id.txtAsstPhone);
		mContact.HFax = getControlText(R.id.txtHomeFax);
		mContact.WFax = getControlText(R.id.txtOfficeFax);
		mContact.OFax = getControlText(R.id.txtOtherFax);

		mContact.Email1 = getControlText(R.id.txtEmail1);
		mContact.Email2 = getControlText(R.id.txtEmail2);
		mContact.Email3 = getControlText(R.id.txtEmail3);

		mContact.WAddress = getControlText(R.id.txtWAddress);
		mContact.HAddress = getControlText(R.id.txtHAddress);
		mContact.OAddress = getControlText(R.id.txtOAddress);

		mContact.SpouseName = getControlText(R.id.edtSpouseName);
		mContact.AssistantName = getControlText(R.id.edtAssistantName);
		mContact.ManagerName = getControlText(R.id.edtMgrName);
		mContact.OfficeLocation = getControlText(R.id.edtOfficeLocation);
		mContact.Department = getControlText(R.id.edtDepartment);

		mContact.Note = getControlText(R.id.txtNote);

		CheckBox chk;

		// An unchecked box clears the date field itself, not only the saved copy, so a later
		// saveState sees no date either.
		chk = (CheckBox) findViewById(R.id.chkBDay);
		if (!chk.isChecked())
		{
			mBirthDay = null;
		}

		chk = (CheckBox) findViewById(R.id.chkAnniversary);
		if (!chk.isChecked())
		{
			mAnniversary = null;
		}

		mContact.WeddingAnniversary = mAnniversary;
		mContact.Birthday = mBirthDay;

		// If this first save fails, nothing else is written and no refresh starts.
		if (!mContact.save(dbMain, ""))
		{
			return false;
		}

		/*
		 * Now, here do a little trick. If we're not syncing changes with the
		 * server, then delete the change, and start a new one with the
		 * "original" details, since we know they are correct on the phone!
		 */
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		// Runs only for edits whose provider does not need original info. The rows carrying the
		// original ContactID are deleted first, while that id is still in OriginalContactID, and
		// the contact is then saved again as a new row under its original ids. A null provider
		// goes to the next branch instead.
		if (bsp != null && !bsp.needsOriginalInfoForEdits() && Operation != 1)
		{
			// sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so
			// the clause compares it as a string literal.
			mContact.deleteWhere(dbMain, "ContactID=" + DatabaseUtils.sqlEscapeString(String.valueOf(mContact.OriginalContactID)), "");

			mContact.Operation = 1;
			mContact._id = -1;
			mContact.ContactID = mContact.OriginalContactID;
			mContact.OriginalContactID = null;
			mContact.ContactChangeKey = mContact.OriginalContactChangeKey;
			mContact.OriginalContactChangeKey = null;
			mContact.Direction = 1;
			mContact.Status = 1;

			if (!mContact.save(dbMain, ""))
			{
				return false;
			}
		} else if (Operation != 1 && shownId > 0)
		{
			// The listed row (Direction 1) takes the edited values too and keeps its ids.
			mContact._id = shownId;
			mContact.ContactID = mContact.OriginalContactID;
			mContact.ContactChangeKey = mContact.OriginalContactChangeKey;
			mContact.OriginalContactID = mContact.OriginalContactChangeKey = null;
			mContact.Operation = 0;
			mContact.Direction = 1;
			mContact.Status = 1;
			mContact.save(dbMain, "");
		}

		// Reached only when every checked save above succeeded.
		StartupReceiver.startRefreshing(this, null, true, false, false);
		return true;
	}

	/**
	 * The button's tag must hold the EditText it clears; onResume sets it with setTag before
	 * calling this.
	 */
	private void setupClearListener(ImageButton btn)
	{
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EditText txt = (EditText) v.getTag();
				txt.setText("");
			}
		});
	}

	/**
	 * Called at the end of each onResume. The tag button is shown only when the provider supports
	 * categories. Save finishes the activity only when saveContact returns true, so the screen
	 * stays open after a validation message.
	 */
	private void setupHandlers()
	{
		ImageButton btn = (ImageButton) findViewById(R.id.btnTag);
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp.supportsCategories())
		{
			final BaseActivity activity = this;
			btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Categorizer cat = new Categorizer();
					cat.pickCategories(mCurrentCats, activity);
				}
			});
			btn.setVisibility(View.VISIBLE);
		} else
		{
			btn.setVisibility(View.GONE);
		}
		btn = (ImageButton) findViewById(R.id.btnClose);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				EditContact.this.cancelAfterConfirm();
			}
		});
		btn = (ImageButton) findViewById(R.id.btnSave);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (EditContact.this.saveContact())
				{
					EditContact.this.finish();
				}
			}
		});
	}

	/**
	 * Formats the number with PhoneNumberUtils.formatNumber(String) once the field loses focus.
	 * Empty text is left alone, so clearing a field never triggers formatting.
	 */
	private void setupPhoneFormattingListener(EditText txt)
	{
		txt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{

			public void onFocusChange(View v, boolean hasFocus)
			{
				// Formatting happens only when an EditText (AppCompat inflates a subclass) loses
				// focus.
				if ( hasFocus || v == null || !(v instanceof EditText))
				{
					return;
				}
				
				EditText txt = (EditText)v;
				String phone = txt.getText().toString();
				if (phone == null || phone.length() <= 0)
				{
					return;
				}
				txt.setText(PhoneNumberUtils.formatNumber(phone));
			}
		});
	}

	/**
	 * Each text change in a name field recomputes the header through updateFullName.
	 */
	private void setupUpdateFullNameListener(EditText txt)
	{
		txt.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				updateFullName();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
	}

	/**
	 * Mirrors the company text into the header's Company view and also recomputes the full name,
	 * because getFullName falls back to the company when no name is present.
	 */
	private void setupUpdateOrgListener(EditText txt)
	{
		txt.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				TextView txt = (TextView) findViewById(R.id.Company);
				txt.setText(s);
				updateFullName();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
	}

	/**
	 * Mirrors the title text into the header's Title view.
	 */
	private void setupUpdateTitleListener(EditText txt)
	{
		txt.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				TextView txt = (TextView) findViewById(R.id.Title);
				txt.setText(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}
		});
	}

	/**
	 * Launches the scanner with request code 1009, which onActivityResult matches. If no activity
	 * answers the intent action, the exception is logged and the form stays as it is.
	 */
	private void startBCR()
	{
		try
		{
			Intent bcrInt = new Intent("com.intsig.bcr.NEW_CONTACT");
			startActivityForResult(bcrInt, 1009);
		} catch (Exception e)
		{
			CallLogger.Log("Exception opening BCR", e);
		}
	}

	/**
	 * Decodes mContact's Photo bytes, resizes them through ContactPhotoHelper and shows them, and
	 * a decode failure leaves the image unchanged. A tap opens ContactPhotoHelper.setContactPhoto
	 * only when the provider supports contact photos.
	 */
	private void updateContactPhoto(Contact contact)
	{
		// Work that photo yo.
		ImageView iv = (ImageView) this.findViewById(R.id.imgPhoto);

		if (mContact.Photo != null)
		{
			try
			{
				Bitmap bm = BitmapFactory.decodeByteArray(mContact.Photo, 0, mContact.Photo.length);
				bm = ContactPhotoHelper.resizePhoto(bm);
				iv.setImageBitmap(bm);
			} catch (Exception e)
			{
			}
		}
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp.supportsContactPhotos())
		{
			final Context ctx = this;
			iv.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					ContactPhotoHelper.setContactPhoto(ctx, mContact);
				}
			});
		}
	}

	/**
	 * Dispatches on request code. Every exception in here is swallowed, so a failed photo step
	 * leaves the form as it was.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			/*
			 * Remove the extra for this so it does not re-run
			 */
			Intent intent = getIntent();
			if (requestCode == 1009 && intent != null)
			{
				if (intent.getBooleanExtra("windroid.extra.START_BCR", false))
				{
					intent.removeExtra("windroid.extra.START_BCR");
				}
			}

			/*
			 * Now check status
			 */
			if (requestCode == 1009 && resultCode == RESULT_OK)
			{
				// The platform delivers this callback before onResume, so returning right after
				// setting bCapturedCard keeps onResume from painting over the scanned fields.
				getBCRFields(data);
				bCapturedCard = true;
				return;
			} else if (requestCode == 1012)
			{
				// A picked image comes back as a content URI. Its file path is read from the media
				// store and the decoded bitmap is sent to cropping. Request 1013 instead carries a
				// bitmap in the "data" extra or, without it, leaves the photo at the Uri saved
				// before capture, and 1014 takes the bitmap from the crop view.
				Cursor cursor = getContentResolver().query(data.getData(), new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor != null)
				{
					try
					{
						if (cursor.moveToFirst())
						{
							String path = cursor.getString(0);
							// Closed and nulled here so the finally block does not close it a
							// second time.
							cursor.close();
							cursor = null;
							Bitmap bm = BitmapFactory.decodeFile(path);
							ContactPhotoHelper.startCropPhoto(this, bm);
						}
					} catch (Exception e)
					{

					} finally
					{
						if (cursor != null)
						{
							cursor.close();
						}
					}
				}
			} else if (requestCode == 1013)
			{
				// The "data" extra holds a bitmap when the capture returned one. Otherwise the
				// image is read from the Uri kept in ContactPhotoHelper.mCurrentUriPic.
				ContactPhotoHelper.startCropPhoto(this, data != null && data.hasExtra("data") ? (Bitmap) data.getExtras().get("data")
						: MediaStore.Images.Media.getBitmap(getContentResolver(), ContactPhotoHelper.mCurrentUriPic));
			} else if (requestCode == 1014 && data != null)
			{
				// The cropped bitmap is read from ImageCropView, not from data, which only has to
				// be non-null for this branch.
				Bitmap bitmap = ImageCropView.getCroppedPhoto();
				ContactPhotoHelper.resizeAndUsePhoto(this, mContact, bitmap);
			}
		} catch (Exception e)
		{

		}
	}

	/**
	 * Only sets the layout; the fields are filled in onResume, so they are repainted on each
	 * return to the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		StoopidHelpers.setContentViewWithCatch(this, R.layout.editcontact);
	}

	/**
	 * Builds a date picker for the birthday or anniversary id, and other ids go to the superclass.
	 * An unset date is first replaced with today, so opening a picker leaves the field non-null
	 * even if the picker is dismissed; saveContact still drops it while its checkbox is unchecked.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;
		Calendar cal = Calendar.getInstance();

		switch (id)
		{
			case ANNIVERSARY_DIALOG_ID:
				// Get a default date for this.
				// get the current date
				if (StoopidHelpers.isNullOrEmpty(mAnniversary))
				{
					mAnniversary = new Date();
				}
				cal.setTime(mAnniversary);
				// create a new DatePickerDialog with values you want to show
				dlg = new DatePickerDialog(this, mAnniversarySetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;

			case BIRTHDAY_DIALOG_ID:
				// Get a default date for this.
				// get the current date
				if (StoopidHelpers.isNullOrEmpty(mBirthDay))
				{
					mBirthDay = new Date();
				}
				cal.setTime(mBirthDay);
				// create a new DatePickerDialog with values you want to show
				dlg = new LocalizedDatePicker(this, mBDaySetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;

			default:
				dlg = null;
			break;
		}

		if (dlg == null) return super.onCreateDialog(id);
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.editcontact, menu);
		// The categorize item stays in the menu but is disabled when the provider lacks category
		// support.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp.supportsCategories())
		{
		} else
		{
			MenuItem itm = menu.findItem(R.id.mnuCategorize);
			itm.setEnabled(false);
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Clears the onPause snapshot so it is not reapplied once the activity is destroyed.
		oldState = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass gets the first chance at the item. After that, true is returned for every
		// item, handled or not.
		if (super.onOptionsItemSelected(item)) return true;
		if (item.getItemId() == R.id.mnuSaveContact)
		{
			if (saveContact())
			{
				this.finish();
			}
		} else if (item.getItemId() == R.id.mnuDiscardContact)
		{
			this.cancelAfterConfirm();
		} else if (item.getItemId() == R.id.mnuCategorize)
		{
			Categorizer cat = new Categorizer();
			cat.pickCategories(mCurrentCats, this);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Every pause snapshots the fields, and the matching restore runs near the end of the next
		// onResume.
		this.saveState();
	}

	/**
	 * Managed dialogs are built once per id and then reused, so this runs before each showing to
	 * move the picker to the current date. It seeds today again when no date is set.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		DatePickerDialog DPD;
		Calendar cal = Calendar.getInstance();

		switch (id)
		{
			case ANNIVERSARY_DIALOG_ID:
				if (StoopidHelpers.isNullOrEmpty(mAnniversary))
				{
					mAnniversary = new Date();
				}

				cal.setTime(mAnniversary);
				DPD = (DatePickerDialog) dialog;
				DPD.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;

			case BIRTHDAY_DIALOG_ID:
				if (StoopidHelpers.isNullOrEmpty(mBirthDay))
				{
					mBirthDay = new Date();
				}

				cal.setTime(mBirthDay);
				DPD = (DatePickerDialog) dialog;
				DPD.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			break;

			default:
				super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Chooses the data source in this order: a database row by ITEM_ID, a row found by the
	 * phone-book id in the intent's URI, or plain extras for a new contact. Fields are painted
	 * from that source, then restoreSavedState overwrites them with unsaved edits, and only then
	 * are the folder spinner and button handlers set up.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		// A scanned business card has already filled the fields
		if (bCapturedCard)
		{
			return;
		}

		// If comming in from view this contact, get info from there, or the
		// OutLook.Contact object.
		Intent intent = getIntent();
		// Start empty so absent values read as unset below. getStringExtra can still put null back
		// into any of them.
		String LName = "";
		String FName = "";
		String FullName = "";
		String Email = "";
		String Phone = "";
		String Title = "";
		String Dept = "";
		String Company = "";
		String Mobile = "";
		String Fax = "";
		String Addr = "";
		String WebSite = "";


		if (intent != null)
		{
			// -1 means no ITEM_ID extra was given.
			long itemID = intent.getLongExtra("windroid.extra.ITEM_ID", -1l);
			if (itemID != -1)
			{
				SQLiteDatabase dbMain = BaseServiceProvider.getDatabase(this, true);
				mContact = Contact.getContactForID(dbMain, itemID);
			} else
			{
				Uri uri = intent.getData();

				if (uri != null)
				{
					/*
					 * Get contact so we can update the phone book
					 */
					SQLiteDatabase dbMain = BaseServiceProvider.getDatabase(this, true);
					// parseId reads the number after the URI's last slash, and it is narrowed to
					// int for getContactForPhoneID. A contact that is not found shows a message
					// and leaves the form empty, as for a new contact.
					itemID = ContentUris.parseId(uri);
					mContact = Contact.getContactForPhoneID(dbMain, (int) itemID);
					if (mContact == null)
					{
						UIHelpers.showMessage(getString(R.string.contact_not_found), getString(R.string.this_contact_was_not_found_in_the_touchdown_contact_list), this);
					} else
					{
						AccountParameters accountInfo = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
						// The warning appears only when account info exists and its constant
						// phone-book sync is off; the edit goes on either way.
						if (accountInfo != null && !accountInfo.isConstantContactSync())
						{
							UIHelpers.showMessage(getString(R.string.warning), getString(R.string.the_option_for_syncing_touchdown_contacts_to_the_phonebook_is_not_enabled_your_changes_may_not_be_reflected_in_the_phonebook_to_fix_this_please_turn_on_the_update_contact_changes_to_phone_option_in_touchdown_settings_), this);
						}
					}
				} else
				{
					// Runs of spaces are collapsed first, so "Smith,  Ann" becomes "Smith, Ann"
					// and gives last Smith and first Ann, while "Ann Smith" gives first Ann and
					// last Smith. For "Ann Q Smith" only the first two tokens are read, so the
					// last name becomes Q.
					String name = intent.getStringExtra("windroid.extra.CONTACT_NAME");
					if (name != null && name.length() > 0)
					{
						while (name.contains("  "))
						{
							name = name.replace("  ", " ");
						}

						if (name.contains(","))
						{
							String[] sarrName = name.split(",");
							if (sarrName.length > 0)
							{
								LName = sarrName[0].trim();
							}
							if (sarrName.length > 1)
							{
								FName = sarrName[1].trim();
							}
						} else
						{
							String[] sarrName = name.split(" ");
							if (sarrName.length > 0)
							{
								FName = sarrName[0].trim();
							}
							if (sarrName.length > 1)
							{
								LName = sarrName[1].trim();
							}
						}
					}
					// Built even when no name was given, which yields ", ". The FULLNAME, FNAME
					// and LNAME extras then override each part when non-empty.
					FullName = LName + ", " + FName;

					/*
					 * All this mode of passing data and getting it sucks, to get
					 * it working I will bypass some of the usual things.
					 */
					if (!StoopidHelpers.isNullOrEmpty(name = intent.getStringExtra("windroid.extra.CONTACT_FULLNAME")))
					{
						FullName = name;
					}

					if (!StoopidHelpers.isNullOrEmpty(name = intent.getStringExtra("windroid.extra.CONTACT_FNAME")))
					{
						FName = name;
					}

					if (!StoopidHelpers.isNullOrEmpty(name = intent.getStringExtra("windroid.extra.CONTACT_LNAME")))
					{
						LName = name;
					}

					Phone = intent.getStringExtra("windroid.extra.CONTACT_PHONE");
					Email = intent.getStringExtra("windroid.extra.CONTACT_EMAIL");
					Title = intent.getStringExtra("windroid.extra.CONTACT_TITLE");
					Dept = intent.getStringExtra("windroid.extra.CONTACT_DEPT");
					Company = intent.getStringExtra("windroid.extra.CONTACT_COMPANY");
					Mobile = intent.getStringExtra("windroid.extra.CONTACT_CELL");
					Fax = intent.getStringExtra("windroid.extra.CONTACT_FAX");
					Addr = intent.getStringExtra("windroid.extra.CONTACT_ADDRESS");
					WebSite = intent.getStringExtra("windroid.extra.CONTACT_WEBSITE");
				}
			}
		}

		// A loaded contact supplies the email, names, full name and categories, replacing anything
		// taken from extras.
		if (mContact != null)
		{
			updateContactPhoto(mContact);

			Email = mContact.Email1;
			FName = mContact.FirstName;
			LName = mContact.LastName;
			FullName = mContact.FullName;

			// Set up current cats
			if (mContact.CatIDs != null)
			{
				mCurrentCats = new StringBuilder(mContact.CatIDs);
			}
		}

		// These four go straight into setText below, so null from an extra or a contact field is
		// turned into an empty string first.
		if (Email == null)
		{
			Email = "";
		}

		if (FName == null)
		{
			FName = "";
		}
		if (LName == null)
		{
			LName = "";
		}
		if (FullName == null)
		{
			FullName = "";
		}

		/*
		 * The advanced controller panel.
		 */
		final View advPanel = findViewById(R.id.llayAdvancedPhones);
		// The extra-fields panel starts hidden on every resume; the button toggles it and swaps
		// its label.
		final Button advBtn = (Button) findViewById(R.id.btnMoreFields);
		advPanel.setVisibility(View.GONE);
		advBtn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (advPanel.getVisibility() == View.VISIBLE)
				{
					advPanel.setVisibility(View.GONE);
					advBtn.setText(R.string.more_fields);
				} else
				{
					advPanel.setVisibility(View.VISIBLE);
					advBtn.setText(R.string.less_fields);
				}
			}
		});

		TextView txtF = null;
		EditText txt = null;
		ImageButton btn = null;

		/*
		 * Get view references and paint
		 */
		txtF = (TextView) findViewById(R.id.fullName);
		txtF.setText(FullName);

		txt = (EditText) findViewById(R.id.txtWorkPhone);
		if (!StoopidHelpers.isNullOrEmpty(Phone))
		{
			txt.setText(Phone);
		}

		// For company and title the contact value is painted first and a non-empty extra then
		// wins. Extras are read only when no contact was loaded, so in practice only one source
		// applies.
		txtF = (TextView) findViewById(R.id.Company);
		if (mContact != null)
		{
			txtF.setText(mContact.Organization);
		}
		if (!StoopidHelpers.isNullOrEmpty(Company))
		{
			txtF.setText(Company);
		}

		txtF = (TextView) findViewById(R.id.Title);
		if (mContact != null)
		{
			txtF.setText(mContact.Title);
		}
		if (!StoopidHelpers.isNullOrEmpty(Title))
		{
			txtF.setText(Title);
		}

		EditText edt = null;

		// The listener is attached after setText, so this initial text does not trigger
		// updateFullName; the header keeps the FullName set above.
		edt = (EditText) findViewById(R.id.edtFirstName);
		edt.setText(FName);
		setupUpdateFullNameListener(edt);

		edt = (EditText) findViewById(R.id.edtLastName);
		edt.setText(LName);
		setupUpdateFullNameListener(edt);

		edt = (EditText) findViewById(R.id.edtMiddleName);
		if (mContact != null)
		{
			edt.setText(mContact.MI);
		}
		setupUpdateFullNameListener(edt);

		edt = (EditText) findViewById(R.id.edtCompany);
		if (mContact != null)
		{
			edt.setText(mContact.Organization);
		}
		if (!StoopidHelpers.isNullOrEmpty(Company))
		{
			edt.setText(Company);
		}
		setupUpdateOrgListener(edt);

		edt = (EditText) findViewById(R.id.edtTitle);
		if (mContact != null)
		{
			edt.setText(mContact.Title);
		}
		if (!StoopidHelpers.isNullOrEmpty(Title))
		{
			edt.setText(Title);
		}
		setupUpdateTitleListener(edt);

		edt = (EditText) findViewById(R.id.edtWebSite);
		if (mContact != null)
		{
			edt.setText(mContact.WebPage);
		}
		if (!StoopidHelpers.isNullOrEmpty(WebSite))
		{
			edt.setText(WebSite);
		}

		// Each phone and fax field takes the contact value only when it is non-empty, then the
		// matching extra if there is one. Its clear button is tagged with the field for
		// setupClearListener, and the field is reformatted when it loses focus.
		txt = (EditText) findViewById(R.id.txtWorkPhone);
		if (mContact != null && mContact.WPhone != null && mContact.WPhone.length() > 0)
		{
			txt.setText(mContact.WPhone);
		}
		if (!StoopidHelpers.isNullOrEmpty(Phone))
		{
			txt.setText(Phone);
		}
		btn = (ImageButton) findViewById(R.id.btnClearWorkPhone);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtHomePhone);
		if (mContact != null && mContact.HPhone != null && mContact.HPhone.length() > 0)
		{
			txt.setText(mContact.HPhone);
		}
		btn = (ImageButton) findViewById(R.id.btnClearHomePhone);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtWorkPhone2);
		if (mContact != null && mContact.WPhone2 != null && mContact.WPhone2.length() > 0)
		{
			txt.setText(mContact.WPhone2);
		}
		btn = (ImageButton) findViewById(R.id.btnClearWorkPhone2);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtHomePhone2);
		if (mContact != null && mContact.HPhone2 != null && mContact.HPhone2.length() > 0)
		{
			txt.setText(mContact.HPhone2);
		}
		btn = (ImageButton) findViewById(R.id.btnClearHomePhone2);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtMobilePhone);
		if (mContact != null && mContact.MPhone != null && mContact.MPhone.length() > 0)
		{
			txt.setText(mContact.MPhone);
		}
		if (!StoopidHelpers.isNullOrEmpty(Mobile))
		{
			txt.setText(Mobile);
		}
		btn = (ImageButton) findViewById(R.id.btnClearMobilePhone);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtCarPhone);
		if (mContact != null && mContact.CarPhone != null && mContact.CarPhone.length() > 0)
		{
			txt.setText(mContact.CarPhone);
		}
		btn = (ImageButton) findViewById(R.id.btnClearCarPhone);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtRadioPhone);
		if (mContact != null && mContact.RadioPhone != null && mContact.RadioPhone.length() > 0)
		{
			txt.setText(mContact.RadioPhone);
		}
		btn = (ImageButton) findViewById(R.id.btnClearRadioPhone);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtPager);
		if (mContact != null && mContact.Pager != null && mContact.Pager.length() > 0)
		{
			txt.setText(mContact.Pager);
		}
		btn = (ImageButton) findViewById(R.id.btnClearPager);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtAsstPhone);
		if (mContact != null && mContact.AssistPhone != null && mContact.AssistPhone.length() > 0)
		{
			txt.setText(mContact.AssistPhone);
		}
		btn = (ImageButton) findViewById(R.id.btnClearAsstPhone);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtHomeFax);
		if (mContact != null && mContact.HFax != null && mContact.HFax.length() > 0)
		{
			txt.setText(mContact.HFax);
		}
		btn = (ImageButton) findViewById(R.id.btnClearHomeFax);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtOfficeFax);
		if (mContact != null && mContact.WFax != null && mContact.WFax.length() > 0)
		{
			txt.setText(mContact.WFax);
		}
		if (!StoopidHelpers.isNullOrEmpty(Fax))
		{
			txt.setText(Fax);
		}
		btn = (ImageButton) findViewById(R.id.btnClearOfficeFax);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		txt = (EditText) findViewById(R.id.txtOtherFax);
		if (mContact != null && mContact.OFax != null && mContact.OFax.length() > 0)
		{
			txt.setText(mContact.OFax);
		}
		btn = (ImageButton) findViewById(R.id.btnClearOtherFax);
		btn.setTag(txt);
		setupClearListener(btn);
		setupPhoneFormattingListener(txt);

		// Email and address fields get clear buttons but no phone formatting.
		txt = (EditText) findViewById(R.id.txtEmail1);
		if (mContact != null && mContact.Email1 != null && mContact.Email1.length() > 0)
		{
			txt.setText(mContact.Email1);
		}
		if (!StoopidHelpers.isNullOrEmpty(Email))
		{
			txt.setText(Email);
		}
		btn = (ImageButton) findViewById(R.id.btnClearEmail1);
		btn.setTag(txt);
		setupClearListener(btn);

		txt = (EditText) findViewById(R.id.txtEmail2);
		if (mContact != null && mContact.Email2 != null && mContact.Email2.length() > 0)
		{
			txt.setText(mContact.Email2);
		}
		btn = (ImageButton) findViewById(R.id.btnClearEmail2);
		btn.setTag(txt);
		setupClearListener(btn);

		txt = (EditText) findViewById(R.id.txtEmail3);
		if (mContact != null && mContact.Email3 != null && mContact.Email3.length() > 0)
		{
			txt.setText(mContact.Email3);
		}
		btn = (ImageButton) findViewById(R.id.btnClearEmail3);
		btn.setTag(txt);
		setupClearListener(btn);

		txt = (EditText) findViewById(R.id.txtWAddress);
		if (mContact != null && mContact.WAddress != null && mContact.WAddress.length() > 0)
		{
			txt.setText(mContact.WAddress);
		}
		if (!StoopidHelpers.isNullOrEmpty(Addr))
		{
			txt.setText(Addr);
		}
		btn = (ImageButton) findViewById(R.id.btnClearWAddress);
		btn.setTag(txt);
		setupClearListener(btn);

		txt = (EditText) findViewById(R.id.txtHAddress);
		if (mContact != null && mContact.HAddress != null && mContact.HAddress.length() > 0)
		{
			txt.setText(mContact.HAddress);
		}
		btn = (ImageButton) findViewById(R.id.btnClearHAddress);
		btn.setTag(txt);
		setupClearListener(btn);

		txt = (EditText) findViewById(R.id.txtOAddress);
		if (mContact != null && mContact.OAddress != null && mContact.OAddress.length() > 0)
		{
			txt.setText(mContact.OAddress);
		}
		btn = (ImageButton) findViewById(R.id.btnClearOAddress);
		btn.setTag(txt);
		setupClearListener(btn);
		
		// The note field gets no clear button.
		txt = (EditText) findViewById(R.id.txtNote);
		if (mContact != null && mContact.Note != null && mContact.Note.length() > 0)
		{
			txt.setText(mContact.Note);
		}

		// The extra name fields and both dates come from a loaded contact. For a new contact only
		// the department is seeded, from the CONTACT_DEPT extra.
		if (mContact != null)
		{
			putTextField(R.id.edtSpouseName, mContact.SpouseName);
			putTextField(R.id.edtAssistantName, mContact.AssistantName);
			putTextField(R.id.edtMgrName, mContact.ManagerName);
			putTextField(R.id.edtOfficeLocation, mContact.OfficeLocation);
			putTextField(R.id.edtDepartment, mContact.Department);

			mBirthDay = mContact.getBirthday();
			mAnniversary = mContact.getAnniversary();
		} else
		{
			putTextField(R.id.edtDepartment, Dept);
		}
		// Date buttons are drawn from the loaded dates, and restoreSavedState may then replace
		// fields and dates and redraw them. handleFolderSpinner runs once mContact is settled,
		// because it hides itself for contacts that already have a folder.
		updateDateButtons();
		restoreSavedState();
		handleFolderSpinner();
		setupHandlers();
	}

	@Override
	public void onStart()
	{
		// Starts the scanner when the intent asks for it; onActivityResult removes that extra so a
		// later onStart does not launch it again. The edit options table is hidden on every start.
		super.onStart();
		Intent intent = getIntent();

		if (intent != null)
		{
			if (intent.getBooleanExtra("windroid.extra.START_BCR", false))
			{
				startBCR();
			}
		}
		findViewById(R.id.tblEditOptions).setVisibility(View.GONE);
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * Reapplies the onPause snapshot field by field, then sets oldState to null so a snapshot is
	 * applied at most once. Any exception while reading it is swallowed, and the fields keep their
	 * painted values.
	 */
	@Override
	protected void restoreSavedState()
	{
		if (oldState != null)
		{
			try
			{
				// "###" marks state saved for a contact with no ContactID yet. State is restored
				// only when it belongs to the same contact, so edits are never carried into a
				// different one. A brand-new contact (mContact null) takes back the "###" state.
				String contactID = oldState.getString("ContactID");
				if (contactID == null)
				{
					return;
				}

				boolean restore = false;
				if (mContact == null && contactID.equals("###"))
				{
					restore = true;
				}
				if (mContact != null)
				{
					if (StoopidHelpers.isNullOrEmpty(mContact.ContactID) && contactID.equals("###"))
					{
						restore = true;
					} 
					
					if ( !StoopidHelpers.isNullOrEmpty(mContact.ContactID) && contactID.equals(mContact.ContactID))
					{
						restore = true;
					}
				}
				if (restore)
				{
					unBundleState(oldState, "edtFirstName", R.id.edtFirstName);
					unBundleState(oldState, "edtLastName", R.id.edtLastName);
					unBundleState(oldState, "edtMiddleName", R.id.edtMiddleName);
					unBundleState(oldState, "edtCompany", R.id.edtCompany);
					unBundleState(oldState, "edtTitle", R.id.edtTitle);
					unBundleState(oldState, "edtWebSite", R.id.edtWebSite);
					unBundleState(oldState, "txtWorkPhone", R.id.txtWorkPhone);
					unBundleState(oldState, "txtHomePhone", R.id.txtHomePhone);
					unBundleState(oldState, "txtWorkPhone2", R.id.txtWorkPhone2);
					unBundleState(oldState, "txtHomePhone2", R.id.txtHomePhone2);
					unBundleState(oldState, "txtMobilePhone", R.id.txtMobilePhone);
					unBundleState(oldState, "txtCarPhone", R.id.txtCarPhone);
					unBundleState(oldState, "txtRadioPhone", R.id.txtRadioPhone);
					unBundleState(oldState, "txtPager", R.id.txtPager);
					unBundleState(oldState, "txtAsstPhone", R.id.txtAsstPhone);
					unBundleState(oldState, "txtHomeFax", R.id.txtHomeFax);
					unBundleState(oldState, "txtOfficeFax", R.id.txtOfficeFax);
					unBundleState(oldState, "txtOtherFax", R.id.txtOtherFax);
					unBundleState(oldState, "txtEmail1", R.id.txtEmail1);
					unBundleState(oldState, "txtEmail2", R.id.txtEmail2);
					unBundleState(oldState, "txtEmail3", R.id.txtEmail3);
					unBundleState(oldState, "txtWAddress", R.id.txtWAddress);
					unBundleState(oldState, "txtHAddress", R.id.txtHAddress);
					unBundleState(oldState, "txtOAddress", R.id.txtOAddress);
					unBundleState(oldState, "edtSpouseName", R.id.edtSpouseName);
					unBundleState(oldState, "edtAssistantName", R.id.edtAssistantName);
					unBundleState(oldState, "edtMgrName", R.id.edtMgrName);
					unBundleState(oldState, "edtOfficeLocation", R.id.edtOfficeLocation);
					unBundleState(oldState, "edtDepartment", R.id.edtDepartment);
					unBundleState(oldState, "txtNote", R.id.txtNote);
					// getLong returns -1 when saveState stored no date. Only positive millisecond
					// values replace the current dates.
					long bday = oldState.getLong("Birthday", -1);
					long Anniversary = oldState.getLong("Anniversary", -1);

					if (bday > 0)
					{
						mBirthDay = new Date(bday);
					}
					if (Anniversary > 0)
					{
						mAnniversary = new Date(Anniversary);
					}
					updateDateButtons();
				}
			} catch (Exception e)
			{}
			oldState = null;
		}
	}

	/**
	 * Snapshots every form field and the two dates into a new oldState bundle, under the same keys
	 * restoreSavedState reads. No checkbox state is stored; updateDateButtons later rebuilds the
	 * boxes from whether each date is set.
	 */
	@Override
	protected void saveState()
	{
		oldState = new Bundle();
		Bundle bun = oldState;
		
		if (mContact != null && !StoopidHelpers.isNullOrEmpty(mContact.ContactID))
		{
			bun.putString("ContactID", mContact.ContactID);
		}else{
			bun.putString("ContactID", "###");		
		}

		bundleState(bun, "edtFirstName", getControlText(R.id.edtFirstName));
		bundleState(bun, "edtLastName", getControlText(R.id.edtLastName));
		bundleState(bun, "edtMiddleName", getControlText(R.id.edtMiddleName));
		bundleState(bun, "edtCompany", getControlText(R.id.edtCompany));
		bundleState(bun, "edtTitle", getControlText(R.id.edtTitle));
		bundleState(bun, "edtWebSite", getControlText(R.id.edtWebSite));
		bundleState(bun, "txtWorkPhone", getControlText(R.id.txtWorkPhone));
		bundleState(bun, "txtHomePhone", getControlText(R.id.txtHomePhone));
		bundleState(bun, "txtWorkPhone2", getControlText(R.id.txtWorkPhone2));
		bundleState(bun, "txtHomePhone2", getControlText(R.id.txtHomePhone2));
		bundleState(bun, "txtMobilePhone", getControlText(R.id.txtMobilePhone));
		bundleState(bun, "txtCarPhone", getControlText(R.id.txtCarPhone));
		bundleState(bun, "txtRadioPhone", getControlText(R.id.txtRadioPhone));
		bundleState(bun, "txtPager", getControlText(R.id.txtPager));
		bundleState(bun, "txtAsstPhone", getControlText(R.id.txtAsstPhone));
		bundleState(bun, "txtHomeFax", getControlText(R.id.txtHomeFax));
		bundleState(bun, "txtOfficeFax", getControlText(R.id.txtOfficeFax));
		bundleState(bun, "txtOtherFax", getControlText(R.id.txtOtherFax));
		bundleState(bun, "txtEmail1", getControlText(R.id.txtEmail1));
		bundleState(bun, "txtEmail2", getControlText(R.id.txtEmail2));
		bundleState(bun, "txtEmail3", getControlText(R.id.txtEmail3));
		bundleState(bun, "txtWAddress", getControlText(R.id.txtWAddress));
		bundleState(bun, "txtHAddress", getControlText(R.id.txtHAddress));
		bundleState(bun, "txtOAddress", getControlText(R.id.txtOAddress));
		bundleState(bun, "edtSpouseName", getControlText(R.id.edtSpouseName));
		bundleState(bun, "edtAssistantName", getControlText(R.id.edtAssistantName));
		bundleState(bun, "edtMgrName", getControlText(R.id.edtMgrName));
		bundleState(bun, "edtOfficeLocation", getControlText(R.id.edtOfficeLocation));
		bundleState(bun, "edtDepartment", getControlText(R.id.edtDepartment));
		bundleState(bun, "txtNote", getControlText(R.id.txtNote));

		// Each date is stored only when set, so restore otherwise gets the -1 default.
		if (mBirthDay != null)
		{
			bundleState(bun, "Birthday", mBirthDay.getTime());
		}

		if (mAnniversary != null)
		{
			bundleState(bun, "Anniversary", mAnniversary.getTime());
		}
	}

	/**
	 * Shows each date as weekday, two-digit day and short month with no year, or the not-set text.
	 * It ticks the checkbox when a date exists and enables the button only while the box is
	 * ticked. It runs again after each pick or restore and replaces the click and check listeners
	 * each time.
	 */
	protected void updateDateButtons()
	{
		// capture our View elements
		Button dateButton = (Button) findViewById(R.id.btnBirthDay);

		if (!StoopidHelpers.isNullOrEmpty(mBirthDay))
		{
			// display the current date
			dateButton.setText(DateFormat.format("EEE, dd MMM", mBirthDay));
		} else
		{
			dateButton.setText(R.string.not_set);
		}
		dateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(EditContact.BIRTHDAY_DIALOG_ID);
			}
		});

		CheckBox chkBDay = (CheckBox) findViewById(R.id.chkBDay);
		chkBDay.setChecked(!(StoopidHelpers.isNullOrEmpty(mBirthDay)));
		dateButton.setEnabled(chkBDay.isChecked());

		chkBDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((Button) findViewById(R.id.btnBirthDay)).setEnabled(isChecked);
			}
		});

		dateButton = (Button) findViewById(R.id.btnAnniversary);

		if (!StoopidHelpers.isNullOrEmpty(mAnniversary))
		{
			// display the current date
			dateButton.setText(DateFormat.format("EEE, dd MMM", mAnniversary));
		} else
		{
			dateButton.setText(R.string.not_set);
		}
		dateButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(EditContact.ANNIVERSARY_DIALOG_ID);
			}
		});

		CheckBox aday = (CheckBox) findViewById(R.id.chkAnniversary);
		aday.setChecked(!(StoopidHelpers.isNullOrEmpty(mAnniversary)) ? true : false);
		dateButton.setEnabled(aday.isChecked());

		aday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				((Button) findViewById(R.id.btnAnniversary)).setEnabled(isChecked);
			}
		});
	}

	/**
	 * Recomputes the header from the current name and company fields. When getFullName gives
	 * nothing, the new-contact placeholder is shown.
	 */
	protected void updateFullName()
	{
		String FName = getControlText(R.id.edtFirstName);
		String LName = getControlText(R.id.edtLastName);
		String MI = getControlText(R.id.edtMiddleName);
		String Comp = getControlText(R.id.edtCompany);

		TextView txtView = (TextView) findViewById(R.id.fullName);

		String FullName = getFullName(LName, MI, FName, Comp);
		if (StoopidHelpers.isNullOrEmpty(FullName))
		{
			txtView.setText(R.string._new_contact_);
		} else
		{
			txtView.setText(FullName);
		}

		return;
	}

	/**
	 * Stores the picked anniversary at local midnight. The Date constructor takes the year minus
	 * 1900 and a zero-based month, so a picked year 2000 is passed as 100. The setters repeat
	 * those values and zero the time before the buttons are redrawn.
	 */
	private DatePickerDialog.OnDateSetListener	mAnniversarySetListener	= new DatePickerDialog.OnDateSetListener()
																		{
																			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
																			{
																				mAnniversary = new Date(year - 1900, monthOfYear, dayOfMonth);
																				mAnniversary.setDate(dayOfMonth);
																				mAnniversary.setMonth(monthOfYear);
																				mAnniversary.setYear(year - 1900);
																				mAnniversary.setHours(0);
																				mAnniversary.setMinutes(0);
																				mAnniversary.setSeconds(0);
																				updateDateButtons();
																			}
																		};

	/**
	 * Works the same way as the anniversary listener, but writes mBirthDay.
	 */
	private DatePickerDialog.OnDateSetListener	mBDaySetListener		= new DatePickerDialog.OnDateSetListener()
																		{
																			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
																			{
																				mBirthDay = new Date(year - 1900, monthOfYear, dayOfMonth);
																				mBirthDay.setDate(dayOfMonth);
																				mBirthDay.setMonth(monthOfYear);
																				mBirthDay.setYear(year - 1900);
																				mBirthDay.setHours(0);
																				mBirthDay.setMinutes(0);
																				mBirthDay.setSeconds(0);
																				updateDateButtons();
																			}
																		};
}
