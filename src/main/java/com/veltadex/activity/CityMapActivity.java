/*
 * Shows a map for the city named in the launching intent, with a route line, a marker for the city
 * and the user's GPS position. In onCreate, a first background task takes the city point from the
 * "map" extra or looks it up by city name, and its UI-thread completion draws the line for lineId,
 * places the marker and stores the point in city_lat/city_lng. A second task does no background
 * work and only starts a GpsTask whose callback stores the fix in lat/lng, adds a position marker
 * and reveals the navigation button. The navigation click reads both pairs of fields, so it
 * depends on the state these two callbacks leave behind.
 */
package com.veltadex.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTask.GpsData;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.service.LinePointService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PointOverlay;
import com.veltadex.view.PositionOverlay;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地地图显示功能
 */
public class CityMapActivity extends MapActivity {

	MapView mapView;
	View tipView;
	MapController mapController;
	TextView city_title;
	Button back;
	/**
	 * Built when the activity object is constructed, so it is ready before onCreate runs; drawLine
	 * reads the line's points through it.
	 */
	LinePointService linePointService = new LinePointService(this);
	Button btn_navigation;
	/**
	 * lat and lng stay at 0.0 until a GPS fix arrives in gpsConnected.
	 */
	double lat;
	double lng;
	/**
	 * These stay null until the city point is resolved, and the navigation click's null check
	 * relies on that.
	 */
	Double city_lat;
	Double city_lng;
	/**
	 * Falls back to 0 when the intent carries no "lineId" extra.
	 */
	int lineId;
	String img;
	boolean flag = true;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.city_map);
		final String city = getIntent().getStringExtra("city");
		this.lineId = getIntent().getIntExtra("lineId", 0);
		// Expected as {latitude, longitude}; when it is null, the point is looked up by city name
		// in the background task.
		final double[] maps = getIntent().getDoubleArrayExtra("map");
		this.img = getIntent().getStringExtra("img");
		this.mapView = (MapView) this.findViewById(R.id.city_map);
		this.city_title = (TextView) this.findViewById(R.id.city_map_title);
		this.back = (Button) this.findViewById(R.id.btn_back);
		this.btn_navigation=(Button) this.findViewById(R.id.city_map_navigation);
		this.city_title.setText(city);
		this.mapController = mapView.getController();
		this.mapView.setStreetView(false);
		this.mapView.setSatellite(false);
		this.mapView.setEnabled(true);
		this.mapView.setClickable(true);
		mapController.setZoom(14);
		// This hidden tip view is added to the map at bottom centre and handed to the PointOverlay
		// created after the city point resolves.
		this.tipView = super.getLayoutInflater().inflate(
				R.layout.tab_location_tip, null);
		mapView.addView(tipView, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				MapView.LayoutParams.BOTTOM_CENTER));
		this.tipView.setVisibility(View.GONE);

		back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CityMapActivity.this.finish();
			}
		});
		btn_navigation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This routes from the GPS position (lat, lng) to the city point (city_lat,
				// city_lng). The button is made visible only in gpsConnected, so a fix has arrived
				// before it can be tapped; without a city point there is nowhere to go.
				if (city_lat == null) return;
				Intent mIntent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse("http://ditu.google.cn/maps?saddr="+lat+","+lng+"&daddr="+city_lat+","+city_lng+"&hl=zh-CN"));  		
				CityMapActivity.this.startActivity(mIntent);
				
			}
		});
		/*====绘制 城市地图===*/
		new AsyncTask<Object, Void, double[]>() {

			@Override
			protected double[] doInBackground(Object... params) {
				double[] point = null;
				// A point passed in the intent takes priority over the lookup, e.g. {30.5, 114.3}
				// is used as is.
				if (maps != null) {
					point = maps;
				} else {
					Map<String, Object> line = JacksonUtil
							.getLocalByCity((String) params[0]);
					if (line != null) {
						// The lookup result must hold Double values under "lat" and "lng"; a
						// missing key unboxes null and throws, and any other type fails the cast.
						double lat = (Double) line.get("lat");
						double lng = (Double) line.get("lng");
						point = new double[2];
						point[0] = lat;
						point[1] = lng;
					}
				}
				return point;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(double[] local) {
				// The line is drawn even when no city point was found; only the marker and the
				// camera move depend on local.
				drawLine(mapView, mapController, lineId);
				if(local != null){
					city_lat=local[0];
					city_lng=local[1];
					List<OverlayItem> geoList = new ArrayList<OverlayItem>();
					// GeoPoint takes integer microdegrees, e.g. 30.5 becomes 30500000; the cast
					// truncates toward zero.
					GeoPoint geoPoint = new GeoPoint((int) (city_lat * 1E6),
							(int) (city_lng * 1E6));
					geoList.add(new OverlayItem(geoPoint, city, null));
					mapController.animateTo(geoPoint);
					Drawable icon = getResources().getDrawable(R.drawable.point_d);
					// The default point_d icon is replaced only when img is non-empty, with the
					// drawable resolved by that name.
					if(img != null && !"".equals(img)){
						icon  = getResources().getDrawable(Util.getResId(CityMapActivity.this, img));
					}
					mapView.getOverlays().add(new PointOverlay(CityMapActivity.this, mapView, tipView,
							geoList, null, icon));
					mapView.invalidate();
				}
				super.onPostExecute(local);
			}

		}.execute(city);
		/* ===========GPS 定位============ */
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				return null;
			}

			@SuppressWarnings("deprecation")
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Object local) {
				new GpsTask(CityMapActivity.this, new GpsTaskCallBack() {

					@Override
					public void gpsConnectedTimeOut() {
					}

					@Override
					public void gpsConnected(GpsData gpsdata) {
						// A null fix shows a toast and leaves the navigation button in its
						// previous state.
						if (gpsdata != null) {
							btn_navigation.setVisibility(View.VISIBLE);
                            lat = gpsdata.getLatitude();
                            lng = gpsdata.getLongitude();
							GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),
									(int) (lng * 1E6));
							mapView.getOverlays().add(
									new PositionOverlay(geoPoint,
											CityMapActivity.this,
											R.drawable.mark));
							mapView.invalidate();
						} else {
							Util.showToast(CityMapActivity.this, "无法获您的位置");
						}

					}

				}, 1000).execute();
				super.onPostExecute(local);
			}

		}.execute();
	}

	/**
	 * 画线
	 * */
	public void drawLine(MapView mapView, MapController mapController,
			int lineId) {
		// The points of the given line are read from the service, and they become a LineOverlay
		// whether or not any exist.
		List<GeoPoint> list = linePointService.findLinePointLineId(lineId, 4);
		/** 添加显示对象 */
		Overlay mOverlay = new LineOverlay(CityMapActivity.this, list);
		List<Overlay> listOverlay = mapView.getOverlays();
		listOverlay.add(mOverlay);
		// The zoom is set to 14 only when the line has at least two points, which matches the zoom
		// set in onCreate.
		if (list.size() >= 2) {
			mapController.setZoom(14);
		}
		mapView.invalidate();
	}

}
