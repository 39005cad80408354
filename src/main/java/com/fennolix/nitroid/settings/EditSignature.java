/*
 * Lets the user edit an email signature that is kept in two versions, HTML and plain text. Radio
 * buttons choose which version the single editor shows, or turn the signature off. onResume loads
 * both versions once, either from the launching intent or from the Exchange Mail account
 * parameters, then wires the radio buttons, the OK and Cancel buttons and an edit watcher. Edits
 * are copied into whichever version is selected. OK either hands both versions back to the caller
 * as a result or saves them into the account, depending on whether the intent carried them, while
 * the on/off choice is stored through SYMUtils as soon as a radio button changes.
 */
package com.fennolix.nitroid.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.sym.utiity.SYMUtils;
import com.fennolix.servicemanager.BaseServiceProvider;

public class EditSignature extends BaseActivity {
	
	/**
	 * Current HTML version, held in memory until OK; null is shown as an empty editor.
	 */
	String mHTML = null;
	/**
	 * Plain-text version, changed by edits only while the Text radio button is checked.
	 */
	String mText = null;	
	/**
	 * True when the signature may not be changed; computed in each onResume and checked again by
	 * the text watcher.
	 */
	boolean bDisabled = false;
	/** Set once both versions are loaded, so a later resume keeps the edited versions. */
	boolean bLoaded = false;
	/**
	 * Raised while a radio listener swaps the editor text in code, so the watcher neither enables
	 * OK nor treats the swap as an edit.
	 */
	boolean bLockTextUpdate = false;
	
