/*
 * Drives a day-style calendar screen that hosts a scrollable day view, lets the user drag it
 * sideways to move to the previous or next day, and shows a bar for the selected event. The
 * selected event and task fields decide which context-menu items appear and what each choice acts
 * on. Edit, copy and view choices start activities by intent action with the item id as an extra.
 * Deletes and meeting responses are written to the local database as pending records by static
 * helpers, which then start a background refresh; onCreate must run before the other methods
 * because it loads every view reference.
 */
package com.fennolix.nitroid.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fennolix.activesync.ASResponseSync;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.DlgMeetingResponse;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.ShowTask;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

/**
 * Base activity for sliding calendar views; showDay and addEvent do nothing here and resized is
 * empty, so any real behaviour for them comes from overrides.
 */
public class SliderViewBase extends CalendarViewBase {
	
	
	/**
	 * Pane that the context menu is registered on and that the event bar is added to and removed
	 * from as the selection changes.
	 */
	protected LinearLayout mflipperPane = null;
	LinearLayout mPaneHeader = null;
	TextView mHeader = null;
	protected ScrollView mFlipScrollview = null;
	ListView mAgendaListview = null;
	LinearLayout mAgendaLayoutView = null;
	LinearLayout mEventBar = null;
	LinearLayout mViewParent = null;
	LinearLayout mViewAllDayHolder = null;
	
	/**
	 * Vertical scroll offset recorded just before a drag switches day; -1 means nothing has been
	 * recorded yet.
	 */
	protected int savedScrollPosY = -1;
	
	/**
	 * setContent has to run before the findViewById calls, or every lookup below returns null.
	 */
	@Override
	public void onCreate(Bundle SavedInstanceState) {
		super.onCreate(SavedInstanceState);
		setContent();
		mflipperPane = (LinearLayout)findViewById(R.id.flipperPane);
		
		mPaneHeader = 	(LinearLayout)findViewById(R.id.paneHdr);
		mEventBar = (LinearLayout)findViewById(R.id.paneEvent);
		
		mAgendaListview = (ListView)findViewById(R.id.lstAppointments);
		mAgendaLayoutView = (LinearLayout)findViewById(R.id.layAppointments);
		mViewParent = (LinearLayout)findViewById(R.id.lvViewParent);
		mViewAllDayHolder = (LinearLayout)findViewById(R.id.lvViewAllDayHolder);
		mFlipScrollview = (ScrollView)findViewById(R.id.viewScroll);
		mHeader = (TextView)findViewById(R.id.calHeader);
		
		mflipperPane.setLongClickable(true);
		
	}
	/**
	 * Layout hook that subclasses can override; the helper installs the view_flipper layout and
	 * catches errors raised while inflating it.
	 */
	protected void setContent()
	{
		StoopidHelpers.setContentViewWithCatch(this, R.layout.view_flipper);
	}
	
	/**
	 * Shows the header (blue background when bReverse is set), swaps in the all-day block or hides
	 * its holder when alldays is null, and replaces the scroll view's child with the given view.
	 * With bScrollTo set, it tries to keep the previous vertical offset.
	 */
	protected void initializeView(String header,final FlippableView view,AllDayBlock alldays,boolean bScrollTo,boolean bReverse)
	{
		registerForContextMenu(mflipperPane);
		mHeader.setVisibility(View.VISIBLE);
		mHeader.setText(header);
		if (bReverse)
			mHeader.setBackgroundColor(Color.BLUE);
		else
			mHeader.setBackgroundColor(Color.TRANSPARENT);
		
		// A null alldays hides the holder but leaves its old children in place, since they are
		// only removed when a new block arrives.
		mViewAllDayHolder.setVisibility(alldays==null?View.GONE:View.VISIBLE);
		if (alldays!=null)
		{
			mViewAllDayHolder.removeAllViews();
			mViewAllDayHolder.addView(alldays);
		}
		
		if (view!=null)
		{
			
			// The offset is read before the old child is removed, so the new day opens at the same
			// height the old one was showing.
			int ipos=mFlipScrollview.getScrollY();
			mFlipScrollview.removeAllViews();
			if (mFlipScrollview.getChildCount()>0)
			{
				mFlipScrollview.getChildAt(0);
				
			}
			// Width fills the scroll view and height wraps the content, so the view can be taller
			// than the screen and scroll vertically.
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(params);
			mFlipScrollview.addView(view);
			view.setLongClickable(true);
			if (bScrollTo)
			{
				DisplayMetrics dm = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				// When the old view was at the top (offset 0 or less), the new view's own
				// preferred position is used; for example, if getScrollPosition returns 480, the
				// pane scrolls to y=480. A result of 0 or less leaves the scroll unchanged.
				if (ipos<=0)
				{
					ipos = view.getScrollPosition();
				}
				if (ipos>0)
				{
					// Final copy so the delayed runnable can capture the offset.
					final int scrollpos = ipos;
					
					mFlipScrollview.scrollTo(0,scrollpos);
					// scroll again once the new view has been laid out
					mFlipScrollview.postDelayed(new Runnable() {
						
					
						public void run() {
							mFlipScrollview.scrollTo(0,scrollpos);
							
						}
					},200);
				}
			}
				
		}
	
		
	}
	
