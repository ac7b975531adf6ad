package com.renlefen.wesnap.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.database.Database;

/**
 * Utility class for accessing current user's details.
 *
 */
public class AccountUtil
{
	/**
	 * Account keys to be used in the class. If more account detail is added, update these keys accordingly.
	 */
	public static final String ACCOUNT_NAME = "name";
	public static final String ACCOUNT_USERNAME = "username";
	public static final String ACCOUNT_EMAIL = "email";
	public static final String ACCOUNT_IMAGE_URL = "image_url";
	public static final String ACCOUNT_FACEBOOK_ID = "facebook_id";
	public static final String ACCOUNT_FACEBOOK_ACCESS_TOKEN = "facebook_access_token";
	public static final String ACCOUNT_TWITTER_ID = "twitter_id";
	public static final String ACCOUNT_TWITTER_ACCESS_KEY = "twitter_access_key";
	public static final String ACCOUNT_TWITTER_SECRET_KEY = "twitter_secret_key";
	public static final String ACCOUNT_TUMBLR_ACCESS_TOKEN = "tumblr_access_token";
	public static final String ACCOUNT_TUMBLR_SECRET_KEY = "tumblr_secret_key";
	public static final String ACCOUNT_AUTO_SHARE = "auto_share";
	public static final String ACCOUNT_AUTO_TWEET = "auto_tweet";
	public static final String ACCOUNT_DEVICE_ID_KEY = "device_id";
	public static final String ACCOUNT_AUTH_KEY = "auth_key";
	public static final String ACCOUNT_BIO = "bio";
	public static final String ACCOUNT_LOCATION = "location";
	public static final String ACCOUNT_WEBSITE = "website";

	public static final String FACEBOOK_GROUP_LIST = "facebook_group_list";

	/**
	 * Latitude, longitude and GPS check keys
	 */
	public static final String LOC_LATITUDE = "latitude";
	public static final String LOC_LONGITUDE = "longitude";
	public static final String LOC_GPS_CHECKED = "gps_checked";// 0 : unchecked, 1 : checked

	/**
	 * V2 tester key
	 */
	public static final String V2_TESTER = "v2_tester";

	/**
	 * Favourite keys
	 */
	public static final String FAV_PUBLIC = "fav_public";
	public static final String FAV_FOLLOW = "fav_follow";

	/**
	 * Privacy and authorise friend key
	 */
	public static final String PRIVACY = "privacy";
	public static final String AUTHORISE = "authorise";

	/**
	 * Notification keys
	 */
	public static final String NOT_COMMENT = "not_comment";
	public static final String NOT_LIKE = "not_like";
	public static final String NOT_FOLLOWYOU = "not_followyou";
	public static final String NOT_NEWFRIENDJOINED = "not_newfriendjoined";
	public static final String NOT_MENTIONEDYOU = "not_mentionedyou";
	public static final String NOT_GROUPACTIVITIES = "not_groupactivities";

	/**
	 * Count keys
	 */
	public static final String NOT_UNREAD = "not_unread";
	public static final String REQUEST_UNREAD = "request_unread";
	public static final String INBOX_UNREAD = "inbox_unread";
	public static final String LATEST_NOTIF_LIST = "latest_notification_list";

	/**
	 * Group Syncing key, yes/no?
	 */
	public static final String SYNC_GROUP = "sync_group";
	public static final String LAST_SYNC = "last_sync";

	/**
	 * Last group id that users post to.
	 */
	public static final String LAST_POST_TO = "last_post_to";
	public static final String LAST_RUN_VERSION = "last_run_version";

	public static final String COUNT_SNAPS = "count_snaps";
	public static final String COUNT_FOLLOWER = "count_follower";
	public static final String COUNT_FOLLOWING = "count_following";
	public static final String COUNT_FRIEND = "count_friend";
	public static final String COUNT_FRIEND_REQUEST = "count_friend_request";

	/**
	 * Checked or not key
	 */
	public static final String CHECKED = "Y";
	public static final String NOT_CHECKED = "N";

	public static final String REQUEST_FACEBOOK_GROUP_LIST = "request_facebook_group_list";

