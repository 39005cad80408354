/*
 * Binds the AES2 data key to a PIN. Setting a PIN derives a wrapping key from the PIN and a random
 * salt with PBKDF2. It stores the data key encrypted by an AES2 over that wrapping key, stores the
 * salt plus a SHA-256 hash of the wrapping key, then deletes the plain key file. Validation
 * derives the wrapping key again from the stored salt, compares hashes and, unless only checking,
 * decrypts the data key into SecurityConfig. The PIN state is cached in mPINSet and judged from
 * the hash file's length.
 */
package com.fennolix.crypto;

import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.helpers.CallLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Guards the AES2 data key with the user's PIN. Once a PIN is set, the key file
 * (getEncKeyPathAES2) is replaced by the key wrapped with a key derived from the PIN
 * (getSafeKeyPath), and the PIN's salt and check hash are kept in getPINHashPath. A correct PIN
 * unlocks the key into SecurityConfig.
 */
public class PINManager
{
	private static final int SALT_LEN = 16;

	/**
	 * Null until first asked; then true only when the hash file holds exactly salt plus one
	 * SHA-256 hash, 16 + 32 = 48 bytes.
	 */
	private static Boolean mPINSet = null;

	/** Reads the PIN state from the key files. */
	public static synchronized void loadSecurityConfiguration()
	{
		mPINSet = new File(SecurityConfig.getPINHashPath()).length() == SALT_LEN + 32;
	}

	public static synchronized boolean hasPINSet()
	{
		if (mPINSet == null)
			loadSecurityConfiguration();
		return mPINSet;
	}

	public static boolean keysAreLoaded()
	{
		return SecurityConfig.mAES2 != null;
	}

	/** False only while a PIN-protected data key is still locked. */
	public static boolean isAbleToDecryptData()
	{
		return !hasPINSet() || keysAreLoaded();
	}

	/**
	 * Checks the PIN against the stored hash; when it is right and bCheckOnly is false, the data
	 * key is unlocked into SecurityConfig.
	 */
	public static synchronized boolean validatePIN(String pin, boolean bCheckOnly)
	{
		if (pin == null || !hasPINSet())
			return false;
		try
		{
			byte[] stored = readFile(SecurityConfig.getPINHashPath());
			byte[] wrapKey = deriveKey(pin, Arrays.copyOf(stored, SALT_LEN));
			// The file keeps the hash of the derived wrapping key, not the PIN, so the key is
			// derived again before comparing.
			if (!MessageDigest.isEqual(Arrays.copyOfRange(stored, SALT_LEN, stored.length), hash(wrapKey)))
				return false;
			if (!bCheckOnly)
			{
				// The wrapping key also serves as an AES2 key; its byte decrypt finds the check
				// block only when the PIN is right and otherwise gives null.
				byte[] key = new AES2(wrapKey).decrypt(readFile(SecurityConfig.getSafeKeyPath()));
				if (key == null)
					return false;
				SecurityConfig.resetEncryptionKey(key);
			}
			return true;
		}
		catch (Exception ex)
		{
			CallLogger.Log("PIN check failed", ex);
			return false;
		}
	}

	/** Hands over the PIN just entered: a locked PIN-protected data key is unlocked with it. */
	public static synchronized void setCurrentPIN(String pin)
	{
		// Acts only while a PIN exists and the key is still locked; a wrong PIN is ignored without
		// a report.
		if (pin != null && hasPINSet() && !keysAreLoaded())
			validatePIN(pin, false);
	}

	/**
	 * Called when the security configuration is saved: when its PIN is new (no PIN set yet) or
	 * differs from the one set while the key is unlocked, the data key is wrapped with it.
	 */
	public static synchronized void saveSecurityConfiguration(SecurityConfig sc)
	{
		String pin = sc.PINIfRequired;
		// Nothing happens with no PIN, with a PIN value that SecurityConfig.isEncrypted reports as
		// encrypted, or while the data key is locked, because the key to wrap must be in memory.
		if (pin == null || pin.length() == 0 || SecurityConfig.isEncrypted(pin) || !keysAreLoaded())
			return;
		// An unchanged PIN is left alone, since wrapping again would only rewrite the same key
		// under a new salt.
		if (hasPINSet() && validatePIN(pin, true))
			return;
		try
		{
			byte[] salt = BaseCryptor.randomBytes(SALT_LEN);
			byte[] wrapKey = deriveKey(pin, salt);
			// The previous wrapped key and hash are read before anything is overwritten, so a
			// failed hash write can put them back and keep the old PIN working.
			byte[] oldKey = hasPINSet() ? readFile(SecurityConfig.getSafeKeyPath()) : null;
			byte[] oldStored = oldKey != null ? readFile(SecurityConfig.getPINHashPath()) : null;
			// A 32-byte data key wraps to 70 bytes: a 6-byte prefix, a 16-byte IV, and 48 cipher
			// bytes from 4 check plus 32 key bytes padded.
			writeFile(SecurityConfig.getSafeKeyPath(), new AES2(wrapKey).encrypt(SecurityConfig.mAES2.getKeyPayload()));
			byte[] check = hash(wrapKey);
			byte[] stored = Arrays.copyOf(salt, SALT_LEN + check.length);
			System.arraycopy(check, 0, stored, SALT_LEN, check.length);
			try
			{
				writeFile(SecurityConfig.getPINHashPath(), stored);
			}
			catch (IOException ex)
			{
				if (oldKey != null)
				{
					writeFile(SecurityConfig.getSafeKeyPath(), oldKey);
					writeFile(SecurityConfig.getPINHashPath(), oldStored);
				}
				throw ex;
			}
			// Deleted only after both files are written; any earlier failure jumps to the catch
			// and leaves the plain key file in place.
			new File(SecurityConfig.getEncKeyPathAES2()).delete();
			mPINSet = true;
			CallLogger.Log(true, "Data key is now protected by the PIN");
		}
		catch (Exception ex)
		{
			CallLogger.Log("Failed to protect the data key with the PIN", ex);
		}
	}

	private static byte[] deriveKey(String pin, byte[] salt) throws GeneralSecurityException
	{
		// A 256-bit PBKDF2 output gives the 32-byte wrapping key that AES2 is given as its key.
		PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 10000, 256);
		return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
	}

	private static byte[] hash(byte[] data) throws GeneralSecurityException
	{
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	private static byte[] readFile(String path) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		try
		{
			byte[] b = new byte[(int) raf.length()];
			raf.readFully(b);
			return b;
		}
		finally
		{
			raf.close();
		}
	}

	private static void writeFile(String path, byte[] data) throws IOException
	{
		FileOutputStream fos = new FileOutputStream(path);
		try
		{
			fos.write(data);
		}
		finally
		{
			fos.close();
		}
	}
}
