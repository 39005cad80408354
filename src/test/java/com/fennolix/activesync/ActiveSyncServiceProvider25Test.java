/*
 * Robolectric tests of mail traffic through the provider. They cover sending, replying, forwarding
 * and moving queued messages, a local move, and fetching a full body, an attachment, an item
 * estimate and search results. queueMail builds outgoing rows the way the compose screen does. The
 * sync uploads them, and later set-ups as alice and bob on the same port show what reached the
 * server.
 */
package com.fennolix.activesync;

import static com.fennolix.activesync.ASRequestSyncTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveSyncServiceProvider25Test
{
	// Queued for sending as ComposeMessage does
	private static void queueMail(int action, MailMessage org, String subject)
	{
		MailMessage m = new MailMessage();
		if (org != null)
		{
			// Reply and forward point at the original by its server id and change key.
			m.OriginalMessageID = org.MessageID;
			m.OriginalMessageChangeKey = org.MessageChangeKey;
		}
		m.AccountID = "Exchange Mail";
		// Direction 2 and Status 2 queue the row for sending; find skips such rows.
		m.Direction = 2;
		m.Status = 2;
		// Unique per call, so several queued messages never share an id.
		m.MessageID = "" + System.nanoTime();
		// Only reply and forward quote the original. The reply check later finds the original's
		// words in bob's copy.
		m.QuoteOriginal = org != null;
		m.StrFrom = "alice@example.com";
		m.StrTo = "bob@example.com";
		m.Subject = subject;
		m.BodyFormat = "Text";
		m.setBody("Hi Bob");
		m.SendAction = action;
		m.save(TestAccount.db(), "");
	}

	@Test
	public void sendReplyForwardAndMoveReachTheServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		String inbox = Folder.getInboxFolder(db).FolderID;
		MailMessage report = find(new MailMessage(), "Quarterly report", inbox);
		queueMail(MailMessage.MSG_SEND_ACTION_SEND, null, "Hello Bob");
		queueMail(MailMessage.MSG_SEND_ACTION_REPLY, report, "Re: Quarterly report");
		queueMail(MailMessage.MSG_SEND_ACTION_FORWARD, report, "Fw: Quarterly report");
		String deleted = null;
		// Keeps the last folder whose ASFolderType is "4". movedMessageKeepsItsBody takes the
		// first, and both expect just one.
		for (Folder f : Folder.getFolderArray(db))
			if ("4".equals(f.ASFolderType))
				deleted = f.FolderID;
		MailMessage.queueMoveOperation(db, find(new MailMessage(), "Lunch on Friday?", inbox), deleted);
		t.sync();
		assertTrue(find(new MailMessage(), "Quarterly report", inbox).IsForwarded); // the server's LastVerbExecuted, synced down
		// No queued row is left, so the sync consumed every send, reply, forward and move.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "ND_MailMessage", "Direction=2"));

		// Set-up as alice on the same port rebuilds her folders from the server, where the moved
		// message is no longer in the inbox.
		TestAccount.create("alice", t.port);
		assertNull(find(new MailMessage(), "Lunch on Friday?", inbox));
		// Set-up as bob shows what was delivered: the new mail, the reply quoting the report, and
		// the forward carrying its one attachment.
		TestAccount.create("bob", t.port);
		assertNotNull(find(new MailMessage(), "Hello Bob", inbox));
		assertTrue(find(new MailMessage(), "Re: Quarterly report", inbox).Body.contains("quarterly figures"));
		assertEquals(1, find(new MailMessage(), "Fw: Quarterly report", inbox).AttachmentCount);
	}

	@Test
	public void movedMessageKeepsItsBody() throws Exception
	{
		TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		String inbox = Folder.getInboxFolder(db).FolderID;
		String deleted = Folder.getFolderArray(db).stream().filter(f -> "4".equals(f.ASFolderType)).findFirst().get().FolderID;
		long id = find(new MailMessage(), "Lunch on Friday?", inbox)._id;
		MailMessage.queueMoveOperation(db, id, deleted); // by row id, as the list's "move to" does
		// Read straight back without a sync: the row has already moved locally, and its body was
		// kept.
		MailMessage moved = MailMessage.getMessageForID(db, id);
		assertEquals(deleted, moved.FolderID);
		assertEquals("Shall we try the new place on Friday at noon?", moved.Body);
	}

	@Test
	public void fetchEstimateAndSearch() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		Folder inbox = Folder.getInboxFolder(db);
		MailMessage report = find(new MailMessage(), "Quarterly report", inbox.FolderID);
		StringBuilder sb = new StringBuilder();
		// Empties the stored body so the download below has to fill it from the server.
		report.setBody("");
		report.save(db, "");
		assertEquals("", find(new MailMessage(), "Quarterly report", inbox.FolderID).Body);
		assertTrue(sb.toString(), t.bsp.downloadFullMessage(report, true, sb));
		assertTrue(find(new MailMessage(), "Quarterly report", inbox.FolderID).Body.contains("quarterly figures"));
		// saveAttachment returns the path of the written file, whose bytes must equal the report's
		// attachment.
		String path = t.bsp.saveAttachment(report, MailMessage.getAttachments(report.AttachmentList).get(0).AttachmentID, sb);
		assertEquals("quarter,revenue;Q3,120;Q4,135", new String(Files.readAllBytes(new File(path).toPath())));

		MailMessage self = new MailMessage();
		self.StrTo = "alice@example.com";
		self.Subject = "Note to self";
		self.SendAction = 1;
		// A note to alice herself adds one new item to her server inbox.
		assertTrue(sb.toString(), t.bsp.SendMessage(null, t.bsp.mAccountParams, self, new BoolWrapper(), sb));
		ActiveSyncServiceProvider p = (ActiveSyncServiceProvider) t.bsp;
		ArrayList<Folder> flds = new ArrayList<Folder>();
		flds.add(inbox);
		// The estimate request is built and sent directly through mAS. The inbox was synced at
		// set-up, so the total of 1 is the note just sent.
		ASResponseGetEstimate est = (ASResponseGetEstimate) p.mAS.sendASRequest(null, p.getItemEstimateCommand(flds), sb,
			new BoolWrapper(), new BoolWrapper(), new IntWrapper(0), flds);
		assertEquals(1, est.getTotalCounts());

		assertTrue(sb.toString(), t.bsp.searchMessages("figures", inbox.FolderID, false, 0, sb));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "ND_MailMessage", "IsSearchResult=1 and Subject=?", new String[] { "Quarterly report" }));
		// A search with no hits leaves no rows flagged IsSearchResult=1, so a new search clears
		// earlier results.
		assertTrue(sb.toString(), t.bsp.searchMessages("no such words", inbox.FolderID, false, 0, sb));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "ND_MailMessage", "IsSearchResult=1"));
		// Searches the server's global address list for "bob"; exactly one contact matches.
		ArrayList<Contact> gal = t.bsp.SearchAddresses(null, "bob", sb);
		assertEquals(1, gal.size());
		assertEquals("Brown", gal.get(0).LastName);
	}
}
