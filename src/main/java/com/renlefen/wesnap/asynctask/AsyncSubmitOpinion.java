/*
 * Submits a user's opinion on a snap to the server in the background and announces the outcome
 * through a local broadcast instead of a dialog. doInBackground serializes the Opinion with Gson,
 * posts it and parses the ApiResponse. onPostExecute then sends an Intent whose action is the
 * simple class name of Opinion, carrying the snap id, the submitted response and an actionCode.
 * Receivers registered for that action with LocalBroadcastManager decide how to update the UI. No
 * progress dialog is shown, so the task runs without blocking the screen.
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
import com.renlefen.wesnap.apiobject.Opinion;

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

public class AsyncSubmitOpinion extends AsyncTask<String, Integer, ApiResponse> {

    private Context context;
    private Opinion opinion;

    public AsyncSubmitOpinion(Context context, Opinion opinion) {
        this.context = context;
        this.opinion = opinion;
    }

    // 2. onPostExecute() use the result of background method
    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        
    	//======= Start of broadcast code
        Intent intent = new Intent(Opinion.class.getSimpleName());
    	// Extras echo the request so a receiver can match the broadcast to the snap and value it
    	// changed.
    	intent.putExtra("snapId", opinion.snapId);
    	intent.putExtra("newOpinion", opinion.respond);
    	
    	// actionCode is 0 for status 0, 2 for status 1 or 2, and 1 for a null result or any other
    	// code; status 5 gives 1, the same as a network failure.
    	if (result == null){
    		intent.putExtra("actionCode", 1);
    	}else{
	    	switch (result.Status.Code){
				case 0: // success
					intent.putExtra("actionCode", 0);
					break;
				case 1:
				case 2:
					intent.putExtra("actionCode", 2);
					break;
				default:
					intent.putExtra("actionCode", 1);
					break;
	    	}
    	}
    	// Only receivers in this app's process get the broadcast, whatever the outcome.
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	// End of broadcast code =======
    }

    // 3. doInBackground() is used for heavy background processing
    @Override
    protected ApiResponse doInBackground(String... params) {
    	// Null unless the post succeeds with 200 and the body parses, which onPostExecute reads as
    	// actionCode 1.
    	ApiResponse result = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();   
		HttpPost httppost = new HttpPost("http://api.photoapp.example/api/snap/support");
		try{
			String json = gson.toJson(opinion);
			
	        httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			
			info("Parcelling opinion request");
			HttpResponse httpResponse = httpclient.execute(httppost);
			info("Response code is "+httpResponse.getStatusLine().getStatusCode());
		    StatusLine statusLine = httpResponse.getStatusLine();
		    // Non-200 replies close the body and throw, so they end up as a null result.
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
	    	// Runs on every path, releasing the connections of this per-call client.
	    	httpclient.getConnectionManager().shutdown();
	    }
		return result;
    }

	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
