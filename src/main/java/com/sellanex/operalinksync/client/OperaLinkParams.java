package com.sellanex.operalinksync.client;

import android.util.Log;

import com.sellanex.operalinksync.Constants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP parameter set with OperaLink-specific commands.
 */
public class OperaLinkParams {
	private static final String HEADER_CONTENTTYPE = "Content-Type";
	private static final String HEADER_CONTENTTYPE_FORM = "application/x-www-form-urlencoded";

	private ArrayList<BasicNameValuePair> mParams = new ArrayList<BasicNameValuePair>();
	
	/**
	 * put a parameter
	 * @param name
	 * @param value
	 */
	public void put(String name, String value) {
		// Appends without replacing, so repeated names are all sent in insertion order.
		mParams.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Append the parameters to the serverRequest including the appropriate content-type header
	 * @param serverRequest
	 */
	public void write(HttpPost serverRequest) {
		// Declares a form-encoded body.
		serverRequest.setHeader(HEADER_CONTENTTYPE, HEADER_CONTENTTYPE_FORM);
		
        try {
        	// UTF-8 is a required charset on every Java platform, so the catch is not expected to
        	// run.
        	serverRequest.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(Constants.TAG, e.getMessage());
		}
	}
}
