/*
 * Collects the answer to a meeting request. The three radio buttons use the response codes as
 * their view ids, so OK reads the checked id straight into mResponse, along with the message text
 * and the send flag. The text is kept in a static field and offered again at the next show until
 * clear() is called.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fennolix.honey.nitroid.R;

/**
 * Answer to a meeting request: accept (9), decline (10) or tentative (11), an optional text and
 * whether the answer goes to the organizer. mResponse stays -1 when nothing was picked.
 */
public class DlgMeetingResponse extends Dialog
{
	public boolean Cancelled = false;
	public int mResponse = -1;
	public String ResponseString = null;
	public boolean bSendResponse = true;

	// The text typed last is offered again until clear() is called for a new response
	private static String mLastText = null;

	private RadioGroup mGroup;
	private EditText mText;
	private CheckBox mSend;

	public DlgMeetingResponse(Context context)
	{
		super(context);
		setTitle(R.string.select_response);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mGroup = new RadioGroup(context);
		// Buttons are added in the order accept, tentative, decline while their ids are 9, 11 and
		// 10, so a button's position and its code differ.
		addChoice(context, R.string.accepted_, 9);
		addChoice(context, R.string.tentative_, 11);
		addChoice(context, R.string.declined_, 10);
		lay.addView(mGroup);
		mText = new EditText(context);
		lay.addView(mText);
		mSend = new CheckBox(context);
		mSend.setText(R.string.respond);
		lay.addView(mSend);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// getCheckedRadioButtonId gives -1 when nothing is checked, so OK without a choice
				// leaves mResponse at -1.
				mResponse = mGroup.getCheckedRadioButtonId();
				ResponseString = mText.getText().toString();
				mLastText = ResponseString;
				bSendResponse = mSend.isChecked();
				dismiss();
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	private void addChoice(Context context, int text, int code)
	{
		RadioButton rb = new RadioButton(context);
		rb.setText(text);
		rb.setId(code);
		mGroup.addView(rb);
	}

	/** Forgets the previous answer before a new meeting is answered */
	public static void clear()
	{
		mLastText = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Each show starts with no choice and sending turned on, but with the remembered text.
		mResponse = -1;
		mGroup.clearCheck();
		mText.setText(mLastText);
		mSend.setChecked(true);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
