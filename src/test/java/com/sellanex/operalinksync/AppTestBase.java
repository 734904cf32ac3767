/*
 * Base for the app's Robolectric tests. Before each test it starts LinkServer and installs
 * BrowserProvider into the test application. Its helpers create an account the way sign-in does,
 * add local bookmarks, flatten query results into strings, and run one sync the way the framework
 * does. Subclasses set up both sides with these helpers, call sync, and compare the resulting
 * string lists.
 */
package com.sellanex.operalinksync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Browser;

import com.sellanex.operalinksync.syncadapter.SyncService;
import com.sellanex.provider.BookmarkMonitor;
import com.sellanex.stubs.BrowserProvider;
import com.sellanex.stubs.LinkServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The app on a host with the service stand-in and the browser's bookmark provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected Context context;
	protected ContentResolver resolver;
	protected SharedPreferences preferences;

	@Before
	public void setUpHost() throws Exception
	{
		// Refreshed before every test so each one works on the current test application.
		context = RuntimeEnvironment.getApplication();
		resolver = context.getContentResolver();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// LinkServer must be running before any helper or sync talks to it; addAccount() asks it
		// for a token pair.
		LinkServer.start();
		BrowserProvider.install(context);
	}

	/** The account sign-in makes, holding a token pair the service issued. */
	protected Account addAccount(String token, String tokenSecret)
	{
		Account account = new Account("Link bookmarks", Constants.ACCOUNT_TYPE);
		Bundle userData = new Bundle();
		userData.putString(Constants.KEY_TOKEN, token);
		userData.putString(Constants.KEY_TOKENSECRET, tokenSecret);
		// The token pair is stored as user data and no password is stored. setSyncAutomatically
		// lets the bookmark authority sync this account, which CleanupTest later expects cleanup
		// to switch off.
		AccountManager.get(context).addAccountExplicitly(account, null, userData);
		ContentResolver.setSyncAutomatically(account, BookmarkMonitor.AUTHORITY, true);
		return account;
	}

	protected Account addAccount()
	{
		// pair[0] is the token and pair[1] the secret, matching the argument order of
		// addAccount(token, tokenSecret).
		String[] pair = LinkServer.issueAccessToken();
		return addAccount(pair[0], pair[1]);
	}

	protected Uri addLocal(String title, String url)
	{
		ContentValues values = new ContentValues();
		values.put(Browser.BookmarkColumns.TITLE, title);
		values.put(Browser.BookmarkColumns.URL, url);
		// BOOKMARK 1 marks the row as a bookmark; SyncTest inserts a row with 0 and expects the
		// sync to leave it out.
		values.put(Browser.BookmarkColumns.BOOKMARK, 1);
		return resolver.insert(Browser.BOOKMARKS_URI, values);
	}

	/** Each row's columns joined by "|", in the provider's order. */
	protected List<String> rows(Uri uri, String where, String... columns)
	{
		return rows(uri, where, null, columns);
	}

	/** The same, with arguments for the where clause's "?". */
	protected List<String> rows(Uri uri, String where, String[] whereArgs, String... columns)
	{
		List<String> rows = new ArrayList<String>();
		// The cursor is closed whether the loop ends or throws, so this helper leaves no observer
		// behind for closesTheCursorsItReads to find.
		try (Cursor cursor = resolver.query(uri, columns, where, whereArgs, null))
		{
			while (cursor.moveToNext())
			{
				StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
				for (int i = 1; i < columns.length; i++)
					row.append('|').append(cursor.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Runs a sync as Android's sync framework does: binds the sync service and starts it. */
	protected SyncResult sync(Account account) throws Exception
	{
		// The queue carries the result from onFinished to this thread. poll waits up to 20 seconds
		// and returns null if the sync never finishes, so a hung sync shows up as a null result
		// instead of a blocked test.
		final LinkedBlockingQueue<SyncResult> finished = new LinkedBlockingQueue<SyncResult>();
		SyncService service = Robolectric.buildService(SyncService.class).create().get();
		// Makes startSync appear to come from the system, as it would when the framework calls the
		// adapter.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		// Goes through the adapter's binder interface just as the framework does, so the adapter's
		// own threading and result reporting are exercised.
		ISyncAdapter.Stub.asInterface(service.onBind(null)).startSync(new ISyncContext.Stub()
		{
			public void sendHeartbeat() { }
			public void onFinished(SyncResult result) { finished.add(result); }
		}, BookmarkMonitor.AUTHORITY, account, new Bundle());
		return finished.poll(20, TimeUnit.SECONDS);
	}
}
