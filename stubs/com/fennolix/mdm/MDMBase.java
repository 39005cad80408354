// Stand-in for the outside MDM agent link: no device manager is present, so nothing is done and every gate answers no.
package com.fennolix.mdm;

public class MDMBase {

	public static void onAppStartup() {
	}

	public static void startupAppConfig() {
	}

	public static boolean checkMDMPresence() {
		return false;
	}

	public static void clearInfo() {
	}

	/** False: no MDM took over the configuration, the app configures itself. */
	public static boolean onUserConfigRequest(boolean fromStartup) {
		return false;
	}

	/** False: no package is an authorised device manager. */
	public static boolean validatePackage(String packageName) {
		return false;
	}
}
