/*
 * Checks the group feed that a home grid tile opens. openFeed seeds the server with a group and
 * bob's snaps, tapFirstGroup captures the intent the tile starts, and Robolectric builds
 * GroupSnapsView from that intent. The tests cover the first batch and the rest on scrolling,
 * refresh, the new-posts notice after a pause and resume, and the title bar member text.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A home grid tile opens the group's feed. */
public class GroupFeedTest extends AppTest {

	/**
	 * Id of the group openFeed creates, kept so tests can post more snaps to it later.
	 */
	private long family;

	/** Launches the app and taps the first tile of the home grid; returns the intent it started. */
	private Intent tapFirstGroup() {
		Main main = launch();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// Tapping waits until the grid has two children, so each caller must leave the grid at
		// that count.
		waitFor(() -> grid.getChildCount() == 2);
		grid.getChildAt(0).performClick();
		// The shadow only records the start, so callers build the activity from this intent
		// themselves.
		return shadowOf(main).getNextStartedActivity();
	}

	/** Signs in alice, makes bob's group Family with her and n of bob's snaps, and opens it from the home grid. */
	private ActivityController<GroupSnapsView> openFeed(int n) {
		signIn("alice", "Alice");
		register("bob", "Bob");
		family = group("bob", "Family", "alice");
		for (int i = 1; i <= n; i++) {
			snap("bob", family, "Snap " + i);
		}
		return Robolectric.buildActivity(GroupSnapsView.class, tapFirstGroup()).setup();
	}

	private static ListAdapter snaps(GroupSnapsView feed) {
		// The list's adapter wraps header or footer views, so counts come from the wrapped adapter
		// and leave those views out.
		return ((HeaderViewListAdapter) ((ListView) feed.findViewById(R.id.lvSnaps)).getAdapter()).getWrappedAdapter();
	}

	@Test
	public void tileOpensTheFeedWhichPagesAndRefreshes() {
		GroupSnapsView feed = openFeed(12).get();
		// Of 12 snaps, 11 load first, newest first. Selecting position 7 loads the last one, and
		// Snap 1 appears at position 11.
		waitFor(() -> snaps(feed).getCount() == 11);
		ListView list = (ListView) feed.findViewById(R.id.lvSnaps);
		assertTrue(shows(list.getChildAt(0), "Snap 12"));

		list.setSelection(7);
		waitFor(() -> snaps(feed).getCount() == 12);
		assertTrue(shows(snaps(feed).getView(11, null, list), "Snap 1"));

		snap("bob", family, "Snap 13");
		((GroupSnapsFragment) feed.getSupportFragmentManager().findFragmentById(R.id.flMenu)).onRefresh();
		waitFor(() -> shows(snaps(feed).getView(0, null, list), "Snap 13"));
	}

	@Test
	public void newPostsNoticeAppearsOnReturnAndShowsThemWhenTapped() {
		ActivityController<GroupSnapsView> c = openFeed(1);
		waitFor(() -> snaps(c.get()).getCount() == 1);
		c.pause();
		snap("bob", family, "Snap 2");
		snap("bob", family, "Snap 3");
		c.resume();
		TextView notice = (TextView) c.get().findViewById(R.id.tvNewPost);
		// Two snaps posted while the feed is paused give "2 new posts!" on resume. Tapping the
		// notice puts the newest, Snap 3, first.
		waitFor(() -> notice.getText().toString().equals("2 new posts!"));
		notice.performClick();
		assertTrue(shows(snaps(c.get()).getView(0, null, null), "Snap 3"));
	}

	@Test
	public void titleBarCallsMeYouWhenIAmTheOnlyMember() {
		signIn("alice", "Alice");
		group("alice", "Solo");
		GroupSnapsView feed = Robolectric.buildActivity(GroupSnapsView.class, tapFirstGroup()).setup().get();
		TextView members = (TextView) feed.findViewById(R.id.tvTitleGroupMembers);
		waitFor(() -> members.getText().toString().equals("You"));
	}
}
