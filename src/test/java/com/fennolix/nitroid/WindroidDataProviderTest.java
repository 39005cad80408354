/*
 * Saves a folder, three mail messages, a contact, a task, an event and a note directly into the
 * app database. It then queries each content URI through the application's ContentResolver and
 * checks row counts and a few values. The mail query puts DISTINCT and aggregate expressions in
 * the projection and a LIMIT in the sort argument, and the assertions show these reach the
 * provider's SQL. The last query reads the folder view and its unread count.
 */
package com.fennolix.nitroid;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.Task;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each path of WindroidDataProvider and FolderViewProvider returns the rows saved through the app objects. */
@RunWith(RobolectricTestRunner.class)
public class WindroidDataProviderTest
{
	private static int count(ContentResolver cr, Uri uri, String[] proj, String where, String[] args, String sort)
	{
		// The cursor is closed before returning; only its row count is kept.
		Cursor c = cr.query(uri, proj, where, args, sort);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void everyPathReturnsSavedRows()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		ContentResolver cr = MainApp.Instance.getContentResolver();
		Folder f = new Folder();
		f.FolderID = "1";
		f.ParentFolderID = "0";
		f.Name = "Inbox";
		f.ASFolderType = "2";
		f.FolderType = "IPF.Note";
		f.IsEnabled = true;
		f.save(db, "");
		// Two messages share conversation x and one has y; only the y message is marked seen.
		String[] convs = {"x", "x", "y"};
		for (int i = 0; i < convs.length; i++)
		{
			MailMessage m = new MailMessage();
			m.MessageID = "m" + i;
			m.FolderID = "1";
			m.ConversationID = convs[i];
			m.Direction = 1;
			m.IsSeen = i == 2;
			m.Subject = convs[i];
			m.save(db, "");
		}
		Cursor c = cr.query(EmailColumns.CONTENT_URI, new String[] {"_id", "DISTINCT ConversationID", "SUM(IsSeen)", "count(*)"},
				"Direction=? and ConversationID NOT NULL", new String[] {"1"}, "ConversationID LIMIT 10");
		// Grouping by conversation gives two rows. x sorts first, with 0 seen out of 2 messages.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("x", c.getString(1));
		assertEquals(0, c.getInt(2));
		assertEquals(2, c.getInt(3));
		c.close();

		Contact ct = new Contact();
		ct.ContactID = "c1";
		ct.FullName = "Ann Lee";
		ct.Status = 1;
		ct.save(db, "");
		assertEquals(1, count(cr, ContactColumns.CONTENT_URI, new String[] {"_id", "FullName"}, null, null, "FullName ASC"));
		Task t = new Task();
		t.TaskID = "t1";
		t.Subject = "t";
		t.save(db, "");
		assertEquals(1, count(cr, TaskColumns.CONTENT_URI, null, null, null, null));
		Event e = new Event();
		e.EventID = "e1";
		e.Subject = "e";
		e.save(db, "");
		assertEquals(1, count(cr, EventColumns.CONTENT_URI, null, null, null, null));
		// The per-item URI formatted with the event's _id returns that one event.
		assertEquals(1, count(cr, Uri.parse(String.format(EventColumns.CONTACT_URI_FORMAT, e._id)), null, null, null, null));
		Note n = new Note();
		n.NoteID = "n1";
		n.Body = n.Title = "Shopping";
		n.Direction = 1;
		n.save(db, "");
		assertEquals(1, count(cr, NoteColumns.CONTENT_URI, new String[] {"_id", "Title"}, "(Direction=? OR Operation=?)",
				new String[] {"1", "1"}, "Title"));
		// Formatting with an id one past the saved note's finds no row.
		assertEquals(0, count(cr, Uri.parse(String.format(NoteColumns.CONTACT_URI_FORMAT, n._id + 1)), null, null, null, null));

		c = cr.query(Uri.parse("content://" + Constants.FLD_EMAIL_AUTHORITY + "/"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Inbox", c.getString(c.getColumnIndex("Name")));
		// Two of the three messages are unseen, so the Inbox row reports 2 unread.
		assertEquals(2, c.getInt(c.getColumnIndex("UnreadCount")));
		c.close();
	}
}
