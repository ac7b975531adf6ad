/*
 * Approves a pending friend request from one user. doInBackground builds a ContactsUpload from the
 * stored auth_key and that username, posts it as JSON and parses the reply. On status code 0,
 * onPostExecute shows a success popup naming the user and sends two local broadcasts,
 * "user_added_as_friend" then "friend_request_removed", both carrying the username so friend lists
 * and request lists can update. A null reply or a non-zero code shows the generic failure prompt.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Prompter;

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

public class AsyncApproveFriendRequest extends AsyncTask<String, Integer, ApiResponse> {

    private Activity context;
    /**
     * Identifies the request to the server and to the broadcast receivers.
     */
    private String username;
    /**
     * Display name only, put in place of "#name" in the success text.
     */
    private String name;
    private ProgressDialog pd;

    public AsyncApproveFriendRequest(Activity context, String username, String name) {
        this.context = context;
        this.username = username;
        this.name = name;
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
        
        if (result != null && result.Status != null && result.Status.Code == 0){
        	String msg = context.getString(R.string.accepted_friend_request);
        	msg = msg.replace("#name", name);
        	
			String[] buttons = new String[]{context.getString(R.string.ok)};
			final CustomPopupDialog dialog = new CustomPopupDialog(context, context.getString(R.string.success), msg, buttons);
			// One listener for the single OK button, at the same index.
			OnClickListener[] listeners = new OnClickListener[]{
				new OnClickListener() {
		            public void onClick(View v) {
		            	dialog.dismiss();
		            }
		        }
			};
		    dialog.assignOnClick(listeners);
		    dialog.show();
		    
		    // The friend is added before the request is removed. Both events go out only after a
		    // confirmed code 0.
		    Intent intent = new Intent("user_added_as_friend");
		    intent.putExtra("username", username);
	    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	    	// A second Intent with its own action. It carries the same username extra so the
	    	// receiver can find the matching request row.
	    	intent = new Intent("friend_request_removed");
		    intent.putExtra("username", username);
	    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }else{
        	Prompter.promptUnableProcess(context);
        }
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
    	ApiResponse result = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();   
		HttpPost httppost = new HttpPost("http://api.photoapp.example/api/user/friend/approve");
		try{
			ContactsUpload contact = new ContactsUpload();
			// auth_key is read when the task runs, not when it is built.
			contact.auth = AccountUtil.getDetail(context, "auth_key");
			contact.username = username;
			String json = gson.toJson(contact);
			
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			
			info("Parcelling approval for : "+username);
			HttpResponse httpResponse = httpclient.execute(httppost);
			info("Response code is "+httpResponse.getStatusLine().getStatusCode());
		    StatusLine statusLine = httpResponse.getStatusLine();
		    // A non-200 reply closes the stream and throws. The catch below turns it into a null
		    // result and the failure prompt.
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
            
            result = gson.fromJson(responseString, ApiResponse.class);
			
		}catch (ClientProtocolException e){
	        e.printStackTrace(System.out);
	    }catch (IOException e){
	    	e.printStackTrace(System.out);
	    }catch (Exception e){
	        e.printStackTrace(System.out);
	    }finally{
	    	// Shuts the client down on success and on every caught failure.
	    	httpclient.getConnectionManager().shutdown();
	    }
		return result;
    }
    
	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
