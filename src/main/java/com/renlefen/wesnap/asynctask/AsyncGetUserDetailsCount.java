/*
 * Fetches a user's details with a GET request in the background and rebroadcasts them locally. The
 * auth key, and the username when one is given, go into the query string. HttpUtil performs the
 * request and returns the parsed ApiResponse. When that response carries a UserDetail, it is
 * broadcast twice: on an action tied to the requested username and on the fixed update_details
 * action.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.ProfileFragment;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.UserDetail;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class AsyncGetUserDetailsCount extends
		AsyncTask<String, Integer, ApiResponse> {

	private String authkey;
	private Context context;
	/**
	 * Stays null with the two-argument constructor. The username parameter is then left out of the
	 * URL, and the per-user action ends in the text null.
	 */
	private String username = null;

	public AsyncGetUserDetailsCount(Context context, String authkey) {
		this.context = context;
		this.authkey = authkey;
	}

	public AsyncGetUserDetailsCount(Context context, String authkey,
			String username) {
		this.context = context;
		this.authkey = authkey;
		this.username = username;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);

		// Nothing is broadcast when the request failed or the response has no UserDetail.
		if (result != null && result.UserDetail != null) {
			broadcastToProfileFragment(result.UserDetail);
			broadcastToMyProfileFragment(result.UserDetail);
		}
	}

	private void broadcastToProfileFragment(UserDetail userDetail) {
		// For username u the action is ProfileFragment_details_u, so only a receiver registered
		// for that exact user hears it.
		Intent broadcastIntent = new Intent(
				ProfileFragment.class.getSimpleName() + "_details_"
						+ username);
		broadcastIntent.putExtra("userdetails", userDetail);

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				broadcastIntent);
	}

	private void broadcastToMyProfileFragment(UserDetail userDetail) {
		Intent broadcastIntent = new Intent("update_details");
		broadcastIntent.putExtra("userdetails", userDetail);

		LocalBroadcastManager.getInstance(context).sendBroadcast(
				broadcastIntent);
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		try {
			// For auth key k and username u the URL ends in details?auth=k&username=u. The values
			// are appended exactly as given.
			String url = "http://api.service.example/api/user/details"
					+ "?" + "auth" + "=" + authkey;
			if (username != null) {
				url += "&" + "username" + "=" + username;
			}
			apiResponse = HttpUtil.executeGetRequest(context, url);

		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return apiResponse;
	}

}
