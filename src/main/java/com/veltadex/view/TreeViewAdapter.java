/*
 * Adapts a list of row maps into a weather list where some rows are section headers and the rest
 * are day forecasts. A row with a "name" entry is a header and is disabled. A row without one is a
 * forecast and is enabled, and getView uses isEnabled to pick which half of the shared item layout
 * to show. Views are recycled through a ViewHolder stored as the view's tag.
 */
package com.veltadex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.utils.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeViewAdapter extends ArrayAdapter {
	
    List<Map<String, Object>> data;
    
    Map<Integer, View> viewMap = new HashMap<Integer, View>();
    
	/**
	 * The raw list drives getCount and getView, so it must hold Map<String, Object> rows. A null
	 * list gives a count of 0.
	 */
	public TreeViewAdapter(Context context, int textViewResourceId, List objects){
		super(context, textViewResourceId, objects);
        this.data = objects;
	}
	
	@Override
	public int getCount() {
		return (data == null ? 0 : data.size());
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the row map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	 
    @Override
    public boolean isEnabled(int position) {
        // E.g. {name="X"} is a disabled header, while a map with weatherTime and no name is a
        // selectable forecast row.
        Map<String, Object> row = data.get(position);
        return (row.get("name") == null);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder vh;
		Map<String, Object> row = data.get(position);
		if (convertView == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.weather_item, null);
			 vh = new ViewHolder();  
			 vh.category = (LinearLayout)view.findViewById(R.id.category_top);
			 vh.categoryTitle = (TextView)view.findViewById(R.id.list_item_txt);
			 vh.item = (RelativeLayout)view.findViewById(R.id.category_bottom);
			 vh.tv_day = (TextView)view.findViewById(R.id.today);
			 vh.iv_weather_logo = (ImageView)view.findViewById(R.id.today_weather_logo);
			 vh.tv_weather_text = (TextView)view.findViewById(R.id.today_weather);
			 vh.tv_weather_temperature = (TextView)view.findViewById(R.id.today_temperature);
			 vh.tv_weather_wind = (TextView)view.findViewById(R.id.today_wind);
			 view.setTag(vh);
		} else{
			view =convertView;
			 vh = (ViewHolder)view.getTag();  
		}

		
		
		// Both halves are set on every call because a recycled view may last have shown the other
		// row kind.
		if (!isEnabled(position)) {
            vh.item.setVisibility(View.GONE);
            vh.category.setVisibility(View.VISIBLE);
            vh.categoryTitle.setText((String)row.get("name"));
        } else {
        	vh.category.setVisibility(View.GONE);
            vh.item.setVisibility(View.VISIBLE);
            
            String stringDate = (String) row.get("weatherTime");
    		String weather = (String)row.get("dayWeather");
    		String temperature = (String)row.get("dayTemperature");
    		String wind = (String)row.get("dayWind");
    		String dayWeatherType = (String)row.get("dayWeatherType");
    		
            vh.tv_day.setText(Util.getWeek(stringDate));
            // The icon is looked up by resource name, e.g. dayWeatherType "3" gives "weather3_a".
            vh.iv_weather_logo.setBackgroundResource(Util.getResId(getContext(), "weather"+dayWeatherType+"_a"));
    		vh.tv_weather_text.setText(weather);
    		vh.tv_weather_temperature.setText(temperature+"℃");
    		vh.tv_weather_wind.setText(wind);
    		
        }
		
		return view;
	}
	
	static class ViewHolder {
		LinearLayout category;
		TextView categoryTitle; 
		RelativeLayout item;
		TextView tv_day;
		ImageView iv_weather_logo;
		TextView tv_weather_text;
		TextView tv_weather_temperature;
		TextView tv_weather_wind;
	}
	
}
