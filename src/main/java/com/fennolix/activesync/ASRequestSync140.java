/*
 * Adds to the 12.1 Sync request the parts of the 14.0 version: a plain text body preference for
 * notes folders, a second Options block for SMS items in the default outbox, and note changes
 * written as Add, Change or Delete commands. processNoteChange also settles the queued note row: a
 * new note is kept with its state reset, and every other note is removed.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Note;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 14.0 Sync: adds notes folders and the SMS items of the outbox.
 */
public class ASRequestSync140 extends ASRequestSync121
{
	public ASRequestSync140(String BaseURL, ArrayList<Folder> FolderList, BaseServiceProvider bsp, ArrayList<DBBase> changeQueue,
			String User, String Domain, boolean bTextMode)
	{
		super(BaseURL, FolderList, bsp, changeQueue, User, Domain, bTextMode);
	}

	@Override
	protected void writeNoteSyncOptionsIf140(WBXMLSerializer ser, Folder fldr) throws IOException
	{
		// Called for each folder with a sync key. Only notes folders get an Options with a type 1
		// BodyPreference.
		if (!fldr.isNotesFolder())
			return;
		ser.startTag(CodePages.AirSync.Options.ordinal(), true);
		ser.setCodePage((byte) 17);
		writeBodyPreference(ser, "1", null);
		ser.setCodePage((byte) 0);
		ser.endTag();
	}

	@Override
	protected void writeOutboxSyncOptionsIf140(WBXMLSerializer ser, Folder fldr) throws IOException
	{
		if (!fldr.isDefaultOutbox())
			return;
		// The outbox thus gets a second Options block with Class SMS, FilterType 0 and plain text
		// bodies, beside its mail options.
		ser.startTag(CodePages.AirSync.Options.ordinal(), true);
		ser.startTag(CodePages.AirSync.Class.ordinal(), true);
		ser.text("SMS");
		ser.endTag();
		ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
		ser.text("0");
		ser.endTag();
		ser.setCodePage((byte) 17);
		writeBodyPreference(ser, "1", null);
		ser.setCodePage((byte) 0);
		ser.endTag();
	}

	/** Operation 3 deletes; a note without a server id is added, else changed (like tasks). */
	@Override
	protected void processNoteChange(WBXMLSerializer ser, Note nt)
	{
		SQLiteDatabase db = mServiceProvider.getDatabase();
		try
		{
			// A previous note's ApplicationData leaves the Notes page 23 active, so page 0 is
			// restored first.
			ser.setCodePageIfChanged((byte) 0);
			// A note the server has not yet given an id counts as new.
			boolean bAdd = nt.OriginalNoteID == null;
			if (nt.Operation == 3)
			{
				// Deleting a note that never reached the server writes nothing, but its row is
				// still removed below.
				if (!bAdd)
				{
					ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
					ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
					ser.text(nt.OriginalNoteID);
					ser.endTag();
					ser.endTag();
				}
			}
			else
			{
				// New notes are keyed by the local NoteID as ClientId, known ones by
				// OriginalNoteID as ServerId.
				ser.startTag(bAdd ? CodePages.AirSync.Add.ordinal() : CodePages.AirSync.Change.ordinal(), true);
				ser.startTag(bAdd ? CodePages.AirSync.ClientId.ordinal() : CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(bAdd ? nt.NoteID : nt.OriginalNoteID);
				ser.endTag();
				ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
				ser.setCodePage((byte) 23);
				// When the title is null or empty, a title taken from the note's text is sent as
				// the subject instead.
				writeTextTag(StoopidHelpers.isNullOrEmpty(nt.Title) ? nt.extractTitle() : nt.Title, null, CodePages.Notes.Subject.ordinal(), ser);
				// The body goes out as plain text on page 17, and writeBaseBody returns to page 23
				// for the tags after it.
				writeBaseBody(ser, nt.Body, (byte) 23);
				if (mServiceProvider.supportsCategories())
					writeCategories(nt.CatIDs, CodePages.Notes.Categories.ordinal(), CodePages.Notes.Category.ordinal(), ser);
				writeTextTag("IPM.StickyNote", null, CodePages.Notes.MessageClass.ordinal(), ser);
				ser.endTag();
				ser.endTag();
			}
			if (db != null)
			{
				// Example: a new note (no OriginalNoteID, Operation not 3) is saved with Direction
				// 1, Status 1 and RetryCount 0, while a change or any delete removes its row by
				// _id. With no database nothing is saved or removed.
				if (bAdd && nt.Operation != 3)
				{
					// kept until the server answers with the note's server id
					nt.Direction = 1;
					nt.Status = 1;
					nt.RetryCount = 0;
					nt.save(db, "");
				}
				else
					nt.deleteWhere(db, "_id=" + nt._id, "");
			}
		}
		catch (IOException e)
		{
			CallLogger.Log("Exception writing note change", e);
		}
	}
}