	/**
	 * Moves the day content sideways by x pixels while a drag is in progress and shows a 128 px
	 * arrow strip in the space it uncovers. For x=200 the left arrow shows and the strip sits at
	 * 72..200. For x=-200 in a 480 px holder the content ends at 280, and the strip is placed at
	 * 280..408 with the right arrow shown.
	 */
	@Override
	protected void scrollToX(int x) {
		LinearLayout llarrows = (LinearLayout)findViewById(R.id.lvNextDay);
		
		ImageView ivleft = (ImageView)findViewById(R.id.img_prev);
		ImageView ivright = (ImageView)findViewById(R.id.img_next);
		ivleft.setVisibility(x>0?View.VISIBLE:View.GONE);
		ivright.setVisibility(x<0?View.VISIBLE:View.GONE);
		
		AbsoluteLayout al = (AbsoluteLayout)findViewById(R.id.flipHolder);
		if (x>0)
		{
			
			llarrows.setLayoutParams(new AbsoluteLayout.LayoutParams(128,llarrows.getHeight(), x-128,0));
		} 
		if (x<0)
		{
			llarrows.setLayoutParams(new AbsoluteLayout.LayoutParams(128,llarrows.getHeight(), al.getWidth()+x,0));
		}
		
		// The view parent and the agenda layout get the holder's full size at the same offset, so
		// whichever is showing slides as one piece.
		mViewParent.setLayoutParams(new AbsoluteLayout.LayoutParams(al.getWidth(),al.getHeight(), x,0));
		mAgendaLayoutView.setLayoutParams(new AbsoluteLayout.LayoutParams(al.getWidth(),al.getHeight(), x,0));
		
	}
	
