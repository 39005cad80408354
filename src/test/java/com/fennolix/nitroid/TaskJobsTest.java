/*
 * Drives the task list, task detail and task editor screens under Robolectric, as a user would,
 * and checks what reaches the local database and the server. Each test creates a fresh account
 * with TestAccount.create and seeds extra tasks straight into the app database with localTask. It
 * then opens a screen from an intent or from the home screen and clicks its views. Every helper
 * that clicks or builds an activity drains the main looper with idle, so posted work has run
 * before any assertion. Server state is read through server, and activities the code starts are
 * picked up with next.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryManager;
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

/** Task jobs (ViewTasks, ShowTask, EditTask) for alice against the ActiveSync stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest
{
	/**
	 * Runs the work queued on the paused main looper, so handlers, dialogs and list refreshes
	 * posted by a click have finished before the caller reads the screen.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitSync() throws Exception
	{
		// Polls at most 300 times at 100 ms, so a sync thread that keeps running costs about 30
		// seconds, after which the caller carries on without failing.
		for (int i = 0; i < 300 && StartupReceiver.isThreadRunning(); i++)
			Thread.sleep(100);
	}

	/**
	 * Joins the first column of each returned row, each value followed by a semicolon, so ids 3
	 * and 7 give "3;7;"; no rows gives "", which callers use as the empty test.
	 */
	static String rows(String sql)
	{
		StringBuilder sb = new StringBuilder();
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery(sql, null))
		{
			while (c.moveToNext())
				sb.append(c.getString(0)).append(';');
		}
		return sb.toString();
	}

	/** Uploads the queue, then reloads the tasks from the server: the local rows then show the server's state. */
	static String server(TestAccount t) throws Exception
	{
		// Waiting first keeps the upload and reload below from running alongside a sync that a
		// screen has already started.
		waitSync();
		// The IntWrapper and StringBuilder are out-parameters whose contents this helper never
		// reads.
		t.bsp.fetchChanges(null, new IntWrapper(0), new StringBuilder());
		t.bsp.fetchAllTasks(new StringBuilder());
		StringBuilder sb = new StringBuilder();
		// Only Direction=1 rows are read, ordered by subject so the result is stable; with no rows
		// the split yields one empty string, which the next line turns into a skipped null.
		for (String id : rows("select _id from ND_TaskData where Direction=1 order by Subject").split(";"))
		{
			Task k = id.isEmpty() ? null : byId(Long.parseLong(id));
			// Each task becomes subject|completed flag|categories, so an open task in Work reads
			// "Buy toner|0|Work;" and one without categories ends in a bare bar.
			if (k != null)
				sb.append(k.Subject + "|" + (k.IsComplete ? 1 : 0) + "|" + CategoryManager.getCategoryString(k.CatIDs) + ";");
		}
		return sb.toString();
	}

	/**
	 * Writes the task directly to the database, without the editor; save fills _id, which later
	 * tests pass as the item extra.
	 */
	static Task localTask(String subject, String cat)
	{
		Task k = new Task();
		// The TaskID is "L" plus the subject's length, so "Call the printer" (16 characters) gets
		// "L16".
		k.TaskID = "L" + subject.length();
		k.Subject = subject;
		k.addCategory(cat);
		k.save(BaseServiceProvider.getAppDatabase(), "");
		return k;
	}

	static Task byId(long id)
	{
		return Task.getTaskForID(BaseServiceProvider.getAppDatabase(), id);
	}

	/**
	 * Casts each list item to a Cursor and takes column 1 as the subject, so it only suits lists
	 * whose adapter is cursor-backed; rows come out in display order.
	 */
	static String subjects(ListView l)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getCount(); i++)
			sb.append(((Cursor) l.getItemAtPosition(i)).getString(1)).append(';');
		return sb.toString();
	}

	/**
	 * A negative id leaves the item extra out, which is how the list screen is opened. setup runs
	 * create, start and resume before the looper is drained.
	 */
	static <T extends Activity> T open(Class<T> cls, String action, long id)
	{
		Intent i = new Intent(action);
		if (id >= 0)
			i.putExtra("windroid.extra.ITEM_ID", id);
		T a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	/** The activity the program started last, resolved through the manifest as Android does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from) throws Exception
	{
		// Taking the next started intent removes it from the shadow's queue, so each started
		// activity can be fetched only once.
		Intent i = shadowOf(from).getNextStartedActivity();
		// The class comes from the manifest's intent filters rather than from the caller, so an
		// intent that no activity declares fails here.
		String cls = from.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
		T a = (T) Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), i).setup().get();
		idle();
		return a;
	}

	/** The home screen's button, as the user taps it after start. */
	static <T extends Activity> T fromHome(int button) throws Exception
	{
		// The home activity is fully set up, so its own startup work runs before the button is
		// pressed.
		NitroidMain m = Robolectric.buildActivity(NitroidMain.class).setup().get();
		idle();
		click(m, button);
		return next(m);
	}

	/** Types into the list as a user does: the first key opens the search, the rest goes to its field. */
	static void typeSearch(Activity a, ListView l, int firstKey, int field, String rest)
	{
		// The list must hold focus for the key to reach it. The first key opens the search bar and
		// lands in the field, so KEYCODE_S followed by "end" searches for "Send".
		l.setFocusableInTouchMode(true);
		l.requestFocus();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, firstKey));
		((TextView) a.findViewById(field)).append(rest);
		idle();
	}

	static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Presses the positive button of the most recently shown alert dialog and then drains the
	 * looper.
	 */
	static void yes()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void listSortedThenFilteredByCategory() throws Exception
	{
		// The subjects assertion expects the new account to already hold the server's "Send the
		// slides" next to the local task.
		TestAccount.create("alice");
		localTask("Call the printer", "Work");
		ViewTasks v = fromHome(R.id.BtnTasks);
		ListView l = (ListView) v.findViewById(R.id.lstTasks);
		assertEquals("Call the printer;Send the slides;", subjects(l));

		// Picks the fifth entry of the sort dialog. The next assertion expects the two subjects in
		// the opposite order.
		click(v, R.id.BtnSort);
		((ListView) content(ShadowDialog.getLatestDialog())).performItemClick(null, 4, 4);
		idle();
		assertEquals("Send the slides;Call the printer;", subjects(l));

		click(v, R.id.BtnFilter);
		ViewGroup lay = (ViewGroup) content(ShadowDialog.getLatestDialog());
		((ListView) lay.getChildAt(0)).setItemChecked(0, true);
		// Checks the first category in the filter dialog, then presses the dialog layout's second
		// child to apply it. Only the Work task is left, and the title gains the category suffix.
		lay.getChildAt(1).performClick();
		idle();
		assertEquals("Call the printer;", subjects(l));
		assertEquals(v.getString(R.string.tasks) + " (" + v.getString(R.string.category) + ")", v.getTitle().toString());
	}

	@Test
	public void nextSevenDaysFilterEndsAWeekAhead() throws Exception
	{
		TestAccount.create("alice");
		Task soon = localTask("Pay the rent", "Home"), later = localTask("Renew the passport", "Home");
		// 86400000 ms is one day, so due dates 3 and 10 days out fall on either side of a one-week
		// bound.
		soon.DueDate = new Date(System.currentTimeMillis() + 3 * 86400000L);
		later.DueDate = new Date(System.currentTimeMillis() + 10 * 86400000L);
		soon.save(BaseServiceProvider.getAppDatabase(), "");
		later.save(BaseServiceProvider.getAppDatabase(), "");
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
		// The mode is written to the stored runtime settings before the list opens, because the
		// list reads it from there.
		rts.TaskFilterMode = 5;
		RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
		try
		{
			String shown = subjects((ListView) fromHome(R.id.BtnTasks).findViewById(R.id.lstTasks));
			assertTrue(shown, shown.contains("Pay the rent;") && !shown.contains("Renew the passport"));
		}
		finally
		{
			// The mode is put back to 0 in finally, so a failed assertion does not leave the saved
			// filter in place.
			rts.TaskFilterMode = 0;
			RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
		}
	}

	/**
	 * Returns the first child of the dialog's android.R.id.content frame, which is the view the
	 * dialog uses as its content.
	 */
	static View content(Dialog d)
	{
		return ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void searchTypedInListThenOpened() throws Exception
	{
		TestAccount.create("alice");
		localTask("Call the printer", "Work");
		ViewTasks v = open(ViewTasks.class, "windroid.VIEW_TASKS", -1);
		ListView l = (ListView) v.findViewById(R.id.lstTasks);
		typeSearch(v, l, KeyEvent.KEYCODE_S, R.id.txtTaskSearch, "end");
		assertEquals(View.VISIBLE, v.findViewById(R.id.searchBar).getVisibility());
		// After the search only the slides task matches, so the list holds one row.
		assertEquals(1, l.getCount());
		// The row's real view is passed in so that the item click handler gets a view and not
		// null.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		ShowTask s = next(v);
		assertEquals("Send the slides", ((TextView) s.findViewById(R.id.txtSubjectTask)).getText().toString());

		click(v, R.id.BtnSearch);
		// The search button starts another activity; only the search mode extra it carries is
		// checked.
		assertEquals(4, shadowOf(v).getNextStartedActivity().getIntExtra("windroid.extra.SEARCH_MODE", 0));
	}

	@Test
	public void aSearchResultWhoseTaskIsGoneOffersNoMenu() throws Exception
	{
		TestAccount.create("alice");
		localTask("Call the printer", "Work");
		localTask("Feed the cat", "Home");
		ViewTasks v = open(ViewTasks.class, "windroid.VIEW_TASKS", -1);
		ListView l = (ListView) v.findViewById(R.id.lstTasks);
		typeSearch(v, l, KeyEvent.KEYCODE_T, R.id.txtTaskSearch, "he");
		// Typing "t" then "he" matches three rows. These rows are ObjectRef items, so subjects
		// cannot read this list.
		assertEquals(3, l.getCount());
		// Removing the database row behind position 1 after the search ran leaves the list
		// pointing at a missing task; the test expects no menu items for it.
		BaseServiceProvider.getAppDatabase().execSQL("delete from ND_TaskData where TaskID=?",
			new Object[] { ((ObjectRef) l.getItemAtPosition(1)).ObjectID });
		RoboMenu m = new RoboMenu(v);
		v.onContextMenuRequested(m, 1, 1);
		assertEquals(0, m.size());
	}

	@Test
	public void newTaskWithDueDateReminderAndCategoryReachesServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		// The category must exist before the editor's categorize dialog can list it as item 0.
		CategoryManager.addCategory("Work");
		ViewTasks v = open(ViewTasks.class, "windroid.VIEW_TASKS", -1);
		click(v, R.id.BtnNewTask);
		EditTask e = next(v);
		((TextView) e.findViewById(R.id.edtSubject)).setText("Buy toner");
		click(e, R.id.chkStartDate);
		click(e, R.id.btnDueDate);
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so month 0 is the first month of the year.
		dd.updateDate(2027, 0, 10);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		click(e, R.id.chkRemind);
		click(e, R.id.btnCategorize);
		// Ticks item 0 of the category choice list; yes then confirms the dialog.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		yes();
		click(e, R.id.btnCreate);
		// A successful create is expected to finish the editor.
		assertTrue(e.isFinishing());

		// The new task sorts before the server's task, and only the new one carries the Work
		// category.
		assertEquals("Buy toner|0|Work;Send the slides|0|;", server(t));
		Task k = byId(id("Buy toner"));
		assertEquals("10 Jan, 2027", ViewTasks.getDateString(k.DueDate.getTime()));
		assertEquals(Task.TASK_REMINDER_ON, k.ReminderStatus);
		assertNotNull(k.ReminderAt);
	}

	@Test
	public void aTaskWithoutDatesKeepsThemOffAfterAPause() throws Exception
	{
		TestAccount.create("alice");
		Task k = localTask("Call the printer", "Work");
		ActivityController<EditTask> ctl = Robolectric.buildActivity(EditTask.class,
			new Intent("windroid.EDIT_TASK").putExtra("windroid.extra.ITEM_ID", k._id)).setup();
		// Pausing and resuming must not switch on the date and reminder boxes of a task that has
		// neither.
		ctl.pause().resume();
		EditTask e = ctl.get();
		assertFalse("start/due box", ((CheckBox) e.findViewById(R.id.chkStartDate)).isChecked());
		assertFalse("reminder box", ((CheckBox) e.findViewById(R.id.chkRemind)).isChecked());
		click(e, R.id.btnCreate);
		Task saved = byId(k._id);
		assertNull(saved.DueDate);
		assertNull(saved.ReminderAt);
	}

	@Test
	public void aCategoryCheckedThenUncheckedIsNotWritten() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		CategoryManager.addCategory("Work");
		// slides gives the _id of the server task, so the editor opens on that existing task.
		EditTask e = open(EditTask.class, "windroid.EDIT_TASK", slides());
		click(e, R.id.btnCategorize);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		// A second click on the same item unticks it, so the saved task must reach the server with
		// no category.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		yes();
		click(e, R.id.btnCreate);
		assertEquals("Send the slides|0|;", server(t));
	}

	@Test
	public void refreshFromMenuReloadsTasks() throws Exception
	{
		TestAccount.create("alice");
		ViewTasks v = open(ViewTasks.class, "windroid.VIEW_TASKS", -1);
		// Emptying the table locally lets the test tell that the refresh refetched the task rather
		// than reusing a local row.
		BaseServiceProvider.getAppDatabase().execSQL("delete from ND_TaskData");
		shadowOf(v).clickMenuItem(R.id.mnuTaskRefresh);
		// The refresh menu item asks for confirmation first.
		yes();
		// The reload runs off the main thread, so this polls up to 100 times at 100 ms until a
		// task row appears.
		for (int i = 0; i < 100 && rows("select Subject from ND_TaskData").isEmpty(); i++)
			Thread.sleep(100);
		// Rebuilds the list from the database after the background reload has filled it.
		v.doRefreshView();
		assertEquals("Send the slides;", subjects((ListView) v.findViewById(R.id.lstTasks)));
	}

	@Test
	public void showTaskStepsToNextAndPrevious() throws Exception
	{
		TestAccount.create("alice");
		Task k = localTask("Call the printer", "Work");
		ShowTask s = open(ShowTask.class, "windroid.SHOW_TASK", k._id);
		TextView subj = (TextView) s.findViewById(R.id.txtSubjectTask);
		assertEquals("Call the printer", subj.getText().toString());
		// Next moves through the tasks in list order. On the last task another Next leaves the
		// screen unchanged, and Previous goes back.
		click(s, R.id.BtnNext);
		assertEquals("Send the slides", subj.getText().toString());
		assertEquals("18 Dec, 2026", ((TextView) s.findViewById(R.id.txtDueOn)).getText().toString());
		click(s, R.id.BtnNext);
		assertEquals("Send the slides", subj.getText().toString());
		click(s, R.id.BtnPrevious);
		assertEquals("Call the printer", subj.getText().toString());
	}

	static long id(String subject)
	{
		// Expects exactly one matching row; with no match or several, the semicolon-free string is
		// not a single number and parseLong throws.
		return Long.parseLong(rows("select _id from ND_TaskData where Direction=1 and Subject='" + subject + "'").replace(";", ""));
	}

	static long slides()
	{
		return id("Send the slides");
	}

	@Test
	public void completeThenIncompleteReachServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		ShowTask s = open(ShowTask.class, "windroid.SHOW_TASK", slides());
		// Only one of the complete and incomplete buttons is shown, chosen by the task's state.
		assertEquals(View.GONE, s.findViewById(R.id.BtnIncomplete).getVisibility());
		click(s, R.id.BtnComplete);
		assertTrue(s.isFinishing());
		assertEquals("Send the slides|1|;", server(t));

		s = open(ShowTask.class, "windroid.SHOW_TASK", slides());
		assertEquals(View.GONE, s.findViewById(R.id.BtnComplete).getVisibility());
		click(s, R.id.BtnIncomplete);
		assertEquals("Send the slides|0|;", server(t));
	}

	@Test
	public void completingWeeklyTaskMakesNextOccurrence() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		Task k = byId(slides());
		// Makes the task recur with the values set here, starting from its own due date, before
		// the detail screen loads it.
		k.RecurrenceType = 1;
		k.RecurrenceInterval = 1;
		k.RecurrenceDayOfWeek = 32;
		k.RecurrenceStart = k.DueDate;
		k.save(BaseServiceProvider.getAppDatabase(), "");
		ShowTask s = open(ShowTask.class, "windroid.SHOW_TASK", k._id);
		click(s, R.id.BtnComplete);
		// Completing a recurring task keeps the completed copy and adds an open one, and both
		// reach the server.
		assertEquals("Send the slides|0|;Send the slides|1|;", server(t));
		// Exactly one incomplete row is expected, the new occurrence, due a week after the
		// original.
		long next = Long.parseLong(rows("select _id from ND_TaskData where IsComplete=0").replace(";", ""));
		assertEquals("25 Dec, 2026", ViewTasks.getDateString(byId(next).DueDate.getTime()));
	}

	@Test
	public void deleteAfterConfirmReachesServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		ShowTask s = open(ShowTask.class, "windroid.SHOW_TASK", slides());
		click(s, R.id.BtnDelete);
		yes();
		assertTrue(s.isFinishing());
		// The local row is gone at once, before any sync, and the server then holds no tasks
		// either.
		assertEquals("", rows("select Subject from ND_TaskData where Direction=1"));
		assertEquals("", server(t));
	}

	@Test
	public void editKeepsDueDateAndRecurrenceAndReachesServer() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		CategoryManager.addCategory("Work");
		Task k = byId(slides());
		k.RecurrenceType = 0;
		k.RecurrenceInterval = 2;
		k.save(BaseServiceProvider.getAppDatabase(), "");
		ShowTask s = open(ShowTask.class, "windroid.SHOW_TASK", k._id);
		click(s, R.id.BtnEdit);
		// Edit closes the detail screen and starts the editor in its place.
		assertTrue(s.isFinishing());
		EditTask e = next(s);
		TextView subj = (TextView) e.findViewById(R.id.edtSubject);
		assertEquals("Send the slides", subj.getText().toString());
		subj.setText("Send the final slides");
		click(e, R.id.btnCategorize);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		yes();
		click(e, R.id.btnCreate);
		// The edit updates the same local row, keeping its _id.
		assertEquals("Send the final slides", byId(k._id).Subject);

		assertEquals("Send the final slides|0|Work;", server(t));
		// After the server reload the task sits in a new row, so it is looked up by subject again.
		Task n = byId(id("Send the final slides"));
		assertEquals(0, n.RecurrenceType);
		assertEquals(2, n.RecurrenceInterval);
		assertEquals("18 Dec, 2026", ViewTasks.getDateString(n.DueDate.getTime()));
	}
}
