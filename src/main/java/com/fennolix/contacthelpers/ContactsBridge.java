/*
 * Static helpers for copying contacts into the phone's address book through the legacy Contacts
 * provider. Some public calls pass straight to NDAccountManager, with a policy check first in
 * insertContactToPhone. Private helpers collect ContentValues rows for phones, emails and
 * addresses into batches, which commitContent bulk-inserts under a person URI. Organizations are
 * instead inserted one by one through insertOrg. All provider access goes through a single cached
 * ContentResolver. The sanitize methods replace characters outside an allowed set with '-', so the
 * string keeps its length.
 */
package com.fennolix.contacthelpers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.LongWrapper;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class ContactsBridge
{
	
	/**
	 * Evaluates to 10240.
	 */
	protected static int MAX_NOTE_SIZE = 10 * 1024;
	protected static ContentResolver mCR = null;
	protected static ReentrantLock mLock = new ReentrantLock();
	public static boolean bSyncWithGoogle = false;

	/**
	 * Caches the resolver from the first context passed in, and later calls reuse it whatever
	 * context they give.
	 */
	protected static ContentResolver getContentResolver(Context ctx)
	{
		if (mCR == null)
			mCR = ctx.getContentResolver();
		return mCR;

	}

	public static boolean clearPhoneGroups(Context ctx, boolean bPreserveExisting)
	{
		return NDAccountManager.clearPhoneGroups(ctx, bPreserveExisting);		
	}
	
	/**
	 * Looks up the contact group whose name comes from getGroupName and returns its _ID. If there
	 * is no match, or on any error, it returns -1. The cursor is closed in every case.
	 */
	private static long getTouchDownGroupID  (Context ctx)
	{
		long tchdwnGroupID = -1;
		String grpName = getGroupName();
		Cursor curs = getContentResolver(ctx).query(Contacts.Groups.CONTENT_URI, new String[] {  Contacts.Groups.NAME, Contacts.Groups._ID }, 
				Contacts.Groups.NAME + "=?", new String[] {grpName}, Contacts.Groups.NAME + " ASC");
		try
		{
			if ((curs == null) || (curs.getCount() < 1))
			{
				CallLogger.Log("Error clearing phone groups : cannot find touchdown contact group");
				return tchdwnGroupID;
			}
			// With several groups of the same name, the first row of the ascending name order is
			// used.
			curs.moveToFirst();
			tchdwnGroupID = curs.getLong(curs.getColumnIndex(Contacts.Groups._ID));
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (curs != null)
			{
				try
				{
					curs.close();
				}
				catch (Exception e){}
			}
		}
		return tchdwnGroupID;
	}
	
	public static boolean insertContactToPhone(Context ctx, Contact ct, LongWrapper exchangeGroupID, boolean showToast)
	{
		if (PolicyManager.polDisableCopyToPhoneBook())
			return false;
		return NDAccountManager.insertContactToPhone(ctx, ct, exchangeGroupID, showToast);
	}
	
	/**
	 * Profile "1" gets the fixed name. Any other profile named, for example, "Work" gets
	 * "TouchDown (Work)". If the profile lookup throws, the fixed name is kept.
	 */
	private static String getGroupName()
	{
		String s = "TouchDown-Exchange";
		try
		{
			if (DBProfile.getCurrentProfileID().equals("1"))
				return s;
			s = "TouchDown " + "(" +  DBProfile.getCurrProfile().mProfileName + ")";
		}
		catch (Exception e)
		{
			
		}
		return s;
	}

	
	/**
	 * Steps WORK to HOME to OTHER. OTHER and any unknown type map to OTHER, so repeated calls
	 * settle there.
	 */
	private static int nextEmailType(int emailType)
	{
		if (emailType == Contacts.ContactMethods.TYPE_WORK)
			return Contacts.ContactMethods.TYPE_HOME;
		if (emailType == Contacts.ContactMethods.TYPE_HOME)
			return Contacts.ContactMethods.TYPE_OTHER;
		return Contacts.ContactMethods.TYPE_OTHER;
	}
	
	/**
	 * Adds one postal contact-method row to the batch, and the row is written only when
	 * commitContent runs. The label is set only when it is non-null.
	 */
	private static void insertAddress(ArrayList<ContentValues> cvArray, String address, int type, String label)
    {
		ContentValues values = new ContentValues();
		if (label != null)
			values.put(Contacts.ContactMethods.LABEL, label);
		values.put(Contacts.ContactMethods.DATA, address);
		values.put(Contacts.ContactMethods.KIND, Contacts.KIND_POSTAL);
		values.put(Contacts.ContactMethods.TYPE, type);
		cvArray.add(values);
    }

	/**
	 * Removes the person's organization, phone and contact-method rows. Each table is queried for
	 * row IDs, and then each row is deleted separately.
	 */
	private static void clearAssociatedInformation(Context ctx, long newPersonID)
	{
    	ArrayList<Long> rowids = getObjIDs(ctx, newPersonID, Contacts.Organizations.CONTENT_URI, Contacts.Organizations._ID, Contacts.Organizations.PERSON_ID);
    	deleteObjectsWithID(ctx, rowids, Contacts.Organizations.CONTENT_URI);
    	rowids = getObjIDs(ctx, newPersonID, Contacts.Phones.CONTENT_URI, Contacts.Phones._ID, Contacts.Phones.PERSON_ID);
    	deleteObjectsWithID(ctx, rowids, Contacts.Phones.CONTENT_URI);
    	rowids = getObjIDs(ctx, newPersonID, Contacts.ContactMethods.CONTENT_URI, Contacts.ContactMethods._ID, Contacts.ContactMethods.PERSON_ID);
    	deleteObjectsWithID(ctx, rowids, Contacts.ContactMethods.CONTENT_URI);

	}
	/**
	 * Issues one delete per row ID, each against the content URI with that ID appended.
	 */
	private static void deleteObjectsWithID(Context ctx, ArrayList<Long> rowids, Uri contentUri)
	{
		if (rowids == null)
			return;
		for (int i = 0; i < rowids.size(); i++)
		{
			getContentResolver(ctx).delete(ContentUris.withAppendedId(contentUri, rowids.get(i)), null, null);
		}
		
	}
	/**
	 * Returns the requested ID column for every row whose person field equals newPersonID. The ID
	 * is passed as a string selection argument. The result is an empty list, not null, when
	 * nothing matches or the query gives no cursor.
	 */
	private static ArrayList<Long> getObjIDs(Context ctx, long newPersonID, Uri ContentUri, String IDField, String PersonIDField)
	{
		Cursor curs = getContentResolver(ctx).query(ContentUri, new String[] { IDField }, PersonIDField + "=?", new String[] { "" + newPersonID }, null);
		ArrayList<Long> rowids = new ArrayList<Long>();
		if (curs != null && curs.getCount() > 0)
		{
			curs.moveToFirst();
			while (!curs.isAfterLast())
			{
				long pid = curs.getLong(0);
				rowids.add(new Long(pid));
				curs.moveToNext();
			}
		}
		if (curs != null)
		{
			try
			{
				curs.close();
			}
			catch (Exception e) {}
		}
		return rowids;
	}

	
	/**
	 * Inserts immediately under the person's "organizations" path, not through a batch. The TYPE
	 * column is always TYPE_WORK, and TITLE is set only when non-empty.
	 */
	private static void insertOrg(Context ctx, String organization, int typeWork, String title, Uri personURi)
	{
		ContentValues values = new ContentValues();
		values.clear();
		values.put(Contacts.Organizations.COMPANY, organization);
		values.put(Contacts.Organizations.TYPE, Contacts.Organizations.TYPE_WORK);
		if (title != null && title.length() > 0)
			values.put(Contacts.Organizations.TITLE, title);
		Uri OrgUri = Uri.withAppendedPath(personURi,  "organizations");
		getContentResolver(ctx).insert(OrgUri, values);
		
	}

	/**
	 * When normalization is enabled, the number is normalized before sanitizing, so the stored
	 * value has passed through both steps. ISPRIMARY is written only for the primary number.
	 */
	private static void insertPhone(ArrayList<ContentValues> cvArray, String phone, int type, String label, boolean bPrimary)
	{
		ContentValues values = new ContentValues();
		if (AccountParameters.NormalizePhoneNumbers)
			phone = StoopidHelpers.normalizePhoneNumber(phone);
		if (label != null)
			values.put(Contacts.Phones.LABEL, label);
		values.put(Contacts.Phones.NUMBER, sanitizePhone(phone));
		if (bPrimary)
			values.put(Contacts.Phones.ISPRIMARY, 1);
		values.put(Contacts.Phones.TYPE, type);
		CallLogger.Log("Phone : " + phone);
		cvArray.add(values);
	}

	/**
	 * Bulk-inserts the batch under personUri plus segment, such as "phones", and does nothing when
	 * the batch is null or empty.
	 */
	private static void commitContent(ArrayList<ContentValues> cvArray, Context ctx, Uri personUri, String segment)
	{
		if (cvArray == null || cvArray.size() == 0)
			return;
		Uri phoneUri = Uri.withAppendedPath(personUri,  segment);
		
		// toArray fills this one-slot array for a single row and allocates a larger array for
		// bigger batches.
		ContentValues[] cv = new ContentValues[1];
		getContentResolver(ctx).bulkInsert(phoneUri, cvArray.toArray(cv));		
		
	}
	/**
	 * Adds one email contact-method row to the batch, with ISPRIMARY set only when isPrimary is
	 * true.
	 */
	private static void insertEmail(ArrayList<ContentValues> cvArray, String email, int type, String label, boolean isPrimary)
	{
		ContentValues values = new ContentValues();
		if (label != null)
			values.put(Contacts.ContactMethods.LABEL, label);
		values.put(Contacts.ContactMethods.DATA, email);
		values.put(Contacts.ContactMethods.KIND, Contacts.KIND_EMAIL);
		values.put(Contacts.ContactMethods.TYPE, type);
		if (isPrimary)
			values.put(Contacts.ContactMethods.ISPRIMARY, 1);
		cvArray.add(values);
	}


	public static boolean ContactExists(Context ctx, Contact cont)
	{
		return NDAccount.contactExists(ctx, cont);
	}
	
    public static void copyAllContacts(Context ctx, StatusBarUpdater mSBUpdater) throws Exception
    {
    	NDAccountManager.copyAllContacts(ctx, mSBUpdater);
    }
    
    public static void deleteContactFromPhone (Context ctx, Contact ct)
    {
    	NDAccountManager.deleteContactFromPhone(ctx, ct);
    }
    
    public static void insertContactPhotoToPhone (Context ctx, Contact ct)
    {
    	NDAccountManager.insertContactPhotoToPhone(ctx, ct);
    }
	
	/**
	 * Maps each character to exactly one output character, and null input gives "". For example,
	 * "Ann/Bo\tC" becomes "Ann-Bo C".
	 */
	public static String sanitizeName(String sName)
	{
		String s = "";
		for (int i = 0; sName != null && i < sName.length(); i++)
		{
			char ch = sName.charAt(i);
			
			if (
					("" + ch).matches("\\p{M}") 
					||
					(Character.isLetterOrDigit(ch) 
						|| Character.isWhitespace(ch)	
						|| ch == '-'
						|| ch == '&'
						|| ch == '#' || ch == '(' || ch == ')'
						|| ch == ',' || ch == '.' || ch == '\''
						)	
			)	
				{
					;		// fine, let it go through
				}
			else
			{
				s += "-"; // don't take a chance with other characters
				CallLogger.Log("Sanitizing Name :" + sName + " - removing a " + ch);
				continue;
			}
			
			// Every whitespace character, such as a tab, is written as a plain space.
			if (Character.isWhitespace(ch))
				s += " ";
			else
				s+= ch;
		}	
		return s;
	}

	/**
	 * Works like sanitizeName but allows phone symbols such as '+', '*' and ';', and letters are
	 * kept. For example, "+1 (555) 123_4567" becomes "+1 (555) 123-4567".
	 */
	public static String sanitizePhone(String sNum)
	{
		String s = "";
		for (int i = 0; sNum != null && i < sNum.length(); i++)
		{
			char ch = sNum.charAt(i);
			if (Character.isLetterOrDigit(ch) 
					|| Character.isWhitespace(ch)	
					|| ch == '-' 
					|| ch == '+' || ch == '#' || ch == '(' || ch == ')'
					|| ch == '*' || ch == ',' || ch == ';' || ch == '.'
					)
			{
				;		// fine, let it go through
			}
			else
			{
				s += "-"; // don't take a chance with other characters
				CallLogger.Log("Sanitizing Phone Number :" + sNum + " - removing a " + ch);
				continue;
			}
			
			if (Character.isWhitespace(ch))
				s += " ";
			else
				s+= ch;
		}	
		return s;
	}

}
