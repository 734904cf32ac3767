package com.sellanex.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.activity.AuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * THE START, not a test: runs the app under Robolectric with the stand-ins, does what Android's
 * account settings do on "Add account", then what the user does on the sign-in screen, and prints
 * the account made and the settings screen that opens.
 * mvn -q test -Dtest=AddAccount -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccount
{
	@Test
	public void addAccount() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		LinkServer.start();
		BrowserProvider.install(context);

		Intent intent = AndroidHost.addAccount(context, Constants.ACCOUNT_TYPE);
		System.out.println("The authenticator starts " + intent.getComponent().getShortClassName());
		Activity activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webViewOAuth);
		AndroidHost.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		String page = AndroidHost.pageText(shadowOf(webView).getLastLoadedUrl());
		System.out.println("The sign-in page says: " + page);

		((EditText)activity.findViewById(R.id.codeEdit)).setText(page.replaceAll("\\D", ""));
		activity.findViewById(R.id.okButton).performClick();
		AndroidHost.await(activity::isFinishing);

		AccountManager accountManager = AccountManager.get(context);
		for (Account account : accountManager.getAccountsByType(Constants.ACCOUNT_TYPE))
			System.out.println("Account made: " + account.name + " (" + account.type + "), token "
					+ accountManager.getUserData(account, Constants.KEY_TOKEN));
		Intent next = shadowOf(activity).getNextStartedActivity();
		Activity settings = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		System.out.println("Screen opened: " + next.getComponent().getShortClassName() + ", "
				+ ((TextView)settings.findViewById(R.id.textViewSubTitle)).getText());
	}
}
