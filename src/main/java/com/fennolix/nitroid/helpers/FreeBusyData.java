/*
 * Holds one mailbox's free/busy schedule as a string of digit codes, one code per block of
 * mInterval minutes starting at mStartTime, and maps those codes to colours and labels. parseXMLFB
 * reads a response of item elements, each with an email and fbdata, and builds one fetched
 * instance per complete item. The short constructor makes an unfetched placeholder whose label
 * carries a fetching suffix. getBlockColor turns a calendar time into a block index and looks up
 * its colour, and setDates moves the window to a new start, day count and block size.
 */
package com.fennolix.nitroid.helpers;

import android.graphics.Color;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FreeBusyData {
	public static final int FB_COLOR_AVAILABLE = Color.WHITE;
	public static final int FB_COLOR_BUSY = Color.BLUE;
	private static final int FB_COLOR_NOTAVAIL = Color.BLACK;
	public static final int FB_COLOR_NOT_FETCHED = Color.rgb(208,208,208);
	public static final int FB_COLOR_SELECTED = Color.rgb(0, 128, 0);
	public static final int FB_COLOR_SELECTED_DANGER = Color.CYAN;
	public static final int FB_COLOR_TENTATIVE = Color.GRAY;
	public static final int FB_COLOR_OOF = Color.rgb(255, 0, 255);
	protected Date mStartTime = null;
	protected Date mEndTime = null;
	protected int mInterval=30;
	public String mSMTP=null;
	protected int[] mFBInformation = null;
	protected ArrayList<String> mCertificates=null;
	/**
	 * Set only by the constructor that receives a free/busy string, even when that string is
	 * empty; getLabel uses it to decide whether to append the fetching text.
	 */
	boolean mbFetched=false;;
	
	public FreeBusyData(String smtp, Date start, Date end, int interval) {
		mSMTP=smtp;
		mStartTime = start;
		mEndTime=end;
		mInterval=interval;
	}
	public FreeBusyData(String smtp, Date start, Date end, int interval, String fbString, String msbCert) {
		mSMTP = smtp;
	    mStartTime = start;
	    mEndTime=end;
		mInterval=interval;
		parseFBInfo(fbString);
		mbFetched=true;
		if (!StoopidHelpers.isNullOrEmpty(msbCert))
		{
			if (mCertificates == null)
				mCertificates = new ArrayList<String>();
		    mCertificates.add(msbCert);
		}
	}

	public String getCert() {
		// Returns the first stored certificate, or null when none was added.
		return (mCertificates != null && mCertificates.size()>0) ? mCertificates.get(0) : null;
	}
    private void parseFBInfo(String fbString) {
    	if (! StoopidHelpers.isNullOrEmpty(fbString)) {
    		mFBInformation=new int[fbString.length()];
    		for (int i = 0; i < fbString.length(); i++) {
    			char ch=fbString.charAt(i);
    			// Each character becomes its offset from '0', so the string "0212" yields codes 0,
    			// 2, 1, 2; a null or empty string leaves the array null.
    			mFBInformation[i]=(0+ch-'0');
    		}
    	}
	}


    @SuppressWarnings("deprecation")
	public static ArrayList<FreeBusyData> parseXMLFB(String xml, Date start, Date end, int interval  ) {
		ArrayList<FreeBusyData> fbs=new ArrayList<FreeBusyData>();
		
		try {
            /*
             * Create a new instance of the XML pull Parser using the factory
             * object
             */
            XmlPullParserFactory parserFact = XmlPullParserFactory.newInstance();

            /* Configure namespace awareness */
            parserFact.setNamespaceAware(true);
            XmlPullParser xpp = parserFact.newPullParser();
            /* Set the XML string as input */
            xpp.setInput(new StringReader(xml));
            /* current XML event */
            int currEvent = xpp.getEventType();
            String sEvent=xpp.getName();
            while (currEvent != XmlPullParser.END_DOCUMENT) {
            	if (currEvent==XmlPullParser.START_TAG)
            		sEvent=xpp.getName();
                // Only start tags named item are handed over; the helper consumes events up to
                // that item's end tag before this loop advances.
                if (currEvent == XmlPullParser.START_TAG && sEvent.equals("item")) {
                	processFBItemNode(xpp, fbs, start, end, interval);
                }
                currEvent = xpp.next();
            }
			CallLogger.Log("Parsed FB Information, found :" + fbs.size());
		}
		catch (Exception e) {
			// Any parse failure returns null rather than a partial list, so callers must handle
			// both null and an empty list.
			fbs=null;
		}
		return fbs;
	}
	
	private static void processFBItemNode(XmlPullParser xpp,
			ArrayList<FreeBusyData> fbs, Date start, Date end, int interval) throws XmlPullParserException, IOException {
		String sEmail=null;
		int currEvent = xpp.getEventType();
        String sEvent=xpp.getName();
        // Short-circuit evaluation means the name is only compared on end tags; the loop stops at
        // the closing item tag.
        while (currEvent != XmlPullParser.END_TAG || ! xpp.getName().equals("item")) {
        	if (currEvent==XmlPullParser.START_TAG)
        		sEvent=xpp.getName();
        	if (currEvent==XmlPullParser.START_TAG && sEvent.equals("email"))
            	sEmail= xpp.nextText();
            if (currEvent == XmlPullParser.START_TAG && sEvent.equals("fbdata")) {
            	String FBString= xpp.nextText();
            	// An item is kept only when an email element came before its fbdata within the
            	// same item and both texts are non-empty; entries built here carry no certificate.
            	if (!StoopidHelpers.isNullOrEmpty(FBString) && !StoopidHelpers.isNullOrEmpty(sEmail)) {
            		FreeBusyData fb=new FreeBusyData(sEmail, start, end, interval, FBString, null);
            		fbs.add(fb);
            	}
            }
            currEvent = xpp.next();
        }
	}
	public int getBlockColor(Calendar currcal) {
    	int i;
    	if (this.mFBInformation!=null && mFBInformation.length!=0) { 
	    	long millis = currcal.getTimeInMillis() - mStartTime.getTime();
	    	// The block index is elapsed time divided by the block length: with a 30-minute
	    	// interval, a time 95 minutes after the start gives 5,700,000 ms / 1,800,000 ms =
	    	// block 3. A negative index or one past the last code gets the not-available colour.
	    	int ioffs = (int)(millis / (mInterval*60L * 1000L));
	    	if (ioffs >= 0 && ioffs < mFBInformation.length)
	    		i = getColorForCode(mFBInformation[ioffs]);
	    	else
	    		i=FB_COLOR_NOTAVAIL;
    	}
    	else
    		i=FB_COLOR_NOT_FETCHED;
    	return i;
	}
	
    public static int getColorForCode(int code) {
    	int i;
		switch (code) {
		case 0:
			i=FB_COLOR_AVAILABLE;
			break;
		case 1:
			i=FB_COLOR_TENTATIVE;
			break;
			
		case 2:
			i= FB_COLOR_BUSY;
			break;
		case 3:
			i= FB_COLOR_OOF;
			break;
		// Any code other than 0, 1, 2, 3 or 5 falls here; the default sits before case 5, but that
		// does not change which case matches.
		default:
			i= FB_COLOR_NOTAVAIL;
			break;
		case 5:
			i= FB_COLOR_NOT_FETCHED;
			break;
		}
    	return i;
    }

	public String getLabel() {
		return (mbFetched) ? mSMTP : mSMTP + " " + MainApp.Instance.getString(R.string._fetching_);
	}
	public static String getNameForCode(int i) {
		switch (i) {
		case 0:
			return MainApp.Instance.getString(R.string.available);
		case 1:
			return MainApp.Instance.getString(R.string.tentative);
			
		case 2:
			return MainApp.Instance.getString(R.string.busy);
		case 3:
			return MainApp.Instance.getString(R.string.out_of_office);
		default:
			return MainApp.Instance.getString(R.string.not_found);
		case 5:
			return MainApp.Instance.getString(R.string.not_fetched);
		}
	}

	public static Date calculateEndDate(Date mStartDate, int mnDays) {
		// The 24L makes the product long, so 2 days adds 172,800,000 ms without int overflow.
		return new Date(mStartDate.getTime() + mnDays * 24L*60*60000);
	}

	/**
	 * Only the window changes; the stored codes are kept and are read against the new start and
	 * block size.
	 */
	public void setDates(Date startDate, int nDays, int blocksSizeMins) {
	    this.mStartTime = startDate;
	    this.mEndTime=calculateEndDate(startDate, nDays);
		this.mInterval = blocksSizeMins;
	}
}
