/*
 * Builds a ready Exchange account for tests. create starts an EasServer on a free port from the
 * seed file, or reuses a given port. It then clears static caches left by an earlier test, writes
 * the accepted EULA, runs configure, takes the account's service provider and runs one sync.
 * configure follows the wizard's order: save the parameters, check the protocol, wipe and rebuild
 * the database, save account and security settings, initialize the protocol and select the default
 * folders. Callers then use bsp and sync to push and pull changes.
 */
package com.fennolix.nitroid;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.activesync.ActiveSyncServiceProvider25;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.easserver.EasServer;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.io.InputStream;
import java.io.OutputStream;

/** Test support: an "Exchange Mail" account on a fresh EasServer stand-in, set up as ConfigWizard does, first sync done. */
public class TestAccount
{
	/**
	 * Seed file passed to EasServer.start to fill the fresh store.
	 */
	public static final String SEED = "stubs/com/fennolix/easserver/seed.txt";

	public int port;
	public BaseServiceProvider bsp;

	/** Starts a stand-in with a fresh store, saves the account for user (alice or bob) and runs the first sync. */
	public static TestAccount create(String user) throws Exception
	{
		// Port 0 lets the server choose a free port, and start returns that port.
		return create(user, EasServer.start(0, SEED));
	}

	/** The same on a running stand-in: set up anew (the database wiped), as a second set-up in the wizard does. */
	public static TestAccount create(String user, int port) throws Exception
	{
		TestAccount t = new TestAccount();
		t.port = port;
		reset();
		acceptEula();
		StringBuilder sb = new StringBuilder();
		// The builder collects the setup's error text, so a failure message names the cause.
		if (!configure(t.port, user, sb))
			throw new AssertionError("account setup failed: " + sb);
		t.bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, Constants.EXCHANGE_ACCOUNT_ID);
		t.sync();
		return t;
	}

	/** One pass of the daemon's mail refresh (fetchChanges: queued changes up, server changes down). */
	public void sync()
	{
		StringBuilder sb = new StringBuilder();
		// A negative result means the sync pass failed.
		if (bsp.fetchChanges(null, new IntWrapper(0), sb) < 0)
			throw new AssertionError("sync failed: " + sb);
	}

	/**
	 * Robolectric gives each test a new application and data folder but keeps the app's static
	 * caches: drop the database handles and the account of an earlier test.
	 */
	public static void reset()
	{
		BaseServiceProvider.clearDatabaseSettings();
		BaseServiceProvider.clearAccountSettings();
		BaseServiceProvider.clearExceptions(); // a wiped database fails the thread that asked for it
		// Cleared along with the caches because it is static and would otherwise carry over into
		// the next test.
		SecurityConfig.mLastGood = null;
	}

	public static SQLiteDatabase db()
	{
		return BaseServiceProvider.getDatabase(MainApp.Instance, false);
	}

	/** The app's record of an accepted EULA: its text in EULA.txt (LicenseHelpers.setEULAAccepted). */
	public static void acceptEula() throws Exception
	{
		try (InputStream in = MainApp.Instance.getResources().openRawResource(R.raw.touchdown_eula_maps);
			OutputStream out = MainApp.Instance.openFileOutput("EULA.txt", 0))
		{
			// The resource is copied byte for byte into the app's private EULA.txt.
			out.write(in.readAllBytes());
		}
	}

	// The steps of ConfigWizard.doEZConfig for a non-SSL ActiveSync server
	private static boolean configure(int port, String user, StringBuilder sb) throws Exception
	{
		MainApp ctx = MainApp.Instance;
		// Clears any redirect kept from an earlier test, so requests go to the given port.
		ActiveSyncRequestBase.setRedirectLocation451(null);
		AccountParameters ap = new AccountParameters();
		ap.init();
		ap.Domain = "";
		ap.UserID = user;
		// Both server names point at the local port, with no SSL to match IsSSL being false.
		ap.ServerName = ap.ASServerName = "127.0.0.1:" + port;
		ap.EmailAddress = user + "@example.com";
		ap.StrPassword = user + "123";
		ap.IsSSL = false;
		ap.MaxDays = 1000; // history "All" in the wizard: the seed's dates stay in
		ap.MaxDaysCalendar = -1;
		BaseServiceProvider bsp = new ActiveSyncServiceProvider25();
		bsp.setContext(ctx);
		bsp.mAccountParams = ap;
		SecurityConfig sc = new SecurityConfig();
		sc.init();
		// Uses id 0 and the same domain, user and server as the account parameters.
		sc._id = 0;
		sc.Domain = ap.Domain;
		sc.UserID = user;
		sc.ServerName = ap.ServerName;
		sc.DeviceID = ActiveSyncRequestBase.initDeviceID(ctx);
		String error = "";
		// The parameters are saved here for the protocol check, and saved again after the database
		// is wiped below.
		ap.save(BaseServiceProvider.getDatabase(ctx, false), error);
		BaseServiceProvider.mLastSavedAccountInfo = ap;
		if (!bsp.checkProtocol(ap, sc, true, sb))
			return false;
		// The database is wiped and cleared only after a successful check, and the handle is then
		// fetched again.
		DBHelpers.wipeData(BaseServiceProvider.getDatabase(ctx, false));
		bsp.clearSystemPolicies();
		DBHelpers.clearDatabase(ctx);
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
		ap.save(db, error);
		sc.save(db, error);
		// Loads the freshly saved config for the account id; the result is not kept.
		SecurityConfig.getConfig(db, Constants.EXCHANGE_ACCOUNT_ID);
		BaseServiceProvider p = BaseServiceProvider.getServiceProviderForAccount(ctx, Constants.EXCHANGE_ACCOUNT_ID);
		// initForProtocol runs on the provider looked up for the saved account, not on the one
		// used for the check.
		if (!p.initForProtocol(ap, sc, sb))
			return false;
		p.discoverLanguage(ap);
		db = BaseServiceProvider.getDatabase(ctx, false);
		Folder inbox = Folder.getInboxFolder(db);
		// If an inbox was found, it becomes the open folder before the final save.
		if (inbox != null)
			ap.CurrentOpenFolder = inbox.FolderID;
		ap.save(db, error);
		p.selectDefaultFolders(ap);
		return true;
	}
}
