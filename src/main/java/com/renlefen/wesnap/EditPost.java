/*
 * Lets the user change the title, mood and frame of an existing snap passed in through the intent,
 * then submit the change or delete the snap. onCreate keeps the snap's title, mood and frame
 * twice, as current values and as defaults, loads the image, and wires the mood radio buttons, the
 * frame pager and the delete button back to this activity. Those controls and the
 * FilterImageAdapter, through the FilterActivity getters and setters, update the current fields
 * and call supportInvalidateOptionsMenu, so onPrepareOptionsMenu can compare current against
 * default values and enable the done action. updatePost and deletePost build request objects from
 * the snap ID and the stored auth key and pass them to async tasks.
 */
package com.renlefen.wesnap;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.FilterImageAdapter;
import com.renlefen.wesnap.Interface.FilterActivity;
import com.renlefen.wesnap.Model.LocationModel;
import com.renlefen.wesnap.actionprovider.EditPostActionProvider;
import com.renlefen.wesnap.apiobject.DeletePost;
import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.apiobject.UpdatePost;
import com.renlefen.wesnap.asynctask.AsyncDeletePost;
import com.renlefen.wesnap.asynctask.AsyncEditPost;
import com.renlefen.wesnap.common.MoodFrameHandler;
import com.renlefen.wesnap.executor.ImageLoader;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;
import com.renlefen.wesnap.widget.UninterceptableViewPager;
import com.viewpagerindicator.CirclePageIndicator;

public class EditPost extends SherlockActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener,FilterActivity {
	private static final int REQUEST_LOCATION = 1;
	private ScrollView scrollView;

	/**
	 * Set to the screen width by calculateAndApplyImageDimension and used as both sides of the
	 * square image view.
	 */
	private int photoDimension;
	/**
	 * Size passed to ImageLoader both for the memory cache lookup and for a fresh load.
	 */
	private int snapPhotoDimension;

	// They contains the necessary information
	private String currentTitle = "";
	private int currentMoodId = 0;
	private int currentFrameId = 0;

	/**
	 * Values as first loaded from the snap; onPrepareOptionsMenu compares the current fields
	 * against these, so done is enabled only after a real change.
	 */
	private String default_currentTitle;
	private int default_preEnterdMoodId;
	private int default_preEnterdFrameId;

	/**
	 * Supplies the image URL here and the ID sent by both updatePost and deletePost.
	 */
	private Snap snapResponse;

	private UninterceptableViewPager filterViewPager;
	private CirclePageIndicator pagerIndicator;
	private CustomFontTextView delete_post;
	// Image view
	private ImageView imgComplaint;

	private RadioGroup rgMoods;

	// Radio Buttons
	private RadioButton rb01;
	private RadioButton rb02;
	private RadioButton rb04;
	private RadioButton rb07;
	private RadioButton rb09;
	private RadioButton rb14;
	private RadioButton rb15;
	private RadioButton rb17;

	private FilterImageAdapter filterImageAdapter;
	private boolean mDoneEnabled = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// assignInterfaceVariables must run before calculateAndApplyImageDimension, which sizes
		// imgComplaint.
		setContentView(R.layout.artifact_activity_edit_post);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		assignInterfaceVariables();
		calculateAndApplyImageDimension();

		// If the extra is missing this is null and the Title check below throws a
		// NullPointerException.
		snapResponse = (Snap) getIntent().getSerializableExtra("snapResponse");

		// A null or empty title is stored as "", so the trim() calls in onPrepareOptionsMenu never
		// see null.
		if (snapResponse.Title != null && !snapResponse.Title.equals("")) {
			currentTitle = snapResponse.Title;
			default_currentTitle = currentTitle;
		} else {
			currentTitle = "";
			default_currentTitle = "";
		}

		currentMoodId = snapResponse.MoodId;
		default_preEnterdMoodId = snapResponse.MoodId;
		currentFrameId = snapResponse.FrameId;
		default_preEnterdFrameId = snapResponse.FrameId;
		// Initial the Image View
		Bitmap cachedImg = ImageLoader.getBitmapFromMemCache(snapResponse.ImageURL, snapPhotoDimension);
		// On a cache miss the view is tagged with the URL it waits for, and ImageLoader fetches
		// the image in the background.
		if (cachedImg != null) {
			imgComplaint.setImageBitmap(cachedImg);
		} else {
			imgComplaint.setTag(snapResponse.ImageURL);
			new ImageLoader(this, imgComplaint, snapPhotoDimension,snapResponse.ImageURL).execute("");
		}

