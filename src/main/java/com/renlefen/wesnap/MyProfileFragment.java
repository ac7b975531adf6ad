/*
 * Renders the signed-in user's profile screen: name and picture, pending friend requests, and a
 * thumbnail row each for the user's own snaps and friends. On view creation every section is drawn
 * at once from stored account details and the local database cache, and background tasks are
 * started to fetch fresh data. The receivers registered in onCreate handle broadcasts carrying
 * user details, friend requests, removals, snaps and friends. They update stored details and the
 * shared friendRequests list, or hand lists to inner tasks that write the database cache. Those
 * tasks redraw a thumbnail row only when isFirst or isFirst2 shows that its first draw found the
 * cache empty.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renlefen.wesnap.Adapter.FriendRequestsAdapter;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.UserDetail;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncGetUserDetailsCount;
import com.renlefen.wesnap.asynctask.AsyncRequestMyFriend;
import com.renlefen.wesnap.asynctask.AsyncRequestMySnap;
import com.renlefen.wesnap.asynctask.AsyncRequestUnconfirmedFriendList;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MyProfileFragment extends SnapsFragment implements View.OnClickListener {
	/**
	 * Request code checked in onActivityResult, where a result code of 99 starts a fresh details
	 * fetch.
	 */
	public static final int REQUEST_EDIT_PROFILE = 1;
	/**
	 * Value of the "actionCode" extra that complaintsBroadcastReceiver acts on; any other code,
	 * including the default 0 when the extra is missing, is ignored.
	 */
	public static final int ACTION_APPEND_OLDER_SNAPS = 2;
	/**
	 * Passed as the third argument of AsyncRequestMySnap in getSnapsThumbnail.
	 */
	public static final boolean NORMAL_EXECUTION = true;
	private LinearLayout llDetailsContainer;
	private LinearLayout llFriendRequestsContainer;
	private ImageView ivProfilePicture;
	private TextView tvProfileName;
	private TextView tvFriendRequestCount;
	private TextView tvFriendRequestLabel;
	private LinearLayout llTitleBar;
	private LinearLayout llEdit;
	private LinearLayout mySnapsView;
	private LinearLayout myFriendsView;
	private LinearLayout llMySnapsThumbnail;
	private LinearLayout llMyFriendsThumbnail;
	private TextView tvNoSnaps;
	private TextView tvNoFriends;
	private ProgressBar progressDialog;
	private ProgressBar progressDialogMyFriends;
	/**
	 * Set when getSnapsThumbnail reads an empty snap cache; AsyncAppendCache clears it and redraws
	 * the row once, so later appends leave the row alone.
	 */
	private boolean isFirst = false;
	/**
	 * Counterpart of isFirst for the friends cache, cleared by AsyncCacheFriends when it redraws
	 * the friend row.
	 */
	private boolean isFirst2 = false;

	/**
	 * Title and group id 0 are stored both in the arguments bundle and through the setters, and
	 * the unread count starts at 0.
	 */
	public static final MyProfileFragment newInstance(String title) {
		MyProfileFragment f = new MyProfileFragment();
		Bundle bdl = new Bundle(1);
		bdl.putString("extra_title", title);
		bdl.putLong("extra_group_id", 0);
		f.setArguments(bdl);
		f.setTitle(title);
		f.setGroupId(0);
		f.setUnreadCount(0);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = null;
		// With no parent container no view is built, so the view fields stay unassigned and no
		// loading starts.
		if (container == null)
			return null;
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_profile,
				null);
		// Must run first, because every later step here reads the view fields it assigns.
		assignInterfaceVariables(rootView);
		// Each thumbnail method draws from the cache first and then starts its own fetch task.
		getSnapsThumbnail();
		getFriendsThumbnails();
		llEdit.setOnClickListener(this);
		mySnapsView.setOnClickListener(this);
		myFriendsView.setOnClickListener(this);
		llTitleBar.setOnClickListener(this);
		// The friend-request section stays hidden until redrawFriendRequestContainer has at least
		// one request to show.
		hide(llFriendRequestsContainer, tvFriendRequestCount,
				tvFriendRequestLabel);
		loadProfile();
		loadFriendRequests();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receivers live from onCreate to onDestroy, longer than the view, so a broadcast can
		// arrive while no view exists; the details, friend-request and removal receivers check
		// isAdded before acting.
		registerLocalReceiver(detailsBroadcastReceiver,
				ACTION_UPDATE_DETAILS);
		registerLocalReceiver(friendRequestBroadcastReceiver,
				ACTION_UPDATE_FRIEND_REQUESTS);
		registerLocalReceiver(friendRequestRemovedBroadcastReceiver,
				"friend_request_removed");
		registerLocalReceiver(userProfileUpdatedBroadcastReceiver,
				"refresh_user_profile");
		registerLocalReceiver(complaintsBroadcastReceiver,
				"my_snaps_broadcast");
		registerLocalReceiver(friendsBroadcastReceiver,
				"my_friends_broadcast");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each of the six receivers registered in onCreate is unregistered here.
		unregisterLocalReceiver(detailsBroadcastReceiver);
		unregisterLocalReceiver(friendRequestBroadcastReceiver);
		unregisterLocalReceiver(friendRequestRemovedBroadcastReceiver);
		unregisterLocalReceiver(userProfileUpdatedBroadcastReceiver);
		unregisterLocalReceiver(complaintsBroadcastReceiver);
		unregisterLocalReceiver(friendsBroadcastReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_EDIT_PROFILE:
			// Only result code 99 triggers a re-fetch with the stored auth key; any other result
			// is ignored.
			if (resultCode == 99) {
				String authKey = AccountUtil.getDetail(getActivity(),
						"auth_key");
				new AsyncGetUserDetailsCount(getActivity(), authKey)
						.execute("");
			}
			break;
		}
	}

	public static final String ACTION_UPDATE_DETAILS = "update_details";
	/**
	 * Reads a serializable UserDetail from the "userdetails" extra; a missing object prompts the
	 * user instead of changing anything.
	 */
	private BroadcastReceiver detailsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				UserDetail userDetail = (UserDetail) intent
						.getSerializableExtra("userdetails");
				if (userDetail == null) {
					// show prompt to refresh
					Prompter.promptUnableToLoadProfile(getActivity());
				} else {
					// Details are saved and shown only when their username matches the stored one,
					// so details for another user leave both the stored account and the screen
					// unchanged.
					if (userDetail.username.equals(AccountUtil.getDetail(
							getActivity(), "username"))) {
						AccountUtil.updateDetail(getActivity(),
								"name", userDetail.name);
						AccountUtil.updateDetail(getActivity(),
								"username",
								userDetail.username);
						AccountUtil.updateDetail(getActivity(),
								"bio", userDetail.bio);
						AccountUtil.updateDetail(getActivity(),
								"location",
								userDetail.location);
						AccountUtil.updateDetail(getActivity(),
								"website",
								userDetail.link);
						AccountUtil.updateDetail(getActivity(),
								"image_url",
								userDetail.profilePictureURL);
						// Counts are stored as strings, so a snapCount of 12 is saved as "12".
						AccountUtil.updateDetail(getActivity(),
								"count_snaps",
								String.valueOf(userDetail.snapCount));
						AccountUtil.updateDetail(getActivity(),
								"count_friend",
								String.valueOf(userDetail.friendCount));
						AccountUtil.updateDetail(
								getActivity(),
								"count_friend_request",
								String.valueOf(userDetail.friendRequestCount));
						tvProfileName.setText(userDetail.name);
						String profilePictureURL = userDetail.profilePictureURL;
						// A null or empty URL leaves the picture already on screen in place.
						if (profilePictureURL != null
								&& !profilePictureURL.equals("")) {
							// Uses the same memory-cache size key, 0, as
							// showOwnDetailsFromDatabase, so a picture fetched by either path is
							// found by the other.
							Bitmap cachedImage = ImageLoader
									.getBitmapFromMemCache(
											profilePictureURL, 0);
							if (cachedImage != null) {
								ivProfilePicture
										.setImageBitmap(ViewUtil
												.getRoundedCornerBitmap(
														cachedImage, 999));
							} else {
								new ImageLoader(getActivity(),
										ivProfilePicture, 0,
										profilePictureURL, true)
										.execute("");
							}
						}
					}
				}
			}
		}
	};
	public static final String ACTION_UPDATE_FRIEND_REQUESTS = "update_friend_requests";
	/**
	 * Shared between the two friend-request receivers and redrawFriendRequestContainer; it is
	 * refilled in place and never reassigned.
	 */
	private List<UserFriendModel> friendRequests = new ArrayList<UserFriendModel>();
	private BroadcastReceiver friendRequestBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				// This local list shadows the field, which is why the field is reached through
				// MyProfileFragment.this below.
				ArrayList<UserFriendModel> friendRequests = (ArrayList<UserFriendModel>) intent
						.getSerializableExtra("friendRequests");
				// A missing or empty list keeps the current requests and section as they are, so
				// an empty broadcast does not clear earlier requests.
				if (friendRequests == null || friendRequests.isEmpty()) {
					// do nothing
				} else {
					// Clearing and refilling keeps the same list object rather than swapping in
					// the received one.
					MyProfileFragment.this.friendRequests.clear();
					MyProfileFragment.this.friendRequests
							.addAll(friendRequests);
					redrawFriendRequestContainer();
				}
			}
		}
	};
	public static final String ACTION_UPDATE_NOTIFICATIONS = "update_notifications";
	private List<Notification> notifications = new ArrayList<Notification>();
	/**
	 * Removes every request whose Username equals the "username" extra and redraws; a missing or
	 * empty username does nothing.
	 */
	private BroadcastReceiver friendRequestRemovedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				String username = intent.getStringExtra("username");
				if (username == null || username.equals("")) {
					// error
				} else {
					if (friendRequests != null) {
						// Iterator.remove drops matches during the loop without a
						// ConcurrentModificationException; duplicates with the same username are
						// all removed.
						Iterator<UserFriendModel> f = friendRequests
								.iterator();
						while (f.hasNext()) {
							UserFriendModel thisFriendRequest = f.next();
							if (thisFriendRequest.Username
									.equals(username)) {
								f.remove();
							}
						}
						// Redraws even when nothing matched; once the list is empty the whole
						// section is hidden.
						redrawFriendRequestContainer();
					}
				}
			}
		}
	};
	private BroadcastReceiver complaintsBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			final int actionCode = intent.getIntExtra("actionCode", 0);
			switch (actionCode) {
			case ACTION_APPEND_OLDER_SNAPS:
				ArrayList<Snap> newSnaps = (ArrayList<Snap>) intent
						.getSerializableExtra("snaps");
				// Caches when the list is non-null and either has snaps or the cache already holds
				// some. For example, an empty list with 3 cached snaps still runs
				// AsyncAppendCache, while a null list, or an empty one with an empty cache, shows
				// tvNoSnaps.
				if (newSnaps != null
						&& (!newSnaps.isEmpty() || Database
								.getCachedMyComplaints(getActivity())
								.size() > 0)) { // SUCCESS
					// The thumbnail row is rebuilt by the append task once the cache is filled.
					new AsyncAppendCache(getActivity(), newSnaps)
							.execute("");
				} else {
					// FAIL, show EMPTY message
					hide(progressDialog);
					tvNoSnaps.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};

	/**
	 * Re-reads the stored details onto the screen and starts a new details fetch.
	 */
	private BroadcastReceiver userProfileUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadProfile();
		}
	};

	/**
	 * A non-empty friends list replaces the friends cache in the background; an empty or missing
	 * list hides the progress bar.
	 */
	private BroadcastReceiver friendsBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<UserFriendModel> friends = (ArrayList<UserFriendModel>) intent
					.getSerializableExtra("friends");
			if (friends != null && !friends.isEmpty()) {
				new AsyncCacheFriends(getActivity(), friends)
						.execute("");
			} else {
				hide(progressDialogMyFriends);
				// Only while a network is available is an empty result taken as having no friends,
				// which clears the cache and shows tvNoFriends; offline, the cached thumbnails
				// stay.
				if (Utility.isNetworkAvailable(context)) {
					new AsyncRemoveCacheFriends(getActivity())
							.execute("");
					show(tvNoFriends);
				}
			}
		}
	};

	@Override
	public void onClick(View v) {
		// Dispatches by view identity; llDetailsContainer gets this listener in
		// assignInterfaceVariables, the other four in onCreateView.
		if (v == llDetailsContainer) {
			Intent editProfileIntent = new Intent(getActivity(),
					EditNameActivity.class);
			startActivity(editProfileIntent);
		} else if (v == llEdit) {
			Intent editProfileIntent = new Intent(getActivity(),
					EditGroupPhotoActivity.class);
			// The photo editor is told to edit the profile picture and gets the stored image URL.
			editProfileIntent.putExtra("photo_type", "profile_pic");
			editProfileIntent.putExtra("extra_id", 0);
			editProfileIntent.putExtra("extra_imageurl",
					AccountUtil.getDetail(getActivity(), "image_url"));
			editProfileIntent.putExtra("extra_id",
					AccountUtil.getDetail(getActivity(), "auth_key"));
			startActivity(editProfileIntent);
		} else if (v == mySnapsView) {
			Intent mySnapsIntent = new Intent(getActivity(),
					MySnapsActivity.class);
			startActivity(mySnapsIntent);
		} else if (v == myFriendsView) {
			Intent myFriendsIntent = new Intent(getActivity(),
					MyFriendsActivity.class);
			startActivity(myFriendsIntent);
		} else if (v == llTitleBar) {
			// Tapping the title bar acts as the back button.
			getActivity().onBackPressed();
		}
	}

	@Override
	public void scrollToTop() {
	}

	private void loadProfile() {
		final String authKey = AccountUtil.getDetail(getActivity(),
				"auth_key");
		// Cached details go on screen first, so the view is filled while AsyncGetUserDetailsCount
		// runs.
		showOwnDetailsFromDatabase();
		new AsyncGetUserDetailsCount(getActivity(), authKey).execute("");
	}

	private void showOwnDetailsFromDatabase() {
		String name = AccountUtil.getDetail(getActivity(),
				"name");
		String imageURL = AccountUtil.getDetail(getActivity(),
				"image_url");
		tvProfileName.setText(name);
		// The default photo is set first, so it remains when the URL is empty and shows until an
		// image is loaded.
		ivProfilePicture.setImageResource(R.drawable.ic_default_photo);
		if (imageURL != null && !imageURL.equals("")) {
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(imageURL,
					0);
			if (cachedImage != null) {
				ivProfilePicture.setImageBitmap(ViewUtil
						.getRoundedCornerBitmap(cachedImage, 999));
			} else {
				new ImageLoader(getActivity(), ivProfilePicture, 0,
						imageURL, true).execute("");
			}
		}
	}

	private void loadFriendRequests() {
		new AsyncRequestUnconfirmedFriendList(getActivity()).execute("");
	}

	/**
	 * Looks up every view by id from the inflated layout; all later drawing and click handling
	 * depends on these fields.
	 */
	private void assignInterfaceVariables(View rootView) {
		llDetailsContainer = (LinearLayout) rootView
				.findViewById(R.id.llDetailsContainer);
		llDetailsContainer.setOnClickListener(this);
		llFriendRequestsContainer = (LinearLayout) rootView
				.findViewById(R.id.llFriendRequestsContainer);
		ivProfilePicture = (ImageView) rootView
				.findViewById(R.id.ivProfilePicture);
		tvProfileName = (TextView) rootView
				.findViewById(R.id.tvProfileName);
		tvFriendRequestLabel = (TextView) rootView
				.findViewById(R.id.tvFriendRequestLabel);
		tvFriendRequestCount = (TextView) rootView
				.findViewById(R.id.tvFriendRequestCount);
		llTitleBar = (LinearLayout) rootView
				.findViewById(R.id.llTitleBar);
		llEdit = (LinearLayout) rootView.findViewById(R.id.llEdit);
		mySnapsView = (LinearLayout) rootView
				.findViewById(R.id.mySnapsView);
		myFriendsView = (LinearLayout) rootView
				.findViewById(R.id.myFriendsView);
		llMySnapsThumbnail = (LinearLayout) rootView
				.findViewById(R.id.llMySnapsThumbnail);
		llMyFriendsThumbnail = (LinearLayout) rootView
				.findViewById(R.id.llMyFriendsThumbnail);
		tvNoSnaps = (TextView) rootView.findViewById(R.id.tvNoSnaps);
		tvNoFriends = (TextView) rootView
				.findViewById(R.id.tvNoFriends);
		progressDialog = (ProgressBar) rootView
				.findViewById(R.id.progressDialog);
		progressDialogMyFriends = (ProgressBar) rootView
				.findViewById(R.id.progressDialogMyFriends);
	}

	/**
	 * Replaces the friends cache with the given list, removing before inserting so the cache holds
	 * only the newest list.
	 */
	private class AsyncCacheFriends extends AsyncTask<String, Integer, String> {
		private Context context;
		private List<UserFriendModel> friends;

		public AsyncCacheFriends(Context context,
				List<UserFriendModel> friends) {
			this.context = context;
			this.friends = friends;
		}

		@Override
		protected String doInBackground(String... params) {
			Database.removeFriendsCache(context);
			Database.insertFriendsCache(context, friends);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The friend row is rebuilt only after an empty first draw, once the cache is written.
			if (isFirst2) {
				// Clearing the flag first means only one rebuild happens; getFriendsThumbnails
				// sets it again only if it reads the cache back empty.
				isFirst2 = false;
				show(progressDialogMyFriends);
				// Old thumbnails are removed before the redraw so none appear twice.
				llMyFriendsThumbnail.removeAllViews();
				getFriendsThumbnails();
			}
		}
	}

	/**
	 * Only clears the friends cache and has no UI step.
	 */
	private class AsyncRemoveCacheFriends extends
			AsyncTask<String, Integer, String> {
		private Context context;

		public AsyncRemoveCacheFriends(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			Database.removeFriendsCache(context);
			return null;
		}
	}

	/**
	 * Inserts the new snaps without removing earlier ones, unlike the friends cache task.
	 */
	private class AsyncAppendCache extends AsyncTask<String, Integer, String> {
		private Context context;
		private ArrayList<Snap> newSnaps;

		public AsyncAppendCache(Context context, ArrayList<Snap> newSnaps) {
			this.context = context;
			this.newSnaps = newSnaps;
		}

		@Override
		protected String doInBackground(String... params) {
			Database.insertMySnapsCache(context, newSnaps);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The thumbnail row is rebuilt only after an empty first draw, once the cache is filled.
			if (isFirst) {
				isFirst = false;
				show(progressDialog);
				// Old thumbnails are removed before the redraw so none appear twice.
				llMySnapsThumbnail.removeAllViews();
				getSnapsThumbnail();
			}
		}
	}

	/**
	 * GONE also releases the views' layout space, unlike INVISIBLE.
	 */
	private void hide(View... views) {
		for (View v : views) {
			v.setVisibility(View.GONE);
		}
	}

	private void show(View... views) {
		for (View v : views) {
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the section from friendRequests, making each row with the adapter's getView and no
	 * recycled view. The section is shown only when there are requests: three requests show the
	 * count "(3)".
	 */
	private void redrawFriendRequestContainer() {
		hide(tvFriendRequestLabel, tvFriendRequestCount,
				llFriendRequestsContainer);
		llFriendRequestsContainer.removeAllViews();
		FriendRequestsAdapter adapter = new FriendRequestsAdapter(this,
				friendRequests, false);
		for (int i = 0; i < friendRequests.size(); i++) {
			View rowView = adapter.getView(i, null, null);
			llFriendRequestsContainer.addView(rowView);
		}
		if (!friendRequests.isEmpty()) {
			tvFriendRequestCount.setText("(" + friendRequests.size() + ")");
			show(tvFriendRequestLabel, tvFriendRequestCount,
					llFriendRequestsContainer);
		}
	}

	/**
	 * Draws one 50dp thumbnail per cached snap, each opening SnapDetails with that snap. An empty
	 * cache sets isFirst and leaves the progress bar showing.
	 */
	public void getSnapsThumbnail() {

		final List<Snap> snaps = Database
				.getCachedMyComplaints(getActivity());

		// Images are requested and looked up in the memory cache at 48dp, while each view is laid
		// out at 50dp.
		int thumbnailSize = ViewUtil.dpToPixel(48, getActivity());

		if (snaps.isEmpty() && (snaps.size() <= 0)) {

			isFirst = true;

		} else {

			ImageView img_view;
			for (final Snap snap : snaps) {
				img_view = new ImageView(getActivity());
				Bitmap bitmap = ImageLoader.getBitmapFromMemCache(
						snap.ImageURL,
						ViewUtil.dpToPixel(48, getActivity()));

				if (bitmap != null) {
					img_view.setImageBitmap(bitmap);
				} else {
					new ImageLoader(getActivity(), img_view, thumbnailSize,
							snap.ImageURL).execute("");
				}
				img_view.setImageBitmap(bitmap);

				img_view.setScaleType(ImageView.ScaleType.CENTER_CROP);

				img_view.setClickable(true);
				img_view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SnapDetails.class);
						intent.putExtra("snapId", snap.ID);
						intent.putExtra("groupId", snap.groupId);
						intent.putExtra("cameFromSnapThumbnail", true);
						intent.putExtra("snapModel", snap);
						getActivity().startActivity(intent);
					}
				});

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewUtil.dpToPixel(50, getActivity()),
						ViewUtil.dpToPixel(50, getActivity()));
				// Margins are 10 raw pixels, not converted from dp as the size is.
				params.leftMargin = 10;
				params.rightMargin = 10;

				img_view.setLayoutParams(params);

				llMySnapsThumbnail.addView(img_view);
			}
			// The progress bar is hidden only after drawing; with an empty cache it stays until
			// AsyncAppendCache redraws or the receiver shows tvNoSnaps.
			hide(progressDialog);

		}
		// Runs on every call, including the redraw from AsyncAppendCache; that second fetch's
		// append finds isFirst false and does not redraw again.
		AsyncRequestMySnap asyncRequestMySnapForThumbnail = new AsyncRequestMySnap(
				getActivity(), Long.MAX_VALUE, NORMAL_EXECUTION);
		asyncRequestMySnapForThumbnail.execute("");
	}

	/**
	 * Same flow as getSnapsThumbnail for the friends cache, with rounded pictures; a tap opens
	 * ProfileActivity with the friend's username, and an empty cache sets isFirst2.
	 */
	public void getFriendsThumbnails() {

		final List<UserFriendModel> friends = Database
				.getFriendsCache(getActivity());

		int thumbnailSize = ViewUtil.dpToPixel(48, getActivity());

		if (friends.isEmpty() && (friends.size() <= 0)) {

			isFirst2 = true;

		} else {

			ImageView img_view;
			for (final UserFriendModel friend : friends) {

				System.out.println("IMG URL " + friend.ProfilePictureURL);

				img_view = new ImageView(getActivity());
				Bitmap bitmap = ImageLoader.getBitmapFromMemCache(
						friend.ProfilePictureURL,
						ViewUtil.dpToPixel(48, getActivity()));

				if (bitmap != null) {
					img_view.setImageBitmap(ViewUtil
							.getRoundedCornerBitmap(bitmap, 999));
				} else {
					new ImageLoader(getActivity(), img_view, thumbnailSize,
							friend.ProfilePictureURL, true).execute("");
				}
				img_view.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
						bitmap, 999));

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewUtil.dpToPixel(50, getActivity()),
						ViewUtil.dpToPixel(50, getActivity()));
				params.leftMargin = 10;
				params.rightMargin = 10;

				img_view.setLayoutParams(params);

				img_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent profileIntent = new Intent(getActivity(),
								ProfileActivity.class);
						profileIntent.putExtra(
								"username",
								friend.Username);
						getActivity().startActivity(profileIntent);
					}
				});

				llMyFriendsThumbnail.addView(img_view);
			}
			hide(progressDialogMyFriends);

		}

		// Runs on every call, including the redraw from AsyncCacheFriends; that fetch's cache
		// write finds isFirst2 false and does not redraw again.
		AsyncRequestMyFriend asyncRequestMyFriend = new AsyncRequestMyFriend(
				getActivity(), Long.MAX_VALUE);
		asyncRequestMyFriend.execute("");

	}

}
