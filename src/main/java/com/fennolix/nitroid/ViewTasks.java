/*
 * Shows the user's tasks in one ListView, fed either by a cursor over the task content provider
 * or, in search mode, by an ItemArrayAdapter over blob-search results. refreshList is the hub: it
 * reads the saved filter and sort settings, throws away the previous adapter, builds a new one (a
 * ViewBinder styles each cursor row) and restores the scroll position. That position lives in
 * fields shared by the click, scroll and context-menu handlers: mSelection, mSelectionOffset and
 * mCurrentFirstVisibleItem. When mBigParent is set, clicks go to the parent's detail pane instead
 * of a separate activity, and cleanup moves from onPause to onStop. Context and options menu
 * actions (open, edit, delete, mark, categorize, sort, filter) write through Task or
 * RuntimeSettings, then call refreshList and usually ask for a sync.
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
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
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
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolix.daemon.StartupReceiver;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.data.appobjects.Task;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.nitroid.helpers.Categorizer;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.LicenseHelpers;
import com.fennolix.nitroid.helpers.ObjectRef;
import com.fennolix.nitroid.helpers.RefreshManager;
import com.fennolix.nitroid.helpers.RefreshableView;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.nitroid.helpers.UIHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.StringWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Subclass of DrawerHolderView; its overrides getFolderTypeForView, getActiveListView and
 * setChosenFolder connect the drawer's folder choice to this list.
 */
public class ViewTasks extends DrawerHolderView {
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DLG_FILTER_TASKS = 0;
    private static final int DLG_SORT_TASKS = 1;
    SimpleCursorAdapter mAdapter = null;
    ItemArrayAdapter mSearchAdapter = null;
    StatusBarUpdater mSBUpdater = null;
    /**
     * These five fields are overwritten from Task.getFilterSettings on every refreshList; the
     * three filter strings are SQL fragments appended to the WHERE clause.
     */
    String mSortStr = null;
    String mFilterStr = null;
    String mCatFilterStr = null;
    String mFilterFolderStr = null;
    String mFilterDesc = null;
    /**
     * Target of a pending delete; -1 means none, and delTaskAfterConfirm returns at once on -1.
     */
    int mCurrentTaskID = -1;
    /**
     * Scroll-restore state: the first visible row, the chosen row, that row's pixel distance from
     * the top of the list, and the row height used to compute that distance.
     */
    int mCurrentFirstVisibleItem = 0;
    int mSelection = -1;
    int mSelectionOffset = 0;
    int mItemHeight = 0;
    /**
     * When true, refreshList shows search matches for the search box text instead of the filtered
     * cursor.
     */
    boolean bSearchMode = false;
    /**
     * _id of the row drawn with the selected background; -1 matches no row.
     */
    protected long mHighLightTask = -1;
    /**
     * Lazily resolved themed background resources; -1 means not yet looked up.
     */
    private int selResource = -1, incompleteResource = -1, completeResource = -1;

    /**
     * Opens the task viewer through an implicit intent action, passing the row id as the item
     * extra.
     */
    public static void startTaskView(Activity currentContext, long itemID) {
        Intent i = new Intent();
        i.putExtra("windroid.extra.ITEM_ID", itemID);
        i.setAction("windroid.SHOW_TASK");
        currentContext.startActivity(i);
    }

    /**
     * Same action as startTaskEdit but without an item id extra.
     */
    public static void newTask(Activity currentContext) {
        Intent i = new Intent();
        i.setAction("windroid.EDIT_TASK");
        currentContext.startActivity(i);
    }

