/*
 * Tests the settings tab. setUp starts the host; each test builds SettingActivity with open() and
 * taps rows through click(), which returns the next activity the screen started, or null if it
 * started none. Results are read from views, from the latest dialog's tip text, from default
 * shared preferences, and from server state fetched as JSON by state(). The Network shadow lets
 * one test make every HTTP request fail while a flag is set. The tests cover account binding, the
 * drafts count, the push-time window, the wake and read toggles, row targets, sharing, the update
 * check and binding through Weibo.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.DraftService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.view.AccessTokenKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.api.StatusesAPI;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** R: the 设置 tab (SettingActivity, started by MainActivity's tab with a plain Intent). */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	/**
	 * Kept so tests can pause and resume the same activity, making it refresh its bind label.
	 */
	ActivityController<SettingActivity> ctl;
	SettingActivity setting;

	@Before
	public void setUp() {
		TestSupport.startHost();
	}

	/**
	 * Each call replaces both ctl and setting with a newly built activity.
	 */
	SettingActivity open() {
		ctl = Robolectric.buildActivity(SettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class)).setup();
		return setting = ctl.get();
	}

	Intent click(int id) {
		setting.findViewById(id).performClick();
		// Robolectric hands each started intent out once, so every call sees only what the latest
		// click started.
		return shadowOf(setting).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String tip() {
		// Takes the latest dialog of any kind; if it has no R.id.tip_text view, this throws.
		Dialog d = ShadowDialog.getLatestDialog();
		return ((TextView) d.findViewById(R.id.tip_text)).getText().toString();
	}

	static Object state(String key) throws Exception {
		// Fetches the server's state afresh on each call, so every assertion sees the state after
		// the last settle.
		return JacksonUtil.readJson2Map("http://api.highway-app.example/stub/state").get(key);
	}

	boolean pref(int key, boolean def) {
		// The key is the string resource's value; def is returned while nothing is stored.
		return PreferenceManager.getDefaultSharedPreferences(setting).getBoolean(setting.getString(key), def);
	}

	// R1
	@Test
	public void accountRowShowsBindStateAndOpensUser() {
		open();
		assertEquals("未绑定", text(setting, R.id.txt_bind));
		assertEquals(UserActivity.class.getName(), click(R.id.tab_setting_user).getComponent().getClassName());
		AccessTokenKeeper.keepAccessToken(setting, new Oauth2AccessToken("tok", "3600"));
		// The label changes only after pause and resume, so the bind state is read again on
		// resume.
		ctl.pause().resume();
		assertEquals("已绑定", text(setting, R.id.txt_bind));
	}

	// R2
	@Test
	public void draftsRowCountsUnsentDraftsAndOpensThem() {
		DraftService drafts = new DraftService(RuntimeEnvironment.getApplication());
		// Two drafts end in 0 and one in 1. The row shows 2, so only the first kind is counted.
		drafts.insertDraft("甲", "/nope.jpg", "2024-01-01 08:00:00", 15, 39.5, 116.6, "廊坊", "", 0);
		drafts.insertDraft("乙", "/nope.jpg", "2024-01-01 09:00:00", 15, 39.5, 116.6, "廊坊", "", 0);
		drafts.insertDraft("丙", "/nope.jpg", "2024-01-01 10:00:00", 15, 39.5, 116.6, "廊坊", "", 1);
		open();
		assertEquals("2", text(setting, R.id.txt_count));
		Intent next = click(R.id.tab_setting_draft);
		assertEquals(DraftActivity.class.getName(), next.getComponent().getClassName());
		// The drafts screen is opened with type 0, the same value the counted drafts carry.
		assertEquals(0, next.getIntExtra("type", -1));
	}

	/** The device's part: the network, cut while down is set. */
	@Implements(AbstractHttpClient.class)
	public static class Network {
		/**
		 * Static so the test can flip it between clicks; the R3 test clears it right after the
		 * failing attempt.
		 */
		static boolean down;
		@RealObject AbstractHttpClient client;

		@Implementation
		protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
			if (down)
				throw new IOException("no network");
			// When the network is up, the real doExecute runs through the @Direct reflector, which
			// calls past this shadow instead of back into it.
			return reflector(Client.class, client).doExecute(target, request, context);
		}

		@ForType(AbstractHttpClient.class)
		interface Client {
			@Direct
			CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context);
		}
	}

	// R3
	@Test
	@Config(shadows = Network.class)
	public void pushTimeWindowIsSentToServerAndConfirmed() throws Exception {
		open();
		View window = setting.findViewById(R.id.setting_time);
		click(R.id.tab_setting_message);
		assertEquals(View.VISIBLE, window.getVisibility());
		// offline first: the save fails and says so
		Network.down = true;
		click(R.id.buttonRevert);
		TestSupport.settle();
		Network.down = false;
		assertEquals("设置失败", tip());
		click(R.id.buttonRevert);
		TestSupport.settle();
		// The revert button stores the flag as false and sends "2" for this device. The done
		// button that follows sends "1".
		assertFalse(PreferenceManager.getDefaultSharedPreferences(setting).getBoolean("SETTINGS_TIME_ENABLED", true));
		assertEquals("2", ((Map<?, ?>) state("pushTimes")).get(TestSupport.DEVICE_ID));
		assertEquals("设置成功", tip());
		click(R.id.buttonDone);
		TestSupport.settle();
		assertEquals("1", ((Map<?, ?>) state("pushTimes")).get(TestSupport.DEVICE_ID));
		click(R.id.tab_setting_message);
		// A second tap on the row hides the window it showed.
		assertEquals(View.GONE, window.getVisibility());
	}

	// R3 on a device without telephony: its Android id stands for the device id
	@Test
	public void pushTimeIsSentFromADeviceWithoutDeviceId() throws Exception {
		// With no telephony device id, the server's pushTimes map is keyed by the ANDROID_ID set
		// here.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "t5tablet");
		open();
		click(R.id.tab_setting_message);
		click(R.id.buttonRevert);
		TestSupport.settle();
		assertEquals("2", ((Map<?, ?>) state("pushTimes")).get("t5tablet"));
	}

	// R4, R5
	@Test
	public void wakeAndReadTogglesHoldTheScreenAndAreRemembered() {
		open();
		// Read is on by default, since an unset key returns the default true; one click turns it
		// off.
		assertTrue(pref(R.string.preference_key_tts_read, true));
		click(R.id.btn_read);
		assertFalse(pref(R.string.preference_key_tts_read, true));
		click(R.id.btn_wake);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(pref(R.string.preference_key_tts_wake, false));
		click(R.id.btn_wake);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(pref(R.string.preference_key_tts_wake, true));
		// a saved "on" holds the screen again when the tab opens
		click(R.id.btn_wake);
		// A freshly built activity finds the saved "on" and acquires a held wake lock again.
		open();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	// R6, R7, R9, R10, R12, X5, X6
	@Test
	public void rowsOpenTheirScreens() {
		open();
		assertEquals(WeiboActivity.class.getName(), click(R.id.tab_setting_weibo).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), click(R.id.tab_setting_feedback).getComponent().getClassName());
		Intent weixin = click(R.id.btn_weixi);
		assertEquals(Intent.ACTION_VIEW, weixin.getAction());
		assertEquals("http://weixin.qq.com/r/EXAMPLE_ACCOUNT_CODE", weixin.getDataString());
		// Each target screen is built from the intent its row started, and its expected text must
		// be visible.
		Activity state = Robolectric.buildActivity(StateActivity.class, click(R.id.tab_setting_state)).setup().get();
		assertTrue(shown(state.getWindow().getDecorView(), state.getString(R.string.state_text)));
		Activity recommend = Robolectric.buildActivity(RecommendActivity.class, click(R.id.tab_setting_recommend)).setup().get();
		assertTrue(shown(recommend.getWindow().getDecorView(), "更多"));
		assertNotNull(recommend.findViewById(R.id.recommend_list));
	}

	static boolean shown(View v, String text) {
		// Walks the view tree depth first. It is true when any TextView with exactly this text is
		// shown; a hidden match does not stop the search of later siblings.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v.isShown();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				if (shown(((android.view.ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	// R8 (signs in first when no account is bound, then posts the share text)
	@Test
	public void shareAppPostsTheShareTextToWeibo() throws Exception {
		open();
		click(R.id.tab_setting_share);
		// Picks the first item in the share dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestSupport.settle();
		// Reads StatusesAPI's static POSTED list reflectively; the last post must contain the
		// share text.
		Field f = StatusesAPI.class.getDeclaredField("POSTED");
		f.setAccessible(true);
		List<?> posted = (List<?>) f.get(null);
		assertTrue(posted.get(posted.size() - 1).toString().contains(setting.getString(R.string.share_text)));
		assertEquals("分享成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText());
	}

	// R11
	@Test
	public void checkUpdateTellsLatestOrOpensTheNewApk() {
		open();
		try {
			// Set to steer the version the update check receives; the finally block clears it so
			// other tests see none.
			System.setProperty("stub.version", "0");
			click(R.id.check_update);
			TestSupport.settle();
			assertEquals("已经是最新版本", tip());
			System.setProperty("stub.version", "9.9");
			click(R.id.check_update);
			TestSupport.settle();
			Intent browser = shadowOf(setting).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("https://m.highway-app.example/downloads/GSZS_V9.9.apk", browser.getDataString());
			// 1.10 is newer than 1.9, and newer than a version the package does not name
			System.setProperty("stub.version", "1.10");
			for (String local : new String[] { "1.9", null }) {
				// Overwrites the installed versionName, first with "1.9" and then with null.
				shadowOf(setting.getPackageManager()).getInternalMutablePackageInfo(setting.getPackageName()).versionName = local;
				click(R.id.check_update);
				TestSupport.settle();
				// Both local versions lead to the 1.10 download: "1.10" is taken as newer than
				// "1.9", and a missing local version counts as older.
				assertEquals("https://m.highway-app.example/downloads/GSZS_V1.10.apk", shadowOf(setting).getNextStartedActivity().getDataString());
			}
		} finally {
			System.clearProperty("stub.version");
		}
	}

	// R13
	@Test
	public void sinaButtonBindsTheWeiboAccount() {
		open();
		click(R.id.btn_sina);
		TestSupport.settle();
		// After settling, the stored token is valid and the stored user's first field is the bound
		// name.
		assertTrue(AccessTokenKeeper.readAccessToken(setting).isSessionValid());
		assertEquals("高速路友", AccessTokenKeeper.readUser(setting)[0]);
		ctl.pause().resume();
		assertEquals("已绑定", text(setting, R.id.txt_bind));
	}
}
