/*
 * Creates a group and reports the outcome through a local broadcast, not a dialog of its own.
 * doInBackground posts the GroupForm as JSON while a spinner is showing. onPostExecute maps the
 * reply to an int extra actionCode: 1 for success, 3 for server codes 1 and 2, and 2 for
 * everything else, including a null reply. The receiver must decide what to show the user.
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
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupForm;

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

public class AsyncCreateGroup extends AsyncTask<String, Integer, ApiResponse>{

	private ProgressDialog pd;
	private Context context;
	private GroupForm form;
	
	public AsyncCreateGroup(Context context, GroupForm form){
		this.context = context;
		this.form = form;
	}
	
	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(context.getString(R.string.loading));
	    pd.setCancelable(false);
	    pd.show();
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		pd.dismiss();
		// The action is Group's simple class name, "Group", so receivers must register for that
		// exact string.
		Intent intent = new Intent(Group.class.getSimpleName());
		// A null reply or missing Status counts as a generic failure (actionCode 2).
		if(result == null || result.Status == null){
			intent.putExtra("actionCode", 2);
		}else{
			switch(result.Status.Code){
			case 0:
				intent.putExtra("actionCode", 1);
				// On success the id is sent as a long. A missing groupId is sent as 0, so
				// receivers cannot tell a missing id from an id of 0. Example: groupId 57 gives
				// actionCode 1 and groupId 57.
				intent.putExtra("groupId", result.groupId == null ? 0 : result.groupId.longValue());
				break;
			// Server codes 1 and 2 share actionCode 3, so the receiver cannot tell them apart.
			case 1:
			case 2:
				intent.putExtra("actionCode", 3);
				break;
			default:
				intent.putExtra("actionCode", 2);
				break;
			}
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.photoshare.example/api/group/create");
		try {
			String jsonContent = gson.toJson(form);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling create group request");
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			StatusLine statusLine = response.getStatusLine();
	        // Only a 200 reply is parsed. Otherwise the body is closed and an IOException is
	        // thrown to the catch below, leaving apiResponse null.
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
			// Shuts the client down whether the request succeeded or failed.
			httpclient.getConnectionManager().shutdown();
		}
		return apiResponse;
	}
	
	private void info(String msg) {
		Log.i(context.getString(R.string.app_name), msg);
	}
}
