/*
 * Shows one configurable home page as a fragment that keeps only the page's sequence number in its
 * arguments and reloads the HomePage from the app database each time it is needed. onCreateView
 * inflates the page's own layout. If that layout has a today list, it fills the list with the
 * page's mixed items (mail, notes, events, tasks, addressees) and wires the shared click listener
 * and context menu. If it has a config button, it shows version and licence text. Item types are
 * told apart by exact class, so a subclass of any of these types matches no branch.
 * ActiveMenuObject is static and carries the long-pressed item from onContextMenuRequested to
 * onContextItemSelected, which forwards it to NitroidMain.
 */
package com.fennolix.nitroid.helpers;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.HomePage;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.ConversationView;
import com.fennolix.nitroid.EditContact;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.NitroidMain;
import com.fennolix.nitroid.ShowContact;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;

public class HomePageFragment extends Fragment {
	static final String ARG_PAGE_KEY = "HOMEPAGE_KEY";
	/**
	 * Shared by every instance, so whichever list last opened a context menu decides what a later
	 * menu selection acts on.
	 */
	private static Object ActiveMenuObject = null;
	
	/**
	 * One static listener serves every page's list. It opens the clicked item by exact class and
	 * ignores null items and classes it does not match.
	 */
	protected static AdapterView.OnItemClickListener mHomeListClicklistener =
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = null;
				
				Object clicked = parent.getItemAtPosition(position);
	        	if(clicked == null) {
	        		return;
	        	}
	        	
