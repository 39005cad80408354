/*
 * Collects the remote kill code and the confirmation SMS text, asking for the Exchange password
 * again. OK compares the typed password with the one stored for the Exchange Mail account, sets
 * PasswordOK, copies the code and the SMS text, and dismisses whether or not they match.
 * setKillCode and setSMS prefill those fields, which keep their text between shows, while onStart
 * clears the password and the flag.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Sets the remote kill code and the text of the wipe confirmation SMS. The Exchange password must
 * be entered again: PasswordOK tells the caller whether it matched.
 */
public class DlgRemoteKill extends Dialog
{
	public boolean Cancelled = false;
	public boolean PasswordOK = false;
	public String KillCode = null;
	public String ConfirmationSMS = null;

	private EditText mPassword;
	private EditText mCode;
	private EditText mSMS;

	public DlgRemoteKill(Context context)
	{
		super(context);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mPassword = addField(context, lay, R.string.enter_your_exchange_password);
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mCode = addField(context, lay, R.string.kill);
		mSMS = addField(context, lay, R.string.remote_kill);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AccountParameters ap = BaseServiceProvider.getAccountInfo(getContext(), "Exchange Mail");
				// With no account or no stored password, the typed text is compared against an
				// empty string.
				String pwd = ap == null || ap.StrPassword == null ? "" : ap.StrPassword;
				PasswordOK = pwd.equals(mPassword.getText().toString());
				KillCode = mCode.getText().toString();
				ConfirmationSMS = mSMS.getText().toString();
				// OK closes the dialog either way, so the caller must check PasswordOK.
				dismiss();
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	private static EditText addField(Context context, LinearLayout lay, int label)
	{
		TextView lbl = new TextView(context);
		lbl.setText(label);
		lay.addView(lbl);
		EditText edt = new EditText(context);
		edt.setSingleLine(true);
		lay.addView(edt);
		return edt;
	}

	public void setKillCode(String code)
	{
		mCode.setText(code);
	}

	public void setSMS(String sms)
	{
		mSMS.setText(sms);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		PasswordOK = false;
		// Each show starts with an empty password box and PasswordOK false, so an earlier match
		// never carries over.
		mPassword.setText(null);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
