/*
 * Maps one row of the ND_RuntimeData table to a plain Java object whose public fields mirror its
 * columns one for one. The constructor fills the inherited tableName and columnNames, and
 * getCreationScript gives the SQL that creates the same columns in the same order. loadFromRow
 * copies a Cursor row into the fields, and saveRowContentMap turns the fields back into
 * ContentValues: booleans go through INTEGER columns, and Date values through INTEGER epoch
 * milliseconds. getPrimaryKeyValues and getProjectionMap give DBBase the key and the column list.
 * Adding or renaming a column means changing the constant, the field, columnNames, the creation
 * script, both copy methods and the projection map together.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Serializable, so a whole settings row can be handed around as one object. Every field is a
 * primitive, String or Date, and none of them is transient.
 */
public class ND_RuntimeData  extends DBBase implements Serializable
{
    /**
     * Fixed version number for Java serialization. Changing it makes data serialized under the old
     * value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

	/**
	 * Each constant is both the SQL column name and the key used in ContentValues, Cursor lookups
	 * and the projection map, so its text must match the column in getCreationScript exactly.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_IS24HOUR = "Is24Hour";
	public static final String FLD_CUSTOMWEEKDAYS = "CustomWeekDays";
	public static final String FLD_LOCKAGENDAVIEW = "LockAgendaView";
	public static final String FLD_ALLDAYSONTOP = "AllDaysOnTop";
	public static final String FLD_FIRSTDAY = "FirstDay";
	public static final String FLD_LASTDAY = "LastDay";
	public static final String FLD_WORKSTARTTIME = "WorkStartTime";
	public static final String FLD_WORKENDTIME = "WorkEndTime";
	public static final String FLD_LIGHTTHEME = "LightTheme";
	public static final String FLD_CALENDARZOOMPERCENT = "CalendarZoomPercent";
	public static final String FLD_AUTOSAVEINTERVAL = "AutoSaveInterval";
	public static final String FLD_EMAILSELECTOR = "EmailSelector";
	public static final String FLD_NOSERVERDELETE = "NoServerDelete";
	public static final String FLD_NOSERVERMARK = "NoServerMark";
	public static final String FLD_EMAILTEXTSIZE = "EmailTextSize";
	public static final String FLD_CURRENTEVENTFOLDER = "CurrentEventFolder";
	public static final String FLD_CURRENTTASKFOLDER = "CurrentTaskFolder";
	public static final String FLD_CURRENTNOTESFOLDER = "CurrentNotesFolder";
	public static final String FLD_CURRENTCONTACTFOLDER = "CurrentContactFolder";
	public static final String FLD_CURRENTSEARCHFOLDER = "CurrentSearchFolder";
	public static final String FLD_CURRENTSEARCHTERM = "CurrentSearchTerm";
	public static final String FLD_CURRENTSEARCHHISTORYCODE = "CurrentSearchHistoryCode";
	public static final String FLD_EVENTFILTERMODE = "EventFilterMode";
	public static final String FLD_EVENTFILTERCATEGORIES = "EventFilterCategories";
	public static final String FLD_TASKFILTERMODE = "TaskFilterMode";
	public static final String FLD_TASKFILTERCATEGORIES = "TaskFilterCategories";
	public static final String FLD_TASKSORTMODE = "TaskSortMode";
	public static final String FLD_NOTESFILTERCATEGORIES = "NotesFilterCategories";
	public static final String FLD_NOTESSORTMODE = "NotesSortMode";
	public static final String FLD_CONTACTSSORTMODE = "ContactsSortMode";
	public static final String FLD_CONTACTSFILTERMODE = "ContactsFilterMode";
	public static final String FLD_CONTACTSFILTERCATEGORIES = "ContactsFilterCategories";
	public static final String FLD_EMAILSORTMODE = "EmailSortMode";
	public static final String FLD_EMAILFILTERMODE = "EmailFilterMode";
	public static final String FLD_CONTACTEXPORTFORMAT = "ContactExportFormat";
	public static final String FLD_TOOLBARBUTTONMASK = "ToolbarButtonMask";
	public static final String FLD_CALENDARDEFREMINDER = "CalendarDefReminder";
	public static final String FLD_CALENDARDEFPRIVACY = "CalendarDefPrivacy";
	public static final String FLD_CALENDARDEFSTATUS = "CalendarDefStatus";
	public static final String FLD_SMIMEOPTIONS = "SMIMEOptions";
	public static final String FLD_SMIMEPIN = "SMIMEPin";
	public static final String FLD_SMIMETIMEOUTMINS = "SMIMETimeoutMins";
	public static final String FLD_LASTSMIMEPINPROMPTTIME = "LastSMIMEPINPromptTime";
	public static final String FLD_THEMEID = "ThemeID";

    public ND_RuntimeData()
    {
        // tableName and columnNames are fields inherited from DBBase and are set on every
        // construction, including the instances made by newInstance.
        tableName = "ND_RuntimeData";
        // The 45 names follow the column order of getCreationScript and include _id as the first
        // entry, although saveRowContentMap never writes _id.
        columnNames = new String[] { FLD__ID,FLD_IS24HOUR,FLD_CUSTOMWEEKDAYS,FLD_LOCKAGENDAVIEW,FLD_ALLDAYSONTOP,FLD_FIRSTDAY,FLD_LASTDAY,FLD_WORKSTARTTIME,FLD_WORKENDTIME,FLD_LIGHTTHEME,FLD_CALENDARZOOMPERCENT,FLD_AUTOSAVEINTERVAL,FLD_EMAILSELECTOR,FLD_NOSERVERDELETE,FLD_NOSERVERMARK,FLD_EMAILTEXTSIZE,FLD_CURRENTEVENTFOLDER,FLD_CURRENTTASKFOLDER,FLD_CURRENTNOTESFOLDER,FLD_CURRENTCONTACTFOLDER,FLD_CURRENTSEARCHFOLDER,FLD_CURRENTSEARCHTERM,FLD_CURRENTSEARCHHISTORYCODE,FLD_EVENTFILTERMODE,FLD_EVENTFILTERCATEGORIES,FLD_TASKFILTERMODE,FLD_TASKFILTERCATEGORIES,FLD_TASKSORTMODE,FLD_NOTESFILTERCATEGORIES,FLD_NOTESSORTMODE,FLD_CONTACTSSORTMODE,FLD_CONTACTSFILTERMODE,FLD_CONTACTSFILTERCATEGORIES,FLD_EMAILSORTMODE,FLD_EMAILFILTERMODE,FLD_CONTACTEXPORTFORMAT,FLD_TOOLBARBUTTONMASK,FLD_CALENDARDEFREMINDER,FLD_CALENDARDEFPRIVACY,FLD_CALENDARDEFSTATUS,FLD_SMIMEOPTIONS,FLD_SMIMEPIN,FLD_SMIMETIMEOUTMINS,FLD_LASTSMIMEPINPROMPTTIME,FLD_THEMEID};
    }

	/**
	 * The AUTOINCREMENT primary key. It is read in loadFromRow and returned by getPrimaryKeyValues
	 * but left out of saveRowContentMap, so a row map never overwrites the key.
	 */
	public int _id;
	/**
	 * Boolean settings are kept as INTEGER columns and read back as true only when the stored
	 * value is exactly 1.
	 */
	public boolean Is24Hour;
	public boolean CustomWeekDays;
	public boolean LockAgendaView;
	public boolean AllDaysOnTop;
	public int FirstDay;
	public int LastDay;
	/**
	 * Held as a Date but stored as epoch milliseconds. A null here is saved as SQL NULL.
	 */
	public Date WorkStartTime;
	public Date WorkEndTime;
	public boolean LightTheme;
	public int CalendarZoomPercent;
	public int AutoSaveInterval;
	public boolean EmailSelector;
	public boolean NoServerDelete;
	public boolean NoServerMark;
	public int EmailTextSize;
	/**
	 * String fields go to TEXT columns. Null is written as SQL NULL and comes back as null from
	 * getString.
	 */
	public String CurrentEventFolder;
	public String CurrentTaskFolder;
	public String CurrentNotesFolder;
	public String CurrentContactFolder;
	public String CurrentSearchFolder;
	public String CurrentSearchTerm;
	public int CurrentSearchHistoryCode;
	public int EventFilterMode;
	public String EventFilterCategories;
	public int TaskFilterMode;
	public String TaskFilterCategories;
	public int TaskSortMode;
	public String NotesFilterCategories;
	public int NotesSortMode;
	public int ContactsSortMode;
	public int ContactsFilterMode;
	public String ContactsFilterCategories;
	public int EmailSortMode;
	public int EmailFilterMode;
	public String ContactExportFormat;
	/**
	 * Stored and read as a plain int. No bit in the mask is interpreted in this class.
	 */
	public int ToolbarButtonMask;
	public int CalendarDefReminder;
	public int CalendarDefPrivacy;
	public int CalendarDefStatus;
	public int SMIMEOptions;
	public String SMIMEPin;
	public int SMIMETimeoutMins;
	/**
	 * Stored like WorkStartTime, as epoch milliseconds in an INTEGER column, or as NULL when this
	 * field is null.
	 */
	public Date LastSMIMEPINPromptTime;
	public int ThemeID;

