/*
 * Gets keys, security configuration and theme ready for tabbed screens before TabActivity makes
 * the window.
 */
package com.fennolix.nitroid;

import android.app.TabActivity;
import android.os.Bundle;

import com.fennolix.crypto.PINManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Base of the tabbed screens: keys, security configuration and theme are in place before the
 * window is made, and screenshots are blocked when the policy says so. Licensing, PIN and
 * account are left to the screen.
 */
public class BaseTabActivity extends TabActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		MainApp.Instance.checkAndInitKeys();
		PINManager.loadSecurityConfiguration();
		// The theme has to be set before super.onCreate, because the window takes its theme when
		// it is created.
		UIHelpers.initTheme(this, false);
		super.onCreate(savedInstanceState);
		MainApp.reset24HourFormatFlag();
		if (StoopidHelpers.preventScreenshots())
			StoopidHelpers.PreventScreenShots(getWindow());
		// Exceptions BaseServiceProvider kept from earlier work are cleared each time such a
		// screen opens.
		BaseServiceProvider.clearExceptions();
	}
}
