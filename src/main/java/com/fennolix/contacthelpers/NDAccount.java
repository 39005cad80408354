/*
 * Asks the system contacts provider whether a display name is already present.
 */
package com.fennolix.contacthelpers;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.nitroid.helpers.CallLogger;

/** Look-ups in the phone's address book. */
public class NDAccount {

	/** True when the phone already has a person with the contact's display name. */
	public static boolean contactExists(Context ctx, Contact cont) {
		// FullName wins over FileAs; with neither, no query is made and the answer is false.
		String name = cont.FullName != null ? cont.FullName : cont.FileAs;
		if (name == null || name.length() == 0)
			return false;
		Cursor c = null;
		try {
			// The match is exact on the whole display name; a failed query is logged and counts as
			// no match.
			c = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID },
					ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			CallLogger.Log("Exception looking up phone contact", e);
			return false;
		} finally {
			if (c != null)
				c.close();
		}
	}
}
