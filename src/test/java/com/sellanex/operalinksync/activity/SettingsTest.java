/*
 * Tests the account settings screens. AccountPreferencesActivity is opened the way system account
 * settings would open it, through AndroidHost.AccountSettings loaded with R.xml.syncpreferences.
 * The tests check that frequency changes set periodic syncs, that the monitor entry stops and
 * starts BookmarkMonitorService, and which screen or page each entry opens. The folder picker is
 * tested for sorting, storing the choice, cancelling or recreating during its background fetch,
 * and a failed fetch. The status screen is tested for how it shows each row.
 */
package com.sellanex.operalinksync.activity;

import android.accounts.Account;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanex.operalinksync.AppTestBase;
import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.providers.BookmarkMonitorService;
import com.sellanex.provider.BookmarkMonitor;
import com.sellanex.provider.OperaLinkSync;
import com.sellanex.stubs.AndroidHost;
import com.sellanex.stubs.LinkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase
{
	/** Taps the list entry titled title, and returns the intent it starts. */
	private Intent tap(ListActivity activity, CharSequence title)
	{
		ListView list = activity.getListView();
		for (int i = 0; i < list.getCount(); i++)
		{
			Object item = list.getItemAtPosition(i);
			if (title.equals(item instanceof Preference ? ((Preference)item).getTitle() : item))
				list.performItemClick(null, i, i);
		}
		return shadowOf(activity).getNextStartedActivity();
	}

	private String target(Intent intent)
	{
		// Activities are named by their short class name and web pages by their data URI.
		return intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getDataString();
	}

	private AccountPreferencesActivity openSettings()
	{
		PreferenceActivity system = Robolectric.buildActivity(AndroidHost.AccountSettings.class,
				new Intent().putExtra("preferences", R.xml.syncpreferences)).setup().get();
		// The account settings entry in syncpreferences supplies the intent that opens
		// AccountPreferencesActivity.
		Intent intent = tap(system, context.getText(R.string.preferenceAccountSettings));
		return Robolectric.buildActivity(AccountPreferencesActivity.class, intent).setup().get();
	}

	@Test
	public void accountSettingsApplyChangesAndOpenTheTools() throws Exception
	{
		Account account = addAccount();
		AccountPreferencesActivity settings = openSettings();
		assertEquals(context.getText(R.string.preferenceSelectFolderNone), settings.findPreference(Constants.PREF_FOLDERTITLE).getSummary());

		ListPreference frequency = (ListPreference)settings.findPreference(Constants.PREF_FREQUENCY);
		assertEquals("Every hour", frequency.getSummary());
		// Values are minutes: "15" gives a periodic sync of 15 × 60 = 900 seconds, and "0" removes
		// the periodic sync.
		frequency.setValue("15");
		assertEquals(900, ContentResolver.getPeriodicSyncs(account, BookmarkMonitor.AUTHORITY).get(0).period);
		assertEquals("Every 15 minutes", frequency.getSummary());
		frequency.setValue("0");
		assertEquals(0, ContentResolver.getPeriodicSyncs(account, BookmarkMonitor.AUTHORITY).size());

		// The entry toggles the monitor: it starts out on, so the first tap stops
		// BookmarkMonitorService and the second starts it again.
		tap(settings, context.getText(R.string.preferenceMonitorBookmarks));
		assertEquals(BookmarkMonitorService.class.getName(), shadowOf(settings).getNextStoppedService().getComponent().getClassName());
		tap(settings, context.getText(R.string.preferenceMonitorBookmarks));
		assertEquals(BookmarkMonitorService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());

		List<String> opened = new ArrayList<String>();
		// Each entry opens exactly one screen or page, in the order the assertion lists.
		for (int title : new int[] { R.string.preferenceSelectFolder, R.string.preferenceSyncStatus, R.string.preferenceCleanup,
				R.string.preferenceOpenLink, R.string.preferenceGrants })
			opened.add(target(tap(settings, context.getText(title))));
		assertEquals(Arrays.asList(".activity.SelectFolderActivity", ".activity.StatusActivity", ".activity.CleanupSettingsActivity",
				"https://link.opera.com/", "https://auth.opera.com/service/oauth/applications/"), opened);
	}

	@Test
	public void folderPickerListsSortedFoldersAndStoresTheChoice() throws Exception
	{
		addAccount();
		LinkServer.add(null, "bookmark_folder", "beta", null);
		LinkServer.Item alpha = LinkServer.add(null, "bookmark_folder", "Alpha", null);
		LinkServer.add(alpha.id, "bookmark_folder", "Inner", null);
		LinkServer.add(null, "bookmark", "Page", "http://page/");
		ListActivity picker = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
		AndroidHost.await(() -> picker.getListAdapter() != null);

		List<Object> titles = new ArrayList<Object>();
		for (int i = 0; i < picker.getListAdapter().getCount(); i++)
			titles.add(picker.getListAdapter().getItem(i));
		// The root entry comes first, then the top-level folders in case-insensitive order (Alpha
		// before beta); the nested folder and the plain bookmark are left out.
		assertEquals(Arrays.asList("(Root folder)", "Alpha", "beta"), titles);
		tap(picker, "Alpha");
		// Tapping stores the folder id at once, and the picker then finishes.
		assertEquals(alpha.id, preferences.getString(Constants.PREF_FOLDER, null));
		AndroidHost.await(picker::isFinishing);

		// A new settings screen shows the stored choice as the folder summary.
		assertEquals("Synced with: Alpha", openSettings().findPreference(Constants.PREF_FOLDERTITLE).getSummary());
	}

	@Test
	public void cancellingTheFolderFetchClosesThePicker() throws Exception
	{
		addAccount();
		ActivityController<SelectFolderActivity> picker = Robolectric.buildActivity(SelectFolderActivity.class);
		Thread fetch;
		// The service answers nothing while its lock is held.
		synchronized (LinkServer.class)
		{
			picker.setup();
			// mFoldersThread is the picker's background fetch; while LinkServer's lock is held, it
			// waits, so the cancel lands mid-fetch.
			fetch = ReflectionHelpers.getField(picker.get(), "mFoldersThread");
			// Cancelling the progress dialog must interrupt the fetch and finish the picker before
			// any answer arrives.
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(fetch.isInterrupted());
			assertTrue(picker.get().isFinishing());
			// The activity is fully destroyed while the fetch is still blocked.
			picker.pause().stop().destroy();
		}
		// The answer that comes after the screen has gone is dropped.
		fetch.join();
		// Runs whatever the fetch posted once it is released; this must complete without error
		// with no screen left.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void turningTheScreenDuringTheFetchStillListsTheFolders() throws Exception
	{
		addAccount();
		LinkServer.add(null, "bookmark_folder", "Alpha", null);
		ActivityController<SelectFolderActivity> picker = Robolectric.buildActivity(SelectFolderActivity.class);
		Thread fetch;
		synchronized (LinkServer.class)
		{
			picker.setup();
			fetch = ReflectionHelpers.getField(picker.get(), "mFoldersThread");
			// The screen is recreated while the fetch is blocked, and once the lock is released
			// the new activity must still receive the fetched list.
			picker.recreate();
		}
		fetch.join();
		AndroidHost.await(() -> picker.get().getListAdapter() != null);
		// Position 0 is the root entry, so Alpha is at 1.
		assertEquals("Alpha", picker.get().getListAdapter().getItem(1));
	}

	@Test
	public void folderPickerReportsAFailedFetch() throws Exception
	{
		// A refused token makes the fetch fail, so the test waits for the error dialog's message.
		addAccount("refused", "refused");
		Robolectric.buildActivity(SelectFolderActivity.class).setup();
		AndroidHost.await(() -> context.getText(R.string.dialogMessageFoldersError)
				.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void statusScreenShowsEachRow() throws Exception
	{
		// The same values are reused: the first row has only a status and a time of 0, and the
		// second adds a title and an error message.
		ContentValues values = new ContentValues();
		values.put(OperaLinkSync.Status.STATUS, OperaLinkSync.Status.STATUS_OK);
		values.put(OperaLinkSync.Status.TIME, 0L);
		resolver.insert(OperaLinkSync.Status.CONTENT_URI, values);
		values.put(OperaLinkSync.Status.STATUS, OperaLinkSync.Status.STATUS_CONNECTIONFAILED);
		values.put(OperaLinkSync.Status.TITLE, "Page");
		values.put(OperaLinkSync.Status.ERRORMESSAGE, "refused");
		resolver.insert(OperaLinkSync.Status.CONTENT_URI, values);
		ListActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();

		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < status.getListAdapter().getCount(); i++)
		{
			View row = status.getListAdapter().getView(i, null, status.getListView());
			assertNotNull(((android.widget.ImageView)row.findViewById(R.id.imageViewIcon)).getDrawable());
			StringBuilder text = new StringBuilder();
			// Only visible views are read, so the first row yields just status and time, while the
			// second also yields title and error message.
			for (int id : new int[] { R.id.textViewStatus, R.id.textViewTitle, R.id.textViewErrorMessage, R.id.textViewTime })
				if (row.findViewById(id).getVisibility() == View.VISIBLE)
					text.append(((TextView)row.findViewById(id)).getText()).append('|');
			shown.add(text.toString());
		}
		// Matches a short date and time such as 1/1/70 12:00 AM, with any single character before
		// AM or PM, then the separator.
		String time = "\\d+/\\d+/\\d+ \\d+:\\d+.[AP]M\\|";
		assertTrue(shown.toString(), shown.get(0).matches("OK\\|" + time) && shown.get(1).matches("Connection failed\\|Page\\|refused\\|" + time));
	}
}
