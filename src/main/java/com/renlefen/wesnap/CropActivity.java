/*
 * Loads an image from the content URI in the "path" extra and rotates it by its stored orientation
 * plus any user rotation. It is then shown enlarged to three times a 306 dp square along its
 * longer side, so the user can scroll it. The rotate action advances mCurrentDegree and reloads
 * the whole image. The confirm action maps the scroll offsets back onto the loaded bitmap through
 * ratio, crops a square of its shorter side, saves it and opens StepThreeSnap.
 */
package com.renlefen.wesnap;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.renlefen.wesnap.actionprovider.DoneActionProvider;
import com.renlefen.wesnap.actionprovider.RotateActionProvider;
import com.renlefen.wesnap.util.Utility;

import java.io.File;
import java.io.InputStream;

public class CropActivity extends SherlockActivity {
    /**
     * Factor from Utility.getRatio between the loaded bitmap and its scaled copy; startCrop
     * divides the scroll offsets by it.
     */
    private double ratio;
    private Bitmap image;
    private Bitmap scaledImage;
    private ImageView cropImage;
    private ImageView swipeArrow;
    private ScrollView scrollView;
    private HorizontalScrollView hScrollView;
    private int width;
    private int height;
    /**
     * User-added rotation, always 0, 90, 180 or 270.
     */
    private int mCurrentDegree = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        loadAndShowImage();
    }
    
    private void loadAndShowImage() {
        // Holds a URI string, as sent by CameraFragment's gallery flow.
        String path = getIntent().getStringExtra("path");

        Uri imageUri = Uri.parse(path);
        image = loadImage(imageUri);
        if (image == null) {
            finish();
            return;
        }

        width = Utility.dptopx(306);
        height = Utility.dptopx(306);
        scrollView = (ScrollView) findViewById(R.id.cropVScroll);
        hScrollView = (HorizontalScrollView) findViewById(R.id.cropHScroll);

        cropImage = (ImageView) findViewById(R.id.cropImage);
        swipeArrow = (ImageView) findViewById(R.id.swipeDirection);

        // A square image counts as landscape.
        if (isLandscape(image)) {
            // Landscape images are scaled into a box three times wider than the 306 dp square and
            // get a horizontal arrow; portrait images get three times the height and a vertical
            // arrow.
            scaledImage = Utility.scaleImage(image, width * 3, height);
            swipeArrow.setImageResource(R.drawable.h_arrow);
            ratio = Utility.getRatio(image.getWidth(), image.getHeight(),
                    width * 3, height);
        } else {
            swipeArrow.setImageResource(R.drawable.v_arrow);
            scaledImage = Utility.scaleImage(image, width, height * 3);
            ratio = Utility.getRatio(image.getWidth(), image.getHeight(),
                    width, height * 3);
        }

        cropImage.setImageBitmap(scaledImage);
    }
    
    /**
     * The rotation is rebuilt from the original URI each time, so repeated turns do not compound;
     * the fourth turn wraps 270 back to 0.
     */
    private void rotateImage() {
        mCurrentDegree += 90;
        if (mCurrentDegree == 360) {
            mCurrentDegree = 0;
        }
        loadAndShowImage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.crop, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.cropRotate);
        RotateActionProvider stProv = (RotateActionProvider) item
                .getActionProvider();
        stProv.setEnabled(true);
        // The action providers handle taps on their own views, so the same actions are wired here
        // as in onOptionsItemSelected.
        stProv.setItemOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                rotateImage();
            }

        });

        MenuItem item2 = menu.findItem(R.id.cropConfirm);
        DoneActionProvider dnProv = (DoneActionProvider) item2
                .getActionProvider();
        dnProv.setEnabled(true);
        dnProv.setItemOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                startCrop();
            }

        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        switch (item.getItemId()) {
        case R.id.cropRotate:

            rotateImage();
            break;

        case R.id.cropConfirm:
            startCrop();
            break;
        }
        return true;

    }

    private void startCrop() {
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();
        Bitmap image = this.image;
        // Scroll offsets are in scaled-image pixels; dividing by ratio gives a position in the
        // loaded bitmap.
        int cropX = (int) (hScrollView.getScrollX() / ratio);
        int cropY = (int) (scrollView.getScrollY() / ratio);
        // The crop side is the shorter dimension, for example 800 for a 1200x800 bitmap.
        int cropLength = (iWidth > iHeight) ? iHeight : iWidth;
        Bitmap bmp = Utility.cropImage(image, cropX, cropY, cropLength);

        File tempFile = Utility.saveScaledBitmap(bmp);

        Intent intent = new Intent(this, StepThreeSnap.class);
        long presetGroupId = this.getIntent().getLongExtra("extra_group_id", 0);
        // The group id is passed on only when positive; CameraFragment's gallery flow sends 0, so
        // it is dropped.
        if (presetGroupId > 0) {
            intent.putExtra("extra_group_id", presetGroupId);
        }
        intent.putExtra("imagePath", tempFile.getAbsolutePath());
        startActivity(intent);

        // Finishing removes the crop screen, so going back skips it.
        finish();
    }

    public boolean isLandscape(Bitmap image) {
        return !(image.getHeight() > image.getWidth());
    }

    private Bitmap loadImage(Uri imageUri) {
        Bitmap image = null;
        try {
            // Two separate streams on the same URI go to Utility.decodeSampledBitmapFromResource,
            // with MAX_IMAGE_HEIGHT and MAX_IMAGE_WIDTH as limits.
            InputStream boundsStream = getContentResolver().openInputStream(
                    imageUri);
            InputStream dataStream = getContentResolver().openInputStream(
                    imageUri);
            image = Utility.decodeSampledBitmapFromResource(boundsStream,
                    dataStream, Utility.MAX_IMAGE_HEIGHT,
                    Utility.MAX_IMAGE_WIDTH);

            int rotateDegree = this.getOrientation(imageUri);
            // an unknown orientation (-1) means no stored rotation
            if (rotateDegree < 0) {
                rotateDegree = 0;
            }
            // Stored and user rotations add up, for example 90 + 180 = 270; a total of 0 keeps the
            // decoded bitmap as it is.
            int rotationNeeded = rotateDegree + mCurrentDegree;
            if (rotationNeeded != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationNeeded);
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(),
                        image.getHeight(), matrix, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading returns null.
            image = null;
        }
        return image;
    }

    /**
     * Reads the ORIENTATION column for the URI. It returns -1 when the query gives no cursor or
     * not exactly one row, and the finally block closes the cursor on every path.
     */
    public int getOrientation(Uri photoUri) {
        Cursor cursor = getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                null, null, null);

        if (cursor == null) {
            return -1;
        }
        try {
            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

}
