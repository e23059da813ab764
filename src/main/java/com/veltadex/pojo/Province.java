/*
 * Holds one province row. Only id and name are readable; the other columns are kept but not
 * exposed.
 */
package com.veltadex.pojo;

/**
 * 省份（provinces表：id,name,shortName,pinyin,code）
 */
public class Province {
	private int id;
	private String name;
	private String shortName;
	private String pinyin;
	private String code;

	public Province(int id, String name, String shortName, String pinyin, String code) {
		this.id = id;
		this.name = name;
		this.shortName = shortName;
		this.pinyin = pinyin;
		this.code = code;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
