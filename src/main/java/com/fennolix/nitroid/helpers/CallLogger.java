/*
 * Appends stamped lines to log files in the app's data directory and echoes every line to logcat.
 * The public Log methods and logSyncEvent check the enabled flag and then funnel into write. write
 * holds the class lock while trimming and appending, so lines from different threads never
 * interleave. logQuery and logQueryEnd pair up per thread to time a query, and getLogText gathers
 * all three files for diagnostics.
 */
package com.fennolix.nitroid.helpers;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's trace log: ocr.ap (general) and sync.log (sync events) in the app's data folder.
 * Off until EnableLogging(); Log(true, ...) is written even when off, and critical lines
 * (emergency log, uncaught exceptions) also go to critical.ap.
 */
public final class CallLogger
{
	// the files of Constants.CALL_LOGGING_PATH, SYNC_CALL_LOGGING_PATH and CRIT_LOGGING_PATH, and
	// their caps MAX_LOG_SIZE_KB, MAX_SYNC_LOG_SIZE_KB (this class is built before Constants can be)
	private static final String LOG_PATH = "/data/data/com.fennolix.honey.nitroid/ocr.ap";
	private static final String SYNC_LOG_PATH = "/data/data/com.fennolix.honey.nitroid/sync.log";
	private static final String CRIT_LOG_PATH = "/data/data/com.fennolix.honey.nitroid/critical.ap";
	private static final int MAX_LOG_KB = 400;
	private static final int MAX_SYNC_LOG_KB = 100;
	private static final String TAG = "WND-DBG";

	/**
	 * Volatile, so a toggle made on one thread is seen by loggers on all others.
	 */
	private static volatile boolean mEnabled = false;
	/**
	 * Kept per thread, so overlapping queries on separate threads each time their own start.
	 */
	private static final ThreadLocal<Long> mQueryStart = new ThreadLocal<Long>();

	public static boolean isEnabled()
	{
		return mEnabled;
	}

	public static void EnableLogging()
	{
		mEnabled = true;
	}

	public static void DisableLogging()
	{
		mEnabled = false;
	}

	public static void Log(String msg)
	{
		if (mEnabled)
			write(LOG_PATH, msg, MAX_LOG_KB);
	}

	public static void Log(boolean force, String msg)
	{
		if (force || mEnabled)
			write(LOG_PATH, msg, MAX_LOG_KB);
	}

	public static void Log(String msg, Throwable t)
	{
		if (!mEnabled)
			return;
		StringWriter sw = new StringWriter();
		if (t != null)
			t.printStackTrace(new PrintWriter(sw));
		write(LOG_PATH, msg + " " + sw, MAX_LOG_KB);
	}

	public static void logSyncEvent(String category, String msg)
	{
		if (mEnabled)
			write(SYNC_LOG_PATH, category + ": " + msg, MAX_SYNC_LOG_KB);
	}

	public static void logQuery(String table, String what)
	{
		if (!mEnabled)
			return;
		mQueryStart.set(System.currentTimeMillis());
		Log("Query " + table + ": " + what);
	}

	public static void logQueryEnd()
	{
		Long start = mQueryStart.get();
		// Cleared before the check, so a later logQueryEnd without a new logQuery reports nothing.
		mQueryStart.remove();
		if (mEnabled && start != null)
			Log("Query took " + (System.currentTimeMillis() - start) + " ms");
	}

	/** Empties the log file at path (one of the Constants log paths). */
	public static void ResetLog(String path)
	{
		File fl = logFile(path);
		// Taken so that a delete cannot cut across a write in progress.
		synchronized (CallLogger.class)
		{
			if (fl.exists())
				fl.delete();
		}
	}

	/** Always written, to critical.ap and to the trace log. */
	static void critical(String msg)
	{
		write(CRIT_LOG_PATH, msg, MAX_LOG_KB);
		write(LOG_PATH, msg, MAX_LOG_KB);
	}

	/** The critical, sync and trace logs, for the diagnostics text. */
	static String getLogText()
	{
		StringBuilder sb = new StringBuilder();
		for (String path : new String[] { CRIT_LOG_PATH, SYNC_LOG_PATH, LOG_PATH })
		{
			// Each file gets a heading. A missing or unreadable file leaves just the heading,
			// because the exception is dropped.
			sb.append("----- ").append(new File(path).getName()).append(" -----\n");
			try
			{
				java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(logFile(path)));
				try
				{
					for (String line = br.readLine(); line != null; line = br.readLine())
						sb.append(line).append('\n');
				}
				finally
				{
					br.close();
				}
			}
			catch (Exception ignored)
			{
			}
		}
		return sb.toString();
	}

	/** Appends a stamped line; a file over maxKB starts again empty. */
	private static void write(String path, String msg, int maxKB)
	{
		// Logcat gets every line, even when the file write then fails.
		Log.d(TAG, msg == null ? "null" : msg);
		File fl = logFile(path); // outside the lock: finding the app may wait for its creation, which logs
		synchronized (CallLogger.class)
		{
		try
		{
			// Past the cap the file is deleted and the append below starts a new one; with 400 KB
			// that means anything over 409600 bytes.
			if (fl.length() > maxKB * 1024L)
				fl.delete();
			FileWriter fw = new FileWriter(fl, true);
			try
			{
				String stamp = new SimpleDateFormat("dd MMM HH:mm:ss.SSS", Locale.US).format(new Date());
				// The thread id in brackets tells apart the lines of parallel threads.
				fw.write(stamp + " [" + Thread.currentThread().getId() + "] " + msg + "\n");
			}
			finally
			{
				fw.close();
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Unable to write log " + fl, e);
		}
		}
	}

	/** The file of that name in the running app's data folder (the literal path when no app runs). */
	private static File logFile(String path)
	{
		try
		{
			// Finds the running Application through ActivityThread by reflection. Only the file
			// name of path is kept, placed in that app's data directory.
			Application app = (Application)Class.forName("android.app.ActivityThread")
					.getMethod("currentApplication").invoke(null);
			if (app != null)
				return new File(app.getApplicationInfo().dataDir, new File(path).getName());
		}
		catch (Exception ignored)
		{
		}
		// Any failure, or the absence of an app, falls back to the path as given.
		return new File(path);
	}
}
