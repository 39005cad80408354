/*
 * Runs the version-independent ActiveSync steps over an ActiveSyncConnection held per instance.
 * checkProtocol uses OPTIONS to choose the version subclass, and initForProtocol then provisions,
 * asks for the SMTP address and loads the folder list. Requests go through sendProvisioned, which
 * provisions again and resends once when the server asks for it. waitForChange runs one Ping round
 * for the push thread. The statics hold the sync lock shared by all instances and track the
 * running connection so that killOverdueConnection can abort it.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.ConnectionWrapper;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.WakeLockWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

/**
 * What every ActiveSync version shares: the connection, OPTIONS and the choice of version,
 * provisioning, the folder hierarchy and Ping. The version subclasses do the syncing.
 */
public class ActiveSyncServiceProvider extends BaseServiceProvider
{
	// static: providers are made anew by reflection for every lookup
	protected static boolean isUpdating = false;
	/**
	 * Serializes syncs across all provider instances; refreshActiveSyncFolders takes it unless its
	 * caller already holds it.
	 */
	protected static ReentrantLock mLockSync = new ReentrantLock();
	/**
	 * Zero means no connection is tracked, and killOverdueConnection then does nothing.
	 */
	protected static long mLastConnectionStartTime = 0;
	protected static Thread mLastConnectionThread = null;
	/**
	 * bForceKilled is set here when a request is aborted, and waitForChange gives up when its cw
	 * has it set.
	 */
	protected static ConnectionWrapper mLastConnectionWrapper = new ConnectionWrapper();

	protected ActiveSyncConnection mAS = null;

	public static boolean isUpdating()
	{
		return isUpdating;
	}

	/**
	 * Aborts the request of a sync that has run for more than twice the push timeout, so that the
	 * sync lock is given up.
	 */
	protected void killOverdueConnection()
	{
		// The delay is multiplied by 2000 to compare in milliseconds: with 900, the request is
		// killed after 1,800,000 ms, which is 30 minutes.
		if (mLastConnectionStartTime == 0 || System.currentTimeMillis() - mLastConnectionStartTime < 2000L * getCurrentPushTimeoutDelay())
			return;
		CallLogger.logSyncEvent("SYNC", "Killing overdue connection of " + (mLastConnectionThread == null ? "?" : mLastConnectionThread.getName()));
		// Flagged before the abort, so a waiting round reads the end as forced.
		mLastConnectionWrapper.bForceKilled = true;
		ActiveSyncRequestBase req = mLastConnectionWrapper.mRequest;
		if (req != null)
		{
			try
			{
				// Abort errors are ignored; the tracking is cleared either way.
				req.abort();
			}
			catch (Exception ex)
			{
			}
		}
		clearOverdueConnection();
	}

	protected void clearOverdueConnection()
	{
		mLastConnectionStartTime = 0;
		mLastConnectionThread = null;
	}

	protected void initConnectionStatus()
	{
		// Resets the shared wrapper before a new connection: no kill flag and no request to abort.
		mLastConnectionWrapper.bForceKilled = false;
		mLastConnectionWrapper.mRequest = null;
	}

	@Override
	public boolean initializeConnection(AccountParameters ap)
	{
		// An existing connection is kept when it is still usable and was made for this account.
		if (mAS != null && mAS.isConnectionUsable() && mAS.isValidForAccount(ap))
			return true;
		releaseConnection();
		mAS = new ActiveSyncConnection(ap.getActiveSyncURI(), null, null);
		// A null from initializeWebServiceConnection means failure; mAS stays set either way.
		return mAS.initializeWebServiceConnection(ap) != null;
	}

	@Override
	public void releaseConnection()
	{
		if (mAS != null)
			mAS.releaseConnection();
		mAS = null;
	}

	@Override
	public boolean checkForActiveSync(StringBuilder asVersion, StringBuilder ASServer, StringBuilder asCommands, StringBuilder sbError)
	{
		if (!initializeForCall(sbError))
			return false;
		ASRequestOptions req = new ASRequestOptions(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain);
		return mAS.checkForActiveSync(req, asVersion, ASServer, asCommands, sbError);
	}

