/*
 * Drives group creation and management: the member pickers, group details, renaming, the group
 * photo, adding members and leaving. Server state is arranged with api calls (befriend, group) and
 * read back through the group retrieve and notification endpoints. The private helpers do what
 * Robolectric does not do by itself. photoAndCrop answers the camera or gallery intent and then
 * the crop intent. picker builds the started picker activity, and returnResult feeds its result
 * back to the activity that started it. tap and dialogText press buttons on, and read the message
 * of, the app's CustomPopupDialog.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.Session;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.apiobject.Notification;
import com.renlefen.wesnap.apiobject.Registration;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomPopupDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Create a group, pick members, group details, rename, group photo, add members, leave. */
public class GroupTest extends AppTest {
	/**
	 * The image URL the server gives a group with no photo. It must match both before any upload
	 * and after the photo is removed.
	 */
	private static final String DEFAULT_ICON = "https://photo-storage.example/defaults/f2161676-e5a4-44f9-84d7-ca5ff8001729.jpg";

	@Test
	public void createGroupWithCameraIconAndMembers() throws Exception {
		signIn("alice", "Alice");
		befriend("alice", "bob", "Bob");
		// The Facebook session and token are set before launch, so the pickers also list Facebook
		// friends.
		connectFacebook();
		Main main = launch();
		main.findViewById(R.id.tbMoreButton).performClick();
		main.findViewById(R.id.btnMenu_newGroup).performClick();
		AddGroup add = open(main, AddGroup.class);
		((EditText) add.findViewById(R.id.etTitle)).setText("Trip");
		add.findViewById(R.id.ivGroupIcon).performClick();
		tap("Camera");
		photoAndCrop(add, true);
		pick(add, "Bob");
		add.findViewById(R.id.btnSave).performClick();
		waitFor(add::isFinishing);
		Group g = api("/api/group/retrieve?auth=" + authOf("bob"), null).GroupList.get(0);
		assertEquals("Trip", g.Name);
		// An icon taken with the camera is uploaded and stored under the uploads path.
		assertTrue(g.ImageURL, g.ImageURL.startsWith("https://photo-storage.example/uploads/"));
		// feed expects "TRIP", because the home tile and the title bar show the name in upper
		// case.
		feed(main, "TRIP");
	}

	@Test
	public void pickFriendsSearchAndInviteFacebookFriend() {
		signIn("alice", "Alice");
		befriend("alice", "bob", "Bob");
		Registration lena = new Registration();
		lena.setNewWs();
		lena.setNewFb();
		lena.ws.Username = "lena";
		lena.ws.Name = "Lena Fischer";
		lena.ws.Password = "secret";
		lena.fb.AccessToken = "fbtoken-100002-lena";
		// lena registers with both an app account and a Facebook account. The befriend call with a
		// null name then links her without registering her again.
		api("/api/login/register", lena);
		befriend("alice", "lena", null);
		befriend("alice", "carol", "Carol");
		connectFacebook();
		Main main = launch();
		main.findViewById(R.id.ivBtn_family).performClick();
		AddGroup add = open(main, AddGroup.class);
		assertEquals("Family", ((EditText) add.findViewById(R.id.etTitle)).getText().toString());
		AddGroupMember picker = picker(add, AddGroupMember.class);
		ListView list = (ListView) picker.findViewById(R.id.lvFriends);
		// Bob and Carol, with no Facebook, are both listed; Lena once, as an app friend
		assertEquals(Arrays.asList("Bob", "Carol", "Lena Fischer", "Mia Okafor", "Tomas Reyes"), names(list));
		// Headers sit on row 0 and row 3: three app users, then two Facebook users.
		assertEquals("WeSnap users (3) Facebook users (2)", header(list, 0) + " " + header(list, 3));
		((EditText) picker.findViewById(R.id.etSearchFriend)).setText("to");
		waitFor(() -> list.getAdapter().getCount() == 1);
		row(list, "Tomas Reyes").performClick();
		shadowOf(picker).clickMenuItem(R.id.addMember);
		returnResult(add, picker);
		assertEquals("Participants: (1/50)", text(add, R.id.tvParticipantCount));
		assertTrue(add.findViewById(R.id.btnSave).isEnabled());
	}

