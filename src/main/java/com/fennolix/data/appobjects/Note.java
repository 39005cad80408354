/*
 * Note rows kept in step with a search blob and with Category rows. beforeSave derives SortOrder
 * and PrimaryCategory and writes the blob, save then rebuilds the Category rows, and deleteWhere
 * removes blobs before the rows go. Next and previous navigation reload the list in the order set
 * by RuntimeSettings.NotesSortMode, which getSortString turns into ORDER BY text from a lazily
 * built static field list.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.fennolix.data.dataobjects.ND_NoteData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CategoryManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A note of the ND_NoteData table. Outbound queue: Direction 2 with Status 2 or 4 is sent;
 * Operation 3 delete, 4 move (source folder in TempFolderId), else create/update.
 */
public class Note extends ND_NoteData implements Cloneable
{
	private static final long serialVersionUID = 1L;

	/** A note as received from the server (Direction 1, Status 1), as Task's defaults. */
	public Note() {
		Direction = 1;
		Status = 1;
	}

	@Override
	public DBBase newInstance() {
		return new Note();
	}

	@Override
	public Object clone() {
		// Gives a field-by-field copy; if cloning is refused, the caller gets null instead of an
		// exception.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	private static Note getFirst(SQLiteDatabase db, String where, String[] args) {
		Note n = new Note();
		// Limit "1" with no ordering; null when no row matches.
		ArrayList<DBBase> al = n.loadWhere(db, false, n.getColumnNames(), where, args, null, null, null, "1", "");
		return (al != null && al.size() > 0) ? (Note) al.get(0) : null;
	}

	public static Note getNoteForID(SQLiteDatabase db, int id) {
		return getFirst(db, "_id=?", new String[] { "" + id });
	}

	public static Note getNoteForID(SQLiteDatabase db, long id) {
		return getFirst(db, "_id=?", new String[] { "" + id });
	}

	public static Note getNoteForNoteID(SQLiteDatabase db, String noteID) {
		return getFirst(db, "NoteID=?", new String[] { noteID });
	}

	/**
	 * SortOrder is a key that falls as LastUpdate grows, so ascending order lists the latest note
	 * first. The blob (type 5) carries the body, with the title as search text.
	 */
	@Override
	public boolean beforeSave() {
		boolean b = super.beforeSave();
		long t = LastUpdate != null ? LastUpdate.getTime() : 0;
		// Padding to 19 digits, the width of Long.MAX_VALUE, makes text order match numeric order;
		// t = 0 gives "9223372036854775807", and t = 1000 gives "9223372036854774807", which sorts
		// before it.
		SortOrder = String.format("%019d", Long.MAX_VALUE - t);
		PrimaryCategory = CategoryManager.getPrimaryCategory(CatIDs);
		BlobDBHelper.writeBlob(NoteID, 5, Body, Title, SortOrder);
		return b;
	}

	/** After the row, the category rows of the note (object type "5") are rebuilt. */
	@Override
	public boolean save(SQLiteDatabase db, String error) {
		// Loads the category table first if needed, so that the CategoryManager lookups made
		// during the save have data to work on.
		if (!CategoryManager.categoriesLoaded())
			CategoryManager.loadCategories();
		boolean bSaved = super.save(db, error);
		if (bSaved) {
			// Old category rows of this NoteID are dropped first, then one row is added per number
			// in CatIDs; empty pieces from the ",4,,7," form are skipped, a non-numeric piece is
			// ignored, and a failed category save does not change the result.
			new Category().deleteWhere(db, "ObjectID=?", new String[] { NoteID }, error);
			if (CatIDs != null) {
				for (String s : CatIDs.split(",")) {
					try {
						if (s.length() == 0)
							continue;
						Category cat = new Category();
						cat.CatID = Integer.parseInt(s);
						cat.ObjectID = NoteID;
						cat.ObjectType = "5";
						cat.save(db, error);
					} catch (Exception ex) {
					}
				}
			}
		}
		return bSaved;
	}

