/*
 * Saves mail messages, events, tasks and rules through the app's main SQLite database and reads
 * each back through that type's own lookup method. Mail and task bodies are also checked with
 * BlobDBHelper.searchFor. The tests pass 1 to it when searching mail and 4 when searching tasks,
 * and a hit must point at a row that still exists. One test uses a worker thread that opened its
 * BLOB connection before compactDatabase ran. A blob that thread saves afterwards must still be
 * readable from the test thread.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mail, events, tasks and rules save through the app's database and load back; bodies go through the BLOB database. */
@RunWith(RobolectricTestRunner.class)
public class ItemStoreTest
{
	/**
	 * Handle to the main database, set again by setUp before every test. Item rows go through it,
	 * while blobs use BlobDBHelper's own database.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp()
	{
		db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
	}

	@Test
	public void mailMessageSavesAndLoadsBackWithItsBodyFoundBySearch()
	{
		MailMessage m = new MailMessage();
		m.MessageID = "m1";
		m.FolderID = "5";
		m.Subject = "Quarterly figures";
		m.StrFrom = "ann@example.com";
		// The Body field is checked after save, so saving must leave the plain text in place even
		// though the body is also stored as a blob that search can find.
		m.setBody("Please review the spreadsheet attached.");
		m.ReceivedOn = new Date(1700000000000L);
		m.Importance = 2;
		assertTrue(m.save(db, null));
		assertEquals("Please review the spreadsheet attached.", m.Body);

		MailMessage back = MailMessage.getMessageForMessageID(db, "m1");
		assertEquals("Quarterly figures", back.Subject);
		assertEquals("ann@example.com", back.StrFrom);
		assertEquals("Please review the spreadsheet attached.", back.Body);
		assertEquals(m.ReceivedOn, back.ReceivedOn);
		assertEquals(2, back.Importance);

		// A partial word is enough: "spreadsh" finds m1. A word the body lacks gives an empty
		// list, not null, so isEmpty is safe to call on the result.
		ArrayList<ObjectRef> found = BlobDBHelper.searchFor("spreadsh", 1, 10);
		assertEquals(1, found.size());
		assertEquals("m1", found.get(0).ObjectID);
		assertTrue(BlobDBHelper.searchFor("invoice", 1, 10).isEmpty());
		// a blob whose message is gone is not a result
		m.deleteWhere(db, "MessageID=?", new String[] {"m1"}, null);
		// The full word is used here, so the empty result comes from the deleted message row and
		// not from the search term.
		assertTrue(BlobDBHelper.searchFor("spreadsheet", 1, 10).isEmpty());
	}

	@Test
	public void blobSavedByAnotherThreadAfterCompactionIsKept() throws Exception
	{
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try
		{
			worker.submit(() -> BlobDBHelper.getDatabase()).get(); // that thread now holds its own connection
			// The compaction runs on the test thread while the worker keeps the connection it
			// opened above. The save that follows on the worker must still be visible to the
			// lookup made later from this thread.
			BlobDBHelper.compactDatabase();
			worker.submit(() -> {
				Blob b = new Blob();
				b.ObjectID = "m2";
				b.ObjectType = 1;
				b.StringBlob = "Written after the compaction";
				// Length is filled by hand to match the string, because the Blob is built directly
				// and not through a message's setBody.
				b.Length = b.StringBlob.length();
				b.save(BlobDBHelper.getDatabase(), null);
			}).get();
		}
		finally
		{
			worker.shutdown();
		}
		Blob back = Blob.getBlobForID(BlobDBHelper.getDatabase(), "m2");
		assertNotNull(back);
		assertEquals("Written after the compaction", back.StringBlob);
	}

	@Test
	public void eventAndTaskSaveAndLoadBack()
	{
		Event e = new Event();
		e.EventID = "e1";
		e.Subject = "Budget review";
		e.Location = "Room 4";
		e.Body = "Bring figures";
		e.StartDateTime = new Date(1797328800000L);
		e.EndDateTime = new Date(1797334200000L);
		e.ReminderMinutes = 15;
		// CatIDs is a comma-wrapped list of category ids. After save, the single id 3 must appear
		// as exactly one Category row for e1, which the row count below checks.
		e.CatIDs = ",3,";
		assertTrue(e.save(db, null));
		Event eb = Event.getEventForID(db, "e1");
		assertEquals("Budget review", eb.Subject);
		assertEquals("Room 4", eb.Location);
		assertEquals("Bring figures", eb.Body);
		assertEquals(e.StartDateTime, eb.StartDateTime);
		assertEquals(e.EndDateTime, eb.EndDateTime);
		assertEquals(15, eb.ReminderMinutes);
		assertEquals(1, new Category().getRowCount(db, "ObjectID='e1' AND CatID=3"));

		Task t = new Task();
		t.TaskID = "t1";
		t.Subject = "File report";
		t.Body = "Before Friday";
		t.DueDate = new Date(1797400000000L);
		t.Importance = 2;
		assertTrue(t.save(db, null));
		Task tb = Task.getTaskForTaskID(db, "t1");
		assertEquals("File report", tb.Subject);
		assertEquals("Before Friday", tb.Body);
		assertEquals(t.DueDate, tb.DueDate);
		assertEquals(2, tb.Importance);
		// Type 4 limits the search to tasks. "report" comes from the subject "File report", so the
		// task blob covers more than the Body field alone.
		assertEquals(1, BlobDBHelper.searchFor("report", 4, 10).size());
	}

	@Test
	public void ruleWithConditionAndActionSavesAndLoadsBack()
	{
		Rule r = new Rule();
		r.RuleName = "Boss";
		r.IsActive = true;
		RuleCondition c = new RuleCondition();
		c.ConditionType = RuleCondition.CONDITION_SUBSTRING;
		c.OperandRHS = "boss";
		// The from-flag is set on its own, and reading it back shows searchBody stays false. So
		// each search flag is stored and restored independently.
		c.searchFrom(true);
		r.mConditions.add(c);
		RuleAction a = new RuleAction();
		a.ActionType = RuleAction.ACTION_SETCOLOR;
		a.ActionParamInt1 = 0xff0000;
		r.mActions.add(a);
		// Loading the rules before saveRule, and clearing them before the second getAllRules,
		// makes the list checked below come from the saved rows and not from the rule object still
		// in memory.
		Rule.getAllRules(true, db);
		assertTrue(Rule.saveRule(db, r));

		Rule.clearAllRules();
		ArrayList<Rule> all = Rule.getAllRules(true, db);
		assertEquals(1, all.size());
		Rule back = all.get(0);
		assertEquals("Boss", back.RuleName);
		assertTrue(back.IsActive);
		assertEquals(r.RuleID, back.RuleID);
		assertEquals(1, back.mConditions.size());
		assertEquals("boss", back.mConditions.get(0).OperandRHS);
		assertTrue(back.mConditions.get(0).searchFrom());
		assertFalse(back.mConditions.get(0).searchBody());
		assertEquals(1, back.mActions.size());
		assertEquals(0xff0000, back.mActions.get(0).ActionParamInt1);
		MailMessage m = new MailMessage();
		m.StrFrom = "The Boss <b@example.com>";
		// The operand is lower-case "boss" while the sender reads "The Boss <...>", so the
		// substring match ignores case and looks inside the whole from-string.
		assertTrue(back.mConditions.get(0).isFired(m));
	}
}
