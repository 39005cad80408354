/*
 * Maps an account's security policy between a cursor row, 61 public fields and a ContentValues
 * map. Three Java kinds share INTEGER columns: booleans are stored as 1 or 0 and read back by
 * comparing with 1, Date fields are stored as getTime() milliseconds, and ints pass through as
 * they are; strings use TEXT. loadFromRow fills fields by column name, saveRowContentMap builds
 * values for every column except _id, and getPrimaryKeyValues identifies the row by _id. An object
 * meant to update an existing row therefore needs that row's _id first, for instance from
 * loadFromRow.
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
 * One row of the ND_SecurityConfig table (the security policy of the account), one public field
 * per column. As in ND_AccountData, each column appears in the FLD_ constant, columnNames,
 * getCreationScript, loadFromRow, saveRowContentMap and getProjectionMap. A NULL date column reads
 * back as null.
 */
public class ND_SecurityConfigData extends DBBase implements Serializable
{
	/**
	 * Fixed at 1 so Java serialization keeps accepting instances written earlier; a different
	 * value makes those fail with InvalidClassException. The three Date fields are serialized
	 * along with the primitives and strings.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The constants follow the case-sensitive character-code order of the column names, uppercase
	 * before lowercase, so ASCommands (S) comes before AccountID (c) and PINIfRequired before
	 * PasswordHistory; every list in the class uses the same order. Each value must equal the
	 * column name in the creation script exactly, since loadFromRow looks columns up by this text
	 * and a mismatch leaves the field at its old value without any error.
	 */
	public static final String FLD__ID = "_id";
	public static final String FLD_ASCOMMANDS = "ASCommands";
	public static final String FLD_ASVERSIONS = "ASVersions";
	public static final String FLD_ACCOUNTID = "AccountID";
	public static final String FLD_ACTIVESYNCSTATUS = "ActiveSyncStatus";
	public static final String FLD_ALLOWBLUETOOTH = "AllowBluetooth";
	public static final String FLD_ALLOWBROWSER = "AllowBrowser";
	public static final String FLD_ALLOWCAMERA = "AllowCamera";
	public static final String FLD_ALLOWCONSUMEREMAIL = "AllowConsumerEmail";
	public static final String FLD_ALLOWDESKTOPSYNC = "AllowDesktopSync";
	public static final String FLD_ALLOWHTMLEMAIL = "AllowHTMLEmail";
	public static final String FLD_ALLOWINTERNETSHARING = "AllowInternetSharing";
	public static final String FLD_ALLOWIRDA = "AllowIrDA";
	public static final String FLD_ALLOWPOPIMAPEMAIL = "AllowPOPIMAPEmail";
	public static final String FLD_ALLOWREMOTEDESKTOP = "AllowRemoteDesktop";
	public static final String FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION = "AllowSMIMEEncryptionAlgorithmNegotiation";
	public static final String FLD_ALLOWSMIMESOFTCERTS = "AllowSMIMESoftCerts";
	public static final String FLD_ALLOWSIMPLEDEVICEPASSWORD = "AllowSimpleDevicePassword";
	public static final String FLD_ALLOWSTORAGECARD = "AllowStorageCard";
	public static final String FLD_ALLOWTEXTMESSAGING = "AllowTextMessaging";
	public static final String FLD_ALLOWUNSIGNEDAPPLICATIONS = "AllowUnsignedApplications";
	public static final String FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES = "AllowUnsignedInstallationPackages";
	public static final String FLD_ALLOWWIFI = "AllowWiFi";
	public static final String FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED = "AlphaNumericDevicePasswordRequired";
	public static final String FLD_APPROVEDAPPLICATIONLIST = "ApprovedApplicationList";
	public static final String FLD_ATTACHMENTSENABLED = "AttachmentsEnabled";
	public static final String FLD_DEVICEENCRYPTIONENABLED = "DeviceEncryptionEnabled";
	public static final String FLD_DEVICEID = "DeviceID";
	public static final String FLD_DEVICEPASSWORDENABLED = "DevicePasswordEnabled";
	public static final String FLD_DEVICEPASSWORDEXPIRATION = "DevicePasswordExpiration";
	public static final String FLD_DEVICEPASSWORDHISTORY = "DevicePasswordHistory";
	public static final String FLD_DOMAIN = "Domain";
	public static final String FLD_FAILEDLOGINATTEMPTCOUNT = "FailedLoginAttemptCount";
	public static final String FLD_LASTPINPROMPTTIME = "LastPINPromptTime";
	public static final String FLD_LASTPINCHANGETIME = "LastPinChangeTime";
	public static final String FLD_LASTPOLICYGET = "LastPolicyGet";
	public static final String FLD_MAXATTACHMENTSIZE = "MaxAttachmentSize";
	public static final String FLD_MAXCALENDARAGEFILTER = "MaxCalendarAgeFilter";
	public static final String FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS = "MaxDevicePasswordFailedAttempts";
	public static final String FLD_MAXEMAILAGEFILTER = "MaxEmailAgeFilter";
	public static final String FLD_MAXEMAILBODYTRUNCATIONSIZE = "MaxEmailBodyTruncationSize";
	public static final String FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE = "MaxEmailHTMLBodyTruncationSize";
	public static final String FLD_MAXINACTIVITYTIMEDEVICELOCK = "MaxInactivityTimeDeviceLock";
	public static final String FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS = "MinDevicePasswordComplexCharacters";
	public static final String FLD_MINDEVICEPASSWORDLENGTH = "MinDevicePasswordLength";
	public static final String FLD_PINIFREQUIRED = "PINIfRequired";
	public static final String FLD_PASSWORDHISTORY = "PasswordHistory";
	public static final String FLD_PASSWORDRECOVERYENABLED = "PasswordRecoveryEnabled";
	public static final String FLD_PINHISTORY = "PinHistory";
	public static final String FLD_POLICYKEY = "PolicyKey";
	public static final String FLD_POLICYSTATUS = "PolicyStatus";
	public static final String FLD_REQUIREDEVICEENCRYPTION = "RequireDeviceEncryption";
	public static final String FLD_REQUIREENCRYPTEDSMIMEMESSAGES = "RequireEncryptedSMIMEMessages";
	public static final String FLD_REQUIREENCRYPTIONSMIMEALGORITHM = "RequireEncryptionSMIMEAlgorithm";
	public static final String FLD_REQUIREMANUALSYNCWHENROAMING = "RequireManualSyncWhenRoaming";
	public static final String FLD_REQUIRESIGNEDSMIMEALGORITHM = "RequireSignedSMIMEAlgorithm";
	public static final String FLD_REQUIRESIGNEDSMIMEMESSAGES = "RequireSignedSMIMEMessages";
	public static final String FLD_REQUIRESTORAGECARDENCRYPTION = "RequireStorageCardEncryption";
	public static final String FLD_SMSWIPEOUTCODE = "SMSWipeoutCode";
	public static final String FLD_SERVERNAME = "ServerName";
	public static final String FLD_USERID = "UserID";

