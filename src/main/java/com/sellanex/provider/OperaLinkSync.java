package com.sellanex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * API that can be called by other apps to synchronize to
 */
public class OperaLinkSync
{
	/**
	 * Both CONTENT_URIs are built on this authority, so it must match the authority the provider
	 * is registered under.
	 */
	public static final String AUTHORITY = "com.sellanex.provider.OperaLinkSync";
	
	
	/**
	 * Only holds constants and nested contracts, so it is never instantiated.
	 */
	private OperaLinkSync ()
	{
		super ();
	}
	
	
	public static final class Status implements BaseColumns
	{
	    /**
	     * The content:// style URL for this table
	     */
		public static final Uri CONTENT_URI = Uri.parse ("content://" + AUTHORITY + "/status");
		
	    /**
	     * The MIME type of {@link #CONTENT_URI} providing a directory of status entries.
	     */
	    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sellanex.operalinksyncstatus";

	    /**
	     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single status entry.
	     */
	    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sellanex.operalinksyncstatusentry";
	    
	    // status values
	    public static final int STATUS_OK = 0;
	    public static final int STATUS_CONNECTIONFAILED = 1;
	    public static final int STATUS_AUTHENTICATIONFAILED = 2;
	    public static final int STATUS_UNEXPECTEDRESPONSE = 3;
	    public static final int STATUS_CONFIGURATIONERROR = 4;
	    
	    /**
	     * Number of status codes, one past the highest. The codes run 0 to 4 with no gaps. Keep
	     * this one past the last code when adding more.
	     */
	    public static final int STATUS_LENGTH = 5;
	    
	    // columns
	    /** Status code */
	    public static final String STATUS = "status";
	    
	    /** Time at which the last sync happened */
	    public static final String TIME = "time";
	    
	    /** Sync error message */
	    public static final String ERRORMESSAGE = "errormessage";
	    
	    public static final String TITLE = "title";
	}
	
	
	public static final class Bookmarks implements BaseColumns
	{
	    /**
	     * The content:// style URL for this table
	     */
		public static final Uri CONTENT_URI = Uri.parse ("content://" + AUTHORITY + "/bookmarks");
		
	    /**
	     * The MIME type of {@link #CONTENT_URI} providing a directory of bookmarks.
	     */
	    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sellanex.operalinksyncbookmarks";

	    /**
	     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single bookmark.
	     */
	    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.sellanex.operalinksyncbookmark";

	    // columns
	    public static final String PARENTID = "parentid";
	    /**
	     * A column of its own, separate from the _ID inherited from BaseColumns.
	     */
	    public static final String ITEMID = "itemid";
	    public static final String URL = "url";
	    public static final String TITLE = "title";
	    /**
	     * Holds one of the SOURCE_* values below.
	     */
	    public static final String SOURCE = "source";
	    
	    // source values
	    /** Local bookmark */
	    public static final int SOURCE_LOCAL = 0;
	    
	    /** Bookmark from Link */
	    public static final int SOURCE_LINK = 1;
	    
	    /** Bookmark has matching ones on both Link and local */
	    public static final int SOURCE_MATCHED = 2;
	}
}
