/*
 * Legacy AES string and byte cipher. It binds BaseCryptor to AES-CBC with a 32-byte key, read from
 * the AES key file or created there on first use, and marks its output with the "{AES}" prefix.
 */
package com.fennolix.crypto;

import com.fennolix.data.appobjects.SecurityConfig;

import java.nio.charset.StandardCharsets;

/**
 * Legacy AES for strings and bytes; its key is kept in SecurityConfig.getEncKeyPathAES().
 */
public class AES extends BaseCryptor
{
	public static final String ENCRYPTION_CONSTANT = "{AES}";
	public static final byte[] ENCRYPTION_CONSTANT_BIN = ENCRYPTION_CONSTANT.getBytes(StandardCharsets.US_ASCII);

	public AES(String passPhrase)
	{
		super("AES/CBC/PKCS5Padding", "AES", keyFromFile(SecurityConfig.getEncKeyPathAES(), 32), passPhrase,
				ENCRYPTION_CONSTANT, ENCRYPTION_CONSTANT_BIN);
	}
}