	/**
	 * When a drag ends, hides both arrows and snaps both layouts back to fill the holder at the
	 * origin. Only a drag beyond 128 px, the arrow strip's width, changes day: +150 calls prevDay,
	 * -150 calls nextDay, and +100 just snaps back. The scroll offset is recorded before the day
	 * change.
	 */
	@Override
	protected void endScroll(int currentScrollX) {
		
		
		ImageView ivleft = (ImageView)findViewById(R.id.img_prev);
		ImageView ivright = (ImageView)findViewById(R.id.img_next);
		ivleft.setVisibility(View.GONE);
		ivright.setVisibility(View.GONE);
		AbsoluteLayout layout = (AbsoluteLayout)findViewById(R.id.flipHolder);
		mViewParent.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,AbsoluteLayout.LayoutParams.FILL_PARENT,0,0));
		mAgendaLayoutView.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.FILL_PARENT,AbsoluteLayout.LayoutParams.FILL_PARENT,0,0));
		
		if (currentScrollX>128)
		{
			savedScrollPosY = mFlipScrollview.getScrollY();
			prevDay();
		}
		else if (currentScrollX<-128)
		{
			savedScrollPosY = mFlipScrollview.getScrollY();
			nextDay();
		}
		
	}
	/**
	 * Selected event and task that the context menu and its handlers act on; both start as null.
	 */
	Event mCurrentEvent = null;
	Task mCurrentTask = null;
	
	/**
	 * A null event clears the selection, removes the event bar and the pane's click listener, and
	 * relayouts. Otherwise it stores the event, fills the bar's subject, timing and location
	 * (empty text when Location is null), and makes a tap on the bar open that event.
	 */
	public void updateSelectedEvent(Event currentEvent)
	{
		if (currentEvent==null)
		{
			mCurrentEvent = null;
			mflipperPane.removeView(mEventBar);
			mflipperPane.setOnClickListener(null);
			refreshAll();
		}
		else
		{
			mCurrentEvent = currentEvent;
			mEventBar.setVisibility(View.VISIBLE);
			// The bar may already be a child of the pane from an earlier selection; Android's
			// addView throws in that case, and the error is swallowed so the existing bar is kept.
			try
			{
				mflipperPane.addView(mEventBar);
			}
			catch(Exception ex)
			{
			}
			
			TextView txtAppointmentName = (TextView)findViewById(R.id.txtAppointmentName);
			TextView txtAppointmentTime = (TextView)findViewById(R.id.txtAppointmentTime);
			TextView txtAppointmentLoc = (TextView)findViewById(R.id.txtAppointmentLocation);
			
			txtAppointmentName.setText(currentEvent.Subject);
			txtAppointmentTime.setText(currentEvent.getTimingString());
			txtAppointmentLoc.setText(currentEvent.Location!=null?currentEvent.Location:"");
			
			mflipperPane.requestLayout();
			refreshAll();
			// Final copies captured by the listener, so a tap opens the event that was selected
			// when the bar was filled.
			final Event shownEvent = currentEvent;
			final SliderViewBase base = this;
			mEventBar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				startEventView((Activity)base, shownEvent._id);
				
			}
			});
			
		}
		
	}
	
	/**
	 * Opens an event by implicit intent: the action string plus the item id stored as a long
	 * extra.
	 */
	public static void startEventView(Activity act,long itemid)
	{
		Intent data = new Intent();
		data.putExtra("windroid.extra.ITEM_ID",itemid);
		data.setAction("windroid.SHOW_EVENT");
		act.startActivity(data);
		
	}
	
	/**
	 * Scrolls as little as needed to bring the row spanning visibleYStart..visibleYStart+rowHeight
	 * into view. With scrollY=300 and a 400 px viewport (300..700), a row at 650 with height 100
	 * ends at 750, so the view scrolls to 350. A row starting at 200 scrolls to 200.
	 */
	public void ensureRectVisible(int visibleYStart, int rowHeight)
	{
		int topy = mFlipScrollview.getScrollY();
		if (topy>visibleYStart)
		{
			mFlipScrollview.smoothScrollTo(0, visibleYStart);
		}
		
		else if (mFlipScrollview.getHeight()+topy<visibleYStart + rowHeight)
		{
			mFlipScrollview.smoothScrollTo(0, visibleYStart + rowHeight - mFlipScrollview.getHeight());
		}
	}
	
	/**
	 * Scrolls down three rows, clamped so the bottom never passes 24 rows of content. With
	 * rowHeight 60 (content 1440), viewport 400 and topy 1000, the sum 1000+400+180=1580 exceeds
	 * 1440, so toscroll becomes 40 and the target is 1040.
	 */
	public void pageDown(int rowHeight)
	{
		int toscroll=rowHeight*3;
		int topy = mFlipScrollview.getScrollY();
		
		if ((mFlipScrollview.getHeight()+topy+toscroll)>(rowHeight*24))
		{
			toscroll = (rowHeight*24)-topy-mFlipScrollview.getHeight();
		}
		
		mFlipScrollview.smoothScrollTo(0, topy + toscroll);
		
	}
	
	public void pageUp(int rowHeight)
	{
		
		int toscroll=-(rowHeight*3);
		int topy = mFlipScrollview.getScrollY();
		// Moves up three rows but never above the top: with topy 100 and rowHeight 60,
		// max(-180,-100) gives -100, so the target is 0.
		toscroll = Math.max(-(rowHeight*3),-topy); 
		mFlipScrollview.smoothScrollTo(0, topy + toscroll);
		
	}

	
	
	
	/**
	 * forceLayout marks the pane's layout as stale so the requested pass measures it again, rather
	 * than reusing cached sizes.
	 */
	public void refreshAll() {
		mflipperPane.forceLayout();
		mflipperPane.requestLayout();
		
	}
	public void showDay(Date startDate)
	{
	}
	

