/*
 * Shows a user profile, either the signed-in user's or another user's. A header panel holds the
 * name, picture and counts, and one ListView switches between a snaps tab and a friends tab. Async
 * tasks are started from loadProfile, the tab handlers and the paging methods, and the views
 * change only when the broadcast receivers registered in onCreate take in details, snap pages or
 * friend pages. The snaps and friends lists stay null until first loaded, and the tab handlers use
 * that to choose between fetching and reusing an adapter. While the list scrolls, the panel's top
 * margin follows the first row, and a header gap in the list is kept as tall as the panel. On
 * another user's profile, an action button follows a friendship status from 0 to 3 and opens the
 * matching request, accept, cancel or unfriend flow.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlefen.wesnap.Adapter.FriendsAdapter;
import com.renlefen.wesnap.Adapter.SnapsAdapter;
import com.renlefen.wesnap.Interface.OnSizeChangedListener;
import com.renlefen.wesnap.Interface.RequestMore;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.UserDetail;
import com.renlefen.wesnap.apiobject.UserFriendModel;
import com.renlefen.wesnap.asynctask.AsyncApproveFriendRequest;
import com.renlefen.wesnap.asynctask.AsyncDeleteFriendRequest;
import com.renlefen.wesnap.asynctask.AsyncGetUserDetailsCount;
import com.renlefen.wesnap.asynctask.AsyncRequestFriendList;
import com.renlefen.wesnap.asynctask.AsyncRequestProfileOlderSnap;
import com.renlefen.wesnap.asynctask.AsyncRequestProfileSnap;
import com.renlefen.wesnap.asynctask.AsyncSubmitFriendRequest;
import com.renlefen.wesnap.asynctask.AsyncSubmitUnfriendRequest;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontTextView;
import com.renlefen.wesnap.widget.ResizableLinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * RequestMore is answered by paging older snaps. OnClickListener is the shared handler for the
 * tabs, the title bar and the friend action button.
 */
public class ProfileFragment extends SnapsFragment implements OnClickListener, RequestMore {

    /**
     * These are the values read from the "actionCode" extra by the snaps and friends receivers: 1
     * replaces the shown list with a fresh page and 2 appends an older page. Any other value,
     * including the default 0 when the extra is missing, is ignored.
     */
    public static final int ACTION_REFRESH_WITH_NEW_LIST = 1;
    public static final int ACTION_APPEND_LIST = 2;

    /**
     * onActivityResult checks this request code, and for it only a result code of 99 starts a
     * fresh details fetch for the own account.
     */
    public static final int REQUEST_EDIT_PROFILE = 1;

    /**
     * These are the values for mSelecting and for the tab argument of newInstance; preselectTab
     * clicks whichever tab matches.
     */
    public static final int TAB_SNAPS = 1;
    public static final int TAB_FRIENDS = 2;

    /**
     * Becomes true once the panel margin is pinned at the full negative user-info height, so
     * onScroll skips repeated margin updates while the list stays scrolled past the panel.
     */
    private boolean mPanelIsAtTop = false;

    /**
     * Height in pixels given to the list's header gap. It is set from llTopPanel.getHeight after
     * details are shown and from the panel's size-changed callback.
     */
    private int mPanelGap = 0;

    /**
     * Receivers only put an adapter on the list when their tab is selected. The tab handlers
     * compare this value to tell a repeated tap, which smooth-scrolls to the top, from a switch,
     * which jumps to the top.
     */
    private int mSelecting = TAB_SNAPS;

    private ResizableLinearLayout llTopPanel;

    private ImageView ivProfilePicture;

    private TextView tvEditProfilePic;

    private TextView profilenameTextView;
    private Button btnFriendAction;

    private LinearLayout llSnapsTab, llFriendsTab;

    private ImageView ivIconEdit;
    private LinearLayout llEdit;

    private LinearLayout llDetailsContainer;

    private LinearLayout loadingLayout;

    private TextView emptyTextView;

    private TextView tvSnapLabel;
    private TextView tvSnapCount;
    private TextView tvFriendLabel;
    private TextView tvFriendCount;

    /**
     * Null means not loaded yet, so the tab handlers start a fetch. An empty list means loaded
     * with nothing in it, so the empty text is shown instead.
     */
    private List<Snap> snaps;
    private List<UserFriendModel> friends;
    private RelativeLayout rlUserInfo;

    private ListView listView;
    private SnapsAdapter snapsAdapter;
    private FriendsAdapter friendsAdapter;

    private boolean isOwnProfile;

    /**
     * Copied from each page's "hasMore" extra, which defaults to true when missing. When it is
     * false the matching adapter's loading footer is hidden.
     */
    private boolean snapsHasMore;
    private boolean friendsHasMore;

    private LinearLayout mLlTopGap;

    /**
     * Set by newInstance and again from the arguments in onCreate. onCreateView sets it to null
     * when it equals the stored own username; after that, null marks the own profile for
     * snapTabPressed and requestOlderSnaps.
     */
    private String username = null;

    private LinearLayout llTitleBar;

    /**
     * 0 shows add_as_friend, 1 friend, 2 friend_request_sent and 3 friend_request_received.
     * friendAction picks its flow from the same value.
     */
    private int friendShipStatus = 0;

    public static final String EXTRA_TAB = "tab";

    /**
     * Read by the llEdit click listener when it opens EditGroupPhotoActivity for another user; the
     * details receiver replaces both values with fresh ones.
     */
    private String profileName = "";
    private String profileImgUrl = "";

