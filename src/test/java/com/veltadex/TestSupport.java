/*
 * Sets up the device side the app expects under Robolectric: startHost starts the backend and
 * gives the device a GPS fix, permissions and a device id; settle drains the main looper and the
 * AsyncTask pool; picture writes image files. The nested shadows replace Robolectric's TabHost
 * handling so a real TabHost hosts its tab activities, whose lifecycle HostedActivities drives
 * from the host activity's resume, pause and destroy calls.
 */
package com.veltadex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TabHost;

import com.veltadex.stub.BackendStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowLooper;

/** The host's part shared by the start and the tests. */
public class TestSupport {

	/** A GPS fix on G2 京沪高速 at 廊坊 (seeded city 2, line 15). */
	public static final double LAT = 39.5380, LNG = 116.6838;
	public static final String DEVICE_ID = "860000000000001";

	/** Starts the backend stand-in (once per JVM), gives the device a GPS fix and a device id. */
	public static void startHost() {
		BackendStub.start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LNG);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// Stamped with the current wall and elapsed-realtime clocks so the fix reads as fresh.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The last known location serves code that reads it at once, and simulateLocation delivers
		// the same fix to listeners.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		shadowOf(lm).simulateLocation(fix);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
	}

	/**
	 * Runs the main looper, its clock following real time, until it and the AsyncTask pool have been
	 * quiet for half a second (at most 20 s).
	 */
	/** A temporary picture of the given size, as the camera or the gallery leaves one on the device. */
	public static File picture(int width, int height, Bitmap.CompressFormat format) throws IOException {
		// Any format other than PNG gets the .jpg suffix.
		File f = File.createTempFile("picture", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The picture is a blank bitmap; quality 80 applies to JPEG, and PNG ignores it.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 80, out);
		}
		return f;
	}

	/**
	 * Each round advances the looper clock by 50 ms and sleeps 50 ms of real time so background
	 * threads can finish; ten quiet rounds in a row end the wait.
	 */
	public static void settle() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			looper.idleFor(Duration.ofMillis(50));
			// Busy means a task still running or queued in the pool, or messages due on the
			// looper; any busy round resets the count to 0.
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !looper.isIdle();
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// A final idle runs anything posted during the last round.
		looper.idle();
	}

	/**
	 * The host's part of a tab screen, named as shadows in robolectric.properties for every test.
	 * Robolectric's own TabHost shadow keeps tab specs in a list and starts no activity; these two empty
	 * shadows take its place so that the real TabHost runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Starts and drives the tab activities, as a device's ActivityThread does for LocalActivityManager. */
	@Implements(LocalActivityManager.class)
	public static class HostedActivities {
		/**
		 * Maps each tab id to the controller of its activity; current is the tab shown, resumed
		 * whether the host is resumed.
		 */
		final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		String current;
		boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> c = started.get(id);
			// Switching tabs pauses the old one only while the host is resumed, since a paused
			// host has already paused it.
			if (resumed && current != null && !id.equals(current))
				started.get(current).pause();
			if (c == null) {
				try {
					c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
				// A new tab activity is created and started once; later calls with the same id
				// reuse it.
				started.put(id, c.create().start().postCreate(null));
			}
			// Resumed only when the host is resumed and the tab is not already current.
			if (resumed && !id.equals(current))
				c.resume();
			current = id;
			// The returned window is what TabHost shows as the tab's content.
			return c.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(current);
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return started.containsKey(id) ? started.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null)
				started.get(current).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (resumed && current != null)
				started.get(current).pause();
			resumed = false;
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			// Stops and destroys every tab activity and clears the map, so a later startActivity
			// builds fresh ones.
			for (ActivityController<? extends Activity> c : started.values())
				c.stop().destroy();
			started.clear();
		}
	}
}