	/**
	 * Init user, remember to do this on first opening of the database. Don't init again if user is already initialised to
	 * be on the safe side.
	 * @param context
	 */
	public static void init(Context context)
	{
		// Order here does not matter, but every key read elsewhere must be inserted here, since
		// logout wipes all details and calls this method to rebuild them.
		Database.insertAccountDetail(context, ACCOUNT_NAME);
		Database.insertAccountDetail(context, ACCOUNT_USERNAME);
		Database.insertAccountDetail(context, ACCOUNT_EMAIL);
		Database.insertAccountDetail(context, ACCOUNT_IMAGE_URL);
		Database.insertAccountDetail(context, ACCOUNT_FACEBOOK_ID);
		Database.insertAccountDetail(context, ACCOUNT_FACEBOOK_ACCESS_TOKEN);
		Database.insertAccountDetail(context, ACCOUNT_TWITTER_ID);
		Database.insertAccountDetail(context, ACCOUNT_TWITTER_ACCESS_KEY);
		Database.insertAccountDetail(context, ACCOUNT_TWITTER_SECRET_KEY);
		Database.insertAccountDetail(context, ACCOUNT_TUMBLR_ACCESS_TOKEN);
		Database.insertAccountDetail(context, ACCOUNT_TUMBLR_SECRET_KEY);
		// Auto-share is on by default: the stored "on" value is the AUTO_SHARE string, so a fresh
		// account reads as auto-sharable.
		Database.insertAccountDetailWithDefaultValue(context,
				ACCOUNT_AUTO_SHARE, AUTO_SHARE);
		// Auto-tweet reuses the auto-share values, so both settings share one on/off encoding.
		Database.insertAccountDetailWithDefaultValue(context,
				ACCOUNT_AUTO_TWEET, AUTO_SHARE);
		Database.insertAccountDetail(context, ACCOUNT_DEVICE_ID_KEY);
		Database.insertAccountDetail(context, ACCOUNT_AUTH_KEY);
		Database.insertAccountDetail(context, ACCOUNT_BIO);
		Database.insertAccountDetail(context, ACCOUNT_LOCATION);
		Database.insertAccountDetail(context, ACCOUNT_WEBSITE);

		// location, lat and long keys
		Database.insertAccountDetail(context, LOC_LATITUDE);
		Database.insertAccountDetail(context, LOC_LONGITUDE);
		// The stored flag is "1" once the user cancels the GPS prompt in GPSTracker. GPSTracker
		// writes "0" when both providers are on, which lets the prompt show again.
		Database.insertAccountDetail(context, LOC_GPS_CHECKED);

		// v2 tester key
		Database.insertAccountDetail(context, V2_TESTER);

		// fav keys
		Database.insertAccountDetail(context, FAV_PUBLIC);
		Database.insertAccountDetail(context, FAV_FOLLOW);

		// privacy and authorise friend request keys
		Database.insertAccountDetail(context, PRIVACY);
		Database.insertAccountDetail(context, AUTHORISE);

		// Notification keys get no explicit default here. canNotify treats only a value equal to
		// CAN_NOTIFY as enabled.
		Database.insertAccountDetail(context, NOT_COMMENT);
		Database.insertAccountDetail(context, NOT_LIKE);
		Database.insertAccountDetail(context, NOT_FOLLOWYOU);
		Database.insertAccountDetail(context, NOT_NEWFRIENDJOINED);
		Database.insertAccountDetail(context, NOT_MENTIONEDYOU);
		Database.insertAccountDetail(context, NOT_GROUPACTIVITIES);
		Database.insertAccountDetail(context, NOT_UNREAD);
		// Counters start at "0" so Integer.parseInt succeeds on first read. NOT_UNREAD has no
		// default, and its getters fall back to 0 on a parse failure.
		Database.insertAccountDetailWithDefaultValue(context,
				REQUEST_UNREAD, "0");
		Database.insertAccountDetailWithDefaultValue(context,
				INBOX_UNREAD, "0");
		Database.insertAccountDetail(context, LATEST_NOTIF_LIST);

		// A fresh or logged-out account starts with a group sync pending.
		Database.insertAccountDetailWithDefaultValue(context,
				SYNC_GROUP, NEED_SYNC);
		Database.insertAccountDetailWithDefaultValue(context, LAST_SYNC, "0");
		Database.insertAccountDetail(context, LAST_POST_TO);
		Database.insertAccountDetailWithDefaultValue(context,
				LAST_RUN_VERSION, "0");

		Database.insertAccountDetailWithDefaultValue(context,
				COUNT_SNAPS, "0");
		Database.insertAccountDetailWithDefaultValue(context,
				COUNT_FOLLOWER, "0");
		Database.insertAccountDetailWithDefaultValue(context,
				COUNT_FOLLOWING, "0");
		Database
				.insertAccountDetailWithDefaultValue(context, COUNT_FRIEND, "0");
		Database.insertAccountDetailWithDefaultValue(context,
				COUNT_FRIEND_REQUEST, "0");

		Database.insertAccountDetail(context, FACEBOOK_GROUP_LIST);
		// "N" here matches the literal "Y" that isRequestedFacebookGroupList compares against.
		Database.insertAccountDetailWithDefaultValue(context,
				REQUEST_FACEBOOK_GROUP_LIST, "N");
	}

