/*
 * Holds one city row set by the constructor; only the name is readable.
 */
package com.veltadex.pojo;

/**
 * 城市（citys表）
 */
public class City {
	private int id;
	private int provinceId;
	private String name;
	private String code;

	public City(int id, int provinceId, String name, String code) {
		this.id = id;
		this.provinceId = provinceId;
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}
}
