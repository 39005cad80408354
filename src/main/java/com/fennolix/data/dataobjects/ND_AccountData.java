/*
 * Maps one row of the ND_Account SQLite table onto an object of public fields and back, as a
 * DBBase subclass. Each column name is held once as an FLD_ constant. That constant is reused by
 * the projection map, the constructor's column list, the CREATE TABLE script, the cursor loader
 * and the ContentValues writer, so a column that is added or renamed has to change in all of those
 * places together with its field. Reading goes through loadFromRow, which copies each column found
 * in a Cursor into its field. Writing goes through saveRowContentMap, which emits every column
 * except _id, while getPrimaryKeyValues supplies _id on its own as the row key. Dates are kept as
 * epoch milliseconds in INTEGER columns, booleans as INTEGER flags, and Password as a BLOB.
 */
package com.fennolix.data.dataobjects;

import android.content.ContentValues;
import android.database.Cursor;

import com.fennolix.libraries.data.DBBase;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements Serializable, so every field declared here has to be serializable too. String, Date,
 * byte[] and the primitives used here all are.
 */
public class ND_AccountData extends DBBase implements Serializable
{
	/**
	 * Fixed stamp for Java serialization. Changing it makes streams written under the old value
	 * fail to deserialize into this class with an InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

    /**
     * Column names of ND_Account. Each constant's value is the exact SQL column name and matches
     * the public field that carries it, so loadFromRow and saveRowContentMap can be checked line
     * against line. Changing a string here changes what getCreationScript produces, but it does
     * not rename the column in a table that was built from an earlier script.
     */
    public static final String 	FLD__ID="_id",
        FLD_ACCOUNTID = "AccountID",
        FLD_SERVERNAME = "ServerName",
        FLD_SERVERNAMEFALLBACK = "ServerNameFallBack",
        FLD_SERVERTYPE = "ServerType",
        FLD_SERVERCLASS = "ServerClass",
        FLD_EWSPATH = "EWSPath",
        FLD_ASSERVERNAME = "ASServerName",
        FLD_ASYNCPATH = "ASYNCPath",
        FLD_ISSSL = "IsSSL",
        FLD_USERID = "UserID",
        FLD_SMTPADDRESS = "SMTPAddress",
        FLD_DOMAIN = "Domain",
        FLD_PASSWORD = "Password",
        FLD_EASDEVICETYPE = "EASDeviceType",
        FLD_MAXLOGINFAILURES = "MaxLoginFailures",
        FLD_ISPOLLINGENABLED = "IsPollingEnabled",
        FLD_MAXMESSAGES = "MaxMessages",
        FLD_MAXDAYS = "MaxDays",
        FLD_MAXDAYSCALENDAR = "MaxDaysCalendar",
        FLD_POLLINTERVAL = "PollInterval",
        FLD_NONPEAKPOLLINTERVAL = "NonPeakPollInterval",
        FLD_SUBSCRIPTIONID = "SubscriptionID",
        FLD_LASTWATERMARK = "LastWaterMark",
        FLD_SUBSCRIPTIONEXPIRATION = "SubscriptionExpiration",
        FLD_CURRENTOPENFOLDER = "CurrentOpenFolder",
        FLD_LICENSEKEY = "LicenseKey",
        FLD_INSTALLATIONDATE = "InstallationDate",
        FLD_MESSAGESIGNATURE = "MessageSignature",
        FLD_MESSAGESIGNATUREPLAINTEXT = "MessageSignaturePlainText",
        FLD_OPTIONFLAGS = "OptionFlags",
        FLD_EMAILADDRESS = "EmailAddress",
        FLD_ISAFLAGS = "ISAFlags",
        FLD_AUTOSNOOZEMINS = "AutoSnoozeMins",
        FLD_EMAILDOWNLOADSIZE = "EmailDownloadSize",
        FLD_MAILNOTIFICATIONOPTIONS = "MailNotificationOptions",
        FLD_EVENTNOTIFICATIONOPTIONS = "EventNotificationOptions",
        FLD_EVENTNOTIFICATIONLEDCOLOR = "EventNotificationLEDColor",
        FLD_EVENTNOTIFICATIONLEDONOFFTIMES = "EventNotificationLEDOnOffTimes",
        FLD_MAILNOTIFICATIONLEDCOLOR = "MailNotificationLEDColor",
        FLD_MAILNOTIFICATIONLEDONOFFTIMES = "MailNotificationLEDOnOffTimes",
        FLD_EMAILNOTIFICATIONURL = "EmailNotificationURL",
        FLD_APPOINTMENTNOTIFICATIONURL = "AppointmentNotificationURL",
        FLD_LASTREFRESHTIME = "LastRefreshTime",
        FLD_TEXTSIZE = "TextSize",
        FLD_FOLDERLANGUAGE = "FolderLanguage",
        FLD_LASTOPENCALENDARVIEW = "LastOpenCalendarView",
        FLD_RUNTIMEFLAGS = "RuntimeFlags",
        FLD_RUNTIMEFLAGS2 = "RuntimeFlags2",
        FLD_PHONECOPYFORMAT = "PhoneCopyFormat",
        FLD_BODYSTYLE = "BodyStyle",
        FLD_KILLCODE = "KillCode",
        FLD_WIPECONFIRMATIONSMS = "WipeConfirmationSMS",
        FLD_SUPPRESSIONS = "Suppressions",
        FLD_MDMDEVICEID = "MDMDeviceID",
        FLD_MDMDEVICETYPE = "MDMDeviceType",
        FLD_PCFUNIQUEID = "PCFUniqueID",
        FLD_TDPREFFOUND = "TDPrefFound",
        FLD_TDPREFLASTUPDATE = "TDPrefLastUpdate",
        FLD_TDPREFREFRESHINTERVAL = "TDPrefRefreshInterval",
        FLD_CERTSTORETYPE = "CertStoreType",
        FLD_UPDATELOCATION = "UpdateLocation",
        FLD_UPDATEINFOURL = "UpdateInfoURL",
        FLD_LATESTVERSIONNUM = "LatestVersionNum",
        FLD_LATESTVERSIONSTRING = "LatestVersionString",
        FLD_REPLYTO = "ReplyTo",
        FLD_BACKGROUNDNAME = "BackgroundName",
        FLD_THEMENAME = "ThemeName",
        FLD_REGISTEREDAT = "RegisteredAt",
        FLD_NEXTREGISTRATION = "NextRegistration",
        FLD_MAXFOLDERSYNCLIMIT = "MaxFolderSyncLimit";

