/*
 * Holds one province info entry. Only title and phone are readable, and what they hold depends on
 * type.
 */
package com.veltadex.pojo;

/**
 * 省份信息（province_info表）：type 1 咨询电话，2 FM（title 电台，phone 频率），3 报警电话，4 微博（phone 为微博id）
 */
public class ProvinceInfo {
	private int id;
	private int provinceId;
	private String title;
	private String phone;
	private int type;

	public ProvinceInfo(int id, int provinceId, String title, String phone, int type) {
		this.id = id;
		this.provinceId = provinceId;
		this.title = title;
		this.phone = phone;
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public String getPhone() {
		return phone;
	}
}
