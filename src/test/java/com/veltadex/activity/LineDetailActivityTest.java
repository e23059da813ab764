package com.veltadex.activity;

import static com.veltadex.activity.LineActivityTest.next;
import static com.veltadex.activity.LineActivityTest.openDetail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.pojo.UserLine;
import com.veltadex.service.UserService;
import com.veltadex.utils.Constant;
import com.veltadex.utils.JacksonUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineDetailActivityTest {

	/**
	 * Reading next(d) straight after the click ties the returned Intent to the control just
	 * clicked, before any other control is touched.
	 */
	static Intent click(LineDetailActivity d, int id) {
		d.findViewById(id).performClick();
		return next(d);
	}

	/**
	 * Compares the fully qualified class name of the Intent's component; an Intent without a
	 * component returns null from getComponent and the call throws.
	 */
	static void assertTarget(Class<?> target, Intent i) {
		assertEquals(target.getName(), i.getComponent().getClassName());
	}

	/**
	 * Scans every broadcast the application has sent during the test, in any order, so true shows
	 * only that the action was sent at some point, not which step sent it.
	 */
	static boolean broadcast(String action) {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(b -> action.equals(b.getAction()));
	}

	@Test
	public void lineSummary() {
		LineDetailActivity d = openDetail(15);
		assertEquals("G2-京沪高速", d.detail_title.getText().toString());
		assertEquals("G2-京沪高速", d.detail_name.getText().toString());
		assertEquals("北京-上海  1262公里", d.detail_city.getText().toString());
	}

	/** Line 4 (G4): the home tab stores the default line's (15) events, which this screen then no longer counts as new. */
	@Test
	public void latestEventAndOpenEvents() throws Exception {
		LineDetailActivity d = openDetail(4);
		// The expected newest event is read straight from the endpoint with JacksonUtil, taking
		// the first entry, so the asserted texts follow that endpoint's data rather than fixed
		// strings.
		Map<String, Object> newest = JacksonUtil.readJson2List("http://api.traffic.example/i/newEventList?lineId1=4&type=3").get(0);
		assertEquals(View.VISIBLE, d.event_item.getVisibility());
		assertEquals(newest.get("sections"), d.detail_event_title.getText().toString());
		assertEquals(newest.get("trafficTip"), d.detail_event_content.getText().toString());
		// The expected time goes through Constant.getTipByStr, the same conversion the screen's
		// text is expected to match.
		assertEquals(Constant.getTipByStr((String) newest.get("pubTime")), d.detail_event_time.getText().toString());
		Intent i = click(d, R.id.event_item);
		assertTarget(LineEventActivity.class, i);
		assertEquals(4, i.getIntExtra("lineId", 0));
		assertEquals(1, i.getIntExtra("type", 0));
		// a line without events shows the tip
		LineDetailActivity none = openDetail(20);
		assertEquals(View.GONE, none.event_item.getVisibility());
		assertEquals(View.VISIBLE, none.event_content.getVisibility());
	}

	@Test
	public void openAllEvents() {
		Intent i = click(openDetail(15), R.id.tab_line_detail_all);
		assertTarget(LineEventActivity.class, i);
		assertEquals(15, i.getIntExtra("lineId", 0));
		// The default of -1 makes a missing parentId fail instead of passing as 0; in the same
		// way, load defaults to true, so assertFalse proves the extra was put as false.
		assertEquals(0, i.getIntExtra("parentId", -1));
		assertEquals(1, i.getIntExtra("type", 0));
		assertFalse(i.getBooleanExtra("load", true));
	}

	@Test
	public void subscribeOpensProvinceChoice() {
		LineDetailActivity d = openDetail(15);
		Intent i = click(d, R.id.tab_line_detail_fav);
		assertTarget(ProvinceOrderActivity.class, i);
		assertEquals(15, i.getIntExtra("lineId", 0));
		assertEquals(0, i.getIntExtra("parentId", -1));
		assertEquals("G2-京沪高速", i.getStringExtra("text"));
		// The pending enter animation shows that the province choice screen was started with
		// push_up_in.
		assertEquals(R.anim.push_up_in, shadowOf(d).getPendingTransitionEnterAnimationResourceId());
		// a sub-line (found by the line search) names its main line as parent
		LineActivity line = LineActivityTest.openLineTab();
		LineActivityTest.search(line.completeTxt, "京津");
		TestSupport.settle();
		// Position 0 with a null view picks the first result of the 京津 search.
		line.list.performItemClick(null, 0, 0);
		LineDetailActivity sub = Robolectric.buildActivity(LineDetailActivity.class, next(line)).setup().get();
		i = click(sub, R.id.tab_line_detail_fav);
		assertEquals(16, i.getIntExtra("lineId", 0));
		assertEquals(15, i.getIntExtra("parentId", 0));
		assertEquals(2, i.getIntExtra("type", 0));
	}

	@Test
	public void unsubscribe() {
		new UserService(RuntimeEnvironment.getApplication()).save(new UserLine(15, 0, "2024-01-01 08:00:00"));
		LineDetailActivity d = openDetail(15);
		assertEquals(R.drawable.btn_cancel, shadowOf(d.btn_fav.getBackground()).getCreatedFromResId());
		d.btn_fav.performClick();
		// settle runs any work the click posted before the stored subscription and the button are
		// checked.
		TestSupport.settle();
		assertEquals(0, new UserService(d).checkLine(15));
		assertEquals(R.drawable.btn_add, shadowOf(d.btn_fav.getBackground()).getCreatedFromResId());
		assertTrue(LineActivityTest.toast().startsWith("取消订阅成功"));
		// The action is a plain string literal, not an Android constant, and the test matches it
		// exactly.
		assertTrue(broadcast("Intent.ACTION_ORDER_CHANGE"));
	}

	@Test
	public void secondLinesOrWeather() {
		LineDetailActivity d = openDetail(15);
		Intent i = click(d, R.id.tab_line_detail_second);
		assertTarget(SecondLineActivity.class, i);
		assertEquals(15, i.getIntExtra("lineId", 0));
		i = click(d, R.id.line_detail_weather);
		assertTarget(LineWeatherActivity.class, i);
		// The weather screen takes the line id as a String extra, unlike the int lineId of the
		// other screens.
		assertEquals("15", i.getStringExtra("NOTIFICATION_LID"));
		// without sub-lines the weather button is hidden and the second button opens the weather
		LineDetailActivity g4 = openDetail(4);
		assertEquals(View.GONE, g4.btn_weather.getVisibility());
		assertEquals(g4.btn_weather.getText(), g4.btn_second.getText());
		i = click(g4, R.id.tab_line_detail_second);
		assertTarget(LineWeatherActivity.class, i);
		assertEquals("4", i.getStringExtra("NOTIFICATION_LID"));
	}

	@Test
	public void lineMapAndServiceAreas() {
		LineDetailActivity d = openDetail(15);
		assertEquals(View.VISIBLE, d.btn_map.getVisibility());
		Intent i = click(d, R.id.tab_line_detail_map);
		assertTarget(LineMapActivity.class, i);
		assertEquals(15, i.getIntExtra("lineId", 0));
		assertEquals("京沪高速", i.getStringExtra("name"));
		// The map and server-area buttons start the same LineMapActivity, and only the SERVER flag
		// tells them apart; the default false makes a missing flag count as the map case.
		assertFalse(i.getBooleanExtra("SERVER", false));
		i = click(d, R.id.tab_line_detail_server);
		assertTarget(LineMapActivity.class, i);
		assertEquals(15, i.getIntExtra("lineId", 0));
		assertTrue(i.getBooleanExtra("SERVER", false));
	}

	@Test
	public void phonesAndFm() {
		LineDetailActivity d = openDetail(15);
		Intent i = click(d, R.id.tab_line_detail_phone);
		assertTarget(LinePhoneActivity.class, i);
		assertEquals(15, i.getIntExtra("lineId", 0));
		// Phones and FM share LinePhoneActivity and are told apart by type 1 and type 2.
		assertEquals(1, i.getIntExtra("type", 0));
		i = click(d, R.id.tab_line_detail_fm);
		assertTarget(LinePhoneActivity.class, i);
		assertEquals(2, i.getIntExtra("type", 0));
	}

	@Test
	public void citiesOnMap() {
		Intent i = click(openDetail(15), R.id.tab_line_detail_province);
		assertTarget(LineCityActivity.class, i);
		assertEquals("京沪高速", i.getStringExtra("name"));
		// The cities go as one space-separated string under the key citys: fourteen names from 北京
		// to 上海, which the city map test reads back as fourteen points.
		assertEquals("北京 廊坊 天津 沧州 德州 济南 泰安 济宁 临沂 淮安 扬州 无锡 苏州 上海", i.getStringExtra("citys"));
		assertEquals(15, i.getIntExtra("lineId", 0));
	}

	@Test
	public void eventChangeReloadsLatestEvent() {
		LineDetailActivity d = openDetail(4);
		String shown = d.detail_event_title.getText().toString();
		assertTrue(shown.endsWith("段"));
		d.detail_event_title.setText("");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("Intent.ACTION_EVENT_CHANGE"), null);
		TestSupport.settle();
		assertEquals(shown, d.detail_event_title.getText().toString());
		assertEquals(View.VISIBLE, d.event_item.getVisibility());
	}
}
