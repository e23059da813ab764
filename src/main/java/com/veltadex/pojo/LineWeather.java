/*
 * Holds one weather record for a line. The constructor fills every field except lineId. lineId
 * stays null until setLineId is called, so callers that need it must set it after building the
 * object.
 */
package com.veltadex.pojo;

/**
 * 线路天气（line_weather表）
 */
public class LineWeather {
	private Integer id;
	private Integer lineId;
	private String pubTime;
	private String weather;
	private String updateTime;
	private Integer level;
	private String cityName;

	public LineWeather(Integer id, String pubTime, String weather, String updateTime, Integer level, String cityName) {
		this.id = id;
		this.pubTime = pubTime;
		this.weather = weather;
		this.updateTime = updateTime;
		this.level = level;
		this.cityName = cityName;
	}

	public Integer getId() {
		return id;
	}

	public Integer getLineId() {
		return lineId;
	}

	public void setLineId(Integer lineId) {
		this.lineId = lineId;
	}

	public String getPubTime() {
		return pubTime;
	}

	public String getWeather() {
		return weather;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public Integer getLevel() {
		return level;
	}

	public String getCityName() {
		return cityName;
	}
}