	/**
	 * Update given user details.
	 * @param context
	 * @param key
	 * @param newValue
	 */
	public static void updateDetail(Context context, String key, String newValue)
	{
		// This logs every value written, including tokens and keys passed through this method.
		Log.i(context.getString(R.string.app_name), "Updating " + key
				+ " to : " + newValue);
		Database.updateAccountDetail(context, key, newValue);
	}

	/**
	 * Get given detail
	 * @param context
	 * @param key
	 * @return
	 */
	public static String getDetail(Context context, String key)
	{
		return Database.getAccountDetail(context, key);
	}

	/**
	 * Stored values for sync, privacy, authorise, notification and auto share settings
	 */
	private static final String NEED_SYNC = "Y";
	private static final String NO_NEED_SYNC = "N";

	private static final String PRIVATE = "N";
	private static final String PUBLIC = "";

	private static final String REQ_AUTHORISE = "N";
	private static final String NOREQ_AUTHORISE = "";

	private static final String CAN_NOTIFY = "";
	private static final String CANT_NOTIFY = "N";

	private static final String AUTO_SHARE = "";
	private static final String NOT_AUTO_SHARE = "2";

	/**
	 * Is user auto-sharable?
	 * @param context
	 * @return
	 */
	public static boolean isAutoSharable(Context context)
	{
		// This calls equals on the stored value, so the detail must exist (see init) or the call
		// fails on null.
		return Database.getAccountDetail(context, ACCOUNT_AUTO_SHARE).equals(
				AUTO_SHARE);
	}

	/**
	 * Is user auto-tweetable?
	 * @param context
	 * @return
	 */
	public static boolean isAutoTweetable(Context context)
	{
		return Database.getAccountDetail(context, ACCOUNT_AUTO_TWEET).equals(
				AUTO_SHARE);
	}

	/**
	 * Allow user to auto-share
	 * @param context
	 */
	public static void allowAutoShare(Context context)
	{
		Database.updateAccountDetail(context, ACCOUNT_AUTO_SHARE, AUTO_SHARE);
	}

	/**
	 * Retract auto-share permission from user.
	 * @param context
	 */
	public static void disallowAutoShare(Context context)
	{
		Database.updateAccountDetail(context, ACCOUNT_AUTO_SHARE,
				NOT_AUTO_SHARE);
	}

	/**
	 * Allow user to auto-tweet
	 * @param context
	 */
	public static void allowAutoTweet(Context context)
	{
		Database.updateAccountDetail(context, ACCOUNT_AUTO_TWEET, AUTO_SHARE);
	}

	/**
	 * Retract auto-tweet permission from user.
	 * @param context
	 */
	public static void disallowAutoTweet(Context context)
	{
		Database.updateAccountDetail(context, ACCOUNT_AUTO_TWEET,
				NOT_AUTO_SHARE);
	}

	/**
	 * Check if is v2 tester
	 * @param context
	 * @return
	 */
	public static boolean isV2Tester(Context context)
	{
		// Only the exact string "1" counts as a tester. "0", an unset value or any other value
		// reads as false.
		return getDetail(context, V2_TESTER).equals("1") ? true : false;
	}

	/**
	 * Make user tester
	 * @param context
	 */
	public static void subscribeV2Tester(Context context)
	{
		Database.updateAccountDetail(context, V2_TESTER, "1");
	}

	/**
	 * Unsubscribe v2 tester
	 * @param context
	 */
	public static void unsubscribeV2Tester(Context context)
	{
		Database.updateAccountDetail(context, V2_TESTER, "0");
	}

	/**
	 * Checks if user has favourited public
	 * @param context
	 * @return
	 */
	public static boolean hasFavouritedPublic(Context context)
	{
		return getDetail(context, FAV_PUBLIC).equals("1") ? true : false;
	}

	/**
	 * Checks if user has favourited follow
	 * @param context
	 * @return
	 */
	public static boolean hasFavouritedFollow(Context context)
	{
		return getDetail(context, FAV_FOLLOW).equals("1") ? true : false;
	}

	/**
	 * Toggle favourite public
	 * @param context
	 * @param favourite
	 */
	public static void toggleFavouritePublic(Context context, boolean favourite)
	{
		Database.updateAccountDetail(context, FAV_PUBLIC, favourite ? "1" : "0");
	}