    @Override
    protected void doOnCreate() {
        // Applies the theme id held by the parent class, then colours the action bar from the
        // theme's toolbar attribute, falling back to blue.
        setTheme(mThemeId);
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            // The home button is enabled only when the helper reports ICS or later.
            if (StoopidHelpers.isICSOrAbove())
                actionBar.setHomeButtonEnabled(true);

            actionBar.setBackgroundDrawable(new ColorDrawable(UIHelpers.getThemedColor(this, R.attr.EmailToolbarBG, Color.BLUE)));
        }
    }

    public RefreshableView.VIEW_TYPE getViewType() {
        return RefreshableView.VIEW_TYPE.Tasks;
    }

    /**
     * Uses the current first visible row as the selection with offset 0, so the rebuilt list
     * reopens with that same row at the top.
     */
    public void doRefreshView() {
        mSelection = ((ListView) findViewById(R.id.lstTasks)).getFirstVisiblePosition();
        mCurrentFirstVisibleItem = mSelection;
        mSelectionOffset = 0;
        refreshList();
    }

    /**
     * notifyDataSetChanged rebinds every visible row, and the Subject binder compares each row id
     * with mHighLightTask; with no adapter the highlight stays -1.
     */
    public void selectTaskID(long itemID) {
        mHighLightTask = -1;
        if (mAdapter != null) {
            mHighLightTask = itemID;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Each toolbar button may be absent from the layout, so every lookup is null-checked before a
     * click listener is attached.
     */
    private void setToolbarHandlers() {
        ImageButton btn = (ImageButton) findViewById(R.id.BtnSearch);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    doSearch();
                }
            });
        }

        btn = (ImageButton) findViewById(R.id.BtnFilter);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    filterTasks();
                }
            });
        }

        btn = (ImageButton) findViewById(R.id.BtnSort);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog(DLG_SORT_TASKS);
                }
            });
        }

        // Captured as final so the anonymous listener can pass the activity to the static newTask.
        final Activity thisact = this;

        btn = (ImageButton) findViewById(R.id.BtnNewTask);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newTask(thisact);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StoopidHelpers.setContentViewWithCatch(this, R.layout.viewtasks_nav);

        final ListView lstTasks = (ListView) this.findViewById(R.id.lstTasks);

        mCurrentTaskID = -1;

        lstTasks.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Any key that yields a Unicode character opens the search bar seeded with that
                // character; keys with no character (code 0) are left unhandled for normal list
                // navigation.
                boolean handled = true;
                int keyNum = event.getUnicodeChar();
                if (keyNum != 0) {
                    LinearLayout li = (LinearLayout) findViewById(R.id.searchBar);
                    li.setVisibility(View.VISIBLE);

                    EditText searchBar = (EditText) findViewById(R.id.txtTaskSearch);
                    searchBar.requestFocus();
                    // setText fires the text watcher, which refreshes while bSearchMode may still
                    // be false; the explicit refreshList below is the call that builds the search
                    // adapter.
                    searchBar.setText("" + (char) keyNum);

                    // Puts the caret after the single seeded character so further typing appends
                    // to it.
                    Selection.setSelection(searchBar.getText(), 1);
                    bSearchMode = true;

                    refreshList();
                } else {
                    handled = false;
                }
                return handled;
            }
        });

        EditText txtSearch = (EditText) this.findViewById(R.id.txtTaskSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the search text rebuilds the whole list; outside search mode the
                // text is ignored and the cursor query simply runs again.
                refreshList();
            }
        });

        ((ImageView) findViewById(R.id.btnClearSearch)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search mode is cleared before the text is emptied, so the refresh fired by the
                // watcher already uses the cursor path.
                bSearchMode = false;
                LinearLayout li = (LinearLayout) findViewById(R.id.searchBar);
                li.setVisibility(View.GONE);

                EditText searchBar = (EditText) findViewById(R.id.txtTaskSearch);
                searchBar.setText("");

                refreshList();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a standalone screen releases its adapter and status bar updater here; when embedded
        // in mBigParent the same cleanup happens in onStop.
        if (mBigParent == null) {

            cleanupCursor();
            if (mSBUpdater != null)
                mSBUpdater.Deactivate();
            mSBUpdater = null;
        }
    }

    /**
     * Rebuilds the adapter from scratch on each call rather than requerying, so every caller (text
     * changes, dialogs, deletes, lifecycle) gets current filter, sort and search state.
     */
    protected void refreshList() {
        final ListView lstTasks = (ListView) this.findViewById(R.id.lstTasks);

        // The ViewBinder reads columns by index, so this order is fixed: 0 _id, 1 Subject, 2
        // Importance, 3 DueDate, 4 IsComplete, 5 BodyAbstract, 6 CatIDs.
        String[] theCols = {"_id", "Subject",
                "Importance", "DueDate",
                "IsComplete", "BodyAbstract",
                "CatIDs"};

        // Drops the previous cursor or search adapter before a new one is built.
        cleanupCursor();

        StringWrapper desc = new StringWrapper(null);
        StringWrapper filter = new StringWrapper(null);
        StringWrapper folder = new StringWrapper(null);
        StringWrapper catFilter = new StringWrapper(null);
        StringWrapper sortBy = new StringWrapper(null);
        // StringWrapper serves as an out parameter; each wrapper's Value is filled by the call and
        // copied into the fields below.
        Task.getFilterSettings(desc, folder, filter, catFilter, sortBy, PolicyManager.polDeviceEncryptionRequired());
        mFilterDesc = desc.Value;
        mFilterStr = filter.Value;
        mFilterFolderStr = folder.Value;
        mCatFilterStr = catFilter.Value;
        mSortStr = sortBy.Value;

        Cursor c = null;
        String strWhere = "";

        // Each non-empty fragment gets a leading " and ", so with filter X and folder Y the clause
        // becomes "(Direction=? OR Operation=?) and X and Y".
        if (mFilterStr != null && mFilterStr.length() > 0)
            strWhere += " and " + mFilterStr;

        if (!StoopidHelpers.isNullOrEmpty(mCatFilterStr))
            strWhere += " and " + mCatFilterStr;

        if (!StoopidHelpers.isNullOrEmpty(mFilterFolderStr))
            strWhere += " and " + mFilterFolderStr;

        if (!bSearchMode) {
            Uri uri = TaskColumns.CONTENT_URI;
            String where = "(Direction=? OR Operation=?)" +
                    strWhere;

            // Both placeholders are bound to "1", and the sort string goes straight in as the
            // ORDER BY argument.
            c = StoopidHelpers.doPlatformQuery(this, uri, theCols, where, new String[]{"1", "1"}, mSortStr);
            // Target ids pair with the from-columns by position, so the IsComplete column is bound
            // to layCatTxt; that view's binder sets the category background instead of showing the
            // value.
            int[] to = new int[]{R.id.Subject, R.id.imgTaskImportance, R.id.DueDate, R.id.layCatTxt, R.id.bodySummary, R.id.bodyCategory};

            mAdapter = new SimpleCursorAdapter(this, R.layout.taskrow, c, new String[]{"Subject", "Importance", "DueDate", "IsComplete", "BodyAbstract", "CatIDs"}, to);
            // Column 1 (Subject) is what the adapter returns when a row is converted to a string.
            mAdapter.setStringConversionColumn(1);
            mAdapter.runQueryOnBackgroundThread(null);
            final Activity activity = this;
            mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Cursor c, int arg2) {
                    boolean rv = false;
                    // All the row fields are read on every bind call, even though only one view is
                    // set per call, so each branch can use them.
                    long due_date = c.getLong(3);
                    int importance = c.getInt(2);
                    boolean isOD = Task.isOverDue(due_date);
                    int isComplete = c.getInt(4);
                    String catIDs = c.getString(6);

                    // Category colour is applied to the parent layout of layCatTxt; it becomes
                    // transparent when there are no category ids or no drawable for them.
                    if (view.getId() == R.id.layCatTxt) {
                        LinearLayout li = (LinearLayout) view.getParent();
                        if (!StoopidHelpers.isNullOrEmpty(catIDs)) {
                            Drawable catDr2 = CategoryManager.getCategoryDrawable(catIDs);
                            if (catDr2 != null) {
                                li.setBackgroundDrawable(catDr2);
                            } else {
                                li.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            }
                        } else {
                            li.setBackgroundColor(Color.argb(0, 0, 0, 0));
                        }
                        rv = true;
                    } else if (view.getId() == R.id.DueDate) {
                        String dateTxt = "";
                        // Due dates of 0 or less show as empty text.
                        if (due_date > 0)
                            dateTxt = getDateString(due_date);
                        ((TextView) view).setText(dateTxt);
                        rv = true;
                    } else if (view.getId() == R.id.Subject) {
                        // The stored subject is decrypted before display; a null subject is
                        // treated as "".
                        String strName = c.getString(1);
                        if (strName == null)
                            strName = "";
                        TextView txt = (TextView) view;
                        txt.setText(SecurityConfig.decrypt(strName));
                        long curTaskID = 0;
                        boolean bSelected = false;
                        // the row's outer layout sits three levels above the subject text
                        LinearLayout li = (LinearLayout) view.getParent().getParent().getParent();
                        // If reading the id throws, curTaskID stays 0 and the row is drawn
                        // unselected.
                        try {
                            curTaskID = c.getLong(0);

                            if (li != null) {
                                if (mHighLightTask == curTaskID) {
                                    bSelected = true;
                                }
                            }
                        } catch (java.lang.Exception ex) {
                        }

                        // Completed tasks are drawn with a struck-through, themed plain font; the
                        // background colour set here is then replaced by the complete or selected
                        // resource below.
                        if (isComplete > 0) {
                            int defC = MainApp.Instance.getResources().getColor(R.color.transp_ltgray);
                            int tc = UIHelpers.getThemedColor(activity, R.attr.EmailList_BG_Read, defC);
                            li.setBackgroundColor(tc);
                            txt.setTypeface(Typeface.DEFAULT);
                            int defColor = Color.BLACK;
                            int taskColor = UIHelpers.getThemedColor(activity, R.attr.HomeTaskEventColor, defColor);

                            txt.setTextColor(taskColor);
                            // The strike flag is added here and removed in the incomplete branch
                            // because row views are recycled and may still carry it from a
                            // completed task.
                            int flags = txt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG;
                            txt.setPaintFlags(flags);

                            if (li != null) {
                                if (bSelected)
                                    li.setBackgroundResource(getSelResource());
                                else
                                    li.setBackgroundResource(getCompleteResource());

                            }
                        } else {
                            int flags = txt.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG);
                            txt.setPaintFlags(flags);

                            if (li != null)
                                if (bSelected)
                                    li.setBackgroundResource(getSelResource());
                                else
                                    li.setBackgroundResource(getIncompleteResource());

                            // Overdue open tasks are italic in the overdue colour; otherwise they
                            // are bold, coloured by importance: 0 uses the low colour, 2 the high
                            // colour, and any other value the default task colour.
                            if (isOD) {
                                int oThemeColor = UIHelpers.getThemedColor(activity, R.attr.HomeOverdueColor, Color.RED);

                                txt.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                                txt.setTextColor(oThemeColor);
                            } else {
                                txt.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
                                int cColor;
                                switch (importance) {
                                    case 0:
                                        cColor = UIHelpers.getThemedColor(activity, R.attr.HomeLowImportanceColor, Color.GRAY);
                                        break;
                                    case 2:
                                        cColor = UIHelpers.getThemedColor(activity, R.attr.HomeHighImportanceColor, Color.BLUE);
                                        break;
                                    default:
                                        cColor = UIHelpers.getThemedColor(activity, R.attr.HomeTaskEventColor, Color.BLACK);
                                        break;
                                }
                                txt.setTextColor(cColor);
                            }
                        }
                        rv = true;
                    } else if (view.getId() == R.id.imgTaskImportance) {
                        ImageView iconImg = (ImageView) view;
                        // The importance icon shows only for incomplete tasks with importance 0 or
                        // 2; every other case hides it.
                        if (isComplete == 0 && importance == 0) {
                            iconImg.setVisibility(View.VISIBLE);
                            iconImg.setImageResource(R.drawable.priority_low);
                        } else if (isComplete == 0 && importance == 2) {
                            iconImg.setVisibility(View.VISIBLE);
                            iconImg.setImageResource(R.drawable.priority_high);
                        } else {
                            iconImg.setVisibility(View.GONE);
                        }
                        rv = true;
                    } else if (view.getId() == R.id.bodyCategory) {
                        String catName = CategoryManager.getCategoryString(catIDs);
                        TextView txtCatName = (TextView) view;
                        // An empty or missing category name hides the label and blanks its text so
                        // a recycled row shows no stale name.
                        if (catName != null && catName.length() > 0) {
                            txtCatName.setVisibility(View.VISIBLE);
                            txtCatName.setText(catName.trim());
                        } else {
                            txtCatName.setVisibility(View.GONE);
                            txtCatName.setText(" ");
                        }
                        rv = true;
                    } else if (view.getId() == R.id.bodySummary) {
                        String body = c.getString(5);
                        if (body == null)
                            body = "";
                        TextView txtSubject = (TextView) view;
                        // Bodies over 102 characters are cut to 100: a 150-character body shows
                        // 100, while a 102-character one is shown whole.
                        String escapedStr = SecurityConfig.decrypt(body);

                        try {
                            if (escapedStr.length() > 102)
                                escapedStr = escapedStr.substring(0, 100);
                        } catch (java.lang.Exception ex) {
                        }
                        // A non-empty summary is trimmed and given a trailing space; an empty one
                        // becomes a single space.
                        if (escapedStr != null && escapedStr.length() > 0)
                            txtSubject.setText(escapedStr.trim() + " ");
                        else
                            txtSubject.setText(" ");

                        rv = true;
                    }

                    // Returning false for an unmatched view leaves it to SimpleCursorAdapter's
                    // default binding.
                    return rv;
                }

            });

            lstTasks.setAdapter(mAdapter);
        } else {
            // Search mode calls BlobDBHelper.searchFor with the box text and the literal arguments
            // 4 and 100; c stays null, so the cursor-based selection restore below is skipped.
            String prefix = getPrefix();

            ArrayList<ObjectRef> matches = new ArrayList<ObjectRef>();
            matches.addAll(BlobDBHelper.searchFor(prefix, 4, 100));

            // Row display options (summary, sender highlight, unread highlight) come from
            // mAccountParams.
            mSearchAdapter = new ItemArrayAdapter(this, 0, matches, mAccountParams.isShowEmailSummary(), false, false, mAccountParams.isHighlightSender(), mAccountParams.getHighlightUnread());
            lstTasks.setAdapter(mSearchAdapter);
        }

        final Activity activity = this;
        lstTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> l, View v,
                                    int position, long id) {
                // Records the tapped row and its distance from the top so a later refresh can
                // restore it; with first visible 3, selection 7 and height 60 the offset is
                // (7-3)*60 = 240.
                mSelection = position;
                mItemHeight = v.getHeight();
                if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0)
                    mSelectionOffset = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
                else
                    mSelectionOffset = 0;

                // Whichever adapter is non-null shows the active mode. Cursor rows open by their
                // _id; search rows are mapped through their ObjectRef, and only refs whose
                // ObjectType is 4 are looked up as tasks.
                if (mBigParent != null) {
                    if (mAdapter != null) {
                        mBigParent.showTaskDetails((int) id);
                    } else if (mSearchAdapter != null) {
                        ObjectRef objRef = mSearchAdapter.getItem(position);
                        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                        if (objRef.ObjectType == 4) {
                            Task targetTask = Task.getTaskForTaskID(db, objRef.ObjectID);
                            if (targetTask != null)
                                mBigParent.showTaskDetails(targetTask._id);
                        }
                    }
                } else {
                    if (mAdapter != null) {
                        startTaskView(activity, id);
                    } else if (mSearchAdapter != null) {
                        ObjectRef objRef = mSearchAdapter.getItem(position);
                        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                        if (objRef.ObjectType == 4) {
                            Task targetTask = Task.getTaskForTaskID(db, objRef.ObjectID);
                            if (targetTask != null)
                                startTaskView(activity, targetTask._id);
                        }
                    }
                }
            }
        });

        lstTasks.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps mCurrentFirstVisibleItem current for the offset calculations and reports
                // the scroll position to an embedding parent.
                mCurrentFirstVisibleItem = firstVisibleItem;
                if (mBigParent != null)
                    mBigParent.setTasksScrollPosition(firstVisibleItem);
            }
        });

        // The selection is restored only when the cursor has rows and mSelection lies inside them;
        // a failed restore is ignored.
        if (c != null) {
            if (c.getCount() > 0) {
                if (mSelection >= 0 && mSelection < c.getCount())
                    try {
                        lstTasks.setSelectionFromTop(mSelection, mSelectionOffset);
                    } catch (java.lang.Exception ex) {
                    }
            }
        }

        // Registration is repeated on each rebuild; context menu content comes from
        // onContextMenuRequested.
        registerForContextMenu(lstTasks);

        // In search mode the title shows the search text; otherwise it shows the filter
        // description in brackets when there is one.
        if (bSearchMode) {
            String prefix = getPrefix();
            setTitle(getString(R.string.tasks_matching_) + " " + prefix);
        } else {
            setTitle(getString(R.string.tasks) + (StoopidHelpers.isNullOrEmpty(mFilterDesc) ? "" : " (" + mFilterDesc + ")"));
        }
        if (c != null) {
            if (c.getCount() > 0) {
                if (mSelection >= 0 && mSelection < c.getCount())
                    try {
                        lstTasks.setSelectionFromTop(mSelection, mSelectionOffset);
                    } catch (java.lang.Exception ex) {
                    }
            }
        }
    }

    /**
     * Current text of the search box, used as the search term in search mode.
     */
    protected String getPrefix() {
        EditText txtSearch = (EditText) findViewById(R.id.txtTaskSearch);
        return txtSearch.getText().toString();
    }

    /**
     * Stops activity management of the old cursor before changeCursor(null), which closes it, then
     * nulls both adapters; the null adapter fields are how click and id-mapping code tell which
     * mode is active.
     */
    private void cleanupCursor() {
        if (mAdapter != null) {
            try {
                Cursor c = mAdapter.getCursor();
                if (c != null) {
                    stopManagingCursor(c);
                }
                mAdapter.changeCursor(null);
                mAdapter = null;
                ListView lstTasks = (ListView) findViewById(R.id.lstTasks);
            } catch (java.lang.Exception ex) {
            }
        }

        if (mSearchAdapter != null) {
            mSearchAdapter.clear();
            mSearchAdapter = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initializeDrawerControls(R.id.drawer_layout);
        // Both chained callbacks refresh only while mSBUpdater exists, so callbacks arriving after
        // onPause or onStop nulls the updater do nothing.
        Runnable chainRunnable0 = new Runnable() {
            public void run() {
                if (mSBUpdater != null)
                    refreshList();
            }
        },
        chainRunnable = new Runnable() {
            public void run() {
                if (mSBUpdater != null)
                    refreshList();
            }
        };

        // On the big-screen layout no status bar updater is created and the popup option bar is
        // hidden.
        if (!getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false)) {
            mSBUpdater = new StatusBarUpdater(null, null, chainRunnable0, chainRunnable);
        } else {
            TableLayout topBar = (TableLayout) findViewById(R.id.tblPopupOptions);
            if (topBar != null)
                topBar.setVisibility(View.GONE);
            mSBUpdater = null;
        }

        // Handlers are attached before the first refreshList of this resume.
        setToolbarHandlers();

        refreshList();
    }

    void filterTasks() {
        showDialog(DLG_FILTER_TASKS);
    }

    public void doSort() {
        showDialog(DLG_SORT_TASKS);
    }

    /**
     * Hands searching to a generic search activity, with the search mode extra set to 4.
     */
    void doSearch() {
        Intent i = new Intent();
        i.putExtra("windroid.extra.SEARCH_MODE", 4);
        i.setAction("windroid.ANY_SEARCH");
        startActivity(i);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The menu info is cast to the adapter form; any failure here leaves the context menu
        // empty.
        try {
            AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) menuInfo;
            onContextMenuRequested(menu, ami.position, ami.id);
        } catch (java.lang.Exception ex) {
        }
    }

    /**
     * Resolved once from the theme attribute, falling back to a plain colour resource when the
     * theme does not define one.
     */
    protected int getIncompleteResource() {
        if (incompleteResource == -1)
            incompleteResource = UIHelpers.getThemedResource(this, R.attr.TaskRowResource, R.color.translucentwhite);
        return incompleteResource;
    }

    protected int getCompleteResource() {
        if (completeResource == -1)
            completeResource = UIHelpers.getThemedResource(this, R.attr.CompletedTaskRowResource, R.color.transp_ltgray);
        return completeResource;
    }

    protected int getSelResource() {
        if (selResource == -1)
            selResource = UIHelpers.getThemedResource(this, R.attr.SelectedRowResource, R.drawable.aagrad_selrow);
        return selResource;
    }

    /**
     * Lite builds get no items at all. Item ids reuse the string resource ids so
     * onContextItemSelected can match them; the complete or incomplete entry is chosen from
     * tsk.IsComplete, and categorize appears only when the account provider supports categories.
     */
    protected void onContextMenuRequested(Menu menu, int position, long id) {
        if (LicenseHelpers.IsLite())
            return;

        int itemID = (int) getRealItemID(id);
        Task tsk = getTask(itemID);
        if (tsk != null) {
            menu.add(0, R.string.cmenu_task_open, 1, R.string.cmenu_task_open);
            if (!LicenseHelpers.IsLite()) {
                menu.add(0, R.string.cmenu_task_edit, 2, R.string.cmenu_task_edit);
                menu.add(0, R.string.cmenu_task_delete, 3, R.string.cmenu_task_delete);
                if (tsk.IsComplete == false)
                    menu.add(0, R.string.cmenu_task_complete, 4, R.string.cmenu_task_complete);
                else
                    menu.add(0, R.string.cmenu_task_incomplete, 4, R.string.cmenu_task_incomplete);

                BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
                if (provider.supportsCategories())
                    menu.add(0, R.string.cmenu_task_categorize, 5, R.string.cmenu_task_categorize);
            }
        }
    }

    private int getRealItemID(long id) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false, false);
        // The search-mode default of -1 also covers refs whose ObjectType is not 4, which are
        // never looked up.
        int rv = mSearchAdapter != null ? -1 : (int) id;
        try {
            // In search mode the incoming id is used as an index into the search adapter and
            // mapped to the task's _id. If the lookup fails -1 is returned.
            if (mSearchAdapter != null) {
                ObjectRef objRef = mSearchAdapter.getItem((int) id);
                if (objRef.ObjectType == 4) {
                    rv = Task.getTaskForTaskID(db, objRef.ObjectID)._id;
                }
            }
        } catch (java.lang.Exception ex) {
        }
        return rv;
    }

    /**
     * Repeats the click handler's selection and offset bookkeeping so the list returns to the same
     * row after the action's refresh; it returns true even when nothing matched or an exception
     * was swallowed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bHandled = true;
        try {
            // Cleared first so a stale id can't be deleted; only the delete branch sets it,
            // because the confirm dialog's callback reads it later.
            mCurrentTaskID = -1;
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int itemID = getRealItemID(info.id);
            mSelection = info.position;
            mItemHeight = info.targetView.getHeight();
            if (mCurrentFirstVisibleItem < mSelection && mCurrentFirstVisibleItem >= 0 && mItemHeight > 0)
                mSelectionOffset = (mSelection - mCurrentFirstVisibleItem) * mItemHeight;
            else
                mSelectionOffset = 0;

            if (item.getItemId() == R.string.cmenu_task_open) {
                startTaskView(this, itemID);
            } else if (item.getItemId() == R.string.cmenu_task_edit) {
                startTaskEdit(itemID);
            } else if (item.getItemId() == R.string.cmenu_task_delete) {
                mCurrentTaskID = itemID;
                delTaskAfterConfirm();
            } else if (item.getItemId() == R.string.cmenu_task_complete) {
                markTask(itemID, true);
            } else if (item.getItemId() == R.string.cmenu_task_incomplete) {
                markTask(itemID, false);
            } else if (item.getItemId() == R.string.cmenu_task_categorize) {
                categorize(itemID);
            }
        } catch (java.lang.Exception ex) {
        }
        return bHandled;
    }

    /**
     * A yes answer starts the full background refresh; no does nothing.
     */
    protected void confirmRefresh() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.refresh_);
        builder.setMessage(R.string.are_you_sure_you_want_to_refresh_all_your_tasks_this_may_take_a_long_time_);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                invokeRefreshThread(true);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //do nothing
            }
        });
        builder.show();
    }

    /**
     * A full refresh fetches every task on a new thread and always cleans up the databases in
     * finally. Otherwise a refresh is started through StartupReceiver, unless the provider is
     * missing, has no account params or defers updates.
     */
    protected void invokeRefreshThread(final boolean fullRefresh) {
        if (fullRefresh) {
            final Context ctx = this;
            Thread t = new Thread() {
                public void run() {
                    try {
                        BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(ctx, "Exchange Mail");
                        if (provider != null)
                            provider.fetchAllTasks(new StringBuilder());
                    } catch (java.lang.Exception ex) {
                    } finally {
                        BaseServiceProvider.cleanupDatabases();
                    }
                }
            };
            t.start();
        } else {
            BaseServiceProvider provider = BaseServiceProvider.getServiceProviderForAccount(this, "Exchange Mail");
            if (provider != null && provider.mAccountParams != null
                    && !provider.mAccountParams.deferUpdates())
                StartupReceiver.startRefreshing(this, null, true, false, false);
        }
    }

    /**
     * The delete itself runs from the dialog's yes callback; the task id travels through
     * mCurrentTaskID.
     */
    private void delTaskAfterConfirm() {
        if (mCurrentTaskID == -1)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_);
        builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_task_);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                delTask();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    /**
     * Formats epoch milliseconds as two-digit day, abbreviated month and four-digit year,
     * separated as "dd MMM, yyyy".
     */
    public static String getDateString(long date) {
        return DateFormat.format("dd MMM, yyyy", new Date(date)).toString();
    }

    /**
     * Returns null and logs when the lookup throws.
     */
    private Task getTask(int taskID) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        Task tsk;
        try {
            tsk = Task.getTaskForID(db, taskID);
        } catch (java.lang.Exception ex) {
            Log.e("WND-DBG", "Exception getting task:" + ex.getMessage());
            tsk = null;
        }
        return tsk;
    }

    /**
     * Passes status 4 for complete and 5 for incomplete to ShowTask.setTaskStatus. The list
     * refreshes only if that succeeds, but a non-full refresh is requested either way.
     */
    private void markTask(long taskID, boolean bComplete) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            Task tsk = Task.getTaskForID(db, taskID);
            int newStatus = bComplete ? 4 : 5;
            ShowTask.setTaskStatus(newStatus, tsk);
            refreshList();
        } catch (java.lang.Exception ex) {
            Log.e("WND-DBG", "Exception marking task:" + ex.getMessage());
        }
        invokeRefreshThread(false);
    }

    /**
     * Gives the task and its current category ids to a Categorizer with this activity as context;
     * failures are only logged.
     */
    private void categorize(long taskID) {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            Task tsk = Task.getTaskForID(db, taskID);
            Categorizer cat = new Categorizer();
            cat.setCategories(tsk, tsk.CatIDs, null, this);
        } catch (java.lang.Exception ex) {
            Log.e("WND-DBG", "Exception marking task:" + ex.getMessage());
        }
    }

    public void startTaskEdit(long itemID) {
        startTaskEdit(this, itemID);
    }

    /**
     * Failures to start the activity, such as no handler for the action, are swallowed.
     */
    public static void startTaskEdit(Activity currentContext, long itemID) {
        try {
            Intent i = new Intent();
            i.putExtra("windroid.extra.ITEM_ID", itemID);
            i.setAction("windroid.EDIT_TASK");
            currentContext.startActivity(i);
        } catch (java.lang.Exception ex) {
        }
    }

    /**
     * Rather than only deleting the row, this saves a new Task row that references the original's
     * TaskID, change key and folder, with Operation 3, Direction 2 and Status 2, and then deletes
     * the original by its _id.
     */
    protected void delTask() {
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        try {
            Task curTask = Task.getTaskForID(db, mCurrentTaskID);
            if (curTask == null)
                return;

            // queue a delete operation for the server, then drop the local copy
            Task newTask = new Task();
            newTask.Operation = 3;
            newTask._id = -1;
            newTask.OriginalTaskID = curTask.TaskID;
            newTask.FolderID = curTask.FolderID;
            newTask.OriginalTaskChangeKey = curTask.TaskChangeKey;
            // The new row's own TaskID is the current time in milliseconds as a string.
            newTask.TaskID = "" + Calendar.getInstance().getTime().getTime();
            newTask.Direction = 2;
            newTask.Status = 2;

            newTask.save(db, "");
            newTask.deleteWhere(db, "_id=" + curTask._id, "");

            Toast.makeText(this, R.string.task_marked_for_deletion, Toast.LENGTH_SHORT).show();
        } catch (java.lang.Exception ex) {
            Log.e("WND-DBG", "Exception deleting task:" + ex.getMessage());
        } finally {
            // mSelection is saved and put back around the refresh so the list keeps the position
            // of the deleted row.
            int lastTT = mSelection;
            refreshList();
            mSelection = lastTT;
        }

        // Skipped when curTask was null, because the early return leaves the method right after
        // finally.
        invokeRefreshThread(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.viewtasks, menu);

        // Lite builds disable New and Filter; a missing menu item is ignored.
        if (LicenseHelpers.IsLite()) {
            try {
                menu.findItem(R.id.mnuTaskNew).setEnabled(false);
                menu.findItem(R.id.mnuTaskFilter).setEnabled(false);
            } catch (java.lang.Exception ex) {
            }
        }

        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on start; refreshList loads both again from the saved filter settings.
        mFilterStr = null;
        mFilterFolderStr = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The embedded counterpart of onPause's cleanup.
        if (mBigParent != null) {
            cleanupCursor();
            if (mSBUpdater != null)
                mSBUpdater.Deactivate();
            mSBUpdater = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean rv = true;
        try {
            // A search key press opens search and is consumed; every other event goes to the
            // superclass, and a thrown exception still reports the event as handled.
            if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
                doSearch();
            } else {
                rv = super.dispatchKeyEvent(event);
            }
        } catch (java.lang.Exception ex) {
        }
        return rv;
    }

    /**
     * Index 0 clears the filter; any other index becomes one character, code index + 96, so index
     * 1 gives 'a'.
     */
    protected void setFilter(int filterIndex) {
        if (filterIndex == 0) {
            mFilterStr = null;
        } else {
            mFilterStr = "" + (char) (filterIndex + 96);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_FILTER_TASKS:
                // Both dialogs are created once by the framework; per-show setup happens in
                // onPrepareDialog.
                dialog = new DlgFilters(this, 3);
                break;
            case DLG_SORT_TASKS:
                dialog = new DlgSorting(this);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, so the Cancelled flag is reset and the listeners are attached
        // again each time. Cancelling a dialog sets the flag before its dismiss listener runs, so
        // a cancelled dialog causes no refresh and no settings change.
        switch (id) {
            case DLG_FILTER_TASKS:
                dialog.setTitle(R.string.filter_tasks);
                final DlgFilters dlgFilters = (DlgFilters) dialog;
                dlgFilters.setMode(3);
                dlgFilters.Cancelled = false;
                dlgFilters.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((DlgFilters) dialog).Cancelled = true;
                    }
                });
                dlgFilters.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!((DlgFilters) dialog).Cancelled) {
                            refreshList();
                            // An accepted filter also forces home-screen task widgets to update.
                            RefreshManager.forceTaskWidgetUpdates();
                        }
                    }
                });
                break;
            case DLG_SORT_TASKS:
                DlgSorting dlgSorting = (DlgSorting) dialog;
                RuntimeSettings settings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
                // Pre-selects the sort mode currently saved in the runtime settings.
                dlgSorting.setSortFieldMap(Task.getSortFieldMap(), settings.TaskSortMode);
                dlgSorting.Cancelled = false;

                dlgSorting.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((DlgSorting) dialog).Cancelled = true;
                    }
                });
                dlgSorting.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DlgSorting dlg = (DlgSorting) dialog;
                        if (!dlg.Cancelled) {
                            RuntimeSettings settings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
                            // The chosen order is written to the settings database before
                            // refreshList runs.
                            settings.TaskSortMode = dlg.getSortOrder();
                            SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
                            RuntimeSettings.saveSettings(db, settings);
                            refreshList();
                        }
                    }
                });
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        // Only items the superclass did not handle are routed here; on big screens those return
        // false, otherwise the result is true even for unmatched items.
        if (!super.onOptionsItemSelected(item)) {
            if (getIntent().getBooleanExtra("windroid.extra.IS_BIGSCREEN", false))
                return false;

            if (item.getItemId() == R.id.mnuSearchTasks)
                doSearch();
            else if (item.getItemId() == R.id.mnuTaskRefresh)
                confirmRefresh();
            else if (item.getItemId() == R.id.mnuTaskFilter)
                filterTasks();
            else if (item.getItemId() == R.id.mnuTaskSort)
                showDialog(DLG_SORT_TASKS);
            else if (item.getItemId() == R.id.mnuTaskNew)
                newTask(this);
        }
        return rv;
    }

    private void selectView() {
    }

    private void selectCategory() {
    }

    @Override
    protected String getFolderTypeForView() {
        // Folder type string the drawer base class receives for this view.
        return "IPF.Task";
    }

    @Override
    protected View getActiveListView() {
        return (ListView) this.findViewById(R.id.lstTasks);
    }

    public void scrollTo(int position) {
        // Moves the list to the given row; an out-of-range or failed call is ignored.
        try {
            ((ListView) findViewById(R.id.lstTasks)).setSelection(position);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void setChosenFolder(Folder theFolder) {
        // Saves the chosen folder id (null when no folder is given), resets scrolling to the top
        // with no selection, updates the sync bar for that folder, then rebuilds the list.
        SQLiteDatabase db = BaseServiceProvider.getDatabase(this, false);
        RuntimeSettings settings = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(this);
        settings.CurrentTaskFolder = (theFolder != null ? theFolder.FolderID : null);
        RuntimeSettings.saveSettings(db, settings);
        mCurrentFirstVisibleItem = 0;
        mSelection = -1;
        mSelectionOffset = 0;
        Folder taskFolder = Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(), settings.CurrentTaskFolder);
        updateSyncBarLogic(taskFolder, mSBUpdater);
        refreshList();
    }
}