	/**
	 * Unset fields keep Java defaults: 0 for ints, false for booleans and null for strings and
	 * dates. saveRowContentMap writes these as 0, 0 and NULL, so after a round trip an unset int
	 * or boolean cannot be told apart from a stored 0 or false.
	 */
	public int _id;
	/**
	 * ASCommands, ASVersions and ApprovedApplicationList are single TEXT values; any list
	 * structure inside them is neither split nor checked in this class.
	 */
	public String ASCommands;
	public String ASVersions;
	/**
	 * AccountID, DeviceID and UserID are strings in TEXT columns, so any match against them is a
	 * text comparison: "7" and "07" differ.
	 */
	public String AccountID;
	public int ActiveSyncStatus;
	/**
	 * Each boolean has an INTEGER column; a Boolean put in ContentValues is bound by the
	 * platform's SQLite layer as 1 for true and 0 for false.
	 */
	public boolean AllowBluetooth;
	public boolean AllowBrowser;
	public boolean AllowCamera;
	public boolean AllowConsumerEmail;
	public boolean AllowDesktopSync;
	public boolean AllowHTMLEmail;
	public boolean AllowInternetSharing;
	public boolean AllowIrDA;
	public boolean AllowPOPIMAPEmail;
	public boolean AllowRemoteDesktop;
	public boolean AllowSMIMEEncryptionAlgorithmNegotiation;
	public boolean AllowSMIMESoftCerts;
	public boolean AllowSimpleDevicePassword;
	public boolean AllowStorageCard;
	public boolean AllowTextMessaging;
	public boolean AllowUnsignedApplications;
	public boolean AllowUnsignedInstallationPackages;
	public boolean AllowWiFi;
	public boolean AlphaNumericDevicePasswordRequired;
	public String ApprovedApplicationList;
	public boolean AttachmentsEnabled;
	public boolean DeviceEncryptionEnabled;
	public String DeviceID;
	public boolean DevicePasswordEnabled;
	/**
	 * DevicePasswordExpiration and DevicePasswordHistory are booleans, unlike the string fields
	 * PasswordHistory and PinHistory, so they hold only true or false and go through the 1/0
	 * conversion.
	 */
	public boolean DevicePasswordExpiration;
	public boolean DevicePasswordHistory;
	public String Domain;
	public int FailedLoginAttemptCount;
	/**
	 * These are the only nullable non-string fields; saveRowContentMap writes a null Date as NULL,
	 * which keeps "never set" distinct from a Date at 0 milliseconds.
	 */
	public Date LastPINPromptTime;
	public Date LastPinChangeTime;
	public Date LastPolicyGet;
	/**
	 * Plain ints in INTEGER columns, with no unit conversion here: whatever scale the caller uses
	 * is stored and returned unchanged.
	 */
	public int MaxAttachmentSize;
	public int MaxCalendarAgeFilter;
	public int MaxDevicePasswordFailedAttempts;
	public int MaxEmailAgeFilter;
	public int MaxEmailBodyTruncationSize;
	public int MaxEmailHTMLBodyTruncationSize;
	public int MaxInactivityTimeDeviceLock;
	public int MinDevicePasswordComplexCharacters;
	public int MinDevicePasswordLength;
	/**
	 * PINIfRequired, PasswordHistory, PinHistory, PolicyKey and SMSWipeoutCode are TEXT columns
	 * handled like every other string, written and read exactly as the field holds them, with no
	 * conversion in this class.
	 */
	public String PINIfRequired;
	public String PasswordHistory;
	public boolean PasswordRecoveryEnabled;
	public String PinHistory;
	/**
	 * PolicyKey is a string and PolicyStatus an int; they are stored independently, and nothing
	 * here keeps them consistent with each other or with LastPolicyGet.
	 */
	public String PolicyKey;
	public int PolicyStatus;
	public boolean RequireDeviceEncryption;
	public boolean RequireEncryptedSMIMEMessages;
	public boolean RequireEncryptionSMIMEAlgorithm;
	public boolean RequireManualSyncWhenRoaming;
	public boolean RequireSignedSMIMEAlgorithm;
	public boolean RequireSignedSMIMEMessages;
	public boolean RequireStorageCardEncryption;
	public String SMSWipeoutCode;
	public String ServerName;
	public String UserID;

