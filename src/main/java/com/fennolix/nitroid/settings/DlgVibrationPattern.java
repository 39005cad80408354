/*
 * Shows a dialog built from the pop_setpattern layout where the user enters a vibration pattern;
 * OK calls saveSettings and then dismisses, Cancel cancels, and EnableSave turns the OK button on
 * or off.
 */
package com.fennolix.nitroid.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;

/** 
 *This class helps with ... allow user to enter in values for a vibration pattern. 
 */
public class DlgVibrationPattern extends Dialog
{
	//member data
	public boolean Cancelled = false;
	
	/** Constructor with a Context **/
	public DlgVibrationPattern(Context context) 
	{		
		super(context);
		// The layout must be loaded before setButtonHandlers looks up the buttons by id.
		StoopidHelpers.setContentViewWithCatch(this, R.layout.pop_setpattern);
		// The back key can then cancel the dialog, just as the Cancel button does.
		setCancelable(true);
		setButtonHandlers();		
		EditText txt = (EditText)findViewById(R.id.txtsequence);		
	}
	
	private void setButtonHandlers() 
	{
	    ((Button)findViewById(R.id.btnOK)).setOnClickListener
	    (
	        new View.OnClickListener()
	        { 
	        	public void onClick(View v)
	        	{
	        		// saveSettings runs before dismiss, so an override in a subclass handles the
	        		// values before the dialog closes.
	        		saveSettings();
	        		dismiss();
	        	}
	        }
	    );
	    ((Button)findViewById(R.id.btnCancel)).setOnClickListener
	    (
		        new View.OnClickListener(){ public void onClick(View v) { cancel(); } }
	    );
	}
	
	/** 
	 * Save the settings...
	 * */
	protected void saveSettings()
	{
	}	

	public void EnableSave(boolean benable)
	{
		// Disabling OK blocks the save path while Cancel stays usable.
		findViewById(R.id.btnOK).setEnabled(benable);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}

}
