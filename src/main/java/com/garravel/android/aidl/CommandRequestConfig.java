/*
 * Asks a bound MDM client service, through its AIDL interface, to supply configuration and reports
 * whether it succeeded. runCommand wraps the given binder, calls requestConfig, and returns true
 * only for a response with code 0. A null response or any other code shows a "configuration not
 * ready" toast and returns false. A RemoteException is logged and also returns false, without a
 * toast.
 */
package com.garravel.android.aidl;

import android.os.IBinder;
import android.os.RemoteException;

import com.fennolix.honey.nitroid.R;
import com.fennolix.nitroid.MainApp;
import com.fennolix.nitroid.helpers.CallLogger;
import com.fennolix.nitroid.helpers.UIHelpers;

public class CommandRequestConfig extends CommandBase {

    public CommandRequestConfig()
    {
        super(null);
    }


    @Override
    public boolean runCommand(IBinder mBinder)
    {
        boolean bRes = false;
        try
        {
            // Stub.asInterface wraps the binder as the service interface, so mBinder must come
            // from a connection to that service.
            IMDMClientService mService = IMDMClientService.Stub.asInterface(mBinder);
            ServiceResponse resp = mService.requestConfig();
            if(resp == null)
                UIHelpers.showToast(MainApp.Instance,MainApp.getResString(R.string.configuration_is_not_ready_please_try_again_later_));
            else
            {
                CallLogger.Log("MDM Client Config complete response : " + resp.getResponseCode() + ":" + resp.getResponseMessage());
                // Code 0 counts as success. The code and message are logged before the check, so
                // both outcomes are recorded.
                if(resp.getResponseCode() == 0)
                    bRes = true;
                else
                    UIHelpers.showToast(MainApp.Instance,MainApp.getResString(R.string.configuration_is_not_ready_please_try_again_later_));
            }
        }
        catch (RemoteException e)
        {
            CallLogger.Log("MDM Client configuration complete exception:" + e.getMessage());
        }
        return bRes;
    }
}
