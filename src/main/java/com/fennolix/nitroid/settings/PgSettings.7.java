package com.fennolix.nitroid.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.DlgChooseFolder;
import com.fennolix.nitroid.DlgGetString;
import com.fennolix.nitroid.DlgRemoteKill;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import java.util.ArrayList;
import java.util.Date;

/**
 * Settings screen that shows its sub-dialogs through the managed showDialog ids; every id handled
 * in onCreateDialog gets its listeners and field values set again in onPrepareDialog.
 */
public class PgSettings extends AppCompatActivity implements IPINPrompterBase
{

	protected ArrayList<Folder> mFolderSelList;

	ProgressDialog refreshProgress;

	/**
	 * Holds 15 or 16, the last notification dialog shown, so the light color dialog (20) knows
	 * whether to edit the appointment or the mail LED color. If neither has been shown yet it is
	 * 0, and dialog 20 edits the mail color.
	 */
	int lastDLG;
	/**
	 * Runs once per id while the activity holds the dialog, so only construction goes here.
	 * Per-show state and listeners go in onPrepareDialog.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				DlgGetString pwd = new DlgGetString(this, getString(R.string.enter_password),
						getString(R.string.enter_your_exchange_password), true);

				dialog = pwd;
				break;
			}
			// Both notification ids share one dialog class; onPrepareDialog sets the title, the
			// values loaded and the fields written back from the id.
			case 15:
			case 16:
				DlgNotifications newdlg = new DlgNotifications(this,this);

				dialog = newdlg;
				break;


			case 17:
				DlgSnoozeSettings rsnooze = new DlgSnoozeSettings(this);

				dialog = rsnooze;
				break;

			case 18:
				DlgActiveSync dlgas= new DlgActiveSync(this);

				dialog = dlgas;
				break;

			case 20:
				DlgLightColor dlgl= new DlgLightColor(this);

				dialog = dlgl;
				break;


			case 21: {

				DlgGetString gstring = new DlgGetString(this, getString(R.string.certificate_password),
						getString(R.string.password));

				dialog = gstring;
				break;
			}

			case 22:
				// This is the only dialog built with a null check on mAccountParams; it falls back
				// to not expanding folders.
				DlgChooseFolder dlg = new DlgChooseFolder(this,DlgChooseFolder.DISPLAY_STYLE.sync_folder,
						null,false,
						mAccountParams!=null?mAccountParams.alwaysExpandFolders():false);

				dialog = dlg;
				break;
			case 23:
				dialog = new DlgRemoteKill(this);
				break;

			case 24:
				DlgGetString dlgpfx = new DlgGetString(this,
						getString(R.string.key),
						getString(R.string.export_key));
				dialog = dlgpfx;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Static, so the certificate file chosen before dialog 21 opens is still there when its
	 * dismiss listener reads it.
	 */
	static public String mSelectedCertFile=null;

	protected AccountParameters mAccountParams;


