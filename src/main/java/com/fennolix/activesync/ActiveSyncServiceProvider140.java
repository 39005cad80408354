/*
 * Provides the account-level behaviour for protocol version byte 0x8C, building on
 * ActiveSyncServiceProvider121. It builds version-specific sync and estimate requests, reports
 * notes and SMS sync as supported, fetches free/busy data and switches SMS sync on or off. Each
 * network method calls initializeForCall first and then sends through mAS.sendASRequest, passing
 * wrapper objects that carry the HTTP status back. On status 449 the free/busy path reloads the
 * account's SecurityConfig, provisions, saves the config and resends the same request once.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.exchange.WebServiceProxyBase;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Date;

public class ActiveSyncServiceProvider140 extends ActiveSyncServiceProvider121 {

	public ActiveSyncServiceProvider140() {
		// The field is static, so every request built afterwards uses this byte. This constructor
		// runs after the parent constructor, so it replaces any value the parent set, and a
		// subclass constructor can replace it again.
		ActiveSyncRequestBase.mProtocolVersion = (byte) 0x8C;
	}

	@Override
	protected ASRequestSync getSyncRequest(String activeSyncURI,
			ArrayList<Folder> flds, ArrayList<DBBase> changeQueue,
			String userID, String domain) {

		// The URI, user and domain come from mAccountParams rather than from the arguments. The
		// last argument is true when HTML email is disabled.
		return new ASRequestSync140(mAccountParams.getActiveSyncURI(), flds,
				this, changeQueue, mAccountParams.UserID,
				mAccountParams.Domain, !mAccountParams.isHTMLEmailEnabled());
	}

	@Override
	public boolean supportsNotes() {
		return true;
	}

	@Override
	public boolean canSyncSMS() {
		return true;
	}

	@Override
	protected ASRequestGetEstimate getItemEstimateCommand(ArrayList<Folder> flds) {
		return new ASRequestGetEstimate140(mAccountParams.getActiveSyncURI(), this,
				flds, mAccountParams.UserID, mAccountParams.Domain);
	}

	@Override
	public ArrayList<FreeBusyData> getFreeBusyInfo(ArrayList<String> emailID, Date StartDate, int nDays, int BlocksSizeMins)
	{
		try {
			CallLogger.Log("Getting FreeBusy");
			StringBuilder sbError = new StringBuilder();
			
			if (!initializeForCall(sbError))
				return null;
			ASRequestResolveRecipients req = new ASRequestResolveRecipients(mAccountParams.getActiveSyncURI(),emailID,mAccountParams.UserID, mAccountParams.Domain, StartDate, nDays,false);
	        BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			ArrayList<FreeBusyData> fbdata = new ArrayList<FreeBusyData>();
			// The parsed response goes into fbdata, which sendASRequest receives as its last
			// argument, while httpResult carries the HTTP status back.
			mAS.sendASRequest(null,req,sbError,bRepolicy,timedOut,httpResult,fbdata);
			// 449: server requires re-provisioning before retrying the request
			if (httpResult.Value == 449)
			{
				SQLiteDatabase db = this.getDatabase(mContext, false, true);
				try
				{
					SecurityConfig sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					// A provisioning status of 4 stops here and returns null with no retry. Any
					// other status resends the same request once into the same fbdata list.
					if (polstatus == 4)
						return null;
					mAS.sendASRequest(null,req,sbError, bRepolicy,timedOut,httpResult,fbdata);
				}
				catch(Exception ex2)
				{}	
			}

			// Each entry receives the query start, day count and block size through setDates. If
			// the server returned nothing, the list is empty and is returned as is.
			for (int i=0; i < fbdata.size(); i++)
				fbdata.get(i).setDates(StartDate,nDays,BlocksSizeMins);
			return fbdata;
		}catch(Exception ex)
		{
			CallLogger.Log("Exception getting freebusy data :" + ex.getMessage());
		}
		return null;
	}

	@Override
	public boolean enableDisableSMSSync(boolean bEnable, StringBuilder sb)
	{
		try {
			if (!initializeForCall(sb))
				return false;
			
			// The local outbox flag is saved before the server is told, so it changes even if the
			// request later fails. A missing outbox returns false without contacting the server.
			Folder fldOut = Folder.getOutboxFolder(BaseServiceProvider.getAppDatabase());
			if (fldOut == null)
				return false;
			fldOut.IsEnabled = bEnable;
			fldOut.save(getAppDatabase(), null);

			ASRequestSetSMSSync asrg = new ASRequestSetSMSSync(mAccountParams.getActiveSyncURI(), bEnable, mAccountParams.UserID, mAccountParams.Domain);
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);

			ActiveSyncResponseBase asrb = mAS.sendASRequest(null, asrg, sb, bRepolicy, timedOut, httpResult, null);
			// The call succeeds only when the reply's class is exactly ASResponseSettings. Null or
			// any other class, including a subclass, counts as failure.
			return (asrb != null && asrb.getClass().equals(ASResponseSettings.class));
		}
		catch(Exception ex)
		{
			// The exception is reported both into the caller's sb and to the log.
			String err = ex.getMessage() + "-> Setting SMS";
			sb.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
			return false;
		}
	}
}
