/*
 * Draws one bitmap marker at a fixed GeoPoint. The bitmap is decoded once from a resource in the
 * constructor and placed through the current projection on every draw. If the resource fails to
 * decode, bmp is null and nothing is drawn.
 */
package com.veltadex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

/**
 * 当前位置标记
 */
public class PositionOverlay extends Overlay {

	GeoPoint geoPoint;
	Bitmap bmp;

	public PositionOverlay(GeoPoint geoPoint, Context context, int drawableId) {
		this.geoPoint = geoPoint;
		this.bmp = BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || bmp == null) {
			return;
		}
		// Passing null makes the projection return a new Point.
		Point p = mapView.getProjection().toPixels(geoPoint, null);
		// The marker's bottom centre sits on the position.
		canvas.drawBitmap(bmp, p.x - bmp.getWidth() / 2, p.y - bmp.getHeight(), null);
	}

}
