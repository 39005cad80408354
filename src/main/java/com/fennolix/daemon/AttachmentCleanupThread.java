/*
 * Deletes cached attachment folders on a thread of their own. With a row id it deletes that mail's
 * folder; with -1 it sweeps every folder whose numeric name matches no stored mail. Only the sweep
 * opens a database handle, and it releases it when done.
 */
package com.fennolix.daemon;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;

/**
 * Deletes cached attachment files in the background. Each mail keeps its attachments in a folder
 * named after its row id under the attachment cache folder.
 */
public class AttachmentCleanupThread extends Thread
{
	// -1: every folder whose mail no longer exists
	private final long mMailRowId;

	AttachmentCleanupThread(long mailRowId)
	{
		super("AttachmentCleanup");
		mMailRowId = mailRowId;
	}

	public static void deleteAttachmentForMail(long mailRowId)
	{
		new AttachmentCleanupThread(mailRowId).start();
	}

	@Override
	public void run()
	{
		File root = new File(AccountParameters.getAttachmentCacheFolder());
		if (mMailRowId >= 0)
		{
			// Needs no database, so this path opens and cleans up none.
			StoopidHelpers.deleteDirectory(new File(root, String.valueOf(mMailRowId)));
			return;
		}
		File[] dirs = root.listFiles();
		// listFiles gives null when the folder is missing or unreadable; there is nothing to sweep
		// then.
		if (dirs == null)
			return;
		try
		{
			SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, true, true);
			for (File dir : dirs)
			{
				long id;
				try
				{
					id = Long.parseLong(dir.getName());
				}
				catch (NumberFormatException ex)
				{
					// Entries whose names are not numbers are not mail folders and are left alone.
					continue;
				}
				// For example, folder "42" is removed only when no mail with row id 42 is found.
				if (MailMessage.getMessageForIDCompact(db, id) == null)
				{
					CallLogger.Log("Deleting attachments of removed mail " + id);
					StoopidHelpers.deleteDirectory(dir);
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Attachment cleanup failed", ex);
		}
		finally
		{
			BaseServiceProvider.cleanupDatabases();
		}
	}
}
