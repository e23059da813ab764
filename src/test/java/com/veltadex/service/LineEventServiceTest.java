package com.veltadex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.veltadex.TestSupport;
import com.veltadex.pojo.LineEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local event list the events screen pages and filters. */
@RunWith(RobolectricTestRunner.class)
public class LineEventServiceTest {

	/** ids of the rows, or their values of key when key is given. */
	static List<Object> column(List<Map<String, Object>> rows, String key) {
		List<Object> r = new ArrayList<Object>();
		for (Map<String, Object> row : rows)
			r.add(row.get(key));
		return r;
	}

	/**
	 * Builds the expected ids from from to to inclusive, by step, as boxed Integers so the list
	 * equals the listed ids; ids(22, 24, 2) gives [22, 24].
	 */
	static List<Object> ids(int from, int to, int step) {
		List<Object> r = new ArrayList<Object>();
		for (int id = from; id <= to; id += step)
			r.add(id);
		return r;
	}

	@Test
	public void pagesNewestFirstAndSwapsTheLevelsOneAndThree() {
		LineEventService service = new LineEventService(RuntimeEnvironment.getApplication());
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// G2 events 1..25, id 1 the newest; stored levels 2, 3, 1 in turn; odd ids 施工养护, even ids 交通事故
		for (int id = 1; id <= 25; id++) {
			Map<String, Object> e = new HashMap<String, Object>();
			e.put("id", id);
			e.put("lineId", 15);
			// id % 3 + 1 gives id 1 level 2, id 2 level 3 and id 3 level 1, so each level holds
			// every third id.
			e.put("level", id % 3 + 1);
			e.put("exceptionReason", id % 2 == 0 ? "交通事故" : "施工养护");
			// Each event lies id hours before now, so a larger id is older and newest-first order
			// is ascending id.
			e.put("pubTime", time.format(new Date(System.currentTimeMillis() - id * 3600000L)));
			service.save(e);
		}
		// an event of another line is never listed
		Map<String, Object> other = new HashMap<String, Object>();
		other.put("id", 99);
		other.put("lineId", 4);
		other.put("pubTime", time.format(new Date()));
		service.save(other);

		// Offset 0 with count 20 gives ids 1 to 20, and offset 20 gives the remaining 21 to 25.
		assertEquals(ids(1, 20, 1), column(service.listLineEvent(15, 0, false, null, 0, 20), "id"));
		assertEquals(ids(21, 25, 1), column(service.listLineEvent(15, 0, false, null, 20, 20), "id"));
		// The even ids 2 to 24 are the 12 交通事故 events; offset 10 skips ten of them and leaves the
		// 11th and 12th, ids 22 and 24.
		assertEquals(ids(22, 24, 2), column(service.listLineEvent(15, 0, false, "交通事故", 10, 10), "id"));
		// The reason 事故类型 filters nothing: all 25 events come back within a count of 30.
		assertEquals(25, service.listLineEvent(15, 0, false, "事故类型", 0, 30).size());

		// the screen's level 1 (重大路况) lists stored level 3, its 3 (轻微路况) stored 1; 2 stays 2
		assertEquals(ids(2, 23, 3), column(service.listLineEvent(15, 1, false, null, 0, 30), "id"));
		// Ids 3, 6, … 24 have id % 3 == 0 and are stored as level 1.
		assertEquals(ids(3, 24, 3), column(service.listLineEvent(15, 3, false, null, 0, 30), "id"));
		assertEquals(ids(1, 25, 3), column(service.listLineEvent(15, 2, false, null, 0, 30), "id"));
	}

	@Test
	public void anUpdateAsksForTheEventsSinceTheNewestStoredOne() {
		TestSupport.startHost();
		LineEventService service = new LineEventService(RuntimeEnvironment.getApplication());
		// G2's newest event at the stand-in; a stored one from the start of that day
		LineEvent newest = service.updateLineEvent(15, 0, 1, 3, false).get(0);
		Map<String, Object> stored = new HashMap<String, Object>();
		stored.put("id", 1);
		stored.put("lineId", 15);
		stored.put("pubTime", newest.getPubTime().substring(0, 10) + " 00:00:00");
		service.save(stored);

		// With an event now stored, the update asks for events since its time; the host's newest
		// is later, so it still comes back first.
		List<LineEvent> since = service.updateLineEvent(15, 0, 1, 1, false);
		assertNotNull(since);
		assertEquals(newest.getId(), since.get(0).getId());
	}
}
