/*
 * Shows the groups the user has joined as a two-column grid, with a pull-to-refresh gesture, a
 * toggleable top menu and shortcut tiles for creating groups. When the view is built, the grid is
 * first filled from the database cache and then a network request is started. The request's result
 * arrives as a local broadcast that replaces the list, caches it again in the background and
 * stores the current time as lastLogin. The list homeGroups is the same instance the adapter
 * holds, so it is cleared and refilled in place and never reassigned. Other broadcasts registered
 * in onCreate and removed in onDestroy trigger the same request again.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.renlefen.wesnap.Adapter.HomeGridViewAdapter;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.asynctask.AsyncRequestHomeGroup;
import com.renlefen.wesnap.database.Database;

import java.util.ArrayList;
import java.util.Comparator;

public class HomeGridViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, CompoundButton.OnCheckedChangeListener{
	
	public static final String RETRIEVE_ALL_GROUPS_JOINED = "retrieve_groups_joined";
	public static final int JOINED_GROUPS=0;
	public static final int NO_GROUP_JOINED=1;
	public static final int NOT_LOGGED_IN=2;
	private GridView gridview;
	private HomeGridViewAdapter groupAdapter;
	/**
	 * Shared with the adapter by reference, so changes made here appear in the grid after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Group> homeGroups=new ArrayList<Group>();
	private SwipeRefreshLayout swipeLayout;
	/**
	 * Column width in pixels, worked out in onCreateView before the adapter is built.
	 */
	private int width;
	private SharedPreferences prefs;
	private LinearLayout llRecommendations,llTopMenu;
	private ImageView ivBtn_family, ivBtn_work, ivBtn_bff, ivBtn_highSchool, ivBtnCamera;
	private Button btnMenu_newGroup, btnMenu_myFriends, btnMenu_profile, btnMenu_settings;
	private ToggleButton tbMoreButton;
	private View viewOnTop;
	/**
	 * Timestamp passed to every home request, read from the "app_setting" preferences, with the
	 * current time used when nothing was stored.
	 */
	private long lastLogin = 0;

	private BroadcastReceiver snapPostedByOthersReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(getActivity(),
						lastLogin);
				getHome.execute();
			
		}
	};
	
	private BroadcastReceiver snapPostedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only actionCode 1 triggers a reload, and a missing extra reads as -1, which is
			// ignored.
			int actionCode = intent.getIntExtra("actionCode", -1);
			switch (actionCode) {
			case 1:
				AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(
						getActivity(), lastLogin);
				getHome.execute();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Writes the fetched groups into the database cache off the main thread, keeping unread counts
	 * that are held only locally.
	 */
	private class AsyncCacheGroups extends AsyncTask<String, Integer, String>{

		private Context context;
		private ArrayList<Group> groupsToCache;

		public AsyncCacheGroups(Context context, ArrayList<Group> groupsToCache){
			this.context=context;
			this.groupsToCache=groupsToCache;
		}
		
		@Override
		protected String doInBackground(String... params) {			
			
			// Runs before the cache is cleared, because clearing would lose the stored unread
			// counts; a non-zero stored count replaces the fetched one, while zero keeps the
			// fetched value.
			for(Group g: groupsToCache){
				int unreadCount = Database.getGroupById(g.GroupId, context).unreadCount;
				if(unreadCount!=0){
					g.unreadCount=unreadCount;
				}
			}

			Database.clearGroupCache(context);
			
			// The list still holds the "_lastItem_" marker added for the grid, so it and any null
			// or unnamed entry are skipped and never stored.
			for (Group g : groupsToCache) {
				if (g != null
						&& g.Name != null 
						&& !g.Name
								.equals("_lastItem_"))
					Database.insertNewGroup(context, g.GroupId, g.Name, g.ImageURL, false, g.unreadCount, g.Timestamp, g.SnapCount);
			}
			return null;
		}
		
	}
	
	/**
	 * Handles the result of the home group request, and uses swipeLayout and groupAdapter, so it
	 * relies on onCreateView having run.
	 */
	private BroadcastReceiver homeGroupBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Stops the refresh spinner for every status code, including failures, so a failed
			// request does not leave it spinning.
			swipeLayout.setRefreshing(false);

			int status_code = intent.getIntExtra("status_code", -1);

			switch (status_code) {

			case JOINED_GROUPS:

				ArrayList<Group> group = (ArrayList<Group>) intent
						.getSerializableExtra("group");
				addLastGroupListItem(group);

				homeGroups.clear();
				homeGroups.addAll(group);

				
				ApiResponse cachedApi = new ApiResponse();
				cachedApi.GroupList = group;
				
				// A size of 1 means only the marker is present, so no real group is joined and the
				// recommendation tiles are shown.
				if (homeGroups.size() <= 1) {
					show(llRecommendations);
				} else {
					hide(llRecommendations);
				}

				groupAdapter.notifyDataSetChanged();
				
				// Gets the same list object that now carries the marker; the task skips it when
				// writing.
				AsyncCacheGroups cacheGroups = new AsyncCacheGroups(getActivity(), group);
				cacheGroups.execute("");

				break;

			default:
				break;
			}
			
			// Runs for every status code, not only JOINED_GROUPS, and only the stored value
			// changes; the lastLogin field is re-read from preferences in onRefresh.
			SharedPreferences.Editor edit = getActivity().getSharedPreferences(
					"app_setting", 0).edit();

			edit.putLong("lastLogin",
					System.currentTimeMillis());

			edit.commit();

		}
	};

	public static final HomeGridViewFragment newInstance() {
		HomeGridViewFragment frag = new HomeGridViewFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("title", "title");
		frag.setArguments(bundle);

		return frag;
	}
	
	private BroadcastReceiver loginSuccessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Code 0 reloads the grid, and any other value, including a missing extra (-1),
			// finishes the host activity.
			int actionCode = intent.getIntExtra("extra_action_code", -1);

			switch (actionCode) {
			case 0:
				onRefresh();
				break;
			default:
				
				Activity activity = getActivity();
				activity.finish();
				break;
			}
		}
	};
	
	private BroadcastReceiver groupUpdatedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
				onRefresh();
		}
	};
	
	private BroadcastReceiver commentUpdatedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(
					getActivity(), lastLogin);
			getHome.execute();
		}
	};
	
	/**
	 * Receivers are registered here rather than in onCreateView, so they stay active while the
	 * view is torn down and rebuilt, until onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		registerLocalReceiver(homeGroupBroadcastReceiver,
				RETRIEVE_ALL_GROUPS_JOINED);
		registerLocalReceiver(loginSuccessReceiver,"login_status");
		registerLocalReceiver(groupUpdatedReceiver,"refresh_home_page");
		registerLocalReceiver(commentUpdatedReceiver, "comment_updated");
		registerLocalReceiver(snapPostedReceiver, "snap_posted");
		registerLocalReceiver(snapPostedByOthersReceiver, "snap_posted_by_others");
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		unregisterLocalReceiver(homeGroupBroadcastReceiver);
		unregisterLocalReceiver(loginSuccessReceiver);
		unregisterLocalReceiver(groupUpdatedReceiver);
		unregisterLocalReceiver(commentUpdatedReceiver);
		unregisterLocalReceiver(snapPostedReceiver);
		unregisterLocalReceiver(snapPostedByOthersReceiver);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// With no parent container there is nothing to attach to, so no view is built and no
		// request is started.
		if (container == null)
			return null;

		prefs = getActivity().getSharedPreferences("app_setting", 0);
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_gridview,
				null);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		// Example: on a 1080 px wide screen at 480 dpi, 15 dp is 45 px, so each column gets 1080 /
		// 2 - 45 = 495 px.
		float paddingInDp = convertDpToPixel(15, getActivity());
		width = width / 2 - (int) paddingInDp;

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
		gridview = (GridView) rootView.findViewById(R.id.gridview);
		llRecommendations = (LinearLayout) rootView
				.findViewById(R.id.llRecommendations);

		llTopMenu = (LinearLayout) rootView.findViewById(R.id.llTopMenu);
		
		btnMenu_newGroup = (Button) rootView.findViewById(R.id.btnMenu_newGroup);
		btnMenu_myFriends = (Button) rootView.findViewById(R.id.btnMenu_myFriends);
		btnMenu_profile = (Button) rootView.findViewById(R.id.btnMenu_profile);
		btnMenu_settings = (Button) rootView.findViewById(R.id.btnMenu_settings);
		swipeLayout.setOnRefreshListener(this);
		
		ivBtn_family = (ImageView) rootView.findViewById(R.id.ivBtn_family);
		ivBtn_work = (ImageView) rootView.findViewById(R.id.ivBtn_work);
		ivBtn_bff = (ImageView) rootView.findViewById(R.id.ivBtn_bff);
		ivBtn_highSchool = (ImageView) rootView.findViewById(R.id.ivBtn_highSchool);
		ivBtnCamera = (ImageView) rootView.findViewById(R.id.ivBtnCamera);
		tbMoreButton = (ToggleButton) rootView.findViewById(R.id.tbMoreButton);
		viewOnTop = rootView.findViewById(R.id.viewOnTop);
		
		// A stored 0 means no earlier successful load, so the current time is used instead.
		lastLogin = prefs.getLong("lastLogin", 0);
		
		if(lastLogin == 0)
			lastLogin = System.currentTimeMillis();

		System.out.println("Last login time was " + lastLogin);

	    ArrayList<Group> groups = Database.getCachedGroups(this.getActivity());
	    
	    // Cached groups fill the grid at once; the marker is appended so the grid always ends with
	    // the extra item even when the cache is empty.
	    if(groups != null && !groups.isEmpty()){
	    	try{
			    addLastGroupListItem(groups);

				homeGroups.clear();
				homeGroups.addAll(groups);
				
				if (groups.size() <= 1) {
					show(llRecommendations);
				}
	    	}catch(Exception e ){
	    		e.printStackTrace(System.out);
	    	}
	    }else{
	    	ArrayList<Group> group = new ArrayList<Group>();
			addLastGroupListItem(group);

			homeGroups.clear();
			homeGroups.addAll(group);

			
			if (group.size() <= 1) {
				show(llRecommendations);
			} 
	    }
	    
		// Started before the adapter exists, but the result only comes back later through
		// homeGroupBroadcastReceiver on the main thread.
		AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(
				getActivity(), lastLogin);
		getHome.execute();
	    
		groupAdapter = new HomeGridViewAdapter(getActivity(), width,
				homeGroups);

		gridview.setAdapter(groupAdapter);
		
		ivBtnCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes an open menu first; performClick toggles the button, which calls
				// onCheckedChanged to hide the menu and its overlay.
				if(tbMoreButton.isChecked()){
					tbMoreButton.performClick();
				}
				
				Intent i = new Intent(getActivity(), CameraActivityNew.class);
				startActivity(i);
			}
		});
		
		tbMoreButton.setOnCheckedChangeListener(this);
		
		setTopMenuListener(btnMenu_newGroup,btnMenu_myFriends,btnMenu_profile,btnMenu_settings);
		
		// The overlay is visible only while the menu is open, so a tap on it toggles the button
		// back off and closes the menu.
		viewOnTop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tbMoreButton.performClick();
			}
		});
		
		// Each recommendation tile opens AddGroup with a preset title extra for the new group.
		ivBtn_family.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),AddGroup.class);
				i.putExtra("title", "Family");
				startActivity(i);
			}
		});
		
		ivBtn_work.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),AddGroup.class);
				i.putExtra("title", "Work");
				startActivity(i);
			}
		});
		
		ivBtn_bff.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),AddGroup.class);
				i.putExtra("title", "BFF");
				startActivity(i);
			}
		});
		
		ivBtn_highSchool.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(),AddGroup.class);
				i.putExtra("title", "High School");
				startActivity(i);
			}
		});
		
		return rootView;
	}
	
	/**
	 * Scales by densityDpi over the 160 dpi baseline; for example, 15 dp at 320 dpi gives 15 * 2 =
	 * 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Uses the in-process LocalBroadcastManager, so only broadcasts sent inside this app reach the
	 * receivers.
	 */
	public void registerLocalReceiver(BroadcastReceiver br, String actionName) {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(br,
				new IntentFilter(actionName));
	}
	
	public void unregisterLocalReceiver(BroadcastReceiver br){
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(br);
	}


	@Override
	public void onRefresh() {

		// Re-reads the timestamp because homeGroupBroadcastReceiver updates only the stored
		// preference after each load.
		lastLogin = prefs.getLong("lastLogin", 0);
		
		if(lastLogin == 0)
			lastLogin = System.currentTimeMillis();

		AsyncRequestHomeGroup getHome = new AsyncRequestHomeGroup(
				getActivity(), lastLogin);
		getHome.execute();

	}

	private void hide(View... views) {
		for (View v : views) {
			// 8 is View.GONE, so the view takes no layout space.
			v.setVisibility(8);
		}
	}

	private void show(View... views) {
		for (View v : views) {
			// 0 is View.VISIBLE.
			v.setVisibility(0);
		}
	}

	/**
	 * Changes the list passed in; the marker gets Timestamp 0 so it sorts after all dated groups
	 * in descending timestamp order.
	 */
	private void addLastGroupListItem(ArrayList<Group> group) {
		// Append the marker item that ends the grid
		group.add(new Group());
		group.get(group.size() - 1).Name = "_lastItem_";
		group.get(group.size() - 1).Timestamp = 0L;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Reads the button's own state, which matches isChecked here, and shows or hides the menu
		// together with its overlay.
		if(buttonView.isChecked()){
			show(llTopMenu, viewOnTop);
		}else{
			hide(llTopMenu, viewOnTop);
		}
	}

	/**
	 * Assigns a listener by view id, so a button whose id matches none of the four cases gets no
	 * listener.
	 */
	public void setTopMenuListener(Button... btn){
		for(Button b : btn){
			switch (b.getId()){
			case R.id.btnMenu_newGroup:
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), AddGroup.class);
						startActivity(intent);
						// The menu is open whenever these buttons can be tapped, so this click
						// closes it after starting the activity.
						tbMoreButton.performClick();
					}
				});
				break;
			case R.id.btnMenu_myFriends:
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), MyFriendsActivity.class);
						startActivity(intent);
						tbMoreButton.performClick();
					}
				});
				break;
			case R.id.btnMenu_profile:
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), MyProfileActivity.class);
						startActivity(intent);
						tbMoreButton.performClick();
					}
				});
				break;
			case R.id.btnMenu_settings:
				b.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), Settings.class);
						startActivity(intent);
						tbMoreButton.performClick();
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Orders groups by Timestamp, newest first, despite its name; multiplying by -1 reverses the
	 * ascending Long comparison.
	 */
	public class GroupNameComparator implements Comparator<Group> {
		@Override
		public int compare(Group s1, Group s2) {
			Long s1Time = s1.Timestamp;
			Long s2Time = s2.Timestamp;

			return (s1Time.compareTo(s2Time) * (-1));
		}
	}

}
