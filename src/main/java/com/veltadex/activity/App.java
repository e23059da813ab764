/*
 * Keeps a static handle to the Application and, on the first launch, copies the bundled database
 * resource into the app's database directory. DBHelper can then open it there. On later launches
 * the file already exists and the copy is skipped.
 */
package com.veltadex.activity;

import android.app.Application;
import android.util.Log;

import com.veltadex.R;
import com.veltadex.utils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 应用入口：保存实例，首次启动时把内置数据库（R.raw.db）复制到数据库目录
 */
public class App extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the Application has been created.
	 */
	private static App instance;

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		copyDatabase();
	}

	private void copyDatabase() {
		File file = getDatabasePath(DBHelper.dbname);
		if (file.exists()) {
			return;
		}
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// The copy is written to a .tmp file and renamed only after it completes. An interrupted
		// copy therefore never leaves a partial file at the real path, and the exists check lets
		// the next launch try again.
		File tmp = new File(file.getPath() + ".tmp");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getResources().openRawResource(R.raw.db);
			out = new FileOutputStream(tmp);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			out = null;
			tmp.renameTo(file);
		} catch (Exception e) {
			Log.e("App", "copy db failed", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
