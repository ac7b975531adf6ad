/*
 * Fetches the groups the signed-in user has joined and reports the outcome to in-app listeners.
 * doInBackground runs on a worker thread: it builds a GET URL from the stored auth key and the
 * constructor's timestamp, passes it to HttpUtil, and returns the parsed response, or null if
 * anything throws. AsyncTask then hands that value to onPostExecute on the main thread, which
 * sends one local "retrieve_groups_joined" broadcast whose status_code tells receivers which of
 * three outcomes happened.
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

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestHomeGroup extends AsyncTask<String, Integer, ApiResponse> {

    private Context context;
    private long timestamp;

    public AsyncRequestHomeGroup(Context context, long timestamp) {
        this.context = context;
        this.timestamp = timestamp;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {

        super.onPostExecute(result);

        // One broadcast goes out on every run. Status 0 carries the group list, 1 means a response
        // arrived without a list, and 2 means there was no response at all, as after a caught
        // exception.
        Intent broadcastIntent = new Intent("retrieve_groups_joined");

        if (result != null && result.GroupList != null) {
            broadcastIntent.putExtra("status_code", 0);
            broadcastIntent.putExtra("group", result.GroupList);

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        } else if (result != null && result.GroupList == null) {
            broadcastIntent.putExtra("status_code", 1);

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        } else {
            broadcastIntent.putExtra("status_code", 2);

            LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        // Every exception type is caught below, so this stays null when the request fails, and
        // onPostExecute maps that null to status_code 2.
        ApiResponse apiResponse = null;

        try {
            String authKey = AccountUtil.getDetail(context, "auth_key");
            StringBuilder sb = new StringBuilder();
            sb.append("http://api.photoshare.example");
            sb.append("/api/group/getgroup?");
            sb.append("auth=" + authKey);
            sb.append("&timestamp=" + timestamp);
            String url = sb.toString();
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