	/**
	 * Sets the inherited table name and the 61 column names, _id first; the array must list the
	 * same columns as the creation script, in the same order.
	 */
	public ND_SecurityConfigData() {
		tableName = "ND_SecurityConfig";
		columnNames = new String[] { FLD__ID, FLD_ASCOMMANDS, FLD_ASVERSIONS, FLD_ACCOUNTID, FLD_ACTIVESYNCSTATUS, FLD_ALLOWBLUETOOTH, FLD_ALLOWBROWSER, FLD_ALLOWCAMERA, FLD_ALLOWCONSUMEREMAIL, FLD_ALLOWDESKTOPSYNC, FLD_ALLOWHTMLEMAIL, FLD_ALLOWINTERNETSHARING, FLD_ALLOWIRDA, FLD_ALLOWPOPIMAPEMAIL, FLD_ALLOWREMOTEDESKTOP, FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION, FLD_ALLOWSMIMESOFTCERTS, FLD_ALLOWSIMPLEDEVICEPASSWORD, FLD_ALLOWSTORAGECARD, FLD_ALLOWTEXTMESSAGING, FLD_ALLOWUNSIGNEDAPPLICATIONS, FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES, FLD_ALLOWWIFI, FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED, FLD_APPROVEDAPPLICATIONLIST, FLD_ATTACHMENTSENABLED, FLD_DEVICEENCRYPTIONENABLED, FLD_DEVICEID, FLD_DEVICEPASSWORDENABLED, FLD_DEVICEPASSWORDEXPIRATION, FLD_DEVICEPASSWORDHISTORY, FLD_DOMAIN, FLD_FAILEDLOGINATTEMPTCOUNT, FLD_LASTPINPROMPTTIME, FLD_LASTPINCHANGETIME, FLD_LASTPOLICYGET, FLD_MAXATTACHMENTSIZE, FLD_MAXCALENDARAGEFILTER, FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS, FLD_MAXEMAILAGEFILTER, FLD_MAXEMAILBODYTRUNCATIONSIZE, FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE, FLD_MAXINACTIVITYTIMEDEVICELOCK, FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS, FLD_MINDEVICEPASSWORDLENGTH, FLD_PINIFREQUIRED, FLD_PASSWORDHISTORY, FLD_PASSWORDRECOVERYENABLED, FLD_PINHISTORY, FLD_POLICYKEY, FLD_POLICYSTATUS, FLD_REQUIREDEVICEENCRYPTION, FLD_REQUIREENCRYPTEDSMIMEMESSAGES, FLD_REQUIREENCRYPTIONSMIMEALGORITHM, FLD_REQUIREMANUALSYNCWHENROAMING, FLD_REQUIRESIGNEDSMIMEALGORITHM, FLD_REQUIRESIGNEDSMIMEMESSAGES, FLD_REQUIRESTORAGECARDENCRYPTION, FLD_SMSWIPEOUTCODE, FLD_SERVERNAME, FLD_USERID };
	}

