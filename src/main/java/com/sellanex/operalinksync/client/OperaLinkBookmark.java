/*
 * Plain holder for a bookmark's ID, title and URI, set through setters; each field stays null
 * until set and getters return it unchanged.
 */
package com.sellanex.operalinksync.client;

public class OperaLinkBookmark
{
	private String mID;
	private String mTitle;
	private String mURI;
	
	public String getID()
	{
		return mID;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getURI()
	{
		return mURI;
	}
	
	public void setID(String value)
	{
		mID = value;
	}
	
	public void setTitle(String value)
	{
		mTitle = value;
	}
	
	public void setURI(String value)
	{
		mURI = value;
	}
}
