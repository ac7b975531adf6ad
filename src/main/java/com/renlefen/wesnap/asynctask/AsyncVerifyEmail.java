/*
 * Asks the server whether an email address can be used and reports the answer to the
 * LoginCreateAccount screen by local broadcast. The broadcast's action string is that class's
 * simple name. doInBackground sends a GET with the URL-encoded address through HttpUtil, and
 * onPostExecute maps the result to an action extra.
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

public class AsyncVerifyEmail extends AsyncTask<String, Integer, ApiResponse>{

	private Context context;
	private String email;
	
	public AsyncVerifyEmail(Context context, String email){
		this.context = context;
		this.email = email;
	}
	
	@Override
	protected void onPostExecute(ApiResponse result) {
		super.onPostExecute(result);
		// The outcome goes in the "action" extra, not the intent action: code 4 gives
		// duplicate_email, 0 gives email_ok, and any other code or a null result gives
		// email_not_ok.
		Intent broadcastIntent = new Intent(LoginCreateAccount.class.getSimpleName());
		if(result != null){
			if(result.Status.Code == 4){
				broadcastIntent.putExtra("action", "duplicate_email");
			}else if(result.Status.Code == 0){
				broadcastIntent.putExtra("action", "email_ok");
			}else{
				broadcastIntent.putExtra("action", "email_not_ok");
			}
		}else{
			broadcastIntent.putExtra("action", "email_not_ok");
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
	}
	
	@Override
	protected ApiResponse doInBackground(String... params) {
		ApiResponse apiResponse = null;
		try{
			String encodedEmail = email == null ? null : URLEncoder.encode(email, "UTF-8");
			String url = "http://api.example/api/user/email?email=" + encodedEmail;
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
