package com.sellanex.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the browser's bookmark provider (authority "browser"), which Robolectric lacks:
 * Browser.BOOKMARKS_URI and its /# rows with the columns _id, title, url and bookmark, in an
 * in-memory database. install() makes it findable through PackageManager as an installed one is.
 */
public class BrowserProvider extends ContentProvider
{
	private SQLiteDatabase mDatabase;

	public static void install(Context context)
	{
		ProviderInfo info = new ProviderInfo();
		info.authority = Browser.BOOKMARKS_URI.getAuthority();
		info.name = BrowserProvider.class.getName();
		info.packageName = "com.android.browser";
		shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
	}

	@Override
	public boolean onCreate()
	{
		mDatabase = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, bookmark INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		}.getWritableDatabase();
		return true;
	}

	/** The where clause of bookmarks or bookmarks/#, ANDed with the caller's selection. */
	private static String where(Uri uri, String selection)
	{
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty() || !"bookmarks".equals(segments.get(0)) || segments.size() > 2)
			throw new IllegalArgumentException("Unknown URI " + uri);
		String where = segments.size() == 2 ? "_id=?" : "1";
		return selection == null ? where : where + " AND (" + selection + ")";
	}

	/** The arguments for where(): the row id of bookmarks/# ahead of the caller's selection arguments. */
	private static String[] args(Uri uri, String[] selectionArgs)
	{
		if (uri.getPathSegments().size() != 2)
			return selectionArgs;
		List<String> args = new ArrayList<String>();
		args.add(String.valueOf(ContentUris.parseId(uri)));
		if (selectionArgs != null)
			args.addAll(Arrays.asList(selectionArgs));
		return args.toArray(new String[0]);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = mDatabase.query("bookmarks", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		where(uri, null);
		Uri row = ContentUris.withAppendedId(Browser.BOOKMARKS_URI, mDatabase.insert("bookmarks", null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		int count = mDatabase.update("bookmarks", values, where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = mDatabase.delete("bookmarks", where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