    /**
     * A refresh broadcast reloads through loadProfile, which on the own profile repaints the
     * stored values before fetching from the server.
     */
    private BroadcastReceiver userInfoBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadProfile();
        }
    };

    private BroadcastReceiver friendRemovedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String username = intent.getStringExtra("username");

            // Only a non-empty username extra is acted on; a missing or empty one leaves
            // everything as it was.
            if (username != null && !username.equals("")) {
                // On the own profile, every loaded friend with that username is removed, and the
                // stored count drops by one for each removal. When the friends list was never
                // loaded, the count still drops once.
                if (isOwnProfile) {
                    if (friends != null) {
                        Iterator<UserFriendModel> friendIterator = friends.iterator();

                        while (friendIterator.hasNext()) {
                            UserFriendModel thisFriend = friendIterator.next();
                            if (thisFriend.Username.equals(username)) {
                                friendIterator.remove();
                                alterFriendsCount(false);
                            }
                        }

                        friendsAdapter.notifyDataSetChanged();

                        // After the removals, the list gives way to the empty text once nothing is
                        // left; otherwise the list is shown again.
                        if (friends.isEmpty()) {
                            hide(listView, loadingLayout);
                            show(emptyTextView);
                        } else {
                            hide(emptyTextView, loadingLayout);
                            show(listView);
                        }
                    } else {
                        alterFriendsCount(false);
                    }

                } else {
                    // On another user's profile, only a broadcast naming this profile's user
                    // resets the button to status 0.
                    if (ProfileFragment.this.username.equals(username)) {
                        changeFriendshipStatusTo(0);
                    }
                }

            }
        }
    };

    private BroadcastReceiver friendAddedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String username = intent.getStringExtra("username");

            if (username != null && !username.equals("")) {

                // Setting friends to null makes the next friends-tab tap fetch again. The count
                // rises by one, and the first page is requested again with a paging point of 0.
                if (isOwnProfile) {
                    friends = null;
                    alterFriendsCount(true);

                    new AsyncRequestFriendList(getActivity(), ProfileFragment.this.username, 0L).execute("");

                } else {
                    // On another user's profile, only a broadcast naming this profile's user moves
                    // the button to status 1.
                    if (ProfileFragment.this.username.equals(username)) {
                        changeFriendshipStatusTo(1);
                    }
                }

            }

        }
    };

    private BroadcastReceiver detailsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UserDetail userDetail = (UserDetail) intent.getSerializableExtra("userdetails");

            // A missing "userdetails" extra ends with a prompt and leaves every view as it was.
            if (userDetail == null) {
                Prompter.promptUnableToLoadProfile(getActivity());
            } else {
                // The own profile's fresh values are written to the account store, so
                // showOwnDetailsFromDatabase and alterFriendsCount read them on their next call.
                if (isOwnProfile) {
                    AccountUtil.updateDetail(getActivity(), "name", userDetail.name);
                    AccountUtil.updateDetail(getActivity(), "username", userDetail.username);
                    AccountUtil.updateDetail(getActivity(), "bio", userDetail.bio);
                    AccountUtil.updateDetail(getActivity(), "location", userDetail.location);
                    AccountUtil.updateDetail(getActivity(), "website", userDetail.link);
                    AccountUtil.updateDetail(getActivity(), "image_url", userDetail.profilePictureURL);
                    AccountUtil.updateDetail(getActivity(), "count_snaps", String.valueOf(userDetail.snapCount));
                    AccountUtil.updateDetail(getActivity(), "count_friend", String.valueOf(userDetail.friendCount));
                    AccountUtil.updateDetail(getActivity(), "count_friend_request", String.valueOf(userDetail.friendRequestCount));
                }

                profileName = userDetail.name;
                profileImgUrl = userDetail.profilePictureURL;

                // The listener is rebuilt from the new name and URL on both own and other
                // profiles, so it replaces the one set in onCreateView. With a null name or URL,
                // taps on llEdit do nothing.
                if (profileName != null && profileImgUrl != null) {
                    llEdit.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), EditGroupPhotoActivity.class);

                            intent.putExtra("photo_type", "others_profile_pic");
                            intent.putExtra("friend_name", profileName);
                            intent.putExtra("extra_imageurl", profileImgUrl);
                            startActivity(intent);
                        }
                    });
                } else {
                    llEdit.setOnClickListener(null);
                }

                profilenameTextView.setText(userDetail.name);

                String imgUrl = userDetail.profilePictureURL;

                // A null or empty URL keeps the picture already shown. A cached bitmap is used at
                // once; otherwise an ImageLoader task loads into the view.
                if (imgUrl != null && !imgUrl.equals("")) {
                    Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(imgUrl, 0);

                    if (cachedImage != null) {
                        //image was in cache
                        ivProfilePicture.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
                    } else {
                        //image was not in cache
                        new ImageLoader(getActivity(), ivProfilePicture,
                                0, imgUrl, true)
                                .execute("");
                    }
                }

                tvSnapCount.setText(String.valueOf(userDetail.snapCount));
                tvFriendCount.setText(String.valueOf(userDetail.friendCount));
                // Labels are singular for counts of 0 and 1 and plural from 2 upward. For example,
                // snapCount 1 shows R.string.snap and 2 shows R.string.snaps.
                if (userDetail.snapCount <= 1) {
                    tvSnapLabel.setText(R.string.snap);
                } else {
                    tvSnapLabel.setText(R.string.snaps);
                }
                if (userDetail.friendCount <= 1) {
                    tvFriendLabel.setText(R.string.friend);
                } else {
                    tvFriendLabel.setText(R.string.friends);
                }

                // onCreateView disables the button and gives it a loading text; it is enabled
                // here. A status outside 0 to 3 keeps the loading text.
                if (!isOwnProfile) {
                    //Show the relationship with the user of the profile
                    friendShipStatus = userDetail.friendshipStatus;
                    btnFriendAction.setEnabled(true);
                    switch (friendShipStatus) {
                        case 0:
                            btnFriendAction.setText(R.string.add_as_friend);
                            break;
                        case 1:
                            btnFriendAction.setText(R.string.friend);
                            break;
                        case 2:
                            btnFriendAction.setText(R.string.friend_request_sent);
                            break;
                        case 3:
                            btnFriendAction.setText(R.string.friend_request_received);
                            break;
                    }
                }

                //Update the Top Panel
                mPanelGap = llTopPanel.getHeight();
                // getHeight is 0 if the panel has not been laid out yet; the size-changed listener
                // then sets the real height.
                updateGapHeight();
            }
        }
    };

    private BroadcastReceiver snapsBroadcastReceiver = new BroadcastReceiver() {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("Received!");
            // A missing extra gives 0, which matches neither case, so the broadcast is ignored.
            int actionCode = intent.getIntExtra("actionCode", 0);

            switch (actionCode) {
                // The existing list object is cleared in place rather than replaced, so any
                // adapter already built over it sees the new contents.
                case ACTION_REFRESH_WITH_NEW_LIST:
                    if (snaps == null) {
                        snaps = new ArrayList<Snap>();
                    } else {
                        snaps.clear();
                    }
                    System.out.println("Received!");
                    ArrayList<Snap> newSnaps = (ArrayList<Snap>) intent.getSerializableExtra("snaps");
                    snapsHasMore = intent.getBooleanExtra("hasMore", true);

                    // Visibility is only changed while the snaps tab is showing; otherwise
                    // snapTabPressed sets it when the tab is tapped.
                    if (newSnaps == null || newSnaps.isEmpty()) {
                        //If its empty, notify user no snaps
                        if (mSelecting == TAB_SNAPS) {
                            show(emptyTextView);
                            hide(listView, loadingLayout);
                        }
                    } else {
                        if (mSelecting == TAB_SNAPS) {
                            show(listView);
                            hide(emptyTextView, loadingLayout);
                        }

                        //Add the snaps received to the current list
                        snaps.addAll(newSnaps);

                        // Each refresh builds a new adapter over the shared snaps list with the
                        // latest hasMore. It goes on the list only while the snaps tab is showing;
                        // otherwise it waits for snapTabPressed.
                        snapsAdapter = new SnapsAdapter(getActivity(), null,
                                ProfileFragment.this, snaps, snapsHasMore, true,
                                false);

                        if (mSelecting == TAB_SNAPS) {
                            listView.setAdapter(snapsAdapter);
                        }

                        if (!snapsHasMore) {
                            snapsAdapter.hideLoading();
                        }
                    }
                    break;

                case ACTION_APPEND_LIST:
                    // An append that arrives before any refresh has built an adapter is dropped,
                    // because there is no shown list to grow.
                    if (snapsAdapter == null) {
                        // No list shown yet to append to
                    } else {
                        if (snaps == null) {
                            snaps = new ArrayList<Snap>();
                        }

                        ArrayList<Snap> olderComplaints = (ArrayList<Snap>) intent.getSerializableExtra("snaps");

                        // An empty page ends paging by hiding the loading footer; the "hasMore"
                        // extra is then not read.
                        if (olderComplaints == null || olderComplaints.isEmpty()) {
                            //If its empty, notify that its the end of list
                            snapsAdapter.hideLoading();
                        } else {
                            //Remove duplicates
                            for (Snap newCm : olderComplaints) {
                                // Each incoming snap is checked against every shown one by ID. For
                                // example, with 1, 2 and 3 shown and a page of 3 and 4, only 4 is
                                // added. The cost grows with the product of both sizes.
                                boolean found = false;

                                for (Snap shownCm : snaps) {
                                    if (shownCm.ID == newCm.ID) {
                                        found = true;
                                    }
                                }

                                if (!found) {
                                    snaps.add(newCm);
                                }
                            }

                            // hasMore is read only after a non-empty page; a false value hides the
                            // footer before the list refreshes.
                            snapsHasMore = intent.getBooleanExtra("hasMore", true);
                            if (!snapsHasMore) {
                                snapsAdapter.hideLoading();
                            }

                            //refresh list
                            snapsAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    private BroadcastReceiver friendsBroadcastReceiver = new BroadcastReceiver() {

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionCode = intent.getIntExtra("actionCode", 0);

            switch (actionCode) {
                case ACTION_REFRESH_WITH_NEW_LIST:
                    // The list object is reused and cleared, just as in the snaps receiver, before
                    // the new page is added.
                    if (friends == null) {
                        friends = new ArrayList<>();
                    } else {
                        friends.clear();
                    }
                    ArrayList<UserFriendModel> newFriends = (ArrayList<UserFriendModel>) intent.getSerializableExtra("friends");
                    friendsHasMore = intent.getBooleanExtra("hasMore", true);

                    System.out.println("New friends received with size " + (newFriends == null ? 0 : newFriends.size()));

                    // The empty text or the list is shown here whichever tab is selected; only the
                    // adapter swap below waits for the friends tab.
                    if (newFriends == null || newFriends.isEmpty()) {
                        //If its empty, notify user no friends
                        show(emptyTextView);
                        hide(listView, loadingLayout);
                    } else {
                        show(listView);
                        hide(emptyTextView, loadingLayout);

                        //Add the friends received to the current list
                        friends.addAll(newFriends);

                        // Each refresh builds a new adapter over the shared friends list.
                        // isOwnProfile is passed so the adapter knows whose friends it shows.
                        friendsAdapter = new FriendsAdapter(ProfileFragment.this,
                                friends, friendsHasMore, isOwnProfile);

                        if (mSelecting == TAB_FRIENDS) {
                            listView.setAdapter(friendsAdapter);
                        }

                        if (!friendsHasMore) {
                            friendsAdapter.hideLoading();
                        }
                    }
                    break;

                case ACTION_APPEND_LIST:
                    // Appending needs both a built adapter and a loaded list; if either is
                    // missing, the page is dropped.
                    if (friendsAdapter == null || friends == null) {
                        // No list shown yet to append to
                    } else {

                        ArrayList<UserFriendModel> olderFriends = (ArrayList<UserFriendModel>) intent.getSerializableExtra("friends");

                        if (olderFriends == null || olderFriends.isEmpty()) {
                            //If its empty, notify that its the end of list
                            friendsAdapter.hideLoading();
                        } else {
                            //Remove duplicates
                            for (UserFriendModel olderFriend : olderFriends) {
                                // Duplicates are matched by Username. For example, with "a" and
                                // "b" shown and a page of "b" and "c", only "c" is appended.
                                boolean found = false;

                                for (UserFriendModel shownFriend : friends) {
                                    if (shownFriend.Username.equals(olderFriend.Username)) {
                                        found = true;
                                    }
                                }

                                if (!found) {
                                    friends.add(olderFriend);
                                }
                            }

                            // hasMore is read only after a non-empty page; false hides the footer
                            // before the refresh.
                            friendsHasMore = intent.getBooleanExtra("hasMore", true);
                            if (!friendsHasMore) {
                                friendsAdapter.hideLoading();
                            }

                            //refresh list
                            friendsAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * A tab of -1 keeps the default snaps tab; the username is also kept in the arguments bundle,
     * so a recreated fragment shows the same profile.
     */
    public static final ProfileFragment newInstance(String name, String username, int tab) {
        ProfileFragment frag = new ProfileFragment();

        // The bundle holds the title, group id 0 and username; the capacity of 1 is only an
        // initial size hint.
        Bundle bundle = new Bundle(1);
        bundle.putString("extra_title", name);
        bundle.putString("extra_username", username);
        bundle.putLong("extra_group_id", 0L);

        frag.setArguments(bundle);
        frag.setTitle(name);
        frag.setGroupId(0L);
        frag.setUnreadCount(0);

        // The username is set directly so the field holds it even before onCreate reads it back
        // from the arguments.
        frag.username = username;

        if (tab != -1) {
            frag.mSelecting = tab;
        }

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, null is returned and none of the fields below are assigned.
        ViewGroup root = null;

        if (container == null) {
            //currently in a layout without a container, so no reason to create our view.
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_profile, null);

            assignInterfaceVariables(root);

            // profileName briefly holds the activity intent's "ProfilePictureURL" extra, which is
            // used as the image URL below. It is overwritten with the "Name" extra afterwards.
            profileName = getActivity().getIntent().getStringExtra("ProfilePictureURL");

            // The default picture goes in first, so it stays up while a load is running or when no
            // URL is given.
            ivProfilePicture.setImageResource(R.drawable.profilepic_default);

            if (profileName != null && !profileName.equals("")) {
                Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(profileName, 0);

                if (cachedImage != null) {
                    //image was in cache
                    ivProfilePicture.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
                } else {
                    //image was not in cache
                    new ImageLoader(getActivity(), ivProfilePicture,
                            0, profileName, true)
                            .execute("");
                }
            }

            profileName = getActivity().getIntent().getStringExtra("Name");
            profilenameTextView.setText(profileName);

            //A null username, or the user's own username, means this is the own profile
            String myUsername = AccountUtil.getDetail(getActivity(), "username");

            // For example, a username "amy" with a stored own username "amy" becomes null, and the
            // page opens as the own profile with edit controls.
            if (username != null && myUsername != null && username.equals(myUsername)) {
                username = null;
            }

            System.out.println("Starting a profile page for " + username);
            if (username == null || username.length() == 0) {
                isOwnProfile = true;
            } else {
                isOwnProfile = false;
            }

            // The loading view stays up until a tab handler or receiver chooses between the list
            // and the empty text.
            hide(emptyTextView, listView);
            show(loadingLayout);

            // A click listener makes the panel clickable, so taps on it are consumed and do not
            // pass through to the views behind it.
            llTopPanel.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });

            // Each resize of the panel copies its new height into the header gap, so the gap keeps
            // matching the panel even before details arrive.
            llTopPanel.setOnSizeChangedListener(new OnSizeChangedListener() {

                @Override
                public void onSizeChanged(int w, int h, int oldw, int oldh) {
                    mPanelGap = h;
                    updateGapHeight();
                }

            });

            // The gap is added here, before any adapter is set by the tab handlers or receivers;
            // older platform versions accept headers only before setAdapter.
            listView.addHeaderView(getAGap());

            listView.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ViewUtil.removeDrawableFromView(view);
                }
            });

            //Events for scrolling the listview
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The panel may rise by at most the user-info height. For example, with
                    // rlUserInfo 300 px tall the floor is -300: a first child at top -120 gives
                    // margin -120, and a top of -400 is clamped to -300.
                    int maxPushingGap = rlUserInfo.getHeight();

                    maxPushingGap = -maxPushingGap;

                    int pushingGap;

                    int i = listView.getFirstVisiblePosition();

                    // When any row past the header gap is first on screen, the gap has scrolled
                    // out completely, so the full floor is used.
                    if (i > 0) {
                        //If there's an item visible that's in the middle of the screen,
                        //then the user must have scrolled beyond the pushing gap
                        pushingGap = maxPushingGap;
                    } else {
                        View v = listView.getChildAt(0);

                        pushingGap = (v == null) ? 0 : v.getTop();

                        if (pushingGap < maxPushingGap) {
                            //Prevent the user-info from showing too much
                            pushingGap = maxPushingGap;
                        }
                    }

                    // At the floor the margin is set only once, on arrival; above the floor it
                    // follows every scroll event, and the flag is cleared again.
                    if (pushingGap == maxPushingGap && !mPanelIsAtTop) {
                        mPanelIsAtTop = true;
                        updateTopPanelMargin(pushingGap);
                    } else if (pushingGap > maxPushingGap) {
                        mPanelIsAtTop = false;
                        updateTopPanelMargin(pushingGap);
                    }
                }
            });

            //Set Listeners for these LinearLayouts
            llTitleBar.setOnClickListener(this);
            // All four views use the shared onClick, which tells them apart by identity.
            btnFriendAction.setOnClickListener(this);
            llSnapsTab.setOnClickListener(this);
            llFriendsTab.setOnClickListener(this);

            // preselectTab only queues its click, so the stored details painted by loadProfile
            // appear before the tab's fetch starts.
            if (isOwnProfile) {
                preselectTab();

                loadProfile();

                //If own profile, allow editing of certain information
                showEditProfileButton();

                //Set on click listeners, since only your own profile can be edited
                llEdit.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), EditGroupPhotoActivity.class);

                        intent.putExtra("photo_type", "profile_pic");
                        intent.putExtra("extra_imageurl", AccountUtil.getDetail(getActivity(), "image_url"));
                        intent.putExtra("extra_id", AccountUtil.getDetail(getActivity(), "auth_key"));
                        startActivity(intent);
                    }
                });

                // Only the own profile gives the details area a click that opens EditNameActivity;
                // the other branch uses a different background with no click.
                llDetailsContainer.setBackgroundResource(R.drawable.bg_group_info_btn);

                llDetailsContainer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), EditNameActivity.class);
                        startActivity(i);
                    }
                });

            } else {
                //Showing various info in profile
                loadProfile();
                // Another user's profile first starts the details fetch, then queues the tab click
                // and shows the friend action button in place of the edit controls.
                preselectTab();
                showFriendActionButton();

                // At this point profileImgUrl still holds its initial empty string unless a
                // details broadcast has already arrived, so only a null "Name" extra leaves llEdit
                // without a listener.
                if (profileName != null && profileImgUrl != null) {
                    llEdit.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), EditGroupPhotoActivity.class);

                            intent.putExtra("photo_type", "others_profile_pic");
                            intent.putExtra("friend_name", profileName);
                            intent.putExtra("extra_imageurl", profileImgUrl);
                            startActivity(intent);
                        }
                    });
                } else {
                    llEdit.setOnClickListener(null);
                }

                // The button stays disabled until the details receiver sets the friendship status.
                btnFriendAction.setText(R.string.loading);
                btnFriendAction.setEnabled(false);

                llDetailsContainer.setBackgroundResource(R.drawable.bg_group_info_btn_up);
            }

        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the username back from the arguments lets a recreated fragment, built without
        // newInstance, show the same user.
        Bundle args = getArguments();
        if (args != null && args.containsKey("extra_username")) {
            username = args.getString("extra_username");
        }
        // The three action names are fixed here from the arguments' username, for example
        // "ProfileFragment_details_" plus the username. With no username, Java string
        // concatenation makes the name end in "null".
        registerLocalReceiver(detailsBroadcastReceiver, ProfileFragment.class.getSimpleName() + "_details_" + username);
        registerLocalReceiver(snapsBroadcastReceiver, ProfileFragment.class.getSimpleName() + "_snaps_" + username);
        registerLocalReceiver(friendsBroadcastReceiver, ProfileFragment.class.getSimpleName() + "_friends_" + username);

        // These three actions are shared by all profile pages, so each receiver checks the
        // username extra itself.
        registerLocalReceiver(friendAddedBroadcastReceiver, "user_added_as_friend");
        registerLocalReceiver(friendRemovedBroadcastReceiver, "user_unfriend");
        registerLocalReceiver(userInfoBroadcastReceiver, "refresh_user_profile");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each of the six receivers registered in onCreate is unregistered here; any receiver
        // added must be added to both places.
        unregisterLocalReceiver(detailsBroadcastReceiver);
        unregisterLocalReceiver(snapsBroadcastReceiver);
        unregisterLocalReceiver(friendsBroadcastReceiver);

        unregisterLocalReceiver(friendAddedBroadcastReceiver);
        unregisterLocalReceiver(friendRemovedBroadcastReceiver);
        unregisterLocalReceiver(userInfoBroadcastReceiver);
    }

    /**
     * The click is posted to the tab's queue rather than run at once, so it takes place after
     * onCreateView has finished building the views.
     */
    private void preselectTab() {
        System.out.println("Trying to press tab");
        switch (mSelecting) {
            case TAB_SNAPS:
                llSnapsTab.post(new Runnable() {
                    public void run() {
                        llSnapsTab.performClick();
                    }
                });
                break;
            case TAB_FRIENDS:
                llFriendsTab.post(new Runnable() {
                    public void run() {
                        llFriendsTab.performClick();
                    }
                });
                break;
        }
    }

    private void loadProfile() {
        String authKey = AccountUtil.getDetail(getActivity(), "auth_key");

        // For another user nothing is painted here; the views change only when the details
        // receiver runs.
        if (!isOwnProfile) {

            //Showing various info in profile
            new AsyncGetUserDetailsCount(getActivity(), authKey, username).execute("");

        } else {

            //Show the locally stored details first
            showOwnDetailsFromDatabase();

            //Get updates from the server
            new AsyncGetUserDetailsCount(getActivity(), authKey).execute("");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_EDIT_PROFILE:
                // Only result code 99 refetches the own details; any other result leaves the page
                // as it is.
                if (resultCode == 99) {
                    String authKey = AccountUtil.getDetail(getActivity(), "auth_key");
                    new AsyncGetUserDetailsCount(getActivity(), authKey).execute("");
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in assignInterfaceVariables; the
        // title bar works as a back button.
        if (view == btnFriendAction) {
            friendAction();
        } else if (view == llSnapsTab) {
            snapTabPressed();
        } else if (view == llFriendsTab) {
            friendTabPressed();
        } else if (view == llTitleBar) {
            getActivity().onBackPressed();
        }
    }

    private void showOwnDetailsFromDatabase() {

        String name = AccountUtil.getDetail(getActivity(), "name");
        AccountUtil.getDetail(getActivity(), "username");
        AccountUtil.getDetail(getActivity(), "bio");
        AccountUtil.getDetail(getActivity(), "website");
        AccountUtil.getDetail(getActivity(), "location");
        String imageUrl = AccountUtil.getDetail(getActivity(), "image_url");
        // Counts come from AccountUtil.getCount; the same keys are written by the details receiver
        // and alterFriendsCount.
        int countOfSnaps = AccountUtil.getCount(getActivity(), "count_snaps");
        int countOfFriends = AccountUtil.getCount(getActivity(), "count_friend");

        profilenameTextView.setText(name);

        ivProfilePicture.setImageResource(R.drawable.profilepic_default);


        if (imageUrl != null && !imageUrl.equals("")) {
            Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(imageUrl, 0);

            if (cachedImage != null) {
                //image was in cache
                ivProfilePicture.setImageBitmap(ViewUtil.getRoundedCornerBitmap(cachedImage, 999));
            } else {
                //image was not in cache
                new ImageLoader(getActivity(), ivProfilePicture,
                        0, imageUrl, true)
                        .execute("");
            }
        }

        tvSnapCount.setText(String.valueOf(countOfSnaps));
        tvFriendCount.setText(String.valueOf(countOfFriends));
        // Counts of 0 and 1 get the singular label, and 2 or more the plural.
        if (countOfSnaps <= 1) {
            tvSnapLabel.setText(R.string.snap);
        } else {
            tvSnapLabel.setText(R.string.snaps);
        }
        if (countOfFriends <= 1) {
            tvFriendLabel.setText(R.string.friend);
        } else {
            tvFriendLabel.setText(R.string.friends);
        }


        //Update the Top Panel
        mPanelGap = llTopPanel.getHeight();
        // Before the first layout the height is 0; the panel's size-changed listener later sets
        // the real gap.
        updateGapHeight();
    }

    private void snapTabPressed() {
        // Each tab tap slides the panel fully back into view first, since the list is then moved
        // back to its top.
        animateTopPanel();

        // Tapping the tab that is already shown smooth-scrolls to the top; a switch jumps to the
        // top at once, before the adapter changes.
        if (mSelecting == TAB_SNAPS) {
            listView.smoothScrollToPosition(0);
        } else {
            listView.setSelection(0);
        }

        listView.setDividerHeight(0);

        mSelecting = TAB_SNAPS;
        showTabPressed(llSnapsTab);
        hide(emptyTextView, listView);
        show(loadingLayout);

        String authKey = AccountUtil.getDetail(getActivity(), "auth_key");

        // Snaps are fetched only the first time; after that, the stored adapter is put back on the
        // list.
        if (snaps == null) {
            if (username != null) {
                new AsyncRequestProfileSnap(this, authKey, username)
                        .execute();
            } else {
                new AsyncRequestProfileSnap(this, authKey)
                        .execute();
            }
        } else {
            // After an empty refresh, snapsAdapter can be null or hold the now-empty list; the
            // empty text is shown either way.
            listView.setAdapter(snapsAdapter);

            if (snaps.isEmpty()) {
                hide(listView, loadingLayout);
                show(emptyTextView);
            } else {
                hide(emptyTextView, loadingLayout);
                show(listView);
            }
        }
    }

    private void friendTabPressed() {
        animateTopPanel();

        if (mSelecting == TAB_FRIENDS) {
            listView.smoothScrollToPosition(0);
        } else {
            listView.setSelection(0);
        }

        listView.setDividerHeight(0);

        mSelecting = TAB_FRIENDS;
        showTabPressed(llFriendsTab);
        hide(emptyTextView, listView);
        show(loadingLayout);

        // The first page is requested with a paging point of 0; a null username here stands for
        // the own profile.
        if (friends == null) {
            new AsyncRequestFriendList(getActivity(), username, 0L)
                    .execute("");

        } else {
            listView.setAdapter(friendsAdapter);

            if (friends.isEmpty()) {
                hide(listView, loadingLayout);
                show(emptyTextView);
            } else {
                hide(emptyTextView, loadingLayout);
                show(listView);
            }
        }
    }

    /**
     * Both tabs are reset to the plain background before the chosen one is highlighted; any other
     * view leaves both unhighlighted.
     */
    private void showTabPressed(LinearLayout tab) {
        //Show the un-selected state of all the tabs
        llSnapsTab.setBackgroundResource(R.drawable.bg_tab);
        llFriendsTab.setBackgroundResource(R.drawable.bg_tab);

        if (tab == llSnapsTab) {
            llSnapsTab.setBackgroundResource(R.drawable.bg_tab_down);
        } else if (tab == llFriendsTab) {
            llFriendsTab.setBackgroundResource(R.drawable.bg_tab_down);
        }
    }

    @Override
    public void scrollToTop() {
    }

    @Override
    public void requestMore() {
        requestOlderSnaps();
    }

    public void requestOlderSnaps() {
        String authKey = AccountUtil.getDetail(getActivity(), "auth_key");

        if (snaps != null && !snaps.isEmpty()) {
            // The Timestamp of the last snap in the list is the paging point sent to the server.
            // Nothing is requested when the list is null or empty.
            long oldestTimeShown = snaps.get(snaps.size() - 1).Timestamp;

            if (username != null) {
                new AsyncRequestProfileOlderSnap(this, oldestTimeShown, authKey, username)
                        .execute("");
            } else {
                new AsyncRequestProfileOlderSnap(this, oldestTimeShown, authKey)
                        .execute("");
            }

        }
    }

    public void requestOlderFriends() {
        if (friends != null && !friends.isEmpty()) {
            // Same paging as for snaps, using the last friend's Timestamp; null or empty lists
            // send nothing.
            long oldestTimeShown = friends.get(friends.size() - 1).Timestamp;


            new AsyncRequestFriendList(getActivity(), username, oldestTimeShown).execute("");

        }
    }

    /**
     * Alter friend count, both in UI and local database
     */
    public void alterFriendsCount(boolean increase) {

        try {
            // The count starts from the stored value, not the shown text. For example, a stored 5
            // with increase false becomes 4, both on screen and in the store.
            int countOfFriends = AccountUtil.getCount(getActivity(), "count_friend");

            if (increase) {
                countOfFriends++;
            } else {
                countOfFriends--;
            }

            tvFriendCount.setText(String.valueOf(countOfFriends));

            AccountUtil.updateDetail(getActivity(), "count_friend", String.valueOf(countOfFriends));
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * A value outside 0 to 3 is still stored, so friendAction then does nothing, but the button
     * text stays as it was.
     */
    public void changeFriendshipStatusTo(int friendShipStatus) {

        this.friendShipStatus = friendShipStatus;

        switch (friendShipStatus) {
            case 0:
                btnFriendAction.setText(R.string.add_as_friend);
                break;

            case 1:
                btnFriendAction.setText(R.string.friend);
                break;

            case 2:
                btnFriendAction.setText(R.string.friend_request_sent);
                break;

            case 3:
                btnFriendAction.setText(R.string.friend_request_received);
                break;
        }
    }

    private void friendAction() {
        switch (friendShipStatus) {
            case 0:

                String authKey = AccountUtil.getDetail(getActivity(), "auth_key");
                ContactsUpload contact = new ContactsUpload();
                contact.auth = authKey;
                contact.username = username;

                // The request carries the name currently shown on screen, trimmed.
                String name = profilenameTextView.getText().toString().trim();
                new AsyncSubmitFriendRequest(this, contact, name)
                        .execute("");
                break;

            case 3:
                promptForAcceptingOrRemovingFriendRequest();
                break;

            case 2:
                promptForCancelingFriendRequest();
                break;

            case 1:
                promptForUnfriend();
                break;
        }
    }

    private void promptForCancelingFriendRequest() {
        String[] options = {getString(R.string.yes), getString(R.string.cancel)};

        final CustomPopupDialog dialog = new CustomPopupDialog(getActivity(),
                getString(R.string.warning),
                getString(R.string.confirm_cancel_friend_request),
                options);

        // Listeners are built in option order by matching each label's text; an option that
        // matches neither label gets a null listener.
        OnClickListener[] listeners = new OnClickListener[options.length];

        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(getString(R.string.yes))) {
                listeners[i] = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancelling the sent request uses the same task as declining a received
                        // one.
                        new AsyncDeleteFriendRequest(getActivity(), username).execute("");

                        dialog.dismiss();
                    }
                };
            } else if (options[i].equalsIgnoreCase(getString(R.string.cancel))) {
                listeners[i] = new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(listeners);
        dialog.show();
    }

    private void promptForAcceptingOrRemovingFriendRequest() {
        String[] requestResponseOptions = {getString(R.string.accept_friend), getString(R.string.decline)};

        final CustomPopupDialog dialog = new CustomPopupDialog(getActivity(),
                getString(R.string.what_would_you_like_to_do), requestResponseOptions);

        // Accept sends the shown name with the username; decline deletes the request. Both close
        // the dialog once the task is started.
        OnClickListener[] listeners = new OnClickListener[requestResponseOptions.length];

        for (int i = 0; i < requestResponseOptions.length; i++) {
            if (requestResponseOptions[i].equalsIgnoreCase(getString(R.string.accept_friend))) {
                listeners[i] = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String name = profilenameTextView.getText().toString().trim();
                        new AsyncApproveFriendRequest(getActivity(), username, name).execute("");

                        dialog.dismiss();
                    }
                };
            } else if (requestResponseOptions[i].equalsIgnoreCase(getString(R.string.decline))) {
                listeners[i] = new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        new AsyncDeleteFriendRequest(getActivity(), username).execute("");

                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(listeners);
        dialog.show();
    }

    private void promptForUnfriend() {
        String name = profilenameTextView.getText().toString().trim();
        // Every "#name" in the message is replaced literally with the shown name.
        String message = getString(R.string.confirm_remove_friend).replace("#name", name);
        String[] options = {getString(R.string.yes), getString(R.string.cancel)};

        final CustomPopupDialog dialog = new CustomPopupDialog(getActivity(), getString(R.string.warning),
                message, options);

        // Only "yes" sends the unfriend request; the status broadcast that follows is what changes
        // the button.
        OnClickListener[] listeners = new OnClickListener[options.length];

        for (int i = 0; i < options.length; i++) {
            if (options[i].equalsIgnoreCase(getString(R.string.yes))) {
                listeners[i] = new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        String authKey = AccountUtil.getDetail(getActivity(), "auth_key");
                        ContactsUpload contact = new ContactsUpload();
                        contact.auth = authKey;
                        contact.username = username;

                        String name = profilenameTextView.getText().toString().trim();
                        new AsyncSubmitUnfriendRequest(getActivity(), contact, name)
                                .execute("");

                        dialog.dismiss();
                    }
                };
            } else if (options[i].equalsIgnoreCase(getString(R.string.cancel))) {
                listeners[i] = new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                    }
                };
            }
        }

        dialog.assignOnClick(listeners);
        dialog.show();
    }

    /**
     * Resets the top margin of the panel to 0 and animates the panel sliding back down into view.
     */
    private void animateTopPanel() {
        // The panel slides from wherever its margin left it. For example, a topMargin of -200
        // gives a distance of 200, and the margin is reset to 0 before the animation starts.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llTopPanel.getLayoutParams();
        int distance = -layoutParams.topMargin;
        TranslateAnimation animation = makeDownAnimation(distance);
        llTopPanel.startAnimation(animation);
    }

    /**
     * The cast expects RelativeLayout parameters; any failure is printed and the margin stays as
     * it was.
     */
    private void updateTopPanelMargin(int topMargin) {
        try {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llTopPanel
                    .getLayoutParams();
            layoutParams.setMargins(0, topMargin, 0, 0);
            llTopPanel.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * New parameters with mPanelGap as height are set on the header gap each time, so its height
     * always follows the latest panel height.
     */
    private void updateGapHeight() {
        try {
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mPanelGap);
            mLlTopGap.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * The gap view is kept in mLlTopGap and reused, so later calls to updateGapHeight resize the
     * header already in the list.
     */
    private LinearLayout getAGap() {
        if (mLlTopGap == null) {
            mLlTopGap = new LinearLayout(getActivity());
        }

        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, mPanelGap);
        mLlTopGap.setLayoutParams(layoutParams);

        return mLlTopGap;
    }

    /**
     * The own profile shows the edit icon and text and hides the friend action button;
     * showFriendActionButton does the reverse.
     */
    private void showEditProfileButton() {
        ivIconEdit.setVisibility(View.VISIBLE);
        tvEditProfilePic.setVisibility(View.VISIBLE);
        btnFriendAction.setVisibility(View.GONE);
    }

    private void showFriendActionButton() {
        ivIconEdit.setVisibility(View.GONE);
        tvEditProfilePic.setVisibility(View.GONE);
        btnFriendAction.setVisibility(View.VISIBLE);
    }

    /**
     * The casts must match the classes in R.layout.fragment_profile; these fields are used
     * everywhere after onCreateView and are unset before it.
     */
    private void assignInterfaceVariables(View root) {
        llTopPanel = (ResizableLinearLayout) root.findViewById(R.id.llTopPanel);

        ivProfilePicture = (ImageView) root.findViewById(R.id.profileImageView);

        profilenameTextView = (CustomFontTextView) root.findViewById(R.id.profilenameTextView);
        btnFriendAction = (CustomFontButton) root.findViewById(R.id.btnFriendAction);
        listView = (ListView) root.findViewById(R.id.profile_content_list);
        llSnapsTab = (LinearLayout) root.findViewById(R.id.llSnapTab);
        llFriendsTab = (LinearLayout) root.findViewById(R.id.llFriendTab);
        rlUserInfo = (RelativeLayout) root
                .findViewById(R.id.rlUserInfo);
        llTitleBar = (LinearLayout) root.findViewById(R.id.llTitleBar);

        tvSnapCount = (CustomFontTextView) root.findViewById(R.id.tvSnapCount);
        tvFriendCount = (CustomFontTextView) root
                .findViewById(R.id.tvFriendCount);
        tvSnapLabel = (CustomFontTextView) root.findViewById(R.id.tvSnapLabel);
        tvFriendLabel = (CustomFontTextView) root
                .findViewById(R.id.tvFriendLabel);

        loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
        emptyTextView = (CustomFontTextView) root.findViewById(R.id.emptyTextView);

        tvEditProfilePic = (TextView) root.findViewById(R.id.tvEditProfilePic);
        llEdit = (LinearLayout) root.findViewById(R.id.llEdit);
        llDetailsContainer = (LinearLayout) root.findViewById(R.id.llDetailsContainer);
        ivIconEdit = (ImageView) root.findViewById(R.id.ivIconEdit);
    }

    /* UTILITIES TO REDUCE MESSINESS*/
    private void hide(View... vs) {
        // Every view passed in must be non-null, or the loop throws on it.
        for (View v : vs) {
            v.setVisibility(View.GONE);
        }
    }

    private void show(View... vs) {
        for (View v : vs) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The margin is set to 0 first, so the 250 ms decelerating slide from -pathLength to 0 ends
     * where the panel now rests. A pathLength of 0 gives no visible motion.
     */
    private TranslateAnimation makeDownAnimation(int pathLength) {
        updateTopPanelMargin(0);

        TranslateAnimation animation = new TranslateAnimation(0, 0,
                -pathLength, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }
}
