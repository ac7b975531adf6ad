/*
 * Posts a profile update to the server and then reacts according to which screen started it. The
 * Activity given to the constructor drives the whole UI side. onPreExecute shows a spinner, and
 * onPostExecute dismisses it and reacts, but only when that activity is an EditProfile,
 * EditGroupPhotoActivity or EditNameActivity. For any other activity the request still runs but
 * nothing is shown afterwards. doInBackground posts the UpdateUserProfile as JSON and returns the
 * parsed ApiResponse, or null on any failure.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.EditGroupPhotoActivity;
import com.renlefen.wesnap.EditNameActivity;
import com.renlefen.wesnap.EditProfile;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.util.AccountUtil;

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

public class AsyncUpdateUserProfile extends AsyncTask<String, Integer, ApiResponse>{

	/**
	 * Stays null unless the activity is one of the three types checked in onPreExecute;
	 * onPostExecute repeats the same check before dismissing it.
	 */
	private ProgressDialog pd;
	private Activity activity;
	private UpdateUserProfile update;
	
	public AsyncUpdateUserProfile(Activity activity, UpdateUserProfile update){
		this.activity = activity;
		this.update = update;
	}
	
	@Override
	protected void onPreExecute() {
		// This condition must stay the same as the one in onPostExecute, or dismiss would be
		// reached while pd is still null.
		if(activity instanceof EditProfile || activity instanceof EditGroupPhotoActivity || activity instanceof EditNameActivity){
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(activity.getString(R.string.updating));
		    pd.setCancelable(false);
		    pd.show();
		}
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		if(activity instanceof EditProfile || activity instanceof EditGroupPhotoActivity || activity instanceof EditNameActivity){
			pd.dismiss();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			// Success is a non-null result with code 0; every other outcome takes the error dialog
			// below.
			if(result != null && result.Status.Code == 0){
				// EditProfile waits for the user to tap OK, then sets result code 99 for its
				// caller before finishing.
				if(activity instanceof EditProfile){
					alertDialog.setMessage(activity.getString(R.string.saved));
					alertDialog.setNeutralButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.setResult(99);
							activity.finish();
						}
					});
					alertDialog.show();
				}else if(activity instanceof EditGroupPhotoActivity){
					// The new picture URL is saved to the account details first, so image_url
					// already holds it when refresh_user_profile is sent.
					updateProfileImage(update.profilePictureURL);
					Intent refreshUserProfile = new Intent("refresh_user_profile");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshUserProfile);
					activity.finish();
				}else if(activity instanceof EditNameActivity){
					Intent refreshUserProfile = new Intent("refresh_user_profile");
					LocalBroadcastManager.getInstance(activity).sendBroadcast(refreshUserProfile);
					activity.finish();
				}
			}else{
				alertDialog.setTitle(activity.getString(R.string.error));
				alertDialog.setMessage(activity.getString(R.string.unable_to_process_request));
				alertDialog.setNeutralButton(activity.getString(R.string.ok), null);
				alertDialog.show();
			}
		}
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.example/api/user/update");
		try {
			String jsonContent = gson.toJson(update);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling profile update request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Only a 200 status is parsed; any other status closes the body and throws into the
	        // IOException catch, which gives null.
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
			// Runs on every path and releases the client made for this request.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}
	
	private void info(String msg) {
		Log.i(activity.getString(R.string.app_name), msg);
	}
	
	/**
	 * Stores the URL under the image_url key of the account details.
	 */
	private void updateProfileImage(String profileUrl){
		AccountUtil.updateDetail(activity, "image_url", profileUrl);
	}
}
