/*
 * Shows a scrollable free/busy grid for the semicolon-separated email addresses passed in the
 * launching intent and returns a chosen start and end time to the caller. Each onResume builds
 * placeholder FreeBusyData entries covering NUMDAYS days, draws them in a new FreeBusyView, then
 * calls fetchFreeBusy. fetchFreeBusy runs getFBInfo on a background thread and posts the redraw
 * back through a Handler. The activity is its own gesture listener: horizontal drags move the view
 * through mScrollX, and taps select a slot and enable Apply.
 */
package com.fennolix.nitroid.calendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Date;

public class Availability extends BaseActivity implements GestureDetector.OnGestureListener {
	
	protected GestureDetector mGestureDetector = null;
	ScrollView mFBScrollview = null;
	FreeBusyView mFBView = null;
	
	Date mStartTime = null;
    Date mEndTime = null;
    /**
     * Slot length used for the placeholder entries built in onResume; getFBInfo passes its own
     * literal 30 to the service call.
     */
    int mInterval = 30;
	ArrayList<FreeBusyData> mFBdata = new ArrayList<FreeBusyData>();
	
	private static final int NUMDAYS = 14;		//Number of days to grab availability data for.
	/**
	 * Horizontal offset built up by onScroll and added to tap X in onSingleTapUp; mScrollY is only
	 * ever reset to 0.
	 */
	int mScrollX = 0;
	int mScrollY = 0;
	ProgressDialog refreshProgress = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		// The detector's listener is this activity; onTouchEvent feeds it, and the same detector
		// is handed to each FreeBusyView.
		mGestureDetector = new GestureDetector(this);
		StoopidHelpers.setContentViewWithCatch(this, R.layout.view_freebusy);
		
		mFBScrollview = (ScrollView)findViewById(R.id.viewScroll);
		
		Button btnApply = (Button)this.findViewById(R.id.btnApply);
		// Stays disabled until onSingleTapUp reports that FreeBusyView accepted a tap.
		btnApply.setEnabled(false);
		
		btnApply.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				Intent intent = new Intent();
				// The result uses the same extra keys that onResume reads, so the caller can pass
				// the returned times back in to preselect them.
				intent.putExtra("windroid.extra.START_TIME",mFBView.getStartTime());
				intent.putExtra("windroid.extra.END_TIME",mFBView.getEndTime());
				
