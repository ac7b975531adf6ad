/*
 * Shows a photo passed in by intent, lets the user pick a mood and a filter effect, and builds a
 * framed composite to hand to StepFourSnap. onCreate binds views, sizes the photo to the screen
 * width, queues twelve filtered thumbnails, checks the mood from the intent and selects the "none"
 * effect. Filter work runs on one static single-thread executor, so tasks run one after another in
 * the order queued, and each result is posted back to the UI thread. Title, mood and frame
 * position are shared with FilterImageAdapter through the FilterActivity methods. A "snap_posted"
 * local broadcast carrying ACTION_OK finishes the activity, and onDestroy empties a directory on
 * external storage.
 */
package com.renlefen.wesnap;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lightbox.android.photoprocessing.PhotoProcessing;
import com.renlefen.wesnap.Adapter.FilterImageAdapter;
import com.renlefen.wesnap.Interface.FilterActivity;
import com.renlefen.wesnap.actionprovider.RetakeActionProvider;
import com.renlefen.wesnap.actionprovider.StepThreeActionProvider;
import com.renlefen.wesnap.common.MoodFrameHandler;
import com.renlefen.wesnap.util.AccountUtil;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.UninterceptableViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class StepThreeSnap extends SherlockActivity implements CompoundButton.OnCheckedChangeListener, FilterActivity{
	private ScrollView scrollView;
	
	////////////////////////////////////////////
	// Layout
	private ImageView ivWatermark;
	private RelativeLayout complaintTitleLayout;
	private HorizontalScrollView moodSelector;
	private RadioGroup rgMoods;
	
	/**
	 * Mood buttons in rgMoods; all report to onCheckedChanged, which turns the checked one into a
	 * mood id through MoodFrameHandler.
	 */
	private RadioButton rb01, rb02, rb04, rb07, rb09, rb14, rb15, rb17;
	
	/**
	 * A button's child index in this group is the filter index passed to
	 * PhotoProcessing.filterPhoto, so the layout order must match the indices 0 to 11 that
	 * prepareThumbnails gives each thumbnail.
	 */
	private RadioGroup rgEffects;
	private RadioButton rbNone, rbInstafix, rbAnsel, rbTestino, rbXpro;
	private RadioButton rbRetro, rbBlackAndWhite, rbSepia, rbCyano, rbGeorgia, rbSahara, rbHdr;
	
	/**
	 * Display width in pixels; both the photo view and the frame pager are squares of this side,
	 * and checkImageAvailability needs it set first.
	 */
	private int photoDimension;
	private UninterceptableViewPager filterViewPager;
	private CirclePageIndicator pagerIndicator;
	private FilterImageAdapter filterImageAdapter;

	private ImageView imgComplaint;
	
	/**
	 * Twelve separate 48dp scaled copies of the photo, one per effect, so each filter runs on its
	 * own bitmap.
	 */
	private Bitmap originalThumb;
	private Bitmap instafixThumb;
	private Bitmap anselThumb;
	private Bitmap testinoThumb;
	private Bitmap xproThumb;
	
	private Bitmap retroThumb;
	private Bitmap blackandwhiteThumb;
	private Bitmap sepiaThumb;
	private Bitmap cyanoThumb;
	private Bitmap georgiaThumb;
	private Bitmap saharaThumb;
	private Bitmap hdrThumb;
	
	////////////////////////////////////////////
	// Photo variables
	private String pathToOriginalImage;
	/**
	 * Set the first time confirm succeeds after a resume and reused while mEffectSaved stays true.
	 */
	private String pathToSavedImage;
	/**
	 * Shared by both threads: loadPhoto replaces it on the executor thread, FilterTask's UI
	 * callback swaps in the filtered result, and the save paths read it.
	 */
	private Bitmap currentlyDisplayingImage;
	/**
	 * Both flags are cleared in onResume; mEffectSaved keeps validateAndGoToNextPage from saving
	 * the same filtered photo twice.
	 */
	private boolean mEffectApplied = false;
	private boolean mEffectSaved = false;
	
	////////////////////////////////////////////
	// Data variables
	private String currentTitle = "";
	private int currentMoodId = 1;
	
	////////////////////////////////////////////
	// Execution variables
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	////////////////////////////////////////////
	// Intent variables
	public static final String EXTRA_GROUP_ID = "extra_group_id";
    
	  /**
	   * Only ACTION_OK closes the screen; a missing extra reads as 0 and, like ACTION_FAILED and
	   * ACTION_LOGIN, does nothing.
	   */
	  private BroadcastReceiver statusBroadcastReceiver = new BroadcastReceiver() {
	      @Override
	      public void onReceive(Context context, Intent intent) {
	    	  int actionCode = intent.getIntExtra("actionCode", 0);
	    	  switch (actionCode){
	    	  case ACTION_OK:
	    		  finish();
	    		  break;
	    	  }
	      }
	  };
	
	  public static final int ACTION_OK = 1;
	  public static final int ACTION_FAILED = 2;
	  public static final int ACTION_LOGIN = 3; 	
	  
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState); // Always call the superclass method first
    	
  	      // Registered before anything else and removed in onDestroy, so a later screen that posts
  	      // the snap can close this one.
  	      LocalBroadcastManager.getInstance(this).registerReceiver(statusBroadcastReceiver,
  	      	    new IntentFilter("snap_posted"));
    	
    	// The calls below depend on their order: views must be bound before sizing, photoDimension
    	// must be set before checkImageAvailability, and prepareThumbnails scales the bitmap that
    	// checkImageAvailability decodes.
    	setContentView(R.layout.artifact_activity_step_three_snap);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	
    	// Assign layout variables
    	assignInterfaceVariables();
    	
    	// Calculate image dimension and apply
    	calculateAndApplyImageDimension();
    	
    	// Check if image is passed
    	checkImageAvailability();
    	if (currentlyDisplayingImage == null){
    		finish();
    		return;
    	}
    	
    	// Prepare thumbnails
    	prepareThumbnails();
    	
    	// Check if title is passed
    	String t = getIntent().getStringExtra("title");
    	// An empty extra is treated like a missing one, leaving the empty title that keeps the
    	// confirm item disabled.
    	if (t != null && !t.equals("")){
    		currentTitle  = t;
    	}
    	
    	// Default to 1st mood
    	currentMoodId = getIntent().getIntExtra("moodId", 1);
    	
    	// Default to showing correct frame
    	int framePos = getIntent().getIntExtra("frameIndex", 0);
    	
      	// With the scroll view focusable and ahead of its descendants, touching it pulls focus
      	// away from the pager's edit texts, and the listener below also hides the keyboard.
      	scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
    	scrollView.setFocusable(true);
    	scrollView.setFocusableInTouchMode(true);
    	
    	scrollView.setOnTouchListener(new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	        v.requestFocusFromTouch();
    	        
    	        dismissKeyboard();
    	        
    	        // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
    	        return false;
    	    }
    	});
    	
    	// Mood and effect buttons share one listener; onCheckedChanged tells them apart by which
    	// group holds them.
    	rb01.setOnCheckedChangeListener(this);
    	rb02.setOnCheckedChangeListener(this);
    	rb04.setOnCheckedChangeListener(this);
    	rb07.setOnCheckedChangeListener(this);
    	rb09.setOnCheckedChangeListener(this);
    	rb14.setOnCheckedChangeListener(this);
    	rb15.setOnCheckedChangeListener(this);
    	rb17.setOnCheckedChangeListener(this);
    	
    	rbNone.setOnCheckedChangeListener(this);
    	rbInstafix.setOnCheckedChangeListener(this);    	
    	rbAnsel.setOnCheckedChangeListener(this);
    	rbTestino.setOnCheckedChangeListener(this);
    	rbXpro.setOnCheckedChangeListener(this);
    	
    	rbRetro.setOnCheckedChangeListener(this);
    	rbBlackAndWhite.setOnCheckedChangeListener(this);
    	rbSepia.setOnCheckedChangeListener(this);
    	rbCyano.setOnCheckedChangeListener(this);
    	rbGeorgia.setOnCheckedChangeListener(this);
    	rbSahara.setOnCheckedChangeListener(this);
    	rbHdr.setOnCheckedChangeListener(this);
    	
    	// Prepare ViewPager
    	filterImageAdapter = new FilterImageAdapter(this, this);
    	filterViewPager.setAdapter(filterImageAdapter);
    	filterViewPager.setOffscreenPageLimit(1);
    	
    	pagerIndicator.setViewPager(filterViewPager);
        // When the user swipes to another frame, the adapter refreshes that page's texts, mood and
        // active edit text so they follow the newly shown frame.
        pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        	
            @Override
            public void onPageSelected(int position) {
            	if (filterImageAdapter != null){
            		filterImageAdapter.updateTexts(position);
            		filterImageAdapter.updateMood(position);
            		filterImageAdapter.setActiveEditText(position);
            	}
            }
       
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
               
            }
       
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
        pagerIndicator.setSnap(true);
        // "frameIndex" from the intent (default 0) picks the frame page shown first.
        pagerIndicator.setCurrentItem(framePos);
        
        // Checking the mood radio fires onCheckedChanged, which stores the mood id and pushes it
        // to the adapter.
        checkMoodRadio();
        
        // The click checks rbNone and queues a FilterTask with index 0 behind the twelve thumbnail
        // tasks, so the photo is reloaded from file through the same filter path as any other
        // effect.
        rbNone.performClick();
        
        // Forces onPrepareOptionsMenu to run again so the confirm item's enabled state reflects a
        // title passed in by intent.
        supportInvalidateOptionsMenu();
        
	}
	

	
    @Override
    protected void onDestroy() {     
        super.onDestroy();
      	LocalBroadcastManager.getInstance(this).unregisterReceiver(statusBroadcastReceiver);
      	
      	// Runs on every destroy and removes everything under a fixed directory on external
      	// storage.
      	cleanWeSnapDirectory();
    }
    
    private void cleanWeSnapDirectory(){
    	String iconsStoragePath =Environment.getExternalStorageDirectory().toString()+ "/WeSnap/WeSnap";
	    File file = new File(iconsStoragePath); 
	    deleteRecursive(file); 
    }

    /**
     * Depth-first: children are deleted before their directory because File.delete does not remove
     * a non-empty directory, and each deleted path is sent to the media scanner so media listings
     * drop it.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()){
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        fileOrDirectory.delete();
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileOrDirectory)));
    }
	
	@Override
	protected void onResume() {   
		super.onResume();
		
		if (filterImageAdapter!= null)
			filterImageAdapter.relayoutEditTexts();
		
		// Posted so the check runs after layout, when the hit rects are measured.
		moodSelector.post(new Runnable() {
		    @Override
		    public void run() {
		    	
		        if (!isCheckedRadioFullyVisible())
		        	scrollCheckedRadioToViewPort();
		    }
		});
		
		// Cleared so that coming back from the next screen saves the current image again on the
		// next confirm.
		mEffectSaved = false;
		mEffectApplied = false;
	}
	
	/**
	 * Counts the checked mood button as visible only when its left and right edges fall strictly
	 * inside the part of the selector scrolled into view, so a button touching an edge returns false.
	 */
	private boolean isCheckedRadioFullyVisible(){
		boolean visible = false;
		
		RadioButton selectedRadio = (RadioButton) rgMoods.findViewById(rgMoods.getCheckedRadioButtonId());
		Rect rbRect = new Rect();
		selectedRadio.getHitRect(rbRect);
		int scrollX = moodSelector.getScrollX();
		if (rbRect.left > scrollX && rbRect.right < scrollX + moodSelector.getWidth())
			visible = true;

		return visible;
	}
	
	/**
	 * Smoothly scrolls horizontally until the checked button's left edge sits at the start of the
	 * viewport.
	 */
	private void scrollCheckedRadioToViewPort(){
		RadioButton selectedRadio = (RadioButton) rgMoods.findViewById(rgMoods.getCheckedRadioButtonId());
		int[] coord = new int[2];
		moodSelector.getLocationInWindow(coord);
		Rect selRect = new Rect();
		moodSelector.getHitRect(selRect);
		Rect rbRect = new Rect();
		selectedRadio.getHitRect(rbRect);

			moodSelector.smoothScrollTo(rbRect.left, 0);
	}
	
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// RadioGroup also reports the button being unchecked; only the newly checked one is
		// handled.
		if (isChecked){
			if (isChildOfMoodRadioGroup(buttonView)){
				setCurrentMoodId(MoodFrameHandler.getSelectedMoodId(buttonView, rgMoods));			
				// Refreshes the mood on the frame page now showing in the pager.
				filterImageAdapter.updateMood(filterViewPager.getCurrentItem());
				
			}else if (isChildOfEffectRadioGroup(buttonView)){
				new FilterTask(rgEffects.indexOfChild(buttonView)).execute();	
				// Set as soon as the task is queued, before the filter has finished.
				mEffectApplied = true;
			}
		}
	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.step_three_snap, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		StepThreeActionProvider stProv = (StepThreeActionProvider) menu.findItem(R.id.confirmSnap).getActionProvider();
		// Confirm is enabled for any non-empty title; validateAndGoToNextPage later rejects titles
		// made only of whitespace.
		stProv.setEnabled(currentTitle != null && !currentTitle.equals(""));
		// The listeners are attached again each time the menu is prepared, because the providers
		// come from the freshly read menu items.
		stProv.setItemOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				
				validateAndGoToNextPage();
			}
		});
		
		RetakeActionProvider rtProv = (RetakeActionProvider) menu.findItem(R.id.retakeSnap).getActionProvider();
		rtProv.setEnabled(true);
		rtProv.setItemOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissKeyboard();
				
				// Retake acts exactly like the back button.
				onBackPressed();
			}
		});

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	  switch (item.getItemId()) {
	  
	    case android.R.id.home:
	    	// Up navigation reports RESULT_CANCELED before leaving; every menu item is reported
	    	// handled by returning true.
	    	setResult(RESULT_CANCELED);
	    	onBackPressed();
	        break;  
	  }        

	  return true;
	}
	
	private void assignInterfaceVariables(){
		complaintTitleLayout = (RelativeLayout) findViewById(R.id.complaint_title_layout);
		filterViewPager= (UninterceptableViewPager) findViewById(R.id.filterViewPager);
		pagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
    	imgComplaint = (ImageView) findViewById(R.id.complaint_image);
    	ivWatermark = (ImageView) findViewById(R.id.ivWatermark);
    	scrollView = (ScrollView) findViewById(R.id.step_three_scrollview);
    	
    	moodSelector = (HorizontalScrollView) findViewById(R.id.moodSelector);
    	rgMoods = (RadioGroup) findViewById(R.id.rgMoods);
    	rb01 = (RadioButton) findViewById(R.id.ico_01_happy);
    	rb02 = (RadioButton) findViewById(R.id.ico_02_angry);
    	rb04 = (RadioButton) findViewById(R.id.ico_04_wink);
    	rb07 = (RadioButton) findViewById(R.id.ico_07_yummy);
    	rb09 = (RadioButton) findViewById(R.id.ico_09_enjoy);
    	rb14 = (RadioButton) findViewById(R.id.ico_14_iwant);
    	rb15 = (RadioButton) findViewById(R.id.ico_15_moment);
    	rb17 = (RadioButton) findViewById(R.id.ico_17_unhappy);
    	rgEffects = (RadioGroup) findViewById(R.id.rgEffects);
    	rbNone = (RadioButton) findViewById(R.id.rbNone);
    	rbInstafix = (RadioButton) findViewById(R.id.rbInstafix);
    	rbAnsel = (RadioButton) findViewById(R.id.rbAnsel);
    	rbTestino = (RadioButton) findViewById(R.id.rbTestino);
    	rbXpro = (RadioButton) findViewById(R.id.rbXpro);
    	rbRetro = (RadioButton) findViewById(R.id.rbRetro);
    	rbBlackAndWhite = (RadioButton) findViewById(R.id.rbBlackAndWhite);
    	rbSepia = (RadioButton) findViewById(R.id.rbSepia);
    	rbCyano = (RadioButton) findViewById(R.id.rbCyano);
    	rbGeorgia = (RadioButton) findViewById(R.id.rbGeorgia);
    	rbSahara = (RadioButton) findViewById(R.id.rbSahara);
    	rbHdr = (RadioButton) findViewById(R.id.rbHdr);
	}
	
	/**
	 * Checks run in order: no auth key sends the user to LoginMain and saves nothing; a blank
	 * title shows a toast; otherwise the filtered photo is saved once, the framed composite is
	 * built and both paths go to StepFourSnap.
	 */
	private void validateAndGoToNextPage(){
    	// Check if user has logged in
    	String authKey = AccountUtil.getDetail(this, "auth_key");
    	String titleInput = currentTitle;
    	if (authKey != null && !authKey.equals("")){
    		// Title must not be blank
    		if (titleInput != null && !titleInput.trim().equals("")){
    			// Check if image needs to be saved
    			if (!mEffectSaved){
        	    	File imgFile = Utility.saveSnapImage(this, currentlyDisplayingImage);
        	    	pathToSavedImage = imgFile.getAbsolutePath();

    	    		mEffectSaved = true;
    	    	}
    			System.out.println("Image is saved at size "+ currentlyDisplayingImage.getWidth() + "x"+ currentlyDisplayingImage.getHeight());

    			String framedImagePath = saveFramedImage();
    			if (framedImagePath != null && !framedImagePath.equals("")){
        			Intent intent = new Intent(this, StepFourSnap.class);
        			// The group id is passed through from this activity's own intent, and defaults
        			// to 0 when absent.
        			intent.putExtra(StepThreeSnap.EXTRA_GROUP_ID, getIntent().getLongExtra(StepThreeSnap.EXTRA_GROUP_ID, 0l));
        			intent.putExtra("extra_title", titleInput);
        			intent.putExtra("extra_framed_image_path", framedImagePath);
        			intent.putExtra("extra_image_path", pathToSavedImage);
        			// The mood id is read again from the checked radio button, not from
        			// currentMoodId.
        			intent.putExtra("extra_mood_id", MoodFrameHandler.getSelectedMoodId(null, rgMoods));
        			intent.putExtra("extra_frame_id", MoodFrameHandler.getSelectedFrameId(filterViewPager));
        			startActivity(intent);
    			}else{
        			System.out.println("framedImagePath is " + framedImagePath);
    				// Only a null or empty composite path gets here.
    				Toast.makeText(this, "Unable to save your image, please try again later", Toast.LENGTH_SHORT).show();
    			}

    		}else{
    			Toast.makeText(this, getString(R.string.pls_enter_title), Toast.LENGTH_SHORT).show();
    		}
    	}else{
    		Intent intent = new Intent(this, LoginMain.class);
    		startActivity(intent);
    	}
	}
	
	private void calculateAndApplyImageDimension(){

		Display display = getWindowManager().getDefaultDisplay(); 
		// For example, a 1080-pixel-wide display gives 1080×1080 layout params for both the image
		// view and the pager.
		photoDimension = display.getWidth();
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(photoDimension,photoDimension);
		imgComplaint.setLayoutParams(layoutParams);
		filterViewPager.setLayoutParams(layoutParams);
	}
	
	private void checkImageAvailability(){
		
    	pathToOriginalImage= getIntent().getStringExtra("imagePath");
    	boolean isFront = getIntent().getBooleanExtra("isFront", false);
    	System.out.println("Path to imge is " + pathToOriginalImage);
    	
    	if (pathToOriginalImage != null  && !pathToOriginalImage.equals("")){
    		try{
    			File f = new File(pathToOriginalImage);
    			// The processed copy's path replaces the intent path, so every later loadPhoto
    			// decodes the resized file, not the camera file.
    			pathToOriginalImage = Utility.saveFilteredBitmap(this, f.getAbsolutePath(), photoDimension, isFront);
    			currentlyDisplayingImage = BitmapFactory.decodeFile(pathToOriginalImage);    
    			System.out.println("Size of currentlyDisplayingImage image is " + currentlyDisplayingImage.getWidth() + "x" +currentlyDisplayingImage.getHeight());
    			imgComplaint.setImageBitmap(currentlyDisplayingImage);
    		}catch(Exception e){
    			e.printStackTrace(System.out);
    		}
		}
		
	}
	
	private void prepareThumbnails(){
		int dp = 48;
		// 48dp converted to pixels by ViewUtil; thumbnails are square at that size.
		int newHeight = ViewUtil.dpToPixel(dp, this);
		
		originalThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		instafixThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);		
		anselThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		testinoThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		xproThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		
		retroThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);		
		blackandwhiteThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		sepiaThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		cyanoThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		georgiaThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		saharaThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		hdrThumb = Bitmap.createScaledBitmap(currentlyDisplayingImage, newHeight, newHeight, true);
		
		// Filter index matches the radio button's position in the effects group
		new ThumbnailTask(originalThumb, rbNone, 0).execute();
		new ThumbnailTask(instafixThumb, rbInstafix, 1).execute();
		new ThumbnailTask(anselThumb, rbAnsel, 2).execute();
		new ThumbnailTask(testinoThumb, rbTestino, 3).execute();
		new ThumbnailTask(xproThumb, rbXpro, 4).execute();
		
		new ThumbnailTask(retroThumb, rbRetro, 5).execute();
		new ThumbnailTask(blackandwhiteThumb, rbBlackAndWhite, 6).execute();
		new ThumbnailTask(sepiaThumb, rbSepia, 7).execute();
		new ThumbnailTask(cyanoThumb, rbCyano, 8).execute();
		new ThumbnailTask(georgiaThumb, rbGeorgia, 9).execute();
		new ThumbnailTask(saharaThumb, rbSahara, 10).execute();
		new ThumbnailTask(hdrThumb, rbHdr, 11).execute();
		
	}
	
	private Bitmap loadThumbnail(Bitmap thumbnail) {
		try{
			if (!thumbnail.isMutable()) {
				thumbnail = PhotoProcessing.makeBitmapMutable(thumbnail);
			}

		}catch(Exception e){
			e.printStackTrace(System.out);
		}
		return thumbnail;
	}
	

	
	/**
	 * Runs on the executor thread: the previous bitmap is recycled and the unfiltered file decoded
	 * again, so effects never build on one another.
	 */
	private void loadPhoto(){
		if (currentlyDisplayingImage != null) {
			currentlyDisplayingImage.recycle();
		}
		
		try{
			currentlyDisplayingImage = BitmapFactory.decodeFile(pathToOriginalImage);    
			// decodeFile can return null; the check keeps the mutability call from running on it.
			if (currentlyDisplayingImage != null  &&  !currentlyDisplayingImage.isMutable()) {
				currentlyDisplayingImage = PhotoProcessing.makeBitmapMutable(currentlyDisplayingImage);
			}
		}catch(Exception e){
			e.printStackTrace(System.out);
		}

	}
	
	private void showTempPhotoInImageView(){
		if (currentlyDisplayingImage != null){
			// A quarter-size preview, for example 1080×1080 becomes 270×270; being a separate
			// bitmap, it keeps the view off currentlyDisplayingImage, which loadPhoto recycles on
			// the worker thread.
			Bitmap temp = Bitmap.createScaledBitmap(currentlyDisplayingImage, currentlyDisplayingImage.getWidth()/4, currentlyDisplayingImage.getHeight()/4, true);
			imgComplaint.setImageBitmap(temp);
		}
	}
	
	/**
	 * Temporarily shows the watermark and hides the preview photo, captures the title layout's
	 * drawing cache, then draws that overlay over a mutable full-resolution copy of the photo and
	 * saves the result.
	 */
	private String saveFramedImage(){
		ivWatermark.setVisibility(View.VISIBLE);
		imgComplaint.setVisibility(View.INVISIBLE);
		
		// Clears the edit-text cursors so they don't show up in the captured overlay.
		filterImageAdapter.clearCursors();
		
		int imgWidth = complaintTitleLayout.getWidth();
		int imgHeight = complaintTitleLayout.getHeight();
		
		// Lays the view out at the origin at its current size so the drawing cache covers exactly
		// that area.
		complaintTitleLayout.layout(0, 0, imgWidth, imgHeight);
		complaintTitleLayout.setDrawingCacheEnabled(true);
		
		Bitmap clearBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);

		Canvas comboCanvas = new Canvas(clearBitmap);
		comboCanvas.drawBitmap(complaintTitleLayout.getDrawingCache(), 0, 0, new Paint());
		
		// Restored at once, so the capture happens between these two visibility changes.
		ivWatermark.setVisibility(View.INVISIBLE);
		imgComplaint.setVisibility(View.VISIBLE);
		
		 // Draw the frame layer over a mutable copy of the photo
		 Bitmap newBitmap = Bitmap.createBitmap(currentlyDisplayingImage, 0, 0, currentlyDisplayingImage.getWidth(), currentlyDisplayingImage.getHeight(), null, true);
		 // The overlay is scaled to a square whose side is the photo's width before it is drawn at
		 // the photo's origin.
		 clearBitmap = Bitmap.createScaledBitmap(clearBitmap, currentlyDisplayingImage.getWidth(), currentlyDisplayingImage.getWidth(), true);

		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(clearBitmap, 0, 0, new Paint());
		
    	File imgFile = Utility.saveSnapImage(this, newBitmap);
    	
    	// validateAndGoToNextPage treats a null or empty path as a failed save.
    	return imgFile.getAbsolutePath();
    	
    	
	}
	
	private void dismissKeyboard(){
		if (filterImageAdapter != null)
			filterImageAdapter.dismissKeyboard();
	}
	
	
	
	@Override
	public String getCurrentTitle() {
		return currentTitle;
	}

	@Override
	public void setCurrentTitle(String newTitle) {
		currentTitle = newTitle;
	}

	@Override
	public int getCurrentMoodId() {
		return currentMoodId;
	}

	@Override
	public void setCurrentMoodId(int newMoodId) {
		currentMoodId = newMoodId;
	}

	@Override
	public int getFramePosition() {
        // Returns page 0 while the pager is not yet bound.
        return filterViewPager == null ? 0 : filterViewPager.getCurrentItem();
	}
	
	private void checkMoodRadio(){
		MoodFrameHandler.checkMoodRadioByMoodId(rgMoods, getCurrentMoodId());
	}
	
	/**
	 * Compares by identity against direct children only, so a button nested deeper would not
	 * count.
	 */
	private boolean isChildOfMoodRadioGroup(View v){
		boolean isChild = false;
		
		for (int i=0; i < rgMoods.getChildCount(); i++){
			View child = rgMoods.getChildAt(i);
			if (child == v){
				isChild = true;
			}
		}
		
		return isChild;
	}

	private boolean isChildOfEffectRadioGroup(View v){
		boolean isChild = false;
		
		for (int i=0; i < rgEffects.getChildCount(); i++){
			View child = rgEffects.getChildAt(i);
			if (child == v){
				isChild = true;
			}
		}
		
		return isChild;
	}

   /**
    * execute runs on the UI thread (preview and progress dialog), doInBackground on the executor
    * thread, and the final swap back on the UI thread.
    */
   private class FilterTask implements Runnable {
	  private ProgressDialog mProgressDialog;
	  
	  private int position;
	  
	  public FilterTask(int position){
		  this.position = position;
	  }
	  
	  public void execute(){
	      showTempPhotoInImageView();
			
	      mProgressDialog = ProgressDialog.show(StepThreeSnap.this, "", "Applying...");
		  
		  executor.execute(this);
	  }

	  @Override
	  public void run() {
	          doInBackground();
	  }
	  
	  private void doInBackground(){
          loadPhoto();         
          // position is the effect's child index in rgEffects, used as the filter id.
          final Bitmap bitmap = PhotoProcessing.filterPhoto(currentlyDisplayingImage, position);

          runOnUiThread(new Runnable() {
    		  @Override
    		  public void run() {
                  StepThreeSnap activity = StepThreeSnap.this;
                  if (activity != null) {
                	  // Assigned on the UI thread, so the filtered bitmap becomes the one that
                	  // later saves use.
                	  currentlyDisplayingImage = bitmap;
              		
                  	  imgComplaint.setImageBitmap(bitmap);
                  	  mProgressDialog.dismiss();
                  }
    		  }
          });
	  }
   }
   
   /**
    * Filters one effect thumbnail on the executor thread and sets it as the background of that
    * effect's radio button.
    */
   private class ThumbnailTask implements Runnable {
     
	  private int position;
	  private RadioButton button;
	  private Bitmap thumbnail;
	  
	  public ThumbnailTask(Bitmap thumbnail, RadioButton button, int position){
		  this.position = position;
		  this.button = button;
		  this.thumbnail = thumbnail;
	  }
	  
	  public void execute(){
		  executor.execute(this);
	  }

	  @Override
	  public void run() {
          doInBackground();
	  }
	  
	  private void doInBackground(){
          thumbnail = loadThumbnail(thumbnail);
          // The same index that FilterTask later applies to the full photo, so the thumbnail
          // previews that effect.
          final Bitmap newThumbnail = PhotoProcessing.filterPhoto(thumbnail, position);

          runOnUiThread(new Runnable() {
    		  @SuppressWarnings("deprecation")
			@Override
    		  public void run() {
                  StepThreeSnap activity = StepThreeSnap.this;
                  if (activity != null) {
              		Drawable d = new BitmapDrawable(getResources(), newThumbnail);
                      // setBackground exists only from API 16 (Jelly Bean); older devices fall
                      // back to the deprecated setBackgroundDrawable, hence the suppressed
                      // warning.
                      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) 
                    	  button.setBackgroundDrawable(d);
                      else 
                    	  button.setBackground(d);
                  }
    		  }
          });
	  }
   }
}
