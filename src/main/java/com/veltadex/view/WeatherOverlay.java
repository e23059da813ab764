/*
 * Draws one weather marker per OverlayItem on the map and shows a shared tip view above the tapped
 * marker. Each item's snippet names its marker drawable, and its title packs the tip text
 * separated by "#". Tapping a marker moves and fills the tip and pans the map to it. Tapping
 * elsewhere hides the tip.
 */
package com.veltadex.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.Util;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;

import java.util.List;

public class WeatherOverlay extends ItemizedOverlay<OverlayItem> {
	View tipView;
	MapView mapView;
	Activity activity;
	List<OverlayItem> GeoList;
	Drawable drawable;
	Bitmap bmp;

	public WeatherOverlay(Activity activity, MapView mapView, View tipView, List<OverlayItem> GeoList, Drawable defaultMarker) {
		super(defaultMarker);
		this.drawable = defaultMarker;
		this.GeoList = GeoList;
		this.tipView = tipView;
		this.mapView = mapView;
		this.activity = activity;
		this.tipView.setVisibility(View.GONE);
		// populate must run after GeoList is set, since it calls size and createItem.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		OverlayItem item = GeoList.get(i);
		String imgname = item.getSnippet();
		item.setMarker(boundCenterBottom(activity.getResources().getDrawable(Util.getResId(activity, imgname))));
		return item;
	}

	@Override
	public int size() {
		return GeoList.size();
	}

	@Override
	protected boolean onTap(int i) {
		setFocus(GeoList.get(i));
		MapView.LayoutParams geoLP = (MapView.LayoutParams) tipView.getLayoutParams();
		geoLP.point = GeoList.get(i).getPoint();
		// The negative offset, the default marker's height, lifts the tip above the marker.
		geoLP.y = -drawable.getIntrinsicHeight();
		mapView.updateViewLayout(tipView, geoLP);

		String title = GeoList.get(i).getTitle();
		tipView.setVisibility(View.VISIBLE);
		tipView.setOnClickListener(null);
		tipView.findViewById(R.id.overlay_event).setVisibility(View.GONE);
		tipView.findViewById(R.id.overlay_weather).setVisibility(View.VISIBLE);
		ImageView img_today = (ImageView)tipView.findViewById(R.id.overlay_today_img);
		TextView tv_today = (TextView)tipView.findViewById(R.id.overlay_today);
		TextView tv_today_tem = (TextView)tipView.findViewById(R.id.overlay_today_tem);

		OverlayItem item = GeoList.get(i);
		String imgname = item.getSnippet();
		// For title "A#B#C" the tip shows A and "B C℃". With fewer than three parts the
		// temperature text keeps its previous value.
		String arr[] = title.split("#");
		// The tip uses the "_c" variant of the marker image, e.g. "weather3_b" becomes
		// "weather3_c".
		img_today.setBackgroundResource(Util.getResId(activity, imgname.replace("_b", "_c")));
		tv_today.setText(arr[0]);
		if(arr.length>=3){
			tv_today_tem.setText(arr[1]+" "+arr[2]+"℃");
		}
		mapView.getController().animateTo(geoLP.point);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean tap = super.onTap(p, mapView);
		// super returns false when no item was hit, so a tap on empty map hides the tip.
		if (!tap) {
			tipView.setVisibility(View.GONE);
		}
		return tap;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass is skipped.
		if (!shadow)
			super.draw(canvas, mapView, false);
	}

}
