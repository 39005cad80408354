/*
 * Builds the mail compose screen as a tab activity with To, CC, BCC and message tabs, filling them
 * from the launching intent: share actions, mailto links, reply, reply-all, forward or draft ids,
 * and attachment payloads. onResume rebuilds the buttons and contact autocomplete each time and
 * reloads the original text into a web view. A send goes through sendMessageWithSMIMECheck, the
 * PIN dialog, validateSendMessage and, when needed, a certificate screen before SaveInBG writes a
 * MailMessage row and starts a refresh. Drafts and auto-saves use the same sendMessage path with a
 * different status, and every step shares the address adapters, attachment string and option
 * flags.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.fennolix.crypto.BaseCertStorageProvider;
import com.fennolix.crypto.SMIMEUtils;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.EmailKeys;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.AddresseeList;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.EmailCache;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ComposeMessage extends BaseTabActivity implements
        IPINPrompterBase
{
    /**
     * The column order is what the rest of the file relies on. The item click handlers read index
     * 1 as the name and index 2 as the address, and bindView reads index 5 as the photo blob. The
     * EML2 and EML3 variants below put Email2 or Email3 into slot 2, so a contact with three
     * addresses yields three autocomplete rows that all read the same way.
     */
    public static final String[] CONTACT_PROJECTION = new String[]
            { "_id", "FullName", "Email1",
                    "Email2", "Email3", "Photo" };
    private static final String[] CONTACT_PROJECTION_EML2 = new String[]
            { "_id", "FullName", "Email2",
                    "Email1", "Email3", "Photo" };
    private static final String[] CONTACT_PROJECTION_EML3 = new String[]
            { "_id", "FullName", "Email3",
                    "Email1", "Email2", "Photo" };
    
    protected SQLiteDatabase mLastDatabase=null;
    
    /**
     * Every database this activity opens through its own context goes through
     * DBHelpers.openDBCreateIfAbsent, with Android's mode and factory arguments passed through
     * unchanged.
     */
    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory)
    {
        return DBHelpers.openDBCreateIfAbsent(this, name, mode, factory);
    }
    
    /**
     * Holds the contact cursors created by the three tab setup methods. closeManaged stops
     * managing each one, closes it and empties the list. It runs on every pause and resume, so the
     * list never carries cursors from an earlier round into the next setHandlers call.
     */
    ArrayList<Cursor> mManagedCursors = new ArrayList<Cursor>();

    /**
     * Set by inlineEdit once the original text has been copied into the editable body. From then
     * on sendMessage no longer links the new message to the original (no OriginalMessageID, folder
     * or change key) and takes the body format from the account setting instead of the original.
     */
    protected boolean bEditingInline = false;
    protected CustomWebView mCustomWebView=null;

    /**
     * Holds the decrypted body passed in through the DECRYPTED_BODY extra, with its type in the
     * field above. When it is set, updateQuotedEmail shows it instead of the stored original body,
     * and sendMessage builds the outgoing body from it with appendEncryptedBody. A failed PIN
     * clears both fields.
     */
    protected String mEncryptedMessageBodyType=null;
    protected String mEncryptedMessageBody=null;
    protected String mDoodlePath=null;
    /**
     * Starts as the original message's IRMTemplateID and can be changed in the options dialog.
     * sendMessage copies it into every saved message.
     */
    protected String mRMTemplateID = null;
    /**
     * Body edits and added recipients set this flag, and onPause writes an auto-save draft while
     * it is set. A successful send call, Cancel or Discard clears it so that leaving the screen
     * creates no extra draft. An auto-save does not clear it, so each later pause saves again.
     */
    protected boolean bNeedsAutoSave=false;
    
    /**
     * A long press on Back starts NitroidMain with the clear-top and no-history flags, which drops
     * back to the main screen. The event is still passed to the superclass afterwards.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent data = new Intent();
            data.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            data.setClassName(getApplicationContext(),
                    NitroidMain.class.getName());
            startActivity(data);
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Counts wrong PIN entries for this activity instance. validatePIN stops reopening the PIN
     * dialog after the fifth failure.
     */
    private int nSMIMEPINAttempts=0;

    /**
     * A null value means the account default. Otherwise it holds one of the account's reply-to
     * addresses picked in the spinner, or the value stored on a reopened draft, and it is saved as
     * the message's ReplyTo.
     */
    private String mReplyTo = null;

    /**
     * Set when the certificate screen returns extra BCC addresses. sendMessage then sets the
     * 0x2000 bit in MessageFlags.
     */
    private boolean bEchoworxDC=false;
    /**
     * Newline-separated local file paths; null or empty means no attachments. It is filled from
     * shared streams, calendar and vcf payloads, the attachments screen and doodle results.
     * updateAttachmentIcon shows the paper clip from it, and it is saved as AttachmentList.
     */
    protected String mCurrentAttachmentList = null;
    protected MailMessage mOriginalMessage = null;
    protected MailMessage mDraftMessage = null;
    /**
     * True when a stored draft with a status other than 7 was opened, or after Save Draft was
     * pressed. It chooses the Cancel prompt text, whether Cancel deletes the current auto-save
     * row, and whether the Discard menu item discards or cancels.
     */
    protected boolean mbEditingADraft = false;

    /**
     * 1 for a new message. onCreate sets 4 when the FWD_ITEM_ID extra is present, 2 for
     * REPLY_ITEM_ID and 3 for REPLYALL_ITEM_ID, and a draft restores its own SendAction.
     * inlineEdit resets it to 1. sendMessage stores it as SendAction and uses it to mark the
     * original as replied or forwarded.
     */
    protected int mAction = 1;
    /**
     * These lists only gather addresses while onCreate runs. onCreate wraps them in the three
     * AddresseeList adapters below, and every later change and read goes through the adapters.
     */
    protected ArrayList<Addressee> mToAddresses = new ArrayList<Addressee>();
    protected ArrayList<Addressee> mCCAddresses = new ArrayList<Addressee>();
    protected ArrayList<Addressee> mBCCAddresses = new ArrayList<Addressee>();

    protected AddresseeList mToAddresseeList = null;
    protected AddresseeList mCCAddresseeList = null;
    protected AddresseeList mBCCAddresseeList = null;

    protected MenuItem mSendMenuItem = null;

    /**
     * These flags tell dialog 7 which address box supplies its initial text and which list
     * receives the chosen contact: To when mbAddGALTo is set, BCC when mbAddGALBCC is set, and CC
     * when both are false. The addToGal, addBCCGal and addCCGal methods set them before showing
     * the dialog.
     */
    boolean mbAddGALTo = true;
    boolean mbAddGALBCC = true;
    Cursor toCursor = null;
    Cursor ccCursor = null;
    Cursor bccCursor = null;

    /**
     * The four option flags start from the original or draft message, the account's always-on
     * receipts and the AlwaysSign setting. The options dialog can change them, and sendMessage
     * writes them onto the message.
     */
    boolean mbDeliveryConf = false;
    boolean mbReadReceipt = false;
    boolean mbSign = false;
    boolean mbEncrypt = false;

    String mBodyToAppend = null;
    protected int nBodyEditCount=0;
    /**
     * An index into the low, normal and high choices that setImportance offers, so the default of
     * 1 preselects normal. It is copied from the original or draft message and saved as
     * Importance.
     */
    protected int mImportance = 1;
    
    AccountParameters mAccountParams=null;
    SecurityConfig mSecurityConfig=null;

    /**
     * State kept for the IPINPrompterBase interface and used only through its getters and setters
     * near the end of the class.
     */
    boolean mbSuppressPINPrompt = false;
    boolean mbPINQueryActive = false;
    

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        TabHost tabHost = getTabHost();

        // The license check runs only when the run mode is not 0.
        int iRunMode = LicenseHelpers.getRunMode();
        if (iRunMode != 0)
            LicenseHelpers.CheckLicensing(this);

        // The layout is inflated into the tab content view before any tab is added, because each
        // tab's setContent refers to a view id inside that layout.
        StoopidHelpers.inflateWithCatch(ComposeMessage.this, R.layout.composemessage,
                tabHost.getTabContentView(), true);

        // The tab order matters: the message tab is added fourth, so setCurrentTab(3) further down
        // selects it.
        tabHost.addTab(tabHost.newTabSpec("tabTo")
                .setIndicator(getString(R.string.to),
                        getResources().getDrawable(R.drawable.tabto))
                .setContent(R.id.vw_compose_to));
        tabHost.addTab(tabHost.newTabSpec("tabCC")
                .setIndicator(getString(R.string.cc),
                        getResources().getDrawable(R.drawable.tabcc))
                .setContent(R.id.vw_compose_cc));
        tabHost.addTab(tabHost.newTabSpec("tabBCC")
                .setIndicator(getString(R.string.bcc),
                        getResources().getDrawable(R.drawable.tabbcc))
                .setContent(R.id.vw_compose_bcc));
        tabHost.addTab(tabHost
                .newTabSpec("tabMsg")
                .setIndicator(getString(R.string.message),
                        getResources().getDrawable(R.drawable.tabmessage))
                .setContent(R.id.vw_compose_msg));

        EditText subjectBox = (EditText) findViewById(R.id.edtSubject);
        EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);

        Intent intent = getIntent();
        if (intent != null)
        {
            // Handle share intents (attachments, recipients, subject and body)
            if (Intent.ACTION_SEND_MULTIPLE.equalsIgnoreCase(intent.getAction())
                    || Intent.ACTION_SEND.equalsIgnoreCase(intent.getAction())
                    || Intent.ACTION_SENDTO.equalsIgnoreCase(intent.getAction()))
            {
                try
                {
                    // SEND_MULTIPLE carries a list of stream URIs, and each one becomes its own
                    // attachment. Any exception in this block skips the remaining share fields,
                    // but the mailto parsing and the extras handling below still run.
                    if (intent.getAction()
                            .equalsIgnoreCase(Intent.ACTION_SEND_MULTIPLE))
                    {
                        ArrayList<Parcelable> parcelables = intent.getExtras()
                                .getParcelableArrayList(Intent.EXTRA_STREAM);
                        for (Parcelable pp : parcelables)
                        {
                            Uri uri = (Uri) pp;
                            makeAttachmentForMedia(uri, intent);
                        }

                    }
                    else
                    {
                        // For SEND and SENDTO a missing stream gives a null Uri.
                        // makeAttachmentForMedia catches the resulting failure itself, so a SENDTO
                        // without an attachment still goes on to read its recipients, subject and
                        // body.
                        Uri uri = (Uri) intent
                                .getExtras().getParcelable(
                                        Intent.EXTRA_STREAM);
                        makeAttachmentForMedia(uri, intent);
                    }
                    String smail[] = intent
                            .getStringArrayExtra(Intent.EXTRA_EMAIL);

                    // Each EXTRA_EMAIL entry may hold several addresses, which ParseAddresses
                    // splits, and an entry that fails to parse is skipped on its own. A non-empty
                    // array replaces the To list rather than adding to it. The CC and BCC arrays
                    // below follow the same rule.
                    if (smail != null && smail.length > 0)
                    {
                        mToAddresses = new ArrayList<Addressee>();
                        for (String s : smail)
                        {
                            try
                            {
                                ArrayList<Addressee> sto = Addressee
                                        .ParseAddresses(s);
                                mToAddresses.addAll(sto);
                            }
                            catch (Exception e)
                            {
                                // Do nothing ...
                            }
                        }
                    }
                    smail = intent
                            .getStringArrayExtra(Intent.EXTRA_CC);
                    if (smail != null && smail.length > 0)
                    {
                        mCCAddresses = new ArrayList<Addressee>();
                        for (String s : smail)
                        {
                            try
                            {
                                ArrayList<Addressee> sto = Addressee
                                        .ParseAddresses(s);
                                mCCAddresses.addAll(sto);
                            }
                            catch (Exception e)
                            {
                                // Do nothing ...
                            }
                        }
                    }
                    smail = intent
                            .getStringArrayExtra(Intent.EXTRA_BCC);
                    if (smail != null && smail.length > 0)
                    {
                        mBCCAddresses = new ArrayList<Addressee>();
                        for (String s : smail)
                        {
                            try
                            {
                                ArrayList<Addressee> sto = Addressee
                                        .ParseAddresses(s);
                                mBCCAddresses.addAll(sto);
                            }
                            catch (Exception e)
                            {
                                // Do nothing ...
                            }
                        }
                    }
                    try
                    {
                        String ssubject = intent
                                .getStringExtra(android.content.Intent.EXTRA_SUBJECT);
                        subjectBox.setText(ssubject);
                    }
                    catch (Exception e)
                    {
                        //Dont crash for it
                    }
                        
                    try
                    {
                        // Some senders put the body in the extras as a non-String object. The
                        // fallback takes its toString, and a body that stays null leaves the box
                        // as it is.
                        String sBody = intent
                                .getStringExtra(android.content.Intent.EXTRA_TEXT);
                        // The body may be in the extras without being a String
                        if (sBody==null)
                            try{
                                sBody=intent.getExtras().get(android.content.Intent.EXTRA_TEXT).toString();
                            }
                            catch (Exception e)
                            {
                                // dont care. Don't let it screw up sendto  ...
                            }
                        if (sBody!=null)
                            bodyBox.setText(sBody);
                    }
                    catch (Exception e)
                    {
                        // dont care. Don't let it screw up sendto  ...
                    }
                }
                catch (Exception e)
                {
                    // dont care. Don't let it screw up sendto  ...
                }
            }
            if (intent.getData()!=null &&
                intent.getData().getScheme()!=null &&
                intent.getData().getScheme().equalsIgnoreCase("mailto"))
            {
                try{
                    String str=intent.getData().toString();
                    int idx=str.indexOf(':');
                    int idxq=str.indexOf('?');
                    String sadd=str.substring(idx+1);
                    String sparms=null;
                    // The query part exists only when a '?' follows the scheme. Without one, the
                    // whole remainder after the colon is treated as addresses.
                    if (idxq>0)
                    {
                        sadd=str.substring(idx+1, idxq);
                        sparms=str.substring(idxq+1);
                    }
                    // Uri.decode undoes percent escapes only. The parameter values below go
                    // through URLDecoder, which also turns '+' into a space.
                    sadd=Uri.decode(sadd);
                    String[] splat=sadd.split(",");
                    for (int i=0; i < splat.length; i++)
                    {
                        mToAddresses.add(new Addressee(splat[i],""));
                    }
                    if (sparms != null)
                    {
                        splat = sparms.split("&");
                        for (int i=0; splat != null && i < splat.length; i++)
                        {
                            if (splat[i] == null || splat[i].length() == 0)
                                continue;
                            // The limit of 2 keeps any '=' inside a value, and a pair without '='
                            // is skipped. Keys are matched without regard to case and unknown keys
                            // are ignored. Each to, cc or bcc pair adds exactly one Addressee and
                            // is not split on commas.
                            String[] keyval = splat[i].split("=", 2);
                            if (keyval == null || keyval.length != 2
                                    || keyval[0] == null || keyval[1] == null)
                                continue;
                            if (keyval[0].equalsIgnoreCase("subject"))
                            {
                                subjectBox.setText(URLDecoder.decode(keyval[1]));
                            }
                            if (keyval[0].equalsIgnoreCase("body"))
                            {
                                bodyBox.setText(URLDecoder.decode(keyval[1]));
                            }
                            if (keyval[0].equalsIgnoreCase("to"))
                            {
                                mToAddresses.add(new Addressee(URLDecoder.decode(keyval[1]), ""));
                            }
                            if (keyval[0].equalsIgnoreCase("cc"))
                            {
                                mCCAddresses.add(new Addressee(URLDecoder.decode(keyval[1]),""));
                            }
                            if (keyval[0].equalsIgnoreCase("bcc"))
                            {
                                mBCCAddresses.add(new Addressee(URLDecoder.decode(keyval[1]),""));
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // dont care. Don't let it screw up sendto  ...
                }
            }
            // The decrypted body extras are read on every launch. They are null unless the caller
            // supplies them.
            mEncryptedMessageBody = intent
                    .getStringExtra("windroid.extra.DECRYPTED_BODY");
            mEncryptedMessageBodyType = intent
                    .getStringExtra("windroid.extra.DECRYPTED_BODY_TYPE");
            // Start constructing the message email ...
            long iitem = intent.getLongExtra("windroid.extra.FWD_ITEM_ID",
                    -1);
            long draftid = intent.getLongExtra("windroid.extra.DRAFT_ITEMID",
                    -1);
            // The item extras are checked in a fixed order: forward first, then reply, then
            // reply-all. The first one present wins, and iitem keeps its id; -1 means absent.
            if (iitem != -1)
                mAction = 4;
            else
            {
                iitem = intent.getLongExtra("windroid.extra.REPLY_ITEM_ID",
                        -1);
                if (iitem != -1)
                    mAction = 2;
                else
                {
                    iitem = intent.getLongExtra(
                            "windroid.extra.REPLYALL_ITEM_ID", -1);
                    if (iitem != -1)
                        mAction = 3;
                }
            }
            if (iitem != -1)
            {
                SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
                mOriginalMessage = MailMessage.getMessageForID(db, iitem);
            }
            // Reopening a draft loads it by row id, then loads the message it answers through
            // OriginalMessageID so that quoting and the reply markers still work.
            if (draftid != -1)
            {
                SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
                mDraftMessage = MailMessage.getMessageForID(db, draftid);
                if (mDraftMessage!=null && mDraftMessage.OriginalMessageID!=null)
                    mOriginalMessage=MailMessage.getMessageForMessageID(db, mDraftMessage.OriginalMessageID);

                if (mDraftMessage!=null)
                {
                    String error="";
                    // Status 7 is the value sendMessage gives auto-saves, so reopening an
                    // auto-save leaves mbEditingADraft false. Any other draft becomes status 6,
                    // the value used for manual drafts, and is marked as being edited.
                    if (mDraftMessage.Status != 7)
                    {
                        mbEditingADraft=true;
                        mDraftMessage.Status = 6;
                    }
                    // The draft's SendAction replaces any action chosen from the item extras.
                    // RetryCount is reset and the row is saved straight away with the new status.
                    mAction=mDraftMessage.SendAction;
                    mDraftMessage.RetryCount=0;
                    mDraftMessage.save(db, error);
                }
            }
            // The template id is inherited from the original message. With no original it is null
            // until the options dialog sets one.
            mRMTemplateID=mOriginalMessage==null ? null  : mOriginalMessage.IRMTemplateID;
            String sto = intent.getStringExtra("windroid.extra.TO_ADDRESS");
            if (sto != null && sto.length() > 0)
                mToAddresses.add(new Addressee(sto,""));
            
            // Each calendar payload string is written to a new file named after the current time
            // plus a suffix. Every branch here assigns mCurrentAttachmentList rather than
            // appending to it, so when several payloads are present the last non-empty one decides
            // the list.
            String siCal=intent.getStringExtra("windroid.extra.ICALATTACHMENT");
            if (!StoopidHelpers.isNullOrEmpty(siCal))
            {
                Calendar cal=Calendar.getInstance();
                byte[] buff=siCal.getBytes();
                ByteArrayInputStream bais=new ByteArrayInputStream(buff);
                mCurrentAttachmentList= makeAttachments(cal.getTimeInMillis()+"_TDPublish.vcs", bais ,null, null);
            }
            // The contact payload is written to a file named from the VCFATTACHMENT_NAME extra
            // plus ".vcf". makeAttachments keeps only the base name and adds copy_ prefixes when
            // that name already exists.
            String siContact=intent.getStringExtra("windroid.extra.VCFATTACHMENT");
            if (!StoopidHelpers.isNullOrEmpty(siContact))
            {
                String siContactName=intent.getStringExtra("windroid.extra.VCFATTACHMENT_NAME");
                byte[] buff=siContact.getBytes();
                ByteArrayInputStream bais=new ByteArrayInputStream(buff);
                mCurrentAttachmentList= makeAttachments(siContactName+".vcf", bais ,null, null);
            }
            siCal=intent.getStringExtra("windroid.extra.ICALATTACHMENT_PROP");
            if (!StoopidHelpers.isNullOrEmpty(siCal))
            {
                Calendar cal=Calendar.getInstance();
                byte[] buff=siCal.getBytes();
                ByteArrayInputStream bais=new ByteArrayInputStream(buff);
                mCurrentAttachmentList= makeAttachments(cal.getTimeInMillis()+"_TDPropose.vcs", bais ,null, null);
            }
            siCal=intent.getStringExtra("windroid.extra.ICALATTACHMENT_CANCEL");
            if (!StoopidHelpers.isNullOrEmpty(siCal))
            {
                Calendar cal=Calendar.getInstance();
                byte[] buff=siCal.getBytes();
                ByteArrayInputStream bais=new ByteArrayInputStream(buff);
                mCurrentAttachmentList= makeAttachments(cal.getTimeInMillis()+"_TDcancel.vcs", bais ,null, null);
            }

            // The CC extra may list several addresses, which ParseAddresses splits. The BCC extra
            // below is taken as a single address.
            String sCc = intent.getStringExtra("windroid.extra.CC_ADDRESS");
            if (sCc != null && sCc.length() > 0)
            {
                ArrayList<Addressee> adds=Addressee.ParseAddresses(sCc);
                if (adds!=null)
                    mCCAddresses.addAll(adds);
            }

            String sBCc = intent.getStringExtra("windroid.extra.BCC_ADDRESS");
            if (sBCc != null && sBCc.length() > 0)
                mBCCAddresses.add(new Addressee(sBCc,""));

            // Always BCC self if the account is configured to
            mAccountParams = BaseServiceProvider
                    .getAccountInfo(ComposeMessage.this, "Exchange Mail");
            // When the account is set to always BCC itself, its own address is added to BCC on
            // every launch. Reopening a draft clears the BCC list later in onCreate, so the
            // draft's stored BCC line is used instead.
            if (mAccountParams != null && mAccountParams.alwaysBCCSelf())
            {
                if (!StoopidHelpers.isNullOrEmpty(mAccountParams.EmailAddress))
                    mBCCAddresses.add(new Addressee(
                            mAccountParams.EmailAddress,""));
            }
            String sSub = intent.getStringExtra("windroid.extra.SUBJECT");
            if (sSub != null && sSub.length() > 0)
            {
                subjectBox.setText(sSub);
            }

            // The BODY extra is not put in the edit box. It is shown in the web view and appended
            // after a newline when the message is saved.
            String sBody = intent.getStringExtra("windroid.extra.BODY");
            if (sBody != null && sBody.length() > 0)
            {
                mBodyToAppend=sBody;
            }

            // The signature box starts checked, and a reopened draft can uncheck it further down.
            CheckBox cbsig = (CheckBox) findViewById(R.id.chkSignature);
            cbsig.setChecked(true);

            CheckBox cb = (CheckBox) findViewById(R.id.chkQuoteOriginal);
            ImageButton bEdit = (ImageButton) findViewById(R.id.btnEditInline);

            // The screen opens on the message tab when recipients are already known or the message
            // is a reply, because the address tabs then have nothing left to do.
            boolean bSwitchToCompose = false;

            if (mToAddresses != null && mToAddresses.size() > 0)
                bSwitchToCompose = true;

            if (mOriginalMessage != null)
            {
                String sSubject = mOriginalMessage.Subject;
                mImportance=mOriginalMessage.Importance;
                mbDeliveryConf = mOriginalMessage.getDeliveryConfirmation();
                mbReadReceipt = mOriginalMessage.getReadReceipt();
                // Signing and encryption carry over from the original only when a matching active
                // certificate exists. Otherwise the flag starts false.
                mbSign=mOriginalMessage.getSigned() && SMIMECerts.getActiveSigningCert() != null;
                mbEncrypt=mOriginalMessage.getEncrypted() && SMIMECerts.getActiveEncryptionCert() != null;

                ArrayList<Addressee> replytos = Addressee
                        .ParseAddresses(mOriginalMessage.ReplyTo);

                // Each of the four checks removes at most one leading prefix, in this order: the
                // localized reply prefix, the localized forward prefix, the literal "RE:", then
                // "FW:". If the localized checks do not match, "Re: Fw: Plan" loses "Re:" at the
                // "RE:" check and "Fw:" at the "FW:" check, and after the final trim becomes
                // "Plan". A reply then gets "RE: Plan".
                if (sSubject == null)
                    sSubject = "";
                if (sSubject
                        .toUpperCase().trim()
                        .startsWith(getString(R.string.re_)))
                {
                    sSubject = sSubject
                            .trim()
                            .substring(getString(R.string.re_).length());
                }
                if (sSubject
                        .toUpperCase().trim()
                        .startsWith(getString(R.string.fw_)))
                {
                    sSubject = sSubject
                            .trim()
                            .substring(getString(R.string.fw_).length());
                }
                if (sSubject.toUpperCase().trim().startsWith("RE:"))
                {
                    sSubject = sSubject.trim().substring("RE:".length());
                }
                if (sSubject.toUpperCase().trim().startsWith("FW:"))
                {
                    sSubject = sSubject.trim().substring("FW:".length());
                }

                sSubject = sSubject.trim();

                // A reply or reply-all goes to the original's ReplyTo addresses when there are
                // any, and otherwise to its sender.
                if (mAction == 2
                        || mAction == 3)
                {
                    if (replytos != null && replytos.size() > 0)
                    {
                        mToAddresses = replytos;
                    }
                    else
                    {
                        mToAddresses = Addressee
                                .ParseAddresses(mOriginalMessage.StrFrom);
                    }

                    if (!sSubject.toUpperCase().trim().startsWith("RE:"))
                        sSubject = "RE: " + sSubject;
                    subjectBox.setText(sSubject);
                    bSwitchToCompose = true;
                }

                // A forward keeps the To list from the intent and only prefixes the subject. It
                // does not switch to the message tab by itself.
                if (mAction == 4)
                {
                    if (!sSubject.toUpperCase().trim().startsWith("FW:"))
                        sSubject = "FW: " + sSubject;
                    subjectBox.setText(sSubject);
                }
                // Reply-all rebuilds both lists from the original. For example, with To "a, me",
                // CC "b, a" and From "c": To becomes [a] after removing self and duplicates, then
                // [a, c] after the sender is added. CC becomes [b, a]. The cleanup works on each
                // list separately, so the same address can remain in both.
                if (mAction == 3)
                {
                    mToAddresses = Addressee
                            .ParseAddresses(mOriginalMessage.StrTo);
                    mCCAddresses = Addressee
                            .ParseAddresses(mOriginalMessage.StrCC);
                    cleanupAddressList(mToAddresses,true);
                    cleanupAddressList(mCCAddresses,true);

                    if (replytos != null && replytos.size() > 0)
                    {
                        ArrayList<Addressee> replytos2=Addressee
                                .ParseAddresses(mOriginalMessage.ReplyTo);
                        mToAddresses.addAll(replytos2);
                    }
                    else
                    {
                        ArrayList<Addressee> fromadd=Addressee
                                .ParseAddresses(mOriginalMessage.StrFrom);
                        mToAddresses.addAll(fromadd);
                    }
                    // This second pass removes duplicates only and keeps the user's own address,
                    // so if the user was the sender of the original, the reply still goes to them.
                    cleanupAddressList(mToAddresses, false);
                }
                // Quoting the original is on by default, and the inline edit button is offered
                // only when there is an original message.
                cb.setChecked(true);

                bEdit.setVisibility(View.VISIBLE);
                bEdit.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        inlineEdit();
                    }
                });
            }
            else
            {
                cb.setVisibility(View.GONE);
                bEdit.setVisibility(View.GONE);
                bEditingInline = false;
            }

            // The account's always-on receipt settings are OR'ed in here. A reopened draft then
            // overwrites both flags with its own values.
            if (mAccountParams != null)
            {
                mbDeliveryConf |= mAccountParams.DeliveryReceiptsAlways();
                mbReadReceipt |= mAccountParams.ReadReceiptsAlways();
            }

            // A draft overrides every earlier source. Its importance, option flags, reply-to, all
            // three address lines, subject, body, quote and signature settings and attachment list
            // replace whatever the intent provided.
            if (mDraftMessage != null)
            {
                mImportance=mDraftMessage.Importance;
                mbDeliveryConf = mDraftMessage.getDeliveryConfirmation();
                mbReadReceipt = mDraftMessage.getReadReceipt();
                mbSign=mDraftMessage.getSigned() && SMIMECerts.getActiveSigningCert() != null;
                mbEncrypt=mDraftMessage.getEncrypted() && SMIMECerts.getActiveEncryptionCert() != null;
                
                mReplyTo = mDraftMessage.ReplyTo;
                // The To list is cleared before parsing, so addresses taken from the intent do not
                // survive. A line that fails to parse leaves that list empty.
                mToAddresses.clear();
                // get the to acddresses
                try
                {
                    ArrayList<Addressee> tos=Addressee.ParseAddresses(mDraftMessage.StrTo);
                    mToAddresses.addAll(tos);
                }
                catch (Exception e)
                {
                    // not critical if we cant parse it all. But dont crash either !
                }
                mCCAddresses.clear();
                try
                {
                    ArrayList<Addressee> ccs=Addressee.ParseAddresses(mDraftMessage.StrCC);
                    mCCAddresses.addAll(ccs);
                }
                catch (Exception e)
                {
                    // not critical if we cant parse it all. But dont crash either !
                }
                mBCCAddresses.clear();
                try
                {
                    ArrayList<Addressee> ccs=Addressee.ParseAddresses(mDraftMessage.StrBCC);
                    mBCCAddresses.addAll(ccs);
                }
                catch (Exception e)
                {
                    // not critical if we cant parse it all. But dont crash either !
                }
                // The stored body is trimmed, has its carriage returns removed and goes through
                // StripXML before it is put into the editable box.
                subjectBox.setText(mDraftMessage.Subject);
                if (mDraftMessage.Body != null)
                {
                    String sMessage = MailMessage.StripXML(mDraftMessage.Body
                            .trim().replace("\r", ""));
                    bodyBox.setText(sMessage);
                }
                cb.setChecked(mDraftMessage.QuoteOriginal);
                cbsig.setChecked(!mDraftMessage.isSignatureDisabled());
                mCurrentAttachmentList = mDraftMessage.AttachmentList;
            }
            // Each adapter wraps the ArrayList built above, so the lists and adapters share the
            // same entries from here on.
            mToAddresseeList = new AddresseeList(ComposeMessage.this,
                    R.layout.address_selector_row, R.id.ContactName,
                    mToAddresses);
            ListView lstsendto = (ListView) findViewById(R.id.lstSendTo);

            lstsendto.setAdapter(mToAddresseeList);
            CallLogger.Log("Adding " + mToAddresseeList.getCount() + " items to TO list");
            mCCAddresseeList = new AddresseeList(ComposeMessage.this,
                    R.layout.address_selector_row, R.id.ContactName,
                    mCCAddresses);
            ListView lstsendcc = (ListView) findViewById(R.id.lstSendCC);

            lstsendcc.setAdapter(mCCAddresseeList);
            CallLogger.Log("Adding " + mCCAddresseeList.getCount() + " items to CC list");

            mBCCAddresseeList = new AddresseeList(ComposeMessage.this,
                    R.layout.address_selector_row, R.id.ContactName,
                    mBCCAddresses);
            ListView lstsendbcc = (ListView) findViewById(R.id.lstSendBCC);

            lstsendbcc.setAdapter(mBCCAddresseeList);

            // If we have been told to, switch to compose. .
            if (bSwitchToCompose)
            {
                // Focus goes to the subject when it is empty and to the body otherwise, so the
                // user lands in the first field that still needs input.
                tabHost.setCurrentTab(3); // Go to tab 3 which is the message
                try
                {
                    if ((subjectBox.getText() == null)
                            || (subjectBox.getText().toString() == null)
                            || (subjectBox.getText().toString().length() == 0))
                        subjectBox.requestFocus();
                    else
                        findViewById(R.id.edtEmailBody).requestFocus();
                }
                catch (Exception e)
                {
                    // do nothing
                }
            }

            // The focus requests are posted to the view's handler so they run after the tab switch
            // has finished. If the subject has text, the body gets focus. If both are empty, the
            // subject gets focus. If only the body has text, focus is left where it is.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
            {
                @Override
                public void onTabChanged(String tabId)
                {
                    // Put focus on the subject when empty, otherwise on the body
                    if (tabId.equals("tabMsg"))
                    {
                        final EditText edtSub = (EditText) findViewById(R.id.edtSubject);

                        final EditText edtBody = (EditText) findViewById(R.id.edtEmailBody);

                        if ((edtSub.getText().toString().trim().length() > 0)
                                || (edtBody.getText().toString().trim().length() > 0))
                        {
                        }
                        else
                        {
                            edtSub.getHandler().post(new Runnable()
                            {
                                public void run()
                                {
                                    edtSub.requestFocus();

                                }
                            });
                        }
                        if (edtSub.getText().toString().trim().length() > 0)
                        {
                            edtBody.getHandler().post(new Runnable()
                            {
                                public void run()
                                {
                                    edtBody.requestFocus();

                                }
                            });
                        }
                    }
                }
            });

            updateAttachmentIcon();
            // The AlwaysSign setting forces signing on, even when the original or draft had it
            // off.
            if (RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this).isAlwaysSign())
                mbSign=true;
            updateReplyToSpinner();
            // createHTMLView must run before onPause or updateQuotedEmail, because both use
            // mCustomWebView without checking it for null.
            createHTMLView();
        }
    }

    /**
     * Applies the original message's rights limits each time setHandlers runs. With no original,
     * nothing changes.
     */
    private void updateForIRM()
    {
        if ( mOriginalMessage!=null)
        {
            // When recipients may not change, all three adapters are locked, every input box and
            // add button is hidden, and each tab prompt explains the restriction.
            if (!mOriginalMessage.IRMCanModifyRecipients())
            {
                mToAddresseeList.setCanModify(false);
                mCCAddresseeList.setCanModify(false);
                mBCCAddresseeList.setCanModify(false);
                findViewById(R.id.txtToEmail).setVisibility(View.GONE);
                findViewById(R.id.btnAddTo).setVisibility(View.GONE);                
                findViewById(R.id.btnAddToGAL).setVisibility(View.GONE);                

                findViewById(R.id.txtCCEmail).setVisibility(View.GONE);
                findViewById(R.id.btnAddCC).setVisibility(View.GONE);
                findViewById(R.id.btnAddCCGAL).setVisibility(View.GONE);

                findViewById(R.id.txtBCCEmail).setVisibility(View.GONE);
                findViewById(R.id.btnAddBCC).setVisibility(View.GONE);
                findViewById(R.id.btnAddBCCGAL).setVisibility(View.GONE);

                TextView tv=(TextView)findViewById(R.id.txtToPrompt);
                tv.setText(R.string.cannot_modify_recipients_irm_restriction_);
                TextView tv1=(TextView)findViewById(R.id.txtCCPrompt);
                tv1.setText(R.string.cannot_modify_recipients_irm_restriction_);
                TextView tv2=(TextView)findViewById(R.id.txtBCCPrompt);
                tv2.setText(R.string.cannot_modify_recipients_irm_restriction_);
            }
            if (!mOriginalMessage.IRMCanEdit())
            {
                ImageButton bEdit = (ImageButton) findViewById(R.id.btnEditInline);
                bEdit.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Shows the reply-to spinner only when the account has extra reply-to addresses. A "default"
     * entry is inserted at position 0 of the list returned by getReplyTos. For example, [x@a, y@b]
     * with mReplyTo "y@b" becomes [default, x@a, y@b], and position 2 is preselected. A null
     * mReplyTo matches nothing, so the default stays selected.
     */
    private void updateReplyToSpinner()
    {
        ArrayList<String> replyTos = mAccountParams == null ? null : mAccountParams.getReplyTos();

        if (replyTos == null || replyTos.size() == 0)
        {
            findViewById(R.id.lay_ReplyTo).setVisibility(View.GONE);
            return;
        }

        replyTos.add(0, getString(R.string._default_));

        Spinner spn = (Spinner) findViewById(R.id.spn_ReplyTo);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, replyTos);
        // Set up the drop down view
        int offs=0;
        for (int i=0; i < replyTos.size(); i++)
        {
            if (replyTos.get(i).equals(mReplyTo))
            {
                offs=i;
                break;
            }
        }
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        spn.setAdapter(spinnerArrayAdapter);
        spn.setSelection(offs);

        spn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int pos, long arg3)
            {
                // Position 0 is the inserted default entry and maps back to null. Any other
                // position stores that address string.
                if (pos == 0)
                    mReplyTo = null;
                else
                    mReplyTo = (String) arg0.getItemAtPosition(pos);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
                mReplyTo = null;
            }
        });
    }
    
    /**
     * Turns one shared Uri into an entry in the attachment list. A media or content Uri whose
     * store gives a file path is attached in place by that path. Anything else is copied into app
     * storage by makeAttachments under a name taken from the last path segment. Any failure drops
     * only this attachment, and the finally block closes both handles.
     */
    private void makeAttachmentForMedia(Uri uri, Intent intent)
    {
        InputStream istrm=null;
        ParcelFileDescriptor pfd=null;
        try
        {
            String sName=null;
            CallLogger.Log("Send mail with data :" + uri.toString());
            // Content from a media store: use the stored file path
            if ("media".equals(uri.getAuthority())
                    || uri.getScheme().equalsIgnoreCase("content"))
            {
                // The path from the media store is appended directly, without a copy, after a
                // newline separator when the list is not empty.
                sName=getMediaFileName(uri);   
                if (sName!=null)
                {
                    if (!StoopidHelpers.isNullOrEmpty(mCurrentAttachmentList))
                        mCurrentAttachmentList+="\n";
                    else
                        mCurrentAttachmentList="";
                    mCurrentAttachmentList+=sName;
                }
            }
            // Need to handle it if it is not from a media store ...
            if (sName==null)
            {
                // For a last segment "files/report.pdf" the name becomes "report.pdf". A segment
                // without a separator is used as it is, or, for the media authority, replaced by
                // the stored path. A null name later makes makeAttachments build an ATT_ name from
                // the MIME type.
                try{
                    String spath=uri.getLastPathSegment();
                    int lindex=spath.lastIndexOf(File.separator);
                    if (lindex >= 0)
                        sName=spath.substring(lindex+1);
                    else
                        if ("media".equals(uri.getAuthority()))
                            sName = getMediaFileName(uri);
                        else
                            sName=spath;
                }
                catch (Exception e)
                {
                    
                }
                // The file descriptor is opened and logged before the stream. If it cannot be
                // opened, the exception skips the copy and no entry is added.
                pfd = getContentResolver()
                        .openFileDescriptor(uri, "r");
                CallLogger.Log("pfd :" + pfd.toString());

                istrm = getContentResolver()
                        .openInputStream(uri);

                if (!StoopidHelpers.isNullOrEmpty(mCurrentAttachmentList))
                    mCurrentAttachmentList += "\n";
                else
                    mCurrentAttachmentList = "";
                mCurrentAttachmentList += makeAttachments(sName, istrm, uri,
                        intent.getType());
            }
        }
        catch (Exception e)
        {
            // Dont crash the app, thats bad. We should try as much as possible
            // to send an email with multiple attachments ...
        }
        finally
        {
            try
            {
                if (istrm != null)
                    istrm.close();
                if (pfd != null)
                    pfd.close();
            }
            catch (IOException e)
            {
                // Dont care.
            }
        }
    }
    
    /**
     * Queries the Uri for the DATA and DISPLAY_NAME columns and returns DATA from the first row.
     * It returns null when the query gives no cursor or no rows, or when it throws.
     */
    private String getMediaFileName(Uri uri)
    {
        try
        {
            String[] projection =
                { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DISPLAY_NAME };
            Cursor c = StoopidHelpers.doPlatformQuery(this, uri, projection, null,
                    null, null);
            if (c != null && c.moveToFirst())
            {
                String sData = c.getString(0);
                CallLogger.Log("Media Data " + sData);
                return sData;
            }
        }
        catch (Exception e)
        {
            CallLogger.Log("Exception getting Media Data :" + e.getMessage());
        }
        return null;
    }
    
    /**
     * Moves the original text into the editable body so it can be changed. The new body is the
     * current text, then the account signature when its box is checked, then a separator line, the
     * formatted header and the original body with XML and carriage returns stripped. The quote box
     * is unchecked and hidden so the original is not quoted twice, and mAction 1 with
     * bEditingInline makes the message go out as a new, unlinked message.
     */
    protected void inlineEdit()
    {
        ImageButton bEdit = (ImageButton) findViewById(R.id.btnEditInline);
        bEdit.setVisibility(View.GONE);
        CheckBox cb = (CheckBox) findViewById(R.id.chkQuoteOriginal);
        cb.setChecked(false);
        cb.setVisibility(View.GONE);
        CheckBox cbsig = (CheckBox) findViewById(R.id.chkSignature);
        boolean bSignature=cbsig.isChecked();
        cb.setChecked(false);
        cb.setVisibility(View.GONE);

        // Without an original body, only the button and checkbox are hidden, and the rest of the
        // state is left unchanged.
        if (mOriginalMessage != null && mOriginalMessage.Body != null)
        {
            AccountParameters ap = BaseServiceProvider
                    .getAccountInfo(this, "Exchange Mail");
            mAction = 1;
            bEditingInline = true;
            String s = MailMessage.StripXML(mOriginalMessage.Body).replace(
                    "\r", "");

            EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);
            String st = bodyBox.getText().toString();
            if (bSignature)
            {
                String sign=ap.getSignature("Text");
                if (!StoopidHelpers.isNullOrEmpty(sign))
                    st+="\n\n"+sign;
            }
            st += "\n\n-----Original Message-----\n"
                    + mOriginalMessage.getFormattedHeader();
            st += s;
            bodyBox.setText(st);
            
            // The web view is cleared and hidden because the quoted text now lives in the edit
            // box.
            CustomWebView wv=mCustomWebView;
            wv.clearView();
            wv.clearCache(false);
            wv.clearHistory();
            wv.setVisibility(View.GONE);
        }
    }

    private void updateAttachmentIcon()
    {
        boolean bViz = !StoopidHelpers.isNullOrEmpty(mCurrentAttachmentList);
        findViewById(R.id.imgEmailPaperClip).setVisibility(
                bViz ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the stream into a private app file and returns its absolute path, or null on an I/O
     * failure; the caller closes the stream. With no name and type "image/jpeg", the file becomes
     * "ATT_<millis>.jpeg". With the name "/x/a.pdf" only "a.pdf" is kept. If that file exists it
     * becomes "copy_a.pdf", then "copy_copy_a.pdf", until the name is free. An empty name, "." or
     * ".." keeps the ATT_ name.
     */
    public static String makeAttachments(String sName, InputStream istrm,
            Uri uri, String type)
    {
        String sFile = "ATT_" + Calendar.getInstance().getTimeInMillis();

        // The collision loop runs only in the named branch. Generated ATT_ names rely on the
        // millisecond timestamp being unique.
        if (sName == null)
        {
            if (!StoopidHelpers.isNullOrEmpty(type) && type.contains("/"))
            {
                int idx = type.lastIndexOf('/');
                if (idx >= 0)
                {
                    String stype = type.substring(idx + 1); // Skip the '/' char
                    sFile += "." + stype;
                }
            }
        }
        else
        {
            String sBaseName = new File(sName).getName();
            if (sBaseName.length() > 0 && !sBaseName.equals(".")
                    && !sBaseName.equals(".."))
                sFile = sBaseName;
            File ffile = MainApp.Instance.getFileStreamPath(sFile);
            while (ffile.exists())
            {
                sFile = "copy_" + sFile;
                ffile = MainApp.Instance.getFileStreamPath(sFile);
            }
        }

        // The stream is read in 8 KB blocks until read returns -1, and each write copies exactly
        // the number of bytes read.
        byte[] buff = new byte[8192];
        FileOutputStream fos = null;

        try
        {
            // Mode 0 is Context.MODE_PRIVATE, so the file is created or truncated in the app's
            // private files directory.
            fos = MainApp.Instance.openFileOutput(sFile, 0);
            int iread = istrm.read(buff);
            while (iread >= 0)
            {
                fos.write(buff, 0, iread);
                iread = istrm.read(buff);
            }
            return MainApp.Instance.getFileStreamPath(sFile)
                    .getAbsolutePath();
        }
        catch (FileNotFoundException e)
        {
            return null;
        }
        catch (IOException e)
        {
            return null;
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * On every pause the web view is cleared, all contact cursors are closed and, if there are
     * unsaved edits, an auto-save draft is written before the activity leaves the screen.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        
        CustomWebView wv=mCustomWebView;
        wv.clearView();
        wv.clearCache(false);
        wv.clearHistory();
        clearCursors();
        // startAutoSaveThread saves on the calling thread, so the pause waits until the draft row
        // is written.
        if (bNeedsAutoSave)
            startAutoSaveThread();
    }

    /**
     * Cursors are closed before setHandlers opens fresh ones, so each resume holds exactly one
     * cursor per address box. The account and security config are reloaded because settings may
     * have changed while the activity was away. A missing account makes getConfig throw, which
     * leaves mSecurityConfig as it was.
     */
    @Override
    public void onResume()
    {
        clearCursors();
        super.onResume();

        setHandlers();
        mAccountParams = BaseServiceProvider
                .getAccountInfo(this, "Exchange Mail");
        SQLiteDatabase db=BaseServiceProvider.getDatabase(this, false,false);
        try{
            mSecurityConfig = SecurityConfig.getConfig(db,
                    mAccountParams.AccountID);
        }
        catch (Exception e)
        {
            // Ignore, continue without a security config.
        }
        // The PIN prompt may come up here, and the quoted web view is then reloaded from the
        // current fields.
        BaseActivity.popPinQuestion(this, this);
        updateQuotedEmail();
    }

    /**
     * Swaps each autocomplete box to an empty adapter, closing its cursor, then closes whatever
     * remains in mManagedCursors.
     */
    private void clearCursors()
    {
        AutoCompleteTextView bccBox = (AutoCompleteTextView) findViewById(R.id.txtBCCEmail);

        closeCursorForList(bccBox);
        AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
        closeCursorForList(ccBox);

        AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);
        closeCursorForList(toBox);
        closeManaged();
    }
    
    private void closeManaged()
    {
        for(int i=0; i < mManagedCursors.size(); i++)
        {
            try
            {
                Cursor crs = mManagedCursors.get(i);
                // stopManagingCursor may throw for a cursor that is no longer managed. That is
                // ignored so the close below still happens.
                try {
                    stopManagingCursor(crs);
                }catch (Exception e)
                {
                    // do nothing
                }
                if (crs != null && !crs.isClosed())
                    crs.close();
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        mManagedCursors.clear();
    }
    
    /**
     * The web view is inserted at index 0 of the body container, above its other children, and
     * starts out with an empty HTML document.
     */
    private void createHTMLView()
    {
        LinearLayout llay=(LinearLayout) findViewById(R.id.llay_BodyParent);
        mCustomWebView=new CustomWebView(this, this);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        mCustomWebView.setLayoutParams(params);
        llay.addView(mCustomWebView, 0);
        mCustomWebView.loadDataWithBaseURL("http://","<html/>","text/html","utf-8",null);

    }
    
    /**
     * Picks the text to show read-only under the body in this order: the decrypted body, then the
     * original message's body, then mBodyToAppend. With none of these the view is hidden. Plain
     * text is turned into HTML with makeHTML, and any exception, such as a null BodyFormat or a
     * missing account, hides the view.
     */
    private void updateQuotedEmail()
    {
        WebView wv = mCustomWebView;

        // Caching is disabled so each load shows the current body rather than a cached one.
        wv.setWebViewClient(CustomWebView.GetWebViewClient(this,null));
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        try
        {
            String Body = "";
            String mime = "text/plain";
            if (mEncryptedMessageBody != null)
            {
                wv.setVisibility(View.VISIBLE);
                if (mEncryptedMessageBodyType != null
                        && mEncryptedMessageBodyType.toLowerCase().equals(
                                "HTML".toLowerCase()))
                    mime = "text/html";
                Body = mEncryptedMessageBody;
            }
            else if (mOriginalMessage != null && mOriginalMessage.Body != null)
            {
                wv.setVisibility(View.VISIBLE);
                mime = "text/plain";
                if (mOriginalMessage.BodyFormat.toLowerCase().equals(
                        "HTML".toLowerCase()))
                    mime = "text/html";
                Body = mOriginalMessage.Body;
            }
            else if (mBodyToAppend != null)
            {
                wv.setVisibility(View.VISIBLE);
                Body = mBodyToAppend;
            }
            else
            {
                wv.setVisibility(View.GONE);
            }
            if (wv.getVisibility() == View.VISIBLE)
            {
                if (!mime.endsWith("html"))
                {
                    Body = makeHTML(Body);
                }
                wv.loadDataWithBaseURL("http://www.mailclient.example/fake", Body, "text/html", "utf-8",
                        null);
            }
        }
        catch (Exception e)
        {
            wv.setVisibility(View.GONE);
            // dont care ... just dont crash
        }
    }

    /**
     * Runs the body through the helper chain that removes tel and http tags and replaces cid
     * references, adds links and fixes phone number highlights, using the account's normalize
     * setting. Then every newline gets a <br/>. For example, "Hi\nBob" becomes "Hi<br/>\nBob"
     * inside a body element styled with the account's BodyStyle. Needs mAccountParams to be
     * non-null.
     */
    private String makeHTML(String Body)
    {
        String LinkifiedBody;
        LinkifiedBody = StoopidHelpers.removeTelAndHTTPTagsReplaceCID(Body);
        LinkifiedBody = StoopidHelpers.linkifyString(LinkifiedBody);
        LinkifiedBody=StoopidHelpers.fixupPhoneHighlights(LinkifiedBody, mAccountParams.getNormalizePhoneNumbers());
        LinkifiedBody = LinkifiedBody.replace("\n", "<br/>" + "\n");
        // The html wrapper is added only when the text does not already contain "<html".
        if (!LinkifiedBody.contains("<html"))
            LinkifiedBody = "<html><body style=\"" + mAccountParams.BodyStyle
                    + "\">\n" + LinkifiedBody + "</body></html>\n";
        return LinkifiedBody;
    }
    
    /**
     * Parses the address line, removes duplicates and, if asked, the own address, then writes the
     * list back as a string. It returns null when any step throws.
     */
    public static String cleanupAddressList(String addresses, boolean bRemoveSelf)
    {
        String s=null;
        try{
            ArrayList<Addressee> al=Addressee.ParseAddresses(addresses);
            cleanupAddressList(al, bRemoveSelf);
            s=Addressee.getAddressesAsString(al);
        }
        catch(Exception e)
        {
            // Do nothing ..
        }
        return s;
    }
    
    /**
     * Removes duplicate addresses in place, comparing Email without regard to case and keeping the
     * first occurrence in order. With bRemoveSelf it also drops the account's own address. For
     * example, [A@x, b@y, a@X, me@z] with own address me@z becomes [A@x, b@y]. The list is cleared
     * and refilled, so callers holding the same reference see the result. A null list is left
     * alone.
     */
    public static void cleanupAddressList(ArrayList<Addressee> al, boolean bRemoveSelf)
    {
        if (al != null)
        {
            AccountParameters ap = BaseServiceProvider.getAccountInfo(
                    MainApp.Instance,
                    "Exchange Mail");
            String myEmail = null;
            // Self removal needs both the flag and a known account. Without an account, only
            // duplicates are removed.
            if (ap != null && bRemoveSelf)
                myEmail = ap.EmailAddress;
            
            ArrayList<Addressee> nal=new ArrayList<Addressee>();
            for(int i=0; i < al.size(); i++)
            {
                Addressee ad=al.get(i);
                boolean bFound=false;
                for(int j=0; j < nal.size(); j++)
                {
                    Addressee nad = nal.get(j);
                    if (nad.Email.equalsIgnoreCase(ad.Email))
                    {
                        bFound=true;
                        break;
                    }
                }
                // Dont add yourself to the list. No need to clutter the tos ...
                if (myEmail != null && myEmail.length() > 0
                        && ad.Email.equalsIgnoreCase(myEmail))
                    bFound = true;
                if (!bFound)
                    nal.add(ad);
            }
            al.clear();
            al.addAll(nal);
        }
    }

    /**
     * Runs on every resume. updateForIRM comes last so it can hide controls that the tab setup
     * calls have just set up.
     */
    private void setHandlers()
    {
        setToTabHandlers();
        setCCTabHandlers();
        setBCCTabHandlers();
        setMsgTabHandlers();
        setCopyPasteHandlers();
        updateForIRM();
    }

    /**
     * Hides the inline edit button when policy disables copy and paste, or when the original
     * forbids extracting or editing. A button that is already hidden is left as it is.
     */
    private void setCopyPasteHandlers()
    {
        ImageButton bEdit = (ImageButton) findViewById(R.id.btnEditInline);
        int vis=bEdit.getVisibility();
        
        if ((PolicyManager.polDisableCopyPaste() || (mOriginalMessage != null && 
                ((!mOriginalMessage.IRMCanExtract() || !mOriginalMessage.IRMCanEdit())))) &&
                (vis == View.VISIBLE))
        {
            bEdit.setVisibility(View.GONE);
        }
    }

    private void setMsgTabHandlers()
    {
        EditText subjectBox = (EditText) findViewById(R.id.edtSubject);

        // updateSendEnabling is called here and on each subject change. It only toggles the menu
        // send item once the menu exists.
        updateSendEnabling();

        subjectBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                updateSendEnabling();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }
        });

        // The current list is handed over through the static AddAttachments.mSelectedAttachments
        // and read back from it in onActivityResult for request 1001. The original message id is
        // passed only while no attachment list exists. Cursors are closed first because the
        // activity is about to be covered.
        ImageButton btnAtt = (ImageButton) findViewById(R.id.btnAttachments);
        View.OnClickListener attl = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                clearCursors();
                AddAttachments.mSelectedAttachments = mCurrentAttachmentList;
                Intent data = new Intent();
                if (mOriginalMessage != null
                        && mCurrentAttachmentList == null)
                    data.putExtra("windroid.extra.ITEM_ID",
                            (long) mOriginalMessage._id);
                data.setAction("windroid.ADD_ATTACHMENTS");
                startActivityForResult(data,
                        1001);
            }
        };
        btnAtt.setOnClickListener(attl);
        
        // The doodle button is shown only when StoopidHelpers.canDoodle allows it. Its result
        // comes back as request 1018.
        Button btnDoodle = (Button)findViewById(R.id.btnDoodle);
        if (StoopidHelpers.canDoodle())
        {
            View.OnClickListener doodl = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent data = new Intent();
                    ArrayList<String> attnames=new ArrayList<String>();
                    if (mOriginalMessage != null){
                        ArrayList<AttachmentInfo> aa= new ArrayList<AttachmentInfo>();
                        // The original's attachment info is built if empty and its download status
                        // refreshed. Only downloaded image attachments are passed, by their cached
                        // paths, as underlay files.
                        if (mOriginalMessage.Attachments==null || mOriginalMessage.Attachments.size()==0)
                            mOriginalMessage.UpdateAttachmentInfoList();
                        mOriginalMessage.refreshAttachmentStatus(BaseServiceProvider
                                        .getServiceProviderForAccount(MainApp.Instance,
                                                "Exchange Mail"));
                        if (mOriginalMessage.Attachments!=null)
                            for(AttachmentInfo ai : mOriginalMessage.Attachments)
                            {
                                if (ai.isDownloaded && ai.isImage())
                                    attnames.add(ai.cachedPath);
                            }
                    }
                    if (attnames.size() > 0)
                        data.putStringArrayListExtra("windroid.extra.PEN_UNDERLAY_FILE_LIST",attnames);
                    data.setAction("windroid.HTCDOODLE");
                    startActivityForResult(data,
                            1018);
                }
            };
            btnDoodle.setOnClickListener(doodl);
            btnDoodle.setVisibility(View.VISIBLE);
        }
        else
        {
            btnDoodle.setVisibility(View.GONE);
        }

        ImageButton btnDraft = (ImageButton) findViewById(R.id.btnSavedDrafts);
        View.OnClickListener draftl = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(8);
            }
        };
        btnDraft.setOnClickListener(draftl);

        // The saved drafts button is visible only when at least one draft exists when the handlers
        // are set.
        btnDraft
                .setVisibility(MailMessage
                        .getMessageDraftsCount(BaseServiceProvider.getDatabase(ComposeMessage.this, true)) > 0 ? View.VISIBLE
                        : View.GONE);

        // Starts speech recognition with one free-form result, returned as request 1003.
        // Exceptions, such as no activity being able to handle the action, are ignored.
        ImageButton btnSpeak = (ImageButton) findViewById(R.id.btnSpeak);
        View.OnClickListener spkl = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                try
                {
                    Intent data = new Intent();
                    data.setAction("android.speech.action.RECOGNIZE_SPEECH");
                    data.putExtra("android.speech.extra.LANGUAGE_MODEL",
                            "free_form");
                    data.putExtra("android.speech.extra.MAX_RESULTS", 1);
                    data.putExtra("android.speech.extra.PROMPT",
                            getString(R.string.speak_your_message));
                    startActivityForResult(data, 1003);
                }
                catch (Exception e)
                {
                }
            }
        };
        btnSpeak.setOnClickListener(spkl);

        ImageButton btnSend = (ImageButton) findViewById(R.id.btnSend);
        ComposeMessage message=this;
        View.OnClickListener l = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CallLogger.Log("Starting SEND process, checking for PIN");
                // The send continues only when popPinQuestion returns true. Otherwise nothing is
                // sent from this click.
                if (BaseActivity.popPinQuestion(message, message))
                {
                    CallLogger.Log("Starting SEND process, calling validateSendMessage");
                    sendMessageWithSMIMECheck(true);
                }
                CallLogger.Log("Completed SEND process");
            }
        };
        btnSend.setOnClickListener(l);

        ImageButton btnCancel = (ImageButton) findViewById(R.id.btnCancel);
        View.OnClickListener l1 = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                confirmCancel();
            }
        };
        btnCancel.setOnClickListener(l1);

        ImageButton btnSettings = (ImageButton) findViewById(R.id.BtnSettings);
        View.OnClickListener l2 = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                showDialog(9);
            }
        };
        btnSettings.setOnClickListener(l2);

        // Discard is offered only while editing a stored draft. A new message uses Cancel.
        ImageButton btnDiscard = (ImageButton) findViewById(R.id.btnDiscard);
        if (mDraftMessage != null)
        {
            btnDiscard.setVisibility(View.VISIBLE);
            View.OnClickListener l3 = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    confirmDiscard();
                }
            };
            btnDiscard.setOnClickListener(l3);
        }
        else
            btnDiscard.setVisibility(View.GONE);
        
        // Saves synchronously as a manual draft (status 6), then sets mbEditingADraft so that a
        // later Cancel keeps the draft.
        ImageButton btnSaveDraft = (ImageButton) findViewById(R.id.btnSaveDraft);
        View.OnClickListener l3 = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                sendMessage(true, false);
                mbEditingADraft=true;
            }
        };
        btnSaveDraft.setOnClickListener(l3);

        EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);

        // Only body edits set bNeedsAutoSave. Subject edits only refresh the send enabling.
        bodyBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                bNeedsAutoSave=true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }

        });
       

    }

    /**
     * Shows a toast, then saves with sendMessage(true, true) on the calling thread, which gives
     * the draft status 7.
     */
    protected void startAutoSaveThread()
    {
        UIHelpers.showToast(this, getString(R.string.saving_message_as_draft));
        CallLogger.Log("Start autosave ...");
        sendMessage(true,true);
        CallLogger.Log("Autosave is complete...");
    }

    /**
     * On Yes, auto-save is turned off, the draft and any draft it shadows are deleted, and the
     * activity closes.
     */
    protected void confirmDiscard()
    {
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle(R.string.exit_);
        bldr.setMessage(R.string.are_you_sure_you_want_to_discard_the_draft_message_);
        bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                bNeedsAutoSave=false;
                deleteDraft(false);
                finish();
            }
        });
        bldr.setNegativeButton(R.string.no, null);
        bldr.show();
    }
    
    /**
     * Deletes the row in mDraftMessage. When bAutoSaveOnly is false and that row is an auto-save
     * whose OriginalMessageID is "AUTO_SAVED:<id>", the row with that id is deleted first. For
     * example, "AUTO_SAVED:42" deletes row 42 and then the current row. Delete errors are ignored,
     * and nothing happens without a draft.
     */
    protected void deleteDraft(boolean bAutoSaveOnly)
    {
        // deletes the current draft being edited ...
        if (mDraftMessage != null)
        {
            long id = -1;
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
            try
            {
                String error = "";
                if (!bAutoSaveOnly && mDraftMessage.Status==7 && mDraftMessage.OriginalMessageID!=null && mDraftMessage.OriginalMessageID.startsWith("AUTO_SAVED:"))
                {
                    id=extractDraftID(mDraftMessage.OriginalMessageID);
                    mDraftMessage.deleteWhere(db,"_id="+id,error);
                }
                mDraftMessage.deleteWhere(db, "_id=" + mDraftMessage._id, error);
            }
            catch (Exception e)
            {
                // ignore failure and continue
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1001 is the attachments screen, 1021 the certificate screen, 1018 the
        // doodle screen and 1003 speech input. Any other code goes to the PIN handling at the end.
        if (requestCode == 1001)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Only an OK result takes the new list from the shared static field. The icon is
                // refreshed in either case.
                mCurrentAttachmentList = AddAttachments.mSelectedAttachments;
            }
            updateAttachmentIcon();
        }
        else if (requestCode == 1021)
        {
            // Result codes 104 and 105 both continue the send, and 104 first turns encryption off.
            // Any other result leaves the message unsent. The send then goes straight to
            // sendMessageBG without running validateSendMessage again.
            if (resultCode == 104 || resultCode == 105)
            {
                CallLogger.Log("Send Anyway pressed");
                if (resultCode == 104)
                    mbEncrypt=false;
                try {
                    ArrayList<String> addbcc = data
                            .getStringArrayListExtra("windroid.extra.DC_MESSAGE_ADD_BCC");
                    ArrayList<String> removes = data
                            .getStringArrayListExtra("windroid.extra.DC_MESSAGE_REMOVE_EMAILS");
                    CallLogger.Log("processing extra bccs");
                    // Extra BCC addresses from the certificate screen force signing and set
                    // bEchoworxDC, which adds the 0x2000 flag when the message is saved.
                    if (addbcc != null && addbcc.size() > 0)
                    {
                        for (String e : addbcc)
                        {
                            mBCCAddresseeList.add(new Addressee(e, ""));
                        }
                        mbSign = true;
                        bEchoworxDC=true;
                    }
                    CallLogger.Log("processing removes");
                    // Each returned address is removed from all three lists, wherever it appears.
                    if (removes != null && removes.size() > 0)
                    {
                        for (String e : removes)
                        {
                            removeEmailFrom(mToAddresseeList, e);
                            removeEmailFrom(mCCAddresseeList, e);
                            removeEmailFrom(mBCCAddresseeList, e);
                        }
                    }
                    // A non-empty suffix is appended to the end of the body text.
                    String dcSuffix = data.getStringExtra("windroid.extra.DC_MESSAGE_SUFFIX");
                    if (!StoopidHelpers.isNullOrEmpty(dcSuffix))
                    {
                        EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);
                        String txt=bodyBox.getText().toString();
                        bodyBox.setText(txt+dcSuffix);
                    }
                }
                catch (Exception e)
                {
                    CallLogger.Log("exception processing extra bccs, but ignorable");
                    // Exceptions while doing this are not critical
                }
                CallLogger.Log("calling send MessageBG");
                if (sendMessageBG())
                {
                    CallLogger.Log("sendMessage Call success.");
                    bNeedsAutoSave = false;
                }
            }
        }
        else if (requestCode == 1018 && resultCode == Activity.RESULT_OK)
        {
            // The doodle file path is appended to the attachment list after a newline separator.
            // SEND_NOW then validates and sends without asking for confirmation.
            String selPath = data.getStringExtra("windroid.extra.SELECTED_PATH");
            if (!StoopidHelpers.isNullOrEmpty(selPath))
            {
                if (mCurrentAttachmentList == null)
                    mCurrentAttachmentList = "";
                if (mCurrentAttachmentList.length() > 0)
                    mCurrentAttachmentList = mCurrentAttachmentList + "\n";
                mCurrentAttachmentList = mCurrentAttachmentList
                        + selPath;
            }
            if (data.getBooleanExtra("windroid.extra.SEND_NOW", false))
            {
                validateSendMessage(false);
            }
        }
        else if (requestCode == 1003)
        {
            // The first recognised phrase becomes the subject when the subject is empty. Any other
            // phrase goes into the body, capitalised and ending with a period. For example, with
            // subject "Hi" and result "see you soon", the body receives "See you soon.". A
            // selection is replaced by the text. A cursor with no selection gets " " plus the text
            // inserted. With no cursor, the text is appended, with a leading space when the body
            // is not empty.
            if (resultCode == Activity.RESULT_OK)
            {
                ArrayList<String> sres = data
                        .getStringArrayListExtra("android.speech.extra.RESULTS");
                EditText et = (EditText) findViewById(R.id.edtEmailBody);
                EditText sub = (EditText) findViewById(R.id.edtSubject);
                String subtxt = sub.getText().toString();
                String stxt = "";

                for (int i = 0; (sres != null) && (i < sres.size()); i++)
                {
                    if (subtxt.length() == 0)
                        subtxt += capitalize(sres.get(i));
                    else
                    {
                        stxt += capitalize(sres.get(i) + ".");
                    }
                }
                sub.setText(subtxt);
                int selstart = et.getSelectionStart();
                int selend = et.getSelectionEnd();
                if (selstart >= 0)
                {
                    if (selend >= 0 && selend != selstart)
                    {
                        et.getEditableText().replace(Math.min(selstart, selend),
                                Math.max(selstart, selend), stxt);
                    }
                    else
                        et.getEditableText().insert(selstart," " + stxt);
                }
                else
                {
                    if (et.getEditableText().toString().length() > 0)
                        stxt = " " + stxt;
                    et.getEditableText().append(stxt);
                }
            }
        }
        else
        {
            BaseActivity.onPINActivityResult(requestCode, resultCode, data, this, this);
        }
    }

    /**
     * Matching entries are collected first and removed afterwards, so the adapter's indices do not
     * shift during the scan. The comparison ignores case.
     */
    private void removeEmailFrom(AddresseeList addressees, String e)
    {
        ArrayList<Addressee> todel = new ArrayList<Addressee>();
        for (int i = 0; i < addressees.getCount(); i++)
        {
            Addressee add=addressees.getItem(i);
            if (add.Email.compareToIgnoreCase(e) == 0)
            {
                todel.add(add);
            }
        }
        for (Addressee a : todel)
        {
            addressees.remove(a); 
        }
    }

    /**
     * Uppercases the first letter and each first letter after a period, skipping spaces, which do
     * not reset the state. For example, "hello. world" becomes "Hello. World" and "e.g. x" becomes
     * "E.G. X". The input is trimmed first, and null returns null.
     */
    private String capitalize(String str)
    {
        if (str == null)
            return null;

        str = str.trim();
        String snew = "";

        boolean docap = true;

        for (int i = 0; i < str.length(); i++)
        {
            char ch = str.charAt(i);
            if (ch == '.')
                docap = true;
            if (docap && Character.isLetter(ch))
                ch = Character.toUpperCase(ch);
            if (ch == '.' || Character.isSpaceChar(ch))
            {
            }
            else
                docap = false;
            snew += ch;
        }
        return snew;
    }

    /**
     * Enables the menu send item only when at least one of the three lists has an entry. The
     * on-screen send button is not changed.
     */
    protected void updateSendEnabling()
    {
        boolean bEnabled = true;
        if ((mToAddresseeList.getCount() < 1) &&
            (mCCAddresseeList.getCount() < 1) &&
            (mBCCAddresseeList.getCount() < 1))
        {
            bEnabled=false;
        }
        if (mSendMenuItem != null)
        {
            mSendMenuItem.setEnabled(bEnabled);
        }
    }

    /**
     * Checks run in order. No recipients in any list gives a fatal error dialog. An empty subject
     * gives a warning whose Yes sends. With encryption on and a recipient lacking a certificate,
     * the certificate screen opens and this call ends. When nothing has been flagged and
     * bCheckConfirm is set, the account's confirm-send setting can add a warning. Otherwise the
     * message goes to sendMessageBG.
     */
    protected void validateSendMessage(boolean bCheckConfirm)
    {
        boolean bFatal = false;
        String sErrorMessage = "";

        CallLogger.Log("start validateSendMessage");
        // To should have at least one email.
        String StrTo = Addressee.getAddressesAsString(mToAddresseeList);

        String StrCC = Addressee.getAddressesAsString(mCCAddresseeList);

        String StrBCC = Addressee.getAddressesAsString(mBCCAddresseeList);
        if ((StrTo == null || StrTo.length() == 0)
                && (StrCC == null || StrCC.length() == 0)
                && (StrBCC == null || StrBCC.length() == 0))
        {
            sErrorMessage += getString(R.string.you_must_specify_at_least_one_email_address_in_to_or_cc_);
            bFatal = true;
        }

        // Got to ensure we have a valid subject second.
        if (sErrorMessage.length() == 0)
        {
            EditText subjectBox = (EditText) findViewById(R.id.edtSubject);
            String txtSub = subjectBox.getText().toString();
            if (txtSub.length() == 0)
            {
                sErrorMessage += getString(R.string.no_subject_still_want_to_send_this_message_);
                bFatal = false;
            }
        }

        try
        {
            
            // The certificate check runs only when no earlier message was set, so Yes on the
            // no-subject warning goes straight to sendMessageBG.
            if (sErrorMessage.length() == 0)
            {
                StringBuilder sb=new StringBuilder();
                ArrayList<String> badcerts=new ArrayList<String>();
                // The addresses without a certificate are passed in the EMAIL extra, and the reply
                // arrives in onActivityResult as request 1021.
                if (mbEncrypt && !allRecipientsHaveCerts(sb,badcerts))
                {
                    Intent intent = new Intent("windroid.GET_ENC_CERTIFICATES");
                    intent.putExtra("windroid.extra.EMAIL", badcerts);
                    startActivityForResult(intent, 1021);
                    return;
                }
            }
        }
        catch(Exception e)
        {
            // Ignore it ! Don't crash if this goes wrong !
        }
        
        // If we have to check for confirmation. .
        // Do it only if there is no error ...
        if (sErrorMessage.length() == 0 && bCheckConfirm)
        {
            try
            {
                // If the account is missing, the exception is caught and no confirmation is asked.
                if (mAccountParams.confirmSendButton())
                {
                    sErrorMessage = getString(R.string.are_you_sure_you_want_to_send_this_message_);
                    bFatal = false;
                }
            }
            catch (Exception e)
            {
            }
        }

        CallLogger.Log("Going to send message");
        if (sErrorMessage.length()==0)
        {
            CallLogger.Log("No errors flagged.");
            if (sendMessageBG())
            {
                CallLogger.Log("sendMessage Call success.");
                bNeedsAutoSave = false;
            }
            CallLogger.Log("Completed sendMessageCall.");
        }
        else
        {
            AlertDialog.Builder bldr = new AlertDialog.Builder(this);
            bldr.setMessage(sErrorMessage);

            // A fatal message gets only an OK button. A warning gets Yes and No, and Yes sends in
            // the background.
            if (bFatal)
            {
                bldr.setTitle(R.string.error);
                bldr.setNeutralButton(R.string.ok, null);
            }
            else
            {
                bldr.setTitle(R.string.warning);
                bldr.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                if (sendMessageBG())
                                    bNeedsAutoSave = false;
                            }
                        });
                bldr.setNegativeButton(R.string.no, null);
            }
            bldr.show();
        }
    }

    /**
     * The lists are checked in the order To, CC, BCC, and the && stops at the first list that has
     * a missing certificate. badcerts therefore holds the addresses from that one list only.
     */
    private boolean allRecipientsHaveCerts(StringBuilder sb,ArrayList<String> badcerts)
    {
        StringBuilder msgTemp=new StringBuilder();
        msgTemp.append(MainApp.getResString(R.string.cannot_enable_encryption_no_valid_keys_found_for_these_recipients_));
        boolean bOK=true;
        bOK=bOK && recipientsHaveCert(mToAddresseeList,msgTemp, badcerts);
        bOK=bOK && recipientsHaveCert(mCCAddresseeList,msgTemp, badcerts);
        bOK=bOK && recipientsHaveCert(mBCCAddresseeList,msgTemp, badcerts);
        return bOK;
    }

    /**
     * A null or empty list counts as fine. Otherwise every address is checked with
     * EmailKeys.hasCert against the app database, and each one that fails is added to badcerts.
     */
    private boolean recipientsHaveCert(AddresseeList al, StringBuilder msgTemp,ArrayList<String> badcerts)
    {
        boolean bOK=true;
        if (al  == null || al.getCount() < 1)
            return true;
        SQLiteDatabase db=BaseServiceProvider.getAppDatabase();
        for (int i=0; i<al.getCount(); i++)
        {
            Addressee ad=al.getItem(i);
            if (!EmailKeys.hasCert(db, ad.Email))
            {
                bOK=false;
                msgTemp.append(ad.getFormattedAddress()+",\n");
                badcerts.add(ad.Email);
            }
        }
        return bOK;
    }

    /**
     * Reads the current subject and body from the edit boxes and runs the full save on the calling
     * thread. This is the path used by Save Draft and auto-save.
     */
    protected synchronized boolean sendMessage(boolean bDraft, boolean bAutoSave)
    {
        EditText subjectBox = (EditText) findViewById(R.id.edtSubject);
        EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);
        return sendMessage(bDraft, bAutoSave, subjectBox.getText().toString(), bodyBox.getText().toString());
    }

    /**
     * The subject and body are read on the UI thread, and the save then runs in SaveInBG. It
     * always returns true because the real outcome is only known in the background. SaveInBG
     * closes the activity when it finishes.
     */
    protected synchronized boolean sendMessageBG()
    {
        EditText subjectBox = (EditText) findViewById(R.id.edtSubject);
        EditText bodyBox = (EditText) findViewById(R.id.edtEmailBody);
        
        SaveInBG bg=new SaveInBG();
        bg.ComposeView = this;

        CallLogger.Log("going to exec sendmessagebg");
        // ComposeView is set before execute because onPreExecute uses it to show the progress
        // dialog.
        bg.execute(new String[]{subjectBox.getText().toString(), bodyBox.getText().toString()});
        CallLogger.Log("started sendmessagebg");
        return true;
    }

    /**
     * Builds a MailMessage from the current screen state and saves it, then reloads the saved row
     * into mDraftMessage so that later saves reuse it. It also marks the original as replied or
     * forwarded and, for a real send, starts a refresh. It returns false only when there is no
     * account or the save fails, and it is synchronized on the activity.
     */
    protected synchronized boolean sendMessage(boolean bDraft, boolean bAutoSave, String Subject, String Body)
    {
        // In a monkey build, only auto-saves are written; everything else reports success without
        // saving.
        if (Constants.MONKEY_BUILD && !bAutoSave)
            return true;
        long now=Calendar.getInstance().getTimeInMillis();
        long id = -1;
        CallLogger.Log("Start Send...");
        AccountParameters accnt = BaseServiceProvider
                .getAccountInfo(MainApp.Instance,
                        "Exchange Mail");
        if (accnt == null)
        {
            CallLogger.Log(getString(R.string.unable_to_read_account_configuration));
            return false;
        }
        
        // A manual save or send made from an auto-save row folds back into the draft that row
        // points to. For example, when editing auto-save row 57 with OriginalMessageID
        // "AUTO_SAVED:42", row 42 becomes mDraftMessage and row 57 is deleted, so the message
        // below takes _id 42.
        if (!bAutoSave && mDraftMessage != null && mDraftMessage.Status==7 && mDraftMessage.OriginalMessageID!=null && mDraftMessage.OriginalMessageID.startsWith("AUTO_SAVED:"))
        {
            long Autosavedid=mDraftMessage._id;
            // Intercept and merge the draft id with the auto saved one ...
            id=extractDraftID(mDraftMessage.OriginalMessageID);
            SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
            mDraftMessage=MailMessage.getMessageForID(db, id);
            mDraftMessage.deleteWhere(db, "_id="+Autosavedid, null);
        }
        // A reply or forward carries the original's MessageID, folder and change key, unless the
        // original was pulled into the body by inlineEdit.
        MailMessage msg = new MailMessage();
        if (mOriginalMessage != null && !bEditingInline)
        {
            msg.OriginalMessageID = mOriginalMessage.MessageID;
            msg.FolderID = mOriginalMessage.FolderID;
            msg.OriginalMessageChangeKey = mOriginalMessage.MessageChangeKey;
        }

        // The saved row keeps the current draft's _id. An auto-save of a draft that is not yet an
        // auto-save records "AUTO_SAVED:" plus that id as OriginalMessageID, and an existing
        // auto-save keeps its link.
        if (mDraftMessage!=null)
        {
            msg._id=mDraftMessage._id;
            if (bAutoSave && mDraftMessage.Status != 7)
            {
                msg.OriginalMessageID="AUTO_SAVED:"+mDraftMessage._id;
            }
            else if (mDraftMessage.Status == 7)
            {
                msg.OriginalMessageID=mDraftMessage.OriginalMessageID;
            }
                
        }
        msg.AccountID = "Exchange Mail";
        msg.Direction = MailMessage.MSG_DIRECTION_OUT;
        // Drafts go to the draft folder; outgoing messages have no folder.
        msg.Status = bDraft ? 6 : 2; 
        // An auto-save takes status 7 whatever bDraft says. Any status other than
        // MSG_STATUS_QUEUED puts the message in the draft folder, if one exists, and sets bit 8 in
        // MessageFlags. The queued case clears all flags.
        msg.Status=bAutoSave ? 7 : msg.Status;
        if (msg.Status != MailMessage.MSG_STATUS_QUEUED) 
        {
            Folder draftfolder=Folder.getDraftFolder(BaseServiceProvider.getAppDatabase());
            msg.FolderID=draftfolder != null ?  draftfolder.FolderID : msg.FolderID;
            msg.MessageFlags |= 8;
        }
        else
        {
            msg.MessageFlags=0;
            msg.FolderID=null; // always clear the folder for sending stuff ...
        }

        // This bit is set after the flags are assigned above, so the queued branch's reset does
        // not remove it.
        if (bEchoworxDC)
            msg.MessageFlags |= 0x2000;
        
        msg.AttachmentList = mCurrentAttachmentList;

        CallLogger.Log("Attachment list on sending message:"+msg.AttachmentList);
        msg.IsReplied = false;
        msg.IsSeen = true;
        // The current time in milliseconds serves as MessageID, and the save is later read back by
        // that id.
        msg.MessageID = ""
                + Calendar.getInstance().getTime().getTime(); 
        
        // The quote and signature settings are read from the checkboxes here. The signature can
        // still be turned off further down for signed, encrypted or decrypted messages.
        CheckBox cb=(CheckBox)findViewById(R.id.chkQuoteOriginal);
        msg.QuoteOriginal = cb.isChecked();
        CheckBox cbsig=(CheckBox)findViewById(R.id.chkSignature);
        msg.setSignature(cbsig.isChecked());
        msg.ReceivedOn = Calendar.getInstance().getTime();
        msg.RetryCount = 0;
        msg.StrFrom = accnt.EmailAddress;
        msg.StrTo = Addressee.getAddressesAsString(mToAddresseeList);
        msg.StrCC = Addressee.getAddressesAsString(mCCAddresseeList);
        msg.StrBCC = Addressee.getAddressesAsString(mBCCAddresseeList);
        msg.IRMTemplateID = mRMTemplateID;
        msg.ReplyTo=mReplyTo;
        msg.Subject = Subject;
        msg.Importance= mImportance;
        msg.setReadReceipt(mbReadReceipt);
        msg.setDeliveryConfirmation(mbDeliveryConf);
        msg.setSigned(mbSign);
        msg.setEncrypted(mbEncrypt);

        // Every recipient is added to EmailCache, which runQueryOnBackgroundThread later offers as
        // autocomplete history.
        EmailCache.extractAndAdd(msg.StrTo);
        EmailCache.extractAndAdd(msg.StrCC);
        EmailCache.extractAndAdd(msg.StrBCC);

        // A reply or forward keeps the original's body format. A new or inline-edited message
        // follows the account's HTML setting.
        if (mOriginalMessage != null && !bEditingInline)
            msg.BodyFormat = mOriginalMessage.BodyFormat;
        else
            msg.BodyFormat = accnt.isHTMLEmailEnabled() ? "HTML" : "Text";
        
        msg.setBody(Body);
        msg.BodyAbstract = null;
        msg.SendAction = mAction;

        // Text from the BODY extra is appended after a newline, and in that case the encrypted
        // body handling below is skipped.
        if (!StoopidHelpers.isNullOrEmpty(mBodyToAppend))
        {
            msg.setBody(msg.Body + "\n" + mBodyToAppend);
        }
        else
        {
            if (msg.isSMIME() || mEncryptedMessageBody != null)
            {
                try{
                    if (mEncryptedMessageBody != null)
                    {
                        // The original's Body is swapped for the decrypted text so that
                        // appendEncryptedBody builds from it, and then restored. The result is
                        // marked as HTML, and quoting is turned off because the body already
                        // includes the original.
                        String oldString=mOriginalMessage.Body;
                        mOriginalMessage.Body=mEncryptedMessageBody;
                        String finalbody=msg.appendEncryptedBody(mAccountParams, mOriginalMessage);
                        msg.setBody(finalbody);
                        msg.setBodyIsHTML(true);
                        mOriginalMessage.Body=oldString;
                        msg.QuoteOriginal=false;
                    }

                    // A forward without its own attachment list takes the cached paths of the
                    // original's attachments, one per line, leaving out the SMIME files.
                    if (msg.SendAction == MailMessage.MSG_SEND_ACTION_FORWARD && StoopidHelpers.isNullOrEmpty(msg.AttachmentList) && mOriginalMessage != null){
                        mOriginalMessage.UpdateAttachmentInfoList();
                        mOriginalMessage.refreshAttachmentStatus(BaseServiceProvider
                                        .getServiceProviderForAccount(this,
                                                "Exchange Mail"));
                        if (mOriginalMessage.Attachments!=null)
                        {
                            msg.AttachmentList="";
                            for (AttachmentInfo ai : mOriginalMessage.Attachments)
                            {
                                if (!StoopidHelpers.isNullOrEmpty(ai.cachedPath)
                                        && !StoopidHelpers.isSMIMEFile(ai.AttachmentName))
                                    msg.AttachmentList += ai.cachedPath+"\n";
                            }
                        }
                    }
                    // Signed, encrypted or decrypted messages are saved with the signature turned
                    // off.
                    msg.setSignature(false);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            
        }
        CallLogger.Log("Start Saving..." + (Calendar.getInstance().getTimeInMillis() - now));
        SQLiteDatabase db=BaseServiceProvider.getDatabase(MainApp.Instance, false);
        String error = "";
        // A failed save returns false, leaving the original message and the refresh untouched.
        if (!msg.save(db, error))
        {
            return false;
        }
        CallLogger.Log("Saved.. now reading..." + (Calendar.getInstance().getTimeInMillis() - now));
        // The row is read back by the MessageID set above, so mDraftMessage now holds the saved
        // row, with its _id for the next save.
        mDraftMessage = MailMessage.getMessageForMessageID(db, msg.MessageID);
        CallLogger.Log("Readback complete..." + (Calendar.getInstance().getTimeInMillis() - now));

        // Save the current message as replied on the underlying message ...
        if (mOriginalMessage != null)
        {
            // The original is marked as forwarded or replied only once, and it is saved only when
            // one of the markers actually changed.
            boolean bUpdate = false;
            if (mAction == 4
                    && !mOriginalMessage.IsForwarded)
            {
                mOriginalMessage.IsForwarded = true;
                bUpdate = true;
            }
            if ((mAction == 2 || mAction == 3)
                    && !mOriginalMessage.IsReplied)
            {
                mOriginalMessage.IsReplied = true;
                bUpdate = true;
            }
            if (bUpdate)
            {
                CallLogger.Log("Updating original message..." + (Calendar.getInstance().getTimeInMillis() - now));
                mOriginalMessage.save(db, error);
                CallLogger.Log("DONE Updating original message..." + (Calendar.getInstance().getTimeInMillis() - now));
            }
        }
        CallLogger.Log("Start refreshing..." + (Calendar.getInstance().getTimeInMillis() - now));

        // Only a real send, not a draft or auto-save, switches the provider to upload-only mode
        // and starts a refresh so the queued message is sent.
        if (!bDraft)
        {
            BaseServiceProvider.setUploadOnlyMode();
            // Start a refresh. Work is pending ...
            StartupReceiver.startRefreshing(
                    MainApp.Instance,
                    null,
                    true,
                    false, false);
        }
        CallLogger.Log("DONE..." + (Calendar.getInstance().getTimeInMillis() - now));

        return true;
    }

    /**
     * The caller must already have checked the "AUTO_SAVED:" prefix, because the substring assumes
     * it is there. "AUTO_SAVED:42" gives 42, and a suffix that is not a number gives -1.
     */
    private long extractDraftID(String originalMessageID)
    {
        long id=-1;
        String sid=originalMessageID.substring("AUTO_SAVED:".length());
        try{
            id = Long.parseLong(sid);
        }
        catch (Exception e)
        {
            //do nothing...
        }
        return id;
    }

    /**
     * Asks before leaving. The message text depends on whether a draft is being edited. On Yes,
     * auto-save is disabled and the activity closes.
     */
    protected void confirmCancel()
    {
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle(R.string.exit_);
        if (mbEditingADraft)
            bldr.setMessage(R.string.are_you_sure_you_want_to_cancel_and_abandon_all_the_changes_you_made_);
        else
            bldr.setMessage(R.string.are_you_sure_you_want_to_cancel_);
        bldr.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                bNeedsAutoSave=false;
                // When no draft is being edited, only the current row, such as an auto-save
                // written earlier by this screen, is deleted, and the draft it may point to is
                // kept.
                if (!mbEditingADraft)
                    deleteDraft(true); //If it is not editing a draft, kill the previous autosave ...
                finish();
            }
        });
        bldr.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        bldr.show();
    }

    /**
     * Sets up the CC tab. The Add button is enabled only while the box has text. Picking a
     * suggestion adds the decrypted address and name from cursor columns 2 and 1. Typed text
     * becomes an Addressee with an empty name. The GAL button opens dialog 7 for CC. The box gets
     * a fresh contact cursor sorted by FullName.
     */
    private void setCCTabHandlers()
    {
        final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);

        final Button btnAddcc = (Button) findViewById(R.id.btnAddCC);

        btnAddcc.setEnabled(ccBox.getText().length() > 0);
        ccBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                btnAddcc.setEnabled(arg0.length() > 0);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }
        });

        ccBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
                try
                {
                    Cursor mc = (Cursor) arg0.getItemAtPosition(arg2);
                    // Column 2 holds whichever address the row was built for, and the EML2 and
                    // EML3 projections move Email2 or Email3 there. Any failure, such as a row
                    // without these columns, is ignored.
                    Addressee add = new Addressee(SecurityConfig.decrypt(mc.getString(2)), SecurityConfig.decrypt(mc
                            .getString(1)));
                    mCCAddresseeList.add(add);
                    ccBox.setText("");
                    updateSendEnabling();
                    bNeedsAutoSave=true;
                    BaseActivity.poke();
                }
                catch (Exception e)
                {
                    // quietly ignore ...
                }
            }
        });

        btnAddcc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String stext = ccBox.getText().toString();
                if (stext != null && stext.length() > 0)
                {
                    Addressee as = new Addressee(stext,"");
                    mCCAddresseeList.add(as);
                    ccBox.setText("");
                    updateSendEnabling();
                    bNeedsAutoSave=true;
                    BaseActivity.poke();
                }
            }
        });

        Button btnAddccGAL = (Button) findViewById(R.id.btnAddCCGAL);

        btnAddccGAL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addCCGal();
            }
        });
        
        // The box's previous cursor is released before the new query, and the new cursor is
        // tracked in mManagedCursors so the next pause closes it.
        closeCursorForList(ccBox);

        ccCursor = StoopidHelpers.doPlatformQuery(this, ContactColumns.CONTENT_URI,
                CONTACT_PROJECTION, null, null, "FullName ASC");
        mManagedCursors.add(ccCursor);
        ContactListAdapter adapter = new ContactListAdapter(this, ccCursor);

        ccBox.setAdapter(adapter);
    }

    /**
     * Same setup as the CC tab, applied to the BCC box, its buttons and mBCCAddresseeList. Its GAL
     * button opens dialog 7 for BCC.
     */
    private void setBCCTabHandlers()
    {
        final AutoCompleteTextView bccBox = (AutoCompleteTextView) findViewById(R.id.txtBCCEmail);

        final Button btnAddbcc = (Button) findViewById(R.id.btnAddBCC);
        btnAddbcc.setEnabled(bccBox.getText().length() > 0);
        bccBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                btnAddbcc.setEnabled(arg0.length() > 0);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }
        });

        bccBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
                try
                {
                    Cursor mc = (Cursor) arg0.getItemAtPosition(arg2);
                    Addressee add = new Addressee(SecurityConfig.decrypt(mc.getString(2)), SecurityConfig.decrypt(mc
                            .getString(1)));
                    mBCCAddresseeList.add(add);
                    bccBox.setText("");
                    updateSendEnabling();
                    bNeedsAutoSave=true;
                    BaseActivity.poke();
                }
                catch (Exception e)
                {
                    // quietly ignore ...
                }
            }
        });

        btnAddbcc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String stext = bccBox.getText().toString();
                if (stext != null && stext.length() > 0)
                {
                    Addressee as = new Addressee(stext,"");
                    mBCCAddresseeList.add(as);
                    bccBox.setText("");
                    bNeedsAutoSave=true;
                    BaseActivity.poke();
                    updateSendEnabling();
                }
            }
        });

        Button btnAddbccGAL = (Button) findViewById(R.id.btnAddBCCGAL);

        btnAddbccGAL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addBCCGal();
            }
        });

        closeCursorForList(bccBox);

        bccCursor = StoopidHelpers.doPlatformQuery(this, ContactColumns.CONTENT_URI,
                CONTACT_PROJECTION, null, null, "FullName ASC");
        mManagedCursors.add(bccCursor);
        ContactListAdapter adapter = new ContactListAdapter(this, bccCursor);

        bccBox.setAdapter(adapter);
    }

    /**
     * Acts only when the adapter is exactly ContactListAdapter. changeCursor(null) closes the old
     * cursor, and an empty adapter is put in its place so the box never holds a closed cursor.
     * Errors are swallowed.
     */
    private void closeCursorForList(AutoCompleteTextView ccBox)
    {
        try{
            ListAdapter la = ccBox.getAdapter();
            if(la!= null && la.getClass().equals(ContactListAdapter.class))
            {
                ContactListAdapter cla=(ContactListAdapter)la;
                Cursor curs=cla.getCursor();
                if (curs!=null)
                    stopManagingCursor(curs);
                cla.changeCursor(null);
                ContactListAdapter ncla=new ContactListAdapter(this, null);
                ccBox.setAdapter(ncla);
            }
        }
        catch(Exception e)
        {
            // averything is better than a crash...
        }
    }

    /**
     * Same setup as the CC tab, applied to the To box, its buttons and mToAddresseeList. Its GAL
     * button opens dialog 7 for To.
     */
    private void setToTabHandlers()
    {
        final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);

        final Button btnAddTo = (Button) findViewById(R.id.btnAddTo);
        btnAddTo.setEnabled(toBox.getText().length() > 0);
        toBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                btnAddTo.setEnabled(arg0.length() > 0);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {
            }
        });

        toBox.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
                try
                {
                    Cursor mc = (Cursor) arg0.getItemAtPosition(arg2);
                    Addressee add = new Addressee(SecurityConfig.decrypt(mc.getString(2)), SecurityConfig.decrypt(mc
                            .getString(1)));
                    mToAddresseeList.add(add);
                    toBox.setText("");
                    updateSendEnabling();
                    bNeedsAutoSave=true;
                    BaseActivity.poke();
                }
                catch (Exception e)
                {
                    // quietly ignore ...
                }
            }
        });
        btnAddTo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String stext = toBox.getText().toString();
                if (stext != null && stext.length() > 0)
                {
                    Addressee as = new Addressee(stext,"");
                    mToAddresseeList.add(as);
                    toBox.setText("");
                    updateSendEnabling();
                    bNeedsAutoSave=true;
                    BaseActivity.poke();
                }
            }
        });

        Button btnAddToGAL = (Button) findViewById(R.id.btnAddToGAL);

        btnAddToGAL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addToGal();
            }
        });
        
        closeCursorForList(toBox);

        toCursor = StoopidHelpers.doPlatformQuery(this, ContactColumns.CONTENT_URI,
                CONTACT_PROJECTION, null, null, "FullName ASC");
        mManagedCursors.add(toCursor);
        ContactListAdapter adapter = new ContactListAdapter(this, toCursor);

        toBox.setAdapter(adapter);
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        MenuInflater infl = getMenuInflater();

        infl.inflate(R.menu.composemessage, menu);

        // The send item is kept so updateSendEnabling can toggle it. Until the menu exists, that
        // method changes nothing.
        mSendMenuItem = menu.findItem(R.id.mnuSendMail);
        updateSendEnabling();
        BaseServiceProvider bsp=BaseServiceProvider.getServiceProviderForAccount(this,
                "Exchange Mail");
        MenuItem mi=menu.findItem(R.id.mnuOptions);
        // The options item is removed when there is no service provider or it does not support
        // delivery confirmation.
        if (mi!=null && (bsp == null || !bsp.supportsDeliveryConfirmation()))
            menu.removeItem(R.id.mnuOptions);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are handled here only when the superclass did not handle them. The method returns
        // true in every case.
        if (!super.onOptionsItemSelected(item))
        {
            if (item.getItemId() == R.id.mnuImportance)
            {
                setImportance();
            }
            else if (item.getItemId() == R.id.mnuSendMail)
            {
                sendMessageWithSMIMECheck(true);
            }
            else if (item.getItemId() == R.id.mnuDiscard)
            {
                // The menu discard item discards a stored draft when one is being edited, and
                // otherwise acts like Cancel.
                if (mbEditingADraft)
                    confirmDiscard();
                else
                    confirmCancel();
            }
            else if (item.getItemId() == R.id.mnuOptions)
            {
                showDialog(9);
            }
        }
        return true;
    }
    
    /**
     * Offers low, normal and high, with the current mImportance preselected. Choosing one stores
     * its index 0 to 2 and closes the dialog, and Cancel leaves the value unchanged.
     */
    private void setImportance()
    {
        CharSequence[] cs= new CharSequence[]{getString(R.string.low),getString(R.string.normal),getString(R.string.high)};
        
        AlertDialog.Builder bldr = new AlertDialog.Builder(this);
        bldr.setTitle(R.string.select_importance);
        bldr.setSingleChoiceItems(cs, mImportance, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mImportance=which;
                dialog.dismiss();
            }
        });
        bldr.setNegativeButton(R.string.cancel, null);
        bldr.show();
   
    }

    /**
     * Dialog 7 adds the chosen contact to CC when both flags are false.
     */
    protected void addCCGal()
    {
        mbAddGALTo = false;
        mbAddGALBCC = false;
        showDialog(7);
    }

    protected void addBCCGal()
    {
        mbAddGALTo = false;
        mbAddGALBCC = true;
        showDialog(7);
    }

    protected void addToGal()
    {
        mbAddGALTo = true;
        mbAddGALBCC = false;
        showDialog(7);
    }

    /**
     * Dialog ids: 6 is the certificate PIN prompt, 7 the GAL search, 8 the saved drafts list and 9
     * the message options. Any other id goes to the superclass.
     */
    @Override
    public Dialog onCreateDialog(int dlgid)
    {
        Dialog dlg;
        switch (dlgid) {
            case 7:
            {
                DlgGAL rem = new DlgGAL(this);
                dlg = rem;
                break;
            }
            case 8:
            {
                DlgQueueManager qm = new DlgQueueManager(this, true);
                dlg = qm;
                break;
            }
            case 9:
            {
                DlgEmailOptions eo = new DlgEmailOptions(this);
                dlg = eo;
                break;
            }
            
            case 6:
            {
                DlgGetString pwd = new DlgGetString(this,
                        getString(R.string.enter_pin),
                        getString(R.string.enter_your_certificate_pin), true,
                        true);
                dlg = pwd;
                break;
            }
            default:
                dlg=super.onCreateDialog(dlgid);
                break;
        }
        return dlg;
    }

    /**
     * Managed dialogs are reused between shows, so on every show this resets Cancelled and
     * attaches new listeners. Cancelling a dialog also dismisses it, so each dismiss listener
     * checks Cancelled before acting.
     */
    @Override
    public void onPrepareDialog(int dlgid,Dialog dlg)
    {
        switch(dlgid)
        {
            case 6:
            {
                DlgGetString pwd=(DlgGetString)dlg;
                pwd.Cancelled = false;
                pwd.setData(null);
                pwd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgGetString) dlg).Cancelled = true;
                    }
                });
                pwd.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dlg)
                    {
                        if (!((DlgGetString)dlg).Cancelled)
                        {
                            // The entered PIN is checked by validatePIN, which continues the send
                            // on success.
                            String sPassword=((DlgGetString)dlg).mEnteredText;
                            validatePIN(sPassword);
                        }
                    }
                });
                break;
            }
            case 7:
            {
                dlg.setTitle(R.string.gal_search);
                
                final AutoCompleteTextView ccBox = (AutoCompleteTextView) findViewById(R.id.txtCCEmail);
                final AutoCompleteTextView bccBox = (AutoCompleteTextView) findViewById(R.id.txtBCCEmail);
                final AutoCompleteTextView toBox = (AutoCompleteTextView) findViewById(R.id.txtToEmail);

                DlgGAL rem = (DlgGAL) dlg;
                // The search starts from whatever is typed in the box for the target list.
                if (mbAddGALTo)
                    rem.setInitialText(toBox.getText().toString());
                else if (mbAddGALBCC)
                    rem.setInitialText(bccBox.getText().toString());
                else
                    rem.setInitialText(ccBox.getText().toString());
                    
                rem.Cancelled = false;
                rem.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgGAL) dlg).Cancelled = true;
                    }
                });

                rem.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dlg)
                    {
                        DlgGAL dgal = (DlgGAL) dlg;
                        // A contact picked from the server search is added by its Email1 and
                        // FullName to the list chosen by the two flags.
                        if (!dgal.Cancelled && dgal.mSelectedContact != null)
                        {
                            Addressee as = new Addressee(
                                    dgal.mSelectedContact.Email1,
                                    dgal.mSelectedContact.FullName);
                            if (mbAddGALTo)
                                mToAddresseeList.add(as);
                            else if (mbAddGALBCC)
                                mBCCAddresseeList.add(as);
                            else
                                mCCAddresseeList.add(as);
                            updateSendEnabling();
                        }
                    }
                });
                break;
            }
            case 8:
            {
                dlg.setTitle(R.string.saved_drafts);
                
                DlgQueueManager qm = (DlgQueueManager) dlg;
                qm.Cancelled = false;
                qm.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgQueueManager) dlg).Cancelled = true;
                    }
                });
                qm.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dlg)
                    {
                        if (!((DlgQueueManager) dlg).Cancelled)
                        {
                            // Opening a saved draft closes this screen without an auto-save and
                            // starts a new compose activity with that draft's DRAFT_ITEMID.
                            MailMessage launch=((DlgQueueManager) dlg).ItemToLaunch;
                            if (launch !=null)
                            {
                                bNeedsAutoSave=false;
                                finish();
                                Intent data = new Intent();
                                data.setAction("windroid.SEND_MAIL");
                                data.putExtra("windroid.extra.DRAFT_ITEMID", (long) launch._id);
                                startActivity(data);
                            }
                        }
                    }
                });
                break;
            }
            case 9:
            {
                DlgEmailOptions eo=(DlgEmailOptions)dlg;
                
                // Get the selected template id ...
                String IRTemplateID = mRMTemplateID;
                boolean bremoveprot=true;
                // New messages allow removing protection. A reply or forward allows it only when
                // the original permits export.
                if (mOriginalMessage != null)
                    bremoveprot=mOriginalMessage.IRMCanExport();
                eo.setOptions(mbDeliveryConf, mbReadReceipt, mbSign,
                        mbEncrypt, IRTemplateID,
                        bremoveprot);
                eo.Cancelled = false;
                eo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dlg)
                    {
                        ((DlgEmailOptions) dlg).Cancelled = true;
                    }
                });
                eo.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dlg)
                    {
                        if (!((DlgEmailOptions) dlg).Cancelled)
                        {
                            mbDeliveryConf = ((DlgEmailOptions) dlg).bDeliveryConfirmation;
                            mbReadReceipt = ((DlgEmailOptions) dlg).bReadReceipt;
                            mbSign = ((DlgEmailOptions) dlg).bSign;
                            mbEncrypt = ((DlgEmailOptions) dlg).bEncrypt;

                            mRMTemplateID = ((DlgEmailOptions) dlg).SelectedTemplateID;
                            // The dialog's returned template id is stored as null when it equals
                            // this fixed value, so the message is saved without a template.
                            if (mRMTemplateID != null
                                    && mRMTemplateID
                                            .equalsIgnoreCase("00000000-0000-0000-0000-000000000000"))
                                mRMTemplateID = null;
                        }
                    }
                });
                break;
            }
            default:
                super.onPrepareDialog(dlgid, dlg);
                break;
        }
    }

    /**
     * Checks the PIN against the signing certificate when signing is on, otherwise against the
     * encryption certificate, or with null when neither is on. On success, the prompt time is
     * recorded, the PIN is cached, hardware providers are set up and the send continues without a
     * confirmation. On failure, the cached PIN and decrypted body are cleared and the dialog
     * reopens after failures one to four.
     */
    protected void validatePIN(String sPassword)
    {
        RuntimeSettings rts = RuntimeSettings
                .loadRuntimeSettingsIfNotLoaded(this);
        
        SMIMECerts certToUse=null;
        if (mbSign)
            certToUse=SMIMECerts.getActiveSigningCert();
        else if (mbEncrypt)
            certToUse=SMIMECerts.getActiveEncryptionCert();

        if (BaseCertStorageProvider.validatePIN(certToUse, mAccountParams, sPassword, new StringBuilder()))
        {
            rts.LastSMIMEPINPromptTime = new Date();
            RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(),rts);
            SMIMEUtils.setValidPIN(sPassword);
            SMIMEUtils.checkAndInitHardwareProviders(sPassword);
            validateSendMessage(false);
        }
        else
        {
            SMIMEUtils.setValidPIN(null);
            mEncryptedMessageBody=null;
            mEncryptedMessageBodyType=null;
            UIHelpers.showToast(MainApp.Instance,
                getString(R.string.invalid_certificate_pin_entered));
            
            // The counter is raised before the check, so the fifth wrong PIN is the last one that
            // gets a new prompt.
            nSMIMEPINAttempts++;
            if (nSMIMEPINAttempts < 5)
                showDialog(6);
        }
    }
    /**
     * The IPINPrompterBase methods below give BaseActivity's PIN handling access to this screen's
     * account, security config and prompt flags.
     */
    @Override
    public void pokeActivity()
    {
        BaseActivity.poke();
    }

    @Override
    public AccountParameters getAccountParams()
    {
        return mAccountParams;
    }

    @Override
    public SecurityConfig getSecurityConfig()
    {
        return mSecurityConfig;
    }

    @Override
    public void setSuppressPIN(boolean b)
    {
        mbSuppressPINPrompt = b;
    }

    @Override
    public boolean getSuppressPIN()
    {
        return mbSuppressPINPrompt;
    }

    @Override
    public boolean getPINActive() {
        return mbPINQueryActive;
    }

    @Override
    public void setPINActive(boolean b)
    {
        mbPINQueryActive=b;
    }

    /**
     * Without signing or encryption, validation starts at once. Signing with no signing
     * certificate shows an error and stops. An expired PIN opens dialog 6 and stops, and
     * validatePIN then resumes the send.
     */
    protected void sendMessageWithSMIMECheck(boolean bCheckConfirm)
    {
        if (mbSign || mbEncrypt)
        {
            if (mbSign && !MyTrustManagerFactory.hasSigningCerts())
            {
                UIHelpers
                        .showMessage(
                                getString(R.string.error),
                                getString(R.string.there_are_no_signing_certificates_active_you_can_either_choose_to_turn_off_email_signing_or_import_an_email_signing_certificate_in_advanced_settings_),
                                this);
                return;
            }
            // PIN expired ...
            if (SMIMEUtils.hasSMIMEPINExpired())
            {
                // Requery for pin
                showDialog(6);
                return;
            }
            
        }
        validateSendMessage(bCheckConfirm);
    }

    @Override
    public void onDataAvailable()
    {
        RefreshManager.forceWidgetUpdates();
    }
    

    /**
     * Every key press sets the security config's last PIN time to now, before the event goes to
     * the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        SecurityConfig sc=getSecurityConfig();
        if (sc != null)
        {
            sc.setLastPinTime(new Date());
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * True only when an original exists and its rights forbid extracting its content.
     */
    public boolean noCopyPaste()
    {
        return mOriginalMessage != null && !mOriginalMessage.IRMCanExtract();
    }

    /**
     * Runs the final send off the UI thread. onPreExecute shows a progress dialog on ComposeView,
     * doInBackground saves with the subject and body strings passed to execute and then cleans up
     * the databases, and onPostExecute dismisses the dialog and closes the activity whether or not
     * the save succeeded.
     */
    class SaveInBG extends AsyncTask<String,Integer,Integer> {
        ProgressDialog fetchProgress=null;

        public Context ComposeView = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            fetchProgress = ProgressDialog.show(ComposeView,
                    getString(R.string.please_wait),
                    getString(R.string.sending_message), true);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);
            fetchProgress.dismiss();
            finish();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
           // params[0] is the subject and params[1] the body, in the order sendMessageBG passes
           // them.
           sendMessage(false,false,params[0],params[1]);
           BaseServiceProvider.cleanupDatabases();
           return null;
        }
    }

    /**
     * Autocomplete adapter for the address boxes. Its rows follow the CONTACT_PROJECTION layout:
     * id, name, address, two more addresses, photo. Filtering merges local contacts, phone book
     * entries, sent-address history and server search rows into one MergeCursor, and caches the
     * server rows for the search text that produced them.
     */
    public static class ContactListAdapter extends CursorAdapter implements
            Filterable
    {
        private ContentResolver mContent;
        Cursor galDataCursor = null;
        String sGALSearchConstraint = null;
        
        public ContactListAdapter(Context context, Cursor c)
        {
            super(context, c);
            mContent = context.getContentResolver();
        }

        /**
         * Stores the server result cursor and the text it was searched for, then swaps in the
         * merged cursor and refreshes the list. Exceptions are swallowed.
         */
        public void setGALCursor(Cursor galCursor, Cursor mergedCursor,
                String criteria)
        {
            try{
                galDataCursor = galCursor;
                sGALSearchConstraint = criteria;
                changeCursor(mergedCursor);
                notifyDataSetChanged();
            }
            catch (Exception e)
            {
                // Just want to avoid crash as much as possible here ...
            }
        }

        /**
         * Returns false only when the same text, compared without case, already has a cached
         * server cursor. For example, with "smi" cached, filtering "SMI" reuses it, while "smit"
         * clears the cache and returns true.
         */
        public boolean needsGALRequery(String c)
        {
            if (c == null || sGALSearchConstraint == null
                    || !c.equalsIgnoreCase(sGALSearchConstraint)
                    || galDataCursor == null)
            {
                sGALSearchConstraint = null;
                galDataCursor = null;
                return true;
            }
            return false;
        }
        
        class ViewHolder {
            TextView displayNameView;
            TextView destinationView;
            ImageView imageView;
            TextView initials;
            RelativeLayout photoLayout;
        }        

        /**
         * Each row view gets a holder, so bindView can reach its child views without looking them
         * up again.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View convertView = StoopidHelpers.inflateWithCatch(
                    context, R.layout.chips_recipient_dropdown_item, parent, false);

            ViewHolder holder = new ViewHolder();

            holder.displayNameView = (TextView) convertView
                    .findViewById(R.id.contactName);
            holder.destinationView = (TextView) convertView.findViewById(R.id.contactEmail);

            holder.imageView = (ImageView) convertView.findViewById(R.id.contactPhotoIcon);
            holder.initials = (TextView) convertView.findViewById(R.id.contactInitialsView);
            holder.photoLayout = (RelativeLayout) convertView.findViewById(R.id.photoLayout);
            convertView.setTag(holder);

            return convertView;
        }

        /**
         * Fills a row: decrypted name and address, then either a resized circular photo from
         * column 5 or the first character of the name, or of the address when the name is empty.
         * Rows with a negative id, such as the server placeholder with id -2, hide the photo area.
         * A failure in any part leaves the row as far as it got.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ViewHolder holder = (ViewHolder) view.getTag();
            try
            {
                String fullName = null;
                String email = null;
                byte[] photo = null;
                long id = cursor.getLong(0);
                holder.initials.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.GONE);
                
                try
                {
                    fullName=cursor.getString(1);
                    holder.displayNameView.setText(SecurityConfig.decrypt(fullName));
                }
                catch (Exception e)
                {
                    CallLogger.Log("Contact id :"+cursor.getInt(0));
                    // If reading the name throws, the row shows the decrypted name followed by the
                    // phone suffix string.
                    holder.displayNameView.setText(SecurityConfig.decrypt(fullName)+MainApp.Instance.getString(R.string._phone_));
                }

                try
                {
                    email = cursor.getString(2);
                    holder.destinationView.setText(SecurityConfig.decrypt(email));
                }
                catch (Exception e)
                {
                    // do nothing, we don't really care about this exception. quiet it ...
                }
                
                try
                {
                    // Phone book rows have only three columns, so getBlob(5) throws there, the
                    // photo stays null and the row shows an initial instead.
                    photo = cursor.getBlob(5);
                }
                catch (Exception e)
                {
                }

                if (photo != null)
                {
                    try
                    {
                        Bitmap bm = BitmapFactory.decodeByteArray(photo, 0,
                                photo.length);
                        bm = ContactPhotoHelper.resizePhoto(bm);
                        Bitmap circbm=StoopidHelpers.getCircularBitmap(bm);
                        if (circbm != null)
                            bm=circbm;
                        
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.imageView.setImageBitmap(bm);
                    }
                    catch (Exception e)
                    {
                    }
                }
                else
                {
                    holder.initials.setVisibility(View.VISIBLE);
                    holder.initials.setText(fullName != null && fullName.trim().length() > 0 ?
                            fullName.trim().substring(0, 1) :
                            (email !=null && email.trim().length() > 0
                                ? email.trim().substring(0, 1) : ""));
                }
                if (id < 0)
                {
                    holder.photoLayout.setVisibility(View.GONE);
                }
                else
                {
                    holder.photoLayout.setVisibility(View.VISIBLE);
                }
                    
            }
            catch (Exception e)
            {
                // really don't care if individual list items are screwed up ...
                // we don't want ot crash the app because of this.
            }
        }

        @Override
        public String convertToString(Cursor cursor)
        {
            return SecurityConfig.decrypt(cursor.getString(1)) +
                "<" + SecurityConfig.decrypt(cursor.getString(2))
                + ">";
        }

        /**
         * Builds the filter result, using a custom filter provider instead when one is set. The
         * merged cursor is made of rows for Email1, Email2 and Email3 matches, then phone book
         * rows when the account allows them, then history, then either a server placeholder or
         * cached server rows. It returns null when no cursor was produced.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint)
        {
            if (getFilterQueryProvider() != null)
            {
                return getFilterQueryProvider().runQuery(constraint);
            }
                
            Cursor pbCursor = null;
            AccountParameters ap=BaseServiceProvider.getAccountInfo(MainApp.Instance,"Exchange Mail");
            if (ap != null && ap.searchPhoneContacts())
            {
                pbCursor = runPhoneBookQuery(constraint);
            }
                            
            StringBuilder buffer = null;
            String[] args = null;
            // The local search returns matching object ids, which become a parameterised clause.
            // Three matches give "ContactID in (?,?,?)" with the ids as arguments. Without a
            // search text or matches, no local contact query runs.
            if (constraint != null)
            {
                ArrayList<ObjectRef> objcnt =
                    BlobDBHelper.searchFor(constraint.toString(), 3, 20, false);
    
                if (objcnt != null && objcnt.size() > 0)
                {
                    buffer = new StringBuilder();
                    buffer.append("ContactID in (");
                    boolean band = false;
                    args = new String[objcnt.size()];
                    for (int i = 0; i < objcnt.size(); i++)
                    {
                        if (band)
                            buffer.append(",");
                        buffer.append("?");
                        band = true;
                        args[i] = objcnt.get(i).ObjectID;
                    }
                    buffer.append(")");
                }
            }
            Cursor cntCursor1 = null;
            Cursor cntCursor2 = null;
            Cursor cntCursor3 = null;
            if (buffer != null)
            {
                // Each query keeps only contacts whose given address column is non-empty, and each
                // projection puts that address in column 2. A contact with three addresses
                // therefore appears three times, once per address.
                cntCursor1 = mContent.query(
                    ContactColumns.CONTENT_URI,
                    CONTACT_PROJECTION,
                    buffer == null ? null : buffer.toString() +
                            " AND (Email1 not NULL and Email1<>'')", args,
                    "FullName ASC");
                cntCursor2 = mContent.query(
                    ContactColumns.CONTENT_URI,
                    CONTACT_PROJECTION_EML2,
                    buffer == null ? null : buffer.toString() +
                            " AND (Email2 not NULL and Email2<>'')", args,
                    "FullName ASC");
                cntCursor3 = mContent.query(
                    ContactColumns.CONTENT_URI,
                    CONTACT_PROJECTION_EML3,
                    buffer == null ? null : buffer.toString() +
                            " AND (Email3 not NULL and Email3<>'')", args,
                    "FullName ASC");
                
            }
            ArrayList<Cursor> cursors=new ArrayList<Cursor>();
            if (cntCursor1 != null)
                cursors.add(cntCursor1);
            if (cntCursor2 != null)
                cursors.add(cntCursor2);
            if (cntCursor3 != null)
                cursors.add(cntCursor3);
            if (pbCursor != null)
                cursors.add(pbCursor);
                
            // EmailCache receives the cursors gathered so far when it builds the history cursor.
            Cursor historyCursor=null;
            if (constraint != null)
                historyCursor=EmailCache.getCursor(constraint.toString(),cursors);
            
            if (historyCursor != null)
                cursors.add(historyCursor);
            
            // Server search starts only after three characters and when the cache does not match.
            // For example, "jo" searches nothing, while "joh" adds a placeholder row with id -2
            // and starts a GALSearchTask. A repeat of "joh" appends the cached server cursor
            // instead.
            if ((constraint != null) && (constraint.length() > 2)
                    && needsGALRequery(constraint.toString()))
            {
                final MatrixCursor galCursor = new MatrixCursor(CONTACT_PROJECTION);
                galCursor.addRow(new Object[] { new Long(-2),
                        MainApp.getResString(R.string.searching_on_server_),
                        MainApp.getResString(R.string.please_wait_),
                        "","",null });
                cursors.add(galCursor);
                GALSearchTask tsk = new GALSearchTask(cursors, constraint.toString());
                tsk.execute(this);
            }
            else
            {
                if (galDataCursor != null)
                {
                    cursors.add(galDataCursor);
                }
            }
            Cursor[] curss=cursors.toArray(new Cursor[cursors.size()]);
            Cursor cursor = null;
            if (curss != null && curss.length > 0)
                cursor = new MergeCursor(curss);
            
            return cursor;
        }
        
      /**
       * Uses the platform's email filter URI with the encoded search text. A null text searches
       * with an empty string. The results are ordered by times contacted, highest first, then by
       * display name. Its three columns fall at positions 0 to 2, so the rest of the adapter reads
       * the name and address from them just as it does for local rows.
       */
      private Cursor runPhoneBookQuery(CharSequence constraint)
      {
          String[] PROJECTION = { ContactsContract.CommonDataKinds.Email._ID,
                  ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA };

          String s=constraint == null ? "" : constraint.toString();
          Uri uri = Uri.withAppendedPath(
                  ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
                  Uri.encode(s));
          Cursor c = mContent.query(uri, PROJECTION,
                  null, null,
                  ContactsContract.Contacts.TIMES_CONTACTED+ " DESC, "+ ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
          if (c!=null)
          {
              c.getCount();
          }
          return c;
      }
        
    }

}