	        	if(clicked.getClass().equals(MailMessage.class)) {
	        		MailMessage email = (MailMessage)clicked;
	        		AccountParameters acctInfo = BaseServiceProvider.getAccountInfo(MainApp.Instance, "Exchange Mail");
	            	// Mail opens either in the conversation view or, when that account setting is
	            	// off, through the VIEW_MESSAGE action with the row id.
	            	if(acctInfo.openAsConversation())
	            		ConversationView.startConversationView(view.getContext(), email, acctInfo);
	            	else {
	            		// Only unseen messages are passed to removeNewMessage, keyed by MessageID.
	            		if(!email.IsSeen) {
	            			StartupReceiver.removeNewMessage(view.getContext(), email.MessageID);
	            		}
	            		intent =  new Intent();
	            		intent.putExtra("windroid.extra.ITEM_ID", (long)email._id);
	                	intent.setAction("windroid.VIEW_MESSAGE");
	            		view.getContext().startActivity(intent);
	            	}
	        	}
	        	else if(clicked.getClass().equals(Note.class)) {
	        		Note note = (Note)clicked;
	        		intent =  new Intent();
            		intent.putExtra("windroid.extra.ITEM_ID", (long)note._id);
                	intent.setAction("windroid.SHOW_NOTE");
            		view.getContext().startActivity(intent);
	        	}
	        	else if(clicked.getClass().equals(Event.class)) {
	        		Event event = (Event)clicked;
	        		intent =  new Intent();
            		intent.putExtra("windroid.extra.ITEM_ID", (long)event._id);
                	intent.setAction("windroid.SHOW_EVENT");
            		view.getContext().startActivity(intent);
	        	}
	        	else if(clicked.getClass().equals(Task.class)) {
	        		Task task = (Task)clicked;
	        		intent =  new Intent();
            		intent.putExtra("windroid.extra.ITEM_ID", (long)task._id);
                	intent.setAction("windroid.SHOW_TASK");
            		view.getContext().startActivity(intent);
	        	}
	        	else if(clicked.getClass().equals(Addressee.class)) {
	        		Addressee address = (Addressee)clicked;
	        		// An addressee with a matching stored contact opens that contact. Otherwise an
	        		// EditContact screen opens prefilled with the email and name.
	        		Contact found = Contact.getContactForEmail(BaseServiceProvider.getAppDatabase(), address.Email);
	        		if(found != null) {
	        			try {
		        			intent = new Intent(view.getContext(), ShowContact.class);
		        			intent.putExtra("windroid.extra.ITEM_ID", (long) found._id);
		        			view.getContext().startActivity(intent);
	        			} catch (Exception e) {
	        				
	        			}
	        		}
	        		else {
	        			try {
		        			intent = new Intent(view.getContext(), EditContact.class);
		        			intent.putExtra("windroid.extra.CONTACT_EMAIL", address.Email);	
		        			intent.putExtra("windroid.extra.CONTACT_NAME", address.Name);
		        			view.getContext().startActivity(intent);
	        			} catch (Exception e) {
	        				
	        			}
	        		}
	        	}
	        	
	        }};
	
	/**
	 * Factory method to create a new instance of this fragment for the given
	 * home page.
	 *
	 * @param page Home page whose sequence is stored in the arguments.
	 * @return A new instance of HomePageFragment.
	 */
	public static final HomePageFragment newInstance(HomePage page) {
		HomePageFragment fragment = new HomePageFragment();
		Bundle args = new Bundle(1);
		// Only the sequence number is stored, so getPage can look the page up again after the
		// fragment is recreated.
		args.putInt(ARG_PAGE_KEY, page.HomePageSequence);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Returns null when the fragment has no arguments or when HomePage.getPage finds nothing for
	 * the key. Both onCreateView and refreshView stop early in that case.
	 */
	protected HomePage getPage() {
		HomePage page = null;
		Bundle args = getArguments();
		if(args == null)
			return null;
		
		int pageKey = args.getInt(HomePageFragment.ARG_PAGE_KEY);
		
		page = HomePage.getPage(BaseServiceProvider.getAppDatabase(), pageKey);
		
		return page;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		try {
			// Menu selections are forwarded only while the host activity is exactly NitroidMain,
			// because the type-specific handlers live there.
			if(ActiveMenuObject == null || getActivity() == null || !getActivity().getClass().equals(NitroidMain.class))
				return false;
			NitroidMain main = (NitroidMain)getActivity();
			Object ref = ActiveMenuObject;
			if(ref.getClass().equals(MailMessage.class)) {
				handled = main.onContextItemSelectedEmail(item, (MailMessage)ref);
			}
			else if(ref.getClass().equals(Task.class)) {
				handled = main.onContextItemSelectedTask(item, (Task)ref);
			}
			else if(ref.getClass().equals(Event.class)) {
				handled = main.onContextItemSelectedEvent(item, (Event)ref);
			}
		} catch (Exception e) {
			
		}
		
		return handled;
	}
	
	private void onContextMenuRequestedEvent(Menu menu, Event event) {
		// Each item id equals its string resource id, so the NitroidMain handlers can match a
		// selection on R.string values. The third argument sets the display order.
		menu.add(0, R.string.new_event, 1, R.string.new_event);
		if(event != null) {
			menu.add(0, R.string.cmenu_event_edit, 2, R.string.cmenu_event_edit);
			// Edit series is offered only for an event that recurs or belongs to a recurrence.
			if(event != null && (event.IsRecurrence || event.RecurrenceParent != null)) {
				menu.add(0, R.string.cmenu_event_edit_series, 3, R.string.cmenu_event_edit_series);
			}
			menu.add(0, R.string.make_a_copy, 4, R.string.make_a_copy);
		}
	}
	
	private void onContextMenuRequestedTask(Menu menu, Task task) {
		menu.add(0, R.string.cmenu_task_complete, 1, R.string.cmenu_task_complete);
		menu.add(0, R.string.cmenu_task_edit, 2, R.string.cmenu_task_edit);
		menu.add(0, R.string.cmenu_task_delete, 3, R.string.cmenu_task_delete);
		menu.add(0, R.string.new_task, 4, R.string.new_task);
	}
	
	protected void onContextMenuRequestedEmail(Menu menu, MailMessage mail) {
		menu.add(0, R.string.cmenu_email_speak, 0, R.string.cmenu_email_speak);
		menu.add(0, R.string.cmenu_email_mark_read, 1, R.string.cmenu_email_mark_read);
		menu.add(0, R.string.cmenu_email_delete, 2, R.string.cmenu_email_delete);
		menu.add(0, R.string.cmenu_email_move, 3, R.string.cmenu_email_move);
		
		
		// Creating a task or event from a mail needs copy-paste allowed by policy and, for a real
		// mail, IRMCanExtract permission.
		if(!PolicyManager.polDisableCopyPaste() && (mail == null || mail.IRMCanExtract())) {
			menu.add(0, R.string.menu_email_newtask, 4, R.string.menu_email_newtask);
			menu.add(0, R.string.menu_email_newevent, 5, R.string.menu_email_newevent);
		}
	}
	
	
	protected void onContextMenuRequested(Menu menu, int index, long id) {
		// Lite licences get no context menu. A negative id also produces an empty menu and leaves
		// ActiveMenuObject unchanged.
		if(mList != null && !LicenseHelpers.IsLite()) {
			if(id < 0) {
				return;
			}
			
			ListAdapter adapter= mList.getAdapter();
			Object selectedItem = adapter.getItem(index);
			// Recorded before the menu is built, so onContextItemSelected acts on this item even
			// when its type adds no entries.
			ActiveMenuObject = selectedItem;
			if(selectedItem.getClass().equals(MailMessage.class)) {
				onContextMenuRequestedEmail(menu, (MailMessage)selectedItem);
			}
			else if(selectedItem.getClass().equals(Task.class)) {
				onContextMenuRequestedTask(menu, (Task)selectedItem);
			}
			else if(selectedItem.getClass().equals(Event.class)) {
				onContextMenuRequestedEvent(menu, (Event)selectedItem);
			}
		}
		
		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		try {
			// Any failure, including menuInfo not being an AdapterContextMenuInfo, leaves the menu
			// empty instead of throwing.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			onContextMenuRequested(menu, info.position, info.id);
	    } catch (Exception e) {
	    }

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = null;
		
		HomePage page = getPage();
		// Returns a null view when the stored page can't be found.
		if(page == null)
			return rootView;
		
		HomePageAdapter.fragmentAdded(this);		//Keeps a reference to this fragment in the pager adapter.
		rootView = (ViewGroup) inflater.inflate(
				page.getFragmentID(), container, false);
		ListView lstToday = (ListView)rootView.findViewById(R.id.lstToday);
		if(lstToday != null) {
			SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
			AccountParameters accountInfo = BaseServiceProvider.getAccountInfo(getActivity(), "Exchange Mail");
			// Reloads account settings from the database before isHighlightSender is read for the
			// adapter.
			accountInfo.reload(db);
			
			ArrayList<Object> listItems = new ArrayList<Object>();
			// getHomeItems fills the list passed in, and TodayList then shows those items in that
			// order.
			page.getHomeItems(listItems);
			
			TodayList todayList = new TodayList(getActivity(),
	                R.layout.today_row, R.id.txtSubject, listItems, accountInfo.isHighlightSender());
			
			lstToday.setClickable(true);
			lstToday.setFocusable(true);
			lstToday.setEnabled(true);
			lstToday.setAdapter(todayList);
			
			registerForContextMenu(lstToday);
			 
			lstToday.setOnItemClickListener(mHomeListClicklistener);
			// Kept so onContextMenuRequested can read items from the adapter and onDestroyView can
			// unregister the context menu.
			mList = lstToday;
		}
		
		Button btnConfigure = (Button)rootView.findViewById(R.id.btnConfig);
		if(btnConfigure != null) {
			TextView txtVersionInfo = (TextView)rootView.findViewById(R.id.txtVersionInfo);
	        try {
				PackageInfo pInfo = this.getActivity().getPackageManager().getPackageInfo(this.getActivity().getPackageName(), 0);
		        String version = pInfo.versionName;
				txtVersionInfo.setText(this.getString(R.string.version_) + " " + version);
			} catch (Exception e) {
			}
	        
	        TextView txtLicenseInfo = (TextView)rootView.findViewById(R.id.txtLicenseInfo);
	        String encryptionMessage = "";
	        // The encryption line is added only when SecurityConfig.mLastGood is set and policy
	        // requires device encryption.
	        if(SecurityConfig.mLastGood != null && PolicyManager.polDeviceEncryptionRequired())
	        	encryptionMessage = "\nEncryption Enabled";
	        txtLicenseInfo.setText(LicenseHelpers.getLicensingMessage() + encryptionMessage);
	        
			btnConfigure.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					Intent intentAdd = new Intent();
					intentAdd.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					intentAdd.setAction("windroid.MANAGE_HOMES");
					// Started through the activity with request code 1031, so the result goes to
					// the activity's onActivityResult and not this fragment's.
					getActivity().startActivityForResult(intentAdd, 1031);
				}
			});
		}
		
		
		return rootView;
	}
	
	
	/**
	 * Null until onCreateView finds a lstToday in the page layout. Pages whose layout has no list
	 * never set it.
	 */
	ListView mList = null;
	
	@Override
	public void onDestroyView() {
		if(mList != null) {
			// Pairs with registerForContextMenu in onCreateView.
			unregisterForContextMenu(mList);
		}
		
		super.onDestroyView();
		
	}
	
	/**
	 * Rebuilds the list adapter from fresh home items without reinflating the page. It returns
	 * without changes if the view has not been created or the page no longer exists, and any
	 * failure is only logged.
	 */
	public void refreshView() {
		
		View rootView;
		ArrayList<Object> listItems;
		
		try {
			rootView = getView();
			listItems = new ArrayList<Object>();
		} catch (Exception e) {
			return;
		}
		
		try {
			HomePage page = getPage();
			if(page == null || rootView == null)
				return;
				
			page.getHomeItems(listItems);
			// Account info is fetched but not reloaded from the database here, unlike in
			// onCreateView.
			AccountParameters accountInfo = BaseServiceProvider.getAccountInfo(getActivity(), "Exchange Mail");
			TodayList todayList = new TodayList(getActivity(),
		                R.layout.today_row, R.id.txtSubject, listItems, accountInfo.isHighlightSender());
			
			try {
				ListView lstToday = (ListView)rootView.findViewById(R.id.lstToday);
				if(lstToday != null)
					lstToday.setAdapter(todayList);
			} catch (Exception e) {
				Log.d("WND-DBG", "Exceptopn "+e.getMessage());
			}
			
		} catch (Exception e) {
			Log.d("WND-DBG", "Exceptopn "+e.getMessage());
		}
		
	}
}
