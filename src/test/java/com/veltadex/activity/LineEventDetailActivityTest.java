/*
 * Tests the single-event screen. The @Before method starts the host, turns the tts_read preference
 * off and saves three G2 events that are 70, 40 and 10 minutes old, so event 3 is the newest.
 * rowIntent walks from the detail screen to the all-events list, clicks a row and returns the
 * Intent that click starts; open builds the screen from that Intent and settles it. The tests
 * cover the shown texts, fetching an event that is not stored, play and pause, stepping between
 * events, enlarging the map, and sharing; posted reads, by reflection, the statuses that
 * StatusesAPI keeps in a private static list.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.LineEventService;
import com.veltadex.view.ServerPointOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.weibo.sdk.android.api.StatusesAPI;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** F: one event of G2, opened from a row of the events list. */
@RunWith(RobolectricTestRunner.class)
public class LineEventDetailActivityTest {

	@Before
	public void host() {
		TestSupport.startHost();
		// the listen test starts speech itself; the others leave it off
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tts_read", false).commit();
		// With minutesAgo = 100 - 30 × id, ids 1, 2 and 3 get 70, 40 and 10 minutes, so the list
		// shows 3, 2, 1 from the top.
		for (int id = 1; id <= 3; id++)
			store(id, 100 - 30 * id);
	}