	/** OPTIONS: keeps the versions and commands in newsc and picks the provider of the newest version both sides have. */
	@Override
	public boolean checkProtocol(AccountParameters newParams, SecurityConfig newsc, boolean CockpitEnabled, StringBuilder sb)
	{
		mAccountParams = newParams;
		StringBuilder asVersion = new StringBuilder();
		StringBuilder server = new StringBuilder();
		StringBuilder commands = new StringBuilder();
		// On failure, the config is marked as having no ActiveSync.
		if (!checkForActiveSync(asVersion, server, commands, sb))
		{
			newsc.ActiveSyncStatus = SecurityConfig.SEC_ASSTATUS_NOT_FOUND;
			return false;
		}
		newsc.setASVersion(asVersion.toString());
		newsc.ASCommands = commands.toString();
		newsc.ActiveSyncStatus = SecurityConfig.SEC_ASSTATUS_ENABLED;
		// 12.0 and 12.1 share the "121" provider, and any version not listed falls back to "25".
		String vers = newsc.IsActiveSync141() ? "141" : newsc.IsActiveSync140() ? "140"
				: newsc.IsActiveSync121() || newsc.IsActiveSync120() ? "121" : "25";
		newParams.ServerClass = "com.fennolix.activesync.ActiveSyncServiceProvider" + vers;
		// "141" reads "ActiveSync 14.1" and "25" reads "ActiveSync 2.5".
		newParams.ServerType = "ActiveSync " + (vers.equals("25") ? "2.5" : vers.substring(0, 2) + "." + vers.substring(2));
		sb.append("Using " + newParams.ServerType + "\n");
		return true;
	}

	/** Provisions, tells the server about the device (12.1 on) and loads the folder hierarchy. */
	@Override
	public boolean initForProtocol(AccountParameters newParams, SecurityConfig newsc, StringBuilder sb)
	{
		mAccountParams = newParams;
		if (!initializeForCall(sb))
			return false;
		// A config that cannot be provisioned is given no policy without asking the server.
		newsc.PolicyStatus = newsc.isNotProvisionable() ? SecurityConfig.SEC_POLICY_NO_POLICY : provisionActiveSync(newsc);
		// Saved before the check, so a failed status is kept too.
		saveSecurityConfig(newsc);
		if (!newsc.isProvisioned())
		{
			sb.append("Provisioning failed (" + newsc.PolicyStatus + ")\n");
			return false;
		}
		// From 12.1 on, the SMTP address from Settings fills the account only when it has none; a
		// failed request is ignored.
		if ((ActiveSyncRequestBase.mProtocolVersion & 0xFF) >= 121)
		{
			ASRequestSettings req = new ASRequestSettings(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain);
			ActiveSyncResponseBase resp = mAS.sendASRequest(null, req, sb, new BoolWrapper(), new BoolWrapper(), new IntWrapper(0), null);
			if (resp instanceof ASResponseSettings && ((ASResponseSettings) resp).mSmtpAddress != null && newParams.SMTPAddress == null)
				newParams.SMTPAddress = ((ASResponseSettings) resp).mSmtpAddress;
		}
		// true, so this call does not take the sync lock.
		if (!refreshActiveSyncFolders(getDatabase(), true))
		{
			sb.append("Could not get the folder list\n");
			return false;
		}
		return true;
	}

