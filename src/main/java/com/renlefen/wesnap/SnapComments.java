/*
 * Shows the comment thread of one snap, lets the user post to it, and keeps it current while the
 * screen is visible. The network work runs in AsyncRequestComments, AsyncRequestNewComments and
 * AsyncSubmitComment, whose results come back as local broadcasts to the four receivers registered
 * in onCreate. Every result is merged into the shared commentList, which the CommentsAdapter
 * renders in ascending timestamp order. A Handler polls for newer comments every refreshGap
 * milliseconds between onResume and onPause. Posted comments are added to the list at once and
 * removed again by their client timestamp if the submit broadcast reports a failure.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.CommentsAdapter;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Comment;
import com.renlefen.wesnap.apiobject.CommentForm;
import com.renlefen.wesnap.apiobject.User;
import com.renlefen.wesnap.asynctask.AsyncRequestComments;
import com.renlefen.wesnap.asynctask.AsyncRequestNewComments;
import com.renlefen.wesnap.asynctask.AsyncSubmitComment;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.widget.CustomFontButton;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SnapComments extends SherlockFragmentActivityController implements OnFocusChangeListener, OnClickListener {

	/**
	 * Page size for both the first load and each older-page load.
	 */
	private static final int COMMENTS_PER_LOAD = 10;

	private long snapId;
	private ListView listView;
	private CustomFontEditText commentEditText;
	private ProgressBar commentLoader;
	private CustomFontTextView commentEmptyTextView;
	private CustomFontButton postButton;

	/**
	 * The list object the adapter is built on in refreshView, so it is changed in place and then
	 * the adapter is notified.
	 */
	private List<Comment> commentList = new ArrayList<Comment>();
	private CommentsAdapter adapter;

	/**
	 * Polling interval in milliseconds.
	 */
	private int refreshGap = 10000;
	private Handler mHandler = new Handler();
	/**
	 * Reposts itself after each poll, so one post from onResume starts a loop that runs until
	 * onPause removes it.
	 */
	private Runnable newCommentChecker = new Runnable() {

		@Override
		public void run() {
			requestNewerComments();

			mHandler.postDelayed(newCommentChecker, refreshGap);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content view exists, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature((long) Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		snapId = getIntent().getLongExtra("snapId", 0L);

		// A missing extra reads as 0, so without a snap id the activity closes before it registers
		// any receiver or starts a request.
		if (snapId == 0) {
			finish();
			return;
		}

		// Comment pages, submit results, push notices and polled batches each arrive under their
		// own action string.
		registerLocalReceiver(commentsBroadcastReceiver, Comment.class.getSimpleName());
		registerLocalReceiver(submitCommentBroadcastReceiver, CommentForm.class.getSimpleName());
		registerLocalReceiver(newCommentBroadcastReceiver, "comment_updated");
		registerLocalReceiver(newCommentListBroadcastReceiver, "new_comment_list");

		setContentView(R.layout.activity_comment);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		assignInterfaceVariables();
		// Starts in the loading state and creates the adapter, so it must run after
		// assignInterfaceVariables.
		refreshView();

		// Request initial comments
		new AsyncRequestComments(this, snapId, COMMENTS_PER_LOAD, 0L).execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterLocalReceiver(commentsBroadcastReceiver);
		unregisterLocalReceiver(submitCommentBroadcastReceiver);
		unregisterLocalReceiver(newCommentBroadcastReceiver);
		unregisterLocalReceiver(newCommentListBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts the polling loop one interval after the screen becomes visible, not at once.
		mHandler.postDelayed(newCommentChecker, refreshGap);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the activity is not in the foreground.
		mHandler.removeCallbacks(newCommentChecker);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		return true;
	}

	private void postComment() {
		// Taken first so that the local comment and the submit task share the same timestamp; the
		// failure broadcast returns it to find the comment to remove.
		long tempTimestamp = System.currentTimeMillis();
		String authKey = AccountUtil.getDetail(this, "auth_key");
		// An empty auth key means no login, so the user is prompted and nothing is sent.
		if (authKey.equals("")) {
			Utility.promptUserToLogin(this);
		} else {
			try {
				// Input that is empty or only whitespace is ignored and the field is left as it
				// is.
				if (!commentEditText.getText().toString().trim().equals("")) {
					String inputComment = commentEditText.getText().toString().trim();

					// Save comment
					Comment newComment = new Comment();
					newComment.msg = inputComment;
					newComment.timestamp = tempTimestamp;
					newComment.User = new User();
					newComment.User.Name = AccountUtil.getDetail(this, "name");
					newComment.User.Username = AccountUtil.getDetail(this, "username");
					newComment.User.ProfilePictureURL = AccountUtil.getDetail(this, "image_url");

					if (commentList == null) {
						commentList = new ArrayList<Comment>();
					}
					// Added at the end before the server answers, so the user sees the comment at
					// once.
					commentList.add(newComment);

					// Show the comments
					populateComments(true, adapter.isShowingLoading());

					// Execute async process
					CommentForm cf = new CommentForm();
					cf.auth = authKey;
					cf.msg = inputComment;
					cf.snapId = snapId;
					// The newComment reference and tempTimestamp go to the task so the result can
					// be matched back to this entry.
					new AsyncSubmitComment(this, cf, snapId, tempTimestamp, newComment).execute("");
					showProcessing();

					commentEditText.setText("");
				}
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The hint is hidden while typing and restored when focus leaves the field.
		if (v == commentEditText) {
			if (hasFocus) {
				commentEditText.setHint(null);
			} else {
				commentEditText.setHint(getString(R.string.comment_hint));
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == postButton) {
			postComment();
		}
	}

	/**
	 * Uses the newest known timestamp (the last element, since the list is sorted ascending) as
	 * the point to fetch from; an empty list sends 1 so that all comments qualify.
	 */
	public void requestNewerComments() {

		if (snapId != 0 && commentList != null) {
			if (commentList.isEmpty()) {
				new AsyncRequestNewComments(this, snapId, 99, 1L).execute("");
			} else {
				new AsyncRequestNewComments(this, snapId, 99, commentList.get(commentList.size() - 1).timestamp).execute("");
			}
		}
	}

	/**
	 * Pages backwards using the oldest timestamp (the first element) as the cursor; nothing is
	 * requested until the first page has arrived.
	 */
	public void requestMoreComments() {
		if (commentList != null && !commentList.isEmpty()) {
			new AsyncRequestComments(this, snapId, COMMENTS_PER_LOAD, commentList.get(0).timestamp).execute("");
		}
	}

	/**
	 * userSentComment jumps to the newest comment; isShowingLoading sets whether the adapter shows
	 * its loading row for older pages.
	 */
	private void populateComments(boolean userSentComment, boolean isShowingLoading) {
		if (commentList != null && !commentList.isEmpty()) {
			hide(commentLoader, commentEmptyTextView);
			show(listView);

			if (adapter != null) {
				// Save the current scrollPosition
				int startingPosition = listView.getLastVisiblePosition() - listView.getFirstVisiblePosition();

				int startingOffset = listView.getCount() - 1 - startingPosition;
				View thisView = listView.getChildAt(startingPosition);
				int topOffset = 0;
				if (thisView != null) {
					topOffset = thisView.getTop();
				}

				boolean hasNotify = false;
				// The adapter's showLoading or hideLoading call counts as the refresh here, so
				// notifyDataSetChanged runs only when neither was called.
				if (isShowingLoading && !adapter.isShowingLoading()) {
					adapter.showLoading();
					hasNotify = true;
				}
				if (!isShowingLoading && adapter.isShowingLoading()) {
					adapter.hideLoading();
					hasNotify = true;
				}
				if (!hasNotify) {
					adapter.notifyDataSetChanged();
				}

				// Scroll to the previous position
				int goPosition = listView.getCount() - 1 - startingOffset;
				listView.setSelectionFromTop(goPosition, topOffset);
			}

			// Overrides the restored position so the user's own new comment is visible.
			if (userSentComment) {
				listView.setSelection(commentList.size() - 1);
			}
		} else {
			hide(commentLoader, listView);
			show(commentEmptyTextView);
		}
	}

	/**
	 * Matches the first comment with exactly this timestamp; if none matches, remove(null) leaves
	 * the list unchanged.
	 */
	private void removeCommentAtTimestamp(long timestamp) {

		Comment cmToRelease = null;
		for (Comment cm : commentList) {
			if (cm.timestamp == timestamp) {
				cmToRelease = cm;
				break;
			}
		}
		// Removal happens after the loop, because removing from an ArrayList while iterating over
		// it would throw.
		commentList.remove(cmToRelease);
	}

	/**
	 * Puts the screen into its initial loading state and binds the listeners and adapter; it
	 * relies on the views found by assignInterfaceVariables.
	 */
	private void refreshView() {
		hide(commentEmptyTextView, listView);
		show(commentLoader);

		postButton.setOnClickListener(this);

		dismissProcessing();
		commentEditText.setOnFocusChangeListener(this);

		adapter = new CommentsAdapter(this, commentList, false);
		listView.setAdapter(adapter);
	}

	private BroadcastReceiver commentsBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other snaps, or with no snap id, are ignored.
			int actionCode = intent.getIntExtra("actionCode", 0);
			long intentSnapId = intent.getLongExtra("snapId", 0L);
			if (intentSnapId != 0 && intentSnapId == snapId) {
				switch (actionCode) {
				case 1:
					ApiResponse response = (ApiResponse) intent.getSerializableExtra("apiResponse");
					if (response != null && response.CommentList != null) {
						if (!response.CommentList.isEmpty()) {
							// Older pages are appended and then sorted, which puts them at the
							// front of the list in ascending order.
							commentList.addAll(response.CommentList);
							Collections.sort(commentList, new CommentsComparator());

							// hasMore keeps the loading row visible for another page; a null value
							// is treated as false.
							if (response.hasMore != null) {
								populateComments(false, response.hasMore);
							} else {
								populateComments(false, false);
							}

						} else {
							// An empty page means nothing older remains, so the loading row is
							// removed and the view is redrawn, showing the empty text if no
							// comments exist.
							if (adapter != null) {
								adapter.hideLoading();
							}
							populateComments(false, false);
						}
					}
					break;
				case 2:
					// Code 2 redraws with the current loading state and adds no data, so an empty
					// list switches to the empty text.
					populateComments(false, adapter.isShowingLoading());
					break;
				}
			}
		}
	};

	private BroadcastReceiver submitCommentBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int actionCode = intent.getIntExtra("actionCode", 0);
			long broadcastSnapId = intent.getLongExtra("snapId", 0L);
			long broadcastTimestamp = intent.getLongExtra("timestamp", 0L);

			// Acts on any nonzero snap id. Code 0 only clears the progress indicator, code 1 shows
			// an error toast, code 2 asks for login; codes 1 and 2 also remove the optimistic
			// comment.
			if (broadcastSnapId != 0) {
				switch (actionCode) {
				case 0:
					dismissProcessing();
					break;
				case 1:
					dismissProcessing();
					Toast.makeText(SnapComments.this, getString(R.string.unable_to_submit_comment), Toast.LENGTH_SHORT).show();
					removeCommentAtTimestamp(broadcastTimestamp);
					adapter.notifyDataSetChanged();
					break;
				case 2:
					dismissProcessing();
					Utility.promptUserToLogin(SnapComments.this);
					removeCommentAtTimestamp(broadcastTimestamp);
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	private BroadcastReceiver newCommentBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			long intentSnapId = intent.getLongExtra("snapId", 0L);
			// A push notice for this snap triggers an immediate poll instead of waiting for the
			// next interval.
			if (intentSnapId == snapId) {
				requestNewerComments();
			}
		}
	};

	private BroadcastReceiver newCommentListBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			// This local shadows the field, so the comparison names the outer field explicitly.
			long snapId = intent.getLongExtra("snapId", 0L);
			if (snapId == SnapComments.this.snapId) {
				ArrayList<Comment> newCommentList = (ArrayList<Comment>) intent.getSerializableExtra("list");
				if (notNullAndNotEmpty(newCommentList)) {
					// Measured before the merge, so auto-scroll depends on where the user was, not
					// on the grown list.
					boolean scrollViewIsAtBottom = scrollViewIsAtBottom();
					boolean listIsModified = false;
					for (Comment newComment : newCommentList) {
						boolean existed = false;
						for (Comment comment : commentList) {
							// Matches by ID: a known comment only gets the server's timestamp,
							// which also replaces the local timestamp of an optimistically posted
							// one; unknown IDs are appended at the end without sorting.
							if (comment.ID == newComment.ID) {
								// Update the timestamp to new one.
								comment.timestamp = newComment.timestamp;
								existed = true;
							}
						}

						if (!existed) {
							commentList.add(newComment);
							listIsModified = true;
						}
					}

					if (listIsModified) {
						hide(commentLoader, commentEmptyTextView);
						show(listView);
						adapter.notifyDataSetChanged();
						if (scrollViewIsAtBottom) {
							// Scroll to bottom
							listView.post(new Runnable() {
								public void run() {
									listView.setSelection(commentList.size() - 1);
								}
							});
						}
					}
				}
			}
		}
	};

	private void assignInterfaceVariables() {
		listView = (ListView) findViewById(R.id.commentList);
		commentEditText = (CustomFontEditText) findViewById(R.id.commentEditText);
		commentLoader = (ProgressBar) findViewById(R.id.commentLoader);
		commentEmptyTextView = (CustomFontTextView) findViewById(R.id.commentEmptyTextView);
		postButton = (CustomFontButton) findViewById(R.id.postButton);
	}

	private boolean scrollViewIsAtBottom() {
		// True when there is no list, no rows, or the last visible row is one of the final four.
		// Example: with 20 rows, a last visible position of 16 to 19 counts as the bottom.
		return (listView == null || listView.getAdapter().getCount() == 0 || listView.getLastVisiblePosition() > listView.getAdapter().getCount() - 5);
	}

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

	public class CommentsComparator implements Comparator<Comment> {

		@Override
		public int compare(Comment c1, Comment c2) {
			// Sorts in ascending timestamp order. It compares the values instead of subtracting
			// them, so large gaps between long values cannot wrap when narrowed to int.
			return c1.timestamp > c2.timestamp ? 1 : (c1.timestamp == c2.timestamp ? 0 : -1);
		}
	}

	/**
	 * These match the actionCode values 1 and 2 that commentsBroadcastReceiver handles.
	 */
	public static final int ACTION_REFRESH = 1;
	public static final int ACTION_FAIL = 2;

	/**
	 * Sets both the platform and the ActionBarSherlock indeterminate indicators, so it works on
	 * either action bar.
	 */
	public void showProcessing() {
		setProgressBarIndeterminateVisibility(Boolean.TRUE);
		setSupportProgressBarIndeterminateVisibility(Boolean.TRUE);
	}

	public void dismissProcessing() {
		setProgressBarIndeterminateVisibility(Boolean.FALSE);
		setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);
	}
}
