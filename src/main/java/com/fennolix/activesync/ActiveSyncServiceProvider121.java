/*
 * Selects request objects for the protocol version with byte 0x79 (decimal 121) and reports which
 * features this provider supports. Most request factories take the URI, user and domain from
 * mAccountParams rather than from their arguments. It also works out the email body truncation
 * size from a size code and policy limits, and sends a recovery password to the server as a
 * Settings command.
 */
package com.fennolix.activesync;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;

public class ActiveSyncServiceProvider121  extends ActiveSyncServiceProvider25 
{
	public ActiveSyncServiceProvider121()
	{
		// The protocol version is a static field on ActiveSyncRequestBase, so building this
		// provider changes it for every request created afterward.
		ActiveSyncRequestBase.mProtocolVersion =(byte)0x79;	
	}
		
	@Override
	public boolean supportsMultiFolderSync() 
	{
		// Multi-folder sync is turned off while Lotus mode is on.
		return !ActiveSyncRequestBase.getLotusMode() ;
	}
	
	@Override
  protected ASRequestSync getSyncRequest(
      String activeSyncURI, ArrayList<Folder> flds,
      ArrayList<DBBase> changeQueue , String userID, String domain)
  {
    // The activeSyncURI, userID and domain arguments are ignored in favour of mAccountParams; the
    // last flag is the inverse of the HTML setting.
    return new ASRequestSync121(mAccountParams.getActiveSyncURI(), flds,this,changeQueue,mAccountParams.UserID,mAccountParams.Domain,!mAccountParams.isHTMLEmailEnabled());
  }
	
	@Override
  protected ASRequestClearSync getClearSyncRequest(String BaseURL, ArrayList<Folder> FolderList, String User, String Domain)
  {
    return new ASRequestClearSync121(mAccountParams.getActiveSyncURI(), FolderList,mAccountParams.UserID,mAccountParams.Domain );
  }
	
	@Override
	protected ASRequestGetOOF getOOFRequest(OofSettings currentOOF) 
	{
		ASRequestGetOOF   asrg=new ASRequestGetOOF121(mAccountParams.getActiveSyncURI(),currentOOF,mAccountParams.UserID,mAccountParams.Domain);
		return asrg;
	}
	
	@Override
	public boolean supportsOOF()
	{
		SecurityConfig  sc=SecurityConfig.mLastGood;
		// OOF is assumed supported when no known-good config exists, and it is turned off only
		// when that config reports ActiveSync 12.0.
		return ((sc==null) ||!sc.IsActiveSync120());
	}

	@Override
	public boolean supportsCategories()
	{
		return true;
	}

	@Override
	public boolean supportsBirthDays()
	{
		return true;
	}

	@Override
	public boolean activeSyncMIME()
	{
		return false;
	}
	
	@Override
	public int getTrucationSizeCode()
	{
	  return getTruncationFor12x(this.mAccountParams.EmailDownloadSize, this.mAccountParams.isHTMLEmailEnabled() );
	}
	
	/**
	 * Maps a size code to a byte count. Codes not listed keep 2097152, and code 10 gives 0. Policy
	 * limits then cap the result, and a negative limit means no cap. Example: code 6 with HTML and
	 * an HTML limit of 30000 gives min(51200, 30000) = 30000, and the general limit can lower it
	 * further.
	 */
	public static int getTruncationFor12x(int szOriginal,boolean bHTML)
	{
	  int 	size=2097152;
	  
    switch (szOriginal)
    {
    case 10:
      size=0;
      break;
    case 1:
      size=4096;
      break;
    case 2:
      size=5120;
      break;
    case 3:
      size=7168;
      break;
    case 4:
      size=10240;
      break;
    case 0:
    case 5:
      size=20480;
      break;
    case 6:
      size=51200;
      break;
    case 7:
      size=102400;
      break;
    }
	    
    if (bHTML)
    {
      int maxsize=PolicyManager.polMaxHTMLEmailBodyTruncationSize();
      if (maxsize>=0)
        size=Math.min(size,maxsize);
    }
    int maxsize=PolicyManager.polMaxEmailBodyTruncationSize();
    if (maxsize>=0)
      size=Math.min(size,maxsize);
    
    CallLogger.Log("Setting download size to " + size);
	  
		return size;
	}
	
