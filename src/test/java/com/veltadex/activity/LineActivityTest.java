/*
 * Tests the line tab of MainActivity: the list of lines, search by number or name with the
 * subscribed mark, opening a line, the search panel toggle, and the route search with its start
 * and destination fields. Each test opens the tab through the real TabHost and settles so the list
 * and the GPS fix are in place before anything is checked.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.pojo.UserLine;
import com.veltadex.service.UserService;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LineActivityTest {

	LineActivity line;

	@Before
	public void open() {
		line = openLineTab();
	}

	/** Launches MainActivity, taps the "线路" tab and lets the tab's list and GPS fix arrive. */
	static LineActivity openLineTab() {
		TestSupport.startHost();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Index 1 of the tab widget is the line tab; its activity is then fetched by the id "line"
		// from the local activity manager.
		main.tabHost.getTabWidget().getChildTabViewAt(1).performClick();
		TestSupport.settle();
		return (LineActivity) main.getLocalActivityManager().getActivity("line");
	}

	/** Opens LineDetailActivity as the line tab does: taps the row of that line. */
	static LineDetailActivity openDetail(int lineId) {
		LineActivity line = openLineTab();
		// The click passes no view and id 0, so only the position picks the line.
		line.list.performItemClick(null, position(line.data, lineId), 0);
		LineDetailActivity detail = Robolectric.buildActivity(LineDetailActivity.class, next(line)).setup().get();
		TestSupport.settle();
		return detail;
	}

	/**
	 * The id is compared with equals against a boxed Integer, so a row whose id is held as another
	 * number type never matches.
	 */
	static int position(List<Map<String, Object>> data, int lineId) {
		for (int i = 0; i < data.size(); i++)
			if (data.get(i).get("id").equals(lineId))
				return i;
		throw new AssertionError("no row for line " + lineId);
	}

	static Intent next(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(ListView list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	static void search(EditText field, String text) {
		field.setText(text);
		// Triggers the field's search action as the keyboard's search key would.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void browseLines() {
		// every line that is not a sub-line (type 2), each row "lineNo - name" and its cities
		assertEquals(6, line.list.getAdapter().getCount());
		View g2 = row(line.list, position(line.data, 15));
		assertEquals("G2 - 京沪高速", text(g2, R.id.tab_line_item_name));
		assertEquals("北京-上海", text(g2, R.id.tab_line_item_city));
	}

	@Test
	public void searchLinesByNumberOrName() {
		// 京津 matches a name rather than a number, finding one line.
		search(line.completeTxt, "京津");
		TestSupport.settle();
		assertEquals(1, line.list.getAdapter().getCount());
		assertEquals("G2 - 京津塘高速", text(row(line.list, 0), R.id.tab_line_item_name));
		// result is the no-match message, hidden while rows are found.
		assertEquals(View.GONE, line.result.getVisibility());
		search(line.completeTxt, "G99");
		TestSupport.settle();
		assertEquals(0, line.list.getAdapter().getCount());
		assertEquals(View.VISIBLE, line.result.getVisibility());
		// An empty search brings all six lines back at once, with no settle needed.
		search(line.completeTxt, "");
		assertEquals(6, line.list.getAdapter().getCount());
		assertEquals(View.GONE, line.result.getVisibility());
		// the rows found mark the subscribed lines
		new UserService(line).save(new UserLine(5, 0, "2024-01-01 08:00:00"));
		search(line.completeTxt, "沪"); // G42 (subscribed), G60, G2
		TestSupport.settle();
		View subscribed = row(line.list, position(line.data, 5));
		assertEquals(View.VISIBLE, subscribed.findViewById(R.id.tab_line_item_order).getVisibility());
		// a recycled row takes the mark of the line it now shows
		View other = line.list.getAdapter().getView(position(line.data, 6), subscribed, line.list);
		assertEquals(View.GONE, other.findViewById(R.id.tab_line_item_order).getVisibility());
	}

	@Test
	public void openLine() {
		line.list.performItemClick(null, position(line.data, 20), 0);
		Intent i = next(line);
		assertEquals(LineDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(20, i.getIntExtra("lineId", 0));
		assertEquals("S12", i.getStringExtra("lineNo"));
	}

	@Test
	public void switchSearchPanel() {
		View panel = line.findViewById(R.id.search_line_lay), toggle = line.findViewById(R.id.change_search);
		toggle.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// The toggle's background records which drawable resource it was made from.
		assertEquals(R.drawable.btn_line, shadowOf(toggle.getBackground()).getCreatedFromResId());
		toggle.performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(R.drawable.btn_right_search, shadowOf(toggle.getBackground()).getCreatedFromResId());
	}

	@Test
	public void routeSearchToCity() {
		// img_location1 shows that the start field holds the device's location.
		assertEquals(View.VISIBLE, line.img_location1.getVisibility());
		search(line.etx_end, "济南");
		Intent i = next(line);
		assertEquals(SearchLineActivity.class.getName(), i.getComponent().getClassName());
		// The route starts from the GPS fix set by startHost.
		assertEquals(TestSupport.LAT, i.getDoubleExtra("lat", 0), 1e-6);
		assertEquals(TestSupport.LNG, i.getDoubleExtra("lng", 0), 1e-6);
		assertEquals("济南", i.getStringExtra("city"));
		// isUp is true when the typed city is the destination.
		assertTrue(i.getBooleanExtra("isUp", false));
	}

	@Test
	public void swapStartAndDestination() {
		line.etx_end.setText("济南");
		// Swapping moves the city to the start and the location marker to the destination side.
		line.btn_change.performClick();
		assertEquals("济南", line.etx_start.getText().toString());
		assertEquals("", line.etx_end.getText().toString());
		assertEquals(View.GONE, line.img_location1.getVisibility());
		assertEquals(View.VISIBLE, line.img_location2.getVisibility());
		line.etx_end.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent i = next(line);
		assertEquals("济南", i.getStringExtra("city"));
		// With the city now as the start, isUp is false.
		assertFalse(i.getBooleanExtra("isUp", true));
	}

	@Test
	public void clearFieldsAndRestoreMyLocation() {
		line.etx_end.setText("济南");
		line.etx_end.requestFocus();
		// A focused destination field shows its clear button and colours its location marker blue.
		assertEquals(View.VISIBLE, line.btn_delloc2.getVisibility());
		assertEquals(R.color.blue, shadowOf(line.img_location2.getBackground()).getCreatedFromResId());
		line.btn_delloc2.performClick();
		assertEquals("", line.etx_end.getText().toString());
		line.etx_start.requestFocus();
		assertEquals(View.VISIBLE, line.btn_delloc1.getVisibility());
		line.btn_delloc1.performClick();
		// Clearing the start hides the location marker and offers btn_showloc1, which puts it
		// back.
		assertEquals(View.GONE, line.img_location1.getVisibility());
		assertEquals(View.VISIBLE, line.btn_showloc1.getVisibility());
		line.btn_showloc1.performClick();
		assertEquals(View.VISIBLE, line.img_location1.getVisibility());
		assertEquals(View.GONE, line.btn_showloc1.getVisibility());
	}
}
