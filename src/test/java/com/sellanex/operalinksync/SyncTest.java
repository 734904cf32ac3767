/*
 * Runs whole syncs against LinkServer and the browser provider and checks every side afterwards:
 * the Link folder, the browser's bookmarks, the sync's own bookmark table and the status row.
 * Tests that need a configured folder call setUpSync before adding data.
 * reportsConfigurationErrors calls sync without it, which is how it reaches the configuration
 * errors.
 */
package com.sellanex.operalinksync;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.SyncResult;
import android.provider.Browser;

import com.sellanex.provider.OperaLinkSync;
import com.sellanex.stubs.BrowserProvider;
import com.sellanex.stubs.LinkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase
{
	private LinkServer.Item folder;

	private void setUpSync()
	{
		// Creates a new top-level Link folder and stores its id as the sync folder with both
		// directions on; the deletion and conflict preferences are left unset.
		folder = LinkServer.add(null, "bookmark_folder", "Phone", null);
		preferences.edit().putString(Constants.PREF_FOLDER, folder.id).putBoolean(Constants.PREF_LOCALTOLINK, true)
				.putBoolean(Constants.PREF_LINKTOLOCAL, true).commit();
	}

	private List<String> remote(String parent)
	{
		List<String> items = new ArrayList<String>();
		// Children come in LinkServer's order; a folder has no uri, so it reads as "Sub|null".
		for (LinkServer.Item item : LinkServer.children(parent))
			items.add(item.title + "|" + item.uri);
		return items;
	}

	private List<String> status()
	{
		return rows(OperaLinkSync.Status.CONTENT_URI, null, "status", "errormessage");
	}

	@Test
	public void syncsBothWays() throws Exception
	{
		setUpSync();
		Account account = addAccount();
		LinkServer.add(folder.id, "bookmark", "Remote", "http://remote/");
		LinkServer.add(folder.id, "bookmark_folder", "Sub", null);
		LinkServer.add(folder.id, "bookmark", "Both", "http://both/");
		addLocal("Local", "http://local/");
		addLocal("Both", "http://both/");
		ContentValues history = new ContentValues();
		history.put(Browser.BookmarkColumns.URL, "http://history/");
		history.put(Browser.BookmarkColumns.BOOKMARK, 0);
		resolver.insert(Browser.BOOKMARKS_URI, history);

		SyncResult result = sync(account);

		// Three entries: Remote, Local and Both, with Both present on both sides and counted once.
		// Sub is a folder and the history row is not a bookmark, so neither is counted.
		assertEquals(3, result.stats.numEntries);
		assertEquals(Arrays.asList("Remote|http://remote/", "Sub|null", "Both|http://both/", "Local|http://local/"), remote(folder.id));
		assertEquals(Arrays.asList("Local|http://local/", "Both|http://both/", "null|http://history/", "Remote|http://remote/"),
				rows(Browser.BOOKMARKS_URI, null, "title", "url"));
		// Expected sources: Local 0, Remote 1, and Both, found on both sides, 2. Every row lies
		// under the synced folder.
		assertEquals(Arrays.asList("http://local/|Local|0|" + folder.id, "http://both/|Both|2|" + folder.id, "http://remote/|Remote|1|" + folder.id),
				rows(OperaLinkSync.Bookmarks.CONTENT_URI, null, "url", "title", "source", "parentid"));
		// Two added: Remote copied into the browser and Local copied into the folder; Both already
		// existed on each side.
		assertEquals(Arrays.asList("0|3 bookmarks, 2 added"), status());
	}

	@Test
	public void closesTheCursorsItReads() throws Exception
	{
		setUpSync();
		addLocal("Local", "http://local/");
		sync(addAccount());
		// A cursor watches the address it was read from until it is closed.
		assertEquals(0, shadowOf(resolver).getContentObservers(Browser.BOOKMARKS_URI).size());
		assertEquals(0, shadowOf(resolver).getContentObservers(OperaLinkSync.Bookmarks.CONTENT_URI).size());
	}

	@Test
	public void carriesDeletionsOverOnlyWhenEnabled() throws Exception
	{
		setUpSync();
		Account account = addAccount();
		LinkServer.Item remote = LinkServer.add(folder.id, "bookmark", "Remote", "http://remote/");
		addLocal("Local", "http://local/");
		sync(account);
		// Local is deleted in the browser, and Remote is deleted on Link by moving it into the
		// trash folder.
		resolver.delete(Browser.BOOKMARKS_URI, "url=?", new String[] { "http://local/" });
		remote.parent = LinkServer.trash().id;

		// With the deletion preferences unset, neither deletion is carried over: Local stays in
		// the Link folder, Remote stays in the browser, and both rows stay in the sync table.
		sync(account);
		assertEquals(Arrays.asList("Local|http://local/"), remote(folder.id));
		assertEquals(Arrays.asList("Remote"), rows(Browser.BOOKMARKS_URI, null, "title"));
		assertEquals(2, rows(OperaLinkSync.Bookmarks.CONTENT_URI, null, "_id").size());

		preferences.edit().putBoolean(Constants.PREF_DELETELINK, true).putBoolean(Constants.PREF_DELETELOCAL, true).commit();
		// With both preferences on, each deletion is carried over, giving two deletes: Remote
		// leaves the browser, Local moves to the trash, and the sync table empties.
		assertEquals(2, sync(account).stats.numDeletes);
		assertEquals(Arrays.asList(), remote(folder.id));
		assertEquals(Arrays.asList("Remote|http://remote/", "Local|http://local/"), remote(LinkServer.trash().id));
		assertEquals(Arrays.asList(), rows(Browser.BOOKMARKS_URI, null, "title"));
		assertEquals(Arrays.asList(), rows(OperaLinkSync.Bookmarks.CONTENT_URI, null, "_id"));
		assertEquals(Arrays.asList("0|0 bookmarks, 2 deleted"), status());
	}

	@Test
	public void settlesTitleConflictsByTheAction() throws Exception
	{
		Account account = addAccount();
		// One expected string per PREF_CONFLICTACTION value, giving the update count and then the
		// browser, Link and sync table titles. With 0 nothing is updated and each side keeps its
		// own title; 1 puts the Link title everywhere; 2 puts the local title everywhere.
		String[] expected = { "0 Local 0|Link 0|Local 0", "1 Link 1|Link 1|Link 1", "1 Local 2|Local 2|Local 2" };
		for (int action = 0; action < 3; action++)
		{
			setUpSync();
			// Each round starts with an empty browser and a new folder, so earlier rounds'
			// bookmarks cannot conflict again.
			resolver.delete(Browser.BOOKMARKS_URI, null, null);
			LinkServer.Item remote = LinkServer.add(folder.id, "bookmark", "Link " + action, "http://conflict/");
			addLocal("Local " + action, "http://conflict/");
			preferences.edit().putString(Constants.PREF_CONFLICTACTION, String.valueOf(action)).commit();

			long updates = sync(account).stats.numUpdates;
			assertEquals(expected[action], updates + " " + rows(Browser.BOOKMARKS_URI, null, "title").get(0) + "|" + remote.title
					+ "|" + rows(OperaLinkSync.Bookmarks.CONTENT_URI, "parentid=?", new String[] { folder.id }, "title").get(0));
		}
	}

	@Test
	public void reportsRefusedTokenAndDeadServer() throws Exception
	{
		setUpSync();
		Account account = addAccount("refused", "refused");
		sync(account);
		assertEquals(1, status().size());
		// A token that LinkServer refuses leaves one status row with code 3, whose message holds
		// the HTTP 401 line.
		assertTrue(status().get(0).startsWith("3|Invalid response from server: HTTP/1.1 401"));

		LinkServer.stop();
		sync(account);
		assertEquals(1, status().size());
		// With the server stopped there is still a single row, now with code 1, so each sync's
		// status replaces the last one rather than adding to it.
		assertTrue(status().get(0).startsWith("1|"));
	}

	@Test
	public void reportsConfigurationErrors() throws Exception
	{
		Account account = addAccount();
		sync(account);
		// No folder is set, so the sync stops with the no-folder message under code 4.
		assertEquals(Arrays.asList("4|" + context.getText(R.string.errorMessageConfigurationNoFolder)), status());

		preferences.edit().putString(Constants.PREF_FOLDER, Constants.PREF_VALUE_ROOTFOLDER).commit();
		sync(account);
		// With the root folder chosen but neither direction on, the no-sync message follows.
		assertEquals(Arrays.asList("4|" + context.getText(R.string.errorMessageConfigurationNoSync)), status());

		preferences.edit().putBoolean(Constants.PREF_LOCALTOLINK, true).commit();
		addLocal("Local", "http://local/");
		// With the browser provider removed, the sync fails with the no-provider message.
		// remote(null) shows the root still holds only the trash, so Local was never copied.
		shadowOf(context.getPackageManager()).removeProvider(new ComponentName("com.android.browser", BrowserProvider.class.getName()));
		sync(account);
		assertEquals(Arrays.asList("4|" + context.getText(R.string.errorMessageNoBrowserProvider)), status());
		assertEquals(Arrays.asList("Trash|null"), remote(null));
	}
}
