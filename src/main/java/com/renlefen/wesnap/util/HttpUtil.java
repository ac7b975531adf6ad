/*
 * Runs GET requests and parses the JSON reply with Gson. Both public methods share the private
 * get, which opens a new client, asks for JSON, logs the status and body, and returns the body
 * only on 200. executeGetRequest lets the IOException reach the caller, while the photo variant
 * catches every exception and returns null.
 */
package com.renlefen.wesnap.util;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.FacebookGraphPhoto;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * GET requests; the POST requests are written inline in each task.
 */
public class HttpUtil {

	/**
	 * The URL carries its host and query, auth included. Any status other than 200 throws.
	 */
	public static ApiResponse executeGetRequest(Context context, String url) throws IOException {
		// An empty body makes Gson return null, so callers must handle a null response as well as
		// the exception.
		return new Gson().fromJson(get(context, url), ApiResponse.class);
	}

	/**
	 * Reads the Graph picture answer (url called with redirect=0); null on any failure.
	 */
	public static FacebookGraphPhoto executeFacebookPhotoGetRequest(Context context, String url) {
		try {
			// Any exception, from the request or from parsing, ends in the catch below.
			return new Gson().fromJson(get(context, url), FacebookGraphPhoto.class);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	private static String get(Context context, String url) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		httpget.setHeader("Accept", "application/json");

		HttpResponse response = httpclient.execute(httpget);
		info(context, "Response code is " + response.getStatusLine().getStatusCode());

		StatusLine statusLine = response.getStatusLine();
		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
			// The body is decoded as UTF-8, the same charset the POST tasks use for their bodies.
			String responseString = EntityUtils.toString(response.getEntity(), "UTF-8");
			info(context, "Receive " + responseString);
			return responseString;
		} else {
			// Closing the content releases the connection before the reason phrase is thrown as an
			// IOException.
			response.getEntity().getContent().close();
			throw new IOException(statusLine.getReasonPhrase());
		}
	}

	/**
	 * Log tag is the app name, so the caller must pass a context.
	 */
	private static void info(Context context, String message) {
		Log.i(context.getString(R.string.app_name), message);
	}
}
