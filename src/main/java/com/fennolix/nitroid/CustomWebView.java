/*
 * Extends WebView for showing or composing messages; it is owned by either a ViewMessage or a
 * ComposeMessage parent, depending on the constructor used. Touches go first to the WebView, then
 * to a GestureDetector: double taps toggle zoom, and long presses enter text-selection mode unless
 * copy-paste is disabled by policy or by the parent. For message viewing, a touch the detector
 * does not consume also feeds a two-finger pinch handler and notifies the parent on touch-up. A
 * shared WebViewClient routes every link tap to policy checks, a custom handler, license
 * activation, the dialer or an external viewer instead of loading it in place, and HTML content
 * has certain image sources rewritten before loading.
 */
package com.fennolix.nitroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.helpers.URLClickHandler;

import java.lang.reflect.Method;

public class CustomWebView extends WebView implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
{
	/**
	 * Each instance sets exactly one of the two parent fields and leaves the other null; the null
	 * checks throughout decide which behaviour applies. Both constructors install a client with no
	 * custom URL handler.
	 */
	public CustomWebView(Context context,ComposeMessage parent) 
	{
		super(context);
		
		super.setDrawingCacheEnabled(false);

		parentComposeView = parent;
		
		mGestureDetector = new GestureDetector(this);
		setWebViewClient(GetWebViewClient(context,null));
	}
	public CustomWebView(Context context,ViewMessage parent) 
	{
		super(context);
		
		super.setDrawingCacheEnabled(false);
		
		parentFragmentEmailDetail = parent;
		mGestureDetector = new GestureDetector(this);
		setWebViewClient(GetWebViewClient(context,null));
	}
	
	/**
	 * Counts the zoom steps taken by the double-tap toggle, from 0 up to 5.
	 */
	private int initialZoom = 0;
	//Scroll suppression counter, set when the view resizes
 int bSuppressScrollCount = 0;
 int lastaction = -1;
 long lastactionTime = 0L;
 
 
@Override
public boolean dispatchTouchEvent(MotionEvent ev) {
	
 return super.dispatchTouchEvent(ev);
}


