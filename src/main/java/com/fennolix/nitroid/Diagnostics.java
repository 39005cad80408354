/*
 * Shows a diagnostics text built by StoopidHelpers and lets the user copy it, send it, or turn
 * call logging on for the next run. onCreate fills the log box and wires the three controls, and
 * onStart then applies account policy codes that can close the screen or hide the copy and send
 * buttons. Sending runs SendLogsTask, which writes the text to a private file off the UI thread.
 * Afterwards it chooses, by size, between a system share chooser with the text inline and the
 * in-app compose screen with the file attached.
 */
package com.fennolix.nitroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Toast;

import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.StoopidHelpers;

import java.io.File;
import java.io.FileOutputStream;

public class Diagnostics extends BaseActivity
{
	/**
	 * Left empty; all setup for this screen happens in onCreate.
	 */
	@Override
	protected void doOnCreate()
	{
		
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		StoopidHelpers.setContentViewWithCatch(this, R.layout.diagnostics);

		// The log box is an EditText, so this keeps the soft keyboard from popping up when the box
		// takes focus as the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// If building or showing the diagnostics text throws, the box stays empty and the buttons
		// below are still wired.
		try
		{
			
			EditText edtLog = (EditText)findViewById(R.id.edtLogBody);
			String sAcc = StoopidHelpers.getDiagnosticsString();
			edtLog.setText(sAcc);
			edtLog.setCursorVisible(false);
		}
		catch (Exception e1)
		{
		}
		Button btn = (Button)findViewById(R.id.btnCopy);
		btn.setOnClickListener(new OnClickListener()
		{			
			

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				EditText text = (EditText)findViewById(R.id.edtLogBody);
				ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
				// The clipboard gets a freshly built diagnostics string, not the box's current
				// contents, so edits the user made in the box are not copied.
				clipboard.setText(StoopidHelpers.getDiagnosticsString());
			}
		});
		
		btn = (Button)findViewById(R.id.btnSend);
		btn.setOnClickListener(new OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				     // Each tap needs a new task, since an AsyncTask instance can be executed only
				     // once; each tap also shows its own progress dialog.
				     new SendLogsTask().execute();
				
			}
		});
		
		CheckBox cbLogNext = (CheckBox)findViewById(R.id.chkLogNext);
		// Starts from the logger's current state, so the box shows whether logging is already on.
		cbLogNext.setChecked(CallLogger.isEnabled());
		OnCheckedChangeListener Listener = new OnCheckedChangeListener()
		{			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Both branches clear the same two log files, so switching either way starts the
				// next capture from empty files.
				if (isChecked)
				{
					CallLogger.EnableLogging();
					CallLogger.ResetLog("/data/data/com.fennolix.honey.nitroid/ocr.ap");
					CallLogger.ResetLog("/data/data/com.fennolix.honey.nitroid/sync.log");
					
				}
				else
				{
					CallLogger.DisableLogging();
					CallLogger.ResetLog("/data/data/com.fennolix.honey.nitroid/ocr.ap");
					CallLogger.ResetLog("/data/data/com.fennolix.honey.nitroid/sync.log");
				}
				
			}
		};
		cbLogNext.setOnCheckedChangeListener(Listener);
	}

	
	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker, and
	 * the fields below carry the text and the size between them. file_size stays 0 if writing
	 * fails before the size is read, which sends the text inline.
	 */
	private class SendLogsTask extends AsyncTask<Void, Void, Void>
	{
		
		private final String fileName = "temp_diagnosticlogs";
		/**
		 * Threshold in kilobytes for choosing the attachment path; onPreExecute lowers it to 100
		 * on API level 19 and below.
		 */
		int MAX_LIMIT = 200;
		int file_size = 0;
		ProgressDialog pd = null;
		String diagnosticData = "";
		@Override
		protected void onPreExecute() {
			
			if(Build.VERSION.SDK_INT<= 19){
				MAX_LIMIT = 100;
			}
			// Indeterminate dialog with no title, dismissed at the end of onPostExecute whichever
			// path runs.
			pd = ProgressDialog.show(Diagnostics.this, null, getString(R.string.please_wait), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			diagnosticData = StoopidHelpers.getDiagnosticsString();
			try 
            {
                // Deleting and recreating the file means it holds only this run's text;
                // openFileOutput below writes the same name in the same files directory.
                File file = new File(getFilesDir(), fileName);
                if (file.exists()) file.delete();
                file.createNewFile();                   
                try
                {     
                    FileOutputStream outputStream;
                    outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                    // getBytes uses the platform default charset.
                    outputStream.write(diagnosticData.getBytes());
                    outputStream.close();
                } 
                catch (Exception e)
                {
                e.printStackTrace();
            
                }
                // Integer division gives whole kilobytes, rounded down: a 150,000-byte log gives
                // 146, which is under the 200 limit but over the 100 limit used on older devices.
                file_size = Integer.parseInt(String.valueOf(file.length()/1024));
               }
			
            catch (Exception e)
            {
             }
            return null;
        }

		@Override
		protected void onPostExecute(Void aVoid) {
			// Large logs go to the in-app compose screen as a file attachment instead of as extra
			// text in a share intent.
			if(file_size>MAX_LIMIT){
                    launchTDComposeWithFileName(fileName);
			}
			else
			{
				try
	      		{
					// message/rfc822 asks for apps that handle email; if starting the chooser
					// throws, the catch falls back to the in-app compose screen with the file.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_SUBJECT, "Diagnostic log");
					i.putExtra(Intent.EXTRA_TEXT, diagnosticData);
					startActivity(Intent.createChooser(i, getString(R.string.send_log_using_)));
					
	      		}
				catch(Exception ee)
	      		{						
						launchTDComposeWithFileName(fileName);
	      		}

			}
			if(pd != null)
			{
				pd.dismiss();
			}
		}
	}
 
	
	/**
	 * Opens the in-app compose screen with the private file attached. On failure it logs the error
	 * and shows a toast instead of throwing.
	 */
	private void launchTDComposeWithFileName(String fileName) 
	{
		try
		{
			
			Intent i = new Intent(Diagnostics.this,ComposeMessage.class);
			i.setAction(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_SUBJECT, "Diagnostic log");
			// Attaches the file written by SendLogsTask through its file Uri, so this must run
			// after that task has written it.
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getFilesDir(), fileName)));
			startActivity(i);
		}
		catch (Exception e)
		{ 
			CallLogger.Log(true,"********************** E1 Crashing while sending diagnostic logs:: "+e.getMessage());
			Toast.makeText(this, "Unable to capture logs", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Policy code 500 closes the screen outright; otherwise codes 501 and 502 each hide one
		// button. These checks run on every onStart, not only on first creation.
		if(PolicyManager.isSuppressed(mAccountParams, 500))
		{
			this.finish();
		}
		else
		{
			Button btn = (Button)findViewById(R.id.btnCopy);
			if(PolicyManager.isSuppressed(mAccountParams, 501))
			{
				btn.setVisibility(View.GONE);
			}
			btn = (Button)findViewById(R.id.btnSend);
			if(PolicyManager.isSuppressed(mAccountParams, 502))
			{
				btn.setVisibility(View.GONE);
			}
			
		}
	}
	
	
}
