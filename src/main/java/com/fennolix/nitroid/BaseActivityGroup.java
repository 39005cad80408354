/*
 * Provides a base ActivityGroup that keeps its screens behind a PIN check and gives subclasses
 * pinch-zoom and refresh hooks. onStart loads the account's SecurityConfig through initializePage.
 * onResume calls popPinQuestion, which uses policy timeouts, expiry, reboot detection and key
 * state to decide whether the session is still unlocked, and otherwise launches the "windroid.PIN"
 * activity. Its results come back through onActivityResult into onPINActivityResult, which
 * validates or stores the PIN, counts failures against policy and may start a background wipe. PIN
 * session state lives in static fields of BaseActivity, so it is shared by every screen that uses
 * these static helpers.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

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
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

/**
 * Implements both RefreshableView and IPINPrompterBase, so the static PIN helpers can receive this
 * object as both the prompter and the Activity.
 */
public class BaseActivityGroup extends ActivityGroup implements RefreshableView, IPINPrompterBase {
	/**
	 * Loaded by initializePage on each onStart. It stays null when no "Exchange Mail" account is
	 * found or loading fails, and several static helpers dereference getSecurityConfig() without
	 * checking.
	 */
	protected SecurityConfig			mSecurityConfig			= null;

	protected AccountParameters			mAccountParams			= null;

	/**
	 * Created in onResume and cleared in onPause, so RefreshManager only sees a handler while the
	 * screen is in the foreground.
	 */
	protected Handler					updateHandler			= null;

	protected Runnable					updateRunnable			= null;

	/**
	 * When true, neither onResume nor the screen-on receiver prompts for the PIN. It is set before
	 * a forced new-PIN entry and reset to false by initializePage.
	 */
	protected boolean					mbSuppressPINPrompt= false;

	/**
	 * A new receiver is registered on every onResume and unregistered in onPause.
	 */
	BroadcastReceiver					mWakeUpReceiver= null;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing NitroidMain in the task
	 * instead of stacking a second copy.
	 */
	public static void LaunchMainScreen(Context context) {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClassName(context, NitroidMain.class.getName());
		context.startActivity(intent);
	}

	/**
	 * Backdates the last PIN time to the epoch and sets mChangingPIN before prompting. After the
	 * old PIN verifies, onPINActivityResult sees the flag and opens the new-PIN flow. Does nothing
	 * when there is no config.
	 */
	protected static void changePIN(IPINPrompterBase promptBase, Activity act) {
		SecurityConfig config = promptBase.getSecurityConfig();
		if (config != null) {
			SQLiteDatabase db = BaseServiceProvider.getDatabase(act, false);
			config.setLastPinTime(new Date(0));
			config.save(db, null);
			BaseActivity.mChangingPIN = true;
			popPinQuestion(promptBase, act);
		}
	}

	/**
	 * Returns "" without a config. Otherwise it appends the length, alphanumeric and non-letter
	 * rules in that order, each only when policy requires it, with no separator added between
	 * them.
	 */
	protected static String getPINInstructions(IPINPrompterBase promptBase, Activity act) {
		String pinIns = "";

		SecurityConfig cfg = promptBase.getSecurityConfig();

		if (cfg == null)
			return pinIns;

		StringBuilder sb = new StringBuilder();
		if (PolicyManager.polMinDevicePasswordLength() > 0)
			sb.append(String.format(act.getString(R.string.pin_must_be_at_least_d_digits_long_), PolicyManager.polMinDevicePasswordLength()));
		if (PolicyManager.polAlphanumericDevicePasswordRequired()) {
			sb.append(act.getString(R.string.pin_must_have_both_numbers_and_letters_));
			if (PolicyManager.polMinDevicePasswordComplexCharacters() > 0)
				sb.append(String.format(act.getString(R.string.pin_must_have_at_least_d_non_letters), PolicyManager.polMinDevicePasswordComplexCharacters()));
		}
		pinIns = sb.toString();
		return pinIns;
	}

