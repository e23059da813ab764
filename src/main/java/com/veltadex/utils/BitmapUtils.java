/*
 * Downloads an image over HTTP and decodes it to a Bitmap, and writes a Bitmap to disk as PNG or
 * JPEG, chosen by file extension. The two methods are independent; the thumbnail loader uses the
 * download method for http paths.
 */
package com.veltadex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络图片下载与保存
 */
public class BitmapUtils {

	/**
	 * 下载并解码图片，失败返回null
	 */
	public static Bitmap getBitmapFromUrl(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Allows 10 s to connect and 20 s between reads. A timeout reaches the caller as an
		// exception, not as null.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		InputStream in = null;
		try {
			// Any status other than 200, redirects included, yields null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} finally {
			if (in != null) {
				in.close();
			}
			conn.disconnect();
		}
	}

	/**
	 * 保存图片到完整路径，缺少的目录会被创建
	 */
	public static void saveFile(Bitmap bitmap, String path) throws Exception {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			// Only a .png suffix gives PNG, in any letter case: photo.PNG is written as PNG, while
			// photo.jpg or photo.tmp is written as JPEG at quality 90, which PNG ignores.
			Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bitmap.compress(format, 90, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
