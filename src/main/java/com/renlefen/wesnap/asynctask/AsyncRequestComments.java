/*
 * Loads one page of comments for a snap with an authenticated GET. The response is broadcast under
 * an action named after the Comment class's simple name. The snap id, page size and timestamp are
 * fixed at construction and sent unchanged as the id, limit and timestamp query parameters. Every
 * broadcast carries the snap id, so receivers can tell which snap a reply belongs to.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestComments extends AsyncTask<String, Integer, ApiResponse>{
	private Context context;
	private long snapId;
	private int limit;
	private long timestamp;
	
	public AsyncRequestComments(Context context, long snapId, int limit, long timestamp){
		this.context = context;
		this.snapId = snapId;
		this.limit = limit;
		this.timestamp = timestamp;
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		Intent broadcastIntent = new Intent(Comment.class.getSimpleName());
		broadcastIntent.putExtra("snapId", snapId);
		
		// Action code 1 carries the whole ApiResponse as an extra. Code 2 is sent both when the
		// request failed and when the reply has no comment list, and receivers cannot tell those
		// two cases apart.
		if(result == null){
			broadcastIntent.putExtra("actionCode", 2);
		}else if(result.CommentList != null){
			broadcastIntent.putExtra("actionCode", 1);
			broadcastIntent.putExtra("apiResponse", result);
		}else{
			broadcastIntent.putExtra("actionCode", 2);
		}
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		
		try {
			// The auth key is read on the background thread just before the request, so a key
			// saved after construction is still used.
			String url = "http://api.photoshare.example/api/comment?id=" + snapId + "&limit=" + limit + "&timestamp=" + timestamp + "&auth=" + AccountUtil.getDetail(context, "auth_key");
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
