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
		 * Maps a view ID to the suppression code in the list above. Several views share one code,
		 * so a single code covers a whole group, e.g. "103" covers the user ID and email address
		 * labels, fields and checkbox. The table is static but is rebuilt by every constructor.
		 */
		protected static Hashtable<Integer, String> mSuppressions = null;
		public static String mSelectedCertFile = null;
		protected ArrayList<Folder> mFolderSelList;
		protected SecurityConfig mSecurityConfig = null;
		protected boolean mbSuppressPINPrompt = false;
		protected AccountParameters mAccountParams = null;
		boolean bFoldersSelectionsChanged = false;
		boolean bFoldersSelectionsChangedInDialog = false;
		ProgressDialog refreshProgress = null;
		boolean[] mFolderSelections = null;
		private boolean mbSaveSettings = false;
		boolean bSupportsOOF = false;
		boolean bSettingsChanged = false;
		int lastDLG = 0;
	
		/**
		 * Each new instance replaces the shared table, so mSuppressions always reflects the most
		 * recently constructed screen.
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
		 * Routes database opens through DBHelpers, which creates the database when it is absent.
		 */
		public SQLiteDatabase openOrCreateDatabase (String name, int mode, SQLiteDatabase.CursorFactory factory)
			{
				return (DBHelpers.openDBCreateIfAbsent(this, name, mode, factory));
			}

		@Override
		public void onCreate(Bundle savedInstanceState)
			{
				super.onCreate(savedInstanceState);

				// A failure applying the theme or keyboard mode is ignored, and the screen still
				// builds with defaults.
				try
					{
						UIHelpers.initTheme (this, false);
						this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					}
				catch (Exception ex)
					{
						
					}

				setContentView(R.layout.view_settings_account);

				Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
				setSupportActionBar(mToolbar);

				TabHost tabhost = (TabHost) findViewById(R.id.tabhost);
				tabhost.setup();

				tabhost.addTab(tabhost.newTabSpec("tabAccount").setIndicator(getString(R.string.account), getResources().getDrawable(R.drawable.tabaccount)).setContent(R.id.vw_settings_account) );

				tabhost.addTab(tabhost.newTabSpec("tabConnection").setIndicator(getString(R.string.connection), getResources().getDrawable(R.drawable.tabconnection)).setContent(R.id.vw_settings_connection) );

				tabhost.addTab(tabhost.newTabSpec("tabAdvanced").setIndicator(getString(R.string.advanced), getResources().getDrawable(R.drawable.tabadvanced)).setContent(R.id.vw_settings_advanced) );

				// use black text in the tab headers
				if (Build.VERSION.SDK_INT > 21)
					{
						// Indicators without a standard title view are skipped by the null check
						// below.
						for(int i=0; i<tabhost.getTabWidget().getChildCount(); i++)
							{
								TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
								if (tv != null)
									tv.setTextColor(Color.BLACK);
							}
					}

				// loadInitialData must run before the handlers and the folder list. Errors here
				// are swallowed, so the spinner setup below still runs afterwards.
				try
					{
						loadInitialData();
						setupHandlers();
						setupFolderList ();
					}
				catch (Exception ex)
					{
					}

	Spinner spinner = (Spinner) findViewById(R.id.spn_TextSize);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.text_sizes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
			// The stored text size is turned into a list position. The listener below maps
			// positions back to WebSettings.TextSize names.
			spinner.setSelection(getCurrentTextSizeOffset());
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					// The spinner also reports its initial selection. Saving is only turned on
					// when the size really differs from a non-null previous value, so opening the
					// screen alone does not mark it dirty.
					public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
						{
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
							// Losing the selection resets the size to NORMAL and counts as a
							// change.
							mAccountParams.TextSize = WebSettings.TextSize.NORMAL.toString();
							enableSaving(true, false);
		   				}
				});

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

	    	// This runs after all views and spinners are set up and after the lite restrictions,
	    	// so suppressed views are hidden whatever those steps enabled.
	    	enforceSuppressions ();

	    	// A policy that disables reconfiguration overrides the suppressions: quick config is
	    	// hidden and the connection mode cannot be changed.
	    	if (PolicyManager.polDisableReconfiguration())
	    		{
	    			Button btnQC = (Button) findViewById(R.id.btnEasyConfig);
	    			btnQC.setVisibility(View.GONE);
	    			View v = findViewById(R.id.spn_ConnectionMode);
	    			v.setEnabled(false);
	    		}

	    	try
				{
					updateActiveSyncMessage ();
			    	// The screen starts with saving off. The initial spinner callbacks come later,
			    	// which is why each listener compares against the previous value.
			    	enableSaving(false, false);
		    		// Offers quick configuration only for a non-USB provider with no server name
		    		// set.
		    		if (mAccountParams.ServerClass.equals("com.fennolix.outlook.usb.OutLookServiceProviderUSB")==false && (mAccountParams.ServerName == null || mAccountParams.ServerName.length() == 0))
		    			askforQuickConfigure ();
				}
		    	catch (Exception ex)
		    		{
		    			
		    		}
			
			// re-enforce the security policies and prompt for the PIN again
			BaseServiceProvider refSP = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			if (refSP != null && refSP.mAccountParams != null)
				{
					SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
					try
						{
							mSecurityConfig = SecurityConfig.getConfig(db, refSP.mAccountParams.AccountID);
							refSP.reEnforceSystemPolicies(mSecurityConfig);
						}
					catch (Exception ex)
						{
						}

					// The listeners read mAccountParams when they fire, so later spinner callbacks
					// act on the provider's parameters object, not on the one loaded earlier.
					mAccountParams = refSP.mAccountParams;
					if (mbSuppressPINPrompt == false)
						popPinQuestion (this, this);
					// A suppressed PIN prompt is skipped only once, and the next onCreate prompts
					// again.
					mbSuppressPINPrompt = false;
				}
		}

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
							// Rebuilds the spinner from the current EmailDownloadSize so that the
							// selection matches the stored value after the warning.
							handleDownloadSizeSpinner ();
						}
				});
		bldr.show ();
					
		}
	
	private void handleDownloadSizeSpinner ()
		{
			Spinner spinner = (Spinner) findViewById(R.id.spn_DownloadSize);
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.download_sizes, android.R.layout.simple_spinner_item);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);
					// Stored value to position: 0 or less selects position 5, and 10 selects
					// position 0. Any other value is used directly as the position, e.g. 3 selects
					// position 3. The stored value must therefore be 10 or a valid index.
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
									// The position is stored as the size, except that position 0
									// is stored as 10. This keeps 0 free to mean that no size is
									// set.
									mAccountParams.EmailDownloadSize = position;
									if (position == 0)
										mAccountParams.EmailDownloadSize = 10;
			    					// A true result means the administrator's limit was applied.
			    					// The user is warned and the change is counted even if the
			    					// size ends up equal to the old one.
			    					if (mAccountParams.updateEmailDownloadSize())
			    						{
			    							warnDownloadLimit ();
											bChanged = true;
			    						}

									// A change from 0 (unset) is not counted, so the first
									// callback after loading does not turn saving on.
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
	    							// Losing the selection stores 0, which the spinner setup shows
	    							// at position 5 next time.
	    							mAccountParams.EmailDownloadSize = 0;
									enableSaving(true, false);
			   					}
						});
		}

	private void handleCopyFormatSpinner ()
		{
			Spinner spinner = (Spinner) findViewById(R.id.spn_cpFormat);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.phone_copy_format, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				// PhoneCopyFormat is used directly as a position in R.array.phone_copy_format, so
				// it must be a valid index.
				spinner.setSelection(mAccountParams.PhoneCopyFormat);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
					{
						public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId)
							{
								boolean bChanged = false;
								// The change is detected before assignment, so reselecting the
								// current format keeps the existing dirty state.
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
		    					// Losing the selection resets the format to position 0 and counts
		    					// as a change.
		    					mAccountParams.PhoneCopyFormat = 0;
								enableSaving(true, false);
			   				}
					});
		}
	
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

	private void handleConnectionSpinner ()
		{
			Spinner spinner = (Spinner) findViewById(R.id.spn_ConnectionMode);
				ArrayAdapter<CharSequence> adapter;
				// Secure accounts get a different connection list, so positions are interpreted
				// through get/setCurrentConnectionTypeOffset rather than used as stored values.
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
		    						// The offset is read back after setting it, so a change is
		    						// counted only if the setter actually changed the stored
		    						// connection type.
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

		    				// Losing the selection leaves the connection type and save state
		    				// untouched.
		    				public void onNothingSelected(AdapterView<?> arg0)
		    					{
		   						}
						});

			// Runs after the connection spinner is wired so that the dependent checkboxes reflect
			// the selected mode.
			UpdateCheckBoxDependentFields ();
		}
	}
