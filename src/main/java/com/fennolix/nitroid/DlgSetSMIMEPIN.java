/*
 * Edits the S/MIME options. onStart loads the current values from RuntimeSettings, and onOK checks
 * the PIN fields before copying everything into public fields and dismissing; nothing is written
 * back here. A failed check marks the field and keeps the dialog open.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;

/**
 * S/MIME options after a certificate import: an optional PIN with its timeout in minutes, always
 * sign, fetch the full MIME of signed mail, revocation check. The caller saves the fields.
 */
public class DlgSetSMIMEPIN extends Dialog
{
	public boolean Cancelled = false;
	public boolean bUsePIN = false;
	/**
	 * Set only by an OK with the PIN box ticked; otherwise this field and mTimeout keep their
	 * previous values.
	 */
	public String mPIN = null;
	public int mTimeout = 0;
	public boolean bAlwaysSign = false;
	public boolean bFullMIME = false;
	public boolean bCheckRevoke = false;

	private CheckBox mUsePIN, mAlwaysSign, mFullMIME, mRevoke;
	private EditText mPINText, mConfirm, mTimeoutText;

	public DlgSetSMIMEPIN(Context context)
	{
		super(context);
		setTitle(R.string.enter_your_certificate_pin);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mUsePIN = addCheck(context, lay, context.getString(R.string.password_pin_required));
		mPINText = addEdit(context, lay, R.string.enter_pin, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mConfirm = addEdit(context, lay, R.string.confirm, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mTimeoutText = addEdit(context, lay, R.string.mins, InputType.TYPE_CLASS_NUMBER);
		mAlwaysSign = addCheck(context, lay, "Always sign");
		mFullMIME = addCheck(context, lay, "Fetch full MIME of signed mail");
		mRevoke = addCheck(context, lay, "Check certificate revocation");
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onOK();
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	private static CheckBox addCheck(Context context, LinearLayout lay, String text)
	{
		CheckBox cb = new CheckBox(context);
		cb.setText(text);
		lay.addView(cb);
		return cb;
	}

	private static EditText addEdit(Context context, LinearLayout lay, int hint, int type)
	{
		EditText edt = new EditText(context);
		edt.setHint(hint);
		edt.setInputType(type);
		lay.addView(edt);
		return edt;
	}

	private void onOK()
	{
		// With the box unticked, the PIN and timeout fields are neither read nor checked.
		bUsePIN = mUsePIN.isChecked();
		if (bUsePIN)
		{
			mPIN = mPINText.getText().toString();
			// Checks run in order: empty PIN, then mismatch with the confirmation, then the
			// timeout.
			if (mPIN.length() == 0)
			{
				mPINText.setError(getContext().getString(R.string.the_pin_cannot_be_empty));
				return;
			}
			if (!mPIN.equals(mConfirm.getText().toString()))
			{
				mConfirm.setError(getContext().getString(R.string.wrong_pin_entered));
				return;
			}
			try
			{
				// A blank or non-numeric timeout becomes 0 and does not block OK.
				mTimeout = Integer.parseInt(mTimeoutText.getText().toString().trim());
			}
			catch (NumberFormatException e)
			{
				mTimeout = 0;
			}
		}
		bAlwaysSign = mAlwaysSign.isChecked();
		bFullMIME = mFullMIME.isChecked();
		bCheckRevoke = mRevoke.isChecked();
		dismiss();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getContext());
		// Ticked when a PIN is already stored, but the PIN and confirmation boxes start empty, so
		// OK with the box ticked needs the PIN typed again.
		mUsePIN.setChecked(rts.SMIMEPin != null);
		mPINText.setText(null);
		mConfirm.setText(null);
		// The stored timeout in minutes prefills the box and is what OK reads if left untouched.
		mTimeoutText.setText(String.valueOf(rts.SMIMETimeoutMins));
		mAlwaysSign.setChecked(rts.isAlwaysSign());
		mFullMIME.setChecked(rts.fetchFullMIMEForSigned());
		mRevoke.setChecked(rts.isRevocationCheckEnabled());
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
