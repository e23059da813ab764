/*
 * Tests NotificationDetailActivity, the screen a push opens, whose intent carries parallel lists
 * of event ids and line ids. Each test starts the host, usually turns read-aloud off, opens the
 * screen through open, and compares the shown text with the event JSON that served fetches.
 * Expectations therefore follow the server's data rather than fixed strings. With read-aloud on,
 * the main looper's virtual clock is advanced so playback moves between events. Other tests step
 * with prev and next, resize the map, share, or open an event id the server does not have.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.LineEventService;
import com.veltadex.utils.JacksonUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** G: the screen a push opens, with the events it names (stand-in events 1001 and 1002 of G2). */
@RunWith(RobolectricTestRunner.class)
public class NotificationDetailActivityTest {

	@Before
	public void host() {
		TestSupport.startHost();
	}

	/**
	 * Writes the tts_read flag with commit, so it is stored synchronously before the activity is
	 * built. The test that never calls this expects reading to start on its own.
	 */
	static void autoRead(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("tts_read", on).commit();
	}

	/** Opened with the push's extras: events eids, all on G2 (line 15). */
	static NotificationDetailActivity open(Integer... eids) {
		// NOTIFICATION_LID must be as long as NOTIFICATION_EID, one line id per event; here every
		// entry is 15.
		ArrayList<Integer> lids = new ArrayList<Integer>();
		for (int k = 0; k < eids.length; k++)
			lids.add(15);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotificationDetailActivity.class)
				.putExtra("NOTIFICATION_ID", "push-1")
				.putIntegerArrayListExtra("NOTIFICATION_EID", new ArrayList<Integer>(Arrays.asList(eids)))
				.putIntegerArrayListExtra("NOTIFICATION_LID", lids);
		NotificationDetailActivity a = Robolectric.buildActivity(NotificationDetailActivity.class, intent).setup().get();
		TestSupport.settle();
		return a;
	}

	/** The event as the stand-in serves it. */
	static Map<String, Object> served(int id) throws Exception {
		// Reads the event from the server as a map, so pubTime, blockSections and trafficTip are
		// compared with whatever the server returns right now.
		return JacksonUtil.readJson2Map("http://v2.highway-info.example/i/event?id=" + id);
	}

	static String text(NotificationDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the drawable resource the view's background was inflated from, which tells states
	 * such as play and pause, or next and next_off, apart.
	 */
	static int bg(NotificationDetailActivity a, int id) {
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void readsThePushedEvents() throws Exception {
		autoRead(false);
		NotificationDetailActivity a = open(1001, 1002);
		Map<String, Object> e = served(1001);
		assertEquals("发布时间：" + e.get("pubTime"), text(a, R.id.event_detail_pubTime));
		assertEquals(e.get("blockSections"), text(a, R.id.event_detail_blockSections));
		assertEquals(e.get("trafficTip"), text(a, R.id.event_detail_trafficTip));
		assertEquals("来源：江苏高速交警", text(a, R.id.event_detail_referer));
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_lay).getVisibility());
		// On the first of two events prev is disabled and next is enabled.
		assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
		assertTrue(a.findViewById(R.id.btn_next).isEnabled());
		LineEventService events = new LineEventService(a);
		assertEquals(Integer.valueOf(15), events.find(1001).getLineId());
		assertNotNull(events.find(1002));
	}

	@Test
	public void readsAloudAndMovesOnAtTheEnd() throws Exception {
		NotificationDetailActivity a = open(1001, 1002);
		String second = (String) served(1002).get("trafficTip");
		assertEquals(served(1001).get("trafficTip"), text(a, R.id.event_detail_trafficTip));
		// Advances virtual time one second at a time, for at most 30 steps, until the second
		// event's tip appears. The test thus does not depend on how long the first reading takes.
		for (int s = 0; s < 30 && !second.equals(text(a, R.id.event_detail_trafficTip)); s++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(second, text(a, R.id.event_detail_trafficTip));
		// One second later the button shows pause while the last event is read. After 60 more
		// seconds it shows play again and the screen stays on the last event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.btn_pause, bg(a, R.id.event_play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(R.drawable.btn_play, bg(a, R.id.event_play));
		assertEquals(second, text(a, R.id.event_detail_trafficTip));
	}

	@Test
	public void stepsBetweenThePushedEvents() throws Exception {
		autoRead(false);
		NotificationDetailActivity a = open(1001, 1002);
		a.findViewById(R.id.btn_next).performClick();
		assertEquals(served(1002).get("trafficTip"), text(a, R.id.event_detail_trafficTip));
		// On the last event next is both disabled and drawn with next_off.
		assertFalse(a.findViewById(R.id.btn_next).isEnabled());
		assertEquals(R.drawable.next_off, bg(a, R.id.btn_next));
		a.findViewById(R.id.btn_prev).performClick();
		assertEquals(served(1001).get("trafficTip"), text(a, R.id.event_detail_trafficTip));
		assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
	}

	@Test
	public void enlargesAndRestoresTheMap() {
		autoRead(false);
		NotificationDetailActivity a = open(1002);
		View mapLay = a.findViewById(R.id.map_lay);
		int height = mapLay.getLayoutParams().height;
		assertTrue(height > 0);
		a.findViewById(R.id.btn_change_map).performClick();
		// -1 is ViewGroup.LayoutParams.MATCH_PARENT, so the map fills its parent. A second click
		// restores the height recorded before the first one.
		assertEquals(-1, mapLay.getLayoutParams().height);
		assertEquals(R.drawable.amplify2, bg(a, R.id.btn_change_map));
		a.findViewById(R.id.btn_change_map).performClick();
		assertEquals(height, mapLay.getLayoutParams().height);
		assertEquals(R.drawable.amplify, bg(a, R.id.btn_change_map));
	}

	@Test
	public void sharesTheEventToWeibo() throws Exception {
		autoRead(false);
		NotificationDetailActivity a = open(1002);
		a.findViewById(R.id.event_detail_share).performClick();
		// Picks the first item of the share dialog. The posted status must then contain the
		// publish time, the sections and the tip, joined as checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.settle();
		assertEquals("分享成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString());
		Map<String, Object> e = served(1002);
		String status = LineEventDetailActivityTest.last(LineEventDetailActivityTest.posted());
		assertTrue(status, status.contains(e.get("pubTime") + " " + e.get("blockSections") + "," + e.get("trafficTip")));
	}

	@Test
	public void aPushedEventTheServerLacksSendsTheUserHome() {
		autoRead(false);
		// online: no toast, straight to the main screen
		NotificationDetailActivity a = open(1001, 999999);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(0, ((android.view.ViewGroup) a.findViewById(R.id.event_view)).getChildCount());
		// offline: the toast says so first
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device appear offline, so the same missing event now
		// shows a toast before MainActivity is started.
		shadowOf(cm).setActiveNetworkInfo(null);
		a = open(999999);
		assertEquals("未连接到网络", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
