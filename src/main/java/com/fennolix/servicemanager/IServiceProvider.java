/*
 * Declares the operations the app calls on an account's server protocol: syncing changes, folders,
 * out-of-office, message download, search, free/busy, SMS sync, certificate checks and capability
 * queries. Most operations return a boolean and take a StringBuilder for message text.
 * fetchChanges instead returns an int and takes an IntWrapper for a second count. The supports...
 * and can... methods let callers test a feature before invoking the matching operation.
 * checkProtocol and initForProtocol take the new account parameters and security config together
 * with a StringBuilder.
 */
package com.fennolix.servicemanager;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.StatusBarUpdater;
import com.fennolix.nitroid.helpers.FreeBusyData;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

/**
 * What the app asks of a mail server protocol, whichever server class serves the account.
 */
public interface IServiceProvider
{
	/**
	 * The IntWrapper gives a second int result next to the returned int.
	 */
	int fetchChanges(StatusBarUpdater uiUpdater, IntWrapper nNewMails, StringBuilder sbError);
	boolean requiresLicense();
	boolean requiresCalendarRefresh();
	void FullCalendarRefresh();
	boolean refreshActiveSyncFolders(SQLiteDatabase db, boolean bNative);
	boolean checkProtocol(AccountParameters newParams, SecurityConfig newsc, boolean CockpitEnabled, StringBuilder sb);
	boolean initForProtocol(AccountParameters newParams, SecurityConfig newsc, StringBuilder sb);
	boolean getOOF(OofSettings currentOOF, StringBuilder sbError);
	boolean setOOF(OofSettings currentOOF, StringBuilder sbError);
	boolean supportsOOF();
	boolean supportsContactPhotos();
	boolean supportsTasks();
	boolean supportsCategories();
	boolean activeSyncMIME();
	int activeSyncMIMECode();
	int getTrucationSizeCode();
	boolean downloadFullMessage(MailMessage msg, boolean bTextMode, StringBuilder sbError);
	boolean supportsSearch();
	boolean searchMessages(String strSearch, String FolderID, boolean bSearchChildren, int historyCode, StringBuilder sbError);
	boolean canRecoverPassword();
	boolean sendRecoveryPassword(StringBuilder err);
	ArrayList<FreeBusyData> getFreeBusyInfo(ArrayList<String> emailID, Date StartDate, int nDays, int BlocksSizeMins);
	ArrayList<FreeBusyData> getFreeBusyInfoImpl(ArrayList<String> emailID, Date startDate, int nDays, int blocksSizeMins);
	boolean supportsDeliveryConfirmation();
	boolean supportsNotes();
	boolean canSyncSMS();
	boolean enableDisableSMSSync(boolean bEnable, StringBuilder sbError);
	/**
	 * The chain arrives as a list. Any message text goes into the StringBuilder.
	 */
	boolean validateCertificate(ArrayList<X509Certificate> certificateArray, StringBuilder sbErrror);
	int getCurrentPushTimeoutDelay();
	boolean needsOriginalInfoForEdits();
}
