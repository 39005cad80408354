/*
 * Screens supply this callback to take link taps; true means handled.
 */
package com.fennolix.nitroid.helpers;

import android.webkit.WebView;

/** Lets a screen take over a link tap in a CustomWebView; true = handled. */
public interface URLClickHandler
{
	boolean shouldOverrideUrlLoading(WebView view, String url);
}
