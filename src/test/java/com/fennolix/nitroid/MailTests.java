/*
 * Helpers that set alice's account up with her mail already fetched, find her messages by subject,
 * fake list and dialog input, and block until the background refresh thread is done. Every lookup
 * reads the app database, so it sees only what the last fetch or on-screen change stored.
 */
package com.fennolix.nitroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Test support for the mail screens: alice's account with her seeded mail in the database. */
class MailTests
{
	/**
	 * Creates alice's account and fetches her mail on the calling thread, so the messages are
	 * stored before any screen opens.
	 */
	static TestAccount account() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		t.bsp.mAccountParams.MaxDays = 0; // the seed's mail is older than the default 3 days of history
		// The IntWrapper and StringBuilder are fresh out-arguments whose contents are never read
		// here.
		t.bsp.fetchChanges(null, new IntWrapper(0), new StringBuilder());
		return t;
	}

	/** Waits for the refresh thread the screens start, and runs what it posted. */
	static void settle() throws Exception
	{
		// Sleeps and idles before the first check, so a thread started just before the call is
		// seen running; there is no time limit.
		do
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		while (StartupReceiver.isThreadRunning());
	}

	/** The refresh the list's Refresh menu starts, waited for. */
	static void refresh() throws Exception
	{
		StartupReceiver.startRefreshing(MainApp.Instance, null, true, false, false);
		settle();
	}

	/**
	 * Goes from subject to MessageID through mid, then to the row's _id.
	 */
	static long id(String subject)
	{
		return MailMessage.getMessageForMessageID(BaseServiceProvider.getAppDatabase(), mid(subject))._id;
	}

	static String mid(String subject)
	{
		// Matches only rows whose Direction is 1; with repeated subjects the first row wins, and
		// with none the result is null.
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select MessageID from " + new MailMessage().getTableName()
			+ " where Subject=? and Direction=1", new String[] { subject }))
		{
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static MailMessage msg(String subject)
	{
		return MailMessage.getMessageForMessageID(BaseServiceProvider.getAppDatabase(), mid(subject));
	}

	/** A context-menu choice on a list row, as the list hands it to onContextItemSelected. */
	static MenuItem ctx(int id, long rowId)
	{
		// Only the row id carries data: the target view is null and the position 0.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, rowId);
		// Overriding getMenuInfo lets onContextItemSelected find the row id as it would for a real
		// long-press.
		return new RoboMenuItem(id)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return info;
			}
		};
	}

	/** Presses the positive button of the dialog on top, if it is a showing alert. */
	static void yes()
	{
		// When no alert is showing it only idles, so callers may use it where a confirmation may
		// or may not appear.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing())
			((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
