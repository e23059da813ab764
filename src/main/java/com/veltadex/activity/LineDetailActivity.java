/*
 * Shows the detail screen for one highway line, chosen by the intent's lineId and optional lineNo.
 * It loads the line from LineService, fills the header and wires the buttons that open other
 * screens. Tapping subscribe opens province selection when the line is not subscribed. When it is
 * subscribed, a background task posts the cancellation, removes the local record and broadcasts an
 * order-change action. Two more background tasks run: one shows the map button when route points
 * exist, and UpdateTask shows the newest line event. UpdateTask runs again whenever the
 * event-change broadcast arrives. Every listener and task reads line_id, parentId and type, which
 * findView sets first.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.pojo.Line;
import com.veltadex.pojo.LineEvent;
import com.veltadex.pojo.UserLine;
import com.veltadex.service.LineEventService;
import com.veltadex.service.LinePointService;
import com.veltadex.service.LineService;
import com.veltadex.service.UserService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.AsyncImageLoader;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LineDetailActivity extends Activity {

		LineService lineService = new LineService(this);
	LineEventService lineEventService = new LineEventService(this);
	UserService userService = new UserService(this);
	LinePointService linePointService = new LinePointService(this);
	/**
	 * parentId stays 0 for type 1 lines. rv holds the server result of the last unsubscribe post
	 * and is written on the worker thread.
	 */
	int line_id , parentId = 0 , rv ;
	ImageView detail_icon;
	Button btn_back,btn_phone,btn_second,btn_fm,btn_province,btn_map,btn_all,btn_server,btn_weather;
	/**
	 * Static, so it holds the button of the most recently created screen, and the unsubscribe
	 * callback updates that one.
	 */
	static Button btn_fav;
	ProgressBar loading;
	TextView detail_title,detail_name,detail_city,event_content,detail_event_title,detail_event_content,detail_event_time;
	RelativeLayout event_item,event_tip;
	static boolean notSubscribed;
	/**
	 * Blocks a second unsubscribe task while one is running: onPreExecute clears it and
	 * onPostExecute sets it again.
	 */
	boolean fav_flag = true;
	String lineTitle,lineNo;
	int type;
	LoadReceiver loadReceiver;
	boolean first = false;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_line_detail);
        
		// The push-versus-search flag only picks which analytics event is logged.
		boolean message = getIntent().getBooleanExtra("message", false);
        // Must follow setContentView, because findView looks up the views and also does all data
        // loading, wiring and task start-up.
        findView();
        if(message){
      		MobclickAgent.onEvent(this, "e208");//点击推送触发
      	}else{
      		MobclickAgent.onEvent(this, "e209");//搜索触发线路详情
      	}
    }
    
    private void findView(){
    	detail_icon = (ImageView) findViewById(R.id.tab_line_detail_icon);
    	detail_title = (TextView) findViewById(R.id.tab_line_detail_title);
    	detail_name = (TextView) findViewById(R.id.tab_line_detail_name);
    	detail_city = (TextView) findViewById(R.id.tab_line_detail_city);
    	loading = (ProgressBar) findViewById(R.id.loading);
    	
    	event_item = (RelativeLayout) findViewById(R.id.event_item);
    	detail_event_title = (TextView) findViewById(R.id.detail_event_title);
    	detail_event_content = (TextView) findViewById(R.id.detail_event_content);
    	detail_event_time = (TextView) findViewById(R.id.detail_event_time);
    	event_tip = (RelativeLayout) findViewById(R.id.event_tip);
    	event_content = (TextView) findViewById(R.id.event_content);
    	
    	// A missing lineId extra falls back to 0. A non-empty lineNo extra overrides the stored
    	// line number, which then feeds the title and icon URL.
    	line_id = getIntent().getIntExtra("lineId", 0);
    	lineNo = getIntent().getStringExtra("lineNo");
    	final Line line = lineService.find(line_id);
    	if(lineNo!=null&&!"".equals(lineNo))line.setLineNo(lineNo);
        type = line.getType();
        
		// For example, line number G15 and name Shenhai give the title "G15-Shenhai", shown in
		// both header views.
		lineTitle = line.getLineNo()+"-"+line.getName();
		final String name = line.getName();
		
		// Only lines of a type other than 1 look up a parent. That id goes into the subscription
		// intent, the cancel request and the event queries.
		if(type!=1)parentId = lineService.findParent(line_id);
		
		String path = "http://static.highway-app.example/cover/line/"+(type==3?line_id:line.getLineNo())+"@2x.png";//线路图标
		// The tag lets the load callback find this view by URL. If the lookup returns null, the
		// late image is dropped.
		detail_icon.setTag(path);
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		// The returned drawable is applied at once below, and the callback applies the loaded one
		// later.
		Drawable cacheImage = asyncImageLoader.loadDrawable(path,new AsyncImageLoader.ImageCallback(){
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {  
                ImageView imageViewByTag = (ImageView) detail_icon.findViewWithTag(imageUrl);
                if (imageViewByTag != null) {
                		imageViewByTag.setImageDrawable(imageDrawable);
                    }
                }
		});
		detail_icon.setImageDrawable(cacheImage);
		detail_title.setText(lineTitle);//线路三角区域
		detail_name.setText(lineTitle);//线路描述区域
		// City, two spaces, mileage, then the km string: a city X with mileage 120 shows "X  120"
		// plus that string.
		detail_city.setText(line.getCity()+"  "+line.getMileage()+getResources().getString(R.string.km));
		
		btn_fav = (Button) findViewById(R.id.tab_line_detail_fav);//订阅
		btn_back = (Button) findViewById(R.id.tab_line_detail_back);
		
		// notSubscribed is static, so it is shared by every instance of this screen and holds whichever
		// line was opened last. True means checkLine found no local record, i.e. the line is not
		// subscribed.
		notSubscribed = userService.checkLine(line_id)<=0;//订阅状态存于静态值，未订阅时为true
		// Only the subscribed case swaps the background. The unsubscribed look comes from the
		// layout.
		if(!notSubscribed)btn_fav.setBackgroundResource(R.drawable.btn_cancel);
	    btn_fav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(notSubscribed){//未订阅，飞入订阅省份选择界面
					Intent intent = new Intent(LineDetailActivity.this,ProvinceOrderActivity.class);
					intent.putExtra("lineId", line_id);//当前一级线路
					intent.putExtra("parentId", parentId);//当前一级线路（无正向则为0）
					intent.putExtra("text", lineTitle);//飞入动画文本
					intent.putExtra("type", type);
					startActivity(intent);
					overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
				}else{//已订阅取消
					// While fav_flag is false a tap on a subscribed line does nothing, so
					// cancellations cannot overlap.
					if(fav_flag)new AsyncTask<Void, Void, Integer>() {//异步
						@Override
						protected Integer doInBackground(Void... params) {
							// The subscription state is read again on the worker thread instead of
							// trusting notSubscribed. subscribe is true when not subscribed locally, so success saves
							// a record; false means subscribed, so success deletes it.
							boolean subscribe = userService.checkLine(line_id)<=0;
							//此处提交到服务器
							List<NameValuePair> rawParams = new ArrayList<NameValuePair>(5);
							rawParams.add(new BasicNameValuePair("lineId1", line_id+""));
							rawParams.add(new BasicNameValuePair("type", 2+""));
							// lineId2 is sent only for lines with a parent, carrying parentId.
							if(type!=1)rawParams.add(new BasicNameValuePair("lineId2", parentId+""));
							rawParams.add(new BasicNameValuePair("u", Util.getDeviceId(LineDetailActivity.this)));//其他参数
							// rv 0 means the post succeeded, and only then is the local store
							// changed.
							rv = JacksonUtil.post(rawParams,subscribe);//发布操作
							if(rv==0){//发送成功再进行本地保存
								if(subscribe){
									userService.save(new UserLine(line_id, parentId, Constant.getDate(new Date())));//本地保存一、二级对应ID
								}else{
									userService.deleteUserLine(line_id);//本地移除一条二级线路
									// Returns 1 only after a successful local delete. Every other
									// path returns 0, a successful subscribe included.
									return 1;
								}
							}
							return 0;
						}
						@Override
						protected void onPostExecute(Integer result) {
							String msg = "";
							// A nonzero result means the record was removed, so the button goes
							// back to the add look.
							if(result!=0){
								btn_fav.setBackgroundResource(R.drawable.btn_add);//取消后显示订阅按钮
								msg = "取消订阅成功  高速助手会停止通知您["+lineTitle+"]的实时路况，直到您再次订阅路况!";
							}
							// rv is a field written on the worker thread and read here. A value of
							// 1 replaces the success message with the failure text. Any other
							// value re-arms the subscribe path by setting notSubscribed to true.
							if(rv==1){
								msg = "取消订阅失败";
							}else{
								notSubscribed=true;
							}
							// When result is 0 and rv is not 1, msg is still the empty string
							// passed here.
							Util.showToast(LineDetailActivity.this, msg);//消息框
							fav_flag = true;
							// The action is a plain string, so receivers must register exactly
							// this text.
							sendBroadcast(new Intent("Intent.ACTION_ORDER_CHANGE"), null);
							super.onPostExecute(result);
						}
						@Override
						protected void onPreExecute() {
							fav_flag = false;
							super.onPreExecute();
						}
					}.execute();
				}
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_all = (Button) findViewById(R.id.tab_line_detail_all);
		btn_all.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LineDetailActivity.this,LineEventActivity.class);
				intent.putExtra("lineId", line_id);
				intent.putExtra("parentId", parentId);
				intent.putExtra("type", type);
				intent.putExtra("load", false);
				startActivity(intent);
			}
		});
		
		// Counted once at setup. The count decides both the second-line button and the weather
		// button.
		final int secondCount = lineService.findSecondLineCountByLineId(line_id);//检测是否存在二级线路
		
		btn_second = (Button) findViewById(R.id.tab_line_detail_second);//詳情绑定下事件
		btn_second.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A type 1 line with second-level lines opens their list. Otherwise this button
				// opens weather, which matches the relabel below.
				if(type==1&&secondCount>0){
					Intent intent = new Intent(LineDetailActivity.this,SecondLineActivity.class);
					intent.putExtra("lineId", line_id);
					startActivity(intent);
				}else{
					Intent intent = new Intent(LineDetailActivity.this,LineWeatherActivity.class);
					intent.putExtra("NOTIFICATION_LID", String.valueOf(line_id));
					startActivity(intent);
				}
				
			}
		});
		
		btn_weather = (Button) findViewById(R.id.line_detail_weather);//天气绑定事件
		if(type==1&&secondCount>0){
			btn_weather.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(LineDetailActivity.this,LineWeatherActivity.class);
					intent.putExtra("NOTIFICATION_LID", String.valueOf(line_id));
					startActivity(intent);
				}
			});
		}else{
			// With no second-level lines the weather button is hidden and its label moves onto
			// btn_second, which then opens weather.
			btn_weather.setVisibility(View.GONE);
			btn_second.setText(btn_weather.getText());
			btn_all.setText("查看本路段路况");
		}
		
		btn_phone = (Button) findViewById(R.id.tab_line_detail_phone);//配置电话按钮
		btn_fm = (Button) findViewById(R.id.tab_line_detail_fm);//同上
		btn_province = (Button) findViewById(R.id.tab_line_detail_province);
		
		btn_server = (Button) findViewById(R.id.tab_line_detail_server);
		btn_map = (Button) findViewById(R.id.tab_line_detail_map);//地图
		
			btn_server.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(LineDetailActivity.this, LineMapActivity.class);
					intent.putExtra("lineId", line_id);
					intent.putExtra("name", name);
					// Both server and map open LineMapActivity. This extra alone tells the map to
					// show services.
					intent.putExtra("SERVER",true);
					startActivity(intent);
				}
			});
			btn_map.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MobclickAgent.onEvent(LineDetailActivity.this, "e213");
					Intent intent = new Intent(LineDetailActivity.this, LineMapActivity.class);
					intent.putExtra("lineId", line_id);
					intent.putExtra("name", name);
					startActivity(intent);
				}
			});
				btn_phone.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(LineDetailActivity.this,LinePhoneActivity.class);
						intent.putExtra("lineId", line_id);
						// Phone and FM share LinePhoneActivity and differ only in this type extra,
						// 1 or 2.
						intent.putExtra("type", 1);
						startActivity(intent);
					}
				});
				btn_fm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(LineDetailActivity.this,LinePhoneActivity.class);
						intent.putExtra("lineId", line_id);
						intent.putExtra("type", 2);
						startActivity(intent);
					}
				});
				
				btn_province.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(LineDetailActivity.this,LineCityActivity.class);
							intent.putExtra("name", line.getName());
							intent.putExtra("citys", line.getAllCity());
							intent.putExtra("lineId", line_id);
							startActivity(intent);
					}
				});
		
		new AsyncTask<Void, Void, Integer>() {//检测地图路点
			@Override
			protected Integer doInBackground(Void... params) {
				// The map button shows only when this count for the line, queried with 4, is above
				// zero.
				return linePointService.findLinePointCount(line_id,4);
			}
			@Override
			protected void onPostExecute(Integer count) {
				btn_map.setVisibility(count>0?View.VISIBLE:View.GONE);
				super.onPostExecute(count);
			}
			@Override
			protected void onPreExecute() {
				// Shown here but hidden only in UpdateTask's onPostExecute.
				loading.setVisibility(View.VISIBLE);//异步出现时显示
				super.onPreExecute();
			}
		}.execute();
		// First event load. LoadReceiver starts later ones.
		new UpdateTask().execute();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("Intent.ACTION_EVENT_CHANGE");
		loadReceiver = new LoadReceiver();
		// Registered once per screen in findView and released in onDestroy. These two calls must
		// stay paired.
		registerReceiver(loadReceiver, intentFilter);//注册广播接受更新事件
    }
    
    /**
     * Restarts UpdateTask for every event-change broadcast, so the newest event is reloaded while
     * the screen exists.
     */
    class LoadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("Intent.ACTION_EVENT_CHANGE")){
				new UpdateTask().execute();
			}
		}
    }
	/**
	 * Fetches events for this line and its parent on a worker thread, then shows the first one or
	 * the no-event tip.
	 */
	class UpdateTask extends AsyncTask<Void, Void, List<LineEvent>> {//下载事件线程
		protected List<LineEvent> doInBackground(Void... arg0) {
			List<LineEvent> list = null;
			try {
				// Any exception leaves list null, so onPostExecute shows the tip as for an empty
				// result.
				list = lineEventService.updateLineEvent(line_id,parentId,type,1,false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//未获取有最新事件显示“无”
			return list;
		}
		@Override
		protected void onPreExecute() {
			// Resets to the tip with the spinner on, so the previous event is hidden during each
			// reload.
			event_item.setVisibility(View.GONE);
			event_content.setVisibility(View.GONE);
			event_tip.setVisibility(View.VISIBLE);
			loading.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(final List<LineEvent> lineEvents) {
			loading.setVisibility(View.GONE);
			if(lineEvents!=null&&lineEvents.size()>0){//下载到最新的事件，显示件记录
				LineEvent lineEvent = lineEvents.get(0);
				// The title uses sections when they are neither null nor empty, and otherwise the
				// exception reason.
				detail_event_title.setText(lineEvent.getSections()!=null&&!"".equals(lineEvent.getSections())?lineEvent.getSections():lineEvent.getExceptionReason());
				detail_event_content.setText(lineEvent.getTrafficTip());
				detail_event_time.setText(Constant.getTipByStr(lineEvent.getPubTime()));
				
				event_tip.setVisibility(View.GONE);
				event_item.setVisibility(View.VISIBLE);
				// Rebound on each success. It passes lineNo so the event list keeps any number
				// override.
				event_item.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(LineDetailActivity.this,LineEventActivity.class);
						intent.putExtra("lineId", line_id);
						intent.putExtra("parentId", parentId);
						intent.putExtra("type", type);
						intent.putExtra("lineNo", lineNo);
						startActivity(intent);
					}
				});
			}else{//未下一看到新事件为最新信息提示，显示最新事件提示
				// A null or empty list shows the tip together with event_content.
				event_item.setVisibility(View.GONE);
				event_tip.setVisibility(View.VISIBLE);
				event_content.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(lineEvents);
		}
	}
	
   @Override
    public void onResume() {
    	super.onResume();
    	// Set to true on every resume.
    	first = true;
    	MobclickAgent.onResume(this);
    }
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
    	// Releases the receiver registered in findView, so broadcasts no longer start UpdateTask.
    	unregisterReceiver(loadReceiver);
	}
	
}
