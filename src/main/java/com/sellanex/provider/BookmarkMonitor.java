package com.sellanex.provider;

/**
 * This is the API for apps to listen to bookmark changes
 */
public class BookmarkMonitor
{
	public static final String AUTHORITY = "com.sellanex.provider.BookmarkMonitor";
	
	/**
	 * Only holds constants, so it is never instantiated.
	 */
	private BookmarkMonitor ()
	{
		super ();
	}
}
