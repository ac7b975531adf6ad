/*
 * Sends a password change and reports the outcome in an alert. doInBackground posts the
 * ChangePasswordForm as JSON over HTTPS and parses the reply. onPostExecute turns the status code
 * into a title and message, and leaves the screen only on success. Transport or parse failures
 * give a null result, which shows the generic prompt.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.ChangePasswordForm;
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

/**
 * Changes a password; code 6 means the old password is wrong, 9 that no account has that username
 * or e-mail. On success OK leaves the screen.
 */
public class AsyncChangePassword extends AsyncTask<String, Integer, ApiResponse> {

	private ProgressDialog pd;
	private Activity activity;
	private ChangePasswordForm request;

	public AsyncChangePassword(Activity activity, ChangePasswordForm request) {
		this.activity = activity;
		this.request = request;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(activity);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(activity.getString(R.string.updating));
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		pd.dismiss();

		// A null reply or missing Status becomes -1, so it falls into the generic prompt below.
		int code = result == null || result.Status == null ? -1 : result.Status.Code;
		// Only codes 0, 6 and 9 get an alert. Any other code, for example 3, shows the generic
		// prompt and no alert.
		if (code != 0 && code != 6 && code != 9) {
			Prompter.promptUnableProcess(activity);
			return;
		}
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		// Example: code 6 gives the error title and the details_mismatch message. Code 9 gives the
		// error title and account_not_found.
		alertDialog.setTitle(code == 0 ? R.string.success : R.string.error);
		alertDialog.setMessage(code == 0 ? R.string.password_changed
				: code == 6 ? R.string.details_mismatch : R.string.account_not_found);
		// On failure the listener is null, so OK only closes the alert and the user stays on the
		// form to retry. On success it calls onBackPressed, which in ChangePassword goes back and
		// opens LoginMain when the user is not signed in.
		alertDialog.setNeutralButton(R.string.ok, code != 0 ? null : new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.onBackPressed();
			}
		});
		alertDialog.show();
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse result = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.service.example/api/login/password");
		try {
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			// Gson uses the declared field names, so the body has the keys Username, Password and
			// NewPassword.
			httppost.setEntity(new StringEntity(gson.toJson(request), "UTF-8"));
			info("Parcelling password request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
			// Only a 200 reply is parsed. Anything else closes the body and throws to the catch
			// below.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				String responseString = out.toString();
				info("Receive " + responseString);
				result = gson.fromJson(responseString, ApiResponse.class);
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
			// Shuts the client down on every path.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	private void info(String msg) {
		Log.i(activity.getString(R.string.app_name), msg);
	}
}
