/*
 * Opens ViewMessage by item id for messages of a fresh account from MailTests and checks the
 * screen, the local message row and, after refresh, the server folder listing from ServerPeek.
 * Server folder 1 lists each message as its subject followed by fields such as |read=1 and
 * |flag=2, which is what the checks match against. Local changes from buttons and menus only reach
 * the server when refresh runs, so each server check comes after one.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.attachments.AttachmentManager;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.SmartWatchUpdater;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Reading one message (ViewMessage) as the mail list opens it. */
@RunWith(RobolectricTestRunner.class)
public class EmailReadTest
{
	private TestAccount t;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets its own freshly created account from MailTests.
		t = account();
	}

	private ViewMessage open(String subject)
	{
		// The intent mirrors the mail list's: the VIEW_MESSAGE action with the message's local id.
		Intent i = new Intent("windroid.VIEW_MESSAGE").putExtra("windroid.extra.ITEM_ID", id(subject));
		return Robolectric.buildActivity(ViewMessage.class, i).setup().get();
	}

	private String text(ViewMessage m, int id)
	{
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheMessageMarksItReadAndSteps() throws Exception
	{
		ViewMessage m = open("Quarterly report");
		assertEquals("Quarterly report", text(m, R.id.subject));
		assertEquals("Bob Brown", text(m, R.id.EmailFromWho));
		assertTrue(msg("Quarterly report").IsSeen);
		// The body is checked in the HTML handed to the web view through loadDataWithBaseURL.
		assertTrue(shadowOf(m.mCustomWebView).getLastLoadDataWithBaseURL().data.contains("the quarterly figures are attached"));
		// Next and Previous step between neighbouring messages: Lunch on Friday? follows Quarterly
		// report.
		m.findViewById(R.id.BtnNext).performClick();
		assertEquals("Lunch on Friday?", text(m, R.id.subject));
		m.findViewById(R.id.BtnPrevious).performClick();
		assertEquals("Quarterly report", text(m, R.id.subject));
		refresh();
		assertTrue(ServerPeek.folder(t.port, "alice", "1").contains("Quarterly report|read=1"));
	}

	@Test
	public void buttonsQueueChangesAndOpenCompose() throws Exception
	{
		ViewMessage m = open("Lunch on Friday?");
		long lunch = id("Lunch on Friday?");
		shadowOf(m).clickMenuItem(R.id.mnuMsgReply);
		assertEquals(lunch, shadowOf(m).getNextStartedActivity().getLongExtra("windroid.extra.REPLY_ITEM_ID", -1));
		m.findViewById(R.id.BtnForward).performClick();
		assertEquals(lunch, shadowOf(m).getNextStartedActivity().getLongExtra("windroid.extra.FWD_ITEM_ID", -1));
		m.findViewById(R.id.imgEmailFlag).performClick();
		// A flag tap sets FlagStatus to 2, which the server listing also shows after refresh.
		assertEquals(2, msg("Lunch on Friday?").FlagStatus);
		m.findViewById(R.id.BtnMarkUnread).performClick();
		assertFalse(msg("Lunch on Friday?").IsSeen);
		refresh();
		assertTrue(ServerPeek.folder(t.port, "alice", "1").contains("Lunch on Friday?|read=0|flag=2"));
		m.findViewById(R.id.BtnDelete).performClick();
		// yes confirms the delete dialog; the message leaves the server folder only after the next
		// refresh.
		yes();
		refresh();
		assertFalse(ServerPeek.folder(t.port, "alice", "1").contains("Lunch"));
	}

	@Test
	public void attachmentsListAndDownload() throws Exception
	{
		ViewMessage m = open("Quarterly report");
		m.findViewById(R.id.BtnAttachments).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals("windroid.VIEW_ATTACHMENTS", i.getAction());
		ViewAttachments a = Robolectric.buildActivity(ViewAttachments.class, i).setup().get();
		ListView l = (ListView) a.findViewById(R.id.lstAttachments);
		assertEquals(1, l.getCount());
		// The item is clicked three times: the download is awaited after the second, and the
		// third, once the file is cached, opens it.
		l.performItemClick(l.getChildAt(0), 0, 0);
		AttachmentInfo ai = (AttachmentInfo) l.getItemAtPosition(0);
		assertEquals("report.csv", ai.AttachmentName);
		l.performItemClick(l.getChildAt(0), 0, 0);
		// Waits until AttachmentManager reports the download finished, then idles the looper
		// before the list item is read again.
		while (AttachmentManager.isDownloading(ai.AttachmentID))
			Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
		ai = (AttachmentInfo) l.getItemAtPosition(0);
		assertTrue(ai.isDownloaded);
		// The cached file must hold the CSV body, which starts with its header row.
		assertTrue(new String(Files.readAllBytes(Paths.get(ai.cachedPath))).startsWith("quarter,revenue"));
		l.performItemClick(l.getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The viewer Intent carries the csv MIME type taken from the attachment.
		assertEquals("text/csv", i.getType());
	}

	@Test
	public void meetingRequestIsAnsweredAndShownInTheCalendar() throws Exception
	{
		ViewMessage m = open("Design review");
		m.findViewById(R.id.BtnShowCalendar).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals("windroid.VIEW_CALENDAR_DAY", i.getAction());
		assertEquals(msg("Design review").MeetingStart.getTime(), i.getLongExtra("windroid.extra.SHOW_DATE", 0));
		m.findViewById(R.id.BtnMeeting).performClick();
		DlgMeetingResponse d = (DlgMeetingResponse) ShadowDialog.getLatestDialog();
		// Clicks the dialog's view with id 9, then the fourth child of that view's grandparent;
		// after settle the meeting has left folder 1 on the server and is in folder 7.
		d.findViewById(9).performClick();
		((ViewGroup) d.findViewById(9).getParent().getParent()).getChildAt(3).performClick();
		settle();
		assertFalse(ServerPeek.folder(t.port, "alice", "1").contains("Design review"));
		assertTrue(ServerPeek.folder(t.port, "alice", "7").contains("Design review"));
	}

	@Test
	public void aWatchUpdateBroadcastsTheMessages() throws Exception
	{
		ArrayList<DBBase> mail = new ArrayList<>();
		mail.add(msg("Quarterly report"));
		SmartWatchUpdater.broadcastObjects("windroid.SMARTWATCH_UPDATE", mail);
		List<Intent> sent = shadowOf(MainApp.Instance).getBroadcastIntents();
		// The last broadcast sent is the watch update, with the message subjects in the
		// SMARTWATCH_MAILTITLES list extra.
		assertEquals("windroid.SMARTWATCH_UPDATE", sent.get(sent.size() - 1).getAction());
		assertEquals(Arrays.asList("Quarterly report"), sent.get(sent.size() - 1).getStringArrayListExtra("windroid.extra.SMARTWATCH_MAILTITLES"));
	}
}
