// Stand-in for the EWS/WebDAV web-service proxy of other Exchange versions: only its log tag is used here.
package com.fennolix.exchange;

public class WebServiceProxyBase {
	public static final String WS_PROXY_TAG = "WebServiceProxy";
}
