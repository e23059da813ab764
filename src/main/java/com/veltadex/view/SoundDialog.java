/*
 * Shows one recording's uploader details and avatar in a dialog, and plays its audio through a
 * ProgressPlayer bound to the progress bar and play button. Callers pass a row map to showView. It
 * stores the audio url, starts a TextTask that fills the labels and starts playback, starts an
 * ImageTask that loads the avatar, then shows the dialog. The close button, cancel and the play
 * toggle all act on player.mediaPlayer.
 */
package com.veltadex.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.BitmapUtils;
import com.veltadex.utils.Constant;
import com.veltadex.utils.ProgressPlayer;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class SoundDialog extends Dialog implements android.view.View.OnClickListener {

	private ImageView headView;
	private TextView uName, uView, uAddress, uTime;
	private Button btnPlay, btnClose;
	ProgressBar progressBar;
	ProgressPlayer player;
	// 缓存图片
	private HashMap<String, Bitmap> imageCache = new HashMap<String, Bitmap>();

	public SoundDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sound_dialog);
		this.init();
	}

	private void init() {

		headView = (ImageView) findViewById(R.id.pop_user_head);
		uName = (TextView) findViewById(R.id.pop_user_name);
		btnPlay = (Button) findViewById(R.id.btn_play);
		uView = (TextView) findViewById(R.id.pop_user_view);
		uAddress = (TextView) findViewById(R.id.pop_user_address);
		uTime = (TextView) findViewById(R.id.pop_user_time);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		player = new ProgressPlayer(progressBar, btnPlay);

		btnPlay.setOnClickListener(this);
		btnClose = (Button)findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	/**
	 * Audio address from the latest showView map. TextTask.onPostExecute reads it when it starts
	 * playback.
	 */
	String url;

	// 显示
	public void showView(Map<String, Object> map) {

		url = (String) map.get("fileName");

		// 显示文本信息
		TextTask textTask = new TextTask();
		textTask.execute(map);

		String headUrl = (String) map.get("weiboPhoto");
		String userId = (String) map.get("weiboId");
		// Without a weiboId, the map's "id" is used, whether it is stored as an Integer or a
		// String. It names the saved avatar file, e.g. id 42 gives .../42.jpg.
		if (userId == null || "".equals(userId)) {
			try {
				userId = String.valueOf((Integer) map.get("id"));
			} catch (ClassCastException e) {
				userId = (String) map.get("id");
			}
		}
		ImageTask imageTask = new ImageTask();
		imageTask.execute(new String[] { headUrl,
				"/sdcard/gaosu/photo/" + userId + ".jpg" });

		show();
		// 点击数
		MobclickAgent.onEvent(getContext(), "e253");
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// Pauses if playing, then stops before dismissing, so the audio does not outlive the
		// dialog.
		case R.id.btn_close:
			// 点击右上角的关闭

			if (player.mediaPlayer.isPlaying()) {
				player.pause();
			}
			player.mediaPlayer.stop();
			this.dismiss();
			break;

		case R.id.btn_play:
			// 点击中间的播放/暂停

			if (player.mediaPlayer.isPlaying()) {
				btnPlay.setBackgroundResource(R.drawable.btn_playb);
				player.pause();
			} else {
				btnPlay.setBackgroundResource(R.drawable.btn_pauseb);
				// Resuming reuses TextTask with a null map: execute wraps it as a one-element
				// array, so onPostExecute skips the labels and only calls playUrl.
				new TextTask().execute((Map<String, Object>) null);
			}
			
			break;
		}
	}

	// 取消
	public void cancel() {
		// Cancelling stops playback the same way the close button does.
		super.cancel();
		if (player.mediaPlayer.isPlaying()) {
			player.pause();
		}
		player.mediaPlayer.stop();
	}

	// 显示头像
	class ImageTask extends AsyncTask<String, Void, Bitmap> {
		String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {

			Bitmap bitmap = null;
			try {
				imageUrl = params[0];
				if (imageUrl != null && !"".equals(imageUrl)) {
					String fileName = params[1];
					// 缓存中获取图像
					if (imageCache.containsKey(imageUrl)) {
						bitmap = imageCache.get(imageUrl);
					} else {
						bitmap = BitmapUtils.getBitmapFromUrl(imageUrl);//网络获取
						// 保存文件
						if (bitmap != null) {
							BitmapUtils.saveFile(bitmap, fileName);
						}
						if (bitmap != null) imageCache.put(imageUrl, bitmap);//放入缓存
					}
				}

			} catch (Exception e) {
				// Any failure leaves the result null, which onPostExecute turns into the default
				// avatar.
				e.printStackTrace();
				bitmap = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// 如果获取到来头像图片，替换默认图片
			if (result != null) {
				headView.setImageBitmap(result);
			} else {
				// Clearing the drawable keeps an earlier bitmap from hiding the default
				// background.
				headView.setImageDrawable(null);
				headView.setBackgroundResource(R.drawable.default_avatar);
			}

			super.onPostExecute(result);
		}

	};

	// 显示文字
	class TextTask extends AsyncTask<Map<String, Object>, Void, Void> {
		Map<String, Object> map;

		@Override
		protected Void doInBackground(Map<String, Object>... params) {
			if (params != null) {
				// Only captures the map; view updates happen on the UI thread in onPostExecute.
				map = params[0];
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (map != null) {
				String name = (String) map.get("weiboName");
				uName.setText((name == null || "".equals(name)) ? getContext()
						.getText(R.string.user_screen) : name);
				uView.setText((String) map.get("uv") + "次播放");
				uAddress.setText((String) map.get("address"));
				btnPlay.setText((String) map.get("voiceTime") + "\"");
				uTime.setText(Constant
						.getTipByStr((String) map.get("createTime")));
			}
			player.playUrl(url);
			super.onPostExecute(result);
		}
	};

}
