/*
 * Single-line entry dialog for text, passwords or PINs. The constructor picks the keyboard from
 * bPassword and bNumeric, onStart resets the result flags and shows the check box only while the
 * static CheckBoxString is set, and OK copies the text and box state into public fields before
 * dismissing. The same instance can be shown again, with setData and clearData preparing the box
 * between shows.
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
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;

/**
 * Asks for a line of text, a password or a PIN. OK dismisses with mEnteredText set; Cancel and
 * BACK set Cancelled. A check box is offered while CheckBoxString is set.
 */
public class DlgGetString extends Dialog
{
	public boolean Cancelled = false;
	public String mEnteredText = null;
	/**
	 * True only when the box was visible and ticked at OK.
	 */
	public boolean bBoxChecked = false;
	// Label of the optional check box, read each time the dialog shows; null = no check box
	public static String CheckBoxString = null;

	private EditText mEdit;
	private CheckBox mCheck;

	public DlgGetString(Context context, String title, String prompt)
	{
		this(context, title, prompt, false, false);
	}

	public DlgGetString(Context context, String title, String prompt, boolean bPassword)
	{
		this(context, title, prompt, bPassword, false);
	}

	public DlgGetString(Context context, String title, String prompt, boolean bPassword, boolean bNumeric)
	{
		super(context);
		setTitle(title);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		TextView txt = new TextView(context);
		txt.setText(prompt);
		lay.addView(txt);
		mEdit = new EditText(context);
		mEdit.setSingleLine(true);
		// Each password variation is combined with its own class: a numeric password becomes
		// TYPE_CLASS_NUMBER | TYPE_NUMBER_VARIATION_PASSWORD, a text one TYPE_CLASS_TEXT |
		// TYPE_TEXT_VARIATION_PASSWORD.
		int type = bNumeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT;
		if (bPassword)
			type |= bNumeric ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD;
		mEdit.setInputType(type);
		lay.addView(mEdit);
		mCheck = new CheckBox(context);
		lay.addView(mCheck);
		LinearLayout buttons = new LinearLayout(context);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				mEnteredText = mEdit.getText().toString();
				// A hidden box may still be ticked, so its visibility is checked as well.
				bBoxChecked = mCheck.getVisibility() == View.VISIBLE && mCheck.isChecked();
				dismiss();
			}
		});
		buttons.addView(ok);
		Button cancel = new Button(context);
		cancel.setText(R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				cancel();
			}
		});
		buttons.addView(cancel);
		lay.addView(buttons);
		setContentView(lay);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}

	/** Puts a starting text in the entry box */
	public void setData(String text)
	{
		mEdit.setText(text);
	}

	public void clearData()
	{
		// Also clears the previous result, which onStart does not reset.
		mEdit.setText(null);
		mEnteredText = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reset on every show so a reused dialog does not report an earlier cancel or tick.
		Cancelled = false;
		bBoxChecked = false;
		mCheck.setChecked(false);
		// CheckBoxString is static, so a label set for one dialog applies to every DlgGetString
		// shown after it until it is set back to null.
		mCheck.setText(CheckBoxString);
		mCheck.setVisibility(CheckBoxString == null ? View.GONE : View.VISIBLE);
	}
}
