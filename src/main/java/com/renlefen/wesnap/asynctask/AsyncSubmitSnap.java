/*
 * Creates a snap on the server from a SnapForm in the background, showing a spinner while it runs.
 * It reports the outcome through a local broadcast on the "snap_posted" action. doInBackground
 * posts the form as JSON and parses the reply into an ApiResponse. onPostExecute dismisses the
 * spinner and maps the result to an actionCode extra. The codes are numbered differently from the
 * opinion task's, so receivers must read them for this action only.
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
import com.renlefen.wesnap.apiobject.SnapForm;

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

public class AsyncSubmitSnap extends AsyncTask<String, Integer, ApiResponse> {

    /**
     * The spinner is built on this context, so it has to be one that can host a dialog window.
     */
    private Context context;
    private SnapForm snap;
    private ProgressDialog pd;

    public AsyncSubmitSnap(Context context, SnapForm snap) {
        this.context = context;
        this.snap = snap;
    }

    // 1. onPreExecute() used for setting up the UI (like showing progress bars,
    // creating dialogs, etc...) and will be run in the UI thread,
	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(context.getString(R.string.submitting_snap));
		// Non-cancelable: the spinner stays until onPostExecute dismisses it, whatever the
		// outcome.
		pd.setCancelable(false);
		pd.show();
	}
    
    // 2. onPostExecute() use the result of background method
    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        // Dismissed before the broadcast, so receivers never see the spinner still up.
        pd.dismiss();
        
        //======= Start of broadcast code
        Intent intent = new Intent("snap_posted");
    	// actionCode is 1 for status 0, 3 for status 1 or 2, and 2 for a null result or any other
    	// code; a timeout returns null and broadcasts 2.
    	if (result == null){
    		intent.putExtra("actionCode", 2);
    	}else{
	    	switch (result.Status.Code){
				case 0: // success
					intent.putExtra("actionCode", 1);
					break;
				case 1:
				case 2:
					intent.putExtra("actionCode", 3);
					break;
				default:
					intent.putExtra("actionCode", 2);
					break;
	    	}
    	}
    	
    	// Only in-process receivers for "snap_posted" get this; the Intent carries just the code,
    	// no snap data.
    	LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    	// End of broadcast code =======
    }
    

    // 3. doInBackground() is used for heavy background processing
    @Override
    protected ApiResponse doInBackground(String... params) {
    	// Null unless the request returns 200 and the body parses as an ApiResponse.
    	ApiResponse result = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();   
		HttpPost httppost = new HttpPost("http://api.photoapp.example/api/snap/create");
		try{
			String json = gson.toJson(snap);
	        httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			
			info("Parcelling snap request");
			HttpResponse httpResponse = httpclient.execute(httppost);
			info("Response code is "+httpResponse.getStatusLine().getStatusCode());
		    StatusLine statusLine = httpResponse.getStatusLine();
		    // Any status other than 200 closes the body and throws, so the result stays null.
		    if(statusLine.getStatusCode() != HttpStatus.SC_OK){
		    	InputStream content = httpResponse.getEntity().getContent();
		    	content.close();
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		        
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads the full body into memory before Gson parses it from a String.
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
	    	// Always shuts down the client built for this request, success or failure.
	    	httpclient.getConnectionManager().shutdown();
	    }
		return result;
    }

	private void info(String message){
		Log.i(context.getString(R.string.app_name), message);
	}
}
