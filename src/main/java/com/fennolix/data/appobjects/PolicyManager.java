/*
 * Static policy answers with no state of their own apart from two fallbacks. The config-backed
 * getters call cfg() on every call, so a new setSecurityConfig value or a change of
 * SecurityConfig.mLastGood applies at once, with mLastGood winning. The managed getters look up
 * text by policy name, MDMMaster first, then SecurityOverride; "1" or "true" count as true, and
 * integers that fail to parse become 0. Suppression codes merge the account's list with the
 * managed list.
 */
package com.fennolix.data.appobjects;

import com.fennolix.nitroid.MainApp;

/**
 * Answers the device policies. Values come from the current SecurityConfig (mLastGood, else the
 * last one loaded); policies without a column come from MDMMaster, then SecurityOverride. With
 * neither, the answer is "allowed, no limit": Allow/Enable/ShowDetails true, Require/Disable/Hide
 * false, 0.
 */
public class PolicyManager
{
	/**
	 * Used only while SecurityConfig.mLastGood is null.
	 */
	private static SecurityConfig mConfig = null;
	/**
	 * Fallback account for getEffectiveSuppressions when the caller passes null.
	 */
	private static AccountParameters mAccount = null;

	/** Days for the EAS age-filter codes 0 (all) to 7 (six months). */
	private static final int[] FILTER_DAYS = { 0, 1, 3, 7, 14, 30, 90, 180 };

	public static void setSecurityConfig(SecurityConfig sc) {
		mConfig = sc;
	}

	public static void setAccountParams(AccountParameters ap) {
		mAccount = ap;
	}

	private static SecurityConfig cfg() {
		return SecurityConfig.mLastGood != null ? SecurityConfig.mLastGood : mConfig;
	}

	/** The MDM value of a policy, else the override, else null. */
	private static String managed(String key) {
		String s = MDMMaster.mValues.get(key);
		return s != null ? s : SecurityOverride.mValues.get(key);
	}

	private static boolean managedBool(String key, boolean def) {
		String s = managed(key);
		// The default applies only when no value exists; any other text, such as "0" or "yes",
		// gives false.
		return s == null ? def : (s.equals("1") || s.equalsIgnoreCase("true"));
	}