        // Read/write the above record structure
    public int _id;
    /**
     * Text columns like this one are written as SQL NULL by saveRowContentMap whenever the field
     * is null, instead of being left out of the write.
     */
    public String AccountID;
	public String ServerName;
    public String ServerNameFallBack;
    public String ServerType;
    public String ServerClass;
    public String EWSPath;
    public String ASServerName;
    public String ASYNCPath;
    /**
     * A boolean kept in an INTEGER column. saveRowContentMap puts it as a Boolean, and loadFromRow
     * treats only the integer 1 as true, so a stored 2 or -1 loads as false.
     */
    public boolean IsSSL;
    public String UserID;
    public String SMTPAddress;
    public String Domain;
    /**
     * Raw bytes kept in a BLOB column and copied in with getBlob and out with put(byte[]). This
     * class does not transform them in either direction.
     */
    public byte[] Password;
    public String EASDeviceType;
    /**
     * Int fields like this one have no null state, so saveRowContentMap always writes them. A
     * record that never had the field set saves 0 here rather than NULL.
     */
    public int MaxLoginFailures;
    public boolean IsPollingEnabled;
    public int MaxMessages;
    public int MaxDays;
    public int MaxDaysCalendar;
    public int PollInterval;
    public int NonPeakPollInterval;
    public String SubscriptionID;
    public String LastWaterMark;
    /**
     * Date fields like this one are stored as milliseconds since the epoch. A Date at 1,500 ms
     * saves as 1500 and loads back as new Date(1500). Loading never sets a Date field to null: it
     * either wraps the cursor's long or, if that read throws, keeps the old value.
     */
    public Date SubscriptionExpiration;
    public String CurrentOpenFolder;
    public String LicenseKey;
    public Date InstallationDate;
    public String MessageSignature;
    public String MessageSignaturePlainText;
    /**
     * Held as a plain int in an INTEGER column. This class never reads or sets individual bits of
     * it; it only copies the whole value in and out.
     */
    public int OptionFlags;
    public String EmailAddress;
    public String ISAFlags;
    public int AutoSnoozeMins;
    public int EmailDownloadSize;
    public int MailNotificationOptions;
    public int EventNotificationOptions;
    /**
     * Any int, negative values included, goes into the INTEGER column as is and comes back
     * unchanged through getInt.
     */
    public int EventNotificationLEDColor;
    public int EventNotificationLEDOnOffTimes;
    public int MailNotificationLEDColor;
    public int MailNotificationLEDOnOffTimes;
    public String EmailNotificationURL;
    public String AppointmentNotificationURL;
    public Date LastRefreshTime;
    public String TextSize;
    public String FolderLanguage;
    public int LastOpenCalendarView;
    /**
     * Like OptionFlags, this is copied whole; RuntimeFlags2 beside it is a separate column with
     * its own read and write lines.
     */
    public int RuntimeFlags;
    public int RuntimeFlags2;
    public int PhoneCopyFormat;
    public String BodyStyle;
    public String KillCode;
    public String WipeConfirmationSMS;
    public String Suppressions;
    public String MDMDeviceID;
    public String MDMDeviceType;
    public String PCFUniqueID;
    /**
     * Third of the boolean columns, along with IsSSL and IsPollingEnabled, and read with the same
     * rule that only 1 counts as true.
     */
    public boolean TDPrefFound;
    /**
     * Paired with the int TDPrefRefreshInterval below. The two are separate columns, and this
     * class does no arithmetic between them.
     */
    public Date TDPrefLastUpdate;
    public int TDPrefRefreshInterval;
    public int CertStoreType;
    public String UpdateLocation;
    public String UpdateInfoURL;
    public int LatestVersionNum;
    public String LatestVersionString;
    public String ReplyTo;
    public String BackgroundName;
    public String ThemeName;
    public Date RegisteredAt;
    public Date NextRegistration;
    /**
     * Last field and last column. A new column appended after it must also be appended to the
     * constant list, the projection map, columnNames, the creation script, loadFromRow and
     * saveRowContentMap.
     */
    public int MaxFolderSyncLimit;

