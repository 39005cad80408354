/*
 * Exposes an account authenticator to the system through a bound service. The service makes the
 * Authenticator once in onCreate and hands its binder to every client. The Authenticator answers
 * each account request from fixed values and stores nothing.
 */
package com.fennolix.contacthelpers;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Authenticator of the phone-book account type. The account has no credentials of its own: it
 * is made by the app when an Exchange account is configured, so adding one from the system
 * settings opens the app's configuration.
 */
public class NDAuthenticatorService extends Service {
	/**
	 * It is created in onCreate, before any bind, so onBind always has it to return.
	 */
	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}

	static class Authenticator extends AbstractAccountAuthenticator {
		Authenticator(Context ctx) {
			super(ctx);
		}

		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
				String[] requiredFeatures, Bundle options) {
			Bundle b = new Bundle();
			// Returning KEY_INTENT leaves account creation to the activity that handles this
			// action, which the system starts for the user.
			b.putParcelable(AccountManager.KEY_INTENT, new Intent("windroid.EZ_CONFIG"));
			return b;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
			return null;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			Bundle b = new Bundle();
			// Token requests always fail with the unsupported-operation code and a fixed message.
			b.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
			b.putString(AccountManager.KEY_ERROR_MESSAGE, "No tokens for this account");
			return b;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
			Bundle b = new Bundle();
			// Reports that the account has none of the requested features, whatever they are.
			b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
			return b;
		}
	}
}
