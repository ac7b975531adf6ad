/*
 * Requests the signed-in user's friend list on a worker thread and reports it through a local
 * "my_friends_broadcast". The request is identified by the stored auth key and username plus the
 * constructor timestamp. Every run sends exactly one broadcast. When the response holds users it
 * carries the server's list and hasMore, and otherwise it carries an empty list with hasMore
 * false.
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

public class AsyncRequestMyFriend extends AsyncTask<String, Integer, ApiResponse> {

	private Context context;
	private long timestamp;
	
	public AsyncRequestMyFriend(Context context, long timestamp){
		this.context = context;
		this.timestamp = timestamp;
	}

    @Override
    protected void onPostExecute(ApiResponse result) {

        super.onPostExecute(result);

        Intent broadcastIntent = new Intent("my_friends_broadcast");
        
        // noFriends is set only here, to false. The other branch leaves it out, so receivers see
        // their own default there.
        if (result != null && result.users != null){
        	broadcastIntent.putExtra("friends", result.users);
        	broadcastIntent.putExtra("noFriends", false);
        	broadcastIntent.putExtra("hasMore", result.hasMore);
        }else{
        	// Covers both a failed request (null result) and a response without users, and
        	// receivers cannot tell these two cases apart.
        	broadcastIntent.putExtra("friends", new ArrayList());
        	broadcastIntent.putExtra("hasMore", false);
        }

    	LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

    }

    @Override
    protected ApiResponse doInBackground(String... arg0) {
        // Stays null after any caught exception, which sends onPostExecute to the empty-list
        // branch.
        ApiResponse apiResponse = null;

        try {
            String authKey = AccountUtil.getDetail(context, "auth_key");
    		String username = AccountUtil.getDetail(context, "username");
    		StringBuilder sb = new StringBuilder();
    		sb.append("http://api.photoshare.example");
    		sb.append("/api/user/friends?");
            sb.append("auth=" + authKey);
            sb.append("&timestamp=" + String.valueOf(timestamp));
            sb.append("&username=" + username);
            String url =  sb.toString();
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