	@Override
	protected void doOnCreate() {
		
	}
	
	
	  /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle SavedInstanceState)
      {
        super.onCreate(SavedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.editsignature);
      }

    @Override
	public void onStart()
    {
    	super.onStart();
    }
    
    @Override
 	public void onDestroy()
     {
     	super.onDestroy();
     }
 
    @Override
	public void onResume()
    {
        super.onResume();  
        
        Intent data = getIntent();
        // A caller that passes the HTML extra supplies the signature itself and gets it back
        // through setResult on OK. The text extra is read without a check, so mText may be null.
        // The bLoaded test keeps a later resume from overwriting edits.
        if (!bLoaded && data.hasExtra("windroid.extra.SIGNATURE_HTML"))
        {
        	mHTML = data.getStringExtra("windroid.extra.SIGNATURE_HTML");
            mText = data.getStringExtra("windroid.extra.SIGNATURE_TEXT");
        }
        else if (!bLoaded)
        {
	        // load signature from the account settings
	        AccountParameters ap = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
	        mHTML = ap.MessageSignature;
	        mText = ap.MessageSignaturePlainText;
        }
        
        
        RadioButton rbNone = (RadioButton)findViewById(R.id.radNone);
        RadioButton rbHTML = (RadioButton)findViewById(R.id.radHTML);        
        RadioButton rbText = (RadioButton)findViewById(R.id.radText);

        // The stored on/off state picks the starting button: "on" starts in HTML mode, never Text,
        // and fills the editor with the HTML version.
        boolean isSetSignatureOn = SYMUtils.getSignatureSetState(this);
        if (isSetSignatureOn)
        {   
        	rbHTML.setChecked(true);
        	SYMUtils.savSignatureSetState(this, true);
	        TextView tv = (TextView)findViewById(R.id.edtSignature);
            tv.setText(mHTML != null ? mHTML : "");
        }
        else
        {        	
	        rbNone.setChecked(true);
	        SYMUtils.savSignatureSetState(this, false);
        }
        
        // Choosing None only records the off state; mHTML and mText are kept and are still written
        // out on OK.
        rbNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					SYMUtils.savSignatureSetState(EditSignature.this, false);	
				}
			}
		});
        
        // Selecting HTML turns the signature on and loads the HTML version under the lock, so the
        // swap isn't counted as a change.
        rbHTML.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				TextView tv = (TextView)findViewById(R.id.edtSignature);
				if (isChecked) {
					SYMUtils.savSignatureSetState(EditSignature.this, true);
					bLockTextUpdate = true;
					tv.setText(mHTML != null ? mHTML : "");
					bLockTextUpdate = false;
				}
			}
		});
 
        // Same as the HTML listener, but loads the plain-text version.
        rbText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				TextView tv = (TextView)findViewById(R.id.edtSignature);
				if (isChecked) {
					SYMUtils.savSignatureSetState(EditSignature.this, true); 
					bLockTextUpdate = true;
					tv.setText(mText != null ? mText : "");
					bLockTextUpdate = false;
				}
			}
		});
        
                
        // Editing is blocked by the change-signature policy, by a run mode other than 0, or when a
        // vendor signature line is set.
        bDisabled = com.fennolix.data.appobjects.PolicyManager.polDisableChangeSignature() || 
        	LicenseHelpers.getRunMode() != 0
        	|| LicenseHelpers.mVendorSignatureLine != null;
        
        
        // OK starts disabled only on first load; later resumes keep whatever state edits gave it.
        if (!bLoaded)
        	((Button)findViewById(R.id.btnOK)).setEnabled(false);
        bLoaded = true;
        ((Button)findViewById(R.id.btnOK)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Chooses the result path from the launching intent, matching the load path chosen
				// in onResume.
				if (getIntent().hasExtra("windroid.extra.SIGNATURE_HTML"))
				{
					Intent data = new Intent();
					data.putExtra("windroid.extra.SIGNATURE_HTML", mHTML);
					data.putExtra("windroid.extra.SIGNATURE_TEXT", mText);
					setResult(Activity.RESULT_OK, data);	
				}
				else
				{
	                // save signature here.
	                AccountParameters ap = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
	                ap.MessageSignature = mHTML;
	                ap.MessageSignaturePlainText = mText;
	                // Writes both versions to the app database; the account record is fetched
	                // again here rather than kept from onResume.
	                ap.save(BaseServiceProvider.getAppDatabase(), null);
				}
				finish();
			}
		});

        ((Button)findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Drops any edits held in mHTML and mText.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
        
        TextView tv = (TextView)findViewById(R.id.edtSignature);
        if (bDisabled) {
        	((EditText)findViewById(R.id.edtSignature)).setEnabled(false);
        	findViewById(R.id.lbl_SignatureWarning).setVisibility(View.VISIBLE);
        	// The warning text is replaced only in the policy case; for the run-mode and vendor
        	// cases the label keeps its layout text.
        	if (PolicyManager.polDisableChangeSignature()) {
				((TextView)findViewById(R.id.lbl_SignatureWarning)).setText(R.string.signature_locked_by_administrator);
			}
        	// Removing the key listener stops typing even if the view gets focus.
        	tv.setKeyListener(null);
        }
        else {        
	        // enable OK button if there are changes
	        tv.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					// Skips locked swaps. When None is checked, an edit still enables OK but is
					// stored in neither version.
					if (bDisabled || bLockTextUpdate) return;

					((Button)findViewById(R.id.btnOK)).setEnabled(true);
					
					TextView tv = (TextView)findViewById(R.id.edtSignature);
	                RadioButton rbHTML = (RadioButton)findViewById(R.id.radHTML);        
	                RadioButton rbText = (RadioButton)findViewById(R.id.radText);
	                if (rbHTML.isChecked()) mHTML = tv.getText().toString();
	                else if (rbText.isChecked()) mText = tv.getText().toString();
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				public void afterTextChanged(Editable s) {
				}
			});
        }
	    
    }
    
    @Override
	public void onPause()
    {
        super.onPause();
        
    }
    
    
    /**
     * Asks before leaving: Yes finishes without setting a result, and No only dismisses the
     * dialog.
     */
    private void cancelAfterConfirm()
    {
    	AlertDialog.Builder bldr = new AlertDialog.Builder(this);
    	bldr.setTitle(R.string.discard_);
    	bldr.setMessage(R.string.are_you_sure_you_want_to_abandon_your_changes_);
    	bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			finish();
    		}
    	});
    	bldr.setNegativeButton(R.string.no, null);
    	bldr.show();
    }

}
