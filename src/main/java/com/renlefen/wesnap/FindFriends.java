/*
 * Builds a screen that lets the signed-in user pick Facebook friends and other app users to add or
 * invite. Once a Facebook session is open, the friend list is fetched, sent to the server through
 * AsyncFindFriendList, and the reply arrives as a local broadcast that marks who has joined and
 * drops some entries before filling the list adapter. A debounced search box runs name or email
 * searches whose results also arrive by broadcast and show in a second list. The Add action
 * gathers checked entries: joined users are synced as friends, while others get a Facebook request
 * dialog and then a chat message.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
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
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.renlefen.wesnap.Adapter.FindFriendsAdapter;
import com.renlefen.wesnap.actionprovider.FindFriendsActionProvider;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.apiobject.Friends;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncFindFriendList;
import com.renlefen.wesnap.asynctask.AsyncSearchUsersByEmail;
import com.renlefen.wesnap.asynctask.AsyncSearchUsersByName;
import com.renlefen.wesnap.asynctask.AsyncSyncFollowing;
import com.renlefen.wesnap.asynctask.AsyncSyncFriends;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.FBChat;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FindFriends extends SherlockFragmentActivityController implements View.OnClickListener 
{
	/**
	 * Read permissions that checkForXmppPermission asks for when the active session lacks any of
	 * them.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("xmpp_login");

	private FindFriendsAdapter adapter;
	private UiLifecycleHelper uiHelper;

	/**
	 * Set the first time an opened session is seen, so that later session callbacks, including the
	 * one forced in onResume, do not fetch the friend list again unless the earlier fetch failed.
	 */
	private boolean requestedFriend = false;
	private LinearLayout llRetrieveFriends;
	private LinearLayout llFriends;
	
	/**
	 * State sets paired by index with the colour arrays below to build button text
	 * ColorStateLists; the first matching row wins, so pressed is checked before focused and
	 * enabled.
	 */
	private int[][] states = new int[][] 
	{
            new int[] { android.R.attr.state_pressed},
            new int[] { android.R.attr.state_focused},
            new int[] { android.R.attr.state_enabled}
    };
	private int[] friend_button_colors = new int[] 	{
																											Color.parseColor("#ffffff"), 
																											Color.parseColor("#ffffff"), 
																											Color.parseColor("#ffffff")};
	private int[] add_request_button_colors = new int[] 	{
																											Color.parseColor("#ffffff"), 
																											Color.parseColor("#ffffff"), 
																											Color.parseColor("#62df9b")};
	
	private EditText etSearchFriend;
	private ImageButton ibCloseSearch;
	private ProgressBar pbSearchLoader;
	private ListView lvFriends;
	private ListView lvSearchResult;
	private SelectUserAdapter searchAdapter;
	/**
	 * Backing list shared with SelectUserAdapter; it is refilled in place rather than replaced so
	 * the adapter keeps reading the same object.
	 */
	private List<UserFriendModel> searchResultList = new ArrayList<UserFriendModel>();
	/**
	 * Filled by getUserFacebookFriends and then trimmed and marked by friendBroadcastReceiver; it
	 * stays null until the Facebook friend request finishes, and the methods that walk it expect
	 * it to be set.
	 */
	private List<FacebookFriend> cachedFacebookFriendList;
	/**
	 * Usernames and Facebook ids that were selected before; they may be replaced by lists passed
	 * in the launching intent and are used to pre-check matching entries.
	 */
	private List<String> selectedWesnapUsers = new ArrayList<String>();
	private List<String> selectedFacebookFriends = new ArrayList<String>();
	
	private Handler handler = new Handler();
	/**
	 * Runs one second after the last edit of the search box; an email-shaped query searches by
	 * email, anything else searches by name, and blank text starts nothing.
	 */
	private Runnable searcher = new Runnable() {
		@Override
		public void run() {
			final String textInput = etSearchFriend.getText().toString().trim(); 
			if(notNullAndNotEmpty(textInput))
			{
				if(isValidEmail(textInput))
				{
					show(pbSearchLoader);
					new AsyncSearchUsersByEmail(FindFriends.this, textInput).execute("");
				}
				else
				{
					show(pbSearchLoader);
					new AsyncSearchUsersByName(FindFriends.this, textInput).execute("");
				}
			}
		}};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Both extras are optional; when missing, the empty lists created at declaration stay in
		// place.
		ArrayList<String> selectedWesnapUsers = (ArrayList<String>)getIntent().getSerializableExtra("selectedWesnapUsers");
		ArrayList<String> selectedFacebookFriends = (ArrayList<String>)getIntent().getSerializableExtra("selectedFacebookFriends");
		
		if(selectedWesnapUsers != null)
			this.selectedWesnapUsers = selectedWesnapUsers;
		if(selectedFacebookFriends != null)
			this.selectedFacebookFriends = selectedFacebookFriends;
		
		// The lifecycle helper drives the session callback, so every lifecycle method below
		// forwards to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		// Receivers are registered before any task can start, so replies to the friend lookup and
		// to either search are not missed; they are unregistered again in onDestroy.
		registerLocalReceiver(friendBroadcastReceiver, FindFriends.class.getSimpleName());
		registerLocalReceiver(emailResultBroadcastReceiver, "search_result_by_email");
		registerLocalReceiver(nameResultBroadcastReceiver, "search_result_by_name");
		
		setContentView(R.layout.activity_find_friends);
		initWidgets();
		
		// The loading layout stays visible until generateListOfFriends swaps it for the friend
		// list.
		show(llRetrieveFriends);
		hide(llFriends);
		
		searchAdapter = new SelectUserAdapter();
		lvSearchResult.setAdapter(searchAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.follow_friends, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) 
	{
		// Called again whenever the menu is invalidated; the label shows the adapter's selection
		// count, for example "Add (3)" with three picks, and the action stays disabled while
		// nothing is selected.
		final FindFriendsActionProvider prov = (FindFriendsActionProvider) menu.findItem(R.id.followFriends).getActionProvider();
		
		int selectionCount = 0;
		String title;
		boolean ok = false;
		if (this.adapter != null && this.adapter.getSelectionCount() > 0) 
		{
			ok = true;
			selectionCount = adapter.getSelectionCount();
			title = getString(R.string.add) + " (" + selectionCount + ")";
		} 
		else 
		{
			title = getString(R.string.add);
		}
		prov.setEnabled(ok);
		prov.setTexts(title);
		prov.setItemOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(final View v) 
			{
				compileSelectedFriends();
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.followFriends:
				// Sends the same selection that the action provider's own click listener sends.
				compileSelectedFriends();
				break;
	
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() 
	{
		super.onResume();
		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
		Session session = Session.getActiveSession();
		if (session != null 	&& (session.isOpened() || session.isClosed())) 
		{
			// Passing the current state through the shared handler means the friend list is
			// fetched only if requestedFriend is still false.
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		uiHelper.onDestroy();
		unregisterLocalReceiver(friendBroadcastReceiver);
		unregisterLocalReceiver(nameResultBroadcastReceiver);
		unregisterLocalReceiver(emailResultBroadcastReceiver);
	}

	@Override
	public void onClick(View v) 
	{
		// Clearing the text fires the text watcher, but the searcher ignores blank input, so only
		// the visibility changes here take effect.
		if(v == ibCloseSearch)
		{
			etSearchFriend.setText("");
			hide(lvSearchResult, pbSearchLoader);
			show(lvFriends);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception) 
		{
			onSessionStateChange(session, state, exception);
		}
	};

	/**
	 * On an opened session it shows the loading layout and starts the friend fetch once; a closed
	 * session only logs.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
		if (state.isOpened()) 
		{
			System.out.println("Logged in...");
			
			if(!requestedFriend)
			{
				requestedFriend = true;
				show(llRetrieveFriends);
				hide(llFriends);
				getUserFacebookFriends(session);
			}
		} 
		else if (state.isClosed()) 
		{
			System.out.println("Logged out...");
		}
	}

	/**
	 * Handles the server's answer to AsyncFindFriendList: for each returned record it finds the
	 * cached friend with the same Facebook id, removes it when the status is 1 or 2, and otherwise
	 * copies the username, name and friend flag, marks it as joined and counts it.
	 */
	private BroadcastReceiver friendBroadcastReceiver = 
			new BroadcastReceiver() 
			{
				@Override
				public void onReceive(final Context context, final Intent intent) 
				{
					ApiResponse apiRespond = (ApiResponse)intent.getSerializableExtra("friendList");
					int strangerCount = 0;
					
					if(apiRespond != null && apiRespond.FriendList != null)
					{
						List<FacebookFriend> registeredUsers = apiRespond.FriendList;
						
						//inspect all already friend and remove it from check list items
						for(FacebookFriend registeredUser: registeredUsers)
						{
							int friendshipStatus = registeredUser.friendshipStatus;
							String fbId = registeredUser.fbId;
							String username = registeredUser.username;
							String name = registeredUser.name;
							boolean isFriend = registeredUser.isFriend;
							
							// A linear scan per returned record, so the cost grows with cached
							// size times reply size; the break stops at the first id match.
							Iterator<FacebookFriend> friendListIterator = cachedFacebookFriendList.iterator();
							while( friendListIterator.hasNext() )
							{
								FacebookFriend fbFriend = friendListIterator.next();
								
								if(fbFriend.fbId.equals(fbId))
								{
									if(friendshipStatus == 2 || friendshipStatus == 1)	
									{
										friendListIterator.remove();
										break;
									}
									else
									{
										fbFriend.username = username;
										fbFriend.name = name;
										fbFriend.hasJoined = true;
										fbFriend.isFriend = isFriend;
										//handle selectable items
										if(selectedWesnapUsers.contains(fbFriend.username))
										{
											fbFriend.isChecked = true;
										}
										strangerCount++;
										break;
									}
								}
							}
						}
						
						// The last argument counts the remaining entries that have not joined.
						generateListOfFriends(cachedFacebookFriendList, strangerCount, (cachedFacebookFriendList.size() - strangerCount));
					}
				}
			};
	
	private BroadcastReceiver nameResultBroadcastReceiver = 
			new BroadcastReceiver() 
			{
				@Override
				public void onReceive(final Context context, final Intent intent) 
				{
					// Name and email replies carry the same extra and are handled the same way.
					final ArrayList<UserFriendModel> results = (ArrayList<UserFriendModel>)intent.getSerializableExtra("results");
					showResultUsingList(results);
				}
			};
	private BroadcastReceiver emailResultBroadcastReceiver = 
			new BroadcastReceiver() 
			{
				@Override
				public void onReceive(final Context context, final Intent intent) 
				{
					final ArrayList<UserFriendModel> results = (ArrayList<UserFriendModel>)intent.getSerializableExtra("results");
					showResultUsingList(results);
				}
			};
	
	/**
	 * Asks Facebook for the user's friends, builds a FacebookFriend for each with a picture URL
	 * made from the id, and posts the auth key plus all ids to the server.
	 */
	private void getUserFacebookFriends(final Session session) 
	{
		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() 
		{
			@Override
			public void onCompleted(List<GraphUser> users, Response response) 
			{
				try
				{
					final Friends ffs = new Friends();
					ffs.auth = AccountUtil.getDetail(FindFriends.this, "auth_key");
					ffs.ids = new ArrayList<Long>();
					
					// Replaced on every callback, so a second fetch would discard earlier marks
					// and checks.
					cachedFacebookFriendList = new ArrayList<FacebookFriend>();
					for (GraphUser user : users) 
					{
						// fill in the friend object fields
						final FacebookFriend ff = new FacebookFriend();
						ff.fbId = user.getId();
						ff.fbName = user.getName();
						ff.name = user.getName();
						ff.imageURL = "http://graph.facebook.com/" + user.getId() + "/picture?width=150&height=150";
						ff.hasJoined = false;
						
						//handle selectable items
						if(selectedFacebookFriends != null && !selectedFacebookFriends.isEmpty())
						{
							if(selectedFacebookFriends.contains(ff.fbId))
							{
								ff.isChecked = true;	
							}
						}
						
						cachedFacebookFriendList.add(ff);
						
						// add to list of friends sent to the server
						ffs.ids.add(Long.parseLong(ff.fbId));
					}
					
					new AsyncFindFriendList(FindFriends.this, ffs).execute("");
				}
				catch(Exception e)
				{
					e.printStackTrace(System.out);
					requestedFriend = false;
				}
			}
		}).executeAsync();
	}

	/**
	 * Sorts the given list in place, which is the cached list itself, then creates a new adapter
	 * over it, so later changes to the cached list show after a notify.
	 */
	private void generateListOfFriends(final List<FacebookFriend> fbFriends, final int strangerCount, final int nonUserCount) 
	{
		// joined users first, then by name
		Collections.sort(fbFriends, new FacebookFriendsComparator());
		
		adapter = new FindFriendsAdapter(this, fbFriends, strangerCount, nonUserCount);
		
		lvFriends.setAdapter(adapter);
		
		// The starting count is the sum of both passed-in lists, whether or not every entry
		// appears in the fetched list; for example two usernames and one id give 3.
		int preselectionCount = 0;
		if(selectedWesnapUsers != null && !selectedWesnapUsers.isEmpty())
		{
			preselectionCount += selectedWesnapUsers.size();
		}
		if(selectedFacebookFriends != null && !selectedFacebookFriends.isEmpty())
		{
			preselectionCount += selectedFacebookFriends.size();
		}
		adapter.setSelectionCount(preselectionCount);
		
		show(llFriends);
		hide(llRetrieveFriends);
	}
	
	/**
	 * Collects checked entries and splits them: joined users go into the follow payload by
	 * username, others by numeric Facebook id and into the comma-separated recipient string for
	 * the request dialog.
	 */
	private void compileSelectedFriends() 
	{
		final ArrayList<FacebookFriend> selectedFriends = new ArrayList<FacebookFriend>();
		
		for(FacebookFriend friend : cachedFacebookFriendList)
		{
			if(friend.isChecked)
			{
				selectedFriends.add(friend);
			}
		}
		
		// With nothing checked, the user is only prompted and no request is made.
		if(selectedFriends.isEmpty())
		{
			Prompter.requestMemberSelection(this);
		}
		else
		{
			final String authKey = AccountUtil.getDetail(this, "auth_key");
			final ContactsUpload follow = new ContactsUpload();
			follow.usernames = new ArrayList<String>();
			follow.username = new String();
			follow.fb = new ArrayList<Long>();
			follow.auth = authKey;
			
			String fbIds = "";
			// Example: A joined, B with id 11 and C with id 22 selected gives usernames [A], fb
			// [11, 22] and recipients "11,22".
			if(selectedFriends.size() > 1)
			{
				for(int i=0; i < selectedFriends.size(); i++)
				{
					FacebookFriend ff = selectedFriends.get(i);
					if(selectedFriends.get(i).hasJoined)
					{
						follow.usernames.add(ff.username);
					}
					else
					{
						follow.fb.add(Long.parseLong(ff.fbId));
						
						if(i < (selectedFriends.size() - 1))
							fbIds = fbIds + ff.fbId + ",";
						else
							fbIds = fbIds + ff.fbId;
					}
				}
			}
			else
			{
				// A single pick uses the single username field instead of the list.
				FacebookFriend ff = selectedFriends.get(0);
				
				if(selectedFriends.get(0).hasJoined)
				{
					follow.username = ff.username;
				}
				else
				{
					fbIds = fbIds + ff.fbId;
					follow.fb.add(Long.parseLong(ff.fbId));
				}
			}	
			
			// Any non-joined pick sends the flow through the Facebook request dialog, which runs
			// the sync only after a request succeeds; otherwise the friend sync runs at once.
			if(!fbIds.isEmpty())
			{
				Bundle params = new Bundle();
				params.putString("title", "Invite friends");
				params.putString("message", "Come join us! ");
				System.out.println(fbIds);
				
				params.putString("to", fbIds);
				 
				showDialogWithoutNotificationBar("apprequests", params, follow, selectedFriends);
			}
			else
			{
				new AsyncSyncFriends(FindFriends.this, follow).execute("");
				
				new AsyncSendMessage(FindFriends.this, selectedFriends).execute();
			}
		}
	}
	
	/**
	 * Shows a Facebook requests dialog for the active session; only a finished request that
	 * returns a request id starts the following sync and the chat messages, while errors and
	 * cancellations change nothing.
	 */
	private void showDialogWithoutNotificationBar(final String action, final Bundle params, final ContactsUpload follow, final ArrayList<FacebookFriend> selectedFriends)
	{
		final WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params))
		    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

		        @Override
		        public void onComplete(Bundle values,
		            FacebookException error) {
		            if (error == null) 
		            {
		                // Make sure the request was successful
		                final String requestId = values.getString("request");
		                if (requestId != null) 
		                {
		                	new AsyncSyncFollowing(FindFriends.this, follow).execute("");
		                	
		    				new AsyncSendMessage(FindFriends.this, selectedFriends).execute();
		                } 
		            } 
		            else 
		            {
		                if (error instanceof FacebookOperationCanceledException) 
		                {
		                	
		                }
		            }   
		        }

		    })
		    .build();
		
		requestsDialog.show();
	}
	
	private void initWidgets()
	{
		assignInterfaceVariables();
		
		// Each edit cancels the pending searcher and schedules it again, so a search starts only
		// after one second without typing.
		etSearchFriend.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				handler.removeCallbacks(searcher);
				handler.postDelayed(searcher, 1000);
			}
		});
		
		ibCloseSearch.setOnClickListener(this);
		
		hide(pbSearchLoader);
	}
	
	private void assignInterfaceVariables()
	{
		llRetrieveFriends = (LinearLayout) findViewById(R.id.llRetrieveFriends);
		llFriends = (LinearLayout) findViewById(R.id.llFriends);
		etSearchFriend = (CustomFontEditText) findViewById(R.id.etSearchFriend);
		pbSearchLoader = (ProgressBar) findViewById(R.id.pbSearchLoader);
		ibCloseSearch = (ImageButton) findViewById(R.id.ibCloseSearch);
		lvFriends = (ListView) findViewById(R.id.lvFriends);
		lvSearchResult = (ListView) findViewById(R.id.lvSearchResult);
	}

	/**
	 * Sets every given view to GONE so it takes no layout space; all views must be non-null.
	 */
	private void hide(View... views) 
	{
		for (View view : views) 
		{
			view.setVisibility(View.GONE);
		}
	}

	private void show(View... views) 
	{
		for (View view : views) 
		{
			view.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * If the active session lacks any entry of PERMISSIONS, it asks for them as read permissions;
	 * with no active session the null access is caught and printed.
	 */
	public void checkForXmppPermission() 
	{
		try
		{
			final Session session = Session.getActiveSession();
			final List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) 
			{
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewReadPermissions(newPermissionsRequest);
				return;
			} 
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
		}
	}
	
	/**
	 * Uses the platform's email pattern; a match sends the query to the email search instead of
	 * the name search.
	 */
	private boolean isValidEmail(CharSequence target) 
	{
		return target == null ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Returns true for an empty subset, and false at the first element not found in the superset.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
		for (String string : subset) 
		{
			if (!superset.contains(string)) 
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Always hides the spinner; a null result leaves both lists as they were, an empty one prompts
	 * and goes back to the friend list, and anything else shows the search list.
	 */
	private void showResultUsingList(final ArrayList<UserFriendModel> results)
	{
		hide(pbSearchLoader);
		if(results != null)
		{
			searchResultList.clear();
			searchResultList.addAll(results);
			searchAdapter.notifyDataSetChanged();
			
			if(searchResultList.isEmpty())
			{
				Prompter.promptNoResultsFound(this);
				show(lvFriends);
				hide(lvSearchResult);
			}
			else
			{
				show(lvSearchResult);
				hide(lvFriends);
			}
		}
	}
	
	/**
	 * Adapter over searchResultList showing each found user with a picture, name, handle and a
	 * button labelled by relationship; tapping a row opens that user's profile.
	 */
	public class SelectUserAdapter extends BaseAdapter 
	{
		@Override
		public int getCount() 
		{
			return searchResultList.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return searchResultList.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}

		@Override
		public int getViewTypeCount() 
		{
			return 1;
		}

		/**
		 * Rows are reused through a tag holder, so every field that can change is set again on
		 * each call to clear values left by an earlier position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final UserFriendModel model = searchResultList.get(position);
			
			FriendViewHolder holder;
			if (convertView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.li_friend, null);
				FriendViewHolder newHolder = new FriendViewHolder();
				newHolder.ivProfileImage = (ImageView) convertView.findViewById(R.id.ivProfileImage);
				newHolder.tvName = (CustomFontTextView) convertView.findViewById(R.id.tvName);
				newHolder.tvUsername = (CustomFontTextView) convertView.findViewById(R.id.tvUsername);
				newHolder.ibUnfriend = (ImageButton) convertView.findViewById(R.id.ibUnfriend);
				newHolder.btnFriendUnfriend = (CustomFontButton) convertView.findViewById(R.id.btnFriendUnfriend);
				
				newHolder.ibUnfriend.setVisibility(View.GONE);
				
				convertView.setTag(newHolder);
				holder = newHolder;
			} 
			else 
			{
				holder = (FriendViewHolder) convertView.getTag();
			}

			// set the default image
			final Bitmap ic_default_photo = BitmapFactory.decodeResource(getResources(), R.drawable.profilepic_default);
			
			// A cached bitmap at 48dp is used when present; otherwise the default picture is shown
			// at once and ImageLoader fetches the real one into the same view.
			if (model.ProfilePictureURL != null && !model.ProfilePictureURL.equals("")) //make sure url is not null
			{
				// get from cache if available
				Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(model.ProfilePictureURL, ViewUtil.dpToPixel(48, FindFriends.this));
				if (cachedImage != null) //download bitmap from url or use cache
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
				else 
				{
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
					new ImageLoader(FindFriends.this, holder.ivProfileImage, ViewUtil.dpToPixel(48, FindFriends.this), model.ProfilePictureURL, true).execute("");
				}
			}
			else //use default image
			{
				holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
			}
			
			//set the drawable
			holder.btnFriendUnfriend.setBackgroundResource(R.drawable.bg_friend_unfriend_btn);
			//set the text color
			holder.btnFriendUnfriend.setTextColor(new ColorStateList(states, add_request_button_colors));
			holder.btnFriendUnfriend.setVisibility(View.VISIBLE);
			// Friend takes precedence over a sent request; only the friend state swaps the
			// background and text colours set just above.
			if(model.isFriend)
			{
				holder.btnFriendUnfriend.setText(getString(R.string.friend));
				holder.btnFriendUnfriend.setBackgroundResource(R.drawable.bg_friend_btn);
				holder.btnFriendUnfriend.setTextColor(new ColorStateList(states, friend_button_colors));
			}
			else if(model.FriendStatus)
			{
				holder.btnFriendUnfriend.setText(getString(R.string.friend_request_sent));
			}
			else
			{
				holder.btnFriendUnfriend.setText(getString(R.string.add));
			}
			// Only Add picks the result into the friend list, to be sent with the others.
			holder.btnFriendUnfriend.setOnClickListener(model.isFriend || model.FriendStatus ? null : new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					addUserToFriendList(model);
				}
			});

			// assign values
			holder.tvName.setText(model.Name);
			// The handle is shown with a leading "@".
			holder.tvUsername.setText("@" + model.Username);
			holder.ibUnfriend.setVisibility(View.GONE);
					
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent profileIntent = new Intent(FindFriends.this, ProfileActivity.class);
					profileIntent.putExtra("username", model.Username);
					startActivity(profileIntent);
				}
			});
			
			return convertView;
		}

		private class FriendViewHolder 
		{
			public ImageView ivProfileImage;
			public TextView tvName;
			public TextView tvUsername;
			public ImageButton ibUnfriend;
			public CustomFontButton btnFriendUnfriend;
		}
	}	

	/**
	 * Checks a picked search result: if a joined cached friend has the same username it is
	 * checked, otherwise a new joined entry with an empty Facebook id is added checked; a new entry
	 * raises both counts and a newly checked one raises the selection count, then the list is
	 * re-sorted and the friend list is shown again.
	 */
	private void addUserToFriendList(UserFriendModel selectedUser)
	{
		//search within cachedfacebookfriendlist if user was already there
		boolean existed = false;
		for(FacebookFriend existingFriend : cachedFacebookFriendList)
		{
			// A match was already counted as joined; only an entry not yet checked raises the
			// selection count.
			if(existingFriend.hasJoined && existingFriend.username.equals(selectedUser.Username))
			{
				existed = true;
				if(!existingFriend.isChecked)
				{
					existingFriend.isChecked = true;
					adapter.setSelectionCount(adapter.getSelectionCount() + 1);
				}
			}
		}
		
		if(!existed)
		{
			FacebookFriend ff = new FacebookFriend();
			ff.fbId = "";
			ff.fbName = selectedUser.Name;
			ff.username = selectedUser.Username;
			ff.name = selectedUser.Name;
			ff.imageURL = selectedUser.ProfilePictureURL;
			ff.hasJoined = true;
			ff.isFriend = false;
			ff.isChecked = true;
			
			cachedFacebookFriendList.add(ff);
			
			adapter.setSelectionCount(adapter.getSelectionCount() + 1);
			adapter.addStrangerCount();
		}
		
		Collections.sort(cachedFacebookFriendList, new FacebookFriendsComparator());
		
		adapter.notifyDataSetChanged();
		show(lvFriends);
		hide(lvSearchResult);
	}
	
	/**
	 * Orders joined users before others, and within each group by name ignoring case; hasJoined is
	 * unboxed, so both flags and names must be set.
	 */
	public class FacebookFriendsComparator implements Comparator<FacebookFriend> 
	{
		@Override
		public int compare(FacebookFriend f1, FacebookFriend f2) 
		{
			return (!f1.hasJoined.booleanValue() && !f2.hasJoined.booleanValue() ? f1.name.toLowerCase().compareTo(f2.name.toLowerCase()) : // both are non-users, sort by name
					(f1.hasJoined.booleanValue() && !f2.hasJoined.booleanValue() ? -1 : // if f1 has joined, it will be shown on top
							(!f1.hasJoined.booleanValue() && f2.hasJoined.booleanValue() ? 1 : // if f2 has joined, it will be shown on top
								f1.name.toLowerCase().compareTo(f2.name.toLowerCase()))));// both has joined, sort by name
		}
	}
	
	/**
	 * Sends the promotional chat text to every selected friend who has not joined, one message per
	 * friend, off the main thread.
	 */
	public class AsyncSendMessage extends AsyncTask<Void, Integer, Void>
	{
		private Context context;
		private ArrayList<FacebookFriend> selectedFriends;
		
		public AsyncSendMessage(Context context, ArrayList<FacebookFriend> selectedFriends)
		{
			this.context = context;
			this.selectedFriends = selectedFriends;
		}
		
		@Override
		protected Void doInBackground(Void... arg0) 
		{
			String message = FindFriends.this.getString(R.string.find_friend_promote_text);
			// Joined users are skipped because the loop sends only by Facebook id and only to
			// non-joined entries.
			FBChat fbChat = FBChat.getChat(context);
			
			for(FacebookFriend ff : selectedFriends)
			{
				if(!ff.hasJoined)
				{
					fbChat.SendMessage(ff.fbId, message);
				}
			}
			return null;
		}
	}
}
