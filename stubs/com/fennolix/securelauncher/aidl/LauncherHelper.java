// Stand-in for the outside secure launcher's AIDL client: no secure launcher is installed.
package com.fennolix.securelauncher.aidl;

import android.content.Context;

/**
 * IsLauncherAvailable is always false; sendFile does nothing.
 */
public class LauncherHelper {

	public static boolean IsLauncherAvailable() {
		return false;
	}

	public static void sendFile(Context ctx, String path, String mimeType) {
	}
}
