/*
 * Shows one traffic event for a road line and lets the user step to neighbouring events, see them
 * on a map and hear their traffic tip read aloud. onCreate reads the event and line ids from the
 * intent, builds a single content page inside a ViewFlipper and starts LoadTask. LoadTask finds
 * the event locally or fetches and saves it from the server, and looks up the neighbour ids. Its
 * onPostExecute calls setText, which fills the views, sets the prev/next buttons and calls
 * drawLine for the route and marker. Buttons and horizontal flings set eventId and rerun LoadTask,
 * while the iFlytek synthesizer callbacks keep mPercentForPlaying and pause in step with the play
 * button.
 */
package com.veltadex.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veltadex.R;
import com.veltadex.pojo.Line;
import com.veltadex.pojo.LineEvent;
import com.veltadex.service.LineEventService;
import com.veltadex.service.LinePointService;
import com.veltadex.service.LineService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.ServerPointOverlay;
import com.veltadex.view.ShareClickListener;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.mobclick.android.MobclickAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LineEventDetailActivity extends MapActivity implements
		OnGestureListener, SynthesizerPlayerListener {
	IWXAPI api;
	ViewFlipper viewFlipper;
	Button btn_back, btn_share, btn_prev, btn_next, btn_change_map;
	TextView detail_title, detail_pubTime, detail_blockSections,
			detail_trafficTip, detail_referer;
	View view, tipView;
	GestureDetector detector;
	LinePointService linePointService = new LinePointService(this);
	LineEventService eventService = new LineEventService(this);
	LineService lineService = new LineService(this);
	List<GeoPoint> lines;
	/**
	 * eventId is the event shown or being loaded, and prev and next hold the neighbour ids, with 0
	 * meaning there is none. height keeps the map container's height from the layout so the zoom
	 * toggle can restore it.
	 */
	int eventId = 0, lineId = 0, prev, next, height;
	/**
	 * province is passed unchanged to the neighbour query. change is true while the map fills the
	 * page. pause is true while speech is paused or after it has ended.
	 */
	boolean province = false, change, pause;
	/**
	 * Text handed to the synthesizer: the traffic tip of the event last passed to setText.
	 */
	private String source;
	LineEvent lineEvent;
	Line line;
	MapView mapView;
	MapController mapController;
	RelativeLayout map_lay, event_play;
	private SynthesizerPlayer mSynthesizerPlayer;
	private int mPercentForBuffering = 0;
	/**
	 * Nonzero once playback has reported progress. It goes back to 0 in onEnd and when a new load
	 * starts, and synthetizeInSilence uses it to choose between toggling pause and starting fresh.
	 */
	private int mPercentForPlaying = 0;
	ProgressBar cache;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tab_line_event_detail);
		viewFlipper = (ViewFlipper) findViewById(R.id.event_view);
		btn_share = (Button) findViewById(R.id.event_detail_share);
		btn_prev = (Button) findViewById(R.id.btn_prev);
		btn_next = (Button) findViewById(R.id.btn_next);
		detector = new GestureDetector(this);
		btn_back = (Button) findViewById(R.id.btn_back);
		detail_title = (TextView) findViewById(R.id.event_detail_title);
		tipView = getLayoutInflater().inflate(R.layout.tab_location_tip, null);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		Intent intent = getIntent();
		String eId = intent.getStringExtra("NOTIFICATION_EID");
		String lId = intent.getStringExtra("NOTIFICATION_LID");
		province = intent.getBooleanExtra("province", false);
		// Both extras must hold numeric strings. A missing or non-numeric value makes
		// Integer.valueOf throw, and onCreate fails.
		eventId = Integer.valueOf(eId);
		lineId = Integer.valueOf(lId);
		btn_share.setOnClickListener(new ShareClickListener(this, null));
		// initView attaches listeners to btn_back, btn_prev and btn_next, so those must already be
		// found above. It also creates view, which the next line adds.
		initView();
		// The flipper only ever holds this one child, so showNext and showPrevious wrap around to
		// the same view. Flipping just plays the animations while LoadTask refills the fields.
		viewFlipper.addView(view);
		new LoadTask().execute();
	}

	private void initView() {
		view = LayoutInflater.from(this).inflate(
				R.layout.tab_line_event_content, null);
		detail_blockSections = (TextView) view
				.findViewById(R.id.event_detail_blockSections);
		detail_pubTime = (TextView) view
				.findViewById(R.id.event_detail_pubTime);
		detail_trafficTip = (TextView) view
				.findViewById(R.id.event_detail_trafficTip);
		detail_referer = (TextView) view.findViewById(R.id.event_detail_referer);
		btn_change_map = (Button) view.findViewById(R.id.btn_change_map);
		map_lay = (RelativeLayout) view.findViewById(R.id.map_lay);
		mapView = (com.amap.mapapi.map.MapView) view.findViewById(R.id.event_map);
		// tipView is placed at the bottom centre of the map and starts hidden.
		mapView.addView(tipView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		tipView.setVisibility(View.GONE);
		mapView = (MapView) view.findViewById(R.id.event_map);
		mapView.setStreetView(false);
		mapView.setSatellite(false);
		mapView.setEnabled(true);
		mapView.setClickable(true);
		LayoutParams params = map_lay.getLayoutParams();
		// Read once, before any toggle, so it is the layout's original height.
		height = params.height;
		event_play = (RelativeLayout) view.findViewById(R.id.event_play);
		cache = (ProgressBar) view.findViewById(R.id.cache_progress);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		event_play.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				synthetizeInSilence();
			}
		});
		btn_prev.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When prev is 0, setText has disabled this button. A click stores the neighbour
				// id and reloads before animating.
				eventId = prev;
				new LoadTask().execute();
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						LineEventDetailActivity.this, R.anim.push_right_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						LineEventDetailActivity.this, R.anim.push_right_out));
				viewFlipper.showPrevious();
			}
		});
		btn_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				eventId = next;
				new LoadTask().execute();
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						LineEventDetailActivity.this, R.anim.push_left_in));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						LineEventDetailActivity.this, R.anim.push_left_out));
				viewFlipper.showNext();
			}
		});
		btn_change_map.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutParams params = map_lay.getLayoutParams();
				// For example, the first click sees change false, so the map fills its parent and
				// shows the amplify2 icon. The second click restores the saved height and the
				// amplify icon.
				if (!change) {
					params.height = LayoutParams.FILL_PARENT;
					v.setBackgroundResource(R.drawable.amplify2);
				} else {
					params.height = height;
					v.setBackgroundResource(R.drawable.amplify);
				}
				map_lay.setLayoutParams(params);
				change = !change;
			}
		});
	}

	private void autoPlay() {
		// Speech starts on its own only when Util.getAutoRead allows it; otherwise the user taps
		// event_play.
		if (Util.getAutoRead(this))
			synthetizeInSilence();
	}

	/**
	 * Loads the event named by eventId off the UI thread, then shows it. Each navigation starts a
	 * new instance.
	 */
	class LoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// When eventId is 0 nothing is loaded, so lineEvent, prev and next keep their values
			// from the previous load.
			if (eventId != 0) {
				lineEvent = eventService.find(eventId);
				if (lineEvent != null) {
					line = lineService.find(lineEvent.getLineId());
					// Both neighbour lookups use the intent's lineId and this event's pubTime:
					// flag 1 fills next and flag 0 fills prev.
					next = eventService.findOrderEventId(lineId,
							lineEvent.getPubTime(), province, 1);
					prev = eventService.findOrderEventId(lineId,
							lineEvent.getPubTime(), province, 0);
				} else {
					// not stored locally: fetch from the server and cache it
					try {
						Map<String, Object> map = JacksonUtil
								.readJson2Map("http://api.highway.example/i/event?id=" + eventId);
						lineEvent = JacksonUtil.json2LineEvent(map);
						if (lineEvent != null) {
							// The fetched event is tagged with the intent's lineId and the current
							// time formatted by Constant.sim before it is saved. prev and next are
							// not recomputed on this path.
							lineEvent.setLineId(lineId);
							lineEvent.setUpdateTime(Constant.sim
									.format(new Date()));
							eventService.save(lineEvent);
							line = lineService.find(lineId);
						}
					} catch (Exception e) {
						// On failure lineEvent stays null, so setText skips the text and only
						// refreshes the buttons.
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// Cancels speech from the previous event and resets the percentage, so the next tap on
			// play starts the new tip from the beginning.
			if (mSynthesizerPlayer != null) {
				mPercentForPlaying = 0;
				mSynthesizerPlayer.cancel();
				show(false);
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background work. autoPlay comes second so that
			// source already holds the new tip.
			setText(lineEvent);
			autoPlay();
			super.onPostExecute(result);
		}
	}

	private void drawLine(final int lineId, final String section, final int type,
			final double lat, final double lng) {
		// Points for the line are queried only once per activity and reused for every later event,
		// so the type and line id of the first call decide the route drawn. The marker is taken from
		// the event shown now, even if the next one is loading by the time the points arrive.
		final LineEvent event = lineEvent;
		// Fetches the route points in the background, then updates the overlays on the UI thread.
		new AsyncTask<Object, Void, List<GeoPoint>>() {
			@Override
			protected List<GeoPoint> doInBackground(Object... params) {
				if (lines == null)
					lines = linePointService.findLinePointLineId(lineId, type);
				return lines;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(List<GeoPoint> ps) {
				// The route overlay is added only while the map has no overlays, so it stays at
				// index 0 and the event marker sits after it.
				if (mapView.getOverlays().size() <= 0) {
					mapView.getOverlays().add(
							mapView.getOverlays().size(),
							new LineOverlay(LineEventDetailActivity.this, ps));
					mapView.invalidate();
				}

				// A coordinate of 0 means the event has no position, so no marker is drawn.
				if (lat != 0 && lng != 0) {
					String img = Util.getEventImg(
							event.getExceptionReason(),
							event.getLevel());
					List<OverlayItem> geoList = new ArrayList<OverlayItem>();
					// Degrees become integer microdegrees; for example, a latitude of 39.9 becomes
					// 39900000.
					GeoPoint geoPoint = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
					geoList.add(new OverlayItem(geoPoint, section, img));
					// With overlays [route, old marker] the size is 2, so index 1 is removed
					// before the new marker is added, which keeps one marker. On the first event
					// the size is 1 and nothing is removed.
					if (mapView.getOverlays().size() > 1) {
						mapView.getOverlays().remove(
								mapView.getOverlays().size() - 1);
					}
					mapView.getOverlays().add(
							mapView.getOverlays().size(),
							new ServerPointOverlay(
									LineEventDetailActivity.this, mapView,
									geoList, getResources().getDrawable(
											Util.getResId(
													LineEventDetailActivity.this,
													img))));
					mapView.invalidate();
					mapView.getController().animateTo(geoPoint);
				}
				super.onPostExecute(ps);
			}
		}.execute();
	}

	private void setText(LineEvent lineEvent) {
		if (lineEvent != null) {
			source = lineEvent.getTrafficTip();
			// line must be non-null here. LoadTask sets it from lineService.find.
			detail_title.setText(String.valueOf(line.getLineNo()) + line.getName());
			detail_pubTime.setText(getResources().getString(
					R.string.detail_pubTime)
					+ lineEvent.getPubTime());
			// An event with null or empty sections shows its exception reason instead.
			detail_blockSections.setText(lineEvent.getSections() == null
					|| "".equals(lineEvent.getSections()) ? lineEvent
					.getExceptionReason() : lineEvent.getSections());
			detail_trafficTip.setText(lineEvent.getTrafficTip());
			if (lineEvent.getReferer() != null
					&& !"".equals(lineEvent.getReferer())) {
				detail_referer.setText(getResources().getString(R.string.referer) 
						+ lineEvent.getReferer());
				detail_referer.setVisibility(View.VISIBLE);
			}else{
				detail_referer.setVisibility(View.GONE);
			}
			// A static field on ShareClickListener, overwritten by every event shown. The fields
			// are joined with '#'.
			ShareClickListener.share_text = String.valueOf(lineEvent.getPubTime()) + "#"
					+ line.getName() + "#" + lineEvent.getBlockSections() + ","
					+ lineEvent.getTrafficTip();
			double lat = lineEvent.getLatitude();
			double lng = lineEvent.getLongitude();
			if (lat != 0 && lng != 0) {
				map_lay.setVisibility(View.VISIBLE);
				// Type 4 and the intent's lineId are passed to the point query.
				drawLine(lineId, lineEvent.getBlockSections(), 4, lat, lng);
			} else {
				map_lay.setVisibility(View.GONE);
			}
		}
		// A neighbour id of 0 disables the button and swaps in the off drawable. This runs even
		// when lineEvent is null.
		btn_prev.setEnabled(prev != 0);
		btn_prev.setBackgroundDrawable(getResources().getDrawable(
				prev != 0 ? R.drawable.btn_prev_on : R.drawable.prev_off));
		btn_next.setEnabled((next != 0));
		btn_next.setBackgroundDrawable(getResources().getDrawable(
				next != 0 ? R.drawable.btn_next_on : R.drawable.next_off));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches reach the gesture detector, which calls onFling below for swipes.
		return detector.onTouchEvent(event);
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean handled = false;
		// A swipe counts only past 120 pixels. For example, going from x 400 to x 250 gives 150,
		// so the next event loads. If the target id is 0, LoadTask loads nothing.
		if (e1.getX() - e2.getX() > 120) {
			eventId = next;
			new LoadTask().execute();
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			viewFlipper.showNext();
			handled = true;
		} else if (e1.getX() - e2.getX() < -120) {
			eventId = prev;
			new LoadTask().execute();
			viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			viewFlipper.showPrevious();
			handled = true;
		}
		return handled;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports the session start and end to the analytics agent along with the activity
		// lifecycle.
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
		// The SSO handler on ShareClickListener gets every result first. Request code 0x101 then
		// closes this activity, and other codes are ignored.
		if (ShareClickListener.mSsoHandler != null)
			ShareClickListener.mSsoHandler.authorizeCallBack(requestCode,
					resultCode, data);
		switch (requestCode) {
		case 0x101:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStop() {
		if (null != mSynthesizerPlayer) {
			// Speech stops when the activity is no longer visible.
			mSynthesizerPlayer.cancel();
		}
		super.onStop();
	}

	private void synthetizeInSilence() {
		// The synthesizer is created lazily on the first play, using the app id from resources.
		if (null == mSynthesizerPlayer) {
			// 创建合成对象
			mSynthesizerPlayer = SynthesizerPlayer.createSynthesizerPlayer(
					this, "appid=" + getString(R.string.app_id));
		}
		// Nonzero progress means a reading is under way, so a tap toggles pause and resume.
		// Otherwise the current source is read from the start, with the buffering spinner shown
		// until onPlayBegin.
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
			// 开始播放
			show(true);
			mSynthesizerPlayer.playText(source, null, this);
		}
	}

	private void show(boolean buffering) {
		// Buffering shows the spinner and the cache icon. Otherwise the button shows the play icon
		// when paused and the pause icon while speaking.
		if (buffering) {
			cache.setVisibility(View.VISIBLE);
			event_play.setBackgroundResource(R.drawable.cache_on);
		} else {
			cache.setVisibility(View.GONE);
			event_play.setBackgroundResource(pause ? R.drawable.btn_play
					: R.drawable.btn_pause);
		}
	}

	public void onBufferPercent(int percent, int beginPos, int endPos) {
		mPercentForBuffering = percent;
	}

	public void onPlayBegin() {
		show(false);
	}

	public void onPlayPaused() {

	}

	public void onPlayPercent(int percent, int beginPos, int endPos) {
		// This value stays nonzero until onEnd or a new LoadTask resets it.
		mPercentForPlaying = percent;
	}

	public void onPlayResumed() {

	}

	public void onEnd(SpeechError error) {
		// Resetting the percentage makes the next tap start over. Setting pause to true makes show
		// pick the play icon.
		mPercentForPlaying = 0;
		pause = true;
		show(false);
	}
}
