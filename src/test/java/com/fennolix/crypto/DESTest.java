/*
 * Robolectric tests of DES. They cover string encryption with its marker and key check, and file
 * encryption written in two uneven chunks and decrypted five bytes at a time through ICryptor's
 * streaming calls.
 */
package com.fennolix.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DESTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stringRoundTripAndWrongKey()
	{
		// The phrase is a plain concatenation, so the single joined string used below is the same
		// key.
		DES des = new DES("device" + "user" + "server");
		String enc = des.encrypt("Grüße, secret");
		assertTrue(enc.startsWith(DES.ENCRYPTION_CONSTANT));
		assertFalse(enc.contains("_"));
		assertEquals("Grüße, secret", new DES("deviceuserserver").decrypt(enc));
		assertNull(new DES("deviceuserother").decrypt(enc));
		// Cutting four characters off the end breaks the data, and decrypt returns null rather
		// than throwing.
		assertNull(des.decrypt(enc.substring(0, enc.length() - 4)));
	}

	@Test
	public void fileRoundTripAndWrongKey() throws Exception
	{
		byte[] plain = new byte[20000];
		for (int i = 0; i < plain.length; i++)
			plain[i] = (byte) (i * 7);
		File enc = tmp.newFile();
		ICryptor writer = new DES("phrase");
		FileOutputStream fos = new FileOutputStream(enc);
		writer.beginWriting(fos);
		// Writes 12345 bytes and then the other 7655, so the cipher must carry its state across
		// calls of any size.
		writer.writeBytes(plain, 12345);
		writer.writeBytes(Arrays.copyOfRange(plain, 12345, plain.length), plain.length - 12345);
		writer.endWriting();
		fos.close();

		assertArrayEquals(plain, convert(new DES("phrase"), enc));
		byte[] wrong;
		// A wrong key may throw or produce other bytes; either way the result must differ from the
		// plain data.
		try
		{
			wrong = convert(new DES("other"), enc);
		}
		catch (Exception ex)
		{
			wrong = null;
		}
		assertFalse(Arrays.equals(plain, wrong));
	}

	// decrypts in odd-sized chunks, as SecurityConfig.stageFile does
	private byte[] convert(ICryptor c, File enc) throws Exception
	{
		File out = tmp.newFile();
		FileOutputStream fos = new FileOutputStream(out);
		c.beginConversion(fos);
		byte[] data = Files.readAllBytes(enc.toPath());
		for (int i = 0; i < data.length; i += 5)
			c.convertBytes(Arrays.copyOfRange(data, i, Math.min(data.length, i + 5)), Math.min(5, data.length - i));
		// endConversion finishes the output, and the stream is closed only after it.
		c.endConversion();
		fos.close();
		return Files.readAllBytes(out.toPath());
	}
}