	/**
	 * Runs before every show of a reused dialog, so each case resets Cancelled. Otherwise a cancel
	 * on one showing would suppress the result of the next. Cases 15 to 23 read mAccountParams
	 * directly, so it must be set before those dialogs are shown.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
			case 2:
			{
				DlgGetString pwd= (DlgGetString)dialog;

				pwd.Cancelled=false;

				pwd.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGetString)dlg).Cancelled=true;
						// Cancelling the restore password prompt closes the whole settings screen,
						// not just the dialog.
						finish();
					}
				}));
				pwd.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgGetString)dlg).Cancelled)
						{
							String sPassword=((DlgGetString)dlg).mEnteredText;

							// An empty password starts no restore.
							if (sPassword!=null && sPassword.length()>0)
							{
								doBackgroundRestoreSettings(sPassword);
							}
						}
					}}));

				break;
			}
			case 15:
				// Remembered for dialog 20; see lastDLG.
				lastDLG=id;
				dialog.setTitle(R.string.email_alerts);
				DlgNotifications dlgnot2 = (DlgNotifications) dialog;

				dlgnot2.CurrentOptions=mAccountParams.MailNotificationOptions;
				dlgnot2.CurrentURL=mAccountParams.EmailNotificationURL;
				dlgnot2.Cancelled=false;

				dlgnot2.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgNotifications)dlg).Cancelled=true;
					}
				}));

                dlgnot2.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgNotifications)dlg).Cancelled)
						{
							mAccountParams.MailNotificationOptions =((DlgNotifications)dlg).CurrentOptions;
							mAccountParams.EmailNotificationURL=(((DlgNotifications)dlg).CurrentURL);
                            enableSaving(true, false);
						}
					}}));

				break;
			case 16:
				lastDLG=id;
				dialog.setTitle(R.string.appointment_alerts);
				DlgNotifications dlgnot = (DlgNotifications) dialog;

				dlgnot.CurrentOptions=mAccountParams.EventNotificationOptions;
				dlgnot.CurrentURL=mAccountParams.AppointmentNotificationURL;
				dlgnot.Cancelled=false;

				dlgnot.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgNotifications)dlg).Cancelled=true;
					}
				}));

				dlgnot.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgNotifications)dlg).Cancelled)
						{
							mAccountParams.EventNotificationOptions =((DlgNotifications)dlg).CurrentOptions;
							mAccountParams.AppointmentNotificationURL=(((DlgNotifications)dlg).CurrentURL);
                            enableSaving(true, false);
						}
					}}));

				break;


			case 17:

				dialog.setTitle(R.string.event_reminders);
				DlgSnoozeSettings rem = (DlgSnoozeSettings) dialog;
				rem.SnoozeMinutes=mAccountParams.AutoSnoozeMins;

				rem.Cancelled=false;
				rem.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgSnoozeSettings)dlg).Cancelled=true;
					}
				}));

				rem.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgSnoozeSettings)dlg).Cancelled)
						{
                            mAccountParams.AutoSnoozeMins =((DlgSnoozeSettings)dlg).SnoozeMinutes;
                            enableSaving(true, false);
						}
					}}));

				break;

			case 18:

				dialog.setTitle(R.string.activesync);
				DlgActiveSync dlgs = (DlgActiveSync) dialog;

				dlgs.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgActiveSync)dlg).Cancelled=true;
					}
				}));

				dlgs.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgActiveSync)dlg).Cancelled)
						{
							// Accounts still on either of these two provider classes are moved to
							// the class from getASServerClass().
							String oldSC=mAccountParams.ServerClass;
							if (oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider25") ||
                                    oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider121"))
                            {
                                mAccountParams.ServerClass = getASServerClass();
                            }

							// Saving is enabled only when the server class actually changed.
							if (oldSC==null || !mAccountParams.ServerClass.equals(oldSC))
							{
                                enableSaving(true, false);
							}

						}
					}}));

				break;


			case 20:

				dialog.setTitle(R.string.set_light_color);
				DlgLightColor lcol = (DlgLightColor) dialog;

				// The LED color loaded here and the field written on dismiss both depend on the
				// same lastDLG value.
				if (lastDLG==16) {
                    lcol.setColor(mAccountParams.EventNotificationLEDColor);
				}
				else {
                    lcol.setColor(mAccountParams.MailNotificationLEDColor);
				}

				lcol.Cancelled=false;
				lcol.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgLightColor)dlg).Cancelled=true;
					}
					   }));

				lcol.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgLightColor)dlg).Cancelled)
						{
							if (lastDLG==16) {
                                mAccountParams.EventNotificationLEDColor =((DlgLightColor)dlg).mColor;
							}
							else {
                                mAccountParams.MailNotificationLEDColor = ((DlgLightColor) dlg).mColor;
							}

                            enableSaving(true, false);
						}
					}}));


				break;

			case 21:
				DlgGetString gs = (DlgGetString) dialog;
				gs.Cancelled = false;

				gs.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGetString)dlg).Cancelled=true;
					}
				}));

				gs.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgGetString) dlg).Cancelled)
						{
							StringBuilder porp=new StringBuilder();


                            // The password is checked against the certificate before loading. A
                            // wrong password shows a message and loads nothing.
                            if (!MyTrustManagerFactory.isCertPasswordValid(mSelectedCertFile,((DlgGetString) dlg).mEnteredText,porp))
							{
								StoopidHelpers.showMessage(getContext(),
										getString(R.string.client_cert),
										getString(R.string.invalid_password_entered));
							}
							else
							{
								String s= MyTrustManagerFactory.loadClientCert(mSelectedCertFile,((DlgGetString) dlg).mEnteredText);

								// A non-null result from loadClientCert is a message for the user.
								if (s!=null)
									StoopidHelpers.showMessage(getContext(),
											getString(R.string.client_cert),s);
							}

						}
					}
				}));


				break;

			case 22:

				DlgChooseFolder fld = (DlgChooseFolder) dialog;
				fld.Cancelled = false;

				fld.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgChooseFolder)dlg).Cancelled=true;
					}
				}));
				fld.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						DlgChooseFolder dlgf = (DlgChooseFolder) dlg;
						if (!dlgf.Cancelled) {
							// Keep this order. Selections are saved first so the silent backup
							// (bSXS true: no progress dialog, no toast) includes them. The list is
							// then redrawn, and mail left outside the chosen folders is cleaned up
							// last.
							mFolderSelList = dlgf.mChangedFolders;
							PgSettings.this.saveFolderSelections();
							PgSettings.this.doSettingsBackup(false, true, null);
							PgSettings.this.setupFolderList();
							cleanupOrphanEmails(getContext());
						}
					}
				}));

				break;

			case 23:

				dialog.setTitle(R.string.remote_kill);
				DlgRemoteKill kll = (DlgRemoteKill) dialog;

				kll.setKillCode(mAccountParams.KillCode);
				kll.setSMS(mAccountParams.WipeConfirmationSMS);

				kll.Cancelled=false;
				kll.setOnCancelListener((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgRemoteKill)dlg).Cancelled=true;
					}
				}));

				kll.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgRemoteKill)dlg).Cancelled)
						{
							// A remote kill code and SMS are stored only when the dialog reports
							// the Exchange password matched.
							if (((DlgRemoteKill)dlg).PasswordOK)
							{
                                mAccountParams.KillCode =((DlgRemoteKill)dlg).KillCode;
                                mAccountParams.WipeConfirmationSMS=((DlgRemoteKill)dlg).ConfirmationSMS;

                                enableSaving(true, false);
							}

							else
							{
								UIHelpers.showToast(MainApp.Instance,
										MainApp.Instance.getString(R.string.your_entry_does_not_match_the_exchange_password));

								// After a mismatch the advanced remote kill button stays disabled
								// for the rest of this screen.
								View btn=findViewById(R.id.btnAdvancedRemoteKill);
								btn.setEnabled(false);
							}
						}
					}}));

				break;

			case 24:
				DlgGetString dgs = (DlgGetString) dialog;
				dgs.Cancelled = false;

				dgs.setOnCancelListener ((new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dlg) {
						((DlgGetString)dlg).Cancelled=true;
					}
				}));

				dgs.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgGetString)dlg).Cancelled) {
							String s=((DlgGetString)dlg).mEnteredText;

							// A null or empty key exports nothing.
							if (!StoopidHelpers.isNullOrEmpty(s)) {
								doPFXExport(s);
							}

						}
					}
				}));
				break;

			default:
				super.onPrepareDialog(id, dialog);
				break;
		}
	}


	/**
	 * An export is a non-silent backup in export mode, with the entered string as the key.
	 */
	protected void doPFXExport(String s) {
		doSettingsBackup(true,false,s);
	}

