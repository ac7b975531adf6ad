/*
 * Shows the public feed of snaps in a swipe-to-refresh list, first from the local cache and then
 * from network results that arrive as local broadcasts. requestNewSetOfComplaints, onRefresh and
 * requestMore start AsyncRequestOlderSnaps with a timestamp cursor, and
 * complaintsBroadcastReceiver picks up the result; its action code decides whether to merge it
 * into the list or only count new posts for a prompt. The snaps list is handed to SnapsAdapter,
 * kept newest-first and free of duplicate IDs, and each change to it is followed by
 * notifyDataSetChanged. mPullToRefreshing marks that the next merge replaces both the list and the
 * cache rather than appending. Two more broadcasts edit or remove single snaps in place.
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
import com.renlefen.wesnap.asynctask.AsyncRequestOlderSnaps;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PublicSnapsFragment extends SnapsFragment implements
		RequestMore, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Values matched against the "actionCode" extra in complaintsBroadcastReceiver's switch.
	 */
	public static final int ACTION_REFRESH_WITH_NEW_LIST = 1;
	public static final int ACTION_APPEND_OLDER_SNAPS = 2;
	public static final int ACTION_RELOAD = 3;
	public static final int ACTION_SHOW_PROMPT_NEW_POSTS = 9;

	/**
	 * Named for the two request modes; the calls below pass the same literals to
	 * AsyncRequestOlderSnaps, true normally and false from onResume.
	 */
	public static final boolean NORMAL_EXECUTION = true;
	public static final boolean ONRESUME_EXECUTION = false;

	/**
	 * The title goes both into the arguments bundle and straight onto the fragment; the group id
	 * is set here and again in onCreate, because a fragment the system recreates does not pass
	 * through this factory.
	 */
	public static final PublicSnapsFragment newInstance(Context context) {
		PublicSnapsFragment frag = new PublicSnapsFragment();
		Bundle bundle = new Bundle(1);
		bundle.putString("extra_title",
				context.getString(R.string.fr_title_public));
		frag.setArguments(bundle);
		frag.setTitle(context.getString(R.string.fr_title_public));
		frag.setGroupId(Long.MAX_VALUE);
		return frag;
	}

	private SwipeRefreshLayout swipeLayout;
	private LinearLayout loadingLayout;
	private CustomFontTextView emptyTextView;
	private ListView snapsList;
	private SnapsAdapter adapter;
	/**
	 * True while a full reload is pending; the next non-empty result then clears snaps and
	 * replaces the cache instead of appending.
	 */
	private boolean mPullToRefreshing = false;
	/**
	 * Kept sorted newest-first, so index 0 is the newest snap and the last index is the paging
	 * cursor.
	 */
	private List<Snap> snaps = new ArrayList<Snap>();
	private boolean hasMore;
	/**
	 * Starts true, so only a resume that follows an onPause triggers the background check in
	 * onResume.
	 */
	private boolean isForeground = true;
	private TextView tvNewPost;
	/**
	 * mWarnerIsAtTop becomes true when the prompt's show animation ends; the two animating flags
	 * stop a second show or hide animation from starting over a running one.
	 */
	private boolean mWarnerIsAtTop = false;
	private boolean mAnimatingToTop = false;
	private boolean mAnimatingToBottom = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = null;

		// With no container no views are built and null is returned; inflating with a null root
		// means no parent layout params are applied.
		if (container != null) {
			root = (ViewGroup) inflater.inflate(R.layout.fr_public_snaps, null);

			swipeLayout = (SwipeRefreshLayout) root
					.findViewById(R.id.swipe_container);
			loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
			emptyTextView = (CustomFontTextView) root.findViewById(R.id.emptyTextView);
			snapsList = (ListView) root.findViewById(R.id.complaintsList);
			tvNewPost = (CustomFontTextView) root.findViewById(R.id.tvNewPost);

			Activity parentActivity = getActivity();

			swipeLayout.setOnRefreshListener(this);
			ViewUtil.applyRefreshColor(swipeLayout);

			adapter = new SnapsAdapter(getActivity(), this, this, snaps, true, false, parentActivity instanceof Main);
			snapsList.setAdapter(adapter);
			// Frees drawables of rows as they are scrapped, so off-screen images are not kept.
			snapsList.setRecyclerListener(new AbsListView.RecyclerListener() {

				@Override
				public void onMovedToScrapHeap(View view) {
					ViewUtil.removeDrawableFromView(view);
				}
			});

			// The spinner stays up until cached or network snaps arrive.
			hide(emptyTextView, snapsList);
			show(loadingLayout);

			// Must run last: it uses adapter, swipeLayout and the list views assigned above.
			requestNewSetOfComplaints();
		}

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setGroupId(Long.MAX_VALUE);
		if (savedInstanceState != null) {
			try {
				setTitle(savedInstanceState
						.getString("extra_title"));
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// Registered for the whole fragment lifetime and released in onDestroy, so broadcasts can
		// arrive while no view exists; hence the adapter null checks in the receivers.
		registerLocalReceiver(complaintsBroadcastReceiver, "recent_snaps_broadcast");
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
	 * Copies the editable fields onto every shown snap whose ID matches, and redraws only when at
	 * least one matched.
	 */
	private BroadcastReceiver snapUpdatedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean somethingUpdated = false;
			
			UpdatePost updatePost = (UpdatePost) intent.getSerializableExtra("updatePost");
			if(updatePost != null && adapter != null && snaps != null) {
				
				for(Snap thisSnap : snaps) {
					if(thisSnap.ID == updatePost.SnapId) {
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
	
	/**
	 * A missing "snapId" reads as 0 and is ignored. Removal goes through the iterator so the list
	 * can change during the loop, and every snap with that ID is dropped.
	 */
	private BroadcastReceiver snapRemovedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean somethingRemoved = false;
			
			long snapId = intent.getLongExtra("snapId", 0l);
			if(snapId != 0l && adapter != null && snaps != null) {
				Iterator<Snap> iter = snaps.iterator();
				while(iter.hasNext()) {
					Snap thisSnap = iter.next();
					if(thisSnap.ID == snapId) {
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

	private BroadcastReceiver complaintsBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			// A missing code reads as 0 and falls to default, doing nothing.
			final int actionCode = intent.getIntExtra("actionCode", 0);
			switch (actionCode) {
			case ACTION_RELOAD:
				swipeLayout.setRefreshing(true);
				requestNewSetOfComplaints();
				break;
			case ACTION_APPEND_OLDER_SNAPS:
				if (adapter != null) {
					swipeLayout.setRefreshing(false);

					ArrayList<Snap> loadedSnaps = (ArrayList<Snap>) intent
							.getSerializableExtra("snaps");
					// An empty page ends paging and any pull refresh; the empty text shows only if
					// nothing is on screen.
					if (loadedSnaps == null || loadedSnaps.isEmpty()) {
						adapter.hideLoading();
						mPullToRefreshing = false;

						if (snaps.isEmpty()) {
							show(emptyTextView);
							hide(snapsList, loadingLayout);
						}
						return;
					}

					show(snapsList);
					hide(emptyTextView, loadingLayout);

					// A reload result replaces the cache (AsyncCacheSnaps clears, then inserts),
					// while a paging result is added to it.
					if (mPullToRefreshing) {
						hideNewPostPrompt();
						snaps.clear();
						adapter.setIncludeLoadMore(true);
						mPullToRefreshing = false;
						new AsyncCacheSnaps(getActivity(), loadedSnaps)
								.execute("");

					} else {
						new AsyncAppendCache(getActivity(), loadedSnaps)
								.execute("");
					}

					// Merge by ID: with shown IDs 5, 4 and loaded IDs 6, 5, only 6 is added, and
					// the sort then yields 6, 5, 4 by timestamp.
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

					// A missing extra counts as more pages available.
					hasMore = intent.getBooleanExtra(
							"hasMore", true);
					if (!hasMore) {
						adapter.hideLoading();
					}

					adapter.notifyDataSetChanged();
				}
				break;
			case ACTION_SHOW_PROMPT_NEW_POSTS:
				if (adapter != null) {
					swipeLayout.setRefreshing(false);

					final ArrayList<Snap> loadedSnaps = (ArrayList<Snap>) intent
							.getSerializableExtra("snaps");
					if (loadedSnaps == null || loadedSnaps.isEmpty()) {
						return;
					}

					// Only the first IDs are compared: if the newest fetched snap is already the
					// newest shown, nothing is new.
					if (!snaps.isEmpty() && snaps.get(0).ID == loadedSnaps.get(0).ID) {
						// On user view, fresh content == the content
						hideNewPostPrompt();
					} else {
						// The count runs off the UI thread on a copy, so later changes to snaps
						// cannot disturb it.
						new AsyncCalculateNewPost(new ArrayList<Snap>(snaps), loadedSnaps,
								tvNewPost).execute();

						// Tapping the prompt merges this result exactly as a paging result would;
						// each broadcast sets a new listener, so the latest fetch is the one
						// merged.
						tvNewPost.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (loadedSnaps == null || loadedSnaps.isEmpty()) {
									adapter.hideLoading();
									if (snaps.isEmpty()) {
										show(emptyTextView);
										hide(snapsList, loadingLayout);
									}
									return;
								}

								show(snapsList);
								hide(emptyTextView, loadingLayout);

								if (mPullToRefreshing) {
									snaps.clear();
									adapter.setIncludeLoadMore(true);
									mPullToRefreshing = false;
									new AsyncCacheSnaps(getActivity(),
											loadedSnaps).execute("");

								} else {
									new AsyncAppendCache(getActivity(),
											loadedSnaps).execute("");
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

								Collections.sort(snaps,
										new SnapsTimeComparator());

								hasMore = intent.getBooleanExtra(
										"hasMore", true);
								if (!hasMore) {
									adapter.hideLoading();
								}

								adapter.notifyDataSetChanged();

								// After merging, the prompt is hidden and the list scrolls back to
								// the newest post.
								hideNewPostPrompt();
								if (snapsList != null) {
									snapsList.smoothScrollToPosition(0);
								}
							}

						});

					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Both helpers take any number of views; each view must be non-null.
	 */
	private void hide(View... views) {
		for (View view : views) {
			view.setVisibility(View.GONE);
		}
	}

	private void show(View... views) {
		for (View view : views) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cached snaps are shown at once if there are any, then a fresh first page is always requested
	 * with Long.MAX_VALUE as the cursor, and the result replaces the list.
	 */
	public void requestNewSetOfComplaints() {
		List<Snap> cachedSnaps = Database.getCachedRecentComplaints(getActivity());
		if(cachedSnaps.size() > 0) {
			show(snapsList);
			hide (emptyTextView, loadingLayout);
			snaps.clear();
			snaps.addAll(cachedSnaps);
			adapter.notifyDataSetChanged();
		}
		
		mPullToRefreshing = true;
	    swipeLayout.setRefreshing(true);
		long currentTime = Long.MAX_VALUE;
		
		new AsyncRequestOlderSnaps(getActivity(), currentTime, true).execute("");
	}

	/**
	 * Pages backwards from the oldest shown timestamp, the last entry since the list is
	 * newest-first; with nothing shown no request is made.
	 */
	@Override
	public void requestMore() {
		if (snaps == null || snaps.isEmpty()) {
			return;
		}

		long oldestTimeShown = snaps.get(snaps.size() - 1).Timestamp;

		new AsyncRequestOlderSnaps(getActivity(), oldestTimeShown, true).execute("");

	}

	@Override
	public void onRefresh() {
		mPullToRefreshing = true;

		long currentTime = Long.MAX_VALUE;
		new AsyncRequestOlderSnaps(getActivity(), currentTime, true).execute("");
	}

	@Override
	public void scrollToTop() {
		if (snapsList != null) {
			snapsList.setSelectionAfterHeaderView();
		}
	}

	/**
	 * The first resume after creation does nothing; a later one sends a request with false as the
	 * last argument.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!isForeground) {
			new AsyncRequestOlderSnaps(getActivity(), Long.MAX_VALUE, false).execute("");
			isForeground = true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (isForeground) {
			isForeground = false;
		}
	}

	/**
	 * Sorts newest first: for timestamps 200 and 100, compareTo gives 1, negated to -1, so 200
	 * comes first. Comparing boxed Longs avoids the overflow a subtraction could cause.
	 */
	public class SnapsTimeComparator implements Comparator<Snap> {
		public int compare(Snap s1, Snap s2) {
			Long s1Time = s1.Timestamp;
			Long s2Time = s2.Timestamp;
			return (s1Time.compareTo(s2Time)) * -1;
		}
	}

	private class AsyncCalculateNewPost extends
			AsyncTask<List<Snap>, Integer, Integer> {
		List<Snap> currentSnaps;
		List<Snap> newSnaps;
		TextView tvNewPost;

		public AsyncCalculateNewPost(List<Snap> currentSnaps,
				List<Snap> newSnaps, TextView tvNewPost) {
			this.currentSnaps = currentSnaps;
			this.newSnaps = newSnaps;
			this.tvNewPost = tvNewPost;
		}

		@Override
		protected Integer doInBackground(List<Snap>... params) {

			int i = 0;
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
			// 0 hides the prompt, 1 uses the singular, 2 to 10 show the number, and 11 or more
			// show "10+".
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

	private void hideNewPostPrompt() {
		/**
		 * Only hide the prompt when it is shown and not already being hidden.
		 */
		if (!mAnimatingToTop && mWarnerIsAtTop) {
			// Runs scale_down and, once it ends, hides the prompt and clears its text.
			Animation anim = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.scale_down);
			anim.setAnimationListener(new Animation.AnimationListener() {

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

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					mAnimatingToTop = true;
					System.out.println("Moving to top");
				}
			});
			tvNewPost.startAnimation(anim);
		}
	}

	private void showNewPostPrompt() {
		/**
		 * Only show the prompt when it is hidden and not already being shown.
		 */
		if (!mAnimatingToBottom && !mWarnerIsAtTop) {
			// The prompt must be visible before its scale_up animation can be seen.
			if (tvNewPost.getVisibility() == View.GONE) {
				tvNewPost.setVisibility(View.VISIBLE);
				tvNewPost.setText("");
			}
			Animation anim = AnimationUtils.loadAnimation(getActivity()
					.getApplicationContext(), R.anim.scale_up);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					mAnimatingToBottom = false;
					mWarnerIsAtTop = true;
					System.out.println("Stopped at top");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					mAnimatingToBottom = true;
					System.out.println("Moving to bottom");
				}
			});
			tvNewPost.startAnimation(anim);
		}
	}

	/**
	 * Adds snaps to the cache without clearing it, used for paged results.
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
			Database.insertRecentSnapsCache(context, newSnaps);
			return null;
		}
	}

	/**
	 * Clears and then refills the cache; in the reverse order the fresh rows would be deleted.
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
			Database.removeRecentSnapsCache(context);
			Database.insertRecentSnapsCache(context, newSnaps);
			return null;
		}

	}
}
