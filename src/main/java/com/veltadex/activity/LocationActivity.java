/*
 * Shows a map screen with the device's position and nearby service points, incident events and
 * user posts loaded for a chosen category and radius. The flow starts at doTask, which gets a GPS
 * fix and hands it to show, which calls drawPoint. drawPoint fills three overlay lists and the
 * server list on a background thread, saves new records through the services, then rebuilds the
 * map overlays and zoom on the UI thread. Two drop-down popups change category and distance and
 * call drawPoint again. The fields lat, lng, category and distance are shared by all these paths.
 */
package com.veltadex.activity;

import android.content.Context;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.service.HuDongService;
import com.veltadex.service.LineEventService;
import com.veltadex.service.LinePointService;
import com.veltadex.service.LineService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.Util;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.ImageDialog;
import com.veltadex.view.PopAdapter;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.SoundDialog;
import com.veltadex.view.TipDialog;
import com.veltadex.view.TipTask;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * MapActivity subclass, so isRouteDisplayed must be overridden; the map is driven by a
 * MapController and redrawn with invalidate after each overlay change.
 */
public class LocationActivity extends MapActivity implements OnClickListener{

	MapView mapView;
	TextView title;
	MapController mapController;
	/** ************** 业务类 ********************* */
	LineService lineService = new LineService(this);
	LinePointService linePointService = new LinePointService(this);
	LineEventService lineEventService = new LineEventService(this);
	HuDongService huDongService = new HuDongService(this);

	LocationManager locationManager;
	/**
	 * Search radius in kilometres, one of 10, 20, 30, 40 or 50; 10 matches the distance button
	 * that initDistancePop marks as selected at start.
	 */
	int distance = 10;
	boolean current = false;
	boolean map_status = true;
	/* ************* 集合和对象 **************** */
	GeoPoint geoPoint;
	Button btn_gps;
	//服务点集合
	List<OverlayItem> sPoints;
	//用户点集合
	List<OverlayItem> uPoints;
	//交通事故集合
	List<OverlayItem> ePoints;
	List<Map<String, Object>> server;
	/* ************ 弹出气泡 ************* */
	Button btn_server_type, btn_server_distance;
	PopupWindow distancePop, serverTypePop;
	//提示框
	TipDialog tDialog;
	//图片下载
	ImageDialog dialog;
	//语音播放
	SoundDialog soundDialog;
	//GPS锁定背景
	boolean gpsBg;
	//服务点分类索引
	int index;
	//语音播放临时变量
	boolean isRun;
	//弹出提示视图
	View tipView;
	//设备id
	String myid;
	
	/**
	 * Zoom applied after each load; it stays at its previous value when the farthest point is over
	 * 50 km away.
	 */
	int zoomLevel = 13;
	
	double lat;

	double lng;
	
	/**
	 * Category passed to drawPoint as its type; the default 0 loads every list.
	 */
	int category;
	
	/**
	 * 距离当前位置<br>
	 * 最远距离的点
	 */
	GeoPoint farthestPoint;
	
