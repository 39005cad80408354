package com.fennolix.nitroid.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.contacthelpers.NDAccountManager;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.daemon.DatabaseCompactionService;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.HomePage;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.PINEntry;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class PgSettings extends AppCompatActivity implements IPINPrompterBase
{
	protected static Hashtable<Integer, String> mSuppressions = null;

	protected SecurityConfig mSecurityConfig = null;
	protected boolean mbSuppressPINPrompt = false;
	protected AccountParameters mAccountParams;

    /**
     * restore settings gracefully in the background
     * @param sPassword - the password to be used
     */
    protected void doBackgroundRestoreSettings(String sPassword)
    {
        refreshProgress = android.app.ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.restoring_settings_), true);
        final Handler uiThreadCallback = new Handler();

        final PgSettings settings = this;
        final Runnable doneInUIThread = new Runnable()
        {
            public void run()
            {
                Toast tst = Toast.makeText(settings, R.string.restore_completed, Toast.LENGTH_SHORT);
                tst.show();

                finish();
            }
        };

        final Runnable failedInUIThread = new Runnable()
        {
            public void run()
            {
                Toast tst = Toast.makeText(settings, R.string.restore_failed, Toast.LENGTH_SHORT);
                tst.show();
            }
        };

        new Thread()
        {
            public void run()
            {
                try
                {
                    /** wipe the existing data first **/
                    doWipeData(true);

                    StringBuilder sbError = new StringBuilder();

                    /** restore account parameters with this password **/
                    AccountParameters ap = new AccountParameters();
                    java.util.ArrayList<String> fldrs = new java.util.ArrayList<String>();
                    RuntimeSettings rts = new RuntimeSettings();
                    java.util.ArrayList<PeakSettings> peaks = new java.util.ArrayList<PeakSettings>();
                    java.util.ArrayList<Rule> rules = new java.util.ArrayList<Rule>();

                    ap.restoreSettings(sbError, fldrs, rts, peaks, rules, null);
                    ap.StrPassword = sPassword;

                    SQLiteDatabase sdb = BaseServiceProvider.getDatabase(MainApp.Instance, false);

                    String error = "";
                    if(!ap.save(sdb, error))
                    {
                        CallLogger.Log(sbError.toString());
                        uiThreadCallback.post(failedInUIThread);
                    }
                    else
                    {
                        ap.reload(sdb);

                        mAccountParams = ap;

                        /** save runtime settings and peaks info **/
                        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
                        sdb = bsp.getDatabase();

                        RuntimeSettings.saveSettings(sdb, rts);
                        for(int i=0; i< peaks.size(); i++)
                        {
                            PeakSettings ps = peaks.get(i);
                            PeakSettings.setPeakInfo(ps);
                        }
                        PeakSettings.savePeakInfo(sdb);

                        /** build a new security config and set up the protocol with the service provider **/
                        SecurityConfig newsc = new SecurityConfig();
                        newsc.init();
                        newsc._id = 0;
                        newsc.Domain = ap.Domain;
                        newsc.UserID = ap.UserID;
                        newsc.ServerName = ap.ASServerName;

                        try
                        {
                            newsc.DeviceID = ActiveSyncRequestBase.initDeviceID(MainApp.Instance);
                        }
                        catch(Exception ex)
                        {}

                        bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
                        try
                        {
                            if(ap.IsSSL)
                            {
                                String svrPath = "https://" + com.fennolix.nitroid.helpers.StoopidHelpers.getHostNameOnly(ap.ServerName);
                                if(com.fennolix.nitroid.helpers.FakeX509TrustManager.certIsUntrusted(ap.UserID, ap.StrPassword, "TouchDown", ap.Domain, svrPath))
                                    com.fennolix.nitroid.helpers.FakeX509TrustManager.saveHostCertificate(svrPath);
                            }
                        }
                        catch(Exception ex)
                        {}

                        bsp.checkProtocol(ap, newsc, true, sbError);
                        bsp.initForProtocol(ap, newsc, sbError);

                        /** save it then **/
                        newsc.save(sdb, error);

                        // refresh home page now...

                        HomePage.resetPages();

                        if(fldrs.size() == 0)
                            bsp.selectDefaultFolders(ap);
                        else
                            bsp.selectFolders(ap, fldrs);

                        try
                        {
                            if(rules != null && rules.size() > 0)
                                Rule.saveAllRules(sdb, rules);
                        }
                        catch(Exception ex)
                        {}

                        if(mAccountParams.isConstantContactSync())
                        {
                            NDAccountManager.getOrCreateAccount(settings, NDAccountManager.getAccountName());
                        }

                        uiThreadCallback.post(doneInUIThread);
                    }
                }
                catch(Exception ex)
                {
                }
                finally
                {
                    BaseServiceProvider.cleanupDatabases();
                }

                if (refreshProgress != null)
                    refreshProgress.dismiss();
            }
        }.start();
    }

	private void enforceSuppressions()
	{
		String suppressions = PolicyManager.getEffectiveSuppressions(mAccountParams);

		if(!StoopidHelpers.isNullOrEmpty(suppressions) && mSuppressions != null)
		{
			Enumeration<Integer> enuV = mSuppressions.keys();
			while(enuV.hasMoreElements())
			{
				Integer ikey = enuV.nextElement();
				android.view.View vw = this.findViewById(ikey);

				String ssuppress = mSuppressions.get(ikey);
				
				if(suppressions.contains(ssuppress))
					vw.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		if(keyCode == android.view.KeyEvent.KEYCODE_BACK)
		{
			if(this.findViewById(R.id.btnConnectionSave).isEnabled())
			{
				android.app.AlertDialog.Builder bldr = new android.app.AlertDialog.Builder(this);
				String title = getString(R.string.save_settings_);
				String msg = getString(R.string.do_you_wish_to_save_the_changes_you_made_);

				bldr.setTitle(title);
				bldr.setMessage(msg);

				bldr.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								saveData(false);
                                doSettingsBackup(false, true, null);
								
								finish();
							}
						});
				
				bldr.setNegativeButton(R.string.no, new android.content.DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}						
						});
				
				bldr.show();

				/** consume the key so the activity stays open until the user answers **/
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	protected void enableSMSSyncing(final boolean bEnable)
	{
		if(bEnable)
			UIHelpers.showToast(MainApp.Instance, Toast.LENGTH_LONG, getString(R.string.enabling_sms_sync));
		else
			UIHelpers.showToast(MainApp.Instance, Toast.LENGTH_LONG, getString(R.string.disabling_sms_sync));
		
		final StringBuilder sbError = new StringBuilder();
		new Thread()
		{
			public void run()
			{
				try
				{
					BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
					bsp.enableDisableSMSSync(bEnable, sbError);
				}
				catch(Exception ex)
				{}
				finally
				{
					/** cleanup databases for us **/
					BaseServiceProvider.cleanupDatabases();
				}
			}
		}.start();		
	}
	
	private void smimeSettings()
	{
		Intent data = new Intent();
		data.setAction("windroid.SMIME_SETTINGS");
		this.startActivity(data);
	}
	
	private void setSignature()
	{
		Intent data = new Intent();
		data.setAction("windroid.EDIT_SIGNATURE");
		data.putExtra("windroid.extra.SIGNATURE_HTML", mAccountParams.MessageSignature);
		data.putExtra("windroid.extra.SIGNATURE_TEXT", mAccountParams.MessageSignaturePlainText);
		startActivityForResult(data, 1016);
	}


	public static void cleanupOrphanEmails(final android.content.Context ctx)
	{
		 final android.app.ProgressDialog refreshProgress = android.app.ProgressDialog.show(ctx, MainApp.Instance.getString(R.string.please_wait), MainApp.Instance.getString(R.string.cleaning_up_database_), true);
		
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable()
		{
			public void run()
			{
				ActiveSyncListenerSvc.stopPush(MainApp.Instance);
				ActiveSyncListenerSvc.startPush(MainApp.Instance, true);
			}
		};
		
		new Thread()
		{
			public void run()
			{
				try
				{
					/** get a list of enabled folders **/
					java.util.ArrayList<Folder> enabled = Folder.getEnabledFolders(BaseServiceProvider.getAppDatabase());
					String fldrlist = "";
					for(Folder fld : enabled)
					{
						if(fldrlist.length() > 0)
							fldrlist += ",";
						/** escape quotes so the id stays a single SQL literal **/
						fldrlist += "'" + (fld.FolderID == null ? null : fld.FolderID.replace("'", "''")) + "'";
					}
					
					MailMessage.purgeEmails(BaseServiceProvider.getAppDatabase(), fldrlist);
				}
				catch(Exception ex)
				{}
				finally
				{
					BaseServiceProvider.cleanupDatabases();
				}

				if (refreshProgress != null)
					refreshProgress.dismiss();
				
				uiThreadCallback.post(runInUIThread);
			}
		}.start();
	}

	public static boolean popPinQuestion(IPINPrompterBase pin, Activity act)
    {
        return popPinQuestion2(pin, act);
    }

	public static boolean popPinQuestion2(IPINPrompterBase pin, Activity act)
	{
		boolean bPINOK = true;
		if(PINEntry.startPIN() == false)
			bPINOK = false;
		else
		{
			/** if a PIN is enabled, check whether it is still valid for this session **/
			if(pin.getSecurityConfig() != null && pin.getAccountParams().enablePIN())
            {
                /** if PIN is OK, and we are within the max inactivity time allowed, consider it ok **/
				boolean bAllowInactive = false;

				int locktime = PolicyManager.polMaxInactivityTimeDeviceLock();
				if(locktime > 0)
				{
					Date lastPinPromptTime = pin.getSecurityConfig().LastPINPromptTime;

					if (lastPinPromptTime != null)
					{
						long now = Calendar.getInstance().getTimeInMillis();
						long diff = (now - lastPinPromptTime.getTime()) / 1000;

						if (diff >= 0 && diff <= locktime)
						{
							bAllowInactive = true;
						}
						else
						{
							com.fennolix.nitroid.helpers.StoopidHelpers.emergencyLog("PIN Prompt time diff is " + diff + ", Max is:" + locktime);
						}
					} else
					{
						com.fennolix.nitroid.helpers.StoopidHelpers.emergencyLog("last PIN prompt is NULL");
					}

					if (bAllowInactive)
					{
						/** if rebooted, then regardless the time should be reset **/
						bPINOK = rebooted(pin) ? false : true;
					} else
						bPINOK = false;
				}
				else
				{
					/** no inactivity timeout is set: only allow it if the phone has not rebooted since the last prompt **/
					BaseActivity.mPINOKForSession = rebooted(pin) != true;
					bPINOK = BaseActivity.mPINOKForSession;
				}
				BaseActivity.mPINOKForSession = bPINOK;
				if(pin.getSecurityConfig().isExpired())
				{
					com.fennolix.nitroid.helpers.StoopidHelpers.emergencyLog("PIN has expired");
					BaseActivity.mPINOKForSession = false;
					bPINOK = BaseActivity.mPINOKForSession;
				}
				
				/** if PIN needs to be saved and we did not find it we need to prompt user **/
				BaseActivity.mPINOKForSession = BaseActivity.mPINOKForSession && (!com.fennolix.nitroid.helpers.StoopidHelpers.isNullOrEmpty(pin.getSecurityConfig().PINIfRequired) || com.fennolix.crypto.PINManager.hasPINSet());

                /** if a PIN is set, its keys must be loaded as well **/
                if(com.fennolix.crypto.PINManager.hasPINSet())
                    BaseActivity.mPINOKForSession = BaseActivity.mPINOKForSession && com.fennolix.crypto.PINManager.keysAreLoaded();

                bPINOK = BaseActivity.mPINOKForSession;
			}
			
			if(!bPINOK)
			{
				CallLogger.Log("PIN is NOT ok, and no pin window active, so popping up");
				
				/** prompt for the PIN, unless no PIN is stored and a new one has to be set instead **/
				if(pin.getSecurityConfig().PINIfRequired != null || (com.fennolix.crypto.PINManager.hasPINSet() && BaseActivity.mCurrentPIN == null))
				{
					Intent data = new Intent();
					data.setAction("windroid.PIN");
					data.putExtra("windroid.extra.PIN_ACTION", 2L);

                    int nLength = PolicyManager.polMinDevicePasswordLength();

                    if(pin.getSecurityConfig().PINIfRequired != null && pin.getSecurityConfig().PINIfRequired.length() > 0)
                        nLength = pin.getSecurityConfig().PINIfRequired.length();

                    data.putExtra("windroid.extra.PIN_MIN_LEN", (long)nLength);

                    data.putExtra("windroid.extra.PIN_ALPANUMERIC", pin.getSecurityConfig().isComplexPIN());
					
					if(BaseActivity.mbPINQueryActive)
						data.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					
					act.startActivityForResult(data, 1005);
					BaseActivity.mbPINQueryActive = true;
				}
				else
				{
					StoopidHelpers.emergencyLog("PIN is not OK, and internal PIN is null");
					BaseActivity.setNewPIN((BaseActivity.mCurrentPIN != null), pin, act);
					return false;
				}
				
				/** reset to null **/
				BaseActivity.mCurrentPIN = null;
			}
			else
			{
				/** PIN is OK, so remember when it was last checked **/
				if(pin.getSecurityConfig() != null)
				{
					pin.getSecurityConfig().setLastPinTime(new Date());
					updateSecurityConfig(pin);
				}

			}

			BaseActivity.mCurrentPIN = null;
			if(bPINOK)
				PINEntry.endPIN();
		}
		
		return bPINOK;
	}

	private static boolean rebooted(IPINPrompterBase pin)
	{
		java.util.Date now = new java.util.Date();
		Date lastPINPromptTime = pin.getSecurityConfig().LastPINPromptTime;

		if (lastPINPromptTime != null)
		{
			long timesinceprompt = now.getTime() - lastPINPromptTime.getTime();

			if (android.os.SystemClock.elapsedRealtime() > timesinceprompt)
				return false;
		}

		return true;
		
	}

	private static void updateSecurityConfig(IPINPrompterBase pin)
	{
		BaseServiceProvider.cleanupDatabases();
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false, false);
		
		try
		{
			String error = "";
			pin.getSecurityConfig().save(db, error);
		}
		catch(Exception ex)
		{}
	}	

	public static void poke()
	{
		poke(true);
	}
	
	public static void poke(boolean bScheduleCleanup)
	{
		BaseActivity.LastOpenTime = Calendar.getInstance().getTimeInMillis();
		if(bScheduleCleanup && (BaseActivity.LastPokeTime == 0 || (BaseActivity.LastOpenTime - BaseActivity.LastPokeTime) >= 60  * 60 * 1000))
		{
			BaseActivity.LastPokeTime = BaseActivity.LastOpenTime;
			DatabaseCompactionService.scheduleNext(MainApp.Instance);
		}			
	}
	
	@Override
	public void pokeActivity()
	{
		poke();
	}
	
	@Override
	public void onDataAvailable()
	{}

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
	
	ProgressDialog refreshProgress;
	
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
		return BaseActivity.mbPINQueryActive;
	}
	
	@Override
	public void setPINActive(boolean b)
	{
		BaseActivity.mbPINQueryActive = b;
	}	
}
