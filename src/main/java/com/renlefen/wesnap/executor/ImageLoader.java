/*
 * Loads an image into an ImageView off the UI thread, trying a shared in-memory LruCache, then the
 * disk cache, then a download, with Facebook graph URLs first resolved to a direct image URL. The
 * file is decoded with downsampling toward the requested width, kept in memory and handed to
 * ImageDisplayer on the UI thread. The view's tag holds its latest requested URL and is checked
 * before display, so a reused view never shows an older image. Up to five loads run at once on a
 * shared pool.
 */
package com.renlefen.wesnap.executor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.renlefen.wesnap.apiobject.FacebookGraphPhoto;
import com.renlefen.wesnap.util.HttpUtil;
import com.renlefen.wesnap.util.Utility;
import com.renlefen.wesnap.util.ViewUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader implements Runnable {

	/**
	 * Shared by all instances and keyed by URL plus width; null until the first constructor call
	 * and set back to null by clearCache.
	 */
	private static LruCache<String, Bitmap> mMemoryCache;

	private static ExecutorService executor;
	static {
		executor = Executors.newFixedThreadPool(5);
	}

	private Activity activity;
	private ImageView imageView;
	private int maxWidth;
	private String imageUrl;
	private boolean rounded;
	private boolean fadeIn;
	private boolean roundFrame	;

	public ImageLoader(Activity activity, ImageView imageView, int maxWidth, String imageUrl) {
		this(activity, imageView, maxWidth, imageUrl, false);
	}

	public ImageLoader(Activity activity, ImageView imageView, int maxWidth, String imageUrl, boolean rounded) {
		this(activity, imageView, maxWidth, imageUrl, rounded, false);
	}
	public ImageLoader(Activity activity, ImageView imageView, int maxWidth, String imageUrl, boolean rounded, boolean fadeIn) {
		this(activity, imageView, maxWidth, imageUrl, rounded, fadeIn, false);
	}
	
	public ImageLoader(Activity activity, ImageView imageView, int maxWidth, String imageUrl, boolean rounded, boolean fadeIn, boolean roundFrame) {

		this.activity = activity;
		this.imageView = imageView;
		this.maxWidth = maxWidth;
		this.imageUrl = imageUrl;
		this.rounded = rounded;
		this.fadeIn = fadeIn;
		this.roundFrame = roundFrame;
		// Tagging happens here, before any background work, so a later loader for the same view
		// replaces this tag and this loader's result is ignored at display time.
		imageView.setTag(imageUrl);

		ImageLoader.initLruCache();
	}

	public void execute(String from) {
		executor.execute(this);
	}

	@Override
	public void run() {
		doInBackground();
	}

	private void doInBackground() {
		Bitmap result = null;
		try {
			// The key joins URL and width, so "a.jpg" at width 200 is stored as "a.jpg200" and the
			// same URL at other widths misses.
			result = getBitmapFromMemCache(imageUrl, maxWidth);
			if (result != null) {
				activity.runOnUiThread(new ImageDisplayer(result, imageView, imageUrl));
			} else {	
				String pathToImage = Utility.checkImageCacheExist(imageUrl);

				if (pathToImage == null || pathToImage.equals("")) {
					String originalUrl = imageUrl;
					
					// Adding redirect=0 makes the graph request return the photo's direct URL in
					// data.url; if that lookup yields nothing, the load ends with nothing shown.
					if (imageUrl.contains("facebook") && !imageUrl.contains("redirect")) {
						imageUrl = imageUrl + "&redirect=0";
						
						FacebookGraphPhoto facebookGraphPhoto = HttpUtil.executeFacebookPhotoGetRequest(activity, imageUrl);
						if (facebookGraphPhoto != null && facebookGraphPhoto.data != null && facebookGraphPhoto.data.url != null) {
							imageUrl = facebookGraphPhoto.data.url;
						} else {
							return;
						}
					}
					
					// The file is saved under the requested URL, and imageUrl is then restored so
					// the memory key and the tag check use that URL rather than the resolved one.
					pathToImage = Utility.downloadAndSaveImage(imageUrl, originalUrl);
					imageUrl = originalUrl;
					
					new AsyncRemoveOldCacheFiles().execute("");
				} else {
					// Images already on disk appear without the fade.
					fadeIn = false;
				}

				if (maxWidth > 0) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A bounds-only decode reads the size without allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(pathToImage, options);
					int imageHeight = options.outHeight;
					int imageWidth = options.outWidth;
					int inSampleSize = 1;

					// Doubles the sample size while both halved dimensions stay at least maxWidth,
					// e.g. 1600x1200 with maxWidth 300 stops at 4 and decodes 400x300.
					while ((imageWidth / inSampleSize) / 2 >= maxWidth && (imageHeight / inSampleSize) / 2 >= maxWidth) {
						inSampleSize = inSampleSize * 2;
					}

					options = new BitmapFactory.Options();
					options.inSampleSize = inSampleSize;
					result = BitmapFactory.decodeFile(pathToImage, options);
					// An undecodable file is deleted so a later request downloads it again; the
					// displayer still runs, with a null bitmap.
					if (result == null) {
						File imgFile = new File(pathToImage);
						imgFile.delete();
					} else {
						addBitmapToMemoryCache(imageUrl, maxWidth, result);
					}
					activity.runOnUiThread(new ImageDisplayer(result, imageView, imageUrl));
				} else {
					// A width of zero or less decodes at full size and skips the memory cache.
					result = BitmapFactory.decodeFile(pathToImage);
					activity.runOnUiThread(new ImageDisplayer(result, imageView, imageUrl));
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	/**
	 * Creates the cache once, budgeted at one eighth of the maximum heap and measured in bitmap
	 * bytes, e.g. a 64 MB heap allows 8 MB.
	 */
	public static void initLruCache() {
		if (mMemoryCache == null) {
			// Max available VM memory in bytes.
			final int memoryClass = (int) Runtime.getRuntime().maxMemory();

			// Use 1/8th of the available memory for this memory cache.
			final int cacheSize = memoryClass / 8;

			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// The cache size will be measured in bytes rather than
					// number
					// of items.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
	}

	public static void addBitmapToMemoryCache(String key, int maxWidth, Bitmap bitmap) {
		mMemoryCache.put(key + maxWidth, bitmap);
	}

	public static Bitmap getBitmapFromMemCache(String key, int maxWidth) {
		if (mMemoryCache == null) {
			return null;
		}
		
		return mMemoryCache.get(key + maxWidth);
	}

	public static void clearCache() {
		if (mMemoryCache != null) {
			mMemoryCache.evictAll();
			mMemoryCache = null;
		}
	}

	/**
	 * Runs on the caller's thread with the same disk lookup and downsampling, but with no Facebook
	 * resolution and no memory cache.
	 */
	public static Bitmap getCachedBitmap(Context context, String imageUrl, int maxWidth) {
		Bitmap result = null;
		String pathToImage = Utility.checkImageCacheExist(imageUrl);
		if (pathToImage == null || pathToImage.equals("")) {
			pathToImage = Utility.downloadAndSaveImage(imageUrl);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathToImage, options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;
		int inSampleSize = 1;

		while ((imageWidth / inSampleSize) / 2 >= maxWidth && (imageHeight / inSampleSize) / 2 >= maxWidth) {
			inSampleSize = inSampleSize * 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		result = BitmapFactory.decodeFile(pathToImage, options);
		if (result == null) {
			File imgFile = new File(pathToImage);
			imgFile.delete();
		}
		
		return result;
	}
	
	/**
	 * Runs on the UI thread and sets the bitmap only while the view is still tagged with this URL.
	 */
	private class ImageDisplayer implements Runnable {
		private Bitmap bm;
		private ImageView iv;
		private String url;

		public ImageDisplayer(Bitmap bm, ImageView iv, String url) {
			this.bm = bm;
			this.iv = iv;
			this.url = url;
		}

		@Override
		public void run() {
			if (fadeIn) {
				Animation anim_out = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out);
				anim_out.setDuration(100);
				anim_out.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						String tagged_url = (String) iv.getTag();
						// Checked after the fade-out, so a newer request made during the 100 ms
						// fade wins.
						if (tagged_url.equals(url)) {
							Animation anim_in = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
							anim_in.setDuration(100);
							if (rounded) {
								Bitmap output = ViewUtil.getRoundedCornerBitmap(bm, 999);
								if (output != null) {
									iv.setImageBitmap(output);
								}
							} else {
								iv.setImageBitmap(bm);
							}
							iv.startAnimation(anim_in);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				imageView.startAnimation(anim_out);
			} else {
				String tagged_url = (String) iv.getTag();
				if (tagged_url.equals(url)) {
					if (rounded) {
						Bitmap output;
						if (roundFrame) {
							output = ViewUtil.getRoundedCornerBitmap(bm, 999, true);
						} else {
							output = ViewUtil.getRoundedCornerBitmap(bm, 999);
						}
						if (output != null) {
							iv.setImageBitmap(output);
						}
					} else {
						iv.setImageBitmap(bm);
					}
				}
			}
		}
	}

	/**
	 * Prunes old disk cache files on an AsyncTask after each new download.
	 */
	private static class AsyncRemoveOldCacheFiles extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Utility.removeOldFiles();
			return null;
		}

	}
}
