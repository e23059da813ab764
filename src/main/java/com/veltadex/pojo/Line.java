/*
 * Holds one line row. All fields are set once by the constructor and exposed through getters.
 */
package com.veltadex.pojo;

/**
 * 线路（line表，参数顺序即列顺序）
 */
public class Line {
	private int id;
	private int mileage;
	private String name;
	private String lineNo;
	private int type;
	private String city;
	private String allCity;
	private int parentId;

	public Line(int id, int mileage, String name, String lineNo, int type, String city, String allCity, int parentId) {
		this.id = id;
		this.mileage = mileage;
		this.name = name;
		this.lineNo = lineNo;
		this.type = type;
		this.city = city;
		this.allCity = allCity;
		this.parentId = parentId;
	}

	public int getId() {
		return id;
	}

	public int getMileage() {
		return mileage;
	}

	public String getName() {
		return name;
	}

	public String getLineNo() {
		return lineNo;
	}

	/**
	 * lineNo is the only field that can change after construction.
	 */
	public void setLineNo(String lineNo) {
		this.lineNo = lineNo;
	}

	public int getType() {
		return type;
	}

	public String getCity() {
		return city;
	}

	/**
	 * 途经城市，空格分隔
	 */
	public String getAllCity() {
		return allCity;
	}
}