	/**
	 * Set favourite follow
	 * @param context
	 * @param favourite
	 */
	public static void toggleFavouriteFollow(Context context, boolean favourite)
	{
		Database.updateAccountDetail(context, FAV_FOLLOW, favourite ? "1" : "0");
	}

	/**
	 * Returns latitude and longitude in an array of 2 doubles
	 * @param context
	 * @return
	 */
	public static double[] getLatLon(Context context, double[] source)
	{
		double latitude = 0.0;
		double longitude = 0.0;

		try
		{
			String latitudeString = getDetail(context, LOC_LATITUDE);
			String longitudeString = getDetail(context, LOC_LONGITUDE);

			// Both values must be present. If only one were parsed, the returned pair would mix a
			// real coordinate with a zero.
			if (!latitudeString.equals("") && !longitudeString.equals(""))
			{
				latitude = Double.parseDouble(latitudeString);
				longitude = Double.parseDouble(longitudeString);
			}
		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		source[0] = latitude;
		source[1] = longitude;

		return source;
	}

	/**
	 * Check if detail is private or not
	 * @param context
	 * @return
	 */
	public static boolean isPrivate(Context context)
	{
		return getDetail(context, PRIVACY).equals(PRIVATE);
	}

	/**
	 * Set privacy for user
	 * @param context
	 * @param isPublic
	 */
	public static void togglePrivacy(Context context, boolean isPublic)
	{
		// Passing true stores PUBLIC, and isPrivate then compares against PRIVATE. The argument is
		// the inverse of what isPrivate reports.
		updateDetail(context, PRIVACY, isPublic ? PUBLIC : PRIVATE);
	}

	/**
	 * Check if requires to authorise
	 * @param context
	 * @return
	 */
	public static boolean reqAuthorise(Context context)
	{
		return getDetail(context, AUTHORISE).equals(REQ_AUTHORISE);
	}

	/**
	 * Set authorise detail
	 * @param context
	 * @param req
	 */
	public static void toggleAuthorise(Context context, boolean req)
	{
		// true stores REQ_AUTHORISE, so reqAuthorise then returns true.
		updateDetail(context, AUTHORISE, req ? REQ_AUTHORISE : NOREQ_AUTHORISE);
	}

	/**
	 * Check if notification of given key is enabled by user.
	 * @param context
	 * @param variable
	 * @return
	 */
	public static boolean canNotify(Context context, String variable)
	{
		// variable should be one of the NOT_* notification keys. Any other key whose value matches
		// CAN_NOTIFY would also report true.
		return getDetail(context, variable).equals(CAN_NOTIFY);
	}

	/**
	 * Toggle notification
	 * @param context
	 * @param variable
	 * @param canNotify
	 */
	public static void toggleNotification(Context context, String variable,
			boolean canNotify)
	{
		updateDetail(context, variable, canNotify ? CAN_NOTIFY : CANT_NOTIFY);
	}

	/**
	 * Reset the count of unread notification to 0
	 */
	public static void resetUnreadNotifCount(Context context)
	{
		// Only this reset notifies listeners. setUnreadNotifCount and the increment method send no
		// broadcast.
		updateDetail(context, NOT_UNREAD, "0");
		/**
		 * Notify interested activity of updated event
		 */
		Intent intent = new Intent("notification_updated");
		intent.putExtra("notifType", "message_read");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void setUnreadNotifCount(Context context, int newCount)
	{
		updateDetail(context, NOT_UNREAD, String.valueOf(newCount));
	}

	/**
	 * Get the count of unread notification
	 * @return
	 */
	public static int getUnreadNotifCount(Context context)
	{
		int currCount = 0;
		try
		{
			// An unset or non-numeric value reads as 0 without logging.
			currCount = Integer.parseInt(getDetail(context, NOT_UNREAD));
		} catch (Exception e)
		{
		}
		return currCount;
	}

	/**
	 * Increment the count of unread notification by 1.
	 */
	public static void incrementUnreadNotifCount(Context context)
	{
		// This is a read-then-write with no locking. Concurrent callers can lose increments. An
		// unparsable value restarts the count at 1.
		int currCount = 0;
		try
		{
			currCount = Integer.parseInt(getDetail(context, NOT_UNREAD));
		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		currCount++;
		updateDetail(context, NOT_UNREAD, String.valueOf(currCount));
	}

	/**
	 * Reset the count of unread requests to 0
	 */
	public static void resetUnreadRequestCount(Context context)
	{
		updateDetail(context, REQUEST_UNREAD, "0");
	}

	/**
	 * Get the count of unread requests
	 * @return
	 */
	public static int getUnreadRequestCount(Context context)
	{
		int currCount = 0;
		try
		{
			currCount = Integer.parseInt(getDetail(context, REQUEST_UNREAD));
		} catch (Exception e)
		{
		}
		return currCount;
	}

	/**
	 * Increment the count of unread requests by 1.
	 */
	public static void incrementUnreadRequestCount(Context context)
	{
		int currCount = 0;
		try
		{
			currCount = Integer.parseInt(getDetail(context, REQUEST_UNREAD));
		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		currCount++;
		updateDetail(context, REQUEST_UNREAD, String.valueOf(currCount));
	}

	/**
	 * Reset the count of unread inbox to 0
	 */
	public static void resetUnreadInboxCount(Context context)
	{
		updateDetail(context, INBOX_UNREAD, "0");
	}

	/**
	 * Get the count of unread inbox
	 * @return
	 */
	public static int getUnreadInboxCount(Context context)
	{
		int currCount = 0;
		try
		{
			currCount = Integer.parseInt(getDetail(context, INBOX_UNREAD));
		} catch (Exception e)
		{
		}
		return currCount;
	}

	/**
	 * Increment the count of unread inbox by 1.
	 */
	public static void incrementUnreadInboxCount(Context context)
	{
		int currCount = 0;
		try
		{
			currCount = Integer.parseInt(getDetail(context, INBOX_UNREAD));
		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		currCount++;
		updateDetail(context, INBOX_UNREAD, String.valueOf(currCount));
	}

	/**
	 * Return the count of given detail. Only for snaps, friends.. etc.
	 * @param context
	 * @param variable
	 * @return
	 */
	public static int getCount(Context context, String variable)
	{
		// An unset or non-numeric count yields 0.
		int count = 0;
		String countStr = getDetail(context, variable);
		try
		{
			count = Integer.parseInt(countStr);
		} catch (Exception e)
		{
		}

		return count;
	}

	/**
	 * Call this to trigger next group sync operation
	 * @param context
	 */
	public static void requestGroupSync(Context context)
	{
		updateDetail(context, AccountUtil.SYNC_GROUP, NEED_SYNC);
	}

	public static void stopGroupSync(Context context)
	{
		updateDetail(context, AccountUtil.SYNC_GROUP, NO_NEED_SYNC);
	}

	/**
	 * Returns latest group sync request status.
	 * @param context
	 * @return
	 */
	public static boolean needGroupSync(Context context)
	{
		return getDetail(context, AccountUtil.SYNC_GROUP).equals(NEED_SYNC);
	}

	/**
	 * Get the last group sync request time.
	 * @param context
	 * @return
	 */
	public static long getLastSyncTime(Context context)
	{
		long lastSyncTime = 0;
		try
		{
			// Returns 0 when unset or unparsable, which callers may read as "never synced".
			lastSyncTime = Long.parseLong(getDetail(context, LAST_SYNC));
		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}

		return lastSyncTime;
	}

	/**
	 * Set the last sync time
	 * @param context
	 * @param latestSyncTime
	 */
	public static void setLastSyncTime(Context context, long latestSyncTime)
	{
		updateDetail(context, LAST_SYNC, String.valueOf(latestSyncTime));
	}

	/**
	 * Returns the last group id posted by account. 
	 * @param context
	 * @return
	 */
	public static long lastPostedToGroup(Context context)
	{
		// Returns 0 when no group has been posted to yet, because LAST_POST_TO starts empty.
		String lastPostedString = getDetail(context, LAST_POST_TO);
		long groupId = 0;
		try
		{
			groupId = Long.parseLong(lastPostedString);
		} catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
		return groupId;
	}

	/**
	 * Set the last posted group id
	 * @param context
	 * @param groupId
	 */
	public static void setLastPostTo(Context context, long groupId)
	{
		updateDetail(context, LAST_POST_TO, String.valueOf(groupId));
	}

	/**
	 * Logout user and reset all settings.
	 * @param context
	 */
	public static void logout(Context context)
	{
		// The wipe must run before init, because init inserts keys and the details table has to be
		// empty first. After logout every default is restored.
		Database.wipeAccountDetail(context);
		Database.clearGroupCache(context);
		Database.removeRecentSnapsCache(context);
		Database.removeTopSnapsCache(context);
		init(context);
	}

	/**
	 * Only the exact string "Y" counts, so NOT_CHECKED or any other value reads as false.
	 */
	public static boolean isRequestedFacebookGroupList(Context context)
	{
		return getDetail(context, REQUEST_FACEBOOK_GROUP_LIST).equals("Y");
	}

}