/**
 * Any exception while building the menu is swallowed, so the menu shows whatever items were added
 * before it.
 */
@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
   
        try
        {
                onContextMenuRequested(menu);
           
        }
        catch(Exception ex)
        {
        	
        }
        
	}

/**
 * Lite builds add no items at all. Item ids are the string resource ids also used as titles, and
 * onContextItemSelected matches on those same ids. Edit, copy, delete, series, categorize and
 * respond items appear only while an event is selected.
 */
protected void onContextMenuRequested(Menu mnu) {
	if (LicenseHelpers.IsLite()) return;
	mnu.add(0,R.string.cmenu_event_add,1,R.string.cmenu_event_add);
	if (mCurrentEvent!=null)
	{
		mnu.add(0,R.string.cmenu_event_edit,2,R.string.cmenu_event_edit);
		mnu.add(0,R.string.make_a_copy,2,R.string.make_a_copy);
		
		// Provider looked up by a fixed account name; categorize is offered only when it reports
		// category support.
		BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
		
		// Edit-series appears for a recurrence root (IsRecurrence) or for an occurrence
		// (RecurrenceParent set).
		if (mCurrentEvent.IsRecurrence || mCurrentEvent.RecurrenceParent!=null)
			mnu.add(0,R.string.cmenu_event_edit_series,2,R.string.cmenu_event_edit_series);
		
		if (bsp.supportsCategories())
		{
			mnu.add(0,R.string.cmenu_event_categorize,3,R.string.cmenu_event_categorize);
		}
		mnu.add(0,R.string.cmenu_event_delete,4,R.string.cmenu_event_delete);
	
		// Respond is offered only when the user is not the organizer.
		if (!mCurrentEvent.IsOrganizer )
		{
			mnu.add(0,R.string.cmenu_event_respond,5,R.string.cmenu_event_respond);
		}
	}
	
	
	
}

	/**
	 * Dispatches on the chosen item's id. It always returns true, and any exception thrown by a
	 * branch is swallowed. Each task branch acts only when mCurrentTask is non-null.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem menuItem)
	   {
		   try
		   {
			   Intent data = new Intent();
			   
			   if (menuItem.getItemId()==R.string.cmenu_task_edit)
			   {
				   
				   if (mCurrentTask!=null)
				   {
					   Intent intent = new Intent();
					   intent.putExtra("windroid.extra.ITEM_ID",(long)mCurrentTask._id);
					   intent.setAction("windroid.EDIT_TASK");
					   startActivity(intent);
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_task_open)
			   {
				   if (mCurrentTask!=null)
				   {
					   Intent intent = new Intent();
					   intent.putExtra("windroid.extra.ITEM_ID",(long)mCurrentTask._id);
					   intent.setAction("windroid.SHOW_TASK");
					   startActivity(intent);
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_task_delete)
			   {
				   if (mCurrentTask!=null)
				   {
					   delTaskAfterConfirm();
					   refreshEvents(false);
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_task_complete)
			   {
				   if (mCurrentTask!=null)
				   {
					   // Complete and incomplete pass status codes 4 and 5 to
					   // ShowTask.setTaskStatus.
					   ShowTask.setTaskStatus(4,mCurrentTask);
					   refreshEvents(false);
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_task_incomplete)
			   {
				   if (mCurrentTask!=null)
				   {
					   ShowTask.setTaskStatus(5,mCurrentTask);
					   refreshEvents(false);
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_task_categorize)
			   {
				   if (mCurrentTask!=null)
				   {
					   categorizeTask();
					   refreshEvents(false);
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_event_add)
			   {
				   // The new event is seeded with the selected event's start time, or null when no
				   // event is selected.
				   addEvent(mCurrentEvent!=null?mCurrentEvent.StartDateTime:null);
			   }
			   else if (menuItem.getItemId()==R.string.make_a_copy)
			   {
				   // A copy uses the same edit action as a plain edit, plus the COPY_ITEM flag.
				   data.putExtra("windroid.extra.ITEM_ID",(long)mCurrentEvent._id);
				   data.putExtra("windroid.extra.COPY_ITEM",true);
				   data.setAction("windroid.EDIT_EVENT");
				   startActivity(data);
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_event_edit)
			   {
				   Intent intent = new Intent();
				   intent.putExtra("windroid.extra.ITEM_ID",(long)mCurrentEvent._id);
				   intent.setAction("windroid.EDIT_EVENT");
				   startActivity(intent);
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_event_edit_series)
			   {
				   if (mCurrentEvent.IsRecurrence || mCurrentEvent.RecurrenceParent!=null)
				   {
					   Intent intent = new Intent();
					   SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
					   Event evt = mCurrentEvent;
					   // For an occurrence, the series root is loaded by its RecurrenceParent id;
					   // a recurrence root is edited directly. If the lookup finds nothing, no
					   // activity starts.
					   if (mCurrentEvent.RecurrenceParent!=null)
					   {
						   evt  = Event.getEventForID(db,mCurrentEvent.RecurrenceParent);
					   }
					   
					   if (evt!=null)
					   {
						   intent.putExtra("windroid.extra.ITEM_ID",(long)evt._id);
						   intent.putExtra("windroid.extra.EDIT_SERIES",true);
						   intent.setAction("windroid.EDIT_EVENT");
						   startActivity(intent);
					   }
				   }
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_event_delete)
			   {
				   delEventAfterConfirm();
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_event_respond)
			   {
				  
				   respondEvent();
			   }
			   else if (menuItem.getItemId()==R.string.cmenu_event_categorize)
			   {
				  
				   categorize();
			   }
			   
			   return true;
		   }
		   catch(Exception ex)
		   {
			   
			   return true;
		   }
	   }

/**
 * Hands the task and its current category ids to Categorizer. Failures are only logged, and the
 * refresh is left to the caller.
 */
