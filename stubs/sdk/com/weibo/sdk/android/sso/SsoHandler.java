// Stand-in for the Weibo SDK's single sign-on: authorize completes on the UI thread with the local account
// (access_token, expires_in in seconds, numeric uid). It starts no sign-in activity, so no activity result
// is its own and authorizeCallBack ignores every one.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = new Bundle();
		values.putString("access_token", Weibo.LOCAL_TOKEN);
		// A fixed five-year lifetime of 157680000 seconds, where the SDK passes on whatever
		// lifetime the server grants.
		values.putString("expires_in", String.valueOf(5L * 365 * 24 * 3600));
		values.putString("uid", Weibo.LOCAL_UID);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
