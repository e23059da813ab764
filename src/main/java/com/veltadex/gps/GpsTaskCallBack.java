/*
 * Callbacks a GPS task fires on connection timeout or on a fix.
 */
package com.veltadex.gps;

public interface GpsTaskCallBack {
	/**
	 * gps连接超时回调
	 */
	public void gpsConnectedTimeOut();

	/**
	 * gps连接成功回调
	 */
	public void gpsConnected(GpsTask.GpsData gpsData);

}