	/**
	 * Increments the shared failure count but applies policy only when SecurityConfig.mLastGood is
	 * set; otherwise it returns false. Example with 5 allowed: after the 4th failure 4 < 5, so it
	 * shows "1 remaining" and returns true; the 5th starts a wipe and returns false. With 0
	 * allowed, attempts are unlimited and it returns true.
	 */
	public static boolean increaseAttemptCount(Activity act) {
		boolean bLetThemIn = false;

		BaseActivity.numFailedPINS++;
		if (SecurityConfig.mLastGood != null) {
			int numAttemptsAllowed = PolicyManager.polMaxDevicePasswordFailedAttempts();
			if (numAttemptsAllowed > 0 && BaseActivity.numFailedPINS < numAttemptsAllowed) {
				UIHelpers.showToast(act, String.format(MainApp.Instance.getString(R.string._d_attempts_remaining), numAttemptsAllowed - BaseActivity.numFailedPINS));
				bLetThemIn = true;
			} else {
				if (numAttemptsAllowed > 0)
					StoopidHelpers.startBGWipe("Wrong PIN entered too many times");
				else
					bLetThemIn = true;
			}
		}

		return bLetThemIn;
	}

	/**
	 * LastOpenTime is refreshed by poke on every onResume and pokeActivity call.
	 */
	public static boolean isOKForBackground() {
		// true if the app was last opened more than 15 minutes ago
		if ((Calendar.getInstance().getTimeInMillis() - BaseActivity.LastOpenTime) > 900000L)
			return true;
		return false;
	}

