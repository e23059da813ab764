/*
 * Checks LinePhoneActivity opened from G2's detail screen in two modes. The phone button gives a
 * list of province headers and numbers; tapping a number asks for confirmation in an AlertDialog
 * and then starts ACTION_CALL. The FM button gives stations with no arrow and no action. row
 * renders a row, clicks it and idles the main looper, so any dialog or start is recorded before
 * the checks.
 */
package com.veltadex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LinePhoneActivityTest {

	/** G2's detail screen, a tap on its phone or FM button, then the list it opens. */
	static LinePhoneActivity open(int button) {
		TestSupport.startHost();
		Intent detail = new Intent(RuntimeEnvironment.getApplication(), LineDetailActivity.class).putExtra("lineId", 15).putExtra("lineNo", "G2");
		LineDetailActivity caller = Robolectric.buildActivity(LineDetailActivity.class, detail).setup().get();
		caller.findViewById(button).performClick();
		return Robolectric.buildActivity(LinePhoneActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
	}

	static View row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		// The rendered view is passed to performItemClick, and the same view is returned for the
		// text checks.
		list.performItemClick(v, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		return v;
	}

	@Test
	public void callAHighwayNumber() {
		LinePhoneActivity a = open(R.id.tab_line_detail_phone);
		ListView list = (ListView) a.findViewById(R.id.tab_line_list_view);
		// Six provinces, each with a header, a 咨询电话 row and a 报警电话 row, make 18 rows.
		assertEquals(18, list.getAdapter().getCount()); // 6 provinces: header, 咨询电话, 报警电话
		assertEquals("北京", list.getAdapter().getItem(0));
		// Header rows are disabled, so they cannot be clicked.
		assertFalse(list.getAdapter().isEnabled(0));
		View v = row(list, 2);
		assertEquals("报警电话:12122", ((TextView) v.findViewById(R.id.list_item_txt)).getText().toString());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拨打电话:12122?", shadowOf(d).getMessage().toString());
		// Only the positive button of the confirmation dialog leads to the call intent. The looper
		// is idled so that the start gets recorded.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The number from the row text becomes a tel: URI.
		assertEquals("tel:12122", call.getDataString());
	}

	@Test
	public void trafficRadioFrequencies() {
		LinePhoneActivity a = open(R.id.tab_line_detail_fm);
		ListView list = (ListView) a.findViewById(R.id.tab_line_list_view);
		// Five provinces, each with a header and one station, make 10 rows.
		assertEquals(10, list.getAdapter().getCount()); // 北京 河北 天津 江苏 上海, one station each
		View v = row(list, 1);
		assertEquals("北京交通广播:FM103.9", ((TextView) v.findViewById(R.id.list_item_txt)).getText().toString());
		// FM rows hide the arrow, and clicking one neither opens a dialog nor starts anything.
		assertEquals(View.GONE, v.findViewById(R.id.img_right).getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
