/*
 * Holds the app's user settings as a single stored row, with defaults set in the constructor.
 * loadRuntimeSettings reads that row into the shared static instance, and
 * loadRuntimeSettingsIfNotLoaded loads it on first use. saveSettings replaces the stored row and
 * then reloads it. The afterLoad and beforeSave hooks decrypt and encrypt the S/MIME PIN and push
 * its timeout into SMIMEUtils. The remaining methods read and set bits in SMIMEOptions and derive
 * values such as the number of working weekdays.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.fennolix.crypto.SMIMEUtils;
import com.fennolix.data.dataobjects.ND_RuntimeData;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;

/**
 * This is the class to store all runtime settings
 */
public class RuntimeSettings extends ND_RuntimeData implements Cloneable
{
	/**
	 * Shared settings instance returned by loadRuntimeSettingsIfNotLoaded; it is replaced on every
	 * loadRuntimeSettings call.
	 */
	protected static RuntimeSettings mInstance=null;
	
	/**
	 * Sets defaults, including _id -1, a working day of 9:00 to 17:00 and all seven days (FirstDay
	 * 0, LastDay 6).
	 */
	public RuntimeSettings()
	{
		_id=-1;
		Is24Hour=false;
		WorkStartTime=new Date(1970,1,1,9,0);
		WorkEndTime=new Date(1970,1,1,17,0);

		CustomWeekDays=false;
		LockAgendaView=false;
		FirstDay=0;
		LastDay=6;
		AllDaysOnTop=false;
		
		LightTheme=true;
		AutoSaveInterval=20;
		EmailSelector=true;
		
		NoServerDelete=false;
		NoServerMark=false;
		
		EmailTextSize=2;

		ContactExportFormat="L, F";
		
		TaskFilterMode=0;
		TaskFilterCategories=null;
		
		NotesSortMode=0;
		NotesFilterCategories=null;

		ToolbarButtonMask=0x71;
		
		CalendarDefStatus=2;
		CalendarDefPrivacy=0;
		
		try
		{
			// scale the calendar zoom by the screen density
	        DisplayMetrics metrics=new DisplayMetrics();
	    	WindowManager wm=(WindowManager)MainApp.Instance.getSystemService(Context.WINDOW_SERVICE);
	    	wm.getDefaultDisplay().getMetrics(metrics);
	    		    	
	    	// Scales zoom by screen density relative to 160 dpi, never below 100%. Example: 240
	    	// dpi gives 1.5, so 150; 120 dpi gives 0.75, raised to 1.0, so 100. If the display
	    	// query throws, the exception is swallowed and CalendarZoomPercent keeps whatever
	    	// value it had.
	    	double scaling=(double)metrics.densityDpi/160.0;
	    	if (scaling<1.0)
	    			scaling=1.0;
	    	
	    	CalendarZoomPercent=(int)(100*scaling);	    	
			CallLogger.Log("Setting calender zoom percent :"+CalendarZoomPercent);
	    }
	    catch(Exception ex)
	    {
	    	
	    }
	}
	
