/*
 * Lists Facebook friends as rows with a header, photo, name and checkbox. Friends who have joined
 * and friends who have not are told apart by hasJoined, and the adapter also lets the user tick
 * rows and filter by name prefix. Both row types are built by populateWeSnapFriendView from the
 * same layout. The header logic in getView assumes joined friends come before the others. A tap
 * toggles isChecked on the friend object, adjusts selectionCount and invalidates the activity's
 * menu. The Filter builds a new list from originalList and swaps it in as the shown list.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.renlefen.wesnap.FindFriends;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsAdapter extends BaseAdapter implements Filterable {

	/**
	 * The shown list; publishResults replaces it with each filter result.
	 */
	private List<FacebookFriend> facebookFriends;
	/**
	 * The full list passed to the constructor. Filtering always starts from it, so clearing the
	 * query restores every friend.
	 */
	private List<FacebookFriend> originalList;
	private SherlockFragmentActivity activity;

	/**
	 * The two view types that getViewTypeCount's 2 covers.
	 */
	private static final int TYPE_WESNAP_STRANGER = 0;
	private static final int TYPE_NON_WESNAP_USER = 1;

	/**
	 * Changed only by taps and setSelectionCount. It is not recounted from isChecked, so it does
	 * not change when rows are filtered out.
	 */
	private int selectionCount = 0;

	/**
	 * Both counts appear only in the header text, as "title (count)".
	 */
	private int strangerCount;
	private int nonUserCount;

	public FindFriendsAdapter(SherlockFragmentActivity activity,
			List<FacebookFriend> facebookFriends, int strangerCount,
			int nonUserCount) {
		this.activity = activity;
		this.originalList = facebookFriends;
		this.facebookFriends = facebookFriends;
		this.strangerCount = strangerCount;
		this.nonUserCount = nonUserCount;
	}

	@Override
	public int getCount() {
		return facebookFriends.size();
	}

	@Override
	public Object getItem(int position) {
		return facebookFriends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids refer to different friends after filtering.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		final FacebookFriend thisFriend = facebookFriends.get(position);

		if (!thisFriend.hasJoined) {
			return TYPE_NON_WESNAP_USER;
		} else {
			return TYPE_WESNAP_STRANGER;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final int viewType = getItemViewType(position);

		View rowView = null;
		switch (viewType) {
		case TYPE_WESNAP_STRANGER:
			rowView = populateWeSnapFriendView(convertView, position);
			break;
		case TYPE_NON_WESNAP_USER:
			rowView = populateWeSnapFriendView(convertView, position);
			break;
		default:
			rowView = new LinearLayout(activity);
			break;
		}

		CustomFontTextView tvHeader = (CustomFontTextView) rowView
				.findViewById(R.id.tvHeader);
		if (tvHeader != null) {
			// The header shows on the first row and where a joined friend is followed by one who
			// has not joined. Example: [joined, joined, not joined, not joined] shows headers on
			// rows 0 and 2.
			if (position == 0) {
				tvHeader.setVisibility(View.VISIBLE);
			} else {
				final FacebookFriend prevFriend = facebookFriends
						.get(position - 1);
				final FacebookFriend thisFriend = facebookFriends.get(position);

				if (prevFriend.hasJoined && thisFriend.hasJoined) {
					tvHeader.setVisibility(View.GONE);
				} else if (prevFriend.hasJoined && !thisFriend.hasJoined) {
					tvHeader.setVisibility(View.VISIBLE);
				} else if (!prevFriend.hasJoined && !thisFriend.hasJoined) {
					tvHeader.setVisibility(View.GONE);
				} else {
					tvHeader.setVisibility(View.GONE);
				}
			}
		}

		return rowView;

	}

	private View populateWeSnapFriendView(View convertView, final int position) {

		View rowView = null;
		WeSnapFriendHolder holder = null;

		// View-holder reuse: a fresh row is inflated and its child views cached in the tag. A
		// recycled row reuses them, which works for both view types because they share one layout.
		if (convertView == null) {
			LayoutInflater inflator = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			rowView = inflator.inflate(R.layout.li_friend_wesnap_user, null);

			holder = new WeSnapFriendHolder();
			holder.tvHeader = (CustomFontTextView) rowView
					.findViewById(R.id.tvHeader);
			holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
			holder.tvName = (CustomFontTextView) rowView
					.findViewById(R.id.tvName);
			holder.ivCheckBox = (ImageView) rowView
					.findViewById(R.id.ivCheckBox);
			rowView.setTag(holder);

		} else {
			rowView = convertView;
			holder = (WeSnapFriendHolder) rowView.getTag();
		}

		rowView.setFocusable(true);

		final FacebookFriend thisFriend = facebookFriends.get(position);

		if (!thisFriend.hasJoined) {
			holder.tvHeader.setText(activity.getString(R.string.facebook_user)
					+ " (" + nonUserCount + ")");
		} else {// has joined
			holder.tvHeader.setText(activity
					.getString(R.string.recommended_friends)
					+ " (" + strangerCount + ")");
		}

		// Image
		holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
		// The tag is cleared before the URL check, so a recycled row never keeps the previous
		// friend's URL when this friend has no image.
		holder.ivPhoto.setTag("");
		if (thisFriend.imageURL != null && !thisFriend.imageURL.equals("")) {
			holder.ivPhoto.setTag(thisFriend.imageURL);
			// On a memory-cache hit the bitmap is shown at once. Otherwise an ImageLoader task is
			// started for this view and URL, and the default photo stays until it finishes.
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(
					thisFriend.imageURL, 0);
			if (cachedImage != null) {
				holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
						cachedImage, 999));
			} else {
				new ImageLoader(activity, holder.ivPhoto, 0,
						thisFriend.imageURL, true).execute("");
			}
		}

		// Joined friends show their app name; everyone else shows their Facebook name.
		if (thisFriend.hasJoined) {
			holder.tvName.setText(thisFriend.name);
		} else {
			holder.tvName.setText(thisFriend.fbName);
		}

		if (thisFriend.isChecked) {
			holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
		} else {
			holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
		}

		// A new listener is set on every bind and captures this position's friend. It reads the
		// holder from the clicked row's tag, so it updates the checkbox of the row that was
		// tapped.
		rowView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final WeSnapFriendHolder holder = (WeSnapFriendHolder) v
						.getTag();

				thisFriend.isChecked = !thisFriend.isChecked;
				if (thisFriend.isChecked) {
					holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
					selectionCount++;
				} else {
					holder.ivCheckBox
							.setImageResource(R.drawable.checkbox_uncheck);
					selectionCount--;
				}
				activity.invalidateOptionsMenu();

				// Each tap on a friend who has not joined, whether ticking or unticking, asks the
				// FindFriends screen to check the XMPP permission.
				if (!thisFriend.hasJoined
						&& activity instanceof FindFriends) {
					FindFriends ff = (FindFriends) activity;
					ff.checkForXmppPermission();
				}

			}

		});

		return rowView;

	}

	public int getSelectionCount() {
		return selectionCount;
	}

	/**
	 * Lets the caller overwrite the tally, for example after clearing checks elsewhere, and
	 * refreshes the menu to match.
	 */
	public void setSelectionCount(int selectionCount) {
		this.selectionCount = selectionCount;
		activity.invalidateOptionsMenu();
	}

	/**
	 * Raises the number in the joined-friends header and redraws the rows.
	 */
	public void addStrangerCount() {
		strangerCount++;
		notifyDataSetChanged();
	}

	private class WeSnapFriendHolder {
		public TextView tvHeader;
		public ImageView ivPhoto;
		public TextView tvName;
		public ImageView ivCheckBox;
	}
	
	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread and replaces the shown list with the filtered one;
				// isChecked flags and selectionCount are untouched.
				facebookFriends = (List<FacebookFriend>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				ArrayList<FacebookFriend> filteredList = new ArrayList<FacebookFriend>();
				CharSequence sequence = constraint.toString().toLowerCase();
				for (int i = 0; i < originalList.size(); i++) {
					FacebookFriend ff = originalList.get(i);
					if (ff.hasJoined) {						
						if (ff.username.toLowerCase().startsWith(sequence.toString())) {
							filteredList.add(ff);
						}
					}else {
						if (ff.fbName.toLowerCase().startsWith(sequence.toString())) {
							filteredList.add(ff);
						}
					}
				}

				results.count = filteredList.size();
				results.values = filteredList;
				Log.e("VALUES", results.values.toString());

				return results;
			}
		};

		return filter;
	}

}
