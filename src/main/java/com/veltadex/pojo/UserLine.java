/*
 * Data holder for one saved route: the highway line, the place id that ends the preceding city,
 * and when it was added, all set together by the constructor.
 */
package com.veltadex.pojo;

/**
 * 我的路线
 */
public class UserLine{
	private Integer lineId; //高速公路ID
	private Integer mainId; //地点Id,前面城市的最后一个ID
	private String orderTime; //添加时间
	
	public UserLine(Integer lineId, Integer mainId, String orderTime) {
		this.lineId = lineId;
		this.mainId = mainId;
		this.orderTime = orderTime;
	}

	public Integer getLineId() {
		return lineId;
	}

	public void setLineId(Integer lineId) {
		this.lineId = lineId;
	}

	public Integer getMainId() {
		return mainId;
	}

	public void setMainId(Integer mainId) {
		this.mainId = mainId;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}
	
}
