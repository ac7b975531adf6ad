/*
 * Lists Facebook friends as checkable rows, with a header text above each section, and narrows the
 * rows by name prefix through getFilter. getView picks a view type from hasJoined, fills a
 * recycled or new row in populateWeSnapFriendView, then decides whether that row's header is
 * visible by comparing it with the previous row. Tapping a row flips isChecked on the
 * FacebookFriend object itself, so the selection lives in the data rather than in the views. The
 * filter reads originalList and swaps in a new facebookFriends list, which the count, item and
 * view methods all read.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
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

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.FacebookFriend;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberAdapter extends BaseAdapter implements Filterable {
    
    /**
     * Android indexes its pools of recycled views by these ids, so they must lie in
     * 0..getViewTypeCount()-1: joined friends use 0 and the rest use 1.
     */
    private final int TYPE_WESNAP_USER = 0;
    private final int TYPE_NOT_WESNAP_USER = 1;
    
    private Activity activity;
    /**
     * Holds the rows currently shown and is replaced by every filter result, while originalList
     * keeps the constructor's list so each filter starts again from the full set; both begin as
     * the same list.
     */
    private List<FacebookFriend> facebookFriends;
    private List<FacebookFriend> originalList;
    
    public GroupMemberAdapter(Activity activity, List<FacebookFriend> facebookFriends) {
        this.activity = activity;
        this.originalList = facebookFriends;
        this.facebookFriends = facebookFriends;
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
        
        // Both the row type and the header text depend on hasJoined, so a recycled view is only
        // reused for a friend with the same joined state.
        return (thisFriend.hasJoined) ? TYPE_WESNAP_USER : TYPE_NOT_WESNAP_USER;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View rowView;
        int viewType = getItemViewType(position);
        
        switch (viewType) {
            case TYPE_WESNAP_USER:
                rowView = populateWeSnapFriendView(convertView, position);
                break;
            case TYPE_NOT_WESNAP_USER:
                rowView = populateWeSnapFriendView(convertView, position);
                break;
            
            default:
                rowView = new LinearLayout(activity);
                break;
        }
        
        // Populate Header
        CustomFontTextView tvHeader = (CustomFontTextView) rowView.findViewById(R.id.tvHeader);
        if (tvHeader != null) {
            if (position == 0)
                tvHeader.setVisibility(View.VISIBLE);
            else {
                FacebookFriend prevFriend = facebookFriends.get(position - 1);
                FacebookFriend thisFriend = facebookFriends.get(position);
                
                if (prevFriend.hasJoined && thisFriend.hasJoined)
                    tvHeader.setVisibility(View.GONE);
                else if (prevFriend.hasJoined && !thisFriend.hasJoined)
                    tvHeader.setVisibility(View.VISIBLE);
                else if (!prevFriend.hasJoined && !thisFriend.hasJoined)
                    tvHeader.setVisibility(View.GONE);
                else
                    tvHeader.setVisibility(View.GONE);
            }
        }
        
        return rowView;
    }
    
    private View populateWeSnapFriendView(View convertView, int position) {
        View rowView;
        WeSnapFriendHolder holder;
        // The first time a row is built its sub-views are looked up once and kept in a holder on
        // the row's tag; later binds read them back from the tag instead of searching again.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = li.inflate(R.layout.li_friend_wesnap_user, null);
            
            holder = new WeSnapFriendHolder();
            holder.tvHeader = (CustomFontTextView) rowView.findViewById(R.id.tvHeader);
            holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
            holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
            holder.ivCheckBox = (ImageView) rowView.findViewById(R.id.ivCheckBox);
            
            rowView.setTag(holder);
        } else {
            // recycle
            rowView = convertView;
            holder = (WeSnapFriendHolder) rowView.getTag();
        }
        
        rowView.setFocusable(true);
        
        // ====================================================== Populating Data
        final FacebookFriend thisFriend = facebookFriends.get(position);
        
        // Only the header text is set here; getView sets its visibility afterwards, because that
        // needs the previous row as well.
        if (thisFriend.hasJoined)
            holder.tvHeader.setText(R.string.wesnap_user);
        else
            holder.tvHeader.setText(R.string.facebook_user);
        
        // The placeholder and an empty tag are set first, so a recycled row never keeps the
        // previous friend's photo or URL when this friend has no imageURL.
        holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
        holder.ivPhoto.setTag("");
        
        if (thisFriend.imageURL != null && !thisFriend.imageURL.equals("")) {
            // The tag records which URL this row currently wants; a cache hit is drawn at once,
            // and a miss starts an asynchronous ImageLoader on the view.
            holder.ivPhoto.setTag(thisFriend.imageURL);
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(
                thisFriend.imageURL, 0);
            if (cachedImage != null)
                holder.ivPhoto.setImageBitmap(cachedImage);
            else
                new ImageLoader(activity, holder.ivPhoto, 0, thisFriend.imageURL).execute("");
        }
        
        // Joined friends are labelled by username and others by fbName, the same fields the filter
        // matches against.
        if (thisFriend.hasJoined)
            holder.tvName.setText(thisFriend.username);
        else
            holder.tvName.setText(thisFriend.fbName);
        
        if (thisFriend.isChecked)
            holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
        else
            holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
        
        // ====================================================== Populating Data
        
        rowView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The listener sits on rowView, whose tag is the holder, so the checkbox is found
                // without another lookup.
                WeSnapFriendHolder holder = (WeSnapFriendHolder) v.getTag();
                thisFriend.isChecked = !thisFriend.isChecked;
                if (thisFriend.isChecked)
                    holder.ivCheckBox.setImageResource(R.drawable.checkbox_check);
                else
                    holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
            }
        });
        
        return rowView;
    }
    
    @Override
    public Filter getFilter() {
        
        // A new Filter is created on each call, and the results travel from performFiltering to
        // publishResults through FilterResults only.
        Filter filter = new Filter() {
            
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                
                // Swapping the list and then notifying makes getCount, getItem and getView read
                // the filtered rows; originalList stays untouched.
                facebookFriends = (List<FacebookFriend>) results.values; // has the filtered values
                notifyDataSetChanged(); // notifies the data set change
            }
            
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                
                FilterResults results = new FilterResults();
                List<FacebookFriend> filteredList = new ArrayList<FacebookFriend>();
                
                // match names that start with the lower-cased constraint
                constraint = constraint.toString().toLowerCase();
                FacebookFriend ff;
                // Matching is a case-insensitive prefix test on the name the row shows: "jo" keeps
                // a joined "John" (by username) and a non-joined "Joan" (by fbName). An empty
                // constraint keeps every friend.
                for (int i = 0; i < originalList.size(); i++) {
                    ff = originalList.get(i);
                    if (ff.hasJoined) {
                        if (ff.username.toLowerCase().startsWith(constraint.toString())) {
                            filteredList.add(ff);
                        }
                    } else {
                        if (ff.fbName.toLowerCase().startsWith(constraint.toString())) {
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
    
    private class WeSnapFriendHolder {
        public TextView tvHeader;
        public ImageView ivPhoto;
        public TextView tvName;
        public ImageView ivCheckBox;
    }
    
}
