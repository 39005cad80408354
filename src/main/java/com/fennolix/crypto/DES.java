/*
 * Legacy DES cipher for reading old data. Its 8-byte key is the first 8 bytes of the SHA-256 hash
 * of the pass phrase, and BaseCryptor does the rest under the "{DES}" prefix.
 */
package com.fennolix.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Legacy single DES, kept to read old data. Its key comes from the pass phrase alone.
 */
public class DES extends BaseCryptor
{
	public static final String ENCRYPTION_CONSTANT = "{DES}";

	public DES(String passPhrase)
	{
		super("DES/CBC/PKCS5Padding", "DES", phraseKey(passPhrase), passPhrase, ENCRYPTION_CONSTANT,
				ENCRYPTION_CONSTANT.getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] phraseKey(String passPhrase)
	{
		try
		{
			// String.valueOf turns a null phrase into the text "null", so a null phrase still
			// yields a key rather than throwing.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(passPhrase).getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(hash, 8);
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
