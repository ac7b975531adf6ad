/*
 * Registers a new account by posting the registration form as JSON on a background thread, then
 * reports the outcome through a local broadcast. doInBackground sends the request and parses a 200
 * reply into an ApiResponse. When the reply's status code is 0, it saves the returned auth key,
 * name, username and email through AccountUtil before returning. onPostExecute runs on the main
 * thread, maps the server status to an action code on the "registration_status" broadcast, and
 * then starts a group sync. Any network or parse failure leaves the result null, which receivers
 * see as action code 2.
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
import com.renlefen.wesnap.apiobject.Registration;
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

public class AsyncRegistration extends AsyncTask<String, Integer, ApiResponse> {
	private Context context;
	/**
	 * Gson serializes this form whole, so its field names become the keys of the JSON request
	 * body.
	 */
	private Registration registrationRequest;

	public AsyncRegistration(Context context, Registration registrationRequest) {
		this.context = context;
		this.registrationRequest = registrationRequest;
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
    	Intent broadcastIntent = new Intent("registration_status");
    	
		// A null result means the request or parsing failed. Server code 0 maps to action 0, code
		// 5 to action 3, and every other code, like the null case, to action 2.
		if(result != null && result.Status != null){
			switch(result.Status.Code){
			case 0:
	    		broadcastIntent.putExtra("extra_action_code", 0);
				break;
			case 5:
	    		broadcastIntent.putExtra("extra_action_code", 3);
				break;
			default:
	    		broadcastIntent.putExtra("extra_action_code", 2);
				break;
			}
		}else{
    		broadcastIntent.putExtra("extra_action_code", 2);
		}
    	
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
		// The group sync starts after every registration attempt, including failed ones, and uses
		// the same context.
		new AsyncSyncGroups(context).execute("");
	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.photoshare.example/api/login/register");
		try {
			// Bundle json registration parameter to http post entity
			String jsonContent = gson.toJson(registrationRequest);
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(jsonContent, "UTF-8"));
			info("Parcelling registration request");
			
			// Obtain and scrap the response from server
			HttpResponse response = httpclient.execute(httppost);
			info("Response code is " + response.getStatusLine().getStatusCode());
			
			StatusLine statusLine = response.getStatusLine();
	        // Only HTTP 200 is parsed. Any other status closes the entity stream and throws, so
	        // the IOException catch below leaves apiResponse null.
	        if(statusLine.getStatusCode() == HttpStatus.SC_OK){
	            ByteArrayOutputStream out = new ByteArrayOutputStream();
	            response.getEntity().writeTo(out);
	            out.close();
	            String responseString = out.toString();
	            info("Received registration response");
	            apiResponse = gson.fromJson(responseString, ApiResponse.class);
	            if(apiResponse.Status.Code == 0){
	            	
	            	// Store account details as user is successfully registered
		    		String authKey = apiResponse.user.AuthKey;
		    		String name = apiResponse.user.Name;
		    		String username = apiResponse.user.Username;
		    		String email = apiResponse.user.Email;
		    		
		    		// These details are stored on the background thread before onPostExecute
		    		// broadcasts code 0, so receivers of that code can already read the auth key.
		    		AccountUtil.updateDetail(context, "auth_key", authKey);
		    		AccountUtil.updateDetail(context, "name", name);
		    		AccountUtil.updateDetail(context, "username", username);
		    		AccountUtil.updateDetail(context, "email", email);
	            }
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
			// Shutting down the connection manager in finally frees the client's connections on
			// every path, including after a caught exception.
			httpclient.getConnectionManager().shutdown();
		}
		
		return apiResponse;
	}
	
	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
