/*
 * Runs the settings screen, where each row opens another screen, toggles a stored preference, or
 * calls the server and reports the outcome in a tip dialog. findView wires every listener and
 * restores the two switches from the default SharedPreferences, and both it and onResume refresh
 * the weibo binding label and the draft count. The keep-awake switch controls a full wake lock,
 * held from the moment the switch goes on until it goes off or the activity is destroyed. The
 * push-time buttons first write a local flag and then send the choice to the server in TimeTask,
 * whose result handler shows tDialog, which is created by the message row click.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltadex.R;
import com.veltadex.service.DraftService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.AccessTokenKeeper;
import com.veltadex.view.ShareClickListener;
import com.veltadex.view.TipDialog;
import com.veltadex.view.TipTask;
import com.mobclick.android.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

// 设置
public class SettingActivity extends Activity implements View.OnClickListener {

	DraftService draftService = new DraftService(this);

	Button btn_draft;
	Button btn_user;
	ToggleButton btn_read;
	ToggleButton btn_wake;
	TextView draftCount;
	TextView txt_bind;
	RelativeLayout timeView;// 推送时间中的时间段div
	Button btn_done, // 启用
			btn_revert;// 停用

	TipDialog tDialog;// 时间推送的对话框

	TipDialog cDialog;// 检查版本的时候的对话框

	SharedPreferences shp;

	PowerManager powerManager = null;
	/**
	 * Created once in findView and shared by the switch listener and onDestroy; it is acquired
	 * with no timeout.
	 */
	PowerManager.WakeLock wakeLock = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		setContentView(R.layout.tab_setting);
		findView();
		MobclickAgent.onEvent(this, "e204");
	}

	private void findView() {
		btn_wake = (ToggleButton) findViewById(R.id.btn_wake);
		btn_read = (ToggleButton) findViewById(R.id.btn_read);
		txt_bind = (TextView) findViewById(R.id.txt_bind);

		btn_user = (Button) findViewById(R.id.tab_setting_user);
		btn_user.setOnClickListener(this);
		btn_draft = (Button) findViewById(R.id.tab_setting_draft);
		btn_draft.setOnClickListener(this);

		// 推送时间段的div，在onclick的时候切换显示
		timeView = (RelativeLayout) findViewById(R.id.setting_time);
		btn_done = (Button) findViewById(R.id.buttonDone);
		btn_revert = (Button) findViewById(R.id.buttonRevert);

		// 给推送时间段中的两个button添加点击事件
		btn_done.setOnClickListener(this);
		btn_revert.setOnClickListener(this);

		findViewById(R.id.tab_setting_message).setOnClickListener(this);

		findViewById(R.id.tab_setting_weibo).setOnClickListener(this);
		findViewById(R.id.tab_setting_feedback).setOnClickListener(this);
		// share_text is a static field, so this assignment applies to every ShareClickListener,
		// including the one on btn_sina below.
		ShareClickListener.share_text = getString(R.string.share_text);
		findViewById(R.id.tab_setting_share).setOnClickListener(
				new ShareClickListener(this, "/gaosu_share.png"));
		findViewById(R.id.tab_setting_recommend).setOnClickListener(this);
		// 设置--》预警信息
		findViewById(R.id.tab_setting_state).setOnClickListener(this);
		// 设置页面中检查版本和微信的监听事件
		findViewById(R.id.check_update).setOnClickListener(this);
		findViewById(R.id.btn_weixi).setOnClickListener(this);
		findViewById(R.id.btn_sina).setOnClickListener(
				new ShareClickListener(this, 3, null));
		// The read-out switch defaults to on and is restored before its listener is attached, so
		// restoring it writes nothing back.
		shp = PreferenceManager.getDefaultSharedPreferences(this);
		// 读取开关保存的状态
		btn_read.setChecked(shp
				.getBoolean(getString(R.string.preference_key_tts_read), true));

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A full wake lock keeps the screen on while held; the empty string is its tag.
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "");

		// 这个开关是阻止锁屏的
		btn_wake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Setting the same checked state again fires no second callback, so this call does
				// not recurse.
				btn_wake.setChecked(isChecked);
				if (isChecked) {
					wakeLock.acquire();
				} else {
					// Released only when held, because releasing a lock that is not held throws.
					if (wakeLock != null && wakeLock.isHeld()) {
						wakeLock.release();
					}
				}
				// The choice is committed here, so the restore below reads it on the next visit.
				SharedPreferences.Editor editor = shp.edit();
				editor.putBoolean(
						getString(R.string.preference_key_tts_wake), isChecked);
				editor.commit();
			}
		});
		// Set once the listener is there, so a saved "on" takes the wake lock again.
		btn_wake.setChecked(shp.getBoolean(
				getString(R.string.preference_key_tts_wake), false));

		// 语音播报的开关
		btn_read.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				btn_read.setChecked(isChecked);
				SharedPreferences.Editor editor = shp.edit();
				editor.putBoolean(getString(R.string.preference_key_tts_read),
						isChecked);
				editor.commit();
			}
		});
		draftCount = (TextView) findViewById(R.id.txt_count);// 没有设置智能推荐
																// 所以txt_count只包含草稿的数量
		// 分别为绑定与未绑定时把文字显示上，并更新草稿数量
		updateBind();
		updateCount(0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();// 获取当前点击的控件id
		if (id == R.id.tab_setting_user) {
			startActivity(new Intent(this, UserActivity.class));
		} else if (id == R.id.tab_setting_feedback) {
			startActivity(new Intent(this, FeedbackActivity.class));
		} else if (id == R.id.tab_setting_message) {
			// tDialog is built on the first click of this row and then kept; TimeTask's result
			// handler shows it, so it depends on this having run.
			if (tDialog == null) {
				tDialog = new TipDialog(this).createDialog(
						R.string.setting_success, R.drawable.success);
			}
			// 切换推送时间div的显示
			int visibility = timeView.getVisibility();
			// The row toggles the time panel; on opening, the selection is redrawn from the stored
			// flag, which defaults to enabled, so with nothing stored the enable button is
			// selected.
			if (visibility == View.VISIBLE) {
				timeView.setVisibility(View.GONE);
			} else {
				boolean isDefault = shp.getBoolean(
						"SETTINGS_TIME_ENABLED", true);
				btn_done.setSelected(isDefault);
				btn_revert.setSelected(!isDefault);
				timeView.setVisibility(View.VISIBLE);
			}
		} else if (id == R.id.buttonDone) {
			// The flag and the buttons are updated before the server is told, so the local choice
			// stays even if TimeTask reports failure.
			SharedPreferences.Editor editor = shp.edit();
			editor.putBoolean("SETTINGS_TIME_ENABLED", true);
			editor.commit();
			btn_done.setSelected(true);
			btn_revert.setSelected(false);
			// The type sent is 1 for enabled and 2 for disabled.
			new TimeTask().execute("1");
		} else if (id == R.id.buttonRevert) {
			SharedPreferences.Editor editor = shp.edit();
			editor.putBoolean("SETTINGS_TIME_ENABLED", false);
			editor.commit();
			btn_done.setSelected(false);
			btn_revert.setSelected(true);
			new TimeTask().execute("2");
		} else if (id == R.id.tab_setting_draft) {
			Intent intent = new Intent(this, DraftActivity.class);
			intent.putExtra("type", 0);
			startActivity(intent);
		} else if (id == R.id.tab_setting_recommend) {
			startActivity(new Intent(this, RecommendActivity.class));
		} else if (id == R.id.tab_setting_weibo) {
			startActivity(new Intent(this, WeiboActivity.class));
		} else if (id == R.id.btn_weixi) {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://weixin.qq.com/r/EXAMPLE_ACCOUNT_CODE");
			intent.setData(content_url);
			startActivity(intent);
		} else if (id == R.id.tab_setting_state) {
			startActivity(new Intent(this, StateActivity.class));
		} else if (id == R.id.check_update) {
			// Built once and reused by every later version check.
			if (cDialog == null) {
				cDialog = new TipDialog(this)
						.createDialog(R.string.check_version);
			}
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					try {
						return Util.checkVersion(SettingActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// An exception yields null, which onPostExecute handles the same as a null
					// from checkVersion, by showing the latest-version message.
					return null;
				}

				@Override
				protected void onPreExecute() {
					// The dialog is reused: the spinner and the checking text come back.
					cDialog.findViewById(R.id.tip_progress).setVisibility(View.VISIBLE);
					((TextView) cDialog.findViewById(R.id.tip_text)).setText(R.string.check_version);
					cDialog.show();
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(String result) {
					// A non-null result is treated as a newer version and placed in the download
					// file name opened with ACTION_VIEW, so 2.1 makes the name end in V2.1.apk.
					if (result != null) {
						cDialog.dismiss();
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("https://m.highway-app.example/downloads/GSZS_V"
										+ result + ".apk")));
					} else {
						// Rather than being dismissed here, the dialog is switched to the
						// latest-version message and handed to TipTask.
						cDialog.updateView(0, R.string.max_version);
						new TipTask().execute(cDialog);
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/**
		 * 使用SSO授权必须添加如下代码
		 */
		if (ShareClickListener.mSsoHandler != null) {
			// The result is forwarded whenever a share listener has left an SSO handler in the
			// static field, before this screen checks its own request codes.
			ShareClickListener.mSsoHandler.authorizeCallBack(requestCode,
					resultCode, data);
		}
		// Request code 257 closes this screen; any other code goes only to the SSO handler.
		switch (requestCode) {
		case 257:
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both labels are refreshed each time the screen returns to the foreground, so changes
		// made on screens opened from here appear.
		updateBind();
		updateCount(0);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the MobclickAgent.onResume call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 屏幕常亮随本页结束而释放
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	// 更新草稿的数量,由于没有智能推荐的草稿 则这里只是对草稿的一个条数的查询
	public void updateCount(int status) {
		// Any positive count is shown as its number, so 3 shows 3; zero or less hides the label.
		int count = draftService.getCount(status);
		if (count > 0) {
			draftCount.setText(new StringBuilder(String.valueOf(count))
					.toString());
			draftCount.setVisibility(View.VISIBLE);
		} else {
			draftCount.setVisibility(View.GONE);
		}
	}

	// 更新新浪网微博id是否绑定过
	public void updateBind() {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		// Only the saved token's session validity decides between the bound and unbound text.
		if (accessToken.isSessionValid()) {
			txt_bind.setText(getResources().getString(R.string.user_bind_yes));
		} else {
			txt_bind.setText(getResources().getString(R.string.user_bind_no));
		}
	}

	// 推送时间读取后台信息是否成功的验证，异步连接推送后台
	private class TimeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Posts the type (1 to enable, 2 to disable) together with the device id under u.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", params[0]));
			nameValuePairs.add(new BasicNameValuePair("u",
					Util.getDeviceId(SettingActivity.this)));
			try {
				return JacksonUtil.post(
						"http://api.highway-app.example/i/pushTimeConfig", nameValuePairs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any failure returns an empty string, which onPostExecute shows as the failure state.
			return "";
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 验证后台返回的字符是否成功
		@Override
		protected void onPostExecute(String result) {
			tDialog.show();
			// Only the exact reply success counts; anything else, including the empty string from
			// a failure, shows the failure icon and text.
			if (!"success".equals(result)) {
				tDialog.updateView(R.drawable.failure, R.string.setting_fail);
			} else {
				tDialog.updateView(R.drawable.success, R.string.setting_success);
			}
			new TipTask().execute(tDialog);
			super.onPostExecute(result);
		}
	}
}
