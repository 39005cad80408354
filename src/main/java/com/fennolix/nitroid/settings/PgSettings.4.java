package com.fennolix.nitroid.settings;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.IPINPrompterBase;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileWriter;

public class PgSettings extends AppCompatActivity implements IPINPrompterBase
{
	protected AccountParameters mAccountParams;
	private boolean mbSaveSettings;

	ProgressDialog refreshProgress;
	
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
				
				UpdateCheckBoxDependentFields();
			}
		};
		((CheckBox)findViewById(R.id.chkUIDIsEmail)).setOnCheckedChangeListener(chkuidlistener);

		
		//assumes activesync will have same server address as mail server
		CompoundButton.OnCheckedChangeListener chksvrlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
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
		
		final PgSettings settings=this;
		CompoundButton.OnCheckedChangeListener chkPushlistener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				enableSaving(true, false);
				if(isChecked && !mAccountParams.ServerClass.equals("com.fennolix.threelm.ThreeLMServiceProvider")) {
					initializeActiveSync(((EditText) findViewById(R.id.txtASServerName)).getText().toString().trim(),getUIUserID(),getUIDomain(),true,true,true);
				} else {
					ActiveSyncListenerSvc.stopPush(settings);
				}
			}	
		};
		((CheckBox)findViewById(R.id.chkPush)).setOnCheckedChangeListener(chkPushlistener);
		

	}
	protected void updateGalleryExclude() {
		try {
		    File flNoMedia=new File(DBProfile.getAttachmentsPath() +"/.nomedia");
			((CheckBox)this.findViewById(R.id.chkExcludeAttachments)).setChecked(flNoMedia.exists());
		}
		catch(Exception e) {}
	}
	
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
		SecurityConfig sc=getActiveSyncInfo();
		
		//check if AS initialized
		if(sc!=null && server!=null && server.length()>0 && 
				(!sc.ServerName.equalsIgnoreCase(server)
				||!sc.UserID.equalsIgnoreCase(user)
				||!sc.Domain.equalsIgnoreCase(domain)
				||sc.ActiveSyncStatus==0
				||(bForceCheck && sc.PolicyStatus==0)))
		{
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
  		if(!LicenseHelpers.IsLite())
  		{
  			refreshProgress =ProgressDialog.show(this,getString(R.string.please_wait), getString(R.string.initializing_activesync_), true);

  			mbSaveSettings=bSaveSettingsAutomatically;
  			
  			final Handler uiThreadCallback = new Handler();
  	        final Runnable runInUIThread = new Runnable() { 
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
  	         		  discoverActiveSync();
  	         		  }
  	         		  catch(Exception e) { }
  	         		  
  	            	//Dismiss the dialog
  	         		  if( refreshProgress !=null) {
  	         			 refreshProgress.dismiss();
  	         		  }
  	            	uiThreadCallback.post(runInUIThread);
  	            	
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
		BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this,"Exchange Mail");
		if(bsp!=null) {
			
			String oldSC = mAccountParams.ServerClass;
			
			StringBuilder asVersion=new StringBuilder();
			StringBuilder sbError=new StringBuilder();
			
			bsp.setupActiveSync(asVersion,sbError);
			if (oldSC != null && (oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider25") 
					||oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider121") 
					||oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider140")
					||oldSC.equals("com.fennolix.activesync.ActiveSyncServiceProvider141"))) {
				mAccountParams.ServerClass = getASServerClass();					
			}
			
			if(oldSC==null
					|| !mAccountParams.ServerClass.equals(oldSC))
			{
				//server class changed - auto-save and back up, or let the user save
				if(mbSaveSettings)
				{
					saveData(false);
					doSettingsBackup(false,true,null);
				}
				else
				{
					enableSaving(true,false);
				}
			}
		}
    	if(bsp!=null)
    	{
    		bsp.releaseConnection();
    		BaseServiceProvider.cleanupDatabases();
    	}
  	}

  	
  	
	protected void updateActiveSyncMessage() {
		SecurityConfig sc = getActiveSyncInfo();
		boolean bEnablePush = false;

		if (sc != null && sc.ServerName != null && sc.UserID != null) {
			if (sc.ServerName.equalsIgnoreCase(((EditText) findViewById(R.id.txtASServerName)).getText().toString().trim())
					&& sc.UserID.equalsIgnoreCase(getUIUserID())
					&& sc.Domain.equalsIgnoreCase(getUIDomain())) {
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
				showASError(getString(R.string.activesync_requires_re_initialization));
			}
		}

		if (!bEnablePush) {
			((CheckBox) findViewById(R.id.chkPush)).setChecked(false);
		}
	}

	private SecurityConfig getActiveSyncInfo()
	{
		SQLiteDatabase db=BaseServiceProvider.getDatabase(this,false);
		SecurityConfig sc=null;
		String error="";
		try {
			sc=SecurityConfig.getConfig(db,"Exchange Mail");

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
				sc.DeviceID=ActiveSyncRequestBase.initDeviceID(this);
				sc.init();
				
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

	public Context getContext()
	{
		return this;
	}

}
