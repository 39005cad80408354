/*
 * Synchronizes a local store of mail, calendar, contacts, tasks and notes with a server by sending
 * request objects through mAS, and also handles single operations: sending, moving, meeting
 * replies, attachment downloads, directory and message searches, out-of-office settings and
 * certificate checks. synchronizeAll takes mLockSync, gathers pending local changes with
 * getChangeQueue, then picks and orders the folders to sync. It asks getItemEstimates for a
 * progress total and hands the folders, one at a time or in batches, to syncMultipleFolders. That
 * method repeats sync requests while the server reports more elements, saving folder sync keys
 * between rounds, and then calls itself once with bApplyChanges true to upload changes for folders
 * that have them. Several single operations react to a policy-refresh signal by calling
 * provisionActiveSync, saving the security config and resending once; they give up when
 * provisioning returns 4.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.activesync.core.MIMEWriterFile;
import com.fennolix.crypto.SMIMEUtils;
import com.fennolix.daemon.PushThread;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.SecurityOverride;
import com.fennolix.data.appobjects.Task;
import com.fennolix.exchange.WebServiceProxyBase;
import com.fennolix.exchange.e2003.Exchange2003ServiceProvider;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.ConnectionWrapper;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.PreferenceChecker;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ActiveSyncServiceProvider25 extends ActiveSyncServiceProvider
{
	/**
	 * Sets the protocol version as a static field of ActiveSyncRequestBase, so constructing this
	 * provider changes the value process-wide until something else assigns it.
	 */
	public ActiveSyncServiceProvider25()
	{
		ActiveSyncRequestBase.mProtocolVersion = 25;
	}
	
	/**
	 * Free/busy delegate; when non-null, getFBProvider returns it instead of building a new
	 * provider.
	 */
	protected BaseServiceProvider mFBProvider=null;
	
	/**
	 * Returns the sum of the change counts from the per-folder sync calls, or 0 when it stops
	 * early. It stops early when the lock is not acquired, there is no connection, there is no
	 * security config, or no folders are left to sync. Only the config and folder checks write to
	 * sbError; the other outcomes are logged or shown in the status bar.
	 */
	@Override
	public int synchronizeAll(StatusBarUpdater uiUpdater, ArrayList<Folder> foldersToCheck, 
			ArrayList<MailMessage> AddedChangedMail, ArrayList<Contact> addedChangedContacts, ArrayList<String> DeletedMailIDs, 
			AccountParameters AccountParams, BoolWrapper bMoreChanges, IntWrapper nNewMails, StringBuilder sbError)
	{
		int TotalChanges=0;
		try
		{
			// Runs before waiting for the lock; the outer finally pairs it with
			// clearOverdueConnection on every exit, including the early returns.
			killOverdueConnection();
			// Waits up to 60 seconds. On timeout the sync aborts only if mLastConnectionStartTime
			// is non-zero. When it is zero, the lock object is replaced with a new ReentrantLock
			// and taken, so this call proceeds while any earlier holder still owns the old object,
			// and later callers contend on the new one.
			if (!mLockSync.tryLock(60,TimeUnit.SECONDS))
			{
				if (mLastConnectionStartTime!=0)
				{
					StoopidHelpers.emergencyLog("Unable to acquire Sync Lock. Aborting Sync, isUpdating="+isUpdating);
					StoopidHelpers.emergencyLog("Last request :"+ActiveSyncConnection.getOutstandingRequestDetails());
					CallLogger.logSyncEvent("SYNC","Unable to acquire Sync Lock. Aborting Sync, isUpdating="+isUpdating);
					// The outer finally still calls unlock on a lock this thread does not hold;
					// ReentrantLock throws IllegalMonitorStateException for that, and the empty
					// catch there absorbs it.
					return TotalChanges;
				}
				else
				{
					mLockSync = new ReentrantLock();
					mLockSync.lock();
				}
			}
			boolean bError=false;
			try
			{
					
				// isUpdating is reset by both finally blocks, so it is false again after any exit;
				// liveUpdatePushStatus is called after each change of it.
				isUpdating=true;
				NitroidMain.liveUpdatePushStatus();
				UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.synchronizing_), mContext.getString(R.string.initializing_connection_));
				// Both connection checks return 0 with bError set, so the inner finally still
				// refreshes alarms and views but skips the completion message.
				if (!initializeForCall(sbError))
				{
					bError=true;
					NitroidMain.liveUpdatePushStatus();
					UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.synchronization_error), mContext.getString(R.string.not_connected_to_a_network));
					CallLogger.Log("Aborting sync, no connection");
					return TotalChanges;
				}
				
				if (!isConnected(MainApp.Instance))
				{
					bError=true;
					NitroidMain.liveUpdatePushStatus();
					UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.synchronization_error), mContext.getString(R.string.not_connected_to_a_network));
					CallLogger.Log("Aborting sync, no connection");
					return TotalChanges;
				}
				initConnectionStatus();
				
				
				SecurityConfig sc = null;		
				SQLiteDatabase db = getDatabase(mContext, false, true);
				ArrayList<Folder> flds = null;
				
				ArrayList<DBBase> changeQueue = null;
	
				
				try
				{
					// An exception anywhere in this block leaves any value not yet assigned as
					// null, and the checks after the block then end the sync.
					NotificationMails.makeMailsStale(db);
				
					// Collect all changes to sync
					changeQueue = getChangeQueue(db);
					
					// Get the security configuration
					sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					
					
					// Get a list of all folders to sync
					flds = Folder.getEnabledFolders(db);
					
					// The inbox is a fallback used only when no folder is enabled; otherwise it is
					// synced only if getEnabledFolders returned it.
					Folder fldin = Folder.getInboxFolder(db);
					
					if (fldin!=null)
					{
						if (flds.size()==0)
							flds.add(fldin);
					}
					
					// Restrict the sync to the requested folders and the folders that have local changes
					if (bUploadOnNextSync || (changeQueue!=null && changeQueue.size()>0) || (foldersToCheck!=null && foldersToCheck.size()>0) )
					{
						// Narrowing applies when an upload was requested, local changes are
						// pending or the caller named folders. Example: enabled Inbox, Calendar
						// and Contacts, foldersToCheck = [Inbox] and one pending contact edit give
						// [Inbox, Contacts]. With bUploadOnNextSync set but no requested folders
						// and no changes, the list becomes empty and the sync stops with No
						// enabled folders found.
						ArrayList<Folder> tfolders = new ArrayList<Folder>();
						CallLogger.Log("Syncing only :");
						for (int j=0;j<flds.size();j++)
						{
							if (PushThread.containsFolder(foldersToCheck, flds.get(j)) || ASRequestSync.folderHasChanges(flds.get(j), changeQueue))
							{
								tfolders.add(flds.get(j));
								CallLogger.Log(flds.get(j).Name);
							}						
						}
						flds = tfolders;
					}		
				}
				catch(Exception ex)
				{
					
				}finally
				{
					// Cleared in finally so an upload request is consumed by this run even when
					// loading throws.
					bUploadOnNextSync=false;
				}
				
				// Check if the configuration was loaded..
				if (sc==null)
				{
					// Both checks return before ASResponseSync is configured and neither sets
					// bError, so the completion message is still shown by the finally.
					sbError.append("Could not load security configuration");
					return TotalChanges;
				}
					
				// make sure there are folders to check
				if (flds==null || flds.size()==0)
				{
					sbError.append("No enabled folders found");
					return TotalChanges;
				}
				
				// Sorts in place so email folders are synced first, then calendars, then the rest.
				reorderFolders(flds);
				
				
				// now.. we sync the folders
				ASResponseSync.setSaveResponseMode(true);
				// Static state on ASResponseSync holding this provider and the nNewMails counter
				// for the whole run; the finally below resets the provider to null.
				ASResponseSync.setServiceProvider(this);
				ASResponseSync.setNewEmailsCounter(nNewMails);
				
				try
				{

					// Baseline size: syncMultipleFolders appends changes produced by requests and
					// responses to changeQueue, so a different size afterwards triggers
					// processOutboundMails. Example: 3 queued changes plus 1 appended give 4,
					// which differs from 3. changeQueue is non-null here because getChangeQueue
					// never returns null and runs before the config load that the sc check depends
					// on.
					int nOriginalChangeCount = changeQueue.size();
					
					//make estimates
					int nItems = getItemEstimates(sc, flds);
					// getItemEstimates returns -1 only for HTTP 401; that case skips all folder
					// syncing, while the trimming, cleanup and refresh-time steps below still run.
					if (nItems<0)
					{
						CallLogger.Log("Aborting sync (401) in getItemEstimates");
						StatusBarUpdater.setStatus(mContext.getString(R.string.synchronization_error), mContext.getString(R.string.access_denied_please_update_your_password_in_settings));
						StartupReceiver.notifyPasswordFailure(mAccountParams);
						bError=true;
					}
					else
					{
						StatusBarUpdater.setProgressMax(nItems);
					
						// One folder per request on this path; a -1 result (HTTP 401) stops the
						// loop, so later folders are not synced in this run.
						if ( !this.supportsMultiFolderSync())
						{
							for (int j=0;j<flds.size();j++)
							{
								
								int ChangeCount = syncFolder(flds.get(j), sc, nNewMails, changeQueue, false, sbError, this.mLastConnectionWrapper);
								if (ChangeCount==-1)
								{
									CallLogger.Log("Aborting sync (401) in sync");
									break;
								}
								else
									TotalChanges+=ChangeCount;
							}
						}
						else
						{
							// Batches default to 100 folders unless the account has a positive
							// MaxFolderSyncLimit, which syncMultipleFolders stores from a status
							// 15 response. Example: 250 folders with no limit give batches of 100,
							// 100 and 50.
							int FolderSyncBatchSize = 100;
							if (mAccountParams.MaxFolderSyncLimit>0)
								FolderSyncBatchSize = mAccountParams.MaxFolderSyncLimit;
								
							CallLogger.Log("Looking for next batch to sync.");
							
							// A copy is drained so flds keeps the full list for the final log
							// line.
							ArrayList<Folder> RemainingItems = new ArrayList<Folder>();
							RemainingItems.addAll(flds);
							
							while (RemainingItems.size()>0)
							{
								ArrayList<Folder> CurrentBatch = new ArrayList<Folder>();
								for (int j=0;j<FolderSyncBatchSize && RemainingItems.size()>0;j++)
								{
									Folder f = RemainingItems.get(0);
									CurrentBatch.add(f);
									RemainingItems.remove(0);
								}
								CallLogger.Log("Syncing a batch of "+CurrentBatch.size()+" folders.");
								int ChangeCount = this.syncMultipleFolders(CurrentBatch, sc, nNewMails, changeQueue, false, sbError,this.mLastConnectionWrapper);
								// Unlike the single-folder path, a -1 here does not stop later
								// batches; it is only left out of the total.
								if (ChangeCount!=-1)
									TotalChanges+=ChangeCount;
							}
							
							CallLogger.Log("Completed syncing of a total of "+flds.size()+" folders.");
						}
						
						if (changeQueue!=null && changeQueue.size()!=nOriginalChangeCount)
						{
							processOutboundMails(uiUpdater, sbError);
						}
					}
					// Opportunistic trimming and attachment cleanup
					trimDatabase(mAccountParams);
					
					// Cleanup runs after every estimate outcome, including the 401 case, since
					// only an exception skips it.
					BlobDBHelper.cleanupUnusedBLOBS(false);
					StartupReceiver.startAttachmentCleanup(mAccountParams);
					
					// we are done
					mAccountParams.LastRefreshTime= new Date(Calendar.getInstance().getTimeInMillis());
					// Stamps and persists the refresh time; reached even after a 401 for the same
					// reason.
					updateSyncParameters(mAccountParams, mAccountParams.AccountID);
					// check the pref time settings
					if (PreferenceChecker.updatePreferenceIfNeeded(mAccountParams))
					{
						// When the preference checker changed the account, the account is written
						// to and reloaded from the app database, and SecurityOverride is cleared.
						CallLogger.logSyncEvent("SYNC","Updated preference information successfully");
						mAccountParams.update(this.getAppDatabase(), null);
						mAccountParams.reload(this.getAppDatabase());
						SecurityOverride.clear();
					}
					
				}catch (Exception ex)
				{
					
				}
				finally
				{
					// Reset even on exception so the static provider does not outlive this run.
					ASResponseSync.setServiceProvider(null);
					StatusBarUpdater.clearProgress();
				}
			}catch (Exception ex)
			{
				CallLogger.Log("Exception in synchronizeall :",ex);
			}
			finally
			{
				// Runs on every exit after the lock was obtained, including the early returns for
				// no connection, no config and no folders.
				CallLogger.Log("Updating next alarms");
				RefreshAppointmentAlarms();
				CallLogger.Log("Done next alarms");
				RefreshManager.performRefresh();
				isUpdating=false;
				
				NitroidMain.liveUpdatePushStatus();
				if (!bError)
					UIHelpers.showCompletionTime(mContext.getString(R.string.synchronization_complete));
				
			}
		}
		catch (Throwable t)
		{
			CallLogger.logSyncEvent("SYNC","Throwable in synchronizeall :"+ t.getMessage());
		}
		finally
		{
			clearOverdueConnection();
			isUpdating=false;
			// Also reached when the lock was never obtained; unlock then throws
			// IllegalMonitorStateException, which the empty catch absorbs.
			try{mLockSync.unlock();}catch(Throwable t){}
		}
		return TotalChanges;
	}

	/**
	 * Stable partition of the list in place by getASFolderTypeString: Email first, then Calendar,
	 * then the rest, each group keeping its order. Example: [Contacts, Inbox, Calendar, Sent],
	 * with Inbox and Sent typed Email, becomes [Inbox, Sent, Calendar, Contacts]. The caller keeps
	 * using the same list object, so it is cleared and refilled rather than replaced.
	 */
	private void reorderFolders(ArrayList<Folder> flds) 
	{
		
		// email folders first, then calendars, then everything else
		if (flds==null || flds.size()==0)
			return;
		
		ArrayList<Folder> emls = new ArrayList<Folder>();
		ArrayList<Folder> cals = new ArrayList<Folder>();
		ArrayList<Folder> nonemls = new ArrayList<Folder>();
		
		for (int i=0; i < flds.size();i++)
		{

			Folder fld = flds.get(i);
			
			if (fld.getASFolderTypeString().equals("Email"))
			{
				emls.add(fld);
			}
			else if (fld.getASFolderTypeString().equals("Calendar"))
			{
				cals.add(fld);
			}
			else
				nonemls.add(fld);
		}
		

		flds.clear();
		
		flds.addAll(emls);
		flds.addAll(cals);
		flds.addAll(nonemls);
		
		return;
		
	}


	/**
	 * Returns false without building or sending any request.
	 */
	@Override
	public boolean DeleteItem(String ItemID)
	{
		return false;
	}
	
	
    /**
     * Collects rows of five types that match Direction 2 and Status 2 or 4, in the order mail,
     * contacts, events, tasks, notes. Mail is ordered by SendAction then _id, and the other types
     * by Operation. The result is never null: a null load is skipped, and an exception stops
     * collecting and returns the rows gathered so far.
     */
    private ArrayList<DBBase> getChangeQueue(SQLiteDatabase db)
    {
    	ArrayList<DBBase> changes = new ArrayList<DBBase>();

            	
    	try{
	    	MailMessage mms = new MailMessage();
	    	String error="";
	    	
	    	ArrayList<DBBase>  msgs = mms.loadWhere(db, false, mms.getColumnNames(),
	    			"Direction=? and Status in(?,?)  ORDER by SendAction, _id", new String[]{ "2", "2", "4" },null,null,null,null,error);
	    	if (msgs!=null)
	    		changes.addAll(msgs);
	    	
	    	// Get the contacts that have changes
	    	Contact cnt = new Contact();
	    	ArrayList<DBBase>  cnts = cnt.loadWhere(db, false, null,
	    			"Direction=? and Status in(?,?)  ORDER by Operation", new String[]{ "2", "2", "4" },null,null,null,null,error);
	    	if (cnts!=null)
	    		changes.addAll(cnts);
	    	
	    	// Get the calendar items that have changes
	    	Event evt = new Event();	    	
	    	ArrayList<DBBase>  evts = evt.loadWhere(db, false, null,
	    			"Direction=? and Status in(?,?)  ORDER by Operation", new String[]{ "2", "2", "4" },null,null,null,null,error);	    	
	    	if (evts!=null)
	    		changes.addAll(evts);
	    	
	    	Task tsk =  new Task();
	    	ArrayList<DBBase>  tsks = tsk.loadWhere(db, false, null,
	    			"Direction=? and Status in(?,?)  ORDER by Operation", new String[]{ "2", "2", "4" },null,null,null,null,error);	    	
	    	if (tsks!=null)
	    		changes.addAll(tsks);
	    	
	    	Note nt = new Note();
	    	ArrayList<DBBase>  nts = nt.loadWhere(db, false, null,
	    			"Direction=? and Status in(?,?)  ORDER by Operation", new String[]{ "2", "2", "4" },null,null,null,null,error);
	    	if (nts!=null)
	    		changes.addAll(nts);
    	}catch(Exception ex){}
	    	return changes;
    	
    	
    }    
    

       
    
    /**
     * Overload with no ConnectionWrapper, used by the fetch-all methods. Without a wrapper, the
     * connection start time and thread are not recorded and a forced kill is not detected.
     */
    private int syncFolder(Folder folder, SecurityConfig  sc, IntWrapper newMails, ArrayList<DBBase> changeQueue, boolean bApplyChanges, StringBuilder sbError)
    {
    	return syncFolder(folder, sc, newMails, changeQueue, bApplyChanges, sbError,null);
    }
    
    /**
     * Wraps the folder in a one-element list, so its result is exactly that of
     * syncMultipleFolders.
     */
    private int syncFolder(Folder folder, SecurityConfig  sc, IntWrapper newMails, ArrayList<DBBase> changeQueue, boolean bApplyChanges, StringBuilder sbError, ConnectionWrapper cw)
    {
    	int ChangeCount=0;
    	ArrayList<Folder> flds = new ArrayList<Folder>();
    	flds.add(folder);
    	
    	ChangeCount = syncMultipleFolders(flds, sc, newMails, changeQueue, bApplyChanges, sbError, cw);

    	return ChangeCount;
    }
    
    
    
    /**
     * Syncs a set of folders with one request per round. Download rounds repeat while the response
     * sets mMoreElements. Afterwards, if the pass was download-only and HTTP was 200, it recurses
     * once with bApplyChanges true for the folders with queued changes; the inner call cannot
     * recurse again because its bApplyChanges is true. Returns -1 on HTTP 401 and otherwise
     * ChangeCount, which this method leaves at 0.
     */
    private int syncMultipleFolders (ArrayList<Folder> flds,  SecurityConfig  sc, IntWrapper newMails, ArrayList<DBBase> changeQueue, boolean bApplyChanges, StringBuilder sbError, ConnectionWrapper cw)
    {
		int ChangeCount = 0;
		
    	// Empty input returns before any request; the upload pass below can pass an empty list,
    	// which ends here, and this also protects the flds.get(0) status calls.
    	if (flds.size()==0)
    		return 0;
    	
    	for (Folder folder : flds)
    	{
    		
    		CallLogger.Log("Synchronizing folder "+folder.Name+ " Sync Key is :"+folder.ASSyncKey);
    		
    		// A null or "0" key wipes the folder's local rows through
    		// clearFolderForSyncInitialization before the first request of this call.
    		if (folder.ASSyncKey==null || folder.ASSyncKey.equals("0"))
    		{
    			CallLogger.logSyncEvent("SYNC", "sync key on folder "+folder.Name+" is NULL !");
    			clearFolderForSyncInitialization(folder);
    		}
    	}
    	
    	
		// Working copy of the changes to upload. It goes into requests only when bApplyChanges is
		// true, and it is emptied after each more-elements round of an upload pass so a change is
		// sent once. changeQueue itself only grows in this method.
		ArrayList<DBBase> tempChangeQueue = new ArrayList<DBBase>();
		tempChangeQueue.addAll(changeQueue);
		
		if (flds.size()>1)
			StatusBarUpdater.setStatus(mContext.getString(R.string.synchronizing), mContext.getString(R.string.folders));
		else
		{
			Folder fld = flds.get(0);
			StatusBarUpdater.setStatus(mContext.getString(R.string.synchronizing),mContext.getString(R.string.folder_)+" "+fld.Name);
		}
		
		IntWrapper httpResult;
		ActiveSyncResponseBase asrb;
		
    	while (true)
    	{
    		// Checked before every round: with under 2048 KB free, the method returns the current
    		// ChangeCount with no key save for that round. freeDBMemory runs each round before the
    		// check acts.
    		long lfreespace = DBHelpers.getAvailableSpaceKB();
    		BaseServiceProvider.freeDBMemory();
    		
    		if (lfreespace<2048)
    		{
    			CallLogger.Log("##### SYNC No space.. only "+lfreespace+" kb left");
    			StatusBarUpdater.setStatus(mContext.getString(R.string.synchronization_error), mContext.getString(R.string.low_storage_space_aborting));
    			return ChangeCount;
    		}
    		
    		// Download passes send null as the change list, so local changes go up only in the
    		// second, bApplyChanges pass.
    		ASRequestSync asrp = getSyncRequest(mAccountParams.getActiveSyncURI(), flds, bApplyChanges? tempChangeQueue : null, mAccountParams.UserID, mAccountParams.Domain);
    		BoolWrapper bRepolicy = new BoolWrapper();
    		BoolWrapper timedOut = new BoolWrapper();
    		
    		httpResult = new IntWrapper(0);
    		    		
    		// With a wrapper, the start time and thread are recorded and bForceKilled is reset, so
    		// the check after the response sees only a kill of this request.
    		if (cw!=null)
    		{
    			this.mLastConnectionStartTime=Calendar.getInstance().getTimeInMillis();
    			this.mLastConnectionThread=Thread.currentThread();
    			cw.bForceKilled=false;
    		}
    		
    		// The first send uses the redirect-following variant; the resend after reprovisioning
    		// below uses plain sendASRequest.
    		asrb = mAS.sendASRequestWithRedirect(null,asrp, sbError, bRepolicy, timedOut,httpResult,flds,cw);
    		
    		// check for HTTP - UNAUTHORIZED
    		if (httpResult.Value==401)
    		{
    			// HTTP 401 reports a password failure and returns -1 at once, without saving keys;
    			// the single-folder loop in synchronizeAll stops on this value.
    			StatusBarUpdater.setStatus(mContext.getString(R.string.synchronization_error), mContext.getString(R.string.access_denied_please_update_your_password_in_settings));
    			CallLogger.logSyncEvent("SYNC", "HTTP Error : "+httpResult.Value);
    			StartupReceiver.notifyPasswordFailure(mAccountParams);
    			return -1;
    		}
    		
    		// if we got a response, check for 144 error (means we need to re-policy)
    		if (asrb!=null && asrb.getClass().equals(ASResponseSync.class) && ((ASResponseSync) asrb).mStatus!=null)
    		{
    			
    			ASResponseSync syncResp = (ASResponseSync) asrb;
    			// status 144 indicates a policy change
    			if (syncResp.mStatus.equals("144"))
    			{
    				// Status 144 forces reprovisioning even when the transport did not set
    				// bRepolicy.
    				bRepolicy.Value=true;
    			}
    			
    			// status 15 reports the sync limit to use for folder batches
    			if (syncResp.mStatus.equals("15") && syncResp.mSyncLimit>0)
    			{
    				// The limit is saved on the account so synchronizeAll sizes its next folder
    				// batches with it.
    				mAccountParams.MaxFolderSyncLimit = syncResp.mSyncLimit;
    				SQLiteDatabase db = this.getDatabase();
    				mAccountParams.save(db, null);
    			}
    		}
    		
    		if (bRepolicy.Value)
    		{
    			// A provisioning status of 4 ends the call with 0 and no key save. Any other
    			// status rebuilds the request and resends it once, and that second result
    			// continues through the checks below.
    			int polstatus = provisionActiveSync(sc);
    			saveSecurityConfig(sc);
    			
    			if (polstatus == 4)
    			{
    				return 0;
    			}
    			else
    			{
    				// we are re-policied sucessfully, try the original request again
    				asrp = getSyncRequest(mAccountParams.getActiveSyncURI(), flds, bApplyChanges? tempChangeQueue : null, mAccountParams.UserID, mAccountParams.Domain);
    				asrb = mAS.sendASRequest(null,asrp, sbError, bRepolicy, timedOut,httpResult, flds,cw);
    			}
    		}
    		
    		// Check if we were forcefully killed.. 
    		if (cw!=null && cw.bForceKilled)
    		{
    			// A killed connection keeps the stored keys, so the next sync resumes from the
    			// keys saved before this round.
    			CallLogger.logSyncEvent("SYNC", "NOT updating folder keys since connection was KILLED");
    		}
    		else
    		{
	    		// Save the folders with the new keys
	    		if (asrb!=null)
	    			saveFolders(flds);
    		}
    		
    		// status 12: the folder hierarchy has to be refreshed
    		if (asrb!=null && asrb.getClass().equals(ASResponseSync.class) && ((ASResponseSync) asrb).mStatus!=null && ((ASResponseSync) asrb).mStatus.equals("12"))
    		{
    			// refresh the folders at this point
    			refreshActiveSyncFolders(true);
    			
    			// Status 12 refreshes the folder list and returns 0, skipping the upload pass and
    			// the final key save.
    			return 0;
    		}
    			
    		// if we got nothing back.. get out of here
    		if (asrb==null)
    		{
    			// look if we need to sync the changes now..
    			
    			ArrayList<Folder> changedFolders = new ArrayList<Folder>();
	    		// A null response ends the call. First, if HTTP was 200 on a download pass, the
	    		// folders with entries in changeQueue are still sent through the upload pass.
	    		for (Folder folder2 : flds)
	        	{
	        		if (ASRequestSync.folderHasChanges(folder2, changeQueue))
	        		{
	        			CallLogger.Log("Folder "+folder2.Name+" has changes, syncing it now.");
	        			changedFolders.add(folder2);
	        		}
	        	}
	        	
    			if (httpResult.Value==200 && !bApplyChanges && changedFolders.size()>0)
	        	{
	        		syncMultipleFolders(changedFolders, sc, newMails, changeQueue, true, sbError,cw);
	        	}
    						
    			return 0;
    		}
    		

    		// did we get anything ?
    		if (asrp.newChanges!=null && asrp.newChanges.size()>0)
    		{
    			// Changes produced while building the request are appended to changeQueue; that
    			// growth is what synchronizeAll compares against its starting size.
    			changeQueue.addAll(asrp.newChanges);
    		}
    		
    		if (asrb.getClass().equals(ASResponseSync.class))
    		{
    			ASResponseSync ass = (ASResponseSync)asrb;
    			// Changes reported by the parsed response join changeQueue in the same way.
    			if (ass.newChanges!=null && ass.newChanges.size()>0)
    				changeQueue.addAll(ass.newChanges);
    		}
    			
    		// see if there were more changes in an intermediate sync
    			if (asrb.getClass().equals(ASResponseSync.class) && ((ASResponseSync) asrb).mMoreElements)
    			{
    				// check if more elements are available
    				StatusBarUpdater.setStatus(mContext.getString(R.string.synchronizing), mContext.getString(R.string.getting_more_changes_));
        							
    				// Keys are saved before the next round so it resumes from them; on an upload
    				// pass, the sent changes are dropped from tempChangeQueue so they are not sent
    				// again.
    				CallLogger.Log("Looking for more changes..");
    				saveFolders(flds);
    				if (bApplyChanges)
    					tempChangeQueue.clear();
    				
    			}
    			else
    			{
    				// there were no more elements.. so get out of here..
    				break;
    			}
    		
    	}
    	
    	// check for status 4 at the end..
    	if (asrb.getClass().equals(ASResponseSync.class) && ((ASResponseSync) asrb).mStatus!=null && ((ASResponseSync) asrb).mStatus.equals("4"))
			{
    			// A final status 4 returns 0 without the upload pass or the final key save.
    			CallLogger.Log("error getting changes..");
    			return 0;
			}
		
    		
    		// Upload pass: after a download pass with HTTP 200, only folders with queued changes
    		// go back through this method with bApplyChanges true. Example: a batch of Inbox and
    		// Contacts with one queued contact edit re-runs just [Contacts]. With no changes the
    		// list is empty and the recursive call returns 0 immediately.
    		if (httpResult.Value==200 && !bApplyChanges)
    		{
    			// look if we need to sync the changes now..
    			
    			ArrayList<Folder> changedFolders = new ArrayList<Folder>();
	    		for (Folder folder2 : flds)
	        	{
	        		if (ASRequestSync.folderHasChanges(folder2, changeQueue))
	        		{
	        			CallLogger.Log("Folder "+folder2.Name+" has changes, syncing it now.");
	        			changedFolders.add(folder2);
	        		}
	        	}
	        	
    			// sync the folders that have changes..
	    		syncMultipleFolders(changedFolders, sc, newMails, changeQueue, true, sbError,cw);
    		}
    		
    			
    		// Saves keys for the whole set once more, after any upload pass has run.
    		saveFolders(flds);
    		
    		if (flds.size()>1)
    			UIHelpers.showCompletionTime(mContext.getString(R.string.synchronized_));
    		else
    		{
    			Folder fld = flds.get(0);
    			UIHelpers.showCompletionTime(mContext.getString(R.string.synchronized_)+" "+fld.Name);
    		}
    		
    		return ChangeCount;
    }
    
    
    
    /**
     * Returns -1 when the estimate ends with HTTP 401 and the total count when the reply is an
     * ASResponseGetEstimate. It returns 0 otherwise, including for a provisioning status of 4 and
     * any other reply type. Errors collect in a local StringBuilder and do not reach the caller.
     */
    private int getItemEstimates(SecurityConfig sc, ArrayList<Folder> flds)
    {
    	// go for the estimates..
		ASRequestGetEstimate asest = getItemEstimateCommand(flds);
		BoolWrapper bRepolicy = new BoolWrapper();
		BoolWrapper timedOut= new BoolWrapper();		
		IntWrapper httpResult = new IntWrapper(0);
		StringBuilder sbError = new StringBuilder();
				
		ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asest, sbError, bRepolicy, timedOut,httpResult, flds);
		if (bRepolicy.Value)
		{
			// On a repolicy signal, the same request object is sent once more after provisioning.
			int polstatus = provisionActiveSync(sc);
			saveSecurityConfig(sc);
			
			if (polstatus == 4)
			{
				return 0;
			}
			else
			{
				// we are re-policied sucessfully, try the original request again
				asrb = mAS.sendASRequest(null,asest, sbError, bRepolicy, timedOut,httpResult,flds);
			}
		}
		
		// Check if we got 401 in which case we cannot estimate (and cannot sync either)
		if (httpResult.Value==401)
		{
			return -1;
		}
		else  if (asrb!=null && asrb.getClass().equals(ASResponseGetEstimate.class))
		{
			ASResponseGetEstimate asrg = (ASResponseGetEstimate)asrb;
			return  asrg.getTotalCounts();
		}
		return 0;

    }
    
	/**
	 * Deletes local items of the folder's type before an initial sync. Tasks, events, contacts and notes
	 * with a NULL FolderID are deleted along with the folder's own rows. Mail rows of the folder
	 * are deleted whatever the folder type. Errors are swallowed.
	 */
	private void clearFolderForSyncInitialization(Folder folder)
	{
		
			SQLiteDatabase db = getDatabase(mContext, false, true);
			
			try
			{
				String error="";
				// The folder's FolderID is converted to a string and used as the bind argument for
				// every delete below.
				String[] folderArgs = new String[]{ String.valueOf(folder.FolderID) };
				Task tsk = new Task();
				if (folder.FolderType.equals("IPF.Task"))
					tsk.deleteWhere(db, "FolderID=? or FolderID IS NULL", folderArgs, error);
				
				Event evt = new Event();
				if (folder.FolderType.equals("IPF.Appointment"))
					evt.deleteWhere(db, "FolderID=? or FolderID IS NULL", folderArgs, error);
				
				Contact ct = new Contact();
				if (folder.FolderType.equals("IPF.Contact"))
					ct.deleteWhere(db, "FolderID=? or FolderID IS NULL", folderArgs, error);
				
				Note nt = new Note();
				if (folder.FolderType.equals("IPF.StickyNote"))
					nt.deleteWhere(db, "FolderID=? or FolderID IS NULL", folderArgs, error);
				
				MailMessage msg= new MailMessage();
				msg.deleteWhere(db, "FolderID=?", folderArgs, error);
				
			}catch(Exception ex)
			{
			}
			
	}    
    
    /**
     * Persists the current sync keys of the given folders; an exception is caught and ignored, so
     * callers cannot tell whether the keys were written.
     */
    protected void saveFolders(ArrayList<Folder> flds)
	{
		
		SQLiteDatabase db = getDatabase(mContext, false, true);
		
		try
		{
		
			Folder.updateSyncKeys(db,flds);
			
		}catch (Exception ex)
		{
			
		}
	}

	/**
	 * Protected factory that subclasses can override. It builds the sync request from
	 * mAccountParams and this provider, with the final constructor flag false; syncMultipleFolders
	 * passes a null changeQueue for download passes.
	 */
	protected ASRequestSync getSyncRequest(String activeSyncURI, ArrayList<Folder> flds, ArrayList<DBBase> changeQueue, String userID, String domain) 
	{
		return new ASRequestSync(mAccountParams.getActiveSyncURI(), flds, this, changeQueue, mAccountParams.UserID, mAccountParams.Domain,false);
	}

	/**
	 * Returns before locking when initializeForCall fails. Unlike synchronizeAll, it waits on
	 * mLockSync without a timeout, so it blocks while a sync holds the lock.
	 */
	@Override
	public void refreshInboxFolders() 
	{
		StringBuilder sbError = new StringBuilder();
		if (!initializeForCall(sbError))
		{
			return;
		}
		
		try{mLockSync.lock();
		SQLiteDatabase db = getDatabase(mContext, false, true);
		refreshInboxFolders(db);
		}
		catch(Throwable tt)
		{
			
		}
		finally{try{mLockSync.unlock();}catch(Throwable t){}}
	}
	
	@Override
	public void refreshInboxFolders(SQLiteDatabase db) 
	{
		// This method and updateInBoxID both rebuild the folder list through
		// refreshActiveSyncFolders with the flag set.
		refreshActiveSyncFolders(db, true);
	}
	
	@Override
	public void updateInBoxID(SQLiteDatabase db) 
	{
		refreshActiveSyncFolders(db, true);
	}

	/**
	 * Sends outbound mail first, then runs a full synchronizeAll with flds as the requested
	 * folders, then raises new-mail notifications from the count that run filled in. Returns true
	 * whatever the outcome.
	 */
	@Override
	protected boolean updateSyncKeys(ArrayList<Folder> flds, SecurityConfig sc) 
	{
		BoolWrapper bMoreChanges = new BoolWrapper();
		IntWrapper nNewMails = new IntWrapper(0);
		StringBuilder sbError = new StringBuilder();
		
		processOutboundMails(null,sbError);
		synchronizeAll(null, flds, null, null, null, mAccountParams, bMoreChanges, nNewMails, sbError);
		StartupReceiver.handleNewMail(mContext, mAccountParams.isNotifyOnNewEmail(), nNewMails);
		return true;
	}


	/**
	 * Empty body: a notification does not start a sync in this provider.
	 */
	@Override
	public void startSyncOnNotification(ArrayList<Folder> flds) 
	{
		
	}
	
    /**
     * Builds the message MIME into a file, S/MIME-signs it when needed, and posts it. Returns true
     * only for HTTP 200 with a send status of 1, or with no send-status reply; on success the
     * temporary files and attachments are cleaned up.
     */
    @Override
    public boolean SendMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg, BoolWrapper bwQuotaExceeded, StringBuilder sbError)
    {
    	if (!initializeForCall(sbError))
			return false;
		
		
		if (msg==null)
			return false;
		
		String sub = "";
		if (msg.Subject!=null)
			sub=msg.Subject;
		StatusBarUpdater.setStatus(mContext.getString(R.string.sending_message), sub);
		MIMEWriterFile mw = new MIMEWriterFile();
		SQLiteDatabase db = getDatabase();
		Folder parentFolder = null;
		SecurityConfig sc = null;
		MailMessage org = null;
		
		// Smart mode starts from the account setting. It is turned off for S/MIME messages, for
		// originals with no direction or from search results (unless canSmartRespondToSearch
		// allows them), for quoted non-forward replies under protocol 120, and when getLotusMode
		// is set.
		boolean disableSmarts = mAccountParams.disableSmartReply();
		if (msg.isSMIME())
			disableSmarts = true;
		
		StringBuilder sbMessageHeaderIfSMIME = new StringBuilder();
		
		if (db!=null)
		 {
			try
			{
				sc = SecurityConfig.getConfig(db, accountParams.AccountID);
				if (msg.FolderID!=null)
				{
					parentFolder = Folder.getFolderForFolderID(db, msg.FolderID);
				}
				
				// The original is loaded only for messages that quote it. The parent folder comes
				// from msg.FolderID, else from the original's BodyAbstract used as a folder ID,
				// else from the original's FolderID.
				if (msg.OriginalMessageID!=null && msg.QuoteOriginal)
				{
					org = MailMessage.getMessageForMessageID(db, msg.OriginalMessageID);
					// without a parent folder, take it from the original message
					if (org!=null && parentFolder==null && (org.FolderID!=null || org.BodyAbstract!=null))
					{
						if (org.BodyAbstract!=null)
							parentFolder = Folder.getFolderForFolderID(db, org.BodyAbstract);
					}
					if (parentFolder==null && org!=null)
						parentFolder = Folder.getFolderForFolderID(db,org.FolderID);
				}

				if (!disableSmarts)
				{
					// canSmartRespondToSearch is false in this class, so an original from a search
					// result turns smart mode off here.
					if (org!=null && org.IsSearchResult && canSmartRespondToSearch())
					{
						msg.setSearchResponse(true);
					}
					else if (org!=null && (org.Direction ==MailMessage.MSG_DIRECTION_NONE|| org.IsSearchResult))
					{
						disableSmarts = true;
					}
				}
				
				if (!disableSmarts && SecurityConfig.getProtocolVersion()==120 
						&& msg.SendAction!=MailMessage.MSG_SEND_ACTION_FORWARD && msg.QuoteOriginal)
					disableSmarts=true;
				
				if (ActiveSyncRequestBase.getLotusMode())
					disableSmarts=true;
				
				// forceTextReplies is true in this class, so every message other than a plain send
				// that still uses smart mode goes out with a Text body.
				if (forceTextReplies() && !disableSmarts && msg.SendAction!=MailMessage.MSG_SEND_ACTION_SEND)
					msg.BodyFormat="Text";
				
				// The header builder is passed to the MIME writer and later to signStream for
				// S/MIME messages; a writer failure returns false before any request is sent.
				if (!mw.writeMIMEForSendMail(msg, db, accountParams,disableSmarts, sbMessageHeaderIfSMIME))
				{
					String sErr = "Failed to generate the MIME body for message";
					sbError.append(sErr);
					CallLogger.Log(sbError.toString());
					return false;
				}
			}catch (Exception ex)
			{
				CallLogger.Log("Exception in Send Message", ex);
				sbError.append("Exception :"+ex.getMessage());
				return false;
			}
		 }
		
		
		// Name of the body file handed to the send request; signing replaces it with the name it
		// returns, or null on failure.
		String sFile = "sendmail.txt";
		
		// handle cases where we need to SMIME sign the message
		if (msg.isSMIME())
		{
			sFile = SMIMEUtils.signStream(msg, sFile,sbMessageHeaderIfSMIME);
			if (sFile==null)
			{
				sbError.append("S/MIME Failed to SIGN message");
				CallLogger.Log(sbError.toString());
				StatusBarUpdater.setStatus(mContext.getString(R.string.s_mime_signing_failed), sub);
				return false;
			}
		}
		
		ASRequestSendMailStreamed asrp = getSendMailRequest(mAccountParams.getActiveSyncURI(), sFile,  msg, parentFolder, mAccountParams.UserID, mAccountParams.Domain, disableSmarts);
		BoolWrapper bRepolicy = new BoolWrapper();
		BoolWrapper timedOut = new BoolWrapper();
		IntWrapper httpResult = new IntWrapper(0);
		
		
		// The request is resent once after reprovisioning; a provisioning status of 4 or an
		// exception during it returns false.
		ActiveSyncResponseBase asrb =mAS.sendASRequest(null,asrp, sbError,bRepolicy,timedOut,httpResult,null);
		if (bRepolicy.Value)
		{
			try
			{
				int polstatus = provisionActiveSync(sc);
				saveSecurityConfig(sc);
				
				if (polstatus == 4)
				{
					return false;
				}
				else
				{
					// we are re-policied sucessfully, try the original request again
					asrb = mAS.sendASRequest(null,asrp, sbError, bRepolicy,timedOut,httpResult,null);
				}
			}catch (Exception ex)
			{
				String sErr = "Exception :"+ex.getMessage();
				sbError.append(sErr);
				CallLogger.Log(sbError.toString());
				StatusBarUpdater.setStatus(mContext.getString(R.string.failed_send), sub);
				return false;
			}
		}
		
		// Defaults to success, so a 200 reply that is null or of another type counts as sent.
		// Example: HTTP 200 with sendstatus 3 sets SendStatus to 3 and returns false below.
		int SendStatus=1;
		if (asrb!=null && asrb.getClass().equals(ASResponseSendMail.class))
		{
			ASResponseSendMail rsm = (ASResponseSendMail)asrb;
			if (rsm.sendstatus!=1)
			{
				String sError = "Send Mail Error Status:"+rsm.sendstatus;
				sbError.append(sError);
				CallLogger.Log(sbError.toString());
				SendStatus = rsm.sendstatus;
			}
		}
		
		if (httpResult.Value==200 && SendStatus==1)
		{
			// Both names are deleted because signing can switch sFile to another file; deletion
			// errors are ignored.
			try{MainApp.Instance.deleteFile(sFile);MainApp.Instance.deleteFile("sendmail.txt");}catch(Exception ex){}
			BaseServiceProvider.cleanupAttachment(mContext,msg.AttachmentList);
			UIHelpers.showCompletionTime(mContext.getString(R.string.message_sent));
		}
		else
		{
			if (httpResult.Value==507)
			{
				// HTTP 507 sets the quota flag for the caller before the failure status is shown.
				bwQuotaExceeded.Value=true;
				sbError.append("Send Failed: Quota Exceeded, ");
				CallLogger.Log(sbError.toString());
				
			}
			StatusBarUpdater.setStatus(mContext.getString(R.string.failed_send), sub);
			if (httpResult.Value==200 && SendStatus!=1)
				return false;
		}
		
		if (httpResult.Value!=200)
		{
			sbError.append( "Unexpected response from server :"+httpResult.Value);
			CallLogger.Log(sbError.toString());
		}
		
		// Reached with HTTP 200 only when SendStatus is 1; any other HTTP code returns false after
		// its text is appended.
		return httpResult.Value==200;
    }
	
	protected boolean canSmartRespondToSearch() 
	{
		return false;
	}

	/**
	 * Streams the attachment to spath and returns spath on HTTP 200, or null otherwise. A 449
	 * reply triggers provisioning and one retry, and a provisioning status of 4 returns null.
	 */
	@Override
	public String downloadAttachmentToFile(MailMessage mms, String attachmentID, String spath, StringBuilder sbError)
	{
		try{
			CallLogger.Log("Getting attachment :"+attachmentID+ " to "+spath);
			
			if (!initializeForCall(sbError))
				return null;
			
			StatusBarUpdater.setStatus(  mContext.getString(R.string.getting_attachment),"");
			ASRequestGetAttachment req = new ASRequestGetAttachment(mAccountParams.getActiveSyncURI(), attachmentID,mAccountParams.UserID,
					mAccountParams.Domain);
			
			int HTTPRes=mAS.postAndSave(null, req, spath,attachmentID,sbError);
			if (HTTPRes==449)
			{
				//recovery procedure
				SQLiteDatabase db = getDatabase(mContext,false,true);
				try
				{
					SecurityConfig  sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					
					if (polstatus == 4)
					{
						return null;
					}
					else
					{
						// we are re-policied sucessfully, try the original request again
						HTTPRes = mAS.postAndSave(null, req, spath,attachmentID,sbError);
					}
				}catch(Exception ex){}
			}
			
			if (HTTPRes==200)
			{
				UIHelpers.showCompletionTime(mContext.getString(R.string.ready_));
				return spath;
			}
			else 
			{
				StatusBarUpdater.setStatus(mContext.getString(R.string.getting_attachment),getContext().getString(R.string.error_)+sbError.toString());
				CallLogger.Log("Error downloading file :"+sbError.toString());
			}
			
			// For 413 the error text is replaced after the status bar has already shown the
			// original text, so only the caller sees the size message.
			if (HTTPRes==413)
				sbError.replace(0, sbError.length(), "Error: Exceeds allowed download size");
		
		}catch(Exception ex)
		{
			
			StatusBarUpdater.setStatus(mContext.getString(R.string.getting_attachment),mContext.getString(R.string.error_)+ex.getMessage());
			CallLogger.Log("Exception downloading file :"+ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns true when the last move request got HTTP 200. The finally shows finalStatus on every
	 * return; it switches to the error text only when an exception is caught, including one during
	 * reprovisioning.
	 */
	@Override
	public boolean MoveItem(StatusBarUpdater uiUpdater, AccountParameters accountParams,String originalMessageID, String originalMessageChangeKey,String originalFolder, String folderID,StringBuilder sbError)
	{
		String finalStatus=mContext.getString(R.string.moving_message);
		try{
			if (!initializeForCall(sbError))
				return false;
			
			SQLiteDatabase db = getDatabase(mContext,false,true);
			SecurityConfig  sc = null;
			
			try
			{
				sc = SecurityConfig.getConfig(db, accountParams.AccountID);
				
				
			}catch(Exception ex){}
			
			StatusBarUpdater.setStatus(  mContext.getString(R.string.moving_message),"");
			ASRequestMoveItem req = new ASRequestMoveItem(mAccountParams.getActiveSyncURI(), originalMessageID,originalFolder,  folderID, mAccountParams.UserID,
					mAccountParams.Domain);
			
			
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
						
			mAS.sendASRequest(null,req, sbError, bRepolicy, timedOut, httpResult, null);
			if (bRepolicy.Value)
			{
				try
				{
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					
					if (polstatus == 4)
					{
						return false;
					}
					else
					{
						// we are re-policied sucessfully, try the original request again
						ASRequestMoveItem req1 = new ASRequestMoveItem(mAccountParams.getActiveSyncURI(), originalMessageID,originalFolder,  folderID, mAccountParams.UserID,
								mAccountParams.Domain);
						mAS.sendASRequest(null,req1, sbError, bRepolicy, timedOut, httpResult, null);
					}
				}catch (Exception ex){
					// Set before returning so the finally shows the error text.
					finalStatus = mContext.getString(R.string.error_moving_message);
					return false;
				}
			}
						
			// When reprovisioning ran, the retry's HTTP code has replaced the first one, so this
			// reflects the last request sent.
			return httpResult.Value==200;
		}catch(Exception ex)
		{
			finalStatus = mContext.getString(R.string.error_moving_message);
			CallLogger.Log("Exception downloading file :"+ex.getMessage());
		}
		finally
		{
			UIHelpers.showCompletionTime(finalStatus);
		}
		
		return false;
	}

	/**
	 * Sends a meeting response for msg.OriginalMessageID. On HTTP 200 or 501, unless responses are
	 * disabled, it also mails a reply to the sender. Returns true for 200 or 501.
	 */
	@Override
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg,
			StringBuilder sbError)
	{
		
		try{
			if (!initializeForCall(sbError))
				return false;
			
			SQLiteDatabase db = getDatabase(mContext,false,true);
			SecurityConfig  sc = null;
			try
			{
				sc = SecurityConfig.getConfig(db, accountParams.AccountID);
			}catch(Exception ex){}
			
			int iResponse = 1;
			
			String sPrefix = mContext.getString(R.string.accepted_);
			// SendAction 9, 11 and 10 map to response codes 1, 2 and 3 with the accepted,
			// tentative and declined prefixes; any other value fails before a request is sent.
			// Example: SendAction 11 with subject Review sends code 2, then a mail titled with the
			// tentative prefix followed by Review.
			switch(msg.SendAction)
			{
				case 9:  sPrefix = mContext.getString(R.string.accepted_); iResponse=1; break;
				case 11: sPrefix = mContext.getString(R.string.tentative_); iResponse=2; break;
				case 10: sPrefix = mContext.getString(R.string.declined_); iResponse=3; break;
				default:
					sbError.append("Unknown message action code for meeting response:"+msg.SendAction);
					return false;
			}
			
						
			ASRequestRespondMeeting req = new ASRequestRespondMeeting(mAccountParams.getActiveSyncURI(),
					iResponse, msg.OriginalMessageID,msg.FolderID, mAccountParams.UserID,mAccountParams.Domain);
			
			
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
						
			mAS.sendASRequest(null,req, sbError, bRepolicy, timedOut, httpResult, null);
			if (bRepolicy.Value)
			{
				try
				{
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					
					if (polstatus == 4)
					{
						return false;
					}
					else
					{
						// we are re-policied sucessfully, try the original request again
						ASRequestRespondMeeting req1 = new ASRequestRespondMeeting(mAccountParams.getActiveSyncURI(),
								 iResponse, msg.OriginalMessageID,msg.FolderID, mAccountParams.UserID,mAccountParams.Domain);
						mAS.sendASRequest(null,req1, sbError, bRepolicy, timedOut, httpResult, null);
					}
				}catch (Exception ex){
					return false;
				}
			}
			
			// 501 is accepted as well as 200, so the reply mail is also sent when the server
			// answers 501.
			if ( (httpResult.Value==200 || httpResult.Value==501) && !msg.isResponseDisabled())
			{
				// send the response mail to the organizer
				MailMessage mresp = new MailMessage();
				mresp._id=0;
				mresp.AccountID= msg.AccountID;
				mresp.Subject = sPrefix + msg.Subject;
				mresp.setBody(msg.Body);
				mresp.BodyFormat = msg.BodyFormat;
				mresp.StrTo = msg.StrFrom;
				mresp.SendAction=MailMessage.MSG_SEND_ACTION_SEND;
				mresp.Direction= MailMessage.MSG_DIRECTION_OUT;
				if (!StoopidHelpers.isNullOrEmpty(msg.MeetingID))
					mresp.formMeetingResponseVCal(this, msg, msg.SendAction);
				
				BoolWrapper bwQuotaExceeded = new BoolWrapper();
				// The reply goes through SendMessage; its result and quota flag are not checked,
				// so the return value reflects only the response request.
				SendMessage(uiUpdater,mAccountParams, mresp, bwQuotaExceeded, sbError);
			}
						
			return httpResult.Value==200 || httpResult.Value==501;
		}catch(Exception ex)
		{
			CallLogger.Log("Exception downloading file :"+ex.getMessage());
		}
		
		return false;
	}
	
	/**
	 * Fetches one item by ServerID into the calendar folder while holding mLockSync. A null or
	 * empty ID returns before locking; a missing calendar folder returns through the finally,
	 * which still unlocks.
	 */
	private void syncCalendar(String ServerID)
	{
		if (StoopidHelpers.isNullOrEmpty(ServerID))
			return;
		
		
		try{mLockSync.lock();
		
		Folder cal = Folder.getCalendarFolder(getDatabase(mContext,false,true));
		
		if (cal==null)
			return;
		
		IntWrapper httpResult = new IntWrapper(0);
		
		ASResponseSync.setServiceProvider(this);
		ASRequestFetchMessage asrp = new ASRequestFetchMessage(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain,ServerID, cal, false, this);
		BoolWrapper bRepolicy = new BoolWrapper();
		BoolWrapper timedOut = new BoolWrapper();
		
		StringBuilder sbError = new StringBuilder();
		mAS.sendASRequest(null,asrp, sbError, bRepolicy, timedOut,httpResult,null);
		
		}catch(Throwable tt){}
		finally{try{mLockSync.unlock();}catch(Throwable t){}}
	}
	
	/**
	 * Refetches all contacts. It resets the sync key of each enabled contacts folder, deletes
	 * local contacts, then syncs each of those folders twice with an estimate in between. Returns
	 * 0 on every path; errors are logged.
	 */
	@Override
	public int fetchAllContacts(StatusBarUpdater uiupdater, AccountParameters accountParms, StringBuilder sbError)
	{
		if (!initializeForCall(sbError))
			return 0;
		
		
		try{mLockSync.lock();
		
			SQLiteDatabase db = getActiveSyncDatabase(mContext,true);
			
			ArrayList<Folder> contactFolders = new ArrayList<Folder>();
			
			SecurityConfig sc = null;
			
			try
			{
				sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
				
				String error="";
				
				// cause a full download at this time..
				ArrayList<Folder> flds = Folder.getFolderArray(db);
				if (flds!=null && flds.size()>0)
				{
					for (int i=0;i<flds.size();i++)
					{
						// Only enabled folders whose type string is Contacts, compared ignoring
						// case, are reset; each key is nulled and saved at once.
						if (flds.get(i).IsEnabled && flds.get(i).getASFolderTypeString().equalsIgnoreCase("Contacts"))
						{
							CallLogger.logSyncEvent("SYNC", "FetchAll Contacts resetting sync key on folder "+flds.get(i).Name);
							flds.get(i).ASSyncKey=null;
							flds.get(i).save(db, error);
							contactFolders.add(flds.get(i));
						}
					}
				}
			}catch(Exception ex)
			{
				CallLogger.Log("Exception (1) syncing contact folder",ex);
			}
			finally
			{
				// Runs in finally, so local contacts are deleted even when loading the folder list
				// failed and no folder will be refetched.
				clearAllContacts(mAccountParams.AccountID);
			}
			
			
			ASResponseSync.setSaveResponseMode(true);
			ASResponseSync.setServiceProvider(this);
			try
			{
				
				ArrayList<DBBase> chg = new ArrayList<DBBase>();
				IntWrapper nNew= new IntWrapper(0);
				
			
				// The first call runs with the cleared key, which also wipes the folder's rows
				// through clearFolderForSyncInitialization and saves the key from the reply. The
				// estimate, computed over all contact folders, sets the progress maximum. The
				// second call continues from the saved key.
				for (int i=0;i<contactFolders.size();i++)
				{
					syncFolder(contactFolders.get(i), sc, nNew, chg, false, sbError);
					int nItems = getItemEstimates(sc, contactFolders);
					StatusBarUpdater.setProgressMax(nItems);
					syncFolder(contactFolders.get(i), sc, nNew, chg, false, sbError);
					
				}
				
			}catch (Exception x)
			{
				CallLogger.Log("Exception (2) syncing contact folder",x);
			}
			finally
			{
				
				StatusBarUpdater.clearProgress();
				ASResponseSync.setServiceProvider(null);
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
				RefreshManager.performRefresh();
				
			}
		}
		catch(Throwable tt)
		{
			CallLogger.Log("Exception (3) syncing contact folder"+ tt.getMessage());
		}
		finally{try{mLockSync.unlock();}catch(Throwable t){}}

		return 0;
	}
	/**
	 * Same sequence as fetchAllContacts for enabled notes folders, with local notes cleared and
	 * the Notes view refreshed; exceptions are dropped without logging.
	 */
	@Override
	public int fetchAllNotes(StatusBarUpdater uiupdater, AccountParameters accountParms, StringBuilder sbError)
	{
		if (!initializeForCall(sbError))
			return 0;
		
		
		try{mLockSync.lock();
		
			SQLiteDatabase db = getActiveSyncDatabase(mContext,true);
			
			ArrayList<Folder> notesFolders = new ArrayList<Folder>();
			
			SecurityConfig sc = null;
			
			try
			{
				sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
				
				String error="";
				
				// cause a full download at this time..
				ArrayList<Folder> flds = Folder.getFolderArray(db);
				if (flds!=null && flds.size()>0)
				{
					for (int i=0;i<flds.size();i++)
					{
						if (flds.get(i).IsEnabled && flds.get(i).getASFolderTypeString().equalsIgnoreCase("Notes"))
						{
							CallLogger.logSyncEvent("SYNC", "FetchAll Notes resetting sync key on folder "+flds.get(i).Name);
							flds.get(i).ASSyncKey=null;
							flds.get(i).save(db, error);
							notesFolders.add(flds.get(i));
						}
					}
				}
			}catch(Exception ex)
			{
				
			}
			finally
			{
				clearAllNotes(mAccountParams.AccountID);
			}
			
			
			ASResponseSync.setSaveResponseMode(true);
			ASResponseSync.setServiceProvider(this);
			try
			{
				
				ArrayList<DBBase> chg = new ArrayList<DBBase>();
				IntWrapper nNew= new IntWrapper(0);
				
			
				for (int i=0;i<notesFolders.size();i++)
				{
					syncFolder(notesFolders.get(i), sc, nNew, chg, false, sbError);
					int nItems = getItemEstimates(sc, notesFolders);
					StatusBarUpdater.setProgressMax(nItems);
					syncFolder(notesFolders.get(i), sc, nNew, chg, false, sbError);
				}
				
			}catch (Exception x)
			{
				
			}
			finally
			{
				StatusBarUpdater.clearProgress();
				ASResponseSync.setServiceProvider(null);
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Notes);
				RefreshManager.performRefresh();
				
			}
		}
		catch(Throwable tt)
		{
			
		}
		finally{try{mLockSync.unlock();}catch(Throwable t){}}

		return 0;
	}

	/**
	 * Returns the contacts of an ASResponseSearch reply. It returns null for a failed init, a
	 * provisioning status of 4, an exception or any other reply type. The initial empty list is
	 * replaced on every path that reaches the end.
	 */
	@Override
	public ArrayList<Contact> SearchAddresses(String SearchField, String term, StringBuilder sbError) 
	{
		ArrayList<Contact> ret = new ArrayList<Contact>();
		
		try{
			if (!initializeForCall(sbError))
				return null;
			
			SQLiteDatabase db = getDatabase(mContext,false,true);
			SecurityConfig  sc = null;
			
			try
			{
				sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
			}catch(Exception ex){}
			
			
			ASRequestGAL asrg = new ASRequestGAL(mAccountParams.getActiveSyncURI(), term, mAccountParams.UserID, mAccountParams.Domain);
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
		    		
		    ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asrg, sbError, bRepolicy, timedOut,httpResult,null);
		    if (bRepolicy.Value)
			{
				int polstatus = provisionActiveSync(sc);
				saveSecurityConfig(sc);
				
				if (polstatus == 4)
				{
					return null;
				}
				else
				{
					// we are re-policied sucessfully, try the original request again
					BoolWrapper bRepolicy1 = new BoolWrapper();
					BoolWrapper timedOut1 = new BoolWrapper();
					IntWrapper httpResult1 = new IntWrapper(0);
					// The resend uses fresh wrappers, so its HTTP code and repolicy flag are not
					// examined; only the reply type decides the result.
					asrb = mAS.sendASRequest(null,asrg, sbError, bRepolicy1, timedOut1,httpResult1,null);
				}
			}
		    if (asrb!=null && asrb.getClass().equals(ASResponseSearch.class))
		    {
		    	ASResponseSearch asrs = (ASResponseSearch)asrb;
		    	ret = asrs.mGalContacts;
		    }
		    else ret=null;
		    
		}catch (Exception ex)
		{
			String sErr = "Exception searching GAL:"+ex.getMessage();
			sbError.append(sErr);
			CallLogger.Log(sErr);
			return null;
		    }
		return ret;
	}
	
	@Override
	public boolean searchesFields() 
	{
		return false;
	}


	@Override
	public boolean supportsInvites() 
	{
		return true;
	}


	/**
	 * Applies the history setting, resets the sync key of every email folder, deletes mail older
	 * than the returned number of days and starts a refresh. Returns true even when the database
	 * work fails.
	 */
	@Override
	public boolean getEmailHistory(StatusBarUpdater uiUpdater, int nDays, StringBuilder sbError) 
	{
		// setEmailHistorySetting returns the day count used for the deletion cutoff below.
		int nDelDays = ASRequestSync.setEmailHistorySetting(nDays);
		
		SQLiteDatabase db = getDatabase(mContext,true,true);
		
		try
		{
			
			String error="";
			// cause a full download at this time..
			ArrayList<Folder> flds = Folder.getFolderArray(db);
			for (int i=0;i<flds.size();i++)
			{
				Folder fld = flds.get(i);
				if (fld.getASFolderTypeString().equalsIgnoreCase("email"))
				{
					CallLogger.logSyncEvent("SYNC", "FetchAll Emails resetting sync key on folder "+flds.get(i).Name);
					fld.ASSyncKey=null;
					fld.save(db, error);
				}
			}
			
			// 24L makes the product long. In int arithmetic, 30 days would be 2,592,000,000 ms,
			// which overflows past 2,147,483,647. Example: 3 days subtracts 259,200,000 ms from
			// now.
			long deltime= Calendar.getInstance().getTimeInMillis() - ( nDelDays*24L*60*60*1000);
			
			MailMessage.deleteItemsFromDate(db, deltime);
			
		}catch(Exception ex){}
		
		StartupReceiver.startRefreshing(mContext, uiUpdater, true, false,false);
		return true;
	}
	/**
	 * Deletes every event and the categories with ObjectType 1, resets the calendar folder sync
	 * keys and starts a refresh.
	 */
	@Override
	public void FullCalendarRefresh() 
	{
		SQLiteDatabase db = getDatabase(); 
		
		try
		{
			Event evt = new Event();
			String error="";
			// The condition 1=1 matches every row, so events of all folders are removed.
			evt.deleteWhere(db, "1=1", error);
			
			Category cat = new Category();
			cat.deleteWhere(db, "ObjectType=?", new String[] {"1"}, error);
			
			// cause a full download at this time..
			ArrayList<Folder> flds = Folder.getFolderArray(db);
			for (int i=0;i<flds.size();i++)
			{
				Folder fld = flds.get(i);
				if (fld.getASFolderTypeString().equalsIgnoreCase("calendar"))
				{
					CallLogger.logSyncEvent("SYNC", "FetchAll Calendar resetting sync key on folder "+flds.get(i).Name);
					fld.ASSyncKey=null;
					fld.save(db, error);
				}
			}
			
		}catch(Exception ex){}
		StartupReceiver.startRefreshing(mContext, null, true, false,false);
	}
	
	/**
	 * Protected factory for the get-OOF request, so subclasses can change the request without
	 * touching getOOF.
	 */
	protected ASRequestGetOOF getOOFRequest(OofSettings currentOOF)
	{
		ASRequestGetOOF asrg = new ASRequestGetOOF(mAccountParams.getActiveSyncURI(), currentOOF, mAccountParams.UserID, mAccountParams.Domain);
		return asrg;
	}
	/**
	 * Returns true only when the reply is an ASResponseSettings. currentOOF is passed to
	 * sendASRequest as its final argument. No reprovisioning is attempted.
	 */
	@Override
	public boolean getOOF(OofSettings currentOOF,StringBuilder sbError) 
	{
		
		boolean bResult= false;
		try
		{
			if (!initializeForCall(sbError))
				return bResult;
			
			ASRequestGetOOF asrg = getOOFRequest(currentOOF);
			
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			
			ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asrg, sbError, bRepolicy, timedOut,httpResult,currentOOF);
			if (asrb!=null && asrb.getClass().equals(ASResponseSettings.class))
			{
				ASResponseSettings settings = (ASResponseSettings)asrb;
				bResult =true;
			}
					
		}catch(Exception ex)
		{
			String err = ex.getMessage() + "-> Getting OOF Settings";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG, err);
		}
		return bResult;
	}

	
	/**
	 * Mirrors getOOF, but builds the set request directly rather than through a factory.
	 */
	@Override
	public boolean setOOF(OofSettings currentOOF, StringBuilder sbError) 
	{
		boolean bResult= false;
		try
		{
			if (!initializeForCall(sbError))
				return bResult;
			
			ASRequestSetOOF asrg = new ASRequestSetOOF(mAccountParams.getActiveSyncURI(), currentOOF, mAccountParams.UserID, mAccountParams.Domain);
			
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			
			ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asrg, sbError, bRepolicy, timedOut,httpResult,currentOOF);
		
			if (asrb!=null && asrb.getClass().equals(ASResponseSettings.class))
			{
				ASResponseSettings settings = (ASResponseSettings)asrb;
				bResult=true;
			}
					
		}catch(Exception ex)
		{
			String err = ex.getMessage()+"-> Setting OOF Settings";
			sbError.append(err);
			Log.e(WebServiceProxyBase.WS_PROXY_TAG,err);
		}
		return bResult;
	}

	/**
	 * Same full-refetch sequence as fetchAllContacts for enabled tasks folders, refreshing the
	 * Tasks view after the clear and again after syncing. The result is false on every path.
	 */
	@Override
	public boolean fetchAllTasks(StringBuilder sbError) 
	{
		if (!initializeForCall(sbError))
		{
			return false;
		}
		
		try{mLockSync.lock();
	
		SQLiteDatabase db = getActiveSyncDatabase(mContext,true);
		
		ArrayList<Folder> taskFolders = new ArrayList<Folder>();
		
		SecurityConfig sc = null;
		
		try
		{
			sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
			
			String error="";
			
			// cause a full download at this time..
			ArrayList<Folder> flds = Folder.getFolderArray(db);
			if (flds!=null && flds.size()>0)
			{
				for (int i=0;i<flds.size();i++)
				{
					if (flds.get(i).IsEnabled && flds.get(i).getASFolderTypeString().equalsIgnoreCase("Tasks"))
					{
						CallLogger.logSyncEvent("SYNC", "FetchAll Tasks resetting sync key on folder "+flds.get(i).Name);
						flds.get(i).ASSyncKey=null;
						flds.get(i).save(db, error);
						taskFolders.add(flds.get(i));
					}
				}
			}
		}catch(Exception ex)
		{
		}
		finally
		{
			// Runs in finally, so tasks are cleared and the Tasks view refreshed even when loading
			// folders failed.
			clearAllTasks(mAccountParams.AccountID);
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
			RefreshManager.performRefresh();
		}
		
		
		ASResponseSync.setSaveResponseMode(true);
		ASResponseSync.setServiceProvider(this);
		try
		{
			
			ArrayList<DBBase> chg = new ArrayList<DBBase>();
			IntWrapper nNew= new IntWrapper(0);
			
		
			for (int i=0;i<taskFolders.size();i++)
			{
				syncFolder(taskFolders.get(i), sc, nNew, chg, false, sbError);
				int nItems = getItemEstimates(sc, taskFolders);
				StatusBarUpdater.setProgressMax(nItems);
				syncFolder(taskFolders.get(i), sc, nNew, chg, false, sbError);
				
			}
			
		}catch (Exception x)
		{
		}
		finally
		{
			StatusBarUpdater.clearProgress();
			ASResponseSync.setServiceProvider(null);
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
			RefreshManager.performRefresh();
			
		}
		
		
		}
	catch(Throwable tt)
	{
		return false;
	}
	finally{try{mLockSync.unlock();}catch(Throwable t){}}
	return false;
	}

	@Override
	public boolean supportsCategories() 
	{
		return true;
	}

	/**
	 * MIME mode follows the account's HTML email setting.
	 */
	@Override
	public boolean activeSyncMIME() 
	{
		return this.mAccountParams.isHTMLEmailEnabled(); 
	}

	/**
	 * Downloads the full body under mLockSync. Search results go through fetchByLongID. Other
	 * messages are fetched by MessageID in their folder, and the folder is saved after HTTP 200
	 * with a reply. A repolicy signal returns false without provisioning.
	 */
	@Override
	public boolean downloadFullMessage(MailMessage msg, boolean bTextMode, StringBuilder sbError) 
	{
		if (!initializeForCall(sbError))
			return false;
		
		if (msg==null)
			return false;
	
		IntWrapper httpResult = new IntWrapper(0);
		try{mLockSync.lock();
			
			SQLiteDatabase db = getDatabase();
			Folder fld = null;
			
			
			if (db!=null)
			{
				try
				{
					SecurityConfig.getConfig(db, mAccountParams.AccountID);
					fld=Folder.getFolderForFolderID(db, msg.FolderID);
				}catch (Exception ex){}
			}
			
			// forceTextReplies is true in this class, so the message is saved with a Text body
			// format before the fetch.
			if (forceTextReplies())
			{
				String error="";
				msg.BodyFormat="Text";
				msg.save(db, error);
			}
			
			if (msg.IsSearchResult)
			{
				fetchByLongID(msg, bTextMode, httpResult, sbError);
				return httpResult.Value==200;
			}
			else
			{
				ASResponseSync.setServiceProvider(this);
				ActiveSyncRequestBase asrp = getFetchRequest(msg, bTextMode, fld);
				BoolWrapper bRepolicy = new BoolWrapper();
				BoolWrapper timedOut = new BoolWrapper();
						
				ArrayList<Folder> folders = new ArrayList<Folder>();
				folders.add(fld);
				
				ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asrp, sbError, bRepolicy, timedOut,httpResult,folders);
				// With no repolicy signal, HTTP 200 with a reply counts as success; HTTP 200 with
				// no reply also returns true, after the failure text is appended.
				if (!bRepolicy.Value)
				{
					if (httpResult.Value==200 && asrb!=null)
					{
						String error="";
						fld.save(db, error);
						
						sbError.append(mContext.getString(R.string.finished_downloading_message) );
						return true;
					}
					else
					{
						sbError.append(mContext.getString(R.string.failed_to_download_message) );
						return httpResult.Value==200;
					}
				}
				else sbError.append("Failed to fetch the message : Policies stale");
				
				return false;
			}
			
		}
		catch(Throwable tt)
		{
		}
		finally{try{mLockSync.unlock();}catch(Throwable t){}}
		
		return httpResult.Value == 200;
	}
	/**
	 * Sends the item-fetch request with msg as context; the caller reads the outcome from
	 * httpResult.
	 */
	private void fetchByLongID(MailMessage msg, boolean bTextMode,
			IntWrapper httpResult, StringBuilder sbError) 
	{
		ASResponseItemFetch.setServiceProvider(this);
		ActiveSyncRequestBase asrp = getFetchByLongIDRequest(msg, bTextMode);
		BoolWrapper bRepolicy = new BoolWrapper();
		BoolWrapper timedOut = new BoolWrapper();
				
		mAS.sendASRequest(null,asrp, sbError, bRepolicy, timedOut,httpResult,msg);
	}
	
	protected ActiveSyncRequestBase getFetchByLongIDRequest(MailMessage msg,
			boolean bTextMode) 
	{
		return new ASRequestItemFetch(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain, msg, bTextMode, this);
	}

	protected ActiveSyncRequestBase getFetchRequest(MailMessage msg, boolean bTextMode, Folder fld) 
	{
		return new ASRequestFetchMessage(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain, msg.MessageID, fld, bTextMode, this);
	}

	@Override
	public boolean supportsSearch() 
	{
		return false;
	}
	
	/**
	 * Public hook, true in this class; SendMessage and downloadFullMessage read it to force Text
	 * bodies.
	 */
	public boolean forceTextReplies() 
	{
		return true;
	}
	
	/**
	 * Maps the account's EmailDownloadSize to a truncation code. Under protocol 120 the
	 * ActiveSyncServiceProvider121 helper decides. Otherwise 10 maps to 0, 0 maps to 5, and other
	 * sizes are capped at 7 with HTML email or at 8 without. Example: size 9 gives 7 with HTML and
	 * 8 without; size 3 stays 3.
	 */
	@Override
	public int getTrucationSizeCode() 
	{
		int size = 0;
		
		if (SecurityConfig.getProtocolVersion()==120)
		{
			CallLogger.Log("Setting download size according to protocol 120");
			size = ActiveSyncServiceProvider121.getTruncationFor12x(this.mAccountParams.EmailDownloadSize,mAccountParams.isHTMLEmailEnabled());
		}
		else
		{
			if (mAccountParams.EmailDownloadSize==10)
				size = 0;
			else 	if (mAccountParams.EmailDownloadSize==0)
				size = 5;
			else if (mAccountParams.isHTMLEmailEnabled())
				size = Math.min(mAccountParams.EmailDownloadSize, 7);
			else
				size = Math.min(mAccountParams.EmailDownloadSize, 8);
			CallLogger.Log("Setting download size to "+size);			
		}

		return size;
	}

	/**
	 * Returns true when the reply is an ASResponseSearch, which has this provider set beforehand.
	 * No reprovisioning is attempted.
	 */
	@Override
	public boolean searchMessages(String strSearch, String FolderID, boolean bSearchChildren, 
			int historyCode,
			StringBuilder sbError) 
	{
		try
		{
			if (!initializeForCall(sbError))
				return false;
			
			ASResponseSearch.setServiceProvider(this);
			ASRequestSearch asrg = getSearchRequest(strSearch, FolderID, historyCode, bSearchChildren);
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			
			ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asrg, sbError, bRepolicy, timedOut,httpResult,null);
		
			if (asrb!=null && asrb.getClass().equals(ASResponseSearch.class))
			{
				ASResponseSearch asrs = (ASResponseSearch)asrb;
				return true;
			}
			
	    
		}catch (Exception ex)
		{
			String sErr = "Exception searching :"+ex.getMessage();
			sbError.append(sErr);
			CallLogger.Log(sErr);
		}
		
		return false;
	}

	protected ASRequestSearch getSearchRequest(String term, String FolderID, int historyCode, boolean bSearchChildren) 
	{
		return new ASRequestSearch(mAccountParams.getActiveSyncURI(), term,FolderID,bSearchChildren, historyCode, mAccountParams.UserID, mAccountParams.Domain);
	}

	/**
	 * Delegates free/busy lookups to the provider from getFBProvider, and returns null when none
	 * is available.
	 */
	@Override
	public ArrayList<FreeBusyData> getFreeBusyInfo(ArrayList<String> emailID, Date StartDate, int nDays, int BlocksSizeMins)
	{
		BaseServiceProvider bsp = getFBProvider();
		if (bsp==null)
			return null;
		return bsp.getFreeBusyInfoImpl(emailID, StartDate, nDays, BlocksSizeMins);
	}
	
	/**
	 * Returns mFBProvider when set; otherwise it builds an Exchange2003ServiceProvider sharing
	 * this account's parameters. The new provider is not stored, so each call without mFBProvider
	 * builds another.
	 */
	protected BaseServiceProvider getFBProvider()
	{
		if (mFBProvider!=null)
			return mFBProvider;
		Exchange2003ServiceProvider provider = new Exchange2003ServiceProvider();
		provider.mAccountParams = mAccountParams;
		return provider;
	}
	
	/**
	 * Asks the server to validate the certificate chain, with revocation checking when the runtime
	 * settings enable it. Returns true only when isValid is "1" and sbError is empty afterwards,
	 * so any text already in sbError on entry makes the result false.
	 */
	@Override
	public boolean validateCertificate(ArrayList<X509Certificate> certificateArray, StringBuilder sbError)
	{
		try
		{
			if (!initializeForCall(sbError))
				return false;
			
			
			RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
			ASRequestCertValidate asrg = new ASRequestCertValidate(mAccountParams.getActiveSyncURI(), certificateArray, mAccountParams.UserID, mAccountParams.Domain, rts != null && rts.isRevocationCheckEnabled());
			BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			
			ActiveSyncResponseBase asrb = mAS.sendASRequest(null,asrg, sbError, bRepolicy, timedOut,httpResult,null);
		
			if (asrb!=null && asrb.getClass().equals(ASResponseValidateCert.class))
			{
				ASResponseValidateCert asrs = (ASResponseValidateCert)asrb;
				// The message text comes from isValidCert when it is present, else from isValid,
				// while the result below tests isValid alone.
				this.getValidationMessage(StoopidHelpers.isNullOrEmpty(asrs.isValidCert)? asrs.isValid : asrs.isValidCert, sbError );
				return asrs.isValid!=null && asrs.isValid.equals("1") && sbError.length()==0;
			}			    
		}catch (Exception ex)
		{
			String sErr = "Exception searching :"+ex.getMessage();
			sbError.append(sErr);
			CallLogger.Log(sErr);
		}
		
		return false;
	}

	/**
	 * Appends the text for codes 2 to 17; "1" and unknown codes append nothing, which keeps
	 * sbError empty for a valid result.
	 */
	private void getValidationMessage(String isValid, StringBuilder sbError) 
	{
		if (isValid.equals("1")) 	 	sbError.append("");
		if (isValid.equals("2")) 	 	sbError.append("Protocol Error.");
		if (isValid.equals("3")) 	 	sbError.append("The signature in the digital ID cannot be validated.");
		if (isValid.equals("4")) 	 	sbError.append("The digital ID was issued by an untrusted source.");
		if (isValid.equals("5")) 	 	sbError.append("The certificate chain that contains the digital ID was not created correctly.");
		if (isValid.equals("6")) 	 	sbError.append("6: The digital ID is not valid for signing e-mail messages.");
		if (isValid.equals("7")) 	 	sbError.append("The digital ID used to sign the message has expired or is not yet valid.");
		if (isValid.equals("8")) 	 	sbError.append("The time periods during which the digital IDs in the certificate chain are valid are not consistent.");
		if (isValid.equals("9")) 	 	sbError.append("A digital ID in the certificate chain is used incorrectly.");
		if (isValid.equals("10")) 	 	sbError.append("Information associated with the digital ID is missing or incorrect.");
		if (isValid.equals("11")) 	 	sbError.append("A digital ID in the certificate chain is used incorrectly.");
		if (isValid.equals("12")) 	 	sbError.append("The digital ID does not match the recipient's e-mail address.");
		if (isValid.equals("13")) 	 	sbError.append("The digital ID used to sign this message has been revoked. This can indicate that the issuer of the digital ID no longer trusts the sender, the digital ID was reported stolen, or the digital ID was compromised.");
		if (isValid.equals("14")) 	 	sbError.append("The validity of the digital ID cannot be determined because the server that provides this information cannot be contacted.");
		if (isValid.equals("15")) 	 	sbError.append("A digital ID in the chain has been revoked by the authority that issued it.");
		if (isValid.equals("16")) 	 	sbError.append("The digital ID cannot be validated because its revocation status cannot be determined.");
		if (isValid.equals("17")) 	 	sbError.append("An unknown server error has occurred.");
	}
	/**
	 * Resolves recipient certificates into fbdata and returns a map from each lowercased requested
	 * address to its certificate. Returns null on a failed init, a provisioning status of 4 or an
	 * exception. A 449 reply triggers provisioning and one resend.
	 */
	@Override
	public Hashtable<String, String> getUserCerts(ArrayList<String> emailID) 
	{
		try
		{
			CallLogger.Log("Getting Certificates");
			
			StringBuilder sbError = new StringBuilder();
			if (!initializeForCall(sbError))
				return null;
			
			ASRequestResolveRecipients req = new ASRequestResolveRecipients(mAccountParams.getActiveSyncURI(), emailID, mAccountParams.UserID, mAccountParams.Domain,null,0,true);
			
			BoolWrapper bRepolicy= new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			
			ArrayList<FreeBusyData> fbdata = new ArrayList<FreeBusyData>();
			
			mAS.sendASRequest(null,req, sbError, bRepolicy, timedOut,httpResult,fbdata);
			if (httpResult.Value==449)
			{
				SQLiteDatabase db = getDatabase(mContext,false,true);
				try
				{
					SecurityConfig  sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					
					if (polstatus == 4)
					{
						return null;
					}
					else
					{
						// we are re-policied sucessfully, try the original request again
						mAS.sendASRequest(null,req, sbError, bRepolicy, timedOut,httpResult,fbdata);
					}
				}catch(Exception ex){}
			}
			
			// Built from the requested list rather than the replies, so addresses without a
			// certificate in fbdata are absent.
			Hashtable<String, String> ret = new Hashtable<String,String>();
			
			// enumerate all the emailID sent to the server and find the certs for which we were returned data
			for (int i=0;i<emailID.size();i++)
			{
				FreeBusyData fb = getFBForID(emailID.get(i),fbdata);
				if (fb!=null && fb.getCert()!=null)
				{
					// Keys are lowercased and getFBForID matches ignoring case, so two requested
					// addresses differing only in case share one entry.
					ret.put(emailID.get(i).toLowerCase(), fb.getCert());
				}
			}
			return ret;
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception getting freebusy data :"+ex.getMessage());
		}
		return null;
		
	}

	/**
	 * Linear scan that returns the first entry whose mSMTP equals the address ignoring case, or
	 * null when none matches.
	 */
	private FreeBusyData getFBForID(String eml, ArrayList<FreeBusyData> fbdata) 
	{
		for(FreeBusyData fb : fbdata)
			if (fb.mSMTP.equalsIgnoreCase(eml))
				return fb;
		return null;
	}
}
