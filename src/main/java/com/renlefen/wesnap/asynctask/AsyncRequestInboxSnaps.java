/*
 * Loads inbox snaps for the signed-in user on a worker thread and publishes them on the main
 * thread through a local "inbox_snaps_broadcast". doInBackground adds the auth key under the
 * parameter name iauth, plus the constructor timestamp, to the inbox endpoint. Its response, or
 * null after any exception, reaches onPostExecute, which copies the activities list into a fresh
 * list and attaches the paging and action extras.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestInboxSnaps extends AsyncTask<String, Integer, ApiResponse> {

	private Context context;
	private long timestamp;
	/**
	 * Only sets the actionCode sent with the broadcast: true gives 2 and false gives 9.
	 */
	private boolean when;

	public AsyncRequestInboxSnaps(Context context, long timestamp, boolean when) {
        this.context = context;
		this.timestamp = timestamp;
		this.when = when;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {

        super.onPostExecute(result);

        Intent broadcastIntent = new Intent("inbox_snaps_broadcast");

		// A new list is always broadcast, so after a failed request or a null activities field
		// receivers get an empty list rather than a missing extra.
		ArrayList<Snap> snapModels = new ArrayList<Snap>();

		if (result != null && result.activities != null) {
            for (Snap c : result.activities) {
				snapModels.add(c);
            }
        }

		System.out.println("Broadcasting " + snapModels.size() + " snaps.");

		broadcastIntent.putExtra("snaps", snapModels);
    	
    	// When the server gives no value, hasMore is left out entirely, so receivers that read it
    	// must supply their own default.
    	if (result != null && result.hasMore != null){
    		broadcastIntent.putExtra("hasMore", result.hasMore);
    	}
    	
    	if (when){
    		broadcastIntent.putExtra("actionCode", 2);
    	}else{
    		broadcastIntent.putExtra("actionCode", 9);
    	}

		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

    }

    @Override
    protected ApiResponse doInBackground(String... arg0) {
        // Stays null after any caught exception, and onPostExecute then broadcasts an empty snap
        // list.
        ApiResponse apiResponse = null;

        try {
            String authKey = AccountUtil.getDetail(context, "auth_key");

			StringBuilder sb = new StringBuilder();
			sb.append("http://api.photoshare.example");
			sb.append("/api/snap/inbox?");
			sb.append("iauth=" + authKey);
			sb.append("&timestamp=" + timestamp);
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
