/*
 * Plain data holder for one highway traffic event, filled by one of two constructors depending on
 * the source: one carries a province and map coordinates, the other a line id and an update time.
 * Every field has a getter and setter, and nothing is validated or derived.
 */
package com.veltadex.pojo;

/**
 * 路况
 */
public class LineEvent {
	private Integer id;
	/**
	 * Boxed, so it stays null for events built with the province constructor.
	 */
	private Integer lineId; //高速公路ID
	private String provinceId;
	private String sections; //区段
	private String trafficTip;  //描述
	private String blockSections; //提示
	private String exceptionReason;  //原因
	/**
	 * Severity level as passed in; no range is checked here.
	 */
	private int level; //等级
	private String pubTime; //发布时间
	private String expectedRecoveryTime; //预计恢复时间
	/**
	 * Kept as text like the other time fields; no format is parsed or enforced.
	 */
	private String blockedTime; 
	private String updateTime; //更新时间
	private String referer; //来源
	/**
	 * Latitude and longitude are plain doubles and stay 0.0 when the line-id constructor is used.
	 */
	private double latitude;//纬度lat
	private double longitude;//经度lng
	
	//高速
	public LineEvent(Integer id,String sections,int level,String trafficTip,String blockedTime,String blockSections,String exceptionReason,String pubTime,String provinceId,String expectedRecoveryTime,String referer,double latitude,double longitude) {
		this.id = id;
		this.provinceId = provinceId;
		this.pubTime = pubTime;
		this.sections = sections;
		this.trafficTip = trafficTip;
		this.blockedTime = blockedTime;
		this.blockSections = blockSections;
		this.exceptionReason = exceptionReason;
		this.level = level;
		this.expectedRecoveryTime = expectedRecoveryTime;
		this.referer = referer;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	//路况
	public LineEvent(Integer id,String sections,int level,String trafficTip,String blockedTime,String blockSections,String exceptionReason,String pubTime,String province,String expectedRecoveryTime,int lineId,String updateTime) {
		this.id = id;
		this.pubTime = pubTime;
		this.sections = sections;
		this.trafficTip = trafficTip;
		this.blockedTime = blockedTime;
		this.blockSections = blockSections;
		this.exceptionReason = exceptionReason;
		this.level = level;
		// The int lineId is autoboxed into the Integer field.
		this.lineId = lineId;
		this.expectedRecoveryTime = expectedRecoveryTime;
		this.updateTime = updateTime;
	}
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getProvinceId() {
		return provinceId;
	}
	public void setProvinceId(String provinceId) {
		this.provinceId = provinceId;
	}
	public Integer getLineId() {
		return lineId;
	}
	public void setLineId(Integer lineId) {
		this.lineId = lineId;
	}
	public String getSections() {
		return sections;
	}
	public void setSections(String sections) {
		this.sections = sections;
	}
	public String getTrafficTip() {
		return trafficTip;
	}
	public void setTrafficTip(String trafficTip) {
		this.trafficTip = trafficTip;
	}
	public String getBlockSections() {
		return blockSections;
	}
	public void setBlockSections(String blockSections) {
		this.blockSections = blockSections;
	}
	public String getExceptionReason() {
		return exceptionReason;
	}
	public void setExceptionReason(String exceptionReason) {
		this.exceptionReason = exceptionReason;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public String getPubTime() {
		return pubTime;
	}
	public void setPubTime(String pubTime) {
		this.pubTime = pubTime;
	}
	public String getExpectedRecoveryTime() {
		return expectedRecoveryTime;
	}
	public void setExpectedRecoveryTime(String expectedRecoveryTime) {
		this.expectedRecoveryTime = expectedRecoveryTime;
	}
	public String getBlockedTime() {
		return blockedTime;
	}
	public void setBlockedTime(String blockedTime) {
		this.blockedTime = blockedTime;
	}
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public double getLatitude() {
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	
	
}
