/*
 * Drives Main's home grid against AppTest's server and checks its tiles, suggestions panel and
 * offline label. Tests read tiles straight from the grid's adapter, so assertions see the
 * adapter's data rather than laid-out children.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.CommentForm;
import com.renlefen.wesnap.asynctask.AsyncSyncGroups;
import com.renlefen.wesnap.database.Database;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import standin.StandInServer;

/** The home grid of my groups and the suggested groups. */
public class HomeGridTest extends AppTest {

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View tile(Main main, int i) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// A null convertView makes the adapter build a fresh view for position i, even before the
		// grid has laid out.
		return grid.getAdapter().getView(i, null, grid);
	}

	private static int tiles(Main main) {
		return ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount();
	}

	@Test
	public void gridShowsMyGroupsAndRefreshesWithCountsAndComments() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		long family = group("bob", "Family", "alice");
		Main main = launch();
		// One group gives two tiles, the group's own at position 0; its name "Family" shows
		// upper-cased.
		waitFor(() -> tiles(main) == 2);
		assertEquals("FAMILY", text(tile(main, 0), R.id.tvGroupName));
		assertEquals(View.GONE, main.findViewById(R.id.llRecommendations).getVisibility());

		long snap = snap("bob", family, "Beach");
		CommentForm c = new CommentForm();
		c.auth = authOf("bob");
		c.snapId = snap;
		c.msg = "nice";
		api("/api/snap/comment", c);
		// Called directly, as a swipe would be; the tile then shows the snap count and the comment
		// under the commenter's display name, not the username.
		main.onRefresh();
		waitFor(() -> text(tile(main, 0), R.id.tvSnapCount).equals("1"));
		assertEquals("Bob: nice", text(tile(main, 0), R.id.tvComment1));
	}

	@Test
	public void cachedGroupsStayWhenTheServerFails() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		group("bob", "Work", "alice");
		new AsyncSyncGroups(app).execute("");
		// The cache must be filled before the server is reset, so the next launch has groups to
		// show.
		waitFor(() -> Database.getCachedGroups(app).size() == 1);

		StandInServer.reset();
		Main main = launch();
		// Checked without waiting: the two tiles are there at launch from cached data, and the
		// cached group is still shown after the refresh against the reset server ends.
		assertEquals(2, tiles(main));
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
		waitFor(() -> !swipe.isRefreshing());
		assertEquals("WORK", text(tile(main, 0), R.id.tvGroupName));
	}

	@Test
	public void suggestedGroupOpensGroupCreationWithItsName() {
		signIn("alice", "Alice");
		Main main = launch();
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_container);
		waitFor(() -> !swipe.isRefreshing());
		// With no groups, the suggestions show once the first refresh ends.
		assertEquals(View.VISIBLE, main.findViewById(R.id.llRecommendations).getVisibility());
		main.findViewById(R.id.ivBtn_highSchool).performClick();
		AddGroup add = open(main, AddGroup.class);
		assertEquals("High School", text(add.getWindow().getDecorView(), R.id.etTitle));
	}

	@Test
	public void noInternetLabelSlidesInWhenOffline() {
		signIn("alice", "Alice");
		Main main = launch();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling a simulated second lets the label's slide-in finish at top margin 0.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View label = main.findViewById(R.id.tvNoInternetConnection);
		assertEquals(0, ((ViewGroup.MarginLayoutParams) label.getLayoutParams()).topMargin);
	}
}
