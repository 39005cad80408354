/*
 * Sends HTTP requests to an ActiveSync server through one Apache HttpClient and turns the replies
 * into a probe result, a parsed response object or a saved attachment file.
 * initializeWebServiceConnection must run first: it stores the credentials and builds the client
 * that every send method executes on, and the SSL flag, timeouts and retry handler it carries
 * apply to all later calls. Each sender copies the request's own headers, adds Basic authorization
 * unless client certificates stand in for an empty password, executes, and branches on the status
 * code. A 451 reply stores a new server location in ActiveSyncRequestBase, and the three wrapper
 * methods retry while that stored location keeps changing. Static fields record the request in
 * flight for diagnostics.
 */
package com.fennolix.activesync;

import android.net.Uri;
import android.text.format.DateFormat;

import com.fennolix.attachments.AttachmentManager;
import com.fennolix.crypto.ICryptor;
import com.fennolix.data.appobjects.AccountParameters;
import com.fennolix.data.appobjects.PolicyManager;
import com.fennolix.data.appobjects.SecurityConfig;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.Base64;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.ConnectionUtils;
import com.fennolix.nitroid.helpers.LockManager;
import com.fennolix.nitroid.helpers.MyTrustManagerFactory;
import com.fennolix.nitroid.helpers.StoopidHelpers;
import com.fennolix.servicemanager.BaseServiceProvider;
import com.fennolix.servicemanager.BoolWrapper;
import com.fennolix.servicemanager.ConnectionWrapper;
import com.fennolix.servicemanager.IntWrapper;
import com.fennolix.servicemanager.WakeLockWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.util.EntityUtils;

/**
 * A class which can communicate with an EAS server - hold the http stack - and perform a request
 *
 */
public class ActiveSyncConnection {

	/**
	 * Server URL given to the constructor; isValidForAccount compares it, ignoring case, with the
	 * account's sync URI.
	 */
	protected String mURL = null;

	/**
	 * Copied from the account on initialization; ensureProtocol rewrites every URL scheme to match
	 * it.
	 */
	protected boolean mbUsesSSL = true;

	/**
	 * Host part of mURL, or null when the helper cannot extract it; ensureProtocol puts it into
	 * URLs that name a different host.
	 */
	protected String mHost = null;
	protected String mAuthURL = null;
	

	

	
	protected static org.apache.http.cookie.Cookie Cookie1 = null;
	protected static org.apache.http.cookie.Cookie Cookie2 = null;
	
	//crumbs about outstanding request
	public static String LastRequestURL = null;
	/**
	 * These statics are shared by all instances and threads; each send method sets them and clears
	 * them in its finally block, so getOutstandingRequestDetails only reports while a call is
	 * under way.
	 */
	public static String LastRequestType = null;
	public static Date LastRequestStartTime = null;

	/**
	 * Returns an empty string unless all three crumbs are set, so a partly cleared state never
	 * produces a half-filled summary.
	 */
	public static String getOutstandingRequestDetails()	{
		if(LastRequestStartTime!=null && LastRequestURL!=null && LastRequestType!=null){
			return "request at "+LastRequestStartTime.toLocaleString()+"|"+LastRequestType+"|"+LastRequestURL; 
			
		} else {
			return "";

		}
	}
	
	
	/**
	 * Only records the addresses; no network work happens until initializeWebServiceConnection is
	 * called.
	 */
	public ActiveSyncConnection(String url,String authURI,String sUserURL){
		mURL = url;
		try
		{
			// A URL the helper cannot handle leaves mHost null; ensureProtocol then fails inside
			// its own try block and returns the scheme-adjusted string.
			mHost = StoopidHelpers.getHostNameOnly(url);
		}
		catch(Exception ex)
		{
			//dont worry
		}
		
		mAuthURL = authURI;
		mUserURL = sUserURL;

	}
	
	/**
	 * initialize a web service connection
	 */

	private DefaultHttpClient mWebServiceConnection = null;

	/**
	 * Must be called before any send method or setRetryMode, since they all use the client built
	 * here; it also stores the credentials that encodeCredentials turns into the Authorization
	 * header.
	 */
	public DefaultHttpClient initializeWebServiceConnection(AccountParameters ap) {

		mUserID=ap.UserID;
		mPassword=ap.StrPassword;
		mDomain=ap.Domain;
		mbUsesSSL = ap.IsSSL;
		
		//release the existing
		releaseConnection();
		
		
		// The previous client was released just above so its pooled connections close before a new
		// client for mHost replaces it. A null result is only logged; isConnectionUsable then
		// reports false.
		mWebServiceConnection = ConnectionUtils.initializeWebServiceConnection(ap.UserID, ap.StrPassword, "Windroid",ap.Domain, mHost,false,false);
		if (mWebServiceConnection == null) {
			CallLogger.Log("connection utils initializeWebServiceConnection returned null");
		}
		return mWebServiceConnection;
	}
	
	/**
	 * Does nothing when no client exists; otherwise shuts down the client's connection manager and
	 * drops the reference, so requests need a fresh initializeWebServiceConnection afterwards.
	 */
	public void releaseConnection()	{
		if(mWebServiceConnection!=null){
			ConnectionUtils.releaseConnections(mWebServiceConnection.getConnectionManager());
			mWebServiceConnection=null;
		} 
	}
	