	/**
	 * Static, so the table can be created without an instance. Booleans and the three time columns
	 * are declared INTEGER, and _id is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns
	 * increasing ids and does not reuse one freed by a delete. No column is NOT NULL or has a
	 * DEFAULT, so a column left out of an insert stores NULL.
	 */
	public static String getCreationScript() {
		return "CREATE TABLE ND_SecurityConfig (_id INTEGER PRIMARY KEY AUTOINCREMENT,ASCommands TEXT,ASVersions TEXT,AccountID TEXT,ActiveSyncStatus INTEGER,AllowBluetooth INTEGER,AllowBrowser INTEGER,AllowCamera INTEGER,AllowConsumerEmail INTEGER,AllowDesktopSync INTEGER,AllowHTMLEmail INTEGER,AllowInternetSharing INTEGER,AllowIrDA INTEGER,AllowPOPIMAPEmail INTEGER,AllowRemoteDesktop INTEGER,AllowSMIMEEncryptionAlgorithmNegotiation INTEGER,AllowSMIMESoftCerts INTEGER,AllowSimpleDevicePassword INTEGER,AllowStorageCard INTEGER,AllowTextMessaging INTEGER,AllowUnsignedApplications INTEGER,AllowUnsignedInstallationPackages INTEGER,AllowWiFi INTEGER,AlphaNumericDevicePasswordRequired INTEGER,ApprovedApplicationList TEXT,AttachmentsEnabled INTEGER,DeviceEncryptionEnabled INTEGER,DeviceID TEXT,DevicePasswordEnabled INTEGER,DevicePasswordExpiration INTEGER,DevicePasswordHistory INTEGER,Domain TEXT,FailedLoginAttemptCount INTEGER,LastPINPromptTime INTEGER,LastPinChangeTime INTEGER,LastPolicyGet INTEGER,MaxAttachmentSize INTEGER,MaxCalendarAgeFilter INTEGER,MaxDevicePasswordFailedAttempts INTEGER,MaxEmailAgeFilter INTEGER,MaxEmailBodyTruncationSize INTEGER,MaxEmailHTMLBodyTruncationSize INTEGER,MaxInactivityTimeDeviceLock INTEGER,MinDevicePasswordComplexCharacters INTEGER,MinDevicePasswordLength INTEGER,PINIfRequired TEXT,PasswordHistory TEXT,PasswordRecoveryEnabled INTEGER,PinHistory TEXT,PolicyKey TEXT,PolicyStatus INTEGER,RequireDeviceEncryption INTEGER,RequireEncryptedSMIMEMessages INTEGER,RequireEncryptionSMIMEAlgorithm INTEGER,RequireManualSyncWhenRoaming INTEGER,RequireSignedSMIMEAlgorithm INTEGER,RequireSignedSMIMEMessages INTEGER,RequireStorageCardEncryption INTEGER,SMSWipeoutCode TEXT,ServerName TEXT,UserID TEXT);";
	}

	/**
	 * Returns a new, empty ND_SecurityConfigData whose table and column names are set by the
	 * constructor; no field values are copied from this object.
	 */
	@Override
	public DBBase newInstance() { return new ND_SecurityConfigData(); }

	/**
	 * Fixed value 20; the rule classes use 47 and 48.
	 */
	@Override
	protected Integer getItemCode() {
		return 20;
	}

