/*
 * Base screen for the app's activities: it enforces a PIN lock, loads the account's security
 * configuration and offers shared UI helpers. onCreate loads the security configuration and
 * applies the theme, and onStart resolves the account and its config through initializePage.
 * onResume calls popPinQuestion2, which weighs the inactivity limit, the last entry time, reboot
 * detection, expiry and key state. It then either passes or launches the PIN screen: request 1005
 * to verify, or 1004 followed by 1006 to set up and confirm a PIN. Results return through
 * onPINActivityResult, which updates static session state shared by every activity
 * (mPINOKForSession, numFailedPINS, mCurrentPIN, mPinFailure) and saves the SecurityConfig. The
 * class also provides pinch detection, toolbar buttons and a screen switcher on a long BACK press.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennolix.crypto.PINManager;
import com.fennolix.daemon.DatabaseCompactionService;
import com.fennolix.daemon.PINLockSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.reflectors.PowerManagerReflector;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the base activity for the system, 
 * this gets information out of the icicle/bundle as well as provide convenience methods
 * for managing settings etc.
 */
public class BaseActivity extends AppCompatActivity implements RefreshableView, IPINPrompterBase
{

    /**
     * Toolbar that setupToolBarActions fills; while it is null, no action buttons are added.
     */
    protected Toolbar mActivityToolbar = null;
    // The tablet shell embedding this screen; null on phones
    protected BigNitroidMain mBigParent = null;
    /**
     * Theme id read from UIHelpers right after initTheme has applied the theme.
     */
    protected int mThemeId;

    protected Bundle oldState = null;
    // When set, staged files are not cleaned when the activity starts
    public boolean mDontClearStagedFiles = false;
    
    /*
     * stores the security configuration for the session
     */
    public SecurityConfig mSecurityConfig= null;
    /**
     * Account parameters taken from the service provider in initializePage; stays null when no
     * provider or parameters are found, which turns off easy screen switching on a long BACK
     * press.
     */
    public AccountParameters mAccountParams = null;
    /**
     * Handler and runnable handed to RefreshManager through getHandler and getRefresher; created
     * in onResume and cleared in onPause, so a paused screen offers no refresher.
     */
    protected Handler updateHandler = null;
    protected Runnable updateRunnable = null;
    
    /**
     * Makes sure keys are initialised, then sets window flags: screenshots are blocked when the
     * policy helper says so, and hardware acceleration is requested when it is enabled app-wide,
     * except on devices matched by isAnySonyDevice. Any exception from the flag setup is
     * swallowed, so window tweaks cannot stop creation.
     */
    protected void doOnCreate()
    { 
        MainApp.Instance.checkAndInitKeys();
            
            try
            {
                if (StoopidHelpers.preventScreenshots())
                {
                    CallLogger.Log(true, "******** preventScreenshots policy is enabled");

                    StoopidHelpers.PreventScreenShots(this.getWindow());
                }
                
                if (!StoopidHelpers.isAnySonyDevice())
                {
                    if (MainApp.bEnableHardwareAcceleration)
                    {
                    	this.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                    }                        
                }
            } catch (Exception e){}
    }
    
    /**
     * Failed-entry counter shared by every activity in the process; raised by increaseAttemptCount
     * and by the 1005 result path, and reset to 0 after a correct PIN.
     */
    static int numFailedPINS = 0;
    /**
     * Session-wide verdict written by popPinQuestion2 and onPINActivityResult; true means the
     * current PIN check passed for all screens.
     */
    public static boolean mPINOKForSession = false;

    /**
     * Set by changePIN so that the next successful verification moves straight on to choosing a
     * new PIN.
     */
    static boolean mChangingPIN = false;
    /**
     * Time in ms of the last poke, read by isOKForBackground.
     */
    public static long LastOpenTime = 0;
    /**
     * Reason the last entry was rejected; sent as the failure text of the next new-PIN prompt and
     * cleared at the start of every PIN result.
     */
    static String mPinFailure = null;
    /**
     * True while a verification screen is outstanding; a second launch then reorders the existing
     * screen to the front instead of stacking another.
     */
    public static boolean mbPINQueryActive = false;
    /**
     * Time compaction was last scheduled, which limits poke to one scheduling per hour.
     */
    public static long LastPokeTime = 0;

    /**
     * Counts one failed PIN and returns whether another try is allowed; without a last-good config
     * only the count changes. With a limit of 5, the third failure shows "2 attempts remaining"
     * and returns true. The fifth failure makes the count 5, which is not below 5, so a background
     * wipe starts and false is returned. A limit of 0 or less allows unlimited tries.
     */
    public static boolean increaseAttemptCount(Activity parentAct)
    {
        boolean bFailPermitted = false;

        numFailedPINS++;
        if (SecurityConfig.mLastGood != null)
        {
            // check if we are to lockdown and notify
            int num = PolicyManager.polMaxDevicePasswordFailedAttempts();
            if (num > 0 && numFailedPINS < num)
            {
                String sTriesLeft = String.format(MainApp.Instance.getString(R.string._d_attempts_remaining), num-numFailedPINS);
                UIHelpers.showToast(parentAct, sTriesLeft);
                bFailPermitted = true;
            }
            else
            {
                if (num > 0)
                {
                    StoopidHelpers.startBGWipe("Wrong PIN entered too many times");
                }
                else
                {
                    bFailPermitted = true;
                }
            }
        }
        
        return bFailPermitted;
    }