    @Override
    protected HashMap<String, String> getProjectionMap() {
        // A fresh identity map is built on every call, with each column name mapped to itself, so
        // a caller that changes the returned map does not affect later calls. It lists the same
        // columns, _id included, as the constructor's columnNames; a column added to one and not
        // the other would make the two disagree.
        HashMap<String, String> sProjectionMap = new HashMap<String, String>();
        sProjectionMap.put(FLD__ID, FLD__ID);
        sProjectionMap.put(FLD_ACCOUNTID, FLD_ACCOUNTID);
        sProjectionMap.put(FLD_SERVERNAME, FLD_SERVERNAME);
        sProjectionMap.put(FLD_SERVERNAMEFALLBACK, FLD_SERVERNAMEFALLBACK);
        sProjectionMap.put(FLD_SERVERTYPE, FLD_SERVERTYPE);
        sProjectionMap.put(FLD_SERVERCLASS, FLD_SERVERCLASS);
        sProjectionMap.put(FLD_EWSPATH, FLD_EWSPATH);
        sProjectionMap.put(FLD_ASSERVERNAME, FLD_ASSERVERNAME);
        sProjectionMap.put(FLD_ASYNCPATH, FLD_ASYNCPATH);
        sProjectionMap.put(FLD_ISSSL, FLD_ISSSL);
        sProjectionMap.put(FLD_USERID, FLD_USERID);
        sProjectionMap.put(FLD_SMTPADDRESS, FLD_SMTPADDRESS);
        sProjectionMap.put(FLD_DOMAIN, FLD_DOMAIN);
        sProjectionMap.put(FLD_PASSWORD, FLD_PASSWORD);
        sProjectionMap.put(FLD_EASDEVICETYPE, FLD_EASDEVICETYPE);
        sProjectionMap.put(FLD_MAXLOGINFAILURES, FLD_MAXLOGINFAILURES);
        sProjectionMap.put(FLD_ISPOLLINGENABLED, FLD_ISPOLLINGENABLED);
        sProjectionMap.put(FLD_MAXMESSAGES, FLD_MAXMESSAGES);
        sProjectionMap.put(FLD_MAXDAYS, FLD_MAXDAYS);
        sProjectionMap.put(FLD_MAXDAYSCALENDAR, FLD_MAXDAYSCALENDAR);
        sProjectionMap.put(FLD_POLLINTERVAL, FLD_POLLINTERVAL);
        sProjectionMap.put(FLD_NONPEAKPOLLINTERVAL, FLD_NONPEAKPOLLINTERVAL);
        sProjectionMap.put(FLD_SUBSCRIPTIONID, FLD_SUBSCRIPTIONID);
        sProjectionMap.put(FLD_LASTWATERMARK, FLD_LASTWATERMARK);
        sProjectionMap.put(FLD_SUBSCRIPTIONEXPIRATION, FLD_SUBSCRIPTIONEXPIRATION);
        sProjectionMap.put(FLD_CURRENTOPENFOLDER, FLD_CURRENTOPENFOLDER);
        sProjectionMap.put(FLD_LICENSEKEY, FLD_LICENSEKEY);
        sProjectionMap.put(FLD_INSTALLATIONDATE, FLD_INSTALLATIONDATE);
        sProjectionMap.put(FLD_MESSAGESIGNATURE, FLD_MESSAGESIGNATURE);
        sProjectionMap.put(FLD_MESSAGESIGNATUREPLAINTEXT, FLD_MESSAGESIGNATUREPLAINTEXT);
        sProjectionMap.put(FLD_OPTIONFLAGS, FLD_OPTIONFLAGS);
        sProjectionMap.put(FLD_EMAILADDRESS, FLD_EMAILADDRESS);
        sProjectionMap.put(FLD_ISAFLAGS, FLD_ISAFLAGS);
        sProjectionMap.put(FLD_AUTOSNOOZEMINS, FLD_AUTOSNOOZEMINS);
        sProjectionMap.put(FLD_EMAILDOWNLOADSIZE, FLD_EMAILDOWNLOADSIZE);
        sProjectionMap.put(FLD_MAILNOTIFICATIONOPTIONS, FLD_MAILNOTIFICATIONOPTIONS);
        sProjectionMap.put(FLD_EVENTNOTIFICATIONOPTIONS, FLD_EVENTNOTIFICATIONOPTIONS);
        sProjectionMap.put(FLD_EVENTNOTIFICATIONLEDCOLOR, FLD_EVENTNOTIFICATIONLEDCOLOR);
        sProjectionMap.put(FLD_EVENTNOTIFICATIONLEDONOFFTIMES, FLD_EVENTNOTIFICATIONLEDONOFFTIMES);
        sProjectionMap.put(FLD_MAILNOTIFICATIONLEDCOLOR, FLD_MAILNOTIFICATIONLEDCOLOR);
        sProjectionMap.put(FLD_MAILNOTIFICATIONLEDONOFFTIMES, FLD_MAILNOTIFICATIONLEDONOFFTIMES);
        sProjectionMap.put(FLD_EMAILNOTIFICATIONURL, FLD_EMAILNOTIFICATIONURL);
        sProjectionMap.put(FLD_APPOINTMENTNOTIFICATIONURL, FLD_APPOINTMENTNOTIFICATIONURL);
        sProjectionMap.put(FLD_LASTREFRESHTIME, FLD_LASTREFRESHTIME);
        sProjectionMap.put(FLD_TEXTSIZE, FLD_TEXTSIZE);
        sProjectionMap.put(FLD_FOLDERLANGUAGE, FLD_FOLDERLANGUAGE);
        sProjectionMap.put(FLD_LASTOPENCALENDARVIEW, FLD_LASTOPENCALENDARVIEW);
        sProjectionMap.put(FLD_RUNTIMEFLAGS, FLD_RUNTIMEFLAGS);
        sProjectionMap.put(FLD_RUNTIMEFLAGS2, FLD_RUNTIMEFLAGS2);
        sProjectionMap.put(FLD_PHONECOPYFORMAT, FLD_PHONECOPYFORMAT);
        sProjectionMap.put(FLD_BODYSTYLE, FLD_BODYSTYLE);
        sProjectionMap.put(FLD_KILLCODE, FLD_KILLCODE);
        sProjectionMap.put(FLD_WIPECONFIRMATIONSMS, FLD_WIPECONFIRMATIONSMS);
        sProjectionMap.put(FLD_SUPPRESSIONS, FLD_SUPPRESSIONS);
        sProjectionMap.put(FLD_MDMDEVICEID, FLD_MDMDEVICEID);
        sProjectionMap.put(FLD_MDMDEVICETYPE, FLD_MDMDEVICETYPE);
        sProjectionMap.put(FLD_PCFUNIQUEID, FLD_PCFUNIQUEID);
        sProjectionMap.put(FLD_TDPREFFOUND, FLD_TDPREFFOUND);
        sProjectionMap.put(FLD_TDPREFLASTUPDATE, FLD_TDPREFLASTUPDATE);
        sProjectionMap.put(FLD_TDPREFREFRESHINTERVAL, FLD_TDPREFREFRESHINTERVAL);
        sProjectionMap.put(FLD_CERTSTORETYPE, FLD_CERTSTORETYPE);
        sProjectionMap.put(FLD_UPDATELOCATION, FLD_UPDATELOCATION);
        sProjectionMap.put(FLD_UPDATEINFOURL, FLD_UPDATEINFOURL);
        sProjectionMap.put(FLD_LATESTVERSIONNUM, FLD_LATESTVERSIONNUM);
        sProjectionMap.put(FLD_LATESTVERSIONSTRING, FLD_LATESTVERSIONSTRING);
        sProjectionMap.put(FLD_REPLYTO, FLD_REPLYTO);
        sProjectionMap.put(FLD_BACKGROUNDNAME, FLD_BACKGROUNDNAME);
        sProjectionMap.put(FLD_THEMENAME, FLD_THEMENAME);
        sProjectionMap.put(FLD_REGISTEREDAT, FLD_REGISTEREDAT);
        sProjectionMap.put(FLD_NEXTREGISTRATION, FLD_NEXTREGISTRATION);
        sProjectionMap.put(FLD_MAXFOLDERSYNCLIMIT, FLD_MAXFOLDERSYNCLIMIT);
        return sProjectionMap;
    }

