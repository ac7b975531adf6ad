/*
 * Drives the profile screens end to end against the server API: another user's page with paged
 * snaps and friends, my profile hub and my own page, editing my name, changing and removing my
 * photo, and the full editor reached from Settings. Each test signs in as alice and seeds its data
 * through API helpers before launching the app. pickPhoto plays the gallery and the crop app by
 * answering the screen's two requests for a result, in the order they are started. ownPage reaches
 * my own page only through a friend's page, so it relies on that friend's friends tab holding a
 * header and exactly one row, which is me. Results are then checked both on screen and through
 * details, which reads what the server stored.
 */
package com.renlefen.wesnap;

import static com.renlefen.wesnap.FriendsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.renlefen.wesnap.apiobject.SnapForm;
import com.renlefen.wesnap.apiobject.UserDetail;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Another user's profile, my profile hub and own page, editing my name, photo and profile. */
public class ProfileTest extends AppTest {

	/**
	 * Posts one plain snap as owner and fails the test unless the server answers with status code
	 * 0.
	 */
	static void snap(String owner) {
		SnapForm f = new SnapForm();
		f.auth = authOf(owner);
		f.Title = f.Description = "Snap of " + owner;
		f.ImageURL = "https://photo-storage.example/defaults/f2161676-e5a4-44f9-84d7-ca5ff8001729.jpg";
		f.MoodId = f.FrameId = 1;
		assertEquals(0, api("/api/snap/create", f).Status.Code);
	}

	/**
	 * Reads the user's details from the server, so assertions check what was saved rather than
	 * what a screen shows.
	 */
	static UserDetail details(String username) {
		return api("/api/user/details?auth=" + authOf(username), null).UserDetail;
	}

	static String text(Activity screen, int id) {
		return ((TextView) v(screen, id)).getText().toString();
	}

	/** Answers the activity screen started for a result last. */
	static void answer(Activity screen, Intent data) {
		// The request is taken off the pending list and its own intent is sent back with
		// RESULT_OK, so the screen's result handling runs as for a real reply and the next call
		// answers a different request.
		ShadowActivity s = shadowOf(screen);
		s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
	}

	/** Picks a photo from the gallery and crops it, as the system apps would answer. */
	static void pickPhoto(Activity screen) {
		// The gallery reply carries only a content URI, and the screen then starts a crop, which
		// the second reply answers with a 300x300 bitmap in the "data" extra; swapping the two
		// replies would hand the bitmap to the gallery request.
		answer(screen, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		answer(screen, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
	}

	/** From a friend's face on screen, that friend's page, its friends tab, and my row there: my own page. */
	static ProfileActivity ownPage(Activity screen, View friend) {
		friend.performClick();
		ProfileActivity page = open(screen, ProfileActivity.class);
		v(page, R.id.llFriendTab).performClick();
		ListView list = v(page, R.id.profile_content_list);
		// Two rows means the header plus one friend of that friend, who is me; row 1 is therefore
		// my own row.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		row(list, 1).performClick();
		return open(page, ProfileActivity.class);
	}

	@Test
	public void anotherUsersProfileWithPagedSnapsAndFriendsAndPhoto() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		for (int i = 0; i < 11; i++) snap("bob");
		friends("bob", 21);
		MyFriendsActivity screen = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView results = v(screen, R.id.lvSearchResult);
		search(screen, "bob");
		waitFor(() -> results.getAdapter().getCount() == 1);
		row(results, 0).performClick();
		ProfileActivity page = open(screen, ProfileActivity.class);
		waitForText(v(page, R.id.tvFriendCount), "21");
		assertEquals("11", text(page, R.id.tvSnapCount));
		assertEquals("Bob", text(page, R.id.profilenameTextView));
		ListView list = v(page, R.id.profile_content_list);
		// header, 10 snaps and the loading row; showing the rows asks for the 11th
		waitFor(() -> list.getAdapter().getCount() == 12);
		row(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 12 && list.getAdapter().getItemViewType(11) != 31);
		v(page, R.id.llFriendTab).performClick();
		// Friends tab: 22 rows are the header, 20 friends and the loading row; after the next page
		// arrives they are the header and 21 friends, with row 21 an ordinary row.
		waitFor(() -> list.getAdapter().getCount() == 22);
		row(list, 0);
		waitFor(() -> list.getAdapter().getCount() == 22 && list.getAdapter().getItemViewType(21) == 0);
		assertEquals("f0", user(list.getAdapter(), 21));
		// On another user's page the edit area opens the photo screen; the test waits for that
		// picture to load, presses save and answers the dialog with the app's "no" label.
		v(page, R.id.llEdit).performClick();
		EditGroupPhotoActivity photo = open(page, EditGroupPhotoActivity.class);
		waitFor(() -> ((ImageView) v(photo, R.id.ivGroupPic)).getDrawable() != null);
		v(photo, R.id.btnSavePhoto).performClick();
		press(photo.getString(R.string.no));
	}

	@Test
	public void myProfileHubAndMyOwnPage() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		request("bob", "alice", true);
		snap("alice");
		MyProfileActivity hub = fromMenu(launch(), R.id.btnMenu_profile, MyProfileActivity.class);
		assertEquals("Alice", text(hub, R.id.tvProfileName));
		LinearLayout snaps = v(hub, R.id.llMySnapsThumbnail), friends = v(hub, R.id.llMyFriendsThumbnail);
		// One thumbnail each: alice's single snap and her single friend bob.
		waitFor(() -> snaps.getChildCount() == 1 && friends.getChildCount() == 1);
		v(hub, R.id.mySnapsView).performClick();
		MySnapsActivity mine = open(hub, MySnapsActivity.class);
		ListView list = v(mine, R.id.lvActivities);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
		// a snap posted elsewhere shows in the counts of my own page, which come from the server
		snap("alice");
		// Goes through bob's friend thumbnail on the hub to reach my own page.
		ProfileActivity me = ownPage(hub, friends.getChildAt(0));
		waitForText(v(me, R.id.tvSnapCount), "2");
		assertEquals("Alice", text(me, R.id.profilenameTextView));
	}

