package com.sellanex.operalinksync.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.sellanex.operalinksync.AppTestBase;
import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.client.OperaLinkClient;
import com.sellanex.provider.BookmarkMonitor;
import com.sellanex.stubs.AndroidHost;
import com.sellanex.stubs.BrowserProvider;
import com.sellanex.stubs.LinkServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestBase
{
	private Activity activity;

	/** "Add account" in the system's settings, up to the sign-in page; returns what it shows. */
	private String openSignIn() throws Exception
	{
		Intent intent = AndroidHost.addAccount(context, Constants.ACCOUNT_TYPE);
		activity = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.webViewOAuth);
		AndroidHost.await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return AndroidHost.pageText(shadowOf(webView).getLastLoadedUrl());
	}

	private void enterCode(String code) throws Exception
	{
		((EditText)activity.findViewById(R.id.codeEdit)).setText(code);
		activity.findViewById(R.id.okButton).performClick();
	}

	private void awaitAlert(int message) throws Exception
	{
		AndroidHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getText(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void signInMakesTheAccountAndOpensItsSettings() throws Exception
	{
		enterCode(openSignIn().replaceAll("\\D", ""));
		AndroidHost.await(activity::isFinishing);

		AccountManager accountManager = AccountManager.get(context);
		Account account = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE)[0];
		String token = accountManager.getUserData(account, Constants.KEY_TOKEN);
		String secret = accountManager.getUserData(account, Constants.KEY_TOKENSECRET);
		assertTrue(OperaLinkClient.getBookmarks(token, secret, null).isEmpty());
		assertTrue(ContentResolver.getSyncAutomatically(account, BookmarkMonitor.AUTHORITY));
		assertEquals(3600, ContentResolver.getPeriodicSyncs(account, BookmarkMonitor.AUTHORITY).get(0).period);
		assertEquals(new ComponentName(context, AccountPreferencesActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	@Test
	public void okWaitsForACodeAndAWrongCodeMakesNoAccount() throws Exception
	{
		openSignIn();
		assertFalse(activity.findViewById(R.id.okButton).isEnabled());
		((EditText)activity.findViewById(R.id.codeEdit)).setText("1");
		assertTrue(activity.findViewById(R.id.okButton).isEnabled());
		((EditText)activity.findViewById(R.id.codeEdit)).setText("");
		assertFalse(activity.findViewById(R.id.okButton).isEnabled());

		enterCode("1");
		awaitAlert(R.string.dialogMessageAccessError);
		assertEquals(0, AccountManager.get(context).getAccountsByType(Constants.ACCOUNT_TYPE).length);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AndroidHost.await(activity::isFinishing);
	}

	@Test
	public void unreachableServiceShowsTheRequestError() throws Exception
	{
		LinkServer.stop();
		activity = Robolectric.buildActivity(AuthenticatorActivity.class, AndroidHost.addAccount(context, Constants.ACCOUNT_TYPE)).setup().get();
		awaitAlert(R.string.dialogMessageRequestError);
	}

	@Test
	public void noBrowserBookmarksShowsTheAlertThenFinishes() throws Exception
	{
		shadowOf(context.getPackageManager()).removeProvider(new ComponentName("com.android.browser", BrowserProvider.class.getName()));
		activity = Robolectric.buildActivity(AuthenticatorActivity.class, AndroidHost.addAccount(context, Constants.ACCOUNT_TYPE)).setup().get();
		awaitAlert(R.string.errorMessageNoBrowserProvider);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AndroidHost.await(activity::isFinishing);
	}
}
