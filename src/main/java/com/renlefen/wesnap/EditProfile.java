/*
 * Lets the user edit the account details stored through AccountUtil (name, website, bio, location,
 * photo and two privacy options) and sends them to the server. onCreate loads the stored values
 * into label and edit-text pairs and keeps copies of them. Text edits, checkbox changes and a
 * newly cropped photo call invalidateOptionsMenu, so onPrepareOptionsMenu can enable the save
 * button only when something differs. A new photo comes from camera or gallery and then the crop
 * activity, all returning through onActivityResult. Saving writes each field to AccountUtil, then
 * sends the update either at once or after AsyncUploadImage has stored the uploaded image URL.
 */
package com.renlefen.wesnap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.actionprovider.EditProfileActionProvider;
import com.renlefen.wesnap.apiobject.UpdateUserProfile;
import com.renlefen.wesnap.asynctask.AsyncUpdateUserProfile;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.CustomMultipartEntity;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontEditText;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * The activity registers itself as click, checkbox and text listener, so every input reaches the
 * same handlers that refresh the save button.
 */
public class EditProfile extends SherlockActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,
		TextWatcher {

	private ImageView photoImageView;

	/**
	 * These request codes tell the three activity results apart in onActivityResult, so they must
	 * stay distinct.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_GALLERY = 2;
	private static final int REQUEST_CROP = 3;
	private static final String EXTRA_PHOTO_PATH = "extra_photo_path";
	/**
	 * Absolute path of the temp file the camera writes into; it is set before the camera starts
	 * and read after it returns.
	 */
	private String photoPath;

	private CustomFontTextView usernameTextView;
	private CustomFontTextView nameTextView;
	private CustomFontEditText nameEditText;
	private CustomFontTextView websiteTextView;
	private CustomFontEditText websiteEditText;
	private CustomFontTextView statusTextView;
	private CustomFontEditText statusEditText;
	private CustomFontTextView locationTextView;
	private CustomFontEditText locationEditText;

	private CheckBox privacyCheckBox;
	private CheckBox requiresAuthoCheckBox;

	/**
	 * Non-null only after a crop result; updateProfile uses it to choose between uploading first
	 * and sending the update at once.
	 */
	private Bitmap currentlyDisplayingBitmap;

	/**
	 * Set when a cropped photo arrives, so the form counts as edited even when no text changed.
	 */
	private boolean isUpload = false;

	/**
	 * Current privacy flag, false while the private box is checked; onPrepareOptionsMenu compares
	 * it with isPrivacy, the value set in onCreate.
	 */
	private boolean isPrivacyCheck;

	/**
	 * Current authorise flag, true while its box is checked; onPrepareOptionsMenu compares it with
	 * isAuthorise, the value set in onCreate.
	 */
	private boolean isAuthoriseCheck;

	private boolean isPrivacy;

	private boolean isAuthorise;

	/**
	 * The values loaded in onCreate; onPrepareOptionsMenu compares the edit texts against them to
	 * detect changes.
	 */
	private String name;

	private String website;

	private String bio;

	private String location;

	private String imgUrl;

	// Tracks whether the save button is currently enabled, so text changes
	// only refresh the menu when that state may change.
	private boolean mDoneEnabled = false;

	public static final int RESULT_EDITED = 99;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Restores the camera file path if the activity was recreated while the camera app was in
		// front.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString(EXTRA_PHOTO_PATH);
		}

		// Views must be bound before the listeners and texts below touch them.
		initWidgets();
		// Initializing our checkboxes
		privacyCheckBox.setOnCheckedChangeListener(this);
		requiresAuthoCheckBox.setOnCheckedChangeListener(this);

		// Determine full name
		name = AccountUtil.getDetail(this, "name");
		// With no stored name the label is hidden and the edit text shown at once; otherwise both
		// get the value and the label stays visible until tapped.
		if (name == null || name.equals("")) {
			nameTextView.setVisibility(View.GONE);
			nameEditText.setVisibility(View.VISIBLE);
		} else {
			nameTextView.setText(name);
			nameEditText.setText(name);
		}
		// The listener is added after setText, so filling in the stored value does not run
		// afterTextChanged.
		nameEditText.addTextChangedListener(this);

		// Determine username
		usernameTextView.setText("@"
				+ AccountUtil.getDetail(this, "username"));

		// Determine profile image
		imgUrl = AccountUtil.getDetail(this, "image_url");
		if (imgUrl == null || imgUrl.equals("")) {
			Bitmap ic_default_photo = BitmapFactory.decodeResource(
					getResources(), R.drawable.ic_default_photo);
			photoImageView.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
					ic_default_photo, 999));
		} else {
			// A memory cache hit shows the photo at once without starting a load.
			Bitmap temp = ImageLoader
					.getBitmapFromMemCache(imgUrl, 0);
			if (temp != null) {
				photoImageView.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
						temp, 999));
			} else {
				// Show the default photo until the remote image is loaded
				Bitmap ic_default_photo = BitmapFactory.decodeResource(
						getResources(), R.drawable.ic_default_photo);
				photoImageView.setImageBitmap(ViewUtil.getRoundedCornerBitmap(
						ic_default_photo, 999));
				ImageLoader loader = new ImageLoader(this, photoImageView,
						0, imgUrl, true);
				loader.execute("");
			}
		}

		// Determine website
		website = AccountUtil.getDetail(this, "website");
		if (website == null || website.equals("")) {
			websiteTextView.setVisibility(View.GONE);
			websiteEditText.setVisibility(View.VISIBLE);
		} else {
			websiteTextView.setText(website);
			websiteEditText.setText(website);
		}
		websiteEditText.addTextChangedListener(this);

		// Determine status
		bio = AccountUtil.getDetail(this, "bio");
		if (bio == null || bio.equals("")) {
			statusTextView.setVisibility(View.GONE);
			statusEditText.setVisibility(View.VISIBLE);
		} else {
			statusTextView.setText(bio);
			statusEditText.setText(bio);
		}
		statusEditText.addTextChangedListener(this);

		// Determine location
		location = AccountUtil.getDetail(this, "location");
		if (location == null || location.equals("")) {
			locationTextView.setVisibility(View.GONE);
			locationEditText.setVisibility(View.VISIBLE);
		} else {
			locationTextView.setText(location);
			locationEditText.setText(location);
		}
		locationEditText.addTextChangedListener(this);

		// Determine if private account is checked
		if (AccountUtil.isPrivate(this)) {
			isPrivacyCheck = false;
			isPrivacy = false;
			privacyCheckBox.setChecked(true);
		} else {
			isPrivacyCheck = true;
			isPrivacy = true;
			privacyCheckBox.setChecked(false);
		}

		// Determine if require follow request is checked
		if (AccountUtil.reqAuthorise(this)) {
			isAuthoriseCheck = true;
			isAuthorise = true;
			requiresAuthoCheckBox.setChecked(true);
		} else {
			isAuthoriseCheck = false;
			isAuthorise = false;
			requiresAuthoCheckBox.setChecked(false);
		}

		// The first menu pass computes the save state from the loaded values.
		invalidateOptionsMenu();
	}

	@Override
	public void onClick(View v) {
		// Each label tap hides the label, shows and focuses its edit text and forces the keyboard
		// open; the menu is then re-evaluated.
		if (v == photoImageView) {
			promptPhotoMethods();
			invalidateOptionsMenu();
		} else if (v == nameTextView) {
			nameTextView.setVisibility(View.GONE);
			nameEditText.setVisibility(View.VISIBLE);
			// The 15-character limit is set only when editing is opened by tapping the label, not
			// when onCreate shows the edit text for an empty name.
			nameEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
			nameEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			invalidateOptionsMenu();
		} else if (v == websiteTextView) {
			websiteTextView.setVisibility(View.GONE);
			websiteEditText.setVisibility(View.VISIBLE);
			websiteEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			invalidateOptionsMenu();
		} else if (v == statusTextView) {
			statusTextView.setVisibility(View.GONE);
			statusEditText.setVisibility(View.VISIBLE);
			statusEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			invalidateOptionsMenu();
		} else if (v == locationTextView) {
			locationTextView.setVisibility(View.GONE);
			locationEditText.setVisibility(View.VISIBLE);
			locationEditText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			invalidateOptionsMenu();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the camera file path across recreation so processCapturedPhoto can still find the
		// file.
		if (photoPath != null) {
			outState.putString(EXTRA_PHOTO_PATH, photoPath);
		}
		super.onSaveInstanceState(outState);
	}

	private void initWidgets() {
		// Must run first, because the listeners below attach to the views it finds.
		assignInterfaceVariables();
		photoImageView.setOnClickListener(this);
		nameTextView.setOnClickListener(this);
		websiteTextView.setOnClickListener(this);
		statusTextView.setOnClickListener(this);
		locationTextView.setOnClickListener(this);
	}

	private void assignInterfaceVariables() {
		photoImageView = (ImageView) findViewById(R.id.photoImageView);

		usernameTextView = (CustomFontTextView) findViewById(R.id.usernameTextView);
		nameTextView = (CustomFontTextView) findViewById(R.id.nameTextView);
		nameEditText = (CustomFontEditText) findViewById(R.id.nameEditText);
		websiteTextView = (CustomFontTextView) findViewById(R.id.websiteTextView);
		websiteEditText = (CustomFontEditText) findViewById(R.id.websiteEditText);
		statusTextView = (CustomFontTextView) findViewById(R.id.statusTextView);
		statusEditText = (CustomFontEditText) findViewById(R.id.statusEditText);
		locationTextView = (CustomFontTextView) findViewById(R.id.locationTextView);
		locationEditText = (CustomFontEditText) findViewById(R.id.locationEditText);

		privacyCheckBox = (CheckBox) findViewById(R.id.privacyCheckBox);
		requiresAuthoCheckBox = (CheckBox) findViewById(R.id.requiresAuthoCheckBox);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item's action provider supplies the save button that onPrepareOptionsMenu
		// configures.
		getSupportMenuInflater().inflate(R.menu.edit_profile, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save starts enabled and two rules can turn it off.
		boolean save = true;
		EditProfileActionProvider prov = (EditProfileActionProvider) menu
				.findItem(R.id.editProfile).getActionProvider();

		// A blank name disables save; for example "   " trims to "" and disables it.
		if (nameEditText.getText().toString().trim().isEmpty()
				|| nameEditText.getText().toString().trim().length() == 0) {
			save = false;
		}

		// When nothing differs from the loaded values, save is disabled. Only the name is trimmed
		// before comparing, so a trailing space added to the website counts as a change. With no
		// stored name this rule is skipped.
		if (name != null
				&& nameEditText.getText().toString().trim().equals(name.trim())
				&& !isUpload
				&& websiteEditText.getText().toString().equals(website)
				&& locationEditText.getText().toString().equals(location)
				&& statusEditText.getText().toString().equals(bio)
				&& isPrivacyCheck == isPrivacy
				&& isAuthoriseCheck == isAuthorise) {
			save = false;
		}

		if (save)
			mDoneEnabled = true;
		else
			mDoneEnabled = false;

		// The provider's click listener is set again on each preparation and routes to
		// updateProfile.
		if (prov != null) {
			prov.setItemOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateProfile();
				}
			});
			prov.setEnabled(save);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// 0 is the value of RESULT_CANCELED.
			setResult(0);
			onBackPressed();
			break;
		case R.id.editProfile:
			updateProfile();
			break;
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored and leave the current photo and state unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CAMERA:
				processCapturedPhoto(data);
				break;
			case REQUEST_GALLERY:
				processPickedImage(data);
				break;
			case REQUEST_CROP:
				// Because the crop intent asks for return-data, the cropped bitmap arrives in the
				// "data" extra.
				currentlyDisplayingBitmap = (Bitmap) data.getExtras()
						.getParcelable("data");
				photoImageView.setImageBitmap(ViewUtil
						.getRoundedCornerBitmap(currentlyDisplayingBitmap, 999));
				isUpload = true;
				invalidateOptionsMenu();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The privacy flag is the inverse of its box; the authorise flag follows its box directly.
		if (buttonView == privacyCheckBox) {
			if (isChecked) {
				isPrivacyCheck = false;
			} else {
				isPrivacyCheck = true;
			}
		} else if (buttonView == requiresAuthoCheckBox) {
			if (isChecked) {
				isAuthoriseCheck = true;
			} else {
				isAuthoriseCheck = false;
			}
		}
		invalidateOptionsMenu();
	}

	/**
	 * The parameters shadow the fields; the values are written to AccountUtil before
	 * updateUserProfile reads them back.
	 */
	private void updateBoxChecked(boolean isPrivacyCheck,
			boolean isAuthoriseCheck) {
		AccountUtil.togglePrivacy(this, isPrivacyCheck);
		AccountUtil.toggleAuthorise(this, isAuthoriseCheck);
	}

	/**
	 * Every text field is stored before any update is sent. On the upload path, onPostExecute runs
	 * later on the UI thread, after this method has returned, so all fields are stored by then.
	 */
	private void updateProfile() {
		updateNameTextView();
		// With no new photo, image_url is written back with its own stored value.
		if (currentlyDisplayingBitmap == null) {
			updateProfileImage(AccountUtil.getDetail(this,
					"image_url"));
		} else {
			// The bitmap is written to a file because the upload sends a file body.
			File photoFile = Utility
					.saveProfileIcon(currentlyDisplayingBitmap);
			new AsyncUploadImage(this, photoFile.getAbsolutePath())
					.execute("");
		}

		updateWebsiteTextView();
		updateStatusTextView();
		updateLocationTextView();
		updateBoxChecked(isPrivacyCheck, isAuthoriseCheck);
		// With a new photo the update waits for the upload, so it carries the uploaded URL.
		if (currentlyDisplayingBitmap == null)
			updateUserProfile();
	}
	
	/**
	 * The request is built only from AccountUtil, not from the views, so it must run after the
	 * field updates.
	 */
	private void updateUserProfile() {
		String authKey = AccountUtil.getDetail(this, "auth_key");
		String name = AccountUtil.getDetail(this, "name");
		String profilePictureURL = AccountUtil.getDetail(this, "image_url");
		String link = AccountUtil.getDetail(this, "website");
		String bio = AccountUtil.getDetail(this, "bio");
		String loc = AccountUtil.getDetail(this, "location");
		boolean reqAutorise = AccountUtil.reqAuthorise(this);
		// Stays 0 if the package lookup throws.
		int versionCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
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
        dismissKeyboard();
        // Runs asynchronously; its result is handled by AsyncUpdateUserProfile.
        new AsyncUpdateUserProfile(this, update).execute("");
	}
	
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(websiteEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(statusEditText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(locationEditText.getWindowToken(), 0);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Do nothing.
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Do nothing.
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only the length of the edited field is checked. For example, if save is disabled and the
		// user types a first character into the website field, the menu refreshes.
		int currTextLength = s.toString().length();
		boolean doRefresh = false;
		if (mDoneEnabled && currTextLength == 0) {
			doRefresh = true;
		} else if (!mDoneEnabled && currTextLength > 0) {
			doRefresh = true;
		}

		if (doRefresh) {
			// onPrepareOptionsMenu then recomputes the full state across all fields.
			invalidateOptionsMenu();
		}
	}

	private void updateNameTextView() {
		String currentName = nameEditText.getText().toString();
		AccountUtil.updateDetail(this, "name", currentName);
	}

	private void updateProfileImage(String profileUrl) {
		// Also called by the upload task with the newly uploaded URL.
		AccountUtil.updateDetail(this, "image_url", profileUrl);
	}

	private void updateWebsiteTextView() {
		String currentWebsite = websiteEditText.getText().toString();
		AccountUtil
				.updateDetail(this, "website", currentWebsite);
	}

	private void updateStatusTextView() {
		String currentStatus = statusEditText.getText().toString();
		AccountUtil.updateDetail(this, "bio", currentStatus);
	}

	private void updateLocationTextView() {
		String currentLocation = locationEditText.getText().toString();
		AccountUtil
				.updateDetail(this, "location", currentLocation);
	}

	private void promptPhotoMethods() {
		String[] addPhoto = { "Camera", "Gallery" };
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("What would you like to use?");
		dialog.setItems(addPhoto, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Index 0 is "Camera" and 1 is "Gallery", matching the array order.
				if (id == 0) {
					// The camera writes the full image to EXTRA_OUTPUT, so processCapturedPhoto
					// reads photoPath instead of the result intent.
					File tempImageFile = Utility.makeTempImageFile();
					photoPath = tempImageFile.getAbsolutePath();
					Intent cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(tempImageFile));
					startActivityForResult(cameraIntent, REQUEST_CAMERA);
				} else if (id == 1) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(
							Intent.createChooser(intent, "Select Picture"),
							REQUEST_GALLERY);
				}
			}
		});
		dialog.setNeutralButton("cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void processCapturedPhoto(Intent data) {
		System.out.println("enter process photo!!!!!!!!");
		// The captured file is rotated first, and the rotated file is then cropped.
		File tempImageFile = new File(photoPath);
		File rotatedFile = Utility.rotateCapturedImage(tempImageFile);

		Uri photoUri = Uri.fromFile(rotatedFile);
		cropThisPhoto(photoUri);

	}

	private void processPickedImage(Intent data) {
		// The picker returns the chosen image as the intent's data Uri.
		Uri photoUri = data.getData();
		cropThisPhoto(photoUri);
	}

	private void cropThisPhoto(Uri photoUri) {
		System.out.println("Enter crop photo!!!!!!!!!!!!!!!!!");
		try {

			// call the standard crop action intent (the user device may not
			// support it)
			Intent cropIntent = new Intent("com.android.camera.action.CROP");
			// indicate image type and Uri
			cropIntent.setDataAndType(photoUri, "image/*");
			// set crop properties
			cropIntent.putExtra("crop", "true");
			// indicate aspect of desired crop
			cropIntent.putExtra("aspectX", 1);
			// A 1:1 aspect with 300 by 300 output yields a square bitmap.
			cropIntent.putExtra("aspectY", 1);
			// indicate output X and Y
			cropIntent.putExtra("outputX", 300);
			cropIntent.putExtra("outputY", 300);
			// retrieve data on return
			cropIntent.putExtra("return-data", true);
			// start the activity - we handle returning in onActivityResult
			startActivityForResult(cropIntent, REQUEST_CROP);
		}
		// respond to users whose devices do not support the crop action
		catch (Exception anfe) {
			// print the failure
			anfe.printStackTrace(System.out);
			// Any exception while starting the crop, for example when no activity handles the
			// action, ends in this toast instead of a crop.
			Toast.makeText(this, getString(R.string.unable_upload_photo),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * This inner class calls the activity's methods: it shows a progress dialog, posts the image
	 * as multipart, then stores the returned URL and sends the profile update.
	 */
	private class AsyncUploadImage extends AsyncTask<String, Integer, String> {
		private ProgressDialog pd;
		private Context context;
		/**
		 * Set in doInBackground before the transfer starts; the progress listener divides by it.
		 */
		private long totalSize;
		private String pathToImage;

		public AsyncUploadImage(Context context, String pathToImage) {
			this.context = context;
			this.pathToImage = pathToImage;
		}

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(context);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(getString(R.string.uploading_photo));
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Values run 0 to 100, matching the horizontal bar's default maximum of 100.
			pd.setProgress((int) (progress[0]));
		}

		@Override
		protected void onPostExecute(String uti) {
			pd.dismiss();
			// The first and last characters are removed; for example a 5-character body "abc" in
			// quotes becomes abc. A null body from failure or a body of 2 or fewer characters
			// shows the toast and leaves image_url unchanged.
			if (uti != null && uti.length() > 2) {
				// The server returns the URL wrapped in quotes
				updateProfileImage(uti.substring(1, uti.length() - 1));
			} else {
				Toast.makeText(context,
						getString(R.string.unable_upload_photo),
						Toast.LENGTH_SHORT).show();
			}
			// The profile update is sent on both outcomes; after a failure it carries the
			// previously stored image_url.
			updateUserProfile();
		}

		@Override
		protected String doInBackground(String... arg0) {
			String returnString = null;
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("http://upload-server.example/api/upload?v2");

			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {
								// For example, 512 bytes sent of a total of 2048 publishes 25.
								publishProgress((int) ((num / (float) totalSize) * 100));
							}
						});

				multipartContent.addPart("data", new FileBody(new File(
						pathToImage), "image/jpeg"));
				// The length is taken after the part is added, so it covers the whole body.
				totalSize = multipartContent.getContentLength();

				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost,
						httpContext);
				String body = EntityUtils.toString(response.getEntity())
						.trim();
				// Integer division keeps only 2xx codes; for example 201 / 100 is 2, while 404 /
				// 100 is 4 and leaves null.
				if (response.getStatusLine().getStatusCode() / 100 == 2)
					returnString = body;
				System.out.println("Server returns " + returnString);

			} catch (Exception e) {
				System.out.println(e);
			} finally {
				// Runs in finally, so connections are released on success, failure or exception.
				httpClient.getConnectionManager().shutdown();
			}
			return returnString;
		}
	}
}
