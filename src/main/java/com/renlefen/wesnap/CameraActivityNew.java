/*
 * Runs the camera screen, built on the Android Camera API: when the preview surface is created it
 * opens the back camera and picks picture and preview sizes, and surfaceChanged then attaches the
 * preview and fits the SurfaceView to the screen width. Pressing the shutter button starts
 * autofocus, and the picture is taken either on release or when focus finishes, depending on which
 * comes last. The JPEG is saved through Utility and its path goes to StepThreeSnap, while a
 * gallery pick goes to CropActivity instead. A connectivity warning bar slides in and out, driven
 * by system broadcasts and by a 5-second polling loop that runs while the activity is in the
 * foreground. A local "snap_posted" broadcast with actionCode 1 finishes the activity.
 */
package com.renlefen.wesnap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;
import com.renlefen.wesnap.widget.CustomFontTextView;

import java.io.IOException;
import java.util.List;

public class CameraActivityNew extends SherlockFragmentActivityController implements SurfaceHolder.Callback {

	
	/**
	 * Request code for the gallery pick, matched again in onActivityResult.
	 */
	private static int RESULT_LOAD_IMAGE = 1;
    private LinearLayout btmOverlay;
    private ImageButton btnSwitchCamera;
    private ImageButton btnFlash;
    private Display mDisplay;
    private Button btnTakePhoto;
    private Button btnGallery;

    private LinearLayout llTitleBar; 

    private TextView tvNoInternetConnection;
    private int mScreenWidth;
    /**
     * True while the warning bar sits in its hidden top position (top margin of -48dp). Together
     * with the two animating flags below, it stops show or hide from restarting a slide that is
     * already heading the same way.
     */
    private boolean mWarnerIsAtTop = true;
    private boolean mAnimatingToTop = false;
    private boolean mAnimatingToBottom = false;
    /**
     * Set in onResume and cleared in onPause; connectionChecker stops rescheduling itself once
     * this is false.
     */
    private boolean mAtForeground = false;
    
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private Camera camera;
    private boolean isFront;
    /**
     * Facing constant passed to Camera.getCameraInfo in determineDisplayOrientation, kept in step
     * with isFront.
     */
    private int cameraId = 0;
    private int screenDegrees = 0;
    private View vSurfaceCover; 
    /**
     * Preview size chosen by resetPictureSize and used to compute the SurfaceView height; both
     * stay 0 until a size has been applied.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    private boolean previewing = false;
    private RelativeLayout rlCameraContainer;
    /**
     * Shutter state shared by the touch listener and myAutoFocusCallback: isFocusing is true while
     * autofocus runs, isPressed while the finger is still on the button, and isDown until the
     * release has been handed to the focus callback.
     */
    private boolean isFocusing = false;
	private boolean isPressed = false;
	private boolean isDown = false;    
    
