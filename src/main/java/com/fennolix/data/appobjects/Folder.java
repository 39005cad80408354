/*
 * Loads folder rows and arranges them for display. Every query goes through load, which turns
 * DBBase results into Folder lists and returns null when loadWhere returns null.
 * getFolderArrayWithLevels filters the folders by item class and then lays them out depth-first
 * from the roots. It sets Level, mParent and bHasChildren, which IsFolderVisible and hasChildren
 * later read. Default folders are found by EAS type first and by distinguished name second.
 * updateCounts fills the display counts from MailMessage.
 */
package com.fennolix.data.appobjects;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.dataobjects.ND_FolderData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Date;

/**
 * A server folder. ASFolderType holds the EAS folder type as text ("2" inbox, "3" drafts, "4"
 * deleted items, "5" sent, "6" outbox, "7" tasks, "8" calendar, "9" contacts, "10" notes, "12"
 * to "17" user folders of those kinds); FolderType the item class ("IPF.Note" ...).
 */
public class Folder extends ND_FolderData
{
	private static final long serialVersionUID = 1L;

	/** Depth in the tree, set by getFolderArrayWithLevels; 0 = top level. */
	public int Level = 0;
	/**
	 * Read by IsFolderVisible of every descendant; a collapsed folder hides its whole subtree.
	 */
	public boolean bExpanded = false;
	public Folder mParent = null;
	/**
	 * Set after every updateCounts call, even when the counts could not be read.
	 */
	public boolean CountUpdated = false;
	public int mTotalCount = 0;
	public int mUnreadCount = 0;
	/**
	 * Set only by addTree, so it stays false for folders that never went through tree building.
	 */
	private boolean bHasChildren = false;

	@Override
	public DBBase newInstance() {
		return new Folder();
	}

	/** Spinners show the folder by name. */
	@Override
	public String toString() {
		return Name;
	}

	private static ArrayList<Folder> load(SQLiteDatabase db, String where, String[] args, String order, String limit) {
		Folder f = new Folder();
		ArrayList<DBBase> al = f.loadWhere(db, false, f.getColumnNames(), where, args, null, null, order, limit, "");
		// null is passed through, so callers can tell a failed query from an empty list.
		if (al == null)
			return null;
		ArrayList<Folder> res = new ArrayList<Folder>();
		for (DBBase b : al)
			res.add((Folder) b);
		return res;
	}

	private static Folder first(ArrayList<Folder> al) {
		return (al != null && al.size() > 0) ? al.get(0) : null;
	}

	public static Folder getFolderForFolderID(SQLiteDatabase db, String folderID) {
		return first(load(db, "FolderID=?", new String[] { folderID }, null, null));
	}

	public static Folder getFolderForID(SQLiteDatabase db, int id) {
		return first(load(db, "_id=?", new String[] { "" + id }, null, null));
	}

	public static ArrayList<Folder> getFolderArray(SQLiteDatabase db) {
		return load(db, null, null, "Name COLLATE NOCASE ASC", null);
	}

	public static ArrayList<Folder> getEnabledFolders(SQLiteDatabase db) {
		return load(db, "IsEnabled=1", null, "Name COLLATE NOCASE ASC", null);
	}

	/** Mail folders are those of class IPF.Note (and those without a class). */
	private boolean isMailFolder() {
		// A folder with no class counts as a mail folder.
		return FolderType == null || FolderType.equals("IPF.Note");
	}

	public static ArrayList<Folder> getFolderArrayWithLevels(SQLiteDatabase db, boolean mailOnly, boolean enabledOnly) {
		// mailOnly maps to "IPF.Note", which the other overload treats as mail, folders with no
		// class included.
		return getFolderArrayWithLevels(db, mailOnly ? "IPF.Note" : null, enabledOnly);
	}

	/**
	 * All folders (of folderType when given) in tree order, each with Level and mParent set. With
	 * enabledOnly a disabled folder stays only as the ancestor of an enabled one.
	 */
	public static ArrayList<Folder> getFolderArrayWithLevels(SQLiteDatabase db, String folderType, boolean enabledOnly) {
		ArrayList<Folder> all = getFolderArray(db);
		if (all == null)
			return null;
		ArrayList<Folder> flds = new ArrayList<Folder>();
		for (Folder f : all) {
			// For "IPF.Note" the classless folders also pass; any other type needs an exact class
			// match.
			boolean typeOk = folderType == null || (folderType.equals("IPF.Note") ? f.isMailFolder() : folderType.equals(f.FolderType));
			if (typeOk)
				flds.add(f);
		}
		ArrayList<Folder> res = new ArrayList<Folder>();
		for (Folder f : flds) {
			// A folder whose parent is missing or was filtered out becomes a root. The input is in
			// name order, so roots and siblings come out sorted by name.
			if (f.findIn(flds, f.ParentFolderID) == null)
				addTree(f, null, 0, flds, res, enabledOnly);
		}
		return res;
	}

