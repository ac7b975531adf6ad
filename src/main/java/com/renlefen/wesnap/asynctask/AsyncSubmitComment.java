/*
 * Posts a comment to the server as JSON and reports the outcome through a local broadcast.
 * doInBackground serializes the CommentForm with Gson and posts it with a new Apache HttpClient.
 * On HTTP 200 it parses the body into an ApiResponse; any other status or exception leaves the
 * result null. onPostExecute runs on the UI thread and maps that result to an actionCode. On
 * success it writes the server's comment id into the Comment object the caller passed in. The
 * broadcast carries the snap id and timestamp so a receiver can find the matching pending comment.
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
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.apiobject.CommentForm;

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
import org.apache.http.protocol.HTTP;

public class AsyncSubmitComment extends AsyncTask<String, Integer, ApiResponse> {
    private Context context;
    /**
     * The form that is serialized as the request body.
     */
    private CommentForm comment;
    private long snapId;
    /**
     * Not sent to the server; it is only echoed in the broadcast so the receiver can identify
     * which submission finished.
     */
    private long timestamp;
    /**
     * May be null; when it is set, this caller-owned object is changed in place on success.
     */
    private Comment theComment;

    public AsyncSubmitComment(Context context, CommentForm comment, long snapId, long timestamp, Comment theComment) {
        this.context = context;
        this.comment = comment;
        this.snapId = snapId;
        this.timestamp = timestamp;
        this.theComment = theComment;
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        super.onPostExecute(result);
        Intent broadcastIntent = new Intent(CommentForm.class.getSimpleName());
        broadcastIntent.putExtra("snapId", snapId);
        broadcastIntent.putExtra("timestamp", timestamp);
        // A null result covers both a thrown exception and a non-200 reply, and both are reported
        // as actionCode 1.
        if (result == null) {
            broadcastIntent.putExtra("actionCode", 1);
        } else {
            // Status 0 gives actionCode 0, codes 1 and 2 both give 2, and any other code gives 1;
            // e.g. status 7 is reported as 1.
            switch (result.Status.Code) {
                case 0:
                    // Assigning the id here, on the UI thread, happens before the broadcast is
                    // sent, so the receiver already sees the updated id.
                    if (theComment != null)
                        theComment.ID = result.commentId;
                    broadcastIntent.putExtra("actionCode", 0);
                    break;

                case 1:
                    broadcastIntent.putExtra("actionCode", 2);
                    break;
                case 2:
                    broadcastIntent.putExtra("actionCode", 2);
                    break;
                default:
                    broadcastIntent.putExtra("actionCode", 1);
                    break;

            }
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
    }

    @Override
    protected ApiResponse doInBackground(String... params) {
        ApiResponse
                apiResponse = null;
        Gson gson = new Gson();
        // A new client is created for each submission and shut down in the finally block, so no
        // connection is kept between calls.
        HttpClient httpclient = new DefaultHttpClient();

        HttpPost httppost = new HttpPost("http://api.example/api/snap/comment");
        try {
            String jsonContent = gson.toJson(comment);

            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            httppost.setEntity(new StringEntity(jsonContent,
                    HTTP.UTF_8));
            info("Parcelling comment request");
            HttpResponse response = httpclient.execute(httppost);
            info("Response code is " + response.getStatusLine().getStatusCode());

            StatusLine statusLine = response.getStatusLine();
            // Only an HTTP 200 reply is parsed, and every other status goes to the exception path.
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                String responseString = out.toString();
                info("Receive " + responseString);
                apiResponse= gson.fromJson(responseString,ApiResponse.class);
            } else{
                //Closes the connection.
                response.getEntity().getContent().close();
                // The thrown IOException is caught by the handler below, so a non-200 reply ends
                // with a null result.
                throw new IOException(statusLine.getReasonPhrase());
            }


        } catch (ClientProtocolException e) {
            e.printStackTrace(System.out);
        } catch (IOException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        } finally {
            // Runs on success and failure alike, releasing the client's connections.
            httpclient.getConnectionManager().shutdown();
        }
        return apiResponse;
    }

    private void info(String message) {
        // Logs under the app name string resource as the tag, which needs a valid context.
        Log.i(context.getString(R.string.app_name), message);
    }

}
