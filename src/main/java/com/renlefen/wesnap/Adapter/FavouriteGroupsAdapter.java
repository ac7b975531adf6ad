/*
 * Builds the ordered list of snap fragments that a pager shows as pages, and answers title,
 * unread-count and badge queries for each page from that list. init fills the list from account
 * details and cached database rows. With an empty auth key the list is only the public page.
 * Otherwise the order is profile, inbox, then the public, following and favourite-group pages,
 * then Facebook group pages, an optional new-group page and finally my-snaps. refreshList rebuilds
 * the list, and getItemPosition reports every page as gone so the pager drops pages it already
 * holds.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.renlefen.wesnap.CameraFragment;
import com.renlefen.wesnap.FacebookGroupFragment;
import com.renlefen.wesnap.FriendSnapsFragment;
import com.renlefen.wesnap.GroupSnapsFragment;
import com.renlefen.wesnap.InboxSnapsFragment;
import com.renlefen.wesnap.MyProfileFragment;
import com.renlefen.wesnap.MySnapsFragment;
import com.renlefen.wesnap.NewGroupFragment;
import com.renlefen.wesnap.PublicSnapsFragment;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapsFragment;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.AutoResizeTextView;
import com.viewpagerindicator.UnreadPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavouriteGroupsAdapter extends FragmentStatePagerAdapter
		implements UnreadPagerAdapter {

	private Context context;
	/**
	 * Index equals pager position. init assigns a new list each time, so a reference obtained from
	 * getFragments stops tracking the adapter after refreshList.
	 */
	private List<SnapsFragment> fragments = new ArrayList<SnapsFragment>();

	public FavouriteGroupsAdapter(Context context, FragmentManager fm) {
		super(fm);
		this.context = context;
		init();
	}

	private void init() {
		fragments = new ArrayList<SnapsFragment>();

		String authKey = Database.getAccountDetail(context, "auth_key");
		// With no auth key the adapter offers a single page and skips every database lookup below.
		if (authKey.length() == 0) {
			fragments.add(getPublicFragment());
		} else {
			// myGroups is used only further down, to decide whether the new-group page is added.
			List<Group> myGroups = Database.getCachedGroups(context);
			List<Group> groups = Database.getFavouriteGroups(context);

			// Sorting comes before the pseudo-groups are inserted, so those stay at the front
			// instead of being ordered by name.
			Collections.sort(groups, new GroupNameComparator());

			// Pseudo-groups carry sentinel ids: Long.MAX_VALUE for public and one less for
			// following. Public is inserted at index 0 last, so the order becomes public,
			// following, then the sorted groups.
			if (AccountUtil.hasFavouritedFollow(context)) {
				Group groupFollow = new Group();
				groupFollow.GroupId = 9223372036854775806L;
				groups.add(0, groupFollow);
			}
			if (AccountUtil.hasFavouritedPublic(context)) {
				Group groupPublic = new Group();
				groupPublic.GroupId = Long.MAX_VALUE;
				groups.add(0, groupPublic);
			}

			// With nothing favourited, both default pages are shown and marked as favourites, so
			// the next init reaches them through the pseudo-groups instead of this branch.
			if (groups.isEmpty()) {
				fragments.add(getPublicFragment());
				fragments.add(getFollowingFragment());

				AccountUtil.toggleFavouritePublic(context, true);
				AccountUtil.toggleFavouriteFollow(context, true);
			} else {
				for (Group group : groups) {
					if (group.GroupId == Long.MAX_VALUE) {
						fragments.add(getPublicFragment());
					} else if (group.GroupId == 9223372036854775806L) {
						fragments.add(getFollowingFragment());
					} else {
						fragments.add(GroupSnapsFragment.newInstance(
								group.Name, group.GroupId, group.unreadCount));
					}
				}
			}

			List<GroupDetail> facebookGroups = Database
					.getFacebookGroups(context);
			for (GroupDetail groupDetail : facebookGroups) {
				fragments.add(FacebookGroupFragment.newInstance(
						String.valueOf(groupDetail.Group.GroupId),
						groupDetail.Group.Name));
			}

			// The new-group page is added only when the cached group list is empty.
			if (myGroups.size() == 0) {
				fragments.add(getNewGroupFragment());
			}

			// Profile and inbox are inserted after everything else. Example: with public and one
			// group favourited and no Facebook groups the result is [profile, inbox, public,
			// group, mySnaps].
			fragments.add(0, getMyProfileFragment());
			fragments.add(1, getInboxFragment());
			fragments.add(getMySnapsFragment());
		}

	}

	@Override
	public CharSequence getPageTitle(int position) {
		return fragments.get(position).getTitle();
	}

	/**
	 * Always 0; badges come from getUnreadImage instead of a resource id.
	 */
	public int getUnreadResId(int unreadCount) {
		return 0;
	}

	@Override
	public Bitmap getUnreadImage(int unreadCount) {
		Bitmap bitmap = null;
		if (unreadCount > 0) {
			int size = ViewUtil.spToPixel(8, context);
			int dp = ViewUtil.dpToPixel(24, context);
			AutoResizeTextView tvUnread = new AutoResizeTextView(context);
			tvUnread.setLayoutParams(new LinearLayout.LayoutParams(dp, dp));
			tvUnread.setText(String.valueOf(unreadCount));
			tvUnread.setTextSize(size);
			tvUnread.setGravity(Gravity.CENTER);
			tvUnread.setBackgroundResource(R.drawable.bg_unread);
			tvUnread.setTextColor(context.getResources().getColor(R.color.white));

			bitmap = Bitmap.createBitmap(dp, dp, Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The text view is never attached to a window, so it is laid out by hand at dp by dp
			// before its drawing cache is built.
			tvUnread.layout(0, 0, dp, dp);
			tvUnread.setDrawingCacheEnabled(true);
			tvUnread.buildDrawingCache();
			canvas.drawBitmap(tvUnread.getDrawingCache(), 0, 0, new Paint());
			bitmap = tvUnread.getDrawingCache();

		}
		return bitmap;
	}

	@Override
	public int getUnreadCount(int position) {
		return fragments.get(position).getUnreadCount();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public void refreshList() {
		init();
	}

	public void scrollToTop(int scrollPosition) {
		fragments.get(scrollPosition).scrollToTop();
	}

	private PublicSnapsFragment getPublicFragment() {
		return PublicSnapsFragment.newInstance(context);
	}

	private FriendSnapsFragment getFollowingFragment() {
		return FriendSnapsFragment.newInstance(context);
	}

	private NewGroupFragment getNewGroupFragment() {
		return NewGroupFragment.newInstance(context);
	}

	@SuppressWarnings("unused")
	private CameraFragment getCameraFragment() {
		return CameraFragment.newInstance(context
				.getString(R.string.camera));
	}

	private InboxSnapsFragment getInboxFragment() {
		return InboxSnapsFragment.newInstance(context);
	}

	private MySnapsFragment getMySnapsFragment() {
		return MySnapsFragment.newInstance(context);
	}

	private MyProfileFragment getMyProfileFragment() {
		return MyProfileFragment.newInstance(context
				.getString(R.string.profile));
	}

	public List<SnapsFragment> getFragments() {
		return fragments;
	}

	/**
	 * For sorting
	 * */
	private class GroupNameComparator implements Comparator<Group> {

		@Override
		public int compare(Group group1, Group group2) {
			return group1.Name.toLowerCase().compareTo(
					group2.Name.toLowerCase());
		}
	}

}
