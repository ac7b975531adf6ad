/*
 * Sends a like for a comment to the server and reports only failure. doInBackground posts the
 * comment as JSON to url and returns the parsed ApiResponse, or null after any failure.
 * onPostExecute hides the processing indicator when the context is SnapComments and prompts unless
 * the code is 0. AsyncUnLikeComment changes url in its constructor and reuses both methods
 * unchanged.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapComments;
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

public class AsyncLikeComment extends AsyncTask<String, Integer, ApiResponse> {
	private Context context;
	private Comment comment;
	// AsyncUnLikeComment posts the same body to the unlike path
	protected String url = "http://api.photoshare.example/api/comment/like";

	// The like is already shown on screen, so the details screen is not needed here
	public AsyncLikeComment(Context context, SnapDetails snapDetails, Comment comment) {
		this.context = context;
		this.comment = comment;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		// Hidden before the status check, so the indicator goes away on failure too.
		if(context instanceof SnapComments){
			((SnapComments)context).dismissProcessing();
		}
		// There is no success feedback; only a null result, a missing status or a nonzero code
		// shows anything.
		if(result == null || result.Status == null || result.Status.Code != 0){
			Prompter.promptUnableProcess(context);
		}
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		// url is read here, after construction, so a subclass constructor's change to it takes
		// effect.
		HttpPost httppost = new HttpPost(url);
		try {
			// The same body goes to the like and unlike paths.
			String jsonContent = gson.toJson(comment);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling like/unlike request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Only a 200 reply is parsed. Other statuses close the body and throw, and the catches
	        // leave the result null.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString();
	            info("Receive " + responseString);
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
			// Runs on every path and releases the client's connections.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}

	private void info(String message) {
		Log.i(context.getString(R.string.app_name), message);
	}
}
