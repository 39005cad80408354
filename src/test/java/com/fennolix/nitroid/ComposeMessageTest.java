/*
 * Drives the ComposeMessage activity under Robolectric with the intents its callers send: a new
 * mail, a reply, a draft, and mailto and share prefills. Results are checked in the app database
 * and in ServerPeek folder listings. Each test builds the activity through open, fills views or
 * menus, and then sends through send, saves a draft or discards it. send clicks the button, calls
 * yes(), then pumps the main looper until the activity finishes. outRows counts outgoing rows, so
 * a refused or discarded message can be shown to have left nothing behind. setUp makes a new
 * account before every test, and its port is the one ServerPeek reads.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.RMTemplate;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Writing mail (ComposeMessage) from the intents its callers send. */
@RunWith(RobolectricTestRunner.class)
public class ComposeMessageTest
{
	/**
	 * Account made fresh in setUp; its port tells ServerPeek which server's folders to list.
	 */
	private TestAccount t;

	@Before
	public void setUp() throws Exception
	{
		t = account();
	}

	/**
	 * setup() runs create, start and resume, so the intent has been processed and the views filled
	 * before the test reads them.
	 */
	private ComposeMessage open(Intent i)
	{
		return Robolectric.buildActivity(ComposeMessage.class, i).setup().get();
	}

	private static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int count(int id, Activity a)
	{
		return ((ListView) a.findViewById(id)).getCount();
	}

	/**
	 * yes() runs right after the click and before the wait, so whatever the send button raises is
	 * handled before polling starts.
	 */
	private static void send(ComposeMessage c) throws Exception
	{
		c.findViewById(R.id.btnSend).performClick();
		yes();
		// Polls at most 200 times at 50 ms, about ten seconds, idling the main looper each round
		// so work posted back from sending can run; if the activity never finishes, the assert
		// below fails the test.
		for (int i = 0; i < 200 && !c.isFinishing(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.isFinishing());
		settle();
	}

	/**
	 * The caller's clause is appended after "Direction=2 and", so outRows("1=1") counts every such
	 * row.
	 */
	private static int outRows(String where)
	{
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select count(*) from " + new MailMessage().getTableName()
			+ " where Direction=2 and " + where, null))
		{
			// A count(*) without grouping always yields exactly one row, so moveToFirst succeeds
			// even when nothing matches and the result is 0.
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void newMailWithAttachmentReachesTheInboxAndSentItems() throws Exception
	{
		ComposeMessage c = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.SUBJECT", "Slides"));
		((EditText) c.findViewById(R.id.txtToEmail)).setText("alice@example.com");
		// Typing alone is not enough: btnAddTo puts the typed address into lstSendTo, which must
		// then hold exactly one entry.
		c.findViewById(R.id.btnAddTo).performClick();
		assertEquals(1, count(R.id.lstSendTo, c));
		((EditText) c.findViewById(R.id.edtEmailBody)).setText("The slides are ready.");
		shadowOf(c).clickMenuItem(R.id.mnuImportance);
		// The test expects mImportance to equal the index of the clicked dialog item, so clicking
		// item 2 must give 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(2, c.mImportance);

		File f = new File(c.getCacheDir(), "slides.txt");
		Files.write(f.toPath(), "slide 1".getBytes());
		// The button starts ADD_ATTACHMENTS for a result. The picked path is handed over through
		// the static AddAttachments.mSelectedAttachments, not through the result intent, which is
		// null here.
		c.findViewById(R.id.btnAttachments).performClick();
		Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals("windroid.ADD_ATTACHMENTS", pick.getAction());
		AddAttachments.mSelectedAttachments = f.getPath();
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, null);

		send(c);
		String inbox = ServerPeek.folder(t.port, "alice", "1");
		// Listing rows are pipe-separated fields; the recipient's folder "1" must show the subject
		// unread with the attachment's file name, and the message is passed as the assert text so
		// a failure prints the listing.
		assertTrue(inbox, inbox.contains("Slides|read=0|flag=null|cat=null|verb=null|att=slides.txt|"));
		assertTrue(ServerPeek.folder(t.port, "alice", "4").contains("Slides|"));
	}

