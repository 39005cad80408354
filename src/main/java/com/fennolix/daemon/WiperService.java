/*
 * Wipes the account's data in a queued job and then ends the app's own process. Before the wipe it
 * sends the requesting package an explicit broadcast saying the wipe started, and afterwards one
 * saying it finished or failed.
 */
package com.fennolix.daemon;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Wipes the app's data on an MDM command (ManagementReceiver) and tells the MDM package how it
 * went: MGMT_WIPE_STATUS 1 started, 2 done, 3 failed. The process ends after the wipe.
 */
public class WiperService extends JobIntentService
{
	/**
	 * A fixed job id for this service, distinct from TaskReminderSvc's 4000.
	 */
	private static final int JOB_ID = 5000;

	public static void enqueueWork(Context ctx, Intent work)
	{
		enqueueWork(ctx, WiperService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent)
	{
		// wipe catches its own exceptions, so the process is always killed once it returns.
		wipe(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	static void wipe(Intent intent)
	{
		boolean bWipeSD = intent.getBooleanExtra(Constants.MGMT_PARAM_WIPE_SD, false);
		String pkg = intent.getStringExtra(Constants.MGMT_PARAM_PACKAGE_NAME);
		String cls = intent.getStringExtra(Constants.MGMT_PARAM_WIPE_RESPONSE_CLASS);
		// The start status goes out before any data is removed.
		answer(pkg, cls, Constants.MGMT_RESULT_WIPE_STARTED);
		try
		{
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, Constants.EXCHANGE_ACCOUNT_ID);
			// bWipeSD comes from the command's extra and defaults to false.
			bsp.remoteWipeData("Wipe ordered by the device management", bWipeSD, false, false);
			answer(pkg, cls, Constants.MGMT_RESULT_WIPE_DONE);
		}
		catch (Exception ex)
		{
			CallLogger.Log(true, "MDM wipe failed: " + ex);
			answer(pkg, cls, Constants.MGMT_RESULT_WIPE_FAIL);
		}
	}

	// an explicit broadcast to the MDM package's response receiver
	private static void answer(String pkg, String cls, int status)
	{
		// Without a package or class no reply is sent, but the wipe still runs.
		if (StoopidHelpers.isNullOrEmpty(pkg) || StoopidHelpers.isNullOrEmpty(cls))
			return;
		Intent resp = new Intent(Constants.MGMT_COMMAND);
		// setClassName makes the broadcast explicit, so only the named receiver gets it.
		resp.setClassName(pkg, cls);
		resp.putExtra(Constants.MGMT_PARAM_WIPE_STATUS, status);
		MainApp.Instance.sendBroadcast(resp);
	}
}
