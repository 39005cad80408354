/*
 * Binds rows of an email cursor into list row views. bindView passes this adapter's flags to the
 * static bindEmailFields, which reads fixed column indexes and sets text, sizes, typefaces,
 * colours, backgrounds and icons on cached sub-views. Static state is shared by every instance:
 * the zoom factor that scales the text sizes, the selected message id used for big-screen
 * highlighting, and themed background resource ids that are resolved on first use and then reused.
 * zoomIn and zoomOut step the zoom factor and rebuild the scale matrix; rows pick up the new sizes
 * the next time they are bound.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.SubViewCache;
import com.fennolix.nitroid.helpers.UIHelpers;

public class EmailListAdapter extends SimpleCursorAdapter{
    
	/**
	 * Multiplier for the three base sizes below on every bind; for example, at 1.2 a 16 sp subject
	 * is drawn at 19.2 sp. zoomIn and zoomOut step it by 0.1 and stop changing it once it reaches
	 * 5.0 or 0.5.
	 */
	static float mCurrentZoomFactor = 1.0f;
	static float mBaseSubjectLineSP=16.0f;
	static float mBaseFromWhoSP=13.0f;
	static float mBaseTimestampSP=13.0f;
	
	/**
	 * zoomIn and zoomOut rebuild this with the current zoom factor on both axes; nothing in this
	 * class reads it.
	 */
	static Matrix mImageScaleMatrix = null;
	boolean bShowSummary=false;
	
	boolean bHighlightUnread=false;
	
	boolean bSelectorsEnabled=false;
	boolean bCheckBoxOnRightSide;
	boolean bHighlightSender = false;

	boolean bBigScreen = false;
	
	Activity parentActivity = null;
	
	/**
	 * Row id that gets the selection background, and only when the big-screen flag is set; because
	 * it is static, one selection is shared by all adapters.
	 */
	protected static long iSelectedID=-1;	
	
	public static void selectID(long iID){
		iSelectedID=iID;
	}
	
	public EmailListAdapter(Activity parentAct,int layout, Cursor c,String[] from, int[] to,boolean bSummary, boolean bSelectors, boolean bRightSideCheckBox,boolean highsender ,boolean bhighunread, boolean bIsBigScreen)
    {
		super(parentAct,layout, c, from, to);
		parentActivity=parentAct;
		bSelectorsEnabled=bSelectors;
		bHighlightSender=highsender;
		bHighlightUnread=bhighunread;
		bBigScreen = bIsBigScreen;
		bShowSummary = (bSummary||bIsBigScreen);  // always show summary in big screen...
		bCheckBoxOnRightSide=bRightSideCheckBox;
		// Clears the static resource caches, so the next call to each getter resolves it again
		// through this activity's theme.
		selResource=-1;
		readResource=-1;
		unreadResource=-1;
    }
    
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		EmailListAdapter.bindEmailFields(parentActivity, view,cursor,bShowSummary,bSelectorsEnabled,bCheckBoxOnRightSide,bHighlightSender,bHighlightUnread,bBigScreen);
	}
	
	/**
	 * Expects this column order: 0 id, 1 subject, 2 sender, 3 timestamp, 4 seen, 5 attachment
	 * count, 6 message type, 7 importance, 8 sent-item, 9 recipients, 11 flag state, 12 replied,
	 * 13 forwarded, 14 message flags, 15 text colour, 16 IRM flags, 17 category ids, 18 summary.
	 * Columns 16 and 18 are read inside try blocks, so a cursor that cannot supply them yields 0
	 * and null instead of failing.
	 */
	public static void bindEmailFields(Activity parentAct,View view, Cursor cursor,boolean bShowSummary,boolean bSelector,boolean bCheckBoxOnRightSide,boolean bHighlightSender,boolean bHighlightUnread,boolean bBigScreen){
		
		// tag the passed view with the email id
		view.setTag((int)cursor.getInt(0));
		int messageFlags = cursor.getInt(14);
		long IRMFlags = 0;
		try
		{
			// If column 16 cannot be read, the IRM flags stay 0.
			IRMFlags = cursor.getLong(16);
		}
		catch (Exception e) {
			IRMFlags = 0;
		}
		
		TextView tvSubject = (TextView)SubViewCache.findAndCacheView(view, R.id.subject);
		TextView tvFrom = (TextView)SubViewCache.findAndCacheView(view,R.id.EmailFromWho);
		
		// The highlighted view gets the subject text, with its own base size. With
		// highlight-sender set, the From view shows the subject at 13 sp × zoom, and the code
		// further down puts the sender into the subject view at 16 sp × zoom, so the two views
		// swap contents.
		TextView tv=tvSubject;
		if (bHighlightSender)
		{
			tv=tvFrom;
			tv.setTextSize(mBaseFromWhoSP*mCurrentZoomFactor);
		}
		else
			tv.setTextSize(mBaseSubjectLineSP*mCurrentZoomFactor);
		String sSub=cursor.getString(1);
		if(sSub!=null)
			tv.setText(SecurityConfig.decrypt(sSub));
		else
			tv.setText("");
		
		// Climbs four parents to the row container whose background marks read, unread or
		// selected; changing the layout nesting breaks this cast.
		final LinearLayout parlay =(LinearLayout)tv.getParent().getParent().getParent().getParent();
		
		int iSeen = cursor.getInt(4);
		// From here on, the typeface and colour steps act on the subject view whichever view holds
		// the subject text.
		tv=tvSubject;
		
		// Category corner fill
		String CatIDs=cursor.getString(17);
		LinearLayout tabcat = (LinearLayout)SubViewCache.findAndCacheView(parlay, R.id.layCategoryTab);
		
		if (tabcat!=null)
		{
			// Recycled rows may still carry an earlier message's category drawable, so it is
			// cleared before deciding whether this message has one.
			tabcat.setBackgroundDrawable(null);  // important as these are pre-recycled...
			
			if (CatIDs!=null && CatIDs.length()>0)
			{
				Drawable drw = CategoryManager.getCategoryDrawable(CatIDs);
				if (drw!=null)
					tabcat.setBackgroundDrawable(drw);
			}
			
		
		}
		
		
		TextView timeStamp = (TextView)SubViewCache.findAndCacheView(view, R.id.EmailTimeStamp);
		long iid = cursor.getLong(0);
		// Unread when column 4 is 0. The background is chosen in this order: big-screen selection
		// first, then the highlight-unread contact background (which also overrides the themed
		// colours with fixed black and gray), otherwise the themed unread background.
		if(iSeen==0){
			timeStamp.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		    
			LinearLayout tablay = (LinearLayout)SubViewCache.findAndCacheView(parlay, R.id.layCatTab);
			if (tablay!=null)
	    		tablay.setBackgroundColor(UIHelpers.getThemedColor(parentAct, R.attr.EmailUnreadIndicator,Color.rgb(0, 200, 0)));
			
		    tv.setTextColor(UIHelpers.getThemedColor(parentAct, R.attr.EmailLine1Color_Default, Color.BLACK));
	    	UIHelpers.setThemedTextColor(parentAct, view, R.id.EmailBodySummary, R.attr.EmailDescColor_UnRead, Color.BLACK);
	    	timeStamp.setTextColor(UIHelpers.getThemedColor(parentAct, R.attr.EmailTimeColor_UnRead, MainApp.Instance.getResources().getColor(R.color.email_time)));
	    	UIHelpers.setThemedTextColor(parentAct, view, R.id.EmailFromWho, R.attr.EmailFromColor_UnRead, Color.BLACK);
	    	
	    	if (iid == iSelectedID && bBigScreen)
		    {
				parlay.setBackgroundResource(getSelResource(parentAct));	// big screen s/w selection for unread
		    }
		    else
		    if (bHighlightUnread)
		    {
		    	// set background as contactbg
		    	parlay.setBackgroundDrawable(MainApp.Instance.getResources().getDrawable(R.drawable.contactbg));
		    	// make text colors black, or email-summary text gray
		    	tv.setTextColor(Color.BLACK);
		    	((TextView)SubViewCache.findAndCacheView(view, R.id.EmailBodySummary)).setTextColor(Color.GRAY);
			    ((TextView)SubViewCache.findAndCacheView(view, R.id.EmailFromWho)).setTextColor(Color.GRAY);
			    
			    timeStamp.setTextColor(MainApp.Instance.getResources().getColor(R.color.email_time));
		    }
		    else
		    	parlay.setBackgroundResource(getUnreadResource(parentAct));
		}
		else
		{
			// The read branch undoes what an unread bind may have left on a recycled row: normal
			// typeface, read colours, zero padding and a transparent indicator tab.
			timeStamp.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		    
			tv.setTextColor(UIHelpers.getThemedColor(parentAct, R.attr.EmailLine1Color_Read, Color.BLACK));
			UIHelpers.setThemedTextColor(parentAct, view, R.id.EmailBodySummary, R.attr.EmailDescColor_Read, Color.BLACK);
		    timeStamp.setTextColor(UIHelpers.getThemedColor(parentAct, R.attr.EmailTimeColor_Read, MainApp.Instance.getResources().getColor(R.color.text_gray)));
		    UIHelpers.setThemedTextColor(parentAct, view, R.id.EmailFromWho, R.attr.EmailFromColor_Read, Color.BLACK);
		    
		    tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		    
		    
		    
		    if (iid == iSelectedID && bBigScreen)
		    {
				parlay.setBackgroundResource(getSelResource(parentAct));
		    }
		    else
		    {
		    	parlay.setBackgroundResource(getReadResource(parentAct));
		    }
				
		    
		    parlay.setPadding(0,0,0,0);
		    
		    LinearLayout tablay = (LinearLayout)SubViewCache.findAndCacheView(parlay, R.id.layCatTab);
			if (tablay!=null)
				tablay.setBackgroundColor(Color.TRANSPARENT);
		}
		
		// A non-zero colour in column 15 overrides the subject colour chosen above; 0 keeps the
		// themed colour.
		int iColor=cursor.getInt(15);
		if (iColor!=0)
			tv.setTextColor(iColor);
		
		ImageView iv=(ImageView)SubViewCache.findAndCacheView(view, R.id.imgEmailPaperClip);
	    int atts=cursor.getInt(5);
	    if(atts>0)
	    	iv.setVisibility(View.VISIBLE);
	    else
	    	iv.setVisibility(View.GONE);
	    
	    iv=(ImageView)SubViewCache.findAndCacheView(view, R.id.imgEmailFlag);
	    // A value of 2 shows the flagged icon, 1 shows the completed icon, and any other value
	    // hides it.
	    int flag=cursor.getInt(11);
	    if(flag==2){
	    	iv.setImageResource(R.drawable.z_flagged);
	    	iv.setVisibility(View.VISIBLE);
	    }
	    else if(flag==1){
	    	iv.setImageResource(R.drawable.z_task_complete);
	    	iv.setVisibility(View.VISIBLE);
	    }
	    else
	    	iv.setVisibility(View.GONE);
	    
	    iv=(ImageView)SubViewCache.findAndCacheView(view, R.id.imgEmailImportance);
	    // A value of 1 hides the icon, 0 shows the low-priority icon, and any other value shows
	    // the high-importance icon.
	    int imp=cursor.getInt(7);
	    if(imp!=1){
	    	iv.setVisibility(View.VISIBLE);
		    if(imp==0)
		    	iv.setImageResource(R.drawable.priority_low);
		    else
		    	iv.setImageResource(R.drawable.z_importance_high);
	    }
	    else
	    	iv.setVisibility(View.GONE);
	    
	    // imgEmailType
	    
	    iv=(ImageView)SubViewCache.findAndCacheView(view, R.id.imgEmailType);
	    // Recall and delivery reports show the importance icon, and meeting or calendar messages
	    // show the calendar icon. For other received mail, S/MIME or IRM protection shows the
	    // secure icon; otherwise reply wins over forward when both are set, and the icon is hidden
	    // when neither is set. Sent items show the outgoing icon.
	    int msgType = cursor.getInt(6);
	    iv.setVisibility(View.VISIBLE);
	    
	    if(MailMessage.IsRecallReport(msgType) || MailMessage.IsDeliveryNotification(msgType))
	    {
	    	iv.setImageResource(UIHelpers.getThemedResource(parentAct,R.attr.EmailList_ImgImportance, R.drawable.z_importance));
	    }
	    else if(MailMessage.IsMeetingCancel(msgType) || MailMessage.IsMeetingRequest(msgType) || MailMessage.IsCalendarMessage(msgType))
	    {
	    	iv.setImageResource(UIHelpers.getThemedResource(parentAct,R.attr.EmailList_ImgCalendar, R.drawable.z_calendar));
	    }
	    else 
	    {
	    	int iSentItem = cursor.getInt(8);
	    	int isForwarded = cursor.getInt(13);
	    	int isReplied = cursor.getInt(12);
	    	if (iSentItem == 0 )
	    	{
	    		if (!MailMessage.isSMIMEEncrypted(messageFlags) && !MailMessage.isSMIMESigned(messageFlags) && !MailMessage.isIRMProtected(IRMFlags))
	    		{
	    	    	if (isReplied != 0)
	    	    	{
	    	    		iv.setVisibility(View.VISIBLE);
	    	    		iv.setImageResource(UIHelpers.getThemedResource(parentAct,R.attr.EmailList_ImgReply, R.drawable.z_reply));
	    	    	}
	    	    	else if (isForwarded != 0)
	    	    	{
	    	    		iv.setVisibility(View.VISIBLE);
	    	    		iv.setImageResource(UIHelpers.getThemedResource(parentAct,R.attr.EmailList_ImgForward, R.drawable.z_forward));
	    	    	}
	    	    	else
	    	    	{
	    	    		iv.setVisibility(View.GONE);
	    	    	}
	    		} // not smime & irm protected
	    		else 
	    			iv.setImageResource(UIHelpers.getThemedResource(parentAct,R.attr.EmailList_ImgSecure, R.drawable.z_secure));
		    } // not a sent item
	    	else
	    		iv.setImageResource(R.drawable.email_to);
	    	
	    	if (!MailMessage.isSMIMESigned(messageFlags) && !MailMessage.isSMIMEEncrypted(messageFlags) && !MailMessage.isIRMProtected(IRMFlags))
	    	{
	    	}
	    	
	    }
	    
	    // setup multi-select
	    
	    View lvHitLeft=(View)SubViewCache.findAndCacheView(view, R.id.layCheckHitAreaLeft);
	    View lvLeft=(View)SubViewCache.findAndCacheView(view, R.id.laySelCheckLeft);
	    
	    View lvHitRight=(View)SubViewCache.findAndCacheView(view, R.id.layCheckHitAreaRight);
	    View lvRight=(View)SubViewCache.findAndCacheView(view, R.id.laySelCheckRight);
	    
	    // Recycled rows may keep listeners and visibility from a bind with selection on, so with
	    // selectors off both check areas are hidden and their hit areas made unclickable. With
	    // selectors on, the hit areas are tagged with the message id.
	    if (!bSelector)
	    {
	    	lvLeft.setVisibility(View.GONE);
	    	lvHitLeft.setOnTouchListener(null);
	    	lvHitLeft.setClickable(false);
	    	
	    	lvRight.setVisibility(View.GONE);
	    	lvHitRight.setOnTouchListener(null);
	    	lvHitRight.setClickable(false);
	    	
	    	
	    }
	    else
	    {
	    	lvHitLeft.setTag((int)cursor.getInt(0));
	    	lvHitRight.setTag((int)cursor.getInt(0));
	    }
	    	
	    tv=timeStamp;
		long lng = cursor.getLong(3);
		tv.setText(ViewEmail.getDateString(lng));
		tv.setTextSize(mBaseTimestampSP*mCurrentZoomFactor);
		
		// Second half of the swap described above: the non-highlighted view receives the sender or
		// recipients.
		tv=tvFrom;		// default
		if (bHighlightSender)
		{
			tv=tvSubject;
			tv.setTextSize(mBaseSubjectLineSP*mCurrentZoomFactor);
		}
		else
			tv.setTextSize(mBaseFromWhoSP*mCurrentZoomFactor);
		
		// Received mail shows the decrypted sender from column 2; sent items (column 8 non-zero)
		// show the decrypted recipients from column 9.
		int iSentItem = cursor.getInt(8);
		if (iSentItem == 0 )
		{
			String sFrom=cursor.getString(2);
			tv.setText(ViewEmail.formatFromWho(SecurityConfig.decrypt(sFrom)));
		}
		else
		{
			String sTo=cursor.getString(9);
			tv.setText(ViewEmail.formatToWho(SecurityConfig.decrypt(sTo)));
		}
		
		// Summary, index 18 of this cursor
		String sSummary=null;
		try{
			sSummary=cursor.getString(18);
		}catch(Exception ex){sSummary=null;}
	    LinearLayout llSummary=(LinearLayout)SubViewCache.findAndCacheView(view, R.id.EmailSummaryHolder);
	    
	    tv=(TextView)SubViewCache.findAndCacheView(view, R.id.EmailBodySummary);
	    if(llSummary!=null)
	    {
	    	// Because && binds tighter than ||, the summary is hidden when it is empty, when
	    	// summaries are off, or when the message is S/MIME signed or encrypted and not marked
	    	// updated. An IRM-protected summary is replaced with a fixed string.
	    	if(StoopidHelpers.isNullOrEmpty(sSummary)||!bShowSummary|| (MailMessage.isSMIMESigned(messageFlags) || MailMessage.isSMIMEEncrypted(messageFlags)) && !MailMessage.isSMIMEUpdated(messageFlags))
	    	{
	    		llSummary.setVisibility(View.GONE);	
	    	}
	    	else
	    	{
	    		llSummary.setVisibility(View.VISIBLE);	
	    		if ( MailMessage.isIRMProtected(IRMFlags) )
	    			tv.setText(R.string._protected_message_);
	    		else
	    			tv.setText(SecurityConfig.decrypt(sSummary));
	    	}
	    }
		
	}
	
	/**
	 * Cached drawable or colour resource ids; -1 means not yet resolved.
	 */
	private static int selResource=-1;
	private static int readResource=-1;
	private static int unreadResource=-1;
	
 
	
	/**
	 * Resolves the themed attribute, with a fallback, only on the first call after a reset; later
	 * calls return the cached id and do not use the activity they are passed.
	 */
	protected static int getSelResource(Activity act)
	{
		if (selResource==-1)
		{
			selResource=UIHelpers.getThemedResource(act, R.attr.SelectedRowResource, R.drawable.aagrad_selrow);
		}
		return selResource;
	}
	
	protected static int getReadResource(Activity act)
	{
		if (readResource==-1)
		{
			readResource=UIHelpers.getThemedResource(act, R.attr.EmailList_BG_Read, R.color.translucentwhite);
		}
		return readResource;
	}
	
	protected static int getUnreadResource(Activity act)
	{
		if (unreadResource==-1)
		{
			unreadResource=UIHelpers.getThemedResource(act, R.attr.EmailList_BG, R.color.translucentwhite);
		}
		return unreadResource;
	}
	
	/**
	 * At 5.0 or above, the zoom factor is clamped to 5.0 and the method returns false; otherwise
	 * it adds 0.1 and returns true. The finally block rebuilds the matrix in both cases, so a step
	 * from 1.0 yields a 1.1 by 1.1 scale.
	 */
	static boolean zoomIn()
	{
		try
		{
			if (mCurrentZoomFactor>=5.0f)
			{
				mCurrentZoomFactor=5.0f;
				return false;
			}
			mCurrentZoomFactor+=0.1f;
			return true;
		}
		finally
		{
			mImageScaleMatrix = new Matrix();
			mImageScaleMatrix.setScale(mCurrentZoomFactor, mCurrentZoomFactor);
		}

	}
	
	/**
	 * Mirror of zoomIn: at 0.5 or below, the zoom factor is clamped to 0.5 and the method returns
	 * false; otherwise it subtracts 0.1. The matrix is rebuilt either way.
	 */
	static boolean zoomOut()
	{
		try
		{
			if (mCurrentZoomFactor<=0.5f)
			{
				mCurrentZoomFactor=0.5f;
				return false;
			}
			mCurrentZoomFactor-=0.1f;
			return true;
		}
		finally
		{
			mImageScaleMatrix = new Matrix();
			mImageScaleMatrix.setScale(mCurrentZoomFactor, mCurrentZoomFactor);
		}

	}
	
}
