/*
 * Shows one service point from the local point table on a map beside its route line, with its
 * title, description icons, distance and, for some types, a phone and rating fetched from the
 * server. onCreate reads the point by the id extra and passes its coordinates to drawLine, which
 * loads the route on a background task and then adds the line and the point marker. It also starts
 * a GPS task whose callback adds the user's position, fills in the distance when none was passed
 * and shows the navigation button. The fields lat and lng are written only by that callback and
 * read by the navigation click; phone may come from the local record and later be replaced by the
 * server reply.
 */
package com.veltadex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.service.LinePointService;
import com.veltadex.service.LineService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.ServerPointOverlay;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServerDetailActivity extends MapActivity implements
		View.OnClickListener {

	MapView mapView;

	Button btn_navigation;

	Button btn_change;

	/**
	 * Whether the map area is expanded; every map-size click flips it and reads it to choose
	 * between full height and the saved height.
	 */
	boolean change;
	// 手机div
	RelativeLayout lay_phone;

	LinePointService pointService = new LinePointService(this);
	LineService lineService = new LineService(this);

	TextView pDistance, pPhone;

	RatingBar score;

	/**
	 * The map area's height from the layout, saved before any resizing so a second size click can
	 * restore it.
	 */
	int height;

	/**
	 * lat and lng hold the latest GPS fix, not the point's location; distance is in kilometres,
	 * and 0 means none was passed in.
	 */
	double lat, lng, distance;

	/**
	 * Route points kept after the first load, so drawLine queries the service only once per
	 * activity.
	 */
	List<GeoPoint> lines;

	String title, description, phone;
	Map<String, Object> map;

	int type;

	View tipView;

	LinearLayout l_view_star;

	RelativeLayout map_lay;

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.server_detail);
		Intent intent = getIntent();
		String lineNo = intent.getStringExtra("lineNo");
		distance = intent.getDoubleExtra("distance", 0);
		int pId = intent.getIntExtra("id", 0);
		// The keys read from this record below are title, type, description, phone, latitude,
		// longitude and id; type is unboxed from an Integer, so the record must carry it.
		map = pointService.findPoint(pId);

		TextView pTitle = (TextView) findViewById(R.id.point_title);
		pDistance = (TextView) findViewById(R.id.point_distance);
		TextView pServer = (TextView) findViewById(R.id.point_server);
		pPhone = (TextView) findViewById(R.id.point_phone);
		mapView = (MapView) findViewById(R.id.point_map);
		mapView.setStreetView(false);
		mapView.setSatellite(false);
		mapView.setEnabled(true);
		mapView.setClickable(true);
		score = (RatingBar) findViewById(R.id.point_score);
		// 地图上的提示view，默认隐藏，底部居中
		tipView = getLayoutInflater().inflate(R.layout.tab_location_tip, null);
		mapView.addView(tipView, new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		tipView.setVisibility(View.GONE);
		map_lay = (RelativeLayout) findViewById(R.id.map_lay);

		// 手机div
		lay_phone = (RelativeLayout) findViewById(R.id.lay_phone);

		// img_line是为了控制手机上面的线是否显示的，img_line2是为了控制打分上面的线是否显示
		ImageView img_line = (ImageView) findViewById(R.id.img_line);
		ImageView img_line2 = (ImageView) findViewById(R.id.img_line2);

		// 打分div
		l_view_star = (LinearLayout) findViewById(R.id.l_view_star);

		height = map_lay.getLayoutParams().height;
		findViewById(R.id.btn_back).setOnClickListener(this);
		btn_change = (Button) findViewById(R.id.btn_change_map);
		btn_change.setOnClickListener(this);
		btn_navigation = (Button) findViewById(R.id.map_navigation);
		btn_navigation.setOnClickListener(this);
		title = (String) map.get("title");
		type = (Integer) map.get("type");
		description = (String) map.get("description");
		((TextView) findViewById(R.id.server_title)).setText(title);
		pTitle.setText(title);
		// The distance is shown as the double followed by km, so 12.5 gives 12.5km.
		pDistance.setText(new StringBuilder(String.valueOf(distance))
				.append("km").toString());
		pServer.setText(description);

		// 设置服务点图标
		Util.setServerLogo(description, findViewById(R.id.detail_img_v1),
				findViewById(R.id.detail_img_v2),
				findViewById(R.id.detail_img_v3),
				findViewById(R.id.detail_img_v4));

		// An empty phone string counts as absent, which leaves phone null unless the server reply
		// sets it.
		if (map.get("phone") != null && !"".equals((String) map.get("phone"))) {
			phone = (String) map.get("phone");
		}

		lay_phone.setOnClickListener(this);

		// The route is looked up by the lineNo extra, and the point's own coordinates go to
		// drawLine for its marker.
		int lineId = lineService.findByLineNo(lineNo);
		drawLine(lineId, 4, (Double) map.get("latitude"),
				(Double) map.get("longitude"));

		new GpsTask(this, new GpsTaskCallBack() {

			@Override
			public void gpsConnectedTimeOut() {

			}

			@Override
			public void gpsConnected(GpsTask.GpsData gpsdata) {
				if (gpsdata != null) {
					// 设置GPS坐标
					lat = gpsdata.getLatitude();
					lng = gpsdata.getLongitude();
					// A passed-in distance is kept, and only a 0 is replaced by the distance to
					// the fix; that result is divided by 1000 for the km label, so 12500 becomes
					// 12.5km.
					if (distance == 0) {
						distance = Constant.gps2m(Double.parseDouble(map.get(
								"latitude").toString()), Double
								.parseDouble(map.get("longitude").toString()),
								lat, lng) / 1000;
						pDistance.setText(new StringBuilder(String
								.valueOf(distance)).append("km").toString());
					}
					// Navigation is shown only here, after lat and lng hold the fix that the
					// navigation link uses as its start.
					btn_navigation.setVisibility(View.VISIBLE);
					// GeoPoint takes integer microdegrees, so 30.5 degrees becomes 30500000.
					GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
					// Appending at the current size puts the marker after the overlays already in
					// the list; its order against drawLine's overlays depends on which task
					// finishes first.
					mapView.getOverlays().add(
							mapView.getOverlays().size(),
							new PositionOverlay(geoPoint,
									ServerDetailActivity.this,
									R.drawable.mark));
					mapView.invalidate();
					mapView.getController().animateTo(geoPoint);
				}
			}
		}, 1000).execute();

		// 只有类型5才显示打分和手机号
		if (type == 5) {
			l_view_star.setVisibility(View.VISIBLE);
			// 打分上面的线显示
			img_line2.setVisibility(View.VISIBLE);
			new AsyncTask<Object, Void, Map<String, Object>>() {

				@Override
				protected Map<String, Object> doInBackground(Object... arg0) {
					// Any network or parse failure yields null, which onPostExecute treats as no
					// phone and no score.
					try {
						return JacksonUtil
								.readJson2Map("http://api.highway-app.example/i/serviceInfo?id="
										+ map.get("id"));
					} catch (Exception e) {

					}
					return null;
				}

				@Override
				protected void onPostExecute(Map<String, Object> result) {
					if (result != null
							&& result.get("phone") != null
							&& !"".equals((String) result.get("phone"))) {
						// The phone row is shown only when the server returns a non-empty phone,
						// and that value replaces any phone from the local record.
						lay_phone.setVisibility(View.VISIBLE);
						// 手机上面的线显示
						img_line.setVisibility(View.VISIBLE);
						phone = (String) result.get("phone");
						pPhone.setText(phone);
					}
					if (result != null && result.get("score") != null) {
						// The score arrives as a string; 0 is shown as 3 stars and any other value
						// as given, so 4.5 stays 4.5.
						float rating = Float.valueOf((String) result
								.get("score"));
						score.setRating(rating == 0 ? 3 : rating);
					}
					super.onPostExecute(result);
				}
			}.execute();
		} else {
			// Other types hide the lay_detail_server section and make no server request.
			findViewById(R.id.lay_detail_server).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.map_navigation:
			// Builds a directions link from the GPS fix to the point's coordinates and hands it to
			// whatever app handles ACTION_VIEW.
			Intent mIntent = new Intent(
					android.content.Intent.ACTION_VIEW,
					Uri.parse("http://ditu.google.cn/maps?saddr=" + lat + ","
							+ lng + "&daddr="
							+ (Double) map.get("latitude")
							+ ","
							+ (Double) map.get("longitude")
							+ "&hl=zh-CN"));
			startActivity(mIntent);
			break;
		case R.id.btn_change_map:
			ViewGroup.LayoutParams params = map_lay.getLayoutParams();
			// The first click stretches the map area to fill its parent and swaps the icon, the
			// next restores the saved height, and so on alternately.
			if (change == false) {
				params.height = ViewGroup.LayoutParams.FILL_PARENT;
				btn_change.setBackgroundResource(R.drawable.amplify2);
			} else {
				params.height = height;
				btn_change.setBackgroundResource(R.drawable.amplify);
			}
			map_lay.setLayoutParams(params);
			change = !change;
			break;
		case R.id.lay_phone:
			// phone holds the server value if one arrived, otherwise the local one.
			Util.dialog(this, phone);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the route points off the UI thread, then on the UI thread adds the line overlay and,
	 * for non-zero coordinates, a point marker and a pan; the lat and lng parameters are the
	 * point's coordinates and hide the GPS fields.
	 */
	private void drawLine(final int lineId, final int ltype, final double lat,
			final double lng) {

		new AsyncTask<Object, Void, List<GeoPoint>>() {

			@Override
			protected List<GeoPoint> doInBackground(Object... arg0) {
				// lines is filled once and then reused, so later calls skip the database query.
				if (lines == null) {
					lines = pointService.findLinePointLineId(lineId, ltype);
				}
				return lines;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(List<GeoPoint> ps) {
				mapView.getOverlays().add(mapView.getOverlays().size(),
						new LineOverlay(ServerDetailActivity.this, ps));
				mapView.invalidate();
				// A 0 latitude or longitude is taken as no location, so only the line is drawn.
				if (lat != 0 && lng != 0) {
					GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
					List<OverlayItem> geoList = new ArrayList<OverlayItem>();
					geoList.add(new OverlayItem(geoPoint, title, description));
					// Types 1, 3 and 2 get service icons 1, 2 and 3 respectively, and every other
					// type uses icon 5.
					int drawableId = R.drawable.map_service5;
					if (type == 1) {
						drawableId = R.drawable.map_service1;
					} else if (type == 3) {
						drawableId = R.drawable.map_service2;
					} else if (type == 2) {
						drawableId = R.drawable.map_service3;
					}
					mapView.getOverlays().add(
							mapView.getOverlays().size(),
							new ServerPointOverlay(
									ServerDetailActivity.this, mapView,
									geoList, getResources().getDrawable(
											drawableId)));
					mapView.invalidate();
					// The GPS callback also pans the map, to the user, so whichever of the two
					// runs last decides where the map ends up.
					mapView.getController().animateTo(geoPoint);
				}
				super.onPostExecute(ps);
			}
		}.execute();
	}
}
