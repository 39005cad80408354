/*
 * Builds the WBXML body of an ActiveSync Sync request for a list of folders and turns queued local
 * changes into Add, Change and Delete commands. getRequestBody runs writeRequest, which writes one
 * Collection per folder with its sync key and options. For folders that hold queued items,
 * insertUpdates walks the shared change queue and hands each mail, event, contact, task or note to
 * its process method. Each process method writes its command and then saves or deletes the item's
 * local database row, so building the body also consumes the queue. Several hooks write nothing
 * here, and static history settings shared by every request choose the filter codes.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.Task;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.ExchangeDateFormats;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.TimeZoneInfo;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ASRequestSync extends ActiveSyncRequestBaseGZIP {

	/**
	 * Filter code sent as FilterType for email folders other than the default drafts folder;
	 * static, so one value is shared by every request, and setEmailHistorySetting stores it.
	 */
	public static int EmailHistorySetting = 1;
	/**
	 * Day count that goes with EmailHistorySetting; setEmailHistorySetting stores and returns it,
	 * for example 3 for a two-day request.
	 */
	public static int EmailHistorySettingDays = 3;
	/**
	 * Filter code sent as FilterType for calendar folders; setCalendarHistorySetting maps its
	 * input before storing it here.
	 */
	public static int CalendarHistorySetting = 4;

	/**
	 * Folders to sync; writeRequest writes one Collection for each, in list order.
	 */
	protected ArrayList<Folder> mFolderList = null;
	BaseServiceProvider mServiceProvider = null;
	/**
	 * Queued local items to send; may be null, in which case folderHasChanges is false for every
	 * folder and no commands are written.
	 */
	ArrayList<DBBase> mChangeQueue = null;
	/**
	 * Mail messages produced while writing calendar changes, gathered here so the caller can pick
	 * them up after the body is built.
	 */
	public ArrayList<DBBase> newChanges = new ArrayList<DBBase>();
	/**
	 * When true, email folders get the plain-text options even if the provider supports MIME.
	 */
	protected boolean bForceTextMode = false;

	// ================================================================================
	public ASRequestSync(String BaseURL, ArrayList<Folder> FolderList,
			BaseServiceProvider bsp, ArrayList<DBBase> changeQueue,
			String User, String Domain,boolean bTextMode) {
		super((byte) 0, BaseURL, User, Domain);
		mFolderList = FolderList;
		mServiceProvider = bsp;
		// The queue is held by reference, so the items in it are the same objects whose database
		// rows the process methods later save or delete.
		mChangeQueue = changeQueue;
		bForceTextMode = bTextMode;
	}

	// ================================================================================
	@Override
	public byte[] getRequestBody() {
		byte[] res = null;

		// The serializer writes into this in-memory buffer, whose bytes become the request body.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer ser = new WBXMLSerializer();

		// Any failure while writing is logged and the method returns null, so a caller must check
		// for a null body.
		try {
			// Serialize it to get a byte array
			ser.setOutput(bos, "UTF-8");

			writeRequest(ser);

			// finish, serialize and hand back the XML
			bos.flush();
			// The bytes are taken only after flush, so nothing still buffered is left out.
			res = bos.toByteArray();
			bos.close();
		} catch (Exception e) {
			CallLogger.Log("Exception forming ping request", e);
		}

		return res;
	}

	// ================================================================================
	protected void writeRequest(WBXMLSerializer ser)
			throws IllegalArgumentException, IllegalStateException, IOException {
		// The document starts on code page 0, where the AirSync tags used below are encoded.
		ser.startDocument(null, false);
		ser.setCodePage((byte) 0);

		// Sync wraps Collections, which wraps one Collection per folder.
		ser.startTag(CodePages.AirSync.Sync.ordinal(), true);
		ser.startTag(CodePages.AirSync.Collections.ordinal(), true);

		Folder fldr = null;
		for (int i = 0; i < mFolderList.size(); i++) {
			fldr = mFolderList.get(i);
			// The previous folder's commands can leave the serializer on another code page, so
			// page 0 is restored before each Collection.
			ser.setCodePageIfChanged((byte) 0);
			ser.startTag(CodePages.AirSync.Collection.ordinal(), true);
			// Notes folders send no Class tag; every other folder sends the type string from
			// getASFolderTypeString.
			if (!fldr.isNotesFolder()) {
				ser.startTag(CodePages.AirSync.Class.ordinal(), true);
				ser.text(fldr.getASFolderTypeString());
				ser.endTag();
			}
			ser.startTag(CodePages.AirSync.SyncKey.ordinal(), true);
			// A folder with no stored key sends "0", and for such a folder nothing follows its
			// CollectionId, so the request only asks the server for a first key.
			ser.text(fldr.ASSyncKey != null ? fldr.ASSyncKey : "0");
			ser.endTag();
			ser.startTag(CodePages.AirSync.CollectionId.ordinal(), true);
			ser.text(fldr.ASFolderID);
			ser.endTag();

			// Only a folder with a real key gets GetChanges, a window size, options and possibly
			// commands.
			if (fldr.ASSyncKey != null && !fldr.ASSyncKey.equals("0")) {
				// DeletesAsMoves is written as an empty tag (startTag with false and no endTag)
				// and is left out for the default deleted-items folder.
				if (!fldr.isDefaultDeletedItems()) {
					ser.startTag(CodePages.AirSync.DeletesAsMoves.ordinal(),
							false);
				}
				ser.startTag(CodePages.AirSync.GetChanges.ordinal(), false);
				ser.startTag(CodePages.AirSync.WindowSize.ordinal(), true);

				// WindowSize caps how many items the server returns for this collection: 5 for
				// email folders, 20 for every other type.
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Email"))
					ser.text("5");
				else
					ser.text("20");

				ser.endTag();

				// Task folders send a fixed Truncation of 8 inside Options.
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Tasks")) {
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);
					ser.startTag(CodePages.AirSync.Truncation.ordinal(), true);
					ser.text("8");
					ser.endTag();
					ser.endTag();
				}

				// Calendar folders send CalendarHistorySetting as their FilterType, e.g. 4 unless
				// setCalendarHistorySetting changed it.
				if (fldr.getASFolderTypeString().equalsIgnoreCase("Calendar")) {
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);
					ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
					ser.text("" + CalendarHistorySetting);
					ser.endTag();
					ser.endTag();
				}

				if (fldr.getASFolderTypeString().equalsIgnoreCase("Email")) {
					ser.startTag(CodePages.AirSync.Options.ordinal(), true);
					ser.startTag(CodePages.AirSync.FilterType.ordinal(), true);
					// The default drafts folder always sends filter "0"; other email folders send
					// EmailHistorySetting, e.g. 3 after setEmailHistorySetting(5).
					ser.text(fldr.isDefaultDrafts() ? "0" : ("" + EmailHistorySetting));
					ser.endTag();

					// The MIME path sends MIMESupport 2 with one truncation tag; the text path
					// sends MIMESupport 0 plus all three truncation tags, and each tag carries the
					// same code from getTrucationSizeCode.
					if (mServiceProvider.activeSyncMIME()&&!bForceTextMode) {
						ser.startTag(CodePages.AirSync.MIMESupport.ordinal(), true);
						ser.text("2");
						ser.endTag();
						
						ser.startTag(CodePages.AirSync.MIMETruncation.ordinal(), true);
						ser.text("" + getTrucationSizeCode());
						ser.endTag();
					}
					else
					{
						ser.startTag(CodePages.AirSync.MIMESupport.ordinal(), true);
						ser.text("0");
						ser.endTag();
						
						ser.startTag(CodePages.AirSync.MIMETruncation.ordinal(), true);
						ser.text("" + getTrucationSizeCode());
						ser.endTag();
						
						ser.startTag(CodePages.AirSync.Truncation.ordinal(), true);
						ser.text("" + getTrucationSizeCode());
						ser.endTag();
						
						ser.startTag(CodePages.AirSync.RTFTruncation.ordinal(), true);
						ser.text("" + getTrucationSizeCode());
						ser.endTag();
					}

					// Closes the email Options tag.
					ser.endTag();
				}

				// A folder with no queued item goes to the writeFetchRequest hook; otherwise
				// Commands holds adds, deletes and updates in that order, and since insertAdds and
				// insertDeletes write nothing here, the commands come from insertUpdates.
				if (fldr.ASSyncKey.equals("0")
						|| !folderHasChanges(fldr, mChangeQueue)) {
					writeFetchRequest(ser);
				} else {
					ser.startTag(CodePages.AirSync.Commands.ordinal(), true);
					insertAdds(ser, fldr);
					insertDeletes(ser, fldr);
					insertUpdates(ser, fldr);
					ser.endTag();
				}
			}

			// Closes this folder's Collection.
			ser.endTag();
		}
		// Closes Collections, then Sync.
		ser.endTag();
		ser.endTag();
		ser.endDocument();
	}

	// ================================================================================
	protected int getTrucationSizeCode() {
		// One provider code is used for every truncation tag in the email options.
		return mServiceProvider.getTrucationSizeCode();
	}

	// ================================================================================
	protected void writeFetchRequest(WBXMLSerializer ser) throws IOException {
		// Hook called for a folder with a key and no queued changes; writes nothing in this class.
		return;
	}

	// ================================================================================
	protected void insertDeletes(WBXMLSerializer ser, Folder fldr) {
		// Hook called inside Commands after insertAdds and before insertUpdates; writes nothing in
		// this class.
		return;
	}

	// ================================================================================
	protected void insertUpdates(WBXMLSerializer ser, Folder fldr) {

		// The whole queue is scanned once per folder, so each item is tested against every folder
		// and written only under the folder it matches.
		if (mChangeQueue != null) {
			for (int i = 0; i < mChangeQueue.size(); i++) {
				// Mail matches only by exact FolderID and only for the five listed send actions;
				// meeting responses make folderHasChanges true for calendars but are not written
				// here.
				if (mChangeQueue.get(i) instanceof MailMessage) {
					MailMessage msg = (MailMessage) mChangeQueue.get(i);
					if (msg.FolderID != null
							&& msg.FolderID.equals(fldr.FolderID)) {
						// Only these send actions are pushed as sync commands
						if (msg.SendAction == MailMessage.MSG_SEND_ACTION_DELETE
								|| msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_READ
								|| msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_UNREAD
								|| msg.SendAction == MailMessage.MSG_SEND_ACTION_SET_FLAG
								|| msg.SendAction == MailMessage.MSG_SEND_ACTION_SAVE) {
							processMailChange(ser, msg);
						}

					}

				}

				else if (mChangeQueue.get(i) instanceof Event) {
					// Events, contacts, tasks and notes must match both the folder type string and
					// isItemInFolder before anything is written.
					Event evt = (Event) mChangeQueue.get(i);
					if (fldr.getASFolderTypeString().equals("Calendar")
							&& isItemInFolder(evt.FolderID, fldr)) {
						processCalendarChange(ser, evt);
						RefreshManager
								.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
					}
				}

				else if (mChangeQueue.get(i) instanceof Contact) {
					Contact cnt = (Contact) mChangeQueue.get(i);
					Contact orgcnt = null;
					// The original contact is read from the app database and is what gets pushed
					// to the phone when found, while the queued contact is what gets serialized.
					if (!StoopidHelpers.isNullOrEmpty(cnt.OriginalContactID))
						orgcnt = Contact.getContactForID(BaseServiceProvider.getAppDatabase(), cnt.OriginalContactID);
					if (fldr.getASFolderTypeString().equals("Contacts")
							&& isItemInFolder(cnt.FolderID, fldr)) {
						// Operation 4 is a photo change, 3 a delete
						if (cnt.Operation == 4) {
							// The phone copy is updated while the request body is being built,
							// before any server response arrives.
							mServiceProvider.syncContactPhotoToPhone(orgcnt != null ? orgcnt : cnt);
						}
						else if (cnt.Operation != 3) {
							mServiceProvider.syncContactToPhone(orgcnt != null ? orgcnt : cnt);
						}
						else {
							mServiceProvider.deletePhoneContact(orgcnt != null ? orgcnt : cnt);
						}
						// The same queued contact is then written as a server command whatever the
						// phone call did.
						processContactChange(ser, cnt);
						// One refresh is requested for each item written, so five contacts ask for
						// five refreshes.
						RefreshManager
								.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
					}
				}

				else if (mChangeQueue.get(i) instanceof Task) {
					Task tsk = (Task) mChangeQueue.get(i);
					if (fldr.getASFolderTypeString().equals("Tasks")
							&& isItemInFolder(tsk.FolderID, fldr)) {
						processTaskChange(ser, tsk);
						RefreshManager
								.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
					}
				}

				else if (mChangeQueue.get(i) instanceof Note) {
					Note nt = (Note) mChangeQueue.get(i);
					if (fldr.getASFolderTypeString().equals("Notes")
							&& isItemInFolder(nt.FolderID, fldr)) {
						// processNoteChange writes nothing in this class, so note changes only
						// trigger a refresh here.
						processNoteChange(ser, nt);
						RefreshManager
								.RequestViewRefresh(RefreshableView.VIEW_TYPE.Notes);
					}
				}

			}
		}

		return;
	}
	
	// ================================================================================
	protected void processNoteChange(WBXMLSerializer ser, Note nt) {
		
		// Hook for note commands; writes nothing in this class.
		return;
		
	}


	// ================================================================================
	private void processTaskChange(WBXMLSerializer ser, Task tsk) {

		// With no database the command is still written, but the row is neither saved nor deleted.
		SQLiteDatabase db = mServiceProvider.getDatabase();

		try {
			// Operation 3 is a delete
			if (tsk.Operation == 3) {
				// Restores page 0, since a previous item may have left the serializer on the Tasks
				// page.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(tsk.OriginalTaskID);
				ser.endTag();
				ser.endTag();

				if (db != null) {
					String error = "";
					// The task's row is removed as soon as its Delete command is written.
					tsk.deleteWhere(db, "_id=" + tsk._id, error);
				}

				return;
			}

			// Add or change?
			if (tsk.Operation != 3) {
				// A task with no server ID is sent as an Add, with the local TaskID as ClientId.
				if (tsk.OriginalTaskID == null) {
					ser.setCodePageIfChanged((byte) 0);
					ser.startTag(CodePages.AirSync.Add.ordinal(), true);
					ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
					ser.text(tsk.TaskID);
					ser.endTag();
					ser.startTag(CodePages.AirSync.ApplicationData.ordinal(),
							true);
					// Switches to page 9, where the Tasks tags that follow are encoded; the next
					// item switches back through setCodePageIfChanged.
					ser.setCodePage((byte) 9);

					writeTaskFields(ser, tsk);

					ser.endTag();
					ser.endTag();

					if (db != null) {
						String error = "";
						// The added task's row is kept, with Direction and Status set to 1 and
						// RetryCount reset to 0, while the change branch below deletes its row
						// instead.
						tsk.Direction = 1;
						tsk.Status = 1;
						tsk.RetryCount = 0;
						tsk.save(db, error);
					}
				} else {
					ser.setCodePageIfChanged((byte) 0);
					ser.startTag(CodePages.AirSync.Change.ordinal(), true);
					ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
					ser.text(tsk.OriginalTaskID);
					ser.endTag();
					ser.startTag(CodePages.AirSync.ApplicationData.ordinal(),
							true);
					ser.setCodePage((byte) 9);

					// A null original makes every non-empty field go out, not only the changed
					// ones.
					writeChangedTaskFields(ser, tsk, null);

					ser.endTag();
					ser.endTag();

					if (db != null) {
						String error = "";
						// After a Change the task's row is deleted by _id.
						tsk.deleteWhere(db, "_id=" + tsk._id, error);
					}
				}

			}

		}

		catch (IOException e) {
		}

		return;

	}

	// ================================================================================
	protected void writeChangedTaskFields(WBXMLSerializer ser, Task tsk,
			Task org) throws IOException {
		// The pattern carries no zone, so ".000Z" is appended to each result; the formatter uses
		// the device zone, which is why the UTC fields are first shifted with toGMT and the local
		// fields are not.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// Body goes first; with a null original it is always written, as an empty tag when blank.
		addBody(tsk, null, ser);

		writeTextTag(tsk.Subject, ((org == null) ? null : org.Subject),
				CodePages.Tasks.Subject.ordinal(), ser);

		writeTextTag(tsk.IsComplete ? "1" : "0",
				((org == null) ? null : (org.IsComplete ? "1" : "0")),
				CodePages.Tasks.Complete.ordinal(), ser);

		// The completion date sent is the morning of the current day, not the moment the task was
		// finished.
		if (tsk.IsComplete) {
			java.util.Date now = new java.util.Date();
			String str = formatter.format(new Date(StoopidHelpers
					.toGMT(StoopidHelpers.getMorningTime(now.getTime()))));
			str += ".000Z";
			writeTextTag(str, null, CodePages.Tasks.DateCompleted.ordinal(),
					ser);
		}

		if (mServiceProvider.supportsCategories()) {
			writeCategories(tsk.CatIDs, CodePages.Tasks.Categories.ordinal(),
					CodePages.Tasks.Category.ordinal(), ser);
		}

		// Each date yields a pair of tags, UTC from toGMT of the morning time and local from the
		// morning time alone; a date at or before the epoch (getTime of 0 or less) counts as
		// unset.
		if (tsk.StartDate != null && tsk.StartDate.getTime() > 0) {
			String str = formatter.format(new Date(StoopidHelpers
					.toGMT(StoopidHelpers.getMorningTime(tsk.StartDate
							.getTime()))));
			str += ".000Z";
			writeTextTag(str, null, CodePages.Tasks.UTCStartDate.ordinal(), ser);
			str = formatter.format(new Date(StoopidHelpers
					.getMorningTime(tsk.StartDate.getTime())));
			str += ".000Z";
			writeTextTag(str, null, CodePages.Tasks.StartDate.ordinal(), ser);
		}

		if (tsk.DueDate != null && tsk.DueDate.getTime() > 0) {
			String str = formatter.format(new Date(StoopidHelpers
					.toGMT(StoopidHelpers.getMorningTime(tsk.DueDate.getTime()))));
			str += ".000Z";
			writeTextTag(str, null, CodePages.Tasks.UTCDueDate.ordinal(), ser);
			str = formatter.format(new Date(StoopidHelpers
					.getMorningTime(tsk.DueDate.getTime())));
			str += ".000Z";
			writeTextTag(str, null, CodePages.Tasks.DueDate.ordinal(), ser);
		}

		// A reminder goes out only for an open task with a time set; in every other case
		// ReminderSet is written as "0".
		if (!tsk.IsComplete && tsk.ReminderAt != null
				&& tsk.ReminderAt.getTime() > 0) {
			String str = formatter.format(new Date(StoopidHelpers
					.toGMT(tsk.ReminderAt.getTime())));
			str += ".000Z";
			writeTextTag(str, null, CodePages.Tasks.ReminderTime.ordinal(), ser);
			writeTextTag("1", null, CodePages.Tasks.ReminderSet.ordinal(), ser);
		}

		else
			writeTextTag("0", null, CodePages.Tasks.ReminderSet.ordinal(), ser);

		writeTextTag("" + tsk.Importance,
				(org == null ? null : ("" + org.Importance)),
				CodePages.Tasks.Importance.ordinal(), ser);

		// The Recurrence block is written only when RecurrenceType is 0 or more; each sub-value
		// below 0 and each unset date is left out, and RecurrenceStart and RecurrenceUntil are
		// written as local morning times without toGMT.
		if (tsk.RecurrenceType >= 0) {
			ser.startTag(CodePages.Tasks.Recurrence.ordinal(), true);

			if (tsk.RecurrenceRegenerate >= 0)
				writeTextTag("" + tsk.RecurrenceRegenerate, null,
						CodePages.Tasks.RecurrenceRegenerate.ordinal(), ser);

			if (tsk.RecurrenceType >= 0)
				writeTextTag("" + tsk.RecurrenceType, null,
						CodePages.Tasks.RecurrenceType.ordinal(), ser);

			if (tsk.RecurrenceInterval >= 0)
				writeTextTag("" + tsk.RecurrenceInterval, null,
						CodePages.Tasks.RecurrenceInterval.ordinal(), ser);

			if (tsk.RecurrenceStart != null && tsk.RecurrenceStart.getTime() > 0) {
				String str = formatter.format(new Date(StoopidHelpers
						.getMorningTime(tsk.RecurrenceStart.getTime())));
				str += ".000Z";
				writeTextTag(str, null,
						CodePages.Tasks.RecurrenceStart.ordinal(), ser);
			}

			if (tsk.RecurrenceUntil != null && tsk.RecurrenceUntil.getTime() > 0) {
				String str = formatter.format(new Date(StoopidHelpers
						.getMorningTime(tsk.RecurrenceUntil.getTime())));
				str += ".000Z";
				writeTextTag(str, null,
						CodePages.Tasks.RecurrenceUntil.ordinal(), ser);
			}

			if (tsk.RecurrenceDayOfMonth >= 0)
				writeTextTag("" + tsk.RecurrenceDayOfMonth, null,
						CodePages.Tasks.RecurrenceDayOfMonth.ordinal(), ser);

			if (tsk.RecurrenceOcurrences >= 0)
				writeTextTag("" + tsk.RecurrenceOcurrences, null,
						CodePages.Tasks.RecurrenceOccurrences.ordinal(), ser);

			if (tsk.RecurrenceDayOfWeek >= 0)
				writeTextTag("" + tsk.RecurrenceDayOfWeek, null,
						CodePages.Tasks.RecurrenceDayOfWeek.ordinal(), ser);

			if (tsk.RecurrenceWeekOfMonth >= 0)
				writeTextTag("" + tsk.RecurrenceWeekOfMonth, null,
						CodePages.Tasks.RecurrenceWeekOfMonth.ordinal(), ser);

			if (tsk.RecurrenceMonthOfYear >= 0)
				writeTextTag("" + tsk.RecurrenceMonthOfYear, null,
						CodePages.Tasks.RecurrenceMonthOfYear.ordinal(), ser);

			if (tsk.RecurrenceDeadOccur >= 0)
				writeTextTag("" + tsk.RecurrenceDeadOccur, null,
						CodePages.Tasks.RecurrenceDeadOccur.ordinal(), ser);

			ser.endTag();
		}

		// Sensitivity is an int, so its text is never empty and it is always written when there is
		// no original.
		writeTextTag("" + tsk.Sensitivity, (org != null ? ("" + org.Sensitivity)
				: null), CodePages.Tasks.Sensitivity.ordinal(), ser);

		return;
	}

	// ================================================================================
	private void writeTaskFields(WBXMLSerializer ser, Task tsk)
			throws IOException {
		// Adds and changes produce the same task fields, since both pass a null original.
		writeChangedTaskFields(ser, tsk, null);
	}

	// ================================================================================
	private void processCalendarChange(WBXMLSerializer ser, Event evt) {

		// With no database the command is still written, but no local rows change.
		SQLiteDatabase db = mServiceProvider.getDatabase();

		try {
			String originalEventID = null;

			// Operation 3 is a delete, 1 an add, 2 a change
			if (evt.Operation == 3) {

				// Restores page 0 before the Delete, since a previous item may have switched
				// pages.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(evt.OriginalEventID);
				ser.endTag();
				ser.endTag();

				if (db != null) {
					String error = "";
					evt.deleteWhere(db, "_id=" + evt._id, error);
					// The delete removes the row by _id, any row whose EventID equals the server
					// ID, and every occurrence row whose RecurrenceParent is that ID, so a
					// recurring series leaves no local rows behind.
					evt.deleteWhere(db,
							"EventID='" + escapeSql(evt.OriginalEventID) + "'", error);
					evt.deleteWhere(db, "RecurrenceParent='"
							+ escapeSql(evt.OriginalEventID) + "'", error);
				}

			}

			else {
				// A new event is sent as an Add, with the local EventID as ClientId.
				if (evt.Operation == 1) {
					ser.setCodePageIfChanged((byte) 0);
					ser.startTag(CodePages.AirSync.Add.ordinal(), true);
					ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
					ser.text(evt.EventID);
					ser.endTag();
					ser.startTag(CodePages.AirSync.ApplicationData.ordinal(),
							true);
					ser.setCodePage((byte) 4);

					// For a new event the UID tag takes the local EventID.
					evt.EventChangeKey = evt.EventID;
					writeEventFields(ser, evt, null);

					ser.endTag();
					ser.endTag();
				}

				if (evt.Operation == 2) {
					Event ParentEvent = null;
					// An occurrence with a RecurrenceParent is sent as a change to its parent
					// series, and a recurring event with no parent is its own parent; e.g. an
					// edited occurrence with RecurrenceParent "P" loads event P and targets P's
					// server ID.
					if (!StoopidHelpers.isNullOrEmpty(evt.RecurrenceParent))
						ParentEvent = Event.getEventForID(db,
								evt.RecurrenceParent);
					if (evt.IsRecurrence && evt.RecurrenceParent == null)
						ParentEvent = evt;

					ser.setCodePageIfChanged((byte) 0);
					ser.startTag(CodePages.AirSync.Change.ordinal(), true);
					ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
					// ServerId is the parent's server ID, else the parent's local ID when it has
					// none, else the event's own server ID.
					if (ParentEvent != null
							&& !StoopidHelpers.isNullOrEmpty(ParentEvent.OriginalEventID))
						ser.text(ParentEvent.OriginalEventID);
					else if (ParentEvent != null)
						ser.text(ParentEvent.EventID);
					else
						ser.text(evt.OriginalEventID);
					ser.endTag();
					ser.startTag(CodePages.AirSync.ApplicationData.ordinal(),
							true);
					ser.setCodePage((byte) 4);

					// A change reuses the stored change key as its UID.
					evt.EventChangeKey = evt.OriginalEventChangeKey;
					// With a parent the whole series and its exceptions are written; otherwise
					// only this event's fields.
					if (ParentEvent != null)
						writeEventFieldsWithExceptions(ser, evt, ParentEvent,
								null, db);
					else
						writeEventFields(ser, evt, null);

					// The local ID is kept so occurrence rows can be repointed below, and the
					// event now carries its server ID, which the save stores.
					originalEventID = evt.EventID;
					evt.EventID = evt.OriginalEventID;

					ser.endTag();
					ser.endTag();

					// The change also enqueues a message through ASResponseSync.enqueueRequest,
					// and a non-null result is handed to the caller through newChanges.
					MailMessage msg = ASResponseSync.enqueueRequest(evt, false,
							0, null, db);
					if (msg != null)
						newChanges.add(msg);
				}

				// Adds and changes both keep the row, marked with Direction and Status 1 and
				// RetryCount 0.
				if (db != null) {
					String error = "";
					evt.Direction = 1;
					evt.Status = 1;
					evt.RetryCount = 0;
					evt.save(db, error);

					String qry;
					// When the change replaced the local ID with a different server ID, occurrence
					// rows are repointed; e.g. local "L1" becoming server "S9" turns
					// RecurrenceParent 'L1' into 'S9'.
					if (originalEventID != null
							&& !evt.EventID.equals(originalEventID)) {
						qry = String.format("Update %s set %s='%s' where %s='%s'",
										evt.getTableName(),
										"RecurrenceParent",
										escapeSql(evt.EventID),
										"RecurrenceParent",
										escapeSql(originalEventID));
						evt.doQuery(db, qry, error);
					} else if (evt.Operation != 2) {
						// For any operation other than a change, occurrence rows pointing at this
						// event's ID are deleted.
						qry = String.format("%s='%s'",
								"RecurrenceParent", escapeSql(evt.EventID));
						evt.deleteWhere(db, qry, error);
					}
				}
			}

		}

		catch (IOException e) {
		}

		return;

	}

	// ================================================================================
	private void writeEventFieldsWithExceptions(WBXMLSerializer ser, Event evt,
			Event parentEvent, Object object, SQLiteDatabase db)
			throws IOException {
		// The parent's fields go first with a null original, so every parent field is written.
		writeEventFields(ser, parentEvent, null);

		try {
			// The series' occurrence rows are read from the database.
			ArrayList<Event> children = parentEvent
					.getRecurrenceChildrenArray(db);
			ArrayList<Event> exceptions = new ArrayList<Event>();
			if (children != null) {
				for (int i = 0; i < children.size(); i++) {
					Event evtOld;
					Event exception;
					evtOld = children.get(i);

					// The edited occurrence replaces its stored copy so its new values are sent;
					// other children go in only when ParentIDIfException is set, and plain
					// occurrences are skipped.
					if (evtOld.EventID.equals(evt.EventID))
						exception = evt;
					else if (!StoopidHelpers.isNullOrEmpty(evtOld.ParentIDIfException))
						exception = evtOld;
					else
						continue;
					exceptions.add(exception);
				}

				// The Exceptions tag is written only when at least one exception was collected.
				if (exceptions.size() > 0) {
					ser.startTag(CodePages.Calendar.Exceptions.ordinal(), true);

					for (int i = 0; i < exceptions.size(); i++) {
						Event exception = exceptions.get(i);
						writeException(ser, exception, parentEvent);
					}

					ser.endTag();
				}
			}
		} catch (Exception e) {
		}

	}

	private void writeException(WBXMLSerializer ser, Event exception,
			Event parentEvent) throws IOException {
		// Each exception is logged before it is written.
		CallLogger.Log("Writing exception " + exception.Subject + ":"
				+ exception.StartDateTime + ":" + exception.StartDateTime);
		// Status 6 marks a deleted occurrence
		if (exception.Status == 6) {
			CallLogger.Log("Event was deleted");
			// A deleted occurrence sends only IsDeleted 1 and its ExceptionStartTime.
			ser.startTag(CodePages.Calendar.Exception.ordinal(), true);

			writeTextTag("1", null, CodePages.Calendar.Exception_IsDeleted
					.ordinal(), ser);
			writeDateTag(exception.ExceptionStartTime, null,
					CodePages.Calendar.Exception_StartTime.ordinal(), ser);

			ser.endTag();
		} else {
			// A kept exception with no ExceptionStartTime, null or at or before the epoch, is left
			// out entirely and logged.
			if (exception.ExceptionStartTime == null
					|| exception.ExceptionStartTime.getTime() < 1) {
				CallLogger.Log("Skipping exception " + exception.Subject + ":"
						+ exception.StartDateTime + ": (exception start is not set)");
				return;
			}

			ser.startTag(CodePages.Calendar.Exception.ordinal(), true);

			writeTextTag("0", null, CodePages.Calendar.Exception_IsDeleted
					.ordinal(), ser);
			writeDateTag(exception.StartDateTime, null,
					CodePages.Calendar.StartTime.ordinal(), ser);
			writeDateTag(exception.EndDateTime, null,
					CodePages.Calendar.EndTime.ordinal(), ser);

			// Subject and Location are sent only when they differ from the parent's, AllDayEvent
			// always, and Sensitivity and BusyStatus only when they differ.
			if (!StoopidHelpers.compareStrings(exception.Subject,
					parentEvent.Subject))
				writeTextTag(exception.Subject, null,
						CodePages.Calendar.Subject.ordinal(), ser);

			if (!StoopidHelpers.compareStrings(exception.Location,
					parentEvent.Location))
				writeTextTag(exception.Location, null,
						CodePages.Calendar.Location.ordinal(), ser);

			writeTextTag(exception.IsAllDay ? "1" : "0", null,
					CodePages.Calendar.AllDayEvent.ordinal(), ser);

			if (exception.Privacy != parentEvent.Privacy)
				writeTextTag("" + exception.Privacy, null,
						CodePages.Calendar.Sensitivity.ordinal(), ser);

			if (exception.FBStatus != parentEvent.FBStatus)
				writeTextTag("" + exception.FBStatus, null,
						CodePages.Calendar.BusyStatus.ordinal(), ser);

			// ExceptionStartTime is written last for a kept exception, after all the changed
			// fields.
			writeDateTag(exception.ExceptionStartTime, null,
					CodePages.Calendar.Exception_StartTime.ordinal(), ser);

			ser.endTag();
		}

	}

	// ================================================================================
	private void processContactChange(WBXMLSerializer ser, Contact cnt) {

		// With no database the command is still written, but no contact rows change.
		SQLiteDatabase db = mServiceProvider.getDatabase();

		try {
			// Operation 4 is a photo change, 3 a delete
			if (cnt.Operation == 4) {
				// Restores page 0 before the photo Change, since a previous item may have switched
				// pages.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Change.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(cnt.OriginalContactID);
				ser.endTag();
				ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
				// Switches to page 1, where the Contacts tags that follow are encoded.
				ser.setCodePage((byte) 1);

				writeChangedContactFields(ser, cnt, null);
				// The picture is written after the other fields, on page 1, since
				// writeChangedContactFields switches back to page 1 whenever it used page 12.
				writeContactPhotoField(ser, cnt);

				ser.endTag();
				ser.endTag();

				if (db != null) {
					String error = "";
					// Rows are deleted by ContactID, so every row carrying that ContactID goes,
					// not only this one.
					cnt.deleteWhere(db, "ContactID='" + escapeSql(cnt.ContactID) + "'", error);
				}

			} else if (cnt.Operation != 3) {
				// A contact with no server ID is sent as an Add, with the local ContactID as
				// ClientId.
				if (cnt.OriginalContactID == null) {

					ser.setCodePageIfChanged((byte) 0);
					ser.startTag(CodePages.AirSync.Add.ordinal(), true);
					ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
					ser.text(cnt.ContactID);
					ser.endTag();
					ser.startTag(CodePages.AirSync.ApplicationData.ordinal(),
							true);
					ser.setCodePage((byte) 1);

					writeContactFields(ser, cnt);

					ser.endTag();
					ser.endTag();

					if (db != null) {
						String error = "";
						cnt.Direction = 1;
						cnt.Status = 1;
						cnt.RetryCount = 0;
						// The added contact's row is kept, marked with Direction and Status 1 and
						// RetryCount 0.
						cnt.save(db, error);
					}
				} else {

					ser.setCodePageIfChanged((byte) 0);
					ser.startTag(CodePages.AirSync.Change.ordinal(), true);
					ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
					ser.text(cnt.OriginalContactID);
					ser.endTag();
					ser.startTag(CodePages.AirSync.ApplicationData.ordinal(),
							true);
					ser.setCodePage((byte) 1);

					writeChangedContactFields(ser, cnt, null);

					ser.endTag();
					ser.endTag();

					if (db != null) {
						String error = "";
						// After a Change every row with this ContactID is deleted.
						cnt.deleteWhere(db, "ContactID='" + escapeSql(cnt.ContactID) + "'", error);
					}

				}

			} else if (cnt.Operation == 3) {
				// A delete writes the server ID and then removes only the row with this _id.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(cnt.OriginalContactID);
				ser.endTag();
				ser.endTag();

				if (db != null) {
					String error = "";
					cnt.deleteWhere(db, "_id=" + cnt._id, error);
				}
			}

		}

		catch (IOException e) {
		}

		return;

	}

	// ================================================================================
	private void writeContactPhotoField(WBXMLSerializer ser, Contact cnt) {
		try {
			// A null photo writes an empty Picture tag; otherwise the bytes are sent as Base64
			// text.
			if (cnt.Photo == null ) {
				ser.startTag(CodePages.Contacts.Picture.ordinal(), false);
			} else {
				String sPhoto = Base64.encode(cnt.Photo);
				writeTextTag(sPhoto, null, CodePages.Contacts.Picture.ordinal(), ser);
			}
		} catch (Exception e) {
		}
	}

	// ================================================================================
	private void writeChangedContactFields(WBXMLSerializer ser, Contact cnt,
			Contact org) throws IOException {
		// With a null original every non-empty field is written, and with one a field equal to it
		// is skipped; an empty field is never written, so clearing a value locally sends nothing
		// for it.
		writeTextTag(cnt.FirstName, (org == null ? null : org.FirstName),
				CodePages.Contacts.FirstName.ordinal(), ser);
		writeTextTag(cnt.LastName, (org == null ? null : org.LastName),
				CodePages.Contacts.LastName.ordinal(), ser);
		writeTextTag(cnt.MI, (org == null ? null : org.MI),
				CodePages.Contacts.MiddleName.ordinal(), ser);
		writeTextTag(cnt.Organization,
				(org == null ? null : org.Organization),
				CodePages.Contacts.CompanyName.ordinal(), ser);
		writeTextTag(cnt.Title, (org == null ? null : org.Title),
				CodePages.Contacts.JobTitle.ordinal(), ser);
		writeTextTag(cnt.AssistantName,
				(org == null ? null : org.AssistantName),
				CodePages.Contacts.AssistantName.ordinal(), ser);
		writeTextTag(cnt.AssistPhone,
				(org == null ? null : org.AssistPhone),
				CodePages.Contacts.AssistantTelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.Email1, (org == null ? null : org.Email1),
				CodePages.Contacts.Email1Address.ordinal(), ser);
		writeTextTag(cnt.Email2, (org == null ? null : org.Email2),
				CodePages.Contacts.Email2Address.ordinal(), ser);
		writeTextTag(cnt.Email3, (org == null ? null : org.Email3),
				CodePages.Contacts.Email3Address.ordinal(), ser);
		writeTextTag(cnt.FullName, (org == null ? null : org.FullName),
				CodePages.Contacts.FileAs.ordinal(), ser);
		writeTextTag(cnt.HPhone, (org == null ? null : org.HPhone),
				CodePages.Contacts.HomeTelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.HFax, (org == null ? null : org.HFax),
				CodePages.Contacts.HomeFaxNumber.ordinal(), ser);
		writeTextTag(cnt.WPhone, (org == null ? null : org.WPhone),
				CodePages.Contacts.BusinessTelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.WFax, (org == null ? null : org.WFax),
				CodePages.Contacts.BusinessFaxNumber.ordinal(), ser);
		writeTextTag(cnt.MPhone, (org == null ? null : org.MPhone),
				CodePages.Contacts.MobileTelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.WPhone2, (org == null ? null : org.WPhone2),
				CodePages.Contacts.Business2TelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.HPhone2, (org == null ? null : org.HPhone2),
				CodePages.Contacts.Home2TelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.Pager, (org == null ? null : org.Pager),
				CodePages.Contacts.PagerNumber.ordinal(), ser);
		writeTextTag(cnt.RadioPhone, (org == null ? null : org.RadioPhone),
				CodePages.Contacts.RadioTelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.CarPhone, (org == null ? null : org.CarPhone),
				CodePages.Contacts.CarTelephoneNumber.ordinal(), ser);
		writeTextTag(cnt.WebPage, (org == null ? null : org.WebPage),
				CodePages.Contacts.Webpage.ordinal(), ser);
		writeTextTag(cnt.Department, (org == null ? null : org.Department),
				CodePages.Contacts.Department.ordinal(), ser);
		writeTextTag(cnt.OfficeLocation,
				(org == null ? null : org.OfficeLocation), CodePages.Contacts.OfficeLocation.ordinal(), ser);

		// The Contacts2 tags, on page 12, are written only when at least one of them is non-empty,
		// and they ignore the original.
		if (!StoopidHelpers.isNullOrEmpty(cnt.AccountName)
				|| !StoopidHelpers.isNullOrEmpty(cnt.CompanyMainPhone)
				|| !StoopidHelpers.isNullOrEmpty(cnt.CustomerID)
				|| !StoopidHelpers.isNullOrEmpty(cnt.GovtID)
				|| !StoopidHelpers.isNullOrEmpty(cnt.IM1)
				|| !StoopidHelpers.isNullOrEmpty(cnt.IM2)
				|| !StoopidHelpers.isNullOrEmpty(cnt.IM3)
				|| !StoopidHelpers.isNullOrEmpty(cnt.MMS)
				|| !StoopidHelpers.isNullOrEmpty(cnt.NickName)
				|| !StoopidHelpers.isNullOrEmpty(cnt.ManagerName)) {
			ser.setCodePage((byte) 12);

			writeTextTag(cnt.AccountName, null,
					CodePages.Contacts2.AccountName.ordinal(), ser);

			writeTextTag(cnt.CompanyMainPhone, null,
					CodePages.Contacts2.CompanyMainPhone.ordinal(), ser);

			writeTextTag(cnt.CustomerID, null,
					CodePages.Contacts2.CustomerId.ordinal(), ser);

			writeTextTag(cnt.GovtID, null,
					CodePages.Contacts2.GovernmentId.ordinal(), ser);

			writeTextTag(cnt.IM1, null,
					CodePages.Contacts2.IMAddress.ordinal(), ser);

			writeTextTag(cnt.IM2, null,
					CodePages.Contacts2.IMAddress2.ordinal(), ser);

			writeTextTag(cnt.IM3, null,
					CodePages.Contacts2.IMAddress3.ordinal(), ser);

			writeTextTag(cnt.MMS, null,
					CodePages.Contacts2.MMS.ordinal(), ser);

			writeTextTag(cnt.NickName, null,
					CodePages.Contacts2.NickName.ordinal(), ser);

			writeTextTag(cnt.ManagerName, null,
					CodePages.Contacts2.ManagerName.ordinal(), ser);

			// Page 1 is restored so the Contacts tags after this block are encoded correctly.
			ser.setCodePage((byte) 1);
		}

		writeTextTag(cnt.SpouseName, (org == null ? null : org.SpouseName),
				CodePages.Contacts.Spouse.ordinal(), ser);
		writeTextTag(cnt.Suffix, (org == null ? null : org.Suffix),
				CodePages.Contacts.Suffix.ordinal(), ser);
		writeTextTag(cnt.Prefix, (org == null ? null : org.Prefix),
				CodePages.Contacts.Title.ordinal(), ser);

		// Birthday and anniversary are sent only when the provider supports birthdays, as the
		// morning time of the date, through ASRequestSetOOF.writeDateTagSymbols.
		if (!StoopidHelpers.isNullOrEmpty(cnt.Birthday) && mServiceProvider.supportsBirthDays())
			ASRequestSetOOF.writeDateTagSymbols(new java.util.Date(StoopidHelpers.getMorningTime(cnt.getBirthday().getTime())),
					null,CodePages.Contacts.Birthday.ordinal(), ser);

		if (!StoopidHelpers.isNullOrEmpty(cnt.WeddingAnniversary) && mServiceProvider.supportsBirthDays())
			ASRequestSetOOF.writeDateTagSymbols(new java.util.Date(StoopidHelpers.getMorningTime(cnt.getAnniversary().getTime())),
					null,CodePages.Contacts.Anniversary.ordinal(), ser);
		
		// Categories are written only when the provider supports them.
		if (mServiceProvider.supportsCategories())
			writeCategories(cnt.CatIDs, CodePages.Contacts.Categories.ordinal(),
					CodePages.Contacts.Category.ordinal(), ser);
		
		// An address is split on newlines into street, city, state, postal code and country; blank
		// or missing lines are skipped and lines after the fifth are ignored, so "12 High
		// St\nTown" writes only street and city.
		if (cnt.WAddress != null && cnt.WAddress.length() > 0
				&& (org == null || org.WAddress == null || !cnt.WAddress.equals(org.WAddress))) {
			String[] splat = cnt.WAddress.split("\n");

			if (splat.length > 0 && splat[0].length() > 0)
				writeTextTag(splat[0], null,
						CodePages.Contacts.BusinessAddressStreet.ordinal(), ser);
			if (splat.length > 1 && splat[1].length() > 0)
				writeTextTag(splat[1], null,
						CodePages.Contacts.BusinessAddressCity.ordinal(), ser);
			if (splat.length > 2 && splat[2].length() > 0)
				writeTextTag(splat[2], null,
						CodePages.Contacts.BusinessAddressState.ordinal(), ser);
			if (splat.length > 3 && splat[3].length() > 0)
				writeTextTag(splat[3], null,
						CodePages.Contacts.BusinessAddressPostalCode.ordinal(),
						ser);
			if (splat.length > 4 && splat[4].length() > 0)
				writeTextTag(splat[4], null,
						CodePages.Contacts.BusinessAddressCountry.ordinal(),
						ser);

		}

		if (cnt.HAddress != null && cnt.HAddress.length() > 0
				&& (org == null || org.HAddress == null || !cnt.HAddress.equals(org.HAddress))) {
			String[] splat = cnt.HAddress.split("\n");

			if (splat.length > 0 && splat[0].length() > 0)
				writeTextTag(splat[0], null,
						CodePages.Contacts.HomeAddressStreet.ordinal(), ser);
			if (splat.length > 1 && splat[1].length() > 0)
				writeTextTag(splat[1], null,
						CodePages.Contacts.HomeAddressCity.ordinal(), ser);
			if (splat.length > 2 && splat[2].length() > 0)
				writeTextTag(splat[2], null,
						CodePages.Contacts.HomeAddressState.ordinal(), ser);
			if (splat.length > 3 && splat[3].length() > 0)
				writeTextTag(splat[3], null,
						CodePages.Contacts.HomeAddressPostalCode.ordinal(), ser);
			if (splat.length > 4 && splat[4].length() > 0)
				writeTextTag(splat[4], null,
						CodePages.Contacts.HomeAddressCountry.ordinal(), ser);

		}

		if (cnt.OAddress != null && cnt.OAddress.length() > 0
				&& (org == null || org.OAddress == null || !cnt.OAddress.equals(org.OAddress))) {
			String[] splat = cnt.OAddress.split("\n");

			if (splat.length > 0 && splat[0].length() > 0)
				writeTextTag(splat[0], null,
						CodePages.Contacts.OtherAddressStreet.ordinal(), ser);
			if (splat.length > 1 && splat[1].length() > 0)
				writeTextTag(splat[1], null,
						CodePages.Contacts.OtherAddressCity.ordinal(), ser);
			if (splat.length > 2 && splat[2].length() > 0)
				writeTextTag(splat[2], null,
						CodePages.Contacts.OtherAddressState.ordinal(), ser);
			if (splat.length > 3 && splat[3].length() > 0)
				writeTextTag(splat[3], null,
						CodePages.Contacts.OtherAddressPostalCode.ordinal(), ser);
			if (splat.length > 4 && splat[4].length() > 0)
				writeTextTag(splat[4], null,
						CodePages.Contacts.OtherAddressCountry.ordinal(), ser);

		}

		// The note is written last, always, since writeContactNote ignores the original.
		writeContactNote(cnt, org, ser);

		return;
	}

	// ================================================================================
	protected void writeCategories(String catIDs, int catParent, int catNode,
			WBXMLSerializer ser) {
		ArrayList<String> cats = new ArrayList<String>();
		try {
			// An empty ID list writes an empty parent tag and nothing else.
			if (StoopidHelpers.isNullOrEmpty(catIDs)) {
				ser.startTag(catParent, false);
				return;
			}

			try {
				// Comma-separated numeric IDs are turned into names through CategoryManager, and
				// blanks are skipped, so "3,,7" yields the names of 3 and 7; an entry that fails
				// to parse or resolve stops the loop, keeping the names found so far.
				String[] strcats = catIDs.split(",");
				if (strcats != null) {
					for (int i = 0; i < strcats.length; i++) {
						if (!StoopidHelpers.isNullOrEmpty(strcats[i])) {
							CategoryInfo ci = CategoryManager.getCategory(Integer.parseInt(strcats[i]));
							cats.add(ci.CatName);
						}
					}
				}
			} catch (Exception e) {
			}

			// When IDs were given but no name resolved, nothing is written at all, not even the
			// empty parent tag.
			if (cats.size() == 0)
				return;

			ser.startTag(catParent, true);

			for (int i = 0; i < cats.size(); i++) {
				ser.startTag(catNode, true);
				ser.text(cats.get(i));
				ser.endTag();
			}

			ser.endTag();
		} catch (Exception e) {
		}

		return;
	}

	// ================================================================================
	protected void writeContactNote(Contact cnt, Contact org,
			WBXMLSerializer ser) {
		try {
			// The Body tag is always written, with empty text when the contact has no note.
			ser.startTag(CodePages.Contacts.Body.ordinal(), true);
			ser.text(StoopidHelpers.isNullOrEmpty(cnt.Note) ? "" : cnt.Note);
			ser.endTag();
		} catch (Exception e) {
		}
	}

	// ================================================================================
	private void writeContactFields(WBXMLSerializer ser, Contact cnt)
			throws IOException {
		// Adds and changes share one field writer, called with a null original.
		writeChangedContactFields(ser, cnt, null);

		return;
	}

	// ================================================================================
	protected void writeTextTag(String str, String org, int code,
			WBXMLSerializer ser) {
		// A null or empty value writes nothing, and so does a value equal to the original; with a
		// null original any non-empty value is written and logged.
		if (str == null || str.length() == 0)
			return;

		if (org == null || !str.equals(org))
			try {
				ser.startTag(code, true);
				ser.text(str);
				ser.endTag();
				CallLogger.Log("Write : " + code + " = " + str);
			} catch (IOException e) {
			}
	}

	// ================================================================================
	protected void insertAdds(WBXMLSerializer ser, Folder fldr) {
		// Hook called first inside Commands; writes nothing in this class.
		return;
	}

	// ================================================================================
	public static boolean folderHasChanges(Folder fldr,
			ArrayList<DBBase> changeQueue) {
		// Returns true at the first match and false otherwise, including for a null queue.
		boolean bRet = false;

		if (changeQueue != null) {
			for (int i = 0; i < changeQueue.size(); i++) {
				if (changeQueue.get(i) instanceof MailMessage) {
					MailMessage msg = (MailMessage) changeQueue.get(i);
					// Mail counts for any folder whose FolderID it carries, whatever the folder
					// type.
					if (msg.FolderID != null
							&& msg.FolderID.equals(fldr.FolderID))
						return true;

					// Meeting request responses affect the calendar folder
					if (msg.SendAction == MailMessage.MSG_SEND_ACTION_ACCEPT
							|| msg.SendAction == MailMessage.MSG_SEND_ACTION_DECLINE
							|| msg.SendAction == MailMessage.MSG_SEND_ACTION_TENTATIVE) {
						// An accept, decline or tentative message marks every Calendar folder as
						// changed, whatever folder the message is in.
						if (fldr.getASFolderTypeString().equals("Calendar"))
							return true;
					}

				} else if (changeQueue.get(i) instanceof Event) {
					Event evt = (Event) changeQueue.get(i);
					// Other item types count only for a folder of the matching type string, and an
					// empty item folder ID matches a top-level folder, whose parent is null or
					// "0".
					if (!fldr.getASFolderTypeString().equals("Calendar"))
						continue;
					if (StoopidHelpers.isNullOrEmpty(evt.FolderID)
							&& (fldr.ParentFolderID == null || fldr.ParentFolderID
									.equals("0")))
						return true;
					if (evt.FolderID != null
							&& evt.FolderID.equals(fldr.FolderID))
						return true;
				} else if (changeQueue.get(i) instanceof Contact) {
					Contact cnt = (Contact) changeQueue.get(i);
					if (!fldr.getASFolderTypeString().equals("Contacts"))
						continue;
					if (StoopidHelpers.isNullOrEmpty(cnt.FolderID)
							&& (fldr.ParentFolderID == null || fldr.ParentFolderID
									.equals("0")))
						return true;
					if (cnt.FolderID != null
							&& cnt.FolderID.equals(fldr.FolderID))
						return true;
				} else if (changeQueue.get(i) instanceof Task) {
					Task tsk = (Task) changeQueue.get(i);
					if (!fldr.getASFolderTypeString().equals("Tasks"))
						continue;
					if (StoopidHelpers.isNullOrEmpty(tsk.FolderID)
							&& (fldr.ParentFolderID == null || fldr.ParentFolderID
									.equals("0")))
						return true;
					if (tsk.FolderID != null
							&& tsk.FolderID.equals(fldr.FolderID))
						return true;
				} else if (changeQueue.get(i) instanceof Note) {
					Note nt = (Note) changeQueue.get(i);
					if (!fldr.getASFolderTypeString().equals("Notes"))
						continue;
					if (StoopidHelpers.isNullOrEmpty(nt.FolderID)
							&& (fldr.ParentFolderID == null || fldr.ParentFolderID
									.equals("0")))
						return true;
					if (nt.FolderID != null
							&& nt.FolderID.equals(fldr.FolderID))
						return true;
				}
			}
		}

		return bRet;
	}

	// ================================================================================
	private void processMailChange(WBXMLSerializer ser, MailMessage msg) {

		// With no database the command is still written and the row is left in place.
		SQLiteDatabase db = mServiceProvider.getDatabase();

		try {

			// 6 = mark as read, 7 = mark as unread
			if (msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_READ
					|| msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_UNREAD) {
				// Restores page 0, since a previous item may have switched pages.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Change.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(msg.OriginalMessageID);
				ser.endTag();
				ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
				// Switches to page 2 for the Email tags; Read is "1" for mark read and "0" for
				// mark unread.
				ser.setCodePage((byte) 2);

				ser.startTag(CodePages.Email.Read.ordinal(), true);
				ser
						.text((msg.SendAction == MailMessage.MSG_SEND_ACTION_MARK_READ) ? "1"
								: "0");
				ser.endTag();

				ser.endTag();
				ser.endTag();
			} else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_SAVE) {
				ser.setCodePageIfChanged((byte) 0);
				// A saved message is uploaded as a new item; its class is "SMS" when bit 0x40 is
				// set in MessageFlags and "Email" otherwise, and its ClientId is the local
				// MessageID.
				ser.startTag(CodePages.AirSync.Add.ordinal(), true);
				ser.startTag(CodePages.AirSync.Class.ordinal(), true);
				ser
						.text(((msg.MessageFlags & 0x40) == 0x40) ? "SMS"
								: "Email");
				
				ser.endTag();
				ser.startTag(CodePages.AirSync.ClientId.ordinal(), true);
				ser.text(msg.MessageID);
				ser.endTag();
				ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
				ser.setCodePage((byte) 2);

				ser.startTag(CodePages.Email.To.ordinal(), true);
				ser.text(msg.StrTo);
				ser.endTag();

				ser.startTag(CodePages.Email.From.ordinal(), true);
				ser.text(msg.StrFrom);
				ser.endTag();

				// Read, Importance, InternetCPID and FlagStatus are fixed values, not taken from
				// the message.
				ser.startTag(CodePages.Email.Read.ordinal(), true);
				ser.text("0");
				ser.endTag();

				ser.startTag(CodePages.Email.Importance.ordinal(), true);
				ser.text("1");
				ser.endTag();

				ser.startTag(CodePages.Email.DateReceived.ordinal(), true);
				DateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				// DateReceived is ReceivedOn shifted by toGMT, formatted and given a ".000Z"
				// suffix.
				String str = formatter.format(new Date(StoopidHelpers
						.toGMT(msg.ReceivedOn.getTime())));
				str += ".000Z";
				ser.text(str);
				ser.endTag();

				ser.startTag(CodePages.Email.InternetCPID.ordinal(), true);
				ser.text("20127");
				ser.endTag();

				ser.startTag(CodePages.Email.Flag.ordinal(), true);
				ser.startTag(CodePages.Email.FlagStatus.ordinal(), true);
				ser.text("0");
				ser.endTag();
				ser.endTag();

				// The body goes on page 17 with Type 1, the full text and Truncated 0;
				// EstimatedDataSize is the body length in characters, e.g. 42 for a 42-character
				// body.
				ser.setCodePage((byte) 17);

				ser.startTag(CodePages.AirSyncBase.Body.ordinal(), true);
				ser.startTag(CodePages.AirSyncBase.Type.ordinal(), true);
				ser.text("1");
				ser.endTag();

				ser.startTag(CodePages.AirSyncBase.EstimatedDataSize.ordinal(),
						true);
				ser.text("" + msg.Body.length());
				ser.endTag();

				ser.startTag(CodePages.AirSyncBase.Truncated.ordinal(), true);
				ser.text("0");
				ser.endTag();

				ser.startTag(CodePages.AirSyncBase.Data.ordinal(), true);
				ser.text(msg.Body);
				ser.endTag();

				// Closes Body, then ApplicationData and Add.
				ser.endTag();

				ser.endTag();
				ser.endTag();
			}

			else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_SET_FLAG&& mServiceProvider.supportsFlags()) {
				// Flag changes are written only when the provider supports flags; otherwise this
				// action writes no command.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Change.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(msg.OriginalMessageID);
				ser.endTag();
				ser.startTag(CodePages.AirSync.ApplicationData.ordinal(), true);
				ser.setCodePage((byte) 2);

				// Categories travel with the flag change when the provider supports them.
				if(mServiceProvider.supportsCategories()) {
					writeCategories(msg.CatIDs, CodePages.Email.Categories
							.ordinal(), CodePages.Email.Category.ordinal(), ser);
				}
				
				ser.startTag(CodePages.Email.Flag.ordinal(), true);
				ser.startTag(CodePages.Email.FlagStatus.ordinal(), true);
				ser.text("" + msg.FlagStatus);
				ser.endTag();

				// Flag status 2 is an active flag, 1 a completed one
				if (msg.FlagStatus == 2) {
					// Other flag statuses send FlagStatus alone, with no dates.
					ser.startTag(CodePages.Email.FlagType.ordinal(), true);
					ser.text("Follow Up");
					ser.endTag();
					writeFlagFieldsForStart(ser, msg);
				}

				if (msg.FlagStatus == 1)
					writeFlagFieldsForCompletion(ser, msg);

				ser.endTag();

				ser.endTag();
				ser.endTag();

			} else if (msg.SendAction == MailMessage.MSG_SEND_ACTION_DELETE) {
				// A delete sends only the message's server ID.
				ser.setCodePageIfChanged((byte) 0);
				ser.startTag(CodePages.AirSync.Delete.ordinal(), true);
				ser.startTag(CodePages.AirSync.ServerId.ordinal(), true);
				ser.text(msg.OriginalMessageID);
				ser.endTag();

				ser.endTag();
			}

			// The queued row is deleted by _id whichever branch ran, including a flag change that
			// wrote nothing because flags are unsupported.
			if (db != null) {
				String error = "";
				msg.deleteWhere(db, "_id=" + msg._id, error);
			}

		}

		catch (IOException e) {
		}

		return;

	}

	// ================================================================================
	private void writeFlagFieldsForCompletion(WBXMLSerializer ser,
			MailMessage msg) throws IOException {
		// The completion time is the morning of today shifted to GMT with ".000Z"; the same text
		// goes out as Email CompleteTime and, after the switch to page 9, as Tasks DateCompleted.
		java.util.Date compDate = new java.util.Date();

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String str = formatter.format(new Date(StoopidHelpers
				.toGMT(StoopidHelpers.getMorningTime(compDate.getTime()))));
		str += ".000Z";

		writeTextTag(str, null, CodePages.Email.CompleteTime.ordinal(), ser);

		ser.setCodePage((byte) 9);
		writeTextTag(str, null, CodePages.Tasks.DateCompleted.ordinal(), ser);

	}

	// ================================================================================
	private void writeFlagFieldsForStart(WBXMLSerializer ser, MailMessage msg)
			throws IOException {
		// Switches to page 9 first, since the start and due dates use Tasks tags inside the Email
		// flag.
		ser.setCodePage((byte) 9);
		java.util.Date stDate = new java.util.Date();
		// Start comes from the current time and due from getTodayDateOnly, both as morning times,
		// so a flag set today is due today; each is written as a UTC (toGMT) and a local pair.
		java.util.Date dueDate = StoopidHelpers.getTodayDateOnly();

		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		String str = formatter.format(new Date(StoopidHelpers
				.toGMT(StoopidHelpers.getMorningTime(stDate.getTime()))));
		str += ".000Z";
		writeTextTag(str, null, CodePages.Tasks.UTCStartDate.ordinal(), ser);

		str = formatter.format(new Date(StoopidHelpers.getMorningTime(stDate
				.getTime())));
		str += ".000Z";
		writeTextTag(str, null, CodePages.Tasks.StartDate.ordinal(), ser);

		str = formatter.format(new Date(StoopidHelpers
				.toGMT(StoopidHelpers.getMorningTime(dueDate.getTime()))));
		str += ".000Z";
		writeTextTag(str, null, CodePages.Tasks.UTCDueDate.ordinal(), ser);

		str = formatter.format(new Date(StoopidHelpers
				.getMorningTime(dueDate.getTime())));
		str += ".000Z";
		writeTextTag(str, null, CodePages.Tasks.DueDate.ordinal(), ser);

	}

	// ================================================================================
	protected void writeEventFields(WBXMLSerializer ser, Event evt, Event org)
			throws IOException {
		// The time zone block and a DTStamp of the current time are written for every event,
		// before its own fields.
		String tz = getTimeZoneBlock();
		writeTextTag(tz, null, CodePages.Calendar.TimeZone.ordinal(), ser);

		writeDateTag(new Date(), null, CodePages.Calendar.DTStamp.ordinal(),
				ser);
		writeDateTag(evt.StartDateTime,
				(org == null ? null : org.StartDateTime),
				CodePages.Calendar.StartTime.ordinal(), ser);

		writeTextTag(evt.Subject, (org == null ? null : org.Subject),
				CodePages.Calendar.Subject.ordinal(), ser);
		// UID comes from EventChangeKey, which processCalendarChange sets before calling here.
		writeTextTag(evt.EventChangeKey, null, CodePages.Calendar.UID.ordinal(),
				ser);
		if (mServiceProvider.supportsCategories())
			writeCategories(evt.CatIDs, CodePages.Calendar.Categories.ordinal(),CodePages.Calendar.Category.ordinal(), ser);
		addBody(evt, org, ser);

		writeTextTag(evt.Location, (org == null ? null : org.Location),
				CodePages.Calendar.Location.ordinal(), ser);

		writeDateTag(evt.EndDateTime, (org == null ? null : org.EndDateTime),
				CodePages.Calendar.EndTime.ordinal(), ser);

		writeTextTag(evt.IsAllDay ? "1" : "0",
				((org == null) ? null : (org.IsAllDay ? "1" : "0")),
				CodePages.Calendar.AllDayEvent.ordinal(), ser);

		// Attendee types: 1 = required, 2 = optional, 3 = resource
		ArrayList<ASAttendee> requireds = makeAttendeeArray(evt.Attendees,
				1);
		ArrayList<ASAttendee> optionals = makeAttendeeArray(evt.Optionals,
				2);
		ArrayList<ASAttendee> resources = makeAttendeeArray(evt.Resources,
				3);

		// Required, optional and resource attendees are merged in that order; makeAttendeeArray
		// returns null for an empty list, hence the null checks.
		ArrayList<ASAttendee> Attendees = new ArrayList<ASAttendee>();

		if (requireds != null && requireds.size() > 0)
			Attendees.addAll(requireds);

		if (optionals != null && optionals.size() > 0)
			Attendees.addAll(optionals);

		if (resources != null && resources.size() > 0)
			Attendees.addAll(resources);

		// MeetingStatus is "1" for the organizer and "3" otherwise when there are attendees, and
		// "0" when there are none.
		if (Attendees.size() > 0)
			writeTextTag(evt.IsOrganizer ? "1" : "3", null,
					CodePages.Calendar.MeetingStatus.ordinal(), ser);
		else
			writeTextTag("0", null, CodePages.Calendar.MeetingStatus.ordinal(),
					ser);

		writeTextTag("" + evt.FBStatus, null,
				CodePages.Calendar.BusyStatus.ordinal(), ser);
		writeTextTag("" + evt.Privacy, null,
				CodePages.Calendar.Sensitivity.ordinal(), ser);

		java.util.Date now = new java.util.Date();
		// Minutes are written only when ReminderStatus is 1 and the reminder is at or before the
		// start and still in the future; e.g. start 10:00, reminder 9:45 gives 900000 ms / 60000 =
		// 15, and integer division makes 90 seconds 1.
		if (evt.ReminderStatus == 1 && evt.ReminderAt != null
				&& evt.ReminderAt.getTime() <= evt.StartDateTime.getTime()
				&& evt.ReminderAt.getTime() > now.getTime())
			writeTextTag("" + (evt.StartDateTime.getTime() - evt.ReminderAt.getTime()) / 60000,
					null,CodePages.Calendar.Reminder_MinsBefore.ordinal(), ser);

		if (Attendees != null && Attendees.size() > 0) {
			ser.startTag(CodePages.Calendar.Attendees.ordinal(), true);

			for (int i = 0; i < Attendees.size(); i++) {
				serializeAttendee(ser, Attendees.get(i));
			}

			ser.endTag();
		}

		// Type and interval are always written; day, week and month values only when positive;
		// Occurrences when positive, otherwise Until only if it is still in the future, so a
		// series with a past end and no count sends neither.
		if (evt.IsRecurrence) {
			ser.startTag(CodePages.Calendar.Recurrence.ordinal(), true);

			writeTextTag("" + evt.RecType, null,
					CodePages.Calendar.Recurrence_Type.ordinal(), ser);

			writeTextTag("" + evt.RecInterval, null,
					CodePages.Calendar.Recurrence_Interval.ordinal(), ser);

			if (evt.RecDayOfMonth > 0)
				writeTextTag("" + evt.RecDayOfMonth, null,
						CodePages.Calendar.Recurrence_DayOfMonth.ordinal(), ser);

			if (evt.RecDayOfWeek > 0)
				writeTextTag("" + evt.RecDayOfWeek, null,
						CodePages.Calendar.Recurrence_DayOfWeek.ordinal(), ser);

			if (evt.RecWeekOfMonth > 0)
				writeTextTag("" + evt.RecWeekOfMonth, null,
						CodePages.Calendar.Recurrence_WeekOfMonth.ordinal(),
						ser);

			if (evt.RecMonthOfYear > 0)
				writeTextTag("" + evt.RecMonthOfYear, null,
						CodePages.Calendar.Recurrence_MonthOfYear.ordinal(),
						ser);

			if (evt.RecOccurrences > 0)
				writeTextTag("" + evt.RecOccurrences, null,
						CodePages.Calendar.Recurrence_Occurrences.ordinal(),
						ser);
			else {
				if (evt.RecUntil != null && evt.RecUntil.getTime() > now.getTime())
					writeDateTag(evt.RecUntil, null,
							CodePages.Calendar.Recurrence_Until.ordinal(), ser);
			}

			ser.endTag();
		}

		return;
	}

	// ================================================================================
	protected void addBody(Task evt, Task org, WBXMLSerializer ser)
	throws IOException {

		// A null task writes nothing, and so does a body equal to the original's; with no original
		// the body is always written.
		if (evt != null) {
			if (evt.Body != null && org != null && org.Body != null && evt.Body.equals(org.Body))
				return;
		} else return;

		try {
			// A blank body writes an empty Body tag with no text.
			if (StoopidHelpers.isNullOrEmpty(evt.Body))
				ser.startTag(CodePages.Tasks.Body.ordinal(), false);
			else {
				ser.startTag(CodePages.Tasks.Body.ordinal(), true);
				ser.text(evt.Body == null ? "" : evt.Body);
				ser.endTag();
			}
		}

		catch (IOException e) {
		}

		return;
	}

	// ================================================================================
	protected void addBody(Event evt, Event org, WBXMLSerializer ser)
	throws IOException {

		if (evt != null) {
			if (evt.Body != null && org != null && org.Body != null && evt.Body.equals(org.Body))
				return;
		} else return;

		try {
			if (StoopidHelpers.isNullOrEmpty(evt.Body))
				ser.startTag(CodePages.Calendar.Body.ordinal(), false);
			else {
				ser.startTag(CodePages.Calendar.Body.ordinal(), true);
				// Line endings become CRLF: "\r\n" turns into "\n", stray "\r" is dropped, then
				// each "\n" turns into "\r\n", so "a\rb\nc" is sent as "ab\r\nc".
				ser.text(evt.Body == null ? ""
						: evt.Body.replace("\r\n", "\n").replace("\r", "")
						.replace("\n", "\r\n"));
				ser.endTag();
			}
		}

		catch (IOException e) {
		}

		return;
	}

	// ================================================================================
	protected void serializeAttendee(WBXMLSerializer ser, ASAttendee attnd)
			throws IOException {
		// The email is written only when non-empty, through writeTextTag, and the name only when
		// set.
		ser.startTag(CodePages.Calendar.Attendee.ordinal(), true);
		writeTextTag(attnd.Email, null, CodePages.Calendar.Attendee_Email
				.ordinal(), ser);
		if (attnd.Name != null && attnd.Name.length() > 0)
			writeTextTag(attnd.Name, null, CodePages.Calendar.Attendee_Name
					.ordinal(), ser);

		ser.endTag();
	}

	// ================================================================================
	public static ArrayList<ASAttendee> makeAttendeeArray(String strTo, int type) {
		// Returns null for an empty string or when parsing yields no address; otherwise one
		// attendee per parsed address, each carrying the given type.
		ArrayList<ASAttendee> atts = null;

		if (strTo == null || strTo.length() == 0)
			return atts;
		ArrayList<Addressee> adds = Addressee.ParseAddresses(strTo);
		if (adds == null || adds.size() < 1)
			return atts;

		atts = new ArrayList<ASAttendee>();

		for (int i = 0; i < adds.size(); i++) {
			Addressee ad = adds.get(i);
			ASAttendee asa = new ASAttendee();
			asa.Name = ad.Name;
			asa.Email = ad.Email;
			asa.Type = type;
			atts.add(asa);
		}

		return atts;
	}

	// ================================================================================
	private String getTimeZoneBlock() {
		// A new TimeZoneInfo is made on each call, and its getBase46String result becomes the
		// TimeZone tag text.
		TimeZoneInfo tzi = new TimeZoneInfo();
		return tzi.getBase46String();
	}

	// ================================================================================
	private void writeDateTag(Date dt, Date org, int code, WBXMLSerializer ser) {
		// Nothing is written for a null date or one equal to the original; otherwise the date is
		// shifted back by the device zone offset at that instant, e.g. in a zone at +2 hours the
		// offset is 7200000 ms and 10:00 local becomes 08:00 before convertToASExchangeDate.
		if (dt == null || (org != null && dt.equals(org)))
			return;

		String txtDate;
		try {
			// Convert to GMT
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			long nOffset = tz.getOffset(dt.getTime());
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			c.add(Calendar.MILLISECOND, -1 * (int) nOffset);

			Date dtgmt = c.getTime();

			txtDate = ExchangeDateFormats.convertToASExchangeDate(dtgmt);

			ser.startTag(code, true);
			ser.text(txtDate);
			ser.endTag();
			CallLogger.Log("Write : " + code + " = " + txtDate
					+ " Original (" + dt.toString() + ") - offset("
					+ nOffset + "ms)");
		} catch (IOException e) {
		}
	}

	// ================================================================================
	private void writeDateOnlyTag(Date dt, Date org, int code,
			WBXMLSerializer ser) {
		// Uses the same zone shift as writeDateTag, but takes only the date part from
		// convertToASExchangeDateZulu and appends "T000000Z", so the time sent is always midnight.
		if (dt == null || (org != null && dt.equals(org)))
			return;

		String txtDate;
		try {
			Calendar cal = Calendar.getInstance();
			TimeZone tz = cal.getTimeZone();
			long nOffset = tz.getOffset(dt.getTime());
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			c.add(Calendar.MILLISECOND, -1 * (int) nOffset);

			Date dtgmt = c.getTime();

			txtDate = ExchangeDateFormats.convertToASExchangeDateZulu(dtgmt,
					false)
					+ "T000000Z";

			ser.startTag(code, true);
			ser.text(txtDate);
			ser.endTag();
			CallLogger.Log("Write : " + code + " = " + txtDate
					+ " Original (" + dt.toString() + ") - offset("
					+ nOffset + "ms)");

		} catch (IOException e) {
		}
	}

	// ================================================================================
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// ================================================================================
	// An item with no folder ID belongs to the top-level folder of its type
	private static boolean isItemInFolder(String itemFolderID, Folder fldr) {
		if (StoopidHelpers.isNullOrEmpty(itemFolderID))
			return fldr.ParentFolderID == null || fldr.ParentFolderID.equals("0");
		return itemFolderID.equals(fldr.FolderID);
	}

	// ================================================================================
	public static void setCalendarHistorySetting(int nCode) {
		// Input 0 is stored as 4 and -1 as 0; any other value is stored as given, e.g. 5 stays 5.
		CalendarHistorySetting = nCode;

		if (CalendarHistorySetting == 0)
			CalendarHistorySetting = 4;
		if (CalendarHistorySetting == -1)
			CalendarHistorySetting = 0;
	}

	// ================================================================================
	public static int setEmailHistorySetting(int nDays) {
		// Rounds a day count up to a bucket: up to 1 gives code 1 and 1 day, up to 3 gives 2 and
		// 3, up to 7 gives 3 and 7, up to 14 gives 4 and 14, up to 31 gives 5 and 31; e.g. 10
		// gives 4 and 14, while 45 gives 0 and keeps 45 days.
		int nHistoryCode, nDelDays;

		if (nDays <= 1) {
			nHistoryCode = 1;
			nDelDays = 1;
		} else if (nDays <= 3) {
			nHistoryCode = 2;
			nDelDays = 3;
		} else if (nDays <= 7) {
			nHistoryCode = 3;
			nDelDays = 7;
		} else if (nDays <= 14) {
			nHistoryCode = 4;
			nDelDays = 14;
		} else if (nDays <= 31) {
			nHistoryCode = 5;
			nDelDays = 31;
		} else {
			nHistoryCode = 0;
			nDelDays = nDays;
		}

		EmailHistorySetting = nHistoryCode;
		EmailHistorySettingDays = nDelDays;

		// The stored day count is returned so the caller can use it.
		return nDelDays;
	}

	// ================================================================================
	protected void writeNoteSyncOptionsIf140(WBXMLSerializer ser, Folder fldr)
			throws IOException {
		// Hook that writes nothing in this class and is not called from writeRequest.
		return;
	}

	// ================================================================================
	protected void writeOutboxSyncOptionsIf140(WBXMLSerializer ser, Folder fldr)
			throws IOException {
		// Hook that writes nothing in this class and is not called from writeRequest.
		return;
	}

}