	/**
	 * Downloads the policy into sc and acknowledges it for the final policy key; a wipe order is
	 * acknowledged and carried out. Returns and sets sc.PolicyStatus: 0 failed, 1 provisioned,
	 * 2 no policy, 3 policy refused or unreadable, 4 wiped.
	 */
	@Override
	public int provisionActiveSync(SecurityConfig sc)
	{
		StringBuilder sbError = new StringBuilder();
		// Set first, so every early exit reports the failed state.
		sc.PolicyStatus = SecurityConfig.SEC_POLICY_NOT_INIT;
		if (!initializeForCall(sbError))
			return sc.PolicyStatus;
		// The first Provision goes out with no key.
		ActiveSyncRequestBase.setPolicyKey(null);
		ASResponseProvision resp = sendProvision(sc, null, false, sbError);
		if (resp == null)
		{
			CallLogger.logSyncEvent("PROVISION", "No answer to Provision: " + sbError);
			return sc.PolicyStatus;
		}
		if (resp.mbRemoteWipe)
		{
			// The wipe is acknowledged with no config to fill, before local data is wiped.
			sendProvision(null, null, true, sbError);
			sc.PolicyStatus = SecurityConfig.SEC_POLICY_WIPED;
			remoteWipeData("Remote wipe ordered by the server");
			return sc.PolicyStatus;
		}
		if (resp.mPolicyStatus == SecurityConfig.SEC_POLICY_NO_POLICY)
		{
			sc.PolicyKey = null;
			sc.PolicyStatus = SecurityConfig.SEC_POLICY_NO_POLICY;
			return sc.PolicyStatus;
		}
		// Any later failure leaves this status.
		sc.PolicyStatus = SecurityConfig.SEC_POLICY_CORRUPT;
		if (resp.mStatus != 1 || resp.mPolicyStatus != 1 || resp.mPolicyKey == null)
			return sc.PolicyStatus;
		// the policy is applied: acknowledge it with the temporary key to get the final one
		ActiveSyncRequestBase.setPolicyKey(resp.mPolicyKey);
		// The acknowledgement carries the temporary key both as its ack key and as the static key
		// set above. It passes no config, so its answer writes no settings.
		ASResponseProvision ack = sendProvision(null, resp.mPolicyKey, false, sbError);
		if (ack == null || ack.mStatus != 1 || ack.mPolicyStatus != 1 || ack.mPolicyKey == null)
			return sc.PolicyStatus;
		sc.PolicyKey = ack.mPolicyKey;
		// Static, so every request built afterwards carries the final key.
		ActiveSyncRequestBase.setPolicyKey(sc.PolicyKey);
		sc.LastPolicyGet = new Date();
		sc.PolicyStatus = SecurityConfig.SEC_POLICY_INITIALIZED;
		return sc.PolicyStatus;
	}

	private ASResponseProvision sendProvision(SecurityConfig sc, String ackKey, boolean bWipeAck, StringBuilder sbError)
	{
		ASRequestProvision req = new ASRequestProvision(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain, ackKey, bWipeAck);
		// Provision goes through the redirect-following send, with sc as the data argument.
		ActiveSyncResponseBase resp = mAS.sendASRequestWithRedirect(null, req, sbError, new BoolWrapper(), new BoolWrapper(), new IntWrapper(0), sc, null);
		// Any other response type, or none, gives null.
		return resp instanceof ASResponseProvision ? (ASResponseProvision) resp : null;
	}

	/**
	 * Sends a request; on HTTP 449 or a 14x status it provisions again and sends a new request
	 * from the factory once more. Null when provisioning ends in a wipe.
	 */
	private ActiveSyncResponseBase sendProvisioned(RequestFactory factory, Object data, StringBuilder sbError, IntWrapper httpResult,
			WakeLockWrapper wl, BoolWrapper timedOut, ConnectionWrapper cw)
	{
		// Set by the send when the server asks for provisioning again.
		BoolWrapper bRepolicy = new BoolWrapper();
		// A fresh request comes from the factory each time, since the URI of a 12.1 or later
		// request carries the policy key in effect when it was built.
		ActiveSyncResponseBase resp = mAS.sendASRequestWithRedirect(wl, factory.make(), sbError, bRepolicy, timedOut, httpResult, data, cw);
		if (!bRepolicy.Value)
			return resp;
		// Without a stored config, the first answer is returned unchanged.
		SecurityConfig sc = SecurityConfig.getConfig(getDatabase(), mAccountParams.AccountID);
		if (sc == null)
			return resp;
		int polstatus = provisionActiveSync(sc);
		saveSecurityConfig(sc);
		// A wipe returns null instead of sending again.
		if (polstatus == SecurityConfig.SEC_POLICY_WIPED)
			return null;
		// Retried once only; a second request for provisioning is not acted on.
		return mAS.sendASRequestWithRedirect(wl, factory.make(), sbError, bRepolicy, timedOut, httpResult, data, cw);
	}

	private interface RequestFactory
	{
		ActiveSyncRequestBase make();
	}

