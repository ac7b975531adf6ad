/*
 * Shows the signed-in user's friend list in a pull-to-refresh list, with a search box that finds
 * other users by email or by name and a toggle menu that opens the app's other screens. Requests
 * go out through async tasks, and their results come back as local broadcasts that the receivers
 * registered in onCreate handle. The friends list is filled first from a database cache and then
 * replaced by the server reply. Pages are merged by username, and the first non-empty reply is
 * written back to the cache. Search results go to a second list with their own adapter and replace
 * the friends list while they are shown.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlefen.wesnap.Adapter.FriendsAdapter;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncAddFriend;
import com.renlefen.wesnap.asynctask.AsyncDeleteFriendRequest;
import com.renlefen.wesnap.asynctask.AsyncRequestMyFriend;
import com.renlefen.wesnap.asynctask.AsyncSearchUsersByEmail;
import com.renlefen.wesnap.asynctask.AsyncSearchUsersByName;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class MyFriendsFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, View.OnFocusChangeListener {
	public static final String ACTION_UPDATE_NOTIFICATIONS = "update_notifications";

	public static final int ACTION_NEW = 1;
	public static final int ACTION_APPEND = 2;
	/**
	 * Set by each full reload (first load, pull-to-refresh, unfriend broadcast) and read by
	 * friendsBroadcastReceiver, which clears the shown rows before merging the reply. It is reset
	 * only by a non-empty reply or by an empty reply with a network connection, so an offline
	 * empty reply leaves it set for the next reply.
	 */
	private boolean mPullToRefreshing = false;

	private SwipeRefreshLayout swipeLayout;
	private ListView lvFriends;
	private FriendsAdapter adapter;
	private LinearLayout loadingLayout;
	/**
	 * Backing list shared with FriendsAdapter. Rows are kept in reply order, and the last row's
	 * Timestamp is the cursor that requestOlderFriends sends.
	 */
	private List<UserFriendModel> friends = new ArrayList<UserFriendModel>();
	/**
	 * Backing list of SelectUserAdapter. Its contents are replaced as a whole on each search
	 * result.
	 */
	private List<UserFriendModel> searchResultList = new ArrayList<UserFriendModel>();
	private CustomFontTextView emptyTextView;
	/**
	 * Holds the last reply's "hasMore" extra, which is true when the extra is missing.
	 */
	private boolean hasMore;
	private ToggleButton tbMoreButton;
	private LinearLayout llTopMenu;
	private ImageView ivBtnCamera;
	private View viewOnTop;
	private LinearLayout llTitleBar;
	private Button btnMenu_newGroup;
	private RelativeLayout btnMenu_notification;
	private Button btnMenu_myFriends;
	private Button btnMenu_profile;
	private Button btnMenu_settings;
	private EditText etSearchFriend;
	private ProgressBar pbSearchLoader;
	private Button btnInviteFriends;
	private InputMethodManager imm;
	private TextView tvNotifCount;
	private TextView tvNotificationLabel;
	private ListView lvSearchResult;
	private SelectUserAdapter searchAdapter;
	
	/**
	 * Makes only the first non-empty friends reply after creation rewrite the database cache.
	 * Later pages and refreshes are not cached.
	 */
	private boolean isFirstRequestFriendlist = true;

	public static final MyFriendsFragment newInstance() {
			MyFriendsFragment frag = new MyFriendsFragment();
			return frag;
	}
	
	/**
	 * ColorStateList uses the first state row that matches, so the pressed and focused rows must
	 * stay above the enabled row. Each colour array below lines up with these rows by index.
	 */
	private int states_color[][] = new int[][]{
            new int[] { android.R.attr.state_pressed }, // pressed
            new int[] {android.R.attr.state_focused}, // focused
            new int[] { android.R.attr.state_enabled }, // enabled
    };
	private int[] friend_button_colors =  new int[]{
            Color.parseColor("#ffffff"),
            Color.parseColor("#ffffff"),
            Color.parseColor("#ffffff")
    };
    /**
     * White text when pressed or focused and green when only enabled. It is used for the "add"
     * button on search rows.
     */
    private int[] add_request_button_colors =  new int[]{
            Color.parseColor("#ffffff"),
            Color.parseColor("#ffffff"),
            Color.parseColor("#62df9b")
    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When container is null, no view is inflated, no request is sent and null is returned.
		ViewGroup root = null;

		if (container != null) {
			// Inflated with a null parent, so layout params from the container are not applied to
			// the root.
			root = (ViewGroup) inflater.inflate(R.layout.fragment_my_friends,
					null);

			loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
			emptyTextView = (CustomFontTextView) root.findViewById(R.id.tvEmpty);
			swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
			lvFriends = (ListView) root.findViewById(R.id.lvFriends);
			llTopMenu = (LinearLayout) root.findViewById(R.id.llTopMenu);
			btnMenu_newGroup = (Button) root.findViewById(R.id.btnMenu_newGroup);
			btnMenu_myFriends = (Button) root.findViewById(R.id.btnMenu_myFriends);
			btnMenu_profile = (Button) root.findViewById(R.id.btnMenu_profile);
			btnMenu_settings = (Button) root.findViewById(R.id.btnMenu_settings);
			btnMenu_notification = (RelativeLayout) root.findViewById(R.id.btnMenu_notification);
			ivBtnCamera = (ImageView) root.findViewById(R.id.ivBtnCamera);
			tbMoreButton = (ToggleButton) root.findViewById(R.id.tbMoreButton);
			viewOnTop = root.findViewById(R.id.viewOnTop);
			llTitleBar = (LinearLayout) root.findViewById(R.id.llTitleBar);
			etSearchFriend = (EditText) root.findViewById(R.id.etSearchFriend);
			pbSearchLoader = (ProgressBar) root.findViewById(R.id.pbSearchLoader);
			btnInviteFriends = (Button) root.findViewById(R.id.btnInviteFriends);
			lvSearchResult = (ListView) root.findViewById(R.id.lvSearchResult);
			tvNotifCount = (TextView) root.findViewById(R.id.tvNotifCount);
			tvNotificationLabel = (TextView) root.findViewById(R.id.tvNotificationLabel);
			
			swipeLayout.setOnRefreshListener(this);
			ViewUtil.applyRefreshColor(swipeLayout);
			btnInviteFriends.setOnClickListener(this);
			etSearchFriend.clearFocus();
			etSearchFriend.setOnFocusChangeListener(this);
			llTopMenu.setOnClickListener(this);
			btnMenu_newGroup.setOnClickListener(this);
			// The menu entry for this screen is hidden, since the user is already on it.
			btnMenu_myFriends.setVisibility(View.GONE);
			btnMenu_notification.setOnClickListener(this);
			btnMenu_profile.setOnClickListener(this);
			btnMenu_settings.setOnClickListener(this);
			ivBtnCamera.setOnClickListener(this);
			tbMoreButton.setOnCheckedChangeListener(this);
			viewOnTop.setOnClickListener(this);
			llTitleBar.setOnClickListener(this);

			// The adapter is handed the same friends list, so every change to friends must be
			// followed by notifyDataSetChanged.
			adapter = new FriendsAdapter(this, friends, false,true);
			lvFriends.setAdapter(adapter);

			// The spinner shows until the first reply or a non-empty cache hides it.
			hide(emptyTextView, lvFriends);
			show(loadingLayout);

			// send request to myfriend
			requestNewSetOfFriends();
			
			searchAdapter = new SelectUserAdapter();
			lvSearchResult.setAdapter(searchAdapter);
			
			// Only afterTextChanged acts. The other two callbacks are left empty.
			etSearchFriend.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// Debounces typing. Each edit cancels the pending search and schedules a new
					// one, so a search runs only after 1000 ms with no further edits.
					handler.removeCallbacks(searcher);
					handler.postDelayed(searcher, 1000);
				}
			});
			
			// show notifications
			loadNotifications();
			
			//load cached friends
			appendCachedFriends();
		}

		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Receivers are registered here and unregistered in onDestroy, so broadcasts still arrive
		// while the view is being rebuilt. Each receiver is keyed by the action string that the
		// matching async task broadcasts.
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		registerLocalReceiver(friendsBroadcastReceiver , "my_friends_broadcast");
		registerLocalReceiver(emailResultBroadcastReceiver , "search_result_by_email");
		registerLocalReceiver(nameResultBroadcastReceiver , "search_result_by_name");
		registerLocalReceiver(notificationUpdatedBroadcastReceiver , "notification_updated");
		registerLocalReceiver(friendRemovedBroadcastReceiver , "user_unfriend");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops any pending debounced search, so it cannot run after the fragment is destroyed.
		handler.removeCallbacks(searcher);
		unregisterLocalReceiver(friendsBroadcastReceiver);
		unregisterLocalReceiver(nameResultBroadcastReceiver);
		unregisterLocalReceiver(emailResultBroadcastReceiver);
		unregisterLocalReceiver(notificationUpdatedBroadcastReceiver);
		unregisterLocalReceiver(friendRemovedBroadcastReceiver);
	}
	
	/**
	 * Created on the thread that builds the fragment, so the searcher runs on the UI thread and
	 * can read the EditText.
	 */
	private Handler handler = new Handler();
	
	private Runnable searcher = new Runnable() {
		
		@Override
		public void run() {
			// Trimmed so that input made only of spaces counts as empty and starts no request.
			String value_search = etSearchFriend.getText().toString().trim();
			
			// An empty box does nothing and leaves the current lists as they are.
			if(notNullAndNotEmpty(value_search)) {
				// search by email
				if(isValidEmail(value_search)) {
					show(pbSearchLoader);
					new AsyncSearchUsersByEmail(getActivity(), value_search).execute("");
				}
				// search by name
				else {
					show(pbSearchLoader);
					new AsyncSearchUsersByName(getActivity(), value_search).execute("");
				}
			}
		}
	};
	
	/**
	 * After any unfriend, a full reload runs, so the removed row disappears when the reply
	 * replaces the list.
	 */
	private BroadcastReceiver friendRemovedBroadcastReceiver =  new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			requestNewSetOfFriends();
		}
	};

	/**
	 * Re-reads the stored unread count whenever a notification update is broadcast.
	 */
	private BroadcastReceiver notificationUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadNotifications();
		}
	};

	/**
	 * Both search receivers read a serialized ArrayList under "results". A missing extra gives
	 * null, which showResultUsingList ignores.
	 */
	private BroadcastReceiver nameResultBroadcastReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<UserFriendModel> results = (ArrayList<UserFriendModel>) intent.getSerializableExtra("results");
			showResultUsingList(results);
		}
	};
	
	private boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
		else
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Handles the reply to AsyncSearchUsersByEmail in the same way as the name search reply.
	 */
	@SuppressWarnings("unchecked")
	private BroadcastReceiver emailResultBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<UserFriendModel> results = (ArrayList<UserFriendModel>) intent.getSerializableExtra("results");
			showResultUsingList(results);
		}
	};
	
	// -----------------------------------> BROADCAST
	// receiver
	private BroadcastReceiver friendsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stops the pull-to-refresh spinner for every reply, whether or not it has rows.
			swipeLayout.setRefreshing(false);

			// get new friends
			@SuppressWarnings("unchecked")
			List<UserFriendModel> newFriends = (ArrayList<UserFriendModel>) intent .getSerializableExtra("friends");

			// A null or empty list takes the else branch, which never adds rows.
			if (newFriends != null && !newFriends.isEmpty()) {
				show(lvFriends);
				hide(emptyTextView, loadingLayout);

				// clear list if refresh
				if (mPullToRefreshing) {
					// On a full reload, the cached or older rows are dropped so that the reply
					// replaces them. The load-more footer is turned back on, since it may have
					// been hidden by an earlier last page.
					friends.clear();
					adapter.setIncludeLoadMore(true);
					mPullToRefreshing = false;
				}
				
				// The reply is cached only once per fragment. AsyncCacheFriends clears the old
				// cache first, so the cache then holds exactly this first page.
				if (isFirstRequestFriendlist) {
					new AsyncCacheFriends(getActivity(), newFriends).execute("");
					isFirstRequestFriendlist = false;
				}

				// add new items to adapter
				for (UserFriendModel newFriend : newFriends) {
					// Merges by username. For example, shown [a, b] and reply [b, c] give [a, b,
					// c]. A name repeated inside one reply is also added once, because each new
					// row joins friends before the next one is checked.
					boolean found = false;
					for (UserFriendModel shownFriend : friends) {
						if (shownFriend.Username.equals(newFriend.Username)) {
							found = true;
						}
					}
					if (!found) {
						friends.add(newFriend);
					}
				}
				
				// check has more
				hasMore = intent.getBooleanExtra("hasMore", true);
				// The footer is hidden only when the server reports no further pages.
				if (!hasMore) {
					adapter.hideLoading();
				}
				adapter.notifyDataSetChanged();
			} else {
				// just hide loading
				adapter.hideLoading();
				
				// With a network connection, an empty reply to a full reload means the user really
				// has no friends, so the cache and the list are both wiped. Otherwise, the shown
				// rows stay on screen and the empty text appears only if nothing is shown.
				if (Utility.isNetworkAvailable(context) && mPullToRefreshing) {
					// The flag is cleared here only when online. Offline, it stays set, so the
					// next non-empty reply still replaces the shown cached rows.
					mPullToRefreshing = false;
					// clear cache;
					new AsyncRemoveCacheFriends(getActivity()).execute("");
					// Empties the list in place, so the adapter that shares it sees no rows.
					friends.removeAll(friends);
					adapter.notifyDataSetChanged();

					show(emptyTextView);
					hide(lvFriends, loadingLayout);
				}
				// This also covers an empty reply to a load-more request, or an empty reply while
				// offline, when there is nothing to keep on screen.
				if (friends.isEmpty()) {
					show(emptyTextView);
					hide(lvFriends, loadingLayout);
				}

			}
		}
	};

	@Override
	public void onClick(View v) {
		// The menu is closed first only if it is open, since performClick on a closed toggle would
		// open it.
		if (v == ivBtnCamera) {
			if (tbMoreButton.isChecked()) {
				tbMoreButton.performClick();
			}

			Intent intent = new Intent(getActivity(), CameraActivityNew.class);
			startActivity(intent);
		} else if (v == viewOnTop) {
			// The overlay is visible only while the menu is open, so tapping it always closes the
			// menu.
			tbMoreButton.performClick();
		} else if (v == btnMenu_newGroup) {
			Intent intent = new Intent(getActivity(), AddGroup.class);
			startActivity(intent);
			// Each menu action closes the menu after starting its screen, through performClick, so
			// onCheckedChanged hides the menu views.
			tbMoreButton.performClick();
		} else if (v == btnMenu_notification) {
			Intent intent = new Intent(getActivity(), NotificationActivity.class);
			startActivity(intent);
			tbMoreButton.performClick();
			// Both badges are hidden right away, and loadNotifications shows them again when a
			// later broadcast reports unread items.
			hide(tvNotifCount, tvNotificationLabel);
		} else if (v == btnMenu_profile) {
			Intent intent = new Intent(getActivity(), MyProfileActivity.class);
			startActivity(intent);
			tbMoreButton.performClick();
		} else if (v == btnMenu_settings) {
			Intent intent = new Intent(getActivity(), Settings.class);
			startActivity(intent);
			tbMoreButton.performClick();
		} else if (v == llTitleBar) {
			// Tapping the title bar closes the whole host activity, not just this fragment.
			getActivity().finish();
		} else if (v == btnInviteFriends) {
			// This button is visible only while search results replace the friends list. It
			// restores the friends list and clears the search box. Clearing the box starts the
			// debounced searcher, which does nothing on empty text.
			if (lvFriends.getVisibility() == View.GONE) {
				show(lvFriends);
				hide(lvSearchResult , pbSearchLoader , btnInviteFriends);
				if (friends.isEmpty()) {
					show(emptyTextView);
				}
				etSearchFriend.setText("");
				imm.hideSoftInputFromWindow(etSearchFriend.getWindowToken(), 0);
			}
		}
	}

	/**
	 * hide and show accept any number of views. Passing a null view would throw.
	 */
	private void hide(View... vs) {
		for (View view : vs) {
			view.setVisibility(View.GONE);
		}
	}

	private void show(View... vs) {
		for (View view : vs) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Long.MAX_VALUE is passed as the newest possible cursor for a first page. The flag makes the
	 * reply replace the list instead of being appended.
	 */
	public void requestNewSetOfFriends() {
		mPullToRefreshing = true;
		new AsyncRequestMyFriend(getActivity() , Long.MAX_VALUE).execute("");
	}

	public void requestOlderFriends() {
		if (friends == null || friends.isEmpty()) {
			return;
		}

		// Uses the Timestamp of the last shown row as the cursor. The flag is not set, so the
		// reply is merged below the existing rows. With no rows there is no cursor, and the method
		// returns without a request.
		long oldestTimeShown = friends.get(friends.size()-1).Timestamp;
		new AsyncRequestMyFriend(getActivity() , oldestTimeShown).execute("");
	}

	@Override
	public void onRefresh() {
		// Same request as requestNewSetOfFriends, started by the swipe gesture.
		mPullToRefreshing = true;
		new AsyncRequestMyFriend(getActivity() , Long.MAX_VALUE).execute("");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The toggle's state drives the menu. Opening it also hides the small unread badge, while
		// the label inside the menu stays as it is.
		if (buttonView.isChecked()) {
			show(llTopMenu, viewOnTop);
			hide(tvNotifCount);
		} else {
			hide(llTopMenu, viewOnTop);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Reads the focus state of the search box itself, not the hasFocus argument. The hint is
		// blanked while the user types and restored when focus leaves.
		if (etSearchFriend.hasFocus()) {
			etSearchFriend.setHint("");
		} else {
			etSearchFriend.setHint(getActivity().getString(R.string.search_friends));
		}
	}
	
	/**
	 * A null result only hides the spinner and leaves both lists as they were.
	 */
	private void showResultUsingList(ArrayList<UserFriendModel> results) {
		hide(pbSearchLoader);
		
		if (results != null) {				
			// The list is cleared and refilled in place, because SelectUserAdapter reads
			// searchResultList directly.
			searchResultList.clear();
			searchResultList.addAll(results);
			searchAdapter.notifyDataSetChanged();
			
			// With no matches, the user is told so and the friends list comes back. Otherwise the
			// results replace it, and the keyboard is closed so the rows are visible.
			if (searchResultList.isEmpty()) {
				Prompter.promptNoResultsFound(getActivity());
				show(lvFriends);
				hide(lvSearchResult, btnInviteFriends);
			} else {
				show(lvSearchResult, btnInviteFriends);
				hide(lvFriends, emptyTextView);
				imm.hideSoftInputFromWindow(etSearchFriend.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Registers with the process-local broadcast manager, so only broadcasts sent through
	 * LocalBroadcastManager in this app reach these receivers.
	 */
	public void registerLocalReceiver(BroadcastReceiver br, String actionName) {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				br, new IntentFilter(actionName));
	}

	/**
	 * Unregisters the receiver from the same local broadcast manager used in
	 * registerLocalReceiver.
	 */
	public void unregisterLocalReceiver(BroadcastReceiver br) {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(br);
	}
	
	/**
	 * Spaces count as content here, so callers that need to ignore them trim first, as the
	 * searcher does.
	 */
	public boolean notNullAndNotEmpty(String text) {
		return (text != null && !text.equals(""));
	}
	
	public boolean nullOrEmpty(String text) {
		return (text == null || text.equals(""));
	}
	
	public <T> boolean notNullAndNotEmpty(List<T> list) {
		return (list != null && !list.isEmpty());
	}
	
	public <T> boolean nullOrEmpty(List<T> list) {
		return (list == null || list.isEmpty());
	}
	
	/**
	 * Inner class, so it reads the fragment's searchResultList and colour tables directly. Every
	 * row uses the single li_friend layout.
	 */
	public class SelectUserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return searchResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return searchResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
        public int getViewTypeCount() {
            return 1;
        }

		@Override
		public View getView(final int position , View convertView, ViewGroup parent) {
			// The row's model is captured final so that the click listeners made below open or act
			// on the user shown when the row was bound.
			final UserFriendModel model = searchResultList.get(position);
			View rowView = convertView;
			FriendViewHolder holder;

			// New rows are built once and keep their child views in a holder tag. Recycled rows
			// reuse the holder, so each property below must be set again on every bind.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.li_friend, null);

				holder = new FriendViewHolder();
				holder.ivProfileImage = (ImageView) rowView.findViewById(R.id.ivProfileImage);
				holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
				holder.tvUsername = (CustomFontTextView) rowView.findViewById(R.id.tvUsername);
				holder.ibUnfriend = (ImageButton) rowView.findViewById(R.id.ibUnfriend);
				holder.btnFriendUnfriend = (CustomFontButton) rowView.findViewById(R.id.btnFriendUnfriend);
				
				holder.ibUnfriend.setVisibility(View.GONE);
				
				rowView.setTag(holder);
			} else {
				holder = (FriendViewHolder) rowView.getTag();
			}

			// setup profile pic
			Bitmap ic_default_photo = BitmapFactory.decodeResource(getResources(), R.drawable.profilepic_default);
			// A null or empty URL goes straight to the default picture.
			if (model.ProfilePictureURL != null && !model.ProfilePictureURL.equals("")) {
				// A memory-cache hit, keyed by URL and the 48dp pixel size, is shown at once. On a
				// miss, the default is shown while ImageLoader fetches the image into the same
				// ImageView.
				Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(model.ProfilePictureURL,  ViewUtil.dpToPixel(48, getActivity()));
				if (cachedImage != null) {
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
				} else {
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
					new ImageLoader(getActivity(), holder.ivProfileImage , ViewUtil.dpToPixel(48, getActivity()) , model.ProfilePictureURL , true).execute("");
				}
			} else {
				holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
			}
			
			// Background, colours, visibility and listener are reset first, because a recycled row
			// may still carry the sent-request style or a hidden button from an earlier user.
			holder.btnFriendUnfriend.setBackgroundResource(R.drawable.bg_friend_unfriend_btn);
			holder.btnFriendUnfriend.setTextColor(new ColorStateList(states_color, add_request_button_colors));
			holder.btnFriendUnfriend.setVisibility(View.VISIBLE);
			holder.btnFriendUnfriend.setOnClickListener(
					new OnClickFriendUnfriendButton(model, model.Username, model.Name, holder.btnFriendUnfriend));
			// Existing friends get no button. The text below is still set, but it is not shown.
			if (model.isFriend) {
				holder.btnFriendUnfriend.setVisibility(View.GONE);
			}
			// When FriendStatus is true, the button reads as a sent request and tapping it offers
			// to cancel. Otherwise it reads "add" and tapping it sends a request.
			if (model.FriendStatus) {
				holder.btnFriendUnfriend.setText(getString(R.string.friend_request_sent));
				holder.btnFriendUnfriend.setBackgroundResource(R.drawable.bg_friend_btn);
				holder.btnFriendUnfriend.setTextColor(new ColorStateList(states_color, friend_button_colors));
			} else {
				holder.btnFriendUnfriend.setText(getString(R.string.add));
			}
			holder.tvName.setText(model.Name);
			holder.tvUsername.setText("@" + model.Username);
			// Rows in search results never show the unfriend icon, including recycled rows.
			holder.ibUnfriend.setVisibility(View.GONE);
			
			// Tapping the row outside the button opens that user's profile by username.
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(getActivity(), ProfileActivity.class);
					profileIntent.putExtra("username", model.Username);
					startActivity(profileIntent);
				}
			});

			return rowView;
		}
		
		/**
		 * Holds the row's model and button so that the async task it starts can update that same
		 * button when the server answers.
		 */
		private class OnClickFriendUnfriendButton implements View.OnClickListener {
			private UserFriendModel model;
			private String username;
			private String name;
			private CustomFontButton btnFriendUnfriend;
			private String auth;
			
			public OnClickFriendUnfriendButton(UserFriendModel model, String username, String name,
					CustomFontButton btnFriendUnfriend) {
				this.model = model;
				this.username = username;
				this.name = name;
				this.btnFriendUnfriend = btnFriendUnfriend;
			}

			@Override
			public void onClick(View v) {
				// The choice is made when the button is tapped, so it follows any change to the
				// model's FriendStatus made by earlier requests.
				if (model.FriendStatus) {
					promptForCancelingFriendRequest(username, btnFriendUnfriend, model);
				} else {
					// Reads the stored auth key at tap time and sends it with the target username
					// in a ContactsUpload.
					String authKey = AccountUtil.getDetail(getActivity(), "auth_key");
					ContactsUpload contact = new ContactsUpload();
					contact.auth = authKey;
					contact.username = username;
					// The fragment itself is passed, unlike the other tasks, which get the
					// activity.
					new AsyncAddFriend(MyFriendsFragment.this, contact, name, model, btnFriendUnfriend).execute("");
				}
			}
			
		}
		
		private class FriendViewHolder {
			public TextView tvName;
			public TextView tvUsername;
			public ImageView ivProfileImage;
			public CustomFontButton btnFriendUnfriend;
			public ImageButton ibUnfriend;
		}
		
		/**
		 * Asks for confirmation before cancelling a sent friend request. Only "yes" starts
		 * AsyncDeleteFriendRequest for this username and button, and both choices close the
		 * dialog.
		 */
		private void promptForCancelingFriendRequest(final String username, final CustomFontButton btnFriendUnfriend,
				final UserFriendModel model) {
			String[] options = { getString(R.string.yes),
					getString(R.string.cancel) };
			final CustomPopupDialog dialog = new CustomPopupDialog(
					getActivity(), getString(R.string.warning),
					getString(R.string.confirm_cancel_friend_request), options);

			// Listeners are matched to options by index, so this array must be in the same order
			// as the options array.
			View.OnClickListener[] listeners = new View.OnClickListener[options.length];
			for (int i = 0; i < options.length; i++) {
				// Each option is matched by its label text, compared without case against the same
				// string resources, so both labels must stay distinct.
				if (options[i].equalsIgnoreCase(getString(R.string.yes))) {
					listeners[i] = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							new AsyncDeleteFriendRequest(getActivity(), username, btnFriendUnfriend, model).execute("");
							dialog.dismiss();
						}
					};
				} else if (options[i].equalsIgnoreCase(getString(R.string.cancel))) {
					listeners[i] = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					};
				}
			}
			dialog.assignOnClick(listeners);
			dialog.show();
		}
		
		
	}	  
	
	/**
	 * Clears the database friends cache off the UI thread. It runs when an online full reload
	 * comes back empty.
	 */
	private class AsyncRemoveCacheFriends extends AsyncTask<String, Integer, String> {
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
	 * Replaces the cached friends with the given list, off the UI thread.
	 */
	private class AsyncCacheFriends extends AsyncTask<String, Integer, String> {
		private Context context;
		private List<UserFriendModel> friends;
		
		public AsyncCacheFriends(Context context, List<UserFriendModel> friends) {
			this.context = context;
			this.friends = friends;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// The old cache is removed before insertion, so rows from earlier sessions do not mix
			// with the new page.
			Database.removeFriendsCache(context);
			Database.insertFriendsCache(context, friends);
			return null;
		}
	}
	
	/**
	 * Reads the stored unread count. Any positive value, for example 3, is written as "3" to both
	 * the badge and the menu label. Zero or a negative value hides both.
	 */
	private void loadNotifications() {
        // get and show notif count if any
        int unread = AccountUtil.getUnreadNotifCount(getActivity());
        // Only positive counts show the badges.
        if (unread > 0) {
        	tvNotifCount.setText("" + unread);
        	tvNotificationLabel.setText("" + unread);
            show(tvNotifCount, tvNotificationLabel);
        } else {
            hide(tvNotifCount, tvNotificationLabel);
        }
    }
	
	/**
	 * Runs after requestNewSetOfFriends has set the refresh flag. So the cached rows show at once
	 * and are replaced when the network reply arrives, while an offline empty reply leaves them on
	 * screen.
	 */
	private void appendCachedFriends() {
		List<UserFriendModel> cachedFriends = Database.getFriendsCache(getActivity());
		// An empty cache changes nothing, so the loading spinner stays until the network reply
		// arrives.
		if (cachedFriends.size() > 0) {
			friends.addAll(cachedFriends);
			adapter.notifyDataSetChanged();
			adapter.hideLoading();

			show(lvFriends);
			hide(emptyTextView, loadingLayout);
		}
	}

}
