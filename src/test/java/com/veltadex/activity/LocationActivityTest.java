/*
 * Tests the 周边 tab, LocationActivity as hosted by MainActivity with cur=2, around a GPS fix set on
 * the shadow LocationManager. fix stores the fix for both the GPS and the passive provider. item
 * searches every EventOverlay on the map by text or by place, tap sends an up just above a marker,
 * and uv reads a post's view count from the server. The tests cover the markers shown for a
 * category and a radius, refresh and locate after the device moves, the post, event and service
 * dialogs and screens, and the tips for no fix and for no network; NoNetwork swaps out
 * AbstractHttpClient for the latter.
 */
package com.veltadex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;
import com.amap.mapapi.map.Overlay;
import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.HuDongService;
import com.veltadex.service.LinePointService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.ImageDialog;
import com.veltadex.view.PositionOverlay;
import com.veltadex.view.SoundDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.NameValuePair;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

	/** On G2 between 济南 and 泰安 (event 1003's place): posts 5001-5003, services 100002/100003 and event 1003 lie within 10 km. */
	static final double LAT = 36.5835, LNG = 117.1152;

	static void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// A latitude of 0 sets null for both providers, which is how open(0, 0) reaches the no-GPS
		// tip.
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER})
			shadowOf(lm()).setLastKnownLocation(p, lat == 0 ? null : l);
	}

	static LocationManager lm() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** The "周边" tab, as LineMapActivity's nearby button opens MainActivity (cur=2). */
	static LocationActivity open(double lat, double lng) {
		TestSupport.startHost();
		fix(lat, lng);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cur", 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		TestSupport.settle();
		// The tab is fetched by its id "location", so the tests act on the instance that
		// MainActivity embeds.
		return (LocationActivity) main.getLocalActivityManager().getActivity("location");
	}

	/** The marker whose title (services, posts: address) or snippet (posts: content) starts with text. */
	static OverlayItem item(LocationActivity a, String text) {
		// String.valueOf turns a null title or snippet into "null", so startsWith never throws on
		// a marker that lacks one.
		return item(a, it -> String.valueOf(it.getTitle()).startsWith(text) || String.valueOf(it.getSnippet()).startsWith(text));
	}

	static OverlayItem item(LocationActivity a, double lat, double lng) {
		// A gap of under 2 E6 units counts as the same place. This allows for the double product
		// lat * 1E6 landing just beside the stored int.
		return item(a, it -> Math.abs(it.getPoint().getLatitudeE6() - lat * 1E6) < 2 && Math.abs(it.getPoint().getLongitudeE6() - lng * 1E6) < 2);
	}

	static OverlayItem item(LocationActivity a, Predicate<OverlayItem> which) {
		// The instanceof check sits in the inner loop's condition, so any overlay that is not an
		// EventOverlay runs zero iterations. The first match, across overlays in map order, is
		// returned, or null if nothing matches.
		for (Overlay o : a.mapView.getOverlays())
			for (int i = 0; o instanceof EventOverlay && i < ((EventOverlay) o).size(); i++)
				if (which.test(((EventOverlay) o).getItem(i)))
					return ((EventOverlay) o).getItem(i);
		return null;
	}

	static void tap(LocationActivity a, OverlayItem it) {
		Point p = a.mapView.getProjection().toPixels(it.getPoint(), null);
		a.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
	}

	static int uv(String id) throws Exception {
		// The server lists views as a string, so it is parsed. -1 means that the post was not
		// found.
		for (Map<String, Object> m : JacksonUtil.readJson2List("http://v2.roadinfo.example/i/userEventListByUuid?uuid=seed-user&type=0"))
			if (id.equals(m.get("id")))
				return Integer.parseInt((String) m.get("uv"));
		return -1;
	}

	/** The map is centred on the device's place, and the position marker (built from geoPoint) is there too. */
	static void centredOnMe(LocationActivity a, double lat, double lng) {
		// Reuses LineMapActivityTest.centre, so odd map sizes are handled the same way.
		GeoPoint c = LineMapActivityTest.centre(a.mapView);
		assertEquals(lat, c.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(lng, c.getLongitudeE6() / 1e6, 1e-4);
		// geoPoint is the activity's own copy of the fix, from which the position marker is built.
		assertEquals(lat, a.geoPoint.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(lng, a.geoPoint.getLongitudeE6() / 1e6, 1e-4);
	}

	static String tip(LocationActivity a, int id) {
		return ((TextView) a.tipView.findViewById(id)).getText().toString();
	}

	@Test
	public void nearbyServicesEventsAndPostsAsMarkers() {
		LocationActivity a = open(LAT, LNG);
		// The tip dialog stays hidden when results arrive.
		assertFalse(a.tDialog.isShowing());
		boolean me = false;
		for (Overlay o : a.mapView.getOverlays())
			me |= o instanceof PositionOverlay;
		assertTrue(me);
		assertNotNull(item(a, "济南东出入口"));
		assertNotNull(item(a, "济南南加油站"));
		assertNotNull(item(a, "济南东出口车多")); // post 5001
		assertNotNull(item(a, LAT, LNG)); // event 1003
		assertNull(item(a, "泰安服务区")); // 33 km away
		// and kept on the device
		assertEquals(1, new LinePointService(a).check(100002));
		assertEquals(1, new HuDongService(a).check("5001"));
	}

	@Test
	public void filterByCategory() {
		LocationActivity a = open(LAT, LNG);
		a.findViewById(R.id.line_server_type).performClick();
		assertTrue(a.serverTypePop.isShowing());
		ListView list = (ListView) a.serverTypePop.getContentView().findViewById(R.id.list);
		// Position 2 in the category popup is 用户互动. The popup closes, and only post markers
		// remain.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2); // 用户互动
		TestSupport.settle();
		assertFalse(a.serverTypePop.isShowing());
		assertEquals("用户互动", ((Button) a.findViewById(R.id.line_server_type)).getText().toString());
		assertNotNull(item(a, "济南东出口车多"));
		assertNull(item(a, "济南东出入口"));
	}

	@Test
	public void filterByRadius() {
		LocationActivity a = open(LAT, LNG);
		a.findViewById(R.id.line_server_distance).performClick();
		assertTrue(a.distancePop.isShowing());
		// btn_distance_5 sets the radius to 50 km, which brings in 泰安服务区 at 33 km.
		a.distancePop.getContentView().findViewById(R.id.btn_distance_5).performClick();
		TestSupport.settle();
		assertEquals("50km", ((Button) a.findViewById(R.id.line_server_distance)).getText().toString());
		assertNotNull(item(a, "泰安服务区"));
	}

	@Test
	public void refreshShowsWhatIsNearMeNow() {
		LocationActivity a = open(TestSupport.LAT, TestSupport.LNG); // 廊坊
		assertNull(item(a, "济南东出入口"));
		// The fix changes after the tab has loaded, so only the refresh can bring in the markers
		// near 济南.
		fix(LAT, LNG);
		a.findViewById(R.id.btn_refresh).performClick();
		TestSupport.settle();
		assertNotNull(item(a, "济南东出入口"));
		centredOnMe(a, LAT, LNG);
	}

	@Test
	public void locateMe() {
		LocationActivity a = open(TestSupport.LAT, TestSupport.LNG); // 廊坊, then the device moves
		fix(LAT, LNG);
		a.findViewById(R.id.btn_local_gps).performClick();
		TestSupport.settle();
		centredOnMe(a, LAT, LNG);
		GeoPoint c = a.mapView.getProjection().fromPixels(a.mapView.getWidth() / 2, a.mapView.getHeight() / 2);
		// zoom 16: a degree of longitude spans 256 * 2^16 / 360 px
		Point p = a.mapView.getProjection().toPixels(new GeoPoint(c.getLatitudeE6(), c.getLongitudeE6() + 1000000), null);
		// At zoom 16 the world is 256 × 65536 = 16,777,216 px wide, so 1,000,000 E6 (one degree)
		// spans 16,777,216 / 360 ≈ 46,603.4 px east of the centre. The 2 px slack covers rounding.
		assertEquals(256 * 65536 / 360.0, p.x - a.mapView.getWidth() / 2, 2);
		assertEquals(R.drawable.but_position_o, shadowOf(a.btn_gps.getBackground()).getCreatedFromResId());
	}

	@Test
	public void userPostMarkersOpenTheirDialogAndCountAView() throws Exception {
		LocationActivity a = open(LAT, LNG);
		// The count is read before the tap, and the tap must raise it by exactly one.
		int before = uv("5001");
		tap(a, item(a, "济南东出口车多")); // photo post 5001
		TestSupport.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("济南东出口车多，排队约一公里", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_user_content)).getText().toString());
		assertEquals(before + 1, uv("5001"));
		// Dismissing the dialog first makes the next getLatestDialog return the voice post's
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();
		int voice = uv("5002");
		tap(a, item(a, 36.5158, 117.1104)); // voice post 5002
		TestSupport.settle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof SoundDialog && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(voice + 1, uv("5002"));
	}

	@Test
	public void voiceDialogShowsTheDefaultHeadAfterAnAuthorWithPhoto() throws Exception {
		TestSupport.startHost();
		// A unique uuid gives a fresh author. Its profile is given a photo URL, so the voice
		// dialog has a head image to load.
		String u = "t22head" + System.nanoTime();
		JacksonUtil.post("http://v2.app.example/i/updateUserWeibo", Arrays.<NameValuePair>asList(new BasicNameValuePair("uuid", u),
				new BasicNameValuePair("id", "22"), new BasicNameValuePair("n", "有头像"), new BasicNameValuePair("p", "http://v2.app.example/upload/5001.jpg")));
		File amr = File.createTempFile("t22voice", ".amr");
		amr.deleteOnExit();
		// The file holds only the AMR header line, enough for an .amr upload. deleteOnExit removes
		// it when the JVM ends.
		Files.write(amr.toPath(), "#!AMR\n".getBytes());
		// The post sits 0.01 degrees north of LAT, so item finds it apart from post 5002.
		assertEquals(200, Util.uploadFile(amr, "", u, 15, LAT + 0.01, LNG, "5", "济南南"));
		LocationActivity a = open(LAT, LNG);
		tap(a, item(a, LAT + 0.01, LNG));
		TestSupport.settle();
		ImageView head = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.pop_user_head);
		// -1 means that the drawable was not created from a resource, so it is the loaded author
		// photo.
		assertEquals(-1, shadowOf(head.getDrawable()).getCreatedFromResId()); // the author's photo
		ShadowDialog.getLatestDialog().dismiss();
		tap(a, item(a, 36.5158, 117.1104)); // voice post 5002, no photo
		TestSupport.settle();
		// head is still the ImageView found after the first tap, so this checks that it no longer
		// shows the earlier author's photo: it must be empty or default_avatar.
		Drawable d = head.getDrawable();
		assertTrue(d == null || shadowOf(d).getCreatedFromResId() == R.drawable.default_avatar);
	}

	@Test
	public void eventAndServiceMarkersOpenTheirScreens() {
		LocationActivity a = open(LAT, LNG);
		tap(a, item(a, LAT, LNG)); // event 1003
		assertEquals(View.VISIBLE, a.tipView.getVisibility());
		// tip_detail is visible for an event, showing its time.
		assertEquals(View.VISIBLE, a.tipView.findViewById(R.id.tip_detail).getVisibility()); // its time
		a.tipView.performClick();
		Intent event = shadowOf(a).getNextStartedActivity();
		assertEquals(LineEventDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("1003", event.getStringExtra("NOTIFICATION_EID"));
		assertEquals("15", event.getStringExtra("NOTIFICATION_LID"));
		tap(a, item(a, "济南南加油站"));
		assertEquals("济南南加油站", tip(a, R.id.tip_title));
		a.tipView.performClick();
		Intent service = shadowOf(a).getNextStartedActivity();
		assertEquals(ServerDetailActivity.class.getName(), service.getComponent().getClassName());
		assertEquals(100003, service.getIntExtra("id", 0));
		assertEquals("G2", service.getStringExtra("lineNo"));
		// The service screen gets the distance from the fix in km, about 1.52 for 济南南加油站.
		assertEquals(1.52, service.getDoubleExtra("distance", 0), 0.01);
	}

	/** The device's part: no network, so every request of the app's HTTP client fails. */
	@Implements(AbstractHttpClient.class)
	public static class NoNetwork {
		@Implementation
		protected Object doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
			throw new IOException("no network");
		}
	}

	@Test
	public void noFixGivesTheNoGpsTip() {
		LocationActivity a = open(0, 0);
		// The tip dialog carries the not_find_gps text but is not showing, and the map has no
		// overlays at all, not even the position marker.
		assertEquals(a.getString(R.string.not_find_gps), ((TextView) a.tDialog.findViewById(R.id.tip_text)).getText().toString());
		assertFalse(a.tDialog.isShowing());
		assertTrue(a.mapView.getOverlays().isEmpty());
	}

	@Test
	@Config(shadows = NoNetwork.class)
	public void noAnswerGivesTheNotFoundTip() {
		LocationActivity a = open(LAT, LNG);
		assertEquals(a.getString(R.string.not_find), ((TextView) a.tDialog.findViewById(R.id.tip_text)).getText().toString());
		assertFalse(a.tDialog.isShowing());
		assertNull(item(a, "济南东出入口"));
	}
}
