/*
 * Side menu that lists the user's groups and has buttons to create a group, open the inbox, find
 * friends or take the tour. The list is the cached groups with two made-up entries, public and
 * following, put in front by addPublicAndFollowingGroups. It is built in onActivityCreated and
 * rebuilt when "group_updated" or "unread_update" local broadcasts arrive. "group_details" patches
 * names and images in place, and "new_inbox_item" refreshes the unread count on the inbox button.
 * All four receivers are registered in onCreate and unregistered in onDestroy.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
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

public class SideMenuFragment extends Fragment implements View.OnClickListener
{
	private Button btnCreateGroup;
	private Button btnInbox;
	private Button btnFindFriends;
	private Button btnTakeTour;
	private GroupsAdapter adapter;
	private ListView lvGroups;
	private List<Group> myGroups;
	/**
	 * Only stored and read through isResyncNeeded and setResyncNeeded; nothing in this fragment
	 * acts on it.
	 */
	private boolean resyncNeeded=false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    // Inflate the layout for this fragment
		View root=inflater.inflate(R.layout.side_menu,null);
		btnCreateGroup=(CustomFontButton)root.findViewById(R.id.btnCreateGroup);
		btnInbox=(CustomFontButton)root.findViewById(R.id.btnInbox);
		btnFindFriends=(CustomFontButton)root.findViewById(R.id.btnFindFriends);
		btnTakeTour=(CustomFontButton)root.findViewById(R.id.btnTakeTour);
		lvGroups=(ListView)root.findViewById(R.id.lvGroups);
		btnCreateGroup.setOnClickListener(this);
		btnInbox.setOnClickListener(this);
		btnFindFriends.setOnClickListener(this);
		btnTakeTour.setOnClickListener(this);
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        myGroups=Database.getCachedGroups(getActivity());
        addPublicAndFollowingGroups();
		adapter=new GroupsAdapter(this,myGroups);
		lvGroups.setAdapter(adapter);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Registered in onCreate, before onCreateView has made any views, and matched by the
		// unregister calls in onDestroy, which must pass these same receiver instances.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupUpdateBroadcastReceiver, new
		        	 IntentFilter("group_updated"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(unreadBroadcastReceiver, new
		        	 IntentFilter("unread_update"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(groupDetailsBroadcastReceiver, new
		        	 IntentFilter("group_details"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(newInboxBroadcastReceiver, new
	        	 IntentFilter("new_inbox_item"));
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupUpdateBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(unreadBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(groupDetailsBroadcastReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(newInboxBroadcastReceiver);
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v==btnCreateGroup)
			startActivity(new Intent(getActivity(),AddGroup.class));
		else if(v==btnInbox){
			// Zeroes the stored unread count and then broadcasts "new_inbox_item", so this
			// fragment's own receiver redraws the button without a count. Only then does it open
			// the inbox as GroupSnaps with the id Long.MAX_VALUE-3.
			AccountUtil.resetUnreadInboxCount(getActivity());
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("new_inbox_item"));
			Intent intent=new Intent(getActivity(),GroupSnaps.class);
			intent.putExtra("extra_group_id", Long.MAX_VALUE-3);
			intent.putExtra("extra_title",getString(R.string.inbox));
			startActivity(intent);
		}
		else if(v==btnFindFriends)
			startActivity(new Intent(getActivity(),FindFriends.class));
		else if(v==btnTakeTour)
		{
			startActivity(new Intent(getActivity(),TakeTour.class));
		}
	}
	/**
	 * Inserts the two made-up groups at indexes 0 and 1, ahead of the cached groups; their ids are
	 * Long.MAX_VALUE and Long.MAX_VALUE-1, and ImageURL holds the same id as text instead of a
	 * URL. It must run right after myGroups is reloaded, because calling it again on the same list
	 * would add the pair twice.
	 */
	private void addPublicAndFollowingGroups()
	{
		Group publicGroup=new Group();
		publicGroup.GroupId=Long.MAX_VALUE;
		publicGroup.Name=getString(R.string.fr_title_public);
		publicGroup.favourite=AccountUtil.hasFavouritedPublic(getActivity());
		publicGroup.ImageURL=String.valueOf(Long.MAX_VALUE);
		myGroups.add(0,publicGroup);
		Group followGroup=new Group();
		followGroup.GroupId=Long.MAX_VALUE-1;
		followGroup.Name=getString(R.string.fr_title_friend);
		followGroup.favourite=AccountUtil.hasFavouritedFollow(getActivity());
		followGroup.ImageURL=String.valueOf(Long.MAX_VALUE-1);
		myGroups.add(1,followGroup);
	}
	private BroadcastReceiver groupDetailsBroadcastReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			// Only actionCode 0 is handled; a broadcast without the extra gets -1 and is ignored.
			int actionCode=intent.getIntExtra("actionCode",-1);
			switch(actionCode)
			{
			case 0:
				try
				{
					GroupDetail groupDetails=(GroupDetail)intent.getSerializableExtra("groupDetails");
					if (groupDetails!=null)
					{
						// Reloads the group from the database by the broadcast's id and copies its
						// name and image URL onto every list entry with that id, then redraws only
						// if one matched. E.g. a renamed group 42 is updated in its row without
						// building a new adapter. Any exception is printed and skipped.
						Group dbGroup=Database.getGroupById(groupDetails.Group.GroupId,getActivity());
						boolean modified=false;
						for (Group g:myGroups)
						{
							if (g.GroupId==dbGroup.GroupId)
							{
								g.Name=dbGroup.Name;
								g.ImageURL=dbGroup.ImageURL;
								modified=true;
							}
						}
						if (modified)
							adapter.notifyDataSetChanged();
					}
				}
				catch (Exception ex)
				{ex.printStackTrace(System.out);}
				break;
			}
		}
	};
	private BroadcastReceiver newInboxBroadcastReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// btnInbox stays null until onCreateView, while this receiver is registered earlier in
			// onCreate, hence the check. With 3 unread the button shows the inbox label followed
			// by "(3)".
			if (btnInbox!=null)
			{
				int currentInboxCount=AccountUtil.getUnreadInboxCount(getActivity());
				if (currentInboxCount==0)
					btnInbox.setText(getString(R.string.inbox));
				else
					btnInbox.setText(getString(R.string.inbox)+"("+currentInboxCount+")");
			}
		}
	};
	private BroadcastReceiver groupUpdateBroadcastReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			try
			{
				// Rebuilds the whole list from the cache with a new adapter instead of patching
				// rows; the unread receiver below does the same.
				myGroups=Database.getCachedGroups(getActivity());
				addPublicAndFollowingGroups();
				adapter=new GroupsAdapter(SideMenuFragment.this,myGroups);
				lvGroups.setAdapter(adapter);
			}
			catch (Exception ex)
			{ex.printStackTrace(System.out);}
		}
	};
	
	private BroadcastReceiver unreadBroadcastReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context,Intent intent)
		{
			try
			{
				System.out.println("Received broadcast!");
				myGroups=Database.getCachedGroups(getActivity());
				addPublicAndFollowingGroups();
				adapter=new GroupsAdapter(SideMenuFragment.this,myGroups);
				lvGroups.setAdapter(adapter);
			}
			catch (Exception ex)
			{ex.printStackTrace(System.out);}
		}
	};
	
	public boolean isResyncNeeded()
	{
		return resyncNeeded;
	}
	
	public void setResyncNeeded(boolean resyncNeeded)
	{
		this.resyncNeeded=resyncNeeded;
	}
	
	/**
	 * Passes the call to the adapter's resort; callers must wait until onActivityCreated has run,
	 * because that is where adapter is first set.
	 */
	public void sortAdapter()
	{
		adapter.resort();
	}
}
