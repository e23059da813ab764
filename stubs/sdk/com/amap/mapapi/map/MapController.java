// Stand-in for the AMap SDK's map controller: keeps the map's centre and zoom level (no animation).
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

public class MapController {
	private final MapView mapView;
	GeoPoint center = new GeoPoint(39904200, 116407400);
	int zoom = 10;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		if (point != null) {
			center = point;
			mapView.requestLayout();
			mapView.invalidate();
		}
	}

	public void setZoom(int level) {
		zoom = Math.max(3, Math.min(level, 20));
		mapView.requestLayout();
		mapView.invalidate();
	}
}
