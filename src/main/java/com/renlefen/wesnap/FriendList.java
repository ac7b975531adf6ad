/*
 * Lets the user pick friends and hand them back to the calling activity. On creation it registers
 * three local broadcast receivers, shows a loading panel and starts an async fetch of all friends.
 * The "all_friend_list" broadcast fills friendList, sorts it by name and swaps the loading panel
 * for the friend list. Typing in the search box schedules a name search one second after the last
 * edit, and its broadcast fills searchResultList, which SelectUserAdapter shows in a second list.
 * Tapping a result merges that user into friendList as checked, and the select action returns the
 * checked friends in the "users" extra with RESULT_OK.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.SelectFriendsAdapter;
import com.renlefen.wesnap.actionprovider.SelectFriendActionProvider;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncRequestAllFriendList;
import com.renlefen.wesnap.asynctask.AsyncSearchFriendsByName;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FriendList extends SherlockFragmentActivityController implements View.OnClickListener {

	private LinearLayout llFriends, llRetrieveFriends;
	private SelectFriendsAdapter adapter;
	private ListView lvFriends, lvSearchResult;
	private EditText etSearchFriend;
	private ProgressBar pbSearchLoader;
	private ImageButton ibCloseSearch;

	/**
	 * Backs SelectUserAdapter; each search broadcast clears and refills it in place, so the
	 * adapter keeps the same list object.
	 */
	private List<UserFriendModel> searchResultList = new ArrayList<UserFriendModel>();
	/**
	 * Passed to SelectFriendsAdapter by generateListOfFriends; the isChecked flags on its items
	 * are what compileSelectedFriends reads.
	 */
	private List<UserFriendModel> friendList = new ArrayList<UserFriendModel>();

	/**
	 * Built while the activity is constructed, so it posts to the main thread and searcher may
	 * touch views.
	 */
	private Handler handler = new Handler();

	/**
	 * Reads the trimmed query when it fires, not when it is scheduled, so only the latest text is
	 * searched; blank or whitespace-only input starts no request and leaves the loader hidden.
	 */
	private Runnable searcher = new Runnable() {
		@Override
		public void run() {
			String textInput = etSearchFriend.getText().toString().trim();

			if (notNullAndNotEmpty(textInput)) {
				show(pbSearchLoader);
				new AsyncSearchFriendsByName(FriendList.this, textInput)
						.execute("");
			}
		}
	};

	/**
	 * Both search receivers pass the "results" extra to showResultUsingList; if the extra is
	 * missing, null arrives there and only the loader is hidden.
	 */
	private BroadcastReceiver nameResultBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unchecked")
			ArrayList<UserFriendModel> results = (ArrayList<UserFriendModel>) intent
					.getSerializableExtra("results");
			showResultUsingList(results);
		}
	};

	private BroadcastReceiver emailResultBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			@SuppressWarnings("unchecked")
			ArrayList<UserFriendModel> results = (ArrayList<UserFriendModel>) intent
					.getSerializableExtra("results");
			showResultUsingList(results);
		}
	};

	/**
	 * A null "friends" extra leaves friendList and the loading panel as they were.
	 */
	@SuppressWarnings("unchecked")
	private BroadcastReceiver wesnapFriendsBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<UserFriendModel> registeredUsers = (ArrayList<UserFriendModel>) intent
					.getSerializableExtra("friends");

			if (registeredUsers != null) {
				friendList.clear();
				friendList.addAll(registeredUsers);
				generateListOfFriends();

			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered before the fetch at the end of onCreate starts, so its
		// broadcast has a listener when it arrives.
		registerLocalReceiver(wesnapFriendsBroadcastReceiver,
				"all_friend_list");
		registerLocalReceiver(emailResultBroadcastReceiver,
				"search_result_by_email");
		registerLocalReceiver(nameResultBroadcastReceiver,
				"search_result_by_name");

		setContentView(R.layout.activity_friend_list);

		initWidgets();

		show(llRetrieveFriends);
		hide(llFriends);

		// The search adapter must exist before any search broadcast, since showResultUsingList
		// notifies it; the friend adapter too, since a result tapped before the fetch answers is
		// added through it.
		searchAdapter = new SelectUserAdapter();
		lvSearchResult.setAdapter(searchAdapter);
		adapter = new SelectFriendsAdapter(FriendList.this, friendList);
		lvFriends.setAdapter(adapter);

		new AsyncRequestAllFriendList(this).execute("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.select_friend, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared. The button is enabled only with at least one
		// selection; with three checked friends the title is the select string followed by " (3)".
		SelectFriendActionProvider prov = (SelectFriendActionProvider) menu
				.findItem(R.id.selectFriend).getActionProvider();

		boolean ok;
		String title;

		if (adapter != null && adapter.getSelectionCount() > 0) {
			ok = true;
			int selectionCount = adapter.getSelectionCount();
			title = getString(R.string.select) + " (" + selectionCount + ")";
		} else {
			ok = false;
			title = getString(R.string.select);
		}

		prov.setEnabled(ok);
		prov.setTexts(title);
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
		default:
			break;
		}

		// The superclass result is returned even after addMember is handled, so the superclass
		// still sees every item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterLocalReceiver(wesnapFriendsBroadcastReceiver);
		unregisterLocalReceiver(nameResultBroadcastReceiver);
		unregisterLocalReceiver(emailResultBroadcastReceiver);
	}

	@Override
	public void onClick(View v) {
		// Clearing the text fires the TextWatcher and reschedules searcher, but the empty query
		// then starts no search.
		if (v == ibCloseSearch) {
			etSearchFriend.setText("");
			hide(lvSearchResult, pbSearchLoader);
			show(lvFriends);
		}
	}

	/**
	 * Null results only hide the loader. An empty list prompts "no results" and falls back to the
	 * friend list; otherwise the result list replaces the friend list.
	 */
	private void showResultUsingList(ArrayList<UserFriendModel> results) {
		hide(pbSearchLoader);

		if (results != null) {
			searchResultList.clear();
			searchResultList.addAll(results);
			searchAdapter.notifyDataSetChanged();

			if (searchResultList.isEmpty()) {
				Prompter.promptNoResultsFound(this);
				show(lvFriends);
				hide(lvSearchResult);
			} else {
				show(lvSearchResult);
				hide(lvFriends);
			}
		}
	}

	private void generateListOfFriends() {
		// Sorts in place before a new adapter is built, so rows appear in name order; every call
		// replaces the previous adapter.
		Collections.sort(friendList, new FacebookFriendsComparator());

		adapter = new SelectFriendsAdapter(FriendList.this, friendList);
		lvFriends.setAdapter(adapter);

		show(llFriends, lvFriends);
		hide(llRetrieveFriends, lvSearchResult);
	}

	private void compileSelectedFriends() {
		ArrayList<UserFriendModel> selectedFriends = new ArrayList<UserFriendModel>();

		// Walks all of friendList, including users added from search, and keeps the isChecked ones
		// in list order.
		for (UserFriendModel friend : friendList) {
			if (friend.isChecked) {
				selectedFriends.add(friend);
			}
		}

		// With nothing checked the activity stays open and asks for a selection.
		if (selectedFriends.isEmpty()) {
			Prompter.requestMemberSelection(this);
		} else {
			Intent result = new Intent();
			result.putExtra("users", selectedFriends);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/**
	 * Orders by the Name field with String.compareTo, which compares character values, so
	 * uppercase letters sort before lowercase ones.
	 */
	public class FacebookFriendsComparator implements
			Comparator<UserFriendModel> {

		@Override
		public int compare(UserFriendModel f1, UserFriendModel f2) {
			return f1.Name.compareTo(f2.Name);
		}
	}

	/**
	 * Needs adapter, set in onCreate and again by generateListOfFriends. Matches on Username
	 * rather than object identity, since search results are separate objects from friendList
	 * entries; a match is checked in place, otherwise the search object itself is added. The
	 * selection count rises by one per match that was not already checked, or by one for an added
	 * user.
	 */
	private void addUserToFriendList(UserFriendModel selectedUser) {

		boolean existed = false;

		for (UserFriendModel existingFriend : friendList) {
			if (existingFriend.Username.equals(selectedUser.Username)) {
				existed = true;
				if (!existingFriend.isChecked) {
					adapter.setSelectionCount(adapter.getSelectionCount() + 1);
				}
				existingFriend.isChecked = true;
			}
		}

		if (!existed) {
			friendList.add(selectedUser);
			adapter.setSelectionCount(adapter.getSelectionCount() + 1);
			selectedUser.isChecked = true;
		}

		// Re-sorting puts a newly added user at its place by name.
		Collections.sort(friendList, new FacebookFriendsComparator());
		adapter.notifyDataSetChanged();

		show(lvFriends);
		hide(lvSearchResult);
	}

	private SelectUserAdapter searchAdapter;

	/**
	 * Shows searchResultList as rows; tapping a row adds that user to friendList as checked.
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

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserFriendModel model = searchResultList.get(position);
			FriendViewHolder holder;
			View rowView;

			// Inflates a row once and caches its child views in a FriendViewHolder stored as the
			// tag, so recycled rows skip findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.li_friend, null);

				holder = new FriendViewHolder();
				holder.ivProfileImage = (ImageView) rowView
						.findViewById(R.id.ivProfileImage);
				holder.tvName = (CustomFontTextView) rowView
						.findViewById(R.id.tvName);
				holder.tvUsername = (CustomFontTextView) rowView
						.findViewById(R.id.tvUsername);
				holder.ibUnfriend = (ImageButton) rowView
						.findViewById(R.id.ibUnfriend);
				rowView.setTag(holder);
			} else {
				holder = (FriendViewHolder) convertView.getTag();
				rowView = convertView;
			}

			// Decoded on every bind; it is the placeholder while loading and the picture when the
			// URL is null or empty.
			Bitmap ic_default_photo = BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_default_photo);

			// A memory-cache hit at 48dp is shown at once; on a miss the placeholder shows while
			// an ImageLoader task loads the URL into the same ImageView.
			if (model.ProfilePictureURL != null
					&& !model.ProfilePictureURL.equals("")) {
				Bitmap cachedImage = null;
				cachedImage = ImageLoader.getBitmapFromMemCache(
						model.ProfilePictureURL,
						ViewUtil.dpToPixel(48, FriendList.this));

				if (cachedImage != null) {
					holder.ivProfileImage
							.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
									cachedImage, 999));
				} else {
					holder.ivProfileImage
							.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
									ic_default_photo, 999));
					new ImageLoader(FriendList.this, holder.ivProfileImage,
							ViewUtil.dpToPixel(48, FriendList.this),
							model.ProfilePictureURL, true).execute("");
				}
			} else {
				holder.ivProfileImage
						.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
								ic_default_photo, 999));
			}

			holder.tvName.setText(model.Name);

			holder.tvUsername.setText("@" + model.Username);

			// The row layout is shared with the friend list, so its unfriend button is hidden
			// here.
			holder.ibUnfriend.setVisibility(View.GONE);

			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the text afterwards reschedules searcher with an empty query, so no
					// further search runs.
					addUserToFriendList(model);
					etSearchFriend.setText("");
				}
			});

			return rowView;
		}

		private class FriendViewHolder {
			public ImageView ivProfileImage;
			public TextView tvName, tvUsername;
			public ImageButton ibUnfriend;
		}

	}

	private void initWidgets() {
		assignInterfaceVariables();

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
				// Run the search one second after the last change
				try {
					// Cancelling the pending search before posting means each edit restarts the
					// wait instead of queuing one search per keystroke.
					handler.removeCallbacks(searcher);
					handler.postDelayed(searcher, 1000);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		});

		ibCloseSearch.setOnClickListener(this);

		hide(pbSearchLoader);
	}

	private void assignInterfaceVariables() {
		llRetrieveFriends = (LinearLayout) findViewById(R.id.llRetrieveFriends);
		llFriends = (LinearLayout) findViewById(R.id.llFriends);
		etSearchFriend = (CustomFontEditText) findViewById(R.id.etSearchFriend);
		pbSearchLoader = (ProgressBar) findViewById(R.id.pbSearchLoader);
		ibCloseSearch = (ImageButton) findViewById(R.id.ibCloseSearch);
		lvFriends = (ListView) findViewById(R.id.lvFriends);
		lvSearchResult = (ListView) findViewById(R.id.lvSearchResult);
	}

	/**
	 * Takes varargs so one call can toggle several views; GONE also removes the view from layout.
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

	/**
	 * Returns false for null, otherwise whether the whole text matches the platform's email
	 * pattern.
	 */
	private boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}
}
