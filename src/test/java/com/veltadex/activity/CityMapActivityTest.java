package com.veltadex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.Overlay;
import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.PointOverlay;
import com.veltadex.view.PositionOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CityMapActivityTest {

	/** G2's city list (LinePhoneActivity type 0, the only caller), a tap on 济南. */
	static CityMapActivity open() {
		TestSupport.startHost();
		Intent cities = new Intent(RuntimeEnvironment.getApplication(), LinePhoneActivity.class).putExtra("lineId", 15).putExtra("type", 0);
		LinePhoneActivity caller = Robolectric.buildActivity(LinePhoneActivity.class, cities).setup().get();
		ListView list = (ListView) caller.findViewById(R.id.tab_line_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("济南 ".equals(list.getAdapter().getItem(i)))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// The intent the tap started builds the map activity, so its extras are the ones the list
		// sets.
		CityMapActivity a = Robolectric.buildActivity(CityMapActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		return a;
	}

	@Test
	public void theCityGeocodedOnTheMap() {
		CityMapActivity a = open();
		assertEquals("济南 ", ((TextView) a.findViewById(R.id.city_map_title)).getText().toString());
		GeoPoint city = null;
		boolean line = false, me = false;
		for (Overlay o : a.mapView.getOverlays()) {
			line |= o instanceof LineOverlay;
			me |= o instanceof PositionOverlay;
			if (o instanceof PointOverlay)
				city = ((PointOverlay) o).getItem(0).getPoint();
		}
		assertTrue(line && me);
		// Points are in millionths of a degree; a tolerance of 1e-4 degrees is about 11 m.
		assertEquals(36.6512, city.getLatitudeE6() / 1e6, 1e-4);
		assertEquals(117.1201, city.getLongitudeE6() / 1e6, 1e-4);
		// The map centre, read back through the projection, matches the city, so the map was moved
		// to it.
		GeoPoint c = a.mapView.getProjection().fromPixels(a.mapView.getWidth() / 2, a.mapView.getHeight() / 2);
		assertEquals(36.6512, c.getLatitudeE6() / 1e6, 1e-4);
	}

	@Test
	public void navigateThere() {
		CityMapActivity a = open();
		assertEquals(View.VISIBLE, a.btn_navigation.getVisibility());
		a.btn_navigation.performClick();
		Intent nav = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The start is the device's GPS fix and the end the geocoded city.
		assertEquals("http://ditu.google.cn/maps?saddr=" + TestSupport.LAT + "," + TestSupport.LNG + "&daddr=36.6512,117.1201&hl=zh-CN",
				nav.getDataString());
	}
}
