package com.fennolix.nitroid.settings;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/***
 * Settings screen for the application.
 */
public class PgSettings extends AppCompatActivity implements IPINPrompterBase {
	protected AccountParameters mAccountParams;
	ProgressDialog refreshProgress;
	boolean bSupportsOOF;
	/**
	 * Maps the calendar-history spinner position to a stored code: positions 0 to 3 give 4 to 7,
	 * position 4 gives -1, and any other value, including Spinner.INVALID_POSITION (-1) when
	 * nothing is selected, falls back to 4.
	 */
	private int getCalHistoryCode() {
		int code;
		Spinner spn = (Spinner) findViewById(R.id.spn_CalendarHistory);
		int pos = spn.getSelectedItemPosition();
		switch (pos)
		{
			case 0: code = 4;break;
			case 1: code = 5;break;
			case 2: code = 6;break;
			case 3: code = 7;break;
			case 4: code = -1;break;
			default: code = 4;
		}
		return code;
	}
	

	/**
	 * Lite caps are applied to whatever was loaded or defaulted, so stored values above these
	 * limits are shown reduced on this screen.
	 */
	private void overrideForLite(AccountParameters ap) {
		// Allow a max of 1 day, no polling, etc.
		ap.MaxDays = 1;
		ap.MaxDaysCalendar = 4;
		ap.PollInterval = 60;
		ap.IsPollingEnabled = false;
		// Clears every option bit except 0x80 (read back as chkEnableHTMLEmail's neighbour
		// chk2003ISA) and forces bit 1 on, which the form reads as HTML email enabled.
		ap.OptionFlags = (ap.OptionFlags & 0x80) | 1;
	}
	
	private boolean getAccountFieldsChanged() {
		if (mAccountParams.Domain != getUIDomain())
			return true;		
		if (mAccountParams.StrPassword == ((EditText) findViewById(R.id.txtPassword))
				.getText().toString())
			return true;
		if (mAccountParams.ASServerName == ((EditText) findViewById(R.id.txtServerName))
				.getText().toString())
			return true;
		if (mAccountParams.UserID == getUIUserID())
			return true;
			return false;
	}

