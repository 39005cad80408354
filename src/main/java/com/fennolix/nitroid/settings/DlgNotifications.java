/*
 * Dialog for editing a notification setting as a bit mask plus a sound URI. The caller sets
 * CurrentOptions and CurrentURL before showing; onStart copies them into the checkboxes and sound
 * spinner, and OK rebuilds both fields from the controls and dismisses. The colour button hands
 * over to the settings screen. Cancel only sets Cancelled and leaves both fields as they were.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.Constants;

import java.util.ArrayList;

/**
 * Notification options of new mail or reminders: CurrentOptions holds the Constants.NOTIFICATION_*
 * bits, CurrentURL the chosen sound (null = default sound). The LED colour is dialog 20 of the
 * settings screen.
 */
public class DlgNotifications extends Dialog
{
	public boolean Cancelled = false;
	public int CurrentOptions = 0;
	public String CurrentURL = null;

	private CheckBox mVibrate, mSound, mLights, mInsist, mSpeak;
	private Spinner mSounds;
	/**
	 * Sound URIs parallel to the spinner entries; index 0 is null for the default sound.
	 */
	private ArrayList<String> mURLs = new ArrayList<String>();

	public DlgNotifications(Context context, final PgSettings settings)
	{
		super(context);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mVibrate = addCheck(context, lay, "Vibrate");
		mSound = addCheck(context, lay, "Sound");
		mSounds = new Spinner(context);
		lay.addView(mSounds);
		mLights = addCheck(context, lay, context.getString(R.string.notify_and_set_color));
		mInsist = addCheck(context, lay, "Repeat until seen");
		mSpeak = addCheck(context, lay, "Speak");
		Button color = new Button(context);
		color.setText(R.string.set_color);
		color.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// PgSettings shows the colour picker as its own dialog 20; this dialog is not
				// dismissed.
				settings.showDialog(20);
			}
		});
		lay.addView(color);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				int pos = mSounds.getSelectedItemPosition();
				// Position 0 (Default) and an unselected spinner, whose position is -1, both give
				// null.
				CurrentURL = pos > 0 ? mURLs.get(pos) : null;
				// SOUND_CUSTOM is set only with Sound checked and a non-default tone, e.g.
				// Vibrate, Sound and a chosen tone give VIBRATE|SOUND|SOUND_CUSTOM.
				CurrentOptions = (mVibrate.isChecked() ? Constants.NOTIFICATION_VIBRATE : 0)
						| (mSound.isChecked() ? Constants.NOTIFICATION_SOUND : 0)
						| (mSound.isChecked() && CurrentURL != null ? Constants.NOTIFICATION_SOUND_CUSTOM : 0)
						| (mLights.isChecked() ? Constants.NOTIFICATION_LIGHTS : 0)
						| (mInsist.isChecked() ? Constants.NOTIFICATION_INSIST : 0)
						| (mSpeak.isChecked() ? Constants.NOTIFICATION_SPEAK : 0);
				// A dialog with every box unchecked stores NOTIFICATION_NONE instead of 0.
				if (CurrentOptions == 0)
					CurrentOptions = Constants.NOTIFICATION_NONE;
				dismiss();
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

	@Override
	protected void onStart()
	{
		super.onStart();
		// Each checkbox mirrors one bit; SOUND_CUSTOM has no box and is recomputed on OK.
		mVibrate.setChecked((CurrentOptions & Constants.NOTIFICATION_VIBRATE) != 0);
		mSound.setChecked((CurrentOptions & Constants.NOTIFICATION_SOUND) != 0);
		mLights.setChecked((CurrentOptions & Constants.NOTIFICATION_LIGHTS) != 0);
		mInsist.setChecked((CurrentOptions & Constants.NOTIFICATION_INSIST) != 0);
		mSpeak.setChecked((CurrentOptions & Constants.NOTIFICATION_SPEAK) != 0);
		ArrayList<String> names = new ArrayList<String>();
		mURLs.clear();
		names.add("Default");
		mURLs.add(null);
		RingtoneManager rm = new RingtoneManager(getContext());
		rm.setType(RingtoneManager.TYPE_NOTIFICATION);
		Cursor c = rm.getCursor();
		// Rows are read until moveToPosition fails, and getRingtoneUri uses the same index, so
		// names and mURLs stay aligned.
		for (int i = 0; c != null && c.moveToPosition(i); i++)
		{
			names.add(c.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			mURLs.add(rm.getRingtoneUri(i).toString());
		}
		mSounds.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, names));
		// A CurrentURL that is not among the installed tones falls back to Default.
		int sel = mURLs.indexOf(CurrentURL);
		mSounds.setSelection(sel < 0 ? 0 : sel);
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