	@Override
	public Object clone()
	{
		// The copy starts from the constructor's defaults, including _id -1 and a freshly queried
		// zoom, before the listed fields overwrite them.
		RuntimeSettings rts=new RuntimeSettings();
		
		rts.Is24Hour=Is24Hour;
		rts.CustomWeekDays=CustomWeekDays;
		rts.FirstDay=FirstDay;
		rts.LastDay=LastDay;	
		// The dates are cloned so that changing the copy's times does not change this object's
		// times.
		rts.WorkEndTime=(Date)WorkEndTime.clone();
		rts.WorkStartTime=(Date)WorkStartTime.clone();		
		rts.LockAgendaView=LockAgendaView;				
		rts.AllDaysOnTop=AllDaysOnTop;		
		rts.LightTheme=LightTheme;		
		
		rts.AutoSaveInterval=AutoSaveInterval;
		rts.EmailSelector=EmailSelector;		
		rts.NoServerDelete=NoServerDelete;		
		rts.NoServerMark=NoServerMark;		
		rts.EmailTextSize=EmailTextSize;

		rts.ContactExportFormat=ContactExportFormat;		
		
		// Non-null strings are copied into new String objects; null ones keep the constructor
		// default, which is null or unassigned.
		if (NotesFilterCategories!=null)
			rts.NotesFilterCategories=new String(NotesFilterCategories);				
		rts.NotesSortMode=NotesSortMode;
		
		if (TaskFilterCategories!=null)
			rts.TaskFilterCategories=new String(TaskFilterCategories);						
		

		rts.CalendarZoomPercent=CalendarZoomPercent; 
		rts.TaskFilterMode=TaskFilterMode;
		
		if (ContactsFilterCategories!=null)
			rts.ContactsFilterCategories=new String(ContactsFilterCategories);		
		rts.ContactsFilterMode=ContactsFilterMode;
		rts.ContactsSortMode=ContactsSortMode;
		
		if (CurrentContactFolder!=null)
			rts.CurrentContactFolder=new String(CurrentContactFolder);
		if (CurrentEventFolder!=null)
			rts.CurrentEventFolder=new String(CurrentEventFolder);
		if (CurrentSearchFolder!=null)
			rts.CurrentSearchFolder=new String(CurrentSearchFolder);
		if (CurrentSearchTerm!=null)
			rts.CurrentSearchTerm=new String(CurrentSearchTerm);
		if (CurrentTaskFolder!=null)
			rts.CurrentTaskFolder=new String(CurrentTaskFolder);
		
		rts.CurrentSearchHistoryCode=CurrentSearchHistoryCode;
		
		rts.EmailFilterMode=EmailFilterMode;
		rts.EmailSortMode=EmailSortMode;
		
		if (EventFilterCategories!=null)
			rts.EventFilterCategories=new String(EventFilterCategories);
		rts.EventFilterMode=EventFilterMode;
		rts.TaskSortMode=TaskSortMode;
		rts.ToolbarButtonMask=ToolbarButtonMask;

		rts.CalendarDefPrivacy = CalendarDefPrivacy;
		rts.CalendarDefReminder = CalendarDefReminder;
		rts.CalendarDefStatus = CalendarDefStatus;
		
		rts.SMIMEOptions=SMIMEOptions;
		rts.SMIMEPin=SMIMEPin;
		rts.SMIMETimeoutMins=SMIMETimeoutMins;
		
		rts.LastSMIMEPINPromptTime=LastSMIMEPINPromptTime;
		
		rts.ThemeID=ThemeID;
		return rts;
	}
	/* (non-Javadoc)
	 * @see com.fennolix.libraries.data.DBBase#newInstance()
	 */
	@Override
	public DBBase newInstance() 
	{
		return new RuntimeSettings();
	} 	
	
	/**
	 * after load
	 */
	public boolean afterLoad()
	{
		// Converts minutes to milliseconds for the global PIN timeout (for example, 5 minutes
		// gives 300000), then decrypts the stored PIN in place.
		SMIMEUtils.mSMIMEPINTimeout=(this.SMIMETimeoutMins*60*1000);
		SMIMEPin=SecurityConfig.decrypt(SMIMEPin);
		return super.afterLoad();
	} 	
	
	/**
	 * before save
	 */
	public boolean beforeSave()
	{
		// Replaces SMIMEPin in place with its encrypted form, so this object holds the encrypted
		// value afterwards; afterLoad reverses this with decrypt.
		SMIMEUtils.mSMIMEPINTimeout=(this.SMIMETimeoutMins*60*1000);
		SMIMEPin=SecurityConfig.encrypt(SMIMEPin);
		return super.beforeSave();
	}
	
	/**
	 * load the runtime settings object
	 * @return
	 */
	public static boolean loadRuntimeSettings(SQLiteDatabase db)
	{
		boolean ret = true; 
		try
		{
			// Default settings are installed first, so mInstance is non-null even when the read
			// fails or returns no row.
			mInstance=new RuntimeSettings();
			RuntimeSettings rts=new RuntimeSettings();
			String error="";
			ArrayList<DBBase> als=rts.loadWhere(db, false,  rts.columnNames, "1=1",(String[]) null,null,null,null,null,error);
			// Accepts the stored row only if exactly one exists; zero or several rows return false
			// and keep the defaults.
			if (als!=null && als.size()==1)			
			{
				mInstance=(RuntimeSettings)als.get(0);
				ret=true;
			}
			else
				ret=false;
		}
		catch(Exception ex)
		{
			ret=false;
		}
		finally
		{
			// Runs on every path, so Event.mb24HourTimes always matches the instance that ends up
			// loaded.
			if (mInstance!=null)
				Event.mb24HourTimes=mInstance.Is24Hour;
		}
		return ret;
	}

