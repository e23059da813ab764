/*
 * Checks LineService.findLine on the Robolectric application. A query matches a line's name, a
 * part of its number or a city on the line. The matching rows come back in ascending id here and
 * carry lineNo and parentId.
 */
package com.veltadex.service;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LineServiceTest {

	/**
	 * Casts each id to Integer, so a row whose id is not an Integer fails the test.
	 */
	static List<Integer> ids(List<Map<String, Object>> rows) {
		List<Integer> r = new ArrayList<Integer>();
		for (Map<String, Object> m : rows)
			r.add((Integer) m.get("id"));
		return r;
	}

	@Test
	public void findLineByNameNumberOrCity() {
		LineService s = new LineService(RuntimeEnvironment.getApplication());
		List<Map<String, Object>> byName = s.findLine("京津");
		assertEquals(List.of(16), ids(byName));
		assertEquals("G2", byName.get(0).get("lineNo"));
		assertEquals(15, byName.get(0).get("parentId"));
		// a number matches as a part: G4 finds G4 and G42
		assertEquals(List.of(4, 5), ids(s.findLine("G4")));
		assertEquals(List.of(15, 16), ids(s.findLine("G2")));
		assertEquals(List.of(15), ids(s.findLine("济南")));
		// A number that matches nothing gives an empty list, not null.
		assertEquals(List.of(), ids(s.findLine("G99")));
	}
}
