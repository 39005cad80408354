/*
 * Creates a new note or edits an existing one, loaded in onResume from the
 * "windroid.extra.ITEM_ID" extra or prefilled from the intent's EXTRA_TEXT. onResume loads the
 * note, wires the create, cancel and categorize buttons, puts back draft text that saveState kept
 * at pause, and then fills the folder spinner. Saving writes a queued record with Operation 1 for
 * a new note or 2 for an edit, copies the edited fields onto the old row, and starts a refresh
 * through StartupReceiver. mNote, FolderID and mCurrentCats carry state between these steps.
 */
package com.fennolix.nitroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.Note;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.util.Calendar;
import java.util.Date;

public class EditNote extends BaseActivity 
{
	protected SQLiteDatabase mLastDatabase=null;
	/**
	 * Stays null while a new note is composed; onResume sets it when an item ID is passed, and
	 * saveNote creates it on the first save of a new note.
	 */
	private Note mNote=null;
	/**
	 * Category id string that the Categorizer is handed to edit; saveNote copies it into CatIDs,
	 * and onResume replaces it with the stored CatIDs.
	 */
	private StringBuilder mCurrentCats=new StringBuilder();
	/**
	 * Folder chosen in the spinner; saveNote uses it for a new note and falls back to the default
	 * notes folder when it is empty.
	 */
	private String FolderID=null;
	
	
	/**
	 * Only Yes closes the activity; No has a null listener, so the dialog just closes and editing
	 * goes on.
	 */
	private void cancelAfterConfirm()
  {
  	AlertDialog.Builder b=new AlertDialog.Builder(this);
  	
  	b.setTitle(R.string.discard_);
  	b.setMessage(R.string.are_you_sure_you_want_to_abandon_your_changes_);
  	b.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() 
  	{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();				
			}
		});
  	
  	b.setNegativeButton(R.string.no,null);
  	b.show();
  }
	
	
	/**
	 * An existing note that already has a folder hides the spinner and its label, so its folder
	 * cannot be changed here.
	 */
	private void handleFolderSpinner()
	{
		if(mNote!=null)
  	{
  		if(!StoopidHelpers.isNullOrEmpty(mNote.FolderID)) 
  		{
  			findViewById(R.id.spn_Folders).setVisibility(View.GONE);
  			findViewById(R.id.txtFolders).setVisibility(View.GONE);
  			return;
  		}
  	}
		
		Folder[] Folders=Folder.getNotesFolders(true);
		// With no folders the spinner is left without an adapter and FolderID keeps its current
		// value.
		if(Folders==null) return;
		if(Folders.length==0) return;
		
		Spinner Folder=(Spinner) findViewById(R.id.spn_Folders);
		
	    ArrayAdapter<Folder> adapter = new ArrayAdapter<Folder>(this,
	        android.R.layout.simple_spinner_item, Folders);
	    adapter
	        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    Folder.setAdapter(adapter);
	    
	    int idx=0;
	    if(mNote!=null && StoopidHelpers.isNullOrEmpty(FolderID))
	    {
	    	FolderID=mNote.FolderID;
	    }
	    if(StoopidHelpers.isNullOrEmpty(FolderID)==false)
	    {
	    	// Preselect the current folder; entries that fail the comparison are skipped
	    	for(int i=0;i<Folders.length;i++)
	    	{
	    		try
	    		{
	    			if(Folders[i].FolderID.equals(FolderID))
	    			{
	    				idx=i;
	    				break;
	    			}
	    		} 
	    		catch(Exception ex)
	    		{
	    		}
	    	}
	    }
	    // If nothing matched, idx stays 0 and the first folder is shown as selected.
	    Folder.setSelection(idx);
	    
	    // Each pick stores that folder's ID in FolderID, which saveNote reads when it creates a
	    // new note.
	    Folder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	    {

	      public void onItemSelected(AdapterView<?> parent, View v,
	          int position, long id) {
	        try
	        {
	    		    Folder folder=Folders[position];
	    		    FolderID=folder.FolderID;
	        }
	    		catch(Exception ex)
	    		{
	    						
	    		}
	      }

	      // Clearing FolderID makes saveNote look up the default notes folder.
	      public void onNothingSelected(AdapterView<?> parent) {
	    		FolderID=null;
	      }
	    });
	    	
	}
	
	/**
	 * Returns true only after a successful save; empty text shows a non-cancelable error dialog
	 * and returns false.
	 */
	private boolean saveNote()
	{
		if(getControlText(R.id.edtDescription)==null)
		{
  		AlertDialog.Builder b=new AlertDialog.Builder(this);
  	    
  	  	b.setTitle(R.string.error_);
  	  	b.setMessage(R.string.cannot_save_an_empty_note);
  	  	b.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() 
  	  													{
  				@Override
  				public void onClick(DialogInterface dialog, int which) 
  				{
  					
  				}});
  	  	b.setCancelable(false);
  	  	b.show();
		}	
		else
		{
			// Operation codes here: 1 means a new note and 2 means an edit (ShowNote queues 3 for
			// a delete).
			int operation=-1;
			int oldID=-1;
			
			SQLiteDatabase db = BaseServiceProvider.getDatabase(this,false);
  		if(mNote==null)
  		{
  			operation=1;
  			mNote=new Note();
  			mNote._id=-1;
  			// NoteID is the current time in milliseconds written as a decimal string.
  			mNote.NoteID=""+Calendar.getInstance().getTime().getTime();
  			// If the folder lookup throws, the note is saved without a FolderID.
  			try
  			{
  				if(StoopidHelpers.isNullOrEmpty(FolderID))
  				{
  					Folder ThisNotesFolder = Folder.getNotesFolder(db);
  					FolderID=ThisNotesFolder.FolderID;
  				}
  				mNote.FolderID=FolderID;		
  			}
  	  	catch(Exception ex)
  	  	{
  		  				
  	  	}
  		}
  		else
  		{
  			// An edit is saved as a new row (_id -1) while oldID remembers the shown row.
  			// OriginalNoteID keeps the first NoteID across repeated edits, and OriginalChangeKey
  			// takes the current ChangeKey.
  			operation=2;
  			oldID=mNote._id;
  			mNote._id=-1;
  			if(StoopidHelpers.isNullOrEmpty(mNote.OriginalNoteID))
  			{
  				mNote.OriginalNoteID=mNote.NoteID;
  			}
  			else
  			{
  				mNote.OriginalNoteID=mNote.OriginalNoteID;
  			}
  			mNote.ChangeKey=mNote.ChangeKey;
  			mNote.OriginalChangeKey=mNote.ChangeKey;
  			mNote.NoteID=""+Calendar.getInstance().getTime().getTime();
  		}
  		
  		mNote.Operation=operation;
  		// Direction 2 and Status 2 match the values ShowNote uses for its queued delete record.
  		mNote.Direction=2;
  		mNote.Status=2; 
  		mNote.CatIDs=mCurrentCats.toString();
  		mNote.LastUpdate = new Date();
  		
    	mNote.Body=getControlText(R.id.edtDescription);		
    	// The title comes from the body, so the body must be set first; PrimaryCategory likewise
    	// comes from CatIDs, which were set above.
    	mNote.Title=mNote.extractTitle();
    	mNote.PrimaryCategory=CategoryManager.getPrimaryCategory(mNote.CatIDs);
  		
  		if(!mNote.save(db,""))
  		{
  			return false;
  		}
  		else
  		{
  			// After the queued record is stored, the old row gets the new title, body, time and
  			// categories, while its own IDs stay the same.
  			if(oldID!=-1)
  			{
  				Note old= Note.getNoteForID(db, oldID);
  				if(old!=null)
  				{
  					Note recNew=mNote;
  					old.Title=recNew.Title;
  					old.Body=recNew.Body;
  					old.LastUpdate=recNew.LastUpdate;
  					old.CatIDs=recNew.CatIDs;
  					old.PrimaryCategory=recNew.PrimaryCategory;
  					old.save(db, "");
  				}
  			}
  			
  			StartupReceiver.startRefreshing(this,null, true, false, false);
  		}
  		return true;
		}
		// Reached only on the empty-text path.
		return false;
	}
	
	@Override
	protected void doOnCreate() 
	{
		// The theme is set before the action bar is styled; the bar uses the EmailToolbarBG theme
		// attribute and falls back to blue.
		setTheme(mThemeId);
		
		ActionBar ab=getActionBar();
		if(ab!=null)
		{
			if (StoopidHelpers.isICSOrAbove())
			{
				ab.setHomeButtonEnabled(true);
			}
			
			int cBG=UIHelpers.getThemedColor(this, R.attr.EmailToolbarBG, Color.BLUE);
			ab.setBackgroundDrawable(new ColorDrawable(cBG));
		}  	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StoopidHelpers.setContentViewWithCatch(this,R.layout.editnote);
		mCurrentCats=new StringBuilder();			        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		{
  		inflater.inflate(R.menu.editnote, menu);
  		
  		MenuItem cat=menu.findItem(R.id.mnuCategorize);
  		// The categorize item is disabled when the "Exchange Mail" provider does not support
  		// categories.
  		if(!BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail").supportsCategories())
  		{
  			cat.setEnabled(false);
  		}
  		return true;
		}
	}	
	
  @Override
  public void onDestroy() 
  {
  	super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
  	// Items are handled here only if the base class did not handle them; the method returns true
  	// either way. Save closes the screen only on success, so the error dialog stays visible.
  	if(!super.onOptionsItemSelected(item))
  	{
    	if(item.getItemId()==R.id.mnuSaveNote)
    	{
    		if(saveNote())
    		{
      		finish();
    		}
    	}
    	else if(item.getItemId()==R.id.mnuDiscardNote)
    	{
    		cancelAfterConfirm();
    	}
    	else if(item.getItemId()==R.id.mnuCategorize)
    	{
    		new Categorizer().pickCategories(mCurrentCats, this);
    	}
  	}
  	return true;
  }
  
  @Override
  public void onPause()
  {
  	super.onPause();
  	// Keeps the draft text each time the activity pauses, so restoreSavedState can put it back on
  	// the next resume.
  	saveState();
  }
  
  
  @Override
  public void onResume()
  {
  	// Runs on every resume, so the note is read again from the database and its body replaces the
  	// text field each time.
  	super.onResume();
  	Intent intent=this.getIntent();
  	if(intent!=null)
  	{
    	long ID=intent.getLongExtra("windroid.extra.ITEM_ID",-1);
    	if(ID!=-1)
  		{
    		SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
  			mNote=Note.getNoteForID(db, ID);
  		}
    	else
    	{
    		String summary=intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
    		EditText body=(EditText)findViewById(R.id.edtDescription);
    		
    		if(StoopidHelpers.isNullOrEmpty(summary)==false)
    		{
    			// Shared text is passed through StripXML before it goes into the body.
    			String cleansummary=MailMessage.StripXML(summary);
    			body.setText(cleansummary);
    		}
    	}
  	}
		
		
  	if(mNote!=null)
  	{
  		EditText body=(EditText)findViewById(R.id.edtDescription);
  		body.setText(mNote.Body!=null?mNote.Body:"");
  		
  		// mCurrentCats is reset to the stored CatIDs on every resume.
  		if(mNote.CatIDs!=null) mCurrentCats=new StringBuilder(mNote.CatIDs);
  	}
  	
  	
  	
	  ImageButton btn=(ImageButton) findViewById(R.id.btnCreate);
	  btn.setOnClickListener(
        new View.OnClickListener() 
        {
        	@Override
        	  public void onClick(View v) 
        	{
        		if(saveNote())
        		{
          		finish();
        		}
        	  }
        });
	 
	  btn=(ImageButton) findViewById(R.id.btnCancel);
	  btn.setOnClickListener(
        new View.OnClickListener() 
        {
        	@Override
        	  public void onClick(View v) 
        	{
        		cancelAfterConfirm();
        	}
        });
	  
  	  // Captured so the click listener can pass the activity to the Categorizer.
  	  final EditNote ctx=this;
	  btn=(ImageButton) findViewById(R.id.btnCategorize);
	  {
  		if(!BaseServiceProvider.getServiceProviderForAccount(EditNote.this, "Exchange Mail").supportsCategories())
  		{
  			btn.setVisibility(View.GONE);
  		}
  		else
  		{
  			btn.setVisibility(View.VISIBLE);
  			btn.setOnClickListener(
            new View.OnClickListener() 
            {
            	@Override
            	  public void onClick(View v) 
            	{
            	  Categorizer cat=new Categorizer();
            	  cat.pickCategories(mCurrentCats, ctx);
            	}
            });
  		}	
	  }	          
	  
	  // Restoring after the body is filled lets the saved draft override the database text; the
	  // spinner is set up last, once mNote is known.
	  restoreSavedState();
	  handleFolderSpinner();
  }
  
  
  @Override
  public void onStart()
  {
  	super.onStart();
  	// The edit-options table is hidden on every start.
  	View v=findViewById(R.id.tblEditOptions);
  	v.setVisibility(View.GONE);
  }

  @Override
  protected void restoreSavedState()
  {
  	// Text is restored only when the saved NoteID matches mNote. "###" matches a null note or a
  	// note with an empty NoteID.
  	if(oldState!=null)
  	{		
  		try
  		{	
  			// A missing key or a failure inside unBundleState is caught and simply skips the
  			// restore.
  			String SavedNoteID=oldState.getString("NoteID");
  			if(SavedNoteID==null) return;
  			
  			boolean restore=false;
  			
  			if(mNote==null && SavedNoteID.equals("###"))
  			{
  				restore=true;
  			}
  			if(mNote!=null)
  			{
  				if(StoopidHelpers.isNullOrEmpty(mNote.NoteID) && SavedNoteID.equals("###"))
  			  {
  					restore=true;
  			  }
  				if(StoopidHelpers.isNullOrEmpty(mNote.NoteID)==false &&  SavedNoteID.equals(mNote.NoteID))
  			  {
  					restore=true;
  			  }
  			}
  			
  			if(restore)
  			{
  				unBundleState(oldState, "edtDescription", R.id.edtDescription);
  			}
  		}
  		catch(Exception ex)
  		{
  			
  		}
  		// Cleared so the saved state is applied at most once.
  		oldState=null;
  	}
  }
    
  @Override
  protected void saveState()
  {
  	// Each call replaces the previous bundle; "###" marks a note that has no NoteID yet.
  	oldState=new Bundle();
  	Bundle b=oldState;

  	if(mNote!=null && !StoopidHelpers.isNullOrEmpty(mNote.NoteID))
  	{
  		b.putString("NoteID", mNote.NoteID);
  	}
  	else
  	{
  		b.putString("NoteID", "###");
  	}
  	
  	bundleState(b, "edtDescription", getControlText(R.id.edtDescription));		
  }
}
