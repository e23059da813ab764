package com.veltadex.activity;

import static com.veltadex.activity.LineActivityTest.next;
import static com.veltadex.activity.LineActivityTest.row;
import static com.veltadex.activity.LineActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.veltadex.R;
import com.veltadex.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecondLineActivityTest {

	@Test
	public void listsBranchAndOpensIt() {
		LineDetailActivity g2 = LineActivityTest.openDetail(15);
		// The intent this click starts is picked up by next(g2) and used to build the branch
		// screen.
		g2.btn_second.performClick();
		SecondLineActivity second = Robolectric.buildActivity(SecondLineActivity.class, next(g2)).setup().get();
		TestSupport.settle();
		assertEquals(1, second.list.getAdapter().getCount());
		View branch = row(second.list, 0);
		assertEquals("G2 - 京津塘高速", text(branch, R.id.tab_line_item_name));
		assertEquals("北京-天津", text(branch, R.id.tab_line_item_city));
		second.list.performItemClick(null, 0, 0);
		Intent i = next(second);
		assertEquals(LineDetailActivity.class.getName(), i.getComponent().getClassName());
		// The branch has its own line id, 16, but shares the parent's line number.
		assertEquals(16, i.getIntExtra("lineId", 0));
		assertEquals("G2", i.getStringExtra("lineNo"));
	}
}
