/*
 * Tests the drafts screen reached by tapping the settings' drafts row: listing and deleting unsent
 * drafts, the sampled row thumbnail, and reopening a draft in SendPhotoActivity to send it. Drafts
 * are written straight into the DraftService store the screen reads, and each open builds a new
 * DraftActivity and settles so its list has loaded before the rows are read.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.service.DraftService;
import com.veltadex.utils.JacksonUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** X7: the drafts list, opened from the settings' 草稿箱 row. */
@RunWith(RobolectricTestRunner.class)
public class DraftActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same application context as the activities, so it reaches the store they read.
	 */
	DraftService drafts = new DraftService(app);

	@Before
	public void setUp() {
		TestSupport.startHost();
	}

	DraftActivity open() {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.tab_setting_draft).performClick();
		DraftActivity draft = Robolectric.buildActivity(DraftActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		return draft;
	}

	/**
	 * Builds a fresh row view for the position, with no recycled view, so each call shows the
	 * adapter's current state.
	 */
	static View row(DraftActivity draft, int position) {
		ListView list = (ListView) draft.findViewById(R.id.draft_list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void draftsAreListedAndDeletedInEditMode() {
		// The last argument marks a draft sent: 0 unsent, 1 sent. Only unsent drafts are listed,
		// so three inserts give two rows.
		drafts.insertDraft("甲", "/nope.jpg", "2024-01-01 08:00:00", 15, 39.5, 116.6, "廊坊", "", 0);
		drafts.insertDraft("乙", "/nope.jpg", "2024-01-01 09:00:00", 15, 39.5, 116.6, "天津", "", 0);
		drafts.insertDraft("已发送", "/nope.jpg", "2024-01-01 10:00:00", 15, 39.5, 116.6, "沧州", "", 1);
		DraftActivity draft = open();
		ListView list = (ListView) draft.findViewById(R.id.draft_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, draft.findViewById(R.id.draft_default).getVisibility());
		// Row 0 holds 乙, the later of the two unsent drafts.
		assertEquals("乙", ((TextView) row(draft, 0).findViewById(R.id.draft_content)).getText());
		assertEquals("天津", ((TextView) row(draft, 0).findViewById(R.id.draft_image_address)).getText());
		// The delete button stays hidden until btn_edit switches to edit mode.
		assertEquals(View.GONE, row(draft, 0).findViewById(R.id.btn_delete).getVisibility());
		draft.findViewById(R.id.btn_edit).performClick();
		View delete = row(draft, 0).findViewById(R.id.btn_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(1, list.getAdapter().getCount());
		// The delete reaches the store too: one unsent draft, 甲, is left.
		assertEquals(1, drafts.getCount(0));
		assertEquals("甲", drafts.listDraft(0).get(0).get("content"));
		row(draft, 0).findViewById(R.id.btn_delete).performClick();
		// With the last draft gone, the empty-list placeholder draft_default shows again.
		assertEquals(View.VISIBLE, draft.findViewById(R.id.draft_default).getVisibility());
	}

	@Test
	public void thumbnailIsSampledDownToTheRowSize() throws Exception {
		File f = TestSupport.picture(400, 400, Bitmap.CompressFormat.PNG);
		drafts.insertDraft("甲", f.getPath(), "2024-01-01 08:00:00", 15, 39.5, 116.6, "廊坊", "", 0);
		ImageView photo = (ImageView) row(open(), 0).findViewById(R.id.draft_photo);
		// A 400-pixel picture ends 100 pixels wide in the row, a quarter of its width.
		assertEquals(100, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void draftOpensInSendPhotoAndIsSentAgain() throws Exception {
		// A device id unique to this run, so the server query by uuid finds only this test's post.
		String uuid = "t5draft" + System.nanoTime();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(uuid);
		File f = TestSupport.picture(64, 48, Bitmap.CompressFormat.JPEG);
		drafts.insertDraft("济南东出口拥堵", f.getPath(), "2024-01-01 08:00:00", 15, 36.6512, 117.12071, "济南", "", 0);
		DraftActivity draft = open();
		row(draft, 0).findViewById(R.id.draft_item).performClick();
		Intent intent = shadowOf(draft).getNextStartedActivity();
		assertEquals(SendPhotoActivity.class.getName(), intent.getComponent().getClassName());
		// The intent carries every field of the stored draft: id, picture path, line, position and
		// address.
		assertEquals((int) drafts.listDraft(0).get(0).get("id"), intent.getIntExtra("id", 0));
		assertEquals(f.getPath(), intent.getStringExtra("imagePath"));
		assertEquals(15, intent.getIntExtra("lineId", 0));
		assertEquals(36.6512, intent.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(117.12071, intent.getDoubleExtra("lng", 0), 1e-9);
		assertEquals("济南", intent.getStringExtra("address"));
		SendPhotoActivity send = Robolectric.buildActivity(SendPhotoActivity.class, intent).setup().get();
		// The send screen is filled from the intent's extras, starting with the draft text.
		assertEquals("济南东出口拥堵", ((TextView) send.findViewById(R.id.weibosdk_etEdit)).getText().toString());
		send.findViewById(R.id.weibosdk_btnSend).performClick();
		TestSupport.settle();
		// Type 0 asks the server for this device's posts; lineId comes back as the string "15".
		List<Map<String, Object>> posts = JacksonUtil.readJson2List("http://v2.highway-app.example/i/userEventListByUuid?uuid=" + uuid + "&type=0");
		assertEquals(1, posts.size());
		assertEquals("济南东出口拥堵", posts.get(0).get("content"));
		assertEquals("济南", posts.get(0).get("address"));
		assertEquals("15", posts.get(0).get("lineId"));
		// sent, it leaves the box
		assertEquals(0, drafts.getCount(0));

		// one whose send fails (its photo is gone) stays in the box once
		drafts.insertDraft("发送失败的草稿", "/nope.jpg", "2024-01-01 09:00:00", 15, 36.6512, 117.12071, "济南", "", 0);
		draft = open();
		row(draft, 0).findViewById(R.id.draft_item).performClick();
		send = Robolectric.buildActivity(SendPhotoActivity.class, shadowOf(draft).getNextStartedActivity()).setup().get();
		send.findViewById(R.id.weibosdk_btnSend).performClick();
		TestSupport.settle();
		assertEquals(1, drafts.getCount(0));
		assertEquals("发送失败的草稿", drafts.listDraft(0).get(0).get("content"));
	}
}
