package com.sellanex.operalinksync.client;

import com.sellanex.operalinksync.AppTestBase;
import com.sellanex.stubs.LinkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ClientTest extends AppTestBase
{
	private static List<String> items(String parent)
	{
		List<String> items = new ArrayList<String>();
		for (LinkServer.Item item : LinkServer.children(parent))
			items.add(item.itemType + " " + item.title + " " + item.uri);
		return items;
	}

	@Test
	public void everyCallWorksOnTheService() throws Exception
	{
		String[] pair = LinkServer.issueAccessToken();
		String token = pair[0], secret = pair[1];

		String folder = OperaLinkClient.createFolder(token, secret, "Folder", null);
		String inner = OperaLinkClient.createFolder(token, secret, "Inner", folder);
		String bookmark = OperaLinkClient.createBookmark(token, secret, "http://a/", "A", folder);
		OperaLinkClient.createBookmark(token, secret, "http://root/", "Root", null);
		assertEquals(Arrays.asList("bookmark_folder Trash null", "bookmark_folder Folder null", "bookmark Root http://root/"), items(null));
		assertEquals(Arrays.asList("bookmark_folder Inner null", "bookmark A http://a/"), items(folder));
		assertEquals(Arrays.asList(), items(inner));

		OperaLinkBookmarkHashMap bookmarks = OperaLinkClient.getBookmarks(token, secret, folder);
		assertEquals(1, bookmarks.size());
		assertEquals(bookmark, bookmarks.get("http://a/").getID());
		assertEquals("A", bookmarks.get("http://a/").getTitle());
		assertEquals("Root", OperaLinkClient.getBookmarks(token, secret, null).get("http://root/").getTitle());

		assertEquals(bookmark, OperaLinkClient.updateBookmark(token, secret, bookmark, "http://b/", "B"));
		assertEquals(Arrays.asList("bookmark_folder Inner null", "bookmark B http://b/"), items(folder));
		assertTrue(OperaLinkClient.trashItem(token, secret, bookmark));
		assertEquals(Arrays.asList("bookmark B http://b/"), items(LinkServer.trash().id));
	}
}
