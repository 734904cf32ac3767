/*
 * Stores sync bookkeeping in a local SQLite database and exposes it as a content provider with two
 * tables: bookmark, which records each URL matched between the device browser and the remote
 * folder, and status, which holds one row per sync outcome message. Each incoming URI is resolved
 * by sUriMatcher to a collection code or an item code. Collection URIs act on the whole table
 * under the caller's where clause. Item URIs add an "_id=<segment>" condition. Every write calls
 * notifyChange on the request URI, so cursors tagged in query via setNotificationUri can refresh.
 */
package com.sellanex.operalinksync.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.sellanex.provider.OperaLinkSync;

import java.util.HashMap;

public class OperaLinkSyncProvider extends ContentProvider
{
	private static final String DATABASE_NAME = "OperaLinkSync.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on databases created at a lower version;
	 * version 2 is the schema with the bookmark title column.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_BOOKMARK = "bookmark";
	private static final String TABLE_STATUS = "status";

	/**
	 * Codes returned by sUriMatcher. Each "_ID" code comes from the same table path followed by a
	 * numeric id segment.
	 */
	private static final int BOOKMARKS = 1;
	private static final int BOOKMARK_ID = 2;
	private static final int STATUS = 3;
	private static final int STATUS_ID = 4;

	/**
	 * Maps the column names callers use to table-qualified column names. With a map set, a null
	 * projection makes SQLiteQueryBuilder select every mapped column.
	 */
	private static HashMap<String, String> sBookmarksProjectionMap;
	private static HashMap<String, String> sStatusProjectionMap;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Runs once when the class loads, before any provider call can use the matcher or the maps.
	 */
	static
	{
		sUriMatcher.addURI(OperaLinkSync.AUTHORITY, "bookmarks", BOOKMARKS);
		// "#" matches only a numeric segment, so a URI such as "bookmarks/abc" gets NO_MATCH, and
		// each operation then throws IllegalArgumentException.
		sUriMatcher.addURI(OperaLinkSync.AUTHORITY, "bookmarks/#", BOOKMARK_ID);
		sUriMatcher.addURI(OperaLinkSync.AUTHORITY, "status", STATUS);
		sUriMatcher.addURI(OperaLinkSync.AUTHORITY, "status/#", STATUS_ID);

		sBookmarksProjectionMap = new HashMap<String, String>();
		sBookmarksProjectionMap.put(OperaLinkSync.Bookmarks._ID, TABLE_BOOKMARK + "._id");
		sBookmarksProjectionMap.put(OperaLinkSync.Bookmarks.PARENTID, TABLE_BOOKMARK + ".parentid");
		sBookmarksProjectionMap.put(OperaLinkSync.Bookmarks.ITEMID, TABLE_BOOKMARK + ".itemid");
		sBookmarksProjectionMap.put(OperaLinkSync.Bookmarks.URL, TABLE_BOOKMARK + ".url");
		sBookmarksProjectionMap.put(OperaLinkSync.Bookmarks.TITLE, TABLE_BOOKMARK + ".title");
		sBookmarksProjectionMap.put(OperaLinkSync.Bookmarks.SOURCE, TABLE_BOOKMARK + ".source");

		sStatusProjectionMap = new HashMap<String, String>();
		sStatusProjectionMap.put(OperaLinkSync.Status._ID, TABLE_STATUS + "._id");
		sStatusProjectionMap.put(OperaLinkSync.Status.TIME, TABLE_STATUS + ".time");
		sStatusProjectionMap.put(OperaLinkSync.Status.STATUS, TABLE_STATUS + ".status");
		sStatusProjectionMap.put(OperaLinkSync.Status.TITLE, TABLE_STATUS + ".title");
		sStatusProjectionMap.put(OperaLinkSync.Status.ERRORMESSAGE, TABLE_STATUS + ".errormessage");
	}