	/**
	 * Reads each column by name, so the cursor may hold any subset of the 61 columns in any order.
	 * A column the cursor lacks gives index -1, and its field keeps its previous value, so reusing
	 * one object for several partial reads can mix values from different rows. An exception on one
	 * column is caught and only that field is skipped; the method returns true in every case, so
	 * its result does not show whether anything was read.
	 */
	@Override
	public boolean loadFromRow(Cursor curs) {
		int ndx;
		// Reading _id lets getPrimaryKeyValues name this row later; if the cursor omits it, a
		// fresh object keeps _id 0.
		try { ndx = curs.getColumnIndex(FLD__ID); if (ndx!=-1) { _id=curs.getInt(ndx); }} catch (Exception e) {};
		// getString returns null for a NULL column, so a string field mirrors the stored NULL.
		try { ndx = curs.getColumnIndex(FLD_ASCOMMANDS); if (ndx!=-1) { ASCommands=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ASVERSIONS); if (ndx!=-1) { ASVersions=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ACCOUNTID); if (ndx!=-1) { AccountID=curs.getString(ndx); }} catch (Exception e) {};
		// Int columns go through getInt, which the SQLite cursor returns as 0 for NULL, so a NULL
		// and a stored 0 load the same.
		try { ndx = curs.getColumnIndex(FLD_ACTIVESYNCSTATUS); if (ndx!=-1) { ActiveSyncStatus=curs.getInt(ndx); }} catch (Exception e) {};
		// Booleans load as true only when the stored number is exactly 1. 0, NULL (read as 0) and
		// other numbers such as 2 or -1 all give false.
		try { ndx = curs.getColumnIndex(FLD_ALLOWBLUETOOTH); if (ndx!=-1) { AllowBluetooth=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWBROWSER); if (ndx!=-1) { AllowBrowser=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWCAMERA); if (ndx!=-1) { AllowCamera=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWCONSUMEREMAIL); if (ndx!=-1) { AllowConsumerEmail=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWDESKTOPSYNC); if (ndx!=-1) { AllowDesktopSync=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWHTMLEMAIL); if (ndx!=-1) { AllowHTMLEmail=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWINTERNETSHARING); if (ndx!=-1) { AllowInternetSharing=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWIRDA); if (ndx!=-1) { AllowIrDA=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWPOPIMAPEMAIL); if (ndx!=-1) { AllowPOPIMAPEmail=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWREMOTEDESKTOP); if (ndx!=-1) { AllowRemoteDesktop=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION); if (ndx!=-1) { AllowSMIMEEncryptionAlgorithmNegotiation=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWSMIMESOFTCERTS); if (ndx!=-1) { AllowSMIMESoftCerts=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWSIMPLEDEVICEPASSWORD); if (ndx!=-1) { AllowSimpleDevicePassword=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWSTORAGECARD); if (ndx!=-1) { AllowStorageCard=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWTEXTMESSAGING); if (ndx!=-1) { AllowTextMessaging=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWUNSIGNEDAPPLICATIONS); if (ndx!=-1) { AllowUnsignedApplications=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES); if (ndx!=-1) { AllowUnsignedInstallationPackages=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALLOWWIFI); if (ndx!=-1) { AllowWiFi=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED); if (ndx!=-1) { AlphaNumericDevicePasswordRequired=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_APPROVEDAPPLICATIONLIST); if (ndx!=-1) { ApprovedApplicationList=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_ATTACHMENTSENABLED); if (ndx!=-1) { AttachmentsEnabled=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DEVICEENCRYPTIONENABLED); if (ndx!=-1) { DeviceEncryptionEnabled=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DEVICEID); if (ndx!=-1) { DeviceID=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DEVICEPASSWORDENABLED); if (ndx!=-1) { DevicePasswordEnabled=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DEVICEPASSWORDEXPIRATION); if (ndx!=-1) { DevicePasswordExpiration=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DEVICEPASSWORDHISTORY); if (ndx!=-1) { DevicePasswordHistory=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_DOMAIN); if (ndx!=-1) { Domain=curs.getString(ndx); }} catch (Exception e) {};
		// Read as a plain int like the other counters; nothing in this class increments or resets
		// it.
		try { ndx = curs.getColumnIndex(FLD_FAILEDLOGINATTEMPTCOUNT); if (ndx!=-1) { FailedLoginAttemptCount=curs.getInt(ndx); }} catch (Exception e) {};
		// isNull is checked first because getLong on a NULL column returns 0, which would
		// otherwise produce new Date(0). A stored 5000 loads as new Date(5000), the same instant
		// that saveRowContentMap wrote from getTime().
		try { ndx = curs.getColumnIndex(FLD_LASTPINPROMPTTIME); if (ndx!=-1) { LastPINPromptTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_LASTPINCHANGETIME); if (ndx!=-1) { LastPinChangeTime=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_LASTPOLICYGET); if (ndx!=-1) { LastPolicyGet=curs.isNull(ndx) ? null : new Date(curs.getLong(ndx)); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXATTACHMENTSIZE); if (ndx!=-1) { MaxAttachmentSize=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXCALENDARAGEFILTER); if (ndx!=-1) { MaxCalendarAgeFilter=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS); if (ndx!=-1) { MaxDevicePasswordFailedAttempts=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXEMAILAGEFILTER); if (ndx!=-1) { MaxEmailAgeFilter=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXEMAILBODYTRUNCATIONSIZE); if (ndx!=-1) { MaxEmailBodyTruncationSize=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE); if (ndx!=-1) { MaxEmailHTMLBodyTruncationSize=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MAXINACTIVITYTIMEDEVICELOCK); if (ndx!=-1) { MaxInactivityTimeDeviceLock=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS); if (ndx!=-1) { MinDevicePasswordComplexCharacters=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_MINDEVICEPASSWORDLENGTH); if (ndx!=-1) { MinDevicePasswordLength=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PINIFREQUIRED); if (ndx!=-1) { PINIfRequired=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PASSWORDHISTORY); if (ndx!=-1) { PasswordHistory=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PASSWORDRECOVERYENABLED); if (ndx!=-1) { PasswordRecoveryEnabled=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_PINHISTORY); if (ndx!=-1) { PinHistory=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_POLICYKEY); if (ndx!=-1) { PolicyKey=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_POLICYSTATUS); if (ndx!=-1) { PolicyStatus=curs.getInt(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIREDEVICEENCRYPTION); if (ndx!=-1) { RequireDeviceEncryption=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIREENCRYPTEDSMIMEMESSAGES); if (ndx!=-1) { RequireEncryptedSMIMEMessages=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIREENCRYPTIONSMIMEALGORITHM); if (ndx!=-1) { RequireEncryptionSMIMEAlgorithm=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIREMANUALSYNCWHENROAMING); if (ndx!=-1) { RequireManualSyncWhenRoaming=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIRESIGNEDSMIMEALGORITHM); if (ndx!=-1) { RequireSignedSMIMEAlgorithm=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIRESIGNEDSMIMEMESSAGES); if (ndx!=-1) { RequireSignedSMIMEMessages=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_REQUIRESTORAGECARDENCRYPTION); if (ndx!=-1) { RequireStorageCardEncryption=(curs.getInt(ndx)==1); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SMSWIPEOUTCODE); if (ndx!=-1) { SMSWipeoutCode=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_SERVERNAME); if (ndx!=-1) { ServerName=curs.getString(ndx); }} catch (Exception e) {};
		try { ndx = curs.getColumnIndex(FLD_USERID); if (ndx!=-1) { UserID=curs.getString(ndx); }} catch (Exception e) {};
		return true;
	}

	/**
	 * Builds values for 60 of the 61 columns. _id is left out, so an insert lets AUTOINCREMENT
	 * choose it and an update through this map never changes the key. Every other column is always
	 * present, so an update rewrites the whole row from the current fields, including fields that
	 * a partial loadFromRow never filled.
	 */
	@Override
	public ContentValues saveRowContentMap() {
		// A new map is built on each call, so callers may add or remove keys without affecting
		// this object's fields or later calls.
		ContentValues cv = new ContentValues();
		// A null string is put with putNull rather than skipped, so an update clears the column
		// instead of leaving its previous text.
		if (ASCommands != null) { cv.put(FLD_ASCOMMANDS,ASCommands); } else { cv.putNull(FLD_ASCOMMANDS); };
		if (ASVersions != null) { cv.put(FLD_ASVERSIONS,ASVersions); } else { cv.putNull(FLD_ASVERSIONS); };
		if (AccountID != null) { cv.put(FLD_ACCOUNTID,AccountID); } else { cv.putNull(FLD_ACCOUNTID); };
		// Ints are written as they are; an int that was never set writes 0.
		cv.put(FLD_ACTIVESYNCSTATUS,ActiveSyncStatus);
		// Booleans go in as Boolean objects. The column receives 1 or 0, which loadFromRow turns
		// back by comparing with 1.
		cv.put(FLD_ALLOWBLUETOOTH,AllowBluetooth);
		cv.put(FLD_ALLOWBROWSER,AllowBrowser);
		cv.put(FLD_ALLOWCAMERA,AllowCamera);
		cv.put(FLD_ALLOWCONSUMEREMAIL,AllowConsumerEmail);
		cv.put(FLD_ALLOWDESKTOPSYNC,AllowDesktopSync);
		cv.put(FLD_ALLOWHTMLEMAIL,AllowHTMLEmail);
		cv.put(FLD_ALLOWINTERNETSHARING,AllowInternetSharing);
		cv.put(FLD_ALLOWIRDA,AllowIrDA);
		cv.put(FLD_ALLOWPOPIMAPEMAIL,AllowPOPIMAPEmail);
		cv.put(FLD_ALLOWREMOTEDESKTOP,AllowRemoteDesktop);
		cv.put(FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION,AllowSMIMEEncryptionAlgorithmNegotiation);
		cv.put(FLD_ALLOWSMIMESOFTCERTS,AllowSMIMESoftCerts);
		cv.put(FLD_ALLOWSIMPLEDEVICEPASSWORD,AllowSimpleDevicePassword);
		cv.put(FLD_ALLOWSTORAGECARD,AllowStorageCard);
		cv.put(FLD_ALLOWTEXTMESSAGING,AllowTextMessaging);
		cv.put(FLD_ALLOWUNSIGNEDAPPLICATIONS,AllowUnsignedApplications);
		cv.put(FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES,AllowUnsignedInstallationPackages);
		cv.put(FLD_ALLOWWIFI,AllowWiFi);
		cv.put(FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED,AlphaNumericDevicePasswordRequired);
		if (ApprovedApplicationList != null) { cv.put(FLD_APPROVEDAPPLICATIONLIST,ApprovedApplicationList); } else { cv.putNull(FLD_APPROVEDAPPLICATIONLIST); };
		cv.put(FLD_ATTACHMENTSENABLED,AttachmentsEnabled);
		cv.put(FLD_DEVICEENCRYPTIONENABLED,DeviceEncryptionEnabled);
		if (DeviceID != null) { cv.put(FLD_DEVICEID,DeviceID); } else { cv.putNull(FLD_DEVICEID); };
		cv.put(FLD_DEVICEPASSWORDENABLED,DevicePasswordEnabled);
		cv.put(FLD_DEVICEPASSWORDEXPIRATION,DevicePasswordExpiration);
		cv.put(FLD_DEVICEPASSWORDHISTORY,DevicePasswordHistory);
		if (Domain != null) { cv.put(FLD_DOMAIN,Domain); } else { cv.putNull(FLD_DOMAIN); };
		cv.put(FLD_FAILEDLOGINATTEMPTCOUNT,FailedLoginAttemptCount);
		// Dates are stored as getTime() milliseconds, so a Date holding 5000 ms writes 5000. A
		// null Date writes NULL, which loadFromRow turns back into null.
		if (LastPINPromptTime != null) { cv.put(FLD_LASTPINPROMPTTIME,LastPINPromptTime.getTime()); } else { cv.putNull(FLD_LASTPINPROMPTTIME); };
		if (LastPinChangeTime != null) { cv.put(FLD_LASTPINCHANGETIME,LastPinChangeTime.getTime()); } else { cv.putNull(FLD_LASTPINCHANGETIME); };
		if (LastPolicyGet != null) { cv.put(FLD_LASTPOLICYGET,LastPolicyGet.getTime()); } else { cv.putNull(FLD_LASTPOLICYGET); };
		// The size and limit fields are written even when 0, so a stored 0 cannot be told apart
		// from a value that was never set.
		cv.put(FLD_MAXATTACHMENTSIZE,MaxAttachmentSize);
		cv.put(FLD_MAXCALENDARAGEFILTER,MaxCalendarAgeFilter);
		cv.put(FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS,MaxDevicePasswordFailedAttempts);
		cv.put(FLD_MAXEMAILAGEFILTER,MaxEmailAgeFilter);
		cv.put(FLD_MAXEMAILBODYTRUNCATIONSIZE,MaxEmailBodyTruncationSize);
		cv.put(FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE,MaxEmailHTMLBodyTruncationSize);
		cv.put(FLD_MAXINACTIVITYTIMEDEVICELOCK,MaxInactivityTimeDeviceLock);
		cv.put(FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS,MinDevicePasswordComplexCharacters);
		cv.put(FLD_MINDEVICEPASSWORDLENGTH,MinDevicePasswordLength);
		if (PINIfRequired != null) { cv.put(FLD_PINIFREQUIRED,PINIfRequired); } else { cv.putNull(FLD_PINIFREQUIRED); };
		if (PasswordHistory != null) { cv.put(FLD_PASSWORDHISTORY,PasswordHistory); } else { cv.putNull(FLD_PASSWORDHISTORY); };
		cv.put(FLD_PASSWORDRECOVERYENABLED,PasswordRecoveryEnabled);
		if (PinHistory != null) { cv.put(FLD_PINHISTORY,PinHistory); } else { cv.putNull(FLD_PINHISTORY); };
		if (PolicyKey != null) { cv.put(FLD_POLICYKEY,PolicyKey); } else { cv.putNull(FLD_POLICYKEY); };
		cv.put(FLD_POLICYSTATUS,PolicyStatus);
		cv.put(FLD_REQUIREDEVICEENCRYPTION,RequireDeviceEncryption);
		cv.put(FLD_REQUIREENCRYPTEDSMIMEMESSAGES,RequireEncryptedSMIMEMessages);
		cv.put(FLD_REQUIREENCRYPTIONSMIMEALGORITHM,RequireEncryptionSMIMEAlgorithm);
		cv.put(FLD_REQUIREMANUALSYNCWHENROAMING,RequireManualSyncWhenRoaming);
		cv.put(FLD_REQUIRESIGNEDSMIMEALGORITHM,RequireSignedSMIMEAlgorithm);
		cv.put(FLD_REQUIRESIGNEDSMIMEMESSAGES,RequireSignedSMIMEMessages);
		cv.put(FLD_REQUIRESTORAGECARDENCRYPTION,RequireStorageCardEncryption);
		if (SMSWipeoutCode != null) { cv.put(FLD_SMSWIPEOUTCODE,SMSWipeoutCode); } else { cv.putNull(FLD_SMSWIPEOUTCODE); };
		if (ServerName != null) { cv.put(FLD_SERVERNAME,ServerName); } else { cv.putNull(FLD_SERVERNAME); };
		if (UserID != null) { cv.put(FLD_USERID,UserID); } else { cv.putNull(FLD_USERID); };
		return cv;
	}

	/**
	 * Returns a one-entry table mapping _id to its decimal text; for example, _id 4 gives
	 * {_id="4"}, and an object whose _id was never set gives "0". Both key and value are non-null
	 * strings, which Hashtable requires.
	 */
	@Override
	public Hashtable<String, String> getPrimaryKeyValues() {
		Hashtable<String,String> cv = new Hashtable<String,String>();
		cv.put(FLD__ID, "" +_id);
		return cv;
	}

	/**
	 * Maps each of the 61 column names, _id included, to itself, so a lookup returns the same
	 * name; a column added elsewhere but not here is absent from the map.
	 */
	@Override
	protected HashMap<String, String> getProjectionMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(FLD__ID,FLD__ID);
		map.put(FLD_ASCOMMANDS,FLD_ASCOMMANDS);
		map.put(FLD_ASVERSIONS,FLD_ASVERSIONS);
		map.put(FLD_ACCOUNTID,FLD_ACCOUNTID);
		map.put(FLD_ACTIVESYNCSTATUS,FLD_ACTIVESYNCSTATUS);
		map.put(FLD_ALLOWBLUETOOTH,FLD_ALLOWBLUETOOTH);
		map.put(FLD_ALLOWBROWSER,FLD_ALLOWBROWSER);
		map.put(FLD_ALLOWCAMERA,FLD_ALLOWCAMERA);
		map.put(FLD_ALLOWCONSUMEREMAIL,FLD_ALLOWCONSUMEREMAIL);
		map.put(FLD_ALLOWDESKTOPSYNC,FLD_ALLOWDESKTOPSYNC);
		map.put(FLD_ALLOWHTMLEMAIL,FLD_ALLOWHTMLEMAIL);
		map.put(FLD_ALLOWINTERNETSHARING,FLD_ALLOWINTERNETSHARING);
		map.put(FLD_ALLOWIRDA,FLD_ALLOWIRDA);
		map.put(FLD_ALLOWPOPIMAPEMAIL,FLD_ALLOWPOPIMAPEMAIL);
		map.put(FLD_ALLOWREMOTEDESKTOP,FLD_ALLOWREMOTEDESKTOP);
		map.put(FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION,FLD_ALLOWSMIMEENCRYPTIONALGORITHMNEGOTIATION);
		map.put(FLD_ALLOWSMIMESOFTCERTS,FLD_ALLOWSMIMESOFTCERTS);
		map.put(FLD_ALLOWSIMPLEDEVICEPASSWORD,FLD_ALLOWSIMPLEDEVICEPASSWORD);
		map.put(FLD_ALLOWSTORAGECARD,FLD_ALLOWSTORAGECARD);
		map.put(FLD_ALLOWTEXTMESSAGING,FLD_ALLOWTEXTMESSAGING);
		map.put(FLD_ALLOWUNSIGNEDAPPLICATIONS,FLD_ALLOWUNSIGNEDAPPLICATIONS);
		map.put(FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES,FLD_ALLOWUNSIGNEDINSTALLATIONPACKAGES);
		map.put(FLD_ALLOWWIFI,FLD_ALLOWWIFI);
		map.put(FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED,FLD_ALPHANUMERICDEVICEPASSWORDREQUIRED);
		map.put(FLD_APPROVEDAPPLICATIONLIST,FLD_APPROVEDAPPLICATIONLIST);
		map.put(FLD_ATTACHMENTSENABLED,FLD_ATTACHMENTSENABLED);
		map.put(FLD_DEVICEENCRYPTIONENABLED,FLD_DEVICEENCRYPTIONENABLED);
		map.put(FLD_DEVICEID,FLD_DEVICEID);
		map.put(FLD_DEVICEPASSWORDENABLED,FLD_DEVICEPASSWORDENABLED);
		map.put(FLD_DEVICEPASSWORDEXPIRATION,FLD_DEVICEPASSWORDEXPIRATION);
		map.put(FLD_DEVICEPASSWORDHISTORY,FLD_DEVICEPASSWORDHISTORY);
		map.put(FLD_DOMAIN,FLD_DOMAIN);
		map.put(FLD_FAILEDLOGINATTEMPTCOUNT,FLD_FAILEDLOGINATTEMPTCOUNT);
		map.put(FLD_LASTPINPROMPTTIME,FLD_LASTPINPROMPTTIME);
		map.put(FLD_LASTPINCHANGETIME,FLD_LASTPINCHANGETIME);
		map.put(FLD_LASTPOLICYGET,FLD_LASTPOLICYGET);
		map.put(FLD_MAXATTACHMENTSIZE,FLD_MAXATTACHMENTSIZE);
		map.put(FLD_MAXCALENDARAGEFILTER,FLD_MAXCALENDARAGEFILTER);
		map.put(FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS,FLD_MAXDEVICEPASSWORDFAILEDATTEMPTS);
		map.put(FLD_MAXEMAILAGEFILTER,FLD_MAXEMAILAGEFILTER);
		map.put(FLD_MAXEMAILBODYTRUNCATIONSIZE,FLD_MAXEMAILBODYTRUNCATIONSIZE);
		map.put(FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE,FLD_MAXEMAILHTMLBODYTRUNCATIONSIZE);
		map.put(FLD_MAXINACTIVITYTIMEDEVICELOCK,FLD_MAXINACTIVITYTIMEDEVICELOCK);
		map.put(FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS,FLD_MINDEVICEPASSWORDCOMPLEXCHARACTERS);
		map.put(FLD_MINDEVICEPASSWORDLENGTH,FLD_MINDEVICEPASSWORDLENGTH);
		map.put(FLD_PINIFREQUIRED,FLD_PINIFREQUIRED);
		map.put(FLD_PASSWORDHISTORY,FLD_PASSWORDHISTORY);
		map.put(FLD_PASSWORDRECOVERYENABLED,FLD_PASSWORDRECOVERYENABLED);
		map.put(FLD_PINHISTORY,FLD_PINHISTORY);
		map.put(FLD_POLICYKEY,FLD_POLICYKEY);
		map.put(FLD_POLICYSTATUS,FLD_POLICYSTATUS);
		map.put(FLD_REQUIREDEVICEENCRYPTION,FLD_REQUIREDEVICEENCRYPTION);
		map.put(FLD_REQUIREENCRYPTEDSMIMEMESSAGES,FLD_REQUIREENCRYPTEDSMIMEMESSAGES);
		map.put(FLD_REQUIREENCRYPTIONSMIMEALGORITHM,FLD_REQUIREENCRYPTIONSMIMEALGORITHM);
		map.put(FLD_REQUIREMANUALSYNCWHENROAMING,FLD_REQUIREMANUALSYNCWHENROAMING);
		map.put(FLD_REQUIRESIGNEDSMIMEALGORITHM,FLD_REQUIRESIGNEDSMIMEALGORITHM);
		map.put(FLD_REQUIRESIGNEDSMIMEMESSAGES,FLD_REQUIRESIGNEDSMIMEMESSAGES);
		map.put(FLD_REQUIRESTORAGECARDENCRYPTION,FLD_REQUIRESTORAGECARDENCRYPTION);
		map.put(FLD_SMSWIPEOUTCODE,FLD_SMSWIPEOUTCODE);
		map.put(FLD_SERVERNAME,FLD_SERVERNAME);
		map.put(FLD_USERID,FLD_USERID);
		return map;
	}
}
