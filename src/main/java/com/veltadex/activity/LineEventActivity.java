/*
 * Shows the events of one line either as a paged list or as overlays on a map, switching between
 * the two with the map button. Events live in the shared LinkedList data, which is also what
 * EventAdapter displays, and every loader changes that list in place. Pull-to-refresh runs
 * EventRefreshTask, which fetches updates and puts them at the head of the list, and the footer
 * runs EventMoreTask, which adds the next page at the tail. The type and level popups set the
 * eventType and level filters, then reload the first page or redraw the map depending on current.
 * Map drawing runs drawLine, then drawPoint, then a GPS fix.
 */
package com.veltadex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.gps.GpsTask;
import com.veltadex.gps.GpsTaskCallBack;
import com.veltadex.pojo.LineEvent;
import com.veltadex.service.LineEventService;
import com.veltadex.service.LinePointService;
import com.veltadex.utils.Constant;
import com.veltadex.view.EventAdapter;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PopAdapter;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.RefreshListView;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LineEventActivity extends MapActivity {
	RefreshListView listView;
	EventAdapter eventAdapter;
	TextView title;
	TextView event_tip;
	Button btn_back, btn_event_type, btn_event_level, btn_map;
	ProgressBar moreProgress;
	View tipView, footer;

	PopupWindow eventTypePop, eventLevelPop;
	LineEventService lineEventService = new LineEventService(this);
	LinePointService linePointService = new LinePointService(this);
	MapView mapView;
	MapController mapController;
	/**
	 * The same list instance is shared by the adapter, both tasks and both popups, so it is only
	 * ever cleared and refilled, never reassigned.
	 */
	LinkedList<Map<String, Object>> data;
	/**
	 * The values of lineId, parentId and type come from the intent extras and default to 0 when
	 * absent. level stays 0 until an entry is picked in the level popup.
	 */
	int lineId, parentId, type, level;
	String eventType;
	boolean province;
	List<String> leveldata = new ArrayList<String>();
	/**
	 * Route points cached by drawLine after the first load, so later redraws skip the service
	 * call.
	 */
	List<GeoPoint> lines;
	boolean current = true;// true: list shown, false: map shown

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line_event);
		findView();
	}

	private void findView() {
		listView = (RefreshListView) findViewById(R.id.pull_to_refresh_list);
		mapView = (MapView) findViewById(R.id.event_map);
		event_tip = (TextView) findViewById(R.id.event_tip);
		title = (TextView) findViewById(R.id.list_title);
		title.setText(getResources().getString(R.string.event_title));
		btn_back = (Button) findViewById(R.id.list_back);
		btn_event_type = (Button) findViewById(R.id.line_event_type);
		btn_event_level = (Button) findViewById(R.id.line_event_level);
		btn_map = (Button) findViewById(R.id.btn_map);

		// load defaults to true, so the initial refresh at the end of this method runs unless the
		// caller passes false.
		boolean load = getIntent().getBooleanExtra("load", true);
		province = getIntent().getBooleanExtra("province", false);
		lineId = getIntent().getIntExtra("lineId", 0);
		parentId = getIntent().getIntExtra("parentId", 0);
		type = getIntent().getIntExtra("type", 0);

		// First page: offset 0, 20 rows, with level still 0 and eventType still null because no
		// filter has been picked yet.
		data = lineEventService.listLineEvent(lineId, level, province, eventType,
				0, 20);

		eventAdapter = new EventAdapter(this, data);
		listView.setAdapter(eventAdapter);
		listView.setOnRefreshListener(new RefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new EventRefreshTask().execute();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				// The click position is shifted down by one before it indexes data, so position 3
				// opens data.get(2).
				position = position - 1;
				if (position < data.size() && data.size() != 0) {
					try {
						Map<String, Object> event = data.get(position);
						Intent intent = new Intent(LineEventActivity.this,
								LineEventDetailActivity.class);
						intent.putExtra("province", province);
						// Both ids are sent as strings, using String.valueOf on the id taken from
						// the event map.
						intent.putExtra("NOTIFICATION_EID",
								String.valueOf(event.get("id")));
						intent.putExtra("NOTIFICATION_LID",
								String.valueOf(lineId));
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		btn_event_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Highlights only the type tab; the popup's dismiss listener clears the highlight
				// again.
				changeBg(true, false);
				// Builds the popup only on the first click; later clicks reuse it and just toggle
				// whether it is showing.
				initEventTypePop();
				if (!eventTypePop.isShowing()) {
					eventTypePop.showAsDropDown(view, 0, 0);
				} else
					eventTypePop.dismiss();
			}

		});

		btn_event_level.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeBg(false, true);
				initEventLevelPop(leveldata);
				if (!eventLevelPop.isShowing()) {
					eventLevelPop.showAsDropDown(view, 0, 0);
				} else
					eventLevelPop.dismiss();
			}

		});
		btn_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The icon shows the mode the next click leads to: while the list is shown
				// (current true), the button becomes btn_list.
				view.setBackgroundResource(current ? R.drawable.btn_list
						: R.drawable.btn_right_map);
				if (!current) {
					mapView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.GONE);
					mapView.setVisibility(View.VISIBLE);
					// Map setup runs only on the first switch to the map. tipView is inflated
					// here, and drawPoint needs it before it runs.
					if (mapController == null) {
						mapController = mapView.getController();
						mapView.setStreetView(false);
						mapView.setSatellite(false);
						mapView.setEnabled(true);
						mapView.setClickable(true);
						mapController.setZoom(8);

						tipView = getLayoutInflater().inflate(
								R.layout.tab_location_tip, null);
						mapView.addView(tipView, new MapView.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, null,
								MapView.LayoutParams.BOTTOM_CENTER));
						tipView.setVisibility(View.GONE);
					}

					// Every switch to the map clears all overlays and rebuilds them with the
					// current filters.
					drawLine(mapView, mapController, lineId, eventType, level);
				}
				// The mode is flipped only after the views are swapped, so the branch above reads
				// the mode being left.
				current = !current;
			}
		});

		// A refresh is forced when the caller asks for one or when the first page is empty.
		// Otherwise only the empty tip and footer are updated, and a different analytics event is
		// sent.
		if (load || data == null || data.size() <= 0) {
			listView.onRefresh();
			MobclickAgent.onEvent(this, "e216");
		} else {
			updateTip();
			MobclickAgent.onEvent(this, "e217");
		}

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	/**
	 * Pulls updates for the line from the service, then reads back as many rows as the update
	 * returned. It sorts them by ascending id and puts them at the head of data on the UI thread.
	 */
	private class EventRefreshTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... voids) {
			LinkedList<Map<String, Object>> more = null;
			try {
				List<LineEvent> list = lineEventService.updateLineEvent(
						lineId, parentId, type, 1, true);
				// With no updates, the read-back is skipped and null is returned, so nothing is
				// inserted.
				if (list != null && list.size() > 0) {
					more = lineEventService.listLineEvent(lineId, level,
							province, eventType,
							0, list.size());

					if (more != null) {
						Collections.sort(more,
								new Comparator<Map<String, Object>>() {
									public int compare(Map<String, Object> o1,
											Map<String, Object> o2) {
										try {
											Integer i1 = (Integer) o1.get("id"), i2 = (Integer) o2
													.get("id");
											// Ids that cannot be cast to Integer throw inside the
											// try, and the pair is then treated as equal by
											// returning 0.
											return i1 > i2 ? 1 : -1;
										} catch (Exception e) {
										}
										return 0;
									}
								});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result, either from no updates or from a caught failure, makes onPostExecute
			// skip the insertion but still finish the refresh.
			return more;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> more) {
			if (more != null) {
				for (Map<String, Object> map : more) {
					// Each addFirst puts the item in front of the last one, so sorted ids 5, 7, 9
					// end up at the head as 9, 7, 5.
					data.addFirst(map);
				}
			}
			
			updateTip();
			// Ends the pull-to-refresh state whether or not any rows were added.
			listView.onRefreshComplete();

			// Announces the change with this literal action string and no receiver permission.
			sendBroadcast(
					new Intent("Intent.ACTION_EVENT_CHANGE"), null);
			super.onPostExecute(more);
		}
	}

	/**
	 * Loads the next page of up to 20 rows with the current filters and adds it to the end of
	 * data.
	 */
	private class EventMoreTask extends
			AsyncTask<Void, Void, LinkedList<Map<String, Object>>> {
		@Override
		protected LinkedList<Map<String, Object>> doInBackground(Void... voids) {
			LinkedList<Map<String, Object>> more = null;
			try {
				// getCount includes header and footer rows. Subtracting 2 gives the next offset
				// when one of each is present: 22 rows counted gives offset 20.
				more = lineEventService.listLineEvent(lineId, level, province,
						eventType, listView.getCount() - 2, 20);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return more;
		}

		@Override
		protected void onPreExecute() {
			// moreProgress is assigned by findFooter(false), which creates the only footer whose
			// click starts this task.
			moreProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(LinkedList<Map<String, Object>> more) {
			moreProgress.setVisibility(View.GONE);
			if (more != null) {
				for (Map<String, Object> map : more) {
					data.addLast(map);
				}
			}
			// The old footer is always swapped out. A page shorter than 20 rows, or a null result,
			// gets the no-more footer, which has no click handler.
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footer);
			}
			footer = findFooter(more == null || more.size() < 20);
			listView.addFooterView(footer);
			eventAdapter.notifyDataSetChanged();
			super.onPostExecute(more);
		}
	}

	/**
	 * Builds a fresh footer each call. With all true it shows the no_more text and leaves
	 * moreProgress untouched. Otherwise it binds moreProgress to this footer and makes the text
	 * start EventMoreTask.
	 */
	private View findFooter(final boolean all) {
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.pull_to_load_more, null);
		TextView more = (TextView) footerView
				.findViewById(R.id.pull_to_load_more);
		if (all)
			more.setText(getResources().getString(R.string.no_more));
		else {
			moreProgress = (ProgressBar) footerView
					.findViewById(R.id.pull_to_more_progress);
			more.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new EventMoreTask().execute();
				}
			});
		}
		return footerView;
	}

	/**
	 * Each flag picks the hover or the plain background for its own tab, so (false, false) resets
	 * both.
	 */
	private void changeBg(boolean eventType, boolean eventLevel) {
		btn_event_type.setBackgroundResource(eventType ? R.drawable.tab_2a_hover
				: R.drawable.tab_left);
		btn_event_level.setBackgroundResource(eventLevel ? R.drawable.tab_2b_hover
				: R.drawable.tab_right);
	}

	/**
	 * Shows the empty tip when data is empty. Otherwise it adds a load-more footer only if none is
	 * attached and a full page exists: 20 rows add one, 19 rows do not.
	 */
	public void updateTip() {
		if (data.size() <= 0)
			event_tip.setVisibility(View.VISIBLE);
		else {
			event_tip.setVisibility(View.GONE);

			if (listView.getFooterViewsCount() <= 0 && data.size() >= 20) {
				footer = findFooter(false);
				listView.addFooterView(footer);
			}
		}
	}

	/**
	 * Built lazily once; the entries come from the map returned by Constant.getEMap, in its
	 * iteration order. The list is capped at half the screen height (1920 px gives 960), and the
	 * popup spans the full screen width and takes focus.
	 */
	protected void initEventTypePop() {
		if (eventTypePop == null) {
			final List<Map.Entry<String, String>> eventData = new ArrayList<Map.Entry<String, String>>(
					Constant.getEMap().entrySet());
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			int envHeight = wm.getDefaultDisplay().getHeight();
			ViewGroup popupWindow_view = (ViewGroup) getLayoutInflater()
					.inflate(R.layout.line_event_pop, null, true);
			ListView poplistView = (ListView) popupWindow_view
					.findViewById(R.id.list);
			PopAdapter popadapter = new PopAdapter(this, R.layout.line_event_pop,
					"accident", eventData);
			poplistView.setAdapter(popadapter);
			ViewGroup.LayoutParams params = poplistView.getLayoutParams();
			params.height = envHeight / 2;
			poplistView.setLayoutParams(params);
			poplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The entry key itself becomes both the filter value and the button label.
					eventType = eventData.get(position).getKey();
					btn_event_type.setText(eventType);
					if (current) {
						LinkedList<Map<String, Object>> update = lineEventService
								.listLineEvent(lineId, level, province,
										eventType, 0, 20);
						// Refilled in place so the adapter, which holds this same list, sees the
						// new rows after notifyDataSetChanged.
						data.clear();
						if (update != null)
							data.addAll(update);

						if (listView.getFooterViewsCount() > 0) {
							listView.removeFooterView(footer);
						}
						// A full page of 20 gets a load-more footer. The no-more footer is added
						// only when a footer is still counted after the removal above.
						if (update != null && update.size() >= 20) {
							footer = findFooter(false);
							listView.addFooterView(footer);
						} else if (listView.getFooterViewsCount() > 0) {
							footer = findFooter(true);
							listView.addFooterView(footer);
						}
						eventAdapter.notifyDataSetChanged();
						listView.onRefreshComplete();
					} else
						drawLine(mapView, mapController, lineId, eventType,
								level);
					eventTypePop.dismiss();
				}
			});

			eventTypePop = new PopupWindow(popupWindow_view,
					wm.getDefaultDisplay().getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);

			// Slides the content from a 2 px vertical offset to 0 over 500 ms.
			TranslateAnimation translateAnimation = new TranslateAnimation(0,
					0, 2, 0);
			popupWindow_view.setAnimation(translateAnimation);
			translateAnimation.setDuration(500);
			// A background drawable is set because a PopupWindow on these Android versions
			// dismisses on outside touches and back only when it has one.
			eventTypePop.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
			// Dismissal resets both tab backgrounds that changeBg highlighted when the popup was
			// opened.
			eventTypePop
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							changeBg(false, false);
						}
					});
		}
	}

	/**
	 * Same flow as the type popup, but the filter is the clicked position, so picking the third
	 * entry of Constant.getLMap sets level to 2. The entry key is only used as the button label.
	 * The list height is not capped here.
	 */
	protected void initEventLevelPop(final List<String> eventData) {
		if (eventLevelPop == null) {
			View popupWindow_view = getLayoutInflater().inflate(
					R.layout.line_event_pop, null, false);
			ListView poplistView = (ListView) popupWindow_view
					.findViewById(R.id.list);
			final List<Map.Entry<String, String>> levelData = new ArrayList<Map.Entry<String, String>>(
					Constant.getLMap().entrySet());

			PopAdapter popadapter = new PopAdapter(this, R.layout.line_event_pop,
					"level", levelData);

			poplistView.setAdapter(popadapter);
			poplistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					level = position;
					btn_event_level.setText(levelData.get(position).getKey());
					if (current) {

						LinkedList<Map<String, Object>> update = lineEventService
								.listLineEvent(lineId, level, province,
										eventType, 0, 20);

						data.clear();
						if (update != null)
							data.addAll(update);

						if (listView.getFooterViewsCount() > 0) {
							listView.removeFooterView(footer);
						}

						if (update != null && update.size() >= 20) {
							footer = findFooter(false);
							listView.addFooterView(footer);
						} else if (listView.getFooterViewsCount() > 0) {
							footer = findFooter(true);
							listView.addFooterView(footer);
						}
						eventAdapter.notifyDataSetChanged();
					} else
						drawLine(mapView, mapController, lineId, eventType,
								level);
					eventLevelPop.dismiss();

				}
			});

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			eventLevelPop = new PopupWindow(popupWindow_view,
					wm.getDefaultDisplay().getWidth(),
					ViewGroup.LayoutParams.WRAP_CONTENT, true);

			TranslateAnimation translateAnimation = new TranslateAnimation(0,
					0, 2, 0);
			popupWindow_view.setAnimation(translateAnimation);
			translateAnimation.setDuration(500);

			eventLevelPop.setBackgroundDrawable(getResources().getDrawable(
					android.R.color.transparent));
			eventLevelPop
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						public void onDismiss() {
							changeBg(false, false);
						}
					});
		}
	}

	/**
	 * findOverlayItem returns an array whose element 0 is the event overlay items and element 1 a
	 * second list handed to EventOverlay. The overlay is appended last so it draws above the route
	 * line. A GPS task then adds a position marker; a timeout leaves the map unchanged.
	 */
	private void drawPoint(final MapView mapView, final MapController mapController,
			int lineId, String eventType, int level) {
		Object[] obj = lineEventService.findOverlayItem(lineId, eventType,
				level);
		List<OverlayItem> points = (List<OverlayItem>) obj[0];
		mapView.getOverlays().add(
				mapView.getOverlays().size(),
				new EventOverlay(this, mapView, tipView, points,
						((List) obj[1]),
						this.getResources().getDrawable(R.drawable.map_service1), lineId,0));
		mapView.invalidate();
		tipView.setVisibility(View.GONE);
		// mark the current position once a GPS fix arrives
		new GpsTask(this, new GpsTaskCallBack() {
			@Override
			public void gpsConnectedTimeOut() {
			}

			@Override
			public void gpsConnected(GpsTask.GpsData local) {
				if (local != null) {
					// Degrees are scaled by 1E6 and truncated to int, so a latitude of 31.2304
					// becomes 31230400.
					GeoPoint geoPoint = new GeoPoint((int) (local.getLatitude() * 1E6), (int) (local.getLongitude() * 1E6));
					mapView.getOverlays().add(
							mapView.getOverlays().size(),
							new PositionOverlay(geoPoint, LineEventActivity.this, R.drawable.mark));
					mapController.animateTo(geoPoint);
					mapView.invalidate();
				}
			}
		}, 1000).execute();
	}

	/**
	 * Clears every overlay first so repeated calls do not stack copies. Route points are loaded
	 * off the UI thread and the route overlay is added. drawPoint is called only after that, which
	 * keeps the event and position overlays above the route.
	 */
	public void drawLine(final MapView mapView,
			final MapController mapController, final int lineId,
			final String eventType, final int level) {
		mapView.getOverlays().clear();
		new AsyncTask<Object, Void, List<GeoPoint>>() {
			@Override
			protected List<GeoPoint> doInBackground(Object... objects) {
				// The route is fetched once per activity, with 4 as the service's second argument,
				// and reused on later redraws, even when the filters change.
				if (lines == null) {
					lines = linePointService.findLinePointLineId(lineId, 4);
				}

				return lines;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(List<GeoPoint> points) {
				mapView.getOverlays().add(
						new LineOverlay(LineEventActivity.this, points));
				mapView.invalidate();
				drawPoint(mapView, mapController, lineId, eventType, level);

				super.onPostExecute(points);
			}

		}.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library sees a session for each visible period.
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
		// Dismisses any popup still showing so its window does not outlive the activity.
		if (eventTypePop != null && eventTypePop.isShowing()) {
			eventTypePop.dismiss();
		}
		if (eventLevelPop != null && eventLevelPop.isShowing()) {
			eventLevelPop.dismiss();
		}
		
	}

	/**
	 * Required by MapActivity; no route is displayed here, so false is returned.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