    /**
     * Returns true once more than 15 minutes (900,000 ms) have passed since the last poke. A
     * LastOpenTime of 0, meaning no poke yet, always yields true.
     */
    public static boolean isOKForBackground()
    {
        Calendar cal = Calendar.getInstance();
        long now = cal.getTimeInMillis();
        if (now - LastOpenTime > 15L * 60L *1000L)
        {
            // we are past the quiet time, meaning that we may need to resume the screen
            return true;
        }
        return false;
    }


   

    /**
     * Routes database opening through DBHelpers, so activity databases are opened the same way and
     * created when missing.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory)
    {
        return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
    }

    /**
     * A locked app finishes the activity instead of building the page. Otherwise the account and
     * security config are loaded, staged files are cleaned in the background unless
     * mDontClearStagedFiles is set, and managed app configuration is started.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (MainApp.isAppLocked())
        {
            finish();
        }
        else
        {
            initializePage();
            
            if (mDontClearStagedFiles == false)
            {	
                SecurityConfig.cleanStagedFilesBG();
            }

            MDMBase.startupAppConfig();
        }
    }

    /*
     * Initialize the theme for the application
     * We can do it at our whim, this should be invoked
     * from a location where we will look in settings and
     * then set the theme appropriately
     */
	protected void initTheme()
	{
		UIHelpers.initTheme(this, false);
		mThemeId = UIHelpers.getCurrentTheme();
	}

	public void setBigParent(BigNitroidMain bigParent)
	{
		mBigParent = bigParent;
	}
	
    /**
     * The security configuration is loaded and the theme applied before super.onCreate, so the
     * window is built with that theme. Failures in the format reset or the window setup are logged
     * and do not stop creation. Here licensing is checked only in run modes 2 and 3;
     * initializePage checks it again with the provider for any non-zero mode.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // check mdm status asynchronously
        MainApp.MDMCheckAsync();
        PINManager.loadSecurityConfiguration();

        initTheme();
        
        super.onCreate(savedInstanceState);

        setStatusBarColor();

        try 
        {   	
            // reset the flag on the base level so all activities pick up the changed time format
            MainApp.reset24HourFormatFlag();
            
            doOnCreate();
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception ", e);
        }

        BaseServiceProvider.clearExceptions();

        if (LicenseHelpers.getRunMode() == 3 || LicenseHelpers.getRunMode() == 2) 
        {
            LicenseHelpers.CheckLicensing(this);
        }

    }
    /*
     * Applies the themed status bar color when the default theme is in use
     */
    private void setStatusBarColor() {
        // Runs only above API level 19 and only with the default theme; the status bar colour
        // comes from the theme attribute, with the cyan-orange colour as fallback.
        if (Build.VERSION.SDK_INT > 19 && UIHelpers.isCurrentThemeDefault()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(UIHelpers.getThemedColor(this, R.attr.SYMStatusBarColor,
                    getResources().getColor(R.color.sym_cyan_orange)));
        }
    }

    public static void poke()
    {
        poke(true);
    }

    /**
     * Stores the current time as LastOpenTime. With bScheduleCleanup it also schedules database
     * compaction when none has been scheduled yet or at least an hour (3,600,000 ms) has passed; a
     * poke 30 minutes after the last scheduling only updates the time.
     */
    public static void poke(boolean bScheduleCleanup)
    {
        Calendar cal = Calendar.getInstance();
        LastOpenTime = cal.getTimeInMillis();
        if (bScheduleCleanup){
            /*
             * schedule database compaction services
             */
            if(LastPokeTime == 0 || (LastOpenTime - LastPokeTime) >= (60*60*1000))
            {
                LastPokeTime = LastOpenTime;
                DatabaseCompactionService.scheduleNext(MainApp.Instance);
            }
        }
    }
    /*
     * This is the function that always asks for a PIN and is called by the 
     * onresume etc. there are cases when we don't want this to happen and will call other callers.
     * The default one though relies on this
     */
    protected boolean needsPINPrompt(){ 
        // Subclasses return false to skip the automatic prompt in onResume and on screen-on.
        return true;
    }


    /**
     * Looks up the service provider for the fixed mail account name, checks MDM presence, reads
     * the security config for the account ID and re-applies system policies with it. Returns true
     * only when a config was read. Errors in the database step are ignored, and mAccountParams is
     * still set; any outer failure yields false.
     */
    protected boolean initializePage()
    {
        boolean bret = false;
        try
        {
            //get the account information
            BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
            if( bsp != null && bsp.mAccountParams != null )
            {
                MDMBase.checkMDMPresence();

                SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
                try
                {
                    mSecurityConfig = SecurityConfig.getConfig(db, bsp.mAccountParams.AccountID);
                    // enforce the current system policies again for this account
                    bsp.reEnforceSystemPolicies(mSecurityConfig);
                    int iRunMode = LicenseHelpers.getRunMode();
                    if (iRunMode != 0) 
                    {
                        LicenseHelpers.CheckLicensing(this,bsp);
                    }
                }
                catch (Exception e) {}
                
                mAccountParams = bsp.mAccountParams;
                
                if (mSecurityConfig != null)
                {
                    bret = true;
                }
            }
        } 
        catch (Exception ex)
        {
        } 
        return bret;
    }

    /**
     * Entry point used by callers; all the logic lives in popPinQuestion2.
     */
    public static boolean popPinQuestion(IPINPrompterBase pin, Activity act)
    {
        return popPinQuestion2(pin, act);
    }

