/*
 * Drives the line map screen the way a user reaches it: open builds G2's detail screen, clicks one
 * of its map buttons and launches LineMapActivity from the intent that click recorded. The helpers
 * read the map through its projection. centre averages two pixel centres into the true middle
 * point, tap sends a touch-up just above a marker's anchor, and find picks the first overlay of a
 * type. The tests check the title, which overlays are present, where the map is centred, how
 * service and exit markers open their tips and detail screen, and what the locate and nearby
 * buttons do.
 */
package com.veltadex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PositionOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineMapActivityTest {

	/** G2 京沪高速's detail screen, a tap on one of its map buttons, then the map it opens. */
	static LineMapActivity open(int button) {
		TestSupport.startHost();
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), LineDetailActivity.class).putExtra("lineId", 15).putExtra("lineNo", "G2");
		LineDetailActivity caller = Robolectric.buildActivity(LineDetailActivity.class, detail).setup().get();
		caller.findViewById(button).performClick();
		// The map screen is built from the intent the click actually started, so it gets the
		// extras LineDetailActivity put there rather than ones the test invents.
		LineMapActivity map = Robolectric.buildActivity(LineMapActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		return map;
	}

	/** The point at the middle of the map, also when a side has an odd number of pixels. */
	static GeoPoint centre(MapView map) {
		// For an odd width such as 481, a uses pixel 240 and b uses pixel 241. Averaging their E6
		// coordinates gives the point at 240.5, the real centre. For even sides both calls hit the
		// same pixel and the average changes nothing.
		GeoPoint a = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		GeoPoint b = map.getProjection().fromPixels((map.getWidth() + 1) / 2, (map.getHeight() + 1) / 2);
		return new GeoPoint((a.getLatitudeE6() + b.getLatitudeE6()) / 2, (a.getLongitudeE6() + b.getLongitudeE6()) / 2);
	}

	static void tap(MapView map, GeoPoint at) {
		Point p = map.getProjection().toPixels(at, null);
		// One ACTION_UP is the whole tap here. It lands 4 pixels above the item's point, over its
		// marker rather than its anchor.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
	}

	static <T> T find(MapView map, Class<T> type) {
		// Returns the first match in overlay order, or null when there is none; the tests use null
		// to assert that an overlay is absent.
		for (Overlay o : map.getOverlays())
			if (type.isInstance(o))
				return type.cast(o);
		return null;
	}

	@Test
	public void lineAndMyPositionOnTheMap() {
		LineMapActivity a = open(R.id.tab_line_detail_map);
		assertEquals("京沪高速", ((TextView) a.findViewById(R.id.map_title)).getText().toString());
		assertNotNull(find(a.mapView, LineOverlay.class));
		assertNotNull(find(a.mapView, PositionOverlay.class));
		assertNull(find(a.mapView, EventOverlay.class));
		// centred on the route's middle point, 济宁 (35.4149,116.5871)
		GeoPoint c = centre(a.mapView);
		// E6 values are divided by 1e6 to get degrees. The 0.01 degree slack allows for pixel
		// rounding in the projection.
		assertEquals(35.4149, c.getLatitudeE6() / 1e6, 0.01);
		assertEquals(116.5871, c.getLongitudeE6() / 1e6, 0.01);
	}

	@Test
	public void serviceMarkersOpenTheServiceDetail() {
		LineMapActivity a = open(R.id.tab_line_detail_server);
		// The service button pressed on the detail screen arrives here as the selected line_server
		// tab.
		assertTrue(a.findViewById(R.id.line_server).isSelected());
		ItemizedOverlay<?> services = find(a.mapView, EventOverlay.class);
		assertEquals(3, services.size()); // 泰安, 廊坊, 扬州服务区
		tap(a.mapView, services.getItem(0).getPoint());
		assertEquals(View.VISIBLE, a.tipView.getVisibility());
		assertEquals("泰安服务区", ((TextView) a.tipView.findViewById(R.id.tip_title)).getText().toString());
		assertEquals(View.VISIBLE, a.tipView.findViewById(R.id.img_v2).getVisibility()); // 汽修
		// Clicking the tip opens the marker that was tapped last, so 100001 and the line number G2
		// travel in the extras.
		a.tipView.performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ServerDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(100001, next.getIntExtra("id", 0));
		assertEquals("G2", next.getStringExtra("lineNo"));
		// the exits replace the service areas
		a.findViewById(R.id.line_exit).performClick();
		TestSupport.settle();
		// Choosing exits deselects the service tab and refills the map's EventOverlay. find then
		// returns an overlay that holds only the two exits.
		assertFalse(a.findViewById(R.id.line_server).isSelected());
		EventOverlay exits = find(a.mapView, EventOverlay.class);
		assertEquals(2, exits.size()); // 济南东, 天津出入口
		tap(a.mapView, exits.getItem(1).getPoint());
		assertEquals("天津出入口", ((TextView) a.tipView.findViewById(R.id.tip_title)).getText().toString());
	}

	@Test
	public void centreOnMe() {
		LineMapActivity a = open(R.id.tab_line_detail_map);
		a.findViewById(R.id.btn_local_gps).performClick();
		GeoPoint c = centre(a.mapView);
		// The tolerance is tighter than in the first test because the map should sit exactly on
		// the device's fix.
		assertEquals(TestSupport.LAT, c.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(TestSupport.LNG, c.getLongitudeE6() / 1e6, 1e-4);
		// The button's background resource is read through its drawable shadow; but_position_o is
		// the state it shows after locating.
		assertEquals(R.drawable.but_position_o, shadowOf(a.findViewById(R.id.btn_local_gps).getBackground()).getCreatedFromResId());
	}

	@Test
	public void goToTheNearbyTab() {
		LineMapActivity a = open(R.id.tab_line_detail_map);
		a.findViewById(R.id.btn_local).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// cur 2 picks MainActivity's third tab. After the click, the map screen is finishing.
		assertEquals(2, next.getIntExtra("cur", 0));
		assertTrue(a.isFinishing());
	}
}
