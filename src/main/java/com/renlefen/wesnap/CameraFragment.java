/*
 * Shows a live camera preview in a SurfaceView and turns a press on the shutter button into a
 * saved JPEG for StepThreeSnap, or sends an image picked from the gallery to CropActivity. The
 * surface callbacks own the camera. surfaceCreated opens it and picks picture and preview sizes,
 * surfaceChanged rotates the preview and restarts it, and surfaceDestroyed releases it. The
 * shutter touch listener and the autofocus callback share isFocusing, isPressed and isDown, so
 * that at most one of them fires the capture. determineDisplayOrientation sizes the surface from
 * the mPreviewWidth and mPreviewHeight that resetPictureSize stores, so sizes must be chosen
 * before orientation is applied.
 */
package com.renlefen.wesnap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renlefen.wesnap.util.Utility;

import java.io.IOException;
import java.util.List;

public class CameraFragment extends SnapsFragment implements
        SurfaceHolder.Callback {
    /**
     * Request code for the gallery pick; onActivityResult checks it before treating the result as
     * an image URI.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    // UI
    private SurfaceView surfaceView = null;
    private SurfaceHolder surfaceHolder = null;
    private ImageButton btnTakePhoto;
    private ImageButton btnSwitchCamera;
    private ImageButton btnFlash;
    private View vSurfaceCover;
    private LinearLayout btmOverlay;
    private Button btnGallery;
    private RelativeLayout rlCameraContainer;
    private Camera camera;

    /**
     * Id passed to Camera.getCameraInfo in determineDisplayOrientation; the switch button sets it
     * together with isFront.
     */
    private int cameraId = 0;
    private Display mDisplay;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270) from the last determineDisplayOrientation
     * call.
     */
    private int screenDegrees = 0;
    /**
     * Chosen preview size, written by resetPictureSize and read by determineDisplayOrientation to
     * scale the SurfaceView; both stay 0 until a size has been applied.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Set true only when surfaceChanged starts the preview; surfaceChanged reads it to stop a
     * running preview before attaching the surface again.
     */
    private boolean previewing = false;
    /**
     * Screen width in pixels, used as the width of the preview surface and as the side of the
     * square area above the bottom overlay.
     */
    private int mScreenWidth;
    /**
     * isFocusing is true from finger down until the autofocus callback runs. isPressed tracks
     * whether the finger is still over the button. isDown is cleared when the finger lifts while
     * focus is still pending, which tells the callback to shoot.
     */
    private boolean isFocusing = false;
    private boolean isPressed = false;
    private boolean isDown = false;
    /**
     * True while the front camera is open; it is also passed to StepThreeSnap with the captured
     * image.
     */
    private boolean isFront;

    /**
     * Builds the fragment with group id 0 and no unread items, storing title and group id both in
     * the argument bundle and through the SnapsFragment setters.
     */
    public static final CameraFragment newInstance(String title) {
        CameraFragment f = new CameraFragment();
        Bundle bundle = new Bundle(1);
        bundle.putString("extra_title", title);
        bundle.putLong("extra_group_id", 0L);
        f.setArguments(bundle);
        f.setTitle(title);
        f.setGroupId(0L);
        f.setUnreadCount(0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // With no container nothing is inflated and null is returned, so no views or listeners are
        // set up.
        ViewGroup root = null;
        if (container != null) {
            root = (ViewGroup) inflater.inflate(R.layout.fragment_camera, null);

            vSurfaceCover = root.findViewById(R.id.vSurfaceCover);
            rlCameraContainer = (RelativeLayout) root
                    .findViewById(R.id.rlCameraContainer);
            btmOverlay = (LinearLayout) root
                    .findViewById(R.id.overlay_surface_bottom);
            surfaceView = (SurfaceView) root.findViewById(R.id.surfaceView);
            btnTakePhoto = (ImageButton) root.findViewById(R.id.btnTakePhoto);
            btnGallery = (Button) root.findViewById(R.id.btnGallery);
            btnFlash = (ImageButton) root.findViewById(R.id.btnFlash);
            btnSwitchCamera = (ImageButton) root
                    .findViewById(R.id.btnSwitchCamera);
            surfaceHolder = surfaceView.getHolder();

            // Registers this fragment so the surface lifecycle drives opening, previewing and
            // releasing the camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            // swallow clicks on the cover above the preview
            vSurfaceCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {

                }
            });

            // A press starts autofocus. The picture is taken either here on release, when focus
            // has already finished and the finger is still on the button, or by
            // myAutoFocusCallback, when focus succeeds after the finger has lifted.
            btnTakePhoto.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        isFocusing = true;
                        isPressed = true;
                        isDown = true;
                        try {
                            // Autofocus errors are printed and otherwise ignored.
                            camera.autoFocus(myAutoFocusCallback);
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        // v.isPressed() is kept up to date by the button's own touch handling,
                        // which still runs because this listener returns false; dragging off the
                        // button clears it and cancels the shot.
                        if (v.isPressed()) {
                            // this means the button is still pressed
                            isPressed = true;
                        } else {
                            // this means the button is no longer pressed
                            isPressed = false;
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // If focus has already completed, the callback skipped shooting because
                        // isDown was still true, so the picture is taken here. Otherwise clearing
                        // isDown hands the shot to the callback.
                        if (!isFocusing) {
                            if (isPressed)
                                camera.takePicture(null, null,
                                        myPictureCallback_JPG);

                        } else {
                            isDown = false;
                        }
                    }
                    // Returning false lets the ImageButton keep its normal pressed-state and click
                    // handling.
                    return false;
                }
            });

            // Select photo from gallery button
            btnGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    // Create intent to pick an image from the gallery
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
                    // Set MimeType of Gallery
                    galleryIntent.setType("image/*");
                    // The result comes back through onActivityResult under RESULT_LOAD_IMAGE.
                    startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);

                }
            });
            // Flash on - off toggle button
            btnFlash.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The tag records which icon is shown, "0" for flash off and "1" for flash
                    // auto; setPictureSize sets its starting value.
                    if (btnFlash.getTag() == "0") {
                        btnFlash.setImageResource(R.drawable.device_access_flash_auto);
                        btnFlash.setTag("1");
                    } else {
                        btnFlash.setImageResource(R.drawable.device_access_flash_off);
                        btnFlash.setTag("0");
                    }
                    // The camera's actual mode is toggled apart from the tag: OFF becomes ON, and
                    // any other mode becomes OFF.
                    switchFlashMode();

                }

            });
            // The switch button is shown only when the device reports more than one camera.
            if (Camera.getNumberOfCameras() > 1) {
                btnSwitchCamera.setVisibility(View.VISIBLE);
            }

            btnSwitchCamera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The current camera is stopped and released before the other one is opened.
                    camera.stopPreview();
                    // release the camera for other applications
                    camera.release();
                    camera = null;
                    previewing = false;

                    if (!isFront) {

                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                        isFront = true;
                        cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                        // The flash toggle is hidden for the front camera and shown again for the
                        // back camera.
                        btnFlash.setVisibility(View.INVISIBLE);
                    } else {
                        camera = Camera.open();
                        cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                        isFront = false;
                        btnFlash.setVisibility(View.VISIBLE);
                    }
                    try {

                        camera.setPreviewDisplay(surfaceHolder);
                        // Sizes for the new camera are chosen first, so that
                        // determineDisplayOrientation scales the surface to the new preview
                        // dimensions.
                        resetPictureSize();
                        camera.startPreview();
                        determineDisplayOrientation();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            });
            mDisplay = getActivity().getWindowManager().getDefaultDisplay();
            // Read once here; later rotations do not update it.
            mScreenWidth = mDisplay.getWidth();

            // Consumes every touch on the bottom overlay so that none reaches the preview
            // underneath.
            btmOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View paramView,
                        MotionEvent paramMotionEvent) {
                    return true;
                }
            });

            // Posted so it runs after layout, when the container has its real height.
            rlCameraContainer.post(new Runnable() {
                @Override
                public void run() {
                    // calculate the height of the bottom transparent overlay
                    RelativeLayout.LayoutParams bottomPanelLayoutParams = (RelativeLayout.LayoutParams) btmOverlay
                            .getLayoutParams();
                    // The overlay fills the space below a square of screen width. For example, a
                    // 1600 px tall container on a 1080 px wide screen gives a 520 px overlay.
                    bottomPanelLayoutParams.height = rlCameraContainer
                            .getHeight() - mScreenWidth;

                    btmOverlay.setLayoutParams(bottomPanelLayoutParams);
                }
            });

        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Surface is changed for example landscape portrait mode
    public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
        // getting the device screen orientation and find the correct camera
        // orientation

        if (camera != null) {
            determineDisplayOrientation();
        }

        // A running preview is stopped before the surface is attached again, and then restarted.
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

    // Surface is created
    public void surfaceCreated(SurfaceHolder holder) {

        // Always opens the default camera, so after the surface is recreated the back camera is in
        // use and isFront is reset.
        camera = Camera.open();
        if (camera != null) {
            isFront = false;
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        // Picks sizes and sets up the flash button before surfaceChanged applies orientation and
        // starts the preview.
        setPictureSize();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview
        // and release the camera.
        camera.stopPreview();
        camera.release();
        camera = null;
        previewing = false;
    }

    /**
     * Runs when autofocus finishes. It takes the picture only if focus succeeded and the finger
     * had already lifted (isDown false); otherwise the release handler shoots, or, if focus failed
     * after release, no picture is taken.
     */
    private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            isFocusing = false;
            if (success && !isDown) {
                cam.takePicture(null, null, myPictureCallback_JPG);
            }
        }
    };

    /**
     * Receives the JPEG bytes, stores them through Utility.SaveImageByteArray and opens
     * StepThreeSnap with the returned path.
     */
    private Camera.PictureCallback myPictureCallback_JPG = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera cam) {
            String path = Utility.SaveImageByteArray(data);
            endActivity(path);
        }
    };

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and missing intents are ignored; the URI of a picked image goes on to
        // CropActivity.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK
                && null != data) {
            // Get the Image from data

            Uri selectedImage = data.getData();
            goToCropImage(selectedImage);

        }
    }

    /**
     * Any exception, including one from a camera that reports no flash mode, is swallowed and
     * leaves the parameters unchanged.
     */
    private void switchFlashMode() {
        // toggle flash mode

        try {

            Camera.Parameters param = camera.getParameters();

            if (param.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_ON);

            } else {
                param.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(param);

        } catch (Exception e) {
        }
    }

    /**
     * CropActivity parses the "path" extra back into a Uri and loads the image from it.
     */
    private void goToCropImage(Uri selectedImage) {
        Intent intent = new Intent(getActivity(), CropActivity.class);
        intent.putExtra("extra_group_id", 0L);
        intent.putExtra("path", selectedImage.toString());
        startActivity(intent);

    }

    /**
     * Every extra except imagePath and isFront carries a fixed default.
     */
    private void endActivity(String imagePath) {
        Intent intent = new Intent(getActivity(), StepThreeSnap.class);
        intent.putExtra("title", "");
        intent.putExtra("extra_group_id", 0L);
        intent.putExtra("frameIndex", 0);
        intent.putExtra("moodId", 0);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("isFront", isFront);
        startActivity(intent);
    }

    /**
     * Chooses picture and preview sizes with Utility.determineBestSize. The front and back
     * previews use different height limits, and true is passed only for the back camera's picture
     * size. The chosen preview size is kept for determineDisplayOrientation, and any exception
     * skips the update.
     */
    private void resetPictureSize() {

        try {
            Camera.Parameters param = camera.getParameters();

            // Determine picture Size
            List<Camera.Size> cSizes = param.getSupportedPictureSizes();
            List<Camera.Size> cPreviews = param.getSupportedPreviewSizes();

            Camera.Size bestSize = null;
            if (isFront) {
                bestSize = Utility.determineBestSize(cSizes,
                        Utility.MAX_IMAGE_HEIGHT, false);

            } else {
                bestSize = Utility.determineBestSize(cSizes,
                        Utility.MAX_IMAGE_HEIGHT, true);
            }
            Camera.Size bestPreview;
            if (isFront) {
                bestPreview = Utility.determineBestSize(cPreviews,
                        Utility.MAX_FRONT_PREVIEW_HEIGHT, false);
            } else {
                bestPreview = Utility.determineBestSize(cPreviews,
                        Utility.MAX_BACK_PREVIEW_HEIGHT, false);
            }

            System.out.println("Preview: " + bestPreview.width + "x"
                    + bestPreview.height);
            System.out.println("Picture: " + bestSize.width + "x"
                    + bestSize.height);
            param.setPictureSize(bestSize.width, bestSize.height);

            param.setPreviewSize(bestPreview.width, bestPreview.height);

            mPreviewHeight = bestPreview.height;
            mPreviewWidth = bestPreview.width;

            camera.setParameters(param);
        } catch (Exception e) {

        }
    }

    // detect the display orientation that fits the current screen rotation
    // and size the preview surface accordingly
    public void determineDisplayOrientation() {
        // Works out the preview rotation for the current camera and screen rotation, restarts the
        // preview with it, and then sizes the SurfaceView to the screen width at the preview's
        // aspect ratio.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        // Clockwise rotation needed to align the window display to the natural
        // position
        int rotation = getActivity().getWindowManager().getDefaultDisplay()
                .getRotation();

        int displayOrientation;

        // Compensate for the difference in camera hardware and display
        // hardware.
        // We also need to detect if the current camera is front or back

        screenDegrees = 0;

        switch (rotation) {
        case Surface.ROTATION_0:
            screenDegrees = 0;
            break;
        case Surface.ROTATION_90:
            screenDegrees = 90;
            break;
        case Surface.ROTATION_180:
            screenDegrees = 180;
            break;
        case Surface.ROTATION_270:
            screenDegrees = 270;
            break;
        }
        System.out.println("screenDegrees is set to " + screenDegrees);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the sum is negated to undo the mirror. For example, sensor
            // orientation 270 on an unrotated screen gives (270 + 0) % 360 = 270, then (360 - 270)
            // % 360 = 90.
            displayOrientation = (cameraInfo.orientation + screenDegrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360; // compensate the mirror
            cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;

        } else { // back-facing
            // For the back camera, sensor orientation 90 with the screen at ROTATION_90 gives (90
            // - 90 + 360) % 360 = 0; adding 360 keeps the result non-negative.
            displayOrientation = (cameraInfo.orientation - screenDegrees + 360) % 360;
            cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
        }
        System.out.println("displayOrientation is set to "
                + displayOrientation);

        // The orientation is applied while the preview is stopped, and the preview is then
        // restarted, so this needs an open camera.
        camera.stopPreview();
        camera.setDisplayOrientation(displayOrientation);
        camera.startPreview();

        int surfaceWidth = 0, surfaceHeight = 0;
        double ratio = 0;

        // At 90 or 270 degrees the preview's width and height swap on screen. A 1920x1080 preview
        // on a 1080 px wide screen gives ratio 1080 / 1080 = 1 and a 1080x1920 surface; at 0
        // degrees the ratio is 1080 / 1920 = 0.5625 and the surface is 1080x607.
        if (displayOrientation == 90 || displayOrientation == 270) {
            surfaceWidth = mScreenWidth;
            ratio = (double) mScreenWidth / mPreviewHeight;
            surfaceHeight = (int) (mPreviewWidth * ratio);
        } else {
            surfaceWidth = mScreenWidth;
            ratio = (double) mScreenWidth / mPreviewWidth;
            surfaceHeight = (int) (mPreviewHeight * ratio);
        }

        RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams(
                surfaceWidth, surfaceHeight);
        System.out.println("Setting sv to " + surfaceWidth + "x"
                + surfaceHeight);
        surfaceView.setLayoutParams(rel);
    }

    // Determine picture size and set up the flash button
    private void setPictureSize() {
        // Applies the sizes, then shows the flash toggle whenever the camera reports a flash mode.
        // The icon and tag are matched to the current mode only when the device declares a flash,
        // and any mode other than OFF shows the auto icon with tag "1".
        try {

            Camera.Parameters param = camera.getParameters();

            resetPictureSize();

            // show the flash toggle if the camera reports a flash mode
            if (param.getFlashMode() != null) {
                btnFlash.setVisibility(View.VISIBLE);
                btnFlash.setTag("0");
                if (getActivity().getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FLASH)) {
                    if (param.getFlashMode().equals(
                            Camera.Parameters.FLASH_MODE_OFF)) {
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
     * There is no scrolling content here, so there is nothing to do.
     */
    @Override
    public void scrollToTop() {

    }
}
