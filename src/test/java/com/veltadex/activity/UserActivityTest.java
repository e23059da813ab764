/*
 * Tests the account screen. setUp starts the host and gives the telephony shadow a device id
 * unique to each test instance, so posts the server holds for that id come only from this test.
 * open() reaches UserActivity through the settings row's click and lets its loading settle. The
 * tests cover binding through the Weibo button, showing and unbinding a stored user, and paging
 * the device's uploaded posts.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.utils.Util;
import com.veltadex.view.AccessTokenKeeper;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** S: UserActivity, opened from the settings' 我的账号 row. */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

	/** This test's own device, so that the stand-in's posts for it are only the ones made here. */
	String uuid = "t5user" + System.nanoTime();

	@Before
	public void setUp() {
		TestSupport.startHost();
		Application app = RuntimeEnvironment.getApplication();
		// Set before any activity is built, so every screen and upload uses this id.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(uuid);
	}

	/** Opens the screen as the settings row does. */
	static UserActivity open() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.tab_setting_user).performClick();
		Intent intent = shadowOf(setting).getNextStartedActivity();
		// Built from the intent the row started, so the screen gets the same extras as in the app.
		UserActivity user = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
		TestSupport.settle();
		return user;
	}

	/** A photo file as the camera screen leaves it. */
	static String photo() throws Exception {
		// A small 64×48 JPEG file, enough for the upload calls.
		File f = TestSupport.picture(64, 48, Bitmap.CompressFormat.JPEG);
		return f.getPath();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	// S1 (unbound), S2, S6
	@Test
	public void unboundProfileBindsThroughWeiboAndIsRedrawn() {
		UserActivity user = open();
		assertEquals(View.VISIBLE, user.findViewById(R.id.lay_not_bind).getVisibility());
		assertEquals(View.GONE, user.findViewById(R.id.btn_exit).getVisibility());
		user.findViewById(R.id.btn_not_bind).performClick();
		TestSupport.settle();
		assertEquals("高速路友", text(user.getWindow().getDecorView(), R.id.user_name));
		assertEquals("北京", text(user.getWindow().getDecorView(), R.id.user_city));
		assertNotNull(((ImageView) user.findViewById(R.id.user_img)).getDrawable());
		assertEquals(View.VISIBLE, user.findViewById(R.id.bind_lay).getVisibility());
		assertEquals(View.GONE, user.findViewById(R.id.lay_not_bind).getVisibility());
	}

	// S1 (bound), S3
	@Test
	public void boundProfileShowsTheUserAndUnbinds() {
		Application app = RuntimeEnvironment.getApplication();
		// The token and user are stored before open(), so the screen starts in its bound state.
		AccessTokenKeeper.keepAccessToken(app, new Oauth2AccessToken("tok", "3600"));
		AccessTokenKeeper.keepUser(app, "42", "路友甲", "", "天津");
		UserActivity user = open();
		assertEquals("路友甲", text(user.getWindow().getDecorView(), R.id.user_name));
		assertEquals("天津", text(user.getWindow().getDecorView(), R.id.user_city));
		user.findViewById(R.id.btn_exit).performClick();
		// Unbinding takes effect at once, with no settle: the token becomes invalid and the
		// layouts swap.
		assertFalse(AccessTokenKeeper.readAccessToken(app).isSessionValid());
		assertEquals(View.GONE, user.findViewById(R.id.bind_lay).getVisibility());
		assertEquals(View.VISIBLE, user.findViewById(R.id.lay_not_bind).getVisibility());
	}

	// S4: 21 posts on the server come 20 a page; the footer loads the 21st and then hides
	@Test
	public void myPostsArePagedTwentyAtATime() throws Exception {
		String pic = photo();
		// Uploads 21 posts with addresses numbered 1 to 21, each of which must get HTTP 200.
		for (int i = 1; i <= 21; i++)
			assertEquals(200, Util.uploadFile(pic, "", uuid, 0, 0, 0, "测试地址" + i, "我的路况" + i));
		UserActivity user = open();
		ListView list = (ListView) user.findViewById(R.id.send_list);
		// The adapter counts one item besides the posts, so a count of 21 means 20 posts.
		assertEquals(20, list.getAdapter().getCount() - 1);
		View row = list.getAdapter().getView(0, null, list);
		// The newest upload, number 21, comes first.
		assertEquals("测试地址21", text(row, R.id.draft_image_address));
		View footer = user.findViewById(R.id.xlistview_footer_content);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		TestSupport.settle();
		assertEquals(21, list.getAdapter().getCount() - 1);
		// Position 20 is the 21st post, the oldest upload, loaded by the footer.
		assertEquals("测试地址1", text(list.getAdapter().getView(20, null, list), R.id.draft_image_address));
		// With nothing left to load, the footer hides itself.
		assertEquals(View.GONE, footer.getVisibility());
	}
}