private void categorizeTask() {
	
	if (mCurrentTask!=null)
	{
		try
		{
			Categorizer catz = new Categorizer();
			catz.setCategories(mCurrentTask,mCurrentTask.CatIDs, null, this);
			
			
		} 
		catch(Exception ex)
		{
			Log.e("WND-DBG","Exception marking task:"+ ex.getMessage());
		}
	}
		
}


/**
 * Asks for confirmation; only the Yes button calls delTask, and No just closes the dialog.
 */
private void delTaskAfterConfirm()
{
	if (mCurrentTask!=null)
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		
		bldr.setTitle(R.string.delete_);
		bldr.setMessage(R.string.are_you_sure_you_want_to_delete_this_task_);
		bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
		
			public void onClick(DialogInterface dialog, int which) {
				delTask();
				
			}

		
			
		});
		bldr.setNegativeButton(R.string.no, null);
		bldr.show();
		
	}
	
}

/**
 * Saves a new Task row that records the deletion, with the server-side id and change key copied
 * from the current task and codes 3, 2 and 2 for operation, direction and status. It then removes
 * the local row by _id.
 */
protected void delTask() {
	if (mCurrentTask !=null)
	{
		SQLiteDatabase db =  BaseServiceProvider.getDatabase(this, false);
		
		
		try
		{
			Task cnt = new Task();
			
			cnt.Operation = 3;
			cnt._id = -1;
			cnt.OriginalTaskID = mCurrentTask.TaskID;
			cnt.OriginalTaskChangeKey = mCurrentTask.TaskChangeKey;
			// Gives the pending record its own TaskID, taken from the current time in
			// milliseconds.
			cnt.TaskID = "" + Calendar.getInstance().getTime().getTime();
			cnt.Direction = 2;
			cnt.Status = 2;
			String error="";
			cnt.save(db,error);
			mCurrentTask.deleteWhere(db,"_id="+ mCurrentTask._id, error);
		} 
		catch(Exception ex)
		{
			Log.e("WND-DBG","Exception deleting task:"+ ex.getMessage());
		}
		// Sits outside the try, so the refresh starts even when saving or deleting failed.
		StartupReceiver.startRefreshing(this,null,true,false,false);
	}
	
	
	
	
}
/**
 * Categorizes the selected event, then refreshes only if the account allows immediate updates.
 */