    private BroadcastReceiver snapPostedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields -1, so only an explicit code of 1 closes the screen.
			int code = intent.getIntExtra("actionCode", -1);
			if (code == 1) {
				finish();
            }
		}
		
    };
    
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback(){

		@Override
		public void onAutoFocus(boolean success, Camera cam) {
			// Cleared first, so that any ACTION_UP arriving after this point takes the picture
			// itself instead of waiting for focus.
			isFocusing = false;
			// If the finger was lifted while focusing, the ACTION_UP branch only cleared
			// isDown, so the shot is taken here whether or not focus succeeded; if the finger
			// is still down, no picture is taken from this callback.
			if (!isDown){
		    	cam.takePicture(null, null, myPictureCallback_JPG);
			}
		}
    };

    private Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback(){
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {

        	// Saves the JPEG bytes and returns the stored path that is forwarded to the next
        	// screen.
        	String imgPath = Utility.SaveImageByteArray(data);

            endActivity(imgPath);
        }
    };

    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// Window features must be requested before super.onCreate and setContentView attach the
    	// content.
    	requestWindowFeature(1L);
    	titleBarHidden = true;
		
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.fragment_camera);

    	// Each connectivity change re-runs the network check; both receivers registered here are
    	// unregistered in onDestroy.
    	registerReceiver(networkStatusBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    	registerLocalReceiver(snapPostedReceiver, "snap_posted");
    	

        vSurfaceCover = findViewById(R.id.vSurfaceCover);
        rlCameraContainer = (RelativeLayout) findViewById(R.id.rlCameraContainer);
        btmOverlay = (LinearLayout) findViewById(R.id.overlay_surface_bottom);
        
        surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        
        btnTakePhoto = (Button) findViewById(R.id.btnTakePhoto);        
        btnGallery = (Button) findViewById(R.id.btnGallery);        
        btnFlash = (ImageButton) findViewById(R.id.btnFlash);
        btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);        

        llTitleBar = (LinearLayout) findViewById(R.id.llTitleBar);
        
        surfaceHolder = surfaceView.getHolder();
        
        // The surface callbacks drive the camera's life: opened in surfaceCreated, previewed in
        // surfaceChanged, released in surfaceDestroyed.
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what camera preview needs on older Android releases.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        // Swallows clicks so they do not reach the views underneath
 		vSurfaceCover.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
 		
 		
 		btnTakePhoto.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On press, focus starts at once so it can run while the finger is held; any
				// exception, such as a null camera, is printed to stdout.
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					isFocusing = true;
					isPressed = true;
					isDown = true;
        			try{
        				camera.autoFocus(myAutoFocusCallback);
        			}
        			catch(Exception e){
        				e.printStackTrace(System.out);
        			}
        		}
				else if (event.getAction() == MotionEvent.ACTION_MOVE){
 					// The button clears its own pressed state when the finger slides off it, so
 					// dragging away cancels the shot.
 					if (v.isPressed()){
 						isPressed = true;
 					}
 					else {
 						isPressed = false;
 					}
 				}
        		else if (event.getAction() == MotionEvent.ACTION_UP){

        			// Focus has already finished, so the picture is taken right away if the finger
        			// was released on the button.
        			if (!isFocusing){
        				if (isPressed){
        					camera.takePicture(null, null, myPictureCallback_JPG);
        				}
        			} else {
        				// Focus still running: hand the shot over to myAutoFocusCallback, which
        				// fires when isDown is false, only if the finger stayed on the button.
        				if (isPressed){
        					isDown = false;
        				}
        			}
        			
         		}
		    	// Returning false lets the button's normal touch handling run, which keeps the
		    	// v.isPressed() check above working.
		    	return false;
			}
 			
 		});

 		
    	btnGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Image picker; the chosen Uri arrives in onActivityResult.
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
				galleryIntent.setType("image/*");
				
				startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
			}
		});

    	btnFlash.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag records the icon state, "0" for off and "1" for auto; setPictureSize
				// sets its first value from the camera.
				if ("0".equals(btnFlash.getTag())){
					btnFlash.setImageResource(R.drawable.device_access_flash_auto);
					btnFlash.setTag("1");
				}
				else {
					btnFlash.setImageResource(R.drawable.device_access_flash_off);
					btnFlash.setTag("0");
				}
				// switchFlashMode toggles the camera between off and auto independently of the tag,
				// so the icon and the real mode are only in step if they started in step.
				switchFlashMode();
			}
		}); 	
    	    	
    	//Camera Check
        if(Camera.getNumberOfCameras() > 1){
        	//show change camera btn if there is more than one camera
        	btnSwitchCamera.setVisibility(View.VISIBLE);
        }

        // Only one camera can be open at a time, so the current one is stopped and released before
        // the other is opened; the flash button is hidden for the front camera.
        btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				camera.stopPreview();
				camera.release();
				camera = null;
				previewing = false;
		        if(!isFront){
		        	camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
		    		isFront = true;
		    		cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		    		btnFlash.setVisibility(View.INVISIBLE);
		        }
		        else {
		        	camera = Camera.open();
		        	cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		    		isFront = false;
		    		btnFlash.setVisibility(View.VISIBLE);
		        }
		        // Re-attaches the surface, picks sizes for the new camera, then fixes orientation,
		        // which also resizes the SurfaceView; previewing is left false here.
		        try {
		        	camera.setPreviewDisplay(surfaceHolder);
		        	resetPictureSize();
		        	camera.startPreview();
		        	determineDisplayOrientation();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}); 
        
        mDisplay = getWindowManager().getDefaultDisplay();
        // The screen width serves as the preview width and as the side of the square area above
        // the bottom overlay.
        mScreenWidth = mDisplay.getWidth();
        
        btmOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consumes every touch so none reaches the preview below the overlay.
				return true;
			}
		});

        // Posted so it runs after layout, once the container height is known. The overlay takes
        // what is left below a screen-wide square: a 1700px container on a 1080px-wide screen
        // gives a height of 620.
        rlCameraContainer.post(new Runnable() {
			@Override
			public void run() {

				RelativeLayout.LayoutParams bottomPanelLayoutParams = (RelativeLayout.LayoutParams) btmOverlay.getLayoutParams();
				bottomPanelLayoutParams.height = rlCameraContainer.getHeight() - mScreenWidth;
				btmOverlay.setLayoutParams(bottomPanelLayoutParams);
				
				
			}
		});
        
        tvNoInternetConnection = (CustomFontTextView) findViewById(R.id.tvNoInternetConnection);
        // Sets the initial warning state before the polling loop starts in onResume.
        checkInternetConnection();
        
        llTitleBar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The title bar acts as a back button.
				onBackPressed();
			}
		});
        
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Matches the two registrations made in onCreate.
    	unregisterReceiver(networkStatusBroadcastReceiver);
    	unregisterLocalReceiver(snapPostedReceiver);
    }

    private BroadcastReceiver networkStatusBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            checkInternetConnection();
        }
    };
    
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mAtForeground = true;
    	// Removing first keeps repeated resumes from stacking several loops; the first poll runs 5
    	// seconds later.
    	mHandler.removeCallbacks(connectionChecker);
    	mHandler.postDelayed(connectionChecker, 5000);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	mAtForeground = false;
    }


    private Handler mHandler = new Handler();
    private Runnable connectionChecker = new Runnable() {
		
		@Override
		public void run() {

			// The loop reposts itself every 5000 ms only while in the foreground, so after onPause
			// the next pending run sees false and the loop ends.
			if (mAtForeground){
				checkInternetConnection();
				mHandler.postDelayed(connectionChecker, 5000);
			}
		}
	};
	
    
    private void checkInternetConnection() {
        if (Utility.isNetworkAvailable(CameraActivityNew.this)) {
            hideConnectionWarning();
        }
        else {
            showConnectionWarning();
        }
    }

    private void hideConnectionWarning(){
    	// Slides up only if the bar is currently shown and not already moving up.
    	if (!mAnimatingToTop && !mWarnerIsAtTop) {
            moveUpWarnerBar();
        }
    }
    
    private void showConnectionWarning(){
    	
        // Slides down only if the bar is hidden and not already moving down.
        if (!mAnimatingToBottom && mWarnerIsAtTop) {
            moveDownWarnerBar();
        }
    }
    
    private void moveUpWarnerBar() {

        TranslateAnimation upAnimation = makeUpAnimation();
    	tvNoInternetConnection.startAnimation(upAnimation);

    }

    private void moveDownWarnerBar() {
        TranslateAnimation downAnimation = makeDownAnimation();
    	tvNoInternetConnection.startAnimation(downAnimation);
    }

    private TranslateAnimation makeUpAnimation() {
        // The bar travels 48dp, converted to pixels for the current screen density.
        final int dp48 = ViewUtil.dpToPixel(48, this);
    	
    	tvNoInternetConnection.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -dp48);
        animation.setDuration(250);
        animation.setInterpolator(new OvershootInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingToTop = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
		        // A TranslateAnimation moves only the drawing, so the real top margin is set at
		        // the end to keep the bar where the animation left it: -48dp hides it above its
		        // container.
		        setTopMargin(-dp48);
		        mWarnerIsAtTop = true;
		        mAnimatingToTop = false;
			}
		});

        return animation;
    }

    private TranslateAnimation makeDownAnimation() {
        final int dp48 = ViewUtil.dpToPixel(48, this);
    	
    	tvNoInternetConnection.clearAnimation();
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, dp48);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				mAnimatingToBottom = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tvNoInternetConnection.clearAnimation();
		        // A margin of 0 leaves the bar in its visible position, matching the +48dp slide
		        // from -48dp.
		        setTopMargin(0);
		        mWarnerIsAtTop = false;
		        mAnimatingToBottom = false;	
			}
		});

        return animation;
    }

    private void setTopMargin(int newMargin) {
        // Only the top margin changes; the other margins are reset to 0.
        RelativeLayout.LayoutParams lpMoodPanel = (RelativeLayout.LayoutParams) tvNoInternetConnection.getLayoutParams();
        lpMoodPanel.setMargins(0, newMargin, 0, 0);
        tvNoInternetConnection.setLayoutParams(lpMoodPanel);
        tvNoInternetConnection.requestLayout();
    }

    
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Camera.open() with no argument opens the first back-facing camera and returns null on
        // devices without one.
        camera = Camera.open();
        if (camera != null) {
        	isFront = false;
        	cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        
		// Picks sizes and sets up the flash button; with a null camera the exception is swallowed
		// inside.
		setPictureSize();
        
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {


    	// Orientation is set first, which also restarts the preview and resizes the SurfaceView to
    	// match.
    	if (camera != null){
    		determineDisplayOrientation();
    	}
    	
		// The preview must be stopped before the display is attached again for the new surface
		// size.
		if (previewing){
			camera.stopPreview();
			previewing = false;
		}
		
    	if (camera != null){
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
    public void surfaceDestroyed(SurfaceHolder holder) {
		// Releasing here frees the camera for other apps; when the surface is recreated,
		// surfaceCreated opens it again.
		camera.stopPreview();
		camera.release();
		camera = null;
		previewing = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick that carries data moves on to cropping.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            goToCropImage(selectedImage);
        }
    }
    
    private void switchFlashMode(){
		try{
			Camera.Parameters params = camera.getParameters();
			// Toggles between off and auto: any mode other than off goes to off. Failures, such as
			// a camera with no flash support, are ignored.
			if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)){
        		params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
			}
			else {
        		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(params);
		}catch(Exception e){
			
		}
    }
    private void goToCropImage(Uri imgPath){

		Intent cropIntent = new Intent(this.getApplicationContext(), CropActivity.class);
		
		// The group id is forwarded only when positive; 0 means the extra was absent.
		long groupId = this.getIntent().getLongExtra("extra_group_id", 0);
		if (groupId > 0){
			cropIntent.putExtra("extra_group_id", groupId);
		}

		cropIntent.putExtra("path", imgPath.toString());
		this.startActivity(cropIntent);
    }

    
    private void endActivity(String imagePath){

    	// Hands the saved photo to StepThreeSnap together with the camera facing and group id.
    	// This activity stays open until the snap_posted broadcast closes it.
    	Intent i = new Intent(this.getApplicationContext(),StepThreeSnap.class);
    	i.putExtra("title", "");
    	i.putExtra("extra_group_id", this.getIntent().getLongExtra("extra_group_id", 0));
    	i.putExtra("frameIndex", 0);
    	i.putExtra("moodId", 0);
    	i.putExtra("imagePath", imagePath);
    	i.putExtra("isFront", isFront);
		startActivity(i);

		
    }

	private void resetPictureSize(){
		try{
            //Set picture size
            Camera.Parameters params = camera.getParameters();
            List<Camera.Size> pics = params.getSupportedPictureSizes();
            List<Camera.Size> prevs = params.getSupportedPreviewSizes();
            Camera.Size sPic, sPrev;
            //pick good sizes for back camera and good picture size for front camera
            if(isFront){
            	// The back camera passes true as the last argument and the front camera passes
            	// false, with the same height limit for both.
            	sPic = Utility.determineBestSize(pics, Utility.MAX_IMAGE_HEIGHT, false);	
            }else{
            	sPic = Utility.determineBestSize(pics, Utility.MAX_IMAGE_HEIGHT, true);
            }
            if(isFront){
            	sPrev = Utility.determineBestSize(prevs, Utility.MAX_FRONT_PREVIEW_HEIGHT, false);
            }else{
            	sPrev = Utility.determineBestSize(prevs, Utility.MAX_BACK_PREVIEW_HEIGHT, false);
            }
            
            System.out.println("Preview: " + sPrev.width + "x" + sPrev.height);
            System.out.println("Picture: " + sPic.width + "x" + sPic.height);
            
            params.setPictureSize(sPic.width, sPic.height);
            params.setPreviewSize(sPrev.width, sPrev.height);
            
            // Stored for determineDisplayOrientation; if any step throws, the exception is
            // swallowed and the earlier values stay.
            mPreviewHeight = sPrev.height;
            mPreviewWidth = sPrev.width;

            camera.setParameters(params);
			
		}catch(Exception e){
			
		}
	}

	
    public void determineDisplayOrientation(){
		int result;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, cameraInfo);
		
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        
        screenDegrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
            	screenDegrees = 0;break;
            case Surface.ROTATION_90:
            	screenDegrees = 90;break;
            case Surface.ROTATION_180:
            	screenDegrees = 180;break;
            case Surface.ROTATION_270:
            	screenDegrees = 270;break;
        }
        System.out.println("screenDegrees is set to " + screenDegrees);
		
		// Example for the front camera: sensor orientation 270 at screen rotation 0 gives 270, and
		// mirroring then gives (360-270)%360 = 90. For the back camera, sensor 90 at rotation 0
		// gives 90.
		if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
			// front camera preview is mirrored
			result = (cameraInfo.orientation + screenDegrees) % 360;
			result = (360 - result) % 360;
			cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
		} else {
			result = (cameraInfo.orientation - screenDegrees + 360) % 360;
			cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
		}
		System.out.println("displayOrientation is set to " + result);
		// The display orientation is applied while the preview is stopped, and the preview is then
		// started again.
		camera.stopPreview();
		camera.setDisplayOrientation(result);
		camera.startPreview();
		
		RelativeLayout.LayoutParams layoutParams;
		int sWidth;
		int sHeight;
		// At 90 or 270 degrees the preview is turned, so its width lies along the screen height.
		// Example: preview 1280x720 on a 1080px-wide screen gives a height of 1280*1080/720 =
		// 1920.
		if(result == 90 || result == 270){
			sWidth = mScreenWidth;
			sHeight = (int)((double)mPreviewWidth * ((double)mScreenWidth/(double)mPreviewHeight));
		}else{
			sWidth = mScreenWidth;
			sHeight = (int)((double)mPreviewHeight * ((double)mScreenWidth/(double)mPreviewWidth));
		}
		layoutParams = new RelativeLayout.LayoutParams(sWidth, sHeight);
		System.out.println("Setting sv to " + sWidth + "x" + sHeight);
		surfaceView.setLayoutParams(layoutParams);
    }

    
    
    /**
     * Applies sizes first, then sets the flash button from the camera's current flash mode. A null
     * flash mode means no flash control, and the button keeps its layout visibility.
     */
    private void setPictureSize(){
		try{
            //Set picture size
            Camera.Parameters params = camera.getParameters();
            // The params read above are used only for the flash mode; the sizes are read and
            // written again inside resetPictureSize.
            resetPictureSize();
            

            if (params.getFlashMode() != null){
        		btnFlash.setVisibility(View.VISIBLE);
        		btnFlash.setTag("0");
        		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
     	           if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)){
    	        		btnFlash.setImageResource(R.drawable.device_access_flash_off);
    	        		btnFlash.setTag("0");
     	           }
     	           else {
     	        		btnFlash.setImageResource(R.drawable.device_access_flash_auto);
     	        		btnFlash.setTag("1");
     	           }
    	        }
            }
		}catch(Exception e){
			
		}
 
    }
    
}
