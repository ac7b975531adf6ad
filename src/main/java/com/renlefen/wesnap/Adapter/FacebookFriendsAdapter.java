/*
 * Lists Facebook friends with a photo, a name and a checkbox, with prefix filtering and a running
 * count of selections. originalList stays the source for filtering, while facebookFriends is the
 * list shown; publishResults swaps in each filtered list. A section header appears at position 0
 * and wherever a joined friend is followed by one who has not joined. Tapping a row toggles
 * isChecked on the friend object, adjusts selectionCount and rebuilds the options menu, and for
 * friends who have not joined it also calls checkForXmppPermission when the activity is
 * FindFriends.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

public class FacebookFriendsAdapter extends BaseAdapter implements Filterable {
	
	private List<FacebookFriend> facebookFriends;
	private List<FacebookFriend> originalList;
	private SherlockFragmentActivity activity;
	
	/**
	 * Both types are filled by the same populate method and layout.
	 */
	private final int TYPE_WESNAP_FRIEND = 0, TYPE_NON_WESNAP_USER = 1;
	
	/**
	 * friendCount and nonUserCount are only used in the header texts; selectionCount changes with
	 * each checkbox toggle.
	 */
	private int friendCount, nonUserCount, selectionCount = 0;

	public FacebookFriendsAdapter(SherlockFragmentActivity activity, List<FacebookFriend> facebookFriends, int friendCount, int nonUserCount) {
		this.activity = activity;
		this.originalList = facebookFriends;
		// Both fields start as the same list; filtering replaces only facebookFriends, so
		// originalList always holds the full set.
		this.facebookFriends = facebookFriends;
		this.friendCount = friendCount;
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
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		FacebookFriend thisFriend = facebookFriends.get(position);
		if(thisFriend.isFriend) {
			return TYPE_WESNAP_FRIEND;
		} else {
			return TYPE_NON_WESNAP_USER;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		int viewType = getItemViewType(position);
		View rowView = null;
		
		switch(viewType) {
		
			case TYPE_WESNAP_FRIEND:
				rowView = populateWeSnapFriendView(convertView, position);
				break;
			case TYPE_NON_WESNAP_USER:
				rowView = populateWeSnapFriendView(convertView, position);
				break;
			default:
				rowView = new LinearLayout(activity);
		
		}
		
		// The header is shown at position 0 and where the previous friend has joined but this one
		// has not. For example, joined, joined, not, not shows headers at positions 0 and 2.
		TextView tvHeader = (CustomFontTextView) rowView.findViewById(R.id.tvHeader);
		if(tvHeader != null) {
			if(position == 0) {
				tvHeader.setVisibility(View.VISIBLE);
			} else {
				
				FacebookFriend prevFriend = facebookFriends.get(position - 1);
				FacebookFriend thisFriend = facebookFriends.get(position);
				
				if(prevFriend.hasJoined && thisFriend.hasJoined) {
					tvHeader.setVisibility(View.GONE);
				} else if(prevFriend.hasJoined && !thisFriend.hasJoined) {
					tvHeader.setVisibility(View.VISIBLE);
				} else if(!prevFriend.hasJoined && !thisFriend.hasJoined) {
					tvHeader.setVisibility(View.GONE);
				} else {
					tvHeader.setVisibility(View.GONE);
				}
			}
		}
		
		return rowView;
		
	}
	
	private View populateWeSnapFriendView(View convertView, int position) {
		
		View rowView = convertView;
		WeSnapFriendHolder holder;
		
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_friend_wesnap_user, null);
			
			holder = new WeSnapFriendHolder();
			holder.tvHeader = (CustomFontTextView) rowView.findViewById(R.id.tvHeader);
			holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
			holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
			holder.ivCheckBox = (ImageView) rowView.findViewById(R.id.ivCheckBox);
			
			rowView.setTag(holder);
		} else {
			holder = (WeSnapFriendHolder) rowView.getTag();
		}
		
		rowView.setFocusable(true);
		
		final FacebookFriend thisFriend = facebookFriends.get(position);
		
		// The header text follows isFriend, while its visibility above follows hasJoined.
		if(thisFriend.isFriend) {
			holder.tvHeader.setText(activity.getString(R.string.wesnap_user) + " (" + friendCount + ")");
		} else {
			holder.tvHeader.setText(activity.getString(R.string.facebook_user) + " (" + nonUserCount + ")");
		}
		
		// Reset first so a recycled row never keeps the previous friend's photo or URL tag.
		holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivPhoto.setTag("");
		
		if(thisFriend.imageURL != null && !thisFriend.imageURL.equals("")) {
			holder.ivPhoto.setTag(thisFriend.imageURL);
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisFriend.imageURL, 0);
			if(cachedImage != null) {
				holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
			} else {
				new ImageLoader(activity, holder.ivPhoto, 0, thisFriend.imageURL, true).execute("");
			}
		}
		
		if(thisFriend.isFriend) {
			holder.tvName.setText(thisFriend.name);
		} else {
			holder.tvName.setText(thisFriend.fbName);
		}
		
		// Checked state lives on the friend object, so it survives recycling and filtering.
		if(thisFriend.isChecked) {
			holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
		} else {
			holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
		}
		
		rowView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WeSnapFriendHolder holder = (WeSnapFriendHolder) v.getTag();
				// The count is only moved up or down by one per toggle; setSelectionCount lets the
				// caller set it again.
				thisFriend.isChecked = (!thisFriend.isChecked);
				
				if(thisFriend.isChecked) {
					holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
					selectionCount++;
				} else {
					holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
					selectionCount--;
				}
				
				activity.invalidateOptionsMenu();
				
				// Only friends who have not joined lead to the XMPP permission check, and only on
				// a FindFriends activity.
				if(!thisFriend.hasJoined) {
					if(activity instanceof FindFriends) {
						FindFriends ff = (FindFriends) activity;
						ff.checkForXmppPermission();
					}
				}
			}
		});
		
		return rowView;
		
	}
		
	private class WeSnapFriendHolder {
		public TextView tvHeader, tvName;
		public ImageView ivPhoto, ivCheckBox;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Filter runs performFiltering on a worker thread and publishResults on the UI
				// thread, so the shown list is only swapped on the UI thread.
				facebookFriends = (List<FacebookFriend>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<FacebookFriend> filteredList = new ArrayList<FacebookFriend>();

				FacebookFriend ff;

				// Joined friends match by a username prefix and the others by a Facebook-name
				// prefix, ignoring case. For example, "jo" matches "John", and an empty constraint
				// matches everyone because startsWith("") is true.
				CharSequence sequence = constraint.toString().toLowerCase();

				for (int i = 0; i < originalList.size(); i++) {
					ff = originalList.get(i);

					if (ff.hasJoined) {
						if (ff.username.toLowerCase().startsWith(sequence.toString()))
							filteredList.add(ff);
					} else {
						if (ff.fbName.toLowerCase().startsWith(sequence.toString()))
							filteredList.add(ff);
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

	/**
	 * Read by the caller, for example when it builds the options menu after invalidateOptionsMenu.
	 */
	public int getSelectionCount() {
		return selectionCount;
	}

	public void setSelectionCount(int selectionCount) {
		this.selectionCount = selectionCount;
	}

}