private void categorize() {
	
	
	try {
		Categorizer catz = new Categorizer();
        catz.setCategories(mCurrentEvent, mCurrentEvent.CatIDs, null,this);
	}catch(Exception ex)
	{
		Log.e("WND-DBG","Exception marking task:"+ ex.getMessage());
	}
	
	invokeRefreshThread();

}

/**
 * Starts a refresh only when the provider is found, has account parameters, and deferUpdates()
 * returns false; otherwise nothing happens.
 */
protected void invokeRefreshThread() {
	BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
	if (bsp!=null)
	{
		if (bsp.mAccountParams!=null && !bsp.mAccountParams.deferUpdates())
		{
			StartupReceiver.startRefreshing(this,null,true,false,false);
		}
	}
}

/**
 * Base version does nothing and reports false.
 */
public boolean addEvent(Date startDateTime) {
	
	return false;
}


/**
 * A long press opens the context menu for mFlipView when that field is set; errors are ignored.
 */
@Override
public void onLongPress(MotionEvent e) {
	try
	{
		if (mFlipView!=null)
		{
			openContextMenu(mFlipView);
		}
	}
	catch(Exception ex)
	{
		
	}
}

/**
 * For a plain event the dialog offers Yes and No. For an occurrence, the message asks about the
 * series, the second setPositiveButton replaces Yes with a Series button, and a neutral button
 * deletes only this occurrence. Yes and Series both call deleteEvent.
 */
private void delEventAfterConfirm()
{
	if (mCurrentEvent !=null)
	{
		String tit = getString(R.string.delete_event);
		String msg = getString(R.string.are_you_sure_you_want_to_delete_this_event_);
		
		if (mCurrentEvent.RecurrenceParent!=null)
		{
			
			tit = getString(R.string.delete_event);
			msg = getString(R.string.would_you_like_to_delete_just_this_event_or_the_series_);
		}
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(this);
		bldr.setTitle(tit);
		bldr.setMessage(msg);
		bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			
		
			public void onClick(DialogInterface dialog, int which) {
				deleteEvent(mCurrentEvent);
				refreshEvents(false);
			}

		
			
		});
		if (mCurrentEvent.RecurrenceParent!=null)
		{
			bldr.setPositiveButton(R.string.series, new DialogInterface.OnClickListener() {
				
				
				public void onClick(DialogInterface dialog, int which) {
					deleteEvent(mCurrentEvent);
					refreshEvents(false);
				}

			
				
			});
			bldr.setNeutralButton(R.string.this_event, new DialogInterface.OnClickListener() {
				
				
				public void onClick(DialogInterface dialog, int which) {
					deleteEventOcurrence(mCurrentEvent);
					refreshEvents(false);
				}

			
				
			});
		}
		
		
		bldr.setNegativeButton(R.string.no, null);
		
		bldr.show();
		
	}
	
}
/**
 * Deletes one occurrence by marking its series root as changed and the occurrence as an exception.
 * The root gets operation code 2, its own ids as the originals, and the occurrence's start and end
 * as exception times; the occurrence gets status 6 and its RecurrenceParent as
 * ParentIDIfException. Static, so it uses MainApp.Instance as the context.
 */
