/*
 * Plugs the app's account type into Android's AccountManager. Adding an account does not create it
 * here: addAccount returns an Intent for AuthenticatorActivity that carries the caller's response
 * object, so the activity can answer through it once sign-in ends. The other callbacks ask nothing
 * of the user, and editProperties refuses outright.
 */
package com.sellanex.operalinksync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sellanex.operalinksync.activity.AuthenticatorActivity;

/**
 * Adding an account opens AuthenticatorActivity, which signs in and creates the account. The
 * token and secret are the account's user data, so nothing else is asked of the authenticator.
 */
public class Authenticator extends AbstractAccountAuthenticator
{
	/**
	 * Kept so addAccount can build the activity Intent; the superclass is given the same context.
	 */
	private final Context mContext;

	public Authenticator(Context context)
	{
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options)
	{
		// A bundle holding KEY_INTENT tells the account manager to launch this activity instead of
		// expecting a finished account now.
		Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		intent.putExtra(AuthenticatorActivity.PARAM_AUTHTOKEN_TYPE, authTokenType);
		// The activity must report its result through this response, or the caller that asked for
		// the account never hears back.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType)
	{
		// Throwing instead of returning a bundle makes every request to edit this type's
		// properties fail.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
	{
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType)
	{
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options)
	{
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
	{
		return null;
	}
}
