/*
 * Covers the remaining mail paths: fetching older mail with cut bodies and downloading the rest,
 * junk and move from the list and the message, signed and encrypted S/MIME mail, saving an
 * attachment, and the address book search in compose. RuntimeSettings outlives each test, so setUp
 * records ToolbarButtonMask and tearDown restores it, clears the S/MIME PIN and clears the stored
 * certificates. Much of the work ends on other threads, so the tests poll: until() sleeps and
 * idles up to 200 times, and the fetch loops call settle() up to 100 times. Keys and certificates
 * are made on the fly with the JDK and Bouncy Castle, mailed in through ServerPeek.send, and then
 * synced.
 */
package com.fennolix.nitroid;

import static com.fennolix.nitroid.MailTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.fennolix.crypto.SMIMEUtils;
import com.fennolix.data.appobjects.AttachmentInfo;
import com.fennolix.data.appobjects.RuntimeSettings;
import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.easserver.EasServer;
import com.fennolix.easserver.ServerPeek;
import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.helpers.Addressee;
import com.fennolix.servicemanager.BaseServiceProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Further mail jobs: older mail, the full download of a cut body, junk, S/MIME, attachment save, the address book. */
@RunWith(RobolectricTestRunner.class)
public class EmailMoreTest
{
	private TestAccount t;
	/**
	 * ToolbarButtonMask as it was before the test, restored in tearDown.
	 */
	private int mMask;

