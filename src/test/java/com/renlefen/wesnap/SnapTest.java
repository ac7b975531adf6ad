package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.GroupForm;
import com.renlefen.wesnap.apiobject.GroupMember;
import com.renlefen.wesnap.apiobject.SnapForm;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 23-33: a snap opened from the group feed, its likes and comments, editing and reporting it. */
public class SnapTest extends AppTest {
	private String bob;
	private long group;

	/** alice (signed in) and bob share a group; bob has posted "Sunset". Returns its id. */
	private long groupWithSnap() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		bob = authOf("bob");
		GroupForm g = new GroupForm();
		g.name = "Trip";
		g.auth = bob;
		g.add = new GroupMember();
		g.add.ws = Arrays.asList("alice");
		group = api("/api/group/create", g).groupId;
		return post(bob, "Sunset");
	}

	private long post(String auth, String title) {
		SnapForm f = new SnapForm();
		f.auth = auth;
		f.groupId = group;
		f.Title = title;
		f.MoodId = 2;
		f.ImageURL = "https://photo-storage.example/defaults/sunset.jpg";
		return api("/api/snap/create", f).snap.ID;
	}

	/** From the app's start: the home grid's first tile, the group feed, the top photo. */
	private SnapDetails openSnap() {
		Main main = launch();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() > 1);
		grid.getChildAt(0).performClick();
		GroupSnapsView feed = open(main, GroupSnapsView.class);
		ListView list = (ListView) feed.findViewById(R.id.lvSnaps);
		waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.complaintImage) != null);
		list.getChildAt(0).findViewById(R.id.complaintImage).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		SnapDetails details = open(feed, SnapDetails.class);
		View loading = details.findViewById(R.id.loadingLayout);
		waitFor(() -> loading.getVisibility() == View.GONE);
		return details;
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void viewSnap() {
		groupWithSnap();
		SnapDetails d = openSnap();
		assertEquals("Sunset", text(d, R.id.complaint_title));
	}
}
