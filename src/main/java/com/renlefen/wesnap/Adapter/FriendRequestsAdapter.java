/*
 * Feeds a list of pending friend requests: one row per request shows the photo, name and
 * "@username" with yes/no buttons, and an optional spinner row can sit at the end. getCount adds
 * one slot when includeLoadMore is set, getItemViewType marks that last slot as the spinner type,
 * and getView passes each position to populateFriendView or populateMoreView by type. The yes and
 * no buttons start an approve or delete background task, and a tap on the rest of the row opens
 * that user's profile. hideLoading clears the flag and refreshes, which removes the spinner row.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.MyProfileFragment;
import com.renlefen.wesnap.ProfileActivity;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncApproveFriendRequest;
import com.renlefen.wesnap.asynctask.AsyncDeleteFriendRequest;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

public class FriendRequestsAdapter extends BaseAdapter {
    /**
     * View type ids. ListView needs each one to lie between 0 and getViewTypeCount() - 1, so
     * adding a type means raising getViewTypeCount too.
     */
    private final int ITEM_FRIEND = 0;
    private final int ITEM_LOAD_MODE = 1;

    private MyProfileFragment profileActivity;

    private List<UserFriendModel> friends;
    private boolean includeLoadMore;

    public FriendRequestsAdapter(MyProfileFragment profileActivity, List<UserFriendModel> friends, boolean includeLoadMore) {
        this.profileActivity = profileActivity;
        this.friends = friends;
        this.includeLoadMore = includeLoadMore;
    }

    @Override
    public int getCount() {
        // The extra slot is the spinner row. With 3 requests and the flag set, the count is 4 and
        // position 3 is the spinner.
        if (includeLoadMore)
            return friends.size() + 1;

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
        // Separate types make ListView recycle spinner rows and request rows apart, so each
        // populate method only receives a convertView it built itself.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (includeLoadMore) {
            // Only the last slot is the spinner, and only while the flag is set. Every other
            // position indexes straight into friends.
            if (position == getCount() - 1)
                return ITEM_LOAD_MODE;
            else
                return ITEM_FRIEND;
        }
        return ITEM_FRIEND;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        int type = getItemViewType(position);
        View v = null;

        switch (type) {
            case ITEM_FRIEND:
                v = populateFriendView(convertView, position);
                break;
            case ITEM_LOAD_MODE:
                v = populateMoreView(convertView);
                break;
            default:
                v = new LinearLayout(profileActivity.getActivity());
                break;
        }

        return v;
    }

    public View populateMoreView(View convertView) {
        // The spinner row carries no per-row data, so a recycled view is returned unchanged.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) profileActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.li_spinner, null);
        }

        return v;
    }

    /**
     * Inflates li_friend_request only when there is no recycled view, and caches its children in a
     * holder stored as the view's tag; a recycled view hands that holder back. Everything below is
     * rebound on each call because a recycled row still shows the data of the position it was
     * built for.
     */
    public View populateFriendView(View convertView, int position) {
        View v = null;

        final UserFriendModel model = friends.get(position);
        FriendViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) profileActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.li_friend_request, null);

            holder = new FriendViewHolder();
            holder.ivProfileImage = (ImageView) v.findViewById(R.id.ivProfileImage);
            holder.tvName = (CustomFontTextView) v.findViewById(R.id.tvName);
            holder.tvUsername = (CustomFontTextView) v.findViewById(R.id.tvUsername);
            holder.btnYes = (CustomFontButton) v.findViewById(R.id.btnYes);
            holder.btnNo = (CustomFontButton) v.findViewById(R.id.btnNo);

            v.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
            v = convertView;
        }

        Bitmap ic_default_photo = BitmapFactory.decodeResource(profileActivity.getResources(), R.drawable.ic_default_photo);
        // A null or empty URL shows the default photo. Otherwise a bitmap cached for this URL at
        // 48dp is shown at once. On a miss the default photo is shown as a placeholder and an
        // ImageLoader is started with the ImageView.
        if (model.ProfilePictureURL != null && !model.ProfilePictureURL.equals("")) {
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(model.ProfilePictureURL, ViewUtil.dpToPixel(48, profileActivity.getActivity()));
            if (cachedImage != null) {
                holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
            } else {
                holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
                new ImageLoader(profileActivity.getActivity(), holder.ivProfileImage, ViewUtil.dpToPixel(48, profileActivity.getActivity()), model.ProfilePictureURL, true).execute("");
            }
        } else {
            holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
        }

        holder.tvName.setText(model.Name);
        holder.tvUsername.setText("@" + model.Username);

        // Listeners are replaced on each bind so the captured model is this position's request,
        // not that of an earlier row that used the same view.
        holder.btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approval passes the username and display name, while deletion passes only the
                // username. The adapter does not change friends itself when either task runs.
                AsyncApproveFriendRequest asyncApproveRequest = new AsyncApproveFriendRequest(profileActivity.getActivity(), model.Username, model.Name);
                asyncApproveRequest.execute("");
            }
        });
        holder.btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncDeleteFriendRequest asyncDeleteRequest = new AsyncDeleteFriendRequest(profileActivity.getActivity(), model.Username);
                asyncDeleteRequest.execute("");
            }
        });

        // Taps outside the two buttons open ProfileActivity for this user, started through the
        // fragment.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(profileActivity.getActivity(), ProfileActivity.class);
                profileIntent.putExtra("username", model.Username);
                profileActivity.startActivity(profileIntent);
            }
        });

        return v;
    }

    private class FriendViewHolder {
        public ImageView ivProfileImage;
        public TextView tvName;
        public TextView tvUsername;
        public Button btnYes;
        public Button btnNo;
    }

    /**
     * Clearing the flag drops the extra slot from getCount, and notifyDataSetChanged makes the
     * list redraw without the spinner.
     */
    public void hideLoading() {
        includeLoadMore = false;
        notifyDataSetChanged();
    }
}
