/*
 * Shows one snap's image as a full-width square on a screen with no title bar. It reads the snap
 * id, the side length and the Snap model from the intent, and closes if the id or width is 0. The
 * bitmap comes from ImageLoader's memory cache when one is cached for that URL and width;
 * otherwise an ImageLoader task loads it into the view.
 */
package com.renlefen.wesnap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlefen.wesnap.apiobject.Snap;
import com.renlefen.wesnap.executor.ImageLoader;

public class SnapDetailOverlayActivity extends SherlockFragmentActivityController {

	private long snapId = 0;
	private int width = 0;

	private ImageView complaintImage;

	private Snap snap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        // Set before super.onCreate so the base class sees it while it sets up the window.
        titleBarHidden = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.snap_detail_overlay);

		snapId = getIntent().getLongExtra("snapId", 0L);
		width = getIntent().getIntExtra("width", 0);
		snap = (Snap) getIntent().getSerializableExtra("snapModel");
		
		if (snapId == 0 || width == 0) {
			finish();
		} else {
			LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(width, width);

			complaintImage = (ImageView) findViewById(R.id.complaintImage);
			// Clears any previous bitmap so nothing stale shows while the load runs.
			complaintImage.setImageBitmap(null);
			complaintImage.setLayoutParams(imageLayoutParams);

			Bitmap cachedImg = null;
			cachedImg = ImageLoader.getBitmapFromMemCache(snap.ImageURL, width);

			if (cachedImg != null) {
				complaintImage.setImageBitmap(cachedImg);
			} else {
				// The URL tag lets the loader check that the view still expects this image when
				// the load finishes.
				complaintImage.setTag(snap.ImageURL);
				new ImageLoader(this, complaintImage, width, snap.ImageURL).execute("");
			}
		}
	}
}
