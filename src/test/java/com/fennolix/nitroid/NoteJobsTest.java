/*
 * Tests the note screens ViewNotes, ShowNote and EditNote for alice, using helpers from
 * TaskJobsTest to open screens, click, type, wait and query rows. The account starts with one
 * server note titled Ideas; localNote adds rows straight into ND_NoteData, and server uploads
 * pending changes, reloads from the server and returns the titles held with Direction 1. Each test
 * creates its own account, so notes made in one test do not carry over to the next.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.TaskJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.data.appobjects.Note;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Note jobs (ViewNotes, ShowNote, EditNote) for alice against the ActiveSync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoteJobsTest
{
	/** Uploads the queue, then reloads the notes from the server. */
	static String server(TestAccount t) throws Exception
	{
		// waitSync comes first so the queued upload ends before fetchChanges and fetchAllNotes
		// pull the server state back.
		waitSync();
		t.bsp.fetchChanges(null, new IntWrapper(0), new StringBuilder());
		t.bsp.fetchAllNotes(null, t.bsp.mAccountParams, new StringBuilder());
		// Titles come joined with ';' in title order, for example Ideas;Shopping;.
		return rows("select Title from ND_NoteData where Direction=1 order by Title");
	}

	static long note(String title)
	{
		// rows returns the id with a trailing ';', removed before parsing; the title is spliced
		// into the SQL and must match a single row.
		return Long.parseLong(rows("select _id from ND_NoteData where Title='" + title + "'").replace(";", ""));
	}

	static void localNote(String text)
	{
		Note n = new Note();
		n.NoteID = "L1";
		n.Body = text;
		// extractTitle takes the title from the body: "Zebra plans\nfeed them" gives Zebra plans.
		n.Title = n.extractTitle();
		n.LastUpdate = new Date();
		n.save(BaseServiceProvider.getAppDatabase(), "");
	}

	static String titles(ListView l)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getCount(); i++)
			sb.append(((android.database.Cursor) l.getItemAtPosition(i)).getString(1)).append(';');
		return sb.toString();
	}

	@Test
	public void listSortedByTitleDescending() throws Exception
	{
		TestAccount.create("alice");
		localNote("Zebra plans\nfeed them");
		ViewNotes v = fromHome(R.id.BtnNotes);
		ListView l = (ListView) v.findViewById(R.id.lstNotes);
		assertEquals("Ideas;Zebra plans;", titles(l));
		click(v, R.id.BtnSort);
		((ListView) content(ShadowDialog.getLatestDialog())).performItemClick(null, 2, 2);
		idle();
		assertEquals("Zebra plans;Ideas;", titles(l));
	}

	@Test
	public void searchTypedInListThenOpened() throws Exception
	{
		TestAccount.create("alice");
		localNote("Zebra plans");
		ViewNotes v = open(ViewNotes.class, "windroid.VIEW_NOTES", -1);
		ListView l = (ListView) v.findViewById(R.id.lstNotes);
		// Typing i in the list and then dea in the search field searches for idea, which the title
		// then shows.
		typeSearch(v, l, KeyEvent.KEYCODE_I, R.id.txtNoteSearch, "dea");
		assertEquals(1, l.getCount());
		assertEquals(v.getString(R.string.notes_matching) + " idea", v.getTitle().toString());
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		ShowNote s = next(v);
		assertEquals("Ideas", ((TextView) s.findViewById(R.id.txtSubjectNote)).getText().toString());

		click(v, R.id.BtnSearch);
		// The search button opens the search screen with mode 5.
		assertEquals(5, shadowOf(v).getNextStartedActivity().getIntExtra("windroid.extra.SEARCH_MODE", 0));
	}

	@Test
	public void aSearchResultWhoseNoteIsGoneOffersNoMenu() throws Exception
	{
		TestAccount.create("alice");
		localNote("Zebra plans\nfeed them");
		Note apples = Note.getNoteForID(BaseServiceProvider.getAppDatabase(), note("Zebra plans"));
		// The loaded note is saved again with _id -1, NoteID L2 and a new body, giving a third
		// note, Apples.
		apples._id = -1;
		apples.NoteID = "L2";
		apples.Body = "Apples\nthe best ones";
		apples.Title = apples.extractTitle();
		apples.save(BaseServiceProvider.getAppDatabase(), "");
		ViewNotes v = open(ViewNotes.class, "windroid.VIEW_NOTES", -1);
		ListView l = (ListView) v.findViewById(R.id.lstNotes);
		typeSearch(v, l, KeyEvent.KEYCODE_T, R.id.txtNoteSearch, "he");
		// he matches all three notes: Ideas has "the train", Zebra plans "feed them" and Apples
		// "the best ones".
		assertEquals(3, l.getCount());
		RoboMenu m = new RoboMenu(v);
		v.onContextMenuRequested(m, 0, 0);
		assertTrue(m.size() > 0);
		BaseServiceProvider.getAppDatabase().execSQL("delete from ND_NoteData where NoteID=?",
			new Object[] { ((ObjectRef) l.getItemAtPosition(1)).ObjectID });
		m = new RoboMenu(v);
		v.onContextMenuRequested(m, 1, 1);
		assertEquals(0, m.size());
	}

	@Test
	public void linksInANoteAreOffWhenPolicyDisablesThem() throws Exception
	{
		TestAccount.create("alice");
		localNote("Plans\nsee www.example.com");
		long id = note("Plans");
		TextView body = (TextView) open(ShowNote.class, "windroid.SHOW_NOTE", id).findViewById(R.id.txtNoteBody);
		assertEquals(1, ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length);
		GlobalPolicies.DisableLinks = true;
		try
		{
			body = (TextView) open(ShowNote.class, "windroid.SHOW_NOTE", id).findViewById(R.id.txtNoteBody);
			// With links off the text may not be Spanned at all, so plain text also passes.
			assertFalse(body.getText() instanceof Spanned && ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class).length > 0);
		}
		finally
		{
			// DisableLinks is static, so it is reset in finally for the tests that follow.
			GlobalPolicies.DisableLinks = false;
		}
	}

	@Test
	public void newNoteRefusedEmptyThenReachesServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		ViewNotes v = open(ViewNotes.class, "windroid.VIEW_NOTES", -1);
		click(v, R.id.BtnNewNote);
		EditNote e = next(v);
		click(e, R.id.btnCreate);
		assertEquals(e.getString(R.string.cannot_save_an_empty_note),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// An empty body is refused with a dialog and the editor stays open.
		assertFalse(e.isFinishing());

		((TextView) e.findViewById(R.id.edtDescription)).setText("\n Shopping \nmilk");
		click(e, R.id.btnCreate);
		assertTrue(e.isFinishing());
		// The first non-blank line, trimmed, gives the title Shopping, which reaches the server
		// after Ideas.
		assertEquals("Ideas;Shopping;", server(t));
	}

	@Test
	public void typedTextOfASharedNoteOutlivesAPause() throws Exception
	{
		TestAccount.create("alice");
		ActivityController<EditNote> ctl = Robolectric.buildActivity(EditNote.class,
			new Intent("windroid.EDIT_NOTE").putExtra(Intent.EXTRA_TEXT, "Shared link")).setup();
		TextView body = (TextView) ctl.get().findViewById(R.id.edtDescription);
		assertEquals("Shared link", body.getText().toString());
		body.setText("Shared link\nRead it tonight");
		ctl.pause().resume();
		assertEquals("Shared link\nRead it tonight", body.getText().toString());
	}

	@Test
	public void refreshFromMenuReloadsNotes() throws Exception
	{
		TestAccount.create("alice");
		ViewNotes v = open(ViewNotes.class, "windroid.VIEW_NOTES", -1);
		// All notes are deleted locally; the menu refresh, confirmed by yes, must fetch them
		// again, with up to 10 s allowed for a row to appear.
		BaseServiceProvider.getAppDatabase().execSQL("delete from ND_NoteData");
		shadowOf(v).clickMenuItem(R.id.mnuNotesRefresh);
		yes();
		for (int i = 0; i < 100 && rows("select Title from ND_NoteData").isEmpty(); i++)
			Thread.sleep(100);
		// The list is redrawn by hand because the reload runs off the screen.
		v.doRefreshView();
		assertEquals("Ideas;", titles((ListView) v.findViewById(R.id.lstNotes)));
	}

	@Test
	public void showNoteStepsToNextAndPrevious() throws Exception
	{
		TestAccount.create("alice");
		localNote("Zebra plans");
		ShowNote s = open(ShowNote.class, "windroid.SHOW_NOTE", note("Ideas"));
		TextView title = (TextView) s.findViewById(R.id.txtSubjectNote);
		assertEquals("Try the offline mode on the train.", ((TextView) s.findViewById(R.id.txtNoteBody)).getText().toString());
		click(s, R.id.BtnNext);
		assertEquals("Zebra plans", title.getText().toString());
		click(s, R.id.BtnNext);
		// Next on the last note stays on it.
		assertEquals("Zebra plans", title.getText().toString());
		click(s, R.id.BtnPrevious);
		assertEquals("Ideas", title.getText().toString());
	}

	@Test
	public void deleteAfterConfirmReachesServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		ShowNote s = open(ShowNote.class, "windroid.SHOW_NOTE", note("Ideas"));
		click(s, R.id.BtnDelete);
		yes();
		assertTrue(s.isFinishing());
		// After the confirmed delete, neither the local rows with Direction 1 nor the server keep
		// a note.
		assertEquals("", rows("select Title from ND_NoteData where Direction=1"));
		assertEquals("", server(t));
	}

	@Test
	public void editFromShowNoteReachesServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		long id = note("Ideas");
		ShowNote s = open(ShowNote.class, "windroid.SHOW_NOTE", id);
		click(s, R.id.BtnEdit);
		assertTrue(s.isFinishing());
		EditNote e = next(s);
		TextView body = (TextView) e.findViewById(R.id.edtDescription);
		assertEquals("Try the offline mode on the train.", body.getText().toString());
		// Adding a first line makes Trip ideas the title locally and, after the upload, on the
		// server.
		body.setText("Trip ideas\n" + body.getText());
		click(e, R.id.btnCreate);
		assertEquals("Trip ideas", Note.getNoteForID(BaseServiceProvider.getAppDatabase(), id).Title);
		assertEquals("Trip ideas;", server(t));
	}
}
