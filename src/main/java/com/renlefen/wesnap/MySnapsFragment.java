/*
 * Shows the user's own snaps in a pull-to-refresh list. The list is first filled from the local
 * database cache, then AsyncRequestMySnap loads fresh pages, and pages arriving on the
 * "my_snaps_broadcast" local broadcast are handled by the complaints receiver. Older pages are
 * merged straight into the shared snaps list. A fresh first page is instead counted against what
 * is shown and offered through an animated prompt that merges it when tapped. Merged pages are
 * also written to the cache on background tasks. Two more receivers patch or drop single snaps in
 * place when they are edited or deleted elsewhere.
 */
package com.renlefen.wesnap;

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
import com.renlefen.wesnap.asynctask.AsyncRequestMySnap;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MySnapsFragment extends SnapsFragment implements SwipeRefreshLayout.OnRefreshListener, RequestMore, View.OnClickListener{
	
	private SwipeRefreshLayout swipeLayout;
    private TextView tvNewPost;
    private LinearLayout loadingLayout;
    private CustomFontTextView emptyTextView;
    private ListView snapsList;
    
    /**
     * Taken from the "hasMore" extra of the last merged page, defaulting to true when the extra is
     * absent; when false the adapter's load-more row is hidden.
     */
    private boolean hasMore;
    /**
     * True from the start of a full reload until its first page is merged; that page then clears
     * the shown list and replaces the whole cache instead of appending to it.
     */
    private boolean mPullToRefreshing = false;
    
    /**
     * The adapter is given this same list, so every change here has to be followed by
     * notifyDataSetChanged; merges keep it sorted newest first by Timestamp.
     */
    private List<Snap> snaps = new ArrayList<Snap>();
	private SnapsAdapter adapter;
    
    /**
     * Passed to AsyncRequestMySnap to tell an ordinary load from the one onResume starts after the
     * fragment was paused.
     */
    public static final boolean NORMAL_EXECUTION = true;
    public static final boolean ONRESUME_EXECUTION = false;
    
    /** Snap complaints */
    public static final int ACTION_APPEND_OLDER_SNAPS = 2;
    /**
     * Read from the "actionCode" extra of the my-snaps broadcast; any other value, including the
     * default 0, falls through the switch and is ignored.
     */
    public static final int ACTION_SHOW_PROMPT_NEW_POSTS = 9;
    
    /**
     * Cleared by onPause, so the next onResume knows to start a catch-up load.
     */
    private boolean isForeground = true;
    
	/**
	 * The title goes both into the arguments and straight into setTitle; onCreate sets the group
	 * id again because a fragment recreated by the system is not built through this method.
	 */
	public static final MySnapsFragment newInstance(Context context) {
        MySnapsFragment f = new MySnapsFragment();  
        // Supply the title as an argument.
        Bundle args = new Bundle(1);
        args.putString("extra_title", context.getString(R.string.fr_title_my_snaps));
        f.setArguments(args);
        f.setTitle(context.getString(R.string.fr_title_my_snaps));
        f.setGroupId(9223372036854775802L);
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = null;
	    // With no container nothing is inflated or wired and null is returned, so adapter stays
	    // null and the receivers skip their work.
	    if( container != null ) {
	    	root = (ViewGroup)inflater.inflate(R.layout.fragment_my_snaps, null);
            swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
            loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
            emptyTextView = (CustomFontTextView) root.findViewById(R.id.tvEmpty);
            snapsList = (ListView) root.findViewById(R.id.lvActivities);
            tvNewPost = (CustomFontTextView) root.findViewById(R.id.tvNewPost);
            
            swipeLayout.setOnRefreshListener(this);
            ViewUtil.applyRefreshColor(swipeLayout);
            
            // The adapter holds the snaps list itself rather than a copy, which is why the
            // receivers only edit snaps and then notify.
            adapter = new SnapsAdapter(getActivity(), this, this, snaps, true, false, false);
            snapsList.setAdapter(adapter);
            // Views moved to the scrap heap have their drawables removed before they are reused
            // for other rows.
            snapsList.setRecyclerListener(
            		new AbsListView.RecyclerListener() {
						@Override
						public void onMovedToScrapHeap(View view) {
							ViewUtil.removeDrawableFromView(view);
						}
            		});
            
            // The loading view stays up until requestNewSetOfComplaints finds cached snaps or a
            // page arrives with data or comes back empty.
            hide(emptyTextView, snapsList);
            show(loadingLayout);
            requestNewSetOfComplaints();
	    }
	    return root;	
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGroupId(9223372036854775802L);
		// On recreation the saved title replaces the one from the arguments; any failure is
		// printed and the earlier title kept.
		if( savedInstanceState != null ) { //activity destroyed
			try {		
				setTitle(savedInstanceState.getString("extra_title"));	
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// The receivers are registered here and released in onDestroy, so they can fire while no
		// view exists; this is why they check adapter for null.
		registerLocalReceiver(complaintsBroadcastReceiver, "my_snaps_broadcast");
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
    
    /**
     * Copies Title, MoodId, FrameId and LocationName from the "updatePost" extra onto every shown
     * snap with the same ID. Timestamp is not touched, so the sort order stays valid, and the list
     * redraws only if a match was found.
     */
    private BroadcastReceiver snapUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UpdatePost updatePost = (UpdatePost) intent.getSerializableExtra("updatePost");
			boolean somethingUpdated = false;
			
			if( updatePost != null && adapter != null && snaps != null ) {
				for( Snap thisSnap : snaps ) {
					if( thisSnap.ID == updatePost.SnapId ) {
						thisSnap.Title = updatePost.Title;
						thisSnap.MoodId = updatePost.MoodId;
						thisSnap.FrameId = updatePost.FrameId;
						thisSnap.LocationName = updatePost.LocationName;
						
						somethingUpdated = true;
					}
				}
			}
			
			if( somethingUpdated ) {
				adapter.notifyDataSetChanged();	
			}
		}
	};
    
    /**
     * A missing "snapId" extra reads as 0 and is ignored. The explicit iterator lets every
     * matching entry be removed while looping without a ConcurrentModificationException.
     */
    private BroadcastReceiver snapRemovedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long snapId = intent.getLongExtra("snapId", 0);
			boolean somethingRemoved = false;
			
			if( snapId != 0 && adapter != null && snaps != null ) {
				for (Iterator<Snap> iter = snaps.iterator(); iter.hasNext();) {
					Snap thisSnap = iter.next();
					if( thisSnap.ID == snapId ) {
						somethingRemoved = true;
						iter.remove();
					}
				}
			}
			
			if( somethingRemoved ) {
				adapter.notifyDataSetChanged();	
			}
		}
	};
	
	/**
	 * Drops the whole cached list and writes the given page in its place, off the main thread;
	 * used when a full reload's first page is merged.
	 */
	private class AsyncCacheSnaps extends AsyncTask<String, Integer, String>{
    	
		private Context context;
		private ArrayList<Snap> newSnaps;
		
    	public AsyncCacheSnaps(Context context, ArrayList<Snap> newSnaps){
    		this.context = context;
    		this.newSnaps = newSnaps;
    	}
    	
		protected String doInBackground(String... s) {
			Database.removeMySnapsCache(context);
			Database.insertMySnapsCache(context, newSnaps);
			return null;
		}
    }
	
	/**
	 * Adds the given page to the cache without clearing it first; used for merges that extend the
	 * list.
	 */
	private class AsyncAppendCache extends AsyncTask<String, Integer, String>{
    	
		private Context context;
		private ArrayList<Snap> newSnaps;
		
    	public AsyncAppendCache(Context context, ArrayList<Snap> newSnaps){
    		this.context = context;
    		this.newSnaps = newSnaps;
    	} 
    	
		protected String doInBackground(String... s) {
			Database.insertMySnapsCache(context, newSnaps);
			return null;
		}
    }
	
	private BroadcastReceiver complaintsBroadcastReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, final Intent intent) {
			int actionCode = intent.getIntExtra("actionCode", 0);
				
				switch(actionCode){
				
				case ACTION_SHOW_PROMPT_NEW_POSTS:
						if( adapter != null ) {			
							swipeLayout.setRefreshing(false); //won't do anything is already not visible
							// This page is not merged yet; it is held by the click listener below
							// until the user taps the prompt.
							final ArrayList<Snap> loadedSnaps = (ArrayList<Snap>)intent.getSerializableExtra("snaps");
							if( loadedSnaps != null && !loadedSnaps.isEmpty() ){
								
								// Only the first entries are compared, so a change further down
								// the list does not trigger the prompt. An empty shown list
								// counts as having new snaps, so the prompt can show.
								if( snaps.isEmpty() || snaps.get(0).ID != loadedSnaps.get(0).ID ) { //only if new snaps were added
									//show how many new ones
									AsyncCalculateNewPost calcNewPostTask = new AsyncCalculateNewPost(new ArrayList<Snap>(snaps), loadedSnaps, tvNewPost);
									calcNewPostTask.execute(new List[]{});
									
									// Each qualifying broadcast installs a new listener, so a tap
									// always merges the most recently announced page and its
									// "hasMore" extra.
									tvNewPost.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											//Refresh data set
											if( loadedSnaps != null && !loadedSnaps.isEmpty() ){
												show(snapsList);
												hide(emptyTextView, loadingLayout);
												
												// When a full reload is pending, the tapped page
												// replaces both the shown list and the cache rather
												// than extending them.
												if( mPullToRefreshing ) {			
													snaps.clear();
													adapter.setIncludeLoadMore(true);
													mPullToRefreshing = false;
													AsyncCacheSnaps cacheTask = new AsyncCacheSnaps(getActivity(), loadedSnaps);
													cacheTask.execute("");	
												} else {
													AsyncAppendCache appendTask = new AsyncAppendCache(getActivity(), loadedSnaps);
													appendTask.execute("");
												}
												
												// Adds only snaps whose ID is not already shown. For
												// example, shown IDs 5,4 and loaded 7,6,5 add 7 and
												// 6, and the sort then puts them by Timestamp.
												for( Snap newSnap : loadedSnaps ) {
													boolean found = false;
													for( Snap cachedSnap : snaps ) {
														if( cachedSnap.ID == newSnap.ID ) {
															found = true;
														}
													}
													if( !found ) {
														snaps.add(newSnap);
													}
												}
												Collections.sort(snaps, new SnapsTimeComparator());
												hasMore = intent.getBooleanExtra("hasMore", true);
												if( !hasMore ){
													adapter.hideLoading();
												} 
												adapter.notifyDataSetChanged();		
												hideNewPostPrompt();
												if( snapsList != null ) {
													snapsList.smoothScrollToPosition(0);
												}
											} else {
												adapter.hideLoading();
												if( snaps.isEmpty() ) {
													show(emptyTextView);
													hide(snapsList, loadingLayout);
												}
											}
										}
									});
								} else {
									hideNewPostPrompt();
								}
							}
						}
						break;
				
				// Older pages, and any page that follows a full reload, are merged at once without
				// the prompt.
				case ACTION_APPEND_OLDER_SNAPS:
					if( adapter != null ) {			
						swipeLayout.setRefreshing(false); //won't do anything is already not visible
						ArrayList<Snap> loadedSnaps = (ArrayList<Snap>)intent.getSerializableExtra("snaps");
						if( loadedSnaps != null && !loadedSnaps.isEmpty() ){
							show(snapsList);
							hide(emptyTextView, loadingLayout);
							
							if( mPullToRefreshing ) {		
								// The list is being rebuilt from this page, so any pending
								// new-post prompt is dismissed.
								hideNewPostPrompt();
								snaps.clear();
								adapter.setIncludeLoadMore(true);
								
								mPullToRefreshing = false;
								AsyncCacheSnaps cacheTask = new AsyncCacheSnaps(getActivity(), loadedSnaps);
					        	cacheTask.execute("");
							} else {
								AsyncAppendCache appendTask = new AsyncAppendCache(getActivity(), loadedSnaps);
								appendTask.execute("");
							}
							
							for( Snap newSnap : loadedSnaps ) {
								boolean found = false;
								for( Snap cachedSnap : snaps ) {
									if( cachedSnap.ID == newSnap.ID ) {
										found = true;
									}
								}
								if( !found ) {
									snaps.add(newSnap);
								}
							}
							Collections.sort(snaps, new SnapsTimeComparator());
							hasMore = intent.getBooleanExtra("hasMore", true);
							if( !hasMore ){
								adapter.hideLoading();
							}
							adapter.notifyDataSetChanged();			
						} else {
							// An empty or missing page ends loading; the empty message replaces
							// the list only if nothing is shown yet, so a dry page at the bottom
							// of a full list leaves the list visible.
							adapter.hideLoading();
							if( snaps.isEmpty() ) {
								show(emptyTextView);
								hide(snapsList, loadingLayout);
							}
						}
					}
					break;
				} //end switch
				
		}
	}; 

	/**
	 * Orders snaps by Timestamp descending. For example, compare(200, 100) gives 1 * -1 = -1, so
	 * the snap at 200 sorts first.
	 */
	public class SnapsTimeComparator implements Comparator<Snap>{
		@Override
		public int compare(Snap source, Snap dest) {
			Long s1Time = source.Timestamp;
			Long s2Time = dest.Timestamp;
			return s1Time.compareTo(s2Time) * -1;
		}
	}

	@Override
	public void onClick(View v) {
	}

	private void hide(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show a list of View objects.
	 * @param views the Views to show
	 */
	private void show(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cached snaps are added without clearing the list first. A full reload then starts with
	 * mPullToRefreshing set, so its first page replaces the cache-derived entries, and the spinner
	 * is shown explicitly because no swipe started it.
	 */
	public void requestNewSetOfComplaints() {
		List<Snap> cachedSnaps = Database.getCachedMyComplaints(getActivity());
        if(cachedSnaps.size() > 0){
        	show(snapsList);
        	hide(emptyTextView, loadingLayout);
        	snaps.addAll(cachedSnaps);
        	adapter.notifyDataSetChanged();
        }
        
       	mPullToRefreshing = true;
    	swipeLayout.setRefreshing(true);
    	
    	// requestMore passes the oldest shown Timestamp in this position, so Long.MAX_VALUE asks
    	// from the newest end.
    	AsyncRequestMySnap loadTask = new AsyncRequestMySnap(getActivity(), Long.MAX_VALUE, NORMAL_EXECUTION);
        loadTask.execute("");
	}

	@Override
	public void requestMore() {
		if( snaps != null && !snaps.isEmpty() ) {
			long oldestTimeShown = snaps.get(snaps.size()-1).Timestamp;
			AsyncRequestMySnap loadTask = new AsyncRequestMySnap(getActivity(), oldestTimeShown, NORMAL_EXECUTION);
	        loadTask.execute("");
		}
	}

	@Override
	public void onRefresh() {
		mPullToRefreshing = true;
    	AsyncRequestMySnap loadTask = new AsyncRequestMySnap(getActivity(), Long.MAX_VALUE, NORMAL_EXECUTION);
        loadTask.execute("");
	}

	@Override
	public void scrollToTop() {
		if( snapsList != null ) {
			snapsList.setSelectionAfterHeaderView();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if( !isForeground ) {
			AsyncRequestMySnap loadTask = new AsyncRequestMySnap(getActivity(), Long.MAX_VALUE, 	ONRESUME_EXECUTION);
	        loadTask.execute("");
	        isForeground = true;
		} 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The prompt's pending page belongs to the previous visit, so it is dismissed when the
		// fragment is left.
		hideNewPostPrompt();
		if( isForeground ) {
			isForeground = false;
		}
	}
	
	/**
	 * mWarnerIsAtTop becomes true once the scale_up animation has finished, meaning the prompt is
	 * fully shown. The two animating flags stop a second animation of the same kind from starting
	 * while one runs.
	 */
	private boolean mAnimatingToBottom = false, mAnimatingToTop = false;
    private boolean mWarnerIsAtTop = false;
	
	private void hideNewPostPrompt() {
		// Runs only when the prompt is fully shown and not already shrinking; at the end of the
		// animation it is set GONE and its text cleared.
		if( !mAnimatingToTop && mWarnerIsAtTop ) {
			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_down);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mAnimatingToTop = true;
					System.out.println("Moving to top");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimatingToTop = false;
					mWarnerIsAtTop = false;
					System.out.println("Stopped at top");
					if( tvNewPost.getVisibility() == View.VISIBLE ) {
						tvNewPost.setVisibility(View.GONE);
						tvNewPost.setText("");
					}
				}
			});
			tvNewPost.startAnimation(anim);
		}
	}
	
	private void showNewPostPrompt() {
		// Runs only when the prompt is not already growing or fully shown. It is made visible with
		// empty text first, and onPostExecute sets the count text right after starting the
		// animation.
		if( !mAnimatingToBottom && !mWarnerIsAtTop ) {
			if( tvNewPost.getVisibility() == View.GONE ) {
				tvNewPost.setVisibility(View.VISIBLE);
				tvNewPost.setText("");
			}
			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_up);
			anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					mAnimatingToBottom = true;
					System.out.println("Moving to bottom");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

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
	
	/**
	 * Counts the loaded snaps ahead of the first one already shown. For example, shown IDs 5,4 and
	 * loaded 8,7,5,4 give 2, and an empty shown list counts every loaded snap.
	 */
	private class AsyncCalculateNewPost extends AsyncTask<List<Snap>, Integer, Integer> {
		
		List<Snap> currentSnaps, newSnaps;
		TextView tvNewPost;
		
		public AsyncCalculateNewPost(List<Snap> currentSnaps, List<Snap> newSnaps, TextView tvNewPost) {
			this.currentSnaps = currentSnaps;
			this.newSnaps = newSnaps;
			this.tvNewPost = tvNewPost;
		}
		
		@Override
		protected Integer doInBackground(List<Snap>... params) {
			int i = 0;
			
			for( Snap newSnap : newSnaps ) {
				boolean found = false;
				for( Snap oldSnap : currentSnaps ) {
					if( newSnap.ID == oldSnap.ID ) {
						found = true;
					}
				}
				if( found ) {
					break;
				}
				i++;
			}
			
			return i;
		}

		@Override
		protected void onPostExecute(Integer newPosts) {
			super.onPostExecute(newPosts);
			
			// The count maps to the prompt text: 0 hides it, 1 and 2 to 10 get exact text, and
			// anything above 10, such as 12, shows "10+ new posts!".
			if( newPosts == 0 ) {
				hideNewPostPrompt();
			} else {
				showNewPostPrompt();
				if( newPosts == 1 ) {
					tvNewPost.setText("1 new post!");
				} else if( newPosts < 11 ) {
					tvNewPost.setText(newPosts+" new posts!");
				} else {
					tvNewPost.setText("10+ new posts!");
				}
			}
		}
	}
}
