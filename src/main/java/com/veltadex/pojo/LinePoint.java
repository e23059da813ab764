/*
 * Holds one point belonging to a line, with its type, latitude and longitude. All fields are
 * read-only after construction.
 */
package com.veltadex.pojo;

/**
 * 线路点（line_point表）
 */
public class LinePoint {
	private int lineId;
	private int type;
	private double latitude;
	private double longitude;

	public LinePoint(int lineId, int type, double latitude, double longitude) {
		this.lineId = lineId;
		this.type = type;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public int getLineId() {
		return lineId;
	}

	public int getType() {
		return type;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