	/**
	 * Creates or upgrades the schema lazily, on the first getReadableDatabase or
	 * getWritableDatabase call, not when the provider is created.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
    		db.execSQL("CREATE TABLE " + TABLE_BOOKMARK
    				+ " (_id INTEGER PRIMARY KEY,"
    				+ "parentid TEXT,"
    				+ "url TEXT,"
    				+ "itemid TEXT,"
    				+ "source INTEGER,"
    				+ "title TEXT"
    				+ ");");

    		db.execSQL("CREATE TABLE " + TABLE_STATUS
    				+ " (_id INTEGER PRIMARY KEY,"
    				+ "time INTEGER,"
    				+ "status INTEGER,"
    				+ "title TEXT,"
    				+ "errormessage TEXT"
    				+ ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Databases created fresh at version 2 already get title from onCreate and never reach
			// here. Only a version-1 file gains the column, and the status table is left
			// unchanged.
			if ((oldVersion <= 1) && (newVersion >= 2))
				db.execSQL("ALTER TABLE " + TABLE_BOOKMARK
						+ " ADD COLUMN title TEXT;");
		}
	}

	private DatabaseHelper mOpenHelper;

	@Override
	public boolean onCreate()
	{
		// Only builds the helper, so provider startup opens no file. Returning true reports that
		// the provider loaded.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = null;

		switch (sUriMatcher.match(uri))
		{
		case BOOKMARKS:
			qb.setTables(TABLE_BOOKMARK);
			qb.setProjectionMap(sBookmarksProjectionMap);
			break;

		case BOOKMARK_ID:
			qb.setTables(TABLE_BOOKMARK);
			qb.setProjectionMap(sBookmarksProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		case STATUS:
			qb.setTables(TABLE_STATUS);
			qb.setProjectionMap(sStatusProjectionMap);
			// Only the status listing gets a default order, by title. The other URIs leave rows in
			// SQLite's own order unless the caller passes sortOrder.
			orderBy = OperaLinkSync.Status.TITLE;
			break;

		case STATUS_ID:
			qb.setTables(TABLE_STATUS);
			qb.setProjectionMap(sStatusProjectionMap);
			qb.appendWhere("_id=" + uri.getPathSegments().get(1));
			break;

		default:
		    throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// If no sort order is specified use the default
		if (!TextUtils.isEmpty(sortOrder))
			orderBy = sortOrder;

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
		// Ties the cursor to this URI, so a later notifyChange from insert, update or delete on it
		// or a descendant URI tells observers to requery.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri)
    {
		String s;

		// Returns the collection MIME type for the table URIs and the single-item type for the
		// "/#" URIs.
		switch (sUriMatcher.match(uri))
		{
		case BOOKMARKS:
		    s = OperaLinkSync.Bookmarks.CONTENT_TYPE;
		    break;

        case BOOKMARK_ID:
            s = OperaLinkSync.Bookmarks.CONTENT_ITEM_TYPE;
            break;

        case STATUS:
            s = OperaLinkSync.Status.CONTENT_TYPE;
            break;

        case STATUS_ID:
            s = OperaLinkSync.Status.CONTENT_ITEM_TYPE;
            break;

        default:
			throw new IllegalArgumentException("Unknown URI " + uri);
        }

		return s;
    }

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
        SQLiteDatabase db;
        ContentValues values;
        Uri uriReturn;

        db = mOpenHelper.getWritableDatabase();
        // Works on a copy and accepts null, so an empty insert is still possible.
        if (initialValues != null)
            values = new ContentValues(initialValues);
        else
            values = new ContentValues();

		// validate the requested uri
		switch (sUriMatcher.match(uri))
		{
		case BOOKMARKS:
            // The second argument names a column SQLite sets to NULL when values is empty, because
            // an INSERT needs at least one column. SQLiteDatabase.insert returns -1 on failure,
            // which the rowId > 0 check rejects.
            long rowId = db.insert(TABLE_BOOKMARK, OperaLinkSync.Bookmarks.URL, values);
            if (rowId > 0)
            {
                uriReturn = ContentUris.withAppendedId(OperaLinkSync.Bookmarks.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(uriReturn, null);
                return uriReturn;
            }
            // A failed insert breaks out of the switch and reaches the SQLException below. Item
            // URIs never match here and are rejected as unknown.
            break;

        case STATUS:
            rowId = db.insert(TABLE_STATUS, OperaLinkSync.Status.STATUS, values);
            if (rowId > 0)
            {
                uriReturn = ContentUris.withAppendedId(OperaLinkSync.Status.CONTENT_URI, rowId);
                getContext().getContentResolver().notifyChange(uriReturn, null);
                return uriReturn;
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
    {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

		switch (sUriMatcher.match(uri))
		{
		case BOOKMARKS:
            count = db.update(TABLE_BOOKMARK, values, where, whereArgs);
            break;

        case BOOKMARK_ID:
            String bookmarkID = uri.getPathSegments().get(1);
            // For "bookmarks/5" with where "title=?" the clause becomes "_id=5 AND (title=?)". The
            // parentheses keep an OR in the caller's clause from widening past the id.
            count = db.update(TABLE_BOOKMARK, values, "_id=" + bookmarkID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;

        case STATUS:
            count = db.update(TABLE_STATUS, values, where, whereArgs);
            break;

        case STATUS_ID:
            String statusID = uri.getPathSegments().get(1);
            count = db.update(TABLE_STATUS, values, "_id=" + statusID
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;

			  default:
			      throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies observers even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

    @Override
    public int delete(Uri uri, String where, String[] whereArgs)
    {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

		switch (sUriMatcher.match(uri))
		{
		case BOOKMARKS:
            // A null where deletes every row in the table; clearStatus in the sync adapter relies
            // on this for the status table.
            count = db.delete(TABLE_BOOKMARK, where, whereArgs);
            break;

		case BOOKMARK_ID:
			String bookmarkId = uri.getPathSegments().get(1);
			count = db.delete(TABLE_BOOKMARK,
			        "_id=" + bookmarkId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
			break;

        case STATUS:
            count = db.delete(TABLE_STATUS, where, whereArgs);
            break;

        case STATUS_ID:
            String statusId = uri.getPathSegments().get(1);
            count = db.delete(TABLE_STATUS,
                    "_id=" + statusId
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
