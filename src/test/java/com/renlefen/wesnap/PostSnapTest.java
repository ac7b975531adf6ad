/*
 * Drives snap posting end to end with native graphics, so pictures are really drawn, encoded and
 * decoded. The camera or gallery gives a picture, CropActivity and StepThreeSnap crop, filter,
 * mood, frame and title it, and StepFourSnap chooses the group, cross-posting and location;
 * results are then checked on the server and the home grid. Two registered shadows replace the
 * device camera and record Facebook requests. The helpers chain in order: camera() sets main,
 * shoot() reaches StepThreeSnap, stepFour() reaches StepFourSnap, and postToFirstGroup() posts.
 */
package com.renlefen.wesnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Session;
import com.renlefen.wesnap.apiobject.ApiResponse;
import com.renlefen.wesnap.apiobject.GroupForm;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.database.Database;
import com.renlefen.wesnap.util.AccountUtil;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import standin.StandInServer;

/** Take or pick a photo, crop, filter, mood and frame, post to a group, cross-post, location. */
@Config(shadows = { PostSnapTest.DeviceCamera.class, PostSnapTest.SentRequests.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostSnapTest extends AppTest {
	// LEFT fills the picture's left half and RIGHT its right half, so which colour sits on top
	// shows the turn after rotation or cropping.
	static final int LEFT = Color.rgb(200, 120, 60), RIGHT = Color.rgb(60, 110, 170);
	// Set by camera(); tests that post later read the home grid from it.
	Main main;

	/** The device's camera: Robolectric's, focusing at once and taking a real 64x48 JPEG (LEFT | RIGHT). */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * The camera that last started its preview, so after a switch it is the front camera whose
		 * parameters the tests read.
		 */
		static Camera current;
		@RealObject Camera camera;

		@Implementation
		protected void startPreview() {
			super.startPreview();
			current = camera;
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Reports a successful focus at once, on the caller's thread, so holding the shutter
			// needs no waiting.
			callback.onAutoFocus(true, camera);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Only the JPEG callback is called; the 64x48 frame is landscape, split at x = 32 into
			// LEFT and RIGHT.
			picture(64, 48).compress(Bitmap.CompressFormat.JPEG, 95, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}

	/** The requests the app sends through the Facebook stand-in. */
	@Implements(Request.class)
	public static class SentRequests {
		/**
		 * Shared by all tests in the class, so a test that reads it clears it first.
		 */
		static final List<Request> sent = new ArrayList<Request>();
		@RealObject Request request;

		@Implementation
		protected RequestAsyncTask executeAsync() {
			sent.add(request);
			// The @Direct reflector calls Request's own executeAsync, so the request is still sent
			// rather than looping back into this shadow.
			return reflector(Sender.class, request).executeAsync();
		}

		@ForType(Request.class)
		interface Sender {
			@Direct
			RequestAsyncTask executeAsync();
		}
	}

	static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// Columns below w / 2 get LEFT: for 64 wide, x 0 to 31 are LEFT and 32 to 63 are
				// RIGHT.
				b.setPixel(x, y, x < w / 2 ? LEFT : RIGHT);
			}
		}
		return b;
	}

	@Before
	public void device() {
		BitmapFactory.decodeFile("/dev/null"); // native decoding set up on this thread, not on an app task's
		// Id 0 keeps the default facing (back) and id 1 is the front camera, which the camera
		// switch is expected to open.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	/** Main's camera button; the device then creates the preview surface. */
	CameraActivityNew camera() {
		main = launch();
		main.findViewById(R.id.ivBtnCamera).performClick();
		CameraActivityNew cam = open(main, CameraActivityNew.class);
		ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) cam.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
		// Each callback is told that the surface was created, then that it changed to 320x320, the
		// size shoot() waits for in the shown image.
		for (SurfaceHolder.Callback c : h.getCallbacks()) {
			c.surfaceCreated(h);
			c.surfaceChanged(h, 0, 320, 320);
		}
		return cam;
	}

	/** Holds the shutter (the camera focuses) and lets go: the picture opens StepThreeSnap. */
	StepThreeSnap shoot(CameraActivityNew cam) {
		View shutter = cam.findViewById(R.id.btnTakePhoto);
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// A down and then an up touch at (5, 5) hold and release the shutter; DeviceCamera focuses
		// and takes the picture at once.
		shutter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		StepThreeSnap three = open(cam, StepThreeSnap.class);
		// Waits until an effect thumbnail is a bitmap and the shown picture is 320 wide.
		waitFor(() -> three.findViewById(R.id.rbHdr).getBackground() instanceof BitmapDrawable && shown(three).getWidth() == 320);
		return three;
	}

	/** The action bar button labelled text (the app's action providers). */
	static View menuButton(Activity a, int text) {
		// Idling runs the work posted to the main looper before the views are searched.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Only views with id R.id.button are kept, so other views with the same label do not
		// match; get(0) throws if none remain.
		found.removeIf(v -> v.getId() != R.id.button);
		return found.get(0);
	}

	static Bitmap shown(Activity a) {
		// The bitmap in the screen's complaint_image view; the casts fail if its drawable is not a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.complaint_image)).getDrawable()).getBitmap();
	}

	static Bitmap thumb(View v) {
		// An effect button's background bitmap, its filter thumbnail.
		return ((BitmapDrawable) v.getBackground()).getBitmap();
	}

	static void assertNear(int expected, int actual) {
		// Each channel may differ by at most 11, allowing for JPEG and scaling drift; the actual
		// colour in hex is the failure message.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
	}

	@Test
	public void cameraFlashFrontCameraAndShot() {
		signIn("alice", "Alice");
		CameraActivityNew cam = camera();
		// the largest picture size and a preview size within the back camera's limit
		assertEquals(800, DeviceCamera.current.getParameters().getPictureSize().width);
		cam.findViewById(R.id.btnFlash).performClick();
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, DeviceCamera.current.getParameters().getFlashMode());
		cam.findViewById(R.id.btnSwitchCamera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// After the switch, id 1 (the front camera) is open and the flash button is hidden.
		assertEquals(View.INVISIBLE, cam.findViewById(R.id.btnFlash).getVisibility());

		StepThreeSnap three = shoot(cam);
		// a square turned upright from the front camera's landscape frame: its right side on top
		Bitmap b = shown(three);
		// Pixels at y 10 and y 310, near the top and bottom edges of the 320-high image, carry the
		// two colours.
		assertEquals(320, b.getHeight());
		assertNear(RIGHT, b.getPixel(160, 10));
		assertNear(LEFT, b.getPixel(160, 310));
	}

	@Test
	public void galleryPictureCroppedAndRotated() throws Exception {
		signIn("alice", "Alice");
		CameraActivityNew cam = camera();
		cam.findViewById(R.id.btnGallery).performClick();
		// The gallery button starts an ACTION_PICK for a result, which the test answers below with
		// a file Uri.
		Intent pick = shadowOf(cam).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(app.getFilesDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture(300, 200).compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		CropActivity crop = open(cam, CropActivity.class);

		shadowOf(crop).clickMenuItem(R.id.cropRotate);
		Bitmap shown = ((BitmapDrawable) ((ImageView) crop.findViewById(R.id.cropImage)).getDrawable()).getBitmap();
		// Rotating the 300x200 picture makes the crop view taller than wide.
		assertTrue(shown.getHeight() > shown.getWidth());
		shadowOf(crop).clickMenuItem(R.id.cropConfirm);
		assertTrue(crop.isFinishing());
		// Confirming finishes the crop screen and starts the next one with the path of the saved
		// crop.
		Intent next = shadowOf(crop).getNextStartedActivity();
		Bitmap cropped = BitmapFactory.decodeFile(next.getStringExtra("imagePath"));
		// the top square of the picture turned a quarter clockwise: its left side on top
		assertEquals(200, cropped.getWidth());
		assertEquals(200, cropped.getHeight());
		assertNear(LEFT, cropped.getPixel(100, 10));
		assertNear(RIGHT, cropped.getPixel(100, 190));
	}

	@Test
	public void effectsMoodFrameAndTitle() {
		signIn("alice", "Alice");
		StepThreeSnap three = shoot(camera());
		// each effect's thumbnail computed by its own filter
		RadioGroup effects = (RadioGroup) three.findViewById(R.id.rgEffects);
		Bitmap none = thumb(effects.getChildAt(0));
		// Children 1 to 11 are the effects other than the first, and each thumbnail must differ
		// from child 0's.
		for (int i = 1; i < 12; i++) {
			assertFalse(none.sameAs(thumb(effects.getChildAt(i))));
		}
		assertNear(LEFT, shown(three).getPixel(160, 10));
		three.findViewById(R.id.rbBlackAndWhite).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		int grey = shown(three).getPixel(160, 10);
		assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));

		three.findViewById(R.id.ico_07_yummy).performClick();
		// With a mood picked but no title, Next is off.
		assertFalse(menuButton(three, R.string.next).isEnabled());
		EditText title = (EditText) three.findViewById(R.id.complaint_title);
		title.setText("   ");
		// performClick runs the listener even on a disabled view, so this checks the screen's own
		// title check: three spaces count as no title, a toast shows and nothing starts.
		menuButton(three, R.string.next).performClick();
		assertEquals(three.getString(R.string.pls_enter_title), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(three).getNextStartedActivity());
		title.setText("Sunset at the beach with friends!");
		((ViewPager) three.findViewById(R.id.filterViewPager)).setCurrentItem(2);
		// The frame pager sits on page 2, which the intent below carries as frame id 27.
		menuButton(three, R.string.next).performClick();

		Intent next = shadowOf(three).getNextStartedActivity();
		assertEquals(StepFourSnap.class.getName(), next.getComponent().getClassName());
		// The 33-character title arrives cut to its first 30 characters, "Sunset at the beach with
		// frien", and the mood clicked, ico_07_yummy, arrives as id 7.
		assertEquals("Sunset at the beach with frien", next.getStringExtra("extra_title"));
		assertEquals(7, next.getIntExtra("extra_mood_id", 0));
		assertEquals(27, next.getIntExtra("extra_frame_id", 0));
		Bitmap plain = BitmapFactory.decodeFile(next.getStringExtra("extra_image_path"));
		Bitmap framed = BitmapFactory.decodeFile(next.getStringExtra("extra_framed_image_path"));
		assertNear(grey, plain.getPixel(160, 10));
		// The plain image keeps the grey filter; the framed one differs from it near the bottom
		// edge, at (160, 310).
		assertNotEquals(plain.getPixel(160, 310), framed.getPixel(160, 310));
	}

	/** The picture taken, titled on the first frame, then Next: StepFourSnap. */
	StepFourSnap stepFour(String title) {
		StepThreeSnap three = shoot(camera());
		((EditText) three.findViewById(R.id.complaint_title)).setText(title);
		menuButton(three, R.string.next).performClick();
		return open(three, StepFourSnap.class);
	}

	/** The result the activity child set, given back to from. */
	static void result(Activity from, Activity child) {
		// Delivers the child's result code and intent to from, as if the child had finished, under
		// the child's own request intent.
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** alice, signed in with her group "Trip" in the app's cache; returns the group's id. */
	long aliceWithGroup() {
		register("alice", "Alice");
		GroupForm g = new GroupForm();
		g.name = "Trip";
		g.auth = authOf("alice");
		long id = api("/api/group/create", g).groupId;
		// Signing in comes after the group is created; a non-empty cache means the group has
		// synced into the app.
		logIn("alice");
		waitFor(() -> !Database.getCachedGroups(app).isEmpty());
		return id;
	}

	/** SelectGroup from StepFourSnap, its first group chosen; then Post. */
	static void postToFirstGroup(StepFourSnap four) {
		four.findViewById(R.id.btnPostPhotoTo).performClick();
		SelectGroup select = open(four, SelectGroup.class);
		ListView groups = (ListView) select.findViewById(R.id.lvGroups);
		// A null convertView builds the first row; clicking it sets SelectGroup's result, which
		// result() then hands to StepFourSnap.
		groups.getAdapter().getView(0, null, groups).performClick();
		result(four, select);
		assertEquals("Trip", ((TextView) four.findViewById(R.id.tvGroupName)).getText().toString());
		menuButton(four, R.string.post).performClick();
		// Waiting for StepFourSnap to finish lets the post run to its end before the checks.
		waitFor(four::isFinishing);
	}

	@Test
	public void postToGroupShowsInItsFeedAndOnHome() {
		aliceWithGroup();
		StepFourSnap four = stepFour("Harbour #sea");
		// no group chosen: Post is off, and the check behind it refuses
		View post = menuButton(four, R.string.post);
		assertFalse(post.isEnabled());
		// Disabled, yet the click still reaches the listener's group check.
		post.performClick();
		assertEquals(four.getString(R.string.pls_select_group), ShadowToast.getTextOfLatestToast());

		postToFirstGroup(four);

		// on the home grid, and in the group's feed that its tile opens
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		waitFor(() -> "1".equals(((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tvSnapCount)).getText().toString()));
		grid.getAdapter().getView(0, null, grid).performClick();
		GroupSnapsView feed = open(main, GroupSnapsView.class);
		ListView snaps = (ListView) feed.findViewById(R.id.lvSnaps);
		waitFor(() -> snaps.getAdapter() != null && snaps.getAdapter().getCount() > 0);
		Snap snap = (Snap) snaps.getAdapter().getItem(0);
		assertEquals("Harbour #sea", snap.Title);
		assertTrue(snap.ImageURL.startsWith("https://photo-storage.example/uploads/"));
	}

	@Test
	public void crossPostToTwitterAndFacebook() {
		aliceWithGroup();
		// Facebook linked, as the login button leaves it
		AccountUtil.updateDetail(app, "facebook_access_token", Session.openActiveSession(Arrays.asList("email")).getAccessToken());
		// Cleared so that index 0 below is this test's request.
		SentRequests.sent.clear();
		StepFourSnap four = stepFour("Harbour");
		ToggleButton facebook = (ToggleButton) four.findViewById(R.id.tbFacebook), twitter = (ToggleButton) four.findViewById(R.id.tbTwitter);
		assertTrue(facebook.isChecked());
		// With a Facebook token on file, StepFourSnap starts with the toggle on and the session
		// holding publish_actions.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		// Twitter is not linked: the toggle offers to link it, Yes gets the keys from the Twitter stand-in
		twitter.performClick();
		// Linking happens in a dialog first; the toggle stays off until it is clicked again after
		// linking.
		assertFalse(twitter.isChecked());
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.llOptions)).getChildAt(0).performClick();
		// Option 0 starts the link; the Twitter keys are stored once it completes.
		waitFor(() -> !AccountUtil.getDetail(app, "twitter_secret_key").isEmpty());
		assertFalse(AccountUtil.getDetail(app, "twitter_id").isEmpty());
		twitter.performClick();
		assertTrue(twitter.isChecked());
		postToFirstGroup(four);

		String message = "Harbour" + four.getString(R.string.promote_text);
		// The tweets are read by reflection from StandInServer's static field store, each tweet a
		// map of part name to bytes.
		List<Map<String, byte[]>> tweets = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(StandInServer.class, "store"), "tweets");
		waitFor(() -> !tweets.isEmpty());
		assertEquals(message, new String(tweets.get(0).get("status"), StandardCharsets.UTF_8));
		assertTrue(tweets.get(0).containsKey("media[]"));
		assertEquals(message, SentRequests.sent.get(0).getParameters().getString("message"));
	}

	@Test
	public void locationFromCurrentPosition() {
		long groupId = aliceWithGroup();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// The network provider is enabled and a last known GPS fix is set; the picker offers this
		// as its first row.
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(1.29);
		here.setLongitude(103.85);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		StepFourSnap four = stepFour("Harbour");
		ToggleButton location = (ToggleButton) four.findViewById(R.id.tbLocation);
		// the picker left without a choice: the toggle goes off again
		location.performClick();
		SearchLocation search = open(four, SearchLocation.class);
		shadowOf(search).clickMenuItem(android.R.id.home);
		result(four, search);
		assertFalse(location.isChecked());

		location.performClick();
		search = open(four, SearchLocation.class);
		ListView places = (ListView) search.findViewById(R.id.world_location_list_view);
		// Row 0 is the current position; its latitude 1.29 comes back in the result, within 1e-9.
		places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
		assertEquals(1.29, shadowOf(search).getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
		result(four, search);
		assertEquals("Current Location", location.getText().toString());
		postToFirstGroup(four);
		ApiResponse feed = api("/api/snap/group?auth=" + authOf("alice") + "&groupId=" + groupId + "&timestamp=0", null);
		// The server's feed for the group, from timestamp 0, has the snap with that location name.
		assertEquals("Current Location", feed.snaps.get(0).LocationName);
	}
}
