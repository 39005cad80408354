/*
 * Mirrors the app's contacts into the phone's address book under one account of its own type and a
 * fixed name. insertContactToPhone makes sure the account exists and drops the contact's earlier
 * copy. It then writes a raw contact plus its data rows in one batch and records the new raw id in
 * the contact. The delete and clear calls undo this by raw id or by SYNC1. Every write goes
 * through asSyncAdapter URIs, and a LongWrapper can carry the group id across calls so that a bulk
 * copy looks it up only once.
 */
package com.fennolix.contacthelpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.LongWrapper;

import java.util.ArrayList;

/**
 * The phone-book account (type com.fennolix.account) that owns the contacts copied to the phone.
 * Each copied contact is one raw contact whose SYNC1 holds the ContactID; its id is kept in the
 * contact's PhoneBookID.
 */
public class NDAccountManager {
	static final String TYPE = Constants.ND_ANDROID_ACCOUNT_TYPE;

	/**
	 * The fixed name is used for the account, its raw contacts and its group title, so all methods
	 * work on a single account.
	 */
	public static String getAccountName() {
		return "Nitroid";
	}

	public static Account getOrCreateAccount(Context ctx, String name) {
		AccountManager am = AccountManager.get(ctx);
		// An existing account of this type with the same name is reused, so repeated calls never
		// add a second one.
		for (Account a : am.getAccountsByType(TYPE))
			if (a.name.equals(name))
				return a;
		Account acc = new Account(name, TYPE);
		try {
			if (!am.addAccountExplicitly(acc, Constants.ND_ANDROID_ACCOUNT_PWD, null))
				return null;
			ContentResolver.setIsSyncable(acc, ContactsContract.AUTHORITY, 1);
			ContentValues cv = new ContentValues();
			cv.put(ContactsContract.Settings.ACCOUNT_NAME, name);
			cv.put(ContactsContract.Settings.ACCOUNT_TYPE, TYPE);
			// UNGROUPED_VISIBLE makes the account's contacts visible even when they belong to no
			// group.
			cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
			ctx.getContentResolver().insert(asSyncAdapter(ContactsContract.Settings.CONTENT_URI), cv);
		} catch (Exception e) {
			CallLogger.Log("Exception creating phone account", e);
		}
		// A failure after the account was added is logged, and the account is still returned.
		return acc;
	}

	/** Removes the account, and with it every contact copied to the phone. */
	public static void nukeAccounts(Context ctx) {
		AccountManager am = AccountManager.get(ctx);
		// Every account of the type is removed whatever its name; a failure is logged and the
		// remaining accounts are still removed.
		for (Account a : am.getAccountsByType(TYPE)) {
			try {
				am.removeAccountExplicitly(a);
			} catch (Exception e) {
				CallLogger.Log("Exception removing phone account", e);
			}
		}
	}

