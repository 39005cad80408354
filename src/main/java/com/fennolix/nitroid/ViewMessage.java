/*
 * Shows one stored mail message and carries out the actions a reader can take on it. The message
 * is found from the launching intent in refreshSafe, and updateMessageSafe draws it. That method
 * fills the header, rebinds the toolbar through setupListeners, and loads the body into a
 * CustomWebView or a plain TextView. Reply, forward, move, delete, flag and read-state changes
 * write to the database and queue server operations, followed by a refresh. S/MIME content is
 * decrypted by DecryptInBG off the UI thread, with a PIN dialog when needed. The decrypted body is
 * kept in static fields so it survives navigation and recreation. resetEncryptedMessage drops it
 * when another message is shown or the PIN expires.
 */
package com.fennolix.nitroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.activesync.core.MIMEReader;
import com.fennolix.attachments.AttachmentManager;
import com.fennolix.crypto.BaseCertStorageProvider;
import com.fennolix.crypto.SMIMEUtils;
import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.Contact;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.calendar.CalendarView;
import com.fennolix.nitroid.calendar.SliderViewBase;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.ContactPhotoHelper;
import com.fennolix.nitroid.helpers.EmailCache;
import com.fennolix.nitroid.helpers.GlobalPolicies;
import com.fennolix.nitroid.helpers.Jerker;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.PrinterHelpers;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.widgets.CountWidgetProvider;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * <b> ViewMessage </b> shows the content of a single email message
 */
public class ViewMessage extends BaseActivity implements GestureDetector.OnGestureListener, Jerker.JerkHandler
{
  /**
   * Built in initJerker only when the account's tiltToScroll option is on, and unregistered by
   * closeJerker on pause and destroy; its onJerkUp callbacks page the web view.
   */
  Jerker mJerker = null;
  /**
   * Read from the intent in refreshSafe and passed to getNextMessage/getPrevMessage, so next and
   * previous stay inside the search results the viewer was opened from.
   */
  boolean bIsSearchMode = false;
  /**
   * Row id of the last message startFetchRest began downloading, -1 for none; a second request for
   * the same id is ignored, and the refetch menu item resets this to -1 to force a new download.
   */
  protected long lLastDownloadedMessage = -1;

  /**
   * Created in onCreate and fed every touch by dispatchTouchEvent; all the OnGestureListener
   * callbacks below return false, so it never claims an event.
   */
  GestureDetector mGestureDetector = null;

  /**
   * Refreshed from the account parameters on every display; onCreateDialog passes its negation to
   * the folder chooser.
   */
  boolean bMoveToAny = false;

  /**
   * The message on screen, replaced by next/previous navigation, refreshSafe and
   * showAnotherMessage; most actions return early while it is null.
   */
  MailMessage mCurrentMessage = null;

  /**
   * Stays -1 until the first plain-text display records the TextView's default pixel size; later
   * scaling always starts from this base so sizes do not compound, e.g. base 30px with LARGER
   * gives 42px on every display rather than 42 then 58.8.
   */
  float mOriginalTextSize = -1;

  Hashtable<Integer, Folder> mFolderOffsetMap = null;

  /**
   * Reset to -1 when the speech dialog is cancelled.
   */
  protected int tempiitem = -1;

  /**
   * Stops the attachment download in updateMessageSafe and checkUnsignMessage from starting more
   * than once for a message; set when a download starts, cleared on navigation and by the
   * embedded-image completion callback.
   */
  protected boolean bImageDownloadStarted = false;

  /**
   * Created while the activity is constructed, so it posts to the main thread; startFetchRest's
   * thread and DecryptInBG send their refreshes through it.
   */
  protected Handler uiThreadCallBack = new Handler();

  /**
   * Created by createHTMLView, destroyed and nulled in onPause, and rebuilt in onResume or lazily
   * by updateMessageSafe.
   */
  protected CustomWebView mCustomWebView = null;
  /**
   * Both flags are reloaded from the account in updateMessageSafe; bNoServerDelete changes the
   * deletion code and confirmation text, and bNoServerRead stops read/unread changes from being
   * queued for the server.
   */
  static boolean bNoServerDelete = false;
  static boolean bNoServerRead = false;

  /**
   * Counts wrong PIN entries in validatePIN; the fifth failure closes the activity.
   */
  private int nSMIMEPINAttempts = 0;

  /**
   * Display options shared by all instances because they are static; updateMessageSafe reloads
   * each of them from the account parameters on every display.
   */
  static boolean bShowBar = true;
  static boolean bDownloadImages = false;
  static boolean bNextOnDelete = false;
  static boolean bPrevOnDelete = false;
  static boolean bAlwaysExpandFolders = false;

  /**
   * Static cache of the decrypted S/MIME body, its format, its MessageID and the message object,
   * shared across instances so a decrypted body outlives navigation and recreation;
   * resetEncryptedMessage clears all four together.
   */
  protected static String mEncryptedMessageBodyType = null;
  protected static String mEncryptedMessageBody = null;
  protected static String mEncryptedMessageID = null;
  protected static MailMessage mEncryptedMessageObject = null;
  /**
   * Set true after a PIN validates and false after a wrong one in validatePIN.
   */
  protected static boolean bPINOKForThisSession = false;

  int mLastHeight = -10000;

  /**
   * Runs after a delete or move takes the message out of view. A host parent decides what comes
   * next; standalone, the previous-on-delete option wins over next-on-delete when both are set.
   * The activity finishes when neither is set or no further message exists.
   */
  private void afterDelete()
  {
    // Widgets are refreshed first so their counts reflect the change whichever branch follows.
    MailWidgetProvider.forceUpdate(MainApp.Instance);
    CountWidgetProvider.forceUpdate(MainApp.Instance);
    MultiWidgetProvider.forceUpdate(MainApp.Instance);

    if (mBigParent != null)
    {
      mBigParent.onMailDeleted(mCurrentMessage);
    }
    else
    {
      if (bNextOnDelete || bPrevOnDelete)
      {
        if (bPrevOnDelete)
        {
          if (prevMessage() == false)
          {
            finish();
          }
        }
        else
        {
          if (nextMessage() == false)
          {
            finish();
          }
        }
      }
      else
      {
        finish();
      }
    }
  }

  /**
   * Joins the Name of each addressee with "; " and no trailing separator, e.g. Ann, Bob, Cy gives
   * "Ann; Bob; Cy"; a null list appends nothing.
   */
  private void appendNames(ArrayList<Addressee> str, StringBuilder sbNames)
  {
    if (str != null)
    {
      for (int i = 0; i < str.size(); i++)
      {
        Addressee cAt = str.get(i);
        sbNames.append(cAt.Name);
        if (i < str.size() - 1)
        {
          sbNames.append("; ");
        }
      }
    }
  }

  /**
   * Loads the compact message by row id and delegates to the dialog overload; any exception,
   * including a failed lookup, is swallowed and no dialog appears.
   */
  public static void cancelAppointmentAfterConfirm(long mid, final ViewEmail vm)
  {
    SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
    try
    {
      final MailMessage mMsg = MailMessage.getMessageForIDCompact(db, mid);
      cancelAppointmentAfterConfirm(mMsg, vm);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * On confirmation, finds the calendar event by the message's MeetingID. It deletes one
   * occurrence when MeetingRecurrenceID is set, or the whole event otherwise, then removes the
   * mail through the caller's own delete path. The class test is exact, so a subclass of either
   * activity gets the event removed but not the mail.
   */
  public static void cancelAppointmentAfterConfirm(final MailMessage mMsg, final Context ctx)
  {
    AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
    dlg.setTitle(R.string.confirm_);
    dlg.setMessage(R.string.are_you_sure_you_want_to_remove_the_meeting_from_your_calendar_);

    dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
        try
        {
          // The freshly constructed Event is replaced straight away by the lookup result.
          Event mEvent = new Event();
          mEvent = Event.getEventForGUID(db, mMsg.MeetingID);
          if (StoopidHelpers.isNullOrEmpty(mMsg.MeetingRecurrenceID) == false)
          {
            SliderViewBase.deleteEventInstance(mEvent, mMsg.MeetingRecurrenceID);
          }
          else
          {
            SliderViewBase.deleteEvent(mEvent);
          }
          UIHelpers.showToast(ctx, ctx.getString(R.string.appointment_has_been_removed_from_your_calendar));

          if (ctx.getClass().equals(ViewMessage.class))
          {
            ((ViewMessage) ctx).deleteMessage(mMsg, ctx);
          }
          else if (ctx.getClass().equals(ViewEmail.class))
          {
            // The map is keyed and valued by the message _id, the same single-entry shape
            // categorize builds.
            Hashtable<Integer, Integer> tohide = new Hashtable<Integer, Integer>();
            tohide.put(mMsg._id, mMsg._id);
            ((ViewEmail) ctx).deleteMessagesBackGround(tohide);
          }
        }
        catch (Exception e)
        {
          Log.e("WND-DBG", "Exception marking message:" + e.getMessage());
        }
      }
    });
    dlg.setNegativeButton(R.string.no, null);

