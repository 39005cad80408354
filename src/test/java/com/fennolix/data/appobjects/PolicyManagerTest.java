/*
 * Checks that PolicyManager answers with permissive defaults while no SecurityConfig is loaded,
 * and from the stored row once one is. Saving the row alone changes nothing, because the cached
 * config is cleared and only getConfig makes the stored values take effect. Both caches are
 * cleared again at the end so later tests start without a policy.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest
{
	@Test
	public void answersFromStoredSecurityConfig()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		SecurityConfig sc = new SecurityConfig();
		sc.init();
		sc.RequireDeviceEncryption = true;
		sc.AllowStorageCard = false;
		sc.MaxEmailAgeFilter = 3;
		sc.MaxCalendarAgeFilter = 5;
		sc.MinDevicePasswordLength = 6;
		sc.RequireStorageCardEncryption = true;
		assertTrue(sc.save(db, ""));

		SecurityConfig.mLastGood = null;
		PolicyManager.setSecurityConfig(null);
		assertFalse(PolicyManager.polDeviceEncryptionRequired());
		assertTrue(PolicyManager.polAllowStorageCard());
		// With no policy, the requested day count comes back unchanged.
		assertEquals(30, PolicyManager.polEmailHistoryInDays(30));

		SecurityConfig.getConfig(db, "Exchange Mail");
		assertTrue(PolicyManager.polDeviceEncryptionRequired());
		assertFalse(PolicyManager.polAllowStorageCard());
		// An email age filter of 3 caps history at 7 days. A request of 30 is cut to 7, while a
		// request of 2 is already below the cap and stays 2.
		assertEquals(7, PolicyManager.polEmailHistoryInDays(30));
		assertEquals(2, PolicyManager.polEmailHistoryInDays(2));
		assertEquals(6, PolicyManager.polMinDevicePasswordLength());
		AccountParameters ap = new AccountParameters();
		ap.MaxDaysCalendar = -1;
		// An account value of -1 falls back to the policy's 5, while an explicit 3 on the account
		// wins.
		assertEquals(5, PolicyManager.polCalendarHistory(ap));
		ap.MaxDaysCalendar = 3;
		assertEquals(3, PolicyManager.polCalendarHistory(ap));
		assertEquals(30, PolicyManager.polCalendarHistoryDays(5));
		assertTrue(PolicyManager.polRequireStorageCardEncryption("/sdcard/x.txt"));
		assertFalse(PolicyManager.polRequireStorageCardEncryption(MainApp.Instance.getFilesDir() + "/x"));
		assertNull(PolicyManager.polGetLicenseKey());
		ap.Suppressions = "500, 5010";
		// Suppressions is a comma list compared entry by entry. 500 matches exactly, but 501 does
		// not match, even though it begins 5010.
		assertTrue(PolicyManager.isSuppressed(ap, 500));
		assertFalse(PolicyManager.isSuppressed(ap, 501));
		SecurityConfig.mLastGood = null;
		PolicyManager.setSecurityConfig(null);
	}
}
