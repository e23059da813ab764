// Stand-in for the Weibo SDK's statuses API: upload records the status in memory and answers it as JSON on
// the calling thread (the app calls it from a background task).
package com.weibo.sdk.android.api;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StatusesAPI {
	static final List<String> POSTED = new ArrayList<String>();
	private final Oauth2AccessToken token;

	public StatusesAPI(Oauth2AccessToken token) {
		this.token = token;
	}

	/**
	 * The picture file is never read and lat and lon are ignored; the SDK uploads them.
	 */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		if (token == null || !token.isSessionValid()) {
			listener.onError(new WeiboException("授权已过期"));
			return;
		}
		String status;
		synchronized (POSTED) {
			status = "{\"id\":" + (POSTED.size() + 1) + ",\"text\":" + JSONObject.quote(content) + ",\"pic\":"
					+ JSONObject.quote(file == null ? "" : file) + ",\"user\":{\"id\":" + Weibo.LOCAL_UID + "}}";
			POSTED.add(status);
		}
		listener.onComplete(status);
	}
}