	@Override
	protected ActiveSyncRequestBase getFetchRequest(MailMessage msg,
			boolean bTextMode, Folder fld)
	{
		return new ASRequestFetchMessage121(mAccountParams.getActiveSyncURI(), mAccountParams.UserID,mAccountParams.Domain,msg.MessageID,fld,bTextMode,this);
	}
	
	@Override
	public boolean supportsFlags() 
	{
		return true;
	}
	
	@Override
	public boolean forceTextReplies()
	{
		// Text replies are forced only when the protocol version is known (above 0) and below 121.
		if (SecurityConfig.getProtocolVersion()<121&&SecurityConfig.getProtocolVersion()>0)
			return true;
		return false;
	}
	
	@Override
	public boolean supportsSearch() 
	{
		return true;
	}

  @Override
  protected ASRequestSearch getSearchRequest(String term, String folder,int historyCode,boolean bRecursive)
  {
    return new ASRequestSearch121(mAccountParams.getActiveSyncURI(),term,folder,bRecursive,historyCode, mAccountParams.UserID,mAccountParams.Domain);
  }
  
	@Override
	protected ActiveSyncRequestBase getFetchByLongIDRequest(MailMessage msg,
			boolean bTextMode) 
	{
		return new ASRequestItemFetch121(mAccountParams.getActiveSyncURI(), mAccountParams.UserID,mAccountParams.Domain,msg,bTextMode,this);
	}

  @Override
  public boolean canRecoverPassword()
  {
	  SecurityConfig  sc=SecurityConfig.mLastGood;
	  if (sc==null)
		  return false;
	  // Recovery is offered only when a known-good config exists and it enables password recovery.
	  return sc.PasswordRecoveryEnabled;
  }
  
  @Override
  public boolean sendRecoveryPassword(StringBuilder err)
  {
	  try
	  {
		  	SQLiteDatabase db=this.getDatabase();
		  	// The config is loaded under the fixed name "Exchange Mail", and it is saved after
		  	// getRecoveryPassword and before the request is sent.
		  	SecurityConfig sc=SecurityConfig.getConfig(db,"Exchange Mail");
		  	String recoverykey=sc.getRecoveryPassword();
			sc.save(db,"" );
        boolean bOK=this.initializeForCall(err);
        if (!bOK)
          return false;
        ASRequestSetRecoveryPassword   asrg=new ASRequestSetRecoveryPassword(this.mAccountParams.getActiveSyncURI(),recoverykey, mAccountParams.UserID,mAccountParams.Domain);
        BoolWrapper bRepolicy=new BoolWrapper();
        BoolWrapper timedOut=new BoolWrapper();
        IntWrapper  httpResult=new IntWrapper(0);
        ActiveSyncResponseBase   asrb=this.mAS.sendASRequest(null,asrg, err,bRepolicy, timedOut, httpResult,null);
		    // Success is judged only by the response being exactly an ASResponseSettings; a null
		    // or any other response class counts as failure.
		    if (asrb!=null&&asrb.getClass().equals(ASResponseSettings.class))
		    {
			    err.append(MainApp.Instance.getString(R.string.recovery_password_has_been_sent_to_the_server_please_find_it_on_the_server_and_enter_it_here_to_reset_your_device_password_));
			    return true;
		    }
		    else
		    {
			    err.append(MainApp.Instance.getString(R.string.error_sending_recovery_password_to_the_server_) );
			    return false;
		    }	  
	  }
	  catch (Exception ex)
	  {
		  // The localized message and the exception text are appended to err for the caller to
		  // show.
		  err.append(MainApp.Instance.getString(R.string.exception_sending_recovery_password_) + ex.getMessage() );
		  return false;
	  }
  }
}
