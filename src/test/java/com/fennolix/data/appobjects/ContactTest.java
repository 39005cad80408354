/*
 * Saves contacts and reads them back by email, phone and id, including dates, photo bytes,
 * categories and the full-text index used by BlobDBHelper.searchFor. It also checks that
 * cleanQueue drops unsent contacts, and that category names with surrounding blanks share one
 * category row.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest
{
	@Test
	public void savesLoadsBackByIdMailAndPhoneAndQueueCleanupDropsUnsent()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		Contact c = new Contact();
		c.ContactID = "c1";
		c.FullName = "Ann Lee";
		// The stored address is mixed case. The lookup below, with blanks and lower case, still
		// finds it.
		c.Email2 = "Ann@Example.org";
		c.WPhone = "555 0100";
		c.Birthday = new Date(1000);
		c.Photo = new byte[] {1, 2};
		c.Status = Contact.CONTACT_STATUS_RECEIVED;
		c.addCategory("Friends");
		assertTrue(c.save(db, ""));

		Contact l = Contact.getContactForEmail(db, " ann@example.org ");
		assertEquals("Ann Lee", l.FullName);
		assertEquals(c.Birthday, l.Birthday);
		// A date that was never set reads back as null.
		assertNull(l.WeddingAnniversary);
		assertArrayEquals(new byte[] {1, 2}, l.Photo);
		assertEquals(c.CatIDs, l.CatIDs);
		// Exactly one category link row is stored for c1.
		assertEquals(1, new Category().getRowCount(db, "ObjectID='c1' AND ObjectType='2'"));
		assertEquals("Ann Lee", Contact.getContactForPhone(db, "555 0100").FullName);
		assertEquals("Ann Lee", Contact.getContactForID(db, l._id).FullName);
		assertNull(Contact.getContactForEmail(db, "bob@example.org"));
		// Saving also indexes the name, so a lower-case part of it finds the contact.
		assertEquals("c1", BlobDBHelper.searchFor("lee", 3, 10).get(0).ObjectID);

		Contact q = new Contact();
		q.ContactID = "c2";
		q.FullName = "Queued Person";
		// A contact with status 2 is one cleanQueue removes, together with its search entry.
		q.Status = 2;
		q.save(db, "");
		Contact.cleanQueue(db);
		assertNull(Contact.getContactForID(db, "c2"));
		assertNotNull(Contact.getContactForID(db, "c1"));
		assertTrue(BlobDBHelper.searchFor("queued", 3, 10, false).isEmpty());
	}

	@Test
	public void aCategoryNameWithBlanksIsFoundAgainRatherThanAddedTwice()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		Contact a = new Contact();
		a.addCategory(" Work "); // as a synced category may come
		Contact b = new Contact();
		b.addCategory(" Work ");
		// The second " Work " reuses the first row, and both contacts get the same ",id," list.
		assertEquals(1, new CategoryInfo().getRowCount(db, "trim(CatName)='Work'"));
		assertEquals("," + CategoryManager.getCategory("Work")._id + ",", a.CatIDs);
		assertEquals(a.CatIDs, b.CatIDs);
	}
}
