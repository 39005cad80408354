/*
 * Application object that records itself in the static Instance and does the process-wide startup.
 * That startup reads optional tweak flags from a text file, recovers keys, sets the
 * signature-based licensing flag, sets name-lookup cache timeouts, reads the version, migrates the
 * storage location, reads display metrics and listens for sync-setting changes. A process whose
 * name ends with the KeyStore suffix only logs and skips all of that. Static helpers give the rest
 * of the program the instance, cached version data, a UI Handler made in onCreate, shared crop
 * bitmaps and a wipe-lock flag. The low-memory and termination callbacks release the account
 * provider's connection and clear database settings.
 */
package com.fennolix.nitroid;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncStatusObserver;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fennolix.crypto.BaseCertStorageProvider;
import com.fennolix.crypto.PINManager;
import com.fennolix.daemon.NetStateChangeReceiver;
import com.fennolix.daemon.PINLockSvc;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.keystore.KeyStoreServiceConnection;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.libraries.data.ExternalContentProvider;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ExceptionHandler;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Calendar;
import java.util.List;

public class MainApp extends Application implements SyncStatusObserver {

	/**
	 * Baseline values until onCreate overwrites both from the display metrics.
	 */
	public static int mDeviceDPI = 160;
	public static float mDeviceDensity = 1.0f;
	/**
	 * Both flags stay at these defaults unless a tweak line changes them.
	 */
	public static boolean bEnableHardwareAcceleration = true;
	public static boolean bWeakLollipopCiphers = false;
	
	
	
    static boolean bIsBeta = false;

	
	/**
	 * Set in the constructor. Every static accessor dereferences it, so none may run before the
	 * application object exists.
	 */
	public static MainApp Instance = null;

	protected static String mVersionNumber=null;
	protected static int mVersionCode=-1;
	public static long appStartTime = Calendar.getInstance().getTimeInMillis();
	public static boolean mIsDynamicallyLicensed = false;
	/**
	 * Created in onCreate on the main thread, so posts run there. It is null before onCreate.
	 */
	protected static Handler mHandler=null;
	protected static boolean mbWipingSDCard = false;
	
	/**
	 * Bitmaps passed between callers through the static accessors. Each stays referenced until it
	 * is replaced.
	 */
	private Bitmap mImageInToCrop=null;
	private Bitmap mCroppedImage=null;
	
	public static Bitmap getImageInToCrop() {
		return Instance.mImageInToCrop;
	}

	public static void setImageInToCrop(Bitmap imageInToCrop) {
		Instance.mImageInToCrop = imageInToCrop;
	}

	public static Bitmap getCroppedImage() {
		return Instance.mCroppedImage;
	}

	public static void setCroppedImage(Bitmap croppedImage) {
		Instance.mCroppedImage = croppedImage;
	}
	public static void lockAppForWipe(boolean b)
	{
		 mbWipingSDCard = b;
	}

	public static boolean isAppLocked()
	{
		return mbWipingSDCard;
	}

	
	public static void initDynamicLicensing()
	{
		try
		{
			// Non-negative checkSignatures results count as licensed, while a mismatch or a
			// missing package gives a negative value. An exception leaves the flag unchanged.
			mIsDynamicallyLicensed = Instance.getPackageManager().checkSignatures("com.fennolix.touchdownpro",Instance.getPackageName()) >= 0;
		}
		catch(Exception ex)
		{
			
		}
	}
	
	@Override
	public SQLiteDatabase openOrCreateDatabase(String path,int mode, SQLiteDatabase.CursorFactory cursorFactory)
	{
		return DBHelpers.openDBCreateIfAbsent(this, path, mode, cursorFactory);
	}
	
	
	
	public static String getVersion()
	{
	    
			// Read once and cached. On failure it stays null and is retried on the next call. A
			// trailing "b" marks a beta build.
			if (mVersionNumber == null)
			{
				try
				{
					PackageInfo pi = Instance.getPackageManager().getPackageInfo(Instance.getPackageName(), 0);
					mVersionNumber = pi.versionName;
				}
				catch(Exception ex)
				{
					
				}
				
				if ((mVersionNumber!=null) && mVersionNumber.endsWith("b"))
					bIsBeta = true;
			}
			return mVersionNumber;
	}
	  