    dlg.show();
  }

  /**
   * Sends a one-entry map holding the current message id to the Categorizer, with this activity as
   * the context and null for the second argument.
   */
  private void categorize()
  {
    Categorizer cat = new Categorizer();
    Hashtable<Integer, Integer> tohide = new Hashtable<Integer, Integer>();
    tohide.put(mCurrentMessage._id, mCurrentMessage._id);
    cat.setCategories(tohide, null, this);

  }

  /**
   * For a message not already typed as a meeting request, this reads every downloaded ".ics"
   * attachment whose cached file still exists. When MIMEReader fills in meeting data from it, the
   * message is saved. It runs before the meeting buttons are chosen in updateMessageSafe, so a
   * converted message shows them on the same display.
   */
  private void checkIfCalendarRequest()
  {
    try
    {
      if (mCurrentMessage.Attachments != null && mCurrentMessage.Attachments.size() >= 1 && MailMessage.IsMeetingRequest(mCurrentMessage.MessageType) == false)
      {
        Iterator<AttachmentInfo> attIt = mCurrentMessage.Attachments.iterator();
        while (attIt.hasNext())
        {
          AttachmentInfo att = attIt.next();
          // The extension test lowercases the name first, so "INVITE.ICS" matches as well.
          if (att.AttachmentName.toLowerCase().endsWith(".ics") && att.isDownloaded && att.cachedPath != null)
          {
            try
            {
              if (new File(att.cachedPath).exists())
              {
                StringBuilder mimeType = new StringBuilder();
                String ics = ViewAttachments.getFileContentAsString(mCurrentMessage, att.cachedPath, mimeType);
                if (MIMEReader.updateMeetingRequestIfOne(mCurrentMessage, ics) == true)
                {
                  SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                  mCurrentMessage.save(db, null);
                  CallLogger.Log("Updated message with calendar information");
                }
              }
            }
            catch (Exception e)
            {
            }
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns false when an S/MIME attachment still has to be fetched, and the caller then hides the
   * meeting and signing buttons; otherwise true. bContinue is set when background decryption
   * starts, telling updateMessageSafe to stop, because DecryptInBG will refresh the view later. A
   * signature file on disk marks the message signed and ends the scan with true.
   */
  private boolean checkUnsignMessage(MailMessage msg, BoolWrapper bContinue)
  {
    boolean bValidated = true;
    try
    {
      if (msg.Attachments != null && msg.Attachments.size() >= 1)
      {
        Iterator<AttachmentInfo> attIt = msg.Attachments.iterator();
        while (attIt.hasNext())
        {
          AttachmentInfo att = attIt.next();
          String name = att.AttachmentName.toLowerCase();
          // Computed per attachment and forwarded to the download so the storage-encryption policy
          // also covers the fetched file.
          boolean bStage = PolicyManager.polRequireStorageCardEncryption(name);

          if (StoopidHelpers.isSMIMEFile(name))
          {
            if (att.isDownloaded && att.cachedPath != null && StoopidHelpers.isSMIMEEncryptedFile(name))
            {
              try
              {
                if (new File(att.cachedPath).exists())
                {
                  DecryptInBG dilg = new DecryptInBG();
                  dilg.vwMessage = this;
                  dilg.msg = msg;
                  dilg.ai = att;
                  CallLogger.Log("going to exec decrypt in bg");
                  dilg.execute(new String[0]);
                  CallLogger.Log("started decrypt in bg");
                  bContinue.Value = true;
                  // continue rather than return, so the following attachments are still examined
                  // in the same pass after decryption has been started.
                  continue;
                }
              }
              catch (Exception e)
              {
              }

            }

            if (att.isDownloaded && att.cachedPath != null && StoopidHelpers.isSMIMESignatureFile(name))
            {
              try
              {
                if (new File(att.cachedPath).exists())
                {
                  msg.setSigned(true);
                  SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                  msg.save(db, null);
                  return bValidated;
                }
              }
              catch (Exception e)
              {
              }
            }

            // The download starts at most once per message; later passes only return false until
            // navigation clears the flag.
            if (bImageDownloadStarted == false)
            {
              bImageDownloadStarted = true;
              final Runnable showMsg = new Runnable()
              {
                public void run()
                {
                  CallLogger.Log("refreshing on smime download..");
                  // The in-memory attachment list is dropped before updateMessage draws the
                  // message again from the downloaded state.
                  mCurrentMessage.Attachments = null;
                  updateMessage(mCurrentMessage);
                }
              };

              CallLogger.Log("Starting attachment download for signed document");
              ArrayList<String> attIDs = new ArrayList<String>();
              attIDs.add(att.AttachmentID);
              UIHelpers.showToast(this, getString(R.string.trying_to_download_secure_message_content_please_wait));
              AttachmentManager.StartDownLoad(this, showMsg, attIDs, mCurrentMessage, bStage);
            }
            // Any S/MIME-named attachment not handled above ends the scan here with false, whether
            // or not this call started the download.
            return false;
          }
        }
        CallLogger.Log("SMIME Decrypting not done");
      }
    }
    catch (Exception e)
    {
    }
    return bValidated;
  }

  /**
   * Can be called any number of times; a null mJerker is skipped and the field always ends null.
   */
  private void closeJerker()
  {
    if (mJerker != null)
    {
      mJerker.unRegister();
    }
    mJerker = null;
  }

  /**
   * compose a new message
   */
  public static void composeMessage(Activity a)
  {
    // Opens the compose screen through its custom action with no extras, so it starts empty.
    Intent nIntent = new Intent();
    nIntent.setAction("windroid.SEND_MAIL");
    a.startActivity(nIntent);
  }

  /**
   * Builds a fresh CustomWebView filling the body container, inserts it as the container's first
   * child and loads an empty HTML document. updateMessageSafe later shows it and replaces the
   * document with the message body.
   */
  private void createHTMLView()
  {
    LinearLayout layBodyParent = (LinearLayout) findViewById(R.id.llay_BodyParent);

    mCustomWebView = new CustomWebView(this, this);

    try
    {
      // Class.getMethod throws NoSuchMethodException rather than returning null when the method is
      // absent, so the catch is what skips setLayerType on platforms lacking it.
      if (CustomWebView.class.getMethod("setLayerType", int.class, Paint.class) != null)
        mCustomWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }
    catch (NoSuchMethodException nsme)
    {
    }

    LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT);
    mCustomWebView.setLayoutParams(layParams);

    layBodyParent.addView(mCustomWebView, 0);

    // Starts from an empty document so nothing from a previous view shows before the body is
    // loaded.
    mCustomWebView.loadDataWithBaseURL("http://", "<html/>", "text/html", "utf-8", null);
  }

  /**
   * Runs on the DecryptInBG worker and is synchronized on the activity. It returns true only when
   * the PIN has expired and must be asked for; strError receives the text to toast. Results: an
   * already cached id only updates the object; no output with signer certificates sets flags and
   * saves; no output otherwise caches an error body and refreshes; decrypted output is written
   * into the stored message, or kept only in the static cache when the PIN-expired flag came back
   * set.
   */
  private synchronized boolean decryptFile(MailMessage mmsg, AttachmentInfo att, StringBuilder strError)
  {
    // The cached body must be non-null before the ids are compared, so a cleared cache always
    // leads to a new decryption.
    if (mEncryptedMessageBody != null && mEncryptedMessageID.equals(mmsg.MessageID))
    {
      CallLogger.Log("Email already decrypted, breaking..");
      mEncryptedMessageObject = mmsg;
      return false;
    }
    // Clears whatever the previous message left in the cache before decrypting this one.
    resetEncryptedMessage();

    String stagedPath = SecurityConfig.stageData(att.cachedPath, false);
    CallLogger.Log("Decrypting attachment from " + stagedPath);
    StringBuilder contentType = new StringBuilder();
    // The attachment count is taken before processP7M, which receives the message; if it grows,
    // e.g. 1 before and 3 after, the record is saved even when nothing else changed.
    int nAttCount = mmsg.AttachmentCount;
    BoolWrapper bPinExpired = new BoolWrapper();
    ArrayList<AttachmentInfo> additionalAtts = new ArrayList<AttachmentInfo>();

    ArrayList<X509Certificate> sigCerts = new ArrayList<X509Certificate>();
    StringBuilder verifyError = new StringBuilder();
    String sDecrypted = SMIMEUtils.processP7M(stagedPath, contentType, sigCerts, bPinExpired, mmsg, verifyError);

    // An expired PIN that produced no output makes the caller show the PIN dialog.
    if (bPinExpired.Value && sDecrypted == null && SMIMEUtils.hasSMIMEPINExpired() == true)
    {
      return true;
    }
    if (sDecrypted == null)
    {
      // The stored PIN is cleared whenever decryption produced nothing.
      SMIMEUtils.setValidPIN(null);
      CallLogger.Log("Decrypted value is null");
      if (sigCerts.size() > 0)
      {
        // OR-ing keeps every flag bit already set while adding these two.
        mmsg.MessageFlags |= 0x200;
        mmsg.MessageFlags |= 0x80;
        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
        mmsg.save(db, null);
        strError.append(MainApp.getResString(R.string.retrieved_signed_message));

        return false;

      }
      strError.append(MainApp.getResString(R.string.error_extracting_s_mime_message_body));
      // The error body keeps the original body, adds a line-break pair when the body is HTML, then
      // the localized error and the verifier's detail; it is cached under this MessageID so
      // updateMessageSafe shows it in place of the stored body.
      mEncryptedMessageBody = mmsg.Body + "\r\n";
      if (mmsg.BodyFormat.equals("HTML"))
      {
        mEncryptedMessageBody += "<br/><br/>\r\n";
      }
      mEncryptedMessageBody += MainApp.getResString(R.string.error_extracting_s_mime_message_body) + ": " + verifyError.toString();
      mEncryptedMessageBodyType = mmsg.BodyFormat;
      mEncryptedMessageID = mmsg.MessageID;
      updateMessage(strError);
    }
    else if (bPinExpired.Value == false)
    {

      // The decrypted text becomes the message's own stored body and is saved, so later displays
      // need no cache.
      mmsg.Summary = null;
      mmsg.setBody(sDecrypted);

      // The content type is compared after lowercasing; anything other than text/html is stored as
      // Text.
      if (contentType.toString().toLowerCase().equals("text/html"))
      {
        mmsg.BodyFormat = "HTML";
      }
      else
      {
        mmsg.BodyFormat = "Text";
      }
      mmsg.MessageFlags |= 0x200;
      SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
      mmsg.save(db, null);
      strError.append(MainApp.getResString(R.string.retrieved_signed_message));
    }
    else
    {
      // In this branch the decrypted text is kept only in the static cache, not written into the
      // stored body.
      mEncryptedMessageBody = sDecrypted;
      if (contentType.toString().toLowerCase().equals("text/html"))
      {
        mEncryptedMessageBodyType = "HTML";
      }
      else
      {
        mEncryptedMessageBodyType = "Text";
      }

      boolean bDirty = false;
      // Each check below sets bDirty only on a real change, so the record is saved once and only
      // when something differed.
      if (mEncryptedMessageBodyType != null && (mmsg.BodyFormat == null || mmsg.BodyFormat.equals(mEncryptedMessageBodyType) == false))
      {
        mmsg.BodyFormat = mEncryptedMessageBodyType;
        bDirty = true;
      }
      if (bPinExpired.Value && MailMessage.isSMIMEEncrypted(mmsg.MessageFlags) == false)
      {
        mmsg.setEncrypted(true);
        bDirty = true;
      }

      if (mmsg.hasSMIMECert() && MailMessage.isSMIMESigned(mmsg.MessageFlags) == false)
      {
        mmsg.setSigned(true);
        bDirty = true;
      }
      // This runs after the hasSMIMECert check, so with no signer certificates the message ends
      // unsigned even if that check had just marked it signed.
      if (sigCerts.size() == 0)
      {
        if (MailMessage.isSMIMESigned(mmsg.MessageFlags))
        {
          mmsg.setSigned(false);
          bDirty = true;
        }
      }
      if (sigCerts.size() > 0 && MailMessage.isSMIMESigned(mmsg.MessageFlags) == false)
      {
        mmsg.setSigned(true);
        bDirty = true;
      }
      if (nAttCount < mmsg.AttachmentCount)
      {
        bDirty = true;
      }
      if (bDirty == true)
      {
        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
        mmsg.save(db, null);
      }
      mEncryptedMessageID = mmsg.MessageID;
      mEncryptedMessageObject = mmsg;

      // The cache is filled first, so once the PIN is entered the refresh can show the body
      // without decrypting again.
      if (SMIMEUtils.hasSMIMEPINExpired() == true)
      {
        return true;
      }
      strError.append(MainApp.getResString(R.string.message_decrypted_successfully));

    }

    return false;
  }

  /**
   * Builds the multi-line addressee text: the first line is To, or From for a sent item, and Cc
   * and Bcc lines follow only when they hold text. Parsed names are joined, and the raw string is
   * used when parsing yields nothing. trim removes the final newline, e.g. To "Ann <a@x>" with
   * empty Cc and Bcc gives the to_ label, a space and "Ann".
   */
  private CharSequence getAddresseeString(MailMessage mCurrentMessage)
  {

    StringBuilder sbNames = new StringBuilder();

    String str = mCurrentMessage.StrTo;
    if (mCurrentMessage.IsSentItem == false)
    {
      sbNames.append(getString(R.string.to_) + " ");
    }
    else
    {
      str = mCurrentMessage.StrFrom;
      sbNames.append(getString(R.string.from_) + " ");
    }

    ArrayList<Addressee> cRecipients = Addressee.ParseAddresses(str);

    if (cRecipients != null && cRecipients.size() > 0)
    {
      appendNames(cRecipients, sbNames);
    }
    else
    {
      if (str != null && str.length() > 0)
      {
        sbNames.append(str);
      }
    }

    sbNames.append("\n");
    cRecipients = Addressee.ParseAddresses(mCurrentMessage.StrCC);
    if (cRecipients != null && cRecipients.size() > 0)
    {
      sbNames.append(getString(R.string.cc_) + " ");
      appendNames(cRecipients, sbNames);
      sbNames.append("\n");
    }
    else
    {
      if (mCurrentMessage.StrCC != null && mCurrentMessage.StrCC.length() > 0)
      {
        sbNames.append(getString(R.string.cc_) + " ");
        sbNames.append(mCurrentMessage.StrCC);
        sbNames.append("\n");
      }
    }

    cRecipients = Addressee.ParseAddresses(mCurrentMessage.StrBCC);
    if (cRecipients != null && cRecipients.size() > 0)
    {
      sbNames.append(getString(R.string.bcc_) + " ");
      appendNames(cRecipients, sbNames);
      sbNames.append("\n");
    }
    else
    {
      if (mCurrentMessage.StrBCC != null && mCurrentMessage.StrBCC.length() > 0)
      {
        sbNames.append(getString(R.string.bcc_) + " ");
        sbNames.append(mCurrentMessage.StrBCC);
        sbNames.append("\n");
      }
    }

    return sbNames.toString().trim();
  }

  /**
   * Called on every resume; the previous registration is removed first so only one Jerker is ever
   * registered.
   */
  private void initJerker()
  {
    if (mJerker != null)
    {
      mJerker.unRegister();
    }
    mJerker = null;
    if (mAccountParams.tiltToScroll())
    {
      mJerker = new Jerker();
      mJerker.register(this);
    }
  }

  /**
   * make an event in the calendar from the body
   */
  public static void makeEvent(Activity act, String subject, String body)
  {
    // Does nothing under the copy/paste-disabling policy, since the body text is handed to the
    // event editor.
    if (PolicyManager.polDisableCopyPaste() == true)
    {
      return;
    }
    Intent nIntent = new Intent();
    Calendar next = Calendar.getInstance();

    // The start time is the next whole hour, e.g. 14:37:12 becomes 15:00:00.000; Calendar.add
    // rolls the date, so 23:20 becomes midnight of the next day.
    next.set(Calendar.MINUTE, 0);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    next.add(Calendar.HOUR_OF_DAY, 1);

    nIntent.putExtra("windroid.extra.START_TIME", next.getTimeInMillis());
    nIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    nIntent.putExtra(Intent.EXTRA_TEXT, body);
    nIntent.setAction("windroid.EDIT_EVENT");
    act.startActivity(nIntent);
  }

  /**
   * make a task from the body
   */
  public static void makeTask(Activity act, String subject, String body)
  {
    // Does nothing under the copy/paste-disabling policy; otherwise opens the task editor with
    // subject and body as text extras.
    if (PolicyManager.polDisableCopyPaste() == true)
    {
      return;
    }
    Intent nIntent = new Intent();
    nIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    nIntent.putExtra(Intent.EXTRA_TEXT, body);
    nIntent.setAction("windroid.EDIT_TASK");
    act.startActivity(nIntent);
  }

  /**
   * Returns true when another message was shown. The cache check runs first, and a query exception
   * counts as no further message. The host parent is told before the switch, and
   * bImageDownloadStarted is cleared so the new message can start its own download.
   */
  private boolean nextMessage()
  {
    boolean bSuccess = false;
    if (mCurrentMessage != null)
    {
      onEmailChanged();
      SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

      MailMessage next = null;
      try
      {
        next = mCurrentMessage.getNextMessage(db, bIsSearchMode);
      }
      catch (Exception e)
      {
      }
      if (next == null)
      {
        // The toast is throttled, but the vibration runs every time the end of the list is
        // reached.
        showToastAfterTimeout(getString(R.string.no_more_messages_));
        StoopidHelpers.vibrateShort();
      }
      else
      {
        if (mBigParent != null)
        {
          mBigParent.onShowMessage(next);
        }

        showToastAfterTimeout(getString(R.string.next_message));
        bImageDownloadStarted = false;
        mCurrentMessage = next;
        updateMessage(next);
        bSuccess = true;
      }
    }
    return bSuccess;
  }

  /**
   * Clears the decrypted-body cache when nothing is cached or when the S/MIME timeout is enabled
   * and the PIN has expired; otherwise the cache stays, and updateMessageSafe drops it later if
   * the next message's id differs.
   */
  private void onEmailChanged()
  {
    if (mEncryptedMessageID == null || (RuntimeSettings.hasSMIMETimeout() == true && SMIMEUtils.hasSMIMEPINExpired() == true))
    {
      resetEncryptedMessage();
    }
  }

  private void popupPINForSMIME()
  {
    // Dialog 6 is the DlgGetString PIN prompt; onPrepareDialog wires the handlers that call
    // validatePIN.
    showDialog(6);
  }

  /**
   * Mirrors nextMessage in the other direction; returns true only when an earlier message was
   * found and shown.
   */
  private boolean prevMessage()
  {
    boolean bSuccess = false;
    if (mCurrentMessage != null)
    {
      onEmailChanged();
      SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

      MailMessage next = null;
      try
      {
        next = mCurrentMessage.getPrevMessage(db, bIsSearchMode);
      }
      catch (Exception e)
      {
      }
      if (next == null)
      {
        showToastAfterTimeout(getString(R.string.no_more_messages_));
        StoopidHelpers.vibrateShort();
      }
      else
      {
        if (mBigParent != null)
        {
          mBigParent.onShowMessage(next);
        }
        showToastAfterTimeout(getString(R.string.previous_message));
        bImageDownloadStarted = false;
        mCurrentMessage = next;
        updateMessage(next);
        bSuccess = true;
      }
    }
    return bSuccess;
  }

  /**
   * Swallows every Throwable so a failure while reloading cannot escape into the lifecycle or a
   * posted runnable.
   */
  private void refresh()
  {
    try
    {
      refreshSafe();
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * Finds the message to show from the current intent, draws it, and then handles the start-speech
   * request.
   */
  private void refreshSafe()
  {
    Intent thisIntent = this.getIntent();
    if (thisIntent == null)
    {
      return;
    }
    // updateMessageSafe writes the shown message's id back into this extra, so after navigation a
    // refresh reloads the message on screen rather than the one first opened.
    long lItemID = thisIntent.getLongExtra("windroid.extra.ITEM_ID", -1);
    if (lItemID == -1)
    {
      try
      {
        // Falls back to the last segment of the data URI; no data or a non-numeric segment leaves
        // the id at -1.
        lItemID = Long.parseLong(thisIntent.getData().getLastPathSegment());
      }
      catch (Exception e)
      {
      }
    }
    String strObjID = thisIntent.getStringExtra("windroid.extra.OBJECT_ID");
    bIsSearchMode = thisIntent.getBooleanExtra("windroid.extra.IS_SEARCH_MODE", false);
    if (lItemID == -1 && StoopidHelpers.isNullOrEmpty(strObjID))
    {
      return;
    }

    SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    MailMessage currentMessage = null;

    try
    {
      // The row id wins over the object id when both are present.
      if (lItemID != -1)
      {
        currentMessage = MailMessage.getMessageForID(db, lItemID);
      }
      else if (StoopidHelpers.isNullOrEmpty(strObjID) == false)
      {
        currentMessage = MailMessage.getMessageForMessageID(db, strObjID);
      }
    }
    catch (Exception ex)
    {
    }
    mCurrentMessage = currentMessage;
    // A message that no longer exists, e.g. one deleted meanwhile, closes the activity.
    if (currentMessage == null)
    {
      CallLogger.Log("Message is NULL! finishing");
      this.finish();
      return;
    }

    updateMessage(currentMessage);
    // Registered on every refresh when the toggle-toolbar option is on; onPause unregisters the
    // listener.
    if (mAccountParams.isToggleToolbar())
    {
      registerSensor();
    }

    boolean bStartSpeech = thisIntent.getBooleanExtra("windroid.extra.START_SPEECH", false);
    if (bStartSpeech == true)
    {
      // The extra is removed only when speech is stopped; in the other branch it stays, so a later
      // refresh reaches this check again.
      if (DlgSpeakMessage.isSpeaking())
      {
        DlgSpeakMessage.stopSpeaking();
        thisIntent.removeExtra("windroid.extra.START_SPEECH");
      }
      else
      {
        showDialog(10);
      }
    }
  }

  /**
   * Listens to the first accelerometer at UI rate; sensorListener toggles the command bar on a
   * sideways tilt, and a device without one only logs.
   */
  private void registerSensor()
  {
    CallLogger.Log("Registering sensor");

    try
    {

      SensorManager senseMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      List<Sensor> sensors = senseMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
      if (sensors.size() > 0)
      {
        senseMgr.registerListener(sensorListener, sensors.get(0), SensorManager.SENSOR_DELAY_UI);
      }
      else
      {
        CallLogger.Log("No accelerometer found");
      }

    }
    catch (Exception e)
    {
      CallLogger.Log("Error Registering sensor", e);
    }
  }

  /**
   * Clears DlgMeetingResponse's shared state and shows dialog 5, which the given activity's
   * onCreateDialog must know; a ViewMessage builds DlgMeetingResponse for it.
   */
  public static void respondAppointment(Activity a)
  {
    DlgMeetingResponse.clear();
    a.showDialog(5);
  }

  /**
   * Puts the text body's scrollbars inside the content and attaches TextViewTouch, which hides the
   * header once the text is scrolled far enough.
   */
  private void setListeners()
  {
    TextView emailBody = (TextView) findViewById(R.id.EmailBody);
    emailBody.setScrollBarStyle(ScrollView.SCROLLBARS_INSIDE_OVERLAY);

    ScrollView sc = (ScrollView) findViewById(R.id.textScroller);
    sc.setOnTouchListener(TextViewTouch);
  }

  /**
   * Rebinds the toolbar on every display. For a draft, the reply button edits it and the other
   * message actions are hidden. Otherwise all buttons are shown and bound, then narrowed in
   * portrait by the ToolbarButtonMask bits. Buttons that change the message are then hidden when
   * it cannot be operated on, and IRM restrictions apply last.
   */
  private void setupListeners()
  {
    // Set delete mail button handler
    ImageButton imgBtnDeleteMail = (ImageButton) findViewById(R.id.BtnDelete);
    imgBtnDeleteMail.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        deleteMessage();
      }
    });

    ImageButton replyButton = (ImageButton) findViewById(R.id.BtnReply);
    if (mCurrentMessage != null && mCurrentMessage.isDraftMessage())
    {
      // Despite its name, this variable holds the reply button.
      ImageButton prevMsg = (ImageButton) findViewById(R.id.BtnReply);
      prevMsg.setVisibility(View.VISIBLE);
      prevMsg.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // Edit the draft message
          Intent nIntent = new Intent();
          nIntent.setAction("windroid.SEND_MAIL");
          // The _id is cast to long so the extra's type matches the long extras used for message
          // ids elsewhere in the activity.
          nIntent.putExtra("windroid.extra.DRAFT_ITEMID", (long) mCurrentMessage._id);
          startActivity(nIntent);
        }
      });

      ImageButton replyAllButton = (ImageButton) findViewById(R.id.BtnReplyAll);
      replyAllButton.setVisibility(View.GONE);

      ImageButton forwardButton = (ImageButton) findViewById(R.id.BtnForward);
      forwardButton.setVisibility(View.GONE);

      ImageButton btnMove = (ImageButton) findViewById(R.id.BtnMove);
      btnMove.setVisibility(View.GONE);

      ImageButton btnJunk = (ImageButton) findViewById(R.id.BtnJunk);
      btnJunk.setVisibility(View.GONE);

      ImageButton btnMarkUnread = (ImageButton) findViewById(R.id.BtnMarkUnread);
      btnMarkUnread.setVisibility(View.GONE);

      findViewById(R.id.BtnMeeting).setVisibility(View.GONE);
      findViewById(R.id.BtnShowCalendar).setVisibility(View.GONE);

      findViewById(R.id.BtnAttachments).setVisibility(View.GONE);
      findViewById(R.id.BtnSigning).setVisibility(View.GONE);
      findViewById(R.id.imgEmailFlag).setVisibility(View.GONE);

    }
    else

    {
      replyButton.setVisibility(View.VISIBLE);

      findViewById(R.id.BtnReplyAll).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnForward).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnMove).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnJunk).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnMarkUnread).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnMeeting).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnShowCalendar).setVisibility(View.VISIBLE);

      findViewById(R.id.BtnAttachments).setVisibility(View.VISIBLE);
      findViewById(R.id.BtnSigning).setVisibility(View.VISIBLE);
      findViewById(R.id.imgEmailFlag).setVisibility(View.VISIBLE);

      // Set previous mail button handler
      ImageButton prevMsg = (ImageButton) findViewById(R.id.BtnPrevious);
      prevMsg.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          prevMessage();
        }
      });

      // Set next mail button handler
      ImageButton nextMsg = (ImageButton) findViewById(R.id.BtnNext);
      nextMsg.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          nextMessage();
        }
      });

      ImageButton replyAllButton = (ImageButton) findViewById(R.id.BtnReplyAll);
      replyAllButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          replyAllMessage();
        }
      });
      // Loaded once here; both the reply click handler and the portrait visibility rules below
      // read its ToolbarButtonMask.
      RuntimeSettings rtSettings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
      ImageButton forwardButton = (ImageButton) findViewById(R.id.BtnForward);
      forwardButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          forwardMessage();
        }
      });

      getWindowManager();
      boolean bIsVertical = StoopidHelpers.isVertical(this);

      // In landscape the reply button always replies directly; in portrait bit 0x01 of the mask
      // turns it into the reply/reply-all/forward chooser.
      if (bIsVertical == false)
      {
        replyButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            replyMessage();
          }
        });
      }
      else
      {
        // Captured when the toolbar is bound, so a later mask change takes effect only on the next
        // setupListeners.
        final boolean bRespond = (rtSettings.ToolbarButtonMask & 0x01) == 0x01;
        replyButton.setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            if (bRespond == true)
            {
              popupRespondOptions();
            }
            else
            {
              replyMessage();
            }
          }
        });
      }

      ImageButton btnMarkUnread = (ImageButton) findViewById(R.id.BtnMarkUnread);
      btnMarkUnread.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // The button toggles the read state, mirroring the camera key in onKeyDown.
          if (mCurrentMessage.IsSeen == true)
          {
            markUnread();
          }
          else
          {
            markAsRead(true);
          }
        }
      });

      ImageButton btnMoveToFolder = (ImageButton) findViewById(R.id.BtnMove);
      btnMoveToFolder.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          moveMessage();
        }
      });

      // The junk button needs an existing junk folder; the mask and canOperateOn checks below can
      // only hide it further.
      int visible = View.GONE;
      Folder jf = Folder.getJunkFolder(BaseServiceProvider.getAppDatabase());
      if (jf != null)
      {
        visible = View.VISIBLE;
      }

      ImageButton btnJunk = (ImageButton) findViewById(R.id.BtnJunk);
      btnJunk.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          junkMessage();
        }
      });
      btnJunk.setVisibility(visible);

      if (bIsVertical == true)
      {
        // Bits: 0x01 or 0x02 reply, 0x04 reply all, 0x08 forward, 0x10 delete, 0x20 mark unread,
        // 0x40 move, 0x80 junk (still only with a junk folder). E.g. mask 0x19 shows reply (as the
        // chooser), forward and delete, and hides reply all, mark unread, move and junk.
        replyButton.setVisibility(((rtSettings.ToolbarButtonMask & 0x01) == 0x01 || (rtSettings.ToolbarButtonMask & 0x02) == 0x02) ? View.VISIBLE : View.GONE);
        replyAllButton.setVisibility((rtSettings.ToolbarButtonMask & 0x04) == 0x04 ? View.VISIBLE : View.GONE);
        forwardButton.setVisibility((rtSettings.ToolbarButtonMask & 0x08) == 0x08 ? View.VISIBLE : View.GONE);
        btnMoveToFolder.setVisibility((rtSettings.ToolbarButtonMask & 0x40) == 0x40 ? View.VISIBLE : View.GONE);
        btnJunk.setVisibility((rtSettings.ToolbarButtonMask & 0x80) == 0x80 ? visible : View.GONE);

        imgBtnDeleteMail.setVisibility((rtSettings.ToolbarButtonMask & 0x10) == 0x10 ? View.VISIBLE : View.GONE);
        btnMarkUnread.setVisibility((rtSettings.ToolbarButtonMask & 0x20) == 0x20 ? View.VISIBLE : View.GONE);
      }

      // Buttons that change the message are hidden when it cannot be operated on
      if (imgBtnDeleteMail.getVisibility() == View.VISIBLE)
      {
        // Only buttons still visible are checked again, so one hidden by the mask stays hidden.
        imgBtnDeleteMail.setVisibility(canOperateOn() == false ? View.GONE : View.VISIBLE);
      }
      if (btnMoveToFolder.getVisibility() == View.VISIBLE)
      {
        btnMoveToFolder.setVisibility(canOperateOn() == false ? View.GONE : View.VISIBLE);
      }
      if (btnJunk.getVisibility() == View.VISIBLE)
      {
        btnJunk.setVisibility(canOperateOn() == false ? View.GONE : View.VISIBLE);
      }
      if (btnMarkUnread.getVisibility() == View.VISIBLE)
      {
        btnMarkUnread.setVisibility(canOperateOn() == false ? View.GONE : View.VISIBLE);
      }

      // IRM permissions are applied last and override both the mask and the defaults.
      if (mCurrentMessage != null && mCurrentMessage.IRMCanReplyAll() == false)
      {
        replyAllButton.setVisibility(View.GONE);
      }
      if (mCurrentMessage != null && mCurrentMessage.IRMCanReply() == false)
      {
        replyButton.setVisibility(View.GONE);
      }
      if (mCurrentMessage != null && mCurrentMessage.IRMCanForward() == false)
      {
        forwardButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Suppresses a toast within 3000 ms of the last one shown; suppressed calls do not move the
   * timestamp, e.g. shown at 0, skipped at 2500, shown at 3001.
   */
  private void showToastAfterTimeout(String text)
  {
    Date now = new Date();
    if (mLastToast != null && now.getTime() - mLastToast.getTime() <= SHORT_TOAST_DURATION)
    {
      return;
    }

    UIHelpers.showToast(this, text);
    mLastToast = now;
  }

  /**
   * Unregisters sensorListener from every sensor; errors are only logged.
   */
  private void unregisterSensor()
  {
    CallLogger.Log("UNRegistering sensor");
    try
    {
      SensorManager senseMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
      senseMgr.unregisterListener(sensorListener);
    }
    catch (Exception e)
    {
      CallLogger.Log("Error UNRegistering sensor", e);
    }
  }

  /**
   * The options table may be absent from the layout, hence the null check. In the hosted
   * big-screen layout, next and previous are hidden unless the isKindle check is true.
   */
  private void updateBarVisibility()
  {
    View v = findViewById(R.id.tblOptions);
    if (v != null)
    {
      v.setVisibility(bShowBar == true ? View.VISIBLE : View.GONE);
    }

    if (StoopidHelpers.isBigScreenDevice(this) == true)
    {
      if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false) == true)
      {
        if (StoopidHelpers.isKindle() == false)
        {
          findViewById(R.id.BtnNext).setVisibility(View.GONE);
          findViewById(R.id.BtnPrevious).setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Picks the photo party: sender, or the To field for a sent item. Only a single parsed address
   * is looked up. A known contact shows its photo, circular when that conversion succeeds, and
   * opens the contact when tapped. An unknown address offers the contact editor prefilled with
   * email and name. The finally block resets the image and click handler, so a previous message's
   * photo or action never lingers.
   */
  private void updateContactPhoto()
  {
    if (mCurrentMessage == null)
    {
      return;
    }

    String photoEmail = mCurrentMessage.StrFrom;
    if (mCurrentMessage.IsSentItem == true)
    {
      photoEmail = mCurrentMessage.StrTo;
    }
    ImageView imgContact = (ImageView) findViewById(R.id.imgContactPhoto);
    boolean bSetImage = false;
    boolean bSetOnClick = false;
    try
    {

      ArrayList<Addressee> addresses = Addressee.ParseAddresses(photoEmail);

      if (addresses != null && addresses.size() == 1)
      {
        final String eml = addresses.get(0).Email;
        final String name = addresses.get(0).Name;

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
        final Contact ct = Contact.getContactForEmail(db, eml);

        // If photo available set bitmap, else offer to add the contact
        if (ct != null)
        {
          if (ct.Photo != null)
          {
            try
            {
              Bitmap bmp = BitmapFactory.decodeByteArray(ct.Photo, 0, ct.Photo.length);
              bmp = ContactPhotoHelper.resizePhoto(bmp);
              // When the circular conversion returns null, the resized square bitmap is shown
              // instead.
              Bitmap newBmp = StoopidHelpers.getCircularBitmap(bmp);
              if (newBmp != null)
              {
                imgContact.setImageBitmap(newBmp);
              }
              else
              {
                imgContact.setImageBitmap(bmp);
              }
              bSetImage = true;

            }
            catch (Exception e)
            {
            }
          }

          final ViewMessage ctx = this;
          imgContact.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {

              try
              {
                Addressee contact = (Addressee) v.getTag();
                Intent intent = new Intent(ctx, ShowContact.class);
                // A contact with no photo still opens here, while the image stays blank from the
                // finally block.
                intent.putExtra("windroid.extra.ITEM_ID", (long) ct._id);
                ctx.startActivity(intent);
              }
              catch (Exception e)
              {
              }
            }
          });
          bSetOnClick = true;
        }
        else
        {
          imgContact.setImageResource(R.drawable.ic_action_addcontact);
          final ViewMessage ctx = this;
          imgContact.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {

              try
              {
                Intent intent = new Intent(ctx, EditContact.class);
                intent.putExtra("windroid.extra.CONTACT_EMAIL", eml);
                intent.putExtra("windroid.extra.CONTACT_NAME", name);
                ctx.startActivity(intent);
              }
              catch (Exception e)
              {
              }
            }
          });

          bSetOnClick = true;
        }
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (bSetImage == false)
      {
        imgContact.setImageResource(R.drawable.blank_photo);
      }
      if (bSetOnClick == false)
      {
        imgContact.setOnClickListener(null);
      }
    }
  }

  /**
   * Maps FlagStatus 0, 1 and 2 to the plain flag, tick and set-flag icons; any other value leaves
   * the icon as it was.
   */
  private void updateFlag()
  {
    ImageView imgFlag = (ImageView) findViewById(R.id.imgEmailFlag);
    switch (mCurrentMessage.FlagStatus)
    {
      case 0:
        imgFlag.setImageResource(R.drawable.ic_action_flag);
        break;
      case 1:
        imgFlag.setImageResource(R.drawable.ic_action_tick);
        break;
      case 2:
        imgFlag.setImageResource(R.drawable.ic_action_flag_set);
        break;
    }
  }

  /**
   * Updates the in-memory status, queues the flag change for the server and writes FlagStatus
   * directly to the table. The toast and refresh in finally run even if the write threw.
   */
  private void updateFlag(int newFlag)
  {
    mCurrentMessage.FlagStatus = newFlag;
    long lMailID = mCurrentMessage._id;
    SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    try
    {
      MailMessage currentMessage = new MailMessage();
      MailMessage.queueFlagOperation(db, lMailID, newFlag);
      // newFlag is concatenated into the format string before String.format runs, so only the
      // table name, two column names and the id are format arguments.
      if (currentMessage.doQuery(db, String.format("Update %s set %s=" + newFlag + " where %s=%d", currentMessage.getTableName(), "FlagStatus", "_id", lMailID), "") == false)
      {
        Log.e("WND-DBG", "");
      }
    }
    catch (Exception e)
    {
      Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
    }
    finally
    {
      Toast.makeText(this, R.string.updating_message_flag, Toast.LENGTH_SHORT).show();
      invokeRefreshThread(true);
    }
  }

  /**
   * An IRM-protected message gets the protected theme colors and returns early, so its header
   * never switches between read and unread backgrounds. Otherwise the text colors are set, then
   * the background chosen by IsSeen. Each call names a theme attribute plus a fallback value.
   */
  private void updateHeaderColor()
  {
    if (mCurrentMessage != null)
    {
      LinearLayout hdr = (LinearLayout) findViewById(R.id.layTitle);
      if (MailMessage.isIRMProtected(mCurrentMessage.IRMFlags) == true)
      {
        hdr.setBackgroundResource(UIHelpers.getThemedResource(this, R.attr.ShowActivityHeaderProtected, R.drawable.aagrad_titlebar_unread));
        ((TextView) findViewById(R.id.subject)).setTextColor(UIHelpers.getThemedColor(this, R.attr.SubjectColorProtected, 0xFFFFFFFF));
        ((TextView) findViewById(R.id.EmailTimeStamp)).setTextColor(UIHelpers.getThemedColor(this, R.attr.TimestampColorProtected, 0xFFCCCCCC));
        ((TextView) findViewById(R.id.EmailFromWho)).setTextColor(UIHelpers.getThemedColor(this, R.attr.SenderColorProtected, 0xFF888888));
        return;
      }
      else
      {
        ((TextView) findViewById(R.id.subject)).setTextColor(UIHelpers.getThemedColor(this, R.attr.ShowActivityTitle, 0xFFFFFFFF));
        ((TextView) findViewById(R.id.EmailTimeStamp)).setTextColor(UIHelpers.getThemedColor(this, R.attr.ShowActivityTitle2, 0xFFCCCCCC));
        ((TextView) findViewById(R.id.EmailFromWho)).setTextColor(UIHelpers.getThemedColor(this, R.attr.ShowActivityTitle3, 0xFF888888));
      }

      if (mCurrentMessage.IsSeen == false)
      {
        hdr.setBackgroundResource(UIHelpers.getThemedResource(this, R.attr.ShowActivityHeaderUnread, R.drawable.aagrad_titlebar_unread));
      }
      else
      {
        hdr.setBackgroundResource(UIHelpers.getThemedResource(this, R.attr.ShowActivityHeader, R.drawable.aagrad_titlebar));
      }

    }
  }

  /**
   * Entry point for redrawing with a given message; any Throwable from the renderer is logged
   * instead of propagating.
   */
  void updateMessage(MailMessage mCurrentMessage)
  {
    try
    {
      updateMessageSafe(mCurrentMessage);
    }
    catch (Throwable t)
    {
      CallLogger.Log("Exception averted : " + t.getMessage());
    }
  }

  /**
   * Callable from any thread; the work is posted to the main thread by
   * updateMessageSafe(StringBuilder).
   */
  protected void updateMessage(StringBuilder errBuilder)
  {
    try
    {
      updateMessageSafe(errBuilder);
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * The builder's text is copied before posting, so later changes to the builder are not seen. The
   * posted runnable toasts non-empty text and calls refresh. That reloads the message from the
   * database through the intent's id, so changes a background task saved become visible.
   */
  protected void updateMessageSafe(StringBuilder errotBuilder)
  {
    final String errstr = errotBuilder.toString();
    final ViewMessage ctx = this;
    uiThreadCallBack.post(new Runnable()
    {
      public void run()
      {
        if (errstr.length() > 0)
        {
          UIHelpers.showToast(ctx, errstr);
        }
        CallLogger.Log("calling refresh");
        refresh();
      }
    });
  }

  /**
   * Shows or hides the attendee list and flips the more/less arrow; layouts without that button
   * skip the icon change.
   */
  private void updatePartyBarVisibility()
  {
    findViewById(R.id.layAttendeeList).setVisibility(mbShowParties == true ? View.VISIBLE : View.GONE);

    ImageButton imgBtnMoreLess = (ImageButton) findViewById(R.id.BtnMoreLess);
    if (imgBtnMoreLess != null)
    {
      if (mbShowParties == true)
      {
        imgBtnMoreLess.setImageResource(R.drawable.ic_action_up);
      }
      else
      {
        imgBtnMoreLess.setImageResource(R.drawable.ic_action_down);
      }
    }
  }

  /**
   * Scales a base size by the web text-size setting: SMALLER divides by 1.4, SMALLEST by 1.8,
   * LARGER multiplies by 1.4, LARGEST by 1.8, and NORMAL or any other value returns it unchanged.
   * E.g. 20 becomes about 14.29 for SMALLER and 36 for LARGEST.
   */
  public static float updateTextSize(float textSize, WebSettings.TextSize size)
  {
    float defSize = textSize;
    if (size == WebSettings.TextSize.NORMAL)
    {
      defSize = textSize;
    }
    else if (size == WebSettings.TextSize.SMALLER)
    {
      defSize = textSize / 1.4f;
    }
    else if (size == WebSettings.TextSize.SMALLEST)
    {
      defSize = textSize / 1.8f;
    }
    else if (size == WebSettings.TextSize.LARGER)
    {
      defSize = textSize * 1.4f;
    }
    else if (size == WebSettings.TextSize.LARGEST)
    {
      defSize = textSize * 1.8f;
    }
    return defSize;
  }

  protected boolean canOperateOn()
  {
    // False with no message, with Direction 3, or for a search result; delete, move, junk, mark
    // unread and flag all depend on it.
    return mCurrentMessage != null && mCurrentMessage.Direction != 3 && mCurrentMessage.IsSearchResult == false;
  }

  /**
   * Deletes at once when the account skips confirmation; otherwise asks first, with wording that
   * says device-only when server deletion is suppressed.
   */
  protected void deleteMessage()
  {
    if (mAccountParams.noDeleteConfirmation())
    {
      deleteMessage(mCurrentMessage, this);
    }
    else
    {
      AlertDialog.Builder dlg = new AlertDialog.Builder(this);
      dlg.setTitle(R.string.delete_);
      dlg.setMessage(bNoServerDelete == true ? getString(R.string.are_you_sure_you_want_to_delete_this_message_from_device_) : getString(R.string.are_you_sure_you_want_to_delete_this_message_));
      final ViewMessage ctx = this;
      dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          deleteMessage(mCurrentMessage, ctx);
        }
      });
      dlg.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
        }
      });

      dlg.show();
    }
  }

  /**
   * Does nothing for a null message. The deletion code depends on whether the server should be
   * told: server deletion not suppressed and Direction bit 0 set. Only then does it switch to
   * upload-only mode and refresh. afterDelete runs even when marking threw, so the view still
   * moves on.
   */
  protected void deleteMessage(MailMessage msg, Context ctx)
  {
    SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
    if (msg != null)
    {
      try
      {
        long msgID = msg._id;
        MailMessage.markForDeletion(db, "_id=" + msgID, (bNoServerDelete == false && (msg.Direction & 1) == 1) ? 30 : 40);
        if (bNoServerDelete == false && (msg.Direction & 1) == 1)
        {
          BaseServiceProvider.setUploadOnlyMode();
          invokeRefreshThread(true);
        }

        AttachmentCleanupThread.deleteAttachmentForMail(msgID);
      }
      catch (Exception e)
      {
        Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
      }
      afterDelete();
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Raw key codes on key-down are mapped to reply, reply all, forward, move and the addressee
    // dialog and consumed; all other keys go to the default dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN)
    {
      switch (event.getKeyCode())
      {
        case 46:
          replyMessage();
          return true;
        case 40:
          replyAllMessage();
          return true;
        case 34:
          forwardMessage();
          return true;
        case 37:
          moveMessage();
          return true;
        case 45:
          showDialog(3);
          return true;
      }
    }

    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // The non-short-circuit | makes the gesture detector see every event, even ones the views
    // already consumed.
    boolean f1 = super.dispatchTouchEvent(ev);
    boolean f2 = mGestureDetector.onTouchEvent(ev);
    return f1 | f2;
  }

  @Override
  protected void endScreenCapture()
  {
    // Passes true when the current message forbids extracting its content, false when there is no
    // message.
    StoopidHelpers.endScreencapListener(mCurrentMessage == null ? false : !mCurrentMessage.IRMCanExtract());
  }

  /**
   * Refused with a toast when IRM forbids forwarding. The cached decrypted body and type are sent
   * along so compose can quote decrypted text. updateMessageSafe clears that cache whenever a
   * different message is shown, so it belongs to the current message.
   */
  protected void forwardMessage()
  {
    if (mCurrentMessage == null)
    {
      return;
    }
    if (mCurrentMessage.IRMCanForward() == false)
    {
      UIHelpers.showToast(this, getString(R.string.cannot_perform_this_operation_protected_message));
      return;
    }

    long lMailID = mCurrentMessage._id;
    Intent nIntent = new Intent();
    nIntent.putExtra("windroid.extra.FWD_ITEM_ID", lMailID);
    if (mEncryptedMessageBody != null)
    {
      nIntent.putExtra("windroid.extra.DECRYPTED_BODY", mEncryptedMessageBody);

    }

    if (mEncryptedMessageBodyType != null)
    {
      nIntent.putExtra("windroid.extra.DECRYPTED_BODY_TYPE", mEncryptedMessageBodyType);

    }

    nIntent.setAction("windroid.SEND_MAIL");
    startActivity(nIntent);
  }

  @Override
  public Context getContext()
  {
    // Returns the activity itself.
    return this;
  }

  /**
   * invoke refreshing service
   */
  protected void invokeRefreshThread(boolean onDemand)
  {
    BaseServiceProvider activeServiceProvider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    if (onDemand == false || activeServiceProvider.instantRefresh())
    {
      StartupReceiver.startRefreshing(this, null, true, false, false);
    }
  }

  protected void junkMessage()
  {
    // With no junk folder the lookup gives null, and moveItemToFolderConfirm then does nothing.
    moveItemToFolderConfirm(Folder.getJunkFolder(BaseServiceProvider.getAppDatabase()), true);
  }

  public void makeEvent()
  {
    // Stops when IRM forbids extraction; the static overload also checks the copy/paste policy.
    if (mCurrentMessage.IRMCanExtract() == false)
    {
      return;
    }
    makeEvent(this, mCurrentMessage.Subject, mCurrentMessage.Body);
  }

  public void makeTask()
  {
    // Same IRM gate as makeEvent before the static copy/paste check.
    if (mCurrentMessage.IRMCanExtract() == false)
    {
      return;
    }
    makeTask(this, mCurrentMessage.Subject, mCurrentMessage.Body);
  }

  /**
   * Set the current email status to read = true
   */
  void markAsRead(boolean byUser)
  {
    try
    {
      if (mCurrentMessage == null || mCurrentMessage.IsSeen == true)
      {
        return;
      }
      long lMailID = mCurrentMessage._id;
      SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
      boolean bSomethingChanged = false;
      try
      {
        MailMessage currentMessage = MailMessage.getMessageForIDCompact(db, lMailID);

        if (currentMessage.IsSeen == false && LicenseHelpers.getRunMode() != 3 && bNoServerRead == false)
        {
          MailMessage.queueOperation(db, lMailID, 6, false, false, null);
          bSomethingChanged = true;
        }
        if (!currentMessage.doQuery(db, String.format("Update %s set %s=1 where %s=%d", currentMessage.getTableName(), "IsSeen", "_id", lMailID), ""))
        {
          Log.e("WND-DBG", "");
        }

        mCurrentMessage.IsSeen = true;
        LinearLayout hdr = (LinearLayout) findViewById(R.id.layTitle);
        // The unread header background is replaced only for unprotected messages, matching
        // updateHeaderColor's early return for protected ones.
        if (MailMessage.isIRMProtected(mCurrentMessage.IRMFlags) == false)
        {
          hdr.setBackgroundResource(UIHelpers.getThemedResource(this, R.attr.ShowActivityHeader, R.drawable.aagrad_titlebar));
        }
      }
      catch (Exception ex)
      {
      }
      finally
      {

        if (bSomethingChanged == true)
        {
          MailWidgetProvider.forceUpdate(MainApp.Instance);
          MultiWidgetProvider.forceUpdate(MainApp.Instance);

          invokeRefreshThread(true);
        }

        if (byUser == true)
        {
          String numNotifyStr = getString(R.string.marking_message_as_read);
          UIHelpers.showToast(this, numNotifyStr);
        }
      }
    }
    catch (Exception e)
    {
      Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
    }
    if (mBigParent != null)
    {
      mBigParent.redrawEmailList();
    }
  }

  /**
   * Mark current email as unread
   */
  void markUnread()
  {
    try
    {

      if (mCurrentMessage == null || canOperateOn() == false)
      {
        return;
      }
      long lMailID = mCurrentMessage._id;
      SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
      boolean bSomethingChanged = false;
      try
      {
        MailMessage currentMessage = MailMessage.getMessageForIDCompact(db, lMailID);
        if (LicenseHelpers.getRunMode() != 3 && bNoServerRead == false)
        {
          MailMessage.queueOperation(db, lMailID, 7, false, false, null);
          bSomethingChanged = true;
        }
        if (!currentMessage.doQuery(db, String.format("Update %s set %s=0 where %s=%d", currentMessage.getTableName(), "IsSeen", "_id", lMailID), ""))
        {
          Log.e("WND-DBG", "");
        }
        mCurrentMessage.IsSeen = false;
        updateHeaderColor();
      }
      catch (Exception ex)
      {
      }
      finally
      {
        if (bSomethingChanged == true)
        {
          MailWidgetProvider.forceUpdate(MainApp.Instance);
          MultiWidgetProvider.forceUpdate(MainApp.Instance);
          invokeRefreshThread(true);
        }
        String numNotifyStr = getString(R.string.marking_message_as_unread);
        UIHelpers.showToast(this, numNotifyStr);
      }
      if (mBigParent != null)
      {
        mBigParent.redrawEmailList();
      }
    }
    catch (Exception e)
    {
      Log.e("WND-DBG", "Exception deleting message:" + e.getMessage());
    }
  }

  /**
   * A null folder is ignored. Junk moves and ordinary moves each have their own account option for
   * asking first; without it the move runs at once.
   */
  protected void moveItemToFolderConfirm(final Folder fldr, final boolean bIsJunk)
  {
    if (fldr != null)
    {
      AlertDialog.Builder dlg = new AlertDialog.Builder(this);
      dlg.setTitle(R.string.confirm);
      if (bIsJunk)
      {
        dlg.setMessage(R.string.move_selected_message_s_to_junk_);
      }
      else
      {
        dlg.setMessage(String.format(getString(R.string.move_item_s_to_folder_s_), fldr.Name));
      }
      dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int whichButton)
        {
          moveToFolder(mCurrentMessage, fldr);
        }
      });
      dlg.setNegativeButton(R.string.no, null);

      if ((bIsJunk && mAccountParams.confirmJunkMessage()) || (!bIsJunk && mAccountParams.confirmMoveMessage()))
      {
        dlg.show();
      }
      else
      {
        moveToFolder(mCurrentMessage, fldr);
      }
    }
  }

  /**
   * Show 'move to folder' dialog
   */
  void moveMessage()
  {
    if (mCurrentMessage == null)
    {
      return;
    }

    showDialog(4);
  }

  /**
   * Moving into the message's own folder shows an error. Otherwise the move is queued, and
   * afterDelete takes the message out of view even if queueing threw.
   */
  protected void moveToFolder(MailMessage currentMessage, Folder fldr)
  {
    if (currentMessage.FolderID.equals(fldr.FolderID))
    {
      UIHelpers.showMessage(getString(R.string.error), getString(R.string.the_message_is_already_in_the_selected_folder_), this);
    }
    else
    {

      SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
      try
      {
        MailMessage.queueMoveOperation(db, currentMessage._id, fldr.FolderID);
      }
      catch (Exception ex)
      {
      }
      afterDelete();
    }
  }

  public boolean noCopyPaste()
  {
    // True only for a message whose IRM rights forbid extracting content.
    return mCurrentMessage != null && mCurrentMessage.IRMCanExtract() == false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Chooses the big-screen or normal layout from the intent. A null intent returns before the
    // gesture detector and web view are built. An inflation failure finishes the activity, but the
    // code below still runs.
    super.onCreate(savedInstanceState);

    try
    {
      Intent callingIntent = getIntent();
      if (callingIntent == null)
      {
        return;
      }
      if (callingIntent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false) == true)
      {
        StoopidHelpers.setContentViewWithCatch(this, R.layout.big_viewmessage);
      }
      else
      {
        StoopidHelpers.setContentViewWithCatch(this, R.layout.viewmessage);
      }
    }
    catch (Throwable t)
    {
      finish();
    }
    mGestureDetector = new GestureDetector(this);
    createHTMLView();
    setListeners();
  }

  @Override
  public Dialog onCreateDialog(int id)
  {
    // Ids: 3 addressees (null without a message), 4 folder chooser (limited unless bMoveToAny), 5
    // meeting response, 10 speech (owned by the host parent when there is one), 6 PIN entry.
    // Android calls this once per id and onPrepareDialog before each showing.
    switch (id)
    {
      case 3:
        return mCurrentMessage == null ? null : new DlgAddressees(this);
      case 4:
        return new DlgChooseFolder(this, DlgChooseFolder.DISPLAY_STYLE.moveto_folder, getString(R.string.move_to), bMoveToAny ? false : true, bAlwaysExpandFolders);

      case 5:
        return new DlgMeetingResponse(this);
      case 10:
        return new DlgSpeakMessage(mBigParent == null ? this : mBigParent, false);

      case 6:
      {
        return new DlgGetString(this, getString(R.string.enter_pin), getString(R.string.enter_your_certificate_pin), true, true);
      }
    }
    return super.onCreateDialog(id);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The lite build keeps only the base menu. Otherwise items are removed for non-operable
    // messages, copy/paste or IRM extraction limits, missing category support, and print limits.
    // Returns true so the menu is shown.
    boolean bResult = super.onCreateOptionsMenu(menu);
    if (LicenseHelpers.IsLite())
    {
      return bResult;
    }

    getMenuInflater().inflate(R.menu.viewmessage, menu);

    if (canOperateOn() == false)
    {
      menu.removeItem(R.id.mnuMsgUnread);
      menu.removeItem(R.id.mnuMsgDelete);
      menu.removeItem(R.id.mnuMsgMove);

    }
    if (PolicyManager.polDisableCopyPaste() == true || (mCurrentMessage != null && mCurrentMessage.IRMCanExtract() == false))
    {
      menu.removeItem(R.id.mnuMsgPrint);
      menu.removeItem(R.id.mnuEmailNewEvent);
      menu.removeItem(R.id.mnuEmailNewTask);
    }
    BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    if (!provider.supportsCategories())
    {
      menu.removeItem(R.id.mnuMsgCategorize);
    }

    if ((mCurrentMessage != null) && (mCurrentMessage.IRMCanPrint() == false || PolicyManager.polDisablePrinting() == true || MailMessage.isSMIMEEncrypted(mCurrentMessage.MessageFlags)))
    {
      menu.removeItem(R.id.mnuMsgPrint);
    }
    return true;
  }

  @Override
  public void onDestroy()
  {
    // Only a standalone viewer checks the decrypted cache here; a hosted one leaves that to its
    // parent.
    super.onDestroy();
    closeJerker();

    if (mBigParent == null)
    {
      onEmailChanged();
    }
  }

  @Override
  public boolean onDown(MotionEvent e)
  {
    // The gesture callbacks all return false, so gestures never consume touches here.
    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    return false;
  }

  @Override
  public void onJerkRoll(int direction)
  {
  }

  @Override
  public void onJerkUp(int valY)
  {
    try
    {
      // Movement of 10 or less in either direction is ignored; e.g. valY 15 pages down, -12 pages
      // up and 8 does nothing. The header check then runs as after a touch.
      if (Math.abs(valY) > 10)
      {
        if (mCustomWebView != null)
        {
          if (valY > 0)
          {
            mCustomWebView.pageDown(false);
          }
          else
          {
            mCustomWebView.pageUp(false);
          }
          onWebViewTouched(mCustomWebView);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Volume keys navigate between emails, the camera key toggles read state
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Volume up shows the next message, volume down the previous one, and the camera key toggles
    // read state; each is consumed even when navigation finds no message.
    if (mCurrentMessage == null)
    {
      return super.onKeyDown(keyCode, event);
    }

    switch (keyCode)
    {
      case KeyEvent.KEYCODE_VOLUME_UP:

        nextMessage();
        return true;

      case KeyEvent.KEYCODE_CAMERA:

        if (mCurrentMessage.IsSeen)
        {
          markUnread();
        }
        else
        {
          markAsRead(true);
        }
        return true;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        prevMessage();

        return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Key-up for the same three keys is also consumed so it never reaches the default handling.
    if (mCurrentMessage == null)
    {
      return super.onKeyUp(keyCode, event);
    }
    switch (keyCode)
    {
      case KeyEvent.KEYCODE_VOLUME_UP:
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      case KeyEvent.KEYCODE_CAMERA:

        return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  public void onLongPress(MotionEvent e)
  {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The base class gets the first chance. The big-screen layout then returns false for anything
    // left over. Unknown ids still return true.
    if (super.onOptionsItemSelected(item))
    {
      return true;
    }

    Intent launchingIntent = getIntent();
    if (launchingIntent.getBooleanExtra("windroid.extra.IS_BIGSCREEN", false) == true)
    {
      return false;
    }

    if (item.getItemId() == R.id.mnuMsgCategorize)
    {
      categorize();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgUnread)
    {
      markUnread();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgPrint)
    {
      printMessage();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgCompose)
    {
      composeMessage(this);
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgDelete)
    {
      deleteMessage();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgForward)
    {
      forwardMessage();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgReply)
    {
      replyMessage();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgReplyAll)
    {
      replyAllMessage();
      return true;
    }
    if (item.getItemId() == R.id.mnuMsgMove)
    {
      moveMessage();
      return true;
    }
    if (item.getItemId() == R.id.mnuEmailRefetch)
    {
      // Resetting the marker lets startFetchRest download a message it already fetched once.
      lLastDownloadedMessage = -1;
      startFetchRest(mCurrentMessage, true);
      return true;
    }

    if (item.getItemId() == R.id.mnuEmailOptions)
    {
      ViewEmail.showEmailOptions(this);
      return true;
    }

    if (item.getItemId() == R.id.mnuEmailNewTask)
    {
      // These items are removed in onCreateOptionsMenu when extraction is forbidden, so only the
      // copy/paste policy is checked again inside the static helpers.
      makeTask(this, mCurrentMessage.Subject, mCurrentMessage.Body);
      return true;
    }
    if (item.getItemId() == R.id.mnuEmailNewEvent)
    {
      makeEvent(this, mCurrentMessage.Subject, mCurrentMessage.Body);
      return true;
    }
    return true;
  }

  @Override
  public void onPause()
  {
    // The web view is removed, cleared and destroyed on every pause, then nulled so onResume or
    // updateMessageSafe builds a new one; the tilt and accelerometer listeners are released too.
    super.onPause();
    closeJerker();
    try
    {
      ((LinearLayout) findViewById(R.id.llay_BodyParent)).removeView(mCustomWebView);
      mCustomWebView.clearView();
      mCustomWebView.clearCache(true);
      mCustomWebView.clearHistory();
      mCustomWebView.destroy();
    }
    catch (Exception e)
    {
    }
    mCustomWebView = null;
    unregisterSensor();
  }

  /**
   * Each managed dialog gets its Cancelled flag reset and fresh listeners on every showing.
   * Cancelling sets the flag before the dialog is dismissed, so each dismiss listener acts only on
   * a real confirmation.
   */
  @Override
  public void onPrepareDialog(int id, Dialog dialog)
  {
    switch (id)
    {
      case 3:
      {
        dialog.setTitle(R.string.addresses);
        DlgAddressees dlg = (DlgAddressees) dialog;
        // Without a current message the addressee dialog is dismissed as soon as it is prepared.
        if (mCurrentMessage != null)
        {
          dlg.mStrToContacts = mCurrentMessage.StrTo;
          dlg.mStrCCContacts = mCurrentMessage.StrCC;
          dlg.mStrBCCContacts = mCurrentMessage.StrBCC;
          dlg.mStrFromContacts = mCurrentMessage.StrFrom;
          dlg.populateAttendees(mCurrentMessage.StrFrom, mCurrentMessage.StrTo, mCurrentMessage.StrCC, mCurrentMessage.StrBCC);

          dlg.Cancelled = false;
          dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog)
            {
              ((DlgAddressees) dialog).Cancelled = true;
            }
          });

          dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
          {
            public void onDismiss(DialogInterface dialog)
            {
              boolean bCancelled = ((DlgAddressees) dialog).Cancelled;
              if (bCancelled == true)
              {
              }
            }
          });
        }
        else
        {
          dialog.dismiss();
        }
      }
      break;
      case 4:
      {
        DlgChooseFolder dlg = (DlgChooseFolder) dialog;
        dlg.Cancelled = false;
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            ((DlgChooseFolder) dialog).Cancelled = true;
          }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          public void onDismiss(DialogInterface dialog)
          {
            DlgChooseFolder dlg = (DlgChooseFolder) dialog;
            boolean bCancelled = dlg.Cancelled;
            if (bCancelled == false)
            {
              // A chosen folder goes through the usual confirmation and is saved as the last
              // folder used.
              Folder fldr = dlg.mSelectedFolder;
              if (fldr != null)
              {
                moveItemToFolderConfirm(fldr, false);
                Folder.setLastFolder(BaseServiceProvider.getDatabase(MainApp.Instance, false), fldr.FolderID);

              }
            }
          }
        });
      }
      break;
      case 5:
      {
        DlgMeetingResponse dlg = (DlgMeetingResponse) dialog;
        dlg.Cancelled = false;
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            ((DlgMeetingResponse) dialog).Cancelled = true;
          }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          public void onDismiss(DialogInterface dialog)
          {
            DlgMeetingResponse dlg = (DlgMeetingResponse) dialog;
            boolean bCancelled = dlg.Cancelled;
            if (bCancelled == false)
            {
              // The dialog's response code, text and send choice go to the instance
              // respondAppointment.
              respondAppointment(dlg.mResponse, dlg.ResponseString, dlg.bSendResponse);
            }
          }
        });

      }
      break;
      case 10:
      {
        DlgSpeakMessage dlg = (DlgSpeakMessage) dialog;
        dlg.Cancelled = false;
        // The speech dialog is told which message to read on every showing.
        dlg.mCurrentMessageID = mCurrentMessage._id;
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            ((DlgSpeakMessage) dialog).Cancelled = true;
            tempiitem = -1;
          }
        });

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          public void onDismiss(DialogInterface dialog)
          {
            DlgSpeakMessage dlg = (DlgSpeakMessage) dialog;
            boolean bCancelled = dlg.Cancelled;
            if (bCancelled == true)
            {
              return;
            }
          }
        });
      }
      break;
      case 6:
      {
        DlgGetString dlg = (DlgGetString) dialog;
        // The previous entry is cleared so a re-shown prompt starts empty. Cancel drops the
        // decrypted cache and leaves the message, blanking the parent's view or finishing the
        // activity; a confirmed entry goes to validatePIN.
        dlg.setData(null);
        dlg.Cancelled = false;
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          public void onCancel(DialogInterface dialog)
          {
            ((DlgGetString) dialog).Cancelled = true;
            resetEncryptedMessage();
            if (mBigParent != null)
            {
              mBigParent.showBlankScreen(false);
              mBigParent.redrawEmailList();
            }
            else
            {
              finish();
            }
          }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
          public void onDismiss(DialogInterface dialog)
          {
            boolean bCancelled = ((DlgGetString) dialog).Cancelled;
            if (bCancelled == false)
            {
              String mValidatedPIN = ((DlgGetString) dialog).mEnteredText;
              validatePIN(mValidatedPIN);
            }
          }
        });
      }
      break;
      default:
        super.onPrepareDialog(id, dialog);
    }
  }

  @Override
  public void onResume()
  {
    // The tilt handler is rebuilt, the web view recreated if onPause destroyed it, and a refresh
    // posted so the view is rebuilt from the database.
    super.onResume();
    initJerker();
    if (this.mCustomWebView == null)
    {
      createHTMLView();
      setListeners();
    }
    updateMessageSafe(new StringBuilder());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    try
    {
      // The speech dialog is removed before state is saved so Android does not restore it with the
      // activity.
      removeDialog(10);
    }
    catch (Exception e)
    {
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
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
  public void onStart()
  {
    super.onStart();
  }

  // Hides the header once the text body has been scrolled past a third of the screen
  View.OnTouchListener TextViewTouch = new View.OnTouchListener()
  {
    public boolean onTouch(View v, MotionEvent event)
    {
      ScrollView sc = (ScrollView) findViewById(R.id.textScroller);

      switch (event.getAction())
      {

        case MotionEvent.ACTION_UP:
          int vis = sc.getVisibility();
          try
          {
            if (vis == View.VISIBLE)
            {

              View vHdr = findViewById(R.id.layHeader);
              int x = sc.getScrollX();
              int y = sc.getScrollY();
              if (y > (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 3))
              {
                vHdr.setVisibility(View.GONE);
              }
              else
              {
                vHdr.setVisibility(View.VISIBLE);
              }
              // Scrolls back to the position captured before the header visibility changed.
              sc.scrollTo(x, y);
            }
          }
          catch (Exception e)
          {
          }
          break;
      }
      return false;
    }
  };

  /**
   * Hides the header when pos1 exceeds a third of the display height and shows it otherwise;
   * nothing happens while the web view is hidden.
   */
  public void onWebViewScrolled(final CustomWebView customWebView, int pos1, int pos2, int pos3)
  {
    int vis = customWebView.getVisibility();
    try
    {
      if (vis == View.VISIBLE)
      {
        View vHdr = findViewById(R.id.layHeader);
        if (pos1 > (((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight() / 3))
        {
          vHdr.setVisibility(View.GONE);
        }
        else
        {
          vHdr.setVisibility(View.VISIBLE);
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Same third-of-height rule as onWebViewScrolled, using the view's own vertical scroll; onJerkUp
   * calls it after paging.
   */
  public void onWebViewTouched(final View customWebView)
  {
    int vis = customWebView.getVisibility();
    try
    {
      if (vis == View.VISIBLE)
      {
        View vHdr = findViewById(R.id.layHeader);
        int height;
        height = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getHeight();

        if (customWebView.getScrollY() > height / 3)

        {
          vHdr.setVisibility(View.GONE);
        }
        else
        {
          vHdr.setVisibility(View.VISIBLE);
        }

      }
    }
    catch (Exception e)
    {
    }
  }

  // Toggles the command bar when the device is tilted sideways
  SensorEventListener sensorListener = new SensorEventListener()
  {

    public void onAccuracyChanged(Sensor arg0, int arg1)
    {
    }

    public void onSensorChanged(SensorEvent se)
    {

      try
      {
        if (flip == true && Math.abs(se.values[0]) < 0.2)
        {
          flip = false;
        }
        if (flip == false && Math.abs(se.values[0]) > 4)
        {

          flip = true;
          toggleCommandBar();

        }
      }
      catch (Exception e)
      {
      }
    }
  };

  /**
   * Static, so the tilt state is shared by every instance.
   */
  public static boolean flip = false;

  /**
   * Chooser of reply, reply all and forward. Item 0 starts checked, but an action runs only when
   * an item is tapped, and the dialog is then dismissed.
   */
  protected void popupRespondOptions()
  {
    AlertDialog.Builder dlg = new AlertDialog.Builder(this);
    dlg.setTitle(R.string.respond);

    String[] itemlist = new String[3];
    itemlist[0] = getString(R.string.reply);
    itemlist[1] = getString(R.string.reply_all);
    itemlist[2] = getString(R.string.forward);
    dlg.setSingleChoiceItems(itemlist, 0, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        switch (whichButton)
        {
          case 0:
            replyMessage();
            break;
          case 1:
            replyAllMessage();
            break;
          case 2:
            forwardMessage();
            break;
        }
        dialog.dismiss();
      }
    });
    dlg.setNegativeButton(R.string.cancel, null);
    dlg.show();
  }

  /**
   * Prints only when IRM allows it, no print-blocking or storage-encryption policy applies, and
   * the message is not S/MIME encrypted; otherwise a toast explains the refusal.
   */
  public void printMessage()
  {
    if (mCurrentMessage != null)
    {
      if (mCurrentMessage.IRMCanPrint() && PolicyManager.polDisablePrinting() == false && PolicyManager.polRequireStorageCardEncryption(null) == false && MailMessage.isSMIMEEncrypted(mCurrentMessage.MessageFlags) == false)
      {
        PrinterHelpers.print(this, mCurrentMessage.Subject, mCurrentMessage.getPrintableHTML(mAccountParams));
      }
      else
      {
        UIHelpers.showToast(this, getString(R.string.unable_to_print_due_to_security_settings));
      }

    }
  }

  /**
   * Same pattern as forwardMessage with the reply-all right and extra; the cached decrypted body
   * goes along so the reply can quote it.
   */
  protected void replyAllMessage()
  {
    if (mCurrentMessage == null)
    {
      return;
    }
    if (mCurrentMessage.IRMCanReplyAll() == false)
    {
      UIHelpers.showToast(this, getString(R.string.cannot_perform_this_operation_protected_message));
      return;
    }
    long lMailID = mCurrentMessage._id;
    Intent nIntent = new Intent();
    nIntent.putExtra("windroid.extra.REPLYALL_ITEM_ID", lMailID);
    if (mEncryptedMessageBody != null)
    {
      nIntent.putExtra("windroid.extra.DECRYPTED_BODY", mEncryptedMessageBody);

    }

    if (mEncryptedMessageBodyType != null)
    {
      nIntent.putExtra("windroid.extra.DECRYPTED_BODY_TYPE", mEncryptedMessageBodyType);

    }
    nIntent.setAction("windroid.SEND_MAIL");
    startActivity(nIntent);
  }

  /**
   * Same pattern as replyAllMessage with the reply right and extra.
   */
  protected void replyMessage()
  {
    if (mCurrentMessage == null)
    {
      return;
    }
    if (mCurrentMessage.IRMCanReply() == false)
    {
      UIHelpers.showToast(this, getString(R.string.cannot_perform_this_operation_protected_message));
      return;
    }
    long lMailID = mCurrentMessage._id;
    Intent nIntent = new Intent();
    nIntent.putExtra("windroid.extra.REPLY_ITEM_ID", lMailID);
    if (mEncryptedMessageBody != null)
    {
      nIntent.putExtra("windroid.extra.DECRYPTED_BODY", mEncryptedMessageBody);

    }

    if (mEncryptedMessageBodyType != null)
    {
      nIntent.putExtra("windroid.extra.DECRYPTED_BODY_TYPE", mEncryptedMessageBodyType);

    }
    nIntent.setAction("windroid.SEND_MAIL");
    startActivity(nIntent);
  }

  /**
   * Clears all four cache fields. When the cached message is encrypted, its non-S/MIME attachments
   * are deleted before the reference is dropped.
   */
  protected void resetEncryptedMessage()
  {
    mEncryptedMessageBody = null;
    mEncryptedMessageBodyType = null;
    mEncryptedMessageID = null;
    if (mEncryptedMessageObject != null && mEncryptedMessageObject.getEncrypted())
    {
      mEncryptedMessageObject.deleteNonSMIMEAttachments();
    }
    mEncryptedMessageObject = null;
  }

  /**
   * Deletes the message row only when its Direction column is 2, and queues the response with the
   * chosen code. The last argument is 2 when no response should be sent and 0 otherwise. A refresh
   * is always started, and a standalone viewer closes through a posted finish even if queueing
   * threw.
   */
  protected void respondAppointment(int mResponse, String ResponseString, boolean bSendResponse)
  {
    long mCurrentMessageID = mCurrentMessage._id;
    SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    try
    {
      MailMessage tmpMsg = new MailMessage();
      if (tmpMsg.deleteWhere(db, "_id='" + mCurrentMessageID + "' AND Direction=2", "") == false)
      {
        Log.e("WND-DBG", "");
      }
      MailMessage.queueOperation(db, mCurrentMessageID, mResponse, true, false, ResponseString, bSendResponse == false ? 2 : 0);
      invokeRefreshThread(false);
    }
    catch (Exception e)
    {
      Log.e("WND-DBG", "Exception responding appointment:" + e.getMessage());
    }
    finally
    {
      if (mBigParent == null)
      {
        CallLogger.Log(true, "Going to close activity afters response");
        uiThreadCallBack.post(new Runnable()
        {
          public void run()
          {
            finish();
          }
        });

        CallLogger.Log(true, "Called close activity after response");
      }
    }
  }

  /**
   * Cycles FlagStatus 0 to 2, 2 to 1 and 1 to 0; updateFlag(int) saves the value and updateFlag()
   * redraws the icon.
   */
  protected void setFlag()
  {
    if (mCurrentMessage.FlagStatus == 2)
    {
      updateFlag(1);
      updateFlag();
    }
    else if (mCurrentMessage.FlagStatus == 1)
    {
      updateFlag(0);
      updateFlag();
    }
    else if (mCurrentMessage.FlagStatus == 0)
    {
      updateFlag(2);
      updateFlag();
    }
  }

  /**
   * Used by a host to swap messages; the same MessageID is ignored. A new message gets the cache
   * check and a cleared download flag before drawing.
   */
  public void showAnotherMessage(MailMessage msg)
  {
    try
    {
      if (mCurrentMessage == null || mCurrentMessage.MessageID.equals(msg.MessageID) == false)
      {
        onEmailChanged();
        bImageDownloadStarted = false;
        updateMessageSafe(msg);

      }
    }
    catch (Throwable t)
    {
      CallLogger.Log("Exception averted : " + t.getMessage());
    }
  }

  /**
   * Opens the calendar day view at the meeting's start, but only for a meeting request.
   */
  protected void showCalendarForEvent(MailMessage mCurrentMessage)
  {
    if (mCurrentMessage.IsMeetingRequest())
    {
      Intent nIntent = new Intent();
      nIntent.setAction("windroid.VIEW_CALENDAR_DAY");
      nIntent.putExtra("windroid.extra.CALENDAR_MODE", CalendarView.VIEW_MODE.Day.ordinal());
      nIntent.putExtra("windroid.extra.SHOW_DATE", mCurrentMessage.MeetingStart.getTime());
      startActivity(nIntent);
    }
  }

  /**
   * The marker is set before the thread starts, so a failed download is not retried until the
   * refetch menu resets it. The thread runs at minimum priority and posts a refresh with any error
   * text. Exceptions end it quietly, and cleanupDatabases runs either way.
   */
  protected void startFetchRest(final MailMessage mmsg, final boolean bText)
  {
    if (lLastDownloadedMessage == mmsg._id)
    {
      CallLogger.Log("Suppressing redownload of message titled:" + mmsg.Subject);
      return;
    }
    lLastDownloadedMessage = mmsg._id;
    final ViewMessage ctx = this;
    Thread dlm = new Thread()
    {
      public void run()
      {
        try
        {
          BaseServiceProvider sp = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail");
          StringBuilder strError = new StringBuilder();
          sp.downloadFullMessage(mmsg, bText, strError);
          updateMessage(strError);
        }
        catch (Exception ex)
        {
          return;
        }
        finally
        {
          BaseServiceProvider.cleanupDatabases();
        }
      }
    };
    dlm.setPriority(Thread.MIN_PRIORITY);
    dlm.start();
  }

  /**
   * Flips the static flag, reloads the account parameters so only this option changes over the
   * stored values, saves, and applies the new visibility.
   */
  protected void toggleCommandBar()
  {
    bShowBar = !bShowBar;

    SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    try
    {
      mAccountParams.reload(db);
      mAccountParams.setShowCommandBar(bShowBar);
      mAccountParams.save(db, "");
    }
    catch (Exception e)
    {
    }

    updateBarVisibility();
  }

  /**
   * Same reload-set-save pattern as toggleCommandBar, for the attendee list.
   */
  protected void toggleParties()
  {
    mbShowParties = !mbShowParties;

    SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
    try
    {
      mAccountParams.reload(db);
      mAccountParams.setShowPartiesEmail(mbShowParties);
      mAccountParams.save(db, "");
    }
    catch (Exception e)
    {
    }

    updatePartyBarVisibility();
  }

  /**
   * Static and reloaded from the account on every display, so it persists across instances.
   */
  protected static boolean mbShowParties = false;

  /**
   * Central renderer: takes the message, resets per-message state and rebuilds header, toolbar and
   * body. It shows the body as HTML in the web view or as text in the scroller. It also starts any
   * needed attachment or S/MIME work and marks the message read.
   */
  private void updateMessageSafe(MailMessage newMessage)
  {
    // After onPause the web view is gone and is rebuilt here; if that still fails nothing is
    // drawn.
    if (mCustomWebView == null)
    {
      createHTMLView();
      if (mCustomWebView == null)
      {
        return;
      }
    }
    mCurrentMessage = newMessage;
    if (mCurrentMessage == null)
    {
      CallLogger.Log("Current message is NULL, returning");
      return;
    }
    // The decrypted cache is kept only for the same MessageID and, under the S/MIME timeout, only
    // while the PIN has not expired.
    if (mEncryptedMessageID == null || mCurrentMessage.MessageID.equals(mEncryptedMessageID) == false || (RuntimeSettings.hasSMIMETimeout() == true && SMIMEUtils.hasSMIMEPINExpired() == true))
    {
      resetEncryptedMessage();
    }
    StartupReceiver.clearSingleNewMessage(this, mAccountParams.isNotifyOnNewEmail(), newMessage.MessageID);

    // Screenshots are blocked for a message whose IRM rights forbid extraction.
    if (mCurrentMessage.IRMCanExtract() == false)
    {
      StoopidHelpers.PreventScreenShots(this.getWindow());
    }

    setupListeners();
    mCurrentMessage.UpdateAttachmentInfoList();
    BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
    mCurrentMessage.refreshAttachmentStatus(provider);
    // Runs before the meeting buttons are chosen, so an attachment-borne invitation shows them on
    // this display.
    checkIfCalendarRequest();

    // Both body views are hidden first; only the one matching the final body format is shown again
    // below.
    mCustomWebView.clearView();
    mCustomWebView.setVisibility(View.GONE);
    updateHeaderColor();
    findViewById(R.id.textScroller).setVisibility(View.GONE);
    try
    {
      Intent ii = getIntent();
      if (ii != null)
      {
        ii.putExtra("windroid.extra.ITEM_ID", (long) mCurrentMessage._id);
      }
      AccountParameters accParams = BaseServiceProvider.getAccountInfo(this, "Exchange Mail");
      bMoveToAny = accParams.isMoveToAnyFolder();
      bNoServerDelete = accParams.isServerDeleteSuppressed();
      bNoServerRead = accParams.isServerReadSuppressed();
      bShowBar = accParams.showCommandBar();
      // Overrides the line above: the bar counts as shown only when the layout also has an options
      // table.
      bShowBar = accParams.showCommandBar() && findViewById(R.id.tblOptions) != null;
      mbShowParties = accParams.showPartiesEmail();
      bDownloadImages = accParams.autoDownloadEmbeddedImages();
      bNextOnDelete = accParams.openNextEmailOnDelete();
      bPrevOnDelete = accParams.openPrevEmailOnDelete();
      bAlwaysExpandFolders = accParams.alwaysExpandFolders();

      updateBarVisibility();
      updatePartyBarVisibility();

      updateContactPhoto();

      TextView subject = (TextView) findViewById(R.id.subject);
      // before setText, which is what makes the links
      if (GlobalPolicies.DisableLinks == true)
      {
        // The autolink mask is cleared before setText, since setText is what creates the links.
        subject.setAutoLinkMask(0);
      }
      if (!StoopidHelpers.isNullOrEmpty(mCurrentMessage.Subject))
      {
        subject.setText(mCurrentMessage.Subject);
      }
      else
      {
        subject.setText("");
      }

      TextView timestamp = (TextView) findViewById(R.id.EmailTimeStamp);
      if (!StoopidHelpers.isNullOrEmpty(mCurrentMessage.ReceivedOn))
      {
        timestamp.setText(DateFormat.format(Constants.getDFMT_DATETIME_NOYEAR(), mCurrentMessage.ReceivedOn));
      }
      else
      {
        timestamp.setText("");
      }
      TextView from = (TextView) findViewById(R.id.EmailFromWho);
      String strAddress = mCurrentMessage.StrFrom;
      if (mCurrentMessage.IsSentItem == true)
      {
        strAddress = mCurrentMessage.StrTo;
      }
      EmailCache.extractAndAdd(mCurrentMessage.StrTo);
      EmailCache.extractAndAdd(mCurrentMessage.StrFrom);
      EmailCache.extractAndAdd(mCurrentMessage.StrCC);

      ArrayList<Addressee> cRecipients = Addressee.ParseAddresses(strAddress);
      StringBuilder sbNames = new StringBuilder();
      if (cRecipients != null && cRecipients.size() > 0)
      {
        appendNames(cRecipients, sbNames);
      }
      else
      {
        if (strAddress != null && strAddress.length() > 0)
        {
          sbNames.append(strAddress);
        }
      }

      // The text set here is replaced below: by the parsed display name, or the raw sender string,
      // or an empty string.
      from.setText(sbNames.toString());

      Addressee contact = new Addressee(strAddress, null);
      if (contact.Name != null && contact.Name.length() > 0)
      {
        from.setText(contact.Name);
      }
      else if (!StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrFrom))
      {
        from.setText(mCurrentMessage.StrFrom);
      }
      else
      {
        from.setText("");
      }
      ImageButton mBtnAttachments = (ImageButton) findViewById(R.id.BtnAttachments);

      // The attachments button appears only when there are attachments other than S/MIME parts.
      if (mCurrentMessage.AttachmentCount > 0 && mCurrentMessage.AttachmentList != null && mCurrentMessage.hasNonSMIMEAttachments())
      {
        mBtnAttachments.setVisibility(View.VISIBLE);
        mBtnAttachments.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if (mCurrentMessage != null)
            {
              long nMessageID = mCurrentMessage._id;
              if (nMessageID != -1)
              {
                Intent ii = new Intent();
                ii.putExtra("windroid.extra.ITEM_ID", nMessageID);
                ii.setAction("windroid.VIEW_ATTACHMENTS");
                startActivity(ii);
              }
            }
          }
        });
      }
      else
      {
        mBtnAttachments.setVisibility(View.GONE);
      }

      ImageButton mBtnSigning = (ImageButton) findViewById(R.id.BtnSigning);
      // Shown when flag bit 0x200 is set, the message is S/MIME signed, or it is IRM protected; a
      // tap opens IRM information for protected mail and certificate validation otherwise.
      if ((mCurrentMessage.MessageFlags & 0x200) == 0x200 || mCurrentMessage.isSMIMESigned() == true || MailMessage.isIRMProtected(mCurrentMessage.IRMFlags) == true)
      {
        mBtnSigning.setVisibility(View.VISIBLE);

        mBtnSigning.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if (mCurrentMessage != null)
            {
              long nMessageID = mCurrentMessage._id;
              if (nMessageID != -1)
              {
                Intent ii = new Intent();
                ii.putExtra("windroid.extra.ITEM_ID", nMessageID);
                if (MailMessage.isIRMProtected(mCurrentMessage.IRMFlags) == false)
                {
                  ii.setAction("windroid.CERT_VALIDATION");
                }
                else
                {
                  ii.setAction("windroid.IRM_INFORMATION");
                }
                startActivity(ii);
              }
            }
          }
        });
      }
      else
      {
        mBtnSigning.setVisibility(View.GONE);
      }

      ImageButton mBtnShowCalendar = (ImageButton) findViewById(R.id.BtnShowCalendar);
      ImageButton mBtnMeeting = (ImageButton) findViewById(R.id.BtnMeeting);
      // A meeting request gets the response and calendar buttons; a cancellation gets the meeting
      // button with the cancel icon, which removes the event after confirmation.
      if (mCurrentMessage.IsMeetingRequest())
      {
        mBtnMeeting.setVisibility(View.VISIBLE);
        final Activity ltrans = this;
        mBtnMeeting.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            respondAppointment(ltrans);
          }
        });

        mBtnShowCalendar.setVisibility(View.VISIBLE);

        mBtnShowCalendar.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            if (mCurrentMessage != null)
            {
              showCalendarForEvent(mCurrentMessage);
            }
          }
        });
      }
      else
      {
        mBtnShowCalendar.setVisibility(View.GONE);

        if (mCurrentMessage.IsMeetingCancel() == true)
        {
          mBtnMeeting.setVisibility(View.VISIBLE);
          mBtnMeeting.setImageResource(R.drawable.meeting_cancel);
          final Activity ltrans = this;
          mBtnMeeting.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View v)
            {
              ViewMessage.cancelAppointmentAfterConfirm(mCurrentMessage, ltrans);
            }
          });

        }
        else
        {
          mBtnMeeting.setVisibility(View.GONE);
        }
      }

      ImageView Flag = (ImageView) findViewById(R.id.imgEmailFlag);
      updateFlag();
      // The flag can be changed only on an operable, non-draft message; the icon is redrawn first
      // regardless.
      if (canOperateOn() == true && mCurrentMessage.isDraftMessage() == false)
      {
        Flag.setVisibility(View.VISIBLE);
        Flag.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {

            setFlag();
          }
        });
      }
      else
      {
        Flag.setVisibility(View.GONE);
      }

      // Layouts without the more/less button let the title bar toggle the attendee list instead;
      // the next block falls back the same way for its container.
      View vMoreLess = (ImageButton) findViewById(R.id.BtnMoreLess);
      if (vMoreLess == null)
      {
        vMoreLess = findViewById(R.id.layTitle);
      }

      vMoreLess.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          toggleParties();
        }
      });

      LinearLayout mBtnMoreLess = (LinearLayout) findViewById(R.id.LayMoreLess);
      if (mBtnMoreLess == null)
      {
        mBtnMoreLess = (LinearLayout) findViewById(R.id.layAttendeeList);
      }


      mBtnMoreLess.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          // The addressee dialog opens only when at least one address field has text.
          if (StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrTo) == false || StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrCC) == false || StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrBCC) == false || StoopidHelpers.isNullOrEmpty(mCurrentMessage.StrFrom) == false)
          {
            showDialog(3);
          }
        }
      });

      ((TextView) findViewById(R.id.txtAttendeeList)).setText(getAddresseeString(mCurrentMessage));

      String body = mCurrentMessage.Body;
      String bodyFormat = mCurrentMessage.BodyFormat;
      // A cached decrypted body overrides the stored one, together with its format.
      if (mEncryptedMessageBody != null)
      {
        body = mEncryptedMessageBody;
        bodyFormat = mEncryptedMessageBodyType;
      }

      // An unprocessed S/MIME message with nothing decrypted, whose body is empty or the fixed
      // server placeholder text, shows a please-wait notice as HTML instead.
      if (mCurrentMessage.isSMIME() == true && mCurrentMessage.isSMIMEUpdated() == false && mEncryptedMessageBody == null && (body == null || body.equals("<html><body><font color=\"red\">The content of this encrypted message cannot be displayed because this version of Microsoft Exchange does not support encrypted S/MIME messages on mobile devices. To view this message, you must open it on a computer using Microsoft Office Outlook.</font></body></html>")))
      {
        body = MainApp.getResString(R.string.this_email_appears_to_contain_signed_or_encrypted_content_s_mime_please_wait_while_we_attempt_to_download_and_process_this_message_);
        bodyFormat = "HTML";
      }

      try
      {
        // When plain-text mail should use the web view: strip tel/http tags and replace content
        // ids, then add links and phone highlights. Newlines become <br/>, and the result is
        // wrapped in an html body with the account's BodyStyle unless "<html" is already present.
        if (bodyFormat != null && !bodyFormat.equalsIgnoreCase("HTML") && accParams.showPlainTextEmailsInWeb())
        {
          String strHtml = StoopidHelpers.removeTelAndHTTPTagsReplaceCID(body);
          strHtml = StoopidHelpers.linkifyString(strHtml);
          strHtml = StoopidHelpers.fixupPhoneHighlights(strHtml, accParams.getNormalizePhoneNumbers());
          strHtml = strHtml.replace("\n", "<br/>\n");
          if (strHtml.contains("<html") == false)
          {
            strHtml = "<html><body style=\"" + accParams.BodyStyle + "\">\n" + strHtml + "</body></html>\n";
          }
          body = strHtml;
          bodyFormat = "HTML";
        }
      }
      catch (Exception e)
      {
      }
      // An expired IRM permission replaces whatever body was chosen with an explanation pointing
      // to the refetch menu item.
      if (mCurrentMessage.isIRMExpired())
      {
        body = MainApp.getResString(R.string._b_the_permission_to_view_this_message_has_expired_b_br_you_might_try_to_re_download_this_message_using_the_refetch_menu_option_);

        bodyFormat = "HTML";
      }
      boolean bDisplayAsHTML = true;


      try
      {
        if (body != null)
        {
          // Text display is used only when the format is not HTML and the body has no closing html
          // tag; e.g. format "Text" with a body containing "</html>" still goes to the web view.
          if ((bodyFormat == null || !(bodyFormat.toLowerCase().equals("HTML".toLowerCase()))) && (!(body.contains("</html")) && !body.contains("</HTML")))
          {
            bDisplayAsHTML = false;
          }

          if (bDisplayAsHTML == true)
          {
            mCustomWebView.setVisibility(View.VISIBLE);
            WebSettings srttigs = mCustomWebView.getSettings();
            srttigs.setCacheMode(WebSettings.LOAD_NO_CACHE);
            srttigs.setJavaScriptEnabled(false);
            srttigs.setBuiltInZoomControls(true);
            srttigs.setSupportZoom(true);
            srttigs.setNeedInitialFocus(false);
            // Network loads are blocked unless the account allows downloading embedded images.
            mCustomWebView.blockNetwork(mAccountParams.autoDownloadEmbeddedImages() == false);

            try
            {
              if (StoopidHelpers.isNullOrEmpty(accParams.TextSize) == false)
              {
                // TextSize holds an enum constant name; an invalid name throws and leaves the
                // previous size.
                srttigs.setTextSize(WebSettings.TextSize.valueOf(accParams.TextSize));
              }
            }
            catch (Exception e)
            {
            }
            boolean bStage = PolicyManager.polRequireStorageCardEncryption(null);

            String strData = body;
            ArrayList<String> cidsIds = new ArrayList<String>();
            // Rewrites each attachment's cid reference to a local file URL and collects the ids
            // that still need downloading.
            for (int i = 0; (mCurrentMessage.Attachments != null) && (i < mCurrentMessage.Attachments.size()); i++)
            {
              AttachmentInfo ai = mCurrentMessage.Attachments.get(i);

              // The default path is cache folder, message _id, unique name; under the
              // storage-encryption policy the staged path is used instead.
              String path = "file://" + AccountParameters.getAttachmentCacheFolder() + File.separator + mCurrentMessage._id + File.separator + ai.AttachmentUniqueName;


              if (bStage == true)
              {
                path = SecurityConfig.getStagedAttachmentPath(ai.AttachmentUniqueName);
                path = "file://" + path;
              }
              // For a message not typed as a meeting request, an undownloaded .ics attachment is
              // queued and skips the cid rewriting.
              if (!MailMessage.IsMeetingRequest(mCurrentMessage.MessageType)
                    && ai.AttachmentName.endsWith(".ics") && !ai.isDownloaded)
              {
                cidsIds.add(ai.AttachmentID);
                UIHelpers.showToast(this, getString(R.string.downloading_calendar_attachment_please_wait_));

                continue;
              }


              if (ai.ContentID == null || ai.ContentID.length() <= 0)
              {
                // no content id: replace references to the attachment name up to the closing quote
                String strContentID = "cid:" + ai.AttachmentName;
                while (strData.contains(strContentID))
                {


                  int indexof = strData.indexOf(strContentID, 0);
                  if (indexof > 0)
                  {
                    int indexof2 = strData.indexOf("\"", indexof);
                    int indexof3 = strData.indexOf("'", indexof);

                    if (indexof2 > 0 || indexof3 > 0)
                    {
                      // The single quote wins when it comes before the double quote.
                      if (indexof3 >= 0 && indexof3 < indexof2)
                      {
                        indexof2 = indexof3;
                      }

                      String cidstr = strData.substring(indexof, indexof2);
                      strData = strData.replace(cidstr, path);
                      // An attachment already on disk, downloading or queued is not queued again,
                      // but the loop keeps replacing remaining occurrences.
                      if (bStage == false && (ai.isDownloaded == true || AttachmentManager.isDownloading(ai.AttachmentID) == true || cidsIds.contains(ai.AttachmentID) == true))
                      {
                        continue;
                      }

                      cidsIds.add(ai.AttachmentID);

                    }
                    else
                    {
                      break;
                    }
                  }
                  else
                  {
                    break;
                  }
                }
                continue;
              }

              // replace content id with cache path
              strData = strData.replace("cid:" + ai.ContentID, path);
              // With staging, every attachment whose cid was rewritten is queued, downloaded or
              // not.
              if (bStage == true)
              {
                cidsIds.add(ai.AttachmentID);
                continue;
              }
              if (ai.isDownloaded == true || AttachmentManager.isDownloading(ai.AttachmentID) == true)
              {
                continue;
              }
              cidsIds.add(ai.AttachmentID);
            }

            // Downloads start only with auto-download on, something queued and no download already
            // running. The callback draws the message again and clears the flag.
            if (bDownloadImages == true && cidsIds.size() > 0 && bImageDownloadStarted == false)
            {
              bImageDownloadStarted = true;

              final Runnable showMsg = new Runnable()
              {
                public void run()
                {
                  CallLogger.Log("refreshing on image download..");
                  updateMessage(mCurrentMessage);

                  bImageDownloadStarted = false;
                }
              };


              CallLogger.Log("Starting attachment download for embedded images");
              AttachmentManager.StartDownLoad(this, showMsg, cidsIds, mCurrentMessage, bStage);
            }

            mCustomWebView.loadDataWithBaseURL("http://", strData.trim(), "text/html", "utf-8", null);

          }
        }
        else
        {
          CallLogger.Log("Message Body is NULL ");
        }
      }
      catch (Throwable t)
      {
        CallLogger.Log("Opening Email Crashed browser :");
        CallLogger.Log(body != null ? body : getString(R.string._none_));
      }

      if ((bDisplayAsHTML == false) && (body != null))
      {
        TextView emailBody = (TextView) findViewById(R.id.EmailBody);
        // Carriage returns are removed so CRLF bodies show single line breaks.
        emailBody.setText(body.replace("\r", ""));
        if (mOriginalTextSize < 0)
        {
          mOriginalTextSize = emailBody.getTextSize();
        }

        try
        {
          // The size always derives from the first captured base; an invalid TextSize name throws
          // and leaves the current size.
          float ftextSize = updateTextSize(mOriginalTextSize, WebSettings.TextSize.valueOf(accParams.TextSize));
          emailBody.setTextSize(TypedValue.COMPLEX_UNIT_PX, ftextSize);
        }
        catch (Exception e)
        {
        }

        findViewById(R.id.textScroller).setVisibility(View.VISIBLE);

      }

      // A null body shows an empty text view rather than the web view.
      if (body == null)
      {
        mCustomWebView.setVisibility(View.GONE);
        TextView emailBody = (TextView) findViewById(R.id.EmailBody);
        emailBody.setText("");
        findViewById(R.id.textScroller).setVisibility(View.VISIBLE);
      }
      // When the body is the localized waiting-for-text-version notice and Direction is not 3, the
      // text version is fetched.
      if ((body != null) && (body.equals(MainApp.Instance.getString(R.string._error_getting_html_view_please_wait_while_a_text_version_is_fetched_)) == true) && (mCurrentMessage.Direction != 3))
      {
        startFetchRest(mCurrentMessage, true);
      }

      // When decryption has been started in the background, the method returns here. Marking read
      // and the fetch button then wait for the refresh DecryptInBG posts afterwards.
      if (mCurrentMessage.isSMIME() == true && mCurrentMessage.isSMIMEUpdated() == false && mEncryptedMessageBody == null)
      {
        BoolWrapper bContinue = new BoolWrapper();
        if (!checkUnsignMessage(mCurrentMessage, bContinue))
        {
          mBtnMeeting.setVisibility(View.GONE);
          mBtnSigning.setVisibility(View.GONE);
        }

        // decryption continues in the background
        if (bContinue.Value == true)
        {
          return;
        }
      }

      // Auto-marking as read is skipped while the PIN screen is showing or when the account
      // disables it.
      if (canOperateOn() == true && PINEntry.isShowingPIN() == false)
        if (accParams.disableAutoMarkRead() == false)
        {
          markAsRead(false);
        }
      // A truncated, non-S/MIME message gets a button that downloads the full body; the button
      // disables itself while fetching.
      if (mCurrentMessage.TruncatedBodySize != 0 && !mCurrentMessage.isSMIME())
      {

        final Button btnfetch = (Button) findViewById(R.id.BtnFetchRest);
        btnfetch.setVisibility(View.VISIBLE);
        btnfetch.setEnabled(true);
        btnfetch.setText(R.string.download_entire_message);
        btnfetch.setOnClickListener(new View.OnClickListener()
        {
          @Override
          public void onClick(View v)
          {
            btnfetch.setEnabled(false);
            btnfetch.setText(R.string.fetching_please_wait_);
            startFetchRest(mCurrentMessage, false);
          }
        });
      }
      else
      {
        findViewById(R.id.BtnFetchRest).setVisibility(View.GONE);
      }
    }
    catch (Exception e)
    {
      CallLogger.Log("Exception opening email view :");
      StackTraceElement[] els = e.getStackTrace();
      // Only the first stack frame is logged with the message.
      String exprStr = els != null ? els[0].toString() : "";
      CallLogger.Log("Exception opening email view :" + e.getMessage() + " at " + exprStr);
    }
  }

  /**
   * A valid PIN records the prompt time, starts the hardware providers and posts a refresh.
   * setValidPIN still runs first, because the refresh is posted to this same main thread. A wrong
   * PIN clears the cache and re-prompts; e.g. the fifth wrong entry closes the activity instead.
   */
  protected void validatePIN(String pin)
  {
    RuntimeSettings rtSettings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
    StringBuilder sb = new StringBuilder();
    if (BaseCertStorageProvider.validatePIN(SMIMECerts.getActiveEncryptionCert(), mAccountParams, pin, sb))
    {
      rtSettings.LastSMIMEPINPromptTime = new Date();
      RuntimeSettings.saveSettings(BaseServiceProvider.getAppDatabase(), rtSettings);
      SMIMEUtils.checkAndInitHardwareProviders(pin);
      bPINOKForThisSession = true;
      updateMessageSafe(new StringBuilder());
      SMIMEUtils.setValidPIN(pin);
    }
    else
    {
      bPINOKForThisSession = false;
      SMIMEUtils.setValidPIN(null);
      resetEncryptedMessage();
      UIHelpers.showToast(MainApp.Instance, getString(R.string.invalid_certificate_pin_entered));
      nSMIMEPINAttempts++;
      if (nSMIMEPINAttempts >= 5)
      {
        finish();
      }
      else
      {
        popupPINForSMIME();
      }
    }
  }

  /**
   * Time the last throttled toast was shown, null until the first one.
   */
  protected Date mLastToast = null;
  private static final long SHORT_TOAST_DURATION = 3000; // 3 seconds

  /**
   * Decrypts an S/MIME attachment in the background and refreshes the view or asks for the PIN
   */
  class DecryptInBG extends AsyncTask<String, Integer, Integer>
  {
    ProgressDialog fetchProgress = null;
    public ViewMessage vwMessage = null;
    public MailMessage msg = null;
    public AttachmentInfo ai = null;
    protected boolean bPopupPIN = false;
    protected StringBuilder sbErr = new StringBuilder();

    @Override
    protected Integer doInBackground(String... params)
    {
      bPopupPIN = decryptFile(msg, ai, sbErr);
      // Databases used on the worker are cleaned up before the task returns.
      BaseServiceProvider.cleanupDatabases();
      return null;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
      super.onPostExecute(result);
      fetchProgress.dismiss();
      if (bPopupPIN)
      {
        popupPINForSMIME();
      }
      else
      {
        updateMessage(sbErr);
      }
    }

    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      fetchProgress = ProgressDialog.show(vwMessage, getString(R.string.please_wait), getString(R.string.decrypting_message_), true);
    }
  }
}
