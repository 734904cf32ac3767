/*
 * Preference screen for the sync account, built from an XML resource, that shows the chosen folder
 * title and sync frequency as summaries. While the screen is resumed, a SharedPreferences listener
 * reacts to edits: a new frequency replaces the periodic sync schedule, and the monitor flag
 * starts or stops the bookmark monitor. The listener is registered in onResume and removed in
 * onPause, so edits made while paused trigger none of these actions.
 */
package com.sellanex.operalinksync.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.sellanex.operalinksync.Constants;
import com.sellanex.operalinksync.R;
import com.sellanex.operalinksync.util.SyncUtils;
import com.sellanex.provider.BookmarkMonitor;

public class AccountPreferencesActivity extends PreferenceActivity {
	private SharedPreferences mSharedPreferences;
	private Preference mFolderPreference;
	private ListPreference mFrequencyPreference;
	private PreferenceChangeListener mPreferenceChangeListener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.account);
		addPreferencesFromResource(R.xml.accountpreferences);
		
		((TextView)findViewById(R.id.textViewSubTitle))
				.setText(getText(R.string.preferenceAccountSettings));
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The folder entry is looked up by the title key, because its summary shows the stored
		// folder title.
		mFolderPreference = findPreference(Constants.PREF_FOLDERTITLE);
		mFrequencyPreference = (ListPreference)findPreference(Constants.PREF_FREQUENCY);
		// The listener keeps the activity as the Context it passes to the SyncUtils calls.
		mPreferenceChangeListener = new PreferenceChangeListener(this); 
		updateFolder();
		updateFrequency();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The folder title may have changed while the listener was unregistered, so the summary is
		// refreshed here.
		updateFolder();
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}
	
	private void updateFolder() {
		// A missing title gives the "none" text; otherwise the summary is the summary prefix, a
		// space and the title.
		String summary = mSharedPreferences.getString(Constants.PREF_FOLDERTITLE, null);
		if (summary==null) {
			summary = getText(R.string.preferenceSelectFolderNone).toString();
		} else {
			summary = getText(R.string.preferenceSelectFolderSummary) + " " + summary;
		}
		mFolderPreference.setSummary(summary);
	}
	
	private void updateFrequency()
	{
		CharSequence summary = "";
		// The stored value is mapped to its display label through its position in the value array;
		// for example, a value at index 2 shows entries[2]. A value not in the list gives -1 and
		// leaves the summary empty.
		int index = mFrequencyPreference.findIndexOfValue(mFrequencyPreference.getValue());
        if (index != -1) {
        	summary = mFrequencyPreference.getEntries()[index];
        }
        mFrequencyPreference.setSummary(summary);
	}
	
	
	private class PreferenceChangeListener
	    		implements SharedPreferences.OnSharedPreferenceChangeListener {
		private Context mContext;

		public PreferenceChangeListener(Context context) {
			mContext = context;
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals(Constants.PREF_FOLDERTITLE)) {
				updateFolder();
			} else if (key.equals(Constants.PREF_FREQUENCY)) {
				// If the key is absent, the default "60" is used. A non-numeric string makes
				// Long.parseLong throw.
				long frequency = Long.parseLong(
						sharedPreferences.getString(key, Constants.PREF_VALUE_DEFAULTFREQUENCY));
				// The old schedule is removed first so it does not run alongside the new one. For
				// "0", nothing is re-added and periodic sync stays off.
				SyncUtils.removePeriodicSync(BookmarkMonitor.AUTHORITY, Bundle.EMPTY, mContext);
				if (frequency>0) {
					SyncUtils.addPeriodicSync(BookmarkMonitor.AUTHORITY, Bundle.EMPTY, frequency, mContext);
				}
				updateFrequency();
			} else if (key.equals(Constants.PREF_MONITORBOOKMARKS)) {
				// The monitor counts as on when the key is absent.
				if (sharedPreferences.getBoolean(key, true)) {
					SyncUtils.startBookmarkMonitor(mContext);
				} else {
					SyncUtils.stopBookmarkMonitor(mContext);
				}
			}
		}
	}

}
