package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.PopupWindow;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.UserService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ManagerLineActivityTest {

	@Test
	public void deletingALineCancelsItAndTheHomeTabMovesOn() {
		// Opened with line ids 4 and 6, which later appear as the two manager rows in that order.
		LineMessageActivity home = LineMessageActivityTest.open(4, 6);
		LineMessageActivityTest.click(home, R.id.line_message_title);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.btn_manager_line).performClick();
		ManagerLineActivity a = Robolectric.buildActivity(ManagerLineActivity.class, LineMessageActivityTest.next()).setup().get();
		TestSupport.settle();
		ListView list = (ListView) a.findViewById(R.id.manager_list);
		assertEquals(List.of("G4-京港澳高速", "G60-沪昆高速"), LineMessageActivityTest.rows(list, R.id.manager_line_item_name));

		// getView with a null convertView inflates a fresh row bound to position 0, and the test
		// clicks that row's delete button directly.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_manager_del).performClick();
		TestSupport.settle();
		assertEquals("取消订阅成功", LineMessageActivityTest.text(ShadowToast.getLatestToast().getView(), R.id.message));
		assertEquals(List.of("G60-沪昆高速"), LineMessageActivityTest.rows(list, R.id.manager_line_item_name));
		UserService users = new UserService(a);
		assertEquals(0, users.checkLine(4));
		assertEquals(1, users.checkLine(6));
		// the home tab heard Intent.ACTION_ORDER_CHANGE and shows the line that is left
		assertEquals("沪昆高速", LineMessageActivityTest.text(home, R.id.line_message_title));
	}
}
