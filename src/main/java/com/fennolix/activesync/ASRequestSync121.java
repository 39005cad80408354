/*
 * Writes a Sync request for a list of folders. Each folder becomes a Collection with its class,
 * sync key and id. Only folders past their first sync (key not "0") also get options, a window
 * size, and either a fetch or their queued local changes as Commands. Per-folder options come from
 * writeSyncOptions and the 14.0 hooks, and mail extras from writeEmailOptions. Bodies of changed
 * items go out as plain text airsyncbase:Body through writeBaseBody, which restores the caller's
 * code page.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 12.1 Sync: bodies are asked for and sent as airsyncbase:Body (BodyPreference with a truncation
 * size in bytes instead of the 2.5 truncation codes); MIME only for S/MIME mail.
 */
public class ASRequestSync121 extends ASRequestSync
{
	public ASRequestSync121(String BaseURL, ArrayList<Folder> FolderList, BaseServiceProvider bsp, ArrayList<DBBase> changeQueue,
			String User, String Domain, boolean bTextMode)
	{
		super(BaseURL, FolderList, bsp, changeQueue, User, Domain, bTextMode);
	}

	@Override
	protected void writeRequest(WBXMLSerializer ser) throws IllegalArgumentException, IllegalStateException, IOException
	{
		ser.startDocument(null, false);
		ser.setCodePage((byte) 0);
		ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
		ser.startTag(CodePages.AirSync.Collections.ordinal(), true);
		for (Folder fldr : mFolderList)
		{
			// A previous folder's commands or options may have left another page active, so page 0
			// is restored before each Collection.
			ser.setCodePageIfChanged((byte) 0);
			ser.startTag(CodePages.AirSync.Collection.ordinal(), true);
			// Notes folders are sent without a Class element.
			if (!fldr.isNotesFolder())
			{
				ser.startTag(CodePages.AirSync.Class.ordinal(), true);
				ser.text(fldr.getASFolderTypeString());
				ser.endTag();
			}
			ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
			// A folder with no key yet is sent with "0". That also skips the block below, so its
			// Collection carries only Class, SyncKey and CollectionId.
			ser.text(fldr.ASSyncKey != null ? fldr.ASSyncKey : "0");
			ser.endTag();
			ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
			ser.text(fldr.ASFolderID);
			ser.endTag();
			if (fldr.ASSyncKey != null && !fldr.ASSyncKey.equals("0"))
			{
				// DeletesAsMoves is left out for the default deleted items folder only.
				if (!fldr.isDefaultDeletedItems())
					ser.startTag(CodePages.AirSync.DeletesAsMoves.ordinal(), false);
				ser.startTag(CodePages.AirSync.GetChanges.ordinal(), false);
				ser.startTag(CodePages.AirSync.WindowSize.ordinal(), true);
				// Mail is fetched five items per round, every other class twenty.
				ser.text(fldr.getASFolderTypeString().equalsIgnoreCase("Email") ? "5" : "20");
				ser.endTag();
				writeSyncOptions(ser, fldr);
				writeNoteSyncOptionsIf140(ser, fldr);
				writeOutboxSyncOptionsIf140(ser, fldr);
				// The option writers may leave the page on 17 or 24, so page 0 is restored before
				// Commands or the fetch.
				ser.setCodePageIfChanged((byte) 0);
				// A folder with no queued changes only fetches. Otherwise adds, deletes and
				// updates go out in that order inside one Commands element.
				if (!folderHasChanges(fldr, mChangeQueue))
					writeFetchRequest(ser);
				else
				{
					ser.startTag(CodePages.AirSync.Commands.ordinal(), true);
					insertAdds(ser, fldr);
					insertDeletes(ser, fldr);
					insertUpdates(ser, fldr);
					// The insert methods may leave another page active, and Commands is an AirSync
					// tag, so page 0 is set before closing it.
					ser.setCodePageIfChanged((byte) 0);
					ser.endTag();
				}
			}
			ser.endTag();
		}
		ser.endTag();
		ser.endTag();
		ser.endDocument();
	}

