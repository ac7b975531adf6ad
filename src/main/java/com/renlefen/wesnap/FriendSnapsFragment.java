/*
 * Shows the friends snap feed in a swipe-to-refresh list. It first fills the list from the
 * database cache, then asks AsyncRequestFriendSnaps for the newest page. Results come back as
 * local broadcasts: one action code merges a batch at once, and the other shows a "new posts"
 * prompt whose tap does the merge. Every merge deduplicates by snap ID, sorts newest first and
 * writes the batch to the cache. Other broadcasts edit or remove snaps in place, and all of these
 * paths share the one `snaps` list that backs the adapter.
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
import com.renlefen.wesnap.asynctask.AsyncRequestFriendSnaps;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FriendSnapsFragment extends SnapsFragment implements SwipeRefreshLayout.OnRefreshListener, RequestMore {
	/**
	 * Values of the "actionCode" extra read by complaintsBroadcastReceiver; any other code,
	 * including the default 0 when the extra is missing, falls through the switch and does
	 * nothing.
	 */
	public static final int ACTION_SHOW_PROMPT_NEW_POSTS = 9;
	public static final int ACTION_APPEND_OLDER_SNAPS = 2;
	public static final boolean NORMAL_EXECUTION = true;
	public static final boolean ONRESUME_EXECUTION = false;

	/**
	 * The title goes into the arguments and onSaveInstanceState saves it, so onCreate can restore
	 * it after recreation; onCreate also sets the group id again for instances not built here.
	 */
	public static final FriendSnapsFragment newInstance(Context context) {
		FriendSnapsFragment frag = new FriendSnapsFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("extra_title", context.getString(R.string.fr_title_friend));
		frag.setArguments(bundle);
		frag.setTitle(context.getString(R.string.fr_title_friend));
		// fixed group id of the friends feed
		frag.setGroupId(9223372036854775806L);
		return frag;
	}

	private SwipeRefreshLayout swipeLayout;
	private LinearLayout loadingLayout;
	private CustomFontTextView emptyTextView;
	private ListView snapsList;
	private TextView tvNewPost;

	/**
	 * Set before each full-feed request (time Long.MAX_VALUE); the next merged batch then clears
	 * the list and replaces the cache instead of appending, and resets this flag.
	 */
	private boolean mPullToRefreshing = false;
	/**
	 * The same list object is handed to the adapter, so every handler mutates it in place and then
	 * calls notifyDataSetChanged; replacing the reference would detach the adapter.
	 */
	private List<Snap> snaps = new ArrayList<Snap>();
	private SnapsAdapter adapter;
	private boolean hasMore;
	/**
	 * Becomes false in onPause so that onResume fires one refresh only when returning, not on the
	 * first resume.
	 */
	private boolean isForeground = true;

	/**
	 * mWarnerIsAtTop is true once the scale_up animation has finished and the prompt is fully
	 * shown; the two animating flags stop a second animation from starting while one is running.
	 */
	private boolean mWarnerIsAtTop = false;
	private boolean mAnimatingToTop = false, mAnimatingToBottom = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup root = null;
		// With no container no view is built, no request is made and null is returned.
		if (container != null) {
			root = (ViewGroup) inflater.inflate(R.layout.fr_following_snaps, null);

			swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
			loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
			emptyTextView = (CustomFontTextView) root.findViewById(R.id.tvEmpty);
			snapsList = (ListView) root.findViewById(R.id.lvActivities);
			tvNewPost = (CustomFontTextView) root.findViewById(R.id.tvNewPost);

			Activity parentActivity = getActivity();
			swipeLayout.setOnRefreshListener(this);
			ViewUtil.applyRefreshColor(swipeLayout);
			// The adapter reads the shared `snaps` list; the last argument records whether the
			// host activity is Main.
			adapter = new SnapsAdapter(getActivity(), this, this, snaps, true, false, parentActivity instanceof Main);
			snapsList.setAdapter(adapter);
			// Rows moving to the scrap heap have their drawables released before reuse.
			snapsList.setRecyclerListener(new AbsListView.RecyclerListener() {
				@Override
				public void onMovedToScrapHeap(View view) {
					ViewUtil.removeDrawableFromView(view);
				}
			});
			// Starts in the loading state; requestNewSetOfComplaints switches to the list if the
			// cache has rows.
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
		if (savedInstanceState != null) {
			try {
				setTitle(savedInstanceState.getString("extra_title"));
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}

		// Receivers are tied to onCreate/onDestroy rather than to the view, so broadcasts keep
		// arriving across view recreation and while paused.
		registerLocalReceiver(complaintsBroadcastReceiver, "friend_snaps_broadcast");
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

	private void hide(View... vs) {
		for (View view : vs)
			view.setVisibility(View.GONE);
	}

	private void show(View... vs) {
		for (View view : vs)
			view.setVisibility(View.VISIBLE);
	}

	private BroadcastReceiver snapUpdatedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get the updated post
			UpdatePost updatePost = (UpdatePost) intent.getSerializableExtra("updatePost");
			boolean somethingUpdated = false;

			// Every snap whose ID matches is updated, and the adapter is refreshed once only if at
			// least one matched.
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

			// tell the adapter that something has changed
			if (somethingUpdated) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver snapRemovedBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// get the ID of the snap removed
			long snapId = intent.getLongExtra("snapId", 0);
			boolean somethingRemoved = false;

			// A snapId of 0 is the default for a missing extra, so it is ignored; Iterator.remove
			// lets matches be dropped during iteration without a ConcurrentModificationException.
			if (snapId != 0 && adapter != null && snaps != null) {
				Iterator<Snap> iter = snaps.iterator();
				while (iter.hasNext()) {
					Snap thisSnap = iter.next();
					if (thisSnap.ID == snapId) {
						// remove it from the list
						somethingRemoved = true;
						iter.remove();
					}
				}
			}

			// tell the adapter that something has changed
			if (somethingRemoved) {
				adapter.notifyDataSetChanged();
			}
		}
	};

	private BroadcastReceiver complaintsBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			int actionCode = intent.getIntExtra("actionCode", 0);
			switch (actionCode) {
			case ACTION_SHOW_PROMPT_NEW_POSTS:
				if (adapter != null) {
					swipeLayout.setRefreshing(false);

					final ArrayList<Snap> loadedSnaps = (ArrayList<Snap>) intent.getSerializableExtra("snaps");
					if (loadedSnaps == null || loadedSnaps.isEmpty()) {
						// do nothing
					} else {
						// If the newest loaded snap has the same ID as the newest shown one,
						// nothing new is at the top, e.g. shown [12, 10] and loaded [12, 11] hides
						// the prompt even though 11 is unseen.
						if (!snaps.isEmpty() && snaps.get(0).ID == loadedSnaps.get(0).ID) {
							hideNewPostPrompt();
						} else {
							// The count runs over a copy of the snaps list. The click listener below
							// captures this batch and merges it only when the prompt is tapped.
							new AsyncCalculateNewPost(new ArrayList<Snap>(snaps), loadedSnaps, tvNewPost).execute();
							tvNewPost.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (loadedSnaps != null && !loadedSnaps.isEmpty()) {
										show(snapsList);
										hide(emptyTextView, loadingLayout);

										// After a full refresh the list and cache are replaced by
										// the batch and the load-more footer is turned back on;
										// otherwise the batch is only appended to the cache.
										if (mPullToRefreshing) {
											snaps.clear();
											adapter.setIncludeLoadMore(true);
											mPullToRefreshing = false;
											new AsyncCacheSnaps(getActivity(), loadedSnaps).execute("");
										} else {
											new AsyncAppendCache(getActivity(), loadedSnaps).execute("");
										}

										// Duplicates are skipped by ID before sorting, e.g. shown
										// [5, 3] and loaded [6, 5] adds only 6, and the sort
										// yields [6, 5, 3] when timestamps follow the IDs.
										for (Snap newSnap : loadedSnaps) {
											boolean found = false;
											for (Snap shownCm : snaps) {
												if (shownCm.ID == newSnap.ID) {
													found = true;
												}
											}
											if (!found) {
												snaps.add(newSnap);
											}
										}

										Collections.sort(snaps, new SnapsTimeComparator());
										// A missing "hasMore" extra counts as true, so the footer
										// stays until a response says otherwise.
										hasMore = intent.getBooleanExtra("hasMore", true);
										if (!hasMore) {
											adapter.hideLoading();
										}
										adapter.notifyDataSetChanged();
										hideNewPostPrompt();

										if (snapsList != null) {
											snapsList.smoothScrollToPosition(0);
										}
									} else {
										adapter.hideLoading();
										if (snaps.isEmpty()) {
											show(emptyTextView);
											hide(snapsList, loadingLayout);
										}
									}
								}
							});
						}
					}
				}
				break;
			case ACTION_APPEND_OLDER_SNAPS:
				if (adapter != null) {
					swipeLayout.setRefreshing(false);
					final ArrayList<Snap> loadedSnaps = (ArrayList<Snap>) intent.getSerializableExtra("snaps");
					// An empty batch ends paging; the empty text shows only when nothing is
					// displayed at all.
					if (loadedSnaps == null || loadedSnaps.isEmpty()) {
						adapter.hideLoading();
						if (snaps.isEmpty()) {
							show(emptyTextView);
							hide(snapsList, loadingLayout);
						}
					} else {
						show(snapsList);
						hide(emptyTextView, loadingLayout);
						if (mPullToRefreshing) {
							hideNewPostPrompt();
							snaps.clear();
							adapter.setIncludeLoadMore(true);
							mPullToRefreshing = false;
							new AsyncCacheSnaps(getActivity(), loadedSnaps).execute("");
						} else {
							new AsyncAppendCache(getActivity(), loadedSnaps).execute("");
						}

						for (Snap newSnap : loadedSnaps) {
							boolean found = false;
							for (Snap shownCm : snaps) {
								if (shownCm.ID == newSnap.ID) {
									found = true;
								}
							}
							if (!found) {
								snaps.add(newSnap);
							}
						}

						Collections.sort(snaps, new SnapsTimeComparator());
						hasMore = intent.getBooleanExtra("hasMore", true);
						if (!hasMore) {
							adapter.hideLoading();
						}
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	public void requestNewSetOfComplaints() {
		// Cached snaps are shown at once; the full request that follows has mPullToRefreshing set,
		// so its result clears these rows rather than duplicating them.
		List<Snap> cachedSnaps = Database.getCachedFriendComplaints(getActivity());

		if (cachedSnaps.size() > 0) {
			show(snapsList);
			hide(emptyTextView, loadingLayout);
			snaps.addAll(cachedSnaps);
			adapter.notifyDataSetChanged();
		}

		mPullToRefreshing = true;
		swipeLayout.setRefreshing(true);

		// Long.MAX_VALUE as the time asks for the newest page, with no upper bound on timestamps.
		long currentTime = Long.MAX_VALUE;
		new AsyncRequestFriendSnaps(getActivity(), currentTime, true).execute("");
	}

	@Override
	public void requestMore() {
		if (snaps != null && !snaps.isEmpty()) {
			// The list is kept sorted newest first, so the last snap's timestamp is the paging
			// cursor; with an empty list nothing is requested.
			long oldestTimeShown = snaps.get(snaps.size() - 1).Timestamp;
			new AsyncRequestFriendSnaps(getActivity(), oldestTimeShown, true).execute("");
		}
	}

	@Override
	public void onRefresh() {
		// The spinner is not started here because the swipe gesture already shows it; the receiver
		// stops it when a batch arrives.
		mPullToRefreshing = true;
		long currentTime = Long.MAX_VALUE;
		new AsyncRequestFriendSnaps(getActivity(), currentTime, true).execute("");
	}

	@Override
	public void scrollToTop() {
		if (snapsList != null)
			snapsList.setSelectionAfterHeaderView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a return from onPause triggers this refresh, which passes false as the third
		// argument instead of true.
		if (!isForeground) {
			new AsyncRequestFriendSnaps(getActivity(), Long.MAX_VALUE, false).execute("");
			isForeground = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing always hides the prompt, so stale counts are not shown on return.
		hideNewPostPrompt();
		if (isForeground) {
			isForeground = false;
		}
	}

	private void hideNewPostPrompt() {
		// Hides only a fully shown prompt that is not already hiding; when the animation ends, the
		// view is set to GONE and its text cleared.
		if (!mAnimatingToTop && mWarnerIsAtTop) {
			Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.scale_down);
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
		// Runs only while the prompt is hidden and not already appearing; the view is made visible
		// before scale_up starts so the animation has something to draw.
		if (!mAnimatingToBottom && !mWarnerIsAtTop) {
			if (tvNewPost.getVisibility() == View.GONE) {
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

	/**
	 * Appends a batch to the friend snaps cache on a background thread.
	 */
	private class AsyncAppendCache extends AsyncTask<String, Integer, String> {
		private Context context;
		private ArrayList<Snap> newSnaps;

		public AsyncAppendCache(Context context, ArrayList<Snap> newSnaps) {
			this.context = context;
			this.newSnaps = newSnaps;
		}

		@Override
		protected String doInBackground(String... params) {
			Database.insertFriendSnapsCache(context, newSnaps);
			return null;
		}
	}

	/**
	 * Removal must come before insertion so that the cache holds exactly the freshly loaded first
	 * page.
	 */
	private class AsyncCacheSnaps extends AsyncTask<String, Integer, String> {
		private Context context;
		private ArrayList<Snap> newSnaps;

		public AsyncCacheSnaps(Context context, ArrayList<Snap> newSnaps) {
			this.context = context;
			this.newSnaps = newSnaps;
		}

		@Override
		protected String doInBackground(String... params) {
			Database.removeFriendSnapsCache(context);
			Database.insertFriendSnapsCache(context, newSnaps);
			return null;
		}
	}

	/**
	 * Sorts newest first by negating Long.compareTo, which returns -1, 0 or 1, so the negation
	 * cannot overflow; e.g. timestamps 200 vs 100 give 1, negated to -1, so 200 comes first.
	 */
	public class SnapsTimeComparator implements Comparator<Snap> {
		@Override
		public int compare(Snap s1, Snap s2) {
			Long s1Time = s1.Timestamp;
			Long s2Time = s2.Timestamp;
			return s1Time.compareTo(s2Time) * -1;
		}
	}

	/**
	 * Works on the lists given to the constructor, which include a copy of the shown snaps, and
	 * ignores the execute parameters.
	 */
	private class AsyncCalculateNewPost extends AsyncTask<List<Snap>, Integer, Integer> {
		TextView tvNewPost;
		List<Snap> currentSnaps;
		List<Snap> newSnaps;

		public AsyncCalculateNewPost(List<Snap> currentSnaps, List<Snap> newSnaps, TextView tvNewPost) {
			this.currentSnaps = currentSnaps;
			this.newSnaps = newSnaps;
			this.tvNewPost = tvNewPost;
		}

		@Override
		protected Integer doInBackground(List<Snap>... params) {
			int i = 0;

			// count the new snaps up to the first one already shown
			for (Snap fresh : newSnaps) {
				boolean found = false;
				for (Snap old : currentSnaps) {
					if (fresh.ID == old.ID) {
						found = true;
					}
				}

				if (found) {
					break;
				} else {
					i++;
				}
			}

			return i;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// 0 hides the prompt; 1 to 10 show the exact count, and anything above 10 shows "10+".
			if (result == 0) {
				hideNewPostPrompt();
			} else {
				showNewPostPrompt();
				if (result == 1) {
					tvNewPost.setText("1 new post!");
				} else if (result < 11) {
					tvNewPost.setText(result + " new posts!");
				} else {
					tvNewPost.setText("10+ new posts!");
				}
			}
		}
	}
}
