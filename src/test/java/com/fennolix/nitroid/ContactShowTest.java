/*
 * Tests the contact viewers, ShowContact and BigShowContact, against contacts synced for alice,
 * judging each tap by the Intent it starts instead of running the target screen. setUp loads carol
 * by email, gives her a work address and a web page, and saves her before each test. The helpers
 * use ContactEditTest's database and ContactListTest's idle, dialog click and sync wait. tap
 * clicks a view and writes the next started Intent as its action plus its data or TO_ADDRESS
 * extra, and crop runs CropPhoto itself and hands its result back to the host.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.honey.nitroid.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ShowContact and BigShowContact: field actions, saving an address-book contact, vCard sharing and the photo. */
@RunWith(RobolectricTestRunner.class)
public class ContactShowTest
{
	/**
	 * Reloaded by each setUp; tests use its _id and may change and save it.
	 */
	Contact carol;

	@Before
	public void setUp() throws Exception
	{
		TestAccount.create("alice");
		carol = Contact.getContactForEmail(ContactEditTest.db(), "carol@example.org");
		// The newline and # in the address test the map URI encoding: the geo query becomes
		// 1+Main+St+%234+Springfield.
		carol.WAddress = "1 Main St #4\nSpringfield";
		carol.WebPage = "www.clark.example";
		carol.save(ContactEditTest.db(), "");
	}

	<T extends Activity> T open(Class<T> cls, Intent i)
	{
		// setup takes the activity through create, start, postCreate, resume and visible;
		// ContactListTest.idle runs afterwards, before the views are read.
		T a = Robolectric.buildActivity(cls, i).setup().get();
		ContactListTest.idle();
		return a;
	}

	String tap(Activity a, View v)
	{
		v.performClick();
		// Only the next started Intent is read, so each tap must start exactly one; a tap that
		// starts none leaves i null and throws on the next line.
		Intent i = shadowOf(a).getNextStartedActivity();
		// Mail actions carry the address in the windroid.extra.TO_ADDRESS extra, not in a data
		// URI.
		return i.getAction() + " " + (i.getData() != null ? i.getDataString() : i.getStringExtra("windroid.extra.TO_ADDRESS"));
	}

	@Test
	public void eachFieldCallsTextsMailsMapsAndBrowses()
	{
		ShowContact s = open(ShowContact.class, new Intent("windroid.SHOW_CONTACT").putExtra("windroid.extra.ITEM_ID", (long) carol._id));
		assertEquals("Clark, Carol", s.<android.widget.TextView>findViewById(R.id.fullName).getText().toString());
		// The number +1 555 0100 arrives URI-encoded, with + as %2B and each space as %20.
		assertEquals(Intent.ACTION_CALL + " tel:%2B1%20555%200100", tap(s, s.findViewById(R.id.btnCallMobilePhone)));
		assertEquals(Intent.ACTION_SENDTO + " smsto:%2B1%20555%200100", tap(s, s.findViewById(R.id.btnSMSMobilePhone)));
		assertEquals("windroid.SEND_MAIL carol@example.org", tap(s, s.findViewById(R.id.btnSendEmail1)));
		assertEquals(Intent.ACTION_VIEW + " geo:0,0?q=1+Main+St+%234+Springfield", tap(s, s.findViewById(R.id.btnMapWAddress)));
		assertEquals(Intent.ACTION_VIEW + " http://www.clark.example", tap(s, s.findViewById(R.id.btnGo)));
		// Carol has no home phone, so its bar is hidden.
		assertEquals(View.GONE, s.findViewById(R.id.barHomePhone).getVisibility());

		// BigShowContact is opened with only the item id extra and no action.
		BigShowContact b = open(BigShowContact.class, new Intent().putExtra("windroid.extra.ITEM_ID", (long) carol._id));
		GridView grid = b.findViewById(R.id.cntGrid);
		ListAdapter cards = grid.getAdapter();
		String seen = "";
		// Each card the grid adapter builds is checked for visible call, SMS, mail and map
		// buttons, which are tapped in that order; the joined string fixes both which buttons show
		// and their order.
		for (int i = 0; i < cards.getCount(); i++)
		{
			View card = cards.getView(i, null, grid);
			for (int id : new int[] { R.id.btnCall, R.id.btnSMS, R.id.btnSendMail, R.id.btnShowMap })
				if (card.findViewById(id) != null && card.findViewById(id).getVisibility() == View.VISIBLE)
					seen += tap(b, card.findViewById(id)) + ";";
		}
		assertEquals(Intent.ACTION_CALL + " tel:%2B1%20555%200100;" + Intent.ACTION_SENDTO + " smsto:%2B1%20555%200100;"
			+ "windroid.SEND_MAIL carol@example.org;" + Intent.ACTION_VIEW + " geo:0,0?q=1+Main+St+%234+Springfield;", seen);
	}

