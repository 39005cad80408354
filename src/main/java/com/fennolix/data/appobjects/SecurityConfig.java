/*
 * Holds one account's security policy record, stored through the DBBase layer, along with
 * process-wide static crypto state. That state encrypts stored fields, attachment file names and
 * staged attachment copies. getConfig loads a record, and its afterLoad pushes the policy key and
 * protocol mode into ActiveSync and decrypts the PIN, history and identity fields; beforeSave
 * encrypts them again before the base class writes. Encryption uses the strongest non-null static
 * cryptor (AES2, then AES, TripleDES, DES) and decryption chooses by the text's prefix, so
 * setEncryptionKey must run first for any cryptor to exist. PIN rules come from PolicyManager, and
 * staging decrypts attachments into app-private storage, which background threads later clean.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.crypto.AES;
import com.fennolix.crypto.AES2;
import com.fennolix.crypto.DES;
import com.fennolix.crypto.ICryptor;
import com.fennolix.crypto.PINManager;
import com.fennolix.crypto.TripleDES;
import com.fennolix.data.dataobjects.ND_SecurityConfigData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.Constants;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SecurityConfig extends ND_SecurityConfigData 
{


    /**
     * Values for PolicyStatus. isProvisioned accepts either SEC_POLICY_INITIALIZED or
     * SEC_POLICY_NO_POLICY.
     */
    public static final int SEC_POLICY_INITIALIZED = 1;
    /**
     * Values for ActiveSyncStatus. isProvisioned compares against the literal 2, which is the same
     * value as SEC_ASSTATUS_ENABLED.
     */
    public static final int SEC_ASSTATUS_ENABLED = 2;	
    public static final int SEC_ASSTATUS_NOT_FOUND = 1;
    public static final int SEC_ASSTATUS_NOT_CHECKED = 0;
    
	public static final int SEC_POLICY_NOT_INIT = 0;
	public static final int SEC_POLICY_CORRUPT = 3;
	public static final int SEC_POLICY_WIPED = 4;
	public static final int SEC_POLICY_NO_POLICY = 2;

	
	/**
	 * Server versions string shared by all instances. setASVersion, beforeSave and afterLoad set
	 * it, and the static version and server checks read it.
	 */
	public static String mVersionString = null;
    /**
     * Checks 14.1, 14.0, 12.1 and 12.0 in that order and returns the byte paired with the first
     * match. A version only counts when a comma precedes it: "Versions:2.5,12.0,12.1" contains
     * ",12.1" and yields 0x79, while a version written straight after the colon is not matched. A
     * null string, a missing "Versions:" prefix or no match gives 0x19.
     */
    public static byte getProtocolVersion() {
    	
    	int nDefault = 0x19;
		if (mVersionString != null)
		{
			if (mVersionString.startsWith("Versions:"))
			{
				if (mVersionString.contains(",14.1"))
					nDefault = 0x8D;
				else if (mVersionString.contains(",14.0"))
					nDefault = 0x8C;
				else if (mVersionString.contains(",12.1"))
					nDefault = 0x79;
				else if (mVersionString.contains(",12.0"))
					nDefault = 0x78;
			}
		}
    	return (byte)nDefault;
    }

	/**
	 * These test the instance's ASVersions, without the leading comma that getProtocolVersion
	 * requires. Each one excludes the higher versions, so at most one of the four is true. For
	 * example, "Versions:12.0,12.1,14.0" makes only IsActiveSync140 true.
	 */
	public boolean IsActiveSync140()
	{
		return !IsActiveSync141() && ASVersions != null && ASVersions.startsWith("Versions:") && ASVersions.contains("14.0");
	}
	
	public boolean IsActiveSync141()
	{
		return ASVersions != null && ASVersions.startsWith("Versions:") && ASVersions.contains("14.1");
	}	
	
	public boolean IsActiveSync121()
	{
		return !IsActiveSync140() && !IsActiveSync141() && ASVersions != null && ASVersions.startsWith("Versions:") && ASVersions.contains("12.1");
	}
	
	public boolean IsActiveSync120()
	{
		return !IsActiveSync121() && !IsActiveSync140() && !IsActiveSync141() && ASVersions != null && ASVersions.startsWith("Versions:") && ASVersions.contains("12.0");
	}

	/**
	 * Returns true when policy demands an alphanumeric password, or when the current plain-text
	 * PIN contains any non-digit. A null PIN under a non-alphanumeric policy gives false.
	 */
	public boolean isComplexPIN()
	{
		if (PolicyManager.polAlphanumericDevicePasswordRequired())
			return true;
		
		if (PINIfRequired != null) 
		{
			for (int i = 0; i < PINIfRequired.length(); i++)
			{
				char ch = PINIfRequired.charAt(i);
				if (!Character.isDigit(ch))
					return true;
			}
		}

		return false;
	}

    /**
     * Case-insensitive substring test on the shared versions string. It is always false until some
     * version string has been set.
     */
    public static boolean isNotifyServer()
    {
        return mVersionString != null && mVersionString.toLowerCase().contains("X-NotifyLink-AS".toLowerCase());
    }

    public static boolean isNovell()
    {
        return mVersionString != null && mVersionString.toLowerCase().contains("groupwise".toLowerCase());
    }

	/**
	 * Builds the pass phrase from device id, user and server. Only cryptors whose phrase differs
	 * are recreated, so repeated calls for the same account keep the existing instances. The
	 * class-level lock keeps two callers from replacing the cryptors at once.
	 */
	public static synchronized void setEncryptionKey(String UserID, String Server) 
	{
		// The device id starts the phrase, so it is resolved first. initDeviceID always leaves a
		// non-empty id.
		if (mDeviceID == null || mDeviceID.length() == 0)
			initDeviceID();
		
		String passPhrase = mDeviceID + UserID + Server;
		
		if (mDes == null || !mDes.matchesPhrase(passPhrase))
		{
			mDes = new DES(passPhrase);
		}

		if (mTripleDes == null || !mTripleDes.matchesPhrase(passPhrase))
		{
			mTripleDes = new TripleDES(passPhrase);
		}

		if (mAES == null || !mAES.matchesPhrase(passPhrase)) 
		{
			mAES = new AES(passPhrase);
		}

        if (mAES2 == null || !mAES2.matchesPhrase(passPhrase)) 
        {
            // When PINManager reports a PIN, AES2 is not derived from the phrase and keeps
            // whatever it held, possibly null. resetEncryptionKey is the other place here that
            // assigns a new AES2.
            if (!PINManager.hasPINSet())
                mAES2 = new AES2(passPhrase);
        }
    }

    /**
	 * Replaces the AES2 cryptor with one built from the given key payload, or clears it when the payload is null.
	 */
	public static synchronized void resetEncryptionKey(byte[] keypayload) 
	{
		// Resolves the device id the same way setEncryptionKey does. The new AES2 is then built
		// from the payload alone.
		if (mDeviceID == null || mDeviceID.length() == 0)
			initDeviceID();
	
        if (keypayload != null)
            mAES2 = new AES2(keypayload);
        else
            mAES2 = null;
	}

	/**
	 * Each key and config file sits beside the local database file and differs only by suffix. For
	 * example, a database path ending "x.db" gives "x.db.bak" here and "x.db.bak2" for AES.
	 */
	public static String getEncKeyPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".bak";
	}

	public static String getEncKeyPathAES()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".bak2";
	}

	public static String getEncKeyPathAES2()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".bak3";
	}

	public static String getEncKeyPathSec()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".seckey";
	}

	public static String getSecurityConfigPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".sc";
	}

	public static String getSafeKeyPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".skey";
	}

	public static String getShadowKeyPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".shadowkey";
	}

	public static String getPINHashPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".hash";
	}

	public static String getShadowPINHashPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".shhash";
	}

	public static String getMangledKeyPath()
	{
		return DBProfile.getDBPath(DBProfile.DB_PATH_MODE.local) + ".mango";
	}

	/**
	 * Each delete has its own try, so one failure does not stop the others. mDes is not cleared,
	 * so if it was set, encrypt falls back to DES afterwards.
	 */
	public static void cleanEncryptionKey()
	{
		try
		{
			File fl = new File(getEncKeyPath());
			fl.delete();
		}
		catch (Exception ex)
		{
		}
		try
		{
			File fl = new File(getEncKeyPathAES());
			fl.delete();
		}
		catch (Exception ex)
		{
		}
		try
		{
			File fl = new File(getEncKeyPathAES2());
			fl.delete();
		}
		catch (Exception ex)
		{
		}

		if (mTripleDes != null)
			mTripleDes = null;
		if (mAES != null)
			mAES = null;
		if (mAES2 != null)
			mAES2 = null;
	}

	/**
	 * Loads this account's record. When there are several rows, the first is kept and the rest are
	 * deleted. When there are none, or on any exception, it returns a fresh default record that is
	 * not written to the database. In every case mLastGood ends up pointing at the returned
	 * record.
	 */
	public static SecurityConfig getConfig(SQLiteDatabase db, String Account)
	{
		try
		{
			SecurityConfig loader = new SecurityConfig();
			String error = "";
			ArrayList<DBBase> al = loader.loadWhere(db, false, loader.getColumnNames(), "AccountID=?",
					new String[] { Account }, null, null, null, null, error);
			if (al != null && al.size() >= 1)
			{
				mLastGood = (SecurityConfig) al.get(0);
				// remove duplicate rows for the same account, keeping the first
				if (al.size() > 1)
				{
					// The loop starts at 1 so the kept row survives. Each extra row is deleted by
					// its _id.
					for (int i = 1; i < al.size(); i++)
					{
						SecurityConfig duplicate = (SecurityConfig) al.get(i);
						mLastGood.deleteWhere(db, "_id=" + duplicate._id, error);
					}
				}
				return mLastGood;
			}
		}
		catch (Exception ex)
		{
		}

		SecurityConfig sc = new SecurityConfig();
		// init sets AccountID to "Exchange Mail" whatever Account was requested, and nothing is
		// saved here.
		sc.init();
		mLastGood = sc;
		return sc;
	}
	

	@Override
	public DBBase newInstance()
	{
		// Base-class code that asks for a fresh instance gets this subclass, so the overridden
		// afterLoad and beforeSave apply to rows it builds.
		return new SecurityConfig();
	}
	
	/**
	 * Device id shared by every pass phrase. Once it is non-null, initDeviceID leaves it
	 * unchanged.
	 */
	protected static String mDeviceID = null;
	
	static {
		// Runs at class load, so the device id and the pending-launch list exist before any static
		// method uses them.
		initDeviceID();
		FilesPendingLaunch = new ArrayList<String>();
	}
	
	/**
	 * Resolution order is the stored preference first, then the telephony device id cut to its
	 * last 16 characters, then a fixed fallback. The chosen value is written to the preference so
	 * later runs reuse it. A 20-character id, for example, keeps substring(4), its last 16
	 * characters.
	 */
	public static void initDeviceID() {
		if (mDeviceID == null)
		{
	    	try
	    	{
	    		// a previously stored id takes precedence over the hardware id
	    		String sDeviceID = GlobalPreferenceManager.getStringPreference("DEVICE_ID_SC");
	    		if (!StoopidHelpers.isNullOrEmpty(sDeviceID))
	    		{
	    			mDeviceID = sDeviceID;
	    		}
	    		else 
	    		{
	    			TelephonyManager tManager = (TelephonyManager) MainApp.Instance
	    					.getSystemService(Context.TELEPHONY_SERVICE);
	    			// A null id fails at length() and, like any other exception here, lands in the
	    			// empty catch. That leaves mDeviceID null for the fallback below.
	    			sDeviceID = tManager.getDeviceId();
	    			if (sDeviceID.length() > 16) {
	    				sDeviceID = sDeviceID.substring(sDeviceID.length() - 16);
	    			}

	    			mDeviceID = sDeviceID;
	    			
	    			if (!StoopidHelpers.isNullOrEmpty(sDeviceID))
	    				GlobalPreferenceManager.setStringPreference("DEVICE_ID_SC", sDeviceID);
	    		}
				} catch (Exception ex) {

				}
	    	
	    	// Guarantees a non-empty id even when telephony gives nothing, so the pass phrase
	    	// never starts with null or an empty id.
	    	if (mDeviceID == null || mDeviceID.length() == 0)
	    	{
	    		mDeviceID = "985TouchDown License0937";
	    		GlobalPreferenceManager.setStringPreference("DEVICE_ID_SC", mDeviceID); 
	    	}
	    }
	}

	/**
	 * Static, so the latest PIN entry time is shared by all instances and survives reloading a
	 * record. Only setLastPinTime and resetLastPinEntry change it.
	 */
	protected static Date LastPINEntryAt = null; 
	
    public void setLastPinTime(Date dt) 
    {
        LastPINPromptTime = dt;
        LastPINEntryAt = dt;
    }
    
    public Date getLastEntryTime()
    {
    	// Returns the later of the static entry time and the persisted prompt time. If only one is
    	// non-null, that one is returned; if both are null, the result is null.
    	return LastPINEntryAt == null ? LastPINPromptTime :
    			(LastPINPromptTime == null ? LastPINEntryAt : 
    				(LastPINEntryAt.getTime() > LastPINPromptTime.getTime() ? LastPINEntryAt : LastPINPromptTime));
    }
    
	/**
	 * Shadows the inherited field of the same name. This field holds plain text in memory and the
	 * inherited one holds ciphertext for storage; afterLoad and beforeSave convert between them.
	 * PasswordHistory below works the same way, as a newline-separated list with the newest entry
	 * first.
	 */
	public String PINIfRequired = null;
	public String PasswordHistory = null;

	/**
	 * The record most recently returned by getConfig or used by getWarning or
	 * getComplianceMessage.
	 */
	public static SecurityConfig mLastGood = null;
	private static boolean IsMobileIronInstalled = false;
	
	@Override
	public boolean beforeSave() {
		// UserID, Domain and ServerName are encrypted in place, so this object holds ciphertext in
		// them until the next afterLoad. encrypt skips text that already carries a known prefix,
		// so saving twice does not encrypt twice.
		mVersionString = ASVersions;
		
		super.PINIfRequired = encrypt(PINIfRequired);
		super.PasswordHistory = encrypt(PasswordHistory);
		// encrypt the account identity fields
		UserID = encrypt(UserID);
		Domain = encrypt(Domain);
		ServerName = encrypt(ServerName);
		
		// store the most recent PIN entry time
		LastPINPromptTime = getLastEntryTime();
		
		// PINManager receives the record while its stored fields are already encrypted.
		PINManager.saveSecurityConfiguration(this);

		super.PINIfRequired = encrypt(PINIfRequired);
		return super.beforeSave();
	}  

	public void setASVersion(String version)
	{
		// Keeps the shared string and the instance field in step, so the static checks and the
		// IsActiveSync methods agree.
		mVersionString = version;
		ASVersions = version;
	}
	
	@Override
	public boolean afterLoad() 
	{
		// Registered before anything else, so every PolicyManager pol call made afterwards
		// reflects this record.
		PolicyManager.setSecurityConfig(this);
		
		// set the policy key (if any) into activesync so we can use it going
		// forward
		if (PolicyKey != null)
		{
			ActiveSyncRequestBase.setPolicyKey(PolicyKey);
		}
		else
		{
			// Clears any key left from an earlier record when this one has none.
			ActiveSyncRequestBase.setPolicyKey(null);
		}

		// Lotus mode is a case-insensitive substring match on the versions string; a null string
		// means off.
		ActiveSyncRequestBase.setLotusMode(ASVersions != null && ASVersions.toLowerCase().contains("lotus-domino"));
		
		mVersionString = ASVersions;

		// decrypt returns its input unchanged when no cryptor matches the prefix. A missing key
		// therefore leaves ciphertext in these plain-text fields instead of failing.
		PINIfRequired = decrypt(super.PINIfRequired);
		PasswordHistory = decrypt(super.PasswordHistory);
		// decrypt the account identity fields
		UserID = decrypt(UserID);
		Domain = decrypt(Domain);
		ServerName = decrypt(ServerName);
		
		return true;
	}


	public SecurityConfig() 
	{
	}

	public void init() 
	{

		// Defaults describe a fully permissive policy: every feature allowed, no PIN, -1 for size
		// and attempt limits, and 0 for filters and lock time. Both status fields start at 0.
		// PasswordHistory and ASVersions are not touched.
		ActiveSyncStatus = 0;
		PolicyStatus = 0;

		AccountID = "Exchange Mail";

		AllowBluetooth = true;
		AllowBrowser = true;
		AllowCamera = true;
		AllowConsumerEmail = true;
		AllowDesktopSync = true;
		AllowHTMLEmail = true;
		AllowInternetSharing = true;
		AllowIrDA = true;
		AllowPOPIMAPEmail = true;
		AllowRemoteDesktop = true;
		AllowSMIMEEncryptionAlgorithmNegotiation = true;
		AllowSMIMESoftCerts = true;
		AllowTextMessaging = true;
		AllowUnsignedApplications = true;
		AllowUnsignedInstallationPackages = true;
		AllowWiFi = true;
		ApprovedApplicationList = null;

		DevicePasswordEnabled = false;
		AllowSimpleDevicePassword = true;
		AllowStorageCard = true;
		AlphaNumericDevicePasswordRequired = false;
		AttachmentsEnabled = true;
		DeviceEncryptionEnabled = false;
		DevicePasswordExpiration = false;
		DevicePasswordHistory = false;
		MaxAttachmentSize = -1;
		MaxCalendarAgeFilter = 0;
		MaxDevicePasswordFailedAttempts = -1;
		MaxEmailAgeFilter = 0;
		MaxEmailBodyTruncationSize = -1;
		MaxEmailHTMLBodyTruncationSize = -1;
		MaxInactivityTimeDeviceLock = 0;
		MinDevicePasswordComplexCharacters = 0;
		MinDevicePasswordLength = 0;
		PasswordRecoveryEnabled = false;
		RequireDeviceEncryption = false;
		RequireStorageCardEncryption = false;
		RequireManualSyncWhenRoaming = false;

		PinHistory = null;
		PINIfRequired = null;
		PolicyKey = null;
		RequireEncryptedSMIMEMessages = false;
		RequireEncryptionSMIMEAlgorithm = false;
		RequireSignedSMIMEAlgorithm = false;
		RequireSignedSMIMEMessages = false;
		SMSWipeoutCode = null;

		FailedLoginAttemptCount = 0;
		LastPinChangeTime = null;
		LastPolicyGet = null;
	}

	public boolean isProvisioned() {
		// Provisioned means ActiveSync status 2 and a policy that is either initialized or
		// explicitly absent. A corrupt or wiped policy does not count.
		return ActiveSyncStatus == 2
				&& ((PolicyStatus == SEC_POLICY_INITIALIZED) || 
					(PolicyStatus == SEC_POLICY_NO_POLICY));
	}

	public boolean isCompliant() {
		// Only the four S/MIME requirements decide compliance; no other policy is considered.
		return !(RequireEncryptedSMIMEMessages || RequireEncryptionSMIMEAlgorithm
					|| RequireSignedSMIMEAlgorithm || RequireSignedSMIMEMessages);
	}

    public boolean getWarning(StringBuilder sb) 
    {
    	// Lists restrictions that are reported but not enforced. sb is appended to only when at
    	// least one applies, and the list ends with a warning line. The return value says whether
    	// anything was appended.
    	boolean bWarn = false;
    	mLastGood = this;
    	String sCompliance = MainApp.Instance.getString(R.string._your_server_has_specified_the_following_additional_policies_which_does_not_apply_to_touchdown_);

		if (!AllowBluetooth)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_bluetooth);}
		if (!AllowBrowser)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_browser);}
		if (!AllowCamera)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_camera);}
		if (!AllowConsumerEmail)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_consumer_email);}
		if (!AllowDesktopSync)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_desktop_sync);}
		if (!AllowInternetSharing)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_internet_sharing);}
		if (!AllowIrDA)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_irda);}
		if (!AllowPOPIMAPEmail)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_pop_imapemail);}
		if (!AllowRemoteDesktop)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_remote_desktop);}
		if (!AllowTextMessaging)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_text_messaging);}
		if (!AllowUnsignedApplications)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_unsigned_applications);}
		if (!AllowUnsignedInstallationPackages)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_unsigned_packages);}
		if (!AllowWiFi)
		{bWarn = true; sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_wifi);}

		if (bWarn) 
		{
	    	sCompliance += "\n - " + MainApp.Instance.getString(R.string.please_be_aware_that_future_versions_may_cease_to_work_unless_your_administrator_provides_you_with_an_exemption_from_these_);
			sb.append(sCompliance);
		}
		
		return bWarn;
    }
    
	public String getComplianceMessage() {
		mLastGood = this;
		// The non-compliance header and its S/MIME items come from instance fields. The
		// "requested" section after it reads PolicyManager, except PasswordRecoveryEnabled. The
		// text ends with two blank lines.
		String sCompliance = "";
		if (!isCompliant())
			sCompliance = MainApp.Instance.getString(R.string.this_device_may_not_be_compliant_with_the_security_policies_set_on_your_server_because_of_the_following_policies_);
		if (RequireEncryptedSMIMEMessages)
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.encrypted_smime_msg_);
		
		if (RequireEncryptionSMIMEAlgorithm)
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.encryption_smime_alg_);

		if (RequireSignedSMIMEAlgorithm)
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.signed_smime_alg_);

		if (RequireSignedSMIMEMessages)
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.signed_smime_messages);

		// Separates the non-compliance block from the requested list only when a block was
		// written.
		if (sCompliance.length() > 0)
			sCompliance += "\n";

		sCompliance += MainApp.Instance.getString(R.string.the_following_policies_have_been_requested_);

		if (PolicyManager.polDeviceEncryptionEnabled())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.encryption);

		if (PolicyManager.polDeviceEncryptionRequired())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.require_encryption);
		
	
		if (!PolicyManager.polAllowSimpleDevicePassword())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.allow_simple_password) + "? " + MainApp.getResString(R.string.no);

		if (!PolicyManager.polAllowStorageCard())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_storage_card_no_attachments_);

		if (PolicyManager.polAlphanumericDevicePasswordRequired())
		{
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.alphanumeric_password);
			sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.min_complex_d),
					PolicyManager.polMinDevicePasswordComplexCharacters());
		}

		if (!PolicyManager.polAttachmentsEnabled())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disallow_attachments);

		// Password sub-items appear only when a PIN is required. Failed attempts, lock timeout,
		// expiry and history are each listed only when positive, while the minimum length is
		// always listed.
		if (PolicyManager.polDevicePasswordEnabled()) 
		{
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.password_pin_required);
			
			if (PolicyManager.polMaxDevicePasswordFailedAttempts() > 0) 
			{
				sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.failed_attempts_d),
						PolicyManager.polMaxDevicePasswordFailedAttempts());
			}
			
			sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.min_length_d),
					PolicyManager.polMinDevicePasswordLength());
			
			int locktime = PolicyManager.polMaxInactivityTimeDeviceLock();
			if (locktime > 0)
				sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.timeout_d_sec_), locktime);
			
			int ndays = PolicyManager.polDevicePasswordExpirationDays();
			if (ndays >= 1) {
				sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.expires_d_days), ndays);
			}
			
			if (PolicyManager.polDevicePasswordHistoryCount() > 0) 
			{
				sCompliance += String.format(
						"\n - " + MainApp.Instance.getString(R.string.history_d_entries),
						PolicyManager.polDevicePasswordHistoryCount());
			}

			if (PasswordRecoveryEnabled)
				sCompliance += "\n - " + MainApp.Instance.getString(R.string.password_recovery);

		}

		int nTrunc = PolicyManager.polMaxHTMLEmailBodyTruncationSize();
		if (nTrunc > 0)
			sCompliance += String.format(
					"\n - " + MainApp.Instance.getString(R.string.html_email_truncation_d_days),
					nTrunc);

		nTrunc = PolicyManager.polMaxEmailBodyTruncationSize();
		if (nTrunc > 0)
			sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.email_truncation_d_days),
					nTrunc);

		if (PolicyManager.polRequireManualSyncWhenRoaming())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.manual_sync_when_roaming);

		int nHist = PolicyManager.polEmailHistory();
		// Email history is shown only for codes 1 to 5, converted to days through
		// polEmailHistoryInDays(30). Calendar history below is shown only for codes 4 to 7. Codes
		// outside those ranges are omitted.
		if (nHist >= 1 && nHist <= 5) 
		{
			nHist = PolicyManager.polEmailHistoryInDays(30);
			sCompliance += String.format("\n - " + MainApp.Instance.getString(R.string.email_history_d_days),
					nHist);
		}
		
		int nAttSize = PolicyManager.polMaxAttachmentSize();
		if (nAttSize >= 1)
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.maxattachmentsize) + " " + nAttSize;
		
		nHist = PolicyManager.polCalendarHistory(); 
		if (nHist >= 4 && nHist <= 7) 
		{
			nHist = PolicyManager.polCalendarHistoryDays(nHist);
			sCompliance += String.format(
					"\n - " + MainApp.Instance.getString(R.string.calendar_history_d_days), nHist);
		}

		if (PolicyManager.polRequireStorageCardEncryption(null))
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.storage_card_encryption_no_attachments_);
		
		if (!PolicyManager.polAllowHTMLEmail())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.html_email_disabled);
		
		if (PolicyManager.polDisableCalendarWidget())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_calendar_widget);
		
		if (PolicyManager.polDisableChangeSignature())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_signature_editing);

		if (PolicyManager.polDisableCopyPaste())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_copy_paste_from_email);

		if (PolicyManager.polDisableCleanup())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_user_database_reset);

		if (PolicyManager.polDisableCopyToPhoneBook())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_copy_contacts_to_phone_book);

		if (PolicyManager.polDisableDatabaseBackup())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_database_backup);

		if (PolicyManager.polDisableEasyPINRecovery())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_easy_pin_recovery);

		if (PolicyManager.polDisableEmailWidget())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_email_widget);

		if (PolicyManager.polDisableReconfiguration())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_reconfiguration);

		if (PolicyManager.polDisableSettingsBackup())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_settings_backup);

		if (PolicyManager.polDisableTaskWidget())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_tasks_widget);

		if (PolicyManager.polDisableUniversalWidget())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_universal_widget);

		if (!PolicyManager.getEnableExportTo3rdPartyWidgets())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_3rd_party_widgets);
		
		if (!PolicyManager.getEnableSpeechNotification())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.disable_speech_notifications);
		
		if (PolicyManager.getHideWidgetDataWhenLocked())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.hide_widget_data_when_locked);
		
		if (!PolicyManager.getShowDetailsOnAppointmentNotification())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_details_on_appointment_notifications);

		if (!PolicyManager.getShowDetailsOnEmailNotification())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_details_on_email_notifications);

		if (!PolicyManager.getShowDetailsOnTaskNotification())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_details_on_task_notifications);

		if (!PolicyManager.polAllowSMIMESoftCerts())
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.no_smime_soft_certificates);

		sCompliance += "\n";
		
		// The enterprise update time is appended only when the account info has the preference and
		// a non-empty last-update value.
		AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
		if (ap != null && ap.TDPrefFound && !StoopidHelpers.isNullOrEmpty(ap.TDPrefLastUpdate))
		{
			sCompliance += "\n - " + MainApp.Instance.getString(R.string.enterprise_configuration_updated_at_) + 
					DateFormat.format(Constants.getDFMT_DATETIME_LONG(), ap.TDPrefLastUpdate);
		}
		
		return sCompliance + "\n\n";
	}

	public boolean isValidPIN(String pin, StringBuilder sbError, Context ctx) 
	{
		// Checks history by default.
		return isValidPIN(pin, sbError, ctx, true);
	}

	/**
	 * Checks run in this order: empty, letters plus digits, complex count, history, simple
	 * sequence, minimum length. The first failure appends one message and returns false. Without a
	 * password policy any PIN passes, even an empty one. For example, with alphanumeric on and a
	 * minimum length of 6, "abc12" passes the mix check and then fails on length.
	 */
	public boolean isValidPIN(String pin, StringBuilder sbError, Context ctx, boolean bHistoryCheck) {

		// the PIN must be non-empty
		if (StoopidHelpers.isNullOrEmpty(pin) && PolicyManager.polDevicePasswordEnabled()) 
		{
			sbError.append(ctx.getString(R.string.the_pin_cannot_be_empty));
			return false;
		}
		else if (!PolicyManager.polDevicePasswordEnabled())
			return true;
		
		// must have a mixture if required
		if (PolicyManager.polAlphanumericDevicePasswordRequired()) 
		{
			if (getNumLetters(pin) < 1 || getNumDigits(pin) < 1) 
			{
				sbError.append(ctx.getString(R.string.pin_must_have_both_numbers_and_letters_));
				return false;
			}
			// complex length check
			int num = PolicyManager.polMinDevicePasswordComplexCharacters();
			if (num > 0) 
			{
				if (getNumComplex(pin) < num) 
				{
					if (PolicyManager.polAlphanumericDevicePasswordRequired())
					{
						sbError.append(String.format(
								ctx.getString(R.string.pin_must_have_at_least_d_non_letters),
								num));
						return false;
					}
				}
			}
		}

		// must not be in history
		int hist = PolicyManager.polDevicePasswordHistoryCount();
		// Passing false for bHistoryCheck lets a caller validate without the history rule.
		if (bHistoryCheck && hist > 0 && passwordInHistory(pin, hist)) 
		{
			sbError.append(ctx.getString(R.string.this_pin_has_been_used_before_please_choose_another_one));
			return false;
		}
		
		// must not simple sequence if not allowed
		if (!PolicyManager.polAllowSimpleDevicePassword()) 
		{
			if (isSimplePIN(pin)) 
			{
				sbError.append(ctx.getString(R.string.the_pin_cannot_be_a_simple_sequence));
				return false;
			}
		}
		
		// minimum length
	    int min = PolicyManager.polMinDevicePasswordLength();
	    // pin cannot be null here, because an empty PIN already returned when the policy is
	    // enabled.
	    if (min > 0 && pin.length() < min)
		{
			sbError.append(String.format(
					ctx.getString(R.string.the_pin_must_be_at_least_d_characters_long),
					min));
			return false;
		}
	    
		return true;
	}

	/**
	 * A PIN is simple when consecutive characters step by the same difference of -1, 0 or +1.
	 * "1234" and "1111" are simple and "1357" is not. Two characters are simple when their codes
	 * differ by at most 1, as in "12", and one character never is.
	 */
	private boolean isSimplePIN(String pin) {
		if (pin.length() == 1)
			return false;
		else if (pin.length() == 2)
		{
			return Math.abs(pin.charAt(0) - pin.charAt(1)) <= 1;
		}
		else 
		{
			int iDiff = 0;
			char prevChar = 0;
			for (int i = 0; i < pin.length(); i++) {
				if (i == 1) {
					// The first step sets the difference that every later step must repeat.
					iDiff = pin.charAt(i) - prevChar;
				}

				if (i > 1) {
					int newDiff = pin.charAt(i) - prevChar;
					if (newDiff != iDiff || Math.abs(iDiff) > 1)
						return false;
				}
				prevChar = pin.charAt(i);
			}
			return true;
		}
	}

	private boolean passwordInHistory(String pin, int devicePasswordHistoryCount) 
	{
		// Only the first devicePasswordHistoryCount entries are compared. setPIN stores them
		// newest first, and the match is exact and case-sensitive.
		if (PasswordHistory != null)
		{
			String[] pwds = PasswordHistory.split("\n");
			for (int i = 0; pwds != null && i < pwds.length && i < devicePasswordHistoryCount; i++) 
			{
				if (pin.equals(pwds[i]))
					return true;
			}
		}
		return false;
	}

	/**
	 * Counts every non-letter, digits and symbols alike, so "ab1!" gives 2.
	 */
	private int getNumComplex(String pin) 
	{
		int nComplex = 0;
		for (int i = 0; i < pin.length(); i++) {
			if (!Character.isLetter(pin.charAt(i)))
				nComplex++;
		}
		return nComplex;
	}

	private int getNumDigits(String pin) 
	{
		int nComplex = 0;
		for (int i = 0; i < pin.length(); i++) 
		{
			if (Character.isDigit(pin.charAt(i)))
				nComplex++;
		}
		return nComplex;
	}
	private int getNumLetters(String pin) 
	{
		int nComplex = 0;
		for (int i = 0; i < pin.length(); i++) 
		{
			if (Character.isLetter(pin.charAt(i)))
				nComplex++;
		}
		return nComplex;
	}

	public void setPIN(String pin) 
	{
		
		// Stores the plain PIN. With a positive history count, the PIN is prepended to the
		// history, empty entries are dropped and the list is cut to the count. For example, a
		// count of 3 with history "b\nc\nd\n" and new PIN "a" gives "a\nb\nc\n". A count below 1
		// clears the history.
		PINIfRequired = pin;
		if (PolicyManager.polDevicePasswordHistoryCount() < 1)
		{
			PasswordHistory = null;
		}
		else
		{
			ArrayList<String> newHistory = new ArrayList<String>();
			newHistory.add(pin);
			if (PasswordHistory != null)
			{
				String[] pwds = PasswordHistory.split("\n");
				for (int i = 0; pwds != null && i < pwds.length; i++) 
				{
					if (pwds[i].length() != 0)
						newHistory.add(pwds[i]);
				}
			}
		
		    PasswordHistory = "";
			for (int i = 0; i < newHistory.size(); i++)
			{
				if (i < PolicyManager.polDevicePasswordHistoryCount())
					PasswordHistory += newHistory.get(i) + "\n";
			}
		}
	}

	/**
	 * Static cryptors shared by every record and by file staging. setEncryptionKey,
	 * resetEncryptionKey and cleanEncryptionKey replace them.
	 */
	public static DES mDes = null;
	public static TripleDES mTripleDes = null;
	public static AES mAES = null;
	public static AES2 mAES2 = null;

	public static String encrypt(String text) 
	{
		// Text already carrying an AES2, AES or DES prefix comes back unchanged. Otherwise the
		// first non-null of AES2, AES, TripleDES and DES is used, and with none loaded the plain
		// text comes back as it was.
		if (text == null || text.length() == 0)
			return text;
		else if (text.startsWith(AES2.ENCRYPTION_CONSTANT))
			return text;
		else if (text.startsWith(AES.ENCRYPTION_CONSTANT))
			return text;
		else if (text.startsWith(DES.ENCRYPTION_CONSTANT))
			return text;
		
		if (mAES2 == null)
		{
			if (mAES == null) 
			{
				if (mTripleDes == null) 
				{
					if (mDes != null)
						text = mDes.encrypt(text);
				} 
				else
					text = mTripleDes.encrypt(text);
			} 
			else
				text = mAES.encrypt(text);
		}
		else
		{
			text = mAES2.encrypt(text);
		}
		return text;
	}

	public static String encryptOLD(String text) 
	{
		// Same chain without AES2 and without the prefix check. getRealAttachmentNameOld uses it
		// to compute a name under the AES-or-older chain.
		if (text == null || text.length() == 0)
			return text;
		
		if (mAES == null) 
		{
			if (mTripleDes == null) 
			{
				if (mDes != null)
					text = mDes.encrypt(text);
			} 
			else
				text = mTripleDes.encrypt(text);
		} 
		else
			text = mAES.encrypt(text);
		return text;
	}
	
	public static byte[] encrypt(byte[] data)
	{
		// Byte version with no prefix check. It tries AES2, AES and TripleDES only, so with only
		// DES loaded the data comes back unchanged.
		if (data == null || data.length == 0)
			return data;
		
		if (mAES2 == null)
		{
			if (mAES == null) 
			{
				if (mTripleDes != null) 
				{
					data = mTripleDes.encrypt(data);
				} 
			} 
			else
				data = mAES.encrypt(data);
		}
		else
		{
			data = mAES2.encrypt(data);
		}
		
		return data;
	}

	public static String decrypt(String text) 
	{
		// The cryptor is chosen by prefix, and each branch needs that cryptor loaded. An unknown
		// prefix or a missing cryptor returns the input unchanged. Exceptions from a cryptor are
		// not caught here.
		if (text == null || text.length() == 0)
			return text;
		if (text.startsWith(AES2.ENCRYPTION_CONSTANT) && mAES2 != null)
		{
			text = mAES2.decrypt(text);
		}
		else if (text.startsWith(AES.ENCRYPTION_CONSTANT) && mAES != null)
		{
			text = mAES.decrypt(text);
		}
		else if (text.startsWith(TripleDES.ENCRYPTION_CONSTANT) && mTripleDes != null) {
			text = mTripleDes.decrypt(text);
		} else if (text.startsWith(DES.ENCRYPTION_CONSTANT) && mDes != null) {
			text = mDes.decrypt(text);
		}

		return text;
	}

	public static boolean isEncrypted(String text) {
		// Looks only at the prefix; it does not check whether a matching cryptor is loaded.
		if (text == null || text.length() == 0)
			return false;
		if (text.startsWith(AES2.ENCRYPTION_CONSTANT))
		{
			return true;
		}
		else if (text.startsWith(AES.ENCRYPTION_CONSTANT))
		{
			return true;
		}
		else if (text.startsWith(TripleDES.ENCRYPTION_CONSTANT)) {
			return true;
		} else if (text.startsWith(DES.ENCRYPTION_CONSTANT)) {
			return true;
		}
		return false;
	}
	
	
	public static byte[] decrypt(byte[] data)
	{
		// Matches binary prefixes through checkBinaryPrefix. There is no DES branch, so such data
		// is returned unchanged.
		if (data == null || data.length == 0)
			return data;
		
		if (StoopidHelpers.checkBinaryPrefix(data, AES2.ENCRYPTION_CONSTANT_BIN) && mAES2 != null)
		{
			data = mAES2.decrypt(data);
		}
		else if (StoopidHelpers.checkBinaryPrefix(data, AES.ENCRYPTION_CONSTANT_BIN) && mAES != null)
		{
			data = mAES.decrypt(data);
		}
		else if (StoopidHelpers.checkBinaryPrefix(data, TripleDES.ENCRYPTION_CONSTANT_BIN) && mTripleDes != null)
		{
			data = mTripleDes.decrypt(data);
		}

		return data;
	}
	
	// true when the last PIN change is older than the policy's expiration period in days
	public boolean isExpired()
	{
		boolean bExpired = false;
		
		int ndays = PolicyManager.polDevicePasswordExpirationDays();
		if (ndays >= 1) 
		{
			Date lastPINChangeTime = LastPinChangeTime;
			if (lastPINChangeTime != null)
			{
				long now = Calendar.getInstance().getTimeInMillis();
				// Whole days come from integer division, so 47 hours counts as 1 day. Expiry holds
				// at ndiff >= ndays, so with 30 days a change exactly 30 days old is expired.
				// Without a recorded change time the PIN never expires.
				long ndiff = (now - lastPINChangeTime.getTime()) / (1000 * 60 * 60 * 24);
				
				if (ndiff >= ndays)
				{
					bExpired = true;
				}
				
				if (bExpired)
					CallLogger.Log(true, "WARNING :Detected PIN expired, expiration is " + ndays);
			}
		} 
		
		return bExpired;
	}

	public String getRecoveryPassword() 
	{
		// Returns the plain-text PIN held after afterLoad or setPIN.
		return PINIfRequired;
	}
	
	public static ICryptor getCryptor()
	{
		// Null when no AES2 key is loaded, in which case nothing is available for stream
		// conversion.
		return mAES2 != null ? mAES2.getCloned() : null;
	}
	
	public static ICryptor getCryptor(File fl)
	{
		// A file whose name lacks the AES2 prefix uses TripleDES when it is loaded. Otherwise AES2
		// is used, or null when none is loaded.
		if (!fl.getName().startsWith(AES2.ENCRYPTION_CONSTANT) && mTripleDes != null)
			return mTripleDes.getCloned();
		else 
			return mAES2 != null ? mAES2.getCloned() : null;
	}

	public static String stageData(String orgFile, boolean bExcludeFromCleaning) 
	{
		// When the policy covers this file, earlier staged copies are removed before the new one
		// is made. Otherwise the path comes back untouched.
		if (PolicyManager.polRequireStorageCardEncryption(orgFile))
		{
			cleanStagedFiles();
			orgFile = stageFile(orgFile, bExcludeFromCleaning);
		}
		return orgFile;
	}
	
	public static void cleanStagedFiles()
	{
		// The null argument asks whether the policy is active at all. Only then are secure files
		// in the app files directory deleted.
		if (PolicyManager.polRequireStorageCardEncryption(null))
		{
			File fl = MainApp.Instance.getFilesDir();
			StoopidHelpers.deleteSecureFiles(fl);
		}
	}
	
	protected static void cleanAStagedFile(String filePath)
	{
		try
		{
			if (PolicyManager.polRequireStorageCardEncryption(null))
			{
				File fl = new File(filePath);
				fl.delete();
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Staging paths recorded by ExcludeFileFromCleaning and matched case-insensitively.
	 * cleanAStagedFileBG removes one entry, and cleanStagedFilesBG empties the list.
	 */
	protected static ArrayList<String> FilesPendingLaunch;
	
	public static void cleanStagedFilesBG() 
	{
		new Thread() 
		{
			@Override
			public void run() {
				try {
					FilesPendingLaunch.clear();
					cleanStagedFiles();
				} catch (Exception ex) {

				}
				// Database cleanup runs even when clearing or file cleanup threw.
				BaseServiceProvider.cleanupDatabases();
			};
		}.start();

	}
	
	public static void ExcludeFileFromCleaning(String fileName)
	{
		// records the file as pending launch, once per path (case-insensitive)
		for (String f : FilesPendingLaunch)
		{
			// The case-insensitive match keeps each path at most once.
			if (f.equalsIgnoreCase(fileName))
				return;
		}
		
		FilesPendingLaunch.add(fileName);
	}

	public static void cleanAStagedFileBG(final long timeout, final String FilePath)
	{
		new Thread() 
		{
			@Override
			public void run() {
				try {
					// Waits timeout milliseconds, drops the path from the pending list, and
					// deletes the staged copy if the policy is active.
					Thread.sleep(timeout);
					
					for (String f : FilesPendingLaunch)
					{
						if (f.equalsIgnoreCase(FilePath))
						{
							FilesPendingLaunch.remove(f);
							// Breaking right after remove stops the for-each before it advances
							// over the modified list, which would throw
							// ConcurrentModificationException.
							break;
						}
					}
					
					cleanAStagedFile(FilePath);
					
				} catch (Exception ex) {

				}
				BaseServiceProvider.cleanupDatabases();

			};
		}.start();
	}
	

	public static String stageFile(String orgFile, boolean bExcludeFromCleaning)
	{ 
		// Decrypts the original into app-private storage as "SECURE_" plus the decrypted name.
		// Success returns the staged path, any copy failure returns null, and the original path is
		// returned when the policy does not apply. A name decrypting to "report.pdf" stages to the
		// same path getStagedAttachmentPath("report.pdf") returns.
		if (PolicyManager.polRequireStorageCardEncryption(orgFile)) 
		{
			// When a listed package is installed, staging is refused and the still-encrypted
			// original path is returned.
			if (hasRoguePackageInstalled())
			{
				CallLogger.Log("Sorry, cant decrypt file now, security threat detected");
				return orgFile;
			}
			
			File fl = new File(orgFile);
			String decryptedName = decryptFileName(fl.getName());
			String finalFileName = "SECURE_" + decryptedName;
			String stagingPath = MainApp.Instance.getFileStreamPath(finalFileName).getAbsolutePath();
			
			CallLogger.Log("Staging file " + orgFile + " to " + finalFileName + " stageFile : " + stagingPath);

			if (bExcludeFromCleaning)
				ExcludeFileFromCleaning(stagingPath);

			FileOutputStream fos;
			try 
			{
				FileInputStream fis = new FileInputStream(orgFile);
				fos = MainApp.Instance.openFileOutput(finalFileName, Context.MODE_PRIVATE);
				// A null cryptor fails on the next line; the catch turns that into a null result.
				ICryptor crypt = getCryptor(fl);

				// When fileConversionSupported is false, the data is streamed in 8 KB chunks
				// through beginConversion, convertBytes and endConversion. Otherwise convertFile
				// is given both streams.
				if (!crypt.fileConversionSupported())
				{
					crypt.beginConversion(fos);
					
					int i;
					byte[] buf = new byte[8192];
					while ((i = fis.read(buf)) != -1) 
					{
						crypt.convertBytes(buf, i);
					}
					crypt.endConversion();
					fis.close();
				}
				else
				{
					crypt.convertFile(fis, fos);
				}
			} 
			catch (Exception ex) 
			{
				return null;
			} 

			try 
			{
				// The output is closed separately with errors ignored, so the staged path is
				// returned even if close fails.
				fos.close();
			} 
			catch (Exception ex) 
			{

			}
			
			return stagingPath;
		}
		
		return orgFile;		
	}
	
	
	
	

	/**
	 * Prefixes compared with lowercase installed package names. Any match makes stageFile refuse
	 * to decrypt.
	 */
	protected static String[] roguePackages = 
	{
		"com.hwkrbbt.downloadall",
		"com.mailtools.saveit",
	};

	protected static String[] rogueWidgetPackages = 
	{
		"com.gravyjet.",
	};

	public static boolean hasRoguePackageInstalled()
	{
		PackageManager packageManager =  MainApp.Instance.getPackageManager();
		try
		{
			// Every installed package is checked against every prefix. Any exception, including
			// one from the package manager, yields false.
			List<PackageInfo> pkgs = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
			if (pkgs != null)
			{
				for (PackageInfo p : pkgs)
				{
					for(String s : roguePackages)
					{
						if (p.packageName.toLowerCase().startsWith(s))
							return true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		return false; 
	}
	
	public static boolean hasRogueWidgetPackageInstalled()
	{
		PackageManager packageManager =  MainApp.Instance.getPackageManager();
		try
		{
			List<PackageInfo> pkgs = packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);
			if (pkgs != null)
			{
				for (PackageInfo p : pkgs)
				{
					for(String s : rogueWidgetPackages)
					{
						if (p.packageName.toLowerCase().startsWith(s))
							return true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			
		}
		return false; 
	}

	public static String getRealAttachmentName(String pth, boolean bForceEncrypt) 
	{
		String result;
		// Only the final name part is encrypted and the parent directory is kept. For example,
		// "/x/y/a.txt" becomes "/x/y/" plus the encrypted name.
		boolean bEncrypt = bForceEncrypt || PolicyManager.polRequireStorageCardEncryption(pth);
	
		if (bEncrypt)
		{
			File fl = new File(pth);
			
			String encrypted = encryptFileName(fl.getName());
			String par = fl.getParent();
			result = par + File.separator + encrypted; 
		}
		else
		{
			result = pth;
		} 
		
		return result; 
	}

	
	public static String getRealAttachmentNameOld(String pth, boolean bForceEncrypt) 
	{
		String result;
		boolean bEncrypt = bForceEncrypt || PolicyManager.polRequireStorageCardEncryption(pth);
	
		if (bEncrypt)
		{
			File fl = new File(pth);
			
			String encrypted = encryptFileNameOLD(fl.getName());
			String par = fl.getParent();
			result = par + File.separator + encrypted; 
		}
		else
		{
			result = pth;
		} 
		
		return result; 
	}

	
	
	private static String encryptFileName(String name)
	{
		if (name == null)
			return null;
		
		name = encrypt(name);
		// Replacing '/' with '_' keeps the ciphertext a single path component. decryptFileName
		// maps it back.
		name = name.replace("/", "_");
		return name;
	}
	
	private static String encryptFileNameOLD(String name)
	{
		if (name == null)
			return null;
		
		name = encryptOLD(name);
		name = name.replace("/", "_");
		return name;
	}
	
	public static String decryptFileName(String name)
	{
		if (name == null)
			return null;
		
		// Only names with a known prefix are changed; '_' goes back to '/' before decrypting.
		if (isEncrypted(name))
		{
			name = name.replace("_", "/");
			name = decrypt(name);
		}
		
		return name;
	}

	public static String getStagedAttachmentPath(String fname) {
		
		// Uses the same "SECURE_" naming in the app files directory that stageFile uses.
		return MainApp.Instance.getFileStreamPath("SECURE_" + fname).getAbsolutePath();
	}
	
	public boolean isNotProvisionable() {
		// Returns true only when the server listed commands and "provision" is not among them. An
		// empty or null list gives false.
		return !StoopidHelpers.isNullOrEmpty(ASCommands) && !ASCommands.toLowerCase().contains("provision");
	}
	
	public boolean isPINExpired()
	{
		Date LastPrompt = getLastEntryTime();
		
		if (PolicyManager.polDevicePasswordEnabled() && LastPrompt != null)
		{
			long now = Calendar.getInstance().getTimeInMillis();
			// Adds one second to the elapsed whole seconds. With a 300-second lock, an entry 299.5
			// s ago gives 299 + 1 = 300, which counts as expired. A lock time of 0 makes any
			// recorded entry expired.
			long diff = ((now - LastPrompt.getTime()) / 1000) + 1;
			if (diff >= PolicyManager.polMaxInactivityTimeDeviceLock())
				return true;
		}
		
		return false;
	}

	// milliseconds until the PIN lock is due: 0 if already due, -1 if no PIN applies
	public long timeToExpire()
	{
		Date LastPrompt = getLastEntryTime();
		
		if (PolicyManager.polDevicePasswordEnabled() && LastPrompt != null)
		{
			long now = Calendar.getInstance().getTimeInMillis();
			// For example, with a 300-second lock and an entry 100.4 s ago, diff is 101 and the
			// result is 199000 ms.
			long diff = ((now - LastPrompt.getTime()) / 1000) + 1;
            int locktime = PolicyManager.polMaxInactivityTimeDeviceLock();
			if (diff >= locktime)
				return 0;
			else
                return (locktime - diff) * 1000;
		}
		
		return -1;
	}
	
	public static void resetLastPinEntry() {
		// Clears only the static time. The persisted LastPINPromptTime is still used by
		// getLastEntryTime.
		LastPINEntryAt=null;

	}

}