	@Test
	public void groupTitleAndMemberRules() {
		signIn("alice", "Alice");
		connectFacebook();
		Main main = launch();
		main.findViewById(R.id.tbMoreButton).performClick();
		main.findViewById(R.id.btnMenu_newGroup).performClick();
		AddGroup add = open(main, AddGroup.class);
		EditText title = (EditText) add.findViewById(R.id.etTitle);
		title.setText("A very long group name");
		// The title is cut to 20 characters; "A very long group na" is 20 characters long, so the
		// counter of characters left shows 0.
		assertEquals("A very long group na", title.getText().toString());
		assertEquals("0", text(add, R.id.tvCharCount));
		AddGroupMember picker = picker(add, AddGroupMember.class);
		shadowOf(picker).clickMenuItem(R.id.addMember);
		assertEquals(add.getString(R.string.please_pick_member), dialogText());
		// Adding with nothing picked shows please_pick_member, and the picker stays open.
		assertFalse(picker.isFinishing());
		pick(add, "Mia Okafor");
		title.setText("   ");
		add.findViewById(R.id.btnSave).performClick();
		// A title of spaces is rejected even though a member has been picked.
		assertEquals(add.getString(R.string.please_enter_group_title), dialogText());
	}

	@Test
	public void groupDetailsFromFeedTitleWithRefresh() {
		signIn("alice", "Alice");
		befriend("alice", "bob", "Bob");
		long id = group("alice", "Trip", "bob");
		GroupDetails details = details(feed(launch(), "TRIP"));
		assertEquals("TRIP", text(details, R.id.tvGroupName));
		assertEquals("2/50 members", text(details, R.id.tvGroupCapacity));
		ListView members = (ListView) details.findViewById(R.id.lvGroupDetails);
		// Only the admin row shows tvGroupAdmin. row throws when no row matches, so the bare call
		// for Bob asserts that he is listed.
		assertEquals(View.VISIBLE, row(members, "Alice").findViewById(R.id.tvGroupAdmin).getVisibility());
		row(members, "Bob");
		// The icon view's tag holds the URL of the image it shows.
		assertEquals(DEFAULT_ICON, details.findViewById(R.id.ivGroupIcon).getTag());
		register("carol", "Carol");
		// bob, a member, adds carol through the API. onRefresh must pick up the change and show
		// 3/50.
		api("/api/group/add", Map.of("auth", authOf("bob"), "groupId", id, "add", Map.of("ws", Arrays.asList("carol"))));
		details.onRefresh();
		waitFor(() -> text(details, R.id.tvGroupCapacity).equals("3/50 members"));
		row(members, "Carol");
	}

	@Test
	public void renameGroup() {
		signIn("alice", "Alice");
		befriend("alice", "bob", "Bob");
		group("alice", "Trip", "bob");
		Main main = launch();
		GroupSnapsView feed = feed(main, "TRIP");
		GroupDetails details = details(feed);
		details.findViewById(R.id.llEditGroup).performClick();
		GroupDetailsEdit edit = open(details, GroupDetailsEdit.class);
		EditText title = (EditText) edit.findViewById(R.id.etTitle);
		assertEquals("Trip", title.getText().toString());
		title.setText("Summer Trip");
		edit.findViewById(R.id.btnSave).performClick();
		waitFor(edit::isFinishing);
		// The new name must reach three places: the details, the home tile and the feed that is
		// still open. bob's newest notification has type 9 and carries the new name.
		waitFor(() -> text(details, R.id.tvGroupName).equals("SUMMER TRIP") && tile(main, "SUMMER TRIP") != null
				&& text(feed, R.id.tvTitleGroupName).equals("SUMMER TRIP"));
		Notification n = api("/api/user/notification?auth=" + authOf("bob"), null).NotificationList.get(0);
		assertEquals(9, n.TypeId);
		assertEquals("Summer Trip", n.GroupName);
	}

	@Test
	public void renameRules() {
		signIn("alice", "Alice");
		long id = group("alice", "Trip");
		GroupDetails details = details(feed(launch(), "TRIP"));
		details.findViewById(R.id.llEditGroup).performClick();
		GroupDetailsEdit edit = open(details, GroupDetailsEdit.class);
		EditText title = (EditText) edit.findViewById(R.id.etTitle);
		edit.findViewById(R.id.btnSave).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		// Saving the unchanged title shows no dialog and keeps the editor open.
		assertFalse(edit.isFinishing());
		title.setText("A very long group name");
		assertEquals("A very long group na", title.getText().toString());
		assertEquals("0", text(edit, R.id.tvCharCount));
		title.setText(" ");
		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(edit.getString(R.string.please_enter_group_title), dialogText());
		// None of the rejected edits reached the server.
		assertEquals("Trip", groupOf("alice", id).Name);
	}

