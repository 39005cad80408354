/*
 * Triple DES cryptor built on BaseCryptor in CBC mode with PKCS5 padding; the public constructor
 * reads a 24-byte key from the key file, while clones reuse the key bytes already loaded.
 */
package com.fennolix.crypto;

import com.fennolix.data.appobjects.SecurityConfig;

import java.nio.charset.StandardCharsets;

/**
 * Legacy triple DES; its key is kept in SecurityConfig.getEncKeyPath(). Its text prefix starts with
 * DES's, so SecurityConfig.encrypt leaves its output alone.
 */
public class TripleDES extends BaseCryptor
{
	public static final String ENCRYPTION_CONSTANT = DES.ENCRYPTION_CONSTANT + "{3DES}";
	public static final byte[] ENCRYPTION_CONSTANT_BIN = "{3DES}".getBytes(StandardCharsets.US_ASCII);

	public TripleDES(String passPhrase)
	{
		this(keyFromFile(SecurityConfig.getEncKeyPath(), 24), passPhrase);
	}

	private TripleDES(byte[] key, String passPhrase)
	{
		super("DESede/CBC/PKCS5Padding", "DESede", key, passPhrase, ENCRYPTION_CONSTANT, ENCRYPTION_CONSTANT_BIN);
	}

	public ICryptor getCloned()
	{
		// Built from the current key payload, so a clone never reads the key file again; no pass
		// phrase is passed on.
		return new TripleDES(getKeyPayload(), null);
	}
}
