/*
 * Tests the feedback screen reached from the settings' feedback row: a valid send reaches the
 * server's stored feedback list, and each invalid field is refused with its own toast and nothing
 * sent. setUp builds a fresh screen for every test.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.utils.JacksonUtil;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** V: feedback, opened from the settings' 意见反馈 row. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

	FeedbackActivity feedback;

	@Before
	public void setUp() {
		TestSupport.startHost();
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.tab_setting_feedback).performClick();
		feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
	}

	/**
	 * Fills both fields, taps send and settles, then returns the text of the latest toast, which
	 * is built from a layout with a message view.
	 */
	String send(String mail, String content) {
		((EditText) feedback.findViewById(R.id.mail)).setText(mail);
		((EditText) feedback.findViewById(R.id.content)).setText(content);
		feedback.findViewById(R.id.btn_send).performClick();
		TestSupport.settle();
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
	}

	/**
	 * The server's state lists every feedback received so far, across tests, so tests compare
	 * counts or the last entry.
	 */
	static List<?> stored() throws Exception {
		return (List<?>) JacksonUtil.readJson2Map("http://api.highway-app.example/stub/state").get("feedback");
	}

	// V1
	@Test
	public void feedbackIsStoredOnTheServer() throws Exception {
		// nanoTime makes the text unique, so the last stored entry can be told apart from earlier
		// runs.
		String content = "服务区厕所太少 " + System.nanoTime();
		assertEquals("提交成功", send("t5@example.com", content));
		List<?> all = stored();
		Map<?, ?> last = (Map<?, ?>) all.get(all.size() - 1);
		assertEquals(content, last.get("content"));
		assertEquals("t5@example.com", last.get("contact"));
	}

	// V1 checks: nothing is sent while a field is wrong
	@Test
	public void wrongFieldsAreRefused() throws Exception {
		// Counting before and after shows that the refused sends stored nothing.
		int before = stored().size();
		assertEquals("请填写您的邮箱！", send("", "路况很好"));
		Toast first = ShadowToast.getLatestToast();
		assertEquals("邮箱格式不正确！", send("t5.example.com", "路况很好"));
		assertEquals("请填写内容！", send("t5@example.com", ""));
		// 200 characters pass and 201 are refused, so the limit is 200.
		assertEquals("内容信息太长！", send("t5@example.com", "长".repeat(201)));
		assertEquals(before, stored().size());
		assertEquals("提交成功", send("t5@example.com", "长".repeat(200)));
		// each toast keeps its own text
		assertEquals("请填写您的邮箱！", ((TextView) first.getView().findViewById(R.id.message)).getText().toString());
	}
}
