/*
 * Robolectric tests of further provider calls against the test server. They answer a meeting
 * request and read free/busy, then cover out-of-office settings, password recovery, SMS sync,
 * rights management and certificate validation. Each call reports problems into a StringBuilder,
 * which serves as the assertion message so a failure shows the error text.
 */
package com.fennolix.activesync;

import static com.fennolix.activesync.ASRequestSyncTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.fennolix.data.appobjects.Event;
import com.fennolix.data.appobjects.Folder;
import com.fennolix.data.appobjects.MailMessage;
import com.fennolix.data.appobjects.OofSettings;
import com.fennolix.nitroid.helpers.FreeBusyData;
import com.fennolix.nitroid.TestAccount;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveSyncServiceProvider140Test
{
	@Test
	public void meetingResponseAndFreeBusy() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		SQLiteDatabase db = TestAccount.db();
		String inbox = Folder.getInboxFolder(db).FolderID;
		// No event exists before the response, so the one found after the sync came from the
		// accept.
		assertNull(find(new Event(), "Design review", null));
		// The acceptance, with the response text "Fine", is queued against the invitation's row
		// and is sent only on the sync below.
		MailMessage.queueOperation(db, find(new MailMessage(), "Design review", inbox)._id, MailMessage.MSG_SEND_ACTION_ACCEPT, false, true, "Fine");
		t.sync();
		assertEquals("design-review-2026-12-16", find(new Event(), "Design review", null).UID); // put in the calendar by the server
		// Answering the invitation removes it from the inbox.
		assertNull(find(new MailMessage(), "Design review", inbox));

		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() drops every field first, so the time is exactly midnight UTC with no leftover
		// milliseconds.
		day.clear();
		day.set(2026, Calendar.DECEMBER, 16);
		ArrayList<String> who = new ArrayList<String>();
		who.add("bob@example.com");
		ArrayList<FreeBusyData> fb = t.bsp.getFreeBusyInfo(who, day.getTime(), 1, 30);
		assertEquals("bob@example.com", fb.get(0).mSMTP);
		// The same Calendar is moved to two hours of that day: one inside bob's meeting and one
		// outside it.
		day.set(Calendar.HOUR_OF_DAY, 14);
		assertFalse(FreeBusyData.FB_COLOR_AVAILABLE == fb.get(0).getBlockColor(day)); // bob's meeting
		day.set(Calendar.HOUR_OF_DAY, 10);
		assertEquals(FreeBusyData.FB_COLOR_AVAILABLE, fb.get(0).getBlockColor(day));
	}

	@Test
	public void settingsCallsAndCertificateValidation() throws Exception
	{
		TestAccount t = TestAccount.create("alice");
		StringBuilder sb = new StringBuilder();
		OofSettings set = new OofSettings();
		set.mState = OofSettings.OOFSTATE.ENABLED;
		set.bInternalOOFSpecified = true;
		set.InternalOOF = "Back on Monday";
		// The settings are read back through getOOF, so this is a server round-trip, not a local
		// check.
		assertTrue(sb.toString(), t.bsp.setOOF(set, sb));
		OofSettings got = new OofSettings();
		assertTrue(sb.toString(), t.bsp.getOOF(got, sb));
		assertEquals(OofSettings.OOFSTATE.ENABLED, got.mState);
		assertEquals("Back on Monday", got.InternalOOF);

		assertTrue(t.bsp.canRecoverPassword());
		assertTrue(sb.toString(), t.bsp.sendRecoveryPassword(sb));
		assertTrue(t.bsp.enableDisableSMSSync(true, sb));
		// The only check of the SMS switch is that it enables the Outbox folder.
		assertTrue(Folder.getOutboxFolder(TestAccount.db()).IsEnabled);

		// The cast holds because set-up negotiates 14.1, as ActiveSyncServiceProviderTest
		// confirms.
		ActiveSyncServiceProvider141 p = (ActiveSyncServiceProvider141) t.bsp;
		assertNull(p.getIRMTemplates(true, sb)); // the stand-in offers no templates
		// Even with no templates, the call reports in sb that rights management is on.
		assertTrue(sb.toString().contains("Rights Management is Enabled on the server."));
		String inbox = Folder.getInboxFolder(TestAccount.db()).FolderID;
		MailMessage report = find(new MailMessage(), "Quarterly report", inbox);
		// Gives the stored message protection so removeProtection has something to clear. The
		// template id is then read back from the database.
		report.IRMFlags = 1;
		report.IRMTemplateID = "t1";
		report.save(TestAccount.db(), "");
		assertTrue(sb.toString(), p.removeProtection(report, sb));
		assertNull(find(new MailMessage(), "Quarterly report", inbox).IRMTemplateID);

		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name name = new X500Name("CN=Alice Adams");
		// Self-signed and valid from a day before now to a day after (86400000 ms a day), so only
		// the issuer can make validation fail.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
			new Date(System.currentTimeMillis() - 86400000L), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		ArrayList<X509Certificate> certs = new ArrayList<X509Certificate>();
		certs.add(cert);
		// Cleared so that the exact message from validateCertificate can be compared.
		sb.setLength(0);
		assertFalse(t.bsp.validateCertificate(certs, sb));
		assertEquals("The digital ID was issued by an untrusted source.", sb.toString());
	}
}
