/*
 * Provides the common base for mail-server providers: static helpers keep one SQLite handle per
 * thread and check connectivity, and instance methods push queued local changes to the server and
 * pull server changes into local tables. getServiceProviderForAccount loads the account settings,
 * picks a provider class by name and creates it by reflection. fetchChanges then runs the outbound
 * queues for mail, tasks, notes, contacts and events, and loops over synchronizeAll, saving each
 * batch through saveCreateUpdateChanges, saveDeleteChanges, updateSyncParameters and trimDatabase.
 * Many server-facing methods return a fixed false, 0 or null in this class, so the queue loops
 * count those steps as failures. Shared database state lives in static fields guarded by
 * DBBase.mLock. The class also runs autodiscovery over HTTP and performs remote wipes.
 */
package com.fennolix.servicemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.contacthelpers.ContactsBridge;
import com.fennolix.contacthelpers.NDAccountManager;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.AppointmentReminderSvc;
import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.daemon.TaskReminderSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Category;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MDMMaster;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.NotificationMails;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.RMTemplate;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.SecurityOverride;
import com.fennolix.data.appobjects.Task;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.helpers.language.LanguageInfo;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.WindroidDataProvider;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.helpers.LockManager;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Instances carry one account's settings and context; database handles, caches and timeouts are
 * static and shared by every instance.
 */
public class BaseServiceProvider implements IServiceProvider
{
	/**
	 * Push timeout in use and its ceiling, shared by every provider because they are static; they
	 * start at 10*60 and 30*60, and setBatterySaverMode moves both to 35*60 and back.
	 */
	protected static int mCurrentTimeoutDelay=10*60;
	protected static int mMaxTimeout=30*60;

	private static AccountParameters mLKGAccountInfo;
	/**
	 * Per-thread poison flag: getDatabase sets it when it cannot produce a database, and from then
	 * on returns null at once on that thread until clearExceptions resets it.
	 * clearDatabaseSettings does not replace this ThreadLocal, so the flag survives a settings
	 * reset.
	 */
	protected static ThreadLocal<Boolean> bExceptionEncountered =new ThreadLocal<Boolean>()
	{
		protected synchronized Boolean initialValue()
		{
			return new Boolean(false);
		}
	};

	/**
	 * Resets only the calling thread's flag; other threads that failed keep theirs.
	 */
	public static void clearExceptions()
	{
		bExceptionEncountered.set(new Boolean(false));
	}
	
	/**
	 * Each thread caches its own helper and open database. threadDBMap records every handle handed
	 * out, keyed by the database object with "threadName:threadId" as value, so handles from all
	 * threads can be listed or closed together.
	 */
	protected static ThreadLocal<DBHelpers> dbHelper =new  ThreadLocal<DBHelpers>();
	protected static ThreadLocal<SQLiteDatabase> threadDB=new ThreadLocal<SQLiteDatabase>();

	protected static Hashtable<SQLiteDatabase, String> threadDBMap=new Hashtable<SQLiteDatabase, String>();
	/**
	 * These three are only cleared here, by clearDatabaseSettings.
	 */
	protected static DBHelpers mDBHelper=null;
	protected static DBHelpers mBGDBHelper=null;
	protected static DBHelpers mASDBHelper=null;
	/**
	 * Cache for getServiceProviderForAccount: once set, it is returned for any account ID until
	 * clearAccountSettings nulls it.
	 */
	public static AccountParameters mLastSavedAccountInfo=null;
    protected int CONNECT_TIMEOUT=60;
	/**
	 * Set by getServiceProviderForAccount; initializeForCall checks it, and syncContactToPhone,
	 * deletePhoneContact, instantRefresh and getTrucationSizeCode dereference it without a check.
	 */
	public AccountParameters mAccountParams=null;
    protected Context mContext=null;
    
    public Context getContext(){ return mContext; }
	protected static boolean bUploadOnNextSync=false;
    public boolean supportsMultiFolderSync()
    {
    	return false;
    }

    /**
     * Convenience form that discards the background-data result and the network name.
     */
    public static boolean isConnected(Context ctx)
    {
		return isConnected(ctx, new BoolWrapper(), null);
    }

	/**
	 * True when the background-data setting and master auto-sync both allow syncing, as filtered
	 * by StoopidHelpers.isBackgroundDataOK. Any exception keeps the default true, so a failed
	 * lookup does not block sync.
	 */
	public static boolean checkBackgroundData()
	{
		boolean bgd=true;
		try
		{
			ConnectivityManager cm2 = (ConnectivityManager)MainApp.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        	bgd = StoopidHelpers.isBackgroundDataOK(cm2.getBackgroundDataSetting() && getMasterSync());
		} catch(Exception ex)
		{
			
		}
		
		return bgd;
	}

	private static boolean getMasterSync()
	{
		return ContentResolver.getMasterSyncAutomatically();
	}
    /**
     * Reports whether an active network exists and is available or connected. bgData is filled
     * before the null check, so callers get the background-data flag even without a network;
     * networkName, if given, receives type, subtype and detailed state joined by slashes. Any
     * failure after the service lookup yields false.
     */
    public static boolean isConnected(Context ctx, BoolWrapper bgData, StringBuilder networkName)
    {
		NetworkInfo nii;
		ConnectivityManager cm;
		try
		{
	        cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			nii = cm.getActiveNetworkInfo();
		} catch(Exception ex)
		{
			CallLogger.Log("exception Getting Active Network state:" + ex.getMessage());
			return false;
		}

		try
		{
			bgData.Value=( cm.getBackgroundDataSetting() && getMasterSync());
			if(nii==null)
			{
				CallLogger.Log("No active network information.");
				return false;
			}
			String info=nii.getTypeName() + "/" + nii.getSubtypeName() + "/" + nii.getDetailedState().toString();
			if(networkName!=null)
				networkName.append(info);
			// Being available is enough here, unlike the no-argument isConnected, which requires
			// isConnected().
			if(nii.isAvailable())
			{
				CallLogger.Log("Network :" + info + " - Available");
				return true;
			}
			if(nii.isConnected())
			{
				CallLogger.Log("Network :" + info + " - Connected");
				return true;
			}
		} catch(Exception ex)
		{
			
		}
		return false;
    }
    /**
     * Stricter variant that uses the application context: only a network reporting isConnected
     * counts.
     */
    public static boolean isConnected()
    {
    	NetworkInfo nii=null;
		try
		{
	        ConnectivityManager cm = (ConnectivityManager)MainApp.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
			 nii = cm.getActiveNetworkInfo();
		} catch(Exception ex)
		{
			CallLogger.Log("exception Getting Active Network state:" + ex.getMessage());
			CallLogger.Log("Not connected to a network");
			return false;
		}
		try
		{
			if(nii==null)
			{
				CallLogger.Log("No active network information.");
				return false;
			}
			String info=nii.getTypeName() + "/" + nii.getSubtypeName() + "/" + nii.getDetailedState().toString();
			if(nii.isConnected())
			{
				CallLogger.Log("Network :" + info + " - Connected");
				return true;
			}
		} catch(Exception ex)
		{
			
		}
		CallLogger.Log("Not connected to a network");
		return false;
    }
    
    
    /**
     * Every public database accessor, whatever its arguments, ends in the private
     * getDatabase(Context) below; read-only, background and context parameters are ignored and
     * MainApp.Instance is used.
     */
    public SQLiteDatabase getDatabase()
    {
    	return getDatabase(MainApp.Instance);
    }
    
    public static SQLiteDatabase getAppDatabase()
    {
    	return getDatabase(MainApp.Instance);
    }

    public static SQLiteDatabase getDatabase(Context cnt, boolean bReadOnly)
    {
    	return getDatabase(MainApp.Instance, bReadOnly, false);
    }

