/*
 * Serializes a ValidateCert request from a list of X509 certificates, each sent as Base64 of its
 * DER encoding. When there is more than one certificate, the chain element comes before the
 * Certificates element that holds the first one. A CheckCRL flag of 1 is added only when asked
 * for. Errors while encoding or writing, including an empty list, are logged and give a null body.
 */
package com.fennolix.activesync;

import com.fennolix.activesync.codepages.CodePages;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.wbxml.WBXMLSerializer;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * ValidateCert: the first certificate is the one validated, the others are its chain.
 */
public class ASRequestCertValidate extends ActiveSyncRequestBase
{
	ArrayList<X509Certificate> mCerts;
	boolean mbCheckCRL;

	public ASRequestCertValidate(String BaseURL, ArrayList<X509Certificate> Certs, String User, String Domain, boolean bCheckCRL)
	{
		super((byte) 22, BaseURL, User, Domain);
		mCerts = Certs;
		mbCheckCRL = bCheckCRL;
	}

	@Override
	public byte[] getRequestBody()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		WBXMLSerializer ser = new WBXMLSerializer();
		try
		{
			ser.setOutput(bos, "UTF-8");
			ser.startDocument(null, false);
			ser.setCodePage((byte) 11);
			ser.startTag(CodePages.ValidateCert.ValidateCert.ordinal(), true);
			// Example: with three certificates, items 1 and 2 go into CertificateChain in list
			// order and item 0 goes alone into Certificates below. A single certificate sends no
			// chain.
			if (mCerts.size() > 1)
			{
				ser.startTag(CodePages.ValidateCert.CertificateChain.ordinal(), true);
				for (int i = 1; i < mCerts.size(); i++)
				{
					ser.startTag(CodePages.ValidateCert.Certificate.ordinal(), true);
					ser.text(Base64.encode(mCerts.get(i).getEncoded()));
					ser.endTag();
				}
				ser.endTag();
			}
			ser.startTag(CodePages.ValidateCert.Certificates.ordinal(), true);
			ser.startTag(CodePages.ValidateCert.Certificate.ordinal(), true);
			ser.text(Base64.encode(mCerts.get(0).getEncoded()));
			ser.endTag();
			ser.endTag();
			// When no CRL check is wanted, CheckCRL is left out entirely rather than sent as 0.
			if (mbCheckCRL)
			{
				ser.startTag(CodePages.ValidateCert.CheckCRL.ordinal(), true);
				ser.text("1");
				ser.endTag();
			}
			ser.endDocument();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			CallLogger.Log("Exception forming ValidateCert request", e);
		}
		return null;
	}
}
