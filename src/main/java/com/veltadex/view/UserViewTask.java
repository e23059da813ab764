/*
 * Posts a view count off the main thread: params[0] is the URL and params[1] the form pairs for
 * JacksonUtil.post; the reply is dropped and any exception only printed.
 */
package com.veltadex.view;

import android.os.AsyncTask;

import com.veltadex.utils.JacksonUtil;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 后台提交浏览次数，结果不用
 */
public class UserViewTask extends AsyncTask<Object, Void, Void> {

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Object... params) {
		try {
			JacksonUtil.post((String) params[0], (List<NameValuePair>) params[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
