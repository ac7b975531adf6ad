/*
 * Loads the first page of a profile's snaps and broadcasts it to the profile screen. The request
 * carries only the auth key and an optional username, with no timestamp. doInBackground returns
 * the ApiResponse, or null if an exception is thrown. onPostExecute copies the snaps into an
 * ArrayList and adds hasMore when present. It marks the Intent with actionCode 1, which separates
 * it from the older-page task sharing the same action.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.ProfileFragment;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestProfileSnap extends AsyncTask<String, Integer, ApiResponse> {

    private ProfileFragment context;
    private String authkey;
    /**
     * Null with the two-argument constructor, which omits the username parameter.
     */
    private String username = null;

    public AsyncRequestProfileSnap(ProfileFragment context,
                                   String authkey) {
        this.context = context;
        this.authkey = authkey;
    }

    public AsyncRequestProfileSnap(ProfileFragment context,
                                   String authkey, String username) {
        this.context = context;
        this.authkey = authkey;
        this.username = username;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        // Same action string as AsyncRequestProfileOlderSnap, e.g. "ProfileFragment_snaps_null"
        // when no username was set.
        Intent broadcastIntent = new Intent(ProfileFragment.class.getSimpleName() + "_snaps_" + username);

        ArrayList<Snap> snapModels = new ArrayList<Snap>();
        // A null response or null snap list still yields an empty, non-null list in the extra.
        if (result != null && result.snaps != null) {
            for (Snap snap : result.snaps) {
                snapModels.add(snap);
            }
        }
        broadcastIntent.putExtra("snaps", snapModels);
        if (result != null && result.hasMore != null)
            broadcastIntent.putExtra("hasMore", result.hasMore);
        // Code 1 marks a first-page load, unlike the code 2 sent for older pages.
        broadcastIntent.putExtra("actionCode", 1);
        // getActivity returns null once the fragment is detached, and in that case the broadcast
        // is dropped.
        if (context.getActivity() != null)
            LocalBroadcastManager.getInstance(context.getActivity()).sendBroadcast(broadcastIntent);
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        ApiResponse
                apiResponse = null;
        try {

            // No timestamp parameter, unlike the older-page request.
            String url = "http://api.example/api/user/snaps?auth=" + authkey;

            if (username != null)
                url = url + "&username=" + username;

            apiResponse = HttpUtil.executeGetRequest(context.getActivity(), url);

        } catch (ClientProtocolException e) {
            e.printStackTrace(System.out);
        } catch (IOException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // Null when any exception was caught above.
        return apiResponse;
    }

}
