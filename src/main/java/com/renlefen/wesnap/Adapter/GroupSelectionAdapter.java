/*
 * Shows groups in a single-choice list and returns the tapped group to the activity that started
 * this screen. Each row shows a header on the first row only, a photo that is cached or loaded
 * asynchronously, a name and an unchecked box. A tap clears isChecked on every group, checks the
 * tapped one, puts it in the result Intent under "group" with RESULT_OK and finishes the activity,
 * so only one selection is ever returned.
 */
package com.renlefen.wesnap.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

public class GroupSelectionAdapter extends BaseAdapter {
    
    /**
     * Row 0 gets its own type id and every other row the other id; the ids must stay within
     * 0..getViewTypeCount()-1.
     */
    private final int TYPE_PUBLIC = 0;
    private final int TYPE_GROUP = 1;
    
    private Activity activity;
    private List<Group> groups;
    
    public GroupSelectionAdapter(Activity activity, List<Group> groups) {
        this.activity = activity;
        this.groups = groups;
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
    public int getViewTypeCount() {
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        
        return (position != 0) ? TYPE_GROUP : TYPE_PUBLIC;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        int viewType = getItemViewType(position);
        
        // Both types are filled by the same method with the same layout, so only the type id tells
        // row 0 apart for recycling.
        switch (viewType) {
            case TYPE_PUBLIC:
                rowView = populateGroupView(convertView, position);
                break;
                
            case TYPE_GROUP:
                rowView = populateGroupView(convertView, position);
                break;
            
            default:
                rowView = new LinearLayout(activity);
                break;
        }
        
        return rowView;
    }
    
    private View populateGroupView(View convertView, int position) {
        View rowView;
        GroupHolder holder;
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = li.inflate(R.layout.li_group_selection, null);
            
            holder = new GroupHolder();
            holder.tvHeader = (CustomFontTextView) rowView.findViewById(R.id.tvHeader);
            holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
            holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
            holder.ivCheckBox = (ImageView) rowView.findViewById(R.id.ivCheckBox);
            
            rowView.setTag(holder);
        } else {
            // recycle
            rowView = convertView;
            holder = (GroupHolder) rowView.getTag();
        }
        
        // ================================================== Populating Data
        final Group thisGroup = groups.get(position);
        
        // The header is set for every row, not only on inflate, because a recycled view that
        // showed row 0's header can come back for a later row.
        if (position == 0)
            holder.tvHeader.setVisibility(View.VISIBLE);
        else
            holder.tvHeader.setVisibility(View.GONE);
        
        // The grey group icon and an empty tag are set first, so a recycled row never keeps
        // another group's image when this group has no ImageURL.
        holder.ivPhoto.setImageResource(R.drawable.ico_greygroup);
        holder.ivPhoto.setTag("");
        if (thisGroup.ImageURL != null && !thisGroup.ImageURL.equals("")) {
            holder.ivPhoto.setTag(thisGroup.ImageURL);
            // A cached bitmap is drawn at once through ViewUtil.getRoundedCornerBitmap; a miss
            // starts an ImageLoader given an extra true argument.
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(
                thisGroup.ImageURL, 0);
            if (cachedImage != null)
                holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
            else
                new ImageLoader(activity, holder.ivPhoto, 0, thisGroup.ImageURL, true).execute("");
        }
        
        holder.tvName.setText(thisGroup.Name);
        // The box is always drawn unchecked on bind; the checked state only appears briefly on tap
        // before the activity finishes.
        holder.ivCheckBox.setImageResource(R.drawable.checkbox_uncheck);
        
        // ================================================== Populating Data
        
        rowView.setFocusable(true);
        rowView.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Clearing every group before marking this one keeps at most one group with
                // isChecked set in the shared list.
                for (Group g : groups)
                    g.isChecked = false;
                
                ImageView ivCheckBox = ((ImageView) v.findViewById(R.id.ivCheckBox));
                thisGroup.isChecked = true;
                ivCheckBox.setImageResource(R.drawable.checkbox_check);
                
                Intent data = new Intent();
                // The caller reads the chosen group from the "group" extra once this activity
                // finishes with RESULT_OK.
                data.putExtra("group", thisGroup);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        });
        
        return rowView;
    }
    
    private class GroupHolder {
        public TextView tvHeader;
        public ImageView ivPhoto;
        public TextView tvName;
        public ImageView ivCheckBox;
    }
}
