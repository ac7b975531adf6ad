/*
 * Feeds a list of friends: one row per friend shows the photo, name and "@username", and an
 * optional spinner row can sit at the end. Binding that spinner row asks the owning fragment for
 * older friends, which gives paging as the user scrolls down. getCount adds the spinner slot while
 * includeLoadMore is set, getItemViewType marks it, and getView sends each position to
 * populateFriendView or populateMoreView. hideLoading or setIncludeLoadMore switch the slot off. A
 * private helper builds a yes/cancel dialog that starts an unfriend task on yes.
 */
package com.renlefen.wesnap.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlefen.wesnap.MyFriendsFragment;
import com.renlefen.wesnap.ProfileActivity;
import com.renlefen.wesnap.ProfileFragment;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncSubmitUnfriendRequest;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.List;

public class FriendsAdapter extends BaseAdapter {
    private final int ITEM_FRIEND = 0;
    private final int ITEM_LOAD_MODE = 1;

    private Fragment fragment;

    private List<UserFriendModel> friends;
    private boolean includeLoadMore;
    private boolean isOwnProfile;

    public FriendsAdapter(Fragment fragment, List<UserFriendModel> friends, boolean includeLoadMore, boolean isOwnProfile) {
        this.fragment = fragment;
        this.friends = friends;
        this.includeLoadMore = includeLoadMore;
        this.isOwnProfile = isOwnProfile;
    }

    @Override
    public int getCount() {
        // With 5 friends and the flag set the count is 6, and position 5 is the spinner slot
        // rather than a friend.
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
        // Two types make ListView recycle spinner and friend rows apart, so each populate method
        // only gets back views it inflated.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (includeLoadMore) {
            // The last slot is the spinner only while the flag is set, and every other position
            // maps directly to friends.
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
                v = new LinearLayout(fragment.getActivity());
                break;
        }

        return v;
    }

    public View populateMoreView(View convertView) {
        // Each time ListView binds the spinner row, the fragment is asked for older friends. The
        // request repeats on every rebind until includeLoadMore is cleared through hideLoading or
        // setIncludeLoadMore.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.li_spinner, null);
        }

        // Only a ProfileFragment or a MyFriendsFragment is asked; with any other Fragment the
        // spinner shows and no request is made.
        if (fragment instanceof ProfileFragment) {
            ((ProfileFragment) fragment).requestOlderFriends();
        } else if (fragment instanceof MyFriendsFragment) {
            ((MyFriendsFragment) fragment).requestOlderFriends();
        }

        return v;
    }

    /**
     * Inflates li_friend and caches its children in a holder kept as the view's tag. A recycled
     * view returns that holder, and all fields below are rebound because it may still show another
     * friend.
     */
    public View populateFriendView(View convertView, int position) {
        View v = null;

        final UserFriendModel model = friends.get(position);
        FriendViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.li_friend, null);

            holder = new FriendViewHolder();
            holder.ivProfileImage = (ImageView) v.findViewById(R.id.ivProfileImage);
            holder.tvName = (CustomFontTextView) v.findViewById(R.id.tvName);
            holder.tvUsername = (CustomFontTextView) v.findViewById(R.id.tvUsername);
            holder.llCheckBox = (LinearLayout) v.findViewById(R.id.llCheckBox);
            holder.ibUnfriend = (ImageButton) v.findViewById(R.id.ibUnfriend);

            v.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
            v = convertView;
        }

        Bitmap ic_default_photo = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.profilepic_default);
        holder.ivProfileImage.setTag("");
        // A null or empty URL shows the profilepic_default image. Otherwise a bitmap cached for
        // the URL at 48dp is used directly. On a miss the default image is shown and an
        // ImageLoader is started for this ImageView.
        if (model.ProfilePictureURL != null && !model.ProfilePictureURL.equals("")) {
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(model.ProfilePictureURL, ViewUtil.dpToPixel(48, fragment.getActivity()));
            if (cachedImage != null) {
                holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
            } else {
                holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
                new ImageLoader(fragment.getActivity(), holder.ivProfileImage, ViewUtil.dpToPixel(48, fragment.getActivity()), model.ProfilePictureURL, true).execute("");
            }
        } else {
            holder.ivProfileImage.setImageBitmap(ViewUtil.getRoundedCornerBitmap(ic_default_photo, 999));
        }

        holder.tvName.setText(model.Name);
        holder.tvUsername.setText("@" + model.Username);

        holder.ibUnfriend.setVisibility(View.GONE);
        if (!isOwnProfile)
            holder.ibUnfriend.setVisibility(View.GONE);

        // The listener is replaced on every bind so a tap opens the profile of this position's
        // friend, passed as the "username" extra.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(fragment.getActivity(), ProfileActivity.class);
                profileIntent.putExtra("username", model.Username);
                fragment.startActivity(profileIntent);
            }
        });

        return v;
    }

    /**
     * Shows a yes/cancel warning dialog whose message is the confirm_remove_friend string with the
     * name put in.
     */
    private void promptForUnfriend(final String name, final ContactsUpload contact) {
        String msg = fragment.getString(R.string.confirm_remove_friend);
        // Every "#name" in the message is replaced literally with the name.
        msg = msg.replace("#name", name);

        String[] options = {fragment.getString(R.string.yes), fragment.getString(R.string.cancel)};

        final CustomPopupDialog dialog = new CustomPopupDialog(fragment.getActivity(), fragment.getString(R.string.warning), msg, options);

        // listener[i] handles options[i]. Each label is compared without case against the same yes
        // and cancel strings used to build options, so both slots are filled. If those two strings
        // were equal ignoring case, both would get the yes handler because that test runs first.
        View.OnClickListener[] listener = new View.OnClickListener[options.length];
        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(fragment.getString(R.string.yes))) {
                listener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The task is started and the dialog dismissed straight away; its result
                        // is not awaited here.
                        AsyncSubmitUnfriendRequest asuf = new AsyncSubmitUnfriendRequest(fragment.getActivity(), contact, name);
                        asuf.execute("");

                        dialog.dismiss();
                    }
                };
            } else if (options[i].equalsIgnoreCase(fragment.getString(R.string.cancel))) {
                listener[i] = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(listener);
        dialog.show();
    }

    private class FriendViewHolder {
        public ImageView ivProfileImage;
        public TextView tvName;
        public TextView tvUsername;
        public LinearLayout llCheckBox;
        public ImageButton ibUnfriend;
    }

    /**
     * Removes the spinner slot and redraws, so no further binds of populateMoreView request older
     * friends.
     */
    public void hideLoading() {
        includeLoadMore = false;
        notifyDataSetChanged();
    }

    /**
     * Unlike hideLoading, this does not call notifyDataSetChanged, so the caller must do that
     * before the count changes on screen.
     */
    public void setIncludeLoadMore(boolean includeLoadMore) {
        this.includeLoadMore = includeLoadMore;
    }
}
