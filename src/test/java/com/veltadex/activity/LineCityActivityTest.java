/*
 * Drives the G2 detail screen's province tab under Robolectric, then builds the city map screen
 * from the Intent that tab started and checks what the map shows: the title, a hidden navigation
 * bar, a line overlay, and a point overlay of fourteen cities. It then projects the last city to
 * screen pixels, touches just above it, and expects the tip view to name that city.
 * TestSupport.startHost runs before the detail screen is built, and TestSupport.settle runs after
 * the city screen is set up, so the asserted state is in place.
 */
package com.veltadex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PointOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineCityActivityTest {

	@Test
	public void citiesOfTheLineOnTheMap() {
		TestSupport.startHost();
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), LineDetailActivity.class).putExtra("lineId", 15).putExtra("lineNo", "G2");
		LineDetailActivity caller = Robolectric.buildActivity(LineDetailActivity.class, detail).setup().get();
		caller.findViewById(R.id.tab_line_detail_province).performClick();
		// The city screen is built from the exact Intent the detail screen started, so its extras
		// come from the tab's click handler and not from the test.
		LineCityActivity a = Robolectric.buildActivity(LineCityActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		assertEquals("京沪高速", ((TextView) a.findViewById(R.id.city_map_title)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.city_map_navigation).getVisibility());
		MapView map = a.mapView;
		PointOverlay cities = null;
		boolean line = false;
		for (Overlay o : map.getOverlays()) {
			line |= o instanceof LineOverlay;
			if (o instanceof PointOverlay)
				cities = (PointOverlay) o;
		}
		assertTrue(line);
		assertEquals(14, cities.size()); // 北京 … 上海
		assertEquals("北京", cities.getItem(0).getTitle());
		// tap 上海's marker: its tip
		Point p = map.getProjection().toPixels(cities.getItem(13).getPoint(), null);
		// The y coordinate is 4 pixels smaller than the projected point, which puts the touch
		// above it on screen; only an ACTION_UP is dispatched, with no ACTION_DOWN before it.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
		assertEquals(View.VISIBLE, a.tipView.getVisibility());
		assertEquals("上海", ((TextView) a.tipView.findViewById(R.id.tip_title)).getText().toString());
	}
}