	private Folder findIn(ArrayList<Folder> flds, String folderID) {
		if (folderID == null)
			return null;
		for (Folder f : flds) {
			// Skipping this folder keeps it from being taken as its own parent.
			if (f != this && folderID.equals(f.FolderID))
				return f;
		}
		return null;
	}

	/** Adds f and its subtree; returns whether anything was added. */
	private static boolean addTree(Folder f, Folder parent, int level, ArrayList<Folder> flds, ArrayList<Folder> res, boolean enabledOnly) {
		// Caps the recursion depth. A folder deeper than 64 is not added and counts as nothing
		// added.
		if (level > 64)
			return false;
		f.Level = level;
		f.mParent = parent;
		// Records the position so that removal undoes exactly this add. When no child was kept,
		// the list is back to that length plus f.
		int at = res.size();
		res.add(f);
		boolean childAdded = false;
		for (Folder c : flds) {
			if (c != f && f.FolderID != null && f.FolderID.equals(c.ParentFolderID))
				childAdded |= addTree(c, f, level + 1, flds, res, enabledOnly);
		}
		f.bHasChildren = childAdded;
		// With enabledOnly, a disabled folder stays only when some descendant was kept. For
		// example, a disabled "Archive" with an enabled child "Old" stays as its parent.
		if (enabledOnly && !f.IsEnabled && !childAdded) {
			res.remove(at);
			return false;
		}
		return true;
	}

	public static ArrayList<Folder> getLastFolders(SQLiteDatabase db, int max, boolean enabledOnly) {
		return getLastFolders(db, max, enabledOnly, false);
	}

	/** The most recently used folders, newest first. */
	public static ArrayList<Folder> getLastFolders(SQLiteDatabase db, int max, boolean enabledOnly, boolean mailOnly) {
		// Only folders with LastUsed set are returned, at most max of them.
		String where = "LastUsed IS NOT NULL" + (enabledOnly ? " AND IsEnabled=1" : "")
				+ (mailOnly ? " AND (FolderType IS NULL OR FolderType='IPF.Note')" : "");
		return load(db, where, null, "LastUsed DESC", "" + max);
	}

	public static void setLastFolder(SQLiteDatabase db, String folderID) {
		Folder f = getFolderForFolderID(db, folderID);
		if (f != null) {
			// save writes the whole row, not just LastUsed.
			f.LastUsed = new Date();
			f.save(db, "");
		}
	}

	private static Folder getDefault(SQLiteDatabase db, String asType, String distName) {
		// Ordered by _id, so the lowest-numbered match wins. DistingiushedName is spelled this way
		// in the column.
		Folder f = first(load(db, "ASFolderType=?", new String[] { asType }, "_id", null));
		if (f == null)
			f = first(load(db, "DistingiushedName=?", new String[] { distName }, "_id", null));
		return f;
	}

	public static Folder getInboxFolder(SQLiteDatabase db) { return getDefault(db, "2", "inbox"); }
	public static Folder getDraftFolder(SQLiteDatabase db) { return getDefault(db, "3", "drafts"); }
	public static Folder getOutboxFolder(SQLiteDatabase db) { return getDefault(db, "6", "outbox"); }
	public static Folder getTasksFolder(SQLiteDatabase db) { return getDefault(db, "7", "tasks"); }
	public static Folder getCalendarFolder(SQLiteDatabase db) { return getDefault(db, "8", "calendar"); }
	public static Folder getContactsFolder(SQLiteDatabase db) { return getDefault(db, "9", "contacts"); }
	public static Folder getNotesFolder(SQLiteDatabase db) { return getDefault(db, "10", "notes"); }

	/** EAS has no type for the junk folder: its distinguished name, else a top mail folder named so. */
	public static Folder getJunkFolder(SQLiteDatabase db) {
		Folder f = first(load(db, "DistingiushedName=?", new String[] { "junkemail" }, "_id", null));
		if (f == null)
			f = first(load(db, "(ASFolderType='12' OR ASFolderType='1') AND (Name LIKE 'Junk%' OR Name LIKE 'Spam%')", null, "_id", null));
		return f;
	}

	private static Folder[] getFoldersOfType(String folderType, boolean enabledOnly) {
		// Reads through BaseServiceProvider's app database. Classes must match exactly, so folders
		// with no FolderType never appear here.
		ArrayList<Folder> al = load(BaseServiceProvider.getAppDatabase(), "FolderType=?" + (enabledOnly ? " AND IsEnabled=1" : ""),
				new String[] { folderType }, "Name COLLATE NOCASE ASC", null);
		return al == null ? null : al.toArray(new Folder[al.size()]);
	}

