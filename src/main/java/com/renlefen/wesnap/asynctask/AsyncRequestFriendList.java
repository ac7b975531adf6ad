/*
 * Requests a page of a user's friends from a given timestamp and broadcasts the result on an
 * action that includes the username, so receivers registered for one username get only that list.
 * The username query parameter is added only when the username is non-empty; otherwise it is left
 * out of the query. The broadcast always carries "friends" and "hasMore", set to an empty list and
 * false on failure. It also carries an action code that separates a first page (timestamp 0, code
 * 1) from a later one (code 2).
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.ProfileFragment;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

/**
 * This is asynchronous task which is used to get the list of 
 * friends from Wesnap. The timestamp is used to determine the starting date time
 * to fetch the records which is going to receive from the server.
 */
public class AsyncRequestFriendList extends AsyncTask<String, Integer, ApiResponse>{
	private Context context;
	private long timestamp;
	private String username;
	
	public AsyncRequestFriendList(Context context, String username, long timestamp) {
		this.context = context;
		this.username = username;
		this.timestamp = timestamp;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
    	// With a null username the action ends in "_friends_null", because string concatenation
    	// writes null as the text "null".
    	Intent broadcastIntent = new Intent(ProfileFragment.class.getSimpleName() + "_friends_" + username);
    	if(result != null && result.users != null){
    		broadcastIntent.putExtra("friends", result.users);
    		broadcastIntent.putExtra("hasMore", result.hasMore);
    	}else{
    		broadcastIntent.putExtra("friends", new ArrayList<Object>());
    		broadcastIntent.putExtra("hasMore", false);
    	}
    	
    	// The code depends only on the constructor's timestamp, not on whether the request
    	// succeeded, so a failed first page still arrives as code 1 with an empty list.
    	if(timestamp == 0){
    		broadcastIntent.putExtra("actionCode", 1);
    	}else{
    		broadcastIntent.putExtra("actionCode", 2);
    	}
    	
    	LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}

	@Override
	protected ApiResponse doInBackground(String... arg0) {
		ApiResponse apiResponse = null;
		
		try {
			String authKey = AccountUtil.getDetail(context, "auth_key");
			String url = "http://api.photoshare.example/api/user/friends?auth=" + authKey + "&timestamp=" + String.valueOf(timestamp);
			if(username != null && !username.equals("")){
				// URLEncoder escapes characters such as spaces and ampersands so the username
				// cannot break the query string; "a b" becomes "a+b".
				url += "&username=" + URLEncoder.encode(username, "UTF-8"); 
			}
			apiResponse = HttpUtil.executeGetRequest(context, url);
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch(Exception e){
			e.printStackTrace(System.out);
		}
		
		return apiResponse;
	}
}
