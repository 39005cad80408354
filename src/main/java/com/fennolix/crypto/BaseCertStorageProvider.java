/*
 * Opens the S/MIME private key from the soft certificate store. validatePIN rejects any store type
 * but 0 and picks a default certificate. getKeyEntry loads the certificate's PKCS#12 data with the
 * PIN or the stored password and returns its first key entry. Failures come back as null or false,
 * with the reason appended to the caller's StringBuilder.
 */
package com.fennolix.crypto;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.nitroid.helpers.CallLogger;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Enumeration;

/**
 * Access to the S/MIME certificate stores. Only the soft store exists: the PKCS#12 kept by
 * SMIMECerts, whose password is the S/MIME PIN. No hardware (smart card) store is supported.
 */
public class BaseCertStorageProvider
{
	public static void getAvailableHardwareProvider()
	{
		CallLogger.Log("No hardware certificate store available, using the soft store");
	}

	/**
	 * True when the PIN opens the private key of cert (null: the active encryption, else signing
	 * certificate) in the soft store (ap.CertStoreType 0); false with a reason in err otherwise.
	 */
	public static boolean validatePIN(SMIMECerts cert, AccountParameters ap, String pin, StringBuilder err)
	{
		// Store type 0 is the soft store; any other type fails before a certificate is looked up.
		if (ap != null && ap.CertStoreType != 0)
		{
			err.append("This certificate store is not available");
			return false;
		}
		if (cert == null)
			cert = SMIMECerts.getActiveEncryptionCert() != null ? SMIMECerts.getActiveEncryptionCert() : SMIMECerts.getActiveSigningCert();
		// A null PIN fails without touching the store; any reason from getKeyEntry stays in err
		// for the caller.
		return pin != null && getKeyEntry(cert, pin, err) != null;
	}

	/**
	 * The first private key with its certificate in cert's store, opened with pin (null: the
	 * stored password); null with err on failure.
	 */
	static KeyStore.PrivateKeyEntry getKeyEntry(SMIMECerts cert, String pin, StringBuilder err)
	{
		if (cert == null)
		{
			err.append("No certificate is installed");
			return null;
		}
		try
		{
			// One password opens both the PKCS#12 file and its key entry; with no PIN and no
			// stored password, an empty one is tried.
			char[] pw = (pin != null ? pin : cert.Password == null ? "" : cert.Password).toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(cert.Data), pw);
			// Only the first alias holding a key is returned; certificate-only entries are
			// skipped.
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();
				if (ks.isKeyEntry(alias))
					return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection(pw));
			}
			err.append("The certificate has no private key");
		}
		catch (Exception ex)
		{
			CallLogger.Log("Cannot open the certificate store", ex);
			err.append(ex.getMessage());
		}
		return null;
	}
}
