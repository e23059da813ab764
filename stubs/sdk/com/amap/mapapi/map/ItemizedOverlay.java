// Stand-in for the AMap SDK's itemized overlay: keeps the items its subclass creates, draws each item's
// marker at its projected point and hit-tests taps against the markers' bounds.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Creates the items at once: size(), then createItem(i) for each i. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/** Puts the bottom centre of the drawable on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	public final Item getItem(int i) {
		return items.get(i);
	}

	/** Every item is drawn the same way here, so the focus changes nothing. */
	public void setFocus(Item item) {
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		Point p = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable marker = marker(items.get(i));
			projection.toPixels(items.get(i).getPoint(), p);
			if (marker != null && marker.getBounds().contains(tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point p = new Point();
		for (Item item : items) {
			Drawable marker = marker(item);
			if (marker != null) {
				mapView.getProjection().toPixels(item.getPoint(), p);
				canvas.save();
				canvas.translate(p.x, p.y);
				marker.draw(canvas);
				canvas.restore();
			}
		}
	}

	private Drawable marker(Item item) {
		Drawable marker = item.getMarker(0) != null ? item.getMarker(0) : defaultMarker;
		if (marker != null && marker.getBounds().isEmpty()) {
			boundCenterBottom(marker);
		}
		return marker;
	}
}
