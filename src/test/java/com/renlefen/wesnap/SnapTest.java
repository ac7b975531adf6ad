/*
 * Exercises one snap as alice sees it: opening it from the home grid or from a push notification,
 * likes on the snap and on comments, writing, paging and deleting comments, editing or deleting
 * her own post, and reporting or saving someone else's photo. groupWithSnap seeds the group and
 * the snap and fills the bob and group fields that server, likes and the likers test read
 * afterwards, so each test calls it first. feed, tap and openSnap walk home grid, GroupSnapsView
 * and SnapDetails in that order, while choose, answer and photoOption drive the app's dialogs.
 * Server state is checked by fetching the snap or its comments as bob.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.renlefen.wesnap.apiobject.*;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

/** A snap reached through the home grid and its group feed; likes, comments, editing, reporting, saving. */
public class SnapTest extends AppTest {
	/**
	 * bob's auth key, set by groupWithSnap; server and likes make their queries as bob.
	 */
	private String bob;
	/**
	 * Id of the seeded group, used when more members are added.
	 */
	private long group;

	/** alice (signed in) and bob share a group; the snap "Sunset" is posted there by author (bob unless given). */
	private long groupWithSnap(String... author) {
		signIn("alice", "Alice");
		bob = register("bob", "Bob").user.AuthKey;
		GroupForm g = new GroupForm();
		g.name = "Trip";
		g.auth = bob;
		g.add = new GroupMember();
		// bob creates the group, and alice is its only added member.
		g.add.ws = Arrays.asList("alice");
		group = api("/api/group/create", g).groupId;
		SnapForm f = new SnapForm();
		// Only the first author argument is used; with none, bob posts.
		f.auth = author.length > 0 ? authOf(author[0]) : bob;
		f.groupId = group;
		f.Title = "Sunset";
		// The edit test later checks that the mood changes while this frame id stays 25.
		f.MoodId = 2;
		f.FrameId = 25;
		f.ImageURL = "https://photo-storage.example/defaults/sunset.jpg";
		return api("/api/snap/create", f).snap.ID;
	}

	private static void like(String auth, long snap) {
		Opinion o = new Opinion();
		o.auth = auth;
		o.snapId = snap;
		o.respond = Opinion.SUPPORT;
		api("/api/snap/support", o);
	}

	private static long comment(String auth, long snap, String msg) {
		CommentForm f = new CommentForm();
		f.auth = auth;
		f.snapId = snap;
		f.msg = msg;
		return api("/api/snap/comment", f).commentId;
	}

	/** The snap as the server gives it to bob (null once it is gone). */
	private Snap server(long snap) {
		return api("/api/snap?id=" + snap + "&auth=" + bob, null).snap;
	}

