/*
 * Exercises SearchLineActivity as started from the line tab. searchTo types the destination,
 * builds the activity from the intent the tab fired, and settles it, using the tab's GPS fix as
 * the start point. Tests check the route summary and the single line found, G2 with id 15. They
 * also cover subscribing to all found lines once, failure and retry while the network shadow is
 * down, opening a found line, and the empty state for a city with no route.
 */
package com.veltadex.activity;

import static com.veltadex.activity.LineActivityTest.next;
import static com.veltadex.activity.LineActivityTest.row;
import static com.veltadex.activity.LineActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.UserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SearchLineActivityTest {

	/** Route search from the line tab (GPS fix at 廊坊) to the given city, as the tab starts it. */
	static SearchLineActivity searchTo(String city) {
		LineActivity line = LineActivityTest.openLineTab();
		LineActivityTest.search(line.etx_end, city);
		// next returns the intent the line tab started, so the search screen receives exactly the
		// extras the tab put in.
		SearchLineActivity s = Robolectric.buildActivity(SearchLineActivity.class, next(line)).setup().get();
		TestSupport.settle();
		return s;
	}

	@Test
	public void routeSummaryAndLinesFound() {
		SearchLineActivity s = searchTo("济南");
		assertEquals(View.VISIBLE, s.lay_result.getVisibility());
		// Only the unit suffixes are checked, because the distance and duration values come from
		// the route result.
		assertTrue(s.txt_result_distance.getText().toString().endsWith("公里"));
		assertTrue(s.txt_result_duration.getText().toString().endsWith("分钟"));
		assertEquals("廊坊", s.txt_result_city.getText().toString());
		assertEquals(1, s.list.getAdapter().getCount());
		View g2 = row(s.list, 0);
		assertEquals("途经:廊坊", text(g2, R.id.tab_line_item_name));
		assertTrue(text(g2, R.id.tab_line_item_city).startsWith("G2-京沪高速   "));
		assertEquals(View.VISIBLE, s.lay_order.getVisibility());
	}

	@Test
	public void subscribeToAllFound() {
		SearchLineActivity s = searchTo("济南");
		s.findViewById(R.id.btn_order).performClick();
		// Despite the double tap, the checks below expect one stored subscription and exactly one
		// order-change broadcast.
		s.findViewById(R.id.btn_order).performClick(); // a second tap while it is sent adds nothing
		TestSupport.settle();
		assertEquals("订阅成功", LineActivityTest.toast());
		assertEquals(1, new UserService(s).checkLine(15));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(b -> "Intent.ACTION_ORDER_CHANGE".equals(b.getAction())).count());
		// After a successful subscription the screen starts MainActivity and finishes.
		assertEquals(MainActivity.class.getName(), next(s).getComponent().getClassName());
		assertTrue(s.isFinishing());
	}

	@Test
	@Config(shadows = SettingActivityTest.Network.class)
	public void aFailedSubscriptionStoresNothingAndMayBeTriedAgain() {
		SearchLineActivity s = searchTo("济南");
		// down is a static flag on the shadow registered by @Config, and the request fails while
		// it is set. It is cleared right after settle so the retry below goes through.
		SettingActivityTest.Network.down = true;
		s.findViewById(R.id.btn_order).performClick();
		TestSupport.settle();
		SettingActivityTest.Network.down = false;
		assertEquals("订阅失败", LineActivityTest.toast());
		assertEquals(0, new UserService(s).checkLine(15));
		s.findViewById(R.id.btn_order).performClick();
		TestSupport.settle();
		assertEquals(1, new UserService(s).checkLine(15));
	}

	@Test
	public void openFoundLine() {
		SearchLineActivity s = searchTo("济南");
		// Clicks position 0, the G2 row, passing a null view.
		s.list.performItemClick(null, 0, 0);
		Intent i = next(s);
		assertEquals(LineDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(15, i.getIntExtra("lineId", 0));
		assertEquals("G2", i.getStringExtra("lineNo"));
	}

	@Test
	public void noRouteShowsNotFound() {
		SearchLineActivity s = searchTo("火星");
		// The not-found text is left in the tip dialog, which is already closed once the search
		// settles. The result and subscribe areas stay hidden, and the list is empty.
		assertEquals(s.getString(R.string.not_find), ((TextView) s.dialog.findViewById(R.id.tip_text)).getText().toString());
		assertFalse(s.dialog.isShowing());
		assertEquals(View.GONE, s.lay_result.getVisibility());
		assertEquals(View.GONE, s.lay_order.getVisibility());
		assertEquals(0, s.list.getAdapter().getCount());
	}
}
