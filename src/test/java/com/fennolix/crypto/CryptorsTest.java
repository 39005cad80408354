/*
 * Robolectric test that AES, TripleDES and AES2 each round-trip strings and bytes. It also checks
 * that AES2 and TripleDES output starts with their markers, and that a different key or a deleted
 * key file makes decrypt return null.
 */
package com.fennolix.crypto;

import static org.junit.Assert.*;

import com.fennolix.data.appobjects.SecurityConfig;

import java.io.File;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptorsTest
{
	@Test
	public void stringsAndBytesRoundTripAndAWrongKeyGivesNull()
	{
		byte[] plain = new byte[5000];
		// Seeded, so the same 5000 bytes are used on every run.
		new Random(1).nextBytes(plain);
		AES aes = new AES("p");
		TripleDES des3 = new TripleDES("p");
		AES2 aes2 = new AES2("p");
		for (BaseCryptor c : new BaseCryptor[] {aes, des3, aes2})
		{
			assertEquals("Grüße, secret", c.decrypt(c.encrypt("Grüße, secret")));
			assertArrayEquals(plain, c.decrypt(c.encrypt(plain)));
		}
		assertTrue(aes2.encrypt("x").startsWith(AES2.ENCRYPTION_CONSTANT));
		assertTrue(des3.encrypt("x").startsWith(TripleDES.ENCRYPTION_CONSTANT));
		assertNull(aes.decrypt(aes2.encrypt("x")));
		// the key is kept in its file, so any phrase reads it back
		assertEquals("x", new AES2("other").decrypt(aes2.encrypt("x")));

		AES2 wrong = new AES2(BaseCryptor.randomBytes(32));
		assertNull(wrong.decrypt(aes2.encrypt("x")));
		assertNull(wrong.decrypt(aes2.encrypt(plain)));
		// With the key files gone, new instances with the same phrase no longer decrypt earlier
		// output, so these keys are kept in the files and not derived from the phrase alone.
		new File(SecurityConfig.getEncKeyPathAES()).delete();
		new File(SecurityConfig.getEncKeyPath()).delete();
		assertNull(new AES("p").decrypt(aes.encrypt("x")));
		assertNull(new TripleDES("p").decrypt(des3.encrypt("x")));
	}
}
