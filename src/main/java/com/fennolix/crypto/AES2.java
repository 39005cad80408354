/*
 * Current AES cipher. Both public constructors lead to the private one: either the key comes from
 * the AES2 key file, or raw key bytes arrive with no pass phrase, in which case matchesPhrase
 * always answers false.
 */
package com.fennolix.crypto;

import com.fennolix.data.appobjects.SecurityConfig;

import java.nio.charset.StandardCharsets;

/**
 * Current AES cipher for strings, bytes and files. Its key is kept in
 * SecurityConfig.getEncKeyPathAES2(), or, once a PIN is set, unlocked by PINManager and passed in.
 */
public class AES2 extends BaseCryptor
{
	public static final String ENCRYPTION_CONSTANT = "{AES2}";
	public static final byte[] ENCRYPTION_CONSTANT_BIN = ENCRYPTION_CONSTANT.getBytes(StandardCharsets.US_ASCII);

	public AES2(String passPhrase)
	{
		this(keyFromFile(SecurityConfig.getEncKeyPathAES2(), 32), passPhrase);
	}

	public AES2(byte[] keyPayload)
	{
		this(keyPayload, null);
	}

	private AES2(byte[] key, String passPhrase)
	{
		super("AES/CBC/PKCS5Padding", "AES", key, passPhrase, ENCRYPTION_CONSTANT, ENCRYPTION_CONSTANT_BIN);
	}

	/**
	 * Builds a new AES2 over the same key bytes; the pass phrase is not carried over.
	 */
	public ICryptor getCloned()
	{
		return new AES2(getKeyPayload());
	}
}
