/*
 * Tests the contact list screen (ViewContacts), reached from the home screen's contacts button,
 * together with the device phone book. Phone is an in-memory ContentProvider that maps a content
 * URI's first path segment to a table. It serves the contacts authority here, and the call log and
 * media stores in other tests. setUp registers it, makes the account, resets the runtime settings
 * the list keeps, and opens the list. Shared helpers idle the main looper, wait for the sync
 * thread, read the laid-out rows as text, and press dialog buttons; ContactEditTest and
 * ContactShowTest reuse them. Each test then drives buttons, menus, dialogs or touch events and
 * checks the rows, started intents or phone-book tables.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.contacthelpers.ContactsSyncAdapterService;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contact list (ViewContacts) from the home screen against the ActiveSync stand-in, with the phone book. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest
{
	/** In-memory phone book (com.android.contacts) and call log: one table per first path segment. */
	public static class Phone extends ContentProvider
	{
		/**
		 * Created in onCreate and read directly by tests to inspect or change what the app wrote.
		 */
		SQLiteDatabase db;

		public boolean onCreate()
		{
			// Passing null to SQLiteDatabase.create gives a database held only in memory, so each
			// provider instance starts empty.
			db = SQLiteDatabase.create(null);
			String d = "";
			// Builds ",data1,...,data15", the column list appended to the data table.
			for (int i = 1; i <= 15; i++)
				d += ",data" + i;
			db.execSQL("create table raw_contacts(_id integer primary key,account_name,account_type,sync1,dirty default 0,version default 1,deleted)");
			db.execSQL("create table data(_id integer primary key,raw_contact_id,mimetype" + d + ")");
			db.execSQL("create table groups(_id integer primary key,account_name,account_type,title,group_visible)");
			db.execSQL("create table settings(account_name,account_type,ungrouped_visible)");
			// The contacts view maps each structured-name data row to _id (its raw contact) and
			// display_name (its data1), which is what the add-to-phone test counts.
			db.execSQL("create view contacts as select raw_contact_id _id,data1 display_name from data where mimetype='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");
			db.execSQL("create table calls(_id integer primary key,number,name,date,type)");
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o)
		{
			// The first path segment names the table, so "…/raw_contacts" reads raw_contacts;
			// group-by and having are not supported.
			return db.query(u.getPathSegments().get(0), p, s, a, null, null, o);
		}

		public Uri insert(Uri u, ContentValues v)
		{
			// Returns the URI with the new row id appended; SQLiteDatabase.insert gives -1 on
			// failure, which is then appended as it stands.
			return ContentUris.withAppendedId(u, db.insert(u.getPathSegments().get(0), null, v));
		}

		public int update(Uri u, ContentValues v, String s, String[] a)
		{
			return db.update(u.getPathSegments().get(0), v, s, a);
		}

		public int delete(Uri u, String s, String[] a)
		{
			return db.delete(u.getPathSegments().get(0), s, a);
		}

		public String getType(Uri u)
		{
			return null;
		}
	}

	Phone book;
	ViewContacts list;
	ListView rows;

	@Before
	public void setUp() throws Exception
	{
		book = Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		TestAccount.create("alice");
		// The same settings object survives between tests, so sort mode and category filter are
		// reset here, not assumed.
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance); // kept across tests
		rts.ContactsSortMode = 0;
		rts.ContactsFilterCategories = null;
		NitroidMain main = Robolectric.buildActivity(NitroidMain.class).setup().get();
		// The list is opened from the intent the home screen's button started, so that path is
		// covered by every test.
		main.findViewById(R.id.BtnContacts).performClick();
		list = Robolectric.buildActivity(ViewContacts.class, shadowOf(main).getNextStartedActivity()).setup().get();
		rows = (ListView) list.findViewById(R.id.lstContacts);
		idle();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitSync() throws Exception
	{
		// Sleeps and idles at least once before the first check, then repeats while
		// StartupReceiver reports a running thread; the final idle runs anything the thread posted
		// as it ended.
		do
		{
			Thread.sleep(50);
			idle();
		} while (StartupReceiver.isThreadRunning());
		idle();
	}

	String names()
	{
		// A fixed 480×800 layout makes the ListView create the visible rows, which the loop reads.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 800);
		String s = "";
		for (int i = 0; i < rows.getChildCount(); i++)
		{
			TextView h = (TextView) rows.getChildAt(i).findViewById(R.id.txtBlockHeader);
			// Each row adds its header in brackets when that header is visible, then its full name
			// and ";", e.g. "[C]Clark, Carol;"; a row without a header view adds only ";".
			s += (h != null && h.getVisibility() == View.VISIBLE ? "[" + h.getText() + "]" : "")
				+ (h != null ? ((TextView) rows.getChildAt(i).findViewById(R.id.fullName)).getText() : "") + ";";
		}
		return s;
	}

	Intent next()
	{
		return shadowOf(list).getNextStartedActivity();
	}

	static void click(int button)
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static long idOf(String email)
	{
		// Throws NullPointerException when no local contact has this address.
		return Contact.getContactForEmail(BaseServiceProvider.getAppDatabase(), email)._id;
	}

	@Test
	public void listShowsSectionsSearchesAndZooms()
	{
		assertEquals("[B]Brown, Bob;[C]Clark, Carol;", names());
		assertEquals(list.getString(R.string.all_contacts), list.getTitle().toString());

		list.findViewById(R.id.BtnSearch).performClick();
		assertEquals(View.VISIBLE, list.findViewById(R.id.searchBar).getVisibility());
		((EditText) list.findViewById(R.id.txtContactSearch)).setText("caro");
		assertEquals(1, rows.getAdapter().getCount());
		// Called for its layout, so child 0 exists for performItemClick.
		names();
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Intent show = next();
		assertEquals("windroid.SHOW_CONTACT", show.getAction());
		assertEquals(idOf("carol@example.org"), show.getLongExtra("windroid.extra.ITEM_ID", -1));
		list.findViewById(R.id.btnClearSearch).performClick();
		assertEquals(2, rows.getAdapter().getCount());

		// The zoom factor is static and outlives tests, so it is reset to 1 before the pinch.
		ViewContacts.mCurrentZoomFactor = 1f;
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		pp[1].id = 1;
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pc[1].x = 300;
		// An ACTION_MOVE with two pointers 300 px apart is the pinch; the expected step takes the
		// factor from 1 to 1.1.
		rows.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEquals(1.1f, ViewContacts.mCurrentZoomFactor, 0.001f);
		names();
		float size = ((TextView) rows.getChildAt(0).findViewById(R.id.fullName)).getTextSize();
		// Rows are laid out again first; name text must then be 16 sp scaled by 1.1, e.g. 16 × 1.1
		// × 1.5 = 26.4 px at a scaled density of 1.5.
		assertEquals(16 * 1.1f * list.getResources().getDisplayMetrics().scaledDensity, size, 0.1f);
	}

	/** Child i of the view a code-built dialog set as its content. */
	static View child(Dialog d, int i)
	{
		View v = ((android.view.ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		// A negative index returns the content view itself rather than one of its children.
		return i < 0 ? v : ((android.view.ViewGroup) v).getChildAt(i);
	}

	@Test
	public void filterAndSortChangeTheList()
	{
		Contact carol = Contact.getContactForID(BaseServiceProvider.getAppDatabase(), idOf("carol@example.org"));
		// Category ids are kept wrapped in commas, e.g. ",3,", so the filter can match a whole id.
		carol.CatIDs = "," + CategoryManager.addCategory("Clients") + ",";
		carol.save(BaseServiceProvider.getAppDatabase(), "");

		list.findViewById(R.id.BtnFilter).performClick();
		Dialog f = ShadowDialog.getLatestDialog();
		((ListView) child(f, 0)).setItemChecked(0, true);
		// Checks the first category in the dialog, then clicks child 1 to apply it; only the
		// categorised contact stays listed.
		child(f, 1).performClick();
		idle();
		assertEquals("[C]Clark, Carol;", names());
		assertEquals(list.getString(R.string.category), list.getTitle().toString());
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(list);
		// Cleared in the shared settings object so the sort below lists both contacts again.
		rts.ContactsFilterCategories = null;

		list.findViewById(R.id.BtnSort).performClick();
		ListView modes = (ListView) child(ShadowDialog.getLatestDialog(), -1);
		modes.performItemClick(null, 2, 2);
		idle();
		assertEquals(2, rts.ContactsSortMode);
		// Headers are stripped with the \[.\] pattern, since only the order matters; sort mode 2
		// must list the two contacts in reverse.
		assertEquals("Clark, Carol;Brown, Bob;", names().replaceAll("\\[.\\]", ""));
	}

	@Test
	public void galSearchOpensTheAddressBookContact() throws Exception
	{
		list.findViewById(R.id.BtnGAL).performClick();
		Dialog gal = ShadowDialog.getLatestDialog();
		LinearLayout row = (LinearLayout) child(gal, 0);
		((EditText) row.getChildAt(0)).setText("bob");
		row.getChildAt(1).performClick();
		ListView found = (ListView) child(gal, 1);
		// The result list gets its adapter only when the directory search finishes, so this waits
		// up to 100 × 50 ms.
		for (int i = 0; i < 100 && found.getAdapter() == null; i++)
		{
			Thread.sleep(50);
			idle();
		}
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		idle();
		Intent show = next();
		assertEquals("windroid.SHOW_CONTACT", show.getAction());
		// A directory result has no local row, so the contact travels as a serialized object
		// rather than an ITEM_ID.
		Contact bob = (Contact) show.getSerializableExtra("windroid.extra.CONTACT_OBJECT");
		assertEquals("bob@example.com", bob.Email1);
	}

	@Test
	public void newContactAndCallLogImportOpenTheEditor()
	{
		list.findViewById(R.id.BtnNewContact).performClick();
		Intent edit = next();
		assertEquals("windroid.EDIT_CONTACT", edit.getAction());
		assertFalse(edit.hasExtra("windroid.extra.ITEM_ID"));

		// A second Phone instance under the "call_log" authority; CallLog.Calls.CONTENT_URI's
		// first segment "calls" selects the calls table.
		Phone log = Robolectric.setupContentProvider(Phone.class, "call_log");
		ContentValues cv = new ContentValues();
		cv.put("number", "+1 555 0199");
		cv.put("name", "Dan Dale");
		cv.put("date", System.currentTimeMillis());
		cv.put("type", 1);
		log.insert(android.provider.CallLog.Calls.CONTENT_URI, cv);
		shadowOf(list).clickMenuItem(R.id.mnuCallLog);
		ListView calls = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstCallLog);
		assertEquals(1, calls.getAdapter().getCount());
		calls.performItemClick(null, 0, 0);
		idle();
		edit = next();
		assertEquals("windroid.EDIT_CONTACT", edit.getAction());
		// Choosing a call-log entry opens the editor prefilled with that call's number and name.
		assertEquals("+1 555 0199", edit.getStringExtra("windroid.extra.CONTACT_PHONE"));
		assertEquals("Dan Dale", edit.getStringExtra("windroid.extra.CONTACT_NAME"));
	}

	@Test
	public void refreshRefetchesAndCopyAllFillsThePhoneBookWhichTheSyncAdapterCleans() throws Exception
	{
		BaseServiceProvider.getAppDatabase().delete("ND_Contact", "_id=?", new String[] { "" + idOf("bob@example.com") });
		// The contact was deleted behind the list's back, so the view is refreshed by hand before
		// checking that it disappeared.
		list.doRefreshView();
		assertEquals("[C]Clark, Carol;", names());
		shadowOf(list).clickMenuItem(R.id.mnuContactsRefresh);
		click(DialogInterface.BUTTON_POSITIVE);
		waitSync();
		assertEquals("[B]Brown, Bob;[C]Clark, Carol;", names());

		shadowOf(list).clickMenuItem(R.id.mnuContactsCopyAll);
		click(DialogInterface.BUTTON_POSITIVE);
		// Polls up to 100 × 50 ms while the copy is running or fewer than two raw contacts exist.
		for (int i = 0; i < 100 && (ViewContacts.copyInProgress || count("raw_contacts") < 2); i++)
			Thread.sleep(50);
		assertEquals(2, count("raw_contacts"));
		Cursor c = book.db.rawQuery("select data1 from data where mimetype=? order by data1", new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE });
		c.moveToFirst();
		assertEquals("bob@example.com", c.getString(0));
		// A PhoneBookID above zero shows the local row was linked to the phone-book row made for
		// it.
		assertTrue(Contact.getContactForID(BaseServiceProvider.getAppDatabase(), idOf("bob@example.com")).PhoneBookID > 0);

		// Every raw contact is marked dirty so the upload sync has work to clear.
		book.db.execSQL("update raw_contacts set dirty=1");
		ISyncAdapter sa = ISyncAdapter.Stub.asInterface(Robolectric.buildService(ContactsSyncAdapterService.class).create().get().onBind(null));
		Bundle up = new Bundle();
		up.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, true);
		// The adapter is bound and called directly; the calling uid is set to the system's so the
		// binder call counts as coming from the system.
		ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
		sa.startSync(null, ContactsContract.AUTHORITY, new Account("Nitroid", Constants.ND_ANDROID_ACCOUNT_TYPE), up);
		for (int i = 0; i < 100 && count("raw_contacts where dirty=1") > 0; i++)
			Thread.sleep(50);
		assertEquals(0, count("raw_contacts where dirty=1"));
	}

	int count(String from)
	{
		// The argument may carry a where clause, e.g. "raw_contacts where dirty=1".
		return (int) android.database.DatabaseUtils.longForQuery(book.db, "select count(*) from " + from, null);
	}

	void menu(int item, long id)
	{
		// Position 0 with the contact's id stands in for the row that was long-pressed.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(new View(list), 0, id);
		// The item id is a string resource id, and getMenuInfo is overridden so
		// onContextItemSelected can find the contact id.
		list.onContextItemSelected(new RoboMenuItem(item)
		{
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return info;
			}
		});
	}

	@Test
	public void longPressMenuActsOnTheContact() throws Exception
	{
		long carol = idOf("carol@example.org");
		RoboMenu m = new RoboMenu(list);
		list.onContextMenuRequested(m, 1, carol);
		// The long-press menu for a contact must hold 11 entries.
		assertEquals(11, m.size());

		menu(R.string.cmenu_contact_open, carol);
		assertEquals(carol, next().getLongExtra("windroid.extra.ITEM_ID", -1));
		menu(R.string.cmenu_contact_edit, carol);
		Intent i = next();
		assertEquals("windroid.EDIT_CONTACT", i.getAction());
		assertEquals(carol, i.getLongExtra("windroid.extra.ITEM_ID", -1));
		menu(R.string.cmenu_contact_call, carol);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		i = next();
		assertEquals(Intent.ACTION_CALL, i.getAction());
		// The number is URI-encoded in the intent: "+1 555 0100" becomes "%2B1%20555%200100".
		assertEquals("tel:%2B1%20555%200100", i.getDataString());
		menu(R.string.cmenu_contact_text, carol);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("smsto:%2B1%20555%200100", next().getDataString());
		menu(R.string.cmenu_contact_email, carol);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		i = next();
		assertEquals("windroid.SEND_MAIL", i.getAction());
		assertEquals("carol@example.org", i.getCharSequenceExtra("windroid.extra.TO_ADDRESS").toString());
		menu(R.string.create_meeting, carol);
		assertEquals("Clark, Carol<carol@example.org>", next().getStringExtra("windroid.extra.ATTENDEES"));
		menu(R.string.cmenu_contact_findemails, carol);
		i = next();
		// Search mode 1 is expected for finding mails, and mode 2 below for finding events.
		assertEquals(1, i.getIntExtra("windroid.extra.SEARCH_MODE", 0));
		assertEquals("carol@example.org", i.getStringExtra("windroid.extra.SEARCH_TERM"));
		menu(R.string.cmenu_contact_findevents, carol);
		assertEquals(2, next().getIntExtra("windroid.extra.SEARCH_MODE", 0));

		menu(R.string.cmenu_contact_add2phone, carol);
		// Adding to the phone book must create exactly one phone-book contact with this display
		// name.
		assertEquals(1, count("contacts where display_name='Clark, Carol'"));

		menu(R.string.cmenu_contact_delete, carol);
		click(DialogInterface.BUTTON_POSITIVE);
		waitSync();
		assertEquals("[B]Brown, Bob;", names());
		// fromServer returns null, proving the delete also reached the server.
		assertEquals(null, ContactEditTest.fromServer("carol@example.org"));
	}

	@Test
	public void flingStepsTheLetterFilterToTheNextLetter()
	{
		list.setFilter(1); // contacts starting with A: none
		list.doRefreshView();
		assertEquals("", names());
		long t0 = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 40, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_MOVE, 200, 302, 0));
		// Three events sweep from x=40 to x=400 in 40 ms with y almost fixed; that horizontal
		// fling moves the letter filter from A to B.
		list.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 40, MotionEvent.ACTION_UP, 400, 304, 0));
		idle();
		assertEquals(list.getString(R.string.contacts_starting_with_) + " B", list.getTitle().toString());
		assertEquals("[B]Brown, Bob;", names());
		assertEquals("B", ShadowToast.getTextOfLatestToast());
	}
}
