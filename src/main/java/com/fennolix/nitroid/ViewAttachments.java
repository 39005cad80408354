/*
 * Lists a mail message's attachments and lets the user download, open, save, print and reply with
 * markup on them, and import signature, form and certificate files from them. onStart loads the
 * message named by the ITEM_ID intent extra and drops attachments that StoopidHelpers.isSMIMEFile
 * flags. onResume then calls refreshAttachments, which works out each row's status from the files
 * on disk and wires taps to open or download. Context-menu choices go through
 * onContextItemSelected to one helper per action; saving goes out to a folder picker and comes
 * back in onActivityResult with request code 1008. Certificate import runs through dialogs 1, 13
 * and 6, which pass data through the tempSMIME fields until doSaveCert stores the certificate.
 */
package com.fennolix.nitroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.fennolix.activesync.core.JamesParser;
import com.fennolix.activesync.core.MIMEReader;
import com.fennolix.attachments.AttachmentManager;
import com.fennolix.crypto.BaseCertStorageProvider;
import com.fennolix.crypto.SMIMEUtils;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.FormDefinitionInfo;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.AttachmentList;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.FileType;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.MediaUpdate;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.PrinterHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.securelauncher.aidl.LauncherHelper;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Activity whose list rows are AttachmentInfo objects; most actions find their row through
 * mAttachmentList by position or id.
 */
public class ViewAttachments extends BaseActivity {
	int mCurrentFirstVisibleItem = 0;
	int mSelection = -1;
	int mSelectionOffset = 0;
	/**
	 * Counts wrong PIN entries in validatePIN; a retry prompt is offered only while the count is
	 * below 5, and the count lasts for the life of this activity instance.
	 */
	int nSMIMEPINAttempts = 0;
	
	@Override
	protected void doOnCreate() {
		// keep staged files when this activity goes away
		mDontClearStagedFiles = true;
		
		// clean up stale staged files in the background
		SecurityConfig.cleanStagedFilesBG();
	}
	    
    /**
     * Read only in onResume: while false, having no loaded message closes the activity; nothing in
     * this class sets it to true.
     */
    protected boolean mbAddMode = false;
    /**
     * Loaded in onStart from the ITEM_ID extra; stays null when the extra is missing or the lookup
     * fails.
     */
    protected MailMessage mMessage = null;
    protected AttachmentList mAttachmentList = null;
    /**
     * Backs the list adapter. When onStart takes mMessage.Attachments, this is the same list
     * object, so the S/MIME removal and the status updates below act on the message's own list.
     */
    protected ArrayList<AttachmentInfo>	mAttachmentArray = new ArrayList<AttachmentInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoopidHelpers.setContentViewWithCatch(this, R.layout.viewattachments);

		// Selection state is reset for each newly created activity.
		mSelection = -1;
		mCurrentFirstVisibleItem = 0;
		mSelectionOffset = 0;
    	
		// Registering the list makes a long press call onCreateContextMenu with an
		// AdapterContextMenuInfo, which that method casts.
		registerForContextMenu((ListView) findViewById(R.id.lstAttachments));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // clean cert file name
        mCertAttachment = null;

