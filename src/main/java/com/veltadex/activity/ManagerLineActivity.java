/*
 * Lists the lines the user has subscribed to and unsubscribes one on request. The list is read
 * from UserService on a worker thread. A delete posts the request to the server first, and removes
 * the local record and the row only when the reply is 0. It then broadcasts a change action.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.service.LineService;
import com.veltadex.service.UserService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 管理订阅线路
 */
public class ManagerLineActivity extends Activity {

	ListView list;
	UserService userService = new UserService(this);
	LineService lineService = new LineService(this);
	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	ManagerAdapter adapter = new ManagerAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.managerline);
		list = (ListView) findViewById(R.id.manager_list);
		list.setAdapter(adapter);
		//读取已订阅线路
		new AsyncTask<Void,Void,List<Map<String,Object>>>() {
			@Override
			protected List<Map<String,Object>> doInBackground(Void... params) {
				// A null result or null entries are skipped in onPostExecute, so the adapter only
				// ever holds non-null maps.
				return userService.listMap();
			}
			@Override
			protected void onPostExecute(List<Map<String,Object>> result) {
				if (result != null) {
					for (Map<String,Object> map : result) {
						if (map != null) data.add(map);
					}
				}
				adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	//取消订阅，同线路详情
	private void delete(final Map<String,Object> map) {
		new AsyncTask<Void,Void,Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// 'id' and 'type' must hold Integer values; a missing one throws on unboxing.
				int lineId = (Integer) map.get("id");
				int type = (Integer) map.get("type");
				List<NameValuePair> rawParams = new ArrayList<NameValuePair>(4);
				rawParams.add(new BasicNameValuePair("lineId1", lineId+""));
				rawParams.add(new BasicNameValuePair("type", 2+""));
				// The parent line id goes out as 'lineId2' only when type is not 1; a type 1 row
				// sends only 'lineId1'.
				if(type!=1)rawParams.add(new BasicNameValuePair("lineId2", lineService.findParent(lineId)+""));
				rawParams.add(new BasicNameValuePair("u", Util.getDeviceId(ManagerLineActivity.this)));
				int rv = JacksonUtil.post(rawParams, false);
				// The local record is deleted on the worker thread and only after a 0 reply. A
				// failed request leaves both the record and the row in place.
				if(rv==0)userService.deleteUserLine(lineId);
				return rv;
			}
			@Override
			protected void onPostExecute(Integer rv) {
				if (rv == 0) {
					data.remove(map);
					adapter.notifyDataSetChanged();
					// Receivers registered for this exact action string are told that the
					// subscriptions changed.
					sendBroadcast(new Intent("Intent.ACTION_ORDER_CHANGE"), null);
					Util.showToast(ManagerLineActivity.this, "取消订阅成功");
				} else {
					Util.showToast(ManagerLineActivity.this, "取消订阅失败");
				}
			}
		}.execute();
	}

	class ManagerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.manager_line_item, null);
			}
			// Row text joins 'lineNo' and 'name' with a hyphen; for example, lineNo 5 and name X
			// display as '5-X'.
			final Map<String,Object> map = data.get(position);
			((TextView) convertView.findViewById(R.id.manager_line_item_name)).setText(map.get("lineNo")+"-"+map.get("name"));
			// The listener is replaced on each bind because rows are recycled; it captures the map
			// for this position.
			convertView.findViewById(R.id.btn_manager_del).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					delete(map);
				}
			});
			return convertView;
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
}
