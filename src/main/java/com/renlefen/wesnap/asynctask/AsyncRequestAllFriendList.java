/*
 * Fetches the signed-in user's full friend list with an authenticated GET through HttpUtil and
 * broadcasts it as "all_friend_list". The "friends" extra is present in both branches: it holds
 * the response's users, or an empty list when the request failed or returned no users, so
 * receivers need no null check.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestAllFriendList extends AsyncTask<String, Integer, ApiResponse>{
	private Context context;
	
	public AsyncRequestAllFriendList(Context context) {
		this.context = context;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
    	Intent broadcastIntent = new Intent("all_friend_list");
    	if(result != null && result.users != null){
    		broadcastIntent.putExtra("friends", result.users);
    	}else{
    		broadcastIntent.putExtra("friends", new ArrayList<Object>());
    	}
    	LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}

	@Override
	protected ApiResponse doInBackground(String... arg0) {
		ApiResponse apiResponse = null;
		
		try {
			String authKey = AccountUtil.getDetail(context, "auth_key");
			String url = "http://api.photoshare.example/api/user/allfriends?auth=" + authKey;
			// Exceptions from the key lookup or the request are caught below and only printed, so
			// failures reach onPostExecute as a null result.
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