	@Test
	public void anEmptyRecipientListIsRefused()
	{
		ComposeMessage c = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.SUBJECT", "Nobody"));
		// No dialog is answered here; the refusal alert must be the latest dialog, and the screen
		// must stay open.
		c.findViewById(R.id.btnSend).performClick();
		assertEquals(c.getString(R.string.you_must_specify_at_least_one_email_address_in_to_or_cc_),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(c.isFinishing());
		// Zero outgoing rows of any kind shows the refused send stored nothing.
		assertEquals(0, outRows("1=1"));
	}

	@Test
	public void replyKeepsTheOriginalsReceiptRequestAndIsSentAsReply() throws Exception
	{
		MailMessage orig = msg("Lunch on Friday?");
		orig.setReadReceipt(true);
		orig.save(BaseServiceProvider.getAppDatabase(), "");
		// Opening by REPLY_ITEM_ID prefixes the subject with "RE: ", takes one recipient from the
		// original and copies its read-receipt request into mbReadReceipt.
		ComposeMessage c = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.REPLY_ITEM_ID", (long) orig._id));
		assertEquals("RE: Lunch on Friday?", text(c, R.id.edtSubject));
		assertEquals(1, count(R.id.lstSendTo, c));
		assertTrue(c.mbReadReceipt);
		send(c);
		// The original is reloaded after sending; it must now be marked IsReplied, and its server
		// copy must show read=1 and verb=1.
		assertTrue(msg("Lunch on Friday?").IsReplied);
		String bob = ServerPeek.folder(t.port, "bob", "1");
		assertTrue(bob, bob.contains("RE: Lunch on Friday?|"));
		assertTrue(ServerPeek.folder(t.port, "alice", "1").contains("Lunch on Friday?|read=1|flag=null|cat=null|verb=1"));
	}

	@Test
	public void draftIsSavedReopenedCompletesRecipientsAndIsDiscarded()
	{
		ComposeMessage c = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.TO_ADDRESS", "bob@example.com")
			.putExtra("windroid.extra.SUBJECT", "Plan"));
		// Saving writes one outgoing row with Status=6 and this subject; reopening by DRAFT_ITEMID
		// must restore the subject and the single recipient.
		c.findViewById(R.id.btnSaveDraft).performClick();
		assertEquals(1, outRows("Status=6 and Subject='Plan'"));
		long draft = MailMessage.getMessageDrafts(BaseServiceProvider.getAppDatabase()).get(0)._id;
		ComposeMessage d = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.DRAFT_ITEMID", draft));
		assertEquals("Plan", text(d, R.id.edtSubject));
		assertEquals(1, count(R.id.lstSendTo, d));
		// runQueryOnBackgroundThread is called directly on the test thread, so completion is
		// checked without waiting for a filter pass.
		Cursor k = ((ComposeMessage.ContactListAdapter) ((AutoCompleteTextView) d.findViewById(R.id.txtCCEmail)).getAdapter())
			.runQueryOnBackgroundThread("bo");
		assertTrue(k.moveToFirst());
		assertEquals("bob@example.com", k.getString(2)); // completion from the addresses used before
		d.findViewById(R.id.btnDiscard).performClick();
		// Discarding needs the confirmation answered; afterwards no row with the draft's subject
		// may remain.
		yes();
		assertTrue(d.isFinishing());
		assertEquals(0, outRows("Subject='Plan'"));
	}

	@Test
	public void mailtoAndShareIntentsPrefill() throws Exception
	{
		// The mailto query is decoded ("Hi%20there" becomes "Hi there"), and its cc parameter
		// fills lstSendCC rather than lstSendTo.
		ComposeMessage c = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:bob@example.com?subject=Hi%20there&cc=alice@example.com")));
		assertEquals("Hi there", text(c, R.id.edtSubject));
		assertEquals(1, count(R.id.lstSendTo, c));
		assertEquals(1, count(R.id.lstSendCC, c));

		ComposeMessage s = open(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_EMAIL, new String[] { "bob@example.com" })
			.putExtra(Intent.EXTRA_SUBJECT, "Notes").putExtra(Intent.EXTRA_TEXT, "See below."));
		assertEquals("Notes", text(s, R.id.edtSubject));
		assertEquals("See below.", text(s, R.id.edtEmailBody));
		assertEquals(1, count(R.id.lstSendTo, s));

		// An intent with no action must still open the screen instead of finishing it.
		assertFalse(open(new Intent().putExtra("windroid.extra.SUBJECT", "Plain")).isFinishing());
	}

	@Test
	public void reopenedDraftKeepsItsReplyToAddress()
	{
		// Two comma-separated reply-to addresses are stored on the account before the screen
		// opens, so its spinner lists them.
		t.bsp.mAccountParams.ReplyTo = "alice.adams@example.com, team@example.com";
		t.bsp.mAccountParams.save(TestAccount.db(), "");
		ComposeMessage c = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.SUBJECT", "Plan"));
		((Spinner) c.findViewById(R.id.spn_ReplyTo)).setSelection(2);
		// Lets the spinner deliver its selection to the activity before the draft is saved.
		shadowOf(Looper.getMainLooper()).idle();
		c.findViewById(R.id.btnSaveDraft).performClick();
		long draft = MailMessage.getMessageDrafts(BaseServiceProvider.getAppDatabase()).get(0)._id;

		ComposeMessage d = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.DRAFT_ITEMID", draft));
		assertEquals("team@example.com", ((Spinner) d.findViewById(R.id.spn_ReplyTo)).getSelectedItem());
		// Saving the reopened draft again proves the restored selection is written back to ReplyTo
		// rather than reset.
		d.findViewById(R.id.btnSaveDraft).performClick();
		assertEquals("team@example.com", MailMessage.getMessageForID(BaseServiceProvider.getAppDatabase(), draft).ReplyTo);
	}

	@Test
	public void optionsKeepTheOriginalsProtectionTemplateMissingFromTheList()
	{
		// A second template is saved, so the account's list is not empty and does not contain the
		// original's template.
		RMTemplate other = new RMTemplate();
		other.IRMTemplateID = "tmpl-dnf";
		other.IRMTemplateName = "Do Not Forward";
		other.save(TestAccount.db(), "");
		MailMessage orig = msg("Lunch on Friday?");
		orig.IRMTemplateID = "tmpl-confidential"; // protected with a template this account does not list
		orig.setIRMReply(true); // may be answered, but its protection not removed
		orig.save(BaseServiceProvider.getAppDatabase(), "");
		ComposeMessage c = open(new Intent("windroid.SEND_MAIL").putExtra("windroid.extra.REPLY_ITEM_ID", (long) orig._id));
		shadowOf(c).clickMenuItem(R.id.mnuOptions);
		DlgEmailOptions o = (DlgEmailOptions) ShadowDialog.getLatestDialog();
		ViewGroup lay = (ViewGroup) ((ViewGroup) o.findViewById(android.R.id.content)).getChildAt(0);
		lay.getChildAt(lay.getChildCount() - 1).performClick(); // OK
		// After OK, the idle lets the dialog's result reach the activity; mRMTemplateID must still
		// hold the original's template although the list never offered it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tmpl-confidential", c.mRMTemplateID);
	}
}