	/**
	 * Both the policy and the owning parent can veto the long click; returning true reports it as
	 * consumed without starting the WebView's own handling.
	 */
	@Override
	public boolean performLongClick() {
		if (PolicyManager.polDisableCopyPaste())
			return true;
		
		if (parentFragmentEmailDetail!=null)
			if (parentFragmentEmailDetail.noCopyPaste())
				return true;
		if (parentComposeView!=null)
			if (parentComposeView.noCopyPaste())
				return true;
		
		return super.performLongClick();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);
	}

	protected GestureDetector mGestureDetector = null;
	
	ComposeMessage parentComposeView = null;
	ViewMessage parentFragmentEmailDetail =null;
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		// The WebView always processes the event first; the gesture detector's answer only decides
		// whether the extra handling below runs.
		boolean bTouch = super.onTouchEvent(ev);
		if (mGestureDetector.onTouchEvent(ev))
		{
				bTouch = true;
		}
		else
		{
			//Notify the detail fragment on touch up
			
			if (parentFragmentEmailDetail!=null)
			{
				if (ev.getAction()==MotionEvent.ACTION_UP)
				{
					parentFragmentEmailDetail.onWebViewTouched(this);
				}
			}
			
			//Handle pinching in and out.
			try
			{
				// Pinch zooming applies only when the parent is a ViewMessage, and any exception
				// from it is discarded so a touch never propagates an error.
				if (parentFragmentEmailDetail  != null)
				{
					onHandlePinchTouch(this, ev);
				}
			}
			catch(Exception exx)
			{
				
			}
		}
		
				
		
		return bTouch;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) 
	{
		bSuppressScrollCount=2;
		
		super.onSizeChanged(w, h, ow, oh);
		
	}
	public static final float ZOOM =  0.1f;

	protected float x1,x2,y1,y2;
	protected float dist_curr = -1;
	protected float dist_pre = -1;
	protected float dist_delta;
	protected float x1_pre,y1_pre;
	public static final int GROW = 0;
	public static final int SHRINK = 1;
	public static final float MAX_SCALE = 2.5f;
	public static final float MIN_SCALE = 0.1f; 
	protected float x_scale = 1, y_scale = 1;
	private long mLastGestureTime;

	public static final int DURATION = 150;
	public boolean onHandlePinchTouch(View v, MotionEvent event)
	{
	    // Masking strips the pointer-index bits, so multi-finger actions compare equal to the base
	    // action constants.
	    int action = event.getAction() & MotionEvent.ACTION_MASK;
	    int p_count = event.getPointerCount();
	 
	    switch (action)
	    {
	    	        
	    //When dragging
	    case MotionEvent.ACTION_MOVE: 
	    {
	        x1 = event.getX(0);
	        y1 = event.getY(0);
	            if (p_count > 1)
	            {
	                x2 = event.getX(1);
	                y2 = event.getY(1);
	                // On each move with two or more pointers, the distance between the first two
	                // is compared with the previous move's distance. Example: a spread from 200 to
	                // 260 pixels gives a delta of 60, so the direction is GROW and zoomIn runs if
	                // x_scale is below MAX_SCALE.
	                dist_curr = (float) Math.sqrt(Math.pow(x2-x1,2)+Math.pow(y2-y1,2));
	                dist_delta = dist_curr - dist_pre;
	                final long now = SystemClock.uptimeMillis();
	                // At most one zoom step per second. mLastGestureTime is set when the second
	                // finger lands, so the first step comes no sooner than one second later, and
	                // moves inside the window only update the stored positions and distance.
	                if (now - mLastGestureTime > 1000L)
	                {
	                    mLastGestureTime = 0;
	                    int direction = GROW;
	                    if (dist_delta > 0)
	                        direction = GROW;
	                    else if (dist_curr == dist_pre)
	                        direction = 2;
	                    else
	                        direction = SHRINK;
	                    switch (direction)
	                    {
	                    case GROW:
	                        if (x_scale < MAX_SCALE)
	                        {
	                        	zoomIn();
	                        }
	                        break;
	                    case SHRINK:
	                        if (x_scale > MIN_SCALE)
	                        {
	                        	zoomOut();
	                        }
	                        break;
	                    }
	                    mLastGestureTime = now;
	                }
	                x1_pre = x1;
	                y1_pre = y1;
	                // dist_pre is refreshed on every two-finger move, so the next delta is
	                // measured against the immediately previous move, not against the last zoom
	                // step.
	                dist_pre = dist_curr;
	            }
	            break;
	        }

	        //When a further finger is placed
	        case MotionEvent.ACTION_POINTER_1_DOWN:
	            // A further finger landing records the first pointer's position and starts the
	            // one-second throttle window.
	            x1_pre = event.getX(0);
	            y1_pre = event.getY(0);
	        	mLastGestureTime = SystemClock.uptimeMillis();

	            break;
	    }
	    return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}



	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		return false;
	}



	@Override
	public void onLongPress(MotionEvent e) 
	{
		// Applies the same veto order as performLongClick before doing anything.
		if( PolicyManager.polDisableCopyPaste())
		{
			return ;
		}
		
		
		if (parentFragmentEmailDetail!=null)
			if (parentFragmentEmailDetail.noCopyPaste())
			{
				
				return;
		}

		if (parentComposeView!=null)
			if (parentComposeView.noCopyPaste())
			{
				
				return;
		}
		StoopidHelpers.vibrateShort();
		
		UIHelpers.showToast(MainApp.Instance,getContext().getString(R.string.entering_copy_mode));
		// A synthetic left-Shift key-down dispatched to this view is what switches it into the
		// copy mode announced by the toast.
		KeyEvent shiftPressEvent = new KeyEvent(0,0,KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SHIFT_LEFT,0,0);
		shiftPressEvent.dispatch(this);
		 
	}



	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}



	@Override
	public void onShowPress(MotionEvent e) 
	{
	}



	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}



	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return true;
	}



	@Override
	public boolean onDoubleTap(MotionEvent e) 
	{
		// The toggle is driven by initialZoom: from 0 it loops five times calling zoomIn while
		// x_scale is below MAX_SCALE, ending at 5; from 5 it loops back to 0 with zoomOut. The
		// counter advances even when the scale limit skips a step.
		if (initialZoom < 5)
		{
		    while (initialZoom < 5)
		    {
		    	System.out.println("Zoom in " + initialZoom);
		        if (x_scale < MAX_SCALE)
		        {
		        	zoomIn();
		        }
		        initialZoom++;
		    }
		}
		else
		{
		    while (initialZoom > 0)
		    {
		    	System.out.println("Zoom out " + initialZoom);

		        if (x_scale > MIN_SCALE)
		        {
		        	zoomOut();
		        }
		        initialZoom--;
		    }
		}
		return true;
	}



	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return true;
	}

	
	/**
	 * Looked up once by reflection when the class loads; a null result means the method was not
	 * found, and blockNetwork then only blocks images.
	 */
	public static final Method mSetBlockLoadFn =  StoopidHelpers.getMethod(WebSettings.class, "setBlockNetworkLoads");
	public void blockNetwork(boolean bBlock)
	{
		if (null!=getSettings())
		{
			if (null!=mSetBlockLoadFn)
			{
				try {
					// Invocation failures are ignored, which leaves image blocking as the only
					// effect.
					mSetBlockLoadFn.invoke(getSettings(), bBlock);
				} catch (Exception e) {
				}
			}
			
			getSettings().setBlockNetworkImage(bBlock);
		}
	}
	
	
	/**
	 * The returned client always returns true from shouldOverrideUrlLoading, so the WebView never
	 * navigates by itself; each URL is either handed to an activity or only logged.
	 */
	static public WebViewClient GetWebViewClient(final Context context,final URLClickHandler customHandler)
	{
		
		  WebViewClient client = new WebViewClient() {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
		    	try
		    	{
		    		//Link launching can be disabled by a global policy
		    		if (GlobalPolicies.DisableLinks)
		    		{
		    			CallLogger.Log("URL Launch to " + url + " was suppressed due to global policies");
		    		}
		    		else
		    		{
		    			//The if-statement allows a chance for another class to override the handling of this launching of the url
		    			boolean bHandled = false;
		    			// A custom handler that returns true takes full ownership of the URL and
		    			// skips the built-in routing below.
		    			if (customHandler!=null)
		    				bHandled =customHandler.shouldOverrideUrlLoading(view, url);
		    			
		    			
		    			if (!bHandled)
		    			{
			    			CallLogger.Log("Request to launch : " + url);
			    			//License activation links are handed to the activation activity
			    			if (url.toLowerCase().contains("/activatelicense.aspx") && url.toLowerCase().contains("licensing.example"))
			    			{
			    				
			    				
			    				CallLogger.Log("Launching activation URL");
								Intent i = new Intent("windroid.ACTIVATE");
								i.setData(Uri.parse(url));
								i.addCategory(Intent.CATEGORY_DEFAULT);
								context.startActivity(i);
			    			}
			    			else
			    			{
				    			Uri uriToLaunch = Uri.parse(url);
				    			if (uriToLaunch.getScheme()!=null && uriToLaunch.getScheme().equalsIgnoreCase("tel"))
				    			{
				    				//Handle the tel url by opening the dialer with the number
				    				CallLogger.Log("Scheme is tel");
				    				
				    				// A tel: URL whose scheme-specific part starts with "*" after
				    				// trimming is only logged and not dialled.
				    				if (uriToLaunch.getSchemeSpecificPart()!=null && uriToLaunch.getSchemeSpecificPart().trim().startsWith("*"))
				    				{
				    					//USSD codes are not launched
				    					CallLogger.Log("Skipping launching USSD code " + url);
				    				}
				    				else
				    				{
				    				CallLogger.Log("Launching phone call");
									// '#' is escaped as %23 so it stays part of the number instead
									// of being parsed as a URI fragment; ACTION_DIAL opens the
									// dialer rather than placing the call.
									Intent i = new Intent(Intent.ACTION_DIAL,Uri.parse(url.replace("#", "%23")));
									context.startActivity(i);
				    				}
				    			}
				    			else
				    			{
			    				CallLogger.Log("Going to start activity for url:" + url);
								// Any other scheme, including none, is sent to an external
								// ACTION_VIEW handler with the BROWSABLE category.
								Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
								i.addCategory(Intent.CATEGORY_BROWSABLE);
								context.startActivity(i);
				    			}
			    			}
		    			} 
		    			
		    		}
		    	}
		    	catch(Exception exLaunch)
		    	{
		    		// Failures, such as no activity being available to start, are logged, and the
		    		// URL is still reported as handled.
		    		CallLogger.Log("exception launching url:",exLaunch);
		    	}
		        return true;
		    }


		};
		
		return client;
	}
	
	
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
			String encoding, String historyUrl) {
		
		// Only mime types containing "html" are filtered; other content loads unchanged.
		if (mimeType.contains("html"))
		{
			data =cleanupData(data);
		}
		
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}
	
	private String cleanupData(String data) {
		if (data!=null && data.contains("src=\"https://mailfoogae.appspot.com"))
		{
			//suppress tracking images
			UIHelpers.showToast(this.getContext(),"BOOYA! Tracking suppressed");
			data = data.replace("src=\"https://mailfoogae.appspot.com", "src=\"http://");
		} 
		else if (data!=null && data.contains("src=\"http://mailstat.us/tr"))
		{
			//remail tracking
			UIHelpers.showToast(this.getContext(),"BOOYA! Tracking suppressed");
			data = data.replace("src=\"http://mailstat.us/tr", "src=\"http://");
		}
		return data;
	}
}
