/*
 * Lets the user replace or remove a group picture or their own profile photo, or save someone
 * else's profile photo, depending on the "photo_type" extra. No extra means a group, "profile_pic"
 * means the user's own photo, and "others_profile_pic" shows the photo with only save and cancel
 * buttons. A new image comes from the camera or gallery and passes through the system crop
 * activity as a 300x300 bitmap. It is then written to a file and uploaded by AsyncUploadImage, and
 * the returned URL goes to submitEdits for a group or to updateUserProfile for the user's own
 * photo. Delete skips the upload and submits a fixed default URL instead.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlefen.wesnap.apiobject.GroupUpdateForm;
import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.asynctask.AsyncUpdateGroupInfo;
import com.renlefen.wesnap.asynctask.AsyncUpdateUserProfile;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomMultipartEntity;
import com.renlefen.wesnap.util.Prompter;
import com.renlefen.wesnap.util.Utility;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class EditGroupPhotoActivity extends SherlockFragmentActivityController implements OnClickListener {
	public static final String EXTRA_ID = "extra_id";
	public static final String EXTRA_IMAGEURL = "extra_imageurl";

	/**
	 * Request codes that onActivityResult uses to tell camera, gallery and crop results apart.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_CROP = 3;

	private LinearLayout llTitleBar;
	private Button btnTakePhoto;
	private Button btnChooseFromGallery;
	private Button btnDeleteGroupPic;
	private Button btnSavePhoto;
	private Button btnCancel;
	private LinearLayout llOptionButtons;
	private LinearLayout llOptionButtonsProfilePic;
	private TextView activityTitle;
	private ImageView ivGroupPic;

	/**
	 * Set just before the camera is launched and read when its result arrives. It is kept in the
	 * instance state because the activity can be recreated while the camera is open.
	 */
	private String photoPath;
	/**
	 * Screen width in pixels, set by setGroupImage and reused when the old image is reloaded after
	 * a failed upload.
	 */
	private int width;

	/**
	 * Comes from the EXTRA_IMAGEURL extra, and setGroupImage turns null into "". submitEdits
	 * compares against it to skip unchanged URLs, and downloadPhoto saves the image it names.
	 */
	private String oldImageUrl = "";
	/**
	 * Defaults to 0 when the extra is missing.
	 */
	private long groupId;

	private Bitmap currentlyDisplayingBitmap;
	private boolean mEdited = false;

	private String photo_type = null;
	private String photo_user_name = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// hide the title bar
		requestWindowFeature(1L);
		titleBarHidden = true;
		super.onCreate(savedInstanceState);
		// Restoring photoPath here lets a camera result delivered after recreation still find the
		// captured file.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photo_path");
		}
		setContentView(R.layout.activity_edit_group_photo);

		llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
		ivGroupPic = (ImageView) findViewById(R.id.ivGroupPic);
		btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);
		btnChooseFromGallery = (Button) findViewById(R.id.btnChooseFromGallery);
		btnDeleteGroupPic = (Button) findViewById(R.id.btnDeleteGroupPic);
		activityTitle = (TextView) findViewById(R.id.activityTitle);
		llOptionButtons = (LinearLayout) findViewById(R.id.llOptionButtons);
		llOptionButtonsProfilePic = (LinearLayout) findViewById(R.id.llOptionButtonsProfilePic);
		btnSavePhoto = (Button) findViewById(R.id.btnSavePhoto);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		oldImageUrl = getIntent().getStringExtra(EXTRA_IMAGEURL);
		groupId = getIntent().getLongExtra(EXTRA_ID, 0);
		photo_type = getIntent().getStringExtra("photo_type");
		photo_user_name = getIntent().getStringExtra("friend_name");
		// Any other value, or no value, leaves the default group layout with the three option
		// buttons.
		if (photo_type != null) {
			if (photo_type.compareToIgnoreCase("profile_pic") == 0) {
				activityTitle.setText("Change Profile Photo");
			} else if (photo_type.compareToIgnoreCase("others_profile_pic") == 0) {
				activityTitle.setText("" + photo_user_name);
				llOptionButtons.setVisibility(View.GONE);
				llOptionButtonsProfilePic.setVisibility(View.VISIBLE);

				btnDeleteGroupPic.setVisibility(View.INVISIBLE);

				btnSavePhoto.setOnClickListener(this);
				btnCancel.setOnClickListener(this);
			}
		}

		llTitleBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		btnTakePhoto.setOnClickListener(new takePhotoButtonListener());
		btnChooseFromGallery.setOnClickListener(new chooseFromGalleryListener());
		btnDeleteGroupPic.setOnClickListener(new deletePhotoButtonListener());
		// This must run before the check below, because it replaces a null oldImageUrl with "" and
		// the equals calls need a non-null string.
		setGroupImage();

		// Delete is disabled when there is no image or when the image is already one of the two
		// default URLs that the delete button itself submits.
		if (oldImageUrl.equals("")
				|| oldImageUrl
						.equals("https://photo-storage.example/defaults/f2161676-e5a4-44f9-84d7-ca5ff8001729.jpg")
				|| oldImageUrl
						.equals("https://photo-storage.example/defaults/4596a415-cc7f-4007-b387-e4a26a458012.jpg")) {
			btnDeleteGroupPic.setEnabled(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photo_path", photoPath);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results are ignored, so the displayed image and photoPath stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAMERA:
				processCapturedPhoto();
				break;

			case REQUEST_GALLERY:
				processPickedImage(data);
				break;

			// The crop was asked for "return-data", so the bitmap arrives inline in the extras.
			// The upload starts immediately, with no separate save step.
			case REQUEST_CROP:
				Bundle extras = data.getExtras();
				currentlyDisplayingBitmap = (Bitmap) extras.getParcelable("data");
				ivGroupPic.setImageBitmap(currentlyDisplayingBitmap);
				ivGroupPic.setScaleType(ScaleType.FIT_CENTER);
				mEdited = true;
				supportInvalidateOptionsMenu();
				validateAndSubmitEdits();
				break;
			}
		}
	}

	/**
	 * A non-empty URL is loaded at full screen width by ImageLoader, and an empty one shows the
	 * default album cover drawable.
	 */
	private void setGroupImage() {
		if (oldImageUrl == null)
			oldImageUrl = "";
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;

		if (!oldImageUrl.equals("")) {
			new ImageLoader(this, ivGroupPic, width, oldImageUrl, false).execute("");
		} else {
			ivGroupPic.setImageResource(R.drawable.bg_albumcover_default);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnSavePhoto) {

			downloadPhoto();

		} else if (v == btnCancel) {

			finish();
		}
	}

	/**
	 * Reads the file the camera wrote at photoPath and rotates it through Utility before cropping.
	 */
	private void processCapturedPhoto() {
		File tempImageFile = new File(photoPath);
		cropThisPhoto(Uri.fromFile(Utility.rotateCapturedImage(tempImageFile)));
	}

	private void processPickedImage(Intent data) {
		cropThisPhoto(data.getData());
	}

	/**
	 * Asks for a square crop scaled to 300x300. Any failure to start the crop activity is only
	 * printed, which leaves the current image unchanged.
	 */
	private void cropThisPhoto(Uri photoUri) {
		try {
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			cropIntent.setDataAndType(photoUri, "image/*");
			cropIntent.putExtra("crop", "true");
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			cropIntent.putExtra("outputX", 300);
			cropIntent.putExtra("outputY", 300);
			cropIntent.putExtra("return-data", true);
			startActivityForResult(cropIntent, REQUEST_CROP);
		} catch (Exception anfe) {
			anfe.printStackTrace(System.out);
		}
	}

	/**
	 * With no bitmap, submitEdits(null) sends nothing, because a null URL never marks the form as
	 * changed.
	 */
	public void validateAndSubmitEdits() {
		if (currentlyDisplayingBitmap == null) {
			submitEdits(null);
		} else {
			File photoFile = Utility.saveGroupIcon(currentlyDisplayingBitmap);
			new AsyncUploadImage(this, photoFile.getAbsolutePath()).execute("");
		}

	}

	/**
	 * Posts the saved JPEG as the multipart part "data" while a non-cancelable horizontal progress
	 * dialog is shown. The result is the trimmed response body, or null if any exception occurs.
	 */
	private class AsyncUploadImage extends AsyncTask<String, Integer, String> {

		private Context context;

		private String pathToImage;

		private ProgressDialog pd;

		/**
		 * Set after the entity is built and before the request runs, so the listener divides by
		 * the real length. For example, 45000 of 90000 bytes sent publishes 50.
		 */
		private long totalSize;

		public AsyncUploadImage(Context context, String pathToImage) {
			this.context = context;
			this.pathToImage = pathToImage;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(this.context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.uploading_photo));
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			pd.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String uti) {
			pd.dismiss();
			// On failure the previous image is shown again, so the view never keeps a photo that
			// was not saved.
			if (uti == null || uti.equals("")) {
				Toast.makeText(context, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
				if (!oldImageUrl.equals("")) {
					new ImageLoader(EditGroupPhotoActivity.this, ivGroupPic, width, oldImageUrl, false).execute("");
				} else {
					ivGroupPic.setImageResource(R.drawable.bg_albumcover_default);
				}
			} else {
				if (photo_type == null) {
					// The first and last characters of the body are dropped, so a body of
					// "abc.jpg" wrapped in quotes yields abc.jpg. Photo types other than these two
					// submit nothing.
					submitEdits(uti.substring(1, uti.length() - 1));
				} else {
					if (photo_type.compareToIgnoreCase("profile_pic") == 0) {
						updateUserProfile(uti.substring(1, uti.length() - 1));
					}
				}
			}

		}

		@Override
		protected String doInBackground(String... arg0) {
			String urlToImage = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("https://upload-api.example/api/upload?v2");

			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				multipartContent.addPart("data", new FileBody(new File(pathToImage), "image/jpeg"));

				totalSize = multipartContent.getContentLength();

				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost, httpContext);
				urlToImage = EntityUtils.toString(response.getEntity()).trim();

				System.out.println("Server returns " + urlToImage);
			} catch (Exception e) {
				System.out.println(e);
			} finally {
				// Runs after both success and failure so the connection manager is released.
				httpClient.getConnectionManager().shutdown();
			}
			return urlToImage;
		}
	}

	/**
	 * photoPath is set before the camera starts so that processCapturedPhoto can find the output
	 * file.
	 */
	private class takePhotoButtonListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			File tempImageFile = Utility.makeTempImageFile();
			photoPath = tempImageFile.getAbsolutePath();
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempImageFile));
			startActivityForResult(cameraIntent, REQUEST_CAMERA);
		}
	}

	private class chooseFromGalleryListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GALLERY);
		}
	}

	/**
	 * A group gets one default image URL and the user's own profile gets the other. Any other
	 * photo type does nothing.
	 */
	private class deletePhotoButtonListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (photo_type == null) {
				submitEdits("https://photo-storage.example/defaults/f2161676-e5a4-44f9-84d7-ca5ff8001729.jpg");
			} else {
				if (photo_type.compareToIgnoreCase("profile_pic") == 0) {
					updateUserProfile("https://photo-storage.example/defaults/4596a415-cc7f-4007-b387-e4a26a458012.jpg");
				}
			}
		}
	}

	/**
	 * A request is sent only when the URL is non-empty and differs from oldImageUrl. For example,
	 * resubmitting the current URL sends nothing.
	 */
	private void submitEdits(String imageUrl) {
		boolean changed = false;
		String auth = AccountUtil.getDetail(EditGroupPhotoActivity.this, "auth_key");
		GroupUpdateForm form = new GroupUpdateForm();
		form.auth = auth;
		form.groupId = groupId;

		if (imageUrl != null && !imageUrl.equals("") && !imageUrl.equals(oldImageUrl)) {
			form.imageURL = imageUrl;
			changed = true;
		}

		if (changed) {
			new AsyncUpdateGroupInfo(this, form).execute("");
		}
	}

	/**
	 * The update carries the whole profile, so every other field is read from the stored account
	 * details and resent with only the picture replaced. versionCode stays 0 if the package lookup
	 * fails.
	 */
	private void updateUserProfile(String imageUrl) {
		String authKey = AccountUtil.getDetail(getApplicationContext(), "auth_key");
		String name = AccountUtil.getDetail(getApplicationContext(), "name");
		String profilePictureURL = imageUrl;
		String link = AccountUtil.getDetail(getApplicationContext(), "website");
		String bio = AccountUtil.getDetail(getApplicationContext(), "bio");
		String loc = AccountUtil.getDetail(getApplicationContext(), "location");
		boolean reqAutorise = AccountUtil.reqAuthorise(getApplicationContext());

		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			int verCode = info.versionCode;
			versionCode = verCode;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		UpdateUserProfile update = new UpdateUserProfile();
		update.auth = authKey;
		update.profilePictureURL = profilePictureURL;
		update.name = name;
		update.link = link;
		update.bio = bio;
		update.location = loc;
		update.isPrivate = reqAutorise;
		update.appVersion = versionCode;
		update.platformId = 1;

		new AsyncUpdateUserProfile(this, update).execute("");
	}

	/**
	 * Saves the cached copy of oldImageUrl under the friend's name and prompts with the saved
	 * path, or an error prompt when nothing was saved.
	 */
	private void downloadPhoto() {
		File destFile = Utility.saveCachedImageToDownload(this, oldImageUrl, photo_user_name);
		if (destFile == null) {
			Prompter.promptUnableProcess(this);
		} else {
			Prompter.promptImageSaved(this, destFile.getAbsolutePath());
		}
	}

}
