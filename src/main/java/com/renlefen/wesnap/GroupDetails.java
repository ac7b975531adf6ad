/*
 * Shows one group's header (icon, name, member count) and its member list, first from the local
 * database and then from data delivered by the group_details local broadcast. onCreate reads the
 * group id and title, registers five local receivers, builds the header and footer, fills the list
 * from cached members and starts AsyncRequestGroupDetails; onDestroy unregisters those receivers.
 * The details receiver replaces members in place and stores groupDetails, which then enables
 * leaving the group through the button or the action-bar provider. Other broadcasts about the same
 * group re-fetch details, update the header, or close the screen once the group has been left.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.GroupDetailsMemberAdapter;
import com.renlefen.wesnap.actionprovider.LeaveGroupActionProvider;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.apiobject.RemoveUserForm;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncRemoveMember;
import com.renlefen.wesnap.asynctask.AsyncRequestGroupDetails;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GroupDetails extends
		SherlockFragmentActivityController implements
		OnRefreshListener {

	/**
	 * Both extras are required: if the id is missing (read as 0) or the title is null, onCreate
	 * only shows a failure prompt and builds nothing.
	 */
	public static final String EXTRA_GROUP_ID = "extra_group_id";
	public static final String EXTRA_TITLE = "extra_title";
	/**
	 * Request code for GroupDetailsAddMember; onActivityResult re-fetches only when that screen
	 * returns RESULT_GROUP_REMOVED.
	 */
	public static final int REQUEST_ADD_MEMBER= 98;
	public static final int RESULT_GROUP_REMOVED = 99;
	
	private long groupId;
	private String title;
	private SwipeRefreshLayout swipeLayout;
	
	/**
	 * Null until the first successful details broadcast for this group; leaveGroup and the menu
	 * provider both check it, so leaving is unavailable until then.
	 */
	private GroupDetail groupDetails;
	/**
	 * Changed only in place (clear and addAll) and never reassigned, followed by
	 * notifyDataSetChanged on the adapter built from it.
	 */
	private List<User> members = new ArrayList<User>();
	
	private ListView lvGroupDetails;
	private GroupDetailsMemberAdapter adapter;
	
	private Button btnLeaveGroup,btnAddMember;
	private LinearLayout llTitleBar;
	
	private View headerView;
	private View footerView;
	
	//Header View Objects
	private ImageView ivGroupIcon;
	private TextView tvGroupName;
	private TextView tvGroupCapacity;
	private LinearLayout llEditGroup,llEdit;
	
	/**
	 * Any profile refresh triggers a full details re-fetch for this group.
	 */
	private BroadcastReceiver userInfoBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				onRefresh();
			}
		}
	};

	private BroadcastReceiver groupInfoBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast carries no group id, so the current group is re-read from the
			// database; if it is not cached, nothing changes.
			if (intent != null) {
				
				Group cachedGroup = Database.getGroupById(groupId, GroupDetails.this);
				if(cachedGroup!=null){
					onRefresh();
					tvGroupName.setText(cachedGroup.Name.toUpperCase());
					final String imageUrl = cachedGroup.ImageURL;
					// The placeholder is shown first and the tag is set to the new URL, so the
					// edit intent below sends the current URL even before the image has loaded.
					ivGroupIcon.setImageResource(R.drawable.bg_albumcover_default);
					ivGroupIcon.setTag(imageUrl);
					if(imageUrl!=null && !imageUrl.equals("")){
						int imageWidth = ViewUtil.dpToPixel(80, GroupDetails.this);
						new ImageLoader(GroupDetails.this, ivGroupIcon, imageWidth, imageUrl,true).execute("");
					}
					
					llEditGroup.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(GroupDetails.this, GroupDetailsEdit.class);
							intent.putExtra("extra_id", groupId);
							// The title sent is the header text, which is the upper-cased name,
							// unlike showGroupDetails, which sends the raw name.
							intent.putExtra("extra_title", tvGroupName.getText().toString());
							intent.putExtra("extra_imageurl", (String)ivGroupIcon.getTag());
							
							startActivity(intent);
							
						}
					});
					
					
				}
				
			}
		}
	};

	
	private BroadcastReceiver leaveGroupBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// A missing extra reads as 0, which never matches, because receivers are
				// registered only when groupId is non-zero.
				long intentGroupId = intent.getLongExtra("groupId", 0);
				if (intentGroupId == groupId) {
					// Tells the caller the group is gone, asks the home page to refresh, then
					// closes this screen.
					GroupDetails.this.setResult(RESULT_GROUP_REMOVED);
					
					Intent notifyList = new Intent("refresh_home_page");
					LocalBroadcastManager.getInstance(context).sendBroadcast(notifyList);
					finish();
				}
			}
		}
	};
	
	private BroadcastReceiver memberUpdateBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				long intentGroupId = intent.getLongExtra("groupId", 0);
				if (intentGroupId == groupId) {
					// The spinner is cleared later in groupDetailsBroadcastReceiver.
					swipeLayout.setRefreshing(true);
					new AsyncRequestGroupDetails(GroupDetails.this, groupId).execute("");
				}
			}
		}
	};
	
	private BroadcastReceiver groupDetailsBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// 0 means success with a serialized GroupDetail; 1 and 2 are both handled as
				// failures; any other value, including a missing code (-1), is ignored.
				int actionCode = intent.getIntExtra("actionCode", -1);
				switch (actionCode) {
					case 0:
						try{
							// A failed cast or a null payload throws inside this try, giving a
							// failure prompt; in that case the spinner is left running.
							groupDetails = (GroupDetail) intent.getSerializableExtra("groupDetails");
							// Responses for other groups are dropped, so the spinner keeps running
							// until this group's response arrives.
							if(groupDetails.Group.GroupId==groupId){
								//Load details for header view here
								showGroupDetails(groupDetails.Group);
								members.clear();
								members.addAll(groupDetails.Members);
								generateCountTexts(members.size());
								adapter.notifyDataSetChanged();
								
								swipeLayout.setRefreshing(false);
								// Re-runs onPrepareOptionsMenu so the leave provider becomes
								// enabled now that groupDetails is set.
								supportInvalidateOptionsMenu();
							}
						}catch(Exception e){
							e.printStackTrace(System.out);
							Prompter.requestGroupDetailsFailed(GroupDetails.this);
						}
						break;
					case 1:
						Prompter.requestGroupDetailsFailed(GroupDetails.this);
						swipeLayout.setRefreshing(false);
						break;
					case 2:
						Prompter.requestGroupDetailsFailed(GroupDetails.this);
						swipeLayout.setRefreshing(false);
						break;
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before super.onCreate and setContentView;
		// titleBarHidden is set before super.onCreate runs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		super.onCreate(savedInstanceState);
		
		groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
		title = getIntent().getStringExtra(EXTRA_TITLE);
		if(groupId==0 || title==null){
			Prompter.requestGroupDetailsFailed(this);
		} else{
			registerLocalReceiver(groupDetailsBroadcastReceiver, "group_details");
			registerLocalReceiver(leaveGroupBroadcastReceiver, "leave_group");
			registerLocalReceiver(memberUpdateBroadcastReceiver, "member_updated");
			registerLocalReceiver(groupInfoBroadcastReceiver, "group_updated");
			
			registerLocalReceiver(userInfoBroadcastReceiver, "refresh_user_profile");

			setContentView(R.layout.activity_group_details);

			swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
			swipeLayout.setColorSchemeColors(Color.parseColor("#60BE7E"));
			lvGroupDetails = (ListView) findViewById(R.id.lvGroupDetails);
			btnLeaveGroup = (Button) findViewById(R.id.btnLeaveGroup);
			llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
			// makeHeaderView assigns ivGroupIcon, tvGroupName, tvGroupCapacity and the edit
			// layouts, and makeFooterView assigns btnAddMember, so both must run before
			// generateCountTexts and the button listener below.
			headerView = makeHeaderView(getLayoutInflater());
			footerView = makeFooterView(getLayoutInflater());
			
			//Try to retrieve data from DB first for a faster display
			members.addAll(Database.getGroupMembers(this, groupId));
			generateCountTexts(members.size());
			adapter = new GroupDetailsMemberAdapter(this, members);
			// Added before setAdapter, as older ListView versions require for header views.
			lvGroupDetails.addHeaderView(headerView);
			
			
			
			lvGroupDetails.setAdapter(adapter);
			lvGroupDetails.addFooterView(footerView);
			
			swipeLayout.setOnRefreshListener(this);

			// Shows the spinner for the initial network request started at the end of onCreate.
			swipeLayout.setRefreshing(true);
			
			btnLeaveGroup.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					leaveGroup();
					
				}
			});
			
			llTitleBar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
			btnAddMember.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(GroupDetails.this, GroupDetailsAddMember.class);
					intent.putExtra("groupId", groupId);
					startActivityForResult(intent, REQUEST_ADD_MEMBER);
				}
			});
			
			new AsyncRequestGroupDetails(this, groupId).execute("");
		}

	}

	@Override
	protected void onDestroy() {
		unregisterLocalReceiver(groupDetailsBroadcastReceiver);
		unregisterLocalReceiver(memberUpdateBroadcastReceiver);
		unregisterLocalReceiver(leaveGroupBroadcastReceiver);
		unregisterLocalReceiver(groupInfoBroadcastReceiver);
		unregisterLocalReceiver(userInfoBroadcastReceiver);
		super.onDestroy();
	}
	  
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         getSupportMenuInflater().inflate(R.menu.group_details, menu);
         return true;
     }
     
     @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
         MenuItem item = menu.findItem(R.id.leaveGroup);
         LeaveGroupActionProvider prov = (LeaveGroupActionProvider) item.getActionProvider();
         if(prov!=null){
        	 prov.setItemOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					leaveGroup();
					
				}
			});
        	 
        	 // Disabled until the first successful details response has set groupDetails.
        	 prov.setEnabled(groupDetails!=null);
        	 
        	 
         }
         
         return true;
     }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 
		 // Only a return from the add-member screen with result code 99 triggers a re-fetch; a
		 // cancelled or ordinary result does not.
		 if(requestCode==REQUEST_ADD_MEMBER && resultCode == RESULT_GROUP_REMOVED){
			 swipeLayout.setRefreshing(true);
			 new AsyncRequestGroupDetails(GroupDetails.this, groupId).execute("");
		 }
	 }
	 
	private void leaveGroup(){
		if(groupDetails!=null){
			//count the members, set options
			String[] options;
			String text;
			// With a single member the dialog warns that the group will be permanently deleted;
			// otherwise it asks to confirm leaving.
			if(members.size()==1){
				options = new String[]{"Yes","No"};
				text = getString(R.string.permanently_delete_group);
			}else{
				options = new String[]{"Leave Group","Cancel"};
				text = getString(R.string.leave_group_confirmation);
			}
			
			final CustomPopupDialog dialog = new CustomPopupDialog(GroupDetails.this,getString(R.string.warning),
					text, options);
			OnClickListener[] listeners = new OnClickListener[options.length];
			
			for(int i = 0 ; i < options.length ; i++){
				// Listeners are chosen by matching button labels, so any label renamed above must
				// also be renamed here, or its slot stays null.
				if(options[i].equalsIgnoreCase("No") || options[i].equalsIgnoreCase("Cancel")){
					listeners[i] = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					};
				}else if(options[i].equalsIgnoreCase("Yes") || options[i].equalsIgnoreCase("Leave Group")){
					listeners[i] = new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							submitLeaveRequest();
							
						}
					};
				}
				
			}
			
			dialog.assignOnClick(listeners);
			dialog.show();
			
		} 
		
	}

	private void submitLeaveRequest(){
		RemoveUserForm formData = new RemoveUserForm();
		// The stored auth key and this group id form the removal request; the same confirm path is
		// used whether the group is being left or deleted.
		formData.auth = AccountUtil.getDetail(GroupDetails.this, "auth_key");
		formData.groupId = groupId;
		new AsyncRemoveMember(GroupDetails.this, formData, true).execute("");
	}
	
	private void showGroupDetails(final Group thisGroup) {
		
		// A null group (not yet cached) shows the placeholder icon and a loading title; the click
		// listeners below then do nothing until this method is called again with real data.
		if (thisGroup != null) {
			if(thisGroup.ImageURL!=null && !thisGroup.ImageURL.equals("")){
				ivGroupIcon.setImageResource(R.drawable.bg_albumcover_default);
				// Checks the in-memory cache at the 80dp size first; on a hit the image is rounded
				// with a large corner radius and shown right away, otherwise ImageLoader fetches
				// it asynchronously.
				Bitmap bitmap = ImageLoader.getBitmapFromMemCache(thisGroup.ImageURL, ViewUtil.dpToPixel(80, this));
				if(bitmap!=null){
					ivGroupIcon.setTag(thisGroup.ImageURL);
					bitmap = ViewUtil.getRoundedCornerBitmap(bitmap, 999);
					ivGroupIcon.setImageBitmap(bitmap);
				}else{
					
					new ImageLoader(this, ivGroupIcon,
							ViewUtil.dpToPixel(80, this),thisGroup.ImageURL,true).execute("");
				}
			} else{
				ivGroupIcon.setImageResource(R.drawable.bg_albumcover_default);
			}
		
			tvGroupName.setText(thisGroup.Name.toUpperCase());
			Date createdDate = new Date(thisGroup.Timestamp);
			SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
			
			String timeDescription = getString(R.string.created_on_timestamp);
			String formattedDate = sdf.format(createdDate);
			timeDescription.replaceAll("#timestamp", formattedDate);
		} else{
			ivGroupIcon.setImageResource(R.drawable.bg_albumcover_default);
			tvGroupName.setText(R.string.loading);
		}
		
		// Listeners are re-bound on every call, so they always capture the most recently shown
		// group.
		llEditGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (thisGroup == null) {
					return;
				}
				Intent intent = new Intent(GroupDetails.this, GroupDetailsEdit.class);
				intent.putExtra("extra_id", thisGroup.GroupId);
				intent.putExtra("extra_title", thisGroup.Name);
				intent.putExtra("extra_imageurl", thisGroup.ImageURL);
				
				startActivity(intent);
			}
		});
		
		llEdit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (thisGroup == null) {
					return;
				}
				Intent intent = new Intent(getApplication(), EditGroupPhotoActivity.class);
				intent.putExtra("extra_imageurl", thisGroup.ImageURL);
				intent.putExtra("extra_id", thisGroup.GroupId);
				startActivity(intent);
				
			}
		});
		
	}
	
	
	private View makeHeaderView(LayoutInflater inflater) {
		View headerView = inflater.inflate(
				R.layout.li_group_member_detail_header, null, false);
		
		ivGroupIcon = (ImageView) headerView
				.findViewById(R.id.ivGroupIcon);
		tvGroupName = (CustomFontTextView) headerView
				.findViewById(R.id.tvGroupName);
		llEditGroup = (LinearLayout) headerView
				.findViewById(R.id.llEditGroup);
		llEdit= (LinearLayout) headerView
				.findViewById(R.id.llEdit);

		tvGroupCapacity = (TextView) headerView
				.findViewById(R.id.tvGroupCapacity);
		
		//Try to retrieve data for a faster display
		Group thisGroup = Database.getGroupById(groupId, this);
		showGroupDetails(thisGroup);
		return headerView;
	}

	private View makeFooterView(LayoutInflater inflater) {
		View footerView = inflater.inflate(
				R.layout.li_group_member_detail_footer, null, false);
		btnAddMember = (Button) footerView.findViewById(R.id.btnAddMember);
		return footerView;
	}
	
	/**
	 * Returns null until a successful details response for this group has been received.
	 */
	public GroupDetail getGroupDetails() {
		return groupDetails;
	}
	
	private void generateCountTexts(int currCount) {
		// The template placeholders are filled as text, e.g. with 3 members "#n" becomes "3" and
		// "#max" becomes "50", a fixed limit here.
		String helperText = getString(R.string.group_details_members_count_new);
		int max = 50;
		helperText = helperText.replaceAll("#max", String.valueOf(max));
		helperText = helperText.replaceAll("#n", String.valueOf(currCount));
		tvGroupCapacity.setText(helperText);
	}

	
	@Override
	public void onRefresh() {
		// Called by pull-to-refresh and by the profile and group-info receivers; the spinner is
		// stopped only by the details receiver.
		new AsyncRequestGroupDetails(GroupDetails.this, groupId).execute("");
	}
}
