// Stand-in for the outside key-store service: none is installed, so no keys are loaded and a set PIN is still asked for.
package com.fennolix.keystore;

import android.content.Context;

public class KeyStoreServiceConnection {

	public static void retrieveKeys(Context ctx) {
	}
}
