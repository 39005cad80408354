/*
 * Declares a streaming file cipher and implements it, together with string and byte encryption, in
 * BaseCryptor. Every output is the prefix, a random IV, then CBC cipher text. Strings and bytes
 * seal a check block ahead of the data, so decryption can tell a wrong key from a right one;
 * streamed files carry no check block. Streaming keeps one cipher, output and header buffer in
 * instance fields, so calls must run begin, any number of chunks, then end, and one instance
 * cannot run two streams at once.
 */
package com.fennolix.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Streaming file cipher. Writing encrypts a download into a file; conversion decrypts an
 * encrypted file into a plain copy, either chunk by chunk or as a whole file.
 */
public interface ICryptor
{
	boolean fileConversionSupported();

	void convertFile(FileInputStream in, FileOutputStream out) throws IOException;

	/**
	 * Conversion runs beginConversion, then convertBytes for each chunk, then endConversion, all
	 * on the same instance.
	 */
	void beginConversion(FileOutputStream out) throws IOException;

	void convertBytes(byte[] buf, int len) throws IOException;

	void endConversion() throws IOException;

	/**
	 * Writing runs beginWriting, which emits prefix and IV, then writeBytes for each chunk, then
	 * endWriting.
	 */
	void beginWriting(FileOutputStream out) throws IOException;

	void writeBytes(byte[] buf, int len) throws IOException;

	void endWriting() throws IOException;
}

/**
 * The cipher engine shared by DES, TripleDES, AES and AES2 (CBC, random IV). Strings become
 * prefix + Base64(IV + cipher text), bytes and files binary prefix + IV + cipher text. Strings and
 * bytes carry a check block, so a wrong key gives null instead of garbage.
 */
abstract class BaseCryptor implements ICryptor
{
	/**
	 * Sealed in front of every string and byte payload; if it is missing after decryption, the key
	 * was wrong or the data is foreign.
	 */
	private static final byte[] CHECK = { 'F', 'X', 'C', '1' };
	private static final SecureRandom mRandom = new SecureRandom();

	private final String mTransform;
	private final SecretKeySpec mKey;
	/**
	 * 16 for the AES key algorithm, 8 otherwise; the IV is always one cipher block long.
	 */
	private final int mIVLength;
	private final String mPhrase;
	private final String mPrefix;
	private final byte[] mBinPrefix;

	// stream state: the open cipher, its output and, when decrypting, the header read so far
	private Cipher mStream = null;
	private OutputStream mOut = null;
	private byte[] mHeader = null;
	private int mHeaderRead = 0;

	BaseCryptor(String transform, String keyAlg, byte[] key, String phrase, String prefix, byte[] binPrefix)
	{
		mTransform = transform;
		mKey = new SecretKeySpec(key, keyAlg);
		mIVLength = keyAlg.equals("AES") ? 16 : 8;
		mPhrase = phrase;
		mPrefix = prefix;
		mBinPrefix = binPrefix;
	}

	/** Reads the key kept in the file, or makes a random one and keeps it there. */
	static byte[] keyFromFile(String path, int len)
	{
		File fl = new File(path);
		byte[] key = new byte[len];
		try
		{
			// Only a file of exactly len bytes is used. A missing, wrong-sized or unreadable file
			// falls through to a new random key, which then replaces the file.
			if (fl.length() == len)
			{
				RandomAccessFile raf = new RandomAccessFile(fl, "r");
				raf.readFully(key);
				raf.close();
				return key;
			}
		}
		catch (IOException ex)
		{
		}
		mRandom.nextBytes(key);
		try
		{
			if (fl.getParentFile() != null)
				fl.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(fl);
			fos.write(key);
			fos.close();
		}
		catch (IOException ex)
		{
			// Failing to keep the new key is fatal, because data encrypted with it could not be
			// read once this instance is gone.
			throw new IllegalStateException("Key file cannot be written", ex);
		}
		return key;
	}

	static byte[] randomBytes(int len)
	{
		byte[] b = new byte[len];
		mRandom.nextBytes(b);
		return b;
	}

	byte[] getKeyPayload()
	{
		return mKey.getEncoded();
	}

	public boolean matchesPhrase(String phrase)
	{
		return mPhrase != null && mPhrase.equals(phrase);
	}

	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException
	{
		Cipher c = Cipher.getInstance(mTransform);
		c.init(mode, mKey, new IvParameterSpec(iv));
		return c;
	}

	private byte[] seal(byte[] data) throws GeneralSecurityException
	{
		byte[] iv = randomBytes(mIVLength);
		Cipher c = cipher(Cipher.ENCRYPT_MODE, iv);
		// The 4-byte check block is shorter than a cipher block, so update usually returns nothing
		// and doFinal emits the check and data together; head may therefore be null or empty.
		byte[] head = c.update(CHECK);
		byte[] tail = c.doFinal(data);
		int hl = head == null ? 0 : head.length;
		// The layout is IV, then head, then tail. For example, AES with 10 data bytes gives 16 IV
		// bytes plus one 16-byte block (4 check, 10 data, 2 padding), 32 bytes in all.
		byte[] res = Arrays.copyOf(iv, mIVLength + hl + tail.length);
		if (hl > 0)
			System.arraycopy(head, 0, res, mIVLength, hl);
		System.arraycopy(tail, 0, res, mIVLength + hl, tail.length);
		return res;
	}

