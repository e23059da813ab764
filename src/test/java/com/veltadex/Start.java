/*
 * Launches the app under Robolectric with the host environment set up, then prints the text and
 * map markers of the visible tab and saves a screenshot of the window. startHost must run before
 * the activity is built so its location and device id are in place, and settle lets background
 * loads fill the screen before anything is read.
 */
package com.veltadex;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.veltadex.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does the host's part, launches the launcher activity, lets it settle, prints what the
 * visible tab shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.startHost();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		TabHost tabHost = (TabHost) main.findViewById(R.id.tabhost);
		assertNotNull(tabHost.getCurrentView());
		System.out.println("== tab " + tabHost.getCurrentTabTag());
		print(tabHost.getCurrentView());
		View decor = main.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view, set by the configured screen
		// qualifiers.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The build.dir system property picks the folder, target when unset; mkdirs creates it if
		// missing.
		File file = new File(System.getProperty("build.dir", "target"), "screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screenshot " + file.getAbsolutePath());
	}

	/**
	 * Walks the view tree depth first, skipping anything not shown, so hidden tabs and their
	 * children print nothing.
	 */
	static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof MapView)
			for (Overlay overlay : ((MapView) view).getOverlays())
				for (int i = 0; overlay instanceof ItemizedOverlay && i < ((ItemizedOverlay<?>) overlay).size(); i++) {
					GeoPoint p = ((ItemizedOverlay<?>) overlay).getItem(i).getPoint();
					// Marker positions are held in millionths of a degree: 39538000 prints as
					// 39.538.
					System.out.println("[marker] " + p.getLatitudeE6() / 1e6 + "," + p.getLongitudeE6() / 1e6);
				}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
