/*
 * Polls for newer comments on one snap and broadcasts them as "new_comment_list" along with that
 * snap's id. The request carries the snap id, a limit, a timestamp and the stored auth key.
 * onPostExecute stays silent when the call failed or brought no comments, so receivers are only
 * notified when there are actual additions.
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

public class AsyncRequestNewComments extends AsyncTask<String, Integer, ApiResponse>{

    private Context context;
    private long snapId;
    private int limit;
    private long timestamp;

    public AsyncRequestNewComments(Context context, long snapId, int limit, long timestamp) {
        this.context = context;
        this.snapId = snapId;
        this.limit = limit;
        this.timestamp = timestamp;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);

        // Returns before any intent is built in three cases: a null response (including after an
        // exception), a missing list field, or an empty list.
        if(result == null || result.CommentList == null || result.CommentList.isEmpty()){
            return;
        }

        Intent broadcast = new Intent("new_comment_list");
        // The id is sent along so that a receiver showing several snaps can send the list to the
        // matching one.
        broadcast.putExtra("snapId", snapId);
        broadcast.putExtra("list", result.CommentList);

        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        ApiResponse apiResponse = null;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("http://api.photoshare.example");
            sb.append("/api/comment/newer?");
            sb.append("id2=" + snapId);
            sb.append("&limit=" + limit);
            sb.append("&timestamp=" + timestamp);
            // The auth key is read inside the try block, so a failure while fetching it is also
            // caught and simply yields a null response.
            sb.append("&auth=" + AccountUtil.getDetail(context, "auth_key"));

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
