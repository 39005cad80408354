/*
 * Checks the first launch after TestAccount.reset(). Accepting the agreement takes two positive
 * clicks: EULA.txt does not exist after the first and has content after the second. Once accepted,
 * a second launch shows no new dialog. Cancelling finishes the activity and writes nothing.
 * clickLatest presses a button on whichever alert was shown last and idles the main looper so the
 * next dialog or view change is in place.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start on a fresh install: licence agreement over the quick-configuration panel and trial text. */
@RunWith(RobolectricTestRunner.class)
public class NitroidMainStartTest
{
	@Before
	public void freshInstall()
	{
		TestAccount.reset();
	}

	/**
	 * Returns the clicked dialog; the cast fails if the latest dialog is not an AlertDialog.
	 */
	private AlertDialog clickLatest(int button)
	{
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dlg.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dlg;
	}

	@Test
	public void freshInstallShowsAgreementThenQuickConfiguration()
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		File eula = new File(RuntimeEnvironment.getApplication().getFilesDir(), "EULA.txt");
		AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(agreement.isShowing());
		assertEquals(main.getString(R.string.license_agreement), shadowOf(agreement).getTitle().toString());

		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertFalse(eula.exists());
		// The second positive click is the one that writes EULA.txt.
		clickLatest(DialogInterface.BUTTON_POSITIVE);
		assertTrue(eula.length() > 0);
		assertFalse(main.isFinishing());

		assertEquals(View.VISIBLE, main.findViewById(R.id.background_layout).getVisibility());
		String status = ((TextView) main.findViewById(R.id.mainViewStatusLine1)).getText().toString();
		// The trial status line is the demo-mode string formatted with 30 days left.
		assertEquals(main.getString(R.string.demo_mode_d_day_s_left, 30), status);

		// Accepted once: a new start does not ask again.
		int before = ShadowAlertDialog.getShownDialogs().size();
		// getShownDialogs counts every dialog shown so far, so an equal count proves this launch
		// showed none.
		Robolectric.buildActivity(NitroidMain.class).setup();
		assertEquals(before, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void cancellingTheAgreementClosesTheApp()
	{
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		clickLatest(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		// Declining leaves no EULA.txt behind.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "EULA.txt").exists());
	}
}
