/*
 * Gets one location fix for a caller, within a time limit. If no last known location exists,
 * onPreExecute registers the listener on the main looper. doInBackground then polls the shared fix
 * every 100 ms until a location appears or the time runs out. onPostExecute removes the listener
 * before reporting the result.
 */
package com.veltadex.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

/**
 * 取一次定位：先用最近一次已知位置，否则等待GPS/网络定位，超时回调gpsConnectedTimeOut。回调都在UI线程。
 */
public class GpsTask extends AsyncTask<Void, Void, GpsTask.GpsData> {
	/**
	 * The order sets lastKnown's priority. Only the first two providers are registered for
	 * updates; passive is read only as a last known location.
	 */
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
			LocationManager.PASSIVE_PROVIDER };

	private GpsTaskCallBack callBack;
	/**
	 * In milliseconds, counted from when doInBackground starts.
	 */
	private long timeout;
	private LocationManager locationManager;
	/**
	 * Written by the listener on the main thread and read by the polling worker thread. volatile
	 * makes the new value visible to the poll.
	 */
	private volatile Location fix;
	private LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			fix = location;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public GpsTask(Context context, GpsTaskCallBack callBack, long timeout) {
		this.callBack = callBack;
		this.timeout = timeout;
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onPreExecute() {
		if (locationManager == null) {
			// With no LocationManager nothing is registered and every check fails, so the task
			// waits out the timeout and reports gpsConnectedTimeOut.
			return;
		}
		fix = lastKnown();
		if (fix != null) {
			return;
		}
		// A minimum time and distance of 0 ask for every update. A provider that is absent or not
		// permitted throws and is skipped.
		for (int i = 0; i < 2; i++) {
			try {
				locationManager.requestLocationUpdates(PROVIDERS[i], 0, 0, listener, Looper.getMainLooper());
			} catch (Exception e) {
				// 没有该定位方式或没有权限
			}
		}
	}

	@Override
	protected GpsData doInBackground(Void... params) {
		long end = System.currentTimeMillis() + timeout;
		while (true) {
			Location location = fix;
			if (location == null) {
				// Rechecking also picks up a last known location that appears while the task is
				// waiting.
				location = lastKnown();
			}
			if (location != null) {
				return new GpsData(location.getLatitude(), location.getLongitude());
			}
			// Example: timeout 5000 allows about 50 polls of 100 ms before null is returned. Any
			// null result, interruption included, ends in gpsConnectedTimeOut.
			if (System.currentTimeMillis() >= end || isCancelled()) {
				return null;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	@Override
	protected void onPostExecute(GpsData data) {
		if (locationManager != null) {
			try {
				locationManager.removeUpdates(listener);
			} catch (Exception e) {
			}
		}
		if (data != null) {
			callBack.gpsConnected(data);
		} else {
			callBack.gpsConnectedTimeOut();
		}
	}

	private Location lastKnown() {
		if (locationManager == null) {
			return null;
		}
		for (String provider : PROVIDERS) {
			try {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 定位结果（度）
	 */
	public static class GpsData {
		private double latitude;
		private double longitude;

		public GpsData(double latitude, double longitude) {
			this.latitude = latitude;
			this.longitude = longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}
	}
}
