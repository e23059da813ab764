/*
 * Shows the weather entries for one line in a pull-to-refresh list. When the activity is opened
 * with a non-empty NOTIFICATION_ID, previous and next buttons page through a list of line ids.
 * onCreate picks the starting line and calls findView, which points a new adapter at the shared
 * data list and starts a LoadTask to read the stored entries. If that read returns nothing, the
 * list's onRefresh is called, and the refresh listener runs a WeatherRefreshTask that updates the
 * line and reads it again. Both tasks clear the load flag while they run.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.service.LineService;
import com.veltadex.service.LineWeatherService;
import com.veltadex.view.RefreshListView;
import com.veltadex.view.RefreshListView.OnRefreshListener;
import com.veltadex.view.TreeViewAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LineWeatherActivity extends Activity {
	
	View footer;
	ProgressBar moreProgress;
	
	TreeViewAdapter weatherAdapter;
	RefreshListView listView;
	
	LineWeatherService lineWeatherService = new LineWeatherService(this);
	
	LineService lineService = new LineService(this);
	
	Button btn_back , btn_next , btn_prev;
	RelativeLayout lay_bottom;
	
	TextView title;
	
	/**
	 * Backing list for every adapter that findView creates; the tasks replace its contents in
	 * place so that notifyDataSetChanged shows the new entries.
	 */
	List<Map<String , Object>> data = new ArrayList<Map<String , Object>>();
	
	String notificationId;
	
	/**
	 * lineId is the line on screen and is read by both tasks; index is that line's position in
	 * lines and starts at 0.
	 */
	int lineId , index;
	
	ArrayList<Integer> lines;
	
	/**
	 * True when no task is running; the refresh listener starts a WeatherRefreshTask only while it
	 * is true.
	 */
	boolean load = true;

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.line_weather);
        
        listView = (RefreshListView) findViewById(R.id.pull_to_refresh_list);
        btn_back = (Button) findViewById(R.id.list_back);
        title = (TextView) findViewById(R.id.list_title);
        
        lay_bottom = (RelativeLayout) findViewById(R.id.lay_bottom);
        btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_next = (Button) findViewById(R.id.btn_next);
        
        notificationId = this.getIntent().getStringExtra("NOTIFICATION_ID");
        
        // On the notification path the line ids come from NOTIFICATION_EID; otherwise a single id
        // is parsed from the NOTIFICATION_LID string.
        if(notificationId != null && !"".equals(notificationId)){
	        lines = this.getIntent().getIntegerArrayListExtra("NOTIFICATION_EID");
	        
	        btn_next.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Steps forward only while another id remains; with 3 ids and index 2, the
					// test 3 < 3 fails and nothing changes.
					if(index + 1 < lines.size()){
						index ++;
						Integer lid = lines.get(index);
						findView(lid , true);
					}
				}
			});
			
			btn_prev.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(index - 1 >= 0){
						index --;
						Integer lid = lines.get(index);
						findView(lid , true);
					}
				}
			});
	        
	        // This local shadows the lineId field, and findView then sets the field.
	        int lineId = lines.get(0);
	        
	        findView(lineId, false);
	        
	        // The paging bar appears only when there is more than one line to step through.
	        if(lines.size() > 1)
	        	lay_bottom.setVisibility(View.VISIBLE);
	        
	        MobclickAgent.onEvent(this, "e230");
	     
        }else{
        	String lid = this.getIntent().getStringExtra("NOTIFICATION_LID");
        	
        	// Integer.parseInt throws NumberFormatException if the extra is absent or is not a
        	// number.
        	findView(Integer.parseInt(lid), false);
        }
        
    }

	private void findView(int lineId, boolean page){
		
		// Stored in the field so the tasks, which run later, read the line chosen here.
		this.lineId = lineId;
		
		MobclickAgent.onEvent(this, "e218");
		
		
        title.setText(this.getResources().getString(R.string.weather_title));
        
        weatherAdapter = new TreeViewAdapter(this, R.layout.weather_item , data);
        
  	  	listView.setAdapter(weatherAdapter);
  	  	
  	  	listView.setOnRefreshListener(new OnRefreshListener() {
			public void onRefresh() {
				if(load){
					new WeatherRefreshTask().execute();
				}
			}
		});
  	  	
  	  	btn_back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LineWeatherActivity.this.finish();
			}
		});
  	  	
  	  	
  	  	// Index 0 is the first line, so the previous button is disabled even on the first display.
  	  	if(index == 0){
  	  		btn_prev.setBackgroundDrawable(getResources().getDrawable(R.drawable.prev_off));
			btn_prev.setEnabled(false);
  	  	}
  	  	
  	  	// Only the paging buttons pass true; both buttons are then set from index, e.g. with 3
  	  	// lines and index 1, both are enabled.
  	  	if(page){
			
			if(index + 1 >= lines.size()){
				btn_next.setEnabled(false);
				btn_next.setBackgroundDrawable(getResources().getDrawable(R.drawable.next_off));
			}else{
				btn_next.setEnabled(true);
				btn_next.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_next_on));
			}
			
			if(index - 1 < 0){
			  	btn_prev.setBackgroundDrawable(getResources().getDrawable(R.drawable.prev_off));
				btn_prev.setEnabled(false);
			}else{
				btn_prev.setEnabled(true);
				btn_prev.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_prev_on));
			}
		}
  	  	
  	  	// Clears the previous line's entries so they aren't shown under the new line while
  	  	// LoadTask runs.
  	  	if(notificationId != null && !"".equals(notificationId)){
  	  		data.clear();
  	  	}
  	  	
        new LoadTask().execute();
	}
	
	
