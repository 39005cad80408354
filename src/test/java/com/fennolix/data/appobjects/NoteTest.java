/*
 * Saves two notes through a helper that sets each title with extractTitle, then checks the stored
 * title and update time and the navigation between the two notes. getNextNote and getPrevNote
 * return null past either end, and clone keeps the NoteID.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoteTest
{
	private static Note note(SQLiteDatabase db, String id, String body, long updated)
	{
		Note n = new Note();
		n.NoteID = id;
		n.Body = body;
		// The title comes from the body's first non-blank line, trimmed: "\n  Shopping list
		// \nmilk" gives "Shopping list".
		n.Title = n.extractTitle();
		n.Direction = 1;
		n.LastUpdate = new Date(updated);
		assertTrue(n.save(db, ""));
		return n;
	}

	@Test
	public void titleFromFirstLineLoadsBackWithNeighboursInListOrder()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		Note a = note(db, "n1", "\n  Shopping list \nmilk", 5000);
		Note b = note(db, "n2", "Zebra", 9000);
		Note back = Note.getNoteForNoteID(db, "n1");
		assertEquals("Shopping list", back.Title);
		assertEquals(a.LastUpdate, back.LastUpdate);
		assertEquals("n2", Note.getNoteForID(db, a._id).getNextNote(db).NoteID);
		// The last note has no next one and the first has no previous one, and both cases return
		// null rather than throwing.
		assertNull(Note.getNoteForID(db, b._id).getNextNote(db));
		assertEquals("n1", b.getPrevNote(db).NoteID);
		assertNull(a.getPrevNote(db));
		assertEquals("n1", ((Note) a.clone()).NoteID);
	}
}
