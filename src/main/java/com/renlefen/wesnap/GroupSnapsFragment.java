/*
 * Shows one group's snaps in a swipe-to-refresh list, under a title bar with the group's picture,
 * name and members and beside a toggle-driven pop-up menu. When the view is built, the list is
 * first filled from the database cache and then a fresh page is requested from
 * AsyncRequestGroupSnaps. Results come back as local broadcasts and are merged by ID into the
 * shared snaps list, sorted newest first, and written back to the cache by small AsyncTasks. The
 * mPullToRefreshing flag decides whether a batch replaces the list and cache or is added to them.
 * After a pause, onResume starts a background fetch; a "new posts" prompt then shows a count
 * worked out off the main thread, and tapping it merges that batch.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlefen.wesnap.Adapter.SnapsAdapter;
import com.renlefen.wesnap.Interface.RequestMore;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.GroupDetail;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.UpdatePost;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncRequestGroupDetails;
import com.renlefen.wesnap.asynctask.AsyncRequestGroupSnaps;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own refresh, load-more, toggle and click listener, and it is passed to
 * SnapsAdapter twice. Broadcast receivers are registered in onCreate and unregistered in
 * onDestroy. Because one receiver's action name contains the group id, the id must be known before
 * onCreate runs, either from newInstance or from the saved state.
 */
