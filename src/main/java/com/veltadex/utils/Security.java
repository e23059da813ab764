/*
 * Builds a per-day value: today's date in the device's default time zone, formatted as yyyy-MM-dd,
 * hashed with MD5 into 32 lowercase hex characters. If digesting fails, the plain date string is
 * returned instead.
 */
package com.veltadex.utils;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 请求头k的值：当天日期（yyyy-MM-dd）的MD5（小写十六进制）
 */
public class Security {

	public static String encrypt() {
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(day.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return day;
		}
	}
}