	@Test
	public void aFieldFilledWhileAwayShowsOnReturn()
	{
		ActivityController<ShowContact> c = Robolectric.buildActivity(ShowContact.class,
			new Intent("windroid.SHOW_CONTACT").putExtra("windroid.extra.ITEM_ID", (long) carol._id)).setup();
		// Carol has no home phone yet; it is then saved to the database while the screen is open,
		// and pause plus resume must show it.
		assertEquals(View.GONE, c.get().findViewById(R.id.barHomePhone).getVisibility());
		carol.HPhone = "+1 555 0142";
		carol.save(ContactEditTest.db(), "");
		c.pause().resume();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.barHomePhone).getVisibility());
		assertEquals("+1 555 0142", c.get().<android.widget.TextView>findViewById(R.id.txtHomePhone).getText().toString());
	}

	@Test
	public void aVCardHandedOverByAContentUriIsShown()
	{
		// The vCard is served as a content stream under this URI, so ShowContact must read it
		// through the content resolver.
		Uri card = Uri.parse("content://com.example.files/dora.vcf");
		shadowOf(MainApp.Instance.getContentResolver()).registerInputStream(card,
			new ByteArrayInputStream("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Dora;;;\r\nEMAIL:dora@example.net\r\nEND:VCARD\r\n".getBytes()));
		ShowContact s = open(ShowContact.class, new Intent("windroid.SHOW_CONTACT").setData(card));
		// The activity staying open shows the card was read; the email from the card then drives
		// the mail button.
		assertFalse(s.isFinishing());
		assertEquals("windroid.SEND_MAIL dora@example.net", tap(s, s.findViewById(R.id.btnSendEmail1)));
	}

	@Test
	public void anAddressBookContactIsAddedOrReplacesItsDuplicate() throws Exception
	{
		// A directory contact built in memory and never saved, passed whole in the CONTACT_OBJECT
		// extra.
		Contact gal = new Contact();
		gal.FirstName = "Bob";
		gal.LastName = "Brown";
		gal.Email1 = "bob@example.com";
		gal.Title = "Sales";
		ShowContact s = open(ShowContact.class, new Intent("windroid.SHOW_CONTACT").putExtra("windroid.extra.CONTACT_OBJECT", gal));
		shadowOf(s).clickMenuItem(R.id.mnuSaveContact);
		// The neutral button saves it as a new contact, confirmed by the toast, by one local row
		// and, after sync, by the title on the server copy.
		ContactListTest.click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(s.getString(R.string.gal_contact_saved), ShadowToast.getTextOfLatestToast());
		ContactListTest.waitSync();
		assertEquals(1, count("Email1='bob@example.com' and Title='Sales'"));
		assertEquals("Sales", ContactEditTest.fromServer("bob@example.com").Title);

		shadowOf(s).clickMenuItem(R.id.mnuSaveContact);
		// Saving the same contact again with the positive button leaves two rows with this address
		// and Direction 1.
		ContactListTest.click(DialogInterface.BUTTON_POSITIVE);
		ContactListTest.waitSync();
		assertEquals(2, count("Email1='bob@example.com' and Direction=1"));
	}

	int count(String where)
	{
		// Counts ND_Contact rows that match the raw where clause.
		return (int) android.database.DatabaseUtils.queryNumEntries(ContactEditTest.db(), "ND_Contact", where);
	}

	/** Runs CropPhoto as started by the host and hands its result back. */
	static void crop(Activity host, Intent crop)
	{
		// Fails unless the host asked for CROP_PHOTO; CropPhoto is then built from a copy of that
		// Intent.
		assertEquals("windroid.CROP_PHOTO", crop.getAction());
		CropPhoto c = Robolectric.buildActivity(CropPhoto.class, new Intent(crop)).setup().get();
		// The save control has no id here; it is found by its tag, which holds the drawable id
		// appb_save.
		c.getWindow().getDecorView().findViewWithTag(R.drawable.appb_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		// The crop's result Intent is delivered to the host as the answer to the original request.
		shadowOf(host).receiveResult(crop, Activity.RESULT_OK, shadowOf(c).getResultIntent());
	}

	@Test
	public void sharesAVCardAndTakesAPickedCroppedPhoto() throws Exception
	{
		ShowContact s = open(ShowContact.class, new Intent("windroid.SHOW_CONTACT").putExtra("windroid.extra.ITEM_ID", (long) carol._id));
		// Sharing starts a mail Intent with the vCard text and the attachment name, Clark, Carol.
		shadowOf(s).clickMenuItem(R.id.mnuShareContact);
		Intent mail = shadowOf(s).getNextStartedActivity();
		assertEquals("windroid.SEND_MAIL", mail.getAction());
		assertEquals("Clark, Carol", mail.getStringExtra("windroid.extra.VCFATTACHMENT_NAME"));
		String card = mail.getStringExtra("windroid.extra.VCFATTACHMENT");
		assertTrue(card, card.startsWith("BEGIN:VCARD") && card.contains("carol@example.org"));

		// A 40 by 40 PNG is written to the cache so that the picked media row points at a real
		// image file.
		File png = new File(s.getCacheDir(), "p.png");
		try (FileOutputStream out = new FileOutputStream(png))
		{
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// ContactListTest's provider is registered under the authority media; its table external
		// gets a row whose _data is the PNG's path, and the insert returns the URI that is then
		// picked.
		ContactListTest.Phone media = Robolectric.setupContentProvider(ContactListTest.Phone.class, "media");
		media.db.execSQL("create table external(_id integer primary key,_data)");
		ContentValues cv = new ContentValues();
		cv.put("_data", png.getPath());
		Uri picked = media.insert(Uri.parse("content://media/external/images/media"), cv);

		s.findViewById(R.id.imgPhoto).performClick();
		// In the photo dialog, positive chooses from the gallery; the camera test below uses
		// neutral.
		ContactListTest.click(DialogInterface.BUTTON_POSITIVE);
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning the picked URI makes the host start the crop, which is read next.
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(s).getNextStartedActivity();

		crop(s, crop);
		assertNotNull(Contact.getContactForID(ContactEditTest.db(), carol._id).Photo);
		s.findViewById(R.id.btnEdit).performClick();
		// Edit opens the editor for the same contact id.
		assertEquals(carol._id, shadowOf(s).getNextStartedActivity().getLongExtra("windroid.extra.ITEM_ID", -1));
		// The cropped photo reaches the server copy of carol as well as the local row.
		assertNotNull(ContactEditTest.fromServer("carol@example.org").Photo);
	}

	@Test
	public void aCameraPhotoWithoutAThumbnailIsTakenFromItsCaptureUri() throws Exception
	{
		ShowContact s = open(ShowContact.class, new Intent("windroid.SHOW_CONTACT").putExtra("windroid.extra.ITEM_ID", (long) carol._id));
		s.findViewById(R.id.imgPhoto).performClick();
		ContactListTest.click(DialogInterface.BUTTON_NEUTRAL);
		Intent capture = shadowOf(s).getNextStartedActivity();
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// The camera result has no thumbnail, so the PNG is served from the EXTRA_OUTPUT URI named
		// in the capture Intent and the result Intent itself is empty.
		shadowOf(s.getContentResolver()).registerInputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
			new ByteArrayInputStream(png.toByteArray()));
		shadowOf(s).receiveResult(capture, Activity.RESULT_OK, new Intent());
		crop(s, shadowOf(s).getNextStartedActivity());
		assertNotNull(Contact.getContactForID(ContactEditTest.db(), carol._id).Photo);
	}
}
