/*
 * Builds a small folder tree and checks getFolderArrayWithLevels: the order, nesting levels and
 * parent links, disabled folders, and expansion-based visibility. It also checks lookups of the
 * inbox, junk and calendar folders, the recently used list, sync-key updates, and the unread count
 * shown in a name.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderTest
{
	/**
	 * Assigned at the start of the test, because fld writes through it.
	 */
	private SQLiteDatabase db;

	private void fld(String id, String parent, String name, String asType, String type, boolean en)
	{
		Folder f = new Folder();
		f.FolderID = id;
		f.ParentFolderID = parent;
		f.Name = name;
		f.ASFolderType = asType;
		f.FolderType = type;
		f.IsEnabled = en;
		assertTrue(f.save(db, ""));
	}

	private static String names(ArrayList<Folder> t)
	{
		StringBuilder sb = new StringBuilder();
		for (Folder f : t)
			sb.append(f.Name).append(':').append(f.Level).append(' ');
		return sb.toString();
	}

	@Test
	public void treeLoadsBackWithLevelsDefaultsAndLastUsed()
	{
		db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		fld("1", "0", "Inbox", "2", "IPF.Note", true);
		fld("2", "1", "Sub", "12", "IPF.Note", false);
		fld("3", "2", "SubSub", "12", "IPF.Note", true);
		fld("4", "0", "Calendar", "8", "IPF.Appointment", true);
		fld("5", "0", "Archive", "12", "IPF.Note", false);
		fld("6", "0", "Junk E-mail", "12", "IPF.Note", true);

		ArrayList<Folder> t = Folder.getFolderArrayWithLevels(db, true, false);
		// The calendar folder is left out. Sub is level 1 under Inbox and SubSub level 2.
		assertEquals("Archive:0 Inbox:0 Sub:1 SubSub:2 Junk E-mail:0 ", names(t));
		assertSame(t.get(2), t.get(3).mParent);
		// The second flag drops disabled Archive, which has no children, but keeps disabled Sub,
		// which has an enabled child.
		assertEquals("Inbox:0 Sub:1 SubSub:2 Junk E-mail:0 ", names(Folder.getFolderArrayWithLevels(db, true, true)));
		assertTrue(t.get(1).hasChildren());
		// SubSub stays hidden until both Inbox and Sub are expanded.
		assertFalse(t.get(3).IsFolderVisible(false));
		t.get(1).bExpanded = true;
		t.get(2).bExpanded = true;
		assertTrue(t.get(3).IsFolderVisible(false));

		assertEquals("Inbox", Folder.getInboxFolder(db).Name);
		assertEquals("Junk E-mail", Folder.getJunkFolder(db).Name);
		assertEquals("Calendar", Folder.getEventFolders(true)[0].toString());

		Folder.setLastFolder(db, "6");
		Folder.setLastFolder(db, "4");
		// The most recently set folder comes first.
		assertEquals("Calendar", Folder.getLastFolders(db, 5, true).get(0).Name);
		assertEquals(1, Folder.getLastFolders(db, 5, true, true).size());

		Folder in = Folder.getFolderForFolderID(db, "1");
		in.ASSyncKey = "k9";
		ArrayList<Folder> l = new ArrayList<Folder>();
		l.add(in);
		// updateSyncKeys writes the key, and it is read back through a separate lookup by row id.
		Folder.updateSyncKeys(db, l);
		assertEquals("k9", Folder.getFolderForID(db, in._id).ASSyncKey);
		MailMessage m = new MailMessage();
		m.MessageID = "m1";
		m.FolderID = "1";
		m.save(db, "");
		in.updateCounts(db);
		// After one message is saved into the inbox, updateCounts makes the name show 1.
		assertEquals("Inbox (1)", in.getNameWithCounts());
	}
}
