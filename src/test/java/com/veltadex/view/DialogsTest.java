/*
 * Exercises the dialogs that open from a user's own post list. Each test uploads a post with
 * Util.uploadFile to the host that TestSupport.startHost starts, reaches UserActivity through
 * SettingActivity's user tab and taps the first row. A JPEG post must open an ImageDialog whose
 * praise button raises the post's store count on the server. An AMR post must open a SoundDialog
 * that plays at once, pauses and resumes on its play button and stops on close. The uuid set as
 * the device id in setUp is the one shared by the uploads and the server query.
 */
package com.veltadex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.activity.SettingActivity;
import com.veltadex.activity.UserActivity;
import com.veltadex.utils.JacksonUtil;
import com.veltadex.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** W (and S5): a post of my list opens in ImageDialog or SoundDialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * nanoTime makes the uuid new for each test instance, so the only post listed is the one the
	 * test uploaded, and row 0 is that post.
	 */
	String uuid = "t5dialog" + System.nanoTime();
	UserActivity user;

	@Before
	public void setUp() {
		TestSupport.startHost();
		Application app = RuntimeEnvironment.getApplication();
		// The device id is set to uuid before any activity starts, so the app's list asks for the
		// same user that the uploads name.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(uuid);
	}

	/** My posts on the stand-in, as UserActivity lists them; taps row {@code row}. */
	Dialog openPost(int row) {
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.tab_setting_user).performClick();
		// UserActivity is built from the Intent that the tab click started, taken from
		// SettingActivity's shadow.
		user = Robolectric.buildActivity(UserActivity.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		ListView list = (ListView) user.findViewById(R.id.send_list);
		// The row's view is built from the adapter and passed with row as both its position and
		// its id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		TestSupport.settle();
		// Returns the last dialog shown, which is the one the tap opened.
		return ShadowDialog.getLatestDialog();
	}

	Map<String, Object> serverPost() throws Exception {
		// Reads the type-0 posts for uuid straight from the host's JSON, apart from what the
		// dialog shows; entry 0 is the uploaded post.
		List<Map<String, Object>> posts = JacksonUtil.readJson2List("http://v2.highway-app.example/i/userEventListByUuid?uuid=" + uuid + "&type=0");
		return posts.get(0);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	// S5, W1, W2, W4
	@Test
	public void photoPostShowsInImageDialogAndIsStored() throws Exception {
		File f = TestSupport.picture(64, 48, Bitmap.CompressFormat.JPEG);
		// 200 is required as the upload's result before the list is opened.
		assertEquals(200, Util.uploadFile(f.getPath(), "", uuid, 15, 39.5, 116.7, "廊坊附近", "前方施工慢行"));
		Dialog d = openPost(0);
		assertTrue(d instanceof ImageDialog && d.isShowing());
		assertEquals("前方施工慢行", text(d, R.id.pop_user_content));
		assertEquals("廊坊附近", text(d, R.id.pop_user_address));
		assertEquals("高速网友", text(d, R.id.pop_user_name));
		assertNotNull(((ImageView) d.findViewById(R.id.myImageView)).getDrawable());
		// store comes as a String in the JSON, so it is parsed; a praise must add exactly one to
		// it.
		int stores = Integer.parseInt((String) serverPost().get("store"));
		d.findViewById(R.id.btn_user_praise).performClick();
		TestSupport.settle();
		assertEquals(stores + 1, Integer.parseInt((String) serverPost().get("store")));
		d.findViewById(R.id.btn_close).performClick();
		assertFalse(d.isShowing());
	}

	// S5, W3
	@Test
	public void voicePostPlaysInSoundDialogAndStops() throws Exception {
		// A temporary file holding only the AMR header line is what gets uploaded; deleteOnExit
		// removes it when the JVM ends.
		File amr = File.createTempFile("t5voice", ".amr");
		amr.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(amr)) {
			out.write("#!AMR\n".getBytes());
		}
		// The upload's last two strings reappear in the dialog: "8" as the 8" length and 廊坊北 as
		// the address.
		assertEquals(200, Util.uploadFile(amr, "", uuid, 15, 39.5, 116.7, "8", "廊坊北"));
		String url = (String) serverPost().get("fileName");
		// Robolectric's MediaPlayer plays only sources it was told about, so the post's URL is
		// registered with an 8000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, 0));
		Dialog d = openPost(0);
		assertTrue(d instanceof SoundDialog && d.isShowing());
		assertEquals("1次播放", text(d, R.id.pop_user_view));
		assertEquals("8\"", text(d, R.id.btn_play));
		assertEquals("廊坊北", text(d, R.id.pop_user_address));
		// Both fields are reached directly from the test, which shares SoundDialog's package.
		MediaPlayer player = ((SoundDialog) d).player.mediaPlayer;
		// Playback starts as soon as the dialog opens. The first click pauses it, the second
		// resumes it after settle, and close stops it and dismisses the dialog.
		assertTrue(player.isPlaying());
		d.findViewById(R.id.btn_play).performClick();
		assertFalse(player.isPlaying());
		d.findViewById(R.id.btn_play).performClick();
		TestSupport.settle();
		assertTrue(player.isPlaying());
		d.findViewById(R.id.btn_close).performClick();
		assertFalse(player.isPlaying());
		assertFalse(d.isShowing());
	}
}
