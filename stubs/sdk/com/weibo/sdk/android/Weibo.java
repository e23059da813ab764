// Stand-in for the Weibo SDK's entry point. No Sina service is reached: sign-in gives the local account
// below, whose profile UsersAPI answers.
package com.weibo.sdk.android;

public class Weibo {
	public static final String LOCAL_UID = "1000000100";
	public static final String LOCAL_TOKEN = "local-token-1000000100";
	private static final Weibo INSTANCE = new Weibo();

	/**
	 * Ignores the app key and redirect URL.
	 */
	public static Weibo getInstance(String appKey, String redirectUrl) {
		return INSTANCE;
	}
}
