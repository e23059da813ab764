package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.pojo.UserLine;
import com.veltadex.service.UserService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.WeatherOverlay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The 路况 home tab (LineMessageActivity) as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class LineMessageActivityTest {

	/** Subscribes the given lines as the line screens do, then opens MainActivity on its 路况 tab. */
	static LineMessageActivity open(int... lines) {
		TestSupport.startHost();
		UserService users = new UserService(RuntimeEnvironment.getApplication());
		for (int line : lines)
			users.save(new UserLine(line, line == 16 ? 15 : 0, "2024-01-01 08:00:00"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		// The tab is fetched by its id "message" from MainActivity's LocalActivityManager, so the
		// tests work on the embedded instance the user sees.
		return (LineMessageActivity) main.getLocalActivityManager().getActivity("message");
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Each click is followed by settle, so the assertions that follow see what the click
		// caused.
		TestSupport.settle();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		// An activity's text is looked up through its decor view, which reuses the View overload.
		return text(a.getWindow().getDecorView(), id);
	}

	static <T extends Overlay> List<T> overlays(Activity a, Class<T> type) {
		List<T> r = new ArrayList<T>();
		// Overlays keep the map's order, so get(0) in the tests means the first overlay of that
		// type.
		for (Overlay o : ((MapView) a.findViewById(R.id.message_map)).getOverlays())
			if (type.isInstance(o))
				r.add(type.cast(o));
		return r;
	}

	/** Taps the map just above the point of the overlay's item i, where its marker is. */
	static void tap(Activity a, ItemizedOverlay<?> overlay, int i) {
		MapView map = (MapView) a.findViewById(R.id.message_map);
		Point p = map.getProjection().toPixels(overlay.getItem(i).getPoint(), null);
		// Both events carry t as their down time. A down followed by an up at the same spot, 3
		// pixels above the point, gives the map a complete tap.
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 3, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y - 3, 0));
		TestSupport.settle();
	}

	static List<String> rows(ListView list, int id) {
		List<String> r = new ArrayList<String>();
		// Each row is rendered with a null convertView, so its text comes from the adapter's data
		// rather than a recycled view, and the list does not need a layout pass.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			r.add(text(list.getAdapter().getView(i, null, list), id));
		return r;
	}

	static Intent next() {
		// Each call consumes one intent recorded by the application's shadow, so calling it twice
		// in a row returns two different starts.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void fallbackLineEventsOnMapAndMarkerOpensDetail() {
		LineMessageActivity a = open();
		assertEquals("京沪高速", text(a, R.id.line_message_title));
		// line 15's events of the last day on the stand-in: 1003 (济南) and 1002 (廊坊-天津, the nearest)
		EventOverlay events = overlays(a, EventOverlay.class).get(0);
		assertEquals(2, events.size());
		tap(a, events, 0);
		assertEquals(View.VISIBLE, a.tipView.getVisibility());
		// The tip title starts with the line name followed by K, which is as far as the test pins
		// it down.
		assertTrue(text(a.tipView, R.id.tip_title).startsWith("京沪高速K"));
		a.tipView.performClick();
		Intent detail = next();
		assertEquals(LineEventDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Both ids are passed as strings, not ints.
		assertEquals("1002", detail.getStringExtra("NOTIFICATION_EID"));
		assertEquals("15", detail.getStringExtra("NOTIFICATION_LID"));
	}

	/** Issue 10: a branch line asks for its events with its parent, so the parent's events on its section show too. */
	@Test
	public void branchLineListsItsAndItsParentsEvents() {
		LineMessageActivity a = open(16);
		assertEquals("京津塘高速", text(a, R.id.line_message_title));
		// btn_change switches the tab from the map to the event list, which makes
		// message_event_lay visible.
		click(a, R.id.btn_change);
		ListView list = (ListView) a.findViewById(R.id.event_listview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.message_event_lay).getVisibility());
		assertEquals(List.of("社会活动", "车流量大"), rows(list, R.id.tab_line_event_blockSections));
		// A null view is enough for performItemClick. Position 1 is 车流量大, event 1002 of the parent
		// line.
		list.performItemClick(null, 1, 1);
		Intent detail = next();
		assertEquals(LineEventDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1002", detail.getStringExtra("NOTIFICATION_EID"));
		assertEquals("16", detail.getStringExtra("NOTIFICATION_LID"));
	}

	/** The forecast the stand-in gives each city of line 15 for a day, as the weather tip shows it. */
	static Map<String, String> forecast(int day) throws Exception {
		Map<String, String> r = new HashMap<String, String>();
		// Each city's weather field is itself a JSON string, so it is parsed a second time. The
		// day index picks the forecast, and the value is formatted the way the tip shows it:
		// weather, a space, then temperature followed by ℃.
		for (Map<String, Object> c : JacksonUtil.readJson2List("http://v2.weather-service.example/i/weatherList?lineId=15&type=3")) {
			Map<String, Object> d = JacksonUtil.readJson((String) c.get("weather")).get(day);
			r.put((String) c.get("cityName"), d.get("dayWeather") + " " + d.get("dayTemperature") + "℃");
		}
		return r;
	}

	static void tapCity(LineMessageActivity a, String city) {
		WeatherOverlay weather = overlays(a, WeatherOverlay.class).get(0);
		for (int i = 0; i < weather.size(); i++)
			if (weather.getItem(i).getTitle().startsWith(city + "#"))
				tap(a, weather, i);
		// overlay_today shows the city's name, which confirms that the tap reached the right
		// marker.
		assertEquals(city, text(a.tipView, R.id.overlay_today));
	}

	@Test
	public void infoTabsForecastDaysAndServiceList() throws Exception {
		LineMessageActivity a = open();
		click(a, R.id.btn_hudong);
		// btn_change is hidden on the interaction tab, because that tab has no list view.
		assertEquals(View.GONE, a.findViewById(R.id.btn_change).getVisibility());
		// tab_hover is the background of the selected tab.
		assertEquals(R.drawable.tab_hover, shadowOf(a.findViewById(R.id.btn_hudong).getBackground()).getCreatedFromResId());
		assertTrue(overlays(a, EventOverlay.class).get(0).size() >= 3); // the seeded posts on line 15

		click(a, R.id.btn_weather);
		assertEquals(14, overlays(a, WeatherOverlay.class).get(0).size()); // a marker per city of line 15
		Map<String, String> today = forecast(0), tomorrow = forecast(1);
		// The test picks a city whose forecast differs between today and tomorrow, so switching
		// days shows a visible change. If every city is the same on both days, the city stays 廊坊.
		// If several differ, the last one iterated wins.
		String city = "廊坊";
		for (String c : today.keySet())
			if (!today.get(c).equals(tomorrow.get(c)))
				city = c;
		tapCity(a, city);
		assertEquals(today.get(city), text(a.tipView, R.id.overlay_today_tem));
		// The city is tapped again after the day switch, because the tip is filled from the day
		// that is current at tap time.
		click(a, R.id.btn_tomorrow);
		tapCity(a, city);
		assertEquals(tomorrow.get(city), text(a.tipView, R.id.overlay_today_tem));
		click(a, R.id.btn_change);
		assertTrue(((ListView) a.findViewById(R.id.weather_listview)).getAdapter().getCount() > 0);

		click(a, R.id.btn_server);
		ListView servers = (ListView) a.findViewById(R.id.server_listview);
		assertEquals(View.VISIBLE, a.findViewById(R.id.message_server_lay).getVisibility());
		// Rows are ordered by distance from the fix, so 廊坊服务区, the nearest, comes first.
		assertEquals("廊坊服务区", rows(servers, R.id.list_item_title).get(0)); // the nearest of line 15
		servers.performItemClick(null, 0, 0);
		Intent detail = next();
		assertEquals(ServerDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(100005, detail.getIntExtra("id", 0));
		assertEquals("G2", detail.getStringExtra("lineNo"));
		// The default of -1 means a distance that was never passed fails the check.
		assertTrue(detail.getDoubleExtra("distance", -1) > 0);
	}

	@Test
	public void linePopupOffersNearbyLinesManagerAndReloadsOnOrderChange() {
		LineMessageActivity a = open(4);
		assertEquals("京港澳高速", text(a, R.id.line_message_title));
		click(a, R.id.line_message_title);
		// The popup is taken from the application shadow's latest PopupWindow. Its list is kept to
		// check the reload later on.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) pop.getContentView().findViewById(R.id.list);
		// the subscribed line, then the lines the POI search finds within 50 km of the fix
		assertEquals(List.of("京港澳高速", "附近线路", "京沪高速"), rows(list, R.id.tab_line_item_name));
		pop.getContentView().findViewById(R.id.btn_manager_line).performClick();
		assertEquals(ManagerLineActivity.class.getName(), next().getComponent().getClassName());
		list.performItemClick(null, 2, 2);
		TestSupport.settle();
		assertEquals("京沪高速", text(a, R.id.line_message_title));
		assertEquals(2, overlays(a, EventOverlay.class).get(0).size()); // line 15's events now

		new UserService(a).save(new UserLine(6, 0, "2024-01-02 08:00:00"));
		a.sendBroadcast(new Intent("Intent.ACTION_ORDER_CHANGE"), null);
		TestSupport.settle();
		assertEquals("京港澳高速", text(a, R.id.line_message_title));
		assertEquals(List.of("京港澳高速", "沪昆高速", "附近线路", "京沪高速"), rows(list, R.id.tab_line_item_name));
	}

	@Test
	public void reportsCarryTheLineAndPlaceAndLocateCentresOnTheFix() {
		LineMessageActivity a = open();
		click(a, R.id.btn_camera);
		Intent photo = next();
		assertEquals(TakePhotoActivity.class.getName(), photo.getComponent().getClassName());
		// The photo report carries the current line, the fix, and a city and address geocoded from
		// the fix.
		assertEquals(15, photo.getIntExtra("lineId", 0));
		assertEquals(TestSupport.LAT, photo.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(TestSupport.LNG, photo.getDoubleExtra("lng", 0), 1e-9);
		assertEquals("廊坊", photo.getStringExtra("city")); // from the geocoding stand-in
		assertTrue(photo.getStringExtra("address").contains("廊坊"));
		click(a, R.id.btn_voice);
		Intent voice = next();
		assertEquals(SendVoiceActivity.class.getName(), voice.getComponent().getClassName());
		assertEquals(15, voice.getIntExtra("lineId", 0));
		assertEquals(TestSupport.LAT, voice.getDoubleExtra("lat", 0), 1e-9);
		// The voice report's address is the line number and name, not a geocoded place.
		assertEquals("G2 京沪高速", voice.getStringExtra("address"));

		click(a, R.id.btn_gps);
		// Locating leaves exactly one position overlay on the map, not a new one each time.
		assertEquals(1, overlays(a, PositionOverlay.class).size());
		MapView map = (MapView) a.findViewById(R.id.message_map);
		Point fix = map.getProjection().toPixels(new GeoPoint((int) (TestSupport.LAT * 1e6), (int) (TestSupport.LNG * 1e6)), null);
		// The fix projects to the exact centre pixel, which shows that the map is centred on it.
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), fix);
	}

	/** Uploads a photo post of line 20 at the given place as SendPhotoActivity does; returns its text. */
	static String post(double lat, double lng) throws Exception {
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "post.jpg");
		// A blank 64 by 48 RGB image is written as a JPEG to the cache directory, so uploadFile
		// gets a real file to send.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", pic);
		// The nanoTime suffix makes the text unique, so the dialog check cannot pass on an older
		// post.
		String text = "机场高速路况" + System.nanoTime();
		assertEquals(200, Util.uploadFile(pic.getPath(), "", TestSupport.DEVICE_ID, 20, lat, lng, "首都机场高速", text));
		return text;
	}

	/** Taps the post marker at the place and returns the text the post dialog shows. */
	static String tapPost(LineMessageActivity a, double lat, double lng) {
		EventOverlay posts = overlays(a, EventOverlay.class).get(0);
		// Equality of E6 values is exact, because both sides truncate the same doubles through
		// (int)(x * 1e6).
		GeoPoint at = new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
		for (int i = 0; i < posts.size(); i++)
			if (posts.getItem(i).getPoint().getLatitudeE6() == at.getLatitudeE6() && posts.getItem(i).getPoint().getLongitudeE6() == at.getLongitudeE6())
				tap(a, posts, i);
		// The text is read from whichever dialog opened last, which is the tapped post's dialog.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.pop_user_content);
	}

	@Test
	public void newPostsShowOnHudongChangeAndOnRefresh() throws Exception {
		LineMessageActivity a = open(20);
		String first = post(39.99, 116.50);
		a.sendBroadcast(new Intent("Intent.ACTION_HUDONG_CHANGE"), null);
		TestSupport.settle();
		assertEquals(View.GONE, a.findViewById(R.id.btn_change).getVisibility());
		assertEquals(first, tapPost(a, 39.99, 116.50));
		Thread.sleep(1100); // the stand-in sends posts newer than the last one stored, to the second
		String second = post(40.05, 116.58);
		// The refresh button fetches the second post, which is newer by at least a second.
		click(a, R.id.btn_refresh);
		assertEquals(second, tapPost(a, 40.05, 116.58));
	}
}
