/*
 * Adds members to a group: posts a GroupMemberInvitationForm as JSON while a spinner the user
 * cannot cancel is showing. On status code 0, onPostExecute sends a local "member_added" broadcast
 * so receivers in the app can refresh. On anything else it shows the generic failure prompt.
 * Network, non-200 and parse errors all make doInBackground return null, which counts as failure.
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
import com.renlefen.wesnap.apiobject.GroupMemberInvitationForm;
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

public class AsyncAddGroupMember extends AsyncTask<String, Integer, ApiResponse>{
	/**
	 * Used for the ProgressDialog, the broadcast and the prompt. Showing the dialog needs a
	 * context that has a window, such as an Activity.
	 */
	private Context context;
	private GroupMemberInvitationForm form;
	private ProgressDialog pd;
	
	public AsyncAddGroupMember(Context context, GroupMemberInvitationForm form) {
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
		// Result and Status are checked before Code is read, so a null reply falls to the prompt
		// instead of throwing.
		if(result != null && result.Status != null && result.Status.Code == 0){
			// The intent has no extras, so receivers learn only that some member was added, not
			// which one.
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("member_added"));
		}else{
			Prompter.promptUnableProcess(context);
		}
	}

	@Override
	protected ApiResponse doInBackground(String... arg0) {
		ApiResponse apiResponse = null;
		
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://api.photoshare.example/api/group/add");
		try {
			String jsonContent = gson.toJson(form);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling add member request");
			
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
			// Shuts the client down whether the post succeeded or threw.
			httpclient.getConnectionManager().shutdown();
		}
		
		return apiResponse;
	}
	
	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
