/*
 * Logs in with the app's own credentials and reports the outcome to local listeners.
 * doInBackground posts the WeSnapLogin object as UTF-8 JSON over HTTPS. On server status 0 it
 * stores the returned user's auth key, name, username, email, image URL, privacy flag, website,
 * bio and location through AccountUtil. onPostExecute broadcasts a string action on a broadcast
 * named after LoginProgress and then starts a group sync.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.LoginProgress;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.WeSnapLogin;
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
import org.apache.http.protocol.HTTP;

public class AsyncLoginViaWeSnap extends
		AsyncTask<String, Integer, ApiResponse> {
	private Context context;
	private WeSnapLogin loginRequest;

	public AsyncLoginViaWeSnap(Context context, WeSnapLogin loginRequest) {
		this.context = context;
		this.loginRequest = loginRequest;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);

		Intent broadcastIntent = new Intent(
				LoginProgress.class.getSimpleName());
		// A null result or missing Status is reported as failed. Codes 0, 9 and 6 map to succeed,
		// need_registration and details_mismatch.
		if (result == null || result.Status == null) {
			broadcastIntent.putExtra("action", "failed");
		} else if (result.Status.Code == 0) {// success
			broadcastIntent
					.putExtra("action", "succeed");
		} else if (result.Status.Code == 9) {// record not found, can proceed
												// with registration.
			broadcastIntent.putExtra("action",
					"need_registration");
		} else if (result.Status.Code == 6) {// details has mismatched

			broadcastIntent.putExtra("action",
					"details_mismatch");
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				broadcastIntent);
		// The group sync starts after the broadcast, whatever the login outcome was.
		new AsyncSyncGroups(context).execute("");
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.service.example/api/login/ws");
		HttpResponse response;
		try {
			String jsonContent = gson.toJson(loginRequest);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			// The body is encoded as UTF-8 explicitly, so non-ASCII credentials keep their
			// characters.
			httppost.setEntity(new StringEntity(jsonContent, HTTP.UTF_8));
			info("Parcelling login request");
			response = httpclient.execute(httppost);
			info("Response code is "
					+ response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				// Only the body length is logged, so the returned auth key stays out of the log.
				info("Receive response of length " + responseString.length());
				apiResponse = gson.fromJson(responseString, ApiResponse.class);

				// Saving happens before the result reaches the UI thread, so listeners of a
				// succeed broadcast can already read the stored account. A null Status or user
				// throws here, and the general catch logs it.
				if (apiResponse.Status.Code == 0) {
					AccountUtil.updateDetail(context,
							"auth_key",
							apiResponse.user.AuthKey);
					AccountUtil.updateDetail(context, "name",
							apiResponse.user.Name);
					AccountUtil.updateDetail(context, "username",
							apiResponse.user.Username);
					AccountUtil.updateDetail(context, "email",
							apiResponse.user.Email);
					AccountUtil.updateDetail(context,
							"image_url",
							apiResponse.user.ProfilePictureURL);
					// The privacy flag goes through toggleAuthorise, not updateDetail.
					AccountUtil.toggleAuthorise(context, apiResponse.user.isPrivate);
					
					AccountUtil.updateDetail(context, "website",
							apiResponse.user.Link);
					AccountUtil.updateDetail(context, "bio",
							apiResponse.user.Bio);
					AccountUtil.updateDetail(context, "location",
							apiResponse.user.Location);

				}
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				// Any status other than 200 throws after the stream is closed. The catch below
				// swallows it, and the task returns null.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Shuts down this request's client on every path, including after exceptions.
			httpclient.getConnectionManager().shutdown();
		}

		return apiResponse;
	}

	private void info(String msg) {
		Log.i(context.getString(R.string.app_name), msg);
	}
}
