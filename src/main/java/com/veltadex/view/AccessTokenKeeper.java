/*
 * Stores app state in one private SharedPreferences file: a Weibo OAuth token with its absolute
 * expiry time, the bound user's name, avatar, uid and location, and one flag per line id and point
 * type. Writes use commit, so the data is on disk when each call returns. clear removes the token
 * and user keys but leaves the line flags.
 */
package com.veltadex.view;

import android.content.Context;
import android.content.SharedPreferences;

import com.weibo.sdk.android.Oauth2AccessToken;

/**
 * SharedPreferences保存：新浪授权、绑定用户，以及线路点是否已入库（按lineId和type）
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_veltadex_keeper";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 该线路该类型的点是否已入库
	 */
	public static boolean hasLine(Context context, int lineId, int type) {
		return prefs(context).getBoolean("line_" + lineId + "_" + type, false);
	}

	public static void keepLinePoint(Context context, int lineId, int type) {
		prefs(context).edit().putBoolean("line_" + lineId + "_" + type, true).commit();
	}

	/**
	 * Stores the absolute expiry in milliseconds, so readAccessToken can work out the remaining
	 * lifetime later.
	 */
	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		prefs(context).edit().putString("token", token.getToken())
				.putLong("expiresTime", token.getExpiresTime()).commit();
	}

	/**
	 * 读取授权，未授权时返回无效的空授权（不返回null）
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = prefs(context);
		// Converts the stored expiry back to seconds left: an expiry 60 000 ms ahead gives 60.
		// With nothing stored, the result is a large negative number.
		long expiresIn = (pref.getLong("expiresTime", 0) - System.currentTimeMillis()) / 1000;
		return new Oauth2AccessToken(pref.getString("token", ""), String.valueOf(expiresIn));
	}

	public static void keepUser(Context context, String uid, String name, String avatar, String location) {
		prefs(context).edit().putString("uid", uid).putString("name", name).putString("avatar", avatar)
				.putString("location", location).commit();
	}

	/**
	 * 返回 {name, avatar, uid, location}，未绑定时为空串
	 */
	public static String[] readUser(Context context) {
		SharedPreferences pref = prefs(context);
		// The order differs from keepUser's parameters: name first, then avatar, uid and location.
		return new String[] { pref.getString("name", ""), pref.getString("avatar", ""), pref.getString("uid", ""),
				pref.getString("location", "") };
	}

	/**
	 * 解除绑定：清除授权和用户
	 */
	public static void clear(Context context) {
		prefs(context).edit().remove("token").remove("expiresTime").remove("uid").remove("name").remove("avatar")
				.remove("location").commit();
	}
}
