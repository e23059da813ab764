/*
 * Shows the lines found along a route between a coordinate pair and a city, and lets the user
 * subscribe to all of them at once. SearchTask fetches the route in the background and keeps only
 * the lines found in the local line store. It rewrites their display fields and, as it goes,
 * builds the subscription string p and the UserLine list orders. Its onPostExecute copies the rows
 * into the list the adapter already holds and shows the result and order areas. Tapping the order
 * button posts p; on success the lines not yet stored are saved, a broadcast is sent and the main
 * screen opens.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.pojo.UserLine;
import com.veltadex.service.CityService;
import com.veltadex.service.LineService;
import com.veltadex.service.UserService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.AsyncImageLoader;
import com.veltadex.view.AsyncImageLoader.ImageCallback;
import com.veltadex.view.TipDialog;
import com.veltadex.view.TipTask;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchLineActivity extends Activity implements OnClickListener{

	ListView list;
	
	Button btn_back,btn_del_location;
	
	/**
	 * p is null before the search starts and grows by one ';'-ended group per matched line. It is
	 * set back to null after a successful order.
	 */
	String city,p;
	
	double lat,lng;
	
	RelativeLayout lay_result,lay_order;
	
	TextView txt_result_distance,txt_result_duration,txt_result_city,result;

	TipDialog dialog;
	
	/**
	 * Read from the isUp extra, default true, and used by SearchTask to choose the argument order
	 * for the route lookup. Once the search ends, it is reused as the guard described in onClick.
	 */
	boolean flag;
	
	SearchAdapter lineAdapter;
	
	List<Map<String,Object>> data;
	
	LineService lineService = new LineService(SearchLineActivity.this);
	
	UserService userService = new UserService(SearchLineActivity.this);
	
	CityService cityService = new CityService(SearchLineActivity.this);
	
	List<UserLine> orders;
	
	/**
	 * Distinct city names passed on the route, joined by hyphens and shown in the result area.
	 */
	String citys = "";
	
	public SearchLineActivity() {
		// The list is made here, before onCreate, so the adapter, item clicks and SearchTask all
		// share one list object.
		data = new ArrayList<Map<String,Object>>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.search_line);
		
		dialog = new TipDialog(SearchLineActivity.this).createDialog(R.string.loading);
		
		initView();
		
		new SearchTask().execute();
		
		MobclickAgent.onEvent(this, "e249");
	}

	private void initView() {
		list = (ListView)findViewById(R.id.line_list);
		result = (TextView)findViewById(R.id.no_more);
		lay_order = (RelativeLayout) findViewById(R.id.lay_order);
		
		findViewById(R.id.btn_order).setOnClickListener(this);
		
		txt_result_distance = (TextView) findViewById(R.id.txt_result_distance);
		txt_result_duration = (TextView) findViewById(R.id.txt_result_duration);
		txt_result_city = (TextView) findViewById(R.id.txt_result_city);
		lay_result = (RelativeLayout) findViewById(R.id.lay_result);
		
		lat = getIntent().getDoubleExtra("lat", 0);
		lng = getIntent().getDoubleExtra("lng", 0);
		flag = getIntent().getBooleanExtra("isUp", true);
		city = getIntent().getStringExtra("city");
		
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		
		lineAdapter = new SearchAdapter(this, data, list);
		
		list.setAdapter(lineAdapter);
		
		list.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// position indexes the same list the adapter shows; the line's id and lineNo go to
				// the detail screen.
				Map<String,Object> map = data.get(position);

				Intent i = new Intent(SearchLineActivity.this, LineDetailActivity.class);
				i.putExtra("lineId", (Integer)map.get("id"));
				i.putExtra("lineNo", map.get("lineNo").toString());
				startActivity(i);
			}
			
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:{
			finish();
		}break;
		case R.id.btn_order:{
			// p stays null until SearchTask starts, so a tap before then does nothing. flag is false
			// while a subscription is being sent, so a second tap then does nothing either.
			if(p == null || !flag) return;
			
			new AsyncTask<Void,Void,String>() {

				@Override
				protected String doInBackground(Void... params) {
					
					// Strips the final ';' that SearchTask leaves after the last group, e.g.
					// "12||3;8|40|5;" becomes "12||3;8|40|5".
					if(!"".equals(p) && p.endsWith(";")){
						int i = p.lastIndexOf(";");
						p = p.substring(0, i);
					}
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							5);

					nameValuePairs.add(new BasicNameValuePair("type",
							"2"));
					
					// The device id is sent twice, under u and under uuid.
					nameValuePairs.add(new BasicNameValuePair("u", Util
						.getDeviceId(SearchLineActivity.this)));
					
					nameValuePairs.add(new BasicNameValuePair("p", p));
					
					nameValuePairs.add(new BasicNameValuePair("uuid", Util
							.getDeviceId(SearchLineActivity.this)));
					
					String result = "";
					try {
						String url = "http://v2.roadinfo.example/i/orderNotificationListWithProvince";
						// Any exception leaves result empty, which onPostExecute reports as
						// failure.
						result = JacksonUtil.post(url,nameValuePairs);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// Each line is saved locally if it is not stored yet, once the server has
					// accepted the subscription.
					if("success".equals(result) && orders!=null){
						for (UserLine ul : orders) {
							// A checkLine count above 0 means the line is already stored, so only
							// new lines are saved and no duplicates are written.
							boolean b = userService.checkLine(ul.getLineId()) > 0 ? false : true;
							
							if(b){
								userService.save(ul);
							}
						}
					}
					
					return result;
				}

				@Override
				protected void onPreExecute() {
					flag = false;
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(String result) {
					
					String s = "";
					
					if("success".equals(result)){
						// Nulling p makes any further tap on the order button return at once.
						p = null;
						s = "订阅成功";
						
						sendBroadcast(new Intent("Intent.ACTION_ORDER_CHANGE"), null);
						
						startActivity(new Intent(SearchLineActivity.this,MainActivity.class));
						
						finish();
					}else{
						s = "订阅失败";
					}
					
					flag = true;
					
					Util.showToast(SearchLineActivity.this, s);
					
					super.onPostExecute(s);
				}
				
			}.execute();
			
		}break;
		}
	}

	@Override
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	/**
	 * Binds route lines to recycled rows showing a name, a city text, an order marker and a cover
	 * image loaded by url.
	 */
	class SearchAdapter extends BaseAdapter {
		
		AsyncImageLoader asyncImageLoader;
		
		ListView listView;
		
		private Context context;
		
		private List<Map<String,Object>> data;

		public SearchAdapter(Context context, List<Map<String,Object>> data,ListView listView) {
			this.context = context;
			this.data = data;
			asyncImageLoader = new AsyncImageLoader();
			this.listView = listView;
		}

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			String lineNo = "";
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(R.layout.tab_line_item, null);
				holder = new ViewHolder();
				holder.line_name = (TextView) convertView.findViewById(R.id.tab_line_item_name);
				holder.line_icon = (ImageView) convertView.findViewById(R.id.tab_line_item_icon);
				holder.line_city = (TextView) convertView.findViewById(R.id.tab_line_item_city);
				 holder.line_order = (ImageView) convertView.findViewById(R.id.tab_line_item_order);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Map<String,Object> line = data.get(position);
			
			lineNo = (String)line.get("lineNo");
			
			holder.line_name.setText((String)line.get("name")); 
			holder.line_city.setText((String)line.get("city")); 
			
			int type = (Integer)line.get("type");
			
			// For type 3 the cover image is named by the line id instead of the line number.
			if (type == 3) {
				lineNo = String.valueOf((Integer)line.get("id"));
			}
		
			// The order marker is shown or hidden only for maps that carry an order key.
			if (line.get("order") != null) {
				boolean order = (Boolean)line.get("order");
				
				holder.line_order.setVisibility(order ? View.VISIBLE : View.GONE);
			}
			
			String imageUrl = "http://static.roadinfo.example/cover/line/"+lineNo+"@2x.png";

			// The url is stored as the icon's tag so the load callback can find the view that
			// still shows this line. If the row was recycled for another url, findViewWithTag does
			// not return it and the late image is not applied there.
			holder.line_icon.setTag(imageUrl);
			Drawable cachedImage = asyncImageLoader.loadDrawable(imageUrl, new ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imageUrl);
					if (imageViewByTag != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
			
			holder.line_icon.setImageDrawable(cachedImage);
			
			return convertView;
		}

	}
	
	static class ViewHolder {
		ImageView line_icon;
		ImageView line_order;
		TextView line_name, line_city;
	}
	
	/**
	 * Fetches the route and matches its lines against local data. It returns the route map with
	 * data replaced by the matched rows, or null when nothing came back or any step threw.
	 */
	class SearchTask extends AsyncTask<Void, Void, Map<String,Object>> {
		
		@Override
		protected Map<String,Object> doInBackground(Void... params) {
			
			Map<String,Object> result = null;
			
			try {
				// When flag is true, the coordinates go first and the city second; when it is
				// false, they are swapped.
				if (flag) {
					result = Util.getLineInfo(lat+","+lng,city);
				} else {
					result = Util.getLineInfo(city,lat+","+lng);
				}
				
				if(result == null || result.get("data") == null) return null;
				
				ArrayList<Map.Entry<String,Integer[]>> sort = (ArrayList<Map.Entry<String,Integer[]>>) result.get("data");
				
				List<Map<String,Object>> rows = new ArrayList<Map<String,Object>>();
				
				for (Map.Entry<String, Integer[]> line : sort) {
					String key = line.getKey();
					// Each key is split on hyphens into a line number and a city name, e.g. a key
					// "A-B" gives line number A and city B.
					final String lineNo = key.split("-")[0];
					final String cityName = key.split("-")[1];
					
					// indexOf checks the name as a substring of the joined string, and the hyphen
					// is added only after the first name.
					if(citys.indexOf(cityName) < 0)
						citys += ("".equals(citys) ? "" : "-")+cityName;
					
					Map<String,Object> map = lineService.findMapByLineNo(lineNo,cityName);
					
					// Route lines that are not in the local store are skipped, so rows, p and
					// orders cover only matched lines.
					if(map != null){
						rows.add(map);
						
						int parentId = (Integer)map.get("parentId");
						int lineId  = (Integer)map.get("id");
						
						// The city and name fields are overwritten for display. City gets the line
						// number, the name and the distance from value index 1 divided by 1000,
						// e.g. 12500 shows as 12.5km. Name gets a prefix plus the city passed.
						map.put("city", lineNo+"-"+map.get("name")+"   "+ (line.getValue()[1]/1000.0) + "km");
						map.put("name", "途经:" + cityName);
						
						if(parentId == 0){
							p+=(lineId+"||");
						}else{
							p+=(parentId+"|"+lineId+"|");
						}
						
						int provinceId= cityService.getProvinceByCity(cityName);
						
						p+=(provinceId+";");
						
						if(orders==null)
							orders = new ArrayList<UserLine>();
						
						orders.add(new UserLine(lineId, parentId, Constant.getDate(new Date())));
					}
				}

				// Replaces the raw route entries with the matched rows, keeping other keys such as
				// distance and duration for onPostExecute.
				result.put("data",rows);
				
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			
			// p starts empty here so the appends in doInBackground begin from nothing.
			p = "";
			
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Map<String,Object> result) {
			// The direction is no longer needed; from now on flag tells that no subscription is
			// being sent.
			flag = true;
			
			if (result != null) {
				
				dialog.dismiss();
				
				lay_result.setVisibility(View.VISIBLE);
				
				// Clearing and refilling the shared list, instead of assigning a new one, keeps
				// the adapter and item clicks on the same data.
				data.clear();
				data.addAll((List<Map<String,Object>>)result.get("data"));
				
				txt_result_distance.setText(result.get("distance").toString());
				txt_result_duration.setText(result.get("duration").toString());
				txt_result_city.setText(citys);
				lineAdapter.notifyDataSetChanged();
				
				lay_order.setVisibility(View.VISIBLE);
			} else {
				// On failure the loading dialog switches to a not-found message and is handed to
				// TipTask, and both the result and order areas are hidden.
				dialog.updateView(0, R.string.not_find);
				
				lay_result.setVisibility(View.GONE);
				lay_order.setVisibility(View.GONE);
				
				new TipTask().execute(dialog);
			}
			super.onPostExecute(result);
		}

	}
}
