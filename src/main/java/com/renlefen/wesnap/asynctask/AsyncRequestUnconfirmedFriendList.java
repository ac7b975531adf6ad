/*
 * doInBackground GETs the list through HttpUtil with the stored auth key in the query and returns
 * null after any failure. onPostExecute broadcasts the users to MyProfileFragment's update action
 * only when a list came back. A failure therefore changes nothing on screen and shows no prompt.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.MyProfileFragment;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Gets the friend requests sent to the user that are still waiting for an answer.
 */
public class AsyncRequestUnconfirmedFriendList extends AsyncTask<String, Integer, ApiResponse>{
	private Context context;
	
	public AsyncRequestUnconfirmedFriendList(Context context) {
		this.context = context;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		// The status code is not checked: any response that carries users is broadcast.
		if(result != null && result.users != null){
			Intent broadcastIntent = new Intent(MyProfileFragment.ACTION_UPDATE_FRIEND_REQUESTS);
			broadcastIntent.putExtra("friendRequests", result.users);
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		}
	}

	@Override
	protected ApiResponse doInBackground(String... arg0) {
		ApiResponse apiResponse = null;
		
		try {
			String authKey = AccountUtil.getDetail(context, "auth_key");
			// The auth key is appended as it is, without URL encoding.
			String url = "http://api.photoshare.example/api/user/friendrequests?auth=" + authKey;
			// HttpUtil throws on a non-200 status, and the catches below turn that into a null
			// result.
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