	@Override
	public boolean refreshActiveSyncFolders(boolean bNative)
	{
		return refreshActiveSyncFolders(getDatabase(), bNative);
	}

	/**
	 * FolderSync from the hierarchy key kept in the account's first watermark, written to the
	 * Folder rows. A key the server no longer knows (status 9) starts again from 0. bNative: the
	 * caller is the sync itself and already holds the sync lock.
	 */
	@Override
	public boolean refreshActiveSyncFolders(SQLiteDatabase db, boolean bNative)
	{
		StringBuilder sbError = new StringBuilder();
		if (!initializeForCall(sbError))
			return false;
		if (!bNative)
			mLockSync.lock();
		try
		{
			// The first watermark holds the hierarchy key.
			String[] wm = mAccountParams.getWaterMarkArray();
			ASResponseFolderSync resp = sendFolderSync(wm[0], db, sbError);
			// Status 9 means the server no longer knows the key, so the whole hierarchy is fetched
			// again from "0".
			boolean bReset = resp != null && "9".equals(resp.mStatus);
			if (bReset)
				resp = sendFolderSync("0", db, sbError);
			// The status is compared as a string, so a missing status is a failure.
			if (resp == null || !"1".equals(resp.mStatus))
			{
				CallLogger.logSyncEvent("SYNC", "FolderSync failed: " + (resp == null ? sbError.toString() : "status " + resp.mStatus));
				return false;
			}
			// Folder changes are saved before the new key is stored, so a failure in between asks
			// for the same changes again.
			resp.saveChanges(db);
			// Folder sync keys are reset only after a full hierarchy reload.
			if (bReset)
				resetSyncState(db, sbError);
			wm[0] = resp.mSyncKey;
			mAccountParams.setWaterMarkArray(wm);
			mAccountParams.save(db, null);
			return true;
		}
		finally
		{
			// Unlocked only when this call took the lock.
			if (!bNative)
				mLockSync.unlock();
		}
	}

	// the server lost this device's state: the enabled folders start again from sync key 0
	private void resetSyncState(SQLiteDatabase db, StringBuilder sbError)
	{
		ArrayList<Folder> flds = Folder.getEnabledFolders(db);
		if (flds == null || flds.size() == 0)
			return;
		// Every enabled folder restarts from "0"; the keys are saved only if the ClearSync request
		// got an answer.
		for (Folder f : flds)
			f.ASSyncKey = "0";
		ASRequestClearSync req = getClearSyncRequest(mAccountParams.getActiveSyncURI(), flds, mAccountParams.UserID, mAccountParams.Domain);
		if (mAS.sendASRequest(null, req, sbError, new BoolWrapper(), new BoolWrapper(), new IntWrapper(0), flds) != null)
			Folder.updateSyncKeys(db, flds);
	}

	private ASResponseFolderSync sendFolderSync(final String syncKey, SQLiteDatabase db, StringBuilder sbError)
	{
		// The current Folder rows go along as the request data.
		ActiveSyncResponseBase resp = sendProvisioned(new RequestFactory()
		{
			public ActiveSyncRequestBase make()
			{
				return new ASRequestFolderSync(mAccountParams.getActiveSyncURI(), syncKey, mAccountParams.UserID, mAccountParams.Domain);
			}
		}, Folder.getFolderArray(db), sbError, new IntWrapper(0), null, new BoolWrapper(), null);
		return resp instanceof ASResponseFolderSync ? (ASResponseFolderSync) resp : null;
	}