    /**
     * Lets code that only holds a DBBase get a new, empty record of this exact type. The
     * constructor has already set tableName and columnNames on that record.
     */
    @Override
    public DBBase newInstance() { return new ND_AccountData(); }

    /**
     * Always returns 10 as this record type's item code; every instance reports the same value.
     */
    @Override
    protected Integer getItemCode() {
        return 10;
    }

	  /**
	   * Sets the inherited tableName and columnNames that describe this table. The table name must
	   * match the literal in getCreationScript. All fields stay at Java defaults: null for
	   * objects, 0 for ints and false for booleans.
	   */
	  public ND_AccountData() {
		    tableName = "ND_Account";
		    // Follows the declaration order of the constants, with _id first. Unlike
		    // saveRowContentMap, this list includes _id.
		    columnNames = new String[] {
		        FLD__ID,
		        FLD_ACCOUNTID,
		        FLD_SERVERNAME,
		        FLD_SERVERNAMEFALLBACK,
		        FLD_SERVERTYPE,
		        FLD_SERVERCLASS,
		        FLD_EWSPATH,
		        FLD_ASSERVERNAME,
		        FLD_ASYNCPATH,
		        FLD_ISSSL,
		        FLD_USERID,
		        FLD_SMTPADDRESS,
		        FLD_DOMAIN,
		        FLD_PASSWORD,
		        FLD_EASDEVICETYPE,
		        FLD_MAXLOGINFAILURES,
		        FLD_ISPOLLINGENABLED,
		        FLD_MAXMESSAGES,
		        FLD_MAXDAYS,
		        FLD_MAXDAYSCALENDAR,
		        FLD_POLLINTERVAL,
		        FLD_NONPEAKPOLLINTERVAL,
		        FLD_SUBSCRIPTIONID,
		        FLD_LASTWATERMARK,
		        FLD_SUBSCRIPTIONEXPIRATION,
		        FLD_CURRENTOPENFOLDER,
		        FLD_LICENSEKEY,
		        FLD_INSTALLATIONDATE,
		        FLD_MESSAGESIGNATURE,
		        FLD_MESSAGESIGNATUREPLAINTEXT,
		        FLD_OPTIONFLAGS,
		        FLD_EMAILADDRESS,
		        FLD_ISAFLAGS,
		        FLD_AUTOSNOOZEMINS,
		        FLD_EMAILDOWNLOADSIZE,
		        FLD_MAILNOTIFICATIONOPTIONS,
		        FLD_EVENTNOTIFICATIONOPTIONS,
		        FLD_EVENTNOTIFICATIONLEDCOLOR,
		        FLD_EVENTNOTIFICATIONLEDONOFFTIMES,
		        FLD_MAILNOTIFICATIONLEDCOLOR,
		        FLD_MAILNOTIFICATIONLEDONOFFTIMES,
		        FLD_EMAILNOTIFICATIONURL,
		        FLD_APPOINTMENTNOTIFICATIONURL,
		        FLD_LASTREFRESHTIME,
		        FLD_TEXTSIZE,
		        FLD_FOLDERLANGUAGE,
		        FLD_LASTOPENCALENDARVIEW,
		        FLD_RUNTIMEFLAGS,
		        FLD_RUNTIMEFLAGS2,
		        FLD_PHONECOPYFORMAT,
		        FLD_BODYSTYLE,
		        FLD_KILLCODE,
		        FLD_WIPECONFIRMATIONSMS,
		        FLD_SUPPRESSIONS,
		        FLD_MDMDEVICEID,
		        FLD_MDMDEVICETYPE,
		        FLD_PCFUNIQUEID,
		        FLD_TDPREFFOUND,
		        FLD_TDPREFLASTUPDATE,
		        FLD_TDPREFREFRESHINTERVAL,
		        FLD_CERTSTORETYPE,
		        FLD_UPDATELOCATION,
		        FLD_UPDATEINFOURL,
		        FLD_LATESTVERSIONNUM,
		        FLD_LATESTVERSIONSTRING,
		        FLD_REPLYTO,
		        FLD_BACKGROUNDNAME,
		        FLD_THEMENAME,
		        FLD_REGISTEREDAT,
		        FLD_NEXTREGISTRATION,
		        FLD_MAXFOLDERSYNCLIMIT
		    };
		  }

