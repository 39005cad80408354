/*
 * Drives ConfigWizard end to end against a local EasServer. Each test opens the wizard from the
 * home's quick-config button, types into its pages and presses Next. It then checks result codes,
 * messages and the rows saved in the app database. Background work is awaited by polling while the
 * main looper is idled. The cases are success, a wrong password, an unreachable port, a missing
 * e-mail address, failed autodiscovery and autodiscovery over HTTPS.
 */
package com.fennolix.nitroid.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.easserver.EasServer;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.net.ServerSocket;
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

@RunWith(RobolectricTestRunner.class)
public class ConfigWizardTest
{
	/**
	 * Plain-HTTP port of the EasServer started in setUp.
	 */
	int port;
	ActivityController<NitroidMain> home;
	/**
	 * The intent the home used to start the wizard, kept so the wizard's result can be delivered
	 * back to the home.
	 */
	ShadowActivity.IntentForResult started;

	@After
	public void tearDown()
	{
		home.pause().stop().destroy();
	}

	@Before
	public void setUp() throws Exception
	{
		BaseServiceProvider.mLastSavedAccountInfo = null; // cached by the last test (one process for all)
		// The databases are wiped so each test starts with no configured account.
		BaseServiceProvider.cleanupDatabases();
		// Port 0 is passed, and the returned port is what the server addresses below use.
		port = EasServer.start(0, TestAccount.SEED);
		TestAccount.acceptEula();
		home = Robolectric.buildActivity(NitroidMain.class).setup();
	}

