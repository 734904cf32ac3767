/*
 * Sign-in screen that creates the sync account. On resume it starts a background request for a
 * request token, then loads the returned authorization URL in a WebView. The user types the code
 * shown there, and the OK button exchanges it for an access token. Results come back through the
 * two callbacks, and each callback acts only while its thread field is still set. On success the
 * token pair is stored in the new account's user data, automatic and periodic sync are enabled,
 * the preferences screen is opened and the result goes back to AccountManager. Without a bookmark
 * provider, only an alert is shown, and it closes the screen.
 */
package com.sellanex.operalinksync.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.client.OperaLinkClient;
import com.sellanex.operalinksync.util.SyncUtils;
import com.sellanex.provider.BookmarkMonitor;

public class AuthenticatorActivity extends AccountAuthenticatorActivity
		implements OperaLinkClient.RequestTokenResultHandler, OperaLinkClient.AccessTokenResultHandler {
	
	/**
	 * Bundle key that keeps the authorization URL across recreation, so a restored screen does not
	 * fetch a new request token.
	 */
	private static final String KEY_AUTHURL = "authURL";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	
	/**
	 * Dialog ids passed to showDialog, dismissDialog and onCreateDialog.
	 */
	private static final int DIALOG_REQUEST = 0;
	private static final int DIALOG_REQUESTERROR = 1;
	private static final int DIALOG_ACCESS = 2;
	private static final int DIALOG_ACCESSERROR = 3;
	
	private AccountManager mAccountManager;
	private Handler mHandler;
	/**
	 * Each thread field is non-null only while its call is running. It is cleared when the result
	 * is taken or the screen is destroyed.
	 */
	private Thread mRequestThread = null;
	private Thread mAccessThread = null;
	private WebView mAuthWebView;
	/**
	 * Stays null until a request token arrives successfully; once it is set, onResume starts no
	 * further request.
	 */
	private String mAuthURL = null;
	private EditText mCodeEdit;
	private Button mOKButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// On this branch mAccountManager stays null, which also keeps onResume from starting a
		// request.
		if (!SyncUtils.hasBookmarkProvider(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.errorMessageNoBrowserProvider);
			builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.setOwnerActivity(AuthenticatorActivity.this);
			alert.show();
		} else {
			mAccountManager = AccountManager.get(this);
			mHandler = new Handler();

			// Window features must be requested before setContentView, or Android throws.
			getWindow().requestFeature(Window.FEATURE_PROGRESS);
			setContentView(R.layout.authenticate);
			setProgressBarVisibility(true);
			
			mOKButton = (Button)findViewById(R.id.okButton);
			// OK stays disabled until the code field holds at least one character.
			mOKButton.setEnabled(false);
			mCodeEdit = (EditText)findViewById(R.id.codeEdit);
			mCodeEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					mOKButton.setEnabled(mCodeEdit.getText().length()>0);
				}});
			
			final Activity activity = this;
			
			mAuthWebView = (WebView)findViewById(R.id.webViewOAuth);
			WebSettings settings = mAuthWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			mAuthWebView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// WebView progress runs from 0 to 100 but the window progress bar runs from 0
					// to 10000, so 50 becomes 5000.
					activity.setProgress(newProgress*100);
				}});
			// With a WebViewClient set, links on the authorization page open inside this WebView
			// instead of an external browser.
			mAuthWebView.setWebViewClient(new WebViewClient());
				
			// The state is restored only if it was saved, and it was saved only after the page had
			// loaded. A restored URL therefore means the page is back and no new request is
			// needed.
			if (savedInstanceState!=null) {
				mAuthWebView.restoreState(savedInstanceState);
				if (savedInstanceState.containsKey(KEY_AUTHURL)) {
					mAuthURL = savedInstanceState.getString(KEY_AUTHURL);
				}
			}
		}
	}
	
	/**
	 * Cancelling interrupts the given thread and closes the screen. If the thread is null,
	 * cancelling only dismisses the dialog.
	 */
	private Dialog createProgressDialog(CharSequence message, final Thread thread) {
		ProgressDialog dlg = new ProgressDialog(this);
		dlg.setMessage(message);
		dlg.setIndeterminate(true);
		dlg.setCancelable(true);
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if (thread!=null) {
					thread.interrupt();
					finish();
				}
			}
		});
		return dlg;
	}
	
	/**
	 * Acknowledging the error closes the screen, since the flow cannot continue.
	 */
	private Dialog createErrorDialog(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNeutralButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		});
		return builder.create();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			case DIALOG_REQUEST:
				dlg = createProgressDialog(getText(R.string.dialogMessageRequestProgress), mRequestThread);
				break;
			case DIALOG_REQUESTERROR:
				dlg = createErrorDialog(getText(R.string.dialogMessageRequestError));
				break;
			case DIALOG_ACCESS:
				dlg = createProgressDialog(getText(R.string.dialogMessageAccessProgress), mAccessThread);
				break;
			case DIALOG_ACCESSERROR:
				dlg = createErrorDialog(getText(R.string.dialogMessageAccessError));
				break;
		}
		return dlg;
	}

	public void okButtonClick(View view) {
		// Disabled so a second tap cannot start another exchange while one is running.
		mOKButton.setEnabled(false);
		// The thread is kept before the progress dialog is made, so the dialog can interrupt it.
		mAccessThread = OperaLinkClient.getAccessToken(mCodeEdit.getText().toString(), mHandler, this); 
		showDialog(DIALOG_ACCESS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// A request token is fetched only when sign-in is possible, no authorization page has
		// been loaded yet and no request is running.
		if ((mAccountManager!=null) && (mAuthURL == null) && (mRequestThread == null)) {
			mRequestThread = OperaLinkClient.getRequestToken(mHandler, this);
			showDialog(DIALOG_REQUEST);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Requests still running are let go, so their results do not reach the closed screen.
		mRequestThread = null;
		mAccessThread = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Before the page has loaded there is nothing to keep, and a recreated screen will request
		// a new token.
		if (mAuthURL!=null) {
			outState.putString(KEY_AUTHURL, mAuthURL);
			mAuthWebView.saveState(outState);
		}
	}

	@Override
	public void onRequestTokenResult(boolean success, String authURL) {
		// Only the running request's result is taken.
		if (mRequestThread == null)
			return;
		// The field is cleared before the dialog is dismissed, so a second delivery of the result
		// is ignored.
		mRequestThread = null;
		dismissDialog(DIALOG_REQUEST);
		if (success) {
			mAuthURL = authURL;
			mAuthWebView.loadUrl(authURL);
		} else {
			showDialog(DIALOG_REQUESTERROR);
		}
	}

	@Override
	public void onAccessTokenResult(boolean success, String token, String tokenSecret) {
		// Only the running exchange's result is taken, and none once the user has cancelled it.
		if ((mAccessThread == null) || isFinishing())
			return;
		mAccessThread = null;
		dismissDialog(DIALOG_ACCESS);
		if (success) {
			Bundle userData = new Bundle();
			userData.putString(Constants.KEY_TOKEN, token);
			userData.putString(Constants.KEY_TOKENSECRET, tokenSecret);
			// One account name, taken from a string resource, is used with no password. The token
			// pair is stored only in the user data.
			Account account = new Account(getText(R.string.syncAdapterUserName).toString(),
					Constants.ACCOUNT_TYPE);
			mAccountManager.addAccountExplicitly(account, null, userData);
			
			// Lets the system run the bookmark sync for this account without a manual request.
			ContentResolver.setSyncAutomatically(account, BookmarkMonitor.AUTHORITY, true);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// The frequency is read the same way as on the preferences screen, with default "60";
			// 0 or less adds no periodic sync.
			long frequency = Long.parseLong(settings.getString(Constants.PREF_FREQUENCY,
					Constants.PREF_VALUE_DEFAULTFREQUENCY));
			if (frequency>0) {
				SyncUtils.addPeriodicSync(BookmarkMonitor.AUTHORITY, Bundle.EMPTY, frequency, this);
			}
			
			// The preferences screen is opened so the user can configure sync right away.
			startActivity(new Intent(this, AccountPreferencesActivity.class));
			Intent intent = new Intent();
			intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, getText(R.string.syncAdapterUserName));
			intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
			// The account name and type are handed to AccountManager before finish(), which is
			// what completes the add-account request.
			setAccountAuthenticatorResult(intent.getExtras());
			setResult(RESULT_OK, intent);
			finish();
		} else {
			showDialog(DIALOG_ACCESSERROR);
		}
	}
	
}
