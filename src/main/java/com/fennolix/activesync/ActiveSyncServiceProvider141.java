/*
 * Extends the version 0x8C provider with the request types for protocol version byte 0x8D and adds
 * Information Rights Management support. Factory overrides return 141-specific sync, fetch,
 * search, item-fetch and send-mail requests, while item estimates still use
 * ASRequestGetEstimate140. getIRMTemplates can refresh templates from the server through
 * getRightsManagementTemplates, which replaces the local RMTemplate table and saves the account's
 * IRM-enabled flag, and then reads whatever templates are stored. removeProtection clears a
 * message's IRM fields when the server allows it, and protected attachments download through their
 * own fetch path. Each server call follows the same pattern: initializeForCall, send, and on HTTP
 * 449 provision again and resend once.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.attachments.AttachmentManager;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.RMTemplate;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;

public class ActiveSyncServiceProvider141 extends ActiveSyncServiceProvider140
{
	
	public ActiveSyncServiceProvider141()
	{
		// This replaces the byte set by the ActiveSyncServiceProvider140 constructor, which has
		// already run. Because the field is static, the value applies to all requests built
		// afterwards.
		ActiveSyncRequestBase.mProtocolVersion = (byte)0x8D;
		
	}
	
	@Override
	public boolean supportsIRM()
	{
		return true;
	}
	
	@Override
	protected boolean canSmartRespondToSearch()
	{
		return true;
	}

	@Override
	protected ASRequestSync getSyncRequest(String activeSyncURI,
			ArrayList<Folder> flds, ArrayList<DBBase> changeQueue,
			String userID, String domain) {
		
		// Like the parent, this uses mAccountParams instead of the URI, user and domain arguments.
		return new ASRequestSync141(mAccountParams.getActiveSyncURI(), flds, this, changeQueue, mAccountParams.UserID, mAccountParams.Domain, !mAccountParams.isHTMLEmailEnabled());
	}

	@Override
	protected ActiveSyncRequestBase getFetchRequest(MailMessage msg,boolean bTextMode, Folder fld)
	{
		return new ASRequestFetchMessage141(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain, msg.MessageID, fld, bTextMode, this);
	}
	
	@Override
	protected ASRequestSearch getSearchRequest(String term,String  folder,int historyCode,boolean bRecursive)
	{
		return new ASRequestSearch141(mAccountParams.getActiveSyncURI(), term,folder,bRecursive, historyCode,mAccountParams.UserID, mAccountParams.Domain);
	}
	
	@Override
	protected ActiveSyncRequestBase getFetchByLongIDRequest(MailMessage msg,boolean bTextMode)
	{
		return new ASRequestItemFetch141(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain, msg, bTextMode, this);
	}
	
	@Override
	protected ASRequestGetEstimate getItemEstimateCommand(ArrayList<Folder>flds) {		
		// Returns the same ASRequestGetEstimate140 request as the parent; there is no 141-specific
		// estimate request here.
		return new ASRequestGetEstimate140(mAccountParams.getActiveSyncURI(), this, flds, mAccountParams.UserID, mAccountParams.Domain);
	}
	
	@Override
	protected ASRequestSendMailStreamed getSendMailRequest(String activeSyncURI, String sFile, 
			MailMessage msg, Folder parentFolder, String userID, String domain, boolean disableSmarts)
			
	{
		// Unlike the other factories, this one passes the URI, user and domain arguments through
		// as given.
		return new ASRequestSendMailStreamed141(activeSyncURI, sFile, msg, parentFolder, userID, domain,disableSmarts);
	}
	
	@Override
	public ArrayList<RMTemplate> getIRMTemplates(boolean bForce, StringBuilder sbError)
	{
		
		sbError.append("Checking for Rights Management Support.\n");
		// With bForce false no network call is made, and only templates already stored are
		// returned.
		if (bForce)
			getRightsManagementTemplates(sbError);
		RMTemplate rt = new RMTemplate();
		// The "1=1" filter loads every row of the RMTemplate table. A null or empty result gives
		// null rather than an empty list, with a note appended to sbError.
		ArrayList<DBBase> rts = rt.loadWhere(getAppDatabase(), false, rt.getColumnNames(), "1=1", null, null, null, null, null, null);
		if (rts == null || rts.size() == 0)
		{
			sbError.append("No Rights Management templates found.\n");
			return null;
		}
	
		ArrayList<RMTemplate> temps = new ArrayList<RMTemplate> ();
		for (DBBase dbb : rts)
		{
			temps.add((RMTemplate)dbb);
		}
		return temps;
	}
	
	/**
	 * Fetches templates from the server and stores them. Its caller ignores the returned value and
	 * reads the table afterwards.
	 */
	private boolean getRightsManagementTemplates(StringBuilder sbError)
	{
		try {
			CallLogger.Log("Getting Rights templates");
			
			if (!initializeForCall(sbError))
				return false;
			ASRequestRightsManagement req = new ASRequestRightsManagement(mAccountParams.getActiveSyncURI(),mAccountParams.UserID, mAccountParams.Domain);
	        BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			CallLogger.Log("Requesting right templates");
			ActiveSyncResponseBase resp = mAS.sendASRequest(null,req,sbError,bRepolicy,timedOut,httpResult,null);
			// The same writable database serves both the 449 provisioning and the template save,
			// so it is opened before the status check.
			SQLiteDatabase db = this.getDatabase(mContext, false, true);
			// 449: server requires re-provisioning before retrying the request
			if (httpResult.Value == 449)
			{
				try
				{
					SecurityConfig sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					if (polstatus == 4)
						return false;
					// resp is reassigned so the checks below look at the retried reply. A
					// polstatus of 4 ends the method before the retry.
					resp = mAS.sendASRequest(null,req,sbError, bRepolicy,timedOut,httpResult,null);
				}
				catch(Exception ex2)
				{}	
			}

		    if (resp != null && resp.getClass().equals(ASResponseSettings.class))
		    {
		    	ASResponseSettings sett = (ASResponseSettings)resp;
		    	if (sett.mRightsTemplates != null)
		    	{
			    	RMTemplate rt = new RMTemplate();
			    	// Stored templates are deleted only when the server sent a template list. A
			    	// reply without one leaves them untouched, while an empty list clears them
			    	// all.
			    	rt.deleteWhere(db,"1=1", null);
		    		for (RMTemplate rmt : sett.mRightsTemplates)
		    		{
		    			CallLogger.Log("Saving right template :" + rmt.IRMTemplateName);
		    	    	rmt.save(db, null);
		    		}
		    	}		    	
		    	if (sett.bRightsManagementDisabled)
		    		sbError.append("Rights Management is Disabled on the server.\n");
		    	else
		    		sbError.append("Rights Management is Enabled on the server.\n");
		    	
		     	CallLogger.Log("Disable Rights management:" + sett.bRightsManagementDisabled);
		     	
		    	// The account's IRM flag follows the server on every ASResponseSettings reply,
		    	// whether or not templates were included.
		    	mAccountParams.setEnableIRM(!sett.bRightsManagementDisabled);
		    	mAccountParams.save(db, null);
		    }
		    
		}catch(Exception ex)
		{
			CallLogger.Log("Exception getting Rights template data :" + ex.getMessage());
		}
		return false;
	}
	
	@Override
	public boolean removeProtection(MailMessage mCurrentMessage, StringBuilder sbError)
	{
		try {
			CallLogger.Log("Removing rights from email");
			if (!initializeForCall(sbError))
				return false;
			ASRequestRemoveRightsManagement req = new ASRequestRemoveRightsManagement(mAccountParams.getActiveSyncURI(),mAccountParams.UserID, mAccountParams.Domain,mCurrentMessage);
	        BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			ActiveSyncResponseBase resp = mAS.sendASRequest(null,req,sbError,bRepolicy,timedOut,httpResult,null);
			SQLiteDatabase db = this.getDatabase(mContext, false, true);
			// 449: server requires re-provisioning before retrying the request
			if (httpResult.Value == 449)
			{
				try
				{
					SecurityConfig sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					if (polstatus == 4)
						return false;
					resp = mAS.sendASRequest(null,req,sbError, bRepolicy,timedOut,httpResult,null);
				}
				catch(Exception ex2)
				{}	
			}

		    // Any reply other than an ASResponseRemoveRights that permits removal leaves the
		    // message unchanged and returns false.
		    if (resp != null && resp.getClass().equals(ASResponseRemoveRights.class))
		    {
		    	ASResponseRemoveRights sett = (ASResponseRemoveRights)resp;
		    	if (sett.canRemoveRights())
		    	{
		    		// All IRM fields are reset and saved to the app database, so the stored
		    		// message no longer carries IRM data.
		    		mCurrentMessage.IRMFlags = 0;
		    		mCurrentMessage.IRMContentExpires = null;
		    		mCurrentMessage.IRMOwner=null;
		    		mCurrentMessage.IRMTemplateDesc=null;
		    		mCurrentMessage.IRMTemplateID=null;
		    		mCurrentMessage.IRMTemplateName=null;
		    		mCurrentMessage.save(this.getAppDatabase(), null);
		    		return true;
		    	}
		    }
		    
		}catch(Exception ex)
		{
			CallLogger.Log("Exception getting Rights template data :" + ex.getMessage());
		}
		return false;
	}
	
	@Override
	public String downloadAttachmentToFile(MailMessage mms, String attachmentID, String spath, StringBuilder sbError) {
		try {

			// Only IRM-protected messages take this path; all others use the parent's download
			// unchanged.
			if (!MailMessage.isIRMProtected(mms.IRMFlags))
				return super.downloadAttachmentToFile(mms, attachmentID, spath, sbError);
			
			CallLogger.Log("Getting attachment :" + attachmentID + " to "+spath);
			if (!initializeForCall(sbError))
				return null;		
			StatusBarUpdater.setStatus(mContext.getString(R.string.getting_attachment), "");
	
			ASRequestAttachmentFetch140 req = new ASRequestAttachmentFetch140(mAccountParams.getActiveSyncURI(), mAccountParams.UserID, mAccountParams.Domain, mms, attachmentID, this);
			try
			{
				// Registers the expected size with AttachmentManager. A missing attachment or any
				// other failure here is ignored, and the download still goes ahead.
				AttachmentInfo ai = mms.getAttachmentForID(attachmentID);
				AttachmentManager.setTotalSize(attachmentID, ai.Size);
			}catch(Exception ex)
			{}
	        BoolWrapper bRepolicy = new BoolWrapper();
			BoolWrapper timedOut = new BoolWrapper();
			IntWrapper httpResult = new IntWrapper(0);
			
			// The handler gets the attachment ID and target path joined by a newline, plus the
			// message's IRM flags. A fresh handler is built for the retry.
			mAS.sendASRequest(null, req, sbError, bRepolicy, timedOut, httpResult,new ASAttachmentFetch141(attachmentID + "\n" + spath, mms.IRMFlags));
			// 449: server requires re-provisioning before retrying the request
			if (httpResult.Value == 449)
			{
				SQLiteDatabase db = this.getDatabase(mContext, false,true);
				try
				{
					SecurityConfig sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
					int polstatus = provisionActiveSync(sc);
					saveSecurityConfig(sc);
					if (polstatus == 4)
						return null;
					mAS.sendASRequest(null, req, sbError, bRepolicy, timedOut, httpResult,new ASAttachmentFetch141(attachmentID + "\n" + spath, mms.IRMFlags));
				}
				catch(Exception ex2)
				{}	
			}
			// httpResult is checked after any retry, and only a 200 counts as success and returns
			// spath.
			if (httpResult.Value == 200)
			{
				UIHelpers.showCompletionTime(mContext.getString(R.string.ready_));
				return spath;
			}
			else
			{
				StatusBarUpdater.setStatus(mContext.getString(R.string.getting_attachment), 
						getContext().getString(R.string.error_) + sbError.toString());
				CallLogger.Log("Error downloading file :" + sbError.toString());
				// A 413 replaces the whole accumulated error text with a size message, after the
				// original text has already been shown and logged.
				if (httpResult.Value == 413)
					sbError.replace(0,sbError.length(),"Error: Exceeds allowed download size");
				return null;
			}
		} catch(Exception ex)
		{
			StatusBarUpdater.setStatus(mContext.getString(R.string.getting_attachment), 
					mContext.getString(R.string.error_) + ex.getMessage());
				CallLogger.Log("Exception downloading file :" + ex.getMessage());
				return null;
		}
	}
}
