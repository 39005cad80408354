/*
 * Robolectric shadows this flags class by name, since it is not part of the Android SDK, and every
 * call to sandboxActivitySdkBasedContext answers false.
 */
package com.fennolix.nitroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Host setting for every Robolectric run (robolectric.properties): LocalActivityManager's launches (the tablet
 * shell's panes) fail under Robolectric on SDK 35 while the SDK-sandbox activity check is on, so it is off. */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class SandboxFlags
{
	@Implementation
	protected static boolean sandboxActivitySdkBasedContext()
	{
		return false;
	}
}
