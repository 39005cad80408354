/*
 * Receives WebView download requests, but onDownloadStart is empty, so nothing is downloaded.
 */
package com.fennolix.nitroid.helpers;

import android.webkit.DownloadListener;

public class AttachmentDownloadListener implements DownloadListener {

	@Override
	public void onDownloadStart(String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		
	}

}
