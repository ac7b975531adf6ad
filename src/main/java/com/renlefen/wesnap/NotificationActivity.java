/*
 * Shows the user's notifications as a list of rows, filling it first from a cached JSON response
 * kept in the account details and then from a fresh list delivered by local broadcast. Both paths
 * write into the shared notifications list and then call redrawNotificationContainer, which builds
 * one row per entry through NotificationAdapter and counts unread entries using Database. The two
 * receivers are registered in onCreate and unregistered in onDestroy. Opening the screen also
 * resets the account's unread notification count.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.renlefen.wesnap.Adapter.NotificationAdapter;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.asynctask.AsyncRequestNotification;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationActivity extends SherlockFragmentActivityController implements
		View.OnClickListener {
	
	private LinearLayout llTitleBar, llNotificationsContainer;
	public static final String ACTION_UPDATE_NOTIFICATIONS = "update_notifications";
	private TextView tvNotificationCount;
	private ProgressBar progressDialogNotification;
	private List<Notification> notifications = new ArrayList<Notification>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The no-title feature has to be requested before setContentView adds any content to the
		// window.
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		titleBarHidden = true;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification);

		// Views must be looked up before loadNotifications, because the cached path may hide the
		// progress bar and redraw the container straight away.
		assignInterfaceVariables();
		loadNotifications();
		llTitleBar.setOnClickListener(this);
		registerLocalReceiver(notificationsBroadcastReceiver, ACTION_UPDATE_NOTIFICATIONS);
		// Reacts to "notification_updated" broadcasts, which can trigger a full reload.
		registerLocalReceiver(notificationUpdatedBroadcastReceiver, "notification_updated");
		AccountUtil.resetUnreadNotifCount(this);
	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterLocalReceiver(notificationsBroadcastReceiver);
		unregisterLocalReceiver(notificationUpdatedBroadcastReceiver);
	}

	public void assignInterfaceVariables() {

		llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
		llNotificationsContainer = (LinearLayout) findViewById(R.id.llNotificationsContainer);
		tvNotificationCount = (TextView) findViewById(R.id.tvNotificationCount);
		progressDialogNotification = (ProgressBar) findViewById(R.id.progressDialogNotification);

	}
	
	/**
	 * The cache gives an immediate list; the network request is started afterwards, and this
	 * activity takes its fresh list only from the ACTION_UPDATE_NOTIFICATIONS broadcast.
	 */
	private void loadNotifications() {
		loadCachedNotifications();
		new AsyncRequestNotification(this).execute("");
	}
	
	private void loadCachedNotifications() {
		String cachedNotificationStr = AccountUtil.getDetail(this, "latest_notification_list");
    	// A null or empty value means nothing is cached, so the progress bar stays visible until a
    	// broadcast arrives.
    	if(cachedNotificationStr != null && !cachedNotificationStr.equals("")) {
    		try {
        		ApiResponse cachedResponse = new Gson().fromJson(cachedNotificationStr, ApiResponse.class);
        		if(cachedResponse.NotificationList != null && !cachedResponse.NotificationList.isEmpty()) {
        			notifications.clear();
        			notifications.addAll(cachedResponse.NotificationList);
            		if(notifications.size() > 0) {
            			hide(progressDialogNotification);
            			redrawNotificationContainer();
            		}
        		}
        	} catch(Exception e) {
        		e.printStackTrace(System.out);
        		// If parsing fails, the cached value is overwritten with an empty string, so the
        		// next load skips it instead of failing again.
        		AccountUtil.updateDetail(this, "latest_notification_list", "");
        	}
    	}
	}
	
	private void hide(View...views) {
		for(View view : views) {
			view.setVisibility(View.GONE);
		}
	}
	
	private void show(View...views) {
		for(View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the list from scratch: the count and container are hidden and all old rows removed,
	 * then rows are added and both are shown again only if there is something to show.
	 */
	private void redrawNotificationContainer() {
		hide(tvNotificationCount, llNotificationsContainer);
		llNotificationsContainer.removeAllViews();
		
		NotificationAdapter adapter = new NotificationAdapter(this, notifications);
		
		int totalUnreadCount = 0;
		
		for(int i = 0; i < notifications.size(); i++) {
			boolean isRead = Database.isNotificationRead(this, notifications.get(i).ID);
			
			if(!isRead) {
				totalUnreadCount++;
			} else if(totalUnreadCount < 7 && i > 7) {
				break;
			}
			
			// With no view to reuse and no parent, the adapter builds a fresh row for each entry.
			View rowView = adapter.getView(i, null, null);
			llNotificationsContainer.addView(rowView);
		}
		
		if(!notifications.isEmpty()) {
			show(llNotificationsContainer);
			// The count label reads, for example, "(3)", and stays hidden when every shown entry
			// is read.
			if(totalUnreadCount > 0) {
				tvNotificationCount.setText("(" + totalUnreadCount + ")");
				show(tvNotificationCount);
			}
		}
		
	}
	
	private BroadcastReceiver notificationUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only updates whose type is not "message_read" cause a reload.
			if(!"message_read".equals(intent.getStringExtra("notifType"))) {
				loadNotifications();
			}
		}
	};
	
	private BroadcastReceiver notificationsBroadcastReceiver = new BroadcastReceiver() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The spinner is hidden on every broadcast; a missing or empty list leaves the current
			// rows untouched.
			hide(progressDialogNotification);
			
			ArrayList<Notification> newNotifications = (ArrayList<Notification>) intent.getSerializableExtra("notifications");
			if(newNotifications != null && !newNotifications.isEmpty()) {
			
				// The fresh list replaces anything loaded from the cache rather than being
				// appended to it.
				notifications.clear();
				notifications.addAll(newNotifications);
				
				// Drop notifications of type 12 from the list
				Iterator<Notification> iter = notifications.iterator();
				while(iter.hasNext()) {
					Notification thisNotif = iter.next();
					if(thisNotif.TypeId == 12) {
						iter.remove();
					}
				}
				
				redrawNotificationContainer();
			}

		}
	};
	
	@Override
	public void onClick(View v) {
		// Tapping the title bar closes the screen.
		if(v == llTitleBar) {
			finish();
		}
	}
	
}