	private void writeSyncOptions(WBXMLSerializer ser, Folder fldr) throws IOException
	{
		String type = fldr.getASFolderTypeString();
		boolean bEmail = type.equalsIgnoreCase("Email");
		// Only Email, Calendar, Contacts and Tasks folders get this Options block. Any other type
		// returns before anything is written.
		if (!bEmail && !type.equalsIgnoreCase("Calendar") && !type.equalsIgnoreCase("Contacts") && !type.equalsIgnoreCase("Tasks"))
			return;
		ser.startTag(CodePages.AirSync.Options.ordinal(), true);
		if (bEmail || type.equalsIgnoreCase("Calendar"))
		{
			ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
			// Calendars use CalendarHistorySetting and mail uses EmailHistorySetting, but the
			// default drafts folder always gets 0. Contacts and tasks get no FilterType.
			ser.text(!bEmail ? "" + CalendarHistorySetting : fldr.isDefaultDrafts() ? "0" : "" + EmailHistorySetting);
			ser.endTag();
		}
		if (bEmail)
		{
			// 1: MIME for S/MIME mail only, which then comes as body type 4
			ser.startTag(CodePages.AirSync.MIMESupport.ordinal(), true);
			ser.text("1");
			ser.endTag();
		}
		ser.setCodePage((byte) 17);
		// Example: a mail folder outside text mode asks for type 2 with the truncation size code,
		// and mail in text mode asks for type 1. Calendars, contacts and tasks ask for type 1 with
		// no truncation size.
		writeBodyPreference(ser, bEmail && !bForceTextMode ? "2" : "1", bEmail ? "" + getTrucationSizeCode() : null);
		if (bEmail)
		{
			// A second preference asks for type 4 with no truncation size, for S/MIME mail sent as
			// MIME.
			writeBodyPreference(ser, "4", null);
			writeEmailOptions(ser);
		}
		// writeEmailOptions may leave page 24 active, so page 0 is set before closing Options.
		ser.setCodePage((byte) 0);
		ser.endTag();
	}

	protected static void writeBodyPreference(WBXMLSerializer ser, String type, String truncationSize) throws IOException
	{
		ser.startTag(CodePages.AirSyncBase.BodyPreference.ordinal(), true);
		ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
		ser.text(type);
		ser.endTag();
		// A null size leaves TruncationSize out, so the preference asks only for the body type.
		if (truncationSize != null)
		{
			ser.startTag(CodePages.AirSyncBase.TruncationSize.ordinal(), true);
			ser.text(truncationSize);
			ser.endTag();
		}
		ser.endTag();
	}

	/** Further mail options of later versions (written on page 17). */
	protected void writeEmailOptions(WBXMLSerializer ser) throws IOException
	{
	}

	/** Writes an airsyncbase:Body of plain text, then goes back to the page given. */
	protected static void writeBaseBody(WBXMLSerializer ser, String body, byte page) throws IOException
	{
		// The body is always written as type 1. The page argument must be the page of the tags
		// that follow, such as 9 for tasks, 4 for calendar, 1 for contacts or 23 for notes.
		ser.setCodePage((byte) 17);
		ser.startTag(CodePages.AirSyncBase.Body.ordinal(), true);
		ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
		ser.text("1");
		ser.endTag();
		ser.startTag(CodePages.AirSyncBase.Data.ordinal(), true);
		ser.text(StoopidHelpers.StringOrEmpty(body));
		ser.endTag();
		ser.endTag();
		ser.setCodePage(page);
	}

	@Override
	protected void addBody(Task evt, Task org, WBXMLSerializer ser) throws IOException
	{
		// Nothing is written when there is no item, or when a non-null body equals the original's.
		// A null body is not compared and is passed on to writeBaseBody.
		if (evt == null || (evt.Body != null && org != null && evt.Body.equals(org.Body)))
			return;
		writeBaseBody(ser, evt.Body, (byte) 9);
	}

	@Override
	protected void addBody(Event evt, Event org, WBXMLSerializer ser) throws IOException
	{
		if (evt == null || (evt.Body != null && org != null && evt.Body.equals(org.Body)))
			return;
		// Line ends become CRLF. For example "a\r\nb\rc\nd" becomes "a\nb\rc\nd", then "a\nbc\nd",
		// then "a\r\nbc\r\nd", so a lone CR is dropped rather than turned into a line end.
		String body = evt.Body == null ? "" : evt.Body.replace("\r\n", "\n").replace("\r", "").replace("\n", "\r\n");
		writeBaseBody(ser, body, (byte) 4);
	}

	@Override
	protected void writeContactNote(Contact cnt, Contact org, WBXMLSerializer ser)
	{
		try
		{
			// The note is written whether or not it differs from org, and page 1 is restored
			// afterwards. An IOException here is caught and goes no further.
			writeBaseBody(ser, cnt.Note, (byte) 1);
		}
		catch (IOException e)
		{
		}
	}
}