	/*** Load the form with the initial settings */
	public void loadInitialData() {
		BaseServiceProvider bsp = BaseServiceProvider
				.getServiceProviderForAccount(this, "Exchange Mail");
		// bSupportsOOF stays false when no provider is found, which hides the advanced OOF button
		// at the end.
		if (bsp != null) {
			bSupportsOOF = bsp.supportsOOF();
		}
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try {
			// Try to get from the database.
			AccountParameters ap = new AccountParameters();
			String error = "";
			ArrayList<DBBase> al = ap.loadWhere(db, false, ap
					.getColumnNames(), "AccountID=?",
					new String[] { "Exchange Mail" }, null,
					null, null, null, error);
			// No stored account: build a default record with _id 1 so a later save has a fixed row
			// id.
			if (al == null || al.size() == 0) {
				ap = new AccountParameters();
				ap.AccountID = "Exchange Mail";
				ap.ASYNCPath = "/Microsoft-ActiveSync";
				ap.EWSPath = "/ews/exchange.asmx";
				ap.IsSSL = true;
				ap.ServerClass = "com.fennolix.activesync.ActiveSyncServiceProvider25";
				ap.ServerType = "ActiveSync 2.5";
				ap.MaxMessages = 100;
				ap.MaxDays = 3;
				ap.MaxDaysCalendar = 4;
				ap.PollInterval= 60;
				ap.OptionFlags = -1038081715;
				ap.RuntimeFlags = 15991175;
				ap.RuntimeFlags2 = 4147;
				ap.ISAFlags = "destination=Z2F&flags=0";
				ap.AutoSnoozeMins = 5;
				ap.EventNotificationOptions = 2;
				ap.MailNotificationOptions = 2;
				ap.IsPollingEnabled = false;
				ap.InstallationDate = Calendar.getInstance().getTime();
				ap.MessageSignature = MainApp.Instance.getString(R.string.sent_from_my_android_phone_using_touchdown_www_fennolix_com_);
				if (StoopidHelpers.isNook())
					ap.MessageSignature = MainApp.Instance.getString(R.string.sent_from_my_nook_color_using_touchdown_www_fennolix_com_);
				ap.BodyStyle = "font-family:Calibri, Arial, Helvetica, sans-serif;font-size:11pt;color:black"; 
				ap.KillCode = null;
				ap.WipeConfirmationSMS = null;
				ap.Suppressions = null;
				ap._id = 1;
			} else {
				// Only the first matching row is used if several share the account ID.
				ap = (AccountParameters) al.get(0);
			}
			if (LicenseHelpers.IsLite())
				overrideForLite(ap);
			updateGalleryExclude();
			if (!StoopidHelpers.isNullOrEmpty(ap.ReplyTo)) {
				((EditText) findViewById(R.id.txtReplyTo)).setText(ap.ReplyTo);
			}
			((EditText) findViewById(R.id.txtNDays)).setText("" + ap.MaxDays);
			((EditText) findViewById(R.id.txtDeviceType))
					.setText(ap.EASDeviceType);
			((EditText) findViewById(R.id.txtPassword))
					.setText(ap.StrPassword);
			((EditText) findViewById(R.id.txtPollInterval)).setText(""
					+ ap.PollInterval);
			((EditText) findViewById(R.id.txtNonPeakPollInterval)).setText(""
					+ ap.NonPeakPollInterval);
			((EditText) findViewById(R.id.txtServerName))
					.setText(ap.ServerName);
			((EditText) findViewById(R.id.txtASServerName))
					.setText(ap.ASServerName);
			((EditText) findViewById(R.id.txtServerName3LM))
			.setText(ap.ServerName);	
			// Domain and user ID share one text box; see setUIUserID for the combined format.
			setUIUserID(ap.Domain,ap.UserID);
			((EditText) findViewById(R.id.txtEmailAddress))
					.setText("" + ((ap.EmailAddress != null) ? ap.EmailAddress : ""));
			((EditText) findViewById(R.id.txtBodyStyle)).setText(ap.BodyStyle);
			((EditText) findViewById(R.id.txtSMTP)).setText(ap.SMTPAddress);
			((CheckBox) findViewById(R.id.chkSSL)).setChecked(ap.IsSSL);
			((CheckBox) findViewById(R.id.chkPoll)).setChecked(ap.IsPollingEnabled);
			((CheckBox) findViewById(R.id.chkEnableHTMLEmail))
					.setChecked((ap.OptionFlags & 1) == 1);
			
			// When policy forbids HTML email the checkbox is hidden, but its checked state is
			// still set from OptionFlags above.
			boolean bHTML = com.fennolix.data.appobjects.PolicyManager.polAllowHTMLEmail();
			if (!bHTML) {
				 ((CheckBox) findViewById(R.id.chkEnableHTMLEmail)).setVisibility(View.GONE);
			 }
			
			 ((CheckBox) findViewById(R.id.chkNotifyOnNewMessages))
					.setChecked((ap.OptionFlags & 8) == 8);
			((CheckBox) findViewById(R.id.chkNotifyOnPollingFailure))
					.setChecked((ap.OptionFlags & 0x10) == 0x10);
			((CheckBox) findViewById(R.id.chkNotifyOnPasswordFailure)).setChecked(ap.isNotifyOnPasswordFailure());
			((CheckBox) findViewById(R.id.chkNotifyOnPollingSuccess))
			.setChecked((ap.OptionFlags & 0x20) == 0x20);
			((CheckBox) findViewById(R.id.chkEnableAppointmentReminder))
					.setChecked((ap.OptionFlags & 4) == 4);
			((CheckBox) findViewById(R.id.chkShowEmailAtStartup))
					.setChecked((ap.OptionFlags & 2) == 2);
			((CheckBox) findViewById(R.id.chk2003ISA))
					.setChecked((ap.OptionFlags & 0x80) == 0x80);
			((EditText) findViewById(R.id.txtISAFlags)).setText(""
					+ ((ap.ISAFlags != null) ? ap.ISAFlags : ""));	
			((CheckBox) findViewById(R.id.chkPush))
			.setChecked((ap.OptionFlags & 0x200) == 0x200);
			((CheckBox) findViewById(R.id.chkSuppressServerDelete))
					.setChecked((ap.OptionFlags & 0x400) ==
							0x400);

			((CheckBox) findViewById(R.id.chkSuppressServerRead))
					.setChecked((ap.OptionFlags & 0x800) ==
							0x800);
			((CheckBox) findViewById(R.id.chkConstantContactSync))
					.setChecked((ap.OptionFlags & 0x1000) ==
							0x1000);
			((CheckBox) findViewById(R.id.chkDeferUpdates))
					.setChecked((ap.OptionFlags & 0x2000) ==
							0x2000);
			((CheckBox) findViewById(R.id.chkDisableSmart))
				.setChecked((ap.OptionFlags & 0x4000) ==
							0x4000);
			((CheckBox) findViewById(R.id.chkAlwaysBCC))
			.setChecked((ap.OptionFlags & 0x8000) ==
						0x8000);
			((CheckBox) findViewById(R.id.chkManualSyncRoaming))
			.setChecked(ap.manualSyncOnRoaming());
			((CheckBox) findViewById(R.id.chkNormalizePhoneNums))
			.setChecked(ap.getNormalizePhoneNumbers());
			((CheckBox) findViewById(R.id.chkPollAtNonPeak))
			.setChecked(ap.getEnablePollAtNonPeak());
			((CheckBox) findViewById(R.id.chkApptsAtNonPeak))
			.setChecked(ap.getEnableRemindersAtNonPeak());
			((CheckBox) findViewById(R.id.chkEmailAlertsAtNonPeak))
			.setChecked(ap.getEnableEmailAlertsAtNonPeak());
			((CheckBox) findViewById(R.id.chkIncludePhoneContacts))
			.setChecked(ap.searchPhoneContacts());
			((CheckBox) findViewById(R.id.chkWipeSD))
			.setChecked(ap.getWipeSDCard());
			((CheckBox) findViewById(R.id.chkFilterTasks))
			.setChecked(ap.getFilterTasks());
			((CheckBox) findViewById(R.id.chkHonorBGData))
			.setChecked(ap.getHonorBGData());
			((CheckBox) findViewById(R.id.chkEnableSMSSync))
			.setChecked(ap.getEnableSMSSync());		
			((CheckBox) findViewById(R.id.chkLongPush))
			.setChecked(ap.getBatterySaverMode());		
			((CheckBox) findViewById(R.id.chkDisableTiltToScroll))
			.setChecked(!ap.tiltToScroll());		
			((CheckBox) findViewById(R.id.chkShowCompactPIN))
			.setChecked(ap.showCompactPIN());		
			// The policy lock applies only once a security configuration has been accepted
			// (mLastGood non-null); the box is then forced on and cannot be changed.
			boolean bManualSync = PolicyManager.polRequireManualSyncWhenRoaming();
			if (SecurityConfig.mLastGood != null && bManualSync) {
				((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setEnabled(!bManualSync);
				((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setChecked(bManualSync);
			}
			// Checked only when both values are present and equal exactly, case included.
			boolean bsame = false;
			if (ap.UserID != null
					&& ap.EmailAddress != null
					&& (ap.UserID.equals(ap.EmailAddress)))
				bsame = true;
			((CheckBox) findViewById(R.id.chkUIDIsEmail)).setChecked(bsame);

			// Same rule for the two server names: both non-null and exactly equal.
			bsame = false;
			if (ap.ASServerName != null
					&& ap.ServerName != null
					&& (ap.ServerName.equals(ap.ASServerName)))
				bsame = true;
			((CheckBox) findViewById(R.id.chkASSame)).setChecked(bsame);
			// Assigned only after every field is populated, and before the two update calls that
			// follow.
			mAccountParams = ap;
			updateCertTrust();
			UpdateCheckBoxDependentFields();
			// The OOF button's visibility depends on the provider lookup at the top of this
			// method.
			findViewById(R.id.btnAdvancedOOF).setVisibility(bSupportsOOF?View.VISIBLE:View.GONE);			
		} catch (Exception except) {

		}
	}

	/**
	 * A non-empty domain is joined with a backslash, for example domain "CORP" and user "jsmith"
	 * show as "CORP\jsmith"; a null or empty domain shows the user ID alone.
	 */
	private void setUIUserID(String domain, String userID) {
		if (domain != null && domain.length() > 0)
		{
			((EditText) findViewById(R.id.txtUserID))
			.setText(domain + "\\" + userID);
		} else {
			((EditText) findViewById(R.id.txtUserID))
			.setText(userID);			
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);

		// Each menu entry is removed when either its feature code (302 wipe, 300 backup, 301
		// restore) is suppressed for the account or policy disables it. The backup policy removes
		// both backup and restore.
		if (mAccountParams.isFeatureSuppressed(302) || 
				PolicyManager.polDisableCleanup())
			menu.removeItem(R.id.mnuSettingsWipe);
		if (mAccountParams.isFeatureSuppressed(300) || 
				PolicyManager.polDisableDatabaseBackup())
			menu.removeItem(R.id.mnuSettingsBackup);
		if (mAccountParams.isFeatureSuppressed(301) || 
				PolicyManager.polDisableDatabaseBackup())
			menu.removeItem(R.id.mnuSettingsRestore);
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = super.onOptionsItemSelected(item);

		// Items are handled here only when the superclass did not consume them; true is returned
		// either way.
		if (!ret) {

			if (item.getItemId() == R.id.mnuSettingsSave) {
				 // Every save is followed by an automatic settings backup.
				 saveData(true);
				// Do a backup automatically.
				doSettingsBackup(false,true,null);
			}else if (item.getItemId() == R.id.mnuSettingsWipe) {
				checkWipeOption();
			} else if (item.getItemId() == R.id.mnuSettingsCompact) {
				compactDB();
			} else {
				if (item.getItemId() == R.id.mnuSettingsBackup) {
					backupDataAfterConfirm();
				} else if (item.getItemId() == R.id.mnuSettingsRestore) {
					restoreDataAfterConfirm();
				}
			}
		}
		return true;
	}

	
	/** Asks whether to wipe everything or only resynchronize */
	private void checkWipeOption() {
		// Choosing Wipe here calls doBackgroundWipe directly, without the extra confirmation in
		// wipeDataAfterConfirm. Cancel does nothing.
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(R.string.wipe_options);
		bldr
				.setMessage(R.string.would_you_like_to_wipe_all_data_and_configuration_in_touchdown_or_simply_clean_up_the_database_and_re_synchronize_the_data_);
		bldr.setPositiveButton(R.string.wipe,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					doBackgroundWipe();
				}
		});
		bldr.setNeutralButton(R.string.resynchronize, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				doBackgroundResync();
			}
		});
		bldr.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}

				});
		bldr.show();
	}

	/** Spins off a background thread to clear the data for resynchronization */
	protected void doBackgroundResync() {
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.cleaning_up_all_data_), true);
		// Created on the UI thread, so posted runnables run there and may show toasts and finish
		// the activity.
		final Handler uiThreadCallback = new Handler();
		final Context ctx = this;
		final Runnable runInUIThread = new Runnable() {
			public void run() {
				Toast tst = Toast.makeText(ctx, R.string.all_existing_data_has_been_removed_please_select_menu_sync_to_resynchronize_the_data_, Toast.LENGTH_LONG);
				tst.show();
				finish();
			}
		};
	        
		// The completion toast and finish() are posted even when doResync throws, since the
		// exception is ignored.
		Thread th = new Thread() {
			public void run() {
	        		 try {
					doResync();
				} catch (Exception e) {
					
				}
				if (refreshProgress != null)
					refreshProgress.dismiss();
				refreshProgress = null;
	        		 uiThreadCallback.post(runInUIThread);
	        		 // Runs after the post, so it may overlap with the UI-thread runnable.
	        		 BaseServiceProvider.cleanupDatabases();
			}
		};
		th.start();
	}	

	/* Clears the data so that it can be resynchronized */
    protected void doResync() {
    		DBHelpers.clearDataForResync();
	}

	private void compactDB() {
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), "Compacting database...", true);
		// If the main database compaction throws, the blob database is not compacted; database
		// cleanup and dismissal still happen. No completion message is shown.
		Thread th = new Thread() {
			public void run() {
				try {
					DBHelpers.compactDatabase();
					BlobDBHelper.compactDatabase();
				}
				catch (Exception e)
				{
					// failures are ignored
				}
				BaseServiceProvider.cleanupDatabases();
				if (refreshProgress != null)
					refreshProgress.dismiss();
				refreshProgress = null;
			}
		};
		th.start();
		
	}
	
	/** Ask if we want to backup our data */
	private void backupDataAfterConfirm() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(R.string.backup_database_);
		bldr
				.setMessage(R.string.this_will_overwrite_the_previous_backup_are_you_sure_you_want_to_backup_your_database_);
		bldr.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doBackgroundBackup();
					}
				});
		bldr.setNegativeButton(R.string.no, null);
		bldr.show();
	}
	
	/** Spins off a background thread to back up the database */
	protected void doBackgroundBackup() {
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.backing_up_all_data_), true);
		final Handler uiThreadCallback = new Handler();
		final Context ctx = this;
		final Runnable doneInUIThread = new Runnable() {
			public void run() {
				Toast tst = Toast.makeText(ctx,R.string.backup_completed, Toast.LENGTH_SHORT);
				tst.show();
				finish();
			}
		};
		final Runnable failedInUIThread = new Runnable() {
			public void run() {
				Toast tst = Toast.makeText(ctx,R.string.backup_failed, Toast.LENGTH_SHORT);
				tst.show();
			}			
		};
	        
		// On success the activity closes after the toast; on a reported error it stays open. If
		// doBackup throws, neither toast is posted and only the progress dialog is dismissed.
		Thread th = new Thread() {
			public void run() {
	        		 try {
					String err = DBHelpers.doBackup();
					if (err != null) {
						CallLogger.Log(err);
						uiThreadCallback.post(failedInUIThread);
					} else {
						uiThreadCallback.post(doneInUIThread);
					}
				} catch (Exception e) {
				}
				if (refreshProgress != null)
					refreshProgress.dismiss();
				BaseServiceProvider.cleanupDatabases();
					
			}
		};
		th.start();
	}	
	
	/** Ask if we want to restore our data from the backup */
	private void restoreDataAfterConfirm() {
		// A backup counts as usable only if it exists and has a nonzero timestamp; otherwise an
		// informational dialog is shown and nothing is restored.
		long lBackupTime = DBHelpers.getBackupTime();
		if (!DBHelpers.backupExists() || lBackupTime == 0) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle(R.string.no_backup);
			bldr.setMessage(R.string.cannot_restore_no_backups_found_);
			bldr.setNeutralButton(R.string.ok,null);
			bldr.show();
			return;
		}
		// The backup time is milliseconds since the epoch, as Date(long) expects.
		Date dt = new Date(lBackupTime);
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(R.string.restore_database_);
		String s = String.format(getString(R.string.this_will_overwrite_your_database_with_the_backup_taken_at_s_this_will_overwrite_your_database_with_the_backup_taken_at_s_are_you_sure_you_want_to_do_this_),dt.toLocaleString()); 
		bldr.setMessage(s);

		bldr.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doBackgroundRestore();
					}
				});
		bldr.setNegativeButton(R.string.no, null);
		bldr.show();
	}
	
	/** Spins off a background thread to restore the database from the backup */
	protected void doBackgroundRestore() {
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.restoring_data_), true);
		final Handler uiThreadCallback = new Handler();
		final Context ctx = this;
		final Runnable doneInUIThread = new Runnable() {
			public void run() {
				Toast tst = Toast.makeText(ctx,R.string.restore_completed, Toast.LENGTH_SHORT);
				tst.show();
				finish();
			}
		};
		final Runnable failedInUIThread = new Runnable() {
			public void run() {
				Toast tst = Toast.makeText(ctx,R.string.restore_failed, Toast.LENGTH_SHORT);
				tst.show();
			}			
		};
	        
		// Same outcome rules as backup: success closes the activity, a reported error keeps it
		// open, and a thrown exception posts nothing.
		Thread th = new Thread() {
			public void run() {
	        		 try {
					String err = DBHelpers.doRestore();
					if (err != null) {
						CallLogger.Log(err);
						uiThreadCallback.post(failedInUIThread);
					} else {
						uiThreadCallback.post(doneInUIThread);
					}
				} catch (Exception e) {
				}
				if (refreshProgress != null)
					refreshProgress.dismiss();
				BaseServiceProvider.cleanupDatabases();
					
			}
		};
		th.start();
	}
    
	/** Ask if we want to Erase our data */
	private void wipeDataAfterConfirm() {
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(R.string.wipe_all_data_);
		bldr
				.setMessage(R.string.are_you_sure_you_want_to_wipe_out_all_emails_events_and_contacts_);
		bldr.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doBackgroundWipe();
					}
				});
		bldr.setNegativeButton(R.string.no, null);
		bldr.show();
	}

	/** Spins off a background thread to wipe the data on the database */
	protected void doBackgroundWipe() {
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.cleaning_up_all_data_), true);
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			public void run() {
			}
		};
	        
		Thread th = new Thread() {
			public void run() {
	        		 try {
					doWipeData(true);
				} catch (Exception e) {
				}
				if (refreshProgress != null)
					refreshProgress.dismiss();
	        		 uiThreadCallback.post(runInUIThread);
	        		 BaseServiceProvider.cleanupDatabases();
	        		 // Cleared after the wipe so no cached account info from before the wipe is
	        		 // reused.
	        		 BaseServiceProvider.mLastSavedAccountInfo = null;
			}
		};
		th.start();
	}	
	
	/* Deletes all data */
    protected void doWipeData(boolean bDeleteSXS) {
		// Basically delete the database.
    		try {
			// The boolean also removes the SXS databases when true.
			DBHelpers.deleteDatabase(this,bDeleteSXS); // SXS databases too when requested.
			MDMBase.clearInfo();
		} catch (Exception e) {
			Log.e("WND-DBG", "Exception restoring events:" + e.getMessage());
		}
		// Runs even when the deletion threw, after MDM info has been cleared.
		BaseServiceProvider.getDatabase(this, false);
	}
    
	
	protected void setEmailNotificationSettings() {
		showDialog(15);
	}

	protected void setReminderSettings() {
		showDialog(17);
	}
	

}
