/*
 * Drives the cleanup screens. CleanupSettingsActivity picks the directions and starts
 * CleanupPreviewActivity for a result. The preview lists the bookmarks the sync copied, grouped by
 * direction and each with a check mark, and Apply asks for confirmation before removing the
 * checked ones. The tests check the list, the selection menu, Apply's enabled state, and what
 * confirming or declining does to automatic sync, the result code, both sides and the sync table.
 */
package com.sellanex.operalinksync.activity;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.Browser;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sellanex.operalinksync.AppTestBase;
import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.provider.BookmarkMonitor;
import com.sellanex.provider.OperaLinkSync;
import com.sellanex.stubs.AndroidHost;
import com.sellanex.stubs.LinkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CleanupTest extends AppTestBase
{
	private CleanupPreviewActivity preview;

	private void openPreview(Intent intent) throws Exception
	{
		preview = Robolectric.buildActivity(CleanupPreviewActivity.class, intent).setup().get();
		// The list is filled after a background load, so this waits until an adapter is set.
		AndroidHost.await(() -> preview.getListAdapter() != null);
	}

	/** Each row as group header (if any), title and check mark. */
	private List<String> shown()
	{
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = preview.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Each row is built fresh through the adapter, so the check box shows the adapter's
			// current state; rows without a group header get no prefix.
			View row = adapter.getView(i, null, preview.getListView());
			TextView group = row.findViewById(R.id.textViewGroup);
			rows.add((group != null ? group.getText() + ": " : "") + ((TextView)row.findViewById(R.id.textViewTitle)).getText()
					+ (((CheckBox)row.findViewById(R.id.checkBoxChecked)).isChecked() ? " [x]" : " [ ]"));
		}
		return rows;
	}

	private boolean applyEnabled()
	{
		return preview.findViewById(R.id.buttonApply).isEnabled();
	}

	private void applyAndAnswer(int button) throws Exception
	{
		preview.findViewById(R.id.buttonApply).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Waits for the preview to finish, which it does after either button once it has set its
		// result.
		AndroidHost.await(preview::isFinishing);
	}

	@Test
	public void cleanupOfTheRootFolderRemovesWhatTheSyncCopied() throws Exception
	{
		Account account = addAccount();
		LinkServer.add(null, "bookmark", "Theirs", "http://theirs/");
		addLocal("Mine", "http://mine/");
		preferences.edit().putString(Constants.PREF_FOLDER, Constants.PREF_VALUE_ROOTFOLDER).putBoolean(Constants.PREF_LOCALTOLINK, true)
				.putBoolean(Constants.PREF_LINKTOLOCAL, true).commit();
		// After this sync, Mine has been copied to the Link root and Theirs to the browser, and
		// these are the two rows the preview must list.
		sync(account);

		Activity settings = Robolectric.buildActivity(CleanupSettingsActivity.class).setup().get();
		// Preview stays disabled until a direction is ticked.
		assertFalse(settings.findViewById(R.id.buttonPreview).isEnabled());
		((CompoundButton)settings.findViewById(R.id.checkBoxLocalToLink)).setChecked(true);
		((CompoundButton)settings.findViewById(R.id.checkBoxLinkToLocal)).setChecked(true);
		settings.findViewById(R.id.buttonPreview).performClick();
		// The preview was started for a result; the same intent is used later to hand that result
		// back to the settings screen.
		Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
		openPreview(intent);

		assertEquals(Arrays.asList("Copied to Link: Mine [x]", "Copied from Link: Theirs [x]"), shown());
		shadowOf(preview).clickMenuItem(R.id.menuSelectNone);
		assertEquals(Arrays.asList("Copied to Link: Mine [ ]", "Copied from Link: Theirs [ ]"), shown());
		// With nothing ticked, Apply is disabled.
		assertFalse(applyEnabled());
		// Clicking position 1 toggles Theirs alone.
		preview.getListView().performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("Copied to Link: Mine [ ]", "Copied from Link: Theirs [x]"), shown());
		shadowOf(preview).clickMenuItem(R.id.menuSelectAll);
		assertTrue(applyEnabled());

		applyAndAnswer(AlertDialog.BUTTON_POSITIVE);
		// Confirming turns automatic sync off and returns RESULT_OK. Mine goes to the Link trash
		// while the browser keeps its own Mine, Theirs leaves the browser, and the sync table
		// empties.
		assertFalse(ContentResolver.getSyncAutomatically(account, BookmarkMonitor.AUTHORITY));
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertEquals("Mine", LinkServer.children(LinkServer.trash().id).get(0).title);
		assertEquals(Arrays.asList("Mine"), rows(Browser.BOOKMARKS_URI, null, "title"));
		assertEquals(Arrays.asList(), rows(OperaLinkSync.Bookmarks.CONTENT_URI, null, "title"));
		// Receiving RESULT_OK makes the settings screen finish as well.
		shadowOf(settings).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void previewFollowsTheDirectionAndCancelKeepsEverything() throws Exception
	{
		Account account = addAccount();
		// Sync table rows are inserted directly, one for each source value, under the folder the
		// preference names.
		preferences.edit().putString(Constants.PREF_FOLDER, "folder").commit();
		for (int source = 0; source < 2; source++)
		{
			ContentValues values = new ContentValues();
			values.put(OperaLinkSync.Bookmarks.PARENTID, "folder");
			values.put(OperaLinkSync.Bookmarks.TITLE, "Source " + source);
			values.put(OperaLinkSync.Bookmarks.SOURCE, source);
			resolver.insert(OperaLinkSync.Bookmarks.CONTENT_URI, values);
		}
		// Only the linkToLocal extra is set, so only the row with source 1 is listed.
		openPreview(new Intent().putExtra("linkToLocal", true));
		assertEquals(Arrays.asList("Copied from Link: Source 1 [x]"), shown());

		// Declining returns RESULT_CANCELED and leaves automatic sync and both table rows as they
		// were.
		applyAndAnswer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
		assertTrue(ContentResolver.getSyncAutomatically(account, BookmarkMonitor.AUTHORITY));
		assertEquals(2, rows(OperaLinkSync.Bookmarks.CONTENT_URI, null, "title").size());
	}
}