/**
 * Reads the stored entries for lineId; a non-empty result replaces data, otherwise
 * listView.onRefresh() is called.
 */
private class LoadTask extends AsyncTask<Void , Void , List<Map<String , Object>>> {
	protected List<Map<String , Object>> doInBackground(Void... params) {
		
		return lineWeatherService.findLineWeatherByLineId(lineId , false);
	}
	
	
	@Override
	protected void onPreExecute() {
		load = false;
		
		super.onPreExecute();
	}
	
	
	protected void onPostExecute(List<Map<String , Object>> lineWeathers) {
		load = true;
		
		if(lineWeathers != null && lineWeathers.size() > 0){
			data.clear();
			data.addAll(lineWeathers);
			weatherAdapter.notifyDataSetChanged();
			listView.onRefreshComplete();
		}else{
			listView.onRefresh();
		}
		
		super.onPostExecute(lineWeathers);
	}
	
}


/**
 * Asks the service to update the line and reads it again only when updateLineWeather returns true;
 * any exception is printed and the result stays null.
 */
private class WeatherRefreshTask extends AsyncTask<Void , Void , List<Map<String , Object>>> {
	// The line this refresh is for; paging may change lineId before it finishes.
	int id = lineId;
	protected List<Map<String , Object>> doInBackground(Void... params) {
		List<Map<String , Object>> lineWeathers = null;
		try {
			boolean hasUpdate = lineWeatherService.updateLineWeather(id);
			
			if(hasUpdate){
				lineWeathers = lineWeatherService.findLineWeatherByLineId(id , false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return lineWeathers;
	}
	
	@Override
	protected void onPreExecute() {
		load = false;
		
		super.onPreExecute();
	}
	
	protected void onPostExecute(List<Map<String , Object>> lineWeathers) {
		load = true;
		
		// Results are dropped if the user paged to another line during the update; the adapter is
		// still notified and the refresh is still completed in every case.
		if(lineWeathers != null && lineWeathers.size() > 0 && id == lineId){
			data.clear();
			data.addAll(lineWeathers);
		}
		
		weatherAdapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		
		super.onPostExecute(lineWeathers);
	}

	
}



@Override
public void onResume() {
	super.onResume();
	// Session tracking, paired with the MobclickAgent.onPause call in onPause.
	MobclickAgent.onResume(this);
}

/**
 * onPause方法
 */
@Override
public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
}


}
