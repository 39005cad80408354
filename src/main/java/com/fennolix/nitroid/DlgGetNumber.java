/*
 * Prompts for an integer within an inclusive range. OK parses the box, stores the value in
 * mEnteredNumber and dismisses only when min <= n <= max; otherwise it marks the box with the
 * range and the dialog stays open.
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

import com.fennolix.honey.nitroid.R;

/**
 * Asks for a whole number between min and max; OK is refused outside that range.
 */
public class DlgGetNumber extends Dialog
{
	public boolean Cancelled = false;
	public int mEnteredNumber;

	public DlgGetNumber(Context context, String title, String label, String message, final int min, final int max)
	{
		super(context);
		setTitle(title);
		// The box and the result both start at min, so reading mEnteredNumber after a cancel
		// before any OK gives min.
		mEnteredNumber = min;
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		TextView msg = new TextView(context);
		msg.setText(message);
		lay.addView(msg);
		TextView lbl = new TextView(context);
		lbl.setText(label);
		lay.addView(lbl);
		final EditText edt = new EditText(context);
		edt.setInputType(InputType.TYPE_CLASS_NUMBER);
		edt.setText(String.valueOf(min));
		lay.addView(edt);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					int n = Integer.parseInt(edt.getText().toString().trim());
					if (n >= min && n <= max)
					{
						mEnteredNumber = n;
						dismiss();
						return;
					}
				}
				catch (NumberFormatException e)
				{
				}
				// Reached for text that does not parse, such as an empty box, and for numbers out
				// of range: with 1 and 60, entering 75 shows "1 - 60".
				edt.setError(min + " - " + max);
			}
		});
		lay.addView(ok);
		setContentView(lay);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
