/*
 * Builds the prompt in code with any earlier failure text in red above the entry. onOK() checks
 * only emptiness for an existing PIN, and also length and the letter-and-digit rule for other
 * actions, before returning the entry. Static flags tell callers whether a prompt was started
 * (startPIN/endPIN) and whether this screen is visible (onStart/onStop).
 */
package com.fennolix.nitroid;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;

/**
 * The PIN screen (windroid.PIN). Action 1 asks for a new PIN, 2 for the existing one, 3 confirms a
 * new PIN. The entry goes back in windroid.extra.SELECTED_PIN; BaseActivity checks it.
 * A plain AppCompatActivity: a BaseActivity would prompt for the PIN itself.
 */
public class PINEntry extends AppCompatActivity
{
	/**
	 * Set by startPIN() and cleared by endPIN(); both are synchronized so two callers cannot both
	 * start a prompt.
	 */
	private static boolean mbStarted = false;
	private static boolean mbShowing = false;

	/**
	 * Defaults to 2, asking for the existing PIN, when the caller sends no action.
	 */
	private long mAction = 2;
	private int mMinLen = 0;
	private boolean mAlphaNumeric = false;
	private EditText mEdit;
	private TextView mError;

	/** Returns false when a PIN prompt is already under way. */
	public static synchronized boolean startPIN()
	{
		if (mbStarted)
			return false;
		mbStarted = true;
		return true;
	}

	public static synchronized void endPIN()
	{
		mbStarted = false;
	}

	public static boolean isShowingPIN()
	{
		return mbShowing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		mAction = in.getLongExtra("windroid.extra.PIN_ACTION", 2L);
		mMinLen = (int) in.getLongExtra("windroid.extra.PIN_MIN_LEN", 0L);
		mAlphaNumeric = in.getBooleanExtra("windroid.extra.PIN_ALPANUMERIC", false);

		LinearLayout lay = new LinearLayout(this);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(32, 32, 32, 32);
		TextView title = new TextView(this);
		title.setText(R.string.enter_pin);
		lay.addView(title);
		mError = new TextView(this);
		mError.setTextColor(Color.RED);
		mError.setText(in.getStringExtra("windroid.extra.PIN_FAILURE"));
		lay.addView(mError);
		mEdit = new EditText(this);
		mEdit.setSingleLine(true);
		// Letters are allowed only in alphanumeric mode; either way the entry is masked.
		mEdit.setInputType(mAlphaNumeric ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
				: InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		lay.addView(mEdit);
		Button ok = new Button(this);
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

	private void onOK()
	{
		String pin = mEdit.getText().toString();
		String err = null;
		// With a minimum of 4, a new PIN of 123 is refused while the same entry for action 2 goes
		// back to the caller; the alphanumeric rule needs at least one digit and one non-digit, so
		// abc1 passes and 1234 and abcd do not.
		if (pin.length() == 0)
			err = getString(R.string.the_pin_cannot_be_empty);
		// A new PIN must follow the policy; an entered one is checked by the caller
		else if (mAction != 2 && pin.length() < mMinLen)
			err = getString(R.string.pin_must_be_at_least_d_digits_long_, mMinLen);
		else if (mAction != 2 && mAlphaNumeric && !(pin.matches(".*[0-9].*") && pin.matches(".*[^0-9].*")))
			err = getString(R.string.pin_must_have_both_numbers_and_letters_);
		if (err != null)
		{
			mError.setText(err);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra("windroid.extra.SELECTED_PIN", pin));
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mbShowing = true;
	}

	@Override
	protected void onStop()
	{
		mbShowing = false;
		super.onStop();
	}
}
