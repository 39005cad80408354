/*
 * Robolectric tests that queue changes locally, sync a TestAccount against the EasServer, and then
 * check what the server holds. The check uses either a fresh account set-up on the same port or
 * ServerPeek. find is shared with the other provider tests and sees only stored rows, never queued
 * ones, so every check reads the synced result.
 */
package com.fennolix.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.easserver.EasServer;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.TestAccount;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASRequestSyncTest
{
	/** The one stored (not queued) row of proto's table with that subject, null if none. */
	static <T extends DBBase> T find(T proto, String subject, String folderId)
	{
		// Queued rows carry Direction 2, so excluding them leaves only stored items. The folder
		// filter is added only when a folder id is given, and the argument array is built to match
		// it.
		ArrayList<DBBase> l = proto.loadWhere(TestAccount.db(), false, proto.getColumnNames(), "Subject=? and Direction<>2"
			+ (folderId == null ? "" : " and FolderID=?"), folderId == null ? new String[] { subject } : new String[] { subject, folderId },
			null, null, null, null, "");
		// A subject may match at most one row; the subject doubles as the failure message.
		assertTrue(subject, l == null || l.size() < 2);
		return l == null || l.isEmpty() ? null : (T) l.get(0);
	}

	// Queued as EditTask and ShowTask do
	private static void queueTask(Task t, int op, String subject)
	{
		queueTask(t, op, subject, Folder.getTasksFolder(TestAccount.db()).FolderID);
	}

	private static void queueTask(Task t, int op, String subject, String folderId)
	{
		Task q = new Task();
		q._id = -1;
		q.Operation = op;
		// Direction 2 and Status 2 mark the row as queued for upload, which also hides it from
		// find.
		q.Direction = 2;
		q.Status = 2;
		q.FolderID = folderId;
		q.Subject = subject;
		// A unique client id; after a sync the server's id replaces it.
		q.TaskID = "" + System.nanoTime();
		if (t != null)
		{
			// The stored task's id and change key tell the server which item an edit or delete
			// applies to.
			q.OriginalTaskID = t.TaskID;
			q.OriginalTaskChangeKey = t.TaskChangeKey;
		}
		q.save(TestAccount.db(), "");
	}

	@Test
	public void mailStateAndTasksGoUpAndComeBack() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		String inbox = Folder.getInboxFolder(db).FolderID;
		MailMessage report = find(new MailMessage(), "Quarterly report", inbox);
		assertFalse(report.IsSeen);
		MailMessage.queueOperation(db, report._id, MailMessage.MSG_SEND_ACTION_MARK_READ, false, false, null);
		MailMessage.queueFlagOperation(db, report._id, 2);
		MailMessage.markForDeletion(db, "_id=" + find(new MailMessage(), "Lunch on Friday?", inbox)._id, MailMessage.MSG_SEND_ACTION_DELETE);
		// In these tests operation 1 adds a task, 2 edits one and 3 deletes one, as the final
		// checks confirm.
		queueTask(null, 1, "Call the printer");
		queueTask(find(new Task(), "Send the slides", null), 2, "Send the final slides");
		t.sync();
		Task added = find(new Task(), "Call the printer", null);
		assertTrue(added.TaskID, added.TaskID.contains(":")); // the server's id replaced the client id
		// The delete is queued with the task's server id, which exists only after the first sync.
		queueTask(added, 3, null);
		// The local row is removed as well, leaving the queued row to carry the delete to the
		// server.
		new Task().deleteWhere(db, "_id=" + added._id, "");
		t.sync();

		TestAccount.create("alice", t.port); // a fresh set-up reads back the server's state
		// IsSeen and FlagStatus 2 come from the queued mark-read and flag operations. The deleted
		// mail, the edited task's old subject and the added-then-deleted task must all be gone.
		report = find(new MailMessage(), "Quarterly report", inbox);
		assertTrue(report.IsSeen);
		assertEquals(2, report.FlagStatus);
		assertNull(find(new MailMessage(), "Lunch on Friday?", inbox));
		assertNull(find(new Task(), "Send the slides", null));
		assertTrue(find(new Task(), "Send the final slides", null) != null);
		assertNull(find(new Task(), "Call the printer", null));
	}

	@Test
	public void newTasksGoOnlyToTheirOwnTaskFolders() throws Exception
	{
		Path seed = Files.createTempFile("seed", ".txt");
		// Appends a task folder with id "20" named Errands to a copy of the seed, leaving the
		// shared seed file unchanged.
		Files.write(seed, (new String(Files.readAllBytes(Paths.get(TestAccount.SEED))) + "folder 20 15 Errands\n").getBytes());
		TestAccount t = TestAccount.create("alice", EasServer.start(0, seed.toString()));
		SQLiteDatabase db = TestAccount.db();
		Folder tasks = Folder.getTasksFolder(db); // set-up took "Errands", the first task folder: "Tasks" is ticked too
		tasks.IsEnabled = true; // as DlgChooseFolder does
		tasks.ASSyncKey = null;
		// Saved before the sync below, so the enabled folder takes part in it before any task is
		// queued.
		tasks.save(db, "");
		t.sync();
		queueTask(null, 1, "Water the plants");
		// This task names folder "20" explicitly; the other one goes to the folder returned by
		// getTasksFolder.
		queueTask(null, 1, "Post the parcel", "20");
		t.sync();
		String inTasks = ServerPeek.folder(t.port, "alice", "6"), inErrands = ServerPeek.folder(t.port, "alice", "20");
		// ServerPeek lists each item as its subject followed by "|", so each check matches a whole
		// subject within one folder.
		assertTrue(inTasks, inTasks.contains("Water the plants|") && !inTasks.contains("Post the parcel"));
		assertTrue(inErrands, inErrands.contains("Post the parcel|") && !inErrands.contains("Water the plants"));
	}
}