    /**
     * Only builds the CREATE TABLE text; running it is left to the caller. _id is INTEGER PRIMARY
     * KEY AUTOINCREMENT, so SQLite assigns it on insert, which is why saveRowContentMap leaves it
     * out. Strings map to TEXT; ints, booleans and dates map to INTEGER; Password maps to BLOB.
     */
    public static String getCreationScript() {
        // Every column but the last ends with a comma inside its string, and the last is followed
        // by ");". A column appended at the end therefore needs a comma added to the line before
        // it.
        return "CREATE TABLE ND_Account (" +
                FLD__ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                FLD_ACCOUNTID + " TEXT," +
                FLD_SERVERNAME + " TEXT," +
                FLD_SERVERNAMEFALLBACK + " TEXT," +
                FLD_SERVERTYPE + " TEXT," +
                FLD_SERVERCLASS + " TEXT," +
                FLD_EWSPATH + " TEXT," +
                FLD_ASSERVERNAME + " TEXT," +
                FLD_ASYNCPATH + " TEXT," +
                FLD_ISSSL + " INTEGER," +
                FLD_USERID + " TEXT," +
                FLD_SMTPADDRESS + " TEXT," +
                FLD_DOMAIN + " TEXT," +
                FLD_PASSWORD + " BLOB," +
                FLD_EASDEVICETYPE + " TEXT," +
                FLD_MAXLOGINFAILURES + " INTEGER," +
                FLD_ISPOLLINGENABLED + " INTEGER," +
                FLD_MAXMESSAGES + " INTEGER," +
                FLD_MAXDAYS + " INTEGER," +
                FLD_MAXDAYSCALENDAR + " INTEGER," +
                FLD_POLLINTERVAL + " INTEGER," +
                FLD_NONPEAKPOLLINTERVAL + " INTEGER," +
                FLD_SUBSCRIPTIONID + " TEXT," +
                FLD_LASTWATERMARK + " TEXT," +
                FLD_SUBSCRIPTIONEXPIRATION + " INTEGER," +
                FLD_CURRENTOPENFOLDER + " TEXT," +
                FLD_LICENSEKEY + " TEXT," +
                FLD_INSTALLATIONDATE + " INTEGER," +
                FLD_MESSAGESIGNATURE + " TEXT," +
                FLD_MESSAGESIGNATUREPLAINTEXT + " TEXT," +
                FLD_OPTIONFLAGS + " INTEGER," +
                FLD_EMAILADDRESS + " TEXT," +
                FLD_ISAFLAGS + " TEXT," +
                FLD_AUTOSNOOZEMINS + " INTEGER," +
                FLD_EMAILDOWNLOADSIZE + " INTEGER," +
                FLD_MAILNOTIFICATIONOPTIONS + " INTEGER," +
                FLD_EVENTNOTIFICATIONOPTIONS + " INTEGER," +
                FLD_EVENTNOTIFICATIONLEDCOLOR + " INTEGER," +
                FLD_EVENTNOTIFICATIONLEDONOFFTIMES + " INTEGER," +
                FLD_MAILNOTIFICATIONLEDCOLOR + " INTEGER," +
                FLD_MAILNOTIFICATIONLEDONOFFTIMES + " INTEGER," +
                FLD_EMAILNOTIFICATIONURL + " TEXT," +
                FLD_APPOINTMENTNOTIFICATIONURL + " TEXT," +
                FLD_LASTREFRESHTIME + " INTEGER," +
                FLD_TEXTSIZE + " TEXT," +
                FLD_FOLDERLANGUAGE + " TEXT," +
                FLD_LASTOPENCALENDARVIEW + " INTEGER," +
                FLD_RUNTIMEFLAGS + " INTEGER," +
                FLD_RUNTIMEFLAGS2 + " INTEGER," +
                FLD_PHONECOPYFORMAT + " INTEGER," +
                FLD_BODYSTYLE + " TEXT," +
                FLD_KILLCODE + " TEXT," +
                FLD_WIPECONFIRMATIONSMS + " TEXT," +
                FLD_SUPPRESSIONS + " TEXT," +
                FLD_MDMDEVICEID + " TEXT," +
                FLD_MDMDEVICETYPE + " TEXT," +
                FLD_PCFUNIQUEID + " TEXT," +
                FLD_TDPREFFOUND + " INTEGER," +
                FLD_TDPREFLASTUPDATE + " INTEGER," +
                FLD_TDPREFREFRESHINTERVAL + " INTEGER," +
                FLD_CERTSTORETYPE + " INTEGER," +
                FLD_UPDATELOCATION + " TEXT," +
                FLD_UPDATEINFOURL + " TEXT," +
                FLD_LATESTVERSIONNUM + " INTEGER," +
                FLD_LATESTVERSIONSTRING + " TEXT," +
                FLD_REPLYTO + " TEXT," +
                FLD_BACKGROUNDNAME + " TEXT," +
                FLD_THEMENAME + " TEXT," +
                FLD_REGISTEREDAT + " INTEGER," +
                FLD_NEXTREGISTRATION + " INTEGER," +
                FLD_MAXFOLDERSYNCLIMIT + " INTEGER" +");";
    }


	  /**
	   * Formats only AccountID with %s. A null AccountID prints as the text null instead of
	   * throwing, and an AccountID of "A1" prints as A1.
	   */
	  @Override
	  public String toString() {
		    return String.format("%s", AccountID);
		  }

