/*
 * Robolectric test of an attachment download with a progress bar. It starts downloads for one real
 * and one unknown id and polls the main looper until the completion callback runs. It then checks
 * the file in the attachment cache, the bar's final values and the errors kept per id.
 */
package com.fennolix.attachments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.TestAccount;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentManagerTest
{
	@Test
	public void downloadLandsInAttachmentFolderAndReportsProgress() throws Exception
	{
		TestAccount.create("alice");
		MailMessage msg = (MailMessage) new MailMessage().loadWhere(BaseServiceProvider.getAppDatabase(), false, null,
				"Subject=?", new String[] {"Quarterly report"}, null, null, null, null, null).get(0);
		String id = MailMessage.getAttachments(msg.AttachmentList).get(0).AttachmentID;
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressBar bar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
		TextView label = new TextView(act);
		LinearLayout row = new LinearLayout(act);
		row.addView(bar);
		row.addView(label);
		act.setContentView(row);
		// An array, so the anonymous Runnable can set it from inside.
		final boolean[] done = {false};
		AttachmentManager.StartDownLoad(act, new Runnable()
		{
			public void run()
			{
				done[0] = true;
			}
		}, new ArrayList<String>(Arrays.asList(id, "no-such-id")), msg, false);
		// Binds the bar and label to the real download so its progress updates them.
		AttachmentManager.updateProgressBar(id, bar, label);
		// Waits up to 200 × 50 ms, about ten seconds. It idles the main looper each time so that
		// callbacks posted there run.
		for (int i = 0; i < 200 && !done[0]; i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done[0]);
		assertFalse(AttachmentManager.isDownloading(id));
		File fl = new File(new BaseServiceProvider().makeAttachmentPath(msg, id));
		assertTrue(fl.getPath().startsWith(AccountParameters.getAttachmentCacheFolder()));
		assertTrue(new String(Files.readAllBytes(fl.toPath())).startsWith("quarter,revenue"));
		// Both the maximum and the progress end at the file length, so progress reached the full
		// size.
		assertEquals(fl.length(), bar.getMax());
		assertEquals(fl.length(), bar.getProgress());
		assertNotNull(AttachmentManager.getLastError("no-such-id"));
		assertNull(AttachmentManager.getLastError(id));
	}
}
