/*
 * Sends a group's edited name or image URL to the server, copies the change into the local
 * database once the server accepts it, and closes the editing activity. onPreExecute shows a
 * blocking spinner, and doInBackground posts the GroupUpdateForm as JSON and parses the reply into
 * an ApiResponse. onPostExecute dismisses the spinner before it acts. The local write happens only
 * after a status code of 0, so a rejected or failed request leaves the database unchanged.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.GroupUpdateForm;
import com.renlefen.wesnap.database.Database;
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

public class AsyncUpdateGroupInfo extends AsyncTask<String, Integer, ApiResponse>{

	private ProgressDialog pd;
	private Activity context;
	/**
	 * Used both to build the request body and, after success, to choose which local fields to
	 * update.
	 */
	private GroupUpdateForm form;
	
	public AsyncUpdateGroupInfo(Activity context, GroupUpdateForm form){
		this.context = context;
		this.form = form;
	}
	
	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(context.getString(R.string.updating));
	    pd.setCancelable(false);
	    pd.show();
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		pd.dismiss();
		// doInBackground returns null on any failure, and such a result takes the prompt branch.
		if(result != null && result.Status.Code == 0){
			long groupId = form.groupId;
			// Only the fields set on the form are copied to the database; a form with both fields
			// null still broadcasts and finishes.
			if(form.name != null){
				Database.updateGroupName(context, groupId, form.name);
			}
			if(form.imageURL != null){
				Database.updateGroupImage(context, groupId, form.imageURL);
			}
			// Sent after both database writes, so any receiver that reads the database sees the
			// new values.
			Intent broadcastIntent = new Intent("group_updated");
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
			context.finish();
		}else{
			Prompter.promptUnableProcess(context);
		}
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		// A new client for each request; its connection manager is shut down in the finally block.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api/group/update");
		try {
			String jsonContent = gson.toJson(form);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling group update request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Any status other than 200 closes the body and throws into the catches below, leaving
	        // the result null.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            // Decodes with the platform default charset.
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
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}
	
	private void info(String msg) {
		Log.i(context.getString(R.string.app_name), msg);
	}
}
