/*
 * Checks the notification list that NotificationActivity fetches from the server, and how GCM
 * pushes are handled. Tests create server-side events through the API helpers, open the list from
 * Main's menu or deliver a push built from the newest server notification, then check list rows,
 * the intents that rows start, posted system notifications and the unread count. Tests that expect
 * a posted system notification first set SherlockFragmentActivityController.isInForeground to
 * false.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlefen.wesnap.apiobject.CommentForm;
import com.renlefen.wesnap.apiobject.ContactsUpload;
import com.renlefen.wesnap.apiobject.Opinion;
import com.renlefen.wesnap.apiobject.RemoveUserForm;
import com.renlefen.wesnap.util.AccountUtil;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import standin.StandInServer;

/** The notification list from the server, and pushes from GCM. */
public class NotificationTest extends AppTest {

	private static void like(String user, long snap) {
		Opinion o = new Opinion();
		o.auth = authOf(user);
		o.snapId = snap;
		// Opinion.SUPPORT is the response that the list then shows as a like.
		o.respond = Opinion.SUPPORT;
		api("/api/snap/support", o);
	}

	private static void comment(String user, long snap, String msg) {
		CommentForm c = new CommentForm();
		c.auth = authOf(user);
		c.snapId = snap;
		c.msg = msg;
		api("/api/snap/comment", c);
	}

	/** The newest of user's server notifications, as the extras of a GCM message. */
	private static Bundle latest(String user) {
		Bundle extras = new Bundle();
		// Index 0 is taken as the newest; it is serialised with GSON under the "notification" key,
		// which is the shape the push handling here reads.
		extras.putString("notification", GSON.toJson(api("/api/user/notification?auth=" + authOf(user), null).NotificationList.get(0)));
		return extras;
	}

