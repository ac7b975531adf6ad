/*
 * Sends a request to delete one snap from a background thread and tells the user how it went. Gson
 * turns the DeletePost given to the constructor into the JSON body of a POST. The parsed
 * ApiResponse, or null on any failure, is handed to onPostExecute. Dialogs appear only when the
 * host activity is an EditPost: a spinner while the request runs, then a result dialog. On success
 * its OK button closes the activity, broadcasts the snap id locally and removes the snap from the
 * local cache.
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
import com.renlefen.wesnap.EditPost;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.DeletePost;
import com.renlefen.wesnap.database.Database;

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

public class AsyncDeletePost extends AsyncTask<String, Integer, ApiResponse> {
	private Activity activity;
	private DeletePost deletePost;
	/**
	 * Created only in onPreExecute for an EditPost host and otherwise left null. onPostExecute
	 * dismisses it behind the same instanceof check, so it is never touched while null.
	 */
	private ProgressDialog pd;

	public AsyncDeletePost(Activity activity, DeletePost deletePost) {
		this.activity = activity;
		this.deletePost = deletePost;
	}

	@Override
	protected void onPreExecute() {
		if (activity instanceof EditPost) {
			pd = new ProgressDialog(activity);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(activity.getString(R.string.updating));
			// The dialog can't be cancelled, so the user stays on this screen until the request
			// returns.
			pd.setCancelable(false);
			pd.show();
		}
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);

		if (activity instanceof EditPost) {
			pd.dismiss();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
			if (result != null && result.Status != null) {
				System.out.println(result.Status.Code);
			}
			// Status code 0 is the only success. A null result from a network or parse failure, a
			// missing Status, or any other code shows the failure dialog.
			if (result != null && result.Status != null && result.Status.Code == 0) {
				alertDialog.setMessage(activity.getString(R.string.done));
				alertDialog.setNeutralButton(activity.getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent data = new Intent();
								// The result is set before finish, so the caller receives code -11
								// with an empty intent.
								activity.setResult(-11,
										data);
								activity.finish();
								Intent intent = new Intent(
										"snap_removed");
								// Local receivers of the snap_removed action read the deleted id
								// from the snapId extra.
								intent.putExtra("snapId", deletePost.SnapId);
								LocalBroadcastManager.getInstance(activity)
										.sendBroadcast(intent);
								Database.removeSnapFromCache(activity,
										deletePost.SnapId);
							}
						});
				alertDialog.show();
			} else {
				alertDialog.setTitle(activity.getString(R.string.failure));
				alertDialog.setMessage(activity.getString(R.string.unsuccessful));
				alertDialog.setNeutralButton(activity.getString(R.string.ok),
						null);
				alertDialog.show();
			}
		}
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		// Stays null unless a 200 response is parsed, so every failure path returns null to
		// onPostExecute.
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.service.example//api/snap/delete");
		HttpResponse response;
		try {
			String jsonContent = gson.toJson(deletePost);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, HTTP.UTF_8));
			info("Parcelling delete request");
			response = httpclient.execute(httppost);
			info("Response code is "
					+ response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
			// Any status other than 200 closes the entity stream to release the connection. It
			// then throws an IOException with the reason phrase, which the catch below only logs.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// The buffered body is decoded with the platform default charset.
				String responseString = out.toString();
				info("Receive " + responseString);
				apiResponse = gson.fromJson(responseString, ApiResponse.class);
			} else {
				// Closes the connection.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			// Exceptions are printed to standard output and swallowed, so the task always
			// completes and the UI sees only a null result.
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} finally {
			// Runs on every path and shuts down the client built for this single request. Each
			// call creates a new one.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}

	private void info(String msg) {
		Log.i(activity.getString(R.string.app_name), msg);
	}

}
