/*
 * Drives EditContact for an existing contact and for a new one, checking the form, the local rows
 * and what the server returns. Its static helpers are shared with the other contact tests: db,
 * type, and fromServer. fromServer waits for sync to end, empties ND_Contact, starts a full
 * refresh and waits again. Whatever it returns therefore comes only from the server, or is null if
 * the server no longer has the address. open forces the EDIT_CONTACT action onto any intent and
 * idles the looper, so the form is loaded before the test reads it.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** EditContact: an edit (with a camera photo through CropPhoto) and a new contact reach the server and the list; no name is refused. */
@RunWith(RobolectricTestRunner.class)
public class ContactEditTest
{
	static SQLiteDatabase db()
	{
		return BaseServiceProvider.getAppDatabase();
	}

	@Before
	public void setUp() throws Exception
	{
		TestAccount.create("alice");
	}

	EditContact open(Intent i)
	{
		// setAction replaces any action already on the passed intent.
		EditContact e = Robolectric.buildActivity(EditContact.class, i.setAction("windroid.EDIT_CONTACT")).setup().get();
		ContactListTest.idle();
		return e;
	}

	static void type(EditContact e, int id, String text)
	{
		((EditText) e.findViewById(id)).setText(text);
	}

	/** Syncs, drops the local contacts and fetches them all again from the server. */
	static Contact fromServer(String email) throws Exception
	{
		ContactListTest.waitSync();
		// Clearing the whole table before the refresh ensures a value read afterwards cannot be a
		// leftover local row.
		db().delete("ND_Contact", null, null);
		StartupReceiver.startRefreshing(MainApp.Instance, null, false, true, false);
		ContactListTest.waitSync();
		return Contact.getContactForEmail(db(), email);
	}

	@Test
	public void anEditIsFormattedListedAndSentToTheServer() throws Exception
	{
		Contact carol = Contact.getContactForEmail(db(), "carol@example.org");
		EditContact e = open(new Intent().putExtra("windroid.extra.ITEM_ID", (long) carol._id));
		assertEquals("Clark", ((EditText) e.findViewById(R.id.edtLastName)).getText().toString());
		type(e, R.id.edtTitle, "Partner");
		EditText mobile = e.findViewById(R.id.txtMobilePhone);
		mobile.setText("2125550100");
		// Formatting happens when the field loses focus, and setText moves no focus, so the
		// listener is called by hand: "2125550100" becomes "212-555-0100".
		mobile.getOnFocusChangeListener().onFocusChange(mobile, false);
		assertEquals("212-555-0100", mobile.getText().toString());
		type(e, R.id.edtCompany, "Clark & Co");
		type(e, R.id.txtNote, "Met in Oslo");
		e.findViewById(R.id.imgPhoto).performClick();
		// The neutral button of the photo dialog is the choice that starts the camera, as the
		// IMAGE_CAPTURE assert below shows.
		ContactListTest.click(DialogInterface.BUTTON_NEUTRAL);
		Intent cam = shadowOf(e).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", cam.getAction());
		// The camera result carries a 40×40 bitmap in the "data" extra; the screen then starts
		// cropping, which crop runs to its end.
		shadowOf(e).receiveResult(cam, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		ContactShowTest.crop(e, shadowOf(e).getNextStartedActivity());
		ContactListTest.waitSync();
		// After the crop and a sync, the contact's stored Photo must be non-empty.
		assertTrue(Contact.getContactForID(db(), carol._id).Photo.length > 0);
		e.findViewById(R.id.btnSave).performClick();
		assertTrue(e.isFinishing());

		ViewContacts list = Robolectric.buildActivity(ViewContacts.class, new Intent("windroid.VIEW_CONTACTS")).setup().get();
		ContactListTest.idle();
		ListView rows = list.findViewById(R.id.lstContacts);
		// measure and layout make the ListView build its child rows; without them getChildAt has
		// no row to return.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		assertEquals(2, rows.getCount());
		// Row 1 is the edited contact; its phone column must show the formatted number, not the
		// typed digits.
		assertEquals("212-555-0100", ((TextView) rows.getChildAt(1).findViewById(R.id.PhoneNo)).getText().toString());

		// Reloading from the server proves each edited field was sent, not only saved locally.
		carol = fromServer("carol@example.org");
		assertEquals("Partner", carol.Title);
		assertEquals("212-555-0100", carol.MPhone);
		assertEquals("Clark & Co", carol.Organization);
		assertEquals("Met in Oslo", carol.Note);
	}

	@Test
	public void aNewContactKeepsItsTypedNameOverAPause() throws Exception
	{
		ActivityController<EditContact> ctl = Robolectric.buildActivity(EditContact.class, new Intent("windroid.EDIT_CONTACT")).setup();
		type(ctl.get(), R.id.edtFirstName, "Dan");
		// Pausing and resuming the same controller must keep the unsaved typed name.
		ctl.pause().resume();
		assertEquals("Dan", ((EditText) ctl.get().findViewById(R.id.edtFirstName)).getText().toString());
	}

	@Test
	public void aNewContactNeedsANameAndGetsItsServerId() throws Exception
	{
		EditContact e = open(new Intent());
		// Saving an empty form must raise the missing-name alert and keep the screen open.
		e.findViewById(R.id.btnSave).performClick();
		assertEquals(e.getString(R.string.cannot_save_contact_without_a_name_or_company_),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(e.isFinishing());

		type(e, R.id.edtFirstName, "Dan");
		type(e, R.id.edtLastName, "Dale");
		type(e, R.id.txtEmail1, "dan@example.net");
		// The full-name label follows the typed fields as "Last, First".
		assertEquals("Dale, Dan", ((TextView) e.findViewById(R.id.fullName)).getText().toString());
		e.findViewById(R.id.btnSave).performClick();
		assertTrue(e.isFinishing());
		ContactListTest.waitSync();
		Contact dan = Contact.getContactForEmail(db(), "dan@example.net");
		assertEquals(1, dan.Direction);
		// The ContactID itself is the assert message, so a failure shows the value that lacked a
		// colon.
		assertTrue(dan.ContactID, dan.ContactID.contains(":"));
		assertEquals("Dale, Dan", fromServer("dan@example.net").FullName);
	}
}
