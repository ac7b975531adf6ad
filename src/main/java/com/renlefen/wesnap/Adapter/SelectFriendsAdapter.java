/*
 * Backs a friend picker that can be filtered by name prefix and that counts selections. Each row
 * shows a header, a photo, a name and a checkbox; the header is visible only on the first row and
 * gives the number of friends shown. Tapping a row flips the model's isChecked, moves
 * selectionCount up or down and calls invalidateOptionsMenu. The Filter always searches
 * originalList and then replaces friends with the matches, which changes getCount and what the
 * rows bind to.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class SelectFriendsAdapter extends BaseAdapter implements Filterable{

	private Activity activity;
	/**
	 * originalList stays the full list the filter searches. friends is what the rows display: it
	 * starts as the same list object and is replaced by each filter result.
	 */
	private List<UserFriendModel> originalList;
	private List<UserFriendModel> friends;
	
	/**
	 * The count is changed only by row clicks or setSelectionCount and is never recomputed from
	 * the isChecked flags.
	 */
	private int selectionCount = 0;
	
	public SelectFriendsAdapter(Activity activity, List<UserFriendModel> friends){
		
		this.activity = activity;
		originalList = friends;
		this.friends = friends;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public Object getItem(int position) {
		return friends.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		convertView = populateWeSnapFriendView(convertView,position);

		// Every row has a header view, but only position 0 shows it, so it reads as one title
		// above the list.
		TextView tvHeader = (CustomFontTextView) convertView.findViewById(R.id.tvHeader);
		if(tvHeader!=null){
			if(position == 0){
				tvHeader.setVisibility(View.VISIBLE);
			}else{
				tvHeader.setVisibility(View.GONE);
			}
		}
			
		return convertView;
	}

	private View populateWeSnapFriendView(View rowView, int position){
		
		WeSnapFriendHolder holder = null;
		if(rowView == null){
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.li_friend_wesnap_user, null);
			holder = new WeSnapFriendHolder();
			holder.tvHeader = (CustomFontTextView) rowView.findViewById(R.id.tvHeader);
			holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
			holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
			holder.ivCheckBox = (ImageView) rowView.findViewById(R.id.ivCheckBox);
			rowView.setTag(holder);
		}else{
			holder = (WeSnapFriendHolder) rowView.getTag();
		}
		
		rowView.setFocusable(true);
		final UserFriendModel thisFriend = friends.get(position);

		// The header text uses friends.size(), so after filtering it shows the number of matches,
		// not the full list size.
		holder.tvHeader.setText(activity.getString(R.string.wesnap_user) + " (" + friends.size() + ")");
		// The photo and its tag are reset first, so a recycled row does not keep the previous
		// friend's picture or URL when the current friend has none.
		holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
		holder.ivPhoto.setTag("");
		if(thisFriend.ProfilePictureURL!=null && !thisFriend.ProfilePictureURL.equals("")){
			
			holder.ivPhoto.setTag(thisFriend.ProfilePictureURL);
			// Width 0 is used both as the cache lookup size and as the loader size for these
			// photos.
			Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisFriend.ProfilePictureURL,0);
			
			if(cachedImage != null){
				holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
			}else{
				new ImageLoader(activity, holder.ivPhoto, 0, thisFriend.ProfilePictureURL, true).execute("");
			}
		}
		
		holder.tvName.setText(thisFriend.Name);
		if(thisFriend.isChecked)
			holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
		else
			holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The holder is read back from the clicked row's tag. That is the same holder
				// bound above, so the checkbox that changes is this row's.
				WeSnapFriendHolder holder = (WeSnapFriendHolder) v.getTag();
				// The checked state lives on the model object. Filtered lists hold the same
				// objects, so a selection survives both filtering and row recycling.
				thisFriend.isChecked = !thisFriend.isChecked;
				if(thisFriend.isChecked){
					holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
					selectionCount++;
				}
				else {
					holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
					selectionCount--;
				}
				activity.invalidateOptionsMenu();
			}
		});
		
		return rowView;
	}
	
	@Override
	public Filter getFilter() {
		
		Filter filter = new Filter(){

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {
				
				friends = (List<UserFriendModel>) results.values; // has the filtered values
				notifyDataSetChanged();  // notifies the data with new filtered values
			}
			
			@Override
			 protected FilterResults performFiltering(CharSequence constraint) {
			     
				FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
				ArrayList<UserFriendModel> filteredList = new ArrayList<UserFriendModel>();
				
			     // keep the friends whose name starts with the constraint, ignoring case
			     constraint = constraint.toString().toLowerCase();
			     // This is a case-insensitive prefix match on the whole name. "jo" matches "John"
			     // and "JOANNA" but not "Bob Jones".
			     for (int i = 0; i < originalList.size(); i++) {
			         UserFriendModel ff = originalList.get(i);
			         if (ff.Name.toLowerCase().startsWith(constraint.toString()))  {
			        	 filteredList.add(ff);
			         }
			     }
			     // set the Filtered result to return
			     results.count = filteredList.size();
			     results.values = filteredList;
			    Log.e("VALUES", results.values.toString());
			     return results;
			     
			 }
		};
		
		return filter;
	}
	
	/**
	 * The value reflects only toggles made through row clicks, plus any value set directly.
	 */
	public int getSelectionCount() {
		return selectionCount;
	}
	
	/**
	 * invalidateOptionsMenu is called so the activity's menu is rebuilt against the new count.
	 */
	public void setSelectionCount(int selectionCount) {
		this.selectionCount = selectionCount;
		activity.invalidateOptionsMenu();
	}
	
	@SuppressWarnings("unused")
	private class WeSnapFriendHolder{
		
		public TextView tvHeader;
		public ImageView ivPhoto;
		public TextView tvName;
		public ImageView ivCheckBox;
	}
	
}
