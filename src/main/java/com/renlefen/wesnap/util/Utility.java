package com.renlefen.wesnap.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.renlefen.wesnap.LoginMain;
import com.renlefen.wesnap.R;
import com.renlefen.wesnap.common.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Static helpers: image files (working copies under <external storage>/WeSnap/WeSnap, a disk cache
 * of downloaded images keyed by URL), time labels, network state and the login/link prompts.
 */
public class Utility {

	/**
	 * Screen size, cached by HomeFragment.
	 */
	public static int DEVICE_MAX_WIDTH;
	public static int DEVICE_MAX_HEIGHT;

	/**
	 * Height limits in px for camera pictures and previews, and the decode limits for picked images.
	 */
	public static final int MAX_IMAGE_HEIGHT = 1080;
	public static final int MAX_IMAGE_WIDTH = 1080;
	public static final int MAX_FRONT_PREVIEW_HEIGHT = 720;
	public static final int MAX_BACK_PREVIEW_HEIGHT = 1080;

	private static final String WESNAP_DIR = "WeSnap/WeSnap";
	private static final String CACHE_DIR = "WeSnap/Cache";
	// Cached images not used for a week are pruned.
	private static final long CACHE_MAX_AGE = 7L * 24 * 60 * 60 * 1000;

	/**
	 * The supported size whose height is closest to maxHeight, taken from those at least maxHeight
	 * high when atLeast is set, else from those at most maxHeight high; the other side only when
	 * none fits. Never null for a non-empty list.
	 */
	public static Camera.Size determineBestSize(List<Camera.Size> sizes, int maxHeight, boolean atLeast) {
		Camera.Size best = null;
		for (Camera.Size size : sizes) {
			if (best == null || isBetterSize(size, best, maxHeight, atLeast)) {
				best = size;
			}
		}
		return best;
	}

	private static boolean isBetterSize(Camera.Size a, Camera.Size b, int maxHeight, boolean atLeast) {
		boolean aFits = atLeast ? a.height >= maxHeight : a.height <= maxHeight;
		boolean bFits = atLeast ? b.height >= maxHeight : b.height <= maxHeight;
		if (aFits != bFits) {
			return aFits;
		}
		long diff = ((long) a.height - b.height) * 100000 + a.width - b.width;
		return (aFits == atLeast) ? diff < 0 : diff > 0;
	}

