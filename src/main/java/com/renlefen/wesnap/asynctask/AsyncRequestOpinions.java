/*
 * Fetches popularity entries for one snap and broadcasts them, tagged with the snap id, under an
 * action named by Popularity's simple class name. The request sends only the snap id and
 * timestamp, with no auth key. onPostExecute turns the response into an actionCode: 1 for both a
 * failed request and a response with a list, and 2 for a response without a list.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Popularity;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestOpinions extends AsyncTask<String, Integer, ApiResponse> {

    private Context context;
    private long snapId;
    private long timestamp;

    public AsyncRequestOpinions(Context context, long snapId, long timestamp) {
        this.context = context;
        this.snapId = snapId;
        this.timestamp = timestamp;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {

        super.onPostExecute(result);
        // Receivers must register for the class's simple name string, so renaming Popularity
        // changes the action they listen for.
        Intent broadcastIntent = new Intent(Popularity.class.getSimpleName());
        broadcastIntent.putExtra("snapId", snapId);

        // This branch and the next both use actionCode 1, so receivers tell them apart by whether
        // the apiResponse extra is present.
        if(result == null){//exception
			broadcastIntent.putExtra("actionCode",1);
        }else if (result.PopularityList != null){
			broadcastIntent.putExtra("actionCode",1);
			// The whole response is put into the intent, which needs ApiResponse to match a
			// Serializable or Parcelable overload of putExtra.
			broadcastIntent.putExtra("apiResponse", result);
		}else{//There is no opinions yet
			broadcastIntent.putExtra("actionCode", 2);
		}

		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);

    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        ApiResponse apiResponse = null;

        try {

            StringBuilder sb = new StringBuilder();
            sb.append("http://api.photoshare.example");
            sb.append("/api/popularity?");
            sb.append("id=" + snapId);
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
