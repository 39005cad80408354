/*
 * Builds and caches, in static fields, the platform's default X.509 trust manager and a key
 * manager wrapped from the current profile's client certificate store, and manages the files
 * behind that store. The client identity lives in a per-profile folder under the app's files
 * directory: either client.pfx, with its password kept encrypted in pfx.key, or client.cer, which
 * saveCertificateChain writes as a keystore of the default type. Writers such as loadClientCert,
 * saveClientCert and clearCerts change those files and then null systemTrustManager and mKeyStore.
 * The next getKeyStore call sees that null and rebuilds both managers through
 * initializeTrustManager. Other helpers check PFX passwords and describe certificate key usage
 * flags.
 */
package com.fennolix.nitroid.helpers;

import com.fennolix.data.appobjects.SMIMECerts;
import com.fennolix.honey.nitroid.R;
import com.fennolix.libraries.data.DBHelpers;
import com.fennolix.libraries.data.DBProfile;
import com.fennolix.nitroid.MainApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class MyTrustManagerFactory {
	
	/**
	 * Set to the first X509TrustManager returned by the default-initialized TrustManagerFactory;
	 * setting it to null is what lets initializeTrustManager(false) reload.
	 */
	public static X509TrustManager			 systemTrustManager;
	/**
	 * Holds the first X509KeyManager from the client keystore, wrapped in IgnoreIssuersKeyManager;
	 * the reset paths do not touch it, so it reflects the last initialization until
	 * initializeTrustManager runs again.
	 */
	public static X509KeyManager 			overriddenKeyManager;
	
	
	
	//The key store holding the client certificates.
	protected static KeyStore 		mKeyStore = null;
	
	/// <summary>
	/// Return the key-store used 
	/// </summary>
	/// <returns></returns>
	public static KeyStore getKeyStore()
	{
	// Rebuilds lazily after a reset. initializeTrustManager(false) reloads only when
	// systemTrustManager is also null, and every reset path in this class nulls both fields. If
	// loading the file then fails, mKeyStore stays null and null is returned.
	if (mKeyStore == null)
	  MyTrustManagerFactory.initializeTrustManager(false);
	
	return mKeyStore;
	}
	
	/**
	 * Holds whatever chain setLastCertChain last stored; this class only stores it and returns it.
	 */
	private static X509Certificate[] lastCertChain  =null;
	
	static {
		// Runs once, when the class is first used, forcing a load so that overriddenKeyManager is
		// built before getKeyManagerFactory is called.
		initializeTrustManager(true);
	}
	
	/// <summary>
	/// Initialize the trust managers
	/// </summary>
	static void initializeTrustManager(boolean bForce)
	{
		try
		{
	     CallLogger.Log("Init Trust Manager");
			
	     // bForce skips the cache check; without it, a non-null systemTrustManager means the
	     // managers are current and nothing is done.
	     if (bForce || systemTrustManager == null)
	       {
	    	 CallLogger.Log("Going to load keystore");
			
 			// Create a KEY-MANAGER-FACTORY and initialize it. This will be used to add certificate based authorization
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			
			// This is to get the default set of trust managers
            TrustManagerFactory.getInstance("X509");
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // Passing a null KeyStore makes the factory use the platform's default trusted CAs.
            tmf.init((KeyStore)null);
           
            TrustManager[] tms=tmf.getTrustManagers();
            
            if (tms != null)
            {
            	// Only the first X509TrustManager is kept; if none is returned, systemTrustManager
            	// keeps its previous value.
            	for(TrustManager tm : tms) {
            		if (tm instanceof X509TrustManager) {   
            		  CallLogger.Log("Setting system trust manager");
            		  systemTrustManager = (X509TrustManager)tm;
            		  break;
            		}
            	}
            }
			
			// PKCS12 at client.pfx is the first choice. The code falls back to the default
			// keystore type at client.cer only when the .pfx file or its stored password is
			// missing and a .cer file exists. With neither file present, the PKCS12 path is kept
			// and opening it fails below.
			String keyStoreType = "PKCS12";
			String sFpath=getClientCertPath(true);
			String sPFXKey=getPFXKey();
			
			CallLogger.Log(true, "PFXKey:" + (sPFXKey == null ? "not set" : "set"));
			if (!hasClientCerts(true) || sPFXKey == null)
				if(hasClientCerts(false)) {
					//If it is a certificate
					keyStoreType=KeyStore.getDefaultType();
					sFpath = getClientCertPath(false);					
				}
			   
			KeyStore ks = KeyStore.getInstance(keyStoreType);
		    try
			    {
		    	  CallLogger.Log("opening keystore file from " +sFpath);
		    	
			      FileInputStream keyStoreFile = new FileInputStream(sFpath);
			      
			      // A missing password is passed as an empty string, which matches the empty
			      // password saveCertificateChain uses when it writes client.cer.
			      ks.load(keyStoreFile,(sPFXKey == null ? "" : sPFXKey).toCharArray());
			  
			      // mKeyStore is published before kmf.init, so it keeps the loaded store even if
			      // key-manager initialization then throws.
			      mKeyStore = ks;
			   
			      kmf.init(ks, (sPFXKey == null ? "" : sPFXKey).toCharArray());
			        
				}
				catch (Exception e)
				{			
					CallLogger.Log("exception opening keystore file:" + e.getMessage());
					// On any failure (missing file, wrong password, bad format) the factory is
					// initialized without a keystore, so key managers can still be obtained below.
					kmf.init(null, null);
				}
			    
			    KeyManager[] kms=kmf.getKeyManagers();
			    
			    if (kms != null )
			    {					    	
			    	for(KeyManager km : kms) {
			    		if (km instanceof X509KeyManager) {
			    		  CallLogger.Log("Setting overridden key manager");
			    		  km = (X509KeyManager)km;
			    		  // Only the first X509KeyManager is wrapped and kept.
			    		  overriddenKeyManager = new IgnoreIssuersKeyManager((X509KeyManager)km);
			    		  break;
			    		}
			    	}
			    }
			    				    
       }
	 }
	catch(Exception e)
	{
		// Any exception, including failure to create the factories, is logged and leaves the
		// static fields as they were.
		CallLogger.Log("Exception getting certificate chain :", e);
	}
	}
		
	private MyTrustManagerFactory()  {
		
	}
	
	/**
	 * Delegates per host to MyX509TrustManager.getInstance; this method does not read
	 * systemTrustManager itself.
	 */
	public static X509TrustManager getFactory(String host) {
		return MyX509TrustManager.getInstance(host);
	}
	
	
	/**
	 * The host argument is not used. Every caller gets the same shared key manager, or null if no
	 * X509KeyManager has been built.
	 */
	public static X509KeyManager getKeyManagerFactory(String host) {		
		return overriddenKeyManager;
	}
	
	public static void setLastCertChain(X509Certificate[] chain) {
		lastCertChain = chain;
	}
	
	public static X509Certificate[] getLastCertChain() {
		return lastCertChain;
	}
	
	
	/**
	 * Writes the chain to client.cer as a fresh keystore of the platform default type with an
	 * empty password, which is why initializeTrustManager opens that file as a keystore rather
	 * than as raw certificates. Each alias is the certificate's subject DN string, so two
	 * certificates with the same subject leave only the later one. A failure while building the
	 * store returns without writing, and a failure while writing is ignored; in both cases the
	 * finally block still resets the cached managers.
	 */
	public static void saveCertificateChain(String alias, X509Certificate[] chain) throws CertificateException {
		
		try
		{
			KeyStore keyStore;
			
			try {
				CallLogger.Log("Saving certificate chain ");
				
				keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// load(null) creates an empty in-memory store that entries can be added to.
				keyStore.load(null);
				
				for (int i=0; i < chain.length; i++) {
					keyStore.setCertificateEntry(chain[i].getSubjectDN().toString(), chain[i]);
					CallLogger.Log(" - Add Cert : " + chain[i].getSubjectDN().toString());
				}
				
			} catch (Exception e1) {				 
				 CallLogger.Log("Exception adding certificate chain :", e1);
				 return;
			}
								
			  try
			      {	   
			    	String sPath = getClientCertPath(false);
			    	CallLogger.Log("Saving keys to " + sPath);  
			    	
			        FileOutputStream keyStoreStream = new FileOutputStream(sPath);	        
			        keyStore.store(keyStoreStream, "".toCharArray());	        
			                      
			        keyStoreStream.close();
			        CallLogger.Log("Storing keys - Done");
			      }
			    catch(Exception e){}
		}
		finally
		{
			//Reset the key managers so that they can be reinitialized with the new certs
			MyTrustManagerFactory.systemTrustManager = null;
			mKeyStore = null;
		}		
	}
	
	/// <summary>
	/// Deletes the stored client certificates and the PFX key.
	/// </summary>
	public static void clearCerts()
	{
	  // Deletes client.cer, client.pfx and pfx.key for the current profile. An exception part way
	  // through silently skips the remaining deletions, but the finally block still forces the
	  // next getKeyStore to reload.
	  try 
	   {
	   //Just nukes everything
	   File flcerts = getClientCertFile(false);
		   
	   if (flcerts != null && flcerts.exists()) 
	     flcerts.delete();
		   
	   flcerts = getClientCertFile(true);
		   
	   if (flcerts != null && flcerts.exists()) 
		  flcerts.delete();
			   
	   	clearPFXKey();				      	
		   
	   } catch (Exception e) {
		   //Do Nothing
	   } finally {
		   //Reset the certificates
		 MyTrustManagerFactory.systemTrustManager = null;
		 mKeyStore = null;
	   }
	}
	
	/// <summary>
	/// Gets the client cert file.
	/// </summary>
	/// <returns>The client cert file.</returns>
	private static File getClientCertFile(boolean bPFX) {
	 // The path depends on the current profile ID at call time, so switching profile changes which
	 // files every method here sees.
	 return new File( getClientCertPath(bPFX));
	}
	
	/**
	 * Checks one form only: true means client.pfx, false means client.cer.
	 */
	public static boolean hasClientCerts(boolean bPFX)
	{
	//Check if they have a .cer or a .pfx
	return getClientCertFile(bPFX).exists();
	}
	
	/// <summary>
	/// Gets a value indicating whether this instance has client certificates.
	/// </summary>
	/// <value><c>true</c> if this instance has client certificates; otherwise, <c>false</c>.</value>
	public static boolean hasClientCerts()
	{
	// True if either form exists, whether or not a PFX password is stored.
	File flcert=getClientCertFile(false);
	File pfxFile = getClientCertFile(true);
	
	return (flcert.exists() || pfxFile.exists());
	}
	
	
	public static boolean hasSigningCerts()
	{
		// Delegates to SMIMECerts; true when it reports an active signing certificate.
		return SMIMECerts.getActiveSigningCert() != null;
	}
	
	/**
	 * Decodes base64 PKCS12 data into client.pfx, stores its password and resets the cached
	 * managers. On a decode or write failure it appends a message to err and returns false before
	 * the password is stored or the managers are reset. A failed setPFXKey is not reported, and
	 * the result stays true.
	 */
	public static boolean saveClientCert(String clientCertBase64, String sPassword, StringBuilder err) {
			boolean bRet = true;			
		    try { 
		      File flout=getClientCertFile(true);	
		      
		      //Make the necessary directories
		      makeDirectories(flout.getAbsolutePath());
		      		      
		      byte[] content = Base64.decode(clientCertBase64);
		    
		      FileOutputStream fos = new FileOutputStream(flout);		    
		      
		      fos.write(content);
			   
		      fos.close();
		    
		      
		      CallLogger.Log("Saving certificate file to " + flout.getAbsolutePath());
		    } catch (Exception e) {
		    	bRet = false;
		    	err.append("Error writing certificate :" + e.getMessage());
		    	return bRet;
		    }		    
		    setPFXKey(sPassword);
		    
		    //Reset the certificates so that the KeyStore
		    //can get populated with the proper cert
		    resetTrusts();
		    		   
		    return bRet;
	}
	
	/// <summary>
	/// Sets the client certificates.
	/// </summary>
	/// <param name="clientCertPath">Client cert path.</param>
	public static String loadClientCert(String clientCertPath, String sPassword)
	 
	{
	  X509Certificate[] certs;
	  // Starts as the success message; each failure path replaces it with an error text, so the
	  // caller can tell outcomes apart only by the returned string.
	  String sres=MainApp.Instance.getString(R.string.client_certificate_loaded_);
	  	    
	  CallLogger.Log("cleaning up client certs.");
	  
	  try {
		  // Existing certificates and the stored password are removed first, so a failed load
		  // still leaves the profile without client certificates.
		  clearCerts();
		  
		  // A .pfx name (in any case) given with a password is handed to DBHelpers.moveFile
		  // unchanged. Every other input, including a .pfx with no password, is parsed below as
		  // X.509 certificates.
		  if (clientCertPath.toLowerCase().endsWith(".pfx") && sPassword != null) {
			  CallLogger.Log("Copying PFX certificate file");
			  
		      File flout=getClientCertFile(true);	
		      
		      //Make the necessary directories
		      makeDirectories(flout.getAbsolutePath());
			  
		      DBHelpers.moveFile(new File(clientCertPath), flout);
			  setPFXKey(sPassword);
			} else {
				CallLogger.Log("Loading client certs.");
				FileInputStream certFile = new FileInputStream(clientCertPath); 	      
			    
			    // An available() result of zero or less is treated as an unreadable or empty file.
			    if (certFile.available() <= 0) {
			    	sres = String.format(MainApp.Instance.getString(R.string.file_s_cannot_be_read_), clientCertPath); 
			    	return sres;
			    }
			    
			    CallLogger.Log("Generating certificates.");
			    CertificateFactory cf = CertificateFactory.getInstance("X.509");
			    // Reads all certificates in the stream, so a bundle yields several entries that
			    // together form the saved chain.
			    Collection<? extends Certificate> coll = cf.generateCertificates(certFile);		    		    
			    certFile.close();
			    
			    if (coll == null ||  coll.size() == 0)	{	    	
			    	sres = String.format(MainApp.Instance.getString(R.string.file_s_did_not_seem_to_contain_any_certificate_), clientCertPath);		
			    	return sres;
			    }					
				
			    certs = new X509Certificate[coll.size()];					
				
			    int ipos=0;
			    
				Iterator<? extends Certificate> iter=coll.iterator();
				
				if (iter == null)
				{	    	
					sres = String.format(MainApp.Instance.getString(R.string.file_s_did_not_seem_to_contain_any_certificate_), clientCertPath);
					return sres;
				}					
				
				CallLogger.Log("Adding certificates");
				
				while(iter.hasNext()) {
					Certificate cert = iter.next();
					// A certificate that is not an X509Certificate makes this cast throw, and the
					// outer catch then returns an "Exception processing" message.
					certs[ipos++] = (X509Certificate)cert;
					
					CallLogger.Log(" - Adding :" + ((X509Certificate)cert).getSubjectDN().getName());					
				}
				// Persists the parsed certificates into client.cer in the way described for
				// saveCertificateChain.
				saveCertificateChain("CLIENT_CERTS",certs);
				CallLogger.Log("Saved certificate chain");
		    }
		    
	    } catch (Exception e) {
	    	sres = "Exception processing " + clientCertPath + " : " + e.getMessage();
	    	return sres;
	    } finally {
			// Runs on every path, including the early error returns, so the next getKeyStore
			// rebuilds from whatever files now exist.
			MyTrustManagerFactory.resetTrusts();
		}
	    	    
	    return sres;
	}
	
	
	/// <summary>
	/// This will cause the trust-managers to be recreated.
	/// </summary>
	public static void resetTrusts() {
		// Both fields must be nulled: getKeyStore tests mKeyStore, and
		// initializeTrustManager(false) reloads only when systemTrustManager is null.
		MyTrustManagerFactory.systemTrustManager = null;
		mKeyStore = null;
	}
	
    public static String getClientCertPath(boolean bPFX) {
    	//Need the directory of the current profile
    	File pdir=MainApp.Instance.getFilesDir();
    	
    	String profid= DBProfile.getCurrentProfileID();
    	
    	// For example, profile ID "7" gives <filesDir>/7/client.pfx for true and
    	// <filesDir>/7/client.cer for false.
    	String spath=pdir.getAbsolutePath() + File.separator  + profid + File.separator + (bPFX ? "client.pfx" : "client.cer");
    	
    	return spath;
    }
    
    private static void makeDirectories(String spath) {
        try
        {
        File fl= new File(spath);
        // Creates any missing parent folders of the given file path; failures are ignored, so a
        // later open is what reports them.
        fl.getParentFile().mkdirs();   	
        }
        catch(Exception e)
        {
        	//Do Nothing
        }
    }
    
    /**
     * Reads pfx.key from the current profile folder and returns StoopidHelpers.decrypt of its
     * bytes. It returns null when the file is absent or any step throws, and callers treat null as
     * no password.
     */
    public static String getPFXKey() {
    	 String skey = null;
    	 try
    	      {
    	        //Need the directory of the current profile
   	    	    File pdir=MainApp.Instance.getFilesDir();   	    	
   	    	    String profid= DBProfile.getCurrentProfileID();
   	    	    
   	    	    String spath=pdir.getAbsolutePath() + File.separator + profid + File.separator + "pfx.key";
   	    	    
   	    	    File fl=new File(spath);
   	    	    
   	    	    if (fl.exists()) {
   	    	    	byte[] buff = new byte[(int)fl.length()];
   	    	    	FileInputStream fis=new FileInputStream(spath);
   	    	    	fis.read(buff);
   	    	    	fis.close();
   	    	    	
   	    	    	//The key is stored encrypted
   	    	    	skey = StoopidHelpers.decrypt(buff);   	    	    	   	    	    	
   	    	    }   	    	    
    	      }
    	 catch(Exception e)
    	 {   		 
    		//Do Nothing
    	 }
    	 
    	 return skey;
    }
    
    /**
     * Stores StoopidHelpers.encrypt of the password in pfx.key. Returns true only when a non-empty
     * encrypted buffer was written, and false when encryption yields nothing or any step throws.
     */
    public static boolean setPFXKey(String skey) {
    	boolean bDone=false;
    	
    	try
    	{
    		byte[] buff = StoopidHelpers.encrypt(skey);
    		
    		if (buff != null && buff.length != 0)
    	     {
    			File pdir=MainApp.Instance.getFilesDir();
 	    	    
 	    	    String profid= DBProfile.getCurrentProfileID();
 	    	    
 	    	    String spath=pdir.getAbsolutePath() + File.separator + profid + File.separator + "pfx.key";
 	    	    
 	    	    makeDirectories(spath);
 	    	    
 	    	    FileOutputStream fis=new FileOutputStream(spath);
 	    	    
 	    	    fis.write(buff);
 	    	    
 	    	    fis.close();
 	    	    
 	    	    bDone=true;
    	      }
    		else
    			bDone=false;
    		    	     
    	}
    	catch(Exception e)
    	{
    
    	}
    	
    	return bDone;
    }
    
    /**
     * Returns true whether or not pfx.key existed; only an exception gives false, and the result
     * of delete is not checked.
     */
    public static boolean clearPFXKey() {
    	boolean bDone=false;
    	try
        {
    		File pdir=MainApp.Instance.getFilesDir();
  	    	    
  	    	    String profid= DBProfile.getCurrentProfileID();
  	    	    
  	    	    String spath=pdir.getAbsolutePath() + File.separator + profid + File.separator + "pfx.key";
  	    	    
  	    	    File fl=new File(spath);
    		
    		if (fl.exists()) {    		
    			fl.delete();    			
    	      }
    		    	     
		    	bDone=true;
        }
   	 catch(Exception e)
   	 {   		 
   		 
   	 }
    	
    	 return bDone;
  	
    }
    
    /**
     * Opens the file and delegates to the stream overload; a missing file makes this throw, and
     * the method then returns false.
     */
    public static boolean isCertPasswordValid(String CertPath, String sPFXKey, StringBuilder purposes) {
    	boolean bRet = false;
		try
	      {
			//Currently just support this type
			String keyStoreType="PKCS12";
			
			CallLogger.Log("Getting keystore instance");
			
		    // The result is discarded, but the call still throws if the PKCS12 type is
		    // unavailable, which the catch turns into false.
		    KeyStore.getInstance(keyStoreType);
		    
		    CallLogger.Log("opening keystore file from " +CertPath);
		    	    
		    FileInputStream keyStoreFile = new FileInputStream(CertPath);
		    
		    bRet = isCertPasswordValid(keyStoreFile, sPFXKey, purposes);		   			    
	      }
	    catch (Exception e1)
		 {			
			CallLogger.Log("exception opening keystore file", e1);
			bRet=false;
			
			CallLogger.Log("Password is NOT valid");
		 }
	    
	    return bRet;
    }
    
    /**
     * Treats the password as valid when the PKCS12 data loads with it and holds at least one
     * entry; a wrong password makes load throw, so the result is false. For each entry it appends
     * purpose labels to the caller's buffer using the same rules as getPurpose with strict false.
     * For example, two certificates that both have only bit 1 set give "Email Signing,Email
     * Signing,".
     */
    public static boolean isCertPasswordValid(InputStream keyStoreStream, String sPFXKey, StringBuilder purposes) {
    	boolean bRet=true;
		try
	      {
			
			//Currently just support this type
			String keyStoreType="PKCS12";
			
			CallLogger.Log("Getting keystore instance");
			
		    KeyStore ks =KeyStore.getInstance(keyStoreType);
		  	    
		    ks.load(keyStoreStream,(sPFXKey == null ? "" : sPFXKey).toCharArray());
		      
		    CallLogger.Log("Keystore size is " + ks.size());
		    
		    // An empty keystore counts as invalid even though the password was accepted.
		    if (ks.size() > 0) {
		    	//Valid Password
		    	
		    	//see what kind of certificates they have
		    	
		    	Enumeration<String> aliases = ks.aliases();
		    	
		    	while(aliases.hasMoreElements()) {
		    		String al =  aliases.nextElement();
		    		
		    		X509Certificate cert=(X509Certificate)ks.getCertificate(al);
		    		boolean[] usage=cert.getKeyUsage();
		    		
		    		if (usage != null) {
	    			    //index 0 is for authentication
	    			    if (usage[0])
	    			    	purposes.append("Authentication,");
	    			    //index 1 is for email signing
	    			    if (usage[0] || usage[1])
	    			    	purposes.append("Email Signing,");
	    			    //index 2 is for key encipherment (S/MIME Encryption)
	    			    //index 3 is for data encipherment (S/MIME Encryption)
	    			    if (usage[3] || usage[2])
	    			    	purposes.append("Email Encryption,");
		    		}
		    	}
		    	
		    	CallLogger.Log("Password is valid");
		    	
		    	bRet=true;
		   	} else {
		   		bRet = false;
		    
		   		CallLogger.Log("Password is NOT valid");
		    }
		      
	      }
	    catch (Exception e1)
		 {
			CallLogger.Log("exception opening keystore file", e1);
			bRet=false;
			
			CallLogger.Log("Password is NOT valid");
		 }
	    
	    return bRet;
    }
    
    //Describes the certificate's key usage flags; strict mode requires the exact bits
    public static String getPurpose(X509Certificate cert, boolean strict) {
    	StringBuilder  purposes= new StringBuilder();
    	
    	boolean[] usage=cert.getKeyUsage();
		
		if (usage != null) {
	    	CallLogger.Log(true, "Cert has usage flags :");
	    		 
	    	for(boolean b : usage)
	    		CallLogger.Log(true, b + "");
	    			
	    	// Strict mode needs the matching bit for each label and both encipherment bits for
	    	// encryption. Lenient mode also reports signing for bit 0 and encryption for either
	    	// encipherment bit. For example, flags starting true,false,true,false give
	    	// "Authentication," in strict mode and "Authentication,Email Signing,Email
	    	// Encryption," in lenient mode.
	    	if (strict) {
	    	    //index 0 is for authentication
	    	    if (usage[0])
	    	    	purposes.append("Authentication,");
	    	    //index 1 is for email signing
	    	    if (usage[1])
	    	    	purposes.append("Email Signing,");
	    	    //index 2 is for key encipherment (S/MIME Encryption)
	    	    //index 3 is for data encipherment (S/MIME Encryption)
	    	    if (usage[3] && usage[2])
	    	    	purposes.append("Email Encryption,");
	    	   } else {
	    	    //index 0 is for authentication
	    	    if (usage[0])
	    	    	purposes.append("Authentication,");
	    	    //index 1 is for email signing
	    	    if (usage[0] || usage[1])
	    	    	purposes.append("Email Signing,");
	    	    //index 2 is for key encipherment (S/MIME Encryption)
	    	    //index 3 is for data encipherment (S/MIME Encryption)
	    	    if (usage[3] || usage[2])
	    	    	purposes.append("Email Encryption,");
	    	   }
	    	
		} else {
		      CallLogger.Log(true, "Cert has no usage flags");
		}
		
		// Each label keeps its trailing comma; a certificate without a key usage extension gets
		// null from getKeyUsage and so yields an empty string.
		return purposes.toString();
    }
    
    /// <summary>
	/// Returns true if an active encryption certificate exists.
	/// </summary>
	/// <returns><c>true</c> if has encryption certs; otherwise, <c>false</c>.</returns>
	public static boolean hasEncryptionCerts()
	{
		// Delegates to SMIMECerts; true when it reports an active encryption certificate.
		return SMIMECerts.getActiveEncryptionCert() != null;
	}
	
	/**
	 * Returns base64 of the raw client.pfx bytes, or of client.cer when no .pfx exists; null when
	 * neither exists or reading fails. The bytes are returned as stored, so a .cer result is the
	 * keystore written by saveCertificateChain.
	 */
	public static String getPFXBase64()
	{
	String s=null;
	  
	String sFpath=getClientCertPath(true);
	
	File flPFX=new File(sFpath);
	
	//Check if the pfx file exists
	
	if (flPFX.exists() == false)
	 {
	 sFpath=getClientCertPath(false);
	 flPFX=new File(sFpath);
	 }
	
	if (flPFX.exists())
	  try 
	  {
		 FileInputStream keyStoreFile = new FileInputStream(sFpath);
		 byte[] buffer=new byte[(int)flPFX.length()];
		 keyStoreFile.read(buffer);
		 keyStoreFile.close();
		     
		 s=Base64.encode(buffer);
	  }
	 catch (Exception e1)
	 {			
		//We do nothing. s is already null
	 }
		
	return s;
	}
}
