// Stand-in for the printing SDK's intent: asks the print app, when one is installed, to print HTML or a file.
package com.breezy.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class BreezyIntent extends Intent {
	public static final String ACTION_PRINT = "com.breezy.android.PRINT";
	public static final String EXTRA_HTML = "com.breezy.android.extra.HTML";

	public BreezyIntent(String content, boolean isHtml) {
		super(ACTION_PRINT);
		if (isHtml)
			putExtra(EXTRA_HTML, content);
		else
			putExtra(Intent.EXTRA_TEXT, content);
	}

	public BreezyIntent(String mimeType, Uri file) {
		super(ACTION_PRINT);
		setDataAndType(file, mimeType);
	}

	/** True only when an installed app handles the print action. */
	public static boolean isIntentAvailable(Activity act) {
		return !act.getPackageManager().queryIntentActivities(new Intent(ACTION_PRINT), 0).isEmpty();
	}
}
