/*
 * Shows the bookmark records in the sync database that belong to the chosen folder and cleanup
 * directions, lets the user tick which ones to clean up, and removes the ticked ones.
 * LoadBookmarksTask starts from onResume whenever mBookmarks is still null and is cancelled in
 * onPause. It hands its list to setBookmarks, which rebinds the adapter and the Apply button. The
 * Apply button passes the ticked items to ApplyCleanupTask, after an optional prompt to turn off
 * automatic sync. That task ends the activity with RESULT_OK when it completes, or with
 * RESULT_CANCELED when it is cancelled or fails.
 */
package com.sellanex.operalinksync.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.client.OperaLinkCleanupBookmark;
import com.sellanex.operalinksync.client.OperaLinkClient;
import com.sellanex.provider.BookmarkMonitor;
import com.sellanex.provider.OperaLinkSync;

import java.util.ArrayList;

public class CleanupPreviewActivity extends ListActivity
{
	/**
	 * Bundle key under which the loaded list is kept across recreation, so a rotated activity does
	 * not query again.
	 */
	private static final String KEY_BOOKMARKS = "bookmarks";
	
	/**
	 * Enabled only while at least one listed bookmark is checked.
	 */
	private Button mApplyButton;
	
	/**
	 * linkToLocal selects rows with SOURCE_LINK and localToLink selects rows with SOURCE_LOCAL
	 * when the query is built.
	 */
	private boolean mLinkToLocal;
	private boolean mLocalToLink;

