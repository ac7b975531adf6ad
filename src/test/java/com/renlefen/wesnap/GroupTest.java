package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.Group;
import com.renlefen.wesnap.util.AccountUtil;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 34-40: create a group, pick members, group details, rename, group photo, add members, leave. */
public class GroupTest extends AppTest {

	@Test
	public void createGroupWithCameraIconAndMembers() throws Exception {
		signIn("alice", "Alice");
		befriend("alice", "bob", "Bob");
		connectFacebook();
		Main main = launch();
		main.findViewById(R.id.tbMoreButton).performClick();
		main.findViewById(R.id.btnMenu_newGroup).performClick();
		AddGroup add = open(main, AddGroup.class);
		((EditText) add.findViewById(R.id.etTitle)).setText("Trip");
		add.findViewById(R.id.ivGroupIcon).performClick();
		tap("Camera");
		takePhotoAndCrop(add);
		pick(add, "Bob");
		add.findViewById(R.id.btnSave).performClick();
		waitFor(() -> add.isFinishing());
		Group g = api("/api/group/retrieve?auth=" + authOf("bob"), null).GroupList.get(0);
		assertEquals("Trip", g.Name);
		assertTrue(g.ImageURL, g.ImageURL.startsWith("https://photo-storage.example/uploads/"));
		waitFor(() -> tile(main, "TRIP") != null);
		tile(main, "TRIP").performClick();
		open(main, GroupSnapsView.class);
	}

	/** bob becomes a registered friend of me. */
	private static void befriend(String me, String other, String name) {
		register(other, name);
		api("/api/user/friend", Map.of("auth", authOf(other), "username", me));
		assertEquals(0, api("/api/user/friend/approve", Map.of("auth", authOf(me), "username", other)).Status.Code);
	}

	/** What a Facebook sign-in leaves behind: the stand-in's session open and its token stored. */
	private void connectFacebook() {
		Session.openActiveSession(new ArrayList<String>());
		AccountUtil.updateDetail(app, "facebook_access_token", Session.getActiveSession().getAccessToken());
	}

	/** Clicks the button labelled label in the CustomPopupDialog shown last. */
	private static void tap(String label) {
		Dialog d = ShadowDialog.getLatestDialog();
		LinearLayout options = d.findViewById(R.id.llOptions);
		for (int i = 0; i < options.getChildCount(); i++) {
			View v = options.getChildAt(i);
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Plays the camera (a JPEG written to EXTRA_OUTPUT) and the system crop (a Bitmap "data"). */
	private static void takePhotoAndCrop(Activity a) throws Exception {
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, f);
		}
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		Intent data = new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, data);
	}

	/** Opens the member picker from AddGroup, checks the rows named names, adds them and returns. */
	private static void pick(AddGroup add, String... names) {
		add.findViewById(R.id.btnAddMember).performClick();
		IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
		AddGroupMember picker = Robolectric.buildActivity(AddGroupMember.class, started.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.lvFriends);
		waitFor(() -> list.getAdapter() != null);
		for (String name : names) {
			row(list, name).performClick();
		}
		shadowOf(picker).clickMenuItem(R.id.addMember);
		waitFor(picker::isFinishing);
		shadowOf(add).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The row of list whose tvName is text. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView name = v.findViewById(R.id.tvName);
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
			if (name.equals(((TextView) v.findViewById(R.id.tvGroupName)).getText().toString())) {
				return v;
			}
		}
		return null;
	}
}
