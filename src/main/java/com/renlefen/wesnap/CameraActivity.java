/*
 * Runs a camera screen with a square live preview, a swipeable frame overlay pager and a slide-up
 * mood picker, then passes the captured or picked image on to the next screen. The SurfaceHolder
 * callbacks own the camera: surfaceCreated opens the back camera and picks sizes, surfaceChanged
 * orients and starts the preview, and surfaceDestroyed releases it. The switch button repeats that
 * cycle for the other camera. The shutter touch listener and the autofocus callback share
 * isFocusing, isPressed and isDown to decide which of them calls takePicture. The mood panel is
 * raised on touch and lowered by a delayed Runnable, with two flags keeping its animations from
 * overlapping.
 */
package com.renlefen.wesnap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.Adapter.FilterImageAdapter;
import com.renlefen.wesnap.Interface.FilterActivity;
import com.renlefen.wesnap.common.MoodFrameHandler;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.ListeningHorizontalScrollView;
import com.renlefen.wesnap.widget.UninterceptableViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends SherlockActivity implements SurfaceHolder.Callback, CompoundButton.OnCheckedChangeListener, View.OnTouchListener, ListeningHorizontalScrollView.ScrollViewListener, FilterActivity {
    /**
     * Request code for the gallery pick; onActivityResult acts on a result only when it carries
     * this code.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    ActionBar mActionBar;
    ViewPager vpFilter;
    CirclePageIndicator pagerIndicator;
    FilterImageAdapter filterImageAdapter;
    /**
     * The top edge of btmOverlay is the line in onTouch that the raised mood panel has to clear.
     */
    LinearLayout llMoodPanel, btmOverlay;
    ListeningHorizontalScrollView svMoods;
    Display mDisplay;
    /**
     * Read once in onCreate; the screen width is both the side of the square preview area and the
     * base for scaling the surface in determineDisplayOrientation.
     */
    int mScreenWidth, mScreenHeight, actionBarHeight;
    /**
     * Pixels the mood panel is lifted, computed on touch and reused by both animations, so
     * lowering moves the panel back by exactly the distance it rose.
     */
    int mGapSize = 0;
    /**
     * True while the panel sits in its raised position (negative top margin).
     */
    boolean mPanelScrolled = false;
    /**
     * True between an animation's start and end; touches and the close timer are ignored while it
     * is set.
     */
    boolean mPanelIsAnimating = false;

    /**
     * Screen rotation in degrees, 0, 90, 180 or 270, recomputed on each call to
     * determineDisplayOrientation.
     */
    int screenDegrees = 0;
    /**
     * Chosen preview size, written by resetPictureSize and read by determineDisplayOrientation to
     * scale the surface.
     */
    int mPreviewWidth = 0;
    int mPreviewHeight = 0;

    /**
     * Set through setCurrentTitle; endActivity forwards it only when it is non-null and non-empty.
     */
    private String currentTitle = "";
    private int currentMoodId = 1;

    // UI Bottom Panel stuffs
    private RadioGroup rgMoods;
    private RadioButton rb01, rb02, rb04, rb07, rb09, rb14, rb15, rb17;
    ImageButton btnSwitchCamera, btnFlash, btnTakePhoto, btnGallery, btnSkip;

    File imageFile;
    /**
     * The Handler is created on the UI thread, so panelCloser runs there too.
     */
    Handler panelHandler = new Handler();
    /**
     * Lowers the panel only if it is raised and not moving. Scroll and check events remove and
     * repost it, so the panel stays up for as long as it is being used.
     */
    Runnable panelCloser = new Runnable() {
        public void run() {
            if (mPanelScrolled && !mPanelIsAnimating) {
                TranslateAnimation anim = makeDownAnimation();
                llMoodPanel.startAnimation(anim);
            }
        }
    };

    // UI Camera Viewfinder stuffs
    SurfaceView surfaceView = null;
    SurfaceHolder surfaceHolder = null;
    Camera camera = null;
    boolean previewing = false;
    /**
     * True from the shutter press until the autofocus callback runs.
     */
    boolean isFocusing = false;
    /**
     * Whether the finger is still over the shutter button, refreshed on every move.
     */
    boolean isPressed = false;
    /**
     * Whether the finger is still down; cleared on release while focus is pending, which lets the
     * focus callback take the picture.
     */
    boolean isDown = false;
    /**
     * Set when takePicture is called; the shutter ignores further presses from then on.
     */
    boolean isTakingPicture = false;
    /**
     * isFront and cameraId track which camera is open; cameraId selects the CameraInfo that
     * determineDisplayOrientation reads.
     */
    boolean isFront;
    int cameraId = 0;

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.artifact_activity_camera_artifact);
        context = this;

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Cast to UninterceptableViewPager, a ViewPager subclass from the widget package.
        vpFilter = (UninterceptableViewPager) findViewById(R.id.vpFilter);
        pagerIndicator = (CirclePageIndicator) findViewById(R.id.pagerIndicator);
        llMoodPanel = (LinearLayout) findViewById(R.id.llMoodPanel);
        svMoods = (ListeningHorizontalScrollView) findViewById(R.id.svMoods);

        pagerIndicator.setOnTouchListener(null);
        // Both the panel and its scroll view send touches to onTouch, so touching either one
        // raises the panel; the scroll listener restarts the close timer.
        llMoodPanel.setOnTouchListener(this);
        svMoods.setOnTouchListener(this);
        svMoods.setScrollViewListener(this);

        rgMoods = (RadioGroup) findViewById(R.id.rgMoods);
        rb01 = (RadioButton) findViewById(R.id.ico_01_happy);
        rb02 = (RadioButton) findViewById(R.id.ico_02_angry);
        rb04 = (RadioButton) findViewById(R.id.ico_04_wink);
        rb07 = (RadioButton) findViewById(R.id.ico_07_yummy);
        rb09 = (RadioButton) findViewById(R.id.ico_09_enjoy);
        rb14 = (RadioButton) findViewById(R.id.ico_14_iwant);
        rb15 = (RadioButton) findViewById(R.id.ico_15_moment);
        rb17 = (RadioButton) findViewById(R.id.ico_17_unhappy);

        // Every mood button reports to onCheckedChanged, which updates the mood id and the
        // adapter.
        rb01.setOnCheckedChangeListener(this);
        rb02.setOnCheckedChangeListener(this);
        rb04.setOnCheckedChangeListener(this);
        rb07.setOnCheckedChangeListener(this);
        rb09.setOnCheckedChangeListener(this);
        rb14.setOnCheckedChangeListener(this);
        rb15.setOnCheckedChangeListener(this);
        rb17.setOnCheckedChangeListener(this);

        btmOverlay = (LinearLayout) findViewById(R.id.overlay_surface_bottom);

        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // Registers this activity for the surface lifecycle that drives opening, previewing and
        // releasing the camera.
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces were required for camera preview on early Android versions; the
        // flag is ignored on later ones.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        btnTakePhoto = (ImageButton) findViewById(R.id.btnTakePhoto);
        // On press, autofocus starts. If the finger lifts before focus completes, release clears
        // isDown and the focus callback shoots. If focus completes first, the callback waits and
        // release shoots, but only if the finger is still on the button.
        btnTakePhoto.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (isTakingPicture) {
                        return false;
                    }
                    isFocusing = true;
                    isPressed = true;
                    isDown = true;
                    camera.autoFocus(myAutoFocusCallback);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging off the button clears its pressed state, so a later release does
                    // not shoot.
                    if (v.isPressed()) {
                        isPressed = true;
                    } else {
                        isPressed = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!isFocusing) {
                        if (isPressed) {
                            isTakingPicture = true;
                            camera.takePicture(null, null, myPictureCallback_JPG);
                        }
                    } else {
                        isDown = false;
                    }
                }
                // Returning false lets the button run its own touch handling, which keeps
                // v.isPressed() current for the move case.
                return false;
            }
        });

        btnGallery = (ImageButton) findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(
                        Intent.ACTION_PICK,
                        null);
                // Create intent to open image applications like Gallery
                i.setType("image/*");
                // Start the Intent
                startActivityForResult(i, RESULT_LOAD_IMAGE);
            }
        });
        btnSkip = (ImageButton) findViewById(R.id.btnSkip);
        btnSkip.setOnClickListener(null);

        btnFlash = (ImageButton) findViewById(R.id.btnFlash);

        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag records which icon is shown, "0" for flash off and "1" for auto;
                // setPictureSize seeds it, and switchFlashMode changes the camera parameter
                // separately.
                if (btnFlash.getTag() == "0") {
                    btnFlash.setImageResource(R.drawable.device_access_flash_auto);
                    btnFlash.setTag("1");
                } else {
                    btnFlash.setImageResource(R.drawable.device_access_flash_off);
                    btnFlash.setTag("0");
                }
                switchFlashMode();
            }
        });

        // Switch Camera
        btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);
        // The switch button's starting visibility comes from the layout; it is made visible here
        // when more than one camera exists.
        if (Camera.getNumberOfCameras() > 1) {
            btnSwitchCamera.setVisibility(View.VISIBLE);
        }

        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current camera is stopped and released before the other is opened, so both
                // are never held at once.
                camera.stopPreview();
                camera.release();
                camera = null;
                previewing = false;

                if (!isFront) {
                    // The front camera is opened, and the flash button is hidden while it is in
                    // use.
                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    isFront = true;
                    cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    btnFlash.setVisibility(View.INVISIBLE);
                } else {
                    camera = Camera.open();
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                    isFront = false;
                    btnFlash.setVisibility(View.VISIBLE);
                }

                try {
                    // resetPictureSize must run before determineDisplayOrientation, because the
                    // latter sizes the surface from the preview dimensions it stores.
                    resetPictureSize();
                    camera.setPreviewDisplay(surfaceHolder);
                    camera.startPreview();
                    determineDisplayOrientation();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        // Screen dimensions
        mDisplay = getWindowManager().getDefaultDisplay();
        mScreenWidth = mDisplay.getWidth();
        mScreenHeight = mDisplay.getHeight();

        // Measure Action Bar height
        TypedValue tv = new TypedValue();
        // If the theme does not resolve actionBarSize, actionBarHeight keeps its default of 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Square camera preview; the bottom panel takes the remaining height
        int camHeight = mScreenWidth;
        // Example: on a 720x1280 screen with a 112 px action bar and a 50 px status bar, the panel
        // gets 1280 - 720 - 112 - 50 = 398 px.
        int btmPanelHeight = mScreenHeight - camHeight - actionBarHeight - Utility.getStatusBarHeight(this);

        // The filter pager is a square of screen width aligned to the top of the surface, so its
        // frames overlay the preview.
        RelativeLayout.LayoutParams lpFilterViewPager = new RelativeLayout.LayoutParams(mScreenWidth, mScreenWidth);
        lpFilterViewPager.addRule(RelativeLayout.ALIGN_TOP, R.id.surfaceView);
        vpFilter.setLayoutParams(lpFilterViewPager);

        // Mood panel height is at least 70dp
        RelativeLayout.LayoutParams lpMoodPanel = (RelativeLayout.LayoutParams) llMoodPanel.getLayoutParams();
        int moodPanelMinHeight = ViewUtil.dpToPixel(70, this);

        // Guards short screens where the remainder is tiny or negative. With a 140 px minimum, 398
        // stays 398 and -30 becomes 140.
        if (btmPanelHeight <= moodPanelMinHeight) {
            btmPanelHeight = moodPanelMinHeight;
        }

        lpMoodPanel.height = btmPanelHeight;

        llMoodPanel.setLayoutParams(lpMoodPanel);

        // Filters
        filterImageAdapter = new FilterImageAdapter(this, this);
        vpFilter.setAdapter(filterImageAdapter);
        // Keeps one page on each side of the current page alive.
        vpFilter.setOffscreenPageLimit(1);

        pagerIndicator.setViewPager(vpFilter);

        // The listener goes on the indicator because it became the pager's page listener in
        // setViewPager and forwards events. A newly selected frame refreshes its texts, its mood
        // and the active text field.
        pagerIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int selectedPage) {
                if (filterImageAdapter != null) {
                    filterImageAdapter.updateTexts(selectedPage);
                    filterImageAdapter.updateMood(selectedPage);
                    filterImageAdapter.setActiveEditText(selectedPage);
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerIndicator.setSnap(true);
        pagerIndicator.setCurrentItem(0);

        // Set default mood to happy
        rb01.setChecked(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        // determineDisplayOrientation itself stops and restarts the preview; the lines below then
        // reattach the holder and mark previewing.
        if (camera != null) {
            determineDisplayOrientation();
        }

        if (previewing) {
            camera.stopPreview();
            previewing = false;
        }
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
                previewing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() with no id opens the first back-facing camera, or returns null if there is
        // none.
        camera = Camera.open();

        if (camera != null) {
            isFront = false;
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // Sets preview and picture sizes and the flash button before surfaceChanged uses the
        // preview size.
        setPictureSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here frees the camera whenever the surface goes away, and clearing the field
        // prevents later use of the released object.
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // data is null when the picker is cancelled, so all three conditions are checked before
        // reading the URI.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            // Get the Image from data
            Uri selectedImage = data.getData();

            // Pass URI to Crop Activity
            goToCropImage(selectedImage);
        }
    }

    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        // Shoots only if the finger was already lifted (isDown false); otherwise the shutter's
        // release handler shoots.
        public void onAutoFocus(boolean success, Camera cam) {
            isFocusing = false;
            if (success) {
                if (!isDown) {
                    isTakingPicture = true;
                    cam.takePicture(null, null, myPictureCallback_JPG);
                }

            }
        }
    };

    Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {

        // Saves the JPEG bytes through Utility.SaveImageByteArray and passes the returned path on
        // to the next screen.
        public void onPictureTaken(byte[] data, Camera cam) {
            String path = Utility.SaveImageByteArray(data);
            endActivity(path);
        }
    };

    /**
     * Flips between OFF and AUTO; any mode other than OFF becomes OFF. Exceptions are swallowed,
     * leaving the camera parameters unchanged.
     */
    private void switchFlashMode() {
        try {
            Camera.Parameters p = camera.getParameters();
            if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(p);
        } catch (Exception e) {

        }
    }

    /**
     * The group id is copied only when it is positive, and the image goes as its URI string.
     * Setting RESULT_OK before finishing tells the caller that an image was chosen while the crop
     * screen opens.
     */
    private void goToCropImage(Uri uri) {
        Intent i = new Intent(CameraActivity.this, CropActivity.class);
        long idGroup = this.getIntent().getLongExtra("extra_group_id", 0L);
        if (idGroup > 0) {
            i.putExtra("extra_group_id", idGroup);
        }
        i.putExtra("path", uri.toString());
        setResult(RESULT_OK);
        finish();
        startActivity(i);
    }

    /**
     * Finishes with RESULT_OK and opens StepThreeSnap with the saved path, the current frame page,
     * the mood id read from the radio group, and which camera took the shot.
     */
    private void endActivity(String path) {
        setResult(RESULT_OK);
        finish();

        Intent i = new Intent(CameraActivity.this, StepThreeSnap.class);

        if (currentTitle != null && !currentTitle.equals("")) {
            i.putExtra("title", currentTitle);
        }

        // Always sent; it is 0 when the caller passed no group id.
        i.putExtra("extra_group_id", this.getIntent().getLongExtra("extra_group_id", 0L));
        i.putExtra("frameIndex", vpFilter.getCurrentItem());
        i.putExtra("moodId", MoodFrameHandler.getSelectedMoodId(null, rgMoods));
        i.putExtra("imagePath", path);
        i.putExtra("isFront", isFront);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation cancels. Every item returns true, marking it handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A RadioGroup fires for both the newly checked and the unchecked button, so only the
        // checked event is acted on.
        if (isChecked) {
            if (isChildOfRadioGroup(buttonView)) {
                setCurrentMoodId(MoodFrameHandler.getSelectedMoodId(buttonView, rgMoods));
                filterImageAdapter.updateMood(vpFilter.getCurrentItem());
            }

            // Restarts the two-second close timer so choosing a mood keeps a raised panel open.
            if (mPanelScrolled && !mPanelIsAnimating) {
                panelHandler.removeCallbacks(panelCloser);
                panelHandler.postDelayed(panelCloser, 2000);
            }

        }
    }

    /**
     * Picks picture and preview sizes from the camera's supported lists, with separate preview
     * height caps for the front and back cameras. Any exception is swallowed, and the stored
     * preview size then keeps its earlier values.
     */
    private void resetPictureSize() {
        try {
            Camera.Parameters p = camera.getParameters();
            List<Camera.Size> cs = p.getSupportedPictureSizes();
            List<Camera.Size> previewSizes = p.getSupportedPreviewSizes();
            Camera.Size pictureSize;
            Camera.Size previewSize;
            if (isFront) {
                pictureSize = Utility.determineBestSize(cs, Utility.MAX_IMAGE_HEIGHT, false);
            } else {
                pictureSize = Utility.determineBestSize(cs, Utility.MAX_IMAGE_HEIGHT, true);
            }

            if (isFront) {
                previewSize = Utility.determineBestSize(previewSizes, Utility.MAX_FRONT_PREVIEW_HEIGHT, false);
            } else {
                previewSize = Utility.determineBestSize(previewSizes, Utility.MAX_BACK_PREVIEW_HEIGHT, false);
            }

            System.out.println("Preview: " + previewSize.width + "x" + previewSize.height);
            System.out.println("Picture: " + pictureSize.width + "x" + pictureSize.height);

            p.setPictureSize(pictureSize.width, pictureSize.height);
            p.setPreviewSize(previewSize.width, previewSize.height);

            // Save these for future reference
            mPreviewHeight = previewSize.height;
            mPreviewWidth = previewSize.width;

            camera.setParameters(p);
        } catch (Exception e) {

        }
    }

    // Rotates the preview to match the screen and sizes the surface to the preview's aspect ratio
    public void determineDisplayOrientation() {
        // Example: a back sensor at 90 with the screen at 0 gives (90 - 0 + 360) % 360 = 90. A
        // front sensor at 270 gives (270 + 0) % 360 = 270, mirrored to (360 - 270) % 360 = 90.
        Camera.CameraInfo ci = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, ci);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();

        this.screenDegrees = 0;

        switch (rotation) {
            case Surface.ROTATION_0:
                this.screenDegrees = 0;
                break;
            case Surface.ROTATION_90:
                this.screenDegrees = 90;
                break;
            case Surface.ROTATION_180:
                this.screenDegrees = 180;
                break;
            case Surface.ROTATION_270:
                this.screenDegrees = 270;
                break;
        }

        System.out.println("screenDegrees is set to " + screenDegrees);

        int displayOrientation;
        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            displayOrientation = (ci.orientation + this.screenDegrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;
            // cameraId is reset to the CameraInfo facing constant, 1 for front and 0 for back.
            this.cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        } else {
            // back-facing
            displayOrientation = (ci.orientation - this.screenDegrees + 360) % 360;
            this.cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        System.out.println("displayOrientation is set to " + displayOrientation);
        // The preview is stopped around setDisplayOrientation because early Android versions
        // allowed the change only while preview was stopped.
        this.camera.stopPreview();
        this.camera.setDisplayOrientation(displayOrientation);
        this.camera.startPreview();

        int surfaceWidth, surfaceHeight;

        // At 90 or 270 the preview's axes swap on screen. Example: a 640x480 preview on a 720 px
        // wide screen scales by 720 / 480 = 1.5, giving a 720x960 surface.
        if (displayOrientation == 90 || displayOrientation == 270) {
            double scaleRatio = (double) mScreenWidth / (double) mPreviewHeight;

            surfaceWidth = mScreenWidth;
            surfaceHeight = (int) (mPreviewWidth * scaleRatio);
        } else {
            double scaleRatio = (double) mScreenWidth / (double) mPreviewWidth;

            surfaceWidth = mScreenWidth;
            surfaceHeight = (int) (mPreviewHeight * scaleRatio);
        }

        RelativeLayout.LayoutParams lpSv = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);

        System.out.println("Setting sv to " + surfaceWidth + "x" + surfaceHeight);

        surfaceView.setLayoutParams(lpSv);
    }

    /**
     * Reads parameters, sets sizes, and then sets up the flash button. When a flash mode exists
     * and the device reports a flash, the icon and tag follow the current mode: OFF gives the off
     * icon and "0", anything else gives the auto icon and "1".
     */
    private void setPictureSize() {
        try {
            Camera.Parameters p = camera.getParameters();

            resetPictureSize();

            if (p.getFlashMode() != null) {
                btnFlash.setVisibility(View.VISIBLE);
                btnFlash.setTag("0");
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                    //flash off
                    if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                        btnFlash.setImageResource(R.drawable.device_access_flash_off);
                        btnFlash.setTag("0");
                    } else {
                        btnFlash.setImageResource(R.drawable.device_access_flash_auto);
                        btnFlash.setTag("1");
                    }
                }
            }

        } catch (Exception e) {

        }
    }

    /**
     * Compares by identity against direct children only, so a button nested inside another view
     * returns false.
     */
    private boolean isChildOfRadioGroup(View v) {
        boolean flag = false;
        for (int i = 0; i < rgMoods.getChildCount(); i++) {
            View vv = rgMoods.getChildAt(i);
            if (vv == v) {
                flag = true;
            }
        }
        return flag;
    }

    // Getters & setters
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
        // Returns 0 until the pager exists.
        return (vpFilter != null ? vpFilter.getCurrentItem() : 0);
    }

    @Override
    public synchronized void onScrollChanged(
            ListeningHorizontalScrollView scrollView, int x, int y,
            int oldx, int oldy) {
        // Any scroll pushes the close back by two seconds. panelCloser checks the flags itself, so
        // posting while the panel is down has no effect.
        panelHandler.removeCallbacks(panelCloser);
        panelHandler.postDelayed(panelCloser, 2000);
    }

    @Override
    public synchronized boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;

        if (!mPanelIsAnimating) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!mPanelScrolled) {
                    int[] xyMoodPanel = new int[2];
                    llMoodPanel.getLocationInWindow(xyMoodPanel);

                    System.out.println("Coord returned is " + xyMoodPanel[0] + "," + xyMoodPanel[1]);

                    // Bottom of the mood contents is the panel top plus the indicator and scroll
                    // view heights. Example: 1100 + 20 + 120 = 1240, and with the overlay top at
                    // 1180 the gap is 60.
                    int moodBottomPoint = xyMoodPanel[1] + pagerIndicator.getHeight() + svMoods.getHeight();
                    int[] xyShotBtn = new int[2];
                    btmOverlay.getLocationInWindow(xyShotBtn);
                    int shotBtnTopPoint = xyShotBtn[1];

                    System.out.println("moodBottomPoint y = " + moodBottomPoint);
                    System.out.println("shotBtnTopPoint y = " + shotBtnTopPoint);

                    mGapSize = moodBottomPoint - shotBtnTopPoint;

                    // A gap of zero or less means the moods are already visible, so nothing moves.
                    // A positive gap smaller than the indicator height, such as 10 against 20, is
                    // raised to 20.
                    if (mGapSize > 0) {
                        // Minimum gap is height of a tab indicator
                        if (mGapSize < pagerIndicator.getHeight()) {
                            mGapSize = pagerIndicator.getHeight();
                        }

                        TranslateAnimation anim = makeUpAnimation();
                        llMoodPanel.startAnimation(anim);
                        consumed = true;
                    }
                }
            }
        }

        return consumed;
    }

    /**
     * Slides the panel up by mGapSize over 250 ms with an overshoot.
     */
    private TranslateAnimation makeUpAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -mGapSize);

        anim.setDuration(250);
        anim.setInterpolator(new OvershootInterpolator());

        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mPanelIsAnimating = true;
            }

            // A TranslateAnimation moves only the drawing, so the end handler clears it and
            // applies the same offset as a negative top margin. It then schedules the close in
            // case nothing else is touched.
            public void onAnimationEnd(Animation animation) {
                llMoodPanel.clearAnimation();

                setBottomMargin(0 - mGapSize);

                mPanelScrolled = true;
                mPanelIsAnimating = false;

                // If user presses touch events on panel but do nothing
                panelHandler.postDelayed(panelCloser, 2000);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Slides the raised panel down by mGapSize; on end the margin returns to 0 and the panel is
     * marked down.
     */
    private TranslateAnimation makeDownAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, mGapSize);

        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new TranslateAnimation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                mPanelIsAnimating = true;
            }

            public void onAnimationEnd(Animation animation) {
                llMoodPanel.clearAnimation();

                setBottomMargin(0);

                mPanelScrolled = false;
                mPanelIsAnimating = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        return anim;
    }

    /**
     * Sets the panel's top margin to newVal and its left, right and bottom margins to 0, then
     * relayouts.
     */
    private void setBottomMargin(int newVal) {
        RelativeLayout.LayoutParams lpMoodPanel =
                (RelativeLayout.LayoutParams) llMoodPanel.getLayoutParams();
        lpMoodPanel.setMargins(0, newVal, 0, 0);
        llMoodPanel.setLayoutParams(lpMoodPanel);
        llMoodPanel.requestLayout();
    }
}
