/*
 * Tests SendPhotoActivity, where a user writes text for a photo report and sends it, optionally
 * also to Weibo. open builds the screen with the extras the photo screen's upload button puts,
 * pointing at a JPEG in the cache dir. That file is written only when asked, so a missing file
 * makes the upload fail. Results are checked in three places: the server's list of this device's
 * posts, the DraftService table, and the broadcasts Robolectric records. Sent text carries
 * System.nanoTime so it cannot match a post from an earlier run.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.DraftService;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.view.AccessTokenKeeper;
import com.weibo.sdk.android.Weibo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendPhotoActivityTest {

	/** Opens the screen with the extras TakePhotoActivity's upload button puts; the photo file exists if asked. */
	static SendPhotoActivity open(boolean photo) throws Exception {
		TestSupport.startHost();
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");
		// A blank 64x64 RGB image is written as a readable JPEG. When photo is false the path is
		// still passed, but no file is written.
		if (photo)
			ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", pic);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendPhotoActivity.class);
		intent.putExtra("imagePath", pic.getPath());
		intent.putExtra("lineId", 15);
		intent.putExtra("lat", TestSupport.LAT);
		intent.putExtra("lng", TestSupport.LNG);
		intent.putExtra("address", "河北省廊坊市");
		SendPhotoActivity a = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
		TestSupport.settle();
		return a;
	}

	/**
	 * Replaces the whole edit text and returns the same string, so the caller can search for it
	 * afterwards.
	 */
	static String type(SendPhotoActivity a, String text) {
		((EditText) a.findViewById(R.id.weibosdk_etEdit)).setText(text);
		return text;
	}

	static void click(SendPhotoActivity a, int id) {
		LineMessageActivityTest.click(a, id);
	}

	static String toast() {
		return LineMessageActivityTest.text(ShadowToast.getLatestToast().getView(), R.id.message);
	}

	/**
	 * True if any broadcast sent so far in the test had the given action.
	 */
	static boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (action.equals(i.getAction()))
				return true;
		return false;
	}

	/** The device's posts of the given type on the stand-in. */
	static List<Map<String, Object>> posts(int type) throws Exception {
		// Lists the posts of the given type that the server holds for TestSupport.DEVICE_ID.
		return JacksonUtil.readJson2List("http://v2.highway-app.example/i/userEventListByUuid?uuid=" + TestSupport.DEVICE_ID + "&type=" + type);
	}

	/**
	 * Returns this device's type-1 post with exactly this content, or null if there is none.
	 */
	static Map<String, Object> post(String content) throws Exception {
		for (Map<String, Object> p : posts(1))
			if (content.equals(p.get("content")))
				return p;
		return null;
	}

	/**
	 * True if a draft with the given status has exactly this content.
	 */
	static boolean draft(SendPhotoActivity a, int status, String content) {
		for (Map<String, Object> d : new DraftService(a).listDraft(status))
			if (content.equals(d.get("content")))
				return true;
		return false;
	}

	@Test
	public void writeClearAndSendWithEmptyTextRefused() throws Exception {
		SendPhotoActivity a = open(true);
		assertEquals(View.VISIBLE, a.findViewById(R.id.weibosdk_flPic).getVisibility());
		TextView counter = (TextView) a.findViewById(R.id.weibosdk_tv_text_limit);
		View send = a.findViewById(R.id.weibosdk_btnSend);
		type(a, "车多".repeat(10));
		// 20 characters leave 80 of the 100 allowed. 105 characters overshoot by 5, so the counter
		// shows 5 in red and send is disabled.
		assertEquals("80", counter.getText().toString());
		assertTrue(send.isEnabled());
		type(a, "堵".repeat(105));
		assertEquals("5", counter.getText().toString());
		assertEquals(Color.RED, counter.getCurrentTextColor());
		assertFalse(send.isEnabled());

		// clear the text: asked first, then emptied; an empty text is not sent
		click(a, R.id.weibosdk_ll_text_limit_unit);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.delete_event_tip), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertEquals("", ((EditText) a.findViewById(R.id.weibosdk_etEdit)).getText().toString());
		assertEquals("100", counter.getText().toString());
		assertFalse(send.isEnabled());
		// A click on send while the text is empty must not finish the screen.
		send.performClick();
		TestSupport.settle();
		assertFalse(a.isFinishing());

		String text = type(a, "廊坊服务区加油排队" + System.nanoTime());
		click(a, R.id.weibosdk_btnSend);
		// Finishing and the success toast are both checked right after the click, with no settle
		// in between.
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.result_success), toast());
		Map<String, Object> stored = post(text);
		// The server returns lineId and lat as strings, so lat is parsed before it is compared
		// within 1e-6.
		assertEquals("15", stored.get("lineId"));
		assertEquals("河北省廊坊市", stored.get("address"));
		assertEquals(TestSupport.LAT, Double.parseDouble((String) stored.get("lat")), 1e-6);
		// kept as a sent draft (status 1) of this photo and its text
		List<Map<String, Object>> sent = new DraftService(a).listDraft(1);
		assertEquals(1, sent.size());
		assertEquals(a.getIntent().getStringExtra("imagePath"), sent.get(0).get("path"));
		assertEquals(text, sent.get(0).get("content"));
		assertTrue(broadcast("Intent.ACTION_HUDONG_CHANGE"));
	}

	@Test
	public void weiboShareAuthorizesThenToggles() throws Exception {
		SendPhotoActivity a = open(true);
		View weibo = a.findViewById(R.id.btn_weibo);
		assertEquals(R.drawable.weibo2, shadowOf(weibo.getBackground()).getCreatedFromResId());
		// With no token yet, the first click stores a Weibo user whose third field must be
		// Weibo.LOCAL_UID and broadcasts the user change. The next two clicks switch the
		// background to weibo1 and then back to weibo2.
		click(a, R.id.btn_weibo); // no token yet: sign in with the Weibo account
		assertEquals(Weibo.LOCAL_UID, AccessTokenKeeper.readUser(a)[2]);
		assertTrue(broadcast("Intent.ACTION_USER_CHANGE"));
		click(a, R.id.btn_weibo);
		assertEquals(R.drawable.weibo1, shadowOf(weibo.getBackground()).getCreatedFromResId());
		click(a, R.id.btn_weibo);
		assertEquals(R.drawable.weibo2, shadowOf(weibo.getBackground()).getCreatedFromResId());
		String text = type(a, "分享到微博" + System.nanoTime());
		click(a, R.id.weibosdk_btnSend);
		// Even after those two toggles, the report is stored with the Weibo account as its
		// weiboId.
		assertEquals(Weibo.LOCAL_UID, post(text).get("weiboId")); // the report goes with the Weibo account
	}

	@Test
	public void failedSendAndClosingKeepDrafts() throws Exception {
		// With no photo file, sending shows result_fail and keeps the text as a status 0 draft,
		// and nothing reaches the server.
		SendPhotoActivity a = open(false); // the photo file is gone: the upload fails
		String failed = type(a, "发送失败的路况" + System.nanoTime());
		click(a, R.id.weibosdk_btnSend);
		assertEquals(a.getString(R.string.result_fail), toast());
		assertTrue(draft(a, 0, failed));
		assertTrue(post(failed) == null);

		SendPhotoActivity b = open(true);
		String kept = type(b, "留作草稿的路况");
		// Closing with text asks with save_draft_tip. Confirming finishes the screen and saves the
		// text as a status 0 draft.
		click(b, R.id.weibosdk_btnClose);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getString(R.string.save_draft_tip), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertTrue(b.isFinishing());
		assertTrue(draft(b, 0, kept));
	}
}