    public static SQLiteDatabase getActiveSyncDatabase(Context cnt, boolean bReadOnly)
    {
    	return getDatabase(MainApp.Instance);
    }

    
    /**
     * Returns this thread's cached open database, reopening it when needed, serialised with the
     * other DBBase.mLock users. A poisoned thread gets null at once; an open cached handle is
     * reused; otherwise the thread's helper is closed and reopened, or a new helper is built. A
     * null result poisons the thread and, through clearDatabaseSettings, resets database state for
     * every thread.
     */
    private static SQLiteDatabase getDatabase(Context cont)
    {
      cont=MainApp.Instance;
      SQLiteDatabase db=null;
      synchronized(DBBase.mLock)
      {
    	  // This early return sits outside the try, so the finally block's reset is not repeated
    	  // for a thread that is already poisoned.
    	  if(bExceptionEncountered.get())
    	  {
    		  CallLogger.Log("DB request on a thread which has faced a fatal exception.. returning NULL");
    		  return null;    		  
    	  }
    	  // Releases SQLite's spare memory on every request, cache hits included.
    	  SQLiteDatabase.releaseMemory();
    	  try
    	  {
    		  if(threadDB!=null)
    		  {
    			  if(threadDB.get()!=null)
    			  {
    				  db = threadDB.get();
    				  // A closed cached handle is dropped so that a fresh one is opened below.
    				  if(db.isOpen())
    				  {
    					  return db;
    				  }
    				  else
    					  threadDB.remove();
    			  }
    		  }
    		  //We have to open a database
    		  String pathToDB=DBHelpers.getDBPath();
    		  File flDB=new File(pathToDB);
    		  // bDontCreate is true when the file already exists and is passed to
    		  // setNoCreateDBMode on both helper paths; a missing file is only logged before
    		  // opening goes ahead.
    		  boolean bDontCreate=flDB.exists();
    		  if(!bDontCreate)
    			  StoopidHelpers.emergencyLogStack("Database file : " + pathToDB + " : does not exist now!");
    		  try
    		  {
    			  // Reuse path: closing first makes getWritableDatabase open a new connection. If
    			  // this throws, db stays null and the helper stays set, so the creation branch
    			  // below is skipped and the finally block treats the request as failed.
    			  if(dbHelper.get()!=null)
    			  {
    				  dbHelper.get().close();
    				  dbHelper.get().setNoCreateDBMode(bDontCreate);
    				  db=dbHelper.get().getWritableDatabase();
    			  }
    		  } catch(Exception exx)
    		  {
    			  StoopidHelpers.emergencyLogStack("SEVERE Exception opening database from cached handle:" + exx.getMessage() +
    					  "\nContext class was :" + cont.getClass().getName());
    		  }
    		  if(dbHelper.get()==null)
    		  {
    			  try
    			  {
    				  // The package versionCode becomes the helper's version; a failure here
    				  // returns null from inside the try, which still runs the finally reset.
    				  PackageInfo pi = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0);
    				  DBHelpers dbh=new DBHelpers(cont, pathToDB, null, pi.versionCode, false);
    				  dbh.setNoCreateDBMode(bDontCreate);
    				  dbHelper.set(dbh);
    				  CallLogger.Log("Request for database in thread " + Thread.currentThread().getId() + " returned a new Thread local helper.");
    			  } catch(Exception exx)
    			  {
    				  if(!CallLogger.isEnabled()) CallLogger.EnableLogging();
    				  CallLogger.Log(true, "FATAL Exception opening database, getting dbhelper:" + exx.getMessage());
    				  CallLogger.Log(true, "Context class was :" + cont.getClass().getName());
    				  return null;
    			
    			  }
    			  try
    			  {
    				  // Closed before opening, like the reuse path; an exception leaves db null
    				  // for the finally block.
    				  dbHelper.get().close();
    				  db=dbHelper.get().getWritableDatabase();
    			  } catch(Exception exx)
    			  {
    				  if(!CallLogger.isEnabled()) CallLogger.EnableLogging();
    				  CallLogger.Log(true, "FATAL Exception opening database, getting writable database:" + exx.getMessage());
    				  CallLogger.Log(true, "Context class was :" + cont.getClass().getName());
    			  }
    		  }
    	  } catch(Exception exx)
		  {
    		  if(!CallLogger.isEnabled()) CallLogger.EnableLogging();
			  CallLogger.Log(true, "FATAL Exception opening database:" + exx.getMessage());
			  CallLogger.Log(true, "Context class was :" + cont.getClass().getName());
		  }
    	  finally
    	  {
    		  // On failure the thread is marked and all shared database state is wiped so threads
    		  // reopen later; on success the handle is stored in the thread-local and in
    		  // threadDBMap, only when it differs from the one already cached.
    		  if(db==null)
    		  {
    			  StoopidHelpers.emergencyLogStack("returning NULL database, KILLING PROCESS");
    			  bExceptionEncountered.set(new Boolean(true));
    			  clearDatabaseSettings();
    		  }
    		  else
    		  {
    			  if(threadDB.get()!=db)
    			  {
    				  threadDB.set(db);
    				  threadDBMap.put(db,Thread.currentThread().getName() + ":" + Thread.currentThread().getId());
    			  }
    		  }
    	  }
    	  return db;
      }
    }
    
    
    /**
     * Releases only the calling thread's handle and helper, then the blob database's. The handle
     * is closed only when threadDBMap had a name for it; the thread-local is cleared either way.
     * Exceptions, including from the blob cleanup, are swallowed.
     */
    public static void cleanupDatabases()
    {
    	try
    	{
    		synchronized(DBBase.mLock)
    		{
	    		if(threadDB.get()!=null)
	    		{
	    			String threadName=null;
	    			try
	    			{
	    				threadName = threadDBMap.get(threadDB.get());
	    				threadDBMap.remove(threadDB.get());
	    				CallLogger.Log("Remove database for thread :" + threadName);
	    				listDBs();
	    			} catch(Exception ex)
	    			{
	    				CallLogger.Log("Unable to remove database for thread :" + ex.getMessage());
	    			}
	    			if(threadName!=null)
	    			{
	    				CallLogger.Log("Closing database for thread :" + threadName);
	    				try
	    				{
	    					threadDB.get().close();
	    				} catch(Exception ex)
	    				{
	    					CallLogger.Log("Exception closing database for thread :" + ex.getMessage());
	    				}
	    			}
	    			threadDB.remove();
	    		}
	    		if(dbHelper.get()!=null)
	    		{
	    			DBHelpers dbh=dbHelper.get();
	    			dbh.close();
	    			dbHelper.remove();
	    		}
    		}
    		BlobDBHelper.cleanupDatabases();
    	} catch(Exception ex)
    	{
    	}
    }    
    /**
     * Builds one line per entry in threadDBMap, logs the text and returns it; an empty map yields
     * an empty string.
     */
    public static String listDBs()
    {
    	String sres="";
    	try
    	{
    		Enumeration<String> thrds = threadDBMap.elements();
    		while(thrds.hasMoreElements())
    		{
    			String elt = thrds.nextElement();
    			sres+="DB Still allocated for thread :" + elt + "\n";
    		}
    	} catch(Exception ex) {}
		CallLogger.Log(sres);
    	return sres;
    }    

    public static SQLiteDatabase getDatabase(Context cont,boolean bReadOnly, boolean bBackground)
    {
      return getDatabase(MainApp.Instance);
    }

    /**
     * True when threadDBMap has any entry at all, which includes the calling thread's own handle.
     */
    public static boolean hasOtherDBThreads()
    {
    	synchronized(DBBase.mLock)
    	{
	    	try
	    	{
			  Enumeration<SQLiteDatabase> thrds=threadDBMap.keys();
			  if(thrds.hasMoreElements())
				  return true;
	    	} catch(Exception ex) {}
	    	return false;
    	}
    }
        
    /**
     * Global reset under DBBase.mLock: closes every open handle recorded for any thread and
     * installs new empty containers, so each thread's next getDatabase opens afresh. A thread
     * still holding an earlier handle finds it closed. Memory is released in finally even if a
     * step throws.
     */
    public static void clearDatabaseSettings()
    {
    	synchronized(DBBase.mLock)
    	{
	    	BlobDBHelper.clearDatabaseSettings();
	      try
	      {
	    	  mDBHelper = null;
	    	  mBGDBHelper=null;
	    	  mASDBHelper=null;
	    	  try
	    	  {
	    		  Enumeration<SQLiteDatabase> thrds=threadDBMap.keys();
	    		  while(thrds.hasMoreElements())
	    		  {
	    			  SQLiteDatabase db = thrds.nextElement();
	    			  try
	    			  {
	    				  if(db!=null)
	    				  {
	    					  if(db.isOpen())
	    					  {
	    						  db.close();
	    					  }
	    				  } 
	    			  } catch(Exception ex){}
	    		  }
	    	  } catch(Exception ex)
	    	  {
	    	  }
	    	  // New ThreadLocal objects rather than remove(), because remove() only affects the
	    	  // calling thread; replacing them drops the cached values of every thread.
	    	  threadDB=new ThreadLocal<SQLiteDatabase>();
	    	  threadDBMap=new Hashtable<SQLiteDatabase, String>();
	    	  dbHelper = new ThreadLocal<DBHelpers>();
			  WindroidDataProvider.resetNextOperation();
	      } catch(Exception ex)
	      {
	    	  
	      }
	      finally
	      {
	    	  freeDBMemory();
	      }
    	}
    }

    
    
    public static void freeDBMemory()
    {
        try
        {
        	SQLiteDatabase.releaseMemory();
        } catch(Exception ex)
        {
        	
        }
    }

    
    /**
     * Drops cached account state so the next getServiceProviderForAccount reads the account row
     * again, and clears categories, device-management data, overrides and any stored redirect
     * location.
     */
    public static void clearAccountSettings()
    {
    	mLastSavedAccountInfo = null;
    	CategoryManager.clearCategories();

    	MDMMaster.clear();
    	SecurityOverride.clear();

    	ActiveSyncRequestBase.setRedirectLocation451(null);

    }
    /**
     * Monitors for synchronized blocks; as string literals they are interned, so any code locking
     * an equal literal shares the same monitor.
     */
    private static final String OUT_BOUND_MAIL_SYNC = "OUTBOUND_MAIL_SYNC";
    private static final String FOLDER_SYNC_LOCK = "Folder_Save_Lock_PushThread";

	/**
	 * Hook called from processOutboundMails when the inbox looks unset; it does nothing in this
	 * class.
	 */
	public void updateInBoxID(SQLiteDatabase db) {}

    /**
     * Builds a provider for an account under DBBase.mLock. Settings come from the cache when
     * present, and the AccountID argument is then not consulted; otherwise from the row matching
     * AccountID, and a missing row gives uncached defaults from init(). A null ServerClass, or one
     * starting with '#', falls back to a fixed class name. Reflection needs a public no-argument
     * constructor, and any failure returns null.
     */
    public static BaseServiceProvider getServiceProviderForAccount(Context cont, String AccountID)
	{
    
    	synchronized(DBBase.mLock)
    	{	      
    		AccountParameters ap=null;
    	
    		if(mLastSavedAccountInfo==null)
    		{
    			SQLiteDatabase db = getDatabase(cont, false);
    			String error="";
    			AccountParameters tap=new AccountParameters();
    			// Only the first matching row is used if several share the AccountID.
    			ArrayList<DBBase> al = tap.loadWhere(db,false, tap.getColumnNames(), "AccountID=?", new String[]{AccountID}, null, null, null, null,error);
    			if(al!=null && al.size()>0)
    			{
    				ap=(AccountParameters) al.get(0);
    				mLastSavedAccountInfo=ap;
    			}
    			if(ap==null)
    			{
    				Log.e("WND-DBG", "Unable to find account configuration for : " + AccountID);
    				ap=new AccountParameters();
    				ap.init();
    			}
    		}
    		else
    		{
    			ap=mLastSavedAccountInfo;
    		}
    		if(ap.ServerClass==null || ap.ServerClass.startsWith("#"))
        	{
    			ap.ServerClass="com.fennolix.activesync.ActiveSyncServiceProvider25";
        	}
    		try
    		{
    			// newInstance does not return null, so failures arrive as exceptions and are
    			// handled in the catch below.
    			BaseServiceProvider res = (BaseServiceProvider)Class.forName(ap.ServerClass).newInstance();
    			if(res==null) return null;
    			res.mContext=MainApp.Instance;
    			res.mAccountParams=ap;
    	    	// Publishes these settings to StartupReceiver on every successful creation.
    	    	StartupReceiver.setAccountParameters(ap);//save the latest info
    			return res;
    		} catch(Exception ex)
    		{
    			Log.e("WND-DBG", "Exception intantiating Service Provider :" + ap.ServerClass + " - " + ex.getMessage());
    		}
    		return null;
    	}
	}
    
    
    /**
     * Full sync cycle: initialize the connection, push queued local mail, tasks, notes, contacts
     * and events, then pull server changes batch by batch until synchronizeAll stops reporting
     * more. Returns the total of pulled changes, or -1 when initialization fails, there is no
     * network, synchronizeAll fails or a save step of a batch fails; sbError collects the reasons.
     */
    @Override
    public int fetchChanges(StatusBarUpdater uiUpdater, IntWrapper nNewMails, StringBuilder sbError)
    {
		UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.synchronizing_), mContext.getString(R.string.initializing_connection_));
		// initializeConnection returns false in this class, so this returns -1 unless a subclass
		// supplies it.
		if(!initializeForCall(sbError))
    	  return -1;

      if(isConnected(mContext))
      {		  
		  UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.synchronizing_), mContext.getString(R.string.checking_for_updates));
        processOutboundMails(uiUpdater, sbError);
		processOutboundTasks(uiUpdater, sbError);
		processOutboundNotes(uiUpdater, sbError);
		SQLiteDatabase db=getDatabase(mContext,false, true);
		// Existing new-mail notification rows are marked stale before any new batch is saved.
		NotificationMails.makeMailsStale(db);
        
        Contact cnt=new Contact();
        try
        {
          String error="";
          // Queued contacts are rows with Direction 2 and Status 2 or 4: the first "2" binds
          // Direction and the other two fill the IN list. The network is checked once before the
          // loop, not per item.
          ArrayList<DBBase> cnts = cnt.loadWhere(db, false,null, "Direction=? and Status in(?,?)", new String[]{"2","2","4"}, null, null, null, null,error);
          if(cnts!=null && isConnected(mContext))
          {
            for(int icnt=0;icnt<cnts.size();icnt++)
            {
                cnt=(Contact) cnts.get(icnt);
                String smsg=String.format(mContext.getString(R.string.processing_contacts_d_of_d_), icnt+1, cnts.size());
                UIHelpers.UpdateUI(uiUpdater, null, smsg);
                CallLogger.Log(smsg);
              boolean bSuccess=true;
              // Operation codes pick the server call, and the same number maps to different calls
              // per type: 4 is a photo update here, a move for notes and a mark-complete for
              // tasks.
              if(cnt.Operation==4)
              {
            	  CallLogger.Log("Update contact");
            	  bSuccess=updateContactPhoto(db, uiUpdater, mAccountParams, cnt, sbError);
              }
              else if(cnt.Operation==3)
              {
            	  CallLogger.Log("Delete contact");
                  bSuccess=DeleteItem(uiUpdater, mAccountParams,cnt.OriginalContactID,cnt.OriginalContactChangeKey,sbError);
              }
              else if(cnt.Operation==5)
              {
            	  CallLogger.Log("Moving Contact to folder " + cnt.FolderID);
                  bSuccess=MoveItem(uiUpdater, mAccountParams,cnt.OriginalContactID,cnt.OriginalContactChangeKey,cnt.TempFolderId, cnt.FolderID,sbError);
              }
              else
              {
            	  CallLogger.Log("Update contact");
                  bSuccess=CreateUpdateContact(db, uiUpdater, mAccountParams, cnt, sbError);
              }
              // Status becomes 5 only when RetryCount is already 6 or more before the increment,
              // so starting from 0 the seventh failure sets status 5 and leaves RetryCount at 7.
              // Success deletes the queued row by _id.
              if(!bSuccess)
              {
                if(cnt.RetryCount>=6)
                  cnt.Status=5;
                cnt.RetryCount++;
                CallLogger.Log("Failed : Retry count is now " + cnt.RetryCount);

                cnt.save(db, error);
              }
              else
              {
                CallLogger.Log("Success: Deleting");
                cnt.deleteWhere(db,"_id=" + cnt._id, error);
              }
            }
          }
        } catch(Exception ex)
        {
          CallLogger.Log("Error saving sending Contacts.", ex);
        }

        // Fetched again between blocks; the same thread-local handle is normally returned.
        db = getDatabase(mContext,false, true);
        
        Event evt=new Event();
        try
        {
          String error="";
          ArrayList<DBBase> evts = evt.loadWhere(db, false,null, "Direction=? and Status in(?,?)", new String[]{"2","2","4"}, null, null, null, null,error);
          if(evts!=null && isConnected(mContext))
          {
            for(int ievt=0;ievt<evts.size();ievt++)
            {
                evt=(Event) evts.get(ievt);
                String smsg=String.format(mContext.getString(R.string.processing_events_d_of_d_), ievt+1, evts.size());
                UIHelpers.UpdateUI(uiUpdater, null, smsg);
                CallLogger.Log(smsg);
              boolean bSuccess=true;
              if(evt.Operation==3)
              {
            	  CallLogger.Log("Delete event");
                  bSuccess=DeleteItem(uiUpdater, mAccountParams,evt.OriginalEventID,evt.OriginalEventChangeKey,sbError);
              }
              else if(evt.Operation==5)
              {
            	  CallLogger.Log("Move event");
                  // For events the source folder is passed to MoveItem from ErrorMessage.
                  bSuccess=MoveItem(uiUpdater, mAccountParams,evt.OriginalEventID,evt.OriginalEventChangeKey,evt.ErrorMessage, evt.FolderID,sbError);
              }
              else if(evt.OriginalEventID!=null)
              {
            	  // An event with a server ID is updated; one without is created below.
            	  CallLogger.Log("Update event");
                  bSuccess=UpdateEvent(db, uiUpdater, mAccountParams, evt, sbError);
              }
              else
              {
            	  CallLogger.Log("Create event");
                bSuccess=CreateEvent(db, uiUpdater, mAccountParams, evt, sbError);
              }
              if(!bSuccess)
              {
                if(evt.RetryCount>=6)
                  evt.Status=5;
                evt.RetryCount++;
                CallLogger.Log("Failed : Retry count is now " + evt.RetryCount);

                evt.save(db, error);
              }
              else
              {
                CallLogger.Log("Success: Deleting");
                evt.deleteWhere(db,"_id=" + evt._id, error);
              }
            }
          }
        } catch(Exception ex)
        {
          CallLogger.Log("Error saving sending events.", ex);
        }

      }
      else
      {
    sbError.append(mContext.getString(R.string.not_connected_to_a_network));    
    return -1;
      }

      // Buffers are reused across passes and cleared at the start of each.
      ArrayList<MailMessage> AddedChangedMail=new ArrayList<MailMessage>();
      ArrayList<Contact> AddedChangedContacts=new ArrayList<Contact>();
      ArrayList<String> DeletedMailIDs=new ArrayList<String>();
      BoolWrapper bMoreChanges=new BoolWrapper();
      int nChanges=0;
      int nChangesTotal=0;
      do
      {
    	CallLogger.Log("Starting synchronization.");
        AddedChangedContacts.clear();
        AddedChangedMail.clear();
        DeletedMailIDs.clear();
        nChanges=synchronizeAll(uiUpdater, null, AddedChangedMail, AddedChangedContacts, DeletedMailIDs, mAccountParams, bMoreChanges, nNewMails, sbError);
        if(nChanges==-1)
        {
          UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.error), sbError.toString());
          CallLogger.Log("Error performing synchronization.");
          return -1;
        }
        nChangesTotal+=nChanges;
        // A positive count is saved; zero with no more changes ends the loop; zero while more
        // changes are reported loops again without saving. Example: pass 1 returns 12 with more
        // set, so 12 items are saved and the loop repeats; pass 2 returns 0 with more clear and
        // breaks, giving a total of 12.
        if(nChanges!=0 || bMoreChanges.Value==false)
        {
          if(nChanges==0)
            break;

          UIHelpers.UpdateUI(uiUpdater, null, String.format(mContext.getString(R.string.saving_changes_d_), nChanges));

          boolean bfailure=false;

          if((AddedChangedMail!=null && AddedChangedMail.size()>0) ||
              (AddedChangedContacts!=null && AddedChangedContacts.size()>0))
          {
            if(saveCreateUpdateChanges(uiUpdater, AddedChangedMail, AddedChangedContacts, null, mAccountParams, mAccountParams.AccountID)==-1)
            {
              CallLogger.Log("Error saving new mail messages.");
              bfailure=true;
            }
          }
          if(DeletedMailIDs!=null && DeletedMailIDs.size()>0)
          {
            if(saveDeleteChanges(uiUpdater, DeletedMailIDs,mAccountParams, mAccountParams.AccountID)==-1)
            {
              CallLogger.Log("Error saving deleted mail messages.");
              bfailure=true;
            }
          }

          if(!updateSyncParameters(mAccountParams, mAccountParams.AccountID))
          {
            CallLogger.Log("Error saving synchronization status.");
            bfailure=true;
          }
          // trimDatabase returns false when MaxDays is below 1, which makes the whole sync return
          // -1 after saving a non-empty batch.
          if(!trimDatabase(mAccountParams))
          {
            CallLogger.Log("Error trimming database.");
            bfailure=true;
          }

          if(bfailure)
            return -1;
        }
      } while(bMoreChanges.Value);

      // Saved once more after the loop so the final state is stored even when the last pass had
      // nothing to save.
      if(!updateSyncParameters(mAccountParams, mAccountParams.AccountID))
      {
        CallLogger.Log("Error saving synchronization status.");
      }

      UIHelpers.UpdateUI(uiUpdater, mContext.getString(R.string.done), mContext.getString(R.string.synchronization_completed_));
      CallLogger.Log("Synchronization completed with nchanges =" + nChangesTotal);
      return nChangesTotal;
    }
    
    /**
     * Pushes queued notes with the same load, dispatch and retry rules as contacts: operation 3
     * deletes, 4 moves with TempFolderId as source, anything else creates or updates.
     */
    private void processOutboundNotes(StatusBarUpdater uiUpdater, StringBuilder sbError)
    {
        SQLiteDatabase db = getDatabase(mContext,false, true);

        Note nt=new Note();
        try
        {
          String error="";
          ArrayList<DBBase> nts = nt.loadWhere(db, false,null, "Direction=? and Status in(?,?)", new String[]{"2","2","4"}, null, null, null, null,error);
          if(nts!=null && isConnected(mContext))
          {
            for(int iNt=0;iNt<nts.size();iNt++)
            {
                nt=(Note) nts.get(iNt);
                String smsg=String.format(mContext.getString(R.string.processing_note_d_of_d),iNt+1, nts.size());
                UIHelpers.UpdateUI(uiUpdater, null,smsg);
                CallLogger.Log(smsg);
              boolean bSuccess=true;
              if(nt.Operation==3)
              {
            	  CallLogger.Log("Delete Note");
                  bSuccess=DeleteItem(uiUpdater, mAccountParams,nt.OriginalNoteID,nt.OriginalChangeKey,sbError);
              }
              else if(nt.Operation==4)
              {
            	  CallLogger.Log("Moving task to folder " + nt.FolderID);
                  bSuccess=MoveItem(uiUpdater, mAccountParams,nt.OriginalNoteID,nt.OriginalChangeKey,nt.TempFolderId, nt.FolderID,sbError);
              }
              else
              {
            	  CallLogger.Log("Update note");
                  bSuccess=CreateUpdateNote(db, uiUpdater, mAccountParams, nt, sbError);
              }
              if(!bSuccess)
              {
                if(nt.RetryCount>=6)
                  nt.Status=5;
                nt.RetryCount++;
                CallLogger.Log("Failed : Retry count is now " + nt.RetryCount);

                nt.save(db, error);
              }
              else
              {
                CallLogger.Log("Success: Deleting");
                nt.deleteWhere(db,"_id=" + nt._id, error);
              }
            }
          }
        } catch(Exception ex)
        {
          CallLogger.Log("Error saving sending tasks.", ex);
        }
	}
	
	/**
	 * Returns false here, so queued note creates and updates count as failures in this class.
	 */
	public boolean CreateUpdateNote(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Note nt, StringBuilder sbError) {
		
		return false;
	}

	/**
	 * Pushes queued tasks: operations 4 and 5 call markTask with true and false, 3 deletes, 6
	 * moves with BodyAbstract as the source folder, anything else creates or updates; retries
	 * follow the contact rules.
	 */
	private void processOutboundTasks(StatusBarUpdater uiUpdater, StringBuilder sbError)
    {
        SQLiteDatabase db = getDatabase(mContext,false, true);
        Task tsk=new Task();
        try
        {
          String error="";
          ArrayList<DBBase> tsks = tsk.loadWhere(db, false,null, "Direction=? and Status in(?,?)", new String[]{"2","2","4"}, null, null, null, null,error);
          if(tsks!=null && isConnected(mContext))
          {
            for(int itsk=0;itsk<tsks.size();itsk++)
            {
                tsk=(Task) tsks.get(itsk);
                String smsg=String.format(mContext.getString(R.string.processing_task_d_of_d_), itsk+1,tsks.size());
                UIHelpers.UpdateUI(uiUpdater,null, smsg);
                CallLogger.Log(smsg);
              boolean bSuccess=true;
              if(tsk.Operation==4)
              {
            	  CallLogger.Log("Mark Task");
                  bSuccess=markTask(db, uiUpdater, mAccountParams, tsk,true, sbError);
              }
              else if(tsk.Operation==5)
              {
            	  CallLogger.Log("Mark Task");
                  bSuccess=markTask(db, uiUpdater, mAccountParams, tsk,false, sbError);
              }
              else if(tsk.Operation==3)
              {
            	  CallLogger.Log("Delete task");
                  bSuccess=DeleteItem(uiUpdater, mAccountParams,tsk.OriginalTaskID,tsk.OriginalTaskChangeKey,sbError);
              }
              else if(tsk.Operation==6)
              {
            	  CallLogger.Log("Moving task to folder " + tsk.FolderID);
                  bSuccess=MoveItem(uiUpdater, mAccountParams,tsk.OriginalTaskID,tsk.OriginalTaskChangeKey,tsk.BodyAbstract, tsk.FolderID,sbError);
              }
              else
              {
            	  CallLogger.Log("Update task");
                  bSuccess=CreateUpdateTask(db, uiUpdater, mAccountParams, tsk, sbError);
              }
              if(!bSuccess)
              {
                if(tsk.RetryCount>=6)
                  tsk.Status=5;
                tsk.RetryCount++;
                CallLogger.Log("Retry count is now " + tsk.RetryCount);

                tsk.save(db, error);
              }
              else
              {
                CallLogger.Log("Success: Deleting");
                tsk.deleteWhere(db,"_id=" + tsk._id, error);
              }
            }
          }
        } catch(Exception ex)
        {
          CallLogger.Log("Error saving sending tasks.", ex);
        }
	}

	/**
	 * Pushes queued mail actions under OUT_BOUND_MAIL_SYNC, so two threads never run this queue
	 * together. Rows are taken in SendAction then _id order, the network is rechecked before every
	 * message, and an empty queue triggers deleteMarkedMessages. sbError is shared across
	 * messages, so a failed row's ErrorMessage holds everything appended to it so far in this
	 * call.
	 */
	protected void processOutboundMails(StatusBarUpdater uiUpdater, StringBuilder sbError) 
	{
		synchronized(OUT_BOUND_MAIL_SYNC)
		{
			CallLogger.Log("Looking for changes to update");
		    SQLiteDatabase db = getDatabase(mContext,false, true);
			MailMessage mms=new MailMessage();
			try
			{
				Folder fldr=Folder.getInboxFolder(db);
				// The inbox counts as unset when missing, or when its FolderID still equals its
				// distinguished name on a distinguished folder; updateInBoxID runs only when fewer
				// than two folders exist. Errors here are ignored so the queue still runs.
				if(fldr==null || (fldr!=null && fldr.FolderID.equals(fldr.DistingiushedName) && fldr.IsDistingiushed))
				{
					CallLogger.Log("Inbox is not set up correctly");
					ArrayList<Folder> fldrs=Folder.getFolderArray(db);
					if(fldrs.size()<2)
						updateInBoxID(db);
				}
			} catch(Exception ex)
			{				
			}
			try
			{
				String error="";
				CallLogger.Log("Looking for messages to update");

				ArrayList<DBBase> msgs = mms.loadWhere(db, false, mms.getColumnNames(), "Direction=? and Status in(?,?) ORDER by SendAction, _id", new String[]{"2","2","4"}, null, null, null, null,error);
				if(msgs!=null)
				{
					for(int imsg=0;imsg<msgs.size();imsg++)
					{
						if(!isConnected(mContext))
						{
							CallLogger.Log("No connection, breaking.");
							break;
						}
	
						boolean bSuccess=true;
						MailMessage msg=(MailMessage) msgs.get(imsg);
	
						BoolWrapper bwQuotaExceeded = new BoolWrapper();
	
						String smsg=String.format(mContext.getString(R.string.processing_message_d_of_d_), imsg+1,msgs.size());
						UIHelpers.UpdateUI(uiUpdater, null,smsg);
						CallLogger.Log(smsg);
	
						if(msg.SendAction==MailMessage.MSG_SEND_ACTION_DELETE)
						{
							CallLogger.Log("Deleting message");
							bSuccess=DeleteItem(uiUpdater, mAccountParams,msg.OriginalMessageID,msg.OriginalMessageChangeKey, sbError);
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_MARK_READ)
						{
							CallLogger.Log("Marking message as READ");
							bSuccess=MarkItemRead(uiUpdater, mAccountParams,msg.OriginalMessageID,msg.OriginalMessageChangeKey,sbError, true);
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_SET_FLAG)
						{
							CallLogger.Log("Setting Message Flag");
						   // Flag and save actions are always failures in this method, so they
						   // gain retries until marked as error.
						   bSuccess = false;
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_SAVE)
						{
							CallLogger.Log("Saving Message Flag");
						   bSuccess = false;
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_MARK_UNREAD)
						{
							CallLogger.Log("Marking message as UNREAD");
							bSuccess=MarkItemRead(uiUpdater, mAccountParams,msg.OriginalMessageID,msg.OriginalMessageChangeKey, sbError, false);
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_MOVE)
						{
							CallLogger.Log("Moving Message");
							bSuccess=MoveItem(uiUpdater, mAccountParams,msg.OriginalMessageID,msg.OriginalMessageChangeKey, msg.BodyAbstract, msg.FolderID,sbError);
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_ACCEPT || msg.SendAction==MailMessage.MSG_SEND_ACTION_DECLINE || msg.SendAction==MailMessage.MSG_SEND_ACTION_TENTATIVE)
						{
							CallLogger.Log("Sending calendar response");
							 bSuccess=respondCalendarMessage(uiUpdater, mAccountParams, msg, sbError);
						}
						else if(msg.SendAction==MailMessage.MSG_SEND_ACTION_SEND ||
								msg.SendAction==MailMessage.MSG_SEND_ACTION_FORWARD ||
								msg.SendAction==MailMessage.MSG_SEND_ACTION_REPLYALL ||
								msg.SendAction==MailMessage.MSG_SEND_ACTION_REPLY)
						{
							CallLogger.Log("Sending message");
							  
							bSuccess=SendMessage(uiUpdater, mAccountParams, msg, bwQuotaExceeded, sbError);
						}
						else
						{
							CallLogger.Log("Skipping message with unknown action");
							// Unknown actions count as success, so they are marked sent and
							// removed.
							bSuccess=true;
						}
						if(db==null)
						{
							db = getDatabase(mContext,false, true);
						}
						if(!bSuccess)
						{
							// Unlike the other queues, the count rises before the check: starting
							// from 0, the sixth failure reaches 6 and sets MSG_STATUS_ERROR. A
							// quota flag raised by SendMessage also triggers a notification.
							msg.RetryCount++;
							if(bwQuotaExceeded.Value)
								StartupReceiver.notifyQuotaExceeded(mAccountParams);
							msg.ErrorMessage=sbError.toString();
							CallLogger.Log("Failed : Retry count is now " + msg.RetryCount);
							if(msg.RetryCount>=6)
								msg.Status=MailMessage.MSG_STATUS_ERROR;
							msg.save(db, error);
						}
						else
						{
							// Success marks the row sent and saves it, then deletes by a fixed
							// Direction/Status filter rather than by _id.
							msg.BodyAbstract=null;
							CallLogger.Log("SUCCESS ; deleting");
							msg.Status=MailMessage.MSG_STATUS_SENT;
							msg.save(db, error);
							if(!msg.deleteWhere(db,"Direction=2 and Status=3", error))
                            	CallLogger.Log("Delete failed..");
						}
					}
				}
				if(msgs==null || msgs.size()==0)
				{
					MailMessage.deleteMarkedMessages(db);
				}
			} catch(Exception ex)
			{
				CallLogger.Log("Error saving sending messages.", ex);
			}
		}
	}
	
	public boolean respondCalendarMessage(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, MailMessage msg,
			StringBuilder sbError) {
		return false;
		
	}

	/**
	 * Returns false in this class, as do the other server calls below, so queued moves count as
	 * failures.
	 */
	public boolean MoveItem(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, String originalMessageID,
			String originalMessageChangeKey, String originalFolder,
			String folderID, StringBuilder sbError) {
		return false;
		
	}

	public boolean MarkItemRead(StatusBarUpdater uiUpdater,
			AccountParameters accountParams, String originalMessageID,
			String originalMessageChangeKey, StringBuilder sbError, boolean bRead) {
		
		return false;
	}

	/**
	 * Guard before network work: needs account settings and a successful initializeConnection,
	 * appending a message to sbError on either failure.
	 */
	public boolean initializeForCall(StringBuilder sbError) 
	{
		if(mAccountParams==null)
		{
			String err="Call to fetchChanges in BaseServiceProvider without initializing AccountParams";
			sbError.append(err);
			CallLogger.Log(err);
			return false;
		}
		else if(!initializeConnection(mAccountParams))
		{
			String err=mContext.getString(R.string.error_initializing_connection_);
			sbError.append(err);
			CallLogger.Log(err);
			return false; 
		}

		return true;
	}

	public boolean SendMessage(StatusBarUpdater uiUpdater, AccountParameters accountParams, MailMessage msg, BoolWrapper bwQuotaExceeded, StringBuilder sbError) {
		return false;
	}

	/**
	 * Deletes local mail older than MaxDays days and events that ended before the calendar history
	 * window. Returns false without deleting when settings are null or MaxDays is below 1,
	 * otherwise true even if a delete threw. Example: MaxDays 7 removes mail whose ReceivedOn is
	 * before now minus 7 days in milliseconds, excluding search results and anything in the drafts
	 * folder.
	 */
	protected boolean trimDatabase(AccountParameters accountParams)
	{
		if(accountParams==null) return false;
		if(accountParams.MaxDays<1) return false;
		SQLiteDatabase db=getDatabase(mContext,false, true);
		try
		{
			MailMessage msg=new MailMessage();
			String error="";
			Calendar cal=Calendar.getInstance();
			cal.add(Calendar.DATE, -accountParams.MaxDays);
			long ltime = cal.getTime().getTime();
			CallLogger.Log("Deleting mails received before " + cal.getTime().toLocaleString());
			Folder fDrafts = Folder.getDraftFolder(db);
			
			String qry="ReceivedOn<" + ltime + " and (IsSearchResult is null OR IsSearchResult=0)";
			if(fDrafts!=null)
				qry += " and FolderID<>'" + sqlQuote(fDrafts.FolderID) + "'";
			msg.deleteWhere(db, qry, error);
			
			cal=Calendar.getInstance();
			cal.add(Calendar.DATE, -accountParams.getCalendarHistoryInDays());
			CallLogger.Log("Deleting events before " + cal.getTime().toLocaleString());
			Event evt=new Event();
			ltime = cal.getTime().getTime();
			// Recurring events (IsRecurrence 1) are kept however old their end time.
			evt.deleteWhere(db, "EndDateTime<" + ltime + " and IsRecurrence<>1", error);
		} catch(Exception ex)
		{
			CallLogger.Log("Error trimming databases",ex);
		}
		return true;
	}

	public boolean initializeConnection(AccountParameters ap)
	{
		return false;
	}

	/**
	 * Writes pulled items by delete-then-save on their server ID, so a changed item replaces its
	 * old row. Only saved mail is counted in the result; contacts keep their old PhoneBookID when
	 * it is 0 or more, tasks are written only when the contact list is non-null, and each contact
	 * in the list is passed to syncContactToPhone whether or not its save succeeded. Returns -1
	 * only without a database.
	 */
	public int saveCreateUpdateChanges(StatusBarUpdater uiupdater, ArrayList<MailMessage> AddedChangedMail, 
    		ArrayList<Contact> addedChangedContacts, ArrayList<Task> addedChangedTasks, AccountParameters AccountParams,
    		String AccountID) 
    {
		int nUpdates=0;
		SQLiteDatabase db=getDatabase(mContext,false, true);
		if(db==null)
		{
			Log.e("WND-DBG", "Database is not initialized");
			return -1;
		}
		else
		{
			String error="";
			if(AddedChangedMail!=null)
			{
				for(int i=0;i<AddedChangedMail.size();i++)
				{
					MailMessage mms=(MailMessage) AddedChangedMail.get(i);
					mms.AccountID=AccountID;
					// Deleting by MessageID first means a changed message replaces its old row
					// instead of adding a second one.
					mms.deleteWhere(db, "MessageID='" + sqlQuote(mms.MessageID) + "'", error);
					if(!mms.save(db, error))
					{//Unable to save..
						Log.e("WND-DBG", "Error saving message :" + error);
					}
					else
					{
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
						nUpdates++;
					}
				}
			}
			if(addedChangedContacts != null)
			{
				for(int i=0;i<addedChangedContacts.size();i++)
				{
					Contact cnt=(Contact) addedChangedContacts.get(i);
					//save PhoneBook ID so we can refresh it
					Contact orgContact = Contact.getContactForID(db, cnt.ContactID);
					if(orgContact!=null)
                    {
                        if(orgContact.PhoneBookID>=0)
                        {
                            cnt.PhoneBookID=orgContact.PhoneBookID;
                        }
                    }
                    cnt.AccountID=AccountID;
					cnt.deleteWhere(db, "ContactID='" + sqlQuote(cnt.ContactID) + "'", error);

					if(!cnt.save(db, error))
					{//Unable to save..
						Log.e("WND-DBG", "Error saving contact :" + error);
					}
					else
					{
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
					}

				}//for
                if(addedChangedTasks!=null)
                {
                    for(int i=0;i< addedChangedTasks.size();i++)
                    {
                        Task tsk=(Task) addedChangedTasks.get(i);
                        tsk.deleteWhere(db, "TaskID='" + sqlQuote(tsk.TaskID) +"'", error);
                        if(!tsk.save(db, error))
                        {//Unable to save..
                            Log.e("WND-DBG", "Error saving task:" + error);
                        }
                        else
                        {
                            RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
                        }

                    }
                }
			}//contacts
		
			// Runs after all saves, so the phone sync sees contacts after they are written.
			if(addedChangedContacts != null)
			{
				// Sync all contacts to local
				for(int i=0;i<addedChangedContacts.size();i++)
				{
					Contact cnt=(Contact) addedChangedContacts.get(i);
					
					syncContactToPhone(cnt);
				}
			}
			return nUpdates;
		}
    }

	/**
	 * Removes server-deleted items. One ID list is matched against MessageID, ContactID, EventID
	 * and TaskID, so a single call clears whichever tables hold those IDs. For mail it also
	 * removes attachments, category rows keyed by ObjectID and new-mail registrations; matching
	 * contacts are also removed from the phone. Returns 0 on success or an empty list, -1 without
	 * a database.
	 */
	public int saveDeleteChanges(StatusBarUpdater uiupdater, ArrayList<String> deletedMailIDs, AccountParameters accountParams, String accountID) 
    {
		if(deletedMailIDs!=null && deletedMailIDs.size()>0)
		{
			SQLiteDatabase db=getDatabase(mContext,false, true);
			if(db==null)
			{
				Log.e("WND-DBG", "Database is not initialized");
				return -1;
			}
			else
			{
				MailMessage mms=new MailMessage();
				String err="";
				String condition="MessageID in (";
				boolean bnotfirst=false;
				Category cat=new Category();
				for(int idx=0;idx < deletedMailIDs.size();idx++)
				{
					MailMessage msg=MailMessage.getMessageForMessageIDCompact(db, deletedMailIDs.get(idx));
					if(msg!=null)
						AttachmentCleanupThread.deleteAttachmentForMail(msg._id);
					cat.deleteWhere(db, "ObjectID=?", new String[]{deletedMailIDs.get(idx)}, err);
				}
				
				// Builds a quoted IN list: for IDs a and b'c the condition becomes MessageID in
				// ('a','b''c').
				for(int idx=0;idx < deletedMailIDs.size();idx++)
				{
					if(bnotfirst) condition+=",";
					else bnotfirst=true;
					condition+="'" + sqlQuote(deletedMailIDs.get(idx)) + "'";
					unRegisterNewMail(deletedMailIDs.get(idx));
				}
				condition+=")";
				// Views are refreshed only when at least one row actually matches.
				if(mms.getRowCount(db, condition)>0)
					RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);

				mms.deleteWhere(db, condition, err);

				Contact cnt=new Contact();
				String qry="delete from " + cnt.getTableName() + " where ContactID in (";
				bnotfirst=false;
				for(int idx=0;idx < deletedMailIDs.size();idx++)
				{
					if(bnotfirst) qry+=",";
					else bnotfirst=true;
					qry+="'" + sqlQuote(deletedMailIDs.get(idx)) + "'";
					Contact oldcnt = Contact.getContactForID(db, deletedMailIDs.get(idx));
					deletePhoneContact(oldcnt);
                    if(oldcnt!=null)
                        RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
				}
				qry+=")";
				cnt.doQuery(db,qry, err);

				Event evt=new Event();
				bnotfirst=false;
				condition="EventID in (";
				for(int idx=0;idx < deletedMailIDs.size();idx++)
				{
					if(bnotfirst) condition+=",";
					else bnotfirst=true;
					condition+="'" + sqlQuote(deletedMailIDs.get(idx)) + "'";
				}
				condition+=")";
				if(evt.getRowCount(db, condition)>0)
					RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
				qry="delete from " + evt.getTableName() + " where " + condition;
				evt.doQuery(db,qry,err);

				Task tsk=new Task();
				bnotfirst=false;
				condition="TaskID in (";
				for(int idx=0;idx < deletedMailIDs.size();idx++)
				{
					if(bnotfirst) condition+=",";
					else bnotfirst=true;
					condition+="'" + sqlQuote(deletedMailIDs.get(idx)) + "'";
				}
				condition+=")";
				if(tsk.getRowCount(db, condition)>0)
					RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
				qry="delete from " + tsk.getTableName() + " where " + condition;
				tsk.doQuery(db,qry,err);

			}
			return 0;
		}
		return 0;
    }

	// Doubles single quotes so the value can be placed inside a quoted SQL literal
	private static String sqlQuote(String value)
	{
		return value==null ? null : value.replace("'", "''");
	}

	public int synchronizeAll(StatusBarUpdater uiupdater, ArrayList<Folder> foldersToCheck, 
    		ArrayList<MailMessage> AddedChangedMail, ArrayList<Contact> addedChangedContacts, ArrayList<String> DeletedMailIDs,
    		AccountParameters accountParms, BoolWrapper bMoreChanges, IntWrapper nNewMails, StringBuilder sbError) 
    {
		return 0;
	}

	/**
	 * Persists the runtime part of the account settings; returns false without a database.
	 */
	public boolean updateSyncParameters(AccountParameters AccountParams, String accountID) 
    {
		SQLiteDatabase db=getDatabase(mContext,false, true);
		boolean bRes=false;
		if(db==null)
		{
			Log.e("WND-DBG", "Database is not initialized");
			return false;
		}
		else
		{
			String error=null;
			bRes=AccountParams.saveRuntime(db,error);
		}
		return bRes;
    }

	public int fetchAllContacts(StatusBarUpdater uiupdater,
			AccountParameters accountParms, StringBuilder sbError) {
		return 0;
	}

    public int fetchAllNotes(StatusBarUpdater uiupdater,
            AccountParameters accountParms, StringBuilder sbError) {
        return 0;

    }

	public int refreshCalendar(StatusBarUpdater uiupdater, Date day,
			int nDays, StringBuilder sbError) {
		return 0;
	}

    public boolean DeleteItem(String ItemID) {
        return false;
    }

    /**
     * Stores a contact locally, and in finally refreshes the list and offers it to the phone on
     * every path, failures included. A blank FullName is built as last, first: LastName Smith and
     * FirstName Ann give "Smith, Ann", and only FirstName gives "Ann". Unlike
     * saveCreateUpdateChanges, any existing PhoneBookID is copied, even a negative one.
     */
    public boolean SaveContact(String AccountID, Contact cnt) 
    {
    	String error="";
    	SQLiteDatabase db=getDatabase(mContext,false, true);

    	try
    	{
    		cnt.AccountID=AccountID;

    		if(StoopidHelpers.isNullOrEmpty(cnt.FullName))
    		{
    			String s="";
    			if(cnt.LastName!=null)
    				s+=cnt.LastName;
    			if(cnt.FirstName!=null)
    			{
    				if(s.length()>0) s+=", ";
    				s+=cnt.FirstName;
    			}
    			cnt.FullName=s;
    		}

	    	//save PhoneBook ID so we can refresh it
	    	Contact oldCnt = Contact.getContactForID(db, cnt.ContactID);
	    	if(oldCnt!=null)
	    		cnt.PhoneBookID=oldCnt.PhoneBookID;
	    	cnt.deleteWhere(db, "ContactID='" + sqlQuote(cnt.ContactID) + "'", error);

	    	if(!cnt.save(db, error))
	    	{//Unable to save..
	    		Log.e("WND-DBG", "Error saving contact :" + error);
				return false;
	    	}
			else
			{	// reload the saved contact before syncing it to the phone
				// The reassigned local is what the finally block sends to the phone; if the reload
				// finds nothing, the phone sync is skipped.
				cnt = Contact.getContactForID(db, cnt.ContactID);
			}
	    	return true;
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":saving contact");
			return false;
    	}
		finally
		{
			RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);

			syncContactToPhone(cnt);
		}

    }
    
    /**
     * Pushes a contact to the phone only when the account syncs contacts constantly;
     * mAccountParams must be set.
     */
    public void syncContactToPhone(Contact cnt)
    {
    	if(cnt!=null)
    	{
    		if(mAccountParams.isConstantContactSync())
    		{
    			LongWrapper exchangeGroup = new LongWrapper(-1L);
    			ContactsBridge.insertContactToPhone(mContext, cnt, exchangeGroup, false);
    		}
    	}
    }

	/**
	 * Removes the phone entry only for contacts with a PhoneBookID of 0 or more and only under
	 * constant contact sync; null is ignored.
	 */
	public void deletePhoneContact(Contact cnt)
	{
		if(cnt!=null && (cnt.PhoneBookID >=0) )
		{
			if(mAccountParams.isConstantContactSync())
			{
				ContactsBridge.deleteContactFromPhone(mContext, cnt);
			}
		}
	}

    /**
     * Saves a pulled message after checking its subject for the wipe command. A message with no
     * subject, body or sender is not saved but still reported as success. A blank ConversationID
     * is derived from the subject, and an existing row with the same MessageID lends its _id to
     * the new object.
     */
    public boolean saveMessage(MailMessage mms, String AccountID)
    {
    	if(mms.Subject!=null || mms.Body!=null || mms.StrFrom!=null)
        {
    		killIfCommanded(mms.Subject);

            if(mms.Subject!=null && StoopidHelpers.isNullOrEmpty(mms.ConversationID))
                mms.ConversationID=MailMessage.makeConversationID(mms.Subject);
        	SQLiteDatabase db=getDatabase(mContext,false, true);
        	String error="";
        	try
            {
        		if(db==null)
        		{
        			Log.e("WND-DBG", "Database is not initialized");
        			return false;
        		}
        		else
        		{
        			mms.AccountID=AccountID;
                    MailMessage mold = MailMessage.getMessageForMessageIDCompact(db, mms.MessageID);
                    if(mold!=null)
                    {
                        mms._id=mold._id;
                    }
                    RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);

                    UIHelpers.UpdateUI(null, null, mContext.getString(R.string.email_) + (mms.Subject!=null?mms.Subject:mContext.getString(R.string._no_subject_)));
                    return  mms.save(db, error);
        		}
        	} catch(Exception ex)
        	{
        		Log.e("WND-DBG", "Exception saving message :" + ex.getMessage());
        		return false;
        	}
        }
    	return true;
    }

	/**
	 * Starts a remote wipe when the subject contains TDKILL: followed by the account's non-empty
	 * kill code; for code 123 the subject must contain TDKILL:123. Uses the default wipe flags,
	 * which end by killing the process.
	 */
	protected void killIfCommanded(String subject)
	{
		if(subject!=null && mAccountParams!=null && !StoopidHelpers.isNullOrEmpty(mAccountParams.KillCode))
		{
			if(subject.contains("TDKILL:" + mAccountParams.KillCode))
			{
				remoteWipeData("Kill Code received in email subject");
			}
		}
	}

	/**
	 * Deletes every contact row, clears the phone groups and removes category rows with ObjectType
	 * 2.
	 */
	public boolean clearAllContacts(String AccountID)
	{
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
		{
			Contact cnt = new Contact();
			cnt.deleteWhere(db, "1=1", error);
			ContactsBridge.clearPhoneGroups(mContext, false);

			Category cat=new Category();
			cat.deleteWhere(db, "ObjectType=?", new String[]{"2"}, error);

			return true;
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":saving contact");
			return false;
    	}
    }
	public boolean CreateUpdateContact(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Contact cnt, StringBuilder sbError)
	{
		return false;
	}

    public boolean updateContactPhoto(SQLiteDatabase db,
            StatusBarUpdater uiUpdater, AccountParameters accountParams,
            Contact cnt, StringBuilder sbError)
    {
        return false;
    }

    /**
     * Returns false in this class, so queued deletes count as failures.
     */
    public boolean DeleteItem(StatusBarUpdater uiUpdater, AccountParameters accountParams,
			String ItemID, String ItemChangeKey, StringBuilder sbError) {
		return false;
	}

	/**
	 * Reads the folder tree into the database, ignoring errors, then refreshes the protocol
	 * folders only when the account's security config is provisioned; does nothing when
	 * initializeForCall fails.
	 */
	public void refreshInboxFolders()
    {
		StringBuilder sbError=new StringBuilder();
		if(!initializeForCall(sbError))
    	  return;
		SQLiteDatabase db = getDatabase(mContext,false, true);
		SecurityConfig sc = SecurityConfig.getConfig(db, mAccountParams.AccountID);
		try
		{
			refreshInboxFolders(db);
		} catch(Exception ex)
		{
			
		}

		if(sc!=null && sc.isProvisioned())
        {
            refreshActiveSyncFolders(false);
        }
    }	

	protected void saveSecurityConfig(SecurityConfig sc) 
	{
        SQLiteDatabase db=getDatabase(mContext,false, true);
        try
        {
        	String error="";
        	sc.save(db, error);
        } catch(Exception ex)
        {
        }
    }

    public boolean refreshActiveSyncFolders(boolean bNative)
    {
    	return false;
    }

	public void refreshInboxFolders(SQLiteDatabase db)
    {
    }


    /**
     * Deletes events starting in [day, day + days). The 1000L literal makes the product long: days
     * 30 gives 2,592,000,000 ms, which would overflow an int.
     */
    public boolean clearEventsForDay(String accountID,
			Date day, int days)
    {
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
		{
			Event cnt = new Event();
			long msstart = day.getTime();
			long msstop=msstart + days * 1000L * 60 * 60 * 24;
			cnt.deleteWhere(db, String.format("StartDateTime>=%d and StartDateTime<%d", msstart, msstop), error);
			return true;
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":clearing events");
			return false;
    	}
    }
    
    /**
     * Deletes every event whose start is before the given instant.
     */
    protected void clearEventsBeforeTime(String accountID, Date todayDateOnly)
    {
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
		{
			Event cnt = new Event();
			cnt.deleteWhere(db, String.format("StartDateTime<%d", todayDateOnly.getTime()), error);
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":clearing events");
    	}
    }

    /**
     * Saves an event, optionally expanding recurrences. With both bPreserveOldFields and
     * bExpandRecurrences, existing child occurrences are fetched for expansion. Exception times
     * move to local time keeping their length, nMaxOccurrences above 0 caps expansion, and the row
     * is replaced by delete-then-save on EventID.
     */
    public boolean SaveEvent(String AccountID, Event evt, boolean bPreserveOldFields, boolean bExpandRecurrences, int nMaxOccurrences, ArrayList<Event> exceptions)
    {
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
    	{
    		Hashtable<String, Event> ChildEvents = null;
    		if(bPreserveOldFields)
    		{
    			Event evtold=Event.getEventForID(db, evt.EventID);
    			if(evtold!=null)
    			{
        			if(bExpandRecurrences)
        				ChildEvents = evtold.getRecurrenceChildren(db);
    			}

    		}
			// convert exceptions times to local
		    for(int i = 0; exceptions!=null && i < exceptions.size(); i++){
		    Event ex = exceptions.get(i);
            if(ex.EndDateTime != null && ex.StartDateTime != null) {
                // Duration is measured before adjusting: a 10:00 to 11:30 exception keeps its 90
                // minutes because the end is rebuilt from the adjusted start.
                long duration = ex.EndDateTime.getTime() - ex.StartDateTime.getTime();
                ex.StartDateTime=ex.AdjustToLocalTime(ex.StartDateTime);
                ex.EndDateTime = new Date(ex.StartDateTime.getTime() + duration);
            }

            ex.RecUntil = ex.AdjustToLocalTime(ex.RecUntil);
		    }
    		
    		if(bExpandRecurrences)
    		{
    			evt.IsFullyExpanded=0;
    			if(nMaxOccurrences>0)
    				evt.expandRecurrences(db, ChildEvents,nMaxOccurrences,exceptions);
    			else
    				evt.expandRecurrences(db, ChildEvents,exceptions);

    		}
    		if(evt.IsRecurrence)
    		{
    			evt.applyExceptions(exceptions);
    		}
    		evt.AccountID=AccountID;
			evt.deleteWhere(db, "EventID='" + sqlQuote(evt.EventID) + "'", error);

			if(!evt.save(db, error))
			{//Unable to save..
				Log.e("WND-DBG", "Error saving Event :" + error);
				return false;
			}
			else
			{
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
				return true;
			}
    	} catch(Exception ex)
    	{
    		CallLogger.Log("Exception saving event", ex);
			Log.e("WND-DBG", ex.getMessage() + ":saving event");
			return false;
    	}
    }
    
    /**
     * Passes -1 as the cap, which selects the uncapped expansion.
     */
    public boolean SaveEvent(String AccountID, Event evt, boolean bPreserveOldFields, boolean bExpandRecurrences, ArrayList<Event> exceptions)
    {
    	return SaveEvent(AccountID, evt, bPreserveOldFields, bExpandRecurrences, -1, exceptions);
    }

    /**
     * Builds a full provider just to read its settings, so it shares that method's caching and its
     * StartupReceiver update.
     */
    public static AccountParameters getAccountInfo(Context ctx, String exchangeAccountId)
	{
		BaseServiceProvider bsp = getServiceProviderForAccount(ctx, exchangeAccountId);
		return bsp==null?null:bsp.mAccountParams;
	}

	public void RefreshAppointmentAlarms()
    {
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	try
		{
			AppointmentReminderSvc.enqueueNextReminders(db, mContext);
			TaskReminderSvc.enqueueNextReminders(db, mContext);
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":setting appointments");
    	}
    }

    
    /**
     * Any existing file at the target path is deleted before downloading; returns the download
     * result, which is null in this class.
     */
    public String saveAttachment(MailMessage mms, String AttachmentID, StringBuilder error)
    {
    	String spath=makeAttachmentPath(mms, AttachmentID);
    	if(spath==null)
    		return null;
    	try
    	{
	    	File fl=new File(spath);
	    	if(fl.exists())
	    		fl.delete();
    	} catch(Exception ex)
    	{
    	}
    	return downloadAttachmentToFile(mms, AttachmentID, spath, error);
    }
    
    public String downloadAttachmentToFile(MailMessage mms, String attachmentID, String spath, StringBuilder sbError) 
    {
		return null;
	}

	/**
	 * Path is the attachment cache folder, then the message _id as a directory, then the unique
	 * attachment name from the message.
	 */
	public String makeAttachmentPath(MailMessage mms, String AttachmentID)
	{
	  String spath=AccountParameters.getAttachmentCacheFolder() + File.separator;
	  String attName=mms.getUniqueAttachmentName(AttachmentID);
	  if(attName!=null && !attName.contains(".") && AttachmentID!=null && AttachmentID.contains("."))
	  {
		  int dotpos=AttachmentID.lastIndexOf('.');
		  attName+="." + AttachmentID.substring(dotpos);
	  }
	  return spath + mms._id + File.separator + attName;
	}

	public ArrayList<Contact> SearchAddresses(String SearchField, String term, StringBuilder sbError) 
    {
		return null;
	}

	public boolean searchesFields()
	{
		return true;
	}

	public boolean CreateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event msg, StringBuilder sbError) {
		return false;
	}

	public boolean UpdateEvent(SQLiteDatabase db, StatusBarUpdater uiUpdater,
			AccountParameters accountParams, Event msg, StringBuilder sbError) {
		return false;
	}

	public boolean supportsInvites() 
	{
		return false;
	}

	public boolean waitForChange(WakeLockWrapper wk, BoolWrapper timedOut, BoolWrapper bFlagStop,
			ArrayList<Folder> flds, SecurityConfig sc, ConnectionWrapper cw, BoolWrapper bCanInterrupt,
			BoolWrapper bPasswordFailure) 
	{
		return false;
	}

	public boolean checkForActiveSync(StringBuilder asVersion, StringBuilder ASServer, StringBuilder asCommands, StringBuilder sbError) 
	{
		return false;
	}

	/**
	 * Probes the server and records the outcome in a security config row looked up by a fixed
	 * name, returning false only when that row is missing. Fields are reset and copied from the
	 * account, the protocol version is reset to 25, and on success the advertised list picks
	 * another version and provisioning runs. Folders are refreshed afterwards either way, and the
	 * result is true even when the probe failed.
	 */
	public boolean setupActiveSync(StringBuilder asversion, StringBuilder sbError) 
	{
		SQLiteDatabase db=getDatabase(mContext,false, true);
		SecurityConfig sc=null;
		Folder inb=null;
		try
		{
			String error="";
			sc=SecurityConfig.getConfig(db, "Exchange Mail");
			inb=Folder.getInboxFolder(db);
			if(sc==null)
				return false;
		    sc.init();
		    sc.ServerName=mAccountParams.ASServerName;
		    sc.Domain=mAccountParams.Domain;
		    sc.UserID=mAccountParams.UserID;
		    sc.setASVersion("");

            ActiveSyncRequestBase.mProtocolVersion = 25;
			
			StringBuilder ASServer = new StringBuilder();
			StringBuilder ASCommand = new StringBuilder();
			if(!checkForActiveSync(asversion, ASServer, ASCommand, sbError))
			{
				sc.ActiveSyncStatus=1;
			}
			else
			{
				if(asversion.toString().startsWith("Versions:"))
				{
					String ver=asversion.toString();
					// When a separate server was reported and the list ends with 12.0, that entry
					// is dropped: Versions:2.5,12.0 becomes Versions:2.5.
					if((ASServer.toString().length()!=0) && ver.endsWith("12.0")) {
                        ver = ver.replace(",12.0", "");
                    }
                    sc.setASVersion(ver);
					// Checks run in this order and the first match wins; if none match, the 25 set
					// above remains.
					if(sc.IsActiveSync141())
						ActiveSyncRequestBase.mProtocolVersion= (byte)0x8D;
					else if(sc.IsActiveSync140())
						ActiveSyncRequestBase.mProtocolVersion= -116;
					else if(sc.IsActiveSync121() || sc.IsActiveSync120())
						ActiveSyncRequestBase.mProtocolVersion= 121;

				}
				sc.ActiveSyncStatus=2;
				sc.ASCommands=ASCommand.toString();
				// Configs marked not provisionable skip provisioning and get PolicyStatus 2.
				if(!sc.isNotProvisionable())
					sc.PolicyStatus=provisionActiveSync(sc);
				else sc.PolicyStatus=2;
			}
			
		    sc.save(db, error);
			
		}catch(Exception ex)
		{
            CallLogger.Log("Exception checking for and provisioning activesync:",ex);
		}
		// The inbox is refreshed first only when it lacks a parent folder ID.
		if(inb==null || inb.ParentFolderID==null || inb.ParentFolderID.length()==0)
			refreshInboxFolders();
		refreshActiveSyncFolders(false);
		return true;
	}

	public int provisionActiveSync(SecurityConfig sc) 
	{
		return 0;
	}

	/**
	 * Default wipe: no forced SD wipe, process killed at the end, SD decision left to the account
	 * setting.
	 */
	public void remoteWipeData(String Cause) 
	{
		remoteWipeData(Cause, false, true, false);
	}

    /**
     * Broadcasts wipe progress under action MGMT_COMMAND without a receiver permission;
     * remoteWipeData sends 1 when starting, 4 before an SD wipe and 2 when done.
     */
    private void sendWipeStatus(int res)
    {
        try
        {
			CallLogger.Log("Sending broadcast :MGMT_COMMAND->" + res);
            Intent resp= new Intent("MGMT_COMMAND");
            resp.putExtra("MGMT_WIPE_STATUS",res);
            MainApp.Instance.sendBroadcast(resp,null);
        } catch(Exception ex)
        {
			CallLogger.Log("Exception sending broadcast", ex);
        }
    }
	/**
	 * Wipes local account data while the app is locked for wipe. Order: reload settings to get the
	 * latest wipe options, stop push and sync threads and close database state so files can be
	 * removed, remove accounts and device-management data, delete database, backup, data and SD
	 * folders, reset in-memory state, log and confirm by SMS. Each step swallows its own errors so
	 * later steps still run; bKill ends the process last.
	 */
	public void remoteWipeData(String Cause, boolean bsdcard, boolean bKill, boolean bNOwipeSD) 
	{
		MainApp.lockAppForWipe(true);
		try
		{
			try
			{
				SQLiteDatabase db=getAppDatabase();
				mAccountParams.reload(db);
			} catch(Exception ex)
			{
			}
			// Read after the reload and before any deletion, so the confirmation number is still
			// known once the data is gone.
			String confirmationSMSAddress=mAccountParams.WipeConfirmationSMS;
			boolean bWipeSD=bsdcard;
			// SD wipe happens when the caller or the account asks for it, unless bNOwipeSD vetoes:
			// caller false, setting on, veto false wipes; caller true, veto true does not.
			if(bsdcard || mAccountParams.getWipeSDCard())
				bWipeSD=true;
			else 
				bWipeSD=false;
			if(bWipeSD && bNOwipeSD) 
				bWipeSD=false;

			try
			{
				ActiveSyncListenerSvc.stopPush(mContext);
				StartupReceiver.killThread();

				clearDatabaseSettings();
				clearAccountSettings();
			} catch(Exception ex1)
			{
			}

            NDAccountManager.nukeAccounts(mContext);

            MDMBase.clearInfo();

            sendWipeStatus(1);

            boolean bEnabled=CallLogger.isEnabled();
			// Logging is forced on for the wipe and restored to its earlier state after cleanup.
			CallLogger.EnableLogging();

            CallLogger.Log("WARNING : REMOTE_WIPING NOW");
			
			StartupReceiver.clearAllNotifications();
				
				try
				{
					String sDBPath = DBHelpers.getDBPath();
					try
					{
						CallLogger.Log("REMOTE WIPE: Deleting database " + sDBPath);
						File fl=new File(sDBPath);
						fl.delete();
                        try
                        {
                            String sxspath = sDBPath + ".sxs";
                            CallLogger.Log("REMOTE WIPE: Deleting SXS file" + sxspath);
                            File fl1=new File(sxspath);
                            fl1.delete();
                        } catch(Exception ex)
                        {
                        }


						try
						{
							CallLogger.Log("REMOTE WIPE: Deleting BLOB database " + sDBPath);
							File fl1=new File(DBProfile.getDBPathBLOB(sDBPath));
							fl1.delete();
						} catch(Exception ex)
						{
						}
						CallLogger.Log("REMOTE WIPE: Database Deleted : " + sDBPath);
					} catch(Exception ex)
					{
						CallLogger.Log("REMOTE WIPE: Exception deleting Database : " + ex.getMessage());
					}
					sDBPath = DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup);
					try
					{
						CallLogger.Log("REMOTE WIPE: Deleting backup " + sDBPath);
						File fl=new File(sDBPath);
						fl.delete();
						try
						{
							CallLogger.Log("REMOTE WIPE: Deleting BLOB backup " + sDBPath);
							fl=new File(DBProfile.getDBPathBLOB(sDBPath));
							fl.delete();
						} catch(Exception ex1)
						{
						}
						
						// Removes the directory holding the last file deleted above, with anything
						// else inside it.
						StoopidHelpers.deleteDirectory(fl.getParentFile());
						CallLogger.Log("REMOTE WIPE: Database Deleted : " + sDBPath);
					} catch(Exception ex)
					{
						CallLogger.Log("REMOTE WIPE: Exception deleting Backup : " + ex.getMessage());
					}
					try
					{
						CallLogger.Log("REMOTE WIPE: Deleting database directory");
						File sdbpath = mContext.getDatabasePath("WINDROID");
						StoopidHelpers.deleteDirectory(sdbpath.getParentFile());
					} catch(Exception ex)
					{
						CallLogger.Log("REMOTE WIPE: Exception deleting database directory: " + ex.getMessage());
					}
					try
					{
						CallLogger.Log("REMOTE WIPE: Deleting files directory");
						File flpath = mContext.getFilesDir();
						// Deletes the whole parent of the files directory, not only the files
						// directory.
						StoopidHelpers.deleteDirectory(flpath.getParentFile());
					} catch(Exception ex)
					{
						CallLogger.Log("REMOTE WIPE: Exception deleting files directory: " + ex.getMessage());
					}
	
					try
					{
						CallLogger.Log("REMOTE WIPE: Deleting sdcard files ");
						StoopidHelpers.deleteDirectory(new File("/sdcard/fennolix"));
					} catch(Exception ex)
					{
						CallLogger.Log("REMOTE WIPE: Exception deleting SD Card: " + ex.getMessage());
					}
					
					// Second reset after the files are gone, so no cached handle or setting points
					// at deleted data.
					try
					{
						cleanupDatabases();
						clearDatabaseSettings();
						clearAccountSettings();
                        CategoryManager.clearCategories();
                        DBProfile.resetProfiles();

						if(!bEnabled) CallLogger.DisableLogging();
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Calendar);
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.ContactsList);
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.EmailList);
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.MainScreen);
						RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
						RefreshManager.performRefresh();
                        ContactsBridge.clearPhoneGroups(mContext,false);

                    } catch(Exception ex)
					{
						CallLogger.Log("REMOTE WIPE: Exception cleaning up: " + ex.getMessage());
					}
					Date now = new Date();
					CallLogger.Log(true, "Remote-Wipe performed at: " + now.toString());
					CallLogger.Log(true, "Remote-Wipe Reason : " + Cause);
					clearSystemPolicies();
					if(!StoopidHelpers.isNullOrEmpty(confirmationSMSAddress))
					{
						//send immediately
						StoopidHelpers.sendSMS(confirmationSMSAddress, "Remote Wipe succeeded at :" + now.toLocaleString());
					}
					if(bWipeSD)
					{
                        sendWipeStatus(4);
                        // A wake lock keeps the device awake during the SD wipe and is released
                        // through waitAndRelease even if the wipe throws.
                        PowerManager.WakeLock wkLock = LockManager.acquireWakeLock("SDWIPE");
						try
						{
							StoopidHelpers.wipeSDCard();
							if(!StoopidHelpers.isNullOrEmpty(confirmationSMSAddress))
							{
								//send immediately
								now = new Date();
								StoopidHelpers.sendSMS(confirmationSMSAddress, "SD Card Wipe completed at :" + now.toLocaleString());
							}
                        } catch(Exception ex)
						{
						
						}
						finally
						{
	                        LockManager.waitAndRelease(wkLock,100L, true);
						}
					}
	                sendWipeStatus(2);

	                if(bKill)
	                {
	                	android.os.Process.killProcess(android.os.Process.myPid());
	                }
				} catch(Exception ex)
				{
				}
		} catch(Exception ex)
		{			
		}
		finally
		{
			MainApp.lockAppForWipe(false);
		}
	}

	public void releaseConnection() 
	{
	}

	/**
	 * Releases the connection when the object is garbage-collected; releaseConnection does nothing
	 * in this class.
	 */
	@Override
	protected void finalize() 
	{
		releaseConnection();
	}

	public boolean getEmailHistory(
            StatusBarUpdater uiupdater, int nDays,
			StringBuilder sbError) 
	{
		return false;
	}

	
	protected void deleteEmailsAfter(long ltime)
	{
    	SQLiteDatabase db=getDatabase(mContext,false, true);
		try
		{
			MailMessage.deleteItemsFromDate(db,ltime);
		} catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting old messages :" + ex.getMessage());
		}
	}
	/**
	 * Saves the notified folders' sync keys, then starts the refresh thread unless it is already
	 * running; errors are ignored.
	 */
	public void startSyncOnNotification(ArrayList<Folder> flds)
	{
		try
		{
			saveFolderList(flds);
			if(!StartupReceiver.isThreadRunning())
				StartupReceiver.startRefreshing(mContext, null, true, false, false);
		} catch(Exception ex)
		{
			
		}
	}
	/**
	 * reloadFolder and saveFolderList share FOLDER_SYNC_LOCK so a folder read never interleaves
	 * with a sync-key update.
	 */
	protected Folder reloadFolder(String folderID)
	{
	    synchronized(FOLDER_SYNC_LOCK)
	    {
			SQLiteDatabase db=getActiveSyncDatabase(mContext, false);
			Folder res=null;
			try
			{
                res = Folder.getFolderForFolderID(db,  folderID);
            } catch(Exception ex)
			{
			}
			return res;
	    }
	}
	protected void saveFolderList(ArrayList<Folder> flds)
	{
		synchronized(FOLDER_SYNC_LOCK)
		{
			SQLiteDatabase db=getActiveSyncDatabase(mContext, false);
            try
            {
                Folder.updateSyncKeys(db, flds);
            } catch(Exception ex)
            {
            }
        }
	}

	/**
	 * True unless the account defers updates.
	 */
	public boolean instantRefresh()
	{
		return !mAccountParams.deferUpdates();
	}

	@Override
	public boolean requiresLicense()
	{
		return true;
	}

	@Override
	public boolean requiresCalendarRefresh() 
	{
		
		return false;
	}

	@Override
	public void FullCalendarRefresh() 
	{
		
	}

	@Override
	public boolean refreshActiveSyncFolders(SQLiteDatabase db, boolean bNative) 
	{
		return false;
	}

	@Override
	public boolean checkProtocol(AccountParameters newParams,
								 SecurityConfig newsc, boolean CockpitEnabled, StringBuilder sb)
	{
		return false;
	}

	@Override
	public boolean initForProtocol(AccountParameters newParams,
								   SecurityConfig newsc, StringBuilder sb) 
	{
		return false;
	}

	/**
	 * The argument is ignored; the application context is always used.
	 */
	public void setContext(Context context) 
	{
		mContext = MainApp.Instance;
	}

	/**
	 * Guesses the server folder language: the first language in LanguageHelpers' list whose
	 * calendar, inbox and contacts folder names all exist, compared case-insensitively, is stored
	 * on newParams and made current. Returns false when none match or on error.
	 */
	public boolean discoverLanguage(AccountParameters newParams) 
	{
		SQLiteDatabase db=getDatabase();
		try
		{
			ArrayList<Folder> flds=Folder.getFolderArray(db);
			String[] languages = LanguageHelpers.getLanguageArray();
			
			for(int i=0;i<languages.length;i++)
			{
				LanguageInfo li=LanguageHelpers.getLanguage(languages[i]);				
				if(containsFolderWithName(flds,li.getCalendarFolderNameReal()) &&
				   containsFolderWithName(flds, li.getInboxFolderNameReal()) &&
				   containsFolderWithName(flds, li.getContactsFolderNameReal())
				   )
				{
					newParams.FolderLanguage=languages[i];
					LanguageHelpers.setLanguage(languages[i]);
					return true;
				}
			}
		} catch(Exception ex)
		{	
		}
		return false;
	}

	private boolean containsFolderWithName(ArrayList<Folder> flds,
			String fldname) 
	{
		for(int i=0;i<flds.size();i++)
		{
			if(flds.get(i).Name.equalsIgnoreCase(fldname))
				return true;
		}
		return false;
	}

	/**
	 * Enables one top-level folder per type; a folder qualifies by localized name plus type, by
	 * being a task folder, or by a default flag. The first match per type in list order wins, so
	 * of two top-level task folders only the first is enabled. Sticky-note folders are skipped
	 * when supportsNotes is false, as it is in this class.
	 */
	public void selectDefaultFolders(AccountParameters newParams) 
	{
		SQLiteDatabase db=getDatabase();
		boolean bCalendarSelected=false;
		boolean bContactsSelected=false;
		boolean bInboxSelected=false;
		boolean bTasksSelected=false;
		boolean bNotesSelected=false;

		try
		{
			String error="";
			ArrayList<Folder> flds = Folder.getFolderArrayWithLevels(db, false, false);
			for(int i=0;i<flds.size();i++)
			{
				Folder fld=flds.get(i);
				if(fld.FolderType!=null && fld.Level==0)
				{
					if(
							(fld.Name.equalsIgnoreCase(LanguageHelpers.getCalendarNameReal()) && fld.FolderType.equals("IPF.Appointment")) ||
							(fld.Name.equalsIgnoreCase(LanguageHelpers.getContactsNameReal()) && fld.FolderType.equals("IPF.Contact")) ||
							(fld.Name.equalsIgnoreCase(LanguageHelpers.getInboxNameReal()) && fld.FolderType.equals("IPF.Note")) ||
							(fld.FolderType.equals("IPF.Task")) ||
							fld.isDefaultInbox() || fld.isDefaultContacts() || fld.isDefaultCalendar() || fld.isDefaultTasks() || fld.isDefaultNotes()
					)
					{
						if(fld.FolderType.equals("IPF.Appointment"))
						{
							if(bCalendarSelected)
								continue;
							bCalendarSelected=true;
						}
						if(fld.FolderType.equals("IPF.Contact"))
						{
							if(bContactsSelected)
								continue;
							bContactsSelected=true;
						}
						if(fld.FolderType.equals("IPF.Note"))
						{
							if(bInboxSelected)
								continue;
							bInboxSelected=true;
						}
						if(fld.FolderType.equals("IPF.Task"))
						{
							if(bTasksSelected)
								continue;
							bTasksSelected=true;
						}
						if(fld.FolderType.equals("IPF.StickyNote"))
						{
							if(!supportsNotes())
								continue;
							if(bNotesSelected)
								continue;
							bNotesSelected=true;
						}
						fld.IsEnabled=true;
						fld.save(db,error);
					}
				}
			}
		} catch(Exception ex)
		{	
		}
		return;
		
	}
	
	/**
	 * Disables matching top-level folders of each requested type, using the same match as
	 * selectDefaultFolders but without the one-per-type limit.
	 */
	public void deselectFoldersFromSync(boolean inbox, boolean calendar,
			boolean contacts, boolean tasks, boolean notes) 
	{
		SQLiteDatabase db=getDatabase();
		try
		{
			String error="";
			ArrayList<Folder> flds = Folder.getFolderArrayWithLevels(db, false, false);
			for(int i=0;i<flds.size();i++)
			{
				Folder fld=flds.get(i);
				if(fld.FolderType!=null && fld.Level==0)
				{
					if(
							(fld.Name.equalsIgnoreCase(LanguageHelpers.getCalendarNameReal()) && fld.FolderType.equals("IPF.Appointment")) ||
							(fld.Name.equalsIgnoreCase(LanguageHelpers.getContactsNameReal()) && fld.FolderType.equals("IPF.Contact")) ||
							(fld.Name.equalsIgnoreCase(LanguageHelpers.getInboxNameReal()) && fld.FolderType.equals("IPF.Note")) ||
							(fld.FolderType.equals("IPF.Task")) ||
							fld.isDefaultInbox() || fld.isDefaultContacts() || fld.isDefaultCalendar() || fld.isDefaultTasks() || fld.isDefaultNotes()
					)
					{
						if(fld.FolderType.equals("IPF.Appointment") && calendar)
						{
							fld.IsEnabled=false;
							fld.save(db,error);
						}
						if(fld.FolderType.equals("IPF.Contact") && contacts)
						{
							fld.IsEnabled=false;
							fld.save(db,error);
						}
						if(fld.FolderType.equals("IPF.Note") && inbox)
						{
							fld.IsEnabled=false;
							fld.save(db,error);
						}
						if(fld.FolderType.equals("IPF.Task") && tasks)
						{
							fld.IsEnabled=false;
							fld.save(db,error);
						}
						if(fld.FolderType.equals("IPF.StickyNote") && notes)
						{
							fld.IsEnabled=false;
							fld.save(db,error);
						}
					}
				}
			}
		} catch(Exception ex)
		{	
		}
	}

	/**
	 * Enables every folder whose FolderID is in selflds; folders not listed are left as they are.
	 */
	public void selectFolders(AccountParameters newParams,
			ArrayList<String> selflds) 
	{
		SQLiteDatabase db=getDatabase();
		try
		{
			String error="";
			ArrayList<Folder> flds = Folder.getFolderArray(db);
			for(int i=0;i<flds.size();i++)
			{
				Folder fld=flds.get(i);
				for(int j=0;j<selflds.size();j++)
				{
					if(fld.FolderID.equals(selflds.get(j)))
					{
						fld.IsEnabled=true;
						fld.save(db,error);
						break;
					}
				}
			}
			
		} catch(Exception ex)
		{	
		}
	}

	@Override
	public boolean getOOF(OofSettings currentOOF, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean setOOF(OofSettings currentOOF, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean supportsOOF() 
	{
		return false;
	}
    public void syncContactPhotoToPhone(Contact cnt)
    {
    	if(cnt!=null)
    	{
    		if(mAccountParams.isConstantContactSync())
    		{
    			ContactsBridge.insertContactPhotoToPhone(mContext, cnt);
    		}
    	}
    }

	@Override
	public boolean supportsContactPhotos() 
	{
		return true;
	}
	
	/**
	 * Records a message as new for notifications; unRegisterNewMail removes it when the server
	 * deletes the message.
	 */
	public void registerNewMail(String messageID, String folderID)
	{
		SQLiteDatabase db=getDatabase(mContext,false, true);
		try
		{
			NotificationMails nm=new NotificationMails(messageID, folderID);
			String error="";
			nm.save(db, error);
		} catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception adding notification :" + ex.getMessage());
		}
	}

	public void unRegisterNewMail(String messageID)
	{
		SQLiteDatabase db=getDatabase(mContext,false, true);
		try
		{
			NotificationMails nm=new NotificationMails();
			String error="";
			nm.deleteWhere(db,"MessageID='" + sqlQuote(messageID) +"'", error);
		} catch(Exception ex)
		{
			Log.e("WND-DBG", "Exception deleting notification :" + ex.getMessage());
		}
	}
	/**
	 * Replaces the task row by TaskID after filling recurrence defaults. A blank RecurrenceStart
	 * takes StartDate, else DueDate. A negative RecurrenceRegenerate becomes 1 when the pattern
	 * lacks its anchor: type 1 without a day of week, types 2 and 3 without day or week of month,
	 * types 5 and 6 without a month; type 5 with month 0 gets 1. The old row is deleted before
	 * saving, so a failed save leaves none.
	 */
	public boolean SaveTask(Task task) 
	{
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
    	{
    		task.deleteWhere(db, "TaskID='" + sqlQuote(task.TaskID) + "'", error);

        	if(task.isRecurrence())
        	{
        		if(StoopidHelpers.isNullOrEmpty(task.RecurrenceStart))
                {
        			if(!StoopidHelpers.isNullOrEmpty(task.StartDate))
    					task.RecurrenceStart = task.StartDate;
        			else
        				task.RecurrenceStart = task.DueDate;
                }
        		if(task.RecurrenceRegenerate<0)
        		{
                    if(task.RecurrenceType == 1){

                        if(task.RecurrenceDayOfWeek<=0)
                            task.RecurrenceRegenerate=1;
                    }
                    if(task.RecurrenceType == 2 || task.RecurrenceType == 3){

                        if(task.RecurrenceDayOfMonth<=0 && task.RecurrenceWeekOfMonth<=0){
                            task.RecurrenceRegenerate=1;
                        }
                    }
                    if(task.RecurrenceType == 5 || task.RecurrenceType == 6){

                        if(task.RecurrenceMonthOfYear<=0){
                            task.RecurrenceRegenerate=1;
                        }
                    }
        		}
        	}

    		if(!task.save(db, error))
    		{//Unable to save..
    			Log.e("WND-DBG", "Error saving task :" + error);
    			return false;
    		}
    		else
    		{
				RefreshManager.RequestViewRefresh(RefreshableView.VIEW_TYPE.Tasks);
				return true;
    		}
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":saving task");
    		return false;
    	}
	}
	public boolean CreateUpdateTask(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk, StringBuilder sbError) {
		return false;
	}

	public boolean markTask(SQLiteDatabase db,
			StatusBarUpdater uiUpdater, AccountParameters accountParams,
			Task tsk,
            boolean bComplete,
            StringBuilder sbError) {
		return false;
	}
	/**
	 * Deletes every task row and category rows with ObjectType 3.
	 */
	public boolean clearAllTasks(String AccountID) 
	{
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
		{
			Task tsk = new Task();
			tsk.deleteWhere(db, "1=1", error);

			Category cat=new Category();
			cat.deleteWhere(db, "ObjectType=?", new String[]{"3"}, error);

			return true;
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":saving task");
			return false;
    	}
	}
    /**
     * Deletes every note row and category rows with ObjectType 5.
     */
    public boolean clearAllNotes(String AccountID)
    {
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
		{
			Note cnt = new Note();
			cnt.deleteWhere(db, "1=1", error);

			Category cat=new Category();
			cat.deleteWhere(db, "ObjectType=?", new String[]{"5"}, error);

			return true;
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":saving task");
			return false;
    	}
    }
	public boolean fetchAllTasks(StringBuilder sbError) {
		return false;
	}

	@Override
	public boolean supportsTasks() 
	{
		return true;
	}

	@Override
	public boolean supportsCategories() 
	{
		return true;
	}

	/**
	 * Sets the static flag for every provider; this class never clears it.
	 */
	public static void setUploadOnlyMode()
	{
		bUploadOnNextSync = true;		
	}

	/**
	 * Deletes attachment files. A path inside the files directory, or any name ending in .vcs,
	 * deletes that one file; any other path with a separator is left alone. A bare name becomes a
	 * case-insensitive prefix, so Report deletes report.txt and REPORT_2.pdf from the files
	 * directory. A null or empty argument uses the prefix att.
	 */
	public static void cleanupAttachment(Context ctx, String sAttachment)
	{
		try
		{
			String prefix="att";
			if(!StoopidHelpers.isNullOrEmpty(sAttachment))
			{
				String s=sAttachment.trim();
				if(s.startsWith(ctx.getFilesDir().getAbsoluteFile().getAbsolutePath()) ||
						s.endsWith(".vcs"))
				{
					File fl=new File(s);
					fl.delete();
					return;
				}
				if(s.contains(File.separator))
					return;
				prefix=s.toLowerCase();
			}
			
			File fls[] = ctx.getFilesDir().getAbsoluteFile().listFiles();
			for(int i=0; i<fls.length;i++)
			{
				File fl=fls[i];
				String fname=fl.getName().toLowerCase();
				if(fname.startsWith(prefix))
				{
					CallLogger.Log("deleting attachment file :" + fname);
					fl.delete();
				}
			}
		} catch(Exception ex)
		{
			CallLogger.Log("Error deleting attachment file",ex);
		}
	}

	@Override
	public boolean activeSyncMIME() 
	{
		return false;
	}
	
	@Override
	public int activeSyncMIMECode() 
	{
		return 1;
	}

	/**
	 * Maps the download-size setting to a truncation code: 10 gives 0, 0 gives 5, other values are
	 * capped at 8, so 3 stays 3 and 9 becomes 8.
	 */
	@Override
	public int getTrucationSizeCode()
	{
		return (mAccountParams.EmailDownloadSize==10 ? 0 :
    	   		    	   (mAccountParams.EmailDownloadSize==0 ? 5 :
    	   		    		   		(Math.min(mAccountParams.EmailDownloadSize, 8))));

	}

	@Override
	public boolean downloadFullMessage(MailMessage msg, boolean bTextMode,
			StringBuilder sbError) 
	{
		return false;
	}
	public boolean isGoogleSync()
	{
		return mAccountParams!=null && mAccountParams.isGoogleServer();
	}

	public boolean supportsFlags() 
	{
		return false;
	}

	@Override
	public boolean supportsSearch() 
	{
		return false;
	}

	/**
	 * True only when the active network reports roaming; with no active network the resulting
	 * exception is caught and false returned.
	 */
	public boolean isRoaming(Context ctx) 
    {
		NetworkInfo nii;
		try
		{
	        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			nii = cm.getActiveNetworkInfo();
			try
			{
				CallLogger.Log("Network :" + nii.getTypeName() + "/" + nii.getSubtypeName());
				CallLogger.Log("Active Network state:" + nii.getDetailedState().toString());
			} catch(Exception ex1)
			{
			}

			if(nii.isRoaming())
			{
				CallLogger.Log("Network is Roaming");
				return true;
			}
			
		} catch(Exception ex)
		{
			CallLogger.Log("Getting Active Network state:" + ex.getMessage());
			return false;
		}
		
	    return false;
    }

	@Override
	public boolean searchMessages(String strSearch, String FolderID,
			boolean bSearchChildren, int historyCode, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean canRecoverPassword() 
	{
		return false;
	}

	@Override
	public boolean sendRecoveryPassword(StringBuilder err) 
	{
		err.append(MainApp.Instance.getString(R.string.password_recovery_is_not_possible_with_this_server));
		return false;
	}
	
    /**
     * Base64 of the UTF-8 bytes of email:password.
     */
    private static String encodeCredentials(String email, String passwd) throws UnsupportedEncodingException 
	{
    	String screds="";
        byte[] cred;

        cred = (screds + email + ":" + passwd).getBytes("UTF-8");
        Base64 b6 = new Base64();
        String value = b6.encode(cred);
        return value;
    }


	/**
	 * Autodiscover by looking in various URLs
	 *
	 * @return AutoDiscoveryResults object for ActiveSync
	 */
	public static AutoDiscoveryResult getAutoDiscoveryResult(String server, String email, String password, boolean bMobileSyncCheck)
	{
		// Makes at most ten requests: each redirect must be https, replaces the server and counts
		// one try; a 200 body is parsed into the result; anything else, a non-secure redirect or
		// an exception returns null. With tryCount starting at 0, a tenth redirect ends the loop
		// and returns null.
		String ADXml;
		if(!bMobileSyncCheck)
			ADXml = makeAutoDiscoverRequest(email, password);
		else
			ADXml = makeAutoDiscoverRequestMobile(email, password);
		String sResult = "";
		boolean bres=false;
		int tryCount=0;
		while(tryCount<10)
		{
			try
			{
				StringBuilder Location = new StringBuilder();
				StringBuilder responseXML = new StringBuilder();
				CallLogger.Log("AutoDiscover: Making request to :" + server);
				bres = getResponseOrLocation(ADXml, server, email, password, Location, responseXML);
				if(Location.toString().length() > 0)
				{
					if(!Location.toString().trim().toLowerCase().startsWith("https://"))
					{
						CallLogger.Log("Breaking autodiscover, redirect is not to a secure address");
						return null;
					}
					server = Location.toString();
					if(tryCount<=10)
						tryCount++;
					else
					{
						CallLogger.Log("Breaking autodiscover, too many redirects:" + tryCount);
						return null;
					}
				}
				else if(bres && responseXML.toString().length()>0)
				{
					sResult = responseXML.toString();
					CallLogger.Log("AutoDiscover: Response:" + sResult);
					return AutoDiscoveryResult.parseAutoDiscoveryResult(sResult, server, email, password);
				}
				else
				{// can't do anything...
					CallLogger.Log("Breaking autodiscover, there was no redirect and no response");
					return null;
				}
			}
			catch(Exception ex)
			{
				String err = "Exception getting autodiscover result: " + ex.getMessage();
				CallLogger.Log(err);
				return null;
			}
		}
		return null;
	}
	/**
	 * Posts the request once. Returns true with location filled when the response carries a
	 * Location header, true with responseXML filled on status 200, and false otherwise or on
	 * error.
	 */
	private static boolean getResponseOrLocation(String ADXml, String server,
												 final String email, final String password,
												 StringBuilder location,
												 StringBuilder responseXML)
	{
		// Saved so the shared trust-override flag is restored on every exit, whatever the
		// connection setup does to it.
		boolean bOldOverrideTrust = ConnectionUtils.mOverrideTrust;
		try
		{
			HttpPost ping = new HttpPost(server);

			ping.setHeader("ContentType", "text/xml; charset=utf-8");
			StringEntity se = new StringEntity(ADXml);
			se.setContentType("text/xml; charset=utf-8");
			ping.setEntity(se);
			DefaultHttpClient mWebServiceConnection = ConnectionUtils.initializeWebServiceConnection ( email, password,"TouchDown","", server, false);
			// Also treats 301 and 302 as redirects when the default handler declines them, which
			// it does for POST requests.
			mWebServiceConnection.setRedirectHandler(new DefaultRedirectHandler() 
			{
				@Override
				public boolean isRedirectRequested(HttpResponse response,
						HttpContext context) 
				{
					boolean bRedir = super.isRedirectRequested(response, context);
					if(!bRedir)
					{
						int responseCode = response.getStatusLine().getStatusCode();
					    if(responseCode==HttpStatus.SC_MOVED_PERMANENTLY || 
					    		responseCode==HttpStatus.SC_MOVED_TEMPORARILY)
					    	bRedir=true;
					}
					return bRedir;
				}
				
			});
			final String serverHost = ping.getURI().getHost();
			mWebServiceConnection.setCredentialsProvider(new BasicCredentialsProvider()
			{
				// Supplies the credentials only for the host this request was addressed to, not
				// for other hosts reached through redirects.
				public synchronized Credentials getCredentials(AuthScope
																	   authscope)
				{
					if(authscope==null || serverHost==null || !serverHost.equalsIgnoreCase(authscope.getHost()))
						return null;
					return new UsernamePasswordCredentials(email, password);
				}
			});
			HttpResponse response = mWebServiceConnection.execute(ping);
			HttpEntity entity = response.getEntity();
			if(response.containsHeader("Location"))
			{
				location.append( response.getFirstHeader("Location").getValue());
				return true;
			}
			else if(response.getStatusLine().getStatusCode()==200)
			{//good response
				String sResult = EntityUtils.toString(entity,"UTF-8");
				responseXML.append(sResult);
				return true;
			}
		}
		catch(Exception ex)
		{
			CallLogger.Log("Exception connecting to server : " + ex.getMessage());
			return false;
		}
		finally
		{
			ConnectionUtils.mOverrideTrust=bOldOverrideTrust;
		}
		return false;
	}
	/**
	 * The email goes into the XML as given; the mobile variant below adds an XML declaration and
	 * asks for the mobile sync response schema.
	 */
	private static String makeAutoDiscoverRequest(String email, String password) 
	{
	  String s=
		  "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\">\n"+
		    "<Request>\n"+
	        "<EMailAddress>" + email + "</EMailAddress>\n"+
	        "<AcceptableResponseSchema>http://schemas.microsoft.com" +
	        "/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema>\n"+
	      "</Request>\n"+
	    "</Autodiscover>";
	  return "" + s;
	}
	private static String makeAutoDiscoverRequestMobile(String email, String password)
	{
	  String s=
			  "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
		  "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/requestschema/2006\">\n"+
		    "<Request>\n"+
	        "<EMailAddress>" + email + "</EMailAddress>\n"+
	        "<AcceptableResponseSchema>http://schemas.microsoft.com" +
	        "/exchange/autodiscover/mobilesync/responseschema/2006</AcceptableResponseSchema>\n"+
	      "</Request>\n"+
	    "</Autodiscover>";
	  
	  return "" + s;
	}


	@Override
	public ArrayList<FreeBusyData> getFreeBusyInfo(
			ArrayList<String> emailID, Date StartDate,
			int nDays, int BlocksSizeMins) 
	{
		return null;
	}


	@Override
	public ArrayList<FreeBusyData> getFreeBusyInfoImpl(
			ArrayList<String> emailID, Date startDate, int nDays, int blocksSizeMins)
	{
		return null;
	}

	
	
    public boolean supportsRecurrence()
    {
    	return true;
    }
    
    public boolean supportsBirthDays()
    {
    	return false;
    }
    
    @Override
    public boolean supportsDeliveryConfirmation() 
    {
    	return true;
    }
    
	public boolean SaveNote(Note note)
    {
    	SQLiteDatabase db=getDatabase(mContext,false, true);
    	String error="";
    	try
    	{
			note.deleteWhere(db, "NoteID='" + sqlQuote(note.NoteID) + "'", error);
			if(!note.save(db, error))
			{//Unable to save..
				Log.e("WND-DBG", "Error saving note :" + error);
				return false;
			}
			else
				return true;
    	} catch(Exception ex)
    	{
    		Log.e("WND-DBG", ex.getMessage() + ":saving note");
			return false;
    	}		
	}


	@Override
	public boolean supportsNotes() 
	{
		return false;
	}
	public boolean isLiveSync() 
	{
		
		return mAccountParams!=null && mAccountParams.isLiveServer();
	}

	public boolean isOutlookSync() 
	{
		return false;
	}

	@Override
	public boolean canSyncSMS() 
	{
		return false;
	}
	
	@Override
	public boolean enableDisableSMSSync(boolean bEnable, StringBuilder sbError) 
	{
		return false;
	}

	@Override
	public boolean validateCertificate(ArrayList<X509Certificate> certificateArray, StringBuilder sbErrror) 
	{
		return false;
	}

	/**
	 * Returns the static value shared by all providers; the setter below writes the same field.
	 */
	@Override
	public int getCurrentPushTimeoutDelay()
	{
		return mCurrentTimeoutDelay;
	}
	
	public void setCurrentPushTimeoutDelay(int delay)
	{
		mCurrentTimeoutDelay=delay;
	}

	public void reEnforceSystemPolicies(SecurityConfig sc)
	{
	}
	
	public void clearSystemPolicies()
	{
	}

	public Hashtable<String, String> getUserCerts(ArrayList<String> emailID) {
		return null;
	}

	@Override
	public boolean needsOriginalInfoForEdits() 
	{
		return true;
	}
	
	/**
	 * Changes timeouts only on a real switch: turning on while the ceiling is at most 30*60 sets
	 * both to 35*60; turning off while above 30*60 restores 10*60 and 30*60. Repeating a call with
	 * the same value does nothing.
	 */
	public static void setBatterySaverMode(boolean batterySaverMode)
	{
		if(batterySaverMode && (mMaxTimeout<=30*60))
		{
			mCurrentTimeoutDelay=35*60;
			mMaxTimeout=35*60;
			CallLogger.Log("Setting aggressive battery savings mode");
		}
		if(!batterySaverMode && (mMaxTimeout>30*60))
		{
			mCurrentTimeoutDelay=10*60;
			mMaxTimeout=30*60;
			CallLogger.Log("Removing aggressive battery savings mode");
		}
		
	}
	
	public boolean canGenerateTaskRecurrences()
    {
		return false;
	}

    public boolean supportsIRM()
    {
        return false;
    }

    public ArrayList<RMTemplate> getIRMTemplates(boolean bForce, StringBuilder sbError)
    {
        return null;
    }

    public boolean removeProtection(MailMessage mCurrentMessage, StringBuilder sbError)
    {
        return false;
    }

	/**
	 * Heartbeat bounds as minutes times sixty: 60, 600 and 1800, and 2100 for both aggressive
	 * values.
	 */
	protected static final int ABSOLUTE_MIN_HEARTBEAT = 60;
	protected static final int MIN_HEARTBEAT=10* 60;
	protected static final int MAX_HEARTBEAT=30* 60;
	protected static final int INITIAL_HEARTBEAT_AGGRESSIVE=35* 60;
	protected static final int MAX_HEARTBEAT_AGGRESSIVE=35* 60;
    /**
     * Window size per download-size setting: 0 to 4 and 10 give 100, 5 gives 70, 6 gives 40, 7
     * gives 15, and any other value, such as 8 or 9, keeps the default 5.
     */
    public int getOptimalEmailWindowSize()
	{
		int size=5;
		switch(mAccountParams.EmailDownloadSize)
		{
			case 0:
				size=100;
				break;
			case 1:
				size=100;
				break;
			case 2:
				size=100;
				break;
			case 3:
				size=100;
				break;
			case 4:
				size=100;
				break;
			case 5:
				size=70;
				break;
			case 6:
				size=40;
				break;
			case 7:
				size=15;
				break;
			case 10:
				size=100;
				break;
		}
		return size;
	}
}
