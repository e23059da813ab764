/*
 * Draws a route as one stroked polyline on the map. On each draw, every GeoPoint is converted to
 * screen pixels through the map's current projection, so the line follows zoom and pan. The paint
 * is built once in the constructor: translucent blue, round joins and caps, 4 dp wide.
 */
package com.veltadex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.Projection;

import java.util.List;

/**
 * 线路轨迹，按地图投影画折线
 */
public class LineOverlay extends Overlay {

	/**
	 * Stored as the given reference, so changes the owner makes to the list appear on the next
	 * draw.
	 */
	List<GeoPoint> points;
	Paint paint;

	public LineOverlay(Context context, List<GeoPoint> points) {
		this.points = points;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(200, 0, 102, 255));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Converts 4 dp to pixels: on a screen with density 2.0 the stroke is 8 px.
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The route fetch may give null or fewer than two points: nothing to draw then.
		if (shadow || points == null || points.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		// One Point is reused for every vertex, because toPixels fills it in place.
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), p);
			if (i == 0) {
				path.moveTo(p.x, p.y);
			} else {
				path.lineTo(p.x, p.y);
			}
		}
		canvas.drawPath(path, paint);
	}

}
