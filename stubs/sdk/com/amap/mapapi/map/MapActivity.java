// Stand-in for the AMap SDK's map activity: a plain Activity (no key check) that hosts MapViews.
package com.amap.mapapi.map;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
