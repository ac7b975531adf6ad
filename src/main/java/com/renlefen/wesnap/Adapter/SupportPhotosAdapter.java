/*
 * Shows the users in a list of Popularity entries as a grid of square profile photos, optionally
 * followed by one "load more" row. getCount and getItemViewType add and identify that trailing
 * row, and getView builds either a photo view or the load row. Photos come from the ImageLoader
 * memory cache when present; otherwise the view is cleared and an ImageLoader task fetches the
 * picture, with the URL stored as the view's tag. Tapping a photo starts ProfileActivity with that
 * user's username, name and picture URL. hideLoading removes the trailing row and refreshes.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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

import java.util.List;

public class SupportPhotosAdapter extends BaseAdapter{

	/**
	 * Two types, matching getViewTypeCount, so recycled views are only ever passed back to rows of
	 * the same kind.
	 */
	private final int TYPE_PHOTO = 0, TYPE_LOAD = 1;

	private List<Popularity> users;
	private SnapSupport context;
	private boolean enableLoadMore;
	
	public SupportPhotosAdapter(SnapSupport context, List<Popularity> users, boolean enableLoadMore) {
		this.context = context;
		this.users = users;
		this.enableLoadMore = enableLoadMore;
	}
	
	@Override
	public int getCount() {
		// Example: 5 users with loading enabled give 6 rows, and position 5 is the load row.
		return enableLoadMore ? users.size() + 1 : users.size(); //including 1 view for loading more users
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return enableLoadMore && position == getCount() - 1 ? TYPE_LOAD : TYPE_PHOTO;
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		View rowView = null;
		int viewType = getItemViewType(position);
		
		switch(viewType) {
			case TYPE_PHOTO:
				rowView = populatePhotoView(convertView, position);
				break;
			case TYPE_LOAD:
				rowView = populateMoreView(convertView);
				break;
			// Never reached, since getItemViewType only returns TYPE_PHOTO or TYPE_LOAD.
			default:
				rowView = new LinearLayout(context);
				break;
		}
		
		return rowView;
	}

	private View populateMoreView(View convertView) {
		View rowView = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.li_more_user, null);
        } else {
            rowView = convertView;
        }
        return rowView;
	}
	
	private View populatePhotoView(View convertView, int position) {
		ImageView photoPreview = null;
		
		//initialize photo preview
		if(convertView == null) {
			// Built in code instead of inflated; a recycled view for this type is always one of
			// these ImageViews, so the cast below holds.
			photoPreview = new ImageView(context);
			// 58 dp converted to pixels for both width and height gives a square cell.
			int dp = ViewUtil.dpToPixel(58, context);
			photoPreview.setLayoutParams(new AbsListView.LayoutParams(dp, dp));
			photoPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			photoPreview = (ImageView) convertView;
		}
		
		//get user and its profile picture url
		final User thisUser = ((Popularity) getItem(position)).User;
		// A missing user, a null URL and an empty URL all fall through to the default picture.
		if(thisUser != null && thisUser.ProfilePictureURL != null && !thisUser.ProfilePictureURL.equals("")) {
			String imgUrl = thisUser.ProfilePictureURL;
			
			//try to retrieve image from cache
			Bitmap thisBitmap = ImageLoader.getBitmapFromMemCache(imgUrl, 0);
			if(thisBitmap != null) {
				//load from cache, then load bitmap and set it to image view
				photoPreview.setTag(imgUrl);
				photoPreview.setImageBitmap(ViewUtil.getRoundedCornerBitmap(thisBitmap, 999));
			} else {
				// Clears a recycled view so the previous user's photo does not stay visible while
				// the new one downloads.
				photoPreview.setImageBitmap(null);
				photoPreview.setTag(imgUrl);
				
				//load image from web and cache it
				ImageLoader imgLoader = new ImageLoader(context, photoPreview, 0, imgUrl, true);
				imgLoader.execute("");
			}
		} else {
			//profile picture is unavailable, set default picture
			photoPreview.setTag("");
			photoPreview.setImageResource(R.drawable.ic_default_photo);
		}
		
		//set on click listener
		photoPreview.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Rows without a user ignore taps.
				if(thisUser == null) {
					return;
				}
				Intent profileIntent = new Intent(context, ProfileActivity.class);
				profileIntent.putExtra("username", thisUser.Username);
				profileIntent.putExtra("Name", thisUser.Name);
				profileIntent.putExtra("ProfilePictureURL", thisUser.ProfilePictureURL);
				
				context.startActivity(profileIntent);
			}
		});
		
		return photoPreview;
	}

	/**
	 * After this, getCount stops adding the trailing row and getItemViewType only returns
	 * TYPE_PHOTO.
	 */
	public void hideLoading() {
		this.enableLoadMore = false;
		notifyDataSetChanged();
	}
}
