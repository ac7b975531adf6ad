/*
 * Shows one stored Facebook group recommendation as a list screen with a title image picked by
 * group name, up to three member photos, and buttons to create the group or dismiss the
 * recommendation. The group id and title are kept in the fragment arguments and in saved state.
 * Each view build or create click looks the group up again in Database by that id. Creating goes
 * through the AddGroup activity. A result code of 888 from it, or the cancel button, deletes the
 * stored recommendation and sends a local "group_updated" broadcast.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontButton;

import java.util.ArrayList;

public class FacebookGroupFragment extends SnapsFragment implements View.OnClickListener {
	private ListView lvGroupDetails;
	private ImageView ivListBackground;
	
	private Button btnCreateGroup;
	private Button btnCancelRecommendation;
	
	/**
	 * Request code that onActivityResult uses to recognise the AddGroup result.
	 */
	private static final int REQUEST_CREATE_GROUP = 101;
	
	public FacebookGroupFragment() {}

	/**
	 * Create a new instance of this, providing the title of the group as an
	 * argument.
	 */
	public static final FacebookGroupFragment newInstance(String groupId, String groupName) {
		// groupId must be a decimal long, or Long.parseLong throws NumberFormatException; for
		// example "12345" becomes 12345L. Title and id go into the arguments and are also set on
		// the fragment directly, so getTitle and getGroupId work before onCreate runs.
		FacebookGroupFragment frag = new FacebookGroupFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("extra_title", groupName);
		bundle.putLong("extra_group_id", Long.parseLong(groupId));
		frag.setArguments(bundle);
		frag.setTitle(groupName);
		frag.setGroupId(Long.parseLong(groupId));
		frag.setUnreadCount(0);
		
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When container is null, nothing is inflated, null is returned and the view fields stay
		// unset.
		ViewGroup root = null;
		
		if(container != null) {
			root = (ViewGroup) inflater.inflate(R.layout.fr_facebook_group, null);
			
			lvGroupDetails = (ListView) root.findViewById(R.id.lvGroupDetails);
			ivListBackground = (ImageView) root.findViewById(R.id.ivListBackground);
			btnCreateGroup = (CustomFontButton) root.findViewById(R.id.btnCreateGroup);
			btnCancelRecommendation = (CustomFontButton) root.findViewById(R.id.btnCancelRecommendation);
			
			btnCreateGroup.setOnClickListener(this);
			btnCancelRecommendation.setOnClickListener(this);
			
			// The header is added before setAdapter, which older ListView versions require.
			lvGroupDetails.addHeaderView(makeHeaderView(inflater));
			lvGroupDetails.setFocusable(false);
			
			GroupDetail groupDetail = Database.getFacebookGroupByGroupId(getActivity(), String.valueOf(getGroupId()));
			
			lvGroupDetails.setAdapter(new FacebookGroupMemberAdapter(getActivity(), groupDetail.Members));
			ivListBackground.setImageResource(R.drawable.bg_group_family);
		}
		
		return root;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Values come back only from saved state; on first creation the values set in newInstance
		// are used. Any exception is printed and the current values are kept.
		if(savedInstanceState != null) {
			try {
				setTitle(savedInstanceState.getString("extra_title"));
				setGroupId(savedInstanceState.getLong("extra_group_id"));
			} catch(Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}
	
	@Override
	public void scrollToTop() {
	}

	@Override
	public void onClick(View v) {
		if(v == btnCreateGroup) {
			// The group is re-read here, so AddGroup gets the members as currently stored. The
			// ArrayList goes into the intent as a Serializable extra.
			GroupDetail groupDetail = Database.getFacebookGroupByGroupId(getActivity(), String.valueOf(getGroupId()));
			
			Intent intent = new Intent(getActivity(), AddGroup.class);
			intent.putExtra("title", getTitle());
			intent.putExtra("members", groupDetail.Members);
			startActivityForResult(intent, REQUEST_CREATE_GROUP);
		} else if(v == btnCancelRecommendation) {
			removeThisRecommendation();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only result code 888 counts as success; any other code, including RESULT_OK or a cancel,
		// leaves the recommendation in place.
		switch(requestCode) {
			case REQUEST_CREATE_GROUP:
				//If this group is successfully created, remove the recommendation
				if(resultCode == 888) {
					removeThisRecommendation();
				}
				break;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out.println("OutState !");
		// These are the same keys newInstance uses, and onCreate reads them back.
		outState.putString("extra_title", getTitle());
		outState.putLong("extra_group_id", getGroupId());
	}
	
	private void removeThisRecommendation() {
		// The row is deleted before the broadcast, so receivers that reload from Database no
		// longer see this group.
		Database.removeFacebookGroupById(getActivity(), String.valueOf(getGroupId()));
		
		Intent intent = new Intent("group_updated");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}
	
	private View makeHeaderView(LayoutInflater inflater) {
		View headerView = inflater.inflate(R.layout.list_header_facebook_group_v2, null, false);
		ImageView ivTitle = (ImageView) headerView.findViewById(R.id.ivTitle);
		
		// The title is compared with localized strings. Any other title falls back to the
		// high-school image, and a null title would throw here.
		if(getTitle().equals(getString(R.string.family))) {
			ivTitle.setImageResource(R.drawable.group_family_title);
		} else if(getTitle().equals(getString(R.string.bff))) {
			ivTitle.setImageResource(R.drawable.group_bff_title);
		} else if(getTitle().equals(getString(R.string.colleagues))) {
			ivTitle.setImageResource(R.drawable.group_colleagues_title);
		} else {
			ivTitle.setImageResource(R.drawable.group_highschoolfriends_title);
		}
		
		// Setting a null listener still marks the header clickable, so taps on it are consumed
		// rather than handled as list item clicks.
		headerView.setOnClickListener(null);
		
		return headerView;
	}
	
	/**
	 * Binds the member list it is given and shows only the first three entries.
	 */
	private class FacebookGroupMemberAdapter extends BaseAdapter {
		private Activity context;
		private ArrayList<User> groupMembers;
		
		public FacebookGroupMemberAdapter(Activity context, ArrayList<User> groupMembers) {
			this.context = context;
			this.groupMembers = groupMembers;
		}
		
		@Override
		public int getCount() {
			// For example, 5 members give 3 rows and 2 members give 2 rows.
			return (groupMembers.size() <= 3) ? groupMembers.size() : 3;
		}

		@Override
		public Object getItem(int position) {
			return groupMembers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			FacebookGroupMemberHolder holder = null;
			
			// A new row inflates its layout and stores a holder in its tag; a recycled row reuses
			// the holder from that tag.
			if(rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				rowView = (View) inflater.inflate(R.layout.li_facebook_group_member_head, null);
				
				holder = new FacebookGroupMemberHolder();
				
				holder.ivProfileImage = (ImageView) rowView.findViewById(R.id.ivProfileImage);
				
				rowView.setTag(holder);
			} else {
				holder = (FacebookGroupMemberHolder) rowView.getTag();
			}
			
			rowView.setFocusable(false);
			
			// The image is reset first because a recycled row may still show the previous member's
			// picture. Members with a null or empty URL keep the default.
			holder.ivProfileImage.setImageResource(R.drawable.ic_default_photo);
			
			User thisUser = groupMembers.get(position);
			
			String imageUrl = thisUser.ProfilePictureURL;
			
			if(imageUrl != null && !imageUrl.equals("")) {
				holder.ivProfileImage.setTag(imageUrl);
				
				// A bitmap already in the memory cache is rounded and shown at once; otherwise an
				// ImageLoader task is started for this image view and URL.
				Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(imageUrl, 0);
				
				if(cachedImage != null) {
					holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999, true));
				} else {
					new ImageLoader(context, holder.ivProfileImage, 0, imageUrl, true, false, true).execute("");
				}
			}
			
			// Same null-listener pattern as the header, so the row is clickable but does nothing
			// on a tap.
			rowView.setOnClickListener(null);
			
			return rowView;
		}
		
		private class FacebookGroupMemberHolder {
			public ImageView ivProfileImage;
		}
	}
}
