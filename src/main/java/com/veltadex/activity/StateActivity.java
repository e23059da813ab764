/*
 * Shows a fixed layout with no title bar. It has no logic of its own beyond reporting resume and
 * pause to MobclickAgent, as the other screens do.
 */
package com.veltadex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.veltadex.R;
import com.mobclick.android.MobclickAgent;

/**
 * 预警信息
 */
public class StateActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.state);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
