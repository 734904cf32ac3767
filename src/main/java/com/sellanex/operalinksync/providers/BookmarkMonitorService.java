/*
 * Keeps a content observer on the browser bookmarks from onCreate until onDestroy. On each change
 * notification it reads a shared preference flag and, if that is clear, asks the sync framework to
 * sync every account of the app's type. Nothing can bind to the service, so it runs only while
 * started.
 */
package com.sellanex.operalinksync.providers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Browser;

import com.sellanex.operalinksync.Constants;
import com.sellanex.provider.BookmarkMonitor;

/**
 * Watches the browser's bookmarks while it runs and asks for a sync of every account on a change,
 * unless a sync is writing them itself (Constants.PREF_SYNCING).
 */
public class BookmarkMonitorService extends Service
{
	private ContentObserver mObserver;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The Handler belongs to the thread running onCreate, so onChange is delivered on that
		// thread's looper.
		mObserver = new ContentObserver(new Handler())
		{
			@Override
			public void onChange(boolean selfChange)
			{
				// Read fresh on every notification rather than cached, so setting or clearing the
				// flag takes effect on the next change.
				if (PreferenceManager.getDefaultSharedPreferences(BookmarkMonitorService.this)
						.getBoolean(Constants.PREF_SYNCING, false))
					return;

				for (Account account : AccountManager.get(BookmarkMonitorService.this).getAccountsByType(Constants.ACCOUNT_TYPE))
					ContentResolver.requestSync(account, BookmarkMonitor.AUTHORITY, new Bundle());
			}
		};
		// Passing true also reports changes to URIs below BOOKMARKS_URI, such as single bookmark
		// rows.
		getContentResolver().registerContentObserver(Browser.BOOKMARKS_URI, true, mObserver);
	}

	@Override
	public void onDestroy()
	{
		// Without this the observer would outlive the service and keep requesting syncs;
		// MonitorTest checks that no request follows destroy.
		getContentResolver().unregisterContentObserver(mObserver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
