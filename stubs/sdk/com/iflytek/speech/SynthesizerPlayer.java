// Stand-in for the iFlytek speech synthesizer: simulates speaking the text, one character every CHAR_MS,
// with the listener called on the UI thread (buffer, begin, percent, end). No audio is made.
// cancel() is silent: no onEnd, and nothing of the cancelled text is left queued.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SynthesizerPlayer {
	static final long CHAR_MS = 250;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playback playing;
	private boolean paused;

	/**
	 * Context and params are ignored and no app id is checked, whereas the iFlytek SDK reads its
	 * app id from params.
	 */
	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer();
	}

	/**
	 * The params argument is ignored here.
	 */
	public void playText(String text, String params, SynthesizerPlayerListener listener) {
		cancel();
		playing = new Playback(text == null ? 0 : text.length(), listener);
		handler.post(playing);
	}

	public void pause() {
		if (playing != null && !paused) {
			paused = true;
			handler.removeCallbacks(playing);
			playing.listener.onPlayPaused();
		}
	}

	public void resume() {
		if (playing != null && paused) {
			paused = false;
			playing.listener.onPlayResumed();
			handler.postDelayed(playing, CHAR_MS);
		}
	}

	public void cancel() {
		handler.removeCallbacksAndMessages(null);
		playing = null;
		paused = false;
	}

	private class Playback implements Runnable {
		final int length;
		final SynthesizerPlayerListener listener;
		int spoken = -1;

		Playback(int length, SynthesizerPlayerListener listener) {
			this.length = length;
			this.listener = listener;
		}

		public void run() {
			if (playing != this || paused) {
				return;
			}
			if (spoken < 0 && length > 0) {
				spoken = 0;
				listener.onBufferPercent(100, 0, length);
				listener.onPlayBegin();
			}
			if (playing == this && spoken >= 0 && spoken < length) {
				spoken++;
				listener.onPlayPercent(Math.max(1, spoken * 100 / length), 0, spoken);
				handler.postDelayed(this, CHAR_MS);
			} else if (playing == this) {
				playing = null;
				listener.onEnd(null);
			}
		}
	}
}
