/*
 * Makes fixed-size thumbnails in the background from either an http address or a local file path,
 * with a soft-reference cache keyed by path alone. A hit returns the Bitmap; a miss returns null
 * and later delivers the thumbnail through the callback. A failed load is never reported.
 */
package com.veltadex.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.veltadex.utils.BitmapUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 异步生成缩略图（网络地址或本地路径），带缓存
 */
public class ImageThumbnail {

	private HashMap<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();

	public interface ImageThumbnailCallback {
		public void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	/**
	 * Returns the cached thumbnail, or null and makes it in the background; the callback then runs
	 * on the UI thread with path as its second argument.
	 */
	public Bitmap loadBitmap(final String path, final int width, final int height, final ImageThumbnailCallback callback) {
		if (path == null) {
			return null;
		}
		// The key ignores width and height, so a later request for the same path at another size
		// gets the first size back.
		SoftReference<Bitmap> softReference = imageCache.get(path);
		if (softReference != null && softReference.get() != null) {
			return softReference.get();
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bitmap = null;
				try {
					// Any path starting with http goes through BitmapUtils, which covers https
					// too; anything else is read as a file, and decodeFile gives null for a
					// missing or undecodable file.
					bitmap = path.startsWith("http") ? BitmapUtils.getBitmapFromUrl(path) : BitmapFactory.decodeFile(path);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// extractThumbnail scales and centre-crops to exactly width x height: an 800x600
				// image at 100x100 is scaled to 133x100, then cropped in the middle.
				return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageCache.put(path, new SoftReference<Bitmap>(bitmap));
					callback.imageLoaded(bitmap, path);
				}
				super.onPostExecute(bitmap);
			}
		}.execute();
		return null;
	}

}