    /**
     * Static, so callers can create the table before any instance exists. Booleans, ints and Dates
     * all map to INTEGER and strings to TEXT, in the same order as columnNames, with _id as
     * AUTOINCREMENT PRIMARY KEY. A column added elsewhere but not here makes inserts fail, because
     * the put uses a name the table lacks.
     */
    public static String getCreationScript()
    {
        return "CREATE TABLE ND_RuntimeData (_id INTEGER PRIMARY KEY AUTOINCREMENT,Is24Hour INTEGER,CustomWeekDays INTEGER,LockAgendaView INTEGER,AllDaysOnTop INTEGER,FirstDay INTEGER,LastDay INTEGER,WorkStartTime INTEGER,WorkEndTime INTEGER,LightTheme INTEGER,CalendarZoomPercent INTEGER,AutoSaveInterval INTEGER,EmailSelector INTEGER,NoServerDelete INTEGER,NoServerMark INTEGER,EmailTextSize INTEGER,CurrentEventFolder TEXT,CurrentTaskFolder TEXT,CurrentNotesFolder TEXT,CurrentContactFolder TEXT,CurrentSearchFolder TEXT,CurrentSearchTerm TEXT,CurrentSearchHistoryCode INTEGER,EventFilterMode INTEGER,EventFilterCategories TEXT,TaskFilterMode INTEGER,TaskFilterCategories TEXT,TaskSortMode INTEGER,NotesFilterCategories TEXT,NotesSortMode INTEGER,ContactsSortMode INTEGER,ContactsFilterMode INTEGER,ContactsFilterCategories TEXT,EmailSortMode INTEGER,EmailFilterMode INTEGER,ContactExportFormat TEXT,ToolbarButtonMask INTEGER,CalendarDefReminder INTEGER,CalendarDefPrivacy INTEGER,CalendarDefStatus INTEGER,SMIMEOptions INTEGER,SMIMEPin TEXT,SMIMETimeoutMins INTEGER,LastSMIMEPINPromptTime INTEGER,ThemeID INTEGER);";
    }

