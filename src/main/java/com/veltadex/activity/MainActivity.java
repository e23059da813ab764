/*
 * Hosts four tab screens inside one activity, each tab running its own activity through the local
 * activity manager. The tab icons are kept in step with the selected tab. The intent extra 'cur'
 * picks the starting tab, both on creation and when a new intent arrives.
 */
package com.veltadex.activity;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.veltadex.R;
import com.mobclick.android.MobclickAgent;

/**
 * 主界面：路况、线路、周边、设置 四个标签
 */
public class MainActivity extends ActivityGroup {

	TabHost tabHost;
	//导航图标 选中/未选中
	int[] navOn = {R.drawable.nav1_on, R.drawable.nav2_on, R.drawable.nav3_on, R.drawable.nav4_on};
	/**
	 * Both icon arrays are indexed by tab position, so they must follow the order of the addTab
	 * calls. updateNav walks navOn.length tabs.
	 */
	int[] navOff = {R.drawable.nav1_off, R.drawable.nav2_off, R.drawable.nav3_off, R.drawable.nav4_off};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// The local activity manager must be passed before adding tabs whose content is an Intent.
		tabHost.setup(getLocalActivityManager());
		addTab("message", R.string.message, LineMessageActivity.class);
		addTab("line", R.string.line, LineActivity.class);
		addTab("location", R.string.location, LocationActivity.class);
		addTab("setting", R.string.setting, SettingActivity.class);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateNav();
			}
		});
		//cur 指定当前标签
		tabHost.setCurrentTab(getIntent().getIntExtra("cur", 0));
		// Called directly because selecting tab 0, which is already current after the first
		// addTab, raises no change event. Without this call the initial icons would never be set.
		updateNav();
	}

	private void addTab(String tag, int title, Class<?> cls) {
		View nav = getLayoutInflater().inflate(R.layout.nav_img, null);
		((TextView) nav.findViewById(R.id.nav_title)).setText(title);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(nav).setContent(new Intent(this, cls)));
	}

	//切换导航图标
	private void updateNav() {
		int cur = tabHost.getCurrentTab();
		for (int i = 0; i < navOn.length; i++) {
			ImageView img = (ImageView) tabHost.getTabWidget().getChildTabViewAt(i).findViewById(R.id.nav_img);
			img.setImageResource(i == cur ? navOn[i] : navOff[i]);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps later getIntent calls in step with the newest extras. Switching the tab
		// fires the change listener, which updates the icons.
		setIntent(intent);
		tabHost.setCurrentTab(intent.getIntExtra("cur", 0));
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
