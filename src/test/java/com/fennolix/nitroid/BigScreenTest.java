/*
 * Drives the tablet activity BigNitroidMain under Robolectric on an extra-large landscape screen,
 * using the account from MailTests and helpers imported statically from TaskJobsTest.
 * bigController reaches the activity the way a launch does. NitroidMain starts, finishes and
 * passes on an intent that must resolve to BigNitroidMain, which is then built from that intent.
 * Helpers select action bar tabs, fetch the embedded child activities by id, and click list rows.
 * The tests cover the tab panes, the splitter and its saved width, menus that depend on the tab,
 * marking every mail read from the action mode, and notification intents that open a named mail or
 * task.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.TaskJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.data.appobjects.GlobalPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.fakes.RoboMenu;

/** The tablet shell (BigNitroidMain) on a large landscape screen, for alice against the ActiveSync stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class BigScreenTest
{
	static BigNitroidMain big() throws Exception
	{
		return bigController().get();
	}

	static ActivityController<BigNitroidMain> bigController() throws Exception
	{
		MailTests.account();
		for (String f : new String[] { "mLastOpenEmailID", "mLastOpenContactID", "mLastOpenTaskID", "mLastOpenNoteID" })
			ReflectionHelpers.setStaticField(BigNitroidMain.class, f, null); // what a new process starts with
		BigNitroidMain.mCurrentMode = 1;
		ActivityController<NitroidMain> m = Robolectric.buildActivity(NitroidMain.class).setup();
		idle();
		// On this screen size NitroidMain finishes straight away, and the activity it started must
		// resolve to BigNitroidMain through the package manager.
		assertTrue(m.get().isFinishing());
		Intent i = shadowOf(m.get()).getNextStartedActivity();
		assertEquals(BigNitroidMain.class.getName(), MainApp.Instance.getPackageManager().resolveActivity(i, 0).activityInfo.name);
		m.pause().stop().destroy(); // a home that finished in onCreate gets no further
		ActivityController<BigNitroidMain> b = Robolectric.buildActivity(BigNitroidMain.class, i).setup();
		idle();
		return b;
	}

	static void tab(BigNitroidMain b, int i)
	{
		// Tabs are chosen by index. In these tests 0 is mail, 1 contacts, 2 calendar, 3 tasks and
		// 4 notes.
		b.getActionBar().selectTab(b.getActionBar().getTabAt(i));
		idle();
	}

	/** The activity whose window shows in the pane. */
	static Activity child(BigNitroidMain b, String id)
	{
		// Children are looked up by the ids the shell registered them under, such as EMAIL_LIST or
		// TASK.
		return b.getLocalActivityManager().getActivity(id);
	}

	static void openRow(Activity list, int listId, int pos)
	{
		ListView l = (ListView) list.findViewById(listId);
		// The click passes the row view built by the adapter, its position and its id, as a real
		// tap would. Idling afterwards lets the detail pane load.
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, l.getItemIdAtPosition(pos));
		idle();
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsShowListAndDetailPanes() throws Exception
	{
		BigNitroidMain b = big();
		assertEquals(5, b.getActionBar().getTabCount());
		ViewEmail mails = (ViewEmail) child(b, "EMAIL_LIST");
		openRow(mails, R.id.lstEmails, 0);
		ViewMessage msg = (ViewMessage) child(b, "EMAIL");
		// The mail's window is the first child of layMainView, which shows that the detail pane
		// hosts the child activity's window.
		assertEquals(msg.getWindow().getDecorView(), ((ViewGroup) b.findViewById(R.id.layMainView)).getChildAt(0));
		// Index 1 of the list row's cursor is compared with the subject shown, so the test relies
		// on the list query keeping the subject in that column.
		assertEquals(((android.database.Cursor) ((ListView) mails.findViewById(R.id.lstEmails)).getItemAtPosition(0)).getString(1),
				text(msg, R.id.subject));

		tab(b, 3);
		assertEquals(View.VISIBLE, b.findViewById(R.id.layNavViewTasks).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.layNavViewEmails).getVisibility());
		openRow(child(b, "TASKS_LIST"), R.id.lstTasks, 0);
		assertEquals("Send the slides", text(child(b, "TASK"), R.id.txtSubjectTask));

		tab(b, 4);
		openRow(child(b, "NOTES_LIST"), R.id.lstNotes, 0);
		assertEquals("Ideas", text(child(b, "NOTE"), R.id.txtSubjectNote));

		tab(b, 1);
		openRow(child(b, "CONTACT_LIST"), R.id.lstContacts, 0);
		assertTrue(child(b, "CONTACT") instanceof BigShowContact);

		tab(b, 2);
		assertEquals(View.VISIBLE, b.findViewById(R.id.layNavViewCalendar).getVisibility());
		// The calendar tab hides the splitter handle as well as switching the navigation view.
		assertEquals(View.GONE, b.findViewById(R.id.laySplitterHandle).getVisibility());
	}

	static MotionEvent touch(int action, int x, int y)
	{
		// Down time and event time are both 0 and there are no meta keys. Only the action and the
		// coordinates matter to the splitter.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	static int leftWidth(BigNitroidMain b)
	{
		return b.findViewById(R.id.layLeftPane).getLayoutParams().width;
	}

	@Test
	public void splitterDragSavedPerTabExpandAndReset() throws Exception
	{
		BigNitroidMain b = big();
		View h = b.findViewById(R.id.laySplitterHandle);
		int[] c = new int[2];
		h.getLocationOnScreen(c);
		int org = b.findViewById(R.id.layLeftPane).getWidth();
		int x = c[0] + h.getWidth() / 2, y = c[1] + 5; // above the fix button
		b.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
		b.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + 60, y));
		b.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + 60, y));
		// A 60-pixel drag to the right widens the left pane by exactly 60. The new width is saved
		// as a long under PANE_WIDTH1, the key the mail tab uses.
		assertEquals(org + 60, leftWidth(b));
		assertEquals(org + 60, GlobalPreferenceManager.getLongPreference("PANE_WIDTH1", -1));

		tab(b, 3);
		int def = leftWidth(b);
		// The tasks tab keeps its own width, so the drag on the mail tab does not change it, and
		// going back to mail restores the dragged width.
		assertNotEquals(org + 60, def);
		tab(b, 0);
		assertEquals(org + 60, leftWidth(b));

		// Each click of btnSplitFix toggles the left pane between GONE and VISIBLE.
		click(b, R.id.btnSplitFix);
		assertEquals(View.GONE, b.findViewById(R.id.layLeftPane).getVisibility());
		click(b, R.id.btnSplitFix);
		assertEquals(View.VISIBLE, b.findViewById(R.id.layLeftPane).getVisibility());

		shadowOf(b).clickMenuItem(R.id.mnuResetPanes);
		assertEquals(-1, GlobalPreferenceManager.getLongPreference("PANE_WIDTH1", -1));
		// After the reset, the saved width is gone and the mail pane returns to the same default
		// measured on the tasks tab.
		assertEquals(def, leftWidth(b));
	}

	static Menu menu(BigNitroidMain b)
	{
		// A fresh RoboMenu is filled on every call, so each lookup reflects the tab selected at
		// that moment.
		RoboMenu m = new RoboMenu(b);
		b.onPrepareOptionsMenu(m);
		return m;
	}

	@Test
	public void menusFollowTabAndReachTheEmbeddedList() throws Exception
	{
		BigNitroidMain b = big();
		assertNotNull(menu(b).findItem(R.id.mnuEmailCompose));
		assertNull(menu(b).findItem(R.id.mnuTaskNew));
		tab(b, 3);
		assertNull(menu(b).findItem(R.id.mnuEmailCompose));
		// clickMenuItem returns true only when the activity handles the item. Here it opens the
		// task editor through its action string.
		assertTrue(shadowOf(b).clickMenuItem(R.id.mnuTaskNew));
		assertEquals("windroid.EDIT_TASK", shadowOf(b).getNextStartedActivity().getAction());
		tab(b, 4);
		assertNotNull(menu(b).findItem(R.id.mnuSearchNotes));
	}

	@Test
	public void selectAllThenMarkReadFromActionMode() throws Exception
	{
		BigNitroidMain b = big();
		assertFalse(MailTests.msg("Quarterly report").IsSeen);
		shadowOf(b).clickMenuItem(R.id.mnuEmailSelectAll);
		// The action mode is read from a private field of the action bar, and the mark-read item
		// is then found by its title string.
		ActionMode mode = ReflectionHelpers.getField(b.getActionBar(), "mActionMode");
		MenuItem read = null;
		for (int i = 0; i < mode.getMenu().size(); i++)
			if (mode.getMenu().getItem(i).getTitle().equals(b.getString(R.string.menu_email_mark_read)))
				read = mode.getMenu().getItem(i);
		assertTrue(b.onActionItemClicked(mode, read));
		yes();
		assertTrue(MailTests.msg("Quarterly report").IsSeen);
		assertTrue(MailTests.msg("Design review").IsSeen);
	}

	@Test
	public void notificationOpensTheNamedMailThenTask() throws Exception
	{
		ActivityController<BigNitroidMain> c = bigController();
		BigNitroidMain b = c.get();
		// OBJECT_TYPE 1 names a mail and 4 a task, with OBJECT_ID holding the object's key. The
		// pause and resume cycle that follows is what the tests run before checking the pane.
		c.newIntent(new Intent().putExtra("windroid.extra.OBJECT_TYPE", 1).putExtra("windroid.extra.OBJECT_ID", MailTests.mid("Lunch on Friday?")));
		c.pause().resume();
		idle();
		assertEquals("Lunch on Friday?", text(child(b, "EMAIL"), R.id.subject));
		// Removing the semicolons from the rows result leaves a single TaskID, so exactly one task
		// with Direction=1 must exist.
		String task = rows("select TaskID from ND_TaskData where Direction=1").replace(";", "");
		c.newIntent(new Intent().putExtra("windroid.extra.OBJECT_TYPE", 4).putExtra("windroid.extra.OBJECT_ID", task));
		c.pause().resume();
		idle();
		// A task notification switches the shell to the tasks tab, index 3, before showing the
		// task.
		assertEquals(3, b.getActionBar().getSelectedNavigationIndex());
		assertEquals("Send the slides", text(child(b, "TASK"), R.id.txtSubjectTask));
	}
}