	@Override
	public boolean deleteWhere(SQLiteDatabase db, String where, String error) {
		// The exact text "1=1" drops all type-5 blobs in one call; any other filter first loads
		// the matching NoteIDs, before the rows are gone, so their blobs can still be found, and
		// it takes no arguments, so the filter must contain no placeholders.
		if ("1=1".equals(where)) {
			BlobDBHelper.deleteBlobsForType(5);
		} else {
			ArrayList<DBBase> dbs = loadWhere(db, false, new String[] { "_id", "NoteID" }, where, null, null, null, null, null, error);
			if (dbs != null && dbs.size() != 0) {
				ArrayList<String> ids = new ArrayList<String>();
				for (DBBase b : dbs)
					ids.add(((Note) b).NoteID);
				BlobDBHelper.deleteBlobs(ids);
			}
		}
		return super.deleteWhere(db, where, error);
	}

	public void clearCategories(String objectID, SQLiteDatabase db) {
		CatIDs = null;
		new Category().deleteWhere(db, "ObjectID=?", new String[] { objectID }, "");
	}

	public void addCategory(String name) {
		if (name == null || name.length() == 0)
			return;
		Integer ci = CategoryManager.addCategory(name);
		if (ci != null)
			CatIDs = (CatIDs == null ? "" : CatIDs) + "," + ci + ",";
	}

	/** The first non-empty line of the body, trimmed. */
	public String extractTitle() {
		if (Body == null)
			return "";
		// Splits on both "\r\n" and "\n" line endings; a body of only blank lines gives "".
		for (String line : Body.split("\r?\n")) {
			if (line.trim().length() > 0)
				return line.trim();
		}
		return "";
	}

	public String getUpdatedTime() {
		return LastUpdate == null ? "" : DateFormat.format(Constants.getDFMT_DATETIME_LONG(), LastUpdate).toString();
	}

	/** The notes in the order of the notes list: the stored sort mode, else by title. */
	private ArrayList<DBBase> loadListOrder(SQLiteDatabase db) {
		String sort = getSortString(RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance).NotesSortMode);
		// The ",_id" tie-break keeps equal sort keys in a fixed order, so next and previous see
		// the same sequence on every reload; only rows with Direction 1 or Operation 1 are listed.
		return loadWhere(db, false, getColumnNames(), "(Direction=? OR Operation=?)", new String[] { "1", "1" }, null, null,
				(sort != null ? sort : "Title COLLATE NOCASE") + ",_id", null, "");
	}

	public Note getNextNote(SQLiteDatabase db) {
		ArrayList<DBBase> al = loadListOrder(db);
		// Stops one entry before the end so i+1 stays valid; the last note, or a note not in the
		// list, gives null.
		for (int i = 0; al != null && i < al.size() - 1; i++) {
			if (((Note) al.get(i))._id == _id)
				return (Note) al.get(i + 1);
		}
		return null;
	}

	public Note getPrevNote(SQLiteDatabase db) {
		ArrayList<DBBase> al = loadListOrder(db);
		// Starts at 1 so i-1 stays valid; the first note gives null.
		for (int i = 1; al != null && i < al.size(); i++) {
			if (((Note) al.get(i))._id == _id)
				return (Note) al.get(i - 1);
		}
		return null;
	}

	protected static ArrayList<String> mSortFldNames = null;
	protected static ArrayList<String> mSortFlds = null;

	/** Sort names for the sort dialog; entry n (after "none") is mSortFlds[n-1]. */
	public static ArrayList<String> getSortFieldMap() {
		// Both lists are built together on first use; index 0 of the names is "none", so dialog
		// entry n maps to mSortFlds[n-1].
		if (mSortFldNames == null) {
			mSortFlds = new ArrayList<String>(Arrays.asList("Title COLLATE NOCASE ASC", "Title COLLATE NOCASE DESC",
					"LastUpdate ASC", "LastUpdate DESC", "PrimaryCategory COLLATE NOCASE ASC", "PrimaryCategory COLLATE NOCASE DESC"));
			ArrayList<String> names = new ArrayList<String>();
			for (int id : new int[] { R.string.none, R.string.subject_ascending_, R.string.subject_descending_,
					R.string.date_ascending_, R.string.date_descending_, R.string.category_ascending_, R.string.category_descending_ })
				names.add(MainApp.Instance.getString(id));
			mSortFldNames = names;
		}
		return mSortFldNames;
	}

	/** As Task.getSortString: each pair of decimal digits picks one field, lowest pair first; null = none. */
	public static String getSortString(int sortMode) {
		// mSortFlds is filled only by getSortFieldMap, so it is called here first if the list is
		// not yet built.
		if (mSortFlds == null)
			getSortFieldMap();
		return Contact.buildSortString(sortMode, mSortFlds);
	}
}
