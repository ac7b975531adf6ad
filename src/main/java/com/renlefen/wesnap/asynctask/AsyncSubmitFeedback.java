/*
 * Sends one feedback message to the server as a JSON POST off the UI thread and reports whether
 * the server accepted it. onPreExecute shows a spinner, doInBackground serializes the
 * FeedbackMessage with Gson, posts it and parses the reply into an ApiResponse, and onPostExecute
 * dismisses the spinner. It then either tells the listener or shows a prompt itself. Any failure
 * in the background step leaves the result null, which counts the same as a non-zero status code.
 * A listener set before the task finishes replaces the built-in prompts.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.FeedbackMessage;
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

public class AsyncSubmitFeedback extends AsyncTask<String, Integer, ApiResponse> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute; it stays null until the task starts.
     */
    private ProgressDialog pd;
    private Activity activity;
    private FeedbackMessage feedback;
    /**
     * Optional; when null, onPostExecute falls back to the Prompter dialogs.
     */
    private OnPostListener listener;

    public AsyncSubmitFeedback(Activity activity, FeedbackMessage feedback) {
        this.activity = activity;
        this.feedback = feedback;
    }

    // 1. onPreExecute() used for setting up the UI (like showing progress bars,
    // creating dialogs, etc...) and will be run in the UI thread,
    @Override
    protected void onPreExecute() {
        // Create Progress Dialog without defining Max value
        pd = new ProgressDialog(activity);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage(activity.getString(R.string.submit_feedback));
        // Only onPostExecute closes the spinner, so the user cannot dismiss it while the request
        // is in flight.
        pd.setCancelable(false);
        pd.show();
    }

    // 2. onPostExecute() use the result of background method
    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        pd.dismiss();
        
        if (listener != null){
        	// Success needs a parsed response with status code 0; a null result from a network or
        	// parse failure gives false, and so does code 3.
        	listener.onPosted(result != null && result.Status.Code==0);
        }else{
	        if (result != null && result.Status.Code==0){
	        	Prompter.promptFeedbackSent((Activity)activity);
	        }else{
	        	Prompter.promptUnableProcess((Activity)activity);
	        }
        }
    }

    // 3. doInBackground() is used for heavy background processing
    @Override
    protected ApiResponse doInBackground(String... params) {
    	// Stays null unless every step through Gson parsing completes, so a null return means a
    	// failure of any kind.
    	ApiResponse result = null;
		Gson gson = new Gson();
		HttpClient httpclient = new DefaultHttpClient();   
		HttpPost httppost = new HttpPost("http://api.photoapp.example/api/feedback");
		try{
			String json = gson.toJson(feedback);
			
			httppost.setHeader("Accept", "application/json");
			httppost.setHeader("Content-type", "application/json");
			httppost.setEntity(new StringEntity(json, "UTF-8"));
			
			info("Parcelling feedback request");
			HttpResponse httpResponse = httpclient.execute(httppost);
			info("Response code is "+httpResponse.getStatusLine().getStatusCode());
		    StatusLine statusLine = httpResponse.getStatusLine();
		    // Any status other than 200 closes the body stream and throws, so the catch below logs
		    // it and null is returned.
		    if(statusLine.getStatusCode() != HttpStatus.SC_OK){
		    	InputStream content = httpResponse.getEntity().getContent();
		    	content.close();
		        throw new IOException(statusLine.getReasonPhrase());
		    }
		        
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Buffers the whole body in memory before decoding; toString() on the stream uses the
            // platform default charset.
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
	    	// Runs on success and failure alike, releasing the connections of the client built for
	    	// this one call.
	    	httpclient.getConnectionManager().shutdown();
	    }
		return result;
    }
    
    public void setListener(OnPostListener listener){
    	this.listener = listener;
    }

    /**
     * Lets callers handle the outcome themselves; isSuccess is true only for status code 0.
     */
    public interface OnPostListener{
    	public void onPosted(boolean isSuccess);
    }
    
	private void info(String message){
		Log.i(activity.getString(R.string.app_name), message);
	}
}
