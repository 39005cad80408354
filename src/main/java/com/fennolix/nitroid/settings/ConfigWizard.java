/*
 * Runs a seven-page Android wizard that sets up an Exchange mail account: the user enters
 * credentials, chooses SSL, certificate and protocol options, and the wizard probes the server and
 * saves the first configuration that works. The pages are inflated once and swapped into a single
 * holder; each page change rewires the Next/Back buttons and loads that page's fields from the
 * activity's member fields. Leaving a page forward first copies its widgets back into those
 * fields. Autodiscovery (page 0) and the protocol probe (page 5) run on worker threads that write
 * shared status fields and post one Handler runnable, which shows and then clears those fields on
 * the UI thread. The last page stores sync options to the saved account, and the Back key is
 * blocked on pages 5 and 6.
 */
package com.fennolix.nitroid.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fennolix.activesync.ActiveSyncRequestBase;
import com.fennolix.activesync.ActiveSyncServiceProvider25;
import com.fennolix.contacthelpers.NDAccountManager;
import com.fennolix.daemon.ActiveSyncListenerSvc;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.HomePage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.exchange.Exchange2007SP1ServiceProvider;
import com.fennolix.exchange.e2003.Exchange2003ServiceProvider;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.DlgGetString;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.FakeX509TrustManager;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.AutoDiscoveryResult;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds all wizard state in member fields, so a page's setup method and the later network steps
 * read whatever the last validation or autodiscovery stored.
 */
public class ConfigWizard extends BaseActivity
{
	/**
	 * These values double as positions in the server-certificate spinner, which is selected with
	 * setSelection(mCertAccept), so the order of the server_certs array must match 0, 1 and 2.
	 */
	private static final int CERT_ALWAYS =1;
	private static final int CERT_AUTO = 0;
	private static final int CERT_NEVER = 2;

	/**
	 * Only these two values are ever assigned to mSSLOption, so the bit tests in doEZConfig pick
	 * exactly one of the SSL and non-SSL attempts for each protocol.
	 */
	private static final int SSL_OPT_YES =1;
	private static final int SSL_OPT_NO = 2;
	/**
	 * Filled from the launching intent in onCreate, overwritten by page validation and by a
	 * successful autodiscovery, then passed to the protocol probe on page 5.
	 */
	public String mAccessCode = null;
	public String mUserID = null;
	public String mDomain = null; 
	public String mEmailAddress = null;
	public String mServer = null;
	public String mPassword = null;
	public String mSerialNumber = null;
	/**
	 * Copied from the existing account in onStart so that the new account parameters keep the
	 * earlier installation date.
	 */
	public Date mInstallTime = null;
	public int mSSLOption = SSL_OPT_YES;
	public int mCertAccept = CERT_ALWAYS;
	/**
	 * Derived in doEZConfig from mCertAccept and, in auto mode, from a live certificate check; it
	 * is then applied to every AccountParameters the probe builds.
	 */
	public boolean mbAcceptAllCerts = false;
	/**
	 * Protocols the probe may try, in the order ActiveSync, 2007, 2003; page 3 edits them, and a
	 * successful autodiscovery leaves only ActiveSync set.
	 */
	public boolean mbActiveSync = true;
	public boolean mb2003 = true;
	public boolean mb2007 = true;
	
	/**
	 * Set by the page 5 and page 6 setup methods and cleared at the start of every page setup;
	 * onKeyDown swallows the Back key while it is true.
	 */
	private boolean mbDisableBackButton = false;
	
	@Override
	protected boolean needsPINPrompt() {
		return false;
	}
	
	@Override
	protected void doOnCreate() {
		super.doOnCreate();
		// requestWindowFeature takes effect only before the content view is set, which onCreate
		// does later with setContentViewWithCatch.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
    /**
     * Shared between the UI thread, which creates it, and the worker threads, which dismiss it
     * only through a runnable posted to the UI thread.
     */
    ProgressDialog configProgress= null;

    /**
     * Written by the worker thread during the probe and read on the UI thread to choose the page 5
     * result code and the Next button text.
     */
    public boolean mbSuccess = false;
    /**
     * Indexed by nCurrentPage; index 0 is page 0 and index 6 is the last page.
     */
    ArrayList<View> mPages = new ArrayList<View>();
    int nCurrentPage = 0;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    	StoopidHelpers.setContentViewWithCatch(this, R.layout.wiz_config_main);
    	
		Intent i = getIntent();
		if(i!=null)
		{
			mUserID = i.getStringExtra("windroid.extra.USERID");
			mDomain = getUIDomain();
			mEmailAddress = i.getStringExtra("windroid.extra.EMAIL");
			mServer = i.getStringExtra("windroid.extra.SERVER");
			mPassword = i.getStringExtra("windroid.extra.PASSWORD");
			// Any exception while reading the serial extra is ignored and mSerialNumber stays
			// null.
			try
			{
				mSerialNumber = i.getStringExtra("windroid.extra.SERIAL_NO");
			}
			catch(Exception ex)
			{
				
			}
		}
		
        // initViews must run first because setupHandlers reads mPages.size() to decide whether
        // Next is shown, and pageChanged adds mPages.get(0) to the holder.
        initViews();
        setupHandlers();

       	pageChanged();
    }
    
	/**
	 * Splits on a single backslash and returns the part after the first one; for example
	 * "CORP\jdoe" gives "jdoe" and plain "jdoe" gives "jdoe". The caller must make sure mUserID is
	 * not null.
	 */
	protected String getUIUserID() {
		
	    	 String[] strs = mUserID.split("\\\\");
    		if(strs==null || strs.length ==0)
    			return "";
    		else 
    		{
    			if(strs.length==1)
    				return strs[0];
    			else
    				return strs[1];
    		}
	}

	/**
	 * An explicit mDomain wins; otherwise the text before the first backslash in mUserID is used,
	 * so "CORP\jdoe" gives "CORP" and "jdoe" or a null user ID gives "".
	 */
	protected String getUIDomain() {
		String Domain ;
    	if(!StoopidHelpers.isNullOrEmpty(mDomain))
    	{
    		Domain = mDomain;
    	}
    	else
    	{
    		if(StoopidHelpers.isNullOrEmpty(mUserID))
    		{
    			Domain= "";
    		}
    		else
    		{
		    	 String[] strs = mUserID.split("\\\\");
	    		if(strs==null || strs.length < 2)
	    			Domain = "";
	    		else 
	    		{
	    			if(strs.length>=2)
	    				Domain = strs[0];
	    			else
	    				Domain = "";
	    		}
    		}
    	}
    	return Domain;
	}

