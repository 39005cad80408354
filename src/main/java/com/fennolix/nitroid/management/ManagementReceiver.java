/*
 * Handles management broadcasts: reads the command extra, accepts it only if
 * MDMBase.validatePackage approves the package named in the intent, and for a wipe command hands
 * the work to WiperService along with the SD-card flag and the package and class that should
 * receive the wipe response.
 */
package com.fennolix.nitroid.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolix.daemon.WiperService;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.helpers.CallLogger;

public class ManagementReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {

		CallLogger.Log("Message received");

		// May be null; the constant-first equals below then just skips every command.
		String command = intent.getStringExtra("MGMT_COMMAND"); 
		CallLogger.Log("Command : " + command);

		boolean isAuthorized = false;

		try
		{
			// the sender is vouched for by the receiver's signature permission; this names the MDM app
			String[] packages = { intent.getStringExtra("MGMT_PACKAGE_NAME") };
			// The array holds one entry, so this checks just that name; any exception during the
			// check leaves isAuthorized false.
			for(String packageName : packages)
			{
				if (MDMBase.validatePackage(packageName))
				{
					isAuthorized = true;
					break;
				}
			}
		}
		catch(Exception ex)
		{
			//Can't find the package, it is unauthorized
		}

		if (!isAuthorized)
		{
			CallLogger.Log(true, "Wipe command from unauthorized package skipped");
			// Returns before setResult, so an ordered broadcast keeps whatever result it already
			// had.
			return;
		}

		if ("MGMT_CMD_WIPEDATA".equals(command))
		{
			boolean bWipeSD = intent.getBooleanExtra("MGMT_PARAM_WIPE_SD", false);

			String ResponsePackage = intent.getStringExtra("MGMT_PACKAGE_NAME");
			String ResponseReceiver = intent.getStringExtra("MGMT_WIPE_RESPONSE_CLASS"); 


			processWipeDataCommand(ctx, bWipeSD, ResponsePackage, ResponseReceiver);
			// A result code only reaches the sender of an ordered broadcast, so 1 is set only in
			// that case.
			if (isOrderedBroadcast())
				setResult(1, null, null);
		}
	}

	private void processWipeDataCommand(Context ctx, boolean bWipeSD, String ResponsePackage, String ResponseReceiver)
	{
		Intent intent = new Intent(ctx, WiperService.class);
		intent.putExtra("MGMT_PARAM_WIPE_SD", bWipeSD);
		intent.putExtra("MGMT_PACKAGE_NAME", ResponsePackage);
		intent.putExtra("MGMT_WIPE_RESPONSE_CLASS", ResponseReceiver);

		// The wipe runs later as queued work, after onReceive has already returned.
		WiperService.enqueueWork(ctx, intent);
	}
}
