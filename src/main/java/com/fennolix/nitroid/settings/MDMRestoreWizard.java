/*
 * Activity that turns the account values pushed by an MDM into a call to the quick configuration
 * activity, and returns that activity's result as its own. It shows a single quick-configure
 * button; after the EULA step the configuration also starts by itself when MDM_CONFIG_AUTOSTART is
 * true.
 */
package com.fennolix.nitroid.settings;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.helpers.LicenseHelpers;

/**
 * Configuration pushed by an MDM (windroid.MDMRESTORE_WIZARD, extras MDM_CONFIG_*): after the
 * EULA the account is set up by the configuration wizard with the pushed values, at once when
 * MDM_CONFIG_AUTOSTART is set, else when the user asks.
 */
public class MDMRestoreWizard extends BaseActivity
{
	@Override
	protected void doOnCreate()
	{
		super.doOnCreate();
		Button btn = new Button(this);
		btn.setText(R.string.quick_configure_);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startConfig();
			}
		});
		setContentView(btn);
		// With the EULA accepted already no dialog comes up to call showNextIfAutostart
		if (LicenseHelpers.showEULAIfNecessary(this))
			showNextIfAutostart();
	}

	/**
	 * Without MDM_CONFIG_AUTOSTART, or with it false, the user must press the button.
	 */
	public void showNextIfAutostart()
	{
		if (getIntent().getBooleanExtra("MDM_CONFIG_AUTOSTART", false))
			startConfig();
	}

	private void startConfig()
	{
		Intent in = getIntent();
		// Each MDM_CONFIG_* extra is copied under its windroid.extra name; an absent extra is
		// passed on as null.
		Intent data = new Intent("windroid.EZ_CONFIG");
		data.putExtra("windroid.extra.USERID", in.getStringExtra("MDM_CONFIG_UID"));
		data.putExtra("windroid.extra.EMAIL", in.getStringExtra("MDM_CONFIG_EMAIL"));
		data.putExtra("windroid.extra.SERVER", in.getStringExtra("MDM_CONFIG_SERVER"));
		data.putExtra("windroid.extra.PASSWORD", in.getStringExtra("MDM_CONFIG_PASSWORD"));
		startActivityForResult(data, 1010);
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data)
	{
		super.onActivityResult(reqCode, resCode, data);
		if (reqCode == 1010)
		{
			// Any result for request 1010, success or cancel, is passed back and this activity
			// closes.
			setResult(resCode);
			finish();
		}
	}
}