	@Test
	public void changeAndRemoveGroupPhoto() throws Exception {
		signIn("alice", "Alice");
		long id = group("alice", "Trip");
		GroupDetails details = details(feed(launch(), "TRIP"));
		details.findViewById(R.id.llEdit).performClick();
		EditGroupPhotoActivity photo = open(details, EditGroupPhotoActivity.class);
		// Delete is disabled while the group still has the default photo.
		assertFalse(photo.findViewById(R.id.btnDeleteGroupPic).isEnabled());
		photo.findViewById(R.id.btnChooseFromGallery).performClick();
		photoAndCrop(photo, false);
		waitFor(photo::isFinishing);
		String uploaded = groupOf("alice", id).ImageURL;
		assertTrue(uploaded, uploaded.startsWith("https://photo-storage.example/uploads/"));
		// The details screen must pick up the new URL without an explicit refresh.
		waitFor(() -> uploaded.equals(details.getGroupDetails().Group.ImageURL));
		details.findViewById(R.id.llEdit).performClick();
		EditGroupPhotoActivity again = open(details, EditGroupPhotoActivity.class);
		assertTrue(again.findViewById(R.id.btnDeleteGroupPic).isEnabled());
		again.findViewById(R.id.btnDeleteGroupPic).performClick();
		waitFor(again::isFinishing);
		assertEquals(DEFAULT_ICON, groupOf("alice", id).ImageURL);
	}

	@Test
	public void addMembersToGroup() {
		signIn("alice", "Alice");
		befriend("alice", "bob", "Bob");
		befriend("alice", "carol", "Carol");
		group("alice", "Trip", "bob");
		GroupDetails details = details(feed(launch(), "TRIP"));
		GroupDetailsAddMember picker = picker(details, GroupDetailsAddMember.class);
		ListView list = (ListView) picker.findViewById(R.id.lvFriends);
		// bob is already a member, so only carol is offered.
		assertEquals(Arrays.asList("Carol"), names(list));
		assertEquals("WeSnap users (1)", header(list, 0));
		row(list, "Carol").performClick();
		shadowOf(picker).clickMenuItem(R.id.addMember);
		returnResult(details, picker);
		waitFor(() -> text(details, R.id.tvGroupCapacity).equals("3/50 members"));
		row((ListView) details.findViewById(R.id.lvGroupDetails), "Carol");
		// The added member gets a notification of type 7.
		assertEquals(7, api("/api/user/notification?auth=" + authOf("carol"), null).NotificationList.get(0).TypeId);
	}

	@Test
	public void removedFromGroupMeanwhile() {
		signIn("alice", "Alice");
		befriend("alice", "carol", "Carol");
		register("bob", "Bob");
		long id = group("bob", "Trip", "alice");
		GroupDetails details = details(feed(launch(), "TRIP"));
		// bob removes alice after the details have loaded. The add from the picker then fails with
		// unable_to_process_request and the picker stays open. A refresh fails with
		// fail_to_load_group, and OK closes the details.
		api("/api/group/remove", Map.of("auth", authOf("bob"), "groupId", id, "username", "alice"));
		GroupDetailsAddMember picker = picker(details, GroupDetailsAddMember.class);
		row((ListView) picker.findViewById(R.id.lvFriends), "Carol").performClick();
		shadowOf(picker).clickMenuItem(R.id.addMember);
		waitFor(() -> dialogText().equals(picker.getString(R.string.unable_to_process_request)));
		assertFalse(picker.isFinishing());
		details.onRefresh();
		waitFor(() -> dialogText().equals(details.getString(R.string.fail_to_load_group)));
		tap(details.getString(R.string.ok));
		assertTrue(details.isFinishing());
	}

	@Test
	public void lastMemberLeavingDeletesGroup() {
		signIn("alice", "Alice");
		group("alice", "Trip");
		Main main = launch();
		GroupSnapsView feed = feed(main, "TRIP");
		GroupDetails details = details(feed);
		details.findViewById(R.id.btnLeaveGroup).performClick();
		// alice is the only member, so leaving asks to delete the group permanently.
		assertEquals(details.getString(R.string.permanently_delete_group), dialogText());
		tap("Yes");
		// Yes must close both details and feed and remove the home tile, and the server must then
		// have no group left.
		waitFor(() -> details.isFinishing() && feed.isFinishing() && tile(main, "TRIP") == null);
		assertTrue(api("/api/group/retrieve?auth=" + authOf("alice"), null).GroupList.isEmpty());
	}

	/** other becomes a registered friend of me. */
	private static void befriend(String me, String other, String name) {
		// A null name skips registration for a user who already exists.
		if (name != null) {
			register(other, name);
		}
		// The request's status is not checked; only the approval's status must be 0.
		api("/api/user/friend", Map.of("auth", authOf(other), "username", me));
		assertEquals(0, api("/api/user/friend/approve", Map.of("auth", authOf(me), "username", other)).Status.Code);
	}