	private String mUserURL = null;
	private String mDomain = null;
	private String mUserID = null;
	/**
	 * Credentials from the last initializeWebServiceConnection; the Basic header and
	 * getFullUserNameForCredentials are built from them.
	 */
	private String mPassword = null;

	public String ensureProtocol(String sURL) {

		String lower = sURL.toLowerCase();
		if (lower.startsWith("https://") && !mbUsesSSL) {
			lower = lower.replace("https://", "http://");
		}

		if (lower.startsWith("http://") && mbUsesSSL) {
			lower = lower.replace("http://", "https://");
		}

		try {
			Uri u = Uri.parse(lower);
			// The host is replaced only when mHost appears nowhere in the string and the parsed
			// host differs, so a URL that already names mHost anywhere is kept as is.
			if (u != null && !lower.contains(mHost.toLowerCase())
					&& !u.getHost().equalsIgnoreCase(mHost)) {
				// replace host name in lower
				lower = lower.replace(u.getHost(), mHost);
				CallLogger.Log("Replacing host name :" + lower);
			}

		} catch (Exception e) {
			// who cares - bad URL detected, hopefully the app will deal with
			// it.. handling
			// malformed URL requires a repetative codepath.
		}
		return lower;
	}

	/**
	 * Takes seconds and stores milliseconds in the client parameters, e.g. 30 becomes 30000; with
	 * no client yet, the call does nothing.
	 */
	public void setSocketTimeout(int ntimeoutsecs) {
		if (mWebServiceConnection != null)	{
			mWebServiceConnection.getParams().setIntParameter("http.socket.timeout", ntimeoutsecs*1000);
		}
	}
	public void setConnectTimeout(int ntimeoutsecs) {
		if (mWebServiceConnection != null)	{
			mWebServiceConnection.getParams().setIntParameter("http.connection.timeout", ntimeoutsecs*1000);
		}
	}
	
	
	/**
	 * check the server to see if it supports activesync
	 * 
	 * @param req
	 * @param asVersion
	 * @param asServer
	 * @param asCommands
	 * @param sbError
	 * @return
	 */
	public boolean checkForActiveSync(ActiveSyncRequestBase req,StringBuilder asVersion,StringBuilder asServer,StringBuilder asCommands,StringBuilder sbError)
	{
		// The redirect location is read before and after the probe; a probe that failed while
		// changing it has met a 451, so the loop retries against the new location.
		String redirect = ActiveSyncRequestBase.getRedirectLocation451();
		boolean b = checkForActiveSyncRetriable(req,asVersion,asServer,asCommands,sbError);
		String newredirect = ActiveSyncRequestBase.getRedirectLocation451();
		
		int nRetryCount=0;
		// Retries only while the probe fails and the stored location changed during the last
		// attempt; null and empty count as equal, so an unchanged or absent location stops the
		// loop.
		while(!b && (redirect!=null || newredirect!=null) && !StoopidHelpers.StringOrEmpty(redirect).equalsIgnoreCase(StoopidHelpers.StringOrEmpty(newredirect)))
		{
			//retry here with the new redirect
			req.refreshURI();
			redirect = ActiveSyncRequestBase.getRedirectLocation451();
			b = checkForActiveSyncRetriable(req,asVersion,asServer,asCommands,sbError);
			newredirect = ActiveSyncRequestBase.getRedirectLocation451();
			nRetryCount++;
			// The count reaches 7 after the seventh retry, so at most eight probes run in total.
			if(nRetryCount>6)
			{
				break;
			}
			
		}

		
		return b;
	}
	
	
	/**
	 * check the server to see if it supports activesync
	 * 
	 * @param req
	 * @param asVersion
	 * @param asServer
	 * @param asCommands
	 * @param sbError
	 * @return
	 */
	public boolean checkForActiveSyncRetriable(ActiveSyncRequestBase req,
			StringBuilder asVersion, StringBuilder asServer,
			StringBuilder asCommands, StringBuilder sbError) {

		try {
			CallLogger.Log("START: checkForActiveSync");
			// Only a non-empty body is attached; otherwise the request goes out with whatever
			// entity it already has.
			byte[] sBody = req.getRequestBody();
			if (sBody != null && sBody.length > 0) {
				ByteArrayEntity bae = new ByteArrayEntity(sBody);
				req.setEntity(bae);
			}

			Hashtable<String, String> rhdrs = req.getRequestHeaders();

			if (rhdrs != null) {
				Enumeration<String> kys = rhdrs.keys();

				while (kys.hasMoreElements()) {
					String sk = kys.nextElement();
					String sVal = rhdrs.get(sk);
					try {

						req.setHeader(sk, sVal);

					} catch (Exception e) {
						// who cares.
					}
				}
			}

			// When the password is empty and client certificates exist, no Authorization header is
			// sent and the certificates authenticate the client.
			if(StoopidHelpers.isNullOrEmpty(mPassword) && MyTrustManagerFactory.hasClientCerts())
			{
				//dont set password
			}
			else
			{
				req.setHeader("Authorization", "Basic " + encodeCredentials());
			}
			CallLogger.Log("Making request to :" + req.getURI().toASCIIString());

			HttpResponse response = mWebServiceConnection.execute(req);
			CallLogger.Log("Request returned :"
					+ response.getStatusLine().toString());

			
			
			// Here the crumbs are set after execute returns, so they cover only the handling of
			// the reply.
			LastRequestURL = req.getURI().toString();
			LastRequestType = req.getClass().getSimpleName();
			LastRequestStartTime = new Date();

			
			// A 401 is reported as bad credentials and never retried.
			if (response.getStatusLine().getStatusCode() == 401) {
				sbError.append("AUTHENTICATION FAILURE provisioning ActiveSync: Check your credentials\n");
				return false;
			} else {

				// A 451 returns false after storing the new location; checkForActiveSync sees the
				// location change and probes again.
				if (response.getStatusLine().getStatusCode() == 451)
				{
					this.handleServerRedirect(response, sbError);
					return false;
				} else {

					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity entity = response.getEntity();
						try
						{
							// The body is read only to log it, which consumes the entity; nothing
							// below needs it.
							String sResponse = EntityUtils.toString(entity);
							CallLogger.Log("Response was :" + sResponse);
						}
						catch(Exception ex)
						{
							//dont worry - probably an attachment or sms etc
						}

						

						String mServer = "";

						// The Server header is used first, then replaced by the X-NotifyLink-AS
						// header when present, and replaced again by a fixed string when
						// ActiveSyncRequestBase.getLotusMode() is true.
						Header[] ashdrs = response.getHeaders("X-NotifyLink-AS");
						Header[] srvhdrs = response.getHeaders("Server");

						if (srvhdrs != null && srvhdrs.length > 0
								&& srvhdrs[0].getValue() != null) {
							mServer = srvhdrs[0].getValue();
							sbError.append("Server is " + mServer + "\n");
						}

						if (ashdrs != null && ashdrs.length > 0) {
							mServer = ashdrs[0].getValue();
							sbError.append("Server is actually " + mServer
									+ "\n");

						}
						
						
						if(ActiveSyncRequestBase.getLotusMode())
						{
							mServer="lotus-domino";
							sbError.append("Setting server to be "+mServer+"\n");

						}
						
						if (!StoopidHelpers.isNullOrEmpty(mServer)) {
							asServer.append(mServer);
						}

						Header[] cmdhdrs = response
								.getHeaders("MS-ASProtocolCommands");

						// The supported command list is appended unparsed for the caller to
						// interpret.
						if (cmdhdrs != null && cmdhdrs.length > 0
								&& cmdhdrs[0].getValue() != null) {
							{
								asCommands.append(cmdhdrs[0].getValue());
								CallLogger.Log("Command header : "+cmdhdrs[0].getValue());
								
							}

						}

						Header[] hdrs = response
								.getHeaders("MS-ASProtocolVersions");

						if (hdrs != null) {

							// A version string is recorded only when the server sends exactly one
							// MS-ASProtocolVersions header.
							if (hdrs.length == 1) {

								String shdr = hdrs[0].getValue();
								CallLogger.Log("Version headers :" + shdr);
								
								//hack to get to support zimbra
								try
								{
									Header pow = response.getFirstHeader("X-Powered-By");
									if(pow!=null && pow.getValue().toLowerCase().contains("zimbra"))
									{										
										
										// When X-Powered-By contains "zimbra", the version list is
										// cut right after the first "2.5", e.g. "2.5,12.0,12.1"
										// becomes "2.5". Only the text appended to asVersion is
										// trimmed.
										shdr = shdr.substring(0, shdr.indexOf("2.5")+"2.5".length());
										
										CallLogger.Log("Zimbra detected, header is now:"+shdr);
									}
								}
								catch(Exception ex)
								{
									//who cares
								}
								//end zimbra hack
								
								asVersion.append("Versions:" + mServer + "," + shdr);
							}

							// Success reads the raw header again: "12.0" or "2.5" anywhere in a
							// single header returns true, e.g. "2.5,12.0,12.1" passes. Several
							// headers are never accepted and are only logged.
							if (hdrs.length == 1
									&& (hdrs[0].getValue().contains("12.0")
											||
											//for zimbra
											hdrs[0].getValue().contains("2.5")))
							{
								
								sbError.append("ActiveSync was found\n");
								return true;

							} else {

								for (int i = 0; i < hdrs.length; i++) {
									sbError.append("Header :"
											+ hdrs[i].getValue() + "\n");
								}

							}

						} else {
							// This branch records UNKNOWN versions and falls through to return
							// false.
							CallLogger
									.Log("Version headers not found in response");
							asVersion.append("Versions: UNKNOWN");
							sbError.append("ActiveSync location returned HTTP code 200, but Protocol version 12.1 was not found\n");
						}
					} else {
						// Any other status is written to both builders, and the probe reports
						// failure.
						asVersion.append("ActiveSync ERROR :"
								+ response.getStatusLine().getStatusCode());
						sbError.append("ActiveSync location returned HTTP code "
								+ response.getStatusLine().getStatusCode()
								+ " : "
								+ response.getStatusLine().getReasonPhrase()
								+ "\n");
					}
				}
			}
		} catch (Exception e) {
			// Network or parsing failures end up here, so every error path still returns false
			// with its cause recorded in sbError.
			asVersion.append("ActiveSync EXCEPTION:" + e.getMessage());
			sbError.append(e.getMessage() + ":Exception performing request\n");
			CallLogger.Log("Exception in check for activesync:", e);

		}
		finally
		{
			// Clearing in finally stops a failed probe from leaving stale crumbs for
			// getOutstandingRequestDetails.
			LastRequestURL = null;
			LastRequestType = null;
			LastRequestStartTime=null;
		
		}