	/**
	 * load the runtime settings object if not already loaded
	 * @return
	 */
	public static RuntimeSettings loadRuntimeSettingsIfNotLoaded(Context ctx)
	{
		// Reads the database only while no instance exists; exceptions during loading are ignored,
		// and the result may then be null.
		if (mInstance==null)
		{
			SQLiteDatabase db= BaseServiceProvider.getDatabase(ctx, true);
			try
			{
				loadRuntimeSettings(db);
			}
			catch(Exception ex)
			{
				//Ignore
			}
		}
		return mInstance;		
	}
	
	/**
	 * has timeout
	 * @return
	 */
	public static boolean hasSMIMETimeout()
	{
		// Loads settings on demand; a timeout of 0 or less means the PIN never expires.
		RuntimeSettings rts=RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
		return rts.SMIMETimeoutMins>0;
	}
	
	/**
	 * replace the stored settings with rs and reload them
	 * @param rs
	 */
	public static void saveSettings(SQLiteDatabase db,RuntimeSettings rs)
	{
		try
		{
			String error="";
    		// Deletes every stored row, so the table keeps only the row saved next.
    		rs.deleteWhere(db, "1=1",error);					
    		// Resets _id to -1, the constructor's value, before saving.
    		rs._id=-1;
			rs.save(db, error);					
			// Reloading makes mInstance reflect the saved row and updates Event.mb24HourTimes; any
			// exception in these steps is swallowed.
			RuntimeSettings.loadRuntimeSettings(db);			
		}
		catch(Exception ex)
		{
			
		}		
	}
	
	/**
	 * get number of weekdays
	 * @return
	 */
	public int getNumWeekDays()
	{
		// Counts days from FirstDay to LastDay inclusive and wraps around the week when FirstDay
		// is later. Example: 1 to 5 gives 5; 5 to 1 gives 7 - (4 - 1) = 4 (days 5, 6, 0 and 1).
		// Without CustomWeekDays the result is 7.
		int iNum=7;
		if (CustomWeekDays)
		{
			if (FirstDay<=LastDay)
				iNum=(LastDay-FirstDay)+1;
			else
			{
				iNum=7-((FirstDay-LastDay)-1);				
			}
		}		
		return iNum;
	}
	
    /**
     * save settings to the database
     */
    public boolean save(SQLiteDatabase db, String error)
    {    	
    	return super.save(db, error);
    }
	
	/**
	 * SMIMEOptions bits used here: 0x01 revocation check, 0x02 always sign, 0x08 hardware
	 * certificates, 0x10 fetch full MIME for signed mail, 0x20 force PIN.
	 */
	public void setRevocationCheck(boolean val )
	{
		if (val)
			SMIMEOptions|=0x01;
		else
			SMIMEOptions&=~0x01;		
	}	
	
	public boolean isRevocationCheckEnabled()
	{
		return (SMIMEOptions&0x01)==0x01;
	}
	
	public void setAlwaysSign(boolean val )
	{
		if (val)
			SMIMEOptions|=0x02;
		else
			SMIMEOptions&=~0x02;		
	}	
	
	public boolean isAlwaysSign()
	{
		return (SMIMEOptions&0x02)==0x02;
	}
	
	public boolean useHardwareCerts()
	{
		return (SMIMEOptions&0x08)==0x08;
	}
	
	public void setUseHardwareCerts(boolean val )
	{
		if (val)
			SMIMEOptions|=0x08;
		else
			SMIMEOptions&=~0x08;		
	}
	

	public void setShowTasksOnAgenda(boolean val )
	{
	}
	
	public boolean isDarkTheme()
	{
		// Only ThemeID 1 counts as dark.
		return this.ThemeID==01;
	}
	
	public boolean fetchFullMIMEForSigned()
	{
		return (SMIMEOptions&0x10)==0x10;
	}
	
	public boolean forceSMIMEPin()
	{
		// No setter for bit 0x20 exists here; it is read only from the stored value.
		return (SMIMEOptions&0x20)==0x20;
	}
	
	public void setFetchFullMIMEForSigned(boolean val )
	{
		if (val)
			SMIMEOptions|=0x10;
		else
			SMIMEOptions&=~0x10;		
	}
	
	
}