	/**
	 * resultCode 106 short-circuits to onDataAvailable for any request code. Apart from that, only
	 * request codes 1004, 1005 and 1006 are handled.
	 */
	public static void onPINActivityResult(int requestCode, int resultCode, Intent data, IPINPrompterBase promptBase, Activity activity) {
		// request codes: 1004 set new PIN, 1006 re-enter new PIN, 1005 verify PIN
		if (resultCode == 106) {
			promptBase.onDataAvailable();
			return;
		} else if (requestCode == 1004 || requestCode == 1006 || requestCode == 1005) {
			boolean pinOk = false;
			BaseActivity.mPinFailure = null;
			BaseActivity.mbPINQueryActive = false;
			CallLogger.Log("Return from PIN activity");
			// Accepts RESULT_OK (-1) or 1. For 1005, a result of 1 is treated as a new-PIN entry
			// inside the single-pass do block below. A cancel or missing data takes the else
			// branch.
			if ((resultCode == Activity.RESULT_OK || resultCode == 1) && data != null) {
				if (requestCode == 1004 || requestCode == 1006 || requestCode == 1005) {
					do {
						if (requestCode == 1004 || requestCode == 1006 || resultCode == 1) {
							
							String newPin = data.getStringExtra("windroid.extra.SELECTED_PIN");
							StringBuilder fail = new StringBuilder();
							// First entry (1004, or result 1): both branches return. A valid PIN
							// is parked in mCurrentPIN to await confirmation, while an invalid one
							// records the reason for the next prompt. setPIN is therefore never
							// reached from here.
							if (requestCode == 1004 || resultCode == 1) {
								if (!promptBase.getSecurityConfig().isValidPIN(newPin, fail, activity)) {
									BaseActivity.mCurrentPIN = null;
									BaseActivity.mPinFailure = fail.toString();
									promptBase.getSecurityConfig().PINIfRequired = null;
									BaseActivity.mPINOKForSession = false;
									promptBase.getSecurityConfig().setLastPinTime(null);
									updateSecurityConfig(promptBase);
	
									return;
								} else {
									BaseActivity.mCurrentPIN = newPin;
									promptBase.getSecurityConfig().PINIfRequired = null;
									BaseActivity.mPINOKForSession = false;
									promptBase.getSecurityConfig().setLastPinTime(null);
									updateSecurityConfig(promptBase);
									return;
								}
							} else if (requestCode == 1006) {
								// Confirmation (1006) depends on mCurrentPIN having been set by an
								// earlier 1004 result. On a mismatch, fail is still empty, so
								// mPinFailure becomes "" and the pending PIN is discarded.
								if (!BaseActivity.mCurrentPIN.equals(newPin)) {
									BaseActivity.mPinFailure = fail.toString();
									promptBase.getSecurityConfig().PINIfRequired = null;
									BaseActivity.mPINOKForSession = false;
									promptBase.getSecurityConfig().setLastPinTime(null);
									updateSecurityConfig(promptBase);
									BaseActivity.mCurrentPIN = null;
									return;
								}
							}
	
							// Reached only by a 1006 confirmation that matches. It commits the PIN
							// and stamps both the prompt time and the change time.
							promptBase.getSecurityConfig().setPIN(newPin);
							promptBase.getSecurityConfig().setLastPinTime(new Date());
							promptBase.getSecurityConfig().LastPinChangeTime = new Date();
							updateSecurityConfig(promptBase);
							pinOk = true;
						}
					} while (false);
	
					// Verification of an existing PIN. After a 1006 commit the request code is not
					// 1005, so this block is skipped.
					if (requestCode == 1005 && resultCode == Activity.RESULT_OK && data != null) {
						String newPin = data.getStringExtra("windroid.extra.SELECTED_PIN");
						// There are two stores. When PINManager holds a PIN it does the check;
						// otherwise the entry is compared with SecurityConfig.PINIfRequired.
						if (PINManager.hasPINSet()) {
							if (!PINManager.validatePIN(newPin, false)) {
								BaseActivity.numFailedPINS++;
								int numAttemptsAllowed = PolicyManager.polMaxDevicePasswordFailedAttempts();
								// Uses the same counting as increaseAttemptCount. Below the limit
								// it shows a toast and returns, leaving the prompt screen open. At
								// the limit it wipes and finishes. With no limit (0) it shows
								// "wrong PIN" and finishes.
								if (numAttemptsAllowed > 0 && BaseActivity.numFailedPINS < numAttemptsAllowed) {
									UIHelpers.showToast(activity, String.format(activity.getString(R.string._d_attempts_remaining), numAttemptsAllowed - BaseActivity.numFailedPINS));
									return;
								} else if (numAttemptsAllowed > 0) {
									StoopidHelpers.startBGWipe("Wrong PIN entered too many times");
									activity.finish();
								} else
									UIHelpers.showToast(activity, MainApp.Instance.getString(R.string.wrong_pin_entered));
								activity.finish();
							} else {
								StringBuilder fail = new StringBuilder();
								// A correct PIN that breaks current complexity policy, or has
								// expired, still unlocks the session. It also suppresses further
								// prompts and forces entry of a new PIN.
								if (!promptBase.getSecurityConfig().isValidPIN(newPin, fail, MainApp.Instance, false) || promptBase.getSecurityConfig().isExpired()) {
									if (promptBase.getSecurityConfig().isExpired())
										BaseActivity.mPinFailure = MainApp.Instance.getString(R.string.your_pin_has_expired);
									else
										BaseActivity.mPinFailure = fail.toString();
									promptBase.setSuppressPIN(true);
									setNewPIN(false, promptBase, activity);
								}
								BaseActivity.numFailedPINS = 0;
								pinOk = true;

								promptBase.getSecurityConfig().LastPINPromptTime = new Date();
								updateSecurityConfig(promptBase);
								RefreshManager.forceWidgetUpdates();
								promptBase.onDataAvailable();
								// mChangingPIN comes from changePIN. Once the old PIN is verified,
								// the set-new-PIN screen opens.
								if (BaseActivity.mChangingPIN) {
									BaseActivity.mChangingPIN = false;
									setNewPIN(false, promptBase, activity);
									return;
								}
							}
						} else {
							// With no PINManager PIN, the entry is passed to PINManager first. A
							// null PINIfRequired accepts any entry.
							PINManager.setCurrentPIN(newPin);

							if (promptBase.getSecurityConfig().PINIfRequired == null || promptBase.getSecurityConfig().PINIfRequired.equals(newPin)) {
								StringBuilder fail = new StringBuilder();
								if (!promptBase.getSecurityConfig().isValidPIN(newPin, fail, MainApp.Instance, false) || promptBase.getSecurityConfig().isExpired()) {
									if (promptBase.getSecurityConfig().isExpired())
										BaseActivity.mPinFailure = MainApp.Instance.getString(R.string.your_pin_has_expired);
									else
										BaseActivity.mPinFailure = fail.toString();
									promptBase.setSuppressPIN(true);
									setNewPIN(false, promptBase, activity);
								}
								BaseActivity.numFailedPINS = 0;
								pinOk = true;

								promptBase.getSecurityConfig().setLastPinTime(new Date());
								updateSecurityConfig(promptBase);
								RefreshManager.forceWidgetUpdates();
								if (BaseActivity.mChangingPIN) {
									BaseActivity.mChangingPIN = false;
									setNewPIN(false, promptBase, activity);
									return;
								}
							} else {
								BaseActivity.numFailedPINS++;
								int numAttemptsAllowed = PolicyManager.polMaxDevicePasswordFailedAttempts();
								if (numAttemptsAllowed > 0 && BaseActivity.numFailedPINS < numAttemptsAllowed) {
									UIHelpers.showToast(activity, String.format(activity.getString(R.string._d_attempts_remaining), numAttemptsAllowed - BaseActivity.numFailedPINS));
									return;
								} else if (numAttemptsAllowed > 0) {
									StoopidHelpers.startBGWipe("Wrong PIN entered too many times");
									activity.finish();
								} else
									UIHelpers.showToast(activity, MainApp.Instance.getString(R.string.wrong_pin_entered));
								activity.finish();
							}
						}
					}
				}
			} else {
				// Cancelled or returned without data: the task is sent to the background and the
				// session is marked locked.
				activity.moveTaskToBack(true);
				promptBase.getSecurityConfig().PINIfRequired = null;
				BaseActivity.mPINOKForSession = false;
				activity.finish();
				return;
			}
			CallLogger.Log("Setting PINOK for session " + pinOk);

			// Paths that return early leave mPINOKForSession as they set it. Paths that finish
			// after too many failures reach here with pinOk false.
			BaseActivity.mPINOKForSession = pinOk;
		}
	}

