// Stand-in for the MDM client AIDL interface: no device manager is present, so no service answers.
package com.garravel.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * asInterface ignores the binder; requestConfig always returns null.
 */
public interface IMDMClientService {

	ServiceResponse requestConfig() throws RemoteException;

	public static abstract class Stub {
		public static IMDMClientService asInterface(IBinder binder) {
			return new IMDMClientService() {
				public ServiceResponse requestConfig() {
					return null;
				}
			};
		}
	}
}
