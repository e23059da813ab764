/*
 * Shows one route line on a map, together with one category of points along it and the device's
 * GPS position, and lets the user switch the category with four buttons. onCreate calls findView,
 * which wires the buttons and then runs an AsyncTask with an empty background step. That task's
 * onPostExecute draws the line, draws the type-5 points when the SERVER extra is set, and starts a
 * GpsTask. drawLine, drawPoint and the GPS callback all insert overlays into the map's shared
 * overlay list. They use the overlayIndex and eventOverlayIndex fields to choose the insertion
 * position, and drawLine clears the whole list before adding its own overlay.
 */
package com.veltadex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.service.LinePointService;
import com.veltadex.service.LineService;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.TipDialog;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class LineMapActivity extends MapActivity{
	MapView mapView;
	MapController mapController;
	Button btn_back,btn_exit,btn_fee,btn_oil,btn_server,btn_gps,btn_local;
	TextView title;
	LinePointService linePointService = new LinePointService(this);
	/**
	 * List position of the point overlay; drawPoint removes whatever sits here before inserting
	 * the new EventOverlay.
	 */
	int eventOverlayIndex;
	/**
	 * Insertion position for the line and position overlays, bumped before each insert into a
	 * non-empty list.
	 */
	int overlayIndex;
	int lineId;
	View tipView;
	List<OverlayItem> points;
	boolean flag = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.tab_line_map);
		findView();
	}
	LineService lineService = new LineService(this);
	TipDialog dialog;
	/**
	 * Last GPS fix in integer microdegrees; null until the GpsTask callback runs.
	 */
	GeoPoint geoPoint;
	/**
	 * Tracks which of the two GPS button backgrounds is showing, so each tap with a fix flips it.
	 */
	boolean gpsBg;
	private void findView(){
		String lineName = getIntent().getStringExtra("name");
		// Falls back to line id 0 when the intent carries no lineId.
		lineId = getIntent().getIntExtra("lineId", 0);
		btn_back = (Button)findViewById(R.id.map_back);
		title = (TextView)findViewById(R.id.map_title);
		mapView = (MapView)findViewById(R.id.line_map);
		mapController = mapView.getController();
		btn_exit = (Button)findViewById(R.id.line_exit);
		btn_fee = (Button)findViewById(R.id.line_fee);
		btn_oil = (Button)findViewById(R.id.line_oil);
		btn_server = (Button)findViewById(R.id.line_server);
		btn_gps = (Button)findViewById(R.id.btn_local_gps);
		btn_local = (Button)findViewById(R.id.btn_local);
		dialog = new TipDialog(this).createDialog(R.string.loading);
		title.setText(lineName);
		// When true, the service button starts selected and the first load also draws type-5
		// points; when false, an analytics event is sent instead.
		final boolean server = getIntent().getBooleanExtra("SERVER", false);
		btn_server.setSelected(server);
		// Tapping any of these four buttons selects it and deselects the other three, so only one
		// category shows as selected.
		final int[] arr = {R.id.line_fee,R.id.line_exit,R.id.line_server,R.id.line_oil};
		OnClickListener clickListener = new OnClickListener() {
			public void onClick(View v) {
				for(int id:arr){
					if(id==v.getId()){
						v.setSelected(true);
					}else{
						findViewById(id).setSelected(false);
					}
				}
				// point type to show for the selected button
				int type=0;
				// Maps the tapped button to the point type queried by drawPoint: fee gives 3, exit
				// 1, oil 2, service 5.
				switch (v.getId()) {
				case R.id.line_fee:
					type=3;
					break;
				case R.id.line_exit:
					type=1;
					break;
				case R.id.line_oil:
					type=2;
					break;
				case R.id.line_server:
					type=5;
					break;
				default:
					break;
				}
				drawPoint(mapView, mapController, lineId ,type);
			}
		};
		btn_fee.setOnClickListener(clickListener);
		btn_exit.setOnClickListener(clickListener);
		btn_server.setOnClickListener(clickListener);
		btn_oil.setOnClickListener(clickListener);
		btn_gps.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Without a fix, the tap only resets the background; with one, the map recentres
				// and the background toggles.
				if(geoPoint!=null){
					mapController.animateTo(geoPoint);
					if(!gpsBg){
						btn_gps.setBackgroundResource(R.drawable.but_position_o);
						gpsBg=true;
					}else{
						gpsBg=false;
						btn_gps.setBackgroundResource(R.drawable.btn_position);
					}
				}else{
					btn_gps.setBackgroundResource(R.drawable.btn_position);
				}
			}
		});
		
		btn_back.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							finish();
						}
		});
		btn_local.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LineMapActivity.this, MainActivity.class);
				intent.putExtra("cur", 2);
				startActivity(intent);
				finish();
			}
		});
		mapView.setStreetView(false);
		mapView.setSatellite(false);
		mapView.setEnabled(true);
		mapView.setClickable(true);
		mapController.setZoom(7);
		// The tip view is added hidden to the map and handed to EventOverlay; it is hidden again
		// after every point load and on resume.
		tipView = super.getLayoutInflater().inflate(R.layout.tab_location_tip,null);
		mapView.addView(tipView,new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT,null,MapView.LayoutParams.BOTTOM_CENTER));
		tipView.setVisibility(View.GONE);
		// The background step returns null, so this task only defers the drawing and the GPS start
		// to onPostExecute on the UI thread.
		new AsyncTask<Object, Void, String>() {

			@Override
			protected String doInBackground(Object... params) {
				return null;
			}
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(String result) {
				// Type 4 selects which line points the service returns for the polyline.
				drawLine(mapView, mapController, lineId, 4);
				if(server){
					drawPoint(mapView, mapController, lineId,5);
				}
				new GpsTask(LineMapActivity.this, new GpsTaskCallBack() {
					public void gpsConnectedTimeOut() {
					}
					public void gpsConnected(GpsTask.GpsData gpsdata) {
						// GeoPoint takes integer microdegrees, so a latitude of 39.9 becomes
						// 39900000.
						geoPoint = new GeoPoint((int)(gpsdata.getLatitude()*1E6),(int)(gpsdata.getLongitude()*1E6));
						if(mapView.getOverlays().size()>0)
							overlayIndex++;
						mapView.getOverlays().add(overlayIndex, new PositionOverlay(geoPoint,LineMapActivity.this,R.drawable.mark));
						mapView.invalidate();
					}
				}, 1000L).execute();
				super.onPostExecute(result);
			}
       }.execute();
		if(!server)
			MobclickAgent.onEvent(this, "e211");
	}
	/**
	 * Loads the line's points off the UI thread, then inserts a LineOverlay at overlayIndex and
	 * centres on the middle point, e.g. index 4 of 9 points.
	 */
	public void drawLine(final MapView mapView,final MapController mapController,final int lineId,final int type){
		new AsyncTask<Object, Void, List<GeoPoint>>() {
			@Override
			protected List<GeoPoint> doInBackground(Object... arg0) {
				return linePointService.findLinePointLineId(lineId,type);
			}
			protected void onPreExecute() {
				// Runs on the UI thread before the query, removing every earlier line, point and
				// position overlay.
				mapView.getOverlays().clear();
				super.onPreExecute();
			}
			protected void onPostExecute(List<GeoPoint> linePoints) {
				if(mapView.getOverlays().size()>0)
					overlayIndex++;
				mapView.getOverlays().add(overlayIndex, new LineOverlay(LineMapActivity.this,linePoints));
				mapView.invalidate();
				if(linePoints!=null&&linePoints.size()>0)
					mapController.animateTo(linePoints.get(linePoints.size()/2));
				super.onPostExecute(linePoints);
			}
		}.execute();
	}
	/**
	 * Shows the loading dialog, loads points of the given type off the UI thread, then replaces
	 * the EventOverlay at eventOverlayIndex; on a null result only the dialog and tip are closed.
	 */
	public void drawPoint(final MapView mapView,final MapController mapController,final int lineId, final int type){
		new AsyncTask<Object, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... arg0) {
				// objs[0] holds the OverlayItems and objs[1] the matching point rows; both are cast
				// below.
				return linePointService.findServerOverlayItem(lineId, type, 0d, 0d, 500);
			}

			protected void onPreExecute() {
				dialog.show();
				super.onPreExecute();
			}
			protected void onPostExecute(Object[] objs) {
				dialog.dismiss();
				if(objs!=null){
					points = (List<OverlayItem>)objs[0];
					// Places the point overlay just after the line or position overlay; on an
					// empty list the previous eventOverlayIndex is kept.
					if(mapView.getOverlays().size()>0)
						eventOverlayIndex = overlayIndex+1;
					// Removing first makes repeated button taps replace the point overlay instead
					// of stacking them; e.g. with two overlays and index 1, the old one at 1 is
					// dropped.
					if(mapView.getOverlays().size()>eventOverlayIndex){
						mapView.getOverlays().remove(eventOverlayIndex);
					}
					mapView.getOverlays().add(eventOverlayIndex, new EventOverlay(LineMapActivity.this, 
							mapView,tipView,points,(List<java.util.Map<String,Object>>)objs[1],getResources().getDrawable(R.drawable.map_service1),lineId,3));
					mapView.invalidate();
				}	
				// Hides any tip left open from the previous category.
				tipView.setVisibility(View.GONE);
				super.onPostExecute(objs);
			}
		}.execute();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	public void onResume() {
		super.onResume();
		tipView.setVisibility(View.GONE);
		// These two calls pair the analytics session with the activity's visible period.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
