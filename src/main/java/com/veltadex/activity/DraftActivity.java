/*
 * Shows the saved drafts of one type as a list with thumbnails. The user can delete drafts in an
 * edit mode, or reopen one in SendPhotoActivity to resend it. load runs on every onResume: it
 * reads the drafts and decodes thumbnails off the UI thread, then replaces the data list that
 * DraftAdapter renders. update toggles the empty placeholder. Deletions and the edit toggle change
 * that same list or flag and redraw through notifyDataSetChanged.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.service.DraftService;
import com.veltadex.utils.Util;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 草稿箱
 */
public class DraftActivity extends Activity {

	ListView list;
	View draft_default;
	DraftService draftService = new DraftService(this);
	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	DraftAdapter adapter = new DraftAdapter();
	/**
	 * Intent extra 'type', default 0, passed to listDraft to choose which drafts are listed.
	 */
	int type;
	//编辑状态下显示删除按钮
	boolean edit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.draft);
		type = getIntent().getIntExtra("type", 0);
		draft_default = findViewById(R.id.draft_default);
		list = (ListView) findViewById(R.id.draft_list);
		list.setAdapter(adapter);
		findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flipping the flag alone changes nothing on screen. notifyDataSetChanged re-runs
				// getView, which reads edit to show or hide each row's delete button.
				edit = !edit;
				adapter.notifyDataSetChanged();
			}
		});
	}

	//读取草稿及缩略图
	private void load() {
		new AsyncTask<Void,Void,List<Map<String,Object>>>() {
			@Override
			protected List<Map<String,Object>> doInBackground(Void... params) {
				// Runs on a worker thread. Each draft map gains a 'bitmap' entry decoded from its
				// 'path' at a requested 100 by 100, so getView never decodes images itself.
				List<Map<String,Object>> result = draftService.listDraft(type);
				for (Map<String,Object> map : result) {
					map.put("bitmap", Util.compressImage((String) map.get("path"), 100, 100));
				}
				return result;
			}
			@Override
			protected void onPostExecute(List<Map<String,Object>> result) {
				// The list is cleared and refilled only here, on the UI thread. Reloading after
				// returning from SendPhotoActivity therefore shows the current drafts without
				// duplicates.
				data.clear();
				data.addAll(result);
				update();
			}
		}.execute();
	}

	private void update() {
		// The placeholder appears whenever the list is empty, for example right after the last
		// draft is deleted.
		draft_default.setVisibility(data.size() == 0 ? View.VISIBLE : View.GONE);
		adapter.notifyDataSetChanged();
	}

	//重新发送草稿
	private void send(Map<String,Object> map) {
		Intent intent = new Intent(this, SendPhotoActivity.class);
		intent.putExtra("id", (Integer) map.get("id"));
		intent.putExtra("content", (String) map.get("content"));
		intent.putExtra("imagePath", (String) map.get("path"));
		intent.putExtra("lineId", (Integer) map.get("lineId"));
		// 'lat' and 'lng' are stored as strings, and parseDouble throws if either is missing or
		// not numeric. 'id' and 'lineId' must hold Integer values.
		intent.putExtra("lat", Double.parseDouble((String) map.get("lat")));
		intent.putExtra("lng", Double.parseDouble((String) map.get("lng")));
		intent.putExtra("address", (String) map.get("address"));
		startActivity(intent);
	}

	class DraftAdapter extends BaseAdapter {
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
				// Rows are recycled, so every field and both listeners below are reset for the
				// current row. The listeners capture this row's map rather than its position.
				convertView = getLayoutInflater().inflate(R.layout.draft_item, null);
			}
			final Map<String,Object> map = data.get(position);
			((TextView) convertView.findViewById(R.id.draft_date)).setText((String) map.get("createTime"));
			((TextView) convertView.findViewById(R.id.draft_image_address)).setText((String) map.get("address"));
			((TextView) convertView.findViewById(R.id.draft_content)).setText((String) map.get("content"));
			((ImageView) convertView.findViewById(R.id.draft_photo)).setImageBitmap((Bitmap) map.get("bitmap"));
			View delete = convertView.findViewById(R.id.btn_delete);
			delete.setVisibility(edit ? View.VISIBLE : View.GONE);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The draft is removed from storage, then from the in-memory list. update then
					// redraws and shows the placeholder if no drafts remain.
					draftService.deleteDraft((Integer) map.get("id"));
					data.remove(map);
					update();
				}
			});
			convertView.findViewById(R.id.draft_item).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					send(map);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate refreshes the list each time the screen comes
		// back, for example after a draft was resent.
		load();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
