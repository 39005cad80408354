/*
 * Stores a task row through the ND_TaskData/DBBase persistence layer and adds the queries the task
 * screens, widgets and reminders need. On save, beforeSave derives a sort hash, a summary and
 * search text, optionally encrypts the text fields, and writes the body to the blob store;
 * afterLoad (also run by afterSave) decrypts them again. The static helpers build SQL where
 * clauses from runtime filter settings or a home page definition, and build sort clauses from
 * packed two-digit codes looked up in lists the static initializer fills. getNextTask(db, orgTask)
 * turns a recurring task into a queued outgoing CREATE record, with dates computed from an RRULE
 * string that ical4j evaluates.
 */
package com.fennolix.data.appobjects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;

import com.fennolix.crypto.PINManager;
import com.fennolix.data.dataobjects.ND_TaskData;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.BlobDBHelper;
import com.fennolix.libraries.data.DBBase;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.CategoryManager;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.StringWrapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.fortuna.ical4j.model.Recur;

/**
 * Task record with its persistence hooks, query helpers and recurrence logic; Cloneable lets
 * clone() delegate to the superclass copy.
 */
public class Task extends ND_TaskData implements Cloneable {

    /**
     * RRULE weekday codes in bit order of RecurrenceDayOfWeek, so bit 0 is SU and bit 6 is SA; for
     * example a mask of 10 (binary 1010) selects MO and WE. The same array is indexed by
     * RuntimeSettings FirstDay for WKST.
     */
    String[] wkdays = new String[]{"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    @Override
    public DBBase newInstance() {
        return new Task();
    }

    @Override
    public boolean beforeSave() {
        // The superclass hook runs first; its result is what this method returns, whatever the
        // steps below do.
        boolean b = super.beforeSave();
        // The hash is taken from the plaintext Subject before encryption, so getFilterSettings can
        // sort on SortOrder when Subject itself is stored encrypted.
        SortOrder = StoopidHelpers.hashit(Subject);
        // The summary is rebuilt from the current BodyAbstract, not from Body, and must be made
        // before encryption turns the text into ciphertext.
        BodyAbstract = makeTaskSummary(BodyAbstract);
        // Search text is the Subject plus a trailing space, or empty when Subject is null.
        String srch = "";
        if (Subject != null)
            srch += Subject + " ";
        //computing search term...
        String srt = "";
        // Date key for the blob: epoch milliseconds of StartDate, else of DueDate, else an empty
        // string; a StartDate of 1000 ms gives "1000". This value is not encrypted below.
        if (StartDate != null) {
            srt += StartDate.getTime();
        } else if (DueDate != null) {
            srt += DueDate.getTime();
        } //end check for date generation..
        // After this block the in-memory Body, BodyAbstract and Subject hold ciphertext until
        // afterSave decrypts them.
        if (PolicyManager.polDeviceEncryptionRequired()) {
            Body = SecurityConfig.encrypt(Body);
            BodyAbstract = SecurityConfig.encrypt(BodyAbstract);
            Subject = SecurityConfig.encrypt(Subject);
            srch = SecurityConfig.encrypt(srch);
        }
        // 4 is the blob content type for tasks
        BlobDBHelper.writeBlob(TaskID, 4, Body, srch, srt);
        // Derived last from the category id string; it is never encrypted, so category sorting
        // keeps working under the encryption policy.
        PrimaryCategory = CategoryManager.getPrimaryCategory(CatIDs);
        return b;
    }

    @Override
    public boolean afterSave() {
        // Running afterLoad here reverses the encryption beforeSave applied to the in-memory
        // fields, so the object holds readable text again after a save.
        return afterLoad();
    }

    @Override
    public boolean afterLoad() {
        // Mirrors beforeSave: the fields are decrypted only while the same policy check says
        // encryption is required.
        boolean b = super.afterLoad();
        if (PolicyManager.polDeviceEncryptionRequired()) {
            Body = SecurityConfig.decrypt(Body);
            BodyAbstract = SecurityConfig.decrypt(BodyAbstract);
            // A stored row may have a body but no summary; the summary is rebuilt from the
            // decrypted body so lists still get text to show.
            if (!StoopidHelpers.isNullOrEmpty(Body) && StoopidHelpers.isNullOrEmpty(BodyAbstract)) {
                //body is not empty, but summary/abstract is.. rebuild the summary from the body
                BodyAbstract = makeTaskSummary(Body);
            }
            Subject = SecurityConfig.decrypt(Subject);
        }
        return b;
    }
    /**
     * Shares the other task's table name and column name array by reference instead of copying the
     * array.
     */
    public void copyInternalFields(Task ct) {
        tableName = ct.tableName;
        columnNames = ct.columnNames;
    }
    /**
     * Projection without the Body column, used by list queries so large bodies are not loaded. The
     * array is one shorter than the original, so getColumnNames must contain exactly one "Body"
     * entry; for example {"_id","Subject","Body"} gives {"_id","Subject"}.
     */
    public String[] getColumnNamesCompact() {
        String[] orgcolnames = getColumnNames();
        String[] nc = new String[orgcolnames.length - 1];
        int curr = 0;
        for (int i = 0; i < orgcolnames.length; i++) {
            if (!orgcolnames[i].equals("Body")) {
                nc[curr++] = orgcolnames[i];
            }
        }
        return nc;
    }

    @Override
    public Object clone() {
        Object o = null;
        try {
            o = super.clone();
        } catch (CloneNotSupportedException e) {

        }
        return o;
    }

    /**
     * Direction values: new local tasks default to IN, and outgoing records made by getNextTask
     * and queueMoveOperation use OUT. List queries select Direction equal to IN.
     */
    public static final int TASK_DIRECTION_IN = 1;
    public static final int TASK_DIRECTION_OUT = 2;
    /**
     * Operation codes for queued records; CREATE is used for recurrence copies and MOVE for folder
     * moves. CREATE shares the value 1 with TASK_DIRECTION_IN.
     */
    public static final int TASK_OPERATION_CREATE = 1;
    public static final int TASK_OPERATION_UPDATE = 2;
    public static final int TASK_OPERATION_DELETE = 3;
    public static final int TASK_OPERATION_COMPLETE = 4;
    public static final int TASK_OPERATION_INCOMPLETE = 5;
    public static final int TASK_OPERATION_MOVE = 6;

    /**
     * Status values; new tasks start as RECEIVED and the outgoing records built in this class
     * start as QUEUED.
     */
    public static final int TASK_STATUS_RECEIVED = 1;
    public static final int TASK_STATUS_QUEUED = 2;
    public static final int TASK_STATUS_SENT = 3;
    public static final int TASK_STATUS_RETRY = 4;
    public static final int TASK_STATUS_ERROR = 5;
    public static final int TASK_STATUS_DISMISSED = 6;

    /**
     * Values of ReminderStatus. Only ON is picked up by getRipeTasks and getNextRemindableTask,
     * and suppressRottenTasks writes DISMISSED.
     */
    public static final int TASK_REMINDER_ON = 1;
    public static final int TASK_REMINDER_OFF = 2;
    public static final int TASK_REMINDER_ACTIVE = 10;
    public static final int TASK_REMINDER_SNOOZING = 11;
    public static final int TASK_REMINDER_DISMISSED = 12;

    /**
     * Importance values; they match the 0..2 importance filter offsets used by the HomePage query.
     */
    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;

    public static final int SENSITIVITY_NORMAL = 0;
    public static final int SENSITIVITY_PERSONAL = 1;
    public static final int SENSITIVITY_PRIVATE = 2;
    public static final int SENSITIVITY_CONFIDENTIAL = 3;

    public static final int EVT_REMINDER_NOT_ENABLED = 0;
    public static final int EVT_REMINDER_NOT_DONE = 1;
    public static final int EVT_REMINDER_DONE = 2;

    /**
     * Constructor defaults: recurrence fields set to -1 mean "no recurrence". isRecurrence tests
     * RecurrenceType >= 0, and getNextTask(db, orgTask) tests for -1.
     */
    public Task() {
        Direction = TASK_DIRECTION_IN;
        Status = TASK_STATUS_RECEIVED;
        Importance = PRIORITY_NORMAL;
        Sensitivity = SENSITIVITY_NORMAL;
        //Recurrence Defaults
        RecurrenceType = -1;
        RecurrenceStart = null;
        RecurrenceUntil = null;
        RecurrenceOcurrences = -1;
        RecurrenceInterval = -1;
        RecurrenceDayOfWeek = -1;
        RecurrenceDayOfMonth = -1;
        RecurrenceWeekOfMonth = -1;
        RecurrenceMonthOfYear = -1;
        RecurrenceRegenerate = -1;
        RecurrenceDeadOccur = -1;
    }

    /**
     * Returns the row with this _id; it returns null when no row or more than one row matches, or
     * when the load throws.
     */
    public static Task getTaskForID(SQLiteDatabase db, long id) {
        try {
            Task cnt = new Task();
            String error = "";
            ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(), "_id=?", new String[]{id + ""}, null, null, null, null, error);
            if (al != null && al.size() == 1) {
                Task cn = (Task) al.get(0);
                return cn;
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Same lookup keyed by the TaskID string, with the same null results.
     */
    public static Task getTaskForTaskID(SQLiteDatabase db, String sstring) {
        try {
            Task cnt = new Task();
            String error = "";
            ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(), "TaskID=?", new String[]{sstring}, null, null, null, null, error);
            if (al != null && al.size() == 1) {
                Task cn = (Task) al.get(0);
                return cn;
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Loads every incoming task in list order (incomplete first, then by due date, then by
     * subject) and returns the one after the row whose _id matches this task. With order A, B, C
     * and this task B, the result is C; for C, or when this task is not in the list, the result is
     * null.
     */
    public Task getNextTask(SQLiteDatabase db) {
        ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), "Direction=?", new String[]{TASK_DIRECTION_IN + ""}, null, null, "IsComplete ASC,DueDate ASC,Subject ASC", null, "");
        if (dbs != null && dbs.size() > 0) {
            boolean bSeenCurr = false;
            for (int i = 0; i < dbs.size(); i++) {
                Task task = (Task) dbs.get(i);
                // The flag is checked before the match test, so the first row after the match is
                // returned, not the match itself.
                if (bSeenCurr)
                    return task;
                if (task._id == _id)
                    bSeenCurr = true;
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Walks the same ordering while remembering the previous row. The first row yields null
     * because nothing precedes it, and a task that is not found also yields null.
     */
    public Task getPrevTask(SQLiteDatabase db) {
        ArrayList<DBBase> dbs = loadWhere(db, true, getColumnNames(), "Direction=?", new String[]{TASK_DIRECTION_IN + ""}, null, null, "IsComplete ASC,DueDate ASC,Subject ASC", null, "");
        if (dbs != null && dbs.size() > 0) {
            Task task = null;
            for (int i = 0; i < dbs.size(); i++) {
                Task tsk = (Task) dbs.get(i);
                // The remembered previous row is returned as soon as the current _id matches.
                if (tsk._id == _id)
                    return task;
                task = tsk;
            }
            return null;
        } else {
            return null;
        }
    }


    public static ArrayList<Task> getActiveTasksAsFiltered(SQLiteDatabase db) {
        // The non-widget overload loads the compact projection, so the Body fields of these rows
        // are not loaded.
        return getActiveTasksAsFiltered(db, false);
    }

    /**
     * Builds the where clause from the stored runtime filter settings. Each non-empty fragment is
     * appended with " and " after the base direction test. The method returns null rather than an
     * empty list when nothing matches.
     */
    public static ArrayList<Task> getActiveTasksAsFiltered(SQLiteDatabase db, boolean forWidgets) {

        StringWrapper FilterDesc = new StringWrapper(null);
        StringWrapper FilterStr = new StringWrapper(null);
        StringWrapper FilterFolderStr = new StringWrapper(null);
        StringWrapper FilterCats = new StringWrapper(null);
        StringWrapper SortString = new StringWrapper(null);
        // The encryption flag is passed so the default sort uses the SortOrder hash instead of
        // Subject text that would be ciphertext.
        getFilterSettings(FilterDesc, FilterFolderStr, FilterStr, FilterCats, SortString, PolicyManager.polDeviceEncryptionRequired());
        String sFilter = "";
        if (!StoopidHelpers.isNullOrEmpty(FilterStr.Value))
            sFilter += " and " + FilterStr.Value;
        if (!StoopidHelpers.isNullOrEmpty(FilterCats.Value))
            sFilter += " and " + FilterCats.Value;
        if (!StoopidHelpers.isNullOrEmpty(FilterFolderStr.Value))
            sFilter += " and " + FilterFolderStr.Value;

        String ssort = "DueDate DESC,Subject ASC";
        if (!StoopidHelpers.isNullOrEmpty(SortString.Value))
            ssort = SortString.Value;
        Task tsk = new Task();
        // Both placeholders are bound to TASK_DIRECTION_IN (1), so a row matches when either its
        // Direction or its Operation column holds 1. Widgets get full columns because they may
        // show the body.
        ArrayList<DBBase> dbs = tsk.loadWhere(db, true, forWidgets ? tsk.getColumnNames() : tsk.getColumnNamesCompact(), "(Direction=? OR Operation=?) " + sFilter, new String[]{TASK_DIRECTION_IN + "", TASK_DIRECTION_IN + ""}, null, null, ssort, null, "");
        if (dbs != null && dbs.size() > 0) {
            ArrayList<Task> tsks = new ArrayList<>();
            for (int i = 0; i < dbs.size(); i++) {
                Task tsk1 = (Task) dbs.get(i);
                tsks.add(tsk1);
            }
            return tsks;
        } else {
            return null;
        }
    }

    /**
     * Fills the five wrappers from RuntimeSettings. sort comes from TaskSortMode, or the default
     * clause when that mode decodes to nothing. FilterStr comes from TaskFilterMode,
     * FilterFolderStr from CurrentTaskFolder and catFilter from TaskFilterCategories. FilterDesc
     * gets a readable label whose parts are joined with " / ". Every fragment is plain SQL text
     * meant to be ANDed into a where clause.
     */
    public static void getFilterSettings(StringWrapper FilterDesc, StringWrapper FilterFolderStr, StringWrapper FilterStr, StringWrapper catFilter, StringWrapper sort, boolean bEnc) {
        FilterDesc.Value = null;

        RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
        // The default sort puts incomplete tasks first, then orders by due date and then by
        // subject, or by the subject hash when encrypted.
        sort.Value = "IsComplete ASC,DueDate ASC," + (bEnc ? "SortOrder" : "Subject COLLATE NOCASE");
        String ss = getSortString(rts.TaskSortMode);
        if (ss != null)
            sort.Value = ss;
        int mFilterMode = rts.TaskFilterMode;
        // Day boundaries as epoch milliseconds; lseven adds 518,400,000 ms (6 × 86,400,000) to
        // tomorrow's value, so mode 5 spans today plus the next six days.
        long lnow = StoopidHelpers.getTodayDateOnly().getTime();
        long ltomorrow = StoopidHelpers.getTomorrowDateOnly().getTime();
        long lseven = StoopidHelpers.getTomorrowDateOnly().getTime() + 518400000L;
        switch (mFilterMode) {
            // Mode 0 and any unknown value apply no date filter and give an empty label.
            default:
                FilterDesc.Value = "";
                FilterStr.Value = "";
                break;
            case 1:
                FilterDesc.Value = MainApp.Instance.getString(R.string.complete);
                FilterStr.Value = "IsComplete=1 ";
                break;
            case 2:
                FilterDesc.Value = MainApp.Instance.getString(R.string.pending);
                FilterStr.Value = "IsComplete=0 ";
                break;
            case 3:
                FilterDesc.Value = MainApp.Instance.getString(R.string.overdue);
                // Overdue means a real due date (positive, since 0 marks none) before today's
                // boundary that is still incomplete.
                FilterStr.Value = "DueDate IS NOT NULL AND DueDate>0 AND DueDate<" + lnow + " AND IsComplete=0 ";
                break;
            case 4:
                FilterDesc.Value = MainApp.Instance.getString(R.string.due_today);
                FilterStr.Value = "DueDate<" + ltomorrow + " AND DueDate>=" + lnow + " AND IsComplete=0 ";
                break;
            case 5:
                FilterDesc.Value = MainApp.Instance.getString(R.string.next_seven_days);
                FilterStr.Value = "DueDate<" + lseven + " AND DueDate>=" + lnow + " AND IsComplete=0 ";
                break;
            case 6:
                FilterDesc.Value = MainApp.Instance.getString(R.string.active);
                // Active means not yet complete and either with no start date or a start before
                // tomorrow.
                FilterStr.Value = "(StartDate IS NULL OR StartDate<" + ltomorrow + ") AND IsComplete=0 ";
                break;
            case 7:
                FilterDesc.Value = MainApp.Instance.getString(R.string.no_duedate);
                // Tasks with no due date are stored with a null or non-positive DueDate; the next
                // mode is the inverse of this one.
                FilterStr.Value = "(DueDate IS NULL OR DueDate<= 0) ";
                break;
            case 8:
                FilterDesc.Value = MainApp.Instance.getString(R.string.with_duedate);
                FilterStr.Value = "DueDate>0";
                break;
            case 9:
                FilterDesc.Value = MainApp.Instance.getString(R.string.today_and_overdue);
                FilterStr.Value = "DueDate IS NOT NULL AND DueDate>0 AND DueDate< " + ltomorrow + " AND IsComplete=0 ";
                break;
        }
        FilterFolderStr.Value = "";
        if (!StoopidHelpers.isNullOrEmpty(rts.CurrentTaskFolder)) {
            // Single quotes in the folder id are doubled so the literal stays valid SQL; for
            // example a'b becomes 'a''b'.
            FilterFolderStr.Value = "FolderID='" + rts.CurrentTaskFolder.replace("'", "''") + "' ";
            Folder taskFolder = Folder.getFolderForFolderID(BaseServiceProvider.getAppDatabase(), rts.CurrentTaskFolder);
            // The default task folder still filters the list but adds nothing to the label.
            if (taskFolder != null && !taskFolder.isDefaultTasks()) {
                if (!StoopidHelpers.isNullOrEmpty(FilterDesc.Value))
                    FilterDesc.Value += " / ";
                FilterDesc.Value += taskFolder.Name;
            }
        }
        catFilter.Value = "";
        if (!StoopidHelpers.isNullOrEmpty(rts.TaskFilterCategories)) {
            // CatIDs stores each id wrapped in commas, so matching '%,3,%' finds id 3 but not 13.
            // The setting "3, 7" yields (CatIDs LIKE '%,3,%' OR CatIDs LIKE '%,7,%' ).
            String mFilterCategories[] = rts.TaskFilterCategories.split(",");
            String catQuery = "";
            for (int i = 0; mFilterCategories != null && i < mFilterCategories.length; i++) {
                String s = mFilterCategories[i].trim();
                // Ids are trimmed and blank entries are skipped, so "3,,7" still yields two terms.
                if (s != null && s.length() > 0) {
                    if (catQuery.length() > 0)
                        catQuery += " OR ";
                    catQuery += "CatIDs LIKE " + "'%," + s.replace("'", "''") + ",%' ";
                }
            }
            if (catQuery.length() > 0) {
                // The OR terms are wrapped in parentheses so the caller's AND applies to the whole
                // group.
                catFilter.Value += "(" + catQuery + ")";
                if (!StoopidHelpers.isNullOrEmpty(FilterDesc.Value))
                    FilterDesc.Value += " / ";
                FilterDesc.Value += MainApp.Instance.getString(R.string.category);
            }

        }
    }


    public static ArrayList<Task> getActiveTasks(SQLiteDatabase db, boolean bFiltered) {
        return getActiveTasks(db, bFiltered, false);
    }

    public static ArrayList<Task> getActiveTasksForWidgets(SQLiteDatabase db, boolean bFiltered) {
        // Passes false for bGetAllUpcoming and true for forWidgets, so widget rows include Body.
        return getActiveTasks(db, bFiltered, false, true);
    }

    public static ArrayList<Task> getActiveTasks(SQLiteDatabase db, boolean bFiltered, boolean bGetAllUpcoming, boolean forWidgets) {
        // When bFiltered is true the stored filter settings decide the result and bGetAllUpcoming
        // is ignored.
        return (bFiltered ? getActiveTasksAsFiltered(db, forWidgets) : getActiveTasks(db, null, true, bGetAllUpcoming, forWidgets));
    }

    public static ArrayList<Task> getActiveTasks(SQLiteDatabase db, boolean bFiltered, boolean bGetAllUpcoming) {
        return (bFiltered ? getActiveTasksAsFiltered(db) : getActiveTasks(db, null, true, bGetAllUpcoming));
    }

    public static ArrayList<Task> getActiveTasks(SQLiteDatabase db, AccountParameters ap, boolean bIncludeNoDue, boolean bGetAllUpcoming) {
        return getActiveTasks(db, ap, bIncludeNoDue, bGetAllUpcoming, false);
    }

    /**
     * Returns incomplete incoming tasks due before an upper cap: tomorrow's boundary by default,
     * or one year from now when bGetAllUpcoming is set. With bIncludeNoDue, tasks with a null or
     * zero DueDate are added. The rows are sorted by due date, newest first, and the method
     * returns null when none match.
     */
    public static ArrayList<Task> getActiveTasks(SQLiteDatabase db, AccountParameters ap, boolean bIncludeNoDue, boolean bGetAllUpcoming, boolean forWidgets) {
        Task tsk = new Task();
        String sNull = "";
        long uppercap = StoopidHelpers.getTomorrowDateOnly().getTime();
        if (bGetAllUpcoming) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.YEAR, 1);
            uppercap = cal.getTimeInMillis();
        }
        if (bIncludeNoDue)
            sNull = " OR (DueDate IS NULL) OR DueDate=0";
        ArrayList<DBBase> dbs = tsk.loadWhere(db, true, forWidgets ? tsk.getColumnNames() : tsk.getColumnNamesCompact(), "IsComplete=0 AND (Direction=? OR Operation=?) AND ((DueDate>0 AND DueDate<? )" + sNull + ")", new String[]{TASK_DIRECTION_IN + "", TASK_DIRECTION_IN + "", uppercap + ""}, null, null, "DueDate DESC,Subject ASC", null, "");
        if (dbs != null && dbs.size() > 0) {
            ArrayList<Task> tsks = new ArrayList<>();
            for (int i = 0; i < dbs.size(); i++) {
                Task tsk1 = (Task) dbs.get(i);
                // The SQL already caps the due date; this check keeps rows without a due date,
                // which come in through the sNull clause.
                if (tsk1.DueDate == null || tsk1.DueDate.getTime() <= uppercap)
                    tsks.add(tsk1);
            }
            return tsks;
        } else {
            return null;
        }
    }

    /**
     * A task is overdue once the time StoopidHelpers.getNextDayMorningTime derives from its due
     * date is at or before now. A missing due date is never overdue.
     */
    public boolean isOverDue() {
        boolean z = false;
        if (!StoopidHelpers.isNullOrEmpty(DueDate)) {
            Date dt = DueDate;
            Date nextDay = new Date(StoopidHelpers.getNextDayMorningTime(dt.getTime()));
            if (nextDay.getTime() <= Calendar.getInstance().getTimeInMillis()) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Millisecond form of the same test; 0 means no due date and returns false.
     */
    public static boolean isOverDue(long due) {
        Date dt;
        boolean z = false;
        if (due != 0) {
            dt = new Date(due);
            Date nextDay = new Date(StoopidHelpers.getNextDayMorningTime(dt.getTime()));
            if (nextDay.getTime() <= Calendar.getInstance().getTimeInMillis()) {
                z = true;
            }
        }
        return z;
    }


    /**
     * Age limit in days; the long type keeps the cutoff multiplication in long arithmetic.
     */
    private static final long MAX_REMINDER_HISTORY = 7; //days

    public static void suppressRottenTasks(SQLiteDatabase db) {
        try {
            Task tsk = new Task();
            String error = "";
            //dismiss reminders that are older than MAX_REMINDER_HISTORY days
            long cutOff = Calendar.getInstance().getTimeInMillis() - (MAX_REMINDER_HISTORY * 24 * 3600 * 1000);
            // cutOff lies 604,800,000 ms (7 days) before now. Every row whose reminder time is
            // older is marked DISMISSED whatever its current status, and any failure is swallowed.
            String qry = "update " + tsk.getTableName() + " set ReminderStatus=" + TASK_REMINDER_DISMISSED + " where ReminderAt<" + cutOff;
            tsk.doQuery(db, qry, error);
        } catch (Exception ex) {

        }
    }

    /**
     * True only when the row exists, ReminderStatus is positive and ReminderAt is positive. Status
     * values OFF (2) and DISMISSED (12) also pass the positive test.
     */
    public static boolean isReminderSet(SQLiteDatabase db, long taskId) {
        boolean status = false;
        try {
            Task tsk = new Task();
            Cursor curs = db.query(tsk.getTableName(), new String[]{"ReminderStatus", "ReminderAt"}, "_id=?", new String[]{Long.toString(taskId)}, null, null, null, null);
            if (curs != null) {
                if (curs.moveToFirst()) {
                    //get reminder status of task

                    int reminderStatus = curs.getInt(0);
                    if (reminderStatus > 0) {
                        //reminders are set -- then check that a reminder time is present
                        if (curs.getLong(1) > 0) {
                            status = true;
                        } else {
                            status = false;
                        }
                    }
                }

            }
            if (curs != null) {
                curs.close();
            }
        } catch (Exception ex) {

        }
        return status;
    }

    /**
     * Incomplete tasks whose reminder time has already passed and whose status is still ON,
     * meaning reminders to fire now. The method returns null when there are none or the load
     * fails.
     */
    public static ArrayList<Task> getRipeTasks(SQLiteDatabase db) {
        try {
            Task cnt = new Task();
            String error = "";
            ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(), "IsComplete=0 AND ReminderAt<? and ReminderStatus=?", new String[]{Calendar.getInstance().getTimeInMillis() + "", TASK_REMINDER_ON + ""}, null, null, null, null, error);
            if (al != null && al.size() >= 1) {
                ArrayList<Task> list = new ArrayList<>();
                for (int i = 0; i < al.size(); i++)
                    list.add((Task) al.get(i));
                return list;
            }
        } catch (Exception ex) {

        }

        return null;
    }

    /**
     * The earliest future reminder still ON, limited to one row; useful for scheduling the next
     * alarm. It returns null when none exists.
     */
    public static Task getNextRemindableTask(SQLiteDatabase db) {
        try {
            Task cnt = new Task();
            String error = "";
            ArrayList<DBBase> al = cnt.loadWhere(db, false, cnt.getColumnNames(), "IsComplete=0 AND ReminderAt>? and ReminderStatus=?", new String[]{Calendar.getInstance().getTimeInMillis() + "", TASK_REMINDER_ON + ""}, null, null, "ReminderAt ASC", "1", error);
            if (al != null && al.size() >= 1) {
                return (Task) al.get(0);
            }
        } catch (Exception ex) {

        }
        return null;
    }

    public String getTimingString() {
        // No due date gives the "no due date" text, a due date on a day other than today gives
        // "due on" plus the day and short month, and today gives the "due today" text.
        return (StoopidHelpers.isNullOrEmpty(DueDate) ? MainApp.getResString(R.string.no_due_date) : (StoopidHelpers.isDifferentDate(DueDate, new Date()) ? MainApp.getResString(R.string.due_on) + " " + DateFormat.format("dd MMM", DueDate) : MainApp.getResString(R.string.due_today)));
    }


    /**
     * Clears the in-memory category string and deletes the Category link rows for the given
     * ObjectID; the task row itself is not saved here.
     */
    public void clearCategories(String ObjectID, SQLiteDatabase sdb) {
        CatIDs = null;
        Category cat = new Category();
        String error = "";
        cat.deleteWhere(sdb, "ObjectID=?", new String[]{ObjectID}, error);
    }

    /**
     * Appends the id wrapped in commas. Starting from null, adding ids 5 and then 7 yields
     * ",5,,7,"; save skips the empty pieces and the LIKE filters match on ",id,".
     */
    public void addCategory(String sstring) {
        if (!StoopidHelpers.isNullOrEmpty(sstring)) {
            Integer ci = CategoryManager.addCategory(sstring);
            if (ci != null) {
                if (CatIDs == null)
                    CatIDs = "";
                CatIDs = CatIDs + "," + ci.toString() + ",";
            }
        }

    }

    /**
     * Category data is loaded before the base save so category lookups during saving have data.
     * After a successful save the Category link rows for this TaskID are replaced: all are
     * deleted, then one row per id in CatIDs is inserted with ObjectType "3".
     */
    @Override
    public boolean save(SQLiteDatabase db, String error) {
        if (!CategoryManager.categoriesLoaded()) {
            CategoryManager.loadCategories();
        }
        boolean bSaved = super.save(db, error);
        if (bSaved) {
            Category cat = new Category();
            cat.deleteWhere(db, "ObjectID=?", new String[]{TaskID}, error);
            if (!StoopidHelpers.isNullOrEmpty(CatIDs)) {
                // Splitting ",5,,7," gives "", "5", "", "7"; the blanks are skipped and 5 and 7
                // become link rows.
                String[] strs = CatIDs.split(",");
                for (int i = 0; strs != null && i < strs.length; i++) {
                    if (!StoopidHelpers.isNullOrEmpty(strs[i])) {
                        //valid category value..
                        try {
                            Category cat1 = new Category();
                            cat1.CatID = Integer.parseInt(strs[i]);
                            cat1.ObjectID = TaskID;
                            cat1.ObjectType = "3";
                            cat1.save(db, error);
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
        return bSaved;
    }

    public Integer getCategoryColor() {
        return CategoryManager.getCategoryColor(CatIDs);
    }

    /**
     * Parallel lists: names has an extra "none" entry at index 0, so sort code k maps to label
     * mSortFldNames[k] and clause mSortFlds[k-1].
     */
    protected static ArrayList<String> mSortFldNames = null;
    /**
     * Ten ORDER BY clauses in ascending/descending pairs; the list is filled by getSortFieldMap
     * and read by getSortString.
     */
    protected static ArrayList<String> mSortFlds = null;

    /**
     * Builds both lists on the first call and returns the cached labels afterwards. The static
     * initializer calls it when the class loads, so getSortString can rely on mSortFlds. Labels
     * are read from MainApp.Instance resources at that time.
     */
    public static ArrayList<String> getSortFieldMap() {
        ArrayList<String> mSortFldNames;
        if (Task.mSortFldNames != null)
            mSortFldNames = Task.mSortFldNames;
        else {
            Task.mSortFldNames = new ArrayList<>();
            mSortFlds = new ArrayList<>();

            mSortFlds.add("PrimaryCategory COLLATE NOCASE ASC");
            mSortFlds.add("PrimaryCategory COLLATE NOCASE DESC");
            mSortFlds.add("Subject COLLATE NOCASE ASC");
            mSortFlds.add("Subject COLLATE NOCASE DESC");
            mSortFlds.add("StartDate ASC");
            mSortFlds.add("StartDate DESC");
            mSortFlds.add("DueDate ASC");
            mSortFlds.add("DueDate DESC");
            mSortFlds.add("Importance ASC");
            mSortFlds.add("Importance DESC");

            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.none));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.category_ascending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.category_descending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.subject_ascending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.subject_descending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.start_date_ascending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.start_date_descending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.due_ascending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.due_descending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.importance_ascending_));
            Task.mSortFldNames.add(MainApp.Instance.getString(R.string.importance_descending_));
            mSortFldNames = Task.mSortFldNames;
        }
        return mSortFldNames;
    }

    /**
     * Decodes a packed sort code two decimal digits at a time, least significant pair first, so
     * that pair becomes the primary key. For example, 705 gives pair 05 ("StartDate ASC"), then 07
     * ("DueDate ASC"), which is "StartDate ASC,DueDate ASC". Each pair must be 0..10 to index the
     * ten clauses.
     */
    public static String getSortString(int taskSortMode) {
        String sSort = "";
        int currorder = taskSortMode;
        // each pair of decimal digits selects one sort field (1-based)
        while (currorder > 0) {
            int cord = currorder % 100;
            currorder /= 100;
            // A 00 pair adds nothing, so 0700 decodes the same as 07.
            if (cord >= 1) {
                if (sSort.length() != 0)
                    sSort += ",";
                String sfld = mSortFlds.get(cord - 1);
                sSort += sfld;
            }
        }
        // Null instead of an empty string lets callers detect "no sort chosen" and keep their own
        // default.
        if (sSort.length() == 0) {
            sSort = null;
        }
        return sSort;
    }

    @Override
    public boolean deleteWhere(SQLiteDatabase db, String where, String error) {
        // The literal "1=1" means delete everything, so all task blobs (type 4) go at once. Other
        // conditions first load the matching TaskIDs, which must happen before the base delete
        // removes the rows.
        if (where.equals("1=1")) {
            BlobDBHelper.deleteBlobsForType(4);
        } else {
            deleteBlobsForCondition(where, null);
        }
        return super.deleteWhere(db, where, error);
    }

    /**
     * Loads only _id and TaskID for rows matching the condition and deletes their blobs; nothing
     * is deleted when no row matches.
     */
    public static void deleteBlobsForCondition(String cond, String[] condargs) {
        SQLiteDatabase db = BaseServiceProvider.getAppDatabase();
        Task tsk = new Task();
        ArrayList<DBBase> dbs = tsk.loadWhere(db, false, new String[]{"_id", "TaskID"}, cond, condargs, null, null, null, null, null);
        if (dbs != null && dbs.size() != 0) {
            ArrayList<String> strIDs = new ArrayList<>();
            for (int i = 0; i < dbs.size(); i++) {
                Task mm = (Task) dbs.get(i);
                strIDs.add(mm.TaskID);
            }
            BlobDBHelper.deleteBlobs(strIDs);
        }
    }

    /**
     * Builds the next occurrence of a recurring task as a new outgoing CREATE record in QUEUED
     * status, or returns null. Null comes back when there is no recurrence, the until time has
     * passed, the occurrence count is used up, or the new due date falls after until. Subject,
     * body, folder, importance and sensitivity come from this object, while CatIDs and the
     * recurrence data come from orgTask. orgTask is modified when its RecurrenceStart is missing.
     */
    public Task getNextTask(SQLiteDatabase db, Task orgTask) {
        Task cnt = null;
        //Get the next occurrence for the specified task...
        if (orgTask.RecurrenceType == -1) {
            //No recurrence specified.. bail.
            CallLogger.Log("Not enqueueing next task, no recurrence");
            return null;
        } else {
            //we have recurrence.. create next task..

            if (orgTask.RecurrenceStart != null && orgTask.RecurrenceStart.getTime() != 0) {
                //nothing to do here..
            } else if (!StoopidHelpers.isNullOrEmpty(orgTask.StartDate)) {
                // A missing recurrence start falls back to a copy of the start date, and when that
                // is missing too, to the current time below.
                CallLogger.Log("no start recurrence, setting recurrence to start date");
                orgTask.RecurrenceStart = (Date) orgTask.StartDate.clone();
            }
            if (orgTask.RecurrenceStart != null && orgTask.RecurrenceStart.getTime() != 0) {

            } else {
                CallLogger.Log("no start recurrence, setting recurrence to now..");
                orgTask.RecurrenceStart = new Date();
            }

            Date now = new Date();
            // An until time already in the past ends the series before anything is built.
            if (orgTask.RecurrenceUntil != null && orgTask.RecurrenceUntil.getTime() > 0) {
                long until = orgTask.RecurrenceUntil.getTime();
                //check if UNTIL date is set and if so..
                if (until > 0 && until < now.getTime()) {
                    //We should not create another task
                    CallLogger.Log("Not enqueueing next task, until time passed");
                    return null;
                }
            }

            cnt = new Task();
            cnt.Operation = TASK_OPERATION_CREATE;
            cnt._id = -1;
            // The new TaskID is the current time in milliseconds as a string, and _id -1 makes the
            // base save treat the row as new.
            cnt.TaskID = Calendar.getInstance().getTime().getTime() + "";
            cnt.Direction = TASK_DIRECTION_OUT;
            cnt.Status = TASK_STATUS_QUEUED;
            cnt.Subject = Subject;
            cnt.Body = Body;
            cnt.BodyFormat = BodyFormat;
            cnt.CompletedDate = null;
            cnt.CompletePercent = 0;
            cnt.CatIDs = orgTask.CatIDs;
            cnt.FolderID = FolderID;
            cnt.Importance = Importance;
            cnt.IsComplete = false;
            cnt.Sensitivity = Sensitivity;
            cnt.StartDate = new Date();

            //Set RECURRENCE DATA if available is below
            //keep it's RID but decrement the recurrence left... generate rrule...
            if ((orgTask.RecurrenceUntil == null || orgTask.RecurrenceUntil.getTime() == 0) && orgTask.RecurrenceOcurrences == -1
                    || (orgTask.RecurrenceUntil != null && orgTask.RecurrenceStart != null && orgTask.RecurrenceUntil.getTime() > 0 && orgTask.RecurrenceUntil.getTime() > orgTask.RecurrenceStart.getTime())
                    || (orgTask.RecurrenceOcurrences > 1)) {

                // Reached when the series is open-ended (no until and an occurrence count of -1),
                // when until lies after the recurrence start, or when more than one occurrence
                // remains. The count is decremented, so 3 becomes 2, and a count of 1 ends the
                // series unless an until date lies after the start.
                CallLogger.Log("Setting recurrence :" + orgTask.RecurrenceType);
                cnt.RecurrenceType = orgTask.RecurrenceType;
                cnt.RecurrenceStart = orgTask.RecurrenceStart;
                cnt.RecurrenceUntil = orgTask.RecurrenceUntil;
                if (orgTask.RecurrenceOcurrences > 1)
                    cnt.RecurrenceOcurrences = orgTask.RecurrenceOcurrences - 1;
                cnt.RecurrenceInterval = orgTask.RecurrenceInterval;
                cnt.RecurrenceDayOfWeek = orgTask.RecurrenceDayOfWeek;
                cnt.RecurrenceDayOfMonth = orgTask.RecurrenceDayOfMonth;
                cnt.RecurrenceWeekOfMonth = orgTask.RecurrenceWeekOfMonth;
                cnt.RecurrenceMonthOfYear = orgTask.RecurrenceMonthOfYear;
                cnt.RecurrenceRegenerate = orgTask.RecurrenceRegenerate;
                // The new occurrence's RecurrenceDeadOccur is reset to 0, and its reminder starts
                // OFF until it is recomputed below.
                cnt.RecurrenceDeadOccur = 0;
                //set date reconstitution; i.e. now + duration or now + due duration..
                //get due duration.. startdate till due date... then add that unto the current datetime
                //generate using RRULE...
                cnt.ReminderAt = null;
                cnt.ReminderStatus = TASK_REMINDER_OFF;
                try {

                    CallLogger.Log("Computing recurrence rule, rectype :" + orgTask.RecurrenceType);
                    // diff is the start-to-due length and reminderDiff the reminder-to-due offset.
                    // For a start at 9:00, due at 17:00 and reminder at 16:00, diff is 8 h and
                    // reminderDiff is -1 h, and both carry over to the new dates. Each stays -1
                    // when its input dates are missing.
                    long diff = -1; //due date diff
                    if (!StoopidHelpers.isNullOrEmpty(orgTask.DueDate) && !StoopidHelpers.isNullOrEmpty(orgTask.StartDate))
                        diff = orgTask.DueDate.getTime() - orgTask.StartDate.getTime();

                    long reminderDiff = -1;
                    if (!StoopidHelpers.isNullOrEmpty(orgTask.ReminderAt) && !StoopidHelpers.isNullOrEmpty(orgTask.DueDate))
                        reminderDiff = orgTask.ReminderAt.getTime() - orgTask.DueDate.getTime();

                    // When regenerating, the start first becomes now; the next statement then
                    // replaces it whenever orgTask has a start date.
                    if (orgTask.RecurrenceRegenerate != 0)
                        cnt.StartDate = Calendar.getInstance().getTime();

                    if (!StoopidHelpers.isNullOrEmpty(orgTask.StartDate))
                        cnt.StartDate = orgTask.computeStartDate();
                    else
                        cnt.StartDate = null;

                    if (!StoopidHelpers.isNullOrEmpty(orgTask.DueDate)) {
                        if (diff >= 0) {
                            // The due date keeps the original length after the new start; without
                            // an original start it is computed from the rule by computeDueDate.
                            cnt.DueDate = new Date(cnt.StartDate.getTime() + diff);
                        } else {
                            cnt.DueDate = orgTask.computeDueDate();
                        }
                    }

                    if (!StoopidHelpers.isNullOrEmpty(orgTask.ReminderAt) && orgTask.ReminderStatus != TASK_REMINDER_OFF) {
                        // The reminder keeps the same offset from the new due date and is switched
                        // back ON.
                        cnt.ReminderAt = new Date(cnt.DueDate.getTime() + reminderDiff);
                        cnt.ReminderStatus = TASK_REMINDER_ON;
                    }

                    //final checking..
                    CallLogger.Log("Next Due date for task is :" + cnt.DueDate.toGMTString());

                    // The until check is repeated against the computed due date, so an occurrence
                    // that would land after until is not created.
                    if (orgTask.RecurrenceUntil != null) {
                        long until = orgTask.RecurrenceUntil.getTime();
                        //check if UNTIL date is set and if so..
                        if (until > 0 && until < cnt.DueDate.getTime()) {
                            //We should not create another task
                            CallLogger.Log("Not enqueueing next task, until time passed");
                            return null;
                        }
                    }

                } catch (Exception ex) {
                    // A failure while computing dates is only logged; the record built so far is
                    // still returned.
                    CallLogger.Log("Exception generating recurrence", ex);
                }
            } else {
                CallLogger.Log("No recurrence for this task, RecurrenceOcurrences=" + orgTask.RecurrenceOcurrences);
                return null;
            }
        }
        return cnt;
    }

    /** The rule's next day after baseline, in local days: ical4j Dates are days in UTC. */
    private static Date nextDay(Recur rec, Date seed, Date baseline) {
        java.util.TimeZone tz = java.util.TimeZone.getDefault();
        // Both instants are shifted by the local UTC offset so ical4j, which reads dates as UTC
        // days, compares local calendar days. At UTC+2, local midnight is 22:00 UTC the day
        // before; adding 2 h makes it 00:00 UTC on the same date. The result is shifted back into
        // local time. The rule's next date comes after the baseline.
        Date next = rec.getNextDate(new net.fortuna.ical4j.model.Date(seed.getTime() + tz.getOffset(seed.getTime())),
                new net.fortuna.ical4j.model.Date(baseline.getTime() + tz.getOffset(baseline.getTime())));
        return new Date(next.getTime() - tz.getOffset(next.getTime()));
    }

    /**
     * The baseline is the current start date, or now when RecurrenceRegenerate is 1 or there is no
     * start. Non-daily types move the baseline one day ahead. The date comes from the rule, seeded
     * by RecurrenceStart, and the time of day from the baseline. The deprecated Date constructor
     * uses local time, and its year and month offsets match those returned by getYear and
     * getMonth.
     */
    private Date computeStartDate() throws ParseException {
        Date nextDt;
        Calendar cal = Calendar.getInstance();
        if (RecurrenceRegenerate != 1 && !StoopidHelpers.isNullOrEmpty(StartDate)) {
            cal.setTime(StartDate);
        }
        if (RecurrenceType != 0)  //For Daily there is no need to add a day....
            cal.add(Calendar.DATE, 1);
        Recur rec = new Recur(makeRecurrenceString());
        Date next = nextDay(rec, RecurrenceStart, cal.getTime());
        // The result is the rule's day with the hour, minute and second taken from cal.
        nextDt = new Date(next.getYear(), next.getMonth(), next.getDate(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return nextDt;
    }

    /**
     * Public variant that takes an explicit seed and baseline and skips the regenerate and
     * missing-start handling; it still adds a day for non-daily types.
     */
    public Date computeNextDate(Date recurrenceStart, Date baseline) throws ParseException {
        Date nextDt;
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseline);
        if (RecurrenceType != 0)  //For Daily there is no need to add a day....
            cal.add(Calendar.DATE, 1);
        Recur rec = new Recur(makeRecurrenceString());
        Date next = nextDay(rec, recurrenceStart, cal.getTime());
        nextDt = new Date(next.getYear(), next.getMonth(), next.getDate(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return nextDt;
    }

    /**
     * The baseline is the due date, or now when regenerating or when there is no due date, moved
     * to the morning time given by the helper. The seed is RecurrenceStart when set, otherwise
     * that morning. No extra day is added, and the result keeps the morning time of day.
     */
    private Date computeDueDate() throws ParseException {
        Date nextDt;
        Calendar cal = Calendar.getInstance();
        if (RecurrenceRegenerate != 1 && !StoopidHelpers.isNullOrEmpty(DueDate))
            cal.setTime(DueDate);
        cal.setTimeInMillis(StoopidHelpers.getMorningTime(cal.getTimeInMillis()));
        Date baseDate = cal.getTime();
        if (!StoopidHelpers.isNullOrEmpty(RecurrenceStart))
            baseDate = RecurrenceStart;
        Recur rec = new Recur(makeRecurrenceString());
        Date next = nextDay(rec, baseDate, cal.getTime());
        nextDt = new Date(next.getYear(), next.getMonth(), next.getDate(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return nextDt;
    }

    /**
     * Builds the RRULE body for the type. 0 is daily, 1 weekly, 2 monthly on a day of the month, 3
     * monthly on weekday positions, 5 yearly on a month and day, and 6 yearly on a month and
     * weekday position; any other type yields an empty rule. With RecurrenceRegenerate 1 the BY
     * parts are left out, so only frequency and interval count.
     */
    public String makeRecurrenceString() {

        String rrule = "";
        String interval = "";

        if (RecurrenceInterval > 0)
            interval = ";INTERVAL=" + RecurrenceInterval;
        switch (RecurrenceType) {
            case 0:
                rrule = "FREQ=DAILY";
                // Type 1 with interval 2 and day mask 34 (bits 1 and 5) gives
                // "FREQ=WEEKLY;BYDAY=MO,FR;INTERVAL=2", plus a WKST part when custom week days are
                // on.
                rrule += getDayListing() + interval;
                break;
            case 1:
                rrule = "FREQ=WEEKLY";
                if (RecurrenceRegenerate != 1)
                    rrule += getDayListing();
                rrule += interval;
                break;
            case 2:
                rrule = "FREQ=MONTHLY" + interval;
                // The two nested ifs without braces add BYMONTHDAY only when not regenerating and
                // the day is positive; the INTERVAL part comes before BYMONTHDAY here.
                if (RecurrenceRegenerate != 1)
                if (RecurrenceDayOfMonth > 0)
                    rrule += ";BYMONTHDAY=" + RecurrenceDayOfMonth;
                break;
            case 3:
                rrule = "FREQ=MONTHLY";
                if (RecurrenceRegenerate != 1)
                    rrule += getMonthDayListing();
                rrule += interval;
                break;
            case 5:
                rrule = "FREQ=YEARLY";
                if (RecurrenceRegenerate != 1)
                    rrule += ";BYMONTH=" + RecurrenceMonthOfYear + ";BYMONTHDAY=" + RecurrenceDayOfMonth;
                rrule += interval;
                break;
            case 6:
                rrule = "FREQ=YEARLY";
                if (RecurrenceRegenerate != 1)
                    if (RecurrenceMonthOfYear > 0)
                        rrule += ";BYMONTH=" + RecurrenceMonthOfYear + getMonthDayListing();
                rrule += interval;
                break;
            default:
                break;
        }
        CallLogger.Log("Recurrence rule :" + rrule);
        return rrule;
    }

    /**
     * Returns the BYDAY and BYSETPOS parts. With a day mask of 4 (TU) and week 2 the result is
     * ";BYDAY=TU;BYSETPOS=2". A week above 4 becomes BYSETPOS=-1, meaning the last matching day of
     * the month.
     */
    private String getMonthDayListing() {
        String rrule = "";
        if (RecurrenceDayOfWeek > 0) //we have special day of the week stuff..
        {
            rrule += ";BYDAY=";
            for (int wkday = 0; wkday < 7; wkday++) {
                // The mask for day index d is 2 to the power d, so index 0 is 1 and index 6 is 64.
                int maskval = (int) Math.pow(2, wkday);
                int eqval = ((RecurrenceDayOfWeek & maskval));
                if (eqval == maskval) {
                    rrule += wkdays[wkday] + ",";
                }
            }
        }
        // The trailing comma is removed before BYSETPOS is appended; in the other order the comma
        // would stay inside the list.
        if (rrule.endsWith(","))
            rrule = rrule.substring(0, rrule.length() - 1);

        if (RecurrenceWeekOfMonth > 0) //we have a specific week of the month, above 4 means the last one
        {
            rrule += ";BYSETPOS=" + (RecurrenceWeekOfMonth > 4 ? "-1" : RecurrenceWeekOfMonth + "");
        }

        return rrule;
    }

    /**
     * Returns the BYDAY list for daily and weekly rules. WKST is emitted only along with a BYDAY
     * list, and FirstDay must be 0..6 to index wkdays.
     */
    private String getDayListing() {
        String rrule = "";
        String stday = "";
        if (RuntimeSettings.mInstance != null && RuntimeSettings.mInstance.CustomWeekDays) //we have a custom week start date
            stday = ";WKST=" + wkdays[RuntimeSettings.mInstance.FirstDay];
        if (RecurrenceDayOfWeek > 0) //we have special day of the week stuff..
        {
            rrule += stday + ";BYDAY=";
            for (int wkday = 0; wkday < 7; wkday++) {
                int maskval = (int) Math.pow(2, wkday);
                int eqval = ((RecurrenceDayOfWeek & maskval));
                if (eqval == maskval) {
                    rrule += wkdays[wkday] + ",";
                }
            }
        }
        if (rrule.endsWith(","))
            rrule = rrule.substring(0, rrule.length() - 1);
        return rrule;
    }

    /**
     * Returns the projection map without the Body entry, for the same reason as the compact column
     * list.
     */
    public HashMap<String, String> getColumnNamesExt() {
        HashMap<String, String> map = getProjectionMap();
        map.remove("Body");
        return map;
    }

    /**
     * The range starts at the morning of dt, or at 0 when dt is null, and spans days × 86,400,000
     * ms; 7 days adds 604,800,000. With bOverDueTasks the lower bound is dropped, so anything due
     * before the end is included, past dates too. Only tasks not marked complete are included, and
     * the method returns an empty list, not null, when nothing matches.
     */
    public static ArrayList<Task> getDueTasksForDateRange(SQLiteDatabase db, Date dt, long days, boolean bOverDueTasks) {
        ArrayList<Task> tsks = new ArrayList<>();
        Task tsk = new Task();
        long st;
        if (dt == null) {
            st = 0;
        } else {
            st = StoopidHelpers.getMorningTime(dt.getTime());
        }
        long end = st + (days * 24 * 60 * 60 * 1000);

        String query = "DueDate>0 AND DueDate< ? AND IsComplete<> ?  AND (Direction=? OR Operation=?)";
        // The last three parameters bind IsComplete<>1 and the Direction/Operation test to 1 (IN).
        String[] params = new String[]{end + "", "1", "1", "1"};

        if (!bOverDueTasks) {
            query = "DueDate>=? AND DueDate< ? AND IsComplete<> ? AND (Direction=? OR Operation=?)";
            params = new String[]{st + "", end + "", "1", "1", "1"};
        }
        ArrayList<DBBase> dbs = tsk.loadWhere(db, false, tsk.getColumnNamesCompact(), query, params, null, null, "Subject ASC", null, null);
        if (dbs == null || dbs.size() == 0)
            return tsks;
        for (int i = 0; i < dbs.size(); i++) {
            Task mm = (Task) dbs.get(i);
            if (mm.DueDate.getTime() < end) {
                tsks.add(mm);
            }
        }
        return tsks;
    }

    /**
     * Like getDueTasksForDateRange, but a task also qualifies when its start date falls inside
     * [start, end). In overdue mode the rows are sorted by due date, otherwise by subject.
     */
    public static ArrayList<Task> getTasksForDateRange(SQLiteDatabase db, Date dt, long days, boolean bOverDueTasks) {
        ArrayList<Task> tsks = new ArrayList<>();
        Task tsk = new Task();

        long st;
        if (dt == null) {
            st = 0;
        } else {
            st = StoopidHelpers.getMorningTime(dt.getTime());
        }
        long end = st + (days * 24 * 60 * 60 * 1000);

        String query = "((DueDate>0 AND DueDate< ? ) OR (StartDate>=? AND StartDate< ? ))AND IsComplete<> ?  AND (Direction=? OR Operation=?)";
        String[] params = new String[]{end + "", st + "", end + "", "1", "1", "1"};

        if (!bOverDueTasks) {
            query = "((DueDate>=? AND DueDate< ? ) OR (StartDate>=? AND StartDate< ? ))AND IsComplete<> ?  AND (Direction=? OR Operation=?)";
            params = new String[]{st + "", end + "", st + "", end + "", "1", "1", "1"};
        }
        ArrayList<DBBase> dbs = tsk.loadWhere(db, false, tsk.getColumnNamesCompact(), query, params, null, null, (bOverDueTasks ? "DueDate" : "Subject") + " ASC", null, null);
        if (dbs == null || dbs.size() == 0)
            return tsks;
        for (int i = 0; i < dbs.size(); i++) {
            Task task = (Task) dbs.get(i);
            tsks.add(task);
        }
        return tsks;
    }


    public String getWidgetTimingString() {
        // Returns the weekday, day and short month of the due date, or an empty string when there
        // is no due date.
        return !StoopidHelpers.isNullOrEmpty(DueDate) ? DateFormat.format("EEE, dd MMM", DueDate).toString() : "";
    }

    /**
     * Any RecurrenceType from 0 up counts as recurring; the constructor's -1 does not.
     */
    public boolean isRecurrence() {
        return RecurrenceType >= 0;
    }


    /**
     * Strips markup with a limit of 100, turns newlines and tabs into spaces and collapses runs of
     * spaces. A null result from StripXML is returned as null.
     */
    public static String makeTaskSummary(String body) {
        String Summary = MailMessage.StripXML(body, 100);
        if (Summary != null) {
            Summary = Summary.replace('\n', ' ');
            Summary = Summary.replace('\t', ' ');
            // A single replace pass only halves a run of spaces, so the loop repeats: "a", three
            // spaces, "b" becomes "a", two spaces, "b" and then "a b".
            while (Summary.contains("  ")) {
                Summary = Summary.replace("  ", " ");
            }
        }
        return Summary;
    }

    /**
     * Builds "<b>time: </b>subject" and renders it as HTML, so markup in the subject or body is
     * interpreted. The subject is replaced by the PIN-expired text when data cannot be decrypted.
     * A blank subject falls back to the trimmed body, then to the no-title text.
     */
    public Spanned getNotificationString(Context ctx) {
        String time = getWidgetTimingString();
        String sub = Subject;
        if (!PINManager.isAbleToDecryptData()) {
            sub = ctx.getString(R.string.your_pin_has_expired);
        }
        if (sub == null || sub.trim().length() == 0) {
            if (Body == null || Body.trim().length() == 0)
                sub = ctx.getString(R.string._no_title_);
            else
                sub = Body.trim();
        }
        String line = "<b>" + time + ": </b>" + sub;
        return Html.fromHtml(line);
    }

    /**
     * Title-only variant: same PIN and blank handling, but it falls straight back to the no-title
     * text without using the body.
     */
    public Spanned getNotificationBigTitleString(Context ctx) {
        String sub = Subject;
        if (!PINManager.isAbleToDecryptData()) {
            sub = ctx.getString(R.string.your_pin_has_expired);
        }
        if (sub == null || sub.trim().length() == 0) {
            sub = ctx.getString(R.string._no_title_);
        }
        return Html.fromHtml(sub);
    }

    public boolean hasPinExpired() {
        return !PINManager.isAbleToDecryptData();
    }

    public Spanned getNotificationTimeStringForSingleEntry() {
        String time = getWidgetTimingString();

        String line = "<b>" + time + "</b>";
        return Html.fromHtml(line);
    }

    /**
     * The body is rendered as HTML; a null or blank body gives null instead of an empty span.
     */
    public Spanned getNotificationBodyStringForSingleEntry() {
        String body = Body;
        return body != null && body.trim().length() > 0 ? Html.fromHtml(body) : null;
    }

    /**
     * Variant driven by a HomePage definition instead of the runtime settings. It uses the same
     * filter codes 1..9 and adds folder, category and importance conditions. Rows are limited to
     * MaxCount and sorted by SortCode, or by the default sort when that code decodes to nothing.
     * FilterDesc is written only for codes 1..9.
     */
    public static ArrayList<Task> getActiveTasksAsFiltered(SQLiteDatabase db, HomePage pagedef, StringWrapper FilterDesc) {
        long lnow = StoopidHelpers.getTodayDateOnly().getTime();
        long ltomorrow = StoopidHelpers.getTomorrowDateOnly().getTime();
        long lseven = StoopidHelpers.getTomorrowDateOnly().getTime() + 518400000L;
        String Filter = "";
        switch (pagedef.FilterCode) {
            default:
                Filter = "";
                break;
            case 1:
                FilterDesc.Value = MainApp.Instance.getString(R.string.complete);
                Filter = "IsComplete=1 ";
                break;
            case 2:
                FilterDesc.Value = MainApp.Instance.getString(R.string.pending);
                Filter = "IsComplete=0 ";
                break;
            case 3:
                FilterDesc.Value = MainApp.Instance.getString(R.string.overdue);
                Filter = "DueDate IS NOT NULL AND DueDate>0 AND DueDate<" + lnow + " AND IsComplete=0 ";
                break;
            case 4:
                FilterDesc.Value = MainApp.Instance.getString(R.string.due_today);
                Filter = "DueDate<" + ltomorrow + " AND DueDate>=" + lnow + " AND IsComplete=0 ";
                break;
            case 5:
                FilterDesc.Value = MainApp.Instance.getString(R.string.next_seven_days);
                Filter = "DueDate<" + lseven + " AND DueDate>=" + lnow + " AND IsComplete=0 ";
                break;
            case 6:
                FilterDesc.Value = MainApp.Instance.getString(R.string.active);
                Filter = "(StartDate IS NULL OR StartDate<" + ltomorrow + ") AND IsComplete=0 ";
                break;
            case 7:
                FilterDesc.Value = MainApp.Instance.getString(R.string.no_duedate);
                Filter = "(DueDate IS NULL OR DueDate<= 0) ";
                break;
            case 8:
                FilterDesc.Value = MainApp.Instance.getString(R.string.with_duedate);
                Filter = "DueDate>0";
                break;
            case 9:
                FilterDesc.Value = MainApp.Instance.getString(R.string.today_and_overdue);
                Filter = "DueDate IS NOT NULL AND DueDate>0 AND DueDate< " + ltomorrow + " AND IsComplete=0 ";
                break;
        }

        String ssort = Task.getSortString(pagedef.SortCode);
        if (StoopidHelpers.isNullOrEmpty(ssort))
            ssort = "DueDate DESC,Subject ASC";

        // FolderList is used as one folder id, with single quotes doubled.
        if (!StoopidHelpers.isNullOrEmpty(pagedef.FolderList)) {
            if (Filter.length() > 0)
                Filter += " AND ";
            Filter += "FolderID='" + pagedef.FolderList.replace("'", "''") + "' ";
        }

        if (!StoopidHelpers.isNullOrEmpty(pagedef.Categories)) {
            if (Filter.length() > 0)
                Filter += " AND ";
            // Categories is matched as a substring anywhere in CatIDs, without the comma wrapping
            // used by getFilterSettings.
            Filter += "CatIDs LIKE '%" + pagedef.Categories.replace("'", "''") + "%' ";
        }

        String ImpQuery = "";
        // Importance offsets 0, 1 and 2 map to the PRIORITY constants; any other offset adds no
        // condition.
        if (pagedef.HasImportanceFlag()) {
            switch (pagedef.GetImportanceFilterOffset()) {
                case 0:
                    ImpQuery = "Importance=0 ";
                    break;
                case 1:
                    ImpQuery = "Importance=1 ";
                    break;
                case 2:
                    ImpQuery = "Importance=2 ";
                    break;
            }
        }

        if (ImpQuery.length() > 0) {
            if (Filter.length() > 0)
                Filter += " AND ";
            Filter += ImpQuery;
        }

        // The joined conditions get one leading AND so they attach after the direction test.
        if (Filter.length() > 0) {
            Filter = " AND " + Filter;
        }

        Task tsk = new Task();
        ArrayList<DBBase> dbs = tsk.loadWhere(db, true, tsk.getColumnNamesCompact(), "(Direction=? OR Operation=?) " + Filter, new String[]{TASK_DIRECTION_IN + "", TASK_DIRECTION_IN + ""}, null, null, ssort, pagedef.MaxCount + "", "");
        if (dbs != null && dbs.size() > 0) {
            ArrayList<Task> tsks = new ArrayList<>();
            for (int i = 0; i < dbs.size(); i++) {
                Task tsk1 = (Task) dbs.get(i);
                tsks.add(tsk1);
            }
            return tsks;
        } else {
            return null;
        }
    }

    public static void queueMoveOperation(SQLiteDatabase db, long iitem, String FolderID) {
        Task org = Task.getTaskForID(db, iitem);
        queueMoveOperation(db, org, FolderID);
    }

    /**
     * Does nothing unless the task and target exist and the folder really changes; org.FolderID
     * must be non-null for the equals call. It queues an outgoing MOVE record carrying the
     * original TaskID, its change key, the target folder and the old folder in BodyAbstract. The
     * original is then saved with the old folder in BodyAbstract and the new FolderID.
     */
    public static void queueMoveOperation(SQLiteDatabase db, Task org, String FolderID) {
        if (org != null && FolderID != null) {
            if (!org.FolderID.equals(FolderID)) {
                String error = "";
                //do move...
                Task task = new Task();
                task._id = -1;
                task.OriginalTaskID = org.TaskID;
                task.OriginalTaskChangeKey = org.TaskChangeKey;
                task.Direction = TASK_DIRECTION_OUT;
                task.Status = TASK_STATUS_QUEUED;
                task.Operation = TASK_OPERATION_MOVE;
                task.FolderID = FolderID;
                task.BodyAbstract = org.FolderID;
                // The queued record gets a time-based TaskID of its own, and _id -1 makes it a new
                // row.
                task.TaskID = Calendar.getInstance().getTimeInMillis() + "";
                task.save(db, error);
                org.BodyAbstract = org.FolderID;
                org.FolderID = FolderID;
                org.save(db, error);
            }
        }
    }
    /**
     * Flag held only in memory and exposed through the getter and setter below.
     */
    private boolean dateRangeAvailable;

    public boolean isDateRangeAvailable() {
        return dateRangeAvailable;
    }

    public void setDateRangeAvailable(boolean dateRangeAvailable) {
        this.dateRangeAvailable = dateRangeAvailable;
    }
    static {
        //build maps of fields to names..
        getSortFieldMap();
    }
}
