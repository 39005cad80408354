/*
 * Runs a registration on a background thread through the processor and mirrors its progress into a
 * layout of label, progress bar and error text. doInBackground reads six positional string
 * parameters, writes the shared progress fields and calls publishProgress, after which
 * onProgressUpdate copies those fields into the views on the UI thread. Database cleanup runs
 * after every outcome of the background work, and onPostExecute hands the result to the register
 * screen's onRegisterComplete.
 */
package com.fennolix.crypto.ew;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.servicemanager.BaseServiceProvider;

public class EWRegisterAsyncTask extends AsyncTask<String, String, String>  
{	
	// members
	protected  LinearLayout layProgress = null;
	protected TextView 	 	txtProgress = null;
	protected TextView 		txtError	= null;
	protected ProgressBar 	pbProgress	= null;	
	protected boolean		bShowProgress = false;
	/**
	 * Progress state written by the worker thread and read by onProgressUpdate; prgStatus counts
	 * out of prgMax, so 100 means a full bar.
	 */
	protected int			prgStatus		= 0;
	protected int			prgMax			= 100;
	protected String		prgStatusText	= "";
	protected String 		prgErrorText	= "";
	/**
	 * Receives the result in onPostExecute, on the UI thread.
	 */
	EWRegister				mDrawActivity	= null;
	EWProcessor	 mProcessor = null;
	
	public EWRegisterAsyncTask(EWRegister drw, LinearLayout layProg, EWProcessor ewp)
	{
		layProgress = layProg;
		// The three views are looked up at once, so the given layout must already hold them.
		ExtractProgressFields(layProg);		
		mProcessor = ewp;
		mDrawActivity = drw;
	}
		
	public void ExtractProgressFields(LinearLayout layProg)
	{
		txtProgress = (TextView) layProg.findViewById(R.id.EWProgressLabel);
		pbProgress 	= (ProgressBar)layProg.findViewById(R.id.EWProgress);
		txtError	= (TextView) layProg.findViewById(R.id.EWProgressError);
	}
	
	@Override
	protected String doInBackground(String... params) 
	{
		try
		{
			// params must hold six entries in this order; a shorter array throws, and the catch
			// below turns that into a null result.
			String regcode = params[0];	
			String ans1	   = params[1];
			String ans2	   = params[2];
			String pwd	   = params[3];			
			String SecurityQuestion1 = params[4];
			String SecurityQuestion2 = params[5];
			
			// show progress at 0%
	    	bShowProgress = true;
    		prgStatus     = 0;    		
    		prgStatusText = "Performing registration...";    		
    		publishProgress();
			
    		StringBuilder sbError = new StringBuilder();

    		
			// On failure the processor leaves its message in sbError.
			if (mProcessor.doRegister(regcode, ans1 ,ans2, pwd, SecurityQuestion1, SecurityQuestion2, sbError) == false)
			{
	    		// record the current status and set the text
	    		prgErrorText  = "Registration error : " + sbError.toString();
				// A non-empty error text makes onProgressUpdate hide the label and bar and show
				// only the error view.
				publishProgress();
				// This path and an exception pass null to onRegisterComplete; every other path
				// returns "DONE".
				return null;
			}
		
    		// record the current status and set the text
    		prgStatus     = 100;    		
    		prgStatusText = "Certificates obtained";
			publishProgress();
			
		}
		catch (Exception e)
		{
			// Set again here because the exception can occur before the flag was set above, for
			// example when params is too short.
			bShowProgress = true;
			prgErrorText  = "Registration error : " + e.toString();
			publishProgress();
			return null;
		}
		finally
		{
			// Runs on every path, including both early null returns.
			BaseServiceProvider.cleanupDatabases();
		}


		return "DONE";
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		// start the next step
		mDrawActivity.onRegisterComplete(result);
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(String... values) 
	{
		layProgress.setVisibility(bShowProgress?View.VISIBLE:View.GONE);
		txtProgress.setText(prgStatusText);
		txtError.setText(prgErrorText);
		pbProgress.setMax(prgMax);
		pbProgress.setProgress(prgStatus);
		
		// The error text alone chooses the views: an empty or null text shows label and bar,
		// anything else shows only the error.
		txtProgress.setVisibility(((prgErrorText!=null)&&(prgErrorText.length()!=0))?View.GONE:View.VISIBLE);		
		pbProgress.setVisibility(((prgErrorText!=null)&&(prgErrorText.length()!=0))?View.GONE:View.VISIBLE);
		txtError.setVisibility(((prgErrorText==null)||(prgErrorText.length()==0))?View.GONE:View.VISIBLE);
		
		super.onProgressUpdate(values);
	}

}
