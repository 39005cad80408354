/*
 * Shows the account's email display and behaviour options as check boxes and three spinners, and
 * writes them back on OK. onStart copies values from the inherited mAccountParams into the check
 * boxes and into fields that the spinner setup then reads for the initial selections, so those
 * fields must be filled before the handle*Spinner calls. Spinner listeners keep the fields
 * current, and a multi-choice dialog edits a toolbar button bitmask. saveAndClose reloads the
 * account parameters from the database, overwrites them with the on-screen choices, saves them,
 * stores the bitmask in RuntimeSettings and closes the screen.
 */
package com.fennolix.nitroid.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

public class EmailOptions extends BaseActivity {	
	/**
	 * Toolbar visibility spinner position, matching the order of tboptions: 0 show, 1 hide, 2
	 * toggle on shake.
	 */
	int cmdBarOption = 0;	
	/**
	 * Delete-action spinner state: the listener sets mbOpenNext for position 1, mbOpenPrev for
	 * position 2 and clears both for position 0, so it sets at most one.
	 */
	boolean mbOpenNext = false;
	boolean mbOpenPrev = false;
	
	/**
	 * Swipe-right spinner state, paired the same way: position 1 sets mbOpenFolderSel and position
	 * 2 sets mbDeleteEmail.
	 */
	boolean mbOpenFolderSel = false;
	boolean mbDeleteEmail = false;
	
	/**
	 * Bitmask with one bit per item of the composebuttons array. 0x71 sets bits 0x01, 0x10, 0x20
	 * and 0x40, so items 0, 4, 5 and 6 start checked. onStart replaces it with the saved mask when
	 * account parameters exist.
	 */
	int mComposeToolBars = 0x71;
	/**
	 * Built in the field initializer, so MainApp.Instance must already exist when the activity is
	 * constructed.
	 */
	final String [] tboptions = { MainApp.Instance.getString(R.string.show), 
			MainApp.Instance.getString(R.string.hide), 
			MainApp.Instance.getString(R.string.toggle_on_shake)};
	
