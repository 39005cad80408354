/*
 * Checks whether an app that can take over card scanning is installed. It asks the package manager
 * which activities answer the app's card-reader intent action.
 */
package com.fennolix.nitroid.helpers;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;

/** Checks for the outside apps the screens can hand work to. */
public class IntegrationHelpers
{
	/** A business-card reader that answers the new-contact action is installed. */
	public static boolean isBCRInstalled()
	{
		try
		{
			// Any activity counts whose package name starts with the configured prefix. Activities
			// from other packages that answer the same action are ignored.
			for (ResolveInfo ri : MainApp.Instance.getPackageManager().queryIntentActivities(new Intent(Constants.BCR_INTENT_ACTION), 0))
				if (ri.activityInfo != null && ri.activityInfo.packageName.startsWith(Constants.BCR_PACKAGE_PREFIX))
					return true;
		}
		catch (Exception e)
		{
			// A package-manager failure is logged and treated as not installed.
			CallLogger.Log("Exception looking for the card reader", e);
		}
		return false;
	}
}
