/*
 * Shared constants: the account type given to the account created at sign-in, the account
 * user-data keys under which the token pair is stored, and the SharedPreferences keys and default
 * values that the settings and sign-in screens read.
 */
package com.sellanex.operalinksync;

public class Constants {
	
	// types
	public static final String ACCOUNT_TYPE = "com.sellanex.operalinksync.account";
	public static final String AUTHTOKEN_TYPE = "com.sellanex.operalinksync";
	// constants
	public static final String TAG = "OperaLinkSync";
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Keys for the token and token secret in the account's user data, written when the account is
	 * added.
	 */
	public static final String KEY_TOKEN = "token";
	public static final String KEY_TOKENSECRET = "tokenSecret";
	/**
	 * Distinct integer codes for how a conflict is settled: do nothing, take the Link side, or
	 * take the local side.
	 */
	public static final int CONFLICTACTION_NONE = 0;
	public static final int CONFLICTACTION_USELINK = 1;
	public static final int CONFLICTACTION_USELOCAL = 2;
	
	// preference keys
	public static final String PREF_FOLDER = "folder";
	public static final String PREF_FOLDERTITLE = "folderTitle";
	/**
	 * The frequency is stored as a string and parsed with Long.parseLong; a value of 0 or less
	 * means no periodic sync is scheduled.
	 */
	public static final String PREF_FREQUENCY = "frequency";
	public static final String PREF_MONITORBOOKMARKS = "monitorBookmarks";
	public static final String PREF_SYNCING = "syncing";
	public static final String PREF_LINKTOLOCAL = "linkToLocal";
	public static final String PREF_DELETELINK = "deleteLink";
	public static final String PREF_LOCALTOLINK = "localToLink";
	public static final String PREF_DELETELOCAL = "deleteLocal";
	public static final String PREF_CONFLICTACTION = "conflictAction";
	
	// preference values
	public static final String PREF_VALUE_DEFAULTFREQUENCY = "60";
	public static final String PREF_VALUE_ROOTFOLDER = "OperaLinkSync:Special:RootFolder";

}
