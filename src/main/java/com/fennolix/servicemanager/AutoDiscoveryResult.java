/*
 * Parses an autodiscover XML answer in a single pull-parser pass and collects the server, login,
 * SSL, redirect and message values. Only text directly inside the most recently opened element is
 * used. After parsing, an ActiveSync URL overrides any Server element. The result counts as a
 * success when a host or a redirect was found; a parse error yields a failed result with the
 * message set.
 */
package com.fennolix.servicemanager;

import android.util.Xml;

import java.io.StringReader;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;

/**
 * What an autodiscover answer says: the ActiveSync server and login, a redirect to another
 * address or URL, or an error. Reads both the mobilesync and the outlook response schemas.
 */
public class AutoDiscoveryResult
{
	public boolean bSuccess = false;
	/**
	 * Stays true unless an SSL element or the URL scheme says otherwise.
	 */
	public boolean bUsesSSL = true;
	public String mDomainName = null;
	public String mLoginName = null;
	public String mRedirectAddress = null;
	public String mRedirectUrl = null;
	/**
	 * Holds an empty string unless a Message element or a parse error sets it.
	 */
	public String mResult = "";
	public String mServerName = null;

	public static AutoDiscoveryResult parseAutoDiscoveryResult(String xml, String server, String email, String password)
	{
		AutoDiscoveryResult res = new AutoDiscoveryResult();
		String url = null, type = null, host = null;
		try
		{
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(new StringReader(xml));
			String tag = null;
			// tag is cleared at every end tag, so text after a closing child element is never
			// credited to its parent.
			for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next())
			{
				if (ev == XmlPullParser.START_TAG)
					tag = xpp.getName();
				else if (ev == XmlPullParser.END_TAG)
					tag = null;
				else if (ev == XmlPullParser.TEXT && tag != null && xpp.getText().trim().length() > 0)
				{
					String v = xpp.getText().trim();
					// A Type element must come before its Url or Server in document order, because
					// those tests read the last type seen.
					if (tag.equals("Type"))
						type = v;
					else if ((tag.equals("Url") && "MobileSync".equalsIgnoreCase(type)) || tag.equals("ASUrl"))
						url = url == null ? v : url;
					// outlook schema: the external (EXPR) server wins over the internal (EXCH) one
					else if (tag.equals("Server") && ("EXPR".equals(type) || ("EXCH".equals(type) && host == null)))
						host = v;
					else if (tag.equals("LoginName"))
						res.mLoginName = v;
					else if (tag.equals("DomainName"))
						res.mDomainName = v;
					else if (tag.equals("SSL"))
						res.bUsesSSL = v.equalsIgnoreCase("On");
					else if (tag.equals("Redirect") || tag.equals("RedirectAddr"))
						res.mRedirectAddress = v;
					else if (tag.equals("RedirectUrl"))
						res.mRedirectUrl = v;
					else if (tag.equals("Message"))
						res.mResult = v;
				}
			}
		}
		catch (Exception ex)
		{
			res.mResult = "Unreadable autodiscover answer from " + server + ": " + ex.getMessage();
			return res;
		}
		// For an https Url with host h and port 443, mServerName becomes "h:443" and SSL turns on.
		// When the Url has no port, getPort returns -1 and only h is kept.
		if (url != null)
		{
			URI u = URI.create(url);
			host = u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
			res.bUsesSSL = "https".equalsIgnoreCase(u.getScheme());
		}
		res.mServerName = host;
		// A redirect alone counts as success. The caller then has to retry at the redirect address
		// or URL.
		res.bSuccess = host != null || res.mRedirectAddress != null || res.mRedirectUrl != null;
		return res;
	}
}
