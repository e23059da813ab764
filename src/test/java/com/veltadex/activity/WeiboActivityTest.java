/*
 * Tests the official Weibo accounts list and an account's posts. setUp starts the host and opens
 * WeiboActivity from the settings row; openAccount() taps a row and builds WeiboDetailActivity
 * from the intent that tap started. The accounts list is read without settling, so its rows exist
 * once setup() returns. The post tests check server posts and how stored posts are merged below
 * them and paged in by the footer.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.pojo.Weibo;
import com.veltadex.service.WeiboService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** T/U: the official Weibo accounts (from the settings' row) and an account's posts. */
@RunWith(RobolectricTestRunner.class)
public class WeiboActivityTest {

	/**
	 * Rebuilt in setUp for every test.
	 */
	WeiboActivity weibo;
	ListView accounts;

	@Before
	public void setUp() {
		TestSupport.startHost();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.tab_setting_weibo).performClick();
		weibo = Robolectric.buildActivity(WeiboActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		accounts = (ListView) weibo.findViewById(R.id.tab_weibo_list);
	}

	static String row(ListView list, int position, int id) {
		// A fresh row view from the adapter, since no convert view is passed, so its text reflects
		// the data at that position.
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the account in row {@code position} and opens what it starts. */
	WeiboDetailActivity openAccount(int position) {
		// The id passed is simply the position.
		accounts.performItemClick(accounts.getAdapter().getView(position, null, accounts), position, position);
		Intent intent = shadowOf(weibo).getNextStartedActivity();
		WeiboDetailActivity detail = Robolectric.buildActivity(WeiboDetailActivity.class, intent).setup().get();
		TestSupport.settle();
		return detail;
	}

	// T1
	@Test
	public void accountsAreListedUnderTheirProvince() {
		ListAdapter a = accounts.getAdapter();
		// Two province headers and two accounts alternate, and the header rows are not clickable.
		assertEquals(4, a.getCount());
		assertEquals("北京", row(accounts, 0, R.id.category_txt));
		assertFalse(a.isEnabled(0));
		assertEquals("北京交通广播", row(accounts, 1, R.id.list_item_txt));
		assertEquals("上海", row(accounts, 2, R.id.category_txt));
		assertEquals("上海交通广播", row(accounts, 3, R.id.list_item_txt));
	}

	// T2, U1
	@Test
	public void accountOpensWithItsPostsFromTheServer() {
		WeiboDetailActivity detail = openAccount(1);
		assertEquals("1000000001", detail.getIntent().getStringExtra("weiboId"));
		assertEquals("北京交通广播", ((TextView) detail.findViewById(R.id.list_title)).getText());
		ListView posts = (ListView) detail.findViewById(R.id.pull_to_refresh_list);
		// Position 0 is not a post; the three server posts sit at positions 1 to 3.
		assertEquals(3, posts.getAdapter().getCount() - 1);
		assertEquals("【路况】京港澳高速北京段出京方向车流量大，请提前规划出行路线。", row(posts, 1, R.id.tab_weibo_detail_item));
		assertEquals("【路况】京沪高速北京段施工已结束，道路恢复通行。", row(posts, 3, R.id.tab_weibo_detail_item));
	}

	// U2: new posts go on top of the stored ones; the footer then brings the older stored posts
	@Test
	public void footerLoadsOlderStoredPosts() {
		WeiboService store = new WeiboService(RuntimeEnvironment.getApplication());
		// Saves 25 posts for account 1000000002 with ids 90001 to 90025; a higher i gets a later
		// day, so number 25 is the newest.
		for (int i = 1; i <= 25; i++) {
			Weibo w = new Weibo(90000 + i, "旧微博" + i, String.format("2020-01-%02d 08:00:00", i), "", "");
			w.setWeiboId("1000000002");
			store.save(w);
		}
		// Row 3 is the account whose stored posts were saved above.
		WeiboDetailActivity detail = openAccount(3);
		ListView posts = (ListView) detail.findViewById(R.id.pull_to_refresh_list);
		// Two extra items surround the posts: 23 = 3 server posts + 20 stored. The server posts
		// lead, and stored post 25 follows them at position 4.
		assertEquals(23, posts.getAdapter().getCount() - 2);
		assertEquals("【路况】沪昆高速上海段车流量平稳，通行顺畅。", row(posts, 1, R.id.tab_weibo_detail_item));
		assertEquals("旧微博25", row(posts, 4, R.id.tab_weibo_detail_item));
		detail.footer.findViewById(R.id.pull_to_load_more).performClick();
		TestSupport.settle();
		// 28 = 3 server posts + all 25 stored; the oldest stored post, number 1, is at position
		// 28.
		assertEquals(28, posts.getAdapter().getCount() - 2);
		assertEquals("旧微博1", row(posts, 28, R.id.tab_weibo_detail_item));
		// opened again with nothing new on the server: the stored posts still have their footer
		ListView again = (ListView) openAccount(3).findViewById(R.id.pull_to_refresh_list);
		// Reopening with no new server posts still adds the footer to the list of stored posts.
		assertEquals(1, again.getFooterViewsCount());
	}
}
