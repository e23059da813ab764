/*
 * Lists provinces that have at least one line entry, each followed by its entries. Tapping an
 * entry opens WeiboDetailActivity with that entry's id and name. findView builds two parallel
 * lists: pinfo holds the display strings, and maps holds a null for each province header and a map
 * for each entry, so the same index addresses both. group holds the header names, and WeiboAdapter
 * checks it to disable and style header rows.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.pojo.Province;
import com.veltadex.pojo.ProvinceInfo;
import com.veltadex.service.LineService;
import com.veltadex.service.ProvinceService;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeiboActivity extends Activity {
	ListView listView;
	Button btn_back;
	List<String> group = new ArrayList<String>();
	List<Map<String, Object>> maps ;
	ProvinceService provinceService = new ProvinceService(this);
	LineService lineService = new LineService(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_weibo);
		findView();
		MobclickAgent.onEvent(this, "e222");
	}
	private void findView(){
		listView = (ListView)findViewById(R.id.tab_weibo_list);
		btn_back  = (Button)findViewById(R.id.weibo_back);
		// Example: province A with entries a1 and a2, province B with none and province C with c1
		// give pinfo [A, a1, a2, C, c1] and maps [null, m, m, null, m]; B is left out.
		List<Province> provinces = provinceService.listProvince();
		maps = new ArrayList<Map<String, Object>>();
		List<String> pinfo = new ArrayList<String>();
		for(Province p : provinces){
			List<ProvinceInfo> temp = lineService.findLineInfoByProvince(p.getId(), 4);
			if(null!=temp && temp.size()>0){
				group.add(p.getName());
				pinfo.add(p.getName());
				// This null placeholder keeps maps aligned with pinfo at the header's index.
				maps.add(null);
				for(ProvinceInfo pi : temp){
					pinfo.add(pi.getTitle());
					Map<String , Object> t_map = new HashMap<String, Object>();
					// The id passed on as "weiboId" is taken from the entry's phone field.
					t_map.put("weiboId", pi.getPhone());
					t_map.put("name", pi.getTitle());
					maps.add(t_map);
				}
			}
		}
		listView.setAdapter(new WeiboAdapter(this, android.R.layout.simple_expandable_list_item_1,pinfo));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				Intent intent = new Intent(WeiboActivity.this,WeiboDetailActivity.class);
				// Header rows are disabled through isEnabled, so clicks reach only entry rows,
				// whose map is not null.
				intent.putExtra("weiboId", (String)maps.get(arg2).get("weiboId"));
				intent.putExtra("name", (String)maps.get(arg2).get("name"));
				startActivity(intent);
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
	}
	
	/**
	 * A flat list adapter over pinfo that renders header rows and entry rows with different
	 * layouts inside one item view.
	 */
	class WeiboAdapter extends ArrayAdapter<String>{

		public WeiboAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		@Override
		public boolean isEnabled(int position) {
			// Matching is by string value, so an entry whose title equals any province name is
			// also treated as a disabled header.
			if(group.contains(getItem(position))){
				return false;
			}
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(null == convertView){
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.weibo_item, null);
				viewHolder = new ViewHolder();
				viewHolder.cTop = (LinearLayout)convertView.findViewById(R.id.category_top);
				viewHolder.categoryTitle = (TextView)convertView.findViewById(R.id.category_txt);
				viewHolder.cBottom = (RelativeLayout)convertView.findViewById(R.id.category_bottom);
				viewHolder.name = (TextView)convertView.findViewById(R.id.list_item_txt);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// The same string check picks the layout. Both layouts have their visibility set every
			// time because views are recycled.
			if(group.contains(getItem(position))){
				viewHolder.cBottom.setVisibility(View.GONE);
				viewHolder.cTop.setVisibility(View.VISIBLE);
				viewHolder.categoryTitle.setText(getItem(position));
			}else{
				viewHolder.cTop.setVisibility(View.GONE);
				viewHolder.cBottom.setVisibility(View.VISIBLE);
				viewHolder.name.setText(getItem(position));
			}
			return convertView;
		}
		
	}
	
	static class ViewHolder{
		LinearLayout cTop;
		TextView categoryTitle;
		RelativeLayout cBottom;
		TextView name;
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
}
