/*
 * Shows the traffic events listed in the launching intent one at a time, with a map, share text
 * and optional spoken reading of each event's tip. onCreate reads two parallel id lists from the
 * intent, fetches and saves every event on a background thread, then shows the first and may start
 * reading it aloud. getView builds one content view the first time and refills it on every call
 * for the event at index i, rewiring the previous and next buttons; callers must move i before
 * calling it. Speech state is shared through mPercentForPlaying and pause: zero progress means the
 * next tap starts fresh text, otherwise a tap toggles pause and resume. When loading yields
 * nothing, the main activity is opened instead.
 */
package com.veltadex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.pojo.LineEvent;
import com.veltadex.service.LineEventService;
import com.veltadex.service.LinePointService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.ServerPointOverlay;
import com.veltadex.view.ShareClickListener;
import com.veltadex.view.TipDialog;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NotificationDetailActivity extends MapActivity implements SynthesizerPlayerListener {
	MapView mapView;
	Button btn_share, btn_prev, btn_next, btn_back, btn_change_map;
	ViewFlipper viewFlipper;
	LineEvent lineEvent;
	ArrayList<LineEvent> list;
	LineEventService eventService = new LineEventService(this);
	View view, tipView;
	TipDialog dialog = null;
	AlertDialog load = null;
	/**
	 * i is the index into list of the event on screen, and getView reads it to enable previous and
	 * next. height keeps the map container's height from the layout so the enlarge toggle can
	 * restore it.
	 */
	int i, eventId = 0, height;
	String[] shareArr;
	/**
	 * change is true while the map fills its parent. pause is true when speech is paused or
	 * stopped, and show uses it to pick the play or pause background.
	 */
	boolean change, pause;
	ArrayAdapter<String> shareAdapter;
	/**
	 * eids and lids are parallel: entry k of lids is the line id stored with the event whose id is
	 * entry k of eids.
	 */
	ArrayList<Integer> eids, lids;
	GestureDetector detector;
	MapController mapController;
	ProgressBar cache;
	RelativeLayout map_lay, event_play;
	private SynthesizerPlayer mSynthesizerPlayer;
	private String source;
	/**
	 * mPercentForPlaying is the last progress reported by the synthesizer; zero means nothing is
	 * mid-playback.
	 */
	private int mPercentForBuffering = 0, mPercentForPlaying = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_line_event_detail);
		viewFlipper = (ViewFlipper) findViewById(R.id.event_view);
		btn_share = (Button) findViewById(R.id.event_detail_share);
		btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_back = (Button) findViewById(R.id.btn_back);
		shareArr = this.getResources().getStringArray(R.array.share_item);
		shareAdapter = new ArrayAdapter<String>(this, R.layout.complete_item,
				shareArr);
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Shown while events load and dismissed in onPostExecute.
		dialog = new TipDialog(this).createDialog(R.string.loading);
		String notificationId = getIntent().getStringExtra("NOTIFICATION_ID");
		eids = getIntent()
				.getIntegerArrayListExtra("NOTIFICATION_EID");
		lids = getIntent()
				.getIntegerArrayListExtra("NOTIFICATION_LID");
		
		// 分享到第3方
		btn_share.setOnClickListener(new ShareClickListener(this, null));
		// Without NOTIFICATION_ID nothing is fetched and the flipper stays empty; the id's value
		// is only null-checked.
		if (notificationId != null) {
			new AsyncTask<Void, Void, ArrayList<LineEvent>>() {
				@Override
				protected ArrayList<LineEvent> doInBackground(Void... params) {
					ArrayList<LineEvent> events = null;
					try {
						// Each event is fetched by id, tagged with the line id at the same
						// position and the current time, saved, then collected in order. lids must
						// hold at least as many entries as eids.
						for (int i = 0; i < eids.size(); i++) {
							int id = eids.get(i);
							int lineId = lids.get(i);
							Map<String, Object> map = JacksonUtil
									.readJson2Map("http://v2.highway-info.example/i/event?id=" + id);
							LineEvent lineEvent = JacksonUtil.json2LineEvent(map);
							if (lineEvent != null) {
								lineEvent.setLineId(lineId);
								lineEvent.setUpdateTime(Constant.sim.format(new Date()));
								eventService.save(lineEvent);
								// events stays null when no event could be parsed, so an empty or
								// all-unparseable id list is handled like a failure.
								if (events == null) {
									events = new ArrayList<LineEvent>();
								}
								events.add(lineEvent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
					return events;
				}

				@Override
				protected void onPreExecute() {
					dialog.show();
					super.onPreExecute();
				}

				@Override
				protected void onPostExecute(ArrayList<LineEvent> result) {
					dialog.dismiss();
					// The first event is shown while i still holds its initial 0, then autoPlay
					// may read it.
					if (result != null) {
						list = result;
						lineEvent = list.get(0);
						viewFlipper.addView(getView(lineEvent));
						autoPlay();
					} else {
						// The toast appears only when there is no active, available network, but
						// the main activity is started on every failure.
						ConnectivityManager cm = (ConnectivityManager) NotificationDetailActivity.this
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						if (cm == null
								|| cm.getActiveNetworkInfo() == null
								|| !cm.getActiveNetworkInfo().isAvailable()) {
							Toast.makeText(NotificationDetailActivity.this,
									"未连接到网络", Toast.LENGTH_LONG).show();
						}
						startActivity(new Intent(
								NotificationDetailActivity.this,
								MainActivity.class));
					}
					super.onPostExecute(result);
				}
			}.execute();
		}
		// 活动统计
		MobclickAgent.onEvent(this, "e229");
	}
	/**
	 * Does its setup only once, guarded by mapController being null, and needs mapView to be
	 * assigned already, which getView does just before calling it. It adds a hidden tip view at
	 * the bottom centre and starts a GpsTask with 1000 as its last argument.
	 */
	private void init() {
		if (mapController == null) {
			mapController = mapView.getController();
			mapView.setStreetView(false);
			mapView.setSatellite(false);// 设置为false时为标准模式
			mapView.setEnabled(true);
			mapView.setClickable(true);
			mapController.setZoom(8);
			tipView = this.getLayoutInflater().inflate(
					R.layout.tab_location_tip, null);

			mapView.addView(tipView, new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, null,
					Gravity.CENTER | Gravity.BOTTOM));
			tipView.setVisibility(View.GONE);
			new GpsTask(NotificationDetailActivity.this, new GpsTaskCallBack() {
				@Override
				public void gpsConnected(GpsTask.GpsData local) {
					if (local != null) {
						// Degrees become the map's integer microdegrees, so a latitude of 31.2
						// becomes 31200000.
						GeoPoint geoPoint = new GeoPoint(
								(int) (local.getLatitude() * 1e6),
								(int) (local.getLongitude() * 1e6));
						mapView.getOverlays().add(
								new PositionOverlay(geoPoint,
										NotificationDetailActivity.this,
										R.drawable.mark));
						mapController.animateTo(geoPoint);
						mapView.invalidate();
					}
				}

				@Override
				public void gpsConnectedTimeOut() {
				}
			}, 1000).execute();
		}
	}

	/**
	 * The content view is inflated and wired only on the first call, and its ViewHolder is cached
	 * in the tag. Later calls reuse that same view, so the flipper always holds this one view.
	 */
	private View getView(final LineEvent lineEvent) {
		this.lineEvent = lineEvent;
		ViewHolder vh;
		if (view == null) {
			view = LayoutInflater.from(this).inflate(
					R.layout.tab_line_event_content, null);
			vh = new ViewHolder();
			vh.detail_blockSections = (TextView) view
					.findViewById(R.id.event_detail_blockSections);
			vh.detail_pubTime = (TextView) view
					.findViewById(R.id.event_detail_pubTime);
			vh.detail_trafficTip = (TextView) view
					.findViewById(R.id.event_detail_trafficTip);
			vh.detail_referer = (TextView) view
					.findViewById(R.id.event_detail_referer);
			btn_change_map = (Button) view.findViewById(R.id.btn_change_map);
			// First tap enlarges the map to fill its parent, the next restores the saved height,
			// and so on alternately.
			btn_change_map.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewGroup.LayoutParams param = map_lay.getLayoutParams();
					if (!change) {
						param.height = ViewGroup.LayoutParams.FILL_PARENT;
						v.setBackgroundResource(R.drawable.amplify2);
					} else {
						param.height = height;
						v.setBackgroundResource(R.drawable.amplify);
					}
					map_lay.setLayoutParams(param);
					change = !change;
				}
			});
			map_lay = (RelativeLayout) view.findViewById(R.id.map_lay);
			mapView = (MapView) view.findViewById(R.id.event_map);
			// Read before any toggle, so height holds the layout's own value.
			ViewGroup.LayoutParams param = map_lay.getLayoutParams();
			height = param.height;
			init();
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}
		event_play = (RelativeLayout) view.findViewById(R.id.event_play);
		cache = (ProgressBar) view.findViewById(R.id.cache_progress);
		
		// Switching events cancels current speech and resets progress, so the next play tap starts
		// the new event's text.
		if (mSynthesizerPlayer != null) {
			mPercentForPlaying = 0;
			mSynthesizerPlayer.cancel();
			pause = true;
			show(false);
		}
		getData(lineEvent, vh.detail_pubTime, vh.detail_blockSections,
				vh.detail_trafficTip, vh.detail_referer);
		// With three events and i at 0, previous is disabled and next captures list.get(1). The
		// captured event is fixed when getView runs, which is why each handler moves i before
		// calling getView again.
		if ((i - 1) >= 0) {
			final LineEvent prev = list.get(i - 1);
			btn_prev.setEnabled(true);
			btn_prev.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_prev_on));
			btn_prev.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// i goes down first so the rebuilt buttons describe the new position.
					i--;
					mPercentForPlaying = 0;				
					pause = true;
					show(false);
					viewFlipper.removeAllViews();
					viewFlipper.addView(getView(prev));
					viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							NotificationDetailActivity.this,R.anim.push_left_in));
					viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							NotificationDetailActivity.this,R.anim.push_left_out));
					viewFlipper.showPrevious();
				}
			});
		} else {
			btn_prev.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.prev_off));
			btn_prev.setEnabled(false);
		}
		if ((i + 1) < list.size()) {
			final LineEvent next = list.get(i + 1);
			btn_next.setEnabled(true);
			btn_next.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					i++;
					mPercentForPlaying = 0;
					pause = true;
					show(false);
					viewFlipper.removeAllViews();
					viewFlipper.addView(getView(next));
					viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
							NotificationDetailActivity.this,R.anim.push_right_in));
					viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
							NotificationDetailActivity.this,R.anim.push_right_out));
					viewFlipper.showNext();
				}
			});
			btn_next.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.btn_next_on));
		} else {
			btn_next.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.next_off));
			btn_next.setEnabled(false);
		}
		return view;
	}

	private void drawPoint(double latitude, double longitude, String desc) {
	}

	/**
	 * Looks up the line's points with 4 as second argument and inserts the line overlay first in
	 * the overlay list, so it is drawn before the other overlays.
	 */
	public void drawLine(MapView mapView, MapController mapController,
			int lineId, LinePointService service) {
		List<GeoPoint> geo = service.findLinePointLineId(lineId, 4);
		LineOverlay mOverlay = new LineOverlay(this, geo);
		mapView.getOverlays().add(0, mOverlay);
		mapView.invalidate();
	}

	/**
	 * Holds the current event's marker so getData can remove it before adding the next one.
	 */
	ServerPointOverlay pointOverlay;

	private void getData(LineEvent lineEvent, TextView detail_pubTime,
			TextView detail_blockSections, TextView detail_trafficTip,
			TextView detail_referer) {
		
		if (lineEvent != null) {
			// A latitude of exactly 0 is taken as no location, and the map container is hidden.
			if(lineEvent.getLatitude() != 0){
				// The icon name comes from the exception reason and level and is resolved to a
				// drawable id by name.
				String img = Util.getEventImg(lineEvent.getExceptionReason(),lineEvent.getLevel());
				GeoPoint geoPoint = new GeoPoint((int)(lineEvent.getLatitude()*1e6), (int)(lineEvent.getLongitude()*1e6));
				List<OverlayItem> geoList = new ArrayList<OverlayItem>();
				geoList.add(new OverlayItem(geoPoint,"",""));
				
				// The marker of the event shown before is replaced.
				mapView.getOverlays().remove(pointOverlay);
				pointOverlay = new ServerPointOverlay(this,mapView,geoList,getResources().getDrawable(Util.getResId(this,img)));
				mapView.getOverlays().add(pointOverlay);
				mapController.animateTo(geoPoint);
				mapView.invalidate();
				map_lay.setVisibility(View.VISIBLE);
			}else{
				map_lay.setVisibility(View.GONE);
			}
			// source is the text the synthesizer reads for this event.
			source = lineEvent.getTrafficTip();
			event_play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					synthetizeInSilence();
				}
			});
			detail_pubTime.setText(getResources().getString(
					R.string.detail_pubTime)
					+ lineEvent.getPubTime());
			detail_blockSections.setText(lineEvent.getBlockSections());
			detail_trafficTip.setText(source);
			// The referer line is shown only when the value is non-null and non-empty.
			if (lineEvent.getReferer() != null
					&& !"".equals(lineEvent.getReferer())) {
				detail_referer.setText(getResources().getString(
						R.string.referer)
						+ lineEvent.getReferer());
				detail_referer.setVisibility(View.VISIBLE);
			} else {
				detail_referer.setVisibility(View.GONE);
			}
			// Stored in a static field of ShareClickListener, so the share text follows the most
			// recently displayed event, as pubTime#blockSections,trafficTip.
			ShareClickListener.share_text = lineEvent.getPubTime() + "#"
			+ lineEvent.getBlockSections() + ","
			+ lineEvent.getTrafficTip();
		}
	}

	static class ViewHolder {
		TextView detail_pubTime, detail_blockSections, detail_trafficTip,
				detail_referer;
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

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to the share sign-in handler whenever ShareClickListener holds one.
		if (ShareClickListener.mSsoHandler != null) {
			ShareClickListener.mSsoHandler.authorizeCallBack(requestCode,
					resultCode, data);
		}
		// Request code 257 closes this screen as well.
		switch (requestCode) {
		case 257:
			finish();
			break;
		}
	}
	
	@Override
	protected void onStop() {
		// Stops any reading when the screen is no longer visible.
		if(mSynthesizerPlayer != null)
		mSynthesizerPlayer.cancel();
		super.onStop();
	}
	
	/**
	 * Reads only when the auto-read setting from Util is on.
	 */
	private void autoPlay(){
		if (Util.getAutoRead(this)) {
			synthetizeInSilence();
		}
	}
	/**
	 * Creates the synthesizer on first use with the app id string. Once playback has made
	 * progress, a tap toggles pause and resume and redraws the button. Otherwise it starts reading
	 * source from the beginning with this activity as listener, and the buffering indicator stays
	 * until onPlayBegin.
	 */
	private void synthetizeInSilence() {
		if (mSynthesizerPlayer == null) {
			// 创建合成对象
			mSynthesizerPlayer = SynthesizerPlayer.createSynthesizerPlayer(this, "appid=" + getString(R.string.app_id));
		}
		if (mPercentForPlaying != 0) {
			if (pause) {
				mSynthesizerPlayer.resume();
				pause = false;
			} else {
				mSynthesizerPlayer.pause();
				pause = true;
			}
			show(false);
		} else {
			pause = false;
			show(true);
			mSynthesizerPlayer.playText(source, null, this);
		}
	}
	/**
	 * true shows the spinner and buffering background; false hides the spinner and shows play when
	 * paused, pause while playing.
	 */
	private void show(boolean buffering) {
		if(buffering){
			cache.setVisibility(View.VISIBLE);
			event_play.setBackgroundResource(R.drawable.cache_on);
		}else{
			cache.setVisibility(View.GONE);
			event_play.setBackgroundResource(pause ? R.drawable.btn_play : R.drawable.btn_pause);
		}
	}

	@Override
	public void onBufferPercent(int percent, int beginPos, int endPos) {
		mPercentForBuffering = percent;

	}
	@Override
	public void onPlayBegin() {
		show(false);
	}
	@Override
	public void onPlayPaused() {

	}
	/**
	 * This progress is what synthetizeInSilence checks to choose between toggling and starting
	 * over.
	 */
	@Override
	public void onPlayPercent(int percent, int beginPos, int endPos) {
		mPercentForPlaying = percent;

	}
	@Override
	public void onPlayResumed() {

	}
	/**
	 * Resets to the stopped state and, if an id remains after i, advances i, shows the next event
	 * and calls autoPlay, so with auto-read on the events are read one after another until the
	 * last. The error argument is not checked, so the same advance follows a failed read.
	 */
	@Override
	public void onEnd(SpeechError arg0) {
		mPercentForPlaying = 0;		
		pause = true;
		show(false);
		if((i + 1) < eids.size()){
			int k = i + 1;
			i++;
			getView(list.get(k));
			viewFlipper.removeAllViews();
			viewFlipper.addView(getView(list.get(k)));
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
					this,R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
					this,R.anim.push_right_out));
			viewFlipper.showNext();
			autoPlay();
		}
	}

	/**
	 * Fetches and saves a single event as the onCreate loader does, returning it, or null when
	 * parsing yields none or anything throws. On success the event is added to the flipper without
	 * autoPlay; on failure it follows the same network check and main-activity path as onCreate.
	 */
	class MessageTask extends AsyncTask<Void, Void, LineEvent> {
		@Override
		protected LineEvent doInBackground(Void... params) {
			int i = 0;
			LineEvent event = null;
			try {
				// loads only the event at the current position
				int id = eids.get(NotificationDetailActivity.this.i);
				int lineId = lids.get(NotificationDetailActivity.this.i);
				Map<String, Object> map = JacksonUtil
						.readJson2Map("http://v2.highway-info.example/i/event?id=" + id);
				LineEvent lineEvent = JacksonUtil.json2LineEvent(map);
				if (lineEvent != null) {
					lineEvent.setLineId(lineId);
					lineEvent.setUpdateTime(Constant.sim.format(new Date()));
					eventService.save(lineEvent);
					if (i == 0) {
						event = lineEvent;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				event = null;
			}
			return event;
		}

		@Override
		protected void onPreExecute() {
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(LineEvent result) {
			dialog.dismiss();
			if (result != null) {
				lineEvent = result;
				viewFlipper.addView(getView(lineEvent));
			} else {
				ConnectivityManager cm = (ConnectivityManager) NotificationDetailActivity.this
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm == null || cm.getActiveNetworkInfo() == null
						|| !cm.getActiveNetworkInfo().isAvailable()) {
					Toast.makeText(NotificationDetailActivity.this, "未连接到网络",
							Toast.LENGTH_LONG).show();
				}
				startActivity(new Intent(NotificationDetailActivity.this,
						MainActivity.class));
			}
			super.onPostExecute(result);
		}
	}
}
