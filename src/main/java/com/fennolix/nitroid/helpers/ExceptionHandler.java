/*
 * Installs a process-wide handler for uncaught exceptions. setHandler wraps whatever default
 * handler is current. It does nothing when that handler is already one of these, so calling it
 * again never stacks wrappers. On a crash, the thread name and the full stack trace are written to
 * the critical log. The exception is then passed on to the wrapped handler.
 */
package com.fennolix.nitroid.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Logs an uncaught exception to the critical log, then hands it to the previous handler. */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler mPrevious;

	private ExceptionHandler(Thread.UncaughtExceptionHandler previous)
	{
		mPrevious = previous;
	}

	public static void setHandler()
	{
		Thread.UncaughtExceptionHandler cur = Thread.getDefaultUncaughtExceptionHandler();
		if (!(cur instanceof ExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(cur));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// Any failure while logging is swallowed, so the previous handler is always called.
		try
		{
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String msg = "Uncaught exception in thread " + thread.getName() + ": " + sw;
			CallLogger.critical(msg);
		}
		catch (Throwable ignored)
		{
		}
		if (mPrevious != null)
			mPrevious.uncaughtException(thread, ex);
	}
}