	protected void setEventNotificationSettings()
	{
		showDialog(16);
	}

	protected  void exportSettingsAfterConfirm()
	{
		AlertDialog.Builder bldr=new AlertDialog.Builder(this);
		bldr.setTitle("Export Settings");
		bldr.setMessage(String.format(getString(
				R.string.this_process_will_create_a_configuration_file_for_your_server_which_can_be_used_by_your_users_to_connect_easily_with_the_server_the_file_will_exported_to_the_sd_card_as_s),
				"/sdcard/fennolix/export/settings.pcf"));

		bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes opens dialog 24, which asks for the export key before anything is written.
				showDialog(24);
			}
		});

		bldr.setNegativeButton(R.string.no,null);
		bldr.show();
	}


	private void backupSettingsAfterConfirm() {

		AlertDialog.Builder bldr=new AlertDialog.Builder(this);
		bldr.setTitle(R.string.backup_settings_);
		bldr.setMessage(R.string.this_backup_settings_to_the_sd_card_and_will_overwrite_the_previous_settings_please_make_sure_you_have_an_sd_card_inserted_are_you_sure_you_want_to_backup_your_settings_);

		bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				doSettingsBackup(false,false,null);
			}
		});



		bldr.setNegativeButton(R.string.no,null);
		bldr.show();

	}

	/**
	 * bExport picks the export wording and mode, and bSXS runs silently. pfxKey is handed to
	 * backupSettings unchanged. Must be called on the UI thread, because the Handler below binds
	 * to the calling thread's looper.
	 */
	protected void doSettingsBackup(boolean bExport,boolean bSXS,final String pfxKey) {
		if (!bSXS)
			refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait),
					(bExport) ? getString(R.string.exporting_configuration) :getString(R.string.backing_up_settings_), true);
		else
		{
			// Nulled so the worker skips the dismiss in silent mode, instead of closing a progress
			// dialog left from an earlier run.
			refreshProgress=null;
		}

		final boolean bExporting=bExport;

		// Toasts are posted through this handler, because the work runs on a separate thread.
		final Handler uiThreadCallback = new Handler();
		final Context settings = this;

		final Runnable doneInUIThread = new Runnable()
		{
			@Override
			public void run()
			{
				Toast tst=Toast.makeText(settings,(bExporting) ? R.string.exported_settings_to_the_sd_card : R.string.settings_backup_completed,Toast.LENGTH_SHORT);
				tst.show();
			}
		};

		final Runnable failedInUIThread = new Runnable()
		{
			@Override
			public void run()
			{
				Toast tst=Toast.makeText(settings,(bExporting)?R.string.settings_export_failed : R.string.settings_backup_failed,Toast.LENGTH_SHORT);
				tst.show();
			}
		};

		new Thread()
		{
			public void run()
			{
				try {
					StringBuilder sbError = new StringBuilder();
					// sbError collects the failure text, which is logged only when the call
					// returns false.
					boolean bDone= AccountParameters.backupSettings(bSXS,bExporting,settings,sbError,mAccountParams,pfxKey);

					// a silent backup (bSXS) reports nothing to the user
					if (!bSXS) {
						if (!bDone) {
							CallLogger.Log(sbError.toString());
							uiThreadCallback.post(failedInUIThread);
						} else {
							uiThreadCallback.post(doneInUIThread);
						}
					}
				}
				catch(Exception ex)
				{

				}
				finally
				{
					// The databases are cleaned up after every run, whether it succeeded, failed
					// or threw.
					BaseServiceProvider.cleanupDatabases();
				}

                if (refreshProgress != null)
                    refreshProgress.dismiss();
			}
		}.start();
	}

	private void restoreSettings() {
		long lBackupTime= mAccountParams.getBackupTime();

		// A backup time of 0 is treated the same as no backup file.
		if (!mAccountParams.backupExists() || lBackupTime==0) {
			AlertDialog.Builder bldr1=new AlertDialog.Builder(this);
			bldr1.setTitle(R.string.no_backup);
			bldr1.setMessage(R.string.cannot_restore_settings_no_backups_found_);
			bldr1.setNeutralButton(R.string.ok,null);
			bldr1.show();
		}
		else
		{
			// The backup time is in epoch milliseconds, as the Date constructor expects.
			Date dt=new Date(lBackupTime);

			AlertDialog.Builder bldr=new AlertDialog.Builder(this);
			bldr.setTitle(R.string.restore_settings_);

			String s= String.format(getString(R.string.this_will_delete_all_your_data_and_restore_the_settings_from_the_backup_taken_at_s_are_you_sure_you_want_to_do_this_),dt.toLocaleString());
			bldr.setMessage(s);

			bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Restoring needs the Exchange password first. Dialog 2 starts
					// doBackgroundRestoreSettings only for a non-empty entry.
					showDialog(2);
				}
			});
			bldr.setNegativeButton(R.string.no, null);
			bldr.show();
		}
	}

}
