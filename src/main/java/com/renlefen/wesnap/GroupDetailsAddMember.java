/*
 * Lets the user pick friends to add to an existing group. On creation it registers two local
 * receivers, shows the loading panel and starts a background request for the full friend list. The
 * "all_friend_list" broadcast turns the reply into FacebookFriend rows, drops anyone already in
 * the group according to the local Database, then sorts and shows the rest. Selection lives on
 * each row's isChecked flag, and both the action-bar provider and the menu item call
 * compileSelectedFriends, which sends an invitation form. The "member_added" broadcast then
 * returns RESULT_ADDED_MEMBER and closes the screen, and both receivers are removed in onDestroy.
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

import com.renlefen.wesnap.Adapter.FacebookFriendsAdapter;
import com.renlefen.wesnap.actionprovider.AddMemberActionProvider;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.apiobject.GroupMember;
import com.renlefen.wesnap.apiobject.GroupMemberInvitationForm;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncAddGroupMember;
import com.renlefen.wesnap.asynctask.AsyncRequestAllFriendList;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class GroupDetailsAddMember extends SherlockFragmentActivityController implements View.OnClickListener {
	/**
	 * Passed to setResult when the member-added broadcast arrives, so the launching screen can
	 * tell that members were added.
	 */
	public static final int RESULT_ADDED_MEMBER = 99;
	
	private LinearLayout llConnectFacebook;
	private LinearLayout llRetrieveFriends;
	private LinearLayout llFriends;
	
	private Button btnFacebookConnect;
	
	private EditText etSearchFriend;
	
	private ListView lvFriends;
	
	private FacebookFriendsAdapter adapter;
	
	/**
	 * Read from the "groupId" extra, defaulting to 0 when absent, and used both for the local
	 * member lookup and in the invitation form.
	 */
	private long groupId;
	
	/**
	 * Request code for the profile screen launched by the connect button, matched again in
	 * onActivityResult.
	 */
	private final int REQUEST_CONN_FB=101;
	
	/**
	 * The adapter is built over this same list and compileSelectedFriends scans it for checked
	 * rows, so a row removed here can neither be shown nor sent. Each friends broadcast appends to
	 * it rather than replacing it.
	 */
	private List<FacebookFriend> friendList = new ArrayList<FacebookFriend>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Grab group ID from the intent
		groupId = getIntent().getLongExtra("groupId", 0);
		
		// Registered before the request starts so that a fast reply is still received.
		registerLocalReceiver(wesnapFriendsBroadcastReceiver, "all_friend_list");
		registerLocalReceiver(addMemberBroadcastReceiver, "member_added");
		
		setContentView(R.layout.activity_add_group_member);
		
		initWidgets();
		
		// Only the loading panel is visible until the friends broadcast swaps in the list.
		show(llRetrieveFriends);
		hide(llConnectFacebook, llFriends);
		
		new AsyncRequestAllFriendList(GroupDetailsAddMember.this).execute("");
	}
	
	@Override
    public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.add_member, menu);
		return true;
    }
	
	@SuppressWarnings("deprecation")
	@Override
    public boolean onPrepareOptionsMenu(final com.actionbarsherlock.view.Menu menu) {
		// Runs each time the menu is invalidated. The button is enabled only when at least one row
		// is selected, and its label shows the count: three checked friends give the add string
		// followed by " (3)".
		AddMemberActionProvider prov = (AddMemberActionProvider) menu
				.findItem(R.id.addMember).getActionProvider();
		
		String title = "";
		boolean ok = false;
		if( adapter!=null && adapter.getSelectionCount()>0 ){
			// There is a selection
			int selectionCount = adapter.getSelectionCount();
			
			ok = true;
			title = getString(R.string.add) + " (" + selectionCount + ")";
		}else{
			title = getString(R.string.add);
		}
		
		prov.setEnabled(ok);
		prov.setTexts(title);
		// This click and the addMember menu item both end in compileSelectedFriends.
		prov.setItemOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						compileSelectedFriends();
					}
				});

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch(item.getItemId()){
			case R.id.addMember:
		    	compileSelectedFriends();
			break;
		}
		return  super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case REQUEST_CONN_FB:{
				if( llConnectFacebook.getVisibility() == View.VISIBLE ){
					
				}
			}
			break;
		}
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		unregisterLocalReceiver(wesnapFriendsBroadcastReceiver);
		unregisterLocalReceiver(addMemberBroadcastReceiver);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	private BroadcastReceiver addMemberBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// Ok, we've added another member.
			GroupDetailsAddMember.this.setResult(RESULT_ADDED_MEMBER);
			
			finish();
		}
	};
	
	private BroadcastReceiver wesnapFriendsBroadcastReceiver = new BroadcastReceiver(){
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The unchecked cast assumes the extra holds UserFriendModel objects. A missing extra
			// yields null, which skips the whole update and leaves the loading panel showing.
			ArrayList<UserFriendModel> registeredUsers = (ArrayList<UserFriendModel>) intent.getSerializableExtra("friends");
			
			if( registeredUsers!=null ){
				List<User> currentMembers = Database.getGroupMembers(GroupDetailsAddMember.this, groupId);
				
				for( UserFriendModel friend : registeredUsers ){
					FacebookFriend myFriend = new FacebookFriend();
					myFriend.fbId = String.valueOf(friend.fbId);
					myFriend.username = friend.Username;
					myFriend.fbName = friend.Name;
					myFriend.name = friend.Name;
					myFriend.imageURL = friend.ProfilePictureURL;
					// Every row is marked as joined, so the comparator's hasJoined rule never
					// separates them and the order comes from the name alone.
					myFriend.isFriend=true;
					myFriend.hasJoined=true;
					
					friendList.add(myFriend);
				}
				
				// Identify if theres existing member, if so, remove the friend from the list.
				for( Iterator<FacebookFriend> iter = friendList.iterator(); iter.hasNext(); ){
					FacebookFriend thisFf = iter.next();
					// Look for friend in current member list.
					for( User member : currentMembers ){
						if( member.Username.equals(thisFf.username) ){
							iter.remove();
							break;
						}
					}
				}
				
				// Display
				generateListOfFriends(friendList);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if( v==btnFacebookConnect ){
			Intent profileIntent = new Intent(this,ProfileActivity.class);
			startActivityForResult(profileIntent, REQUEST_CONN_FB);
		}
	}
	
	private void generateListOfFriends(List<FacebookFriend> fbFriends){
		// Sorts friendList itself in place, so compileSelectedFriends later walks it in this same
		// order.
		Collections.sort(fbFriends, new FacebookFriendsComparator());
		
		// Replacing the adapter makes both the menu's selection count and the search filter work
		// on the new list.
		adapter = new FacebookFriendsAdapter(this,fbFriends,fbFriends.size(),0);
		lvFriends.setAdapter(adapter);
				
		show(llFriends);
		hide(llConnectFacebook, llRetrieveFriends);
	}
	
	private void compileSelectedFriends(){
		ArrayList<FacebookFriend> selectedFriends = new ArrayList<FacebookFriend>();
		
		for( FacebookFriend friend : friendList ){
			if( friend.isChecked ){
				selectedFriends.add(friend);
			}
		}
		
		// With nothing checked, the user is only prompted and no request is sent.
		if( selectedFriends.isEmpty() ){
			// No friend was selected.
			Prompter.requestMemberSelection(this);
		}else{
			// There are selected friends.
			String authKey = AccountUtil.getDetail(this, "auth_key");
			
			GroupMemberInvitationForm form = new GroupMemberInvitationForm();
			form.auth = authKey;
			form.groupId = groupId;
			
			GroupMember members = new GroupMember();
			members.ws = new ArrayList<String>();
			// The fb list is always sent empty; every selected friend goes into ws by username.
			members.fb = new ArrayList<Long>();
			
			for( FacebookFriend ff : selectedFriends ){
				members.ws.add(ff.username);
			}
			
			form.add = members;
			
			new AsyncAddGroupMember(GroupDetailsAddMember.this, form).execute("");
		}
	}

	/**
	 * Places joined friends before those who have not joined, then orders by fbName ignoring case.
	 * For example, "alice" sorts before "Bob" because "alice" is less than "bob".
	 */
	public class FacebookFriendsComparator implements Comparator<FacebookFriend> {
		@Override
		public int compare(FacebookFriend f1, FacebookFriend f2) {
			if( f1.hasJoined && !f2.hasJoined ){
				// f1 should be before f2
				return -1;
			}else if( !f1.hasJoined && f2.hasJoined ){
				// f1 should be after f2
				return 1;
			}
			
			return f1.fbName.toLowerCase().compareTo(f2.fbName.toLowerCase());
		}


	}
	
	private void initWidgets(){
		assignInterfaceVariables();
		
		btnFacebookConnect.setOnClickListener(this);
			
		etSearchFriend.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable text) {
				// Typing before the list arrives leaves adapter null. The exception is caught and
				// printed here instead of reaching the caller.
				try{
					adapter.getFilter().filter(text);
				}catch( Exception e ){
					e.printStackTrace(System.out);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
		});
	}
	
	private void assignInterfaceVariables(){
		llConnectFacebook = (LinearLayout) findViewById(R.id.llConnectFacebook);
		llRetrieveFriends = (LinearLayout) findViewById(R.id.llRetrieveFriends);
		llFriends = (LinearLayout) findViewById(R.id.llFriends);
		
		// The views are cast to the custom font widgets but stored in base-type fields.
		btnFacebookConnect = (CustomFontButton) findViewById(R.id.btnFacebookConnect);
		
		etSearchFriend = (CustomFontEditText) findViewById(R.id.etSearchFriend);
		
		lvFriends = (ListView) findViewById(R.id.lvFriends);
	}
	
	/**
	 * GONE also frees the view's layout space; show restores it with VISIBLE.
	 */
	private void hide(View... vs){
		for( View v : vs ){
			v.setVisibility(View.GONE);
		}
	}
	
	private void show(View... vs){
		for( View v : vs ){
			v.setVisibility(View.VISIBLE);
		}
	}
}
