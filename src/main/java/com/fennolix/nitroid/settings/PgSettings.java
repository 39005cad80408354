/*
 * Drives the account settings screen, a three-tab form that loads the single stored account record
 * into its views, tracks edits through dirty flags and writes the views back into that record on
 * save. onCreate builds the tabs, calls loadInitialData, wires the listeners and spinners, hides
 * views by policy suppression codes and ends with a PIN check. Edits reach enableSaving from the
 * listeners, which enables the three save buttons and latches bSettingsChanged and
 * bFoldersSelectionsChanged; saveData copies the views into mAccountParams, saves it, reloads the
 * form and may start ActiveSync setup. Folder refresh, backup, restore, wipe and protocol
 * discovery run on plain threads that post their results back through a Handler created on the UI
 * thread. The static helpers for client certificates, orphan email cleanup and the PIN prompt take
 * the Activity or context they work on as a parameter.
 */
package com.fennolix.nitroid.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import com.fennolix.helpers.language.LanguageHelpers;
import android.app.Activity;
import android.os.Handler;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.FilePicker;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import java.io.File;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import java.io.FileWriter;
import android.util.Log;
import com.fennolix.contacthelpers.NDAccountManager;
import com.fennolix.nitroid.Constants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.mdm.MDMBase;
import com.fennolix.nitroid.MainApp;
import java.util.Calendar;
import java.util.Date;
import android.app.Dialog;
import com.fennolix.nitroid.DlgChooseFolder;
import com.fennolix.nitroid.DlgGetString;
import com.fennolix.nitroid.DlgRemoteKill;
import com.fennolix.daemon.DatabaseCompactionService;
import com.fennolix.data.appobjects.HomePage;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PeakSettings;
import com.fennolix.data.appobjects.Rule;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.nitroid.PINEntry;
import java.util.Enumeration;

// Suppression codes used in mSuppressions:
// 101 - Automatic Account Configuration - Easy Config
// 102 - Connection Type - Connection Mode
// 103 - Account information - User ID, Is Email, Email Address, Login Example
// 104 - Synchronization Settings - Folder Language
// 150 - Exchange ActiveSync
// 151 - Exchange ActiveSync - 2003 Requires ISA Flags
// 152 - SMTP Server Communication SMTP Server Name
// 200 - Message delivery - how often to delivery email
// 201 - Message delivery - how many days of email
// 202 - Device type
// 203 - Advanced Signature
// 204 - Message body style
// 205 - Notification - Notify on Check
// 206 - Notification - Notify On Failure
// 207 - Notification - Notify on New Messages
// 208 - Notification - Remind at appointment
// 209 - HTML Viewing - Enable HTML E-mail
// 210 - Other Settings - Suppress Server Delete
// 211 - Other Settings - Suppress Server Read
// 212 - Other Settings - Constant Contact Syncing
// 213 - Other Settings - Defer Flag/Move updates
// 214 - Other Settings - Disable Smart Contacts
// 215 - Always BCC when Sending
// 216 - Enable manual sync during roaming
// 217 - Normalize Phone Numbers on Save
// 218 - Exclude Attachments
// 219 - Text size of messages
// 220 - Download Size of Messages
// 221 - Select Folders option
// 222 - Configure Email Notifications
// 223 - Configure Calendar Notification
// 224 - Configure Reminder Notification
// 225 - Client certificates
// 226 - Configure Peak times
// 227 - Advanced rules configuration
// 228 - Configure categories
// 229 - Advanced Security Configuration
// 230 - Advanced backup of data
// 231 - Advanced restore of data
// 232 - Advanced export data
// 233 - Advanced Out Of Office
// 234 - Start Up Option on First Page
// 235 - Poll at off peak option
// 236 - Appointment syncing at off peak option
// 237 - Include phone contacts in contact syncing
// 238 - What is copied by default?
// 239 - Filter Out non Todo items from Tasks and Notes
// 240 - Advanced Remote Wipe
// 241 - Notification - notify on password failures
// 243 - Honor background data setting
// 244 - Enable SMS Sync
// 245 - Advanced SMIME values
// 246 - Calendar History
// 247 - Long Push Enabled
// 248 - Disable TiltToScroll
// 249 - Advanced Quick Replies
// 250 - Screen Background
// 251 - Show Compact PIN
// 252 - Advanced Forms
// 253 - Email Alerts at non peak times
// 254 - Reply to name / email
// 303 - Wipe SD Card

