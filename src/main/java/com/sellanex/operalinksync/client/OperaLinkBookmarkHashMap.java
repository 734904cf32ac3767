/*
 * Bookmarks mapped by string key, adding nothing to HashMap.
 */
package com.sellanex.operalinksync.client;

import java.util.HashMap;

public class OperaLinkBookmarkHashMap extends HashMap<String, OperaLinkBookmark>
{
	private static final long serialVersionUID = 1L;
}
