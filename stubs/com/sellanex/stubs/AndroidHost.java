package com.sellanex.stubs;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the parts of Android that Robolectric does not play: the account settings' "Add
 * account", which asks the app's authenticator service for the intent to start, and the WebView's
 * page loading, and the account's entry in the account settings, which shows the preferences the
 * authenticator names (the resource id in the extra "preferences"). Also lets the main looper run
 * until the app's background work has posted back.
 */
public class AndroidHost
{
	public static class AccountSettings extends PreferenceActivity
	{
		@Override
		protected void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(getIntent().getIntExtra("preferences", 0));
		}
	}

	/** Finds the app's authenticator service by its intent filter, as Android does, and asks it to add one. */
	public static Intent addAccount(Context context, String accountType) throws Exception
	{
		shadowOf((Application)context.getApplicationContext()).grantPermissions(android.Manifest.permission.ACCOUNT_MANAGER);
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(context.getPackageName());
		ResolveInfo info = context.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
		Service service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), bind).create().get();
		final Bundle[] result = new Bundle[1];
		IAccountAuthenticator.Stub.asInterface(service.onBind(bind)).addAccount(new IAccountAuthenticatorResponse.Stub()
		{
			public void onResult(Bundle bundle) { result[0] = bundle; }
			public void onRequestContinued() { }
			public void onError(int code, String message) { }
		}, accountType, null, null, new Bundle());
		return result[0].getParcelable(AccountManager.KEY_INTENT);
	}

	/** What the WebView shows of the page at url, as text. */
	public static String pageText(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "");
		}
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