    /**
     * Each page is inflated once and kept, so text typed into a page survives moving back and
     * forth between pages.
     */
    private void initViews()
    {
    	mPages.clear();
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p0, null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p1, null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p2, null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p3, null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p4, null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p5, null));
    	mPages.add(StoopidHelpers.inflateWithCatch(this, R.layout.wiz_config_p6, null));
    	nCurrentPage = 0;
    }
    /**
     * Applies the default navigation: Back is hidden on page 0 and Next is hidden on the last
     * page. For example, with seven pages Next shows while nCurrentPage < 6. Page-specific setup
     * runs afterwards and may override both buttons.
     */
    private void setupHandlers()
    {
       	Button btnb;
    	btnb = (Button)findViewById(R.id.btnNext);
    	Button btnbk = (Button)findViewById(R.id.btnBack);
    	
    	btnbk.setVisibility(nCurrentPage<=0?View.GONE:View.VISIBLE);
    	btnb.setVisibility(nCurrentPage<mPages.size()-1?View.VISIBLE:View.GONE);
    	
    	btnb.setText(getResources().getText(R.string.txtNext));
    	btnbk.setText(getResources().getString(R.string.txtBack));
    	
        btnb.setOnClickListener(new OnClickListener() {public void onClick(View v) {
        	nextPage();	}	});
        btnbk.setOnClickListener(new OnClickListener(){public void onClick(View v){ 
        	prevPage();}});
    }
    
    /**
     * Going back runs no validation, so edits on the page being left are not copied into the
     * member fields.
     */
    protected void prevPage()
    {
    	if(nCurrentPage>0)
    		nCurrentPage--;
    	pageChanged();
    }
    
    /**
     * Moves forward only when the current page validates; on the last page a valid press does
     * nothing.
     */
    protected void nextPage()
    {
    	View vw = mPages.get(nCurrentPage);
    	if(validateCurrentPage())
    		if(nCurrentPage<mPages.size()-1)
    		{
    			nCurrentPage++;
    			pageChanged();
    		}
    }
    protected static final int STATUS_NONE = 0;
    protected static final int STATUS_NEED_CERT_CONFIRM = 1;
    protected static final int STATUS_CERT_CONFIRMED = 2;

    /**
     * These fields are written by the worker threads and consumed by the UI runnables, which show
     * each one and then set it back to null so it is shown only once.
     */
    protected String mOutcomeMessage = null;
    protected String mWarnMessage = null;
    protected String mConfigItem = null;
    
    /**
     * Text colour for the page 5 outcome label; updateProgress sets it together with the outcome
     * text.
     */
    protected int mOutcomeColor = Color.BLACK;
    protected int mServerCertStatus = STATUS_NONE;
    int lastDLG = 0;
    
	/**
	 * Chooses the validator by the root view id of the current page; pages 4 to 6 have no
	 * validator and always pass.
	 */
	private boolean validateCurrentPage() {
		View vw = mPages.get(nCurrentPage);

		if(vw.getId() == R.id.wiz_config_page0)
			return validatePage0(vw);
		else if(vw.getId() == R.id.wiz_config_page1)
			return validatePage1(vw);
		else if(vw.getId() == R.id.wiz_config_page2)
			return validatePage2(vw);
		else if(vw.getId() == R.id.wiz_config_page3)
			return validatePage3(vw);
		
		return true;
	}
	/**
	 * Uses the activity's findViewById, which finds these fields only while this page is attached
	 * to the holder, that is, while it is the current page.
	 */
	private boolean validatePage0(View vw) {

    	EditText edt = (EditText)findViewById(R.id.txtEmailAddress);
    	mEmailAddress= edt.getText().toString().trim();

    	EditText edtPwd = (EditText)findViewById(R.id.txtPassword);
    	mPassword = edtPwd.getText().toString();
		return true;
	}
	/**
	 * mOutcomeMessage is cleared so that no leftover autodiscovery message is shown later.
	 */
	private boolean validatePage1(View vw) {

    	mOutcomeMessage = null;
    	EditText edt = (EditText)findViewById(R.id.txtUserID);
    	mUserID = edt.getText().toString().trim();

    	edt = (EditText)findViewById(R.id.txtDomain);
    	mDomain = edt.getText().toString().trim();
    	
    	edt = (EditText)findViewById(R.id.txtEmailAddress);
    	mEmailAddress= edt.getText().toString().trim();

    	edt = (EditText)findViewById(R.id.txtServer);
    	mServer = edt.getText().toString().trim();

    	EditText edtPwd = (EditText)findViewById(R.id.txtPassword);
    	mPassword = edtPwd.getText().toString();
    	
    	// Checks run in the order user ID, email, server, so only the first missing field is
    	// reported; the domain and password may be empty.
    	String errMsg = null;
    	if(mUserID.length() ==0)
    	{
    		errMsg = getResources().getString(R.string.msg_user_id_null);
    	}
    	else if(mEmailAddress.length() ==0)
    	{
    		errMsg = getResources().getString(R.string.msg_email_null);
    	}
    	else if(mServer.length() ==0)
    	{
    		errMsg = getResources().getString(R.string.msg_server_null);
    	}
    	
    	if(errMsg!=null)
    	{
    		UIHelpers.showMessage(getResources().getString(R.string.msg_error), errMsg, 
    				ConfigWizard.this);
    		return false;
    	}
    	else
    	{
    		// The keyboard is hidden only after successful validation, so it stays up while the
    		// user corrects an error.
    		UIHelpers.hideSoftKeyboard((EditText)findViewById(R.id.txtUserID), ConfigWizard.this);
    		return true;
    	}
		
	}
	private boolean validatePage2(View vw) {
		CheckBox chkSSL = (CheckBox)vw.findViewById(R.id.chkUseSSL);
		// The checkbox maps onto the two-value option: checked gives SSL_OPT_YES (1) and unchecked
		// gives SSL_OPT_NO (2).
		mSSLOption = chkSSL.isChecked()?SSL_OPT_YES:SSL_OPT_NO;

		return true;
	}
	private boolean validatePage3(View vw) {
		CheckBox chkAS = (CheckBox)vw.findViewById(R.id.chkSvrTypeAS);
		mbActiveSync = chkAS.isChecked();

		CheckBox chk2003 = (CheckBox)vw.findViewById(R.id.chkSvrType2003);
		mb2003 = chk2003.isChecked();

		CheckBox chk2007 = (CheckBox)vw.findViewById(R.id.chkSvrType2007);
		mb2007 = chk2007.isChecked();
	    
		// At least one protocol must stay selected; otherwise the probe on page 5 would try
		// nothing.
		if(!(mbActiveSync  || mb2003 ||  mb2007))
		{
    		UIHelpers.showMessage(getResources().getString(R.string.msg_error), 
    				getResources().getString(R.string.msg_need_protocol), 
    				ConfigWizard.this);
			return false;
		}
		
		return true;
	}

	public void onStart()
	{
		super.onStart();
		// Keeps the installation date of an existing account so that doEZConfig can carry it into
		// the new parameters.
		if(mAccountParams != null && mAccountParams.InstallationDate != null)
		{
			mInstallTime = mAccountParams.InstallationDate;
		}
	}

    /**
     * Swaps the current page into the holder, then runs the generic button setup and after that
     * the page-specific setup; that order lets the page override the default buttons.
     */
    private void pageChanged() {
    	LinearLayout fl = (LinearLayout)findViewById(R.id.frmWizHolder);
    	fl.removeAllViews();
    	View vw = mPages.get(nCurrentPage);
    	fl.addView(vw);
        LinearLayout.LayoutParams llay = new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

    	vw.setLayoutParams(llay);
    	setupHandlers();
    	setupHandlers(mPages.get(nCurrentPage));
		
	}

	/**
	 * The Back-key block is cleared first so that only pages 5 and 6 set it again.
	 */
	private void setupHandlers(View view) {
		mbDisableBackButton = false;
		if(view.getId() == R.id.wiz_config_page0)
			setupPage0Handlers(view);
		else if(view.getId() == R.id.wiz_config_page1)
			setupPage1Handlers(view);
		else if(view.getId() == R.id.wiz_config_page2)
			setupPage2Handlers(view);
		else if(view.getId() == R.id.wiz_config_page3)
			setupPage3Handlers(view);
		else if(view.getId() == R.id.wiz_config_page4)
			setupPage4Handlers(view);
		else if(view.getId() == R.id.wiz_config_page5)
			setupPage5Handlers(view);
		else if(view.getId() == R.id.wiz_config_page6)
			setupPage6Handlers(view);		
	}

	/**
	 * Maps view ids on page 6 to policy codes; setupPage6Handlers parses each code with
	 * Integer.parseInt and hides the view when the policy suppresses it.
	 */
	protected static Hashtable<Integer, String> mSuppressions = null;
	{
		// This instance initializer rebuilds the shared static table every time a wizard instance
		// is created.
		mSuppressions = new Hashtable<Integer,String>();
		mSuppressions.put(R.id.lbl_downloadSize, "220");
		mSuppressions.put(R.id.spn_DownloadSize, "220");
		
		mSuppressions.put(R.id.lbl_EmailHistory, "201");
		mSuppressions.put(R.id.spn_EmailHistory, "201");
		
		// calendar history
		mSuppressions.put(R.id.lbl_CalendarHistory, "246");
		mSuppressions.put(R.id.spn_CalendarHistory, "246");
		
		// Suppress contact sync option 
		mSuppressions.put(R.id.chkCopyToPhone, "212");
	}
	
	/**
	 * Page 0 reuses the navigation buttons: Next moves on to manual setup and Back starts
	 * autodiscovery, so both are made visible even though this is the first page.
	 */
	private void setupPage0Handlers(View view) {
    	Button btnb;
    	btnb = (Button)findViewById(R.id.btnNext);
    	Button btnbk = (Button)findViewById(R.id.btnBack);
    	
    	btnbk.setVisibility(View.VISIBLE);
    	btnb.setVisibility(View.VISIBLE);
    	
    	btnb.setText(getResources().getString(R.string.manual));
    	btnbk.setText(getResources().getString(R.string.automatic));
    	
        btnb.setOnClickListener(new OnClickListener() {public void onClick(View v) {
        	nextPage();	}	});
        btnbk.setOnClickListener(new OnClickListener(){public void onClick(View v){ 
        	doAutoDiscovery();}});
    	
    	// Restores values from the intent or from an earlier visit, because the same page view is
    	// shown again each time.
    	if(this.mEmailAddress!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtEmailAddress);
        	edt.setText(mEmailAddress);
    	}
    	if(this.mPassword!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtPassword);
        	edt.setText(mPassword);
    	}
    	TextView txt = (TextView)findViewById(R.id.lbl_ADResult);
    	// The autodiscovery result label stays hidden until the autodiscovery runnable fills it.
    	txt.setVisibility(View.GONE);
    	
     	CheckBox cbShow = (CheckBox)findViewById(R.id.chkShowPassword);
    	if(cbShow!=null)
    	{
    		cbShow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView,
    					boolean isChecked) {

    				EditText edt = (EditText)findViewById(R.id.txtPassword);
    				// Switches between visible and masked password input while keeping the text
    				// class.
    				edt.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ? 
    						InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
    			}
    		});
    	}

	}

	/**
	 * Reads the email and password, refuses to run unless both are present, then shows a progress
	 * dialog and runs doAutoDiscover on a new thread.
	 */
	protected void doAutoDiscovery() {

    	EditText edt = (EditText)findViewById(R.id.txtEmailAddress);
    	mEmailAddress= edt.getText().toString().trim();

    	EditText edtPwd = (EditText)findViewById(R.id.txtPassword);
    	mPassword = edtPwd.getText().toString();
		
		if(StoopidHelpers.isNullOrEmpty(mEmailAddress) || StoopidHelpers.isNullOrEmpty(mPassword))
		{
			UIHelpers.showMessage("Error", getString(R.string.you_have_to_enter_both_your_email_address_and_password_to_try_autodiscovery), ConfigWizard.this);
			return;
		}
		
        configProgress = ProgressDialog.show(this, 
				getString(R.string.please_wait), 
				getString(R.string.inspecting_server_configuration), true);

        final Handler uiThreadCallback = new Handler();
        // Runs on the UI thread after discovery to show the outcome text once and then clear it.
        final Runnable runInUIThread = new Runnable() {
                    public void run() {
            			if(mOutcomeMessage !=null)
            			{
            	            TextView tv = (TextView)findViewById(R.id.lbl_ADResult);
            	            tv.setText(mOutcomeMessage);
            	            tv.setVisibility(View.VISIBLE);
            			}
            			mOutcomeMessage = null;
                    }
          }; // end Runnable
          
    
		  Thread nw = new Thread()
		  {
			  @Override
			  public void run()
			  {
				try
				{
					// The connection timeout override is raised only while discovery runs; the
					// finally block resets it to 0 and cleans up the databases even when discovery
					// throws.
					ConnectionUtils.mOverrideTimeout = 60000;
					doAutoDiscover(mEmailAddress, mPassword, configProgress, uiThreadCallback, runInUIThread);
				}
				catch(Exception ex)
				{
					
				}
				finally
				{
					ConnectionUtils.mOverrideTimeout = 0;
					BaseServiceProvider.cleanupDatabases();
				}
	            // The progress dialog is dismissed through the UI handler because the dialog must
	            // not be touched from this worker thread.
	            uiThreadCallback.post(new Runnable() {public void run() {
	            if(configProgress!=null)
	            {
	            	configProgress.dismiss();
	            	configProgress = null;
	            }}});
			  }
		  };
		  nw.start();
	}


	/**
	 * Runs on a worker thread: it tries each candidate autodiscovery URL in order and, on the
	 * first success, follows redirects and copies the discovered user, domain, server and SSL
	 * setting into the wizard fields. Push is stopped first.
	 */
	protected void doAutoDiscover(String email, String password, ProgressDialog configProgress2, final Handler uiThreadCallback, final Runnable runInUIThread) {
		mbSuccess = false;
    	ActiveSyncListenerSvc.stopPush(this);

		ArrayList<String> serverNames = generateAutoDiscoveryServers(email);
		// An email without a usable domain gives no candidates; the method then returns without
		// posting the runnable, so no outcome message is shown.
		if(serverNames==null || serverNames.size() ==0)
			return;	
		
		boolean bSuccess = false;
		String resultString = "";
		for(int i=0; i<serverNames.size(); i++)
		{
			boolean bMobileSyncCheck = true;
			// Each candidate is tried first with the mobile sync check and, if that reply is a
			// failure, once more without it; a null reply skips the retry.
			AutoDiscoveryResult adr = BaseServiceProvider.getAutoDiscoveryResult(serverNames.get(i), email, password, bMobileSyncCheck);
			
			if(adr!=null && !adr.bSuccess)
			{
				bMobileSyncCheck = false;
				adr = BaseServiceProvider.getAutoDiscoveryResult(serverNames.get(i), email, password, bMobileSyncCheck);
			}
			
			if(adr!=null && adr.bSuccess)
			{
				CallLogger.Log("Autodiscovery result OK:");
				int itries = 0;
				
				String server = serverNames.get(i);
				// Follows an email redirect, a URL redirect or both, asking again with the same
				// bMobileSyncCheck; itries counts up from 0, so at most ten redirects are followed
				// before the loop stops.
				while(adr!=null && (adr.mRedirectAddress!=null || adr.mRedirectUrl!=null))
				{
					if(itries++ >= 10)
						break;
					
					CallLogger.Log("Redirecting Autodiscovery:");
					if(adr.mRedirectAddress!=null )
					{
						email = adr.mRedirectAddress;
						CallLogger.Log("Redirecting Email:"+email);
					}
					if(adr.mRedirectUrl!=null)
					{
						if(!adr.mRedirectUrl.trim().toLowerCase().startsWith("https://"))
						{
							CallLogger.Log("Breaking autodiscover, redirect is not to a secure address");
							adr = null;
							break;
						}
						server = adr.mRedirectUrl;
						CallLogger.Log("Redirecting server:"+server);
					}
					adr = BaseServiceProvider.getAutoDiscoveryResult(server, email, password, bMobileSyncCheck);
				}
				
				// adr may still hold a redirect when the ten-redirect limit is hit; it is used as
				// long as bSuccess is true.
				if(adr!=null && adr.bSuccess)
				{
					CallLogger.Log("AutoDiscover Success:");
					
					// Without a returned login name, the possibly redirected email address becomes
					// the user ID.
					if(adr.mLoginName !=null)
			    	{
			    		mUserID = adr.mLoginName;
			    	}
			    	else
			    	{
			    		mUserID = email;
			    	}
			    	if(adr.mDomainName !=null)
			    	{
			    		mDomain = adr.mDomainName;
			    	}
			    	if(adr.mServerName != null)
			    	{
			    		mServer = adr.mServerName;
			    	}
			    	mSSLOption = adr.bUsesSSL?SSL_OPT_YES:SSL_OPT_NO;
			    	

					CallLogger.Log("UserID:"+mUserID);
					CallLogger.Log("Domain :"+mDomain);
					CallLogger.Log("Server:"+mServer);
					CallLogger.Log("SSL:"+mSSLOption);

					mOutcomeMessage = MainApp.Instance.getString(R.string.autodiscovery_succeeded_please_click_the_next_button_to_review_the_discovered_settings_on_each_page_and_complete_the_configuration_);
					mbActiveSync = true;
					// Discovery finds only ActiveSync settings, so the Exchange 2003 and 2007
					// probes are switched off for page 5.
					mb2003 = mb2007 = false;
					bSuccess = true;
					break;
				}
				else if(adr!=null)
				{
					resultString = adr.mResult;
				}
				// Once a candidate has answered successfully, no other candidate is tried, even if
				// its redirects failed.
				break;
			}
			else if(adr!=null && !adr.bSuccess && !StoopidHelpers.isNullOrEmpty(adr.mResult))
			{
				resultString = adr.mResult;
			}
		}
		
		if(!bSuccess)
		{
			// Shown whenever no candidate led to a full success, whatever the reason.
			mOutcomeMessage = MainApp.Instance.getString(R.string.autodiscovery_may_not_be_supported_for_your_server_please_click_the_next_button_to_perform_your_configuration_manually_);
			if(!StoopidHelpers.isNullOrEmpty(resultString))
			{
				CallLogger.Log("Autodiscovery failed :"+resultString);
			}
		}
		uiThreadCallback.post(runInUIThread);
	}
	
	
	private ArrayList<String> generateAutoDiscoveryServers(String email) {
		ArrayList<String> srv = new ArrayList<String>();
		int ndx = email.indexOf('@');
		// No '@', or an '@' as the last character, gives an empty list.
		if(ndx==-1 || ndx == (email.length()-1))
			return srv;
		else
		{
			String suffix = email.substring(ndx+1);
			
			// look for the first of the last 2 dots
			int ndxdot = email.lastIndexOf(".");
			// Both dots must come after the '@' before the shorter two-label domain is added.
			if(ndxdot > ndx)
			{
				int ndxdot2 = email.lastIndexOf(".",ndxdot-1);
				
				if(ndxdot2 >ndx)
				{
					String suff2 = email.substring(ndxdot2+1);
					if(!StoopidHelpers.isNullOrEmpty(suff2))
						srv.add("https://autodiscover." +suff2 + "/autodiscover/autodiscover.xml");
				}
			}
			srv.add("https://autodiscover." +suffix + "/autodiscover/autodiscover.xml");
			srv.add("https://mail." +suffix + "/autodiscover/autodiscover.xml");
			srv.add("https://" +suffix + "/autodiscover/autodiscover.xml");
		}
		return srv;
	}

	/**
	 * Fills the fields from the member fields, showing the user ID and domain split apart by
	 * getUIUserID and getUIDomain.
	 */
	private void setupPage1Handlers(View view) {
    	if(this.mUserID!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtUserID);
        	edt.setText(getUIUserID());
    	}
    	if(this.mDomain!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtDomain);
        	edt.setText(getUIDomain());
    	}
    	if(this.mEmailAddress!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtEmailAddress);
        	edt.setText(mEmailAddress);
    	}
    	if(this.mServer!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtServer);
        	edt.setText(mServer);
    	}

    	if(this.mPassword!=null)
    	{
        	EditText edt = (EditText)findViewById(R.id.txtPassword);
        	edt.setText(mPassword);
    	}

		TextWatcher uidwatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable txt) {
            	if(txt.toString().contains("@"))
            	{
            		EditText edt = (EditText)findViewById(R.id.txtEmailAddress);
            		edt.setText(txt.toString());
            	}
				
			}
		};
		
		((EditText)findViewById(R.id.txtUserID)).addTextChangedListener(uidwatcher);
		((EditText)findViewById(R.id.txtUserID)).requestFocus();
		
	}

	/**
	 * Sets up the SSL page: fills the certificate spinner, restores the SSL checkbox, and wires
	 * the client certificate button to PgSettings.
	 */
	private void setupPage2Handlers(View view) {
		UIHelpers.hideSoftKeyboard(view, ConfigWizard.this);
		handleServerCertSpinner();
		CheckBox chk = (CheckBox)view.findViewById(R.id.chkUseSSL);
		chk.setChecked(mSSLOption==SSL_OPT_YES);
		
		Button cert = (Button)findViewById(R.id.btnClientCerts);
		final Activity wizard = this;
		cert.setOnClickListener(new OnClickListener(){public void onClick(View v){ 
			PgSettings.clientCertClicked(wizard);
		}});
		// The certificate spinner and the client certificate button are enabled only while SSL is
		// checked, both here and in the listener below.
		boolean bSSL = ((CheckBox)view.findViewById(R.id.chkUseSSL)).isChecked();
		view.findViewById(R.id.spn_ServerCert).setEnabled(bSSL);
		cert.setEnabled(bSSL);
		
		((CheckBox)view.findViewById(R.id.chkUseSSL)).setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				view.findViewById(R.id.spn_ServerCert).setEnabled(isChecked);
				Button cert = (Button)findViewById(R.id.btnClientCerts);
				cert.setEnabled(isChecked);
			}
		});
	}

	/**
	 * Restores the protocol checkboxes; accounts that LicenseHelpers.isSecureAccount reports are
	 * forced to ActiveSync only and the other two choices are hidden.
	 */
	private void setupPage3Handlers(View view) {
		UIHelpers.hideSoftKeyboard(view, ConfigWizard.this);
		CheckBox chkAS = (CheckBox)view.findViewById(R.id.chkSvrTypeAS);
		chkAS.setChecked(mbActiveSync);
		
		if(LicenseHelpers.isSecureAccount(mEmailAddress, mServer))
		{
			// Clearing the fields as well as the boxes keeps validatePage3, which reads the hidden
			// boxes, from re-enabling these protocols.
			this.mb2003 = false;
			this.mb2007 = false;
			((CheckBox)view.findViewById(R.id.chkSvrTypeAS)).setChecked(true);
			((CheckBox)view.findViewById(R.id.chkSvrType2003)).setChecked(false);
			((CheckBox)view.findViewById(R.id.chkSvrType2007)).setChecked(false);
			((CheckBox)view.findViewById(R.id.chkSvrType2003)).setVisibility(View.GONE);
			((CheckBox)view.findViewById(R.id.chkSvrType2007)).setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.txtEASPreferred)).setText(R.string.your_server_allows_only_connections_using_activesync_protocol);
		}
		else
		{
			((CheckBox)view.findViewById(R.id.chkSvrType2003)).setVisibility(View.VISIBLE);
			((CheckBox)view.findViewById(R.id.chkSvrType2007)).setVisibility(View.VISIBLE);
			((CheckBox)view.findViewById(R.id.chkSvrType2003)).setChecked(mb2003);
			((CheckBox)view.findViewById(R.id.chkSvrType2007)).setChecked(mb2007);
			((TextView)view.findViewById(R.id.txtEASPreferred)).setText(getString(R.string.activesync_mode_if_available_is_always_better_than_the_other_two_modes_if_you_are_not_sure_select_all_));
		}
	
	}

	/**
	 * Page 4 needs no input, so only the keyboard is hidden.
	 */
	private void setupPage4Handlers(View view) {
		UIHelpers.hideSoftKeyboard(view, ConfigWizard.this);
	}

	/**
	 * Sets up the final options page: Back is hidden and blocked, Next becomes Close, and the
	 * spinners are filled from the account that the probe just saved.
	 */
	private void setupPage6Handlers(View view) {
		mbDisableBackButton = true;
        Button btnb;
    	btnb = (Button)findViewById(R.id.btnNext);
    	Button btnbk = (Button)findViewById(R.id.btnBack);
    	
    	btnbk.setVisibility(View.GONE);
    	btnb.setVisibility(View.VISIBLE);
    	
    	btnb.setText(getResources().getString(R.string.close));
    	
        // The result code is set before the options are saved and the activity finishes.
        btnb.setOnClickListener(new OnClickListener() {public void onClick(View v) {
        	ConfigWizard.this.setResult(101);   
        	saveUserOptions();
        	finish();}	});

        // Reloads the account from storage because the probe replaced it; the spinners and
        // saveUserOptions all work on this object.
        mAccountParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
        
    	historySpinnerUpdate();

    	handleDownloadSizeSpinner();
    	historyCalendarSpinnerUpdate();
    	
    	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this,  "Exchange Mail");
    	// Providers without notes support get the notes folder unchecked and hidden, so
    	// saveUserOptions deselects notes for them.
    	if(bsp!=null && !bsp.supportsNotes())
    	{
        	CheckBox cbnotes = (CheckBox)findViewById(R.id.chkDefaultNotes);
        	cbnotes.setChecked(false);
        	cbnotes.setVisibility(View.GONE);
    	}
    	
    	// hide components if need be
    	String suppressions = PolicyManager.getEffectiveSuppressions(mAccountParams);
    	// Views are hidden only when the account has effective suppressions; each table value is
    	// parsed as an int and checked against the account.
    	if(!StoopidHelpers.isNullOrEmpty(suppressions))
    	{
    		Enumeration<Integer> keys = mSuppressions.keys();
    		while(keys.hasMoreElements())
    		{
    			Integer ikey = keys.nextElement();
    			View vw = findViewById(ikey);
    			String ssuppress = mSuppressions.get(ikey);
    			if(PolicyManager.isSuppressed(mAccountParams, Integer.parseInt(ssuppress)))
    				vw.setVisibility(View.GONE);
    		}
    	}
    	
	}

	/**
	 * Page 5 starts the protocol probe as soon as it is shown; Back is blocked and Next is
	 * repurposed to continue or close depending on the outcome.
	 */
	private void setupPage5Handlers(View view) {
		mbDisableBackButton = true;
        Button btnb;
    	btnb = (Button)findViewById(R.id.btnNext);
    	
    	btnb.setVisibility(View.VISIBLE);
    	
        // On success the wizard returns 101 and moves to page 6; otherwise it returns 102 and
        // finishes.
        btnb.setOnClickListener(new OnClickListener() {public void onClick(View v) {
        	ConfigWizard.this.setResult(mbSuccess? 101:102);   
        	if(mbSuccess)
        		nextPage();
        	else
        		finish();
    	}});
        
        EditText edt = (EditText)findViewById(R.id.edt_wiz_config_log);
        edt.setText("");
        
        // The log area starts hidden, and the show button toggles both its visibility and its own
        // label.
        findViewById(R.id.llayButtons).setVisibility(View.VISIBLE);
        Button btnShow = (Button)findViewById(R.id.btnShowLog);
        btnShow.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	Button btn = (Button)findViewById(R.id.btnShowLog);
            	
            	if(findViewById(R.id.llayLog).getVisibility() == View.GONE)
            	{
            		btn.setText(R.string.hide_results);
            		findViewById(R.id.llayLog).setVisibility(View.VISIBLE);
            	}
            	else
            	{
                	btn.setText(R.string.show_results);
            		findViewById(R.id.llayLog).setVisibility(View.GONE);
            	}
            }
        });
        
        
        Button btnCopy = (Button)findViewById(R.id.btnCopyLog);
        btnCopy.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	try
            	{
            		EditText txtLog = (EditText)findViewById(R.id.edt_wiz_config_log);
 
            		// Copies the whole log text to the clipboard; any exception here is ignored.
            		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            		clipboard.setText(txtLog.getText().toString());
            	}
            	catch(Exception e)
            	{
            		
            	}
          }
        });
        
        
        
        findViewById(R.id.llayLog).setVisibility(View.GONE);
        // Passes the user ID and domain split apart from mUserID and mDomain, so "CORP\jdoe" is
        // sent as user "jdoe" with domain "CORP".
        doEZConfigBG( getUIUserID(), getUIDomain(), mEmailAddress, mPassword, mServer);
	}

	/**
	 * Written by updateProgress on the worker thread; a null title makes the UI runnable leave the
	 * progress dialog text as it is.
	 */
	protected String ProgressTitle = "";
	protected String ProgressMessage = "";
	
	/**
	 * Shows a progress dialog and runs the protocol probe on a new thread, passing a runnable that
	 * the probe posts whenever a status field changes.
	 */
	protected void doEZConfigBG(String userID, String domain, String email, String pwd, String _srvr)
	{
		final String uid,Domain, Email, Pwd, Srvr;
        configProgress = ProgressDialog.show(this, 
				getString(R.string.please_wait), 
				getString(R.string.inspecting_server_configuration), true);

        final Handler uiThreadCallback = new Handler();
        // Each run shows whatever status fields the worker has set since the last run: dialog
        // title and message, outcome label, current item and log lines. Outcome, item and warning
        // are cleared after they are shown.
        final Runnable runInUIThread = new Runnable() {
                    public void run() {
            			// A null title stands for "keep the current dialog text", which success
            			// and failure updates rely on.
            			if(configProgress!=null && ProgressTitle !=null )
            			{
            				configProgress.setTitle(ProgressTitle);
            				configProgress.setMessage(ProgressMessage);
            			}
            			if(mOutcomeMessage !=null)
            			{
            	            TextView tv = (TextView)findViewById(R.id.lbl_config_result);
            	            tv.setText(mOutcomeMessage);
            	            tv.setTextColor(mOutcomeColor);
            	            mOutcomeMessage = null;
            			}
            			if(mConfigItem !=null)
            			{
            	            TextView tv = (TextView)findViewById(R.id.lbl_config_item);
            	            tv.setText(mConfigItem);
            	            mConfigItem = null;
            			}
            			
            			if(mWarnMessage!=null)
            			{
		            		EditText txtLog = (EditText)findViewById(R.id.edt_wiz_config_log);
			            	String str = txtLog.getText().toString();
			            	// Warnings are appended to the log, one per line, so the log grows
			            	// over the whole probe.
			            	str += "\n"+mWarnMessage;
			            	txtLog.setText(str);
			            	
			            	mWarnMessage = null;
            			}
            			
            			// Once the probe succeeds, the Next button is labelled for moving on to
            			// page 6.
            			if(mbSuccess)
                        {
           	   				Button btnb;
                        	btnb = (Button)findViewById(R.id.btnNext);
                        	
                        	if(mbSuccess)
                        		btnb.setText(getResources().getText(R.string.txtNext));
                        	else
                        		btnb.setText(getResources().getText(R.string.txtClose));
                        	
                        }
                    }
          }; // end Runnable
          
          uid = userID;
          Domain = domain;
          Email = email;
          Pwd = pwd;
          // Spaces are removed from the server name, so "mail. example.com" becomes
          // "mail.example.com"; a null server stays null.
          Srvr = _srvr!=null?_srvr.replace(" ", ""):null;
          
		  Thread nw = new Thread()
		  {
			  @Override
			  public void run()
			  {
				try
				{
					// The timeout override applies only while the probe runs and is reset in
					// finally, together with database cleanup, even if the probe throws.
					ConnectionUtils.mOverrideTimeout = 40000;
					doEZConfig(uid, Domain, Email, Pwd, Srvr,  configProgress, uiThreadCallback, runInUIThread);
				}
				catch(Exception ex)
				{
					CallLogger.Log("Exception performing configuration", ex);
				}
				finally
				{
					ConnectionUtils.mOverrideTimeout = 0;
					BaseServiceProvider.cleanupDatabases();
				}
	            uiThreadCallback.post(new Runnable() {public void run() {
	            if(configProgress!=null)
	            {
	            	configProgress.dismiss();
	            	configProgress = null;
	            }}});
			  }
		  };
		  nw.start();
	}

	
	/**
	 * Runs on the worker thread and tries protocols in the order ActiveSync, Exchange 2007,
	 * Exchange 2003, each with SSL or without it as chosen on page 2, and stops at the first one
	 * that configures. When none works, the account and security settings saved before the probe
	 * are written back.
	 */
	protected void doEZConfig(String uid, String Domain, String email,
			String Pwd, String srvr,  ProgressDialog prog, Handler uicallback, Runnable runInUIThread) {
		
		// Disable push while discovery is
		// going on
		mbSuccess = false;
    	ActiveSyncListenerSvc.stopPush(this);

    	// The current account and security config are captured first so they can be restored if
    	// every attempt fails.
    	AccountParameters originalAP = BaseServiceProvider.getAccountInfo(this,  "Exchange Mail");
    	SQLiteDatabase db = BaseServiceProvider.getDatabase(this,  true);
    	SecurityConfig originalsc = SecurityConfig.getConfig(db, "Exchange Mail");

    	// CERT_ALWAYS (1) gives false and CERT_NEVER (2) gives true; CERT_AUTO (0) starts as true
    	// and is overwritten by the check below only when SSL is chosen.
    	mbAcceptAllCerts = mCertAccept != CERT_ALWAYS;

    	updateError(this.getString(R.string.checking_certificate_), uicallback, runInUIThread);
    	// The live certificate check runs only for SSL in auto mode; it probes the host part of
    	// the server over https.
    	if(mSSLOption != SSL_OPT_NO && mCertAccept==CERT_AUTO)
    	{
    		String svrPath = "https://"+StoopidHelpers.getHostNameOnly(srvr);		                			
    			
		   	String serr = "Checking to see if server is self-signed :"+svrPath;
		   	CallLogger.Log(serr);
		   	updateError(serr, uicallback, runInUIThread);
			try
			{
				updateConfigItem(getString(R.string.ssl_certificate), uicallback, runInUIThread);
				updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_server_certificate), null, uicallback, runInUIThread);
				// An untrusted result turns on accept-all for the attempts that follow; an
				// exception leaves the value set above and only logs the message.
				if(FakeX509TrustManager.certIsUntrusted(uid, Pwd, "TouchDown",  Domain, svrPath))
				{
					serr ="Server cert not trusted, setting accept all certs";
				   	CallLogger.Log(serr);
				   	updateError(serr, uicallback, runInUIThread);
				   	mbAcceptAllCerts=true;
				}
				else
				{
					serr ="Server cert IS trusted, disabling accept all certs";
				   	CallLogger.Log(serr);
				   	updateError(serr, uicallback, runInUIThread);
				   	mbAcceptAllCerts=false;
				}
			}
			catch(Exception e)
			{
				updateError(getString(R.string.exception_fetching_certificate_)+e.getMessage(), uicallback, runInUIThread);
			}
    	}
    	
    	if(mbActiveSync)
    	{
	    	// mSSLOption is 1 or 2, so with 1 only this SSL branch runs (1 & 1 = 1, 1 & 2 = 0),
	    	// and with 2 only the non-SSL branch below runs.
	    	if((mSSLOption & SSL_OPT_YES)==SSL_OPT_YES)
	    	{
				updateConfigItem(getString(R.string.activesync_with_ssl), uicallback, runInUIThread);
	    		updateError(getString(R.string.checking_activesync_with_ssl_), uicallback, runInUIThread);
    			updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_for_activesync_support_with_ssl), null, uicallback, runInUIThread);

	    		BaseServiceProvider bsp = new ActiveSyncServiceProvider25();
	    		bsp.setContext(this);
		    	if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread))
		    	{
	    			updateProgress(SUCCESS_COLOR,null, null, getString(R.string.success_configured_in_activesync_mode), uicallback, runInUIThread);
		    		mbSuccess = true;
		    		
		    		final StringBuilder sbWarn = new StringBuilder();
		    		// This method runs on the worker thread, so the policy warning dialog is shown
		    		// through runOnUiThread.
		    		if(SecurityConfig.mLastGood!=null && SecurityConfig.mLastGood.getWarning(sbWarn))
		    		{
		    			runOnUiThread(new Runnable() {public void run() {
		    				UIHelpers.showMessage("Warning", sbWarn.toString(), ConfigWizard.this);}});
		    		}
		    		
		    		return; // success
		    	}
	    	}
	    	if((mSSLOption & SSL_OPT_NO)==SSL_OPT_NO)
	    	{
				updateConfigItem(getString(R.string.activesync_without_ssl), uicallback, runInUIThread);
	    		updateError(getString(R.string.checking_activesync_without_ssl_), uicallback, runInUIThread);
    			updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_for_activesync_support_without_ssl), null,uicallback, runInUIThread);
	    		BaseServiceProvider bsp = new ActiveSyncServiceProvider25();
	    		bsp.setContext(this);
		    	if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread))
		    	{
	    			updateProgress(SUCCESS_COLOR, null,null, getString(R.string.success_configured_in_activesync_mode), uicallback, runInUIThread);
		    		mbSuccess = true;
		    		
		    		final StringBuilder sbWarn = new StringBuilder();
		    		if(SecurityConfig.mLastGood!=null && SecurityConfig.mLastGood.getWarning(sbWarn))
		    		{
		    			runOnUiThread(new Runnable() {public void run() {
		    				UIHelpers.showMessage("Warning", sbWarn.toString(), ConfigWizard.this);}});
		    		}
		    		
		    		return; // success
		    	}
	    		
	    	}
    	}
    	
    	if(mb2007)
    	{
    		// One provider instance is shared by the SSL and non-SSL 2007 attempts, unlike
    		// ActiveSync, where each attempt gets a new instance.
    		BaseServiceProvider bsp = new Exchange2007SP1ServiceProvider();
    		bsp.setContext(this);
    		
	    	if((mSSLOption & SSL_OPT_YES)==SSL_OPT_YES)
	    	{
				updateConfigItem(getString(R.string.exchange_2007_with_ssl), uicallback, runInUIThread);
		    	updateError(getString(R.string.checking_2007_with_ssl_), uicallback, runInUIThread);
    			updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_for_microsoft_exchange_server_2007_support_with_ssl), null, uicallback, runInUIThread);
		    	if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread))
		    	{
	    			updateProgress(SUCCESS_COLOR,null, null, getString(R.string.success_configured_in_microsoft_exchange_server_2007_mode), uicallback, runInUIThread);
		    		mbSuccess = true;
		    		return; // success
		    	}
	    	}
	    	if((mSSLOption & SSL_OPT_NO)==SSL_OPT_NO)
	    	{
				updateConfigItem(getString(R.string.exchange_2007_without_ssl), uicallback, runInUIThread);
		    	updateError(getString(R.string.checking_2007_without_ssl_), uicallback, runInUIThread);
    			updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_for_microsoft_exchange_server_2007_support_without_ssl), null, uicallback, runInUIThread);
		    	if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread))
		    	{
	    			updateProgress(SUCCESS_COLOR, null,null, getString(R.string.success_configured_in_microsoft_exchange_server_2007_mode), uicallback, runInUIThread);
		    		mbSuccess = true;
		    		return; // success
		    	}
	    	}
    	}

    	if(mb2003)
    	{
    		BaseServiceProvider bsp = new Exchange2003ServiceProvider();
    		bsp.setContext(this);

    		
	    	if((mSSLOption & SSL_OPT_YES)==SSL_OPT_YES)
	    	{
				updateConfigItem(getString(R.string.exchange_2003_with_ssl), uicallback, runInUIThread);
		    	updateError(getString(R.string.checking_2003_with_ssl_), uicallback, runInUIThread);
    			updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_for_microsoft_exchange_server_2003_support_with_ssl), null, uicallback, runInUIThread);
		    	if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, true, prog, uicallback, runInUIThread))
		    	{
	    			updateProgress(SUCCESS_COLOR, null, null, getString(R.string.success_configured_in_microsoft_exchange_server_2003_mode), uicallback, runInUIThread);
		    		mbSuccess = true;
		    		return; // success
		    	}
	    	}
	    	if((mSSLOption & SSL_OPT_NO)==SSL_OPT_NO)
	    	{
				updateConfigItem(getString(R.string.exchange_2003_without_ssl), uicallback, runInUIThread);
		    	updateError(getString(R.string.checking_2003_without_ssl_), uicallback, runInUIThread);
    			updateProgress(Color.BLUE,getString(R.string.inspecting_configuration), getString(R.string.checking_for_microsoft_exchange_server_2003_support_without_ssl), null, uicallback, runInUIThread);
		    	if(doEZConfig(uid, Domain, email, Pwd, srvr, bsp, false, prog, uicallback, runInUIThread))
		    	{
	    			updateProgress(SUCCESS_COLOR,null, null, getString(R.string.success_configured_in_microsoft_exchange_server_2003_mode), uicallback, runInUIThread);
		    		mbSuccess = true;
		    		return; // success
		    	}
	    	}
    	}
		// Reached only when every selected attempt failed; the outcome is shown in red.
		updateConfigItem(getString(R.string.completed), uicallback, runInUIThread);
    	updateProgress(Color.RED, null, null, 
    			getString(R.string.unable_to_perform_auto_configuration_none_of_the_protocols_could_be_found_), 
    			uicallback, runInUIThread);
    	
    	// Put back original values
    	db = BaseServiceProvider.getDatabase(this,  true);

    	// Reopens the database and saves the captured config and account, replacing whatever the
    	// failed attempts wrote.
    	String error = "";
    	originalsc.save(db, error);
    	originalAP.save(db, error);

	}

	/**
	 * Appends the builder's text to the pending warning, then empties the builder so the same text
	 * is not appended again by a later call with it; an empty builder posts nothing.
	 */
	private void updateError(StringBuilder sb, Handler uicallback, Runnable runInUIThread) {
		if(sb==null || sb.length() == 0)
			return;
		
		if(mWarnMessage ==null)
			mWarnMessage = sb.toString();
		else
			mWarnMessage += sb.toString();
		
		try
		{
			sb.delete(0, sb.length());
		}
		catch(Exception ex)
		{

		}
		uicallback.post(runInUIThread);
	}

	/**
	 * Appends the text to any warning not yet shown, so several messages written before the UI
	 * runnable runs all reach the log.
	 */
	private void updateError(String err, Handler uicallback, Runnable runInUIThread) {
		if(err==null || err.length() == 0)
			return;
		
		if(mWarnMessage ==null)
			mWarnMessage = err.toString();
		else
			mWarnMessage += err.toString();		
		uicallback.post(runInUIThread);
	}
	
	/**
	 * Replaces any item not yet shown; only the latest item set before the runnable runs is
	 * displayed.
	 */
	private void updateConfigItem(final String itm, Handler uicallback, Runnable runInUIThread) {
		if(itm==null || itm.length() == 0)
			return;
		
		mConfigItem = itm;
		uicallback.post(runInUIThread);
	}
	
	private static final int SUCCESS_COLOR=Color.argb(255, 102,153,0);
	
	/**
	 * Null title and message keep the dialog text, and a null outcome leaves the outcome label
	 * alone, because the runnable skips null fields.
	 */
	private void updateProgress(int col,String Title,  String Message, String Outcome, Handler uicallback, Runnable runInUIThread) {
		
		ProgressTitle = Title;
		ProgressMessage = Message;
		mOutcomeMessage = Outcome;
		mOutcomeColor = col;
		uicallback.post(runInUIThread);
	}

	
	/**
	 * Tries one provider in one SSL mode. The new account is saved, then checkProtocol tests it;
	 * on success the stored data is wiped and the account and security config are saved again, and
	 * the provider is initialized and default folders are set. Status broadcasts report 1 at the
	 * start, 2 on success and 3 on failure.
	 */
	private boolean doEZConfig(String uid, String domain, String email, String pwd, String srvr,BaseServiceProvider bsp, boolean bSSL, ProgressDialog prog, Handler uicallback, Runnable runInUIThread) {
		
		sendQuickConfigStatus(1);
		// Clears any redirect kept from an earlier attempt before this attempt connects.
		ActiveSyncRequestBase.setRedirectLocation451(null);

		AccountParameters newParams = new AccountParameters();
		newParams.init();
		newParams.Domain = domain;
		newParams.UserID = uid;
		newParams.ServerName =srvr;
		newParams.ASServerName = srvr;
		newParams.EmailAddress = email;
		newParams.StrPassword = pwd;
		newParams.IsSSL = bSSL;
		CallLogger.Log("Accept Any server cert :"+this.mbAcceptAllCerts);
		newParams.setTrustAnyCert(mbAcceptAllCerts);
		
		// The new account carries the serial number from the intent and the installation date kept
		// in onStart.
		newParams.LicenseKey = mSerialNumber;
		if(mInstallTime !=null)
			newParams.InstallationDate = mInstallTime;
		
		bsp.mAccountParams = newParams;

		StringBuilder sb = new StringBuilder();

		String error = "";
		
    	SecurityConfig newsc = new SecurityConfig();
    	newsc.init();
		newsc._id = 0;
		newsc.Domain = domain;
		newsc.UserID = uid;
		newsc.ServerName =srvr;
		// Without a device ID the attempt fails before anything is saved.
		try
		{
			newsc.DeviceID = ActiveSyncRequestBase.initDeviceID(this);
		}
		catch(Exception ex)
		{
			updateProgress(Color.RED,null, null, getString(R.string.error_exception_getting_device_id_)+ex.getMessage(), uicallback, runInUIThread);

			sendQuickConfigStatus(3);
			return false;
		}	
		
		SQLiteDatabase sdb = BaseServiceProvider.getDatabase(this,  false);
		// The new parameters are saved and published as the last saved account before
		// checkProtocol runs.
		newParams.save(sdb, error);

		BaseServiceProvider.mLastSavedAccountInfo = newParams;
		
		if(bsp.checkProtocol(newParams, newsc, true, sb))
		{
			updateError(sb, uicallback, runInUIThread);
		
			// Wiping data, clearing policies and clearing the database come before the saves
			// below; saving first would lose the new account and security config.
			sdb = BaseServiceProvider.getDatabase(this,  false);
			DBHelpers.wipeData(sdb);
			bsp.clearSystemPolicies();
			DBHelpers.clearDatabase(this);
			sdb = BaseServiceProvider.getDatabase(this,  false);
			newParams.save(sdb, error);
			newsc.save(sdb, error);

			SecurityConfig.getConfig(sdb,"Exchange Mail");


			// The provider is looked up again after the saves so that it is built from the newly
			// stored account.
			BaseServiceProvider serviceProviderForAccount = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			if(serviceProviderForAccount.initForProtocol(newParams, newsc,sb))
			{
				// A database path under the SD-card prefix fails the attempt when the new policy
				// disallows storage cards or requires their encryption.
				if(sdb.getPath().startsWith("/sdcard/fennolix") &&
						(!newsc.AllowStorageCard || newsc.RequireStorageCardEncryption))
				{
					sb.append(getString(R.string._cannot_provision_policies_prohibit_usage_of_sd_card_but_your_database_is_currently_on_sd_card_please_move_the_database_to_the_device_and_retry));
					updateError(sb, uicallback, runInUIThread);
					sendQuickConfigStatus(3);
					return false;
				}
				
				serviceProviderForAccount.discoverLanguage(newParams);
				
				sdb = BaseServiceProvider.getDatabase(this,  false);
				// The inbox becomes the open folder when it is found; otherwise CurrentOpenFolder
				// keeps its previous value.
				Folder fldinbox = Folder.getInboxFolder(sdb);
				
				if(fldinbox!=null)
				{
					newParams.CurrentOpenFolder = fldinbox.FolderID;
				}
				newParams.save(sdb, error);
				
				HomePage.resetPages();
				
				// Make sure full MIME is downloaded for signed only by default
				RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
				// New accounts fetch full MIME for signed messages by default.
				rts.setFetchFullMIMEForSigned(true);
				RuntimeSettings.saveSettings(sdb, rts);

				NDAccountManager.getOrCreateAccount(this, NDAccountManager.getAccountName());
            	
				serviceProviderForAccount.selectDefaultFolders(newParams);
				
				mbSuccess = true;
				updateError(sb, uicallback, runInUIThread);
				
				StringBuilder sbError = new StringBuilder();
    			// A settings backup is written after a successful setup; its error text is not
    			// checked.
    			AccountParameters.backupSettings(true,false, this, sbError, newParams, null);
				
				sendQuickConfigStatus(2);
				return true;
			}
			else
			{
				updateError(sb, uicallback, runInUIThread);
			}
		}
		// Both failure paths end here; a builder already emptied by the call above makes this call
		// do nothing.
		updateError(sb, uicallback, runInUIThread);
		sendQuickConfigStatus(3);
		return false;
		
	}
	
    /**
     * Broadcasts the status code under "MGMT_COMMAND" with no receiver permission; a failure to
     * send is only logged.
     */
    private void sendQuickConfigStatus(int res) {
    	try
    	{
        	CallLogger.Log("Sending broadcast :"+"MGMT_COMMAND"+"->"+res);

    		Intent resp = new Intent("MGMT_COMMAND");
    		resp.putExtra("MGMT_QCONFIG_STATUS", res);
    		sendBroadcast(resp, null);
    	}
    	catch(Exception e)
    	{
    		CallLogger.Log("Exception sending broadcast",e);
    	}
	}

	public void onActivityResult(int reqCode, int resCode, Intent data) {
    	switch(reqCode)
    	{
    	// The selected file path from the chooser is loaded as a client certificate; an empty path
    	// is ignored and a null result goes to the base class.
    	case 1015:
    		if(data!= null)
    		{
    			String s = data.getStringExtra("windroid.extra.SELECTED_PATH");
    			if(!StoopidHelpers.isNullOrEmpty(s))
    				PgSettings.loadClientCert(this, s);
       		}
    		else
    			super.onActivityResult(reqCode,resCode,data);
    		break;
		default:
			super.onActivityResult(reqCode,resCode,data);
			break;
    	}
    }

	public Dialog onCreateDialog(int dlgid) {
		Dialog dlg = null;
		
		switch(dlgid)
		{
		
		// Dialog 21 asks for the client certificate password; other ids are left to the base
		// class.
		case 21:
			DlgGetString gs = new DlgGetString(this, getString(R.string.certificate_password), getString(R.string.password));
			return gs;
		
		default:
			dlg = super.onCreateDialog(dlgid);
			break;
		}
		
		return dlg;
	}

	/**
	 * Gives the anonymous listeners in onPrepareDialog the activity as a Context.
	 */
	public Context getContext() {
		return this;
	}

	@Override
	public void onPrepareDialog(int dlgid, final Dialog dlg) {
		switch(dlgid)
		{
		case 21:
			final DlgGetString gs = (DlgGetString)dlg;
			// Cancelled is reset each time the dialog is shown, because the same dialog instance
			// is reused.
			gs.Cancelled = false;
			
			gs.setOnCancelListener(new OnCancelListener()
			{
				public void onCancel(DialogInterface dlg) {
					((DlgGetString)dlg).Cancelled = true;
				}
			});
			CallLogger.Log("Popping up cert key prompt");
			
			// Cancelling also dismisses the dialog, so this listener runs on every close and acts
			// only when Cancelled was not set.
			gs.setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss(DialogInterface dlg) {

					if(!((DlgGetString)dlg).Cancelled)
					{
						CallLogger.Log("Checking password ");
						
						StringBuilder porp = new StringBuilder();
						 // The entered password is checked against the currently selected
						 // certificate file before importing; a non-null text from the import is
						 // shown to the user.
						 if(!MyTrustManagerFactory.isCertPasswordValid(PgSettings.mSelectedCertFile,  ((DlgGetString)dlg).mEnteredText, porp))
						 {
							 CallLogger.Log("Password is invalid");
							 StoopidHelpers.showMessage(getContext(), getString(R.string.client_cert), getString(R.string.invalid_password_entered));
						 }
						 else
						 {
							 CallLogger.Log("Going to import cert");
							 String s = MyTrustManagerFactory.loadClientCert(PgSettings.mSelectedCertFile, ((DlgGetString)dlg).mEnteredText);
							 if(s!=null)
								 StoopidHelpers.showMessage(getContext(), getString(R.string.client_cert), s);
							 else
								 CallLogger.Log("No errors reported");
						 }
					}
				}
			});
			break;

		default:
			super.onPrepareDialog(dlgid, dlg);
			break;
		}
		
	}
	
	 /**
	  * Fills the certificate spinner and keeps mCertAccept equal to the chosen position. Choosing
	  * anything other than CERT_ALWAYS needs confirmation in a non-cancelable dialog first.
	  */
	 private void handleServerCertSpinner()
    {
    	Spinner spn = (Spinner) findViewById(R.id.spn_ServerCert);
    	final TextView view = (TextView) findViewById(R.id.lbl_ServerCert);
   
    
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.server_certs, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spn.setAdapter(adapter);
 
        spn.setSelection(mCertAccept);
        
        spn.setOnItemSelectedListener(new OnItemSelectedListener()
		{
        	
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int pos, long id) {
				final int itemPosition = pos;
				 if(pos!=CERT_ALWAYS)
			        {
						new AlertDialog.Builder(ConfigWizard.this).setMessage(R.string.vulnerability_msg).setCancelable(false)
							.setPositiveButton(R.string.maps_button_label_text, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mCertAccept = itemPosition;}})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Cancelling moves the spinner back to CERT_ALWAYS; that
									// selection calls this listener again and stores CERT_ALWAYS.
									spn.setSelection(CERT_ALWAYS);}}).show();
			        }
		        else
		        {
		        	mCertAccept = itemPosition;
		        }
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// With no selection, the default CERT_ALWAYS is used.
				mCertAccept = CERT_ALWAYS;}    });
    }
    
	   /**
	    * Fills the email history spinner from the account's stored selection and saves a new day
	    * count only if the policy allows it.
	    */
	   private void historySpinnerUpdate()
	    {
	    	Spinner spn = (Spinner) findViewById(R.id.spn_EmailHistory);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.emailhistory_options_config, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        spn.setAdapter(adapter);
	        int msel = PgSettings.getOriginalHistorySelection(mAccountParams);
	        spn.setSelection(msel);
	        
	        spn.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View selectedView,
						int pos, long id) {

		        	if(pos!=PgSettings.getOriginalHistorySelection(mAccountParams))
		        	{
		        	}
		        	int ndays = 0;
					
		        	// Positions map to days as 0→1, 1→3, 2→7, 3→14, 4→30 and 5→1000.
		        	switch(pos)
		        	{
		        	case 0: ndays =1; break;
		        	case 1: ndays =3; break;
		        	case 2: ndays =7; break;
		        	case 3: ndays =14; break;
		        	case 4: ndays =30; break;
		        	case 5: ndays =1000; break;
		        	}
		        	
					// The policy may lower the requested days; for example, if 30 days is
					// requested and 14 is returned, the user is warned and nothing is saved.
					int nNewDays = PolicyManager.polEmailHistoryInDays(ndays);
					if(ndays > nNewDays)
					{
						warnHistoryLimit();
					}
		        	else
		        	{
			        	// The account is saved only when the day count really changes.
			        	if(mAccountParams.MaxDays!=ndays)
			        	{
				        	mAccountParams.MaxDays = ndays;
				        	mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
			        	}
		        	}
				}

				public void onNothingSelected(AdapterView<?> parent) {
	 
				}
			});

	    }
	   
	   /**
	    * The OK button rebuilds the spinner, which puts it back to the stored selection. The
	    * message shows the limit that the policy returns for a 30-day request.
	    */
	   protected void warnHistoryLimit() {
		   AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		   bldr.setMessage(String.format(getString(R.string.your_administrator_has_restricted_the_amount_of_emails_you_can_sync_to_the_device_the_maximum_selection_is_d_days),PolicyManager.polEmailHistoryInDays(30)));
		   bldr.setTitle(R.string.error);
		   bldr.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					historySpinnerUpdate();
				}
			});
		   bldr.show();
		
	}
	/**
	 * Maps the stored download size to a spinner position: 0 or less selects 5, 10 selects 0, and
	 * any other value is used as the position itself.
	 */
	private void handleDownloadSizeSpinner()
	    {
	    	Spinner spn = (Spinner) findViewById(R.id.spn_DownloadSize);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.download_sizes, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        spn.setAdapter(adapter);
	 
	        if(mAccountParams.EmailDownloadSize <=0)
	        {
	        	spn.setSelection(5);
	        }
	        else if(mAccountParams.EmailDownloadSize ==10)
	        {
	        	spn.setSelection(0);
	        }
	        else
	        	spn.setSelection(mAccountParams.EmailDownloadSize);
	        spn.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View selectedView,
						int pos, long id) {
		        	// Position 0 is stored as 10, and any other position is stored as its own
		        	// value.
		        	int oldVal = mAccountParams.EmailDownloadSize;
		        	mAccountParams.EmailDownloadSize = pos;
		        	
		        	if(pos==0)
		        	{
		        		mAccountParams.EmailDownloadSize = 10;
		        	}
		        	boolean bChanged = false;
		        	// When updateEmailDownloadSize reports true, the user is warned and the
		        	// account is saved.
		        	if(mAccountParams.updateEmailDownloadSize())
		        	{
			        	warnDownloadLimit();
		        		bChanged = true;
		        	}
		        	else
		        	{
			        	// Otherwise the account is saved only on a real change from a non-zero old
			        	// value.
			        	if(mAccountParams.EmailDownloadSize!=oldVal && oldVal !=0)
			        	{
			        		bChanged = true;
			        	}
		        	}
		        	
		        	if(bChanged)
		        	{
		        		mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
		        	}
				}

				public void onNothingSelected(AdapterView<?> parent) {
	 
				}
			});

	    }
	   
	   protected void warnDownloadLimit() {
		   AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		   bldr.setMessage(String.format(getString(R.string.your_administrator_has_limited_the_amount_of_data_you_can_synchronize_please_select_a_lower_value)));
		   bldr.setTitle(R.string.error);
		   bldr.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					handleDownloadSizeSpinner();
				}
			});
		   bldr.show();
		
	}

	/**
	 * Fills the calendar history spinner and saves a new choice unless the policy limit is
	 * exceeded.
	 */
	private void historyCalendarSpinnerUpdate()
	    {
	    	Spinner spn = (Spinner) findViewById(R.id.spn_CalendarHistory);
	        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
	                this, R.array.calhistory_options, android.R.layout.simple_spinner_item);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	        spn.setAdapter(adapter);
	        int msel = PgSettings.getOriginalCalHistorySelection(mAccountParams);
	        spn.setSelection(msel);
	        
	        spn.setOnItemSelectedListener(new OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View selectedView,
						int pos, long id) {

					boolean bChanged = false;
		        	if(pos!=PgSettings.getOriginalCalHistorySelection(mAccountParams))
		        	{
		        		bChanged = true;
		        	}
		        	
		        	// Check to see if the server policies allow it
					int nHistory = PolicyManager.polCalendarHistory();
					// Selecting position 4 with a policy value of 0 skips the check. A positive
					// policy value blocks any choice that needs more; for example, policy 5 with
					// position 2 (needs 6) warns and returns without saving, and position 4 always
					// warns.
					if(!(nHistory==0 && pos ==4 ))
					{
						if(nHistory>0)
						{
							boolean bWarn = false;
				        	switch(pos)
				        	{
				        	case 1: if(nHistory<5) bWarn = true; else bWarn = false; break;
				        	case 2: if(nHistory<6) bWarn = true; else bWarn = false; break;
				        	case 3: if(nHistory<7) bWarn = true; else bWarn = false; break;
				        	case 4: bWarn = true; break;
				        	}
							
				        	if(bWarn)
				        	{
								warnHistoryLimitCalendar();
								return;
				        	}
						}
					} 
		        	// Only a selection that differs from the stored one is saved, converted by
		        	// getCalHistoryCode.
		        	if(bChanged)
		        	{
		        		mAccountParams.MaxDaysCalendar = getCalHistoryCode();
		        		mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
		        	}
				}

				public void onNothingSelected(AdapterView<?> parent) {
	 
				}
			});

	    }
	   
	   /**
	    * Maps the current spinner position to the stored code: 0→4, 1→5, 2→6, 3→7, 4→-1, and any
	    * other position→4.
	    */
	   private int getCalHistoryCode() {
		   
		   Spinner spn = (Spinner) findViewById(R.id.spn_CalendarHistory);
			int pos = spn.getSelectedItemPosition();
			
			int code = -1;
			switch(pos)
			{
				case 0: code   = 4; break;
				case 1: code  = 5; break;
				case 2: code   = 6; break;
				case 3: code = 7; break;
				case 4: code  = -1; break;
				default: code = 4; break;
			}
			return code;
	}
	/**
	 * The OK button rebuilds the spinner, which resets it to the stored selection.
	 */
	protected void warnHistoryLimitCalendar() {
		   AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		   bldr.setMessage(R.string.your_administrator_has_restricted_the_amount_of_appointments_you_can_sync_to_the_device_your_selection_is_too_large);
		   bldr.setTitle(R.string.error);
		   bldr.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					historyCalendarSpinnerUpdate();
				}
			});
		   bldr.show();
		
	}
    /**
     * Saves the contact-copy choice to the account, then asks the provider to stop syncing each
     * default folder whose box is unchecked.
     */
    private void saveUserOptions() {
    	CheckBox cb= (CheckBox)findViewById(R.id.chkCopyToPhone);
    	mAccountParams.setConstantContactSync(cb.isChecked());
    	mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
    	
    	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    	if(bsp!=null)
    	{
    		CheckBox cbinbox            = (CheckBox)findViewById(R.id.chkEmailInbox);
    		CheckBox cbcontact          = (CheckBox)findViewById(R.id.chkDefaultContacts);
    		CheckBox cbcalendar        = (CheckBox)findViewById(R.id.chkDefaultCalendar);
    		CheckBox cbtasks            = (CheckBox)findViewById(R.id.chkDefaultTasks);
    		CheckBox cbnotes            = (CheckBox)findViewById(R.id.chkDefaultNotes);
    		
        	// Each checkbox is inverted into a deselect flag, in the order inbox, calendar,
        	// contacts, tasks, notes.
        	bsp.deselectFoldersFromSync(!cbinbox.isChecked(),
        			!cbcalendar.isChecked(),
        			!cbcontact.isChecked(),
        			!cbtasks.isChecked(),
        			!cbnotes.isChecked());
    	}
    	
	}
    /**
     * Returning true consumes Back on pages 5 and 6; other keys and other pages go to the base
     * class.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    	// ignore back button events after everything is over
        if (keyCode == KeyEvent.KEYCODE_BACK && mbDisableBackButton)
        {
        	// Consume the back button
        	return true;
        }
        else
        	return super.onKeyDown(keyCode, event);
    }


}
