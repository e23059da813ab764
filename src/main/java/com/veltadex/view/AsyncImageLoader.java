/*
 * Loads images from URLs off the main thread and keeps them in a map of soft references keyed by
 * URL. A cache hit returns the Drawable at once. A miss starts an AsyncTask and returns null; when
 * the download succeeds, the result is cached and handed to the callback. The map is touched by
 * the calling thread and by onPostExecute, and both are the UI thread when loadDrawable is called
 * from it.
 */
package com.veltadex.view;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载网络图片，带缓存
 */
public class AsyncImageLoader {

	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	/**
	 * Returns the cached drawable, or null and loads it in the background; the callback then runs
	 * on the UI thread with the same url.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		if (imageUrl == null) {
			return null;
		}
		// An entry whose Drawable has been collected counts as a miss, and the image is fetched
		// again.
		SoftReference<Drawable> softReference = imageCache.get(imageUrl);
		if (softReference != null && softReference.get() != null) {
			return softReference.get();
		}
		// Each miss starts its own task, so two requests for the same URL made before the first
		// one finishes both download.
		new AsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				return loadImageFromUrl(imageUrl);
			}

			@Override
			protected void onPostExecute(Drawable drawable) {
				// Failed downloads are neither cached nor reported, so the callback never receives
				// null.
				if (drawable != null) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					imageCallback.imageLoaded(drawable, imageUrl);
				}
				super.onPostExecute(drawable);
			}
		}.execute();
		return null;
	}

	private static Drawable loadImageFromUrl(String url) {
		// Any exception, such as a malformed URL or a network failure, is printed and gives null.
		try {
			InputStream in = new URL(url).openStream();
			try {
				return Drawable.createFromStream(in, "src");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
