/*
 * Feeds a group's member list in name order, showing each member's photo and name, with an extra
 * label on the group admin's row. Members are sorted in place in the constructor and again on
 * every notifyDataSetChanged, so positions always follow name order. getItemViewType compares each
 * username with the admin's from GroupDetails. getView binds admin rows with populateAdminView and
 * the rest with populateMemberView. Tapping any row opens ProfileActivity with that member's
 * username, name and photo URL.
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
import android.widget.TextView;

import com.renlefen.wesnap.GroupDetails;
import com.renlefen.wesnap.ProfileActivity;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GroupDetailsMemberAdapter extends BaseAdapter {
    /**
     * View type ids. ListView needs them within 0 to getViewTypeCount() - 1.
     */
    private final static int TYPE_MEMBER = 0x00;
    private final static int TYPE_ADMIN = 0x01;

    private List<User> members;
    private GroupDetails activity;
    private String myUsername;

    public GroupDetailsMemberAdapter(GroupDetails activity, List<User> members) {
        this.activity = activity;
        this.members = members;
        // Collections.sort reorders the list passed in, not a copy, so the caller's list takes the
        // new order too.
        Collections.sort(this.members, new MemberNameComparator());

        this.myUsername = AccountUtil.getDetail(activity, "username");
    }

    @Override
    public void notifyDataSetChanged() {
        // Sorting before super.notifyDataSetChanged means the redraw already sees name order.
        // Members the caller appended land in their sorted place.
        Collections.sort(members, new MemberNameComparator());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep admin rows, whose label is made visible, from being recycled as plain
        // member rows.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        User thisUser = (User) getItem(position);
        // With no group details loaded, every row is a member row. Otherwise the row whose
        // Username equals GroupAdmin.Username becomes the admin row.
        if (activity.getGroupDetails() != null && thisUser.Username.equals(activity.getGroupDetails().GroupAdmin.Username)) {
            return TYPE_ADMIN;
        }
        return TYPE_MEMBER;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = null;
        int type = getItemViewType(position);

        switch (type) {
            case TYPE_MEMBER:
                rowView = populateMemberView(view, position);
                break;

            case TYPE_ADMIN:
                rowView = populateAdminView(view, position);
                break;

            default:
                rowView = new LinearLayout(activity);
                break;
        }

        return rowView;
    }

    /**
     * Inflates li_group_member_detail only when there is no recycled view and keeps its children
     * in a holder set as the tag. A recycled view returns that holder.
     */
    public View populateMemberView(View view, int position) {
        View rowView = view;
        GroupMemberHolder holder = null;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.li_group_member_detail, null);

            holder = new GroupMemberHolder();
            holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
            holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);

            rowView.setTag(holder);
        } else {
            holder = (GroupMemberHolder) rowView.getTag();
        }

        final User thisMember = members.get(position);

        int dp48 = ViewUtil.dpToPixel(48, activity);
        // The photo is reset to the default and the tag cleared first, because a recycled row may
        // still show the previous member's picture. A cached bitmap for the URL at 48dp then
        // replaces it, or on a miss an ImageLoader is started with the ImageView. A null or empty
        // URL keeps the default.
        holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
        holder.ivPhoto.setTag("");
        if (thisMember.ProfilePictureURL != null && !thisMember.ProfilePictureURL.equals("")) {
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisMember.ProfilePictureURL, dp48);

            if (cachedImage != null) {
                holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
            } else {
                new ImageLoader(activity, holder.ivPhoto, dp48, thisMember.ProfilePictureURL, true).execute("");
            }
        }

        holder.tvName.setText(thisMember.Name);

        // Rebound on every call so the intent carries this position's member even when the view is
        // recycled.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(activity, ProfileActivity.class);
                profileIntent.putExtra("username", thisMember.Username);
                profileIntent.putExtra("Name", thisMember.Name);
                profileIntent.putExtra("ProfilePictureURL", thisMember.ProfilePictureURL);
                activity.startActivity(profileIntent);
            }
        });

        return rowView;
    }

    /**
     * Binds like populateMemberView, except that a freshly inflated row also finds tvGroupAdmin
     * and makes it visible. Because admin is its own view type, only such rows come back here as
     * view.
     */
    public View populateAdminView(View view, int position) {
        View rowView = view;
        GroupMemberHolder holder = null;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = vi.inflate(R.layout.li_group_member_detail, null);

            holder = new GroupMemberHolder();
            holder.ivPhoto = (ImageView) rowView.findViewById(R.id.ivPhoto);
            holder.tvName = (CustomFontTextView) rowView.findViewById(R.id.tvName);
            holder.tvGroupAdmin = (CustomFontTextView) rowView.findViewById(R.id.tvGroupAdmin);
            holder.tvGroupAdmin.setVisibility(View.VISIBLE);

            rowView.setTag(holder);
        } else {
            holder = (GroupMemberHolder) rowView.getTag();
        }

        final User thisMember = members.get(position);

        int dp48 = ViewUtil.dpToPixel(48, activity);
        holder.ivPhoto.setImageResource(R.drawable.ic_default_photo);
        holder.ivPhoto.setTag("");
        if (thisMember.ProfilePictureURL != null && !thisMember.ProfilePictureURL.equals("")) {
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisMember.ProfilePictureURL, dp48);

            if (cachedImage != null) {
                holder.ivPhoto.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
            } else {
                new ImageLoader(activity, holder.ivPhoto, dp48, thisMember.ProfilePictureURL, true).execute("");
            }
        }

        holder.tvName.setText(thisMember.Name);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(activity, ProfileActivity.class);
                profileIntent.putExtra("username", thisMember.Username);
                profileIntent.putExtra("Name", thisMember.Name);
                profileIntent.putExtra("ProfilePictureURL", thisMember.ProfilePictureURL);
                activity.startActivity(profileIntent);
            }
        });

        return rowView;
    }

    private class GroupMemberHolder {
        public ImageView ivPhoto;
        public TextView tvName;
        public TextView tvGroupAdmin;
    }

    /**
     * Compares names lowercased under Locale.US, so the order ignores case and does not change
     * with the device language. Equal names compare as 0, and Collections.sort keeps their
     * existing order. A null Name throws NullPointerException during the sort.
     */
    private class MemberNameComparator implements Comparator<User> {
        @Override
        public int compare(User u1, User u2) {
            return u1.Name.toLowerCase(Locale.US).compareTo(u2.Name.toLowerCase(Locale.US));
        }
    }
}
