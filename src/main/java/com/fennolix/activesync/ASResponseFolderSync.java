/*
 * Collects a FolderSync answer during parsing and applies it with saveChanges. processResponseNode
 * keeps the status and new key, gathers each Add or Update field by field into one pending Folder,
 * and records deleted ids. processEndTag moves the pending folder to the changed list when its Add
 * or Update ends. saveChanges then saves or updates rows, derives the folder class and
 * distinguished name from the type code, deletes removed folders and keeps the list given to
 * setFolderArray matching.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLPullParser;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * FolderSync answer: status, the new hierarchy key and the added, changed and deleted folders,
 * which saveChanges writes to the Folder rows.
 */
public class ASResponseFolderSync extends ActiveSyncResponseBase
{
	// distinguished names of the default folder types 2-11
	private static final String[] DISTINGUISHED = { null, null, "inbox", "drafts", "deleteditems", "sentitems",
		"outbox", "tasks", "calendar", "contacts", "notes", "journal" };

	public String mStatus = null;
	public String mSyncKey = null;
	/**
	 * Starts as a private empty list. setFolderArray replaces it with the caller's list, which
	 * saveChanges then changes in place.
	 */
	ArrayList<Folder> mFolders = new ArrayList<Folder>();
	ArrayList<Folder> mChanged = new ArrayList<Folder>();
	ArrayList<String> mDeleted = new ArrayList<String>();
	/**
	 * The folder being filled between the start and end of one Add or Update.
	 */
	private Folder mCurrent = null;

	public void setFolderArray(ArrayList fld)
	{
		if (fld != null)
			mFolders = fld;
	}

	@Override
	protected boolean parseResponse(WBXMLPullParser pp) throws XmlPullParserException, IOException
	{
		return parseResponse(pp, (byte) 7);
	}

	@Override
	protected void processResponseNode(String currentStack, String sstring)
	{
		if (currentStack.equals("FolderSync/Status"))
			mStatus = sstring;
		else if (currentStack.equals("FolderSync/SyncKey"))
			mSyncKey = sstring;
		else if (currentStack.equals("FolderSync/Changes/Delete/ServerId"))
			mDeleted.add(sstring);
		else if (currentStack.startsWith("FolderSync/Changes/Add/") || currentStack.startsWith("FolderSync/Changes/Update/"))
		{
			if (mCurrent == null)
				mCurrent = new Folder();
			// ServerId serves as both the ActiveSync id and the local FolderID.
			if (currentStack.endsWith("/ServerId"))
				mCurrent.ASFolderID = mCurrent.FolderID = sstring;
			else if (currentStack.endsWith("/ParentId"))
				mCurrent.ParentFolderID = sstring;
			else if (currentStack.endsWith("/DisplayName"))
				mCurrent.Name = sstring;
			else if (currentStack.endsWith("/Type"))
				mCurrent.ASFolderType = sstring;
		}
	}

	@Override
	protected void processEndTag(String currentStack, StringBuilder sbProgress)
	{
		// Only the close of an Add or Update moves the pending folder on. An entry with no known
		// fields never creates one.
		if (mCurrent != null && (currentStack.equals("FolderSync/Changes/Add") || currentStack.equals("FolderSync/Changes/Update")))
		{
			mChanged.add(mCurrent);
			mCurrent = null;
		}
	}

	private static String getFolderType(int type)
	{
		switch (type)
		{
			// Example: type 14 maps to IPF.Contact, like 9. Type 12 and any unknown or unparsed
			// type fall to IPF.Note.
			case 7: case 15: return "IPF.Task";
			case 8: case 13: return "IPF.Appointment";
			case 9: case 14: return "IPF.Contact";
			case 10: case 17: return "IPF.StickyNote";
			case 11: case 16: return "IPF.Journal";
			default: return "IPF.Note";
		}
	}

	/**
	 * Writes the changes: added and changed folders are matched on FolderID (so a full resync from
	 * key 0 updates the rows it already has), deleted ones are removed. The folder array given by
	 * setFolderArray is kept in step.
	 */
	public void saveChanges(SQLiteDatabase db)
	{
		String error = "";
		for (Folder chg : mChanged)
		{
			// A matching existing row is reused, so a repeated folder updates that row instead of
			// adding one. Otherwise the parsed Folder itself is saved.
			Folder f = Folder.getFolderForFolderID(db, chg.FolderID);
			if (f == null)
				f = chg;
			f.ASFolderID = f.FolderID = chg.FolderID;
			f.ParentFolderID = chg.ParentFolderID;
			f.Name = chg.Name;
			f.ASFolderType = chg.ASFolderType;
			int type = 0;
			try
			{
				// A missing or non-numeric type leaves 0, which maps to IPF.Note with no
				// distinguished name.
				type = Integer.parseInt(chg.ASFolderType);
			}
			catch (Exception ex)
			{
			}
			f.FolderType = getFolderType(type);
			// Only types 2 to 11 are distinguished. Type 4 gets "deleteditems", while 1 and 12 get
			// null.
			f.IsDistingiushed = type > 1 && type < DISTINGUISHED.length;
			f.DistingiushedName = f.IsDistingiushed ? DISTINGUISHED[type] : null;
			if (!f.save(db, error))
				CallLogger.Log("Error saving folder " + f.Name);
			// Any earlier list entry with this FolderID is dropped before the saved one is added,
			// so each id appears once. A failed save is only logged, and the folder is still
			// added.
			removeFolder(f.FolderID);
			mFolders.add(f);
		}
		// One empty Folder serves all deletes, removing rows by the bound FolderID.
		Folder del = new Folder();
		for (String id : mDeleted)
		{
			del.deleteWhere(db, "FolderID=?", new String[] { id }, error);
			removeFolder(id);
		}
	}

	private void removeFolder(String id)
	{
		// Walks backwards so that removing an entry does not skip the one after it; every match is
		// removed.
		for (int i = mFolders.size() - 1; i >= 0; i--)
			if (id.equals(mFolders.get(i).FolderID))
				mFolders.remove(i);
	}
}