        Intent intent = getIntent();
		if (intent != null) 
		{
			// -1 means no message was passed; then mMessage and the list keep whatever they held,
			// which on a first start is null and empty, so onResume finishes.
			long iitem = intent.getLongExtra("windroid.extra.ITEM_ID", -1);
			if (iitem != -1)
			{
				SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
				try 
				{
					// If the lookup returns null, mAttachmentArray is left as it was.
					mMessage = MailMessage.getMessageForIDCompact(db, iitem);
					if (mMessage != null)
					{
						// Attachments is read only after this refresh call fills it in.
						mMessage.UpdateAttachmentInfoList();
						if (mMessage.Attachments != null)
							mAttachmentArray = mMessage.Attachments;
					}

					// we don't accept any SMIME stuf
                    if (mAttachmentArray != null)
                    {
                        // remove all SMIME attachments
                        ArrayList<AttachmentInfo> todel = new ArrayList<AttachmentInfo>();
                        // Matches are gathered first and removed in a second loop, because
                        // removing while indexing with i would shift the later items and skip the
                        // one after each removal.
                        for (int i = 0 ; i < mAttachmentArray.size() ; i++)
                        {
                            AttachmentInfo ai = mAttachmentArray.get(i);
                            if (StoopidHelpers.isSMIMEFile(ai.AttachmentName))
                                todel.add(ai);
                        }

                        // iterate and remove
                        for (AttachmentInfo ai : todel)
                            mAttachmentArray.remove(ai);
                    }
				}
				finally
				{
				}
			}
		}
    }

	@SuppressWarnings("deprecation")
	@Override
    public void onDestroy()
	{
		// Clearing mbVisible makes any later refreshAttachments call, such as the download
		// completion runnable, do nothing instead of touching this activity's views.
		super.onDestroy();
		mbVisible = false;
	}	
	
	@Override
	public void onResume()
	{
		super.onResume();
		// mbVisible must be true before refreshAttachments runs, since that method does nothing
		// otherwise.
		mbVisible = true;
		
		if ((mbAddMode == false) && (mMessage == null))
		{
			finish();			
		}
		else
		{
			// Cleared before statuses are recomputed, because refreshAttachmentsStatus shows
			// AttachmentManager.getLastError text in place of the download prompt.
			AttachmentManager.clearLastError();
			refreshAttachments();
		}
	}

	/**
	 * Set true in onResume and false only in onDestroy, so refreshes still run while the activity
	 * is paused or stopped.
	 */
	protected boolean mbVisible = false;

	/**
	 * Recomputes attachment statuses, builds a new adapter over mAttachmentArray and puts back the
	 * tap listener. It is called from onResume, right after a download starts, and from the
	 * runnable that AttachmentManager is handed.
	 */
	public void refreshAttachments()
	{
		if (mbVisible)
		{
			// Status runs on mMessage.Attachments, which is the list the adapter shows when
			// onStart took it, so isDownloaded and cachedPath set there reach the rows.
			if (mMessage != null)
				refreshAttachmentsStatus( mMessage.Attachments);
                // The if above covers only the status call; the adapter is rebuilt even when
                // mMessage is null.
                mAttachmentList = new AttachmentList(this, R.layout.attachment_selector_row, R.id.AttachmentName, mAttachmentArray, mAccountParams.previewImageAttachments());
            ListView lstsendto = (ListView) this.findViewById(R.id.lstAttachments);
		    lstsendto.setAdapter(mAttachmentList);
            lstsendto.setClickable(true);
		    // Kept in a local because inside the listener this would mean the listener, not the
		    // activity.
		    final Context attachments = this;
		    lstsendto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) 
		        {
		            AttachmentInfo ai = mAttachmentList.getItem(pos);
		            // A row opens only when refreshAttachmentsStatus found a non-empty file for
		            // it; any other row goes through the download checks.
		            if ((ai != null) && (ai.isDownloaded) && (ai.cachedPath != null))
		            {
		                openFileWithStaging(ai.cachedPath, (int)pos);
		            }
		            else
		         		downloadAttachment(ai, attachments);
		        }
		    });
		}
	}

	/**
	 * Checks run in order: account policy, then the size policy, then whether a download is
	 * already running, and only after all of them is startDownload called. Example: with a limit
	 * of 1048576 and ai.Size of 2000000 the limit message shows and nothing downloads. A size of 0
	 * or less skips the size check, as does a limit of 0 or less.
	 */
	protected void downloadAttachment(AttachmentInfo att, Context ctx)
	{
		// check policy
		AttachmentInfo ai = att;
		// canDownloadAttachments writes its refusal reason here, and the reason is shown as the
		// message text.
		StringBuilder sbErr = new StringBuilder();
		if (mAccountParams.canDownloadAttachments(sbErr) == false)
		{
			// throw error
			UIHelpers.showMessage(ctx.getString(R.string.cannot_download), sbErr.toString(), this);
		}
		else
		{
			// do a size check
			if (ai.Size > 0)
			{
				int maxatt = PolicyManager.polMaxAttachmentSize();
				if ((maxatt > 0) && (ai.Size > maxatt))
				{
					// throw error
					UIHelpers.showMessage(ctx.getString(R.string.cannot_download),
								String.format(MainApp.Instance.getString(R.string.security_policies_restrict_attachments_greater_than_d_bytes), maxatt),								
								this);
					return;
				}
			}
			
			// are we alrady downloading
			if (AttachmentManager.isDownloading(ai.AttachmentID))
			{
		        // For a download already running, Yes starts it again through startDownload, and
		        // the wait button only closes the dialog.
		        AlertDialog.Builder bldr = new AlertDialog.Builder(ctx);
		        bldr.setTitle(R.string.download_again_);
		        bldr.setMessage(R.string.this_attachment_is_already_being_downloaded_do_you_wish_to_attempt_downloading_again_);
		        
		        bldr.setPositiveButton(R.string.yes, 
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	            			startDownload(ai);
	                    }
		        });

		        bldr.setNegativeButton(R.string.i_ll_wait, 
		   	        new DialogInterface.OnClickListener() {
		   	            public void onClick(DialogInterface dialog, int which) {
		   	            }
		   	        });

		        bldr.show();
			}
			else
				startDownload(ai);
		}
	}
	
	/**
	 * Wraps one attachment in a list so that single and bulk downloads take the same path.
	 */
	protected void startDownload(AttachmentInfo tag)
	{
		ArrayList<AttachmentInfo> tags = new ArrayList<AttachmentInfo>();
		tags.add(tag);
		startDownload(tags);
	}
	
	/**
	 * Shows a toast, collects the attachment IDs and hands them to AttachmentManager.StartDownLoad
	 * together with this activity and a runnable that rebuilds the list.
	 */
	protected void startDownload(ArrayList<AttachmentInfo> tags)
	{
		Toast tst = Toast.makeText(ViewAttachments.this, R.string.starting_attachment_download_, Toast.LENGTH_SHORT);
		tst.show();
		
    	// Passed to StartDownLoad; when it runs, the rows are rebuilt, so finished files get their
    	// downloaded status and tap-to-open.
    	Runnable runInUIThread = new Runnable() {
    		@Override
    		public void run() {
    			refreshAttachments();
    		}
    	};
    	
    	ArrayList<String> AttachmentIDs = new ArrayList<String>();
    	for(int i = 0 ; i < tags.size() ; i++)
    	{
    		AttachmentIDs.add(tags.get(i).AttachmentID);
    	}

    	AttachmentManager.StartDownLoad(this, runInUIThread, AttachmentIDs, mMessage, false);

		// Refreshed right away so that rows AttachmentManager.isDownloading reports show the
		// downloading status.
		refreshAttachments();
	}

	/**
	 * Progress dialog shown while stageAndOpen works; the worker thread dismisses it when it ends.
	 */
	ProgressDialog refreshProgress = null;
	
	/**
	 * Shows a progress dialog and runs SecurityConfig.stageData on a new thread. On success it
	 * posts openFile with the staged path back through a Handler. If staging throws, nothing opens
	 * and only the database cleanup and dismissal happen.
	 */
	protected void stageAndOpen(String cachedPath, int attachmentpos)
    {
        refreshProgress = ProgressDialog.show(ViewAttachments.this, getString(R.string.please_wait),
                getString(R.string.decrypting_attachment_), true);
        // Created on the calling thread, so doneInUIThread runs there; openFile starts activities
        // and shows toasts.
        final Handler uiThreadCallback = new Handler();
        final Runnable doneInUIThread = new Runnable() {
            @Override
            public void run() {
            	openFile(File2Open, mAttachmentPos);
            }
        };
        
        final String pathCache = cachedPath;
        // Kept in a field because doneInUIThread reads it later, together with File2Open.
        mAttachmentPos = attachmentpos;
        
        // launch a thread and do this work
        new Thread() {
        	public void run() {
        		try
                {
                    // File2Open is written before the post, so the runnable sees the staged path.
                    File2Open = SecurityConfig.stageData(pathCache, true);
                    uiThreadCallback.post(doneInUIThread);
                }
                catch (Exception e)
                {}

        		// Runs on both the success and the failure path, after the staging attempt.
        		BaseServiceProvider.cleanupDatabases();
                if (refreshProgress != null)
                    refreshProgress.dismiss();
        	};
        }.start();
    }
    /**
     * Staged path made by the worker in stageAndOpen and read by doneInUIThread; mAttachmentPos is
     * the list position handed along to openFile.
     */
    String        File2Open = null;    
    int           mAttachmentPos = -1;

    /**
     * When the storage card encryption policy applies to this path, the file is first staged on a
     * worker thread through stageAndOpen; otherwise the cached file opens directly.
     */
    protected void openFileWithStaging(String cachedPath, int attachmentpos)
    {
        // check if need to encrypt
        if (!PolicyManager.polRequireStorageCardEncryption(cachedPath))
            openFile(cachedPath, attachmentpos);
        else
            stageAndOpen(cachedPath, attachmentpos);
    }

	/**
	 * Reads a whole attachment as text, using the default charset. It stages a copy first when the
	 * encryption policy applies or the message is IRM protected, and because of the short-circuit
	 * isIRMProtected is called only when the policy test is false. The full path it read is
	 * appended to NewFileName. On any exception it logs and returns null, and NewFileName may
	 * already hold the path.
	 */
	public static String getFileContentAsString(MailMessage mMessage, String cachedPath, StringBuilder NewFileName)
	{
        String fnew = cachedPath;

		try
		{
		    if (PolicyManager.polRequireStorageCardEncryption(cachedPath) || mMessage.isIRMProtected())
		        fnew = SecurityConfig.stageData(cachedPath, false);
		    
		    NewFileName.append(fnew);

			// signature can be html file - so read that
			File fl = new File(fnew);
			
			FileInputStream fis = new FileInputStream(fl);
			// The buffer is sized to the file length, and one read call fills it.
			byte[] buffer = new byte[(int) fl.length()];
			fis.read(buffer);
			return  new String(buffer);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception reading attachment contents");
		}
		return null;
				
	}

	/**
	 * Byte version used for certificate import. It stages only under the encryption policy, not
	 * for IRM. It appends just the file name, which later becomes the certificate name in
	 * doSaveCert. It returns null on any exception, and the caller then reports a failed import.
	 */
	protected byte[] getFileContentAsBytes(String cachedPath, StringBuilder NewFileName)
	{
        String fnew = cachedPath;

		try
		{
		    if (PolicyManager.polRequireStorageCardEncryption(cachedPath))
		        fnew = SecurityConfig.stageData(cachedPath, false);

			File fl = new File(fnew);
			NewFileName.append(fl.getName());

			FileInputStream fis = new FileInputStream(fl);
			byte[] buffer = new byte[(int) fl.length()];
			fis.read(buffer);
			return  buffer;
		}
		catch (Exception ex)
		{
		}
		return null;				
	}
	
	/**
	 * Routes by the MIME type from FileType: message/rfc822 is parsed and shown as an email.
	 * Anything else goes to the secure launcher when one is available, and otherwise to an
	 * ACTION_VIEW intent. Both non-email branches pass the path to
	 * SecurityConfig.cleanAStagedFileBG with a 1000 * 10 delay argument. Any exception is only
	 * logged.
	 */
	protected void openFile(String cachedPath, int attachmentpos)
	{
	    try
	    {		
		    FileType ft = FileType.getFileType(cachedPath);
		    
		    Intent intent = new Intent();
		    // An empty default keeps toLowerCase below from running on null when FileType does not
		    // know the file.
		    String strType = "";
		    if (ft != null)
		        strType = ft.Mime;
  
		    if (strType.toLowerCase().equals("message/rfc822"))
		    {
		        // we got an EML attachment - so load and parse it
		        loadAndLaunchAttachment(cachedPath, mMessage, attachmentpos);
		    }
		    else
		    {
			    // check if we have access to the Secure Launcher
			    if (LauncherHelper.IsLauncherAvailable() == true)
			    {
			    	// The finally makes the cleanup call even when sendFile throws; the exception
			    	// still goes on to the outer catch and is logged.
			    	try
			    	{
	                    // send the file path to secure launcher
	                    LauncherHelper.sendFile(MainApp.Instance, cachedPath, strType);        
	                    
	                    // notify user
	                    UIHelpers.showToast(this, getString(R.string.please_wait_launching_attachment));
			    	}
			    	finally
			    	{
			    		// cleanup and delete
	                    SecurityConfig.cleanAStagedFileBG(1000 * 10, cachedPath);
			    	}
			    }
			    else
			    {			        
	    	        // NEW_TASK is set on the intent before the viewer activity is started.
	    	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        
	    	        // get the package we want to launch
	    	        String launchPackage = PolicyManager.GetLauncherPackageForFile(cachedPath);
	    	        // With no package named by the policy, any installed viewer may take the
	    	        // intent.
	    	        if (!StoopidHelpers.isNullOrEmpty(launchPackage))
	    	            intent.setPackage(launchPackage);

	    	        intent.setAction(android.content.Intent.ACTION_VIEW);
			        // A plain file Uri carries the path together with the resolved MIME type, or
			        // an empty type when the file type is unknown.
			        intent.setDataAndType(Uri.fromFile(new File(cachedPath)), strType);
				    try
				    {   
				        startActivity(intent);
				    }
				    catch (Exception innerEx)
				    {
				        // If starting the viewer directly throws, a chooser with the same intent
				        // is tried; a failure there reaches the outer catch.
				        startActivity(Intent.createChooser(intent, getString(R.string.open_with)));
				    }
				    finally
				    {
	                    SecurityConfig.cleanAStagedFileBG(1000 * 10, cachedPath);
				    }
			    }
		    }
	    }
	    catch (Exception ex)
	    {
	        CallLogger.Log("Starting viewer ", ex);
	    }
	}
	
    /**
     * Builds an ID from the parent MessageID and the list position, for example "abc" and 2 give
     * "abc_ATT_2". Each embedded email is parsed and stored once, and later taps find the stored
     * copy and open it in ViewEmail. Exceptions are swallowed, so a failure opens nothing.
     */
    private void loadAndLaunchAttachment(String cachedpath, MailMessage msgOriginal, int attachmentpos)
    {
        // check if we have it already
        // create a unique msg id
        String attid = msgOriginal.MessageID + "_ATT_" + attachmentpos;
        
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try
        {
            MailMessage msg = MailMessage.getMessageForMessageIDCompact(db, attid);
            if (msg == null)
            {
                // The returned message is not used; the lookup below reads the stored row by attid
                // instead.
                loadParseSaveEml(db, msgOriginal, cachedpath, attid);

                // re-read to be sure - a db reload happened
                msg = MailMessage.getMessageForMessageIDCompact(db, attid);
            }

            if (msg != null)
            {
                ViewEmail.startEmailView(this, msg._id);
            }
        }
        catch (Exception t)
        {       
        }
    }
    
	/**
	 * Reads the .eml file and parses it, with JamesParser first and the MIMEReader constructor if
	 * parse returns null. It builds a received MailMessage from the headers and body and copies
	 * the parent's IRM fields so the same restrictions apply. It saves the message, reloads it by
	 * MessageID, attaches its parts and saves it again. It returns null on any failure, including
	 * a short read or a null body.
	 */
	private MailMessage loadParseSaveEml(SQLiteDatabase db, MailMessage msgOriginal, String cachedpath, String attid)
	{
	    String strData = null;
	        
	    // load the file
	    try
	    {
	        File fl = new File(cachedpath);
            FileInputStream fis = new FileInputStream(fl);
            byte[] buffer = new byte[(int) fl.length()];
            int iread = fis.read(buffer);
            // A short read returns null instead of parsing a cut-off message.
            if (iread != fl.length())
                return null;
            strData = new String(buffer);            
	    }
	    catch (Exception ex)
	    {
	        return null;
	    }
	    
	    try
	    {
	        StringBuilder sbMime = new StringBuilder();        	        
	        MIMEReader mr = JamesParser.parse(strData);
	        if (mr == null)
	            mr = new MIMEReader(strData);	
	        
            // extractEML returns the body and writes the body's MIME type into sbMime, which picks
            // BodyFormat below.
            String strBody = mr.extractEML(sbMime);
	        if (strBody == null)
	            return null;
	        
	        // craete the message
	        MailMessage msg = new MailMessage();

	        // The same account literal that refreshAttachmentsStatus uses to get its service
	        // provider.
	        msg.AccountID = "Exchange Mail";
	        msg.Direction = MailMessage.MSG_DIRECTION_NONE;
	        msg.Status = MailMessage.MSG_STATUS_RECEIVED; 
	        msg.IsReplied = false;
	        msg.IsSeen = true;
	        // The synthetic ID lets loadAndLaunchAttachment find this stored copy next time.
	        msg.MessageID = attid;
	        msg.QuoteOriginal = false;
	        msg.RetryCount = 0;
	        
	        String sHdr = mr.getHeader("from");
	        msg.StrFrom = sHdr;
	        sHdr = mr.getHeader("to");
	        msg.StrTo = sHdr;
	        sHdr = mr.getHeader("cc");
	        msg.StrCC = sHdr;
	        sHdr = mr.getHeader("subject");
	        msg.Subject = sHdr;
	        try
	        {
	            // The pattern expects an English day name, day, month abbreviation, four-digit
	            // year, time and numeric zone; Locale.US lets English names parse on any device
	            // language. Any header this pattern cannot parse falls through to the current
	            // time.
	            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	            sHdr = mr.getHeader("date");
	            msg.ReceivedOn = sdf.parse(sHdr);
	        }
	        catch (Exception ex)
	        {
	            msg.ReceivedOn = Calendar.getInstance().getTime(); // set to now since we cannot get rx date
	        }

            // Only a MIME type of exactly text/html, ignoring case, gives an HTML body; everything
            // else, including an empty type, is stored as text.
            if (sbMime.toString().equalsIgnoreCase("text/html"))
                msg.BodyFormat = "HTML";
            else
                msg.BodyFormat = "Text";
	        msg.setBody(strBody);
	        msg.BodyAbstract = null;
	        
	        // make changes for IRM file
	        msg.IRMContentExpires = msgOriginal.IRMContentExpires;
	        msg.IRMFlags = msgOriginal.IRMFlags;
	        msg.IRMOwner = msgOriginal.IRMOwner;
	        msg.IRMTemplateDesc = msgOriginal.IRMTemplateDesc;
	        msg.IRMTemplateID = msgOriginal.IRMTemplateID;
	        msg.IRMTemplateName = msgOriginal.IRMTemplateName;
	        
	        // lets save this message
	        String error = "";
	        boolean bSaved = msg.save(db, error);
	        if (bSaved)
	        {
	            // reload it to get the ID
	            MailMessage newmsg = MailMessage.getMessageForMessageID(db, msg.MessageID);
	            
	            // save and insert the attachments
	            if (newmsg != null)
	            {
	                // save att
	                mr.saveAttachments(newmsg, true /* bInsertinto DB */);
	                
	                // save the message to make sure message flags are correctly set
	                newmsg.save(db, error);
	            }
	       
	            return newmsg;
	        }
	    }
	    catch (Exception ex)
	    {
	    }
        return null;		
	}
	
	/**
	 * For each attachment, isDownloaded is reset and a status chosen in this order: downloading, a
	 * non-empty file at the current path, a non-empty file at the path from
	 * getRealAttachmentNameOld, the last error, blocked by policy, or click to download. A null
	 * AttachmentID leaves only isDownloaded reset. An exception skips the rest of that attachment.
	 */
	private void refreshAttachmentsStatus(ArrayList<AttachmentInfo> attachments)
	{
		if (attachments != null) 
		{
			BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
			
			// Iterate through the attachment list
			for (int i = 0; i < attachments.size(); i++) 
			{
				AttachmentInfo ai = attachments.get(i);
				ai.isDownloaded = false;
				
				// check if we can open or not
				String sz = "";
				if (ai.Size > 0)
					sz = "(" + FileType.formatFileSize(ai.Size) + ") ";
				
				// is this attachment being downloaded right now
				if (AttachmentManager.isDownloading(ai.AttachmentID))
				{
					ai.statusString = sz + getString(R.string.downloading_please_wait_);
				}
				else
				if (ai.AttachmentID != null)
				{
					String pth = bsp.makeAttachmentPath(mMessage, ai.AttachmentID);
					try 
	                {
					    // The message's IRM flag picks the name scheme, and both candidate paths
					    // are checked so a file found under either one counts.
					    String realPath = SecurityConfig.getRealAttachmentName(pth, MailMessage.isIRMProtected(mMessage.IRMFlags));
					    String realPathOld = SecurityConfig.getRealAttachmentNameOld(pth, MailMessage.isIRMProtected(mMessage.IRMFlags));
						File fl = new File(realPath);
						File flold = new File(realPathOld);
					    // A zero-length file counts as not downloaded, so a tap starts a new
					    // download instead of opening an empty file.
					    if (fl.exists() && (fl.length() > 0))
						{
							ai.statusString = getString(R.string.downloaded_) + FileType.formatFileSize(fl.length());
							ai.cachedPath = realPath;
							ai.isDownloaded = true;
						}
					    else if (flold.exists() && (flold.length() > 0))
                        {
                            ai.statusString = getString(R.string.downloaded_) + FileType.formatFileSize(flold.length());
                            ai.cachedPath = realPathOld;
                            ai.isDownloaded = true;
                        }
						else 
						{
						    final String err = AttachmentManager.getLastError(ai.AttachmentID);
						    if (err != null)
						    {
						        ai.statusString = err;
						    }
						    // check policy
	                        else if (!bsp.mAccountParams.canDownloadAttachments(null))
	                        {
	                            ai.statusString = sz + getString(R.string.cannot_download_due_to_server_policies);
	                        }
						    else
						    {						    
						        ai.statusString = sz + getString(R.string._click_once_to_download_);
						    }
						}
					} 
					catch (Exception e) {
					}
				}
			} // for
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		try
		{
	         // Any other menuInfo type throws here and is only logged, leaving the menu empty.
	         AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

	         onContextMenuRequested(menu, acmi.position, acmi.id);
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception " + ex.getMessage());
		}
	}
	
	/**
	 * Builds the long-press menu. Download, download all and open are always added. Save, save all
	 * and the markup replies are added only when storage cards are allowed and need no encryption
	 * for this name. Print is added only when every print check passes. One import item is added
	 * based on the file extension. The Lite edition gets an empty menu.
	 */
	protected void onContextMenuRequested(Menu mnu, int pos, long itemid)
	{
		// not supported in the Lite edition
		if (LicenseHelpers.IsLite())
			return;
				
		boolean bEnablePrint = true;
		
		// The item id from the context info is used as the list position, as in
		// onContextItemSelected.
		AttachmentInfo ai = mAttachmentList.getItem((int)itemid);
		mnu.add(Menu.NONE, R.string.cmenu_attachment_download, 1, R.string.cmenu_attachment_download);
		mnu.add(Menu.NONE, R.string.cmenu_attachment_download_all, 1, R.string.cmenu_attachment_download_all);
		mnu.add(Menu.NONE, R.string.cmenu_attachment_open, 2, R.string.cmenu_attachment_open);
		// check if attachments may be saved to the storage card
		try 
		{
		    // A null name is passed to the encryption policy when the row has no attachment.
		    String s = null;
		    if (ai != null)
		        s = ai.AttachmentName;
			if ((PolicyManager.polRequireStorageCardEncryption(s) == false) && 
				(PolicyManager.polAllowStorageCard()) )
			{
				mnu.add(Menu.NONE, R.string.cmenu_attachment_save, 3, R.string.cmenu_attachment_save);
				mnu.add(Menu.NONE, R.string.cmenu_attachment_save_all, 4, R.string.cmenu_attachment_save_all);
				if (StoopidHelpers.canDoodle())
				{
				    mnu.add(Menu.NONE, R.string.reply_with_markup, 5, R.string.reply_with_markup);
				    mnu.add(Menu.NONE, R.string.reply_all_with_markup, 6, R.string.reply_all_with_markup);
				}
			}
			else
				bEnablePrint = false;
			        
            // do we allow copy-beam?
            if (PolicyManager.polDisableCopyPaste() == true)
                bEnablePrint = false;

            // IRM prevents this action
            if (mMessage != null)
            {
                // if IRM does not allow extract, no printing
                if (!mMessage.IRMCanExtract())
                    bEnablePrint = false;
            }
			
			// against IRM
			if (mMessage != null)
			{
				// Printing is also blocked when IRM forbids it, when the printing policy is on, or
				// when the message is S/MIME encrypted, on top of the copy, storage and extract
				// checks above.
				if (((mMessage.IRMCanPrint() == false) || 
				     (PolicyManager.polDisablePrinting()) || 
				     (MailMessage.isSMIMEEncrypted(mMessage.MessageFlags))))
					bEnablePrint = false;
			}
			
			if (bEnablePrint && ai.isDownloaded && (!StoopidHelpers.isNullOrEmpty(ai.cachedPath)))
			{
				FileType ft = FileType.getFileType(ai.cachedPath);
				String mime = "";
				if (ft != null)
					mime = ft.Mime;

				// check if this is a printable file
				if (PrinterHelpers.isAttachmentMimePrintable(mime))
					mnu.add(Menu.NONE, R.string.print, 6, R.string.print);
			}

            // import options for downloaded signature, form and certificate files
            int iRunMode = LicenseHelpers.getRunMode();

            if (ai != null && ai.isDownloaded && (ai.cachedPath != null))
            {
                // Extensions are compared in lower case, and the else-if chain adds at most one
                // import item; the signature item also needs run mode 0.
                String name = ai.AttachmentName.toLowerCase();
                if ((iRunMode == 0) &&
                        (name.endsWith(".txt") || name.endsWith(".htm") || name.endsWith(".html")))
                {
                    mnu.add(Menu.NONE, R.string.cmenu_attachment_setassignature, 7, R.string.cmenu_attachment_setassignature);
                }
                else if (name.endsWith(".tdml"))
                {
                    mnu.add(Menu.NONE, R.string.import_form_def, 7, R.string.import_form_def);
                }
                else if (name.endsWith(".pfx") || name.endsWith(".p12"))
                {
                    mnu.add(Menu.NONE, R.string.import_certificate, 7, R.string.import_certificate);
                }
            }
            
		}
		catch(Exception e)
		{
		}	
	}
	
	/**
	 * Dispatches on the item id, which is the string resource id used when the item was added. The
	 * attachment comes from acmi.id. It always returns true, even after an exception, so the event
	 * counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		try 
		{
			// get the menu info
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            AttachmentInfo ai = mAttachmentList.getItem((int)acmi.id);
            
            // do menu item specific operation
            ArrayList<String> doodleOverlays = new ArrayList<String>();
            if (item.getItemId() == R.string.reply_with_markup)
            {                
                // we need to reply with this doodle - so start a send with this message and doodle pad
                Intent data = new Intent();
                // The reply goes out through the windroid.SEND_MAIL action, with the message row
                // id and the attachment path in the underlay list.
                data.putExtra("windroid.extra.REPLY_ITEM_ID", (long)mMessage._id);
                // insert the item into the doodle array
                doodleOverlays.add(ai.cachedPath);
                data.putExtra("windroid.extra.PEN_UNDERLAY_FILE_LIST", doodleOverlays);
            
                // send out the intent
                data.setAction("windroid.SEND_MAIL");
                startActivity(data);
            }
            else if (item.getItemId() == R.string.import_certificate)
            {
                // Stored before showDialog(1), because that dialog's dismiss handler reads the
                // certificate from mCertAttachment.
                mCertAttachment = ai.cachedPath;
                // certificate password dialog
                showDialog(1);
            }
            else if (item.getItemId() == R.string.reply_all_with_markup)
            {             
                // we need to reply with this doodle - so start a send with this message and doodle pad
                Intent data = new Intent();
                data.putExtra("windroid.extra.REPLYALL_ITEM_ID", (long)mMessage._id);
                // insert the item into the doodle array
                doodleOverlays.add(ai.cachedPath);
                data.putExtra("windroid.extra.PEN_UNDERLAY_FILE_LIST", doodleOverlays);
            
                // send out the intent
                data.setAction("windroid.SEND_MAIL");
                startActivity(data);
            }
            else if (item.getItemId() == R.string.cmenu_attachment_setassignature)
            {
                setSignature(acmi.id);
            }
            else if (item.getItemId() == R.string.import_form_def)
            {
                importForm(acmi.id);
            }   		
            else if (item.getItemId() == R.string.cmenu_attachment_download)
            {
            	downloadItem(acmi.id);
            }
            else if (item.getItemId() == R.string.cmenu_attachment_download_all)
            {
            	downloadAll(acmi.id);
            }
            else if (item.getItemId() == R.string.cmenu_attachment_open)
            {
            	openItem(acmi.id);
            }
            else if (item.getItemId() == R.string.cmenu_attachment_save)
            {            	
            	save(acmi.id, false);
            }
            else if (item.getItemId() == R.string.cmenu_attachment_save_all)
            {
            	// -1 with the all flag tells save to check and copy every row.
            	save(-1, true);
            }	
            else if (item.getItemId() == R.string.print)
            {
            	print(acmi.id);
            }
		}
		catch (Exception e) {
		}
	
	    return true;		
	}
	
    /**
     * Reached only from the print item, which is offered only for downloaded attachments with a
     * cached path.
     */
    private void print(long id)
    {
    	AttachmentInfo ai = mAttachmentList.getItem((int)id);
		
		FileType ft = FileType.getFileType(ai.cachedPath);
		PrinterHelpers.printAttachment(this, ft.Mime, ai.cachedPath);
    }
    
    /**
     * Reads the downloaded file as text. When the path that was read ends in .html or .htm it
     * becomes the HTML signature directly; otherwise the user picks HTML or plain text. The choice
     * is saved to the account in the app database. Empty or unreadable content does nothing.
     */
    private void setSignature(long id)
    {
        AttachmentInfo ai = mAttachmentList.getItem((int)id);
        if ((ai != null) && (ai.isDownloaded) && (ai.cachedPath != null))
        {
            StringBuilder finalname = new StringBuilder();
            // get the string from the attachment
            final String sSignature = getFileContentAsString(mMessage, ai.cachedPath, finalname);
            // This is the path getFileContentAsString read, which can be a staged copy, so the
            // extension test applies to that path.
            String pathName = finalname.toString();
            
            // if this is an html signature - just import
            if (!StoopidHelpers.isNullOrEmpty(sSignature) && 
                (pathName.toLowerCase().endsWith(".html") || pathName.toLowerCase().endsWith(".htm")))
            {
                mAccountParams.MessageSignature = sSignature;
                mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
                showSignatureImportConfirmation();
            }
            else if (!StoopidHelpers.isNullOrEmpty(sSignature))
            {
                AlertDialog.Builder bldr = new AlertDialog.Builder(this);
                bldr.setTitle(R.string.import_signature);
                bldr.setMessage(R.string.select_which_signature_you_wish_to_set);
                
                bldr.setPositiveButton(R.string.html,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                mAccountParams.MessageSignature = sSignature;
                                mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
                                showSignatureImportConfirmation();
                            }
                        });

                bldr.setNeutralButton(R.string.text, 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mAccountParams.MessageSignaturePlainText = sSignature;
                            mAccountParams.save(BaseServiceProvider.getAppDatabase(), null);
                            showSignatureImportConfirmation();
                        }
                    });

                // The Cancel button has no listener, so it only closes the dialog.
                bldr.setNegativeButton("Cancel", null);
                bldr.show();
            }            
        }
    }

    protected void showSignatureImportConfirmation() {
        Toast tst = Toast.makeText(this, R.string.signature_has_been_imported, Toast.LENGTH_SHORT);
        tst.show();
    }

    /**
     * Reads a downloaded form file as text and passes it to FormDefinitionInfo.importForm. A toast
     * shows success, or the error text that importForm wrote into sb.
     */
    private void importForm(long id)
    {
        // update a form in the DB
        AttachmentInfo ai = mAttachmentList.getItem((int)id);
        if ((ai != null) && (ai.isDownloaded) && (ai.cachedPath != null))
        {
            StringBuilder finalName = new StringBuilder();
            String sForm = getFileContentAsString(mMessage, ai.cachedPath, finalName);
            if (!StoopidHelpers.isNullOrEmpty(sForm))
            {
                StringBuilder sb = new StringBuilder();
                String msg = getString(R.string.form_imported);
                if (!FormDefinitionInfo.importForm(sForm, sb))
                    msg = getString(R.string.error_importing_form_) + sb.toString();

                Toast tst = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
                tst.show();
            }
        }
    }

    /**
     * Same open-or-download rule as a tap on a row, with the menu's id used as the list position.
     */
    private void openItem(long id)
	{
        AttachmentInfo ai = mAttachmentList.getItem((int)id);
        if ((ai != null) && (ai.isDownloaded) && (ai.cachedPath != null))
        {
        	openFileWithStaging(ai.cachedPath, (int)id);
        }
        else
         	downloadAttachment(ai, this);
	}
	
    /**
     * Only the account policy is checked, once for the whole batch; the size limit and the
     * already-downloading prompt in downloadAttachment are skipped. Every non-null row, downloaded
     * or not, is passed to startDownload.
     */
    private void downloadAll(long id)
    {
    	// checks valid for -all
    	StringBuilder sbErr = new StringBuilder();
    	if (mAccountParams.canDownloadAttachments(sbErr) == false)
		{
			// throw error
			UIHelpers.showMessage(getString(R.string.cannot_download), sbErr.toString(), this);
		}
		else
    	{
	    	// download all attachments
	    	int cnt = mAttachmentList.getCount();
	    	
	    	ArrayList<AttachmentInfo> al = new ArrayList<AttachmentInfo>();
	    	for (int i = 0 ; i < cnt ; i++)
	    	{
	    		AttachmentInfo ai = mAttachmentList.getItem(i);
	    		if (ai != null)
	    			al.add(ai);
	    	}
	    	
	    	// check and start download
	    	if (al.size() > 0)
    			startDownload(al);
    	}
    }
    
    /**
     * A null row does nothing; otherwise the single-download checks run as for a tap.
     */
    private void downloadItem(long id)
    {
    	AttachmentInfo ai = mAttachmentList.getItem((int)id);
    	if (ai != null)
    	{
    		downloadAttachment(ai, this);
    	}
    }
        
	/**
	 * Checks that the chosen attachment, or all of them when ball is true, is downloaded, and
	 * shows an alert if any is not. Otherwise it opens the folder picker with request code 1008
	 * and passes id and ball along as extras.
	 */
	private void save(long id, boolean ball)
	{
        boolean bAllDone = true;
        
        // make sure the selected attachments are downloaded
        if ((id != -1) && (ball == false))
        {
            // save one attachment - that at location id
            AttachmentInfo ai = mAttachmentList.getItem((int)id);
            if (ai.isDownloaded == false)
                bAllDone = false;
        }
        else if (ball)
        {
            // scan all attachments
            for (int i = 0 ; i < mAttachmentList.getCount() ; i++)
            {
                AttachmentInfo ai = mAttachmentList.getItem(i);
                if (ai.isDownloaded == false)
                    bAllDone = false;
            }
        }

	    if (bAllDone == false)
	    {
	        // error - tell user
	        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
	        bldr.setMessage(R.string.one_or_more_attachment_s_you_selected_have_not_yet_been_downloaded_);
	        bldr.setTitle(R.string.cannot_save);
	        bldr.setNeutralButton(R.string.ok, null);
	        bldr.show();
	    }
	    else
	    {
		    // invoke folderEXPLORER
	        Intent data = new Intent();
	        data.addCategory("android.intent.category.DEFAULT");
	        data.putExtra("windroid.extra.PICK_FOLDER", true);
	        data.putExtra("windroid.extra.START_PATH",  FilePicker.getCurrentPath());
	        data.putExtra("windroid.extra.SAVE_ALL_FLAG",  ball);
	        // onActivityResult reads ITEM_ID and SAVE_ALL_FLAG from the result intent, so this
	        // choice comes back only if the picker returns these extras.
	        data.putExtra("windroid.extra.ITEM_ID",  id);
	        data.setAction("windroid.PICK_FILE");
	           
	        startActivityForResult(data, 1008);
	    }
	}
	
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        super.onActivityResult(reqCode, resCode, data);
        // Only the folder picker's request code is handled; data and resCode are read inside the
        // try, and any exception ends the save silently.
        if (reqCode == 1008)
        {
            try
            {
                String selFolder = data.getStringExtra("windroid.extra.SELECTED_PATH");
                if (selFolder != null)
                {
                    // the selected folder must exist
                    File folder = new File(selFolder);
                    // The chosen path must be an existing directory, or nothing is saved.
                    if (!folder.exists() || !folder.isDirectory())
                        return;

                    long iitem = data.getLongExtra("windroid.extra.ITEM_ID", -1);
                    boolean bsaveall = data.getBooleanExtra("windroid.extra.SAVE_ALL_FLAG", false);
                    
                    boolean bAllDone = true;                    
                    if ((iitem != -1) && (bsaveall == false))
                    {
                        // save one attachment - that at location id
                        AttachmentInfo ai = mAttachmentList.getItem((int)iitem);
                        // Download state is checked again, since rows may have changed while the
                        // picker was open; rows not downloaded are skipped and the toast below
                        // reports a partial save.
                        if (ai.isDownloaded == false)
                            bAllDone = false;
                        else
                            copyToPath(ai, selFolder);

                    }
                    else if (bsaveall)
                    {
                        // scan all attachments
                        for (int i = 0 ; i < mAttachmentList.getCount() ; i++)
                        {
                            AttachmentInfo ai = mAttachmentList.getItem(i); 
                            if (ai.isDownloaded == false)
                                bAllDone = false;
                            else
                                copyToPath(ai, selFolder);

                        }
                    }
                    
                    if (bAllDone == false)
                    {
                        Toast tst = Toast.makeText(this, R.string.only_the_downloaded_attachments_have_been_saved, Toast.LENGTH_SHORT);
                        tst.show();
                    }
                    
                    // update the mediastore
                    MediaUpdate mu = new MediaUpdate(selFolder, null);
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
    
    /**
     * The copy is named by AttachmentUniqueName inside the chosen folder. A failure shows one
     * error dialog per file, so a save-all can stack several.
     */
    private void copyToPath(AttachmentInfo ai, String selFolder)
    {
        String src = ai.cachedPath;
        String dst = selFolder + File.separator + ai.AttachmentUniqueName;

        try
        {
            DBHelpers.copyFile(src, dst);
        }
        catch (Exception ex)
        {
            AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setMessage(getString(R.string.cannot_save) + ": " + ex.getMessage());
            bldr.setTitle(R.string.error);
            bldr.setNeutralButton(R.string.ok, null);
            bldr.show();
        }
    }
    
    /**
     * Managed dialogs: 1 is the certificate password, 6 the PIN prompt and 13 the PIN setup.
     * Android creates each once and reuses it, so the listeners are attached in onPrepareDialog
     * each time the dialog is shown.
     */
    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dlg;
        switch (id)
        {
            case 1: // certificate password
                DlgGetString pwd = new DlgGetString(ViewAttachments.this, this.getString(R.string.password), 
                        this.getString(R.string.enter_certificate_password_if_any_));
                dlg=pwd;
                break;
            case 6: // S/MIME PIN prompt
                DlgGetString rem = new DlgGetString(this, this.getString(R.string.enter_pin), getString(R.string.enter_your_certificate_pin), true, true);
                dlg = rem;
                break;
            case 13: // set S/MIME PIN
                DlgSetSMIMEPIN pin = new DlgSetSMIMEPIN(this);
                dlg=pin;
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }
    
    /**
     * Resets and re-arms the dialogs before each showing. A cancel also dismisses, so each cancel
     * listener sets Cancelled and each dismiss handler acts only when it is false. The flow is
     * password (1), then PIN setup (13) when no PIN is stored or PIN entry (6) otherwise, and both
     * end in doSaveCert.
     */
    @Override
    public void onPrepareDialog(int id, Dialog dlg)
    {
        switch (id)
        {
            case 1: // certificate password
                final DlgGetString pwd = (DlgGetString) dlg;
                pwd.clearData();
                pwd.Cancelled = false;
                pwd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgGetString) dlg).Cancelled = true;
                    }
                });

                pwd.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dlg)
                    {
                        if (pwd.Cancelled == false)
                        {
                            // verify password and proceed
                            StringBuilder sbPurpose = new StringBuilder();
                            StringBuilder sbNewName = new StringBuilder();
                            // Reads the file picked from the import menu; the file name that comes
                            // back becomes the certificate's stored name.
                            byte[] buff = getFileContentAsBytes(mCertAttachment, sbNewName);
                            if (buff == null)
                            {
                                UIHelpers.showMessage(getString(R.string.error), getString(R.string.failed_to_import_certificate_), ViewAttachments.this);
                                return;
                            }
                            ByteArrayInputStream bais = new ByteArrayInputStream(buff);
                            if (MyTrustManagerFactory.isCertPasswordValid(bais, pwd.mEnteredText, sbPurpose))
                            {
                                // The certificate data is kept in fields, because the next
                                // dialog's dismiss handler saves it, not this one.
                                tempSMIMEName = sbNewName.toString();
                                tempSMIMEBlob = buff;
                                tempSMIMEKey = pwd.mEnteredText;
                                tempSMIMEPurpose = sbPurpose.toString();

                                // display the PIN dialog and get/update pins
                                RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getApplicationContext());
                                // if there is no current pin - ask for it
                                if (StoopidHelpers.isNullOrEmpty(rts.SMIMEPin))
                                    showDialog(13);
                                else
                                    showDialog(6);

                            }
                            else
                            {
                                // incorrect password
                                UIHelpers.showToast(MainApp.Instance, getString(R.string.invalid_password_entered));
                                // A wrong password shows dialog 1 again, and this repeats until
                                // the user cancels.
                                showDialog(1);
                            }
                        }
                    }
                });
                break;

            case 6: // S/MIME PIN prompt
                final DlgGetString rem = (DlgGetString) dlg;
                rem.Cancelled = false;
                rem.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgGetString) dlg).Cancelled = true;
                        // The static checkbox label that validatePIN sets for retries is cleared
                        // on cancel and on dismiss, so later prompts start without it.
                        DlgGetString.CheckBoxString = null;
                    }
                });

                rem.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dlg)
                    {
                        DlgGetString pindlg = (DlgGetString) dlg;
                        DlgGetString.CheckBoxString = null;

                        if (pindlg.Cancelled == false)
                        {
                            // With the clear box checked, the stored PIN marker is removed and
                            // saved, the certificates are cleared, and dialog 13 sets a new PIN;
                            // its dismiss handler then saves the pending certificate.
                            if (pindlg.bBoxChecked)
                            {
                                // clear certs is checked so clear the certs
                                RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getApplicationContext());

                                // force ask for pin again
                                rts.SMIMEPin = null;
                                rts.save(BaseServiceProvider.getAppDatabase(), null);

                                SMIMECerts.clearCerts();

                                // start pin entry sequence first - so user can set a new PIN
                                showDialog(13);
                            }
                            else
                            {
                                String sPassword = pindlg.mEnteredText;
                                validatePIN(sPassword);
                            }
                        }
                    }
                });
                break;
            case 13: // set S/MIME PIN
                DlgSetSMIMEPIN pin = (DlgSetSMIMEPIN) dlg;
                pin.Cancelled = false;
                pin.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgSetSMIMEPIN) dlg).Cancelled = true;
                    }
                });

                pin.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dlg)
                    {
                        DlgSetSMIMEPIN pin = (DlgSetSMIMEPIN) dlg;
                        if (pin.Cancelled == false)
                        {
                            // get the setting object and save the settings 
                            RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(getApplicationContext());

                            // did user want PIN usage?
                            if (pin.bUsePIN)
                            {
                                // The stored field gets a fixed non-empty string, which the
                                // isNullOrEmpty test in case 1 checks, while the entered PIN
                                // itself goes to SMIMEUtils.setValidPIN.
                                rts.SMIMEPin = "AAAA";
                                SMIMEUtils.setValidPIN(pin.mPIN);
                                rts.SMIMETimeoutMins = pin.mTimeout;
                            }
                            else
                            {
                                // Without PIN usage the valid PIN, the stored marker and the
                                // timeout are all cleared before the other S/MIME settings are
                                // saved.
                                SMIMEUtils.setValidPIN(null);
                                rts.SMIMEPin = null;
                                rts.SMIMETimeoutMins = 0;
                            }
                            
                            // now set the remaining S/MIME settings
                            rts.setAlwaysSign(pin.bAlwaysSign);
                            rts.setFetchFullMIMEForSigned(pin.bFullMIME);
                            rts.setRevocationCheck(pin.bCheckRevoke);
                            RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
                                        
                            // save the cert now
                            doSaveCert(tempSMIMEName, tempSMIMEBlob, tempSMIMEKey, new StringBuilder().append(tempSMIMEPurpose));
                        }
                    }
                });
                break;
            default:
                super.onPrepareDialog(id, dlg);
                break;
        }
    }

    /**
     * Path of the certificate attachment chosen from the menu; reset in onStart and read by the
     * password dialog.
     */
    protected String          mCertAttachment = null;
    protected String          mTempAttachmentId = null;
    /**
     * Certificate bytes, password, name and purpose kept between the password check and the PIN
     * dialogs; they are set only after the password check succeeds.
     */
    protected byte[]          tempSMIMEBlob = null;
    protected String          tempSMIMEKey = null;
    protected String          tempSMIMEName = null;
    protected String          tempSMIMEPurpose = null;
   

    /**
     * Stores the certificate with the PIN that SMIMEUtils currently holds, which both the
     * PIN-entry and PIN-setup paths set just before calling here. The account's certificate store
     * type is passed along, and a failure message includes the error text from saveCert.
     */
    private void doSaveCert(String Name, byte[] buff, String pin, StringBuilder sbPurpose)
    {
        StringBuilder sberr = new StringBuilder();
        if (SMIMECerts.saveCert(null, Name, buff, pin, SMIMEUtils.getPIN(), sbPurpose, mAccountParams.CertStoreType, sberr, true) == false)
        {
            // error importing certificate
            UIHelpers.showMessage(getString(R.string.error), getString(R.string.failed_to_import_certificate_) + sberr, this);
        }
        else
        {
            // notify that cert has been imported
            Toast tst = Toast.makeText(this, R.string.certificate_has_been_imported, Toast.LENGTH_SHORT);
            tst.show();
        }
    }

    /**
     * Checks the PIN entered in dialog 6. A correct PIN records the prompt time, keeps the PIN
     * valid and saves the pending certificate. A wrong PIN clears the valid PIN and offers a retry
     * with a Clear Certificates box. The counter goes up before the comparison: the first failure
     * makes it 1 and prompts again, and the fifth makes it 5, so no prompt appears and the
     * certificate is not saved.
     */
    protected void validatePIN(String sPassword)
    {
        final RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);

        // check if the PIN is right
        if (BaseCertStorageProvider.validatePIN(null, mAccountParams, sPassword, new StringBuilder()))
        {
            // success - remember when the PIN was entered
            rts.LastSMIMEPINPromptTime = new Date();
            // The prompt time is saved before the PIN is kept, so the settings hold when the PIN
            // was last entered.
            RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rts);
            
            // remember the valid PIN
            SMIMEUtils.setValidPIN(sPassword);
            
            // save the cert
            doSaveCert(tempSMIMEName, tempSMIMEBlob,tempSMIMEKey,new StringBuilder().append(tempSMIMEPurpose));
        }
        else
        {
            // invalid pin
            SMIMEUtils.setValidPIN(null);
            UIHelpers.showToast(MainApp.Instance, getString(R.string.invalid_certificate_pin_entered));

            // retry if not more than 5
            if (++nSMIMEPINAttempts < 5)
            {
                // The static label makes the next DlgGetString show the Clear Certificates box,
                // which gives a way out after a wrong PIN.
                DlgGetString.CheckBoxString = "Clear Certificates";
                showDialog(6);
            }
        }
    }
}