	/**
	 * Updates LastOpenTime, which isOKForBackground reads, and reschedules database compaction.
	 */
	public static void poke() {
		BaseActivity.LastOpenTime = Calendar.getInstance().getTimeInMillis();
		DatabaseCompactionService.scheduleNext(MainApp.Instance);
	}

	public static boolean popPinQuestion(IPINPrompterBase promptBase, Activity activity) {
		return popPinQuestion2(promptBase, activity);
	}

	/**
	 * Returns false without prompting when PINEntry.startPIN() fails. retVal stays true when there
	 * is no config or PIN is disabled for the account.
	 */
	public static boolean popPinQuestion2(IPINPrompterBase promptBase, Activity activity) {
		boolean retVal = true;
		if (!PINEntry.startPIN()) {
			retVal = false;
		} else {
			if (promptBase.getSecurityConfig() != null && promptBase.getAccountParams().enablePIN()) {
				int maxTime = PolicyManager.polMaxInactivityTimeDeviceLock();
				if (maxTime > 0) {
					Date lastPinet = promptBase.getSecurityConfig().LastPINPromptTime;
					if (lastPinet != null) {
						// The difference is in seconds. Example: with maxTime 300, a prompt 400 s
						// ago locks the session. A negative difference, from a clock moved back,
						// also locks it.
						long diff = (Calendar.getInstance().getTimeInMillis() - lastPinet.getTime()) / 1000;
						if (diff < 0 || diff > maxTime) {
							BaseActivity.mPINOKForSession = false;
							StoopidHelpers.emergencyLog("PIN Prompt time diff is " + diff + ", Max is:" + maxTime);
						} else
							BaseActivity.mPINOKForSession = !rebooted(promptBase);
					} else {
						BaseActivity.mPINOKForSession = false;
						StoopidHelpers.emergencyLog("last PIN prompt is NULL");
					}
				} else
					BaseActivity.mPINOKForSession = !rebooted(promptBase);

				if (promptBase.getSecurityConfig().isExpired()) {
					BaseActivity.mPINOKForSession = false;
					StoopidHelpers.emergencyLog("PIN has expired");
				}
				// The session also needs a stored PIN, either a non-empty PINIfRequired or a
				// PINManager PIN. With a PINManager PIN, its keys must be loaded as well.
				BaseActivity.mPINOKForSession = BaseActivity.mPINOKForSession && ( !StoopidHelpers.isNullOrEmpty(promptBase.getSecurityConfig().PINIfRequired) || PINManager.hasPINSet());
				if (PINManager.hasPINSet())
					BaseActivity.mPINOKForSession = BaseActivity.mPINOKForSession && PINManager.keysAreLoaded();
				retVal = BaseActivity.mPINOKForSession;
			}
			if (!retVal) {
				CallLogger.Log("PIN is NOT ok, and no pin window active, so popping up");
				// If no PIN exists anywhere, or a new PIN is awaiting confirmation, this goes to
				// setNewPIN. A non-null mCurrentPIN selects the confirmation flow (action 3,
				// request 1006).
				if (promptBase.getSecurityConfig().PINIfRequired == null && (!PINManager.hasPINSet() || BaseActivity.mCurrentPIN != null) ) {
					StoopidHelpers.emergencyLog("PIN is not OK, and internal PIN is null");
					setNewPIN(BaseActivity.mCurrentPIN != null, promptBase, activity);
					return false;
				} else {
					Intent pinIntent = new Intent();
					pinIntent.setAction("windroid.PIN");
					// Action 2 means verify. The minimum-length hint is the stored PINIfRequired
					// length when present, so a 6-character PIN sends 6; otherwise it sends the
					// policy minimum.
					pinIntent.putExtra("windroid.extra.PIN_ACTION", 2L);
					int min = PolicyManager.polMinDevicePasswordLength();
					pinIntent.putExtra("windroid.extra.PIN_MIN_LEN", (long) (promptBase.getSecurityConfig().PINIfRequired != null && promptBase.getSecurityConfig().PINIfRequired.length() > 0 ? promptBase.getSecurityConfig().PINIfRequired.length()	: min));
					pinIntent.putExtra("windroid.extra.PIN_ALPANUMERIC", promptBase.getSecurityConfig().isComplexPIN());
					// If a query is already showing, FLAG_ACTIVITY_REORDER_TO_FRONT brings the
					// existing PIN screen forward instead of adding another.
					if (BaseActivity.mbPINQueryActive)
						pinIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					activity.startActivityForResult(pinIntent, 1005);
					BaseActivity.mbPINQueryActive= true;
				}
			} else {
				
			// When unlocked, the last PIN time is refreshed and persisted, which restarts the
			// inactivity window.
			if( promptBase.getSecurityConfig() != null ){
				promptBase.getSecurityConfig().setLastPinTime(new Date());
				updateSecurityConfig(promptBase);
			}

			}
			// The pending new PIN is always dropped, and PINEntry.endPIN runs only when the check
			// passed.
			BaseActivity.mCurrentPIN = null;
			if (retVal)
				PINEntry.endPIN();
		}

		return retVal;
	}