	/**
	 * Deletes the copied contacts; with preserveExisting only those whose contact is no longer in
	 * the app.
	 */
	public static boolean clearPhoneGroups(Context ctx, boolean preserveExisting) {
		try {
			ContentResolver cr = ctx.getContentResolver();
			String where = RawContacts.ACCOUNT_NAME + "=? and " + RawContacts.ACCOUNT_TYPE + "=?";
			String[] args = new String[] { getAccountName(), TYPE };
			// Without preserveExisting, one bulk delete removes all raw contacts of the account.
			if (!preserveExisting) {
				cr.delete(asSyncAdapter(RawContacts.CONTENT_URI), where, args);
				return true;
			}
			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
			Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID, RawContacts.SYNC1 }, where, args, null);
			try {
				while (c != null && c.moveToNext()) {
					String id = c.getString(1);
					// Rows with no SYNC1, or whose id no longer finds a contact in the app
					// database, are deleted one by one.
					if (id == null || Contact.getContactForID(db, id) == null)
						deleteRaw(cr, c.getLong(0));
				}
			} finally {
				if (c != null)
					c.close();
			}
			return true;
		} catch (Exception e) {
			CallLogger.Log("Exception clearing phone contacts", e);
			return false;
		}
	}

	/**
	 * Writes the contact as a raw contact of the account (replacing its earlier copy) in the
	 * account's group; exchangeGroupId caches the group id between calls.
	 */
	public static boolean insertContactToPhone(Context ctx, Contact ct, LongWrapper exchangeGroupId, boolean showToast) {
		if (ct == null)
			return false;
		try {
			ContentResolver cr = ctx.getContentResolver();
			getOrCreateAccount(ctx, getAccountName());
			// Deleting the earlier copy first means that re-inserting a contact replaces it
			// instead of adding a duplicate.
			if (ct.PhoneBookID > 0)
				deleteRaw(cr, ct.PhoneBookID);
			// The cached group id is used when it is above zero; otherwise the group is looked up
			// or created, and its id is written back to the wrapper.
			long group = exchangeGroupId != null && exchangeGroupId.Value > 0 ? exchangeGroupId.Value : getGroupId(cr);
			if (exchangeGroupId != null)
				exchangeGroupId.Value = group;

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// This insert must stay first: every data row refers back to result 0 for its raw
			// contact id, and result 0 is read below for the new id. SYNC1 falls back to the local
			// _id when ContactID is null.
			ops.add(ContentProviderOperation.newInsert(asSyncAdapter(RawContacts.CONTENT_URI))
					.withValue(RawContacts.ACCOUNT_NAME, getAccountName()).withValue(RawContacts.ACCOUNT_TYPE, TYPE)
					.withValue(RawContacts.SYNC1, ct.ContactID != null ? ct.ContactID : "" + ct._id).build());
			addRow(ops, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredName.GIVEN_NAME, ct.FirstName,
					CommonDataKinds.StructuredName.MIDDLE_NAME, ct.MI, CommonDataKinds.StructuredName.FAMILY_NAME, ct.LastName,
					CommonDataKinds.StructuredName.PREFIX, ct.Prefix, CommonDataKinds.StructuredName.SUFFIX, ct.Suffix,
					CommonDataKinds.StructuredName.DISPLAY_NAME, ct.FullName != null ? ct.FullName : ct.FileAs);
			// phones and types are parallel arrays, so index i of one gives the phone type of
			// index i of the other; for example index 4, MPhone, is stored as TYPE_MOBILE. Empty
			// numbers make no row.
			String[] phones = { ct.WPhone, ct.WPhone2, ct.HPhone, ct.HPhone2, ct.MPhone, ct.CarPhone, ct.Pager, ct.WFax, ct.HFax,
					ct.OFax, ct.AssistPhone, ct.CompanyMainPhone, ct.RadioPhone, ct.MMS };
			int[] types = { CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Phone.TYPE_HOME,
					CommonDataKinds.Phone.TYPE_HOME, CommonDataKinds.Phone.TYPE_MOBILE, CommonDataKinds.Phone.TYPE_CAR,
					CommonDataKinds.Phone.TYPE_PAGER, CommonDataKinds.Phone.TYPE_FAX_WORK, CommonDataKinds.Phone.TYPE_FAX_HOME,
					CommonDataKinds.Phone.TYPE_OTHER_FAX, CommonDataKinds.Phone.TYPE_ASSISTANT,
					CommonDataKinds.Phone.TYPE_COMPANY_MAIN, CommonDataKinds.Phone.TYPE_RADIO, CommonDataKinds.Phone.TYPE_MMS };
			for (int i = 0; i < phones.length; i++)
				if (!StoopidHelpers.isNullOrEmpty(phones[i]))
					addRow(ops, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER,
							ContactsBridge.sanitizePhone(phones[i]), CommonDataKinds.Phone.TYPE, types[i]);
			String[] mails = { ct.Email1, ct.Email2, ct.Email3 };
			// Email1 is stored as work, Email2 as home and Email3 as other.
			int[] mailTypes = { CommonDataKinds.Email.TYPE_WORK, CommonDataKinds.Email.TYPE_HOME, CommonDataKinds.Email.TYPE_OTHER };
			for (int i = 0; i < mails.length; i++)
				if (!StoopidHelpers.isNullOrEmpty(mails[i]))
					addRow(ops, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, mails[i],
							CommonDataKinds.Email.TYPE, mailTypes[i]);
			addRow(ops, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, CommonDataKinds.Organization.COMPANY, ct.Organization,
					CommonDataKinds.Organization.TITLE, ct.Title, CommonDataKinds.Organization.DEPARTMENT, ct.Department,
					CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK);
			addAddress(ops, ct.WAddress, CommonDataKinds.StructuredPostal.TYPE_WORK);
			addAddress(ops, ct.HAddress, CommonDataKinds.StructuredPostal.TYPE_HOME);
			addAddress(ops, ct.OAddress, CommonDataKinds.StructuredPostal.TYPE_OTHER);
			addRow(ops, CommonDataKinds.Website.CONTENT_ITEM_TYPE, CommonDataKinds.Website.URL, ct.WebPage);
			addRow(ops, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, CommonDataKinds.Nickname.NAME, ct.NickName);
			String note = ct.Note;
			// Notes longer than MAX_NOTE_SIZE are cut to that many characters.
			if (note != null && note.length() > ContactsBridge.MAX_NOTE_SIZE)
				note = note.substring(0, ContactsBridge.MAX_NOTE_SIZE);
			addRow(ops, CommonDataKinds.Note.CONTENT_ITEM_TYPE, CommonDataKinds.Note.NOTE, note);
			if (ct.Photo != null && ct.Photo.length > 0)
				addRow(ops, CommonDataKinds.Photo.CONTENT_ITEM_TYPE, CommonDataKinds.Photo.PHOTO, ct.Photo);
			// With no group (-1) the contact is written without membership; the long id counts as
			// content in addRow, so this row is kept.
			if (group > 0)
				addRow(ops, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, CommonDataKinds.GroupMembership.GROUP_ROW_ID, group);

			// The first result is the raw contact insert, and the last segment of its URI is the
			// new raw id.
			Uri raw = cr.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri;
			setPhoneBookID(ct, Long.parseLong(raw.getLastPathSegment()));
			if (showToast)
				UIHelpers.showToast(ctx, "Added to phone book: " + (ct.FullName != null ? ct.FullName : ct.FileAs));
			return true;
		} catch (Exception e) {
			CallLogger.Log("Exception adding contact to phone", e);
			return false;
		}
	}

	public static void insertContactPhotoToPhone(Context ctx, Contact ct) {
		// This needs an existing phone copy and a non-empty photo; otherwise nothing happens.
		if (ct == null || ct.PhoneBookID <= 0 || ct.Photo == null || ct.Photo.length == 0)
			return;
		try {
			ContentResolver cr = ctx.getContentResolver();
			// Old photo rows of the raw contact are deleted first, so the new photo replaces them
			// rather than adding to them.
			cr.delete(asSyncAdapter(Data.CONTENT_URI), Data.RAW_CONTACT_ID + "=? and " + Data.MIMETYPE + "=?",
					new String[] { "" + ct.PhoneBookID, CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
			ContentValues cv = new ContentValues();
			cv.put(Data.RAW_CONTACT_ID, ct.PhoneBookID);
			cv.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			cv.put(CommonDataKinds.Photo.PHOTO, ct.Photo);
			cr.insert(asSyncAdapter(Data.CONTENT_URI), cv);
		} catch (Exception e) {
			CallLogger.Log("Exception setting phone contact photo", e);
		}
	}

	public static void deleteContactFromPhone(Context ctx, Contact ct) {
		if (ct == null)
			return;
		try {
			ContentResolver cr = ctx.getContentResolver();
			// The copy is deleted by raw id when that is known, otherwise by SYNC1 across any
			// account of this type; with neither, only the link is reset.
			if (ct.PhoneBookID > 0)
				deleteRaw(cr, ct.PhoneBookID);
			else if (ct.ContactID != null)
				cr.delete(asSyncAdapter(RawContacts.CONTENT_URI), RawContacts.ACCOUNT_TYPE + "=? and " + RawContacts.SYNC1 + "=?",
						new String[] { TYPE, ct.ContactID });
			// -1 marks the contact as having no phone copy.
			setPhoneBookID(ct, -1);
		} catch (Exception e) {
			CallLogger.Log("Exception deleting phone contact", e);
		}
	}

	/** Copies every contact of the app to the phone, showing "n of total" on the status strip. */
	public static void copyAllContacts(Context ctx, StatusBarUpdater progress) {
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		ArrayList<DBBase> all = new Contact().loadWhere(db, false, null, null, null, null, null, null, null, "");
		if (all == null)
			return;
		// The group id starts at -1, so the first insert finds or makes the group and the rest
		// reuse its id.
		LongWrapper group = new LongWrapper(-1L);
		for (int i = 0; i < all.size(); i++) {
			if (progress != null)
				progress.setStatusValues("Copying contacts to phone", (i + 1) + " / " + all.size());
			insertContactToPhone(ctx, (Contact) all.get(i), group, false);
		}
		if (progress != null)
			progress.setStatusValues("Copied contacts to phone", "" + all.size());
	}

	private static Uri asSyncAdapter(Uri uri) {
		// Marking the caller as a sync adapter makes the provider remove deleted raw contacts at
		// once rather than only flagging them as deleted.
		return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	private static void deleteRaw(ContentResolver cr, long rawId) {
		cr.delete(asSyncAdapter(RawContacts.CONTENT_URI), RawContacts._ID + "=?", new String[] { "" + rawId });
	}

	/** Id of the account's contact group, made when missing; -1 when it cannot be had. */
	private static long getGroupId(ContentResolver cr) {
		// The group is the one whose title equals the account name; the same three values are
		// reused to create it when it is missing.
		String[] args = new String[] { getAccountName(), TYPE, getAccountName() };
		Cursor c = cr.query(Groups.CONTENT_URI, new String[] { Groups._ID },
				Groups.ACCOUNT_NAME + "=? and " + Groups.ACCOUNT_TYPE + "=? and " + Groups.TITLE + "=?", args, null);
		try {
			if (c != null && c.moveToFirst())
				return c.getLong(0);
		} finally {
			if (c != null)
				c.close();
		}
		ContentValues cv = new ContentValues();
		cv.put(Groups.ACCOUNT_NAME, args[0]);
		cv.put(Groups.ACCOUNT_TYPE, args[1]);
		cv.put(Groups.TITLE, args[2]);
		cv.put(Groups.GROUP_VISIBLE, 1);
		Uri g = cr.insert(asSyncAdapter(Groups.CONTENT_URI), cv);
		// A null insert result gives -1, which insertContactToPhone treats as no group.
		return g == null ? -1 : Long.parseLong(g.getLastPathSegment());
	}

	/** One data row of the new raw contact from key/value pairs; skipped when all values are empty. */
	private static void addRow(ArrayList<ContentProviderOperation> ops, String mime, Object... kv) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(asSyncAdapter(Data.CONTENT_URI))
				.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, mime);
		boolean any = false;
		// kv alternates column name and value; an empty string counts as missing and is not
		// written.
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof String && ((String) v).length() == 0)
				v = null;
			if (v != null) {
				b.withValue((String) kv[i], v);
				// Integer values, the type codes, are written but do not count as content, so a
				// row holding only a type is dropped; for example, an organization with no
				// company, title or department adds nothing.
				any |= !(v instanceof Integer);
			}
		}
		if (any)
			ops.add(b.build());
	}

	private static void addAddress(ArrayList<ContentProviderOperation> ops, String addr, int type) {
		if (StoopidHelpers.isNullOrEmpty(addr))
			return;
		// Lines map by position to street, city, region, postcode and country; a two-line value
		// fills only street and city, and lines past the fifth are ignored.
		String[] p = addr.split("\n");
		addRow(ops, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, CommonDataKinds.StructuredPostal.STREET, part(p, 0),
				CommonDataKinds.StructuredPostal.CITY, part(p, 1), CommonDataKinds.StructuredPostal.REGION, part(p, 2),
				CommonDataKinds.StructuredPostal.POSTCODE, part(p, 3), CommonDataKinds.StructuredPostal.COUNTRY, part(p, 4),
				CommonDataKinds.StructuredPostal.TYPE, type);
	}

	private static String part(String[] p, int i) {
		return i < p.length ? p[i].trim() : null;
	}

	/** Keeps the link in memory and in the contact's row. */
	private static void setPhoneBookID(Contact ct, long id) {
		ct.PhoneBookID = id;
		// Only a contact already stored (_id above zero) has a row to update; any other contact
		// keeps the id in memory only.
		if (ct._id > 0) {
			ContentValues cv = new ContentValues();
			cv.put("PhoneBookID", id);
			BaseServiceProvider.getAppDatabase().update(ct.getTableName(), cv, "_id=?", new String[] { "" + ct._id });
		}
	}
}
