/*
 * Checks the relative labels of Constant.getTipByStr for times formatted as the app writes them,
 * and the metre distance of Constant.gps2m.
 */
package com.veltadex.utils;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantTest {

	private static String ago(long minutes) {
		// Formats now minus the given minutes, to the second, in the pattern getTipByStr reads
		// back.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
	}

	@Test
	public void relativeTimeLabels() {
		assertEquals("刚刚", Constant.getTipByStr(ago(2)));
		assertEquals("30分钟前", Constant.getTipByStr(ago(30)));
		String old = ago(3 * 24 * 60);
		assertEquals(old, Constant.getTipByStr(old));
		assertEquals("", Constant.getTipByStr(""));
		assertEquals("2024-01-01 08:00", Constant.getTipByStr("2024-01-01 08:00"));
	}

	/**
	 * One degree is 6378137 m × π / 180 ≈ 111319.5 m, hence the expected value with a tolerance of
	 * 1.
	 */
	@Test
	public void distanceBetweenCoordinates() {
		// one degree of latitude on the equatorial radius
		assertEquals(111319, Constant.gps2m(0, 116, 1, 116), 1);
	}
}
