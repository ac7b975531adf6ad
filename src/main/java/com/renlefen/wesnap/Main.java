/*
 * Runs the home screen, which shows the user's groups in a grid and opens the other screens from a
 * toggled top menu. On create it shows the cached groups from the database at once, then starts
 * AsyncRequestHomeGroup for fresh ones. The result comes back as a local broadcast that replaces
 * the shared homeGroups list in place, sorts it newest first, refreshes the adapter and writes the
 * list back to the cache. Other broadcasts (comments, snaps, group changes, login) start that same
 * request again. A no-connection bar slides in and out as network state changes. When an auth key
 * is stored, GCM registration and the group sync run in background tasks.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.AppEventsLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlefen.wesnap.Adapter.HomeGridViewAdapter;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.asynctask.AsyncRequestHomeGroup;
import com.renlefen.wesnap.asynctask.AsyncSyncGroups;
import com.renlefen.wesnap.asynctask.AsyncUpdateUserProfile;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Main extends SherlockFragmentActivityController implements
		SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	public static final int JOINED_GROUPS = 0;
	public static final int NO_GROUP_JOINED = 1;
	public static final int NOT_LOGGED_IN = 2;

	/**
	 * State of the no-connection bar. The bar counts as at the top until the down animation ends.
	 * Each animating flag is true from its animation's start to its end, so a repeated show or
	 * hide request during the slide is dropped.
	 */
	private boolean mWarnerIsAtTop = true;
	private boolean mAnimatingToTop = false;
	private boolean mAnimatingToBottom = false;

	private Toast toast = null;

	/**
	 * Local broadcast action that homeGroupBroadcastReceiver listens on for the result of a home
	 * group request.
	 */
	public static final String RETRIEVE_ALL_GROUPS_JOINED = "retrieve_groups_joined";

	private SwipeRefreshLayout swipeLayout;
	private TextView tvNoInternetConnection;

	private RelativeLayout btnMenu_notification;
	private Button btnMenu_newGroup, btnMenu_myFriends, btnMenu_settings,
			btnMenu_profile;
	private LinearLayout llRecommendations, llTopMenu;
	private GridView gridview;
	/**
	 * Grid cell width in pixels, computed once in onCreate as half the screen width minus 15dp,
	 * and passed to HomeGridViewAdapter.
	 */
	private int width;
	private HomeGridViewAdapter groupAdapter;
	private ImageView ivBtnCamera, ivBtn_family, ivBtn_bff, ivBtn_work,
			ivBtn_highSchool;
	private ToggleButton tbMoreButton;
	private View viewOnTop;
	private TextView tvNotifCount, tvNotificationLabel;

	private SharedPreferences prefs;

	/**
	 * True between onResume and onPause. connectionChecker reads it to decide whether to schedule
	 * itself again.
	 */
	private boolean mAtForeground = false;

	/**
	 * List shared with groupAdapter. It is only cleared and refilled, never reassigned, so
	 * notifyDataSetChanged shows the new contents; assigning a new list would leave the adapter on
	 * the old one.
	 */
	private ArrayList<Group> homeGroups = new ArrayList<Group>();

	/**
	 * Millisecond time passed to every AsyncRequestHomeGroup. It is read from the "lastLogin"
	 * preference, and the current time is used when the preference is missing (0).
	 */
	private long lastLogin = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before any content is set, so it comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleBarHidden = true;

		// Facebook activation and AccountUtil.init run off the UI thread, so onCreate does not
		// wait for them.
		new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... params) {
				// log app activation with the Facebook SDK
				AppEventsLogger.activateApp(Main.this,
						getString(R.string.facebook_app_id));

				AccountUtil.init(getApplication());
				return null;
			}
		}.execute("");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Every receiver registered here is unregistered in onDestroy. A receiver added here
		// without a matching unregister there would outlive the activity.
		registerReceiver(networkStatusBroadcastReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));
		registerLocalReceiver(homeGroupBroadcastReceiver,
				RETRIEVE_ALL_GROUPS_JOINED);
		registerLocalReceiver(loginSuccessReceiver, "login_status");
		registerLocalReceiver(groupUpdatedReceiver, "refresh_home_page");
		registerLocalReceiver(commentUpdatedReceiver, "comment_updated");
		registerLocalReceiver(snapPostedReceiver, "snap_posted");
		registerLocalReceiver(snapPostedByOthersReceiver,
				"snap_posted_by_others");
		registerLocalReceiver(groupInfoBroadcastReceiver, "group_updated");
		registerLocalReceiver(notificationUpdatedBroadcastReceiver,
				"notification_updated");

		// With no stored auth_key, the login screen opens with auto-login off. This activity stays
		// underneath, and loginSuccessReceiver later either refreshes it or finishes it.
		if (AccountUtil.getDetail(getApplication(), "auth_key")
				.equals("")) {
			Intent intent = new Intent(this, LoginMain.class);
			intent.putExtra("doAutoLogin", false);
			startActivity(intent);
		} else {
			new AsyncTask<String, Integer, String>() {
				protected String doInBackground(String... params) {
					checkGcmRegistrationStatus();
					checkGroupSyncNeeded();
					return null;
				}
			}.execute("");
		}

		tvNoInternetConnection = (CustomFontTextView) findViewById(R.id.tvNoInternetConnection);

		// The background step does nothing. Its only effect is that onPostExecute runs
		// checkInternetConnection later on the UI thread, after onCreate has returned.
		new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... params) {
				return null;
			}

			protected void onPostExecute(String result) {
				checkInternetConnection();
			}
		}.execute("");

		prefs = getSharedPreferences("app_setting", MODE_PRIVATE);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		// Worked example: on a 1080px-wide screen at 480dpi, padding = 15 * 480 / 160 = 45px, so
		// width = 1080 / 2 - 45 = 495px.
		float paddingInDp = convertDpToPixel(15, this);
		width = width / 2 - (int) paddingInDp;

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setColorSchemeColors(Color.parseColor("#60BE7E"));
		gridview = (GridView) findViewById(R.id.gridview);
		llRecommendations = (LinearLayout) findViewById(R.id.llRecommendations);
		llTopMenu = (LinearLayout) findViewById(R.id.llTopMenu);
		btnMenu_newGroup = (Button) findViewById(R.id.btnMenu_newGroup);
		btnMenu_myFriends = (Button) findViewById(R.id.btnMenu_myFriends);
		btnMenu_profile = (Button) findViewById(R.id.btnMenu_profile);
		btnMenu_settings = (Button) findViewById(R.id.btnMenu_settings);
		btnMenu_notification = (RelativeLayout) findViewById(R.id.btnMenu_notification);

		swipeLayout.setOnRefreshListener(this);

		ivBtn_family = (ImageView) findViewById(R.id.ivBtn_family);
		ivBtn_work = (ImageView) findViewById(R.id.ivBtn_work);
		ivBtn_bff = (ImageView) findViewById(R.id.ivBtn_bff);
		ivBtn_highSchool = (ImageView) findViewById(R.id.ivBtn_highSchool);
		ivBtnCamera = (ImageView) findViewById(R.id.ivBtnCamera);
		tbMoreButton = (ToggleButton) findViewById(R.id.tbMoreButton);
		viewOnTop = findViewById(R.id.viewOnTop);
		tvNotifCount = (TextView) findViewById(R.id.tvNotifCount);
		tvNotificationLabel = (TextView) findViewById(R.id.tvNotificationLabel);

		lastLogin = prefs.getLong("lastLogin", 0);

		if (lastLogin == 0) {
			lastLogin = System.currentTimeMillis();
		}

		System.out.println("Last login time was " + lastLogin);

		ArrayList<Group> cachedGroups = com.renlefen.wesnap.database.Database
				.getCachedGroups(Main.this);

		// Cached groups appear right away while the network request runs. The sentinel item is
		// appended before the copy, so it shows as the last grid cell.
		if (cachedGroups != null && !cachedGroups.isEmpty()) {
			try {
				addLastGroupListItem(cachedGroups);

				homeGroups.clear();
				homeGroups.addAll(cachedGroups);

				if (cachedGroups.size() <= 1) {
					show(llRecommendations);
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}

		} else {
			ArrayList<Group> group = new ArrayList<Group>();
			addLastGroupListItem(group);

			homeGroups.clear();
			homeGroups.addAll(group);

			if (group.size() <= 1) {
				show(llRecommendations);
			}
		}

		AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(this,
				lastLogin);
		getHome.execute();
		// The spinner is turned on by hand for this first load. homeGroupBroadcastReceiver turns
		// it off on any status code.
		swipeLayout.setRefreshing(true);

		groupAdapter = new HomeGridViewAdapter(this, width, homeGroups);
		gridview.setAdapter(groupAdapter);

		tbMoreButton.setOnCheckedChangeListener(this);
		ivBtnCamera.setOnClickListener(this);
		btnMenu_notification.setOnClickListener(this);
		btnMenu_newGroup.setOnClickListener(this);
		btnMenu_myFriends.setOnClickListener(this);
		btnMenu_settings.setOnClickListener(this);
		btnMenu_profile.setOnClickListener(this);
		viewOnTop.setOnClickListener(this);
		ivBtn_family.setOnClickListener(this);
		ivBtn_work.setOnClickListener(this);
		ivBtn_bff.setOnClickListener(this);
		ivBtn_highSchool.setOnClickListener(this);

		loadNotifications();
	}

	/**
	 * Saves the current time as "lastLogin", so the next launch asks for groups relative to when
	 * this screen was closed.
	 */
	protected void onDestroy() {
		super.onDestroy();

		SharedPreferences.Editor editor = getSharedPreferences("app_setting",
				MODE_PRIVATE).edit();

		editor.putLong("lastLogin", System.currentTimeMillis());
		editor.commit();

		unregisterReceiver(networkStatusBroadcastReceiver);
		unregisterLocalReceiver(homeGroupBroadcastReceiver);
		unregisterLocalReceiver(loginSuccessReceiver);
		unregisterLocalReceiver(groupUpdatedReceiver);
		unregisterLocalReceiver(commentUpdatedReceiver);
		unregisterLocalReceiver(snapPostedReceiver);
		unregisterLocalReceiver(snapPostedByOthersReceiver);
		unregisterLocalReceiver(groupInfoBroadcastReceiver);
		unregisterLocalReceiver(notificationUpdatedBroadcastReceiver);
	}

	protected void onResume() {
		super.onResume();
		mAtForeground = true;
		// Starts the connection poll 5 seconds after resume. connectionChecker keeps rescheduling
		// itself every 5 seconds until mAtForeground turns false.
		mHandler.postDelayed(connectionChecker, 5000);
	}

	protected void onPause() {
		super.onPause();
		mAtForeground = false;
		// Cancels any toast showing when the screen leaves the foreground.
		killToast();
	}

	private BroadcastReceiver notificationUpdatedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadNotifications();
		}
	};

	private BroadcastReceiver groupInfoBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any non-null intent starts a new home group request. No extras are read.
			if (intent != null) {
				AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(Main.this, lastLogin);
				getHome.execute();
			}
		}
	};

	private BroadcastReceiver snapPostedByOthersReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(Main.this, lastLogin);
			getHome.execute();
		}

	};

	private BroadcastReceiver snapPostedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actionCode 1 reloads the groups. A missing extra gives -1 and is ignored, like
			// any other value.
			int actionCode = intent.getIntExtra("actionCode", -1);

			if (actionCode == 1) {
				AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(Main.this, lastLogin);
				getHome.execute();
			}
		}
	};

	private BroadcastReceiver homeGroupBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The spinner stops whatever the status. Only status_code 0 carries a group list. Any
			// other value, including a missing extra (-1), leaves the grid unchanged but still
			// updates "lastLogin" below.
			swipeLayout.setRefreshing(false);

			int status_code = intent.getIntExtra("status_code", -1);

			switch (status_code) {
			case 0:
				ArrayList<Group> group = (ArrayList<Group>) intent.getSerializableExtra("group");
				// The sentinel is appended to the received list itself, so the same list, sentinel
				// included, goes to the cache task. That task skips the sentinel by its name.
				addLastGroupListItem(group);

				homeGroups.clear();
				homeGroups.addAll(group);

				// Sorting happens after the sentinel is added. Its timestamp of 0 places it after
				// every group with a positive timestamp.
				Collections.sort(homeGroups, new GroupTimeComparator());

				ApiResponse cachedApi = new ApiResponse();
				cachedApi.GroupList = group;

				// A size of 1 or less means the list holds at most the sentinel, so there are no
				// real groups and the recommendations panel is shown.
				if (homeGroups.size() <= 1) {
					show(llRecommendations);
				} else {
					hide(llRecommendations);
				}
				groupAdapter.notifyDataSetChanged();

				new AsyncCacheGroups(Main.this, group).execute("");

				break;
			default:
				break;
			}

			SharedPreferences.Editor editor = getSharedPreferences(
					"app_setting", MODE_PRIVATE).edit();
			editor.putLong("lastLogin", System.currentTimeMillis());
			editor.commit();
		}
	};

	/**
	 * Replaces the database group cache with the given list off the UI thread. It first copies
	 * each group's stored unread count onto the new object, then clears the cache and inserts
	 * every group except the sentinel.
	 */
	private class AsyncCacheGroups extends AsyncTask<String, Integer, String> {

		private Context context;
		private ArrayList<Group> groupsToCache;

		public AsyncCacheGroups(Context context, ArrayList<Group> groupsToCache) {
			this.context = context;
			this.groupsToCache = groupsToCache;
		}

		@Override
		protected String doInBackground(String... params) {

			// ++ recover unread count from existing records

			for (Group g : groupsToCache) {
				if (g != null && g.Name != null && !g.Name.equals("_lastItem_")) {
					Group cacheGroup = com.renlefen.wesnap.database.Database
							.getGroupById(g.GroupId, context);
					if (cacheGroup != null) {

						int unread = cacheGroup.unreadCount;

						System.out.println("unread is " + unread + " for "
								+ g.GroupId);

						if (unread != 0) {
							g.unreadCount = unread;
						} else {
							g.unreadCount = 0;
						}
					}
				}
			}

			// -- done recover unread count

			com.renlefen.wesnap.database.Database
					.clearGroupCache(context); // clear old one, then save new
												// info

			for (Group g : groupsToCache) {

				// Null groups, groups with a null name and the "_lastItem_" sentinel are not
				// stored, so the cache holds only real groups.
				if (g != null && g.Name != null && !g.Name.equals("_lastItem_"))
					com.renlefen.wesnap.database.Database
							.insertNewGroup(context, g.GroupId, g.Name,
									g.ImageURL, false, g.unreadCount,
									g.Timestamp, g.SnapCount);
			}

			return null;
		}
	};

	private BroadcastReceiver networkStatusBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			checkInternetConnection();
		}
	};

	private BroadcastReceiver commentUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(Main.this, lastLogin);
			getHome.execute();
		}
	};

	private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads "lastLogin" again and requests the groups, the same path as a pull-to-refresh.
			onRefresh();
		}
	};

	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int actionCode = intent.getIntExtra("extra_action_code", -1);

			// Code 0 refreshes the groups and the notification badge. Any other code, including a
			// missing extra (-1), closes this screen.
			switch (actionCode) {
			case 0:
				onRefresh();
				loadNotifications();
				break;
			default:
				finish();
			}
		}
	};

	/**
	 * Syncs when AccountUtil flags it, or when more than one day (24 * 60 * 60 * 1000 = 86,400,000
	 * ms) has passed since the last sync. For example, a last sync 25 hours ago is 90,000,000 ms
	 * old and triggers a sync.
	 */
	private void checkGroupSyncNeeded() {
		if (AccountUtil.needGroupSync(this)) {
			new AsyncSyncGroups(this).execute("");
		} else {
			long oneDay = 24 * 60 * 60 * 1000;
			long now = System.currentTimeMillis();
			long lastSyncTime = AccountUtil.getLastSyncTime(this);

			if (now - lastSyncTime > oneDay) {
				new AsyncSyncGroups(this).execute("");
			}
		}
	}

	/**
	 * Called from a background task in onCreate. It registers with GCM again whenever
	 * getRegistrationId finds no usable id.
	 */
	private void checkGcmRegistrationStatus() {

		Context context = getApplicationContext();

		String regid = getRegistrationId(context);

		if (regid.length() == 0) {
			registerBackground();
		}
	}

	/**
	 * Returns "" when there is no stored id, when the stored app version differs from the
	 * installed versionCode, or when the stored expiry has passed. The appVersion default of
	 * Integer.MIN_VALUE does not match any ordinary versionCode, so a missing version counts as
	 * changed.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.length() == 0) {
			Log.v(getString(R.string.app_name), "Registration not found.");
			return "";
		}
		// registration is invalid if the app version changed or it expired
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion
				|| isRegistrationExpired(context)) {
			Log.v(getString(R.string.app_name), "App version changed or registration expired.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
	}

	/**
	 * Throws a RuntimeException if the package manager cannot find this app's own package name.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private boolean isRegistrationExpired(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		// A missing expiry reads as -1, and any current time is greater than that, so a
		// registration with no stored expiry counts as expired.
		long expirationTime = prefs.getLong("onServerExpirationTimeMs", -1);
		return System.currentTimeMillis() > expirationTime;
	}

	/**
	 * Saves the id with the current versionCode and an expiry, which getRegistrationId checks on
	 * the next launch. It then stores the id as device_id and sends it to the server in a profile
	 * update.
	 */
	private void setRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(getString(R.string.app_name), "Saving regId on app version "
				+ appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		// registration is valid for seven days
		long expirationTime = System.currentTimeMillis()
				+ 604800000L;

		Log.i(getString(R.string.app_name), "Setting registration expiry time to "
				+ new Timestamp(expirationTime));
		editor.putLong("onServerExpirationTimeMs", expirationTime);
		editor.commit();

		// This second versionCode lookup falls back to 0 on any exception. getAppVersion above
		// throws instead.
		int versionCode = 0;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			versionCode = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		AccountUtil.updateDetail(getApplication(), "device_id", regId);

		UpdateUserProfile uup = new UpdateUserProfile();
		uup.auth = AccountUtil.getDetail(this, "auth_key");
		uup.deviceId = regId;
		uup.platformId = 1;
		uup.appVersion = versionCode;

		new AsyncUpdateUserProfile(Main.this, uup).execute("");
	}

	/**
	 * Registers with GCM on a background thread. An IOException leaves the result as "", and
	 * onPostExecute saves only a non-empty id, so a failed attempt is retried on the next launch.
	 */
	private void registerBackground() {
		new AsyncTask<String, Integer, String>() {
			protected String doInBackground(String... params) {
				String regid = "";
				try {
					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(getApplication());
					regid = gcm.register("YOUR_GCM_SENDER_ID");
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
				}
				return regid;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.i(getString(R.string.app_name), "GCM registration success : " + result);
				if (result != null && !result.isEmpty())
					setRegistrationId(getApplication(), result);
			}
		}.execute(null, null, null);
	}

	private Handler mHandler = new Handler();

	private Runnable connectionChecker = new Runnable() {

		@Override
		public void run() {
			if (mAtForeground) {
				checkInternetConnection();
				mHandler.postDelayed(connectionChecker, 5000);
			}
		}
	};

	/**
	 * The bar is only animated on a change. The hide and show methods return early when the bar is
	 * already in the requested place or already sliding there.
	 */
	private void checkInternetConnection() {
		boolean connected = Utility.isNetworkAvailable(this);

		if (connected) {
			hideConnectionWarning();
		} else {
			showConnectionWarning();
		}
	}

	private void hideConnectionWarning() {
		if (mAnimatingToTop)
			return;

		if (!mWarnerIsAtTop) {
			moveUpWarnerBar();
		}

	}

	private void showConnectionWarning() {
		if (mAnimatingToBottom)
			return;

		if (mWarnerIsAtTop) {
			moveDownWarnerBar();
		}
	}

	private void moveUpWarnerBar() {
		TranslateAnimation upAnimation = makeUpAnimation();
		tvNoInternetConnection.startAnimation(upAnimation);
	}

	private void moveDownWarnerBar() {
		TranslateAnimation downAnimation = makeDownAnimation();
		tvNoInternetConnection.startAnimation(downAnimation);
	}

	/**
	 * Slides the bar up by 48dp with an overshoot. When it ends, the top margin is set to -48dp,
	 * so the bar stays in that place after the animation is gone, and the state flags are reset.
	 */
	private TranslateAnimation makeUpAnimation() {

		final int dp48 = ViewUtil.dpToPixel(48, this);

		tvNoInternetConnection.clearAnimation();
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -dp48);
		animation.setDuration(250);
		animation.setInterpolator(new OvershootInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				mAnimatingToTop = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				setTopMargin(-dp48);
				mWarnerIsAtTop = true;
				mAnimatingToTop = false;
			}
		});

		return animation;
	}

	/**
	 * Mirror of makeUpAnimation. It slides the bar down 48dp, then sets the top margin to 0 so the
	 * moved position stays after the animation is cleared.
	 */
	private TranslateAnimation makeDownAnimation() {
		final int dp48 = ViewUtil.dpToPixel(48, this);

		tvNoInternetConnection.clearAnimation();
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dp48);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				mAnimatingToBottom = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				tvNoInternetConnection.clearAnimation();
				setTopMargin(0);
				mWarnerIsAtTop = false;
				mAnimatingToBottom = false;
			}
		});

		return animation;
	}

	private void setTopMargin(int newMargin) {
		RelativeLayout.LayoutParams lpMoodPanel = (RelativeLayout.LayoutParams) tvNoInternetConnection
				.getLayoutParams();
		lpMoodPanel.setMargins(0, newMargin, 0, 0);
		tvNoInternetConnection.setLayoutParams(lpMoodPanel);
		tvNoInternetConnection.requestLayout();
	}

	/**
	 * Reuses a single Toast so repeated messages replace each other instead of stacking. A new one
	 * is made when the old one has no view to set text on.
	 */
	private void showToast(String message) {
		if (toast == null) {
			toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		} else {
			if (toast.getView() == null) {
				toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			} else {
				toast.setText(message);
			}

		}

		toast.show();
	}

	private void killToast() {
		if (toast != null) {
			toast.cancel();
		}
	}

	/**
	 * Pixels = dp * densityDpi / 160. For example, 15dp at 320dpi gives 15 * 2.0 = 30px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	@Override
	public void onRefresh() {
		lastLogin = prefs.getLong("lastLogin", 0);

		if (lastLogin == 0) {
			lastLogin = System.currentTimeMillis();
		}

		AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(this,
				lastLogin);
		getHome.execute();
	}

	private void hide(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	private void show(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Appends the "_lastItem_" sentinel with timestamp 0 to the given list in place. The cache
	 * task filters it out by that name.
	 */
	private void addLastGroupListItem(ArrayList<Group> group) {
		group.add(new Group());
		group.get(group.size() - 1).Name = "_lastItem_";
		group.get(group.size() - 1).Timestamp = 0l;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Opening the menu also shows the overlay and hides the count badge. The notification
		// label inside the menu is not hidden.
		if (buttonView.isChecked()) {
			show(llTopMenu, viewOnTop);
			hide(tvNotifCount);
		} else {
			hide(llTopMenu, viewOnTop);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnMenu_notification) {
			Intent intent = new Intent(this, NotificationActivity.class);
			startActivity(intent);

			// performClick flips the toggle, which closes the menu through onCheckedChanged. The
			// other menu entries below close it the same way after opening their screen.
			tbMoreButton.performClick();
			hide(tvNotifCount, tvNotificationLabel);
		} else if (v == btnMenu_newGroup) {
			Intent intent = new Intent(this, AddGroup.class);
			startActivity(intent);

			tbMoreButton.performClick();
		} else if (v == btnMenu_myFriends) {
			Intent intent = new Intent(this, MyFriendsActivity.class);
			startActivity(intent);

			tbMoreButton.performClick();
		} else if (v == btnMenu_profile) {
			Intent intent = new Intent(this, MyProfileActivity.class);
			startActivity(intent);

			tbMoreButton.performClick();
		} else if (v == btnMenu_settings) {
			Intent intent = new Intent(this, Settings.class);
			startActivity(intent);
			tbMoreButton.performClick();
		} else if (v == ivBtnCamera) {
			// The camera button sits outside the menu, so it toggles the menu only when the menu
			// is open. Toggling an unchecked button would open the menu instead.
			if (tbMoreButton.isChecked())
				tbMoreButton.performClick();

			Intent intent = new Intent(this, CameraActivityNew.class);
			startActivity(intent);
		} else if (v == viewOnTop) {
			tbMoreButton.performClick();
		} else if (v == ivBtn_family) {
			Intent intent = new Intent(this, AddGroup.class);
			intent.putExtra("title", "Family");
			startActivity(intent);
		} else if (v == ivBtn_work) {
			Intent intent = new Intent(this, AddGroup.class);
			intent.putExtra("title", "Work");
			startActivity(intent);
		} else if (v == ivBtn_bff) {
			Intent intent = new Intent(this, AddGroup.class);
			intent.putExtra("title", "BFF");
			startActivity(intent);
		} else if (v == ivBtn_highSchool) {
			Intent intent = new Intent(this, AddGroup.class);
			intent.putExtra("title", "High School");
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		String[] title = { "Exit", "Cancel" };
		final CustomPopupDialog dialog = new CustomPopupDialog(this, "Exit",
				"Do you want to exit the application?", title);
		android.view.View.OnClickListener[] onclick = new android.view.View.OnClickListener[title.length];
		for (int i = 0; i < title.length; i++) {
			// Listeners are matched to buttons by their label text. Only "Exit" finishes the
			// activity, and every other label just closes the dialog.
			if (title[i].equalsIgnoreCase("Exit")) {
				onclick[i] = new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				};
			} else {
				onclick[i] = new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				};
			}
		}
		dialog.assignOnClick(onclick);
		dialog.show();
	}

	/**
	 * Sorts by Timestamp in descending order. With timestamps 5 and 9, compareTo gives a negative
	 * number, and negating it puts 9 first.
	 */
	public class GroupTimeComparator implements Comparator<Group> {

		@Override
		public int compare(Group s1, Group s2) {
			Long s1Time = s1.Timestamp;
			Long s2Time = s2.Timestamp;

			return s1Time.compareTo(s2Time) * -1;
		}
	}

	/**
	 * Reads the unread count stored by AccountUtil. A count of zero or less hides both the menu
	 * badge and the label.
	 */
	private void loadNotifications() {

		int unread = AccountUtil.getUnreadNotifCount(this);

		if (unread > 0) {
			tvNotifCount.setText("" + unread);
			tvNotificationLabel.setText("" + unread);
			show(tvNotifCount, tvNotificationLabel);
		} else {
			hide(tvNotifCount, tvNotificationLabel);
		}
	}
}
