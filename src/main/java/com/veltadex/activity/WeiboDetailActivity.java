/*
 * Shows the posts for the "weiboId" passed in the intent, under the "name" title: stored posts
 * first, then new ones fetched over HTTP on refresh. findView reads the first 20 stored rows into
 * data, which WeiboAdapter reads, and asks for a refresh immediately. WeiboRefreshTask fetches
 * posts from the server, saves the ones checkId accepts and puts them at the top. WeiboMoreTask
 * appends older stored rows when the footer is tapped. findFooter and both tasks share footer and
 * moreProgress.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.pojo.Weibo;
import com.veltadex.service.WeiboService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.view.RefreshListView;
import com.mobclick.android.MobclickAgent;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WeiboDetailActivity extends Activity {
	RefreshListView listView;
	Button btn_back ;
	LinkedList<Map<String,Object>> data;
	WeiboAdapter weiboAdapter;
	TextView title;
	View footer;
	ProgressBar moreProgress;
	String weiboId;
	WeiboService weiboService = new WeiboService(this);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.refresh);
		findView();
		MobclickAgent.onEvent(this, "e222");
	}

	private void findView(){
		listView = (RefreshListView) findViewById(R.id.pull_to_refresh_list);
		title = (TextView) findViewById(R.id.list_title);
		String name = getIntent().getStringExtra("name");
		title.setText(name);
		btn_back =(Button) findViewById(R.id.list_back);
		weiboId=getIntent().getStringExtra("weiboId");
		data = new LinkedList<Map<String,Object>>();
		// The fresh LinkedList is replaced by the service's result: a page of 20 stored rows,
		// starting at the list view's current count.
		data = weiboService.listWeiboByWeiboId(weiboId, listView.getCount(), 20);
		weiboAdapter = new WeiboAdapter(WeiboDetailActivity.this);
		listView.setAdapter(weiboAdapter);
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				new WeiboRefreshTask().execute();
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
				
			}
		});
		// Asks for a refresh right away, so new posts are fetched when the screen opens.
		listView.onRefresh();
	}
	/**
	 * With noMore true, the footer is a plain "no more" label. Otherwise it is a tappable label,
	 * and its progress bar is kept in moreProgress for WeiboMoreTask to show and hide.
	 */
	private View findFooter(boolean noMore) {
		View view = LayoutInflater.from(this).inflate(R.layout.pull_to_load_more, null);
		TextView more = (TextView) view.findViewById(R.id.pull_to_load_more);
		if(noMore){
			more.setText(getResources().getString(R.string.no_more));
		}else{
			moreProgress = (ProgressBar) view.findViewById(R.id.pull_to_more_progress);
			more.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The progress shows while a load runs; a tap then adds no second load.
					if(moreProgress.getVisibility() != View.VISIBLE)
						new WeiboMoreTask().execute();
					
				}
			});
		}
		return view;
	}
	
	class WeiboAdapter extends BaseAdapter{
		private Context context;

		public WeiboAdapter(Context context) {
			this.context = context;
		}


		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			View vi = convertView;
			ViewHolder holder;
			if(convertView==null){
				vi =LayoutInflater.from(context).inflate(R.layout.tab_weibo_detail_item, null);
				holder = new ViewHolder();
				holder.weibo_content = (TextView)vi.findViewById(R.id.tab_weibo_detail_item);
				holder.weibo_time = (TextView)vi.findViewById(R.id.tab_weibo_detail_time);
				vi.setTag(holder);
			}else
				holder=(ViewHolder)vi.getTag();
			// Reads data on every call, so rows added by either task appear once the adapter is
			// notified.
			holder.weibo_content.setText((String)data.get(position).get("content"));
			holder.weibo_time.setText((String)data.get(position).get("pubTime"));
			return vi;
		}

	}
	
	static class ViewHolder{
		TextView weibo_content;
		TextView weibo_time;
	}
	
	private class WeiboMoreTask extends AsyncTask<Void, Void, LinkedList<Map<String,Object>>>{

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {
			LinkedList<Map<String,Object>> list = null;
			try {
				// The offset is the list view's count minus 2; for example, a count of 22 asks for
				// 20 rows starting at 20. An exception leaves list null.
				LinkedList<Map<String,Object>> temp = weiboService.listWeiboByWeiboId(weiboId, listView.getCount()-2, 20);
				Thread.sleep(300);
				list = temp;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		
		@Override
		protected void onPreExecute() {
			moreProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			// A null result leaves data unchanged and skips the notify. Otherwise the rows are
			// appended in the order the service returned them.
			moreProgress.setVisibility(View.GONE);
			if(null !=result){
				for(Map<String , Object> map :result){
					data.addLast(map);
				}
				if((null ==result ||result.size()<=0)&&listView.getFooterViewsCount()>0){
					listView.removeFooterView(footer);
					listView.addFooterView(findFooter(true));
				}
					weiboAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
		
	}

	private class WeiboRefreshTask extends AsyncTask<Void, Void, LinkedList<Map<String,Object>>>{

		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... arg0) {
			LinkedList<Map<String ,Object>> list = null;
			try {
				LinkedList<Map<String ,Object>> temp = null;
				// If a stored post is found, its publish time is URL-encoded and sent as startTime
				// with type 1; with no stored post, type 3 is sent instead.
				Weibo weibo = weiboService.findWeiboByWeiboId(weiboId);
				String url = "http://v2.highway-app.example/i/weiboList?id="+weiboId;
				if(null == weibo){
					url += "&type=3";
				}else{
					url += "&type=1&startTime="+URLEncoder.encode(weibo.getPubTime(), "UTF-8");
				}
				List<Map<String, Object>> list1 = JacksonUtil.readJson2List(url);
				List<Weibo> weibos = JacksonUtil.json2Weibo(list1);
				if(null !=weibos && weibos.size()>0){
					temp = new LinkedList<Map<String,Object>>();
					for(Weibo w : weibos){
						w.setWeiboId(weiboId);
						// Only posts that checkId accepts are saved and shown. addFirst reverses
						// the server order in temp, and onPostExecute's addFirst reverses it
						// again. Server order [w1, w2, w3] becomes temp [w3, w2, w1], and then
						// data starts [w1, w2, w3, ...].
						boolean flag = weiboService.checkId(w.getId());
						if(flag){
							weiboService.save(w);
							Map<String ,Object> row = new HashMap<String , Object>();
							row.put("pubTime", w.getPubTime());
							row.put("content", w.getContent());
							temp.addFirst(row);
						}
					}
				}
				// temp is null when the server returns nothing, or an empty list when checkId
				// rejects every post. A parse or network failure returns null through the catch.
				list = temp;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> result) {
			if(null !=result){
				for(Map<String ,Object> map: result){
					data.addFirst(map);
				}
			}
			// The load-more footer is added only once, and only after at least 20 rows exist,
			// stored or new.
			if(listView.getFooterViewsCount()==0&&data.size()>=20){
				footer = findFooter(false);
				listView.addFooterView(footer);
			}
			// Ends the refresh state whether or not any rows were added.
			listView.onRefreshComplete();
			super.onPostExecute(result);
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
