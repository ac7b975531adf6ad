/*
 * Turns a push broadcast carrying a JSON "notification" extra into local side effects and, when
 * allowed, a status-bar alert. onReceive parses the JSON with Gson, then switches on TypeId to
 * pick the message text, a thumbnail and the screen to open, and may update database counters,
 * start background refreshes or send local broadcasts on the way. A non-empty text bumps the
 * unread notification count. If AccountUtil.canNotify allowed that type and
 * SherlockFragmentActivityController.isInForeground is false, a notification is posted under one
 * fixed id and a tone plays, rate-limited by static state shared across receiver instances.
 * dismissNotifications cancels that same id.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.asynctask.AsyncRequestGroupDetails;
import com.renlefen.wesnap.asynctask.AsyncSyncGroups;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.ViewUtil;

/**
 * Every alert goes through one notification id, so a newer message replaces the older one instead
 * of stacking.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Shared by onReceive and dismissNotifications; notify with this id overwrites, cancel with it
	 * clears.
	 */
	private static final int NOTIFICATION_ID = 888;
    /**
     * Minimum gap between tones in milliseconds, 5 × 1000 = 5000.
     */
    private static final long FIVE_SECONDS = 1000 * 5;
	/**
	 * Static, so it survives across receiver instances in the same process; starting at 0 lets the
	 * first tone play.
	 */
	private static long lastRingingTime = 0;
	/**
	 * Placeholder tokens in the notification string resources. replace inserts each value
	 * literally, so a '$' or '\' in a name or message is shown as is.
	 */
	private final String USERNAME = "#username";
	private final String OWNER = "#owner";
	private final String MESSAGE = "#message";
	private final String TITLE = "#title";
	private final String GROUPNAME = "#groupname";
	/**
	 * Used only by the rename message: GROUPANAME takes the previous group name, GROUPBNAME the
	 * new one.
	 */
	private final String GROUPANAME = "#groupaname";
	private final String GROUPBNAME = "#groupbname";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(context.getString(R.string.app_name), "Gcm received!");
		// Set before any parsing, so a missing or unreadable payload still reports RESULT_OK.
		setResultCode(Activity.RESULT_OK);

		// Only this extra is read; when it is absent the method ends after logging.
		String json = intent.getStringExtra("notification");

		if (json != null) {
			Log.i(context.getString(R.string.app_name), "json : " + json);

			Gson gson = new Gson();
			// Gson fills Notification's fields by JSON key name; an empty string yields null,
			// which the next check handles.
			Notification notif = gson.fromJson(json, Notification.class);
			if (notif != null) {
				
				//prepare default notification details
				boolean alertable = true;
				String title = context.getString(R.string.app_name);
		        String contentText = title;
		        Intent launcher = new Intent(context, Main.class);
				Bitmap thumbImg = null;

				// 64 dp in pixels, used both as the requested thumbnail size and as the minimum
				// large-icon width below.
				int iconFixSize = ViewUtil.dpToPixel(64, context);
				
				//process the notification detail into readable message
		        switch (notif.TypeId){
		        	case 1:
		        		//a snap was posted to a group
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		String myUser = AccountUtil.getDetail(context, "username");
		        		// A snap posted by the current user leaves contentText empty, which skips
		        		// the counters, database updates, broadcast and alert.
		        		if (myUser.equals(notif.ActionUsername)){
		        			//do nothing, the notification is sent by myself
		        			contentText = "";
		        		} else {
		        		
		        			contentText = context.getString(R.string.ntf_post_a_snap);
		        			// String.replace substitutes every occurrence of the token, not only
		        			// the first.
		        			contentText = contentText.replace(USERNAME, notif.ActionUsername);
			        		contentText = contentText.replace(TITLE, notif.Title);
			        		contentText = contentText.replace(GROUPNAME, notif.GroupName);
					        launcher = new Intent(context, SnapDetails.class);
							launcher.putExtra("snapId", notif.SnapId);
							launcher.putExtra("cameFromNotification", true);
							
							// Database is updated before the broadcast below, so receivers of
							// snap_posted_by_others read the new unread count and update flag.
							Database.increaseGroupUnreadCount(context, notif.GroupId);
							Database.updateGroupNeedUpdate(context, notif.GroupId, true);
							
							Intent intent2 = new Intent("snap_posted_by_others");
							LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
							
				        	// alertable only gates the alert and notification_updated; the unread
				        	// notification count is still incremented further down.
				        	alertable = AccountUtil.canNotify(context, "not_groupactivities");
		        		}
		        		
		        		break;
		        		
		        	case 2:
		        		//user liked my snap
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_liked_your_snap);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		contentText = contentText.replace(TITLE, notif.Title);
		        		launcher = new Intent(context, SnapDetails.class);
						launcher.putExtra("snapId", notif.SnapId);
						launcher.putExtra("cameFromNotification", true);
						
						alertable = AccountUtil.canNotify(context, "not_like");
						
			        	break;
		        		
		        	case 3:
		        		//user commented on a snap
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		String myUsername = AccountUtil.getDetail(context, "username");
		        		// The wording depends on whose snap it is: "your snap" when the current
		        		// user is the target, otherwise the owner's name fills #owner.
		        		if (myUsername.equals(notif.TargetUsername)){
		        			contentText = context.getString(R.string.ntf_commented_on_your_snap);
		        			contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        			contentText = contentText.replace(MESSAGE, notif.Message);
		        		} else {
		        			contentText = context.getString(R.string.ntf_commented_on_post);
		        			contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        			contentText = contentText.replace(OWNER, notif.TargetUsername);
		        			contentText = contentText.replace(MESSAGE, notif.Message);
		        		}
		        		launcher = new Intent(context, SnapDetails.class);
						launcher.putExtra("snapId", notif.SnapId);
						launcher.putExtra("cameFromNotification", true);
						
						alertable = AccountUtil.canNotify(context, "not_comment");
						
						// Sent regardless of alertable, with snapId so a listener can refresh
						// comments for that one snap.
						Intent commentIntent = new Intent("comment_updated");
						commentIntent.putExtra("snapId", notif.SnapId);
						LocalBroadcastManager.getInstance(context).sendBroadcast(commentIntent);
			        	break;
		        	
		        	case 4:
		        		//user mentioned me
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		// No canNotify check in this case, so a mention always alerts when the app
		        		// is in the background.
		        		contentText = context.getString(R.string.ntf_mentioned_you);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		contentText = contentText.replace(MESSAGE, notif.Message);
		        		launcher = new Intent(context, SnapDetails.class);
						launcher.putExtra("snapId", notif.SnapId);
						launcher.putExtra("cameFromNotification", true);
			        	break;
		        	
		        	case 13:
		        		//friend request received
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_friend_request);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		launcher = new Intent(context, ProfileActivity.class);
		        		launcher.putExtra("username", notif.ActionUsername);
		        		
		        		// Requests and acceptances (13 and 14) share the same preference key.
		        		alertable = AccountUtil.canNotify(context, "not_followyou");
			        	break;
		        	
		        	case 14:
		        		//friend request accepted
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_friend_request_accepted);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		launcher = new Intent(context, ProfileActivity.class);
		        		launcher.putExtra("username", notif.ActionUsername);
		        		
		        		alertable = AccountUtil.canNotify(context, "not_followyou");
			        	break;
		        		
		        	case 11:
		        		//group photo changed
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_updated_group_photo);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		contentText = contentText.replace(GROUPNAME, notif.GroupName);
		        		// Opens the group's snap list, passing id and name as the screen's extras.
		        		launcher = new Intent(context, GroupSnaps.class);
						launcher.putExtra("extra_group_id", notif.GroupId);
						launcher.putExtra("extra_title", notif.GroupName);
						
						//refresh the group cache
						new AsyncRequestGroupDetails(context, notif.GroupId).execute(new String[]{""});
						
						alertable = AccountUtil.canNotify(context, "not_groupactivities");

						// Sent right after the details request is started, not after it finishes.
						Intent intent2 = new Intent("group_updated");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
						
			        	break;
			        	
		        	case 10:
		        		//user liked the comment
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_liked_your_comment);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		contentText = contentText.replace(MESSAGE, notif.Message);
		        		launcher = new Intent(context, SnapDetails.class);
						launcher.putExtra("snapId", notif.SnapId);
						launcher.putExtra("cameFromNotification", true);
						
						alertable = AccountUtil.canNotify(context, "not_like");
			        	break;
			        	
		        	case 9:
		        		//group renamed
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_renamed_group);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		// Example: a template containing "#groupaname" and "#groupbname" with
		        		// GroupNamePrev "Trip" and GroupName "Trip 2024" shows the old and new
		        		// names in order.
		        		contentText = contentText.replace(GROUPANAME, notif.GroupNamePrev);
		        		contentText = contentText.replace(GROUPBNAME, notif.GroupName);
		        		launcher = new Intent(context, GroupSnaps.class);
						launcher.putExtra("extra_group_id", notif.GroupId);
						launcher.putExtra("extra_title", notif.GroupName);
						new AsyncRequestGroupDetails(context, notif.GroupId).execute(new String[]{""});
						
						alertable = AccountUtil.canNotify(context, "not_groupactivities");

						Intent renameIntent = new Intent("group_updated");
						LocalBroadcastManager.getInstance(context).sendBroadcast(renameIntent);
						
			        	break;
		        		
		        	case 7:
		        		//user added to a group
		        		AccountUtil.requestGroupSync(context);
		        		// ExtraMessage holds the icon URL for this type; without it thumbImg stays
		        		// null.
		        		if(notif.ExtraMessage!=null){
		        			//the extra message holds the image url for the icon
		        			thumbImg = ImageLoader.getCachedBitmap(context, notif.ExtraMessage, iconFixSize);
		        		}
		        		// myUsername was declared in case 3; the switch body is one scope, so it
		        		// is assigned fresh here before use.
		        		myUsername = AccountUtil.getDetail(context, "username");
		        		if (myUsername.equals(notif.TargetUsername)){
		        			contentText = context.getString(R.string.ntf_invited_to_group);
		        			contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        			contentText = contentText.replace(GROUPNAME, notif.GroupName);
		        			
		        			//sync the groups to pick up the new one
		        			AsyncSyncGroups task = new AsyncSyncGroups(context);
							task.execute(new String[]{""});
		        		} else {
		        			contentText = context.getString(R.string.ntf_joined_group);
		        			// When someone else joined, the joined user's name (TargetUsername),
		        			// not the actor's, fills #username.
		        			contentText = contentText.replace(USERNAME, notif.TargetUsername);
		        			contentText = contentText.replace(GROUPNAME, notif.GroupName);
		        			
		        			//refresh the group cache
		        			new AsyncRequestGroupDetails(context, notif.GroupId).execute(new String[]{""});
		        		}
		        		launcher = new Intent(context, GroupSnaps.class);
						launcher.putExtra("extra_group_id", notif.GroupId);
						launcher.putExtra("extra_title", notif.GroupName);
						
						alertable = AccountUtil.canNotify(context, "not_groupactivities");
			        	break;
			        	
		        	case 12:
		        		//user removed from a group
		        		myUsername = AccountUtil.getDetail(context, "username");
		        		// Removal of the current user drops the group from the cache; removal of
		        		// anyone else refreshes the group instead.
		        		if (myUsername.equals(notif.TargetUsername)){
		        			//I was removed, so drop the group from the local cache
		        			Database.removeGroupCacheById(context, notif.GroupId);
		        		} else {
			        		//refresh the group details
		        			new AsyncRequestGroupDetails(context, notif.GroupId).execute(new String[]{""});
		        		}
		        		
		        		//no need to notify
		        		contentText = "";
			        	break;
			        	
		        	case 15:
		        		//snap shared with me
		        		thumbImg = ImageLoader.getCachedBitmap(context, notif.ActionUserImageURL, iconFixSize);
		        		contentText = context.getString(R.string.ntf_share_with_you);
		        		contentText = contentText.replace(USERNAME, notif.ActionUsername);
		        		
		        		launcher = new Intent(context, SnapDetails.class);
						launcher.putExtra("snapId", notif.SnapId);
						launcher.putExtra("cameFromNotification", true);
						
						// The inbox counter is incremented before the broadcast, so listeners see
						// the new count.
						AccountUtil.incrementUnreadInboxCount(context);
						
						Intent broadcast = new Intent("new_inbox_item");
						// sendBroadcastSync delivers to local receivers immediately, before this
						// call returns.
						LocalBroadcastManager.getInstance(context).sendBroadcastSync(broadcast);
					
			        	break;
			        	
		        	// Unknown TypeId values produce no text, so nothing is counted or shown.
		        	default:
		        		contentText = "";
		        	break;
		        }
				
		        //process notification display
		        if (contentText.length() > 0){
		        	// Counted even when the alert is suppressed or the app is in the foreground.
		        	AccountUtil.incrementUnreadNotifCount(context);
		        	
		        	if (alertable) {
		        		
		        		//create notification only if the app is in background
		        		if (!SherlockFragmentActivityController.isInForeground) {
		        			NotificationManager notificationManager = (NotificationManager) context
									.getSystemService(Context.NOTIFICATION_SERVICE);

							// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
							// replaces its extras, matching the single notification id.
							PendingIntent launchIntent = PendingIntent.getActivity(context, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT);
							int countNotif = AccountUtil.getUnreadNotifCount(context);
							// The count is read after the increment above. Example: the first
							// unread message gives 1 and opens the specific screen; the second
							// gives 2 and opens Main, since the single notification now stands for
							// several.
							if (countNotif > 1) {
								// launch Main when there's more than 1 notification
								Intent aIntent = new Intent(context, Main.class);
								launchIntent = PendingIntent.getActivity(context, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
							}
							android.app.Notification thisNotification = null;
							if (thumbImg == null) {
								thisNotification = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(contentText).setTicker(contentText)
										.setNumber(countNotif).setSmallIcon(R.drawable.ico_notification).setNumber(AccountUtil.getUnreadNotifCount(context))
										.setContentIntent(launchIntent).build();
							} else {
								// Only images narrower than the target are scaled, and they are
								// stretched to a square; wider images are used as they are.
								if (thumbImg.getWidth() < iconFixSize){
									thumbImg = Bitmap.createScaledBitmap(thumbImg, iconFixSize, iconFixSize, true);
								}
								thisNotification = new NotificationCompat.Builder(context).setContentTitle(title).setContentText(contentText).setTicker(contentText)
										.setNumber(countNotif).setSmallIcon(R.drawable.ico_notification).setLargeIcon(thumbImg).setNumber(AccountUtil.getUnreadNotifCount(context))
										.setContentIntent(launchIntent).build();
							}
							// Auto-cancel removes the notification when the user taps it.
							thisNotification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
							notificationManager.notify(NOTIFICATION_ID, thisNotification);

							// The tone plays only when a notification was actually posted.
							playTone(context);
						}
		        		
		        		// Sent whenever the type is alertable, including when the app is in the
		        		// foreground and nothing was posted.
		        		Intent updateIntent = new Intent("notification_updated");
	        			LocalBroadcastManager.getInstance(context).sendBroadcast(updateIntent);
		        	}
		        }
			}
		}
	}

	/**
	 * Plays the default notification sound at most once per five seconds. Example: last tone at
	 * 10000 ms, call at 14000 gives 4000, not over 5000, so silent; a call at 15001 plays.
	 * lastRingingTime is updated before playing, so a failed attempt still starts a new
	 * five-second wait, and any exception from lookup or playback is printed and ignored.
	 */
	private static void playTone(Context context) {
		final Context c = context.getApplicationContext();
		long currentTime = System.currentTimeMillis();
        if (currentTime - lastRingingTime > FIVE_SECONDS) {
        	lastRingingTime = currentTime;
			try {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(c.getApplicationContext(),
						notification);
				r.play();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
        }
	}

	
	/**
	 * Removes the notification posted by onReceive; the unread counters kept by AccountUtil are
	 * not reset here.
	 */
	public static void dismissNotifications(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

}
