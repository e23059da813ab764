package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.utils.DBHelper;
import com.veltadex.utils.JacksonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H: weather along G2 (line 15) and 京津塘 (line 16). */
@RunWith(RobolectricTestRunner.class)
public class LineWeatherActivityTest {

	@Before
	public void host() {
		TestSupport.startHost();
	}

	static LineWeatherActivity start(Intent intent) {
		LineWeatherActivity a = Robolectric.buildActivity(LineWeatherActivity.class, intent).setup().get();
		// settle runs after setup so that the loaded weather is already in the list when rows
		// reads it.
		TestSupport.settle();
		return a;
	}

	/** G2's detail screen, its weather button, and the screen it opens. */
	static LineWeatherActivity openFromLineDetail() {
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class,
				new Intent().putExtra("lineId", 15).putExtra("lineNo", "G2")).setup().get();
		TestSupport.settle();
		detail.findViewById(R.id.line_detail_weather).performClick();
		return start(shadowOf(detail).getNextStartedActivity());
	}

	/** Each row as shown: a header's text, or a day's "day weather temperature wind". */
	static List<String> rows(LineWeatherActivity a) {
		ListView list = (ListView) a.findViewById(R.id.pull_to_refresh_list);
		List<String> r = new ArrayList<String>();
		// The range skips the pull-to-refresh header and any footer, so only adapter rows are
		// counted.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A visible category_top marks a city header. Any other row is a day whose four fields
			// are joined with spaces.
			if (row.findViewById(R.id.category_top).getVisibility() == View.VISIBLE)
				r.add(text(row, R.id.list_item_txt));
			else
				r.add(text(row, R.id.today) + " " + text(row, R.id.today_weather) + " " + text(row, R.id.today_temperature) + " " + text(row, R.id.today_wind));
		}
		return r;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int stored(int lineId) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// lineId is bound as a string argument. count(*) always returns one row, so moveToNext
		// never finds an empty cursor.
		Cursor c = db.rawQuery("select count(*) from line_weather where lineId=?", new String[] {"" + lineId});
		c.moveToNext();
		int n = c.getInt(0);
		c.close();
		// The cursor and the database are both closed before returning, so each call leaves
		// nothing open.
		db.close();
		return n;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void showsWeatherAlongTheLine() throws Exception {
		LineWeatherActivity a = openFromLineDetail();
		assertEquals("沿线天气", ((TextView) a.findViewById(R.id.list_title)).getText().toString());
		List<String> rows = rows(a);
		// 14 cities, each a header and three days
		assertEquals(56, rows.size());
		assertEquals("北京", rows.get(0));
		assertTrue(rows.containsAll(Arrays.asList("河北-廊坊", "山东-济南", "上海")));
		Map<String, Object> beijing = null;
		// Beijing's entry is found in the same list the screen loads. Its weather field is a JSON
		// string, parsed again, and index 0 is today.
		for (Map<String, Object> city : JacksonUtil.readJson2List("http://v2.weather-service.example/i/weatherList?lineId=15&type=3"))
			if ("北京".equals(city.get("cityName")))
				beijing = city;
		Map<String, Object> today = JacksonUtil.readJson((String) beijing.get("weather")).get(0);
		// Row 1 is Beijing's first day, right after its header at row 0.
		assertEquals("今天 " + today.get("dayWeather") + " " + today.get("dayTemperature") + "℃ " + today.get("dayWind"), rows.get(1));
		assertEquals(14, stored(15));
	}

	@Test
	public void pullToRefreshFetchesWhatIsNotStored() {
		LineWeatherActivity a = openFromLineDetail();
		// nothing of today stored any more, as on a new day
		SQLiteDatabase db = new DBHelper(a).getWritableDatabase();
		// Deleting all cached weather forces the refresh to load everything again.
		db.execSQL("delete from line_weather");
		db.close();
		ListView list = (ListView) a.findViewById(R.id.pull_to_refresh_list);
		long t = SystemClock.uptimeMillis();
		// A down at y 10, a move to y 900 and an up there, all with down time t, make a long drag
		// from the top of the list.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 900, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 900, 0));
		TestSupport.settle();
		// After the refresh, all 14 cities are stored again and the list is complete.
		assertEquals(14, stored(15));
		assertEquals(56, rows(a).size());
		// The header text returns to the pull label, which shows that the refresh finished.
		assertEquals(a.getString(R.string.pull_to_refresh_pull_label), ((TextView) a.findViewById(R.id.head_tipsTextView)).getText().toString());
	}

	@Test
	public void pagesThroughThePushedLines() {
		// A push carries an id and, under NOTIFICATION_EID, the list of line ids to page through.
		// Paging starts with the first of them, 15.
		Intent push = new Intent(RuntimeEnvironment.getApplication(), LineWeatherActivity.class).putExtra("NOTIFICATION_ID", "push-2")
				.putIntegerArrayListExtra("NOTIFICATION_EID", new ArrayList<Integer>(Arrays.asList(15, 16)));
		LineWeatherActivity a = start(push);
		// lay_bottom holds the prev and next buttons and is shown only for a pushed list.
		assertEquals(View.VISIBLE, a.findViewById(R.id.lay_bottom).getVisibility());
		assertTrue(rows(a).contains("山东-济南"));
		// On the first page, prev is disabled.
		assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
		a.findViewById(R.id.btn_next).performClick();
		TestSupport.settle();
		List<String> rows = rows(a);
		assertEquals(12, rows.size());
		assertTrue(rows.containsAll(Arrays.asList("北京", "河北-廊坊", "天津")));
		// On the last page, next is disabled.
		assertFalse(a.findViewById(R.id.btn_next).isEnabled());
		a.findViewById(R.id.btn_prev).performClick();
		TestSupport.settle();
		assertTrue(rows(a).contains("山东-济南"));
		assertFalse(a.findViewById(R.id.btn_prev).isEnabled());
		assertTrue(a.findViewById(R.id.btn_next).isEnabled());
	}
}