	@Before
	public void setUp() throws Exception
	{
		t = account();
		mMask = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance).ToolbarButtonMask;
	}

	@After
	public void tearDown()
	{
		RuntimeSettings r = RuntimeSettings.loadRuntimeSettingsIfNotLoaded(MainApp.Instance); // kept between tests
		r.ToolbarButtonMask = mMask;
		r.SMIMEPin = null;
		SMIMECerts.clearCerts();
	}

	/** alice's account on a stand-in whose mailboxes also have a Junk E-mail folder (ServerId 10). */
	private void withJunk() throws Exception
	{
		// The seed is copied with one extra folder line. A new EasServer is started on that copy,
		// and the account is recreated against it, replacing the account from setUp.
		Path seed = Files.createTempFile("seed", ".txt");
		Files.write(seed, (new String(Files.readAllBytes(Paths.get(TestAccount.SEED))) + "folder 10 12 Junk E-mail\n").getBytes());
		t = TestAccount.create("alice", EasServer.start(0, seed.toString()));
		t.bsp.mAccountParams.MaxDays = 0;
		// The sync loads the new folder list, Junk E-mail included, before the test opens the
		// list.
		t.sync();
	}

	private ViewMessage open(String subject)
	{
		// Opens ViewMessage on the local id of the mail with that subject.
		Intent i = new Intent("windroid.VIEW_MESSAGE").putExtra("windroid.extra.ITEM_ID", id(subject));
		return Robolectric.buildActivity(ViewMessage.class, i).setup().get();
	}

	private static String shown(ViewMessage m)
	{
		// Returns the HTML last loaded into the message's web view.
		return shadowOf(m.mCustomWebView).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void olderMailIsFetchedCutAndTheRestDownloaded() throws Exception
	{
		// Both values are saved to the app database, where the fetch reads them.
		t.bsp.mAccountParams.MaxDays = 30;
		t.bsp.mAccountParams.EmailDownloadSize = 10; // download size "headers only"
		t.bsp.mAccountParams.save(BaseServiceProvider.getAppDatabase(), "");
		ViewEmail v = Robolectric.buildActivity(ViewEmail.class, new Intent("windroid.VIEW_EMAILLIST")).setup().get();
		shadowOf(v).clickMenuItem(R.id.mnuEmailFetch);
		DlgGetNumber d = (DlgGetNumber) ShadowDialog.getLatestDialog();
		ViewGroup lay = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) lay.getChildAt(2)).setText("30");
		lay.getChildAt(3).performClick();
		// Polls until the mail is back with TruncatedBodySize 1, the value a cut body gets here,
		// for at most 100 settle() rounds.
		for (int i = 0; i < 100 && (mid("Quarterly report") == null || msg("Quarterly report").TruncatedBodySize != 1); i++)
			settle(); // the fetch thread starts the refresh
		assertEquals(3, ((ListView) v.findViewById(R.id.lstEmails)).getCount());
		assertEquals(1, msg("Quarterly report").TruncatedBodySize);

		ViewMessage m = open("Quarterly report");
		// The cut body lacks the text, and BtnFetchRest is shown so it can be downloaded.
		assertFalse(shown(m).contains("quarterly figures"));
		assertEquals(View.VISIBLE, m.findViewById(R.id.BtnFetchRest).getVisibility());
		m.findViewById(R.id.BtnFetchRest).performClick();
		for (int i = 0; i < 100 && !shown(m).contains("the quarterly figures are attached"); i++)
			settle(); // the download runs on its own thread
		// After the download TruncatedBodySize is back to 0 and the full text is on the page.
		assertEquals(0, msg("Quarterly report").TruncatedBodySize);
		assertTrue(shown(m).contains("the quarterly figures are attached"));
	}

	@Test
	public void junkFromTheListAndTheMessageAndMoveFromTheMessage() throws Exception
	{
		withJunk();
		ViewEmail v = Robolectric.buildActivity(ViewEmail.class, new Intent("windroid.VIEW_EMAILLIST")).setup().get();
		assertEquals(View.VISIBLE, v.findViewById(R.id.BtnJunk).getVisibility());
		// Junk from the list's context menu comes first, then junk and move from the message
		// toolbar, each confirmed with yes().
		v.onContextItemSelected(ctx(R.string.cmenu_email_junk, id("Lunch on Friday?")));
		yes();

		RuntimeSettings.loadRuntimeSettingsIfNotLoaded(v).ToolbarButtonMask |= 0xC0; // toolbar: move, junk
		ViewMessage m = open("Quarterly report");
		assertEquals(View.VISIBLE, m.findViewById(R.id.BtnJunk).getVisibility());
		m.findViewById(R.id.BtnJunk).performClick();
		yes();
		m = open("Design review");
		assertEquals(View.VISIBLE, m.findViewById(R.id.BtnMove).getVisibility());
		m.findViewById(R.id.BtnMove).performClick();
		// The folder dialog row named Deleted Items is clicked, as the list test's pick() does.
		ListView fl = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lstFolders);
		for (int i = 0; i < fl.getCount(); i++)
			if (fl.getItemAtPosition(i).toString().equals("Deleted Items"))
				fl.performItemClick(null, i, i);
		yes();
		refresh();
		// One refresh carries all three changes: both junked mails land in folder 10, the moved
		// one in folder 3, and the inbox ends up empty.
		assertEquals("", ServerPeek.folder(t.port, "alice", "1"));
		String junk = ServerPeek.folder(t.port, "alice", "10");
		assertTrue(junk, junk.contains("Lunch on Friday?") && junk.contains("Quarterly report"));
		assertTrue(ServerPeek.folder(t.port, "alice", "3").contains("Design review"));
	}

	/**
	 * Polls the condition every 50 ms and idles the main looper each time so posted results land.
	 * It gives up without failing after 200 tries, about 10 seconds, so callers assert afterwards.
	 */
	private static void until(java.util.function.BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Waits for a shown DlgGetString, types pin into the layout's second child and presses the
	 * first button in its fourth child.
	 */
	private static void enterPIN(String pin) throws Exception
	{
		until(() -> ShadowDialog.getLatestDialog() instanceof DlgGetString && ShadowDialog.getLatestDialog().isShowing());
		ViewGroup lay = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((EditText) lay.getChildAt(1)).setText(pin);
		((ViewGroup) lay.getChildAt(3)).getChildAt(0).performClick();
	}

	private static KeyPair keys() throws Exception
	{
		// A fresh 2048-bit RSA pair for each call.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	private static X509Certificate cert(KeyPair kp, String cn) throws Exception
	{
		// Self-signed: subject and issuer are the same CN and the serial is 10. It is valid from
		// one hour (3600000 ms) before now to one day (86400000 ms) after, and it is signed with
		// the pair's own private key.
		X500Name n = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.TEN,
			new Date(now - 3600000), new Date(now + 86400000), n, kp.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
	}

	/** ViewMessage on the one S/MIME mail (flag 128) of the database, found so as its subject is kept encrypted there. */
	private static ViewMessage openSMIME()
	{
		// MessageFlags & 128 is non-zero for any row with that bit set, and the first such row is
		// opened.
		try (Cursor k = BaseServiceProvider.getAppDatabase().rawQuery("select _id from ND_MailMessage where MessageFlags & 128", null))
		{
			assertTrue(k.moveToFirst());
			Intent i = new Intent("windroid.VIEW_MESSAGE").putExtra("windroid.extra.ITEM_ID", k.getLong(0));
			return Robolectric.buildActivity(ViewMessage.class, i).setup().get();
		}
	}

	@Test
	public void signedMailFromAnotherDeviceShowsAsSigned() throws Exception
	{
		KeyPair kp = keys();
		String part = "Content-Type: text/plain\r\n\r\nSigned by Bob.";
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		// generate(…, false) gives a detached signature: the signed text travels as the first MIME
		// part, and smime.p7s carries only the signature.
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), cert(kp, "bob")));
		byte[] p7s = g.generate(new CMSProcessableByteArray(part.getBytes()), false).getEncoded();
		// The first part is sent byte for byte as it was signed, so the signature still matches
		// the text.
		ServerPeek.send(t.port, "bob", "To: alice@example.com\r\nSubject: Signed\r\nMIME-Version: 1.0\r\nContent-Type: multipart/signed; "
			+ "protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=b\r\n\r\n--b\r\n" + part + "\r\n--b\r\n"
			+ "Content-Type: application/pkcs7-signature; name=smime.p7s\r\nContent-Disposition: attachment; filename=smime.p7s\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(p7s) + "\r\n--b--\r\n");
		t.sync();
		ViewMessage m = openSMIME();
		// A valid signature shows BtnSigning, and the signed text is displayed.
		assertEquals(View.VISIBLE, m.findViewById(R.id.BtnSigning).getVisibility());
		assertTrue(shown(m), shown(m).contains("Signed by Bob."));
	}

	@Test
	public void encryptedMailIsDecryptedWithThePIN() throws Exception
	{
		// alice's certificate, mailed as a .p12 under "secret" and imported with the PIN 1234
		KeyPair kp = keys();
		X509Certificate c = cert(kp, "alice");
		// Key and certificate are stored as PKCS12 under the password secret, which the import
		// later asks for.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setKeyEntry("k", kp.getPrivate(), "secret".toCharArray(), new Certificate[] { c });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "secret".toCharArray());
		ServerPeek.send(t.port, "bob", "To: alice@example.com\r\nSubject: Certificate\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\nContent-Type: text/plain\r\n\r\nYours.\r\n--b\r\n"
			+ "Content-Type: application/x-pkcs12\r\nContent-Disposition: attachment; filename=alice.p12\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(p12.toByteArray()) + "\r\n--b--\r\n");
		CMSEnvelopedDataGenerator g = new CMSEnvelopedDataGenerator();
		// The body is enveloped for alice's certificate with AES-128-CBC, so only the private key
		// inside the .p12 can open it.
		g.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(c));
		byte[] p7m = g.generate(new CMSProcessableByteArray("Content-Type: text/plain\r\n\r\nThe secret plan.\r\n".getBytes()),
			new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
		ServerPeek.send(t.port, "bob", "To: alice@example.com\r\nSubject: Secret\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
			+ "Content-Disposition: attachment; filename=smime.p7m\r\nContent-Transfer-Encoding: base64\r\n\r\n"
			+ Base64.getMimeEncoder().encodeToString(p7m) + "\r\n");
		t.sync();
		ViewAttachments a = Robolectric.buildActivity(ViewAttachments.class, new Intent("windroid.VIEW_ATTACHMENTS")
			.putExtra("windroid.extra.ITEM_ID", id("Certificate"))).setup().get();
		// The .p12 attachment is downloaded before it is imported; the list holds it at position
		// 0.
		a.onContextItemSelected(ctx(R.string.cmenu_attachment_download, 0));
		until(() -> ((AttachmentInfo) ((ListView) a.findViewById(R.id.lstAttachments)).getItemAtPosition(0)).isDownloaded);
		a.onContextItemSelected(ctx(R.string.import_certificate, 0));
		enterPIN("secret");
		// After the file password the app asks for a new PIN: tick the checkbox, enter the PIN
		// twice, and press the layout's eighth child.
		until(() -> ShadowDialog.getLatestDialog() instanceof DlgSetSMIMEPIN);
		ViewGroup pin = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((CheckBox) pin.getChildAt(0)).setChecked(true);
		((EditText) pin.getChildAt(1)).setText("1234");
		((EditText) pin.getChildAt(2)).setText("1234");
		pin.getChildAt(7).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SMIMEUtils.setValidPIN(null); // a new session: the PIN is asked for again
		ViewMessage m = openSMIME();
		enterPIN("secret"); // the file's own password is not the PIN
		assertFalse(shown(m).contains("The secret plan."));
		assertFalse(m.isFinishing()); // asked again
		enterPIN("1234");
		until(() -> shown(m).contains("The secret plan."));
		assertTrue(shown(m), shown(m).contains("The secret plan."));
	}

	@Test
	public void attachmentIsSavedToTheChosenFolder() throws Exception
	{
		ViewAttachments a = Robolectric.buildActivity(ViewAttachments.class, new Intent("windroid.VIEW_ATTACHMENTS")
			.putExtra("windroid.extra.ITEM_ID", id("Quarterly report"))).setup().get();
		ListView l = (ListView) a.findViewById(R.id.lstAttachments);
		a.onContextItemSelected(ctx(R.string.cmenu_attachment_download, 0));
		until(() -> ((AttachmentInfo) l.getItemAtPosition(0)).isDownloaded);
		a.onContextItemSelected(ctx(R.string.cmenu_attachment_save, 0));
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("windroid.PICK_FILE", pick.getAction());
		File dir = new File(a.getCacheDir(), "saved");
		dir.mkdirs();
		// The picker result carries the chosen folder, and the attachment is copied into it under
		// its own name, report.csv.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("windroid.extra.SELECTED_PATH", dir.getPath()));
		// The first 15 characters of the copy match the seeded CSV's first line.
		assertEquals("quarter,revenue", new String(Files.readAllBytes(new File(dir, "report.csv").toPath())).substring(0, 15));
		File bad = new File(a.getCacheDir(), "bad");
		new File(bad, "report.csv").mkdirs(); // a folder in the file's way: the copy fails
		a.onContextItemSelected(ctx(R.string.cmenu_attachment_save, 0));
		pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent(pick).putExtra("windroid.extra.SELECTED_PATH", bad.getPath()));
		// The failed copy raises an alert whose message starts with cannot_save.
		String err = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(err, err.startsWith(a.getString(R.string.cannot_save)));
	}

	@Test
	public void addressBookSearchAddsTheChosenRecipient() throws Exception
	{
		ComposeMessage c = Robolectric.buildActivity(ComposeMessage.class, new Intent("windroid.SEND_MAIL")).setup().get();
		((EditText) c.findViewById(R.id.txtToEmail)).setText("carol@example.org, bo");
		c.findViewById(R.id.btnAddToGAL).performClick();
		ViewGroup lay = (ViewGroup) ((ViewGroup) ((DlgGAL) ShadowDialog.getLatestDialog()).findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) lay.getChildAt(0)).getChildAt(1).performClick();
		ListView found = (ListView) lay.getChildAt(1);
		until(() -> found.getAdapter() != null);
		assertEquals(1, found.getCount());
		found.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView to = (ListView) c.findViewById(R.id.lstSendTo);
		assertEquals(1, to.getCount());
		assertEquals("bob@example.com", ((Addressee) to.getItemAtPosition(0)).Email);
	}
}
