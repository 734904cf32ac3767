/*
 * Runs the OAuth out-of-band sign-in and the bookmark REST calls against the Opera Link service.
 * getRequestToken, getAccessToken and getChildFolders each start a new thread and post their
 * outcome to the caller's Handler. The bookmark calls are synchronous and throw on failure. The
 * static mConsumer and mProvider carry the request token from getRequestToken into getAccessToken,
 * so that call must come first. Every REST call goes through operaLinkRequest, which signs it with
 * the caller's token pair, requires HTTP 200 and parses the body as a JSON array.
 */
package com.sellanex.operalinksync.client;

import android.os.Handler;
import android.util.Log;

import com.sellanex.operalinksync.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OperaLinkClient {
	/**
	 * Receives the access token pair; when success is false both strings are null. Like the other
	 * callbacks, it runs on the thread of the Handler given to the request.
	 */
	public interface AccessTokenResultHandler {
		public void onAccessTokenResult(boolean success, String token, String tokenSecret);
	}
	
	/**
	 * Receives the non-trash folders directly under the requested parent, or null when success is
	 * false.
	 */
	public interface ChildFoldersResultHandler {
		public void onChildFoldersResult(boolean success, OperaLinkBookmarkArray folders);
	}
	
	/**
	 * Receives the authorization URL the user opens to obtain a PIN, or null when success is
	 * false.
	 */
	public interface RequestTokenResultHandler {
		public void onRequestTokenResult(boolean success, String url);
	}
	
	// Both base addresses can be pointed elsewhere through system properties, e.g. at a test server.
	private static final String URL_OAUTH = System.getProperty("operalinksync.url.oauth", "https://auth.opera.com/service/oauth/");
	private static final String URL_REQUEST_TOKEN = URL_OAUTH + "request_token";
	private static final String URL_ACCESS_TOKEN = URL_OAUTH + "access_token";
	private static final String URL_AUTHORIZATION = URL_OAUTH + "authorize";
	
	private static final String URL_OPERALINK = System.getProperty("operalinksync.url.rest", "https://link.api.opera.com/rest/");
	private static final String URL_OPERALINK_BOOKMARK = URL_OPERALINK + "bookmark/";
	/**
	 * Appended after the bookmark base and an optional parentID plus a slash, so a null parentID
	 * lists the root's children.
	 */
	private static final String URL_OPERALINK_CHILDREN = "children/";
	
	private static final String REST_VALUE_BOOKMARK = "bookmark";
	private static final String REST_VALUE_BOOKMARKFOLDER = "bookmark_folder";
	private static final String REST_VALUE_APIMETHOD_CREATE = "create";
	private static final String REST_VALUE_APIMETHOD_UPDATE = "update";
	private static final String REST_VALUE_APIMETHOD_TRASH = "trash";
	/**
	 * Compared against the properties "type" value of a folder, which marks the trash folder so
	 * that it can be left out of the list.
	 */
	private static final String REST_VALUE_TRASH = "trash";
	private static final String REST_PARAM_ITEMTYPE = "item_type";
	private static final String REST_PARAM_APIMETHOD = "api_method";
	private static final String REST_PARAM_URI = "uri";
	private static final String REST_PARAM_TYPE = "type";
	private static final String REST_PARAM_TITLE = "title";
	private static final String REST_PARAM_ID = "id";
	private static final String REST_PARAM_PROPERTIES = "properties";
	
	
	/**
	 * Each call builds a new consumer with the app's key and secret. It is used once for the
	 * shared mConsumer and once per REST request.
	 */
	private static OAuthConsumer createOAuthConsumer() {
		return new CommonsHttpOAuthConsumer(Constants.CONSUMER_KEY, Constants.CONSUMER_SECRET);
	}
	
	private static OAuthProvider createOAuthProvider() {
		return new CommonsHttpOAuthProvider(
			URL_REQUEST_TOKEN, URL_ACCESS_TOKEN, URL_AUTHORIZATION);
	}

	
	/**
	 * Shared by every thread. The request token stored here by retrieveRequestToken is what
	 * retrieveAccessToken exchanges, after which this consumer holds the access token pair.
	 */
	private static final OAuthConsumer mConsumer = createOAuthConsumer();
	private static final OAuthProvider mProvider = createOAuthProvider();
	
	
	/**
	 * Returns the already started thread so the caller can join or interrupt it. The result
	 * arrives later through the Handler.
	 */
	public static Thread getRequestToken(final Handler handler, final RequestTokenResultHandler resultHandler) {
		Runnable runnable = new Runnable() {
			public void run() {
				doGetRequestToken(handler, resultHandler);
			}
		};
		
		return performOnBackgroundThread(runnable);
	}
	
	/**
	 * pinCode is the verifier the user got from the authorization URL. It only works after a
	 * successful getRequestToken has left a request token in mConsumer.
	 */
	public static Thread getAccessToken(final String pinCode, final Handler handler, final AccessTokenResultHandler resultHandler) {
		Runnable runnable = new Runnable() {
			public void run() {
				doGetAccessToken(pinCode, handler, resultHandler);
			}
		};
		
		return performOnBackgroundThread(runnable);
	}
	
	public static Thread getChildFolders(final String token, final String tokenSecret, final String parentID, final Handler handler, final ChildFoldersResultHandler resultHandler) {
		Runnable runnable = new Runnable() {
			public void run() {
				doGetChildFolders(token, tokenSecret, parentID, handler, resultHandler);
			}
		};
		
		return performOnBackgroundThread(runnable);
	}
	
	
	
	
	/**
	 * Synchronous listing of the plain bookmarks directly under parentID, keyed by URI. With
	 * parentID "42" the request goes to the bookmark base plus "42/children/", and with null to
	 * the base plus "children/". Folders are skipped and not descended into.
	 */
	public static OperaLinkBookmarkHashMap getBookmarks(String token, String tokenSecret, String parentID) throws IOException, OAuthException, JSONException {
		StringBuilder url = new StringBuilder(URL_OPERALINK_BOOKMARK);
		if(parentID != null) {
			url.append(parentID + "/");
		}
		url.append(URL_OPERALINK_CHILDREN);

		JSONArray jsonArray = operaLinkRequest(new HttpGet(url.toString()), token, tokenSecret);
		
		OperaLinkBookmarkHashMap ret = new OperaLinkBookmarkHashMap();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItem = (JSONObject)jsonArray.get(i);
			if(jsonItem.getString(REST_PARAM_ITEMTYPE).equals(REST_VALUE_BOOKMARK)) {
				JSONObject jsonProperties = jsonItem.getJSONObject(REST_PARAM_PROPERTIES);
				if(jsonProperties != null) {
					OperaLinkBookmark item = new OperaLinkBookmark();
					item.setID(jsonItem.getString(REST_PARAM_ID));
					item.setTitle(jsonProperties.getString(REST_PARAM_TITLE));
					item.setURI(jsonProperties.getString(REST_PARAM_URI));
					
					ret.put(item.getURI(), item);
				}
			}
		}
		return ret;
	}

	/**
	 * POSTs a create request for a folder to the bookmark base, or to parentID's path when one is
	 * given. Returns the id from the first element of the response array, or null if the array is
	 * empty.
	 */
	public static String createFolder(String token, String tokenSecret, String title, String parentID) throws IOException, OAuthException, JSONException {
		StringBuilder url = new StringBuilder(URL_OPERALINK_BOOKMARK);
		if(parentID != null) {
			url.append(parentID + "/");
		}
		HttpPost request = new HttpPost(url.toString());

		OperaLinkParams params = new OperaLinkParams();
		params.put(REST_PARAM_APIMETHOD, REST_VALUE_APIMETHOD_CREATE);
		params.put(REST_PARAM_ITEMTYPE, REST_VALUE_BOOKMARKFOLDER);
		params.put(REST_PARAM_TITLE, title);
		params.write(request);
		
		JSONArray jsonArray = operaLinkRequest(request, token, tokenSecret);
		String id = null;
		if(jsonArray.length() > 0) {
			JSONObject json = (JSONObject)jsonArray.get(0);
			id = json.getString(REST_PARAM_ID);
		}
		return id;
	}
	
	/**
	 * Same path and id handling as createFolder, with item_type bookmark and the URI added to the
	 * form.
	 */
	public static String createBookmark(String token, String tokenSecret, String url, String title, String parentID) throws IOException, OAuthException, JSONException {
		StringBuilder apiUrl = new StringBuilder(URL_OPERALINK_BOOKMARK);
		if(parentID != null) {
			apiUrl.append(parentID + "/");
		}
		HttpPost request = new HttpPost(apiUrl.toString());

		OperaLinkParams params = new OperaLinkParams();
		params.put(REST_PARAM_APIMETHOD, REST_VALUE_APIMETHOD_CREATE);
		params.put(REST_PARAM_ITEMTYPE, REST_VALUE_BOOKMARK);
		params.put(REST_PARAM_TITLE, title);
		params.put(REST_PARAM_URI, url);
		params.write(request);
		
		JSONArray jsonArray = operaLinkRequest(request, token, tokenSecret);
		String id = null;
		if(jsonArray.length() > 0) {
			JSONObject json = (JSONObject)jsonArray.get(0);
			id = json.getString(REST_PARAM_ID);
		}
		return id;
	}
	
	/**
	 * POSTs the new title and URI to the item's own path and returns the id echoed in the first
	 * response element, or null if there is none.
	 */
	public static String updateBookmark(String token, String tokenSecret, String itemID, String url, String title) throws IOException, OAuthException, JSONException {
		String fullID = itemID + "/";
		HttpPost request = new HttpPost(URL_OPERALINK_BOOKMARK + fullID);

		OperaLinkParams params = new OperaLinkParams();
		params.put(REST_PARAM_APIMETHOD, REST_VALUE_APIMETHOD_UPDATE);
		params.put(REST_PARAM_TITLE, title);
		params.put(REST_PARAM_URI, url);
		params.write(request);
		
		JSONArray jsonArray = operaLinkRequest(request, token, tokenSecret);
		String id = null;
		if(jsonArray.length() > 0) {
			JSONObject json = (JSONObject)jsonArray.get(0);
			id = json.getString(REST_PARAM_ID);
		}
		return id;
	}
	
	/**
	 * True only when the server's first response element carries the same id as itemID. An empty
	 * response gives false.
	 */
	public static boolean trashItem(String token, String tokenSecret, String itemID) throws IOException, OAuthException, JSONException {
		String fullID = itemID + "/";
		HttpPost request = new HttpPost(URL_OPERALINK_BOOKMARK + fullID);

		OperaLinkParams params = new OperaLinkParams();
		params.put(REST_PARAM_APIMETHOD, REST_VALUE_APIMETHOD_TRASH);
		params.write(request);
		
		JSONArray jsonArray = operaLinkRequest(request, token, tokenSecret);
		boolean ret = false;
		if(jsonArray.length() > 0) {
			JSONObject json = (JSONObject)jsonArray.get(0);
			ret = (json.getString(REST_PARAM_ID).equals(itemID));
		}
		return ret;
	}
	
	
	/**
	 * OUT_OF_BAND tells the provider there is no callback, so the user copies a PIN from the
	 * returned URL instead. Any OAuthException is reported as false with a null URL.
	 */
	private static void doGetRequestToken(Handler handler, RequestTokenResultHandler resultHandler) {
		try {
			String url = mProvider.retrieveRequestToken(mConsumer, OAuth.OUT_OF_BAND);
			
			sendRequestResult(true, url, handler, resultHandler);
		}
		catch (OAuthException e) {
			sendRequestResult(false, null, handler, resultHandler);
		}
	}
	
	private static void doGetAccessToken(String pinCode, Handler handler, AccessTokenResultHandler resultHandler) {
		try {
			// retrieveAccessToken stores the new token pair in mConsumer, which is why it is read
			// back from the consumer here.
			mProvider.retrieveAccessToken(mConsumer, pinCode);
			
			String resultToken = mConsumer.getToken();
			String resultTokenSecret = mConsumer.getTokenSecret();
			sendAccessResult(true, resultToken, resultTokenSecret, handler, resultHandler);
		}
		catch (OAuthException e) {
			sendAccessResult(false, null, null, handler, resultHandler);
		}
	}
	
	/**
	 * Public and runs on the calling thread; getChildFolders wraps it in a background thread. Any
	 * Exception, runtime ones included, is posted as false with null folders.
	 */
	public static void doGetChildFolders(String token, String tokenSecret, String parentID, Handler handler, ChildFoldersResultHandler resultHandler) {
		StringBuilder url = new StringBuilder(URL_OPERALINK_BOOKMARK);
		if(parentID != null) {
			url.append(parentID + "/");
		}
		url.append(URL_OPERALINK_CHILDREN);
		
		try {
			JSONArray jsonArray = operaLinkRequest(new HttpGet(url.toString()), token, tokenSecret);

			OperaLinkBookmarkArray folders = new OperaLinkBookmarkArray();
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonItem = (JSONObject)jsonArray.get(i);
				if(jsonItem.getString(REST_PARAM_ITEMTYPE).equals(REST_VALUE_BOOKMARKFOLDER)) {
					JSONObject jsonProperties = jsonItem.getJSONObject(REST_PARAM_PROPERTIES);
					if(jsonProperties != null) {
						// Keeps a folder whose properties have no type, or a type other than
						// "trash". A folder with type "trash" is skipped.
						if(!jsonProperties.has(REST_PARAM_TYPE) || !jsonProperties.get(REST_PARAM_TYPE).equals(REST_VALUE_TRASH)) {
							OperaLinkBookmark folder = new OperaLinkBookmark();
							folder.setID(jsonItem.getString(REST_PARAM_ID));
							folder.setTitle(jsonProperties.getString(REST_PARAM_TITLE));
							
							folders.add(folder);
						}
					}
				}
			}
			
			sendChildFoldersResult(true, folders, handler, resultHandler);
		}
		catch (Exception e) {
			sendChildFoldersResult(false, null, handler, resultHandler);
		}
	}
	
	/**
	 * Starts a fresh, unpooled thread on every call and hands it back already running.
	 */
	private static Thread performOnBackgroundThread(final Runnable runnable) {
		final Thread t = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		t.start();
		return t;
	}
	
	/**
	 * Posts the result only when both the handler and the callback are non-null; otherwise it is
	 * dropped silently.
	 */
	private static void sendRequestResult(final Boolean result, final String url, Handler handler, final RequestTokenResultHandler resultHandler) {
		if(handler != null && resultHandler != null) {
			handler.post(new Runnable() {
				public void run() {
					resultHandler.onRequestTokenResult(result, url);
				}
			});
		}
	}
	
	private static void sendAccessResult(final Boolean result, final String token, final String tokenSecret, Handler handler, final AccessTokenResultHandler resultHandler) {
		if(handler != null && resultHandler != null) {
			handler.post(new Runnable() {
				public void run() {
					resultHandler.onAccessTokenResult(result, token, tokenSecret);
				}
			});
		}
	}
	
	private static void sendChildFoldersResult(final Boolean result, final OperaLinkBookmarkArray folders, Handler handler, final ChildFoldersResultHandler resultHandler) {
		if(handler != null && resultHandler != null) {
			handler.post(new Runnable() {
				public void run() {
					resultHandler.onChildFoldersResult(result, folders);
				}
			});
		}
	}
	
	/**
	 * Convenience form for calls whose only success status is 200 OK.
	 */
	private static JSONArray operaLinkRequest(HttpUriRequest request, String token, String tokenSecret) throws IOException, OAuthException, JSONException {
		return operaLinkRequest(request, token, tokenSecret, HttpStatus.SC_OK);
	}
	/**
	 * Uses a fresh consumer loaded with the caller's token pair, so the shared mConsumer used in
	 * the sign-in flow is left untouched.
	 */
	private static JSONArray operaLinkRequest(HttpUriRequest request, String token, String tokenSecret, int expectedStatusCode) throws IOException, OAuthException, JSONException {
		// perform the request manually since we need special handling of return values
		
		OAuthConsumer consumer = createOAuthConsumer();
		consumer.setTokenWithSecret(token, tokenSecret);

		HttpClient httpClient = new DefaultHttpClient();
		
		request.setHeader("Accept", "application/json");

		// Signing comes after the header and any form entity are set, because signpost includes
		// form-encoded body parameters in the signature.
		consumer.sign(request);
		HttpResponse response = httpClient.execute(request);
		
		StatusLine status = response.getStatusLine();
        Log.i(Constants.TAG, "Response: " + status.getReasonPhrase());
        // A status other than the expected one is thrown as a JSONException, so callers see it
        // among their JSON failures.
        if(status.getStatusCode() != expectedStatusCode) {
        	throw new JSONException("Invalid response from server: " + status.toString());
        }

        HttpEntity entity = response.getEntity();

    	// Collects the whole body in 512-byte chunks before decoding, so that a UTF-8 character
    	// split across two chunks still decodes whole.
    	InputStream inStream = entity.getContent();
    	ByteArrayOutputStream content = new ByteArrayOutputStream();

    	byte[] buffer = new byte[512];
    	int readCount;

    	while ((readCount = inStream.read(buffer)) != -1) {
    		content.write(buffer, 0, readCount);
    	}

    	String jsonString = new String(content.toByteArray(), "UTF-8");   

    	JSONTokener jsonTokener = new JSONTokener(jsonString);
    	
    	// If the body's top-level value is not an array, this cast throws ClassCastException.
    	// doGetChildFolders catches it, but the synchronous callers receive it unchecked.
    	return (JSONArray)jsonTokener.nextValue();
	}
}
