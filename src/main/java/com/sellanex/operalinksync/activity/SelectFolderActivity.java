/*
 * Lets the user pick the bookmark folder to sync with and stores its ID and title in the default
 * shared preferences. The account's token and secret are read in onCreate. onResume starts a
 * background fetch of child folders through OperaLinkClient while a cancelable progress dialog is
 * shown, and the result comes back through mHandler to onChildFoldersResult. That callback fills
 * two parallel arrays, titles and IDs, with a root-folder entry first and the sorted folders after
 * it, then binds the titles to the list. A tap stores the matching pair and closes the screen.
 */
package com.sellanex.operalinksync.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.client.OperaLinkBookmark;
import com.sellanex.operalinksync.client.OperaLinkBookmarkArray;
import com.sellanex.operalinksync.client.OperaLinkClient;

import java.util.Collections;
import java.util.Comparator;

public class SelectFolderActivity extends ListActivity implements OperaLinkClient.ChildFoldersResultHandler
{
	/**
	 * Dialog IDs passed to showDialog and resolved in onCreateDialog: one for fetch progress, one
	 * for fetch failure.
	 */
	private static final int DIALOG_FOLDERS = 0;
	private static final int DIALOG_FOLDERSERROR = 1;
	
	private static final String KEY_CHILDFOLDERS = "ChildFolders";
	private static final String KEY_CHILDFOLDERIDS = "ChildFolderIDs";
	
	private Handler mHandler;
	private SharedPreferences mSharedPreferences;
	private String mToken;
	private String mTokenSecret;
	/**
	 * Thread of the pending fetch, null when none runs; onResume, onDestroy and the result
	 * callback all use it to tell whether a fetch is still wanted.
	 */
	private Thread mFoldersThread = null;
	/**
	 * Parallel arrays: each index of mChildFolders holds the title shown in the list, and the same
	 * index of mChildFolderIDs holds the ID saved when that row is picked.
	 */
	private String[] mChildFolders = null;
	private String[] mChildFolderIDs = null;
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mHandler = new Handler();

		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType(Constants.ACCOUNT_TYPE);
		// Without an account there is no token to fetch with, so the screen closes at once.
		if (accounts.length == 0)
		{
			finish();
			return;
		}
		
		// Only the first account of the type supplies the credentials.
		mToken = accountManager.getUserData(accounts[0], Constants.KEY_TOKEN);
		mTokenSecret = accountManager.getUserData(accounts[0], Constants.KEY_TOKENSECRET);
		
		// Restoring the saved arrays avoids a refetch after a configuration change, because
		// onResume only fetches while mChildFolders is null. They are null if the fetch was still
		// running, and there is no list to show yet.
		if (savedInstanceState != null)
		{
			mChildFolders = savedInstanceState.getStringArray(KEY_CHILDFOLDERS);
			mChildFolderIDs = savedInstanceState.getStringArray(KEY_CHILDFOLDERIDS);
			if (mChildFolders != null)
				updateList();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArray(KEY_CHILDFOLDERS, mChildFolders);
		outState.putStringArray(KEY_CHILDFOLDERIDS, mChildFolderIDs);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Fetches at most once per screen: not when a list already exists, restored or fetched,
		// and not while a fetch runs.
		if ((mChildFolders == null) && (mFoldersThread == null))
		{
			updateFolders();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A fetch still running is let go, so its result does not reach the closed screen.
		mFoldersThread = null;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// ArrayAdapter reports the row position as the item id, so id indexes both parallel
		// arrays; row 0 stores the root-folder constant.
		editor.putString(Constants.PREF_FOLDER, mChildFolderIDs[(int)id]);
		editor.putString(Constants.PREF_FOLDERTITLE, mChildFolders[(int)id]);
		// commit writes before returning, so the choice is stored by the time the screen closes.
		editor.commit();
		
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case DIALOG_FOLDERS:
				dialog = createProgressDialog(getText(R.string.dialogMessageFoldersProgress), mFoldersThread);
				break;
				
			case DIALOG_FOLDERSERROR:
				dialog = createErrorDialog(getText(R.string.dialogMessageFoldersError));
				break;
		}
		
		return dialog;
	}
	

	private Dialog createProgressDialog(CharSequence message, final Thread cancelThread)
	{
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				// Cancelling stops the fetch and leaves the screen, since there is no list to
				// choose from.
				if (cancelThread != null)
				{
					cancelThread.interrupt();
					finish();
				}
			}
        });
		return dialog;
	}
	
	private Dialog createErrorDialog(CharSequence message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(message).setCancelable(true).setNeutralButton(getText(android.R.string.ok), new DialogInterface.OnClickListener()
        {
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				// After a failed fetch there is nothing to pick, so OK also closes the screen.
				dialog.cancel();
				finish();
			}
		});
		
		return builder.create();
	}
	
	private void updateFolders()
	{
		// The returned thread is kept before the progress dialog is made, so the dialog can
		// interrupt it.
		mFoldersThread = OperaLinkClient.getChildFolders(mToken, mTokenSecret, null, mHandler, this);
		showDialog(DIALOG_FOLDERS);
	}
	
	private void updateList()
	{
		setListAdapter(new ArrayAdapter<String>
		(
			this,
			android.R.layout.simple_list_item_1,
			mChildFolders
		));
		
	}
	
	@Override
	public void onChildFoldersResult(boolean result, OperaLinkBookmarkArray folders)
	{
		// Only the pending fetch's result is taken. The field is cleared before anything else, so
		// a finished fetch is never interrupted later.
		if (mFoldersThread == null)
			return;
		mFoldersThread = null;
		dismissDialog(DIALOG_FOLDERS);
		if (result == true)
		{
			// Case-insensitive order by title, so "apps", "Books", "code" keep that order.
			Collections.sort(folders, new Comparator<OperaLinkBookmark>()
			{
				@Override
				public int compare(OperaLinkBookmark item1, OperaLinkBookmark item2)
				{
					return item1.getTitle().compareToIgnoreCase(item2.getTitle());
				}
			});
			
			// One slot more than the folder count for the root entry at index 0; with three
			// folders the arrays hold four items and the third folder lands at index 3.
			mChildFolders = new String[folders.size() + 1];
			mChildFolderIDs = new String[folders.size() + 1];
			mChildFolders[0] = getText(R.string.dialogItemSelectRootFolder).toString();
			mChildFolderIDs[0] = Constants.PREF_VALUE_ROOTFOLDER;
			
			for (int folderIndex = 0; folderIndex < folders.size(); folderIndex++)
			{
				mChildFolders[folderIndex + 1] = folders.get(folderIndex).getTitle();
				mChildFolderIDs[folderIndex + 1] = folders.get(folderIndex).getID();
			}
			
			updateList();
		}
		else
		{
			// The list stays empty and the error dialog leads back out of the screen.
			showDialog(DIALOG_FOLDERSERROR);
		}
	}
}
