package com.fennolix.nitroid.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.FilePicker;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.util.ArrayList;

public class PgSettings extends AppCompatActivity implements IPINPrompterBase
{
	/**
	 * Static, so the certificate path survives until the key prompt dialog, even in another
	 * activity instance.
	 */
	public static String mSelectedCertFile = null;
	
	protected ArrayList <Folder> mFolderSelList;
	protected AccountParameters mAccountParams; 

	boolean bFoldersSelectionsChanged;
	ProgressDialog refreshProgress;

	/**
	 * Tracks whether any setting differs from the stored account parameters.
	 */
	boolean bSettingsChanged;

	private void frequencySpinnerUpdate()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_EmailCheckFrequency);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sync_options, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		final int msel = getOriginalFrequencySelection();
		
		
		findViewById(R.id.lay_custom_frequency).setVisibility(msel == 9 ?View.VISIBLE : View.GONE);
		spn.setSelection(msel);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				// Position layout must stay in step with getOriginalFrequencySelection: 0 neither,
				// 1 push, 2 to 9 polling every 1, 5, 10, 15, 30, 60, 120 or 240 minutes, 10
				// custom.
				boolean bChanged = pos != getOriginalFrequencySelection() ? true : false;
				((View)findViewById(R.id.lay_custom_frequency)).setVisibility(pos == 10 ? View.VISIBLE : View.GONE);

				boolean bPush = false;
				boolean bPoll = false;
				EditText intTxt = (EditText)findViewById(R.id.txtPollInterval);
				int interval = 0;
				try
				{
					interval = Integer.parseInt(intTxt.getText().toString());
				}
				catch(Exception ex){}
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
				boolean bOldFolderChange = bFoldersSelectionsChanged;
				// Position 10 leaves the checkboxes and interval box exactly as the user set them.
				if(pos != 10)
				{
					((CheckBox)PgSettings.this.findViewById(R.id.chkPoll)).setChecked(bPoll);
					((CheckBox)PgSettings.this.findViewById(R.id.chkPush)).setChecked(bPush);
					// Positions 0 and 1 leave interval at the typed value or 0, so the text box
					// keeps what the user entered.
					if(interval > 0)
						((EditText)PgSettings.this.findViewById(R.id.txtPollInterval)).setText("" + interval);
					((EditText)PgSettings.this.findViewById(R.id.txtPollInterval)).setEnabled(bPoll);
				}
				{
					if(bChanged)
					{
						PgSettings.this.enableSaving(true ,bOldFolderChange);
					}
					else
					{
						PgSettings.this.bSettingsChanged = bOldSettings;
						PgSettings.this.bFoldersSelectionsChanged = bOldFolderChange;
						enableSaving(bOldSettings, bOldFolderChange);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				// Losing the selection is treated as a change that needs saving.
				enableSaving(true,false);
			}
		});
		

	
	}
	/**
	 * Maps the stored push and poll settings to a frequency spinner position.
	 */
	private int getOriginalFrequencySelection()
	{
		int msel = 0;
		if(mAccountParams.isPushEnabled())
		{
			// Push combined with polling has no preset entry, so it shows as the custom position
			// 10.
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
			// Any interval without a preset, e.g. 45 minutes, shows as custom position 10.
			default:
				msel = 10;
				break;
			}
		}
		return msel;
	}
	/**
	 * Builds the email history spinner and checks each choice against the administrator's day
	 * limit.
	 */
	private void historySpinnerUpdate()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_EmailHistory);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.emailhistory_options, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		final int msel = getOriginalHistorySelection(mAccountParams);
		findViewById(R.id.lay_custom_email_history).setVisibility(msel == 6 ?View.VISIBLE : View.GONE);
		spn.setSelection(msel);
		findViewById(R.id.lbl_HistoryWarning).setVisibility(msel == 5 ?View.VISIBLE : View.GONE);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				boolean bChanged = pos != getOriginalHistorySelection(mAccountParams) ? true : false;
				((View)findViewById(R.id.lay_custom_email_history)).setVisibility(pos == 6 ? View.VISIBLE : View.GONE);
				EditText histTxt = (EditText)findViewById(R.id.txtNDays);
				int ndays = 0;
				try
				{
					ndays = Integer.parseInt(histTxt.getText().toString());
				}
				catch(Exception ex){}
				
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
				
				// The policy cap is applied to the preset or typed day count. A larger request is
				// rejected, and the dialog's OK rebuilds the spinner at the stored selection.
				int nNewDays = PolicyManager.polEmailHistoryInDays(ndays);
				if(ndays > nNewDays)
				{
					warnHistoryLimit();
				}
				else
				{
					findViewById(R.id.lbl_HistoryWarning).setVisibility(pos == 5 ? View.VISIBLE : View.GONE);
					boolean bOldSettings = bSettingsChanged;
					boolean bOldFolderChange = bFoldersSelectionsChanged;
					// The custom entry keeps the number the user is typing instead of replacing
					// it.
					if(pos != 6) // if a custom count is selected then don't override the
						// entry that was selected by the user.  let them change 
						// the number by hand, the enable button gets checked below
						histTxt.setText(ndays + "");
					if(bChanged)
					{
						PgSettings.this.enableSaving(true, bOldFolderChange);
					}
					else
					{
						PgSettings.this.bSettingsChanged = bOldSettings;
						PgSettings.this.bFoldersSelectionsChanged = bOldFolderChange;
						enableSaving(bOldSettings, bOldFolderChange);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				enableSaving(true,false);
			}
		});
	
	}
	protected void warnHistoryLimit()
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		// The maximum shown is the cap computed for a 30-day request.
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
	 * This clamps ap.MaxDays to the policy as a side effect before mapping it. For example, policy
	 * level 3 with MaxDays 30 stores 7 and returns position 2. Repeated calls give the same
	 * result.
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
			// 1000 days or more is the "all" entry at position 5; any other unlisted count, e.g.
			// 45, is custom position 6.
			msel = ap.MaxDays >= 1000 ? 5 : 6; break;
		}
		return msel;
	}
	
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
	 * Builds the calendar history spinner and rejects choices larger than the policy allows.
	 */
	private void historyCalendarSpinnerUpdate()
	{
		Spinner spn = (Spinner)findViewById(R.id.spn_CalendarHistory);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.calhistory_options, android.R.layout.simple_spinner_item);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn.setAdapter(adapter);
		
		int msel = getOriginalCalHistorySelection(mAccountParams);
		spn.setSelection(msel);
		spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) 
			{
				boolean bChanged = pos != getOriginalCalHistorySelection(mAccountParams);
				int nHistory = PolicyManager.polCalendarHistory();
				if(nHistory == 0 && pos == 4)
				{
					// no policy limit and the unlimited entry is selected: nothing to check.
				}
				else if(nHistory > 0)
				{
					boolean bWarn = false;
					// Positions 1 to 3 correspond to stored values 5 to 7, so a policy below that
					// value forbids them. Position 4 is unlimited and any policy forbids it.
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
						// A rejected choice returns before enableSaving, so it never marks the
						// settings as changed. The warning dialog resets the spinner.
						return;
					}
				}
				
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
				enableSaving(true,false);
				
			}
		});
	}
	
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
				// msel is captured once at setup, so this compares against the value shown when
				// the spinner was built.
				if(pos != msel)
					enableSaving(true, false);
				
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
				enableSaving(true,false);
				
			}
		});

	}
	public static int getOriginalCalHistorySelection(AccountParameters ap)
	{
		// A policy value of 0 means no calendar limit. Otherwise the stored value is clamped to
		// it.
		int trueHist = PolicyManager.polCalendarHistory();
		if(trueHist != 0)
		{
			ap.MaxDaysCalendar = Math.min(trueHist, ap.MaxDaysCalendar);
			// -1 means unlimited, and min() keeps it as -1, so it is replaced by the policy value.
			// For example, policy 6 with stored -1 becomes 6, position 2.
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
	
	protected void viewRules()
	{
			
		Intent data = new Intent();
		data.setAction("windroid.VIEW_RULES");
		startActivity(data);
	}

	protected void startEasyConfig()
	{
		
		Intent data = new Intent();
		// The two configuration screens take different extras. Only the non-3LM path sends the
		// password.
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
			if(mAccountParams != null)
			{
				if(mAccountParams.LicenseKey != null)
					data.putExtra("windroid.extra.SERIAL_NO", mAccountParams.LicenseKey);
			}
		}
		catch(Exception ex)
		{}
		// Request code 1010 is matched in onActivityResult, where result 101 closes this screen
		// and starts a refresh.
		startActivityForResult(data,1010);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) 
	{
		if(reqCode == 1010)
		{
			if(resCode == 101)
			{
				finish();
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
			if(StoopidHelpers.isNullOrEmpty(s) == false)
				loadClientCert(this,s);
		}
		else if(reqCode == 1016 && data != null && resCode == RESULT_OK)
		{
			String s = data.getStringExtra("windroid.extra.SIGNATURE_HTML");
			mAccountParams.MessageSignature = s;
			s = data.getStringExtra("windroid.extra.SIGNATURE_TEXT");
			mAccountParams.MessageSignaturePlainText = s;
			enableSaving(true,false);
		}
		else
		{
			// Unmatched request codes also go to the PIN prompt handler.
			super.onActivityResult(reqCode, resCode, data);
			BaseActivity.onPINActivityResult(reqCode, resCode, data, this, this);
		}
	}
	
	/**
	 * Static so any activity can use it. The picked file comes back to that activity's
	 * onActivityResult under code 1015.
	 */
	public static void clientCertClicked(final Activity ctx)
	{
		// Clears any path left over from an earlier pick before a new choice is made.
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
				data.putExtra("windroid.extra.START_PATH", FilePicker.getCurrentPath());
				data.setAction("windroid.PICK_FILE");
				ctx.startActivityForResult(data,1015);
			}
		});
		bldr.setNegativeButton(R.string.cancel, null);
		bldr.show();
	}
	public static void homePagesClicked(final Activity ctx)
	{
		Intent data = new Intent();
		data.addCategory("android.intent.category.DEFAULT");
		data.setAction("windroid.MANAGE_HOMES");
		ctx.startActivityForResult(data, 1031);
	}
	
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
				// A .cer file loads without a password. Any other file is held in
				// mSelectedCertFile until dialog 21 collects its key.
				if(path.toLowerCase().endsWith(".cer"))
				{
					CallLogger.Log("Attempting to load .cer file");
					String s1 = MyTrustManagerFactory.loadClientCert(path, null);
					if(s1 != null)
						StoopidHelpers.showMessage(act, act.getString(R.string.client_cert), s1);
				}
				else
				{
					mSelectedCertFile = path;
					// need to pop up cert key prompt so that we know 
					// the password to use
					CallLogger.Log("Need to pop up cert key prompt");
					act.showDialog(21);					
				}
				
			}
		}
		catch(Exception ex)
		{
		}
		
	}
	
	protected void chooseFolders()
	{
		showDialog(22);
	}
	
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
			// Both flags are set so the folder selection counts as a pending change. A null list
			// saves nothing but still sets them.
			this.enableSaving(true, true);
		}
		finally
		{
		}
		
	}
	protected void refreshFolders()
	{
		refreshProgress = ProgressDialog.show(this,getString(R.string.please_wait),getString(R.string.refreshing_folders_from_server_),true);
		// The Handler binds to the looper of the thread that creates it, so this method must be
		// called on the UI thread for setupFolderList to run there.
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
				// The progress dialog is dismissed and the folder list rebuilt even when the
				// refresh throws.
				try
				{
					doRefreshFolders();
				}
				catch(Exception ex)
				{
					
				}
				if(refreshProgress != null)
					refreshProgress.dismiss();
				uiThreadCallback.post(runInUIThread);
				BaseServiceProvider.cleanupDatabases();
			}
		}.start();

	}
	protected void doRefreshFolders()
	{
		// Always refreshes the account registered under this fixed name.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
		bsp.refreshInboxFolders();
		if(bsp != null)
		{
			bsp.releaseConnection();
			BaseServiceProvider.cleanupDatabases();


		}

	}
	

}
