/*
 * Extends a bookmark with a database row ID, a source code and a checked flag, and makes it
 * Parcelable so it can be carried in Bundles and Intents. writeToParcel writes the six fields in a
 * fixed order, and the private Parcel constructor, reached through CREATOR, reads them back in
 * that order.
 */
package com.sellanex.operalinksync.client;

import android.os.Parcel;
import android.os.Parcelable;

public class OperaLinkCleanupBookmark extends OperaLinkBookmark implements Parcelable
{
	private int mDatabaseID;
	private int mSource;
	private boolean mChecked;

	public int getDatabaseID()
	{
		return mDatabaseID;
	}
	
	public int getSource()
	{
		return mSource;
	}
	
	public boolean getChecked()
	{
		return mChecked;
	}

	public void setDatabaseID(int value)
	{
		mDatabaseID = value;
	}
	
	public void setSource(int value)
	{
		mSource = value;
	}
	
	public void setChecked(boolean value)
	{
		mChecked = value;
	}
	
	public OperaLinkCleanupBookmark()
	{
	}
	
	// Parcelable implementation

	@Override
	public int describeContents()
	{
		// Nothing written here holds a file descriptor, so no content flags.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(getID());
		out.writeString(getTitle());
		out.writeString(getURI());
		out.writeInt(getDatabaseID());
		out.writeInt(getSource());
		// The flag is written as 1 for true and 0 for false; reading treats any value but 1 as
		// false.
		out.writeInt(getChecked() ? 1 : 0);
	}
	
	/**
	 * Android finds the creator by this name when rebuilding the object, so it has to stay public,
	 * static and called CREATOR.
	 */
	public static final Parcelable.Creator<OperaLinkCleanupBookmark> CREATOR
		= new Parcelable.Creator<OperaLinkCleanupBookmark>()
	{
		@Override
		public OperaLinkCleanupBookmark createFromParcel(Parcel in)
		{
			return new OperaLinkCleanupBookmark(in);
		}
		
		@Override
		public OperaLinkCleanupBookmark[] newArray(int size)
		{
			return new OperaLinkCleanupBookmark[size];
		}
    };
	
	private OperaLinkCleanupBookmark(Parcel in)
	{
		// Reads follow writeToParcel exactly, three strings then three ints; a change in order on
		// either side shifts every later field.
		setID(in.readString());
		setTitle(in.readString());
		setURI(in.readString());
		setDatabaseID(in.readInt());
		setSource(in.readInt());
		setChecked(in.readInt() == 1);
	}
}