	/**
	 * Compares the wall-clock gap since the last prompt with elapsedRealtime, the milliseconds
	 * since boot. Example: last prompt 2 h ago with 30 min uptime means the device booted since
	 * then, so it returns true. A null last prompt also returns true.
	 */
	private static boolean rebooted(IPINPrompterBase promptBase) {
		Date ct = new Date();
		Date last = promptBase.getSecurityConfig().LastPINPromptTime;
		if (last != null) {
			long diff = ct.getTime() - last.getTime();
			if (SystemClock.elapsedRealtime() > diff) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Action 1 with request 1004 asks for a first entry; action 3 with request 1006 asks for
	 * confirmation. The failure extra carries the last failure text, or the policy instructions
	 * when there is none.
	 */
	protected static void setNewPIN(boolean bChangingPIN, IPINPrompterBase promptBase, Activity activity) {
		Intent pinIntent = new Intent();
		pinIntent.setAction("windroid.PIN");
		pinIntent.putExtra("windroid.extra.PIN_ACTION", bChangingPIN ? 3L : 1L);
		pinIntent.putExtra("windroid.extra.PIN_MIN_LEN", (long) PolicyManager.polMinDevicePasswordLength());
		pinIntent.putExtra("windroid.extra.PIN_ALPANUMERIC", promptBase.getSecurityConfig().isComplexPIN());

		if (BaseActivity.mPinFailure != null)
			pinIntent.putExtra("windroid.extra.PIN_FAILURE", BaseActivity.mPinFailure);
		else
			pinIntent.putExtra("windroid.extra.PIN_FAILURE", getPINInstructions(promptBase, activity));
		CallLogger.Log( "Starting activity to capture PIN");
		activity.startActivityForResult(pinIntent, bChangingPIN ? 1006 : 1004);
	}

	/**
	 * Policy seconds are converted to milliseconds, so 300 becomes 300000. No alarm is set when
	 * policy disables the PIN or the timeout is 0.
	 */
	private void setPINAlarm() {
		if (PolicyManager.polDevicePasswordEnabled()) {
			int maxTime = PolicyManager.polMaxInactivityTimeDeviceLock();
			if (maxTime > 0) {
				PINLockSvc.setAlarm(maxTime * 1000, this);
			}
		}
	}

	/**
	 * Cleans up databases before opening a fresh handle. Save errors are swallowed, so a failed
	 * save leaves the change in memory only.
	 */
	private static void updateSecurityConfig(IPINPrompterBase promptBase) {
		BaseServiceProvider.cleanupDatabases();
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false, false);
		try {
			promptBase.getSecurityConfig().save(db, "");
		} catch (Exception e) {
		}
	}


	/**
	 * mThemeId may be changed by subclasses before onCreate. 0x1000000 is the window's
	 * hardware-acceleration flag, and it is skipped on Sony devices.
	 */
	protected void doOnCreate() {
		setTheme(mThemeId);

		if (StoopidHelpers.preventScreenshots())
			StoopidHelpers.PreventScreenShots(getWindow());

		try {
			if (StoopidHelpers.isAnySonyDevice()) {
			} else if (MainApp.bEnableHardwareAcceleration)
				getWindow().setFlags(0x1000000, 0x1000000);
		} catch (Exception exc) {
		}
	}

	public void doRefreshView() {

	}

	public AccountParameters getAccountParams() {
		return mAccountParams;
	}

	public Handler getHandler() {
		return updateHandler;
	}

	public boolean getPINActive(){
		return BaseActivity.mbPINQueryActive;
	}

	
	public Runnable getRefresher() {
		return updateRunnable;
	}

	public SecurityConfig getSecurityConfig() {
		return mSecurityConfig;
	}

	public boolean getSuppressPIN() {
		return mbSuppressPINPrompt;
	}

	public VIEW_TYPE getViewType() {
		return null;
	}

	/**
	 * Returns true only when an Exchange account exists and its SecurityConfig loads.
	 * mAccountParams is still assigned when config loading throws, and any exception yields false.
	 */
	protected boolean initializePage() {

		BaseServiceProvider nspExch = null;

		boolean bRet = false;
		try {
			nspExch = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");

			if (nspExch != null && nspExch.mAccountParams != null) {
				MDMBase.checkMDMPresence();
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);

				try {
					mSecurityConfig = SecurityConfig.getConfig(db, nspExch.mAccountParams.AccountID);
					nspExch.reEnforceSystemPolicies(mSecurityConfig);
					if (LicenseHelpers.getRunMode() != 0)
						LicenseHelpers.CheckLicensing(this, nspExch);
				} catch (Exception exc) {
				}

				mAccountParams = nspExch.mAccountParams;
				mbSuppressPINPrompt = false;

				bRet = mSecurityConfig != null;
			}
		} catch (Exception exc) {

		}

		return bRet;
	}

	
	/**
	 * Subclasses override this to return false and skip the resume and screen-on PIN prompts.
	 */
	protected boolean	needsPINPrompt(){ 
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is passed to the PIN handler. Request codes other than 1004, 1005 and 1006
		// are ignored unless resultCode is 106.
		onPINActivityResult(requestCode, resultCode, data, this, this);
	}