    //Create and send an intent to pull up the PIN entry activity
    public static boolean popPinQuestion2(IPINPrompterBase pin, Activity act)
    {
        // Returns true when the check passes without a prompt; otherwise it launches a PIN screen
        // and returns false. When startPIN returns false, every check is skipped. endPIN is called
        // here only on success; after a launched prompt it is left to the finally block in
        // onPINActivityResult.
        boolean bPINOK = true;

        if (!PINEntry.startPIN())
        {
            return bPINOK;
        }
        
        // If pin is not needed based on the account at least, we can skip the checks
        if (pin.getSecurityConfig() != null && pin.getAccountParams().enablePIN())
        {
            // The inactivity limit is in seconds: with a 300 s limit and a last entry 400 s ago,
            // diff is 400 > 300 and a prompt is needed. A negative diff, meaning the stored entry
            // time lies after now, also forces a prompt. Without a limit, only a reboot since the
            // last prompt forces one.
            int locktime = PolicyManager.polMaxInactivityTimeDeviceLock();
            if (locktime > 0)
            {
                Date lastPinPromptTime = pin.getSecurityConfig().getLastEntryTime();
                if (lastPinPromptTime != null)
                {

                    CallLogger.Log("Last PIN prompt:" + DateFormat.format(Constants.getDFMT_DATETIME_FULL(), lastPinPromptTime).toString());
                    // check if the last PIN entry was long enough before
                    Calendar cal = Calendar.getInstance();
                    long now = cal.getTimeInMillis();

                    long diff = now - lastPinPromptTime.getTime();
                    diff /= 1000;
                    if (diff < 0 || diff > locktime)
                    {
                        bPINOK = false;
                        CallLogger.Log("Time diff was :" + diff + ", Max is:" + locktime);
                        StoopidHelpers.emergencyLog("last PIN diff is "+ diff+ ", Max is:" + locktime);
                    }
                    else if(rebooted(pin))
                    {
                        bPINOK = false;
                    }
                }else
                {
                    StoopidHelpers.emergencyLog("last PIN time is null");
                    bPINOK = false;
                }
            }
            else if(rebooted(pin))
            {
                bPINOK = false;
            }

            mPINOKForSession = bPINOK;

            // Later checks can only lower the verdict: an expired config clears it, a stored PIN
            // or a PINManager PIN must exist, and when PINManager has a PIN its keys must be
            // loaded.
            if (pin.getSecurityConfig().isExpired())
            {
                mPINOKForSession = false;
            }

            mPINOKForSession = mPINOKForSession && (!StoopidHelpers.isNullOrEmpty(pin.getSecurityConfig().PINIfRequired)
                    || PINManager.hasPINSet());

            if (PINManager.hasPINSet())
            {
                mPINOKForSession = mPINOKForSession && PINManager.keysAreLoaded();
                if (!mPINOKForSession) { CallLogger.Log(true, "Whoops, pins are not found to be loaded, may have to prompt for PIN"); }
            }

            bPINOK = mPINOKForSession;
        }

        int nLength = 0;
        if (!bPINOK)
        {
            CallLogger.Log("PIN is NOT ok, and no pin window active, so popping up");

            // No stored PIN, plus either no PINManager PIN or a first entry waiting in
            // mCurrentPIN, means setup: a pending first entry leads to confirmation (request
            // 1006), otherwise to a fresh entry (request 1004).
            if (pin.getSecurityConfig().PINIfRequired == null && (!PINManager.hasPINSet()|| mCurrentPIN != null))
            {
                StoopidHelpers.emergencyLog("PIN is not OK, and internal PIN is null");
                // If a PIN was just entered, ask for it again to confirm it;
                // otherwise ask for a new PIN.
                setNewPIN(mCurrentPIN != null, pin, act);
                return false;
            }

            //Show PIN intent screen
            Intent data = new Intent();
            // Verification prompt: action 2 with request 1005. The minimum length is the policy
            // value unless a PIN is stored, in which case its length is sent; a stored 6-character
            // PIN sends 6 even if the policy asks for 4.
            data.setAction("windroid.PIN");
            //tell the prompt what we want
            data.putExtra("windroid.extra.PIN_ACTION", 2L);
            nLength = PolicyManager.polMinDevicePasswordLength();
            if (pin.getSecurityConfig().PINIfRequired != null && pin.getSecurityConfig().PINIfRequired.length() > 0){
                nLength = pin.getSecurityConfig().PINIfRequired.length();
            }
            data.putExtra("windroid.extra.PIN_MIN_LEN", (long) nLength);
            // must set ALPHANUMERIC properly for prompter to do the right thing
            data.putExtra("windroid.extra.PIN_ALPANUMERIC", pin.getSecurityConfig().isComplexPIN());

            // A prompt already showing is reordered to the front instead of a second one being
            // stacked; CLEAR_TOP also removes activities above it.
            if( mbPINQueryActive )
            {
                data.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }

            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            act.startActivityForResult(data, 1005);

            CallLogger.Log("Popping PIN screen");
            mbPINQueryActive = true;
        }
        else
        {
            // On success the entry time is refreshed and saved only while the screen is on, so a
            // check made with the screen off does not extend the inactivity window.
            if (pin.getSecurityConfig() != null)
            {
                if(PowerManagerReflector.isScreenOn()) {
                    pin.getSecurityConfig().setLastPinTime(new Date());
                    updateSecurityConfig(pin);
                }else{
                    CallLogger.logSyncEvent("WARN", "PIN activity not logged, screen is not on");
                }
            }
        }
        // Calls that reach this point drop any pending first entry; the setup branch returns
        // earlier and keeps it for the confirmation step.
        mCurrentPIN = null;
        if (bPINOK)
        {
            PINEntry.endPIN();
        }
        return bPINOK;
    }

