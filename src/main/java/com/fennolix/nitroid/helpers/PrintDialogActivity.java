/*
 * Loads the content into a WebView that is never shown on its own, then opens the platform print
 * dialog once the page has finished loading. The WebView client runs the print step once; later
 * load events are ignored. With neither HTML nor a data URI, the activity closes without printing.
 */
package com.fennolix.nitroid.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Prints through the platform print service when no print app takes the job: shows the HTML of
 * extra "html", or the file of the intent's data, and hands the page to the print dialog under
 * the extra "title".
 */
public class PrintDialogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String title = getIntent().getStringExtra("title");
		final WebView web = new WebView(this);
		setContentView(web);
		web.setWebViewClient(new WebViewClient()
		{
			private boolean mbPrinted = false;

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// onPageFinished can fire more than once for one page, and this flag keeps the
				// print dialog from opening twice.
				if (mbPrinted)
					return;
				mbPrinted = true;
				PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
				pm.print(title, web.createPrintDocumentAdapter(title), null);
			}
		});
		String html = getIntent().getStringExtra("html");
		if (html != null)
			web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		else if (getIntent().getData() != null)
		{
			// File access is turned on only for the data-URI case, so that a file: URI can load.
			web.getSettings().setAllowFileAccess(true);
			web.loadUrl(getIntent().getData().toString());
		}
		else
			finish();
	}
}
