/*
 * Looks up users by email address and broadcasts the matches under "search_result_by_email".
 * doInBackground encodes the email with URLEncoder, so "a b@x" becomes "a+b%40x". It appends the
 * stored auth key and fetches through HttpUtil. On any exception it returns null. onPostExecute
 * always sends a results list, empty when there was no response or no users.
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
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class AsyncSearchUsersByEmail extends AsyncTask<String, Integer, ApiResponse> {

    private Context context;
    /**
     * String.valueOf is applied before encoding, so a null email is sent as "null".
     */
    private String email;

    public AsyncSearchUsersByEmail(Context context, String email) {
        this.context = context;
        this.email = email;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        // This action is specific to email searches, unlike the shared name-search action.
        Intent broadcastIntent = new Intent("search_result_by_email");
        // Falls back to an empty list, so receivers never see a null results extra.
        if (result != null && result.users != null)
            broadcastIntent.putExtra("results", result.users);
        else
            broadcastIntent.putExtra("results", new ArrayList());

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        ApiResponse
                apiResponse = null;
        try {

            // The search text is user input, so it is encoded before going into the query
            String url = "http://api.example/api/user/lookup?email="
                    + URLEncoder.encode(String.valueOf(email), "UTF-8");
            String auth = AccountUtil.getDetail(context, "auth_key");
            // Added after the encoded email, with the auth value appended as AccountUtil returned
            // it.
            url = url + "&auth=" + auth;

            apiResponse = HttpUtil.executeGetRequest(context, url);

        } catch (ClientProtocolException e) {
            e.printStackTrace(System.out);
        } catch (IOException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // Null when any step threw, which produces an empty results broadcast.
        return apiResponse;
    }

}