	@Override
	protected void doOnCreate() {				
	}
	  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.email_options);
        
    }
    
    /**
     * Fills the given spinner with tboptions and keeps cmdBarOption equal to the chosen position.
     * The initial selection is taken from cmdBarOption, so that field must be set first.
     */
    private void handleSpinner(int SpinnerID)
    {
	    Spinner spn = (Spinner)findViewById(SpinnerID);
    	ArrayAdapter<String> spinnerArrayAdapter = 
    		new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tboptions);
    	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spn.setAdapter(spinnerArrayAdapter);
        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int pos, long arg3) {
                cmdBarOption = pos;
            }
            
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });    
        
        spn.setSelection(cmdBarOption);
        

    }
    
    /**
     * Loads choices from the delete_options array and selects the position derived from the
     * current flags; for example, mbOpenPrev alone gives 2.
     */
    private void handleDeleteSpinner()
    {
    	Spinner spn = (Spinner)findViewById(R.id.spn_DeleteAction);
		
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
	            R.array.delete_options, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spn.setAdapter(adapter);
	    spn.setSelection(getCurrentDeleteOption());
	    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				// Both flags are cleared before the switch, so position 0, or any position past 2,
				// means neither.
				mbOpenNext = false;
				mbOpenPrev = false;

				switch(pos)
				{
					case 1:
						mbOpenNext = true;
						mbOpenPrev = false;
						break;
						
					case 2:
						mbOpenNext = false;
						mbOpenPrev = true;
						break;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				mbOpenNext = false;
				mbOpenPrev = false;
			}
		});        
    }
    
    /**
     * Same pattern as the delete spinner, using swiperight_options and the swipe flags.
     */
    private void handleSwipeRightSpinner()
    {
    	Spinner spn = (Spinner)findViewById(R.id.spn_SwipeRightAction);
		
	    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
	            R.array.swiperight_options, android.R.layout.simple_spinner_item);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spn.setAdapter(adapter);
	    spn.setSelection(getCurrentSwipeRightOption());
	    spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int pos, long arg3) {
				mbOpenFolderSel = false;
				mbDeleteEmail = false;

				switch(pos)
				{
					case 1:
						mbOpenFolderSel = true;
						mbDeleteEmail = false;
						break;
						
					case 2:
						mbOpenFolderSel = false;
						mbDeleteEmail = true;
						break;
				}
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				mbOpenFolderSel = false;
				mbDeleteEmail = false;
			}
		});        
    }

    /**
     * Maps the flags back to a spinner position; if both were true, open-next wins and gives 1.
     */
    private int getCurrentDeleteOption()
    {
		int idx = 0;
		if (mbOpenNext) idx = 1;
		else if (mbOpenPrev) idx = 2;
		return idx;    		
    }
    
    private int getCurrentSwipeRightOption()
    {
		int idx = 0;
		if (mbOpenFolderSel) idx = 1;
		else if (mbDeleteEmail) idx = 2;
		return idx;    		
    }

    
    /**
     * Wires Cancel to close without saving, OK to saveAndClose, and the customize button to the
     * toolbar dialog. It is called on every onStart, and each call replaces the previous
     * listeners.
     */
    private void setupHandlers()
    {
    	Button btnOK = (Button)findViewById(R.id.btnOK);
    	Button btnCancel = (Button)findViewById(R.id.btnCancel);
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EmailOptions.this.finish();	
			}
		});
    	btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndClose();	
			}
		});

    	Button btnToolBar = (Button)findViewById(R.id.btnCustomizeTools);
    	btnToolBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getToolbarOptions();
			}
		});

    }

    protected void saveAndClose()
    {
    	// Any exception skips finish(), so the screen stays open with the error shown. Anything
    	// saved before the failure stays saved.
    	try
    	{
    		SQLiteDatabase sdb = BaseServiceProvider.getDatabase( this, false);
    		// Reloads first so that settings not on this screen keep their newest stored values,
    		// then overwrites only the ones shown here.
    		mAccountParams.reload(sdb);

    		// Position 2 saves toggle on and show on, position 1 saves show off, and position 0
    		// saves show on. onStart tests toggle first, so each position round-trips: 2 saves
    		// toggle=true, show=true and loads back as 2.
    		mAccountParams.setToggleToolbar(cmdBarOption == 2);
    		mAccountParams.setShowCommandBar(cmdBarOption == 1 ? false : true);
    		mAccountParams.setDeleteConfirmation(((CheckBox)findViewById(R.id.chkConfirmDelete)).isChecked());
    		mAccountParams.setHighlightUnread(((CheckBox)findViewById(R.id.chkHighlightHeavy)).isChecked());
    		mAccountParams.setPreviewImageAttachments(((CheckBox)findViewById(R.id.chkPreviewImageAttachments)).isChecked());
    		mAccountParams.setAlwaysExpandFolders(((CheckBox)findViewById(R.id.chkAlwaysExpandFolders)).isChecked());
    		mAccountParams.enableMoveToAnyFolder(((CheckBox)findViewById(R.id.chkMoveToAny)).isChecked());
    		mAccountParams.enableSelector(((CheckBox)findViewById(R.id.chkShowSelector)).isChecked());
    		mAccountParams.showEmailSummary(((CheckBox)findViewById(R.id.chkShowSummary)).isChecked());
    		mAccountParams.highlightSender(((CheckBox)findViewById(R.id.chkHighlightSender)).isChecked());
    		mAccountParams.setInstantSearchEmail(((CheckBox)findViewById(R.id.chkSearchAsUType)).isChecked());
    		mAccountParams.setAutoDownloadEmbeddedImages(((CheckBox)findViewById(R.id.chkAutoDownloadEmbedded)).isChecked());
    		mAccountParams.setConfirmSendButton(((CheckBox)findViewById(R.id.chkConfirmOnSend)).isChecked());
    		mAccountParams.setSlideOutFolders(((CheckBox)findViewById(R.id.chkSlideOutFolderWindow)).isChecked());

    		mAccountParams.setConfirmMoveMessage(((CheckBox)findViewById(R.id.chkConfirmOnMove)).isChecked());
    		mAccountParams.setConfirmJunkMessage(((CheckBox)findViewById(R.id.chkConfirmOnJunk)).isChecked());

    		mAccountParams.setOpenAsConversation(((CheckBox)findViewById(R.id.chkOpenAsConversation)).isChecked());
    		mAccountParams.setShowPlainTextEmailsInWeb(((CheckBox)findViewById(R.id.chkPlainTextInWebView)).isChecked());

    		mAccountParams.setDisableAutoMarkRead(((CheckBox)findViewById(R.id.chkDisableAutoMark)).isChecked());

    		mAccountParams.setDeliveryReceiptsAlways(((CheckBox)findViewById(R.id.chkDeliveryReceiptAlways)).isChecked());
    		mAccountParams.setReadReceiptsAlways(((CheckBox)findViewById(R.id.chkReadReceiptAlways)).isChecked());

    		mAccountParams.setCheckBoxOnRight(((CheckBox)findViewById(R.id.chkCheckBoxOnRight)).isChecked());


    		// The spinner flags are saved as they stand, not read from the spinners, so they
    		// reflect the last listener call.
    		mAccountParams.setOpenNextPrevOnDelete(mbOpenNext, mbOpenPrev);

    		mAccountParams.setSwipeForFolders(mbOpenFolderSel);
    		mAccountParams.setSwipeToDelete(mbDeleteEmail);
    		
    		String error = "";
    		mAccountParams.save(sdb, error);

    		// The toolbar mask goes into runtime settings, apart from the account parameters but
    		// through the same database handle.
    		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
    		rts.ToolbarButtonMask = mComposeToolBars;

    		RuntimeSettings.saveSettings(sdb, rts);
    		
    		finish();

    	}
    	catch (Exception ex) {
    		UIHelpers.showMessage(getString(R.string.error), ex.toString(), this);
    	}
    }
            
    
	@Override
	public void onStart() {
		super.onStart();
		        
        // Runs on every start, so values from mAccountParams replace whatever the check boxes
        // showed. Without account parameters, the boxes keep their layout defaults and the fields
        // their initial values. The delete box shows the inverse of noDeleteConfirmation.
        if (mAccountParams != null) {
        	
		         // Toggle is tested before show, so an account with both set maps to position 2.
		         if (mAccountParams.isToggleToolbar()) cmdBarOption = 2;
		         else if (mAccountParams.showCommandBar()) cmdBarOption = 0;
		         else cmdBarOption = 1;
                
        	
        	((CheckBox)findViewById(R.id.chkConfirmDelete)).setChecked(mAccountParams.noDeleteConfirmation() ? false : true);
        	((CheckBox)findViewById(R.id.chkHighlightHeavy)).setChecked(mAccountParams.getHighlightUnread());
        	((CheckBox)findViewById(R.id.chkPreviewImageAttachments)).setChecked(mAccountParams.previewImageAttachments());
        	((CheckBox)findViewById(R.id.chkAlwaysExpandFolders)).setChecked(mAccountParams.alwaysExpandFolders());
        	
        	((CheckBox)findViewById(R.id.chkConfirmOnSend)).setChecked(mAccountParams.confirmSendButton());

        	((CheckBox)findViewById(R.id.chkConfirmOnMove)).setChecked(mAccountParams.confirmMoveMessage());
        	((CheckBox)findViewById(R.id.chkConfirmOnJunk)).setChecked(mAccountParams.confirmJunkMessage());

        	((CheckBox)findViewById(R.id.chkOpenAsConversation)).setChecked(mAccountParams.openAsConversation());
        	((CheckBox)findViewById(R.id.chkPlainTextInWebView)).setChecked(mAccountParams.showPlainTextEmailsInWeb());  
        	((CheckBox)findViewById(R.id.chkDisableAutoMark)).setChecked(mAccountParams.disableAutoMarkRead());
        	((CheckBox)findViewById(R.id.chkReadReceiptAlways)).setChecked(mAccountParams.ReadReceiptsAlways());
        	((CheckBox)findViewById(R.id.chkDeliveryReceiptAlways)).setChecked(mAccountParams.DeliveryReceiptsAlways());
        	
        	((CheckBox)findViewById(R.id.chkCheckBoxOnRight)).setChecked(mAccountParams.checkBoxOnRight());
        	
        	((CheckBox)findViewById(R.id.chkShowSelector)).setChecked(mAccountParams.isSelectorEnabled());
        	((CheckBox)findViewById(R.id.chkShowSummary)).setChecked(mAccountParams.isShowEmailSummary());
        	((CheckBox)findViewById(R.id.chkHighlightSender)).setChecked(mAccountParams.isHighlightSender());
            ((CheckBox)findViewById(R.id.chkSearchAsUType)).setChecked(mAccountParams.instantSearchEmail());
            ((CheckBox)findViewById(R.id.chkMoveToAny)).setChecked(mAccountParams.isMoveToAnyFolder());
            ((CheckBox)findViewById(R.id.chkSlideOutFolderWindow)).setChecked(mAccountParams.SlideOutFolders());
            
            ((CheckBox)findViewById(R.id.chkAutoDownloadEmbedded)).setChecked(mAccountParams.autoDownloadEmbeddedImages());
            
            // These flags must be read before handleDeleteSpinner and handleSwipeRightSpinner,
            // which select positions from them.
            mbOpenNext = mAccountParams.openNextEmailOnDelete();
            mbOpenPrev = mAccountParams.openPrevEmailOnDelete();
            mbDeleteEmail = mAccountParams.SwipeToDelete();
            mbOpenFolderSel = mAccountParams.SwipeForFolders();

            RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
            mComposeToolBars = rts.ToolbarButtonMask;

            // Under the device encryption policy the search-as-you-type box is locked, but its
            // state is still saved on OK.
            if (PolicyManager.polDeviceEncryptionRequired())
            {
            	((CheckBox)findViewById(R.id.chkSearchAsUType)).setEnabled(false);
            }
        }
        
        handleSpinner(R.id.spn_ToolbarVisibility);
        handleDeleteSpinner();
        handleSwipeRightSpinner();
    	setupHandlers();
	}
	
	/**
	 * Working copy of the mask while the toolbar dialog is open; copied to mComposeToolBars only
	 * by the dialog's OK.
	 */
	protected int currentChoice = 0;
	private void getToolbarOptions()
	{
		// Each of the eight booleans mirrors one bit, from 0x01 for item 0 up to 0x80 for item 7,
		// so the dialog opens with the current mask checked.
		boolean iChoices[] = new boolean[8];
		iChoices[0] = (mComposeToolBars & 0x01) == 0x01;
		iChoices[1] = (mComposeToolBars & 0x02) == 0x02;
		iChoices[2] = (mComposeToolBars & 0x04) == 0x04;
		iChoices[3] = (mComposeToolBars & 0x08) == 0x08;
		iChoices[4] = (mComposeToolBars & 0x10) == 0x10;
		iChoices[5] = (mComposeToolBars & 0x20) == 0x20;
		iChoices[6] = (mComposeToolBars & 0x40) == 0x40;
		iChoices[7] = (mComposeToolBars & 0x80) == 0x80;
		
	

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_buttons);
		currentChoice = mComposeToolBars;
		builder.setMultiChoiceItems(R.array.composebuttons, iChoices, new DialogInterface.OnMultiChoiceClickListener() {
			
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Item n maps to bit 1 << n.
				switch(which)
				{
				case 0:
					currentChoice = setChoice(currentChoice, 0x01, isChecked);
					break;
				
				case 1:
					currentChoice = setChoice(currentChoice, 0x02, isChecked);
					break;

				case 2:
					currentChoice = setChoice(currentChoice, 0x04, isChecked);
					break;

				case 3:
					currentChoice = setChoice(currentChoice, 0x08, isChecked);
					break;

				case 4:
					currentChoice = setChoice(currentChoice, 0x10, isChecked);
					break;

				case 5:
					currentChoice = setChoice(currentChoice, 0x20, isChecked);
					break;

				case 6:
					currentChoice = setChoice(currentChoice, 0x40, isChecked);
					break;

				case 7:
					currentChoice = setChoice(currentChoice, 0x80, isChecked);
					break;
				}
			}
			
			private int setChoice(int currentChoice, int tbopt, boolean isChecked)
			{
				// Sets or clears one bit and leaves the others: for 0x71, clearing 0x10 gives 0x61
				// and setting 0x02 gives 0x73.
				return isChecked ? (currentChoice | tbopt) : (~tbopt & currentChoice);
			}
		});
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The mask reaches storage only when the screen's OK runs saveAndClose; the
				// screen's Cancel discards it.
				mComposeToolBars = currentChoice;
			}
		});
		// Leaves mComposeToolBars unchanged, so the next opening starts again from the last
		// committed mask.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog alert = builder.create();
		alert.show();		
	}
}
