/*
 * Reacts to connectivity changes for push and catch-up syncing. onReceive forwards real broadcasts
 * to handleStateChange, which is also called directly with bNetworkChange false. It records the
 * connection state in mWasConnected, then wakes or stops push through ActiveSyncListenerSvc, and
 * starts a mail refresh when the network has come back.
 */
package com.fennolix.daemon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Connectivity changes (declared in the manifest, and registered by the push service while it
 * runs, since later Android versions no longer deliver them to the manifest). While syncing is
 * allowed and there is a network, push starts again on it, and after an outage a refresh catches
 * up; when the sync settings forbid background data, push stops.
 */
public class NetStateChangeReceiver extends BroadcastReceiver
{
	/**
	 * Starts true, so the first change seen in a new process does not count as a reconnection.
	 */
	private static boolean mWasConnected = true;

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		// Registering a receiver delivers the last sticky connectivity broadcast at once; skipping
		// it keeps registration from waking push.
		if (!isInitialStickyBroadcast())
			handleStateChange(true);
	}

	public static void handleStateChange(boolean bNetworkChange)
	{
		Context ctx = MainApp.Instance;
		boolean bConnected = BaseServiceProvider.isConnected(ctx);
		boolean bAllowed = BaseServiceProvider.checkBackgroundData();
		boolean bWasConnected = mWasConnected;
		// Updated before the early returns, so the state is tracked even without a database or an
		// account.
		mWasConnected = bConnected;
		CallLogger.Log("Network state change: connected=" + bConnected + " background data=" + bAllowed);
		if (!DBHelpers.checkDBExists())
			return;
		AccountParameters ap = BaseServiceProvider.getAccountInfo(ctx, Constants.EXCHANGE_ACCOUNT_ID);
		if (ap == null || ap.ServerName == null)
			return;
		boolean bPush = ap.isPushEnabled() && !LicenseHelpers.IsLite();
		if (!bAllowed)
		{
			// Only direct calls (bNetworkChange false) stop push here; a connectivity broadcast on
			// its own never does.
			if (!bNetworkChange && ActiveSyncListenerSvc.isPushActive())
				ActiveSyncListenerSvc.stopPush(ctx);
		}
		else if (bConnected)
		{
			// the Ping of a running push is bound to the old network
			if (bPush)
				ActiveSyncListenerSvc.startPush(ctx, true);
			// back online: catch up with what was missed
			if (!bWasConnected && !StartupReceiver.isThreadRunning())
				StartupReceiver.startRefreshing(ctx, null, true, false, false);
		}
		// the network is gone: the Ping bound to it ends, and push waits for a network
		else if (bPush && ActiveSyncListenerSvc.isPushActive())
			ActiveSyncListenerSvc.startPush(ctx, true);
		NitroidMain.liveUpdatePushStatus();
	}
}
