/*
 * Holds one mail account's settings as a database row, keeping sensitive text encrypted in the
 * ND_AccountData fields and decrypted in same-named fields declared here. afterLoad decrypts right
 * after a row is read and pushes the values into shared static state (policy manager, sync
 * history, device type, redirect host). beforeSave re-encrypts the fields back into the superclass
 * just before a write, and save, update, reload and saveRuntime all lock on mLock. Dozens of
 * boolean options are packed as bits in OptionFlags, RuntimeFlags and RuntimeFlags2 behind getter
 * and setter methods. Settings can also be written to an XML file whose text values are encrypted
 * and Base64-encoded; restoreSettings reads that file back with a pull parser into this object and
 * caller-supplied folder, peak, runtime and rule collections, and applyPreference maps named
 * preference keys onto the same fields and bits.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.fennolix.activesync.ASRequestSync;
import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.activesync.ActiveSyncServiceProvider121;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.dataobjects.ND_AccountData;
import com.fennolix.helpers.language.LanguageHelpers;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.sym.utiity.SYMUtils;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.RegistrationHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AccountParameters extends ND_AccountData{
	
	/**
	 * Path segments placed right after the host by the WebDAV URI builders; OWAFolderName picks
	 * which of the first two is used.
	 */
	public static String OWA_FOLDER_EXCHANGE = "exchange";
	public static String OWA_FOLDER_OWA = "owa";
	public static String PUBLIC_FOLDER_EXCHANGE = "public";
	
	/**
	 * Static and shared by every instance: getURIWebDAVRoot, getURIWebDAV and getURIWebDAVUser all
	 * read it, so changing it changes the URIs of any account object.
	 */
	public static String OWAFolderName = OWA_FOLDER_EXCHANGE;
	
	/**
	 * Returns the static copy that afterLoad refreshes from the most recently loaded account; it
	 * stays null until some afterLoad has run.
	 */
	public static String getMDMDeviceID()
	{
		return mMDMDeviceID;
	}
	
	/**
	 * Static counterpart of getMDMDeviceID, also set only by afterLoad.
	 */
	public static String getMDMDeviceType()
	{
		return mMDMDeviceType;
	}
	
	/**
	 * Seeded from ActiveSyncRequestBase.GetDeviceType() when the class loads; afterLoad,
	 * restoreSettings and applyPreference overwrite it with an account's non-empty EASDeviceType,
	 * and afterLoad copies it into an account whose own value is empty.
	 */
	public static String CurrentEASDeviceType  = ActiveSyncRequestBase.GetDeviceType();
	
	/**
	 * Written only by setCalendarAgeDays, which afterLoad calls; 30 until the first load.
	 */
	protected static int MaxAgeCalendarDays = 30;
	/**
	 * Static mirrors of the loaded account's bit and field, refreshed in afterLoad and not when
	 * the instance setters run later.
	 */
	public static boolean NormalizePhoneNumbers = false;
	public static int ContactPhoneCopyFormat = 0;
	/**
	 * Backing values for getMDMDeviceID and getMDMDeviceType, copied from the decrypted instance
	 * fields in afterLoad.
	 */
	protected static String mMDMDeviceID = null;
	protected static String mMDMDeviceType = null;
	
	// PCF ID of the most recently loaded account
	public static String CurrentPCFID = null ;
	
    /**
     * Plain password held only in memory: afterLoad derives it from the stored Password bytes, and
     * beforeSave turns it back into Password; an empty value makes beforeSave store null.
     */
    public String StrPassword = null;
	/**
	 * These public fields hide same-named fields in ND_AccountData; here they hold decrypted text,
	 * while super.X holds the encrypted form that is read from and written to the row.
	 * decryptFields and beforeSave are the only places that move values between the two copies.
	 */
	public String ASServerName = null;
	public String ASYNCPath = null;
	public String Domain = null;
	public String EmailAddress = null;
	public String EWSPath = null;
	public String ISAFlags = null;
	public String KillCode = null;
	public String LicenseKey = null;
	public String MDMDeviceID = null;
	public String MDMDeviceType = null;
	public String MessageSignature = null;
	public String MessageSignaturePlainText = null;
	public String ServerClass = null;
	public String ServerName = null;
	public String ServerNameFallBack = null;
	public String ServerType = null;
	public String SMTPAddress = null;
	public String Suppressions = null;
	public String UserID = null;
	public String ReplyTo = null;
	public String WipeConfirmationSMS = null;
	public String PCFUniqueID = null;

	/**
	 * Runs after a row has filled the superclass fields; it decrypts, applies defaults, publishes
	 * shared static state and always returns true.
	 */
	public boolean afterLoad()
	{
		// The key is set first because decryptFields and the password step below both depend on
		// it; it is built from the superclass UserID and ServerName as they stand before
		// decryption.
		SecurityConfig.setEncryptionKey(super.UserID, super.ServerName);
		// PolicyManager keeps this object, so later policy checks in this class (HTML mail, PIN,
		// attachments) consult this account.
		PolicyManager.setAccountParams(this);
		decryptFields();
		// The battery saver bit is pushed into BaseServiceProvider once per load;
		// setBatterySaverMode alone does not reach it.
		BaseServiceProvider.setBatterySaverMode(getBatterySaverMode());
		// Taken after decryptFields, so the static holds the plain identifier rather than
		// ciphertext.
		CurrentPCFID = PCFUniqueID;
		
		// The stored password carries two layers: SecurityConfig.decrypt removes the outer one and
		// StoopidHelpers.decrypt yields the string; beforeSave applies them in the opposite order.
		// A null Password gives an empty StrPassword rather than null.
		if (Password != null)
        {
			Password = SecurityConfig.decrypt(Password);
	        StrPassword = StoopidHelpers.decrypt(Password);
        }
		else
			StrPassword = "";

		// Language defaults to English before LanguageHelpers.setLanguage is called with it below.
		if (FolderLanguage == null)
			FolderLanguage ="English";

		// An empty or null sync host falls back to ServerName, so getActiveSyncURI uses the main
		// server when no separate sync host is stored.
		if (ASServerName == null || ASServerName.length()==0)
			ASServerName = ServerName;
		
		
		// Language and history settings go into static state used by sync requests;
		// setCalendarAgeDays then maps the MaxDaysCalendar code to days, e.g. code 6 gives 90.
		LanguageHelpers.setLanguage(FolderLanguage);
		BaseServiceProvider.mLastSavedAccountInfo = this;
		ASRequestSync.setEmailHistorySetting(MaxDays);
		ASRequestSync.setCalendarHistorySetting(MaxDaysCalendar);
		setCalendarAgeDays();

		// Device type flows both ways: a stored value becomes the shared current type, and an
		// empty stored value is filled from the shared one so the next save keeps it.
		if(!StoopidHelpers.isNullOrEmpty(this.EASDeviceType))
			AccountParameters.CurrentEASDeviceType = EASDeviceType;
		else
			EASDeviceType = CurrentEASDeviceType;
		
		
		// Static copies read elsewhere without an account object; changing the instance later does
		// not refresh them.
		NormalizePhoneNumbers = this.getNormalizePhoneNumbers();
		ContactPhoneCopyFormat = PhoneCopyFormat;
		ActiveSyncRequestBase.setIRMEnabled(this.getEnableIRM());

		// A zero or negative off-peak interval falls back to the normal interval, e.g.
		// NonPeakPollInterval 0 with PollInterval 60 becomes 60.
		if(NonPeakPollInterval <= 0)
			NonPeakPollInterval = PollInterval;

		// Publishes the decrypted MDM values to the static getters at the top of the class.
		AccountParameters.mMDMDeviceID = MDMDeviceID;
		AccountParameters.mMDMDeviceType = MDMDeviceType;
		
		// The stored fallback host becomes the redirect location that getActiveSyncURI prefers
		// over ASServerName; beforeSave copies any newer redirect back into this field.
		ActiveSyncRequestBase.setRedirectLocation451(ServerNameFallBack);
		
		StartupReceiver.setAccountParameters(this);
		
		return true;
	}

	/**
	 * Copies each encrypted superclass text field into its decrypted twin. The list must stay in
	 * step with the encrypt list in beforeSave: a field decrypted here but not encrypted there
	 * would never have a changed value written back to the row.
	 */
	private void decryptFields() {
		ASServerName = SecurityConfig.decrypt(super.ASServerName);
		ASYNCPath = SecurityConfig.decrypt(super.ASYNCPath);
		Domain = SecurityConfig.decrypt(super.Domain);
		EmailAddress = SecurityConfig.decrypt(super.EmailAddress);
		EWSPath = SecurityConfig.decrypt(super.EWSPath);
		ISAFlags = SecurityConfig.decrypt(super.ISAFlags);
		KillCode = SecurityConfig.decrypt(super.KillCode);
		LicenseKey = SecurityConfig.decrypt(super.LicenseKey);
		MDMDeviceID = SecurityConfig.decrypt(super.MDMDeviceID);
		MDMDeviceType = SecurityConfig.decrypt(super.MDMDeviceType);
		MessageSignature = SecurityConfig.decrypt(super.MessageSignature);
		MessageSignaturePlainText = SecurityConfig.decrypt(super.MessageSignaturePlainText);
		ServerClass = SecurityConfig.decrypt(super.ServerClass);
		ServerName = SecurityConfig.decrypt(super.ServerName);
		ServerNameFallBack = SecurityConfig.decrypt(super.ServerNameFallBack);
		ServerType = SecurityConfig.decrypt(super.ServerType);
		SMTPAddress = SecurityConfig.decrypt(super.SMTPAddress);
		Suppressions = SecurityConfig.decrypt(super.Suppressions);
		UserID = SecurityConfig.decrypt(super.UserID);
		ReplyTo = SecurityConfig.decrypt(super.ReplyTo);
		WipeConfirmationSMS = SecurityConfig.decrypt(super.WipeConfirmationSMS);
		PCFUniqueID = SecurityConfig.decrypt(super.PCFUniqueID);
	}

	
	/**
	 * Case-insensitive substring test on the decrypted ServerName; a null ServerName gives false.
	 */
	public boolean isGoogleServer() 
	{
		return (ServerName != null && ServerName.toLowerCase().contains("m.google.com"));
	}


	/**
	 * Called before the row is written; it reverses the decryption done by afterLoad and always
	 * returns true.
	 */
	public boolean beforeSave()
	{
		// Keyed on the decrypted UserID and ServerName; this must precede every encrypt call
		// below.
		SecurityConfig.setEncryptionKey(UserID, ServerName);
		ActiveSyncRequestBase.setIRMEnabled(this.getEnableIRM());

		// A redirect recorded during this session replaces the stored fallback host, so afterLoad
		// can restore it after a restart; when both match nothing changes.
		if(StoopidHelpers.isDifferent(ActiveSyncRequestBase.getRedirectLocation451(), this.ServerNameFallBack))
			this.ServerNameFallBack = ActiveSyncRequestBase.getRedirectLocation451();
		
		// Upgrades the provider class name ending in 140 to the one ending in 141 when the last
		// good connection in SecurityConfig reports 14.1 support. It runs before ServerClass is
		// encrypted, so the upgraded name is what reaches the row.
		if (ServerClass != null && ServerClass.equals("com.fennolix.activesync.ActiveSyncServiceProvider140") &&
			SecurityConfig.mLastGood!= null &&
			SecurityConfig.mLastGood.IsActiveSync141())
				ServerClass = "com.fennolix.activesync.ActiveSyncServiceProvider141";
		
		// Each decrypted field is encrypted into its superclass twin; the subclass fields keep
		// plain text, so the object stays usable after the save.
		super.ASServerName = SecurityConfig.encrypt(ASServerName);
		super.ASYNCPath = SecurityConfig.encrypt(ASYNCPath);
		super.Domain = SecurityConfig.encrypt(Domain);
		super.EmailAddress = SecurityConfig.encrypt(EmailAddress);
		super.EWSPath = SecurityConfig.encrypt(EWSPath);
		super.ISAFlags = SecurityConfig.encrypt(ISAFlags);
		super.KillCode = SecurityConfig.encrypt(KillCode);
		super.LicenseKey = SecurityConfig.encrypt(LicenseKey);
		super.MDMDeviceID = SecurityConfig.encrypt(MDMDeviceID);
		super.MDMDeviceType = SecurityConfig.encrypt(MDMDeviceType);
		super.MessageSignature = SecurityConfig.encrypt(MessageSignature);
		super.MessageSignaturePlainText = SecurityConfig.encrypt(MessageSignaturePlainText);
		super.ServerClass = SecurityConfig.encrypt(ServerClass);
		super.ServerName = SecurityConfig.encrypt(ServerName);
		super.ServerNameFallBack = SecurityConfig.encrypt(ServerNameFallBack);
		super.ServerType = SecurityConfig.encrypt(ServerType);
		super.SMTPAddress = SecurityConfig.encrypt(SMTPAddress);
		super.Suppressions = SecurityConfig.encrypt(Suppressions);
		super.UserID = SecurityConfig.encrypt(UserID);
		super.ReplyTo = SecurityConfig.encrypt(ReplyTo);
		super.WipeConfirmationSMS = SecurityConfig.encrypt(WipeConfirmationSMS);
		super.PCFUniqueID = SecurityConfig.encrypt(PCFUniqueID);
		
        // The password is encrypted in the reverse order of afterLoad's decryption; an empty or
        // null StrPassword stores null, so no encrypted empty password is written.
        if (StrPassword != null && StrPassword.length() > 0)
        {
            Password = StoopidHelpers.encrypt(StrPassword);
            Password = SecurityConfig.encrypt(Password);
        }
        else
            Password = null;

		return true;
	}
	
	// saves account info and clears the cached account settings
	public boolean save(SQLiteDatabase db, String clause)
	{
		// Locks on mLock, as update, reload and saveRuntime do, so these database operations on
		// the object do not interleave.
		synchronized (mLock) {
	        boolean bres = false;
	        try
	        {
	            // save it to the account table
	            bres = super.save(db, clause);
	            
	            // Runs only after super.save returns; if it throws, the catch skips this and the
	            // previous cached account stays in place.
	            BaseServiceProvider.clearAccountSettings();
	            // This object becomes the shared last-saved account that afterLoad also sets and
	            // saveRuntime updates in place.
	            BaseServiceProvider.mLastSavedAccountInfo = this;
	        }
	        catch (Exception e)
	        {
	        	bres = false;
	        }
	        return bres;
		}
    }
	
	/**
	 * Performs the same super.save as save but leaves BaseServiceProvider's cached settings and
	 * mLastSavedAccountInfo untouched; any exception becomes false.
	 */
	public boolean update(SQLiteDatabase db, String clause)
	{
		synchronized (mLock) {
	        boolean bres = false;
	        try
	        {
	            // save it to the account table
	            bres = super.save(db, clause);
	            
	        }
	        catch (Exception e)
	        {
	        	bres = false;
	        }
	        return bres;
		}
    }

	/**
	 * Bit 0x20 of OptionFlags; setting ORs it in and clearing ANDs with its complement, so other
	 * bits are untouched. The same pattern serves most setters below.
	 */
	public void setNotifyOnPollSuccess(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 32;
		else
			OptionFlags = OptionFlags &  ~32;
	}
	public boolean isNotifyOnPollSuccess()
	{
		return (( OptionFlags & 32) == 32);
	}



	/**
	 * Bit 0x10 of OptionFlags, toggled by the NotifyFailedPolling preference.
	 */
	public void setNotifyOnPollFailure(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 16;
		else
			OptionFlags = OptionFlags &  ~16;
	}
	public boolean isNotifyOnPollFailure()
	{
		return (( OptionFlags & 16) == 16);
	}

	/**
	 * Stored inverted: bit 0x02000000 set means the notification is off, so an OptionFlags with
	 * that bit clear reads as enabled. The clearing mask 0xFDFFFFFF equals ~0x02000000.
	 */
	public void setNotifyOnPasswordFailure(boolean value)
	{
		if (!value)
			OptionFlags = OptionFlags | 0x02000000;
		else
			OptionFlags = OptionFlags &  0xFDFFFFFF;
	}
	/**
	 * True when the inverted bit is clear; see setNotifyOnPasswordFailure.
	 */
	public boolean isNotifyOnPasswordFailure()
	{
		return (( OptionFlags & 0x02000000) != 0x02000000);
	}
	
	/**
	 * Bit 0x08 of OptionFlags.
	 */
	public void setNotifyOnNewEmail(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 8;
		else
			OptionFlags = OptionFlags &  ~8;
	}
	public boolean isNotifyOnNewEmail()
	{
		return (( OptionFlags & 8) ==8);
	}

	/**
	 * Bit 0x04 of OptionFlags; the getter is isAppointmentReminders.
	 */
	public void setApptReminders(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 4;
		else
			OptionFlags = OptionFlags &  ~4;
	}
	public boolean isAppointmentReminders()
	{
		return (( OptionFlags & 4) ==4);
	}

	/**
	 * Bit 0x02 of OptionFlags; read back through isOpenEmailOnStart.
	 */
	public void setStartOnEmail(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x02;
		else
			OptionFlags = OptionFlags &  ~0x02;
	}
	public boolean isOpenEmailOnStart()
	{
		return (( OptionFlags & 0x02) == 0x02);
	}
	
	/**
	 * True only when policy allows HTML mail and bit 0x01 is set; setHTMLEmail changes just the
	 * bit, so a policy can turn a stored true into false.
	 */
	public boolean isHTMLEmailEnabled()
	{
		return (PolicyManager.polAllowHTMLEmail() && (( OptionFlags & 0x01) == 0x01));
	}
	
	/**
	 * Bit 0x80 has no setter in this class; it changes through whole-value writes of OptionFlags
	 * such as init or restoreSettings.
	 */
	public boolean useISACookieAuth()
	{
		return (( OptionFlags & 0x80) == 0x80);
	}

	/**
	 * Bit 0x200, written by enablePush and the PushEnabled preference.
	 */
	public boolean isPushEnabled()
	{
		return (( OptionFlags & 0x00000200) == 0x00000200);
	}

	/**
	 * Bit 0x400 of OptionFlags; read through isServerDeleteSuppressed.
	 */
	public void setSuppressServerDelete(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00000400;
		else
			OptionFlags = OptionFlags &  ~0x00000400;
	}

	public boolean isServerDeleteSuppressed()
	{
		return (( OptionFlags & 0x00000400) == 0x00000400);
	}

	/**
	 * Bit 0x800 of OptionFlags; read through isServerReadSuppressed.
	 */
	public void setSuppressServerMark(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00000800;
		else
			OptionFlags = OptionFlags &  ~0x00000800;
	}
	
	public boolean isServerReadSuppressed()
	{
		return (( OptionFlags & 0x00000800) == 0x00000800);
	}
	
	/**
	 * Bit 0x1000 of OptionFlags, which init forces on for new accounts.
	 */
	public void setConstantContactSync(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00001000;
		else
			OptionFlags = OptionFlags &  ~0x00001000;
	}
	
	public boolean isConstantContactSync()
	{
		return (( OptionFlags & 0x00001000) == 0x00001000);
	}
	
	/**
	 * Factory override returning a blank instance; init is not called, so no defaults are applied.
	 */
	public DBBase newInstance()
	{
		return new AccountParameters();
	}
	
	public String getURI()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
		sURI += this.EWSPath;
		
		return sURI;
	}

	public String getBaseURI()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
		
		return sURI;
	}
	
	/**
	 * Minutes to milliseconds: 60 gives 3,600,000. The int product overflows for intervals above
	 * 35,791 minutes.
	 */
	public int getPollIntervalMillis(){
		return this.PollInterval*60000;
	}
	
	/**
	 * Re-reads this object's row by _id and runs afterLoad on it; returns false when no row
	 * matches, loading fails or any step throws.
	 */
	public boolean reload(SQLiteDatabase db)
	{
		synchronized(mLock)
		{
		
        // The id is bound as a parameter rather than joined into the SQL text.
        String whereClause = "_id=?";
        Cursor curs = null;
		boolean bres = false;

		// failures while cleaning up also count as a failed reload
		try
		{
		try
		{
			// The transaction is marked successful in the finally block whether or not the query
			// worked; it wraps only a read, so committing changes no data.
			db.beginTransaction();

			// A distinct query on _id; only the first row of the cursor is used.
			curs = db.query(true, getTableName(), getColumnNames(), whereClause, new String[] {"" + this._id}, null, null, null, null);

			if (curs != null)
			{
				// An empty cursor means no row has this _id, which gives false without calling
				// afterLoad.
				if (curs.moveToFirst())
				{
					bres = loadFromRow(curs);
					if (bres)
						bres = afterLoad();
				}
				else
					bres = false;
			}
		}
		catch (Exception e)
		{
			Log.e("WND-DBG", "Exception performing query on table '" + getTableName() + "' :" + e.getMessage());
			bres = false;
		}
        finally
        {
            // The cursor is closed before the transaction is ended.
            if (curs != null)
                curs.close();
    		try
    		{
    			// setTransactionSuccessful throws when the transaction is already marked or was
    			// never begun; that is swallowed so endTransaction still runs.
    			db.setTransactionSuccessful();
    		}
    		catch (Exception e){};

    		// If beginTransaction itself failed, this throws too and the outer catch turns it into
    		// false.
    		db.endTransaction();
        }
		}
		catch (Exception e)
		{
			bres = false;
		}

		return bres;
		}
	}
	
	public String getURIWebDAVRoot()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
		sURI += "/" + OWAFolderName;
		
		return sURI;
	}

	/**
	 * Same as getURIWebDAVRoot but always uses the public folder segment, ignoring OWAFolderName.
	 */
	public String getURIWebDAVPublic()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
		sURI += "/" + PUBLIC_FOLDER_EXCHANGE;
		
		return sURI;
	}

	/**
	 * Appends UserID as stored, while getURIWebDAVUser prefers the trimmed SMTPAddress when one is
	 * set.
	 */
	public String getURIWebDAV()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
		sURI += "/" + OWAFolderName + "/" + UserID;
		
		return sURI;
	}

	/**
	 * Text before the first '@', or the whole UserID when there is none: 'user@host' gives 'user'.
	 * UserID must not be null.
	 */
	private String getUserIDNoDomain()
	{
		int ndx  = UserID.indexOf('@');
		if (ndx==-1)
			return UserID;
		else
			return UserID.substring(0, ndx);
	}

	/**
	 * The logon path is chosen in order: the cookie-auth bit 0x80 first, then a ServerName ending
	 * in '/owa' ignoring case, otherwise the older path. The '/owa' test reads ServerName itself,
	 * so ServerName must not be null.
	 */
	public String getURIWebAuth()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
				
		if (useISACookieAuth())
		{
			sURI += "/CookieAuth.dll?Logon";
		}
		else if (ServerName.toLowerCase().endsWith("/owa"))
		{
			sURI += "/owa/auth/owaauth.dll";
		}
		
		else
			sURI += "/exchweb/bin/auth/owaauth.dll";

		return sURI;
	}

	/**
	 * Exact match on the stored provider class name; a null ServerClass throws
	 * NullPointerException.
	 */
	public boolean IsWebDAVMode()
	{
		return (this.ServerClass.equals("com.fennolix.exchange.e2003.Exchange2003ServiceProvider"));
	}

	/**
	 * Sets ServerClass and ServerType together so IsWebDAVMode and the type label agree. After
	 * either call isEAS returns false, since neither label equals the one it tests.
	 */
	public void setWebDAVMode(boolean value)
	{
		if (value)
			ServerClass = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
		else
			ServerClass = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";

		ServerType = (value)? "Exchange 2003/2007" : "Exchange 2007 SP1";
	}

	/**
	 * The user segment is the trimmed SMTPAddress when it is non-null, even if empty; otherwise
	 * UserID. E.g. SMTPAddress ' a@b ' gives '.../exchange/a@b'.
	 */
	public String getURIWebDAVUser()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		sURI += StoopidHelpers.getHostNameOnly(this.ServerName);
		if (SMTPAddress != null)
			sURI += "/" + OWAFolderName + "/" + SMTPAddress.trim();
		else
			sURI += "/" + OWAFolderName + "/" + UserID;
		
		return sURI;
	}

	/**
	 * Appends the localized deleted-items folder name from LanguageHelpers after a '/'.
	 */
	public String getURIWebDAVUserDeletedItems()
	{
		return this.getURIWebDAVUser() + "/" + LanguageHelpers.getDeletedsName();
	}

	/**
	 * Static because the folder comes from DBProfile and not from any account field.
	 */
	public static String getAttachmentCacheFolder()
	{
		return DBProfile.getAttachmentsPath();
	}

	/**
	 * The GAL command text is appended with no separator, so it must carry its own leading
	 * characters.
	 */
	public String getURIGalCmd()
	{
		return getURIWebDAVUser() + LanguageHelpers.getGalCMD(); 
	}

	/**
	 * Bit 0x1 of RuntimeFlags; RuntimeFlags holds display options separately from OptionFlags.
	 */
	public boolean isSelectorEnabled() 
	{
		return (( RuntimeFlags & 0x00000001) == 0x00000001);
	}

	public void enableSelector(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000001;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000001;
	}

	public boolean isHighlightSender() 
	{
		return (( RuntimeFlags & 0x01000000) == 0x01000000);
	}

	/**
	 * Bit 0x01000000 of RuntimeFlags; the clearing mask 0xFEFFFFFF equals its complement.
	 */
	public void highlightSender(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x01000000;
		else
			RuntimeFlags = RuntimeFlags &  0xFEFFFFFF;
	}



			
	/**
	 * Bit 0x2 of RuntimeFlags.
	 */
	public boolean isMoveToAnyFolder() 
	{
		return (( RuntimeFlags & 0x00000002) == 0x00000002);
	}

	public void enableMoveToAnyFolder(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000002;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000002;
	}
	


	/**
	 * Writes the same bit 0x200 that isPushEnabled reads.
	 */
	public void enablePush(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00000200;
		else
			OptionFlags = OptionFlags &  ~0x00000200;
	}

	public String getActiveSyncURI()
	{
		String sURI;
		if (this.IsSSL)
			sURI = "https://";
		else
			sURI = "http://";
		
		if (!StoopidHelpers.isNullOrEmpty(ActiveSyncRequestBase.getRedirectLocation451()))
			sURI += StoopidHelpers.getHostNameOnly(ActiveSyncRequestBase.getRedirectLocation451());
		else
		{
			sURI += StoopidHelpers.getHostNameOnly(this.ASServerName);
			// if there is a path appended to the server anyway, use it instead.
	        String tmpURL = this.ASServerName.replace("servelet/traveler", "servlet/traveler");
	        // A trailing slash is added so the suffix tests below match with or without one in the
	        // stored name.
	        if (!tmpURL.endsWith("/"))
	            tmpURL += "/";
	        // Either suffix enters this branch; the contains tests then prefer the longer
	        // 'servlet/traveler/' path over plain 'traveler/'.
	        if (tmpURL.toLowerCase().endsWith("servlet/traveler/") || tmpURL.toLowerCase().endsWith("traveler/"))
	        {
	        	if (!sURI.endsWith("/"))
	        		sURI += "/";
	        	if (tmpURL.toLowerCase().contains("servlet/traveler/"))
	        		sURI += "servlet/traveler/";
	        	else if (tmpURL.toLowerCase().contains("traveler/"))
	        		sURI += "traveler/";
	        }
		}
	        
		
		return sURI;
	}


	/**
	 * Fills defaults for a new account and pins _id to 1, so reload looks up row 1. The signature
	 * resource is chosen by device checks, with a later match overriding an earlier one.
	 */
	public void init()
	{
		
		this.AccountID = "Exchange Mail";

		this.ASYNCPath = "/Microsoft-ActiveSync";
		this.EWSPath = "/ews/exchange.asmx";
		this.IsSSL = true;
		this.ServerClass = "com.fennolix.activesync.ActiveSyncServiceProvider25";
		this.ServerType = "ActiveSync 2.5";
		this.MaxMessages = 100;
		// The policy lookup receives 3 as its argument; the calendar lookup receives null.
		this.MaxDays = PolicyManager.polEmailHistoryInDays(3);
		this.MaxDaysCalendar = PolicyManager.polCalendarHistory(null);
		this.PollInterval = 60;
		this.MessageSignature = MainApp.Instance.getString(R.string.sent_from_my_android_phone_using_touchdown_www_fennolix_com_);
		if(StoopidHelpers.isNook())
			this.MessageSignature = MainApp.Instance.getString(R.string.sent_from_my_nook_color_using_touchdown_www_fennolix_com_);
		
		if (StoopidHelpers.isKindle())
			this.MessageSignature = MainApp.Instance.getString(R.string.sent_from_my_kindle_fire_using_touchdown);

		// Flags are assigned as whole packed words, then the next statement forces bit 0x1000
		// (constant contact sync) on top.
		this.OptionFlags = 0xC220214D;
		this.OptionFlags = this.OptionFlags | 0x00001000;

		this.RuntimeFlags = 0x00F40187;
		this.RuntimeFlags2 = 0x00001033;
		
		this.ISAFlags = "destination=Z2F&flags=0";
		this.AutoSnoozeMins = 5;
		this.EventNotificationOptions = 2;
		this.MailNotificationOptions =  2;
		this.IsPollingEnabled = false;
		// Installation time is the current instant; savetoXML stores it as epoch milliseconds.
		this.InstallationDate = Calendar.getInstance().getTime();
		this.BodyStyle = "font-family:Calibri, Arial, Helvetica, sans-serif;font-size:11pt;color:black";
		
		this._id = 1;
				
	}

	/**
	 * Delegates to the static isHTML test on the HTML signature field.
	 */
	public boolean isSignatureHTML()
	{
		return isHTML(MessageSignature);
	}

	/**
	 * Heuristic test: a self-closing tag end, a closing-tag start or any of three named entities
	 * marks the text as HTML. 'Hi<br/>' counts, 'a < b' does not, and null gives false.
	 */
	public static boolean isHTML(String s)
	{
		if(s == null)
			return false;
		
		return (s.contains("/>") || s.contains("</") || s.contains("&reg;") || s.contains("&trade;") || s.contains("&copy;"));
	}

	/**
	 * Bit 0x4 of RuntimeFlags; applyPreference's EmailToolbarMode key sets it together with the
	 * toggle bit.
	 */
	public boolean showCommandBar() 
	{
		return (( RuntimeFlags & 0x00000004) == 0x00000004);
	}

	public void setShowCommandBar(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000004;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000004;
	}

	/**
	 * Writes three sync-state columns with raw SQL statements. The shared last-saved account is
	 * updated first, so readers of that object see the new values even when a write fails;
	 * statements are not grouped in a transaction, so a failure leaves earlier ones applied.
	 */
	public boolean saveRuntime(SQLiteDatabase db, String clause)
	{
		synchronized (mLock) {
	        boolean bres = false;
	        try
	        {
	            if (BaseServiceProvider.mLastSavedAccountInfo != null)
	            {
		            BaseServiceProvider.mLastSavedAccountInfo.LastRefreshTime = LastRefreshTime;
		            BaseServiceProvider.mLastSavedAccountInfo.LastWaterMark = LastWaterMark;
		            BaseServiceProvider.mLastSavedAccountInfo.SubscriptionExpiration = SubscriptionExpiration;
	            }

	            // The caller's clause is replaced with an empty one before each doQuery call; the
	            // statements have no WHERE clause, so each updates every row of the table.
	            clause = "";
	            // LastRefreshTime must be non-null; otherwise getTime throws, no column is written
	            // and the method returns false.
	            String query = "update " + getTableName() + " set LastRefreshTime=" + LastRefreshTime.getTime();
	            doQuery(db, query, clause);
	            
	            // quotes in the watermark are doubled so it stays a single SQL literal
	            query = "update " + getTableName() + " set LastWaterMark=" + (LastWaterMark == null ? "null" : "'" + LastWaterMark.replace("'", "''") + "'");
	            doQuery(db, query, clause);
	            
	            // Like LastRefreshTime, a null SubscriptionExpiration throws and turns the result
	            // into false after the first two writes have run.
	            query = "update " + getTableName() + " set SubscriptionExpiration=" + SubscriptionExpiration.getTime();
	            doQuery(db, query, clause);
	            
	            bres = true;
            
	        }
	        catch (Exception e)
	        {
	        	bres = false;
	        }
	        
	        return bres;
		}
	}

	/**
	 * Bit 0x8 of RuntimeFlags.
	 */
	public boolean showPartiesEmail() 
	{
		return (( RuntimeFlags & 0x00000008) == 0x00000008);
	}

	public void setShowPartiesEmail(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000008;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000008;
	}

	/**
	 * Bit 0x10 of RuntimeFlags.
	 */
	public boolean showPartiesEvent() 
	{
		return (( RuntimeFlags & 0x00000010) == 0x00000010);
	}

	public void setShowPartiesEvent(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000010;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000010;
	}

	/**
	 * Bit 0x2000 of OptionFlags, set by the DeferServerUpdates preference.
	 */
	public boolean deferUpdates() 
	{
		return (( OptionFlags & 0x00002000) == 0x00002000);
	}

	public void setDeferUpdates(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00002000;
		else
			OptionFlags = OptionFlags &  ~0x00002000;
	}

	/**
	 * Writes bit 0x4000, which disableSmartReply reads.
	 */
	public void setDisableSmarts(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00004000;
		else
			OptionFlags = OptionFlags &  ~0x00004000;
	}

	public boolean disableSmartReply() 
	{
		return (( OptionFlags & 0x00004000) == 0x00004000);
	}

	/**
	 * Bit 0x8000 of OptionFlags; read through alwaysBCCSelf.
	 */
	public void setBCCSelf(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x00008000;
		else
			OptionFlags = OptionFlags &  ~0x00008000;
	}

	public boolean alwaysBCCSelf() 
	{
		return (( OptionFlags & 0x00008000) == 0x00008000);
	}

	/**
	 * Writes bit 0x01 only; isHTMLEmailEnabled also requires the policy to allow HTML.
	 */
	public void setHTMLEmail(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x01;
		else
			OptionFlags = OptionFlags &  ~0x01;
	}
	
	/**
	 * Loads peak and runtime settings first, since savetoXML reads their shared copies, then
	 * collects the IDs of enabled folders and delegates. Note the order change: portable becomes
	 * exporting and fromSXS becomes sxs.
	 */
	public static boolean backupSettings(boolean fromSXS, boolean portable, Context ctx, StringBuilder sbError, AccountParameters accountParams, String fID)
	{
		PeakSettings.loadPeakInfoIfNotLoaded(ctx);
		RuntimeSettings.loadRuntimeSettingsIfNotLoaded(ctx);
		
		SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
		// A null folder list is handled by the loop guard and gives an empty ID list.
		ArrayList<Folder> flds = Folder.getEnabledFolders(db);
		ArrayList<String> fldids = new ArrayList<String>();
		for (int i=0; flds != null && i < flds.size(); i++)
		{
			Folder fld = flds.get(i);
			fldids.add(fld.FolderID);
		}
		
		return (accountParams.saveSettings(sbError, fldids, portable, fromSXS, fID));		
	}
	
	public boolean saveSettings(StringBuilder sbError, ArrayList<String> selFolders, boolean exporting, boolean sxs, String fid)
	{
		// The default target is the backup database path with '.set'; sxs switches to the normal
		// database path with '.sxs'. The overload below still replaces either with the export path
		// when exporting is true.
		String strpath = DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup) + ".set";
		
		if(sxs)
			strpath = DBProfile.getDBPath() + ".sxs";
		
		return saveSettings(sbError, selFolders, exporting, strpath, fid);
		
	}
	
	public boolean saveSettings(StringBuilder sbError, ArrayList<String> selFolders, boolean exporting, String strpath, String fid)
	{
		
		// The XML is built before the path is chosen, so exporting changes both the content, which
		// drops identity fields, and the destination.
		String xmlSettings = savetoXML(selFolders, exporting, fid);

		if(exporting)
			strpath = "/sdcard/fennolix/export/settings.pcf";

		// Only an exception counts as failure here; a false from mkdirs is ignored and the write
		// below reports any real problem. A path with no parent directory throws
		// NullPointerException and is reported with the SD card message.
		try{
			File flsd = new File(strpath);
			File flparent = flsd.getParentFile();
			flparent.mkdirs();
		}
		catch(Exception e){
			sbError.append("Error creating directories for the backup. Are you sure an SD card is present ?");
			return false;
		}

		try
		{
			// Any failure while opening or writing appends its message to sbError and returns
			// false.
			FileWriter fw = new FileWriter(strpath);
			fw.write(xmlSettings);
			fw.close();
			return true;
		}
		catch(Exception e)
		{
			sbError.append("Error saving settings:" + e.getMessage());
		}
		
		return false;
		
	}
	
	
	/**
	 * Builds the settings XML by hand: text goes through escape, which encrypts and Base64-encodes
	 * it, while numbers, booleans and dates (as epoch milliseconds) are written raw. Element names
	 * must match the tag tests in restoreSettings and its extract helpers, or restored values are
	 * silently skipped.
	 */
	private String savetoXML(ArrayList<String> selFolders, boolean exporting, String fid) 
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("<?xml version='1.0' encoding='utf-8' ?>\n");
		sb.append("<Settings>");
		sb.append("<AccountParameters>");
		
		// The APID element is written only for exports with a non-empty fid; restoreSettings reads
		// it into PCFUniqueID.
		if(exporting && !StoopidHelpers.isNullOrEmpty(fid))
		{
			sb.append("<APID>");
			sb.append((String)escape(fid));
			sb.append("</APID>");
		}
		
		sb.append("<AccountID>");
		sb.append((String)escape(AccountID));
		sb.append("</AccountID>");
		
		sb.append("<AppointmentNotificationURL>");
		sb.append((String)escape(AppointmentNotificationURL));
		sb.append("</AppointmentNotificationURL>");
		
		sb.append("<ASServerName>");
		sb.append((String)escape(ASServerName));
		sb.append("</ASServerName>");
		
		sb.append("<ASYNCPath>");
		sb.append((String)escape(ASYNCPath));
		sb.append("</ASYNCPath>");
		
		sb.append("<AutoSnoozeMins>");
		sb.append(AutoSnoozeMins);
		sb.append("</AutoSnoozeMins>");
		
		// BodyStyle is omitted when null, and restoreSettings then leaves the current value in
		// place.
		if (BodyStyle != null)
		{
			sb.append("<BodyStyle>");
			sb.append((String)escape(BodyStyle));
			sb.append("</BodyStyle>");
		}
		
		sb.append("<Domain>");
		sb.append((String)escape(Domain));
		sb.append("</Domain>");
		
		sb.append("<EASDeviceType>");
		sb.append((String)escape(EASDeviceType));
		sb.append("</EASDeviceType>");
		
		sb.append("<EmailDownloadSize>");
		sb.append(EmailDownloadSize);
		sb.append("</EmailDownloadSize>");
		
		sb.append("<EmailNotificationURL>");
		sb.append((String)escape(EmailNotificationURL));
		sb.append("</EmailNotificationURL>");
		
		sb.append("<EventNotificationLEDColor>");
		sb.append(EventNotificationLEDColor);
		sb.append("</EventNotificationLEDColor>");
		
		sb.append("<EventNotificationLEDOnOffTimes>");
		sb.append(EventNotificationLEDOnOffTimes);
		sb.append("</EventNotificationLEDOnOffTimes>");
		
		sb.append("<EventNotificationOptions>");
		sb.append(EventNotificationOptions);
		sb.append("</EventNotificationOptions>");
		
		sb.append("<EWSPath>");
		sb.append((String)escape(EWSPath));
		sb.append("</EWSPath>");
		
		// Records whether the .nomedia marker exists, not a field; restoreSettings calls
		// excludeGallery to create or remove the marker.
		sb.append("<ExcludeAttachmentsFromGallery>");
		sb.append(isExcludeGallery());
		sb.append("</ExcludeAttachmentsFromGallery>");
				
		sb.append("<FolderLanguage>");
		sb.append((String)escape(FolderLanguage));
		sb.append("</FolderLanguage>");
		
		sb.append("<ISAFlags>");
		sb.append((String)escape(ISAFlags));
		sb.append("</ISAFlags>");
		
		sb.append("<IsPollingEnabled>");
		sb.append(IsPollingEnabled);
		sb.append("</IsPollingEnabled>");
		
		sb.append("<IsSSL>");
		sb.append(IsSSL);
		sb.append("</IsSSL>");
		
		sb.append("<KillCode>");
		sb.append((String)escape(KillCode));
		sb.append("</KillCode>");
		
		sb.append("<MailNotificationLEDColor>");
		sb.append(MailNotificationLEDColor);
		sb.append("</MailNotificationLEDColor>");
		
		sb.append("<MailNotificationLEDOnOffTimes>");
		sb.append(MailNotificationLEDOnOffTimes);
		sb.append("</MailNotificationLEDOnOffTimes>");
		
		sb.append("<MailNotificationOptions>");
		sb.append(MailNotificationOptions);
		sb.append("</MailNotificationOptions>");
		
		sb.append("<MaxDays>");
		sb.append(MaxDays);
		sb.append("</MaxDays>");
		
		sb.append("<MaxDaysCalendar>");
		sb.append(MaxDaysCalendar);
		sb.append("</MaxDaysCalendar>");
		
		sb.append("<MaxLoginFailures>");
		sb.append(MaxLoginFailures);
		sb.append("</MaxLoginFailures>");
		
		sb.append("<MaxMessages>");
		sb.append(MaxMessages);
		sb.append("</MaxMessages>");
		
		sb.append("<MessageSignature>");
		sb.append((String)escape(MessageSignature));
		sb.append("</MessageSignature>");
		
		sb.append("<MessageSignaturePlainText>");
		sb.append((String)escape(MessageSignaturePlainText));
		sb.append("</MessageSignaturePlainText>");

		// Written as signed decimal, so a word with the top bit set appears negative, e.g.
		// 0x80000000 as -2147483648; unescapeLong reads it back and the int cast restores the same
		// bits.
		sb.append("<OptionFlags>");
		sb.append(OptionFlags);
		sb.append("</OptionFlags>");
		
		sb.append("<PhoneCopyFormat>");
		sb.append(PhoneCopyFormat);
		sb.append("</PhoneCopyFormat>");
		
		sb.append("<PollInterval>");
		sb.append(PollInterval);
		sb.append("</PollInterval>");

		sb.append("<RuntimeFlags>");
		sb.append(RuntimeFlags);
		sb.append("</RuntimeFlags>");
		
		sb.append("<RuntimeFlags2>");
		sb.append(RuntimeFlags2);
		sb.append("</RuntimeFlags2>");
		
		sb.append("<ServerClass>");
		sb.append((String)escape(ServerClass));
		sb.append("</ServerClass>");
		
		sb.append("<ServerName>");
		sb.append((String)escape(ServerName));
		sb.append("</ServerName>");
				
		sb.append("<ServerType>");
		sb.append((String)escape(ServerType));
		sb.append("</ServerType>");
			
		// A null Suppressions still writes an empty element; restoreSettings leaves the field
		// unchanged when it reads empty text.
		if (Suppressions != null)
		{
			sb.append("<Suppressions>");
			sb.append((String)escape(Suppressions));
			sb.append("</Suppressions>");
		}
		else
		{
			sb.append("<Suppressions>");
			sb.append("</Suppressions>");
		}
		
		sb.append("<TextSize>");
		sb.append((String)escape(TextSize));
		sb.append("</TextSize>");
		
		// The BackgroundName field is saved under the element name ThemeName, which
		// restoreSettings maps back.
		sb.append("<ThemeName>");
		sb.append((String)escape(BackgroundName));
		sb.append("</ThemeName>");
		
		sb.append("<WipeConfirmationSMS>");
		sb.append((String)escape(WipeConfirmationSMS));
		sb.append("</WipeConfirmationSMS>");
		
		// With exporting set, identity, license and sync-state fields are left out; restoring such
		// a file leaves those fields as they were in the receiving object.
		if(!exporting)
		{
			sb.append("<UserID>");
			sb.append((String)escape(UserID));
			sb.append("</UserID>");

			sb.append("<ReplyTo>");
			sb.append((String)escape(ReplyTo));
			sb.append("</ReplyTo>");
			
			sb.append("<CurrentOpenFolder>");
			sb.append((String)escape(CurrentOpenFolder));
			sb.append("</CurrentOpenFolder>");
			
			sb.append("<EmailAddress>");
			sb.append((String)escape(EmailAddress));
			sb.append("</EmailAddress>");
		
			sb.append("<SMTPAddress>");
			sb.append((String)escape(SMTPAddress));
			sb.append("</SMTPAddress>");
		
			sb.append("<LastOpenCalendarView>");
			sb.append(LastOpenCalendarView);
			sb.append("</LastOpenCalendarView>");
	
			// Dates are written only when set; restoreSettings then keeps the existing value for a
			// missing element.
			if (LastRefreshTime!=null)
			{
			sb.append("<LastRefreshTime>");
			sb.append(LastRefreshTime.getTime());
			sb.append("</LastRefreshTime>");
			}
			
			sb.append("<LastWaterMark>");
			sb.append((String)escape(LastWaterMark));
			sb.append("</LastWaterMark>");
			
			sb.append("<LicenseKey>");
			sb.append((String)escape(LicenseKey));
			sb.append("</LicenseKey>");
				
			if (InstallationDate!=null)
			{
			sb.append("<InstallationDate>");
			sb.append(InstallationDate.getTime());
			sb.append("</InstallationDate>");
			}
			
			sb.append("<SubscriptionID>");
			sb.append((String)escape(SubscriptionID));
			sb.append("</SubscriptionID>");

			if (SubscriptionExpiration!=null)
			{
				sb.append("<SubscriptionExpiration>");
				sb.append(SubscriptionExpiration.getTime());
				sb.append("</SubscriptionExpiration>");
			}
		}
		
		sb.append("</AccountParameters>");

		// Each folder ID is encrypted separately; extractFolders unescapes them into the caller's
		// list.
		sb.append("<SelFolders>");
		for(int i=0; selFolders != null && i < selFolders.size(); i++)
		{
			sb.append("<SelFolderID>");
			sb.append(((String)escape(selFolders.get(i))));
			sb.append("</SelFolderID>");
		}
		sb.append("</SelFolders>");
		
		// Loops over day indexes 0 to 6 and stops at the first day with no settings, so days after
		// that gap are not written.
		sb.append("<PeakTimes>");
		for(int i=0; i < 7; i++)
		{
			PeakSettings ps = PeakSettings.getDaySettings(i);
			if(ps == null)
				break;
			
			sb.append("<Day>");
			
				sb.append("<Day_ID>");
				sb.append(ps.Day);
				sb.append("</Day_ID>");
				
				sb.append("<Day_PeakType>");
				sb.append(ps.PeakType);
				sb.append("</Day_PeakType>");
	
				sb.append("<Day_Reverse>");
				sb.append(ps.Reverse);
				sb.append("</Day_Reverse>");
	
				sb.append("<Day_StartTime>");
				sb.append(ps.StartTime.getTime());
				sb.append("</Day_StartTime>");
	
				sb.append("<Day_EndTime>");
				sb.append(ps.EndTime.getTime());
				sb.append("</Day_EndTime>");

			sb.append("</Day>");
		}
		sb.append("</PeakTimes>");
		
		// Written only when a runtime settings instance exists; backupSettings loads it
		// beforehand.
		RuntimeSettings rts = RuntimeSettings.mInstance;
		if(rts != null)
		{
			sb.append("<RunTimeSettings>");
			
				sb.append("<AllDaysOnTop>");
				sb.append(rts.AllDaysOnTop);
				sb.append("</AllDaysOnTop>");

				sb.append("<AutoSaveInterval>");
				sb.append(rts.AutoSaveInterval);
				sb.append("</AutoSaveInterval>");

				sb.append("<CalendarZoomPercent>");
				sb.append(rts.CalendarZoomPercent);
				sb.append("</CalendarZoomPercent>");
				
				sb.append("<ContactExportFormat>");
				sb.append((String)escape(rts.ContactExportFormat));
				sb.append("</ContactExportFormat>");
	
				sb.append("<CustomWeekDays>");
				sb.append(rts.CustomWeekDays);
				sb.append("</CustomWeekDays>");
				
				sb.append("<EmailSelector>");
				sb.append(rts.EmailSelector);
				sb.append("</EmailSelector>");
				
				sb.append("<EmailTextSize>");
				sb.append(rts.EmailTextSize);
				sb.append("</EmailTextSize>");
				
				sb.append("<FirstDay>");
				sb.append(rts.FirstDay);
				sb.append("</FirstDay>");
				
				sb.append("<Is24Hour>");
				sb.append(rts.Is24Hour);
				sb.append("</Is24Hour>");

				sb.append("<LastDay>");
				sb.append(rts.LastDay);
				sb.append("</LastDay>");

				sb.append("<LockAgendaView>");
				sb.append(rts.LockAgendaView);
				sb.append("</LockAgendaView>");

				sb.append("<NoServerDelete>");
				sb.append(rts.NoServerDelete);
				sb.append("</NoServerDelete>");
				
				sb.append("<NoServerMark>");
				sb.append(rts.NoServerMark);
				sb.append("</NoServerMark>");
				
				sb.append("<ToolbarButtonMask>");
				sb.append(rts.ToolbarButtonMask);
				sb.append("</ToolbarButtonMask>");
				
				sb.append("<WorkEndTime>");
				// Work times are stored as 'hour|minute' from encodeTime, e.g. 8:30 becomes
				// '8|30', which decodeTime reads back.
				sb.append(encodeTime(rts.WorkEndTime));
				sb.append("</WorkEndTime>");
				
				sb.append("<WorkStartTime>");
				sb.append(encodeTime(rts.WorkStartTime));
				sb.append("</WorkStartTime>");
				
				sb.append("<CalendarDefPrivacy>");
				sb.append(rts.CalendarDefPrivacy);
				sb.append("</CalendarDefPrivacy>");
				
				sb.append("<CalendarDefReminder>");
				sb.append(rts.CalendarDefReminder);
				sb.append("</CalendarDefReminder>");
				
				sb.append("<CalendarDefStatus>");
				sb.append(rts.CalendarDefStatus);
				sb.append("</CalendarDefStatus>");

				// Current folders, search terms and filter modes are kept out of exports, as with
				// the account identity fields above.
				if (!exporting)
				{
					sb.append("<ContactsFilterCategories>");
					sb.append((String)escape(rts.ContactsFilterCategories));
					sb.append("</ContactsFilterCategories>");
					
					sb.append("<ContactsFilterMode>");
					sb.append(rts.ContactsFilterMode);
					sb.append("</ContactsFilterMode>");
		
					sb.append("<ContactsSortMode>");
					sb.append(rts.ContactsSortMode);
					sb.append("</ContactsSortMode>");
					
					sb.append("<CurrentContactFolder>");
					sb.append((String)escape(rts.CurrentContactFolder));
					sb.append("</CurrentContactFolder>");
					
					sb.append("<CurrentEventFolder>");
					sb.append((String)escape(rts.CurrentEventFolder));
					sb.append("</CurrentEventFolder>");
					
					sb.append("<CurrentNotesFolder>");
					sb.append((String)escape(rts.CurrentNotesFolder));
					sb.append("</CurrentNotesFolder>");
					
					sb.append("<CurrentSearchFolder>");
					sb.append((String)escape(rts.CurrentSearchFolder));
					sb.append("</CurrentSearchFolder>");
					
					sb.append("<CurrentSearchTerm>");
					sb.append((String)escape(rts.CurrentSearchTerm));
					sb.append("</CurrentSearchTerm>");
					
					sb.append("<CurrentSearchHistoryCode>");
					sb.append(rts.CurrentSearchHistoryCode);
					sb.append("</CurrentSearchHistoryCode>");
					
					sb.append("<CurrentTaskFolder>");
					sb.append((String)escape(rts.CurrentTaskFolder));
					sb.append("</CurrentTaskFolder>");
					
					sb.append("<EmailFilterMode>");
					sb.append(rts.EmailFilterMode);
					sb.append("</EmailFilterMode>");

					sb.append("<EmailSortMode>");
					sb.append(rts.EmailSortMode);
					sb.append("</EmailSortMode>");

					sb.append("<EventFilterMode>");
					sb.append(rts.EventFilterMode);
					sb.append("</EventFilterMode>");
											
					sb.append("<EventFilterCategories>");
					sb.append((String)escape(rts.EventFilterCategories));
					sb.append("</EventFilterCategories>");
					
					sb.append("<TaskFilterCategories>");
					sb.append((String)escape(rts.TaskFilterCategories));
					sb.append("</TaskFilterCategories>");
					
					sb.append("<TaskFilterMode>");
					sb.append(rts.TaskFilterMode);
					sb.append("</TaskFilterMode>");
	
					sb.append("<TaskSortMode>");
					sb.append(rts.TaskSortMode);
					sb.append("</TaskSortMode>");
					
					sb.append("<NotesFilterCategories>");
					sb.append((String)escape(rts.NotesFilterCategories));
					sb.append("</NotesFilterCategories>");
	
					sb.append("<NotesSortMode>");
					sb.append(rts.NotesSortMode);
					sb.append("</NotesSortMode>");
				}
			sb.append("</RunTimeSettings>");
		}
		
		// Each Rule writes its own element; extractRules, extractRule, extractCondition and
		// extractAction must read the same element names.
		ArrayList<Rule> rules = Rule.getAllRules(true, BaseServiceProvider.getAppDatabase());
		if(rules != null && rules.size()>0)
		{
			sb.append("<Rules>");
			for(Rule rl : rules)
			{
				rl.serializeToXMLElement(sb);
			}
			sb.append("</Rules>");
		}
				
		sb.append("</Settings>");
		
		return sb.toString();
	}
	
	/**
	 * Uses Date's local-time hour and minute getters; a null date throws NullPointerException.
	 */
	private String encodeTime(Date tm)
	{
		String s = "" + tm.getHours() + "|" + tm.getMinutes();
		return s;
	}

	/**
	 * Accepts both stored forms: text without '|' is taken as epoch milliseconds via unescapeDate,
	 * otherwise hour and minute are set on today's date, keeping the current seconds, so '17|45'
	 * gives today at 17:45. Parse errors are logged and yield null.
	 */
	private Date decodeTime(String s) 
	{
		Date tm = null;
		try{
			if(!s.contains("|"))
				return unescapeDate(s);
			
			String[] comps = s.split("\\|");
			int hr = Integer.parseInt(comps[0]);
			int min = Integer.parseInt(comps[1]);
			tm = new Date();
			tm.setHours(hr);
			tm.setMinutes(min);
		}
		catch(Exception e)
		{
			CallLogger.Log("Error decoding time :" + s, e);
			tm = null;
		}
		return tm;
	}

	/**
	 * Encrypts with StoopidHelpers.encrypt, then Base64-encodes; any exception yields an empty
	 * string, so a value that cannot be encrypted is written as an empty element. Callers cast the
	 * Object result to String.
	 */
	public static Object escape(String text)
	{
		String s = "";
		
		try
		{
			byte[] buff = StoopidHelpers.encrypt(text);
			s = escapeBuff(buff);
		}
		catch(Exception e)
		{}
		
		return s;
	}

	/**
	 * Same as escape but with an explicit key passed to StoopidHelpers.encrypt.
	 */
	public static Object escape(String text, String key)
	{
		String s = "";
		
		try
		{
			byte[] buff = StoopidHelpers.encrypt(text, key);
			s = escapeBuff(buff);
		}
		catch(Exception e)
		{}
		
		return s;
	}

	/**
	 * Base64 is the only encoding step; decodeBuff is its inverse.
	 */
	public static String escapeBuff(byte[] buff) {
		return Base64.encode(buff);
	}

	/**
	 * Inverse of escape: Base64-decode, then StoopidHelpers.decrypt; any exception yields an empty
	 * string rather than propagating.
	 */
	private String unescape(String text)
	{
		
		String s = "";
		
		try
		{
			byte[] buff = decodeBuff(text);
			s = StoopidHelpers.decrypt(buff);
		}
		catch(Exception e)
		{}
		
		return s;
	}
	
	/**
	 * Keyed inverse of escape(text, key).
	 */
	private String unescape(String text, String key)
	{
		
		String s = "";
		
		try
		{
			byte[] buff = decodeBuff(text);
			s = StoopidHelpers.decrypt(buff, key);
		}
		catch(Exception e)
		{}
		
		return s;
	}

	/**
	 * Returns null when the text is not valid Base64 instead of throwing.
	 */
	private byte[] decodeBuff(String text) 
	{
		byte[] res = null;
		try{
			res = Base64.decode(text);
		}
		catch(Exception e)
		{
		}
		return res; 
	}

	/**
	 * Reads a settings file (pcf when given, otherwise the backup path) and assigns each
	 * recognized element as it is met, skipping unknown ones. The SelFolders, PeakTimes,
	 * RunTimeSettings and Rules sections go to helpers that consume events up to their closing
	 * tag, and the main loop carries on from there. Returns false with a message in sbError on any
	 * parse or I/O error.
	 */
	public boolean restoreSettings(StringBuilder sbError, ArrayList<String> fldrIDs, RuntimeSettings rts, ArrayList<PeakSettings> peaks, ArrayList<Rule> rules, File pcf)
	{
		// Restore the account settings
		// rules and folder exclusions
		String strpath = DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup) + ".set";
		// Holds the raw ELicenseKey text; it is decrypted only after the whole file is read, when
		// ServerName and EmailAddress have been restored and can serve as keys.
		String encLic = null;


		try
		{
			FileReader fr;
			if (pcf != null)
				fr = new FileReader(pcf);
			else
				fr = new FileReader(strpath);


			XmlPullParserFactory parserFact = XmlPullParserFactory.newInstance();
			// Namespace awareness is switched on; getName then returns local element names without
			// prefixes.
			parserFact.setNamespaceAware(true);
			XmlPullParser xpp = parserFact.newPullParser();
			xpp.setInput(fr);
			int currEvent = xpp.getEventType();
			String sEvent = xpp.getName();
			
			for (;currEvent != XmlPullParser.END_DOCUMENT;)
			{
				// sEvent changes only on start tags, so text and end events still carry the name
				// of the last opened element; every branch below also tests for START_TAG.
				if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
				
				// Each matched element is read with nextText, which leaves the parser on that
				// element's end tag. Numbers go through unescapeLong, so unparseable text becomes
				// 0, and dates through unescapeDate, which gives null.
				if(currEvent == XmlPullParser.START_TAG && sEvent.equals("SelFolders"))
					extractFolders(xpp, fldrIDs);
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("PeakTimes"))
					extractPeak(xpp, peaks);
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RunTimeSettings"))
					extractRuntime(xpp, rts);
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ThemeName"))
					BackgroundName  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Rules"))
					extractRules(xpp, rules);

				
				

				// account params
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("APID"))
					PCFUniqueID = ((String)unescape(xpp.nextText()));
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("AccountID"))
					AccountID  = ((String)unescape(xpp.nextText()));
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("AppointmentNotificationURL"))
					AppointmentNotificationURL  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ASServerName"))
					ASServerName  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ASYNCPath"))
					ASYNCPath  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("AutoSnoozeMins"))
					AutoSnoozeMins  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("BodyStyle"))
					BodyStyle  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentOpenFolder"))
					CurrentOpenFolder  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Domain"))
					Domain  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EASDeviceType"))
				{
					// A non-empty restored device type also becomes the shared current type, as in
					// afterLoad.
					EASDeviceType  = unescape(xpp.nextText());
					if(!StoopidHelpers.isNullOrEmpty(this.EASDeviceType))
						AccountParameters.CurrentEASDeviceType = EASDeviceType;

				}
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailAddress"))
					EmailAddress  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailDownloadSize"))
					EmailDownloadSize  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailNotificationURL"))
					EmailNotificationURL  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EventNotificationLEDColor"))
					EventNotificationLEDColor  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EventNotificationLEDOnOffTimes"))
					EventNotificationLEDOnOffTimes  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EventNotificationOptions"))
					EventNotificationOptions  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EWSPath"))
					EWSPath  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("FolderLanguage"))
					FolderLanguage  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("InstallationDate"))
					InstallationDate  = unescapeDate(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ISAFlags"))
					ISAFlags  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("IsPollingEnabled"))
					IsPollingEnabled  = unescapeBool(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("IsSSL"))
					IsSSL  = unescapeBool(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("KillCode"))
					KillCode  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("LastOpenCalendarView"))
					LastOpenCalendarView  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("LastRefreshTime"))
					LastRefreshTime  = unescapeDate(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("LastWaterMark"))
					LastWaterMark   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ELicenseKey"))
					encLic = (xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("LicenseKey"))
					this.LicenseKey  = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MailNotificationLEDColor"))
					MailNotificationLEDColor  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MailNotificationLEDOnOffTimes"))
					MailNotificationLEDOnOffTimes   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MailNotificationOptions"))
					MailNotificationOptions  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MaxDays"))
					MaxDays  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MaxDaysCalendar"))
					MaxDaysCalendar  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MaxLoginFailures"))
					MaxLoginFailures  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MaxMessages"))
					MaxMessages  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MessageSignature"))
				{
				// Text fields are only unescaped here; the SecurityConfig layer that afterLoad
				// removes is not involved, so the fields hold plain values after a restore.
				// Password is stored as Base64-decoded bytes without decryption.
				MessageSignature  = unescape(xpp.nextText());
				}
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("MessageSignaturePlainText"))
					MessageSignaturePlainText   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("NonPeakPollInterval"))
					NonPeakPollInterval   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("OptionFlags"))
					OptionFlags   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Password"))
					Password   = decodeBuff(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("PhoneCopyFormat"))
					PhoneCopyFormat   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("PollInterval"))
					PollInterval  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RuntimeFlags"))
					RuntimeFlags  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RuntimeFlags2"))
					RuntimeFlags2 = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ServerClass"))
					ServerClass   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ServerName"))
					ServerName   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ServerType"))
					ServerType   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("SMTPAddress"))
					SMTPAddress   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("SubscriptionExpiration"))
					SubscriptionExpiration   = unescapeDate(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("SubscriptionID"))
					SubscriptionID   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Suppressions"))
				{
					// Text containing a comma is taken as a plain list; other non-empty text is
					// unescaped; empty text leaves the current value.
					String s = xpp.nextText();
					if(s != null && s.contains(","))
						this.Suppressions = s;
					else if(s!= null && s.length()>0){
						this.Suppressions   = unescape(s);
					}
				}
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("TextSize"))
					TextSize   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("UserID"))
					UserID   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ReplyTo"))
					ReplyTo   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("WipeConfirmationSMS"))
					WipeConfirmationSMS   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ExcludeAttachmentsFromGallery"))
					excludeGallery (StoopidHelpers.getBool(xpp.nextText()));

				// The helpers return positioned on their section's end tag, so this advance moves
				// past it.
				currEvent = xpp.next();
			}
			
		}
		catch(Exception e)
		{
			// The restore stops at the first error, but fields assigned before it keep their new
			// values.
			sbError.append("Error restoring settings:" + e.getMessage());
			return false;
		}

		// An ELicenseKey is applied only when present; decryptLicenseKey keeps a LicenseKey that
		// already validates.
		if(!StoopidHelpers.isNullOrEmpty(encLic))
		{
			this.LicenseKey = decryptLicenseKey(encLic);
		}
		
		// CurrentOpenFolder survives only when it is among the restored folder IDs; fldrIDs must
		// not be null when CurrentOpenFolder is set.
		if(!containsFolder(fldrIDs, CurrentOpenFolder))
			CurrentOpenFolder = null;

		return true;
	}
	
	/**
	 * Keeps the current LicenseKey when it already validates, and only otherwise tries to decrypt
	 * encLic.
	 */
	public String decryptLicenseKey(String encLic)
	{
		if(LicenseHelpers.ValidateLicenseKey(LicenseKey))
			return LicenseKey;

		return getDecryptedLicenseKey(encLic);
	}

	/**
	 * The input is URI-decoded, Base64-decoded and decrypted with the lower-cased ServerName as
	 * key; leading 'X' characters are stripped and the result validated, so 'XXabc' is checked as
	 * 'abc'. If that fails, the lower-cased domain of EmailAddress is tried as the key. Any
	 * exception, such as a null ServerName, yields null.
	 */
	public String getDecryptedLicenseKey(String encLic) {
		try
		{
			String lkey = encLic;
			byte[] buff = Base64.decode(Uri.decode(lkey));
			lkey = StoopidHelpers.decrypt(buff, ServerName.toLowerCase());
			// The null check comes first so a failed decrypt ends the loop instead of throwing.
			while(lkey != null && lkey.startsWith("X") && lkey.length()>0)
			{
				lkey = lkey.substring(1);
			}
			if(LicenseHelpers.ValidateLicenseKey(lkey))
				return lkey;
			
			lkey = StoopidHelpers.decrypt(buff, StoopidHelpers.getDomainForEmail(EmailAddress).toLowerCase());
			while(lkey != null && lkey.startsWith("X") && lkey.length()>0)
			{
				lkey = lkey.substring(1);
			}
			if(LicenseHelpers.ValidateLicenseKey(lkey))
				return lkey;
			
		}
		catch(Exception e)
		{}
		return null;
	}

	/**
	 * Starts on the Rules start tag and builds a Rule for each Rule start tag until the Rules end
	 * tag. Errors are logged and swallowed here, so rules parsed before a failure stay in the
	 * list.
	 */
	private void extractRules(XmlPullParser xpp, ArrayList<Rule> rules) throws XmlPullParserException, IOException 
	{
		try
		{
			int currEvent = xpp.getEventType();
			String sEvent = xpp.getName();

			
			for (;currEvent != XmlPullParser.END_DOCUMENT;)
			{
				if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
					
				if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Rule"))
				{
					 Rule rl = new Rule();
					 extractRule(rl, xpp);
					 rules.add(rl);
				}
				
				if(currEvent == XmlPullParser.END_TAG && sEvent.equals("Rules"))
					break;
					
				currEvent = xpp.next();
				
				// Unlike the main loop, the helpers also track end-tag names, which the
				// closing-tag tests rely on.
				if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
			}
				
		}
		catch(Exception e)
		{
			CallLogger.Log("Exception loading rules :", e);
		}
		
	}

	
	
	/**
	 * Fills one Rule until its end tag. The condition and action helpers consume through their own
	 * end tags, so a RuleID nested inside a condition or action is assigned there and not to the
	 * rule.
	 */
	private void extractRule(Rule rl, XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();

			for (;currEvent != XmlPullParser.END_DOCUMENT;)
			{
				if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();

				if(currEvent == XmlPullParser.START_TAG && sEvent.equals("RuleName"))
					rl.RuleName = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RuleDescription"))
					rl.RuleDescription = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RuleID"))
					rl.RuleID  = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("StringRep"))
					rl.StringRep   = unescape(xpp.nextText());
				
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Conditions")){
					 // Each Conditions start tag yields one RuleCondition; extractCondition stops
					 // at a Condition end tag, so the names written by Rule.serializeToXMLElement
					 // must match these.
					 RuleCondition rc = new RuleCondition();
					 extractCondition(rc, xpp);
					 rl.mConditions.add(rc);
				}
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Actions")){
					 // Each Actions start tag yields one RuleAction, read until an Action end tag.
					 RuleAction ra = new RuleAction();
					 extractAction(ra, xpp);
					 rl.mActions.add(ra);
				}
				
				
				else if (currEvent == XmlPullParser.END_TAG && sEvent.equals("Rule"))
					break;
	
				currEvent = xpp.next();
				
				if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
			}
	}

	/**
	 * Fills one RuleAction from its child elements; integers through unescapeLong, text through
	 * unescape.
	 */
	private void extractAction(RuleAction ra, XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();

			for (;currEvent != XmlPullParser.END_DOCUMENT;)
			{
				if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();

				if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamInt1"))
					ra.ActionParamInt1   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamInt2"))
					ra.ActionParamInt2   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamInt3"))
					ra.ActionParamInt3   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamInt4"))
					ra.ActionParamInt4   = (int)unescapeLong(xpp.nextText());

				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamString1"))
					ra.ActionParamString1   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamString2"))
					ra.ActionParamString2   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamString3"))
					ra.ActionParamString3   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionParamString4"))
					ra.ActionParamString4   = unescape(xpp.nextText());
				
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ActionType"))
					ra.ActionType   = unescape(xpp.nextText());

				
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Description"))
					ra.Description   = unescape(xpp.nextText());
				
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RuleID"))
					ra.RuleID   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Sequence"))
					ra.Sequence   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("StringRep"))
					ra.StringRep   = unescape(xpp.nextText());
				
				
				else if (currEvent == XmlPullParser.END_TAG && sEvent.equals("Action"))
					break;
	
				currEvent = xpp.next();
				
				if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
			}
	}

	/**
	 * Fills one RuleCondition the same way; unknown children are skipped until the Condition end
	 * tag.
	 */
	private void extractCondition(RuleCondition rc, XmlPullParser xpp) throws XmlPullParserException, IOException {
		
		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();

			for (;currEvent != XmlPullParser.END_DOCUMENT;)
			{
				if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();

				if(currEvent == XmlPullParser.START_TAG && sEvent.equals("ConditionType"))
					rc.ConditionType = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Description"))
					rc.Description = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Flags"))
					rc.Flags   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("OperandLHS"))
					rc.OperandLHS   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("OperandRHS"))
					rc.OperandRHS   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("OperandRHSInt"))
					rc.OperandRHSInt   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Operator"))
					rc.Operator   = unescape(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("RuleID"))
					rc.RuleID   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Sequence"))
					rc.Sequence   = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("StringRep"))
					rc.StringRep   = unescape(xpp.nextText());
				
				else if (currEvent == XmlPullParser.END_TAG && sEvent.equals("Condition"))
					break;
	
				currEvent = xpp.next();
				
				if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
			}
	}

	/**
	 * An empty or null current folder counts as not contained, which makes restoreSettings set it
	 * to null.
	 */
	private boolean containsFolder(ArrayList<String> fldrIDs, String currentOpenFolder) 
	{
		if(StoopidHelpers.isNullOrEmpty(currentOpenFolder))
			return false;
		
		return (fldrIDs.contains(currentOpenFolder));
	}

	/**
	 * Assigns each recognized child of RunTimeSettings to rts, which must not be null, until the
	 * section's end tag. Work times go through decodeTime, accepting both the 'hour|minute' form
	 * and epoch milliseconds.
	 */
	private void extractRuntime(XmlPullParser xpp, RuntimeSettings rts) throws XmlPullParserException, IOException {

		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();
		
			for (;currEvent != XmlPullParser.END_DOCUMENT;)
			{
				if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
				
					if (currEvent == XmlPullParser.START_TAG && sEvent.equals("AllDaysOnTop")) 
						rts.AllDaysOnTop  = unescapeBool(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("AutoSaveInterval"))
						rts.AutoSaveInterval  = (int)unescapeLong(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("CalendarZoomPercent"))
						rts.CalendarZoomPercent   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ContactExportFormat"))
						rts.ContactExportFormat   = unescape(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("ContactsFilterCategories"))
						rts.ContactsFilterCategories   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ContactsFilterMode"))
						rts.ContactsFilterMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ContactsSortMode"))
						rts.ContactsSortMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentContactFolder"))
						rts.CurrentContactFolder   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentEventFolder"))
						rts.CurrentEventFolder   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentTaskFolder"))
						rts.CurrentTaskFolder   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentNotesFolder"))
						rts.CurrentNotesFolder   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentSearchFolder"))
						rts.CurrentSearchFolder   = unescape(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentSearchHistoryCode"))
						rts.CurrentSearchHistoryCode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CurrentSearchTerm"))
						rts.CurrentSearchTerm   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CustomWeekDays"))
						rts.CustomWeekDays   = unescapeBool(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailSelector"))
						rts.EmailSelector   = unescapeBool(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailFilterMode"))
						rts.EmailFilterMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailSortMode"))
						rts.EmailSortMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EmailTextSize"))
						rts.EmailTextSize   = (int)unescapeLong(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("EventFilterCategories"))
						rts.EventFilterCategories   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("EventFilterMode"))
						rts.EventFilterMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("FirstDay"))
						rts.FirstDay   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Is24Hour"))
						rts.Is24Hour   = unescapeBool(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("LastDay"))
						rts.LastDay   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("LockAgendaView"))
						rts.LockAgendaView   = unescapeBool(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("NoServerDelete"))
						rts.NoServerDelete   = unescapeBool(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("NoServerMark"))
						rts.NoServerMark   = unescapeBool(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("NotesFilterCategories"))
						rts.NotesFilterCategories   = unescape(xpp.nextText());
					else if(currEvent == XmlPullParser.START_TAG && sEvent.equals("NotesSortMode"))
						rts.NotesSortMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("TaskFilterCategories"))
						rts.TaskFilterCategories   = unescape(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("TaskFilterMode"))
						rts.TaskFilterMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("TaskSortMode"))
						rts.TaskSortMode   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("ToolbarButtonMask"))
						rts.ToolbarButtonMask   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("WorkEndTime"))
						rts.WorkEndTime   = decodeTime(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("WorkStartTime"))
						rts.WorkStartTime   = decodeTime(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CalendarDefPrivacy"))
						rts.CalendarDefPrivacy   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CalendarDefReminder"))
						rts.CalendarDefReminder   = (int)unescapeLong(xpp.nextText());
					else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("CalendarDefStatus"))
						rts.CalendarDefStatus   = (int)unescapeLong(xpp.nextText());
					else if(currEvent == XmlPullParser.END_TAG && sEvent.equals("RunTimeSettings"))
						break;
	
					currEvent = xpp.next();
					// End-tag names are captured here so the RunTimeSettings closing test above
					// can match.
					if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
			}
		
	}

	/**
	 * A Day start tag begins a new PeakSettings and its end tag adds it to peaks; a day still open
	 * when another Day starts is added first. A Day_ field met outside any Day throws
	 * NullPointerException, because ps is then null.
	 */
	private void extractPeak(XmlPullParser xpp, ArrayList<PeakSettings> peaks) throws XmlPullParserException, IOException {

		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();
		PeakSettings ps = null;
		
		for (;currEvent != XmlPullParser.END_DOCUMENT;)
		{
			if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
			
				if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Day"))
				{
					if(ps != null)
					{
						peaks.add(ps);
					}
					ps = new PeakSettings();
				}
				else if(currEvent == XmlPullParser.END_TAG && sEvent.equals("Day"))
				{
					if(ps != null)
					{
						peaks.add(ps);
					}
					ps = null;
				}
				
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Day_ID"))
					ps.Day = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Day_EndTime"))
					ps.EndTime = unescapeDate(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Day_PeakType"))
					ps.PeakType = (int)unescapeLong(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Day_Reverse"))
					ps.Reverse = unescapeBool(xpp.nextText());
				else if (currEvent == XmlPullParser.START_TAG && sEvent.equals("Day_StartTime"))
					ps.StartTime = unescapeDate(xpp.nextText());

				
				
				// Tested separately from the chain above, so the section end is seen even on the
				// same event as a Day check.
				if(currEvent == XmlPullParser.END_TAG && sEvent.equals("PeakTimes"))
					break;

				currEvent = xpp.next();
				if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
		}
			
	}

	/**
	 * Collects each unescaped SelFolderID into fldrIDs until the SelFolders end tag; failed
	 * decodes add empty strings.
	 */
	private void extractFolders(XmlPullParser xpp, ArrayList<String> fldrIDs) throws XmlPullParserException, IOException {
		
		int currEvent = xpp.getEventType();
		String sEvent = xpp.getName();
		
		for (;currEvent != XmlPullParser.END_DOCUMENT;)
		{
			if (currEvent == XmlPullParser.START_TAG) sEvent = xpp.getName();
			
				if (currEvent == XmlPullParser.START_TAG && sEvent.equals("SelFolderID"))
				{
					String s = unescape(xpp.nextText());
					fldrIDs.add(s);
				}
				
				if(currEvent == XmlPullParser.END_TAG && sEvent.equals("SelFolders"))
					break;
				
				currEvent = xpp.next();
				if (currEvent == XmlPullParser.START_TAG || currEvent == XmlPullParser.END_TAG) sEvent = xpp.getName();
		}
		
	}

	/**
	 * Only 'true', ignoring case, counts; null, '1' or 'yes' give false.
	 */
	private boolean unescapeBool(String s)
	{
		return (s!=null && s.equalsIgnoreCase("true"));
	}
			
	/**
	 * Parses epoch milliseconds; empty or malformed text gives null rather than throwing.
	 */
	private Date unescapeDate(String s)
	{
		Date dt = null;
		try{
			dt = new Date(Long.parseLong(s));
		}
		catch(Exception e){}
		return dt;
	}
	
	/**
	 * Malformed or null text gives 0, so restored numeric fields fall back to zero instead of
	 * keeping their previous value.
	 */
	private long unescapeLong(String s) 
	{
		long l = 0;
		try{
			l = Long.parseLong(s);
		}
		catch(Exception e){}
		return l;
	}

	/**
	 * Checks only the backup '.set' path, not the '.sxs' or export files.
	 */
	public boolean backupExists()
	{
		String strpath = DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup) + ".set";
		
		try{
			File fl = new File(strpath);
			return (fl.exists());			
		}
		catch(Exception e)
		{}
		
		return false;		
	}
	
	/**
	 * Modification time of the backup file in epoch milliseconds, or 0 when it does not exist.
	 */
	public long getBackupTime()
	{
		long lres = 0;
		String strpath = DBProfile.getDBPath(DBProfile.DB_PATH_MODE.backup) + ".set";
		
		try{
			File fl = new File(strpath);
			if (fl.exists())
				lres = fl.lastModified();
		}
		catch(Exception e)
		{}
		
		return lres;
	}

	/**
	 * Bit 0x20 of RuntimeFlags, set by EmailToolbarMode value 2.
	 */
	public boolean isToggleToolbar() 
	{
		return (( RuntimeFlags & 0x00000020) == 0x00000020);
	}

	public void setToggleToolbar(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000020;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000020;
	}


	/**
	 * Bit 0x40 set means no confirmation; setDeleteConfirmation stores it inverted.
	 */
	public boolean noDeleteConfirmation() 
	{
		return ((( RuntimeFlags & 0x00000040) == 0x00000040));
	}


	/**
	 * Inverted: asking for confirmation clears the bit and declining sets it.
	 */
	public void setDeleteConfirmation(boolean value)
	{
		if (!value)
			RuntimeFlags = RuntimeFlags | 0x00000040;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000040;
	}

	/**
	 * Bit 0x8000; kept exclusive with the previous-email bit by setOpenNextPrevOnDelete.
	 */
	public boolean openNextEmailOnDelete() 
	{
		return (( RuntimeFlags & 0x00008000) == 0x00008000);
	}

	/**
	 * Bit 0x20000; the counterpart of openNextEmailOnDelete.
	 */
	public boolean openPrevEmailOnDelete() 
	{
		return (( RuntimeFlags & 0x00020000) == 0x00020000);
	}

	/**
	 * Keeps the two bits exclusive: value true selects next and ignores bprev, otherwise bprev
	 * selects previous, and both false clears both. applyPreference's option 2 arrives as (false,
	 * true) and selects previous.
	 */
	public void setOpenNextPrevOnDelete(boolean value, boolean bprev)
	{
		if (value)
		{
			RuntimeFlags = RuntimeFlags | 0x00008000;
			RuntimeFlags = RuntimeFlags & ~0x00020000;
		}
		else if (bprev)
		{
			RuntimeFlags = RuntimeFlags | 0x00020000;
			RuntimeFlags = RuntimeFlags & ~0x00008000;
		}
		else
		{
			RuntimeFlags = RuntimeFlags & ~0x00008000;
			RuntimeFlags = RuntimeFlags & ~0x00020000;
		}
	}

	/**
	 * Bit 0x80 of RuntimeFlags.
	 */
	public boolean forwardOnToolbar() 
	{
		return (( RuntimeFlags & 0x00000080) == 0x00000080);
	}

	public void setForwardOnToolbar(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000080;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000080;
	}
	
	/**
	 * A device-encryption policy forces this false whatever the stored bit 0x100 says.
	 */
	public boolean instantSearchEmail() 
	{
		return (!PolicyManager.polDeviceEncryptionRequired() && ((RuntimeFlags & 0x00000100) == 0x00000100));
	}

	public void setInstantSearchEmail(boolean value)
	{
		if (value)
			RuntimeFlags = RuntimeFlags | 0x00000100;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000100;
	}

	/**
	 * Inverted: bit 0x200 set means images are not fetched automatically.
	 */
	public void setAutoDownloadEmbeddedImages(boolean dld)
	{
		if (!dld)
			RuntimeFlags = RuntimeFlags | 0x00000200;
		else
			RuntimeFlags = RuntimeFlags &  ~0x00000200;
	}
	
	/**
	 * True while the inverted bit is clear, so a cleared RuntimeFlags means automatic download.
	 */
	public boolean autoDownloadEmbeddedImages()
	{
		return ((RuntimeFlags & 0x00000200) != 0x00000200);
	}

	/**
	 * Three exclusive bits: each case sets one and clears the other two. Any mode other than
	 * Calendar and Tasks, including Email, selects the 0x400 bit.
	 */
	public void setWidgetMode(MultiWidgetProvider.MODES mode) 
	{
		switch(mode)	
		{
		case Calendar:

			RuntimeFlags &= ~0x00000400;
			RuntimeFlags &= ~0x00002000;
			RuntimeFlags |= 0x00000800;
			break;
		case Tasks:
			RuntimeFlags &= ~0x00000400;
			RuntimeFlags &= ~0x00000800;
			RuntimeFlags |= 0x00002000;
			break;

		default:
			RuntimeFlags &= ~0x00000800;
			RuntimeFlags &= ~0x00002000;
			RuntimeFlags |= 0x00000400;
			break;
		
		}
	}

	/**
	 * Checks Calendar first and Tasks second; everything else reads as Email, so the 0x400 bit is
	 * never tested directly.
	 */
	public MultiWidgetProvider.MODES getWidgetMode()
	{
		if ((RuntimeFlags & 0x00000800) == 0x00000800)
			return MultiWidgetProvider.MODES.Calendar;
		else if ((RuntimeFlags & 0x00002000) == 0x00002000)
			return MultiWidgetProvider.MODES.Tasks;
		else
			return MultiWidgetProvider.MODES.Email;
	}

	/**
	 * Both policies must allow attachments. On refusal, when bld is given, a message is appended
	 * listing one line for each policy that blocks.
	 */
	public boolean canDownloadAttachments(StringBuilder bld)
	{
		boolean res = PolicyManager.polAllowStorageCard() && PolicyManager.polAttachmentsEnabled();
		if (!res && bld != null){

			
			String serr = (MainApp.Instance.getString(R.string.cannot_download_due_to_server_policies));

			if (!PolicyManager.polAttachmentsEnabled()) 
				serr += "\n - " + MainApp.Instance.getString(R.string.disallow_attachments);
			if (!PolicyManager.polAllowStorageCard())
				serr += "\n - " + MainApp.Instance.getString(R.string.no_storage_card_no_attachments_);

			bld.append(serr);
		}
		return res;
	}


	/**
	 * Bit 0x20000; the clearing mask 0xFFFDFFFF equals its complement.
	 */
	public void setEnablePIN(boolean value) 
	{
		if (value)
			OptionFlags |= 0x00020000;
		else
			OptionFlags = OptionFlags & 0xFFFDFFFF;
	}

	/**
	 * The stored bit can only force PIN on; when it is clear the device-password policy decides.
	 */
	public boolean enablePIN()
	{

		boolean bForcePIN = (OptionFlags& 0x00020000) == 0x00020000;
		
		return (bForcePIN)? true : PolicyManager.polDevicePasswordEnabled(); 
	}

	/**
	 * Bit 0x40000; the clearing mask 0xFFFBFFFF equals its complement.
	 */
	public void setManualSyncRoaming(boolean value) 
	{
		if (value)
			OptionFlags |= 0x00040000;
		else
			OptionFlags = OptionFlags & 0xFFFBFFFF;
	}

	/**
	 * As with enablePIN, the stored bit forces manual sync on and otherwise the roaming policy
	 * decides.
	 */
	public boolean manualSyncOnRoaming()
	{

		boolean bForcePIN = (OptionFlags& 0x00040000) == 0x00040000;
		
		return (bForcePIN)? true : PolicyManager.polRequireManualSyncWhenRoaming(); 
	}

	/**
	 * Bit 0x4000 of RuntimeFlags.
	 */
	public void setEnableResources(boolean value)
	{
		if (value)
			RuntimeFlags |= 0x00004000;
		else
			RuntimeFlags = RuntimeFlags & 0xFFFFBFFF;
	}

	public boolean getEnableResources() 
	{
		return (( RuntimeFlags & 0x00004000) == 0x00004000);
	}
	
	/**
	 * Bit 0x80000 of OptionFlags; the static NormalizePhoneNumbers copy picks it up only at the
	 * next afterLoad.
	 */
	public void setNormalizePhoneNumbers(boolean value)
	{
		if (value)
			OptionFlags |= 0x00080000;
		else
			OptionFlags = OptionFlags & 0xFFF7FFFF;
	}

	public boolean getNormalizePhoneNumbers() 
	{
		return (( OptionFlags& 0x00080000) == 0x00080000);
	}

	/**
	 * Returns false at once when there are no effective suppressions, and otherwise leaves the
	 * decision to PolicyManager.isSuppressed.
	 */
	public boolean isFeatureSuppressed(int polPolicyType) 
	{
		String supps = PolicyManager.getEffectiveSuppressions(this);
		if (StoopidHelpers.isNullOrEmpty(supps))
			return false;

		return PolicyManager.isSuppressed(this, polPolicyType);
	}

	/**
	 * Maps the stored code to days: 5 gives 30, 6 gives 90, 7 gives 180, -1 gives 10000, anything
	 * else 14. setCalendarAgeDays uses the same codes but maps -1 to 180.
	 */
	public int getCalendarHistoryInDays()
	{
        int numDays ;

        switch(MaxDaysCalendar){
        case 5:
            numDays = 30; break;
        case 6:
            numDays = 90; break;
        case 7:
            numDays = 180;break;
        case -1:
            numDays = 10000; break;   //~27 years 
        default:
            numDays = 14; break;
        }
        return numDays;
    }

	/**
	 * Bit 0x100000 of OptionFlags.
	 */
	public boolean getEnablePollAtNonPeak() 
	{
		return (( OptionFlags& 0x00100000) == 0x00100000);
	}

	public void setEnablePollAtNonPeak(boolean value) 
	{
		if (value)
			OptionFlags |= 0x00100000;
		else
			OptionFlags = OptionFlags & 0xFFEFFFFF;
	}

	/**
	 * Bit 0x200000 of OptionFlags.
	 */
	public boolean getEnableRemindersAtNonPeak() 
	{
		return (( OptionFlags& 0x00200000) == 0x00200000);
	}

	public void setEnableRemindersAtNonPeak(boolean value) 
	{
		if (value)
			OptionFlags |= 0x00200000;
		else
			OptionFlags = OptionFlags & 0xFFDFFFFF;
	}

	/**
	 * Bit 0x80000000 is the sign bit of OptionFlags; the clearing mask 0x7FFFFFFF removes only
	 * that bit.
	 */
	public boolean getEnableEmailAlertsAtNonPeak() 
	{
		return (( OptionFlags& 0x80000000) == 0x80000000);
	}

	public void setEnableEmailAlertsAtNonPeak(boolean value) 
	{
		if (value)
			OptionFlags |= 0x80000000;
		else
			OptionFlags = OptionFlags & 0x7FFFFFFF;
	}

	/**
	 * Bit 0x40000 of RuntimeFlags; clearing mask 0xFFFBFFFF.
	 */
	public boolean previewImageAttachments() {
		return (( RuntimeFlags& 0x00040000) == 0x00040000);
	}

	public void setPreviewImageAttachments(boolean value) {
		if (value)
			RuntimeFlags |= 0x00040000;
		else
			RuntimeFlags = RuntimeFlags & 0xFFFBFFFF;
	}

	/**
	 * Bit 0x80000 of RuntimeFlags.
	 */
	public boolean recursiveSearch() 
	{
		return (( RuntimeFlags& 0x00080000) == 0x00080000);
	}

	public void setRecursiveSearch(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x00080000;
		else
			RuntimeFlags = RuntimeFlags & 0xFFF7FFFF;
	}
			
	/**
	 * Bit 0x10000000 of RuntimeFlags; clearing mask 0xEFFFFFFF.
	 */
	public boolean confirmSendButton() 
	{
		return (( RuntimeFlags& 0x10000000) == 0x10000000);
	}

	public void setConfirmSendButton(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x10000000;
		else
			RuntimeFlags = RuntimeFlags & 0xEFFFFFFF;
	}

	/**
	 * From here several options live in RuntimeFlags2; this is its bit 0x4.
	 */
	public boolean confirmMoveMessage() 
	{
		return (( RuntimeFlags2& 0x00000004) == 0x00000004);
	}

	public void setConfirmMoveMessage(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000004;
		else
			RuntimeFlags2 = RuntimeFlags2 & 0xFFFFFFFB;
	}
	/**
	 * Bit 0x80 of RuntimeFlags2.
	 */
	public boolean confirmJunkMessage() 
	{
		return (( RuntimeFlags2& 0x00000080) == 0x00000080);
	}

	public void setConfirmJunkMessage(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000080;
		else
			RuntimeFlags2 = RuntimeFlags2 & 0xFFFFFF7F;
	}

	/**
	 * Bit 0x8 of RuntimeFlags2.
	 */
	public boolean openAsConversation() 
	{
		return (( RuntimeFlags2& 0x00000008) == 0x00000008);
	}

	public void setOpenAsConversation(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000008;
		else
			RuntimeFlags2 = RuntimeFlags2 & 0xFFFFFFF7;
	}

	/**
	 * Bit 0x10 of RuntimeFlags2, set by the CompactPINScreen preference.
	 */
	public boolean showCompactPIN() 
	{
		return (( RuntimeFlags2& 0x00000010) == 0x00000010);
	}

	public void setShowCompactPIN(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000010;
		else
			RuntimeFlags2 = RuntimeFlags2 & 0xFFFFFFEF;
	}

	// The tablet shell is left for the phone screens (OPTION_DISABLE_TABLET)
	public boolean getDisableTabletMode()
	{
		return (OptionFlags & 0x04000000) != 0;
	}

	public void setDisableTabletMode(boolean value)
	{
		// Bit 0x04000000 of OptionFlags, set or cleared in one conditional expression.
		OptionFlags = value ? OptionFlags | 0x04000000 : OptionFlags & ~0x04000000;
	}

	/**
	 * Bit 0x20 of RuntimeFlags2.
	 */
	public boolean showPlainTextEmailsInWeb() 
	{
		return (( RuntimeFlags2& 0x00000020) == 0x00000020);
	}

	public void setShowPlainTextEmailsInWeb(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000020;
		else
			RuntimeFlags2 = RuntimeFlags2 & 0xFFFFFFDF;
	}

	/**
	 * Bit 0x40 of RuntimeFlags2.
	 */
	public boolean suppressMDMWipe() 
	{
		return (( RuntimeFlags2& 0x00000040) == 0x00000040);
	}

	public void setSuppressMDMWipe(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000040;
		else
			RuntimeFlags2 = RuntimeFlags2 & 0xFFFFFFBF;
	}

	/**
	 * True when no search-scope bit is set at all, so an empty selection searches everything;
	 * otherwise bit 0x100000 decides.
	 */
	public boolean getSearchEmail()
	{
		return (isEmptySearch() || (( RuntimeFlags& 0x00100000) == 0x00100000));
	}

	public void setSearchEmail(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x00100000;
		else
			RuntimeFlags = RuntimeFlags & 0xFFEFFFFF;
	}
	
	/**
	 * Same fallback as getSearchEmail, with bit 0x400000.
	 */
	public boolean getSearchContacts()
	{
		return (isEmptySearch() || (( RuntimeFlags& 0x00400000) == 0x00400000));
	}

	public void setSearchContacts(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x00400000;
		else
			RuntimeFlags = RuntimeFlags & 0xFFBFFFFF;
	}

	/**
	 * Same fallback, with bit 0x200000.
	 */
	public boolean getSearchCalendar()
	{
		return (isEmptySearch() || (( RuntimeFlags& 0x00200000) == 0x00200000));
	}

	public void setSearchCalendar(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x00200000;
		else
			RuntimeFlags = RuntimeFlags & 0xFFDFFFFF;
	}

	/**
	 * Same fallback, with bit 0x800000.
	 */
	public boolean getSearchTasks()
	{
		return (isEmptySearch() || (( RuntimeFlags& 0x00800000) == 0x00800000));
	}

	/**
	 * The mask 0x08F00000 is the union of the email, calendar, contacts, tasks and notes scope
	 * bits (0x100000, 0x200000, 0x400000, 0x800000 and 0x08000000).
	 */
	public boolean isEmptySearch()
	{
		return ((( RuntimeFlags& 0x08f00000) == 0x0000000));
	}

	public void setSearchTasks(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x00800000;
		else
			RuntimeFlags = RuntimeFlags & 0xFF7FFFFF;
	}

	/**
	 * Bit 0x400000 of OptionFlags, unrelated to the RuntimeFlags bit of the same value used for
	 * contact search scope.
	 */
	public boolean searchPhoneContacts() 
	{
		return (( OptionFlags& 0x00400000) == 0x00400000);
	}

	public void setSearchPhoneContacts(boolean value) 
	{
		if (value)
			OptionFlags |= 0x00400000;
		else
			OptionFlags = OptionFlags & 0xFFBFFFFF;
	}


	/**
	 * Bit 0x02000000 of RuntimeFlags, set by setPasswordBad.
	 */
	public boolean needsNewPassword()
	{
		return (( RuntimeFlags & 0x02000000 )==0x02000000);
	}

	public void setPasswordBad(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x02000000;
		else
			RuntimeFlags = RuntimeFlags & 0xFDFFFFFF;
	}

	/**
	 * Every branch assigns, so the result depends only on MaxDaysCalendar; -1 maps to 180 here,
	 * not to the 10000 of getCalendarHistoryInDays.
	 */
	private void setCalendarAgeDays() 
	{
        AccountParameters.MaxAgeCalendarDays = 30;

        switch(MaxDaysCalendar){
        case 5:
            AccountParameters.MaxAgeCalendarDays = 30; break;
        case 6:
            AccountParameters.MaxAgeCalendarDays = 90; break;
        case 7:
            AccountParameters.MaxAgeCalendarDays = 180;break;
        case -1:
            AccountParameters.MaxAgeCalendarDays = 180; break;
        default:
            AccountParameters.MaxAgeCalendarDays = 14; break;
        }
	}

	/**
	 * Static value from the last afterLoad, or 30 before any load.
	 */
	public static int getMaxCalendarAgeDays()
	{
		return MaxAgeCalendarDays;
	}

	/**
	 * Exact match on the type label that init sets; a null ServerType throws NullPointerException.
	 */
	public boolean isEAS() 
	{
		return ServerType.equals("ActiveSync 2.5");
	}

	public void setHighlightUnread(boolean value)
	{
		// setting bits 0x4000000
		if (value)
			RuntimeFlags |= 0x4000000;
		else
			RuntimeFlags = RuntimeFlags & (~0x4000000);
	}

	/**
	 * Reads the 0x4000000 bit that setHighlightUnread writes.
	 */
	public boolean getHighlightUnread() 
	{
		return (( RuntimeFlags & 0x4000000) == 0x4000000);
	}

	/**
	 * Bit 0x00800000 of OptionFlags.
	 */
	public boolean getWipeSDCard() 
	{
		return ((OptionFlags & 0x00800000) == 0x00800000);
	}

	public void setWipeSDCard(boolean value) 
	{
		if (value)
			OptionFlags |= 0x00800000;
		else
			OptionFlags = OptionFlags & (~0x00800000);
	}

	/**
	 * Bit 0x08000000 of RuntimeFlags; unlike the other scopes, it does not fall back to
	 * isEmptySearch.
	 */
	public boolean getSearchNotes() 
	{
		return ((RuntimeFlags & 0x08000000) == 0x08000000);
	}

	public void setSearchNotes(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x08000000;
		else
			RuntimeFlags = RuntimeFlags & (~0x08000000);
	}

	/**
	 * Suffix tests on the lower-cased ServerName; null gives false.
	 */
	public boolean isLiveServer() 
	{
		return (ServerName != null && (ServerName.toLowerCase().endsWith("live.com") || ServerName.toLowerCase().endsWith("hotmail.com")));
	}
	
	/**
	 * Only the stored values are lower-cased, so the domain argument must already be lower case to
	 * match.
	 */
	public boolean checkForDomain(String domain)
	{
		return ((ServerName != null && ServerName.toLowerCase().endsWith(domain)) ||
				(EmailAddress != null && EmailAddress.toLowerCase().endsWith(domain)));
	}

	/**
	 * Bit 0x20000000 of RuntimeFlags.
	 */
	public boolean alwaysExpandFolders() 
	{
		return ((RuntimeFlags & 0x20000000) == 0x20000000);
	}

	public void setAlwaysExpandFolders(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x20000000;
		else
			RuntimeFlags = RuntimeFlags & (~0x20000000);
	}

	/**
	 * Bit 0x40000000 of RuntimeFlags.
	 */
	public boolean showRecentFolders() 
	{
		return ((RuntimeFlags & 0x40000000) == 0x40000000);
	}

	public void setShowRecentFolders(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x40000000;
		else
			RuntimeFlags = RuntimeFlags & (~0x40000000);
	}


	/**
	 * Bit 0x1000 of RuntimeFlags.
	 */
	public boolean showAllDaysInWidget() 
	{
		return ((RuntimeFlags & 0x00001000) == 0x00001000);
	}

	public void setShowAllDaysInWidget(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x00001000;
		else
			RuntimeFlags = RuntimeFlags & (~0x00001000);
	}

	/**
	 * Bit 0x01000000 of OptionFlags.
	 */
	public void setFilterTasks(boolean value) 
	{
		if (value)
			OptionFlags |= 0x01000000;
		else
			OptionFlags = OptionFlags & (~0x01000000);
	}

	public boolean getFilterTasks() 
	{
		return ((OptionFlags & 0x01000000) == 0x01000000);
	}

	/**
	 * Bit 0x08000000 of OptionFlags.
	 */
	public void setHonorBGData(boolean value) 
	{
		if (value)
			OptionFlags |= 0x08000000;
		else
			OptionFlags = OptionFlags & (~0x08000000);
	}

	public boolean getHonorBGData() 
	{
		return ((OptionFlags & 0x08000000) == 0x08000000);
	}

	/**
	 * Text before the first ':' of ServerName, e.g. 'host:8443' gives 'host'; a null ServerName
	 * gives null through the caught exception.
	 */
	public String getHostNameOnly() 
	{
		String hname = null;
		try{
			String[] sfull = ServerName.split(":");
			hname = sfull[0];
		}
		catch(Exception e)
		{
			
		}
		return hname;
	}

	/**
	 * Parses the text after the first ':', e.g. 'host:8443' gives 8443; with no port part or a
	 * non-numeric one the preset default is returned.
	 */
	public int getPortOnly() {
		int ndx = 34467;
		try{
			String sfull = ServerName.split(":")[1];
			ndx = Integer.parseInt(sfull);
		}
		catch(Exception e)
		{
			
		}
		return ndx;
	}

	/**
	 * Compares the byte limit of the current EmailDownloadSize code with the limit
	 * getTruncationFor12x allows; when ours is larger, the code is lowered to the band that fits
	 * and true is returned. E.g. code 7 (102400 bytes) against an allowed 10240 becomes code 4.
	 */
	public boolean updateEmailDownloadSize() 
	{
		boolean bres = false;
		
		int sz121AndPolicy = ActiveSyncServiceProvider121.getTruncationFor12x(this.EmailDownloadSize, isHTMLEmailEnabled());
		int szSpecified = getTruncationInBytes();
		if (szSpecified > sz121AndPolicy)
		{
			bres = true;
			EmailDownloadSize = getValidSize(sz121AndPolicy);
		}
		
		return bres;
	}

	/**
	 * Rounds a byte limit up to the code of the first band that holds it: 6000 gives 3, 0 gives 10
	 * and anything above 102400 gives 8.
	 */
	private int getValidSize(int sz121AndPolicy) 
	{
		if (sz121AndPolicy == 0)
			return 10;
		if (sz121AndPolicy <= 4096)
			return 1;
		if (sz121AndPolicy <= 5120)
			return 2;
		if (sz121AndPolicy <= 7168)
			return 3;
		if (sz121AndPolicy <= 10240)
			return 4;
		if (sz121AndPolicy <= 20480)
			return 5;
		if (sz121AndPolicy <= 51200)
			return 6;
		if (sz121AndPolicy <= 102400)
			return 7;
		
		return 8;
	}

	/**
	 * Code-to-bytes table: codes 0 and 5 both mean 20480, code 10 means 0, and any unlisted code
	 * such as 8 means 2 MiB (2,097,152 bytes).
	 */
	private int getTruncationInBytes()
	{
		switch(EmailDownloadSize)
		{
			case 0:
				return 20480;
			case 1:
				return 4096;
			case 2:
				return 5120;
			case 3:
				return 7168;
			case 4:
				return 10240;
			case 5:
				return 20480;
			case 6:
				return 51200;
			case 7:
				return 102400;
			case 10:
				return 0;
		}
		
		return 2048 * 1024;
	}

	/**
	 * Returns the same byte values as getTruncationInBytes for each code.
	 */
	private int getTruncationCode(int nMax)
	{
		switch(EmailDownloadSize)
		{
			case 0:
				return 20480;
			case 1:
				return 4096;
			case 2:
				return 5120;
			case 3:
				return 7168;
			case 4:
				return 10240;
			case 5:
				return 20480;
			case 6:
				return 51200;
			case 7:
				return 102400;
			case 10:
				return 0;
		}
		
		return 2048 * 1024;
	}

	/**
	 * Bit 0x80000000 is the sign bit of RuntimeFlags.
	 */
	public boolean showOverDueTasksOnAgenda() 
	{
		return ((RuntimeFlags & 0x80000000) == 0x80000000);
	}

	public void setShowOverDueTasksOnAgenda(boolean value) 
	{
		if (value)
			RuntimeFlags |= 0x80000000;
		else
			RuntimeFlags = RuntimeFlags & (~0x80000000);
	}

	/**
	 * Bit 0x1 of RuntimeFlags2.
	 */
	public boolean showTasksOnAgenda() 
	{
		return ((RuntimeFlags2 & 0x00000001) == 0x00000001);
	}

	public void setShowTasksOnAgenda(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000001;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00000001);
	}

	/**
	 * Bit 0x10000000 of OptionFlags.
	 */
	public boolean getEnableSMSSync()
	{
		return (( OptionFlags& 0x10000000) == 0x10000000);
	}

	public void setEnableSMSSync(boolean value) 
	{
		if (value)
			OptionFlags |= 0x10000000;
		else
			OptionFlags = OptionFlags & (~0x10000000);
	}

	/**
	 * Splits LastWaterMark on '|' into exactly five slots; empty pieces become null and pieces
	 * past the fifth are dropped, so 'a||c' gives [a, null, c, null, null].
	 */
	public String[] getWaterMarkArray() 
	{
		String[] res = new String[]{null, null, null, null, null};
		
		if (LastWaterMark == null || LastWaterMark.length()==0)
			return res;
		
		String[] swm = LastWaterMark.split("\\|");
		
		if (swm == null)
			return res;
		
		for (int i=0; i < swm.length && i < res.length; i++)
		{
			res[i] = (StoopidHelpers.isNullOrEmpty(swm[i]))? null : swm[i];
		}
		
		return res;
	}

	/**
	 * Joins the entries with '|', writing null entries as empty text, e.g. ['a', null, 'c'] gives
	 * 'a||c'; a null array clears LastWaterMark.
	 */
	public void setWaterMarkArray(String[] wms) {
		
		if (wms == null)
		{
			LastWaterMark = null;
			return;
		}
		
		String s = "";
		for (int i=0; i < wms.length; i++)
		{
			if (s.length() > 0)
				s += "|";
			s += (wms[i] == null)? "" : wms[i];
		}
		
		LastWaterMark = s;
	}

	/**
	 * Bit 0x2 of RuntimeFlags2.
	 */
	public boolean isShowEmailSummary() 
	{
		return ((RuntimeFlags2 & 0x00000002) == 0x00000002);
	}

	public void showEmailSummary(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000002;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00000002);
	}

	/**
	 * Applies one named preference, matching key case-insensitively and ignoring unknown keys.
	 * Booleans go through StoopidHelpers.getBool and integers through getIntOrDefault with the
	 * current value as the default. Some keys write to rts rather than this object, so rts must be
	 * non-null for them; nothing is saved here.
	 */
	public void applyPreference(String key, String val, RuntimeSettings rts)
	{
		if (key.equalsIgnoreCase("Suppressions"))
			this.Suppressions = val;
		else if (key.equalsIgnoreCase("MessageSignature"))
			this.MessageSignature = val;
		
		else if (key.equalsIgnoreCase("MessageSignaturePlainText"))
			this.MessageSignaturePlainText = val;

		else if (key.equalsIgnoreCase("SuppressMDMWipe"))
			setSuppressMDMWipe(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("PushEnabled"))
			enablePush(StoopidHelpers.getBool(val));

		else if (key.equalsIgnoreCase("LicenseKey"))
		{
			// The license is replaced only when the current one fails validation, and registration
			// runs only if the new key validates.
			if (!LicenseHelpers.ValidateLicenseKey(this.LicenseKey))
			{
				this.LicenseKey = this.decryptLicenseKey(val);
				if (LicenseHelpers.ValidateLicenseKey(this.LicenseKey))
					RegistrationHelper.checkAndRegisterBG("TDPREFS", false, this.LicenseKey);
			}
		}
		else if (key.equalsIgnoreCase("PollingFrequency"))
		{
			// A zero or negative interval also switches polling off; a positive one switches it
			// on.
			this.PollInterval = StoopidHelpers.getIntOrDefault(val, this.PollInterval);
			this.IsPollingEnabled = (this.PollInterval <= 0)? false : true;
		}

		else if (key.equalsIgnoreCase("PollAtOffPeak"))
			this.setEnablePollAtNonPeak(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("OffPeakPollInterval"))
			this.NonPeakPollInterval = StoopidHelpers.getIntOrDefault(val, this.NonPeakPollInterval);

		else if (key.equalsIgnoreCase("EmailSyncHistory"))
			this.MaxDays = StoopidHelpers.getIntOrDefault(val, this.MaxDays);
		else if (key.equalsIgnoreCase("CalendarSyncHistory"))
			this.MaxDaysCalendar = StoopidHelpers.getIntOrDefault(val, this.MaxDaysCalendar);

		else if (key.equalsIgnoreCase("DeviceTypeString"))
		{
			// A non-empty device type also becomes the shared current type, as in afterLoad.
			this.EASDeviceType = val;
			if (!StoopidHelpers.isNullOrEmpty(this.EASDeviceType))
				AccountParameters.CurrentEASDeviceType = EASDeviceType;
		}
		
		else if (key.equalsIgnoreCase("EmailBodyStyle"))
			this.BodyStyle = val;
		else if (key.equalsIgnoreCase("KillCode"))
			this.KillCode = val;
		else if (key.equalsIgnoreCase("WipeConfirmationSMS"))
			this.WipeConfirmationSMS = val;
		
		else if (key.equalsIgnoreCase("FetchMIMEForSecureMessages"))
			rts.setFetchFullMIMEForSigned(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("AlwaysSignOutbound"))
			rts.setAlwaysSign(StoopidHelpers.getBool(val));
		
		else if (key.equalsIgnoreCase("NotifySuccessfulPolling"))
			this.setNotifyOnPollSuccess(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NotifyFailedPolling"))
			this.setNotifyOnPollFailure(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NotifyPasswordFailure"))
			this.setNotifyOnPasswordFailure(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NotifyNewEmail"))
			this.setNotifyOnNewEmail(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NotifyAppointments"))
			this.setApptReminders(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("ShowEmailsOnStartup"))
			this.setStartOnEmail(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EnableHTMLEmail"))
			this.setHTMLEmail(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NoDeleteOnServer"))
			this.setSuppressServerDelete(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NoMarkReadOnServer"))
			this.setSuppressServerMark(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("UpdateContactChangesToPhone"))
			this.setConstantContactSync(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("DeferServerUpdates"))
			this.setDeferUpdates(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("DisableSmartReplies"))
			this.setDisableSmarts(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("AlwaysBCCSelf"))
			this.setBCCSelf(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("ManualSyncWhenRoaming"))
			this.setManualSyncRoaming(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("NormalizePhoneNumbers"))
			this.setNormalizePhoneNumbers(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("ExcludeAttachmentsFromGallery"))
			excludeGallery (StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("AppointmentRemindersAtNonPeakTime"))
			setEnableRemindersAtNonPeak(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailAlertsAtNonPeakTime"))
			setEnableEmailAlertsAtNonPeak(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("IncludePhoneContactsInPickList"))
			setSearchPhoneContacts(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("CleanSDCardOnRemoteWipe"))
			setWipeSDCard(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("FilteredTasksOnHomeScreenAndWidgets"))
			setFilterTasks(StoopidHelpers.getBool(val));
		
		else if (key.equalsIgnoreCase("DisableTabletMode"))
			 ;
		else if (key.equalsIgnoreCase("HonorBackgroundDataSetting"))
			setHonorBGData(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("CompactPINScreen"))
			setShowCompactPIN(StoopidHelpers.getBool(val));

		else if (key.equalsIgnoreCase("ThemeName"))
			this.BackgroundName = val;
		
		else if (key.equalsIgnoreCase("EmailTextViewSize"))
			this.TextSize = val.toUpperCase();
		else if (key.equalsIgnoreCase("EmailDownloadSize"))
			this.EmailDownloadSize = StoopidHelpers.getIntOrDefault(val, this.EmailDownloadSize);
		else if (key.equalsIgnoreCase("CopyToPhoneNameFormat"))
			this.PhoneCopyFormat = StoopidHelpers.getIntOrDefault(val, this.PhoneCopyFormat);
		else if (key.equalsIgnoreCase("ReminderRepeat"))
			this.AutoSnoozeMins = StoopidHelpers.getIntOrDefault(val, this.AutoSnoozeMins);
		
		else if (key.equalsIgnoreCase("EmailMultiSelectors"))
			this.enableSelector(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailShowSummary"))
			this.showEmailSummary(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailHighlightSender"))
			this.highlightSender(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailSearchAsYouType"))
			this.setInstantSearchEmail(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailFetchEmbeddedImages"))
			this.setAutoDownloadEmbeddedImages(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailMoveToAny"))
			this.enableMoveToAnyFolder(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailHighlightUnread"))
			this.setHighlightUnread(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailPreviewAttachments"))
			this.setPreviewImageAttachments(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailAlwaysExpandFolders"))
			this.setAlwaysExpandFolders(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailConfirmDeletes"))
			this.setDeleteConfirmation(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("ForceWebViewForTextEmails"))
			this.setShowPlainTextEmailsInWeb(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("DisableAutoMarkRead"))
			setDisableAutoMarkRead(StoopidHelpers.getBool(val));
		
		else if (key.equalsIgnoreCase("EmailToolbarMode"))
		{
			// Toolbar modes: 1, also the default, hides the command bar; 2 shows it with the
			// toggle; any other value shows it without the toggle.
			int cmdBarOption = StoopidHelpers.getIntOrDefault(val, 1);
			this.setToggleToolbar(cmdBarOption == 2);
			this.setShowCommandBar((cmdBarOption==1)? false: true);
		}
		else if(key.equalsIgnoreCase("EmailAfterDeleteGoto"))
		{
			// 1 opens the next email, 2 the previous one, and any other value neither.
			int opt = StoopidHelpers.getIntOrDefault(val, 0);
			this.setOpenNextPrevOnDelete(opt==1, opt==2);
		}
		
		else if (key.equalsIgnoreCase("EmailConfirmMove"))
			this.setConfirmMoveMessage(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("EmailConfirmJunk"))
			this.setConfirmJunkMessage(StoopidHelpers.getBool(val));
		
		else if (key.equalsIgnoreCase("CalendarAllDayEventsAt12"))
			rts.AllDaysOnTop = StoopidHelpers.getBool(val);
		else if (key.equalsIgnoreCase("CalendarAllDayInWidget"))
			this.setShowAllDaysInWidget(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("CalendarShowRichCalendar"))
			this.setRichCalendar(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("CalendarShowUpcomingOnly"))
			rts.LockAgendaView = StoopidHelpers.getBool(val);
		else if (key.equalsIgnoreCase("CalendarCustomWeekView"))
			rts.CustomWeekDays = StoopidHelpers.getBool(val);
		else if (key.equalsIgnoreCase("CalendarEnableResources"))
			this.setEnableResources(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("CalendarTasksInAgenda"))
			this.setShowTasksOnAgenda(StoopidHelpers.getBool(val));
		else if (key.equalsIgnoreCase("CalendarOverdueTasksInAgenda"))
			this.setShowOverDueTasksOnAgenda(StoopidHelpers.getBool(val));
		
		else if (key.equalsIgnoreCase("CalendarDefaultReminder"))
			rts.CalendarDefReminder  = StoopidHelpers.getIntOrDefault(val, rts.CalendarDefReminder );
		else if (key.equalsIgnoreCase("CalendarDefaultPrivacy"))
			rts.CalendarDefPrivacy   = StoopidHelpers.getIntOrDefault(val, rts.CalendarDefPrivacy);
		else if (key.equalsIgnoreCase("CalendarDefaultStatus"))
			rts.CalendarDefStatus = StoopidHelpers.getIntOrDefault(val, rts.CalendarDefStatus );
		else if (key.equalsIgnoreCase("CalendarZoom"))
			rts.CalendarZoomPercent = StoopidHelpers.getIntOrDefault(val, rts.CalendarZoomPercent);
		else if (key.equalsIgnoreCase("CalendarWorkStart"))
		{
			try
			{
				// getHrMins splits 'HH:MM'; missing parts stay 0, so '9' gives 9:00 on today's
				// date with the current seconds.
				IntWrapper hr = new IntWrapper(0); 
				IntWrapper min = new IntWrapper(0);
				getHrMins(val, hr, min);
				Date StartTime = new Date();
				StartTime.setHours(hr.Value);
				StartTime.setMinutes(min.Value);
				rts.WorkStartTime = StartTime;
			}
			catch(Exception e)
			{}
		}
		else if (key.equalsIgnoreCase("CalendarWorkEnd"))
		{
			try
			{
				// Same parsing as the work start time; a failure leaves WorkEndTime unchanged.
				IntWrapper hr = new IntWrapper(0); 
				IntWrapper min = new IntWrapper(0);
				getHrMins(val, hr, min);
				Date EndTime = new Date();
				EndTime.setHours(hr.Value);
				EndTime.setMinutes(min.Value);
				rts.WorkEndTime  = EndTime;
			}
			catch(Exception e)
			{}
		}
		else if (key.equalsIgnoreCase("CalendarFirstWeekday"))
			rts.FirstDay = StoopidHelpers.getIntOrDefault(val, rts.FirstDay);
		else if (key.equalsIgnoreCase("CalendarLastWeekday"))
			rts.LastDay = StoopidHelpers.getIntOrDefault(val, rts.LastDay);
	}

	/**
	 * Creates the .nomedia marker in the attachments folder, with its parent folders, when
	 * excluding, and deletes it when not; an already matching state is left alone and errors are
	 * ignored.
	 */
	public static void excludeGallery(boolean bexclude) 
	{
        File flNoMedia = new File(DBProfile.getAttachmentsPath() + "/.nomedia");
            try
            {
                if (flNoMedia.exists())
                {
                    if (!bexclude)
                    	flNoMedia.delete();
                }
                else
                {
                    if (bexclude)
                    {
                    	flNoMedia.getParentFile().mkdirs();
                        FileWriter fw = new FileWriter(flNoMedia);
                        fw.append("No media");
                        fw.close();
                    }
                }
            }
            catch (Exception e)
            { }
	}

	/**
	 * The file's presence is the only record of this setting; savetoXML writes it as
	 * ExcludeAttachmentsFromGallery.
	 */
	private boolean isExcludeGallery() 
	{
		File flNoMedia = new File(DBProfile.getAttachmentsPath() + "/.nomedia");
		boolean bres = false;
        
		try
        {
            bres =  (flNoMedia.exists());
        }
        catch(Exception e)
        {
        	bres = false;
        }
        
        return bres;
	}

	/**
	 * A failed minute parse keeps the hour already set, so '7:xx' gives 7 and 0.
	 */
	private void getHrMins(String val, IntWrapper hr, IntWrapper min) {

		try
		{
			String[] splat = val.split(":");
			if (splat.length > 0)
				hr.Value = Integer.parseInt(splat[0]);
			if (splat.length > 1)
				min.Value = Integer.parseInt(splat[1]);
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * False when there is no update location or no positive latest number; otherwise true only
	 * when MainApp.getVersionCode() is below LatestVersionNum.
	 */
	public boolean isUpdateReady() 
	{
		if (StoopidHelpers.isNullOrEmpty(this.UpdateLocation) || this.LatestVersionNum <=0)
			return false;
		
		return (MainApp.getVersionCode() < this.LatestVersionNum);
	}

	/**
	 * Bit 0x20000000 of OptionFlags; afterLoad passes it to BaseServiceProvider.
	 */
	public boolean getBatterySaverMode()
	{
		return (( OptionFlags& 0x20000000) == 0x20000000);
	}

	public void setBatterySaverMode(boolean value) 
	{
		if (value)
			OptionFlags |= 0x20000000;
		else
			OptionFlags = OptionFlags & 0xDFFFFFFF;
	}

	/**
	 * Returns null when SYMUtils reports the signature switched off. HTML bodies get
	 * MessageSignature; any other type gets the plain-text signature, falling back to
	 * MessageSignature with markup stripped, and an empty result becomes null.
	 */
	public String getSignature(String bodyType)	
	{
		if (!SYMUtils.getSignatureSetState(MainApp.Instance))
			return null;
		String signature;
		if (bodyType != null && bodyType.equalsIgnoreCase("HTML"))
			signature = this.MessageSignature;
		else
		{
			signature = this.MessageSignaturePlainText;
			if (StoopidHelpers.isNullOrEmpty(signature))
				signature = MailMessage.StripXML(MessageSignature);
		}
		if (signature != null && signature.length() == 0)
			signature = null;
				
		return signature;
		
	}


	/**
	 * Bit 0x40000000 set means tilt scrolling is off.
	 */
	public void setDisableTiltToScroll(boolean value)
	{
		if (value)
			OptionFlags = OptionFlags | 0x40000000;
		else
			OptionFlags = OptionFlags & (~0x40000000);
	}

	/**
	 * True while the disabling bit is clear.
	 */
	public boolean tiltToScroll() 
	{
		return ((OptionFlags & 0x40000000) != 0x40000000);
	}

	/**
	 * Bit 0x10000 of OptionFlags.
	 */
	public void setTrustAnyCert(boolean value)
	{
		if (value)
			OptionFlags |= 0x00010000;
		else
			OptionFlags = OptionFlags & (~0x00010000);
	}

	public boolean trustAnyCert() 
	{
		return ((OptionFlags & 0x00010000) == 0x00010000);
	}

	/**
	 * Bit 0x100 of OptionFlags; afterLoad and beforeSave pass it to ActiveSyncRequestBase.
	 */
	public void setEnableIRM(boolean value)
	{
		if (value)
			OptionFlags |= 0x00000100;
		else
			OptionFlags = OptionFlags & (~0x00000100);
	}

	public boolean getEnableIRM() 
	{
		return ((OptionFlags & 0x00000100) == 0x00000100);
	}

	/**
	 * Constant true; no flag bit backs this option.
	 */
	public boolean getEasyScreenSwitching() 
	{
		return true;
	}

	/**
	 * Case-insensitive name-to-index lookup, the inverse of getBackgroundValue; unknown names give
	 * 0, and a null name also gives 0 through the caught exception.
	 */
	public int getBackgroundOffset() {
		try{
			if(BackgroundName.equalsIgnoreCase("Dark"))
				return 1;
			if(BackgroundName.equalsIgnoreCase("Black"))
				return 2;
			if(BackgroundName.equalsIgnoreCase("Blue"))
				return 3;
			if(BackgroundName.equalsIgnoreCase("Wood"))
				return 4;
			if(BackgroundName.equalsIgnoreCase("Colorifik"))
				return 5;
			if(BackgroundName.equalsIgnoreCase("Tame"))
				return 6;

		}
		catch(Exception e){
			
		}
		return 0;
	}
	
	/**
	 * Index-to-name mapping; 0 and any value outside 1 to 6 give 'Default', which
	 * getBackgroundOffset maps back to 0.
	 */
	public static String getBackgroundValue(int val){
		
		String s = "Default";
		switch(val){
		case 1:
			s = "Dark";
			break;
		case 2:
			s = "Black";
			break;
		case 3:
			s = "Blue";
			break;
		case 4:
			s = "Wood";
			break;
		case 5:
			s = "Colorifik";
			break;
		case 6:
			s = "Tame";
			break;

		}
		
		return s;
	}
	
	/**
	 * Null for an empty ReplyTo; otherwise comma-separated entries are trimmed and kept only if
	 * they contain '@', so 'x, y' yields an empty list.
	 */
	public ArrayList<String> getReplyTos()
	{
		if(StoopidHelpers.isNullOrEmpty(this.ReplyTo))
			return null;
		
		
		String[] reps = ReplyTo.split(",");
		ArrayList<String>Replist = new ArrayList<String>();
		
		if(reps!=null)
		{
			for(String rep : reps)
			{
				if(rep == null)
					continue;
				
				rep = rep.trim();
				if(rep.length()>0 && rep.contains("@"))
					Replist.add(rep);
			}
		}
		return Replist;
	}

	/**
	 * Bit 0x100 of RuntimeFlags2.
	 */
	public boolean disableAutoMarkRead()
	{
		return ((RuntimeFlags2 & 0x00000100) == 0x00000100);

	}

	public void setDisableAutoMarkRead(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00000100;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00000100);
	}

	/**
	 * Bit 0x400 of RuntimeFlags2.
	 */
	public boolean checkBoxOnRight() {
		return ((RuntimeFlags2 & 0x00000400) == 0x00000400);
	}

	public void setCheckBoxOnRight(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00000400;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00000400);
	}

	/**
	 * Bit 0x1000 of RuntimeFlags2.
	 */
	public boolean SlideOutFolders() {
		return ((RuntimeFlags2 & 0x00001000) == 0x00001000); 
	}

	public void setSlideOutFolders(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00001000;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00001000);
	}

	/**
	 * Bit 0x2000 of RuntimeFlags2.
	 */
	public boolean DeliveryReceiptsAlways() {
		
		return ((RuntimeFlags2 & 0x00002000) == 0x00002000); 
	}

	public void setDeliveryReceiptsAlways(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00002000;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00002000);
	}

	/**
	 * Bit 0x4000 of RuntimeFlags2.
	 */
	public boolean ReadReceiptsAlways() 
	{
		return ((RuntimeFlags2 & 0x00004000) == 0x00004000); 
	}

	public void setReadReceiptsAlways(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00004000;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00004000);
	}

	/**
	 * Bit 0x200 of RuntimeFlags2.
	 */
	public boolean SwipeForFolders() {
		
		return ((RuntimeFlags2 & 0x00000200) == 0x00000200); 
	}

	public void setSwipeForFolders(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000200;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00000200);
	}

	/**
	 * Bit 0x800 of RuntimeFlags2.
	 */
	public boolean SwipeToDelete() {
		
		return ((RuntimeFlags2 & 0x00000800) == 0x00000800); 

	}

	public void setSwipeToDelete(boolean value) 
	{
		if (value)
			RuntimeFlags2 |= 0x00000800;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00000800);
	}

	/**
	 * Bit 0x8000 of RuntimeFlags2, set by the CalendarShowRichCalendar preference.
	 */
	public boolean getRichCalendar()
	{
		
		return ((RuntimeFlags2 & 0x00008000) == 0x00008000); 
	}

	public void setRichCalendar(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00008000;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00008000);
	}

	/**
	 * Bit 0x40000 of RuntimeFlags2.
	 */
	public void setMAPSEnable(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00040000;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00040000);
	}

	/**
	 * A StoopidHelpers check on this account can force false regardless of the stored bit.
	 */
	public boolean getMAPSEnable() 
	{
		return (!StoopidHelpers.isSiemens(this) && (((RuntimeFlags2 & 0x00040000) == 0x00040000)));
	}

	/**
	 * Bit 0x20000 of RuntimeFlags2, separate from the enable bit.
	 */
	public void setMAPSPromptShown(boolean value)
	{
		if (value)
			RuntimeFlags2 |= 0x00020000;
		else
			RuntimeFlags2 = RuntimeFlags2 & (~0x00020000);
	}

	public boolean getMAPSPromptShown() 
	{
		
		return ((RuntimeFlags2 & 0x00020000) == 0x00020000); 
	}




}
