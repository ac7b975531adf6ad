/*
 * Opens one feed of snaps chosen by the group id in the launching intent. Public, Following and
 * Inbox each get their own fragment, and any other id shows that group's snaps. Without an id or a
 * title the activity closes at once.
 */
package com.renlefen.wesnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

public class GroupSnaps extends SherlockFragmentActivityController {

	/**
	 * These ids sit at the top of the long range, each one below the last, and onCreate compares
	 * the intent's group id against them.
	 */
	public static final long FRAGMENT_PUBLIC = Long.MAX_VALUE;
	public static final long FRAGMENT_FOLLOWING = Long.MAX_VALUE - 1;
	public static final long FRAGMENT_NEW_GROUP = Long.MAX_VALUE - 2;
	public static final long FRAGMENT_INBOX = Long.MAX_VALUE - 3;

	public static final String EXTRA_GROUP_ID = "extra_group_id";
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_UNREAD_COUNT = "extra_unread_count";

	private long groupId;
	private String name;
	private int unreadCount;

	protected void onCreate(Bundle arg0) {
		// Window features must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		titleBarHidden = true;
		super.onCreate(arg0);
		groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
		name = getIntent().getStringExtra(EXTRA_TITLE);
		unreadCount = getIntent().getIntExtra(EXTRA_UNREAD_COUNT, 0);

		// The id extra defaults to 0, so a missing id and a missing title both end here.
		if (groupId == 0 || name == null) {
			finish();
		} else {

			setContentView(R.layout.activity_group_snaps);
			FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
			Fragment groupFragment;
			if (groupId == FRAGMENT_PUBLIC) {
				groupFragment = PublicSnapsFragment.newInstance(GroupSnaps.this);
			} else if (groupId == FRAGMENT_FOLLOWING) {
				groupFragment = FriendSnapsFragment.newInstance(GroupSnaps.this);
			} else if (groupId == FRAGMENT_INBOX) {
				groupFragment = InboxSnapsFragment.newInstance(GroupSnaps.this);
			} else {
				groupFragment = GroupSnapsFragment.newInstance(name, groupId, unreadCount);
			}
			// Replacing rather than adding leaves a single snaps fragment in the container.
			t.replace(R.id.flSnaps, groupFragment);
			t.commit();
		}
	}

}
