/*
 * Lists one line's data grouped by province: cities when type is 0, FM entries when type is 2, and
 * consulting and alarm phone numbers when type is 1 or 3. findView flattens everything into pinfo,
 * with each province name as a header row that is also recorded in group. GroupAdapter draws rows
 * whose text is in group as disabled headers. In phone mode, data is kept position-aligned with
 * pinfo so that a clicked position maps straight to a number. Tapping a phone row hands the number
 * to Util.dialog, and tapping a city row opens CityMapActivity for that city and line.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.pojo.City;
import com.veltadex.pojo.Line;
import com.veltadex.pojo.ProvinceInfo;
import com.veltadex.service.CityService;
import com.veltadex.service.LineService;
import com.veltadex.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 线路电话
 */
public class LinePhoneActivity extends Activity {
	ListView listView;
	/**
	 * Header texts; any row whose text equals an entry is drawn as a header and disabled.
	 */
	List<String> group = new ArrayList<String>();//分组
	/**
	 * Phone strings indexed by list position; only filled in phone mode.
	 */
	List<String> data;
	LineService lineService = new LineService(this);
	CityService cityService =  new CityService(this);
	TextView title;
	Button btn_back;
	int lineId = 0;
	int type;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_line_list);
		findView();
	}
	private void findView(){
		listView = (ListView)findViewById(R.id.tab_line_list_view);
		title = (TextView)findViewById(R.id.list_title);
		btn_back = (Button)findViewById(R.id.list_back);
		lineId = getIntent().getIntExtra("lineId", 0);
		type = getIntent().getIntExtra("type", 0);
		if(type==0){
			title.setText(getResources().getString(R.string.city_title));
			MobclickAgent.onEvent(this, "e212");
		}else if(type==2){
			title.setText(getResources().getString(R.string.fm_title));
			MobclickAgent.onEvent(this, "e215");
		}else if(type==1||type==3){
			title.setText(getResources().getString(R.string.phone_title));
			MobclickAgent.onEvent(this, "e214");
		}
		final Line line = lineService.find(lineId);
		data = new ArrayList<String>();
		// Each row carries a province id under pid and its name under pname.
		List<Map<String, Object>> maps = lineService.findLineByProvince(lineId);
		List<String> pinfo = new ArrayList<String>();
		for(Map<String,Object> map:maps){
			int pid = (Integer)map.get("pid");
			String name = (String)map.get("pname");
			if(type==1||type==3){
				// Both phone modes fetch both info kinds 1 and 3, so types 1 and 3 produce the
				// same list.
				List<ProvinceInfo> temp_phone = lineService.findLineInfoByProvince(pid, 1);
				List<ProvinceInfo> temp_mobile = lineService.findLineInfoByProvince(pid,3);
				if((temp_phone!=null&&temp_phone.size()>0)||(temp_mobile!=null&&temp_mobile.size()>0)){
					group.add(name);
					pinfo.add(name);
					// Placeholder that keeps data aligned with the header row in pinfo.
					data.add("0");
					for(ProvinceInfo p:temp_phone){
						pinfo.add("咨询电话:"+p.getPhone());
						String phone = p.getPhone();
	    				if(phone!=null&&!"".equals(phone)){
	    					// Dials only the text before the first comma, e.g. "123,456" becomes
	    					// "123"; a comma at index 0 leaves the string whole.
	    					int index = phone.indexOf(",");
	    					if(index>0)
	    						phone = phone.substring(0,index);
	    				}
						data.add(phone);
					}
					for(ProvinceInfo p:temp_mobile){
						pinfo.add("报警电话:"+p.getPhone());
						data.add(p.getPhone());
					}
				}
			}
			// FM mode adds no data entries, since its clicks do nothing.
			if(type==2){
				List<ProvinceInfo> temp_fm = lineService.findLineInfoByProvince(pid, 2);
				if(temp_fm!=null&&temp_fm.size()>0){
					group.add(name);
					pinfo.add(name);
					for(ProvinceInfo p:temp_fm){
						pinfo.add(p.getTitle()+":"+p.getPhone());
					}
				}
			}
			if(type==0){
				List<City> temp_city = cityService.listCityByProvince(lineId,pid);
				if(temp_city!=null&&temp_city.size()>0){
					group.add(name);
					pinfo.add(name);
					// Deduplicates city names within one province; each shown name gets a trailing
					// space.
					Map<String, Object> cache = new HashMap<String, Object>();
					for(City city:temp_city){
						String key = city.getName();
						if(!cache.containsKey(key)){
							pinfo.add(key+" ");
							cache.put(key, "");
						}
					}
				}
			}
		}
		// The layout resource is passed to ArrayAdapter, but getView inflates list_item itself.
		listView.setAdapter(new GroupAdapter(this,android.R.layout.simple_expandable_list_item_1,pinfo));
		listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(type==1||type==3){
					String phone = data.get(position);
					if(phone!=null&&!"".equals(phone)){
						Util.dialog(LinePhoneActivity.this, phone);
					}
				}else if(type==0){
					TextView tv = (TextView)view.findViewById(R.id.list_item_txt);
					// The city extra includes the trailing space added when the row was built.
					String city = (String)tv.getText();
					Intent intent = new Intent(LinePhoneActivity.this, CityMapActivity.class);
					intent.putExtra("city", city);
					intent.putExtra("lineId", line.getId());
					startActivity(intent);
				}
			}
		});
		btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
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
	 * Draws header and item rows from one layout by toggling the two sections, and disables header
	 * rows.
	 */
	class GroupAdapter extends ArrayAdapter<String>{
		public GroupAdapter(Context context, int textViewResourceId, List<String> objects){
			super(context, textViewResourceId, objects);
		}
		/**
		 * Returning false makes ListView consult isEnabled per row, which keeps header rows
		 * unclickable.
		 */
		public boolean areAllItemsEnabled() {
		        return false;
		}
		public boolean isEnabled(int position) {
		        return !group.contains(getItem(position));
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// New views get a ViewHolder as their tag so recycled views skip the findViewById
			// lookups.
			if(convertView == null){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item, null);
				vh = new ViewHolder();
				vh.category = (LinearLayout)convertView.findViewById(R.id.category_top);
				vh.item = (RelativeLayout)convertView.findViewById(R.id.category_item);
				vh.categoryTitle = (TextView)convertView.findViewById(R.id.list_item_top);
				vh.name = (TextView)convertView.findViewById(R.id.list_item_txt);
				convertView.setTag(vh);
			}else{
				vh=(ViewHolder)convertView.getTag();
			}
			if(group.contains(getItem(position))){
				vh.item.setVisibility(View.GONE);
				vh.category.setVisibility(View.VISIBLE);
				vh.categoryTitle.setText(getItem(position));
			}else{
					vh.category.setVisibility(View.GONE);
					vh.item.setVisibility(View.VISIBLE);
					vh.name.setText(getItem(position));
					if(type==2){
						// FM rows lead nowhere on click, so their arrow image is hidden.
						convertView.findViewById(R.id.img_right).setVisibility(View.GONE);
					}
			}
			return convertView;
		}
		
	}
	static class ViewHolder{
		LinearLayout category;
		RelativeLayout item;
		TextView categoryTitle;
		TextView name;
	}
}
