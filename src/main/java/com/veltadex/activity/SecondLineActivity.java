/*
 * Lists the branch lines of the line given in the 'lineId' extra, and opens LineDetailActivity for
 * a tapped row. The branches are read from LineService on a worker thread. They are appended to
 * the same list LineAdapter was built with, so notifying the adapter shows them.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.veltadex.R;
import com.veltadex.service.LineService;
import com.veltadex.view.LineAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 二级线路（支线）列表
 */
public class SecondLineActivity extends Activity {

	ListView list;
	LineService lineService = new LineService(this);
	LineAdapter lineAdapter;
	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	int lineId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.second_line);
		// Defaults to 0 when the extra is missing, and that 0 is passed on to the lookup.
		lineId = getIntent().getIntExtra("lineId", 0);
		list = (ListView) findViewById(R.id.tab_line_list);
		lineAdapter = new LineAdapter(this, data, list);
		list.setAdapter(lineAdapter);
		findViewById(R.id.second_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String,Object> map = data.get(position);
				Intent intent = new Intent(SecondLineActivity.this, LineDetailActivity.class);
				intent.putExtra("lineId", (Integer) map.get("id"));
				// 'id' must hold an Integer. 'lineNo' is sent as its string form whatever type it
				// holds, and throws if absent.
				intent.putExtra("lineNo", map.get("lineNo").toString());
				startActivity(intent);
			}
		});
		//读取支线
		new AsyncTask<Void,Void,List<Map<String,Object>>>() {
			@Override
			protected List<Map<String,Object>> doInBackground(Void... params) {
				return lineService.findSecondLineListByLineId(lineId);
			}
			@Override
			protected void onPostExecute(List<Map<String,Object>> result) {
				// The result must be non-null, since addAll on null throws. Appending to the list
				// instance LineAdapter holds is what makes the rows appear.
				data.addAll(result);
				lineAdapter.notifyDataSetChanged();
			}
		}.execute();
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
