/*
 * Wraps a contact row with lookups and keeps its side tables in step. Every lookup goes through
 * getFirst, which returns the first matching row or null and logs and swallows errors. A save
 * writes a blob of searchable text (blob type 3) and then rebuilds the category rows from CatIDs.
 * A delete removes the matching blobs before the rows. Sort modes are turned into ORDER BY text by
 * buildSortString, which Note shares.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.data.dataobjects.ND_ContactData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CategoryManager;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A contact of the ND_Contact table. Outbound queue as for notes: Direction 2 with Status 2 or 4
 * is sent; Operation 3 delete, 4 photo update, 5 move (source folder in TempFolderId).
 */
public class Contact extends ND_ContactData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * cleanQueue deletes every row whose Status differs from this value.
	 */
	public static final int CONTACT_STATUS_RECEIVED = 1;

	/** Phone columns searched by getContactForPhone and hasPhoneNo. */
	private static final String[] PHONE_FIELDS = { "WPhone", "WPhone2", "HPhone", "HPhone2", "MPhone", "CarPhone",
			"CompanyMainPhone", "AssistPhone", "RadioPhone", "Pager" };

	/** Columns CleanupFields keeps: keys, queue state and the phone-book link. */
	private static final List<String> KEEP_FIELDS = Arrays.asList("_id", "AccountID", "ContactID", "FolderID",
			"Direction", "Status", "Operation", "RetryCount", "PhoneBookID", "TempFolderId", "OriginalContactID",
			"ContactChangeKey", "OriginalContactChangeKey");

	/** A negative PhoneBookID means the contact is not linked to a phone-book entry; new ones count as received. */
	public Contact() {
		PhoneBookID = -1;
		// Direction 1 keeps a new contact out of the outbound queue, which only takes Direction 2.
		Direction = 1;
		Status = CONTACT_STATUS_RECEIVED;
	}

	@Override
	public DBBase newInstance() {
		return new Contact();
	}

	private static Contact getFirst(SQLiteDatabase db, String where, String[] args) {
		try {
			Contact cnt = new Contact();
			// The limit "1" fetches one row. There is no ORDER BY, so when several rows match,
			// SQLite decides which one is returned.
			ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(), where, args, null, null, null, "1", "");
			if (al != null && al.size() > 0)
				return (Contact) al.get(0);
		} catch (Exception ex) {
			// A failed query returns null, the same as no match.
			Log.e("WND-DBG", "Exception loading contact: " + ex.getMessage());
		}
		return null;
	}

	public static Contact getContactForID(SQLiteDatabase db, String contactID) {
		// ContactID is the server's id string; the numeric overloads below query the local _id.
		return getFirst(db, "ContactID=?", new String[] { contactID });
	}

	public static Contact getContactForID(SQLiteDatabase db, int id) {
		return getFirst(db, "_id=?", new String[] { "" + id });
	}

	public static Contact getContactForID(SQLiteDatabase db, long id) {
		return getFirst(db, "_id=?", new String[] { "" + id });
	}

	public static Contact getContactForEmail(SQLiteDatabase db, String email) {
		if (email == null || email.trim().length() == 0)
			return null;
		String e = email.trim();
		// The trimmed address is bound three times and compared case-insensitively with each email
		// column.
		return getFirst(db, "Email1=? COLLATE NOCASE OR Email2=? COLLATE NOCASE OR Email3=? COLLATE NOCASE", new String[] { e, e, e });
	}

	public static Contact getContactForPhone(SQLiteDatabase db, String phone) {
		if (phone == null || phone.trim().length() == 0)
			return null;
		String where = "";
		String[] args = new String[PHONE_FIELDS.length];
		// Builds "WPhone=? OR WPhone2=? OR ..." with one bound copy of the trimmed number per
		// column. Matching is exact, so a differently formatted number is not found.
		for (int i = 0; i < PHONE_FIELDS.length; i++) {
			where += (i == 0 ? "" : " OR ") + PHONE_FIELDS[i] + "=?";
			args[i] = phone.trim();
		}
		return getFirst(db, where, args);
	}

	public static Contact getContactForPhoneID(SQLiteDatabase db, int phoneBookID) {
		return getFirst(db, "PhoneBookID=?", new String[] { "" + phoneBookID });
	}

	/** Drops everything not received from the server, with its blobs. */
	public static void cleanQueue(SQLiteDatabase db) {
		try {
			Contact obj = new Contact();
			// Goes through the deleteWhere override below, so the blobs of the dropped rows are
			// removed as well.
			obj.deleteWhere(db, "Status<>" + CONTACT_STATUS_RECEIVED, "");
		} catch (Exception ex) {
			Log.e("WND-DBG", "Exception cleaning contact queue: " + ex.getMessage());
		}
	}

	@Override
	public boolean deleteWhere(SQLiteDatabase db, String where, String error) {
		// Only the exact text "1=1" clears every type-3 blob at once. Any other condition first
		// loads the ContactIDs it matches, which must happen before super deletes the rows.
		if ("1=1".equals(where)) {
			BlobDBHelper.deleteBlobsForType(3);
		} else {
			// No bind arguments are passed, so the where text must carry no "?" placeholders.
			ArrayList<DBBase> dbs = loadWhere(db, false, new String[] { "_id", "ContactID" }, where, null, null, null, null, null, error);
			if (dbs != null && dbs.size() != 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (DBBase b : dbs)
					ids.add(((Contact) b).ContactID);
				BlobDBHelper.deleteBlobs(ids);
			}
		}
		return super.deleteWhere(db, where, error);
	}

	/** The search text of the contact's blob (contacts are searched through full text). */
	@Override
	public boolean beforeSave() {
		// The result of super is returned unchanged; the blob is written whatever it was.
		boolean b = super.beforeSave();
		StringBuilder srch = new StringBuilder();
		// Null and empty fields are skipped and each kept value gets a trailing space, e.g. "Ann
		// Lee Acme ".
		for (String s : new String[] { FullName, FileAs, Organization, Email1, Email2, Email3, WPhone, HPhone, MPhone }) {
			if (s != null && s.length() > 0)
				srch.append(s).append(' ');
		}
		BlobDBHelper.writeBlob(ContactID, 3, Note, srch.toString(), FullName);
		return b;
	}

	/** After the row, the category rows of the contact (object type "2") are rebuilt. */
	@Override
	public boolean save(SQLiteDatabase db, String error) {
		if (!CategoryManager.categoriesLoaded())
			CategoryManager.loadCategories();
		boolean bSaved = super.save(db, error);
		if (bSaved) {
			Category cat = new Category();
			// Runs only after a successful row save. The old category rows are deleted by
			// ContactID before CatIDs is written back.
			cat.deleteWhere(db, "ObjectID=?", new String[] { ContactID }, error);
			if (CatIDs != null) {
				// addCategory builds CatIDs with leading and trailing commas. For example,
				// ",5,,7," splits into "", "5", "", "7"; empty pieces are skipped, and non-numeric
				// pieces throw and are silently dropped.
				for (String s : CatIDs.split(",")) {
					try {
						if (s.length() == 0)
							continue;
						Category cat1 = new Category();
						cat1.CatID = Integer.parseInt(s);
						cat1.ObjectID = ContactID;
						cat1.ObjectType = "2";
						cat1.save(db, error);
					} catch (Exception ex) {
					}
				}
			}
		}
		return bSaved;
	}

	public void clearCategories(String objectID, SQLiteDatabase db) {
		// Clears CatIDs in memory and deletes the category rows of the given objectID, which need
		// not be this contact's.
		CatIDs = null;
		new Category().deleteWhere(db, "ObjectID=?", new String[] { objectID }, "");
	}

	public void addCategory(String name) {
		if (name == null || name.length() == 0)
			return;
		Integer ci = CategoryManager.addCategory(name);
		// When CategoryManager returns null, CatIDs stays as it was.
		if (ci != null)
			CatIDs = (CatIDs == null ? "" : CatIDs) + "," + ci + ",";
	}

	public void copyInternalFields(Contact ct) {
		// Makes this instance use the same table and column list as ct.
		tableName = ct.tableName;
		columnNames = ct.columnNames;
	}

	/** Blanks every synced field, so a server change replaces the contact's data. */
	public void CleanupFields() {
		// Reflects over the fields ND_ContactData declares itself and skips statics and
		// KEEP_FIELDS. Int fields become 0 and object fields null; other primitives such as
		// boolean or long are left as they are. A failure on one field is ignored.
		for (Field f : ND_ContactData.class.getDeclaredFields()) {
			try {
				if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || KEEP_FIELDS.contains(f.getName()))
					continue;
				if (f.getType() == int.class)
					f.setInt(this, 0);
				else if (!f.getType().isPrimitive())
					f.set(this, null);
			} catch (Exception ex) {
			}
		}
	}

	public Date getBirthday() {
		return Birthday;
	}

	public Date getAnniversary() {
		return WeddingAnniversary;
	}

	private static boolean has(String s) {
		return s != null && s.trim().length() > 0;
	}

	public String getEmailAddress() {
		// Returns the first non-blank address from Email1 to Email3, untrimmed.
		return has(Email1) ? Email1 : has(Email2) ? Email2 : has(Email3) ? Email3 : null;
	}

	public boolean hasEmailAddress() {
		return getEmailAddress() != null;
	}

	public boolean hasPhoneNo() {
		for (String p : PHONE_FIELDS) {
			try {
				// getField only finds public fields; any reflection failure counts as no number in
				// that column.
				if (has((String) ND_ContactData.class.getField(p).get(this)))
					return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/** "First MI Last", leaving out the empty parts. */
	public String getFNameMILName() {
		String s = "";
		for (String p : new String[] { FirstName, MI, LastName }) {
			if (has(p))
				s += (s.length() > 0 ? " " : "") + p.trim();
		}
		return s;
	}

	/**
	 * Both lists are static and filled lazily on the first call to getSortFieldMap.
	 */
	protected static ArrayList<String> mSortFldNames = null;
	protected static ArrayList<String> mSortFlds = null;

	/** Sort names for the sort dialog; entry n (after "none") is mSortFlds[n-1]. */
	public static ArrayList<String> getSortFieldMap() {
		if (mSortFldNames == null) {
			mSortFlds = new ArrayList<String>(Arrays.asList("FullName COLLATE NOCASE ASC", "FullName COLLATE NOCASE DESC",
					"FileAs COLLATE NOCASE ASC", "FileAs COLLATE NOCASE DESC",
					"Organization COLLATE NOCASE ASC", "Organization COLLATE NOCASE DESC"));
			ArrayList<String> names = new ArrayList<String>();
			// The names list has one more entry than mSortFlds, because of the leading "none".
			for (int id : new int[] { R.string.none, R.string.name_ascending_, R.string.name_descending_,
					R.string.file_as_ascending_, R.string.file_as_descending_, R.string.company_ascending_, R.string.company_descending_ })
				names.add(MainApp.Instance.getString(id));
			mSortFldNames = names;
		}
		return mSortFldNames;
	}

	/** As Task.getSortString: each pair of decimal digits picks one field, lowest pair first; null = none. */
	public static String getSortString(int sortMode) {
		if (mSortFlds == null)
			getSortFieldMap();
		return buildSortString(sortMode, mSortFlds);
	}

	/** The ORDER BY text for sortMode over flds, shared with Note. */
	static String buildSortString(int sortMode, ArrayList<String> flds) {
		String sSort = "";
		// For example, sortMode 302 gives pair 2, "FullName COLLATE NOCASE DESC", then pair 3,
		// "FileAs COLLATE NOCASE ASC", joined by a comma. Pairs of 0 or beyond the list are
		// skipped, and a sortMode of 0 or less returns null.
		for (int curr = sortMode; curr > 0; curr /= 100) {
			int cord = curr % 100;
			if (cord >= 1 && cord <= flds.size())
				sSort += (sSort.length() != 0 ? "," : "") + flds.get(cord - 1);
		}
		return sSort.length() == 0 ? null : sSort;
	}
}