public static void  deleteEventOcurrence(Event evtDel)
{

   
   if (evtDel !=null)
   {
	 
      SQLiteDatabase db =  BaseServiceProvider.getDatabase(MainApp.Instance, false);
         
      try
      {
        	Event parentEvent = Event.getEventForID(db,evtDel.RecurrenceParent);
        	// without a parent, an event that is itself the root of a recurrence is used
          	if (parentEvent==null && evtDel.IsRecurrence && evtDel.RecurrenceParent==null)
          	{
          		parentEvent = evtDel;
          	}
          	parentEvent.Operation = 2;
			parentEvent.OriginalEventID = parentEvent.EventID;
			parentEvent.OriginalEventChangeKey = parentEvent.EventChangeKey;
			parentEvent.Status=2;
			parentEvent.Direction = 2;
			parentEvent.ReminderType = 2;
			parentEvent.ReminderStatus = 2;
			parentEvent.ExceptionStartTime = evtDel.StartDateTime;
			parentEvent.ExceptionEndTime = evtDel.EndDateTime;
            String error="";
			parentEvent.save(db,error);
			
			evtDel.Status = 6;
			evtDel.ParentIDIfException = evtDel.RecurrenceParent;
			// A missing time or one below 1 ms is treated as unset, so the occurrence's own start
			// and end times are used instead.
			if (evtDel.ExceptionStartTime==null || evtDel.ExceptionStartTime.getTime()<1)
				evtDel.ExceptionStartTime=evtDel.StartDateTime;
			if (evtDel.ExceptionEndTime==null || evtDel.ExceptionEndTime.getTime()<1)
				evtDel.ExceptionEndTime=evtDel.EndDateTime;
			
			evtDel.ReminderType = 2;
			evtDel.ReminderStatus = 2;
			evtDel.save(db, error);
      } catch(Exception ex)
      {
            Log.e("WND-DBG","Exception deleting message:"+ ex.getMessage());
      }
	      // Refresh starts after both saves, whether or not they succeeded.
	      StartupReceiver.startRefreshing(MainApp.Instance,null,true,false,false);
   }
	}

/**
 * Response 0 selects the delete path of deleteOrRespondEvent.
 */
public static void deleteEvent(Event evtDel)
{
	deleteOrRespondEvent(evtDel, 0, null);
}

/**
 * Queues a request through ASResponseSync (a delete when response is 0 or less, otherwise a
 * response with text) and saves any message it returns. Local changes follow: response 10 on an
 * occurrence deletes just that occurrence. Responses 9 and 11 set FBStatus to 2 and 1
 * respectively. Response 0, or 10 on a non-occurrence, saves a pending-delete record and removes
 * the rows. Any other response makes no further local change.
 */
public static void deleteOrRespondEvent(Event evtDel,int response,String responseText)
   {

      
      
      if (evtDel !=null)
      {
         
         MailMessage msg=null;
         
         SQLiteDatabase db =  BaseServiceProvider.getDatabase(MainApp.Instance, false);
            try
            {
               if (response>0)
       		   {
            	   msg = ASResponseSync.enqueueRequest(evtDel,false,response,responseText,db);
       		   }
       		   else
                  {
       		     msg = ASResponseSync.enqueueRequest(evtDel, true,0,null,db);
       		     
                  }
               
               if (msg!=null)
               {
            	   
               	msg.save(db,null);
               }
               
                if (
               		(evtDel.RecurrenceParent!=null && response==10)
               	   )
               {
            	   deleteEventOcurrence(evtDel);
               }
               else
               {
               // Pending-delete record that copies the event's identity, subject, times and
               // attendee lists; it is saved only on the delete branch.
               Event evt = new Event();
               evt.Operation = 3;
               evt._id = -1;
               evt.OriginalEventID = evtDel.EventID;
               evt.FolderID = evtDel.FolderID;
               evt.OriginalEventChangeKey = evtDel.EventChangeKey;
               // Fresh id for the record: a random UUID with dashes removed, 32 hex characters.
               evt.EventID = UUID.randomUUID().toString().replace("-", "");
               evt.Direction = 2;
               evt.Status = 2;
               evt.Subject = evtDel.Subject;
               evt.StartDateTime = evtDel.StartDateTime;
               evt.EndDateTime = evtDel.EndDateTime;
               evt.IsOrganizer = evtDel.IsOrganizer;
               evt.Attendees = evtDel.Attendees;
               evt.Optionals = evtDel.Optionals;
               evt.Resources = evtDel.Resources;
               if (evtDel.RecurrenceParent!=null)
               {
            	   // For an occurrence, the record points at the series root's id instead.
            	   evt.OriginalEventID = evtDel.RecurrenceParent;
            	   
               }
               // quotes escaped for use inside SQL string literals
               String eventIdSql = String.valueOf(evtDel.EventID).replace("'", "''");
               
               if (response!=0 && response!=10)
               {
            	   if (response==9)
            	   {
            		   // update the free/busy status of the event and its occurrences
            		   evtDel.doQuery(db, "update " + evtDel.getTableName() + " set FBStatus=2 WHERE _id=" + evtDel._id,null);
            		   evtDel.doQuery(db,"update " + evtDel.getTableName() + " set FBStatus=2 WHERE EventID='" + eventIdSql + "'", null);
            		   evtDel.doQuery(db,"update " + evtDel.getTableName() + " set FBStatus=2 WHERE RecurrenceParent='" + eventIdSql + "'", null);
            	   }
            	   else if (response==11)
            	   {
            		   // update the free/busy status of the event and its occurrences
            		   evtDel.doQuery(db, "update " + evtDel.getTableName() + " set FBStatus=1 WHERE _id=" + evtDel._id,null);
            		   evtDel.doQuery(db,"update " + evtDel.getTableName() + " set FBStatus=1 WHERE EventID='" + eventIdSql + "'", null);
            		   evtDel.doQuery(db,"update " + evtDel.getTableName() + " set FBStatus=1 WHERE RecurrenceParent='" + eventIdSql + "'", null);
            	   }
               }
               else
               {
            	   //delete the event, and mark the event for deletion
            	   String error="";
            	   evt.save(db,error);
            	   // Removes the row itself, any rows sharing its EventID, and rows whose
            	   // RecurrenceParent is that id, which are the occurrences of a series.
            	   evtDel.deleteWhere(db, "_id="+evtDel._id,error);
            	   evtDel.deleteWhere(db,"EventID='" + eventIdSql + "'", error);
            	   evtDel.deleteWhere(db,"RecurrenceParent='" + eventIdSql + "'", error);
            	   
               }
               }
    	 
            }
                catch(Exception ex)
            {
               Log.e("WND-DBG","Exception deleting message:"+ ex.getMessage());
            }
 	   
         StartupReceiver.startRefreshing(MainApp.Instance,null,true,false,false);
      }
   }

