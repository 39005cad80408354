/*
 * Shows the subject of mail mCurrentMessageID and speaks the message each time the dialog starts.
 * The engine and the text waiting for it are static, so speech outlives the dialog: OK only
 * dismisses, while the second button calls stopSpeaking() and then cancel(). isSpeaking() and
 * stopSpeaking() work with no dialog open.
 */
package com.fennolix.nitroid;

import android.app.Dialog;
import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

/**
 * Reads the mail mCurrentMessageID aloud. Speech goes on when the dialog closes; Stop ends it.
 */
public class DlgSpeakMessage extends Dialog
{
	public boolean Cancelled = false;
	public long mCurrentMessageID = -1;

	/**
	 * Created on first use and kept for later dialogs; null until then.
	 */
	private static TextToSpeech mTTS = null;
	/**
	 * Text to speak once the engine has finished starting; null when nothing waits.
	 */
	private static String mPending = null;
	private TextView mSubject;

	public DlgSpeakMessage(Context context, boolean bUnused)
	{
		super(context);
		setTitle(R.string.cmenu_email_speak);
		LinearLayout lay = new LinearLayout(context);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setPadding(24, 8, 24, 8);
		mSubject = new TextView(context);
		lay.addView(mSubject);
		LinearLayout buttons = new LinearLayout(context);
		Button ok = new Button(context);
		ok.setText(R.string.ok);
		ok.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
		buttons.addView(ok);
		Button stop = new Button(context);
		stop.setText(R.string.cancel);
		stop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				stopSpeaking();
				cancel();
			}
		});
		buttons.addView(stop);
		lay.addView(buttons);
		setContentView(lay);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Loaded on every start, so mCurrentMessageID must be set before show(); a missing mail
		// clears the subject and speaks nothing.
		MailMessage msg = MailMessage.getMessageForID(BaseServiceProvider.getDatabase(getContext(), false), mCurrentMessageID);
		if (msg == null)
		{
			mSubject.setText(null);
			return;
		}
		mSubject.setText(msg.Subject);
		speak(msg.getSpeakString());
	}

	private void speak(String text)
	{
		if (mTTS != null)
		{
			// QUEUE_FLUSH drops whatever is still being spoken, so a new message replaces the old
			// one.
			mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
			return;
		}
		// The engine starts asynchronously; the text is spoken once it is ready
		mPending = text;
		// The application context keeps the long-lived engine from holding a reference to this
		// dialog's activity.
		mTTS = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener()
		{
			public void onInit(int status)
			{
				// mPending is null here when stopSpeaking() ran while the engine was starting, so
				// nothing is spoken then.
				if (status == TextToSpeech.SUCCESS && mTTS != null && mPending != null)
					mTTS.speak(mPending, TextToSpeech.QUEUE_FLUSH, null, null);
				else
					CallLogger.Log("Text to speech not available: " + status);
				mPending = null;
			}
		});
	}

	public static boolean isSpeaking()
	{
		// A text still waiting for the engine counts as speaking.
		return mTTS != null && (mPending != null || mTTS.isSpeaking());
	}

	public static void stopSpeaking()
	{
		mPending = null;
		if (mTTS != null)
			mTTS.stop();
	}

	@Override
	public void cancel()
	{
		Cancelled = true;
		super.cancel();
	}
}