	@Test
	public void editMyNameOnlyWhenChanged() {
		signIn("alice", "Alice");
		MyProfileActivity hub = fromMenu(launch(), R.id.btnMenu_profile, MyProfileActivity.class);
		v(hub, R.id.llDetailsContainer).performClick();
		EditNameActivity edit = open(hub, EditNameActivity.class);
		TextView name = v(edit, R.id.etTitle);
		View save = v(edit, R.id.btnSave);
		// Save starts disabled because the name still equals "Alice", stays disabled for an empty
		// name, and enables only on a real change.
		assertFalse(save.isEnabled());
		name.setText("");
		assertFalse(save.isEnabled());
		name.setText("Alice Liddell");
		assertTrue(save.isEnabled());
		save.performClick();
		// After saving, the editor finishes; the hub then shows the new name and the server holds
		// it.
		waitFor(edit::isFinishing);
		waitForText(v(hub, R.id.tvProfileName), "Alice Liddell");
		assertEquals("Alice Liddell", details("alice").name);
	}

	@Test
	public void changeThenRemoveMyPhoto() {
		signIn("alice", "Alice");
		MyProfileActivity hub = fromMenu(launch(), R.id.btnMenu_profile, MyProfileActivity.class);
		v(hub, R.id.llEdit).performClick();
		EditGroupPhotoActivity edit = open(hub, EditGroupPhotoActivity.class);
		// With no uploaded photo yet, the delete button starts disabled.
		assertFalse(v(edit, R.id.btnDeleteGroupPic).isEnabled());
		v(edit, R.id.btnChooseFromGallery).performClick();
		pickPhoto(edit);
		waitFor(edit::isFinishing);
		assertTrue(details("alice").profilePictureURL.startsWith("https://photo-storage.example/uploads/"));
		v(hub, R.id.llEdit).performClick();
		EditGroupPhotoActivity again = open(hub, EditGroupPhotoActivity.class);
		v(again, R.id.btnDeleteGroupPic).performClick();
		waitFor(again::isFinishing);
		// Removing the photo puts the server's URL back to a fixed default picture under
		// defaults/.
		assertEquals("https://photo-storage.example/defaults/4596a415-cc7f-4007-b387-e4a26a458012.jpg", details("alice").profilePictureURL);
	}

	@Test
	public void fullProfileEditorFromSettingsReachesServerAndMyPage() {
		signIn("alice", "Alice");
		register("bob", "Bob");
		request("bob", "alice", true);
		MyFriendsActivity friends = fromMenu(launch(), R.id.btnMenu_myFriends, MyFriendsActivity.class);
		ListView list = v(friends, R.id.lvFriends);
		waitFor(() -> list.getAdapter().getCount() == 1);
		ProfileActivity me = ownPage(friends, row(list, 0));
		me.openOptionsMenu();
		shadowOf(me).clickMenuItem(R.id.setting);
		// peek leaves the request pending and keeps its intent, which is later used to hand the
		// forwarded result to my page.
		Intent toSettings = shadowOf(me).peekNextStartedActivityForResult().intent;
		Settings settings = open(me, Settings.class);
		v(settings, R.id.tvEditProfile).performClick();
		EditProfile edit = open(settings, EditProfile.class);
		((TextView) v(edit, R.id.nameEditText)).setText("Alice L");
		((TextView) v(edit, R.id.websiteEditText)).setText("alice.example");
		((TextView) v(edit, R.id.statusEditText)).setText("Hi");
		((TextView) v(edit, R.id.locationEditText)).setText("Oxford");
		((CheckBox) v(edit, R.id.requiresAuthoCheckBox)).setChecked(true);
		v(edit, R.id.photoImageView).performClick();
		// Item 1 of the photo chooser leads to the gallery-then-crop pair that pickPhoto answers.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pickPhoto(edit);
		// The editProfile menu item saves; the test waits for the "saved" dialog and closes it
		// with its neutral button.
		shadowOf(edit).clickMenuItem(R.id.editProfile);
		waitFor(() -> edit.getString(R.string.saved).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(edit::isFinishing);
		UserDetail d = details("alice");
		// The four text fields are joined so one assertion checks them all.
		assertEquals("Alice L alice.example Hi Oxford", d.name + " " + d.link + " " + d.bio + " " + d.location);
		assertTrue(d.profilePictureURL.startsWith("https://photo-storage.example/uploads/"));
		// Android hands EditProfile's result past Settings (FLAG_ACTIVITY_FORWARD_RESULT) to my page
		assertTrue((edit.getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		// The test delivers EditProfile's result code to my page itself, using the intent my page
		// sent to Settings, so my page reloads and shows the new name.
		shadowOf(me).receiveResult(toSettings, shadowOf(edit).getResultCode(), null);
		waitForText(v(me, R.id.profilenameTextView), "Alice L");
	}
}
