/*
 * Holds the running request and a flag recording that it was killed from outside.
 */
package com.fennolix.servicemanager;

import com.fennolix.activesync.ActiveSyncRequestBase;

/** The in-flight push request, so that another thread can abort it. */
public class ConnectionWrapper {
	public ActiveSyncRequestBase mRequest;

	public boolean bForceKilled;
}
