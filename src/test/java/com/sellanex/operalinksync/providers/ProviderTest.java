package com.sellanex.operalinksync.providers;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.sellanex.operalinksync.AppTestBase;
import com.sellanex.provider.OperaLinkSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ProviderTest extends AppTestBase
{
	private static final Uri BOOKMARKS = OperaLinkSync.Bookmarks.CONTENT_URI;
	private static final Uri STATUS = OperaLinkSync.Status.CONTENT_URI;

	private static ContentValues title(String title)
	{
		ContentValues values = new ContentValues();
		values.put("title", title);
		return values;
	}

	@Test
	public void servesBookmarksAndStatusByListAndById()
	{
		List<String> types = new ArrayList<String>();
		for (Uri list : new Uri[] { BOOKMARKS, STATUS })
		{
			Uri b = resolver.insert(list, title("B"));
			Uri a = resolver.insert(list, title("A"));
			assertEquals(Arrays.asList("A"), rows(a, null, "title"));
			assertEquals(0, resolver.update(b, title("C"), "title=?", new String[] { "A" }));
			assertEquals(1, resolver.update(b, title("C"), null, null));
			assertEquals(1, resolver.update(list, title("D"), "title=?", new String[] { "C" }));
			assertEquals(0, resolver.delete(a, "title=?", new String[] { "D" }));
			assertEquals(1, resolver.delete(a, null, null));
			assertEquals(Arrays.asList("D"), rows(list, null, "title"));
			assertEquals(1, resolver.delete(list, null, null));
			types.add(resolver.getType(list) + " " + resolver.getType(b));
		}
		assertEquals(Arrays.asList("vnd.android.cursor.dir/vnd.sellanex.operalinksyncbookmarks vnd.android.cursor.item/vnd.sellanex.operalinksyncbookmark",
				"vnd.android.cursor.dir/vnd.sellanex.operalinksyncstatus vnd.android.cursor.item/vnd.sellanex.operalinksyncstatusentry"), types);
	}

	@Test
	public void onlyTheStatusListIsOrderedByTitle()
	{
		for (Uri list : new Uri[] { BOOKMARKS, STATUS })
		{
			resolver.insert(list, title("B"));
			resolver.insert(list, title("A"));
		}
		assertEquals(Arrays.asList("B", "A"), rows(BOOKMARKS, null, "title"));
		assertEquals(Arrays.asList("A", "B"), rows(STATUS, null, "title"));
	}

	@Test
	public void refusesUnknownUris()
	{
		Uri unknown = Uri.withAppendedPath(Uri.parse("content://" + OperaLinkSync.AUTHORITY), "other");
		Runnable[] calls = {
			() -> resolver.query(unknown, null, null, null, null),
			() -> resolver.insert(unknown, new ContentValues()),
			() -> resolver.insert(ContentUris.withAppendedId(BOOKMARKS, 1), new ContentValues()),
			() -> resolver.update(unknown, new ContentValues(), null, null),
			() -> resolver.delete(unknown, null, null),
			() -> resolver.getType(unknown),
		};
		for (Runnable call : calls)
		{
			try
			{
				call.run();
				fail();
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}
}