	/**
	 * Copies the cursor's current row into the fields one column at a time and never moves the
	 * cursor. If the cursor is not on a row, each read throws and is caught, and no field changes.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {

        // Reused for each column's index lookup. getColumnIndex gives -1 when the cursor's
        // projection lacks that column, and the field is then left as it was. For example, a query
        // selecting only _id and AccountID fills just those two fields and keeps defaults or
        // earlier values elsewhere.
        int ndx;


        // Each column sits in its own try with an empty catch, so a read that throws skips only
        // that field and the rest still load. _id is read here even though saveRowContentMap never
        // writes it, so a loaded record holds the key that getPrimaryKeyValues returns.
        try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_ACCOUNTID); if (ndx!=-1) { AccountID=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_SERVERNAME); if (ndx!=-1) { ServerName=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_SERVERNAMEFALLBACK); if (ndx!=-1) { ServerNameFallBack=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_SERVERTYPE); if (ndx!=-1) { ServerType=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_SERVERCLASS); if (ndx!=-1) { ServerClass=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EWSPATH); if (ndx!=-1) { EWSPath=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_ASSERVERNAME); if (ndx!=-1) { ASServerName=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_ASYNCPATH); if (ndx!=-1) { ASYNCPath=curs.getString(ndx); }} catch (Exception e) {};
        // Only an integer of exactly 1 becomes true. A stored 0 or 2 gives false, which matches a
        // Boolean true saved by saveRowContentMap coming back as 1.
        try { ndx = curs.getColumnIndex(FLD_ISSSL); if (ndx!=-1) { IsSSL=curs.getInt(ndx)==1; }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_USERID); if (ndx!=-1) { UserID=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_SMTPADDRESS); if (ndx!=-1) { SMTPAddress=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_DOMAIN); if (ndx!=-1) { Domain=curs.getString(ndx); }} catch (Exception e) {};
        // getBlob returns the stored bytes as a new array for this field; nothing is decoded here.
        try { ndx = curs.getColumnIndex(FLD_PASSWORD); if (ndx!=-1) { Password=curs.getBlob(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EASDEVICETYPE); if (ndx!=-1) { EASDeviceType=curs.getString(ndx); }} catch (Exception e) {};
        // Int columns are read with getInt into primitive fields, so the field can never hold
        // null.
        try { ndx = curs.getColumnIndex(FLD_MAXLOGINFAILURES); if (ndx!=-1) { MaxLoginFailures=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_ISPOLLINGENABLED); if (ndx!=-1) { IsPollingEnabled=curs.getInt(ndx)==1; }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MAXMESSAGES); if (ndx!=-1) { MaxMessages=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MAXDAYS); if (ndx!=-1) { MaxDays=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MAXDAYSCALENDAR); if (ndx!=-1) { MaxDaysCalendar=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_POLLINTERVAL); if (ndx!=-1) { PollInterval=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_NONPEAKPOLLINTERVAL); if (ndx!=-1) { NonPeakPollInterval=curs.getInt(ndx); }} catch (Exception e) {};
        // String columns are assigned straight from getString, with no trimming or defaulting
        // applied.
        try { ndx = curs.getColumnIndex(FLD_SUBSCRIPTIONID); if (ndx!=-1) { SubscriptionID=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_LASTWATERMARK); if (ndx!=-1) { LastWaterMark=curs.getString(ndx); }} catch (Exception e) {};
        // Wraps the stored long in a new Date. A stored 1500 gives a Date 1,500 ms after the
        // epoch, the inverse of the getTime call in saveRowContentMap.
        try { ndx = curs.getColumnIndex(FLD_SUBSCRIPTIONEXPIRATION); if (ndx!=-1) { SubscriptionExpiration = new Date(curs.getLong(ndx)); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_CURRENTOPENFOLDER); if (ndx!=-1) { CurrentOpenFolder=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_LICENSEKEY); if (ndx!=-1) { LicenseKey=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_INSTALLATIONDATE); if (ndx!=-1) { InstallationDate = new Date(curs.getLong(ndx)); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MESSAGESIGNATURE); if (ndx!=-1) { MessageSignature=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MESSAGESIGNATUREPLAINTEXT); if (ndx!=-1) { MessageSignaturePlainText=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_OPTIONFLAGS); if (ndx!=-1) { OptionFlags=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EMAILADDRESS); if (ndx!=-1) { EmailAddress=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_ISAFLAGS); if (ndx!=-1) { ISAFlags=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_AUTOSNOOZEMINS); if (ndx!=-1) { AutoSnoozeMins=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EMAILDOWNLOADSIZE); if (ndx!=-1) { EmailDownloadSize=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MAILNOTIFICATIONOPTIONS); if (ndx!=-1) { MailNotificationOptions=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EVENTNOTIFICATIONOPTIONS); if (ndx!=-1) { EventNotificationOptions=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EVENTNOTIFICATIONLEDCOLOR); if (ndx!=-1) { EventNotificationLEDColor=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EVENTNOTIFICATIONLEDONOFFTIMES); if (ndx!=-1) { EventNotificationLEDOnOffTimes=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MAILNOTIFICATIONLEDCOLOR); if (ndx!=-1) { MailNotificationLEDColor=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MAILNOTIFICATIONLEDONOFFTIMES); if (ndx!=-1) { MailNotificationLEDOnOffTimes=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_EMAILNOTIFICATIONURL); if (ndx!=-1) { EmailNotificationURL=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_APPOINTMENTNOTIFICATIONURL); if (ndx!=-1) { AppointmentNotificationURL=curs.getString(ndx); }} catch (Exception e) {};
        // Same millisecond wrapping as the other Date columns. A read that throws leaves any
        // earlier LastRefreshTime in place.
        try { ndx = curs.getColumnIndex(FLD_LASTREFRESHTIME); if (ndx!=-1) { LastRefreshTime = new Date(curs.getLong(ndx)); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_TEXTSIZE); if (ndx!=-1) { TextSize=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_FOLDERLANGUAGE); if (ndx!=-1) { FolderLanguage=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_LASTOPENCALENDARVIEW); if (ndx!=-1) { LastOpenCalendarView=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_RUNTIMEFLAGS); if (ndx!=-1) { RuntimeFlags=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_RUNTIMEFLAGS2); if (ndx!=-1) { RuntimeFlags2=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_PHONECOPYFORMAT); if (ndx!=-1) { PhoneCopyFormat=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_BODYSTYLE); if (ndx!=-1) { BodyStyle=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_KILLCODE); if (ndx!=-1) { KillCode=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_WIPECONFIRMATIONSMS); if (ndx!=-1) { WipeConfirmationSMS=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_SUPPRESSIONS); if (ndx!=-1) { Suppressions=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MDMDEVICEID); if (ndx!=-1) { MDMDeviceID=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_MDMDEVICETYPE); if (ndx!=-1) { MDMDeviceType=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_PCFUNIQUEID); if (ndx!=-1) { PCFUniqueID=curs.getString(ndx); }} catch (Exception e) {};
        // Same only-1-is-true rule as IsSSL and IsPollingEnabled.
        try { ndx = curs.getColumnIndex(FLD_TDPREFFOUND); if (ndx!=-1) { TDPrefFound=curs.getInt(ndx)==1; }} catch (Exception e) {};
        // Follows the same epoch-millisecond rule as the other Date columns, so a stored 1500
        // becomes new Date(1500).
        try { ndx = curs.getColumnIndex(FLD_TDPREFLASTUPDATE); if (ndx!=-1) { TDPrefLastUpdate = new Date(curs.getLong(ndx)); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_TDPREFREFRESHINTERVAL); if (ndx!=-1) { TDPrefRefreshInterval=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_CERTSTORETYPE); if (ndx!=-1) { CertStoreType=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_UPDATELOCATION); if (ndx!=-1) { UpdateLocation=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_UPDATEINFOURL); if (ndx!=-1) { UpdateInfoURL=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_LATESTVERSIONNUM); if (ndx!=-1) { LatestVersionNum=curs.getInt(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_LATESTVERSIONSTRING); if (ndx!=-1) { LatestVersionString=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_REPLYTO); if (ndx!=-1) { ReplyTo=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_BACKGROUNDNAME); if (ndx!=-1) { BackgroundName=curs.getString(ndx); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_THEMENAME); if (ndx!=-1) { ThemeName=curs.getString(ndx); }} catch (Exception e) {};
        // RegisteredAt and NextRegistration on the next line are both read as epoch milliseconds,
        // each in its own try so one failing does not block the other.
        try { ndx = curs.getColumnIndex(FLD_REGISTEREDAT); if (ndx!=-1) { RegisteredAt = new Date(curs.getLong(ndx)); }} catch (Exception e) {};
        try { ndx = curs.getColumnIndex(FLD_NEXTREGISTRATION); if (ndx!=-1) { NextRegistration = new Date(curs.getLong(ndx)); }} catch (Exception e) {};
        // Last column read. A column added to the table needs its own line here, or it will never
        // reach its field.
        try { ndx = curs.getColumnIndex(FLD_MAXFOLDERSYNCLIMIT); if (ndx!=-1) { MaxFolderSyncLimit=curs.getInt(ndx); }} catch (Exception e) {};
        // Returns true whatever happened above, so the result does not show which columns, if any,
        // were loaded.
        return true;
    }

	/**
	 * Builds the values to write for this record, with every column except _id. Because _id is
	 * left out, the key is never overwritten, and on insert SQLite assigns it.
	 */
	@Override
	public ContentValues saveRowContentMap() {
        // New map on each call, filled in the same column order as the constants.
        ContentValues cv = new ContentValues();
        // Object fields choose between put and putNull, so a null field still puts its column, as
        // NULL. Used in an update, this clears the stored value instead of keeping the old one.
        if (AccountID != null) { cv.put(FLD_ACCOUNTID,AccountID); } else { cv.putNull(FLD_ACCOUNTID); };

        if (ServerName != null) { cv.put(FLD_SERVERNAME,ServerName); } else { cv.putNull(FLD_SERVERNAME); };
        if (ServerNameFallBack != null) { cv.put(FLD_SERVERNAMEFALLBACK,ServerNameFallBack); } else { cv.putNull(FLD_SERVERNAMEFALLBACK); };
        if (ServerType != null) { cv.put(FLD_SERVERTYPE,ServerType); } else { cv.putNull(FLD_SERVERTYPE); };
        if (ServerClass != null) { cv.put(FLD_SERVERCLASS,ServerClass); } else { cv.putNull(FLD_SERVERCLASS); };
        if (EWSPath != null) { cv.put(FLD_EWSPATH,EWSPath); } else { cv.putNull(FLD_EWSPATH); };
        if (ASServerName != null) { cv.put(FLD_ASSERVERNAME,ASServerName); } else { cv.putNull(FLD_ASSERVERNAME); };
        if (ASYNCPath != null) { cv.put(FLD_ASYNCPATH,ASYNCPath); } else { cv.putNull(FLD_ASYNCPATH); };
        // Put as a Boolean object. loadFromRow reads it back with getInt()==1, so true must reach
        // the column as 1 to load as true.
        cv.put(FLD_ISSSL,IsSSL);
        if (UserID != null) { cv.put(FLD_USERID,UserID); } else { cv.putNull(FLD_USERID); };
        if (SMTPAddress != null) { cv.put(FLD_SMTPADDRESS,SMTPAddress); } else { cv.putNull(FLD_SMTPADDRESS); };
        if (Domain != null) { cv.put(FLD_DOMAIN,Domain); } else { cv.putNull(FLD_DOMAIN); };
        // The byte array goes in as a BLOB, or as NULL when Password is null.
        if (Password != null) { cv.put(FLD_PASSWORD,Password); } else { cv.putNull(FLD_PASSWORD); };
        if (EASDeviceType != null) { cv.put(FLD_EASDEVICETYPE,EASDeviceType); } else { cv.putNull(FLD_EASDEVICETYPE); };
        // Primitive ints are put unconditionally. A newly constructed record writes 0 here and in
        // every other int column.
        cv.put(FLD_MAXLOGINFAILURES,MaxLoginFailures);
        cv.put(FLD_ISPOLLINGENABLED,IsPollingEnabled);
        cv.put(FLD_MAXMESSAGES,MaxMessages);
        cv.put(FLD_MAXDAYS,MaxDays);
        cv.put(FLD_MAXDAYSCALENDAR,MaxDaysCalendar);
        cv.put(FLD_POLLINTERVAL,PollInterval);
        cv.put(FLD_NONPEAKPOLLINTERVAL,NonPeakPollInterval);
        // SubscriptionID and LastWaterMark on the next line are separate text columns, each nulled
        // on its own.
        if (SubscriptionID != null) { cv.put(FLD_SUBSCRIPTIONID,SubscriptionID); } else { cv.putNull(FLD_SUBSCRIPTIONID); };
        if (LastWaterMark != null) { cv.put(FLD_LASTWATERMARK,LastWaterMark); } else { cv.putNull(FLD_LASTWATERMARK); };
        // Saves the Date as getTime() milliseconds; a Date at 2,000 ms is written as 2000. A null
        // Date is written as NULL.
        if (SubscriptionExpiration != null) { cv.put(FLD_SUBSCRIPTIONEXPIRATION,SubscriptionExpiration.getTime()); } else { cv.putNull(FLD_SUBSCRIPTIONEXPIRATION); };
        if (CurrentOpenFolder != null) { cv.put(FLD_CURRENTOPENFOLDER,CurrentOpenFolder); } else { cv.putNull(FLD_CURRENTOPENFOLDER); };
        if (LicenseKey != null) { cv.put(FLD_LICENSEKEY,LicenseKey); } else { cv.putNull(FLD_LICENSEKEY); };
        if (InstallationDate != null) { cv.put(FLD_INSTALLATIONDATE,InstallationDate.getTime()); } else { cv.putNull(FLD_INSTALLATIONDATE); };
        if (MessageSignature != null) { cv.put(FLD_MESSAGESIGNATURE,MessageSignature); } else { cv.putNull(FLD_MESSAGESIGNATURE); };
        if (MessageSignaturePlainText != null) { cv.put(FLD_MESSAGESIGNATUREPLAINTEXT,MessageSignaturePlainText); } else { cv.putNull(FLD_MESSAGESIGNATUREPLAINTEXT); };
        // The whole int is written; no bits are masked or combined here.
        cv.put(FLD_OPTIONFLAGS,OptionFlags);
        if (EmailAddress != null) { cv.put(FLD_EMAILADDRESS,EmailAddress); } else { cv.putNull(FLD_EMAILADDRESS); };
        if (ISAFlags != null) { cv.put(FLD_ISAFLAGS,ISAFlags); } else { cv.putNull(FLD_ISAFLAGS); };
        cv.put(FLD_AUTOSNOOZEMINS,AutoSnoozeMins);
        cv.put(FLD_EMAILDOWNLOADSIZE,EmailDownloadSize);
        cv.put(FLD_MAILNOTIFICATIONOPTIONS,MailNotificationOptions);
        cv.put(FLD_EVENTNOTIFICATIONOPTIONS,EventNotificationOptions);
        cv.put(FLD_EVENTNOTIFICATIONLEDCOLOR,EventNotificationLEDColor);
        cv.put(FLD_EVENTNOTIFICATIONLEDONOFFTIMES,EventNotificationLEDOnOffTimes);
        cv.put(FLD_MAILNOTIFICATIONLEDCOLOR,MailNotificationLEDColor);
        cv.put(FLD_MAILNOTIFICATIONLEDONOFFTIMES,MailNotificationLEDOnOffTimes);
        if (EmailNotificationURL != null) { cv.put(FLD_EMAILNOTIFICATIONURL,EmailNotificationURL); } else { cv.putNull(FLD_EMAILNOTIFICATIONURL); };
        if (AppointmentNotificationURL != null) { cv.put(FLD_APPOINTMENTNOTIFICATIONURL,AppointmentNotificationURL); } else { cv.putNull(FLD_APPOINTMENTNOTIFICATIONURL); };
        // Same getTime-or-NULL rule as the other Date columns.
        if (LastRefreshTime != null) { cv.put(FLD_LASTREFRESHTIME,LastRefreshTime.getTime()); } else { cv.putNull(FLD_LASTREFRESHTIME); };
        if (TextSize != null) { cv.put(FLD_TEXTSIZE,TextSize); } else { cv.putNull(FLD_TEXTSIZE); };
        if (FolderLanguage != null) { cv.put(FLD_FOLDERLANGUAGE,FolderLanguage); } else { cv.putNull(FLD_FOLDERLANGUAGE); };
        cv.put(FLD_LASTOPENCALENDARVIEW,LastOpenCalendarView);
        cv.put(FLD_RUNTIMEFLAGS,RuntimeFlags);
        cv.put(FLD_RUNTIMEFLAGS2,RuntimeFlags2);
        cv.put(FLD_PHONECOPYFORMAT,PhoneCopyFormat);
        if (BodyStyle != null) { cv.put(FLD_BODYSTYLE,BodyStyle); } else { cv.putNull(FLD_BODYSTYLE); };
        if (KillCode != null) { cv.put(FLD_KILLCODE,KillCode); } else { cv.putNull(FLD_KILLCODE); };
        if (WipeConfirmationSMS != null) { cv.put(FLD_WIPECONFIRMATIONSMS,WipeConfirmationSMS); } else { cv.putNull(FLD_WIPECONFIRMATIONSMS); };
        if (Suppressions != null) { cv.put(FLD_SUPPRESSIONS,Suppressions); } else { cv.putNull(FLD_SUPPRESSIONS); };
        if (MDMDeviceID != null) { cv.put(FLD_MDMDEVICEID,MDMDeviceID); } else { cv.putNull(FLD_MDMDEVICEID); };
        if (MDMDeviceType != null) { cv.put(FLD_MDMDEVICETYPE,MDMDeviceType); } else { cv.putNull(FLD_MDMDEVICETYPE); };
        if (PCFUniqueID != null) { cv.put(FLD_PCFUNIQUEID,PCFUniqueID); } else { cv.putNull(FLD_PCFUNIQUEID); };
        // Same Boolean put as IsSSL, read back by the same only-1-is-true rule.
        cv.put(FLD_TDPREFFOUND,TDPrefFound);
        if (TDPrefLastUpdate != null) { cv.put(FLD_TDPREFLASTUPDATE,TDPrefLastUpdate.getTime()); } else { cv.putNull(FLD_TDPREFLASTUPDATE); };
        cv.put(FLD_TDPREFREFRESHINTERVAL,TDPrefRefreshInterval);
        cv.put(FLD_CERTSTORETYPE,CertStoreType);
        if (UpdateLocation != null) { cv.put(FLD_UPDATELOCATION,UpdateLocation); } else { cv.putNull(FLD_UPDATELOCATION); };
        if (UpdateInfoURL != null) { cv.put(FLD_UPDATEINFOURL,UpdateInfoURL); } else { cv.putNull(FLD_UPDATEINFOURL); };
        cv.put(FLD_LATESTVERSIONNUM,LatestVersionNum);
        if (LatestVersionString != null) { cv.put(FLD_LATESTVERSIONSTRING,LatestVersionString); } else { cv.putNull(FLD_LATESTVERSIONSTRING); };
        if (ReplyTo != null) { cv.put(FLD_REPLYTO,ReplyTo); } else { cv.putNull(FLD_REPLYTO); };
        if (BackgroundName != null) { cv.put(FLD_BACKGROUNDNAME,BackgroundName); } else { cv.putNull(FLD_BACKGROUNDNAME); };
        if (ThemeName != null) { cv.put(FLD_THEMENAME,ThemeName); } else { cv.putNull(FLD_THEMENAME); };
        // RegisteredAt and NextRegistration below are each written as milliseconds or NULL,
        // independently of each other.
        if (RegisteredAt != null) { cv.put(FLD_REGISTEREDAT,RegisteredAt.getTime()); } else { cv.putNull(FLD_REGISTEREDAT); };
        if (NextRegistration != null) { cv.put(FLD_NEXTREGISTRATION,NextRegistration.getTime()); } else { cv.putNull(FLD_NEXTREGISTRATION); };
        // Last column written. A new column has to be added here too, or it will keep whatever
        // value the table already holds on update.
        cv.put(FLD_MAXFOLDERSYNCLIMIT,MaxFolderSyncLimit);

        // The map holds every column except _id, whether or not the fields were ever set.
        return cv;
	}

    /**
     * Returns the key column and its value as text: _id 42 gives a single entry "_id" → "42". A
     * record never loaded from a row keeps _id 0 and yields "0". A new Hashtable is built on each
     * call.
     */
    @Override
    public Hashtable<String, String> getPrimaryKeyValues() {
        Hashtable<String,String> cv = new Hashtable<String,String>();
        cv.put(FLD__ID, "" +_id);
        return cv;
    }
  }
