/*
 * Draws a list of map points as markers anchored at their bottom centre, with no shadow pass; a
 * tap focuses that marker and animates the map to its point. The list passed in is read through
 * size and createItem, which populate calls at the end of the constructor, so the list must be
 * assigned first.
 */
package com.veltadex.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;

import java.util.List;

/**
 * 服务点或路况点的单个标注，无弹出框
 */
public class ServerPointOverlay extends ItemizedOverlay<OverlayItem> {
	MapView mapView;
	Activity activity;
	List<OverlayItem> GeoList;

	public ServerPointOverlay(Activity activity, MapView mapView, List<OverlayItem> GeoList, Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		this.GeoList = GeoList;
		this.mapView = mapView;
		this.activity = activity;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		// A null list counts as empty, so populate then shows no markers.
		return GeoList == null ? 0 : GeoList.size();
	}

	@Override
	protected boolean onTap(int i) {
		setFocus(GeoList.get(i));
		mapView.getController().animateTo(GeoList.get(i).getPoint());
		return true;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!shadow)
			super.draw(canvas, mapView, false);
	}

}
