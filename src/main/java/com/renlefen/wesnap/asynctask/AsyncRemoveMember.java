/*
 * Removes a member from a group, or leaves a group, by posting the form as JSON and then updating
 * the UI and the local cache. onPreExecute shows a spinner that cannot be cancelled.
 * doInBackground sends the request and parses a 200 reply. onPostExecute dismisses the spinner and
 * acts only on status code 0. When isLeave is set it broadcasts "leave_group" with the group id,
 * drops the group from the cache and broadcasts "group_updated"; otherwise it broadcasts
 * "member_updated". Any other outcome, including a null result from a failed request, shows the
 * unable-to-process prompt.
 */
package com.renlefen.wesnap.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.RemoveUserForm;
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

public class AsyncRemoveMember extends AsyncTask<String, Integer, ApiResponse>{
	private Context context;
	private RemoveUserForm form;
	private ProgressDialog pd;
	/**
	 * Chooses both the spinner message and which broadcasts onPostExecute sends on success.
	 */
	private boolean isLeave;
	
	public AsyncRemoveMember(Context context, RemoveUserForm form, boolean isLeave) {
		this.context = context;
		this.form = form;
		this.isLeave = isLeave;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		if(isLeave){
			pd.setMessage(context.getString(R.string.leaving_group));
		}else{
			pd.setMessage(context.getString(R.string.removing_member));
		}
		// The user cannot dismiss the dialog, so it stays until onPostExecute dismisses it. pd is
		// set only in onPreExecute, which AsyncTask runs before the other steps when the task is
		// started with execute.
		pd.setCancelable(false);
		pd.show();
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		pd.dismiss();
		// Success needs a non-null response, a non-null Status and code 0. Every other case falls
		// through to the prompt.
		if(result != null && result.Status != null && result.Status.Code == 0){
			if(isLeave){
				Intent intent = new Intent("leave_group");
				intent.putExtra("groupId", form.groupId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				
				// The cached group is removed before "group_updated" is sent, so listeners that
				// reload the group list no longer see it.
				Database.removeGroupCacheById(context, form.groupId);
				
				// Broadcast group list updated
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("group_updated"));
			}else{
				Intent intent = new Intent("member_updated");
				intent.putExtra("groupId", form.groupId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		}else{
			Prompter.promptUnableProcess(context);
		}
	}

	@Override
	protected ApiResponse doInBackground(String... arg0) {
		ApiResponse apiResponse = null;
		
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.photoshare.example/api/group/remove");
		try {
			// Bundle json remove request
			String jsonContent = gson.toJson(form);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling remove member request");
			
			// Obtain and scrap the response from server
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			
			StatusLine statusLine = response.getStatusLine();
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString();
	            info("Receive " + responseString);
	            apiResponse = gson.fromJson(responseString, ApiResponse.class);
	        } else{
	            // Closing the content of a non-200 reply releases the connection. The thrown
	            // IOException is then caught below, and apiResponse stays null.
	            response.getEntity().getContent().close();
	            throw new IOException(statusLine.getReasonPhrase());
	        }
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch(Exception e){
			e.printStackTrace(System.out);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		
		return apiResponse;
	}
	
	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
