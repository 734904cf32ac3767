/*
 * Checks the two paths that request syncs outside the framework's own schedule: the bookmark
 * monitor, with its PREF_SYNCING check and its unregistering on destroy, and the alarm receiver
 * with its extras. Both tests count the sync requests that ShadowContentResolver records for the
 * test account.
 */
package com.sellanex.operalinksync;

import android.accounts.Account;
import android.app.PendingIntent;
import android.os.Bundle;

import com.sellanex.operalinksync.providers.BookmarkMonitorService;
import com.sellanex.operalinksync.syncadapter.PeriodicSyncReceiver;
import com.sellanex.provider.BookmarkMonitor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MonitorTest extends AppTestBase
{
	private int syncRequests(Account account)
	{
		// Observer notifications and broadcasts run on the main looper, so idling it first makes
		// sure onChange or onReceive has run before the count is read.
		shadowOf(getMainLooper()).idle();
		return ShadowContentResolver.getStatus(account, BookmarkMonitor.AUTHORITY, true).syncRequests;
	}

	@Test
	public void bookmarkChangeRequestsASyncWhileRunningAndNotSyncing()
	{
		Account account = addAccount();
		ServiceController<BookmarkMonitorService> monitor = Robolectric.buildService(BookmarkMonitorService.class).create();
		addLocal("One", "http://one/");
		// One insert gives one notification, so there is one request for the single account.
		assertEquals(1, syncRequests(account));

		preferences.edit().putBoolean(Constants.PREF_SYNCING, true).commit();
		addLocal("Two", "http://two/");
		// Still 1: with PREF_SYNCING set, the observer returns before requesting.
		assertEquals(1, syncRequests(account));

		preferences.edit().putBoolean(Constants.PREF_SYNCING, false).commit();
		monitor.destroy();
		addLocal("Three", "http://three/");
		// Still 1 even with the flag cleared, because destroy has unregistered the observer.
		assertEquals(1, syncRequests(account));
	}

	@Test
	public void scheduledAlarmRequestsTheSyncWithItsExtras() throws Exception
	{
		Account account = addAccount();
		Bundle extras = new Bundle();
		extras.putString("key", "value");
		PendingIntent operation = PeriodicSyncReceiver.createPendingIntent(context, BookmarkMonitor.AUTHORITY, extras);
		// Equal because the same authority and request code give back the same PendingIntent.
		assertEquals(operation, PeriodicSyncReceiver.createPendingIntent(context, BookmarkMonitor.AUTHORITY, extras));

		// Sending delivers the broadcast to onReceive, which requests one sync carrying the "key"
		// extra.
		operation.send();
		assertEquals(1, syncRequests(account));
		assertEquals("value", ShadowContentResolver.getStatus(account, BookmarkMonitor.AUTHORITY).syncExtras.getString("key"));
	}
}
