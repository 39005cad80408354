/*
 * Covers encryption of stored account fields and of attachment files. Before each test, every
 * cached cryptor in SecurityConfig is dropped and PINManager reloads its state, and the first test
 * calls that step again midway to read back as a restarted process would. The second test writes
 * an attachment through the cryptor chosen for each of two path forms and stages it back to plain
 * bytes. After the key is replaced, staging must no longer give the plain content.
 */
package com.fennolix.data.appobjects;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.crypto.AES2;
import com.fennolix.crypto.ICryptor;
import com.fennolix.crypto.PINManager;
import com.fennolix.data.dataobjects.ND_AccountData;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityConfigTest
{
	/**
	 * Attachment files are written under this per-test folder, which JUnit deletes after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// what a restart leaves: no cryptor in memory, the PIN state read from the key files
	@Before
	public void forgetKeys()
	{
		SecurityConfig.mDes = null;
		SecurityConfig.mTripleDes = null;
		SecurityConfig.mAES = null;
		SecurityConfig.mAES2 = null;
		PINManager.loadSecurityConfiguration();
	}

	@Test
	public void encryptedAccountFieldsReadBackAfterRestart()
	{
		SQLiteDatabase db = BaseServiceProvider.getDatabase(MainApp.Instance, false);
		AccountParameters ap = new AccountParameters();
		ap.init();
		ap.UserID = "alice";
		ap.ServerName = "mail.example.org";
		ap.EmailAddress = "alice@example.org";
		ap.StrPassword = "alice123";
		assertTrue(ap.save(db, null));
		ND_AccountData raw = (ND_AccountData) new ND_AccountData().loadWhere(db, false, null, null, null, null, null, null, null, null).get(0);
		// The raw row shows what is actually stored. The email address carries the AES2 marker
		// prefix, and the password bytes do not contain the plain text.
		assertTrue(raw.EmailAddress.startsWith(AES2.ENCRYPTION_CONSTANT));
		assertFalse(new String(raw.Password).contains("alice123"));

		forgetKeys();
		AccountParameters back = (AccountParameters) new AccountParameters().loadWhere(db, false, null, null, null, null, null, null, null, null).get(0);
		assertEquals("alice@example.org", back.EmailAddress);
		assertEquals("mail.example.org", back.ServerName);
		assertEquals("alice123", back.StrPassword);
	}

	@Test
	public void attachmentWrittenEncryptedIsStagedBackAndNotWithAnotherKey() throws Exception
	{
		// A key is set and storage-card encryption is switched on through mLastGood before any
		// path is mapped. With that setting, getRealAttachmentName gives a path other than the one
		// passed in.
		SecurityConfig.setEncryptionKey("u", "s");
		SecurityConfig sc = new SecurityConfig();
		sc.init();
		sc.RequireStorageCardEncryption = true;
		SecurityConfig.mLastGood = sc;
		// A fixed seed makes the 30000 bytes the same on every run, so a failure can be repeated.
		byte[] plain = new byte[30000];
		new Random(2).nextBytes(plain);
		String path = new File(tmp.getRoot(), "report.pdf").getPath();
		String real = SecurityConfig.getRealAttachmentName(path, false);
		String legacy = SecurityConfig.getRealAttachmentNameOld(path, false);
		assertNotEquals(path, real);
		for (String p : new String[] {real, legacy})
		{
			ICryptor c = SecurityConfig.getCryptor(new File(p));
			FileOutputStream fos = new FileOutputStream(p);
			c.beginWriting(fos);
			c.writeBytes(plain, plain.length);
			c.endWriting();
			fos.close();
			assertFalse(Arrays.equals(plain, Files.readAllBytes(new File(p).toPath())));
			String staged = SecurityConfig.stageFile(p, false);
			// Staging writes a decrypted copy whose name puts SECURE_ in front of the original
			// file name.
			assertTrue(staged.endsWith("SECURE_report.pdf"));
			assertArrayEquals(plain, Files.readAllBytes(new File(staged).toPath()));
		}
		SecurityConfig.resetEncryptionKey(new byte[32]);
		String staged = SecurityConfig.stageFile(real, false);
		// With the replaced key, staging may either fail with null or produce bytes that differ
		// from the plain data, and either outcome passes.
		assertTrue(staged == null || !Arrays.equals(plain, Files.readAllBytes(new File(staged).toPath())));
		// The policy is cleared so later tests do not see storage-card encryption switched on.
		SecurityConfig.mLastGood = null;
	}
}
