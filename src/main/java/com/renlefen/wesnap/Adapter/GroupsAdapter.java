/*
 * Shows the user's groups with an icon, name, unread count and a favourite checkbox, and opens
 * GroupSnaps for a tapped row. The constructor and resort sort the list in place: favourites
 * first, then public, followed and other groups, then by name. Toggling a favourite goes through
 * onCheckedChanged, which keeps between one and five favourites, storing the state with
 * AccountUtil for the two groups whose ids are Long.MAX_VALUE and Long.MAX_VALUE - 1, and with
 * Database for all others. Each accepted change marks the owning fragment for resync and sends a
 * local "group_updated" broadcast.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.GroupFragment;
import com.renlefen.wesnap.GroupSnaps;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SideMenuFragment;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	
	private Activity activity;
	private List<Group> groups;
	/**
	 * The fragment supplies the activity for inflating and starting screens, and is told about
	 * favourite changes when it is a SideMenuFragment or a GroupFragment.
	 */
	private Fragment smf;
	
	public GroupsAdapter(Fragment smf, List<Group> groups) {
		this.smf = smf;
		this.groups = groups;
		this.activity = smf.getActivity();
		
		// The caller's list is sorted in place, so the caller sees the new order too.
		Collections.sort(groups, new FavouriteGroupsComparator());
	}
	
	/**
	 * Call this after favourites change to move rows into their new sections and redraw them.
	 */
	public void resort () {
		Collections.sort(groups, new FavouriteGroupsComparator());
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return groups.size();
	}
	
	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView;
		GroupViewHolder holder;
		if (convertView == null) {
			// inflate the new view for the row
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = li.inflate(R.layout.li_group, null);
			
			// create a holder for the view
			holder = new GroupViewHolder();
			holder.llCheckBox = (LinearLayout) rowView.findViewById(R.id.llCheckBox);
			holder.cbFavourite = (CheckBox) rowView.findViewById(R.id.cbFavourite);
			holder.ivGroupIcon = (ImageView) rowView.findViewById(R.id.ivGroupIcon);
			holder.tvGroupName = (CustomFontTextView) rowView.findViewById(R.id.tvGroupName);
			holder.tvUnreadCount = (CustomFontTextView) rowView.findViewById(R.id.tvUnreadCount);
			// The listener is set once per inflated row and finds its group through the checkbox
			// tag, which each bind replaces.
			holder.cbFavourite.setOnCheckedChangeListener(this);
			
			rowView.setTag(holder);
		} else {
			// recycle
			rowView = convertView;
			holder = (GroupViewHolder) rowView.getTag();
		}
		
		// populate data for the row
		final Group thisGroup = (Group) getItem(position);
		holder.ivGroupIcon.setTag("");
		// The ids Long.MAX_VALUE and Long.MAX_VALUE - 1 get fixed drawables here; every other
		// group shows its URL image, cached or loaded at 48dp, or the grey icon.
		if (thisGroup.GroupId == Long.MAX_VALUE) {
			holder.ivGroupIcon.setImageResource(R.drawable.ico_friendcolors);
		} else if (thisGroup.GroupId == 9223372036854775806l) {
			holder.ivGroupIcon.setImageResource(R.drawable.ico_lovecolors);
		} else {
			if (thisGroup.ImageURL != null && !thisGroup.ImageURL.equals("")) {
				holder.ivGroupIcon.setImageResource(R.drawable.ico_greygroup);
				Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(
                    thisGroup.ImageURL, ViewUtil.dpToPixel(48, activity));
				if (cachedImage != null)
					holder.ivGroupIcon.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
				else
					new ImageLoader(activity, holder.ivGroupIcon, ViewUtil.dpToPixel(48, activity), thisGroup.ImageURL, true).execute("");
			} else {
				holder.ivGroupIcon.setImageResource(R.drawable.ico_greygroup);
			}
		}
		
		holder.tvGroupName.setText(thisGroup.Name);
		
		// The tag is set before setChecked because setChecked can fire onCheckedChanged; favourite
		// already equals the new state, so that call changes nothing but the drawable.
		holder.cbFavourite.setTag(thisGroup);
		if (thisGroup.favourite) {
			holder.cbFavourite.setChecked(true);
			holder.cbFavourite.setButtonDrawable(R.drawable.radio_fav_check);
		} else {
			holder.cbFavourite.setChecked(false);
			holder.cbFavourite.setButtonDrawable(R.drawable.radio_fav_uncheck);
		}
		
		if (thisGroup.unreadCount > 0) {
			holder.tvUnreadCount.setVisibility(View.VISIBLE);
			holder.tvUnreadCount.setText(String.valueOf(thisGroup.unreadCount));
		} else {
			// INVISIBLE rather than GONE keeps the count's space, so group names stay aligned
			// whether or not a row has unread snaps.
			holder.tvUnreadCount.setVisibility(View.INVISIBLE);
		}
		
		holder.llCheckBox.setTag(holder);
		holder.llCheckBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GroupViewHolder holder = (GroupViewHolder) v.getTag();
				// The wider llCheckBox area forwards taps to the checkbox; performClick toggles it
				// and so runs onCheckedChanged.
				holder.cbFavourite.performClick();
			}
		});
		
		rowView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, GroupSnaps.class);
				// GroupSnaps receives the group id and name as extras.
				intent.putExtra("extra_group_id", thisGroup.GroupId);
				intent.putExtra("extra_title", thisGroup.Name);
				((Activity) activity).startActivity(intent);
			}
		});
		
		return rowView;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		boolean updated = false;
		
		final Group thisGroup = (Group) buttonView.getTag();
		
		// The change is applied only when the stored value differs, which also makes the nested
		// call from the reverting setChecked below, or from binding in getView, do nothing.
		if (thisGroup.favourite != isChecked) {
			thisGroup.favourite = isChecked;
			if (thisGroup.GroupId == Long.MAX_VALUE) {
				AccountUtil.toggleFavouritePublic(activity, isChecked);
			} else if (thisGroup.GroupId == 9223372036854775806l) {
				AccountUtil.toggleFavouriteFollow(activity, isChecked);
			} else {
				Database.updateGroupFavourite(activity, thisGroup.GroupId,
                    isChecked);
			}
			updated = true;
		}
		
		if (updated && isChecked) {
			// more than 5 favourites: revert this change
			if (getTotalFavouritedGroup() > 5) {
				thisGroup.favourite = false;
				buttonView.setChecked(false);

				if (thisGroup.GroupId == Long.MAX_VALUE) {
					AccountUtil.toggleFavouritePublic(activity, false);
				} else if (thisGroup.GroupId == 9223372036854775806l) {
					AccountUtil.toggleFavouriteFollow(activity, false);
				} else {
					Database.updateGroupFavourite(activity, thisGroup.GroupId,
						false);
				}

				Prompter.warnFavouriteUpLimit(activity);
				updated = false;
			}
		} else if (updated && !isChecked) {

			int totalFav = getTotalFavouritedGroup();

			// at least one favourite must remain: revert this change
			if (totalFav == 0) {
				thisGroup.favourite = true;
				buttonView.setChecked(true);

				if (thisGroup.GroupId == Long.MAX_VALUE) {
					AccountUtil.toggleFavouritePublic(activity, true);
				} else if (thisGroup.GroupId == 9223372036854775806l) {
					AccountUtil.toggleFavouriteFollow(activity, true);
				} else {
					Database.updateGroupFavourite(activity, thisGroup.GroupId,
						true);
				}

				Prompter.warnFavouriteDownLimit(activity);
				updated = false;
			}

		}
		
		// The drawable follows the checkbox's final state, so a reverted change shows its restored
		// look.
		if (buttonView.isChecked()) {
			buttonView.setButtonDrawable(R.drawable.radio_fav_check);
		} else {
			buttonView.setButtonDrawable(R.drawable.radio_fav_uncheck);
		}
		
		// Only changes that were kept mark the fragment for resync and send "group_updated" to
		// local receivers.
		if (updated) {
			if (smf instanceof SideMenuFragment) {
				((SideMenuFragment) smf).setResyncNeeded(true);
			} else if (smf instanceof GroupFragment) {
				((GroupFragment) smf).setResyncNeeded(true);
			}
			final Intent intent = new Intent("group_updated");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
		
	}
	
	/**
	 * Counts favourites over the whole list, with the current group's new value already included.
	 */
	private int getTotalFavouritedGroup () {
		int totalFav = 0;
		
		for (Group g : groups) {
			if (g.favourite)
				totalFav++;
		}
		return totalFav;
	}
	
	/**
	 * Order: a favourite is placed before a non-favourite; otherwise public comes before followed,
	 * which comes before other groups (as isPublic, isFollow and isGroup report); any remaining
	 * tie goes by lower-cased Name. Example: a favourite "Zoo" group sorts above a non-favourite
	 * public group.
	 */
	private class FavouriteGroupsComparator implements
			Comparator<Group> {
		private int oneAboveTwo = -1;
		private int twoAboveOne = 1;
		
		@Override
		public int compare(Group g1, Group g2) {
			// sort groups by favourite first
			// then public, followed and other groups
			// sort groups by title lastly
			
			return g1.favourite && !g2.favourite ? oneAboveTwo // g1
																// is
																// above
																// g2
					: !g1.favourite && g2.favourite ? twoAboveOne // g2
																	// is
																	// above
																	// g1
							: g1.isPublic() && g2.isFollow() ? oneAboveTwo
									: g1.isPublic() && g2.isGroup() ? oneAboveTwo
											: g1.isFollow() && g2.isPublic() ? twoAboveOne
													: g1.isFollow()
															&& g2.isGroup() ? oneAboveTwo
															: g1.isGroup()
																	&& g2.isPublic() ? twoAboveOne
																	: g1.isGroup()
																			&& g2.isFollow() ? twoAboveOne
																			: g1.Name
																					.toLowerCase()
																					.compareTo(
																							g2.Name
																									.toLowerCase());
		}
	}
	
	// ================================================================================== Holder
	
	private class GroupViewHolder {
		public LinearLayout llCheckBox;
		public CheckBox cbFavourite;
		public ImageView ivGroupIcon;
		public TextView tvGroupName;
		public TextView tvUnreadCount;
	}
}
