/*
 * Runs push on its own thread until stopPush or an exit condition. Each pass reloads the provider
 * and the account, then, when connected and background data is allowed, blocks in waitForChange on
 * the enabled folders plus the inbox. mStop, mConnection and mCanInterrupt are shared with the
 * provider, so stopPush and wakeUp can reach the blocking request. On exit it releases the wake
 * lock and databases and calls ActiveSyncListenerSvc.pushEnded, so the service stops with it.
 */
package com.fennolix.daemon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LockManager;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.ConnectionWrapper;
import com.fennolix.servicemanager.WakeLockWrapper;

import java.util.ArrayList;

/**
 * The push loop: a sync to start with, then Ping rounds through the provider over the enabled
 * folders (the provider syncs the folders a Ping reports). Failed rounds are retried after a
 * growing pause; a rejected password ends push. wakeUp() aborts the round in progress, so the
 * next one picks up a new folder list or network.
 */
public class PushThread extends Thread
{
	/**
	 * Upper limit on the pause between failed rounds: five minutes.
	 */
	private static final long MAX_PAUSE = 5 * 60 * 1000L;

	private final Context mCtx;
	/**
	 * Passed to waitForChange, so a stop request also reaches the provider while it blocks.
	 */
	private final BoolWrapper mStop = new BoolWrapper();
	/**
	 * Passed to waitForChange; wakeUp interrupts the thread only while its Value is false.
	 */
	private final BoolWrapper mCanInterrupt = new BoolWrapper();
	private final ConnectionWrapper mConnection = new ConnectionWrapper();

	public PushThread(Context ctx)
	{
		super("PushThread");
		mCtx = ctx;
	}

	/** True when the list holds a folder with the same FolderID. */
	public static boolean containsFolder(ArrayList<Folder> flds, Folder fld)
	{
		// A null list or a folder without a FolderID never matches.
		if (flds == null || fld == null || fld.FolderID == null)
			return false;
		for (Folder f : flds)
			if (fld.FolderID.equals(f.FolderID))
				return true;
		return false;
	}

	public void stopPush()
	{
		mStop.Value = true;
		wakeUp();
	}

	public void wakeUp()
	{
		// The flag stays set after the abort, so run counts the round as ended on purpose rather
		// than failed; run clears it before each round.
		mConnection.bForceKilled = true;
		try
		{
			// Any exception from abort is ignored, since the flag above already marks the round.
			if (mConnection.mRequest != null)
				mConnection.mRequest.abort();
		}
		catch (Exception ex)
		{
		}
		// Interrupting also cuts short a pause between failed rounds.
		if (!mCanInterrupt.Value)
			interrupt();
	}

	boolean isStopped()
	{
		return mStop.Value;
	}

	@Override
	public void run()
	{
		WakeLockWrapper wk = new WakeLockWrapper();
		int failures = 0;
		CallLogger.logSyncEvent("PUSH", "Push started");
		try
		{
			// The starting sync is skipped when a refresh is already running.
			if (!StartupReceiver.isThreadRunning())
				StartupReceiver.startRefreshing(mCtx, null, true, false, false);
			while (!mStop.Value)
			{
				BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(mCtx, Constants.EXCHANGE_ACCOUNT_ID);
				AccountParameters ap = BaseServiceProvider.getAccountInfo(mCtx, Constants.EXCHANGE_ACCOUNT_ID);
				// Turning push off in the settings ends the loop before the next round.
				if (bsp == null || ap == null || !ap.isPushEnabled())
					break;
				boolean bOK = false;
				// A new flag each round, so a password failure from an earlier round cannot end
				// the loop.
				BoolWrapper bPasswordFailure = new BoolWrapper();
				mConnection.bForceKilled = false;
				if (BaseServiceProvider.isConnected(mCtx) && BaseServiceProvider.checkBackgroundData())
				{
					SQLiteDatabase db = BaseServiceProvider.getDatabase(mCtx, false);
					SecurityConfig sc = SecurityConfig.getConfig(db, Constants.EXCHANGE_ACCOUNT_ID);
					ArrayList<Folder> flds = Folder.getEnabledFolders(db);
					Folder inbox = Folder.getInboxFolder(db);
					// The inbox is always watched, even when it is not among the enabled folders.
					if (inbox != null && !containsFolder(flds, inbox))
						flds.add(inbox);
					NitroidMain.liveUpdatePushStatus();
					bOK = bsp.waitForChange(wk, new BoolWrapper(), mStop, flds, sc, mConnection, mCanInterrupt, bPasswordFailure);
				}
				if (bPasswordFailure.Value)
				{
					StartupReceiver.notifyPasswordFailure(ap);
					break;
				}
				// an aborted round (wakeUp) starts again at once
				if (bOK || mConnection.bForceKilled)
					failures = 0;
				else
				{
					failures++;
					// 1 failure waits 30 s, 4 wait 120 s, and 10 or more reach the 300 s cap; a
					// round with no network counts as a failure too, so offline checks slow down
					// the same way.
					pause(Math.min(MAX_PAUSE, 30000L * failures));
				}
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Push thread failed", ex);
		}
		finally
		{
			LockManager.release(wk.mLock);
			BaseServiceProvider.cleanupDatabases();
			CallLogger.logSyncEvent("PUSH", "Push ended");
			// Comes last, after the cleanup; the service stops only if this thread is still the
			// one it holds.
			ActiveSyncListenerSvc.pushEnded(mCtx, this);
		}
	}

	private void pause(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
		}
	}
}
