/*
 * Stores draft posts in a local SQLite table keyed by id and split by a status value. Reads list
 * or count the drafts of one status, newest first. Writes insert or delete one row inside a
 * transaction. Every call opens and closes its own connection.
 */
package com.veltadex.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.veltadex.utils.DBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 草稿箱
 */
public class DraftService {

	private DBHelper dbHelper;

	public DraftService(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 读取草稿箱
	 * 
	 * @return
	 */
	public List<Map<String, Object>> listDraft(int status) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// status is an int joined straight into the SQL text, so only numbers can reach the query.
		String sql = "select id,content,createTime,path,lineId,lat,lng,address,weiboId from draft where status="
				+ status + " order by id desc  ";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", cursor.getInt(0));
			map.put("content", cursor.getString(1));
			map.put("createTime", cursor.getString(2));
			map.put("path", cursor.getString(3));
			map.put("lineId", cursor.getInt(4));
			// lat and lng are written as doubles but read back as strings.
			map.put("lat", cursor.getString(5));
			map.put("lng", cursor.getString(6));
			map.put("address", cursor.getString(7));
			map.put("weiboId", cursor.getString(8));
			list.add(map);
		}
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
		return list;
	}

	/**
	 * 写入草稿箱
	 * 
	 * @param content
	 * @param path
	 * @param createTime
	 * @param lineId
	 * @param lat
	 * @param lng
	 * @param address
	 */
	public void insertDraft(String content, String path, String createTime,
			int lineId, double lat, double lng, String address,String weiboId,int status) {
		// This readable handle is replaced by the writable one two lines down, and only the
		// writable one is closed.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "insert into draft (content,createTime,path,lineId,lat,lng,address,weiboId,status) values (?,?,?,?,?,?,?,?,?) ";
		db = dbHelper.getWritableDatabase();
		// endTransaction commits only because setTransactionSuccessful was called first; without
		// that call the insert is rolled back.
		db.beginTransaction();
		db.execSQL(
				sql,
				new Object[] { content, createTime, path, lineId, lat, lng,
						address,weiboId,status });
		db.setTransactionSuccessful();
		db.endTransaction();
		if (db != null)
			db.close();
	}

	/**
	 * 根据Id删除草稿箱
	 * 
	 * @param id
	 */
	public void deleteDraft(int id) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "delete from draft where id=? ";
		db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL(sql, new Object[] { id });
		db.setTransactionSuccessful();
		db.endTransaction();
		if (db != null)
			db.close();
	}
	
	/**
	 * 读取草稿箱数量
	 * 
	 * @return
	 */
	public int getCount(int status) {
		int count = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(id) from draft where status="
				+ status + " order by id desc  ";
		Cursor cursor = db.rawQuery(sql, null);
		// count(id) always yields one row, so the loop runs once and a status with no drafts gives
		// 0.
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
		return count;
	}
}
