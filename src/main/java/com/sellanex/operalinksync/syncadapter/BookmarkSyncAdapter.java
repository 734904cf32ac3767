/*
 * Runs a two-way sync between the browser's local bookmarks and one folder of a remote account
 * reached through OperaLinkClient. onPerformSync loads account tokens and preferences into a
 * SyncSettings, checks the configuration and sets PREF_SYNCING around syncBookmarks. syncBookmarks
 * fetches the remote bookmarks keyed by URL and loads this folder's records from the sync provider
 * into a URL-to-row-id map. It walks the local bookmarks through syncToOperaLink, removing each
 * local URL from the remote map; the remote bookmarks left over go through syncToLocal. A URL
 * found in the record map but missing on one side is treated as deleted on that side. The status
 * table is cleared at the start and gets one row per failure, or a summary row when nothing
 * failed.
 */
package com.sellanex.operalinksync.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.client.OperaLinkBookmark;
import com.sellanex.operalinksync.client.OperaLinkBookmarkHashMap;
import com.sellanex.operalinksync.client.OperaLinkClient;
import com.sellanex.operalinksync.util.SyncUtils;
import com.sellanex.provider.OperaLinkSync;

import java.io.IOException;
import java.util.HashMap;

import oauth.signpost.exception.OAuthException;

import org.json.JSONException;

public class BookmarkSyncAdapter extends AbstractThreadedSyncAdapter
{

	private final AccountManager mAccountManager;
	private final ContentResolver mContentResolver;