	private byte[] open(byte[] data, int off)
	{
		try
		{
			// At least an IV and one block must follow the offset, 32 bytes for AES and 16 for
			// DES; shorter input is refused before the cipher runs.
			if (data.length - off < mIVLength * 2)
				return null;
			Cipher c = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(data, off, off + mIVLength));
			byte[] plain = c.doFinal(data, off + mIVLength, data.length - off - mIVLength);
			// A wrong key usually breaks the padding and throws, giving null below; if the padding
			// happens to pass, this check still fails.
			if (plain.length < CHECK.length || !Arrays.equals(CHECK, Arrays.copyOf(plain, CHECK.length)))
				return null;
			return Arrays.copyOfRange(plain, CHECK.length, plain.length);
		}
		catch (GeneralSecurityException ex)
		{
			return null;
		}
	}

	/** Returns null when the text cannot be encrypted. */
	public String encrypt(String text)
	{
		if (text == null)
			return null;
		try
		{
			// NO_WRAP keeps the Base64 on one line, so the prefix and cipher text form a single
			// unbroken string.
			return mPrefix + android.util.Base64.encodeToString(seal(text.getBytes(StandardCharsets.UTF_8)), android.util.Base64.NO_WRAP);
		}
		catch (GeneralSecurityException ex)
		{
			return null;
		}
	}

	/** Returns null for text without this cipher's prefix, bad Base64 or a wrong key. */
	public String decrypt(String text)
	{
		// The prefix test also picks the cipher: text from another cipher class is refused rather
		// than decrypted into garbage.
		if (text == null || !text.startsWith(mPrefix))
			return null;
		try
		{
			byte[] plain = open(android.util.Base64.decode(text.substring(mPrefix.length()), android.util.Base64.NO_WRAP), 0);
			return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
		}
		catch (IllegalArgumentException ex)
		{
			return null;
		}
	}

	public byte[] encrypt(byte[] data)
	{
		if (data == null)
			return null;
		try
		{
			byte[] sealed = seal(data);
			byte[] res = Arrays.copyOf(mBinPrefix, mBinPrefix.length + sealed.length);
			System.arraycopy(sealed, 0, res, mBinPrefix.length, sealed.length);
			return res;
		}
		catch (GeneralSecurityException ex)
		{
			return null;
		}
	}

	public byte[] decrypt(byte[] data)
	{
		if (data == null || data.length < mBinPrefix.length
				|| !Arrays.equals(mBinPrefix, Arrays.copyOf(data, mBinPrefix.length)))
			return null;
		return open(data, mBinPrefix.length);
	}

	public boolean fileConversionSupported()
	{
		return false;
	}

	public void convertFile(FileInputStream in, FileOutputStream out) throws IOException
	{
		try
		{
			beginConversion(out);
			byte[] buf = new byte[8192];
			int n;
			// in is closed in every case, but out is left open for the caller; endConversion has
			// already written the final block to it.
			while ((n = in.read(buf)) != -1)
				convertBytes(buf, n);
			endConversion();
		}
		finally
		{
			in.close();
		}
	}

	public void beginConversion(FileOutputStream out)
	{
		mOut = out;
		mStream = null;
		mHeader = new byte[mBinPrefix.length + mIVLength];
		mHeaderRead = 0;
	}

	/**
	 * The first bytes of a stream fill mHeader, possibly over several calls. Once prefix and IV
	 * are complete, the decrypting cipher starts and the rest of that chunk goes to it. For
	 * example, AES2's 6-byte prefix plus 16-byte IV needs 22 header bytes, so a first chunk of
	 * 8192 gives off 22 and feeds 8170 cipher bytes.
	 */
	public void convertBytes(byte[] buf, int len) throws IOException
	{
		int off = 0;
		if (mStream == null)
		{
			off = Math.min(len, mHeader.length - mHeaderRead);
			System.arraycopy(buf, 0, mHeader, mHeaderRead, off);
			mHeaderRead += off;
			// Not enough bytes for the header yet; wait for the next chunk.
			if (mHeaderRead < mHeader.length)
				return;
			if (!Arrays.equals(mBinPrefix, Arrays.copyOf(mHeader, mBinPrefix.length)))
				throw new IOException("File is not encrypted by this cipher");
			mStream = start(Cipher.DECRYPT_MODE, Arrays.copyOfRange(mHeader, mBinPrefix.length, mHeader.length));
		}
		update(buf, off, len - off);
	}

	public void endConversion() throws IOException
	{
		// No cipher means the header never completed: the file was shorter than prefix plus IV, or
		// the stream was already finished.
		if (mStream == null)
			throw new IOException("Encrypted file is truncated");
		finish();
	}

	public void beginWriting(FileOutputStream out) throws IOException
	{
		mOut = out;
		byte[] iv = randomBytes(mIVLength);
		mStream = start(Cipher.ENCRYPT_MODE, iv);
		// Prefix and IV go out before any cipher text, in the same layout convertBytes expects to
		// read back.
		out.write(mBinPrefix);
		out.write(iv);
	}

	public void writeBytes(byte[] buf, int len) throws IOException
	{
		update(buf, 0, len);
	}

	public void endWriting() throws IOException
	{
		finish();
	}

	private Cipher start(int mode, byte[] iv) throws IOException
	{
		try
		{
			return cipher(mode, iv);
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException(ex);
		}
	}

	private void update(byte[] buf, int off, int len) throws IOException
	{
		byte[] res = mStream.update(buf, off, len);
		if (res != null)
			mOut.write(res);
	}

	private void finish() throws IOException
	{
		try
		{
			// doFinal emits the padded last block, and on decryption checks the padding. The
			// cipher is cleared even on failure, so a fresh begin call is needed before reuse.
			mOut.write(mStream.doFinal());
		}
		catch (GeneralSecurityException ex)
		{
			throw new IOException(ex);
		}
		finally
		{
			mStream = null;
		}
	}
}