	/** From the app's start: the home grid's first tile opens the group feed; returns its list once it shows a photo. */
	private ListView feed() {
		Main main = launch();
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The test waits for more than one tile before tapping the first.
		waitFor(() -> grid.getChildCount() > 1);
		grid.getChildAt(0).performClick();
		ListView list = (ListView) open(main, GroupSnapsView.class).findViewById(R.id.lvSnaps);
		// The row counts as ready only once its photo view exists.
		waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.complaintImage) != null);
		return list;
	}

	private static View photo(ListView feed) {
		return feed.getChildAt(0).findViewById(R.id.complaintImage);
	}

	/** Taps the feed's top photo and waits for SnapDetails to show the server's details. */
	private static SnapDetails tap(View photo) {
		photo.performClick();
		// Runs main-looper tasks posted up to half a second ahead, so delayed handling of the tap
		// happens before SnapDetails is looked for.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		return loaded(open((Activity) photo.getContext(), SnapDetails.class));
	}

	private static SnapDetails loaded(SnapDetails d) {
		// The match on "Comment" covers both "1 Comment" and "11 Comments".
		waitFor(() -> text(d, R.id.commentsCountButton).contains("Comment"));
		return d;
	}

	private SnapDetails openSnap() {
		return tap(photo(feed()));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks the option with this label in the app's latest CustomPopupDialog. */
	private static void choose(String label) {
		// Options are scanned in order; children that are not TextViews are skipped, and the test
		// fails if no label matches.
		ViewGroup options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llOptions);
		for (int i = 0; i < options.getChildCount(); i++)
			if (options.getChildAt(i) instanceof TextView && ((TextView) options.getChildAt(i)).getText().toString().equals(label)) {
				options.getChildAt(i).performClick();
				return;
			}
		fail("no option " + label);
	}

	/** Waits for an AlertDialog with this message and presses one of its buttons. */
	private static void answer(String message, int button) {
		// String.valueOf turns a missing message into "null" instead of throwing; the dialog
		// appears only after an asynchronous call, hence the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets the button's handler run before the caller goes on.
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses the photo and picks an entry of "Photo Options". */
	private static void photoOption(SnapDetails d, int label) {
		d.findViewById(R.id.complaintPhotoImageView).performLongClick();
		choose(d.getString(label));
	}

	private static void pull(View scroll) {
		// Synthesizes a 150 ms drag from y=100 down to y=400 (down, two moves, up), a 300 px pull
		// that starts the swipe container's refresh.
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	/** Opens "N Comments" (more than 6) in SnapComments and waits for its first page. */
	private static SnapComments allComments(SnapDetails d, int rows) {
		d.findViewById(R.id.commentsCountButton).performClick();
		SnapComments c = open(d, SnapComments.class);
		ListView list = (ListView) c.findViewById(R.id.commentList);
		// rows is the adapter count expected once the first page has loaded.
		waitFor(() -> list.getAdapter().getCount() == rows);
		return c;
	}

	@Test
	public void viewSnapFromFeedAndPollForComments() {
		long snap = groupWithSnap();
		like(bob, snap);
		comment(bob, snap, "Golden hour");
		SnapDetails d = openSnap();
		assertEquals("Sunset", text(d, R.id.complaint_title));
		assertEquals("Bob", text(d, R.id.userNicknameTextView));
		assertEquals("1 Like", text(d, R.id.supportCountButton));
		assertEquals("1 View", text(d, R.id.viewCountTextView));
		assertEquals("1 Comment", text(d, R.id.commentsCountButton));
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.filterLayout)).getChildCount());
		ImageView face = (ImageView) d.findViewById(R.id.userPhotoImageView1);
		// The author's face no longer being the default resource shows that the photo loaded.
		waitFor(() -> shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_photo);
		ViewGroup comments = (ViewGroup) d.findViewById(R.id.commentsLayout);
		assertEquals("Golden hour", ((TextView) comments.getChildAt(0).findViewById(R.id.messageTextView)).getText().toString());

		comment(bob, snap, "Blue hour");
		// Advancing the clock by 10 seconds lets the screen's periodic comment check run and pick
		// up the new comment.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		waitFor(() -> comments.getChildCount() == 2);
	}

	@Test
	public void openSnapFromPushNotification() {
		long snap = groupWithSnap("alice");
		like(bob, snap);
		Notification liked = api("/api/user/notification?auth=" + authOf("alice"), null).NotificationList.get(0);
		// Marks the app as not in the foreground before the push arrives; the test then expects a
		// system notification in the manager.
		SherlockFragmentActivityController.isInForeground = false;
		Bundle push = new Bundle();
		push.putString("notification", GSON.toJson(liked));
		GoogleCloudMessaging.deliver(app, push);
		ShadowLooper.idleMainLooper();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification shown = shadowOf(nm).getAllNotifications().get(0);
		// SnapDetails is built from the intent inside the notification's pending intent, as a tap
		// on the notification would start it.
		SnapDetails d = loaded(Robolectric.buildActivity(SnapDetails.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get());
		assertEquals("Sunset", text(d, R.id.complaint_title));
		assertEquals("1 Like", text(d, R.id.supportCountButton));
	}

	@Test
	public void likersListIsPagedAfterPullToRefresh() {
		long snap = groupWithSnap();
		SnapDetails d = openSnap();
		d.findViewById(R.id.supportCountButton).performClick();
		// With no likes, tapping the count only shows a toast.
		assertEquals(d.getString(R.string.no_support_yet), ShadowToast.getTextOfLatestToast());

		GroupMemberInvitationForm f = new GroupMemberInvitationForm();
		f.groupId = group;
		f.auth = bob;
		f.add = new GroupMember();
		f.add.ws = new ArrayList<String>();
		for (int i = 0; i < 21; i++)
			f.add.ws.add(register("fan" + i, "Fan " + i).user.Username);
		api("/api/group/add", f);
		for (String fan : f.add.ws)
			like(authOf(fan), snap);
		// The open screen shows the 21 new likes only after a pull-to-refresh.
		pull(d.findViewById(R.id.swipe_container));
		waitFor(() -> text(d, R.id.supportCountButton).equals("21 Likes"));

		d.findViewById(R.id.supportCountButton).performClick();
		ListView likers = (ListView) open(d, SnapSupport.class).findViewById(R.id.lvLikers);
		// 21 rows are 20 likers plus the loading row; selecting row 20 fetches the next page,
		// after which row 20 is an ordinary row holding the 21st liker, "Fan 0".
		waitFor(() -> likers.getAdapter().getCount() == 21);
		likers.setSelection(20);
		waitFor(() -> likers.getAdapter().getCount() == 21 && likers.getAdapter().getItemViewType(20) == 0);
		assertEquals("Fan 0", ((Popularity) likers.getAdapter().getItem(20)).User.Name);
	}

	@Test
	public void likeFromFeedThenUnlikeInSnap() {
		long snap = groupWithSnap();
		View photo = photo(feed());
		// A long press on a feed photo likes the snap.
		photo.performLongClick();
		waitFor(() -> server(snap).CountSupport == 1);
		SnapDetails d = tap(photo);
		CompoundButton likeButton = (CompoundButton) d.findViewById(R.id.supportButton);
		assertTrue(likeButton.isChecked());
		assertEquals("1 Like", text(d, R.id.supportCountButton));
		likeButton.performClick();
		// The count changes at once, before the server confirms the unlike.
		assertEquals("0 Likes", text(d, R.id.supportCountButton));
		waitFor(() -> server(snap).CountSupport == 0);
	}

	@Test
	public void likeWithStaleLoginRollsBackAndAsksToLogIn() {
		long snap = groupWithSnap();
		SnapDetails d = openSnap();
		// A stale auth key makes the server reject the like, so the screen must undo its
		// optimistic change and ask for a login.
		AccountUtil.updateDetail(app, "auth_key", "stale");
		CompoundButton likeButton = (CompoundButton) d.findViewById(R.id.supportButton);
		likeButton.performClick();
		waitFor(() -> !likeButton.isChecked());
		assertEquals("0 Likes", text(d, R.id.supportCountButton));
		assertEquals(d.getString(R.string.login_required), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogText)).getText().toString());
		assertEquals(0, server(snap).CountSupport);
	}

	@Test
	public void commentWithMentionAsWrittenAndBlankRefused() {
		long snap = groupWithSnap();
		SnapDetails d = openSnap();
		TextView box = (TextView) d.findViewById(R.id.commentEditText);
		ViewGroup comments = (ViewGroup) d.findViewById(R.id.commentsLayout);
		// A whitespace-only comment is refused and adds no row.
		box.setText("   ");
		d.findViewById(R.id.postButton).performClick();
		assertEquals(0, comments.getChildCount());
		box.setText("Lovely @bob");
		d.findViewById(R.id.postButton).performClick();
		assertEquals(1, comments.getChildCount());
		assertEquals("1 Comment", text(d, R.id.commentsCountButton));
		waitFor(() -> server(snap).CountComment == 1);
		// The mention is stored exactly as written.
		assertEquals("Lovely @bob", server(snap).Comments.get(0).msg);
	}

	@Test
	public void allCommentsLoadOlderOnesAndTakeANewOne() {
		long snap = groupWithSnap();
		for (int i = 0; i < 11; i++)
			comment(bob, snap, "c" + i);
		SnapDetails d = openSnap();
		assertEquals("11 Comments", text(d, R.id.commentsCountButton));
		// 11 rows on the first page; tapping the top row loads older comments, after which the 11
		// rows start with the oldest, "c0".
		SnapComments c = allComments(d, 11);
		ListView list = (ListView) c.findViewById(R.id.commentList);
		list.setSelection(0);
		ShadowLooper.idleMainLooper();
		list.getChildAt(0).performClick();
		waitFor(() -> list.getAdapter().getCount() == 11 && ((Comment) list.getAdapter().getItem(0)).msg.equals("c0"));

		((TextView) c.findViewById(R.id.commentEditText)).setText("Me too");
		c.findViewById(R.id.postButton).performClick();
		// The new comment appears at once; the server count catches up asynchronously.
		assertEquals(12, list.getAdapter().getCount());
		waitFor(() -> server(snap).CountComment == 12);
	}

	@Test
	public void deleteOwnCommentAndFailWhenAlreadyGone() {
		long snap = groupWithSnap();
		String alice = authOf("alice");
		comment(alice, snap, "First");
		long second = comment(alice, snap, "Second");
		SnapDetails d = openSnap();
		Comment gone = new Comment();
		gone.auth = alice;
		gone.commentId = second;
		// The second comment is deleted on the server after the screen loaded, so the screen still
		// shows both.
		api("/api/comment/delete", gone);

		ViewGroup comments = (ViewGroup) d.findViewById(R.id.commentsLayout);
		comments.getChildAt(0).performLongClick();
		choose(d.getString(R.string.yes));
		assertEquals(1, comments.getChildCount());
		// Deleting row 0 ("First") leaves the server with no comments, while the local cache still
		// holds only the already deleted second one.
		waitFor(() -> server(snap).CountComment == 0 && Database.getCommentsCache(app, snap).size() == 1
				&& Database.getCommentsCache(app, snap).get(0).ID == second);

		comments.getChildAt(0).performLongClick();
		choose(d.getString(R.string.yes));
		// Deleting the second comment fails because the server no longer has it, and an error
		// dialog follows.
		waitFor(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogTitle)).getText().toString().equals(d.getString(R.string.error)));
	}

	@Test
	public void likeAndUnlikeACommentInAllComments() {
		long snap = groupWithSnap();
		for (int i = 0; i < 6; i++)
			comment(bob, snap, "c" + i);
		long last = comment(bob, snap, "c6");
		SnapComments c = allComments(openSnap(), 7);
		ListView list = (ListView) c.findViewById(R.id.commentList);
		// The last row holds the newest comment, c6, whose id is last.
		View heart = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.likeCommentTextView);
		// Android's own progress_circular view in the window is checked, which stays visible while
		// the like request is pending.
		View progress = c.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
		heart.performClick();
		assertEquals("1", ((TextView) heart).getText().toString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> likes(snap, last) == 1 && progress.getVisibility() == View.GONE);
		heart.performClick();
		assertEquals(View.VISIBLE, progress.getVisibility());
		waitFor(() -> likes(snap, last) == 0 && progress.getVisibility() == View.GONE);
	}

	private int likes(long snap, long commentId) {
		// Scans only the first 10 comments returned to bob, giving -1 if the id is not among them.
		for (Comment m : api("/api/comment?id=" + snap + "&limit=10&auth=" + bob, null).CommentList)
			if (m.ID == commentId) return m.likeCount;
		return -1;
	}

	/** EditPost's Done button, as the action bar shows it after the menu was rebuilt. */
	private static View done(EditPost e) {
		// Looks up the button from the window's decor view because it belongs to the action bar
		// rather than the content.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return e.getWindow().getDecorView().findViewById(R.id.button);
	}

	@Test
	public void editOwnPostTitleAndMood() {
		long snap = groupWithSnap("alice");
		ListView feed = feed();
		SnapDetails d = tap(photo(feed));
		photoOption(d, R.string.edit_post);
		EditPost e = open(d, EditPost.class);
		assertFalse(done(e).isEnabled());
		TextView title = null;
		ViewGroup pager = (ViewGroup) e.findViewById(R.id.filterViewPager);
		// Several pager pages each have a title view, so the one showing "Sunset" is chosen.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (((TextView) pager.getChildAt(i).findViewById(R.id.complaint_title)).getText().toString().equals("Sunset"))
				title = (TextView) pager.getChildAt(i).findViewById(R.id.complaint_title);
		// A blank title keeps Done disabled.
		title.setText("  ");
		assertFalse(done(e).isEnabled());
		title.setText("Sunrise");
		e.findViewById(R.id.ico_07_yummy).performClick();
		done(e).performClick();
		answer(e.getString(R.string.saved), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(e.isFinishing());
		// The test hands EditPost's result to SnapDetails itself so the details screen refreshes.
		shadowOf(d).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		waitFor(() -> text(d, R.id.complaint_title).equals("Sunrise"));
		assertEquals("Sunrise", server(snap).Title);
		assertEquals(7, server(snap).MoodId);
		assertEquals(25, server(snap).FrameId);
		ShadowLooper.idleMainLooper();
		// After an idle, the feed row shows the new title too.
		assertEquals("Sunrise", ((TextView) feed.getChildAt(0).findViewById(R.id.complaint_title)).getText().toString());
	}

	@Test
	public void deleteOwnPostLeavesTheFeed() {
		long snap = groupWithSnap("alice");
		ListView feed = feed();
		SnapDetails d = tap(photo(feed));
		photoOption(d, R.string.edit_post);
		EditPost e = open(d, EditPost.class);
		e.findViewById(R.id.delete_post).performClick();
		answer(e.getString(R.string.deletePost), AlertDialog.BUTTON_POSITIVE);
		answer(e.getString(R.string.done), AlertDialog.BUTTON_NEUTRAL);
		shadowOf(d).receiveResult(e.getIntent(), shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
		assertTrue(d.isFinishing());
		assertEquals(null, server(snap));
		// Subtracting the footer rows leaves 0, so no snap row remains in the feed.
		assertEquals(0, feed.getAdapter().getCount() - feed.getFooterViewsCount());
	}

	@Test
	public void reportSomeoneElsesPhotoWithOwnReason() throws Exception {
		long snap = groupWithSnap();
		SnapDetails d = openSnap();
		photoOption(d, R.string.report_photo);
		ReportPhoto r = open(d, ReportPhoto.class);
		ListView reasons = (ListView) r.findViewById(R.id.lvOptions);
		// Reason position 7 opens a dialog where the user types an own reason.
		reasons.performItemClick(reasons.getChildAt(7), 7, 7);
		android.app.Dialog own = ShadowDialog.getLatestDialog();
		((TextView) own.findViewById(R.id.etDetails)).setText("Stolen from me");
		own.findViewById(R.id.btnOk).performClick();
		waitFor(r::isFinishing);
		String sent = StandInServer.feedback();
		// sent is the assertion message, so a failure shows what the server recorded.
		assertTrue(sent, sent.contains("Snap " + snap + " reported: Stolen from me") && sent.contains("\"type\":\"Report\""));
	}

	@Test
	public void saveSomeoneElsesPhotoToTheDevice() {
		groupWithSnap();
		SnapDetails d = openSnap();
		ImageView image = (ImageView) d.findViewById(R.id.complaintPhotoImageView);
		// The image must be loaded before it can be saved.
		waitFor(() -> image.getDrawable() != null);
		photoOption(d, R.string.save_photo);
		assertEquals(d.getString(R.string.image_saved), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDialogText)).getText().toString());
		// The saved file goes to a WeSnap folder under the public Pictures directory, with a name
		// that starts with the snap's title.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WeSnap").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().startsWith("Sunset_") && saved[0].length() > 0);
	}
}
