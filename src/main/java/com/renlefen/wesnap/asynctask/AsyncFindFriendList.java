/*
 * Posts the given Friends object as JSON and hands the returned friend list to the FindFriends
 * screen. doInBackground returns the parsed ApiResponse, or null after any failure. onPostExecute
 * prompts on failure but still broadcasts, under the FindFriends class's simple name, a response
 * whose FriendList is never null.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.FindFriends;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.apiobject.Friends;
import com.renlefen.wesnap.util.Prompter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncFindFriendList extends AsyncTask<String, Integer, ApiResponse>{

	private FindFriends findFriendActivity;
	private Friends friends;
	
	public AsyncFindFriendList(FindFriends context, Friends friends){
		this.findFriendActivity = context;
		this.friends = friends;
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		// Prompts on a null result, a missing status or a nonzero code; the broadcast below goes
		// out in every case.
		if(result == null || result.Status == null || result.Status.Code != 0){
			Prompter.promptUnableProcess(findFriendActivity);
		}
		// Always answer, so the friend list replaces the loading layout
		if(result == null){
			// A null result becomes an empty response, so the receiver always gets an extra
			// holding a list, empty when nothing came back.
			result = new ApiResponse();
		}
		if(result.FriendList == null){
			result.FriendList = new ArrayList<FacebookFriend>();
		}
		// The action is the simple class name, which the FindFriends receiver has to register for.
		Intent broadcastIntent = new Intent(FindFriends.class.getSimpleName());
		broadcastIntent.putExtra("friendList", result);
		LocalBroadcastManager.getInstance(findFriendActivity).sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api/user/fbfriends");
		try {
			String jsonContent = gson.toJson(friends);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling friend list request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Only a 200 reply is parsed. Any other status closes the body and throws, and the
	        // catch leaves the result null.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString();
	            info("Receive " + responseString);
	            // An empty body gives null here, which onPostExecute fills in like any other
	            // failure.
	            apiResponse = gson.fromJson(responseString, ApiResponse.class);
	        } else {
	            response.getEntity().getContent().close();
	            throw new IOException(statusLine.getReasonPhrase());
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Runs on success and failure and releases the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}
	
	/**
	 * Log tag is the app name, read through the activity.
	 */
	private void info(String msg) {
		Log.i(findFriendActivity.getString(R.string.app_name), msg);
	}
}
