/*
 * Bound service whose binder is the authenticator's own, so the account manager reaches
 * Authenticator through onBind.
 */
package com.sellanex.operalinksync.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Authenticator to Android's account manager.
 */
public class AuthenticatorService extends Service
{
	private Authenticator mAuthenticator;

	@Override
	public void onCreate()
	{
		// Built once per service instance, so every bind gets the binder of this same
		// authenticator.
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mAuthenticator.getIBinder();
	}
}
