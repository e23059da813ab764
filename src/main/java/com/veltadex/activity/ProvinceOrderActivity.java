/*
 * Lets the user pick which provinces along one line to be notified about, then sends a subscribe
 * or unsubscribe request for that line. The province rows come from the line service as maps
 * holding pid, pname and status. The row tap and the checkbox listener both write status back into
 * those same maps, with 0 meaning checked. The OK button starts a background post built from the
 * ids of the status-1 provinces. Only when the post returns 0 does it write every status to the
 * province store and add or remove the stored line. The screen closes right after starting the
 * task, so the outcome reaches the user through a toast, the static fields of LineDetailActivity
 * and a broadcast.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.pojo.UserLine;
import com.veltadex.service.LineService;
import com.veltadex.service.ProvinceService;
import com.veltadex.service.UserService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProvinceOrderActivity extends Activity{
	
	ProvinceService provinceService= new ProvinceService(this);
	
	LineService lineService = new LineService(this);
	
	UserService userService = new UserService(this);
	
	Button btn_ok,btn_cancel;
	
	ListView listView;
	
	/**
	 * lineId comes from the intent and is 0 if absent. rv holds the post's return code: it is
	 * written in the background task and read in onPostExecute, where 0 is treated as success and
	 * 1 as failure.
	 */
	int lineId,rv;
	
	List<Map<String,Object>> provinces;

	boolean fav_flag = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.province_order);
		
		listView = (ListView) findViewById(R.id.line_city_list);
		
		btn_ok = (Button)findViewById(R.id.btn_ok);
		
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		
		lineId = getIntent().getIntExtra("lineId", 0);
		
		final int type = getIntent().getIntExtra("type", 0);
		
		final int parentId = getIntent().getIntExtra("parentId", 0);
		
		final String text = getIntent().getStringExtra("text");
		
		// The adapter shows this same list object and the OK task reads it, so status edits made
		// in the rows are what gets sent.
		provinces = lineService.findLineByProvince(lineId);
		
		OrderAdapter orderAdapter = new OrderAdapter(this,provinces);
		
		listView.setAdapter(orderAdapter);
		
		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				
				Map<String,Object> map = provinces.get(position);
				
				// setChecked also fires the row checkbox's listener, which already stores the new
				// status; the put below writes the same value again.
				checkBox.setChecked(checkBox.isChecked()? false : true);
				
				map.put("status", checkBox.isChecked()? 0 : 1);
				
			}
			
		});
		
		btn_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_down_in,R.anim.push_down_out);
			}
		});
		
		btn_ok.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				
				new AsyncTask<String, Void, Integer>() {

					@Override
					protected Integer doInBackground(String... params) {
						
						boolean subscribe = false;
						
						String pIds = "";
						
						// comma-separated ids of the provinces whose status is 1
						for (Map<String, Object> map : provinces) {
							
							int pId = (Integer)map.get("pid");
							
							int status = (Integer)map.get("status");
							
							if(status == 1){
								pIds = pIds + pId + ",";
							}
						}
						
						// Drops the trailing comma, e.g. ids 3 and 7 give "3,7," and then "3,7".
						// With nothing selected, pIds stays empty and is sent as an empty value.
						if(pIds.lastIndexOf(",") > 0){
							pIds = pIds.substring(0, pIds.lastIndexOf(","));
						}
						
						// subscribe is true when this line is not yet stored locally. That makes this a
						// subscribe; otherwise it is an unsubscribe.
						if(userService.checkLine(lineId) <= 0){
							subscribe = true;
						}
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								5);

						nameValuePairs.add(new BasicNameValuePair("lineId1",
								lineId + ""));

						nameValuePairs.add(new BasicNameValuePair("type",
								"2"));

						nameValuePairs.add(new BasicNameValuePair("pIds", pIds));

						// The parent line id is sent as a second line id only when the intent's
						// type is not 1.
						if (type != 1) {
							nameValuePairs.add(new BasicNameValuePair(
									"lineId2", parentId + ""));
						}

						nameValuePairs.add(new BasicNameValuePair("u", Util
								.getDeviceId(ProvinceOrderActivity.this)));

						// The subscribe flag goes to the post helper along with the pairs, so the
						// same fields serve both the subscribe and the unsubscribe request.
						rv = JacksonUtil.post(nameValuePairs,subscribe);
						
						// result is 0 for a subscribe and 1 for an unsubscribe, whether or not the
						// post succeeded; rv tells that.
						int result = subscribe ? 0 : 1;
						
						if (rv == 0) {
							// Every province's status is written locally, not only the selected
							// ones, so the store matches the whole list as the user left it.
							for (Map<String, Object> map : provinces) {
								
								int pId = (Integer)map.get("pid");
								
								int status = (Integer)map.get("status");
								
								provinceService.update(lineId,pId,status);
							}
							
							if(subscribe){
								userService.save(new UserLine(lineId,parentId,Constant.getDate(new Date())));
							}else{
								userService.deleteUserLine(lineId);
								result = 1;
							}
						}
						
						return result;
					}

					@Override
					protected void onPreExecute() {
						fav_flag = false;
						super.onPreExecute();
					}

					@Override
					protected void onPostExecute(Integer result) {
						String msg ="";
						// result tells a subscribe from an unsubscribe, and rv decides whether it
						// succeeded.
						if(result == 0){
							msg = "订阅成功 高速助手会通知您[" + text + "]的实时路况，直到您主动取消订阅路况!";
							if(rv ==1){
								msg = "订阅失败";
							}else{
								// Updates LineDetailActivity's static button and notSubscribed so that
								// screen shows the line as subscribed.
								LineDetailActivity.btn_fav.setBackgroundResource(R.drawable.btn_cancel);
								LineDetailActivity.notSubscribed = false;
							}
						}else{
							msg = "取消订阅成功  高速助手会停止通知您[" + text + "]的实时路况，直到您再次订阅路况!";
							if(rv ==1){
								msg = "取消订阅失败";
							}
						}
						
						Util.showToast(ProvinceOrderActivity.this, msg);
						fav_flag = true;
						
						// Listeners of this action are told only when the server accepted the
						// change.
						if(rv == 0){
							sendBroadcast(new Intent("Intent.ACTION_ORDER_CHANGE"), null);
						}
						
						super.onPostExecute(result);
					}

				}.execute();
				
				// The activity closes at once without waiting; the task keeps running and delivers
				// its result after this screen is gone.
				finish();
				overridePendingTransition(R.anim.push_down_in,R.anim.push_down_out);
			}
		});
		
		MobclickAgent.onEvent(this, "e210");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.push_down_in,R.anim.push_down_out);
	}

	/**
	 * Binds each province map to a row with a name and a checkbox. getItem and getItemId return
	 * the position, so callers reach the map through their own list.
	 */
	class OrderAdapter extends BaseAdapter {
		
		private Context context;
		
		private List<Map<String,Object>> data;

		public OrderAdapter(Context context, List<Map<String,Object>> data) {
			this.context = context;
			this.data = data;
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
			
			LayoutInflater inflater = LayoutInflater.from(context);
			// A new row is inflated on every call and convertView is not reused, so each row's
			// checkbox listener is tied to the map for its own position.
			View vi = inflater.inflate(R.layout.province_order_item, null);
			ViewHolder holder = new ViewHolder();
			holder.city_name = (TextView)vi.findViewById(R.id.city_name);
			holder.city_status = (CheckBox)vi.findViewById(R.id.checkBox);
			
			vi.setTag(holder);
			
			final Map<String,Object> map = data.get(position);
			
			holder.city_name.setText((String)map.get("pname"));
			// The box shows the stored status, checked for 0.
			holder.city_status.setChecked((Integer)map.get("status") == 0);
			
			// The listener is set after setChecked above, so filling the row does not write a
			// status; later toggles store 0 for checked and 1 for unchecked.
			holder.city_status.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					
					map.put("status", isChecked ? 0 : 1);
					
				}
				
			});
			
			return vi;
		}

	}
	
	static class ViewHolder {
		TextView city_name; 
		CheckBox city_status;
	}
	
 }
