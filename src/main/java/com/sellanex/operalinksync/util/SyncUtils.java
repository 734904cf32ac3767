/*
 * Schedules and cancels repeating syncs for a content provider, picking the mechanism by platform
 * level: before Froyo, an inexact repeating wakeup alarm fires a PeriodicSyncReceiver pending
 * intent; from Froyo on, a system periodic sync is registered for each account of the app's
 * account type. Removal rebuilds the same pending intent, or repeats the per-account call, from
 * the provider and extras it is given. Also starts and stops the bookmark monitor service and
 * checks whether a bookmarks provider exists.
 */
package com.sellanex.operalinksync.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Browser;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.providers.BookmarkMonitorService;
import com.sellanex.operalinksync.syncadapter.PeriodicSyncReceiver;

/**
 * Helper class with every kind of sync related stuff and stuff that needs to 
 * support multiple API versions
 */
public class SyncUtils
{
	
	public static void addPeriodicSync (String provider, Bundle extras, long minutes, Context context)
	{
		// For example, 15 minutes gives 900000 ms, and the first alarm fires one full interval
		// after now.
		long millis = minutes * 60 * 1000;
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent operation = PeriodicSyncReceiver.createPendingIntent(context, provider, extras);
			alarmManager.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP, 
					SystemClock.elapsedRealtime() + millis, 
					millis, 
					operation);
		}
		else
		{
			AccountManager accountManager = AccountManager.get(context);
			for (Account account : accountManager.getAccountsByType(Constants.ACCOUNT_TYPE))
			{
				// This API takes the period in seconds, so 15 minutes becomes 900; accounts added
				// after this call get no periodic sync from it.
				ContentResolver.addPeriodicSync(account, provider, extras, minutes * 60);
			}
		}
	}
	
	
	public static void removePeriodicSync (String provider, Bundle extras, Context context)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
		{
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			PendingIntent operation = PeriodicSyncReceiver.createPendingIntent(context, provider, extras);
			alarmManager.cancel(operation);
		}
		else
		{
			AccountManager accountManager = AccountManager.get(context);
			for (Account account : accountManager.getAccountsByType(Constants.ACCOUNT_TYPE))
			{
				ContentResolver.removePeriodicSync(account, provider, extras);
			}
		}
	}

	
	public static void startBookmarkMonitor (Context context)
	{
		context.startService(new Intent(context, BookmarkMonitorService.class));
	}
	

	public static void stopBookmarkMonitor (Context context)
	{
		context.stopService(new Intent(context, BookmarkMonitorService.class));
	}
	
	
	public static boolean hasBookmarkProvider (Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		
		ProviderInfo info = 
				packageManager.resolveContentProvider(Browser.BOOKMARKS_URI.getAuthority(), 0);
		
		// Null means no installed provider answers the Browser bookmarks authority.
		return info != null;
	}
}