	public static String SaveImageByteArray(byte[] jpeg) {
		File file = makeTempImageFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(jpeg);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
			return null;
		}
		return file.getAbsolutePath();
	}

	/**
	 * Upright square copy of side dimension, the top square as the camera screen shows it. A camera
	 * frame without EXIF rotation comes in the sensor's landscape orientation; the front camera's
	 * is mirrored like its preview.
	 */
	public static String saveFilteredBitmap(Context context, String path, int dimension, boolean isFront) throws IOException {
		Bitmap bitmap = decodeSampledBitmapFromResource(new FileInputStream(path), new FileInputStream(path), dimension, dimension);
		int degrees = getExifDegrees(path);
		if (degrees == 0 && bitmap.getWidth() > bitmap.getHeight()) {
			degrees = isFront ? 270 : 90;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		if (isFront) {
			matrix.postScale(-1, 1);
		}
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, 0, side, side);
		return saveJpeg(Bitmap.createScaledBitmap(bitmap, dimension, dimension, true)).getAbsolutePath();
	}

	public static File saveSnapImage(Context context, Bitmap bitmap) {
		return saveJpeg(bitmap);
	}

	public static File saveGroupIcon(Bitmap bitmap) {
		return saveJpeg(bitmap);
	}

	public static File saveProfileIcon(Bitmap bitmap) {
		return saveJpeg(bitmap);
	}

	public static File saveScaledBitmap(Bitmap bitmap) {
		return saveJpeg(bitmap);
	}

	private static File saveJpeg(Bitmap bitmap) {
		File file = makeTempImageFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
		return file;
	}

	/**
	 * A new empty file in the working directory, which cleanWeSnapDirectory empties.
	 */
	public static File makeTempImageFile() {
		File dir = new File(Environment.getExternalStorageDirectory(), WESNAP_DIR);
		dir.mkdirs();
		try {
			return File.createTempFile("IMG_", ".jpg", dir);
		} catch (IOException e) {
			e.printStackTrace(System.out);
			return new File(dir, System.currentTimeMillis() + ".jpg");
		}
	}

	public static void cleanWeSnapDirectory() {
		deleteRecursive(new File(Environment.getExternalStorageDirectory(), WESNAP_DIR));
	}

	private static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * An upright copy of a camera file as its EXIF orientation asks; the file itself when no turn
	 * is needed or on failure.
	 */
	public static File rotateCapturedImage(File file) {
		try {
			int degrees = getExifDegrees(file.getAbsolutePath());
			if (degrees != 0) {
				Bitmap bitmap = decodeSampledBitmapFromResource(new FileInputStream(file), new FileInputStream(file), MAX_IMAGE_HEIGHT, MAX_IMAGE_WIDTH);
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				return saveJpeg(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return file;
	}

	private static int getExifDegrees(String path) throws IOException {
		switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * The first stream gives the bounds; the second is decoded halved as often as both sides stay
	 * at or above their limits. Both are closed.
	 */
	public static Bitmap decodeSampledBitmapFromResource(InputStream boundsStream, InputStream dataStream, int maxHeight, int maxWidth) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(boundsStream, null, options);
		boundsStream.close();

		int inSampleSize = 1;
		while (options.outHeight / (inSampleSize * 2) >= maxHeight && options.outWidth / (inSampleSize * 2) >= maxWidth) {
			inSampleSize *= 2;
		}

		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(dataStream, null, options);
		dataStream.close();
		return bitmap;
	}

	public static Bitmap scaleImage(Bitmap bitmap, int boxWidth, int boxHeight) {
		double ratio = getRatio(bitmap.getWidth(), bitmap.getHeight(), boxWidth, boxHeight);
		return Bitmap.createScaledBitmap(bitmap, (int) Math.round(bitmap.getWidth() * ratio), (int) Math.round(bitmap.getHeight() * ratio), true);
	}

	/**
	 * The factor that fits a width x height image into the box.
	 */
	public static double getRatio(int width, int height, int boxWidth, int boxHeight) {
		return Math.min((double) boxWidth / width, (double) boxHeight / height);
	}

	/**
	 * Square of side length at (x,y), moved back inside the bitmap if rounding put it past an edge.
	 */
	public static Bitmap cropImage(Bitmap bitmap, int x, int y, int length) {
		x = Math.max(0, Math.min(x, bitmap.getWidth() - length));
		y = Math.max(0, Math.min(y, bitmap.getHeight() - length));
		return Bitmap.createBitmap(bitmap, x, y, length, length);
	}

	public static int dptopx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	public static int getStatusBarHeight(Activity activity) {
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * How long ago: "just now", then e.g. "5m", "3h", "2d", "4w", "1y".
	 */
	public static String getDiffText(long timestamp) {
		long minutes = (System.currentTimeMillis() - timestamp) / 60000;
		if (minutes < 1) {
			return "just now";
		} else if (minutes < 60) {
			return minutes + "m";
		} else if (minutes < 60 * 24) {
			return minutes / 60 + "h";
		} else if (minutes < 60 * 24 * 7) {
			return minutes / (60 * 24) + "d";
		} else if (minutes < 60 * 24 * 365) {
			return minutes / (60 * 24 * 7) + "w";
		}
		return minutes / (60 * 24 * 365) + "y";
	}

	public static String getDiffText(Date date) {
		return getDiffText(date.getTime());
	}

	/**
	 * Within a week the getDiffText label, older ones the date in the user's format.
	 */
	public static String getNotificationTime(Activity activity, long timestamp) {
		if (System.currentTimeMillis() - timestamp < 7L * 24 * 60 * 60 * 1000) {
			return getDiffText(timestamp);
		}
		return DateFormat.getMediumDateFormat(activity).format(new Date(timestamp));
	}

	private static File getCacheFile(String url) {
		File dir = new File(Environment.getExternalStorageDirectory(), CACHE_DIR);
		dir.mkdirs();
		return new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
	}

	/**
	 * Path of the cached image for url, or null. A hit counts as a use for removeOldFiles.
	 */
	public static String checkImageCacheExist(String url) {
		File file = getCacheFile(url);
		if (!file.exists()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return file.getAbsolutePath();
	}

	/**
	 * Downloads url into the cache under cacheKeyUrl and returns the path, or null on failure.
	 */
	public static String downloadAndSaveImage(String url, String cacheKeyUrl) {
		File file = getCacheFile(cacheKeyUrl);
		// Per thread, so two loaders fetching the same image do not write into one file
		File partFile = new File(file.getPath() + "." + Thread.currentThread().getId());
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
			FileOutputStream out = new FileOutputStream(partFile);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
			partFile.renameTo(file);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			partFile.delete();
			return null;
		}
	}

	public static String downloadAndSaveImage(String url) {
		return downloadAndSaveImage(url, url);
	}

	public static void removeOldFiles() {
		File[] files = new File(Environment.getExternalStorageDirectory(), CACHE_DIR).listFiles();
		if (files == null) {
			return;
		}
		long oldest = System.currentTimeMillis() - CACHE_MAX_AGE;
		for (File file : files) {
			if (file.lastModified() < oldest) {
				file.delete();
			}
		}
	}

	/**
	 * Copies the cached image to Pictures/WeSnap under a name made from title; null if the image is
	 * not cached or the copy fails.
	 */
	public static File saveCachedImageToDownload(Context context, String imageUrl, String title) {
		try {
			String cachedPath = checkImageCacheExist(imageUrl);
			if (cachedPath == null) {
				return null;
			}
			File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "WeSnap");
			dir.mkdirs();
			File destFile = new File(dir, title.replaceAll("\\W+", "_") + "_" + System.currentTimeMillis() + ".jpg");

			InputStream in = new FileInputStream(cachedPath);
			try {
				FileOutputStream out = new FileOutputStream(destFile);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}

			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));
			return destFile;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Yes opens LoginMain.
	 */
	public static void promptUserToLogin(final Activity activity) {
		showPopup(activity, R.string.oops, R.string.login_required, new Runnable() {
			@Override
			public void run() {
				activity.startActivity(new Intent(activity, LoginMain.class));
			}
		}, R.string.yes, R.string.no);
	}

	public static void promptUserToLinkFacebook(Activity activity) {
		showPopup(activity, R.string.oops, R.string.link_facebook_first, null, R.string.ok);
	}

	/**
	 * Yes gets an access token from Twitter in the background and stores it with the Twitter id.
	 */
	public static void promptUserToLinkTwitter(final Activity activity) {
		showPopup(activity, R.string.confirm, R.string.link_twitter, new Runnable() {
			@Override
			public void run() {
				new AsyncTask<String, Integer, AccessToken>() {
					@Override
					protected AccessToken doInBackground(String... params) {
						try {
							Twitter twitter = new TwitterFactory().getInstance();
							twitter.setOAuthConsumer(Constant.TWITTER_CONSUMER_KEY, Constant.TWITTER_CONSUMER_SECRET);
							return twitter.getOAuthAccessToken(twitter.getOAuthRequestToken(), ""); // twitter4j 4 fails without a verifier
						} catch (TwitterException e) {
							e.printStackTrace(System.out);
							return null;
						}
					}

					@Override
					protected void onPostExecute(AccessToken accessToken) {
						if (accessToken == null) {
							Prompter.promptUnableProcess(activity);
						} else {
							AccountUtil.updateDetail(activity, AccountUtil.ACCOUNT_TWITTER_ACCESS_KEY, accessToken.getToken());
							AccountUtil.updateDetail(activity, AccountUtil.ACCOUNT_TWITTER_SECRET_KEY, accessToken.getTokenSecret());
							AccountUtil.updateDetail(activity, AccountUtil.ACCOUNT_TWITTER_ID, String.valueOf(accessToken.getUserId()));
							Toast.makeText(activity, R.string.twitter_linked, Toast.LENGTH_SHORT).show();
						}
					}
				}.execute("");
			}
		}, R.string.yes, R.string.no);
	}

	public static void requestGroupTitleInput(Activity activity) {
		showPopup(activity, R.string.error, R.string.please_enter_group_title, null, R.string.ok);
	}

	public static void requestMemberSelection(Activity activity) {
		Prompter.requestMemberSelection(activity);
	}

	/**
	 * A CustomPopupDialog as Prompter builds them: every button closes it, and the first one then
	 * runs action, if any.
	 */
	private static void showPopup(Activity activity, int title, int text, final Runnable action, int... labels) {
		String[] actions = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			actions[i] = activity.getString(labels[i]);
		}

		final CustomPopupDialog dialog = new CustomPopupDialog(activity, activity.getString(title), activity.getString(text), actions);

		View.OnClickListener[] actionListener = new View.OnClickListener[actions.length];
		for (int i = 0; i < actions.length; i++) {
			final boolean first = i == 0;
			actionListener[i] = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (first && action != null) {
						action.run();
					}
				}
			};
		}

		dialog.assignOnClick(actionListener);
		dialog.show();
	}
}