	public static int getVersionCode()
	{
	    
			// -1 is the not-yet-read sentinel, so a failed lookup is retried later.
			if (mVersionCode == -1)
			{
				try
				{
					PackageInfo pi = Instance.getPackageManager().getPackageInfo(Instance.getPackageName(), 0);
					mVersionCode = pi.versionCode;
				}
				catch(Exception ex)
				{
					
				}
			}
			return mVersionCode;
	}
	
	
	
	
	public MainApp()
	{
		// Runs at construction, before any lifecycle callback, so Instance and the exception
		// handler exist from the start.
		Instance = this;
		 //Disable the timezone updates from ical4j
		System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
		ExceptionHandler.setHandler();
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		mHandler = new Handler();
		
		try{
		// Forces AsyncTask to load and initialise on the main thread, not on whichever thread
		// first uses it.
		Class.forName("android.os.AsyncTask");
		  }catch(ClassNotFoundException e){
		}
		
		if (isKeyStoreServiceProcess())
		{
			CallLogger.Log(true, "I AM Keystore!");
		}
		else
		{
			//Read optional tweaks from the SD card
	        try
	        {
				// Each line is matched case-insensitively against two keywords, and one line may
				// match both. A missing or unreadable file leaves the defaults.
				FileInputStream fis = new FileInputStream("/sdcard/fennolix/tweaks.txt");
				BufferedReader br= new BufferedReader(new InputStreamReader(fis));
				String sline = br.readLine();
				CallLogger.Log(true, "Reading tweaks");
				
				while (sline!=null)
				{
					CallLogger.Log(true, "Tweak:" + sline );

					if (sline.toLowerCase().contains("nohardwareacceleration"))
					{
						bEnableHardwareAcceleration = false;
						CallLogger.Log(true, "Disabling hardware acceleration");
					}
					if (sline.toLowerCase().contains("weaklollipopciphers"))
					{
						bWeakLollipopCiphers = true;
						CallLogger.Log(true, "Enabling weak lollipop ciphers");
					}
					sline = br.readLine();
				}
				CallLogger.Log(true, "End tweaks");
	        }
	        catch(FileNotFoundException nfe)
	        {
	        }
	        catch(IOException io)
	        {
	        }		
			
			checkAndInitKeys();
			initDynamicLicensing();
			try
			{
			    // Successful and failed host lookups are cached for 10 seconds. The value is set
			    // as both security and system properties, and failures of either are ignored.
			    Security.setProperty("networkaddress.cache.ttl" , "10");
			    Security.setProperty("networkaddress.cache.negative.ttl", "10");
			} 
			catch (Exception e) {
			}
	
			try
			{
			    System.setProperty("networkaddress.cache.ttl" , "10");
			    System.setProperty("networkaddress.cache.negative.ttl", "10");
			} 
			catch (Exception e) {
			}
	
			
			getVersion();		
			
			
			migrateSDLocation();

			DisplayMetrics metrics = new DisplayMetrics();
	
			WindowManager wm = (WindowManager)Instance.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			mDeviceDPI = metrics.densityDpi;
			mDeviceDensity = metrics.density;
			
			// Change notifications and the PIN alarm apply only when a database already exists.
			if (DBHelpers.checkDBExists())
			{
				try
				{
					//Send calendar and task change notifications
					ExternalContentProvider.notifyCalendarChange();
					ExternalContentProvider.notifyTaskChange();
				} catch (Exception e) {
				}
				//Make sure PIN timers are set up properly
				PINLockSvc.setPINAlarm();
			}

			try
			{
				// The returned handle is kept so onTerminate can unregister this listener.
				syncWatcherHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);
			} catch (Exception e) {
			}
			
			//Finally, attempt to contact the hardware provider so that it initializes
			BaseCertStorageProvider.getAvailableHardwareProvider();
		}
		
	}

	/**
	 * Finds this process among the running app processes by pid and checks its name suffix. If no
	 * entry matches, the result is false.
	 */
	private boolean isKeyStoreServiceProcess()
	{
		boolean bRet = false;
		
		ActivityManager manager =
		     (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List< ActivityManager.RunningAppProcessInfo > services = manager.getRunningAppProcesses();
	    
		int MyPID = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo proc : services) {
		     if (proc.pid == MyPID)
		     {
		    	 bRet = proc.processName.endsWith("touchDown.KeyStore"); 
		    	 break;
		     }
		}
		return bRet;
	}
	
	
	static boolean bMDMChecksPerformed = false;
	
	public static void MDMCheckAsync()
	{
		//Only do so once per application start
		synchronized(Instance)
		{
			if (bMDMChecksPerformed)
				return;
			
			bMDMChecksPerformed = true;
		}

		new Thread() 
		{
			public void run() 
			{
				try
				{
					MDMBase.onAppStartup();
				} catch (Exception e) {
					CallLogger.Log(true, "Exception initializing MDM :" + e.getMessage());
					
				}

	            BaseServiceProvider.cleanupDatabases();

				
			} // end run
		}.start();
		
		
	}


	/**
	 * If a legacy location is recorded, switches the profile database location and then clears the
	 * record, so the migration runs once. An exception is logged, and if it happens before the
	 * clear, the record is kept.
	 */
	private void migrateSDLocation()
	{
		try
		{
			String sloc = DBHelpers.getCurrentDatabaseLocationLegacy();
			if (sloc!=null)
			{
				StringBuilder sbErr = new StringBuilder();
				DBProfile.setProfileDBLocation(true, "1", sbErr);
				
				//Clear
				DBHelpers.clearCurrentDatabaseLocationLegacy();
			}

		} catch (Exception e) {
			CallLogger.Log("Exception initializing :" + e.getMessage());
			
		}

	}	

	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		CallLogger.Log("On Low Memory - releasing databases ");
        // Drops the account provider's connection, if one exists, before clearing database
        // settings.
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp!=null)
			bsp.releaseConnection();
		BaseServiceProvider.clearDatabaseSettings();
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();
		CallLogger.Log("Termination called");
		
		try
		{
			ContentResolver.removeStatusChangeListener(syncWatcherHandle);
		}
		catch(Exception ex)
		{
			
		}
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp!=null)
			bsp.releaseConnection();
		
		BaseServiceProvider.clearDatabaseSettings();
	}

	
	
	public File getStagingPath()
	{
		return getFileStreamPath("SECURE_");

	}
	
	public static String getResString(int id)
	{
		return Instance.getString(id);
	}

	public static boolean isBetaVersion() 
	{
		return bIsBeta;
	}

	/**
	 * Mirrors the framework constant for the settings type registered in onCreate.
	 */
	private static final int SYNC_OBSERVER_TYPE_SETTINGS = 0x00000001;
	Object syncWatcherHandle = null;
	
	@Override
	public void onStatusChanged(int i) 
	{
		//Sync settings changes trigger a network state refresh
		if (i == SYNC_OBSERVER_TYPE_SETTINGS)
		{
			if (DBHelpers.checkDBExists())
			{
				NetStateChangeReceiver.handleStateChange(false);
			}
		}
	}

	static boolean bIs24HourFormat = false;
	static boolean bIs24HourFormatSet = false;
	
	/**
	 * Reads the system setting once and caches it. reset24HourFormatFlag makes the next call
	 * re-read it.
	 */
	public boolean is24HourFormat()
	{
		if (!bIs24HourFormatSet)
		{
			bIs24HourFormat = DateFormat.is24HourFormat(this);
		}
		bIs24HourFormatSet = true;
		return bIs24HourFormat;
	}
	
	
	public static void reset24HourFormatFlag()
	{
		bIs24HourFormatSet = false;
	}


	public static Handler getUIHandler()
	{
		return mHandler;
	}
	 
	
	private void testCode()
	{
	}
	
	/**
	 * When a database exists, a security config is found and the PIN manager can't decrypt data,
	 * asks the keystore service connection for the keys. Failures are swallowed.
	 */
	public void checkAndInitKeys() 
	{
			if (DBHelpers.checkDBExists())
			{
		        SecurityConfig sc = SecurityConfig.getConfig(BaseServiceProvider.getAppDatabase(),"Exchange Mail");
				if ((sc!=null) && !PINManager.isAbleToDecryptData())
				{
					CallLogger.Log(true,"APP START: Is unable to decrypt data!");
					try
					{
						KeyStoreServiceConnection.retrieveKeys(this);
						
					} catch (Exception e) {
					}
				}
			}
			else
				CallLogger.Log(true,"APP START: Database doesnt exist");
		}

	@Override
	protected void attachBaseContext(Context base) 
	{
		// Runs before onCreate, so classes in secondary dex files can be loaded by the time
		// startup code uses them.
		super.attachBaseContext(base);
		//Enable multidex support
		MultiDex.install(this);
    } 
	
	
}
