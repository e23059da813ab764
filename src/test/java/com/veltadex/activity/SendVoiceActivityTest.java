/*
 * Drives the voice-report screen end to end: it opens SendVoiceActivity from the line-message
 * screen, records by holding the voice button, plays the clip twice, discards it, records again
 * and sends. The Mic shadow stands in for MediaRecorder so that stop() leaves known bytes in the
 * activity's output file. record() makes those bytes fresh before each recording, and the send
 * check later finds the stored post by comparing its file with exactly those bytes. Opening,
 * clicking, toast and posted-data lookups come from LineMessageActivityTest and
 * SendPhotoActivityTest.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.veltadex.R;
import com.veltadex.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendVoiceActivityTest.Mic.class)
public class SendVoiceActivityTest {

	/** The device's microphone: a recording, once stopped, is in the output file (Robolectric's recorder writes none). */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Written on every stop(), so it must be set before a recording ends, as record() does; if
		 * it is left null, the write fails and stop() throws.
		 */
		static byte[] sound;

		@Override
		@Implementation
		protected void stop() {
			super.stop();
			// getOutputPath() is the path the activity handed to the recorder, so the activity's
			// own clip file ends up holding exactly these bytes.
			try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
				out.write(sound);
			} catch (Exception e) {
				// Rethrown unchecked so a failed write fails the test at stop() rather than later
				// at the byte comparison.
				throw new RuntimeException(e);
			}
		}
	}

	/** Presses the record button, holds it a second and lets go. */
	static void record(SendVoiceActivity a) throws Exception {
		// The nanoTime suffix makes each recording's content unique. The final lookup therefore
		// matches only the second recording, not the discarded one.
		Mic.sound = ("#!AMR\n" + System.nanoTime()).getBytes(StandardCharsets.US_ASCII);
		View voice = a.findViewById(R.id.btn_voice_v);
		// Both events share the down time t. The up event is stamped t + 1100 to agree with the
		// real sleep between them.
		long t = SystemClock.uptimeMillis();
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.uvMeter).getVisibility());
		// A real wall-clock wait of just over a second; the test then expects the time label "1\""
		// and a stored voiceTime of "1".
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	static int bg(SendVoiceActivity a, int id) {
		// Reads back the resource id that the background drawable was created from, which is how
		// the play and pause states are told apart.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void recordListenDiscardAndSendAVoiceReport() throws Exception {
		LineMessageActivity home = LineMessageActivityTest.open();
		LineMessageActivityTest.click(home, R.id.btn_voice);
		SendVoiceActivity a = Robolectric.buildActivity(SendVoiceActivity.class, LineMessageActivityTest.next()).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.local_lay).getVisibility());
		assertEquals("G2 京沪高速", LineMessageActivityTest.text(a, R.id.weibosdk_local));

		record(a);
		assertEquals("1\"", LineMessageActivityTest.text(a, R.id.btn_time_txt));
		for (int id : new int[] {R.id.btn_play, R.id.btn_right, R.id.btn_wrong})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_voice_v).getVisibility());

		// Every source reports an 800 ms duration with no preparation delay, so a started player
		// ends 800 ms later in looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
		a.findViewById(R.id.btn_play).performClick();
		assertEquals(R.drawable.btn_pausec, bg(a, R.id.btn_play));
		// played again halfway: the first player is let go, the second plays to its end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		// Kept before the second click, because that click replaces a.mediaPlayer.
		MediaPlayer first = a.mediaPlayer;
		a.findViewById(R.id.btn_play).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// One second of looper time takes the second player past its 800 ms end, so the button
		// returns to the play drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.btn_playc, bg(a, R.id.btn_play));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(a.mediaPlayer).getState());

		// Captured before the discard so the test can check that this same file is deleted.
		File clip = a.mSampleFile;
		a.findViewById(R.id.btn_wrong).performClick();
		assertFalse(clip.exists());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_voice_v).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_play).getVisibility());

		record(a);
		LineMessageActivityTest.click(a, R.id.btn_right);
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.result_success), SendPhotoActivityTest.toast());
		assertTrue(SendPhotoActivityTest.broadcast("Intent.ACTION_HUDONG_CHANGE"));
		Map<String, Object> stored = null; // the device's voice post whose file is this recording
		for (Map<String, Object> p : SendPhotoActivityTest.posts(2))
			try (InputStream in = new URL((String) p.get("fileName")).openStream()) {
				// Each post's fileName is opened as a URL and read in full. Only a post whose
				// bytes equal the second recording's content is kept.
				if (java.util.Arrays.equals(Mic.sound, in.readAllBytes()))
					stored = p;
			}
		// If no post matched, stored is still null and this line throws, failing the test.
		assertEquals("15", stored.get("lineId"));
		assertEquals("1", stored.get("voiceTime"));
		assertEquals("G2 京沪高速", stored.get("address"));
	}
}
