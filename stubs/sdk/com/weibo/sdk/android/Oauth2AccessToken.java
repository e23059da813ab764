// Stand-in for the Weibo SDK's OAuth2 token: a token string valid until now + expiresIn seconds.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private final String token;
	private final long expiresTime;

	/** expiresIn is in seconds; a missing or non-numeric value gives an expired token. */
	public Oauth2AccessToken(String token, String expiresIn) {
		long time = 0;
		try {
			time = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
		}
		this.token = token;
		this.expiresTime = time;
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	/** When the token expires, in milliseconds since 1970. */
	public long getExpiresTime() {
		return expiresTime;
	}
}
