/*
 * S/MIME send and receive on BouncyCastle and mime4j. Outgoing, signStream converts the MIME
 * entity to CRLF line ends, wraps it in multipart/signed with a detached signature, optionally
 * encloses that in an enveloped pkcs7-mime entity for sender and recipients, and writes header
 * plus result to a private file. Incoming, processP7M peels DER, Base64, pkcs7-mime and
 * multipart/signed layers through unwrap until a plain entity remains, then extracts its HTML or
 * plain text body. The S/MIME PIN sits in static fields with its entry time for the timeout check.
 */
package com.fennolix.crypto;

import android.content.Context;

import com.fennolix.data.appobjects.EmailKeys;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.james.mime4j.dom.Body;
import org.apache.james.mime4j.dom.Entity;
import org.apache.james.mime4j.dom.Multipart;
import org.apache.james.mime4j.dom.TextBody;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.stream.MimeConfig;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.util.encoders.Base64;

/**
 * S/MIME on BouncyCastle: signs and encrypts outgoing MIME, decrypts and verifies .p7m content,
 * and keeps the S/MIME PIN for its timeout.
 */
public class SMIMEUtils
{
	// ms, 0 = the PIN does not time out
	public static int mSMIMEPINTimeout = 0;

	/**
	 * One provider instance is handed to every builder through setProvider, so it is never looked
	 * up by name.
	 */
	static final Provider BC = new BouncyCastleProvider();

	private static String mPIN = null;
	/**
	 * Time of the last setValidPIN call, measured against mSMIMEPINTimeout.
	 */
	private static long mPINTime = 0;

	/** null forgets the PIN. */
	public static synchronized void setValidPIN(String pin)
	{
		mPIN = pin;
		// Clearing the PIN also restarts the clock, but hasSMIMEPINExpired treats a null PIN as
		// expired regardless.
		mPINTime = System.currentTimeMillis();
	}

	public static synchronized String getPIN()
	{
		return mPIN;
	}

