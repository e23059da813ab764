/*
 * Drives DraftService through inserts, per-status listing, counting and a delete on the
 * Robolectric application. The drafts go in with their times ascending, so the first row of the
 * unsent list is the draft inserted last. lat is read back as a String and lineId as an Integer.
 */
package com.veltadex.service;

import static org.junit.Assert.assertEquals;


import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drafts' rule: each status is its own box (0 unsent, 1 sent), newest first, coordinates kept. */
@RunWith(RobolectricTestRunner.class)
public class DraftServiceTest {

	@Test
	public void draftsAreKeptApartByStatus() {
		DraftService drafts = new DraftService(RuntimeEnvironment.getApplication());
		drafts.insertDraft("旧", "/a.jpg", "2024-01-01 08:00:00", 15, 39.538, 116.6838, "廊坊", "", 0);
		drafts.insertDraft("已发", "/b.jpg", "2024-01-01 09:00:00", 4, 38.04, 114.51, "石家庄", "7", 1);
		drafts.insertDraft("新", "/c.jpg", "2024-01-01 10:00:00", 15, 39.08, 117.2, "天津", "", 0);
		List<Map<String, Object>> unsent = drafts.listDraft(0);
		assertEquals(2, drafts.getCount(0));
		assertEquals("新", unsent.get(0).get("content"));
		assertEquals("旧", unsent.get(1).get("content"));
		assertEquals(39.538, Double.parseDouble((String) unsent.get(1).get("lat")), 1e-9);
		List<Map<String, Object>> sent = drafts.listDraft(1);
		assertEquals(1, sent.size());
		assertEquals("石家庄", sent.get(0).get("address"));
		assertEquals(4, sent.get(0).get("lineId"));
		// Deleting the newer unsent draft by its listed id lowers the count of status 0 only.
		drafts.deleteDraft((Integer) unsent.get(0).get("id"));
		assertEquals(1, drafts.getCount(0));
		assertEquals(1, drafts.getCount(1));
		// A status that no draft was saved under counts 0.
		assertEquals(0, drafts.getCount(2));
	}
}
