/*
 * Shows the inbox as a pull-to-refresh list of snaps, first filled from the database cache and
 * then from inbox requests whose results arrive as local broadcasts. In the inbox receiver, the
 * actionCode chooses between merging a batch into the list and only counting how many entries are
 * new so that a tappable prompt can be shown. A merge drops IDs already shown, sorts newest first
 * and writes the batch to the cache on a background task. The cache is replaced when
 * mPullToRefreshing is set and appended to otherwise. Two other receivers edit or remove single
 * snaps in place, and onPause/onResume use isForeground so that returning to the screen only
 * refreshes the new-post count.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renlefen.wesnap.Adapter.SnapsAdapter;
import com.renlefen.wesnap.Interface.RequestMore;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.UpdatePost;
import com.renlefen.wesnap.asynctask.AsyncRequestInboxSnaps;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class InboxSnapsFragment extends SnapsFragment implements SwipeRefreshLayout.OnRefreshListener, RequestMore,
        View.OnClickListener {

    /**
     * Passed as the last argument to AsyncRequestInboxSnaps: the true value goes with the loads
     * from view creation, pull-to-refresh and paging, and the false value only with the onResume
     * request.
     */
    public static final boolean NORMAL_EXECUTION = true;
    public static final boolean ONRESUME_EXECUTION = false;

    /**
     * actionCode values the inbox receiver switches on: 2 merges the batch into the list and 9
     * only prompts. Any other value, including a missing extra (read as 0), is ignored.
     */
    public static final int ACTION_APPEND_OLDER_SNAPS = 2;
    public static final int ACTION_SHOW_PROMPT_NEW_POSTS = 9;
    /**
     * Set before every newest-first request. The next non-empty batch merged with this flag set
     * clears the list and the cache instead of appending, then resets the flag. Empty batches
     * leave it set.
     */
    private boolean mPullToRefreshing = false;
    private SnapsAdapter adapter;
    /**
     * Shared with the adapter, so every change here must be followed by notifyDataSetChanged.
     * After each merge it is sorted newest first, which makes its last element the paging cursor
     * for requestMore.
     */
    private List<Snap> snaps = new ArrayList<Snap>();
    private ListView snapsList;
    /**
     * Starts true so the first onResume sends nothing. onPause clears it, and the next onResume
     * then issues the prompt-only request.
     */
    private boolean isForeground = true;
    private boolean hasMore;
    private SwipeRefreshLayout swipeLayout;
    private CustomFontTextView emptyTextView;
    private LinearLayout loadingLayout;
    /**
     * True once the scale_up animation has ended and the prompt is showing. The two animating
     * flags stop a second animation in the same direction from starting while one is running.
     */
    private boolean mWarnerIsAtTop = false;
    private boolean mAnimatingToTop = false;
    private boolean mAnimatingToBottom = false;
    private TextView tvNewPost;

    /**
     * The title goes both into the arguments, where onSaveInstanceState and onCreate keep it under
     * the same key, and straight onto the fragment.
     */
    public static final InboxSnapsFragment newInstance(Context ctx) {
        InboxSnapsFragment frag = new InboxSnapsFragment();
        Bundle b = new Bundle(1);
        b.putString("extra_title", ctx.getString(R.string.fr_title_inbox));
        frag.setArguments(b);
        frag.setTitle(ctx.getString(R.string.fr_title_inbox));
        frag.setGroupId(9223372036854775804L);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, null is returned and no views are bound and no request is made.
        ViewGroup root = null;
        if (container != null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_inbox, null);

            swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
            loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
            emptyTextView = (CustomFontTextView) root.findViewById(R.id.tvEmpty);
            snapsList = (ListView) root.findViewById(R.id.lvActivities);
            tvNewPost = (CustomFontTextView) root.findViewById(R.id.tvNewPost);

            Activity parentActivity = getActivity();

            swipeLayout.setOnRefreshListener(this);
            ViewUtil.applyRefreshColor(swipeLayout);

            // The adapter is given the same snaps list instance, so the receivers below change
            // what it shows by changing that list. The last flag is true only when the host
            // activity is Main.
            adapter = new SnapsAdapter(getActivity(), this, this, snaps, true, false, parentActivity instanceof Main);
            snapsList.setAdapter(adapter);
            snapsList.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                    ViewUtil.removeDrawableFromView(view);
                }
            });
            // Only the loading layout is visible at first. requestNewSetOfComplaints swaps in the
            // list right away if the cache has entries, and must run after the views and adapter
            // above are assigned.
            hide(emptyTextView, snapsList);
            show(loadingLayout);
            requestNewSetOfComplaints();
        }
        return root;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGroupId(9223372036854775806L);
        // On recreation the saved title is restored. Any exception is printed and the title is
        // left as it was.
        if (savedInstanceState != null) {
            try {
                setTitle(savedInstanceState.getString("extra_title"));
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        // The receivers live from onCreate to onDestroy, which includes the time before
        // onCreateView assigns the adapter. That is why each handler checks adapter for null.
        registerLocalReceiver(complaintsBroadcastReceiver, "inbox_snaps_broadcast");
        registerLocalReceiver(snapRemovedBroadcastReceiver, "snap_removed");
        registerLocalReceiver(snapUpdatedBroadcastReceiver, "snap_updated");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterLocalReceiver(complaintsBroadcastReceiver);
        unregisterLocalReceiver(snapRemovedBroadcastReceiver);
        unregisterLocalReceiver(snapUpdatedBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_title", getTitle());
    }

    private BroadcastReceiver complaintsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            final int actionCode = intent.getIntExtra("actionCode", 0);
            switch (actionCode) {
                case ACTION_APPEND_OLDER_SNAPS:
                    if (adapter != null) {
                        // The spinner stops for every batch, including an empty one.
                        swipeLayout.setRefreshing(false);

                        final ArrayList<Snap> loadedSnaps = (ArrayList<Snap>) intent.getSerializableExtra("snaps");
                        // On an empty batch, only the footer loader is hidden. The empty text
                        // replaces the list only when nothing at all is shown.
                        if (loadedSnaps == null || loadedSnaps.isEmpty()) {
                            adapter.hideLoading();
                            if (snaps.isEmpty()) {
                                show(emptyTextView);
                                hide(snapsList, loadingLayout);
                            }
                        } else {
                            show(snapsList);
                            hide(emptyTextView, loadingLayout);
                            // A refresh result rebuilds the list: both list and cache are cleared
                            // before the merge, so the loop below keeps the whole batch apart from
                            // repeated IDs within it.
                            if (mPullToRefreshing) {
                                hideNewPostPrompt();
                                snaps.clear();
                                adapter.setIncludeLoadMore(true);
                                mPullToRefreshing = false;
                                new AsyncCacheSnaps(getActivity(), loadedSnaps)
                                        .execute("");
                            } else {
                                // Any other non-empty batch, such as a page from requestMore, is
                                // appended to the cache without clearing it.
                                new AsyncAppendCache(getActivity(), loadedSnaps)
                                        .execute("");
                            }
                            //let's not add the same post more than once.
                            for (Snap newSnap : loadedSnaps) {
                                boolean found = false;
                                for (Snap shownCm : snaps) {
                                    if (shownCm.ID == newSnap.ID)
                                        found = true;
                                }
                                if (!found)
                                    snaps.add(newSnap);
                            }
                            // Sorting newest first keeps the oldest snap last, where requestMore
                            // reads its paging timestamp.
                            Collections.sort(snaps, new SnapsTimeComparator());

                            // A missing extra counts as true, so the footer loader stays visible.
                            hasMore = intent.getBooleanExtra("hasMore", true);
                            if (!hasMore)
                                adapter.hideLoading();
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Nothing is merged yet: the batch waits in the prompt's click listener until the
                // user taps it.
                case ACTION_SHOW_PROMPT_NEW_POSTS:
                    if (adapter != null) {
                        swipeLayout.setRefreshing(false);
                        final ArrayList<Snap> loadedSnaps = (ArrayList<Snap>) intent.getSerializableExtra("snaps");
                        if (loadedSnaps == null || loadedSnaps.isEmpty()) {
                            // Nothing loaded, nothing to prompt.
                        } else {
                            // Only the first element of each list is compared. If shown IDs start
                            // {10, …} and the loaded batch also starts with 10, nothing new is
                            // assumed and the prompt is hidden.
                            if (!snaps.isEmpty() && snaps.get(0).ID == loadedSnaps.get(0).ID) {
                                //Remember no new posts.
                                hideNewPostPrompt();
                            } else {
                                // Counting runs on a background thread over a copy of snaps, while
                                // tvNewPost's listener is replaced with one bound to this batch
                                // and intent.
                                new AsyncCalculateNewPost(snaps, loadedSnaps, tvNewPost)
                                        .execute();
                                tvNewPost.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (loadedSnaps == null || loadedSnaps.isEmpty()) {
                                            adapter.hideLoading();
                                            if (snaps.isEmpty()) {
                                                show(emptyTextView);
                                                hide(snapsList, loadingLayout);
                                            }
                                        } else {
                                            show(snapsList);
                                            hide(emptyTextView, loadingLayout);
                                            // The tap merges the batch exactly as action 2 does.
                                            // Replace versus append depends on mPullToRefreshing
                                            // at tap time, so a refresh that set the flag and has
                                            // not yet been reset by a non-empty batch makes the
                                            // tap clear the list and cache.
                                            if (mPullToRefreshing) {
                                                snaps.clear();
                                                adapter.setIncludeLoadMore(true);
                                                mPullToRefreshing = false;
                                                new AsyncCacheSnaps(getActivity(), loadedSnaps)
                                                        .execute("");
                                            } else {
                                                new AsyncAppendCache(getActivity(), loadedSnaps)
                                                        .execute("");
                                            }
                                            //let's not add the same post more than once.
                                            for (Snap newSnap : loadedSnaps) {
                                                boolean found = false;
                                                for (Snap shownCm : snaps) {
                                                    if (shownCm.ID == newSnap.ID)
                                                        found = true;
                                                }
                                                if (!found)
                                                    snaps.add(newSnap);
                                            }
                                            Collections.sort(snaps, new SnapsTimeComparator());

                                            hasMore = intent.getBooleanExtra("hasMore", true);
                                            if (!hasMore)
                                                adapter.hideLoading();
                                            adapter.notifyDataSetChanged();
                                            // After merging, the prompt slides out and the list
                                            // scrolls back to the newest entries.
                                            hideNewPostPrompt();
                                            if (snapsList != null)
                                                snapsList.smoothScrollToPosition(0);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver snapUpdatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every snap whose ID matches gets these four fields from updatePost, and its other
            // fields are kept. The adapter is only notified when something matched.
            UpdatePost updatePost = (UpdatePost) intent.getSerializableExtra("updatePost");
            boolean somethingUpdated = false;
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
            if (somethingUpdated)
                adapter.notifyDataSetChanged();
        }
    };

    private BroadcastReceiver snapRemovedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An ID of 0 counts as missing. Removing through the iterator avoids a
            // ConcurrentModificationException and drops every entry with that ID. Only the
            // in-memory list changes here, not the cache.
            long snapId = intent.getLongExtra("snapId", 0);
            boolean somethingRemoved = false;
            if (snapId != 0 && adapter != null && snaps != null) {
                Iterator<Snap> iter = snaps.iterator();
                while (iter.hasNext()) {
                    Snap thisSnap = iter.next();
                    if (thisSnap.ID == snapId) {
                        somethingRemoved = true;
                        iter.remove();
                    }
                }
            }
            if (somethingRemoved)
                adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onClick(View v) {
        //Do nothing.
    }

    /**
     * Each view passed must be non-null. These helpers are used only after onCreateView has bound
     * the views.
     */
    private void hide(View... vs) {
        for (View view : vs)
            view.setVisibility(View.GONE);
    }

    private void show(View... vs) {
        for (View view : vs)
            view.setVisibility(View.VISIBLE);
    }

    public void requestNewSetOfComplaints() {
        // The cache is read synchronously on the calling thread and added without de-duplication.
        // When the first non-empty batch arrives with mPullToRefreshing set, the list is cleared,
        // so these entries do not stay beside fresh ones.
        List<Snap> cachedSnaps = Database.getCachedInboxComplaints(getActivity());
        if (cachedSnaps.size() > 0) {
            show(snapsList);
            hide(emptyTextView, loadingLayout);
            snaps.addAll(cachedSnaps);
            adapter.notifyDataSetChanged();
        }
        mPullToRefreshing = true;
        swipeLayout.setRefreshing(true);
        // requestMore fills this time argument with the oldest shown Timestamp. Long.MAX_VALUE
        // therefore asks from the newest end.
        long currentTime = Long.MAX_VALUE;
        new AsyncRequestInboxSnaps(getActivity(), currentTime, NORMAL_EXECUTION).execute("");
    }

    @Override
    public void requestMore() {
        // Does nothing while the list is empty. Because mPullToRefreshing is left alone here, the
        // resulting page is appended. The cursor is correct only because snaps is kept sorted
        // newest first.
        if (snaps != null && !snaps.isEmpty()) {
            final long oldestTimeShown = snaps.get(snaps.size() - 1).Timestamp;
            new AsyncRequestInboxSnaps(getActivity(), oldestTimeShown, NORMAL_EXECUTION).execute("");
        }
    }

    @Override
    public void onRefresh() {
        // The spinner is not set here, unlike in requestNewSetOfComplaints, because
        // SwipeRefreshLayout already shows it while the user pulls.
        mPullToRefreshing = true;
        long currentTime = Long.MAX_VALUE;
        new AsyncRequestInboxSnaps(getActivity(), currentTime, NORMAL_EXECUTION).execute("");
    }

    @Override
    public void scrollToTop() {
        // Jumps to the first row without animation.
        if (snapsList != null)
            snapsList.setSelectionAfterHeaderView();
    }

    @Override
    public void onResume() {
        super.onResume();
        //For onResume we only want to show a new post number of how many there are, not actually load them.
        if (!isForeground) {
            //If there are posts then show the new posts prompt.
            new AsyncRequestInboxSnaps(getActivity(), Long.MAX_VALUE, ONRESUME_EXECUTION).execute("");
            isForeground = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The prompt is hidden on every pause. The prompt-only request in onResume decides whether
        // to show it again.
        hideNewPostPrompt();
        if (isForeground)
            isForeground = false;
    }

    private void hideNewPostPrompt() {
        // Hides only a prompt that has finished showing and is not already hiding. A show
        // animation still running is not interrupted, because mWarnerIsAtTop stays false until it
        // ends.
        if (!mAnimatingToTop && mWarnerIsAtTop) {
            //Time to move out.
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.scale_down);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimatingToTop = true;
                    System.out.println("Moving to top");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // When the animation ends, the view is removed from the layout and its text
                    // cleared, so the next showNewPostPrompt starts from GONE.
                    mAnimatingToTop = false;
                    mWarnerIsAtTop = false;
                    System.out.println("Stopped at top");
                    if (tvNewPost.getVisibility() == View.VISIBLE) {
                        tvNewPost.setVisibility(View.GONE);
                        tvNewPost.setText("");
                    }
                }
            });
            tvNewPost.startAnimation(anim);

        }
    }

    private void showNewPostPrompt() {
        // Shows only when the prompt is not already shown and no show animation is running. The
        // text is blanked here, and onPostExecute writes the count right after this call.
        if (!mAnimatingToBottom && !mWarnerIsAtTop) {
            //Time to come in.
            if (tvNewPost.getVisibility() == View.GONE) {
                tvNewPost.setVisibility(View.VISIBLE);
                tvNewPost.setText("");
            }
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                    R.anim.scale_up);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    mAnimatingToBottom = true;
                    System.out.println("Moving to bottom");
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAnimatingToBottom = false;
                    mWarnerIsAtTop = true;
                    System.out.println("Stopped at top");
                }
            });
            tvNewPost.startAnimation(anim);
        }
    }

    private class AsyncCalculateNewPost extends AsyncTask<List<Snap>, Integer, Integer> {

        List<Snap> currentSnaps;
        List<Snap> newSnaps;
        TextView tvNewPost;

        public AsyncCalculateNewPost(List<Snap> currentSnaps, List<Snap> newSnaps, TextView tvNewPost) {
            // currentSnaps is copied so that the background loop does not iterate the shared list
            // while the main thread changes it. newSnaps is kept as passed.
            this.currentSnaps = new ArrayList<Snap>(currentSnaps);
            this.newSnaps = newSnaps;
            this.tvNewPost = tvNewPost;
        }

        @SafeVarargs
        @Override
        protected final Integer doInBackground(List<Snap>... params) {
            // Counts leading entries of the batch until the first ID already shown, which assumes
            // the batch is newest first. For example, shown {10, 9} and batch {13, 12, 11, 10, 9}
            // give 3. With no overlap, the count is the batch size.
            int i = 0;
            for (Snap fresh : newSnaps) {
                boolean popOut = false; //Set to true when we find a match.
                for (Snap old : currentSnaps) {
                    if (fresh.ID == old.ID)
                        popOut = true;
                }
                if (popOut)
                    break;
                else
                    i++;
            }
            return i;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // If the fragment has been detached by the time the count is ready, the prompt is left
            // alone.
            if (getActivity() == null)
                return;
            // 0 hides the prompt, 1 uses the singular text, 2 to 10 show the exact number, and 11
            // or more show "10+".
            if (result == 0)
                hideNewPostPrompt();
            else {
                showNewPostPrompt();
                if (result == 1) {
                    tvNewPost.setText("1 new post!");
                } else if (result < 11) {
                    tvNewPost.setText(result+" new posts!");
                } else {
                    tvNewPost.setText("10+ new posts!");
                }
            }
        }
    }


    /*****
     * Snap Time comparator
     ****/
    public class SnapsTimeComparator implements Comparator<Snap> {

        /**
         * Compares boxed Long timestamps and negates the result for descending order. With
         * timestamps 200 and 100, compareTo gives 1, which becomes -1, so 200 sorts first.
         * Collections.sort is stable, so snaps with equal timestamps keep their merge order.
         */
        @Override
        public int compare(Snap s1, Snap s2) {
            Long s1Time = s1.Timestamp;
            Long s2Time = s2.Timestamp;
            return s1Time.compareTo(s2Time) * -1; // Sorting in DESC order
        }
    }

    private class AsyncAppendCache extends AsyncTask<String, Integer, String> {

        private Context context;
        private ArrayList<Snap> newSnaps;

        public AsyncAppendCache(Context context, ArrayList<Snap> newSnaps) {
            this.context = context;
            this.newSnaps = newSnaps;
        }

        /**
         * Adds the batch to the existing cache rows. The string parameter passed to execute is
         * ignored.
         */
        @Override
        protected String doInBackground(String... params) {
            Database.insertInboxSnapsCache(context, newSnaps);
            return null;
        }
    }

    private class AsyncCacheSnaps extends AsyncTask<String, Integer, String> {

        private Context context;
        private ArrayList<Snap> newSnaps;

        public AsyncCacheSnaps(Context context, ArrayList<Snap> newSnaps) {
            this.context = context;
            this.newSnaps = newSnaps;
        }

        @Override
        protected String doInBackground(String... params) {
            // The delete runs before the insert so that the cache ends up holding exactly this
            // batch. In the reverse order the new rows would be wiped too.
            Database.removeInboxSnapsCache(context);
            Database.insertInboxSnapsCache(context, newSnaps);
            return null;
        }


    }

}