		CallLogger.Log("" + sbError.toString());

		CallLogger.Log("END: checkForActiveSync");

		// Every path except the two successful version checks reaches this return.
		return false;
	}

	/**
	 * Scans every header of a 451 reply, building a log line. An X-MS-Location value is stored as
	 * the new redirect location, which is what the retry wrappers compare. Any exception is
	 * swallowed, so a redirect without that header leaves the stored location unchanged and the
	 * wrappers stop retrying.
	 */
	private void handleServerRedirect(HttpResponse response,StringBuilder sbError) {
		try {
			sbError.append("Server Redirect\n");
			// go to new server
			Header[] hdr451 = response.getAllHeaders();
			String hdrs = "";
			for (Header h : hdr451) {
				hdrs += "(" + h.getName() + "=" + h.getValue() + "),";
				if (h.getName().equalsIgnoreCase("X-MS-Location"))
				{
					sbError.append("New Server:" + h.getValue() + "\n");
					// The account is found by its fixed service name, then saved and reloaded only
					// if it exists.
					AccountParameters ap = BaseServiceProvider
							.getAccountInfo(MainApp.Instance,
									"Exchange Mail");
					ActiveSyncRequestBase.setRedirectLocation451(h.getValue());
					if (ap != null) {
						ap.save(BaseServiceProvider.getAppDatabase(), null);
						ap.reload(BaseServiceProvider.getAppDatabase());
					}
				}
			}
			CallLogger.Log("##### SERVER REDIRECT 451 :" + hdrs);

		} catch (Exception ex2) {
			// who cares
		}

	}

	/** 
	 * when in ping/wait mode, we dont want to retry, else we re-execute after successfully completed 
	 * 
	 * @param bWaitMode
	 */
	public void setRetryMode(boolean bWaitMode)
	{
		if(bWaitMode)
		{
			CallLogger.Log("Entering PING Mode : No Retries");

		}
		else
		{
			CallLogger.Log("Entering NON-PING Mode : Default Retries");
		}
		
		// Dereferences the client directly, so initializeWebServiceConnection must have succeeded
		// first. Ping mode gets a handler set to 3 retries that are not repeated once the request
		// has been sent; other calls use the library's default handler.
		mWebServiceConnection.setHttpRequestRetryHandler(bWaitMode?new DefaultHttpRequestRetryHandler(3,false):new DefaultHttpRequestRetryHandler());	
	}

	/**
	 * Same as the redirect-following variant with no ConnectionWrapper.
	 */
	public ActiveSyncResponseBase sendASRequest(WakeLockWrapper wl,ActiveSyncRequestBase req,StringBuilder sbError, BoolWrapper bRePolicy,BoolWrapper bTimedOut,IntWrapper HttpResult,Object AdditionalData)
	{		
		return sendASRequestWithRedirect(wl, req, sbError, bRePolicy, bTimedOut, HttpResult,AdditionalData, null);
	}
	
	public ActiveSyncResponseBase sendASRequestWithRedirect(WakeLockWrapper wl,ActiveSyncRequestBase req,StringBuilder sbError, BoolWrapper bRePolicy,BoolWrapper bTimedOut,IntWrapper HttpResult,Object AdditionalData,ConnectionWrapper conn)
	{
		// Mirrors checkForActiveSync: a null result together with a change of the stored redirect
		// location means a 451 happened, so the request is refreshed and sent again, up to seven
		// retries.
		String redirect = ActiveSyncRequestBase.getRedirectLocation451();
		ActiveSyncResponseBase asrb =  sendASRequest(wl,req,sbError,bRePolicy,bTimedOut,HttpResult,AdditionalData,conn);
		String newredirect = ActiveSyncRequestBase.getRedirectLocation451();
		
		int nRetryCount=0;
		while(asrb==null && ( redirect!=null||newredirect!=null) && !StoopidHelpers.StringOrEmpty(redirect).equalsIgnoreCase(StoopidHelpers.StringOrEmpty(newredirect)))
		{
			//retry here.
			req.refreshURI();
			// The 451 path marks the call as timed out, so the flag is reset before each retry;
			// otherwise a retry that succeeds would still look timed out.
			bTimedOut.Value=false;
			redirect = ActiveSyncRequestBase.getRedirectLocation451();
			asrb =  sendASRequest(wl,req,sbError,bRePolicy,bTimedOut,HttpResult,AdditionalData,conn);
			newredirect = ActiveSyncRequestBase.getRedirectLocation451();

			nRetryCount++;
			if(nRetryCount>6)
			{
				break;
			}
			
		}
		
		return asrb;

		
	}

	/**
	 * Returns the parsed response, or null for 409, 451, 449, 408, 504, a missing body or an
	 * exception; callers tell these apart through bRePolicy, bTimedOut and HttpResult.
	 */
	public ActiveSyncResponseBase sendASRequest(WakeLockWrapper wl,ActiveSyncRequestBase req,StringBuilder sbError, BoolWrapper bRePolicy,BoolWrapper bTimedOut,IntWrapper HttpResult,Object AdditionalData,ConnectionWrapper conn)
	{
		// Cleared up front because only some paths set it; a value left from an earlier call would
		// otherwise survive.
		bRePolicy.Value = false;

		try {
			
			//
			//add the headers and send the reuest, parse the response
			//
			Hashtable<String, String> hdrs = req.getRequestHeaders();
			// Content-Type is kept out of the header loop so it can label a file entity and be set
			// once, after authorization; without a Content-Type in the table, the WBXML default is
			// used.
			String contenttype = "application/vnd.ms-sync.wbxml";
			if (hdrs != null) {
				Enumeration<String> kys = hdrs.keys();

				while (kys.hasMoreElements()) {
					String sk = kys.nextElement();
					String sVal = hdrs.get(sk);

					try {

						if (sk.equals("Content-Type")) {
							contenttype = sVal;
						} else {
							req.setHeader(sk, sVal);
						}

					} catch (Exception e) {
						// who cares.
					}
				}
			}

			// A request file takes precedence over the in-memory body; the file is streamed rather
			// than loaded.
			File reqfile = req.getRequestFile();
			if (reqfile != null) {
				
				try
				{
					if(CallLogger.isEnabled())
					{
						BufferedReader br = new BufferedReader(new FileReader(reqfile));
						String s;
						int i=0;
						// When logging is on, at most the first 100 lines of the file are logged
						// so large bodies don't flood the log.
						while(  (i<100) && ((s=br.readLine())!=null))
						{
							CallLogger.Log(s);
							i++;
						}
						br.close();
					}
				}
				catch(Exception ex)
				{
					//who cares
				}
				FileEntity fe = new FileEntity(reqfile, contenttype);
				
				req.setEntity(fe);
				
			} else {

				byte[] sBody = req.getRequestBody();

				if (sBody != null && sBody.length > 0) {
					ByteArrayEntity bae = new ByteArrayEntity(sBody);

					req.setEntity(bae);
				}
			}
			
			
			if(StoopidHelpers.isNullOrEmpty(mPassword) && MyTrustManagerFactory.hasClientCerts())
			{
				//dont set password
			}
			else
			{
				req.setHeader("Authorization", "Basic " + encodeCredentials());
			}
			CallLogger
					.Log("Making request to :" + req.getURI().toASCIIString());
			// Set after the loop and after authorization, so this single value is the one sent.
			req.setHeader("Content-Type", contenttype);
			logTime("Call Execute");
			
			// A wake lock holder marks a long-poll call, which gets the ping-mode retry handler.
			if(wl!=null && wl.mLock!=null)
			{
				setRetryMode(true);
			}
			else
			{
				setRetryMode(false);
			}

			
			// While execute blocks, the in-flight request can be reached through conn; it is
			// cleared afterwards and in the exception path.
			if(conn!=null)
				conn.mRequest = req;

			
			LastRequestURL = req.getURI().toString();
			LastRequestType = req.getClass().getSimpleName();
			LastRequestStartTime = new Date();
			
			// The current lock is released after a short wait, and a freshly acquired one is
			// released at once, so no lock is held during the blocking execute while wl.mLock
			// still refers to a lock object.
			if(wl!=null)
			{
				//release then re-acquire around this to make it less likely we hold it :(
				LockManager.waitAndRelease(wl.mLock,100, true);
				wl.mLock = LockManager.acquireWakeLock("Push");
				LockManager.release(wl.mLock);
			}

			HttpResponse response = mWebServiceConnection.execute(req);

			if(wl!=null)
			{
				// Re-acquires the lock once the reply arrives, so the response is processed while
				// holding it.
				LockManager.acquireIfNotHeld(wl.mLock);
			}
			
			
			if(conn!=null)
				conn.mRequest = null;
			

			
			logTime("Call break ");
			
			// An interrupt during execute is reported as a timeout. The interrupt flag is set
			// again so the caller still sees it, and the reply is dropped.
			if(Thread.currentThread().isInterrupted())
			{
				bTimedOut.Value=true;
				Thread.currentThread().interrupt();
				return null;
			}
			
			logTime("Call Return");
			CallLogger.Log("Request returned :"
					+ response.getStatusLine().toString());
			// The raw status is exported first; the provisioning branch below may overwrite it
			// with 200.
			HttpResult.Value = response.getStatusLine().getStatusCode();
			// A 409 aborts the request and is flagged as a timeout; control then falls to the
			// final return null.
			if (HttpResult.Value == 409) {
				// conflict detected 409
				try
				{
					req.abort();
				}
				catch(Exception ex)
				{
					//who cares
				}
				bTimedOut.Value=true;
		
				
			} else {

				// Returns null with bTimedOut set; sendASRequestWithRedirect detects the changed
				// location and resends.
				if (response.getStatusLine().getStatusCode() == 451)
				{
					this.handleServerRedirect(response, sbError);
					bTimedOut.Value=true;

				} else {
					// A 449 only sets bRePolicy; the caller must handle the policy step and
					// resend.
					if (response.getStatusLine().getStatusCode() == 449) {
						bRePolicy.Value = true;
						req.abort(); // the unread answer would keep its pooled connection
					} else {
						// Long-poll expiry: aborting releases the connection, and the timeout flag
						// tells the caller to poll again.
						if (response.getStatusLine().getStatusCode() == 408
								|| response.getStatusLine().getStatusCode() == 504) {
							// PING timeout. - typical EAS
							try
							{
								req.abort();
							}
							catch(Exception ex)
							{
								//who cares
							}
							bTimedOut.Value = true;
						} else {
							HttpEntity entity = response.getEntity();
							byte[] sResult = null;
							ActiveSyncResponseBase resp = null;

							// Command 20 is handled as provisioning (it yields an
							// ASResponseProvision), so the whole body is buffered before parsing.
							if (req.mCommand==20) {
								// for provisioning we get the entire response in memory to parse it
								try {
									sResult = entity!=null ? EntityUtils.toByteArray(entity) : null;
									
									int status = response.getStatusLine().getStatusCode();
									
										// For 500, 501 or 404 on this command, a provision
										// response is built locally instead of parsing the body,
										// with fixed status fields. HttpResult becomes 200 so
										// callers continue as if provisioning had succeeded.
										if( req.mCommand==20 
												&& (status==500
												|| status==501 
												|| status==404 ))
										{

										//we will assume google apps or another non EAS server
										//fake a provision response (only when provisioning otherwise we will get confused).
											try
											{
												SecurityConfig asc = new SecurityConfig();
												
												ASResponseProvision asrp = new ASResponseProvision(asc);
												
										    	asrp.mPolicyStatus = 2;
										    	asrp.mConfig.PolicyStatus =2;
										    	asrp.mStatus =1;
										    	
										    	//override the HTTP result status to force the flow ok
												HttpResult.Value=200;
												
												// 404 sets mbGoogleApps and 501 sets mbZimbra, so
												// later code can tell which reply the response was
												// built from; 500 sets neither.
												if(status==404)
												{
												
													asrp.mbGoogleApps = true;
													
												}
												else if (status==501 )
												{
													asrp.mbZimbra = true;
												}
												return asrp;
												
											}
											catch(Exception ex)
											{
												//fall through and parse the response
											}
										}
										

									
									

										CallLogger.Log("Response :"
												+ sResult.length + " bytes");

									// Parsed from the buffered bytes with no stream; any
									// throwable, including running out of memory, is caught below
									// and returns resp, which is still null if parsing did not
									// finish.
									resp = ActiveSyncResponseBase.parseResponse(
											sResult, null,
											req.mCommand, AdditionalData);

									// The same flag the 501 path sets is also set on a real parsed
									// provision response when X-Powered-By contains "zimbra".
									if(req.mCommand==20 && resp!=null && resp.getClass().equals(ASResponseProvision.class))
									{

										//set the flag based on headers
										Header pow = response.getFirstHeader("X-Powered-By");
										if(pow!=null && pow.getValue()!=null && pow.getValue().toLowerCase().contains("zimbra"))
										{
											ASResponseProvision asrp = (ASResponseProvision)resp;
											asrp.mbZimbra=true;
											
										}
										
									}
									
									return resp;

									
									
									
									
								} catch(Throwable ex)
								{
									CallLogger.Log("Exception performing EAS request :",ex);
									if(ex!=null && ex instanceof OutOfMemoryError)
									{
										StoopidHelpers.emergencyLog("Out of memory trying to process response from server - chances are the server sent you a very large email which wont fit in memory.");
									}
									// something is wrong with the response,
									// probably just a broken pipe.
									return resp;
								}
							} else {

								// no need for the http stream to be
								// optimized leave it the way it was
								if (entity != null) {
									
									// On a 500 the body is buffered so it can be logged, and
									// parsing then reads from that buffer instead of the network
									// stream.
									if(HttpResult.Value==500)
									{
										//pour out the response.
										//you get a 500
										sResult = EntityUtils.toByteArray(entity);
										
										String sres = new String(sResult);

										CallLogger.Log("Response string :"+sres);
									}
									
									
									// Reads from the buffer when one exists, otherwise straight
									// from the entity, so large replies are not held in memory.
									InputStream instrm = sResult!=null ? new java.io.ByteArrayInputStream(sResult) : entity.getContent();
									InputStream strm = null;
									

									CallLogger.Log("Stream Size:" + entity.getContentLength());

									try {

										
										// check for gzip.

										String cinfo = "";

										Header contentEncoding = response
												.getFirstHeader("Content-Encoding");
										// A gzip Content-Encoding wraps the stream in a
										// decompressor; any other encoding is only noted for the
										// log.
										if (contentEncoding != null
												&& contentEncoding.getValue()
														.equalsIgnoreCase("gzip")) {

											CallLogger.Log("Receiving GZIP stream:"
													+ entity.getContentLength());
											strm = new GZIPInputStream(instrm);
										} else {

											if (contentEncoding != null) {
												cinfo = cinfo + "Content Encoding:"
														+ contentEncoding.getValue()
														+ " , ";
											}

											strm = instrm;
											// Once strm and instrm are the same stream, instrm is
											// nulled so the finally block closes it only once.
											instrm = null;
										}

										Header respContentType = response.getFirstHeader("Content-Type");
										
										if(respContentType !=null)
										{
											
											
											cinfo +="Content Type:"+respContentType.getValue();
																						
											try
											{
												// For a text reply, up to 2000 characters of the
												// buffered body are added to the log line; without a
												// buffer the resulting exception is ignored and
												// processing continues.
												if(respContentType.getValue() .toLowerCase().startsWith("text/"))
												{
												
												String res = new String(sResult);
												
												cinfo +="\nUnexpected text Content :"+res.substring(0, Math.min(2000, res.length()-1));
												
												}
											}
											catch(Exception ex)
											{
											
												//typical byte array had garbage in it, keep going
											
											}
										}
										
										
										CallLogger
												.Log("Processing Response as a stream :"+cinfo);

										// The parser receives both the buffer (possibly null) and
										// the stream, so one call serves the buffered and streamed
										// cases.
										resp = ActiveSyncResponseBase.parseResponse(sResult,
												strm,
												req.mCommand, AdditionalData);
										// A parsed reply can itself request a new policy, reported
										// the same way as a 449.
										if (resp!=null
												&& resp.requiresRepolicy()) {
											bRePolicy.Value = true;
										}
									
									} catch (Throwable ex) {

										// The failure is only logged; the method still returns
										// resp, which may be null.
										StoopidHelpers.emergencyLog("Exception processing response for (" + req.getClass().getSimpleName() +") :"
												+ ex.getMessage());

										
									} finally {

										// close all streams
										try {
											// Closes the outer and inner streams after parsing or
											// failure; errors while closing are ignored.
											if (instrm != null) {
												instrm.close();
											}
											if (strm != null) {
												strm.close();
											}
										} catch (Exception ex2) {

										}

									}

									return resp;

								} else {
									// A reply with no entity gives null without setting any flag.
									return null;
								}
							}

						}
					}
				}
			}

		} catch(Throwable e) {
			//try and acquire the lock if we have a wakelock object (we might control the locking mechanism).	
			if(wl!=null)
			{
				// Any failure gets the wake lock back first, so the caller resumes holding it as
				// on the normal path.
				LockManager.acquireIfNotHeld(wl.mLock);
			}	

			try
			{
				req.abort();
			}
			catch(Exception ex)
			{
				//who cares
			}
			
			//tell the connection that the request is over.
			if(conn!=null)
				conn.mRequest = null;
			
			String s = e.getMessage();
			logTime("Exception ("+s+")");
			
			// Every exception counts as a timeout except one with a null message or one whose
			// message contains "connection reset by peer"; for those the caller sees null with
			// bTimedOut left false.
			if(s!=null && !s.toLowerCase().contains("connection reset by peer"))
				bTimedOut.Value = true;		

			sbError.append("Exception performing request ("+req.getClass().getSimpleName()+"), returning null. :" + s);
			return null;
		}
		finally
		{
			//clear the crumbs about the outstanding request.
			LastRequestURL = null;
			LastRequestType = null;
			LastRequestStartTime=null;
		
			
		}

		// Reached only after the 409, 451, 449, 408 and 504 branches, which return no response
		// object.
		return null;
	}

	
	
	/**
	 * Adds the day, short month name, hour (1 to 24) and minute to the log line.
	 */
	private void logTime(String s) {

		CallLogger.Log(s+" at "+DateFormat.format("dd MMM k:mm", new Date()));

		
	}

	
	private String encodeCredentials() throws UnsupportedEncodingException {
		return encodeCredentials(mUserID, mPassword, mDomain);

	}
	
	public String getFullUserNameForCredentials()
	{
		String screds = "";

		if (mDomain != null && mDomain.length() > 0) {
			screds = mDomain + "\\";
		}

		return screds + mUserID;
	}
	
	public static String encodeCredentials(String userName, String password, String domain) throws UnsupportedEncodingException
	{
		
        String screds = "";

        if(domain!=null && domain.length()>0)
        {
        	screds =  domain+ "\\" ;
        }

		return Base64.encode((screds+userName + ":"+ password).getBytes());
	}

	public int postAndSave(Object object,
			ASRequestGetAttachment req, String spath, String DownloadID,StringBuilder sbError) {
		// Retries the download only when it returned 451 and the stored redirect location changed
		// during the attempt, with the same cap of seven retries as the other wrappers.
		String redirect = ActiveSyncRequestBase.getRedirectLocation451();

		int i = postAndSaveRetriable(object, req, spath, DownloadID, sbError);
		
		String newredirect = ActiveSyncRequestBase.getRedirectLocation451();

		int nRetryCount=0;
		
		while(i==451 && (redirect!=null || newredirect!=null) && !StoopidHelpers.StringOrEmpty(redirect).equalsIgnoreCase(StoopidHelpers.StringOrEmpty(newredirect)))
		{
			//retry here with the new redirect
			req.refreshURI();
			redirect = ActiveSyncRequestBase.getRedirectLocation451();
			i = postAndSaveRetriable(object, req, spath, DownloadID, sbError);
			newredirect = ActiveSyncRequestBase.getRedirectLocation451();
			nRetryCount++;
			if(nRetryCount>6)
			{
				break;
			}
			
		}

		
		return i;
	}
	
	public int postAndSaveRetriable(Object object,
			ASRequestGetAttachment req, String spath, String DownloadID,StringBuilder sbError) {
		// 303 is this method's general failure code, used for header, stream and request
		// exceptions; real statuses are returned as they are.
		int nRet = 303;
		byte[] sResult = new byte[8192];

		try {
			
			// The URI is always rebuilt first, so each attempt uses the latest stored redirect
			// location.
			req.refreshURI();

			InputStream istrm = null;

			byte[] sBody = req.getRequestBody();

			if (sBody != null && sBody.length > 0) {
				ByteArrayEntity bae = new ByteArrayEntity(sBody);
				
				req.setEntity(bae);
			}

			Hashtable<String, String> hdrs = req.getRequestHeaders();
			String contenttype = null;
			if (hdrs != null) {
				Enumeration<String> kys = hdrs.keys();

				while (kys.hasMoreElements()) {
					String sk = kys.nextElement();
					String sVal = hdrs.get(sk);

					try {

						if (sk.equals("Content-Type")) {
							contenttype = sVal;
						} else {
							req.setHeader(sk, sVal);
						}

					} catch (Exception e) {
						// Unlike the other senders, a header error here aborts the download
						// instead of being ignored.
						sbError.append("Exception forming request headers :"
								+ e.getMessage());
						CallLogger.Log(sbError.toString());
						return 303;
					}
				}
			}

			if(StoopidHelpers.isNullOrEmpty(mPassword) && MyTrustManagerFactory.hasClientCerts())
			{
				//dont set password
			}
			else
			{
				req.setHeader("Authorization", "Basic " + encodeCredentials());
			}
			CallLogger
					.Log("Making request to (NO AUTH) :" + req.getURI().toASCIIString());

			// Content-Type is sent only when the request supplies it; there is no default here.
			if(contenttype!=null){
				req.setHeader("Content-Type", contenttype);
			}
			logTime("Call Execute postAndSave");
			
			

			LastRequestURL = req.getURI().toString();
			LastRequestType = req.getClass().getSimpleName();
			LastRequestStartTime = new Date();
			
			HttpResponse response = mWebServiceConnection.execute(req);
			logTime("Call Return postAndSave");
			CallLogger.Log("Request returned :"
					+ response.getStatusLine().toString());
			
			int nstatus = response.getStatusLine().getStatusCode();
			
			// A 451 is returned unchanged so postAndSave can compare redirect locations and retry.
			if ( nstatus== 451) {
				this.handleServerRedirect(response, sbError);
				return nstatus;
			}

			// Any other non-200 status is returned as is, with the status line added to sbError.
			if (response.getStatusLine().getStatusCode() != 200) {
				sbError.append(response.getStatusLine().toString());
				CallLogger.Log(sbError.toString());
				return response.getStatusLine().getStatusCode();
			}

			HttpEntity entity = response.getEntity();

			// With no entity or no target path nothing is written, and the else branch returns the
			// status, which is 200 at that point.
			if (entity != null && spath != null) {

				nRet = 200;

				try {

					// Content length is passed as the total size for progress; an unknown length
					// gives a negative value.
					int nTotalLength = (int) entity.getContentLength();
					AttachmentManager.setTotalSize(DownloadID, nTotalLength);

					istrm = entity.getContent();

					boolean bEncrypt = PolicyManager
							.polRequireStorageCardEncryption(spath);
					
					// The file is written at the name SecurityConfig resolves from spath, and
					// missing parent directories are created first.
					String sReal = SecurityConfig.getRealAttachmentName(spath,false);

					java.io.File fl = new File(sReal);
					String par = fl.getParent();
					java.io.File flp = new File(par);
					flp.mkdirs();

					FileOutputStream fos = new FileOutputStream(sReal);
					CallLogger.Log("Begin reading attachment :" + sReal);

					int nReadSoFar = 0;
					int iread = 0;

					AttachmentManager.setDownloadedSize(DownloadID, 0);

					ICryptor crypt = null;

					// When policy requires encryption for that path, bytes go through the cryptor,
					// which must be started with beginWriting before writes and ended with
					// endWriting after the last one.
					if (bEncrypt) {
						crypt = SecurityConfig.getCryptor(fl);
						crypt.beginWriting(fos);
					}

					// Copies in chunks of up to 8192 bytes until end of stream, updating the
					// downloaded size after each chunk so progress can be shown.
					while ((iread = istrm.read(sResult, 0, sResult.length)) >= 0) {

						if (bEncrypt) {
							crypt.writeBytes(sResult, iread);
						} else {
							fos.write(sResult, 0, iread);
						}

						nReadSoFar += iread;

						// call service - to notify app
						AttachmentManager.setDownloadedSize(DownloadID,
								nReadSoFar);

					}

					if (bEncrypt) {
						crypt.endWriting();
					}

					istrm.close();
					fos.flush();
					fos.close();

				} catch (Throwable ex) {
					sbError.append(ex.getMessage()
							+ ":Exception performing request");
					CallLogger.Log(sbError.toString());
					return 303;
				} finally {
					// The download is marked complete even on failure, so progress tracking for
					// this DownloadID always ends.
					AttachmentManager.setComplete(DownloadID);
				}
			} else {
				return response.getStatusLine().getStatusCode();
			}

		} catch (Exception e) {
			sbError.append(e.getMessage() + ":Exception performing request");
			CallLogger.Log(sbError.toString());
			return 303;

		} finally {

			LastRequestURL = null;
			LastRequestType = null;
			LastRequestStartTime=null;
			
			
		}

		// Reached only after the file was written, with nRet set to 200.
		return nRet;
	}

	
	/**
	 * The connection matches an account only if the user ID and sync URI both match, ignoring
	 * case; a connection without either value never matches.
	 */
	public boolean isValidForAccount(AccountParameters ap) {
		
		if((mUserID!=null && mUserID.equalsIgnoreCase(ap.UserID)) && (mURL!=null&& mURL.equalsIgnoreCase(ap.getActiveSyncURI())))
		{
			return true;
		}
		
		return false;
	}

	
	
	/**
	 * False before initialization, after releaseConnection, or when building the client returned
	 * null.
	 */
	public boolean isConnectionUsable(){
		return mWebServiceConnection!=null;
	}
		
	
}