public class PgSettings extends AppCompatActivity implements IPINPrompterBase
	{
		/**
		 * Maps view ids to suppression code strings. The field is static but is refilled by every
		 * constructor call. enforceSuppressions parses each value and hides the view when policy
		 * suppresses that code, so several views can share one code and all of them disappear
		 * together.
		 */
		protected static Hashtable<Integer, String> mSuppressions = null;
		/**
		 * Path of a non-.cer client certificate picked in loadClientCert. It is static so that the
		 * dismiss handler of dialog 21 can check the typed password against it and load it;
		 * clientCertClicked resets it to null before each new choice.
		 */
		public static String mSelectedCertFile = null;
		/**
		 * Folder rows read from the database. setupFolderList lists only the enabled ones, and
		 * dialog 22 replaces the list with the dialog's changed folders before
		 * saveFolderSelections writes each entry back.
		 */
		protected ArrayList<Folder> mFolderSelList;
		/**
		 * Loaded in onCreate from the account's stored security config and handed out through
		 * getSecurityConfig, which the PIN checks in popPinQuestion2 read and update.
		 */
		protected SecurityConfig mSecurityConfig = null;
		/**
		 * When true as onCreate finishes, the PIN prompt is skipped for that pass; onCreate resets
		 * it to false right afterwards, so the skip lasts for one pass.
		 */
		protected boolean mbSuppressPINPrompt = false;
		/**
		 * The account record the form edits. loadInitialData replaces it with a fresh load, and
		 * onCreate later swaps in the service provider's own instance when one exists, so later
		 * edits change that object directly.
		 */
		protected AccountParameters mAccountParams = null;
		/**
		 * Latched to true by enableSaving when folder picks change; saveData uses it to discard
		 * the stored watermark and then clears it.
		 */
		boolean bFoldersSelectionsChanged = false;
		boolean bFoldersSelectionsChangedInDialog = false;
		/**
		 * Progress dialog shared by the background jobs. Each job's thread dismisses whatever this
		 * field holds when it ends, and a silent doSettingsBackup sets it to null.
		 */
		ProgressDialog refreshProgress = null;
		boolean[] mFolderSelections = null;
		/**
		 * Set by performASInit before discovery starts; discoverActiveSync reads it to choose
		 * between saving at once and only enabling the save buttons, and performASInit's UI
		 * follow-up clears it.
		 */
		private boolean mbSaveSettings = false;
		/**
		 * Whether the provider reports out-of-office support; loadInitialData shows or hides the
		 * OOF button from it.
		 */
		boolean bSupportsOOF = false;
		/**
		 * Dirty flag for the whole form. enableSaving only ever sets it to true; saveData is where
		 * it goes back to false.
		 */
		boolean bSettingsChanged = false;
		/**
		 * Last notification dialog prepared, 15 for mail or 16 for appointments; dialog 20 reads
		 * it to decide whether the LED colour it edits is the event colour or the mail colour.
		 */
		int lastDLG = 0;
	
		/**
		 * Fills the id-to-code table for every new instance. The codes follow the list above the
		 * class, and because Hashtable keys are unique, the repeated download-size entries just
		 * overwrite the same value.
		 */
		public PgSettings ()
			{
    			mSuppressions = new Hashtable<Integer, String>();
    			mSuppressions.put(R.id.btnEasyConfig, "101");
    			mSuppressions.put(R.id.lbl_connmode, "102");
    			mSuppressions.put(R.id.spn_ConnectionMode, "102");
    			mSuppressions.put(R.id.lbl_userID, "103");
    			mSuppressions.put(R.id.txtUserID, "103");
    			mSuppressions.put(R.id.lbl_LoginExamples, "103");
    			mSuppressions.put(R.id.chkUIDIsEmail, "103");
    			mSuppressions.put(R.id.lbl_EmailAddress, "103");
    			mSuppressions.put(R.id.txtEmailAddress, "103");
 	    		mSuppressions.put(R.id.lbl_folderLanguage, "104");
 	    		mSuppressions.put(R.id.spn_FolderLanguage, "104");
 	    		mSuppressions.put(R.id.lbl_SMTP, "152");
 	    		mSuppressions.put(R.id.txtSMTP, "152");
 	    		mSuppressions.put(R.id.chk2003ISA, "151");
 	    		mSuppressions.put(R.id.lbl_ISAFlags, "151");
 	    		mSuppressions.put(R.id.txtISAFlags, "151");
 	    		mSuppressions.put(R.id.lbl_serverName, "150");
  	    		mSuppressions.put(R.id.txtServerName, "150");
  	    		mSuppressions.put(R.id.txtServerName3LM, "150");
    	    	mSuppressions.put(R.id.chkASSame, "150");
  	    		mSuppressions.put(R.id.lbl_asserverName, "150");
  	    		mSuppressions.put(R.id.txtASServerName, "150");
   	    		mSuppressions.put(R.id.chkSSL, "150");
   	    		mSuppressions.put(R.id.chkSelfCert, "150");
  	    		mSuppressions.put(R.id.btnConnectionActiveSync, "150");
    			mSuppressions.put(R.id.lbl_EmailCheckFrequency,"200");
    			mSuppressions.put(R.id.spn_EmailCheckFrequency,"200");
    			mSuppressions.put(R.id.lay_custom_frequency,"200");
    			mSuppressions.put(R.id.txtPollInterval,"200");
    			mSuppressions.put(R.id.chkPush,"200");
    			mSuppressions.put(R.id.lbl_noPushWarning,"200");
    			mSuppressions.put(R.id.lbl_EmailHistory,"201");
    			mSuppressions.put(R.id.spn_EmailHistory,"201");
   				mSuppressions.put(R.id.lbl_CalendarHistory,"246");
    			mSuppressions.put(R.id.spn_CalendarHistory,"246");
   				mSuppressions.put(R.id.lbl_ScreenBackground,"250");
    			mSuppressions.put(R.id.spn_ScreenBG,"250");
    			mSuppressions.put(R.id.lay_custom_email_history,"201");
    			mSuppressions.put(R.id.lbl_ndays,"201");
    			mSuppressions.put(R.id.txtNDays,"201");
    			mSuppressions.put(R.id.lbl_DeviceType,"202");
    			mSuppressions.put(R.id.txtDeviceType,"202");
    			mSuppressions.put(R.id.btnAdvancedSignature,"203");
    			mSuppressions.put(R.id.lbl_BodyStyle,"204");
    			mSuppressions.put(R.id.txtBodyStyle,"204");
    			mSuppressions.put(R.id.chkNotifyOnPollingSuccess,"205");
    			mSuppressions.put(R.id.chkNotifyOnPollingFailure,"206");
    			mSuppressions.put(R.id.chkNotifyOnPasswordFailure,"241");
    			mSuppressions.put(R.id.chkNotifyOnNewMessages,"207");
    			mSuppressions.put(R.id.chkEnableAppointmentReminder,"208");
    			mSuppressions.put(R.id.chkEnableHTMLEmail,"209");
    			mSuppressions.put(R.id.chkSuppressServerDelete,"210");
    			mSuppressions.put(R.id.chkSuppressServerRead,"211");
    			mSuppressions.put(R.id.chkConstantContactSync,"212");
    			mSuppressions.put(R.id.chkDeferUpdates,"213");
    			mSuppressions.put(R.id.chkDisableSmart,"214");
    			mSuppressions.put(R.id.chkAlwaysBCC,"215");
    			mSuppressions.put(R.id.chkManualSyncRoaming,"216");
    			mSuppressions.put(R.id.chkNormalizePhoneNums,"217");
    			mSuppressions.put(R.id.chkPollAtNonPeak,"235");
     			mSuppressions.put(R.id.lay_offlinepoll,"235");
   				mSuppressions.put(R.id.chkApptsAtNonPeak,"236");
    			mSuppressions.put(R.id.chkExcludeAttachments,"218");
    			mSuppressions.put(R.id.chkIncludePhoneContacts,"237");
   				mSuppressions.put(R.id.lbl_textSize,"219");
   				mSuppressions.put(R.id.spn_TextSize,"219");
   				mSuppressions.put(R.id.lbl_downloadSize,"220");
   				mSuppressions.put(R.id.spn_DownloadSize,"220");
   				mSuppressions.put(R.id.lbl_downloadSize,"220");
   				mSuppressions.put(R.id.spn_DownloadSize,"220");
   				mSuppressions.put(R.id.btnAdvancedRemoteKill,"240");
   				mSuppressions.put(R.id.chkEmailAlertsAtNonPeak,"253");
    			mSuppressions.put(R.id.txtReplyTo,"254");
    			mSuppressions.put(R.id.lbl_ReplyTo,"254");
    			mSuppressions.put(R.id.lbl_ReplyToInfo,"254");
    			mSuppressions.put(R.id.lbl_cpFormat, "238");
    			mSuppressions.put(R.id.spn_cpFormat, "238");
    			mSuppressions.put(R.id.lbl_Zimbra, "220");
				mSuppressions.put(R.id.lbl_selectFolders, "221");
				mSuppressions.put(R.id.lytFolderList, "221");
				mSuppressions.put(R.id.btnAdvancedRefreshFolders, "221");
				mSuppressions.put(R.id.btnAdvancedChooseFolders, "221");
				mSuppressions.put(R.id.btnAdvancedEmailNotifications,"222");
				mSuppressions.put(R.id.btnAdvancedAppointmentNotifications,"223");
				mSuppressions.put(R.id.btnAdvancedReminderSettings,"224");
				mSuppressions.put(R.id.btnClientCerts,"225");
				mSuppressions.put(R.id.btnAdvancedPeakTimes,"226");
				mSuppressions.put(R.id.btnAdvancedRules,"227");
				mSuppressions.put(R.id.btnAdvancedCategories,"228");
				mSuppressions.put(R.id.btnAdvancedSecPol,"229");
				mSuppressions.put(R.id.btnAdvancedBackup,"230");
				mSuppressions.put(R.id.btnAdvancedRestore,"231");
				mSuppressions.put(R.id.btnAdvancedExport,"232");
				mSuppressions.put(R.id.btnAdvancedOOF,"233");
				mSuppressions.put(R.id.chkShowEmailAtStartup,"234");
				mSuppressions.put(R.id.chkWipeSD,"303");
				mSuppressions.put(R.id.chkFilterTasks,"239");
				mSuppressions.put(R.id.chkHonorBGData,"243");
				mSuppressions.put(R.id.chkEnableSMSSync,"244");
				mSuppressions.put(R.id.btnAdvancedSMIME,"245");
				mSuppressions.put(R.id.chkLongPush,"247");
				mSuppressions.put(R.id.chkDisableTiltToScroll,"248");
				mSuppressions.put(R.id.btnAdvancedQuickReplies,"249");
				mSuppressions.put(R.id.chkShowCompactPIN,"251");
				mSuppressions.put(R.id.btnAdvancedForms,"252");
			}

		/**
		 * Routes the activity's own database opens through DBHelpers.openDBCreateIfAbsent, so code
		 * calling the standard Context method gets that helper's behaviour with the same name,
		 * mode and factory.
		 */
		public SQLiteDatabase openOrCreateDatabase (String name, int mode, SQLiteDatabase.CursorFactory factory)
			{
				return (DBHelpers.openDBCreateIfAbsent(this, name, mode, factory));
			}

		/**
		 * Builds the screen in a fixed order: theme and layout, tabs, then loadInitialData before
		 * any handler or spinner, since those read mAccountParams. Suppressions run after every
		 * view is configured so policy hiding wins over visibility set earlier, and the PIN check
		 * comes last.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				// A failure while applying the theme or keyboard mode is ignored so the form still
				// opens with the default look.
				try
					{
						UIHelpers.initTheme (this, false);
						// Keeps the soft keyboard hidden when the screen opens, even though the
						// first tab holds text fields.
						this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				catch (Exception ex)
					{
						
					}

				setContentView(R.layout.view_settings_account);

				Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(mToolbar);

				// TabHost.setup must run before addTab when the host is found by id in a normal
				// activity; without it adding the tabs fails.
				TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
				tabhost.setup();

				// Each tab pairs a tag, a label with an icon, and the id of the content view that
				// already lives in the layout.
				tabhost.addTab(tabhost.newTabSpec("tabAccount").setIndicator(getString(R.string.account), getResources().getDrawable(R.drawable.tabaccount)).setContent(R.id.vw_settings_account) );

				tabhost.addTab(tabhost.newTabSpec("tabConnection").setIndicator(getString(R.string.connection), getResources().getDrawable(R.drawable.tabconnection)).setContent(R.id.vw_settings_connection) );

				tabhost.addTab(tabhost.newTabSpec("tabAdvanced").setIndicator(getString(R.string.advanced), getResources().getDrawable(R.drawable.tabadvanced)).setContent(R.id.vw_settings_advanced) );

				// use black text in the tab headers
				if (Build.VERSION.SDK_INT > 21)
					{
						// On SDK levels above 21 each tab's title TextView gets black text; tabs
						// whose indicator has no android.R.id.title child are skipped.
						for(int i=0; i<tabhost.getTabWidget().getChildCount(); i++)
							{
								TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
								if (tv != null)
									tv.setTextColor(Color.BLACK);
							}
					}

				try
					{
						// A failure in any of these three steps skips the remaining ones silently;
						// the spinners below are then set up against whatever state was loaded.
						loadInitialData();
						setupHandlers();
						setupFolderList ();
					}
				catch (Exception ex)
					{
					}

	// Spinner positions 0 to 4 stand for SMALLEST, SMALLER, NORMAL, LARGER and LARGEST, the same
	// order getCurrentTextSizeOffset uses to pick the starting position.
	Spinner spinner = (Spinner) findViewById(R.id.spn_TextSize);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.text_sizes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			spinner.setSelection(getCurrentTextSizeOffset());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
						{
							// oldString is null when no size was ever stored; then the first
							// selection records a size without marking the form dirty.
							String oldString = mAccountParams.TextSize;
			    	        switch(selectedItemPosition)
							{
								case 0:
									mAccountParams.TextSize = WebSettings.TextSize.SMALLEST.toString();
									break;
								case 1:
									mAccountParams.TextSize = WebSettings.TextSize.SMALLER.toString();
									break;
								case 2:
									mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
									break;
								case 3:
									mAccountParams.TextSize = WebSettings.TextSize.LARGER.toString();
									break;
								case 4:
					    			mAccountParams.TextSize = WebSettings.TextSize.LARGEST.toString();
									break;
								default:
									mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
									break;
							}
							// Example: stored NORMAL and the user picks position 3, so TextSize
							// becomes LARGER, differs from NORMAL, and saving is enabled; picking
							// NORMAL again leaves the current flags in charge of the buttons.
							boolean bChanged = false;
							if (mAccountParams.TextSize.equals(oldString) == false)
								if (oldString != null)
									bChanged = true;

			    			if (bChanged == true)
								enableSaving(true, false);
							else
								enableSaving(bSettingsChanged, bFoldersSelectionsChanged);
		    			}

					public void onNothingSelected(AdapterView<?> arg0)
						{
							// With nothing selected the size falls back to NORMAL and the form
							// counts as changed.
							mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
							enableSaving(true, false);
		   				}
				});

			// The remaining spinners are set up after mAccountParams is loaded because each one
			// reads its starting value from it.
			handleDownloadSizeSpinner ();
			handleCopyFormatSpinner();
			handleLanguageSpinner ();
			handleConnectionSpinner();

    		ScrollView sv = (ScrollView) findViewById(R.id.settings_account_Scrollview);
	    	sv.isFillViewport();
    		ScrollView sv1 = (ScrollView) findViewById(R.id.settings_connection_Scrollview);
	    	sv1.isFillViewport();
    		ScrollView sv2 = (ScrollView) findViewById(R.id.settings_advanced_Scrollview);
	    	sv2.isFillViewport();

	    	// if the lite version, disable some stuff
			if (LicenseHelpers.IsLite () == true)
				disableForLite ();

	    	// Suppressions are applied after the spinners and the lite-license changes so that
	    	// policy-hidden views stay hidden whatever those steps made visible.
	    	enforceSuppressions ();

	    	// When policy forbids reconfiguration, the quick-configure button is removed and the
	    	// connection-mode spinner is disabled, so the server type can't be changed here.
	    	if (PolicyManager.polDisableReconfiguration())
	    		{
	    			Button btnQC = (Button) findViewById(R.id.btnEasyConfig);
	    			btnQC.setVisibility(View.GONE);
	    			View v = findViewById(R.id.spn_ConnectionMode);
	    			v.setEnabled(false);
	    		}

	    	try
				{
					// Programmatic setup above may have called enableSaving(true); this disables
					// the buttons again, though it leaves bSettingsChanged as those calls set it.
					updateActiveSyncMessage ();
			    	enableSaving(false, false);
		    		// Quick configure is offered when no server name is stored, unless the server
		    		// class is the named USB provider class.
		    		if (mAccountParams.ServerClass.equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB")==false && (mAccountParams.ServerName == null || mAccountParams.ServerName.length() == 0))
		    			askforQuickConfigure ();
				}
		    	catch (Exception ex)
		    		{
		    			
		    		}
			
			// re-enforce the security policies and prompt for the PIN again
			BaseServiceProvider refSP = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			// Only when a provider exists with account data: its security config is reloaded,
			// system policies are applied again from it, and mAccountParams becomes the provider's
			// own instance.
			if (refSP != null && refSP.mAccountParams != null)
				{
					SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
					try
						{
							mSecurityConfig = SecurityConfig.getConfig(db, refSP.mAccountParams.AccountID);
							// Failures while reading or applying the security config are ignored;
							// the PIN prompt below still runs, with mSecurityConfig possibly still
							// null.
							refSP.reEnforceSystemPolicies(mSecurityConfig);
						}
					catch (Exception ex)
						{
						}

					mAccountParams = refSP.mAccountParams;
					// The prompt is skipped for one pass when setSuppressPIN(true) was called; the
					// flag is reset either way.
					if (mbSuppressPINPrompt == false)
						popPinQuestion (this, this);
					mbSuppressPINPrompt = false;
				}
		}

	/**
	 * Shown when updateEmailDownloadSize reports a problem with the chosen size. OK rebuilds the
	 * download spinner from EmailDownloadSize as it then stands.
	 */
	protected void warnDownloadLimit ()
		{
			AlertDialog.Builder bldr = new AlertDialog.Builder(this) ;
			bldr.setMessage(String.format(this.getString(R.string.your_administrator_has_limited_the_amount_of_data_you_can_synchronize_please_select_a_lower_value)));
			bldr.setTitle(R.string.error);
			bldr.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
							handleDownloadSizeSpinner ();
						}
				});
		bldr.show ();
					
		}
	
	/**
	 * Builds the download-size spinner from the stored size and stores the chosen position back as
	 * the size.
	 */
	private void handleDownloadSizeSpinner ()
		{
			Spinner spinner = (Spinner) findViewById(R.id.spn_DownloadSize);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.download_sizes, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Stored sizes map to positions: zero or less selects position 5, 10 selects
					// position 0, and any other value is used as the position itself, so 3 selects
					// position 3.
					if (mAccountParams.EmailDownloadSize <=0)
						spinner.setSelection(5);
					else if (mAccountParams.EmailDownloadSize == 10)
						spinner.setSelection(0);
					else
						spinner.setSelection(mAccountParams.EmailDownloadSize);

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
								{
									boolean bChanged = false;
									int oldVal = mAccountParams.EmailDownloadSize;
									// Position 0 stores 10, the reverse of the mapping above;
									// every other position is stored as the size unchanged.
									mAccountParams.EmailDownloadSize = position;
									if (position == 0)
										mAccountParams.EmailDownloadSize = 10;
			    					// When updateEmailDownloadSize returns true, the warning is
			    					// shown and the form counts as changed whatever the comparison
			    					// below finds.
			    					if (mAccountParams.updateEmailDownloadSize())
			    						{
			    							warnDownloadLimit ();
											bChanged = true;
			    						}

									// A change away from a stored 0 doesn't count: with nothing
									// stored, position 5 is shown, the first callback stores 5
									// against an old 0, and the buttons stay as they were.
									if (mAccountParams.EmailDownloadSize != oldVal)
										if (oldVal != 0)
											bChanged = true;

			    					if (bChanged == true)
										enableSaving(true, false);
			    					else
										enableSaving(bSettingsChanged, bFoldersSelectionsChanged);

								}
	
							public void onNothingSelected(AdapterView<?> arg0)
								{
	    							// Nothing selected resets the size to 0, which shows as
	    							// position 5 next time, and marks the form dirty.
	    							mAccountParams.EmailDownloadSize = 0;
									enableSaving(true, false);
			   					}
						});
		}

	/**
	 * Binds the copy-format spinner; the stored PhoneCopyFormat is used directly as the spinner
	 * position and the position is stored back unchanged.
	 */
	private void handleCopyFormatSpinner ()
		{
			Spinner spinner = (Spinner) findViewById(R.id.spn_cpFormat);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.phone_copy_format, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				spinner.setSelection(mAccountParams.PhoneCopyFormat);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
							{
								boolean bChanged = false;
								// Compared before the assignment below, since afterwards the
								// stored value and the position are equal.
								if (mAccountParams.PhoneCopyFormat != selectedItemPosition)
									bChanged = true;
								mAccountParams.PhoneCopyFormat = selectedItemPosition;

								if (bChanged == true)
									enableSaving(true, false);
								else
									enableSaving(bSettingsChanged, bFoldersSelectionsChanged);
			    			}

						public void onNothingSelected(AdapterView<?> arg0)
							{
		    					// With nothing selected the format falls back to position 0 and
		    					// the form counts as changed.
		    					mAccountParams.PhoneCopyFormat = 0;
								enableSaving(true, false);
			   				}
					});
		}
	
	/**
	 * Asks whether to start quick configuration; Yes runs startEasyConfig, No closes the dialog
	 * and leaves the form as it is.
	 */
	private void askforQuickConfigure ()
		{
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			String title = this.getString(R.string.quick_configure_);
			String msg = getString(R.string.it_looks_like_your_settings_have_not_been_initialized_touchdown_can_try_to_detect_common_configurations_based_on_some_information_you_enter_would_you_like_to_perform_a_quick_configuration_);
			bldr.setTitle(title);
			bldr.setMessage(msg);
			bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
						{
							startEasyConfig();
						}
				});
			bldr.setNegativeButton(R.string.no, null);
			bldr.show();
		}

	/**
	 * Secure accounts get their own option list; for them getCurrentConnectionTypeOffset returns 0
	 * whatever the server class, so the first entry is shown.
	 */
	private void handleConnectionSpinner ()
		{
			Spinner spinner = (Spinner) findViewById(R.id.spn_ConnectionMode);
				ArrayAdapter<CharSequence> adapter;
				if (LicenseHelpers.isSecureAccount(mAccountParams))
					adapter = ArrayAdapter.createFromResource(this, R.array.connections_secure, android.R.layout.simple_spinner_item);
				else
					adapter = ArrayAdapter.createFromResource(this, R.array.connections,android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);

					spinner.setSelection(getCurrentConnectionTypeOffset());
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
		    					{
		    						// The offset is read before and after
		    						// setCurrentConnectionTypeOffset. That method already enables
		    						// saving when the class string changes; this check covers a
		    						// change of position, for example from 1 to 2.
		    						int iOffset = getCurrentConnectionTypeOffset();
									setCurrentConnectionTypeOffset(selectedItemPosition);
									boolean bChanged = false;
									if (getCurrentConnectionTypeOffset() != iOffset)
										bChanged = true;

									if (bChanged == true)
										enableSaving(true, false);
									else
										enableSaving(bSettingsChanged, bFoldersSelectionsChanged);
		    					}

		    				public void onNothingSelected(AdapterView<?> arg0)
		    					{
		   						}
						});

			// Shows or hides the connection fields for the type that is selected now.
			UpdateCheckBoxDependentFields ();
		}


    /**
     * Maps the stored server class to a spinner position by case-insensitive name. The four
     * ActiveSyncServiceProvider classes give 0, Exchange2003ServiceProvider gives 1,
     * Exchange2007SP1ServiceProvider gives 2, ThreeLMServiceProvider gives 3, and any other class,
     * or any secure account, gives 0.
     */
    protected int getCurrentConnectionTypeOffset() {
        int iCurSel = 0;
        if (LicenseHelpers.isSecureAccount(mAccountParams)) iCurSel = 0;
        else {

            if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider25"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider121"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider140"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.activesync.ActiveSyncServiceProvider141"))
                iCurSel = 0;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.exchange.e2003.Exchange2003ServiceProvider"))
                iCurSel = 1;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.exchange.Exchange2007SP1ServiceProvider"))
                iCurSel = 2;
            else if (mAccountParams.ServerClass.equalsIgnoreCase("com.fennolix.threelm.ThreeLMServiceProvider"))
                iCurSel = 3;
        }
        return iCurSel;
    }

    /**
     * Writes the server class and type label for a spinner position. Position 0 picks the provider
     * version through getASServerClass, 1 and 3 set fixed classes, and every other position, 2
     * included, sets the Exchange2007SP1ServiceProvider class.
     */
    protected void setCurrentConnectionTypeOffset(int pos) {
        String oldsc = mAccountParams.ServerClass;
        switch (pos) {
            case 0:
                mAccountParams.ServerClass = getASServerClass();
                mAccountParams.ServerType = "ActiveSync 2.5";
                break;
            case 1:
                mAccountParams.ServerClass = "com.fennolix.exchange.e2003.Exchange2003ServiceProvider";
                mAccountParams.ServerType = "Exchange 2003/2007";
                break;
            case 3:
                mAccountParams.ServerClass = "com.fennolix.threelm.ThreeLMServiceProvider";
                mAccountParams.ServerType = "Three";
                break;
            default:

                mAccountParams.ServerClass = "com.fennolix.exchange.Exchange2007SP1ServiceProvider";
                mAccountParams.ServerType = "Exchange 2007 SP1";
                break;
        }


        // Dependent fields are refreshed before the dirty check, and saving is enabled only when
        // the class string itself changed; re-picking the same type changes nothing.
        UpdateCheckBoxDependentFields();
        if (!oldsc.equals(mAccountParams.ServerClass))
            enableSaving(true, false);
    }

    /**
     * Picks the provider class from the version flags in the stored security config, testing
     * IsActiveSync140, then IsActiveSync141, then IsActiveSync121 or IsActiveSync120; no config,
     * or no flag set, gives the 25 class. getActiveSyncInfo can rebuild and save an incomplete
     * config, so this call may write to the database.
     */
    private String getASServerClass() {
        SecurityConfig sc = getActiveSyncInfo();
        String server = sc == null ? "com.fennolix.activesync.ActiveSyncServiceProvider25" :
                sc.IsActiveSync140() ? "com.fennolix.activesync.ActiveSyncServiceProvider140" :
                        sc.IsActiveSync141() ? "com.fennolix.activesync.ActiveSyncServiceProvider141" :
                                sc.IsActiveSync121() || sc.IsActiveSync120() ? "com.fennolix.activesync.ActiveSyncServiceProvider121" :
                                        "com.fennolix.activesync.ActiveSyncServiceProvider25";
        return server;
    }

    /**
     * Finds the stored folder language in LanguageHelpers' array case-insensitively, keeping the
     * last match and defaulting to index 4 when there is none. The listener indexes that same
     * array by spinner position, so the resource list and the array must line up.
     */
    private void handleLanguageSpinner() {
        final String[] Langs = LanguageHelpers.getLanguageArray();
        int isel = 4;
        for (int i = 0; i < Langs.length; ++i) {
            if (mAccountParams != null && mAccountParams.FolderLanguage != null && Langs[i].equalsIgnoreCase(mAccountParams.FolderLanguage))
                isel = i;
        }
        Spinner spn = (Spinner) findViewById(R.id.spn_FolderLanguage);
        ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(
                this, R.array.folder_languages, android.R.layout.simple_spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spn.setAdapter(spinnerArrayAdapter);
        spn.setSelection(isel);

        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                String oldString = mAccountParams.FolderLanguage;
                mAccountParams.FolderLanguage = Langs[pos];
                // A stored null language counts as changed because equals(null) is false, so the
                // first callback after loading such an account marks the form dirty.
                boolean bChanged = !mAccountParams.FolderLanguage.equals(oldString);
                if (bChanged) {
                    enableSaving(true, false);
                } else enableSaving(bSettingsChanged, bFoldersSelectionsChanged);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // With nothing selected, the first language in the array is stored and the form
                // counts as changed.
                mAccountParams.FolderLanguage = Langs[0];
                enableSaving(true, false);
            }
        });
    }

    /**
     * Turns the stored text-size name into a spinner position; a null or unknown name makes
     * valueOf throw, and the method then returns 2. Example: "LARGER" gives 3.
     */
    private int getCurrentTextSizeOffset() {
        int iRet = 2; // medium
        try {
            WebSettings.TextSize tx = WebSettings.TextSize.valueOf(mAccountParams.TextSize);
            if (tx == WebSettings.TextSize.SMALLEST) iRet = 0;
            else if (tx == WebSettings.TextSize.SMALLER) iRet = 1;
            else if (tx == WebSettings.TextSize.NORMAL) iRet = 2;
            else if (tx == WebSettings.TextSize.LARGER) iRet = 3;
            else if (tx == WebSettings.TextSize.LARGEST) iRet = 4;
        } catch (Exception exc) {
        }
        return iRet;
    }

    /**
     * Disables advanced buttons and most option controls under the lite license, and hides several
     * of the buttons outright. It runs after setupHandlers, so unchecking push here fires the push
     * listener, which enables saving and stops push; onCreate then disables the buttons again.
     */
    private void disableForLite() {

        // Folder choosing is both disabled and, a few lines down, hidden.
        findViewById(R.id.btnAdvancedChooseFolders).setEnabled(false);

        findViewById(R.id.btnAdvancedSignature).setEnabled(false);

        findViewById(R.id.btnAdvancedSMIME).setEnabled(false);
        findViewById(R.id.btnAdvancedQuickReplies).setEnabled(false);
        findViewById(R.id.btnAdvancedForms).setEnabled(false);
        findViewById(R.id.btnAdvancedRemoteKill).setEnabled(false);
        findViewById(R.id.btnAdvancedCategories).setEnabled(false);
        findViewById(R.id.btnAdvancedBackup).setEnabled(false);
        findViewById(R.id.btnAdvancedRules).setEnabled(false);
        findViewById(R.id.btnAdvancedRestore).setEnabled(false);

        // The signature button ends up disabled and hidden, as do the S/MIME, quick reply, forms,
        // remote kill and folder buttons; categories, backup, rules and restore stay visible but
        // disabled.
        findViewById(R.id.btnAdvancedSignature).setVisibility(View.GONE);

        findViewById(R.id.btnAdvancedSMIME).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedQuickReplies).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedForms).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedRemoteKill).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedChooseFolders).setVisibility(View.GONE);


        // Email notification and reminder settings are disabled and hidden together.
        findViewById(R.id.btnAdvancedEmailNotifications).setEnabled(false);
        findViewById(R.id.btnAdvancedEmailNotifications).setVisibility(View.GONE);
        findViewById(R.id.btnAdvancedReminderSettings).setEnabled(false);
        findViewById(R.id.btnAdvancedReminderSettings).setVisibility(View.GONE);

        ((EditText) findViewById(R.id.txtNDays)).setEnabled(false);
        ((EditText) findViewById(R.id.txtDeviceType)).setEnabled(false);

        ((EditText) findViewById(R.id.txtPollInterval)).setEnabled(false);
        ((EditText) findViewById(R.id.txtNonPeakPollInterval)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkPoll)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkPush)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkPush)).setChecked(false);
        ((Button) findViewById(R.id.btnConnectionActiveSync)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkSuppressServerDelete)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkSuppressServerRead)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkConstantContactSync)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkDeferUpdates)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkDisableSmart)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkAlwaysBCC)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnPollingSuccess)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnPollingFailure)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnPasswordFailure)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkNotifyOnNewMessages)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkEnableAppointmentReminder)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkIncludePhoneContacts)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkWipeSD)).setEnabled(false);

        ((CheckBox) findViewById(R.id.chkFilterTasks)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkHonorBGData)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkEnableSMSSync)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkEnableHTMLEmail)).setEnabled(false);
        ((Spinner) findViewById(R.id.spn_TextSize)).setEnabled(false);
        ((Spinner) findViewById(R.id.spn_cpFormat)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkLongPush)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkDisableTiltToScroll)).setEnabled(false);
        ((CheckBox) findViewById(R.id.chkShowCompactPIN)).setEnabled(false);


    }

    /**
     * Rebuilds the folder list from the database: it clears the layout, then adds a black TextView
     * for each enabled folder, tagged with its Folder object. An exception partway leaves the
     * views added so far.
     */
    private void setupFolderList() {
        LinearLayout lytFolders = (LinearLayout) findViewById(R.id.lytFolderList);
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            mFolderSelList = Folder.getFolderArray(db);
            if (mFolderSelList != null) {
                lytFolders.removeAllViewsInLayout();
                for (int i = 0; i < mFolderSelList.size(); ++i) {
                    // Disabled folders stay in mFolderSelList but get no row in the list.
                    if (!mFolderSelList.get(i).IsEnabled)
                        continue;
                    TextView tv = new TextView(this);
                    tv.setText(mFolderSelList.get(i).Name);
                    tv.setTag(mFolderSelList.get(i));
                    tv.setTextColor(this.getResources().getColor(R.color.black));
                    lytFolders.addView(tv);
                }
            }
        } catch (Exception exc) {
        }

    }

    /**
     * Wires the buttons and change listeners. onCreate calls it after loadInitialData, so the
     * spinners start from loaded values and the watchers aren't attached while the initial text is
     * written.
     */
    private void setupHandlers() {
         /* frequency spinner */
            frequencySpinnerUpdate();

         /* history spinner */
        historySpinnerUpdate();

         /* calendar history spinner */
        historyCalendarSpinnerUpdate();

         /* background style spinner */
        backgroundStyleSpinner();

        findViewById(R.id.btnEasyConfig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEasyConfig();
            }
        });

        // The three tabs share one save listener: a save that may start ActiveSync setup, followed
        // by a silent settings backup with no progress dialog or toast.
        final View.OnClickListener saveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData(true);
                doSettingsBackup(false, true, null);
            }
        };

        findViewById(R.id.btnAccountSave).setOnClickListener(saveClickListener);
        findViewById(R.id.btnConnectionSave).setOnClickListener(saveClickListener);
        findViewById(R.id.btnAdvancedSave).setOnClickListener(saveClickListener);

        // Closing doesn't save; the back key, handled in onKeyDown, is the path that asks about
        // unsaved changes.
        final View.OnClickListener cancelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        findViewById(R.id.btnAccountClose).setOnClickListener(cancelClickListener);
        findViewById(R.id.btnConnectionClose).setOnClickListener(cancelClickListener);
        findViewById(R.id.btnAdvancedClose).setOnClickListener(cancelClickListener);

        final View.OnClickListener newUIClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the newer preferences screen through an implicit intent action; this
                // screen stays underneath.
                Intent data = new Intent();
                data.setAction("windroid.NEW_PREFERENCES");
                startActivity(data);
            }
        };
        findViewById(R.id.btnNewUI).setOnClickListener(newUIClickListener);

        // Attached after loadInitialData filled the views, so the initial text and box states
        // don't trip the dirty watchers.
        HandlersForChangeChecking();

        final View.OnClickListener refreshClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshFolders();
            }
        };
        findViewById(R.id.btnAdvancedRefreshFolders).setOnClickListener(refreshClickListener);

        final View.OnClickListener chooseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFolders();
            }
        };
        findViewById(R.id.btnAdvancedChooseFolders).setOnClickListener(chooseClickListener);

        final View.OnClickListener remotekillClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remoteKill();
            }
        };
        findViewById(R.id.btnAdvancedRemoteKill).setOnClickListener(remotekillClickListener);


        final View.OnClickListener smimeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smimeSettings();
            }
        };
        findViewById(R.id.btnAdvancedSMIME).setOnClickListener(smimeClickListener);

        final View.OnClickListener signClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSignature();
            }
        };
        findViewById(R.id.btnAdvancedSignature).setOnClickListener(signClickListener);

        final View.OnClickListener qrClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setQuickReplies();
            }
        };
        findViewById(R.id.btnAdvancedQuickReplies).setOnClickListener(qrClickListener);

        final View.OnClickListener formsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setForms();
            }
        };
        findViewById(R.id.btnAdvancedForms).setOnClickListener(formsClickListener);

        final View.OnClickListener notifyEmailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEmailNotificationSettings();
            }
        };
        findViewById(R.id.btnAdvancedEmailNotifications).setOnClickListener(notifyEmailClickListener);

        final View.OnClickListener notifyApptClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEventNotificationSettings();
            }
        };
        findViewById(R.id.btnAdvancedAppointmentNotifications).setOnClickListener(notifyApptClickListener);

        final View.OnClickListener reminderClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setReminderSettings();
            }
        };
        findViewById(R.id.btnAdvancedReminderSettings).setOnClickListener(reminderClickListener);

        final View.OnClickListener activesyncClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows managed dialog 18; onPrepareDialog attaches its dismiss handler each time
                // it is shown.
                showDialog(18);
            }
        };
        findViewById(R.id.btnConnectionActiveSync).setOnClickListener(activesyncClickListener);

        // Final copy of this activity for the static helpers called from inner listeners.
        final PgSettings p = this;
        final View.OnClickListener clientcertClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PgSettings.clientCertClicked(p);
            }
        };
        findViewById(R.id.btnClientCerts).setOnClickListener(clientcertClickListener);


        final View.OnClickListener peaktimesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.PEAKTIMES");
                startActivity(data);
            }
        };
        findViewById(R.id.btnAdvancedPeakTimes).setOnClickListener(peaktimesClickListener);


        final View.OnClickListener oofClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.OOF");
                startActivity(data);
            }
        };
        findViewById(R.id.btnAdvancedOOF).setOnClickListener(oofClickListener);


        final View.OnClickListener secpolClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.SECURITY_POLICIES");
                // Started for result 1017; onActivityResult closes this screen when that screen
                // returns RESULT_OK.
                startActivityForResult(data, 1017);
            }
        };
        findViewById(R.id.btnAdvancedSecPol).setOnClickListener(secpolClickListener);

        final View.OnClickListener catsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.setAction("windroid.CATEGORIES");
                startActivity(data);
            }
        };
        findViewById(R.id.btnAdvancedCategories).setOnClickListener(catsClickListener);

        final View.OnClickListener backupClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupSettingsAfterConfirm();
            }
        };
        findViewById(R.id.btnAdvancedBackup).setOnClickListener(backupClickListener);

        final View.OnClickListener restClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreSettings();
            }
        };
        findViewById(R.id.btnAdvancedRestore).setOnClickListener(restClickListener);

        final View.OnClickListener rulesClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewRules();
            }
        };
        findViewById(R.id.btnAdvancedRules).setOnClickListener(rulesClickListener);

        final View.OnClickListener homePageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // homePagesClicked starts the home page manager for result 1031, which
                // onActivityResult passes on to its default handling.
                PgSettings.homePagesClicked(p);
            }
        };
        findViewById(R.id.btnAdvancedHomes).setOnClickListener(homePageClickListener);


        // Backup and restore are hidden when policy disables settings backup, requires storage
        // card encryption, or doesn't allow the storage card.
        if (PolicyManager.polDisableSettingsBackup() || PolicyManager.polRequireStorageCardEncryption(null) || !PolicyManager.polAllowStorageCard()) {
            findViewById(R.id.btnAdvancedRestore).setVisibility(View.GONE);
            findViewById(R.id.btnAdvancedBackup).setVisibility(View.GONE);
        }


        final View.OnClickListener exportClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportSettingsAfterConfirm();
            }
        };
        findViewById(R.id.btnAdvancedExport).setOnClickListener(exportClickListener);

        final EditText password = (EditText) findViewById(R.id.txtPassword);
        final CheckBox cbShow = (CheckBox) findViewById(R.id.chkShowPassword);
        if (cbShow != null) {
            cbShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling swaps the input type between visible and hidden password and clears
                    // the field, so the password has to be typed again; the clear also fires the
                    // text watcher, which marks the form dirty.
                    password.setInputType((isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD) |
                            InputType.TYPE_CLASS_TEXT);
                    password.setText("");
                }
            });

        }


    }

    /**
     * Opens the quick replies editor through an implicit intent action; nothing comes back to this
     * screen.
     */
    protected void setQuickReplies() {
        Intent data = new Intent();
        data.setAction("windroid.EDIT_REPLIES");
        startActivity(data);
    }


    /**
     * Opens the forms editor the same way, without a result.
     */
    protected void setForms() {
        Intent data = new Intent();
        data.setAction("windroid.EDIT_FORMS");
        startActivity(data);
    }

    /**
     * Shows managed dialog 23, whose dismiss handler stores the kill code and confirmation SMS
     * only when the password check passed.
     */
    protected void remoteKill() {
        showDialog(23);
    }


	



	/**
	 * Builds the check-frequency spinner from the stored push and polling flags and rewrites the
	 * poll and push boxes when the user picks a preset.
	 */
	private void frequencySpinnerUpdate()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_EmailCheckFrequency);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sync_options, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		// The starting position comes from the stored flags, the same mapping the listener
		// compares against.
		final int msel = getOriginalFrequencySelection();
		
		
		// When the form opens, the custom-interval layout shows only for position 9.
		findViewById(R.id.lay_custom_frequency).setVisibility(msel == 9 ?View.VISIBLE : View.GONE);
		spn.setSelection(msel);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// bChanged compares with the position the stored flags give, so a callback
				// reporting the stored choice isn't a change; in this listener the custom-interval
				// layout shows only for position 10.
				boolean bChanged = pos != getOriginalFrequencySelection() ? true : false;
				((View)findViewById(R.id.lay_custom_frequency)).setVisibility(pos == 10 ? View.VISIBLE : View.GONE);

				boolean bPush = false;
				boolean bPoll = false;
				EditText intTxt = (EditText)findViewById(R.id.txtPollInterval);
				int interval = 0;
				try
				{
					// The typed interval is kept for the custom position; text that isn't a number
					// leaves 0.
					interval = Integer.parseInt(intTxt.getText().toString());
				}
				catch(Exception ex){}
				// Position 0 is neither push nor polling, 1 is push, and 2 to 9 poll every 1, 5,
				// 10, 15, 30, 60, 120 or 240 minutes. Example: position 6 sets polling with an
				// interval of 30.
				switch(pos)
				{
				case 0:
					// nothing to do here.
					break;
				case 1:
					bPush = true;
					break;
				case 2:
					bPoll = true;
					interval = 1;
					break;
				case 3:
					bPoll = true;
					interval = 5;
					break;
				case 4:
					bPoll = true;
					interval = 10;
					break;
				case 5:
					bPoll = true;
					interval = 15;
					break;
				case 6:
					bPoll = true;
					interval = 30;
					break;
				case 7:
					bPoll = true;
					interval = 60;
					break;
				case 8:
					bPoll = true;
					interval = 120;
					break;
				case 9:
					bPoll = true;
					interval = 240;
					break;
				default:
					// case 10:  in which case get the polling interval from the inputs.
					break;
				}
				// updating the controls below may flag changes, so keep the previous state
				boolean bOldSettings = bSettingsChanged;
				// The folder flag is kept too, so the restore below can put back both flags.
				boolean bOldFolderChange = bFoldersSelectionsChanged;
				// Except for the custom position, the boxes and the interval field are rewritten;
				// positions 0 and 1 leave the interval text as it was. These calls fire the
				// controls' own listeners, which mark the form dirty, and checking push can also
				// start ActiveSync setup.
				if(pos != 10)
				{
					((CheckBox)PgSettings.this.findViewById(R.id.chkPoll)).setChecked(bPoll);
					((CheckBox)PgSettings.this.findViewById(R.id.chkPush)).setChecked(bPush);
					if(interval > 0)
						((EditText)PgSettings.this.findViewById(R.id.txtPollInterval)).setText("" + interval);
					((EditText)PgSettings.this.findViewById(R.id.txtPollInterval)).setEnabled(bPoll);
				}
				{
					// On a real change the form is marked dirty and the earlier folder flag is
					// kept.
					if(bChanged)
					{
						PgSettings.this.enableSaving(true ,bOldFolderChange);
					}
					else
					{
						// Without a real change the saved flags are put back, undoing what the
						// control listeners set, and the buttons follow the restored flags.
						PgSettings.this.bSettingsChanged = bOldSettings;
						PgSettings.this.bFoldersSelectionsChanged = bOldFolderChange;
						enableSaving(bOldSettings, bOldFolderChange);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				// With nothing selected the form counts as changed.
				enableSaving(true,false);
			}
		});
		

	
	}
	/**
	 * Derives the spinner position from the stored flags. Push with polling gives 10, push alone
	 * 1, neither 0; polling alone maps the interval 1, 5, 10, 15, 30, 60, 120, 240 to positions 2
	 * to 9, and any other interval to 10. Example: polling every 45 minutes gives 10.
	 */
	private int getOriginalFrequencySelection()
	{
		int msel = 0;
		if(mAccountParams.isPushEnabled())
		{
			msel = mAccountParams.IsPollingEnabled ? 10:1;
		}
		else if(mAccountParams.IsPollingEnabled)
		{
			switch(mAccountParams.PollInterval)
			{
			case 1:
				msel=2;
				break;
			case 5:
				msel=3;
				break;
			case 10:
				msel=4;
				break;
			case 15:
				msel=5;
				break;
			case 30:
				msel=6;
				break;
			case 60:
				msel=7;
				break;
			case 120:
				msel=8;
				break;
			case 240:
				msel=9;
				break;
			default:
				msel = 10;
				break;
			}
		}
		return msel;
	}
	/**
	 * Builds the email history spinner; positions 0 to 5 stand for 1, 3, 7, 14, 30 and 1000 days,
	 * and position 6 takes the day count typed by hand.
	 */
	private void historySpinnerUpdate()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_EmailHistory);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.emailhistory_options, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		// getOriginalHistorySelection may lower mAccountParams.MaxDays to the policy cap before
		// choosing the position.
		final int msel = getOriginalHistorySelection(mAccountParams);
		// The custom-days layout shows for position 6 and the history warning label for position
		// 5.
		findViewById(R.id.lay_custom_email_history).setVisibility(msel == 6 ?View.VISIBLE : View.GONE);
		spn.setSelection(msel);
		findViewById(R.id.lbl_HistoryWarning).setVisibility(msel == 5 ?View.VISIBLE : View.GONE);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// Compared with the stored value, so a callback reporting the stored position
				// isn't a change.
				boolean bChanged = pos != getOriginalHistorySelection(mAccountParams) ? true : false;
				((View)findViewById(R.id.lay_custom_email_history)).setVisibility(pos == 6 ? View.VISIBLE : View.GONE);
				EditText histTxt = (EditText)findViewById(R.id.txtNDays);
				int ndays = 0;
				try
				{
					// The typed value is the fallback for the custom position; text that isn't a
					// number leaves 0.
					ndays = Integer.parseInt(histTxt.getText().toString());
				}
				catch(Exception ex){}
				
				// Example: position 3 sets ndays to 14, which is then checked against the policy
				// below and written into the day-count field.
				switch(pos)
				{
				case 0:
					ndays = 1;
					break;
				case 1:
					ndays = 3;
					break;
				case 2:
					ndays = 7;
					break;
				case 3:
					ndays = 14;
					break;
				case 4:
					ndays = 30;
					break;
				case 5:
					ndays = 1000;
					break;
				default:
					// custom count: use the number of days from the input.
					break;
				}
				
				// When the policy value comes back below the requested days, the limit warning is
				// shown and the form is left unmarked; its OK rebuilds this spinner from the
				// stored value.
				int nNewDays = PolicyManager.polEmailHistoryInDays(ndays);
				if(ndays > nNewDays)
				{
					warnHistoryLimit();
				}
				else
				{
					// The warning label follows the new position, showing only for position 5.
					findViewById(R.id.lbl_HistoryWarning).setVisibility(pos == 5 ? View.VISIBLE : View.GONE);
					// Writing the day count below fires the text watcher, so both flags are kept
					// for the restore that follows.
					boolean bOldSettings = bSettingsChanged;
					boolean bOldFolderChange = bFoldersSelectionsChanged;
					if(pos != 6) // if a custom count is selected then don't override the
						// entry that was selected by the user.  let them change 
						// the number by hand, the enable button gets checked below
						histTxt.setText(ndays + "");
					// On a real change the form is marked dirty and the earlier folder flag is
					// kept.
					if(bChanged)
					{
						PgSettings.this.enableSaving(true, bOldFolderChange);
					}
					else
					{
						// Without a real change the saved flags are put back and the buttons
						// follow them.
						PgSettings.this.bSettingsChanged = bOldSettings;
						PgSettings.this.bFoldersSelectionsChanged = bOldFolderChange;
						enableSaving(bOldSettings, bOldFolderChange);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				// With nothing selected the form counts as changed.
				enableSaving(true,false);
			}
		});
	
	}
	/**
	 * The message shows the number polEmailHistoryInDays(30) returns; OK rebuilds the history
	 * spinner from the stored value.
	 */
	protected void warnHistoryLimit()
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setMessage(String.format(getString(R.string.your_administrator_has_restricted_the_amount_of_emails_you_can_sync_to_the_device_the_maximum_selection_is_d_days), PolicyManager.polEmailHistoryInDays(30)));
		bldr.setTitle(R.string.error);
		bldr.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				historySpinnerUpdate();
			}
		});
		bldr.show();

	}
	
	/**
	 * Applies the history policy to ap.MaxDays, then maps days to a position. Policy 1 forces 1
	 * day; 2 to 5 cap the days at 3, 7, 14 or 30. Days 1, 3, 7, 14 and 30 give positions 0 to 4,
	 * 1000 or more gives 5, and anything else gives the custom position 6. Example: policy 3 with
	 * 14 stored days caps them to 7 and returns 2.
	 */
	public static int getOriginalHistorySelection(AccountParameters ap)
	{
		int histLimit = PolicyManager.polEmailHistory();
		switch(histLimit)
		{
		case 1:
			ap.MaxDays = 1;
			break;
		case 2:
			ap.MaxDays = Math.min(ap.MaxDays, 3);
			break;
		case 3:
			ap.MaxDays = Math.min(ap.MaxDays, 7);
			break;
		case 4:
			ap.MaxDays = Math.min(ap.MaxDays, 14);
			break;
		case 5:
			ap.MaxDays = Math.min(ap.MaxDays, 30);
			break;
		}
		int msel = 0;
		switch(ap.MaxDays)
		{
		case 1:
			msel = 0; break;
		case 3:
			msel = 1; break;
		case 7:
			msel = 2; break;
		case 14:
			msel = 3; break;
		case 30:
			msel = 4; break;
		default:
			msel = ap.MaxDays >= 1000 ? 5 : 6; break;
		}
		return msel;
	}
	
	/**
	 * Shown when the chosen calendar history exceeds the policy cap; OK rebuilds the calendar
	 * spinner from the stored value.
	 */
	protected void warnHistoryLimitCalendar()
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setMessage(R.string.your_administrator_has_restricted_the_amount_of_appointments_you_can_sync_to_the_device_your_selection_is_too_large);
		bldr.setTitle(R.string.error);
		bldr.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				historyCalendarSpinnerUpdate();
			}
		});
		bldr.show();

	}
	
	/**
	 * Builds the calendar history spinner. Positions 0 to 4 stand for the codes 4, 5, 6, 7 and -1
	 * that getCalHistoryCode and getOriginalCalHistorySelection translate.
	 */
	private void historyCalendarSpinnerUpdate()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_CalendarHistory);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.calhistory_options, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		
		// getOriginalCalHistorySelection may lower mAccountParams.MaxDaysCalendar to the policy
		// cap before choosing the position.
		int msel = getOriginalCalHistorySelection(mAccountParams);
		spn.setSelection(msel);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// A policy value of 0 is treated as no cap here; with a cap, positions 1, 2 and 3
				// warn when it is below 5, 6 or 7, and position 4 warns under any cap. Example:
				// cap 5 and position 2 needs 6, so the warning shows.
				boolean bChanged = pos != getOriginalCalHistorySelection(mAccountParams);
				int nHistory = PolicyManager.polCalendarHistory();
				if(nHistory == 0 && pos == 4)
				{
					// no policy limit and the unlimited entry is selected: nothing to check.
				}
				else if(nHistory > 0)
				{
					boolean bWarn = false;
					switch(pos)
					{
					case 0:
						break;
					case 1:
						if(nHistory < 5)
							bWarn = true;
						break;
					case 2:
						if(nHistory < 6)
							bWarn = true;
						break;
					case 3:
						if(nHistory < 7)
							bWarn = true;
						break;
					case 4:
						// unlimited entry
						bWarn = true;
						break;
					default:
						break;
					}
					if(bWarn)
					{
						warnHistoryLimitCalendar();
						// After a warning the form isn't marked dirty; the spinner keeps the pick
						// until the warning's OK rebuilds it.
						return;
					}
				}
				
				// On a real change the form is marked dirty; otherwise the buttons follow the
				// current flags.
				if(bChanged)
				{
					enableSaving(true ,false);
				}
				else
				{
					enableSaving(bSettingsChanged, bFoldersSelectionsChanged);
				}

			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				// With nothing selected the form counts as changed.
				enableSaving(true,false);
				
			}
		});
	}
	
	/**
	 * Builds the screen background spinner; saveData later reads the position and stores it
	 * through AccountParameters.getBackgroundValue.
	 */
	private void backgroundStyleSpinner()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_ScreenBG);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.screen_backgrounds, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		
		final int msel = mAccountParams.getBackgroundOffset();
		spn.setSelection(msel);
		
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// Compared with the offset captured when the spinner was built; unchanged picks
				// don't call enableSaving at all.
				if(pos != msel)
					enableSaving(true, false);
				
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				enableSaving(true,false);
				
			}
		});

	}
	/**
	 * Applies the calendar policy to ap.MaxDaysCalendar and maps the code to a position. With a
	 * non-zero cap the stored code is lowered to it, and a stored -1 becomes the cap. Codes map as
	 * -1 to 4, 0 or 4 to 0, 5 to 1, 6 to 2, 7 to 3, and anything else to 0.
	 */
	public static int getOriginalCalHistorySelection(AccountParameters ap)
	{
		int trueHist = PolicyManager.polCalendarHistory();
		if(trueHist != 0)
		{
			// min with -1 always yields -1, which the next check replaces with the cap. Example:
			// cap 6 and stored -1 end up as 6, position 2.
			ap.MaxDaysCalendar = Math.min(trueHist, ap.MaxDaysCalendar);
			if(ap.MaxDaysCalendar == -1)
			{
				ap.MaxDaysCalendar = trueHist;
			}
		}
		int msel = 0;
		// map the stored calendar history value to the spinner position
		switch(ap.MaxDaysCalendar)
		{
		case -1:
			msel = 4;
			break;
		case 4:
		case 0:
			msel = 0;
			break;
		case 5:
			msel = 1;
			break;
		case 6:
			msel = 2;
			break;
		case 7:
			msel = 3;
			break;
		default:
			msel = 0;
			break;
		}
		return msel;
	}
	
	/**
	 * Opens the rules screen through an implicit intent action; no result is expected.
	 */
	protected void viewRules()
	{
			
		Intent data = new Intent();
		data.setAction("windroid.VIEW_RULES");
		startActivity(data);
	}

	/**
	 * Hands the typed values to a configuration screen: the ThreeLMServiceProvider class gets the
	 * 3LM_CONFIG action with user, email and its own server field, any other class gets EZ_CONFIG
	 * with password, server, user and email. The result comes back as request 1010.
	 */
	protected void startEasyConfig()
	{
		
		Intent data = new Intent();
		if(mAccountParams.ServerClass != null && mAccountParams.ServerClass.equals("com.fennolix.threelm.ThreeLMServiceProvider"))
		{
			data.setAction("windroid.3LM_CONFIG");
			data.putExtra("MDM_CONFIG_UID", ((EditText)findViewById(R.id.txtUserID)).getText().toString());
			data.putExtra("MDM_CONFIG_EMAIL", ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString());
			data.putExtra("MDM_CONFIG_SERVER", ((EditText)findViewById(R.id.txtServerName3LM)).getText().toString());
		}
		else
		{
			data.setAction("windroid.EZ_CONFIG");
			data.putExtra("windroid.extra.PASSWORD", ((EditText)findViewById(R.id.txtPassword)).getText().toString());
			data.putExtra("windroid.extra.SERVER", ((EditText)findViewById(R.id.txtServerName)).getText().toString());
			data.putExtra("windroid.extra.USERID", ((EditText)findViewById(R.id.txtUserID)).getText().toString());
			data.putExtra("windroid.extra.EMAIL", ((EditText)findViewById(R.id.txtEmailAddress)).getText().toString());
		}
		try
		{
			// A license key is passed along when present; a failure here still lets the
			// configuration screen start.
			if(mAccountParams != null)
			{
				if(mAccountParams.LicenseKey != null)
					data.putExtra("windroid.extra.SERIAL_NO", mAccountParams.LicenseKey);
			}
		}
		catch(Exception ex)
		{}
		startActivityForResult(data,1010);
	}
	
	/**
	 * Dispatches results by request code: 1010 with result 101 closes the screen and starts a
	 * refresh, 1017 with RESULT_OK closes it, 1015 loads the picked certificate file, 1016 with
	 * RESULT_OK takes the edited signature. Everything else, the PIN request 1005 included, goes
	 * to the default handling and then to BaseActivity.onPINActivityResult.
	 */
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) 
	{
		if(reqCode == 1010)
		{
			if(resCode == 101)
			{
				finish();
				// The refresh is started after finish() is requested; the last two flags are the
				// negation of the push setting, so they are true when push is off.
				StartupReceiver.startRefreshing(this.getContext(), null, true, !mAccountParams.isPushEnabled(), !mAccountParams.isPushEnabled());
			}
		}
		else if(reqCode == 1017 && resCode == RESULT_OK)
		{
			finish();
		}
		else if(reqCode == 1015 && data != null)
		{
			String s = data.getStringExtra("windroid.extra.SELECTED_PATH");
			// An empty or missing path from the file picker is ignored.
			if(StoopidHelpers.isNullOrEmpty(s) == false)
				loadClientCert(this,s);
		}
		else if(reqCode == 1016 && data != null && resCode == RESULT_OK)
		{
			String s = data.getStringExtra("windroid.extra.SIGNATURE_HTML");
			mAccountParams.MessageSignature = s;
			s = data.getStringExtra("windroid.extra.SIGNATURE_TEXT");
			mAccountParams.MessageSignaturePlainText = s;
			// The signature only changes mAccountParams; it reaches the database when the form is
			// saved.
			enableSaving(true,false);
		}
		else
		{
			super.onActivityResult(reqCode, resCode, data);
			BaseActivity.onPINActivityResult(reqCode, resCode, data, this, this);
		}
	}
	
	/**
	 * Offers to clear the stored client certificates or to pick a new certificate file. Set starts
	 * the file picker for result 1015 on the given activity, whose onActivityResult has to pass
	 * the path to loadClientCert; mSelectedCertFile is reset first.
	 */
	public static void clientCertClicked(final Activity ctx)
	{
		mSelectedCertFile = null;
		AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
		String title = ctx.getString(R.string.choose);
		String msg = ctx.getString(R.string.choose_the_operation_you_want_to_perform_clear_clear_certs_set_set_cert_from_client_cer_or_client_pfx_on_the_sd_card);
		bldr.setTitle(title);
		bldr.setMessage(msg);
		bldr.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
				MyTrustManagerFactory.clearCerts();
			}
		});
		bldr.setNeutralButton(R.string.set_, new DialogInterface.OnClickListener()
		{
			
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent data = new Intent();
				data.addCategory("android.intent.category.DEFAULT");
				data.putExtra("windroid.extra.PICK_FOLDER", false);
				// The picker starts from its own current path and is asked for a file, not a
				// folder.
				data.putExtra("windroid.extra.START_PATH", FilePicker.getCurrentPath());
				data.setAction("windroid.PICK_FILE");
				ctx.startActivityForResult(data,1015);
			}
		});
		bldr.setNegativeButton(R.string.cancel, null);
		bldr.show();
	}
	/**
	 * Starts the home page manager for result 1031 on the given activity.
	 */
	public static void homePagesClicked(final Activity ctx)
	{
		Intent data = new Intent();
		data.addCategory("android.intent.category.DEFAULT");
		data.setAction("windroid.MANAGE_HOMES");
		ctx.startActivityForResult(data, 1031);
	}
	
	/**
	 * Loads a client certificate from a path. A missing file shows a message; a name ending in
	 * .cer, in any letter case, loads at once with a null password; any other file is remembered
	 * in mSelectedCertFile and dialog 21 asks for its password. Exceptions are ignored.
	 */
	public static void loadClientCert(Activity act, String path)
	{
		try
		{
			String s = act.getString(R.string.client_certificate_file_does_not_exist_on_sd_card_);
			File fl = new File(path);
			CallLogger.Log("Request to open client cert from :" + path);
			if(fl.exists() == false)
			{
				CallLogger.Log("File was not found :" + path);
				StoopidHelpers.showMessage(act, act.getString(R.string.client_cert),  s);
			}
			else
			{
				CallLogger.Log("Attempting to load cert from file :" + path);
				if(path.toLowerCase().endsWith(".cer"))
				{
					CallLogger.Log("Attempting to load .cer file");
					String s1 = MyTrustManagerFactory.loadClientCert(path, null);
					// A non-null return from loadClientCert is shown to the user as a message.
					if(s1 != null)
						StoopidHelpers.showMessage(act, act.getString(R.string.client_cert), s1);
				}
				else
				{
					mSelectedCertFile = path;
					// need to pop up cert key prompt so that we know 
					// the password to use
					CallLogger.Log("Need to pop up cert key prompt");
					// The given activity must handle dialog 21 in onCreateDialog and
					// onPrepareDialog, as this class does, for the password to be used.
					act.showDialog(21);					
				}
				
			}
		}
		catch(Exception ex)
		{
		}
		
	}
	
	/**
	 * Shows the folder chooser, managed dialog 22.
	 */
	protected void chooseFolders()
	{
		showDialog(22);
	}
	
	/**
	 * Saves each folder in mFolderSelList, then marks the form dirty with the folder flag so the
	 * next saveData discards the stored watermark.
	 */
	protected void saveFolderSelections()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try
		{
			
			String error = "";
			for(int i=0; mFolderSelList != null && i < mFolderSelList.size(); i++)
			{
				Folder fld = mFolderSelList.get(i);
				fld.save(db, error);
			}
			this.enableSaving(true, true);
		}
		finally
		{
		}
		
	}
	protected void refreshFolders()
	{
		// Shows an indeterminate progress dialog while the worker thread refreshes folders from
		// the server.
		refreshProgress = ProgressDialog.show(this,getString(R.string.please_wait),getString(R.string.refreshing_folders_from_server_),true);
		// Created on the UI thread, so runnables posted through it from the worker run on the UI
		// thread, where the list views may be touched.
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			public void run() 
			{
					setupFolderList();
			}
			
		};
		new Thread(){
			@Override
			public void run()
			{
				try
				{
					// Errors during the refresh are ignored; the dialog is still dismissed and the
					// list rebuilt from whatever the database holds.
					doRefreshFolders();
				}
				catch(Exception ex)
				{
					
				}
				if(refreshProgress != null)
					refreshProgress.dismiss();
				// The list is rebuilt on the UI thread after the worker finishes.
				uiThreadCallback.post(runInUIThread);
				BaseServiceProvider.cleanupDatabases();
			}
		}.start();

	}
	/**
	 * Refreshes the folder list through the account's provider, then releases its connection and
	 * cleans up the database handles.
	 */
	protected void doRefreshFolders()
	{
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
		bsp.refreshInboxFolders();
		if(bsp != null)
		{
			bsp.releaseConnection();
			BaseServiceProvider.cleanupDatabases();


		}

	}
	



	
	/**
	 * Attaches the dirty-checking listeners: one text watcher for plain fields, mirroring watchers
	 * for user id and server name, and checkbox listeners that also refresh the dependent fields.
	 */
	private void HandlersForChangeChecking()
	{
		TextWatcher watcher=new TextWatcher()
		{
			public void afterTextChanged(android.text.Editable arg0)
			{
				enableSaving(true,false);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		};
		
		((EditText)findViewById(R.id.txtNDays)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtDeviceType)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtPassword)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtEmailAddress)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtPollInterval)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtNonPeakPollInterval)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtServerName)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtServerName3LM)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtSMTP)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtBodyStyle)).addTextChangedListener(watcher);
		((EditText)findViewById(R.id.txtISAFlags)).addTextChangedListener(watcher);		
		((EditText)findViewById(R.id.txtReplyTo)).addTextChangedListener(watcher);
		
		TextWatcher uidwatcher=new TextWatcher()
		{
			public void afterTextChanged(android.text.Editable txt)
			{
				// While the user-id-is-email box is checked, each user id edit is copied into the
				// email field, which fires that field's own watcher as well.
				if(((CheckBox)findViewById(R.id.chkUIDIsEmail)).isChecked())
				{
					((EditText)findViewById(R.id.txtEmailAddress)).setText(txt.toString());
				}
				
				enableSaving(true,false);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		
		((EditText)findViewById(R.id.txtUserID)).addTextChangedListener(uidwatcher);

		TextWatcher svrwatcher=new TextWatcher()
		{
			public void afterTextChanged(android.text.Editable txt)
			{
				// While the same-server box is checked, each server name edit is copied into the
				// separate ActiveSync server field; txtServerName has both this watcher and the
				// plain one.
				if(((CheckBox)findViewById(R.id.chkASSame)).isChecked())
				{
					((EditText)findViewById(R.id.txtASServerName)).setText(txt.toString());
				}
				
				enableSaving(true,false);
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		
		((EditText)findViewById(R.id.txtServerName)).addTextChangedListener(svrwatcher);
		
		CompoundButton.OnCheckedChangeListener chklistener=new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Marks the form dirty, then refreshes the fields that depend on box states, such
				// as the poll interval and the self-signed certificate box.
				enableSaving(true,false);
				
				UpdateCheckBoxDependentFields();
			}			
		};
		
		CompoundButton.OnCheckedChangeListener chkgalleryattachment = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//changing this state bypasses the "enableSaving" code, because this requires no further action,
				//other than writing a file to the attachments folder, to hide it from the gallery view.
				toggleExcludeGallery();
				// Re-reads the box from whether the marker file now exists, so the box reflects
				// the file rather than the tap.
				updateGalleryExclude();
			}

		};
		((CheckBox) findViewById(R.id.chkExcludeAttachments)).setOnCheckedChangeListener(chkgalleryattachment);
		

		
		((CheckBox)findViewById(R.id.chkPoll)).setOnCheckedChangeListener(chklistener);
		((CheckBox)findViewById(R.id.chkSSL)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkNotifyOnPollingSuccess)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkNotifyOnPollingFailure)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkNotifyOnPasswordFailure)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkNotifyOnNewMessages)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkEnableAppointmentReminder)).setOnCheckedChangeListener(chklistener);
		((CheckBox)findViewById(R.id.chkShowEmailAtStartup)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkEnableHTMLEmail)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkSuppressServerDelete)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkSuppressServerRead)).setOnCheckedChangeListener(chklistener);
		((CheckBox)findViewById(R.id.chkDeferUpdates)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkDisableSmart)).setOnCheckedChangeListener(chklistener);
		((CheckBox)findViewById(R.id.chkAlwaysBCC)).setOnCheckedChangeListener(chklistener);
		((CheckBox) findViewById(R.id.chkNormalizePhoneNums)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkPollAtNonPeak)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkApptsAtNonPeak)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkEmailAlertsAtNonPeak)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkIncludePhoneContacts)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkWipeSD)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkFilterTasks)).setOnCheckedChangeListener(chklistener);
        ((CheckBox) findViewById(R.id.chkHonorBGData)).setOnCheckedChangeListener(chklistener);

        // The SMS sync box is wired only when the provider can sync SMS and policy allows text
        // messaging; otherwise it is hidden.
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        if(bsp!=null && bsp.canSyncSMS()
        		&&PolicyManager.polAllowTextMessaging())
        {
        	((CheckBox) findViewById(R.id.chkEnableSMSSync)).setOnCheckedChangeListener(chklistener);
        }
        else
        {
        	((CheckBox) findViewById(R.id.chkEnableSMSSync)).setVisibility(android.view.View.GONE);
        }
		((CheckBox)findViewById(R.id.chkLongPush)).setOnCheckedChangeListener(chklistener);
		((CheckBox)findViewById(R.id.chkDisableTiltToScroll)).setOnCheckedChangeListener(chklistener);

        //Compact view
        ((CheckBox) findViewById(R.id.chkShowCompactPIN)).setOnCheckedChangeListener(chklistener);
		
		((CheckBox)findViewById(R.id.chk2003ISA)).setOnCheckedChangeListener(chklistener);		
		
		CompoundButton.OnCheckedChangeListener chkConstContactlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Besides the usual dirty marking, turning constant contact sync on checks for
				// contacts not yet in the phone book and warns about duplicates.
				enableSaving(true,false);
				
				UpdateCheckBoxDependentFields();
				
				if(isChecked)
				{
					//warn that if existing contacts, must first copy to phone
					verifyAndWarnContactSync();
					
				}
			}	
		
		};
		((CheckBox)findViewById(R.id.chkConstantContactSync)).setOnCheckedChangeListener(chkConstContactlistener);
		
		
		//self-signed certificate checkbox
		CompoundButton.OnCheckedChangeListener chkCertlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking clears the stored certificate for the mail server and, when
				// different, for the ActiveSync server; checking only marks the form dirty.
				enableSaving(true,false);
				updateCertTrust(isChecked);	
			}
		};
		((CheckBox)findViewById(R.id.chkSelfCert)).setOnCheckedChangeListener(chkCertlistener);



		//-----UID is Email Address checkbox
		CompoundButton.OnCheckedChangeListener chkuidlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking the box copies the trimmed user id into the email field, and into the
				// SMTP field when that field is empty.
				if(isChecked)
				{
					String txt = ((EditText) findViewById(R.id.txtUserID)).getText().toString().trim();
					((EditText) findViewById(R.id.txtEmailAddress)).setText(txt.toString());
					
					EditText et = (EditText) findViewById(R.id.txtSMTP);
					if(et.getText().length() == 0) {
						((EditText) findViewById(R.id.txtSMTP)).setText(txt.toString());
					}
				}
				enableSaving(true, false);
				
				// Refreshing the dependent fields hides the email field while the box is checked.
				UpdateCheckBoxDependentFields();
			}
		};
		((CheckBox)findViewById(R.id.chkUIDIsEmail)).setOnCheckedChangeListener(chkuidlistener);

		
		//assumes activesync will have same server address as mail server
		CompoundButton.OnCheckedChangeListener chksvrlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checking the box copies the server name into the separate ActiveSync server
				// field.
				if(isChecked)
				{
					String txt=((EditText) findViewById(R.id.txtServerName)).getText().toString();
					((EditText) findViewById(R.id.txtASServerName)).setText(txt.toString());
				}
				
				enableSaving(true, false);
				
				UpdateCheckBoxDependentFields();
			}
		};
		((CheckBox)findViewById(R.id.chkASSame)).setOnCheckedChangeListener(chksvrlistener);		
		
		// Final reference to this activity for stopPush inside the listener.
		final PgSettings settings=this;
		CompoundButton.OnCheckedChangeListener chkPushlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enableSaving(true, false);
				// Checking push on any class other than ThreeLMServiceProvider starts ActiveSync
				// setup with a forced check, saving first and saving again after discovery;
				// unchecking, or push on that class, stops push.
				if(isChecked && !mAccountParams.ServerClass.equals("com.fennolix.threelm.ThreeLMServiceProvider")) {
					initializeActiveSync(((EditText) findViewById(R.id.txtASServerName)).getText().toString().trim(),getUIUserID(),getUIDomain(),true,true,true);
				} else {
					ActiveSyncListenerSvc.stopPush(settings);
				}
			}	
		};
		((CheckBox)findViewById(R.id.chkPush)).setOnCheckedChangeListener(chkPushlistener);
		

	}
	/**
	 * Sets the exclude-attachments box to whether a .nomedia file exists in the attachments
	 * folder; errors leave the box as it was.
	 */
	protected void updateGalleryExclude() {
		try {
		    File flNoMedia=new File(DBProfile.getAttachmentsPath() +"/.nomedia");
			((CheckBox)this.findViewById(R.id.chkExcludeAttachments)).setChecked(flNoMedia.exists());
		}
		catch(Exception e) {}
	}
	
	/**
	 * Flips the .nomedia marker in the attachments folder: it deletes the file when present,
	 * otherwise creates the folder path and writes a short text into a new file. The Android media
	 * scanner skips folders holding such a file.
	 */
	protected void toggleExcludeGallery()
	{
		File flNoMedia=new File(DBProfile.getAttachmentsPath() +"/.nomedia");
		try{
			if(flNoMedia.exists())
			{
				flNoMedia.delete();
			} else {
				flNoMedia.getParentFile().mkdirs();
				
				FileWriter fw=new FileWriter(flNoMedia);
				fw.append("No media");
				fw.close();
			}
		}
		catch(Exception e) {}
	}
	/**
	 * Counts contacts whose PhoneBookID is null or 0; when there is at least one, a warning tells
	 * the user to copy them to the phone first.
	 */
	protected void verifyAndWarnContactSync() {
		//see if any existing contacts
		Contact cnt=new Contact();
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this,true);
		int cntr=0;
		cntr=cnt.getRowCount(db, "PhoneBookID is null or PhoneBookID=0");
		if(cntr>0)
		{
			UIHelpers.showMessage(this.getString(R.string.warning), this.getString(R.string.you_must_first_perform_a_copy_to_phone_operation_in_the_contacts_view_to_avoid_creating_duplicates), this);					
		}
	}

	//*************************************************************************
	//    NAME:           initializeActiveSync
	//    PURPOSE:        Initializes ActiveSync if needed, otherwise starts or stops Push
	//**************************************************************************	
	protected void initializeActiveSync(String server,String user,String domain,boolean bForceCheck,boolean bSave,boolean bSaveAfterDiscover)
	{
		// Setup runs when a server is given, a config exists, and its server, user or domain
		// differ case-insensitively, its status is 0, or a forced check finds policy status 0.
		// Otherwise push is only started or stopped to match the box.
		SecurityConfig sc=getActiveSyncInfo();
		
		//check if AS initialized
		if(sc!=null && server!=null && server.length()>0 && 
				(!sc.ServerName.equalsIgnoreCase(server)
				||!sc.UserID.equalsIgnoreCase(user)
				||!sc.Domain.equalsIgnoreCase(domain)
				||sc.ActiveSyncStatus==0
				||(bForceCheck && sc.PolicyStatus==0)))
		{
			// bSave writes the form without starting setup again, since saveData(false) skips its
			// own ActiveSync step.
			if(bSave)
			{
				//save current settings first
				saveData(false);
			}		
			
			//initialize active sync !
			performASInit(bSaveAfterDiscover);
		}
		else
		{
			startStopActiveSync();	
		}
	}
	
	/**
	 * Starts or stops push to match the push box; under the lite license neither happens.
	 */
	private void startStopActiveSync()
	{
		//Renable/Stop active sync push if checkbox checked
		if(!LicenseHelpers.IsLite())
		{
			if(((CheckBox)this.findViewById(R.id.chkPush)).isChecked())
			{
				ActiveSyncListenerSvc.startPush(this,true);
			}
			else
			{
				ActiveSyncListenerSvc.stopPush(this);
			}				
		}
	}
	

    //*************************************************************************
  	//    NAME:           performASInit
  	//    PURPOSE:        Initializes ActiveSync in the background while a progress dialog is shown
  	//**************************************************************************
  	private void performASInit(final boolean bSaveSettingsAutomatically)
  	{  		
  		// Under the lite license no setup runs and no dialog appears.
  		if(!LicenseHelpers.IsLite())
  		{
  			// Kept in a local as well as in refreshProgress, so the worker dismisses this dialog
  			// even if another job replaces or clears the field meanwhile.
  			final ProgressDialog asProgress = refreshProgress =ProgressDialog.show(this,getString(R.string.please_wait), getString(R.string.initializing_activesync_), true);

  			// Read by discoverActiveSync on the worker, and cleared by the UI follow-up below once
  			// discovery is over.
  			mbSaveSettings=bSaveSettingsAutomatically;
  			
  			final Handler uiThreadCallback = new Handler();
  	        final Runnable runInUIThread = new Runnable() { 
  	            // After discovery the UI thread refreshes the status message, matches push to the
  	            // box and rebuilds the folder list.
  	            public void run() 
  	            { 
  	            	mbSaveSettings=false;
  	            	updateActiveSyncMessage();
  	            	startStopActiveSync();
  	            	setupFolderList();
  	            } 
  	          };        
  	          
  	          (new Thread() {
  	              public void run() {
  	            	  try
  	         		  {
  	         		  // A failure in discovery is ignored; the dialog is still dismissed and the
  	         		  // follow-up still posted.
  	         		  discoverActiveSync();
  	         		  }
  	         		  catch(Exception e) { }
  	         		  
  	            	//Dismiss the dialog (a silent settings backup may have cleared refreshProgress meanwhile)
  	         		  asProgress.dismiss();
  	            	uiThreadCallback.post(runInUIThread);
  	            	
  	            	// Releases database handles opened on this worker thread.
  	            	BaseServiceProvider.cleanupDatabases();
  	              } 
  	            }).start(); 
  		}
  	}
  	
  	//*************************************************************************
  	//    NAME:           discoverActiveSync
  	//    PURPOSE:        Runs ActiveSync discovery and updates the server class;
  	//                    if it changes, the settings are saved or marked as changed
  	//**************************************************************************
  	protected void discoverActiveSync()
  	{
		// Without a provider for the account nothing is discovered and nothing is released.
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
		if(bsp!=null) {
			
			String oldSC = mAccountParams.ServerClass;
			
			StringBuilder asVersion=new StringBuilder();
			StringBuilder sbError=new StringBuilder();
			
			// Runs the provider's setup, which may store new version flags in the security config
			// read by getASServerClass below.
			bsp.setupActiveSync(asVersion,sbError);
			// Only when the old class is one of the four ActiveSyncServiceProvider classes is it
			// replaced by the class matching the new version flags; other classes are left as they
			// are.
			if (oldSC != null && (oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider25") 
					||oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider121") 
					||oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider140")
					||oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider141"))) {
				mAccountParams.ServerClass = getASServerClass();					
			}
			
			// A null old class also counts as a change.
			if(oldSC==null
					|| !mAccountParams.ServerClass.equals(oldSC))
			{
				//server class changed - auto-save and back up, or let the user save (on the UI thread, which owns the views)
				runOnUiThread(new Runnable() { public void run() {
				// Posted before performASInit's follow-up, which clears mbSaveSettings, so the
				// flag still holds the requested value here; with it set, the form is saved and a
				// silent backup taken, otherwise the form is only marked dirty.
				if(mbSaveSettings)
				{
					saveData(false);
					doSettingsBackup(false,true,null);
				}
				else
				{
					enableSaving(true,false);
				}
				}});
			}
		}
    	if(bsp!=null)
    	{
    		// Releases the provider's connection and the database handles after the worker's use.
    		bsp.releaseConnection();
    		BaseServiceProvider.cleanupDatabases();
    	}
  	}

  	
  	
	/**
	 * Shows the ActiveSync status for the stored config and unchecks push unless the config is
	 * ready and matches the form. A config without server or user shows no message and still
	 * unchecks push.
	 */
	protected void updateActiveSyncMessage() {
		SecurityConfig sc = getActiveSyncInfo();
		boolean bEnablePush = false;

		if (sc != null && sc.ServerName != null && sc.UserID != null) {
			// The config counts as matching only when server, user and domain all equal the form
			// values, ignoring case.
			if (sc.ServerName.equalsIgnoreCase(((EditText) findViewById(R.id.txtASServerName)).getText().toString().trim())
					&& sc.UserID.equalsIgnoreCase(getUIUserID())
					&& sc.Domain.equalsIgnoreCase(getUIDomain())) {
				// Status 0 means not initialized and 1 support not found; with status 2 the policy
				// status decides: 0 not initialized, 3 corrupt, 1 or 2 ready, the last two keeping
				// the push box as it is.
				if (sc.ActiveSyncStatus == 0) {
					showASError(getString(R.string.activesync_not_initialized));
				} else if (sc.ActiveSyncStatus == 1) {
					showASError(getString(R.string.activesync_support_not_found));
				} else if (sc.ActiveSyncStatus == 2) {
					if (sc.PolicyStatus == 0) {
						showASError(getString(R.string.activesync_policy_not_initialized));
					} else if (sc.PolicyStatus == 3) {
						showASError(getString(R.string.activesync_policy_corrupt_on_server));
					} else if (sc.PolicyStatus == 1) {
						showASError(getString(R.string.activesync_ready));
						bEnablePush = ((CheckBox) findViewById(R.id.chkPush)).isChecked();
					} else if (sc.PolicyStatus == 2) {

						showASError(getString(R.string.activesync_ready));
						bEnablePush = ((CheckBox) findViewById(R.id.chkPush)).isChecked();
					}
				}
			} else {
				// A config that no longer matches the form needs setup again, and push gets
				// unchecked.
				showASError(getString(R.string.activesync_requires_re_initialization));
			}
		}

		// Unchecking fires the push listener, which stops push and marks the form dirty.
		if (!bEnablePush) {
			((CheckBox) findViewById(R.id.chkPush)).setChecked(false);
		}
	}

	/**
	 * Loads the security config for the fixed account ID. When it or its server, user, domain or
	 * device ID is missing, a new one is built from the form, every stored config row is deleted,
	 * the new one is saved and read back. Any exception gives null.
	 */
	private SecurityConfig getActiveSyncInfo()
	{
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this,false);
		SecurityConfig sc=null;
		String error="";
		try {
			sc=SecurityConfig.getConfig(db,"Exchange Mail");

			// Any of these fields missing counts as an incomplete config, and the event is logged
			// with the values found.
			if(sc==null
				|| sc.ServerName==null
				|| sc.UserID==null
				|| sc.Domain==null
				|| sc.DeviceID==null)
			{
				if(sc==null)
				{
					CallLogger.logSyncEvent("WARN", "WARNING: reinitializing activesync in settings page. SC is NULL");
				}
				else
				{
					CallLogger.logSyncEvent("WARN", "WARNING: reinitializing activesync in settings page. SC info (Server="+sc.ServerName
									+", User="+sc.UserID
									+",Domain="+sc.Domain
									+",DeviceID="+sc.DeviceID
								);
				}
				
				//re-init
				sc=new SecurityConfig();
				sc._id=0;
				sc.AccountID="Exchange Mail";
				
				sc.ServerName=((EditText) findViewById(R.id.txtASServerName)).getText().toString().trim();
				sc.UserID=getUIUserID();
				sc.Domain=getUIDomain();
				// The device ID comes from ActiveSyncRequestBase.initDeviceID rather than the
				// form.
				sc.DeviceID=ActiveSyncRequestBase.initDeviceID(this);
				sc.init();
				
				// The where clause matches every row, so after the save exactly one config is
				// stored.
				sc.deleteWhere(db, "1=1", error);
				sc.save(db, error);
								
				sc=SecurityConfig.getConfig(db,"Exchange Mail");
				if(sc==null)
				{
					//error failed
					CallLogger.Log(getString(R.string.error_initializing_activesync_information));
					showASError(getString(R.string.error_initializing_activesync_information));
				}
			}
			
			// The warning label is hidden at the end; callers such as updateActiveSyncMessage set
			// their own message afterwards.
			showASError(null);
		}
		catch(Exception e) {
			sc=null;
		}
		return sc;
	}
	
	protected String getUIUserID() {

		String[] strs =((EditText) findViewById(R.id.txtUserID)).getText().toString().trim().split("\\\\");
		if(strs==null || strs.length==0) {
			return "";
		} else if(strs.length==1) {
			return strs[0];
		} else {
			return strs[1];
		}
	}
	
	protected String getUIDomain() {
		String[] strs =((EditText) findViewById(R.id.txtUserID)).getText().toString().trim().split("\\\\");
		if(strs==null || strs.length<2) {
			return "";
		} else {
			return strs[0];
		}
	}
	/**
	 * Shows the ActiveSync warning text, or hides the label when given null. Suppressions are then
	 * re-applied since the label itself belongs to code 200 and may have been made visible.
	 */
	private void showASError(String str) {

		if(str==null)
		{
			((TextView) findViewById(R.id.lbl_noPushWarning)).setVisibility(android.view.View.GONE);
		}
		else
		{
			((TextView) findViewById(R.id.lbl_noPushWarning)).setVisibility(android.view.View.VISIBLE);
			((TextView) findViewById(R.id.lbl_noPushWarning)).setText(str);
		}
		
		enforceSuppressions();
	}

	protected void updateCertTrust() {
		
		String svr=((EditText) findViewById(R.id.txtServerName)).getText().toString();
		if(!svr.startsWith("https://")) {
			svr="https://"+StoopidHelpers.getHostNameOnly(svr);
		}
		((CheckBox) findViewById(R.id.chkSelfCert)).setChecked(FakeX509TrustManager.checkHostTrusted(svr) || mAccountParams.trustAnyCert());
	}
	
	/**
	 * Applies the box change to the mail server, and also to the ActiveSync server when its name
	 * differs, so one server isn't handled twice.
	 */
	protected void updateCertTrust(boolean isChecked) 
	{
		String svr=((EditText) findViewById(R.id.txtServerName)).getText().toString();
		String assvr=((EditText) findViewById(R.id.txtASServerName)).getText().toString();
	
		
		fetchOrClearCertForServer(svr,isChecked);
		
		if(!svr.equals(assvr)) {
			fetchOrClearCertForServer(assvr,isChecked);
		}
	}
	private void fetchOrClearCertForServer(String svr, boolean isChecked) {
		if(!svr.startsWith("https://")) {
			svr="https://"+StoopidHelpers.getHostNameOnly(svr);
		}
		

		if (!isChecked) {
			FakeX509TrustManager.clearHostCertificate(svr);
		} 
	}

	/**
	 * Returns this activity, for inner listener classes that need a Context.
	 */
	public Context getContext()
	{
		return this;
	}





    ///checks if a checkbox is enabled and then enables the dependent fields
    protected void UpdateCheckBoxDependentFields()
    {
        ((EditText) findViewById(R.id.txtPollInterval)).setEnabled(((CheckBox) findViewById(R.id.chkPoll)).isChecked());

        ((CheckBox) findViewById(R.id.chkSelfCert)).setEnabled(((CheckBox) findViewById(R.id.chkSSL)).isChecked());

        ((LinearLayout) findViewById(R.id.lay_offlinepoll)).setVisibility(((CheckBox) findViewById(R.id.chkPollAtNonPeak)).isChecked() ? View.VISIBLE : View.GONE);

        // The email field is hidden while the user id counts as the email address.
        if (((CheckBox) findViewById(R.id.chkUIDIsEmail)).isChecked())
        {
            ((TextView) findViewById(R.id.lbl_EmailAddress)).setVisibility(View.GONE);

            ((EditText) findViewById(R.id.txtEmailAddress)).setVisibility(View.GONE);
        }

        else
        {
            ((TextView) findViewById(R.id.lbl_EmailAddress)).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.txtEmailAddress)).setVisibility(View.VISIBLE);
        }

        // Hidden before the switch; no branch below shows these two views again.
        findViewById(R.id.txtServerName3LM).setVisibility(View.GONE);
        findViewById(R.id.lbl_serverName3LM).setVisibility(View.GONE);

        // Each connection type shows its own set of extra layouts and fields. Type 0 hides SMTP
        // and ISA fields and forces the same-server box on; when that box was off, its listener
        // then copies the server name, marks the form dirty and calls this method again.
        int svrtype = getCurrentConnectionTypeOffset();

        switch(svrtype)
        {
            case 0:
                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional3).setVisibility(View.VISIBLE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.GONE);

                ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chkASSame)).setChecked(true);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.VISIBLE);

                break;


            // Type 1 shows the SMTP field, the ISA box and the same-server box.
            case 1:
                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional3).setVisibility(View.VISIBLE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.VISIBLE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.VISIBLE);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.VISIBLE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.VISIBLE);

                break;

            // Type 2 hides SMTP but shows the ISA box and the same-server box.
            case 2:
                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional2).setVisibility(View.VISIBLE);
                findViewById(R.id.lay_additional3).setVisibility(View.VISIBLE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.VISIBLE);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.VISIBLE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.VISIBLE);

            break;

            // Type 3 keeps only the first extra layout and hides the login and password fields and
            // the ActiveSync button; the same-server box is forced on and hidden as in type 0.
            case 3:

                findViewById(R.id.lay_additional1).setVisibility(View.VISIBLE);

                findViewById(R.id.lay_additional2).setVisibility(View.GONE);
                findViewById(R.id.lay_additional3).setVisibility(View.GONE);
                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.GONE);

                ((EditText)findViewById(R.id.txtSMTP)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.lbl_SMTP)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chk2003ISA)).setVisibility(View.GONE);

                ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);

                ((CheckBox)findViewById(R.id.chkASSame)).setChecked(true);
                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.GONE);
                findViewById(R.id.lbl_LoginExamples).setVisibility(View.GONE);
                findViewById(R.id.chkUIDIsEmail).setVisibility(View.GONE);

                findViewById(R.id.lbl_password).setVisibility(View.GONE);
                findViewById(R.id.txtPassword).setVisibility(View.GONE);
                findViewById(R.id.txtServerName3LM).setVisibility(View.GONE);
                findViewById(R.id.lbl_serverName3LM).setVisibility(View.GONE);
                findViewById(R.id.txtUserID).setVisibility(View.GONE);
                findViewById(R.id.lbl_userID).setVisibility(View.GONE);


                ((CheckBox)findViewById(R.id.chkASSame)).setVisibility(View.GONE);

                break;


            // Any other offset hides the extra layouts, shows the email and PC sync labels and the
            // no-additional-settings label, and hides the ActiveSync button.
            default:
                findViewById(R.id.lay_additional1).setVisibility(View.GONE);
                findViewById(R.id.lay_additional2).setVisibility(View.GONE);
                findViewById(R.id.lay_additional3).setVisibility(View.GONE);

                ((TextView) findViewById(R.id.lbl_EmailAddress)).setVisibility(View.VISIBLE);
                ((EditText) findViewById(R.id.txtEmailAddress)).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.lbl_PCSyncEmail)).setVisibility(View.VISIBLE);

                findViewById(R.id.lbl_NoAdditionalSettings2).setVisibility(View.VISIBLE);

                findViewById(R.id.btnConnectionActiveSync).setVisibility(View.GONE);

                break;
        }

        // The separate ActiveSync server field shows only when the same-server box is visible and
        // unchecked.
        if (((CheckBox)findViewById(R.id.chkASSame)).getVisibility() == View.VISIBLE && !((CheckBox)findViewById(R.id.chkASSame)).isChecked())
        {
            ((TextView)findViewById(R.id.lbl_asserverName)).setVisibility(View.VISIBLE);
            ((EditText)findViewById(R.id.txtASServerName)).setVisibility(View.VISIBLE);
        }

        else
        {
            ((TextView)findViewById(R.id.lbl_asserverName)).setVisibility(View.GONE);
            ((EditText)findViewById(R.id.txtASServerName)).setVisibility(View.GONE);

        }


        // The ISA flags field shows only when the ISA box is visible and checked.
        if (((CheckBox)findViewById(R.id.chk2003ISA)).getVisibility() == View.VISIBLE && ((CheckBox)findViewById(R.id.chk2003ISA)).isChecked())
        {
            ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.VISIBLE);
        }
        else
        {
            ((EditText) findViewById(R.id.txtISAFlags)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.lbl_ISAFlags)).setVisibility(View.GONE);
        }




        // Re-applied because this method may have made suppressed views visible.
        enforceSuppressions();

    }


    ///sets whether the save buttons are enabled
    public void enableSaving(boolean bEnable, boolean bFoldersChanged)
    {
        // bSettingsChanged only latches to true here; passing false disables the three buttons but
        // leaves the flag for saveData to clear.
        if(bEnable == true)
            bSettingsChanged = bEnable;

        findViewById(R.id.btnAccountSave).setEnabled(bEnable);
        findViewById(R.id.btnAdvancedSave).setEnabled(bEnable);
        findViewById(R.id.btnConnectionSave).setEnabled(bEnable);

        // The folder flag latches the same way and is cleared in saveData.
        if(bFoldersChanged)
            bFoldersSelectionsChanged = true;

    }

    ///saves the data for the settings as they are selected in the ui
    public void saveData(boolean bdoASInit)
    {
        // In a MONKEY_BUILD nothing is saved.
        if(Constants.MONKEY_BUILD)
            return;

        // Without a loaded record there is nothing to copy the views into, so the save is skipped
        // with a log entry.
        if(mAccountParams == null)
        {
            Log.e("WND-DBG", "Failed saving account parameters: No pre existing object found..");
            return;
        }

        // Kept so the end of the method can tell whether SMS sync was switched on or off by this
        // save.
        boolean bWasSMSEnabled = mAccountParams.getEnableSMSSync();


        // getAccountFieldsChanged compares the views with the values still held in mAccountParams,
        // so this runs before any view is copied; a changed identity or folder pick discards the
        // stored LastWaterMark and SubscriptionExpiration.
        if(getAccountFieldsChanged() || bFoldersSelectionsChanged)
        {
            mAccountParams.LastWaterMark = null;
            mAccountParams.SubscriptionExpiration = null;
        }


        mAccountParams.Domain = getUIDomain();

        try
        {
            // Text that isn't a number keeps the previous MaxDays.
            mAccountParams.MaxDays = Integer.parseInt(((EditText)findViewById(R.id.txtNDays)).getText().toString());
        } catch (Exception e1)
        {

        }

        // The calendar code comes from the spinner position via getCalHistoryCode.
        mAccountParams.MaxDaysCalendar = getCalHistoryCode();

        try
        {
            Spinner spn = (Spinner)findViewById(R.id.spn_ScreenBG);
            int pos = spn.getSelectedItemPosition();
            // A failure reading the background spinner keeps the previous BackgroundName.
            mAccountParams.BackgroundName = AccountParameters.getBackgroundValue(pos);
        }
        catch(Exception e)
        {

        }

        //apply any policy elements
        mAccountParams.MaxDays = Math.min(mAccountParams.MaxDays, PolicyManager.polEmailHistoryInDays(mAccountParams.MaxDays));
        // The calendar value is replaced by what the policy helper returns for this record.
        mAccountParams.MaxDaysCalendar = PolicyManager.polCalendarHistory(mAccountParams);

        mAccountParams.EASDeviceType = ((EditText)findViewById(R.id.txtDeviceType)).getText().toString().trim();


        try
        {
            // Both intervals are clamped to 1 through 1440 minutes. Example: 0 becomes 1 and 2000
            // becomes 1440; a parse failure on the first field also skips the second.
            mAccountParams.PollInterval = Integer.parseInt(((EditText)findViewById(R.id.txtPollInterval)).getText().toString());

            mAccountParams.PollInterval = Math.max(Math.min(mAccountParams.PollInterval, 1440), 1);

            mAccountParams.NonPeakPollInterval = Integer.parseInt(((EditText)findViewById(R.id.txtNonPeakPollInterval)).getText().toString());

            mAccountParams.NonPeakPollInterval = Math.max(Math.min(mAccountParams.NonPeakPollInterval, 1440), 1);

        }

        catch(Exception e)
        {
            //do nothing - will stick with the prev value
        }

        mAccountParams.StrPassword = ((EditText) findViewById(R.id.txtPassword)).getText().toString();

        if(getCurrentConnectionTypeOffset() == 4)
        {
            mAccountParams.ServerName = ((EditText) findViewById(R.id.txtServerName3LM)).getText().toString().trim();
            mAccountParams.ASServerName = ((EditText) findViewById(R.id.txtServerName3LM)).getText().toString().trim();
        }
        else
        {
            mAccountParams.ServerName = ((EditText) findViewById(R.id.txtServerName)).getText().toString().trim();
            mAccountParams.ASServerName = ((EditText)findViewById(R.id.txtASServerName)).getText().toString().trim();
        }

        mAccountParams.BodyStyle = ((EditText)findViewById(R.id.txtBodyStyle)).getText().toString().trim();

        mAccountParams.UserID = getUIUserID();

        // Spaces anywhere in the reply-to text are removed, not only at the ends.
        mAccountParams.ReplyTo = ((EditText)findViewById(R.id.txtReplyTo)).getText().toString().trim().replace(" ", "");

        mAccountParams.EmailAddress = ((EditText) findViewById(R.id.txtEmailAddress)).getText().toString().trim();

        mAccountParams.IsSSL = ((CheckBox) findViewById(R.id.chkSSL)).isChecked();

        mAccountParams.IsPollingEnabled = ((CheckBox) findViewById(R.id.chkPoll)).isChecked();

        mAccountParams.SMTPAddress = ((EditText) findViewById(R.id.txtSMTP)).getText().toString().trim();

        boolean bIRMEnabled = mAccountParams.getEnableIRM();

        // OptionFlags is rebuilt from scratch: the IRM bit, 256, carries over from the stored
        // value, and the other bits come from the checkboxes below and setShowCompactPIN, so bits
        // set by nothing here are dropped on save.
        mAccountParams.OptionFlags = (bIRMEnabled ? 256   : 0 );

        // Each box contributes one bit; loadInitialData reads the same bits back, for example 8
        // for new-message alerts and 1 for HTML email.
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkSelfCert)).isChecked() ? 65536       : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnPollingSuccess)).isChecked() ? 32 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnNewMessages)).isChecked() ? 8 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnPollingFailure)).isChecked() ? 16 : 0);
        // This bit is inverted: it is set when the password-failure box is unchecked.
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNotifyOnPasswordFailure)).isChecked() ? 0 : 33554432);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEnableAppointmentReminder)).isChecked() ? 4 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEnableHTMLEmail)).isChecked() ? 1 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkShowEmailAtStartup)).isChecked() ? 2 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chk2003ISA)).isChecked() ? 128 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkPush)).isChecked() ? 512 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkSuppressServerDelete)).isChecked() ? 1024 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkSuppressServerRead)).isChecked() ? 2048 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkDeferUpdates)).isChecked() ? 8192 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkDisableSmart)).isChecked() ? 16384 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkAlwaysBCC)).isChecked() ? 32768 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkNormalizePhoneNums)).isChecked() ? 524288 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkPollAtNonPeak)).isChecked() ? 1048576 : 0);

       mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkApptsAtNonPeak)).isChecked() ? 2097152 : 0);
        // Integer.MIN_VALUE is the sign bit, so with this box checked OptionFlags becomes
        // negative.
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEmailAlertsAtNonPeak)).isChecked() ? Integer.MIN_VALUE : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkManualSyncRoaming)).isChecked() ? 262144 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkWipeSD)).isChecked() ? 8388608 : 0);
        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkFilterTasks)).isChecked() ? 16777216: 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkHonorBGData)).isChecked() ? 134217728 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkEnableSMSSync)).isChecked() ? 268435456 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkLongPush)).isChecked() ? 536870912 : 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkDisableTiltToScroll)).isChecked() ? 1073741824 : 0);

        mAccountParams.ISAFlags = ((EditText) findViewById(R.id.txtISAFlags)).getText().toString().trim();

        mAccountParams.OptionFlags|= (((CheckBox) findViewById(R.id.chkConstantContactSync)).isChecked() ? 4096: 0);

        mAccountParams.OptionFlags |= (((CheckBox) findViewById(R.id.chkIncludePhoneContacts)).isChecked() ? 4194304 : 0);
		
        // Stored through a setter rather than a literal bit like the boxes above.
        mAccountParams.setShowCompactPIN(((CheckBox) findViewById(R.id.chkShowCompactPIN)).isChecked());

        // A secure account on a non-EAS protocol is refused before the database write, though
        // mAccountParams already holds the copied view values.
        if(mAccountParams != null && !mAccountParams.isEAS() && LicenseHelpers.isSecureAccount(mAccountParams))
        {

            UIHelpers.showMessage(getString(R.string.error), getString(R.string.server_allows_only_activesync_connections_please_contact_your_administrator), this);
            return;
        }

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        try
        {
            String error = "";

            // The lite limits are applied to the record just before writing it.
            if(LicenseHelpers.IsLite())
                overrideForLite(mAccountParams);

            // A failed save is only logged; the method still reloads the form and continues.
            if(mAccountParams.save(db, error) == false)
                Log.e("WND-DBG", "Failed saving account parameters: " + error);

        }

        finally
        {
        }


        //refresh our local copy of data from db
            loadInitialData();

        //clear out the cached accounts data (to force a reload when needed)
        BaseServiceProvider.clearAccountSettings();

        //make sure the pending intent for polling is refreshed
        StartupReceiver.setPollingParameters(this, mAccountParams.IsPollingEnabled, mAccountParams.PollInterval );

        // Licensing is checked again after the saved values are in place.
        LicenseHelpers.CheckLicensing(this);

        // The reload above rewrote the views, and their watchers enabled saving; this turns the
        // buttons off before any setup starts.
        enableSaving(false, false);

        // Setup runs only when requested and the class is none of the three listed; bSave is false
        // since the record was just written, and a changed class found by discovery is saved
        // again.
        if(bdoASInit && !( mAccountParams.ServerClass.equals("com.fennolix.threelm.ThreeLMServiceProvider")
                || mAccountParams.ServerClass.equals("com.fennolix.exchange.e2003.Exchange2003ServiceProvider")
                || mAccountParams.ServerClass.equals("com.fennolix.exchange.Exchange2007SP1ServiceProvider")) )
            initializeActiveSync(mAccountParams.ASServerName, mAccountParams.UserID, mAccountParams.Domain, false, false, true);
        // Both flags are cleared only here, after the write, and the buttons follow them.
        bSettingsChanged = false;

        bFoldersSelectionsChanged = false;

        enableSaving(bSettingsChanged, bFoldersSelectionsChanged);

        // With constant contact sync on, the sync account is fetched or created.
        if(mAccountParams.isConstantContactSync())
            NDAccountManager.getOrCreateAccount(this, NDAccountManager.getAccountName());

        boolean bIsSMSEnabled = mAccountParams.getEnableSMSSync();

        // A change in SMS sync starts the background enable or disable with a toast.
        if(bWasSMSEnabled != bIsSMSEnabled)
        {
            enableSMSSyncing(bIsSMSEnabled);
        }
    }


	/**
	 * Turns the calendar spinner position back into its stored code: positions 0 to 4 give 4, 5,
	 * 6, 7 and -1, and any other position gives 4.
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
	 * Lite limits: one day of email, calendar code 4, a 60-minute interval with polling off.
	 * OptionFlags keeps only bit 0x80 from the stored word and has bit 1 set, so HTML email stays
	 * on and every other option goes off.
	 */
	private void overrideForLite(AccountParameters ap) {
		// Allow a max of 1 day, no polling, etc.
		ap.MaxDays = 1;
		ap.MaxDaysCalendar = 4;
		ap.PollInterval = 60;
		ap.IsPollingEnabled = false;
		ap.OptionFlags = (ap.OptionFlags & 0x80) | 1;
	}
	
	/**
	 * Reports whether domain, password, trimmed ActiveSync server or user id differ from the
	 * stored values. A null stored value counts as changed because equals(null) is false.
	 */
	private boolean getAccountFieldsChanged() {
		if (!getUIDomain().equals(mAccountParams.Domain))
			return true;		
		if (!((EditText) findViewById(R.id.txtPassword))
				.getText().toString().equals(mAccountParams.StrPassword))
			return true;
		if (!((EditText) findViewById(R.id.txtASServerName))
				.getText().toString().trim().equals(mAccountParams.ASServerName))
			return true;
		if (!getUIUserID().equals(mAccountParams.UserID))
			return true;
			return false;
	}

	/*** Load the form with the initial settings */
	public void loadInitialData() {
		// OOF support is read from the provider when there is one; otherwise the previous value
		// stays.
		BaseServiceProvider bsp = BaseServiceProvider
				.getServiceProviderForAccount(this, "Exchange Mail");
		if (bsp != null) {
			bSupportsOOF = bsp.supportsOOF();
		}
		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
		try {
			// Try to get from the database.
			AccountParameters ap = new AccountParameters();
			String error = "";
			// Reads the row for the fixed account ID; no row found means a fresh record with
			// default values.
			ArrayList<DBBase> al = ap.loadWhere(db, false, ap
					.getColumnNames(), "AccountID=?",
					new String[] { "Exchange Mail" }, null,
					null, null, null, error);
			// Defaults for an account with no stored row; the numeric flag words are stored as
			// given, and the record gets _id 1.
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
				ap = (AccountParameters) al.get(0);
			}
			// The lite limits apply to the loaded values before they reach the views.
			if (LicenseHelpers.IsLite())
				overrideForLite(ap);
			// The exclude-attachments box follows the marker file rather than a stored flag.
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
			// Domain and user id are joined with a backslash, the form getUIUserID and getUIDomain
			// split again.
			setUIUserID(ap.Domain,ap.UserID);
			((EditText) findViewById(R.id.txtEmailAddress))
					.setText("" + ((ap.EmailAddress != null) ? ap.EmailAddress : ""));
			((EditText) findViewById(R.id.txtBodyStyle)).setText(ap.BodyStyle);
			((EditText) findViewById(R.id.txtSMTP)).setText(ap.SMTPAddress);
			((CheckBox) findViewById(R.id.chkSSL)).setChecked(ap.IsSSL);
			((CheckBox) findViewById(R.id.chkPoll)).setChecked(ap.IsPollingEnabled);
			((CheckBox) findViewById(R.id.chkEnableHTMLEmail))
					.setChecked((ap.OptionFlags & 1) == 1);
			
			// The HTML email box is hidden when policy doesn't allow HTML email, though its stored
			// bit still sets its state.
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
			// When policy requires manual sync on roaming and a last good security config exists,
			// the box is forced on and disabled.
			boolean bManualSync = PolicyManager.polRequireManualSyncWhenRoaming();
			if (SecurityConfig.mLastGood != null && bManualSync) {
				((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setEnabled(!bManualSync);
				((CheckBox) findViewById(R.id.chkManualSyncRoaming)).setChecked(bManualSync);
			}
			// The user-id-is-email box is checked only when both values are present and match
			// exactly, case included.
			boolean bsame = false;
			if (ap.UserID != null
					&& ap.EmailAddress != null
					&& (ap.UserID.equals(ap.EmailAddress)))
				bsame = true;
			((CheckBox) findViewById(R.id.chkUIDIsEmail)).setChecked(bsame);

			// The same-server box follows the same rule for the two server names.
			bsame = false;
			if (ap.ASServerName != null
					&& ap.ServerName != null
					&& (ap.ServerName.equals(ap.ASServerName)))
				bsame = true;
			((CheckBox) findViewById(R.id.chkASSame)).setChecked(bsame);
			// Assigned only after the views are filled; the calls below read the new record, while
			// anything earlier in this method saw the previous one. An exception above leaves
			// mAccountParams unchanged and the form partly filled.
			mAccountParams = ap;
			updateCertTrust();
			UpdateCheckBoxDependentFields();
			findViewById(R.id.btnAdvancedOOF).setVisibility(bSupportsOOF?View.VISIBLE:View.GONE);			
		} catch (Exception except) {

		}
	}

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

	/**
	 * Removes menu items that are suppressed or blocked by policy: code 302 or disabled cleanup
	 * removes wipe, codes 300 and 301 or disabled database backup remove backup and restore.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings, menu);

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

	/**
	 * Menu items the base class didn't handle are dispatched here; the method reports every
	 * selection as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = super.onOptionsItemSelected(item);

		if (!ret) {

			if (item.getItemId() == R.id.mnuSettingsSave) {
				 // Menu save follows the button path: save with possible setup, then a silent
				 // backup.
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
		// Offers three choices: a full wipe, a resynchronize that only clears the data, or cancel.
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
		// The worker clears the data, dismisses the dialog and posts a toast that also closes the
		// screen.
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), getString(R.string.cleaning_up_all_data_), true);
		final Handler uiThreadCallback = new Handler();
		final Context ctx = this;
		final Runnable runInUIThread = new Runnable() {
			public void run() {
				Toast tst = Toast.makeText(ctx, R.string.all_existing_data_has_been_removed_please_select_menu_sync_to_resynchronize_the_data_, Toast.LENGTH_LONG);
				tst.show();
				finish();
			}
		};
	        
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
	        		 BaseServiceProvider.cleanupDatabases();
			}
		};
		th.start();
	}	

	/* Clears the data so that it can be resynchronized */
    protected void doResync() {
    		// Clears stored data through DBHelpers.clearDataForResync so the next sync downloads
    		// it again.
    		DBHelpers.clearDataForResync();
	}

	/**
	 * Compacts the main and blob databases on a worker thread; failures are ignored and no message
	 * is shown afterwards.
	 */
	private void compactDB() {
		refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait), "Compacting database...", true);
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
		// Asks first because a new backup overwrites the previous one.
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
		// A non-null error string from doBackup is logged and reported; success shows a toast and
		// closes the screen; an exception shows neither.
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
		// No backup file, or a backup time of 0, shows a notice and stops before any question.
		long lBackupTime = DBHelpers.getBackupTime();
		if (!DBHelpers.backupExists() || lBackupTime == 0) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(this);
			bldr.setTitle(R.string.no_backup);
			bldr.setMessage(R.string.cannot_restore_no_backups_found_);
			bldr.setNeutralButton(R.string.ok,null);
			bldr.show();
			return;
		}
		Date dt = new Date(lBackupTime);
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(R.string.restore_database_);
		// The confirmation names the time of the backup in the device's locale.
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
		// Works like the backup worker: a non-null error means failure, success closes the screen,
		// and an exception shows no toast.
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
		// Confirms before wiping, then runs the same background wipe as the wipe menu choice.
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
		// The posted runnable does nothing; after the wipe the worker also clears
		// BaseServiceProvider.mLastSavedAccountInfo.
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
	        		 BaseServiceProvider.mLastSavedAccountInfo = null;
			}
		};
		th.start();
	}	
	
	/* Deletes all data */
    protected void doWipeData(boolean bDeleteSXS) {
		// Basically delete the database.
    		try {
			// Deletes the database files, including the SXS databases when bDeleteSXS is true,
			// then clears the MDM info; a failure is only logged.
			DBHelpers.deleteDatabase(this,bDeleteSXS); // SXS databases too when requested.
			MDMBase.clearInfo();
		} catch (Exception e) {
			Log.e("WND-DBG", "Exception restoring events:" + e.getMessage());
		}
		// The database is requested again after the delete, whether or not the delete succeeded.
		BaseServiceProvider.getDatabase(this, false);
	}
    
	
	/**
	 * Mail alert settings use dialog 15; onPrepareDialog loads the mail values into it.
	 */
	protected void setEmailNotificationSettings() {
		showDialog(15);
	}

	/**
	 * Reminder settings use dialog 17, which edits AutoSnoozeMins.
	 */
	protected void setReminderSettings() {
		showDialog(17);
	}
	





	/**
	 * Creates each managed dialog once per id: 2 restore password, 15 and 16 notifications, 17
	 * snooze, 18 ActiveSync, 20 LED colour, 21 certificate password, 22 folder chooser, 23 remote
	 * kill, 24 export key. Per-display setup is in onPrepareDialog.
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
	 * Runs before each display of a managed dialog, so values, Cancelled and listeners are set
	 * here rather than at creation; most dismiss handlers copy results only when Cancelled stayed
	 * false.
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
						// Cancelling the restore password closes the whole screen.
						finish();
					}
				}));
				pwd.setOnDismissListener((new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dlg) {
						if (!((DlgGetString)dlg).Cancelled)
						{
							String sPassword=((DlgGetString)dlg).mEnteredText;

							// An empty password doesn't start the restore.
							if (sPassword!=null && sPassword.length()>0)
							{
								doBackgroundRestoreSettings(sPassword);
							}
						}
					}}));

				break;
			}
			case 15:
				// Remembered so dialog 20 edits the mail LED colour.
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
						// Options and URL go back into the record and the form counts as changed;
						// the database write waits for a save.
						if (!((DlgNotifications)dlg).Cancelled)
						{
							mAccountParams.MailNotificationOptions =((DlgNotifications)dlg).CurrentOptions;
							mAccountParams.EmailNotificationURL=(((DlgNotifications)dlg).CurrentURL);
                            enableSaving(true, false);
						}
					}}));

				break;
			case 16:
				// Remembered so dialog 20 edits the event LED colour.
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
						// Same copy-back as the mail dialog, into the event fields.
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
						// Snooze minutes are copied back only on a non-cancelled dismiss.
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
							// After the dialog, only the 25 and 121 provider classes are re-picked
							// from the version flags; any class change marks the form dirty.
							String oldSC=mAccountParams.ServerClass;
							if (oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider25") ||
                                    oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider121"))
                            {
                                mAccountParams.ServerClass = getASServerClass();
                            }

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

				// lastDLG, set by dialogs 15 and 16, decides which LED colour this dialog shows
				// and writes back.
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


                            // The password is checked against the selected file first; a wrong one
                            // shows a message and nothing is loaded.
                            if (!MyTrustManagerFactory.isCertPasswordValid(mSelectedCertFile,((DlgGetString) dlg).mEnteredText,porp))
							{
								StoopidHelpers.showMessage(getContext(),
										getString(R.string.client_cert),
										getString(R.string.invalid_password_entered));
							}
							else
							{
								// A non-null result from loading is shown to the user.
								String s= MyTrustManagerFactory.loadClientCert(mSelectedCertFile,((DlgGetString) dlg).mEnteredText);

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
						// Accepted folder picks are saved, backed up silently, redrawn in the
						// list, and emails outside the enabled folders are purged.
						DlgChooseFolder dlgf = (DlgChooseFolder) dlg;
						if (!dlgf.Cancelled) {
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
							// PasswordOK decides: the kill code and SMS are stored, or a toast
							// appears and the remote kill button is disabled.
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

							// An empty key doesn't start the export.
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
	 * Runs the settings backup in export mode with the given key, showing progress and a result
	 * toast.
	 */
	protected void doPFXExport(String s) {
		doSettingsBackup(true,false,s);
	}

	protected void setEventNotificationSettings()
	{
		showDialog(16);
	}

	/**
	 * Explains what the export creates, then asks for the key with dialog 24.
	 */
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
				showDialog(24);
			}
		});

		bldr.setNegativeButton(R.string.no,null);
		bldr.show();
	}


	/**
	 * Asks first, since the backup overwrites the previous settings backup.
	 */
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
	 * Backs up or exports the settings on a worker thread. With bSXS set no progress is shown,
	 * refreshProgress is cleared, and no toast reports the result; otherwise the message depends
	 * on bExport. pfxKey is passed on to AccountParameters.backupSettings.
	 */
	protected void doSettingsBackup(boolean bExport,boolean bSXS,final String pfxKey) {
		if (!bSXS)
			refreshProgress = ProgressDialog.show(this, getString(R.string.please_wait),
					(bExport) ? getString(R.string.exporting_configuration) :getString(R.string.backing_up_settings_), true);
		else
		{
			refreshProgress=null;
		}

		final boolean bExporting=bExport;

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
					// Database handles are released whether or not the backup threw.
					BaseServiceProvider.cleanupDatabases();
				}

                // Dismisses whatever refreshProgress holds when the worker ends, which may belong
                // to another job.
                if (refreshProgress != null)
                    refreshProgress.dismiss();
			}
		}.start();
	}

	/**
	 * No settings backup, or a time of 0, shows a notice; otherwise the user confirms a restore
	 * that deletes all data and then gives the password through dialog 2.
	 */
	private void restoreSettings() {
		long lBackupTime= mAccountParams.getBackupTime();

		if (!mAccountParams.backupExists() || lBackupTime==0) {
			AlertDialog.Builder bldr1=new AlertDialog.Builder(this);
			bldr1.setTitle(R.string.no_backup);
			bldr1.setMessage(R.string.cannot_restore_settings_no_backups_found_);
			bldr1.setNeutralButton(R.string.ok,null);
			bldr1.show();
		}
		else
		{
			Date dt=new Date(lBackupTime);

			AlertDialog.Builder bldr=new AlertDialog.Builder(this);
			bldr.setTitle(R.string.restore_settings_);

			String s= String.format(getString(R.string.this_will_delete_all_your_data_and_restore_the_settings_from_the_backup_taken_at_s_are_you_sure_you_want_to_do_this_),dt.toLocaleString());
			bldr.setMessage(s);

			bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showDialog(2);
				}
			});
			bldr.setNegativeButton(R.string.no, null);
			bldr.show();
		}
	}




    /**
     * restore settings gracefully in the background
     * @param sPassword - the password to be used
     */
    protected void doBackgroundRestoreSettings(String sPassword)
    {
        // Restores in order: wipe everything, read the backup into a fresh record with the typed
        // password, save it, then restore runtime and peak settings, build a new security config,
        // set up the protocol, choose folders and rules. Success closes the screen; failure shows
        // a toast.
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

                    // Collects errors from the restore steps; only a failed record save logs it.
                    StringBuilder sbError = new StringBuilder();

                    /** restore account parameters with this password **/
                    AccountParameters ap = new AccountParameters();
                    java.util.ArrayList<String> fldrs = new java.util.ArrayList<String>();
                    RuntimeSettings rts = new RuntimeSettings();
                    java.util.ArrayList<PeakSettings> peaks = new java.util.ArrayList<PeakSettings>();
                    java.util.ArrayList<Rule> rules = new java.util.ArrayList<Rule>();

                    // Fills the record, folder names, runtime settings, peak times and rules from
                    // the settings backup.
                    ap.restoreSettings(sbError, fldrs, rts, peaks, rules, null);
                    // The password comes from the prompt, not from the backup.
                    ap.StrPassword = sPassword;

                    SQLiteDatabase sdb = BaseServiceProvider.getDatabase(MainApp.Instance, false);

                    String error = "";
                    // A failed save reports failure and skips every later step.
                    if(!ap.save(sdb, error))
                    {
                        CallLogger.Log(sbError.toString());
                        uiThreadCallback.post(failedInUIThread);
                    }
                    else
                    {
                        // Reloaded from the database, then made the form's record.
                        ap.reload(sdb);

                        mAccountParams = ap;

                        /** save runtime settings and peaks info **/
                        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
                        // Later writes go to the provider's database.
                        sdb = bsp.getDatabase();

                        RuntimeSettings.saveSettings(sdb, rts);
                        // Each restored peak entry is registered before they are saved together.
                        for(int i=0; i< peaks.size(); i++)
                        {
                            PeakSettings ps = peaks.get(i);
                            PeakSettings.setPeakInfo(ps);
                        }
                        PeakSettings.savePeakInfo(sdb);

                        /** build a new security config and set up the protocol with the service provider **/
                        SecurityConfig newsc = new SecurityConfig();
                        // The new config takes domain, user and ActiveSync server from the
                        // restored record.
                        newsc.init();
                        newsc._id = 0;
                        newsc.Domain = ap.Domain;
                        newsc.UserID = ap.UserID;
                        newsc.ServerName = ap.ASServerName;

                        try
                        {
                            // A failure creating the device ID leaves it unset, and the restore
                            // continues.
                            newsc.DeviceID = ActiveSyncRequestBase.initDeviceID(MainApp.Instance);
                        }
                        catch(Exception ex)
                        {}

                        // The provider is fetched again now that the record is saved.
                        bsp = BaseServiceProvider.getServiceProviderForAccount(MainApp.Instance, "Exchange Mail");
                        try
                        {
                            // the server's own certificate is kept only where the restored settings trust it
                            if(ap.IsSSL && ap.trustAnyCert())
                            {
                                // Uses the host of the mail server name, not the ActiveSync
                                // server.
                                String svrPath = "https://" + com.fennolix.nitroid.helpers.StoopidHelpers.getHostNameOnly(ap.ServerName);
                                if(com.fennolix.nitroid.helpers.FakeX509TrustManager.certIsUntrusted(ap.UserID, ap.StrPassword, "TouchDown", ap.Domain, svrPath))
                                    com.fennolix.nitroid.helpers.FakeX509TrustManager.saveHostCertificate(svrPath);
                            }
                        }
                        catch(Exception ex)
                        {}

                        // Protocol check and set-up use the restored record and the new config;
                        // errors go into sbError.
                        bsp.checkProtocol(ap, newsc, true, sbError);
                        bsp.initForProtocol(ap, newsc, sbError);

                        /** save it then **/
                        newsc.save(sdb, error);

                        // refresh home page now...

                        HomePage.resetPages();

                        // With no folder names in the backup, the provider's default folders are
                        // selected.
                        if(fldrs.size() == 0)
                            bsp.selectDefaultFolders(ap);
                        else
                            bsp.selectFolders(ap, fldrs);

                        try
                        {
                            // Rules are written only when the backup held some; failures are
                            // ignored.
                            if(rules != null && rules.size() > 0)
                                Rule.saveAllRules(sdb, rules);
                        }
                        catch(Exception ex)
                        {}

                        // mAccountParams is the restored record here, so its constant contact
                        // setting decides.
                        if(mAccountParams.isConstantContactSync())
                        {
                            NDAccountManager.getOrCreateAccount(settings, NDAccountManager.getAccountName());
                        }

                        uiThreadCallback.post(doneInUIThread);
                    }
                }
                catch(Exception ex)
                {
                    // Any exception in the steps above reports failure.
                    uiThreadCallback.post(failedInUIThread);
                }
                finally
                {
                    BaseServiceProvider.cleanupDatabases();
                }

                // Dismisses whatever refreshProgress holds once the worker ends.
                if (refreshProgress != null)
                    refreshProgress.dismiss();
            }
        }.start();
    }

	/**
	 * Hides each mapped view whose code policy suppresses; with no effective suppressions nothing
	 * happens. It only hides and never shows views again. Example: a suppressed 201 hides the
	 * email history label, spinner, custom layout, days label and days field.
	 */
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
				
				// Codes are stored as strings and parsed here for each view.
				if(PolicyManager.isSuppressed(mAccountParams, Integer.parseInt(ssuppress)))
					vw.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
	{
		// The back key checks the connection save button; enableSaving sets all three buttons
		// together, so it shows whether there are unsaved changes.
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
								// Yes saves without starting setup, takes a silent backup and
								// closes; No closes without saving.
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
	
	/**
	 * Shows a toast for the direction, then enables or disables SMS sync through the provider on a
	 * worker thread; errors are ignored.
	 */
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
	
	/**
	 * Opens the S/MIME settings screen; no result is expected.
	 */
	private void smimeSettings()
	{
		Intent data = new Intent();
		data.setAction("windroid.SMIME_SETTINGS");
		this.startActivity(data);
	}
	
	/**
	 * Passes the current HTML and plain text signature; the edited pair comes back as request
	 * 1016.
	 */
	private void setSignature()
	{
		Intent data = new Intent();
		data.setAction("windroid.EDIT_SIGNATURE");
		data.putExtra("windroid.extra.SIGNATURE_HTML", mAccountParams.MessageSignature);
		data.putExtra("windroid.extra.SIGNATURE_TEXT", mAccountParams.MessageSignaturePlainText);
		startActivityForResult(data, 1016);
	}


	/**
	 * Purges emails outside the enabled folders on a worker thread, then restarts push on the UI
	 * thread. The given context hosts the progress dialog.
	 */
	public static void cleanupOrphanEmails(final android.content.Context ctx)
	{
		 final android.app.ProgressDialog refreshProgress = android.app.ProgressDialog.show(ctx, MainApp.Instance.getString(R.string.please_wait), MainApp.Instance.getString(R.string.cleaning_up_database_), true);
		
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable()
		{
			public void run()
			{
				// Push is stopped and started again so it picks up the purged folder state.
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
					// Builds a comma list of quoted folder IDs. Example: IDs a and b'c give
					// 'a','b''c', since each quote is doubled.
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

	/**
	 * Delegates to popPinQuestion2.
	 */
	public static boolean popPinQuestion(IPINPrompterBase pin, Activity act)
    {
        return popPinQuestion2(pin, act);
    }

	/**
	 * Decides whether the PIN is still valid and prompts when it isn't. When PINEntry.startPIN
	 * returns false the method returns false without prompting. Otherwise validity depends on
	 * inactivity time, reboot, expiry and whether a PIN is stored and its keys loaded.
	 */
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

				// The policy value is in seconds, as is diff. Example: a limit of 300 with the
				// last prompt 120 seconds ago stays valid unless the device rebooted since; a
				// negative diff, from a clock set back, doesn't.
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
					// With no inactivity limit, validity depends only on the device not having
					// rebooted since the last prompt.
					bPINOK = BaseActivity.mPINOKForSession;
				}
				BaseActivity.mPINOKForSession = bPINOK;
				// An expired PIN always needs a new prompt.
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

                // The session flag, now combined with the stored-PIN and key checks, becomes the
                // result.
                bPINOK = BaseActivity.mPINOKForSession;
			}
			
			// A prompt starts when a PIN is stored or a PIN is set without a current PIN;
			// otherwise setNewPIN runs and the method returns false.
			if(!bPINOK)
			{
				CallLogger.Log("PIN is NOT ok, and no pin window active, so popping up");
				
				/** prompt for the PIN, unless no PIN is stored and a new one has to be set instead **/
				if(pin.getSecurityConfig().PINIfRequired != null || (com.fennolix.crypto.PINManager.hasPINSet() && BaseActivity.mCurrentPIN == null))
				{
					Intent data = new Intent();
					data.setAction("windroid.PIN");
					data.putExtra("windroid.extra.PIN_ACTION", 2L);

                    // The minimum length comes from policy, unless a stored PIN exists, whose
                    // length is used instead.
                    int nLength = PolicyManager.polMinDevicePasswordLength();

                    if(pin.getSecurityConfig().PINIfRequired != null && pin.getSecurityConfig().PINIfRequired.length() > 0)
                        nLength = pin.getSecurityConfig().PINIfRequired.length();

                    data.putExtra("windroid.extra.PIN_MIN_LEN", (long)nLength);

                    data.putExtra("windroid.extra.PIN_ALPANUMERIC", pin.getSecurityConfig().isComplexPIN());
					
					// If a PIN screen is already active, it is brought to the front instead of
					// stacking a new one.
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
					// A valid PIN records the prompt time and saves the config, which starts the
					// next inactivity period.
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

	/**
	 * Reports a reboot since the last PIN prompt. elapsedRealtime counts milliseconds since boot;
	 * if it exceeds the time since the prompt, the prompt came after boot. Example: booted two
	 * hours ago and prompted thirty minutes ago gives false; no prompt time gives true.
	 */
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

	/**
	 * Releases open database handles before opening the database again to save the security
	 * config; a failed save is ignored.
	 */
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

	/**
	 * Records activity and allows cleanup scheduling.
	 */
	public static void poke()
	{
		poke(true);
	}
	
	/**
	 * Stores the current time as LastOpenTime; database compaction is scheduled at most once an
	 * hour, 3,600,000 milliseconds, or on the first poke.
	 */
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
		// The record the PIN checks read; it can be null before loadInitialData succeeds.
		return mAccountParams;
	}

	@Override
	public SecurityConfig getSecurityConfig()
	{
		// Null until onCreate loads it from a provider's account.
		return mSecurityConfig;
	}
	
	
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
		// The flag is static in BaseActivity, so it is shared by every screen that prompts for the
		// PIN.
		return BaseActivity.mbPINQueryActive;
	}
	
	@Override
	public void setPINActive(boolean b)
	{
		BaseActivity.mbPINQueryActive = b;
	}	
	}
