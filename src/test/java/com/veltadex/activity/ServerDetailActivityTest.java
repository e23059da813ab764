package com.veltadex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.mapapi.map.Overlay;
import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.view.EventOverlay;
import com.veltadex.view.LineOverlay;
import com.veltadex.view.ServerPointOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerDetailActivityTest {

	/** G2's service-area map (as the line detail opens it), a tap on the first marker (泰安服务区), a tap on its tip. */
	static ServerDetailActivity open() {
		TestSupport.startHost();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LineMapActivity.class).putExtra("lineId", 15)
				.putExtra("name", "京沪高速").putExtra("SERVER", true);
		LineMapActivity map = Robolectric.buildActivity(LineMapActivity.class, intent).setup().get();
		// Lets pending work finish before the map's overlays are scanned for markers.
		TestSupport.settle();
		for (Overlay o : map.mapView.getOverlays())
			if (o instanceof EventOverlay) {
				// Projects the first item's geo point to screen pixels. A single ACTION_UP lands 4
				// px above that point; no ACTION_DOWN is sent.
				Point p = map.mapView.getProjection().toPixels(((EventOverlay) o).getItem(0).getPoint(), null);
				map.mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
			}
		map.tipView.performClick();
		// The intent started by the tip click is used unchanged, so its extras reach the detail
		// screen exactly as the map sent them.
		ServerDetailActivity a = Robolectric.buildActivity(ServerDetailActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		return a;
	}

	static String text(ServerDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void serviceAreaDetailWithPhoneAndRating() {
		ServerDetailActivity a = open();
		assertEquals("泰安服务区", text(a, R.id.server_title));
		assertEquals("加油站 餐厅 停车场 汽修", text(a, R.id.point_server));
		for (int id : new int[] {R.id.detail_img_v1, R.id.detail_img_v2, R.id.detail_img_v3, R.id.detail_img_v4})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// no distance came with the tap: it is computed from the fix at 廊坊
		assertEquals(363.3, Double.parseDouble(text(a, R.id.point_distance).replace("km", "")), 0.1);
		// Both flags are ORed over every overlay, so their order does not matter; the test needs a
		// LineOverlay and a ServerPointOverlay whose first item has the expected title.
		boolean line = false, marker = false;
		for (Overlay o : a.mapView.getOverlays()) {
			line |= o instanceof LineOverlay;
			marker |= o instanceof ServerPointOverlay && ((ServerPointOverlay) o).getItem(0).getTitle().equals("泰安服务区");
		}
		assertTrue(line && marker);
		// from /i/serviceInfo
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_phone).getVisibility());
		assertEquals("0538-8221001", text(a, R.id.point_phone));
		assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.point_score)).getRating(), 0.01);
	}

	@Test
	public void callIt() {
		ServerDetailActivity a = open();
		a.findViewById(R.id.lay_phone).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拨打电话:0538-8221001?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs any work the button posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0538-8221001", call.getDataString());
	}

	@Test
	public void navigateThere() {
		ServerDetailActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.map_navigation).getVisibility());
		a.findViewById(R.id.map_navigation).performClick();
		Intent nav = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The start point is TestSupport's fix and the end point is the service area's
		// coordinates, both placed in the map query.
		assertEquals("http://ditu.google.cn/maps?saddr=" + TestSupport.LAT + "," + TestSupport.LNG + "&daddr=36.2902,117.0941&hl=zh-CN", nav.getDataString());
	}

	@Test
	public void enlargeTheMapAndBack() {
		ServerDetailActivity a = open();
		View lay = a.findViewById(R.id.map_lay);
		// Saved so the second toggle can be checked against exactly the original height.
		int height = lay.getLayoutParams().height;
		a.findViewById(R.id.btn_change_map).performClick();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, lay.getLayoutParams().height);
		a.findViewById(R.id.btn_change_map).performClick();
		assertEquals(height, lay.getLayoutParams().height);
	}
}
