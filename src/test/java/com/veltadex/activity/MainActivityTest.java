/*
 * Drives MainActivity under Robolectric and checks that its TabHost shows the expected child
 * activity, tab title and highlighted nav icon for each of the four tabs. Every test starts the
 * host through TestSupport, builds the activity, and calls TestSupport.settle before asserting so
 * that pending work has run. assertOnTab is the shared check after every tab change, whether the
 * change comes from a click or from the "cur" extra.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** X1 / issue 8: the start, MainActivity's four tabs (the host shadows come from robolectric.properties). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Indexed by tab position: entry i is the activity class the local activity manager must host
	 * while tab i is current. TITLES and the navOn/navOff arrays use the same index.
	 */
	static final Class<?>[] TABS = {LineMessageActivity.class, LineActivity.class, LocationActivity.class, SettingActivity.class};
	static final String[] TITLES = {"路况", "线路", "周边", "设置"};

	@Before
	public void setUp() {
		TestSupport.startHost();
	}

	/**
	 * Checks three things for one tab index: the host's current tab, the class of the embedded
	 * activity, and the icons. Only that tab's icon may be inflated from its navOn resource, and
	 * every other tab must use navOff. An index outside 0..3 fails on TABS[tab].
	 */
	static void assertOnTab(MainActivity main, int tab) {
		TabHost host = (TabHost) main.findViewById(R.id.tabhost);
		assertEquals(tab, host.getCurrentTab());
		assertEquals(TABS[tab], main.getLocalActivityManager().getCurrentActivity().getClass());
		for (int i = 0; i < TABS.length; i++) {
			ImageView nav = (ImageView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.nav_img);
			assertEquals(i == tab ? main.navOn[i] : main.navOff[i], shadowOf(nav.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void startsOnTheFirstTabAndEachTabOpensWhenSelected() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		assertOnTab(main, 0);
		TabHost host = (TabHost) main.findViewById(R.id.tabhost);
		for (int i = 0; i < TABS.length; i++)
			assertEquals(TITLES[i], ((TextView) host.getTabWidget().getChildTabViewAt(i).findViewById(R.id.nav_title)).getText());
		// Visits tabs 1, 2 and 3, then goes back to 0, so returning to the start tab after leaving
		// it is also covered.
		for (int i : new int[] {1, 2, 3, 0}) {
			host.getTabWidget().getChildTabViewAt(i).performClick();
			TestSupport.settle();
			assertOnTab(main, i);
		}
	}

	@Test
	public void curExtraSelectsTheTabAlsoWhenRunning() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cur", 2);
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		TestSupport.settle();
		assertOnTab(c.get(), 2);
		// Delivers a second intent to the running activity through newIntent, proving the extra is
		// honoured after creation and not only at launch.
		c.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("cur", 3));
		TestSupport.settle();
		assertOnTab(c.get(), 3);
	}
}
