/*
 * Deletes the friendship or pending request with one user on the server while a non-cancelable
 * spinner blocks the screen. onPreExecute shows the spinner, and doInBackground posts the stored
 * auth key and the username as JSON, returning the parsed reply or null after any failure.
 * onPostExecute dismisses the spinner. On code 0 it resets the optional row button and model and
 * sends two local broadcasts carrying the username; otherwise it prompts. With the two-argument
 * constructor, button and model stay null, so only the broadcasts happen.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.widget.CustomFontButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncDeleteFriendRequest extends AsyncTask<String, Integer, ApiResponse> {

    private Activity context;
    private String username;
    private CustomFontButton button;
    private UserFriendModel model;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; both callbacks run on the UI thread.
     */
    private ProgressDialog pd;

    public AsyncDeleteFriendRequest(Activity context, String username) {
        this.context = context;
        this.username = username;
    }

    /**
     * Use this constructor when a row's button and model should change on success. The button must
     * be non-null whenever the model is, because only the model is checked before both are used.
     */
    public AsyncDeleteFriendRequest(Activity context, String username, CustomFontButton button, UserFriendModel model) {
        this(context, username);
        this.button = button;
        this.model = model;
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
        // Dismissed before any branch, so the spinner closes whether the request worked or not.
        pd.dismiss();
        
        if (result != null && result.Status != null && result.Status.Code == 0){
        	// Puts the search row back to "add", as MyFriendsFragment draws it
        	if (model != null){
        		model.FriendStatus = false;
        		button.setText(context.getString(R.string.add));
        		button.setBackgroundResource(R.drawable.bg_friend_unfriend_btn);
        		// Pressed and focused states draw white text and the plain enabled state draws
        		// green. ColorStateList takes the first state set that matches, so a pressed
        		// button stays white.
        		button.setTextColor(new ColorStateList(new int[][]{
        				new int[]{android.R.attr.state_pressed},
        				new int[]{android.R.attr.state_focused},
        				new int[]{android.R.attr.state_enabled}},
        				new int[]{Color.WHITE, Color.WHITE, Color.parseColor("#62df9b")}));
        	}
        	
		    // Both actions carry the same username, so a screen listening for either one can drop
		    // that user.
		    Intent intent = new Intent("user_unfriend");
		    intent.putExtra("username", username);
	    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	    	intent = new Intent("friend_request_removed");
		    intent.putExtra("username", username);
	    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }else{
        	// Reached on a null result (any network, status or parse failure) and on any nonzero
        	// code.
        	Prompter.promptUnableProcess(context);
        }
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
    	ApiResponse result = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();   
		HttpPost httppost = new HttpPost("http://api.photoapp.example/api/user/friend/delete");
		try{
			// ContactsUpload serves as the request body, with just auth and username set.
			ContactsUpload contact = new ContactsUpload();
			// The auth key comes from the stored account details.
			contact.auth = AccountUtil.getDetail(context, "auth_key");
			contact.username = username;
			String json = gson.toJson(contact);
			
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			
			info("Parcelling : "+contact.username);
			HttpResponse httpResponse = httpclient.execute(httppost);
			info("Response code is "+httpResponse.getStatusLine().getStatusCode());
		    StatusLine statusLine = httpResponse.getStatusLine();
		    // A non-200 reply closes the body and throws; the catches below leave result null.
		    if(statusLine.getStatusCode() != HttpStatus.SC_OK){
		    	InputStream content = httpResponse.getEntity().getContent();
		    	content.close();
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		        
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            httpResponse.getEntity().writeTo(out);
            out.close();
            String responseString = out.toString();
            info("Receive "+responseString);
            
            // An empty body parses to null, which onPostExecute handles as a failure.
            result = gson.fromJson(responseString, ApiResponse.class);
			
		}catch (ClientProtocolException e){
	        e.printStackTrace(System.out);
	    }catch (IOException e){
	    	e.printStackTrace(System.out);
	    }catch (Exception e){
	        e.printStackTrace(System.out);
	    }finally{
	    	// Runs on every path and releases the client's connections.
	    	httpclient.getConnectionManager().shutdown();
	    }
		return result;
    }
    
	/**
	 * Log tag is the app name, read through the activity.
	 */
	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