	private static Group groupOf(String user, long id) {
		// Returns null when user can no longer see group id, for example after a delete.
		for (Group g : api("/api/group/retrieve?auth=" + authOf(user), null).GroupList) {
			if (g.GroupId == id) {
				return g;
			}
		}
		return null;
	}

	/** What a Facebook sign-in leaves behind: the stand-in's session open and its token stored. */
	private void connectFacebook() {
		Session.openActiveSession(new ArrayList<String>());
		// Stores the session's token in the account details under facebook_access_token.
		AccountUtil.updateDetail(app, "facebook_access_token", Session.getActiveSession().getAccessToken());
	}

	/** Opens the feed of the home tile name once its title bar shows the group. */
	private static GroupSnapsView feed(Main main, String name) {
		waitFor(() -> tile(main, name) != null);
		tile(main, name).performClick();
		GroupSnapsView feed = open(main, GroupSnapsView.class);
		// The feed is returned only once its title bar shows the name.
		waitFor(() -> text(feed, R.id.tvTitleGroupName).equals(name));
		return feed;
	}

	/** The group's details, opened from its feed's title bar, once loaded. */
	private static GroupDetails details(GroupSnapsView feed) {
		feed.findViewById(R.id.llGroupInfo).performClick();
		GroupDetails details = open(feed, GroupDetails.class);
		// A non-null getGroupDetails means the group has finished loading.
		waitFor(() -> details.getGroupDetails() != null);
		return details;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The text of the CustomPopupDialog shown last ("" if the last dialog is another one). */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Returns "" for any other kind of dialog, so waits on dialogText simply keep polling.
		return d instanceof CustomPopupDialog ? ((TextView) d.findViewById(R.id.tvDialogText)).getText().toString() : "";
	}

	/** Clicks the button labelled label in the CustomPopupDialog shown last. */
	private static void tap(String label) {
		// Only direct children of llOptions are scanned, matched by exact text.
		LinearLayout options = (LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.llOptions);
		for (int i = 0; i < options.getChildCount(); i++) {
			View v = options.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Plays the camera (a JPEG written to EXTRA_OUTPUT) or the gallery, then the system crop (a Bitmap "data"). */
	private static void photoAndCrop(Activity a, boolean camera) throws Exception {
		IntentForResult source = shadowOf(a).getNextStartedActivityForResult();
		// For the camera, the JPEG is written to the path the app put in EXTRA_OUTPUT. For the
		// gallery, a temp file is written and its Uri is returned as the result data.
		File jpeg = camera ? new File(((Uri) source.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: File.createTempFile("picked", ".jpg");
		try (FileOutputStream f = new FileOutputStream(jpeg)) {
			// A 400x300 image is saved as JPEG at quality 90.
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		// The camera answers with null data, because the app already knows the output path.
		shadowOf(a).receiveResult(source.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(jpeg)));
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// The next started activity must be the system crop action. Its answer is a 300x300 bitmap
		// under the "data" extra.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, data);
	}

	/** Opens the member picker of from (AddGroup, GroupDetails) and waits for its list. */
	private static <T extends Activity> T picker(Activity from, Class<T> type) {
		from.findViewById(R.id.btnAddMember).performClick();
		// The picker is started for result, so it is built from that intent and set up by hand.
		T picker = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> ((ListView) picker.findViewById(R.id.lvFriends)).getAdapter() != null);
		return picker;
	}

	/** Hands the result of picker, once it finishes, back to from. */
	private static void returnResult(Activity from, Activity picker) {
		waitFor(picker::isFinishing);
		// The picker's result code and intent are delivered as the answer to the intent that
		// started it.
		shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Picks the rows named names in AddGroup's member picker. */
	private static void pick(AddGroup add, String... names) {
		AddGroupMember picker = picker(add, AddGroupMember.class);
		for (String name : names) {
			row((ListView) picker.findViewById(R.id.lvFriends), name).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.addMember);
		returnResult(add, picker);
	}

	private static ArrayList<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through getView with no view to recycle, so every item is read,
			// not only the laid-out ones.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvName)).getText().toString());
		}
		return names;
	}

	/** The section header that row i of a member picker's list carries. */
	private static String header(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvHeader)).getText().toString();
	}

	/** The row of list whose tvName is text. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) v.findViewById(R.id.tvName);
			// Rows without tvName are skipped. The loop throws when nothing matches.
			if (name != null && name.getText().toString().equals(text)) {
				return v;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The home grid's tile showing name, or null. */
	private static View tile(Main main, String name) {
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			// Each tile must have a tvGroupName. tile returns null while the grid lacks the name,
			// which lets waits poll until it appears or disappears.
			if (name.equals(((TextView) v.findViewById(R.id.tvGroupName)).getText().toString())) {
				return v;
			}
		}
		return null;
	}
}
