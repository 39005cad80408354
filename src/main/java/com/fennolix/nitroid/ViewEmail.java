/*
 * Lists mail messages for the open folder, or for all folders, either as a flat paged list or
 * grouped by conversation, and runs read, delete, move, flag, junk, meeting and reply actions on
 * them. onResume wires the buttons and builds the status updater, then updateListForCurrentFolder
 * loads the account options into static fields, looks up the open folder and rebuilds the action
 * bar folder drop-down, and finally refreshList queries the email content URI and installs an
 * adapter, footer and touch handling. The static mSelectionIDs table is the multi-selection shared
 * by the list, the menus and the bulk actions, while tempiitem and tempIsConversationOp carry a
 * single-item target from a context menu through a dialog to its dismiss handler. mSelection,
 * mSelectionOffset and mCurrentLimit carry the scroll position and query window from one requery
 * to the next. Actions write to the local database first, then redraw, update the widgets and,
 * where the account settings allow, request a server refresh.
 */
package com.fennolix.nitroid;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.daemon.AttachmentCleanupThread;
import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.FormDefinitionInfo;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.QuickResponse;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.calendar.EditEvent;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.ListPositionInfo;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.nitroid.settings.PgSettings;
import com.fennolix.nitroid.widgets.MailWidgetProvider;
import com.fennolix.nitroid.widgets.MultiWidgetProvider;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.IntWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class ViewEmail extends DrawerHolderView {

    /**
     * The FILTER_ values are the positions of the choices in filterDialog's list, in the same
     * order, and are saved as RuntimeSettings.EmailFilterMode. refreshList turns each one into an
     * extra SQL condition, except FILTER_CONVERSATIONS, which switches to the grouped expandable
     * list instead. Reordering either the constants or the dialog's item array makes a saved mode
     * show the wrong filter.
     */
    public final static int FILTER_ALL = 0;
    public final static int FILTER_UNREAD = 1;
    public final static int FILTER_FLAGGED = 2;
    public final static int FILTER_ATTACHMENTS = 3;
    public final static int FILTER_CONVERSATIONS = 4;
    public final static int FILTER_IMPORTANCE_HIGH = 5;
    public final static int FILTER_UNFLAGGED = 6;
    public final static int FILTER_FLAGGED_UNREAD = 7;
    /**
     * Static, so it is shared by every instance. updateListForCurrentFolder overwrites it from
     * RuntimeSettings whenever an account is configured, so assigning it directly only lasts until
     * the next reload.
     */
    protected static int mCurrentFilter = FILTER_ALL;
    /**
     * Dialog ids passed to showDialog. onCreateDialog builds the dialog for each id, and
     * onPrepareDialog re-attaches its cancel and dismiss listeners every time it is shown.
     */
    private static final int DLG_FETCH_HISTORY = 0;
    private static final int DLG_CHOOSE_FOLDER = 1;
    private static final int DLG_MOVE_MESSAGES = 2;
    private static final int DLG_SPEAK_MESSAGE = 3;
    private static final int DLG_MEETINGRESPONSE = 4;
    private static final int DLG_CHOOSE_FOLDER_SYNC = 5;
    private static final int DLG_SORT_EMAILS = 6;
    /**
     * Account display and behaviour options, copied from the account parameters by
     * updateListForCurrentFolder and passed into the list adapters and the confirmation texts.
     * They keep their last values while no account is configured.
     */
    static boolean bSupportsFlags = false;
    static boolean bSelectorsEnabled = false;
    static boolean bCheckBoxOnRight = false;
    static boolean bShowSummary = false;
    static boolean bHighlightSender = false;
    static boolean bHighlightUnread = false;
    static boolean bMoveToAny = false;
    static boolean bNoServerDelete = false;
    static boolean bNoServerRead = false;
    static boolean bShowAllFolderView = false;
    static boolean bAlwaysExpandFolders = false;
    /**
     * Multi-selection set keyed by message _id. toggleSelectedID stores each id as its own value,
     * while selectAll replaces the whole table with getAllEmailIDs, whose values are seen flags;
     * the code here reads only the keys. Being static, it outlives a single screen, and it is
     * cleared by searching, by bulk actions and by clearSelections.
     */
    public static Hashtable<Integer, Integer> mSelectionIDs = new Hashtable<Integer, Integer>();

    /**
     * Set by handleSlideEvent when a touch ends and read by the list item click listener that
     * follows. mbFlingLeft is true for the rightward case.
     */
    public boolean mbFlingGesture = false;
    public boolean mbFlingLeft = false;
    /**
     * After refreshList at most one of mAdapter and mSearchAdapter is non-null. Which one it is
     * decides whether list ids are message _ids or search result positions.
     */
    EmailListAdapter mAdapter = null;
    ItemArrayAdapter mSearchAdapter = null;
    /**
     * Created only for the single-pane screen in onResume and set to null on pause or stop, so
     * every use checks for null.
     */
    StatusBarUpdater mSBUpdater = null;
    /**
     * Null stands for the all-folders view, both in the queries and in the title.
     */
    Folder mCurrentFolder = null;
    ArrayList<Folder> mActiveFolders = null;
    /**
     * List position state. mCurrentFirstVisibleItem follows the scroll listener, mSelection is the
     * row to restore after a requery, mSelectionOffset is the pixel offset handed to
     * setSelectionFromTop, and mItemHeight is the height of the last clicked row, used to compute
     * that offset.
     */
    int mCurrentFirstVisibleItem = 0;
    int mSelection = -1;
    int mSelectionOffset = 0;
    int mItemHeight = 0;
    /**
     * Same state for the conversation list. A value of -1 in the group or child field means no
     * child row is to be selected again.
     */
    int mCurrentFirstVisibleItemConv = 0;
    int mCurrentExpandedGroupItemConv = -1;
    int mCurrentSelectedChildItemConv = -1;
    Hashtable<Integer, Folder> mFolderOffsetMap = null;
    /**
     * Target of a single-item move or speak action, carried from the context menu through the
     * dialog's dismiss handler; -1 means a move acts on mSelectionIDs instead.
     * tempIsConversationOp marks the target as a conversation header, in which case every message
     * of that conversation is moved.
     */
    long tempiitem = -1;
    boolean tempIsConversationOp = false;
    /**
     * SQL LIMIT for the list queries. Each press of the footer's next button adds
     * mCurrentIncrement, so 200 becomes 400, then 600.
     */
    final int INITIAL_LIMIT = 200;
    int mCurrentLimit = INITIAL_LIMIT;
    final int INITIAL_INCREMENT = 200;
    int mCurrentIncrement = INITIAL_INCREMENT;
    /**
     * True while the search bar is open. Together with non-empty search text it makes refreshList
     * use the search adapter.
     */
    boolean bSearchMode = false;
    /**
     * Chosen read or unread state. It is stored before a confirmation dialog is shown and read by
     * that dialog's Yes handler.
     */
    public boolean bMarkReadAction = false;
    protected View mFooterView = null;
    /**
     * Meeting message whose response dialog is open. It is set by respondAppointment(long) and
     * used when that dialog is dismissed.
     */
    long mSavedMessageItem = -1;
    /**
     * Touch-down coordinates and uptime of the current gesture, kept between calls of
     * handleSlideEvent.
     */
    float x1_pre = 0.0f;
    float y1_pre = 0.0f;
    long mLastGestureTime = 0;

    // Position of the current folder in the action bar drop-down (0 is all folders, 1 opens the folder chooser)
    private int GetCurrentFolderChoice(ArrayList<Folder> folders) {
        // Example: with recents A, B, C and B open, the result is 3, which is B's index 1 plus the
        // two fixed entries. An open folder missing from the list also gives 0.
        int iCurrentFolderChoice = 0;

        if (null != mCurrentFolder) {
            for (int iCnt = 0; iCnt < folders.size(); iCnt++) {
                if (true == mCurrentFolder.FolderID.equals(folders.get(iCnt).FolderID)) {
                    iCurrentFolderChoice = iCnt + 2;
                    break;
                }
            }
        } else //this is 'all folders'
            iCurrentFolderChoice = 0;
        return iCurrentFolderChoice;
    }

    /**
     * Re-reads the open folder row by its _id when an account is configured and the folder's
     * FolderID equals its DistingiushedName, so refreshList works from current folder data. A
     * failed lookup keeps the old object.
     */
    private void checkAndReloadFolder() {
        if ((mCurrentFolder != null) && (BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail") != null) && (mCurrentFolder.DistingiushedName != null)) {
            // We are only looking for Distingiushed Folders
            if (mCurrentFolder.FolderID.equals(mCurrentFolder.DistingiushedName)) {
                SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true, false);
                try {
                    mCurrentFolder = Folder.getFolderForID(db, mCurrentFolder._id);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Releases the list's data before a new query or when the screen goes away. The cursor is
     * removed from activity management, changeCursor(null) closes it through the adapter, and both
     * adapter references are dropped, which refreshList relies on to start from null fields.
     */
    private void cleanupCursor() {
        if (mAdapter != null) {
            Cursor c = mAdapter.getCursor();
            if (c != null) {
                stopManagingCursor(c);
            }

            mAdapter.changeCursor(null);

            mAdapter = null;
        }

        if (mSearchAdapter != null) {
            mSearchAdapter.clear();
            mSearchAdapter = null;
        }
    }

    private void composeMessage() {
        Intent rIntent = new Intent();
        rIntent.setAction("windroid.SEND_MAIL");
        startActivity(rIntent);
    }

    /**
     * Marks every row of the current list read or unread after a Yes, not only the selected rows.
     * bAll is kept in bMarkReadAction so the click handler can read it after this method has
     * returned.
     */
    private void confirmMarkAll(boolean bAll) {
        bMarkReadAction = bAll;
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(ViewEmail.this);
        aBuilder.setTitle(R.string.confirm_);
        aBuilder.setMessage(bAll ?
                String.format(bNoServerRead ? getString(R.string.are_you_sure_you_want_to_mark_all_messages_as_read_on_device_) : getString(R.string.are_you_sure_you_want_to_mark_all_messages_as_read_), mSelectionIDs.size()) :
                String.format(bNoServerRead ? getString(R.string.are_you_sure_you_want_to_mark_all_messages_as_unread_on_device_) : getString(R.string.are_you_sure_you_want_to_mark_all_messages_as_unread_), mSelectionIDs.size()));


        final Context ctx = ViewEmail.this;

        aBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int leftSide) {
                SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
                try {
                    // Collected at the time of the click from whichever adapter is active, so it
                    // reflects the list as it is shown then.
                    Hashtable<Integer, Integer> ids = getAllEmailIDs();

                    MailMessage M = new MailMessage();
                    Enumeration<Integer> its = ids.keys();
                    while (its.hasMoreElements()) {
                        Integer i = its.nextElement();
                        Integer Seen = ids.get(i);
                        // Rows already in the target state are skipped: marking read skips values
                        // other than 0, and marking unread skips 0. With {5:1, 6:0} and read
                        // chosen, only message 6 is queued and updated.
                        if (bMarkReadAction && Seen != 0 ||
                                (!bMarkReadAction && Seen == 0)) {
                            continue;
                        }
                        if (!bNoServerRead) {
                            // Operation 6 is queued for read and 7 for unread, before the local
                            // IsSeen change. When server reads are suppressed only the local
                            // column changes.
                            MailMessage.queueOperation(db, i.intValue(), (bMarkReadAction ? 6 : 7), false, false, null);
                        }
                        int itemCount = i;
                        boolean bStatus = M.doQuery(db, String.format("Update %s set %s=" + (bMarkReadAction ? "1" : "0") + " where %s=%d", M.getTableName(), "IsSeen", "_id", itemCount), "");
                        if (!bStatus) {
                            Log.e("WND-DBG", "");
                        }
                    }
                    ((Activity) ctx).setTitle(formTitle(db, mCurrentFolder));
                } catch (Exception ex) {
                    Log.e("WND-DBG", "Exception marking message:" + ex.getMessage());
                }

                // Runs even after an exception, so the list and widgets show whatever rows were
                // changed. The refresh is requested only when server operations may have been
                // queued.
                redrawList();
                MailWidgetProvider.forceUpdate(MainApp.Instance);
                MultiWidgetProvider.forceUpdate(MainApp.Instance);

                if (!bNoServerRead) {
                    invokeRefreshThread(true);
                }
            }
        });

        aBuilder.setNegativeButton(R.string.no, null);

        aBuilder.show();
    }

    // app action helpers
    private void confirmMoveMessage(long iItemID, boolean bIsConversationOp) {
        // Stored before showDialog because the dialog's dismiss handler, set in onPrepareDialog,
        // reaches moveItemToFolder through moveItemToFolderConfirm and reads these fields there.
        tempiitem = iItemID;
        tempIsConversationOp = bIsConversationOp;
        showDialog(DLG_MOVE_MESSAGES);
    }

    private void fetchOlderEmail() {
        showDialog(DLG_FETCH_HISTORY);
    }

    /**
     * Builds the window or button title from the folder name and the message counts. Example: a
     * folder named Inbox with a total of 12 gives "Inbox (12)", and a default drafts folder named
     * Drafts with 3 drafts gives "Drafts [3]". Zero counts or a failed count query leave the bare
     * name. A null folder uses the all-folders text and a null FolderID.
     */
    private String formTitle(SQLiteDatabase db, Folder f) {
        String strTitle = getString(R.string._all_folders_);
        if (f != null) {
            strTitle = f.Name;
        }

        IntWrapper total = new IntWrapper(0);
        IntWrapper drafts = new IntWrapper(0);

        if (MailMessage.getMessageCounts(db, f != null ? f.FolderID : null, drafts, total, f != null ? f.isDefaultDrafts() : false)) {
            if (f != null && f.isDefaultDrafts() && drafts.Value > 0) {
                strTitle += " [" + drafts.Value + "]";
            } else if (total.Value > 0) {
                strTitle += " (" + total.Value + ")";
            }
        }
        return strTitle;
    }

    /**
     * Returns the Name of the first parsed address. When parsing gives nothing, non-null input
     * comes back unchanged and null becomes an empty string.
     */
    public static CharSequence formatFromWho(String strWho) {
        ArrayList<Addressee> alWho = Addressee.ParseAddresses(strWho);
        if (alWho != null && alWho.size() >= 1) {
            strWho = alWho.get(0).Name;
        } else if (strWho == null) {
            strWho = "";
        }

        return strWho;
    }

    /**
     * Joins the Names of all parsed addresses with ", ", so two addressees named A and B give "A,
     * B". Input that parses to nothing is handled as in formatFromWho.
     */
    public static CharSequence formatToWho(String strWho) {
        ArrayList<Addressee> alWho = Addressee.ParseAddresses(strWho);
        if (alWho != null && alWho.size() >= 1) {
            strWho = "";
            for (int iIndex = 0; iIndex < alWho.size(); iIndex++) {
                if (strWho.length() != 0) {
                    strWho += ", ";
                }

                strWho += alWho.get(iIndex).Name;
            }
        } else if (strWho == null) {
            strWho = "";
        }

        return strWho;
    }

    /**
     * Maps each listed message _id to its seen flag: the raw IsSeen value from the cursor, or 1 or
     * 0 in search mode, where every result is looked up in the app database by ObjectID. Any
     * exception ends the scan and returns the entries gathered so far. With no rows, or no
     * adapter, the table is empty.
     */
    private Hashtable<Integer, Integer> getAllEmailIDs() {
        Hashtable<Integer, Integer> results = new Hashtable<Integer, Integer>();
        if (mAdapter != null && mAdapter.getCount() > 0) {
            try {
                // I have a flattened structure of the list
                Cursor c = mAdapter.getCursor();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Columns 0 and 4 are _id and IsSeen in refreshList's projection, whose
                    // leading columns are the same with or without Summary. Changing that order
                    // changes what is read here.
                    results.put(c.getInt(0), (int) (c.getInt(4)));
                    c.moveToNext();
                }
            } catch (Exception ex) {
            }
        } else if (mSearchAdapter != null && mSearchAdapter.getCount() > 0) {
            try {
                // I have a flattened structure of the list
                SQLiteDatabase app = BaseServiceProvider.getAppDatabase();
                int Count = mSearchAdapter.getCount();
                for (int i = 0; i < Count; i++) {
                    ObjectRef r = (ObjectRef) mSearchAdapter.getItem(i);
                    MailMessage m = MailMessage.getMessageForMessageIDCompact(app, r.ObjectID);
                    results.put(m._id, (m.IsSeen ? 1 : 0));
                }
            } catch (Exception ex) {
            }
        }
        return results;
    }

    /**
     * Formats only the date, without the year, using the pattern from Constants.
     */
    public static String getDateOnly(long iDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(iDate));

        return DateFormat.format(Constants.getDFMT_LONGDATE_NOYEAR(), cal.getTime()).toString();
    }

    /**
     * A timestamp on the same calendar day as now, in the device's default calendar, shows only
     * the time. Any other day, even yesterday, shows the date and time without the year.
     */
    public static String getDateString(long iDate) {
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTime(new Date(iDate));

        // if the person received it today, only display today time
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            return DateFormat.format(Constants.getDFMT_TIME(), cal.getTime()).toString();
        }

        return DateFormat.format(Constants.getDFMT_DATETIME_NOYEAR(), cal.getTime()).toString();
    }

    /**
     * Same as getDateString, except that other days show only the date without the year.
     */
    public static String getDateStringShort(long iDate) {
        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTime(new Date(iDate));

        // if the person received it today, only display today time
        if (cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                cal.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            return DateFormat.format(Constants.getDFMT_TIME(), cal.getTime()).toString();
        }

        return DateFormat.format(Constants.getDFMT_DATE_NOYEAR(), cal.getTime()).toString();
    }

    /**
     * Full message for a list id, or null when the lookup throws.
     */
    private MailMessage getEmailItem(long iItemID) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
        try {
            return MailMessage.getMessageForID(db, iItemID);
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Converts a list id into a message _id for the context menu handlers, which do nothing when
     * the result is -1.
     */
    private int getRealItemID(long id) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
        try {
            // In search mode the list id is a position in the search results. Only ObjectType 1
            // entries are turned into a message _id; anything else there returns -1.
            if (mSearchAdapter != null) {
                ObjectRef orf = (ObjectRef) mSearchAdapter.getItem((int) id);
                if (orf.ObjectType == 1) {
                    CallLogger.Log("Start email view");
                    MailMessage m = MailMessage.getMessageForMessageIDCompact(db, orf.ObjectID);
                    return (int) m._id;
                }
            }
        } catch (Exception ex) {
        }
        // Outside search mode the id is already the message _id and is narrowed to int. In search
        // mode any failure, including an entry that is not a message, gives -1.
        return mSearchAdapter != null ? -1 : (int) id;
    }

    /**
     * Detaches the footer, ignoring the exception when it is not attached, and hides its inner
     * layout.
     */
    private void hideFooterLayout() {
        ListView l = (ListView) findViewById(R.id.lstEmails);
        try {
            l.removeFooterView(mFooterView);
        } catch (Exception ex) {
        }

        // mFooterView is inflated once in onCreate and reused across requeries, so this method and
        // showFooterLayout only toggle it and attach it again.
        LinearLayout ll = (LinearLayout) mFooterView.findViewById(R.id.lytLayout);
        ll.setVisibility(View.GONE);
    }

    /**
     * Membership test on the shared selection table. Only the keys matter; the stored value is
     * ignored.
     */
    public static boolean isIdSelected(Integer id) {
        return (mSelectionIDs.containsKey(id));
    }

    /**
     * Marks one message seen locally whenever the message exists. A server operation is queued,
     * followed by widget updates and a refresh, only when the message was unseen, the run mode is
     * not 3 and server reads are not suppressed.
     */
    private void markItemSeen(long iItemID) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
        boolean syncRequired = false;
        try {
            MailMessage m = MailMessage.getMessageForIDCompact(db, iItemID);
            if (m != null) {
                if (!m.IsSeen && LicenseHelpers.getRunMode() != 3 && !bNoServerRead) {
                    // Mark message as seen
                    MailMessage.queueOperation(db, iItemID, 6, false, false, null);
                    syncRequired = true;
                }

                boolean bStatus = m.doQuery(db, String.format("Update %s set %s=1 where %s=%d", m.getTableName(), "IsSeen", "_id", iItemID), "");
                if (!bStatus) {
                    Log.e("WND-DBG", "");
                }
                setTitle(formTitle(db, mCurrentFolder));
            }
        } catch (Exception ex) {
            // The return still runs the finally block, so queued work is still followed by a
            // refresh.
            return;
        } finally {
            if (syncRequired) {
                MailWidgetProvider.forceUpdate(MainApp.Instance);
                MultiWidgetProvider.forceUpdate(MainApp.Instance);
                invokeRefreshThread(true);
            }
        }
    }

    /**
     * Conversation headers get only read, unread, delete and move. The menu item ids are the
     * string resource ids, which onContextItemSelected compares against. Lite builds and a missing
     * message get an empty menu.
     */
    private void onConversationContextMenuRequested(ContextMenu menu, MailMessage m) {
        if (!LicenseHelpers.IsLite() && m != null) {
            menu.add(0, R.string.cmenu_email_mark_read, 2, R.string.cmenu_email_mark_read);
            menu.add(0, R.string.cmenu_email_mark_unread, 3, R.string.cmenu_email_mark_unread);

            menu.add(0, R.string.cmenu_email_delete, 4, R.string.cmenu_email_delete);
            menu.add(0, R.string.cmenu_email_move, 5, R.string.cmenu_email_move);
        }
    }

    /**
     * Copies the meeting's start, end, ID, subject, sender, body and recipients into a new Event,
     * passes it to EditEvent.setProposalEvent and then starts the edit screen. A missing message
     * or an exception does nothing.
     */
    private void proposeNewTime(long iItemID) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);

        try {
            MailMessage m = MailMessage.getMessageForIDCompact(db, iItemID);

            if (m != null) {
                Event e = new Event();

                e.StartDateTime = m.MeetingStart;
                e.EndDateTime = m.MeetingEnd;
                e.EventChangeKey = m.MeetingID;
                e.Subject = m.Subject;
                e.Organizers = m.StrFrom;
                e.Body = m.Body;
                e.Attendees = m.StrTo;
                EditEvent.setProposalEvent(e);

                Intent rIntent = new Intent();
                rIntent.setAction("windroid.EDIT_EVENT");
                startActivity(rIntent);
            }
        } catch (Exception ex) {
        }
    }

    protected static void removeSelectedID(Integer id) {
        if (mSelectionIDs.containsKey(id)) {
            mSelectionIDs.remove(id);
        }
    }

    /**
     * Opens the folder chooser only when at least one selectable folder was loaded.
     */
    private void selectFolder() {
        if (mActiveFolders != null && mActiveFolders.size() >= 1) {
            showDialog(DLG_CHOOSE_FOLDER);
        }
    }

    /**
     * Attaches the footer and shows the next button, labelled with count filled into the
     * show_next_d_items text, for example 200.
     */
    private void setFooterButtonText(int count) {
        showFooterLayout();
        TextView tv = (TextView) mFooterView.findViewById(R.id.txtStatus);
        tv.setVisibility(View.GONE);
        Button b = (Button) mFooterView.findViewById(R.id.btnNext);
        b.setVisibility(View.VISIBLE);
        b.setText(String.format(getString(R.string.show_next_d_items), count));
    }

    /**
     * Removes the footer from the list, then switches its contents to the status text with the
     * next button hidden.
     */
    private void setFooterStatusText(String footerText) {
        hideFooterLayout();

        TextView tv = (TextView) mFooterView.findViewById(R.id.txtStatus);
        tv.setVisibility(View.VISIBLE);
        tv.setText(footerText);

        Button b = (Button) mFooterView.findViewById(R.id.btnNext);
        b.setVisibility(View.GONE);
    }

    public static void showEmailOptions(Context ctx) {
        Intent rIntent = new Intent();
        rIntent.setAction("windroid.EMAIL_OPTIONS");
        ctx.startActivity(rIntent);
    }

    /**
     * Removing the footer first keeps it attached once, since each addFooterView call would
     * otherwise add it again.
     */
    private void showFooterLayout() {
        ListView l = (ListView) findViewById(R.id.lstEmails);
        try {
            l.removeFooterView(mFooterView);
        } catch (Exception ex) {
        }

        l.addFooterView(mFooterView, null, true);

        LinearLayout ll = (LinearLayout) mFooterView.findViewById(R.id.lytLayout);
        ll.setVisibility(View.VISIBLE);
    }

    public static void showServerSearch(Context ctx) {
        Intent rIntent = new Intent();
        rIntent.setAction("windroid.EMAIL_SEARCH");
        ctx.startActivity(rIntent);
    }

    private void speakMail(long iItemID) {
        tempiitem = iItemID;
        tempIsConversationOp = false;
        showDialog(DLG_SPEAK_MESSAGE);
    }

    /**
     * Opens the single-message screen for the given _id through an intent action. The CallLogger
     * lines bracket the startActivity call.
     */
    public static void startEmailView(Activity ctx, long iItemID) {
        Intent rIntent = new Intent();

        rIntent.putExtra("windroid.extra.ITEM_ID", iItemID);
        rIntent.setAction("windroid.VIEW_MESSAGE");
        CallLogger.Log("Calling start activity");
        ctx.startActivity(rIntent);
        CallLogger.Log("DONE Calling start activity");
    }

    /**
     * Flips the membership of id and returns the new state, which is true when the id was just
     * added.
     */
    protected static boolean toggleSelectedID(Integer id) {
        boolean bSelected = false;
        if (mSelectionIDs.containsKey(id)) {
            mSelectionIDs.remove(id);
            bSelected = false;
        } else {
            mSelectionIDs.put(id, id);
            bSelected = true;
        }

        return bSelected;
    }

    /**
     * Keeps the folders whose FolderType is null or equals "IPF.Note" ignoring case, in their
     * original order. The input list is left unchanged.
     */
    public static ArrayList<Folder> trimNonSelectableFolders(ArrayList<Folder> folders) {
        ArrayList<Folder> alResults = new ArrayList<Folder>();

        for (int iIndex = 0; iIndex < folders.size(); iIndex++) {
            if (null == folders.get(iIndex).FolderType || folders.get(iIndex).FolderType.equalsIgnoreCase("IPF.Note"))
                alResults.add(folders.get(iIndex));
        }

        return alResults;
    }

    /**
     * Queues a flag change, writes the new FlagStatus locally and refreshes the title. The finally
     * block redraws, shows a toast and requests an instant refresh even when the update threw.
     * onContextItemSelected passes 2 for set, 1 for complete and 0 for clear.
     */
    private void updateFlag(long iItemID, int iFlagStatus) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = new MailMessage();
            MailMessage.queueFlagOperation(db, iItemID, iFlagStatus);

            boolean bStatus = m.doQuery(db, String.format("Update %s set %s=" + iFlagStatus + " where %s=%d", m.getTableName(), "FlagStatus", "_id", iItemID), "");
            if (!bStatus) {
                Log.e("WND-DBG", "");
            }

            setTitle(formTitle(db, mCurrentFolder));
        } catch (Exception ex) {
            Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
        } finally {
            redrawList();

            Toast.makeText(ViewEmail.this, R.string.updating_message_flag, Toast.LENGTH_SHORT).show();
            invokeRefreshThread(true);

        }
    }

    /**
     * The folder button is written only while the options row is visible; on the action-bar path
     * that row is hidden and the title is not written here.
     */
    private void updateFolderName(SQLiteDatabase app) {
        View v = (View) findViewById(R.id.tblOptions);
        if (v != null) {
            if (v.getVisibility() == View.VISIBLE) {
                Button btnFolder = (Button) findViewById(R.id.btnFolder);
                btnFolder.setText(formTitle(app, mCurrentFolder));
            }
        }
    }

    /**
     * Reloads everything that depends on the account and the open folder, then requeries. Without
     * an account only the status bar text is set and the list is left as it is. With one, the
     * filter mode and display options are copied into the static fields, the open folder is looked
     * up from the account's CurrentOpenFolder, the selectable enabled folders are loaded, the
     * action bar drop-down is rebuilt when the bar is showing, and refreshList runs last so it
     * sees all of this.
     */
    private void updateListForCurrentFolder() {
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        if (bsp == null) {
            if (mSBUpdater != null) {
                mSBUpdater.setStatusValues(this.getString(R.string.account_not_configured_), this.getString(R.string.please_setup_an_account_first_));
            }
        } else {
            RuntimeSettings Settings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
            mCurrentFilter = Settings.EmailFilterMode;
            bSupportsFlags = bsp.supportsFlags();
            bShowSummary = bsp.mAccountParams.isShowEmailSummary();
            bSelectorsEnabled = bsp.mAccountParams.isSelectorEnabled();
            bCheckBoxOnRight = bsp.mAccountParams.checkBoxOnRight();
            bHighlightSender = bsp.mAccountParams.isHighlightSender();
            bHighlightUnread = bsp.mAccountParams.getHighlightUnread();
            bMoveToAny = bsp.mAccountParams.isMoveToAnyFolder();
            bNoServerDelete = bsp.mAccountParams.isServerDeleteSuppressed();
            bNoServerRead = bsp.mAccountParams.isServerReadSuppressed();
            bAlwaysExpandFolders = bsp.mAccountParams.alwaysExpandFolders();

            SQLiteDatabase db2 = BaseServiceProvider.getDatabase(this, true);
            try {
                String curopenfolder = bsp.mAccountParams.CurrentOpenFolder;
                // A null CurrentOpenFolder means the all-folders view. An exception here leaves
                // the previous folder and folder list in place.
                mCurrentFolder = (curopenfolder != null) ? Folder.getFolderForFolderID(db2, bsp.mAccountParams.CurrentOpenFolder) : null;
                mActiveFolders = Folder.getEnabledFolders(db2);
                // the mail only activity needs to only have folders of type mail
                mActiveFolders = trimNonSelectableFolders(mActiveFolders);

            } catch (Exception ex) {
            }

            // With a visible action bar the folder choice moves into the bar's list navigation, so
            // the options row in the layout is hidden.
            ActionBar b = this.getActionBar();
            if (b != null && b.isShowing()) {
                // Have to hide the drop down
                View v = (View) findViewById(R.id.tblOptions);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }

                b.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                // Up to 20 recently used folders. A null result becomes an empty list, so only the
                // two fixed entries remain.
                ArrayList<Folder> folders = Folder.getLastFolders(BaseServiceProvider.getAppDatabase(), 20, true, true);
                if (folders == null)
                    folders = new ArrayList<Folder>();

                if (mCurrentFolder != null) {
                    boolean isMatch = false;
                    for (int iCnt = 0; iCnt < folders.size(); iCnt++) {
                        if (folders.get(iCnt).FolderID.equals(mCurrentFolder.FolderID)) {
                            isMatch = true;
                            break;
                        }
                    }
                    // The open folder is put first when it is not among the recents, so
                    // GetCurrentFolderChoice can find a position for it.
                    if (false == isMatch) folders.add(0, mCurrentFolder);
                }

                final DropDownFolders folders2 = new DropDownFolders(folders, mCurrentFolder);
                b.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME);

                // Action Bar Callback
                getActionBar().setListNavigationCallbacks(folders2,
                        new ActionBar.OnNavigationListener() {
                            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                                // Choosing the entry that is already current does nothing. This
                                // also covers the callback that setSelectedNavigationItem below
                                // can trigger, which would otherwise reload the folder a second
                                // time.
                                if (itemPosition != GetCurrentFolderChoice(folders2.Recents)) {
                                    if (itemPosition == 0) {
                                        setChosenFolder(null);
                                    } else if (itemPosition == 1) {
                                        if (mAccountParams.SlideOutFolders()) {
                                            ShowFolderPopup();
                                        } else {
                                            folderDialog();
                                        }
                                    } else {
                                        // Entries after the two fixed ones map back to the recents
                                        // list by subtracting 2, so position 4 opens the third
                                        // recent folder.
                                        setChosenFolder(folders2.Recents.get(itemPosition - 2));
                                    }
                                }

                                return false;
                            }
                        });

                getActionBar().setSelectedNavigationItem(GetCurrentFolderChoice(folders));
            }

            refreshList();
        }
    }

    /**
     * True when neither adapter exists or both are empty. onCreateOptionsMenu uses it to disable
     * select-all.
     */
    public boolean cannotSelectAll() {
        boolean b = false;

        if ((mAdapter == null || mAdapter.getCount() == 0) && (mSearchAdapter == null || mSearchAdapter.getCount() == 0)) {
            b = true;
        }

        return b;
    }

    /**
     * parent is not read. The sync chooser's dismiss handler saves the changed folders through
     * setSyncFolders.
     */
    void chooseFolders(ViewEmail parent) {
        showDialog(DLG_CHOOSE_FOLDER_SYNC);
    }

    @Override
    protected void clearSelections() {
        mSelectionIDs.clear();
        redrawList();
        startEmailMultiselect();
    }

    /**
     * Deletes at once when the account skips delete confirmations. Otherwise it asks first, with
     * wording for a conversation or a message and for device-only deletion.
     */
    protected void confirmDeleteItem(final long itemid, final boolean bIsConversationOp) {
        if (mAccountParams.noDeleteConfirmation()) {
            deleteItem(itemid, bIsConversationOp);
        } else {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(ViewEmail.this);
            aBuilder.setTitle(R.string.delete_);
            if (bIsConversationOp) {
                aBuilder.setMessage(bNoServerDelete ? getString(R.string.are_you_sure_you_want_to_delete_the_selected_conversation_from_device_) : getString(R.string.are_you_sure_you_want_to_delete_the_selected_conversation_));
            } else {
                aBuilder.setMessage(bNoServerDelete ? getString(R.string.are_you_sure_you_want_to_delete_the_selected_message_from_device_) : getString(R.string.are_you_sure_you_want_to_delete_the_selected_message_));
            }

            aBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int leftSide) {
                    deleteItem(itemid, bIsConversationOp);
                }
            });

            aBuilder.setNegativeButton(R.string.no, null);

            aBuilder.show();
        }
    }

    /**
     * Passes null so deleteMessagesBackGround works on a copy of the current selection. An empty
     * selection only shows an error.
     */
    public void confirmDeleteSelections() {
        if (mSelectionIDs.size() < 1) {
            UIHelpers.showMessage(getString(R.string.error), getString(R.string.nothing_is_selected_), this);
        } else {
            if (mAccountParams.noDeleteConfirmation()) {
                deleteMessagesBackGround(null);
            } else {
                AlertDialog.Builder aBuilder = new AlertDialog.Builder(ViewEmail.this);
                aBuilder.setTitle(R.string.delete_);
                aBuilder.setMessage(String.format(bNoServerDelete ?
                                getString(R.string.are_you_sure_you_want_to_delete_the_selected_d_messages_from_device_) :
                                getString(R.string.are_you_sure_you_want_to_delete_the_selected_d_messages_),
                        mSelectionIDs.size()));

                aBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int leftSide) {
                        deleteMessagesBackGround(null);
                    }
                });

                aBuilder.setNegativeButton(R.string.no, null);

                aBuilder.show();
            }
        }
    }

    /**
     * Shows a confirmation with the selection count. The chosen state goes into bMarkReadAction
     * because the Yes handler runs after this method has returned.
     */
    public void confirmMarkSelections(boolean bRead) {
        if (mSelectionIDs.size() < 1) {
            UIHelpers.showMessage(getString(R.string.error), getString(R.string.nothing_is_selected_), this);
        } else {
            bMarkReadAction = bRead;
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(ViewEmail.this);
            aBuilder.setTitle(R.string.confirm_);
            aBuilder.setMessage(bRead ?
                    String.format(bNoServerRead ?
                            getString(R.string.are_you_sure_you_want_to_mark_the_selected_d_messages_as_read_on_device_) :
                            getString(R.string.are_you_sure_you_want_to_mark_the_selected_d_messages_as_read_), mSelectionIDs.size()) :
                    String.format(bNoServerRead ?
                            getString(R.string.are_you_sure_you_want_to_mark_the_selected_d_messages_as_unread_on_device_) :
                            getString(R.string.are_you_sure_you_want_to_mark_the_selected_d_messages_as_unread_), mSelectionIDs.size()));

            aBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int leftSide) {
                    markSelections(bMarkReadAction);
                }
            });

            aBuilder.setNegativeButton(R.string.no, null);

            aBuilder.show();
        }
    }

    /**
     * An empty selection shows an error. Otherwise the move dialog opens, and its dismiss handler
     * chooses between a single item and the selection by tempiitem.
     */
    public void confirmMoveMessages() {
        if (mSelectionIDs.size() < 1) {
            UIHelpers.showMessage(getString(R.string.error), getString(R.string.nothing_is_selected_), this);
        } else {
            showDialog(DLG_MOVE_MESSAGES);
        }
    }

    /**
     * A fling on a row deletes that one message, going through the usual confirmation.
     */
    @Override
    protected void customFlingRight(long itemid) {
        confirmDeleteItem(itemid, false);
    }

    /**
     * Marks one message for deletion and cleans up its attachments. The finally block drops it
     * from the selection, redraws, shows a toast, updates the widgets and, when server deletion is
     * allowed, requests an instant refresh.
     */
    protected void deleteItem(long iItemID) {

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = MailMessage.getMessageForIDCompact(db, iItemID);

            // Mode 30 when server deletion is allowed and the message exists with a Direction
            // other than 2, otherwise 40. Example: server deletion allowed and Direction 1 gives
            // 30; Direction 2, a missing message or suppressed server deletion gives 40.
            MailMessage.markForDeletion(db, "_id=" + iItemID,
                    (!bNoServerDelete && m != null && m.Direction != 2 ? 30 : 40));
            setTitle(formTitle(db, mCurrentFolder));

            AttachmentCleanupThread.deleteAttachmentForMail(iItemID);
        } catch (Exception ex) {
            Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
        } finally {
            removeSelectedID((int) iItemID);
            redrawList();

            Toast.makeText(this, R.string.message_marked_for_deletion, Toast.LENGTH_SHORT).show();
            MailWidgetProvider.forceUpdate(MainApp.Instance);
            MultiWidgetProvider.forceUpdate(MainApp.Instance);
            if (!bNoServerDelete) {
                invokeRefreshThread(true);
            }
        }
    }

    /**
     * A conversation header deletes every message in its conversation one at a time through
     * deleteItem(long), so each message gets its own toast, widget update and refresh request.
     */
    protected void deleteItem(long itemID, boolean bIsConversationOp) {
        if (!bIsConversationOp) {
            deleteItem(itemID);
        } else {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
            try {
                ArrayList<MailMessage> msgs = MailMessage.getMessagesInSameConversation(db, itemID);
                if (msgs != null) {
                    for (MailMessage message : msgs)
                        deleteItem(message._id);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Marks every id in ht for deletion with one statement, mode 40 when server deletion is
     * suppressed and 30 otherwise. cleanupDatabases then runs whatever happened, and the shared
     * selection is cleared. It runs on the background thread started by deleteMessagesBackGround.
     */
    protected void deleteMessages(Hashtable<Integer, Integer> ht) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = new MailMessage();
            Enumeration<Integer> ee = ht.keys();
            String whereClause = "_id IN (";
            while (ee.hasMoreElements()) {
                int itemCount = ee.nextElement();
                whereClause = whereClause + itemCount + ",";
            }

            // The trailing comma is replaced by ")", so ids 4 and 9 give "_id IN (4,9)".
            whereClause = whereClause.substring(0, whereClause.length() - 1) + ")";

            MailMessage.markForDeletion(db, whereClause, (bNoServerDelete ?
                    40 : 30));
        } catch (Exception ex) {
            Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
        } finally {
            BaseServiceProvider.cleanupDatabases();
        }

        mSelectionIDs.clear();
    }

    /**
     * Deletes a set of messages in two stages. On the calling thread the attachments are cleaned
     * up, the rows get Direction=3 so the list queries, which select Direction 1 (or 1 and 2 for
     * drafts), stop showing them, and the selection is cleared and the list redrawn. A
     * low-priority thread then runs deleteMessages and posts TheActualUpdate to the handler, which
     * handles the refresh, the multiselect bar, the widgets and the title.
     */
    protected void deleteMessagesBackGround(Hashtable<Integer, Integer> ht) {
        // Created on the calling thread, so TheActualUpdate runs on that thread's looper.
        // TheActualUpdate is only posted as a Runnable and is not started as a thread.
        final Handler updateHandler = new Handler();
        final Thread TheActualUpdate = new Thread() {
            public void run() {
                try {
                    if (!ViewEmail.bNoServerDelete) {
                        invokeRefreshThread(true);
                    }

                    startEmailMultiselect();
                    MailWidgetProvider.forceUpdate(MainApp.Instance);
                    MultiWidgetProvider.forceUpdate(MainApp.Instance);

                    SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
                    updateFolderName(db);

                    if (ViewEmail.this.bSearchMode) {
                        ViewEmail.this.redrawList();
                    }
                } catch (Throwable t) {
                }
            }
        };

        Hashtable<Integer, Integer> tt = ht;
        if (tt == null) {
            // A copy, because clearSelections below empties the shared table before the background
            // thread reads the ids.
            tt = (Hashtable<Integer, Integer>) mSelectionIDs.clone();
        }
        Enumeration<Integer> ee = tt.keys();
        String whereClause = "_id IN (";
        while (ee.hasMoreElements()) {
            int itemCount = ee.nextElement();
            whereClause = whereClause + itemCount + ",";
            AttachmentCleanupThread.deleteAttachmentForMail(itemCount);
        }

        whereClause = whereClause.substring(0, whereClause.length() - 1) + ")";

        // Hide the messages right away, the actual deletion runs in the background
        MailMessage m = new MailMessage();
        String sql = "update " + m.getTableName() + " set Direction=3 where " + whereClause;
        m.doQuery(BaseServiceProvider.getDatabase(MainApp.Instance, false), sql, null);

        // Clears the selection, redraws without the hidden rows and updates the multiselect bar
        // before the slower deletion finishes.
        clearSelections();

        final Hashtable<Integer, Integer> selIDs = tt;
        Thread newt = new Thread() {
            public void run() {
                deleteMessages(selIDs);

                updateHandler.post(TheActualUpdate);
            }
        };

        newt.setPriority(Thread.MIN_PRIORITY);
        newt.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        try {
            // The search key toggles the search bar on key down and is consumed. Any exception
            // during dispatch is swallowed and reported as unhandled.
            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
                toggleSearch();
                return true;
            }

            return super.dispatchKeyEvent(event);
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Offers the saved quick responses for a message that may be replied to without opening it.
     * Picking one sends it at once through sendResponse. With no saved responses no dialog
     * appears.
     */
    public void doQuickReply(final Context ctx, final long iItemID) {
        if (MailMessage.checkCanReplyWithoutViewing(this, iItemID)) {
            AlertDialog.Builder aBuilder = new AlertDialog.Builder(ctx);
            aBuilder.setTitle(R.string.select_response);
            QuickResponse s = new QuickResponse();
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, true);
            final ArrayList responses = s.loadAll(db);

            if (responses != null && responses.size() >= 1) {
                ArrayList<CharSequence> items = new ArrayList<CharSequence>();
                for (int iIndex = 0; iIndex < responses.size(); iIndex++) {
                    items.add(((QuickResponse) responses.get(iIndex)).Response);
                }
                aBuilder.setSingleChoiceItems(StoopidHelpers.getCharSequenceArray(items), -1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int leftSide) {
                                sendResponse(ctx, (QuickResponse) responses.get(leftSide), iItemID);
                                dialog.dismiss();
                            }
                        });

                aBuilder.setNegativeButton(R.string.cancel, null);
                aBuilder.show();
            }
        }
    }

    @Override
    public void doRefreshView() {
        redrawList();
    }

    public void doSort() {
        showDialog(DLG_SORT_EMAILS);
    }

    /**
     * Shows the status bar, then asks the account provider on a new thread for nDays of history,
     * reporting progress through mSBUpdater. The value comes from the fetch dialog, which was
     * created with the range 1 to MaxDays. Databases are closed in finally whatever happens.
     */
    protected void fetchOlderEmails(final int nDays) {
        LinearLayout l = (LinearLayout) findViewById(R.id.StatusBar);
        l.setVisibility(View.VISIBLE);

        final Context ctx = this;
        Thread t = new Thread() {
            public void run() {
                try {
                    BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail");
                    if (bsp != null) {
                        StringBuilder serverVersion = new StringBuilder();
                        bsp.getEmailHistory(mSBUpdater, nDays, serverVersion);

                        if (mSBUpdater != null) {
                            mSBUpdater.onCompleted();
                        }
                    }
                } catch (Exception ex) {
                } finally {
                    BaseServiceProvider.cleanupDatabases();
                }
            }
        };

        t.start();
    }

    /**
     * The chosen index is saved as EmailFilterMode, and updateListForCurrentFolder reads it back
     * into mCurrentFilter and requeries. On the two-pane screen the first row of the new list is
     * then shown on the right pane, except under the unread filter or with an empty list, which
     * show a blank pane.
     */
    public void filterDialog() {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(ViewEmail.this);
        aBuilder.setTitle(R.string.show_messages);

        final Context ctx = ViewEmail.this;
        aBuilder.setSingleChoiceItems(new CharSequence[]{
                        getString(R.string.all),
                        getString(R.string.unread),
                        getString(R.string.flagged),
                        getString(R.string.with_attachments),
                        getString(R.string.conversations),
                        getString(R.string.high_importance),
                        getString(R.string.unflagged),
                        getString(R.string.flagged_or_unread)
                }, mCurrentFilter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int leftSide) {
                        RuntimeSettings Settings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(ctx);
                        Settings.EmailFilterMode = leftSide;

                        SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, true);
                        try {
                            RuntimeSettings.saveSettings(db, Settings);
                        } catch (Exception ex) {
                        }

                        dialog.dismiss();
                        updateListForCurrentFolder();

                        if (mBigParent != null) {
                            // mCurrentFilter and mAdapter already hold the new filter and list
                            // here, since updateListForCurrentFolder ran just before.
                            if (mCurrentFilter != FILTER_UNREAD && mAdapter != null && mAdapter.getCount() > 0) {
                                // Instantly open the first view
                                long iItemID = mAdapter.getItemId(0);
                                mBigParent.showMailOnPane(iItemID);
                            } else {
                                mBigParent.showBlankScreen(false);
                            }
                        }
                    }
                });

        aBuilder.setNegativeButton(R.string.cancel, null);
        aBuilder.show();
    }

    public void folderDialog() {
        showDialog(DLG_CHOOSE_FOLDER);
    }

    protected void forwardMessage(long iItemID) {
        if (MailMessage.checkCanReplyWithoutViewing(this, iItemID)) {
            Intent rIntent = new Intent();
            rIntent.putExtra("windroid.extra.FWD_ITEM_ID", iItemID);
            rIntent.setAction("windroid.SEND_MAIL");
            startActivity(rIntent);
        }
    }

    /**
     * The conversation list is returned when the flat list is GONE. refreshList and
     * refreshListForConversation keep exactly one of the two visible.
     */
    @Override
    protected View getActiveListView() {
        View v = (ListView) findViewById(R.id.lstEmails);
        View v2 = (ListView) findViewById(R.id.lstEmailConversations);
        return (v.getVisibility() == View.GONE ? v2 : v);
    }

    @Override
    protected String getFolderTypeForView() {
        return "IPF.Note";
    }

    /**
     * Snapshot of the flat list's position, which setListPositioning restores later.
     */
    public ListPositionInfo getListPositioning() {
        return new ListPositionInfo(mCurrentFirstVisibleItem, mSelection,
                mSelectionOffset, mItemHeight);
    }

    public int getNumSelections() {
        return (mSelectionIDs == null ? 0 : mSelectionIDs.size());
    }

    /**
     * The current search text. It is empty after hideSearchBar, which clears the box.
     */
    protected String getPrefix() {
        return ((EditText) findViewById(R.id.txtEmailSearch)).getText().toString();
    }

    @Override
    public RefreshableView.VIEW_TYPE getViewType() {
        return RefreshableView.VIEW_TYPE.EmailList;
    }

    /**
     * Detects horizontal swipes on the flat list. x1 is the down position minus the current one,
     * so it is positive when the finger moves left. A move is claimed once horizontal travel is
     * larger than vertical and exceeds 50 px. On release within 1000 ms, a leftward travel over
     * 100 px or a rightward travel over 300 px records a fling. Multi-touch events are left alone
     * and return false.
     */
    protected boolean handleSlideEvent(View v, MotionEvent event) {
        boolean Handled = false;

        int Action = event.getAction();
        Action = Action & MotionEvent.ACTION_MASK;

        if (event.getPointerCount() != 1) {
            return Handled;
        }

        float x2, y2;
        float x1, y1;
        x2 = event.getX(0);
        x1 = x1_pre - x2;
        y2 = event.getY(0);
        y1 = y1_pre - y2;
        // These use the stored down point, so on ACTION_DOWN they relate to the previous gesture
        // and are not used.
        int dx = (int) Math.abs(x1);
        int dy = (int) Math.abs(y1);

        switch (Action) {
            case MotionEvent.ACTION_DOWN:
                mbFlingGesture = false;
                mbFlingLeft = false;
                x1_pre = event.getX(0);
                y1_pre = event.getY(0);
                mLastGestureTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (dy > 100) {
                    // Once the finger has drifted over 100 px vertically, the stored y is pushed
                    // far away, so dy stays huge for the rest of the gesture and no horizontal
                    // swipe can be claimed. With y at 300, dy becomes 20300.
                    y1_pre = -20000;
                }

                // Claiming the move makes the touch listener in refreshList withhold the event
                // from the list and disable long click for it.
                if (dx > dy && dx > 50) {
                    Handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                long CurrentTime = SystemClock.uptimeMillis() - mLastGestureTime;
                // Example: down at x 400 and up at x 250 after 300 ms gives x1 = 150, a leftward
                // fling with mbFlingLeft false. Up at x 750 instead gives x1 = -350, a fling with
                // mbFlingLeft true.
                if (dx > dy) {
                    if ((x1 > 100) && (CurrentTime < 1000)) {
                        // fling to the left
                        mbFlingGesture = true;
                        mbFlingLeft = false;
                    } else if ((x1 < -300) && (CurrentTime < 1000)) {
                        // fling to the right
                        mbFlingGesture = true;
                        mbFlingLeft = true;
                    }
                }
                break;
            default:
                break;
        }

        return Handled;
    }

    /**
     * Leaves search mode. The selection is cleared, the bar hidden, the text emptied and the
     * keyboard closed, then the normal list is queried. Emptying the text can also trigger the
     * instant-search watcher's refresh.
     */
    protected void hideSearchBar() {
        mSelectionIDs.clear();
        bSearchMode = false;

        LinearLayout l = (LinearLayout) findViewById(R.id.searchBar);
        l.setVisibility(View.GONE);

        EditText t = (EditText) findViewById(R.id.txtEmailSearch);
        t.setText("");
        UIHelpers.hideSoftKeyboard(t, this);

        refreshList();
    }

    // bInstantOnly: only refresh when the account refreshes instantly
    protected void invokeRefreshThread(boolean bInstantOnly) {
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");

        // With bInstantOnly set, the request is dropped for accounts without instant refresh.
        if (bInstantOnly && !bsp.instantRefresh()) {
            return;
        }

        // Only an explicit refresh shows the status bar. On the two-pane screen mSBUpdater is null
        // and is passed on as null.
        if (!bInstantOnly) {
            try {
                LinearLayout l = (LinearLayout) findViewById(R.id.StatusBar);
                l.setVisibility(View.VISIBLE);
            } catch (Throwable ex) {
            }
        }

        StartupReceiver.startRefreshing(this, mSBUpdater, true, false, false);
    }

    /**
     * Opens the search bar with focus and the soft keyboard and enters search mode. The go button
     * is hidden when the account searches on each edit. A given searchFor is put in the box with
     * the cursor after its first character and queried at once.
     */
    protected void invokeSearchBar(String searchFor) {
        final LinearLayout lytSearchBar = (LinearLayout) findViewById(R.id.searchBar);
        lytSearchBar.setVisibility(View.VISIBLE);

        final EditText searchText = (EditText) findViewById(R.id.txtEmailSearch);
        searchText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchText, 0);

        bSearchMode = true;

        // And search for thing started with searchFor, if asked
        ImageView vSearch = (ImageView) findViewById(R.id.btnSearchGo);
        vSearch.setVisibility(mAccountParams.instantSearchEmail() ? View.GONE : View.VISIBLE);
        if (!StoopidHelpers.isNullOrEmpty(searchFor)) {
            searchText.setText(searchFor);
            Selection.setSelection(searchText.getText(), 1);
            refreshList();
        } else {
            searchText.setText("");
        }
    }

    /**
     * Lists the available forms as "title (Ver n)". Choosing one starts the form-filling screen
     * with that form's _id. With no forms nothing is shown.
     */
    public void launchForm(final Activity ctx) {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(ctx);
        aBuilder.setTitle(R.string.select_form);
        FormDefinitionInfo f = new FormDefinitionInfo();
        final ArrayList<FormDefinitionInfo> forms = f.getFormList();
        if (forms != null && forms.size() >= 1) {
            ArrayList<CharSequence> items = new ArrayList<CharSequence>();
            for (int iIndex = 0; iIndex < forms.size(); iIndex++) {
                items.add(forms.get(iIndex).FormTitle + " (Ver " + forms.get(iIndex).FormVersion + ")");
            }
            aBuilder.setSingleChoiceItems(StoopidHelpers.getCharSequenceArray(items), -1,
                    new DialogInterface.OnClickListener() {
                        private void startForm(Activity act, FormDefinitionInfo form) {
                            Intent rIntent = new Intent();
                            rIntent.setAction("windroid.FILL_FORM");
                            rIntent.putExtra("windroid.extra.FORM_ID", form._id);
                            act.startActivity(rIntent);
                        }

                        public void onClick(DialogInterface dialog, int leftSide) {
                            startForm(ctx, forms.get(leftSide));
                            dialog.dismiss();
                        }
                    });

            aBuilder.setNegativeButton(R.string.cancel, null);
            aBuilder.show();
        }
    }

    /**
     * Grows the query window and keeps the first new row in view. Example: limit 200, increment
     * 200, first visible row 150 and row height 80 give mSelection 200, a limit of 400 and an
     * offset of (200 - 150) * 80 = 4000, which refreshList hands to setSelectionFromTop. Without a
     * known row height, or when the first visible row is not above the new one, the offset is 0.
     */
    protected void loadNextBatch() {
        mSelection = mCurrentLimit;
        mCurrentLimit += mCurrentIncrement;

        // Im calculating where the scroll should be
        if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0) {
            mSelectionOffset = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
        } else {
            mSelectionOffset = 0;
        }

        refreshList();
    }

    /**
     * Sets one message read or unread, queueing operation 6 or 7 unless server reads are
     * suppressed. The finally block redraws, shows a toast and updates the widgets even when the
     * update failed.
     */
    protected void markItem(long iItemID, boolean bRead) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = new MailMessage();
            if (!bNoServerRead) {
                MailMessage.queueOperation(db, iItemID, (bRead ? 6 : 7), false, false, null);
            }

            boolean bStatus = m.doQuery(db, String.format("Update %s set %s=" + (bRead ? "1" : "0") + " where %s=%d", m.getTableName(), "IsSeen", "_id", iItemID), "");
            if (!bStatus) {
                Log.e("WND-DBG", "");
            }
            setTitle(formTitle(db, mCurrentFolder));
        } catch (Exception ex) {
            Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
        } finally {
            redrawList();

            String text = this.getString(R.string.item_marked_read);
            Toast.makeText(this, (bRead ? text : this.getString(R.string.item_marked_unread)), Toast.LENGTH_SHORT).show();

            MailWidgetProvider.forceUpdate(MainApp.Instance);
            MultiWidgetProvider.forceUpdate(MainApp.Instance);
            if (!bNoServerRead) {
                invokeRefreshThread(true);
            }
        }
    }

    /**
     * A conversation header applies markItem to every message in the conversation, so each message
     * produces its own toast and refresh request.
     */
    protected void markItem(long itemID, boolean bRead,
                            boolean bIsConversationOp) {
        if (!bIsConversationOp) {
            markItem(itemID, bRead);
        } else {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
            try {
                ArrayList<MailMessage> msgs = MailMessage.getMessagesInSameConversation(db, itemID);
                if (msgs != null) {
                    for (MailMessage message : msgs)
                        markItem(message._id, bRead);
                }
            } catch (Exception ex) {
            }
        }
    }

    // marks selections
    protected void markSelections(boolean bRead) {
        // Applies the read state to every selected id, each with its own queued operation unless
        // server reads are suppressed. An exception stops the loop, but clearSelections and the
        // widget updates still run for whatever was done.
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = new MailMessage();
            Enumeration<Integer> ee = mSelectionIDs.keys();
            while (ee.hasMoreElements()) {
                int itemCount = ee.nextElement();

                if (!bNoServerRead) {
                    MailMessage.queueOperation(db, itemCount, (bRead ? 6 : 7), false, false, null);
                }

                boolean bStatus = m.doQuery(db, String.format("Update %s set %s=" + (bRead ? "1" : "0") + " where %s=%d", m.getTableName(), "IsSeen", "_id", itemCount), "");
                if (!bStatus) {
                    Log.e("WND-DBG", "");
                }
            }

            setTitle(formTitle(db, mCurrentFolder));
        } catch (Exception ex) {
            Log.e("WND-DBG", "Exception marking message:" + ex.getMessage());
        }

        clearSelections();

        MailWidgetProvider.forceUpdate(MainApp.Instance);
        MultiWidgetProvider.forceUpdate(MainApp.Instance);
        if (!bNoServerRead) {
            invokeRefreshThread(true);
        }
    }

    /**
     * Moves the single target in tempiitem, or its whole conversation when tempIsConversationOp is
     * set, then resets both fields so a later move of the selection is not routed here. Nothing
     * happens when tempiitem is -1.
     */
    protected void moveItemToFolder(Folder f) {
        if (tempiitem != -1) {
            SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
            try {
                // move just the one message
                if (!tempIsConversationOp) {
                    MailMessage.queueMoveOperation(db, tempiitem, f.FolderID);
                } else {
                    // We need to move all the messages in the conversation
                    ArrayList<MailMessage> msgs = MailMessage.getMessagesInSameConversation(db, tempiitem);
                    if (msgs != null) {
                        for (MailMessage message : msgs)
                            MailMessage.queueMoveOperation(db, message, f.FolderID);
                    }
                }
            } catch (Exception ex) {
            } finally {
                removeSelectedID((int) tempiitem);
                redrawList();
                Toast.makeText(this, R.string.message_moved, Toast.LENGTH_SHORT).show();
                tempiitem = -1;
                tempIsConversationOp = false;
                MailWidgetProvider.forceUpdate(MainApp.Instance);
                MultiWidgetProvider.forceUpdate(MainApp.Instance);
                invokeRefreshThread(true);
            }
        }
    }

    // Called before moving to folder
    protected void moveItemToFolderConfirm(final Folder f, final boolean bJunk) {

        // The Yes handler and the direct path below both route on tempiitem: -1 moves the
        // selection through moveToFolder, and any other value moves that one item.
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(ViewEmail.this);
        aBuilder.setTitle(R.string.confirm);
        if (bJunk) {
            aBuilder.setMessage(R.string.move_selected_message_s_to_junk_);
        } else {
            aBuilder.setMessage(String.format(getString(R.string.move_item_s_to_folder_s_), f.Name));
        }

        aBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int leftSide) {
                if (tempiitem != -1) {
                    moveItemToFolder(f);
                } else {
                    moveToFolder(f);
                }
            }
        });

        aBuilder.setNegativeButton(R.string.no, null);

        // Only ask when the account settings require a confirmation
        if ((bJunk && mAccountParams.confirmJunkMessage()) ||
                (!bJunk && mAccountParams.confirmMoveMessage())) {
            aBuilder.show();
        } else {
            if (tempiitem != -1) {
                moveItemToFolder(f);
            } else {
                moveToFolder(f);
            }
        }
    }

    /**
     * Queues a move of every selected id to f, then clears the selection, updates the widgets and
     * requests an instant refresh, also after a failure.
     */
    protected void moveToFolder(Folder f) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = new MailMessage();
            Enumeration<Integer> ee = mSelectionIDs.keys();

            while (ee.hasMoreElements()) {
                int itemCount = ee.nextElement();
                MailMessage.queueMoveOperation(db, itemCount, f.FolderID);
            }
        } catch (Exception ex) {
        } finally {
            clearSelections();
            MailWidgetProvider.forceUpdate(MainApp.Instance);
            MultiWidgetProvider.forceUpdate(MainApp.Instance);
            invokeRefreshThread(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // Routes a context menu choice to its action. The single-item target is reset first,
            // so only the junk branch here, and later the move dialog, set it. Flat list ids go
            // through getRealItemID; expandable list ids are used as they are. An id of -1 does
            // nothing, exceptions are swallowed and the result is always true.
            long id = -1;
            boolean bIsConversationOp = false;
            tempiitem = -1;
            tempIsConversationOp = false;

            if (item.getMenuInfo().getClass().equals(AdapterView.AdapterContextMenuInfo.class)) {
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                id = getRealItemID(acmi.id);
            } else if (item.getMenuInfo().getClass().equals(ExpandableListView.ExpandableListContextMenuInfo.class)) {
                ExpandableListView.ExpandableListContextMenuInfo acmi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
                // A group position means a conversation header, so the action applies to the whole
                // conversation; child rows are single messages.
                bIsConversationOp = (ExpandableListView.getPackedPositionType(acmi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP);
                id = acmi.id;
            }

            if (id != -1) {
                if (item.getItemId() == R.string.folders) {
                    selectFolder();
                } else if (item.getItemId() == R.string.propose_new_) {
                    proposeNewTime(id);
                } else if (item.getItemId() == R.string.cmenu_email_speak) {
                    speakMail(id);
                } else if (item.getItemId() == R.string.cmenu_email_quickreply) {
                    doQuickReply(this, id);
                } else if (item.getItemId() == R.string.cmenu_set_flag) {
                    updateFlag(id, 2);
                } else if (item.getItemId() == R.string.cmenu_mark_complete) {
                    updateFlag(id, 1);
                } else if (item.getItemId() == R.string.cmenu_clear_flag) {
                    updateFlag(id, 0);
                } else if (item.getItemId() == R.string.cmenu_appt_respond) {
                    respondAppointment(id);
                } else if (item.getItemId() == R.string.cmenu_appt_remove) {
                    // cancel the appointment
                    ViewMessage.cancelAppointmentAfterConfirm(id, this);

                    // Delete the item
                    deleteItem(id);
                } else if (item.getItemId() == R.string.cmenu_email_delete) {
                    confirmDeleteItem(id, bIsConversationOp);
                } else if (item.getItemId() == R.string.cmenu_email_junk) {
                    // The junk move sets the target before moveItemToFolderConfirm, which moves at
                    // once or only after a Yes, depending on the account setting.
                    Folder fJunk = Folder.getJunkFolder(BaseServiceProvider.getAppDatabase());
                    if (fJunk != null) {
                        tempiitem = id;
                        tempIsConversationOp = bIsConversationOp;
                        moveItemToFolderConfirm(fJunk, true);
                    }
                } else if (item.getItemId() == R.string.cmenu_email_mark_read) {
                    markItem(id, true, bIsConversationOp);
                } else if (item.getItemId() == R.string.cmenu_email_mark_unread) {
                    markItem(id, false, bIsConversationOp);
                } else if (item.getItemId() == R.string.cmenu_email_move) {
                    confirmMoveMessage(id, bIsConversationOp);
                } else if (item.getItemId() == R.string.cmenu_email_reply) {
                    replyMessage(id);
                } else if (item.getItemId() == R.string.cmenu_email_reply_all) {
                    replyAllMessage(id);
                } else if (item.getItemId() == R.string.cmenu_email_forward) {
                    forwardMessage(id);
                } else if (item.getItemId() == R.string.menu_email_newtask) {
                    try {
                        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                        MailMessage m = MailMessage.getMessageForID(db, id);

                        ViewMessage.makeTask(this, m.Subject, m.Body);
                    } catch (Exception ex) {
                    }
                } else if (item.getItemId() == R.string.menu_email_newevent) {
                    try {
                        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                        MailMessage m = MailMessage.getMessageForID(db, id);

                        ViewMessage.makeEvent(this, m.Subject, m.Body);
                    } catch (Exception ex) {
                    }
                }
            }
        } catch (Exception ex) {
        }

        return true;
    }

    /**
     * Builds the single-message context menu. Items use string resource ids as menu ids, with
     * order values that group them. Lite builds, negative ids and search results that do not
     * resolve to a message get no items.
     */
    protected void onContextMenuRequested(Menu menu, int position, long id) {
        if (!LicenseHelpers.IsLite() && id >= 0) {
            int iItemID = (int) getRealItemID(id);
            // a search result whose message is gone gets no menu
            if (iItemID == -1)
                return;

            // On the two-pane layout in portrait onCreate hides the options row, so folder
            // selection is offered here instead.
            if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false)) {
                if (StoopidHelpers.isVertical(this)) {
                    menu.add(0, R.string.folders, 1, R.string.select_folder);
                }
            }

            MailMessage m2 = getEmailItem(iItemID);
            if (m2 != null && m2.IsMeetingRequest()) {
                menu.add(0, R.string.cmenu_appt_respond, 1, R.string.cmenu_appt_respond);
                menu.add(0, R.string.propose_new_, 1, R.string.propose_new_);
            } else if (m2 != null && m2.IsMeetingCancel()) {
                menu.add(0, R.string.cmenu_appt_remove, 1, R.string.cmenu_appt_remove);
            }

            menu.add(0, R.string.cmenu_email_quickreply, 1, R.string.cmenu_email_quickreply);
            // Speaking, and further down task and event creation, are offered only when copy-paste
            // is not disabled by policy and the message's rights allow extraction.
            if (PolicyManager.polDisableCopyPaste() || !m2.IRMCanExtract()) {
            } else {
                menu.add(0, R.string.cmenu_email_speak, 1, R.string.cmenu_email_speak);
            }

            menu.add(0, R.string.cmenu_email_mark_read, 2, R.string.cmenu_email_mark_read);
            menu.add(0, R.string.cmenu_email_mark_unread, 3, R.string.cmenu_email_mark_unread);

            menu.add(0, R.string.cmenu_email_delete, 4, R.string.cmenu_email_delete);
            Folder fJunk = Folder.getJunkFolder(BaseServiceProvider.getAppDatabase());
            if (fJunk != null) {
                menu.add(0, R.string.cmenu_email_junk, 4, R.string.cmenu_email_junk);
            }
            menu.add(0, R.string.cmenu_email_move, 5, R.string.cmenu_email_move);
            if (m2.IRMCanReply()) {
                menu.add(0, R.string.cmenu_email_reply, 6, R.string.cmenu_email_reply);
            }
            if (m2.IRMCanReplyAll()) {
                menu.add(0, R.string.cmenu_email_reply_all, 7, R.string.cmenu_email_reply_all);
            }
            if (m2.IRMCanForward()) {
                menu.add(0, R.string.cmenu_email_forward, 8, R.string.cmenu_email_forward);
            }

            if (PolicyManager.polDisableCopyPaste() || !m2.IRMCanExtract()) {
            } else {
                menu.add(0, R.string.menu_email_newtask, 9, R.string.menu_email_newtask);
                menu.add(0, R.string.menu_email_newevent, 10, R.string.menu_email_newevent);
            }

            // Example: FlagStatus 2 offers complete and clear, 1 offers clear, and any other value
            // offers set. These match the 1, 0 and 2 that onContextItemSelected passes to
            // updateFlag.
            if (bSupportsFlags) {
                if (m2.FlagStatus == 2) {
                    menu.add(0, R.string.cmenu_mark_complete, 11, R.string.cmenu_mark_complete);
                    menu.add(0, R.string.cmenu_clear_flag, 12, R.string.cmenu_clear_flag);
                } else if (m2.FlagStatus == 1) {
                    menu.add(0, R.string.cmenu_clear_flag, 13, R.string.cmenu_clear_flag);
                } else {
                    menu.add(0, R.string.cmenu_set_flag, 14, R.string.cmenu_set_flag);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The two-pane layout hides its options row in portrait and its popup options always; the
        // single-pane screen uses the navigation layout.
        if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false)) {
            StoopidHelpers.setContentViewWithCatch(this, R.layout.big_viewemail);
            if (StoopidHelpers.isVertical(this)) {
                findViewById(R.id.tblOptions).setVisibility(View.GONE);
            }
            TableLayout popup = (TableLayout) findViewById(R.id.tblPopupOptions);
            if (popup != null) {
                popup.setVisibility(View.GONE);
            }
        } else {
            // This is for the activity
            StoopidHelpers.setContentViewWithCatch(this, R.layout.viewemail_nav);
        }

        // The footer is inflated once, and its button loads the next batch into the same list.
        mFooterView = StoopidHelpers.inflateWithCatch(this, R.layout.emailfooterrow, null);
        Button b = (Button) mFooterView.findViewById(R.id.btnNext);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadNextBatch();
            }
        });

        // Licensing is checked only for run modes other than 0.
        if (LicenseHelpers.getRunMode() != 0) {
            LicenseHelpers.CheckLicensing(this);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Try to parse it as a regular list
        try {
            // Both casts are tried. The one that does not match throws ClassCastException, which
            // is ignored, so only one branch builds the menu.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            onContextMenuRequested(menu, info.position, info.id);
        } catch (Exception ex) {
        }

        // For the conversations
        try {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                // Child rows get the single-message menu; the position argument is not read by
                // onContextMenuRequested. The group and child are remembered so
                // refreshListForConversation can expand and select them again after a requery.
                onContextMenuRequested(menu, 0, info.id);
                mCurrentExpandedGroupItemConv = ExpandableListView.getPackedPositionGroup(info.packedPosition);
                mCurrentSelectedChildItemConv = ExpandableListView.getPackedPositionChild(info.packedPosition);
            } else if (ExpandableListView.getPackedPositionType(info.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                onConversationContextMenuRequested(menu, getEmailItem(info.id));
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public Dialog onCreateDialog(int iDialogID) {
        // The activity's managed dialogs build each dialog once per id, so per-show state belongs
        // in onPrepareDialog. The history dialog is given the range 1 to MaxDays, and the move
        // dialog receives the inverse of bMoveToAny.
        Dialog dlg = null;
        Activity ctx = this;
        switch (iDialogID) {
            case DLG_FETCH_HISTORY:
                dlg = new DlgGetNumber(this,
                        getString(R.string.fetch_old_emails),
                        getString(R.string.fetch_history),
                        new StringBuilder()
                                .append(getString(R.string.enter_the_number_of_days_you_want_to_fetch_history_for_this_number_cannot_be_greater_than_))
                                .append(" ").append(mAccountParams.MaxDays).append("\n")
                                .append(getString(R.string._warning_if_you_press_ok_this_operation_can_take_a_long_time))
                                .toString(),
                        1, mAccountParams.MaxDays);
                break;
            case DLG_CHOOSE_FOLDER:
                dlg = new DlgChooseFolder(this, DlgChooseFolder.DISPLAY_STYLE.display_folder, null, true, bAlwaysExpandFolders);
                break;
            case DLG_MOVE_MESSAGES:
                dlg = new DlgChooseFolder(this, DlgChooseFolder.DISPLAY_STYLE.moveto_folder,
                        getString(R.string.move_to), !bMoveToAny, bAlwaysExpandFolders);
                break;
            case DLG_SPEAK_MESSAGE:
                dlg = new DlgSpeakMessage((mBigParent != null ? mBigParent : ctx), false);
                break;
            case DLG_MEETINGRESPONSE:
                dlg = new DlgMeetingResponse(this);
                break;
            case DLG_CHOOSE_FOLDER_SYNC:
                dlg = new DlgChooseFolder(this, DlgChooseFolder.DISPLAY_STYLE.sync_folder, null, false, bAlwaysExpandFolders);
                break;
            case DLG_SORT_EMAILS:
                dlg = new DlgSorting(this);
                break;
            default:
                dlg = super.onCreateDialog(iDialogID);
                break;
        }

        return dlg;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Lite builds get only the refresh menu. Otherwise server search is removed when the
        // account does not support it, select-all is disabled for an empty list, and the forms
        // entry is removed when no forms exist.
        super.onCreateOptionsMenu(menu);
        if (LicenseHelpers.IsLite()) {
            MenuInflater m = this.getMenuInflater();
            m.inflate(R.menu.refreshonly, menu);
        } else {
            MenuInflater m = this.getMenuInflater();
            m.inflate(R.menu.viewemail, menu);

            BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
            if (bsp == null || !bsp.supportsSearch()) {
                menu.removeItem(R.id.mnuEmailServerSearch);
            }

            try {
                boolean bDisabled = cannotSelectAll();
                if (bDisabled) {
                    menu.findItem(R.id.mnuEmailSelectAll).setEnabled(false);
                }
            } catch (Exception ex) {
            }

            FormDefinitionInfo f = new FormDefinitionInfo();
            ArrayList<FormDefinitionInfo> forms = f.getFormList();
            if (forms == null || forms.size() == 0) {
                menu.removeItem(R.id.mnuEmailForms);
            }
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bResult = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_C:
                composeMessage();
                break;
            case KeyEvent.KEYCODE_D:
                confirmDeleteSelections();
                break;
            case KeyEvent.KEYCODE_F:
                folderDialog();
                break;
            case KeyEvent.KEYCODE_I:
                confirmMoveMessages();
                break;
            case KeyEvent.KEYCODE_L:
                filterDialog();
                break;
            case KeyEvent.KEYCODE_R:
                confirmMarkSelections(true);
                break;
            case KeyEvent.KEYCODE_S:
                toggleSearch();
                break;
            case KeyEvent.KEYCODE_U:
                confirmMarkSelections(false);
                break;
            case KeyEvent.KEYCODE_V:
                BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
                if (bsp != null && bsp.supportsSearch()) {
                    showServerSearch(this);
                }
                break;
        }

        if (!bResult) {
            bResult = super.onKeyDown(keyCode, event);
        }

        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled by the base class take priority. The two-pane screen handles none of them
        // here and returns false; otherwise true is returned even for ids that match no branch.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        boolean bResult = true;

        // For big screen, return out
        if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false)) {
            return false;
        }

        if (item.getItemId() == R.id.mnuEmailFilter) {
            filterDialog();
        } else if (item.getItemId() == R.id.mnuEmailSort) {
            showDialog(DLG_SORT_EMAILS);
        } else if (item.getItemId() == R.id.mnuEmailSearch) {
            invokeSearchBar(null);
        } else if (item.getItemId() == R.id.mnuEmailRefresh) {
            invokeRefreshThread(false);
        } else if (item.getItemId() == R.id.mnuEmailCompose) {
            composeMessage();
        } else if (item.getItemId() == R.id.mnuEmailServerSearch) {
            showServerSearch(this);
        } else if (item.getItemId() == R.id.mnuEmailForms) {
            launchForm(this);
        } else if (item.getItemId() == R.id.mnuEmailOptions) {
            showEmailOptions(this);
        } else if (item.getItemId() == R.id.mnuEmailChooseFolders) {
            chooseFolders(this);
        } else if (item.getItemId() == R.id.mnuEmailDelete) {
            confirmDeleteSelections();
        } else if (item.getItemId() == R.id.mnuEmailMarkRead) {
            confirmMarkSelections(true);
        } else if (item.getItemId() == R.id.mnuMarkAllRead) {
            confirmMarkAll(true);
        } else if (item.getItemId() == R.id.mnuEmailMarkUnread) {
            confirmMarkSelections(false);
        } else if (item.getItemId() == R.id.mnuEmailUnselect) {
            clearSelections();
        } else if (item.getItemId() == R.id.mnuEmailSelectAll) {
            selectAll();
        } else if (item.getItemId() == R.id.mnuEmailMove) {
            confirmMoveMessages();
        } else if (item.getItemId() == R.id.mnuEmailFetch) {
            fetchOlderEmail();
        }

        return bResult;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The footer is detached on every pause. On the single-pane screen the cursor and status
        // updater are also released here, while the two-pane screen does that in onStop.
        hideFooterLayout();

        if (mBigParent == null) {
            cleanupCursor();
            if (mSBUpdater != null) {
                mSBUpdater.Deactivate();
                mSBUpdater = null;
            }
        }
    }

    @Override
    public void onPrepareDialog(final int iDialogID, Dialog dlg) {
        // Each case resets Cancelled and installs fresh listeners on every show. A cancel also
        // dismisses the dialog, so the cancel listener sets the flag first and the dismiss
        // listener then skips the action.
        switch (iDialogID) {
            case DLG_FETCH_HISTORY:
                dlg.setTitle(R.string.fetch_all);
                DlgGetNumber dlg2 = (DlgGetNumber) dlg;
                dlg2.Cancelled = false;
                dlg2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DlgGetNumber d = (DlgGetNumber) dialog;
                        d.Cancelled = true;
                    }
                });
                dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        DlgGetNumber d = (DlgGetNumber) dialog;
                        if (!d.Cancelled) {
                            fetchOlderEmails(d.mEnteredNumber);
                        }
                    }
                });
                break;
            case DLG_MOVE_MESSAGES:
            case DLG_CHOOSE_FOLDER:
            case DLG_CHOOSE_FOLDER_SYNC:
                DlgChooseFolder dlg3 = (DlgChooseFolder) dlg;
                // Only the plain folder chooser refreshes its expand setting here.
                if (DLG_CHOOSE_FOLDER == iDialogID) {
                    dlg3.bAlwaysExpand = bAlwaysExpandFolders;
                }
                dlg3.Cancelled = false;

                final DlgChooseFolder d3 = dlg3;
                d3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DlgChooseFolder d = (DlgChooseFolder) dialog;
                        d.Cancelled = true;
                        // Cancelling a move clears the single-item target, so later moves apply to
                        // the selection.
                        if (iDialogID == DLG_MOVE_MESSAGES) {
                            tempiitem = -1;
                            tempIsConversationOp = false;
                        }
                    }
                });
                final ViewEmail ctx = this;
                d3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        DlgChooseFolder d = (DlgChooseFolder) dialog;
                        if (!d.Cancelled) {
                            // The sync chooser saves the changed folders. The other two either
                            // move to the chosen folder or open it.
                            if (d.mStyle == DlgChooseFolder.DISPLAY_STYLE.sync_folder) {
                                setSyncFolders(d.mChangedFolders);
                            } else {
                                if (iDialogID == DLG_MOVE_MESSAGES) {
                                    Folder f = d.mSelectedFolder;
                                    if (f != null) {
                                        // Moving into the folder that is already open is refused
                                        // with an error message.
                                        if (mCurrentFolder != null && f.FolderID.equals(mCurrentFolder.FolderID)) {
                                            UIHelpers.showMessage(getString(R.string.error), getString(R.string.the_message_is_already_in_the_selected_folder_), ctx);
                                        } else {
                                            moveItemToFolderConfirm(f, false);
                                            // The chosen folder is recorded as last used as soon
                                            // as the choice is made, whether
                                            // moveItemToFolderConfirm moves at once or waits for a
                                            // Yes.
                                            if (f != null) {
                                                SQLiteDatabase db = BaseServiceProvider.getDatabase(ctx, false);
                                                Folder.setLastFolder(db, f.FolderID);
                                            }
                                        }
                                    }
                                } else {
                                    setChosenFolder(d.mSelectedFolder);
                                }
                            }
                        }
                    }
                });

                break;
            case DLG_MEETINGRESPONSE:
                DlgMeetingResponse dlg5 = (DlgMeetingResponse) dlg;
                dlg5.Cancelled = false;

                dlg5.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface mdialog) {
                        DlgMeetingResponse d = (DlgMeetingResponse) mdialog;
                        d.Cancelled = true;
                    }
                });

                dlg5.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface mdialog) {
                        DlgMeetingResponse dlgResponse = (DlgMeetingResponse) mdialog;
                        // mResponse of -1 means no response was chosen. The message id comes from
                        // mSavedMessageItem, which was set when the dialog was requested.
                        if (!dlgResponse.Cancelled && dlgResponse.mResponse != -1) {
                            respondAppointment(dlgResponse.mResponse, mSavedMessageItem, dlgResponse.ResponseString, dlgResponse.bSendResponse);
                        }
                    }
                });

                break;
            case DLG_SPEAK_MESSAGE:
                DlgSpeakMessage dlg4 = (DlgSpeakMessage) dlg;
                dlg4.Cancelled = false;
                // The dialog reads the message chosen by speakMail. Both cancel and dismiss clear
                // the target afterwards.
                dlg4.mCurrentMessageID = tempiitem;

                dlg4.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DlgSpeakMessage dlgSpeakMessage = (DlgSpeakMessage) dialog;
                        dlgSpeakMessage.Cancelled = true;
                        tempiitem = -1;
                        tempIsConversationOp = false;
                    }
                });

                dlg4.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        DlgSpeakMessage d = (DlgSpeakMessage) dialog;
                        if (!d.Cancelled) {

                        }
                        tempiitem = -1;
                        tempIsConversationOp = false;
                    }
                });

                break;
            case DLG_SORT_EMAILS:
                DlgSorting dlg6 = (DlgSorting) dlg;
                RuntimeSettings r = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
                // The sort dialog opens on the saved sort mode. An accepted choice is saved and
                // the list is reloaded.
                dlg6.setSortFieldMap(MailMessage.getSortFieldMap(), r.EmailSortMode);
                dlg6.Cancelled = false;
                dlg6.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        DlgSorting d = (DlgSorting) dialog;
                        d.Cancelled = true;
                    }
                });

                dlg6.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        DlgSorting d = (DlgSorting) dialog;
                        if (!d.Cancelled) {
                            RuntimeSettings r2 = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
                            r2.EmailSortMode = d.getSortOrder();
                            SQLiteDatabase db2 = BaseServiceProvider.getAppDatabase();
                            RuntimeSettings.saveSettings(db2, r2);

                            updateListForCurrentFolder();
                        }
                    }
                });
                break;
            default:
                super.onPrepareDialog(iDialogID, dlg);
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached on each resume. The new-message count is cleared on the
        // single-pane screen, the search box gets its instant-search watcher and the action
        // buttons are wired, then the status updater is built, updateListForCurrentFolder loads
        // the list, more buttons are wired, and the multiselect bar is set last.
        initializeDrawerControls(R.id.drawer_layout);

        boolean isTablet = getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);
        if (!isTablet) {
            // On the two-pane screen the count is cleared instead when a message is opened, in the
            // item click listener.
            StartupReceiver.clearTotalNewMessages(this);
        }

        final TextView vStatusLine1 = (TextView) findViewById(R.id.emailViewStatusLine1);
        final TextView vStatusLine2 = (TextView) findViewById(R.id.emailViewStatusLine2);
        final EditText etSearchBox = (EditText) findViewById(R.id.txtEmailSearch);

        etSearchBox.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // With instant search each edit clears the selection and requeries; otherwise the
                // go button does that.
                if (mAccountParams.instantSearchEmail()) {
                    mSelectionIDs.clear();
                    refreshList();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        ImageView btn = (ImageView) findViewById(R.id.btnClearSearch);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSearchBar();
            }
        });

        btn = (ImageView) findViewById(R.id.btnSearchGo);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSelectionIDs.clear();
                refreshList();
            }
        });

        btn = (ImageView) findViewById(R.id.BtnDelete);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmDeleteSelections();
                }
            });
        }

        btn = (ImageView) findViewById(R.id.BtnMarkUnread);
        if (btn != null) {
            final Context ctx = ViewEmail.this;
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    markSelections(false);
                    UIHelpers.showToast(ctx, getString(R.string.item_marked_unread));
                }
            });
        }

        btn = (ImageView) findViewById(R.id.BtnMarkRead);
        if (btn != null) {
            final Context ctx = ViewEmail.this;
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    markSelections(true);
                    UIHelpers.showToast(ctx, getString(R.string.item_marked_read));
                }
            });
        }

        btn = (ImageView) findViewById(R.id.BtnMove);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    confirmMoveMessages();
                }
            });
        }

        btn = (ImageView) findViewById(R.id.BtnJunk);
        if (btn != null) {
            // The junk button is shown only when a junk folder exists.
            final Folder junk = Folder.getJunkFolder(BaseServiceProvider.getAppDatabase());
            btn.setVisibility((junk != null ? View.VISIBLE : View.GONE));
            if (junk != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        moveItemToFolderConfirm(junk, true);
                    }
                });
            }
        }

        btn = (ImageView) findViewById(R.id.BtnTag);
        if (btn != null) {
            BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
            btn.setVisibility((bsp != null && bsp.supportsCategories() ? View.VISIBLE : View.GONE));
            if (bsp != null && bsp.supportsCategories()) {
                // The categorizer receives the whole selection table, which is cleared right
                // after.
                final BaseActivity act = this;
                btn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mSelectionIDs != null && mSelectionIDs.size() > 0) {
                            Categorizer c = new Categorizer();

                            c.setCategories(mSelectionIDs, null, act);
                            clearSelections();
                        }
                    }
                });
            }
        }

        // Given to the status updater: the hide task hides the status bar and the show task shows
        // it, and both reload the list while the updater exists.
        final Runnable mHideTask = new Runnable() {
            public void run() {
                try {
                    LinearLayout l = (LinearLayout) findViewById(R.id.StatusBar);
                    l.setVisibility(View.GONE);
                    if (mSBUpdater != null) {
                        updateListForCurrentFolder();
                    }
                } catch (Exception ex) {
                }
            }
        };

        final Runnable mShowTask = new Runnable() {
            public void run() {
                try {
                    if (mSBUpdater != null) {
                        LinearLayout l = (LinearLayout) findViewById(R.id.StatusBar);
                        l.setVisibility(View.VISIBLE);
                        updateListForCurrentFolder();
                    }
                } catch (Exception ex) {
                }
            }
        };

        // Only the single-pane screen has a status updater. On the two-pane screen it stays null
        // and the status calls are skipped.
        if (!getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false)) {
            mSBUpdater = new StatusBarUpdater(vStatusLine1, vStatusLine2, mHideTask, mShowTask);
        } else {
            mSBUpdater = null;
        }

        updateListForCurrentFolder();

        btn = (ImageButton) findViewById(R.id.BtnSearch);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggleSearch();
            }
        });
        Button dloe = (Button) findViewById(R.id.btnFolder);
        dloe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                folderDialog();
            }
        });

        ImageButton newMail = (ImageButton) findViewById(R.id.BtnCompose);
        View.OnClickListener compose = new View.OnClickListener() {
            public void onClick(View v) {
                composeMessage();
            }
        };
        if (newMail != null) {
            newMail.setOnClickListener(compose);
        }

        btn = (ImageButton) findViewById(R.id.BtnFilter);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filterDialog();
            }
        });

        startEmailMultiselect();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Two-pane counterpart of the cleanup that onPause does for the single-pane screen.
        if (mBigParent != null) {
            cleanupCursor();
            if (mSBUpdater != null) {
                mSBUpdater.Deactivate();
                mSBUpdater = null;
            }
        }
    }

    @Override
    protected void onZoomIn() {
        // Redraws the visible rows only when the adapter's zoom level changed.
        if (EmailListAdapter.zoomIn()) {
            ((ListView) findViewById(R.id.lstEmails)).invalidateViews();
        }
    }

    @Override
    protected void onZoomOut() {
        if (EmailListAdapter.zoomOut()) {
            ((ListView) findViewById(R.id.lstEmails)).invalidateViews();
        }
    }

    /**
     * Takes the first visible row of whichever list is shown as the row to restore, with no
     * offset, then requeries so changed rows are redrawn in place.
     */
    void redrawList() {
        ListView l = (ListView) findViewById(R.id.lstEmails);
        ExpandableListView l2 = (ExpandableListView) findViewById(R.id.lstEmailConversations);
        if (l.getVisibility() == View.VISIBLE) {
            mSelection = l.getFirstVisiblePosition();
            mCurrentFirstVisibleItem = mSelection;
        } else if (l2.getVisibility() == View.VISIBLE) {
            mSelection = l2.getFirstVisiblePosition();
            mCurrentFirstVisibleItemConv = mSelection;
        }
        mSelectionOffset = 0;
        refreshList();
    }

    protected void refreshList() {
        // Rebuilds the visible list from scratch. The old cursor is released, the folder reloaded
        // if needed and the title refreshed, then either the conversation view is built or the
        // flat list gets its query, adapter, footer, listeners and restored position.
        CallLogger.Log("Refresh Email list");
        Cursor c = null;
        String[] projection = {"_id", "Subject",
                "StrFrom", "ReceivedOn", "IsSeen",
                "AttachmentCount", "MessageType",
                "Importance", "IsSentItem",
                "StrTo", "TruncatedBodySize",
                "FlagStatus", "IsReplied",
                "IsForwarded", "MessageFlags", "EmailColor",
                "IRMFlags", "CatIDs", "Summary"};

        // The summary column is only needed when summaries are shown
        if (!bShowSummary) {
            projection = new String[]{"_id", "Subject",
                    "StrFrom", "ReceivedOn", "IsSeen",
                    "AttachmentCount", "MessageType",
                    "Importance", "IsSentItem",
                    "StrTo", "TruncatedBodySize",
                    "FlagStatus", "IsReplied",
                    "IsForwarded", "MessageFlags", "EmailColor",
                    "IRMFlags", "CatIDs"};
        }

        // Done before the new query, so the old cursor is closed and both adapter fields start as
        // null.
        cleanupCursor();
        checkAndReloadFolder();
        SQLiteDatabase app = BaseServiceProvider.getAppDatabase();
        updateFolderName(app);

        if (mCurrentFilter == FILTER_CONVERSATIONS) {
            refreshListForConversation();
        } else {
            ExpandableListView l2 = (ExpandableListView) findViewById(R.id.lstEmailConversations);
            ListView l = (ListView) findViewById(R.id.lstEmails);

            l2.setVisibility(View.GONE);
            l.setVisibility(View.VISIBLE);

            // Keeps the row to restore inside the query window: mSelection 250 with a limit of 200
            // and an increment of 200 raises the limit to 450.
            if (mSelection >= 0 && mSelection >= mCurrentLimit) {
                mCurrentLimit = mSelection + mCurrentIncrement;
            }

            RuntimeSettings Settings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
            // The default order is newest first unless the saved sort mode maps to another ORDER
            // BY.
            String sorting = "ReceivedOn DESC";
            String sortOb = MailMessage.getSortString(Settings.EmailSortMode);
            if (sortOb != null) {
                sorting = sortOb;
            }

            String prefix = getPrefix();
            String filtervalue = "";
            // Each filter adds one condition to the WHERE clause; FILTER_ALL adds nothing.
            switch (mCurrentFilter) {
                case FILTER_ALL:
                    break;
                case FILTER_UNREAD:
                    filtervalue = " AND IsSeen=0 ";
                    break;
                case FILTER_FLAGGED:
                    filtervalue = " AND FlagStatus=2 ";
                    break;
                case FILTER_ATTACHMENTS:
                    filtervalue = " AND AttachmentCount<>0 ";
                    break;
                case FILTER_IMPORTANCE_HIGH:
                    filtervalue = " AND Importance=2 ";
                    break;
                case FILTER_UNFLAGGED:
                    filtervalue = " AND FlagStatus NOT IN (1,2) ";
                    break;
                case FILTER_FLAGGED_UNREAD:
                    filtervalue = " AND (IsSeen=0 OR FlagStatus=2 )";
                    break;
            }

            mAdapter = null;
            mSearchAdapter = null;
            // Search with text takes its results from BlobDBHelper.searchFor and shows them
            // through the array adapter. No cursor is built, so the footer shows status text.
            if (bSearchMode && !StoopidHelpers.isNullOrEmpty(prefix)) {
                ArrayList<ObjectRef> results = new ArrayList<ObjectRef>();
                results.addAll(BlobDBHelper.searchFor(prefix, 1, 100));

                mSearchAdapter = new ItemArrayAdapter(this, 0, results, bShowSummary, bSelectorsEnabled, bCheckBoxOnRight, bHighlightSender, bHighlightUnread);
            } else {
                if (mCurrentFolder != null) {
                    // The drafts folder lists Direction 1 and 2 rows except those with SendAction
                    // 30; other folders list only Direction 1 rows. Search-result rows are
                    // excluded everywhere.
                    if (mCurrentFolder.isDefaultDrafts()) {
                        c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, projection,
                                "FolderID=?  AND Direction in(?,?) AND SendAction<>30 AND (IsSearchResult is null OR IsSearchResult=0) "
                                        + filtervalue,
                                new String[]{mCurrentFolder.FolderID, "1", "2"},
                                sorting + " LIMIT " + mCurrentLimit);
                    } else {
                        c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, projection,
                                "Direction=? and FolderID=?  AND (IsSearchResult is null OR IsSearchResult=0) "
                                        + filtervalue,
                                new String[]{"1", mCurrentFolder.FolderID}, sorting + " LIMIT " + mCurrentLimit);
                    }
                } else {
                    // Any inbound message in any folder
                    c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, projection,
                            "Direction=? AND (IsSearchResult is null OR IsSearchResult=0) "
                                    + filtervalue,
                            new String[]{"1"}, sorting + " LIMIT " + mCurrentLimit);

                }

                boolean isTablet = getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false);

                mAdapter = new EmailListAdapter(this, R.layout.emailrow, c, new String[]{"Subject"}, new int[]{R.id.subject},
                        bShowSummary, bSelectorsEnabled, bCheckBoxOnRight, bHighlightSender, bHighlightUnread,
                        getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false));
            }

            // A full window means more rows may exist. With a limit of 200, 200 rows show the next
            // button and 150 rows show status text.
            if (c != null && c.getCount() >= mCurrentLimit) {
                setFooterButtonText(mCurrentIncrement);
            } else {
                setFooterStatusText("");
            }
            if (mSearchAdapter != null)
                l.setAdapter(mSearchAdapter);
            else if (mAdapter != null) {
                l.setAdapter(mAdapter);
            }

            final ViewEmail thisact = this;
            l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Footer clicks are ignored here. A row click records the row and offset, then on
                // the two-pane screen shows the message on the right pane. On the single-pane
                // screen drafts open in the compose screen, and other messages open as a single
                // message or as a conversation.
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (view != mFooterView) {
                        mSelection = position;
                        mItemHeight = view.getHeight();
                        // Im calculating where the scroll should be

                        if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0) {
                            mSelectionOffset = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
                        } else {
                            mSelectionOffset = 0;
                        }

                        if (mBigParent != null) {
                            // Show the message on the right pane
                            StartupReceiver.clearTotalNewMessages((Activity) thisact);
                            if (mAdapter != null) {
                                mBigParent.showMailOnPane(id);
                            } else if (mSearchAdapter != null) {
                                ObjectRef orf = (ObjectRef) mSearchAdapter.getItem(position);
                                SQLiteDatabase db2 = BaseServiceProvider.getAppDatabase();
                                if (orf.ObjectType == 1) {
                                    MailMessage m = MailMessage.getMessageForMessageID(db2, orf.ObjectID);
                                    if (m != null) {
                                        mBigParent.showMailOnPane(m);
                                    }
                                }
                            }
                        } else {
                            if (mAdapter != null) {
                                CallLogger.Log("Start email view");

                                MailMessage m = MailMessage.getMessageForIDCompact(BaseServiceProvider.getAppDatabase(), id);
                                if (m != null && m.isDraftMessage()) {
                                    Intent rIntent = new Intent();
                                    rIntent.setAction("windroid.SEND_MAIL");
                                    rIntent.putExtra("windroid.extra.DRAFT_ITEMID", (long) m._id);
                                    startActivity(rIntent);
                                } else {
                                    // The fling flags were set by handleSlideEvent during the same
                                    // touch, before this click was delivered. A rightward fling
                                    // hands the row to HandleFlingRight.
                                    if (mbFlingGesture && mbFlingLeft) {
                                        HandleFlingRight(id);
                                        mbFlingGesture = false;
                                    } else {
                                        // A plain tap opens the single message unless the account
                                        // opens conversations. A leftward fling opens the
                                        // conversation view, subject to
                                        // checkCanReplyWithoutViewing.
                                        if (!mbFlingGesture && !mAccountParams.openAsConversation()) {
                                            startEmailView((Activity) thisact, id);
                                        } else {
                                            if (m == null || m.checkCanReplyWithoutViewing((Activity) thisact)) {
                                                ConversationView.startConversationView((Activity) thisact, m, mAccountParams);
                                                mbFlingGesture = false;
                                            }
                                        }
                                    }
                                }
                            } else if (mSearchAdapter != null) {
                                ObjectRef orf = (ObjectRef) mSearchAdapter.getItem(position);
                                SQLiteDatabase db2 = BaseServiceProvider.getAppDatabase();
                                if (orf.ObjectType == 1) {
                                    CallLogger.Log("Start email view");
                                    MailMessage m = MailMessage.getMessageForMessageIDCompact(db2, orf.ObjectID);
                                    if (m != null) {
                                        if (m.isDraftMessage()) {
                                            Intent rIntent = new Intent();
                                            rIntent.setAction("windroid.SEND_MAIL");
                                            rIntent.putExtra("windroid.extra.DRAFT_ITEMID", (long) m._id);
                                            startActivity(rIntent);
                                        } else {
                                            startEmailView((Activity) thisact, m._id);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });


            // Keeps the first visible row current for redrawList, loadNextBatch and the two-pane
            // parent.
            l.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    mCurrentFirstVisibleItem = firstVisibleItem;
                    if (mBigParent != null) {
                        mBigParent.setEmailScrollPosition(firstVisibleItem);
                    }
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });

            registerForContextMenu(l);

            try {
                // An empty or absent cursor, which includes search mode, sets the status text and
                // clears the row to restore. Otherwise the saved row is restored only when it lies
                // inside the result.
                if (c == null || c.getCount() == 0) {
                    if (mSBUpdater != null) {
                        mSBUpdater.setStatusValues(getString(R.string.no_emails),
                                getString(R.string.press_menu_button_for_options));
                    }

                    mSelection = -1;
                } else if (c != null && c.getCount() != 0) {
                    if (mSelection >= 0 && mSelection < c.getCount()) {
                        l.setSelectionFromTop(mSelection, mSelectionOffset);
                    }
                }
            } catch (Exception ex) {
            }
            // Every event is consumed here. Pinch handling comes first, then swipe detection;
            // unclaimed events are passed to the list's own onTouchEvent, and long click is
            // disabled while a gesture is claimed.
            l.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    boolean Handled = false;

                    Handled = onHandlePinchTouch(event);
                    if (!Handled) {
                        Handled = handleSlideEvent(v, event);
                    }

                    v.setLongClickable(!Handled);
                    if (!Handled) {
                        try {
                            v.onTouchEvent(event);
                        } catch (Exception ex) {
                        }
                    }

                    return true;
                }
            });
        }
    }

    protected void refreshListForConversation() {
        // Shows the expandable list with one group row per ConversationID from the same content
        // URI, using DISTINCT, SUM(IsSeen) and count(*) columns. Search text matches subject,
        // sender, To, CC and BCC with LIKE. Rows without a ConversationID and search-result rows
        // are excluded, and the window is the same mCurrentLimit, newest first.
        ListView l = (ListView) findViewById(R.id.lstEmails);
        l.setVisibility(View.GONE);

        ExpandableListView l2 = (ExpandableListView) findViewById(R.id.lstEmailConversations);
        l2.setVisibility(View.VISIBLE);

        Cursor c = null;
        String[] mprojection = {"_id", "DISTINCT ConversationID", "SUM(IsSeen)", "count(*)", "Subject"};

        String prefix = getPrefix();
        if (bSearchMode && !StoopidHelpers.isNullOrEmpty(prefix)) {
            // Example: the text bob becomes "%bob%", which matches it anywhere in those fields.
            prefix = "%" + prefix + "%";
            if (mCurrentFolder != null) {
                c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, mprojection,
                        "Direction=? and FolderID=? and (Subject LIKE ? OR StrFrom LIKE ? OR StrTo LIKE ? OR StrCC LIKE ? OR StrBCC LIKE ?) and ConversationID NOT NULL AND (IsSearchResult is null OR IsSearchResult=0)",
                        new String[]{"1", mCurrentFolder.FolderID, prefix, prefix, prefix, prefix, prefix},
                        "ReceivedOn DESC LIMIT " + mCurrentLimit);
            } else {
                c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, mprojection,
                        "Direction=? and (Subject LIKE ? OR StrFrom LIKE ? OR StrTo LIKE ? OR StrCC LIKE ? OR StrBCC LIKE ?) and ConversationID NOT NULL AND (IsSearchResult is null OR IsSearchResult=0)",
                        new String[]{"1", prefix, prefix, prefix, prefix, prefix},
                        "ReceivedOn DESC LIMIT " + mCurrentLimit);
            }
        } else {
            if (mCurrentFolder != null) {
                c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, mprojection,
                        "Direction=? and FolderID=? and ConversationID NOT NULL AND (IsSearchResult is null OR IsSearchResult=0)",
                        new String[]{"1", mCurrentFolder.FolderID},
                        "ReceivedOn DESC LIMIT " + mCurrentLimit);
            } else {
                c = StoopidHelpers.doPlatformQuery(this, EmailColumns.CONTENT_URI, mprojection,
                        "Direction=? and ConversationID NOT NULL AND (IsSearchResult is null OR IsSearchResult=0)",
                        new String[]{"1"},
                        "ReceivedOn DESC LIMIT " + mCurrentLimit);
            }
        }

        final ViewEmail thisact = this;
        // The parent activity is stored in a static field before the adapter is built.
        ConversationAdapter.mParentActivityTemp = ViewEmail.this;
        ConversationAdapter Adapter = new ConversationAdapter(this, c, R.layout.emailconversationheaderrow, new String[]{"Subject"}, new int[]{R.id.conversationTopic},
                R.layout.emailrow, new String[]{"Subject"}, new int[]{R.id.subject},
                bSelectorsEnabled, bCheckBoxOnRight, bShowSummary);

        l2.setAdapter(Adapter);

        // For the conversation item
        l2.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            // Child clicks remember the group and child so they can be selected again after a
            // requery.
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                mCurrentExpandedGroupItemConv = groupPosition;
                mCurrentSelectedChildItemConv = childPosition;
                if (mBigParent != null) {
                    mBigParent.showMailOnPane(id);
                } else {
                    startEmailView(thisact, id);
                }

                return true;
            }
        });

        l2.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mCurrentFirstVisibleItemConv = firstVisibleItem;
                if (mBigParent != null) {
                    mBigParent.setEmailScrollPositionConv(firstVisibleItem);
                }
            }

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        registerForContextMenu(l2);
        // Expands and selects again the child remembered from the last click or context menu.
        if (mCurrentExpandedGroupItemConv != -1 && mCurrentSelectedChildItemConv != -1) {
            l2.expandGroup(mCurrentExpandedGroupItemConv);
            l2.setSelectedGroup(mCurrentExpandedGroupItemConv);
            l2.setSelectedChild(mCurrentExpandedGroupItemConv, mCurrentSelectedChildItemConv, true);
        }

        if (mSelection >= 0 && mSelection < c.getCount()) {
            l2.setSelectionFromTop(mSelection, mSelectionOffset);
        }
    }

    // Open up the sendmail activity for the reply case
    protected void replyAllMessage(long iItemID) {
        if (MailMessage.checkCanReplyWithoutViewing(this, iItemID)) {
            Intent rIntent = new Intent();
            rIntent.putExtra("windroid.extra.REPLYALL_ITEM_ID", iItemID);
            rIntent.setAction("windroid.SEND_MAIL");
            startActivity(rIntent);
        }
    }

    protected void replyMessage(long iItemID) {
        if (MailMessage.checkCanReplyWithoutViewing(this, iItemID)) {
            Intent rIntent = new Intent();
            rIntent.putExtra("windroid.extra.REPLY_ITEM_ID", iItemID);
            rIntent.setAction("windroid.SEND_MAIL");
            startActivity(rIntent);
        }
    }

    /**
     * Deletes the local row only when its Direction is 2, then queues the meeting response with
     * its text; the last argument is 0 when a response is sent and 2 when it is not. The finally
     * block unselects, redraws and requests a full refresh, not only an instant one.
     */
    protected void respondAppointment(int iResponse, long iItemID, String strResponse, boolean bSendResponse) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            MailMessage m = new MailMessage();
            boolean bStatus = m.deleteWhere(db, "_id='" + iItemID + "' AND Direction=2", "");
            if (!bStatus) {
                Log.e("WND-DBG", "");
            }

            MailMessage.queueOperation(db, iItemID, iResponse, true, false, strResponse, (bSendResponse ? 0 : 2));
        } catch (Exception ex) {
            Log.e("WND-DBG", "Exception deleting message:" + ex.getMessage());
        } finally {
            removeSelectedID((int) iItemID);
            redrawList();

            invokeRefreshThread(false);
        }
    }

    // shows a dialog
    public void respondAppointment(long iItemID) {
        mSavedMessageItem = iItemID;
        DlgMeetingResponse.clear();
        showDialog(DLG_MEETINGRESPONSE);
    }

    /**
     * Scrolls both lists to the given positions; exceptions are ignored.
     */
    public void scrollTo(int mailscroll, int conversationscroll) {

        try {
            ListView l = (ListView) findViewById(R.id.lstEmails);
            l.setSelection(mailscroll);

            ExpandableListView el = (ExpandableListView) findViewById(R.id.lstEmailConversations);
            el.setSelection(conversationscroll);
        } catch (Exception ex) {
        }
    }

    /**
     * Selects every row of the current list. The table now holds seen flags as values, which the
     * selection code does not read.
     */
    public void selectAll() {
        mSelectionIDs = getAllEmailIDs();
        redrawList();
        startEmailMultiselect();
    }

    /**
     * Marks the id through the adapter class's static selection and redraws whichever adapter
     * exists, without requerying.
     */
    public void selectEmailID(long iItemID) {
        EmailListAdapter.selectID(iItemID);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the folder at lIndex among the selectable folders, or all folders when the index is
     * out of range, and saves the choice in the account parameters. The list reloads only when the
     * open folder changed: with folder X open, choosing X again does nothing further.
     */
    protected void selectFolderByoffset(long lIndex) {
        boolean bChanged = false;
        mSelectionIDs.clear();
        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            ArrayList<Folder> folders = mActiveFolders;

            if (folders != null && folders.size() > lIndex) {
                mCurrentFolder = folders.get((int) lIndex);
                bChanged = (bsp.mAccountParams.CurrentOpenFolder == null || !bsp.mAccountParams.CurrentOpenFolder.equals(mCurrentFolder.FolderID));
                bsp.mAccountParams.CurrentOpenFolder = mCurrentFolder.FolderID;
            } else {
                mCurrentFolder = null;
                bChanged = (bsp.mAccountParams.CurrentOpenFolder != null);
                bsp.mAccountParams.CurrentOpenFolder = null;
            }

            bsp.mAccountParams.save(db, "");
        } catch (Exception ex) {
        }

        if (bChanged) {
            mSelection = -1;
            updateListForCurrentFolder();
        }
    }

    /**
     * Sends the saved response text as a reply to iItemID and shows a toast only when sending was
     * accepted.
     */
    protected void sendResponse(Context ctx, QuickResponse response, long iItemID) {
        if (MailMessage.sendMessageWithBody(mAccountParams, response.Response, iItemID, false, true, false)) {
            UIHelpers.showToast(this, getString(R.string.sending_message));
        }
    }

    @Override
    protected void setChosenFolder(Folder folder) {
        mCurrentFolder = folder;
        // The scroll state is reset so the new folder opens at the top. The choice is saved as the
        // account's open folder and, for a real folder, as last used, then the list and the sync
        // bar are updated.
        mSelectionOffset = 0;
        mItemHeight = 0;
        mSelection = -1;
        mCurrentFirstVisibleItem = 0;
        mCurrentFirstVisibleItemConv = 0;

        BaseServiceProvider bsp = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");

        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        if (mCurrentFolder == null) {
            bsp.mAccountParams.CurrentOpenFolder = null;
        } else {
            bsp.mAccountParams.CurrentOpenFolder = mCurrentFolder.FolderID;
            Folder.setLastFolder(db, mCurrentFolder.FolderID);
        }

        bsp.mAccountParams.save(db, "");

        updateListForCurrentFolder();
        updateSyncBarLogic(mCurrentFolder, mSBUpdater);
    }

    /**
     * Restores a snapshot from getListPositioning and scrolls the flat list to it.
     */
    public void setListPositioning(ListPositionInfo pi) {
        mCurrentFirstVisibleItem = pi.mCurrentFirstVisibleItem;
        mSelection = pi.mSelection;
        mItemHeight = pi.mItemHeight;
        mSelectionOffset = pi.mSelectionOffset;

        try {
            ListView l = (ListView) findViewById(R.id.lstEmails);
            l.setSelectionFromTop(mSelection, mSelectionOffset);
        } catch (Exception ex) {
        }
    }

    /**
     * Saves each changed folder, then PgSettings.cleanupOrphanEmails removes mail for folders no
     * longer read. A null list saves nothing.
     */
    protected void setSyncFolders(ArrayList<Folder> changedFolders) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);

        for (int iIndex = 0; changedFolders != null && iIndex < changedFolders.size(); iIndex++) {
            changedFolders.get(iIndex).save(db, "");
        }

        // Delete data related to folders that we don't read from anymore
        PgSettings.cleanupOrphanEmails(this);
    }

    // sets the multi-selection bar to the correct state
    public void startEmailMultiselect() {
        // Shows the multiselect action bar while anything is selected and hides it otherwise.
        try {
            View v = findViewById(R.id.tblMultiPopup);
            if (v != null) {
                v.setVisibility(mSelectionIDs != null && mSelectionIDs.size() > 0 ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ex) {
        }
    }

    // Called when search button pressed
    protected void toggleSearch() {
        // The selection is cleared whichever way the search bar is toggled.
        mSelectionIDs.clear();
        if (bSearchMode) {
            hideSearchBar();
        } else {
            invokeSearchBar(null);
        }
    }

    /**
     * Redraws the existing adapter without a new query. Only when neither adapter exists is the
     * list queried again.
     */
    public void updateList() {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        else if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        } else {
            refreshList();
        }
    }
}
