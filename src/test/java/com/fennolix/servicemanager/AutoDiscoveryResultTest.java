/*
 * Feeds AutoDiscoveryResult.parseAutoDiscoveryResult hand-built replies in the namespaced
 * mobile-sync schema and in a schema without namespaces, and checks success, server, SSL,
 * redirect, login, domain and error fields.
 */
package com.fennolix.servicemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoDiscoveryResultTest
{
	/**
	 * String.format puts the content of Action in place of %s.
	 */
	private static final String MOBILESYNC = "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
			+ "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\"><Action>%s</Action></Response></Autodiscover>";

	@Test
	public void mobileSyncSchemaGivesServerOrRedirect()
	{
		// The server name keeps the Url's host and port but drops the scheme and path.
		AutoDiscoveryResult adr = AutoDiscoveryResult.parseAutoDiscoveryResult(String.format(MOBILESYNC,
				"<Settings><Server><Type>MobileSync</Type><Url>https://mail.example.com:8443/Microsoft-Server-ActiveSync</Url>"
						+ "<Name>https://mail.example.com:8443/Microsoft-Server-ActiveSync</Name></Server></Settings>"), "s", "u@example.com", "p");
		assertTrue(adr.bSuccess);
		assertTrue(adr.bUsesSSL);
		assertEquals("mail.example.com:8443", adr.mServerName);
		assertNull(adr.mRedirectAddress);

		// A Redirect counts as success with no server name, only the address to try next.
		adr = AutoDiscoveryResult.parseAutoDiscoveryResult(String.format(MOBILESYNC, "<Redirect>other@example.org</Redirect>"), "s", "u@example.com", "p");
		assertTrue(adr.bSuccess);
		assertNull(adr.mServerName);
		assertEquals("other@example.org", adr.mRedirectAddress);
	}

	@Test
	public void outlookSchemaPrefersExternalServerAndReportsErrors()
	{
		// The EXCH protocol names an internal host and the EXPR one the outside host; the EXPR
		// server must win, with its own SSL, login and domain settings.
		String xml = "<Autodiscover><Response><Account><Action>settings</Action>"
				+ "<Protocol><Type>EXCH</Type><Server>internal.corp</Server></Protocol>"
				+ "<Protocol><Type>EXPR</Type><Server>mail.example.com</Server><SSL>Off</SSL><LoginName>jdoe</LoginName>"
				+ "<DomainName>CORP</DomainName></Protocol></Account></Response></Autodiscover>";
		AutoDiscoveryResult adr = AutoDiscoveryResult.parseAutoDiscoveryResult(xml, "s", "u@example.com", "p");
		assertTrue(adr.bSuccess);
		assertEquals("mail.example.com", adr.mServerName);
		assertFalse(adr.bUsesSSL);
		assertEquals("jdoe", adr.mLoginName);
		assertEquals("CORP", adr.mDomainName);

		// An Error element gives bSuccess false and its Message text in mResult; the ErrorCode is
		// not checked.
		adr = AutoDiscoveryResult.parseAutoDiscoveryResult("<Autodiscover><Response><Error><ErrorCode>600</ErrorCode>"
				+ "<Message>Invalid Request</Message></Error></Response></Autodiscover>", "s", "u@example.com", "p");
		assertFalse(adr.bSuccess);
		assertEquals("Invalid Request", adr.mResult);
	}
}
