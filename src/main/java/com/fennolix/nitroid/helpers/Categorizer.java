/*
 * Shows a multi-choice dialog of every known category and writes the chosen category IDs back to
 * the caller. The IDs become a string in which each ID is wrapped in commas. Each setCategories
 * overload ends in the ArrayList version. That version stores its inputs in instance fields that
 * the dialog's button listeners read later, when the user taps OK. If items were passed, each one
 * is given the new string and saved through the static update helpers, and a refresh starts.
 * Otherwise the string is copied into the caller's StringBuilder. The update helpers save edited
 * records as new pending rows.
 */
package com.fennolix.nitroid.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.CategoryInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.HomePage;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.BaseActivity;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

public class Categorizer {
	/**
	 * catNames, catIDs and catsel are parallel arrays indexed by dialog row; they are rebuilt on
	 * every setCategories call.
	 */
	String[] catNames = null;
	int[] catIDs=null;
	boolean[] catsel = null;
	/**
	 * Row most recently ticked, or -1; its ID is written first so it becomes the first entry of
	 * the result.
	 */
	int iLastChoice = -1;
	/**
	 * Comma-wrapped ID list used to pre-tick rows; when a builder is supplied its contents replace
	 * orgCats.
	 */
	String CatID = null;
	BaseActivity activeView = null;
	StringBuilder CategoriesSB = null;
	
	/**
	 * Records to update on OK; when null or empty the result goes only into CategoriesSB.
	 */
	ArrayList<DBBase> SelectedItems = null;
	
	/**
	 * Wraps one record in a list; a null record gives an empty list, so the result goes only to
	 * sbCats.
	 */
	public void setCategories(DBBase baseObj, String orgCats, StringBuilder sbCats, BaseActivity view) {
		ArrayList<DBBase> items = new ArrayList<DBBase>();
		if (baseObj != null) items.add(baseObj);
		setCategories(items, orgCats, sbCats, view);
	}
	public void setCategories(ArrayList<DBBase> objects, String orgCats, StringBuilder sbCats, BaseActivity view) {
		
		
		SelectedItems = objects;		CatID = orgCats;		
		activeView = view;
		iLastChoice = -1;
		CategoriesSB = sbCats;
		if (sbCats != null)
			CatID = sbCats.toString();
		
		AlertDialog.Builder bldr = new AlertDialog.Builder(activeView);
		catNames = CategoryManager.getCategoryNames();
		// With no categories the dialog is never shown and nothing is written.
		if (catNames == null || catNames.length == 0) return;

		catsel = new boolean[catNames.length];
		catIDs = new int[catNames.length];
		
		// Each non-empty ID is resolved to its category, and every row whose name matches it,
		// ignoring case, is pre-ticked.
		if (!StoopidHelpers.isNullOrEmpty(CatID))
		{
			String[] ids = CatID.split(",");
			
			for (int i=0; i < ids.length; i++) {
				if ((ids[i] == null) || (ids[i].length() == 0))
					continue;
				CategoryInfo ci = CategoryManager.getCategory(Integer.parseInt(ids[i]));
				for (int j=0; j < catNames.length; j++) {
					if (catNames[j].equalsIgnoreCase(ci.CatName)){
						catsel[j] = true;
					}
				}
			}
		}
		
		// Row IDs are looked up by name because the names come back from getCategoryNames sorted
		// by name, not by ID.
		for (int j=0; j < catNames.length; j++)   {
			CategoryInfo ci = CategoryManager.getCategory(catNames[j]);
			catIDs[j] = ci._id;
		}
    	
    	bldr.setMultiChoiceItems(catNames, 
    		catsel, 
    		new DialogInterface.OnMultiChoiceClickListener() {
			 
    	// Only ticking updates iLastChoice, so unticking the last choice leaves it pointing at a
    	// now-false row, and the OK handler skips it.
    	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    		catsel[which] = isChecked;
	
    		if (isChecked)
    			iLastChoice = which;
    	}
    } );


