/*
 * Shows a list of bus lines with two search forms: a keyword box that filters the list, and a
 * start/end pair whose destination text is handed to SearchLineActivity. onCreate builds
 * everything through initView, which loads type-2 lines into the shared data list in the
 * background. onCreate also hides btn_search while the soft keyboard takes screen height, and
 * starts a GPS task that stores lat/lng. The isUp flag decides which field is sent as the
 * destination and which location marker may appear, and a nonzero lat is the test for "a fix
 * arrived". The helpers show, change and del only flip visibility and colours of the markers and
 * buttons beside the two fields.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTask.GpsData;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.service.LineService;
import com.veltadex.utils.Constant;
import com.veltadex.view.LineAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  线路查询  
 * 
 */
public class LineActivity  extends Activity {

	/**
	 * Rows of data appear here through lineAdapter; result is the text shown only when a keyword
	 * search returns zero rows.
	 */
	ListView list;
	TextView result;
	/**
	 * Keyword box: a non-empty search replaces the list with lineService.findLine matches, and an
	 * empty one restores the type-2 list.
	 */
	EditText completeTxt;
	//上下公交
	EditText etx_start,etx_end;
	//查询及切换按钮
	Button btn_search,btn_change;
	//显示当前位置按钮
	Button btn_showloc1,btn_delloc1;
	Button btn_showloc2,btn_delloc2;
	//线路列表及公交查询
	RelativeLayout search_line_lay,search_name_lay;
	//显示当前按钮
	TextView img_location1,img_location2;
	//父级容器
	ViewGroup parent;
	/**
	 * Field initializers run before onCreate, so the service is built with the activity as its
	 * context before any view exists.
	 */
	LineService lineService = new LineService(this);
	LineAdapter lineAdapter ;
	/**
	 * The one list shared with LineAdapter; every reload clears and refills this same instance, so
	 * the adapter never needs a new list, and item clicks index into it by position.
	 */
	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	//显示或隐藏搜索条件
	TranslateAnimation translateAnimation;
	/**
	 * Tracks which background btn_search shows; it flips on every click of that button.
	 */
	boolean current;
	//是否是上班
	boolean isUp = true;
	//是否正在查询中
	boolean hasSearch;
	//经纬度
	double lat;
	/**
	 * Both stay 0 until the GPS callback fires, so a lat of 0 means no fix, and marker display
	 * checks it.
	 */
	double lng;
	/**
	 * Set once from the measured width of start_tip and reused by del when it resets the fields'
	 * padding.
	 */
	int paddLeft;//输入框默认padding
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_line); 
		//初始化数据
		initView();
		//键盘打开关闭时触发
		final View activityRootView = findViewById(R.id.line);
		// Runs on every layout pass of the root view, which includes each time the soft keyboard
		// opens or closes and resizes the visible frame.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {  
		        @Override  
		        public void onGlobalLayout() {  
		            Rect r = new Rect();  
		            activityRootView.getWindowVisibleDisplayFrame(r);  
		            int screenHeight = activityRootView.getRootView().getHeight();  
		            // Root height minus the visible frame: with a 1280 px root and a visible frame
		            // from 0 to 720, the difference is 560, over 100, so the keyboard counts as
		            // open and btn_search is hidden; a status bar of about 50 px alone stays under
		            // the threshold.
		            int heightDifference = screenHeight - (r.bottom - r.top);  

	                if (heightDifference > 100) { 
	                	btn_search.setVisibility(View.GONE); 
					} else { 
						btn_search.setVisibility(View.VISIBLE); 
					} 
		        }  
		    });
		//gps定位
		new GpsTask(LineActivity.this, new GpsTaskCallBack() {
			@Override
			public void gpsConnectedTimeOut() {  
			}
			@Override
			public void gpsConnected(GpsData gpsdata) {
				// A null result is ignored and the timeout callback does nothing, so lat and lng
				// stay 0 and no marker appears.
				if(gpsdata!=null){
					lat = gpsdata.getLatitude();
					lng = gpsdata.getLongitude();
					//默认显示当前位置
					img_location1.setVisibility(View.VISIBLE);
				}
			}
		}, 1000).execute();
		// Sends a fixed analytics event id each time this screen is created.
		MobclickAgent.onEvent(this, "e248");
	}
	//初始化
	private void initView(){
		list = (ListView)findViewById(R.id.line_list);
		result = (TextView)findViewById(R.id.no_more);
		completeTxt = (EditText)findViewById(R.id.tab_line_txt);
		etx_start = (EditText)findViewById(R.id.etx_start_location);
		etx_end = (EditText)findViewById(R.id.etx_end_location);
		btn_search = (Button)findViewById(R.id.change_search);
		btn_change = (Button)findViewById(R.id.btn_change_location);
		btn_showloc1 = (Button)findViewById(R.id.btn_show_location);
		btn_delloc1 = (Button)findViewById(R.id.btn_del_location);
		btn_showloc2 = (Button)findViewById(R.id.btn_show_loc);
		btn_delloc2 = (Button)findViewById(R.id.btn_del_loc);
		search_line_lay = (RelativeLayout)findViewById(R.id.search_line_lay);
		search_name_lay = (RelativeLayout)findViewById(R.id.search_name_lay);
		img_location1 = (TextView)findViewById(R.id.img_location);
		img_location2 = (TextView)findViewById(R.id.end_img_location);
		parent = (ViewGroup)findViewById(R.id.container);
		//读取线路列表
		new AsyncTask<Void,Void,List<Map<String,Object>>>(){ 
			@Override
			protected List<Map<String,Object>> doInBackground(Void... params) {
				// Same type-2 query the keyword box runs again on the main thread when its text is
				// emptied.
				return lineService.listLineByType(2);
			}
			@Override
			protected void onPostExecute(List<Map<String,Object>> result) {
				// lineAdapter is assigned further down in this method. onPostExecute runs on the
				// main thread only after onCreate returns, so the adapter exists by the time these
				// lines run; the rows join the adapter's list here, on the main thread.
				data.addAll(result);
				lineAdapter.notifyDataSetChanged();
				super.onPostExecute(result);
			}} .execute();
		lineAdapter = new LineAdapter(LineActivity.this, data, list);
		// The padding update is posted to the main looper, so it runs after onCreate returns,
		// before the first layout. start_tip is measured then, and both fields are indented by its
		// width.
		new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				View tip = findViewById(R.id.start_tip);
				tip.measure(0, 0);
				// measure(0, 0) passes UNSPECIFIED for both axes, so the width is the tip's
				// natural width and needs no parent layout.
				paddLeft = tip.getMeasuredWidth();
				etx_start.setPadding(paddLeft, etx_start.getPaddingTop(), etx_start.getPaddingRight(),etx_start.getPaddingBottom());
				etx_end.setPadding(paddLeft, etx_end.getPaddingTop(), etx_end.getPaddingRight(),etx_end.getPaddingBottom());
				// Returning false only lets the Handler fall through to its own empty
				// handleMessage; the padding is already applied.
				return false;
			}
		}).sendEmptyMessage(0);
		// 获取焦点
		etx_start.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus is handled; the field that loses focus is reset when change
				// runs for the other field.
				if(hasFocus){
					change(true,hasFocus);
				}
			}
		});
		// 获取焦点
		etx_end.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					change(false,hasFocus);
				}
			}
		}); 
		//监听搜索
		etx_end.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        // Soft-keyboard actions arrive with a null event, while a hardware Enter
			        // arrives with an event and an UNSPECIFIED action id.
			        if (event == null) {
			           if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			               return doSearch(v);
			          }
			        } else if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED ) {
			               	// Only ACTION_DOWN searches, so one Enter press does not open
			               	// SearchLineActivity a second time on ACTION_UP.
			               	if (event.getAction() == KeyEvent.ACTION_DOWN) {
			               		return doSearch(v);
			               	}
			       }
			       return false;
			}
		  });
		// 输入时隐藏当前位置
		etx_start.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}  
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				// beforeTextChanged fires for every edit, including the setText calls in
				// btn_change and del, so any change to the start text hides its marker.
				img_location1.setVisibility(View.GONE);
			} 
			@Override
			public void afterTextChanged(Editable s) {
			}
		}); 
		// 输入时隐藏当前位置
		etx_end.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}  
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				img_location2.setVisibility(View.GONE); 
			} 
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// 限制长度并过滤输入
		completeTxt.setFilters(
				new InputFilter[] {
					new InputFilter.LengthFilter(20),
					new InputFilter() {
						@Override
						public CharSequence filter(CharSequence source,int start, int end, Spanned dest, int dstart, int dend) {
							//非法关键字
							return (!Constant.checkString(source.toString())) ? "" : source;
						}
					}
				}
		); 
	    //监听搜索
		completeTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			        	//隐藏键盘
					    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				        final String text = completeTxt.getText().toString();
				        if(!"".equals(text) && text!=null){
				        	// hasSearch is set in onPreExecute and cleared in onPostExecute, so a
				        	// search action made while a query runs is consumed but starts
				        	// nothing.
				        	if(!hasSearch){
				        		new AsyncTask<Object,Void,List<Map<String,Object>>>(){
				        			@Override
				        			protected List<Map<String, Object>> doInBackground(
				        					Object... params) {
				        				return lineService.findLine(text);
				        			}
				        			@Override
				        			protected void onPreExecute() {
				        				hasSearch= true;
				        				super.onPreExecute();
				        			}
				        			@Override
				        			protected void onPostExecute(List<Map<String, Object>> result) {
				        				// Clearing then filling the shared list keeps the adapter
				        				// pointed at the same instance.
				        				data.clear();
				        				data.addAll(result);
				        				lineAdapter.notifyDataSetChanged();
				        				// data is never null here; the no-results text shows only
				        				// when the query returned zero rows.
				        				if(data==null || data.size()==0){
				        					LineActivity.this.result.setVisibility(View.VISIBLE);
				        				}else{
				        					LineActivity.this.result.setVisibility(View.GONE);
				        				}
				        				hasSearch= false;
				        				super.onPostExecute(result);
				        			}
				        		}.execute();
				        	} 
				        }else{ 
				        	data.clear();
				        	// Unlike the initial load, this reload queries on the main thread
				        	// before the adapter is notified.
				        	data.addAll(lineService.listLineByType(2));
			        		lineAdapter.notifyDataSetChanged();
			        		LineActivity.this.result.setVisibility(View.GONE);
				        }
			        // Returning true consumes the search action whether or not a query started.
			        return true;
			    }
			    return false;
			}  
		  });
		list.setAdapter(lineAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int position,
					long id) {
				// Each row map must hold an Integer under "id" and a non-null "lineNo"; another
				// type throws a ClassCastException, and a missing lineNo throws a
				// NullPointerException.
				Map<String,Object> map = data.get(position);
				Intent intent = new Intent(LineActivity.this,LineDetailActivity.class);
				intent.putExtra("lineId", (Integer)map.get("id"));
				intent.putExtra("lineNo", map.get("lineNo").toString());
				startActivity(intent);
			}
		});
		//线路或公交切换
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//获取2个布局的高度
				final int line_height = search_line_lay.getHeight(); 
				final int name_height = search_name_lay.getHeight();
				if(search_line_lay.getVisibility()==View.VISIBLE){
					// Hiding slides the panel up by the height difference: with line_height 200
					// and name_height 80 it moves from 0 to -120 px over 300 ms.
					translateAnimation = new TranslateAnimation( 
						    Animation.ABSOLUTE, 0.0f,
						    Animation.ABSOLUTE, 0.0f,
						    Animation.ABSOLUTE, 0.0f,
						    Animation.ABSOLUTE, 0.0f-(line_height - name_height)
						 );
					translateAnimation.setDuration(300);
					search_line_lay.setVisibility(View.GONE);
				}else{
					// Showing starts the panel one full height above and slides it to 0; the list
					// gets the same animation so it moves down with the panel.
					translateAnimation = new TranslateAnimation( 
						    Animation.ABSOLUTE, 0.0f,
						    Animation.ABSOLUTE, 0.0f,
						    Animation.ABSOLUTE, 0.0f-line_height,
						    Animation.ABSOLUTE, 0.0f
						); 
					translateAnimation.setDuration(300);
					search_line_lay.setVisibility(View.VISIBLE);
					list.setAnimation(translateAnimation);
				}
				search_line_lay.setAnimation(translateAnimation);
				// The background is chosen from the old value of current, then current is
				// inverted.
				v.setBackgroundResource(current ?R.drawable.btn_right_search : R.drawable.btn_line);
				current = current ? false : true; 
			}
		});
		
		//切换公交上下班
		btn_change.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Swapping the texts triggers both TextWatchers and hides both markers, so the
				// branch below re-shows only the marker that matches the new isUp.
				String temp = etx_start.getText().toString();
				etx_start.setText(etx_end.getText());
				etx_end.setText(temp);
				// With isUp true the start field carries the location marker and the end text is
				// sent as the destination; with false the roles swap.
				isUp = !isUp;
				if(!isUp){
					img_location1.setVisibility(View.GONE);
					if(lat!=0){
						img_location2.setVisibility(View.VISIBLE);
					}
				}else{
					img_location2.setVisibility(View.GONE);
					if(lat!=0){
						img_location1.setVisibility(View.VISIBLE);
					} 
				}
			}
		});
		//删除公交起始
		btn_delloc1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LineActivity.this.del(true);
			}
		});
		//删除公交终点
		btn_delloc2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LineActivity.this.del(false);
			}
		});
		//点击显示当前位置
		btn_showloc1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show(false,v);
			}
		});
		btn_showloc2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				show(true,v);
			} 
		});
	}
	/**
	 * 显示当前位置
	 * @param isShow
	 */
	private void show(boolean isShow,View view){
		// Hides the pressed show button; isShow true puts the marker on the end field, false on
		// the start field, and only when a fix exists.
		view.setVisibility(View.GONE);
		if(isShow){
			img_location1.setVisibility(View.GONE);
			if(lat!=0)img_location2.setVisibility(View.VISIBLE);
		}else{
			img_location2.setVisibility(View.GONE);
			if(lat!=0)img_location1.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 切换
	 * @param isLocation
	 * @param hasFocus
	 */
	private void change(boolean isLocation,boolean hasFocus){
		// isLocation true means the start field gained focus: its clear button and a blue marker
		// with white text appear, and the end field's clear button hides.
		if(isLocation){
			btn_delloc2.setVisibility(View.GONE);
			//如果获取焦点，显示清除按钮
			btn_delloc1.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			img_location1.setBackgroundResource(hasFocus? R.color.blue:android.R.color.transparent);
			img_location1.setTextColor(getResources().getColor(hasFocus? android.R.color.white:android.R.color.transparent));
		}else{
			btn_delloc1.setVisibility(View.GONE);
			btn_delloc2.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
			// When the end field takes focus, a visible start marker drops to blue text on a
			// transparent background, and the end marker turns blue with white text.
			if(img_location1.getVisibility()==View.VISIBLE){
				img_location1.setBackgroundResource(android.R.color.transparent);
				img_location1.setTextColor(getResources().getColor(R.color.blue));
			}
			img_location2.setBackgroundResource(hasFocus? R.color.blue:android.R.color.transparent);
			img_location2.setTextColor(getResources().getColor(hasFocus? android.R.color.white:R.color.blue));
		}
	}
	/**
	 * 删除
	 * @param isLocation
	 */
	private void del(boolean isLocation){
		//上班，点击,删除起点
		if(this.isUp){ 
			// In isUp mode the start field holds the location, so clearing it hides the marker and
			// offers btn_showloc1 to bring it back, while clearing the end field wipes its text;
			// the else branch mirrors this for the other direction.
			if(isLocation){
				// Resets left padding to the tip width and zeroes top, right and bottom padding.
				etx_start.setPadding(paddLeft, 0, 0, 0);
				img_location1.setVisibility(View.GONE);
				btn_delloc1.setVisibility(View.GONE);
				//显示按钮
				btn_showloc1.setVisibility(View.VISIBLE);
			}else{
				etx_end.setPadding(paddLeft, 0, 0, 0);
				img_location2.setVisibility(View.GONE);
				btn_delloc2.setVisibility(View.GONE);
				btn_showloc2.setVisibility(View.GONE);
				etx_end.setText("");
			}
		}else{
			if(isLocation){
				etx_start.setPadding(paddLeft, 0, 0, 0);
				img_location1.setVisibility(View.GONE);
				btn_delloc1.setVisibility(View.GONE);
				btn_showloc1.setVisibility(View.GONE);
				etx_start.setText("");
			}else{
				etx_end.setPadding(paddLeft, 0, 0, 0);
				img_location2.setVisibility(View.GONE);
				btn_delloc2.setVisibility(View.GONE);
				btn_showloc2.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * 查询公交
	 * @param v
	 * @return
	 */
	private boolean doSearch(TextView v){
		// Hides the keyboard and launches SearchLineActivity with lat/lng (0 without a fix), the
		// destination chosen by isUp, and isUp; any exception returns false, so the editor action
		// is not consumed.
		try{ 
		     InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		     imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		     Intent intent = new Intent(LineActivity.this,SearchLineActivity.class);
		     intent.putExtra("lat", lat);
		     intent.putExtra("lng", lng);
		     intent.putExtra("city", isUp ? etx_end.getText().toString() : etx_start.getText().toString());
		     intent.putExtra("isUp", isUp);
		     startActivity(intent);
		     return true;
	    }catch(Exception e){
	    	return false;
	    }
	}

	/**
	 * Opens the analytics session; onPause closes it, so the two must stay paired.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {  
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
