/*
 * Bound service that hands the sync framework the binder of a single BookmarkSyncAdapter built in
 * onCreate.
 */
package com.sellanex.operalinksync.syncadapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands one BookmarkSyncAdapter to Android's sync framework.
 */
public class SyncService extends Service
{
	private BookmarkSyncAdapter mSyncAdapter;

	@Override
	public void onCreate()
	{
		// Built from the application context, so the adapter does not keep a reference to this
		// service.
		mSyncAdapter = new BookmarkSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