/**
 * Clears the state held by DlgMeetingResponse before asking the activity to show managed dialog 5.
 */
private void respondEvent() {
	DlgMeetingResponse.clear();
	showDialog(5);
}

public void resized(int w, int h) {
	
	
}
/**
 * Treats evtDel as the series root and saves it with operation code 2 and its ids as the
 * originals. It then takes the first recurrence child that starts on the same date as recurrenceID
 * and saves that child with status 6, the root's EventID as ParentIDIfException, and its own start
 * and end as exception times when those are unset.
 */
public static void deleteEventInstance(Event evtDel, Date recurrenceID) {
	if (evtDel !=null)
	   {
		 
		  SQLiteDatabase db =  BaseServiceProvider.getDatabase(MainApp.Instance, false);
		  Event parentEvent = evtDel;
	         
	      try
	      {
	          	parentEvent.Operation = 2;
				parentEvent.OriginalEventID = parentEvent.EventID;
				parentEvent.OriginalEventChangeKey = parentEvent.EventChangeKey;
				parentEvent.Status=2;
				parentEvent.Direction = 2;
	            String error="";
				parentEvent.save(db,error);
				ArrayList<Event> childEvents  = parentEvent.getRecurrenceChildrenArray(db);
				Event ChildToDelete=null;
				for (Event e:childEvents)
				{
					// Matching is by date only, so if two children fall on the same date, the
					// first one in the list wins.
					if ( StoopidHelpers.isDifferentDate(e.StartDateTime, recurrenceID) )
					{	
						continue;
					}
					else
					{
						ChildToDelete = e;
						break;
					}
				}
				
				ChildToDelete.Status = 6;
				ChildToDelete.ParentIDIfException = evtDel.EventID;
				if (ChildToDelete.ExceptionStartTime==null || ChildToDelete.ExceptionStartTime.getTime()<1)
					ChildToDelete.ExceptionStartTime=ChildToDelete.StartDateTime;
				if (ChildToDelete.ExceptionEndTime==null || ChildToDelete.ExceptionEndTime.getTime()<1)
					ChildToDelete.ExceptionEndTime=ChildToDelete.EndDateTime;
				ChildToDelete.save(db, error);
	      } catch(Exception ex)
	      {
	            Log.e("WND-DBG","Exception deleting message:"+ ex.getMessage());
	      }
	      StartupReceiver.startRefreshing(MainApp.Instance,null,true,false,false);
	   }
	
}

}
