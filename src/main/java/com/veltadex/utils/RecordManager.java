/*
 * Records microphone audio as AMR narrowband into one fixed file. While recording, it polls the
 * recorder's peak amplitude every 100 ms on the main thread and swaps the volume image to match.
 * startRecord first stops any running recording, so calls may repeat; stopRecord releases the
 * recorder, hides the meter and returns the elapsed whole seconds. The recorder field is the
 * shared state: the polling runnable returns without reposting once it is null.
 */
package com.veltadex.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.veltadex.R;

import java.io.File;

/**
 * 录音（AMR），录音时按音量刷新音量图
 */
public class RecordManager {
	/**
	 * The level formula below scales to this array's length, so its entry count can change without
	 * touching that formula.
	 */
	private static final int[] VOLUMES = { R.drawable.volume_0, R.drawable.volume_1, R.drawable.volume_2,
			R.drawable.volume_3, R.drawable.volume_4, R.drawable.volume_5, R.drawable.volume_6 };

	private File sampleFile;
	private ImageView vuMeter;
	private MediaRecorder recorder;
	private long startTime;
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable updateVu = new Runnable() {
		@Override
		public void run() {
			if (recorder == null) {
				return;
			}
			int amp = 0;
			try {
				amp = recorder.getMaxAmplitude();
			} catch (Exception e) {
			}
			// Maps amplitudes 0..32767 onto array indices: with 7 images, an amplitude of 16384
			// gives 16384*7/32768 = 3. The min keeps an out-of-range amplitude on the last image.
			int level = Math.min(VOLUMES.length - 1, amp * VOLUMES.length / 32768);
			if (vuMeter != null) {
				vuMeter.setImageResource(VOLUMES[level]);
			}
			// Reposts itself, so the meter keeps updating until stopRecord removes the runnable or
			// the recorder is cleared.
			handler.postDelayed(this, 100);
		}
	};

	public RecordManager(File sampleFile, ImageView vuMeter) {
		this.sampleFile = sampleFile;
		this.vuMeter = vuMeter;
	}

	/**
	 * 开始录音，每次录到同一个文件
	 */
	public void startRecord() {
		if (sampleFile == null) {
			return;
		}
		// Ends any earlier recording first, so two MediaRecorders never write to the same file.
		stopRecord();
		try {
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(sampleFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			Log.w("RecordManager", "record failed", e);
		}
		// stopRecord measures the duration from this moment.
		startTime = System.currentTimeMillis();
		if (vuMeter != null) {
			vuMeter.setVisibility(View.VISIBLE);
		}
		handler.post(updateVu);
	}

	/**
	 * 停止录音，返回录音秒数；未开始时返回0
	 */
	public int stopRecord() {
		if (recorder == null) {
			return 0;
		}
		// Polling stops before the recorder is released, so no queued update runs against it
		// afterwards.
		handler.removeCallbacks(updateVu);
		try {
			recorder.stop();
		} catch (Exception e) {
			Log.w("RecordManager", "stop failed", e);
		}
		recorder.release();
		recorder = null;
		if (vuMeter != null) {
			vuMeter.setVisibility(View.GONE);
		}
		// Returns whole seconds, truncated: a 2.9 s recording returns 2.
		return (int) ((System.currentTimeMillis() - startTime) / 1000);
	}
}
