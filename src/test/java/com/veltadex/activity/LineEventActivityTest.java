package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.LineEventService;
import com.veltadex.view.EventOverlay;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** E: the events list of G2 (line 15), opened from LineDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class LineEventActivityTest {

	@Before
	public void host() {
		TestSupport.startHost();
	}

	/** Stores an event of line 15 as a refresh stores it. */
	static void store(int id, int level, String reason, String sections, int minutesAgo) {
		Map<String, Object> e = new HashMap<String, Object>();
		e.put("id", id);
		e.put("lineId", 15);
		e.put("provinceId", "13");
		e.put("level", level);
		e.put("exceptionReason", reason);
		e.put("sections", sections);
		e.put("trafficTip", sections + reason);
		// blockSections becomes the map marker title, so id 3 yields 京沪高速K3, as filtersByLevel
		// asserts.
		e.put("blockSections", "京沪高速K" + id);
		e.put("x", 39.5 - id / 10.0);
		e.put("y", 116.7);
		e.put("pubTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
		new LineEventService(RuntimeEnvironment.getApplication()).save(e);
	}

	/** Opens G2's detail screen, taps one of its controls and opens the events screen with the Intent it starts. */
	static LineEventActivity open(int control) {
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
				new Intent().putExtra("lineId", 15).putExtra("lineNo", "G2")).setup().get();
		TestSupport.settle();
		detail.findViewById(control).performClick();
		// The started Intent is checked to target LineEventActivity before it is reused, so a
		// control that opens another screen fails here rather than later.
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(LineEventActivity.class.getName(), intent.getComponent().getClassName());
		LineEventActivity events = Robolectric.buildActivity(LineEventActivity.class, intent).setup().get();
		TestSupport.settle();
		return events;
	}

	static ListView list(LineEventActivity a) {
		return (ListView) a.findViewById(R.id.pull_to_refresh_list);
	}

	/** The rows' first lines (sections), top to bottom. */
	static List<String> rows(LineEventActivity a) {
		ListView list = list(a);
		List<String> r = new ArrayList<String>();
		// The bounds skip header and footer views. With two events, one header and one footer, the
		// count of 4 yields positions 1 and 2, so position 1 is the first data row. Each row view
		// is built fresh from the adapter, and its text is read from the view with id
		// tab_line_event_exceptionReason.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++)
			r.add(text(list.getAdapter().getView(i, null, list), R.id.tab_line_event_exceptionReason));
		return r;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Picks a row of the filter popup that the button opens. */
	static void filter(LineEventActivity a, int button, int row) {
		a.findViewById(button).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		ListView choices = (ListView) pop.getContentView().findViewById(R.id.list);
		// A freshly built row view is passed, with the row number as both position and id, and the
		// popup has to close once the pick is made.
		choices.performItemClick(choices.getAdapter().getView(row, null, choices), row, row);
		assertFalse(pop.isShowing());
	}

	@Test
	public void browsesStoredEvents() {
		store(1, 2, "交通事故", "廊坊至天津段", 30);
		store(2, 1, "施工养护", "沧州至德州段", 10);
		LineEventActivity a = open(R.id.tab_line_detail_all);
		// Newest first: the event stored 10 minutes ago comes before the one stored 30 minutes
		// ago.
		assertEquals(Arrays.asList("沧州至德州段", "廊坊至天津段"), rows(a));
		View row = list(a).getAdapter().getView(1, null, list(a));
		assertEquals("施工养护", text(row, R.id.tab_line_event_blockSections));
		// The row's blockSections view shows the reason, and the time view shows the age relative
		// to now: stored 10 minutes ago reads 10分钟前.
		assertEquals("10分钟前", text(row, R.id.tab_line_event_time));
		// This level-1 row's colour strip uses the e_1_4 drawable.
		assertEquals(R.drawable.e_1_4, shadowOf(row.findViewById(R.id.tab_line_event_color).getBackground()).getCreatedFromResId());
		// event_tip stays hidden while stored events exist.
		assertEquals(View.GONE, a.findViewById(R.id.event_tip).getVisibility());
	}

	@Test
	public void pullToRefreshPrependsNewEventsAndTellsTheDetailScreen() {
		store(1, 1, "其他", "北京至廊坊段", 3 * 24 * 60);
		LineEventActivity a = open(R.id.tab_line_detail_all);
		assertEquals(Arrays.asList("北京至廊坊段"), rows(a));
		ListView list = list(a);
		// All three events are timed from one uptime: a down at y 10, a move to y 900 and an up
		// make the pull gesture, and settle then lets the refresh finish.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 900, 0));
		TestSupport.settle();
		// the stand-in's three G2 events (ids 1001-1003, newer than the stored one) come first, newest first
		assertEquals(Arrays.asList("济南至泰安段", "廊坊至天津段", "无锡至苏州段", "北京至廊坊段"), rows(a));
		// Any ACTION_EVENT_CHANGE sent during the test counts; it is the broadcast that makes the
		// detail screen reload its latest event in LineDetailActivityTest.
		boolean told = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			told |= "Intent.ACTION_EVENT_CHANGE".equals(i.getAction());
		assertTrue(told);
	}

	@Test
	public void loadsOlderEventsPageByPage() {
		// Ages are 100, 200 … 2500 minutes, so 路段1 is the newest and 路段25 the oldest.
		for (int id = 1; id <= 25; id++)
			store(id, 1, "其他", "路段" + id, 100 * id);
		LineEventActivity a = open(R.id.tab_line_detail_all);
		// The first page holds 20 of the 25 rows.
		assertEquals(20, rows(a).size());
		ListView list = list(a);
		// The footer is the last adapter position, and its load-more control is clicked on a
		// freshly built view.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		footer.findViewById(R.id.pull_to_load_more).performClick();
		TestSupport.settle();
		List<String> shown = rows(a);
		assertEquals(25, shown.size());
		// The five older rows, 路段21 to 路段25, are appended after the first twenty, keeping age
		// order.
		assertEquals("路段21", shown.get(20));
		assertEquals("路段25", shown.get(24));
		footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		// Once every stored row is shown, the footer text changes to no_more.
		assertEquals(a.getString(R.string.no_more), text(footer, R.id.pull_to_load_more));
	}

	@Test
	public void filtersByEventType() {
		store(1, 2, "交通事故", "廊坊至天津段", 30);
		store(2, 1, "施工养护", "沧州至德州段", 10);
		LineEventActivity a = open(R.id.tab_line_detail_all);
		// Row 8 of the type popup is the one expected to read 交通事故; the button takes that label,
		// and only the accident row remains.
		filter(a, R.id.line_event_type, 8);
		assertEquals("交通事故", ((Button) a.findViewById(R.id.line_event_type)).getText().toString());
		assertEquals(Arrays.asList("廊坊至天津段"), rows(a));
	}

	@Test
	public void filtersByLevel() {
		store(1, 1, "其他", "轻微段", 30);
		store(2, 2, "其他", "严重段", 20);
		store(3, 3, "其他", "重大段", 10);
		LineEventActivity a = open(R.id.tab_line_detail_all);
		// Row 1 of the level popup is expected to read 重大路况 and keeps only the level-3 event.
		filter(a, R.id.line_event_level, 1);
		assertEquals("重大路况", ((Button) a.findViewById(R.id.line_event_level)).getText().toString());
		assertEquals(Arrays.asList("重大段"), rows(a));
		// the map filters as the list does
		a.findViewById(R.id.btn_map).performClick();
		TestSupport.settle();
		List<String> marked = new ArrayList<String>();
		// The loop condition folds in the instanceof test, so overlays other than EventOverlay add
		// nothing, and each marker's title is an event's blockSections.
		for (Overlay o : ((MapView) a.findViewById(R.id.event_map)).getOverlays())
			for (int i = 0; o instanceof EventOverlay && i < ((EventOverlay) o).size(); i++)
				marked.add(((EventOverlay) o).getItem(i).getTitle());
		assertEquals(Arrays.asList("京沪高速K3"), marked);
	}

	@Test
	public void showsEventsOnTheMapAndOpensATappedOne() {
		// Opened from event_item with nothing stored in this test, so the map holds only the three
		// events of G2 that the refresh brings.
		LineEventActivity a = open(R.id.event_item);
		a.findViewById(R.id.btn_map).performClick();
		TestSupport.settle();
		MapView map = (MapView) a.findViewById(R.id.event_map);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertEquals(View.GONE, list(a).getVisibility());
		EventOverlay events = null;
		for (Overlay o : map.getOverlays())
			if (o instanceof EventOverlay)
				events = (EventOverlay) o;
		assertEquals(3, events.size());
		// the second newest of the stand-in's G2 events: 1002, 车流量大, level 1
		OverlayItem item = events.getItem(1);
		Point p = map.getProjection().toPixels(item.getPoint(), null);
		// The touch lands half the marker's bounds height above the projected point, as a down and
		// an up at the same spot 50 ms apart.
		int h = item.getMarker(0).getBounds().height();
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - h / 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - h / 2, 0));
		// The tip is found inside the map view as the parent of overlay_event.
		View tip = (View) map.findViewById(R.id.overlay_event).getParent();
		assertEquals(View.VISIBLE, tip.getVisibility());
		assertEquals("车流量大", text(map, R.id.tip_title));
		// The tip detail holds a full yyyy-MM-dd HH:mm:ss timestamp rather than a relative age.
		assertTrue(text(map, R.id.tip_detail).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		tip.performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(LineEventDetailActivity.class.getName(), intent.getComponent().getClassName());
		// Event and line ids travel as String extras.
		assertEquals("1002", intent.getStringExtra("NOTIFICATION_EID"));
		assertEquals("15", intent.getStringExtra("NOTIFICATION_LID"));
	}

	@Test
	public void opensATappedEvent() {
		store(7, 2, "交通事故", "廊坊至天津段", 30);
		LineEventActivity a = open(R.id.tab_line_detail_all);
		ListView list = list(a);
		// Position 1 is the first data row, which here is the only stored event, id 7.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(LineEventDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra("NOTIFICATION_EID"));
		assertEquals("15", intent.getStringExtra("NOTIFICATION_LID"));
		// The default of true makes assertFalse prove that province was put as false.
		assertFalse(intent.getBooleanExtra("province", true));
	}
}
