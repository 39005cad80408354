/*
 * Exercises the settings screen, opened from the home screen's menu, and checks what it stores.
 * Before each test the cached account record and the databases are reset, a fresh account is
 * created and the home activity is set up; after each test the home activity is torn down. Tests
 * edit fields and press the save buttons of the account, connection and advanced sections. They
 * then read the account back through stored, which drops the cache so values come from the
 * database. Background work such as server discovery, folder refresh and resync is waited on with
 * await.
 */
package com.fennolix.nitroid.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PgSettingsTest
{
	ActivityController<NitroidMain> home;
	TestAccount account;

	@Before
	public void setUp() throws Exception
	{
		BaseServiceProvider.mLastSavedAccountInfo = null; // cached by the last test (one process for all)
		// Clears the databases so rows written by an earlier test do not show up in this one.
		BaseServiceProvider.cleanupDatabases();
		account = TestAccount.create("alice");
		home = Robolectric.buildActivity(NitroidMain.class).setup();
	}

	@After
	public void tearDown()
	{
		// Takes the home activity through pause, stop and destroy so it does not outlive its test.
		home.pause().stop().destroy();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls up to 300 times at 50 ms and drains the looper each round, because the condition
		// often depends on work posted to the main thread. The final idle runs work posted after
		// the last check. A timeout does not fail here, so the caller's assertion reports it.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(50);
		}
		idle();
	}

	// the home's Settings menu -> PgSettings as that intent starts it
	PgSettings open()
	{
		// Also checks that the menu starts the screen with the expected action before building it
		// from that intent.
		shadowOf(home.get()).clickMenuItem(R.id.mnuSettings);
		Intent i = shadowOf(home.get()).getNextStartedActivity();
		assertEquals("windroid.NEW_PREFERENCES", i.getAction());
		PgSettings s = Robolectric.buildActivity(PgSettings.class, i).setup().get();
		idle();
		return s;
	}

	static AccountParameters stored()
	{
		// Dropping the cached record forces getAccountInfo to read the saved values again.
		BaseServiceProvider.mLastSavedAccountInfo = null;
		return BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
	}

	static View content(Dialog d)
	{
		return ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void click(View v)
	{
		v.performClick();
		idle();
	}

	static void select(PgSettings s, int spinner, int pos)
	{
		((Spinner) s.findViewById(spinner)).setSelection(pos);
		idle();
	}

	@Test
	public void accountTabSavesClosesAndAsksOnBack() throws Exception
	{
		PgSettings s = open();
		assertEquals("alice@example.com", ((EditText) s.findViewById(R.id.txtEmailAddress)).getText().toString());
		// Save stays disabled until a field changes.
		assertFalse(s.findViewById(R.id.btnAccountSave).isEnabled());
		((EditText) s.findViewById(R.id.txtReplyTo)).setText("a1@example.com");
		assertTrue(s.findViewById(R.id.btnAccountSave).isEnabled());
		click(s.findViewById(R.id.btnAccountSave));
		assertEquals("a1@example.com", stored().ReplyTo);

		s = open();
		((EditText) s.findViewById(R.id.txtReplyTo)).setText("dropped@example.com");
		// Close discards the unsaved edit, so the stored value is still the one saved before.
		click(s.findViewById(R.id.btnAccountClose));
		assertTrue(s.isFinishing());
		assertEquals("a1@example.com", stored().ReplyTo);

		s = open();
		((EditText) s.findViewById(R.id.txtReplyTo)).setText("a2@example.com");
		// Back with unsaved changes asks first instead of finishing; the positive button saves and
		// then closes.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(s.isFinishing());
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(s.isFinishing());
		assertEquals("a2@example.com", stored().ReplyTo);
	}

	@Test
	public void onlyAChangedAccountClearsTheSyncWatermark() throws Exception
	{
		AccountParameters ap = stored();
		// A reply-to change keeps the stored watermark, while a password change clears it to null.
		ap.LastWaterMark = "W1";
		ap.save(BaseServiceProvider.getAppDatabase(), "");
		PgSettings s = open();
		((EditText) s.findViewById(R.id.txtReplyTo)).setText("w@example.com");
		click(s.findViewById(R.id.btnAccountSave));
		assertEquals("W1", stored().LastWaterMark);
		((EditText) s.findViewById(R.id.txtPassword)).setText("alice456");
		click(s.findViewById(R.id.btnAccountSave));
		assertNull(stored().LastWaterMark);
	}

	@Test
	public void connectionFrequencyPushAndHistory() throws Exception
	{
		PgSettings s = open();
		// Spinner entry 5 turns on the poll box and is expected to store an interval of 15.
		// History entry 2 is expected to store 7 days for mail and 6 for calendar.
		select(s, R.id.spn_EmailCheckFrequency, 5);
		assertTrue(((CheckBox) s.findViewById(R.id.chkPoll)).isChecked());
		select(s, R.id.spn_EmailHistory, 2);
		select(s, R.id.spn_CalendarHistory, 2);
		click(s.findViewById(R.id.btnConnectionSave));
		AccountParameters ap = stored();
		assertTrue(ap.IsPollingEnabled);
		assertEquals(15, ap.PollInterval);
		assertEquals(7, ap.MaxDays);
		assertEquals(6, ap.MaxDaysCalendar);
		assertFalse(ap.isPushEnabled());
		// Resuming the home screen refreshes its status line from the saved settings.
		home.pause().resume(); // the home's second status line tells the next poll
		assertTrue(((TextView) home.get().findViewById(R.id.mainViewStatusLine2)).getText().toString()
			.startsWith(home.get().getString(R.string.next_poll_)));

		// a custom interval comes back as the custom entry with its row shown
		s = open();
		assertEquals(5, ((Spinner) s.findViewById(R.id.spn_EmailCheckFrequency)).getSelectedItemPosition());
		// Entry 10 is the custom choice; the typed 7 is stored as the interval, and reopening
		// shows entry 10 with its custom row visible.
		select(s, R.id.spn_EmailCheckFrequency, 10);
		((EditText) s.findViewById(R.id.txtPollInterval)).setText("7");
		((CheckBox) s.findViewById(R.id.chkPush)).setChecked(true);
		click(s.findViewById(R.id.btnConnectionSave));
		assertEquals(7, stored().PollInterval);
		assertTrue(stored().isPushEnabled());
		// Turning push on starts the ActiveSync listener service.
		assertEquals(ActiveSyncListenerSvc.class.getName(), shadowOf(s).getNextStartedService().getComponent().getClassName());
		s = open();
		assertEquals(10, ((Spinner) s.findViewById(R.id.spn_EmailCheckFrequency)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, s.findViewById(R.id.lay_custom_frequency).getVisibility());
	}

	@Test
	public void changedServerIsDiscoveredAgain() throws Exception
	{
		PgSettings s = open();
		TextView status = (TextView) s.findViewById(R.id.lbl_noPushWarning);
		assertEquals(s.getString(R.string.activesync_ready), status.getText().toString());
		// Pointing both server fields at the test server's port makes the save run discovery
		// again, behind a dialog that stays open until it ends.
		String server = "localhost:" + account.port;
		((EditText) s.findViewById(R.id.txtServerName)).setText(server);
		((EditText) s.findViewById(R.id.txtASServerName)).setText(server);
		click(s.findViewById(R.id.btnConnectionSave));
		Dialog init = ShadowDialog.getLatestDialog();
		assertTrue(init.isShowing());
		await(() -> !init.isShowing());
		assertFalse(init.isShowing());
		assertEquals(server, SecurityConfig.getConfig(BaseServiceProvider.getAppDatabase(), "Exchange Mail").ServerName);
		assertEquals(s.getString(R.string.activesync_ready), status.getText().toString());
	}

	@Test
	public void foldersRefreshAndChosenFoldersPurgeDroppedMail() throws Exception
	{
		PgSettings s = open();
		click(s.findViewById(R.id.btnAdvancedRefreshFolders));
		// Reads the screen's refreshProgress field directly to wait for the folder refresh to end.
		await(() -> !s.refreshProgress.isShowing());
		assertFalse(s.refreshProgress.isShowing());
		ViewGroup list = (ViewGroup) s.findViewById(R.id.lytFolderList);
		assertTrue(list.getChildCount() > 0);

		assertTrue(count(INBOX_MAIL) > 0);
		click(s.findViewById(R.id.btnAdvancedChooseFolders));
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) dlg.findViewById(R.id.lstFolders);
		// Clicking Inbox in the chooser unticks it; after OK its mail is removed and the folder
		// row is stored as disabled.
		for (int i = 0; i < folders.getCount(); i++)
			if ("Inbox".equals(((Folder) folders.getItemAtPosition(i)).Name))
				folders.performItemClick(null, i, i);
		click(dlg.findViewById(R.id.btnOK));
		await(() -> count(INBOX_MAIL) == 0);
		assertEquals(0, count(INBOX_MAIL));
		assertEquals(1, count("ND_Folder where Name='Inbox' and IsEnabled=0"));
	}

	@Test
	public void advancedDialogsSignatureCertsAndRemoteKill() throws Exception
	{
		PgSettings s = open();
		click(s.findViewById(R.id.btnAdvancedReminderSettings));
		((ListView) content(ShadowDialog.getLatestDialog())).performItemClick(null, 3, 3);
		idle();
		click(s.findViewById(R.id.btnAdvancedEmailNotifications));
		ViewGroup alerts = (ViewGroup) content(ShadowDialog.getLatestDialog());
		// Only the first of these check boxes stays ticked, and child 7 applies them; the stored
		// mail notification options then equal the vibrate constant alone.
		for (int i : new int[] { 0, 1, 3, 4, 5 })
			((CheckBox) alerts.getChildAt(i)).setChecked(i == 0);
		click(alerts.getChildAt(7));

		click(s.findViewById(R.id.btnAdvancedRemoteKill));
		ViewGroup kill = (ViewGroup) content(ShadowDialog.getLatestDialog());
		((EditText) kill.getChildAt(1)).setText("alice123");
		((EditText) kill.getChildAt(3)).setText("4711");
		click(kill.getChildAt(6));
		click(s.findViewById(R.id.btnAdvancedSave));
		assertEquals(15, stored().AutoSnoozeMins);
		assertEquals("4711", stored().KillCode);
		assertEquals(Constants.NOTIFICATION_VIBRATE, stored().MailNotificationOptions);

		click(s.findViewById(R.id.btnClientCerts));
		// The neutral button of the certificates dialog starts a file picker for a result.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		ShadowActivity.IntentForResult pick = shadowOf(s).getNextStartedActivityForResult();
		assertEquals("windroid.PICK_FILE", pick.intent.getAction());
		assertEquals(1015, pick.requestCode);

		// the signature editor stays locked in the demo (run mode 1)
		click(s.findViewById(R.id.btnAdvancedSignature));
		ShadowActivity.IntentForResult sig = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(1016, sig.requestCode);
		EditSignature e = Robolectric.buildActivity(EditSignature.class, sig.intent).setup().get();
		assertFalse(e.findViewById(R.id.edtSignature).isEnabled());
		assertEquals(View.VISIBLE, e.findViewById(R.id.lbl_SignatureWarning).getVisibility());
	}

	@Test
	public void menuSaveResynchronizeAndHomePages() throws Exception
	{
		PgSettings s = open();
		((EditText) s.findViewById(R.id.txtReplyTo)).setText("m@example.com");
		shadowOf(s).clickMenuItem(R.id.mnuSettingsSave);
		assertEquals("m@example.com", stored().ReplyTo);

		click(s.findViewById(R.id.btnAdvancedHomes));
		ShadowActivity.IntentForResult homes = shadowOf(s).getNextStartedActivityForResult();
		assertEquals("windroid.MANAGE_HOMES", homes.intent.getAction());
		assertEquals(1031, homes.requestCode);

		shadowOf(s).clickMenuItem(R.id.mnuSettingsWipe);
		// The neutral button confirms the wipe. The screen finishes once mail and folder sync keys
		// are cleared, while account settings such as reply-to are kept.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL));
		await(s::isFinishing);
		assertTrue(s.isFinishing());
		assertEquals(0, count("ND_MailMessage"));
		assertEquals(0, count("ND_Folder where ASSyncKey is not null"));
		assertEquals("m@example.com", stored().ReplyTo);
	}

	/**
	 * Holds a FROM clause for count: mail rows whose folder is named Inbox.
	 */
	static final String INBOX_MAIL = "ND_MailMessage m join ND_Folder f on m.FolderID=f.FolderID where f.Name='Inbox'";

	/**
	 * Prefixes "select count(*) from" to the clause, so callers pass a table name with an optional
	 * join and where.
	 */
	static int count(String sql)
	{
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select count(*) from " + sql, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
