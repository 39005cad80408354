// Stand-in for the licence server's registration client: no licence server can be reached here, so every registration is refused.
package com.fennolix.servicemanager;

import com.fennolix.nitroid.helpers.CallLogger;

/**
 * Registers a licence key with the licence server. No licence server can be reached from here, so
 * every registration is refused.
 */
public class RegistrationHelper
{
	/**
	 * Returns at once; a background thread just logs the refusal.
	 */
	public static void checkAndRegisterBG(final String mode, final boolean bForce, final String licenseKey)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				CallLogger.Log("Licence registration (" + mode + ") refused: no licence server");
			}
		}, "Registration").start();
	}
}
