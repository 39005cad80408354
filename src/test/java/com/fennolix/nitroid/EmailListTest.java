/*
 * Exercises the mail list against the seeded account: the folder label, filter, sort and search,
 * then context, multi-select and move commands, and the sync that carries them to the server.
 * setUp builds a fresh ViewEmail and its lstEmails list for every test. The private helpers open
 * dialogs and click through them, idling the main looper after each action so that posted work
 * runs before anything is asserted. Server state is read back as text lines like
 * subject|read=…|flag=… through ServerPeek.folder, and always after refresh() or settle().
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The mail list (ViewEmail) as the home screen's mail button opens it. */
@RunWith(RobolectricTestRunner.class)
public class EmailListTest
{
	private TestAccount t;
	private ViewEmail v;
	private ListView l;

	@Before
	public void setUp() throws Exception
	{
		t = account();
		v = Robolectric.buildActivity(ViewEmail.class, new Intent("windroid.VIEW_EMAILLIST")).setup().get();
		l = (ListView) v.findViewById(R.id.lstEmails);
	}

	/**
	 * Reads column 1 of the cursor row that the list adapter returns, which the sort checks
	 * compare as the subject.
	 */
	private String subject(int row)
	{
		return ((Cursor) l.getItemAtPosition(row)).getString(1);
	}

