// Stand-in for the AMap SDK's overlay base: something the MapView draws and asks about taps.
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the tap was handled; the MapView then asks no overlay below. */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
