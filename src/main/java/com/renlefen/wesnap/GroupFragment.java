/*
 * Shows the user's groups in a list, with a Public entry and a Following entry pinned at the top,
 * and opens the group-creation screen from a button. The list is read from the database cache in
 * onActivityCreated and rebuilt whenever a local "group_updated" or "unread_update" broadcast
 * arrives. A "group_details" broadcast instead patches the names and images of matching rows in
 * place. The receivers live from onCreate to onDestroy, and myGroups, adapter and lvGroups are
 * shared state that each reload replaces together.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.renlefen.wesnap.Adapter.GroupsAdapter;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.widget.CustomFontButton;

import java.util.List;

public class GroupFragment extends SnapsFragment implements OnClickListener {
	private GroupsAdapter adapter;
	private Button btnCreateGroup;
	private ListView lvGroups;
	private List<Group> myGroups;
	private boolean resyncNeeded = false;

	public GroupFragment() {
	}

	/**
	 * Builds the list fragment, storing the title and a group id of 0 both in the arguments and
	 * through the setters, with an unread count of 0.
	 */
	public static final GroupFragment newInstance(String title) {
		GroupFragment frag = new GroupFragment();
		Bundle bundle = new Bundle(1);

		bundle.putString(GroupSnaps.EXTRA_TITLE, title);
		bundle.putLong(GroupSnaps.EXTRA_GROUP_ID, 0);

		frag.setArguments(bundle);
		frag.setTitle(title);
		frag.setGroupId(0);
		frag.setUnreadCount(0);
		return frag;
	}

	/**
	 * Runs after onCreateView, so lvGroups is already bound here; the cached list gets the two
	 * pinned entries before the adapter is built over it.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		myGroups = Database.getCachedGroups(getActivity());
		addPublicAndFollowingGroups();
		adapter = new GroupsAdapter(this, myGroups);
		lvGroups.setAdapter(adapter);
	}

	/**
	 * Registered here and unregistered in onDestroy, so broadcasts reach the fragment for its
	 * whole life, including while its view is gone.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupUpdateBroadcastReceiver,
				new IntentFilter("group_updated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unreadBroadcastReceiver,
				new IntentFilter("unread_update"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupDetailsBroadcastReceiver,
				new IntentFilter("group_details"));
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_groups, null);
		btnCreateGroup = (CustomFontButton) root.findViewById(R.id.btnCreateGroup);
		lvGroups = (ListView) root.findViewById(R.id.lvGroups);
		btnCreateGroup.setOnClickListener(this);
		return root;
	}

	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupUpdateBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unreadBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupDetailsBroadcastReceiver);
	}

	/**
	 * Only actionCode 0 is handled; a missing code reads as -1 and is ignored. The group is
	 * reloaded from the database by id, and its name and image are copied onto every row with the
	 * same id, with a redraw only if some row matched. Errors are printed rather than thrown.
	 */
	private BroadcastReceiver groupDetailsBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int actionCode = intent.getIntExtra("actionCode", -1);
			switch (actionCode) {
			case 0:
				try {
					GroupDetail groupDetails = (GroupDetail) intent.getSerializableExtra("groupDetails");

					if (groupDetails != null) {
						Group dbGroup = Database.getGroupById(groupDetails.Group.GroupId, getActivity());
						boolean modified = false;
						for (Group g : myGroups) {
							if (g.GroupId == dbGroup.GroupId) {
								g.Name = dbGroup.Name;
								g.ImageURL = dbGroup.ImageURL;
								modified = true;
							}
						}
						if (modified) {
							adapter.notifyDataSetChanged();
						}
					}

				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
	};

	/**
	 * Rebuilds the list and a fresh adapter from the cache, the same steps as onActivityCreated.
	 */
	private BroadcastReceiver groupUpdateBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				myGroups = Database.getCachedGroups(getActivity());
				addPublicAndFollowingGroups();
				adapter = new GroupsAdapter(GroupFragment.this, myGroups);
				lvGroups.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	};
	private BroadcastReceiver unreadBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				System.out.println("Received broadcast!");
				myGroups = Database.getCachedGroups(getActivity());
				addPublicAndFollowingGroups();
				adapter = new GroupsAdapter(GroupFragment.this, myGroups);
				lvGroups.setAdapter(adapter);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	};

	public void onClick(View v) {
		if (v == btnCreateGroup) {
			startActivity(new Intent(getActivity(), AddGroup.class));
		}
	}

	/**
	 * Inserts Public at index 0, then Following at index 1, so both lead the list whatever the
	 * cache holds. Each call adds two new entries, so it must follow a fresh read of the cache.
	 * The image field holds the id as text, e.g. "9223372036854775807" for Public.
	 */
	private void addPublicAndFollowingGroups() {
		Group publicGroup = new Group();
		publicGroup.GroupId = GroupSnaps.FRAGMENT_PUBLIC;
		publicGroup.Name = getString(R.string.fr_title_public);
		publicGroup.favourite = AccountUtil.hasFavouritedPublic(getActivity());
		publicGroup.ImageURL = String.valueOf(GroupSnaps.FRAGMENT_PUBLIC);
		myGroups.add(0, publicGroup);

		Group followGroup = new Group();
		followGroup.GroupId = GroupSnaps.FRAGMENT_FOLLOWING;
		followGroup.Name = getString(R.string.fr_title_friend);
		followGroup.favourite = AccountUtil.hasFavouritedFollow(getActivity());
		followGroup.ImageURL = String.valueOf(GroupSnaps.FRAGMENT_FOLLOWING);
		myGroups.add(1, followGroup);

	}

	public boolean isResyncNeeded() {
		return resyncNeeded;
	}

	/**
	 * The broadcast goes to this fragment's own group_updated receiver, which reloads the list;
	 * the flag is stored after sending.
	 */
	public void setResyncNeeded(boolean resyncNeeded) {
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("group_updated"));
		this.resyncNeeded = resyncNeeded;
	}

	@Override
	public void scrollToTop() {
	}

	/**
	 * Needs onActivityCreated to have run, since the adapter is null before then.
	 */
	public void sortAdapter() {
		adapter.resort();
	}

}
