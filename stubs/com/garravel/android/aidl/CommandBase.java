// Stand-in for the MDM client AIDL library: base of the commands run against a bound MDM service.
package com.garravel.android.aidl;

import android.os.IBinder;

public abstract class CommandBase {
	protected Object mParam;

	public CommandBase(Object param) {
		mParam = param;
	}

	public abstract boolean runCommand(IBinder binder);
}
