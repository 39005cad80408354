/*
 * Checks that CallLogger writes to its log only after EnableLogging or when a line is forced, that
 * exceptions and sync events reach their files, and that ResetLog empties a log. CallLogger is
 * given full paths, but the files are read back by name under the application's data directory.
 * The @After method turns logging off, so the enabled state does not carry into other tests.
 */
package com.fennolix.nitroid.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLoggerTest
{
	/**
	 * CallLogger is given these full paths, while read looks the same names up under dataDir, so
	 * both must point at the same files.
	 */
	private static final String LOG = "/data/data/com.fennolix.honey.nitroid/ocr.ap";
	private static final String SYNC_LOG = "/data/data/com.fennolix.honey.nitroid/sync.log";

	@After
	public void off()
	{
		CallLogger.DisableLogging();
	}

	private static String read(String name) throws Exception
	{
		File fl = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, name);
		// A missing file reads as empty, so a reset log compares equal to "" whether ResetLog
		// truncates the file or removes it.
		return fl.exists() ? new String(Files.readAllBytes(fl.toPath()), "UTF-8") : "";
	}

	@Test
	public void writesToTheLogFilesOnlyWhenOnOrForced() throws Exception
	{
		// Both logs are reset first, so text from earlier runs cannot satisfy the contains checks.
		CallLogger.ResetLog(LOG);
		CallLogger.ResetLog(SYNC_LOG);
		CallLogger.Log("while off");
		CallLogger.Log(true, "forced line");
		assertFalse(read("ocr.ap").contains("while off"));
		assertTrue(read("ocr.ap").contains("forced line"));

		CallLogger.EnableLogging();
		// The exception's class and message must appear in the log along with the line.
		CallLogger.Log("failed", new IllegalStateException("boom"));
		CallLogger.logSyncEvent("SYNC", "folder synced");
		String log = read("ocr.ap");
		assertTrue(log.contains("failed") && log.contains("IllegalStateException: boom"));
		assertTrue(read("sync.log").contains("SYNC: folder synced"));

		CallLogger.ResetLog(LOG);
		assertEquals("", read("ocr.ap"));
	}
}
