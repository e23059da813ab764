/*
 * Reads city rows from the local SQLite database built by DBHelper. Each method opens a readable
 * connection, runs one query, copies the rows into plain objects, then closes the cursor and the
 * database, so no connection is kept between calls.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.pojo.City;
import com.veltadex.utils.DBHelper;
import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class CityService {
	
	private DBHelper dbHelper;

	public CityService(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 根据线路和省份查找城市
	 * @param lineId 线路Id
	 * @param provinceId 省份Id
	 * @return
	 */
	public List<City> listCityByProvince(int lineId,int provinceId) {
		List<City> listItem = new ArrayList<City>();
		SQLiteDatabase db  = dbHelper.getReadableDatabase();
		// Joins the line-to-city link table to cities and sorts by lc.level, so cities come back
		// in their order along the line.
		String sql = "SELECT c.id,c.provinceId,c.name,c.code FROM line_city lc,citys c WHERE c.id=lc.cityId and lc.lineId =? and c.provinceId =? order by lc.level ";
		Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(lineId),String.valueOf(provinceId)});
		while(cursor.moveToNext()){
			City c = getCityByCursor(cursor);
			listItem.add(c);
		}
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return listItem;
	}
	
	public List<OverlayItem> getCityByName(String citys){
		// Names are split on single spaces; two spaces in a row give an empty name, which is still
		// queried.
		String[] arr = citys.split(" ");
		List<OverlayItem> poly = new ArrayList<OverlayItem>();
		SQLiteDatabase db  = dbHelper.getReadableDatabase();
		for (String name : arr) {
			Cursor cursor = db.rawQuery("SELECT name,lat,lng FROM citys where name =?", new String[]{name});
			while(cursor.moveToNext()){
				// Coordinates become integer micro-degrees, truncated by the cast: 31.2304 gives
				// 31230400. A name with several rows adds several items.
				poly.add(new OverlayItem(new GeoPoint((int) (cursor.getDouble(1) * 1E6),(int) (cursor.getDouble(2) * 1E6)),cursor.getString(0), ""));
			}
			if(cursor!=null)
				cursor.close();
		}
		if(db!=null)
			db.close();
		return poly;
	}
	
	/**
	 * 根据城市名查找省Id
	 * @param cityName
	 * @return
	 */
	public int getProvinceByCity(String cityName){
		// 0 is returned when no city matches; with several matches the last row read wins.
		int pid = 0;
		SQLiteDatabase db  = dbHelper.getReadableDatabase();
		String sql ="SELECT provinceId from citys WHERE name=?";
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(cityName)});
		while(cursor.moveToNext()){
			pid = cursor.getInt(0);
		}
		if(cursor!=null)
			cursor.close();
		if(db!=null)
			db.close();
		return pid;
	}
	
	//从游标读取数据
	private City getCityByCursor(Cursor cursor){
		return new City(cursor.getInt(0),
						cursor.getInt(1),
						cursor.getString(2),
						cursor.getString(3));
	}
}
