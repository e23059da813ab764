/*
 * Tests the photo-report path. The GreyCamera shadow makes takePicture hand a generated uniform
 * grey JPEG to the jpeg callback. The test opens TakePhotoActivity from the line-message screen,
 * takes a shot and uploads it. It then checks that the SendPhotoActivity intent carries the line,
 * position, address and saved file path. The saved file is decoded and must be 640×640 with enough
 * off-grey pixels to show a watermark; native graphics mode makes the decoded Bitmap hold real
 * pixels.
 */
package com.veltadex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.widget.ViewFlipper;

import com.veltadex.R;
import com.veltadex.TestSupport;
import com.veltadex.utils.Constant;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TakePhotoActivityTest.GreyCamera.class)
public class TakePhotoActivityTest {

	/** The device's camera: a shot is a 1280×960 mid-grey JPEG (Robolectric's own camera hands over no bytes). */
	@Implements(Camera.class)
	public static class GreyCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			try {
				// A 4:3 1280×960 source; the saved 640×640 square shows that the screen crops and
				// scales it.
				BufferedImage shot = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB);
				java.awt.Graphics2D g = shot.createGraphics();
				g.setColor(new Color(128, 128, 128));
				g.fillRect(0, 0, 1280, 960);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(shot, "jpg", out);
				jpeg.onPictureTaken(out.toByteArray(), null);
			} catch (Exception e) {
				// Encoding failures are rethrown unchecked so the test fails at the shot itself.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void takenPhotoIsCroppedWatermarkedSavedAndHandedToSendPhoto() {
		LineMessageActivity home = LineMessageActivityTest.open();
		LineMessageActivityTest.click(home, R.id.btn_camera);
		TakePhotoActivity a = Robolectric.buildActivity(TakePhotoActivity.class, LineMessageActivityTest.next()).setup().get();
		TestSupport.settle();
		assertEquals(6, ((ViewFlipper) a.findViewById(R.id.guidePages)).getChildCount()); // the six watermarks

		LineMessageActivityTest.click(a, R.id.take_ticket_btn);
		assertNotNull(a.findViewById(R.id.ticket_preview));
		a.findViewById(R.id.ticket_upload_btn).performClick();
		Intent send = LineMessageActivityTest.next();
		assertEquals(SendPhotoActivity.class.getName(), send.getComponent().getClassName());
		assertEquals(15, send.getIntExtra("lineId", 0));
		assertEquals(TestSupport.LAT, send.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(TestSupport.LNG, send.getDoubleExtra("lng", 0), 1e-9);
		assertEquals(home.info, send.getStringExtra("address"));
		File photo = new File(send.getStringExtra("imagePath"));
		// The photo must sit directly in the SD-card photo folder built from Constant.
		assertEquals(new File(Constant.SDCARD + Constant.SDCARD_PHOTO).getAbsolutePath(), photo.getParent());
		Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
		assertEquals(640, saved.getWidth());
		assertEquals(640, saved.getHeight());
		int marked = 0; // pixels far from the shot's grey: the watermark
		// Samples every fourth pixel both ways, 160 × 160 = 25,600 points. Only the low byte, the
		// blue channel, is compared, and the ±40 margin absorbs JPEG drift around the grey 128.
		for (int x = 0; x < 640; x += 4)
			for (int y = 0; y < 640; y += 4)
				if (Math.abs((saved.getPixel(x, y) & 0xFF) - 128) > 40)
					marked++;
		// More than 100 of the 25,600 samples must be off-grey for the watermark to count as
		// drawn.
		assertTrue(marked > 100);
		// Deleted so the photo does not stay in the shared photo folder for later tests.
		photo.delete();
	}
}
