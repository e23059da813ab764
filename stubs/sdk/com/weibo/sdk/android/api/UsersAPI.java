// Stand-in for the Weibo SDK's users API: show answers the local account's profile on the UI thread.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

public class UsersAPI {
	private final Oauth2AccessToken token;

	public UsersAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	public void show(final long uid, final RequestListener listener) {
		final boolean known = token != null && token.isSessionValid() && String.valueOf(uid).equals(Weibo.LOCAL_UID);
		// Calls back on the main thread, whereas the SDK calls back on its background request
		// thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!known) {
					listener.onError(new WeiboException("用户不存在"));
					return;
				}
				listener.onComplete("{\"id\":" + uid + ",\"name\":\"高速路友\",\"screen_name\":\"高速路友\",\"location\":\"北京\","
						+ "\"avatar_large\":\"http://static.roadinfo.example/avatar/" + uid + ".jpg\"}");
			}
		});
	}
}
