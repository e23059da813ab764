/*
 * Reads the provinces table into Province objects ordered by level, and sets the status flag of a
 * line's province in line_province.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.pojo.Province;
import com.veltadex.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ProvinceService {
	private DBHelper dbHelper;

	public ProvinceService(Context context) {
		dbHelper = new DBHelper(context);
	}

	public List<Province> listProvince() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<Province> listItem = new ArrayList<Province>();
		db = dbHelper.getReadableDatabase();		
		// select * is read by position in getProvinceByCursor, so the table's first five columns
		// must follow the Province constructor's order.
		String sql = "SELECT * FROM provinces order by level ";
		cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Province p = getProvinceByCursor(cursor);
			listItem.add(p);
		}
		if (null != cursor) {
			cursor.close();
		}
		if (null != db) {
			db.close();
		}
		return listItem;
	}	
	
	/**
	 * Sets status for one line and province pair; if no row matches, nothing changes. The
	 * transaction commits because it is marked successful before endTransaction.
	 */
	public void update(int lineId,int lineProvinceId,int status) {
		SQLiteDatabase db =  dbHelper.getWritableDatabase();
		db.beginTransaction();
	    db.execSQL("update line_province set status=? where lineId=? and provinceId=?", 
	    		new String[]{String.valueOf(status),String.valueOf(lineId),String.valueOf(lineProvinceId)});
	    db.setTransactionSuccessful();
		db.endTransaction();
		if(null !=db){
			db.close();
		}
	}
	
	private Province getProvinceByCursor(Cursor cursor){
		return new Province(cursor.getInt(0), cursor.getString(1),
				cursor.getString(2), cursor.getString(3), cursor.getString(4));
	}
}