	protected int mThemeId= R.style.TDActionBarTheme;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keys and the security configuration are loaded before super.onCreate, and a licensing
		// check runs only in run modes 2 and 3.
		MainApp.Instance.checkAndInitKeys();
		PINManager.loadSecurityConfiguration();
		UIHelpers.initTheme(this, false);
		super.onCreate(savedInstanceState);
		try {
			MainApp.reset24HourFormatFlag();

			doOnCreate();
		} catch (Exception exc) {
		}

		BaseServiceProvider.clearExceptions();
		
		if( LicenseHelpers.getRunMode() == 3 || LicenseHelpers.getRunMode() == 2 )
		  LicenseHelpers.CheckLicensing(this);
	}

	public void onDataAvailable() {
		// will refresh widget
		RefreshManager.forceWidgetUpdates();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Pinch outcomes; the value 2 marks an unchanged distance and triggers nothing.
	 */
	public static final int GROW = 0, SHRINK = 1;

	protected float x1, x2, y1, y2, x1_pre, y1_pre, dist_delta;

	protected float x_scale= 1.0f, y_scale= 1.0f;
	
	/**
	 * Bounds compared with x_scale before the onZoomIn or onZoomOut hooks are called.
	 */
	public static final float MIN_SCALE= 0.5f, MAX_SCALE= 2.5f;

	public static final int DURATION = 150;
	
	protected View mActionBarView;
	
	public static final float ZOOM = 0.10f;
	
	/**
	 * Starts at -1, so the first two-finger move gives a positive delta: a distance of 200 gives a
	 * delta of 201, which counts as GROW once 200 ms have passed since the last gesture.
	 */
	protected float dist_curr= -1.0f, dist_pre = -1.0f;

	private long mLastGestureTime;
	
	/**
	 * Returns true only while more than one pointer is down, so single-finger events fall through
	 * to the caller. An unsuppressed ACTION_UP falls through into the pointer-down case and resets
	 * the anchor point and gesture time.
	 */
	public boolean onHandlePinchTouch(MotionEvent ev) {
		boolean bHandled = true;
		final int action = ev.getAction();
		final int actionCode = action & MotionEvent.ACTION_MASK;
		final int PMASK= MotionEvent.ACTION_POINTER_DOWN;
		int pointerCount= ev.getPointerCount();
		switch (actionCode) {
		case MotionEvent.ACTION_UP:
			if (mSuppressNextUp) {
				mSuppressNextUp = false;
				return bHandled;
			}
		case PMASK: 
			x1_pre = ev.getX(0);
			y1_pre = ev.getY(0);
			mLastGestureTime = SystemClock.uptimeMillis();
			break;
		case MotionEvent.ACTION_MOVE:
			x1 = ev.getX(0);
			y1 = ev.getY(0);
			if( pointerCount > 1 ){
			x2 = ev.getX(1);
			y2 = ev.getY(1);
			dist_curr = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
			

			dist_delta = dist_curr - dist_pre;
			
			long now = SystemClock.uptimeMillis();
			// react to at most one zoom step per 200 ms
			if ((now - mLastGestureTime) > 200L) {

				mLastGestureTime = 0;
				// Example: dist_pre 180 and dist_curr 150 give -30, so SHRINK, and onZoomOut runs
				// if x_scale is above 0.5.
				int action2 = dist_delta > 0 ? GROW : dist_curr == dist_pre ? 2 : SHRINK;

				switch (action2) {
				case GROW:
					if (x_scale < MAX_SCALE)
						onZoomIn();
					break;
				case SHRINK:
					if (x_scale > MIN_SCALE)
						onZoomOut();
					break;
				}
				mLastGestureTime = now;
			}
			
			x1_pre = x1;
			y1_pre = y1;
			dist_pre = dist_curr;

			// The ACTION_UP ending a pinch is swallowed, so it is not treated as a tap.
			mSuppressNextUp= true;
		}
			
			break;
		// Forcing a count of 1 makes this event return false.
		case MotionEvent.ACTION_POINTER_2_UP:
			pointerCount = 1;
			break;
		default:
			break;
		}

		bHandled = pointerCount > 1 ;

		return bHandled;
	}

	boolean	mSuppressNextUp= false;
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long back press on any screen other than NitroidMain returns to the main screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && !getClass().equals(NitroidMain.class))
			LaunchMainScreen(this);
		return super.onKeyLongPress(keyCode, event);
	}
	
	@Override
	public void onPause() {
		// If unregisterReceiver throws, for example because no receiver was registered, the catch
		// skips the alarm, listener and gc steps that follow.
		try {
			updateHandler = null;
			updateRunnable = null;
			RefreshManager.registerRefresher(null);
			super.onPause();
			unregisterReceiver(mWakeUpReceiver);
			setPINAlarm();
			StoopidHelpers.endScreencapListener();
			System.gc();
		} catch (Exception exc) {

		}
	}

	public void onResume() {
		super.onResume();
		StoopidHelpers.startScreencapListener();
		// The prompt runs before the refresher and receiver are registered, so a fresh resume
		// checks the lock first.
		if (!mbSuppressPINPrompt && needsPINPrompt())
			popPinQuestion(this, this);

		poke();
		updateHandler = new Handler();
		// Used only as a Runnable: its run just calls doRefreshView, and no thread is started
		// here.
		updateRunnable = new Thread() {
			public void run() {
				doRefreshView();
			}
		};
		RefreshManager.registerRefresher(this);
		
		final BaseActivityGroup thisAct = this;
		// Re-checks the PIN each time the screen turns on while this screen is resumed.
		mWakeUpReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!mbSuppressPINPrompt && needsPINPrompt())
					popPinQuestion(thisAct, thisAct);
			}
		};
		registerReceiver(mWakeUpReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		setPINAlarm();
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// A locked app finishes immediately. Otherwise the config is reloaded on every start, so
		// onResume sees current policy.
		if (MainApp.isAppLocked())
			finish();
		else {
			initializePage();
			SecurityConfig.cleanStagedFilesBG();
			MDMBase.startupAppConfig();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected void onZoomIn() {
	}

	protected void onZoomOut() {
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
		// Database opens go through DBHelpers instead of the default Context implementation.
		return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
	}

	public void pokeActivity() {
		// Lets callers holding an instance refresh the shared open time without the static call.
		poke();
	}

	public void setPINActive(boolean bActive) {
		// Writes the shared static flag, so it affects every screen that checks
		// BaseActivity.mbPINQueryActive.
		BaseActivity.mbPINQueryActive= bActive;
	}

	public void setSuppressPIN(boolean bSuppress) {
		mbSuppressPINPrompt= bSuppress;
	}

}
