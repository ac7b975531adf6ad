/*
 * Sends the user's selected contacts to the follow endpoint and reports the outcome on the
 * FindFriends screen. The constructor normalises the ContactsUpload. onPreExecute shows a blocking
 * spinner on the UI thread, and doInBackground posts the contacts as JSON on a worker thread and
 * parses the reply into an ApiResponse. onPostExecute gets that value back on the UI thread,
 * dismisses the spinner and shows a dialog. A null result stands for any failure in the background
 * step, whether a network error, a non-200 status or a parse error.
 */
package com.renlefen.wesnap.asynctask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.FindFriends;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.ContactsUpload;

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

public class AsyncSyncFollowing extends AsyncTask<String, Integer, ApiResponse>{

	/**
	 * Created in onPreExecute and dismissed in onPostExecute; both run on the UI thread, so the
	 * dialog exists before dismiss is called.
	 */
	private ProgressDialog pd;
	private FindFriends findFriendActivity;
	private ContactsUpload contacts;
	
	/**
	 * The ContactsUpload passed in is changed in place, so the caller sees these fields set to
	 * null. Gson leaves null fields out by default, so an empty username, fb or usernames value is
	 * omitted from the JSON rather than sent as "" or an empty array.
	 */
	public AsyncSyncFollowing(FindFriends context, ContactsUpload contacts){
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
		pd.setMessage("Following selected friends...");
	    // Not cancelable, so the user cannot dismiss the spinner and use the screen while the
	    // request is in flight.
	    pd.setCancelable(false);
	    pd.show();
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		pd.dismiss();
		// A null result means doInBackground failed; a result without a Status gets the same
		// treatment and the generic error title.
		if(result != null && result.Status != null){
			// Code 0 is success; codes 1 and 2 show the same sorry title and error message as
			// every other code.
			switch(result.Status.Code){
				case 0:
					AlertDialog.Builder success = new AlertDialog.Builder(findFriendActivity);
					success.setTitle(findFriendActivity.getString(R.string.success));
					success.setMessage(findFriendActivity.getString(R.string.follow_list_success));
					success.setNeutralButton(findFriendActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The activity closes only after the user taps OK on the success
							// dialog, not when the dialog first appears.
							findFriendActivity.finish();
						}
					});
					success.show();
					break;
				case 1:
					AlertDialog.Builder userIdError = new AlertDialog.Builder(findFriendActivity);
					userIdError.setTitle(findFriendActivity.getString(R.string.sorry));
					userIdError.setMessage(findFriendActivity.getString(R.string.error_detected));
					userIdError.setNeutralButton(findFriendActivity.getString(R.string.ok), null);
					userIdError.show();
					break;
				case 2:
					AlertDialog.Builder emptyList = new AlertDialog.Builder(findFriendActivity);
					emptyList.setTitle(findFriendActivity.getString(R.string.sorry));
					emptyList.setMessage(findFriendActivity.getString(R.string.error_detected));
					emptyList.setNeutralButton(findFriendActivity.getString(R.string.ok), null);
					emptyList.show();
					break;
				default:
					AlertDialog.Builder apiError = new AlertDialog.Builder(findFriendActivity);
					apiError.setTitle(findFriendActivity.getString(R.string.sorry));
					apiError.setMessage(findFriendActivity.getString(R.string.error_detected));
					apiError.setNeutralButton(findFriendActivity.getString(R.string.ok), null);
					apiError.show();
					break;
			}
		}else{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(findFriendActivity);
			alertDialog.setTitle(findFriendActivity.getString(R.string.error));
			alertDialog.setMessage(findFriendActivity.getString(R.string.error_detected));
			alertDialog.setNeutralButton(findFriendActivity.getString(R.string.ok), null);
			alertDialog.show();
		}
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		// A new client for each request; its connection manager is shut down in the finally block
		// whether the request succeeds or throws.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api/user/follow");
		try {
			String jsonContent = gson.toJson(contacts);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling follow request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Only status 200 gives a parsed body; any other status closes the body stream and
	        // throws, and the IOException catch below swallows it, so the method returns null.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            // toString decodes the bytes with the platform default charset.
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
	
	/**
	 * Logs at info level, tagged with the app_name string resource.
	 */
	private void info(String msg) {
		Log.i(findFriendActivity.getString(R.string.app_name), msg);
	}
}