	/**
	 * 获得当前位置最远距离
	 */
	double farthestDistance ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws when the
		// content is already set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.tab_location);
		// findView also starts the first load through doTask, so every view and popup it uses is
		// created inside findView before that call.
		findView();
		locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		MobclickAgent.onEvent(this, "e203");
	}

	private void findView() {
		title = (TextView) this.findViewById(R.id.location_title);
		btn_server_type = (Button) this.findViewById(R.id.line_server_type);
		btn_server_distance = (Button) this.findViewById(R.id.line_server_distance);
		mapView = (MapView) this.findViewById(R.id.line_map);
		
		findViewById(R.id.btn_refresh).setOnClickListener(this);
		//开关按钮
		btn_gps = (Button) this.findViewById(R.id.btn_local_gps);
		btn_gps.setOnClickListener(this);
		mapController = mapView.getController();
		mapView.setStreetView(false);
		mapView.setSatellite(false);
		mapView.setEnabled(true);
		mapView.setClickable(true);
		//气泡视图
		tipView = LocationActivity.this.getLayoutInflater().inflate(R.layout.tab_location_tip, null);
		// The tip view sits inside the map at the bottom centre and starts hidden; the event
		// overlays receive it to show details.
		mapView.addView(tipView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,null, MapView.LayoutParams.BOTTOM_CENTER));
		//隐藏
		tipView.setVisibility(View.GONE);
		//监听器
		btn_server_type.setOnClickListener(this);
		btn_server_distance.setOnClickListener(this);
		//弹出框
		dialog = new ImageDialog(LocationActivity.this);
		soundDialog = new SoundDialog(LocationActivity.this);
		// Device id used by drawPoint to mark the user's own posts with a different icon.
		myid = Util.getDeviceId(App.getInstance().getApplicationContext());
		mapController.setZoom(zoomLevel);
		//初始化弹出框
		initDistancePop();
		initServerTypePop();
		//开始执行
		doTask();
		
	}
	
	/**
	 * Routes clicks from the GPS button, refresh button and the two tab buttons; the popups' own
	 * item clicks use separate listeners.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_local_gps:
			/** *****************GPS 信息录取**************** */
			new GpsTask(this, new GpsTaskCallBack() {
				// 链接超时
				public void gpsConnectedTimeOut() {
					
				}

				// 定位成功
				public void gpsConnected(GpsTask.GpsData gpsdata) {
					// A null fix does nothing; a fix with a zero latitude or longitude is treated
					// as no fix and resets the button to its normal background.
					if (gpsdata != null) {
						lat = gpsdata.getLatitude();
						lng = gpsdata.getLongitude();
						if (lat == 0 || lng == 0) {
							btn_gps.setBackgroundResource(R.drawable.btn_position);
							gpsBg = false;
							return ;
						}
						// Each fix places the marker and centres the map where the device is now.
						geoPoint = new GeoPoint(
								(int) (lat * 1E6), (int) (lng * 1E6));
						// The marker is added to the overlays already on the map; the next
						// drawPoint result clears the whole list and adds one marker back.
						mapView.getOverlays().add(new PositionOverlay(geoPoint,LocationActivity.this, R.drawable.mark));
						mapController.setZoom(16);
						mapController.animateTo(geoPoint);
						mapView.invalidate();
						// gpsBg flips on each good fix, so the button background alternates
						// between the locked and normal images.
						if(!gpsBg){
							btn_gps.setBackgroundResource(R.drawable.but_position_o);
							gpsBg = true;
						}else{
							btn_gps.setBackgroundResource(R.drawable.btn_position);
							gpsBg = false;
						}
					}
				}
			}, 2000).execute();
			break;
		//刷新
		case R.id.btn_refresh:
			// Refresh runs the full GPS lookup again rather than reusing the last lat and lng.
			doTask();
			break;
		case R.id.line_server_type:
			// Highlights the tab being opened; the popup's dismiss listener sets both tabs back to
			// normal.
			changeBg(true,false);
			
			if(!serverTypePop.isShowing()){
				serverTypePop.showAsDropDown(v, 0, 0);
			}else{
				serverTypePop.dismiss();
			}
			break;
		case R.id.line_server_distance:
			changeBg(false,true);
			
			if(!distancePop.isShowing()){
				distancePop.showAsDropDown(v, 0, 0);
			}else{
				distancePop.dismiss();
			}
			break;
		default:

			break;
		}

	}

	/**
	 * Each flag picks the hover or plain image for one tab; changeBg(false, false) resets both.
	 */
	private void changeBg(boolean isCheckFlag,boolean isDistFlag) {
		btn_server_type.setBackgroundResource(isCheckFlag ? R.drawable.tab_2a_hover
				: R.drawable.tab_left);
		btn_server_distance.setBackgroundResource(isDistFlag ? R.drawable.tab_2b_hover
				: R.drawable.tab_right);
	}
	
	/**
	 * 绘制点<br>
	 * 异步
	 * @param type
	 * @param num
	 */
	public void drawPoint(final int type, final int num) {
		// Stores the radius so later reloads from the category popup reuse it.
		distance = num;
		mapController.setZoom(13);
		// The farthest point is sought anew for each load.
		farthestDistance = 0;
		
		new AsyncTask<Object, Void, List<Map<String, Object>>>() {
			
			@Override
			protected List<Map<String, Object>> doInBackground(Object... params) {
				// 或者结果集
				List<Map<String, Object>> listdata = lineService.findLinePoint(type,
						distance, lat, lng);
				List<Map<String, Object>> task_list;
				if (listdata != null && listdata.size() > 0) {
					// Events are read for type 0 (all) and type 8; their coordinates come from "x"
					// as latitude and "y" as longitude.
					if (type == 0 || type == 8) {
						task_list = (List<Map<String, Object>>) listdata.get(4).get("results");
						for (Map<String, Object> map : task_list) {
							Integer id = Integer.valueOf((String) map.get("id"));
							double alat, alng;
							if (map.get("x") != null
									&& !"".equals((String) map.get("x"))) {
								alat = Double.valueOf((String) map.get("x"));
								alng = Double.valueOf((String) map.get("y"));
								String title = (String) map.get("blockSections");
								// An event without a block section falls back to its exception
								// reason as title.
								if (title == null || "".equals(title))
									title = (String) map.get("exceptionReason");
								map.put("title", title);
								String imgname = "me_1_1";
								map.put("img", imgname);
								map.put("type", 1);
								OverlayItem o = new OverlayItem(new GeoPoint((int) (alat * 1E6),
												(int) (alng * 1E6)), null,null);
								// Distance to the device is gps2m's result divided by 1000, on the
								// same scale as the 10 to 50 km ranges. The farthest point seen is
								// kept in farthestDistance and farthestPoint for the zoom choice after
								// loading.
								double dist = Constant.gps2m(alat, alng, lat, lng) / 1000.0;
								if(dist >= farthestDistance){
									farthestDistance = dist;
									farthestPoint = o.getPoint();
								}
								ePoints.add(o);
								// 保存
								if (lineEventService.checkId(id, Integer.parseInt((String)map.get("lineId"))))
									lineEventService.save(map);
							}
						}
					}
					// Picks service lists by type: type 0 takes indexes 0 to 3, types 1, 2 and 3
					// take type minus 1, and type 5 takes index 3 (5 - 2). Other types add
					// nothing, so the loop below sees the list emptied in onPreExecute.
					if(type == 0){
						server.addAll((List) listdata.get(0).get("results"));
						server.addAll((List) listdata.get(1).get("results"));
						server.addAll((List) listdata.get(2).get("results"));
						server.addAll((List) listdata.get(3).get("results"));
					}else if(type == 1 || type == 3){
						server.addAll((List) listdata.get(type - 1).get("results"));
					}else if(type == 2){
						server.addAll((List) listdata.get(type - 1).get("results"));
					}else if(type == 5){
						server.addAll((List) listdata.get(type - 2).get("results"));
					}
					for (Map<String, Object> m : server) {
						Integer id = Integer.valueOf((String) m.get("id"));
						// 位置点
						if (m.get("lat") != null
								&& !"".equals((String) m.get("lat"))) {
							double alat = Double.valueOf((String) m
									.get("lat"));
							double alng = Double.valueOf((String) m
									.get("lng"));
							String title = (String) m.get("title");
							String detail = (String) m.get("description");
							String phone = (String)m.get("phone");
							// The service type picks the icon: 1, 2 and 5 have their own images,
							// any other value uses map_service3.
							Integer stype = Integer.valueOf((String)m.get("type"));
							String image = "map_service3";
							if(stype.intValue() == 1){
								image = "map_service1";
							}else if(stype.intValue() == 5){
								image = "map_service5";
							}else if(stype.intValue() == 2){
								image = "map_service2";
							}
							m.put("img", image);
							// With a phone the overlay title becomes, for example, "Station
							// 电话:12345".
							if(phone != null){
								title += "  电话:" + phone;
							}
							OverlayItem o = new OverlayItem(new GeoPoint((int) (alat * 1E6),
									(int) (alng * 1E6)), title, detail);
							
							double dist = Constant.gps2m(alat, alng, lat, lng) / 1000.0;
							if(dist >= farthestDistance){
								farthestDistance = dist;
								farthestPoint = o.getPoint();
							}
							sPoints.add(o);
							// A point is inserted only when check returns zero or less for its id.
							if (linePointService.check(id) <= 0)
								linePointService.insertPoint(m);
						}
					}

					// User posts are read for type 0 and type 9.
					if (type == 0 || type == 9) {
						task_list = (List<Map<String, Object>>) listdata.get(5).get("results");// 用户发布数据
						for (Map<String, Object> m : task_list) {

							if (m.get("lat") != null
									&& !"".equals((String) m.get("lat"))) {
								double alat = Double.valueOf((String) m.get("lat"));
								double alng = Double.valueOf((String) m.get("lng"));
								String title = (String) m.get("content");
								String detail = (String) m.get("address");
								Integer ptype = Integer.valueOf((String)m.get("type"));
								String imgname = "accident_load";
								// Type 2 posts get the sound icon, others the load icon.
								if(ptype == 2){
									imgname = "accident_sound";
								}
								String uuid = (String)m.get("uuid");
								// The device's own posts get a "2" suffix, so "accident_sound"
								// becomes "accident_sound2".
								if(uuid != null && !"".equals(uuid) && uuid.equals(myid)){
									imgname += "2";
								}
								m.put("img", imgname);
								// Here the address is passed as the item title and the content as
								// its snippet.
								OverlayItem o = new OverlayItem(
										new GeoPoint((int) (alat * 1E6),
												(int) (alng * 1E6)), detail, title);
								double dist = Constant.gps2m(alat, alng, lat, lng) / 1000.0;
								if(dist >= farthestDistance){
									farthestDistance = dist;
									farthestPoint = o.getPoint();
								}
								uPoints.add(o);
								if (huDongService.check((String) m.get("id")) <= 0) {
									huDongService.save(m);
								}
							}

						}
					}
				}
				return listdata;
			}

			// Runs on the UI thread before doInBackground, so the three point lists and server
			// exist and are empty when the background loop adds to them.
			protected void onPreExecute() {
				map_status = false;
				tDialog.updateView(R.string.loading);
				if (sPoints == null) {
					sPoints = new ArrayList<OverlayItem>();
				} else {
					sPoints.clear();
				}
				if (uPoints == null) {
					uPoints = new ArrayList<OverlayItem>();
				} else {
					uPoints.clear();
				}
				if (ePoints == null) {
					ePoints = new ArrayList<OverlayItem>();
				} else {
					ePoints.clear();
				}
				// server is created or emptied here, so results from an earlier load are not added
				// again.
				if (type != 8 || type != 9) {
					if (server == null) {
						server = new ArrayList<Map<String, Object>>();
					} else {
						server.clear();
					}
				}
				
				if(!tDialog.isShowing()){
					tDialog.show();
				}
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(final List<Map<String, Object>> list) {

				// Clearing all overlays also drops the position markers that earlier GPS clicks
				// added.
				mapView.getOverlays().clear();
				
				// An empty or null result swaps the dialog to the not-found message and hands it
				// to TipTask; otherwise the loading dialog is closed.
				if (list == null || list.size() <= 0) {
					tDialog.updateView(0, R.string.not_find);
					new TipTask().execute(tDialog);
				}else{
					tDialog.dismiss();
				}
				if (lat != 0.0 && lng != 0.0) {
					geoPoint = new GeoPoint((int) (lat * 1E6),(int) (lng * 1E6));
					mapView.getOverlays().add(new PositionOverlay(geoPoint,LocationActivity.this, R.drawable.mark));
				}
				// Each EventOverlay receives its items together with the matching data maps, which
				// doInBackground has already given "img" and other keys.
				if (list != null && list.size() > 0) {

					if (uPoints.size() > 0) {
						mapView.getOverlays().add(
								new EventOverlay(
										LocationActivity.this,
										mapView,
										tipView,
										uPoints,
										(List<Map<String,Object>>)list.get(5).get("results"),
										getResources().getDrawable(
												R.drawable.map_service1),
												0,1));
					}
					
					if(sPoints.size() > 0){
						mapView.getOverlays().add(
								new EventOverlay(
										LocationActivity.this,
										mapView,
										tipView,
										sPoints,
										server,
										getResources().getDrawable(
												R.drawable.map_service1),
												0,3));
					}
					
					if (ePoints.size() > 0) {
						mapView.getOverlays().add(
								new EventOverlay(
										LocationActivity.this,
										mapView,
										tipView,
										ePoints,
										(List<Map<String,Object>>)list.get(4).get("results"),
										getResources().getDrawable(
												R.drawable.map_service1),
												0,0));
					}
				}
				
				if (geoPoint != null) {
					mapController.animateTo(geoPoint);
				}
				// Example: a farthest point 35 km away gives zoom 12, and one 8 km away gives 13.
				if(farthestDistance < 20){
					zoomLevel = 13;
				}else if(farthestDistance >= 20 && farthestDistance <= 50){
					zoomLevel = 12;
				}
				mapController.setZoom(zoomLevel);
				mapView.invalidate();
				tipView.setVisibility(View.GONE);
				// map_status is false from onPreExecute until here, while a load is in progress.
				map_status= true;
				super.onPostExecute(list);
			}

		}.execute();
	}
	

	/**
	 * Builds the category popup once; later calls do nothing because serverTypePop is no longer
	 * null.
	 */
	protected void initServerTypePop() {
		if (serverTypePop == null) {
			ViewGroup group = (ViewGroup) LocationActivity.this.getLayoutInflater().inflate(R.layout.line_event_pop, null, true);
			ListView poplistView = (ListView)group.findViewById(R.id.list);
			// The map entries are copied into a list so a clicked row position maps to one entry:
			// its key is the label and its value the category number.
			final List<Entry<String, String>> keys = new ArrayList<Entry<String,String>>(Constant.getTypes().entrySet());
			PopAdapter popadapter = new PopAdapter(
					LocationActivity.this, R.layout.line_event_pop,"service",keys);
			poplistView.setAdapter(popadapter);
			poplistView.setOnItemClickListener(
					new OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> group, View view, int position,long arg3) {
					serverTypePop.dismiss();
					// The value string must parse as an integer, or Integer.valueOf throws here.
					category = Integer.valueOf(keys.get(position).getValue());
					btn_server_type.setText(keys.get(position).getKey());
					drawPoint(category,distance);
				}
			});
			
			WindowManager wm = (WindowManager)
					LocationActivity.this.getSystemService(Context.WINDOW_SERVICE);
			// The popup is as wide as the screen and focusable.
			serverTypePop = new PopupWindow(
					group,
					wm.getDefaultDisplay().getWidth(),
					LayoutParams.WRAP_CONTENT,
					true);
			// The list slides from a y offset of 2 to 0 over 500.
			Animation animationset = new TranslateAnimation(0,0,2,0);
			group.setAnimation(animationset);
			animationset.setDuration(500);
			serverTypePop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
			serverTypePop.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					changeBg(false,false);
				}
			});
		
		}
		
	
	}

	/**
	 * Builds the distance popup once; the five ids in arr map to 10, 20, 30, 40 and 50 km.
	 */
	protected void initDistancePop() {
		if(distancePop == null){
			final int[] arr = new int[]{R.id.btn_distance_1,R.id.btn_distance_2,R.id.btn_distance_3,R.id.btn_distance_4,R.id.btn_distance_5};
			final ViewGroup vi = (ViewGroup)LocationActivity.this.getLayoutInflater().inflate(R.layout.tab_location_pop, null, true);
			WindowManager wm = (WindowManager)
					LocationActivity.this.getSystemService(Context.WINDOW_SERVICE);
			distancePop = new PopupWindow(
					vi,
					wm.getDefaultDisplay().getWidth(),
					LayoutParams.WRAP_CONTENT,
					true);
			OnClickListener click = new OnClickListener() {
				
				public void onClick(View v) {
					// Only the clicked button stays selected; the rest are cleared so one radius
					// is shown as chosen.
					for(int id : arr){
						if(id == v.getId()){
							v.setSelected(true);
						}else{
							vi.findViewById(id).setSelected(false);
						}
					}
					
					distancePop.dismiss();
					switch (v.getId()) {
					case R.id.btn_distance_1:
						distance = 10;
						break;
					case R.id.btn_distance_2:
						distance = 20;
						break;
					case R.id.btn_distance_3:
						distance = 30;
						break;
					case R.id.btn_distance_4:
						distance = 40;
						break;
					case R.id.btn_distance_5:
						distance = 50;
						break;
					// An id outside the five buttons falls back to 10 km.
					default:
						distance = 10;
						break;
					}
					// The tab label shows the radius, for example "30km", before the reload with
					// the current category.
					btn_server_distance.setText(distance + "km");
					drawPoint(category, distance);
				}
			};
			for(int id : arr){ 
		    	Button b = (Button) vi.findViewById(id);
		    	// Only ids found in the inflated layout get the listener.
		    	if (b != null)
		    		b.setOnClickListener(click);
		    }
			vi.findViewById(R.id.btn_distance_1).setSelected(true);
			Animation animationset = new TranslateAnimation(0,0,2,0);
			vi.setAnimation(animationset);
			animationset.setDuration(500);
			distancePop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
			distancePop.setOnDismissListener(new OnDismissListener() {
				
				public void onDismiss() {
					changeBg(false,false);
				}
			});
		}
	}
	
	public void onResume() {
		super.onResume();
		tipView.setVisibility(View.GONE);

		// On return, the map zooms to 16 on the last known position; before any fix geoPoint is
		// null and the map is left as it is.
		if (geoPoint != null && mapController != null) {
			mapController.setZoom(16);
			mapController.animateTo(geoPoint);
		}
		MobclickAgent.onResume(this);
	}
	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is drawn on this map, which MapActivity requires to be reported.
		return false;
	}

	/**
	 * Creates the dialog once with the searching text and shows it, then starts the GPS lookup
	 * from onPostExecute on the UI thread.
	 */
	private void doTask(){
		if (tDialog == null) {
			tDialog = new TipDialog(this).createDialog(R.string.search_local);
		}
		
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				

				return null;
			}

			protected void onPreExecute() {
				tDialog.show();
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Void local) {
				// A timeout or null fix both reach show(0, 0), which reports that no GPS position
				// was found.
				new GpsTask(LocationActivity.this, new GpsTaskCallBack() {
					// 链接超时
					public void gpsConnectedTimeOut() {
						show(0, 0);
					}

					// 定位成功
					public void gpsConnected(GpsTask.GpsData gpsdata) {
						if (gpsdata != null) {
							lat = gpsdata.getLatitude();
							lng = gpsdata.getLongitude();
							show(lat, lng);
						}else{
							show(0, 0);
						}
					}
				},3000).execute();
				super.onPostExecute(local);
			}

		}.execute();
	
	}
	
	/**
	 * The parameters shadow the fields; the fields change only when both values are non-zero, so a
	 * failed fix keeps the last good position.
	 */
	private void show(double lat,double lng) {
		if (lat == 0 || lng == 0) {
			tDialog.updateView(0,R.string.not_find_gps);
			new TipTask().execute(tDialog);
			return ;
		}
		this.lat = lat;
		this.lng = lng;
		// Loads points for the current category and radius around the new position.
		drawPoint(category, distance);
	}
}
