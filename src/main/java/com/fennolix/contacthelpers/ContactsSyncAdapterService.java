package com.fennolix.contacthelpers;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.fennolix.nitroid.helpers.CallLogger;

/**
 * Define a Service that returns an IBinder for the
 * sync adapter class, allowing the sync adapter framework to call
 * onPerformSync().
 */
public class ContactsSyncAdapterService extends Service {
    private static final String TAG = "NDContactsSyncAdapterService";
    private static SyncAdapterImpl sSyncAdapter = null;
    private static final Object sSyncAdapterLock = new Object();

    /*
     * Instantiate the sync adapter object.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapterImpl(getApplicationContext());
            }
        }
    }

    /**
     * Return an object that allows the system to invoke
     * the sync adapter.
     *
     */
    @Override
    public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
        return sSyncAdapter.getSyncAdapterBinder();
    }
    
    /**
     * Perform a sync for this account. On upload, logs the locally changed
     * contacts and marks them non-dirty.
     *
     * @param account the account that should be synced
     * @param extras SyncAdapter-specific parameters
     * @param authority the authority of this sync request
     * @param provider a ContentProviderClient that points to the ContentProvider for this
     *   authority
     * @param syncResult SyncAdapter-specific parameters
     */
    private static void performSync(Context context, Account account, Bundle extras, String authority,
        ContentProviderClient provider, SyncResult syncResult) throws OperationCanceledException {
    	
        ContentResolver cr = context.getContentResolver();
        
        CallLogger.Log("Sync Requested");
        // Only upload syncs do any work; other requests just log.
        if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD))
        {
            // See what contacts we've changed locally...
            Uri uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, NDAccountManager.getAccountName())
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.fennolix.account")
                .build();
            // Selects rows that are still dirty and have a non-zero version, limited to this
            // account by the query parameters.
            final Cursor c = cr.query(uri, new String[]{ ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION, ContactsContract.RawContacts.SYNC1},
                                      ContactsContract.RawContacts.DIRTY + "=1 and " + ContactsContract.RawContacts.VERSION + "<>0", null, null);
            try {
                // With no matching rows the method returns before the NoOP log line.
                if (!c.moveToFirst())
                {
                	CallLogger.Log("Upload sync; no changes");
                    return;
                }
                while (!c.isAfterLast())
                {
                	String sContact = c.getString(c.getColumnIndex(ContactsContract.RawContacts.SYNC1));
                	int vers = c.getInt(c.getColumnIndex(ContactsContract.RawContacts.VERSION));
                	CallLogger.Log("Contact Changed : " +sContact + ", version:" + vers);
                    c.moveToNext();
                }
                CallLogger.Log("Marking non-dirty");

                // Mark all dirty contacts of this account non-dirty...
                uri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "1")                    .build();
                // CALLER_IS_SYNCADAPTER=1 keeps this update from marking the rows dirty again.
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.RawContacts.DIRTY, 0);
                // This filter has no version test, so dirty rows with version 0 are cleared too.
                cr.update(uri, cv, ContactsContract.RawContacts.DIRTY + "=1 and " +  ContactsContract.RawContacts.ACCOUNT_NAME + "=? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", new String[]{NDAccountManager.getAccountName(), "com.fennolix.account"});
            } finally {
                // Closed on every path, including the early return.
                c.close();
            }
        }
        // Reached for non-upload syncs and after a completed upload pass.
        CallLogger.Log("Upload sync: NoOP");
        
    }
    
    /**
     * Define a sync adapter for the app.
     *
     * <p>This class is instantiated in {@link ContactsSyncAdapterService}, which also binds it to the system.
     *
     * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
     * the service.
     */
    private static class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context mContext;

        public SyncAdapterImpl(Context context) {
            // With autoInitialize true, initialization requests mark the account syncable without
            // calling onPerformSync.
            super(context, true /* autoInitialize */);
            mContext = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle extras, String authority,
            ContentProviderClient provider, SyncResult syncResult) {
            try {
            	// Cancellation is swallowed, so the framework sees the sync as finished normally.
            	ContactsSyncAdapterService.performSync(mContext, account, extras, authority, provider, syncResult);
            } catch (OperationCanceledException e) {
            }
        }
    }

}
