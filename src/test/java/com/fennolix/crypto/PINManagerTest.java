/*
 * Checks that a PIN, once saved, locks the encryption keys across a simulated restart until the
 * right PIN is validated or set. restart() clears the cached ciphers and reloads the PIN state
 * from the key files, standing in for a new process. The test depends on the order of saves,
 * restarts and PIN checks within that shared static state.
 */
package com.fennolix.crypto;

import static org.junit.Assert.*;

import com.fennolix.data.appobjects.SecurityConfig;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PINManagerTest
{
	@After
	public void dropPIN()
	{
		// Removing the PIN hash file and restarting leaves the next test with no PIN set.
		new File(SecurityConfig.getPINHashPath()).delete();
		restart();
	}

	// what a restart leaves: no cryptor in memory, the PIN state read from the key files
	private static void restart()
	{
		// Nulling every cached cipher forces the keys to be read from disk again, which is where a
		// PIN takes effect.
		SecurityConfig.mDes = null;
		SecurityConfig.mTripleDes = null;
		SecurityConfig.mAES = null;
		SecurityConfig.mAES2 = null;
		PINManager.loadSecurityConfiguration();
		SecurityConfig.setEncryptionKey("u", "s");
	}

	@Test
	public void pinOnceSetIsRequiredAndAWrongOneRefused()
	{
		restart();
		assertFalse(PINManager.hasPINSet());
		assertTrue(PINManager.isAbleToDecryptData());
		// With no PIN stored, even a guess is not accepted.
		assertFalse(PINManager.validatePIN("1234", false));
		String enc = SecurityConfig.encrypt("secret");

		SecurityConfig sc = new SecurityConfig();
		sc.PINIfRequired = "1234";
		PINManager.saveSecurityConfiguration(sc);
		assertTrue(PINManager.hasPINSet());
		// After a PIN is saved the AES2 key file is no longer kept in the clear.
		assertFalse(new File(SecurityConfig.getEncKeyPathAES2()).exists());

		restart();
		assertFalse(PINManager.isAbleToDecryptData());
		// While locked, decrypt hands back its input unchanged rather than plaintext.
		assertEquals(enc, SecurityConfig.decrypt(enc));
		assertFalse(PINManager.validatePIN("4321", false));
		PINManager.setCurrentPIN("9999");
		// A wrong PIN passed to setCurrentPIN leaves the keys unloaded.
		assertFalse(PINManager.keysAreLoaded());
		// a save carrying another PIN while locked does not replace it
		sc.PINIfRequired = "9999";
		PINManager.saveSecurityConfiguration(sc);
		assertFalse(PINManager.validatePIN("9999", true));

		// Only the original PIN unlocks. Afterwards text encrypted before the PIN was set decrypts
		// again.
		assertTrue(PINManager.validatePIN("1234", false));
		assertTrue(PINManager.isAbleToDecryptData());
		assertEquals("secret", SecurityConfig.decrypt(enc));

		sc.PINIfRequired = "5555";
		PINManager.saveSecurityConfiguration(sc);
		// Once unlocked, a save does replace the PIN, so after a restart only 5555 works.
		restart();
		assertFalse(PINManager.validatePIN("1234", false));
		PINManager.setCurrentPIN("5555");
		assertEquals("secret", SecurityConfig.decrypt(enc));
	}
}
