/*
 * Opens a map that draws one line's route and its city markers, taking name, citys and lineId from
 * the launching intent. findView sets zoom 7, adds a hidden tip view, then calls drawLine, which
 * loads type-4 points in the background and inserts a LineOverlay. drawLine's completion then
 * starts drawPoint, which loads the cities named by citys and places a PointOverlay just after the
 * line overlay. The loading dialog opens in drawLine's onPreExecute and closes only in drawPoint's
 * onPostExecute, so the dialog spans both chained tasks.
 */
package com.veltadex.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.service.CityService;
import com.veltadex.service.LinePointService;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PointOverlay;
import com.veltadex.view.TipDialog;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MapView.LayoutParams;
import com.mobclick.android.MobclickAgent;

import java.util.List;

public class LineCityActivity extends MapActivity{
		
	//标题
	TextView title;
	//返回按钮
	Button btn_back;
	//地图控件
	MapView mapView;
	MapController mapController;

	View tipView;
	LinePointService linePointService = new LinePointService(this);
	CityService cityService = new CityService(this);
	//加载对话框
	TipDialog dialog;
	boolean flag = true;
	//当前线路
	int lineId;
	/**
	 * Positions in the map's overlay list: the route goes at lineOverlayIndex and the city markers
	 * at lineOverlayIndex + 1; both start at 0.
	 */
	int lineOverlayIndex,pointOverlayIndex;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.city_map);
		findView();
	}
	//初始化控件
	private void findView() {
		String lineName = getIntent().getStringExtra("name");
		String citys = getIntent().getStringExtra("citys");
		// A missing extra falls back to lineId 0.
		lineId = getIntent().getIntExtra("lineId", 0);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LineCityActivity.this.finish();
			}
		});
		title = (TextView)findViewById(R.id.city_map_title);
		findViewById(R.id.city_map_navigation).setVisibility(View.GONE);
		mapView = (MapView)findViewById(R.id.city_map);
		mapController = mapView.getController();
		//对话框
		dialog = new TipDialog(this).createDialog(R.string.loading);
		
		
		title.setText(lineName);
		mapView.setStreetView(false);
    	mapView.setSatellite(false);//是否卫星地图模式  	
    	mapView.setEnabled(true);
    	mapView.setClickable(true);
    	mapController.setZoom(7);
    		
		tipView = super.getLayoutInflater().inflate(R.layout.city_tip, null);
		// The tip view is handed to PointOverlay; it is hidden here, after each marker redraw and
		// on resume.
		mapView.addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER));
		tipView.setVisibility(View.GONE);
		//渲染路线
		this.drawLine(mapView, mapController, lineId, 4,citys);
	}

	public void drawLine(final MapView mapView,final MapController mapController,final int lineId,final int type,final String citys) {
		new AsyncTask<Object,Void,List<GeoPoint>>(){
			@Override
			protected List<GeoPoint> doInBackground(Object... params) {
				return (linePointService.findLinePointLineId(lineId, type));
			}
			@Override
			protected void onPreExecute() {
				dialog.show();
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(List<GeoPoint> ps) {
				// With an empty overlay list the route goes at 0; if overlays already exist the
				// index grows by one first, e.g. one existing overlay puts the route at 1.
				if(mapView.getOverlays().size() > 0) lineOverlayIndex++;
				mapView.getOverlays().add(lineOverlayIndex,new LineOverlay(LineCityActivity.this,ps));
				mapView.invalidate();
				//移动地图
				if (ps != null && ps.size()>0) {
					// Centres on the middle point, e.g. index 3 of 7; a null or empty list skips
					// the move, but the overlay is still added.
					mapController.animateTo(ps.get(ps.size()/2));
				}
				drawPoint(mapView,citys);
				super.onPostExecute(ps);
			}
		}.execute();
	}

	public void drawPoint(final MapView mapView,final String citys) {
		new AsyncTask<Object,Void,List<OverlayItem>>(){
			@Override
			protected List<OverlayItem> doInBackground(Object... params) {
				return cityService.getCityByName(citys);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}
			@Override
			protected void onPostExecute(List<OverlayItem> objs) {
				dialog.dismiss();
				if (mapView.getOverlays().size() > 0) {
					// After drawLine the list is never empty, so the markers go right after the
					// route, e.g. route at 0 and markers at 1; any overlay already in that slot is
					// removed first, so a redraw replaces the old markers instead of stacking
					// them.
					pointOverlayIndex = lineOverlayIndex + 1;
				}
				if (mapView.getOverlays().size() > pointOverlayIndex) {
					mapView.getOverlays().remove(pointOverlayIndex);
				}
				mapView.getOverlays().add(pointOverlayIndex,new PointOverlay(LineCityActivity.this,mapView,tipView,objs,null,getResources().getDrawable(R.drawable.city)));
				mapView.invalidate();
				tipView.setVisibility(View.GONE);
				super.onPostExecute(objs);
			}
		}.execute();
	}

	/**
	 * MapActivity requires this answer; false reports that no route directions are shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void onResume() {
		super.onResume();
		this.tipView.setVisibility(View.GONE);
		MobclickAgent.onResume(this);
	}

	public void onPause() {  
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
