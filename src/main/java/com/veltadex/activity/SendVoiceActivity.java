/*
 * Records one voice clip and uploads it with the line, location and address from the launching
 * Intent. onCreate creates a temporary .amr file through getFile and hands it to a RecordManager,
 * which records into it while the voice button is held down. After recording, buttons let the user
 * replay the clip with a MediaPlayer, discard it, or upload it with its duration through
 * Util.uploadFile. The same File object is reused for every new take.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.RecordManager;
import com.veltadex.utils.Util;
import com.veltadex.view.AccessTokenKeeper;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpStatus;

/**
 * 录音分享
 */
public class SendVoiceActivity extends Activity implements View.OnClickListener {

	/**
	 * Records a voice clip into one temporary file and uploads it with the
	 * location and line from the launching Intent.
	 */
	PowerManager.WakeLock mWakeLock;
	Button mVoice;
	Button mWrong;
	Button mRight;
	Button mPlay;
	ImageView mVUMeter;
	TextView mTextLocal;
	TextView mTime;
	RelativeLayout local_lay;
	/**
	 * Duration returned by RecordManager.stopRecord; it is shown with a trailing quote mark and
	 * sent as a string with the upload.
	 */
	int voice_time;
	/**
	 * The one temporary file shared by the recorder, the player and the upload; it stays null when
	 * getFile cannot create it.
	 */
	File mSampleFile;
	double lng, lat;
	int lineId;
	String address;
	MediaPlayer mediaPlayer;
	
	RecordManager mManager;
	boolean isStart = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sendvoice);
		Intent intent = this.getIntent();
		lineId = intent.getIntExtra("lineId", 0);
		lat = intent.getDoubleExtra("lat", 0);
		lng = intent.getDoubleExtra("lng", 0);
		address = intent.getStringExtra("address");
		PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "SoundRecorder");
		mWrong = (Button) findViewById(R.id.btn_wrong);
		mRight = (Button) findViewById(R.id.btn_right);
		mPlay = (Button) findViewById(R.id.btn_play);
		mTime = (TextView) findViewById(R.id.btn_time_txt);
		mVoice = (Button) findViewById(R.id.btn_voice_v);
		mVoice.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Pressing deletes the previous take and records anew into the same file.
				// Releasing stops recording, shows the duration and swaps the record button for
				// play, discard and upload.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mSampleFile != null) {
						mSampleFile.delete();
						mManager.startRecord();
					}else{
						Util.showToast(SendVoiceActivity.this, "无法创建录音文件");
					}
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					voice_time = mManager.stopRecord();
					if (mSampleFile != null) {
						mRight.setVisibility(View.VISIBLE);
						mVoice.setVisibility(View.GONE);
						mPlay.setVisibility(View.VISIBLE);
						mWrong.setVisibility(View.VISIBLE);
						mTime.setText(voice_time+"\"");
						mTime.setVisibility(View.VISIBLE);
					}
				}
				// Returning false lets the button handle the event as well.
				return false;
			}
		});
		findViewById(R.id.weibosdk_btnClose).setOnClickListener(this);
		findViewById(R.id.btn_wrong).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_play).setOnClickListener(this);
		local_lay = (RelativeLayout) findViewById(R.id.local_lay);
		mTextLocal = (TextView) findViewById(R.id.weibosdk_local);
		mVUMeter = (ImageView) findViewById(R.id.uvMeter);
		getFile();
		// getFile must run first so the recorder gets the file. When creation fails, the recorder
		// gets null and pressing the button shows a toast instead of recording.
		mManager = new RecordManager(mSampleFile, mVUMeter);
		// The address row is shown only for a non-null, nonempty address.
		if(!"".equals(address) && address != null){
			mTextLocal.setText(address);
			local_lay.setVisibility(View.VISIBLE);
		}
		MobclickAgent.onEvent( this, "e245"); //记录进入次数
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.weibosdk_btnClose:
			finish();
			break;
		case R.id.btn_wrong:
			// Discarding restores the record button, deletes the file and releases any player.
			if (mSampleFile != null) {
				mPlay.setVisibility(View.GONE);
				mTime.setVisibility(View.GONE);
				mWrong.setVisibility(View.GONE);
				mVoice.setVisibility(View.VISIBLE);
				mRight.setVisibility(View.GONE);
				mSampleFile.delete();
				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
			}
			break;
		case R.id.btn_right:
			if (mSampleFile != null) {
				new AsyncTask<Void, Void, Integer>() {

					@Override
					protected Integer doInBackground(Void... params) {
						// Element 2 of the stored user record goes to the upload along with the
						// device id, and the duration is sent as text.
						String[] arr = AccessTokenKeeper.readUser(SendVoiceActivity.this);
						return Util.uploadFile(mSampleFile,
								arr[2],
								Util.getDeviceId(SendVoiceActivity.this),
								lineId, lat, lng, voice_time + "", address);
					}

					@Override
					protected void onPreExecute() {
						isStart = false;
						// The screen closes before the upload runs, so the result reaches the user
						// only as a toast.
						finish();
						super.onPreExecute();
					}

					@Override
					protected void onPostExecute(Integer result) {
						int txt;
						// On 200 the views return to the record state, the file is deleted and a
						// change broadcast is sent. Any other code only shows the failure text and
						// keeps the file.
						if (result == HttpStatus.SC_OK) {
							txt = R.string.result_success;
							if (mSampleFile != null) {
								mPlay.setVisibility(View.GONE);
								mTime.setVisibility(View.GONE);
								mVoice.setVisibility(View.VISIBLE);
								mSampleFile.delete();
							}
							mRight.setVisibility(View.GONE);
							mWrong.setVisibility(View.GONE);
							sendBroadcast(new Intent("Intent.ACTION_HUDONG_CHANGE"),null);
						} else {
							txt = R.string.result_fail;
						}
						Util.showToast(SendVoiceActivity.this, getResources().getString(txt));	
						isStart = true;
						super.onPostExecute(txt);
					}
				}.execute();
			}
			break;
		case R.id.btn_play:
			if (mSampleFile != null) {
				// create returns null when the file cannot be prepared, and then nothing plays.
				// A clip still playing is released first.
				if (mediaPlayer != null)
					mediaPlayer.release();
				mediaPlayer = MediaPlayer.create(this, Uri.fromFile(mSampleFile));
				if (mediaPlayer != null) {
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// When playback ends, the play icon is restored and that player is
							// released.
							mPlay.setBackgroundResource(R.drawable.btn_playc);
							mp.release();
						}
					});
					mediaPlayer.start();
					mPlay.setBackgroundResource(R.drawable.btn_pausec);
				}
			}
			break;
		}
	}

	/**
	 * 获取录音文件
	 */
	public void getFile() {
		// The file is created only once, so later calls keep the existing one.
		if (mSampleFile == null) {
			// External storage is used when writable, otherwise a fixed fallback directory.
			// createTempFile puts a unique name between the prefix and the .amr suffix. An
			// IOException leaves mSampleFile null, which each handler checks before using it.
			File sampleDir = Environment.getExternalStorageDirectory();
			if (!sampleDir.canWrite())
				sampleDir = new File("/sdcard/sdcard");
			try {
				mSampleFile = File.createTempFile("gaosu", ".amr", sampleDir);
			} catch (IOException e) {

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
