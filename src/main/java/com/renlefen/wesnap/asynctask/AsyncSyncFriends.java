/*
 * Posts the selected contacts to the friend endpoint to send friend requests, and closes the
 * FindFriends screen on success. The constructor nulls empty contact fields, and onPreExecute
 * shows a spinner the user cannot cancel. doInBackground posts the contacts as JSON and parses the
 * reply into an ApiResponse, and onPostExecute dismisses the spinner and acts on the status code.
 * Success finishes the activity at once with no dialog, and every failure goes to
 * Prompter.promptUnableProcess.
 */
package com.renlefen.wesnap.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.FindFriends;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.ContactsUpload;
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

public class AsyncSyncFriends extends AsyncTask<String, Integer, ApiResponse>{

	private ProgressDialog pd;
	private FindFriends findFriendActivity;
	private ContactsUpload contacts;
	
	/**
	 * Changes the caller's ContactsUpload in place; Gson omits null fields by default, so empty
	 * values are left out of the posted JSON.
	 */
	public AsyncSyncFriends(FindFriends context, ContactsUpload contacts){
		this.findFriendActivity = context;
		this.contacts = contacts;
		// Empty fields are sent as null
		if(contacts.username != null && contacts.username.equals("")){
			contacts.username = null;
		}
		if(contacts.fb != null && contacts.fb.isEmpty()){
			contacts.fb = null;
		}
		if(contacts.usernames != null && contacts.usernames.isEmpty()){
			contacts.usernames = null;
		}
	}
	
	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(findFriendActivity);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage("Sending friend requests...");
	    pd.setCancelable(false);
	    pd.show();
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		pd.dismiss();
		// Failure covers a null result from doInBackground, a missing Status or any nonzero code;
		// all three end in the same prompt.
		if(result != null && result.Status != null){
			switch(result.Status.Code){
			case 0:
				findFriendActivity.finish();
				break;
			default:
				Prompter.promptUnableProcess(findFriendActivity);
				break;
			}
		}else{
			Prompter.promptUnableProcess(findFriendActivity);
		}
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		// A new client for each request, released in the finally block.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api/user/friend");
		try {
			String jsonContent = gson.toJson(contacts);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling friends sync request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // A non-200 status closes the body and then throws, so onPostExecute gets null rather
	        // than an exception.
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
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}
	
	private void info(String msg) {
		Log.i(findFriendActivity.getString(R.string.app_name), msg);
	}
}
