/*
 * Drives an expandable list of mail conversations: each group row is one conversation and its
 * children are that conversation's messages. The group cursor supplies a conversation id, counts
 * and a subject. getChildrenCursor queries the email content provider for the messages in that
 * conversation. The bind methods style each row by read state, theme attributes and per-message
 * flags. Child rows read cursor columns by fixed index, which follows the order of the projection
 * arrays, so those arrays and the index reads must change together. Taps on a child's checkbox
 * change the selection held statically in ViewEmail and start multiselect mode in that activity.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.SubViewCache;
import com.fennolix.nitroid.helpers.UIHelpers;

public class ConversationAdapter extends SimpleCursorTreeAdapter {

	/**
	 * This is static, so the zoom is shared by every instance. It multiplies the base sizes below;
	 * for example, 16 × 1.5 gives a 24sp subject.
	 */
	static float mCurrentZoomFactor = 1.0f;
	
	static float mBaseSubjectLineSP = 16;  
	static float mBaseFromWhoSP = 13;  
	
	/**
	 * A hand-off slot. The first getChildrenCursor call that finds mParentActivity null takes this
	 * activity and then clears the slot, so only one adapter consumes it.
	 */
	public static Activity mParentActivityTemp = null;
	
	/**
	 * Summary must stay last (index 17). The array below drops only that column, so indexes 0 to
	 * 16 mean the same thing in both arrays.
	 */
	static String[] childprojection = {"_id", "Subject", "StrFrom",
		"ReceivedOn", "IsSeen", "AttachmentCount", "MessageType",
		"Importance", "IsSentItem", "StrTo", "TruncatedBodySize", 
		"FlagStatus", "IsReplied", "IsForwarded", "MessageFlags", "EmailColor","IRMFlags", "Summary"};

	static String[] childprojectionNoSummary = {"_id", "Subject", "StrFrom",
		"ReceivedOn", "IsSeen", "AttachmentCount", "MessageType",
		"Importance", "IsSentItem", "StrTo", "TruncatedBodySize", 
		"FlagStatus", "IsReplied", "IsForwarded", "MessageFlags", "EmailColor","IRMFlags"};

	
	public Activity mParentActivity = null;  

	
	boolean bSelectorsEnabled = false;
	boolean bCheckBoxOnRightSide = false;
	/**
	 * Chooses both the child projection and whether the summary holder is shown.
	 */
	boolean bShowSummary = false;

	
	public ConversationAdapter(Activity act,
			   Cursor cursor,
			   int groupLayout, String[] groupFrom, int[] groupTo,
			   int childLayout, String[] childFrom, int[] childTo, boolean bSelector, boolean bRightSideCheckBox,
			   boolean bSummary) {

	    super(act, cursor, groupLayout, groupFrom, groupTo,
	          childLayout, childFrom, childTo);
	    
	    mParentActivity = act;
	    bSelectorsEnabled = bSelector;
	    bCheckBoxOnRightSide = bRightSideCheckBox;
	    bShowSummary = bSummary;

	}

	/**
	 * Column 1 of the group cursor is taken as the conversation id. Children are restricted to
	 * Direction 1 and to rows that are not search results, and they are sorted newest first.
	 */
	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
	     // Given the group, we return a cursor for all the children within that group

		 String s = groupCursor.getString(1);
		 // Without an activity, the query below has no context to run against, so the static
		 // hand-off is taken here.
		 Activity act = mParentActivity;
		 if (act == null)
		 {
			 act = mParentActivityTemp;
			 mParentActivity = mParentActivityTemp;
			 mParentActivityTemp = null;
		 }
		   
		
		   Cursor cursor = 
					StoopidHelpers.doPlatformQuery(act,
						 EmailColumns.CONTENT_URI,
						 bShowSummary ? childprojection: childprojectionNoSummary, 
			             "Direction=? and " +
			             "ConversationID=? AND (IsSearchResult is null OR IsSearchResult=0)",
			            new String[] { "1", s }, "ReceivedOn DESC");
		   
			return cursor;
	}
	
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
	                             boolean isExpanded) {
		// The group cursor columns used are: 4 for the encrypted subject, 3 for the message count
		// and 2 for the seen count. For example, a count of 5 with 3 seen gives nUnread 2, shown
		// as "Subject (2)" in bold.
		TextView tv = (TextView) view.findViewById(R.id.conversationTopic);
		String sSub = SecurityConfig.decrypt(cursor.getString(4));
		int nCount = cursor.getInt(3);
		int nSeen = cursor.getInt(2);
		int nUnread = nCount - nSeen;
		
		// Climbs three levels to the row's outer LinearLayout, so the cast depends on the group
		// layout's nesting.
		LinearLayout parlay =  (LinearLayout) tv.getParent().getParent().getParent(); 
		if (nUnread > 0)
		{
			// A null subject still gets the count, giving " (2)".
			sSub = (sSub != null ? sSub : "") + " ("+ nUnread+")";
		    tv.setTypeface(Typeface.DEFAULT,
                Typeface.BOLD);
		    parlay.setBackgroundColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailConversation_BG, MainApp.Instance.getResources().getColor(R.color.text_graybg)));
			tv.setTextColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailLine1Color_Default, Color.BLACK));

		}
		else
		{
		    tv.setTypeface(Typeface.DEFAULT,
	                Typeface.NORMAL);
 		    parlay.setBackgroundColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailConversation_BG_Read, MainApp.Instance.getResources().getColor(R.color.white)));
			tv.setTextColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailLine1Color_Read, Color.BLACK));
		}
		
		if (sSub != null)
			tv.setText(sSub);
		else
			tv.setText("");
		
	}
	  
	/**
	 * Fills one message row. The colors and fonts are set first by read state. Then the optional
	 * per-message color, the attachment, flag, importance and type icons, the checkbox, the date,
	 * the sender or recipient, and the summary follow.
	 */
	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
	                             boolean isLastChild) {
		
		TextView tv = (TextView) view.findViewById(R.id.subject);
		String sSub = SecurityConfig.decrypt(cursor.getString(1));
		if (sSub != null)
			tv.setText(sSub);
		else
			tv.setText("");
		 
		tv.setTextSize(mBaseSubjectLineSP * mCurrentZoomFactor);
		
		TextView timeStamp = (TextView)view.findViewById(R.id.EmailTimeStamp);
		// IsSeen (column 4) equal to 0 means unread; any other value is treated as read.
		int iSeen = cursor.getInt(4);	
		if (iSeen == 0)
		{
			timeStamp.setTextColor(MainApp.Instance.getResources().getColor(R.color.email_time));
			timeStamp.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

			// Child rows need four getParent calls, where group rows need three. The cast relies
			// on the child layout's nesting.
			LinearLayout parlay =  (LinearLayout) tv.getParent().getParent().getParent().getParent(); 
			LinearLayout tablay = (LinearLayout) parlay.findViewById(R.id.layCatTab);
			
			// The category tab is optional in the layout, so it is only painted when found.
			if (tablay != null) 
				tablay.setBackgroundColor(Color.rgb(0x00, 0xc8, 0x00)); //dkgreen
				

			UIHelpers.setThemedTextColor(mParentActivity, view, R.id.EmailBodySummary, 
					R.attr.EmailDescColor_UnRead, Color.BLACK);
			
			timeStamp.setTextColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailTimeColor_UnRead, MainApp.Instance.getResources().getColor(R.color.email_time)));
			UIHelpers.setThemedTextColor(mParentActivity, view, R.id.EmailFromWho, 
					R.attr.EmailFromColor_UnRead, Color.BLACK);
			tv.setTextColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailLine1Color_Default, Color.BLACK));
			parlay.setBackgroundColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailList_BG, MainApp.Instance.getResources().getColor(R.color.black)));
		}
		else
		{
			timeStamp.setTextColor(MainApp.Instance.getResources().getColor(R.color.text_gray));
			timeStamp.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			tv.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
			
			
			LinearLayout parlay =  (LinearLayout) tv.getParent().getParent().getParent().getParent(); 
			LinearLayout tablay = (LinearLayout) parlay.findViewById(R.id.layCatTab);
			
			if (tablay != null)
				tablay.setBackgroundColor(Color.TRANSPARENT);

			UIHelpers.setThemedTextColor(mParentActivity, view, R.id.EmailBodySummary, 
					R.attr.EmailDescColor_Read, Color.BLACK);
			
			timeStamp.setTextColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailTimeColor_Read, MainApp.Instance.getResources().getColor(R.color.text_gray)));
			UIHelpers.setThemedTextColor(mParentActivity, view, R.id.EmailFromWho,
					R.attr.EmailFromColor_Read, Color.BLACK);

			tv.setTextColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailLine1Color_Read, Color.BLACK));
			parlay.setBackgroundColor(UIHelpers.getThemedColor(mParentActivity, R.attr.EmailList_BG_Read, MainApp.Instance.getResources().getColor(R.color.text_graybg)));
		}
        
		// A nonzero EmailColor overrides the line-one color set by the read-state branch, which is
		// why this check comes after it.
		int iColor = cursor.getInt(15);	
        if (iColor != 0)
        {   	   
			tv.setTextColor(iColor);
        }
	    
        ImageView iv = (ImageView) view.findViewById(R.id.imgEmailPaperClip);
        int atts = cursor.getInt(5);
        if (atts > 0)
        {
        	iv.setVisibility(View.VISIBLE);
        }
        else
        {
        	iv.setVisibility(View.GONE);
        }

        iv = (ImageView) view.findViewById(R.id.imgEmailFlag);
        // FlagStatus 2 shows the flagged icon, 1 shows the completed icon, and any other value
        // hides it.
        int flag = cursor.getInt(11);
        if (flag == 2)
        {
        	iv.setImageResource(R.drawable.z_flagged);
        	iv.setVisibility(View.VISIBLE);
        }
        else if (flag == 1)
        {
        	iv.setImageResource(R.drawable.z_task_complete);
        	iv.setVisibility(View.VISIBLE);
        }
        else
        	iv.setVisibility(View.GONE);
		
        iv = (ImageView) view.findViewById(R.id.imgEmailImportance);
        // Importance 1 hides the icon, 0 shows the low-priority icon, and every other value shows
        // the high-importance icon.
        int imp = cursor.getInt(7);
        if (imp != 1)
        {
        	iv.setVisibility(View.VISIBLE);
        	if (imp == 0)
        		iv.setImageResource(R.drawable.priority_low);
        	else
        		iv.setImageResource(R.drawable.z_importance_high);
        }
        else
            iv.setVisibility(View.GONE);
            
        // The icon is made visible first; only a received message with no security, reply or
        // forward state hides it again. The type checks are tested in order, and the first match
        // chooses the icon.
        iv = (ImageView) view.findViewById(R.id.imgEmailType);
        int msgType = cursor.getInt(6);
        iv.setVisibility(View.VISIBLE);
        //Handle all ipm types here
        if (MailMessage.IsRecallReport(msgType))
        	iv.setImageResource(R.drawable.z_importance);
        else if (MailMessage.IsDeliveryNotification(msgType))
        	iv.setImageResource(R.drawable.z_importance);
        else if (MailMessage.IsMeetingCancel(msgType))
        	iv.setImageResource(R.drawable.z_calendar);
        else if (MailMessage.IsMeetingRequest(msgType))
        	iv.setImageResource(R.drawable.z_calendar);
        else if (MailMessage.IsCalendarMessage(msgType))
        	iv.setImageResource(R.drawable.z_calendar);
        else
        {
           	int iSentItem = cursor.getInt(8);
           	int isForwarded = cursor.getInt(13);
           	int isReplied = cursor.getInt(12);
           	int messageFlags = cursor.getInt(14);
           	int IRMFlags = cursor.getInt(16);
        	// Sent items always get the sent icon, whatever their security or reply flags.
        	if (iSentItem == 0)  //normal email
        	{
        		// Security marks take precedence over reply and forward, so a signed message that
        		// was replied to shows the secure icon.
        		if (MailMessage.isSMIMEEncrypted(messageFlags) ||
        			MailMessage.isIRMProtected(IRMFlags) ||
        			MailMessage.isSMIMESigned(messageFlags))
        		{
        			iv.setImageResource(R.drawable.z_secure);
        		}
        		else if (isReplied != 0)
        		{
        	        iv.setVisibility(View.VISIBLE);        		
        			iv.setImageResource(R.drawable.z_reply);
        		}
        		else if (isForwarded != 0)
        		{
        			iv.setVisibility(View.VISIBLE);
        			iv.setImageResource(R.drawable.z_forward);
        		}
                else
        		{
        			iv.setVisibility(View.GONE);
        		}
        	}
        	else
        		iv.setImageResource(R.drawable.email_to);
            	
        }
        
        /*Now the check-box stuff*/
		View lvHitLeft = SubViewCache.findAndCacheView(view, R.id.layCheckHitAreaLeft);
		View lvLeft = SubViewCache.findAndCacheView(view, R.id.laySelCheckLeft);

		View lvHitRight = SubViewCache.findAndCacheView(view, R.id.layCheckHitAreaRight);
		View lvRight = SubViewCache.findAndCacheView(view, R.id.laySelCheckRight);

		// Acts only on ACTION_UP, but it returns true for every event, so the hit area takes all
		// touches. The tag must be an Integer row id, and other tags are ignored.
		View.OnTouchListener checkListener = 
			    new View.OnTouchListener() {
			        public boolean onTouch(View v, MotionEvent event) {
			        	Object id = v.getTag();
			        	
			        	if (event.getAction() == MotionEvent.ACTION_UP)
			        	{
			        		if (id != null && id.getClass().equals(Integer.class))
			        		{
			            		if (mParentActivity instanceof ViewEmail)
			        			{
			        				ViewEmail.toggleSelectedID((Integer) id);
			        			}

			            		// The images are looked up under the touched hit area, so they
			            		// must be inside it for the refresh to reach them.
			            		ImageView ivl = (ImageView) SubViewCache.findAndCacheView(v, R.id.imgSelCheckLeft);
			            		ImageView ivr = (ImageView) SubViewCache.findAndCacheView(v, R.id.imgSelCheckRight);
			            		// The checkbox image is set from the mail list's selection state
			            		// after the toggle, not flipped locally.
			            		if (ViewEmail.isIdSelected((Integer) id))
						    	{
			            			if (ivl != null)
				            			ivl.setImageResource(R.drawable.btn_checked);
			            			if (ivr != null)
				            			ivr.setImageResource(R.drawable.btn_checked);
						    	}
						        else
						        {
						        	if (ivl != null)
						        		ivl.setImageResource(R.drawable.btn_unchecked);
			            			if (ivr != null)
			            				ivr.setImageResource(R.drawable.btn_unchecked);
						        }
			            		
			            		if (mParentActivity instanceof ViewEmail)
			        			{
			        				((ViewEmail) mParentActivity).startEmailMultiselect();
			        			}

			        		}
			        		
			        	}
			            return true;
			        }
			    };		
		// The left checkbox is always the one used. The right hit area is made unclickable and its
		// touch listener is removed, so a listener left from an earlier bind cannot fire.
		lvLeft.setVisibility(View.VISIBLE);
		lvHitLeft.setClickable(true);
		lvRight.setVisibility(View.GONE);		
		lvHitRight.setClickable(false);
		lvHitRight.setOnTouchListener(null);
		lvHitLeft.setOnTouchListener(checkListener);
		iv = (ImageView) SubViewCache.findAndCacheView(view, R.id.imgSelCheckLeft);
      	if (ViewEmail.isIdSelected(cursor.getInt(0)))
      		iv.setImageResource(R.drawable.btn_checked);
      	else
      		iv.setImageResource(R.drawable.btn_unchecked);
			
      	// Both hit areas carry the row _id, which the touch listener reads back as the selection
      	// key.
      	lvHitLeft.setTag(cursor.getInt(0));
      	lvHitRight.setTag(cursor.getInt(0));
		
		TextView tv1 = (TextView) view.findViewById(R.id.EmailTimeStamp);
		// ReceivedOn (column 3) is read as a long and passed to ViewEmail for short formatting.
		long lng = cursor.getLong(3);
		tv1.setText(ViewEmail.getDateStringShort(lng));
		
		
		tv = (TextView) view.findViewById(R.id.EmailFromWho);
		// Sent items show the recipients from StrTo (column 9) instead of the sender from StrFrom
		// (column 2).
		int iSentItem = cursor.getInt(8);
		
		if (iSentItem == 0)
		{
			String sFrom = cursor.getString(2);
			tv.setText(ViewEmail.formatFromWho(SecurityConfig.decrypt(sFrom)));
		}
		else
		{
			String sTo = cursor.getString(9);
			tv.setText(ViewEmail.formatToWho(SecurityConfig.decrypt(sTo)));
		}
		
		  /*Render the summary*/
		String sSummary = null;
		 try
		 {
			 // Column 17 exists only in the summary projection. Reading it from the shorter cursor
			 // may throw; the exception is caught and the summary stays null.
			 sSummary = cursor.getString(17);
		 } catch (Exception ex)
		 {}
		
		 LinearLayout llSummary = (LinearLayout) view.findViewById(R.id.EmailSummaryHolder);
		
		    tv = (TextView) view.findViewById(R.id.EmailBodySummary);
		    
			if (llSummary != null)
			{
				// The holder is hidden when the summary is null or empty, or when summaries are
				// turned off, even if the cursor has one.
				if (StoopidHelpers.isNullOrEmpty(sSummary) || !bShowSummary)
				{
					llSummary.setVisibility(View.GONE);
				}
				else
				{
			   		llSummary.setVisibility(View.VISIBLE);
					tv.setText(SecurityConfig.decrypt(sSummary));
				}
			}
		 
	}
}