	/**
	 * One Ping round over flds for the push thread: blocks until a folder changes or the heartbeat
	 * ends. Changed folders are synced through updateSyncKeys. timedOut is set when the heartbeat
	 * ended with no change; bCanInterrupt is true while blocked. False on failure or when stopped.
	 */
	@Override
	public boolean waitForChange(WakeLockWrapper wk, BoolWrapper timedOut, BoolWrapper bFlagStop, final ArrayList<Folder> flds,
			SecurityConfig sc, ConnectionWrapper cw, BoolWrapper bCanInterrupt, BoolWrapper bPasswordFailure)
	{
		StringBuilder sbError = new StringBuilder();
		// A stop request, an empty folder list or a failed setup ends the round at once.
		if (bFlagStop.Value || flds == null || flds.size() == 0 || !initializeForCall(sbError))
			return false;
		final int heartbeat = getCurrentPushTimeoutDelay();
		IntWrapper httpResult = new IntWrapper(0);
		// The socket waits 60 past the heartbeat, so the server's answer at the end of the
		// heartbeat arrives before the socket gives up.
		mAS.setSocketTimeout(heartbeat + 60);
		// True only while blocked in the send. The finally resets it and restores the connect
		// timeout even when the send throws.
		bCanInterrupt.Value = true;
		ActiveSyncResponseBase resp;
		try
		{
			resp = sendProvisioned(new RequestFactory()
			{
				public ActiveSyncRequestBase make()
				{
					return new ASRequestPing(mAccountParams.getActiveSyncURI(), flds, heartbeat, mAccountParams.UserID, mAccountParams.Domain);
				}
			}, null, sbError, httpResult, wk, timedOut, cw);
		}
		finally
		{
			bCanInterrupt.Value = false;
			mAS.setSocketTimeout(CONNECT_TIMEOUT);
		}
		// 401 is reported as a password failure, not as an ordinary error.
		if (httpResult.Value == 401)
		{
			bPasswordFailure.Value = true;
			return false;
		}
		// A stop or a forced kill during the wait ends the round whatever the answer.
		if (bFlagStop.Value || (cw != null && cw.bForceKilled))
			return false;
		// no answer: a heartbeat that ended in 408/504 is a normal round, a network error is not
		if (!(resp instanceof ASResponsePing))
			return timedOut.Value && httpResult.Value != 0;
		ASResponsePing ping = (ASResponsePing) resp;
		switch (ping.mStatus)
		{
			// Status 1: the heartbeat ended with no change.
			case 1:
				timedOut.Value = true;
				return true;
			// Only ids found both in the answer and in flds count; when none match, the round
			// still succeeds.
			case 2:
				ArrayList<Folder> changed = new ArrayList<Folder>();
				for (Folder f : flds)
					if (ping.mChangedFolders.contains(f.ASFolderID))
						changed.add(f);
				CallLogger.logSyncEvent("PUSH", changed.size() + " folder(s) changed");
				return changed.size() == 0 || updateSyncKeys(changed, sc);
			// Status 5: the server's heartbeat is adopted for the next round, while 0 keeps the
			// current one.
			case 5:
				if (ping.mHeartbeat > 0)
					setCurrentPushTimeoutDelay(ping.mHeartbeat);
				return true;
			// Status 7: the hierarchy is reloaded, taking the sync lock.
			case 7:
				return refreshActiveSyncFolders(false);
			// Other statuses, such as 3, 4, 6 and 8, end the push round with false.
			default:
				CallLogger.logSyncEvent("PUSH", "Ping failed with status " + ping.mStatus);
				return false;
		}
	}

	/** Syncs the folders a Ping reported; the version subclasses do it. */
	protected boolean updateSyncKeys(ArrayList<Folder> flds, SecurityConfig sc)
	{
		// The base returns false, so a Ping that reports changed folders fails unless a subclass
		// overrides this.
		return false;
	}

	/**
	 * Protected factories that a version subclass can override; the base builds the plain request
	 * types.
	 */
	protected ASRequestClearSync getClearSyncRequest(String BaseURL, ArrayList<Folder> FolderList, String User, String Domain)
	{
		return new ASRequestClearSync(BaseURL, FolderList, User, Domain);
	}

	protected ASRequestGetEstimate getItemEstimateCommand(ArrayList<Folder> flds)
	{
		return new ASRequestGetEstimate(mAccountParams.getActiveSyncURI(), this, flds, mAccountParams.UserID, mAccountParams.Domain);
	}

	protected ASRequestSendMailStreamed getSendMailRequest(String activeSyncURI, String sFile, MailMessage msg, Folder parentFolder,
			String userID, String domain, boolean disableSmarts)
	{
		return new ASRequestSendMailStreamed(activeSyncURI, sFile, msg, parentFolder, userID, domain, disableSmarts);
	}
}