    bldr.setNegativeButton(R.string.cancel, null); 
    bldr.setPositiveButton(R.string.ok, 
    new DialogInterface.OnClickListener(){
			 
    	// Builds the result string, then either applies it to SelectedItems or writes it into
    	// CategoriesSB.
    	public void onClick(DialogInterface dialog, int which) {
    		String s = "";
    		// Example: catIDs {4,7,9}, rows 0 and 2 ticked, row 2 ticked last gives ",9,,4,";
    		// CategoryManager's first-ID lookups then take 9 as the primary category.
    		if (iLastChoice >= 0 && catsel[iLastChoice]) {
    			s += "," + catIDs[iLastChoice] + ",";
    		}
    		for (int i=0; i < catsel.length; i++) {
    			if (catsel[i] && i != iLastChoice) {
    				s += "," + catIDs[i] + ",";
    			}
    		}
    		
    		
    		// Each record is matched by its exact class, so subclasses of these types match no
    		// branch. A HomePage only has its field set and is not saved here.
    		if (SelectedItems != null && SelectedItems.size() > 0) {
    			for (DBBase baseObject : SelectedItems) {
    			if (baseObject != null) {
    				if (baseObject.getClass().equals(HomePage.class)) {
	    				HomePage page = (HomePage)baseObject;
	    				page.Categories = s;
    				}

    				if (baseObject.getClass().equals(MailMessage.class)) {
    					

    		    		MailMessage evt = (MailMessage)baseObject;
    		    		updateMailMessage(evt,s);
    		    	}
    				if (baseObject.getClass().equals(Event.class)) {
    					

    		    		Event evt = (Event)baseObject;
    		    		evt.CatIDs = s;
    		    		updateEvent(activeView, evt);
    		    	}

    				if (baseObject.getClass().equals(Task.class)) {
    					


    					Task tsk = (Task)baseObject;
    		    		tsk.CatIDs = s;
    		    		updateTask(activeView, tsk);
    		    	}

    				if (baseObject.getClass().equals(Contact.class)) {
    					

    		    		Contact cnt = (Contact)baseObject;
    		    		cnt.CatIDs = s;
    					updateContact(activeView, cnt);
    		    	}
    				if (baseObject.getClass().equals(Note.class)) {
    					

    		    		Note nt = (Note)baseObject;
    		    		nt.CatIDs = s;
    		    		updateNote(activeView, nt);
    		    	}
    			}
    			}			activeView.doRefreshView();
				// Runs after the visible list is refreshed, and only on the record path, not the
				// builder path.
				startRefresh();

    		}
    		else {
    			// Replacing and appending both leave the builder holding exactly s.
    			if (CategoriesSB != null) {
    				if (CategoriesSB.length() > 0)
    				{
    					CategoriesSB.replace(0, CategoriesSB.length(),s);
    				}
    				else
    					CategoriesSB.append(s);
    			}
    		}
    		}
    });

