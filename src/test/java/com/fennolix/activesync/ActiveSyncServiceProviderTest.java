/*
 * Robolectric tests of account set-up and push. Set-up must negotiate 14.1, provision a policy
 * key, and sync the folder hierarchy and its items. A stale policy key must be replaced on the
 * next sync, and waitForChange must report a changed inbox.
 */
package com.fennolix.activesync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.WakeLockWrapper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveSyncServiceProviderTest
{
	@Test
	public void setupNegotiatesProvisionsAndSyncsTheHierarchy() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		SecurityConfig sc = SecurityConfig.getConfig(db, Constants.EXCHANGE_ACCOUNT_ID);
		assertTrue(sc.IsActiveSync141());
		assertEquals(ActiveSyncServiceProvider141.class, t.bsp.getClass());
		assertNotNull(sc.PolicyKey);
		// The stored key must match the one ActiveSyncRequestBase holds for later requests.
		assertEquals(sc.PolicyKey, ActiveSyncRequestBase.getPolicyKey());
		assertEquals("Inbox", Folder.getInboxFolder(db).Name);
		assertEquals("Calendar", Folder.getCalendarFolder(db).Name);
		// Set-up yields nine folders, and the initial sync fills every item table.
		assertEquals(9, Folder.getFolderArray(db).size());
		for (String table : new String[] { "ND_MailMessage", "ND_Event", "ND_Contact", "ND_TaskData", "ND_NoteData" })
			assertTrue(table, DatabaseUtils.queryNumEntries(db, table) > 0);

		sc.PolicyKey = "12345"; // a key the server does not know: 449, provisioned anew
		sc.save(db, "");
		t.sync();
		// Re-read from the database, so the new key must have been saved, not only held in memory.
		sc = SecurityConfig.getConfig(db, Constants.EXCHANGE_ACCOUNT_ID);
		assertFalse(sc.PolicyKey.equals("12345"));
		assertEquals(sc.PolicyKey, ActiveSyncRequestBase.getPolicyKey());
	}

	@Test
	public void pingReportsTheChangedInbox() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		MailMessage m = new MailMessage();
		m.StrTo = "alice@example.com";
		m.Subject = "Note to self";
		m.setBody("ping me");
		m.SendAction = 1;
		StringBuilder sb = new StringBuilder();
		// The note sent to alice lands in her own inbox and gives the ping a change to report.
		assertTrue(sb.toString(), t.bsp.SendMessage(null, t.bsp.mAccountParams, m, new BoolWrapper(), sb));
		ArrayList<Folder> inbox = new ArrayList<Folder>();
		inbox.add(Folder.getInboxFolder(db));
		BoolWrapper timedOut = new BoolWrapper();
		// Returns true once a change is reported in the watched folders. timedOut stays false
		// because the call ended on that change, not on a timeout.
		assertTrue(t.bsp.waitForChange(new WakeLockWrapper(), timedOut, new BoolWrapper(), inbox,
			SecurityConfig.getConfig(db, Constants.EXCHANGE_ACCOUNT_ID), null, new BoolWrapper(), new BoolWrapper()));
		assertFalse(timedOut.Value);
		// Exactly one row: the changed inbox was synced after the ping, and the note was not
		// stored twice.
		assertEquals(1, DatabaseUtils.queryNumEntries(TestAccount.db(), "ND_MailMessage", "Subject=?", new String[] { "Note to self" }));
	}
}