public class GroupSnapsFragment extends SnapsFragment implements SwipeRefreshLayout.OnRefreshListener, RequestMore,
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    // [section] Constants
    public static final int REQUEST_GROUP_DETAILS = 1;
    public static final String ACTION_UPDATE_NOTIFICATIONS = "update_notifications";
    /**
     * Values of the "actionCode" extra that snapsBroadcastReceiver switches on. A broadcast
     * without that extra reads as 0, which matches no case, so it is ignored.
     */
    public static final int ACTION_REFRESH_WITH_NEW_LIST = 1;
    public static final int ACTION_APPEND_SNAPS = 2;
    public static final int ACTION_RELOAD = 3;
    public static final int ACTION_SHOW_PROMPT_NEW_POSTS = 9;
    /**
     * Flag passed to every AsyncRequestGroupSnaps call. onResume passes ONRESUME_EXECUTION and
     * every other request passes NORMAL_EXECUTION.
     */
    public static final boolean NORMAL_EXECUTION = true;
    public static final boolean ONRESUME_EXECUTION = false;

    // [section] Instance variables
    private SwipeRefreshLayout swipeLayout;
    private ListView lvSnaps;
    private View vListFooter;
    /**
     * Set to true whenever a fresh first page is requested. The next non-empty APPEND batch then
     * clears the list and replaces the cache instead of appending, and sets this back to false. An
     * empty batch leaves it unchanged.
     */
    private boolean mPullToRefreshing = false;
    /**
     * Saved just before a merge changes the list, so setSelectionFromTop can put the same row back
     * at the same pixel offset. For example, if row 12 showed with its top at -30px, it is
     * restored to row 12 at -30px.
     */
    private int lastScrolledIndex = 0;
    private int lastScrolledTop = 0;
    private SnapsAdapter adapter;
    /**
     * The list behind the adapter, shared by reference, so changes here appear after
     * notifyDataSetChanged. Each merge sorts it by timestamp, newest first, so requestMore treats
     * the last element as the oldest snap shown.
     */
    private List<Snap> snaps = new ArrayList<Snap>();
    /**
     * Starts as true, so the first onResume does nothing. onPause sets it to false, and only a
     * resume after a real pause triggers the catch-up fetch.
     */
    private boolean isForeground = true;
    private boolean hasMore;
    /**
     * State of the "new posts" prompt animation. mWarnerIsAtTop becomes true when scale_up ends
     * (prompt shown) and false when scale_down ends. Each animating flag stops a second animation
     * in the same direction from starting while one runs.
     */
    private boolean mWarnerIsAtTop = false;
    private boolean mAnimatingToTop = false;
    private boolean mAnimatingToBottom = false;

    // NewPost text view
    private TextView tvNewPost;

    // title bar
    private ImageView ivTitleGroupPic;
    private TextView tvTitleGroupName;
    private TextView tvTitleGroupMembers;
    private LinearLayout llTitleBar;
    private LinearLayout llGroupInfo;

    // top Menu
    private LinearLayout llTopMenu;
    private View viewOnTop; // view that will catch the click when the menu is up,
                            // for the menu to disappear
    private ImageView ivBtnCamera;
    private ToggleButton tbMoreButton;
    private RelativeLayout btnMenu_notification;
    private Button btnMenu_newGroup;
    private Button btnMenu_myFriends;
    private Button btnMenu_profile;
    private Button btnMenu_settings;
    private TextView tvNotifCount;
    private TextView tvNotificationLabel;
    private List<Notification> notifications = new ArrayList<Notification>();

    /**
     * Puts title and group id both into the arguments bundle and onto the fragment through the
     * setters. The unread count goes only to its setter; it is never put in the bundle or in the
     * saved state.
     */
    public static final GroupSnapsFragment newInstance(String name, long groupId, int unreadCount) {
        GroupSnapsFragment frag = new GroupSnapsFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("extra_title", name);
        bundle.putLong("extra_group_id", groupId);
        frag.setArguments(bundle);
        frag.setTitle(name);
        frag.setGroupId(groupId);
        frag.setUnreadCount(unreadCount);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, nothing is inflated or wired up and null is returned, so every view
        // field stays null.
        ViewGroup root = null;
        if (container != null) {
            root = (ViewGroup) inflater.inflate(R.layout.fr_group_snaps, null);
            swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
            swipeLayout.setColorSchemeColors(Color.parseColor("#60BE7E"));
            lvSnaps = (ListView) root.findViewById(R.id.lvSnaps);
            tvNewPost = (CustomFontTextView) root.findViewById(R.id.tvNewPost);

            // title bar
            ivTitleGroupPic = (ImageView) root.findViewById(R.id.ivTitleGroupPic);
            tvTitleGroupName = (TextView) root.findViewById(R.id.tvTitleGroupName);
            tvTitleGroupMembers = (TextView) root.findViewById(R.id.tvTitleGroupMembers);
            llTitleBar = (LinearLayout) root.findViewById(R.id.llTitleBar);
            llGroupInfo = (LinearLayout) root.findViewById(R.id.llGroupInfo);

            // Menu
            vListFooter = makeFooterView(inflater);
            // The footer is added before setAdapter, which ListView requires on older platform
            // versions. It stays until the first batch or a non-empty cache removes it.
            lvSnaps.addFooterView(vListFooter);
            llTopMenu = (LinearLayout) root.findViewById(R.id.llTopMenu);
            ivBtnCamera = (ImageView) root.findViewById(R.id.ivBtnCamera);
            tbMoreButton = (ToggleButton) root.findViewById(R.id.tbMoreButton);
            viewOnTop = root.findViewById(R.id.viewOnTop);
            btnMenu_newGroup = (Button) root.findViewById(R.id.btnMenu_newGroup);
            btnMenu_myFriends = (Button) root.findViewById(R.id.btnMenu_myFriends);
            btnMenu_profile = (Button) root.findViewById(R.id.btnMenu_profile);
            btnMenu_settings = (Button) root.findViewById(R.id.btnMenu_settings);
            btnMenu_notification = (RelativeLayout) root.findViewById(R.id.btnMenu_notification);

            // notification
            swipeLayout.setOnRefreshListener(this);
            tvNotifCount = (TextView) root.findViewById(R.id.tvNotifCount);
            tvNotificationLabel = (TextView) root.findViewById(R.id.tvNotificationLabel);

            // Add adapter
            adapter = new SnapsAdapter(getActivity(), this, this, snaps, true, false, false, lvSnaps,
                    getGroupId());

            lvSnaps.setAdapter(adapter);

            lvSnaps.setRecyclerListener(new AbsListView.RecyclerListener() {

                @Override
                public void onMovedToScrapHeap(View view) {
                    // Frees drawables from rows that scroll off screen, so recycled rows don't
                    // keep old bitmaps.
                    ViewUtil.removeDrawableFromView(view);
                }
            });
            lvSnaps.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Clearing runs only when scrolling stops and there is an unread count.
                    // Because the count is then set to 0, the database reset and the
                    // "unread_update" broadcast fire once, until some other code raises the count
                    // again.
                    if (scrollState == 0) { //SCROLL_STATE_IDLE
                        if (getUnreadCount() > 0) {
                            Database.resetGroupUnreadCount(getActivity(), getGroupId());
                            setUnreadCount(0);
                            // Call receiver to update groups
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                                    new Intent("unread_update"));
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // Add the listener for my views
            ivBtnCamera.setOnClickListener(this);
            viewOnTop.setOnClickListener(this);
            tbMoreButton.setOnCheckedChangeListener(this);
            btnMenu_notification.setOnClickListener(this);
            btnMenu_newGroup.setOnClickListener(this);
            btnMenu_myFriends.setOnClickListener(this);
            btnMenu_profile.setOnClickListener(this);
            btnMenu_settings.setOnClickListener(this);
            llTitleBar.setOnClickListener(this);

            // append cached comment and request new comment list
            appendCachedSnaps();
            requestNewSetOfSnaps();

            // Update group info on title bar
            updateGroupInfo();

            // Read notifications
            loadNotifications();
        }
        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring from saved state must happen before the receivers are registered, because the
        // snaps receiver's action depends on getGroupId. If reading fails, the stack trace is
        // printed and registration continues with whatever id is already set.
        if (savedInstanceState != null) {
            try {
                setTitle(savedInstanceState.getString("extra_title"));
                setGroupId(savedInstanceState.getLong("extra_group_id"));
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }

        // For group 42 this registers under "GroupSnapsFragment_42", so only broadcasts addressed
        // to this group's id reach snapsBroadcastReceiver.
        registerLocalReceiver(snapsBroadcastReceiver, GroupSnapsFragment.class.getSimpleName() + "_" + getGroupId());
        registerLocalReceiver(groupDetailsBroadcastReceiver, "group_details");
        registerLocalReceiver(snapRemovedBroadcastReceiver, "snap_removed");
        registerLocalReceiver(snapUpdatedBroadcastReceiver, "snap_updated");
        registerLocalReceiver(groupInfoBroadcastReceiver, "group_updated");
        registerLocalReceiver(userInfoBroadcastReceiver, "refresh_user_profile");
        registerLocalReceiver(quitGroupBroadcastReceiver, "leave_group");
        registerLocalReceiver(notificationUpdatedBroadcastReceiver, "notification_updated");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_title", getTitle());
        // Saves title and id under the same keys newInstance uses in its arguments.
        outState.putLong("extra_group_id", getGroupId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(snapsBroadcastReceiver);
        unregisterLocalReceiver(groupDetailsBroadcastReceiver);
        unregisterLocalReceiver(snapUpdatedBroadcastReceiver);
        unregisterLocalReceiver(snapRemovedBroadcastReceiver);
        unregisterLocalReceiver(groupInfoBroadcastReceiver);
        unregisterLocalReceiver(userInfoBroadcastReceiver);
        unregisterLocalReceiver(quitGroupBroadcastReceiver);
        unregisterLocalReceiver(notificationUpdatedBroadcastReceiver);

        // Unregisters every receiver added in onCreate, then stores the current time as the
        // group's last access time.
        Database.updateGroupLastAccessTime(getActivity(), getGroupId(), System.currentTimeMillis());
    }

    @Override
    public void scrollToTop() {
        if (lvSnaps != null)
            lvSnaps.setSelection(0);

        Group thisGroup = Database.getGroupById(getGroupId(), getActivity());
        if (thisGroup == null)
            return;
        Intent intent = new Intent(getActivity(), GroupDetails.class);
        intent.putExtra("extra_group_id", thisGroup.GroupId);
        intent.putExtra("extra_title", thisGroup.Name);
        startActivityForResult(intent, REQUEST_GROUP_DETAILS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_GROUP_DETAILS:
                // When GroupDetails returns result code 99 and the host activity is GroupSnaps,
                // the host is closed. Any other code or host does nothing.
                if (resultCode == 99 && getActivity() instanceof GroupSnaps) {
                    getActivity().finish();
                }
                break;
        }
    }

    private View makeFooterView(LayoutInflater inflater) {
        View footerView = inflater.inflate(R.layout.list_footer_group, null, false);
        TextView tvStartSnap = (CustomFontTextView) footerView.findViewById(R.id.tvStartSnap);

        // The string must contain a '%' followed by at least three more characters. The four
        // characters starting at the first '%' are drawn as the content_edit icon. With no '%',
        // indexOf gives -1 and setSpan rejects that range.
        String description = getString(R.string.start_snapping_now);
        int indexOfImg = description.indexOf("%");
        ImageSpan is = new ImageSpan(getActivity(), R.drawable.content_edit);
        SpannableString text = new SpannableString(description);
        text.setSpan(is, indexOfImg, indexOfImg + 4, 0);
        tvStartSnap.setText(text);

        return footerView;
    }

    private void appendCachedSnaps() {
        List<Snap> cachedSnaps = Database.getCachedGroupComplaints(getActivity(), getGroupId());
        // The cached list is used without a null check. Only a non-empty cache removes the "start
        // snapping" footer; an empty one leaves the footer showing until real snaps arrive.
        if (cachedSnaps.size() > 0) {
            snaps.addAll(cachedSnaps);
            adapter.notifyDataSetChanged();
            lvSnaps.removeFooterView(vListFooter);
        }
    }

    /**
     * Asks for the newest page, with no timestamp cursor, and starts the spinner itself because
     * this is not a pull gesture. The result returns through snapsBroadcastReceiver as an APPEND
     * batch, which mPullToRefreshing turns into a full replace.
     */
    public void requestNewSetOfSnaps() {
        mPullToRefreshing = true;
        swipeLayout.setRefreshing(true);
        new AsyncRequestGroupSnaps(getActivity(), getGroupId(), NORMAL_EXECUTION).execute("");
    }

    @Override
    public void requestMore() {
        // With nothing shown there is no oldest timestamp to page from, so nothing is requested.
        if (snaps == null || snaps.isEmpty())
            return;

        // The last element is the oldest because of the newest-first sort. Its timestamp is the
        // cursor for the next older page. mPullToRefreshing is not touched, so the reply is added
        // to the list instead of replacing it.
        long oldestTimeShown = snaps.get(snaps.size() - 1).Timestamp;
        new AsyncRequestGroupSnaps(getActivity(), getGroupId(), oldestTimeShown, NORMAL_EXECUTION).execute("");
    }

    @Override
    public void onRefresh() {
        mPullToRefreshing = true;
        new AsyncRequestGroupSnaps(getActivity(), getGroupId(), NORMAL_EXECUTION).execute("");
    }

    @Override
    public void onClick(View v) {
        // Every menu target starts its activity and then calls performClick on the toggle. That
        // unchecks it, and onCheckedChanged hides the menu and its overlay. The camera path clicks
        // the toggle only when the menu is open, so an unchecked toggle is not flipped open.
        if (v == ivBtnCamera) {
            // Close the menu if it is open
            if (tbMoreButton.isChecked())
                tbMoreButton.performClick();
            // Open the camera
            Intent intent = new Intent(getActivity(), CameraActivityNew.class);
            intent.putExtra("extra_group_id", getGroupId());
            startActivity(intent);

        } else if (v == viewOnTop) {
            // viewOnTop is shown only while the menu is open, so a tap anywhere outside the menu
            // closes it.
            tbMoreButton.performClick();

        } else if (v == btnMenu_notification) {
            Intent intent = new Intent(getActivity(), NotificationActivity.class);
            startActivity(intent);
            tbMoreButton.performClick();
            // Hide the notification icon
            hide(tvNotifCount, tvNotificationLabel);

        } else if (v == btnMenu_newGroup) {
            Intent intent = new Intent(getActivity(), AddGroup.class);
            startActivity(intent);
            tbMoreButton.performClick();

        } else if (v == btnMenu_myFriends) {
            Intent intent = new Intent(getActivity(), MyFriendsActivity.class);
            startActivity(intent);
            tbMoreButton.performClick();

        } else if (v == btnMenu_profile) {
            Intent intent = new Intent(getActivity(), MyProfileActivity.class);
            startActivity(intent);
            tbMoreButton.performClick();

        } else if (v == btnMenu_settings) {
            Intent intent = new Intent(getActivity(), Settings.class);
            startActivity(intent);
            tbMoreButton.performClick();

        } else if (v == llTitleBar) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isForeground) {
            // Long.MAX_VALUE is used as the cursor for this catch-up request, and the flag marks
            // it as coming from onResume. The flag is switched back only after the request is
            // started.
            new AsyncRequestGroupSnaps(getActivity(), getGroupId(), Long.MAX_VALUE, ONRESUME_EXECUTION).execute("");
            isForeground = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Shrinks a visible prompt when leaving, so a stale count is not left on screen.
        hideNewPostPrompt();

        if (isForeground) {
            isForeground = false;
        }
    }

    private void hideNewPostPrompt() {
        // Runs only when the prompt has fully grown and is not already shrinking. When the
        // animation ends, the view is set to GONE and its text cleared, so the next show starts
        // empty.
        if (!mAnimatingToTop && mWarnerIsAtTop) {
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.scale_down);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    mAnimatingToTop = false;
                    mWarnerIsAtTop = false;
                    System.out.println("Stopped at top");
                    // remove textView
                    if (tvNewPost.getVisibility() == View.VISIBLE) {
                        tvNewPost.setVisibility(View.GONE);
                        tvNewPost.setText("");
                    }
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    mAnimatingToTop = true;
                    System.out.println("Moving to top");
                }
            });
            tvNewPost.startAnimation(anim);
        }
    }

    private void showNewPostPrompt() {
        // Runs only when the prompt is neither growing nor fully shown. While a shrink is still
        // running, mWarnerIsAtTop is still true, so a show request in that window does nothing.
        if (!mAnimatingToBottom && !mWarnerIsAtTop) {
            // add textView
            if (tvNewPost.getVisibility() == View.GONE) {
                tvNewPost.setVisibility(View.VISIBLE);
                tvNewPost.setText("");
            }

            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.scale_up);
            anim.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    mAnimatingToBottom = false;
                    mWarnerIsAtTop = true;
                    System.out.println("Stopped at top");
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                    mAnimatingToBottom = true;
                    System.out.println("Moving to bottom");
                }
            });
            tvNewPost.startAnimation(anim);
        }
    }

    private void updateGroupInfo() {
        // Reads the group from the database; each piece of the title bar comes from that row or
        // from saved members.
        final Group thisGroup = Database.getGroupById(getGroupId(), getActivity());
        if (thisGroup != null) {
            // Update the group image
            if (thisGroup.ImageURL == null || thisGroup.ImageURL.equals("")) {
                ivTitleGroupPic.setImageResource(R.drawable.bg_albumcover_default);

            } else {
                // The placeholder is set first so an old picture is not shown while the memory
                // cache or the 48dp ImageLoader fetch supplies the real one.
                ivTitleGroupPic.setImageResource(R.drawable.bg_albumcover_default);
                Bitmap cachedImage = ImageLoader.getBitmapFromMemCache(thisGroup.ImageURL,
                        ViewUtil.dpToPixel(48, getActivity()));
                if (cachedImage != null) {
                    ivTitleGroupPic.setImageBitmap(cachedImage);
                } else {
                    new ImageLoader(getActivity(), ivTitleGroupPic, ViewUtil.dpToPixel(48, getActivity()),
                            thisGroup.ImageURL, false).execute("");
                }
            }

            tvTitleGroupName.setText(thisGroup.Name.toUpperCase());

            // Update members list
            List<User> savedMembers = Database.getGroupMembers(getActivity(), getGroupId());
            // With no saved members, "loading" is shown and group details are requested. The reply
            // reaches groupDetailsBroadcastReceiver, which calls this method again once the
            // database holds members.
            if (savedMembers.isEmpty()) {
                tvTitleGroupMembers.setText(R.string.loading);
                new AsyncRequestGroupDetails(getActivity(), getGroupId()).execute("");
            } else {
                String myUsername = AccountUtil.getDetail(getActivity(), "username");
                if (savedMembers.size() == 1) {
                    User theOnlyUser = savedMembers.get(0);
                    if (theOnlyUser.Username.equals(myUsername)) {
                        tvTitleGroupMembers.setText(R.string.you);
                    } else {
                        tvTitleGroupMembers.setText(theOnlyUser.Name);
                    }

                } else {
                    // Several members: up to six names are joined with commas in stored order, and
                    // the current user's own name is included. With eight members A to H, the text
                    // is "A, B, C, D, E, F", because the loop breaks once i reaches 6.
                    User user = null;
                    User selectedUser = savedMembers.get(0);
                    if (selectedUser.Username.equals(myUsername)) {
                        user = savedMembers.get(1);
                    }

                    // Format into a list of names
                    String members = "";
                    int i = 0;
                    for (User m : savedMembers) {
                        if (i > 5)
                            break;
                        if (i == 0) {
                            members = m.Name;
                        } else {
                            members += ", " + m.Name;
                        }
                        i++;
                    }
                    tvTitleGroupMembers.setText(members);
                }
            }

        } else {
            // A group missing from the database is requested from the server. The title bar keeps
            // its layout values until the details broadcast calls this method again.
            new AsyncRequestGroupDetails(getActivity(), getGroupId()).execute("");
        }

        // Start GroupDetails to edit group
        llGroupInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (thisGroup == null)
                    return;
                Intent intent = new Intent(getActivity(), GroupDetails.class);
                intent.putExtra("extra_group_id", thisGroup.GroupId);
                intent.putExtra("extra_title", thisGroup.Name);
                startActivityForResult(intent, REQUEST_GROUP_DETAILS);
            }
        });
    }

    // ==========================================================================|
    // notification
    // ==========================================================================|
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Opening the menu shows it with its click-catching overlay and hides the count badge, but
        // leaves the menu's own notification label visible. Closing hides the menu and overlay
        // only.
        if (buttonView.isChecked()) {
            show(llTopMenu, viewOnTop);
            hide(tvNotifCount);
        } else {
            hide(llTopMenu, viewOnTop);
        }
    }

    private void hide(View... vs) {
        for (View v : vs) {
            v.setVisibility(View.GONE);
        }
    }

    private void show(View... vs) {
        for (View v : vs) {
            v.setVisibility(View.VISIBLE);
        }
    }

    private void loadNotifications() {
        // The badge and the label both show the same count. A count of 0 or below hides both.
        int unread = AccountUtil.getUnreadNotifCount(getActivity());
        // Set up notification count
        if (unread > 0) {
            tvNotifCount.setText("" + unread);
            tvNotificationLabel.setText("" + unread);
            show(tvNotifCount, tvNotificationLabel);
        } else {
            hide(tvNotifCount, tvNotificationLabel);
        }
    }

    // ==========================================================================|
    // Broadcast receivers
    // ==========================================================================|
    private BroadcastReceiver notificationUpdatedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh notification icon
            loadNotifications();
        }
    };

    private BroadcastReceiver quitGroupBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // A missing extra reads as 0 and is ignored. Only a matching, non-zero group id
                // closes the host activity.
                long gId = intent.getLongExtra("groupId", 0l);
                if (gId != 0 && gId == getGroupId()) {
                    getActivity().finish();
                }
            }
        }
    };

    private BroadcastReceiver userInfoBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Load group details for updated Members list
                new AsyncRequestGroupDetails(getActivity(), getGroupId()).execute("");
            }
        }
    };

    private BroadcastReceiver groupInfoBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // get the new group info from the server
                new AsyncRequestGroupDetails(getActivity(), getGroupId()).execute("");
            }
        }
    };

    // Used when user updates snap
    private BroadcastReceiver snapUpdatedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            UpdatePost updatePost = (UpdatePost) intent.getSerializableExtra("updatePost");
            boolean somethingUpdated = false;
            // A missing extra, or a fragment without an adapter, changes nothing. Every snap whose
            // ID matches gets the four edited fields copied onto it in place.
            if (updatePost != null && adapter != null && snaps != null) {
                for (Snap thisSnap : snaps) {
                    if (thisSnap.ID == updatePost.SnapId) {
                        thisSnap.Title = updatePost.Title;
                        thisSnap.MoodId = updatePost.MoodId;
                        thisSnap.FrameId = updatePost.FrameId;
                        thisSnap.LocationName = updatePost.LocationName;
                        somethingUpdated = true;
                    }
                }
            }

            if (somethingUpdated) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    // if user removes any of the snaps
    private BroadcastReceiver snapRemovedBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long snapId = intent.getLongExtra("snapId", 0);
            boolean somethingRemoved = false;
            if (snapId != 0 && adapter != null && snaps != null) {
                // The list is walked with an explicit Iterator so iter.remove can delete entries
                // during the walk; removing inside a for-each would throw
                // ConcurrentModificationException. An ID of 0 (missing extra) matches nothing.
                Iterator<Snap> iter = snaps.iterator();
                while (iter.hasNext()) {
                    Snap thisSnap = iter.next();
                    if (thisSnap.ID == snapId) {
                        somethingRemoved = true;
                        iter.remove();
                    }
                }
            }
            if (somethingRemoved) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    private BroadcastReceiver groupDetailsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Extract action code
                int actionCode = intent.getIntExtra("actionCode", -1);
                switch (actionCode) {
                    case 0: // group details updated
                        try {
                            GroupDetail groupDetails = (GroupDetail) intent
                                    .getSerializableExtra("groupDetails");
                            // Details for other groups are ignored. A missing "groupDetails" extra
                            // leads to a NullPointerException, which the catch below prints and
                            // swallows.
                            if (groupDetails.Group.GroupId.longValue() == getGroupId()) {
                                // Update group info
                                updateGroupInfo();
                                // updateGroupInfo redraws picture and name from the database. The
                                // member count shown next is overwritten straight away by the name
                                // text built below, using the same one-member and six-name rules
                                // as updateGroupInfo.
                                tvTitleGroupMembers.setText("" + groupDetails.Members.size());

                                // Set up member list
                                String myUsername = AccountUtil.getDetail(getActivity(), "username");
                                if (groupDetails.Members.size() == 1) {
                                    User theOnlyUser = groupDetails.Members.get(0);
                                    if (theOnlyUser.Username.equals(myUsername)) {
                                        tvTitleGroupMembers.setText(R.string.you);
                                    } else {
                                        tvTitleGroupMembers.setText(theOnlyUser.Name);
                                    }

                                } else {
                                    String members = "";
                                    int i = 0;
                                    for (User m : groupDetails.Members) {
                                        if (i > 5)
                                            break;
                                        if (i == 0) {
                                            members = m.Name;
                                        } else {
                                            members += ", " + m.Name;
                                        }
                                        i++;
                                    }
                                    tvTitleGroupMembers.setText(members);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                        break;
                    case 2: // request failed
                        long intentGroupId = intent.getLongExtra("groupId", 0);
                        // The failure prompt appears only for this group and only when the host is
                        // GroupSnaps.
                        if (intentGroupId == getGroupId() && getActivity() instanceof GroupSnaps) {
                            Prompter.requestGroupDetailsFailed(getActivity());
                        }
                        break;
                }
            }
        }
    };

    private BroadcastReceiver snapsBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            int actionCode = intent.getIntExtra("actionCode", 0);
            switch (actionCode) {
                case ACTION_APPEND_SNAPS:
                    // Stop the refreshing animation
                    if (adapter != null) {
                        if (lvSnaps != null) {
                            // The scroll position is saved before the list changes, so the row the
                            // user was reading can be restored after the merge and sort.
                            lastScrolledIndex = lvSnaps.getFirstVisiblePosition();
                            View v = lvSnaps.getChildAt(0);
                            lastScrolledTop = (v == null) ? 0 : v.getTop();
                        }
                        swipeLayout.setRefreshing(false);

                        // Get the returned snaps
                        ArrayList<Snap> olderComplaints = (ArrayList<Snap>) intent
                                .getSerializableExtra("snaps");

                        if (olderComplaints != null && !olderComplaints.isEmpty()) {
                            // Replace mode clears the list and turns load-more back on. It also
                            // writes the whole cache fresh and clears the group's need-update
                            // flag. Otherwise only this batch is added to the cache.
                            if (mPullToRefreshing) {
                                // remove the "new posts" notification
                                hideNewPostPrompt();

                                // Now refresh with the newer set of snaps
                                snaps.clear();
                                adapter.setIncludeLoadMore(true);

                                mPullToRefreshing = false;
                                // Inserting the cache
                                new AsyncCacheSnaps(getActivity(), getGroupId(), olderComplaints).execute("");
                                new AsyncUpdateGroupNeedUpdate(getActivity(), getGroupId()).execute("");

                            } else {
                                // Cache the lesser ones
                                new AsyncAppendCache(getActivity(), getGroupId(), olderComplaints).execute("");
                            }

                            // remove footer view
                            lvSnaps.removeFooterView(vListFooter);

                            // replace the current ones that have same IDs
                            for (Snap newCm : olderComplaints) {
                                boolean found = false;
                                // A snap already shown is replaced by the new copy and any other
                                // snap is added. snaps.set does not change the list's size, so the
                                // enclosing for-each over snaps keeps iterating. For example,
                                // shown IDs [5,4] and batch [6,5] give 5 replaced and 6 added, and
                                // the sort then orders them by time.
                                for (Snap shownCm : snaps) {
                                    if (shownCm.ID == newCm.ID) {
                                        int thisIndex = snaps.indexOf(shownCm);
                                        snaps.set(thisIndex, newCm);
                                        found = true;
                                    }
                                }
                                if (!found)
                                    snaps.add(newCm);
                            }

                            // Sort index
                            Collections.sort(snaps, new SnapsTimeComparator());

                            // Update boolean
                            hasMore = intent.getBooleanExtra("hasMore", true);
                            if (!hasMore)
                                adapter.hideLoading();
                            adapter.notifyDataSetChanged();
                            lvSnaps.setSelectionFromTop(lastScrolledIndex, lastScrolledTop);

                        } else {
                            // Remove loading
                            adapter.hideLoading();
                        }
                    }
                    break;

                case ACTION_RELOAD:
                    // Starts a full reload, so its reply replaces the list.
                    swipeLayout.setRefreshing(true);
                    requestNewSetOfSnaps();
                    break;

                case ACTION_SHOW_PROMPT_NEW_POSTS:
                    // Stop the refreshing animation
                    if (adapter == null)
                        return;
                    // The return statements in this case leave onReceive entirely, not just the
                    // switch.
                    swipeLayout.setRefreshing(false);

                    // Get the returned snaps
                    final ArrayList<Snap> olderComplaints = (ArrayList<Snap>) intent
                            .getSerializableExtra("snaps");

                    // Ignore an empty result
                    if (olderComplaints == null || olderComplaints.isEmpty())
                        return;

                    // Nothing shown yet, or the newest post is already shown
                    if (snaps.size() == 0 || snaps.get(0).ID == olderComplaints.get(0).ID) {
                        hideNewPostPrompt();
                        return;
                    }

                    // Show "new posts" prompt
                    AsyncCalculateNewPost readPost = new AsyncCalculateNewPost(snaps, olderComplaints, tvNewPost);
                    readPost.execute();

                    // Now assign actions
                    tvNewPost.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Hide loading if nothing came back
                            if (olderComplaints == null || olderComplaints.isEmpty()) {
                                adapter.hideLoading();
                            }

                            // Replace or append follows the same rule as the APPEND case,
                            // depending on whether a refresh is still pending when the tap
                            // happens.
                            if (mPullToRefreshing) {
                                // Now refresh with the newer set of snaps
                                snaps.clear();
                                adapter.setIncludeLoadMore(true);

                                mPullToRefreshing = false;
                                // Cache
                                new AsyncCacheSnaps(getActivity(), getGroupId(), olderComplaints).execute("");
                                new AsyncUpdateGroupNeedUpdate(getActivity(), getGroupId()).execute("");

                            } else {
                                // Cache the lesser ones
                                new AsyncAppendCache(getActivity(), getGroupId(), olderComplaints).execute("");
                            }

                            // add only the snaps that are not shown yet
                            for (Snap newSnap : olderComplaints) {
                                boolean found = false;
                                for (Snap shownCm : snaps) {
                                    if (shownCm.ID == newSnap.ID) {
                                        found = true;
                                    }
                                }
                                if (!found)
                                    snaps.add(newSnap);
                            }

                            // Sort index
                            Collections.sort(snaps, new SnapsTimeComparator());

                            // Update boolean
                            hasMore = intent.getBooleanExtra("hasMore",
                                    true);
                            if (!hasMore)
                                adapter.hideLoading();
                            adapter.notifyDataSetChanged();
                            // After merging, the prompt is shrunk and the list scrolls smoothly to
                            // the top, where the new posts now are.
                            hideNewPostPrompt();

                            // list scroll to top again
                            if (lvSnaps != null)
                                lvSnaps.smoothScrollToPosition(0);
                        }
                    });

                    break;
            }

        }
    };

    // ==========================================================================|
    // AsyncTasks
    // ==========================================================================|
    private class AsyncCacheSnaps extends AsyncTask<String, Integer, String> {
        private long groupId;
        private ArrayList<Snap> olderComplaints;
        private Context context;

        public AsyncCacheSnaps(Context context, long groupId, ArrayList<Snap> olderComplaints) {
            this.context = context;
            this.groupId = groupId;
            this.olderComplaints = olderComplaints;
        }

        @Override
        protected String doInBackground(String... args) {
            Database.removeGroupSnapsCache(context, groupId);
            Database.insertGroupSnapsCache(context, groupId, olderComplaints);
            return null;
        }
    }

    /**
     * Background task that adds a batch to the group's cache without removing anything, used when
     * older pages are added to the list.
     */
    private class AsyncAppendCache extends AsyncTask<String, Integer, String> {
        private long groupId;
        private ArrayList<Snap> olderComplaints;
        private Context context;

        public AsyncAppendCache(Context context, long groupId, ArrayList<Snap> olderComplaints) {
            this.context = context;
            this.groupId = groupId;
            this.olderComplaints = olderComplaints;
        }

        @Override
        protected String doInBackground(String... args) {
            Database.insertGroupSnapsCache(context, groupId, olderComplaints);
            return null;
        }
    }

    /**
     * Background task that sets the group's need-update flag to false after a full refresh.
     */
    private class AsyncUpdateGroupNeedUpdate extends AsyncTask<String, Integer, String> {
        private long groupId;
        private Context context;

        public AsyncUpdateGroupNeedUpdate(Context context, long groupId) {
            this.context = context;
            this.groupId = groupId;
        }

        @Override
        protected String doInBackground(String... args) {
            // Update need update to false
            Database.updateGroupNeedUpdate(context, groupId, false);
            return null;
        }
    }

    // ==========================================================================|
    // Comparators
    // ==========================================================================|
    public class SnapsTimeComparator implements Comparator<Snap> {
        /**
         * Negating compareTo gives newest first. For timestamps 100 and 200, compareTo returns -1,
         * so the result is 1 and the 200 snap comes first. Equal timestamps give 0, and
         * Collections.sort keeps their order.
         */
        public int compare(Snap s1, Snap s2) {
            // compare timestamps in reverse order
            Long s1Time = s1.Timestamp;
            Long s2Time = s2.Timestamp;
            return s1Time.compareTo(s2Time) * -1;
        }
    }

    // ============================================================================================
    // AsyncTask for calculating how many new posts
    // ============================================================================================
    private class AsyncCalculateNewPost extends AsyncTask<List<Snap>, Integer, Integer> {
        List<Snap> currentSnaps;
        List<Snap> newSnaps;
        TextView tvNewPost;

        public AsyncCalculateNewPost(List<Snap> currentSnaps, List<Snap> newSnaps, TextView tvNewPost) {
            // The shown list is copied at construction, on the UI thread, so the background loop
            // does not iterate the live list while the UI thread changes it.
            this.currentSnaps = new ArrayList<Snap>(currentSnaps);
            this.newSnaps = newSnaps;
            this.tvNewPost = tvNewPost;
        }

        @Override
        protected Integer doInBackground(List<Snap>... args) {
            // count the new snaps until the first one already shown
            int i = 0;
            // Counting stops at the first batch entry already shown. With shown IDs [7,6,5] and
            // batch [10,9,8,7,6], the result is 3. An ID that appears after a shown one is not
            // counted.
            for (Snap fresh : newSnaps) {
                boolean found = false;
                for (Snap old : currentSnaps) {
                    if (fresh.ID == old.ID) {
                        found = true;
                    }
                }
                if (found) {
                    break;
                }
                i++;
            }

            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 0) {
                // Don't show
                hideNewPostPrompt();
            } else {
                // showNewPostPrompt may blank the text when it makes the view visible, so the text
                // is set after it. 1 gives "1 new post!", 2 to 10 give "n new posts!", and 11 or
                // more give "10+ new posts!".
                showNewPostPrompt();
                // Set text
                if (result == 1) {
                    tvNewPost.setText("1 new post!");
                } else {
                    if (result < 11) {
                        tvNewPost.setText(result + " new posts!");
                    } else {
                        tvNewPost.setText("10+ new posts!");
                    }
                }
            }
        }
    }
}
