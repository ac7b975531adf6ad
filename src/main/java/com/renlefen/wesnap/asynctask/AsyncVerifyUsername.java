/*
 * Checks with the server whether a username is free and tells LoginCreateAccount through a local
 * broadcast named after that class. doInBackground GETs with the URL-encoded username and returns
 * null after any failure. onPostExecute always broadcasts exactly one of three actions.
 */
package com.renlefen.wesnap.asynctask;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.renlefen.wesnap.LoginCreateAccount;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.client.ClientProtocolException;

public class AsyncVerifyUsername extends AsyncTask<String, Integer, ApiResponse>{

	private Context context;
	private String username;
	
	public AsyncVerifyUsername(Context context, String username){
		this.context = context;
		this.username = username;
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		Intent broadcastIntent = new Intent(LoginCreateAccount.class.getSimpleName());
		// Code 5 means the username is taken and 0 means it is free. A null result, a missing
		// status or any other code sends the fail action.
		if(result != null && result.Status != null && result.Status.Code == 5){
			broadcastIntent.putExtra("action", LoginCreateAccount.ACTION_USERNAME_DUP);
		}else if(result != null && result.Status != null && result.Status.Code == 0){
			broadcastIntent.putExtra("action", LoginCreateAccount.ACTION_USERNAME_OK);
		}else{
			broadcastIntent.putExtra("action", LoginCreateAccount.ACTION_USERNAME_FAIL);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		try{
			// Encoding keeps spaces and & from breaking the query; for example, "a b&c" is sent as
			// a+b%26c.
			String encodedUsername = username == null ? null : URLEncoder.encode(username, "UTF-8");
			String url = "http://api.example/api/user/username?username=" + encodedUsername;
			apiResponse = HttpUtil.executeGetRequest(context, url);
		}catch(ClientProtocolException e){
			e.printStackTrace(System.out);
		} catch (IOException e) {
			e.printStackTrace(System.out);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return apiResponse;
	}

}