	public BookmarkSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
		mAccountManager = AccountManager.get(context);
	}

	/**
	 * Holds the preference and account values for a single run. After onPerformSync, a null
	 * FolderID means the root folder.
	 */
	private class SyncSettings
	{
		public String Token;
		public String TokenSecret;
		public String FolderID;
		public boolean LinkToLocal;
		public boolean LocalToLink;
		public boolean DeleteLink;
		public boolean DeleteLocal;
		public int ConflictAction;
	}

	/**
	 * Maps a bookmark URL to the _id of its record in the provider's bookmark table. Because it is
	 * keyed by URL, two records with the same URL collapse into the one loaded last.
	 */
	private class SyncedBookmarksHashMap extends HashMap<String, Integer>
	{
		private static final long serialVersionUID = 1L;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		// Clearing first makes the status table show only this run. Every return path below still
		// writes at least one status row.
		clearStatus();
		if (!SyncUtils.hasBookmarkProvider(getContext()))
		{
			addStatus(OperaLinkSync.Status.STATUS_CONFIGURATIONERROR, null, (String)getContext().getText(R.string.errorMessageNoBrowserProvider));
			return;
		}

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SyncSettings settings = new SyncSettings();

		if (preferences.getBoolean(Constants.PREF_MONITORBOOKMARKS, true))
			SyncUtils.startBookmarkMonitor(getContext());

		settings.Token = mAccountManager.getUserData(account, Constants.KEY_TOKEN);
		settings.TokenSecret = mAccountManager.getUserData(account, Constants.KEY_TOKENSECRET);

		settings.FolderID = preferences.getString(Constants.PREF_FOLDER, null);
		settings.LocalToLink = preferences.getBoolean(Constants.PREF_LOCALTOLINK, false);
		settings.LinkToLocal = preferences.getBoolean(Constants.PREF_LINKTOLOCAL, false);
		settings.DeleteLink = preferences.getBoolean(Constants.PREF_DELETELINK, false);
		settings.DeleteLocal = preferences.getBoolean(Constants.PREF_DELETELOCAL, false);
		// The conflict choice is stored as a string preference. A value that is not numeric makes
		// parseInt throw NumberFormatException.
		settings.ConflictAction = Integer.parseInt(preferences.getString(Constants.PREF_CONFLICTACTION, Integer.toString(Constants.CONFLICTACTION_NONE)));

		// Without a folder preference nothing is fetched; the run only records a configuration
		// error.
		if (settings.FolderID != null)
		{
			if (!settings.LocalToLink && !settings.LinkToLocal)
				addStatus(OperaLinkSync.Status.STATUS_CONFIGURATIONERROR, null, (String)getContext().getText(R.string.errorMessageConfigurationNoSync));

			else
			{
				if (settings.FolderID.equals(Constants.PREF_VALUE_ROOTFOLDER))
					settings.FolderID = null; // pass null to indicate root folder

				// PREF_SYNCING is committed before the sync starts and reset in finally, so it
				// returns to false even when syncBookmarks throws a runtime exception.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(Constants.PREF_SYNCING, true);
				editor.commit();

				try
				{
					syncBookmarks(settings, syncResult);
				}
				finally
				{
					editor.putBoolean(Constants.PREF_SYNCING, false);
					editor.commit();
				}
			}
		}
		else
			addStatus(OperaLinkSync.Status.STATUS_CONFIGURATIONERROR, null, (String)getContext().getText(R.string.errorMessageConfigurationNoFolder));
	}

	private void syncBookmarks(SyncSettings settings, SyncResult syncResult)
	{
		OperaLinkBookmarkHashMap operaBookmarks;

		try
		{
			// A failed fetch stops the whole run with one status row, before any local bookmark or
			// record is touched.
			operaBookmarks = OperaLinkClient.getBookmarks(settings.Token, settings.TokenSecret, settings.FolderID);
		}
		catch (IOException e)
		{
			syncResult.stats.numIoExceptions++;
			addStatus(OperaLinkSync.Status.STATUS_CONNECTIONFAILED, null, e.getLocalizedMessage());
			return;
		}
		catch (OAuthException e)
		{
			syncResult.stats.numAuthExceptions++;
			addStatus(OperaLinkSync.Status.STATUS_AUTHENTICATIONFAILED, null, e.getLocalizedMessage());
			return;
		}
		catch (JSONException e)
		{
			syncResult.stats.numParseExceptions++;
			addStatus(OperaLinkSync.Status.STATUS_UNEXPECTEDRESPONSE, null, e.getLocalizedMessage());
			return;
		}

		SyncedBookmarksHashMap syncedBookmarks = new SyncedBookmarksHashMap();
		// Loads only the records for this folder. A null FolderID queries records whose parentid
		// IS NULL.
		getSyncedBookmarks(syncedBookmarks, settings.FolderID);

		// Sync local to link

		String[] projection = {
				Browser.BookmarkColumns._ID,
				Browser.BookmarkColumns.TITLE,
				Browser.BookmarkColumns.URL
		};
		// Restricts the query to rows flagged as bookmarks, since the browser's table can also
		// hold history entries.
		String where = Browser.BookmarkColumns.BOOKMARK + " = 1";
		String[] whereArgs = null;
		Cursor cursor;

		boolean errors = false;
		cursor = mContentResolver.query(Browser.BOOKMARKS_URI, projection, where, whereArgs, null);
		if ((cursor != null) && cursor.moveToFirst())
		{
			int idColumn = cursor.getColumnIndex(Browser.BookmarkColumns._ID);
			int titleColumn = cursor.getColumnIndex(Browser.BookmarkColumns.TITLE);
			int urlColumn = cursor.getColumnIndex(Browser.BookmarkColumns.URL);
			do
			{
				String uri = cursor.getString(urlColumn);
				String title = cursor.getString(titleColumn);

				// The loop runs even when LocalToLink is off, so the pruning below still keeps
				// LinkToLocal from recreating bookmarks that already exist locally.
				if (settings.LocalToLink)
				{
					try
					{
						syncToOperaLink(settings, cursor.getInt(idColumn), uri, title, operaBookmarks, syncedBookmarks, syncResult);
						syncResult.stats.numEntries++;
					}
					catch (IOException e)
					{
						errors = true;
						syncResult.stats.numIoExceptions++;
						addStatus(OperaLinkSync.Status.STATUS_CONNECTIONFAILED, title, e.getLocalizedMessage());
					}
					catch (OAuthException e)
					{
						errors = true;
						syncResult.stats.numAuthExceptions++;
						addStatus(OperaLinkSync.Status.STATUS_AUTHENTICATIONFAILED, title, e.getLocalizedMessage());
					}
					catch (JSONException e)
					{
						errors = true;
						syncResult.stats.numParseExceptions++;
						addStatus(OperaLinkSync.Status.STATUS_UNEXPECTEDRESPONSE, title, e.getLocalizedMessage());
					}
				}

				// Removal comes after syncToOperaLink because that method reads this entry. After
				// the loop the map holds only remote bookmarks whose URL has no local match.
				if (operaBookmarks.containsKey(uri))
				   operaBookmarks.remove(uri);

			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();

		// Sync link to local

		if (settings.LinkToLocal)
		{
			// Each remaining bookmark either was never synced, and is created locally, or was
			// synced before and then deleted locally, and is trashed remotely if DeleteLink is
			// set.
			for (OperaLinkBookmark bookmark : operaBookmarks.values())
			{
				String title = bookmark.getTitle();

				try
				{
					syncToLocal(settings, bookmark, syncedBookmarks, syncResult);
					syncResult.stats.numEntries++;
				}
				catch (IOException e)
				{
					errors = true;
					syncResult.stats.numIoExceptions++;
					addStatus(OperaLinkSync.Status.STATUS_CONNECTIONFAILED, title, e.getLocalizedMessage());
				}
				catch (JSONException e)
				{
					errors = true;
					syncResult.stats.numParseExceptions++;
					addStatus(OperaLinkSync.Status.STATUS_UNEXPECTEDRESPONSE, title, e.getLocalizedMessage());
				}
				catch (OAuthException e)
				{
					errors = true;
					syncResult.stats.numAuthExceptions++;
					addStatus(OperaLinkSync.Status.STATUS_AUTHENTICATIONFAILED, title, e.getLocalizedMessage());
				}
			}
		}

		// Put together final status message

		if (!errors)
		{
			// The summary is written only when no item failed; each failed item already has its
			// own status row. numEntries counts processed items minus deletions.
			Context context = getContext();

			String message;
			// With 10 entries, 2 inserts and no deletes or updates, the message is the
			// statusNumEntries text followed by the statusNumInserts text.
			message = String.format((String)context.getText(R.string.statusNumEntries), syncResult.stats.numEntries);

			if (syncResult.stats.numInserts > 0)
				message += String.format((String)context.getText(R.string.statusNumInserts), syncResult.stats.numInserts);

			if (syncResult.stats.numDeletes > 0)
				message += String.format((String)context.getText(R.string.statusNumDeletes), syncResult.stats.numDeletes);

			if (syncResult.stats.numUpdates > 0)
				message += String.format((String)context.getText(R.string.statusNumUpdates), syncResult.stats.numUpdates);

			addStatus(OperaLinkSync.Status.STATUS_OK, null, message);
		}
	}

	/**
	 * Chooses one of three cases by URL. If the URL exists remotely, the bookmark is matched and a
	 * title conflict may be resolved. If it is absent remotely but has a record, it was deleted
	 * remotely. If it is absent from both, it is new locally and is created remotely. Client
	 * exceptions propagate so the caller can record a status row per item.
	 */
	private void syncToOperaLink(SyncSettings settings, int id, String uri, String title, OperaLinkBookmarkHashMap operaBookmarks, SyncedBookmarksHashMap syncedBookmarks, SyncResult syncResult) throws JSONException, IOException, OAuthException
	{
	   String itemID = null;
	   int source = OperaLinkSync.Bookmarks.SOURCE_LOCAL;
	   boolean update = false;

	   if (operaBookmarks.containsKey(uri))
	   {
	      source = OperaLinkSync.Bookmarks.SOURCE_MATCHED;

	      OperaLinkBookmark bookmark = operaBookmarks.get(uri);
	      itemID = bookmark.getID();

	      // Titles are compared case-insensitively, so a difference only in letter case is not a
	      // conflict. Any other ConflictAction leaves both titles as they are and update false.
	      if (!bookmark.getTitle().equalsIgnoreCase(title))
	      {
	         // 1 = take the Opera Link title locally, 2 = push the local title to Opera Link
	         switch (settings.ConflictAction)
	         {
            case Constants.CONFLICTACTION_USELINK:
               ContentValues values = new ContentValues();
               values.put(Browser.BookmarkColumns.TITLE, bookmark.getTitle());
               mContentResolver.update(ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id), values, null, null);
               // Adopting the remote title here means the record written or updated below stores
               // the title now used on both sides.
               title = bookmark.getTitle();
               update = true;
               syncResult.stats.numUpdates++;
               break;

            case Constants.CONFLICTACTION_USELOCAL:
               OperaLinkClient.updateBookmark(settings.Token, settings.TokenSecret, itemID, uri, title);
               update = true;
               syncResult.stats.numUpdates++;
               break;
	         }
	      }
	   }
	   else if (syncedBookmarks.containsKey(uri))
	   {
	      if (settings.DeleteLocal)
	      {
	         // delete the local bookmark (only if local deletion is enabled and it has been deleted from the link)
	         if (mContentResolver.delete(ContentUris.withAppendedId(Browser.BOOKMARKS_URI, id), null, null) > 0)
	         {
	            // Removing the record keeps this URL from counting as synced on the next run.
	            // numEntries is decremented to cancel the increment the caller makes after this
	            // method returns.
	            deleteSyncedBookmark(syncedBookmarks.get(uri));

	            syncResult.stats.numDeletes++;
	            syncResult.stats.numEntries--;
	         }
	      }
	   }
	   else
	   {
	      // create bookmark on Opera Link
	      itemID = OperaLinkClient.createBookmark(settings.Token, settings.TokenSecret, uri, title, settings.FolderID);
	      // The new remote item id feeds the record creation below.
	      syncResult.stats.numInserts++;
	   }

	   // itemID stays null only in the deleted-remotely branch, so a bookmark just deleted locally
	   // gets no new record.
	   if (itemID != null)
	   {
	      // there is an item ID so follow through

	      if (!syncedBookmarks.containsKey(uri))
	      {
            // bookmark not in the synced list yet so add it
            // (this will also happen if there was a conflict but the user decided to leave the bookmark alone)
            int newId = addSyncedBookmark(settings.FolderID, itemID, uri, title, source);
            // -1 means the provider insert failed; the map is left unchanged.
            if (newId != -1)
               syncedBookmarks.put(uri, newId);
	      }
	      else if (update)
	      {
	         // Runs only when a conflict was resolved, to store the adopted title in the existing
	         // record.
	         updateSyncedBookmark(syncedBookmarks.get(uri), title);
	      }
	   }
	}

	/**
	 * Called only for remote bookmarks whose URL matched no local bookmark in this run.
	 */
	private void syncToLocal(SyncSettings settings, OperaLinkBookmark bookmark, SyncedBookmarksHashMap syncedBookmarks, SyncResult syncResult) throws IOException, OAuthException, JSONException
	{
		String uri = bookmark.getURI();
		String title = bookmark.getTitle();

		if (syncedBookmarks.containsKey(uri))
		{
			if (settings.DeleteLink)
			{
			   // delete bookmark on Opera Link (only if deletion on the link is enabled and it has been deleted locally)
				if (OperaLinkClient.trashItem(settings.Token, settings.TokenSecret, bookmark.getID()))
				{
					deleteSyncedBookmark(syncedBookmarks.get(uri));

					syncResult.stats.numDeletes++;
					syncResult.stats.numEntries--;
				}
			}
		}
		else
		{
			// create bookmark in local storage
			ContentValues values = new ContentValues();
			// Flagging the row as a bookmark makes it match the BOOKMARK = 1 filter used for the
			// local query on later runs.
			values.put(Browser.BookmarkColumns.BOOKMARK, 1);
			values.put(Browser.BookmarkColumns.URL, uri);
			values.put(Browser.BookmarkColumns.TITLE, title);

			// When the browser insert returns null, no record is written and no insert is counted.
			if (mContentResolver.insert(Browser.BOOKMARKS_URI, values) != null)
			{
            int newId = addSyncedBookmark(settings.FolderID, bookmark.getID(), uri, title, OperaLinkSync.Bookmarks.SOURCE_LINK);
            if (newId != -1)
               syncedBookmarks.put(uri, newId);

            syncResult.stats.numInserts++;
			}
		}
	}

	private void getSyncedBookmarks(SyncedBookmarksHashMap syncedBookmarks, String folderID)
	{
		String[] projection = {
				OperaLinkSync.Bookmarks._ID,
				OperaLinkSync.Bookmarks.URL,
		};
		String where;
		String[] whereArgs = null;
		Cursor cursor;

		// In SQL, "= ?" never matches NULL, so the root folder needs the separate IS NULL clause.
		if (folderID != null)
		{
			where = "parentid=?";
			whereArgs = new String[] { folderID };
		}
		else
			where = "parentid IS NULL";

		cursor = mContentResolver.query(OperaLinkSync.Bookmarks.CONTENT_URI, projection, where, whereArgs, null);
		if ((cursor != null) && cursor.moveToFirst())
		{
			do
			{
				// Column indexes follow the projection order: 0 is _id and 1 is URL.
				syncedBookmarks.put(cursor.getString(1), cursor.getInt(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null)
			cursor.close();
	}

	private int addSyncedBookmark(String parentID, String itemID, String url, String title, int source)
	{
	   Uri uri;

		ContentValues values = new ContentValues();
		values.put(OperaLinkSync.Bookmarks.PARENTID, parentID);
		values.put(OperaLinkSync.Bookmarks.ITEMID, itemID);
		values.put(OperaLinkSync.Bookmarks.URL, url);
      values.put(OperaLinkSync.Bookmarks.TITLE, title);
		values.put(OperaLinkSync.Bookmarks.SOURCE, source);
		uri = mContentResolver.insert(OperaLinkSync.Bookmarks.CONTENT_URI, values);
		// The provider returns Bookmarks.CONTENT_URI with the new row id appended, and path
		// segment 1 is read back as that id.
		if (uri != null)
		   return Integer.parseInt(uri.getPathSegments().get(1));

		return -1;
    }

   private void updateSyncedBookmark(int id, String title)
   {
      ContentValues values = new ContentValues();
      values.put(OperaLinkSync.Bookmarks.TITLE, title);
      mContentResolver.update(ContentUris.withAppendedId(OperaLinkSync.Bookmarks.CONTENT_URI, id), values, null, null);
   }

	private void deleteSyncedBookmark(int id)
	{
	   mContentResolver.delete(ContentUris.withAppendedId(OperaLinkSync.Bookmarks.CONTENT_URI, id), null, null);
	}

   private void clearStatus()
   {
      // A null where removes every status row.
      mContentResolver.delete(OperaLinkSync.Status.CONTENT_URI, null, null);
   }

	private void addStatus(int status, String title, String errorMessage)
	{
		ContentValues values = new ContentValues();
		// Stores the time in milliseconds since the epoch. title is null for messages about the
		// whole run rather than a single bookmark.
		values.put(OperaLinkSync.Status.TIME, System.currentTimeMillis());
		values.put(OperaLinkSync.Status.STATUS, status);
		values.put(OperaLinkSync.Status.TITLE, title);
		values.put(OperaLinkSync.Status.ERRORMESSAGE, errorMessage);
		mContentResolver.insert(OperaLinkSync.Status.CONTENT_URI, values);
	}
}
