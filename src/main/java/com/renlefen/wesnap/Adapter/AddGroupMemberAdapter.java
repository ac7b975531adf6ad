/*
 * Binds a list of FacebookFriend entries to rows for the AddGroup screen, each row showing a round
 * photo, a name and a delete button. getView reuses recycled rows through a holder kept in the
 * row's tag, puts up the default photo, then shows a cached bitmap or starts an ImageLoader for
 * the URL. The delete button removes the friend from the very list given to the constructor,
 * redraws, and asks the activity to refresh its member count, so the caller's list changes in
 * place.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlefen.wesnap.AddGroup;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

public class AddGroupMemberAdapter extends BaseAdapter{
	
	private AddGroup activity;
	private List<FacebookFriend> memberList;
	
	public AddGroupMemberAdapter(AddGroup activity, List<FacebookFriend> memberList) {
		this.activity = activity;
		this.memberList = memberList;
	}

	@Override
	public int getCount() {
		return memberList.size();
	}

	@Override
	public Object getItem(int position) {
		return memberList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View rowView = convertView;
		GroupMemberHolder holder;
		
		if(rowView == null) {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_group_member, null);
			
			holder = new GroupMemberHolder();
			holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
			holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
			holder.ibDelete = (ImageButton) rowView.findViewById(R.id.ibDelete);
			
			rowView.setTag(holder);
		} else {
			holder = (GroupMemberHolder) rowView.getTag();
		}
		
		final FacebookFriend thisFriend = memberList.get(position);
		
		// Set before any lookup so a recycled row never keeps the previous friend's photo while
		// the new one is missing or loading.
		holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
		
		if(thisFriend.imageURL != null && !thisFriend.imageURL.equals("")) {
			holder.ivPhoto.setTag(thisFriend.imageURL);
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisFriend.imageURL, 0);
			if(cachedImage != null) {
				holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
			} else {
				ImageLoader loader = new ImageLoader(activity, holder.ivPhoto, 0, thisFriend.imageURL, true);
				loader.execute("");
			}
		} else {
			// Cleared so a recycled view does not keep the URL tag of the friend it showed before.
			holder.ivPhoto.setTag("");
		}
		
		// Friends who have joined show their app name; the rest show their Facebook name.
		if(thisFriend.hasJoined) {
			holder.tvName.setText(thisFriend.name);
		} else {
			holder.tvName.setText(thisFriend.fbName);
		}
		
		// Replaced on every bind so the listener holds this row's friend; List.remove drops the
		// first entry equal to it, and the count refresh follows the redraw.
		holder.ibDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				memberList.remove(thisFriend);
				notifyDataSetChanged();
				activity.refreshMemberCount();
			}
			
		});
		
		return rowView;
	}
	
	private class GroupMemberHolder {
		public ImageView ivPhoto;
		public TextView tvName;
		public ImageButton ibDelete;
	}

}
