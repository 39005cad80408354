/*
 * Opens each options screen from the menu or button its caller uses, changes its controls, presses
 * OK and checks what was stored. Mail and calendar choices are read back through
 * BaseServiceProvider.getAccountInfo, and working hours and search history through
 * RuntimeSettings. Diagnostics is checked by comparing its report, with clock times removed,
 * across the screen, the clipboard and the send intent. The launch and click helpers come from
 * TaskJobsTest.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.TaskJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.calendar.FlipCalendar;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.settings.CalendarOptions;
import com.fennolix.nitroid.settings.EditSignature;
import com.fennolix.nitroid.settings.EmailOptions;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.nitroid.settings.SymClearSearchHistory;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The option screens (mail, calendar, signature, search history) and Diagnostics, as their callers open them. */
@RunWith(RobolectricTestRunner.class)
public class OptionsScreensTest
{
	/**
	 * Parameters of the "Exchange Mail" account that TestAccount.create set up.
	 */
	static AccountParameters account()
	{
		return BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
	}

	static void check(Activity a, int id, boolean on)
	{
		((CheckBox) a.findViewById(id)).setChecked(on);
	}

	@Test
	public void emailOptionsFromMailListSaved() throws Exception
	{
		TestAccount.create("alice");
		ViewEmail v = open(ViewEmail.class, "windroid.VIEW_EMAILLIST", -1);
		shadowOf(v).clickMenuItem(R.id.mnuEmailOptions);
		EmailOptions o = next(v);
		// Delete confirmation starts switched on for a new account.
		assertTrue(((CheckBox) o.findViewById(R.id.chkConfirmDelete)).isChecked());
		check(o, R.id.chkConfirmDelete, false);
		check(o, R.id.chkOpenAsConversation, true);
		((Spinner) o.findViewById(R.id.spn_DeleteAction)).setSelection(2);
		// Lets any posted spinner selection callback run before OK reads the controls.
		idle();
		click(o, R.id.btnOK);
		assertTrue(o.isFinishing());
		AccountParameters ap = account();
		assertTrue(ap.noDeleteConfirmation());
		assertTrue(ap.openAsConversation());
		assertTrue(ap.openPrevEmailOnDelete());
		// Spinner position 2 is stored as opening the previous mail after a delete, not the next
		// one.
		assertFalse(ap.openNextEmailOnDelete());
	}