	private static int managedInt(String key) {
		try {
			String s = managed(key);
			// Surrounding spaces are allowed, so " 5 " gives 5; text that cannot be parsed gives
			// 0, the same as no value.
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	/**
	 * With no config, the Require and Enabled getters answer false, while the Allow getters below
	 * answer true.
	 */
	public static boolean polDeviceEncryptionRequired() { return cfg() != null && cfg().RequireDeviceEncryption; }
	public static boolean polDeviceEncryptionEnabled() { return cfg() != null && cfg().DeviceEncryptionEnabled; }
	public static boolean polDevicePasswordEnabled() { return cfg() != null && cfg().DevicePasswordEnabled; }
	public static boolean polAlphanumericDevicePasswordRequired() { return cfg() != null && cfg().AlphaNumericDevicePasswordRequired; }
	public static boolean polAllowSimpleDevicePassword() { return cfg() == null || cfg().AllowSimpleDevicePassword; }
	public static boolean polAllowStorageCard() { return cfg() == null || cfg().AllowStorageCard; }
	public static boolean polAttachmentsEnabled() { return cfg() == null || cfg().AttachmentsEnabled; }
	public static boolean polAllowHTMLEmail() { return cfg() == null || cfg().AllowHTMLEmail; }
	public static boolean polAllowTextMessaging() { return cfg() == null || cfg().AllowTextMessaging; }
	public static boolean polAllowSMIMESoftCerts() { return cfg() == null || cfg().AllowSMIMESoftCerts; }
	public static boolean polRequireManualSyncWhenRoaming() { return cfg() != null && cfg().RequireManualSyncWhenRoaming; }

	/**
	 * Storage card encryption applies to files outside the app's private data folder; a null path
	 * asks for the policy alone.
	 */
	public static boolean polRequireStorageCardEncryption(String path) {
		// With no config, or with the policy off, no path needs encryption.
		if (cfg() == null || !cfg().RequireStorageCardEncryption)
			return false;
		if (path == null || MainApp.Instance == null)
			return true;
		// A path under the app's data directory needs no encryption; any other path does.
		return !path.startsWith(MainApp.Instance.getApplicationInfo().dataDir);
	}

	/**
	 * With no config these give 0, which stands for no limit.
	 */
	public static int polMinDevicePasswordLength() { return cfg() == null ? 0 : cfg().MinDevicePasswordLength; }
	public static int polMinDevicePasswordComplexCharacters() { return cfg() == null ? 0 : cfg().MinDevicePasswordComplexCharacters; }
	public static int polMaxDevicePasswordFailedAttempts() { return cfg() == null ? 0 : cfg().MaxDevicePasswordFailedAttempts; }
	public static int polMaxInactivityTimeDeviceLock() { return cfg() == null ? 0 : cfg().MaxInactivityTimeDeviceLock; }
	public static int polMaxAttachmentSize() { return cfg() == null ? 0 : cfg().MaxAttachmentSize; }
	public static int polMaxEmailBodyTruncationSize() { return cfg() == null ? 0 : cfg().MaxEmailBodyTruncationSize; }
	public static int polMaxHTMLEmailBodyTruncationSize() { return cfg() == null ? 0 : cfg().MaxEmailHTMLBodyTruncationSize; }

	/** The stored policy has only on/off flags for these two, so the count comes from MDM. */
	public static int polDevicePasswordExpirationDays() { return managedInt("DevicePasswordExpirationDays"); }
	public static int polDevicePasswordHistoryCount() { return managedInt("DevicePasswordHistoryCount"); }

	/** Age-filter code of the mail history policy, 0 = no limit. */
	public static int polEmailHistory() {
		return cfg() == null ? 0 : cfg().MaxEmailAgeFilter;
	}

	/** The requested day count, cut to what the mail history policy allows. */
	public static int polEmailHistoryInDays(int requestedDays) {
		int code = polEmailHistory();
		// For example, code 4 and a request of 30 days give min(30, 14) = 14; code 0 or a code
		// outside the table returns the request unchanged.
		if (code <= 0 || code >= FILTER_DAYS.length)
			return requestedDays;
		return Math.min(requestedDays, FILTER_DAYS[code]);
	}

	/** Age-filter code of the calendar history policy, 0 = no limit. */
	public static int polCalendarHistory() {
		return cfg() == null ? 0 : cfg().MaxCalendarAgeFilter;
	}

	/**
	 * The calendar history code for an account (two weeks for a new one), cut to the policy; -1
	 * (unlimited) becomes the policy value.
	 */
	public static int polCalendarHistory(AccountParameters ap) {
		// Code 4 maps to 14 days in FILTER_DAYS. For example, an account value of 5 with policy 4
		// gives 4, an account value of -1 with policy 3 gives 3, and policy 0 keeps the account
		// value, even -1.
		int value = ap != null ? ap.MaxDaysCalendar : 4;
		int pol = polCalendarHistory();
		if (pol != 0)
			value = (value == -1) ? pol : Math.min(pol, value);
		return value;
	}

	public static int polCalendarHistoryDays(int code) {
		// Gives 0 for -1, 0 or a code outside the table, so callers get no day limit for those.
		return (code > 0 && code < FILTER_DAYS.length) ? FILTER_DAYS[code] : 0;
	}

	public static boolean polDisableCalendarWidget() { return managedBool("DisableCalendarWidget", false); }
	public static boolean polDisableChangeSignature() { return managedBool("DisableChangeSignature", false); }
	public static boolean polDisableCleanup() { return managedBool("DisableCleanup", false); }
	public static boolean polDisableCopyPaste() { return managedBool("DisableCopyPaste", false); }
	public static boolean polDisableCopyToPhoneBook() { return managedBool("DisableCopyToPhoneBook", false); }
	public static boolean polDisableDatabaseBackup() { return managedBool("DisableDatabaseBackup", false); }
	public static boolean polDisableEasyPINRecovery() { return managedBool("DisableEasyPINRecovery", false); }
	public static boolean polDisableEmailWidget() { return managedBool("DisableEmailWidget", false); }
	public static boolean polDisablePrinting() { return managedBool("DisablePrinting", false); }
	public static boolean polDisableReconfiguration() { return managedBool("DisableReconfiguration", false); }
	public static boolean polDisableSettingsBackup() { return managedBool("DisableSettingsBackup", false); }
	public static boolean polDisableTaskWidget() { return managedBool("DisableTaskWidget", false); }
	public static boolean polDisableUniversalWidget() { return managedBool("DisableUniversalWidget", false); }
	/**
	 * These getters default to true when nothing is managed; the Disable, Hide and Require getters
	 * default to false.
	 */
	public static boolean getEnableExportTo3rdPartyWidgets() { return managedBool("EnableExportTo3rdPartyWidgets", true); }
	public static boolean getEnableSpeechNotification() { return managedBool("EnableSpeechNotification", true); }
	public static boolean getHideWidgetDataWhenLocked() { return managedBool("HideWidgetDataWhenLocked", false); }
	public static boolean getShowDetailsOnAppointmentNotification() { return managedBool("ShowDetailsOnAppointmentNotification", true); }
	public static boolean getShowDetailsOnEmailNotification() { return managedBool("ShowDetailsOnEmailNotification", true); }
	public static boolean getShowDetailsOnTaskNotification() { return managedBool("ShowDetailsOnTaskNotification", true); }

	/** A licence key only when a management policy supplies one; none is made here. */
	public static String polGetLicenseKey() {
		return managed("LicenseKey");
	}

	/** Package a management policy names for opening files of this extension; null = none. */
	public static String GetLauncherPackageForFile(String path) {
		if (path == null || path.lastIndexOf('.') < 0)
			return null;
		// Uses the text after the last dot, lowercased; for example "Report.PDF" looks up
		// "Launcher.pdf", "a.tar.gz" looks up "Launcher.gz", and a path with no dot gives null.
		return managed("Launcher." + path.substring(path.lastIndexOf('.') + 1).toLowerCase());
	}

	/** The account's suppression codes together with the managed ones, comma separated. */
	public static String getEffectiveSuppressions(AccountParameters ap) {
		if (ap == null)
			ap = mAccount;
		String own = ap != null ? ap.Suppressions : null;
		String mdm = managed("Suppressions");
		if (own == null || own.length() == 0)
			return mdm;
		// For example, own "3, 5" and managed "7" give "3, 5,7"; when either list is empty or
		// null, the other one is returned alone.
		return (mdm == null || mdm.length() == 0) ? own : own + "," + mdm;
	}

	public static boolean isSuppressed(AccountParameters ap, int code) {
		String s = getEffectiveSuppressions(ap);
		// Spaces are removed and the list is wrapped in commas, so "3, 5,7" becomes ",3,5,7,";
		// code 5 then matches ",5," but not ",15,", and a null list gives false.
		return s != null && ("," + s.replace(" ", "") + ",").contains("," + code + ",");
	}
}
