/*
 * Loads the details of one snap and reports the outcome as a local broadcast on the "Snap" action.
 * doInBackground reads the stored auth key and sends it with the snap id when it is present. It
 * returns the parsed ApiResponse, or null on any exception. onPostExecute maps a null result or
 * the response status code to an actionCode, attaching the snap only on success. Every broadcast
 * carries the snap id so a receiver can match it to its request.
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

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestSnapDetails extends AsyncTask<String, Integer, ApiResponse> {

    private Context context;
    /**
     * Sent as the id query parameter and echoed back as the snapId extra.
     */
    private long snapId;

    public AsyncRequestSnapDetails(Context context, long snapId) {
        this.context = context;
        this.snapId = snapId;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        // getSimpleName yields "Snap", so receivers listen on that action.
        Intent broadcastIntent = new Intent(Snap.class.getSimpleName());
        broadcastIntent.putExtra("snapId", snapId);

        // A null result means the request threw, and it is reported as code 2, the same as an
        // unknown status.
        if (result == null) {
            broadcastIntent.putExtra("actionCode", 2);
        } else {
            // Status code 0 gives actionCode 1 with the snap, codes 1 and 2 both give 3, and any
            // other code gives 2; e.g. status 5 ends as actionCode 2.
            switch (result.Status.Code) {
                case 0:
                    broadcastIntent.putExtra("actionCode", 1);
                    broadcastIntent.putExtra("snap", result.snap);
                    break;

                case 1:
                    broadcastIntent.putExtra("actionCode", 3);
                    break;
                case 2:
                    broadcastIntent.putExtra("actionCode", 3);
                    break;
                default:
                    broadcastIntent.putExtra("actionCode", 2);
                    break;

            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        ApiResponse
                apiResponse = null;
        try {

            String authKey = AccountUtil.getDetail(context, "auth_key");
            // A missing or empty stored key sends the request without an auth parameter.
            if (authKey == null || authKey.isEmpty()) {
                String url = "http://api.example/api/snap?id=" + snapId;
                apiResponse = HttpUtil.executeGetRequest(context, url);
            } else {
                String url = "http://api.example/api/snap?id=" + snapId + "&auth=" + authKey;

                apiResponse = HttpUtil.executeGetRequest(context, url);
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace(System.out);
        } catch (IOException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        // Null when any exception was caught, which onPostExecute reports as actionCode 2.
        return apiResponse;
    }

}
