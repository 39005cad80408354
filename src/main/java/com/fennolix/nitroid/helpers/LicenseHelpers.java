/*
 * Decides whether the app runs fully licensed, in a time-limited trial or as the free edition, and
 * manages acceptance of the end-user license agreement. CheckLicensing tries several license
 * sources in order, records the result in shared static flags, and always refreshes the purchase
 * message and link in a finally block. getRunMode, IsLite and getLicensingMessage then read those
 * flags, so they reflect only the most recent CheckLicensing call. The EULA methods read the
 * agreement from a raw resource, show it in a WebView dialog, and record acceptance by writing the
 * text to a private file whose presence is checked on later starts.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.fennolix.crypto.PINManager;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.settings.MDMRestoreWizard;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Hashtable;

public class LicenseHelpers 
{
	/**
	 * Trial days remaining for the message text; reset to 1 at the start of every CheckLicensing
	 * and recomputed only on the trial path.
	 */
	public static int nDaysLeft=1;
	public static boolean mAutoLicensed = false;
	public static boolean mLicensed = false;
	public static boolean mIsDynamicLicense = false;
	public static boolean mDemoMode = false;
	/**
	 * When non-null this takes precedence over every licensed or demo message in
	 * getLicensingMessage; ValidateLicenseKey clears it on each key that passes the length check.
	 */
	public static String mVendorSignatureLine = null;
	public static String mPurchaseLocationMessage = null;
	public static String mPurchaseLink = null;
	/**
	 * A stored key equal to this text, ignoring case, is accepted without running any key
	 * algorithm.
	 */
	public static final String LICENSE_STATIC = "MARKET_LICENSED";

	public static final int LIC_CAN_RUN=0;
	public static final int LIC_CAN_RUN_RESTRICT=1;
	public static final int LIC_NO_RUN=2;
	public static final int LIC_LITE=3;
	
	public static int getRunMode ()
	{
		// When data cannot be decrypted this returns full run mode before any license flag is
		// consulted, so the flags only matter once decryption works.
		if (PINManager.isAbleToDecryptData()==false)
			return LIC_CAN_RUN;

		if (mLicensed==true)
			return LIC_CAN_RUN;

		if (mDemoMode==true)
			return LIC_CAN_RUN_RESTRICT;
		
		return LIC_LITE;
	}
	
	/**
	 * Overrides the flag until the next CheckLicensing recomputes it; mDemoMode is left unchanged.
	 */
	public static void setIsLicensed (boolean isLicensed)
	{
		mLicensed = isLicensed;
	}
	
	
	public static String getPurchaseLocationMessage() {
		return mPurchaseLocationMessage;
	}
	
	public static String getPurchaseLink() {
		return mPurchaseLink;
	}
	/**
	 * Precedence is the notify-server check, then a vendor line, then licensed, then demo with
	 * nDaysLeft formatted in (for example 20 gives the twenty-days-left text), and otherwise the
	 * expired or free text.
	 */
	public static String getLicensingMessage ()
	{
		if(SecurityConfig.isNotifyServer())
			return MainApp.Instance.getString(R.string.licensed_through_notify_technologies_inc_);
		if (mVendorSignatureLine!=null)
			return mVendorSignatureLine;
		
		if (mLicensed == true)
		{
			return MainApp.Instance.getString(R.string.licensed);			
		}
		if (mDemoMode==true)
		{
			return String.format(MainApp.Instance.getString(R.string.demo_mode_d_day_s_left), nDaysLeft);
		}
		
		return MainApp.Instance.getString(R.string.demo_expired_free_edition_mode);
	}
	
	public static void CheckLicensing(Context cont)
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(cont, "Exchange Mail");
		CheckLicensing(cont,bsp);
	}
	
	/**
	 * Cascade order is corporate account, account key, policy key, dynamic license, then the
	 * 30-day trial; each later source is tried only while mLicensed is still false.
	 */
	public static void CheckLicensing(Context cont, BaseServiceProvider bsp)
	{	
		nDaysLeft = 1;
		mIsDynamicLicense = false;
		try
		{
            // Two build variants checked through StoopidHelpers skip every other check and are
            // treated as licensed.
            if(StoopidHelpers.isDomino() || StoopidHelpers.isFujitsu())
            {
                // Domino and Fujitsu builds are always licensed
                mDemoMode = false;
                mLicensed = true;
                mIsDynamicLicense = false;
                mAutoLicensed = true;
                return;
            }
			
			mLicensed = false;
			mDemoMode = false;
				
			// Without a provider or account parameters the user gets demo mode with the reset
			// nDaysLeft of 1, so getRunMode returns restricted mode.
			if (bsp==null)
			{
				mLicensed = false;
				mDemoMode = true;
				return;
			}
				
			AccountParameters ap = bsp.mAccountParams;
			
			if (ap==null)
			{
				mLicensed = false;
				mDemoMode = true;
				return;
			}
			
			// Loaded before isCorpLicense, which consults SecurityConfig.isNotifyServer().
			if (SecurityConfig.mLastGood==null)
				SecurityConfig.getConfig(BaseServiceProvider.getAppDatabase(), ap.AccountID);

			
			// honor corp license
			mLicensed = isCorpLicense(ap);
			
			// else check license key
			if (mLicensed==false)
				mLicensed = ValidateLicenseKey(ap.LicenseKey);

			// else check policy license key
			if (mLicensed==false)
			{
				String mdmlic = PolicyManager.polGetLicenseKey();
				if (mdmlic != null)
					mLicensed = ValidateLicenseKey(mdmlic);
			}
			
			// else check market license
			if (mLicensed == false)
			{
				String slic;
				
				// initialize if not already
				if (MainApp.mIsDynamicallyLicensed==false)
				{
					// Initialization is attempted at most once per call; the flag is read again
					// below because this call may have set it.
					MainApp.initDynamicLicensing();
				}

				// check if already validated
				if (MainApp.mIsDynamicallyLicensed==true)
				{
					mLicensed = true;
					mIsDynamicLicense = mLicensed;
				}
				else
				{
					// else read from file
					slic = LicenseHelpers.getDynamicLicense(cont);
					// A null result from getDynamicLicense fails validation, leaving mLicensed
					// false so the trial check runs.
					mLicensed = LicenseHelpers.ValidateLicenseKey(slic);
					mIsDynamicLicense = mLicensed;
				}
			}
			
			// else check trial
			if (mLicensed==false)
			{
				if (ap.InstallationDate!=null)
				{
					long diff = Calendar.getInstance().getTimeInMillis()-ap.InstallationDate.getTime();
					// The multiplication is done in long because 30 days is 2,592,000,000 ms,
					// which exceeds the int range.
					long evaltime = (long)(24*60*60*1000) * (long)(30);   // 30 days

					if (diff < evaltime)
					{
						mDemoMode = true;
						// Whole days are truncated: installed 10.5 days ago gives 10 elapsed, so
						// nDaysLeft is 30 − 10 = 20; past 30 days neither flag is set and the run
						// mode becomes free edition.
						nDaysLeft = (int)(evaltime/(24*60*60*1000)) - (int)(diff/(24*60*60*1000));
					}
				}
			}		
		}
		finally
		{
			// Runs on every exit, including the early returns above, so the purchase message and
			// link always match the mode just computed.
			switch (getRunMode())
			{
			case LIC_CAN_RUN:
				mPurchaseLocationMessage = MainApp.Instance.getString(R.string.license_is_valid);
				mPurchaseLink = MainApp.Instance.getString(R.string.http_www_fennolix_com);
				break;
			case LIC_CAN_RUN_RESTRICT:
				mPurchaseLocationMessage = MainApp.Instance.getString(R.string.all_features_enabled_for_trial_);
				mPurchaseLink = MainApp.Instance.getString(R.string.http_www_fennolix_com);
				break;
			case LIC_NO_RUN:
				mPurchaseLocationMessage = MainApp.Instance.getString(R.string.hope_you_liked_the_trial_full_version_available_in_the_market);
				mPurchaseLink = MainApp.Instance.getString(R.string.http_www_fennolix_com);
				break;
			case LIC_LITE:
				mPurchaseLocationMessage = MainApp.Instance.getString(R.string.free_edition_brought_to_you_by_fennolix_inc_);
				mPurchaseLink = "http://www.android.com/market";
				break;
			}
		}
	}

	/**
	 * Domain matches are case-insensitive; email suffixes without an @ also match subdomains,
	 * while server suffixes start with a dot so a bare domain host does not match.
	 */
	private static boolean isCorpLicense(AccountParameters ap)
	{
		boolean corp = false;
		if(ap!=null)
		{
			if(SecurityConfig.isNotifyServer())
			{
				CallLogger.Log("Notify Server license activated");
				corp = true;
			}
			else if(ap.EmailAddress!=null &&
					(ap.EmailAddress.toLowerCase().endsWith("corp-alpha.example") 
					|| ap.EmailAddress.toLowerCase().endsWith("corp-beta.example")
					|| ap.EmailAddress.toLowerCase().endsWith("@corp-gamma.example")
					|| ap.EmailAddress.toLowerCase().endsWith("@corp-delta.example")
					|| ap.EmailAddress.toLowerCase().endsWith("corp-epsilon.example") 
					|| ap.EmailAddress.toLowerCase().endsWith("@corp-zeta.example") 
					|| ap.EmailAddress.toLowerCase().endsWith("@corp-eta.example")
					|| ap.EmailAddress.toLowerCase().endsWith("@corp-theta.example")))
					corp = true;
			
			else if (ap.ServerName != null &&
					(ap.ServerName.toLowerCase().endsWith(".corp-alpha.example") 
					 || ap.ServerName.toLowerCase().endsWith(".corp-iota.example") 
					 || ap.ServerName.toLowerCase().endsWith(".corp-delta.example") 
					 || ap.ServerName.toLowerCase().endsWith(".corp-zeta.example")
					 || ap.ServerName.toLowerCase().endsWith(".corp-beta.example") 
					))
				corp = true;
		}
		// These suffix lists must be kept identical to those in isSecureAccount(String, String).
		return corp;
	}
	
	/**
	 * A null account is never secure.
	 */
	public static boolean isSecureAccount(AccountParameters ap)
	{
		if(ap==null)
			return false;
		return isSecureAccount(ap.EmailAddress,ap.ServerName);
	}
	
	public static boolean isSecureAccount(String email, String server)
	{
		// Same email and server suffix rules as isCorpLicense, but without the notify-server
		// shortcut or any logging.
		return (email!=null && (
				email.toLowerCase().endsWith("corp-alpha.example")
				|| email.toLowerCase().endsWith("@corp-theta.example")
				|| email.toLowerCase().endsWith("@corp-gamma.example")
				|| email.toLowerCase().endsWith("@corp-delta.example") 
				|| email.toLowerCase().endsWith("corp-epsilon.example")
				|| email.toLowerCase().endsWith("@corp-zeta.example") 
				|| email.toLowerCase().endsWith("@corp-eta.example") 
				|| email.toLowerCase().endsWith("corp-beta.example")))
				|| (server != null && 
					(server.toLowerCase().endsWith(".corp-alpha.example") 
					 || server.toLowerCase().endsWith(".corp-delta.example") 
					 || server.toLowerCase().endsWith(".corp-iota.example") 
					 || server.toLowerCase().endsWith(".corp-zeta.example")
					 || server.toLowerCase().endsWith(".corp-beta.example") 
					))
				;

	}
	
	/**
	 * Reads an encrypted license file and decrypts it with the key from StoopidHelpers; any
	 * failure yields null.
	 */
	public static String getDynamicLicense(Context ctx)
	{
		String sLicense=null;
		try
		{
			// The first path is tried, then the second as a fallback.
			File fl = new File("/data/data/com.fennolix.touchdownpro/files"+File.separator+"temp.bin");
			if (fl.exists() ==false)
				fl = new File("/data/data/com.fennolix.touchdownpro"+File.separator+"temp.bin");
			
			if (fl.exists())
			{
				// The whole file is read into one buffer sized from its length.
				byte [] buff = new byte[(int)fl.length()];
				FileInputStream fis = new FileInputStream (fl);
				fis.read(buff);
				fis.close();
				sLicense = StoopidHelpers.decrypt(buff, StoopidHelpers.getEncryptionKey(ctx));
			}
		}
		catch (Exception ee)
		{
			
		}
		return sLicense;
	}
	
	/**
	 * Keys must be 11 or 13 characters; the first character selects the algorithm and the
	 * remaining characters are passed to it, and each algorithm checks its own length.
	 */
	public static boolean ValidateLicenseKey (String licenseKeyCase)
	{
		if ((licenseKeyCase != null) && (licenseKeyCase.equalsIgnoreCase(LICENSE_STATIC) == true) )
			return true;
		
		if ((licenseKeyCase == null) || ((licenseKeyCase.length()!=11) && (licenseKeyCase.length() !=13)))
		    return false;
		
		boolean valid=false;
		String licenseKey = licenseKeyCase.toLowerCase();
		
		// Cleared before any algorithm runs so a previous key's vendor line does not persist.
		mVendorSignatureLine = null;

		String algKey = licenseKey.substring(1);
		
		// A leading a is always rejected.
		if (licenseKey.startsWith("a"))
		{
			valid = false;
		}
		else if (licenseKey.startsWith("b"))
		{
			valid =  ValidateLicenseKeyAlgB(algKey);
		}
		else if (licenseKey.startsWith("k"))
		{
			valid =  ValidateLicenseKeyAlgK(algKey);
		}
		else if (StoopidHelpers.isDell() && licenseKey.startsWith("d"))
		{
			// The d prefix is accepted only when a StoopidHelpers build check passes; any unlisted
			// prefix leaves valid false.
			valid =  ValidateLicenseKeyAlgD(algKey);
		}
		
		return valid;
	}
	

	// Algorithm requirements
	// sum(0..4) == sum(5..9)
	// 0..4 != any 5..9
	private static boolean ValidateLicenseKeyAlgA(String licenseKeyCase) 
	{
		// Operates on exactly 10 characters.
		if ((licenseKeyCase == null) || (licenseKeyCase.length() != 10))
		    return false;

		boolean valid=false;
		String licenseKey = licenseKeyCase.toLowerCase();
		
		int sum1=0;
		int sum2=0;
				
		// Sums character codes of each half and rejects as soon as a first-half character appears
		// anywhere in the second half.
		for (int i=0;i<5;i++)
		{
			char curr = licenseKey.charAt(i);
			sum1+=(int)curr;
			sum2+=(int)licenseKey.charAt(i+5);

			// loop through 5 - 9
			for (int j=0;j<5;j++)
			{
				if (curr == licenseKey.charAt(j+5))
					return valid;
			}
		}
		
		if (sum1 == sum2)
			valid = true;
		
		return valid;
	}
	
	// Algorithm requirements
	// 0..4 are odd, 5..9 are even
	// any 0..4 != any 5..9
	private static boolean ValidateLicenseKeyAlgB(String licenseKeyCase) 
	{
		// The parity rules use character codes after lowercasing, so digit 1 (code 49) and letter
		// a (code 97) both count as odd.
		if ((licenseKeyCase == null) || (licenseKeyCase.length() != 10))
		    return false;
		
		boolean valid=false;
		String licenseKey = licenseKeyCase.toLowerCase();
		
		// This specific key is rejected and logged before the character rules run.
		if (licenseKey.equalsIgnoreCase("1111122222")) 
		{
			CallLogger.Log("ERROR : Pirated license key in use");
			return valid;
		}
		
		// Keys and values are the same character, so contains here behaves like a key lookup; it
		// rejects any character repeated within or across halves.
		Hashtable<Character,Character> seenChars = new Hashtable<Character,Character>();
		
		boolean bAlphaSeen = false;
		for (int i=0;i<5;i++)
		{
			char curr = licenseKey.charAt(i);
			char currhalf2 = licenseKey.charAt(i+5);

			// if even out of first half
			if (curr % 2 != 1)
				return valid;
			
			// if odd out of second half
			if (currhalf2 % 2 !=0)
				return valid;
			
			// loop through 5 - 9
			for (int j=0;j<5;j++)
			{
				if (curr == licenseKey.charAt(j+5))
					return valid;
			}
			
			// repeated
			if (seenChars.contains(curr) || seenChars.contains(currhalf2))
				return valid;
			
			seenChars.put(curr, curr);
			seenChars.put(currhalf2, currhalf2);
			
			// Despite the flag's name, the key is rejected only when every first-half character is
			// a digit and every second-half character is not. For example, 13579bdfhj passes
			// parity and uniqueness but fails here.
			if ((Character.isDigit(curr)==false) || (Character.isDigit(currhalf2)==true) )
				bAlphaSeen = true;
		}	

		if (bAlphaSeen==true)
			valid = true;
		
		return valid;
	}
	
	// Algorithm requirements
	// 0..4 are even, 5..9 are odd
	// any 0..4 != any 5..9
	private static boolean ValidateLicenseKeyAlgK(String licenseKeyCase) 
	{
		// Mirrors AlgB with the parity reversed: first-half codes must be even and second-half
		// codes odd.
		if ((licenseKeyCase == null) || (licenseKeyCase.length() != 10))
		    return false;
		
		boolean valid=false;
		String licenseKey = licenseKeyCase.toLowerCase();
		
		if (licenseKey.equalsIgnoreCase("1111122222")) 
		{
			CallLogger.Log("ERROR : Pirated license key in use");
			return valid;
		}

		Hashtable<Character,Character> seenChars = new Hashtable<Character,Character>();

		boolean bAlphaSeen = false;
		for (int i=0;i<5;i++)
		{
			char curr = licenseKey.charAt(i);
			char currhalf2 = licenseKey.charAt(i+5);

			// if odd out of first half
			if (curr % 2 != 0)
				return valid;
			
			// if even out of second half
			if (currhalf2 % 2 !=1)
				return valid;
			
			// loop through 5 - 9
			for (int j=0;j<5;j++)
			{
				if (curr == licenseKey.charAt(j+5))
					return valid;
			}
			
			// repeated
			if (seenChars.contains(curr) || seenChars.contains(currhalf2))
				return valid;
			
			seenChars.put(curr, curr);
			seenChars.put(currhalf2, currhalf2);

			// The same final rule as AlgB: reject only when the first half is all digits and the
			// second half has no digits.
			if ((Character.isDigit(curr)==false) || (Character.isDigit(currhalf2)==true) )
				bAlphaSeen = true;
		}	

		if (bAlphaSeen==true)
			valid = true;
		
		return valid;
	}
	
	// Algorithm requirements
	// 0..4 are even, 5..9 are odd
	// any 0..4 != any 5..9
	private static boolean ValidateLicenseKeyAlgD(String licenseKeyCase) 
	{
		// Checks parity and the cross-half match only; repeated characters and the digit rule are
		// not checked.
		if ((licenseKeyCase == null) || (licenseKeyCase.length() != 10))
		    return false;
		
		boolean valid=false;
		String licenseKey = licenseKeyCase.toLowerCase();

		for (int i=0;i<5;i++)
		{
			char curr = licenseKey.charAt(i);
			char currhalf2 = licenseKey.charAt(i+5);

			// if odd out of first half
			if (curr % 2 != 0)
				return valid;
			
			// if even out of second half
			if (currhalf2 % 2 !=1)
				return valid;
			
			// loop through 5 - 9
			for (int j=0;j<5;j++)
			{
				if (curr == licenseKey.charAt(j+5))
					return valid;
			}
		}	

		// Reached only when all five positions pass both parity checks.
		valid = true;
		
		return valid;
	}
	
	private static boolean ValidateLicenseKeyAlgF(String licenseKeyCase) 
	{
		// Works like AlgD on 12 characters split into two halves of six.
		if ((licenseKeyCase == null) || (licenseKeyCase.length() != 12))
		    return false;
		
		boolean valid=false;
		String licenseKey = licenseKeyCase.toLowerCase();

		for (int i=0;i<6;i++)
		{
			char curr = licenseKey.charAt(i);
			char currhalf2 = licenseKey.charAt(i+6);

			// if odd out of first half
			if (curr % 2 != 0)
				return valid;
			
			// if even out of second half
			if (currhalf2 % 2 !=1)
				return valid;
			
			// loop through 6 - 11
			for (int j=0;j<6;j++)
			{
				if (curr == licenseKey.charAt(j+6))
					return valid;
			}
		}	

		valid = true;
		
		return valid;
	}

	// check if running as the free edition
	public static boolean IsLite ()
	{
		// True only when decryption works and the user is neither licensed nor in demo mode.
		if (getRunMode()==LIC_LITE)
			return true;
		return false;
	}
	
	
	/**
	 * Shows the agreement for reading only; no acceptance is recorded.
	 */
	public static void showEULAPopup(final Activity pc)
	{
		// Only one EULA dialog is kept at a time, so any open one is closed first.
		if (CurrentEulaAlert!=null)
		{
			CurrentEulaAlert.dismiss();
			CurrentEulaAlert = null;
		}
		
		InputStream is;
		try
		{
			is = MainApp.Instance.getResources().openRawResource(R.raw.touchdown_eula_maps);
			BufferedReader br = new BufferedReader (new InputStreamReader(is));
			StringBuilder strEula = new StringBuilder();
			String s;
			
			// Line breaks are restored because readLine strips them.
			while ( (s = br.readLine())!=null)
			{
				strEula.append(s);
				strEula.append("\n");
			}
			
			// close
			br.close();
			is.close();

			
			AlertDialog.Builder bldr = new AlertDialog.Builder(pc);
			bldr.setTitle(R.string.license_agreement);
			
			WebView wv = new WebView(pc);
			// The resource text is rendered as HTML.
			wv.loadData(strEula.toString(), "text/html; charset=utf-8", "UTF-8");
			
			bldr.setView(wv);
			
			bldr.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						CurrentEulaAlert.dismiss();
						CurrentEulaAlert = null;
					}
				}
			);

			// If reading the resource throws, no dialog is shown and the reference stays null.
			CurrentEulaAlert = bldr.show();
	    	
		}
		catch (IOException e1)
		{
		}
	}
	
	/**
	 * Returns the acceptance state at call time; false means the agreement dialog has been shown,
	 * or was attempted, and the caller should wait for the user.
	 */
	public static boolean showEULAIfNecessary(final Activity pc)
	{
		boolean ret = isEULAAccepted();

		if (ret==false)
		{
			// dismiss any open EULA dialog
			if (CurrentEulaAlert!=null)
			{
				CurrentEulaAlert.dismiss();
				CurrentEulaAlert = null;
			}

			InputStream is;
			try
			{
				is = MainApp.Instance.getResources().openRawResource(R.raw.touchdown_eula_maps);
				BufferedReader br = new BufferedReader (new InputStreamReader(is));
				final StringBuilder strEula = new StringBuilder();
				String s;
				
				while ( (s = br.readLine())!=null)
				{
					strEula.append(s);
					strEula.append("\n");
				}
				
				// close
				br.close();
				is.close();
				
				AlertDialog.Builder bldr = new AlertDialog.Builder(pc);
				bldr.setTitle(R.string.license_agreement);
				
				WebView wv = new WebView(pc);
				wv.loadData(strEula.toString(), "text/html; charset=utf-8", "UTF-8");
				
				bldr.setView(wv);
				
				final Activity act = pc; 

				// Accept opens a second confirmation and passes along the exact text shown, which
				// is what gets stored.
				bldr.setPositiveButton(R.string.i_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								doAcceptEula(act, strEula.toString());
							}
						}
					);
					// Declining closes the calling activity.
					bldr.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								act.finish();
							}
						}
					);
	
					// Back-button dismissal is disabled, so the user must choose accept or cancel.
					bldr.setCancelable(false);
					
					CurrentEulaAlert = bldr.show();	    	
			}
			catch (IOException e1)
			{
			}
		}
		
		return ret;
	}
	
	/**
	 * Shared by both EULA dialogs so that opening one closes the other.
	 */
	protected static AlertDialog CurrentEulaAlert=null;

	protected static void doAcceptEula(final Activity pc, final String EULA) 
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(pc);
		bldr.setTitle(R.string.confirm);
		bldr.setMessage(R.string.do_you_accept_the_end_user_license_agreement_);
		final Activity act = pc;
		
		final String e = EULA;
		
		bldr.setPositiveButton(R.string.i_accept,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setEULAAccepted(e);
					try
					{
						// Exact class comparison, so subclasses of MDMRestoreWizard do not
						// advance.
						if(pc.getClass().equals(MDMRestoreWizard.class))
							((MDMRestoreWizard)pc).showNextIfAutostart();
					}
					catch (Exception ex)
					{
						System.out.println("Exception while confirming license acceptance" + ex.getMessage());
                        ex.printStackTrace();
                        CallLogger.Log("Exception while confirming license acceptance" + ex.getMessage());
					}
				}
			}
		);

		// Answering no closes the activity without recording anything.
		bldr.setNegativeButton(R.string.no,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					act.finish();
				}
			}
		);

		bldr.setCancelable(false);
		
		bldr.show();
	}
	
	private static void setEULAAccepted (String EULAHtm)
	{
		try
		{
			// MODE_PRIVATE overwrites any earlier file; the text is encoded with the platform
			// default charset. On failure the error is only logged, so acceptance is not recorded
			// and the agreement will be shown again.
			FileOutputStream fos = MainApp.Instance.openFileOutput("EULA.txt", Context.MODE_PRIVATE);
			fos.write(EULAHtm.getBytes());
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			System.out.println("Exception::setEULAAccepted" + e.getMessage());
            e.printStackTrace();
            CallLogger.Log("Exception::setEULAAccepted" + e.getMessage());
		}
		catch (IOException e)
		{
			System.out.println("Exception::setEULAAccepted" + e.getMessage());
            e.printStackTrace();
            CallLogger.Log("Exception::setEULAAccepted" + e.getMessage());
		}
		
	}
	
	private static boolean isEULAAccepted()
	{
		boolean accepted = false;
		try
		{
			FileInputStream fis = MainApp.Instance.openFileInput("EULA.txt");
			// Accepted only when the file exists and holds at least one byte; an empty file counts
			// as not accepted.
			if (fis.read()!=-1)
			{
				fis.close();
				accepted = true;
			}
		}
		catch (FileNotFoundException e)
		{
			// This path is expected on first run, before anything has been accepted.
			System.out.println("Exception::isEULAAccepted" + e.getMessage());
            e.printStackTrace();
            CallLogger.Log("Exception::isEULAAccepted" + e.getMessage());
			// file not found
		}
		catch (IOException e)
		{
			System.out.println("Exception::isEULAAccepted" + e.getMessage());
            e.printStackTrace();
            CallLogger.Log("Exception::isEULAAccepted" + e.getMessage());
			// cannot read
		}
		return accepted;
	}

	/**
	 * True only when the last CheckLicensing was licensed through the dynamic-license step.
	 */
	public static boolean IsDynamicLicense() {
		return mIsDynamicLicense;
	}
}
