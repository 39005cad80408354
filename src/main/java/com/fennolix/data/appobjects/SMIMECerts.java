/*
 * Imports PKCS#12 certificates and keeps each one as a properties file in the app's files
 * directory, one file per use, handed out through a static cache that fills on first request.
 * saveCert writes the Name, Password and Data keys that load reads back. All public methods lock
 * the class, and saving or clearing empties the cache so the next getter rereads the files.
 */
package com.fennolix.data.appobjects;

import android.util.Base64;

import com.fennolix.nitroid.MainApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The user's S/MIME certificates (PKCS#12), one for signing and one for encryption, kept in the
 * app's private files with the certificate password encrypted.
 */
public class SMIMECerts
{
	private static final String SIGNING = "smime_signing.cert", ENCRYPTION = "smime_encryption.cert";

	public String Name;
	/** The PKCS#12 data and its password. */
	public byte[] Data;
	public String Password;

	/**
	 * Cached results of load; a null left by a missing or unreadable file is not remembered, so
	 * each later getter call tries the file again.
	 */
	private static SMIMECerts mSigning = null, mEncryption = null;

	public static synchronized SMIMECerts getActiveSigningCert() {
		if (mSigning == null)
			mSigning = load(SIGNING);
		return mSigning;
	}

	public static synchronized SMIMECerts getActiveEncryptionCert() {
		if (mEncryption == null)
			mEncryption = load(ENCRYPTION);
		return mEncryption;
	}

	public static synchronized void clearCerts() {
		new File(MainApp.Instance.getFilesDir(), SIGNING).delete();
		new File(MainApp.Instance.getFilesDir(), ENCRYPTION).delete();
		mSigning = null;
		mEncryption = null;
	}

	/**
	 * Any exception while reading or decoding returns null, so a damaged file is treated like no
	 * file at all.
	 */
	private static SMIMECerts load(String file) {
		File f = new File(MainApp.Instance.getFilesDir(), file);
		if (!f.exists())
			return null;
		try (FileInputStream in = new FileInputStream(f)) {
			Properties p = new Properties();
			p.load(in);
			SMIMECerts c = new SMIMECerts();
			c.Name = p.getProperty("Name");
			c.Password = SecurityConfig.decrypt(p.getProperty("Password"));
			c.Data = Base64.decode(p.getProperty("Data"), Base64.NO_WRAP);
			return c;
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Imports a PKCS#12 certificate opened with pin (its password) and stores it, under smimePin
	 * when a PIN is chosen, for each use its key allows, listing those uses in purpose. Only the
	 * software store (type 0) exists here.
	 */
	public static synchronized boolean saveCert(String unused, String name, byte[] data, String pin, String smimePin,
			StringBuilder purpose, int certStoreType, StringBuilder err, boolean replace) {
		if (certStoreType != 0) {
			err.append("This certificate store is not available.");
			return false;
		}
		boolean sign = false, encrypt = false;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new ByteArrayInputStream(data), (pin == null ? "" : pin).toCharArray());
			for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
				String al = e.nextElement();
				// Entries holding only a certificate are skipped, so a file without a private key
				// leaves both flags false and fails below.
				if (!ks.isKeyEntry(al))
					continue;
				boolean[] usage = ((X509Certificate) ks.getCertificate(al)).getKeyUsage();
				// Per X.509, key usage bits 0 and 1 (digitalSignature, nonRepudiation) allow
				// signing and bits 2 and 3 (keyEncipherment, dataEncipherment) allow encryption; a
				// certificate without the extension gives null and counts for both.
				sign |= usage == null || usage[0] || usage[1];
				encrypt |= usage == null || usage[2] || usage[3];
				if (smimePin != null)
					ks.setKeyEntry(al, ks.getKey(al, (pin == null ? "" : pin).toCharArray()), smimePin.toCharArray(), ks.getCertificateChain(al));
			}
			// With a new PIN the whole keystore is written out again under it, and that PIN
			// replaces the import password as the one stored beside the data.
			if (smimePin != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ks.store(out, smimePin.toCharArray());
				data = out.toByteArray();
				pin = smimePin;
			}
		} catch (Exception ex) {
			err.append(ex.getMessage());
			return false;
		}
		if (!sign && !encrypt) {
			err.append("The file holds no private key for e-mail.");
			return false;
		}
		purpose.setLength(0);
		try {
			Properties p = new Properties();
			p.setProperty("Name", name == null ? "" : name);
			p.setProperty("Password", SecurityConfig.encrypt(pin == null ? "" : pin));
			p.setProperty("Data", Base64.encodeToString(data, Base64.NO_WRAP));
			// Writes the same properties to each file the key allows; with replace false an
			// existing file is kept and its use is left out of purpose, so a signing-only key
			// imported while smime_signing.cert already exists returns true with purpose empty.
			for (String file : new String[] { sign ? SIGNING : null, encrypt ? ENCRYPTION : null }) {
				if (file == null || (!replace && new File(MainApp.Instance.getFilesDir(), file).exists()))
					continue;
				try (FileOutputStream out = new FileOutputStream(new File(MainApp.Instance.getFilesDir(), file))) {
					p.store(out, null);
				}
				purpose.append(file == SIGNING ? "Email Signing," : "Email Encryption,");
			}
		} catch (Exception ex) {
			err.append(ex.getMessage());
			return false;
		}
		// Dropping the caches makes the next getter read the files just written.
		mSigning = null;
		mEncryption = null;
		return true;
	}
}