    /**
     * Detects a reboot since the last prompt by comparing uptime with the time elapsed since
     * LastPINPromptTime. With a prompt 10 minutes (600,000 ms) ago and 2 hours of uptime, the
     * device stayed on, giving false. With only 5 minutes of uptime it restarted after the prompt,
     * giving true. A null prompt time also gives true.
     */
    private static boolean rebooted(IPINPrompterBase pin){
        Date now = new Date();
        Date lastPinPromptTime = pin.getSecurityConfig().LastPINPromptTime;


        if( lastPinPromptTime != null)
        {
            long timesinceprompt = now.getTime() - lastPinPromptTime.getTime();
            if (SystemClock.elapsedRealtime() > timesinceprompt)
            {
                return false; // uptime covers the time since the last prompt, so no reboot since
            }
        }

        return true;
    }


    /**
     * Drops cached database handles, opens a fresh one and saves the prompter's security config.
     * Save errors are ignored, so callers cannot tell whether the write succeeded.
     */
    private static void updateSecurityConfig(IPINPrompterBase pin)
    {
        BaseServiceProvider.cleanupDatabases();
        SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance,false, false);
        try
        {
            String error = "";
            pin.getSecurityConfig().save(db, error);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Resets the last entry time to the epoch and saves it, so with an inactivity limit the next
     * check sees a huge diff and asks for the current PIN. mChangingPIN then sends a correct entry
     * on to choosing a new PIN. Does nothing without a security config.
     */
    protected static void changePIN(IPINPrompterBase pin, Activity act)
    {
        SecurityConfig sc = pin.getSecurityConfig();
        if (sc != null)
        {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(act,false);
            sc.setLastPinTime(new Date(0));//reset last pin prompt time
            sc.save(db, null);
            mChangingPIN = true;
            popPinQuestion(pin, act);
        }
    }

    /**
     * Launches the PIN screen either to choose a PIN (action 1, request 1004) or to confirm it
     * (action 3, request 1006). The failure text is the last rejection reason when there is one,
     * otherwise the policy instructions, so the user sees why the previous attempt was refused.
     */
    public static void setNewPIN(boolean bConfirm, IPINPrompterBase pin, Activity act)
    {
        //Show PIN intent screen
        Intent data = new Intent();
        data.setAction("windroid.PIN");
        //tell the prompt what we want
        data.putExtra("windroid.extra.PIN_ACTION", bConfirm ? 3L:1L);
        //tell the prompt on the rules
        data.putExtra("windroid.extra.PIN_MIN_LEN", (long)PolicyManager.polMinDevicePasswordLength());

        // must set ALPHANUMERIC properly for prompter to do the right thing
        data.putExtra("windroid.extra.PIN_ALPANUMERIC", pin.getSecurityConfig().isComplexPIN());
        if (mPinFailure != null)
        {
            data.putExtra("windroid.extra.PIN_FAILURE", mPinFailure);

        } else
        {
            data.putExtra("windroid.extra.PIN_FAILURE", getPINInstructions(pin, act));
        }

        CallLogger.Log("Starting activity to capture PIN");
        act.startActivityForResult(data, bConfirm ? 1006 : 1004);
    }

    /**
     * Joins the policy messages in order: minimum length when above 0, letters and numbers when
     * alphanumeric PINs are required, then the non-letter count when that is also above 0. Returns
     * an empty string without a config or when no rule applies.
     */
    protected static String getPINInstructions(IPINPrompterBase pin, Activity act)
    {
        StringBuilder sb = new StringBuilder();

        if (pin.getSecurityConfig() == null)
        {
            return "";
        }

        if (PolicyManager.polMinDevicePasswordLength() > 0)
        {
            String s = String.format(act.getString(R.string.pin_must_be_at_least_d_digits_long_), PolicyManager.polMinDevicePasswordLength());
            sb.append(s);
        }

        if (PolicyManager.polAlphanumericDevicePasswordRequired())
        {
            sb.append(act.getString(R.string.pin_must_have_both_numbers_and_letters_));

            if (PolicyManager.polMinDevicePasswordComplexCharacters() > 0)
            {
                String s = String.format(act.getString(R.string.pin_must_have_at_least_d_non_letters), PolicyManager.polMinDevicePasswordComplexCharacters());
                sb.append(s);
            }
        }

        return sb.toString();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        // Every activity result is offered to the PIN handler, which ignores request codes other
        // than the three PIN ones.
        super.onActivityResult(reqCode, resCode, data);
        
        onPINActivityResult(reqCode, resCode, data, (IPINPrompterBase)this, this);
    }

    /**
     * Result code 106 only signals new data. For the PIN request codes, a cancelled or empty
     * result hides the task, clears the stored PIN, ends the session and finishes the activity. A
     * new entry (1004, or result 1) is validated and held for confirmation, and a matching
     * confirmation (1006) stores it. A verification (1005) checks the entry and applies the
     * attempt limit. The finally block ends the PIN entry begun in popPinQuestion2.
     */
    public static void onPINActivityResult(int reqCode, int resCode, Intent data, IPINPrompterBase pin, Activity act)
    {
        if (resCode == 106)
        {
            pin.onDataAvailable();
            return;
        }
        else if (reqCode == 1004 ||
                reqCode == 1006 ||
                reqCode == 1005)
        {
            try
            {
                boolean bSuccess = false;
                String pins = null;

                // Cleared first, so a rejection reason survives only when this result sets a new
                // one.
                mPinFailure = null;
                mbPINQueryActive = false;

                CallLogger.Log("Return from PIN activity");

                if (!((resCode == Activity.RESULT_OK || resCode == 1) && data != null))
                {
                	CallLogger.Log(true, "Resetting PIN, data NULL situation");
                    // we also tuck in the move to background
                    act.moveTaskToBack(true);

                    // either the user cancelled or there was some other failure
                    pin.getSecurityConfig().PINIfRequired = null;
                    mPINOKForSession = false;
                    act.finish();
                    return;
                }
                else
                {
                    //give the next prompt to get the PIN inputted again
                    if (reqCode == 1004 || reqCode == 1006 || resCode == 1)
                    {
                        pins = data.getStringExtra("windroid.extra.SELECTED_PIN");
                        if( reqCode == 1004 || resCode == 1)
                        {
                            StringBuilder pinErr = new StringBuilder();
                            // An entry that breaks policy records the reason and clears session
                            // state; when PINManager holds no PIN, the next resume finds neither a
                            // stored PIN nor a pending entry and asks for a fresh PIN with the
                            // reason shown.
                            if (!pin.getSecurityConfig().isValidPIN(pins, pinErr, act))
                            {
                            	CallLogger.Log(true, "Resetting PIN, the entered one is invalid");
                                mCurrentPIN = null;
                                mPinFailure = pinErr.toString();

                                pin.getSecurityConfig().PINIfRequired = null;
                                mPINOKForSession = false;
                                pin.getSecurityConfig().setLastPinTime(null);
                                updateSecurityConfig(pin);
                                return;
                            } 
                            else
                            {
                            	CallLogger.Log(true, "Resetting PIN, it needs verification");
                                // A valid first entry is held in mCurrentPIN while the session
                                // stays unverified, so the next resume leads to the confirmation
                                // prompt.
                                mCurrentPIN = pins;
                                pin.getSecurityConfig().PINIfRequired = null;
                                mPINOKForSession = false;
                                pin.getSecurityConfig().setLastPinTime(null);
                                updateSecurityConfig(pin);
                                return;
                            }
                        }
                        else if (reqCode == 1006)
                        {
                            StringBuilder pinErr = new StringBuilder();
                            // The confirmation must equal the first entry exactly; on a mismatch
                            // both are dropped and setup restarts with a fresh entry.
                            if (!mCurrentPIN.equals(pins))
                            {
                                mPinFailure = pinErr.toString();
                                CallLogger.Log(true, "Resetting PIN, the verification doesnt match original");
                                pin.getSecurityConfig().PINIfRequired = null;
                                mPINOKForSession = false;
                                pin.getSecurityConfig().setLastPinTime(null);
                                updateSecurityConfig(pin);
                                mCurrentPIN = null;
                                return;
                            }
                            }
                        // Reached only through a matching confirmation, because every new-entry
                        // path returns above; the PIN, entry time and change time are saved
                        // together.
                        pin.getSecurityConfig().setPIN(pins);
                        pin.getSecurityConfig().setLastPinTime(new Date());
                        pin.getSecurityConfig().LastPinChangeTime = new Date();
                        updateSecurityConfig(pin);
                        bSuccess = true;
                    }

                    if (reqCode == 1005 && resCode == Activity.RESULT_OK && data != null)
                    {
                        pins = data.getStringExtra("windroid.extra.SELECTED_PIN");
                        // With a PINManager PIN, the entry is checked against it. Otherwise the
                        // entry is passed to setCurrentPIN and must equal the stored PIN, or is
                        // accepted when no PIN is stored.
                        if (PINManager.hasPINSet())
                        {
                            if (PINManager.validatePIN(pins, false))
                            {
                                StringBuilder pinErr = new StringBuilder();
                                // A correct PIN that breaks current policy or has expired still
                                // unlocks, but a new PIN is requested at once with the reason.
                                // Suppressing the prompt keeps the following resume from asking
                                // for verification again.
                                if (!pin.getSecurityConfig().isValidPIN(pins, pinErr,
                                        MainApp.Instance, false) || pin.getSecurityConfig().isExpired())
                                {
                                    // we have to prompt! 
                                    if (pin.getSecurityConfig().isExpired())
                                    {
                                        mPinFailure = MainApp.Instance.getString(R.string.your_pin_has_expired);
                                    }
                                    else
                                    {
                                        mPinFailure = pinErr.toString();
                                    }
                                    pin.setSuppressPIN(true);
                                    setNewPIN(false, pin, act);
                                }
                                // Success resets the failure count and records LastPINPromptTime,
                                // which rebooted compares with uptime.
                                numFailedPINS = 0;
                                bSuccess = true;
                                pin.getSecurityConfig().LastPINPromptTime = new Date();
                                updateSecurityConfig(pin);
                                //check for the widget refresh
                                RefreshManager.forceWidgetUpdates();
                                pin.onDataAvailable();

                                if (mChangingPIN)
                                {
                                    mChangingPIN = false;
                                    setNewPIN(false, pin, act);
                                    return;
                                }
                            }
                            else // not valid pin, so increase count and check...
                            {
                                // With a limit of 3, the first wrong PIN from a count of 0 shows
                                // "2 attempts remaining" and returns, leaving the session
                                // unverified. Reaching 3 starts the wipe and finishes the screen;
                                // with no limit only a toast appears.
                                numFailedPINS++;
                                int num = PolicyManager.polMaxDevicePasswordFailedAttempts();
                                if (num > 0 && numFailedPINS < num)
                                {
                                    String sTriesLeft = String.format(act.getString(R.string._d_attempts_remaining), num-numFailedPINS);
                                    UIHelpers.showToast(act, sTriesLeft);
                                    return;
                                }
                                else
                                {
                                    // check if we are to lockdown and notify
                                    if (num > 0)
                                    {
                                        StoopidHelpers.startBGWipe("Wrong PIN entered too many times");
                                        act.finish();
                                    }
                                    else
                                    {
                                        String smsg = MainApp.Instance.getString(R.string.wrong_pin_entered);
                                        UIHelpers.showToast(act, smsg);
                                    }
                                }
                            }
                        }
                        else
                        {
                            //set the computed PIN
                            PINManager.setCurrentPIN(pins);
                            if (pin.getSecurityConfig().PINIfRequired == null ||
                                    pin.getSecurityConfig().PINIfRequired.equals(pins))
                            {
                                StringBuilder pinErr = new StringBuilder();
                                if (!pin.getSecurityConfig().isValidPIN(pins, pinErr,
                                        MainApp.Instance, false) || pin.getSecurityConfig().isExpired())
                                {
                                    // we have to do this again
                                    if (pin.getSecurityConfig().isExpired())
                                    {
                                        mPinFailure = MainApp.Instance.getString(R.string.your_pin_has_expired);
                                    }
                                    else
                                    {
                                        mPinFailure = pinErr.toString();
                                    }
                                    pin.setSuppressPIN(true);
                                    setNewPIN(false, pin, act);
                                }
                                numFailedPINS = 0;
                                bSuccess = true;
                                pin.getSecurityConfig().LastPINPromptTime = new Date();
                                updateSecurityConfig(pin);
                                //check for the widget refresh
                                RefreshManager.forceWidgetUpdates();
                                if (mChangingPIN)
                                {
                                    mChangingPIN = false;
                                    setNewPIN(false, pin, act);
                                    return;
                                }
                            }
                            else // not valid pin, so increase count and check...
                            {
                                numFailedPINS++;
                                int num = PolicyManager.polMaxDevicePasswordFailedAttempts();
                                if (num > 0 && numFailedPINS < num)
                                {
                                    String sTriesLeft = String.format(act.getString(R.string._d_attempts_remaining), num-numFailedPINS);
                                    UIHelpers.showToast(act, sTriesLeft);
                                    return;
                                }
                                else
                                {
                                    // check if we are to lockdown and notify
                                    if (num > 0)
                                    {
                                        StoopidHelpers.startBGWipe("Wrong PIN entered too many times");
                                        act.finish();
                                    }
                                    else
                                    {
                                        String smsg = MainApp.Instance.getString(R.string.wrong_pin_entered);
                                        UIHelpers.showToast(act, smsg);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only a successful verification or a matching confirmation sets the verdict true
                // here; every other path that gets this far leaves it false.
                CallLogger.Log("Setting PINOK for session " + bSuccess);
                mPINOKForSession = bSuccess;
            }
            finally
            {
                PINEntry.endPIN();
            }
        }
    }
       
    /**
     * The default reaction to new data is a widget refresh; subclasses may add screen updates.
     */
    @Override
    public void onDataAvailable()
    {
    	// we do this for the account itself...
    	RefreshManager.forceWidgetUpdates();
    	
    }

    /**
     * Counts characters that are not digits: "a1b2" gives 2, and null or empty gives 0.
     */
    private static int numNonSimpleDigits(String pin)
    {
        int nNonSimple = 0;

        if (pin != null && pin.length() != 0)
        {
            for (int i = 0; i < pin.length(); i++)
            {
                if (!Character.isDigit(pin.charAt(i)))
                {
                    nNonSimple++;
                }
            }
        }

        return nNonSimple;
    }

    /**
     * First PIN entry held between the new-PIN and confirmation prompts; shared by all activities.
     */
    public static String mCurrentPIN = null;

    @Override
    public void onPause()
    {
    	// Clears the refresher and then re-registers with RefreshManager, so it finds no handler
    	// while the screen is paused. Also unregisters the screen-on receiver set up in onResume,
    	// arms the PIN lock alarm and stops the screenshot listener. Any exception here is
    	// swallowed.
    	try
    	{
	        updateHandler = null;
	        updateRunnable = null;
	        RefreshManager.registerRefresher(this);
	        unregisterReceiver(mWakeUpReceiver);
	        super.onPause();
	
	        //Once we pause, check if we have to set a PIN alarm and trigger that off
    		PINLockSvc.setPINAlarm();
	        
	        
	        endScreenCapture();
	        
	        System.gc();
    	}
    	catch (Exception ex){ }
    }
    
    protected void endScreenCapture()
    {
        StoopidHelpers.endScreencapListener();
    }
    
    @Override
    public void onResume()
    {
        // Starts the screenshot listener and prompts unless the one-shot suppression flag is set,
        // then clears that flag so only one resume is skipped. Also pokes the activity time,
        // creates the refresher for RefreshManager and registers a screen-on receiver, so turning
        // the screen on while this activity is shown repeats the PIN check.
        super.onResume();

        StoopidHelpers.startScreencapListener();

        // if we are in a state when we need to check the PIN, then prompt
        if (!mbSuppressPINPrompt && needsPINPrompt())
        {
            popPinQuestion(this, this);			
        }

        mbSuppressPINPrompt = false;

        //init the poke
        poke();


        updateHandler = new Handler();
        updateRunnable = new Thread()
        {
            @Override
            public void run()
            {
            	doRefreshView();
            }
        };
    	RefreshManager.registerRefresher(this);

        // Captured so the anonymous receiver can pass this activity as both prompter and host.
        BaseActivity activity = this;
        mWakeUpReceiver = new BroadcastReceiver()
        {
            // Called when the screen turns on
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (!mbSuppressPINPrompt && needsPINPrompt())
                {
                    popPinQuestion(activity,activity);
                }
            }
        };
        // receive intent on screen on, always.
        registerReceiver(mWakeUpReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));

    // Arms the PIN lock alarm on resume as well as on pause.
    PINLockSvc.setPINAlarm();
    }


    BroadcastReceiver mWakeUpReceiver = null;

    @Override
    public void onDestroy()
    {
        // Cached databases are released whenever an activity of this kind is destroyed.
        super.onDestroy();
        
        //Since we are destroying, delete the cached databases
        BaseServiceProvider.cleanupDatabases();
    }
 
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public Handler getHandler()
    {
        return updateHandler;
    }

    @Override
    public Runnable getRefresher()
    {
        return updateRunnable;
    }

    @Override
    public VIEW_TYPE getViewType()
    {
        // The base screen reports no view type.
        return null;
    }

    @Override
    public void doRefreshView()
    {
    	//empty method
    }

    // A long press of the BACK key switches screens or returns to the home screen
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        // A long BACK press on any screen but the main one opens the switcher dialog when easy
        // switching is on. Otherwise it launches the main screen, and the event is still passed on
        // to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
           	if (!BaseActivity.this.getClass().equals(NitroidMain.class))
           	{
                // we have to pop up the application selection menu
                if (mAccountParams != null && mAccountParams.getEasyScreenSwitching())
                {
                    showDialog(11);
                    return true;
                }

                LaunchMainScreen(this);
           	}
        }

        return super.onKeyLongPress(keyCode, event);
    }


    public static void LaunchMainScreen(Activity act)
    {
        // Brings the main screen forward with CLEAR_TOP, which removes activities above an
        // existing instance. Big-screen devices load account info first; both branches target the
        // same class.
        Intent data = new Intent();
        data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // lets see if we have to take into account a big screen device
        if (StoopidHelpers.isBigScreenDevice(act))
        {
            BaseServiceProvider.getAccountInfo(act, "Exchange Mail");
            data.setClassName(act, NitroidMain.class.getName());
       }
        else
        {
            data.setClassName(act, NitroidMain.class.getName());
        }

        act.startActivity(data);
    }

	@Override
	public void pokeActivity() 
	{
		poke();
	}

	@Override
	public AccountParameters getAccountParams() 
	{
		return mAccountParams;
	}

	@Override
	public SecurityConfig getSecurityConfig() 
	{
		return mSecurityConfig;
	}

    public boolean mbSuppressPINPrompt = false;
	@Override
	public void setSuppressPIN(boolean b) 
	{
		mbSuppressPINPrompt = b;
	}

    @Override
	public boolean getSuppressPIN()
	{
		return mbSuppressPINPrompt;
	}

    @Override
	public boolean getPINActive()
	{
		return mbPINQueryActive;
	}

    @Override
	public void setPINActive(boolean b)
	{
		mbPINQueryActive = b;
	}

	
	/**
	 * Uptime of the last handled pinch step; limits zoom changes to one per 200 ms.
	 */
	private long mLastGestureTime;

    /**
     * Change in the distance between the two pointers since the previous move.
     */
    protected float dist_delta;
	
	//following vars are used in finding 
	// vector operations  for pinch and offseting finger touches on screen. 
    protected float x1, x1_pre;
    protected float y1, y1_pre;
    
    protected float x2, y2;
    
    
    public static final int GROW = 0x0000;
    public static final int SHRINK = 0x0001;
    
    /**
     * Current scale; zoom in fires only below MAX_SCALE and zoom out only above MIN_SCALE.
     */
    protected float x_scale = 1f, y_scale = 1f;
    
    /**
     * Pointer distances, -1 before the first measurement.
     */
    protected float dist_curr = -1, dist_pre = -1;
    
    
    public static final float ZOOM = 0.1f;
    public static final float MAX_SCALE = 2.5f;
    public static final float MIN_SCALE = 0.5f;
    
    public static final int DURATION = 150;

  
    
    /**
     * Tracks two-finger moves and returns true when the event belongs to a pinch. Each two-pointer
     * move measures the distance between the pointers, and at most every 200 ms the change chooses
     * zoom in (grew), zoom out (shrank) or nothing (equal). Pointers at (0,0) and (30,40) are 50
     * apart; with a previous 40 the delta is 10, so onZoomIn runs if x_scale is below 2.5. The
     * first measurement compares with -1, so it counts as growth.
     */
    public boolean onHandlePinchTouch(MotionEvent event)
    {
        final int action = event.getAction();

        final int action_local = action & MotionEvent.ACTION_MASK;

        int p_count = event.getPointerCount();

        boolean bNeedZoom = false;
        switch (action_local)
        {
           case MotionEvent.ACTION_UP:
           {
        	   // After a pinch, the next up event is consumed so lifting the fingers does not act
        	   // as a tap; otherwise the up continues into the pointer-down handling below.
        	   if(mSuppressNextUp)
        	   {
        		   mSuppressNextUp = false;
        		   return true;
               }
           }
            case 5: // same value as action_point_down in equal to 5 
                x1_pre = event.getX(0);
                y1_pre = event.getY(0);
                
                // a single-finger up is not taken as a pinch
                bNeedZoom = false;
                mLastGestureTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                x1 = event.getX(0);
                y1 = event.getY(0);

                if (p_count > 1)
                {
                    x2 = event.getX(1);
                    y2 = event.getY(1);
                    dist_curr = (float) Math.sqrt((Math.pow((x2 - x1), 2)
                            + Math.pow((y2 - y1), 2)));

                    dist_delta = dist_curr - dist_pre;
                    
                    bNeedZoom = true;
                    
                    // Moves arriving within 200 ms of the last handled step only update the stored
                    // positions.
                    long now = SystemClock.uptimeMillis();
                    
                    // ensure we wait for a bit to avoid flurry of changes...
                    if ((now - mLastGestureTime) > 200)
                    {
                        mLastGestureTime = 0;

                        int ret_value_act = 0;

                        if (dist_delta > 0)
                        {
                            ret_value_act = GROW;
                        }
                        else
                        {
                            if (dist_curr == dist_pre)
                            {
                                ret_value_act = 2;
                            }
                            else
                            {
                                ret_value_act = SHRINK;
                            }
                        }

                        switch (ret_value_act)
                        {
                            case GROW:
                                if (x_scale < MAX_SCALE)
                                {
                                    onZoomIn();
                                }
                                break;
                            case SHRINK:
                                if (x_scale > MIN_SCALE)
                                {
                                    onZoomOut();
                                }
                                break;
                            default:
                                break;
                        }

                        mLastGestureTime = now;
                    }

                    // The previous values advance on every two-finger move, throttled ones
                    // included, so each delta compares consecutive moves.
                    x1_pre = x1;
                    y1_pre = y1;
                    dist_pre = dist_curr;
                    mSuppressNextUp = true;
                }
                break;

            case 262: 
                // Forcing a count of 1 reports this event as not part of a pinch.
                p_count = 1;
                break;
        }

        // Any other event that still carries more than one pointer is reported as a pinch.
        if (p_count > 1) {bNeedZoom = true; }
        return bNeedZoom;
    }
    
    /**
     * Set after a two-finger move so that the following up event is consumed.
     */
    boolean mSuppressNextUp = false;

    /**
     * Hook for subclasses; the base class does not zoom.
     */
    protected void onZoomOut()
    {
    }
    
    
    protected void onZoomIn()
    {
        
    }

    protected String getControlText(int id)
    {
        // Returns the trimmed text of the EditText with this id, or null when it is blank; "  "
        // gives null.
        EditText txt = (EditText) findViewById(id);
        String s = txt.getText().toString().trim();
        if (s.length() == 0)
        {
            s = null;
        }
        return s;
    }
    
    protected void setControlText(int id, String val)
    {
        EditText txt = (EditText) findViewById(id);
        txt.setText(val);
    }
    
    protected void bundleState(Bundle outState, String tag, long time)
    {
        outState.putLong(tag, time);
    }
    
    protected void unBundleState(Bundle state, String key, int ControlID)
    {
        // Reads the saved string and puts it into the control; a missing key sets null text.
        String val = state.getString(key);
        setControlText(ControlID, val);
    }
    
    protected void bundleState(Bundle outState, String tag, String controlText)
    {
        // Null or empty text is saved as "", so the key is present after saving.
        outState.putString(tag, StoopidHelpers.isNullOrEmpty(controlText) ? "" : controlText);
    }
    
    protected void restoreSavedState()
    {
        
    }
    
    protected void saveState()
    {
        
    }
        
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 11 is the screen switcher opened by a long BACK press; any other id yields null.
        Dialog dlg = null;
        
        switch (id)
        {
        case 11:
        	dlg = new DlgSwitcher(this);
        	break;
        default:
            break;
        }
        
        return dlg;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dlg)
    {
        // Each time the switcher is shown, its title is set and its cancel flag reset, so an
        // earlier cancel does not carry over.
        switch (id)
        {
        case 11:
        	dlg.setTitle(R.string.menu_calendar_goto);

            DlgSwitcher sn = (DlgSwitcher)dlg;
            sn.Cancelled = false;
            sn.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// nothing to do on dismiss
				}
			});
        	
            break;
        }
    }

    public void setupToolBarActions(final ArrayList<Integer> buttonDrawableIds) {
        // Rebuilds the toolbar action area with one ripple-backed ImageView per drawable id. Each
        // button is tagged with its id so onActionBarItemClicked can tell buttons apart through
        // getTag. A null list hides the area, and nothing happens without a toolbar or an action
        // layout.
        if(mActivityToolbar != null) {
            LinearLayout actionButtonsLayout = (LinearLayout)(mActivityToolbar.findViewById(R.id.actionButtonsLayout));
            if(actionButtonsLayout != null) {
                actionButtonsLayout.setVisibility(View.VISIBLE);
                actionButtonsLayout.removeAllViews();
                if(buttonDrawableIds != null && buttonDrawableIds.size() >= 0) {
                    for (Integer id : buttonDrawableIds){
                        final ImageView btn = new ImageView(this);
                        btn.setBackgroundResource(R.drawable.sym_circular_ripple_effect);
                        btn.setImageResource(id);
                        btn.setTag(id);
                        btn.setOnClickListener(toolBarActionClickListener);
                        actionButtonsLayout.addView(btn);
                    }
                } else {
                    actionButtonsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Single listener shared by all toolbar buttons; it forwards the click to the overridable
     * handler.
     */
    private View.OnClickListener toolBarActionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onActionBarItemClicked(v);
        }
    };

    /**
     * Subclasses override this to react; the clicked view's tag holds the drawable id it was built
     * with.
     */
    protected void onActionBarItemClicked(View v) {
        //to be overridden , based on the tool bar clicks
    }
}
