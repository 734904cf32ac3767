/*
 * A named ArrayList of bookmarks that adds no behaviour.
 */
package com.sellanex.operalinksync.client;

import java.util.ArrayList;

public class OperaLinkBookmarkArray extends ArrayList<OperaLinkBookmark>
{
	private static final long serialVersionUID = 1L;
}
