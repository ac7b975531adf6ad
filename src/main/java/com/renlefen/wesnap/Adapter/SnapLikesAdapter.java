/*
 * Lists the users who liked a snap, optionally followed by one loading row. Each time the loading
 * row is bound, the adapter asks the SnapSupport activity for more likers. hideLoading and
 * showLoading add or remove that row and refresh the list. Tapping a user row opens
 * ProfileActivity with that user's username, name and picture URL.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlefen.wesnap.ProfileActivity;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.SnapSupport;
import com.renlefen.wesnap.apiobject.Popularity;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

public class SnapLikesAdapter extends BaseAdapter{
	
	private SnapSupport activity;
	private List<Popularity> users;
	/**
	 * When true, getCount reports one extra row after the users, and that row is the loading
	 * spinner.
	 */
	private boolean enableLoadMore;
	
	private final int TYPE_PHOTO = 0;
	private final int TYPE_LOAD = 1;
	
	public SnapLikesAdapter(SnapSupport activity, List<Popularity> users, boolean enableLoadMore){
		
		this.activity = activity;
		this.users	  = users;
		this.enableLoadMore = enableLoadMore;
	}

	@Override
	public int getCount() {
		// With 20 users and loading on, there are 21 rows, and position 20 is the spinner.
		if(enableLoadMore)
			return users.size()+1;
		else
			return users.size();
	}

	@Override
	public Object getItem(int position) {
		// This is valid only for user rows. The loading row's position equals users.size().
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Only the final position counts as the loading row, and only while loading is enabled.
		// Every other row is a user row.
		if(enableLoadMore && position == getCount() -1){
			return TYPE_LOAD;
		}else{
			return TYPE_PHOTO;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Two view types let the list recycle spinner rows and user rows separately, so a recycled
		// view always matches the populate method it reaches.
		return 2;
	}
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		
		int viewType = getItemViewType(position);
		switch(viewType){
			case TYPE_PHOTO:
				rowView = populatePhotoView(rowView,position);
				break;
			case TYPE_LOAD:
				rowView = populateMoreView(rowView);
				break;
			default:
				rowView = new LinearLayout(activity);
				break;
		}
			
		return rowView;
	}
	
	private View populateMoreView(View rowView){
		if(rowView == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_spinner, null);
		}
		
		// The request is made every time the spinner row is bound, not just the first time.
		// hideLoading removes the row, which stops further calls.
		activity.requestMoreLikers();
			
		return rowView;
	}

	private View populatePhotoView(View rowView, int position){
		
		UserHolder holder = null;
		if(rowView == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_user_simple, null);
			holder = new UserHolder();
			holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
			holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
			rowView.setTag(holder);
		}else{
			holder = (UserHolder) rowView.getTag();
		}
		
		final User thisUser = users.get(position).User; 
		
		holder.tvName.setText(thisUser.Name);
		// The tag is cleared on every bind, so a recycled row does not carry another user's tag.
		holder.ivPhoto.setTag("");
		if(thisUser.ProfilePictureURL!=null && !thisUser.ProfilePictureURL.equals("")){
			// 48 dp converted to pixels serves as the size for both the cache lookup and the
			// loader, so a cached bitmap is found under the same key the loader uses.
			int dp48 = ViewUtil.dpToPixel(48, activity);
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisUser.ProfilePictureURL,dp48);
			
			if(cachedImage != null){
				holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage,999));
			}else{
				// The default photo is shown until the loader finishes. Without it, a recycled row
				// would briefly show the previous user's picture.
				holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
				new ImageLoader(activity, holder.ivPhoto, dp48, thisUser.ProfilePictureURL, true).execute("");
			}
		}else{
			holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
		}

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The extras are taken from the user captured when this row was bound.
				Intent profileIntent = new Intent(activity, ProfileActivity.class);
				profileIntent.putExtra("username", thisUser.Username);
				profileIntent.putExtra("Name", thisUser.Name);
				profileIntent.putExtra("ProfilePictureURL", thisUser.ProfilePictureURL);
				activity.startActivity(profileIntent);
			}
		});
		
		return rowView;
	}
	
	/**
	 * notifyDataSetChanged makes the list re-read getCount, so the spinner row disappears or
	 * appears straight away.
	 */
	public void hideLoading(){
		enableLoadMore = false;
		this.notifyDataSetChanged();
	}
	
	public void showLoading(){
		enableLoadMore = true;
		this.notifyDataSetChanged();
	}
	
	@SuppressWarnings("unused")
	private class UserHolder{
		
		public ImageView ivPhoto;
		public CustomFontTextView tvName;
	}
}
