/*
 * Drives a thread from the mail list into ConversationView under Robolectric, then reads the
 * server side back as text through ServerPeek.folder. The Intent captured from the list is used
 * twice. The first ConversationView sends an inline answer and finishes. A second one, built from
 * the same Intent, deletes the thread. Each ServerPeek check comes after refresh().
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.fennolix.easserver.ServerPeek;
import com.fennolix.honey.nitroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A thread (ConversationView) as the mail list opens it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationViewTest
{
	@Test
	public void threadIsMarkedReadAnsweredInlineAndDeleted() throws Exception
	{
		TestAccount t = account();
		ViewEmail list = Robolectric.buildActivity(ViewEmail.class, new Intent("windroid.VIEW_EMAILLIST")).setup().get();
		// Opening the thread already marks the mail seen in the local database, before the
		// conversation activity is even built from the captured Intent.
		ConversationView.startConversationView(list, msg("Quarterly report"), t.bsp.mAccountParams);
		Intent i = shadowOf(list).getNextStartedActivity();
		assertEquals("windroid.VIEW_MESSAGE_CONVERSATION", i.getAction());
		assertTrue(msg("Quarterly report").IsSeen);

		ConversationView c = Robolectric.buildActivity(ConversationView.class, i).setup().get();
		ListView l = (ListView) c.findViewById(R.id.lstChatter);
		assertEquals(1, l.getCount());
		// Send starts out disabled while the reply box is still empty.
		assertFalse(c.findViewById(R.id.btnSend).isEnabled());
		((EditText) c.findViewById(R.id.edtResponse)).setText("Thanks, looks good.");
		c.findViewById(R.id.btnSend).performClick();
		assertTrue(c.isFinishing());
		refresh();
		String bob = ServerPeek.folder(t.port, "bob", "1");
		// bob gets the inline answer unread, while alice's own copy now carries read=1 and verb=1.
		assertTrue(bob, bob.contains("Quarterly report|read=0"));
		assertTrue(ServerPeek.folder(t.port, "alice", "1").contains("Quarterly report|read=1|flag=null|cat=null|verb=1"));

		c = Robolectric.buildActivity(ConversationView.class, i).setup().get();
		// The thread has a single row, so position 0 gives the id that the delete command acts on.
		c.onContextItemSelected(ctx(R.string.cmenu_email_delete, l.getItemIdAtPosition(0)));
		yes();
		refresh();
		assertFalse(ServerPeek.folder(t.port, "alice", "1").contains("Quarterly report"));
	}
}