		bldr.setTitle(R.string.select_categories);
		bldr.show();
		
			
}
	/**
	 * Saves a clone of the note under a new ID as a pending row, then saves the original. Returns
	 * true only when both saves succeed; if the clone fails, the original is not saved.
	 */
	public static boolean updateNote(Context context, Note nt) {
		
		boolean bRet = false;

		if (nt != null) {
			Note newNote = (Note)nt.clone();
			// OriginalNoteID always points at the first ID in the chain, so repeated edits keep
			// referring to the first note.
			if (StoopidHelpers.isNullOrEmpty(nt.OriginalNoteID))
				newNote.OriginalNoteID = nt.NoteID;
			else
				newNote.OriginalNoteID = nt.OriginalNoteID;

			newNote.ChangeKey = nt.ChangeKey;
			newNote.OriginalChangeKey = nt.ChangeKey;

			// A random UUID with its dashes removed gives a 32-character hex ID.
			newNote.NoteID = UUID.randomUUID().toString().replace("-", "");
			newNote.Operation = 2;
			newNote.Direction = 2;
			newNote.Status = 2;
			// Save both the new Note and the old Note
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, false);
			String error = "";
			if (newNote.save(db, error)) {
				if (nt.save(db, error))
					bRet = true;
			}


		}
		return bRet;
	}

	/**
	 * Same cloning as updateNote, but only the clone is saved, and the result reflects that single
	 * save.
	 */
	public static boolean updateEvent(Context context, Event evt) {
		boolean bResult = false;

		{

			Event newEvent = (Event)evt.clone();
			if (StoopidHelpers.isNullOrEmpty(evt.OriginalEventID))
				newEvent.OriginalEventID = evt.EventID;
			else
				newEvent.OriginalEventID = evt.OriginalEventID;

			newEvent.EventChangeKey = evt.EventChangeKey;
			newEvent.OriginalEventChangeKey = evt.EventChangeKey;

			newEvent.EventID = UUID.randomUUID().toString().replace("-", "");
			newEvent.Operation = 2;
			newEvent.Direction = 2;
			newEvent.Status = 2;
			// Save the new Event
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, false);
			String error = "";
			if (newEvent.save(db, error)) {
				bResult = true;

			}
		}

		return bResult;
	}
	private void startRefresh() {
		StartupReceiver.startRefreshing(activeView, null, true, false,false);

		
	}

	/**
	 * Same cloning as updateNote, but the clone's row id is set to -1, as updateContact does
	 * before its second save.
	 */
	public static boolean updateTask(Context context, Task tsk) {
		boolean bRet = false;

		{

			Task newTask = (Task)tsk.clone();
			newTask._id = -1;
			if (StoopidHelpers.isNullOrEmpty(tsk.OriginalTaskID))
				newTask.OriginalTaskID = tsk.TaskID;
			else
				newTask.OriginalTaskID = tsk.OriginalTaskID;

			newTask.TaskChangeKey = tsk.TaskChangeKey;
			newTask.OriginalTaskChangeKey = tsk.TaskChangeKey;

			// The new TaskID is the current time in milliseconds, written as a decimal string.
			newTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
			newTask.Operation = 2;
			newTask.Direction = 2;
			newTask.Status = 2;
			// Save both the new Task and the old Task
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, false);
			String error = "";
			if (newTask.save(db, error)) {

				if (tsk.save(db, error))
					bRet = true;

			}
		}

		return bRet;
	}


	/**
	 * Unlike the other helpers, this one changes the passed contact itself. It first saves the
	 * contact as is, then rewrites it as a pending record with new IDs and saves it again. The
	 * caller's object keeps the new IDs afterwards.
	 */
	public static boolean updateContact(Context context, Contact cnt) {
		boolean bRet = false;

		if (cnt != null) {
			SQLiteDatabase db = BaseServiceProvider.getDatabase(context, false);
			String error = "";
			if (cnt.save(db, error)) {
				// Save it again as a new pending client-side record
				cnt.Operation = 2;
				cnt._id = -1;
				// Original IDs are filled in only once, so a contact that is already pending keeps
				// its first origin.
				if (StoopidHelpers.isNullOrEmpty(cnt.OriginalContactID)) {
					cnt.OriginalContactID = cnt.ContactID;
					cnt.OriginalContactChangeKey = cnt.ContactChangeKey;
				}
				// The ID is a millisecond timestamp.
				cnt.ContactID = "" + Calendar.getInstance().getTime().getTime();
				cnt.Direction = 2;
				cnt.Status = 2;
				error = "";
				if (cnt.save(db, error)) 
					bRet = true;

			}
		}

		return bRet;
	}
	/**
	 * A null record gives an empty list, so the chosen IDs are written only into CurrentCats.
	 */
	public void pickCategories(StringBuilder CurrentCats, BaseActivity view) {
		setCategories((DBBase)null, (String)null, CurrentCats, view);		
	}
	/**
	 * Loads each selected message by its key in the table and sends the loaded messages to the
	 * dialog. Keys with no matching message are skipped.
	 */
	public void setCategories(Hashtable<Integer, Integer> mSelectionIDs, String oldCats, BaseActivity view) {
		SQLiteDatabase db = BaseServiceProvider.getDatabase(view, false);

		Enumeration<Integer> keys = mSelectionIDs.keys();
		ArrayList<DBBase> items = new ArrayList<DBBase>();
		String cats = "";
		while (keys.hasMoreElements()) {

			int iitem = keys.nextElement();

			MailMessage org = MailMessage.getMessageForIDCompact(db,iitem);
			if (org != null) {
				items.add(org);
				if (org.CatIDs != null)
					cats += org.CatIDs;
			}
			
		}
		setCategories(items, oldCats, null, view);
		
	}

	/**
	 * Queues a categorize operation for the message, then writes the string straight into its
	 * CatIDs column. For example, _id 12 and ",9,,4," update the row whose _id is 12. A failed
	 * query or any exception is logged and not rethrown.
	 */
	public static void updateMailMessage(MailMessage msg, String s) {
		SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
		try {
			String error = "";
			MailMessage.queueCategorizeOperation(BaseServiceProvider.getAppDatabase(),msg._id,s);
			String qry = String.format("Update %s set %s='%s' where %s=%d", msg.getTableName(), "CatIDs",s, "_id", msg._id);
			if (!msg.doQuery(db, qry, error))
				Log.e("WND-DBG", error);
		} catch (Exception e) {
			Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
		}

	}
	
}
