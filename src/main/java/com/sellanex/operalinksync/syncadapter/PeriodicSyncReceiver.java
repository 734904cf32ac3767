/*
 * Turns an alarm broadcast into sync requests. createPendingIntent packs an authority and extras
 * into a broadcast aimed at this receiver, and onReceive unpacks both and calls requestSync once
 * for each account of the app's type. The PendingIntent is what an alarm is set with and what
 * cancels it later.
 */
package com.sellanex.operalinksync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sellanex.operalinksync.Constants;

/**
 * Alarm target for scheduled syncs where ContentResolver.addPeriodicSync does not exist: asks for
 * a sync of every account on the authority and with the extras the alarm was made with.
 */
public class PeriodicSyncReceiver extends BroadcastReceiver
{
	/**
	 * Extra keys shared by createPendingIntent and onReceive; both sides must use the same names.
	 */
	private static final String EXTRA_PROVIDER = "provider";
	private static final String EXTRA_EXTRAS = "extras";

	/**
	 * The authority is the intent's data as well, so alarms of different authorities stay apart
	 * and the same authority finds its alarm again for AlarmManager.cancel.
	 */
	public static PendingIntent createPendingIntent (Context context, String provider, Bundle extras)
	{
		Intent intent = new Intent(context, PeriodicSyncReceiver.class);
		intent.setData(Uri.parse("content://" + provider));
		intent.putExtra(EXTRA_PROVIDER, provider);
		intent.putExtra(EXTRA_EXTRAS, extras);
		// Request code 0 plus the same data give back the same PendingIntent on a repeat call, and
		// FLAG_UPDATE_CURRENT replaces its extras with the new ones; FLAG_IMMUTABLE keeps whoever
		// sends it from changing them.
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		String provider = intent.getStringExtra(EXTRA_PROVIDER);
		Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);

		// With no accounts nothing is requested; every request gets the same extras bundle.
		for (Account account : AccountManager.get(context).getAccountsByType(Constants.ACCOUNT_TYPE))
			ContentResolver.requestSync(account, provider, extras);
	}
}
