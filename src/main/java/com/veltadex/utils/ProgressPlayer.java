/*
 * Plays an audio URL through a MediaPlayer and mirrors its state on a ProgressBar and a play/pause
 * Button. The player calls back into this object: buffering percent becomes secondary progress,
 * onPrepared starts playback and shows the pause image, and onCompletion restores the play image
 * and clears progress. A Timer ticks every second from construction and, while audio plays, posts
 * a message that the Handler turns into a progress value. stop() cancels the timer, then releases
 * and nulls the player, which both the tick and the handler check.
 */
package com.veltadex.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;

import com.veltadex.R;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	Button btnPlay;
	private ProgressBar skbProgress;
	public MediaPlayer mediaPlayer;
	/**
	 * Scheduled in the constructor, so ticks run before anything plays. A cancelled Timer is never
	 * rescheduled, so no progress updates resume after stop().
	 */
	private Timer mTimer = new Timer();

	public ProgressPlayer(ProgressBar skbProgress,Button btnPlay) {
		super();
		this.btnPlay = btnPlay;
		this.skbProgress = skbProgress;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
		mTimer.schedule(mTimerTask, 0, 1000);
	}

	public void play() {
		mediaPlayer.start();
	}

	public void playUrl(final String audioUrl) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
					mediaPlayer.reset();
					mediaPlayer.setDataSource(audioUrl);
					mediaPlayer.prepare();// 缓冲
				}catch(Exception e){
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPreExecute() {
				skbProgress.setProgress(0);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
			}

		}.execute();
	}

	public void pause() {
		mediaPlayer.pause();
	}

	public synchronized void stop() {
		// 停止计时线程；同步使释放不会夹在计时任务的检查中间
		mTimer.cancel();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Setting the player to null stops the timer task and the queued progress messages.
			mediaPlayer = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		play();
		btnPlay.setBackgroundResource(R.drawable.btn_pauseb);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		btnPlay.setBackgroundResource(R.drawable.btn_playb);
		skbProgress.incrementProgressBy(100);// 进度条复位
		skbProgress.setProgress(0);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		skbProgress.setSecondaryProgress(percent);
	}

	TimerTask mTimerTask = new TimerTask() {
		@Override
		public void run() {
			synchronized (ProgressPlayer.this) {
				if (mediaPlayer == null)
					return;
				if (mediaPlayer.isPlaying()) {
					handleProgress.sendEmptyMessage(0);
				}
			}
		}
	};

	Handler handleProgress = new Handler() {
		public void handleMessage(Message msg) {
			// stop()后仍在队列中的消息
			if (mediaPlayer == null)
				return;
			int position = mediaPlayer.getCurrentPosition();
			int duration = mediaPlayer.getDuration();

			// Skips the update when the duration is unknown or zero, which also avoids dividing by
			// zero. For example, max 100, position 30000 ms and duration 120000 ms give 25.
			if (duration > 0) {
				long pos = skbProgress.getMax() * position / duration;
				skbProgress.setProgress((int) pos);
			}
		};
	};
}