	private void push(Bundle extras) {
		GoogleCloudMessaging.deliver(app, extras);
		// Idling the main looper runs the work that the push handling posted there before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationActivity openList(Main main) {
		main.findViewById(R.id.tbMoreButton).performClick();
		main.findViewById(R.id.btnMenu_notification).performClick();
		return open(main, NotificationActivity.class);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void listShowsServerNotificationsAndOpensWhatTheyPointTo() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		long snap = snap("alice", null, "Secret", "bob");
		like("bob", snap);
		ContactsUpload request = new ContactsUpload();
		request.auth = authOf("bob");
		request.username = "alice";
		api("/api/user/friend", request);
		long family = group("bob", "Family", "alice");

		NotificationActivity list = openList(launch());
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.llNotificationsContainer);
		// Three events (like, friend, group) give three rows, newest first: the group at 0, the
		// friend at 1, the like at 2.
		waitFor(() -> rows.getChildCount() == 3);
		assertTrue(shows(rows.getChildAt(2), "Bob liked your snap \"Secret\""));
		rows.getChildAt(0).performClick();
		// Each row starts the screen for its target, carrying the group id, the username or the
		// snap id.
		assertEquals(family, open(list, GroupSnaps.class).getIntent().getLongExtra("extra_group_id", 0));
		rows.getChildAt(1).performClick();
		assertEquals("bob", open(list, ProfileActivity.class).getIntent().getStringExtra("username"));
		rows.getChildAt(2).performClick();
		assertEquals(snap, open(list, SnapDetails.class).getIntent().getLongExtra("snapId", 0));
	}

	@Test
	public void followedAndJoinedRowsOpenTheProfileByUsername() {
		signIn("alice", "Alice");
		register("bob", "Bob Brown");
		api("/api/user/follow", FriendsTest.contact(authOf("bob"), "alice"));
		ContactsUpload invite = FriendsTest.contact(authOf("alice"), null);
		invite.fb = new ArrayList<Long>(List.of(100004L));
		api("/api/user/follow", invite);
		FindFriendsTest.registerWithFacebook("mia", "fbtoken-100004-mia");

		NotificationActivity list = openList(launch());
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.llNotificationsContainer);
		// Two rows, newest first: mia joining at 0 and bob's follow at 1; both open the profile by
		// username.
		waitFor(() -> rows.getChildCount() == 2);
		rows.getChildAt(0).performClick();
		assertEquals("mia", open(list, ProfileActivity.class).getIntent().getStringExtra("username"));
		rows.getChildAt(1).performClick();
		assertEquals("bob", open(list, ProfileActivity.class).getIntent().getStringExtra("username"));
	}

	@Test
	public void removalsAreLeftOutAndTheCachedListStaysWhenTheServerFails() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		RemoveUserForm remove = new RemoveUserForm();
		remove.auth = authOf("bob");
		remove.groupId = group("bob", "Family", "alice");
		remove.username = "alice";
		// bob adds alice to Family and then removes her; the removal is left out, so one row is
		// expected.
		api("/api/group/remove", remove);
		Main main = launch();
		List<Intent> answers = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter(NotificationActivity.ACTION_UPDATE_NOTIFICATIONS));
		for (int i = 1; i <= 2; i++) {
			NotificationActivity list = openList(main);
			// A final copy of i for the lambda; each opening of the list must broadcast one
			// update, so the count rises to i.
			int answered = i;
			waitFor(() -> answers.size() == answered);
			assertEquals(1, ((LinearLayout) list.findViewById(R.id.llNotificationsContainer)).getChildCount());
			// After the first pass the server is reset, so the second opening must still show the
			// one cached row.
			StandInServer.reset();
		}
	}

	@Test
	public void namesAndMessagesWithDollarSignsShowAsWritten() {
		signIn("alice", "Alice");
		// The display name carries a dollar sign, and the row must show it literally.
		register("bob", "Ke$ha");
		long snap = snap("alice", null, "Secret", "bob");
		like("bob", snap);
		NotificationActivity list = openList(launch());
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.llNotificationsContainer);
		waitFor(() -> rows.getChildCount() == 1);
		assertTrue(shows(rows.getChildAt(0), "Ke$ha liked your snap \"Secret\""));

		// Off the foreground, the push posts a system notification (id 888) whose text names bob
		// by username and keeps "5$ each" as written.
		SherlockFragmentActivityController.isInForeground = false;
		comment("bob", snap, "5$ each");
		push(latest("alice"));
		assertEquals("bob commented on your snap: 5$ each", shadowOf(notifications().getNotification(888)).getContentText());
	}

	@Test
	public void pushWhileTheListIsOpenReloadsIt() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		long snap = snap("alice", null, "Secret", "bob");
		like("bob", snap);
		NotificationActivity list = openList(launch());
		LinearLayout rows = (LinearLayout) list.findViewById(R.id.llNotificationsContainer);
		waitFor(() -> rows.getChildCount() == 1);

		comment("bob", snap, "wow");
		// The list is open, so the push reloads it in place: the comment becomes row 0, there are
		// two rows, and no system notification is posted.
		push(latest("alice"));
		waitFor(() -> shows(rows.getChildAt(0), "Bob commented on your snap: wow"));
		assertEquals(2, rows.getChildCount());
		assertTrue(notifications().getAllNotifications().isEmpty());

		comment("bob", snap, "again");
		// The extras are built before the reset because latest() asks the server; the push after
		// the reset must leave both rows in place.
		Bundle extras = latest("alice");
		StandInServer.reset();
		push(extras);
		assertEquals(2, rows.getChildCount());
	}

	@Test
	public void pushInTheBackgroundPostsANotificationWithItsTargetAndRefreshesHome() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		long family = group("bob", "Family", "alice");
		Main main = launch();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// Two tiles mean the home grid has loaded before the app goes to the background.
		waitFor(() -> grid.getChildCount() == 2);
		SherlockFragmentActivityController.isInForeground = false; // the user leaves the app

		long snap = snap("bob", family, "Beach");
		push(latest("alice"));
		Notification n = notifications().getNotification(888);
		assertEquals("bob posted \"Beach\" in Family", shadowOf(n).getContentText());
		// The notification's content intent opens SnapDetails for the new snap.
		Intent target = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(SnapDetails.class.getName(), target.getComponent().getClassName());
		assertEquals(snap, target.getLongExtra("snapId", 0));
		// The push also refreshes home: the group tile shows one snap and the unread badge reads
		// 1.
		waitFor(() -> shows(grid.getAdapter().getView(0, null, grid), "1"));
		assertEquals("1", ((TextView) main.findViewById(R.id.tvNotifCount)).getText().toString());

		group("bob", "Work", "alice");
		push(latest("alice"));
		target = shadowOf(notifications().getNotification(888).contentIntent).getSavedIntent();
		// A group-add notification, unlike a snap post, points at Main.
		assertEquals(Main.class.getName(), target.getComponent().getClassName());
	}

	@Test
	public void switchedOffTypeIsCountedButNotShown() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		long snap = snap("alice", null, "Secret", "bob");
		Main main = launch();
		main.findViewById(R.id.tbMoreButton).performClick();
		main.findViewById(R.id.btnMenu_settings).performClick();
		open(main, Settings.class).findViewById(R.id.cbNotLike).performClick();
		SherlockFragmentActivityController.isInForeground = false;

		like("bob", snap);
		push(latest("alice"));
		assertTrue(notifications().getAllNotifications().isEmpty());
		// The switched-off like still raises the unread count to 1 but posts no notification.
		assertEquals(1, AccountUtil.getUnreadNotifCount(app));
	}
}
