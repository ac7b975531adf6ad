/*
 * Base class for fragments that show the snaps of one group, carrying the group id, title and
 * unread count that the owner sets. The FRAGMENT_ constants are fixed ids near the top of the long
 * range for built-in feeds. mPressedSomething is set through setPressedSomething and cleared on
 * every resume, so it holds only until the fragment is resumed again. Subclasses implement
 * scrollToTop and register local broadcast receivers through getActivity, which needs the fragment
 * to be attached.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

public abstract class SnapsFragment extends Fragment {
	
	public static final String EXTRA_GROUP_ID = "extra_group_id";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_UNREAD_COUNT = "extra_unread_count";
	
	public static final long FRAGMENT_FOLLOWING = Long.MAX_VALUE - 1;
	public static final long FRAGMENT_MY_SNAPS = Long.MAX_VALUE - 5;
	public static final long FRAGMENT_ONLY_ME = Long.MAX_VALUE - 4;
	public static final long FRAGMENT_INBOX = Long.MAX_VALUE - 3;
	public static final long FRAGMENT_NEW_GROUP = Long.MAX_VALUE - 2;
	public static final long FRAGMENT_PUBLIC = Long.MAX_VALUE;
	
	private boolean mPressedSomething = false;
	
	private long groupId;
	private String title;
	private int unreadCount;

	@Override
	public void onResume() {
		super.onResume();
		// Cleared here so a press recorded before the fragment left the screen does not count
		// after it returns.
		mPressedSomething = false;
	}
	
	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}
	

	public abstract void scrollToTop();

	public boolean pressedSomething() {
		return mPressedSomething;
	}
	
	public void setPressedSomething() {
		mPressedSomething = true;
	}
	
	protected void registerLocalReceiver(BroadcastReceiver br, String actionName) {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(br,
				new IntentFilter(actionName));
	}
	
	protected void unregisterLocalReceiver(BroadcastReceiver br) {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(br);
	}
}
