/*
 * Dialog listing the ActiveSync versions stored in the Exchange Mail security config and closed by
 * OK; Cancelled tells the caller whether it was cancelled instead.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Shows the ActiveSync versions the server announced; OK lets the settings screen switch the
 * account to the best of them.
 */
public class DlgActiveSync extends Dialog
{
	public boolean Cancelled = false;

	private TextView mInfo;

	public DlgActiveSync(Context context)
	{
		super(context);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mInfo = new TextView(context);
		lay.addView(mInfo);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reset on each showing so a reused dialog does not report an earlier cancel; OK only
		// dismisses and leaves it false.
		Cancelled = false;
		// Read again every time the dialog starts; a missing config or version list shows the
		// not-initialized message.
		SecurityConfig sc = SecurityConfig.getConfig(BaseServiceProvider.getAppDatabase(), "Exchange Mail");
		mInfo.setText(sc == null || sc.ASVersions == null ? getContext().getString(R.string.activesync_not_initialized)
				: sc.ASVersions);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
