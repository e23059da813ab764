package com.veltadex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.activity.SearchLineActivity;
import com.veltadex.pojo.UserLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

	/** The favourites the home tab and ManagerLineActivity list: none gives null, else subscription order. */
	@Test
	public void favouritesComeInSubscriptionOrderWithTheirParent() {
		UserService users = new UserService(RuntimeEnvironment.getApplication());
		assertNull(users.listMap()); // the home tab then falls back to line 15
		// The first two constructor arguments come back as the row's id and parentId, and a parent
		// of 0 stays 0.
		users.save(new UserLine(16, 15, "2024-01-01 08:00:00"));
		users.save(new UserLine(4, 0, "2024-01-01 09:00:00"));
		List<Object> ids = new ArrayList<Object>();
		for (Map<String, Object> line : users.listMap())
			ids.add(line.get("id"));
		assertEquals(List.of(16, 4), ids);
		assertEquals(15, users.listMap().get(0).get("parentId")); // the branch line's parent (issue 10)
		assertEquals(0, users.listMap().get(1).get("parentId"));
	}

	/** Two routes over G2, each subscribed from the route search: line 15 is stored once. */
	@Test
	public void aLineSubscribedAgainIsNotStoredTwice() {
		TestSupport.startHost();
		UserService users = new UserService(RuntimeEnvironment.getApplication());
		for (String city : new String[] {"天津", "济南"}) {
			// the Intent LineActivity's search builds from the GPS fix to the typed city
			Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchLineActivity.class);
			i.putExtra("lat", TestSupport.LAT);
			i.putExtra("lng", TestSupport.LNG);
			i.putExtra("city", city);
			i.putExtra("isUp", true);
			SearchLineActivity a = Robolectric.buildActivity(SearchLineActivity.class, i).setup().get();
			TestSupport.settle();
			a.findViewById(R.id.btn_order).performClick();
			TestSupport.settle();
			// checkLine(15) reads 1 after the first order and again after the second, so the
			// repeat added no entry.
			assertEquals(1, users.checkLine(15));
		}
		// list() holds one line in all.
		assertEquals(1, users.list().size());
	}
}