	/**
	 * Opens the time picker behind the button, sets it to h:m and confirms, then idles so the
	 * screen takes the new time.
	 */
	static void pickTime(Activity a, int button, int h, int m)
	{
		click(a, button);
		TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
		d.updateTime(h, m);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void calendarOptionsRefuseBadHoursThenSave() throws Exception
	{
		TestAccount.create("alice");
		FlipCalendar f = open(FlipCalendar.class, "windroid.VIEW_CALENDAR_DAY", -1);
		shadowOf(f).clickMenuItem(R.id.mnuCalendarOptions);
		CalendarOptions o = next(f);
		pickTime(o, R.id.btnWorkdayStart, 9, 30);
		pickTime(o, R.id.btnWorkdayEnd, 9, 15);
		// An end of 9:15 before the 9:30 start is refused on OK with an alert, and the screen
		// stays open.
		click(o, R.id.btnOK);
		assertFalse(o.isFinishing());
		assertEquals(o.getString(R.string.invalid_working_hours_specified),
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		pickTime(o, R.id.btnWorkdayEnd, 17, 0);
		check(o, R.id.chkShowTasksInAgenda, true);
		click(o, R.id.btnOK);
		assertTrue(o.isFinishing());
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(o);
		// The start is compared in minutes from midnight: 9 * 60 + 30 = 570.
		assertEquals(9 * 60 + 30, rts.WorkStartTime.getHours() * 60 + rts.WorkStartTime.getMinutes());
		assertEquals(17, rts.WorkEndTime.getHours());
		assertTrue(account().showTasksOnAgenda());
	}

	@Test
	public void signatureFromSettingsLockedInTrialReturnsBothVersions() throws Exception
	{
		TestAccount.create("alice");
		AccountParameters ap = account();
		// Only the plain-text signature is set; the HTML one keeps whatever the account already
		// holds.
		ap.MessageSignaturePlainText = "Alice";
		ap.save(BaseServiceProvider.getAppDatabase(), "");
		PgSettings p = open(PgSettings.class, "windroid.SETTINGS", -1);
		click(p, R.id.btnAdvancedSignature);
		EditSignature e = next(p);
		TextView box = (TextView) e.findViewById(R.id.edtSignature);
		assertEquals(ap.MessageSignature, box.getText().toString());
		// Switching to text shows the plain signature; in the trial edition the box is disabled
		// and a warning is shown.
		click(e, R.id.radText);
		assertEquals(ap.MessageSignaturePlainText, box.getText().toString());
		assertFalse(box.isEnabled());
		assertEquals(android.view.View.VISIBLE, e.findViewById(R.id.lbl_SignatureWarning).getVisibility());
		assertEquals(e.getString(R.string.lay_the_signature_cannot_be_changed_in_this_edition), ((TextView) e.findViewById(R.id.lbl_SignatureWarning)).getText().toString());
		click(e, R.id.btnOK);
		// OK returns both signature versions, unchanged, in the result intent.
		Intent r = shadowOf(e).getResultIntent();
		assertEquals(ap.MessageSignature, r.getStringExtra("windroid.extra.SIGNATURE_HTML"));
		assertEquals(ap.MessageSignaturePlainText, r.getStringExtra("windroid.extra.SIGNATURE_TEXT"));
	}

	@Test
	public void diagnosticsCopiesSendsAndTogglesLog() throws Exception
	{
		TestAccount.create("alice");
		ActivityController<NitroidMain> home = Robolectric.buildActivity(NitroidMain.class).setup();
		shadowOf(home.get()).clickMenuItem(R.id.mnuDiagnostics);
		// The home is paused before Diagnostics is read, as it would be once the new screen covers
		// it.
		Diagnostics d = next(home.pause().get());
		click(d, R.id.btnCopy);
		String copied = ((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		assertFalse(copied.isEmpty());
		String time = "\\d\\d:\\d\\d:\\d\\d"; // the report is stamped again each time it is made
		assertEquals(copied.replaceAll(time, ""), ((TextView) d.findViewById(R.id.edtLogBody)).getText().toString().replaceAll(time, ""));
		click(d, R.id.btnSend);
		// Runs posted and delayed UI tasks, then waits and idles again before looking for the
		// started chooser.
		ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
		Thread.sleep(500);
		idle();
		Intent chooser = shadowOf(d).getNextStartedActivity();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(copied.replaceAll(time, ""), send.getStringExtra(Intent.EXTRA_TEXT).replaceAll(time, ""));
		boolean was = CallLogger.isEnabled();
		click(d, R.id.chkLogNext);
		// The log checkbox flips CallLogger's state whatever it was before.
		assertEquals(!was, CallLogger.isEnabled());
	}

	@Test
	public void clearSearchHistoryClearsCheckedKind() throws Exception
	{
		TestAccount.create("alice");
		// The test keeps this object and reads CurrentSearchTerm from it after each screen is
		// applied.
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
		rts.CurrentSearchTerm = "toner";
		rts.CurrentSearchHistoryCode = Constants.SEARCH_MODE_TASKS;
		SymClearSearchHistory s = Robolectric.buildActivity(SymClearSearchHistory.class).setup().get();
		check(s, R.id.emailCheckBox, true);
		click(s, R.id.btnMenuSubActionapply);
		// With only the email box checked, the stored search term for tasks stays.
		assertEquals("toner", rts.CurrentSearchTerm);
		s = Robolectric.buildActivity(SymClearSearchHistory.class).setup().get();
		check(s, R.id.taskCheckBox, true);
		click(s, R.id.btnMenuSubActionapply);
		assertTrue(s.isFinishing());
		// Checking the box that matches CurrentSearchHistoryCode clears the term and closes the
		// screen.
		assertNull(rts.CurrentSearchTerm);
	}
}