	/**
	 * Opens the filter chooser and taps item i, so each FILTER_ constant passed in doubles as the
	 * dialog's item position.
	 */
	private void pickFilter(int i)
	{
		v.findViewById(R.id.BtnFilter).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	/**
	 * Clicks every row whose text equals name. A missing name clicks nothing, and a repeated one
	 * is clicked once per match; the idle afterwards runs the dialog's posted work.
	 */
	private void pick(DlgChooseFolder d, String name)
	{
		ListView fl = (ListView) d.findViewById(R.id.lstFolders);
		for (int i = 0; i < fl.getCount(); i++)
			if (fl.getItemAtPosition(i).toString().equals(name))
				fl.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void folderFilterSortAndSearch()
	{
		// Three seeded inbox mails, two of them unread, which the folder button shows as Inbox
		// (2).
		assertEquals(3, l.getCount());
		assertEquals("Inbox (2)", ((TextView) v.findViewById(R.id.btnFolder)).getText().toString());

		pickFilter(ViewEmail.FILTER_UNREAD);
		assertEquals(2, l.getCount());
		// The chosen filter is written to RuntimeSettings as well as applied to the list.
		assertEquals(ViewEmail.FILTER_UNREAD, RuntimeSettings.loadRuntimeSettingsIfNotLoaded(v).EmailFilterMode);
		// Back to all mails, so the sort checks see all three rows.
		pickFilter(ViewEmail.FILTER_ALL);

		for (int mode : new int[] { 6, 0 }) // subject descending, then back to none
		{
			shadowOf(v).clickMenuItem(R.id.mnuEmailSort);
			DlgSorting d = (DlgSorting) ShadowDialog.getLatestDialog();
			((ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, mode, mode);
			shadowOf(Looper.getMainLooper()).idle();
			// Sorting by subject descending puts Quarterly report first; mode 0 brings back the
			// list's own order, where the third seeded mail leads.
			assertEquals(mode == 6 ? "Quarterly report" : "Design review", subject(0));
		}

		v.findViewById(R.id.BtnSearch).performClick();
		((EditText) v.findViewById(R.id.txtEmailSearch)).setText("Lunch");
		v.findViewById(R.id.btnSearchGo).performClick();
		assertEquals(1, l.getCount());
		// A search result replaces the cursor adapter with an ItemArrayAdapter, and clearing the
		// search brings all three rows back.
		assertTrue(l.getAdapter() instanceof ItemArrayAdapter);
		v.findViewById(R.id.btnClearSearch).performClick();
		assertEquals(3, l.getCount());

		v.findViewById(R.id.btnFolder).performClick();
		((DlgChooseFolder) ShadowDialog.getLatestDialog()).findViewById(R.id.btnShowAllFolders).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Show all folders sets CurrentOpenFolder to null and labels the button with
		// _all_folders_.
		assertNull(t.bsp.mAccountParams.CurrentOpenFolder);
		assertTrue(((TextView) v.findViewById(R.id.btnFolder)).getText().toString().startsWith(v.getString(R.string._all_folders_)));
	}

	@Test
	public void contextActionsReachTheServerOnRefresh() throws Exception
	{
		long report = id("Quarterly report"), lunch = id("Lunch on Friday?"), review = id("Design review");
		// Each of the three commands is checked in the local database first, and against the
		// server only after the refresh below.
		v.onContextItemSelected(ctx(R.string.cmenu_email_mark_read, report));
		v.onContextItemSelected(ctx(R.string.cmenu_set_flag, lunch));
		v.onContextItemSelected(ctx(R.string.cmenu_email_delete, review));
		yes();
		assertTrue(msg("Quarterly report").IsSeen);
		assertEquals(2, msg("Lunch on Friday?").FlagStatus);
		// The confirmed delete takes its mail out of the list, leaving two rows.
		assertEquals(2, l.getCount());
		shadowOf(v).clickMenuItem(R.id.mnuEmailRefresh);
		// The status bar is visible once the refresh starts; settle() runs before the server is
		// read.
		assertEquals(View.VISIBLE, v.findViewById(R.id.StatusBar).getVisibility());
		settle();
		String inbox = ServerPeek.folder(t.port, "alice", "1");
		assertTrue(inbox, inbox.contains("Quarterly report|read=1"));
		assertTrue(inbox, inbox.contains("Lunch on Friday?|read=1|flag=2"));
		assertFalse(inbox.contains("Design review"));
		// The deleted mail is not gone from the server but sits in folder 3.
		assertTrue(ServerPeek.folder(t.port, "alice", "3").contains("Design review"));
	}

	// the folder-choice dialog adds "Deleted Items" to the synced folders
	void syncDeletedItems()
	{
		shadowOf(v).clickMenuItem(R.id.mnuEmailChooseFolders);
		DlgChooseFolder sync = (DlgChooseFolder) ShadowDialog.getLatestDialog();
		pick(sync, "Deleted Items");
		sync.findViewById(R.id.btnOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// select all, the toolbar's Move to "Deleted Items", then a refresh
	void moveAllToDeletedItems() throws Exception
	{
		shadowOf(v).clickMenuItem(R.id.mnuEmailSelectAll);
		v.findViewById(R.id.BtnMove).performClick();
		pick((DlgChooseFolder) ShadowDialog.getLatestDialog(), "Deleted Items");
		yes();
		shadowOf(v).clickMenuItem(R.id.mnuEmailRefresh);
		settle();
	}

	@Test
	public void multiSelectMarksTagsAndMovesToANewlySyncedFolder() throws Exception
	{
		syncDeletedItems();

		// Select all shows the multi-select toolbar, and running one of its commands hides it
		// again.
		shadowOf(v).clickMenuItem(R.id.mnuEmailSelectAll);
		assertEquals(View.VISIBLE, v.findViewById(R.id.tblMultiPopup).getVisibility());
		v.findViewById(R.id.BtnMarkUnread).performClick();
		assertFalse(msg("Lunch on Friday?").IsSeen);
		assertEquals(View.GONE, v.findViewById(R.id.tblMultiPopup).getVisibility());
		refresh();
		assertTrue(ServerPeek.folder(t.port, "alice", "1").contains("Lunch on Friday?|read=0"));

		// The category must exist before the tag dialog opens, because its item 0 is what gets
		// clicked.
		CategoryManager.addCategory("Work"); // as the category settings add one
		shadowOf(v).clickMenuItem(R.id.mnuEmailSelectAll);
		v.findViewById(R.id.BtnTag).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		yes();
		refresh();
		String tagged = ServerPeek.folder(t.port, "alice", "1");
		// Splitting on cat=Work yields one more piece than there are matches, so 3 means all three
		// mails carry the tag.
		assertEquals(tagged, 3, tagged.split("cat=Work").length - 1);

		moveAllToDeletedItems();
		// After the move the inbox dump is the empty string, and folder 3 holds three lines, one
		// per mail.
		assertEquals("", ServerPeek.folder(t.port, "alice", "1"));
		assertEquals(3, ServerPeek.folder(t.port, "alice", "3").split("\n").length);
	}

	@Test
	public void rowCommandsOpenTheirScreensAndQuickReplySends() throws Exception
	{
		long lunch = id("Lunch on Friday?");
		// Clicking row 1 starts ViewMessage with that row's id as ITEM_ID.
		l.performItemClick(l.getChildAt(0), 1, l.getItemIdAtPosition(1));
		Intent i = shadowOf(v).getNextStartedActivity();
		assertEquals("windroid.VIEW_MESSAGE", i.getAction());
		assertEquals(lunch, i.getLongExtra("windroid.extra.ITEM_ID", -1));
		// Each context command starts exactly one activity, and these are read off one by one with
		// getNextStartedActivity.
		v.onContextItemSelected(ctx(R.string.cmenu_email_reply_all, lunch));
		assertEquals(lunch, shadowOf(v).getNextStartedActivity().getLongExtra("windroid.extra.REPLYALL_ITEM_ID", -1));
		v.onContextItemSelected(ctx(R.string.menu_email_newtask, lunch));
		i = shadowOf(v).getNextStartedActivity();
		assertEquals("windroid.EDIT_TASK", i.getAction());
		assertEquals("Lunch on Friday?", i.getStringExtra(Intent.EXTRA_SUBJECT));
		v.onContextItemSelected(ctx(R.string.menu_email_newevent, lunch));
		assertEquals("windroid.EDIT_EVENT", shadowOf(v).getNextStartedActivity().getAction());
		v.findViewById(R.id.BtnCompose).performClick();
		assertEquals("windroid.SEND_MAIL", shadowOf(v).getNextStartedActivity().getAction());

		v.onContextItemSelected(ctx(R.string.cmenu_email_quickreply, lunch));
		// Item 0 of the quick-reply list is sent straight away without compose; bob's folder must
		// then hold exactly two lines, one of them with this subject.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		settle();
		String bob = ServerPeek.folder(t.port, "bob", "1");
		assertTrue(bob, bob.contains("Lunch on Friday?") && bob.split("\n").length == 2);
	}

	@Test
	public void toolbarMoveAfterSpeakingAMessageMovesTheSelection() throws Exception
	{
		syncDeletedItems();

		// A message is spoken first, and the later select-all move must still empty the inbox.
		v.onContextItemSelected(ctx(R.string.cmenu_email_speak, id("Quarterly report")));
		DlgSpeakMessage speak = (DlgSpeakMessage) ShadowDialog.getLatestDialog();
		// The dialog's OK button is the first child of its layout's second child.
		ViewGroup lay = (ViewGroup) ((ViewGroup) speak.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) lay.getChildAt(1)).getChildAt(0).performClick(); // OK: speech goes on, the dialog closes
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(speak.isShowing());

		moveAllToDeletedItems();
		assertEquals("", ServerPeek.folder(t.port, "alice", "1"));
	}
}