	/**
	 * Non-null only while a load is running; both onPause and the task's finalizeProperties reset
	 * it.
	 */
	private LoadBookmarksTask mGetBookmarksTask = null;
	/**
	 * Shared with the adapter, which holds the same list, so checked flags set here show up after
	 * notifyDataSetChanged. Null means nothing is loaded yet, or the query found no rows.
	 */
	private ArrayList<OperaLinkCleanupBookmark> mBookmarks = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.cleanuppreview);
		
	    TextView textView = (TextView)findViewById(R.id.textViewSubTitle);
		textView.setText(getText(R.string.layoutLabelCleanupTitle));
		
		mApplyButton = (Button)findViewById(R.id.buttonApply);
		mApplyButton.setOnClickListener(applyButtonClickListener);
		// Keeps the row's checkbox from taking focus, so taps on a row reach onListItemClick,
		// which toggles the check itself.
		getListView().setItemsCanFocus(false);
		// mBookmarks is still null here, so the button starts disabled.
		updateApply();
		
		Intent intent = getIntent();
		mLinkToLocal = intent.getBooleanExtra("linkToLocal", false);
		mLocalToLink = intent.getBooleanExtra("localToLink", false);
		// With neither direction there is nothing to list.
		if (!mLinkToLocal && !mLocalToLink) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
		// A restored list makes the loadBookmarks call in onResume skip the query.
		if (savedInstanceState != null) {			
			if (savedInstanceState.containsKey(KEY_BOOKMARKS)) {
				ArrayList<OperaLinkCleanupBookmark> bookmarks = savedInstanceState.getParcelableArrayList(KEY_BOOKMARKS);
				setBookmarks(bookmarks);
			}
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		loadBookmarks();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// With cancel(false) the background query finishes, but onCancelled runs in place of
		// onPostExecute, so it dismisses the dialog. mBookmarks stays null, so the next onResume
		// starts a new load.
		if (mGetBookmarksTask != null) {
			mGetBookmarksTask.cancel(false);
			mGetBookmarksTask = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Nothing is stored before the load completes, so a recreated activity loads again.
		if (mBookmarks != null)
			outState.putParcelableArrayList(KEY_BOOKMARKS, mBookmarks);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cleanuppreview, menu);
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        
        switch (item.getItemId()) {
            case R.id.menuSelectAll:
            	setAllChecked(true);
            	break;
            
            case R.id.menuSelectNone:
            	setAllChecked(false);
            	break;
            	
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        
        return result;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Select all and select none stay disabled until a list exists.
    	boolean haveBookmarks = (mBookmarks != null);
    	menu.findItem(R.id.menuSelectAll).setEnabled(haveBookmarks);
    	menu.findItem(R.id.menuSelectNone).setEnabled(haveBookmarks);
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
	private void loadBookmarks() 
	{
		if (mBookmarks == null) {			
			mGetBookmarksTask = new LoadBookmarksTask(this);
			// Order matters: doInBackground reads linkToLocal as directions[0] and localToLink as
			// directions[1].
			mGetBookmarksTask.execute(mLinkToLocal, mLocalToLink);
		}
	}
	
	private void setBookmarks(ArrayList<OperaLinkCleanupBookmark> bookmarks)
	{
		// The old adapter is detached first, so a null list leaves the view without one.
		setListAdapter(null);
		mBookmarks = bookmarks;
		
		if (mBookmarks != null) 			
			setListAdapter(new CleanupBookmarksAdapter(this, bookmarks));
		
		updateApply();
	}
	
	private void setAllChecked(boolean value)
	{
		if (mBookmarks != null) {
			for (OperaLinkCleanupBookmark item : mBookmarks)
				item.setChecked(value);
			updateApply();
			
			// A non-null mBookmarks means setBookmarks has installed a CleanupBookmarksAdapter.
			CleanupBookmarksAdapter adapter = (CleanupBookmarksAdapter)getListAdapter();
			adapter.notifyDataSetChanged();
		}		
	}
	
	/**
	 * Linear scan that stops at the first checked item. It returns false for a null or empty list.
	 */
	private boolean hasChecked()
	{
		if (mBookmarks != null) {
			for (OperaLinkCleanupBookmark item : mBookmarks) {
				if (item.getChecked())
					return true;
			}
		}		
		
		return false;
	}

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
        
        // The row's checkbox only displays the flag. The click flips the flag on the shared object
        // and redraws through the adapter.
        OperaLinkCleanupBookmark bookmark = (OperaLinkCleanupBookmark)l.getItemAtPosition(position);
        bookmark.setChecked(!bookmark.getChecked());
		CleanupBookmarksAdapter adapter = (CleanupBookmarksAdapter)l.getAdapter();
		adapter.notifyDataSetChanged();
        
        updateApply();
    }

    
    private void updateApply()
    {
    	mApplyButton.setEnabled(hasChecked());
    }
    
	private View.OnClickListener applyButtonClickListener
		= new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	if (mBookmarks != null) {
		    		
		    		final ArrayList<OperaLinkCleanupBookmark> checkedBookmarks = new ArrayList<OperaLinkCleanupBookmark>();
		    		for (OperaLinkCleanupBookmark bookmark : mBookmarks) {
		    			if (bookmark.getChecked())
		    				checkedBookmarks.add(bookmark);
		    		}
		    		if (checkedBookmarks.size() > 0) {
		    		
			    		boolean startTask = true;
	
				    	final Context context = v.getContext();
		    		    AccountManager accountManager = AccountManager.get(context);
			    		// Only the first account of the app's type is consulted.
			    		final Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
			    		if (accounts.length > 0) {
			    			
		    				final Account account = accounts[0];
			    			// With automatic sync on, the task is started from a dialog button
			    			// instead of below, so startTask is cleared.
			    			if (ContentResolver.getSyncAutomatically(account, BookmarkMonitor.AUTHORITY)) {
			    				startTask = false;
			    				
			    				AlertDialog.Builder builder = new AlertDialog.Builder(context);
					    		builder.setMessage(R.string.dialogMessageDisableSync);
					    		// Not cancelable, so the dialog closes only through one of its
					    		// three buttons.
					    		builder.setCancelable(false);
					    		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			    					{
			    						@Override
			    						public void onClick(DialogInterface dialog, int which)
			    						{				
			    							// Yes turns off automatic sync for the account before
			    							// cleaning up.
			    							ContentResolver.setSyncAutomatically(account, BookmarkMonitor.AUTHORITY, false);
			    							
			    							new ApplyCleanupTask(context, checkedBookmarks.size()).execute(checkedBookmarks);
				    					}
			    					});
					    		builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() 
		    					{
		    						@Override
		    						public void onClick(DialogInterface dialog, int which)
		    						{				
		    							// No cleans up while automatic sync stays on.
		    							new ApplyCleanupTask(context, checkedBookmarks.size()).execute(checkedBookmarks);
			    					}
		    					});
					    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		    					{
		    						@Override
		    						public void onClick(DialogInterface dialog, int which)
		    						{				
		    							// RESULT_CANCELED leaves CleanupSettingsActivity open,
		    							// because it finishes only on RESULT_OK.
		    							setResult(RESULT_CANCELED);
		    							finish();
			    					}
		    					});
					    		
					    		AlertDialog dialog = builder.create();
					    		dialog.setOwnerActivity((Activity)context);
					    		dialog.show();
			    			}
			    		}
			    		
			    		// This branch runs when no account exists or when automatic sync is
			    		// already off.
			    		if (startTask) 
			    			new ApplyCleanupTask(context, checkedBookmarks.size()).execute(checkedBookmarks);
		    		}
		    	}
		    }
		};

	/**
	 * The progress value is the number of bookmarks processed so far. The Boolean result is not
	 * read.
	 */
	private class ApplyCleanupTask extends AsyncTask<ArrayList<OperaLinkCleanupBookmark>, Integer, Boolean>
	{
	    Context mContext;
	    /**
	     * Set from the first failure. When it is non-null, onCancelled shows it in a dialog
	     * instead of finishing at once.
	     */
	    String mErrorMessage = null;
	    ProgressDialog mProgress;
	    /**
	     * Used as the progress bar maximum, which equals the number of checked bookmarks.
	     */
	    int mProgressCount;
	    
	    /**
	     * cancel(false) does not interrupt the loop. The loop checks isCancelled after each
	     * bookmark, so the current item still completes.
	     */
	    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() 
	    	{
	    		@Override
				public void onCancel(DialogInterface dialog)
				{
					cancel(false);
				}
	    	};
	    
	    ContentResolver mContentResolver;
	    
		public ApplyCleanupTask(Context context, int progressCount)
		{
			mContext = context;
			mContentResolver = context.getContentResolver();
			mProgressCount = progressCount;
		}

		@Override
	    protected void onPreExecute()
		{
	    	super.onPreExecute();
			
	    	mProgress = new ProgressDialog(mContext);
	    	mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    	mProgress.setMessage(getText(R.string.dialogMessageCleanupApplyingProgress));
	    	mProgress.setCancelable(true);
            mProgress.setOnCancelListener(cancelListener);
            mProgress.setMax(mProgressCount);
	    	mProgress.show();
	    }

		@Override
	    protected Boolean doInBackground(ArrayList<OperaLinkCleanupBookmark>... params)
		{
			ArrayList<OperaLinkCleanupBookmark> bookmarks = params[0];
			int count = 0;
			// The OAuth credentials are read from the account once, at the first SOURCE_LOCAL
			// bookmark, and reused for the rest.
			String oauthToken = null;
			String oauthSecret = null;
			
			for (OperaLinkCleanupBookmark bookmark : bookmarks) {
				try {
					// A source that matches neither case removes nothing outside the app, but its
					// sync record is still deleted below.
					switch (bookmark.getSource()) {
						case OperaLinkSync.Bookmarks.SOURCE_LOCAL: 
							if (oauthToken == null) {
					    		AccountManager accountManager = AccountManager.get(mContext);
					    		Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
								
								if (accounts.length > 0) {
									oauthToken 
										= accountManager.getUserData(accounts[0], Constants.KEY_TOKEN);
									oauthSecret 
										= accountManager.getUserData(accounts[0], Constants.KEY_TOKENSECRET);
								} else {
									// Caught below like any other failure, which stops the loop.
									throw new Exception("No accounts defined");
								}
							}
							
							deleteLink(bookmark, oauthToken, oauthSecret);
							break;
	
						case OperaLinkSync.Bookmarks.SOURCE_LINK: 
							deleteLocal(bookmark);
							break;
					}
					
					// The sync record is deleted only after the removal above succeeded, because a
					// throw skips this line.
					Uri uri = ContentUris.withAppendedId(OperaLinkSync.Bookmarks.CONTENT_URI, bookmark.getDatabaseID());
					mContentResolver.delete(uri, null, null);
				}
				catch (Exception e) {
					mErrorMessage = e.getMessage();
					cancel(false);
				}					

				count++;
				publishProgress(count);

				if (isCancelled())
					break;
			}
			
			return null;
		}

		private void deleteLocal(OperaLinkCleanupBookmark bookmark)
		{
			// Removes every browser bookmark row whose url equals this bookmark's URI, not just
			// one.
			mContentResolver.delete(Browser.BOOKMARKS_URI, "url=?", new String[] { bookmark.getURI() });
		}
		
		private void deleteLink(OperaLinkCleanupBookmark bookmark, String oauthToken, String oauthSecret)
		throws Exception
		{
			// Uses the ITEMID value loaded into the bookmark's ID. Any failure propagates to the
			// loop's catch.
			OperaLinkClient.trashItem(oauthToken, oauthSecret, bookmark.getID());
		}
		
		@Override
	    protected void onProgressUpdate(Integer... values)
		{
	    	super.onProgressUpdate(values);
	
	    	mProgress.setProgress(values[0]);
	    }
		
		@Override
	    protected void onPostExecute(Boolean result) 
		{
			super.onPostExecute(result);
			
			// The progress dialog is dismissed before the activity finishes.
			finalizeProperties();
			
            setResult(RESULT_OK);
			finish();
	    }
		
		/**
		 * Reached by a user cancel, where mErrorMessage is still null, or by a failure that set
		 * it.
		 */
		@Override
		protected void onCancelled()
		{
	        super.onCancelled();

	        finalizeProperties();

	        if (mErrorMessage == null) {
	        	setResult(RESULT_CANCELED);
	        	finish();
	        } else {
	            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	            builder.setMessage(mErrorMessage);
	            builder.setCancelable(true);
	            builder.setNeutralButton(getText(android.R.string.ok), null);
	            
	            AlertDialog dialog = builder.create();
	            // The activity finishes only after the user closes the error dialog.
	            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	            	{
						@Override
						public void onDismiss(DialogInterface dialogInterface)
						{
							setResult(RESULT_CANCELED);
				        	finish();
						}
	            	});
	            dialog.show();
	        }
		}
		
		private void finalizeProperties()
		{
			mProgress.dismiss();
		}
	}
	
	/**
	 * Queries the sync provider off the UI thread and delivers the list back to setBookmarks.
	 */
	private class LoadBookmarksTask extends AsyncTask<Boolean, Void, ArrayList<OperaLinkCleanupBookmark>>
	{
	    private ProgressDialog mProgress;
	    private Context mContext;

	    public LoadBookmarksTask(Context context)
	    {
	    	mContext = context;
	    }

	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	    	
	        // The progress dialog is indeterminate and cannot be cancelled, so it stays up until
	        // onPostExecute or onCancelled.
	        mProgress = ProgressDialog.show(mContext,
	        		null,
	        		getText(R.string.dialogMessageCleanupLoadingProgress),
	        		true, 
	        		false);
	    }

		@Override
	    protected ArrayList<OperaLinkCleanupBookmark> doInBackground(Boolean... directions)
	    {
			boolean linkToLocal = directions[0];
			boolean localToLink = directions[1];
			
			// Build Query
		    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		    // Without a stored folder, or with the root folder, the query selects bookmarks whose
		    // parentid is null, as the sync stores the root's records.
		    String folderID = sharedPref.getString(Constants.PREF_FOLDER, null);
		    // The root-folder preference value is treated like a missing folder.
		    if (Constants.PREF_VALUE_ROOTFOLDER.equals(folderID))
		    	folderID = null;

		    String[] projection = new String[] {
			    	OperaLinkSync.Bookmarks._ID,
			    	OperaLinkSync.Bookmarks.ITEMID,
			    	OperaLinkSync.Bookmarks.URL,
			    	OperaLinkSync.Bookmarks.TITLE, 
			    	OperaLinkSync.Bookmarks.SOURCE
		    };
		    
		    String where;
		    String[] whereArgs = null;
		    if (folderID != null) {
		    	where = "parentid=?";
		    	whereArgs = new String[] { folderID };
		    } else { 
		    	where = "parentid IS NULL";
		    }

		    // Example: with only linkToLocal set and stored folder 42, the selection becomes
		    // parentid=? with argument 42, plus a clause requiring the source column to equal
		    // SOURCE_LINK.
		    if (linkToLocal && localToLink) 
		    	where += String.format(" AND (%s IN (%d, %d))", OperaLinkSync.Bookmarks.SOURCE, OperaLinkSync.Bookmarks.SOURCE_LINK, OperaLinkSync.Bookmarks.SOURCE_LOCAL);
		    else if (linkToLocal)
		    	where += String.format(" AND (%s = %d)", OperaLinkSync.Bookmarks.SOURCE, OperaLinkSync.Bookmarks.SOURCE_LINK);
		    else if (localToLink)
		    	where += String.format(" AND (%s = %d)", OperaLinkSync.Bookmarks.SOURCE, OperaLinkSync.Bookmarks.SOURCE_LOCAL);

		    ContentResolver contentResolver = getContentResolver();
		    // The rows are sorted by source, so rows of the same source sit together. The
		    // adapter's isGroup depends on this to show one header per source.
		    Cursor cursor = contentResolver.query(OperaLinkSync.Bookmarks.CONTENT_URI, 
		    										projection,
		    										where,
		    										whereArgs,
		    										OperaLinkSync.Bookmarks.SOURCE);
		    
		    // Stays null when the cursor is null or empty. setBookmarks then leaves the list
		    // without an adapter and Apply disabled, and the next onResume queries again.
		    ArrayList<OperaLinkCleanupBookmark> result = null;

		    // Build bookmarks list
		    if (cursor != null && cursor.moveToFirst()) {
		    	
		    	result = new ArrayList<OperaLinkCleanupBookmark>();
		    	
		    	int colID = cursor.getColumnIndex(OperaLinkSync.Bookmarks._ID);
		    	int colItemID = cursor.getColumnIndex(OperaLinkSync.Bookmarks.ITEMID);
		    	int colURL = cursor.getColumnIndex(OperaLinkSync.Bookmarks.URL);
		    	int colTitle = cursor.getColumnIndex(OperaLinkSync.Bookmarks.TITLE);
		    	int colSource = cursor.getColumnIndex(OperaLinkSync.Bookmarks.SOURCE);
		    	
				do {
					OperaLinkCleanupBookmark bookmark = new OperaLinkCleanupBookmark();
					bookmark.setDatabaseID(cursor.getInt(colID));
					// Every loaded bookmark starts checked.
					bookmark.setChecked(true);
					bookmark.setID(cursor.getString(colItemID));
					bookmark.setURI(cursor.getString(colURL));
					bookmark.setTitle(cursor.getString(colTitle));
					bookmark.setSource(cursor.getInt(colSource));
					
					result.add(bookmark);
				} while (cursor.moveToNext());
		    }
		    if (cursor != null)
		    	cursor.close();
		    
			return result;
	    }
	    
		@Override
	    protected void onPostExecute(ArrayList<OperaLinkCleanupBookmark> result)
		{
			// The list is installed before the dialog closes. finalizeProperties also clears
			// mGetBookmarksTask.
			setBookmarks(result);

            finalizeProperties();
	    }
		
		@Override
		protected void onCancelled()
		{
	        super.onCancelled();
	        
	        finalizeProperties();
		}
		
		private void finalizeProperties()
		{
	    	// Clearing the field stops onPause from cancelling a task that has already finished.
	    	mGetBookmarksTask = null;
	    	mProgress.dismiss();
		}
	}
	
	/**
	 * Static, so it holds no reference to the activity. It reads the same list object the activity
	 * changes.
	 */
	private static class CleanupBookmarksAdapter extends BaseAdapter
	{
		ArrayList<OperaLinkCleanupBookmark> mBookmarks;
		/**
		 * Header labels, indexed by a bookmark's source value.
		 */
		String[] mSource;
		LayoutInflater mInflater;
		
		public CleanupBookmarksAdapter(Context context, ArrayList<OperaLinkCleanupBookmark> bookmarks)
		{
			mInflater = LayoutInflater.from(context);
			mBookmarks = bookmarks;
			mSource = context.getResources().getStringArray(R.array.layoutGroupSource);
		}
		
		@Override
		public int getCount() 
		{
			return mBookmarks.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return mBookmarks.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
        /**
         * Rows with a header are built differently, so two view types keep recycled views from
         * mixing with and without the header.
         */
        static final int VIEWTYPE_GROUPITEM = 0;
        static final int VIEWTYPE_ITEM = 1;
        static final int VIEWTYPE_COUNT = 2;
        
        @Override
        public int getViewTypeCount() 
        {
            return VIEWTYPE_COUNT;
        }

        @Override
        public int getItemViewType(int position) 
        {
        	return isGroup(position) ? VIEWTYPE_GROUPITEM : VIEWTYPE_ITEM; 
        }
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
	        View view;
	        int itemType = getItemViewType(position);
	        OperaLinkCleanupBookmark bookmark = (OperaLinkCleanupBookmark)getItem(position);
	        
	        ViewHolder holder;
	        // The header ViewStub is inflated only for a new view of the group type. A recycled
	        // convertView comes from the same type, so its holder's isGroup already matches.
	        if (convertView == null) {
	            view = mInflater.inflate(R.layout.cleanuppreviewitem, null);
	            
	            // Creates a ViewHolder and stores references to the child views
	            holder = new ViewHolder();
	            holder.textViewTitle = (TextView)view.findViewById(R.id.textViewTitle);
	            holder.textViewURL = (TextView)view.findViewById(R.id.textViewURL);
	            holder.checkBoxChecked = (CheckBox)view.findViewById(R.id.checkBoxChecked);

	            holder.isGroup = (itemType == VIEWTYPE_GROUPITEM);
	            if (holder.isGroup) {
	            	((ViewStub)view.findViewById(R.id.viewStubGroup)).inflate();
	            	holder.textViewGroup = (TextView)view.findViewById(R.id.textViewGroup);
	            }
	            
	            view.setTag(holder);
	        } else {
	        	
	            // Get the ViewHolder back to get fast access to the TextViews.
	        	view = convertView;
	            holder = (ViewHolder)convertView.getTag();
	        }
	        
	        if (holder.isGroup)
	        	holder.textViewGroup.setText(getGroupText(bookmark.getSource()));
	        
	        holder.textViewTitle.setText(bookmark.getTitle());
	        holder.textViewURL.setText(bookmark.getURI());
	        holder.checkBoxChecked.setChecked(bookmark.getChecked());
	        
	        return view;
		}

        /**
         * Example: for sources [1, 1, 2], rows 0 and 2 get headers because row 0 is first and row
         * 2 differs from the row before it.
         */
        private boolean isGroup(int position)
        {
        	boolean isGroup;
        	
        	if (position == 0) {
        		isGroup = true;
        	} else {
        		OperaLinkCleanupBookmark bookmark = (OperaLinkCleanupBookmark)getItem(position);
        		OperaLinkCleanupBookmark prevBookmark = (OperaLinkCleanupBookmark)getItem(position - 1);
        		isGroup = prevBookmark.getSource() != bookmark.getSource();
        	}

        	return isGroup;
        }

    	private String getGroupText(int source)
    	{
    	    // A source outside the label array gets null instead of an index error.
    	    if (source >= 0 && source < mSource.length)
    	    	return mSource[source];
    	    else
    		    return null;
    	}
		
		static class ViewHolder
		{
            TextView textViewGroup;
            TextView textViewTitle;
            TextView textViewURL;
            CheckBox checkBoxChecked;
            boolean isGroup;
		}
	}
}