		// The scroll view takes focus before its children, so a touch pulls focus off the edit
		// texts and the keyboard is dismissed; returning false lets the scroll still happen.
		scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);

		scrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocusFromTouch();
				
				dismissKeyboard();
				return false;
			}
		});

		// Interface control
		rb01.setOnCheckedChangeListener(this);
		// All eight mood buttons report to onCheckedChanged.
		rb02.setOnCheckedChangeListener(this);
		rb04.setOnCheckedChangeListener(this);
		rb07.setOnCheckedChangeListener(this);
		rb09.setOnCheckedChangeListener(this);
		rb14.setOnCheckedChangeListener(this);
		rb15.setOnCheckedChangeListener(this);
		rb17.setOnCheckedChangeListener(this);
		
		delete_post.setOnClickListener(this);
		// The activity is passed twice: once as the context and once as the FilterActivity
		// callback the adapter reads and writes through.
		filterImageAdapter = new FilterImageAdapter(EditPost.this, this);
		filterViewPager.setAdapter(filterImageAdapter);

		filterViewPager.setOffscreenPageLimit(1);
		Toast.makeText(this, "1", Toast.LENGTH_LONG).show();
		pagerIndicator.setViewPager(filterViewPager);
		// The listener is set on the indicator, which was bound to the pager on the line above. On
		// a page change the adapter refreshes texts, mood and the active edit text for that page,
		// the frame ID is read back from the pager, and the menu is rebuilt.
		pagerIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int selectedPage) {
						if (filterImageAdapter != null) {
							filterImageAdapter.updateTexts(selectedPage);
							filterImageAdapter.updateMood(selectedPage);
							filterImageAdapter.setActiveEditText(selectedPage);
						}
						currentFrameId = com.renlefen.wesnap.common.MoodFrameHandler.getSelectedFrameId(filterViewPager);
						supportInvalidateOptionsMenu();
					}

					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}

					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
		pagerIndicator.setSnap(true);

		// The snap's own mood and frame are restored only after the listeners are attached, so the
		// radio and page-change callbacks also run for them.
		MoodFrameHandler.checkMoodRadioByMoodId(rgMoods, currentMoodId);
		// The pager holds only frame ids 25..32, at pages 0..7 (see getSelectedFrameId).
		pagerIndicator.setCurrentItem(currentFrameId - 25);
		// All current values still equal the defaults here, so done starts disabled.
		supportInvalidateOptionsMenu();

		
		
	}

	private void assignInterfaceVariables() {
		filterViewPager = (UninterceptableViewPager) findViewById(R.id.filterViewPager);
		pagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
		scrollView = (ScrollView) findViewById(R.id.edit_post_scrollview);
		// Image View
		imgComplaint = (ImageView) findViewById(R.id.complaint_image);
		// {Radio group}
		rgMoods = (RadioGroup) findViewById(R.id.rgMoods);

		// {Radio buttons}
		rb01 = (RadioButton) findViewById(R.id.ico_01_happy);
		rb02 = (RadioButton) findViewById(R.id.ico_02_angry);
		rb04 = (RadioButton) findViewById(R.id.ico_04_wink);
		rb07 = (RadioButton) findViewById(R.id.ico_07_yummy);
		rb09 = (RadioButton) findViewById(R.id.ico_09_enjoy);
		rb14 = (RadioButton) findViewById(R.id.ico_14_iwant);
		rb15 = (RadioButton) findViewById(R.id.ico_15_moment);
		rb17 = (RadioButton) findViewById(R.id.ico_17_unhappy);
		delete_post = (CustomFontTextView) findViewById(R.id.delete_post);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.edit_post, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Same path as a click on the action provider's view set up in onPrepareOptionsMenu.
		case R.id.editPost:
			updatePost(); // Click
			break;
		case android.R.id.home:
			// Going up counts as a cancel, and no update is sent.
			setResult(RESULT_CANCELED);
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		EditPostActionProvider prov = (EditPostActionProvider) menu
				.findItem(R.id.editPost).getActionProvider();

		// Example: defaults "Lunch", mood 2, frame 3. Picking mood 7 enables done; a title of "
		// " disables it whatever else changed; a title of "Lunch " trims to the default, so with
		// nothing else changed done stays off.
		boolean enabledDone = false;
		if (currentTitle.trim().isEmpty() || currentTitle.trim().length() == 0) {
			enabledDone = false;
		} else if (!currentTitle.trim().equals(default_currentTitle.trim()) || currentMoodId != default_preEnterdMoodId || currentFrameId != default_preEnterdFrameId) {
			enabledDone = true;
		}else {
			enabledDone = false;
		}

		// Enable done button .
		prov.setEnabled(enabledDone);

		// The click listener is installed again on every prepare; it calls updatePost whichever
		// way the provider's view is clicked.
		prov.setItemOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Click
				updatePost();
			}
		});
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK leaves the menu as it is.
		if (resultCode == RESULT_OK) {
			// Grab the LocationModel.
			LocationModel locationModel = (LocationModel) data.getSerializableExtra("locationModel");
			supportInvalidateOptionsMenu();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Edit text layout is redone on every resume, and the null check covers a resume before
		// onCreate has set the adapter.
		if(filterImageAdapter!=null)
			filterImageAdapter.relayoutEditTexts();
	}

	/**
	 * Sends all three current values together with the snap ID, whether or not each one changed;
	 * the reply is handled by AsyncEditPost.
	 */
	private void updatePost() {
		String auth = AccountUtil.getDetail(EditPost.this, "auth_key");
		long SnapId = snapResponse.ID;
		int MoodId = currentMoodId;
		int FrameId = currentFrameId;
		String Title = currentTitle;

		UpdatePost update = new UpdatePost();
		update.auth = auth;
		update.SnapId = SnapId;
		update.FrameId = FrameId;
		update.MoodId = MoodId;
		update.Title = Title;

		AsyncEditPost asyncEditPost = new AsyncEditPost(EditPost.this, update);

		asyncEditPost.execute("");
	}
	
	/**
	 * Only the snap ID and auth key are needed; the outcome is handled by AsyncDeletePost.
	 */
	private void deletePost() {
		String auth = AccountUtil.getDetail(EditPost.this, "auth_key");
		long SnapId = snapResponse.ID;
		

		DeletePost delete = new DeletePost();
		delete.auth = auth;
		delete.SnapId = SnapId;

		AsyncDeletePost deletePost = new AsyncDeletePost(EditPost.this, delete);
		

		deletePost.execute("");
		
	}

	@Override
	public void onClick(View iv) {
		// Only delete_post is registered with this listener. Yes starts the delete; No closes the
		// dialog and also finishes the activity without deleting.
		if (iv == delete_post) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					EditPost.this);
			alertDialog.setTitle(getString(R.string.confirm));
			alertDialog.setMessage(getString(R.string.deletePost));
			alertDialog.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//Delete Function
							deletePost();
						}
					});
			alertDialog.setNegativeButton(getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							EditPost.this.finish();
						}
					});
			alertDialog.show();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {

		// Unchecked events are ignored, so a switch from one mood to another is handled once, for
		// the newly checked button.
		if(isChecked){
			// The new mood is applied to the frame page now shown in the pager.
			if (isChildOfRadioGroup(buttonView)){
				setCurrentMoodId(MoodFrameHandler.getSelectedMoodId(buttonView, rgMoods));
				filterImageAdapter.updateMood(filterViewPager.getCurrentItem());
			}
			supportInvalidateOptionsMenu();
		}
			
	}

	public boolean isDoneEnabled() {
		return mDoneEnabled;
	}

	@Override
	public String getCurrentTitle() {
		return currentTitle;
	}

	@Override
	public void setCurrentTitle(String newTitle) {
		// Rebuilds the menu so the done state follows each title edit.
		currentTitle = newTitle;
		supportInvalidateOptionsMenu();
	}

	@Override
	public int getCurrentMoodId() {
		return currentMoodId;
	}

	@Override
	public void setCurrentMoodId(int newMoodId) {
		// Unlike setCurrentTitle this does not rebuild the menu; onCheckedChanged calls
		// supportInvalidateOptionsMenu itself afterwards.
		currentMoodId = newMoodId;
	}

	@Override
	public int getFramePosition() {
		// Returns the pager index, not the frame ID; onCreate maps between the two with
		// MoodFrameHandler.
		return filterViewPager.getCurrentItem();
	}

	
	
	private void dismissKeyboard() {
		if (filterImageAdapter != null)
			filterImageAdapter.dismissKeyboard();
	}

	/**
	 * Checks only direct children of rgMoods, so a button nested in a sub-layout does not count;
	 * the loop keeps going after a match.
	 */
	private boolean isChildOfRadioGroup(View v) {
		boolean isChild = false;
		for (int i = 0; i < rgMoods.getChildCount(); i++) {
			View child = rgMoods.getChildAt(i);
			if (child == v) {
				isChild = true;
			}
		}
		return isChild;
	}

	private void calculateAndApplyImageDimension() {
		Display display = getWindowManager().getDefaultDisplay();
		// Example: a screen 720 pixels wide gives a 720 by 720 image view.
		int width = display.getWidth();
		photoDimension = width;
		snapPhotoDimension = width;
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(photoDimension, photoDimension);
		imgComplaint.setLayoutParams(layoutParams);
	}
}