	public static Folder[] getContactFolders(boolean enabledOnly) { return getFoldersOfType("IPF.Contact", enabledOnly); }
	public static Folder[] getEventFolders(boolean enabledOnly) { return getFoldersOfType("IPF.Appointment", enabledOnly); }
	public static Folder[] getNotesFolders(boolean enabledOnly) { return getFoldersOfType("IPF.StickyNote", enabledOnly); }
	public static Folder[] getTaskFolders(boolean enabledOnly) { return getFoldersOfType("IPF.Task", enabledOnly); }

	public static void updateSyncKeys(SQLiteDatabase db, ArrayList<Folder> flds) {
		if (flds == null)
			return;
		for (Folder f : flds) {
			android.content.ContentValues cv = new android.content.ContentValues();
			// Writes only the sync-key column by _id; the folder's other columns are left as
			// stored.
			cv.put(FLD_ASSYNCKEY, f.ASSyncKey);
			db.update(f.getTableName(), cv, "_id=?", new String[] { "" + f._id });
		}
	}

	/** The EAS class name of the folder's items: Email, Calendar, Contacts, Tasks or Notes. */
	public String getASFolderTypeString() {
		int t = 0;
		try {
			// A null or non-numeric type counts as 0. Only FolderType then decides, and anything
			// unmatched is Email.
			t = ASFolderType == null ? 0 : Integer.parseInt(ASFolderType);
		} catch (NumberFormatException ex) {
		}
		// Either the type code or the item class decides, e.g. ASFolderType "15" gives Tasks.
		if (t == 7 || t == 15 || "IPF.Task".equals(FolderType))
			return "Tasks";
		if (t == 8 || t == 13 || "IPF.Appointment".equals(FolderType))
			return "Calendar";
		if (t == 9 || t == 14 || "IPF.Contact".equals(FolderType))
			return "Contacts";
		if (t == 10 || t == 17 || "IPF.StickyNote".equals(FolderType))
			return "Notes";
		return "Email";
	}

	private boolean isDefault(String asType, String distName) {
		// Matches on the type code, or, for distinguished folders only, on the name without regard
		// to case.
		return asType.equals(ASFolderType) || (IsDistingiushed && distName.equalsIgnoreCase(DistingiushedName));
	}

	public boolean isDefaultInbox() { return isDefault("2", "inbox"); }
	public boolean isDefaultDrafts() { return isDefault("3", "drafts"); }
	public boolean isDefaultDeletedItems() { return isDefault("4", "deleteditems"); }
	public boolean isDefaultOutbox() { return isDefault("6", "outbox"); }
	public boolean isDefaultTasks() { return isDefault("7", "tasks"); }
	public boolean isDefaultCalendar() { return isDefault("8", "calendar"); }
	public boolean isDefaultContacts() { return isDefault("9", "contacts"); }
	public boolean isDefaultNotes() { return isDefault("10", "notes"); }

	public boolean isNotesFolder() {
		return "IPF.StickyNote".equals(FolderType);
	}

	/** Shown when every ancestor is expanded; with enabledOnly the folder must also be enabled. */
	public boolean IsFolderVisible(boolean enabledOnly) {
		if (enabledOnly && !IsEnabled)
			return false;
		// Walks up the mParent chain; one collapsed ancestor hides the folder. A top-level folder
		// is always visible unless enabledOnly rejects it.
		for (Folder p = mParent; p != null; p = p.mParent) {
			if (!p.bExpanded)
				return false;
		}
		return true;
	}

	/** Whether the tree built by getFolderArrayWithLevels gave this folder children. */
	public boolean hasChildren() {
		return bHasChildren;
	}

	public void updateCounts(SQLiteDatabase db) {
		IntWrapper total = new IntWrapper(0);
		IntWrapper unread = new IntWrapper(0);
		// The counts are replaced only when getMessageCounts reports success; otherwise the
		// earlier values stay.
		if (MailMessage.getMessageCounts(db, FolderID, total, unread, isDefaultDrafts())) {
			mTotalCount = total.Value;
			mUnreadCount = unread.Value;
		}
		CountUpdated = true;
	}

	/** The name with the unread count, or the item count for drafts and outbox, e.g. "Inbox (3)". */
	public String getNameWithCounts() {
		// For example, drafts with 2 items and 0 unread give "Drafts (2)", while an inbox with 0
		// unread shows just "Inbox".
		int n = (isDefaultDrafts() || isDefaultOutbox()) ? mTotalCount : mUnreadCount;
		return n > 0 ? Name + " (" + n + ")" : Name;
	}
}
