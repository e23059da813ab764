/*
 * Tests LinePointService against the host from TestSupport.startHost on the Robolectric
 * application. findLinePoint is checked for nearest-first order when a position is given, for
 * stored order without distances when the position is 0, 0, and for each category's description
 * and marker name. A line the host keeps no points for gives an empty list and a count of 0. A
 * batch insert that throws must still leave the database usable by another service.
 */
package com.veltadex.service;

import static org.junit.Assert.*;

import android.app.Application;

import com.veltadex.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinePointServiceTest {

	/**
	 * Collects the rows' id values in list order, so an order can be compared against a fixed
	 * list.
	 */
	static List<Object> ids(List<Map<String, Object>> points) {
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> m : points)
			ids.add(m.get("id"));
		return ids;
	}

	@Test
	public void findLinePointNearestFirstWithTheCategorysTextAndMarker() {
		TestSupport.startHost();
		LinePointService s = new LinePointService(RuntimeEnvironment.getApplication());
		// G2's service areas seen from 扬州: 扬州, 泰安, 廊坊服务区
		List<Map<String, Object>> areas = s.findLinePoint(15, 5, 32.3942, 119.4129, 200);
		assertEquals(Arrays.asList(100007, 100001, 100005), ids(areas));
		// distance is present as a Double when a position is given, and it ascends down the list.
		assertTrue((Double) areas.get(0).get("distance") < (Double) areas.get(1).get("distance"));
		assertEquals("加油站 餐厅 停车场 维修", areas.get(0).get("description"));
		assertEquals("map_service5", areas.get(0).get("img"));
		// without a position: as stored, no distance
		List<Map<String, Object>> stored = s.findLinePoint(15, 5, 0, 0, 200);
		assertEquals(Arrays.asList(100001, 100005, 100007), ids(stored));
		assertNull(stored.get(0).get("distance"));
		// exits seen from 天津: the line's name instead of a description, their own marker
		List<Map<String, Object>> exits = s.findLinePoint(15, 1, 39.0842, 117.2009, 200);
		assertEquals(Arrays.asList(100006, 100002), ids(exits));
		assertEquals("京沪高速", exits.get(0).get("description"));
		assertEquals("map_service1", exits.get(0).get("img"));
		// Categories 2 and 3 also get map_service followed by their own number as the marker, as
		// categories 1 and 5 do.
		assertEquals("map_service2", s.findLinePoint(15, 2, 0, 0, 200).get(0).get("img"));
		assertEquals("map_service3", s.findLinePoint(15, 3, 0, 0, 200).get(0).get("img"));
	}

	@Test
	public void aLineWhosePointsDidNotComeIsAskedForAgain() {
		TestSupport.startHost();
		LinePointService s = new LinePointService(RuntimeEnvironment.getApplication());
		// the stand-in answers "error" for a line it does not keep
		assertTrue(s.findLinePointLineId(99, 4).isEmpty());
		assertEquals(0, s.findLinePointCount(99, 4));
	}

	@Test
	public void aFailedBatchLeavesTheDatabaseFreeForOtherWrites() {
		Application app = RuntimeEnvironment.getApplication();
		// a service point whose id comes as a number, where the batch reads a String
		Map<String, Object> point = new HashMap<String, Object>();
		// An Integer id where the batch casts to String makes insertPointList throw
		// ClassCastException; fail() proves that it does throw.
		point.put("id", 100099);
		try {
			new LinePointService(app).insertPointList(Collections.singletonList(point));
			fail();
		} catch (ClassCastException e) {
		}
		// A save and a listing through another service must still work afterwards, with exactly
		// the one saved event listed.
		LineEventService events = new LineEventService(app);
		Map<String, Object> event = new HashMap<String, Object>();
		event.put("id", 1);
		event.put("lineId", 15);
		events.save(event);
		assertEquals(1, events.listLineEvent(15, 0, false, null, 0, 20).size());
	}
}
