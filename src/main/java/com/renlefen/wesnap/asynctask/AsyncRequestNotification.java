/*
 * Fetches the user's notifications and pushes the filtered list to local listeners as
 * "update_notifications". It is a Runnable rather than an AsyncTask. execute queues it on one
 * static single-thread executor shared by all instances, so queued requests run one after another
 * in order. run does the GET off the UI thread, then hands any non-null response to Broadcaster
 * through runOnUiThread. Broadcaster drops type 12 entries, saves the trimmed response as JSON
 * under an account detail key, and broadcasts the list.
 */
package com.renlefen.wesnap.asynctask;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;

public class AsyncRequestNotification implements Runnable  {
	
    private Activity activity;
    
    /**
     * Static, so every instance shares this single worker thread.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor(); 

	public AsyncRequestNotification(Activity activity) {
        this.activity = activity;
    }

    /**
     * The param argument is ignored. Calling execute twice on one instance simply queues the same
     * Runnable twice, whereas an AsyncTask would refuse a second execute.
     */
    public void execute(String param){
		executor.execute(this);
    }
    
    @Override
    public void run() {
    	doInBackground();
	}
    
    protected void doInBackground() {
        ApiResponse apiResponse = null;

        
        try {
            String authKey = AccountUtil.getDetail(activity, "auth_key");

    		StringBuilder sb = new StringBuilder();
    		sb.append("http://api.photoshare.example");
    		sb.append("/api/user/notification?");
            sb.append("auth=" + authKey);
            String url = sb.toString();

            apiResponse = HttpUtil.executeGetRequest(activity, url);

        } catch (ClientProtocolException e) {
            e.printStackTrace(System.out);
        } catch (IOException e) {
            e.printStackTrace(System.out);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
        
		
		// When the request failed nothing is broadcast, so listeners keep whatever they last
		// received. Broadcaster's empty-list branch is reached only for a non-zero status code or
		// a null list.
		if (apiResponse != null) {
			activity.runOnUiThread(new Broadcaster(apiResponse, activity));
		}
		
    }
    
    private class Broadcaster implements Runnable {
    
    	private ApiResponse result;
    	private Activity activity;
    	
        public Broadcaster(ApiResponse result, Activity activity) {
            this.result = result;
            this.activity = activity;
        }

        @Override
        public void run() {

            Intent intent = new Intent("update_notifications");

            if (result != null && result.Status.Code == 0 && result.NotificationList != null) {
                // Removal goes through the iterator; removing from the list inside a for-each loop
                // would throw ConcurrentModificationException.
                Iterator<Notification> iter = result.NotificationList.iterator();
                while( iter.hasNext() ){
                    Notification thisNotif = iter.next();
                    if(thisNotif.TypeId == 12){
                        iter.remove();
                    }
                }

                Gson gson = new Gson();
                // The whole response is serialized after filtering, so the stored copy also lacks
                // the type 12 entries.
                String notifListJson = gson.toJson(result);
                AccountUtil.updateDetail(activity, "latest_notification_list", notifListJson);
                intent.putExtra("notifications", result.NotificationList);
            }else {
                intent.putExtra("notifications", new ArrayList<Notification>());
            }

            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

        }   	
    }
}