				setResult(RESULT_OK,intent);    
				finish();
				
			}
		});
		
		
		Button btnCancel = (Button)this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Collects the address of each placeholder entry, in list order, and asks the "Exchange Mail"
	 * provider for their free/busy data. mFBdata is replaced only when a non-null list of the same
	 * length comes back, and only then does this return true.
	 */
	private boolean getFBInfo() {
		boolean success = false;
		BaseServiceProvider serviceProvider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		ArrayList<String> ids = new ArrayList<String>();
		
		for(int i = 0; i < mFBdata.size(); i++) {
			ids.add(mFBdata.get(i).mSMTP);
		}
		
		// Requests NUMDAYS (14) days starting at mStartTime in 30-unit slots.
		ArrayList<FreeBusyData> fbdata = serviceProvider.getFreeBusyInfo(ids, mStartTime, NUMDAYS, 30);
		if(fbdata != null && fbdata.size() == mFBdata.size()) {
			mFBdata = fbdata;
			success = true;
		}
		
		return success;
	}
	
    @Override 
    public boolean dispatchTouchEvent(MotionEvent event) { 
         return super.dispatchTouchEvent(event); 
    } 
	
	/**
	 * The network call runs off the UI thread. The view is only touched inside doneInUIThread,
	 * which is posted to the Handler made here; onResume runs on the UI thread, so that is where
	 * the Handler delivers.
	 */
	protected void fetchFreeBusy() {
    	  final Handler uiThreadCallback = new Handler();
	      
	      final Runnable doneInUIThread = new Runnable() {				
				@Override
				public void run() {
					mScrollX = 0;
				  	mScrollY = 0;				  	
				  	mFBScrollview.scrollTo(0, 0);
					mFBView.updateFreeBusyData(mFBdata, mScrollX, mScrollY, NUMDAYS, mStartTime);
				}
		  }; 
		  
		  
		  Runnable refreshProgressUp = new Runnable() {				
				public void run() {
					
				}};
							
	      Thread checkUpdate = new Thread() {
	        public void run() {
	         
	       	    try {
	        	    // If the fetch fails or throws, nothing is posted and the placeholder grid
	        	    // from onResume stays on screen.
	        	    if(getFBInfo()) {
	        	    	uiThreadCallback.post(doneInUIThread);
	        	    }
	            } catch (Exception e) {
	            } finally {
	          	  BaseServiceProvider.cleanupDatabases();	  
	            }
	        	      
		        if (refreshProgress != null) {
		          refreshProgress.dismiss();
		        }
	        }
	      };
	      checkUpdate.start();
    }

	
	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume, so returning to the activity starts again from placeholders and
		// fetches again.
		mFBdata = new ArrayList<FreeBusyData>();
	    Intent intent = this.getIntent();
	    long startTime = 0;
	    long endTime = 0;
	    long freeBusyBaseTime = 0;
	    
	    if (intent != null){
	    	String emails = intent.getStringExtra("windroid.extra.FREEBUSY_EMAILS");
	    	freeBusyBaseTime = intent.getLongExtra("windroid.extra.FREEBUSY_START_TIME", 0);
	    	startTime = intent.getLongExtra("windroid.extra.START_TIME", 0);
	    	endTime = intent.getLongExtra("windroid.extra.END_TIME", 0);

	    	//Start at today, or at the morning of the requested base date if one was given
	    	mStartTime = StoopidHelpers.getTodayDateOnly();
	    	
	    	// A positive base time moves the grid to the morning of that day; 0 or a missing extra
	    	// keeps today.
	    	if(freeBusyBaseTime > 0)
	    		mStartTime = new Date(StoopidHelpers.getMorningTime(freeBusyBaseTime));
	    	
	    	// NUMDAYS 14 gives 14 × 86,400,000 = 1,209,600,000 ms, so the window ends at the same
	    	// time of day 14 days later.
	    	mEndTime = new Date(mStartTime.getTime()+(NUMDAYS * 24 * 60 * 60 * 1000L));
	    	if(!StoopidHelpers.isNullOrEmpty(emails)) {
				String[] stringArray = emails.split(";");
				for (int i=0;i<stringArray.length;i++){
					mFBdata.add(new FreeBusyData(stringArray[i], mStartTime, mEndTime, mInterval));
					
				}
	    	}
	    }
		
	    // A new view is made on each resume and replaces whatever the ScrollView held before.
	    mFBView = new FreeBusyView(this, mGestureDetector);
	    
		mFBScrollview.removeAllViews();
		mFBScrollview.addView(mFBView);

		// A preselection is applied only when both START_TIME and END_TIME are positive.
		if(startTime > 0 && endTime > 0) {
			mFBView.setTimes(startTime, endTime);
		}
		
		mScrollX = 0;
	 	mScrollY= 0;
		mFBScrollview.scrollTo(0, 0);
		mFBView.updateFreeBusyData(mFBdata, mScrollX, mScrollY, NUMDAYS, mStartTime);
		
	    fetchFreeBusy();
	}
	
	@Override
	public void onPause() {
	  super.onPause();
	}
	
	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		
		// Clamped at 0 so the grid can't scroll left of its first column. For example, mScrollX 10
		// with distanceX -25 gives max(-15, 0) = 0.
		mScrollX = (int) Math.max(mScrollX + distanceX, 0);
		
		mFBView.scrollX(mScrollX);		

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Turns screen coordinates into grid coordinates. X adds the offset this activity tracks,
		// and Y adds the ScrollView's own vertical scroll, since vertical movement is handled by
		// the ScrollView.
		int adjustedX = (int) e.getX();
		int adjustedY = (int)e.getY();
		adjustedX += mScrollX;
		adjustedY += mFBScrollview.getScrollY();
		Button btnApply = (Button)this.findViewById(R.id.btnApply);
		boolean handled = mFBView.setTap(adjustedX, adjustedY);
		
		// Apply is enabled or disabled on every tap, so a tap that setTap rejects turns Apply off
		// again.
		btnApply.setEnabled(handled);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return mGestureDetector.onTouchEvent(event);		
	}

	protected void updateView(boolean arg0) {
	}

}