    /**
     * Factory that gives generic DBBase code a fresh, empty row of this type without naming the
     * class. The new object has tableName and columnNames set but all data fields at Java
     * defaults: false, 0 or null.
     */
    public DBBase newInstance()
    {
        return new ND_RuntimeData();
    }

    /**
     * Copies the current cursor row into the fields. The cursor must already be positioned on a
     * row. Columns absent from the cursor leave their fields unchanged, so a narrow projection
     * only fills part of the object.
     */
    @Override
    public boolean loadFromRow(Cursor curs)
    {
        // Reused to hold each column's index in turn. The assignment inside each condition both
        // stores the index and tests it against -1.
        int iX;
        // getColumnIndex returns -1 for a column not in the result set, which skips the read. Each
        // column has its own try block, so one failing read is ignored and the remaining columns
        // are still loaded.
        try {
            if ((iX = curs.getColumnIndex(FLD__ID)) != -1) this._id = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            // Only a stored 1 gives true. Any other number, such as 0, 2 or -1, gives false, so
            // values written elsewhere must use 1 for true.
            if ((iX = curs.getColumnIndex(FLD_IS24HOUR)) != -1) this.Is24Hour = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CUSTOMWEEKDAYS)) != -1) this.CustomWeekDays = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_LOCKAGENDAVIEW)) != -1) this.LockAgendaView = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_ALLDAYSONTOP)) != -1) this.AllDaysOnTop = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_FIRSTDAY)) != -1) this.FirstDay = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_LASTDAY)) != -1) this.LastDay = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            // The stored long is taken as epoch milliseconds, so 3600000 becomes a Date one hour
            // after the epoch. A new Date is always built when the column is present, so this path
            // never sets the field back to null.
            if ((iX = curs.getColumnIndex(FLD_WORKSTARTTIME)) != -1) this.WorkStartTime = new Date(curs.getLong(iX));
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_WORKENDTIME)) != -1) this.WorkEndTime = new Date(curs.getLong(iX));
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_LIGHTTHEME)) != -1) this.LightTheme = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CALENDARZOOMPERCENT)) != -1) this.CalendarZoomPercent = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_AUTOSAVEINTERVAL)) != -1) this.AutoSaveInterval = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_EMAILSELECTOR)) != -1) this.EmailSelector = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_NOSERVERDELETE)) != -1) this.NoServerDelete = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_NOSERVERMARK)) != -1) this.NoServerMark = (curs.getInt(iX) == 1);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_EMAILTEXTSIZE)) != -1) this.EmailTextSize = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            // getString yields null for a NULL column, so a folder name saved as null reads back
            // as null.
            if ((iX = curs.getColumnIndex(FLD_CURRENTEVENTFOLDER)) != -1) this.CurrentEventFolder = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CURRENTTASKFOLDER)) != -1) this.CurrentTaskFolder = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CURRENTNOTESFOLDER)) != -1) this.CurrentNotesFolder = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CURRENTCONTACTFOLDER)) != -1) this.CurrentContactFolder = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CURRENTSEARCHFOLDER)) != -1) this.CurrentSearchFolder = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CURRENTSEARCHTERM)) != -1) this.CurrentSearchTerm = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            // Int columns are read with getInt. Values outside int range would not survive, but
            // saveRowContentMap only writes ints, so a row round-trips.
            if ((iX = curs.getColumnIndex(FLD_CURRENTSEARCHHISTORYCODE)) != -1) this.CurrentSearchHistoryCode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_EVENTFILTERMODE)) != -1) this.EventFilterMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_EVENTFILTERCATEGORIES)) != -1) this.EventFilterCategories = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_TASKFILTERMODE)) != -1) this.TaskFilterMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_TASKFILTERCATEGORIES)) != -1) this.TaskFilterCategories = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_TASKSORTMODE)) != -1) this.TaskSortMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_NOTESFILTERCATEGORIES)) != -1) this.NotesFilterCategories = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_NOTESSORTMODE)) != -1) this.NotesSortMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CONTACTSSORTMODE)) != -1) this.ContactsSortMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CONTACTSFILTERMODE)) != -1) this.ContactsFilterMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CONTACTSFILTERCATEGORIES)) != -1) this.ContactsFilterCategories = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_EMAILSORTMODE)) != -1) this.EmailSortMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_EMAILFILTERMODE)) != -1) this.EmailFilterMode = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CONTACTEXPORTFORMAT)) != -1) this.ContactExportFormat = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_TOOLBARBUTTONMASK)) != -1) this.ToolbarButtonMask = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CALENDARDEFREMINDER)) != -1) this.CalendarDefReminder = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CALENDARDEFPRIVACY)) != -1) this.CalendarDefPrivacy = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_CALENDARDEFSTATUS)) != -1) this.CalendarDefStatus = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_SMIMEOPTIONS)) != -1) this.SMIMEOptions = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_SMIMEPIN)) != -1) this.SMIMEPin = curs.getString(iX);
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_SMIMETIMEOUTMINS)) != -1) this.SMIMETimeoutMins = curs.getInt(iX);
        } catch (Exception ex) { ; }
        try {
            // Same millisecond conversion as WorkStartTime, and also never restores null.
            if ((iX = curs.getColumnIndex(FLD_LASTSMIMEPINPROMPTTIME)) != -1) this.LastSMIMEPINPromptTime = new Date(curs.getLong(iX));
        } catch (Exception ex) { ; }
        try {
            if ((iX = curs.getColumnIndex(FLD_THEMEID)) != -1) this.ThemeID = curs.getInt(iX);
        } catch (Exception ex) { ; }

        // Returns true unconditionally. Missing columns and swallowed read errors are not
        // reported, so callers cannot tell a partial load from a full one.
        return true;
    }

    /**
     * Builds the column-to-value map for an insert or update. _id is left out so the database
     * keeps or assigns the key, and every other column is always present.
     */
    public ContentValues saveRowContentMap()
    {
        // Primitive fields are put directly. Boolean put becomes 1 or 0 in SQLite, which matches
        // the == 1 test in loadFromRow.
        ContentValues newValues = new ContentValues();
		newValues.put(FLD_IS24HOUR,Is24Hour);
		newValues.put(FLD_CUSTOMWEEKDAYS,CustomWeekDays);
		newValues.put(FLD_LOCKAGENDAVIEW,LockAgendaView);
		newValues.put(FLD_ALLDAYSONTOP,AllDaysOnTop);
		newValues.put(FLD_FIRSTDAY,FirstDay);
		newValues.put(FLD_LASTDAY,LastDay);
		// Dates are written as getTime() milliseconds, for example a Date holding 28800000 stores
		// 28800000. The null branch writes NULL explicitly instead of omitting the key, so an
		// update clears the column.
		if (WorkStartTime != null)
            newValues.put(FLD_WORKSTARTTIME,WorkStartTime.getTime());
        else
            newValues.putNull(FLD_WORKSTARTTIME);

		if (WorkEndTime != null)
            newValues.put(FLD_WORKENDTIME,WorkEndTime.getTime());
        else
            newValues.putNull(FLD_WORKENDTIME);

		newValues.put(FLD_LIGHTTHEME,LightTheme);
		newValues.put(FLD_CALENDARZOOMPERCENT,CalendarZoomPercent);
		newValues.put(FLD_AUTOSAVEINTERVAL,AutoSaveInterval);
		newValues.put(FLD_EMAILSELECTOR,EmailSelector);
		newValues.put(FLD_NOSERVERDELETE,NoServerDelete);
		newValues.put(FLD_NOSERVERMARK,NoServerMark);
		newValues.put(FLD_EMAILTEXTSIZE,EmailTextSize);
		// Every String field uses this pattern. putNull keeps the key in the map, so saving a null
		// folder clears the stored value rather than leaving the old one in place.
		if (CurrentEventFolder != null)
            newValues.put(FLD_CURRENTEVENTFOLDER,CurrentEventFolder);
        else
            newValues.putNull(FLD_CURRENTEVENTFOLDER);

		if (CurrentTaskFolder != null)
            newValues.put(FLD_CURRENTTASKFOLDER,CurrentTaskFolder);
        else
            newValues.putNull(FLD_CURRENTTASKFOLDER);

		if (CurrentNotesFolder != null)
            newValues.put(FLD_CURRENTNOTESFOLDER,CurrentNotesFolder);
        else
            newValues.putNull(FLD_CURRENTNOTESFOLDER);

		if (CurrentContactFolder != null)
            newValues.put(FLD_CURRENTCONTACTFOLDER,CurrentContactFolder);
        else
            newValues.putNull(FLD_CURRENTCONTACTFOLDER);

		if (CurrentSearchFolder != null)
            newValues.put(FLD_CURRENTSEARCHFOLDER,CurrentSearchFolder);
        else
            newValues.putNull(FLD_CURRENTSEARCHFOLDER);

		if (CurrentSearchTerm != null)
            newValues.put(FLD_CURRENTSEARCHTERM,CurrentSearchTerm);
        else
            newValues.putNull(FLD_CURRENTSEARCHTERM);

		// Ints such as sort and filter modes are written as they are, with no range check. Any int
		// the caller set is stored.
		newValues.put(FLD_CURRENTSEARCHHISTORYCODE,CurrentSearchHistoryCode);
		newValues.put(FLD_EVENTFILTERMODE,EventFilterMode);
		if (EventFilterCategories != null)
            newValues.put(FLD_EVENTFILTERCATEGORIES,EventFilterCategories);
        else
            newValues.putNull(FLD_EVENTFILTERCATEGORIES);

		newValues.put(FLD_TASKFILTERMODE,TaskFilterMode);
		if (TaskFilterCategories != null)
            newValues.put(FLD_TASKFILTERCATEGORIES,TaskFilterCategories);
        else
            newValues.putNull(FLD_TASKFILTERCATEGORIES);

		newValues.put(FLD_TASKSORTMODE,TaskSortMode);
		if (NotesFilterCategories != null)
            newValues.put(FLD_NOTESFILTERCATEGORIES,NotesFilterCategories);
        else
            newValues.putNull(FLD_NOTESFILTERCATEGORIES);

		newValues.put(FLD_NOTESSORTMODE,NotesSortMode);
		newValues.put(FLD_CONTACTSSORTMODE,ContactsSortMode);
		newValues.put(FLD_CONTACTSFILTERMODE,ContactsFilterMode);
		if (ContactsFilterCategories != null)
            newValues.put(FLD_CONTACTSFILTERCATEGORIES,ContactsFilterCategories);
        else
            newValues.putNull(FLD_CONTACTSFILTERCATEGORIES);

		newValues.put(FLD_EMAILSORTMODE,EmailSortMode);
		newValues.put(FLD_EMAILFILTERMODE,EmailFilterMode);
		if (ContactExportFormat != null)
            newValues.put(FLD_CONTACTEXPORTFORMAT,ContactExportFormat);
        else
            newValues.putNull(FLD_CONTACTEXPORTFORMAT);

		newValues.put(FLD_TOOLBARBUTTONMASK,ToolbarButtonMask);
		newValues.put(FLD_CALENDARDEFREMINDER,CalendarDefReminder);
		newValues.put(FLD_CALENDARDEFPRIVACY,CalendarDefPrivacy);
		newValues.put(FLD_CALENDARDEFSTATUS,CalendarDefStatus);
		newValues.put(FLD_SMIMEOPTIONS,SMIMEOptions);
		// Stored as TEXT like the other strings, through the same null check.
		if (SMIMEPin != null)
            newValues.put(FLD_SMIMEPIN,SMIMEPin);
        else
            newValues.putNull(FLD_SMIMEPIN);

		newValues.put(FLD_SMIMETIMEOUTMINS,SMIMETimeoutMins);
		// Same Date-to-milliseconds conversion as the work times, with NULL when the field is
		// null.
		if (LastSMIMEPINPromptTime != null)
            newValues.put(FLD_LASTSMIMEPINPROMPTTIME,LastSMIMEPINPromptTime.getTime());
        else
            newValues.putNull(FLD_LASTSMIMEPINPROMPTTIME);

		newValues.put(FLD_THEMEID,ThemeID);
		// The caller receives 44 keys, one per column except _id.
		return newValues;
    }

    /**
     * Returns the key as column name to text. For _id 42 the table holds "_id" mapped to "42", and
     * a row never loaded or inserted gives "0" because _id defaults to 0.
     */
    public java.util.Hashtable<String, String> getPrimaryKeyValues()
    {
        java.util.Hashtable<String, String> newValues = new java.util.Hashtable<>();
        // String concatenation turns the int into its decimal text form.
        newValues.put(FLD__ID, "" + this._id);
        return newValues;
    }

    /** The projection map used to select columns from the database */
    @Override
    protected HashMap<String, String> getProjectionMap()
    {
        // Maps each column name to itself, so selected columns keep their table names and
        // loadFromRow can find them by the same FLD_ constants. A new map is built on every call.
        HashMap<String, String> sProjectionMap = new HashMap<String, String>();
		// Unlike saveRowContentMap, the projection includes _id, so queries return the key and
		// loadFromRow can fill it.
		sProjectionMap.put(FLD__ID,FLD__ID);
		sProjectionMap.put(FLD_IS24HOUR,FLD_IS24HOUR);
		sProjectionMap.put(FLD_CUSTOMWEEKDAYS,FLD_CUSTOMWEEKDAYS);
		sProjectionMap.put(FLD_LOCKAGENDAVIEW,FLD_LOCKAGENDAVIEW);
		sProjectionMap.put(FLD_ALLDAYSONTOP,FLD_ALLDAYSONTOP);
		sProjectionMap.put(FLD_FIRSTDAY,FLD_FIRSTDAY);
		sProjectionMap.put(FLD_LASTDAY,FLD_LASTDAY);
		sProjectionMap.put(FLD_WORKSTARTTIME,FLD_WORKSTARTTIME);
		sProjectionMap.put(FLD_WORKENDTIME,FLD_WORKENDTIME);
		sProjectionMap.put(FLD_LIGHTTHEME,FLD_LIGHTTHEME);
		sProjectionMap.put(FLD_CALENDARZOOMPERCENT,FLD_CALENDARZOOMPERCENT);
		sProjectionMap.put(FLD_AUTOSAVEINTERVAL,FLD_AUTOSAVEINTERVAL);
		sProjectionMap.put(FLD_EMAILSELECTOR,FLD_EMAILSELECTOR);
		sProjectionMap.put(FLD_NOSERVERDELETE,FLD_NOSERVERDELETE);
		sProjectionMap.put(FLD_NOSERVERMARK,FLD_NOSERVERMARK);
		sProjectionMap.put(FLD_EMAILTEXTSIZE,FLD_EMAILTEXTSIZE);
		sProjectionMap.put(FLD_CURRENTEVENTFOLDER,FLD_CURRENTEVENTFOLDER);
		sProjectionMap.put(FLD_CURRENTTASKFOLDER,FLD_CURRENTTASKFOLDER);
		sProjectionMap.put(FLD_CURRENTNOTESFOLDER,FLD_CURRENTNOTESFOLDER);
		sProjectionMap.put(FLD_CURRENTCONTACTFOLDER,FLD_CURRENTCONTACTFOLDER);
		sProjectionMap.put(FLD_CURRENTSEARCHFOLDER,FLD_CURRENTSEARCHFOLDER);
		sProjectionMap.put(FLD_CURRENTSEARCHTERM,FLD_CURRENTSEARCHTERM);
		sProjectionMap.put(FLD_CURRENTSEARCHHISTORYCODE,FLD_CURRENTSEARCHHISTORYCODE);
		sProjectionMap.put(FLD_EVENTFILTERMODE,FLD_EVENTFILTERMODE);
		sProjectionMap.put(FLD_EVENTFILTERCATEGORIES,FLD_EVENTFILTERCATEGORIES);
		sProjectionMap.put(FLD_TASKFILTERMODE,FLD_TASKFILTERMODE);
		sProjectionMap.put(FLD_TASKFILTERCATEGORIES,FLD_TASKFILTERCATEGORIES);
		sProjectionMap.put(FLD_TASKSORTMODE,FLD_TASKSORTMODE);
		sProjectionMap.put(FLD_NOTESFILTERCATEGORIES,FLD_NOTESFILTERCATEGORIES);
		sProjectionMap.put(FLD_NOTESSORTMODE,FLD_NOTESSORTMODE);
		sProjectionMap.put(FLD_CONTACTSSORTMODE,FLD_CONTACTSSORTMODE);
		sProjectionMap.put(FLD_CONTACTSFILTERMODE,FLD_CONTACTSFILTERMODE);
		sProjectionMap.put(FLD_CONTACTSFILTERCATEGORIES,FLD_CONTACTSFILTERCATEGORIES);
		sProjectionMap.put(FLD_EMAILSORTMODE,FLD_EMAILSORTMODE);
		sProjectionMap.put(FLD_EMAILFILTERMODE,FLD_EMAILFILTERMODE);
		sProjectionMap.put(FLD_CONTACTEXPORTFORMAT,FLD_CONTACTEXPORTFORMAT);
		sProjectionMap.put(FLD_TOOLBARBUTTONMASK,FLD_TOOLBARBUTTONMASK);
		sProjectionMap.put(FLD_CALENDARDEFREMINDER,FLD_CALENDARDEFREMINDER);
		sProjectionMap.put(FLD_CALENDARDEFPRIVACY,FLD_CALENDARDEFPRIVACY);
		sProjectionMap.put(FLD_CALENDARDEFSTATUS,FLD_CALENDARDEFSTATUS);
		sProjectionMap.put(FLD_SMIMEOPTIONS,FLD_SMIMEOPTIONS);
		sProjectionMap.put(FLD_SMIMEPIN,FLD_SMIMEPIN);
		sProjectionMap.put(FLD_SMIMETIMEOUTMINS,FLD_SMIMETIMEOUTMINS);
		sProjectionMap.put(FLD_LASTSMIMEPINPROMPTTIME,FLD_LASTSMIMEPINPROMPTTIME);
		sProjectionMap.put(FLD_THEMEID,FLD_THEMEID);
        return sProjectionMap;
    }
    /**
     * Returns the constant 30 for every instance. No field or state of the row affects it.
     */
    @Override
    protected Integer getItemCode() {
        return 30;
    }
}
