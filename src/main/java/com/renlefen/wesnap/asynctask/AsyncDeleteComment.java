/*
 * Deletes a comment on the server off the UI thread and reports the outcome through a local
 * broadcast. doInBackground posts the comment as JSON and parses a 200 reply into an ApiResponse,
 * returning null after any failure. onPostExecute maps that response to an actionCode on a
 * "comment_deleted" intent and shows the unable-to-process prompt for anything but code 0. The
 * context is used only for logging, the broadcast and the prompt.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapDetails;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.util.Prompter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncDeleteComment extends AsyncTask<String, Integer, ApiResponse> {
	private Context context;
	private Comment comment;

	// The row is already removed on screen; the details screen listens for "comment_deleted"
	public AsyncDeleteComment(Context context, SnapDetails snapDetails, Comment comment) {
		this.context = context;
		this.comment = comment;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		Intent intent = new Intent("comment_deleted");
		// A null response counts as failure and gets actionCode 2. That covers a network error, a
		// non-200 status and a reply Gson could not parse.
		if(result == null || result.Status == null){
			intent.putExtra("actionCode", 2);
		}else{
			// Server code 0 gives actionCode 1, codes 1 and 2 give actionCode 3, and any other
			// code gives 2. For example, code 7 is sent as 2 and also prompts.
			switch(result.Status.Code){
			case 0:
				intent.putExtra("actionCode", 1);
				break;
			case 1:
			case 2:
				intent.putExtra("actionCode", 3);
				break;
			default:
				intent.putExtra("actionCode", 2);
				break;
			}
		}
		// The broadcast goes out on every path, before any prompt, so the listener hears of failed
		// attempts as well as successful ones.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		// Codes 1 and 2 still prompt here, even though they get their own actionCode above.
		if(result == null || result.Status == null || result.Status.Code != 0){
			Prompter.promptUnableProcess(context);
		}
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		// Each run builds its own client; the finally block below shuts its connection manager
		// down.
		HttpPost httppost = new HttpPost("http://api.photoshare.example/api/comment/delete");
		try {
			String jsonContent = gson.toJson(comment);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling delete comment request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Only a 200 reply is read. Any other status closes the body and throws, and the
	        // catches below turn that into a null result.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString();
	            info("Receive " + responseString);
	            // Gson returns null for an empty body, which onPostExecute treats like a failed
	            // request.
	            apiResponse = gson.fromJson(responseString, ApiResponse.class);
	        } else {
	            response.getEntity().getContent().close();
	            throw new IOException(statusLine.getReasonPhrase());
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Runs on success and failure alike and releases the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}

	/**
	 * Logs under the app name as tag; the task needs the context for this too.
	 */
	private void info(String message) {
		Log.i(context.getString(R.string.app_name), message);
	}
}
