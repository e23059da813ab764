// Stand-in for the AMap SDK's projection: Web Mercator (256 px tiles) around the controller's centre and zoom,
// the centre at the middle of the MapView.
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		MapController c = mapView.getController();
		double size = 256.0 * (1 << c.zoom);
		out.x = (int) Math.round((x(in) - x(c.center)) * size + mapView.getWidth() / 2.0);
		out.y = (int) Math.round((y(in) - y(c.center)) * size + mapView.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int px, int py) {
		MapController c = mapView.getController();
		double size = 256.0 * (1 << c.zoom);
		double x = x(c.center) + (px - mapView.getWidth() / 2.0) / size;
		double y = y(c.center) + (py - mapView.getHeight() / 2.0) / size;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
		return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round((x * 360 - 180) * 1e6));
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1e6 + 180) / 360;
	}

	private static double y(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1e6));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}
}
