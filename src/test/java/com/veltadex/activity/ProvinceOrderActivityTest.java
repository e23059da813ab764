package com.veltadex.activity;

import static com.veltadex.activity.LineActivityTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.UserService;
import com.veltadex.utils.DBHelper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvinceOrderActivityTest {

	@Test
	public void pickProvincesAndConfirm() {
		LineDetailActivity detail = LineActivityTest.openDetail(15);
		detail.btn_fav.performClick();
		ProvinceOrderActivity order = Robolectric.buildActivity(ProvinceOrderActivity.class, next(detail)).setup().get();
		assertEquals(6, order.listView.getAdapter().getCount());
		int first = (Integer) order.provinces.get(0).get("pid"), second = (Integer) order.provinces.get(1).get("pid");
		// a tap on the row ticks its box; a tap on the box itself too (ticked = not notified)
		order.listView.performItemClick(order.listView.getChildAt(0), 0, 0);
		assertTrue(((CheckBox) order.listView.getChildAt(0).findViewById(R.id.checkBox)).isChecked());
		order.listView.getChildAt(1).findViewById(R.id.checkBox).performClick();
		// rows drawn anew, as after a scroll, show what OK sends
		assertTrue(((CheckBox) order.listView.getAdapter().getView(0, null, order.listView).findViewById(R.id.checkBox)).isChecked());
		assertFalse(((CheckBox) order.listView.getAdapter().getView(2, null, order.listView).findViewById(R.id.checkBox)).isChecked());
		order.findViewById(R.id.btn_ok).performClick();
		assertTrue(order.isFinishing());
		TestSupport.settle();
		assertTrue(LineActivityTest.toast().startsWith("订阅成功"));
		assertEquals(1, new UserService(order).checkLine(15));
		Map<Integer, Integer> status = status(order, 15);
		assertEquals(6, status.size());
		// Provinces 0 and 1 were ticked and must be stored with status 0; the other four must have
		// 1. The Integer key is unboxed, because first and second are int.
		for (Map.Entry<Integer, Integer> p : status.entrySet())
			assertEquals("province " + p.getKey(), p.getKey() == first || p.getKey() == second ? 0 : 1, (int) p.getValue());
		assertEquals(R.drawable.btn_cancel, shadowOf(detail.btn_fav.getBackground()).getCreatedFromResId());
		assertTrue(LineDetailActivityTest.broadcast("Intent.ACTION_ORDER_CHANGE"));
	}

	/**
	 * Maps each provinceId to its status for the line, reading straight from the app database. If
	 * a provinceId appeared twice, the last row read would win.
	 */
	static Map<Integer, Integer> status(ProvinceOrderActivity a, int lineId) {
		Map<Integer, Integer> r = new HashMap<Integer, Integer>();
		SQLiteDatabase db = new DBHelper(a).getReadableDatabase();
		try (Cursor c = db.rawQuery("select provinceId, status from line_province where lineId=?", new String[] {"" + lineId})) {
			while (c.moveToNext())
				r.put(c.getInt(0), c.getInt(1));
		}
		db.close();
		return r;
	}
}