	/** True when an S/MIME PIN is in use and none was entered within the timeout. */
	public static synchronized boolean hasSMIMEPINExpired()
	{
		RuntimeSettings rts = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance);
		if (rts == null || rts.SMIMEPin == null || rts.SMIMEPin.length() == 0)
			return false;
		// Once an S/MIME PIN is configured, a timeout of 300000 with the last entry 400000 ms ago
		// counts as expired; a timeout of 0 makes only a missing PIN count.
		return mPIN == null || (mSMIMEPINTimeout > 0 && System.currentTimeMillis() - mPINTime > mSMIMEPINTimeout);
	}

	/** Only the soft certificate store exists on this build: no hardware store to open. */
	public static void checkAndInitHardwareProviders(String pin)
	{
	}

	/**
	 * Decrypts and/or verifies a .p7m (DER, Base64 or a MIME entity) and returns the text body of
	 * the content, its type in contentType. pinExpired is set when the content is encrypted; it
	 * returns null then when the PIN has to be asked for. Signers go into signerCerts; null with
	 * verifyError when decryption or verification fails.
	 */
	public static String processP7M(String stagedPath, StringBuilder contentType, ArrayList<X509Certificate> signerCerts,
			BoolWrapper pinExpired, MailMessage msg, StringBuilder verifyError)
	{
		try
		{
			byte[] data = readFile(stagedPath);
			// unwrap recurses through Base64 and pkcs7-mime itself, so one pass can peel several
			// wrappers; after four passes without reaching a plain entity, the loop ends and null
			// is returned.
			for (int layer = 0; layer < 4; layer++)
			{
				byte[] inner = unwrap(data, signerCerts, pinExpired, verifyError);
				if (inner == null)
					return null;
				// unwrap returns the very same array for a plain entity, so reference equality
				// marks the innermost layer.
				if (inner == data)
					return textBody(data, contentType);
				data = inner;
			}
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception processing S/MIME content", ex);
			verifyError.append(ex.getMessage());
		}
		return null;
	}

	/**
	 * Signs (clear-signed) and/or encrypts the MIME entity in the files-dir file mimeFile as the
	 * message asks, and writes header + result to a new file whose name it returns; null on failure.
	 */
	public static String signStream(MailMessage msg, String mimeFile, StringBuilder header)
	{
		try
		{
			// Line ends become CRLF before signing, so the signed bytes are exactly the ones
			// written out.
			byte[] entity = canonical(readFile(MainApp.Instance.getFileStreamPath(mimeFile).getAbsolutePath()));
			if (msg.getSigned())
			{
				StringBuilder err = new StringBuilder();
				// A null PIN makes getKeyEntry use the certificate's stored password.
				KeyStore.PrivateKeyEntry key = BaseCertStorageProvider.getKeyEntry(SMIMECerts.getActiveSigningCert(), null, err);
				if (key == null)
				{
					CallLogger.Log("S/MIME signing key unavailable: " + err);
					return null;
				}
				entity = sign(entity, key);
			}
			// Encryption wraps the already signed entity, which puts the signature inside the
			// envelope.
			if (msg.getEncrypted())
			{
				List<X509Certificate> to = recipientCerts(msg);
				// A recipient without a certificate aborts the whole send instead of being left
				// out.
				if (to == null)
					return null;
				entity = encrypt(entity, to);
			}
			String outName = "smime_" + mimeFile;
			FileOutputStream fos = MainApp.Instance.openFileOutput(outName, Context.MODE_PRIVATE);
			fos.write(header.toString().getBytes(StandardCharsets.UTF_8));
			fos.write(entity);
			fos.close();
			return outName;
		}
		catch (Exception ex)
		{
			CallLogger.Log("Exception in S/MIME signing", ex);
			return null;
		}
	}

	/** multipart/signed entity: the content and its detached signature. */
	static byte[] sign(byte[] entity, KeyStore.PrivateKeyEntry key) throws Exception
	{
		X509Certificate cert = (X509Certificate) key.getCertificate();
		// EC keys sign with ECDSA; every other key algorithm goes through RSA.
		String alg = key.getPrivateKey().getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
				.build(new JcaContentSignerBuilder(alg).setProvider(BC).build(key.getPrivateKey()), cert));
		gen.addCertificates(new JcaCertStore(Arrays.asList(key.getCertificateChain())));
		// false leaves the content out of the CMS structure: the content travels as the first MIME
		// part and the signature as the second.
		byte[] sig = gen.generate(new CMSProcessableByteArray(entity), false).getEncoded();

		// A fresh UUID without dashes gives each message its own boundary.
		String boundary = "----=_smime_" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\""
				+ boundary + "\"\r\n\r\nThis is an S/MIME signed message\r\n\r\n--" + boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
		// The entity goes between the boundaries byte for byte as signed; any change here would
		// break verification.
		out.write(entity);
		out.write(("\r\n--" + boundary + "\r\nContent-Type: application/pkcs7-signature; name=smime.p7s\r\n"
				+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7s\r\n\r\n"
				+ base64Lines(sig) + "--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}

	/** application/pkcs7-mime enveloped-data entity (AES-128) readable by each certificate's owner. */
	static byte[] encrypt(byte[] entity, List<X509Certificate> to) throws Exception
	{
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		for (X509Certificate cert : to)
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert).setProvider(BC));
		byte[] der = gen.generate(new CMSProcessableByteArray(entity),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).setProvider(BC).build()).getEncoded();
		return ("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
				+ "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n\r\n"
				+ base64Lines(der)).getBytes(StandardCharsets.US_ASCII);
	}

	// certificates of every recipient and of the sender; null (logged) when one is missing
	private static List<X509Certificate> recipientCerts(MailMessage msg) throws Exception
	{
		List<X509Certificate> res = new ArrayList<X509Certificate>();
		StringBuilder err = new StringBuilder();
		// The sender's own certificate is added so the sender's key can open the result; without a
		// key entry it is left out without notice.
		KeyStore.PrivateKeyEntry own = BaseCertStorageProvider.getKeyEntry(SMIMECerts.getActiveEncryptionCert(), null, err);
		if (own != null)
			res.add((X509Certificate) own.getCertificate());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		EmailKeys keys = new EmailKeys();
		for (String list : new String[] { msg.StrTo, msg.StrCC, msg.StrBCC })
		{
			if (list == null)
				continue;
			for (Addressee a : Addressee.ParseAddresses(list))
			{
				byte[] certs = keys.getkey(BaseServiceProvider.getAppDatabase(), a.Email);
				if (certs == null)
				{
					CallLogger.Log("S/MIME: no certificate for " + a.Email);
					return null;
				}
				// One stored blob may hold several certificates, and every one becomes a
				// recipient.
				for (Certificate c : cf.generateCertificates(new ByteArrayInputStream(certs)))
					res.add((X509Certificate) c);
			}
		}
		return res;
	}

	private static byte[] decrypt(CMSEnvelopedData ed, KeyStore.PrivateKeyEntry key, StringBuilder err) throws Exception
	{
		if (key == null)
			return null;
		// The recipient info is looked up by the own certificate; a message encrypted only for
		// others gives null with a reason.
		RecipientInformation ri = ed.getRecipientInfos().get(new JceKeyTransRecipientId((X509Certificate) key.getCertificate()));
		if (ri == null)
		{
			err.append("The message is not encrypted for this certificate");
			return null;
		}
		return ri.getContent(new JceKeyTransEnvelopedRecipient(key.getPrivateKey()).setProvider(BC));
	}

	private static boolean verify(CMSSignedData sd, ArrayList<X509Certificate> signerCerts, StringBuilder err) throws Exception
	{
		Store<X509CertificateHolder> certs = sd.getCertificates();
		// No signers means failure. Otherwise every signer must verify, and all signer
		// certificates found are collected even when one fails.
		boolean ok = !sd.getSignerInfos().getSigners().isEmpty();
		for (SignerInformation si : sd.getSignerInfos().getSigners())
		{
			Collection<X509CertificateHolder> match = certs.getMatches(si.getSID());
			if (match.isEmpty())
			{
				err.append("Signer certificate not found");
				// A missing signer certificate stops at once, leaving any certificates already
				// added in signerCerts.
				return false;
			}
			X509CertificateHolder holder = match.iterator().next();
			signerCerts.add(new JcaX509CertificateConverter().setProvider(BC).getCertificate(holder));
			if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(BC).build(holder)))
				ok = false;
		}
		if (!ok)
			err.append("The signature does not verify");
		return ok;
	}

	/**
	 * One layer of data (DER, Base64, a pkcs7-mime or a multipart/signed entity) decrypted or
	 * verified; data itself when it is a plain entity, null on failure or when the PIN is needed.
	 */
	private static byte[] unwrap(byte[] data, ArrayList<X509Certificate> signerCerts, BoolWrapper pinExpired, StringBuilder err)
			throws Exception
	{
		// 0x30 is the DER SEQUENCE tag that opens a CMS ContentInfo.
		if (data.length > 0 && data[0] == 0x30)
		{
			ContentInfo ci = ContentInfo.getInstance(ASN1Primitive.fromByteArray(data));
			if (CMSObjectIdentifiers.envelopedData.equals(ci.getContentType()))
			{
				// Set for any enveloped layer, whether or not the PIN is still valid, to tell the
				// caller the content was encrypted.
				pinExpired.Value = true;
				if (hasSMIMEPINExpired())
					return null;
				return decrypt(new CMSEnvelopedData(data), BaseCertStorageProvider.getKeyEntry(
						SMIMECerts.getActiveEncryptionCert(), null, err), err);
			}
			// Any ContentInfo other than enveloped data is read as signed data carrying its
			// content inside.
			CMSSignedData sd = new CMSSignedData(data);
			return verify(sd, signerCerts, err) ? (byte[]) sd.getSignedContent().getContent() : null;
		}
		String text = new String(data, StandardCharsets.ISO_8859_1);
		// Headers end at the first blank line, with CRLF tried first and bare LF as fallback;
		// bodyAt skips the blank line itself.
		int split = text.indexOf("\r\n\r\n");
		int bodyAt = split + 4;
		if (split < 0)
		{
			split = text.indexOf("\n\n");
			bodyAt = split + 2;
		}
		// With no blank line there are no headers, so type stays empty.
		String type = split < 0 ? "" : header(text.substring(0, split), "content-type");
		String lower = type.toLowerCase();
		if (lower.startsWith("multipart/signed"))
		{
			String sep = "--" + param(type, "boundary");
			// Content starts on the line after the first boundary in the body and ends before the
			// line break, CRLF or LF, that precedes the next boundary. For example, "...X\r\n--b"
			// ends the content right after X.
			int contentAt = text.indexOf('\n', text.indexOf(sep, bodyAt)) + 1;
			int next = text.indexOf(sep, contentAt);
			int contentEnd = text.charAt(next - 2) == '\r' ? next - 2 : next - 1;
			byte[] content = Arrays.copyOfRange(data, contentAt, contentEnd);
			// The signature part runs from the line after the second boundary to the closing one;
			// the text after its blank line is the Base64 detached signature.
			String sigPart = text.substring(text.indexOf('\n', next) + 1, text.indexOf(sep, next + sep.length()));
			int sigBody = sigPart.indexOf("\r\n\r\n") >= 0 ? sigPart.indexOf("\r\n\r\n") : sigPart.indexOf("\n\n");
			// Content is cut from data rather than from the text, and the offsets agree because
			// ISO-8859-1 maps each byte to one char.
			CMSSignedData sd = new CMSSignedData(new CMSProcessableByteArray(content), Base64.decode(sigPart.substring(sigBody).trim()));
			return verify(sd, signerCerts, err) ? content : null;
		}
		if (lower.contains("pkcs7-mime"))
			return unwrap(Base64.decode(text.substring(bodyAt).trim()), signerCerts, pinExpired, err);
		// Only text with no headers, made up of Base64 characters and whitespace, is treated as
		// raw Base64.
		if (split < 0 && text.trim().matches("[A-Za-z0-9+/=\\s]+"))
			return unwrap(Base64.decode(text.trim()), signerCerts, pinExpired, err);
		return data;
	}

	private static String header(String headers, String name)
	{
		// Folded header lines are joined first, so a Content-Type continued on the next line is
		// read whole.
		for (String line : headers.replaceAll("\r?\n[ \t]+", " ").split("\r?\n"))
		{
			int c = line.indexOf(':');
			if (c > 0 && line.substring(0, c).trim().equalsIgnoreCase(name))
				return line.substring(c + 1).trim();
		}
		return "";
	}

	private static String param(String value, String name)
	{
		for (String p : value.split(";"))
		{
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name))
				return p.substring(eq + 1).trim().replace("\"", "");
		}
		return "";
	}

	// the HTML, else the plain text part of the entity
	private static String textBody(byte[] entity, StringBuilder contentType) throws Exception
	{
		DefaultMessageBuilder builder = new DefaultMessageBuilder();
		builder.setMimeEntityConfig(MimeConfig.PERMISSIVE);
		Entity root = builder.parseMessage(new ByteArrayInputStream(entity));
		for (String type : new String[] { "text/html", "text/plain" })
		{
			// HTML wins over plain text, and parts with an attachment disposition are never
			// chosen.
			TextBody body = findText(root, type);
			if (body != null)
			{
				contentType.append(type);
				Reader r = body.getReader();
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				int n;
				while ((n = r.read(buf)) != -1)
					sb.append(buf, 0, n);
				r.close();
				return sb.toString();
			}
		}
		// With no text part, the result is an empty body labelled text/plain.
		contentType.append("text/plain");
		return "";
	}

	private static TextBody findText(Entity e, String type)
	{
		Body b = e.getBody();
		// Multiparts are searched depth-first in part order, and the first match wins.
		if (b instanceof Multipart)
		{
			for (Entity part : ((Multipart) b).getBodyParts())
			{
				TextBody t = findText(part, type);
				if (t != null)
					return t;
			}
		}
		else if (b instanceof TextBody && type.equalsIgnoreCase(e.getMimeType()) && !"attachment".equalsIgnoreCase(e.getDispositionType()))
			return (TextBody) b;
		return null;
	}

	private static byte[] canonical(byte[] data)
	{
		// ISO-8859-1 round-trips every byte, so only line ends change: "a\nb\r\n" becomes
		// "a\r\nb\r\n".
		return new String(data, StandardCharsets.ISO_8859_1).replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String base64Lines(byte[] data)
	{
		String s = Base64.toBase64String(data);
		StringBuilder sb = new StringBuilder();
		// Base64 is cut into 76-character lines ending in CRLF, as in MIME bodies; for example,
		// 100 characters give lines of 76 and 24.
		for (int i = 0; i < s.length(); i += 76)
			sb.append(s, i, Math.min(s.length(), i + 76)).append("\r\n");
		return sb.toString();
	}

	private static byte[] readFile(String path) throws Exception
	{
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		try
		{
			byte[] b = new byte[(int) raf.length()];
			raf.readFully(b);
			return b;
		}
		finally
		{
			raf.close();
		}
	}
}
