package com.veltadex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.service.HuDongService;
import com.veltadex.service.LineEventService;
import com.veltadex.service.LinePointService;
import com.veltadex.service.LineService;
import com.veltadex.service.LineWeatherService;
import com.veltadex.service.UserService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.EventAdapter;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.LocationAdapter;
import com.veltadex.view.MessageAdapter;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.TipDialog;
import com.veltadex.view.TreeViewAdapter;
import com.veltadex.view.WeatherOverlay;
import com.amap.api.search.core.AMapException;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.poisearch.PoiItem;
import com.amap.api.search.poisearch.PoiPagedResult;
import com.amap.api.search.poisearch.PoiSearch;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LineMessageActivity extends MapActivity implements View.OnClickListener {
	
	/**
	 * Each service is built at field initialisation with the activity as its context.
	 */
	HuDongService huDongService = new HuDongService(this);
	LineWeatherService lineWeatherService = new LineWeatherService(this);
	LineEventService lineEventService = new LineEventService(this);
	LineService lineService = new LineService(this); 
	UserService userService = new UserService(this);
	LinePointService linePointService = new LinePointService(this);
	
	// 基本控件
	Button btn_change;
	/** 右侧菜单按钮 */
	Button btn_event,btn_hudong,btn_weather,btn_server;
	/**
	 * ids and btns are parallel arrays indexed by tab: 0 events, 1 HuDong, 2 weather, 3 service.
	 * change() walks both with the same index.
	 */
	int ids[] = {R.id.message_event_lay,R.id.message_hudong_lay,R.id.message_weather_lay,R.id.message_server_lay};
	int btns[] = {R.id.btn_event,R.id.btn_hudong,R.id.btn_weather,R.id.btn_server};
	
	/**是否为地图*/
	boolean isMap = true;
	/**
	 * Besides indexing ids and btns, tab picks the data kind that drawPoint loads.
	 */
	int tab = 0;
	
	View tipView;
	
	/**收藏的线路*/
	List<Map<String, Object>> favData = new ArrayList<Map<String, Object>>();
	MessageAdapter popAdapter;
	/** 路线控制窗口 */
	PopupWindow linePop;
	
	TipDialog dialog;
	
	// 地图
    MapView mapView;

    // 天气视图组件
    LinearLayout message_weather_lay;
    ListView weatherListView;
    LinearLayout weather_date_lay;
    Button btn_today,btn_tomorrow,btn_acquired;
    // 天气数据
    List<Map<String, Object>> weatherData;
    TreeViewAdapter weatherAdapter;
    // 天气日期
    int weatherItem;
    
    // 事件视图
    LinearLayout message_event_lay;
    ListView eventListView;
    // 事件数据
	List<Map<String, Object>> eventData;
	EventAdapter eventAdapter;
    
    // 服务视图
    LinearLayout message_server_lay;
    ListView serverListView;
    // 服务数据
    List<Map<String, Object>> serverData;
	LocationAdapter locationAdapter;
	
	/**
	 * Set by drawPoint and reapplied together with center in onResume.
	 */
	int zoomLevel = 12;
    
    /** 地图布局 */
	RelativeLayout message_map_lay;
	
	/** 底部功能 */
	Button btn_title;
	Button btn_camera;
	Button btn_voice;
	Button btn_gps;
	Button btn_refresh;
	
	// 当前线路ID
	int lineId;
	int parentId;
	// 当前线路类型
	int lineType;
	
	OrderReceiver orderReceiver;

	/**
	 * lat and lng are written by the GPS callback and read later by background tasks and click
	 * handlers.
	 */
	String lineNo;
	String lineName;
	double lat;
	double lng;

	GeoPoint center;
	String address;
	String city;
	/**
	 * Filled by reverse geocoding and sent to the camera screen as its "address" extra.
	 */
	String info;
	/**
	 * Flips on each GPS tap after a fix and picks which of the two GPS button backgrounds is
	 * shown.
	 */
	boolean gpsBg;
	
	/**
	 * Taken from Util.isUpdateWeather in initView; when true, a third day button is shown.
	 */
	boolean updateWeather;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_message);
		
		// Every loading task shares this dialog. A task shows it only if it is hidden and
		// dismisses it only if it is showing, so with overlapping loads the first one to finish
		// hides it.
		dialog = new TipDialog(this).createDialog(R.string.loading);
		// 更新GPS
		updateGPS();
		// 初始化视图
		initView();
		
		// 天气
		weatherData = new ArrayList<Map<String, Object>>();
		// initView starts loadFavLineData, whose onPostExecute calls change() and uses these
		// adapters. It is posted to the main thread, so it runs only after onCreate returns and
		// the adapters are set.
		weatherAdapter = new TreeViewAdapter(this,R.layout.weather_item,weatherData);
		weatherListView.setAdapter(weatherAdapter);
		
		// 事件
		eventData = new ArrayList<Map<String, Object>>();
		eventAdapter = new EventAdapter(this, eventData);
		eventListView.setAdapter(eventAdapter);
		
		// 服务
		serverData = new ArrayList<Map<String,Object>>();
		locationAdapter = new LocationAdapter(this, serverData,true);
		serverListView.setAdapter(locationAdapter);
		
		// These action strings must match the senders exactly. The receiver is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
        filter.addAction("Intent.ACTION_ORDER_CHANGE");
        filter.addAction("Intent.ACTION_HUDONG_CHANGE");
        orderReceiver = new OrderReceiver();
        registerReceiver(orderReceiver, filter);
	}
   
    class OrderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An order change reloads the saved lines, which resets addLine. It then repeats the
			// nearby search only when a fix exists, so the search rows can be appended again.
			if(intent.getAction().equals("Intent.ACTION_ORDER_CHANGE")){
				loadFavLineData();
				// 范围内线路搜索
				if(lat != 0){
					new PoiSearchTask().execute(lat,lng);
				}
			}else if(intent.getAction().equals("Intent.ACTION_HUDONG_CHANGE")){
				// Forces the HuDong tab. change() first shows btn_change, so it is hidden again
				// afterwards, because HuDong has no list view to switch to.
				tab = 1;
	    		change();
	    		btn_change.setVisibility(View.GONE);
			}
		}
	}

	/**
     * 初始化视图
     */
	private void initView() {
		
		message_event_lay = (LinearLayout)findViewById(R.id.message_event_lay);
		message_server_lay = (LinearLayout)findViewById(R.id.message_server_lay);
		message_weather_lay = (LinearLayout)findViewById(R.id.message_weather_lay);
		message_map_lay = (RelativeLayout)findViewById(R.id.message_map_lay);
		
		weather_date_lay = (LinearLayout)findViewById(R.id.weather_date_lay);
		weatherListView = (ListView)findViewById(R.id.weather_listview);
		eventListView = (ListView)findViewById(R.id.event_listview);
		serverListView = (ListView)findViewById(R.id.server_listview);
		
		btn_change = (Button)findViewById(R.id.btn_change);
		btn_refresh = (Button)findViewById(R.id.btn_refresh);
		
		btn_event = (Button)findViewById(R.id.btn_event);
		btn_hudong = (Button)findViewById(R.id.btn_hudong);
		btn_weather = (Button)findViewById(R.id.btn_weather);
		btn_server = (Button)findViewById(R.id.btn_server);
		
		btn_title = (Button)findViewById(R.id.line_message_title);
		btn_camera = (Button)findViewById(R.id.btn_camera);
		btn_voice = (Button)findViewById(R.id.btn_voice);
		btn_gps = (Button)findViewById(R.id.btn_gps);
		
		btn_today = (Button)findViewById(R.id.btn_today);
		btn_tomorrow = (Button)findViewById(R.id.btn_tomorrow);
		btn_acquired = (Button) findViewById(R.id.btn_acquired);

	    mapView = (MapView) findViewById(R.id.message_map);
	    mapView.setStreetView(false);
	    mapView.setSatellite(false);
	    mapView.setEnabled(true);
	    mapView.setClickable(true);
	    
	    // 点击显示弹出图标层
	    tipView= getLayoutInflater().inflate(R.layout.tab_location_tip, null);
		mapView.addView(tipView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		tipView.setVisibility(View.GONE);
		
		// 加载收藏线路
		loadFavLineData();
		
		btn_change.setOnClickListener(this);
		btn_weather.setOnClickListener(this);
		btn_server.setOnClickListener(this);
		btn_event.setOnClickListener(this);
		btn_hudong.setOnClickListener(this);
		btn_title.setOnClickListener(this);
		btn_camera.setOnClickListener(this);
		btn_voice.setOnClickListener(this);
		btn_today.setOnClickListener(this);
		btn_tomorrow.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		btn_gps.setOnClickListener(this);
		
		// Day labels come from Util.getWeek with offsets 1 and 2. With the third button, the
		// buttons switch to a three-part background set.
		btn_tomorrow.setText(Util.getWeek(null, 1));
		updateWeather = Util.isUpdateWeather();
		if(updateWeather){
			btn_acquired.setText(Util.getWeek(null, 2));
			btn_acquired.setVisibility(View.VISIBLE);
			btn_tomorrow.setBackgroundResource(R.drawable.btn_data_list2);
			btn_acquired.setBackgroundResource(R.drawable.btn_data_list3);
			btn_acquired.setOnClickListener(this);
		}
		
		// 查看详情
		serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row must carry an Integer "id", because passing it to putExtra unboxes it;
				// "distance" is read as a Double.
				Intent intent = new Intent(LineMessageActivity.this,ServerDetailActivity.class);
				Map<String, Object> map = serverData.get(position);
				intent.putExtra("id", (Integer)map.get("id"));
				intent.putExtra("lineNo",(String)map.get("lineNo"));
				intent.putExtra("distance",(Double)map.get("distance"));
				startActivity(intent);
			}
		});
		// 查看详情
		eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Map<String, Object> map = eventData.get(position);
				Intent intent = new Intent(LineMessageActivity.this,LineEventDetailActivity.class);
				// The event id and the current line id are both sent as strings.
				intent.putExtra("NOTIFICATION_EID",String.valueOf(map.get("id")));
				intent.putExtra("NOTIFICATION_LID",String.valueOf(lineId));
				startActivity(intent);
			}
		});
	}
	
    /**
     * In map mode, change() hides the three list layouts, highlights the tab button and redraws
     * through drawPoint. In list mode, for example tab 2, it hides the map, starts
     * loadWeatherData, shows ids[2] and hides the other layouts.
     */
    private void change() {
    	// Always made visible first; the HuDong callers hide it again after this returns.
    	btn_change.setVisibility(View.VISIBLE);
    	if(isMap){
    		message_event_lay.setVisibility(View.GONE);
    		message_weather_lay.setVisibility(View.GONE);
    		message_server_lay.setVisibility(View.GONE);
    		message_map_lay.setVisibility(View.VISIBLE);
    		for(int i=0;i<ids.length;i++){
				if(tab == i){
					findViewById(btns[i]).setBackgroundResource(R.drawable.tab_hover);
				}else{
					findViewById(btns[i]).setBackgroundResource(R.drawable.tab_a);
				}
			}
    		drawPoint(lineId, tab);
		}else{
			// HuDong has no list layout, so list mode returns before the map is hidden and leaves
			// the views as they were.
			if(tab == 1){
				return;
			}
			message_map_lay.setVisibility(View.GONE);
			if(tab == 0){
				loadEventData(lineId);
			}
			if(tab == 2){
				loadWeatherData(lineId);
			}
			if(tab == 3 ){
				loadServerData(lineId, lat, lng);
			}
			// 菜单样式
			for(int i=0;i<ids.length;i++){
				if(tab == i){
					findViewById(btns[i]).setBackgroundResource(R.drawable.tab_hover);
					findViewById(ids[i]).setVisibility(View.VISIBLE);
				}else{
					findViewById(btns[i]).setBackgroundResource(R.drawable.tab_a);
					findViewById(ids[i]).setVisibility(View.GONE);
				}
			}
		}
		
	}

	/**
	 * 加载事件数据
	 */
	private void loadEventData(final int id){
		new AsyncTask<Object, Void, List<Map<String, Object>>>() {
			@Override
			protected List<Map<String, Object>> doInBackground(
					Object... params) {
				// Reads the current field values when the task runs. Element 1 of the returned
				// array holds the list rows; drawPoint uses element 0 of the same call for map
				// markers.
				Object[] objs = lineEventService.loadOverlayList(lat, lng, lineId, parentId, lineType, 0);
				return (List<Map<String, Object>>) objs[1];
			}

			@Override
			protected void onPreExecute() {
				if(!dialog.isShowing()){
					dialog.show();
				}
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				// 重新加载数据 
				if(result != null){
					eventData.clear();
					// 添加到当前数据集
					if (null != result && result.size() > 0) {
						eventData.addAll(result);
					}
					eventAdapter.notifyDataSetChanged();
				}
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
    
    /**
     * 加载天气数据
     */
	private void loadWeatherData(final int id){
		new AsyncTask<Object, Void, List<Map<String, Object>>>() {
			@Override
			protected List<Map<String, Object>> doInBackground(
					Object... params) {
				// weatherItem is 0, 1 or 2, set by btn_today, btn_tomorrow and btn_acquired.
				Object[] objs = lineWeatherService.loadOverlayItem(lat, lng, id, weatherItem);
				return (List<Map<String, Object>>) objs[1];
			}

			@Override
			protected void onPreExecute() {
				if(!dialog.isShowing()){
					dialog.show();
				}
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				// 重新加载数据
				if(result != null){
					weatherData.clear();
					// 添加到当前数据集
					if (null != result && result.size() > 0) {
						weatherData.addAll(result);
					}
					weatherAdapter.notifyDataSetChanged();
				}
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
    
    /**
     * 加载服务数据
     */
	private void loadServerData(final int lineId,final double lat,final double lng){
		// 加载范围内数据
		if(lat != 0 && lng != 0){
			new AsyncTask<Object, Void, List<Map<String, Object>>>() {
				@Override
				protected List<Map<String, Object>> doInBackground(
						Object... params) {
					return linePointService.findLinePoint(lineId, 5,lat,lng,200);
				}
	
				@Override
				protected void onPreExecute() {
					if(!dialog.isShowing()){
						dialog.show();
					}
					super.onPreExecute();
				}
	
				@Override
				protected void onPostExecute(List<Map<String, Object>> result) {
					// 重新加载数据 
					serverData.clear();
					// 添加到当前数据集
					if (null != result && result.size() > 0) {
						serverData.addAll(result);
					}
					locationAdapter.notifyDataSetChanged();
					if(dialog.isShowing()){
						dialog.dismiss();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this override; it returns false.
		return false;
	}
	
	/**
	 *  加载收藏线路
	 */
	protected void loadFavLineData() {
		new AsyncTask<Object, Void, List<Map<String, Object>>>() {
			@Override
			protected List<Map<String, Object>> doInBackground(Object... params) {
				List<Map<String, Object>> list = userService.listMap();
				if(list == null || list.size() <= 0){
					list = new ArrayList<Map<String, Object>>();
					list.add(lineService.findMap(15));
				} 
				return list;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(List<Map<String, Object>> result) {
				addLine = false;
				// Cleared in place rather than replaced, because popAdapter was built on this same
				// list object.
				if(favData == null){
					favData = new ArrayList<Map<String, Object>>();
				}else{
					favData.clear();
				}
				if(result != null && result.size() > 0){
					Map<String, Object> line = result.get(0);
					// Unboxing these casts needs Integer "type" and "parentId" values in the row.
					lineType = (Integer)line.get("type");
					parentId = (Integer)line.get("parentId");
					setLine(line);
					btn_title.setText(lineName);
					favData.addAll(result);
				}
				change();
				// 刷新
				if(popAdapter != null){
					popAdapter.notifyDataSetChanged();
				}
		        super.onPostExecute(result);
			}
		}.execute();
	 }
	
	/**
	 * Ensures the nearby-search rows are appended to favData at most once after each saved-line
	 * load.
	 */
	boolean addLine;
	
	/**
	 *  搜索附近线路
	 */
	class PoiSearchTask extends AsyncTask<Double,Void, List<Map<String, Object>>> {
		@Override
		protected List<Map<String, Object>> doInBackground(Double... params) {
			try {
				double lat = params[0];
				double lng = params[1];
				PoiSearch.Query query = new PoiSearch.Query("高速", "");
				PoiSearch poiSearch = new PoiSearch(LineMessageActivity.this, query);
				poiSearch.setPageSize(20);
				LatLonPoint point = new LatLonPoint(lat, lng);
				poiSearch.setBound(new PoiSearch.SearchBound(point, 50000));
				PoiPagedResult poiPagedResult = poiSearch.searchPOI();
				if(poiPagedResult != null){
					int pageCount = 0;
					// Reads at most 5 pages, so at most 100 items. A count of 8 gives 5 pages and
					// a count of 3 gives 3. Pages are numbered from 1.
					if(poiPagedResult.getPageCount() > 5){
						pageCount = 5;
					}else{
						pageCount = poiPagedResult.getPageCount();
					}
					List<PoiItem>  poiItems = new ArrayList<PoiItem>();
					for (int i = 1; i <= pageCount ; i++) {
						poiItems.addAll(poiPagedResult.getPage(i));
					}
					if(poiItems != null && poiItems.size() > 0){
						return getLine(poiItems);
					}
				}
			} catch (AMapException e) {
			}
			// Returned when there is no result, when no items were gathered, or when AMapException
			// was caught. onPostExecute then appends nothing.
			return null;
		}
		
		/**
		 * 获取线路
		 */
		private List<Map<String, Object>> getLine(List<PoiItem> poiItems){
			// Returns either an empty list, or one empty map followed by the matched lines,
			// without repeats. addedNames holds the names of rows already added.
			String reg = "[G||S]([0-9]+)";
			// The character class matches a single G, S or '|' followed by one or more digits, and
			// group() returns the whole match, such as "G36".
			Pattern regex = Pattern.compile(reg);
			List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
			List<String> addedNames = new ArrayList<String>();
			Map<String, Object> row = null;
			for (PoiItem poi : poiItems) {
				String content = Util.parseWord(poi.getTitle());
				Matcher matcher = regex.matcher(content);
				int index = content.indexOf("高速");
				// index > 0 requires "高速" to appear after at least one character, so titles
				// starting with it are skipped.
				if(index > 0){
					// 获取线路编号
					String lineNo = null;
					String name = null;
					if(matcher.find()){
						// 线路编号 G36
						lineNo = matcher.group();
						// 线路名称; a number after "高速" gives no name before it
						name = content.substring(Math.min(lineNo.length(), index), index+2);
						// Duplicates are checked against the derived name, but the row's own
						// "name" is what gets stored. Rows are only skipped when those two strings
						// agree.
						if(!addedNames.contains(name)){
							row = lineService.findMapByLineInfo(lineNo, name);
							if(row != null){
								if(data.size() <= 0){
									data.add(new HashMap<String, Object>());
								}
								data.add(row);
								addedNames.add((String)row.get("name"));
							}
						}
					}else{
						// With no number, the two characters before "高速" plus "高速" are used. For
						// "京沪高速", index 2 gives substring(0, 4); with one character before it, that one.
						name = content.substring(Math.max(0, index-2), index+2);
						if(!addedNames.contains(name)){
							row = lineService.findMapByLineInfo(null, name);
							if(row != null){
								if(data.size() <= 0){
									data.add(new HashMap<String, Object>());
								}
								data.add(row);
								addedNames.add((String)row.get("name"));
							}
						}
					}
				}
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {

			if(favData == null){
				favData = new ArrayList<Map<String, Object>>();
			}
			// The rows go after the saved lines, starting with the leading empty map. A non-null
			// empty list still sets addLine without adding anything.
			if(result != null && !addLine){
				favData.addAll(result);
				addLine = true;
			}
			// 刷新
			if(popAdapter != null){
				popAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 *  初始化路线控制窗口
	 */
	protected void initLinePop() {
		if (linePop == null) {
			int width, height, px;
			// 使用默认屏幕方向为PopupWindow设置宽度及高度
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			width = wm.getDefaultDisplay().getWidth();
			height = wm.getDefaultDisplay().getHeight();

			ViewGroup popupWindow_view = (ViewGroup) getLayoutInflater().inflate(R.layout.linemessagepop, null,true);

			ListView poplistView = (ListView) popupWindow_view.findViewById(R.id.list);

			android.view.ViewGroup.LayoutParams params = poplistView.getLayoutParams();
			
			Button button = (Button)popupWindow_view.findViewById(R.id.btn_manager_line);

			params.width = (width / 2);
			poplistView.setLayoutParams(params);
			button.setWidth(params.width);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(LineMessageActivity.this, ManagerLineActivity.class));
				}
			});

			popAdapter = new MessageAdapter(this, favData);
			poplistView.setAdapter(popAdapter);
			// 设置listview的高度
			px = (int) (height * 0.3);
			params.height = px;
			poplistView.setLayoutParams(params);
			poplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
						// The tapped row becomes the current line, and the view redraws before the
						// popup closes.
						Map<String, Object> line = favData.get(position);
						parentId = (Integer)line.get("parentId");
						lineType = (Integer)line.get("type");
						setLine(line);
						btn_title.setText(lineName);
	        			change();
	        			linePop.dismiss();
				}
			});
			
			linePop = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// 动画 从下往上
			TranslateAnimation translateAnimation = new TranslateAnimation(0,0,2,0);
			popupWindow_view.setAnimation(translateAnimation);
			translateAnimation.setDuration(500);

			// Gives the popup a transparent background drawable.
			linePop.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
		}
	}	

	/**
	 * Hides the tip and shows the weather date bar only for type 2. In the background it loads the
	 * overlay data for the type and the line's points. The post step rebuilds the overlays: line
	 * first, then the data overlay, with the position marker added later.
	 */
	private void drawPoint(final int lineId,final int type) {
		
		tipView.setVisibility(View.GONE);
		
		weather_date_lay.setVisibility((type == 2 ? View.VISIBLE : View.GONE));
		if(tab == 2){
			btn_today.setBackgroundResource(weatherItem == 0 ? R.drawable.date_list1_off : R.drawable.btn_data_list1);
			if(updateWeather){
				btn_tomorrow.setBackgroundResource(weatherItem == 1 ? R.drawable.date_list2_off : R.drawable.btn_data_list2);
				btn_acquired.setBackgroundResource(weatherItem == 2 ? R.drawable.date_list3_off : R.drawable.btn_data_list3);
			}else{
				// Without the third button, tomorrow uses the list3 drawables as the right-end
				// button.
				btn_tomorrow.setBackgroundResource(weatherItem == 0 ? R.drawable.btn_data_list3 : R.drawable.date_list3_off);
			}
		}
		
		// 更新GPS按钮
		btn_gps.setBackgroundResource(R.drawable.btn_position);
		
		new AsyncTask<Object, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Object... params) {
				// objs[0] receives the service's own array, with items at index 0 and rows at
				// index 1. objs[1] receives the line's GeoPoints.
				Object[] objs = new Object[2];
				if(type == 2){
					objs[0] = lineWeatherService.loadOverlayItem(lat, lng, lineId, weatherItem);
				}
				if(type == 1){
					objs[0] = huDongService.loadOverlayList(lat, lng, lineId, 0);
				}
				if(type == 0){
					objs[0] = lineEventService.loadOverlayList(lat, lng, lineId, parentId, lineType, 0);
				}
				if(type == 3){
					objs[0] = linePointService.findServerOverlayItem(lineId, 5, lat, lng, 200);
				}
				// 查询线路点
				objs[1] = linePointService.findLinePointLineId(lineId,4);
				return objs;
			}


			@Override
			protected void onPreExecute() {
				if(!dialog.isShowing()){
					dialog.show();
				}
				super.onPreExecute();
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(Object[] objs) {
				List<GeoPoint> result = null;
				// objs always has two slots, so the overlays are cleared and the line overlay is
				// re-added on every draw.
				if(objs.length > 1){
					// 渲染线路点
					mapView.getOverlays().clear();
					result = (List<GeoPoint>) objs[1];
					mapView.getOverlays().add(new LineOverlay(LineMessageActivity.this, result));
				}
				// 获取叠加物
				int size = mapView.getOverlays().size();
				if(size >= 2){
					// 移除最上层叠加物
					mapView.getOverlays().remove(size - 1);
				}
				List<OverlayItem> overlayItems = null;
				List<Map<String, Object>> data = null;
				Object[] obj = (Object[]) objs[0];
				overlayItems = (List<OverlayItem>) obj[0];
				// For weather, only the overlay items are used; WeatherOverlay takes no row list.
				if(type != 2){
					data = (List<Map<String, Object>>) obj[1];
				}
				// 添加定位层
				addPoint(false);
				// 添加服务、诱导、天气数据
				if(overlayItems != null && overlayItems.size() != 0){
					if(type == 2){
						mapView.getOverlays().add(mapView.getOverlays().size(),
								new WeatherOverlay(LineMessageActivity.this, mapView, tipView, overlayItems,
								getResources().getDrawable(R.drawable.map_service1)));
					}else{
						// 添加叠加物
						mapView.getOverlays().add(mapView.getOverlays().size(),
								new EventOverlay(LineMessageActivity.this, mapView, tipView, overlayItems,data,
										getResources().getDrawable(R.drawable.map_service1),lineId,type));
					}
					// 根据距离调整地图级别
					if(tab == 0 || tab == 1){
						zoomLevel = 12;
						center = overlayItems.get(0).getPoint();
						if(center != null){
							// 当前位置与中心点的距离
							double distance = Constant.gps2m(center.getLatitudeE6()/(1E6), center.getLongitudeE6()/(1E6), lat, lng);
							distance = distance / 1000;
							if(distance >= 20 && distance <= 50){
								zoomLevel = 11;
							}else if(distance > 50 && distance <= 100){
								zoomLevel = 10;
							} else if(distance > 100 && distance <= 300){
								zoomLevel = 9;
							}else if(distance > 300 && distance <= 700){
								zoomLevel = 8;
							}else if(distance > 700){
								zoomLevel = 7;
							}
							mapView.getController().animateTo(center);
						}
						mapView.getController().setZoom(zoomLevel);
					}else{
						// Weather and service tabs centre on the middle line point: with 9 points
						// that is index 4, at zoom 7.
						if(result != null && result.size() > 0){
							// 地图定位到线路中点
							center = result.get(result.size()/2);
							zoomLevel = 7;
							// 控制地图
							mapView.getController().setZoom(zoomLevel);
							// 定位到
							mapView.getController().animateTo(center);
						}
					}
				}
				mapView.invalidate();
				
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				super.onPostExecute(objs);
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Toggles map and list mode, except when the map is showing the HuDong tab, which has no
		// list.
		if (id == R.id.btn_change) {
			if(!isMap || tab != 1){
				isMap = !isMap ? true : false;
				change();
				// Shows btn_list while on the map and btn_right_map in list mode.
				btn_change.setBackgroundResource(isMap ? R.drawable.btn_list : R.drawable.btn_right_map);
			}
		} else if (id == R.id.btn_weather) {
			tab = 2;
			change();
			// The analytics event code differs between map mode and list mode.
			MobclickAgent.onEvent(this,isMap ? "e239" : "e240");
		} else if (id == R.id.btn_server) {
			tab = 3;
			change();
			MobclickAgent.onEvent(this,isMap ? "e241" : "e242");
		} else if (id == R.id.btn_event) {
			tab = 0;
			change();
			MobclickAgent.onEvent(this,isMap ? "e236" : "e237");
		}else if (id == R.id.btn_hudong) {
			tab = 1;
			change();
			btn_change.setVisibility(View.GONE);
			MobclickAgent.onEvent(this,"e238");
		} else if (id == R.id.line_message_title) {
			initLinePop();
			if (!linePop.isShowing()) {
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// For a 1080 screen and a 300-wide title, the offset is 270 - 150 = 120. Shifting
				// left by 120 centres a popup 540 wide under the title.
				int width = wm.getDefaultDisplay().getWidth() / 4 - btn_title.getWidth() / 2;
				linePop.showAsDropDown(v, -width, 0);
			} else {
				linePop.dismiss();
			}
		} else if (id == R.id.btn_camera) {
			// 跳转到相机
			Intent intent = new Intent(this,TakePhotoActivity.class);
			intent.putExtra("lineId", lineId);
			intent.putExtra("lat",lat);
			intent.putExtra("lng",lng);
			// The camera gets the geocoded info as its address, while the voice screen gets lineNo
			// and lineName.
			intent.putExtra("address",info);
			intent.putExtra("city",city);
			startActivity(intent);
		} else if (id == R.id.btn_voice) {
			// 跳转到添加语音
			Intent intent = new Intent(this,SendVoiceActivity.class);
			intent.putExtra("lineId", lineId);
			intent.putExtra("lat",lat);
			intent.putExtra("lng",lng);
			intent.putExtra("address",lineNo + " " + lineName);
			startActivity(intent);
		} else if (id == R.id.btn_gps) {
			// The button look toggles only once a fix exists, but every tap asks for a new fix.
			if(lat != 0){
				if(!gpsBg){
					// 更新GPS按钮
					btn_gps.setBackgroundResource(R.drawable.but_position_o);
					gpsBg = true;
				}else{
					btn_gps.setBackgroundResource(R.drawable.btn_position);
					gpsBg = false;
				}
			}
			updateGPS();
			MobclickAgent.onEvent(this,"e244");
		} else if (id == R.id.btn_today) {
			weatherItem = 0;
			change();
		} else if (id == R.id.btn_tomorrow){
			weatherItem = 1;
			change();
		} else if (id == R.id.btn_acquired){
			weatherItem = 2;
			change();
		} else if (id == R.id.btn_refresh) {
			change();
			MobclickAgent.onEvent(this,"e243");
		}
	}
    
    /**
     * Starts a GpsTask with the value 3000L. On a fix it stores lat and lng, centres the marker at
     * zoom 16, starts the nearby search and reverse-geocodes in the background. The timeout
     * callback does nothing.
     */
    private void updateGPS(){
		GpsTask gpsTask = new GpsTask(this, new GpsTaskCallBack() {

			@Override
			public void gpsConnectedTimeOut() {

			}

			@Override
			public void gpsConnected(final GpsTask.GpsData data) {
				if (data != null) {
					lat = data.getLatitude();
					lng = data.getLongitude();
					// 添加当前点
					addPoint(true);

					new PoiSearchTask().execute(lat, lng);

					new AsyncTask<Object, Void, String>() {
						@Override
						protected String doInBackground(Object... params) {
							// The address of an earlier fix must not keep the fallback from running.
							address = null;
							// The first lookup fills address, city and info. The second lookup
							// runs when address or city is empty or null, or when info is null,
							// and overwrites all three.
							Map<String,String> map = JacksonUtil.getAddressByLatLng(data.getLatitude(), data.getLongitude());
							if(map != null){
								address = map.get("address");
								city = map.get("city");
								info = map.get("info");
							}
							// 使用百度API获取
							if("".equals(address) || address == null || "".equals(city) || city == null || null == info){
								map = JacksonUtil.getAddressBaiDuByLatLng(lat, lng);
								if(map != null){
									city = map.get("city");
									address = map.get("address");
									info = map.get("info");
								}
							} 
							return null;
						}
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
						}
						@Override
						protected void onPostExecute(String result) {
							super.onPostExecute(result);
						}
					}.execute();
				}
			}
		}, 3000L);
		gpsTask.execute();
    }
    
    PositionOverlay positionOverlay;

    /**
     * The background step is empty, so the marker work runs on the main thread in a later step.
     * Coordinates become E6 integers; for example, 31.2304 becomes 31230400.
     */
    private void addPoint(final boolean animateToCenter){
		if (lat != 0) {
			new AsyncTask<Object, Void, String>() {
				@Override
				protected String doInBackground(Object... params) {
					return null;
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(String result) {
					GeoPoint p = new GeoPoint((int) (lat * 1E6),(int) (lng * 1E6));
					// The marker of an earlier fix is replaced.
					mapView.getOverlays().remove(positionOverlay);
					positionOverlay = new PositionOverlay(p,LineMessageActivity.this, R.drawable.mark);
					mapView.getOverlays().add(positionOverlay);
					if (animateToCenter) {
						mapView.getController().animateTo(p);
						mapView.getController().setZoom(16);
						mapView.invalidate();
					}
					super.onPostExecute(result);
				}
			}.execute();
		}else{
			btn_gps.setBackgroundResource(R.drawable.btn_position);
		}
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(orderReceiver);
    }
    
	private void setLine(Map<String, Object> line){
		// The row must hold an Integer "id"; "name" and "lineNo" are read as strings.
		lineId = (Integer)line.get("id");
		lineName = (String)line.get("name");
		lineNo = (String)line.get("lineNo");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// 隐藏弹出层
		tipView.setVisibility(View.GONE);
		// 恢复地图状态
		if(center != null){
			mapView.getController().setZoom(zoomLevel);
			mapView.getController().animateTo(center);
		}
		// Paired with MobclickAgent.onPause in onPause for analytics session tracking.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
