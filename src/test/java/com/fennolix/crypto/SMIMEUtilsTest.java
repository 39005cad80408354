/*
 * Checks the S/MIME round trip: importing a PKCS#12 identity, signing and encrypting an outgoing
 * mail to a stored recipient certificate, and reading it back. It also checks three failures:
 * tampered content, a message for someone else, and a recipient with no certificate. makeKey
 * builds throwaway identities. process writes raw bytes to a file, because processP7M reads from a
 * path. Both the signing identity and bob's certificate sit in the shared app store, so later
 * steps depend on the earlier saves.
 */
package com.fennolix.crypto;

import static org.junit.Assert.*;

import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.EmailKeys;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.nitroid.MainApp;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SMIMEUtilsTest
{
	/**
	 * Builds a self-signed 2048-bit RSA identity with serial 10, valid from one hour before now
	 * until one day after.
	 */
	private static KeyStore.PrivateKeyEntry makeKey(String cn) throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Name n = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.TEN,
				new Date(now - 3600000), new Date(now + 86400000), n, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		return new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {c});
	}

	/**
	 * processP7M fills ct, signers, pe and err as outputs. It returns the decoded body, or null on
	 * failure.
	 */
	private static String process(String name, byte[] data, StringBuilder ct, ArrayList<X509Certificate> signers,
			BoolWrapper pe, StringBuilder err) throws Exception
	{
		File f = new File(MainApp.Instance.getFilesDir(), name);
		Files.write(f.toPath(), data);
		return SMIMEUtils.processP7M(f.getPath(), ct, signers, pe, new MailMessage(), err);
	}

	@Test
	public void signedAndEncryptedToATestCertificateDecryptsAndVerifies() throws Exception
	{
		KeyStore.PrivateKeyEntry me = makeKey("me");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setKeyEntry("k", me.getPrivateKey(), "pfxpw".toCharArray(), me.getCertificateChain());
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "pfxpw".toCharArray());
		StringBuilder purpose = new StringBuilder(), err = new StringBuilder();
		// A wrong PFX password is refused before the correct one is saved.
		assertFalse(SMIMECerts.saveCert(null, "me", p12.toByteArray(), "wrong", null, purpose, 0, err, true));
		assertTrue(err.toString(), SMIMECerts.saveCert(null, "me", p12.toByteArray(), "pfxpw", null, purpose, 0, err, true));
		// The stored identity is then guarded by the same PFX password.
		assertTrue(BaseCertStorageProvider.validatePIN(null, new AccountParameters(), "pfxpw", new StringBuilder()));
		assertFalse(BaseCertStorageProvider.validatePIN(null, new AccountParameters(), "nope", new StringBuilder()));

		KeyStore.PrivateKeyEntry bob = makeKey("bob");
		// Bob's certificate is registered for his address, valid from the epoch to Long.MAX_VALUE
		// / 2. It is what encryption to him looks up.
		EmailKeys.updateKey(BaseServiceProvider.getAppDatabase(), "bob@example.org", bob.getCertificate().getEncoded(), true,
				new Date(0), new Date(Long.MAX_VALUE / 2));
		// The body is quoted-printable UTF-8 HTML, so the read-back proves the transfer encoding
		// is undone.
		Files.write(MainApp.Instance.getFileStreamPath("sendmail.txt").toPath(), ("Content-Type: text/html; charset=utf-8\n"
				+ "Content-Transfer-Encoding: quoted-printable\n\n<b>Hi =C3=A4</b>\n").getBytes());
		MailMessage m = new MailMessage();
		m.setSigned(true);
		m.setEncrypted(true);
		m.StrTo = "Bob <bob@example.org>";
		// signStream returns the name of the file it wrote, read back via getFileStreamPath.
		String out = SMIMEUtils.signStream(m, "sendmail.txt", new StringBuilder("To: bob@example.org\r\nMIME-Version: 1.0\r\n"));
		assertNotNull(out);

		StringBuilder ct = new StringBuilder();
		ArrayList<X509Certificate> signers = new ArrayList<X509Certificate>();
		BoolWrapper pe = new BoolWrapper();
		// Readable here because the sender's own key can decrypt. The signer reported is the
		// imported certificate, and pe comes back true.
		String body = process("in.p7m", Files.readAllBytes(MainApp.Instance.getFileStreamPath(out).toPath()), ct, signers, pe, err);
		assertEquals("<b>Hi ä</b>", body.trim());
		assertEquals("text/html", ct.toString());
		assertEquals(me.getCertificate(), signers.get(0));
		assertTrue(pe.Value);

		// tampered signed content does not verify
		byte[] signed = SMIMEUtils.sign("Content-Type: text/plain\r\n\r\nhello\r\n".getBytes(), me);
		err.setLength(0);
		// One changed letter inside signed content makes processing return null with an error
		// message.
		assertNull(process("s.eml", new String(signed).replace("hello", "hellO").getBytes(), ct, signers, pe, err));
		assertTrue(err.length() > 0);
		// encrypted for bob alone: not readable here
		err.setLength(0);
		// A message encrypted only to bob has no recipient this store holds a key for.
		assertNull(process("b.p7m", SMIMEUtils.encrypt("Content-Type: text/plain\r\n\r\nx".getBytes(),
				Arrays.asList((X509Certificate) bob.getCertificate())), ct, signers, pe, err));
		assertTrue(err.length() > 0);
		// a recipient without a certificate stops the send
		m.StrTo = "carol@example.org";
		// signStream returns null when any recipient lacks a certificate.
		assertNull(SMIMEUtils.signStream(m, "sendmail.txt", new StringBuilder()));
	}
}
