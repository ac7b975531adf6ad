/*
 * Lets the user pick friends to add to a group by merging their Facebook friend list with friends
 * who are already registered users, then returns the picks to the caller. On create it reads
 * preselected usernames and Facebook ids from the intent and shows either a connect prompt or a
 * loading panel, depending on whether a Facebook token is stored. Once the Facebook session is
 * open, the friends request fills cachedFacebookFriendList and then starts
 * AsyncRequestAllFriendList. Its "all_friend_list" broadcast merges registered users into that
 * cache and builds the sorted, filterable adapter. The add action collects the checked entries
 * and, if any of them have not joined, shows a Facebook requests dialog to invite them before the
 * result is set.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.renlefen.wesnap.Adapter.FacebookFriendsAdapter;
import com.renlefen.wesnap.actionprovider.AddMemberActionProvider;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncRequestAllFriendList;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AddGroupMember extends SherlockFragmentActivityController implements View.OnClickListener {
	/**
	 * Request code for the ProfileActivity launched from the connect button; onActivityResult
	 * matches on it.
	 */
	private final int REQUEST_CONN_FB = 101;
	/**
	 * Makes sure the friends fetch runs once per activity instance, even though
	 * onSessionStateChange is reached from both onResume and the session callback.
	 */
	private boolean requestedFriend = false;
	private UiLifecycleHelper uiHelper;
	private LinearLayout llConnectFacebook, llRetrieveFriends, llFriends;
	private Button btnFacebookConnect;
	private EditText etSearchFriend;
	private ListView lvFriends;

	/**
	 * Every friend shown in the list. The Graph callback replaces it, the broadcast receiver then
	 * edits it in place, and compileSelectedFriends reads its isChecked flags.
	 */
	private List<FacebookFriend> cachedFacebookFriendList;

	/**
	 * Preselections, kept as usernames here and as Facebook ids in the list below; the receiver
	 * moves a person from the id list to this one once they turn out to be registered.
	 */
	private List<String> selectedWesnapUsers = new ArrayList<String>();
	private List<String> selectedFacebookFriends = new ArrayList<String>();

	private FacebookFriendsAdapter adapter;

	//region fb
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState sessionState, Exception e) {
			onSessionStateChange(session, sessionState, e);
		}
	};
	//endregion

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either extra may be absent; the null checks below keep the empty defaults, so later
		// contains and size calls never see null.
		@SuppressWarnings("unchecked")
		ArrayList<String> selectedWesnapUsers = (ArrayList<String>) getIntent().getSerializableExtra("selectedWesnapUsers");
		@SuppressWarnings("unchecked")
		ArrayList<String> selectedFacebookFriends = (ArrayList<String>) getIntent().getSerializableExtra("selectedFacebookFriends");

		if (selectedWesnapUsers != null)
			this.selectedWesnapUsers = selectedWesnapUsers;
		if (selectedFacebookFriends != null)
			this.selectedFacebookFriends = selectedFacebookFriends;

		// The helper must exist before any lifecycle method forwards to it, so it is created
		// first.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so the friends broadcast is handled at
		// any point while the activity exists.
		registerLocalReceiver(wesnapFriendsBroadcastReceiver, "all_friend_list");

		setContentView(R.layout.activity_add_group_member);

		initWidgets();

		// Only whether the token is empty decides which panel shows; the token itself is not used
		// here.
		String fbAccessToken = AccountUtil.getDetail(this, "facebook_access_token");
		if (fbAccessToken == null || fbAccessToken.equals("")) {
			show(llConnectFacebook);
			hide(llRetrieveFriends, llFriends);
		} else {
			show(llRetrieveFriends);
			hide(llConnectFacebook, llFriends);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.add_member, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AddMemberActionProvider prov = (AddMemberActionProvider) menu.findItem(R.id.addMember).getActionProvider();
		boolean menuItemEnabled;
		String menuItemTexts;

		// Example: with three selections the action reads the R.string.add text followed by " (3)"
		// and is enabled; with none it shows the plain text and is disabled.
		if (adapter != null && adapter.getSelectionCount() > 0) {
			int selectionCount = adapter.getSelectionCount();
			menuItemEnabled = true;
			menuItemTexts = getString(R.string.add) + " (" + selectionCount + ")";
		} else {
			menuItemEnabled = false;
			menuItemTexts = getString(R.string.add);
		}

		prov.setEnabled(menuItemEnabled);
		prov.setTexts(menuItemTexts);
		// Set on every prepare, so a click on the provider's own view and a selection through
		// onOptionsItemSelected both end in compileSelectedFriends.
		prov.setItemOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				compileSelectedFriends();
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.addMember:
				compileSelectedFriends();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	//region Lifecycle
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Replays the state of a session that was already open or closed before resuming;
		// requestedFriend stops this from starting a second fetch.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		uiHelper.onResume();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding lets the Facebook SDK finish login flows that return through this activity.
		uiHelper.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_CONN_FB:
				if (llConnectFacebook.getVisibility() == View.VISIBLE) {
				}
				break;
		}
	}

	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();

		unregisterLocalReceiver(wesnapFriendsBroadcastReceiver);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	//endregion Lifecycle

	//region Event Handlers
	public void onClick(View v) {
		if (v == btnFacebookConnect) {
			// A session opened while ProfileActivity is in front is picked up afterwards by
			// onResume or the status callback.
			startActivityForResult(new Intent(this, ProfileActivity.class), REQUEST_CONN_FB);
		}
	}

	private void onSessionStateChange(Session session, SessionState sessionState, Exception e) {
		if (sessionState.isOpened()) {
			System.out.println("Logged in...");
			System.out.println("Access Token received");

			if (!requestedFriend) {
				// The flag is set before the request goes out, so repeated open-state
				// notifications cannot start another fetch.
				requestedFriend = true;

				show(llRetrieveFriends);
				hide(llConnectFacebook, llFriends);

				getUserFacebookFriends(session);
			}
		} else if (sessionState.isClosed()) {
			System.out.println("Logged out...");
		}
	}

	private void getUserFacebookFriends(final Session session) {
		Request request = Request.newMyFriendsRequest(session,
				new Request.GraphUserListCallback() {
					@Override
					public void onCompleted(List<GraphUser> users,
											Response response) {
						// results! bind the returned data
						try {
							FacebookFriend ff;

							// A fresh list replaces any earlier cache rather than adding to it.
							cachedFacebookFriendList = new ArrayList<FacebookFriend>();

							for (GraphUser user : users) {
								ff = new FacebookFriend();
								ff.fbId = user.getId();
								ff.fbName = user.getName();
								// Every Facebook entry starts as not joined and not a friend; the
								// broadcast receiver later swaps registered ones for joined
								// entries.
								ff.imageURL = "http://graph.facebook.com/" + user.getId() + "/picture?width=150&height=150";
								ff.hasJoined = false;
								ff.isFriend = false;

								if (selectedFacebookFriends != null && !selectedFacebookFriends.isEmpty()) {
									// Preselection at this stage matches on the Facebook id only.
									if (selectedFacebookFriends.contains(ff.fbId)) {
										ff.isChecked = true;
									}
								}

								cachedFacebookFriendList.add(ff);
							}

							// The registered-friends request starts only after the cache is built,
							// because the receiver iterates and edits cachedFacebookFriendList.
							new AsyncRequestAllFriendList(AddGroupMember.this).execute("");
						} catch (Exception e) {
							e.printStackTrace(System.out);
							// Let a later resume or session callback fetch the friends again.
							requestedFriend = false;
							show(llConnectFacebook);
							hide(llRetrieveFriends, llFriends);
						}
					}
				}
		);

		request.executeAsync();
	}

	private BroadcastReceiver wesnapFriendsBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			int friendCount;
			int nonUsersCount;
			ArrayList<UserFriendModel> registeredUsers = (ArrayList<UserFriendModel>) intent.getSerializableExtra("friends");
			// With no "friends" extra, nothing changes and the loading panel stays visible.
			if (registeredUsers != null) {
				friendCount = 0;

				FacebookFriend myFriend;
				for (UserFriendModel friend : registeredUsers) {
					myFriend = new FacebookFriend();
					myFriend.fbId = String.valueOf(friend.fbId);
					myFriend.username = friend.Username;
					myFriend.fbName = friend.Name;
					myFriend.name = friend.Name;
					myFriend.imageURL = friend.ProfilePictureURL;
					myFriend.isFriend = true;
					myFriend.hasJoined = true;

					// An entry preselected by username is checked directly. One preselected only
					// by Facebook id is checked and moved to the username list. Example:
					// selectedFacebookFriends ["42"] and a registered friend with fbId 42 and
					// username "ann" leave selectedWesnapUsers holding "ann" and
					// selectedFacebookFriends empty, so that person is counted once.
					if (selectedWesnapUsers.contains(myFriend.username)) { // user Id of already joined
						myFriend.isChecked = true;
					} else {
						if (selectedFacebookFriends.contains(myFriend.fbId)) {
							myFriend.isChecked = true;
							selectedWesnapUsers.add(myFriend.username);
							selectedFacebookFriends.remove(selectedFacebookFriends.indexOf(myFriend.fbId));
						}
					}

					friendCount++;

					//replace any cached entry that has the same Facebook id
					System.out.println("User has a friend ID: " + myFriend.fbId);

					// Removes at most one cached entry with the same id and then appends the
					// registered version, so each friend appears once with joined data. Registered
					// users missing from the Facebook list are simply added.
					// Without Facebook the id is 0, which matches no cached entry.
					for (Iterator<FacebookFriend> fbFriendsIterator = cachedFacebookFriendList.iterator(); friend.fbId != 0 && fbFriendsIterator.hasNext(); ) {
						FacebookFriend fbFriend = fbFriendsIterator.next();
						if (fbFriend.fbId.equals(myFriend.fbId)) {
							fbFriendsIterator.remove();
							break;
						}
					}

					cachedFacebookFriendList.add(myFriend);
				}

				// Example: 10 cached Facebook friends and 3 registered users, 2 of whom were
				// already cached, give a cache of 11, so friendCount is 3 and nonUsersCount is 8.
				nonUsersCount = cachedFacebookFriendList.size() - friendCount;

				generateListOfFriends(cachedFacebookFriendList, friendCount, nonUsersCount);
			}
		}
	};
	//endregion Event Handlers

	//region Methods
	private void generateListOfFriends(List<FacebookFriend> fbFriends, int friendCount, int nonUsersCount) {
		// Sorts the cache itself in place, so compileSelectedFriends later reads the same sorted
		// list the adapter shows.
		Collections.sort(fbFriends, new FacebookFriendsComparator());
		adapter = new FacebookFriendsAdapter(AddGroupMember.this, fbFriends, friendCount, nonUsersCount);
		lvFriends.setAdapter(adapter);

		// The count comes from the preselection lists, not from the isChecked flags; after the
		// receiver's moves, each preselected person is counted once.
		int preselectionCount = 0;
		if (selectedWesnapUsers != null && !selectedWesnapUsers.isEmpty()) {
			preselectionCount += selectedWesnapUsers.size();
		}
		if (selectedFacebookFriends != null && !selectedFacebookFriends.isEmpty()) {
			preselectionCount += selectedFacebookFriends.size();
		}
		adapter.setSelectionCount(preselectionCount);
		show(llFriends);
		hide(llConnectFacebook, llRetrieveFriends);
	}

	private void compileSelectedFriends() {
		ArrayList<FacebookFriend> selectedFriends = new ArrayList<FacebookFriend>();

		// Keeps only the entries whose isChecked flag is true, joined and not joined alike.
		for (FacebookFriend friend : cachedFacebookFriendList) {
			if (friend.isChecked) {
				selectedFriends.add(friend);
			}
		}

		if (selectedFriends.isEmpty()) {
			Prompter.requestMemberSelection(this);
		} else {
			String authKey = AccountUtil.getDetail(this, "auth_key");

			ContactsUpload follow = new ContactsUpload();
			follow.usernames = new ArrayList<String>();
			follow.username = new String();
			follow.fb = new ArrayList<>();
			follow.auth = authKey;

			FacebookFriend ff;
			String fbIds = "";

			// Builds a comma-separated list of the selected friends who have not joined. Example:
			// selected ids 1 (joined), 2 and 3 give "2,3", and a single joined pick gives an empty
			// string.
			if (selectedFriends.size() > 1) {
				for (int i = 0; i < selectedFriends.size(); i++) {
					ff = selectedFriends.get(i);
					if (!selectedFriends.get(i).hasJoined) {
						if (!fbIds.isEmpty())
							fbIds += ",";
						fbIds += ff.fbId;
					}
				}
			} else {
				ff = selectedFriends.get(0);
				if (!selectedFriends.get(0).hasJoined) {
					fbIds += ff.fbId;
				}
			}

			// When anyone needs an invitation, the result is set only from the dialog callback.
			// Otherwise the picks are returned at once.
			if (!fbIds.isEmpty()) {
				Bundle params = new Bundle();
				params.putString("title", "Invite friends");
				params.putString("message", "Come join us! ");
				System.out.println(fbIds);
				params.putString("to", fbIds);

				showDialogWithoutNotificationBar("apprequests", params, follow, selectedFriends);
			} else {
				Intent resultData = new Intent();
				// pickedList carries every checked entry, both members and invited friends.
				resultData.putExtra("pickedList", selectedFriends);
				setResult(RESULT_OK, resultData);
				finish();
			}
		}
	}

	/**
	 * Builds the requests dialog on the active session. Its listener finishes the activity only on
	 * success, so a cancel or an error leaves the user on the picker.
	 */
	private void showDialogWithoutNotificationBar(String string, Bundle params, final ContactsUpload follow, final ArrayList<FacebookFriend> selectedFriends) {
		// Create a new requests dialog
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this,
				Session.getActiveSession(),
				params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values,
										   FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
							}
						} else {
							final String requestId = values.getString("request");
							// The dialog returns a request id only when invitations were actually
							// sent; without one, the activity stays open.
							if (requestId != null) {
								Intent resultData = new Intent();
								resultData.putExtra("pickedList", selectedFriends);
								setResult(RESULT_OK, resultData);
								finish();
							}
						}
					}

				}).build();
		requestsDialog.show();
	}

	private void initWidgets() {
		assignInterfaceVariables();

		btnFacebookConnect.setOnClickListener(this);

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
				try {
					// The adapter is null until the broadcast builds the list, so text typed
					// earlier throws here and is caught, which means it is ignored.
					adapter.getFilter().filter(s);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		});
	}

	private void assignInterfaceVariables() {
		llConnectFacebook = (LinearLayout) findViewById(R.id.llConnectFacebook);
		llRetrieveFriends = (LinearLayout) findViewById(R.id.llRetrieveFriends);
		llFriends = (LinearLayout) findViewById(R.id.llFriends);
		// The casts require the layout to declare these views as the custom font widgets.
		btnFacebookConnect = (CustomFontButton) findViewById(R.id.btnFacebookConnect);
		etSearchFriend = (CustomFontEditText) findViewById(R.id.etSearchFriend);
		lvFriends = (ListView) findViewById(R.id.lvFriends);
	}

	/**
	 * Uses GONE rather than INVISIBLE, so hidden panels take no space and only the shown panel
	 * fills the screen.
	 */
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
	//endregion Methods

	//region Inner Classes
	public class FacebookFriendsComparator implements Comparator<FacebookFriend> {
		@Override
		public int compare(FacebookFriend f1, FacebookFriend f2) {
			int val = 0;

			// Joined entries sort before ones that have not joined; within each group, names
			// compare case-insensitively. Example: a joined "bob" comes before a non-joined "Amy",
			// while two non-joined entries "amy" and "Bob" put "amy" first.
			if (f1.hasJoined && !f2.hasJoined) {
				val = -1;
			} else if (!f1.hasJoined && f2.hasJoined) {
				val = 1;
			} else {
				val = f1.fbName.toLowerCase().compareTo(f2.fbName.toLowerCase());
			}
			return val;
		}
	}
	//endregion Inner Classes
}
