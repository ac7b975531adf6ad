/*
 * Fetches an image into the on-disk cache in the background without decoding or showing it. All
 * instances share one single-thread executor, so downloads run one at a time in submission order.
 */
package com.renlefen.wesnap.executor;

import android.os.AsyncTask;

import com.renlefen.wesnap.util.Utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloader implements Runnable {

	private static ExecutorService executor;
	private String imageUrl;

	static {
		executor = Executors.newSingleThreadExecutor();
	}

	public ImageDownloader(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void execute(String from) {
		executor.execute(this);
	}

	@Override
	public void run() {
		doInBackground();
	}

	private void doInBackground() {
		try {
			String pathToImage = Utility.checkImageCacheExist(imageUrl);

			// Downloads only on a cache miss, then prunes old cache files on an AsyncTask; any
			// failure is printed and dropped.
			if (pathToImage == null || pathToImage.equals("")) {
				String originalUrl = imageUrl;

				Utility.downloadAndSaveImage(imageUrl, originalUrl);
				imageUrl = originalUrl;

				new AsyncRemoveOldCacheFiles().execute("");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

	}

	private static class AsyncRemoveOldCacheFiles extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			Utility.removeOldFiles();
			return null;
		}
	}
}