	/** Up to 65 s: the wizard's autodiscovery gives each request 60 s. */
	static void await(BooleanSupplier done) throws InterruptedException
	{
		// 1300 rounds of 50 ms give the 65 s. The looper is idled each round so UI updates posted
		// by background work run and can change what done sees.
		for (int i = 0; i < 1300 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// A final idle runs anything that was posted just as done turned true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Binds a free port and closes it at once, leaving a port where nothing listens, for the
	 * unreachable-server cases.
	 */
	static int closedPort() throws Exception
	{
		try (ServerSocket s = new ServerSocket(0))
		{
			return s.getLocalPort();
		}
	}

	static void type(Activity a, int id, String s)
	{
		((EditText) a.findViewById(id)).setText(s);
	}

	static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void next(Activity a)
	{
		a.findViewById(R.id.btnNext).performClick();
		// Idling after the click lets the page change take effect before the next lookup by ID.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int count(String sql)
	{
		// sql is appended after "from", so callers pass a table name with an optional where
		// clause.
		try (Cursor c = BaseServiceProvider.getAppDatabase().rawQuery("select count(*) from " + sql, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	// home's quick-config button -> the wizard as its intent starts it
	ConfigWizard open()
	{
		home.get().findViewById(R.id.btnQConfig).performClick();
		// The click only records the start; the wizard is then built from a copy of that recorded
		// intent.
		started = shadowOf(home.get()).getNextStartedActivityForResult();
		assertEquals("windroid.EZ_CONFIG", started.intent.getAction());
		assertEquals(1010, started.requestCode);
		return Robolectric.buildActivity(ConfigWizard.class, new Intent(started.intent)).setup().get();
	}

	// e-mail and password, then the manual pages (user, server, SSL off, protocols, info); returns page 5's outcome
	String configure(ConfigWizard w, String email, String pwd, String server) throws Exception
	{
		type(w, R.id.txtEmailAddress, email);
		type(w, R.id.txtPassword, pwd);
		next(w);
		type(w, R.id.txtUserID, "alice");
		type(w, R.id.txtServer, server);
		next(w);
		((CheckBox) w.findViewById(R.id.chkUseSSL)).setChecked(false);
		// SSL is turned off because the setUp server is plain HTTP. The two following Nexts pass
		// the protocol and info pages and start the connection check.
		next(w);
		next(w);
		next(w);
		// The wait ends once configProgress is null, after which the result label holds the
		// outcome.
		await(() -> w.configProgress == null);
		return text(w, R.id.lbl_config_result);
	}

	@Test
	public void quickConfigurationSavesAccountAndHomeRefreshesEveryFolder() throws Exception
	{
		ConfigWizard w = open();
		assertEquals(w.getString(R.string.success_configured_in_activesync_mode),
			configure(w, "alice@example.com", "alice123", "127.0.0.1:" + port));
		next(w);
		// history "All": the seed's mail is older than the default three days
		((Spinner) w.findViewById(R.id.spn_EmailHistory)).setSelection(5);
		// Idling lets the spinner's selection handling run before moving on.
		shadowOf(Looper.getMainLooper()).idle();
		next(w);
		// The test expects 101 as the result code on success, and the wizard finishes itself.
		assertEquals(101, shadowOf(w).getResultCode());
		assertTrue(w.isFinishing());

		home.pause().stop();
		// The home is stopped and handed the wizard's result as if the wizard had returned. This
		// starts the startup thread, which must still be running right afterwards.
		shadowOf(home.get()).receiveResult(started.intent, 101, null);
		assertTrue(StartupReceiver.isThreadRunning());
		home.restart().resume();
		// After resuming, the test waits for that thread to end before checking the UI and the
		// database.
		await(() -> !StartupReceiver.isThreadRunning());
		assertEquals(View.VISIBLE, home.get().findViewById(R.id.buttonScrollview).getVisibility());
		assertEquals(View.GONE, home.get().findViewById(R.id.background_layout).getVisibility());
		// All five standard folders must be enabled, and each item table must have rows synced
		// from the seed account.
		assertEquals(5, count("ND_Folder where IsEnabled=1 and Name in ('Inbox','Contacts','Calendar','Tasks','Notes')"));
		for (String items : new String[] { "ND_MailMessage", "ND_Event", "ND_Contact", "ND_TaskData", "ND_NoteData" })
			assertNotEquals(items, 0, count(items));
	}

	@Test
	public void failuresShowTheWizardsMessage() throws Exception
	{
		String fail = home.get().getString(R.string.unable_to_perform_auto_configuration_none_of_the_protocols_could_be_found_);
		ConfigWizard w = open();
		// A wrong password shows the same message as when no protocol is found, and finishing
		// gives result code 102.
		assertEquals(fail, configure(w, "alice@example.com", "wrong", "127.0.0.1:" + port));
		next(w);
		assertEquals(102, shadowOf(w).getResultCode());
		assertTrue(w.isFinishing());
		// A port with no listener gives the same message, and no server name is saved.
		assertEquals(fail, configure(open(), "alice@example.com", "alice123", "127.0.0.1:" + closedPort()));
		assertNull(BaseServiceProvider.getAccountInfo(w, "Exchange Mail").ServerName);

		w = open();
		type(w, R.id.txtPassword, "alice123");
		// Without an e-mail address, Next on the server page keeps the wizard there and shows the
		// msg_email_null alert.
		next(w);
		type(w, R.id.txtUserID, "alice");
		type(w, R.id.txtServer, "127.0.0.1:" + port);
		next(w);
		assertNotNull(w.findViewById(R.id.txtUserID));
		assertEquals(w.getString(R.string.msg_email_null), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void autodiscoveryNeedsBothFieldsAndReportsAnUnreachableService() throws Exception
	{
		ConfigWizard w = open();
		// The host and port after @ send autodiscovery to a port where nothing listens.
		type(w, R.id.txtEmailAddress, "alice@127.0.0.1:" + closedPort());
		// btnBack starts autodiscovery on the first page; with the password still empty it only
		// shows an alert.
		w.findViewById(R.id.btnBack).performClick();
		assertEquals(w.getString(R.string.you_have_to_enter_both_your_email_address_and_password_to_try_autodiscovery),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		type(w, R.id.txtPassword, "alice123");
		w.findViewById(R.id.btnBack).performClick();
		await(() -> w.configProgress == null);
		assertEquals(w.getString(R.string.autodiscovery_may_not_be_supported_for_your_server_please_click_the_next_button_to_perform_your_configuration_manually_),
			text(w, R.id.lbl_ADResult));
	}

	@Test
	public void autodiscoveryFindsTheServerAndSetUpCompletesOverHttps() throws Exception
	{
		// Element 1 of the returned array is used as the TLS port.
		int tls = EasServer.start(0, 0, TestAccount.SEED)[1];
		System.setProperty("javax.net.ssl.trustStore", EasServer.TRUST_STORE); // as a phone trusts an installed certificate
		ConfigWizard w = open();
		type(w, R.id.txtEmailAddress, "alice@127.0.0.1:" + tls);
		// A wrong password first makes autodiscovery fail, so the retry shows the same wizard can
		// still succeed.
		type(w, R.id.txtPassword, "wrong");
		w.findViewById(R.id.btnBack).performClick();
		await(() -> w.configProgress == null);
		assertEquals(w.getString(R.string.autodiscovery_may_not_be_supported_for_your_server_please_click_the_next_button_to_perform_your_configuration_manually_),
			text(w, R.id.lbl_ADResult));
		type(w, R.id.txtPassword, "alice123");
		w.findViewById(R.id.btnBack).performClick();
		await(() -> w.configProgress == null);
		assertEquals(w.getString(R.string.autodiscovery_succeeded_please_click_the_next_button_to_review_the_discovered_settings_on_each_page_and_complete_the_configuration_),
			text(w, R.id.lbl_ADResult));
		next(w);
		// The discovered server fills the server page, and the next page has SSL checked.
		assertEquals("127.0.0.1:" + tls, text(w, R.id.txtServer));
		next(w);
		assertTrue(((CheckBox) w.findViewById(R.id.chkUseSSL)).isChecked());
		// The remaining pages lead to the connection check, which this time runs over HTTPS.
		next(w);
		next(w);
		next(w);
		await(() -> w.configProgress == null);
		assertEquals(w.getString(R.string.success_configured_in_activesync_mode), text(w, R.id.lbl_config_result));
	}
}
