/*
 * Logs in with Facebook credentials and reports the outcome through a local broadcast.
 * doInBackground posts the FacebookLogin object as JSON over HTTPS. When the server answers with
 * status code 0, it stores the returned user's auth key, profile fields and privacy flag through
 * AccountUtil before returning. onPostExecute then maps the response to a numeric action code on
 * the login_status broadcast.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.FacebookLogin;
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

public class AsyncLoginViaFacebook extends
		AsyncTask<String, Integer, ApiResponse> {
	private Context context;
	private FacebookLogin loginRequest;

	public AsyncLoginViaFacebook(Context context, FacebookLogin loginRequest) {
		this.context = context;
		this.loginRequest = loginRequest;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		Intent broadcastIntent = new Intent("login_status");
		// action codes: 0 = success, 1 = needs registration, 2 = failed
		if (result == null || result.Status == null) {
			broadcastIntent.putExtra("extra_action_code",
					2);
		} else {
			// Example: server status 9 becomes action code 1, needs registration. 0 stays 0. Any
			// other value, such as 6, becomes 2.
			switch (result.Status.Code) {
			case 0:
				broadcastIntent.putExtra("extra_action_code",
						0);
				break;
			case 9:
				broadcastIntent.putExtra("extra_action_code",
						1);
				break;
			default:
				broadcastIntent.putExtra("extra_action_code",
						2);
				break;
			}
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				broadcastIntent);
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.service.example/api/login/fb");
		HttpResponse response;
		try {
			String jsonContent = gson.toJson(loginRequest);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			// No charset is passed here, so StringEntity encodes the body with its default
			// charset.
			httppost.setEntity(new StringEntity(jsonContent));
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
				// Only the length is logged, which keeps the body and the auth key it contains out
				// of the log.
				info("Receive response of length " + responseString.length());
				apiResponse = gson.fromJson(responseString, ApiResponse.class);
				// Account details are saved on the background thread, before onPostExecute
				// broadcasts. If Status or user is null, the dereference throws and the general
				// catch logs it. The already parsed response is still returned.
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
					// The privacy flag is stored through toggleAuthorise instead of updateDetail.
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
				// Any non-200 status ends here. The catch below logs it, and null is returned.
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Shuts down the per-request client on every path.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}

	private void info(String msg) {
		Log.i(context.getString(R.string.app_name), msg);
	}
}
