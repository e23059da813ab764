/*
 * Shows tappable city markers from a list of OverlayItems. Tapping a marker moves the shared tip
 * view to that point, fills its title and snippet and pans the map there; tapping empty map hides
 * the tip. The tip view must already be in the MapView with MapView.LayoutParams, because onTap
 * casts its params. populate runs at the end of the constructor, after GeoList is set, because it
 * reads size and createItem.
 */
package com.veltadex.view;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.veltadex.R;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;

import java.util.List;
import java.util.Map;

/**
 * 城市点标注，点击弹出名称
 */
public class PointOverlay extends ItemizedOverlay<OverlayItem> {
	View tipView;
	MapView mapView;
	Activity activity;
	List<OverlayItem> GeoList;
	List<Map<String,Object>> data;
	Drawable drawable;

	public PointOverlay(Activity activity, MapView mapView, View tipView, List<OverlayItem> GeoList, List<Map<String,Object>> data, Drawable defaultMarker) {
		super(defaultMarker);
		// Bounded so that its bottom centre sits on the point; onTap reads only its height.
		this.drawable = boundCenterBottom(defaultMarker);
		this.GeoList = GeoList;
		this.tipView = tipView;
		this.mapView = mapView;
		this.activity = activity;
		this.data = data;
		// The tip stays hidden until a marker is tapped.
		this.tipView.setVisibility(View.GONE);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return GeoList.get(i);
	}

	@Override
	public int size() {
		return GeoList == null ? 0 : GeoList.size();
	}

	@Override
	protected boolean onTap(int i) {
		OverlayItem item = GeoList.get(i);
		setFocus(item);
		MapView.LayoutParams geoLP = (MapView.LayoutParams) tipView.getLayoutParams();
		geoLP.point = item.getPoint();
		// A negative y offset lifts the tip by one marker height: a 40 px marker puts the tip 40
		// px above the point.
		geoLP.y = -drawable.getIntrinsicHeight();
		mapView.updateViewLayout(tipView, geoLP);

		// Only the ids city_tip and tab_location_tip share are used here.
		tipView.setVisibility(View.VISIBLE);
		tipView.findViewById(R.id.overlay_weather).setVisibility(View.GONE);
		tipView.findViewById(R.id.overlay_event).setVisibility(View.VISIBLE);
		((TextView) tipView.findViewById(R.id.tip_title)).setText(item.getTitle());
		TextView detail = (TextView) tipView.findViewById(R.id.tip_detail);
		String snippet = item.getSnippet();
		detail.setText(snippet);
		detail.setVisibility(snippet == null || "".equals(snippet) ? View.GONE : View.VISIBLE);
		mapView.getController().animateTo(geoLP.point);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// super hit-tests the markers and calls onTap(int) on a hit; false means the tap landed on
		// no marker.
		boolean tap = super.onTap(p, mapView);
		// A tap that hits no item hides the tip.
		if (!tap) {
			tipView.setVisibility(View.GONE);
		}
		return tap;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Skipping the shadow pass draws the markers without shadows.
		if (!shadow)
			super.draw(canvas, mapView, false);
	}

}