	/** Event id of G2, near 廊坊, as a refresh stores it (event 1 without a source). */
	static void store(int id, int minutesAgo) {
		Map<String, Object> e = new HashMap<String, Object>();
		e.put("id", id);
		e.put("lineId", 15);
		e.put("provinceId", "13");
		e.put("level", 2);
		e.put("exceptionReason", "交通事故");
		e.put("sections", "路段" + id);
		e.put("trafficTip", "第" + id + "起事故，请减速");
		e.put("blockSections", "京沪高速K" + id);
		e.put("pubTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
		// x rises by 0.01 per id, so the three events get distinct coordinates.
		e.put("x", 39.5 + id / 100.0);
		e.put("y", 116.7);
		// Only events 2 and 3 name a source; stepping to event 1 hides the referer line in
		// stepsToTheNextAndPreviousEvent.
		e.put("source", id == 1 ? "" : "河北高速交警");
		new LineEventService(RuntimeEnvironment.getApplication()).save(e);
	}

	/** G2's detail screen → all events → the row at position (1 = newest) → this screen. */
	static Intent rowIntent(int position) {
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
				new Intent().putExtra("lineId", 15).putExtra("lineNo", "G2")).setup().get();
		TestSupport.settle();
		detail.findViewById(R.id.tab_line_detail_all).performClick();
		LineEventActivity events = Robolectric.buildActivity(LineEventActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		ListView list = (ListView) events.findViewById(R.id.pull_to_refresh_list);
		// The row is clicked with a freshly built view and with its position as both position and
		// id, as the events list test does.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return shadowOf(events).getNextStartedActivity();
	}

	static LineEventDetailActivity open(Intent intent) {
		LineEventDetailActivity a = Robolectric.buildActivity(LineEventDetailActivity.class, intent).setup().get();
		TestSupport.settle();
		return a;
	}

	static String text(LineEventDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int bg(LineEventDetailActivity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void readsAStoredEventAndFetchesOneNotStored() {
		Intent intent = rowIntent(1);
		LineEventDetailActivity a = open(intent);
		assertEquals("G2京沪高速", text(a, R.id.event_detail_title));
		// Position 1 is event 3, so the expected publish time is event 3's stored pubTime.
		assertEquals("发布时间：" + new LineEventService(a).find(3).getPubTime(), text(a, R.id.event_detail_pubTime));
		assertEquals("路段3", text(a, R.id.event_detail_blockSections));
		assertEquals("第3起事故，请减速", text(a, R.id.event_detail_trafficTip));
		assertEquals("来源：河北高速交警", text(a, R.id.event_detail_referer));
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_lay).getVisibility());
		boolean marker = false;
		for (Overlay o : ((MapView) a.findViewById(R.id.event_map)).getOverlays())
			marker |= o instanceof ServerPointOverlay;
		assertTrue(marker);

		// the stand-in's event 1001 of G2 is not stored here: it is fetched and kept
		LineEventDetailActivity fetched = open(new Intent(intent).putExtra("NOTIFICATION_EID", "1001"));
		assertEquals("京沪高速无锡至苏州段道路施工养护，封闭一条车道。", text(fetched, R.id.event_detail_trafficTip));
		assertEquals("来源：江苏高速交警", text(fetched, R.id.event_detail_referer));
		assertEquals(Integer.valueOf(15), new LineEventService(fetched).find(1001).getLineId());
	}

	@Test
	public void listensPausesAndResumes() {
		LineEventDetailActivity a = open(rowIntent(1));
		View play = a.findViewById(R.id.event_play);
		play.performClick();
		// Right after the tap the button shows cache_on and the progress view is visible; after
		// 600 ms of main-looper time the button is btn_pause and the progress view is gone.
		assertEquals(R.drawable.cache_on, bg(a, R.id.event_play));
		assertEquals(View.VISIBLE, a.findViewById(R.id.cache_progress).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(R.drawable.btn_pause, bg(a, R.id.event_play));
		assertEquals(View.GONE, a.findViewById(R.id.cache_progress).getVisibility());
		play.performClick();
		// A second tap pauses, and the button returns to btn_play.
		assertEquals(R.drawable.btn_play, bg(a, R.id.event_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// still paused mid-text: the tap resumes rather than restarts
		play.performClick();
		assertEquals(R.drawable.btn_pause, bg(a, R.id.event_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// After resuming, a further 60 seconds let the reading end, and the button goes back to
		// btn_play.
		assertEquals(R.drawable.btn_play, bg(a, R.id.event_play));
	}

	@Test
	public void stepsToTheNextAndPreviousEvent() {
		// Position 2 is event 2. Next steps to the older event 1, the last row, which disables
		// btn_next and shows next_off. Previous twice reaches event 3, the first row, which
		// disables btn_prev.
		LineEventDetailActivity a = open(rowIntent(2));
		assertEquals("路段2", text(a, R.id.event_detail_blockSections));
		a.findViewById(R.id.btn_next).performClick();
		TestSupport.settle();
		assertEquals("路段1", text(a, R.id.event_detail_blockSections));
		assertFalse(a.findViewById(R.id.btn_next).isEnabled());
		assertEquals(R.drawable.next_off, bg(a, R.id.btn_next));
		assertEquals(View.GONE, a.findViewById(R.id.event_detail_referer).getVisibility());
		a.findViewById(R.id.btn_prev).performClick();
		TestSupport.settle();
		assertEquals("路段2", text(a, R.id.event_detail_blockSections));
		assertEquals(View.VISIBLE, a.findViewById(R.id.event_detail_referer).getVisibility());
		a.findViewById(R.id.btn_prev).performClick();
		TestSupport.settle();
		assertEquals("路段3", text(a, R.id.event_detail_blockSections));
		assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
		assertTrue(a.findViewById(R.id.btn_next).isEnabled());
	}

	@Test
	public void enlargesAndRestoresTheMap() {
		LineEventDetailActivity a = open(rowIntent(1));
		View mapLay = a.findViewById(R.id.map_lay);
		// The original height is kept so the second click can be checked to restore exactly that
		// value.
		int height = mapLay.getLayoutParams().height;
		assertTrue(height > 0);
		a.findViewById(R.id.btn_change_map).performClick();
		// -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT, so the map area fills its parent
		// while enlarged.
		assertEquals(-1, mapLay.getLayoutParams().height);
		assertEquals(R.drawable.amplify2, bg(a, R.id.btn_change_map));
		a.findViewById(R.id.btn_change_map).performClick();
		assertEquals(height, mapLay.getLayoutParams().height);
		assertEquals(R.drawable.amplify, bg(a, R.id.btn_change_map));
	}

	@Test
	public void sharesTheEventToWeibo() throws Exception {
		LineEventDetailActivity a = open(rowIntent(1));
		a.findViewById(R.id.event_detail_share).performClick();
		// The first item of the latest alert dialog is picked, and settle lets the post and its
		// toast complete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.settle();
		// The toast uses a custom view, so its text is read from that view's R.id.message.
		assertEquals("分享成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
		String status = last(posted());
		assertNotNull(status);
		// The status must hold event 3's pubTime, the line name, its blockSections and its
		// trafficTip in that layout; status also serves as the failure message.
		assertTrue(status, status.contains(new LineEventService(a).find(3).getPubTime() + " 京沪高速 京沪高速K3,第3起事故，请减速"));
	}

	/** The statuses the Weibo stand-in recorded. */
	@SuppressWarnings("unchecked")
	static List<String> posted() throws Exception {
		// The field is private and static, so it is made accessible and read with a null instance.
		Field f = StatusesAPI.class.getDeclaredField("POSTED");
		f.setAccessible(true);
		return (List<String>) f.get(null);
	}

	static String last(List<String> list) {
		// Returns null for an empty list, so assertNotNull fails when nothing was posted instead
		// of an index error.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}
}
